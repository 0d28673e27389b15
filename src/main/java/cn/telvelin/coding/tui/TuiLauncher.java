/*
 * Chooses between the line REPL and the full-screen interface and wires up the full-screen one.
 * run loads the config, applies the CLI options and resolves the provider before it checks the
 * terminal, so a provider failure wins over a terminal problem. runFullScreen creates the session
 * store, model client, tools and MCP bridge and passes them all to TuiApp.
 */
package cn.telvelin.coding.tui;

import cn.telvelin.coding.CliOptions;
import cn.telvelin.coding.Config;
import cn.telvelin.coding.ExitCodes;
import cn.telvelin.coding.LlmClient;
import cn.telvelin.coding.Main;
import cn.telvelin.coding.SessionStore;
import cn.telvelin.coding.Tools;
import cn.telvelin.coding.Tui;
import cn.telvelin.coding.mcp.McpBridge;

import java.time.Duration;

/**
 * 全屏 TUI 入口装配：守护 → 配置/会话/LLM/工具/MCP → 进入全屏应用。
 * <p><b>降级 = 回 REPL</b>：非 TTY（含非 macOS/Linux、stdin/stdout 重定向）或
 * {@code --repl}（强制行模式）→ 走 {@link Tui#run}（行 REPL）。
 * <p>{@code --tui} 显式要求但非 TTY → 提示并返回 2。
 */
public final class TuiLauncher {
    private TuiLauncher() {
    }

    public static int run(CliOptions o) {
        Config config = Config.load();
        Main.applyOptions(config, o);
        // 自动选择 provider；失败直接返回其退出码
        int rc = Main.resolveAutoProvider(config);
        if (rc != ExitCodes.OK) return rc;
        // --repl（强制行模式）或非 TTY：交行 REPL（Tui）
        boolean tty = Term.isTty();
        // --repl takes precedence, so --tui with --repl on a non-terminal goes to the REPL and is
        // not treated as a usage error.
        if (o.tui && !o.repl && !tty) {
            System.err.println("✗ --tui 需要交互式终端（stdin 与 stdout 都是 TTY，且为 macOS/Linux）。");
            System.err.println("  管道/重定向场景请用 -p <prompt>（一次性）或 --repl（行模式）。");
            return ExitCodes.USAGE;
        }
        if (o.repl || !tty) return Tui.run(o);
        return runFullScreen(config, o);
    }

    private static int runFullScreen(Config config, CliOptions o) {
        Theme theme = Theme.detect();
        Term term = new Term(System.in, System.out);
        // 会话：resolveSession 给出的会话，否则新建（MOE_CODING_NO_SESSION 为空、1 或 true 时不持久化）
        String sessionId = Main.resolveSession(config, o);
        String noSession = System.getenv("MOE_CODING_NO_SESSION");
        // Persistence is off when the variable is blank, "1" or any case of "true"; a value such
        // as "0" keeps it on.
        boolean persist = noSession == null
                || !noSession.isBlank() && !noSession.equals("1") && !noSession.equalsIgnoreCase("true");
        SessionStore store = persist ? new SessionStore(config) : null;
        // When persistence is off and no session was resolved, sessionId stays null.
        if (sessionId == null && store != null) sessionId = store.newId();

        LlmClient llm = new LlmClient(config);
        Tools tools = new Tools(config);
        // Example: mcpTimeoutSec 10 gives a first duration of 30 s, raised to the 30 s floor, and
        // a second of 10 s.
        McpBridge mcp = McpBridge.connect(config.mcpConfigPath(),
                Duration.ofSeconds(Math.max(30, config.mcpTimeoutSec)),
                Duration.ofSeconds(config.mcpTimeoutSec));
        tools.setMcpBridge(mcp);

        TuiApp app = new TuiApp(config, o, term, theme, llm, tools, store, mcp, sessionId);
        return app.run();
    }

    /**
     * 供测试直接驱动（注入 pseudo Term）。
     */
    static TuiApp headless(Config config, CliOptions o, Term term, Theme theme, LlmClient llm, Tools tools,
                           SessionStore store, McpBridge mcp, String sessionId) {
        // Skips the terminal checks and the provider resolution in run, so the caller supplies
        // every part ready for use.
        return new TuiApp(config, o, term, theme, llm, tools, store, mcp, sessionId);
    }
}
