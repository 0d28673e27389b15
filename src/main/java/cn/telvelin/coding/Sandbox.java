/*
 * Turns a sandbox mode and a workspace path into an argv prefix that runs a command under a
 * platform sandbox: a seatbelt profile through sandbox-exec on macOS, or a bubblewrap mount layout
 * on Linux. The backend is detected once and kept in backendCache. Each (mode, workspace) result
 * is kept in WRAP_CACHE, so repeated wraps cost a map lookup. A null mode or a mode that does not
 * restrict yields an empty prefix. A restricting mode with no backend also yields an empty prefix,
 * flagged as not enforced and carrying a note.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.shell.ProcessBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 执行沙箱 —— 模型生成的任意命令在此包一层拒绝策略。
 *
 * <p>模式（{@link Mode}）：</p>
 * <ul>
 *   <li>{@code OFF} —— 不包，原样执行。</li>
 *   <li>{@code READ_ONLY} —— 子进程只读工作区；仅临时目录可写。</li>
 *   <li>{@code WORKSPACE_WRITE} —— 可写范围 = 工作区 + {@code /tmp} + 临时目录；其余只读。</li>
 *   <li>{@code DANGER_FULL_ACCESS} —— 不建沙箱包装。</li>
 * </ul>
 *
 * <p>后端（自动探测，探测结果缓存，探测失败兜底 none）：</p>
 * <ul>
 *   <li>macOS：{@code /usr/bin/sandbox-exec}（seatbelt，拒绝策略）。</li>
 *   <li>Linux：{@code bwrap}（bubblewrap，命名空间 + 只读 bind 挂载）。</li>
 * </ul>
 *
 * <p>未包装时（未装后端 / none）命令原样执行。</p>
 */
public final class Sandbox {

    /**
     * Null until the first backendName call; volatile so a value stored by one thread is seen by
     * others, though two first callers may both run detection.
     */
    private static volatile String backendCache;

    private Sandbox() {
    }

    /** 沙箱模式。 */
    public enum Mode {
        OFF,
        READ_ONLY,
        WORKSPACE_WRITE,
        /** 不建沙箱包装。 */
        DANGER_FULL_ACCESS;

        public static Mode parse(String s) {
            if (s == null || s.isBlank()) {
                return OFF;
            }
            switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "off":
                case "none":
                case "disabled":
                    return OFF;
                case "read-only":
                case "readonly":
                case "read":
                    return READ_ONLY;
                case "workspace-write":
                case "workspace":
                case "on":
                case "enabled":
                    return WORKSPACE_WRITE;
                case "danger-full-access":
                case "danger":
                case "full":
                    return DANGER_FULL_ACCESS;
                default:
                    // Unknown text gives null, unlike blank input which means OFF, so a mistyped
                    // mode is never silently taken as one.
                    return null; // 未知，交调用方校验
            }
        }

