/*
 * Reads MCP server definitions from a JSON config file and from code, connects to each one over
 * stdio or Streamable HTTP, and registers every listed tool as a function schema named
 * mcp__<server>__<tool>. The connect overloads all reach one method that merges the specs, then
 * calls connectOne for each server; connectOne fills the shared clients, index and schemas maps.
 * Later, call resolves a prefixed name through index to a client and a tool name, and runs it
 * under a per-bridge lock with a timeout. Load and connect failures go into errors instead of
 * stopping the other servers. close shuts all clients and empties the registries.
 */
package cn.telvelin.coding.mcp;

import cn.telvelin.coding.json.Json;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper;
import io.modelcontextprotocol.spec.McpClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import tools.jackson.databind.json.JsonMapper;

/**
 * Minimal MCP 客户端桥：把外部 MCP 服务器暴露的工具，包装成主回环可直接调用的动作。
 *
 * <p><b>配置：</b>读取 mcp.json，格式遵循 MCP 社区惯例：
 * <pre>{@code
 * { "servers": { "fs": { "command": "node", "args": ["x.js"], "env": {"K":"v"} } } }
 * }</pre>
 * 也兼容顶层直接是 server 映射（省掉 "servers" 包裹）。
 *
 * <p><b>工具命名：</b>外部工具统一加前缀 {@code mcp__<server>__<tool>}，与内置工具区分。
 *
 * <p><b>安全/降级：</b>任何 server 连接或调用失败都不会崩主进程——错误捕获后记录，回环继续。
 */
public final class McpBridge implements AutoCloseable {

    /**
     * Start of every registered name: connectOne builds PREFIX + server + "__" + tool, so server
     * fs with tool read becomes mcp__fs__read.
     */
    public static final String PREFIX = "mcp__";

    /** 一个 MCP server 定义（stdio 型：本地 command 启动；HTTP 型：经 Streamable HTTP 连远端）。 */
    public record ServerSpec(
            String name, String command, List<String> args, Map<String, String> env,
            String type, String url, Map<String, String> headers) {

        /** 兼容旧四参构造（stdio）。 */
        public ServerSpec(String name, String command, List<String> args, Map<String, String> env) {
            // Delegates with type "stdio", no url and an empty header map, so isHttp is false and
            // connectOne builds a stdio transport.
            this(name, command, args, env, "stdio", null, Map.of());
        }

        /** 是否为 HTTP 远端型。 */
        public boolean isHttp() {
            // A null type counts as empty, so only "http" after trimming, in any case (for example
            // " Http "), selects HTTP; anything else, null included, means stdio.
            return "http".equalsIgnoreCase(type == null ? "" : type.trim());
        }
    }

    /**
     * One Jackson-backed mapper shared by every transport this class builds, stdio and HTTP alike.
     */
    private static final McpJsonMapper JSON_MAPPER =
            new JacksonMcpJsonMapper(JsonMapper.builder().build());

    /**
     * Server name to client; a server is stored only after both initialize and listTools
     * succeeded.
     */
    private final Map<String, McpSyncClient> clients = new LinkedHashMap<>();
    /**
     * Each value is a two-element array of server name and the tool's own name, which call uses to
     * pick the client and build the request.
     */
    private final Map<String, String[]> index = new LinkedHashMap<>(); // prefixed -> [server, tool]
    private final List<Map<String, Object>> schemas = new ArrayList<>();
    /**
     * Appended to by loadSpecs and connectOne; callers read a copy through errors().
     */
    private final List<String> errors = new ArrayList<>();
    /** 单次工具调用超时；MCP 服务端挂住不回时，超时放弃而非无界阻塞。 */
    private Duration callTimeout = Duration.ofSeconds(30);

