package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** 工具与命令：git 删除、检查点、子代理继承、provider/models、交接交付、新文件权限。 */
class ToolsCommandsTest {

    @TempDir
    Path tmp;

    private static Tools tools(Path work) {
        Config c = Config.load();
        c.workdir = work.toString();
        return new Tools(c);
    }

    @Test
    void gitSeesAndCommitsUnstagedDeletions() throws Exception {
        new Cli(tmp);
        Path repo = Files.createDirectories(tmp.resolve("repo"));
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            Files.writeString(repo.resolve("tracked.txt"), "t");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
        }
        Files.delete(repo.resolve("tracked.txt"));
        Tools t = tools(repo);
        boolean[] rejected = new boolean[1];
        assertTrue(t.execute("git_status", Map.of(), rejected).contains("D  tracked.txt"));
        assertTrue(t.execute("git_commit", Map.of("message", "remove"), rejected).startsWith("已提交"));
        assertTrue(t.execute("git_status", Map.of(), rejected).contains("工作区干净"));
    }

    @Test
    void checkpointRollbackRestoresTheWorkdirFile() throws Exception {
        Cli cli = new Cli(tmp);
        Files.writeString(cli.work.resolve("f.txt"), "original");
        InputStream oldIn = System.in;
        System.setIn(new ByteArrayInputStream("change it\ny\n/checkpoint rollback 1\n/exit\n".getBytes(StandardCharsets.UTF_8)));
        try (FakeLlm llm = new FakeLlm()) {
            llm.toolCall("write_file", Map.of("path", "f.txt", "content", "changed")).text("done");
            Cli.Out o = cli.run("tui", "--repl", "--base-url", llm.baseUrl(), "-m", "m1");
            assertTrue(o.out().contains("恢复 1 个文件"), o.out());
        } finally {
            System.setIn(oldIn);
        }
        assertEquals("original", Files.readString(cli.work.resolve("f.txt")));
    }

    @Test
    void subagentsInheritTheParentsProviderModeAndDepth() throws Exception {
        new Cli(tmp);
        Config c = Config.load(Map.of(), null);
        c.mock = true;
        c.baseUrl = "http://127.0.0.1:9/v1";
        c.apiKey = "k";
        c.model = "m1";
        c.mode = "yolo";
        List<String> cmd = Tools.subagentCommand(Path.of("self.jar"), "sub", tmp, 3, tmp, c);
        String joined = String.join(" ", cmd);
        for (String want : List.of("--mock", "--base-url http://127.0.0.1:9/v1", "--api-key k", "--model m1", "--yolo")) {
            assertTrue(joined.contains(want), joined);
        }

        Path sub = Files.createDirectories(tmp.resolve("sub"));
        Jobs jobs = new Jobs(c, "s1");
        String started = jobs.startSubagent("pwd; echo depth=$MOE_CODING_DEPTH", "t", sub, Tools.subagentEnv());
        Thread.sleep(1500);
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("id=(\\S+)").matcher(started);
        assertTrue(id.find(), started);
        String out = jobs.output(id.group(1), null);
        assertTrue(out.contains(sub.toString()) && out.contains("depth=1"), out);
    }

    @Test
    void providerTestProbesTheNamedProviderWithItsKey() throws Exception {
        Cli cli = new Cli(tmp);
        try (FakeLlm llm = new FakeLlm()) {
            assertEquals(0, cli.run("provider", "add", llm.baseUrl(), "--api-key", "sk-p").rc());
            llm.reply(200, "{\"data\":[]}").toolCall("ping", Map.of());
            Cli.Out ok = cli.run("provider", "test", "p1");
            assertEquals(0, ok.rc(), ok.out() + ok.err());
            assertEquals("Bearer sk-p", llm.request(1).authorization());
            assertEquals(Config.DEFAULT_MODEL, Json.field(Json.parse(llm.request(1).body()), "model"));
        }
        assertEquals(0, cli.run("provider", "add", "http://127.0.0.1:9/v1", "m").rc());
        Cli.Out dead = cli.run("provider", "test", "p2");
        assertEquals(3, dead.rc());
        assertTrue(dead.out().contains("工具调用: 未通过"), dead.out());
    }

    @Test
    void modelsListHonoursTheGlobalEndpointFlags() throws Exception {
        Cli cli = new Cli(tmp);
        try (FakeLlm llm = new FakeLlm()) {
            llm.reply(200, "{\"data\":[{\"id\":\"flag-model\",\"owned_by\":\"me\"}]}");
            Cli.Out o = cli.run("models", "list", "--base-url", llm.baseUrl(), "--api-key", "sk-m");
            assertTrue(o.out().contains("flag-model"), o.out() + o.err());
            assertEquals("Bearer sk-m", llm.request(0).authorization());
        }
    }

    @Test
    void handoffDeliveryLeavesOutRefusedWrites() throws Exception {
        Cli cli = new Cli(tmp);
        Path handoff = Files.writeString(tmp.resolve("HANDOFF.md"), "# 目标\n写 out.txt\n");
        try (FakeLlm llm = new FakeLlm()) {
            llm.toolCall("write_file", Map.of("path", "out.txt", "content", "x")).text("没写成");
            Cli.Out o = cli.run("handoff", handoff.toString(), "--plan", "--base-url", llm.baseUrl(), "-m", "m1");
            String result = (String) Json.field(Json.parse(o.out().strip()), "result");
            assertTrue(result.contains("改了哪些文件: 无"), result);
        }
    }

    @Test
    void newFilesGetTheOrdinaryMode() throws Exception {
        Tools t = tools(new Cli(tmp).work);
        t.execute("write_file", Map.of("path", "n.txt", "content", "x"), new boolean[1]);
        Path probe = Files.createFile(tmp.resolve("probe"));
        assertEquals(PosixFilePermissions.toString(Files.getPosixFilePermissions(probe)),
                PosixFilePermissions.toString(Files.getPosixFilePermissions(tmp.resolve("work/n.txt"))));
    }
}
