/*
 * Gives each test a private home and work directory, then runs Main.dispatch in-process with
 * System.out and System.err redirected into buffers. The constructor writes a config that points
 * workdir at work/ and sets user.home for the whole JVM, so the most recently built Cli decides
 * which home every later load reads. run is synchronized and restores both streams in finally,
 * even when dispatch throws.
 */
package cn.telvelin.coding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** 测试用：隔离的 ~ 与工作区，按用户的方式跑 {@link Main#dispatch} 并截获输出。 */
final class Cli {

    record Out(int rc, String out, String err) {}

    final Path home;
    final Path work;

    /** 在 dir 下建 home/ 与 work/，~/.moe-coding/config.properties 把工作区指向 work/。 */
    Cli(Path dir, String... extraConfigLines) throws IOException {
        home = Files.createDirectories(dir.resolve("home"));
        work = Files.createDirectories(dir.resolve("work"));
        Path cfg = Files.createDirectories(home.resolve(".moe-coding")).resolve("config.properties");
        // Each extra argument becomes its own line after workdir.
        Files.writeString(cfg, "workdir=" + work + "\n" + String.join("\n", extraConfigLines) + "\n");
        System.setProperty("user.home", home.toString());
    }

    Config config() {
        return Config.load();
    }

    /**
     * Synchronized because System.out and System.err are process-wide, so overlapping runs would
     * mix their captures.
     */
    synchronized Out run(String... args) {
        PrintStream oldOut = System.out, oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            int rc = Main.dispatch(args);
            return new Out(rc, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }
}
