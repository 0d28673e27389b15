#!/usr/bin/env python3
"""Stand-in for the OpenAI-compatible LLM providers (DeepSeek, Ollama, ...), which can't be reached here.

A small chat-completions server on loopback, for trying and testing moe-coding offline:
  python3 stubs/llm_server.py <port> [--key KEY] [--models m1,m2]      (port 0 = any free port)
Point the program at it with MOE_CODING_BASE_URL=http://127.0.0.1:<port>/v1 (or --base-url).

  GET  /v1/models            the model ids it was started with
  POST /v1/chat/completions  streamed (SSE) or not:
    - newest message is a tool result      -> text quoting that result
    - tools offered and the newest user message names them in backticks (`name`),
      each optionally followed by a JSON object -> those tool calls with those arguments
    - otherwise                            -> text computed from the user message
Usage counts come from the input and output sizes. With --key, other keys get 401; an unknown
model gets an error object. Each request is logged to stderr as one JSON line.
"""
import json
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KEY = None
MODELS = ["stub-model"]


def text_of(content):
    if isinstance(content, list):  # content parts
        return "".join(p.get("text", "") for p in content if isinstance(p, dict))
    return "" if content is None else str(content)


def answer(req):
    """Returns (content, tool_calls) for a chat request."""
    messages = req.get("messages") or []
    last = messages[-1] if messages else {}
    if last.get("role") == "tool":
        result = text_of(last.get("content"))
        if len(result) > 2000:
            result = result[:2000] + "…"
        return "工具 " + str(last.get("tool_call_id", "")) + " 的结果：\n" + result, None
    user = next((text_of(m.get("content")) for m in reversed(messages) if m.get("role") == "user"), "")
    names = {((t.get("function") or {}).get("name")) for t in (req.get("tools") or [])}
    calls = []
    for m in re.finditer(r"`([A-Za-z0-9_\-]+)`", user):
        if m.group(1) in names:
            args = {}
            rest = user[m.end():].lstrip()
            if rest.startswith("{"):
                try:
                    args, _ = json.JSONDecoder().raw_decode(rest)
                except ValueError:
                    args = {}
            calls.append({"id": "call_%d_%d" % (int(time.time() * 1000), len(calls)), "type": "function",
                          "function": {"name": m.group(1), "arguments": json.dumps(args, ensure_ascii=False)}})
    if calls:
        return None, calls
    words = len(user.split())
    return "收到（%d 字，%d 个词，%d 条消息）：%s" % (len(user), words, len(messages), user), None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def send_json(self, code, obj):
        body = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def authorized(self):
        if KEY is None or self.headers.get("Authorization", "") == "Bearer " + KEY:
            return True
        self.send_json(401, {"error": {"message": "invalid api key", "type": "invalid_request_error",
                                       "code": "invalid_api_key"}})
        return False

    def do_GET(self):
        if not self.path.rstrip("/").endswith("/models"):
            return self.send_json(404, {"error": {"message": "not found: " + self.path}})
        if self.authorized():
            self.send_json(200, {"object": "list",
                                 "data": [{"id": m, "object": "model", "owned_by": "stub"} for m in MODELS]})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length)
        if not self.path.rstrip("/").endswith("/chat/completions"):
            return self.send_json(404, {"error": {"message": "not found: " + self.path}})
        if not self.authorized():
            return
        try:
            req = json.loads(raw)
        except ValueError as e:
            return self.send_json(400, {"error": {"message": "bad JSON: %s" % e}})
        print(json.dumps({"model": req.get("model"), "stream": bool(req.get("stream")),
                          "tools": len(req.get("tools") or []), "messages": req.get("messages")},
                         ensure_ascii=False), file=sys.stderr, flush=True)
        model = req.get("model")
        if model not in MODELS:
            return self.send_json(404, {"error": {"message": "model '%s' does not exist" % model,
                                                  "type": "invalid_request_error", "code": "model_not_found"}})
        content, calls = answer(req)
        usage = {"prompt_tokens": max(1, len(json.dumps(req.get("messages"), ensure_ascii=False)) // 4),
                 "completion_tokens": max(1, len(content or json.dumps(calls)) // 4)}
        usage["total_tokens"] = usage["prompt_tokens"] + usage["completion_tokens"]
        finish = "tool_calls" if calls else "stop"
        base = {"id": "chatcmpl-stub", "created": int(time.time()), "model": model}
        if not req.get("stream"):
            message = {"role": "assistant", "content": content}
            if calls:
                message["tool_calls"] = calls
            return self.send_json(200, dict(base, object="chat.completion", usage=usage,
                                            choices=[{"index": 0, "message": message, "finish_reason": finish}]))
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Connection", "close")
        self.end_headers()

        def chunk(delta, finish_reason=None, **extra):
            obj = dict(base, object="chat.completion.chunk",
                       choices=[{"index": 0, "delta": delta, "finish_reason": finish_reason}], **extra)
            self.wfile.write(b"data: " + json.dumps(obj, ensure_ascii=False).encode() + b"\n\n")
            self.wfile.flush()

        chunk({"role": "assistant"})
        if calls:
            for i, c in enumerate(calls):
                args = c["function"]["arguments"]
                half = len(args) // 2  # arguments arrive in two pieces, as real providers split them
                chunk({"tool_calls": [{"index": i, "id": c["id"], "type": "function",
                                       "function": {"name": c["function"]["name"], "arguments": args[:half]}}]})
                chunk({"tool_calls": [{"index": i, "function": {"arguments": args[half:]}}]})
        else:
            for i in range(0, len(content), 8):
                chunk({"content": content[i:i + 8]})
        chunk({}, finish)
        obj = dict(base, object="chat.completion.chunk", choices=[], usage=usage)
        self.wfile.write(b"data: " + json.dumps(obj).encode() + b"\n\ndata: [DONE]\n\n")
        self.wfile.flush()
        self.close_connection = True


def main(argv):
    global KEY, MODELS
    if not argv:
        sys.exit("usage: llm_server.py <port> [--key KEY] [--models m1,m2]")
    port = int(argv[0])
    i = 1
    while i < len(argv):
        if argv[i] == "--key":
            KEY = argv[i + 1]
        elif argv[i] == "--models":
            MODELS = [m for m in argv[i + 1].split(",") if m]
        else:
            sys.exit("unknown option " + argv[i])
        i += 2
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("llm stub listening on http://127.0.0.1:%d/v1" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
