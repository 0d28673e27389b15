/*
 * Produces canned chat results without a real model, choosing one reply from the conversation's
 * messages. respond first checks whether any tool-role message exists. Without one, it reads the
 * first user message and, in order, returns a summary for a task containing
 * Compactor.SUMMARY_MARKER, a skill_read call, a handoff report, a run_cmd call for a whitelisted
 * single command, or a plain explanation. With tool results, it answers from the last tool
 * message, either truncating skill text or extracting stdout lines. estimate supplies the token
 * count for every result, and chunkContent splits a final answer into small pieces.
 */
package cn.telvelin.coding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * mock 模式：按 user 任务给出**体现请求本身**的结果。
 *
 * <p>分阶段：
 * <ul>
 *   <li>第 1 轮：{@code [AUTO-COMPACT]} 请求给 mock 摘要；读技能请求调用 skill_read；交接物给 mock 执行报告；
 *       命中简单命令白名单则用 run_cmd 跑命令；否则给说明。</li>
 *   <li>第 2 轮：已有技能结果 → 把正文（过长截断）作为回复；其余工具结果 → 抽出 stdout（多行原样）作为回复。</li>
 * </ul>
 */
final class MockLlm {

    private MockLlm() {}

    /** 白名单命令：常见、无危险。 */
    private static final Set<String> SIMPLE_CMDS =
            Set.of("echo", "pwd", "dir", "ls", "git", "javac", "java", "node", "python", "python3", "npm", "mvn", "type", "ver", "hostname", "whoami", "date", "time", "where", "cd", "cls");

    /**
     * The order of the checks decides ties: a task that contains both the summary marker and a
     * skill request gets the summary. Only the first user message is inspected, so later user
     * turns never change which branch is taken.
     */
    static LlmClient.ChatResult respond(List<Map<String, Object>> messages, Config config) {
        String task = firstUserTask(messages);
        // A tool message anywhere in the list switches to the second-round branch, not only one at
        // the end.
        boolean hasToolResults = hasToolResults(messages);

        if (!hasToolResults) {
            if (task != null && task.contains(Compactor.SUMMARY_MARKER)) {
                return new LlmClient.ChatResult("（mock 摘要）早前对话要点：任务目标与关键上下文已按请求压缩保留，未接入真实模型。", List.of(), estimate(messages), 8);
            }
            String skill = detectSkillRead(task);
            if (skill != null) {
                Map<String, Object> args = new LinkedHashMap<>();
                args.put("name", skill);
                List<LlmClient.ToolCall> calls = new ArrayList<>();
                calls.add(new LlmClient.ToolCall("call_skill", "skill_read", args));
                return new LlmClient.ChatResult(null, calls, estimate(messages), 5);
            }
            if (task != null && task.contains(Handoff.MARKER)) {
                String answer = "【mock】已读取交接物并在隔离上下文执行（未接入真实模型，仅走通链路）。\n"
                        + "- 做了什么: 解析交接物目标/验收标准/边界禁令，按禁令在隔离上下文执行（mock 不产生真实改动）。\n"
                        + "- 改了哪些文件: 无\n"
                        + "- 验证结果: mock 链路验证通过；配置真实算力源后可执行实际改动。";
                return new LlmClient.ChatResult(answer, List.of(), estimate(messages), 8);
            }
            // isSimpleCommand returns false for null or blank input, so task.trim() below is only
            // reached with real text.
            if (isSimpleCommand(task)) {                                 // 简单命令才跑（命令本身即答案）
                Map<String, Object> args = new LinkedHashMap<>();
                args.put("cmdline", task.trim());
                List<LlmClient.ToolCall> calls = new ArrayList<>();
                calls.add(new LlmClient.ToolCall("call_1", "run_cmd", args));
                return new LlmClient.ChatResult(null, calls, estimate(messages), 5);
            }
            // 非简单任务/问句：给说明，不擅自跑命令
            String plan = "【mock】已收到任务（未接入真实模型）：" + task
                    + "\n\nmock 仅用于连通性与验收演示。请配置真实算力源（config / provider add / 环境变量）以获得完整推理能力。";
            return new LlmClient.ChatResult(plan, List.of(), estimate(messages), 8);
        }

        // 已有工具结果
        String lastTool = lastToolResult(messages);
        // A tool result containing the skill marker is treated as skill text. For example, a
        // 1500-character body becomes its first 1200 characters plus the truncation note.
        if (lastTool.contains("【技能")) {
            String s = lastTool.trim();
            String answer = s.length() <= SKILL_ANSWER_MAX ? s : s.substring(0, SKILL_ANSWER_MAX) + "\n...（技能正文已截断）";
            return new LlmClient.ChatResult(answer, List.of(), estimate(messages), 8);
        }
        String answer = extractStdout(lastTool);
        return new LlmClient.ChatResult(answer, List.of(), estimate(messages), 8);
    }

