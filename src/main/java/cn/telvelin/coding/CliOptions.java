/*
 * Parses a command-line argument array into one mutable options object in a single left-to-right
 * pass. Each recognized switch sets a public field, and each value option consumes the following
 * argument. Unrecognized words starting with a dash raise IllegalArgumentException, and every
 * other word is collected as a positional. After the pass, the first positional that is a known
 * verb becomes the command, and it and any words before it are dropped, leaving only that
 * command's arguments. Integer fields stay null when their option is absent, so callers can tell
 * "not given" from zero.
 */
package cn.telvelin.coding;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** 命令行解析：顶层选项 + {@code run}/{@code config}/{@code session}/{@code login}/{@code doctor} 等子命令。 */
public final class CliOptions {
    /** 输出格式（{@code --output-format}：text | stream-json）。 */
    public String outputFormat = "text";
    /** session 标志 {@code -S} / {@code --session}（可不带 ID）。 */
    public boolean sessionFlag;
    /** continue 标志 {@code -c} / {@code --continue}。 */
    public boolean cont;
    /** 额外目录（{@code --add-dir}，可重复）。 */
    public final List<String> addDirs = new ArrayList<>();
    /** 公共选项。 */
    public boolean help;
    public boolean version;
    public String prompt;             // -p / --prompt
    public String model;              // -m / --model
    /**
     * Holds "yolo", "auto" or "plan". When several of these switches appear, the last one on the
     * line wins because each assignment overwrites the field.
     */
    public String mode;               // --yolo / --auto / --plan
    /**
     * Set only when -S is followed by a word that is neither option-like nor a verb, and in that
     * case sessionFlag stays false.
     */
    public String sessionId;          // -S / --session <id>
    /** --skills-dir 可重复，追加额外的 skills 目录 */
    public final List<String> skillsDirs = new ArrayList<>();
    /**
     * --print and --json are aliases that only set this flag and leave outputFormat unchanged.
     */
    public boolean print;             // --print / --json
    public boolean mock;              // --mock
    public boolean tui;               // --tui
    public boolean repl;              // --repl
    /** 运行选项。 */
    public Integer maxRounds;
    public Integer cmdTimeout;
    /** 并行调度上限（{@code --concurrency}）。 */
    public Integer concurrency;
    /** 允许写操作并行（{@code --parallel-writes}）。 */
    public boolean parallelWrites;
    /** 每个工具单独超时秒数（{@code --tool-timeout}）。 */
    public Integer toolTimeout;
    /** 重复调用软阻断连续次数阈值（{@code --repeat-threshold}）。 */
    public Integer repeatThreshold;
    /** 沙箱模式（{@code --sandbox}）：off | read-only | workspace-write | danger-full-access。 */
    public String sandbox;
    /** LLM 请求最大重试次数（{@code --max-retries}）。 */
    public Integer maxRetries;
    /** 关闭 LLM 摘要压缩（{@code --no-summary-compaction}）。 */
    public boolean noSummaryCompaction;
    /** 生命周期钩子文件（{@code --hooks}）。 */
    public String hooks;
    /** 细粒度权限文件（{@code --permissions}）。 */
    public String permissions;
    /** LSP 配置（{@code --lsp-config}）。 */
    public String lspConfig;
    /** ACP 交互登录（{@code --login}）。 */
    public boolean acpLogin;
    /** region（{@code --region}）。 */
    public String region;
    /** Web 服务端口（{@code --port}）。 */
    public Integer port;
    /** 关闭 GPG 提交签名（{@code --no-gpg-sign}）。 */
    public boolean noGpgSign;
    /** 强制开启 GPG 提交签名（{@code --gpg-sign}）。 */
    public boolean gpgSign;
    /** 表格输出格式（{@code --format json|table}，默认 table）。 */
    public String format = "table";
    /** provider 相关选项。 */
    public String apiKey, token, baseUrl, code, server;
    /** {@code --provider}。 */
    public String providerId;
    /** 跳过浏览器打开（{@code --no-browser}）。 */
    public boolean noBrowser;
    /** 从 stdin 读取（{@code --stdin}）。 */
    public boolean stdin;
    /** 跳过确认（{@code --yes}）。 */
    public boolean yes;
    /** {@code --no-verify}。 */
    public boolean noVerify;
    /** 时间窗 --days。 */
    public Integer days;
    /** 时间窗 --start。 */
    public String start;
    /** 时间窗 --end。 */
    public String end;

    /** 子命令名（未识别到子命令时为 null）。 */
    public String command;
    /** 子命令的位置参数（如 run 的任务文本、session resume 的 ID）。 */
    public final List<String> positionals = new ArrayList<>();

