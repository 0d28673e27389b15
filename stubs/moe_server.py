#!/usr/bin/env python3
"""Stand-in for moe-server, the product's own sign-in server (auth login --server) and account search.

Serves on loopback exactly what ServerLogin and WebFetchBridge call:
  python3 stubs/moe_server.py <port> <docs-dir> [--feishu]      (port 0 = any free port)

  GET /api/health               {"name","profile","db"}
  GET /api/auth/feishu/config   {"enabled": true with --feishu, else false}
  GET /login                    Feishu on: the "signed in" page; sets a browser session cookie
  GET /api/auth/session-token   issues a token: anonymous when Feishu is off; with Feishu on only
                                for a browser that went through /login (else 401)
  GET /api/auth/me              mode and user name for the tokens it issued, 401 for any other
  GET /api/search?q=&limit=     {"results":[{title,url,content}]} from the docs directory ranked by
                                the query's words (Bearer token required)
  GET /doc/<name>               a document from the docs directory
"""
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlparse

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from search_engine import rank, reply, serve_doc  # noqa: E402

FEISHU = False
DOCS = "."
TOKENS = {}    # token -> (mode, user name)
BROWSERS = set()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def send_json(self, code, obj):
        reply(self, "application/json", json.dumps(obj, ensure_ascii=False).encode(), code)

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.startswith("Bearer ") else None
        return token if token in TOKENS else None

    def do_GET(self):
        url = urlparse(self.path)
        path = url.path.rstrip("/") or "/"
        if path == "/api/health":
            return self.send_json(200, {"name": "moe-server (stub)", "profile": "stub", "db": "none"})
        if path == "/api/auth/feishu/config":
            return self.send_json(200, {"enabled": FEISHU})
        if path == "/login":
            sid = secrets.token_hex(8)
            BROWSERS.add(sid)
            body = "<html><body>已登录（stub 飞书）。现在打开 /api/auth/session-token 复制 access_token。</body></html>".encode()
            self.send_response(200)
            self.send_header("Content-Type", "text/html; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.send_header("Set-Cookie", "moe_sid=" + sid + "; Path=/")
            self.end_headers()
            return self.wfile.write(body)
        if path == "/api/auth/session-token":
            cookie = self.headers.get("Cookie", "")
            signed_in = any(c.strip().startswith("moe_sid=") and c.strip()[8:] in BROWSERS for c in cookie.split(";"))
            if FEISHU and not signed_in:
                return self.send_json(401, {"detail": "请先在 /login 完成飞书登录"})
            token = secrets.token_urlsafe(24)
            TOKENS[token] = ("feishu", "feishu-user") if FEISHU else ("anonymous", "anonymous")
            return self.send_json(200, {"access_token": token, "token_type": "bearer"})
        if path == "/api/auth/me":
            token = self.bearer()
            if token is None:
                return self.send_json(401, {"detail": "invalid token"})
            mode, user = TOKENS[token]
            return self.send_json(200, {"mode": mode, "user": {"username": user}})
        if path == "/api/search":
            if self.bearer() is None:
                return self.send_json(401, {"detail": "invalid token"})
            params = parse_qs(url.query)
            q = (params.get("q") or [""])[0]
            limit = int((params.get("limit") or ["8"])[0])
            base = "http://%s:%d" % self.server.server_address[:2]
            results = [{"title": t, "url": base + "/doc/" + quote(n), "content": s} for n, t, s in rank(DOCS, q, limit)]
            return self.send_json(200, {"query": q, "results": results})
        if path.startswith("/doc/"):
            return serve_doc(self, DOCS, unquote(path[5:]))
        self.send_json(404, {"detail": "not found: " + url.path})


def main(argv):
    global FEISHU, DOCS
    if len(argv) < 2:
        sys.exit("usage: moe_server.py <port> <docs-dir> [--feishu]")
    DOCS = argv[1]
    FEISHU = "--feishu" in argv[2:]
    server = ThreadingHTTPServer(("127.0.0.1", int(argv[0])), Handler)
    print("moe-server stub listening on http://127.0.0.1:%d (feishu %s)"
          % (server.server_address[1], "on" if FEISHU else "off"), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
