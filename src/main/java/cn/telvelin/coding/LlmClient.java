package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;
import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Flow;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * OpenAI 兼容 chat-completions 客户端（JDK HttpClient）。
 *
 * <p>流式走 {@link SseAccumulator}；后端忽略 {@code stream} 时按非流式整体解析。429/5xx/网络错误按
 * {@code llmRetryMaxAttempts}/{@code llmRetryBaseDelayMs} 指数退避重试；已推送过片段或被中断时不重试。
 * mock 模式不触网，由 {@link MockLlm} 作答。
 */
public final class LlmClient {

    /** 一次调用的结果：文本、工具调用与 token 用量。 */
    public record ChatResult(String content, List<ToolCall> toolCalls, int promptTokens, int completionTokens) {
        public boolean hasTools() {
            return toolCalls != null && !toolCalls.isEmpty();
        }
    }

    /** 模型发起的工具调用。 */
    public record ToolCall(String id, String name, Map<String, Object> args) {}

    /** 流式片段回调：channel 为 {@code "content"} 或 {@code "reasoning"}。 */
    @FunctionalInterface
    public interface ChunkConsumer {
        void onChunk(String channel, String text);
    }

    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final ObjectMapper WRITER = JsonMapper.builder().build();
    /** 普通请求的超时（等响应头，以及流式两行之间的最长间隔）。 */
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(5);
    /** 错误体写进消息时的上限。 */
    private static final int ERROR_BODY_MAX = 500;

    private final Config config;
    private final String model;
    private volatile int lastPromptTokens;
    private volatile int lastCompletionTokens;

    /** 每次请求时读 {@code config.model}（/model 切换即时生效）。 */
    public LlmClient(Config config) {
        this(config, null);
    }

    /** 固定模型；空白时退回 {@code config.model}。 */
    public LlmClient(Config config, String model) {
        this.config = config;
        this.model = model == null || model.isBlank() ? null : model;
    }

    public int lastPromptTokens() {
        return lastPromptTokens;
    }

    public int lastCompletionTokens() {
        return lastCompletionTokens;
    }

    /** 流式调用：content/reasoning 增量实时经 onChunk 推出。 */
    public ChatResult chatStream(List<Map<String, Object>> messages, List<Map<String, Object>> tools,
                                 ChunkConsumer onChunk) throws Exception {
        if (config.mock) {
            ChatResult r = MockLlm.respond(messages, config);
            if (onChunk != null) {
                for (String piece : MockLlm.chunkContent(r.content())) onChunk.onChunk("content", piece);
            }
            return remember(r);
        }
        return call(body(messages, tools, true, 0), onChunk, REQUEST_TIMEOUT);
    }

    /** 非流式一次调用。 */
    public ChatResult chat(List<Map<String, Object>> messages, List<Map<String, Object>> tools) throws Exception {
        return chat(messages, tools, REQUEST_TIMEOUT, 0);
    }

    /** 非流式一次调用，指定超时与 max_tokens（&lt;= 0 不限）。 */
    public ChatResult chat(List<Map<String, Object>> messages, List<Map<String, Object>> tools,
                           Duration timeout, int maxTokens) throws Exception {
        if (config.mock) return remember(MockLlm.respond(messages, config));
        return call(body(messages, tools, false, maxTokens), null, timeout == null ? REQUEST_TIMEOUT : timeout);
    }

