/*
 * Runs external commands in two modes: run blocks until exit or timeout and returns a Result,
 * while start and startPiped return the live Process at once. run reads stdout and stderr on the
 * shared STREAM_POOL through readAsync, so a child that fills one pipe cannot stall. It writes any
 * stdin text on its own thread and calls killTree on timeout or failure. runShell wraps a command
 * string with shellArgv before calling run.
 */
package cn.telvelin.coding.shell;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 外部进程执行的底层原语。默认按<b>非交互</b>跑：不给 stdin 文本时 stdin 接 {@code /dev/null}（POSIX）
 * / {@code NUL}（Windows）。
 *
 * <p>同步路径（{@link #run}）：超时 {@code destroyForcibly} + {@code descendants} 关进程树；stdout/stderr
 * 并发读（不死锁）。Windows 走 {@code cmd /c}，POSIX 走 {@code /bin/sh -c}。
 * 异步路径（{@link #start}）：启动即返回 {@link Process}，输出落到日志文件。
 */
public final class ProcessBridge {

    private ProcessBridge() {
    }

    /** 同步执行结果快照。 */
    public record Result(int exitCode, String stdout, String stderr, boolean timedOut, long ms) {
        /**
         * True only when the wait finished and the exit code is 0; the exception path in run also
         * yields false, because it uses exit code -1.
         */
        public boolean ok() {
            return !timedOut && exitCode == 0;
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /** 一条 shell 文本按平台包成 argv（{@code cmd /c} / {@code /bin/sh -c}）。 */
    public static List<String> shellArgv(String cmdline) {
        return isWindows() ? List.of("cmd", "/c", cmdline) : List.of("/bin/sh", "-c", cmdline);
    }

    /** 空设备（非交互的 stdin）：POSIX {@code /dev/null}，Windows {@code NUL}。 */
    private static File nullDevice() {
        return new File(isWindows() ? "NUL" : "/dev/null");
    }

    // ---- 同步执行 ------------------------------------------------------------

    /**
     * 跑 argv。mergeErr=true 时 stderr 合并进 stdout（{@code redirectErrorStream}）；stdin 为 null 时接空设备。
     * timeoutSec&le;0 表示不限；超时或出错时关进程树。
     */
    public static Result run(List<String> argv, Path cwd, Map<String, String> env, String stdin,
            int timeoutSec, boolean mergeErr) {
        // The elapsed time in every Result counts from here, so it includes process start-up,
        // reading the output and any kill after a timeout.
        long t0 = System.currentTimeMillis();
        Process pr = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(argv);
            if (cwd != null) {
                pb.directory(cwd.toFile());
            }
            pb.redirectErrorStream(mergeErr);
            if (env != null && !env.isEmpty()) {
                pb.environment().putAll(env);
            }
            if (stdin == null) {
                // Only when there is no stdin text; otherwise stdin stays a pipe that the writer
                // thread below fills and then closes.
                pb.redirectInput(ProcessBuilder.Redirect.from(nullDevice()));
            }

            pr = pb.start();
            // Both readers start straight after pb.start(), before any stdin is written or any
            // wait, so neither pipe can fill up while nobody drains it.
            CompletableFuture<String> outF = readAsync(pr.getInputStream());
            // With mergeErr, stderr is already folded into stdout, so no second reader is started
            // and the Result's stderr is "".
            CompletableFuture<String> errF = mergeErr ? null : readAsync(pr.getErrorStream());

            if (stdin != null) { // 有 stdin 文本才写；daemon 线程避免阻断主读
                Process proc = pr;
                Thread w = new Thread(() -> {
                    try (OutputStream os = proc.getOutputStream()) {
                        // try-with-resources closes the pipe after the write, which gives the
                        // child end-of-file; a write failure, such as the child exiting before
                        // reading, is ignored.
                        os.write(stdin.getBytes(StandardCharsets.UTF_8));
                        os.flush();
                    } catch (Exception ignored) {
                    }
                }, "proc-stdin");
                w.setDaemon(true);
                w.start();
            }

            // Without a limit, waitFor() blocks until exit and done always ends up true; with a
            // limit, done is false when the time ran out.
            boolean done = (timeoutSec <= 0) ? (pr.waitFor() == 0 || true) : pr.waitFor(timeoutSec, TimeUnit.SECONDS);
            long ms = System.currentTimeMillis() - t0;
            if (!done) {
                // The tree is killed before the readers are joined, so they can reach end of
                // stream; the output captured up to that point is still returned, with exit code
                // -1 and timedOut set.
                killTree(pr);
                return new Result(-1, safeJoin(outF), errF == null ? "" : safeJoin(errF), true, ms);
            }
            return new Result(pr.exitValue(), safeJoin(outF), errF == null ? "" : safeJoin(errF), false, ms);
        } catch (Exception e) {
            long ms = System.currentTimeMillis() - t0;
            if (pr != null) {
                killTree(pr);
            }
            // Restores the interrupt flag that waitFor cleared, so the caller still sees the
            // interruption even though run returns a Result instead of throwing.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // Any failure, including a failed pb.start(), becomes exit code -1 with empty stdout
            // and the exception name and message in stderr, with timedOut false.
            return new Result(-1, "", e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()), false, ms);
        }
    }

    /** 单行 shell 文本便捷包装（行为与 argv 形式等价）。 */
    public static Result runShell(String cmdline, Path cwd, Map<String, String> env, String stdin, int timeoutSec) {
        return run(shellArgv(cmdline), cwd, env, stdin, timeoutSec, false);
    }

    // ---- 异步（后台 daemon）-------------------------------------------------

    /**
     * 启动进程但不阻塞等待。stdout+stderr 合并写入日志文件（给了的话），stdin 接空设备。
     */
    public static Process start(List<String> argv, Path cwd, Map<String, String> env, Path logFile)
            throws IOException {
        ProcessBuilder pb = new ProcessBuilder(argv);
        if (cwd != null) {
            pb.directory(cwd.toFile());
        }
        if (env != null && !env.isEmpty()) {
            pb.environment().putAll(env);
        }
        pb.redirectErrorStream(true);
        // Without a log file, stdout stays a pipe on the returned Process, and the caller has to
        // drain it.
        if (logFile != null) {
            if (logFile.getParent() != null) {
                try {
                    // A failure to create the directories is swallowed here; if the directory is
                    // still missing, pb.start() fails on the output redirect and throws.
                    Files.createDirectories(logFile.getParent());
                } catch (IOException ignore) {
                }
            }
            // Redirecting to a File truncates any existing log rather than appending to it.
            pb.redirectOutput(logFile.toFile());
        }
        pb.redirectInput(ProcessBuilder.Redirect.from(nullDevice()));
        return pb.start();
    }

    /**
     * 浅封装——<b>stdin/stdout/stderr 都保持管道</b>，由调用方自行读写。
     */
    public static Process startPiped(List<String> argv, Path cwd, Map<String, String> env) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(argv);
        if (cwd != null) {
            pb.directory(cwd.toFile());
        }
        if (env != null && !env.isEmpty()) {
            pb.environment().putAll(env);
        }
        // stdin is not redirected either, so it stays a pipe; the caller must drain stdout and
        // stderr separately, or a full pipe can block the child.
        pb.redirectErrorStream(false);
        return pb.start();
    }

    /** 关整个进程树——父+所有 descendants，{@code destroyForcibly} 强制。返回 kill 掉的进程数。 */
    public static int killTree(Process pr) {
        int n = 0;
        try {
            // The descendants are collected before the parent is killed, because once the parent
            // dies its children may no longer be reported as its descendants.
            for (ProcessHandle h : pr.descendants().toList()) {
                try {
                    if (h.destroyForcibly()) {
                        n++;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        try {
            pr.destroyForcibly();
            // The parent always counts once when the call does not throw, even if it had already
            // exited; for example, a parent with two live children gives 3.
            n++;
        } catch (Exception ignored) {
        }
        return n;
    }

    // ---- 内部：双流并发读 ---------------------------------------------------

    private static final ExecutorService STREAM_POOL = new ThreadPoolExecutor(
            0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), r -> {
        Thread t = new Thread(r, "moe-stream");
        t.setDaemon(true);
        return t;
    });

    public static CompletableFuture<String> readAsync(InputStream in) {
        // The stream is closed once fully read and decoded as UTF-8; a read error discards
        // everything read so far and yields "".
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream s = in) {
                return new String(s.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return "";
            }
        }, STREAM_POOL);
    }

    private static String safeJoin(CompletableFuture<String> f) {
        try {
            // Waits at most 5 seconds for a reader; on a timeout or a failure the output is
            // reported as "", not as an error.
            return f.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return "";
        }
    }

    /** 进程存活自检。 */
    public static boolean isAlive(Process p) {
        return p != null && p.isAlive();
    }

    /**
     * 渲染整条命令行（仅作展示）——含空格或为空的参数用单引号包起来。
     */
    public static String render(List<String> argv) {
        List<String> quoted = new ArrayList<>();
        for (String a : argv) {
            // Arguments that contain a space, or are empty, get single quotes, and inner quotes
            // become '\'' (for example, a b's turns into 'a b'\''s'); other arguments, including
            // ones with tabs or other shell characters, pass through as they are.
            quoted.add(a.contains(" ") || a.isEmpty() ? "'" + a.replace("'", "'\\''") + "'" : a);
        }
        return String.join(" ", quoted);
    }
}
