package cn.telvelin.coding;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * {@code moe-coding web [--port N]}：内置最小 Web 服务，只绑 loopback。
 *
 * <p>{@code /} 为状态页（{@link Config#summary()}，不含 key 本身），{@code /health} 为 JSON 探针；
 * 其余路径 404。服务一直运行到进程被终止。完整前端 UI 在 moe-server / moe-desktop。
 */
final class WebServer {

    /** 默认端口（moe-server 占 8000，这里避开）。 */
    static final int DEFAULT_PORT = 8790;

    private WebServer() {}

    static int run(Integer port) {
        Config config = Config.load();
        int p = port == null ? DEFAULT_PORT : port;
        HttpServer server;
        try {
            server = start(config, p);
        } catch (BindException e) {
            System.err.println("moe-coding: 端口 " + p + " 已被占用（用 --port 换一个）。");
            return ExitCodes.INTERNAL;
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("moe-coding: Web 服务启动失败（端口 " + p + "）：" + e.getMessage());
            return ExitCodes.INTERNAL;
        }
        System.out.println("moe-coding web 已启动：http://127.0.0.1:" + server.getAddress().getPort()
                + "/ （健康检查 /health；Ctrl+C 停止）");
        try {
            new CountDownLatch(1).await();                       // 服务到进程被终止
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            server.stop(0);
        }
        return ExitCodes.OK;
    }

    /** 在 loopback 的给定端口（0 = 系统分配）起服务。 */
    static HttpServer start(Config config, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/health")) {
                Map<String, Object> h = new LinkedHashMap<>();
                h.put("status", "ok");
                h.put("mock", config.mock);
                send(ex, 200, "application/json; charset=utf-8", LlmClient.toJson(h));
            } else if (path.equals("/")) {
                send(ex, 200, "text/html; charset=utf-8", statusPage(config));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "404 未找到: " + path);
            }
        });
        server.start();
        return server;
    }

    private static String statusPage(Config config) {
        StringBuilder rows = new StringBuilder();
        for (Map.Entry<String, Object> e : config.summary().entrySet()) {
            rows.append("<tr><th>").append(escape(e.getKey())).append("</th><td>")
                    .append(escape(String.valueOf(e.getValue()))).append("</td></tr>\n");
        }
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>moe-coding " + Main.version()
                + "</title></head><body><h1>moe-coding " + Main.version() + " 状态</h1>\n"
                + "<table>\n" + rows + "</table>\n<p>健康检查：<a href=\"/health\">/health</a></p></body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