    /* MCP 调用**串行**：经 callLock 逐个执行，在守护线程池中运行，仅外层包 Future.get 超时。 */
    private final Object callLock = new Object();
    /**
     * Static, so all bridges share this pool; the cached pool reuses idle threads and creates new
     * ones when none is free.
     */
    private static final ExecutorService CALL_POOL =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "mcp-call");
                // Daemon threads, so a call still running after its timeout does not keep the JVM
                // alive.
                t.setDaemon(true);
                return t;
            });

    /* MCP SDK 与 reactor 的 slf4j 日志默认压到 warn，静默掉噪音；
     * 调试时设环境变量 MOE_CODING_MCP_DEBUG 看原始输出。 */
    static {
        // Runs once when the class loads, before this class builds any client.
        if (System.getenv("MOE_CODING_MCP_DEBUG") == null) {
            System.setProperty("org.slf4j.simpleLogger.log.io.modelcontextprotocol", "warn");
            System.setProperty("org.slf4j.simpleLogger.log.reactor", "warn");
        }
    }

    /** 最近一次 server stderr 行（非调试模式下 stderr 被静默集中记下）。 */
    private String lastServerStderr;

    /**
     * Private; instances come only from empty() or the connect overloads.
     */
    private McpBridge() {
    }

    public static McpBridge empty() {
        // A bridge with no servers: isEmpty is true, handles rejects every name, and call reports
        // an unregistered tool.
        return new McpBridge();
    }

    /**
     * 从工作区 mcp.json 解析并连接所有 server（拿工具清单）。单个 server 连接失败仅跳过并
     * 记入 {@link #errors()}，不影响其余。
     *
     * <p>{@code timeout} 同时作为**连接超时**与**单次工具调用超时**，超时即放弃并返回超时错误。
     *
     * @param configFile mcp.json 路径；为 null 或不存在则返回空桥
     * @param timeout    连接超时（初始化阶段至少 10s）
     */
    public static McpBridge connect(Path configFile, Duration timeout) {
        // Uses the same duration for both; connectOne still raises the init timeout to at least
        // 10s, so 3s becomes 10s for init but stays 3s per request.
        return connect(configFile, timeout, timeout);
    }

    /** 分别指定连接超时与调用超时。 */
    public static McpBridge connect(Path configFile, Duration connectTimeout, Duration callTimeout) {
        // No servers from code, so only the file contributes.
        return connect(configFile, List.of(), connectTimeout, callTimeout);
    }

    /**
     * 从代码 + mcp.json 解析并连接所有 server（拿工具清单）。<b>代码优先生效</b>：同名 server
     * 时代码覆盖文件（文件里同名的被丢弃）；其余并集。单个 server 连接失败仅跳过并记入
     * {@link #errors()}，不影响其余。
     *
     * @param configFile      mcp.json 路径；为 null 或不存在则只用 {@code explicitServers}
     * @param explicitServers 代码内联的 server 列表（可为 null/空）
     * @param connectTimeout  连接超时
     * @param callTimeout     单次工具调用超时
     */
    public static McpBridge connect(Path configFile, List<ServerSpec> explicitServers,
                                    Duration connectTimeout, Duration callTimeout) {
        McpBridge b = new McpBridge();
        // A null call timeout falls back to 30s; connectTimeout is passed on unchanged.
        b.callTimeout = callTimeout == null ? Duration.ofSeconds(30) : callTimeout;

        /* 合并：文件为底，代码同名覆盖，得最终 server 集合。 */
        Map<String, ServerSpec> merged = new LinkedHashMap<>();
        // File specs go in first, so a code spec with the same name replaces the file entry but
        // keeps its position in the LinkedHashMap; file a, b plus code b, c gives a, b (from
        // code), c.
        for (ServerSpec s : b.loadSpecs(configFile)) {
            merged.put(s.name(), s);
        }
        if (explicitServers != null) {
            for (ServerSpec s : explicitServers) {
                // Specs with a null or blank name are dropped without an error.
                if (s != null && s.name() != null && !s.name().isBlank()) {
                    merged.put(s.name(), s);   // 同名代码覆盖文件
                }
            }
        }
        // Nothing to connect: the bridge comes back with no clients but keeps any errors from
        // loadSpecs.
        if (merged.isEmpty()) {
            return b;
        }
        for (ServerSpec spec : merged.values()) {
            // Servers connect one after another in merged order, so startup time is the sum of the
            // per-server connect times.
            b.connectOne(spec, connectTimeout);
        }
        return b;
    }

    /** 读 mcp.json 但不连接，仅解析 server 定义（可能有多组）。文件缺失/损坏返回空。 */
    List<ServerSpec> loadSpecs(Path configFile) {
        List<ServerSpec> out = new ArrayList<>();
        try {
            // A missing file or a directory yields an empty list and records no error.
            if (configFile == null || !Files.isRegularFile(configFile)) {
                return out;
            }
            Object parsed = Json.parse(Files.readString(configFile));
            Map<String, Object> root = Json.asMap(parsed);
            if (root == null) {
                // A root that is not a JSON object records an error and yields no specs.
                errors.add("mcp.json \u7ed3\u6784\u975e\u6cd5\uff08\u5e94\u4e3a\u5bf9\u8c61\uff09: " + configFile);
                return out;
            }
            /* 兼容两种：{"servers": {...}} 或 顶层即 {name: {...}} */
            Object serversRaw = root.get("servers");
            // An object under "servers" is used as the server map; otherwise the root itself is
            // the map, so {"fs": {...}} also works.
            Map<String, Object> servers = Json.asMap(serversRaw) != null
                    ? Json.asMap(serversRaw) : root;

            for (Map.Entry<String, Object> e : servers.entrySet()) {
                Map<String, Object> s = Json.asMap(e.getValue());
                // Entries whose value is not an object are skipped silently.
                if (s == null) {
                    continue;
                }
                String command = Json.asString(s.get("command"));
                String declaredType = Json.asString(s.get("type"));
                // Without a non-blank command, the entry is skipped silently unless it declares
                // type http.
                if ((command == null || command.isBlank())
                        && !"http".equalsIgnoreCase(declaredType == null ? "" : declaredType.trim())) {
                    /* stdio 型须有 command，缺失则跳过；http 型改用 url */
                    continue;
                }
                List<String> args = new ArrayList<>();
                // Non-list args are ignored; null elements are dropped and the rest stringified,
                // so 1 becomes "1".
                if (s.get("args") instanceof List<?> list) {
                    for (Object a : list) {
                        if (a != null) args.add(String.valueOf(a));
                    }
                }
                Map<String, String> env = new LinkedHashMap<>();
                if (Json.asMap(s.get("env")) != null) {
                    for (Map.Entry<String, Object> en : Json.asMap(s.get("env")).entrySet()) {
                        // Null env values become empty strings rather than being dropped.
                        env.put(en.getKey(), en.getValue() == null ? "" : String.valueOf(en.getValue()));
                    }
                }
                String type = Json.asString(s.get("type"));
                String url = Json.asString(s.get("url"));
                /* HTTP 型用 url（远端 MCP server），可携私有请求头。 */
                Map<String, String> headers = new LinkedHashMap<>();
                if (Json.asMap(s.get("headers")) != null) {
                    for (Map.Entry<String, Object> h : Json.asMap(s.get("headers")).entrySet()) {
                        headers.put(h.getKey(), h.getValue() == null ? "" : String.valueOf(h.getValue()));
                    }
                }
                // HTTP entries ignore command, args and env; a missing url records an error and
                // skips the entry.
                if ("http".equalsIgnoreCase(type == null ? "" : type.trim())) {
                    if (url == null || url.isBlank()) {
                        errors.add("mcp.json: server " + e.getKey() + " \u58f0\u660e type=http \u4f46\u7f3a\u5c11 url\uff0c\u5df2\u8df3\u8fc7");
                        continue;
                    }
                    out.add(new ServerSpec(e.getKey(), null, List.of(), Map.of(),
                            "http", url, headers));
                    continue;
                }
                out.add(new ServerSpec(e.getKey(), command, args, env));   // stdio（默认）
            }
        } catch (Exception ex) {
            // Any exception while reading or parsing records one error, and specs collected before
            // the failure are still returned.
            errors.add("\u8bfb\u53d6 mcp.json \u5931\u8d25: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
        return out;
    }

    /**
     * 连接单个 server，拿工具清单入注册表/schema。按传输分派：stdio 起子进程并经管道收发；
     * http 经 Streamable HTTP 连远端（SDK 的 HttpClientStreamableHttpTransport）。两者之后
     * 走同一套 listTools/callTool 契约。连接或枚举失败仅跳过并记入 {@link #errors()}。
     */
    void connectOne(ServerSpec spec, Duration timeout) {
        McpSyncClient client = null;
        try {
            /* 初始化给稍宽裕的超时（≥10s）；请求阶段用传入的 timeout。 */
            Duration initTimeout = timeout.compareTo(Duration.ofSeconds(10)) < 0
                    ? Duration.ofSeconds(10) : timeout;
            McpClientTransport transport;
            if (spec.isHttp()) {
                /* 远端 HTTP：Streamable HTTP 客户端传输，经 httpRequestCustomizer 注入私有头。 */
                HttpClientStreamableHttpTransport.Builder b =
                        HttpClientStreamableHttpTransport.builder(spec.url())
                                .jsonMapper(JSON_MAPPER);
                if (spec.headers() != null && !spec.headers().isEmpty()) {
                    // Adds every configured header to each request the transport sends.
                    b.httpRequestCustomizer((rb, method, uri, body, ctx) -> {
                        for (Map.Entry<String, String> h : spec.headers().entrySet()) {
                            rb.header(h.getKey(), h.getValue());
                        }
                    });
                }
                transport = b.build();
            } else {
                ServerParameters params = ServerParameters.builder(spec.command())
                        .args(spec.args()).env(spec.env()).build();
                transport = new StdioClientTransport(params, JSON_MAPPER);
            }
            /* 仅 stdio 有子进程 stderr 可取；non-debug 时静默掉，只记下最近一行。 */
            if (transport instanceof StdioClientTransport stdio) {
                boolean debug = System.getenv("MOE_CODING_MCP_DEBUG") != null;
                if (!debug) {
                    // Each stderr line overwrites the field, so only the most recent line is
                    // available for connection error messages.
                    stdio.setStdErrorHandler(line -> lastServerStderr = line);
                }
            }
            client = McpClient.sync(transport)
                    .requestTimeout(timeout)
                    .initializationTimeout(initTimeout)
                    .clientInfo(new McpSchema.Implementation("moe-coding", "0.2.0"))
                    .build();
            // Must succeed before listTools; any failure jumps to the catch, which closes this
            // client.
            client.initialize();

            McpSchema.ListToolsResult listed = client.listTools();
            // A null result counts as zero tools, and the server is still stored as connected.
            List<McpSchema.Tool> tools = listed == null ? List.of() : listed.tools();
            for (McpSchema.Tool t : tools) {
                if (t == null || t.name() == null) {
                    continue;
                }
                String prefixed = PREFIX + spec.name() + "__" + t.name();
                // The first registration wins; a later tool with the same prefixed name is
                // skipped.
                if (index.containsKey(prefixed)) {
                    continue;    // 同名跳过，防重复注册
                }
                index.put(prefixed, new String[]{spec.name(), t.name()});
                schemas.add(schema(prefixed, t));
            }
            clients.put(spec.name(), client);
            // Cleared so the catch block does not close a client now owned by clients.
            client = null;       // 已托管，不在下方关闭
        } catch (Throwable t) {
            /* Error（非 Exception）也降级，不炸主进程。 */
            errors.add("server '" + spec.name() + "' \u8fde\u63a5\u5931\u8d25: " + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : ": " + t.getMessage())
                    + (lastServerStderr == null ? "" : "（server stderr: " + lastServerStderr + "）"));
            // Non-null only when building succeeded but initialize or listing failed, so that
            // connection is closed here and close failures are ignored.
            if (client != null) {
                try {
                    client.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Builds {type: function, function: {...}} with the prefixed name, a description tagged
     * [MCP/external], parameters, and a fixed level string; a missing input schema becomes an
     * empty object schema.
     */
    private static Map<String, Object> schema(String prefixedName, McpSchema.Tool t) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("name", prefixedName);
        String desc = t.description() == null ? "" : t.description();
        f.put("description", "[MCP/external] " + desc);
        f.put("parameters", t.inputSchema() == null
                ? Map.of("type", "object", "properties", Map.of()) : t.inputSchema());
        f.put("level", "MID\uff08\u5916\u90e8 MCP \u5de5\u5177\uff09");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", "function");
        out.put("function", f);
        return out;
    }

    /** 供注入 prompt 的工具 schema（已加前缀）。 */
    public List<Map<String, Object>> toolSchemas() {
        // Shallow copy: callers cannot change the list, but the inner maps are the registered
        // ones.
        return List.copyOf(schemas);
    }

    public List<String> toolNames() {
        // Order follows merged server order, then each server's tool order.
        return List.copyOf(index.keySet());
    }

    public boolean isEmpty() {
        // True when no tool is registered, even if a server connected but listed zero tools.
        return index.isEmpty();
    }

    /** 连接/注册过程中的非致命错误（便于调试输出）。 */
    public List<String> errors() {
        return List.copyOf(errors);
    }

    /** 该工具名是否由本桥处理（带 mcp__ 前缀且已注册）。 */
    public boolean handles(String toolName) {
        // Only registered names match; a prefixed name that was skipped as a duplicate or never
        // listed returns false.
        return toolName != null && index.containsKey(toolName);
    }

    /** 调用外部工具结果：文本 + 是否业务错误。 */
    public record CallOutcome(String text, boolean error) {
    }

    /**
     * 调用外部工具。失败返回以 {@code "[mcp error]"} 开头的文本并标 {@code error=true}；
     * 服务端返回 {@code isError=true} 的业务错误同样标记。
     */
    public CallOutcome call(String prefixedName, Map<String, Object> args) {
        // An unregistered name gives an error outcome instead of throwing.
        String[] target = index.get(prefixedName);
        if (target == null) {
            return new CallOutcome("[mcp error] \u672a\u6ce8\u518c\u7684\u5916\u90e8\u5de5\u5177: " + prefixedName, true);
        }
        McpSyncClient client = clients.get(target[0]);
        if (client == null) {
            return new CallOutcome("[mcp error] server \u672a\u8fde\u63a5: " + target[0], true);
        }
        McpSchema.CallToolRequest req =
                new McpSchema.CallToolRequest(target[1], args == null ? Map.of() : args);
        /* 串行 + Future 超时：MCP 服务端挂住不回时，超时放弃返回错误，而非无界阻塞。 */
        synchronized (callLock) {
            Future<McpSchema.CallToolResult> f = CALL_POOL.submit(() -> client.callTool(req));
            try {
                McpSchema.CallToolResult res =
                        f.get(callTimeout.toMillis(), TimeUnit.MILLISECONDS);
                String text = textOf(res);
                // Only an explicit isError of true marks a business error and adds the [mcp error]
                // prefix; null counts as success.
                boolean err = res != null && Boolean.TRUE.equals(res.isError());
                return new CallOutcome(err ? "[mcp error] " + text : text, err);
            } catch (TimeoutException te) {
                // cancel(true) interrupts the pool thread running callTool; the message reports
                // the timeout in whole seconds.
                f.cancel(true);   // 挂住不回的调用落为撤销，不再拖阻串行化
                return new CallOutcome("[mcp error] \u8c03\u7528 " + prefixedName + " \u8d85\u65f6\uff08"
                        + callTimeout.toSeconds() + "s\uff0c\u5df2\u653e\u5f03\u7b49\u5f85\uff09", true);
            } catch (Throwable t) {
                /* 调用失败（含 Error）都降级为错误文本，报告 ExecutionException 的根因。 */
                Throwable cause = (t instanceof ExecutionException && t.getCause() != null)
                        ? t.getCause() : t;
                return new CallOutcome("[mcp error] \u8c03\u7528 " + prefixedName + " \u5931\u8d25: "
                        + cause.getClass().getSimpleName()
                        + (cause.getMessage() == null ? "" : ": " + cause.getMessage()), true);
            }
        }
    }

    /**
     * Joins content items with newlines: text items give their text, other non-null items their
     * toString, and nulls are skipped; text items "a" and "b" give "a\nb", and null content gives
     * "".
     */
    private static String textOf(McpSchema.CallToolResult res) {
        if (res == null || res.content() == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (McpSchema.Content c : res.content()) {
            if (c instanceof McpSchema.TextContent tc) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(tc.text());
            } else if (c != null) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(c.toString());
            }
        }
        return sb.toString();
    }

    @Override
    public void close() {
        // Each client is closed even if an earlier close throws.
        for (McpSyncClient c : clients.values()) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        // Afterwards handles returns false and call reports unregistered tools; errors and
        // callTimeout are kept.
        clients.clear();
        index.clear();
        schemas.clear();
    }
}
