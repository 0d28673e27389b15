/*
 * Entry point for the command line: it parses the arguments into CliOptions, picks a handler, and
 * passes that handler's return value to System.exit as the exit code. Most handlers follow the
 * same path through the shared Config. Config.load reads it, and applyOptions layers the
 * command-line overrides onto it in place. resolveAutoProvider may then probe the candidates and
 * narrow them to a single provider. Only after that are LlmClient, Tools and Agent built and run.
 * The order matters because --mock and --base-url turn off probing, and -m marks the model as
 * explicit, before provider resolution reads those fields.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.mcp.McpBridge;
import cn.telvelin.coding.tui.TuiLauncher;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * moe-coding 入口：参数解析 → 装配 Agent → 跑 ReAct 循环。
 *
 * 子命令分发（见 {@link Help}）：
 * <pre>
 *   （无子命令、无 -p）             打印顶层帮助，退出码 2
 *   run [<task>]                  headless 跑任务（stream-json/json/text） `-p` 等价
 *   chat [<msg>...]                只调算力源不跑工具（无 msg 时进 TUI）
 *   tui                            强制启动 REPL
 *   web [--port N]                 本地 web
 *   acp / mcp / models / resources 见 help
 *   config|provider|auth|session|export|fork|import|login|doctor|handoff
 *   version / help [<topic>] / update / usage / --help
 * </pre>
 *
 * 输出契约（退出码）：0 成功；2 用法错/护栏拒绝；3 算力源不可用；6 内部错误。
 */
public final class Main {

    /**
     * The single version string shown by --version, the version subcommand, doctor and the upgrade
     * message.
     */
    private static final String VERSION = "0.3.0";

    private Main() {
    }

    /**
     * Public accessor, so other classes can read the version without touching the private
     * constant.
     */
    public static String version() {
        return VERSION;
    }

    public static void main(String[] args) {
        // stdout/stderr 一律 UTF-8。必须在任何打印之前。
        // dispatch 返回后显式 flush + System.exit，退出码即 dispatch 的返回值。
        try {
            // Both streams wrap the raw file descriptors with autoflush on. If either construction
            // fails, the catch leaves the JVM's default streams in place and dispatch still runs.
            PrintStream ps =
                    new PrintStream(new FileOutputStream(FileDescriptor.out), true,
                            StandardCharsets.UTF_8);
            PrintStream es =
                    new PrintStream(new FileOutputStream(FileDescriptor.err), true,
                            StandardCharsets.UTF_8);
            System.setOut(ps);
            System.setErr(es);
        } catch (Exception ignored) {
        }
        int rc = dispatch(args);
        System.out.flush();
        System.err.flush();
        System.exit(rc);
    }

