package cn.telvelin.coding.tui;

import cn.telvelin.coding.CliOptions;
import cn.telvelin.coding.Config;
import cn.telvelin.coding.LlmClient;
import cn.telvelin.coding.SessionStore;
import cn.telvelin.coding.Tools;
import cn.telvelin.coding.mcp.McpBridge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** 全屏 TUI 经伪终端驱动：审批面板、@ 补全、退出。 */
class TuiAppTest {

    private static final String PANEL_HINT = "↑↓ 选择 · Enter 确认 · Esc 取消";

    @Test
    void approvalPanelDecidesToolCallsAndMentionsSurviveEdits(@TempDir Path dir) throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        try {
            Path work = Files.createDirectories(dir.resolve("work"));
            Files.writeString(work.resolve("readme.md"), "x");
            Config config = Config.load();
            config.workdir = work.toString();
            config.mock = true;                                  // mock：简单命令走 run_cmd，需审批
            PipedOutputStream keys = new PipedOutputStream();
            ByteArrayOutputStream screen = new ByteArrayOutputStream();
            Term term = Term.pseudo(new PipedInputStream(keys), screen, 100, 30);
            SessionStore store = new SessionStore(config);
            TuiApp app = TuiLauncher.headless(config, CliOptions.parse(new String[0]), term, new Theme(false, false),
                    new LlmClient(config), new Tools(config), store, McpBridge.empty(), store.newId());
            CompletableFuture<Integer> rc = CompletableFuture.supplyAsync(app::run);

            type(keys, "echo tui-once\r");
            await(screen, PANEL_HINT, 1);
            type(keys, "\r");                                    // 允许一次
            await(screen, "已允许", 1);
            await(screen, "tui-once", 2);

            type(keys, "/clear\r");                              // mock 只看首条任务：新会话再问
            type(keys, "echo tui-never\r");
            await(screen, PANEL_HINT, 2);                        // 第二个审批面板
            type(keys, "\u001b[B");
            type(keys, "\u001b[B");
            type(keys, "\r");                                    // 拒绝
            await(screen, "已拒绝", 1);

            type(keys, "look at @rea");
            await(screen, "@readme.md", 1);
            type(keys, "\u0015");                                // Ctrl+U 清掉整行后补全不得越界
            type(keys, "\t");
            type(keys, "\u0004");                                // Ctrl+D 退出
            assertEquals(0, rc.get(10, TimeUnit.SECONDS));
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }

    private static void type(PipedOutputStream keys, String s) throws Exception {
        keys.write(s.getBytes(StandardCharsets.UTF_8));
        keys.flush();
        Thread.sleep(150);
    }

    /** 等屏幕输出里 text 至少出现 times 次。 */
    private static void await(ByteArrayOutputStream screen, String text, int times) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (screen.toString(StandardCharsets.UTF_8).split(java.util.regex.Pattern.quote(text), -1).length > times) return;
            Thread.sleep(100);
        }
        fail("屏幕上没有出现 " + times + " 次: " + text);
    }
}
