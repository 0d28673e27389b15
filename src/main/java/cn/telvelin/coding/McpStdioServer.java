/*
 * Serves line-delimited JSON-RPC 2.0 over an input and output stream pair. The calling thread
 * reads and validates each line, then submits each request that has an id to a fixed worker pool.
 * There handle() computes a result map and respond() writes one JSON line. Workers run
 * concurrently, so replies can leave in a different order from the requests, and OUT_LOCK keeps
 * each line whole. A shutdown request, end of input, or a read error ends the loop. The pool then
 * gets up to five seconds to drain before the batch and auxiliary tool processes are closed.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/// MCP server over stdio JSON-RPC 2.0。每行一个 JSON 消息。
///
/// 支持方法：
/// - `initialize` → server info / protocolVersion；
/// - `tools/list` → 列出内置工具及其 annotations；
/// - `tools/call` → 分发内置工具，返回 `{content:[{type:text,text}], rejected}`；
/// - `health` → moe 健康检查；
/// - `shutdown` → 优雅退出。
///
/// 错误码：处理异常 -32603；提交被拒 -32000。
///
/// 实现要点：
/// - 所有请求提交到固定大小线程池异步执行，多请求可并发；响应写出由锁串行化。
/// - 提交被拒时回复 server busy，不静默丢请求。
public final class McpStdioServer {
    /**
     * The lock is static, so writes are serialized across all run() calls in the JVM, not just
     * within one server.
     */
    private static final Object OUT_LOCK = new Object();

    private McpStdioServer() {}

    public static int run(Config config) {
        return run(config, System.in, System.out);
    }

    public static int run(Config config, InputStream in, PrintStream out) {
        Tools tools = new Tools(config);
        CountDownLatch stop = new CountDownLatch(1);
        // 固定大小线程池：所有请求在此执行，读线程只负责读 stdin 与分发。
        int workers = Math.max(2, config.toolConcurrency);
        ExecutorService pool = Executors.newFixedThreadPool(workers, r -> {
            Thread t = new Thread(r, "mcp-worker");
            t.setDaemon(true);
            return t;
        });
        // One ToolBatch is shared by all requests. Every tools/call goes through it.
        ToolBatch batch = new ToolBatch(config.toolConcurrency, config.parallelWrites);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            // stop is checked only before each read. After a shutdown reply, the loop ends when
            // the next line arrives or input closes.
            while (stop.getCount() > 0 && (line = reader.readLine()) != null) {
                if (line.isBlank()) continue;
                Map<String, Object> req;
                try {
                    req = Json.asMap(Json.parse(line));
                } catch (RuntimeException e) {
                    // 坏行：回 Parse error，服务继续
                    respond(out, null, null, Map.of("code", -32700, "message", "Parse error: " + e.getMessage()));
                    continue;
                }
                // A line whose parsed value Json.asMap returns null for is skipped without a
                // reply.
                if (req == null) continue;
                Object id = req.get("id");
                // A non-string method gets -32600 echoing whatever id was sent, which may be null.
                if (req.get("method") != null && !(req.get("method") instanceof String)) {
                    respond(out, id, null, Map.of("code", -32600, "message", "Invalid Request: method 必须是字符串"));
                    continue;
                }
                String method = (String) req.get("method");
                if (method == null || id == null) {
                    // 通知（无 id）或非法请求：按规范不响应。
                    continue;
                }
                // params may be null here. Only tools/call rejects that.
                Map<String, Object> params = Json.asMap(req.get("params"));
                try {
                    pool.submit(() -> {
                        try {
                            Map<String, Object> result = handle(method, params, tools, batch);
                            respond(out, id, result, null);
                            // The latch is released after the reply is written, so the shutdown
                            // answer goes out before the loop can end.
                            if ("shutdown".equals(method)) stop.countDown();
                        } catch (Throwable t) {
                            respond(out, id, null, Map.of("code", -32603, "message",
                                    t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
                        }
                    });
                } catch (RejectedExecutionException ree) {
                    // 提交被拒：回复 server busy。
                    respond(out, id, null, Map.of("code", -32000, "message", "server busy"));
                }
            }
        } catch (Exception ignored) {
            // stdin 关闭/异常 → 退出循环走优雅关闭。
        }
        // shutdown() still runs queued tasks. The wait result is ignored, and any workers still
        // running are daemons.
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        // The batch and aux processes are closed only after the pool has had its chance to finish
        // in-flight calls.
        batch.close();
        tools.closeAux();      // 关 LSP 等侧车进程
        return ExitCodes.OK;
    }

    private static Map<String, Object> handle(String method, Map<String, Object> params, Tools tools, ToolBatch batch) {
        return switch (method) {
            case "initialize" -> {
                Map<String, Object> m = new LinkedHashMap<>();
                // The protocol version is fixed, whatever version the client asked for.
                m.put("protocolVersion", "2024-11-05");
                Map<String, Object> caps = new LinkedHashMap<>();
                // 只声明 tools 能力。
                caps.put("tools", new LinkedHashMap<String, Object>());
                m.put("capabilities", caps);
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("name", "moe-coding");
                info.put("version", Main.version());
                m.put("serverInfo", info);
                yield m;
            }
            case "health" -> Map.of("status", "ok", "mock", tools.config().mock);
            case "tools/list" -> {
                List<Map<String, Object>> mcpTools = new ArrayList<>();
                // Entries without a function map are skipped. inputSchema is added only when
                // parameters is a map.
                for (Map<String, Object> s : Tools.schemas(tools.config().readOnly)) {
                    Object fnObj = s.get("function");
                    if (!(fnObj instanceof Map<?, ?> fn)) continue;
                    Map<String, Object> t = new LinkedHashMap<>();
                    t.put("name", String.valueOf(fn.get("name")));
                    if (fn.get("description") != null) t.put("description", String.valueOf(fn.get("description")));
                    Object inputs = fn.get("parameters");
                    if (inputs instanceof Map) t.put("inputSchema", inputs);
                    // annotations：把每个工具的读写元数据带到 tools/list 返回。
                    Map<String, Object> ann = new LinkedHashMap<>();
                    // A tool with no annotation entry still gets an empty annotations object.
                    Map<String, Boolean> hints = Tools.toolAnnotations().get(t.get("name"));
                    if (hints != null) {
                        ann.put("readOnlyHint", hints.get("readOnlyHint"));
                        ann.put("destructiveHint", hints.get("destructiveHint"));
                        ann.put("idempotentHint", hints.get("idempotentHint"));
                        ann.put("openWorldHint", hints.get("openWorldHint"));
                    }
                    t.put("annotations", ann);
                    mcpTools.add(t);
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("tools", mcpTools);
                yield m;
            }
            case "tools/call" -> {
                // A missing name is passed on as null and is not rejected here.
                if (params == null) throw new IllegalArgumentException("params 不能为空");
                String name = params.get("name") == null ? null : String.valueOf(params.get("name"));
                Map<String, Object> args = Json.asMap(params.get("arguments"));
                if (args == null) args = Map.of();
                Map<String, Object> toolArgs = args;
                // The call runs as a one-item batch, so out.get(0) is its only result.
                List<ToolBatch.Result> out = batch.run(List.of(
                        new ToolBatch.Item(name,
                                rej -> tools.execute(name, toolArgs, rej))));
                ToolBatch.Result r = out.get(0);
                String content = r.output();
                boolean isError = r.rejected();
                Map<String, Object> m = new LinkedHashMap<>();
                Map<String, Object> textBlock = new LinkedHashMap<>();
                textBlock.put("type", "text");
                textBlock.put("text", content);
                m.put("content", List.of(textBlock));
                // A rejected tool call is still a normal JSON-RPC result with rejected true, not
                // an error response.
                m.put("rejected", isError);
                yield m;
            }
            case "shutdown" -> Map.of("bye", true);
            // The exception becomes a -32603 error in the worker.
            default -> throw new IllegalArgumentException("未知方法: " + method);
        };
    }

    private static void respond(PrintStream out, Object id, Map<String, Object> result, Map<String, Object> error) {
        // Exactly one of error or result is set. The id is kept even when null, as in the
        // parse-error reply.
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("jsonrpc", "2.0");
        resp.put("id", id);
        if (error != null) {
            resp.put("error", error);
        } else {
            resp.put("result", result);
        }
        String line = LlmClient.toJson(resp);
        // The JSON is built outside the lock, so only the write and flush are serialized.
        synchronized (OUT_LOCK) {
            out.println(line);
            out.flush();
        }
    }
}