    /**
     * Returns a code instead of exiting, so it can be called without ending the JVM. Checks run in
     * this order: parse, help, version, headless run, subcommand switch, then the bare-invocation
     * fallback. Help therefore wins over everything: `--help --version` prints help and returns
     * OK.
     */
    static int dispatch(String[] args) {
        CliOptions o;
        try {
            // A parse failure is reported before any help or version handling, so a bad flag
            // always yields USAGE even when --help is also present.
            o = CliOptions.parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println("moe-coding: " + e.getMessage());
            System.err.println("用 --help 查看用法。");
            return ExitCodes.USAGE;
        }

        // ---- help / version：最先短路，不依赖子命令 ----
        if (o.help) {
            // --help <topic>：按 topic 出各子命令帮助；--help 无 topic：出顶层帮助。
            if (o.helpTopic != null) {
                // An explicit --help topic is checked first. An unknown topic goes through
                // printTopicHelp and returns USAGE.
                return printTopicHelp(o.helpTopic);
            }
            // --help 与子命令并存（如 `--help chat`）：o.command = "chat" → 出该 topic 帮助。
            if (o.command != null && Help.hasTopic(o.command)) {
                // Example: `--help chat` leaves helpTopic null and command set to "chat", so the
                // chat topic is printed. A command that Help does not know falls through to the
                // top-level help.
                return printTopicHelp(o.command);
            }
            System.out.println(Help.top());
            // Asked-for help exits OK, unlike the bare invocation below, which prints the same
            // text but returns USAGE.
            return ExitCodes.OK;
        }
        if (o.version) {
            System.out.println("moe-coding version " + VERSION);
            return ExitCodes.OK;
        }

        // Everything past this point is guarded. An IllegalArgumentException, for example the
        // --agent name checks in applyOptions, maps to USAGE, and any other Throwable maps to
        // INTERNAL.
        try {
            // ---- -p 或 run 子命令：headless 跑任务 ----
            // 子命令 `run <task...>` vs `-p <task>`：行为一致（headless 单次执行）。
            if (o.prompt != null || "run".equals(o.command)) {
                // A prompt takes precedence over any subcommand. isRun is true only for the run
                // subcommand, so with -p alone in text mode the sink prints no event trace and
                // only the final answer reaches stdout.
                return runHeadless(o, "run".equals(o.command));
            }

            // ---- 各子命令 dispatch ----
            if (o.command != null) {
                switch (o.command) {
                    case "acp":
                        // acp and mcp load the config and apply the overrides but do not call
                        // resolveAutoProvider, so no probing or fallback happens before their
                        // servers start.
                        Config acpCfg = Config.load();
                        applyOptions(acpCfg, o);
                        return AcpStdioServer.run(acpCfg);
                    case "mcp":
                        Config mcpCfg = Config.load();
                        applyOptions(mcpCfg, o);
                        return McpStdioServer.run(mcpCfg);
                    case "web":
                        // The web server receives only the port, not a Config.
                        return WebServer.run(o.port);
                    case "config":
                        return ConfigCommands.dispatch(o);
                    case "provider":
                        return ProviderCommands.dispatch(o);
                    case "auth":
                        return AuthCommands.dispatch(o);
                    case "models":
                        return ModelsCommands.dispatch(o);
                    case "resources":
                        return ResourcesCommand.run(o);
                    case "usage":
                        return UsageCommands.run(o);   // token 汇总
                    case "session":
                        return sessionCommand(o);
                    case "login":
                        // login goes to the same handler as auth, with the same CliOptions.
                        return AuthCommands.dispatch(o);  // login = auth login 别名
                    case "doctor":
                        return doctorCommand(o);
                    case "handoff":
                        return handoffCommand(o);
                    case "export":
                        return exportCommand(o);
                    case "fork":
                        return forkCommand(o);
                    case "upgrade":
                    case "update":
                        // Both spellings only print the rebuild hint.
                        return upgradeCommand();
                    case "import":
                        return importConfigFromEnv();   // 从环境变量一键导入
                    case "chat":
                        return chatCommand(o);
                    case "tui":
                        // The tui flag is set on the options before they are handed to the
                        // launcher.
                        o.tui = true;
                        return TuiLauncher.run(o);
                    case "version":
                        System.out.println("moe-coding version " + VERSION);
                        return ExitCodes.OK;
                    case "help":
                        // `moe-coding help` 或 `moe-coding help tools`
                        String topic = o.helpTopic;
                        // Relies on the parser to put the word after `help` into helpTopic. With
                        // no word, the top-level help is printed with OK.
                        return topic == null ? printTop() : printTopicHelp(topic);
                    default:
                        System.err.println("moe-coding: 未知子命令 '" + o.command + "'。");
                        return ExitCodes.USAGE;
                }
            }

            // ---- 裸跑（无子命令、无 -p）：打顶层帮助到 stdout + 退出码 2 ----
            System.out.println(Help.top());
            // A bare invocation prints help to stdout but still reports a usage error.
            return ExitCodes.USAGE;
        } catch (IllegalArgumentException e) {
            System.err.println("moe-coding: " + e.getMessage());
            System.err.println("用 --help 查看用法。");
            return ExitCodes.USAGE;
        } catch (Throwable t) {
            // Only the simple class name and the message are shown. A Throwable with no message
            // prints the word null.
            System.err.println("moe-coding: 内部错误: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return ExitCodes.INTERNAL;
        }
    }

    /**
     * Used by the `help` subcommand. It differs from the bare path in returning OK.
     */
    private static int printTop() {
        System.out.println(Help.top());
        return ExitCodes.OK;
    }

    private static int printTopicHelp(String topic) {
        // Help.topic returns null for an unknown topic, which is reported on stderr as a usage
        // error.
        String text = Help.topic(topic);
        if (text == null) {
            System.err.println("moe-coding: 没有关于 '" + topic + "' 的帮助（用 `moe-coding help` 看全部命令）。");
            return ExitCodes.USAGE;
        }
        System.out.println(text);
        return ExitCodes.OK;
    }

    /**
     * Headless single run. The Agent's result status becomes the exit code unchanged, and an early
     * return happens for a missing task or when no provider is reachable.
     */
    private static int runHeadless(CliOptions o, boolean isRun) {
        String task = o.task();
        if (task == null || task.isBlank()) {
            // 没有任务：用法错
            System.err.println("moe-coding: 需要一个任务入参，如 `-p \"实现 X\"` 或 `run \"实现 X\"`。");
            return ExitCodes.USAGE;
        }
        Config config = Config.load();
        applyOptions(config, o);
        // --patch：委托 Patch 叠加到 Config
        if (o.patches != null && !o.patches.isEmpty()) {
            // Patches are applied after the command-line overrides, so they operate on the Config
            // as already changed by applyOptions.
            applyPatches(config, o.patches);
        }
        // 自动降级链：deepseek 不可用时试本地 Ollama；全失败给清晰引导。--mock 跳过。
        int rc = resolveAutoProvider(config);
        if (rc != ExitCodes.OK) return rc;

        // session：按 -S / 续接选项决定；都未指定 → null（下面按需新建）
        String sessionId = resolveSession(config, o);

        // Event sink modes: --print streams nothing; stream-json writes one JSON line per event to
        // stdout; the run subcommand in text mode routes events to stderr; plain -p in text mode
        // stays silent. printJson is tested first, so --print overrides stream-json.
        boolean streamJson = "stream-json".equals(o.outputFormat);
        boolean printJson = o.print;       // --print 自包含 JSON 单行（覆盖 outputFormat）
        Agent.EventSink sink = e -> {
            if (printJson) {
                return; // --print 不流式输出，只在末尾打单行 JSON
            }
            if (streamJson) {
                System.out.println(LlmClient.toJson(e.toJson()));
                return;
            }
            if (isRun) {
                // 默认 text 流：关键事件落 stderr（与 answer 区分；最终 answer 落 stdout）
                routeRunEvent(e);
            }
        };

        LlmClient llm = new LlmClient(config);
        Tools tools = new Tools(config);
        // 会话持久化；MOE_CODING_NO_SESSION 为 1/true（或空值）时 store=null，不落盘。
        String noSession = System.getenv("MOE_CODING_NO_SESSION");
        // Worked cases: variable unset gives persist=true; "" or spaces gives false; "1" gives
        // false; "TRUE" gives false (case-insensitive); "0" gives true.
        boolean persist = noSession == null
                || !noSession.isBlank() && !noSession.equals("1") && !noSession.equalsIgnoreCase("true");
        SessionStore store = persist ? new SessionStore(config) : null;
        // A fresh id is only minted when persisting. Without a store the request carries a null
        // sessionId, and --print reports null.
        if (sessionId == null && store != null) {
            sessionId = store.newId();  // 新建会话：id 一旦落盘就可被 -S/-c/--resume 续接
        }
        // Hooks are attached after construction and before run, so they see the whole run.
        Agent agent = new Agent(config, llm, tools, store, sink);
        // 钩子总线（隐私/审计/阻断）。
        agent.setHooks(Hooks.load(config));
        // MCP 外部工具总线。
        McpBridge mcp = McpBridge.connect(config.mcpConfigPath(),
                Duration.ofSeconds(Math.max(30, config.mcpTimeoutSec)),
                Duration.ofSeconds(config.mcpTimeoutSec));
        // The bridge is attached to the tools before agent.run.
        tools.setMcpBridge(mcp);
        try {
            Agent.Result r = agent.run(new Agent.Request(task, sessionId));
            // In stream-json mode nothing extra is printed here. In text mode a null answer still
            // prints an empty line.
            if (printJson) {
                // --print：自包含单行 JSON（result + status + model + durationMs + sessionId）
                System.out.println(singleLineJson(r, config, sessionId));
            } else if (!streamJson) {
                System.out.println(r.answer() == null ? "" : r.answer());
            }
            return r.status();
        } finally {
            // The cleanup sits in finally, so the bridge and the auxiliary tools are closed, and
            // MCP errors are printed, even when agent.run throws.
            mcp.close();
            tools.closeAux();      // 关 LSP 侧车
            // MCP 收集到的错误打到 stderr。
            for (String err : mcp.errors()) {
                System.err.println("moe-coding: [mcp] " + err);
            }
        }
    }

    /** 交接物启动：读 `handoff HANDOFF.md` → 按交接物约束跑 → 结构化交付。 */
    private static int handoffCommand(CliOptions o) {
        // Convenience overload that uses a freshly loaded Config.
        return handoffCommand(o, Config.load());
    }

    /** 可注入 Config 的重载。 */
    static int handoffCommand(CliOptions o, Config config) {
        // Only the first positional is used as the handoff file; any further positionals are
        // ignored.
        String file = o.positionals.isEmpty() ? null : o.positionals.get(0);
        if (file == null || file.isBlank()) {
            System.err.println("moe-coding: handoff 需要交接物文件路径，如 `moe-coding handoff HANDOFF.md`。");
            return ExitCodes.USAGE;
        }
        Handoff h;
        try {
            // Any failure reading or parsing the file is reported as a usage error, not an
            // internal one.
            h = Handoff.read(Path.of(file));
        } catch (Exception e) {
            System.err.println("moe-coding: 读取交接物失败 " + file + ": " + e.getMessage());
            return ExitCodes.USAGE;
        }
        if (h.isEmpty()) {
            System.err.println("moe-coding: 交接物内容为空: " + file);
            return ExitCodes.USAGE;
        }
        // extraSystemPrompt is assigned after applyOptions, so the handoff discipline prompt
        // replaces whatever the loaded Config held there.
        applyOptions(config, o);                 // 叠加命令行覆盖（--model/--mode 等）
        config.extraSystemPrompt = h.disciplinePrompt();
        int rc = resolveAutoProvider(config);
        if (rc != ExitCodes.OK) {
            return rc;
        }
        LlmClient llm = new LlmClient(config);
        Tools tools = new Tools(config);
        // Unlike runHeadless: no SessionStore, so nothing is persisted; no MCP bridge; and events
        // always go to stderr through routeRunEvent, whatever the output format.
        Agent agent = new Agent(config, llm, tools, null, Main::routeRunEvent);
        agent.setHooks(Hooks.load(config));
        Agent.Result r = agent.run(new Agent.Request(h.toTaskPrompt(), null));
        // 结构化交付包进 answer；status 透传。
        Agent.Result structured = new Agent.Result(r.status(),
                h.structuredDelivery(r.answer(), r.events()), r.error(), r.model(), r.durationMs(),
                r.rounds(), r.promptTokens(), r.completionTokens(), r.events(),
                r.rejectedTools(), r.exhausted());
        // The session id is always null in the printed JSON, because no session is kept.
        System.out.println(singleLineJson(structured, config, null));
        // The exit code is the agent's original status.
        return r.status();
    }

    private static int chatCommand(CliOptions o) {
        // Positionals are joined with single spaces, so `chat hello world` sends "hello world". A
        // blank result launches the TUI without loading Config here.
        String prompt = String.join(" ", o.positionals);
        if (prompt.isBlank()) {
            // 空消息：进 TUI（无 headless 意图）
            return TuiLauncher.run(o);
        }
        Config config = Config.load();
        applyOptions(config, o);
        // The provider is resolved before LlmClient is built, so the client is constructed from
        // the chosen baseUrl, model and key.
        int rc = resolveAutoProvider(config);
        if (rc != ExitCodes.OK) return rc;
        LlmClient llm = new LlmClient(config);
        // 一次性 chat（无工具、无 agent loop）——简单 1 轮对话
        try {
            List<Map<String, Object>> messages = new ArrayList<>();
            // A fixed two-message conversation: one built-in system line plus the user's text. No
            // tools and no agent loop are involved.
            messages.add(Map.of("role", "system", "content", "You are a helpful assistant."));
            messages.add(Map.of("role", "user", "content", prompt));
            LlmClient.ChatResult r = llm.chat(messages, null);
            System.out.println(r.content() == null ? "" : r.content());
            return ExitCodes.OK;
        } catch (Exception e) {
            System.err.println("moe-coding: 调用算力源失败: " + e.getMessage());
            // Any exception from the call maps to the MODEL exit code.
            return ExitCodes.MODEL;
        }
    }

    /** 默认 run 模式的事件路由：thinking / tool-summary 落 stderr；answer 留给主流程打 stdout。 */
    private static void routeRunEvent(Agent.Event e) {
        // Event types not listed here are dropped. Tool arguments are cut to 160 characters,
        // results to 240 and errors to 400. A result whose data marks it rejected gets a [denied]
        // tag.
        switch (e.type()) {
            case "thinking", "info" -> {
                String c = e.content();
                if (c != null) System.err.println(c);
            }
            case "tool" -> System.err.println("▸ 工具调用: " + e.tool() + " "
                    + abbreviate(String.valueOf(e.data() == null ? "" : e.data().get("args")), 160));
            case "result" -> System.err.println("▪ 工具结果(" + e.tool() + ") "
                    + (e.data() != null && Boolean.TRUE.equals(e.data().get("rejected")) ? "[denied]" : "")
                    + ": " + abbreviate(e.content(), 240));
            case "error" -> System.err.println("✗ " + abbreviate(e.content(), 400));
            default -> {
            }
        }
    }

    /**
     * LinkedHashMap keeps the keys in insertion order, so the JSON fields always appear in this
     * order. "tokens" carries only r.promptTokens(), and model is read from config.model, not from
     * the Result.
     */
    static String singleLineJson(Agent.Result r, Config config, String sessionId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", r.status());
        m.put("result", r.answer());
        m.put("error", r.error());
        m.put("model", config.model);
        m.put("durationMs", r.durationMs());
        m.put("rounds", r.rounds());
        m.put("tokens", r.promptTokens());
        m.put("exhausted", r.exhausted());
        m.put("rejectedTools", r.rejectedTools());
        m.put("sessionId", sessionId);
        return LlmClient.toJson(m);
    }

    /** 把命令行选项叠加到 Config（doctor / run / acp 等共享）。 */
    public static void applyOptions(Config c, CliOptions o) {
        // 1) -m / --model：显式模型
        if (o.model != null && !o.model.isBlank()) explicitModel(c, o.model);
        // 2) mode=plan：硬只读
        if (o.mode != null && !o.mode.isBlank()) {
            c.mode = o.mode;
            // Only "plan" forces read-only. Other modes leave readOnly as it was loaded.
            if (o.mode.equals("plan")) c.readOnly = true;
        }
        // 3) --mock：离线
        if (o.mock) c.mock = true;
        // 4) gpg-sign / no-gpg-sign：都未给时沿用 Config；no-gpg-sign 优先
        if (o.noGpgSign) {
            c.gpgSign = false;
        } else if (o.gpgSign) {
            c.gpgSign = true;
        }
        // 5) 其他数值/路径参数覆盖 Config 默认（null = 未设，沿用 Config）
        if (o.maxRounds != null) c.maxTurns = o.maxRounds;
        if (o.cmdTimeout != null && o.cmdTimeout > 0) c.cmdTimeoutSec = o.cmdTimeout;
        if (o.concurrency != null && o.concurrency > 0) c.toolConcurrency = o.concurrency;
        if (o.parallelWrites) c.parallelWrites = true;   // 写路径并行（显式开）
        if (o.toolTimeout != null && o.toolTimeout >= 0) c.toolTimeoutSec = o.toolTimeout;
        if (o.repeatThreshold != null && o.repeatThreshold >= 0) c.repeatThreshold = o.repeatThreshold;
        // A sandbox name that Sandbox.Mode.parse rejects is skipped silently, keeping the Config's
        // value.
        if (o.sandbox != null && !o.sandbox.isBlank()
                && Sandbox.Mode.parse(o.sandbox) != null) c.sandbox = o.sandbox;
        // Example: --max-retries 2 gives 3 attempts; --max-retries 0 gives 1.
        if (o.maxRetries != null && o.maxRetries >= 0) c.llmRetryMaxAttempts = o.maxRetries + 1;       // --max-retries N = 首发 + 最多 N 次重试
        if (o.noSummaryCompaction) c.summaryCompaction = false;
        if (o.hooks != null && !o.hooks.isBlank()) c.hooksConfig = o.hooks;
        if (o.permissions != null && !o.permissions.isBlank()) c.permissionsConfig = o.permissions;
        if (o.lspConfig != null && !o.lspConfig.isBlank()) c.lspConfig = o.lspConfig;
        // 多目录取并集（命令行追加到 Config 已有）
        if (o.addDirs != null) c.addDirs.addAll(o.addDirs);
        if (o.skillsDirs != null) c.skillsDirs.addAll(o.skillsDirs);
        // --agent-file <path>：记录路径并读入内容
        if (o.agentFile != null && !o.agentFile.isBlank()) {
            // The path is recorded even if reading fails. In that case agentFileContent keeps its
            // previous value.
            c.agentFile = o.agentFile;
            try {
                c.agentFileContent = Files.readString(Path.of(o.agentFile));
            } catch (Exception ignored) {
                // 读不到则静默忽略，内容保持不变
            }
        }
        // --agent <name>：用户级方言档案（~/.moe-coding/agents/<name>.md）。
        // 档案内容仅在 agentFileContent 为空时采纳（--agent-file 优先，显式路径 > 按名查到）。
        // 含路径穿越的名字一律拒（防把 --agent 当读任意文件的开关）；查不到 → 用法错（用户拼错名字别静默跑默认）。
        if (o.agent != null && !o.agent.isBlank()) {
            // agentName is always recorded. The named profile file is only read when no content is
            // already present, for example from --agent-file.
            c.agentName = o.agent;
            if (c.agentFileContent == null || c.agentFileContent.isBlank()) {
                // The pattern forbids path separators. For example, "reviewer" is accepted, while
                // "../x" or a 65-character name is rejected.
                if (!o.agent.matches("[A-Za-z0-9._-]{1,64}")) {
                    throw new IllegalArgumentException(
                            "--agent 档案名只允许字母/数字/._-（≤64），得到: " + o.agent);
                }
                // The profile path is built from the user.home system property, e.g. --agent foo
                // resolves to <home>/.moe-coding/agents/foo.md.
                Path f = Path.of(System.getProperty("user.home"),
                        ".moe-coding", "agents", o.agent + ".md");
                if (!Files.isRegularFile(f)) {
                    throw new IllegalArgumentException("--agent 档案不存在: " + f
                            + "（把档案放到 ~/.moe-coding/agents/<name>.md，或改用 --agent-file <路径>）");
                }
                try {
                    c.agentFileContent = Files.readString(f);
                    c.agentFile = f.toString();
                } catch (Exception e) {
                    throw new IllegalArgumentException("--agent 档案读取失败: " + f + "（" + e.getMessage() + "）");
                }
            }
        }
        // --api-key：显式覆盖 key。
        if (o.apiKey != null && !o.apiKey.isBlank()) {
            // The key is trimmed before use. apiKeySource records where it came from, for display
            // by doctor and config.
            c.apiKey = o.apiKey.trim();
            c.apiKeySource = "命令行 --api-key";
        }
        // --base-url：显式单源（不走降级链；拿它 + model 直通）。
        if (o.baseUrl != null && !o.baseUrl.isBlank()) {
            // The custom provider uses c.model and c.apiKey as they stand at this point, after -m
            // and --api-key. Clearing autoChain makes resolveAutoProvider return OK without
            // probing.
            c.baseUrl = o.baseUrl.trim();
            c.autoChain = false;
            c.candidates.clear();
            c.candidates.add(
                    new Provider("custom", "命令行指定源", c.baseUrl, c.model, c.apiKey));
        }
        // outputFormat 未设时默认 text
        if (o.outputFormat == null) o.outputFormat = "text";
    }

    /**
     * 决定 session id：
     * <ul>
     *   <li>-S &lt;id&gt; → 存在则返回该 id；不存在则报错并返回 null。</li>
     *   <li>续接选项 → 返回最近会话 id（无会话时报错并返回 null）。</li>
     *   <li>未指定 → 返回 null。</li>
     * </ul>
     */
    public static String resolveSession(Config c, CliOptions o) {
        SessionStore store = new SessionStore(c);
        // -S <id>：显式会话
        if (o.sessionId != null) {
            // A missing id yields null after a message on stderr, the same value returned when no
            // session was asked for.
            if (!store.exists(o.sessionId)) {
                System.err.println("moe-coding: 会话不存在: " + o.sessionId);
                return null;
            }
            return o.sessionId;
        }
        // 续接最近会话
        if (o.cont) {
            // latestId may be null when no sessions exist; the message is printed and null is
            // returned.
            String latest = store.latestId();
            if (latest == null) {
                System.err.println("moe-coding: 没有可继续的会话。");
            }
            return latest;
        }
        if (o.sessionFlag) {
            String latest = store.latestId();
            if (latest == null) {
                System.err.println("moe-coding: 无会话可恢复。");
            }
            return latest;
        }
        return null;
    }

    // ---------------- --patch ----------------

    /** --patch <file>：委托 {@link Patch#apply}。 */
    static void applyPatches(Config c, List<String> paths) {
        // Delegates to Patch.apply with the same Config and the list of paths.
        Patch.apply(c, paths);
    }

    // ---------------- config show ----------------

    static int showConfig(CliOptions o) {
        Config c = Config.load();
        applyOptions(c, o);
        System.out.println("算力源 provider : " + c.providerDisplay()
                + (c.autoChain ? "（自动降级链: deepseek → ollama）" : ""));
        System.out.println("算力源 base-url : " + c.baseUrl);
        System.out.println("model           : " + c.model);
        System.out.println("apiKey 来源     : " + c.apiKeySource);
        System.out.println("maxTurns        : " + c.maxTurns);
        System.out.println("toolResultMax   : " + c.toolResultMax);
        System.out.println("contextBudget   : " + c.contextBudget);
        System.out.println("contextWindow   : " + c.contextWindow);
        System.out.println("mode            : " + c.mode + (c.readOnly ? "（只读）" : ""));
        System.out.println("sandbox         : " + c.sandbox + "（后端 " + Sandbox.backendName() + "）");
        System.out.println("工作区          : " + c.workdirPath());
        System.out.println("显式技能目录    : " + (c.skillsDirs.isEmpty() ? "(无；默认 ~/.moe-coding/skills + 内置技能)"
                : String.join(", ", c.skillsDirs)));
        printSkills(c);
        AuthStore store = new AuthStore();
        // loadServer returns null when no server is bound. Otherwise elements 0 and 2 of its array
        // are printed.
        String[] srv = store.loadServer();
        System.out.println("绑定 moe-server : " + (srv == null ? "(未绑定)"
                : srv[0] + "（" + srv[2] + "）"));
        return ExitCodes.OK;
    }

    /**
     * Shared by showConfig and doctor. The count header comes first, "(无)" replaces an empty list,
     * and loader warnings follow the entries.
     */
    private static void printSkills(Config c) {
        Skills skills = Skills.load(c);
        System.out.println("已加载技能 (" + skills.size() + "):");
        for (Skills.Skill s : skills.all()) {
            System.out.println("  - " + s.name() + (s.builtin() ? " [内置]" : " [外部]") + ": " + s.description());
        }
        if (skills.isEmpty()) System.out.println("  (无)");
        for (String w : skills.warnings()) {
            System.out.println("  ! " + w);
        }
    }

    // ---------------- import ----------------

    static int importConfigFromEnv() {
        String sourcesJson = System.getenv("LLM_SOURCES");
        String baseUrl = System.getenv("LLM_BASE_URL");
        String model = System.getenv("LLM_MODEL");
        String apiKey = System.getenv("LLM_API_KEY");

        StringBuilder sb = new StringBuilder();
        int count = 0;
        if (sourcesJson != null && !sourcesJson.isBlank()) {
            // LLM_SOURCES='[{"url":"...","key":"..."}]' —— 最小手写解析（无依赖）
            List<Map.Entry<String, Object>> entries = parseSources(sourcesJson);
            int i = 1;
            for (Map.Entry<String, Object> e : entries) {
                // Sources are numbered only for kept entries, so i and count advance together. Two
                // entries produce source1 and source2 lines.
                String u = e.getKey();
                if (u == null || u.isBlank()) continue;
                sb.append("source").append(i).append(".baseUrl=").append(u).append('\n');
                // parseSources stores the key as a String, "" when absent, so the apiKey line is
                // skipped for keyless entries.
                String k = (String) e.getValue();
                if (k != null && !k.isBlank()) sb.append("source").append(i).append(".apiKey=").append(k).append('\n');
                i++;
                count++;
            }
            if (count > 0) {
                // parseSources never returns a blank url, so entries.get(0) is the same source
                // written as source1. It is also copied to the top-level baseUrl and apiKey.
                sb.append("baseUrl=").append(entries.get(0).getKey()).append('\n');
                Object k0 = entries.get(0).getValue();
                if (k0 != null && !String.valueOf(k0).isBlank()) {
                    sb.append("apiKey=").append(k0).append('\n');
                }
            }
        }
        // Fallback only when LLM_SOURCES produced no source; it always counts as one source.
        if (count == 0 && baseUrl != null && !baseUrl.isBlank()) {
            sb.append("baseUrl=").append(baseUrl).append('\n');
            if (model != null && !model.isBlank()) sb.append("model=").append(model).append('\n');
            if (apiKey != null && !apiKey.isBlank()) sb.append("apiKey=").append(apiKey).append('\n');
            count = 1;
        }
        // Nothing to import is not an error: the message goes to stdout and the code is OK.
        if (count == 0) {
            System.out.println("moe-coding: 未检测到可导入的 LLM 配置（需 LLM_SOURCES 或 LLM_BASE_URL/LLM_MODEL/LLM_API_KEY）。");
            return ExitCodes.OK;
        }
        try {
            Path dir = Path.of(System.getProperty("user.home"), ".moe-coding");
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("config.properties"), sb.toString(), StandardCharsets.UTF_8);
            System.out.println("moe-coding: 已导入 " + count + " 个算力源 → " + dir.resolve("config.properties"));
            return ExitCodes.OK;
        } catch (Exception e) {
            System.err.println("moe-coding: 导入失败: " + e.getMessage());
            // A failure to write the file maps to the MODEL exit code.
            return ExitCodes.MODEL;
        }
    }

