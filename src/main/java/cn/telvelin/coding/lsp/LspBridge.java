/*
 * Runs language servers as child processes and speaks JSON-RPC to them over stdin/stdout with
 * Content-Length framing. Each call is routed by the file's lowercased name to the first
 * configured server whose extension list matches it. load builds the language-to-spec table from
 * the JSON config. sessionFor lazily starts one process per language, starts a reader thread and a
 * stderr drain thread, and sends initialize then initialized before handing the session out.
 * Lookups open the file with didOpen, register a request id in the session's pending map, and
 * block until the reader completes that future or the timeout passes; pushed diagnostics land in a
 * per-session map that diagnostics polls.
 */
package cn.telvelin.coding.lsp;

import cn.telvelin.coding.Config;
import cn.telvelin.coding.LlmClient;
import cn.telvelin.coding.json.Json;
import cn.telvelin.coding.shell.ProcessBridge;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 语言服务器（LSP）桥接：直接通过 stdio 说 JSON-RPC 2.0。
 *
 * <h3>配置 {@code lsp.json}（可由 {@code MOE_CODING_LSP_CONFIG} 指路径）</h3>
 * <pre>{@code
 * {"servers":{"java":{"command":"jdtls","args":["-data","/tmp/jdt"],"extensions":[".java"]}}}
 * }</pre>
 *
 * <p>按文件扩展名把调用分发给对应语言服务器。每个语言服务器<b>懒启动</b>并复用。
 */
public final class LspBridge implements AutoCloseable {

    /**
     * One configured server: language is the key under "servers", args follow the command on the
     * command line, and extensions are stored lowercased by load so specFor can match them with
     * endsWith against a lowercased file name; an empty extension list never matches any file.
     */
    public record ServerSpec(String language, String command, List<String> args, List<String> extensions) {}

    /** 一个运行中的语言服务器会话。 */
    private static final class Session {
        final ServerSpec spec;
        final Process process;
        final OutputStream stdin;
        /**
         * Maps a request id to the future its caller blocks on; dispatch removes and completes an
         * entry when the response arrives, request removes it on timeout, and whatever is still
         * here when the reader thread ends is failed.
         */
        final Map<Long, CompletableFuture<Map<String, Object>>> pending = new ConcurrentHashMap<>();
        /** uri → 最新诊断列表（服务器推送，异步更新）。 */
        final Map<String, List<Map<String, Object>>> diagnostics = new ConcurrentHashMap<>();
        /** 已 didOpen 的 uri（再次打开前先 didClose）。 */
        final Set<String> opened = ConcurrentHashMap.newKeySet();
        /**
         * Ids start at 1 and increase per session, so each response id maps to exactly one pending
         * future.
         */
        final AtomicLong nextId = new AtomicLong(1);
        volatile String rootUri;
        volatile boolean initialized;
        /**
         * Guarded by synchronizing on the list itself in both the drain thread and serverLogTail;
         * each entry is one stripped read chunk rather than one line, and after 200 entries
         * further output is still read but discarded, so the pipe keeps draining.
         */
        final List<String> serverLog = new ArrayList<>(); // stderr 缓冲，便于诊断

        /**
         * stdin is captured once because send locks on this same stream object, which keeps frames
         * from caller threads and from the reader's replies from interleaving.
         */
        Session(ServerSpec spec, Process process) {
            this.spec = spec;
            this.process = process;
            this.stdin = process.getOutputStream();
        }
    }

    /**
     * Insertion order follows the config, and specFor returns the first match, so when two servers
     * claim the same extension the earlier one wins.
     */
    private final Map<String, ServerSpec> byLanguage = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * One session per language key; a dead process's entry is overwritten by its replacement in
     * sessionFor.
     */
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Config config;

    private LspBridge(Config config) { this.config = config; }

    /**
     * With no specs isEmpty is true, and every lookup answers with describe's setup hint.
     */
    public static LspBridge empty(Config config) { return new LspBridge(config); }

