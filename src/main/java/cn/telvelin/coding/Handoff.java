/*
 * Parses a handoff text into named sections by recognising heading lines and sorting their titles
 * by keyword, then derives a list of prohibitions. That list comes from the bullets of a
 * prohibitions section, or else from every line that contains a prohibition keyword. Instances
 * come only from read or parse and hold fixed data. The prompt builders merge the fixed default
 * rules with the declared prohibitions. structuredDelivery pairs tool events with result events in
 * order to summarise the files written and the commands run.
 */
package cn.telvelin.coding;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Handoff {

    /**
     * One MiB, 1,048,576 bytes, measured on the file size before decoding, so it limits bytes
     * rather than characters; a file of exactly this size is accepted.
     */
    public static final int MAX_BYTES = 1024 * 1024;

    public static final String MARKER = "【HANDOFF 交接物】";

    public static final List<String> DEFAULT_PROHIBITIONS = List.of(
            "不得安装系统软件（apt / yum / brew / choco 等）",
            "不得重新下载大文件（如 CEF 原生包、模型权重）",
            "不得修改系统配置（全局 maven settings、系统库、ldconfig 等）",
            "不得擅自执行 git commit / push（除非交接物明确要求）");

    /**
     * Up to three leading spaces, one to six hashes, whitespace, then the title; closing hashes
     * are dropped, so "## 目标 ##" yields "目标".
     */
    private static final Pattern ATX_HEADING = Pattern.compile("^\\s{0,3}#{1,6}\\s+(.+?)\\s*#*\\s*$");
    /**
     * A line made only of bold text, optionally followed by an ASCII or full-width colon, so
     * "**Goal**:" yields "Goal".
     */
    private static final Pattern BOLD_HEADING = Pattern.compile("^\\s*\\*\\*(.+?)\\*\\*\\s*[:：]?\\s*$");
    /**
     * A dash, star, plus or dot marker, or a number followed by ".", ")" or "、", which must be
     * followed by whitespace, so "3) x" strips to "x" but "---" does not match.
     */
    private static final Pattern BULLET = Pattern.compile("^\\s*(?:[-*+•]|\\d+[.)、])\\s+");

    private final String path;
    private final String raw;
    /**
     * Keys are classify results in first-seen order; values are stripped body text.
     */
    private final LinkedHashMap<String, String> sections;
    private final List<String> prohibitions;

    private Handoff(String path, String raw, LinkedHashMap<String, String> sections, List<String> prohibitions) {
        this.path = path;
        this.raw = raw;
        this.sections = sections;
        this.prohibitions = prohibitions;
    }

    /**
     * Files.readString fails with an IOException on bytes that are not valid UTF-8, so the size
     * check runs first and avoids decoding oversized input.
     */
    public static Handoff read(Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            throw new IOException("交接物不存在或不是普通文件");
        }
        long size = Files.size(file);
        if (size > MAX_BYTES) {
            throw new IOException("交接物超过 1024KB 上限");
        }
        return parse(file.toString(), Files.readString(file, StandardCharsets.UTF_8));
    }

    public static Handoff parse(String path, String raw) {

        // CRLF is replaced before lone CR, so "a\r\nb" becomes one line break rather than two.
        String norm = (raw == null ? "" : raw).replace("\r\n", "\n").replace('\r', '\n');
        LinkedHashMap<String, StringBuilder> acc = new LinkedHashMap<>();
        StringBuilder preamble = new StringBuilder();
        String current = null;
        boolean anySection = false;
        // The -1 limit keeps trailing empty lines; they are appended and later removed by strip.
        for (String line : norm.split("\n", -1)) {
            String title = headingTitle(line);
            // A heading whose title classifies to null is kept as ordinary text in the current
            // section or the preamble.
            String key = (title == null) ? null : classify(title);
            if (key != null) {
                current = key;
                anySection = true;
                // A repeated heading of the same class reuses the existing builder, so both bodies
                // are merged under one key.
                acc.computeIfAbsent(key, k -> new StringBuilder());
            } else if (current != null) {
                acc.get(current).append(line).append('\n');
            } else {
                preamble.append(line).append('\n');
            }
        }
        // With no recognised heading, the whole text becomes the goal. Otherwise the preamble
        // fills the goal only when the goal is absent or blank; in every other case it appears
        // only in raw.
        if (!anySection) {
            acc.put("goal", new StringBuilder(norm));
        } else if (acc.getOrDefault("goal", new StringBuilder()).toString().isBlank()
                && !preamble.toString().isBlank()) {
            acc.put("goal", preamble);
        }

        LinkedHashMap<String, String> sections = new LinkedHashMap<>();
        for (Map.Entry<String, StringBuilder> e : acc.entrySet()) {
            sections.put(e.getKey(), e.getValue().toString().strip());
        }
        List<String> prohibitions = extractProhibitions(norm, sections);
        // A null path is shown as "(stdin)". raw keeps the line-normalised text, not the caller's
        // original.
        return new Handoff(path == null ? "(stdin)" : path, norm, sections, prohibitions);
    }

    private static String headingTitle(String line) {
        Matcher m = ATX_HEADING.matcher(line);
        if (m.matches()) {
            return m.group(1).trim();
        }
        Matcher b = BOLD_HEADING.matcher(line);
        if (b.matches()) {
            return b.group(1).trim();
        }
        return null;
    }

    /**
     * Checks run in a fixed order and the first match wins, so "Goal rules" becomes prohibitions
     * and "context output" becomes facts. Root-locale lowercasing makes the English keywords
     * case-insensitive.
     */
    static String classify(String title) {
        String t = title.toLowerCase(Locale.ROOT);
        if (hasAny(t, "禁令", "禁止", "不得", "边界", "约束", "纪律", "prohibit", "forbidden", "must not", "rules")) {
            return "prohibitions";
        }
        if (hasAny(t, "目标", "goal", "objective", "任务目标")) {
            return "goal";
        }
        if (hasAny(t, "验收", "accept", "完成标准", "完成定义", "definition of done")) {
            return "acceptance";
        }
        if (hasAny(t, "已就绪", "事实", "facts", "现状", "背景", "context", "ready")) {
            return "facts";
        }
        if (hasAny(t, "缺口", "gap", "待办", "todo", "精确缺口")) {
            return "gaps";
        }
        if (hasAny(t, "交付", "输出", "回报", "格式", "deliver", "output")) {
            return "delivery";
        }
        return null;
    }

    /**
     * This is a plain substring test with no word boundaries, so "already" matches "ready".
     */
    private static boolean hasAny(String haystack, String... needles) {
        for (String n : needles) {
            if (haystack.contains(n)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> extractProhibitions(String norm, Map<String, String> sections) {

        // Bullets from a declared prohibitions section take precedence; the text-wide keyword scan
        // runs only when that section yields nothing.
        List<String> out = bullets(sections.getOrDefault("prohibitions", ""));
        if (!out.isEmpty()) {
            return out;
        }
        LinkedHashSet<String> hits = new LinkedHashSet<>();
        // The scan covers lines of every section. Hash headings are skipped but bold headings are
        // not, and the set drops repeated lines while keeping first-seen order.
        for (String line : norm.split("\n")) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            String cleaned = stripBullet(t);
            if (!cleaned.isEmpty() && hasAny(cleaned, "禁止", "不得", "不要", "严禁", "切勿", "不许")) {
                hits.add(cleaned);
            }
        }
        return new ArrayList<>(hits);
    }

    /**
     * Each non-blank, non-hash line becomes one item, so a wrapped continuation line becomes a
     * separate item.
     */
    private static List<String> bullets(String content) {
        List<String> out = new ArrayList<>();
        if (content == null) {
            return out;
        }
        for (String line : content.split("\n")) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            String cleaned = stripBullet(t);
            if (!cleaned.isEmpty()) {
                out.add(cleaned);
            }
        }
        return out;
    }

    private static String stripBullet(String line) {
        String t = line.trim();
        // For a table row, the first cell that is neither empty nor alignment-only is returned: "|
        // 不得推送 | 说明 |" gives "不得推送", and "|---|:-:|" gives "".
        if (t.startsWith("|")) {

            String[] cells = t.split("\\|");
            for (String c : cells) {
                String v = c.trim();
                if (!v.isEmpty() && !v.matches("[-: ]+")) {
                    return v;
                }
            }
            return "";
        }
        t = BULLET.matcher(t).replaceFirst("").trim();
        // Separator lines such as "---" or "===" reduce to "", so callers drop them.
        if (t.matches("[-:—_=]{2,}")) {
            return "";
        }
        return t;
    }

    public String path() {
        return path;
    }

    public String raw() {
        return raw;
    }

    /**
     * A missing key yields "" rather than null, so callers need no null checks.
     */
    public String section(String key) {
        return sections.getOrDefault(key, "");
    }

    public String goal() {
        return section("goal");
    }

    public String acceptance() {
        return section("acceptance");
    }

    public String facts() {
        return section("facts");
    }

    public String gaps() {
        return section("gaps");
    }

    public String delivery() {
        return section("delivery");
    }

    /**
     * Each call returns an unmodifiable copy, so callers cannot alter the stored list.
     */
    public List<String> prohibitions() {
        return List.copyOf(prohibitions);
    }

    /**
     * True for empty or whitespace-only input, including a null raw passed to parse.
     */
    public boolean isEmpty() {
        return raw == null || raw.isBlank();
    }

    /**
     * The full stripped text sits between begin and end markers. It is followed by the merged
     * prohibitions and the three-part answer format that structuredDelivery later summarises.
     */
    public String toTaskPrompt() {
        StringBuilder sb = new StringBuilder();
        sb.append(MARKER)
                .append("请把以下交接物作为本次任务的权威依据，严格执行其中的目标、验收标准与边界禁令。\n");
        sb.append("交接文件: ").append(path).append("\n\n");
        sb.append("----- 交接物全文开始 -----\n");
        sb.append(raw.strip()).append('\n');
        sb.append("----- 交接物全文结束 -----\n\n");
        sb.append("【强制边界禁令（必须遵守，违反即视为任务失败）】\n");
        for (String p : effectiveProhibitions()) {
            sb.append("- ").append(p).append('\n');
        }
        sb.append("\n【交付要求】最终回答必须包含三部分：\n");
        sb.append("1) 做了什么（动作与结论）；\n");
        sb.append("2) 改了哪些文件（相对路径列表；若无改动写「无」）；\n");
        sb.append("3) 验证结果（执行的命令与结论；若无法验证请说明原因）。\n");
        return sb.toString();
    }

    /**
     * Unlike toTaskPrompt, this lists the defaults and the declared prohibitions separately
     * without de-duplicating them, and it omits the declared block when the list is empty.
     */
    public String disciplinePrompt() {
        StringBuilder sb = new StringBuilder();
        sb.append("【HANDOFF 自治执行模式】你正在隔离上下文中执行一份交接物（文件: ").append(path).append("）。\n");
        sb.append("- 只做交接物定义范围内的工作；边界禁令优先级高于完成度，违反禁令视为任务失败。\n");
        sb.append("- 默认纪律（交接物未覆盖时仍适用）：\n");
        for (String p : DEFAULT_PROHIBITIONS) {
            sb.append("  · ").append(p).append('\n');
        }
        if (!prohibitions.isEmpty()) {
            sb.append("- 交接物声明的边界禁令：\n");
            for (String p : prohibitions) {
                sb.append("  · ").append(p).append('\n');
            }
        }
        sb.append("- 最终回答必须结构化给出：① 做了什么；② 改了哪些文件；③ 验证结果。\n");
        sb.append("- 信息不足时先做最小只读侦察，并如实说明缺口；不要臆造事实或假装验证成功。\n");
        return sb.toString();
    }

    /**
     * Defaults come first. The exact-string contains check also removes repeats among the declared
     * items, but a line that differs only in spacing is kept twice.
     */
    private List<String> effectiveProhibitions() {
        List<String> out = new ArrayList<>(DEFAULT_PROHIBITIONS);
        for (String p : prohibitions) {
            if (!out.contains(p)) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Only "tool" events whose "args" entry is a Map are counted, and only once their "result"
     * event (results follow their calls in order) shows they were not rejected. Write or edit
     * paths are de-duplicated, while run_cmd command lines keep every repeat in order.
     */
    public String structuredDelivery(String answer, List<Agent.Event> events) {
        String base = answer == null ? "" : answer.strip();
        LinkedHashSet<String> files = new LinkedHashSet<>();
        List<String> cmds = new ArrayList<>();
        // This is a FIFO queue of pending calls; each result pairs with the oldest unmatched tool
        // event.
        ArrayDeque<Agent.Event> calls = new ArrayDeque<>();
        if (events != null) {
            for (Agent.Event r : events) {
                if ("tool".equals(r.type())) calls.add(r);
                // A result that arrives with no pending call is ignored, as are all other event
                // types.
                if (!"result".equals(r.type()) || calls.isEmpty()) {
                    continue;
                }
                // The call is polled before the rejection check, so a rejected result still
                // consumes its call and later results stay paired with the right calls.
                Agent.Event e = calls.poll();
                // 被拒（权限门/规则/钩子/审批）或失败的调用没有生效，不算进交付
                if (r.data() != null && Boolean.TRUE.equals(r.data().get("rejected"))) {
                    continue;
                }
                Object a = e.data() == null ? null : e.data().get("args");
                if (!(a instanceof Map<?, ?> m)) {
                    continue;
                }
                String tool = e.tool();
                if ("write_file".equals(tool) || "edit_file".equals(tool)) {
                    Object p = m.get("path");
                    // String.valueOf renders a non-string path through toString before it is
                    // stored.
                    if (p != null && !String.valueOf(p).isBlank()) {
                        files.add(String.valueOf(p));
                    }
                } else if ("run_cmd".equals(tool)) {
                    Object c = m.get("cmdline");
                    if (c != null && !String.valueOf(c).isBlank()) {
                        cmds.add(String.valueOf(c));
                    }
                }
            }
        }
        String did = firstLine(base);
        StringBuilder sb = new StringBuilder();
        if (!base.isEmpty()) {
            sb.append(base).append("\n\n");
        }
        sb.append("【执行轨迹（自动汇总）】\n");
        sb.append("- 做了什么: ").append(did.isEmpty() ? "（无最终输出，详见事件流）" : did).append('\n');
        sb.append("- 改了哪些文件: ")
                .append(files.isEmpty() ? "无" : String.join(", ", files)).append('\n');
        sb.append("- 验证结果: ")
                .append(cmds.isEmpty() ? "未执行显式验证命令" : String.join("；", cmds)).append('\n');
        // Only the count of declared prohibitions is reported, not their text.
        sb.append("- 边界禁令: ")
                .append(prohibitions.isEmpty()
                        ? "交接物未声明（按默认纪律执行）"
                        : "已按交接物声明执行（" + prohibitions.size() + " 条）")
                .append('\n');
        return sb.toString();
    }

    /**
     * Returns the first non-blank line, stripped. A 250-character line becomes its first 200
     * characters plus "…", and blank input returns "".
     */
    private static String firstLine(String s) {
        for (String line : s.split("\n")) {
            String t = line.strip();
            if (!t.isEmpty()) {
                return t.length() <= 200 ? t : t.substring(0, 200) + "…";
            }
        }
        return "";
    }
}
