/*
 * Decides whether a tool call may run, based on the tool's risk level, the run mode and a
 * read-only flag. level sorts tool names into three fixed sets; names with the mcp__ prefix are
 * MID and names in no set are LOW. allow combines that level with the mode, and for the three
 * command-running tools also passes the command line to isDangerous, which judges each part split
 * by CHAIN. parse turns configuration text into a Mode, and levelHint renders a level for display.
 * An instance's mode and flag are fixed at construction.
 */
package cn.telvelin.coding;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 工具权限判定（按危险度分级 + 运行模式）。
 *
 * <p>四档模式：{@code auto}（默认，全部放行）/
 * {@code yolo} 与 {@code interactive}（放行，唯 HIGH 级危险命令拒绝）/ {@code plan}（只放行 LOW 只读工具）。
 * 另：只读标志下任一模式都压回只读。
 */
public final class PermissionGate {

    public enum Level { LOW, MID, HIGH }

    /** 运行模式：控制放行范围。 */
    public enum Mode { AUTO, YOLO, PLAN, INTERACTIVE }

    /**
     * A name found in none of the three sets is also LOW, so adding a tool name to the wrong set,
     * or to none, changes what plan and read-only modes allow.
     */
    private static final Set<String> LOW_TOOLS = Set.of(
            "read_file", "list_dir", "search_files", "git_status", "git_diff", "skill_read", "git_log",
            "job_list", "job_output", "subagent_list", "subagent_output", "subagent_result",
            "session_query", "ssh_list", "screen_size", "screen_capture", "web_status", "web_url",
            "web_screenshot", "lsp_status", "lsp_diagnostics", "lsp_definition", "lsp_references",
            "lsp_hover", "lsp_symbols", "ssh_ls",
            "desktop_windows", "desktop_ui",
            "web_text", "web_fetch", "web_search");
    private static final Set<String> MID_TOOLS = Set.of(
            "write_file", "edit_file", "multi_edit", "git_commit", "task", "todo_write", "git_clone", "git_fetch", "git_pull", "git_push", "git_merge", "git_remote", "git_branch", "git_tag", "ssh_upload", "ssh_download", "web_open", "web_close", "delete_file", "move_file", "ssh_mkdir", "ssh_rm", "ssh_mv");
    private static final Set<String> HIGH_TOOLS = Set
            .of("run_cmd", "run_bg", "job_kill", "subagent_kill", "ssh_exec", "mouse_move", "mouse_click", "key_type", "key_press", "web_eval", "desktop_click_element");

    /** 串联命令的分隔（&&、||、;、|、&、换行）：危险命令识别与 deny 规则都逐条判断。 */
    static final Pattern CHAIN = Pattern.compile("&&|\\|\\||[;|&\n]");

    private final Mode mode;
    private final boolean readOnly;

    public PermissionGate(Mode mode, boolean readOnly) {
        this.mode = mode;
        this.readOnly = readOnly;
    }

    /** 由 permission_mode 字符串解析模式（缺省/未知按 auto）。 */
    public static Mode parse(String s) {
        // Trims and lowercases the input, so " Plan " gives PLAN. Any unrecognized word, such as
        // "ask", falls back to AUTO.
        if (s == null || s.isBlank()) return Mode.AUTO;
        return switch (s.trim().toLowerCase(Locale.ROOT)) {
            case "yolo" -> Mode.YOLO;
            case "plan" -> Mode.PLAN;
            case "interactive" -> Mode.INTERACTIVE;
            default -> Mode.AUTO;
        };
    }

    public static Level level(String tool) {
        // The prefix is checked before the sets, so any mcp__ tool is MID whatever its name.
        if (tool != null && tool.startsWith("mcp__")) return Level.MID; // MCP 外部工具默认 MID（可能写，不能按 LOW 裸跑）
        if (LOW_TOOLS.contains(tool)) return Level.LOW;
        if (MID_TOOLS.contains(tool)) return Level.MID;
        if (HIGH_TOOLS.contains(tool)) return Level.HIGH;
        return Level.LOW;
    }

    public boolean allow(String tool, String cmdline) {
        Level lvl = level(tool);
        // Runs before any danger check: in plan mode or read-only, read_file passes, while
        // write_file and every run_cmd are refused.
        if (mode == Mode.PLAN || readOnly) return lvl == Level.LOW;        // plan 天然只读；只读标志兜底
        // The command lines of run_cmd, run_bg and ssh_exec are inspected; other HIGH tools are
        // never marked as dangerous.
        boolean danger = Set.of("run_cmd", "run_bg", "ssh_exec").contains(tool) && isDangerous(cmdline);
        // For example, in yolo mode run_cmd "git status" is allowed, run_cmd "ls && rm x" is
        // refused, and mouse_click is allowed because its danger flag is always false.
        return switch (mode) {
            case AUTO -> true;                                   // 全部放行
            // A HIGH tool is refused only when its command line is dangerous; all MID and LOW
            // tools pass.
            case YOLO, INTERACTIVE -> lvl != Level.HIGH || !danger;
            // PLAN has already returned above; this case keeps the switch exhaustive over Mode.
            case PLAN -> lvl == Level.LOW;
        };
    }

    /** headless 下（无人工确认）应拒绝询问的模式：yolo 与 interactive。 */
    public boolean isHeadlessAskDenied() {
        // Only YOLO and INTERACTIVE return true, while AUTO and PLAN return false.
        return mode == Mode.YOLO || mode == Mode.INTERACTIVE;
    }

    public Mode mode() {
        return mode;
    }

    /** 危险命令识别：删除/格式化/关机类 + 特定重定向/管道到 rm。 */
    static boolean isDangerous(String cmdline) {
        if (cmdline == null || cmdline.isBlank()) return false;
        String c = cmdline.toLowerCase(Locale.ROOT);
        String head = (c.trim().split("\\s+").length == 0) ? "" : c.trim().split("\\s+")[0];
        // Every command of a chain (&&, ||, ;, |, &, newline) is judged by its first word.
        for (String part : CHAIN.split(c)) {
            String first = part.trim().split("\\s+")[0];
            if (Set.of("rm", "del", "rd", "rmdir", "format", "shutdown", "reboot", "diskpart", "reg", "dd", "mkfs", "init", "fdisk").contains(first)) {
                return true;
            }
        }
        // Substring checks catch patterns inside a part that the first-word test does not see,
        // such as "rm -rf" after a prefix word.
        if (c.contains(">nul") || c.contains(" 2>nul") || c.contains("&&rm ") || c.contains("| rm ") ||
                c.contains("del /f") || c.contains("rm -rf")) {
            return true;
        }
        return Set.of("del", "rmdir", "rd", "rm").contains(head) && c.contains("/s") && c.contains("/q");
    }

    public static String levelHint(String tool) {
        // MCP tools are checked first so they get their own label instead of the generic MID text.
        if (tool != null && tool.startsWith("mcp__")) return "MID（外部 MCP 工具）";
        return switch (level(tool)) {
            case LOW -> "LOW(只读)";
            case MID -> "MID(写入)";
            case HIGH -> "HIGH(执行)";
        };
    }
}