    /**
     * Never throws: a missing file gives an empty bridge, a bad top level or any read or parse
     * exception is recorded in errors, and entries that are not objects or lack a non-blank
     * command are skipped silently; specs added before an exception stay.
     */
    public static LspBridge load(Config config) {
        LspBridge bridge = new LspBridge(config);
        Path f = config.lspConfigPath();
        if (!Files.isRegularFile(f)) return bridge;
        try {
            Map<String, Object> root = Json.asMap(Json.parse(Files.readString(f)));
            Map<String, Object> servers = root == null ? null : Json.asMap(root.get("servers"));
            if (servers == null) {
                bridge.errors.add("lsp.json 结构非法（应为 {\"servers\":{…}}）: " + f);
                return bridge;
            }
            for (Map.Entry<String, Object> e : servers.entrySet()) {
                Map<String, Object> s = Json.asMap(e.getValue());
                if (s == null) continue;
                String command = Json.asString(s.get("command"));
                if (command == null || command.isBlank()) continue;
                List<String> args = new ArrayList<>();
                // Non-string args are converted with String.valueOf and nulls are dropped, e.g.
                // ["-data", 5, null] becomes "-data", "5".
                if (s.get("args") instanceof List<?> l) for (Object a : l) if (a != null) args.add(String.valueOf(a));
                List<String> exts = new ArrayList<>();
                if (s.get("extensions") instanceof List<?> l)
                    for (Object a : l) if (a != null) exts.add(String.valueOf(a).toLowerCase(Locale.ROOT));
                bridge.byLanguage.put(e.getKey(), new ServerSpec(e.getKey(), command, args, exts));
            }
        } catch (Exception ex) {
            bridge.errors.add("读取 lsp.json 失败: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
        return bridge;
    }

    public boolean isEmpty() { return byLanguage.isEmpty(); }
    /**
     * Returns a copy, so callers cannot add to or clear the bridge's own error list.
     */
    public List<String> errors() { return List.copyOf(errors); }

    /** 配置/启动错误的附注（无错误时为空串）。 */
    private String errorsNote() {
        return errors.isEmpty() ? "" : "\n错误: " + String.join("；", errors);
    }

    /**
     * Lists each spec with a PATH check and each started session with its liveness; with no specs
     * it returns the setup hint instead, and in both cases errorsNote is appended.
     */
    public String describe() {
        if (byLanguage.isEmpty()) {
            return "(未配置 LSP 语言服务器) 配置 " + config.lspConfigPath()
                    + " 或用 MOE_CODING_LSP_CONFIG 指路径；格式：{\"servers\":{\"c\":{\"command\":\"clangd\",\"extensions\":[\".c\",\".h\"]}}}"
                    + errorsNote();
        }
        StringBuilder sb = new StringBuilder("已配置 " + byLanguage.size() + " 个语言服务器：\n");
        for (ServerSpec s : byLanguage.values()) {
            sb.append("  ").append(s.language()).append(" → ").append(s.command())
                    .append(s.args().isEmpty() ? "" : " " + String.join(" ", s.args()))
                    .append("（扩展名 ").append(s.extensions().isEmpty() ? "未指定" : String.join("/", s.extensions()))
                    .append("；命令").append(commandAvailable(s.command()) ? "可用" : "**不在 PATH**").append("）\n");
        }
        for (Session s : sessions.values()) {
            sb.append("已启动: ").append(s.spec.language())
                    .append(s.process.isAlive() ? "（运行中）" : "（已退出）").append('\n');
        }
        return sb.toString().stripTrailing() + errorsNote();
    }

    /**
     * Looks for an executable file named exactly command in each PATH directory, then treats
     * command itself as an absolute or cwd-relative path; no extension is added, and any
     * exception, such as an invalid path string, yields false.
     */
    private static boolean commandAvailable(String command) {
        try {
            String path = System.getenv("PATH");
            if (path == null) return false;
            for (String dir : path.split(File.pathSeparator)) {
                Path p = Path.of(dir, command);
                if (Files.isExecutable(p)) return true;
            }
            return Files.isExecutable(Path.of(command)); // 可能是绝对/相对路径
        } catch (Exception e) { return false; }
    }

    // ---- 按文件路由 ----------------------------------------------------

    private ServerSpec specFor(Path file) {
        // Lowercasing the name makes matching case-insensitive, e.g. "Main.JAVA" becomes
        // "main.java" and matches ".java"; null means no configured server handles this file.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        for (ServerSpec s : byLanguage.values()) {
            for (String ext : s.extensions()) if (name.endsWith(ext)) return s;
        }
        return null;
    }

    /** 取（必要时启动）文件对应语言服务器的会话；无服务器返回 null。 */
    private synchronized Session sessionFor(Path file) {
        ServerSpec spec = specFor(file);
        if (spec == null) return null;
        // A live session is reused as-is, so initialize runs only once per process.
        Session s = sessions.get(spec.language());
        // A dead process is replaced: a new session overwrites the old one under the same
        // language; the old reader has already failed the old pending futures.
        if (s != null && s.process.isAlive()) return s;
        try {
            // The workspace root found here becomes both the process's working directory and the
            // rootUri sent in initialize.
            Path root = rootOf(file);
            Process proc = ProcessBridge.startPiped(commandLine(spec), root, Map.of());
            Session fresh = new Session(spec, proc);
            fresh.rootUri = uri(root);
            // The session is registered before initialize, and the reader must already be running
            // when initialize is called, because initialize blocks on a response that only the
            // reader thread can deliver.
            sessions.put(spec.language(), fresh);
            startReader(fresh);
            // Draining stderr keeps the server from stalling when its error pipe fills up.
            startStderrDrain(fresh);
            initialize(fresh);
            return fresh;
        } catch (Exception e) {
            errors.add("启动语言服务器失败（" + spec.language() + "）: " + e.getMessage());
            return null;
        }
    }

    private static List<String> commandLine(ServerSpec spec) {
        List<String> argv = new ArrayList<>();
        argv.add(spec.command());
        argv.addAll(spec.args());
        return argv;
    }

    private static Path rootOf(Path file) {
        // 向上找 .git 目录作为 workspace root，找不到用文件所在目录。
        for (Path p = file.toAbsolutePath().getParent(); p != null; p = p.getParent()) {
            if (Files.isDirectory(p.resolve(".git"))) return p;
        }
        // The parent is null only for a filesystem root, where the current directory is used
        // instead; a ".git" that is a plain file rather than a directory does not count as a root
        // marker.
        return file.toAbsolutePath().getParent() == null ? Path.of(".") : file.toAbsolutePath().getParent();
    }

    /**
     * Advertises hover, definition, references, documentSymbol and publishDiagnostics without
     * dynamic registration; the initialize response content is ignored, and the initialized
     * notification is sent only after that response returns, before any didOpen.
     */
    private void initialize(Session s) throws Exception {
        Map<String, Object> caps = new LinkedHashMap<>();
        caps.put("textDocument", Map.of("synchronization", Map.of("dynamicRegistration", false),
                "hover", Map.of(), "definition", Map.of(), "references", Map.of(),
                "documentSymbol", Map.of(), "publishDiagnostics", Map.of()));
        caps.put("workspace", Map.of());
        Map<String, Object> params = new LinkedHashMap<>();
        // The client's own process id goes to the server as processId, as the protocol's
        // initialize parameters define.
        params.put("processId", ProcessHandle.current().pid());
        params.put("rootUri", s.rootUri);
        params.put("capabilities", caps);
        params.put("clientInfo", Map.of("name", "moe-coding", "version", "0.2.0"));
        request(s, "initialize", params);
        notify(s, "initialized", Map.of());
        // Set only after both the request and the notification went out without an exception.
        s.initialized = true;
    }

    // ---- 文件同步 ------------------------------------------------------

    /** 用 didOpen 把文件内容发给服务器（诊断需要先打开）。 */
    private void open(Session s, Path file, boolean bump) throws Exception {
        String uri = uri(file);
        Map<String, Object> td = new LinkedHashMap<>();
        td.put("uri", uri);
        td.put("languageId", s.spec.language());
        // A bumped version comes from the clock, e.g. 1700000012345 % 100000 = 12345, which makes
        // a reopened document look new to the server; without a bump the version is always 1.
        td.put("version", bump ? (int) (System.currentTimeMillis() % 100000) : 1);
        // Reads the whole file as UTF-8; a missing or unreadable file throws to the calling
        // lookup, which turns the exception into an "[error]" string.
        td.put("text", Files.readString(file));
        // 协议不许重复打开：已打开的文件先 didClose 再重新 didOpen。
        if (!s.opened.add(uri)) notify(s, "textDocument/didClose", Map.of("textDocument", Map.of("uri", uri)));
        notify(s, "textDocument/didOpen", Map.of("textDocument", td));
    }

    // ---- 请求 / 通知 ---------------------------------------------------

    private Map<String, Object> request(Session s, String method, Map<String, Object> params) throws Exception {
        long id = s.nextId.getAndIncrement();
        CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
        s.pending.put(id, future);
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("jsonrpc", "2.0"); msg.put("id", id); msg.put("method", method); msg.put("params", params);
        send(s, msg);
        try {
            return future.get(Math.max(1, config.lspTimeoutSec), TimeUnit.SECONDS);
        } catch (TimeoutException te) {
            s.pending.remove(id);
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", Map.of("message", "请求超时（" + config.lspTimeoutSec + "s）: " + method));
            return err;
        }
    }

    /**
     * A notification carries no id, so nothing is registered in pending and no reply is awaited.
     */
    private void notify(Session s, String method, Map<String, Object> params) throws Exception {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("jsonrpc", "2.0"); msg.put("method", method); msg.put("params", params);
        send(s, msg);
    }

    private void send(Session s, Map<String, Object> msg) throws Exception {
        // The body is encoded before the header is built because Content-Length counts bytes
        // rather than characters, e.g. "é" counts as two.
        byte[] body = LlmClient.toJson(msg).getBytes(StandardCharsets.UTF_8);
        synchronized (s.stdin) {
            s.stdin.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            s.stdin.write(body);
            s.stdin.flush();
        }
    }

    /** 读 LSP Content-Length 帧；解析 JSON 并分发（响应配对 / 诊断推送）。 */
    private void startReader(Session s) {
        Thread t = new Thread(() -> {
            try (InputStream in = s.process.getInputStream()) {
                while (true) {
                    // null means a clean end of stream before any header byte, which ends the loop
                    // and, through finally, the server.
                    String headers = readHeaders(in);
                    if (headers == null) break;
                    int len = -1;
                    for (String line : headers.split("\r\n")) {
                        // The header name is matched case-insensitively, and other headers such as
                        // Content-Type are ignored.
                        if (line.toLowerCase(Locale.ROOT).startsWith("content-length:"))
                            len = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
                    }
                    // A header block without Content-Length is skipped and reading resumes at the
                    // next header.
                    if (len < 0) continue;
                    byte[] buf = new byte[len];
                    int read = 0; int n;
                    while (read < len && (n = in.read(buf, read, len - read)) >= 0) read += n;
                    // A short body or an unparsable Content-Length ends the loop through the catch;
                    // the finally below then ends the server.
                    if (read < len) throw new EOFException("服务器输出提前结束");
                    try {
                        Map<String, Object> msg = Json.asMap(Json.parse(new String(buf, StandardCharsets.UTF_8)));
                        if (msg != null) dispatch(s, msg);
                    } catch (RuntimeException badFrame) {
                        // 单帧坏了（JSON 解析不了、id 非数字等）只丢这一帧，读线程继续
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // 读线程退出后再没人读这个进程的答复：结束它（下次调用另起一个），在途请求立即失败
                ProcessBridge.killTree(s.process);
                // Waiting for the exit before failing the futures means a caller that retries
                // right after the failure sees isAlive false, so sessionFor starts a fresh process
                // instead of reusing this one.
                s.process.onExit().join();
                s.pending.values().forEach(f -> f.completeExceptionally(new EOFException("语言服务器输出已中断")));
            }
        }, "lsp-reader-" + s.spec.language());
        // Daemon threads do not keep the JVM alive if close is never called.
        t.setDaemon(true); t.start();
    }

    private void dispatch(Session s, Map<String, Object> msg) {
        Object id = msg.get("id");
        String method = Json.asString(msg.get("method"));
        // 服务器发来的请求（有 id 也有 method，如 workspace/configuration）→ 回一个空 result
        if (id != null && method != null) {
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("jsonrpc", "2.0"); reply.put("id", id);
            // workspace/configuration expects an array, so one empty object is sent back whatever
            // the request asked for; every other server request gets a null result.
            reply.put("result", method.equals("workspace/configuration") ? List.of(Map.of()) : null);
            // A failed reply is ignored so the reader keeps handling the server's output.
            try { send(s, reply); } catch (Exception ignored) {}
            return;
        }
        // 响应（有 id 无 method）→ 完成对应 future
        if (id != null && method == null) {
            // The JSON number is read through longValue to match the long keys that request
            // registered; an id with no entry, such as one that already timed out, is dropped.
            CompletableFuture<Map<String, Object>> f = s.pending.remove(((Number) id).longValue());
            if (f != null) f.complete(msg);
            return;
        }
        // 诊断推送
        if ("textDocument/publishDiagnostics".equals(method)) {
            Map<String, Object> params = Json.asMap(msg.get("params"));
            if (params == null) return;
            String uri = Json.asString(params.get("uri"));
            Object diags = params.get("diagnostics");
            List<Map<String, Object>> list = new ArrayList<>();
            if (diags instanceof List<?> dl) for (Object o : dl) { Map<String, Object> d = Json.asMap(o); if (d != null) list.add(d); }
            // Each push replaces the whole list for that uri; an empty push stores an empty list,
            // which diagnostics treats the same as no push yet, and a push without a uri is
            // ignored.
            if (uri != null) s.diagnostics.put(uri, list);
        }
    }

    /** 读到头部结尾的空行；返回完整头部（含结尾），未读到内容即 EOF 返回 null。 */
    private static String readHeaders(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        int prev = -1;
        while (true) {
            int c = in.read();
            // End of stream in the middle of a header returns the partial text, which the reader
            // then tries to parse like a normal header block.
            if (c < 0) return sb.length() == 0 ? null : sb.toString();
            sb.append((char) c);
            // Each byte is appended as one char. The block ends at "\r\n\r\n" or at a bare "\n\n"
            // caught through prev, e.g. "Content-Length: 5\r\n\r\n" ends on its final newline.
            if (c == '\n' && (prev == '\n' || sb.toString().endsWith("\r\n\r\n")))
                return sb.toString();
            prev = c;
            // A header block longer than 8192 chars is returned as it stands, so input without a
            // blank line cannot grow the buffer without limit.
            if (sb.length() > 8192) return sb.toString();
        }
    }

    /**
     * Copies the server's stderr into serverLog one read chunk at a time until the stream closes.
     */
    private void startStderrDrain(Session s) {
        Thread t = new Thread(() -> {
            try (InputStream err = s.process.getErrorStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = err.read(buf)) >= 0) {
                    synchronized (s.serverLog) {
                        if (s.serverLog.size() < 200)
                            s.serverLog.add(new String(buf, 0, n, StandardCharsets.UTF_8).strip());
                    }
                }
            } catch (Exception ignored) {}
        }, "lsp-stderr-" + s.spec.language());
        t.setDaemon(true); t.start();
    }

    // ---- 公开能力 ------------------------------------------------------

    /** 文件当前诊断（打开文件、等待服务器推送后返回）。 */
    public String diagnostics(String file, int waitMs) {
        try {
            Session s = sessionFor(Path.of(file));
            if (s == null) return noServerMsg(file);
            String uri = uri(Path.of(file));
            // The file is reopened with a new version so the server pushes fresh diagnostics even
            // if it was opened before; the stored list is dropped first so only the new push counts.
            s.diagnostics.remove(uri);
            open(s, Path.of(file), true);
            // The wait is at least 500 ms, e.g. waitMs 0 waits 500 ms and waitMs 3000 waits 3000
            // ms.
            long deadline = System.currentTimeMillis() + Math.max(500, waitMs);
            List<Map<String, Object>> found = null;
            while (System.currentTimeMillis() < deadline) {
                found = s.diagnostics.get(uri);
                // Stops at the first non-empty list; an empty push keeps polling until the
                // deadline, checking every 120 ms.
                if (found != null && !found.isEmpty()) break;
                Thread.sleep(120);
            }
            if (found == null || found.isEmpty())
                return "[lsp] " + file + "：无诊断（服务器 " + s.spec.language() + "）";
            StringBuilder sb = new StringBuilder("[lsp] " + file + " 诊断 " + found.size() + " 条：\n");
            for (Map<String, Object> d : found) sb.append(formatDiagnostic(d)).append('\n');
            return sb.toString().stripTrailing();
        } catch (Exception e) { return err("诊断失败", e); }
    }

    /**
     * line and col are 1-based, as the user sees them; positionRequest converts them to the
     * protocol's 0-based positions.
     */
    public String definition(String file, int line, int col) { return positionRequest(file, line, col, "textDocument/definition", "定义"); }

    public String references(String file, int line, int col) { return positionRequest(file, line, col, "textDocument/references", "引用"); }

    public String hover(String file, int line, int col) { return positionRequest(file, line, col, "textDocument/hover", "悬浮信息"); }

    /**
     * Lists the file's document symbols, one per line with a 1-based start position, the name and
     * a readable kind.
     */
    public String symbols(String file) {
        try {
            Session s = sessionFor(Path.of(file));
            if (s == null) return noServerMsg(file);
            // The file is opened without a version bump, so its version is 1.
            open(s, Path.of(file), false);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("textDocument", Map.of("uri", uri(Path.of(file))));
            Map<String, Object> res = request(s, "textDocument/documentSymbol", params);
            if (res.get("error") != null) return "[error] LSP 取符号失败: " + TruncatedJson.of(res.get("error"));
            Object result = res.get("result");
            // A null, non-list or empty result is reported as no symbols rather than as an error.
            if (!(result instanceof List<?> list) || list.isEmpty())
                return "[lsp] " + file + "：无符号（language=" + s.spec.language() + "）";
            StringBuilder sb = new StringBuilder("[lsp] " + file + " 符号 " + list.size() + " 个：\n");
            for (Object symbolObj : list) {
                Map<String, Object> sym = Json.asMap(symbolObj); if (sym == null) continue;
                Map<String, Object> range = Json.asMap(sym.get("range"));
                // Hierarchical symbols carry range directly, while flat symbol entries carry
                // location.range, so both shapes are read; nested children are not listed.
                if (range == null) { Map<String, Object> loc = Json.asMap(sym.get("location")); range = loc == null ? null : Json.asMap(loc.get("range")); }
                Map<String, Object> start = range == null ? null : Json.asMap(range.get("start"));
                String pos = start == null ? "?" : (intOf(start.get("line"), 0) + 1) + ":" + (intOf(start.get("character"), 0) + 1);
                sb.append("  ").append(pos).append(' ').append(sym.get("name")).append(" [")
                        .append(kindName(sym.get("kind"))).append("]\n");
            }
            return sb.toString().stripTrailing();
        } catch (Exception e) { return err("取符号失败", e); }
    }

    /** 定义/引用/悬浮 通用：打开文件 + 发位置请求 + 兼容 Location 列表与悬浮内容。 */
    private String positionRequest(String file, int line, int col, String method, String label) {
        try {
            Path p = Path.of(file);
            Session s = sessionFor(p);
            if (s == null) return noServerMsg(file);
            open(s, p, false);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("textDocument", Map.of("uri", uri(p)));
            Map<String, Object> pos = new LinkedHashMap<>();
            pos.put("line", Math.max(0, line - 1)); pos.put("character", Math.max(0, col - 1));
            params.put("position", pos);
            if ("textDocument/references".equals(method))
                params.put("context", Map.of("includeDeclaration", true));
            Map<String, Object> res = request(s, method, params);
            if (res.get("error") != null) return "[error] LSP " + label + "失败: " + TruncatedJson.of(res.get("error"));
            Object result = res.get("result");
            // A null result means the server found nothing at that position.
            if (result == null) return "[lsp] " + file + ":" + line + ":" + col + "：无" + label;
            // hover 返回 contents；Location 返回地址；统一抽成可读文本
            List<Map<String, Object>> locations = new ArrayList<>();
            // Accepts a single Location or a list of them; list entries without a "uri" key, such
            // as LocationLink items, are left out here.
            if (result instanceof List<?> list) {
                for (Object locObj : list) {
                    Map<String, Object> loc = Json.asMap(locObj);
                    if (loc != null && loc.get("uri") != null) locations.add(loc);
                }
            } else if (result instanceof Map<?, ?> m && m.get("uri") != null) locations.add(Json.asMap(result));
            // With no locations the result is shown as text through hoverText, which covers hover
            // replies and prints other shapes as JSON.
            if (locations.isEmpty()) return "[lsp] " + label + "：" + hoverText(result);
            StringBuilder sb = new StringBuilder("[lsp] " + file + ":" + line + ":" + col + " " + label + " " + locations.size() + " 处：\n");
            for (Map<String, Object> loc : locations) sb.append("  ").append(formatLocation(loc)).append('\n');
            return sb.toString().stripTrailing();
        } catch (Exception e) { return err(label + "失败", e); }
    }

    // ---- 提示文本 --------------------------------------------------------

    private String noServerMsg(String file) {
        // With nothing configured, the setup hint is more useful than a no-match message.
        if (isEmpty()) return describe();
        return "[error] 没有匹配 " + file + " 的语言服务器（按扩展名匹配；已配置: "
                + String.join(", ", byLanguage.keySet()) + "）" + errorsNote();
    }

    private String err(String what, Throwable t) {
        // The message part is left out when the exception has no message, leaving just the class
        // name.
        return "[error] LSP " + what + ": " + t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
    }

    // ---- 小工具 --------------------------------------------------------

    static String uri(Path p) { return p.toAbsolutePath().normalize().toUri().toString(); }

    /**
     * A URI that is not a file URI or does not parse is returned unchanged, so formatLocation
     * still has something to show.
     */
    static String pathOf(String uri) {
        try { return Path.of(URI.create(uri)).toString(); } catch (Exception e) { return uri; }
    }

    /**
     * Numbers are truncated through intValue (3.9 becomes 3), strings are trimmed and parsed, and
     * null or an unparsable value gives the default d.
     */
    private static int intOf(Object v, int d) {
        if (v instanceof Number n) return n.intValue();
        try { return v == null ? d : Integer.parseInt(String.valueOf(v).trim()); } catch (NumberFormatException e) { return d; }
    }

    /**
     * Works recursively: a string is returned as is, an object's "value" wins over its "contents",
     * and list items are joined with newlines; anything else, including an empty list, is printed
     * as JSON truncated to 4000 characters.
     */
    private static String hoverText(Object result) {
        if (result instanceof String s) return s;
        Map<String, Object> m = Json.asMap(result);
        if (m != null) {
            String v = Json.asString(m.get("value"));
            if (v != null) return v;
            Object c = m.get("contents");
            if (c != null) return hoverText(c);
        }
        if (result instanceof List<?> list && !list.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Object o : list) sb.append(hoverText(o)).append('\n');
            return sb.toString().stripTrailing();
        }
        return TruncatedJson.of(result);
    }