        /** 该模式是否真的要拒绝写 / 建沙箱包装（DangerFullAccess 不包）。 */
        public boolean restricts() {
            // Only these two modes get a prefix from wrap.
            return this == READ_ONLY || this == WORKSPACE_WRITE;
        }
    }

    /**
     * 包装结果。{@code argvPrefix} 为追加到原 argv 前的前缀；不包装时为空，原 argv 保持不变。
     *
     * @param note 一行说明（如 {@code [sandbox] read-only...}）；无后端时为提示。
     */
    public record Wrapped(List<String> argvPrefix, String backend, String note, boolean enforced) {
        public static Wrapped none() {
            // Backend "off" with enforced false tells callers that nothing was wrapped.
            return new Wrapped(List.of(), "off", "", false);
        }
    }

    // ---------------- 平台探测 ----------------

    private static boolean isMac() {
        // A missing os.name reads as empty, so neither check matches and detection yields none.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    private static boolean isLinux() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
    }

    /** 后端名：{@code sandbox-exec} / {@code bwrap} / {@code none}。结果缓存以免重复 fork-exec。 */
    public static String backendName() {
        String cached = backendCache;
        if (cached != null) {
            return cached;
        }
        String name = detectBackend();
        backendCache = name;
        return name;
    }

    private static String detectBackend() {
        // On macOS only the fixed system path is checked; the binary is not run.
        if (isMac() && Files.isExecutable(Path.of("/usr/bin/sandbox-exec"))) {
            return "sandbox-exec";
        }
        if (isLinux() && bwrapAvailable()) {
            return "bwrap";
        }
        return "none";
    }

    private static boolean bwrapAvailable() {
        try {
            // 实际运行一次 bwrap --version 探测是否可用
            return ProcessBridge.run(List.of("bwrap", "--version"), null, null, null, 5, true).exitCode() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------- 包装 ----------------

    private static final ConcurrentHashMap<String, Wrapped> WRAP_CACHE =
            new ConcurrentHashMap<>();

    /**
     * 按模式包装命令。null / {@code OFF} / {@code DANGER_FULL_ACCESS} → {@link Wrapped#none()}；
     * 无后端时返回不强制的包装并附提示。按 (mode, workspace) 缓存（避免每条命令 realpath / 重建 profile）。
     */
    public static Wrapped wrap(Mode mode, Path workspace) {
        if (mode == null || !mode.restricts()) {
            return Wrapped.none(); // OFF / DangerFullAccess：不建沙箱包装
        }
        // The key joins the mode name and the workspace text, e.g. WORKSPACE_WRITE|/home/u/proj;
        // the same directory written another way gets a separate entry.
        String key = mode.name() + "|" + workspace;
        Wrapped cached = WRAP_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        String backend = backendName();
        final Wrapped w;
        if ("sandbox-exec".equals(backend)) {
            w = macWrap(mode, workspace);
        } else if ("bwrap".equals(backend)) {
            w = linuxWrap(mode, workspace);
        } else {
            // 有限制模式但无沙箱后端：按未沙箱化执行并提示
            w = new Wrapped(List.of(), "none",
                    "[sandbox] 未找到沙箱后端（macOS 需 sandbox-exec，Linux 需 bwrap），本次按未沙箱执行。", false);
        }
        // The no-backend result is cached too, so its note is built once per key.
        WRAP_CACHE.put(key, w);
        return w;
    }

    // macOS seatbelt（内联 profile，进程/mach/sysctl 等默认放行，只锁文件写入 + 拒绝默认）。
    private static Wrapped macWrap(Mode mode, Path workspace) {
        String profile = seatbeltProfile(mode, workspace);
        return new Wrapped(List.of("/usr/bin/sandbox-exec", "-p", profile), "sandbox-exec",
                mode == Mode.READ_ONLY
                        ? "[sandbox] read-only：工作区只读（临时目录可写）"
                        : "[sandbox] workspace-write：可写范围 = 工作区 + 临时目录",
                true);
    }

    /** 构造 seatbelt profile。 */
    static String seatbeltProfile(Mode mode, Path workspace) {
        StringBuilder sb = new StringBuilder();
        // 进程/mach/sysctl/iokit 等默认放行，文件写入只放行临时目录（及可选工作区）。
        sb.append("(version 1)(deny default)");
        sb.append("(allow process*)(allow file-read*)(allow sysctl*)(allow mach*)");
        sb.append("(allow network*)(allow iokit*)(allow ipc*)(allow signal)");
        sb.append("(allow system-socket)(allow pseudo-tty)(allow file-ioctl)(allow user-preference-read)");
        sb.append("(allow file-write*");
        // Both /tmp and /private/tmp are listed, and the Java temp dir goes through realPath so a
        // symlinked path appears as its target.
        sb.append(" (subpath \"/private/tmp\")(subpath \"/tmp\")");
        sb.append(" (subpath ").append(quote(realPath(Path.of(javaTmpDir())))).append(")");
        // Writes to /dev/null and the terminal stay allowed so ordinary shell redirections keep
        // working.
        sb.append(" (subpath \"/dev/null\")(subpath \"/dev/tty\")");
        if (mode == Mode.WORKSPACE_WRITE) {
            // The workspace is added only in WORKSPACE_WRITE; READ_ONLY leaves it readable but not
            // writable.
            sb.append(" (subpath ").append(quote(realPath(workspace))).append(")");
        }
        // Closes the single file-write* rule that holds all the allowed subpaths.
        sb.append(")");
        return sb.toString();
    }

    // Linux bubblewrap：根目录只读绑定，/dev + /proc + 临时 /tmp，WORKSPACE_WRITE 时工作区可写。
    private static Wrapped linuxWrap(Mode mode, Path workspace) {
        List<String> argv = new ArrayList<>(List.of(
                "bwrap", "--ro-bind", "/", "/", "--dev-bind", "/dev", "/dev", "--proc", "/proc", "--tmpfs", "/tmp"));
        Path tmp = Path.of(javaTmpDir());
        // Path.startsWith compares whole name elements, so /tmp/x matches but /tmpdata does not; a
        // temp dir under /tmp lies on the empty tmpfs, and any other temp dir is bound writable at
        // its real path.
        if (!tmp.startsWith("/tmp")) {
            String real = realPath(tmp);
            argv.addAll(List.of("--bind", real, real));
        }
        // The workspace is bound after the /tmp tmpfs, so a workspace under /tmp stays visible:
        // writable in WORKSPACE_WRITE, read-only otherwise.
        String ws = realPath(workspace);
        argv.addAll(List.of(mode == Mode.WORKSPACE_WRITE ? "--bind" : "--ro-bind", ws, ws));
        // The -- ends bwrap's options, so the caller's argv that follows is taken as the command.
        argv.add("--");
        // copyOf makes the cached prefix unmodifiable.
        return new Wrapped(List.copyOf(argv), "bwrap",
                mode == Mode.READ_ONLY
                        ? "[sandbox] read-only：根文件系统只读（/tmp 为临时 tmpfs）"
                        : "[sandbox] workspace-write：可写范围 = 工作区 + /tmp",
                true);
    }

    // ---------------- 工具 ----------------

    private static String javaTmpDir() {
        // Falls back to /tmp when the property is absent.
        return System.getProperty("java.io.tmpdir", "/tmp");
    }

    private static String realPath(Path p) {
        try {
            // toRealPath needs the path to exist and resolves symlinks; on failure the path is
            // made absolute and normalized, and as a last resort it is used as given.
            return p.toRealPath().toString();
        } catch (Exception e) {
            try {
                return p.toAbsolutePath().normalize().toString();
            } catch (Exception e2) {
                return p.toString();
            }
        }
    }

    private static String quote(String s) {
        // Backslashes are escaped before quotes so the added escapes are not doubled: a"b becomes
        // "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
