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

    /**
     * JUnit supplies a fresh directory for each test; the tests root their Cli, repository and
     * rule files under it.
     */
    @TempDir
    Path tmp;

    /**
     * Only workdir is changed on the loaded Config, so every other setting still comes from
     * Config.load.
     */
    private static Tools tools(Path work) {
        Config c = Config.load();
        c.workdir = work.toString();
        return new Tools(c);
    }

    @Test
    void gitSeesAndCommitsUnstagedDeletions() throws Exception {
        // The Cli is constructed but not kept; the test relies only on what its construction sets
        // up before Config.load runs in tools.
        new Cli(tmp);
        Path repo = Files.createDirectories(tmp.resolve("repo"));
        // One file is committed first, so the later deletion is a change against HEAD rather than
        // an untracked file.
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            Files.writeString(repo.resolve("tracked.txt"), "t");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
        }
        // The file is removed from disk only, not staged, so git_status must report it as D and
        // git_commit must stage the removal itself.
        Files.delete(repo.resolve("tracked.txt"));
        Tools t = tools(repo);
        // Out-parameter that execute sets when it refuses a call; the same array is reused by the
        // three calls below.
        boolean[] rejected = new boolean[1];
        assertTrue(t.execute("git_status", Map.of(), rejected).contains("D tracked.txt"));
        // The commit reply starts with 已提交 (committed); the next status can only say 工作区干净
        // (working tree clean) if the deletion went into that commit.
        assertTrue(t.execute("git_commit", Map.of("message", "remove"), rejected).startsWith("已提交"));
        assertTrue(t.execute("git_status", Map.of(), rejected).contains("工作区干净"));
    }

    @Test
    void checkpointRollbackRestoresTheWorkdirFile() throws Exception {
        Cli cli = new Cli(tmp);
        Files.writeString(cli.work.resolve("f.txt"), "original");
        InputStream oldIn = System.in;
        // Scripted REPL input: a prompt that triggers the fake model's write_file, y to approve
        // it, rollback of checkpoint 1, then exit. The real stdin is restored in finally so later
        // tests are unaffected.
        System.setIn(new ByteArrayInputStream("change it\ny\n/checkpoint rollback 1\n/exit\n".getBytes(StandardCharsets.UTF_8)));
        try (FakeLlm llm = new FakeLlm()) {
            // The fake model answers first with a write_file that replaces f.txt, then with plain
            // text.
            llm.toolCall("write_file", Map.of("path", "f.txt", "content", "changed")).text("done");
            Cli.Out o = cli.run("tui", "--repl", "--base-url", llm.baseUrl(), "-m", "m1");
            // 恢复 1 个文件 reports one restored file.
            assertTrue(o.out().contains("恢复 1 个文件"), o.out());
        } finally {
            System.setIn(oldIn);
        }
        // Read after the REPL has exited, so the rollback must already be on disk.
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
        // The argv for a child run must repeat the parent's mock flag, base URL, model and yolo
        // mode, so the child talks to the same provider in the same mode.
        List<String> cmd = Tools.subagentCommand(Path.of("self.jar"), "sub", tmp, 3, tmp, c);
        String joined = String.join(" ", cmd);
        for (String want : List.of("--mock", "--base-url http://127.0.0.1:9/v1", "--model m1", "--yolo")) {
            assertTrue(joined.contains(want), joined);
        }
        assertFalse(joined.contains("--api-key"), joined);                 // key 只经环境变量传

        Path sub = Files.createDirectories(tmp.resolve("sub"));
        Jobs jobs = new Jobs(c, "s1");
        // Starts a shell job in sub with the environment from subagentEnv; one output line then
        // shows the working directory, the depth variable and the key variable together.
        String started = jobs.startSubagent("pwd; echo depth=$MOE_CODING_DEPTH key=$MOE_CODING_API_KEY", "t", sub, Tools.subagentEnv(c));
        // Fixed wait for the short job to finish; the test has no completion signal before reading
        // output.
        Thread.sleep(1500);
        // The start message carries id=<token>; that token is the handle passed to output.
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("id=(\\S+)").matcher(started);
        assertTrue(id.find(), started);
        String out = jobs.output(id.group(1), null);
        // pwd must print sub, and the child must see depth 1 and key k supplied through the
        // environment.
        assertTrue(out.contains(sub.toString()) && out.contains("depth=1 key=k"), out);
    }

    @Test
    void providerTestProbesTheNamedProviderWithItsKey() throws Exception {
        Cli cli = new Cli(tmp);
        try (FakeLlm llm = new FakeLlm()) {
            // The first provider added is then addressed as p1 by the test, with its key sk-p.
            assertEquals(0, cli.run("provider", "add", llm.baseUrl(), "--api-key", "sk-p").rc());
            // Two queued answers: a model list for the first probe request, then a ping tool call
            // for the tool-calling probe.
            llm.reply(200, "{\"data\":[]}").toolCall("ping", Map.of());
            Cli.Out ok = cli.run("provider", "test", "p1");
            assertEquals(0, ok.rc(), ok.out() + ok.err());
            // The second request received must use this provider's own key and, since no model was
            // given on add, Config.DEFAULT_MODEL.
            assertEquals("Bearer sk-p", llm.request(1).authorization());
            assertEquals(Config.DEFAULT_MODEL, Json.field(Json.parse(llm.request(1).body()), "model"));
        }
        // A second provider, p2, on the unreachable address with model m.
        assertEquals(0, cli.run("provider", "add", "http://127.0.0.1:9/v1", "m").rc());
        Cli.Out dead = cli.run("provider", "test", "p2");
        // Exit code 3 and 工具调用: 未通过 (tool call: failed) mark the failed probe.
        assertEquals(3, dead.rc());
        assertTrue(dead.out().contains("工具调用: 未通过"), dead.out());
    }

    @Test
    void modelsListHonoursTheGlobalEndpointFlags() throws Exception {
        Cli cli = new Cli(tmp);
        try (FakeLlm llm = new FakeLlm()) {
            // Answer to the model listing that the global --base-url and --api-key flags point at.
            llm.reply(200, "{\"data\":[{\"id\":\"flag-model\",\"owned_by\":\"me\"}]}");
            Cli.Out o = cli.run("models", "list", "--base-url", llm.baseUrl(), "--api-key", "sk-m");
            assertTrue(o.out().contains("flag-model"), o.out() + o.err());
            assertEquals("Bearer sk-m", llm.request(0).authorization());

            // Registers p1 on the fake server with key sk-p1; the next add makes p2 the active
            // provider.
            assertEquals(0, cli.run("provider", "add", llm.baseUrl(), "pm", "--api-key", "sk-p1").rc());
            assertEquals(0, cli.run("provider", "add", "http://127.0.0.1:9/v1", "other").rc());   // 激活的是 p2
            llm.reply(200, "{\"data\":[{\"id\":\"p1-model\",\"owned_by\":\"me\"}]}");
            // --provider p1 must win over the active p2, shown by the listing reaching the fake
            // server with p1's key.
            Cli.Out named = cli.run("models", "list", "--provider", "p1");
            assertTrue(named.out().contains("p1-model"), named.out() + named.err());
            assertEquals("Bearer sk-p1", llm.request(1).authorization());
        }
        Cli.Out unknown = cli.run("models", "list", "--provider", "nosuch");
        // An unknown provider name exits with 2 and is named on stderr.
        assertEquals(2, unknown.rc());
        assertTrue(unknown.err().contains("nosuch"), unknown.err());
    }

    @Test
    void configSetGetShowAndImportFromEnvironment() throws Exception {
        Cli cli = new Cli(tmp);
        // set stores model and get prints it as key=value.
        assertEquals(0, cli.run("config", "set", "model", "set-model").rc());
        assertEquals("model=set-model", cli.run("config", "get", "model").out().strip());
        assertTrue(cli.run("config", "show").out().contains("set-model"));
        // Unknown keys are rejected with exit code 2.
        assertEquals(2, cli.run("config", "set", "nosuch", "x").rc());

        // import 读的是真实环境变量：在子进程里跑
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + cli.home, "-cp", System.getProperty("java.class.path"), "cn.telvelin.coding.Main", "config", "import");
        // The child JVM runs Main config import with user.home set to the Cli home, so it writes
        // the same config file the in-process Cli reads afterwards; the LLM_* variables are what
        // it imports.
        pb.environment().putAll(Map.of("LLM_BASE_URL", "http://127.0.0.1:9/v1", "LLM_MODEL", "imported-model", "LLM_API_KEY", "sk-imported"));
        // stderr is merged so any error text ends up in the assertion message.
        Process p = pb.redirectErrorStream(true).start();
        String printed = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is read to the end before waitFor, so the child cannot stall on a full pipe.
        assertEquals(0, p.waitFor(), printed);
        assertEquals("model=imported-model", cli.run("config", "get", "model").out().strip());
        assertEquals("baseUrl=http://127.0.0.1:9/v1", cli.run("config", "get", "baseUrl").out().strip());
        assertFalse(cli.run("config", "get", "apiKey").out().contains("sk-imported"));   // 打印时打码

        // 配置文件读不出（非 UTF-8 字节）：set 与 provider add 报错，不把其余键抹掉
        Path cfg = cli.home.resolve(".moe-coding/config.properties");
        // ISO-8859-1 writes é as one byte that is not valid UTF-8, so the file cannot be read as
        // UTF-8 yet still holds an apiKey line.
        byte[] unreadable = ("# caf\u00e9\napiKey=sk-keep\n").getBytes(StandardCharsets.ISO_8859_1);
        Files.write(cfg, unreadable);
        // Both writes must fail instead of rewriting the file from a partial read.
        assertNotEquals(0, cli.run("config", "set", "model", "m2").rc());
        assertNotEquals(0, cli.run("provider", "add", "http://127.0.0.1:9/v1", "m3").rc());
        // Byte-for-byte equality shows neither failed command touched the file.
        assertArrayEquals(unreadable, Files.readAllBytes(cfg));
    }

    @Test
    void doctorProbesReachableAndDeadEndpoints() throws Exception {
        Cli cli = new Cli(tmp);
        try (FakeLlm llm = new FakeLlm()) {
            // A model list, then a ping tool call: the two answers a reachable probe consumes.
            llm.reply(200, "{\"data\":[]}").toolCall("ping", Map.of());
            Cli.Out ok = cli.run("doctor", "--base-url", llm.baseUrl(), "-m", "m1");
            // 连通探测 : 可达 reads connectivity probe: reachable, and the spacing must match the
            // report's alignment exactly.
            assertTrue(ok.out().contains("连通探测     : 可达"), ok.out());
        }
        Cli.Out dead = cli.run("doctor", "--base-url", "http://127.0.0.1:9/v1", "-m", "m1");
        // 不可达 means unreachable.
        assertTrue(dead.out().contains("连通探测     : 不可达"), dead.out());
    }

    @Test
    void backgroundJobsAreListedReadAndKilled() throws Exception {
        Tools t = tools(new Cli(tmp).work);
        boolean[] rejected = new boolean[1];
        // The job prints a marker at once and then sleeps long enough to still be running when it
        // is listed and killed.
        String started = t.execute("run_bg", Map.of("cmdline", "echo bg-started; sleep 30"), rejected);
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("id=(\\S+)").matcher(started);
        assertTrue(id.find(), started);
        // Short wait so the echo has reached the job's captured output.
        Thread.sleep(500);
        assertTrue(t.execute("job_list", Map.of(), rejected).contains("running"));
        assertTrue(t.execute("job_output", Map.of("id", id.group(1)), rejected).contains("bg-started"));
        t.execute("job_kill", Map.of("id", id.group(1)), rejected);
        String after = t.execute("job_list", Map.of(), rejected);
        // After job_kill the table shows killed and no longer any running entry.
        assertTrue(after.contains("killed") && !after.contains("running"), after);

        // run_bg without cmdline returns [error] and sets rejected.
        assertTrue(t.execute("run_bg", Map.of(), rejected).startsWith("[error]") && rejected[0]);
        // 已退出作业记下的 pid 被别的进程占用：kill 不碰它，状态与退出码不变
        Process stranger = new ProcessBuilder("sleep", "30").start();
        try {
            // A Jobs built with a null session resolves the job table file, which is rewritten in
            // place: the recorded pid becomes the unrelated process's pid, and the killed entry
            // becomes exited with code 3.
            Path table = new Jobs(t.config(), null).tableFile();
            Files.writeString(table, Files.readString(table).replaceFirst("\"pid\":\\d+", "\"pid\":" + stranger.pid())
                    .replace("\"status\":\"killed\",\"exitCode\":null", "\"status\":\"exited\",\"exitCode\":3"));
            // kill all finds nothing, since the only job is now marked exited; 无可终止的作业 means no
            // killable jobs.
            assertEquals("(无可终止的作业)", t.execute("job_kill", Map.of("id", "all"), rejected));
            // The process that now owns the recorded pid must survive.
            assertTrue(stranger.isAlive());
            // exited(3) shows the status and exit code were left unchanged.
            assertTrue(t.execute("job_list", Map.of(), rejected).contains(id.group(1) + " | exited(3)"));
        } finally {
            // Ends the helper process even when an assertion fails.
            stranger.destroy();
        }
    }

    @Test
    void dangerousCommandsAreRefusedInEveryCommandToolAndChain() throws Exception {
        Cli cli = new Cli(tmp);
        Files.createDirectories(cli.work.resolve("d"));
        Config c = Config.load();
        // Yolo mode, so the refusals below cannot come from an approval prompt.
        c.mode = "yolo";
        Tools yolo = new Tools(c);
        boolean[] rejected = new boolean[1];
        // rm and rmdir sit after && and ;, so the check has to inspect every command of a chain,
        // not only the first.
        for (String cmd : List.of("echo hi && rm -r d", "echo hi; rmdir d")) {
            assertTrue(yolo.execute("run_cmd", Map.of("cmdline", cmd), rejected).startsWith("[denied]") && rejected[0], cmd);
        }
        assertTrue(yolo.execute("run_bg", Map.of("cmdline", "rm -rf d"), rejected).startsWith("[denied]"));
        // The same refusal covers run_bg and the remote ssh_exec tool.
        assertTrue(yolo.execute("ssh_exec", Map.of("command", "rm -rf /srv"), rejected).startsWith("[denied]"));
        // Directory d still existing shows none of the refused commands ran.
        assertTrue(Files.isDirectory(cli.work.resolve("d")));

        // deny 规则逐条比对串联命令
        Path rules = Files.writeString(tmp.resolve("permissions.json"), "{\"deny\":[\"run_cmd(rm *)\"]}");
        // Auto mode with a deny rule for run_cmd(rm *); the second command of the chain must match
        // it.
        c.mode = "auto";
        c.permissionsConfig = rules.toString();
        String chained = new Tools(c).execute("run_cmd", Map.of("cmdline", "echo hi && rm -rf d"), rejected);
        assertTrue(chained.startsWith("[denied]"), chained);
        assertTrue(Files.isDirectory(cli.work.resolve("d")));
    }

    @Test
    void moveFileRefusesADirectoryIntoItself() throws Exception {
        Cli cli = new Cli(tmp);
        Files.writeString(Files.createDirectories(cli.work.resolve("a")).resolve("f.txt"), "keep");
        boolean[] rejected = new boolean[1];
        // Moving a into its own subdirectory must be refused with [error] and rejected set,
        // leaving the file in place and a/sub absent.
        String out = tools(cli.work).execute("move_file", Map.of("from", "a", "to", "a/sub"), rejected);
        assertTrue(out.startsWith("[error]") && rejected[0], out);
        assertEquals("keep", Files.readString(cli.work.resolve("a/f.txt")));
        assertFalse(Files.exists(cli.work.resolve("a/sub")));
    }

    @Test
    void inProcessSubagentKeepsItsDirRoundLimitAndDepth() throws Exception {
        Cli cli = new Cli(tmp);
        Path sub = Files.createDirectories(cli.work.resolve("sub"));
        try (FakeLlm llm = new FakeLlm()) {
            // Fake answers in order: a nested task call, a run_cmd, then text the round limit
            // should keep from being requested.
            llm.toolCall("task", Map.of("subtask", "again")).toolCall("run_cmd", Map.of("cmdline", "pwd > where.txt")).text("never");
            Config c = Config.load();
            c.baseUrl = llm.baseUrl();
            c.model = "m1";
            // The in-process task tool runs with cwd sub and max_rounds 2.
            String out = new Tools(c).execute("task", Map.of("subtask", "go", "cwd", "sub", "max_rounds", 2), new boolean[1]);
            assertEquals(2, llm.count(), out);                                                  // 轮数上限 2
            assertTrue(llm.request(1).body().contains("子代理递归被拒"), llm.request(1).body());  // 子代理里不能再派
            // pwd output written into sub/where.txt shows run_cmd ran in the subagent's directory.
            assertEquals(sub.toString(), Files.readString(sub.resolve("where.txt")).strip());
        }
    }

    @Test
    void todoListReachesThePromptAndSkillsAreRead() throws Exception {
        Cli cli = new Cli(tmp);
        // Skill with frontmatter giving its name and description, plus a body marker.
        Path skill = Files.createDirectories(tmp.resolve("skills/deploy-notes"));
        Files.writeString(skill.resolve("SKILL.md"), "---\nname: deploy-notes\ndescription: 部署须知\n---\nSKILL-BODY-42\n");
        // Skill whose frontmatter is empty.
        Files.writeString(Files.createDirectories(tmp.resolve("skills/empty-front")).resolve("SKILL.md"), "---\n---\n空头技能\n");
        try (FakeLlm llm = new FakeLlm()) {
            llm.toolCall("todo_write", Map.of("items", List.of(Map.of("text", "TODO-ALPHA", "status", "in_progress"))))
                    .toolCall("skill_read", Map.of("name", "deploy-notes")).text("done");
            // The single prompt run must print only the final text.
            Cli.Out o = cli.run("--base-url", llm.baseUrl(), "-m", "m1", "--skills-dir", tmp.resolve("skills").toString(), "-p", "plan");
            assertEquals("done", o.out().strip(), o.err());
            assertTrue(llm.request(0).body().contains("deploy-notes"));               // 技能索引进系统提示
            assertTrue(llm.request(0).body().contains("empty-front"));                // 空 frontmatter 按目录名收录
            assertTrue(llm.request(1).body().contains("TODO-ALPHA"));
            // The skill body appears in the third request, after skill_read.
            assertTrue(llm.request(2).body().contains("SKILL-BODY-42"));
        }
    }

    @Test
    void hooksAndPermissionRulesStopToolsInOneRun() throws Exception {
        Cli cli = new Cli(tmp);
        // PreToolUse hook for run_cmd that writes to stderr and exits with 2; the test expects
        // that to block the call and pass the stderr text on.
        Path hooks = Files.writeString(tmp.resolve("hooks.json"), "{\"hooks\":{\"PreToolUse\":[{\"matcher\":\"run_cmd\","
                + "\"hooks\":[{\"command\":\"echo blocked-by-hook >&2; exit 2\"}]}]}}");
        // Deny rule that names write_file with no argument pattern.
        Path rules = Files.writeString(tmp.resolve("permissions.json"), "{\"deny\":[\"write_file\"]}");
        try (FakeLlm llm = new FakeLlm()) {
            // One answer with three tool calls, so the hook, the deny rule and an allowed read are
            // all settled within a single round.
            llm.toolCalls("run_cmd", Map.of("cmdline", "echo x > ran.txt"), "write_file", Map.of("path", "w.txt", "content", "x"),
                    "read_file", Map.of("path", "r.txt")).text("done");
            Files.writeString(cli.work.resolve("r.txt"), "READ-OK");
            Cli.Out o = cli.run("--yolo", "--hooks", hooks.toString(), "--permissions", rules.toString(),
                    "--base-url", llm.baseUrl(), "-m", "m1", "-p", "go");
            assertEquals("done", o.out().strip(), o.err());
            // Request 1 carries the three tool results back to the model.
            String results = llm.request(1).body();
            assertTrue(results.contains("blocked-by-hook") && results.contains("[denied]") && results.contains("READ-OK"), results);
        }
        // Neither blocked call left a file behind.
        assertFalse(Files.exists(cli.work.resolve("ran.txt")));
        assertFalse(Files.exists(cli.work.resolve("w.txt")));
    }

    @Test
    void handoffDeliveryLeavesOutRefusedWrites() throws Exception {
        Cli cli = new Cli(tmp);
        Path handoff = Files.writeString(tmp.resolve("HANDOFF.md"), "# 目标\n写 out.txt\n");
        try (FakeLlm llm = new FakeLlm()) {
            llm.toolCall("write_file", Map.of("path", "out.txt", "content", "x")).text("没写成");
            // In this run the write_file call is refused, so the JSON result's changed-files line
            // must read 无 (none) rather than list out.txt.
            Cli.Out o = cli.run("handoff", handoff.toString(), "--plan", "--base-url", llm.baseUrl(), "-m", "m1");
            String result = (String) Json.field(Json.parse(o.out().strip()), "result");
            assertTrue(result.contains("改了哪些文件: 无"), result);
        }
    }

    @Test
    void newFilesGetTheOrdinaryMode() throws Exception {
        Tools t = tools(new Cli(tmp).work);
        t.execute("write_file", Map.of("path", "n.txt", "content", "x"), new boolean[1]);
        // A file created directly by the JVM shows the mode new files get in this process; the
        // tool-written file must match it.
        Path probe = Files.createFile(tmp.resolve("probe"));
        assertEquals(PosixFilePermissions.toString(Files.getPosixFilePermissions(probe)),
                PosixFilePermissions.toString(Files.getPosixFilePermissions(tmp.resolve("work/n.txt"))));
    }
}