    /**
     * Maps protocol symbol kind numbers to names; a missing or zero kind shows "?", and numbers
     * without a name here show "kind(n)".
     */
    private static String kindName(Object kind) {
        int k = intOf(kind, 0);
        return switch (k) {
            case 1 -> "File"; case 2 -> "Module"; case 3 -> "Namespace"; case 4 -> "Package";
            case 5 -> "Class"; case 6 -> "Method"; case 7 -> "Property"; case 8 -> "Field";
            case 9 -> "Constructor"; case 10 -> "Enum"; case 11 -> "Interface"; case 12 -> "Function";
            case 13 -> "Variable"; case 14 -> "Constant"; case 15 -> "String"; case 16 -> "Number";
            case 22 -> "EnumMember"; case 23 -> "Struct"; case 24 -> "Event"; case 25 -> "Operator";
            case 26 -> "TypeParameter";
            default -> k == 0 ? "?" : "kind(" + k + ")";
        };
    }

    /**
     * Formats a location as a 1-based path:line:col followed by the stripped source line read from
     * the local file; without a start position only the path is shown.
     */
    private String formatLocation(Map<String, Object> loc) {
        String file = pathOf(Json.asString(loc.get("uri")));
        Map<String, Object> range = Json.asMap(loc.get("range"));
        Map<String, Object> start = range == null ? null : Json.asMap(range.get("start"));
        if (start == null) return file;
        int line = intOf(start.get("line"), 0) + 1;
        int col = intOf(start.get("character"), 0) + 1;
        String snippet = lineAt(file, line);
        return file + ":" + line + ":" + col + (snippet.isEmpty() ? "" : "  " + snippet.strip());
    }

