/*
 * Accumulates one streamed chat completion line by line. Each raw SSE line passed to accept
 * appends text and reasoning deltas and merges tool-call fragments keyed by index. It also keeps
 * the most recent token counts and forwards each non-empty text increment to onChunk as it
 * arrives. After the stream ends, callers check done, sawData and hasOutput to judge how it ended,
 * and toResult builds the final ChatResult. All state is plain mutable fields with no
 * synchronization.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * OpenAI 兼容 chat-completions 端点的 Server-Sent-Events 累加器。
 *
 * <p>{@link #accept(String)} 消费一行原始 SSE 并（对 {@code data:} 事件）累加 {@code
 * delta} 的 {@code content}、{@code reasoning_content}（缺失时用 {@code reasoning}）以及
 * {@code tool_calls} 片段 —— {@code id}、{@code function.name} 覆盖，
 * {@code function.arguments} 按 {@code index} 拼接；{@code usage.*_tokens} 以最后见到的为准。
 *
 * <p>行解析为容错（空行、注释、非 JSON payload 被忽略）；错误帧抛出异常。{@code onChunk}（若提供）
 * 为非空文本增量触发 {@code (channel, text)}，{@code channel} 为 {@code "content"} 或
 * {@code "reasoning"}。
 */
final class SseAccumulator {

    /** 单个 tool_call 索引的累加部。 */
    static final class ToolPart {
        /**
         * id and name are replaced by any later non-blank fragment, while arguments are only ever
         * appended.
         */
        String id;
        String name;
        final StringBuilder arguments = new StringBuilder();
    }

    private final StringBuilder content = new StringBuilder();
    private final StringBuilder reasoning = new StringBuilder();
    /**
     * A TreeMap keeps the parts ordered by index, so toResult emits calls sorted by index whatever
     * order their fragments arrived in.
     */
    private final Map<Integer, ToolPart> tools = new TreeMap<>();
    private final LlmClient.ChunkConsumer onChunk;
    private boolean done;
    private boolean sawData;
    /**
     * Token counts stay 0 until a usage object is seen.
     */
    private int promptTokens;
    private int completionTokens;

    SseAccumulator(LlmClient.ChunkConsumer onChunk) {
        this.onChunk = onChunk;
    }

    /**
     * 消费一行原始 SSE。空行/注释（{@code :…}）/非 {@code data:} 忽略；{@code [DONE]} 终结；
     * 错误对象抛出；否则累加 delta。仅在收到 {@code [DONE]} 时返回 {@code true}。
     */
    boolean accept(String rawLine) {
        if (rawLine == null) return false;
        // strip also removes a trailing '\r' left by CRLF framing.
        String line = rawLine.strip();
        if (line.isEmpty()) return false;
        if (line.startsWith(":")) return false;          // SSE 注释 / keepalive
        if (!line.startsWith("data:")) return false;     // 非 data 字段（event:/id:/retry:）
        // Set before the payload is checked, so "[DONE]" or a payload that is not JSON still
        // counts as data.
        sawData = true;
        String data = line.substring("data:".length()).strip();
        if (data.isEmpty()) return false;
        if ("[DONE]".equals(data)) {                     // 正常终止
            done = true;
            return true;
        }
        Map<String, Object> chunk;
        try {
            chunk = Json.asMap(Json.parse(data));
        } catch (RuntimeException e) {
            // 非 JSON payload 忽略。
            return false;
        }
        if (chunk == null) return false;
        Object err = chunk.get("error");
        if (err != null) {                               // 流中错误
            // The exception escapes accept, but text and tool parts gathered so far stay in this
            // object.
            throw new IllegalStateException("流式响应错误: " + err);
        }
        Map<String, Object> usage = Json.asMap(chunk.get("usage"));
        if (usage != null) {
            // intOf keeps the previous value when a field is missing or not numeric, so a usage
            // frame with only prompt_tokens does not reset completionTokens.
            promptTokens = intOf(usage.get("prompt_tokens"), promptTokens);
            completionTokens = intOf(usage.get("completion_tokens"), completionTokens);
        }
        List<Object> choices = Json.asList(chunk.get("choices"));
        if (choices == null || choices.isEmpty()) return false;
        // Only the first choice is read; any further choices are ignored.
        Map<String, Object> choice = Json.asMap(choices.get(0));
        if (choice == null) return false;
        Map<String, Object> delta = Json.asMap(choice.get("delta"));
        if (delta == null) delta = Json.asMap(choice.get("message")); // 无 delta 时退用 message
        if (delta == null) return false;
        String c = textOf(delta.get("content"));
        if (c != null && !c.isEmpty()) {
            content.append(c);
            if (onChunk != null) onChunk.onChunk("content", c);
        }
        String rc = textOf(delta.get("reasoning_content"));
        // reasoning is used only when reasoning_content is absent. An empty-string
        // reasoning_content still blocks the fallback, because textOf returns "" rather than null.
        if (rc == null) rc = textOf(delta.get("reasoning"));
        if (rc != null && !rc.isEmpty()) {
            reasoning.append(rc);
            if (onChunk != null) onChunk.onChunk("reasoning", rc);
        }
        List<Object> tcs = Json.asList(delta.get("tool_calls"));
        if (tcs != null) {
            for (Object o : tcs) {
                Map<String, Object> tm = Json.asMap(o);
                if (tm == null) continue;
                // A missing or unparsable index defaults to the current number of parts. With
                // parts at indexes 0 and 2, size is 2, so the fragment merges into part 2.
                int idx = intOf(tm.get("index"), tools.size());
                ToolPart part = tools.computeIfAbsent(idx, k -> new ToolPart());
                String id = textOf(tm.get("id"));
                if (id != null && !id.isBlank()) part.id = id; // 后到覆盖
                Map<String, Object> fn = Json.asMap(tm.get("function"));
                if (fn != null) {
                    String name = textOf(fn.get("name"));
                    if (name != null && !name.isBlank()) part.name = name;
                    String args = textOf(fn.get("arguments"));
                    // A non-string arguments value is stringified by textOf before it is appended.
                    if (args != null) part.arguments.append(args); // 参数可能被拆到多帧，逐段拼接
                }
            }
        }
        return false;
    }