    // ---------------- session ----------------

    private static int sessionCommand(CliOptions o) {
        Config c = Config.load();
        SessionStore store = new SessionStore(c);
        List<String> pos = o.positionals;
        // With no positional the subcommand defaults to list.
        String sub = pos.isEmpty() ? "list" : pos.get(0);
        switch (sub) {
            case "list" -> {
                List<SessionStore.SessionMeta> metas = store.list();
                for (SessionStore.SessionMeta m : metas) {
                    System.out.println(m.id()
                            + "  model=" + m.model()
                            + "  msgs=" + m.messages()
                            + "  tokens=" + m.totalTokens() + "(" + m.promptTokens() + "+" + m.completionTokens() + ")"
                            + "  bytes=" + m.bytes()
                            + "  created=" + m.createdAt()
                            + "  title=" + m.title());
                }
                if (metas.isEmpty()) System.out.println("(无会话)");
                return ExitCodes.OK;
            }
            case "info" -> {
                // info and resume fall back to the latest session when no id is given.
                String id = pos.size() > 1 ? pos.get(1) : store.latestId();
                if (id == null) {
                    System.err.println("moe-coding: 无会话可查看。");
                    return ExitCodes.USAGE;
                }
                SessionStore.LoadedSession s = store.load(id);
                if (s == null) {
                    System.err.println("moe-coding: 会话不存在: " + id);
                    return ExitCodes.USAGE;
                }
                System.out.println("会话 " + id);
                System.out.println("  title      : " + s.title());
                System.out.println("  model      : " + s.model);
                System.out.println("  created    : " + s.createdAt);
                System.out.println("  messages   : " + s.messages.size() + "（compactions: " + s.compactions + "）");
                System.out.println("  tokens     : prompt " + s.promptTokens
                        + " + completion " + s.completionTokens + " = " + s.totalTokens());
                System.out.println("  cost       : " + costLine(c, s));
                System.out.println("  systemPrompt: " + abbreviate(s.systemPrompt, 120));
                return ExitCodes.OK;
            }
            case "search" -> {
                if (pos.size() < 2) {
                    System.err.println("moe-coding: session search 需要关键词，如 `session search 关键词 [limit]`。");
                    return ExitCodes.USAGE;
                }
                // The limit defaults to 50, and a non-numeric limit also falls back to 50 through
                // parseIntOr.
                int limit = pos.size() > 2 ? parseIntOr(pos.get(2), 50) : 50;
                List<SessionStore.Hit> hits = store.search(pos.get(1), limit);
                if (hits.isEmpty()) {
                    System.out.println("(无命中)");
                    return ExitCodes.OK;
                }
                for (SessionStore.Hit h : hits) {
                    System.out.println(h.id() + ":" + h.line() + ": " + h.snippet());
                }
                System.out.println("命中 " + hits.size() + " 条（上限 " + limit + "）。");
                return ExitCodes.OK;
            }
            case "resume" -> {
                String id = pos.size() > 1 ? pos.get(1) : store.latestId();
                if (id == null) {
                    System.err.println("moe-coding: 无会话可恢复。");
                    return ExitCodes.USAGE;
                }
                SessionStore.LoadedSession s = store.load(id);
                if (s == null) {
                    System.err.println("moe-coding: 会话不存在: " + id);
                    return ExitCodes.USAGE;
                }
                System.out.println("已恢复会话 " + id + "（" + s.messages.size() + " 条消息，model=" + s.model + "）。");
                System.out.println("系统提示: " + abbreviate(s.systemPrompt, 120));
                // resume only loads and describes the session; continuing needs a separate -S run,
                // as printed.
                System.out.println("可用 `-S " + id + " -p \"继续任务\"` 继续。");
                return ExitCodes.OK;
            }
            default -> {
                System.err.println("moe-coding: session 子命令应为 list/info/search/resume，得到: " + sub);
                return ExitCodes.USAGE;
            }
        }
    }

