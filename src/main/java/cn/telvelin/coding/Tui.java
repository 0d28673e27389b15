/*
 * Runs an interactive loop that loads config, applies the CLI options and resolves the provider,
 * then reads stdin line by line. Lines starting with "/" are handled as local commands, and every
 * other non-blank line becomes a task for a fresh per-turn Agent whose events are rendered to
 * stderr and whose answer goes to stdout. Tool approval is a callback that asks y/n/a on the same
 * stdin reader, can draw a colored TuiDiff preview, and records a file checkpoint before mutating
 * file tools run. The session id and checkpoint directory live in locals and a one-element array
 * so that /clear and the lambdas can replace them, and the finally block closes the MCP bridge and
 * auxiliary tools on every exit from the loop.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.mcp.McpBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/**
 * 最小交互 TUI 循环。
 *
 * <p>输入走标准输入逐行读取。过程事件走 stderr，答案走 stdout。
 * 审批提示在交互模式下读 stdin 的 y/n/a。
 */
public final class Tui {

    private Tui() {}

    /**
     * Returns resolveAutoProvider's code before anything is opened when it is not OK; once the
     * loop starts, the only return value is ExitCodes.OK (on /exit, EOF or an input read failure).
     */
    public static int run(CliOptions options) {
        Config config = Config.load();
        Main.applyOptions(config, options);
        int rc = Main.resolveAutoProvider(config);
        if (rc != ExitCodes.OK) {
            return rc;
        }
        // Escape codes are used only when a console is attached; with piped input or output
        // System.console() is null, so every color string is empty and the output stays plain
        // text.
        boolean ansi = System.console() != null;
        String dim = ansi ? "\u001b[2m" : "", bold = ansi ? "\u001b[1m" : "";
        String cyan = ansi ? "\u001b[36m" : "", red = ansi ? "\u001b[31m" : "";
        String green = ansi ? "\u001b[32m" : "";
        String reset = ansi ? "\u001b[0m" : "";

        String sessionId = Main.resolveSession(config, options);
        LlmClient llm = new LlmClient(config);
        Tools tools = new Tools(config);
        // Persistence is turned off only when this variable is blank, "1" or "true" in any case;
        // unset or any other value, such as "0", keeps it on.
        String noSession = System.getenv("MOE_CODING_NO_SESSION");
        boolean persist = noSession == null
                || !noSession.isBlank() && !noSession.equals("1") && !noSession.equalsIgnoreCase("true");
        // A null store is passed to every Agent, and /clear then builds "adhoc-<millis>" ids
        // instead of asking the store.
        SessionStore store = persist ? new SessionStore(config) : null;
        if (sessionId == null && store != null) {
            sessionId = store.newId();
        }
        Agent agent = new Agent(config, llm, tools, store, null);
        agent.setHooks(Hooks.load(config));
        // 检查点用数组包一下，/clear 新开会话时能换目录。
        Checkpoints[] checkpointsRef = {new Checkpoints(
                config.configDir().resolve("sessions").resolve(sessionId == null ? "adhoc" : sessionId))};
        // The first duration is mcpTimeoutSec raised to at least 30 seconds, and the second is
        // mcpTimeoutSec unchanged.
        McpBridge mcp = McpBridge.connect(config.mcpConfigPath(),
                Duration.ofSeconds(Math.max(30, config.mcpTimeoutSec)),
                Duration.ofSeconds(config.mcpTimeoutSec));
        tools.setMcpBridge(mcp);

        // One reader is shared by the prompt loop and the approval callback, so approval answers
        // come from the same buffered stream as tasks; a second reader on System.in could buffer
        // ahead and swallow lines meant for the other.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            System.out.println(bold + "moe-coding " + Main.version() + " · 交互模式"
                    + reset + dim + " · 会话 " + sessionId + " · /help 查看命令 · /exit 退出" + reset);
            // YOLO 模式下默认"总是允许"，审批不再停下来问。
            boolean alwaysAllow = tools.gate().mode() == PermissionGate.Mode.YOLO;
            while (true) {
                System.out.print(cyan + "\u203a " + reset);
                System.out.flush();
                String line;
                try {
                    line = in.readLine();
                } catch (IOException ioe) {
                    System.err.println(red + "\u2717 读取输入失败: " + ioe.getMessage() + reset);
                    // A failed read ends the session with OK rather than an error code.
                    return ExitCodes.OK;
                }
                if (line == null) {
                    return ExitCodes.OK;                // Ctrl-D 干净退出
                }
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                if (trimmed.startsWith("/")) {
                    // Limit 3 keeps everything after the second token in parts[2], e.g.
                    // "/checkpoint rollback 4" gives ["/checkpoint", "rollback", "4"].
                    String[] parts = trimmed.split("\\s+", 3);
                    // Only the command word is lower-cased; arguments such as a model name keep
                    // their case.
                    String cmd = parts[0].toLowerCase();
                    switch (cmd) {
                        case "/exit", "/quit" -> { return ExitCodes.OK; }
                        case "/help" -> System.out.println(helpText());
                        case "/clear" -> {
                            // The new id also selects the checkpoint directory below, so older
                            // checkpoints stay with the old session.
                            String fresh = store != null ? store.newId() : "adhoc-" + System.currentTimeMillis();
                            sessionId = fresh;
                            // 检查点换到新会话的目录。
                            checkpointsRef[0] = new Checkpoints(
                                    config.configDir().resolve("sessions").resolve(fresh));
                            agent = new Agent(config, llm, tools, store, null);
                            agent.setHooks(Hooks.load(config));
                            System.out.println(dim + "已开新会话 " + fresh + reset);
                        }
                        case "/model" -> {
                            if (parts.length < 2) {
                                System.out.println("当前模型: " + config.model);
                            } else {
                                // 换模型不做校验，直接覆盖配置。
                                config.model = parts[1];
                                System.out.println(dim + "已切模型 → " + parts[1] + reset);
                            }
                        }
                        case "/session" -> System.out.println(sessionId);
                        case "/checkpoint" -> {
                            // With no subcommand, /checkpoint lists.
                            String sub = parts.length < 2 ? "list" : parts[1];
                            if ("list".equals(sub) || "ls".equals(sub)) {
                                List<Checkpoints.Entry> all = checkpointsRef[0].list();
                                if (all.isEmpty()) {
                                    System.out.println(dim + "（还没有检查点——写文件工具执行前会自动创建）" + reset);
                                } else {
                                    // Entries are printed in reverse of the order list() returns
                                    // them.
                                    for (int i = all.size() - 1; i >= 0; i--) {
                                        Checkpoints.Entry e = all.get(i);
                                        System.out.println("#" + e.seq() + "  " + e.tool()
                                                + "  " + e.at() + "  " + abbrev(e.paths().toString(), 90));
                                    }
                                }
                            } else if ("rollback".equals(sub) && parts.length >= 3) {
                                try {
                                    int seq = Integer.parseInt(parts[2].trim());
                                    // A null result means no checkpoint with that sequence number
                                    // exists.
                                    String result = checkpointsRef[0].rollback(seq);
                                    System.out.println(result == null
                                            ? red + "没有 #" + seq + " 检查点（/checkpoint list 查看）" + reset
                                            : bold + result + reset);
                                } catch (NumberFormatException ex) {
                                    System.out.println(red + "用法：/checkpoint rollback <序号>" + reset);
                                }
                            } else {
                                System.out.println("用法：/checkpoint list | /checkpoint rollback <序号>");
                            }
                        }
                        default -> System.out.println(red + "未知命令 " + cmd + "（/help 查看）" + reset);
                    }
                    continue;
                }


                // 本轮"总是允许"标记（可变，审批回调里会改）。
                boolean[] always = {alwaysAllow};

                Agent.EventSink sink = e -> render(e, dim, bold, red, reset);
                // A new Agent is built for each turn so that its sink and approver close over this
                // turn's always and halt arrays; as a result, an "a" answer lasts only until the
                // next input line.
                Agent turn = new Agent(config, llm, tools, store, sink);
                turn.setHooks(Hooks.load(config));
                // "软停止"：审批时 stdin 读到 EOF 或读取失败就置位，
                // 审批回调直接按拒绝返回，haltChecker 据此结束本轮。
                boolean[] halt = {false};
                turn.setHaltChecker(() -> halt[0]);
                turn.setToolApprover((tool, args) -> {
                    // Targets are computed up front so that the checkpoint below covers the same
                    // paths the tool will write.
                    List<Path> targets = Checkpoints.targetsOf(tool, args, config.workdirPath());
                    boolean mutating = Checkpoints.isMutatingFileTool(tool);
                    // The prompt appears only in INTERACTIVE or AUTO mode and only while "always"
                    // is unset; in other modes the call goes straight to checkpointing.
                    boolean askable = !always[0]
                            && (tools.gate().mode() == PermissionGate.Mode.INTERACTIVE
                            || tools.gate().mode() == PermissionGate.Mode.AUTO);
                    // LOW-level tools never prompt.
                    if (askable && PermissionGate.level(tool) != PermissionGate.Level.LOW) {
                        // 写类审批把彩色 diff 预览画在提示之上——完整的要改什么，
                        // 比 args JSON 里塞多行字符串直观得多。
                        if (ansi) {
                            String diff = TuiDiff.preview(tool, args, config.workdirPath());
                            if (!diff.isEmpty()) {
                                for (String dl : diff.split("\n")) {
                                    // Colors follow TuiDiff's line prefixes: "- " removed, "+ "
                                    // added, "!" warnings and "@@" summaries, and anything else
                                    // dim as context.
                                    String c = dl.startsWith("- ") ? red
                                            : dl.startsWith("+ ") ? green
                                            : dl.startsWith("!") || dl.startsWith("@@") ? cyan : dim;
                                    System.err.println(c + dl + reset);
                                }
                            }
                        }
                        System.out.print(bold + "\u23f8 允许 " + tool + " " + abbrev(String.valueOf(args), 120)
                                + " ? [y/n/a=总是] " + reset);
                        System.out.flush();
                        try {
                            String ans = in.readLine();
                            if (ans == null) {                  // 输入断流：软停止
                                halt[0] = true;
                                return "用户中断";
                            }
                            ans = ans.trim().toLowerCase();
                            // An answer starting with "a" approves and skips later prompts in this
                            // turn; one starting with "y" approves once; anything else, including
                            // an empty line, is refused with the returned text.
                            if (ans.startsWith("a")) {
                                always[0] = true;
                            } else if (!ans.startsWith("y")) {
                                return "用户在 TUI 中拒绝了该工具调用";
                            }
                        } catch (IOException readError) {
                            halt[0] = true;
                            return "读取审批输入失败: " + readError.getMessage();
                        }
                    }
                    // A checkpoint is recorded only once the call has been allowed, because the
                    // refusals above have already returned. It also needs a mutating file tool
                    // with at least one resolved target.
                    if (mutating && !targets.isEmpty()) {
                        int checkpointSeq = checkpointsRef[0].record(tool, targets);
                        System.err.println(dim + "checkpoint #" + checkpointSeq
                                + " ← " + tool + " " + abbrev(targets.toString(), 80) + reset);
                    }
                    // Null lets the tool call proceed; every non-null return above carries the
                    // refusal text.
                    return null;
                });

                try {
                    // The turn runs synchronously on this thread, and Throwable is caught so that
                    // a failing turn is reported and the loop keeps going.
                    Agent.Result r = turn.run(new Agent.Request(trimmed, sessionId));
                    if (r.answer() != null && !r.answer().isBlank()) {
                        System.out.println(bold + r.answer() + reset);
                    }
                    if (r.error() != null && !r.error().isBlank()) {
                        System.err.println(red + "\u2717 " + abbrev(r.error(), 400) + reset);
                    }
                } catch (Throwable t) {
                    System.err.println(red + "\u2717 本轮执行失败: " + t.getMessage() + reset);
                }
            }
        } finally {
            // Runs for every return out of the loop: /exit, EOF and a read failure.
            mcp.close();
            tools.closeAux();
        }
    }

    /**
     * Maps agent event types to single stderr lines, truncating long content; event types not
     * listed here print nothing.
     */
    private static void render(Agent.Event e, String dim, String bold, String red, String reset) {
        switch (e.type()) {
            case "thinking", "info" -> {
                if (e.content() != null) {
                    System.err.println(dim + abbrev(e.content(), 200) + reset);
                }
            }
            case "tool" -> System.err.println("\u23f5 " + bold + e.tool() + reset + " "
                    + abbrev(String.valueOf(e.data() == null ? "" : e.data().get("args")), 160));
            // A true "rejected" flag in the event data marks the result as denied.
            case "result" -> System.err.println("\u23f9 " + e.tool() + " "
                    + (e.data() != null && Boolean.TRUE.equals(e.data().get("rejected")) ? "[denied] " : "")
                    + dim + abbrev(e.content(), 200) + reset);
            case "error" -> System.err.println(red + "\u2717 " + abbrev(e.content(), 400) + reset);
            default -> { }
        }
    }

    static String helpText() {
        return """
                /help                      显示本帮助
                /exit | /quit              退出（或 Ctrl-D）
                /clear                     开新会话
                /model [名]                查看/切换模型
                /session                   显示当前会话 id
                /checkpoint list           列出文件检查点（写工具执行前自动建）
                /checkpoint rollback <N>   回滚 #N 的文件状态（仅文件，不回滚对话）
                其它输入                   作为任务发给编码 agent

                审批：写/编辑文件前会展示彩色 diff 预览（- 旧 / + 新），再 [y/n/a=总是]。
                管道（非终端）模式下不输出 diff，行协议与脚本完全兼容。""";
    }

    /**
     * Newlines become spaces so that each value stays on one terminal line, then the text is cut
     * to max characters plus an ellipsis; e.g. 130 characters with max 120 give the first 120 and
     * "…". A null value gives "".
     */
    private static String abbrev(String s, int max) {
        if (s == null) {
            return "";
        }
        String flat = s.replace('\n', ' ');
        return flat.length() > max ? flat.substring(0, max) + "\u2026" : flat;
    }
}
