/*
 * Shrinks a conversation message list in place once its character-based token estimate exceeds
 * config.tokenBudget(), in up to three stages, each later stage running only if the one before
 * left the list over budget. Long tool outputs among the older messages are written to cache files
 * and replaced by a reference line with a 120-character preview. Long non-tool, non-system texts
 * are then faded the same way. Finally, if a Summarizer is given, the old region after index 0 is
 * replaced by one user summary message, with the region archived as JSON. The most recent
 * keepActive messages are never altered, and Stats reports what the stages did.
 */
package cn.telvelin.coding;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Compactor {
    /** 工具输出超过该长度时写入缓存并折叠为引用。 */
    private static final int PRUNE_TOOL_CHARS = 800;
    /** 非工具、非系统消息文本超过该长度时折叠为引用。 */
    private static final int FADE_TEXT_CHARS = 400;
    /** 近期保留的活跃消息数上限。 */
    private static final int DEFAULT_KEEP_ACTIVE = 8;

    private Compactor() {}

    /**
     * freedChars sums the original lengths of replaced or removed contents. activeMessages counts
     * the messages kept after the compacted part, and summaryMessage is the inserted summary, or
     * null when no LLM summary was made.
     */
    public record Stats(int freedChars, int referencesWritten, int activeMessages, int fadedMessages,
                        int summarized, Map<String, Object> summaryMessage) {

        /** 无 LLM 摘要时的构造。 */
        public Stats(int freedChars, int referencesWritten, int activeMessages, int fadedMessages) {
            this(freedChars, referencesWritten, activeMessages, fadedMessages, 0, null);
        }

        /**
         * True when any stage changed something. The empty and under-budget early returns report
         * false.
         */
        public boolean compacted() { return referencesWritten > 0 || fadedMessages > 0 || summarized > 0; }
    }

    /** 估算 Token（无上次 prompt token 数时按字符数 / 3）。 */
    public static int estimateTokens(List<Map<String, Object>> messages, int lastPromptTokens) {

        // A positive real prompt-token count takes priority over the estimate. compact always
        // passes 0, so it always uses the character heuristic. Example: 900 content characters
        // give 300, and a list with no content still gives 1.
        if (lastPromptTokens > 0) return lastPromptTokens;
        int chars = 0;
        if (messages != null) for (Map<String,Object> m : messages) {
            Object c = m.get("content"); if (c != null) chars += String.valueOf(c).length();
        }
        return Math.max(1, chars / 3);
    }

    /** 压缩旧轮次：超预算时把大输出写入缓存文件并折叠为引用。就地修改 messages。 */
    public static Stats compact(List<Map<String, Object>> messages, Config config, String sessionId) {
        // Without a summarizer the third stage is skipped, so only pruning and fading can run.
        return compact(messages, config, sessionId, null);
    }

    /** LLM 摘要压缩器：把一段对话文本压成摘要。 */
    @FunctionalInterface
    public interface Summarizer { String summarize(String transcript) throws Exception; }

    public static final int SUMMARY_MAX = 4000;
    public static final String SUMMARY_MARKER = "[AUTO-COMPACT]";
    /** 摘要 token 上限。 */
    public static final int SUMMARY_TOKEN_CAP = 4000;
    /** 摘要送 LLM 的单条消息上限（避免摘要本身爆窗口）。 */
    private static final int TRANSCRIPT_MSG_MAX = 4000;
    /** 摘要送 LLM 的总长度上限。 */
    private static final int TRANSCRIPT_TOTAL_MAX = 60000;

    /**
     * 压缩旧轮次：超预算时把工具大输出写入缓存文件并折叠为引用；仍超预算则折叠旧的长文本消息；
     * 再仍超预算且提供了 {@code summarizer}，则把 {@code messages[1..safeEnd)} 用 LLM 摘要替换成
     * 一条 user 摘要消息，原文归档到缓存文件。
     * 就地修改 messages。
     */
    public static Stats compact(List<Map<String, Object>> messages, Config config,
                                String sessionId, Summarizer summarizer) {
        if (messages == null || messages.isEmpty()) {
            return new Stats(0, 0, 0, 0);
        }

        int budget = config.tokenBudget();
        int est = estimateTokens(messages, 0);
        // Under budget nothing is changed and every message counts as active.
        if (est <= budget) return new Stats(0, 0, messages.size(), 0);

        // Example: 30 messages keep min(8, 10) = 8, so indices 0 to 21 are old, 6 messages keep 2,
        // and 2 messages keep 1. keepActive is at least 1, so oldUntil is always an index below
        // size, which the safeEnd loop relies on.
        int keepActive = Math.min(DEFAULT_KEEP_ACTIVE, Math.max(1, messages.size() / 3));
        int oldUntil = messages.size() - keepActive;

        Path cacheDir = config.cacheDir();
        // A session ID routes cache files to that session's own cache directory; otherwise the
        // shared config cache directory is used.
        if (sessionId != null && !sessionId.isBlank()) {
            cacheDir = config.sessionsDir().resolve(sessionId).resolve("cache");
        }
        // A failure here is ignored because writeToCache creates the directory again and returns
        // null on failure, which reference turns into a summary-only line.
        try { Files.createDirectories(cacheDir); } catch (Exception ignored) {}

        int freed = 0;
        int written = 0;
        int faded = 0;
        for (int i = 0; i < oldUntil; i++) {
            Map<String, Object> m = messages.get(i);
            if (!"tool".equals(m.get("role"))) continue;
            Object c = m.get("content");
            // Only string contents longer than 800 characters in the old part are offloaded. freed
            // adds the full original length, not the length net of the reference text that
            // replaces it.
            if (!(c instanceof String s) || s.length() <= PRUNE_TOOL_CHARS) continue;
            // The written count is the first file index tried; writeToCache moves past existing
            // cache_N.txt files, so earlier compactions' references are kept.
            String ref = writeToCache(cacheDir, s, written);
            m.put("content", reference(ref, summary(s)));
            freed += s.length();
            written++;
        }
        int est2 = estimateTokens(messages, 0);
        // Fading runs only if pruning did not bring the estimate under budget. It shares the
        // written counter, so its files continue the same numbering.
        if (est2 > budget) {
            for (int i = 0; i < oldUntil; i++) {
                Map<String, Object> m = messages.get(i);
                Object role = m.get("role");
                // Tool messages were handled above, and system messages are kept verbatim.
                if ("tool".equals(role) || "system".equals(role)) continue;
                Object c = m.get("content");
                if (!(c instanceof String s) || s.length() <= FADE_TEXT_CHARS) continue;
                String ref = writeToCache(cacheDir, s, written);
                m.put("content", reference(ref, summary(s)));
                freed += s.length();
                written++;
                faded++;
            }
        }

        // LLM 摘要压缩：把 [1..safeEnd) 用 LLM 摘要替换成一条 user 摘要消息，
        // 原文归档到缓存文件。system(0) 与近期尾巴保留。
        int est3 = estimateTokens(messages, 0);
        // Requires at least one old message after index 0, which this stage always keeps.
        if (est3 > budget && summarizer != null && oldUntil > 1) {
            // safeEnd：从 oldUntil 向前跳过 tool 消息，避免切断 tool 配对
            int safeEnd = oldUntil;
            while (safeEnd > 1 && "tool".equals(messages.get(safeEnd).get("role"))) safeEnd--;
            if (safeEnd > 1) {
                Map<String, Object> summaryMessage = summarizeRegion(messages, 1, safeEnd, cacheDir, written, summarizer);
                if (summaryMessage != null) {
                    // Copied before clearing so the removed contents can still be counted and
                    // their number reported as summarized.
                    List<Map<String, Object>> removed = new ArrayList<>(messages.subList(1, safeEnd));
                    for (Map<String, Object> m : removed) {
                        Object c = m.get("content");
                        if (c instanceof String s) freed += s.length();
                    }
                    messages.subList(1, safeEnd).clear();
                    // Inserted right after the first message. activeMessages below then excludes
                    // both that message and the summary.
                    messages.add(1, summaryMessage);
                    return new Stats(freed, written, messages.size() - 2, faded, removed.size(), summaryMessage);
                }
            }
        }
        // Reached when the LLM stage did not run or gave up. Changes from pruning and fading stay
        // in place.
        return new Stats(freed, written, keepActive, faded);
    }

    /**
     * 用 LLM 摘要把 messages[from..to) 生成一条 user 摘要消息（就地替换由调用方
     * clear+add）；原文归档到缓存文件。LLM 失败或摘要为空返回 {@code null}（放弃摘要压缩）。
     */
    private static Map<String, Object> summarizeRegion(List<Map<String, Object>> messages, int from, int to,
                                                       Path cacheDir, int written, Summarizer summarizer) {
        String transcript = transcript(messages, from, to);
        String sum;
        try {
            sum = summarizer.summarize(transcript);

        } catch (Exception e) {
            // A summarizer failure abandons only this stage, and compact then returns without
            // removing messages.
            return null;
        }
        if (sum == null || sum.isBlank()) return null;
        sum = sum.strip();
        // A capped summary is SUMMARY_MAX characters plus an ellipsis.
        if (sum.length() > SUMMARY_MAX) sum = sum.substring(0, SUMMARY_MAX) + "…";

        // Offsets the archive index by 900000 so it does not collide with per-message cache files
        // numbered from the same counter. The archive keeps the region's messages whole (as JSON);
        // only the transcript sent for summarizing is capped.
        String archive = writeToCache(cacheDir, LlmClient.toJson(messages.subList(from, to)), 900_000 + written);
        StringBuilder content = new StringBuilder();
        // When archiving failed, the text says so instead of giving a path.
        content.append(SUMMARY_MARKER)
                .append(" 以下为早前对话（已压缩，原文")
                .append(archive != null ? "归档: file:///" + archive.replace('\\', '/') : "未归档")
                .append("）的要点摘要：\n")
                .append(sum);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("role", "user");
        m.put("content", content.toString());
        return m;
    }

    /**
     * Renders messages [from, to) as plain text for the summarizer. Each message gets a "### role"
     * header, its non-blank string content capped at 4000 characters, and one line per tool call
     * with its name and arguments capped at 500. A missing role prints as null.
     */
    static String transcript(List<Map<String, Object>> messages, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            Map<String, Object> m = messages.get(i);
            String role = String.valueOf(m.get("role"));
            StringBuilder line = new StringBuilder("### " + role + "\n");
            Object c = m.get("content");
            if (c instanceof String s && !s.isBlank()) line.append(cap(s, TRANSCRIPT_MSG_MAX)).append('\n');
            Object tcs = m.get("tool_calls");
            if (tcs instanceof List<?> l) for (Object tc : l) {
                // Tool calls that are not maps, or lack a map under function, are skipped rather
                // than failing.
                Map<String, Object> tm = asStringMap(tc instanceof Map<?,?> mm ? mm : null);
                if (tm == null) continue;
                Map<String, Object> fn = asStringMap(tm.get("function") instanceof Map<?,?> f ? f : null);
                if (fn == null) continue;
                line.append("（调用 ").append(fn.get("name")).append(" 参数: ")
                    .append(cap(String.valueOf(fn.get("arguments")), 500)).append("）\n");
            }
            // 聚合按 TRANSCRIPT_TOTAL_MAX 整段截断
            if (sb.length() + line.length() > TRANSCRIPT_TOTAL_MAX) { sb.append("…（后续消息省略）\n"); break; }
            // Each message is added whole or not at all. The first one that would push the total
            // past 60000 characters is dropped, together with everything after it.
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Unchecked cast where null passes through, which both callers test for.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> asStringMap(Map<?, ?> m) { return (Map<String, Object>) m; }

    /**
     * The result can be one character longer than max because the ellipsis is appended after
     * cutting.
     */
    private static String cap(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /**
     * Returns the absolute path of the file written, or null on any failure, which callers record
     * as a summary-only reference or an unarchived summary.
     */
    private static String writeToCache(Path dir, String content, int idx) {
        try {
            Files.createDirectories(dir);
            Path f = dir.resolve("cache_" + idx + ".txt");
            while (Files.exists(f)) f = dir.resolve("cache_" + (++idx) + ".txt");   // 不覆盖早前压缩的引用
            Files.writeString(f, content);
            return f.toAbsolutePath().toString();
        } catch (Exception e) { return null; }
    }
    /** 生成指向缓存文件的引用文本（写入失败时只保留摘要）。 */
    private static String reference(String path, String summary) {
        if (path == null) return "[reference]<摘要> " + summary;
        // Backslashes become forward slashes so a Windows path also reads as a file URI.
        return "[reference: file:///" + path.replace("\\", "/") + "] " + summary;
    }

    private static String summary(String s) {
        // Collapses every whitespace run to one space and keeps the first 120 characters, so
        // "a\n\n  b" becomes "a b".
        String t = s.replaceAll("\\s+", " ").trim();
        return t.length() <= 120 ? t : t.substring(0, 120) + "...";
    }
}