    /** 会话成本：按 in/out 每百万 token 单价粗估；未设置单价 → 如实回报。 */
    private static String costLine(Config c, SessionStore.LoadedSession s) {
        // "Not estimated" is returned only when both prices are non-positive. If just one is set,
        // the other still enters the sum.
        if (c.priceInPerMtok <= 0 && c.priceOutPerMtok <= 0) {
            return "未估算（设 MOE_CODING_PRICE_IN / MOE_CODING_PRICE_OUT 为每百万 token 单价后可算）";
        }
        // Example: 2,000,000 prompt tokens at in=0.5 plus 500,000 completion tokens at out=2.0
        // gives 1.0 + 1.0, printed as 2.0000. Locale.ROOT keeps the decimal point a dot.
        double cost = s.promptTokens / 1000000.0 * c.priceInPerMtok
                + s.completionTokens / 1000000.0 * c.priceOutPerMtok;
        return String.format(Locale.ROOT, "%.4f（按 in=%.3f / out=%.3f 每百万 token）",
                cost, c.priceInPerMtok, c.priceOutPerMtok);
    }

    private static int parseIntOr(String s, int dflt) {
        try {
            // Surrounding spaces are trimmed, e.g. " 20 " gives 20. A null or non-numeric input
            // hits the catch and returns the default.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    // ---------------- doctor ----------------

    private static int doctorCommand(CliOptions o) {
        // Always returns OK, even when no provider is reachable: it only reports.
        Config c = Config.load();
        applyOptions(c, o);
        System.out.println("moe-coding doctor");
        System.out.println("  version      : " + VERSION);
        System.out.println("  java         : " + System.getProperty("java.version"));
        System.out.println("  os           : " + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
        System.out.println("  provider     : " + c.providerDisplay() + (c.autoChain ? "（自动降级链: deepseek → ollama）" : ""));
        System.out.println("  baseUrl      : " + c.baseUrl);
        System.out.println("  model        : " + c.model);
        System.out.println("  apiKey 来源  : " + c.apiKeySource);
        System.out.println("  mode         : " + c.mode + (c.readOnly ? "（只读）" : ""));
        System.out.println("  sandbox      : " + c.sandbox + "（后端 " + Sandbox.backendName() + "）");
        Hooks hooks = Hooks.load(c);
        // The Post count is derived as the total rules minus the Pre rules.
        long preCount = hooks.rules().stream().filter(Hooks.Rule::pre).count();
        System.out.println("  hooks        : " + (hooks.isEmpty() ? "未配置（~/.moe-coding/hooks.json 或项目 .moe-coding/hooks.json）"
                : hooks.rules().size() + " 条规则（Pre " + preCount + " / Post " + (hooks.rules().size() - preCount) + "）"));
        // 权限策略：
        PermissionRules permRules = PermissionRules.load(c);
        System.out.println("  permissions  : " + (permRules.isEmpty() ? "未配置（~/.moe-coding/permissions.json 或项目同名文件）"
                : permRules.denyCount() + " 条 deny / " + permRules.allowCount() + " 条 allow"));
        System.out.println("  mock         : " + c.mock);
        printSkills(c);
        // 绑定服务端
        AuthStore store = new AuthStore();
        String[] srv = store.loadServer();
        System.out.println("  moe-server   : " + (srv == null ? "未绑定"
                : srv[0] + "（" + srv[2] + "/" + srv[1] + "）"));
        // 算力源连通探测
        if (c.mock) {
            System.out.println("  算力源       : mock（内置，无需网络）");
            return ExitCodes.OK;
        }
        if (c.autoChain) {
            // Unlike resolveAutoProvider, the probed pick is only printed and is not applied to
            // the Config.
            Provider pick = Probe.resolve(c.candidates);
            if (pick != null) {
                System.out.println("  算力源       : " + c.providerDisplay());
                System.out.println("  连通探测     : 可达（" + pick.id() + " / " + pick.model() + "）");
                System.out.println("  工具能力     : 已探测（工具调用 schema 返回正常）");
            } else {
                System.out.println("  算力源       : 不可用");
                System.out.println("  连通探测     : 不可达（deepseek 与 Ollama 均失败。请配置 MOE_CODING_BASE_URL / MOE_CODING_API_KEY、启动本地 Ollama，或用 --mock。）");
            }
        } else {
            // Outside auto-chain mode only the first candidate is probed. An empty list counts as
            // unreachable.
            Provider p = c.candidates.isEmpty() ? null : c.candidates.get(0);
            boolean ok = p != null && Probe.probeNetwork(p);
            System.out.println("  算力源       : " + c.providerDisplay());
            System.out.println("  连通探测     : " + (ok ? "可达" : "不可达（检查网络 / base-url / apiKey）"));
            System.out.println("  工具能力     : " + (ok ? "已探测" : "未探测/失败"));
        }
        System.out.println("  [hint] 本地无模型时可用 `--mock` 或 `moe-coding --mock -p \"hi\"` 验证 agent loop。");
        return ExitCodes.OK;
    }

    // ---------------- 自动降级链 ----------------

    /**
     * 默认（auto 链）模式：按候选顺序选首个可用算力源并就地改 Config。
     * 返回 0 表示就绪；非 0 表示全不可用（已就 stderr 给清晰引导，caller 以此为码退出）。
     * mock 或非 auto 链时直接返回 0。
     */
    public static int resolveAutoProvider(Config c) {
        // Both early returns skip probing entirely.
        if (c.mock) return ExitCodes.OK;          // mock 不必探测
        if (!c.autoChain) return ExitCodes.OK;    // 显式指定单一算力源 → 不额外降级，直通
        // Probe.resolve walks the candidates in order and returns null when none is usable.
        Provider pick = Probe.resolve(c.candidates);
        if (pick != null) {
            applyProvider(c, pick);
            // Any pick other than the provider with id "deepseek" prints a fallback notice on
            // stderr.
            if (!"deepseek".equals(pick.id())) {
                System.err.println("moe-coding: 首选算力源 deepseek 不可用，已降级为 "
                        + pick.id() + "（" + pick.model() + "）。");
            }
            return ExitCodes.OK;
        }
        System.err.println("moe-coding: 所有算力源均不可用（" + candidateNames(c) + "）。");
        System.err.println("  - DeepSeek：设置 DEEPSEEK_API_KEY（或 MOE_CODING_API_KEY / MOE_CODING_BASE_URL）");
        System.err.println("  - 本地 Ollama：启动 `ollama serve` 并确保已拉取 qwen3:4b");
        System.err.println("  - 或 `moe-coding --mock -p \"hi\"` 验证 agent loop。");
        // Returns MODEL after printing the setup guidance.
        return ExitCodes.MODEL;
    }

    private static void applyProvider(Config c, Provider pick) {
        c.baseUrl = pick.baseUrl();
        // 显式 -m/--model 的优先级高于算力源默认值；探测只校验连通，不覆盖用户指定模型。
        if (!c.modelExplicit) c.model = pick.model();
        c.apiKey = pick.apiKey();
        c.providerId = pick.id();
        if (!"deepseek".equals(pick.id())) {
            c.providerSource = "内置默认 (" + pick.label() + ")";
        }
        // 走单源（已探测可达）——不再继续后续链，也不再二次探测。
        c.autoChain = false;
        c.candidates.clear();
        c.candidates.add(pick);
    }

    /**
     * Sets the model and rewrites every candidate with it, so whichever provider the probe picks
     * later keeps the model the user asked for.
     */
    static void explicitModel(Config c, String model) {
        if (model == null || model.isBlank()) return;
        c.model = model;
        c.modelExplicit = true;
        for (int i = 0; i < c.candidates.size(); i++) {
            Provider p = c.candidates.get(i);
            c.candidates.set(i, new Provider(p.id(), p.label(), p.baseUrl(), model, p.apiKey()));
        }
    }

    /**
     * Example: candidates with ids a and b give "a → b"; an empty list gives "(无)".
     */
    private static String candidateNames(Config c) {
        StringBuilder sb = new StringBuilder();
        for (Provider p : c.candidates) {
            if (sb.length() > 0) sb.append(" → ");
            sb.append(p.id());
        }
        return sb.length() == 0 ? "(无)" : sb.toString();
    }

    private static int exportCommand(CliOptions o) {
        Config c = Config.load();
        SessionStore store = new SessionStore(c);
        String id = !o.positionals.isEmpty() ? o.positionals.get(0) : store.latestId();
        if (id == null) {
            System.err.println("moe-coding: 无会话可导出。");
            return ExitCodes.USAGE;
        }
        // The export file is written relative to the current working directory, named after the
        // session id.
        Path out = Path.of("moe-coding-session-" + id + ".jsonl");
        // store.export returns null when the session does not exist.
        Path res = store.export(id, out);
        if (res == null) {
            System.err.println("moe-coding: 会话不存在: " + id);
            return ExitCodes.USAGE;
        }
        System.out.println("已导出会话 " + id + " → " + res.toAbsolutePath());
        return ExitCodes.OK;
    }

    private static int forkCommand(CliOptions o) {
        Config c = Config.load();
        SessionStore store = new SessionStore(c);
        String id = !o.positionals.isEmpty() ? o.positionals.get(0) : store.latestId();
        if (id == null) {
            System.err.println("moe-coding: 无会话可 fork。");
            return ExitCodes.USAGE;
        }
        // A null result from fork is reported as a missing session.
        String newId = store.fork(id, null);
        if (newId == null) {
            System.err.println("moe-coding: 会话不存在: " + id);
            return ExitCodes.USAGE;
        }
        System.out.println("已 fork 会话 " + id + " → " + newId);
        return ExitCodes.OK;
    }

    private static int upgradeCommand() {
        // 无外部更新源；只提示重新构建。
        System.out.println("moe-coding " + VERSION + "（快照构建；重新 `mvn package` 即可升级到本地最新）。");
        return ExitCodes.OK;
    }

    // ---------------- 工具 ----------------

    private static String abbreviate(String s, int max) {
        if (s == null) return "";
        // Example: a 200-character string with max 160 becomes the first 160 characters plus
        // "...", 163 in all. A null input gives "".
        return s.length() <= max ? s : s.substring(0, max) + "...";
    }

    /** 最小手写 JSON 数组解析（LLM_SOURCES）：形如 `[{"url":"...","key":"..."}]`。 */
    private static List<Map.Entry<String, Object>> parseSources(String json) {
        List<Map.Entry<String, Object>> out = new ArrayList<>();
        if (json == null || json.isBlank()) return out;
        // Matches brace blocks that contain no nested braces. Example:
        // [{"url":"u1","key":"k1"},{"url":"u2"}] yields (u1,k1) and (u2,""). Objects without any
        // url alias are dropped.
        Matcher objects = Pattern.compile("\\{[^{}]*\\}").matcher(json);
        while (objects.find()) {
            String o = objects.group();
            String url = pick(o, "url", "base_url", "baseUrl", "base-url");
            String key = pick(o, "key", "api_key", "apiKey", "api-key");
            if (url != null && !url.isBlank()) {
                out.add(new AbstractMap.SimpleEntry<>(url.trim(), key == null ? "" : key.trim()));
            }
        }
        return out;
    }

    private static String pick(String obj, String... names) {
        for (String n : names) {
            // Aliases are tried in the given order and the first one that matches wins, so "url"
            // is used even if "base_url" also appears. Single and double quotes are both accepted
            // around names and values, and the captured value cannot contain a quote character.
            Matcher m = Pattern
                    .compile("(?:\"|')" + Pattern.quote(n) + "(?:\"|')\\s*:\\s*(?:\"|')([^\"']*)(?:\"|')")
                    .matcher(obj);
            if (m.find()) return m.group(1);
        }
        return null;
    }
}