    /**
     * A diagnostic without a range prints 0:0; a missing severity counts as error, and any value
     * outside 1–3 prints as hint.
     */
    private String formatDiagnostic(Map<String, Object> d) {
        Map<String, Object> range = Json.asMap(d.get("range"));
        Map<String, Object> start = range == null ? null : Json.asMap(range.get("start"));
        int line = start == null ? 0 : intOf(start.get("line"), 0) + 1;
        int col = start == null ? 0 : intOf(start.get("character"), 0) + 1;
        String sev = switch (intOf(d.get("severity"), 1)) {
            case 1 -> "error"; case 2 -> "warning"; case 3 -> "info"; default -> "hint"; };
        return "  " + line + ":" + col + " [" + sev + "] " + Json.asString(d.get("message"));
    }

    /**
     * Reads the whole file for each call; a line out of range or a file that cannot be read gives
     * an empty string, so no snippet is shown.
     */
    private static String lineAt(String file, int line1Based) {
        try {
            List<String> lines = Files.readAllLines(Path.of(file));
            return (line1Based >= 1 && line1Based <= lines.size()) ? lines.get(line1Based - 1) : "";
        } catch (Exception e) { return ""; }
    }

    /** 查看语言服务器 stderr 最近日志。 */
    public String serverLogTail(int n) {
        StringBuilder sb = new StringBuilder();
        for (Session s : sessions.values()) {
            synchronized (s.serverLog) {
                int from = Math.max(0, s.serverLog.size() - n);
                for (int i = from; i < s.serverLog.size(); i++)
                    sb.append('[').append(s.spec.language()).append("] ").append(s.serverLog.get(i)).append('\n');
            }
        }
        return sb.length() == 0 ? "(无服务器日志)" : sb.toString().stripTrailing();
    }

    /**
     * For each session sends shutdown, which waits up to the request timeout, then exit, and kills
     * the process tree if it is still alive; each session's errors are swallowed so one failing
     * server does not stop the others from being closed.
     */
    @Override
    public synchronized void close() {
        for (Session s : sessions.values()) {
            try { request(s, "shutdown", null); notify(s, "exit", null); } catch (Exception ignored) {}
            try { if (s.process.isAlive()) ProcessBridge.killTree(s.process); } catch (Exception ignored) {}
        }
        sessions.clear();
    }

    /** 把对象转成 JSON 文本，超过 4000 字符时截断。 */
    private static final class TruncatedJson { static String of(Object o) { String s = LlmClient.toJson(o); return s.length() > 4000 ? s.substring(0, 4000) + "…" : s; } }
}
