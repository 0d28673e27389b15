package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;
import cn.telvelin.coding.mcp.McpBridge;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import tools.jackson.databind.ObjectMapper;

/**
 * Agent Client Protocol（ACP）agent 模式——stdio JSON-RPC 2.0 双向通道。
 *
 * <p>ACP 是双向的：agent 在 {@code session/prompt} 期间会主动向 client 发
 * {@code session/request_permission} 与 {@code fs/read_text_file}/{@code fs/write_text_file} 请求、
 * 并把工具事件以 {@code session/update} 通知推回。请求在分发池中执行，读循环不被阻塞；
 * 所有 stdout 帧经同一把锁写出。
 */
public final class AcpStdioServer {

    private static final Object OUT_LOCK = new Object();

    /**
     * server→client 反向请求的超时（秒）。超时按失败处理（审批类请求视作拒绝），agent 循环继续。
     */
    static final long CLIENT_CALL_TIMEOUT_SEC = 300;

    /** 本地降级读的截断长度（字符）。 */
    private static final int READ_MAX = 20000;
    /** tool_call_update 中工具输出的截断长度（字符）。 */
    private static final int TOOL_OUTPUT_MAX = 4000;

    private final Config baseConfig;
    private final PrintStream out;
    private final SessionStore store;

    private AcpStdioServer(Config baseConfig, PrintStream out) {
        this.baseConfig = baseConfig;
        this.out = out;
        this.store = new SessionStore(baseConfig);
    }

    /** stdio 入口。 */
    public static int run(Config config) {
        return run(config, System.in, System.out);
    }

    /** 可注入 stdin/stdout 的入口。 */
    public static int run(Config config, InputStream in, PrintStream out) {
        return new AcpStdioServer(config, out).loop(in);
    }

    // ═══════════════════ 协议层 ═══════════════════

    /** initialize 时客户端宣告的能力。 */
    private record ClientCaps(boolean fsRead, boolean fsWrite, boolean booleanConfigOptions) {
        static final ClientCaps NONE = new ClientCaps(false, false, false);
    }

