"""Test helper: a minimal language server over stdio (Content-Length framing).

didOpen publishes one diagnostic per line containing BUG (none when the file is clean), and one
more when the document is already open (no didClose before it); documentSymbol returns one
SymbolInformation per "name:kind" line of the file, after a malformed frame and a reply with a
non-numeric id when the file holds a GARBLE line, and only a header with a non-numeric
Content-Length when it holds a BADLENGTH line. Other requests get a "Method not found" error.
"""
import json
import sys
from urllib.parse import unquote, urlparse

texts = {}


def read():
    length = 0
    while True:
        line = sys.stdin.buffer.readline()
        if not line:
            sys.exit(0)
        if line in (b"\r\n", b"\n"):
            break
        if line.lower().startswith(b"content-length:"):
            length = int(line.split(b":")[1])
    return json.loads(sys.stdin.buffer.read(length))


def send(obj):
    body = json.dumps(obj).encode()
    sys.stdout.buffer.write(b"Content-Length: %d\r\n\r\n" % len(body) + body)
    sys.stdout.buffer.flush()


while True:
    msg = read()
    method, params = msg.get("method"), msg.get("params") or {}
    if method == "initialize":
        send({"jsonrpc": "2.0", "id": msg["id"], "result": {"capabilities": {"documentSymbolProvider": True}}})
    elif method == "textDocument/didOpen":
        doc = params["textDocument"]
        reopened = doc["uri"] in texts
        texts[doc["uri"]] = doc["text"]
        diags = [{"range": {"start": {"line": i, "character": 0}, "end": {"line": i, "character": 3}},
                  "severity": 1, "message": "bug here"}
                 for i, l in enumerate(doc["text"].splitlines()) if "BUG" in l or (i == 0 and reopened)]
        send({"jsonrpc": "2.0", "method": "textDocument/publishDiagnostics",
              "params": {"uri": doc["uri"], "diagnostics": diags}})
    elif method == "textDocument/didClose":
        texts.pop(params["textDocument"]["uri"], None)
    elif method == "textDocument/documentSymbol":
        uri = params["textDocument"]["uri"]
        text = texts.get(uri) or open(unquote(urlparse(uri).path)).read()
        if "BADLENGTH" in text:
            sys.stdout.buffer.write(b"Content-Length: x\r\n\r\n")
            sys.stdout.buffer.flush()
            continue
        if "GARBLE" in text:
            sys.stdout.buffer.write(b"Content-Length: 5\r\n\r\n{bad}")
            send({"jsonrpc": "2.0", "id": "not-a-number", "result": None})
        syms = []
        for i, l in enumerate(text.splitlines()):
            if ":" in l:
                name, kind = l.split(":", 1)
                syms.append({"name": name, "kind": int(kind),
                             "location": {"uri": uri, "range": {"start": {"line": i, "character": 0},
                                                                "end": {"line": i, "character": 1}}}})
        send({"jsonrpc": "2.0", "id": msg["id"], "result": syms})
    elif method == "shutdown":
        send({"jsonrpc": "2.0", "id": msg["id"], "result": None})
    elif method == "exit":
        sys.exit(0)
    elif "id" in msg:
        send({"jsonrpc": "2.0", "id": msg["id"], "error": {"code": -32601, "message": "Method not found"}})