    /** 是否已收到 {@code [DONE]}。 */
    boolean done() {
        return done;
    }

    /**
     * 是否至少收到过一个 {@code data:} 帧。
     */
    boolean sawData() {
        return sawData;
    }

    /**
     * 累计到至少一个有效内容：{@code content}/{@code reasoning} 非空，或任一 tool part 的
     * id/name/arguments 任一片段非空。
     */
    boolean hasOutput() {
        if (content.length() > 0 || reasoning.length() > 0) return true;
        for (ToolPart part : tools.values()) {
            // A part counts as output even if it has no name and toResult will drop it.
            if (part.id != null || part.name != null || part.arguments.length() > 0) return true;
        }
        return false;
    }

    String content() {
        return content.toString();
    }

    String reasoning() {
        return reasoning.toString();
    }

    int promptTokens() {
        return promptTokens;
    }

    int completionTokens() {
        return completionTokens;
    }

    /**
     * 装配为 {@link LlmClient.ChatResult}。没有名字的 tool part 被丢弃；{@code id} 缺省时
     * 按原始 index 生成 {@code call_<index>}；{@code arguments} 累计串交由
     * {@link LlmClient#toolArguments} 解析。
     */
    LlmClient.ChatResult toResult() {
        List<LlmClient.ToolCall> calls = new ArrayList<>();
        for (Map.Entry<Integer, ToolPart> e : tools.entrySet()) {
            ToolPart p = e.getValue();
            if (p.name == null || p.name.isBlank()) continue;
            // For example, a part at index 1 that never received an id becomes "call_1".
            String id = (p.id != null && !p.id.isBlank()) ? p.id : ("call_" + e.getKey());
            calls.add(new LlmClient.ToolCall(id, p.name, LlmClient.toolArguments(p.arguments.toString())));
        }
        // Empty content gives a null text, not "", and accumulated reasoning is not part of the
        // result.
        String text = content.length() == 0 ? null : content.toString();
        return new LlmClient.ChatResult(text, calls, promptTokens, completionTokens);
    }

    private static String textOf(Object o) {
        if (o == null) return null;
        // Non-string values are stringified, so the number 5 becomes "5".
        return (o instanceof String s) ? s : String.valueOf(o);
    }

    private static int intOf(Object o, int dflt) {
        // Non-integral numbers are truncated by intValue, so 2.9 becomes 2.
        if (o instanceof Number n) return n.intValue();
        if (o instanceof String s) {
            try {
                // Numeric strings such as " 3 " are accepted, and a malformed string returns the
                // default instead of throwing.
                return Integer.parseInt(s.trim());
            } catch (Exception e) {
                return dflt;
            }
        }
        return dflt;
    }
}