    /**
     * Used twice: to pick the command out of the positionals after parsing, and to stop
     * -S/--session from swallowing a verb as its ID, so "-S run fix" keeps run as the command.
     */
    private static final Set<String> VERBS = Set.of(
        "run","config","provider","session","login","doctor","export","fork","upgrade",
        "update","import","acp","mcp","web","chat","handoff","tui","auth","models",
        "resources","usage","version","help");

    /** 解析 argv；无法识别的选项或缺失/非法的参数值抛出 IllegalArgumentException。 */
    public static CliOptions parse(String[] args) throws IllegalArgumentException {
        CliOptions o = new CliOptions();
        // The index is advanced inside the switch by ++i for options that take a value, so the
        // value word is consumed there and is never seen again as an option or positional.
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                /** 布尔开关。 */
                case "--help", "-h" -> o.help = true;
                case "--version", "-v" -> o.version = true;
                case "--print", "--json" -> o.print = true;
                case "--yolo", "-y" -> o.mode = "yolo";
                case "--auto" -> o.mode = "auto";
                case "--plan" -> o.mode = "plan";
                case "--mock" -> o.mock = true;
                case "--tui" -> o.tui = true;
                case "--repl" -> o.repl = true;
                case "--no-gpg-sign" -> o.noGpgSign = true;
                case "--gpg-sign" -> o.gpgSign = true;
                case "--login" -> o.acpLogin = true;
                case "--no-browser" -> o.noBrowser = true;
                case "--stdin" -> o.stdin = true;
                case "--yes" -> o.yes = true;
                case "--no-verify" -> o.noVerify = true;
                /** 值选项。 */
                case "-p", "--prompt" -> o.prompt = requireValue(args, ++i, a);
                case "-m", "--model" -> o.model = requireValue(args, ++i, a);
                // Any value other than stream-json, in any letter case, becomes text without an
                // error, unlike --format below.
                case "--output-format" -> o.outputFormat = normalizeFormat(requireValue(args, ++i, a));
                case "--format" -> o.format = normalizeTableFormat(requireValue(args, ++i, a));
                case "--api-key" -> o.apiKey = requireValue(args, ++i, a);
                case "--token" -> o.token = requireValue(args, ++i, a);
                case "--base-url" -> o.baseUrl = requireValue(args, ++i, a);
                case "--code" -> o.code = requireValue(args, ++i, a);
                case "--server" -> o.server = requireValue(args, ++i, a);
                case "--provider" -> o.providerId = requireValue(args, ++i, a);
                case "--region" -> o.region = requireValue(args, ++i, a);
                // requireInt accepts anything Integer.parseInt accepts, including zero and
                // negative numbers. No range is checked here.
                case "--port" -> o.port = requireInt(args, ++i, a);
                case "--max-rounds" -> o.maxRounds = requireInt(args, ++i, a);
                case "--cmd-timeout" -> o.cmdTimeout = requireInt(args, ++i, a);
                case "--concurrency" -> o.concurrency = requireInt(args, ++i, a);
                case "--parallel-writes" -> o.parallelWrites = true;
                case "--tool-timeout" -> o.toolTimeout = requireInt(args, ++i, a);
                case "--repeat-threshold" -> o.repeatThreshold = requireInt(args, ++i, a);
                // Validity is judged only by Sandbox.Mode.parse returning non-null, and the
                // original spelling, not the parsed mode, is what gets stored.
                case "--sandbox" -> {
                    String v = requireValue(args, ++i, a);
                    if (Sandbox.Mode.parse(v) == null) throw new IllegalArgumentException(
                        "--sandbox 只支持 off|read-only|workspace-write|danger-full-access，得到: " + v);
                    o.sandbox = v;
                }
                case "--max-retries" -> o.maxRetries = requireInt(args, ++i, a);
                case "--no-summary-compaction" -> o.noSummaryCompaction = true;
                case "--hooks" -> o.hooks = requireValue(args, ++i, a);
                case "--permissions" -> o.permissions = requireValue(args, ++i, a);
                case "--days" -> o.days = requireInt(args, ++i, a);
                case "--start" -> o.start = requireValue(args, ++i, a);
                case "--end" -> o.end = requireValue(args, ++i, a);
                case "--lsp-config" -> o.lspConfig = requireValue(args, ++i, a);
                /** 不带 ID 也合法：此时 sessionId 保持 null，只置 sessionFlag。 */
                /** --session 后紧跟非选项、非子命令的词视为 ID。 */
                case "-S", "--session" -> {
                    // The bounds check guards the lookahead. When -S is last, or the next word
                    // looks like an option or is a verb, nothing is consumed. For example, "-S abc
                    // run fix" sets sessionId to abc, while "-S run fix" only sets sessionFlag.
                    if (i + 1 < args.length && !isFlag(args[i + 1]) && !VERBS.contains(args[i + 1])) {
                        o.sessionId = args[++i];
                    } else {
                        o.sessionFlag = true;
                    }
                }
                // -c / --continue
                case "-c", "--continue" -> o.cont = true;
                // --add-dir, --patch and --skills-dir append, so repeating them accumulates values
                // in argument order.
                case "--add-dir" -> o.addDirs.add(requireValue(args, ++i, a));
                case "--agent" -> o.agent = requireValue(args, ++i, a);
                case "--agent-file" -> o.agentFile = requireValue(args, ++i, a);
                case "--patch" -> o.patches.add(requireValue(args, ++i, a));
                case "--skills-dir" -> o.skillsDirs.add(requireValue(args, ++i, a));
                // The option word itself becomes a positional, so it survives the verb-stripping
                // step below only if it appears after the subcommand.
                case "--purge-key" -> o.positionals.add(a);   // auth logout 在位置参数里找它
                // 未知选项报错，其余作为位置参数
                default -> {
                    // A lone "-" fails this test because its length is 1, so it falls through to
                    // the positionals.
                    if (a.startsWith("--") || (a.startsWith("-") && a.length() > 1)) {
                        throw new IllegalArgumentException("未知选项: " + a);
                    } else {
                        o.positionals.add(a);
                    }
                }
            }
        }
        // 识别子命令（首个为已知动词的位置参数），并移除它及之前的位置参数
        for (int i = 0; i < o.positionals.size(); i++) {
            // Example: "foo session resume x" gives positionals [foo, session, resume, x]. session
            // is found at index 1, indices 0 and 1 are cleared, and the positionals become
            // [resume, x]. If no verb appears, command stays null and all positionals are kept.
            String p = o.positionals.get(i);
            if (VERBS.contains(p)) {
                o.command = p;
                o.positionals.subList(0, i + 1).clear();
                break;
            }
        }
        // help <command> → 保留子命令名
        if ("help".equals(o.command) && !o.positionals.isEmpty()) {
            // Only the first remaining positional becomes the topic, and it also stays in
            // positionals.
            o.helpTopic = o.positionals.get(0);
        }
        return o;
    }

    /** help 命令的子主题。 */
    public String helpTopic;

    /** 取单次任务文本（优先 --prompt，其次 run 位置参数）。 */
    public String task() {
        // With -p given, the prompt is returned whatever the command. For run with no further
        // words the join yields an empty string rather than null, and for any other command or
        // none the result is null.
        if (prompt != null) return prompt;
        if ("run".equals(command)) return String.join(" ", positionals);
        return null;
    }

    /** --patch 可重复。 */
    public final List<String> patches = new ArrayList<>();
    /** agent 名称（{@code --agent}）。 */
    public String agent;
    /** agent 定义文件（{@code --agent-file}）。 */
    public String agentFile;

    private static String requireValue(String[] a, int i, String opt) {
        // i is the already-incremented index of the expected value, so i equal to the length means
        // the option had no following word.
        if (i >= a.length) throw new IllegalArgumentException("选项 " + opt + " 需要一个参数值");
        return a[i];
    }

    private static Integer requireInt(String[] a, int i, String opt) {
        String v = requireValue(a, i, opt);
        // The NumberFormatException is replaced by an IllegalArgumentException naming the option,
        // the exception type parse declares.
        try { return Integer.parseInt(v); } catch (NumberFormatException e) {
            throw new IllegalArgumentException("选项 " + opt + " 需要整数，得到: " + v); }
    }

    /**
     * Uses the same dash-and-length rule as the unknown-option test in parse, so "-" alone counts
     * as a value.
     */
    private static boolean isFlag(String s) { return s.startsWith("-") && s.length() > 1; }

    private static String normalizeFormat(String f) {
        if (f == null) return "text";
        if (f.equalsIgnoreCase("stream-json")) return "stream-json";
        return "text";
    }

    /** --format：json | table。 */
    private static String normalizeTableFormat(String f) {
        // Trims and lowercases first, so " JSON " is accepted as json. The error message echoes
        // the untrimmed input.
        if (f == null || f.isBlank()) return "table";
        String l = f.trim().toLowerCase();
        return switch (l) {
            case "json", "table" -> l;
            default -> throw new IllegalArgumentException("--format 只支持 json | table，得到: " + f);
        };
    }
}