    /**
     * Case-insensitive: one of the trigger words, an optional ASCII or full-width colon, then a
     * name made of letters, digits, dot, underscore or hyphen. For example, "use skill:
     * code-review" captures "code-review".
     */
    private static final Pattern SKILL_REQUEST = Pattern.compile(
            "(?i)(?:skill_read|读技能|读取技能|use\\s+skill)\\s*[:：]?\\s*([\\p{L}\\p{N}._-]+)");
    private static final int SKILL_ANSWER_MAX = 1200;

    /** 从用户任务中识别「读某技能」请求，返回技能名；非读技能请求返回 null。 */
    static String detectSkillRead(String task) {
        if (task == null || task.isBlank()) return null;
        Matcher m = SKILL_REQUEST.matcher(task);
        // Only the first match in the task is used.
        return m.find() ? m.group(1) : null;
    }

    /**
     * Returns the first user message even if more follow, and returns an empty string when the
     * list is null, has no user message, or that message has null content.
     */
    private static String firstUserTask(List<Map<String, Object>> messages) {
        if (messages == null) return "";
        for (Map<String, Object> m : messages) {
            Object role = m.get("role");
            if ("user".equals(role)) {
                Object c = m.get("content");
                return c == null ? "" : String.valueOf(c);
            }
        }
        return "";
    }

    private static boolean hasToolResults(List<Map<String, Object>> messages) {
        if (messages == null) return false;
        for (Map<String, Object> m : messages) {
            if ("tool".equals(m.get("role"))) return true;
        }
        return false;
    }

    private static String lastToolResult(List<Map<String, Object>> messages) {
        if (messages == null) return "";
        // Scans backwards so the most recent tool message wins.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Map<String, Object> m = messages.get(i);
            if ("tool".equals(m.get("role"))) {
                Object c = m.get("content");
                return c == null ? "" : String.valueOf(c);
            }
        }
        return "";
    }

    /** 从工具结果里抽 stdout 行；保留多行原文。 */
    private static String extractStdout(String toolResult) {
        if (toolResult == null || toolResult.isBlank()) return "(无输出)";
        // 多行输出：抽 "stdout:" 后面的真实行（没有 stdout 就拿整块）
        StringBuilder stdout = new StringBuilder();
        // \R splits on any line break, including \r\n. For example, "exit: 0\nstdout:
        // hello\nstdout:  \nstdout: world" yields "hello\nworld": the prefix and surrounding
        // spaces are removed and blank values are dropped.
        for (String line : toolResult.split("\\R")) {
            if (line.startsWith("stdout:")) {
                String v = line.substring("stdout:".length()).trim();
                if (!v.isBlank()) stdout.append(v).append('\n');
            }
        }
        if (stdout.length() > 0) {
            String s = stdout.toString();
            // Removes only the newline added after the last kept line.
            return s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
        }
        // 无 stdout：保留前段可读文本
        String s = toolResult.trim();
        // With no stdout lines, the trimmed result is kept up to 400 characters, and "..." is
        // added when it is longer.
        return s.length() <= 400 ? s : s.substring(0, 400) + "...";
    }

    static boolean isSimpleCommand(String task) {
        if (task == null || task.isBlank()) return false;
        String t = task.trim();
        // Rejects line breaks, separators, redirection, backticks and $( so that a whitelisted
        // first word cannot chain or redirect into another command. For example, "git status"
        // passes, while "ls | grep x" is refused.
        if (t.contains("\n") || t.contains(";") || t.contains("&") || t.contains("|")
                || t.contains(">") || t.contains("<") || t.contains("`") || t.contains("$(")) return false;
        // The first word is lowercased with ROOT, so "ECHO hi" matches "echo".
        String head = t.split("\\s+")[0].toLowerCase(Locale.ROOT);
        return SIMPLE_CMDS.contains(head);
    }

    /**
     * Counts content characters across all messages and divides by 3, with a floor of 1. For
     * example, 10 characters give 3, and 2 characters give 0, which is raised to 1.
     */
    private static int estimate(List<Map<String, Object>> messages) {
        int chars = 0;
        for (Map<String, Object> m : messages) {
            Object c = m.get("content");
            if (c != null) chars += String.valueOf(c).length();
        }
        return Math.max(1, chars / 3);
    }

    /** 把最终内容按字符片段切开（保留换行）。 */
    static List<String> chunkContent(String content) {
        List<String> out = new ArrayList<>();
        if (content == null || content.isEmpty()) return out;
        int chunkChars = 3;                                              // 每片至多 3 字符；保留 \n
        for (int i = 0; i < content.length(); ) {
            int end = Math.min(content.length(), i + chunkChars);
            // If a slice would end on a high surrogate, it takes one more char. For example, "ab"
            // followed by an emoji (two chars) gives i=0 and end=3; char 2 is a high surrogate, so
            // end becomes 4 and the pair stays whole.
            if (end < content.length() && Character.isHighSurrogate(content.charAt(end - 1))) {
                end++;                                                  // 避免把 surrogate pair 拆开
            }
            out.add(content.substring(i, end));
            i = end;
        }
        return out;
    }
}
