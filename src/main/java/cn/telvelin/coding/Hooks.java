/*
 * Loads shell-command hook rules from JSON config once and runs the matching ones before and after
 * each tool call. load reads an explicit override file on its own, or else the global file and
 * then the project file, and appends rules in file order. parseFile and addEvents turn each usable
 * command entry into an immutable Rule, and skip broken parts after a stderr message. At runtime,
 * runPre and runPost filter the shared rule list by event flag and tool-name regex. runHook pipes
 * a JSON payload to each command and maps its exit code and stdout to an Outcome: Pre hooks can
 * stop the tool, while Post hooks only produce feedback text.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;
import cn.telvelin.coding.shell.ProcessBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Hook 系统：在工具执行前后运行用户配置的 shell 命令。
 *
 * <p>语义：
 * <ul>
 *   <li>两个事件：{@code PreToolUse}（工具执行<b>前</b>，可阻断）/ {@code PostToolUse}
 *       （工具执行<b>后</b>，仅反馈）。</li>
 *   <li>每条 hook：{@code matcher?}（正则，对工具名用 {@code Matcher.find()}）+
 *       {@code hooks[]}（entry 的 {@code type} 缺省/{@code command} → shell 执行；stdin 收 JSON）。</li>
 *   <li><b>退出码协议</b>：0=通过（stdout 可为 JSON）；<b>2=阻断</b>（{@code PreToolUse}：stderr/stdout
 *       即拒绝理由·工具不执行；{@code PostToolUse}：仅反馈）；其它=非阻断错误已忽略。</li>
 *   <li>stdout JSON（exit 0）可带阻断指令：顶层 {@code decision:"block"}+{@code reason}（旧式）或
 *       {@code hookSpecificOutput.permissionDecision:"deny"}+{@code permissionDecisionReason}（新式，
 *       {@code PreToolUse}）——与 exit 2 等效拒绝。其余字段忽略。</li>
 * </ul>
 * 不做 hot-reload（会话启动快照·改配置重启生效）；省略 {@code matcher} = 匹配全部。
 *
 * <p>配置形如（{@code ~/.moe-coding/hooks.json} 全局 + {@code <workdir>/.moe-coding/hooks.json}
 * 项目级，追加叠加）：
 * <pre>{@code
 * { "hooks": {
 *     "PreToolUse":  [ { "matcher": "bash", "hooks": [ { "command": "./guard.sh", "timeout": 10 } ] } ],
 *     "PostToolUse": [ { "matcher": "edit|write_file", "hooks": [ { "command": "gofmt -w x.go" } ] } ]
 * } }
 * }</pre>
 * 故障隔离：缺文件/坏 JSON/坏正则/超时/异常 → 记录后<b>忽略</b>，不打断模型。
 */
public final class Hooks {

    /** 每个 hook 子进程的默认超时（秒）。 */
    private static final int DEFAULT_TIMEOUT_SEC = 60;

    private static final int REASON_MAX = 500;

    /** 一条已解析 hook 规则（pre=true 为 PreToolUse，否则 PostToolUse）。 */
    public record Rule(boolean pre, Pattern matcher, String command, int timeoutSec, String source) {}

    /** PreToolUse 裁决：blocked=true 时工具<b>不执行</b>，钩子理由作为结果反馈给模型。 */
    public record PreVerdict(boolean blocked, String reason, String note) {
        /** allow verdict with empty note. */
        public static final PreVerdict ALLOW = new PreVerdict(false, null, "");
    }

    /** 已解析规则（不可变，按注册序执行）。 */
    private final List<Rule> rules;

    /**
     * Every caller passes an immutable list (List.of or List.copyOf), so rules() can hand out this
     * field without copying it.
     */
    private Hooks(List<Rule> rules) {
        this.rules = rules;
    }

    /** 空集（无 hook·零行为/0 子进程）。 */
    public static Hooks empty() {
        return new Hooks(List.of());
    }

