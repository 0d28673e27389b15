/*
 * Tests LlmClient against FakeLlm: ordered delivery of streamed chunks and usage counts, and a
 * streaming call that receives a plain JSON body. Also covered are which statuses are retried and
 * how many attempts are made, hint text in error messages, offline mock mode, and lenient parsing
 * of tool arguments.
 */
package cn.telvelin.coding;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class LlmClientTest {

    private static final List<Map<String, Object>> HELLO = List.of(Map.of("role", "user", "content", "hello"));

    /**
     * Built from an empty map so nothing from the environment leaks in. The retry base delay is 0
     * ms so retry tests run without sleeping.
     */
    private static Config config(String baseUrl, String key, int attempts) {
        Config c = Config.load(Map.of(), null);
        c.baseUrl = baseUrl;
        c.apiKey = key;
        c.model = "m1";
        c.llmRetryMaxAttempts = attempts;
        c.llmRetryBaseDelayMs = 0;
        return c;
    }

    @Test
    void streamDeliversChunksOnceAndUsage() throws Exception {
        try (FakeLlm llm = new FakeLlm()) {
            // Two content deltas, then a usage-only chunk with empty choices, then the end marker.
            llm.sse("{\"choices\":[{\"delta\":{\"content\":\"he\"}}]}",
                    "{\"choices\":[{\"delta\":{\"content\":\"llo\"}}]}",
                    "{\"choices\":[],\"usage\":{\"prompt_tokens\":9,\"completion_tokens\":2}}",
                    "[DONE]");
            LlmClient client = new LlmClient(config(llm.baseUrl(), "k", 1));
            List<String> chunks = new ArrayList<>();
            LlmClient.ChatResult r = client.chatStream(HELLO, null, (ch, t) -> chunks.add(ch + ":" + t));
            // Each delta reaches the callback exactly once and in order, and the final content
            // joins them: "he" + "llo".
            assertEquals(List.of("content:he", "content:llo"), chunks);
            assertEquals("hello", r.content());
            assertEquals(9, client.lastPromptTokens());
            assertEquals(2, client.lastCompletionTokens());
            // The request body must ask for streaming and carry the configured model, and the key
            // must appear as a Bearer header.
            Map<String, Object> body = cn.telvelin.coding.json.Json.asMap(cn.telvelin.coding.json.Json.parse(llm.request(0).body()));
            assertEquals(true, body.get("stream"));
            assertEquals("m1", body.get("model"));
            assertEquals("Bearer k", llm.request(0).authorization());
        }
    }

    @Test
    void streamFallsBackToPlainBodyAndParsesToolCalls() throws Exception {
        try (FakeLlm llm = new FakeLlm()) {
            // A plain JSON tool-call reply answers a streaming request and must still yield the
            // parsed call.
            llm.toolCall("ping", Map.of("a", 1));
            LlmClient.ChatResult r = new LlmClient(config(llm.baseUrl(), "", 1)).chatStream(HELLO, List.of(), null);
            assertTrue(r.hasTools());
            assertEquals("ping", r.toolCalls().get(0).name());
            assertEquals(Map.of("a", 1), r.toolCalls().get(0).args());
            assertNull(llm.request(0).authorization(), "空 key 不发 Authorization");
        }
    }

    @Test
    void retriesServerErrorsButNotAuthErrors() throws Exception {
        try (FakeLlm llm = new FakeLlm()) {
            // 503 and then 429 are both retried. With 3 attempts the third request gets "ok", so
            // exactly 3 requests arrive.
            llm.reply(503, "{\"error\":{\"message\":\"busy\"}}").reply(429, "slow down").text("ok");
            assertEquals("ok", new LlmClient(config(llm.baseUrl(), "k", 3)).chat(HELLO, null).content());
            assertEquals(3, llm.count());
        }
        try (FakeLlm llm = new FakeLlm()) {
            // A 401 fails at once. The message keeps both the status and the server's text, and
            // only 1 request is made.
            llm.reply(401, "{\"error\":{\"message\":\"bad key\"}}").text("never");
            Exception e = assertThrows(Exception.class, () -> new LlmClient(config(llm.baseUrl(), "k", 3)).chat(HELLO, null));
            assertTrue(e.getMessage().contains("401") && e.getMessage().contains("bad key"), e.getMessage());
            assertEquals(1, llm.count());
        }
        try (FakeLlm llm = new FakeLlm()) {
            // With 2 attempts, two 500s exhaust the retries, so the queued "late" reply is never
            // fetched.
            llm.reply(500, "x").reply(500, "y").text("late");
            Exception e = assertThrows(Exception.class, () -> new LlmClient(config(llm.baseUrl(), "k", 2)).chat(HELLO, null));
            assertTrue(e.getMessage().contains("500"), e.getMessage());
            assertEquals(2, llm.count());
        }
    }

    @Test
    void errorsCarryArkPlanHintAndStreamErrorsAreNotRetried() throws Exception {
        try (FakeLlm llm = new FakeLlm()) {
            // This error code, returned at a base URL ending in /api/plan/v3, must add the hint
            // text to the message.
            llm.reply(404, "{\"error\":{\"code\":\"InvalidEndpointOrModel.NotFound\",\"message\":\"nope\"}}");
            Exception e = assertThrows(Exception.class,
                    () -> new LlmClient(config(llm.baseUrl() + "/api/plan/v3", "k", 3)).chat(HELLO, null));
            assertTrue(e.getMessage().contains("Agent Plan 模型不可用"), e.getMessage());
        }
        try (FakeLlm llm = new FakeLlm()) {
            // An error event inside the stream fails with its message and is not retried, so
            // "never" is never fetched.
            llm.sse("{\"error\":{\"message\":\"boom\"}}").text("never");
            Exception e = assertThrows(Exception.class,
                    () -> new LlmClient(config(llm.baseUrl(), "k", 3)).chatStream(HELLO, null, (c, t) -> {}));
            assertTrue(e.getMessage().contains("boom"), e.getMessage());
            assertEquals(1, llm.count());
        }
    }

    @Test
    void mockNeverTouchesTheNetwork() throws Exception {
        // Port 1 makes any real connection fail, so success proves that mock mode skips the
        // network.
        Config c = config("http://127.0.0.1:1/v1", "k", 1);
        c.mock = true;
        StringBuilder streamed = new StringBuilder();
        LlmClient.ChatResult r = new LlmClient(c).chatStream(
                List.of(Map.of("role", "user", "content", "解释一下这个项目")), null, (ch, t) -> streamed.append(t));
        // In mock mode the streamed text equals the final content.
        assertEquals(r.content(), streamed.toString());
        assertTrue(r.content().startsWith("【mock】"));
    }

    @Test
    void toolArgumentsNeverFail() {
        // Invalid JSON and non-object JSON both give an empty map.
        assertEquals(Map.of(), LlmClient.toolArguments("not json"));
        assertEquals(Map.of(), LlmClient.toolArguments("[1]"));
        // A blank string still returns a map that can be modified.
        Map<String, Object> m = LlmClient.toolArguments(" ");
        m.put("x", 1);                                           // 可变
        assertEquals(Map.of("k", "v"), LlmClient.toolArguments("{\"k\":\"v\"}"));
    }
}