    private Map<String, Object> body(List<Map<String, Object>> messages, List<Map<String, Object>> tools,
                                     boolean stream, int maxTokens) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model != null ? model : config.model);
        body.put("messages", messages);
        if (tools != null && !tools.isEmpty()) {
            body.put("tools", tools);
            body.put("tool_choice", "auto");
        }
        body.put("stream", stream);
        if (stream) body.put("stream_options", Map.of("include_usage", true));
        if (maxTokens > 0) body.put("max_tokens", maxTokens);
        return body;
    }

    private ChatResult call(Map<String, Object> body, ChunkConsumer onChunk, Duration timeout) throws Exception {
        String base = config.baseUrl == null ? "" : config.baseUrl.trim().replaceAll("/+$", "");
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(base + "/chat/completions"))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(toJson(body)));
        if (config.apiKey != null && !config.apiKey.isBlank()) b.header("Authorization", "Bearer " + config.apiKey.trim());
        HttpRequest req = b.build();
        int attempts = Math.max(1, config.llmRetryMaxAttempts);
        boolean[] emitted = {false};
        ChunkConsumer tracked = onChunk == null ? null : (ch, text) -> {
            emitted[0] = true;
            onChunk.onChunk(ch, text);
        };
        for (int attempt = 1; ; attempt++) {
            try {
                return remember(exchange(req, base, tracked, timeout));
            } catch (RetryableException e) {
                if (attempt >= attempts || emitted[0]) throw new IOException(e.getMessage(), e.getCause());
                long delay = config.llmRetryBaseDelayMs * (1L << Math.min(attempt - 1, 10));
                if (delay > 0) Thread.sleep(delay);                  // 可被中断（ACP/TUI 取消）
            }
        }
    }

    /** 可重试的失败（429、5xx、网络错误/超时）。 */
    private static final class RetryableException extends Exception {
        RetryableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final Object END = new Object();

    /** 发一次请求；逐行喂给 SseAccumulator，读行可被中断。 */
    private ChatResult exchange(HttpRequest req, String base, ChunkConsumer onChunk, Duration timeout) throws Exception {
        LinkedBlockingQueue<Object> q = new LinkedBlockingQueue<>();
        int[] status = {0};
        HttpResponse.BodyHandler<Void> handler = info -> {
            status[0] = info.statusCode();
            return HttpResponse.BodySubscribers.fromLineSubscriber(new Flow.Subscriber<String>() {
                public void onSubscribe(Flow.Subscription s) { s.request(Long.MAX_VALUE); }
                public void onNext(String line) { q.add(line); }
                public void onError(Throwable t) { q.add(t); }
                public void onComplete() { q.add(END); }
            });
        };
        CompletableFuture<HttpResponse<Void>> f = HTTP.sendAsync(req, handler);
        f.whenComplete((r, t) -> { if (t != null) q.add(t); });   // 收到响应头之前的失败（连接、超时）
        SseAccumulator acc = new SseAccumulator(onChunk);
        StringBuilder raw = new StringBuilder();
        try {
            while (true) {
                Object o = q.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
                if (o == null) throw new RetryableException("请求超时（" + timeout.toSeconds() + " 秒无响应）", null);
                if (o == END) break;
                if (o instanceof Throwable t) {
                    Throwable c = t instanceof CompletionException && t.getCause() != null ? t.getCause() : t;
                    throw new RetryableException("网络错误: " + c.getClass().getSimpleName()
                            + (c.getMessage() == null ? "" : ": " + c.getMessage()), c);
                }
                String line = (String) o;
                raw.append(line).append('\n');
                if (status[0] / 100 == 2 && acc.accept(line)) break;
            }
        } catch (InterruptedException e) {
            f.cancel(true);
            Thread.currentThread().interrupt();
            throw new InterruptedException("请求已中断");
        } finally {
            if (!f.isDone()) f.cancel(true);
        }
        int code = status[0];
        if (code / 100 != 2) {
            String body = raw.toString().strip();
            String msg = "HTTP " + code + ": " + (body.length() > ERROR_BODY_MAX ? body.substring(0, ERROR_BODY_MAX) + "…" : body);
            String hint = ArkPlan.hint(base, code, body);
            if (hint != null) msg += "\n" + hint;
            String lower = body.toLowerCase(Locale.ROOT);
            boolean quota = lower.contains("quota") || lower.contains("insufficient");
            if ((code == 429 && !quota) || code >= 500) throw new RetryableException(msg, null);
            throw new IOException(msg);
        }
        if (!acc.sawData()) return parseResponse(raw.toString());
        return acc.toResult();
    }

    private ChatResult remember(ChatResult r) {
        lastPromptTokens = r.promptTokens();
        lastCompletionTokens = r.completionTokens();
        return r;
    }

    /** 解析非流式 chat-completions 响应体；{@code error} 对象抛异常。 */
    public static ChatResult parseResponse(String body) {
        Map<String, Object> root = Json.asMap(Json.parse(body));
        if (root == null) throw new IllegalStateException("响应不是 JSON 对象: " + body);
        if (root.get("error") != null) throw new IllegalStateException("响应错误: " + toJson(root.get("error")));
        SseAccumulator acc = new SseAccumulator(null);
        acc.accept("data: " + toJson(root));
        return acc.toResult();
    }

    /** 工具参数串 → 可变 Map；空白、非法或非对象返回空 Map，不抛异常。 */
    public static Map<String, Object> toolArguments(String s) {
        if (s == null || s.isBlank()) return new LinkedHashMap<>();
        try {
            Map<String, Object> m = Json.asMap(Json.parse(s));
            return m == null ? new LinkedHashMap<>() : new LinkedHashMap<>(m);
        } catch (RuntimeException e) {
            return new LinkedHashMap<>();
        }
    }

    /** 紧凑单行 JSON（保留键序与 null 值，非 ASCII 原样）。 */
    public static String toJson(Object o) {
        try {
            return WRITER.writeValueAsString(o);
        } catch (JacksonException e) {
            throw new IllegalArgumentException("无法序列化为 JSON: " + e.getOriginalMessage(), e);
        }
    }
}
