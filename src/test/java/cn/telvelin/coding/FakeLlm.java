/*
 * Runs a loopback HTTP server on a port chosen by the OS and answers every path with the next
 * queued Reply in FIFO order. When the queue is empty it returns a 500 "no scripted reply" body.
 * Each request's body and Authorization header are recorded before the reply is chosen. Tests
 * queue replies with reply, text, toolCalls or sse before calling the client, read them back with
 * request(i) and count(), and stop the server with close.
 */
package cn.telvelin.coding;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/** 测试用的脚本化 chat-completions 端点：按入队顺序回放响应，记录收到的请求体与头。 */
final class FakeLlm implements AutoCloseable {

    record Reply(int status, String contentType, String body) {}

    record Request(String body, String authorization) {}

    private final HttpServer server;
    private final ConcurrentLinkedQueue<Reply> replies = new ConcurrentLinkedQueue<>();
    /**
     * Written from server handler threads, so every access synchronizes on the list itself.
     */
    final List<Request> requests = new ArrayList<>();

    FakeLlm() throws IOException {
        // Port 0 lets the OS pick a free port. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(new Request(body, ex.getRequestHeaders().getFirst("Authorization")));
            }
            Reply r = replies.poll();
            // A missing reply yields a JSON error body, so an under-scripted test sees a 500
            // instead of a hang.
            if (r == null) r = new Reply(500, "application/json", "{\"error\":{\"message\":\"no scripted reply\"}}");
            byte[] b = r.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", r.contentType());
            ex.sendResponseHeaders(r.status(), b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    String baseUrl() {
        // The URL includes /v1, so tests pass it as the client's base URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    FakeLlm reply(int status, String body) {
        replies.add(new Reply(status, "application/json", body));
        return this;
    }

    FakeLlm text(String content) {
        // Usage is fixed at 11 prompt and 3 completion tokens.
        return reply(200, LlmClient.toJson(Map.of("choices", List.of(Map.of("message",
                Map.of("role", "assistant", "content", content))),
                "usage", Map.of("prompt_tokens", 11, "completion_tokens", 3))));
    }

    FakeLlm toolCall(String name, Map<String, Object> args) {
        return toolCalls(name, args);
    }

    /** 一条回复里按序的多个工具调用：工具名与参数交替给出。 */
    FakeLlm toolCalls(Object... nameThenArgs) {
        // Arguments alternate name, args, so an odd count throws at i + 1. The id mixes index and
        // name: index 2 with "run_cmd" gives "call_2_run_cmd". Arguments are sent as a JSON
        // string.
        List<Object> calls = new ArrayList<>();
        for (int i = 0; i < nameThenArgs.length; i += 2) {
            calls.add(Map.of("id", "call_" + i + "_" + nameThenArgs[i], "type", "function", "function",
                    Map.of("name", nameThenArgs[i], "arguments", LlmClient.toJson(nameThenArgs[i + 1]))));
        }
        return reply(200, LlmClient.toJson(Map.of("choices", List.of(Map.of("message",
                Map.of("role", "assistant", "tool_calls", calls))))));
    }

    FakeLlm sse(String... dataLines) {
        StringBuilder sb = new StringBuilder();
        // Each line becomes one "data:" event ending in a blank line. A terminating "[DONE]" is
        // added only if the caller passes it.
        for (String d : dataLines) sb.append("data: ").append(d).append("\n\n");
        replies.add(new Reply(200, "text/event-stream", sb.toString()));
        return this;
    }

    Request request(int i) {
        synchronized (requests) {
            return requests.get(i);
        }
    }

    int count() {
        synchronized (requests) {
            return requests.size();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
