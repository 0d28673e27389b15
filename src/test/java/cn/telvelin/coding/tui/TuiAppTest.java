package cn.telvelin.coding.tui;

import cn.telvelin.coding.CliOptions;
import cn.telvelin.coding.Config;
import cn.telvelin.coding.LlmClient;
import cn.telvelin.coding.SessionStore;
import cn.telvelin.coding.ToolBridgesTest;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** 全屏 TUI 经伪终端驱动（LLM 替身作答）：审批面板、工具卡、检查点、@ 补全、退出。 */
class TuiAppTest {

    private static final int ROWS = 60;
    private static final String PANEL_HINT = "↑↓ 选择 · Enter 确认 · Esc 取消";

    @Test
    void approvalPanelDecidesToolCallsAndMentionsSurviveEdits(@TempDir Path dir) throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        String[] addr = new String[1];
        Process llmStub = ToolBridgesTest.stub(addr, "python3", "stubs/llm_server.py", "0");
        try {
            Path work = Files.createDirectories(dir.resolve("work"));
            Files.writeString(work.resolve("readme.md"), "x");
            Files.writeString(work.resolve("a.txt"), "old");
            Config config = Config.load();
            config.workdir = work.toString();
            config.baseUrl = "http://" + addr[0] + "/v1";       // 替身按反引号点名的工具作答
            config.model = "stub-model";
            PipedOutputStream keys = new PipedOutputStream();
            ByteArrayOutputStream screen = new ByteArrayOutputStream();
            Term term = Term.pseudo(new PipedInputStream(keys), screen, 100, ROWS);
            SessionStore store = new SessionStore(config);
            TuiApp app = TuiLauncher.headless(config, CliOptions.parse(new String[0]), term, new Theme(false, false),
                    new LlmClient(config), new Tools(config), store, McpBridge.empty(), store.newId());
            CompletableFuture<Integer> rc = CompletableFuture.supplyAsync(app::run);

            type(keys, "`run_cmd` {\"cmdline\":\"echo tui-once\"}\r");
            await(screen, PANEL_HINT, 1);
            type(keys, "\r");                                    // 允许一次
            await(screen, "已允许", 1);
            await(screen, "tui-once", 2);

            type(keys, "/clear\r");
            type(keys, "`run_cmd` {\"cmdline\":\"echo tui-never\"}\r");
            await(screen, PANEL_HINT, 2);                        // 第二个审批面板
            type(keys, "\u001b[B");
            type(keys, "\u001b[B");
            type(keys, "\r");                                    // 拒绝
            await(screen, "已拒绝", 1);

            // 一条回答里两次 write_file：结果各归各的卡片；写前的检查点可列出、可回滚
            type(keys, "/clear\r");
            type(keys, "`write_file` {\"path\":\"a.txt\",\"content\":\"A\"} `write_file` {\"path\":\"b.txt\",\"content\":\"B\"}\r");
            awaitShown(screen, PANEL_HINT);
            type(keys, "\u001b[B");
            type(keys, "\r");                                    // 总是允许
            String shown = awaitShown(screen, "完成 ·");
            assertTrue(shown.indexOf("已写入 a.txt") < shown.indexOf("+++ b/b.txt")
                    && shown.indexOf("+++ b/b.txt") < shown.indexOf("已写入 b.txt"), shown);
            type(keys, "/checkpoint list\r");
            awaitShown(screen, "#2  write_file");
            type(keys, "/checkpoint rollback 7\r");
            awaitShown(screen, "没有 #7 检查点");
            type(keys, "/checkpoint rollback 1\r");
            awaitShown(screen, "已回滚 #1");
            assertEquals("old", Files.readString(work.resolve("a.txt")));

            type(keys, "look at @rea");
            await(screen, "@readme.md", 1);
            type(keys, "\u0015");                                // Ctrl+U 清掉整行后补全不得越界
            type(keys, "\t");
            type(keys, "\u0004");                                // Ctrl+D 退出
            assertEquals(0, rc.get(10, TimeUnit.SECONDS));
        } finally {
            llmStub.destroy();
            System.setProperty("user.home", oldHome);
        }
    }

    /** 等当前屏幕（按逐行绘制 ESC[行;1H 文本 ESC[K 重放）出现 text，返回整屏文本。 */
    private static String awaitShown(ByteArrayOutputStream screen, String text) throws Exception {
        String shown = "";
        for (int i = 0; i < 100 && !shown.contains(text); i++) {
            String[] lines = new String[ROWS + 1];
            Matcher m = Pattern.compile("\u001b\\[(\\d+);1H(.*?)\u001b\\[K").matcher(screen.toString(StandardCharsets.UTF_8));
            while (m.find()) lines[Integer.parseInt(m.group(1))] = m.group(2);
            shown = String.join("\n", java.util.Arrays.stream(lines, 1, ROWS + 1).map(String::valueOf).toList());
            Thread.sleep(100);
        }
        assertTrue(shown.contains(text), "屏幕上没有: " + text + "\n" + shown);
        return shown;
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
