/*
 * Runs Main.dispatch end to end through Cli. Covered are mock prompts that run a command, the run
 * subcommand, the line-based JSON output formats, streamed prompts versus chat through a scripted
 * provider, and a plan-policy patch that refuses writes. Also covered are exit code 2 for usage
 * errors and the text REPL fed from piped stdin.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MainTest {

    @TempDir
    Path tmp;

    @Test
    void mockPromptRunsTheCommandAndPrintsItsOutput() throws Exception {
        Cli cli = new Cli(tmp);
        // The mock prompt "echo hi" must print exactly "hi".
        Cli.Out o = cli.run("--mock", "-p", "echo hi");
        assertEquals(0, o.rc(), o.err());
        assertEquals("hi", o.out().strip());

        Cli.Out run = cli.run("run", "pwd", "--mock");
        assertEquals(0, run.rc());
        // The tool name is reported on stderr, and the output shows the isolated work directory.
        assertTrue(run.err().contains("run_cmd"), run.err());
        assertTrue(run.out().contains(cli.work.toString()), run.out());

        // 一条回答里的改状态工具按调用顺序执行
        List<Object> calls = new ArrayList<>();
        StringBuilder expected = new StringBuilder();
        // This yields 16 write-then-append pairs, 32 calls in one reply. Any reordering or overlap
        // would make seen.txt differ from "1\n…16\n".
        for (int i = 1; i <= 16; i++) {
            expected.append(i).append('\n');
            calls.addAll(List.of("write_file", Map.of("path", "o.txt", "content", i + "\n"),
                    "run_cmd", Map.of("cmdline", "cat o.txt >> seen.txt")));
        }
        try (FakeLlm llm = new FakeLlm()) {
            llm.toolCalls(calls.toArray()).text("done");
            assertEquals(0, cli.run("run", "--yolo", "--base-url", llm.baseUrl(), "-m", "m1", "go").rc());
        }
        assertEquals(expected.toString(), Files.readString(cli.work.resolve("seen.txt")));
    }

    @Test
    void outputFormatsAreLineJson() throws Exception {
        Cli cli = new Cli(tmp);
        Cli.Out stream = cli.run("--mock", "--output-format", "stream-json", "-p", "echo hi");
        // Each stdout line must parse as JSON and carry a type field.
        for (String line : stream.out().strip().split("\n")) {
            assertNotNull(Json.asMap(Json.parse(line)).get("type"), line);
        }
        Cli.Out print = cli.run("--mock", "--print", "-p", "echo hi");
        Map<String, Object> m = Json.asMap(Json.parse(print.out().strip()));
        assertEquals(0, m.get("status"));
        assertEquals("hi", m.get("result"));
    }

    @Test
    void streamedPromptAndChatGoThroughTheProvider() throws Exception {
        Cli cli = new Cli(tmp);
        try (FakeLlm llm = new FakeLlm()) {
            // Replies are consumed in call order: the SSE reply answers the -p call and the plain
            // body answers chat.
            llm.sse("{\"choices\":[{\"delta\":{\"content\":\"你好\"}}]}", "[DONE]").text("chat-answer");
            Cli.Out p = cli.run("--base-url", llm.baseUrl(), "-m", "m1", "-p", "hello");
            assertEquals("你好", p.out().strip());
            Cli.Out chat = cli.run("--base-url", llm.baseUrl(), "-m", "m1", "chat", "hello");
            assertEquals("chat-answer", chat.out().strip());
        }
    }

    @Test
    void patchWithPlanModeRefusesWrites() throws Exception {
        Cli cli = new Cli(tmp);
        // The patch sets the approval policy to plan.
        Path patch = Files.writeString(tmp.resolve("p.yml"), "# 只读\napproval:\n  policy: plan\n");
        try (FakeLlm llm = new FakeLlm()) {
            llm.toolCall("write_file", Map.of("path", "x.txt", "content", "x")).text("done");
            Cli.Out o = cli.run("--base-url", llm.baseUrl(), "-m", "m1", "--patch", patch.toString(), "-p", "write");
            assertEquals("done", o.out().strip(), o.err());
            assertFalse(Files.exists(cli.work.resolve("x.txt")));
            // Request 1 is the follow-up after the tool call, and it must carry the denial back to
            // the model.
            assertTrue(llm.request(1).body().contains("[denied]"));
        }
    }

    @Test
    void usageErrorsExitTwo() throws Exception {
        Cli cli = new Cli(tmp);
        // A blank prompt, a missing patch file and an invalid patch value must each exit with code
        // 2.
        assertEquals(2, cli.run("-p", " ").rc());
        assertEquals(2, cli.run("--mock", "--patch", tmp.resolve("missing.yml").toString(), "-p", "echo hi").rc());
        Path bad = Files.writeString(tmp.resolve("bad.yml"), "mode: sideways\n");
        assertEquals(2, cli.run("--mock", "--patch", bad.toString(), "-p", "echo hi").rc());
    }

    @Test
    void tuiReplRunsOnPipedInput() throws Exception {
        Cli cli = new Cli(tmp);
        java.io.InputStream oldIn = System.in;
        // The piped input ends with /exit so the REPL returns. System.in is restored in finally.
        System.setIn(new java.io.ByteArrayInputStream("echo piped-ok\n/exit\n".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        try {
            Cli.Out o = cli.run("tui", "--repl", "--yolo", "--mock");
            assertEquals(0, o.rc(), o.err());
            assertTrue(o.out().contains("piped-ok"), o.out());
        } finally {
            System.setIn(oldIn);
        }
    }
}
