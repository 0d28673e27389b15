#!/usr/bin/env python3
"""Stand-in for the DuckDuckGo HTML results page that web_search falls back to (MOE_CODING_SEARCH_URL).

A tiny search engine over the text files of one directory, on loopback:
  python3 stubs/search_engine.py <port> <docs-dir>            (port 0 = any free port)
Point the program at it with MOE_CODING_SEARCH_URL=http://127.0.0.1:<port>/html/

  GET /html/?q=<query>   a results page in DuckDuckGo's HTML form (result__a links through
                         //duckduckgo.com/l/?uddg=<target>, result__snippet texts), the files ranked
                         by how often the query's words occur in them
  GET /doc/<name>        the file itself, as text/plain
"""
import html
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlparse


def rank(docs_dir, query, limit):
    """[(name, title, snippet)] of the files whose text holds the query's words, best first."""
    words = [w for w in re.split(r"\s+", query.lower()) if w]
    hits = []
    for name in sorted(os.listdir(docs_dir)):
        path = os.path.join(docs_dir, name)
        if not os.path.isfile(path):
            continue
        with open(path, encoding="utf-8", errors="replace") as f:
            text = f.read()
        lower = text.lower()
        score = sum(lower.count(w) for w in words) + sum(3 for w in words if w in name.lower())
        if score == 0:
            continue
        lines = [l.strip() for l in text.splitlines() if l.strip()]
        title = lines[0].lstrip("# ") if lines else name
        snippet = next((l for l in lines[1:] if any(w in l.lower() for w in words)), "")
        hits.append((score, name, title, snippet[:200]))
    hits.sort(key=lambda h: (-h[0], h[1]))
    return [(n, t, s) for _, n, t, s in hits[:limit]]


def reply(handler, content_type, body, code=200):
    handler.send_response(code)
    handler.send_header("Content-Type", content_type)
    handler.send_header("Content-Length", str(len(body)))
    handler.end_headers()
    handler.wfile.write(body)


def serve_doc(handler, docs_dir, name):
    path = os.path.join(docs_dir, os.path.basename(name))
    if not os.path.isfile(path):
        handler.send_error(404)
        return
    with open(path, "rb") as f:
        reply(handler, "text/plain; charset=utf-8", f.read())


class Handler(BaseHTTPRequestHandler):
    docs = "."

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        url = urlparse(self.path)
        if url.path.startswith("/doc/"):
            return serve_doc(self, self.docs, unquote(url.path[5:]))
        q = (parse_qs(url.query).get("q") or [""])[0]
        base = "http://%s:%d" % self.server.server_address[:2]
        rows = []
        for name, title, snippet in rank(self.docs, q, 30):
            target = quote(base + "/doc/" + quote(name), safe="")
            rows.append('<div class="result results_links web-result"><h2 class="result__title">'
                        '<a rel="nofollow" class="result__a" href="//duckduckgo.com/l/?uddg=%s&amp;rut=stub">%s</a>'
                        '</h2><a class="result__snippet" href="//duckduckgo.com/l/?uddg=%s">%s</a></div>'
                        % (target, html.escape(title), target, html.escape(snippet)))
        page = ('<!DOCTYPE html><html><head><title>%s at DuckDuckGo</title></head><body>%s%s</body></html>'
                % (html.escape(q), "\n".join(rows), "" if rows else '<div class="no-results">No results.</div>'))
        reply(self, "text/html; charset=utf-8", page.encode())


def main(argv):
    if len(argv) != 2:
        sys.exit("usage: search_engine.py <port> <docs-dir>")
    Handler.docs = argv[1]
    server = ThreadingHTTPServer(("127.0.0.1", int(argv[0])), Handler)
    print("search stub listening on http://127.0.0.1:%d/html/" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
