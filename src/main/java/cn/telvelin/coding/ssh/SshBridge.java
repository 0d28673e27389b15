/*
 * Gives access to remote hosts over SSH with JSch. load reads a JSON file into alias-keyed
 * HostSpec entries, and resolve maps the alias passed to each operation (or the default) to one of
 * them. session keeps one connected Session per alias and reuses it across calls. Each public
 * operation opens its own exec or sftp channel, disconnects it in finally, and returns a text
 * report instead of throwing. Failures start with "[error] ". close drops every cached session,
 * and a later call simply reconnects.
 */
package cn.telvelin.coding.ssh;

import cn.telvelin.coding.Config;
import cn.telvelin.coding.json.Json;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * SSH 外部连接层（基于 JSch）：exec/ls/mkdir/rm/mv/upload/download。
 *
 * <p>运作：读 {@code config.sshConfigPath()} 指向的 ssh.json →
 * 别名→主机（host/port/user/keyPath/knownHosts/strictHostKeyChecking/passphraseEnv）；{@code default} 指默认主机；
 * 工具全部带可选别名参，缺省用默认（无默认则取第一台）。会话按别名缓存复用。
 * 文件缺失不报错：{@link #describe} 给可读指引。
 */
public final class SshBridge implements AutoCloseable {

    /** 一台主机配置（别名/host/port/user/keyPath/knownHosts/strict/passphraseEnv）。 */
    public record HostSpec(String alias, String host, int port, String user,
                           String keyPath, String knownHosts, boolean strict, String passphraseEnv) {

        /**
         * Gives a one-line label used in listings and error texts, for example "web →
         * deploy@host:2222（key=/home/u/.ssh/id）".
         */
        public String brief() {
            return alias + " → " + user + "@" + host + ":" + port
                    + (keyPath == null ? "（无 keyPath：用 agent/默认）" : "（key=" + keyPath + "）");
        }
    }

    /**
     * Insertion-ordered, so the "first host" fallback in resolve and the listing in describe
     * follow the order in which load inserted the entries.
     */
    private final Map<String, HostSpec> hosts = new LinkedHashMap<>();
    /**
     * Load problems are collected here instead of being thrown; describe appends them and errors()
     * returns a copy.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * Taken from the file as is and not checked against hosts, so a default naming an absent alias
     * is only reported when resolve looks it up.
     */
    private String defaultAlias;
    /** 按别名缓存的会话；断开后下次使用时重连。 */
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    private SshBridge() {}

    public static SshBridge empty() { return new SshBridge(); }

    public static SshBridge load(Config config) {
        SshBridge b = new SshBridge();
        Path f = config.sshConfigPath();
        // A missing file gives an empty bridge with no error recorded, and describe then prints
        // setup instructions.
        if (!Files.isRegularFile(f)) return b;
        try {
            Map<String, Object> root = Json.asMap(Json.parse(Files.readString(f)));
            if (root == null) { b.errors.add("ssh.json 结构非法（应为对象）: " + f); return b; }
            b.defaultAlias = Json.asString(root.get("default"));
            Map<String, Object> hs = Json.asMap(root.get("hosts"));
            if (hs == null) hs = Map.of();
            for (Map.Entry<String, Object> e : hs.entrySet()) {
                Map<String, Object> h = Json.asMap(e.getValue());
                // Entries that are not objects, or that have no non-blank host, are skipped
                // without an error.
                if (h == null) continue;
                String host = Json.asString(h.get("host"));
                if (host == null || host.isBlank()) continue;
                // port falls back to 22 and user to the local user.name. strictHostKeyChecking
                // stays on unless it is the JSON boolean false; the string "false" still means
                // strict.
                HostSpec spec = new HostSpec(
                        e.getKey(), host, intOf(h.get("port"), 22),
                        Json.asString(h.get("user")) == null ? System.getProperty("user.name") : Json.asString(h.get("user")),
                        expand(Json.asString(h.get("keyPath"))),
                        expand(Json.asString(h.get("knownHosts"))),
                        !Boolean.FALSE.equals(h.get("strictHostKeyChecking")),
                        Json.asString(h.get("passphraseEnv")));
                b.hosts.put(e.getKey(), spec);
            }
        } catch (Exception ex) {
            // Any entries added before the exception stay loaded alongside the recorded error.
            b.errors.add("读取 ssh.json 失败: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
        return b;
    }

    private static String expand(String p) {
        if (p == null || p.isBlank()) return null;
        // Only a leading ~ is replaced by user.home: "~/.ssh/id" becomes home + "/.ssh/id". A
        // blank value becomes null, which session treats as "not set".
        return p.startsWith("~") ? System.getProperty("user.home") + p.substring(1) : p;
    }

    private static int intOf(Object v, int dflt) {
        // Numbers are truncated (22.9 gives 22), strings are trimmed and parsed (" 2222 " gives
        // 2222), and anything unparsable or null gives the default.
        if (v instanceof Number n) return n.intValue();
        try { return v == null ? dflt : Integer.parseInt(String.valueOf(v).trim()); }
        catch (NumberFormatException e) { return dflt; }
    }

    public boolean isEmpty() { return hosts.isEmpty(); }
    public List<String> errors() { return List.copyOf(errors); }

    public List<String> aliases() { return List.copyOf(hosts.keySet()); }

    /** 可读描述（已配置主机列表 / 未配置指引）。 */
    public String describe() {
        String errs = errors.isEmpty() ? "" : "\n错误: " + String.join("；", errors);
        if (hosts.isEmpty()) {
            return "(未配置 SSH 主机) 配置 ~/.moe-coding/ssh.json（或用 MOE_CODING_SSH_CONFIG 指路径）；"
                    + "格式：{\"default\":\"别名\",\"hosts\":{\"别名\":{\"host\":\"…\",\"port\":22,\"user\":\"…\",\"keyPath\":\"~/.ssh/id_ed25519\"}}}" + errs;
        }
        StringBuilder sb = new StringBuilder("已配置 " + hosts.size() + " 台主机：\n");
        for (HostSpec h : hosts.values()) sb.append("  ").append(h.brief()).append('\n');
        if (defaultAlias != null) sb.append("默认主机: ").append(defaultAlias);
        return sb.toString().stripTrailing() + errs;
    }

    private HostSpec resolve(String alias, StringBuilder err) {
        // With no hosts, the caller gets the full setup guidance as its error text.
        if (hosts.isEmpty()) { err.append(describe()); return null; }
        String a = (alias == null || alias.isBlank()) ? defaultAlias : alias;
        // With no alias and no default, the first configured host is used.
        if (a == null) a = hosts.keySet().iterator().next();
        HostSpec h = hosts.get(a);
        // Returns null with the reason in err; each caller then returns "[error] " plus that text.
        if (h == null) err.append("未知主机别名: ").append(a).append("；可用: ").append(String.join(", ", hosts.keySet()));
        return h;
    }

    // ---- 会话（按别名缓存） ----------------------------------------------------

    /** 取已连接的缓存会话，否则按主机配置（key/口令环境变量/known_hosts）新建并连接。 */
    private synchronized Session session(HostSpec h, int timeoutSec) throws Exception {
        Session cached = sessions.get(h.alias());
        // A cached session that has dropped is replaced below by a fresh one under the same alias.
        if (cached != null && cached.isConnected()) return cached;
        JSch jsch = new JSch();
        // A key file that is missing is skipped without an error, and authentication then depends
        // on whatever else JSch has available. Without keyPath the default identities under ~/.ssh
        // are tried.
        Path ssh = Path.of(System.getProperty("user.home"), ".ssh");
        List<String> keys = h.keyPath() != null ? List.of(h.keyPath())
                : List.of(ssh.resolve("id_ed25519").toString(), ssh.resolve("id_ecdsa").toString(), ssh.resolve("id_rsa").toString());
        for (String key : keys) {
            if (!Files.isRegularFile(Path.of(key))) continue;
            // The environment variable is read at each connect; if it is unset, the key is added
            // without a passphrase.
            String pass = h.passphraseEnv() == null ? null : System.getenv(h.passphraseEnv());
            if (pass != null) jsch.addIdentity(key, pass);
            else jsch.addIdentity(key);
        }
        String knownHosts = h.knownHosts() != null ? h.knownHosts() : ssh.resolve("known_hosts").toString();
        if (Files.isRegularFile(Path.of(knownHosts))) {
            jsch.setKnownHosts(knownHosts);
        }
        Session s = jsch.getSession(h.user(), h.host(), h.port());
        // Non-strict mode accepts a host key the first time it is seen, but still checks it
        // against known_hosts on later connections: a host already listed there is checked
        // strictly (JSch has no accept-new of its own).
        String listedAs = h.port() == 22 ? h.host() : "[" + h.host() + "]:" + h.port();
        // Passing null as the type asks for keys of any algorithm, so any listed key switches on
        // strict checking below.
        boolean listed = jsch.getHostKeyRepository().getHostKey(listedAs, null).length > 0;
        s.setConfig("StrictHostKeyChecking", h.strict() || listed ? "yes" : "no");
        // JSch takes milliseconds; this timeout only bounds the connect, not any later channel
        // work.
        s.connect(timeoutSec * 1000);
        sessions.put(h.alias(), s);
        return s;
    }

    // ---- 公开方法 ---------------------------------------------------------------

    /**
     * 在远端跑一条命令。命令字符串会被远端 shell 解析，按需自己加引号。返回 $ 模拟 + 退出码 + stdout/stderr。
     *
     * @param alias     主机别名（null=默认）
     * @param command   远端命令
     * @param timeoutSec 连接与执行的超时秒数
     */
    public String exec(String alias, String command, int timeoutSec) {
        StringBuilder err = new StringBuilder();
        HostSpec h = resolve(alias, err);
        if (h == null) return "[error] " + err;
        if (command == null || command.isBlank()) return "[error] command 不能为空";
        ChannelExec ch = null;
        try {
            Session s = session(h, timeoutSec);
            // A new exec channel for each command on the shared session; only the channel is
            // disconnected afterwards, and the session stays cached.
            ch = (ChannelExec) s.openChannel("exec");
            ch.setCommand(command);
            ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
            // JSch writes stderr straight into this buffer, while stdout is read from the input
            // stream by the loop below.
            ch.setErrStream(errBuf);
            InputStream out = ch.getInputStream();
            ch.connect(timeoutSec * 1000);
            // The deadline starts after the channel connects, so the worst-case wait is roughly
            // the session connect, plus the channel connect, plus this deadline, each up to
            // timeoutSec.
            long deadline = System.currentTimeMillis() + timeoutSec * 1000L;
            ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // 轮询：先读完可读数据，通道关闭后再汇总结果
            while (true) {
                // Available bytes are drained before the closed check, with continue going back
                // round without sleeping, so output is collected while the command runs.
                if (out.available() > 0) {
                    int n = out.read(buf);
                    if (n >= 0) {
                        outBuf.write(buf, 0, n);
                        continue;
                    }
                }
                if (ch.isClosed()) {
                    // The exit status is read only once the channel is closed.
                    int code = ch.getExitStatus();
                    StringBuilder sb = new StringBuilder();
                    // The report looks like "$ ssh web: ls" then "exitCode: 0", followed by stdout
                    // and stderr sections only when they are non-blank.
                    sb.append("$ ssh ").append(h.alias()).append(": ").append(command).append('\n');
                    sb.append("exitCode: ").append(code).append('\n');
                    String so = outBuf.toString(StandardCharsets.UTF_8);
                    String se = errBuf.toString(StandardCharsets.UTF_8);
                    if (!so.isBlank()) sb.append("stdout:\n").append(so);
                    if (!se.isBlank()) sb.append("stderr:\n").append(se);
                    return sb.toString().stripTrailing();
                }
                if (System.currentTimeMillis() > deadline) {
                    ch.disconnect();
                    return "[error] SSH 命令超时（" + timeoutSec + "s）: " + h.brief() + "\n$ " + command;
                }
                // Sleeps briefly when there is nothing to read and the command has not finished,
                // instead of busy-spinning.
                Thread.sleep(15L);
            }
        } catch (Exception e) {
            return "[error] SSH 执行失败（" + h.brief() + "）: " + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage());
        } finally { if (ch != null) ch.disconnect(); }
    }

    /** 远端列目录（走 sftp）。目录标 d，链接标 l，并列出大小。 */
    public String ls(String alias, String remotePath) {
        StringBuilder err = new StringBuilder();
        HostSpec h = resolve(alias, err);
        if (h == null) return "[error] " + err;
        String path = (remotePath == null || remotePath.isBlank()) ? "." : remotePath;
        ChannelSftp sftp = null;
        try {
            // File operations use a fixed 20-second timeout for both the session and the sftp
            // channel connect.
            Session s = session(h, 20);
            sftp = (ChannelSftp) s.openChannel("sftp");
            sftp.connect(20000);
            Vector<?> entries = sftp.ls(path);
            StringBuilder sb = new StringBuilder("[ssh] " + h.alias() + ":" + path + " 共 " + entries.size() + " 项：\n");
            for (Object o : entries) {
                ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) o;
                String name = e.getFilename();
                if (".".equals(name) || "..".equals(name)) continue;
                // A directory is checked first, then a link; everything else shows as "-". The
                // size is right-aligned to width 10.
                String kind = e.getAttrs().isDir() ? "d" : e.getAttrs().isLink() ? "l" : "-";
                sb.append("  ").append(kind).append(' ')
                        .append(String.format(Locale.ROOT, "%10d", e.getAttrs().getSize()))
                        .append("  ").append(name).append('\n');
            }
            return sb.toString().stripTrailing();
        } catch (Exception e) {
            return "[error] SSH 列目录失败: " + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
        } finally { if (sftp != null) sftp.disconnect(); }
    }

    /** 远端 mkdir -p（走 sftp）。 */
    public String mkdir(String alias, String remotePath) {
        StringBuilder err = new StringBuilder();
        HostSpec h = resolve(alias, err);
        if (h == null) return "[error] " + err;
        if (remotePath == null || remotePath.isBlank()) return "[error] mkdir 需要 path";
        ChannelSftp sftp = null;
        try {
            Session s = session(h, 20);
            sftp = (ChannelSftp) s.openChannel("sftp");
            sftp.connect(20000);
            mkdirs(sftp, remotePath);
            return "[ssh] 已建目录 " + h.alias() + ":" + remotePath;
        } catch (Exception e) {
            return "[error] SSH 建目录失败: " + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
        } finally { if (sftp != null) sftp.disconnect(); }
    }

    private static void mkdirs(ChannelSftp sftp, String path) throws Exception {
        // If stat succeeds the path already exists and nothing is done; this also ends the
        // recursion at the first existing ancestor.
        try { sftp.stat(path); return; } catch (Exception ignore) {} // 已存在
        int slash = path.lastIndexOf('/');
        // The parent is created first, for example "/a/b/c", then "/a/b", then "/a" (slash at 0
        // stops there), so creation runs top-down; a relative "x/y" recurses into "x".
        if (slash > 0) {
            String parent = path.substring(0, slash);
            if (!parent.isEmpty() && !"/".equals(parent)) mkdirs(sftp, parent);
        }
        // A mkdir failure whose message mentions "exist" is tolerated, covering a directory that
        // appeared between the stat and the mkdir; any other error propagates.
        try { sftp.mkdir(path); } catch (Exception e) { if (!String.valueOf(e.getMessage()).contains("exist")) throw e; }
    }

    /** 远端 rm（走 sftp）。recursive=true 才删目录。 */
    public String rm(String alias, String remotePath, boolean recursive) {
        StringBuilder err = new StringBuilder();
        HostSpec h = resolve(alias, err);
        if (h == null) return "[error] " + err;
        if (remotePath == null || remotePath.isBlank()) return "[error] rm 需要 path";
        ChannelSftp sftp = null;
        try {
            Session s = session(h, 20);
            sftp = (ChannelSftp) s.openChannel("sftp");
            sftp.connect(20000);
            boolean dir = false;
            // lstat does not follow links, so a link to a directory is removed as a file and its
            // target is left alone; any lstat failure is reported as "does not exist".
            try { dir = sftp.lstat(remotePath).isDir(); } catch (Exception ignore) { return "[error] 远端不存在: " + remotePath; }
            if (dir) {
                // Refuses directories unless recursive is set, so a directory is never deleted by
                // accident.
                if (!recursive) return "[error] " + remotePath + " 是目录；如需删除请显式传 recursive=true（不可恢复）";
                rmTree(sftp, remotePath);
            } else {
                sftp.rm(remotePath);
            }
            return "[ssh] 已删除 " + h.alias() + ":" + remotePath + (dir ? "（递归）" : "") + "——注意：远端删除不可恢复";
        } catch (Exception e) {
            return "[error] SSH 删除失败: " + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
        } finally { if (sftp != null) sftp.disconnect(); }
    }

    /**
     * Depth-first: files and subdirectories are removed before rmdir, which needs an empty
     * directory.
     */
    private static void rmTree(ChannelSftp sftp, String path) throws Exception {
        Vector<?> entries = sftp.ls(path);
        for (Object o : entries) {
            ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) o;
            String name = e.getFilename();
            if (".".equals(name) || "..".equals(name)) continue;
            // Avoids a double slash when the given path already ends in "/".
            String child = path.endsWith("/") ? path + name : path + "/" + name;
            if (e.getAttrs().isDir()) rmTree(sftp, child);
            else sftp.rm(child);
        }
        sftp.rmdir(path);
    }

    /** 远端重命名/移动（走 sftp）。from→to。 */
    public String mv(String alias, String from, String to) {
        StringBuilder err = new StringBuilder();
        HostSpec h = resolve(alias, err);
        if (h == null) return "[error] " + err;
        if (from == null || from.isBlank() || to == null || to.isBlank()) return "[error] mv 需要 from 与 to";
        ChannelSftp sftp = null;
        try {
            Session s = session(h, 20);
            sftp = (ChannelSftp) s.openChannel("sftp");
            sftp.connect(20000);
            sftp.rename(from, to);
            return "[ssh] 已重命名/移动 " + h.alias() + ": " + from + " → " + to;
        } catch (Exception e) {
            return "[error] SSH 移动失败: " + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
        } finally { if (sftp != null) sftp.disconnect(); }
    }

    /** 上传本地文件（走 sftp put）。 */
    public String upload(String alias, String localPath, String remotePath) {
        StringBuilder err = new StringBuilder();
        HostSpec h = resolve(alias, err);
        if (h == null) return "[error] " + err;
        // Only null is rejected here; the local file's existence is checked before any connection
        // is made.
        if (localPath == null || remotePath == null) return "[error] upload 需要 local 与 remote 路径";
        if (!Files.isRegularFile(Path.of(localPath))) return "[error] 本地文件不存在: " + localPath;
        ChannelSftp sftp = null;
        try {
            Session s = session(h, 20);
            sftp = (ChannelSftp) s.openChannel("sftp");
            sftp.connect(20000);
            sftp.put(localPath, remotePath);
            // The reported size is the local file's size after put.
            long size = Files.size(Path.of(localPath));
            return "[ssh] 已上传 " + localPath + " → " + h.alias() + ":" + remotePath + "（" + size + " bytes）";
        } catch (Exception e) {
            return "[error] SSH 上传失败: " + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
        } finally { if (sftp != null) sftp.disconnect(); }
    }

    /** 下载（走 sftp get）。本地父目录不存在时先建。 */
    public String download(String alias, String remotePath, String localPath) {
        StringBuilder err = new StringBuilder();
        HostSpec h = resolve(alias, err);
        if (h == null) return "[error] " + err;
        if (localPath == null || remotePath == null) return "[error] download 需要 remote 与 local 路径";
        ChannelSftp sftp = null;
        try {
            Path target = Path.of(localPath);
            // Local parent directories are created before connecting, so they stay even if the
            // connection or the transfer then fails.
            if (target.getParent() != null) Files.createDirectories(target.getParent());
            Session s = session(h, 20);
            sftp = (ChannelSftp) s.openChannel("sftp");
            sftp.connect(20000);
            sftp.get(remotePath, localPath);
            // The size comes from the local file after get, so it reflects what was written
            // locally.
            return "[ssh] 已下载 " + h.alias() + ":" + remotePath + " → " + localPath + "（" + Files.size(target) + " bytes）";
        } catch (Exception e) {
            return "[error] SSH 下载失败: " + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
        } finally { if (sftp != null) sftp.disconnect(); }
    }

    @Override
    public synchronized void close() {
        // Disconnect errors are ignored so that every session gets its turn; the cleared map lets
        // a later call reconnect.
        for (Session s : sessions.values()) {
            try { s.disconnect(); } catch (Exception ignore) {}
        }
        sessions.clear();
    }
}