    /** 从已解析规则建（空 → {@link #empty()}）。 */
    static Hooks of(List<Rule> rules) {
        // A null list and an empty list both give an empty instance; any other list is copied, so
        // later changes to the caller's list do not reach the rules.
        return (rules == null || rules.isEmpty()) ? empty() : new Hooks(List.copyOf(rules));
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    /** 暴露已解析规则（事件/匹配器/命令/超时/来源）。 */
    public List<Rule> rules() {
        return rules;
    }

    /**
     * 构建期一次性加载（会话启动快照·不 hot-reload）。
     * 覆盖值（非默认）= 单文件模式；缺省 = 全局 + 项目级两层。文件缺失=干净无操作。
     */
    public static Hooks load(Config config) {
        List<Rule> rules = new ArrayList<>();
        Path override = config.hooksConfigPath();
        // The override counts as single-file mode only when it differs from configDir/hooks.json;
        // when it equals that path, the global file and then the project file are read, so global
        // rules run before project rules.
        if (!override.equals(config.configDir().resolve("hooks.json"))) {
            parseFile(override, rules); // explicit override = that exact file
        } else {
            parseFile(override, rules); // global
            parseFile(projectPath(config), rules); // project layer
        }
        return rules.isEmpty() ? empty() : new Hooks(List.copyOf(rules));
    }

    private static Path projectPath(Config config) {
        return config.workdirPath().resolve(".moe-coding").resolve("hooks.json");
    }

    /** 解析单文件：每故障独立隔离（其中一层坏不影响另一层）。 */
    static void parseFile(Path file, List<Rule> out) {
        // Files.isRegularFile is false for both missing paths and directories, and either case
        // adds nothing.
        if (file == null || !Files.isRegularFile(file)) {
            return; // 缺文件=干净无操作
        }
        String text;
        try {
            text = Files.readString(file);
        } catch (Exception e) {
            System.err.println("moe-coding: 读取 hooks 配置失败 " + file + ": " + e.getMessage());
            return;
        }
        Object root;
        try {
            root = Json.parse(text);
        } catch (Exception e) {
            System.err.println("moe-coding: hooks 配置不是合法 JSON " + file + ": " + e.getMessage());
            return;
        }
        // When no "hooks" map is obtained (null), the file adds no rules but is not reported as an
        // error.
        Map<String, Object> hooks = Json.asMap(Json.field(root, "hooks"));
        if (hooks == null) {
            return; // 合法空配置 = 干净无操作
        }
        // For each file, PreToolUse rules are appended before PostToolUse rules; the runtime
        // methods walk the list in this order.
        addEvents(hooks.get("PreToolUse"), true, file, out);
        addEvents(hooks.get("PostToolUse"), false, file, out);
    }

    private static void addEvents(Object entries, boolean pre, Path file, List<Rule> out) {
        List<Object> list = Json.asList(entries);
        if (list == null) {
            return;
        }
        for (Object o : list) {
            Map<String, Object> entry = Json.asMap(o);
            if (entry == null) {
                continue;
            }
            Pattern matcher = null;
            String m = Json.asString(entry.get("matcher"));
            // A blank matcher is treated like an absent one and stays null, which matches every
            // tool; a bad regex skips the whole entry with all its hooks, while later entries are
            // still read.
            if (m != null && !m.isBlank()) {
                try {
                    matcher = Pattern.compile(m);
                } catch (PatternSyntaxException e) {
                    System.err.println("moe-coding: hooks matcher 非法正则（已跳过）" + file + ": " + m);
                    continue;
                }
            }
            List<Object> hs = Json.asList(entry.get("hooks"));
            if (hs == null) {
                continue;
            }
            for (Object h : hs) {
                Map<String, Object> hook = Json.asMap(h);
                if (hook == null) {
                    continue;
                }
                String type = Json.asString(hook.get("type"));
                String command = Json.asString(hook.get("command"));
                // A hook is kept only when type is absent or exactly "command" and the command is
                // not blank; for example, {"type":"prompt","command":"x"} is skipped, but other
                // hooks in the same entry are kept.
                if ((type != null && !type.equals("command")) || command == null || command.isBlank()) {
                    continue; // 非 command hook/缺 command = 跳过本条
                }
                // A missing, unparseable, zero or negative timeout falls back to 60 seconds; "15"
                // gives 15, and 2.9 gives 2 through intValue truncation.
                Integer timeout = intOrNull(hook.get("timeout"));
                out.add(new Rule(pre, matcher, command,
                        (timeout != null && timeout > 0) ? timeout : DEFAULT_TIMEOUT_SEC, file.toString()));
            }
        }
    }

    /**
     * Numbers are truncated with intValue, strings are trimmed and then parsed, and all other
     * values give null.
     */
    private static Integer intOrNull(Object v) {
        if (v instanceof Number n) {
            return n.intValue();
        }
        if (v instanceof String s && !s.isBlank()) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ignore) {
                return null;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- runtime

    /**
     * PreToolUse：按注册序执行命中规则（matcher 对工具名用 {@code Matcher.find()}）。
     * 首个 block → 立即短路返回（工具不执行）。放行/非阻断错误累加 {@code note}
     * （无规则时返回共享 {@link PreVerdict#ALLOW} 单例）。
     */
    public PreVerdict runPre(String tool, Map<String, Object> args, Path cwd, String sessionId) {
        // With no rules, runPre returns the shared ALLOW singleton and starts no process.
        if (rules.isEmpty()) {
            return PreVerdict.ALLOW;
        }
        StringBuilder notes = null; // allocated only when a hook emits a note
        for (Rule r : rules) {
            if (!r.pre() || !matches(r, tool)) {
                continue;
            }
            Outcome o = runHook(r, "PreToolUse", tool, args, null, cwd, sessionId);
            // The first blocking hook ends the loop, so later hooks never run; notes gathered from
            // earlier hooks still go into the blocked verdict.
            if (o.blocked()) {
                return new PreVerdict(true, o.reason(), notes == null ? "" : notes.toString());
            }
            // Only non-empty notes are kept, joined by newlines, so a plain allow adds nothing.
            if (!o.note().isEmpty()) {
                if (notes == null) {
                    notes = new StringBuilder();
                }
                if (notes.length() > 0) {
                    notes.append('\n');
                }
                notes.append(o.note());
            }
        }
        return new PreVerdict(false, null, notes == null ? "" : notes.toString());
    }

    /**
     * PostToolUse：工具已执行完成，<b>exit-2 不撤销工具结果</b>，仅作反馈。
     * 累加拒绝理由文本；放行/错误不计入。返回拒绝理由或 null。
     */
    public String runPost(String tool, Map<String, Object> args, String toolOutput, Path cwd, String sessionId) {
        if (rules.isEmpty()) {
            return null;
        }
        StringBuilder fb = null;
        for (Rule r : rules) {
            if (r.pre() || !matches(r, tool)) {
                continue;
            }
            Outcome o = runHook(r, "PostToolUse", tool, args, toolOutput, cwd, sessionId);
            // Post hooks count only when they block with a non-blank reason; each reason is
            // prefixed with "[hook] ", while notes from timeouts and errors are dropped here.
            if (o.blocked() && o.reason() != null && !o.reason().isBlank()) {
                if (fb == null) {
                    fb = new StringBuilder();
                }
                if (fb.length() > 0) {
                    fb.append('\n');
                }
                fb.append("[hook] ").append(o.reason());
            }
        }
        return (fb == null || fb.length() == 0) ? null : fb.toString();
    }

    /** 工具名匹配（无 matcher = 匹配全部；非法正则已在 parse 期剔除）。 */
    private boolean matches(Rule r, String tool) {
        // find() allows a partial match, so matcher "bash" also matches a tool named "run_bash"; a
        // null tool name is matched as an empty string.
        return r.matcher() == null || r.matcher().matcher(tool == null ? "" : tool).find();
    }

    /**
     * 单次 hook 结果：{@code blocked}=拒绝（exit-2 / JSON deny）；{@code note}=放行时的非阻断提示
     * （如非阻断错误/异常的说明）。
     */
    private record Outcome(boolean blocked, String reason, String note) {}

    /** 执行单条 hook（超时/非零退出/异常→放行+note）。 */
    private Outcome runHook(Rule r, String event, String tool, Map<String, Object> args, String toolOutput,
            Path cwd, String sessionId) {
        try {
            // LinkedHashMap keeps the JSON keys in insertion order in the stdin payload.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("hook_event_name", event);
            payload.put("session_id", sessionId == null ? "" : sessionId);
            payload.put("tool_name", tool);
            payload.put("tool_input", args == null ? Map.of() : args);
            if (toolOutput != null) {
                // Tool output is added only for post events and is stripped and capped at 4000
                // characters, with "…" added when cut.
                payload.put("tool_response", cap(toolOutput, 4000));
            }
            payload.put("cwd", cwd == null ? "" : cwd.toString());
            // The command runs through shellArgv with cwd as its working directory, the JSON
            // payload as stdin, and the rule's timeout in seconds.
            ProcessBridge.Result res = ProcessBridge.run(ProcessBridge.shellArgv(r.command()), cwd,
                    Map.of(), LlmClient.toJson(payload), r.timeoutSec(), false);
            // The timeout check comes before the exit code, so a killed process's exit status is
            // never read as block or error.
            if (res.timedOut()) {
                return new Outcome(false, null,
                        "[hook] " + event + " 钩子超时（" + r.timeoutSec() + "s，已忽略继续执行）");
            }
            int exit = res.exitCode();
            // The block reason is taken from stderr, then stdout, then a fixed message, so a
            // blocked Outcome always has a non-blank, stripped reason.
            if (exit == 2) {
                // exit 2 = block; reason from stderr (fallback stdout).
                return new Outcome(true, firstNonBlank(res.stderr(), res.stdout(),
                        "被 " + event + " 钩子拒绝"), "");
            }
            // Exit codes other than 0 and 2 allow the tool, with a note that adds at most 200
            // stripped characters of stderr.
            if (exit != 0) {
                return new Outcome(false, null,
                        "[hook] " + event + " 钩子非零退出 " + exit + "（已忽略继续执行）"
                                + (res.stderr().isBlank() ? "" : ": " + cap(res.stderr(), 200)));
            }
            return parseDecision(res.stdout(), event);
        } catch (Throwable t) {
            return new Outcome(false, null,
                    "[hook] " + event + " 钩子异常（已忽略继续执行）: " + t.getClass().getSimpleName());
        }
    }

    /**
     * exit-0 时解读 stdout JSON 的 block 指令：
     * <ul>
     *   <li>顶层 {@code decision:"block"} / {@code "deny"}（旧式）+ {@code reason}</li>
     *   <li>{@code hookSpecificOutput.permissionDecision:"deny"}（新式）+ {@code permissionDecisionReason}</li>
     * </ul>
     * 非 JSON / 无指令 = 放行（坏 JSON 记 note；普通文本 stdout 照常允许——只有结构化 block 才拒绝）。
     */
    private static Outcome parseDecision(String stdout, String event) {
        // Only stdout that starts with "{" after stripping is parsed; plain-text output allows the
        // tool with no note.
        String s = stdout == null ? "" : stdout.strip();
        if (!s.startsWith("{")) {
            return new Outcome(false, null, "");
        }
        Map<String, Object> m;
        try {
            m = Json.asMap(Json.parse(s));
        } catch (Exception e) {
            return new Outcome(false, null, "[hook] " + event + " 输出不是合法 JSON（已忽略）");
        }
        // Parsed JSON that does not give a map allows the tool with no note.
        if (m == null) {
            return new Outcome(false, null, "");
        }
        String decision = Json.asString(m.get("decision")); // old-style "block"/"deny"
        Map<String, Object> specific = Json.asMap(m.get("hookSpecificOutput"));
        String specificDecision = specific == null ? null : Json.asString(specific.get("permissionDecision"));
        // The top-level reason wins over permissionDecisionReason, whichever decision field is
        // used.
        String reason = firstNonBlank(Json.asString(m.get("reason")),
                specific == null ? null : Json.asString(specific.get("permissionDecisionReason")));
        // A top-level decision of any value takes precedence:
        // {"decision":"approve","hookSpecificOutput":{"permissionDecision":"deny"}} gives d =
        // "approve" and allows. The "deny"/"block" check ignores case.
        String d = decision != null ? decision : specificDecision;
        if ("deny".equalsIgnoreCase(d) || "block".equalsIgnoreCase(d)) {
            return new Outcome(true, reason != null && !reason.isBlank() ? reason : "被 " + event + " 钩子拒绝", "");
        }
        return new Outcome(false, null, "");
    }

    /**
     * Returns the first non-null, non-blank value, stripped, or null when every value is blank.
     */
    private static String firstNonBlank(String... vals) {
        for (String v : vals) {
            if (v != null && !v.isBlank()) {
                return v.strip();
            }
        }
        return null;
    }

    /**
     * The input is stripped before measuring; a 250-character stderr capped at 200 becomes its
     * first 200 characters plus "…". s must not be null.
     */
    private static String cap(String s, int max) {
        String t = s.strip();
        return t.length() <= max ? t : t.substring(0, max) + "…";
    }
}