    /** 待响应的反向调用：记下所属 sessionId，{@code session/cancel} 只失败属于该会话的 pending，
     *  不连累并发的其他会话。 */
    private record PendingCall(String sessionId, CompletableFuture<Map<String, Object>> future) {}
    private final AtomicLong outIds = new AtomicLong(1);
    /** 反向调用（server→client 请求）id → PendingCall。 */
    private final Map<String, PendingCall> pending = new ConcurrentHashMap<>();
    private static final ObjectMapper STRICT = new ObjectMapper();
    private final Map<String, SessionState> sessions = new ConcurrentHashMap<>();
    private volatile ClientCaps clientCaps = ClientCaps.NONE;
    /** 取消看门狗：周期性重复 interrupt 正在跑的 prompt 线程。 */
    private final ScheduledExecutorService cancelWatchdog = Executors.newSingleThreadScheduledExecutor(r -> { var t = new Thread(r, "acp-cancel-watchdog"); t.setDaemon(true); return t; });
    /** 请求分发池：每个 ACP 请求在自己线程执行，不堵读循环（session/cancel 必须能插队，
     *  并发会话亦须独立）。 */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { var t = new Thread(r, "acp-io"); t.setDaemon(true); return t; });

    /** 待审批的工具调用：id 与其工具名、参数。 */
    private record QueuedCall(String id, String tool, Map<String, Object> args) {}

    /** ACP session modes 的 id。 */
    private static final String MODE_ASK = "ask", MODE_YOLO = "yolo", MODE_PLAN = "plan";

    private static final class SessionState {
        final String id;
        /** 会话独立配置。{@code model} 可被 set_config_option 逐会话改写。 */
        final Config config;
        final Path cwd;
        final List<McpBridge.ServerSpec> mcpServers;
        /** 「总是允许 / 拒绝」——同会话内按工具记忆，不跨会话。 */
        final Set<String> allowAlways = ConcurrentHashMap.newKeySet();
        final Set<String> denyAlways = ConcurrentHashMap.newKeySet();
        final AtomicBoolean cancelRequested = new AtomicBoolean();
        final AtomicBoolean promptRunning = new AtomicBoolean();
        /** 正在跑 agent 循环的 prompt 线程，供 session/cancel 定位并中断。 */
        volatile Thread promptThread;
        final AtomicLong toolCallSeq = new AtomicLong(1);
        /** 审批 FIFO：tool 事件产出的 toolCallId（连同工具名与参数），供随后的权限请求按调用取用。 */
        final ConcurrentLinkedDeque<QueuedCall> approvalQueue = new ConcurrentLinkedDeque<>();
        /** 结果 FIFO：tool 事件产出的 toolCallId，供随后的工具结果事件配对 tool_call_update。 */
        final ConcurrentLinkedDeque<String> resultQueue = new ConcurrentLinkedDeque<>();
        /** 当前模式 id（ask/yolo/plan）；readOnly 会话锁为 plan。 */
        volatile String modeId;
        /** 懒建立的 MCP 连接（跨 prompt 复用，会话 close/delete 时关闭）。 */
        volatile McpBridge mcp;

        SessionState(String id, Config config, Path cwd, List<McpBridge.ServerSpec> mcpServers, String modeId) {
            this.id = id; this.config = config; this.cwd = cwd;
            this.mcpServers = mcpServers == null ? List.of() : List.copyOf(mcpServers);
            this.modeId = modeId;
        }
    }

    private int loop(InputStream in) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) continue;
                // 解析失败回 -32700(id:null)；顶层既非对象也非数组回 -32600；非法帧不致命。
                Object parsed;
                try {
                    parsed = STRICT.readValue(line, Object.class);
                } catch (Exception e) {
                    write(protocolError(null, -32700, "Parse error"));
                    continue;
                }
                if (!(parsed instanceof Map) && !(parsed instanceof List<?>)) {
                    write(protocolError(null, -32600, "Invalid Request"));
                    continue;
                }
                // JSON-RPC 批量：各成员并发处理，响应合并成一帧写出；整批在分发池里等，读循环照常读
                // （批中的 prompt 等客户端的审批/读文件答复、session/cancel 才进得来）。
                if (parsed instanceof List<?> batch) {
                    pool.submit(() -> handleBatch(batch));
                    continue;
                }
                @SuppressWarnings("unchecked") Map<String, Object> msg = (Map<String, Object>) parsed;
                Object id = msg.get("id");
                Object methodObj = msg.get("method");
                if (methodObj == null) {
                    // 客户端对 server→client 反向调用（request_permission/fs/*）的响应
                    if (id != null) {
                        PendingCall p = pending.remove(String.valueOf(id));
                        if (p != null) {
                            Object err = msg.get("error");
                            if (err != null) {
                                p.future().completeExceptionally(
                                        new IllegalStateException("客户端返回错误: " + LlmClient.toJson(err)));
                            } else {
                                p.future().complete(Json.asMap(msg.get("result")));
                            }
                        }
                    }
                    continue;
                }
                String method = String.valueOf(methodObj);
                Map<String, Object> params = Json.asMap(msg.get("params"));
                if (id == null) {
                    handleNotification(method, params);
                    continue;
                }
                // 请求：丢进分发池立即回到读循环，session/cancel 等通知才能插队命中正跑的 prompt。
                try {
                    pool.submit(() -> {
                        try {
                            respond(id, handleRequest(method, params), null);
                        } catch (AcpError e) {
                            respond(id, null, e.toJson());
                        } catch (Throwable e) {
                            respond(id, null, errorJson(-32603, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                        }
                    });
                } catch (RejectedExecutionException ree) {
                    respond(id, null, errorJson(-32000, "server busy"));
                }
            }
        } catch (Exception ignored) {
            // stdio 读失败——client 断流。
        }
        pool.shutdown();
        cancelWatchdog.shutdownNow();
        try { pool.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        for (PendingCall p : pending.values()) {
            p.future().completeExceptionally(new CancellationException("server shutting down"));
        }
        return ExitCodes.OK;
    }

    // ═══════════════════ 方法分发 ═══════════════════

    private Map<String, Object> handleRequest(String method, Map<String, Object> params) {
        return switch (method) {
            case "initialize" -> initialize(params);
            case "session/new" -> sessionNew(params);
            case "session/prompt" -> sessionPrompt(params);
            case "session/set_mode" -> sessionSetMode(params);
            case "session/set_config_option" -> sessionSetConfigOption(params);
            case "session/load" -> sessionLoad(params, true);
            case "session/resume" -> sessionLoad(params, false);
            case "session/close" -> sessionClose(params);
            case "session/delete" -> sessionDelete(params);
            case "session/list" -> sessionList(params);
            // ACP terminal/* 不支持：命令经本地 run_cmd 工具执行，回 -32601 并给出说明。
            default -> throw new AcpError(-32601, "Method not found: " + method
                    + "（moe-coding ACP 面支持 initialize/session/new/session/prompt/session/cancel"
                    + "/session/set_mode/session/set_config_option/session/load/session/resume/session/close/session/delete/session/list"
                    + "；terminal/* 不支持——命令经本地 run_cmd 通路执行）");
        };
    }

    private Map<String, Object> initialize(Map<String, Object> params) {
        // 记录客户端能力：fs 读/写分开；session.configOptions 是否支持 boolean。
        boolean fsRead = false, fsWrite = false, boolCfg = false;
        Map<String, Object> caps = params == null ? null : Json.asMap(params.get("clientCapabilities"));
        Map<String, Object> fs = caps == null ? null : Json.asMap(caps.get("fs"));
        if (fs != null) {
            fsRead = Boolean.TRUE.equals(fs.get("readTextFile"));
            fsWrite = Boolean.TRUE.equals(fs.get("writeTextFile"));
        }
        Map<String, Object> clientSession = caps == null ? null : Json.asMap(caps.get("session"));
        Map<String, Object> cfgCaps = clientSession == null ? null : Json.asMap(clientSession.get("configOptions"));
        boolCfg = cfgCaps != null && cfgCaps.containsKey("boolean");
        clientCaps = new ClientCaps(fsRead, fsWrite, boolCfg);
        // 只宣告实际支持的能力。
        Map<String, Object> promptCaps = new LinkedHashMap<>();
        promptCaps.put("image", false);
        promptCaps.put("audio", false);
        // embeddedContext：resource 块的文本内容拼入任务文本
        promptCaps.put("embeddedContext", true);
        Map<String, Object> mcpCaps = new LinkedHashMap<>();
        mcpCaps.put("http", true);
        mcpCaps.put("sse", false);
        Map<String, Object> sessionCaps = new LinkedHashMap<>();
        sessionCaps.put("list", Map.of());
        sessionCaps.put("resume", Map.of());
        sessionCaps.put("close", Map.of());
        sessionCaps.put("delete", Map.of());
        sessionCaps.put("additionalDirectories", Map.of());
        Map<String, Object> agentCaps = new LinkedHashMap<>();
        agentCaps.put("loadSession", true);
        agentCaps.put("promptCapabilities", promptCaps);
        agentCaps.put("mcpCapabilities", mcpCaps);
        agentCaps.put("sessionCapabilities", sessionCaps);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", "moe-coding");
        info.put("version", Main.version());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("protocolVersion", 1);
        m.put("agentCapabilities", agentCaps);
        m.put("agentInfo", info);
        m.put("authMethods", List.of());          // 凭证走已有配置，协议层不做认证
        return m;
    }

    /**
     * session/new：校验 cwd、additionalDirectories 与 mcpServers（非法 → -32602），
     * 登记内存会话并回 sessionId、modes 与 configOptions。
     */
    private Map<String, Object> sessionNew(Map<String, Object> params) {
        Path cwdPath = requireCwd(params);
        List<String> extraDirs = parseAdditionalDirectories(params);
        List<McpBridge.ServerSpec> mcpServers = parseMcpServers(params);
        String id = store.newId();
        SessionState s = newSessionState(id, cwdPath, extraDirs, mcpServers);
        // 物化空会话文件；失败不阻塞 session/new
        try {
            Tools bootTools = new Tools(s.config);
            store.create(id, s.config.model, Tools.systemPrompt(s.config, bootTools.skills()),
                    cwdPath.toAbsolutePath().normalize().toString());
            bootTools.closeAux();
        } catch (Exception e) {
            System.err.println("[acp] session/new 物化失败（会话将在首轮 prompt 时落盘）: " + e.getMessage());
        }
        sessions.put(id, s);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sessionId", id);
        m.put("modes", modesState(s));
        List<Map<String, Object>> cfgOpts = configOptions(s);
        if (!cfgOpts.isEmpty()) m.put("configOptions", cfgOpts);
        return m;
    }

    /** 由会话 cwd 与基线配置派生会话 Config 并建立会话状态。 */
    private SessionState newSessionState(String id, Path cwdPath, List<String> extraDirs,
            List<McpBridge.ServerSpec> mcpServers) {
        Config cfg = deriveSessionConfig(baseConfig, cwdPath.toString(), extraDirs);
        // readOnly 锁 plan，否则初值取全局 mode（yolo→yolo，其余→ask）。
        String modeId = baseConfig.readOnly ? MODE_PLAN : (MODE_YOLO.equals(baseConfig.mode) ? MODE_YOLO : MODE_ASK);
        return new SessionState(id, cfg, cwdPath, mcpServers, modeId);
    }

    /** 会话可用的 modeId 集——readOnly 只有 plan。 */
    private static List<String> availableModeIds(SessionState s) {
        if (s.config.readOnly) return List.of(MODE_PLAN);
        return List.of(MODE_ASK, MODE_YOLO, MODE_PLAN);
    }

    /** ACP session modes 表达（session/new 响应与 session/set_mode 回包同形）。 */
    private static Map<String, Object> modesState(SessionState s) {
        Map<String, Map<String, Object>> catalog = new LinkedHashMap<>();
        catalog.put(MODE_ASK, mode(MODE_ASK, "Ask", "写入与执行类工具逐次询问客户端审批"));
        catalog.put(MODE_YOLO, mode(MODE_YOLO, "Yolo", "全部工具自动放行，不再询问"));
        catalog.put(MODE_PLAN, mode(MODE_PLAN, "Plan", "只读：写入与执行类工具直接拒绝"));
        List<Map<String, Object>> available = new ArrayList<>();
        for (String id : availableModeIds(s)) available.add(catalog.get(id));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("currentModeId", s.modeId);
        m.put("availableModes", available);
        return m;
    }

    private static Map<String, Object> mode(String id, String name, String description) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id); m.put("name", name); m.put("description", description);
        return m;
    }

    /**
     * configOptions（模型选择器）：候选来自 baseConfig.candidates，跳过空模型名；
     * 会话模型为空则不提供该项。
     */
    private List<Map<String, Object>> configOptions(SessionState s) {
        String current = s.config.model;
        if (current == null || current.isBlank()) return List.of();
        List<Map<String, Object>> options = new ArrayList<>();
        boolean currentListed = false;
        for (Provider p : baseConfig.candidates) {
            if (p == null || p.model() == null || p.model().isBlank()) continue;
            if (p.model().equals(current)) currentListed = true;
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("value", p.model());
            o.put("name", (p.label() == null || p.label().isBlank()) ? p.model() : p.label());
            o.put("description", p.model());
            options.add(o);
        }
        if (!currentListed) { // 会话模型不在候选链内：放在首位照实列出
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("value", current); o.put("name", current); o.put("description", "当前模型（不在候选链内）");
            options.add(0, o);
        }
        Map<String, Object> opt = new LinkedHashMap<>();
        opt.put("id", "model"); opt.put("name", "Model"); opt.put("category", "model_config");
        opt.put("type", "select"); opt.put("currentValue", current); opt.put("options", options);
        return List.of(opt);
    }

    /** 按 sessionId 定位内存会话；未知 → -32602。 */
    private SessionState requireSession(Map<String, Object> params, String what) {
        String sessionId = params == null ? null : Json.asString(params.get("sessionId"));
        SessionState s = sessionId == null ? null : sessions.get(sessionId);
        if (s == null) throw new AcpError(-32602, "Invalid params: " + what + " 的会话不存在或未在本进程内打开: " + sessionId);
        return s;
    }

    /** session/set_mode：回 modes 表达并发 current_mode_update 通知。 */
    private Map<String, Object> sessionSetMode(Map<String, Object> params) {
        SessionState s = requireSession(params, "session/set_mode");
        String modeId = Json.asString(params.get("modeId"));
        List<String> avail = availableModeIds(s);
        if (modeId == null || !avail.contains(modeId)) {
            throw new AcpError(-32602, "Invalid params: modeId 须为 availableModes 之一 " + avail + ": " + modeId);
        }
        s.modeId = modeId;
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("sessionUpdate", "current_mode_update"); u.put("currentModeId", modeId);
        update(s.id, u);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("modes", modesState(s));
        return m;
    }

    /**
     * session/set_config_option：改会话模型，后续 prompt 生效；回完整 configOptions 并发
     * config_option_update 通知。未知 configId 或不在选项内的 value → -32602。
     */
    private Map<String, Object> sessionSetConfigOption(Map<String, Object> params) {
        SessionState s = requireSession(params, "session/set_config_option");
        String configId = Json.asString(params.get("configId"));
        if (!"model".equals(configId)) throw new AcpError(-32602, "Invalid params: 未知配置项 " + configId + "（支持: model）");
        String value = Json.asString(params.get("value"));
        boolean listed = false;
        for (Map<String, Object> o : configOptions(s)) {
            if (o.get("options") instanceof List<?> opts) for (Object oo : opts) {
                Map<String, Object> om = Json.asMap(oo); if (om != null && value != null && value.equals(om.get("value"))) listed = true;
            }
        }
        if (!listed) throw new AcpError(-32602, "Invalid params: value 须为该配置项提供的选项之一: " + value);
        s.config.model = value;
        List<Map<String, Object>> updated = configOptions(s);
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("sessionUpdate", "config_option_update"); u.put("configOptions", updated);
        update(s.id, u);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("configOptions", updated);
        return m;
    }

    // ═══════════════════ session/load / session/resume ═══════════════════

    /**
     * session/load（带重放）/ session/resume（无重放）：从持久记录读会话，用原 id 重建
     * SessionState 并登记内存。cwd 取记录值，记录缺失时回退入参 cwd。
     * {@code replay=true} 时按原序发 session/update 还原历史后回空对象。
     */
    private Map<String, Object> sessionLoad(Map<String, Object> params, boolean replay) {
        String method = replay ? "session/load" : "session/resume";
        String sessionId = params == null ? null : Json.asString(params.get("sessionId"));
        if (sessionId == null || !store.exists(sessionId)) {
            throw new AcpError(-32602, "Invalid params: " + method + " 的会话记录不存在: " + sessionId);
        }
        SessionState existing = sessions.get(sessionId);
        // 与进行中的 prompt 互斥，否则重建的会话与活跃的 agent 循环会同时写历史。
        if (existing != null && existing.promptRunning.get()) {
            throw new AcpError(-32602, method + "：该会话已有进行中的 prompt（先 session/cancel 或等其完成）");
        }
        SessionStore.LoadedSession loaded = store.load(sessionId);
        Path cwdPath = (loaded.cwd != null && !loaded.cwd.isBlank()) ? Path.of(loaded.cwd) : requireCwd(params);
        List<String> extraDirs = parseAdditionalDirectories(params);
        List<McpBridge.ServerSpec> mcpServers = parseMcpServers(params);
        SessionState s = newSessionState(sessionId, cwdPath, extraDirs, mcpServers);
        if (existing != null) closeSessionMcp(existing); // 被替换的旧状态不再有人用它的 MCP 连接
        sessions.put(sessionId, s);
        if (replay) {
            for (Map<String, Object> msg : loaded.messages) {
                String role = String.valueOf(msg.get("role"));
                Object content = msg.get("content");
                if ("user".equals(role) && content instanceof String t && !t.isBlank()) {
                    chunk(s.id, "user_message_chunk", t);
                } else if ("assistant".equals(role)) {
                    if (content instanceof String assistantText && !assistantText.isBlank())
                        chunk(s.id, "agent_message_chunk", assistantText);
                    // 工具调用以已完成的 tool_call 摘要重放
                    if (msg.get("tool_calls") instanceof List<?> calls)
                        for (Object c : calls) replayToolCall(s, Json.asMap(c));
                }
            }
            return Map.of();
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("modes", modesState(s));
        List<Map<String, Object>> cfgOpts = configOptions(s);
        if (!cfgOpts.isEmpty()) m.put("configOptions", cfgOpts);
        return m;
    }

    /** 重放历史中的一次工具调用（best-effort，参数解析失败时 rawInput 为空）。 */
    private void replayToolCall(SessionState s, Map<String, Object> call) {
        if (call == null) return;
        Map<String, Object> fn = Json.asMap(call.get("function"));
        String name = fn == null ? null : Json.asString(fn.get("name"));
        if (name == null || name.isBlank()) return;
        Map<String, Object> args = new LinkedHashMap<>();
        String rawArgs = fn == null ? null : Json.asString(fn.get("arguments"));
        if (rawArgs != null && !rawArgs.isBlank()) {
            try {
                Map<String, Object> parsed = Json.asMap(Json.parse(rawArgs));
                if (parsed != null) args = parsed;
            } catch (Exception ignore) { // 参数解析失败：rawInput 留空照样发摘要
            }
        }
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("sessionUpdate", "tool_call");
        u.put("toolCallId", "tc-" + s.toolCallSeq.getAndIncrement());
        u.put("name", name);
        u.put("title", name);
        u.put("kind", kindOf(name));
        u.put("status", "completed");
        u.put("rawInput", args);
        update(s.id, u);
    }

    /** 历史重放用的 session/update（user/agent message chunk）。 */
    private void chunk(String sessionId, String kind, String text) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("sessionUpdate", kind);
        u.put("content", Map.of("type", "text", "text", text));
        update(sessionId, u);
    }

    /**
     * session/close：与 session/cancel 同路取消在途 prompt 与待答反向请求，
     * 把会话移出注册表并关闭其 MCP 连接。未知会话 → -32602。
     */
    private Map<String, Object> sessionClose(Map<String, Object> params) {
        SessionState s = requireSession(params, "session/close");
        cancelSession(s);
        sessions.remove(s.id);
        closeSessionMcp(s);
        return Map.of();
    }

    /** 关闭会话自有的 MCP 连接。幂等。 */
    private static void closeSessionMcp(SessionState s) {
        McpBridge m = s.mcp;
        if (m != null) { try { m.close(); } catch (Exception ignore) {} s.mcp = null; }
    }

    /**
     * session/delete：取消在途 prompt、移出内存会话（关闭其 MCP 连接）并删除持久记录。
     * 记录不存在 → -32602；删除失败 → -32000。
     */
    private Map<String, Object> sessionDelete(Map<String, Object> params) {
        String sessionId = params == null ? null : Json.asString(params.get("sessionId"));
        boolean removed = false;
        if (sessionId != null) {
            SessionState live = sessions.remove(sessionId);
            if (live != null) {
                cancelSession(live);
                // 等在途 prompt 收尾（至多 30s，同取消看门狗）再关 MCP、删记录，免得它随后再写历史
                for (long end = System.currentTimeMillis() + 30_000; live.promptRunning.get() && System.currentTimeMillis() < end; )
                    LockSupport.parkNanos(50_000_000L);
                closeSessionMcp(live);
            }
            try {
                removed = store.delete(sessionId);
            } catch (IllegalStateException e) {
                throw new AcpError(-32000, "session/delete 落盘删除失败: " + e.getMessage());
            }
        }
        if (!removed) throw new AcpError(-32602, "Invalid params: session/delete 的会话记录不存在: " + sessionId);
        return Map.of();
    }

    /**
     * session/list：枚举持久记录。cwd 过滤按规范化后的路径精确比较；游标是十进制的偏移量。
     */
    private Map<String, Object> sessionList(Map<String, Object> params) {
        String cwdFilter = params == null ? null : Json.asString(params.get("cwd"));
        String cursor = params == null ? null : Json.asString(params.get("cursor"));
        int offset = 0;
        if (cursor != null && !cursor.isBlank()) {
            try {
                offset = Integer.parseInt(cursor);
            } catch (NumberFormatException e) {
                throw new AcpError(-32602, "Invalid params: cursor 非法（服务端从不回赠可解析外的游标）: " + cursor);
            }
        }
        String normalizedFilter = (cwdFilter == null || cwdFilter.isBlank()) ? null
                : Path.of(cwdFilter).toAbsolutePath().normalize().toString();
        List<Map<String, Object>> sessionsOut = new ArrayList<>();
        int skipped = 0;
        // 记录缺 cwd 的会话无法归属工作区，跳过。
        for (SessionStore.SessionMeta meta : store.list()) {
            if (meta.cwd() == null || meta.cwd().isBlank()) continue;
            if (normalizedFilter != null
                    && !Path.of(meta.cwd()).toAbsolutePath().normalize().toString().equals(normalizedFilter)) continue;
            if (skipped < offset) { skipped++; continue; }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sessionId", meta.id());
            m.put("cwd", meta.cwd());
            if (meta.title() != null && !meta.title().isBlank()) m.put("title", meta.title());
            sessionsOut.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sessions", sessionsOut);
        // 不分页：不回 nextCursor。
        return m;
    }

    private void cancelSession(SessionState s) {
        // 中断正在跑的 prompt 线程，并由看门狗每 500ms 重复 interrupt，最多 30s。
        s.cancelRequested.set(true);
        Thread promptThread = s.promptThread;
        if (promptThread != null && promptThread.isAlive()) {
            promptThread.interrupt();
            long deadline = System.currentTimeMillis() + 30_000;
            AtomicInteger n = new AtomicInteger();
            // prompt 结束、取消标记被清或超时后自取消
            final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
            self[0] = cancelWatchdog.scheduleWithFixedDelay(() -> {
                try {
                    if (!promptThread.isAlive() || !s.promptRunning.get() || !s.cancelRequested.get()
                            || System.currentTimeMillis() > deadline) { self[0].cancel(false); return; }
                    promptThread.interrupt(); // 避免 prompt 刚进入阻塞操作时错过中断
                } catch (Exception ignored) {}
            }, 500, 500, TimeUnit.MILLISECONDS);
        }
        // 只失败属于该会话的 pending 反向请求
        for (var e : pending.entrySet()) {
            if (e.getValue().sessionId().equals(s.id)) {
                pending.remove(e.getKey());
                e.getValue().future().completeExceptionally(new CancellationException("session cancelled"));
            }
        }
    }

    // ═══════════════════ session/prompt（同步 run）═══════════════════

    /**
     * session/prompt：整轮 agent 循环在本线程执行，事件经 eventSink 推 session/update，
     * 反向请求阻塞等响应。返回的 stopReason 按终态映射。
     *
     * <p>每次 prompt 新建 LlmClient/Tools（使用会话级 Config）。
     */
    private Map<String, Object> sessionPrompt(Map<String, Object> params) {
        String sessionId = params == null ? null : Json.asString(params.get("sessionId"));
        SessionState s = sessionId == null ? null : sessions.get(sessionId);
        if (s == null) throw new AcpError(-32602, "Invalid params: 未知会话 " + sessionId + "（先 session/new）");
        // 同一会话同时只允许一个 prompt：并发会竞写历史、错配审批队列与 promptThread。
        if (!s.promptRunning.compareAndSet(false, true)) {
            throw new AcpError(-32602, "该会话已有进行中的 prompt（等其完成或 session/cancel）");
        }
        s.promptThread = Thread.currentThread();
        try {
            s.cancelRequested.set(false); // 清除上一轮残留的取消标记
            String task = buildTaskText(s, Json.asList(params.get("prompt")));
            if (task.isBlank()) throw new AcpError(-32602, "Invalid params: prompt 无文本内容");
            Config cfg = s.config;
            // 固定本轮模型为会话当前模型（set_config_option 改写后下轮生效）
            String pinnedModel = cfg.model;
            LlmClient llm = new LlmClient(cfg, pinnedModel);
            Tools tools = new Tools(cfg);
            // MCP 连接懒建立、跨 prompt 复用
            McpBridge mcp = s.mcp;
            if (mcp == null) {
                synchronized (s) {
                    if (s.mcp == null) {
                        s.mcp = McpBridge.connect(cfg.mcpConfigPath(), s.mcpServers,
                                Duration.ofSeconds(Math.max(30, cfg.mcpTimeoutSec)),
                                Duration.ofSeconds(cfg.mcpTimeoutSec));
                    }
                    mcp = s.mcp;
                }
            }
            tools.setMcpBridge(mcp);
            try {
                Agent agent = new Agent(cfg, llm, tools, store, eventSink(s));
                agent.setHooks(Hooks.load(cfg));
                agent.setToolApprover((tool, args) -> approve(s, tool, args));
                agent.setHaltChecker(() -> s.cancelRequested.get());
                Agent.Result r = agent.run(new Agent.Request(task, s.id));
                String stopReason;
                if (s.cancelRequested.get()) stopReason = "cancelled";
                else if (r.status() == ExitCodes.OK) stopReason = "end_turn";
                else if (r.exhausted()) stopReason = "max_turn_requests";
                else stopReason = "refusal";
                // 上下文占用：末轮 promptTokens 作为已用量，在响应之前发出。
                int used = llm.lastPromptTokens();
                if (used > 0) {
                    Map<String, Object> uu = new LinkedHashMap<>();
                    uu.put("sessionUpdate", "usage_update");
                    uu.put("used", used);
                    uu.put("size", cfg.contextWindow);
                    update(s.id, uu);
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("stopReason", stopReason);
                Map<String, Object> usage = new LinkedHashMap<>();
                usage.put("promptTokens", r.promptTokens());
                usage.put("completionTokens", r.completionTokens());
                usage.put("rounds", r.rounds());
                m.put("usage", usage);
                return m;
            } finally {
                // prompt 级资源在此收尾；MCP 连接属会话级，由 session/close 与 session/delete 关闭。
                tools.closeAux();
            }
        } finally { // 任何出口都解锁并撤销登记，避免会话永久锁死
            s.promptThread = null;
            s.promptRunning.set(false);
        }
    }

    // ═══════════════════ 通知 ═══════════════════

    private void handleNotification(String method, Map<String, Object> params) {
        if (!"session/cancel".equals(method)) return;
        String sessionId = params == null ? null : Json.asString(params.get("sessionId"));
        SessionState s = sessionId == null ? null : sessions.get(sessionId);
        // 通知无法回响应；缺失或未知会话静默忽略。
        if (s == null) return;
        cancelSession(s);
    }

    // ═══════════════════ 工具审批（session/request_permission）═══════════════════

    /**
     * 工具审批：按 {@link PermissionGate} 分级——低风险直接放行；其余在 readOnly/plan 下拒绝、
     * yolo 下放行、ask 下转客户端审批。审批失败一律 fail-closed。返回 null 表示放行，否则为拒绝说明。
     */
    private String approve(SessionState s, String tool, Map<String, Object> args) {
        // 规则或钩子先行裁决的调用不会走到这里：跳过它们留下的 id，取与本调用相符的那个
        String toolCallId = null;
        for (QueuedCall q; toolCallId == null && (q = s.approvalQueue.pollFirst()) != null; ) {
            if (q.tool().equals(tool) && q.args().equals(args == null ? Map.of() : args)) toolCallId = q.id();
        }
        PermissionGate.Level lvl = PermissionGate.level(tool);
        if (lvl == PermissionGate.Level.LOW) return null;
        String hint = PermissionGate.levelHint(tool);
        if (s.config.readOnly || MODE_PLAN.equals(s.modeId)) {
            return "[denied] 工具 '" + tool + "'（" + hint + "）在只读模式（plan/readOnly）下被拒绝——硬边界不经客户端审批。";
        }
        if (MODE_YOLO.equals(s.modeId)) return null;
        if (s.denyAlways.contains(tool)) {
            return "[denied] 工具 '" + tool + "'（" + hint + "）被拒绝（本会话已选「总是拒绝」）。";
        }
        if (s.allowAlways.contains(tool)) return null;
        // 四档选项：allow_once/allow_always→放行；reject_once→本次拒；
        // reject_always→本会话内该工具后续调用直接拒绝。
        Map<String, Object> toolCall = new LinkedHashMap<>();
        toolCall.put("toolCallId", toolCallId == null ? "tc-unknown" : toolCallId);
        toolCall.put("title", tool);
        toolCall.put("kind", kindOf(tool));
        toolCall.put("status", "pending");
        toolCall.put("rawInput", args == null ? Map.of() : args);
        List<Map<String, Object>> options = List.of(
                option("allow-once", "允许一次", "allow_once"),
                option("allow-always", "总是允许（本会话内对 " + tool + " 不再询问）", "allow_always"),
                option("reject-once", "拒绝", "reject_once"),
                option("reject-always", "总是拒绝（本会话内对 " + tool + " 直接拒绝）", "reject_always"));
        Map<String, Object> reqParams = new LinkedHashMap<>();
        reqParams.put("sessionId", s.id); reqParams.put("toolCall", toolCall); reqParams.put("options", options);
        Map<String, Object> resp;
        try {
            resp = callClient(s.id, "session/request_permission", reqParams);
        } catch (Throwable t) {
            // 审批请求失败（超时、取消、客户端错误）一律按拒绝处理，agent 循环继续。
            return "[denied] 工具 '" + tool + "'（" + hint
                    + "）被拒绝：权限请求未获客户端批准（" + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : ": " + t.getMessage()) + "；fail-closed）。 ";
        }
        Map<String, Object> outcome = resp == null ? null : Json.asMap(resp.get("outcome"));
        if (outcome == null) return "[denied] 工具 '" + tool + "'（" + hint + "）被拒绝：客户端权限响应缺 outcome。";
        Object kind = outcome.get("outcome");
        if (!"selected".equals(kind)) return "[denied] 工具 '" + tool + "'（" + hint + "）被拒绝：用户取消了权限请求。";
        String optionId = Json.asString(outcome.get("optionId"));
        return switch (optionId == null ? "" : optionId) {
            case "allow-once" -> null;
            case "allow-always" -> { s.allowAlways.add(tool); yield null; }
            case "reject-always" -> { s.denyAlways.add(tool); yield "[denied] 工具 '" + tool + "'（" + hint + "）被拒绝（用户选择「总是拒绝」）。"; }
            default -> "[denied] 工具 '" + tool + "'（" + hint + "）被客户端拒绝（ACP session/request_permission" + (optionId == null ? "" : ": " + optionId) + "）。";
        };
    }

    private static Map<String, Object> option(String id, String name, String kind) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("optionId", id); o.put("name", name); o.put("kind", kind);
        return o;
    }

    /** 工具 → ACP ToolKind：客户端据此渲染图标/分类。 */
    private static String kindOf(String tool) {
        if (tool == null) return "other";
        return switch (tool) {
            case "read_file", "list_dir" -> "read";
            case "search_files" -> "search";
            case "write_file", "edit_file" -> "edit";
            case "delete_file" -> "delete";
            case "move_file" -> "move";
            case "run_cmd", "run_bg", "ssh_exec", "job_kill", "subagent_kill" -> "execute";
            case "web_open", "web_text", "web_url", "web_eval", "web_screenshot" -> "fetch";
            default -> "other";
        };
    }

    /**
     * 文件类工具的路径参数 → ACP ToolCallLocation，供编辑器跳转到文件。
     * 相对路径按会话 cwd 解析；非文件类工具无 locations。
     */
    static List<Map<String, Object>> locationsOf(String tool, Map<String, Object> args, Path cwd) {
        if (args == null || args.isEmpty()) return List.of();
        boolean fileTool = switch (tool == null ? "" : tool) {
            case "read_file", "list_dir", "search_files", "write_file", "edit_file",
                 "delete_file", "move_file" -> true;
            default -> false;
        };
        if (!fileTool) return List.of();
        List<Map<String, Object>> out = new ArrayList<>();
        for (String key : List.of("path", "from", "to")) {
            Object v = args.get(key);
            if (!(v instanceof String p) || p.isBlank()) continue;
            try {
                Path abs = Path.of(p).isAbsolute() ? Path.of(p) : cwd.resolve(p);
                Map<String, Object> loc = new LinkedHashMap<>();
                loc.put("path", abs.toAbsolutePath().normalize().toString());
                out.add(loc);
            } catch (Exception ignore) { /* 非法路径跳过 */ }
        }
        return out;
    }

    // ═══════════════════ session/new 参数解析 ═══════════════════

    private Path requireCwd(Map<String, Object> params) {
        String cwd = params == null ? null : Json.asString(params.get("cwd"));
        if (cwd == null || cwd.isBlank()) throw new AcpError(-32602, "Invalid params: 需要 cwd（会话工作目录）");
        Path cwdPath;
        try { cwdPath = Path.of(cwd).toAbsolutePath().normalize(); }
        catch (Exception e) { throw new AcpError(-32602, "Invalid params: cwd 无法解析: " + cwd); }
        if (!Files.isDirectory(cwdPath)) throw new AcpError(-32602, "Invalid params: cwd 不存在或不是目录: " + cwd);
        return cwdPath;
    }

    /** additionalDirectories（绝对路径数组）→ 额外允许目录；每项须为已存在的目录。 */
    private List<String> parseAdditionalDirectories(Map<String, Object> params) {
        List<Object> raw = params == null ? null : Json.asList(params.get("additionalDirectories"));
        if (raw == null || raw.isEmpty()) return List.of();
        List<String> out = new ArrayList<>();
        for (Object o : raw) {
            String d = Json.asString(o);
            if (d == null || d.isBlank()) throw new AcpError(-32602, "Invalid params: additionalDirectories 条目须为非空路径字符串");
            Path p;
            try {
                p = Path.of(d);
            } catch (Exception e) {
                throw new AcpError(-32602, "Invalid params: additionalDirectories 条目无法解析: " + d);
            }
            if (!p.isAbsolute()) throw new AcpError(-32602, "Invalid params: additionalDirectories 条目须为绝对路径: " + d);
            if (!Files.isDirectory(p.toAbsolutePath().normalize())) {
                throw new AcpError(-32602, "Invalid params: additionalDirectories 条目不存在或不是目录: " + d);
            }
            out.add(p.toAbsolutePath().normalize().toString());
        }
        return out;
    }

    /**
     * mcpServers → 连接规格。type=="http" → HTTP 传输（url 仅允许 http(s)，headers 为对象）；
     * type 缺失或 "stdio" → stdio（command 须为绝对路径，env 可为对象或 [{name,value}] 列表）；
     * 其余 type（如 sse）拒绝。env/header 名禁空、禁 '='、禁 NUL，header 名大小写不敏感去重。
     */
    private List<McpBridge.ServerSpec> parseMcpServers(Map<String, Object> params) {
        List<Object> raw = params == null ? null : Json.asList(params.get("mcpServers"));
        if (raw == null || raw.isEmpty()) return List.of();
        List<McpBridge.ServerSpec> out = new ArrayList<>();
        for (Object o : raw) {
            Map<String, Object> m = Json.asMap(o);
            if (m == null) throw new AcpError(-32602, "Invalid params: mcpServers 条目须为对象");
            String type = Json.asString(m.get("type"));
            String name = Json.asString(m.get("name"));
            if (name == null || name.isBlank()) throw new AcpError(-32602, "Invalid params: mcpServers 条目需要 name");
            if (type != null && "http".equalsIgnoreCase(type.trim())) {
                String url = Json.asString(m.get("url"));
                if (url == null || url.isBlank()) throw new AcpError(-32602, "Invalid params: type=http 的 MCP server 需要 url");
                String lowerUrl = url.trim().toLowerCase(Locale.ROOT);
                if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
                    throw new AcpError(-32602, "Invalid params: MCP server url 仅支持 http(s) 协议: " + url);
                }
                Map<String, String> headers = new LinkedHashMap<>();
                Set<String> headerNames = new HashSet<>();
                if (Json.asMap(m.get("headers")) != null) for (var h : Json.asMap(m.get("headers")).entrySet()) {
                    String hn = h.getKey() == null ? "" : h.getKey().trim();
                    checkMcpKey(hn, "header 名");
                    // HTTP 头名大小写不敏感，按小写去重
                    if (!headerNames.add(hn.toLowerCase(Locale.ROOT))) {
                        throw new AcpError(-32602, "Invalid params: MCP server header 名重复（大小写不敏感）: " + hn);
                    }
                    String hv = h.getValue() == null ? "" : String.valueOf(h.getValue());
                    if (hv.indexOf('\u0000') >= 0) throw new AcpError(-32602, "Invalid params: MCP server header 值不得含 NUL: " + hn);
                    headers.put(hn, hv);
                }
                out.add(new McpBridge.ServerSpec(name, null, List.of(), Map.of(), "http", url, headers));
                continue;
            }
            if (type != null && !type.isBlank() && !"stdio".equalsIgnoreCase(type.trim())) {
                throw new AcpError(-32602, "Invalid params: 仅支持 stdio 与 http MCP server（sse 已在 mcpCapabilities 如实声明不支持）: type=" + type);
            }
            String command = Json.asString(m.get("command"));
            if (command == null || command.isBlank()) throw new AcpError(-32602, "Invalid params: stdio MCP server 需要 name 与 command");
            // stdio command 须为绝对路径
            try {
                if (!Path.of(command.trim()).isAbsolute()) {
                    throw new AcpError(-32602, "Invalid params: stdio MCP server 的 command 必须是绝对路径: " + command);
                }
            } catch (InvalidPathException e) {
                throw new AcpError(-32602, "Invalid params: stdio MCP server 的 command 非法: " + command);
            }
            List<String> args = new ArrayList<>();
            if (m.get("args") instanceof List<?> l) for (Object a : l) if (a != null) args.add(String.valueOf(a));
            Map<String, String> env = new LinkedHashMap<>();
            if (Json.asMap(m.get("env")) != null) {
                // 形态一：对象
                for (var e : Json.asMap(m.get("env")).entrySet()) {
                    checkMcpKey(e.getKey() == null ? "" : e.getKey().trim(), "env 名");
                    String ev = e.getValue() == null ? "" : String.valueOf(e.getValue());
                    if (ev.indexOf('\u0000') >= 0) throw new AcpError(-32602, "Invalid params: MCP server env 值不得含 NUL: " + e.getKey());
                    env.put(e.getKey() == null ? "" : e.getKey().trim(), ev);
                }
            } else if (m.get("env") instanceof List<?> pairs) {
                // 形态二：[{name,value}] 列表；缺 name 的条目跳过
                for (Object p : pairs) {
                    Map<String, Object> pm = Json.asMap(p);
                    if (pm == null || pm.get("name") == null) continue;
                    String en = String.valueOf(pm.get("name")).trim();
                    checkMcpKey(en, "env 名");
                    env.put(en, pm.get("value") == null ? "" : String.valueOf(pm.get("value")));
                }
            }
            out.add(new McpBridge.ServerSpec(name, command, args, env));
        }
        return out;
    }

    /** MCP env/header 名禁空、禁含 '='、禁含 NUL。 */
    private static void checkMcpKey(String key, String what) {
        if (key == null || key.isBlank()) throw new AcpError(-32602, "Invalid params: MCP server " + what + "不得为空");
        if (key.indexOf('=') >= 0) throw new AcpError(-32602, "Invalid params: MCP server " + what + "不得含 '=': " + key);
        if (key.indexOf('\u0000') >= 0) throw new AcpError(-32602, "Invalid params: MCP server " + what + "不得含 NUL: " + key);
    }

    // ═══════════════════ prompt blocks → 任务文本 ═══════════════════

    /** ContentBlock[] → 任务文本：text 直接拼接；resource 嵌入文本或按链接读取；resource_link 按 file: 读取；其余类型标注不支持。 */
    private String buildTaskText(SessionState s, List<Object> blocks) {
        StringBuilder sb = new StringBuilder();
        if (blocks == null) return "";
        for (Object b : blocks) {
            Map<String, Object> block = Json.asMap(b);
            if (block == null) continue;
            String type = Json.asString(block.get("type"));
            switch (type == null ? "" : type) {
                case "text" -> {
                    String text = Json.asString(block.get("text"));
                    if (text != null) { if (sb.length() > 0) sb.append('\n'); sb.append(text); }
                }
                case "resource" -> { // EmbeddedResource：有文本则带标注拼入，否则按 uri 读取
                    Map<String, Object> res = Json.asMap(block.get("resource"));
                    String text = res == null ? null : Json.asString(res.get("text"));
                    String uri = res == null ? null : Json.asString(res.get("uri"));
                    if (text != null) {
                        sb.append("\n[嵌入资源").append(uri == null ? "" : " " + uri).append("]\n")
                                .append(text).append('\n');
                    } else if (uri != null) {
                        sb.append(resolveResourceLink(s, uri, uri));
                    }
                }
                case "resource_link" -> {
                    String uri = Json.asString(block.get("uri"));
                    String name = Json.asString(block.get("name"));
                    if (uri != null) sb.append(resolveResourceLink(s, uri, name == null ? uri : name));
                }
                default -> // image/audio 等未宣告的类型：标注不支持
                        sb.append("\n[不支持的 prompt 内容类型: ").append(type).append("（promptCapabilities 已声明仅 text/embeddedContext）]\n");
            }
        }
        return sb.toString().trim();
    }

    /** 资源链接 → 任务文本：file: 读取内容，其他 scheme 不抓取只标注。 */
    private String resolveResourceLink(SessionState s, String uri, String name) {
        if (!uri.startsWith("file://")) {
            return "\n[外部资源未抓取: " + uri + "（moe-coding 不主动抓取非 file 资源）]\n";
        }
        final String path;
        try {
            path = Path.of(new URI(uri)).toString();
        } catch (Exception e) {
            return "\n[资源 uri 无法解析: " + uri + "]\n";
        }
        try {
            String content = fsReadText(s, path);
            return "\n[资源 " + name + "]\n" + content + "\n";
        } catch (Throwable t) { // 读取失败只标注，不中断 prompt
            return "\n[资源读取失败 " + name + ": " + t.getMessage() + "]\n";
        }
    }

    private String fsReadText(SessionState s, String path) throws Exception {
        if (clientCaps.fsRead()) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("sessionId", s.id); p.put("path", path);
            Map<String, Object> resp = callClient(s.id, "fs/read_text_file", p);
            Object content = resp == null ? null : resp.get("content");
            if (content == null) throw new IllegalStateException("客户端 fs/read_text_file 响应缺 content");
            return String.valueOf(content);
        }
        return localReadText(s.config, s.cwd, path);
    }

    private String fsWriteText(SessionState s, String path, String content) throws Exception {
        if (clientCaps.fsWrite()) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("sessionId", s.id); p.put("path", path); p.put("content", content);
            callClient(s.id, "fs/write_text_file", p);
            return null;
        }
        localWriteText(s.config, s.cwd, path, content);
        return null;
    }

    /** 本地降级读（限允许目录内），客户端无 fs 读能力时使用。 */
    static String localReadText(Config cfg, Path cwd, String path) throws Exception {
        Path resolved = resolveControlled(cfg, cwd, path);
        if (!Files.isRegularFile(resolved)) throw new IllegalStateException("文件不存在: " + path);
        String text = Files.readString(resolved, StandardCharsets.UTF_8);
        if (text.length() > READ_MAX) {
            text = text.substring(0, READ_MAX) + "\n...（内容超长已截断到 " + READ_MAX + " 字符）";
        }
        return text;
    }

    /** 本地降级写（限允许目录内），客户端无 fs 写能力时使用。 */
    static void localWriteText(Config cfg, Path cwd, String path, String content) throws Exception {
        Path resolved = resolveControlled(cfg, cwd, path);
        if (resolved.getParent() != null) Files.createDirectories(resolved.getParent());
        Files.writeString(resolved, content, StandardCharsets.UTF_8);
    }

    private static Path resolveControlled(Config cfg, Path cwd, String path) {
        Path p = Path.of(path);
        Path abs = p.isAbsolute() ? p.normalize() : cwd.resolve(p).normalize();
        for (Path allowed : cfg.allowedDirs()) {
            if (abs.startsWith(allowed)) return abs;
        }
        throw new IllegalStateException("路径不在允许目录内（会话 cwd / --add-dir）: " + path);
    }

    // ═══════════════════ AgentEvent → session/update ═══════════════════

    private Agent.EventSink eventSink(SessionState s) {
        return e -> {
            switch (e.type()) {
                case "token" -> update(s.id, Map.of(
                        "sessionUpdate", "agent_message_chunk",
                        "content", Map.of("type", "text", "text", e.content() == null ? "" : e.content())));
                case "thinking" -> {
                    // 只转发增量 thinking
                    if (e.data() != null && Boolean.TRUE.equals(e.data().get("delta")) && e.content() != null) {
                        update(s.id, Map.of(
                                "sessionUpdate", "agent_thought_message_chunk",
                                "content", Map.of("type", "text", "text", e.content())));
                    }
                }
                case "tool" -> {
                    String tcId = "tc-" + s.toolCallSeq.getAndIncrement();
                    Map<String, Object> args = (e.data() == null) ? Map.of() :
                            (Json.asMap(e.data().get("args")) == null ? Map.of() : Json.asMap(e.data().get("args")));
                    s.approvalQueue.addLast(new QueuedCall(tcId, e.tool(), args)); // 供随后的审批请求取用
                    s.resultQueue.addLast(tcId);   // 供随后的工具结果配对
                    Map<String, Object> u = new LinkedHashMap<>();
                    u.put("sessionUpdate", "tool_call");
                    u.put("toolCallId", tcId);
                    u.put("name", e.tool());
                    u.put("title", e.tool());
                    u.put("kind", kindOf(e.tool()));
                    u.put("status", "in_progress");
                    u.put("rawInput", args);
                    List<Map<String, Object>> locations = locationsOf(e.tool(), args, s.cwd);
                    if (!locations.isEmpty()) u.put("locations", locations);
                    update(s.id, u);
                }
                case "result" -> {
                    // 工具结果：按 FIFO 取配对的 toolCallId 发 tool_call_update；队列空则丢弃。
                    String tcId = s.resultQueue.pollFirst();
                    if (tcId == null) break;
                    boolean rejected = e.data() != null && Boolean.TRUE.equals(e.data().get("rejected"));
                    String text = e.content() == null ? "" : e.content();
                    if (text.length() > TOOL_OUTPUT_MAX) text = text.substring(0, TOOL_OUTPUT_MAX) + "\n...（输出已截断）";
                    Map<String, Object> contentBlock = new LinkedHashMap<>();
                    contentBlock.put("type", "content");
                    contentBlock.put("content", Map.of("type", "text", "text", text));
                    Map<String, Object> u = new LinkedHashMap<>();
                    u.put("sessionUpdate", "tool_call_update");
                    u.put("toolCallId", tcId);
                    u.put("status", rejected ? "failed" : "completed");
                    u.put("content", List.of(contentBlock));
                    update(s.id, u);
                }
                case "error" -> update(s.id, Map.of(
                        "sessionUpdate", "agent_message_chunk",
                        "content", Map.of("type", "text", "text", "✗ " + (e.content() == null ? "" : e.content()))));
                default -> { /* 其他事件不映射到协议 */ }
            }
        };
    }

    // ═══════════════════ 帧写出 ═══════════════════

    /** JSON-RPC 协议层错误帧；id 无法识别时为 null。 */
    private Map<String, Object> protocolError(Object id, int code, String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code); err.put("message", message);
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("jsonrpc", "2.0"); f.put("id", id); f.put("error", err);
        return f;
    }

    /**
     * JSON-RPC 批量处理：请求与通知在分发池并发执行，响应合并后一次写出
     * （只有一个响应时写单个对象）。非对象成员回 -32600。
     */
    private void handleBatch(List<?> batch) {
        if (batch.isEmpty()) {
            write(protocolError(null, -32600, "Invalid Request: empty batch"));
            return;
        }
        List<Map<String, Object>> responses = new ArrayList<>();
        List<Future<?>> futures = new ArrayList<>();
        for (Object member : batch) {
            if (!(member instanceof Map<?, ?>)) {
                responses.add(protocolError(null, -32600, "Invalid Request"));
                continue;
            }
            @SuppressWarnings("unchecked") Map<String, Object> msg = (Map<String, Object>) member;
            Object id = msg.get("id");
            Object methodObj = msg.get("method");
            if (methodObj == null) { // 客户端对反向调用的响应
                if (id != null) {
                    PendingCall pc = pending.remove(String.valueOf(id));
                    if (pc != null) {
                        Object err = msg.get("error");
                        if (err != null) pc.future().completeExceptionally(
                                new IllegalStateException("客户端返回错误: " + LlmClient.toJson(err)));
                        else pc.future().complete(Json.asMap(msg.get("result")));
                    }
                }
                continue;
            }
            if (id == null) {
                // 通知：不产生响应
                Map<String, Object> params = Json.asMap(msg.get("params"));
                String method = String.valueOf(methodObj);
                futures.add(pool.submit(() -> handleNotification(method, params)));
                continue;
            }
            Map<String, Object> params = Json.asMap(msg.get("params"));
            String method = String.valueOf(methodObj);
            futures.add(pool.submit(() -> {
                try {
                    return respondFrame(id, handleRequest(method, params), null);
                } catch (AcpError e) {
                    return respondFrame(id, null, e.toJson());
                } catch (Throwable t) {
                    return respondFrame(id, null, errorJson(-32603,
                            t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
                }
            }));
        }
        for (int i = 0; i < futures.size(); i++) {
            try {
                Object got = futures.get(i).get();
                if (got instanceof Map<?, ?> m) {
                    @SuppressWarnings("unchecked") Map<String, Object> r = (Map<String, Object>) m;
                    responses.add(r);
                }
            } catch (Exception e) {
                responses.add(respondFrame(null, null,
                        errorJson(-32603, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())));
            }
        }
        if (!responses.isEmpty()) {
            Object envelope = responses.size() == 1 ? responses.get(0) : responses;
            writeRaw(envelope);
        }
    }

    private Map<String, Object> respondFrame(Object id, Map<String, Object> result, Map<String, Object> error) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("jsonrpc", "2.0"); f.put("id", id);
        if (error != null) f.put("error", error); else f.put("result", result);
        return f;
    }

    private void respond(Object id, Map<String, Object> result, Map<String, Object> error) {
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("jsonrpc", "2.0"); resp.put("id", id);
        if (error != null) resp.put("error", error); else resp.put("result", result);
        write(resp);
    }

    private void update(String sessionId, Map<String, Object> update) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("sessionId", sessionId);
        params.put("update", update);
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("jsonrpc", "2.0"); n.put("method", "session/update"); n.put("params", params);
        write(n);
    }

    /** 反向调用（server→client 请求）：阻塞等待客户端响应，超时或出错时抛异常。 */
    private Map<String, Object> callClient(String sessionId, String method, Map<String, Object> params) throws Exception {
        String id = "srv-" + outIds.getAndIncrement();
        var fut = new CompletableFuture<Map<String, Object>>();
        pending.put(id, new PendingCall(sessionId, fut)); // 记下 sessionId，cancel 时只失败本会话的请求
        try {
            Map<String, Object> req = new LinkedHashMap<>();
            req.put("jsonrpc", "2.0"); req.put("id", id); req.put("method", method); req.put("params", params);
            write(req);
            return fut.get(CLIENT_CALL_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (TimeoutException te) {
            throw new IllegalStateException("客户端响应超时（" + CLIENT_CALL_TIMEOUT_SEC + "s）: " + method);
        } catch (ExecutionException ee) {
            // 抛出 completeExceptionally 的原异常，而非 ExecutionException 包装
            Throwable c = ee.getCause() == null ? ee : ee.getCause();
            if (c instanceof Exception ex) throw ex;
            throw new IllegalStateException(String.valueOf(c));
        } finally {
            pending.remove(id); // 任何出口都移除，避免遗留 future
        }
    }

    // ═══════════════════ I/O ═══════════════════

    private void write(Map<String, Object> frame) { writeRaw(frame); }

    /** stdout 写出：所有帧共享一把锁，每帧一行并立即 flush。 */
    private void writeRaw(Object frame) {
        String line = LlmClient.toJson(frame);
        synchronized (OUT_LOCK) {
            out.println(line);
            out.flush();
        }
    }

    private static Map<String, Object> errorJson(int code, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("code", code); e.put("message", message);
        return e;
    }

    /** 转成 JSON-RPC error 响应的失败。 */
    private static final class AcpError extends RuntimeException {
        final int code;
        AcpError(int code, String message) { super(message); this.code = code; }
        Map<String, Object> toJson() { return errorJson(code, getMessage()); }
    }

    // ═══════════════════ 会话级 Config 派生 ═══════════════════

    /**
     * 由基线配置与会话 cwd 派生会话级 Config：继承接口、模型与各项上限，
     * 工作目录为会话 cwd，mode 为 auto。
     */
    static Config deriveSessionConfig(Config base, String cwd) {
        return deriveSessionConfig(base, cwd, List.of());
    }

    /** 同上，并把 additionalDirectories 追加到基线 --add-dir 之后。 */
    static Config deriveSessionConfig(Config base, String cwd, List<String> additionalDirectories) {
        Config c = new Config();
        // 接口/模型跟随基线
        c.baseUrl = base.baseUrl; c.apiKey = base.apiKey; c.model = base.model;
        // 基线上限
        c.maxTurns = base.maxTurns; c.toolResultMax = base.toolResultMax;
        c.mcpTimeoutSec = base.mcpTimeoutSec; c.lspTimeoutSec = base.lspTimeoutSec; c.lspConfig = base.lspConfig;
        c.toolConcurrency = base.toolConcurrency; c.parallelWrites = base.parallelWrites; c.toolTimeoutSec = base.toolTimeoutSec;
        c.repeatThreshold = base.repeatThreshold;
        c.priceInPerMtok = base.priceInPerMtok; c.priceOutPerMtok = base.priceOutPerMtok; c.cmdTimeoutSec = base.cmdTimeoutSec;
        c.contextBudget = base.contextBudget; c.contextWindow = base.contextWindow; c.readOnly = base.readOnly;
        // 会话 cwd 即工作区
        c.workdir = cwd; c.mode = "auto";
        // 基线 --add-dir 加会话级追加目录
        c.addDirs = new ArrayList<>(base.addDirs);
        if (additionalDirectories != null) c.addDirs.addAll(additionalDirectories);
        c.skillsDirs = new ArrayList<>(base.skillsDirs);
        c.extraSystemPrompt = base.extraSystemPrompt;
        c.mock = base.mock;
        c.thinking = base.thinking;
        c.agentName = base.agentName;
        c.agentFileContent = base.agentFileContent;
        c.apiKeySource = base.apiKeySource;
        c.candidates = new ArrayList<>(base.candidates);
        c.autoChain = base.autoChain;
        c.providerId = base.providerId;
        c.providerSource = base.providerSource;
        c.modelExplicit = base.modelExplicit;
        c.gpgSign = base.gpgSign;
        // 沙箱、权限规则、钩子、停滞阈值、LLM 重试与摘要压缩同样跟随基线
        c.sandbox = base.sandbox; c.permissionsConfig = base.permissionsConfig; c.hooksConfig = base.hooksConfig;
        c.stallThreshold = base.stallThreshold;
        c.llmRetryMaxAttempts = base.llmRetryMaxAttempts; c.llmRetryBaseDelayMs = base.llmRetryBaseDelayMs;
        c.summaryCompaction = base.summaryCompaction; c.summaryTimeoutSec = base.summaryTimeoutSec;
        return c;
    }
}
