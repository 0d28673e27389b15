/*
 * Runs a one-shot browser login and returns the submitted fields. run() binds an HttpServer to a
 * free loopback port under an unguessable path, prints the URL and tries to open it, then blocks
 * on a latch until a submission, a handler error, or the timeout. handle() is the only handler and
 * shares the latch and an AtomicReference with run(). A GET gets the form built by page(). A POST
 * is parsed, its blank fields are filled from the chosen catalog entry, and it is stored as a Form
 * before the latch is released. run() stops the server on every exit path after start().
 */
package cn.telvelin.coding;

import cn.telvelin.coding.shell.ProcessBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/// 本地浏览器登录流。
///
/// 在 loopback 随机口起一次性表单页，用户在浏览器里选算力源、填 custom endpoint，POST 回来后立即关闭。
/// 后续探测与保存仍由直接配置链处理 —— 本类只负责"拿到那一组字段"。
final class LoginFlow {
    private LoginFlow() {}

    /// 表单回传的结果。
    static final class Form {
        /**
         * preset is the catalog id, or empty when the user chose "custom". model, apiKey and label
         * may be empty strings. When handle() builds a Form, baseUrl is never blank.
         */
        final String preset;
        final String baseUrl;
        final String model;
        final String apiKey;
        final String label;

        Form(String preset, String baseUrl, String model, String apiKey, String label) {
            this.preset = preset;
            this.baseUrl = baseUrl;
            this.model = model;
            this.apiKey = apiKey;
            this.label = label;
        }
    }

    /// 起一次性登录页，阻塞等待用户通过浏览器提交；返回表单结果，超时/取消返回 null。
    /// 在 loopback 空闲端口开 HttpServer，地址为 {@code http://127.0.0.1:PORT/<随机串>/callback}。
    static Form run(List<Map<String, Object>> presetCatalog, String presetId, int timeoutSec)
            throws IOException, InterruptedException {
        // Port 0 lets the OS choose a free port. Binding to the loopback address keeps the page
        // off external interfaces. A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The count is one, so the first countDown from handle() releases run(). Any later
        // countDowns do nothing.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Form> result = new AtomicReference<>();

        // 16 random bytes become 32 hex characters, so the context path cannot be found from the
        // port alone. Requests to any other path get the server's default 404.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String path = "/" + HexFormat.of().formatHex(nonce) + "/callback";
        // The form posts to the relative action "callback". Resolved against /<hex>/callback, that
        // gives the same path, so GET and POST both reach this context.
        server.createContext(path, ex -> handle(ex, done, result, presetCatalog, presetId));
        server.start();
        // The real port is known only after binding, because 0 was requested.
        int port = server.getAddress().getPort();
        String url = "http://127.0.0.1:" + port + path;
        try {
            System.out.println("==> 已在本机启动一次性登录页：" + url);
            boolean opened = openBrowser(url);
            if (!opened) {
                System.out.println("    未能自动打开浏览器，请手动复制上面的地址到浏览器完成登录。");
            }
            // On timeout, await returns false. After a handler error it returns true while result
            // is still null, so run() returns null in that case too.
            boolean finished = done.await(timeoutSec, TimeUnit.SECONDS);
            if (!finished) {
                System.err.println("moe-coding: 登录等待超时（" + timeoutSec + "s），已取消。");
                return null;
            }
            return result.get();
        } finally {
            // stop(0) closes at once without waiting for open exchanges. It also runs when await
            // throws InterruptedException.
            server.stop(0);
        }
    }

    private static void handle(HttpExchange ex, CountDownLatch done,
                               AtomicReference<Form> result,
                               List<Map<String, Object>> catalog,
                               String presetId) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if ("GET".equals(method)) {
                sendHtml(ex, 200, page(catalog, presetId));
                return;
            }
            if ("POST".equals(method)) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> form = parseForm(body);
                // Unlike the other fields, preset is not trimmed, so it must match a catalog id or
                // "custom" exactly.
                String preset = form.getOrDefault("preset", "");
                String baseUrl = form.getOrDefault("baseUrl", "").trim();
                String model = form.getOrDefault("model", "").trim();
                String apiKey = form.getOrDefault("apiKey", "").trim();
                String label = form.getOrDefault("label", "").trim();
                // 内置源：字段为空时用预设值兜底。
                if (!preset.isBlank() && !"custom".equals(preset)) {
                    for (Map<String, Object> m : catalog) {
                        if (preset.equals(String.valueOf(m.get("id")))) {
                            if (baseUrl.isBlank()) baseUrl = String.valueOf(m.get("baseUrl"));
                            if (model.isBlank()) model = String.valueOf(m.get("model"));
                            if (label.isBlank()) label = String.valueOf(m.get("label"));
                            break;
                        }
                    }
                }
                // A blank endpoint gets a 400 page but does not release the latch. The user can go
                // back and resubmit before the timeout.
                if (baseUrl.isBlank()) {
                    sendHtml(ex, 400, resultPage(false, "Endpoint 不能为空，请返回重试。"));
                    return;
                }
                // "custom" is stored as an empty preset, so callers see only real catalog ids.
                result.set(new Form("custom".equals(preset) ? "" : preset, baseUrl, model, apiKey, label));
                sendHtml(ex, 200, resultPage(true, "已收到登录信息，正在返回命令行完成连通探测与保存……<br>本页可以关闭。"));
                // The confirmation is sent and the exchange closed before the latch is released.
                // This lets the page reach the browser before run() stops the server.
                done.countDown();
                return;
            }
            // Other methods get a 405 and leave the latch armed.
            sendHtml(ex, 405, resultPage(false, "不支持的请求方法。"));
        } catch (Exception e) {
            // The exception message is HTML-escaped before it goes into the page. Counting down
            // with no result set makes run() return null; it happens even when the error page
            // cannot be sent (the browser left after the headers went out), keeping any result.
            try {
                sendHtml(ex, 500, resultPage(false, "登录页异常：" + escape(e.getMessage())));
            } finally {
                done.countDown();
            }
        }
    }

    /// 用默认浏览器打开 URL（Desktop.browse 优先，不可用时退回系统命令）。
    static boolean openBrowser(String url) {
        // The Desktop path is tried only when the JVM is not headless and BROWSE is supported. Any
        // exception falls through to the system-command fallback.
        try {
            if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return true;
            }
        } catch (Exception ignore) { /* 兜底后面 */ }
        // If os.name is absent it defaults to empty, which selects xdg-open. Names containing
        // "mac" use open, and names containing "win" use cmd start.
        String os = System.getProperty("os.name", "").toLowerCase();
        String[] cmd;
        // With cmd start, the empty argument is the window title, so the URL is not taken as the
        // title.
        if (os.contains("mac")) cmd = new String[]{"open", url};
        else if (os.contains("win")) cmd = new String[]{"cmd", "/c", "start", "", url};
        else cmd = new String[]{"xdg-open", url};
        try {
            // An exit code of 0 counts as opened. Any exception from the launch returns false, and
            // run() then asks the user to copy the URL.
            ProcessBridge.Result r = ProcessBridge.run(List.of(cmd), null, null, null, 10, true);
            return r.exitCode() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /// 内置登录页 HTML：下拉选算力源（preset=内置列表+自定义），字段预填。
    private static String page(List<Map<String, Object>> catalog, String presetId) {
        // Each catalog entry becomes one option whose data-url, data-model and data-label
        // attributes feed fill() in the page script.
        StringBuilder opts = new StringBuilder();
        for (Map<String, Object> m : catalog) {
            String id = String.valueOf(m.get("id"));
            String label = String.valueOf(m.get("label"));
            String url = String.valueOf(m.get("baseUrl"));
            String model = String.valueOf(m.get("model"));
            // A null presetId matches no id, so no option gets the selected attribute.
            String sel = id.equals(presetId) ? " selected" : "";
            opts.append("        <option value=\"").append(id).append('"').append(sel)
                .append(" data-url=\"").append(escape(url)).append('"')
                .append(" data-model=\"").append(escape(model)).append('"')
                .append(" data-label=\"").append(escape(label)).append("\">")
                .append(escape(label)).append("</option>\n");
        }
        String prefill = presetId == null ? "" : presetId;
        // In the template, %% yields a literal %. The first %s takes the options, and the second
        // takes the JS literal for pre. For example, presetId "x" gives const pre='x', and the
        // script then selects x and calls fill(). A blank presetId gives '' and leaves the inputs
        // empty.
        return """
<!doctype html><html lang="zh-CN"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>moe-coding 登录</title>
<style>
  body{font-family:-apple-system,BlinkMacSystemFont,"PingFang SC","Microsoft YaHei",sans-serif;
       background:#f6f7f9;color:#1f2329;margin:0;padding:32px 16px}
  .card{max-width:520px;margin:0 auto;background:#fff;border:1px solid #e5e7eb;
        border-radius:14px;padding:28px;box-shadow:0 8px 30px rgba(0,0,0,.06)}
  h1{font-size:20px;margin:0 0 4px}.sub{color:#6b7280;font-size:13px;margin-bottom:20px}
  label{display:block;font-size:13px;font-weight:600;margin:14px 0 6px}
  input,select{width:100%%;box-sizing:border-box;padding:9px 11px;font-size:14px;
       border:1px solid #d0d5dd;border-radius:8px;outline:none}
  input:focus,select:focus{border-color:#3b82f6;box-shadow:0 0 0 3px rgba(59,130,246,.15)}
  .hint{font-size:12px;color:#98a2b3;margin-top:4px}
  button{margin-top:22px;width:100%%;padding:11px;font-size:15px;font-weight:600;color:#fff;
       background:#3b82f6;border:0;border-radius:9px;cursor:pointer}
  button:hover{background:#2563eb}
  .key{letter-spacing:1px}
</style></head><body><div class="card">
<h1>moe-coding 登录</h1>
<div class="sub">配置算力源（OpenAI 兼容 endpoint + API key）。凭证只保存在本机 ~/.moe-coding/。</div>
<form method="post" action="callback">
  <label for="preset">选择算力源</label>
  <select id="preset" name="preset" onchange="fill()">
%s  <option value="custom">自定义 endpoint…</option>
  </select>
  <label for="baseUrl">Endpoint (base URL)</label>
  <input id="baseUrl" name="baseUrl" placeholder="https://api.deepseek.com/v1" required>
  <label for="model">默认模型（可空）</label>
  <input id="model" name="model" placeholder="deepseek-chat">
  <label for="apiKey">API key</label>
  <input class="key" id="apiKey" name="apiKey" type="password" autocomplete="off"
         placeholder="sk-...（本地无鉴权源如 Ollama 可留空）">
  <div class="hint">掩码存储说明：配置文件位于本机 ~/.moe-coding/config.properties；命令行回显始终掩码。</div>
  <label for="label">备注名（可空）</label>
  <input id="label" name="label" placeholder="我的 DeepSeek">
  <button type="submit">登录并连通探测</button>
</form></div>
<script>
  const pre=%s;
  function fill(){
    const o=preset.selectedOptions[0];
    if(o.value==='custom'){return;}
    baseUrl.value=o.dataset.url||'';model.value=o.dataset.model||'';
    label.value=o.dataset.label||'';apiKey.focus();
  }
  if(pre){preset.value=pre;fill();}
</script></body></html>
""".formatted(opts.toString(), prefill.isBlank() ? "''" : ("'" + escape(prefill) + "'"));
    }

    /// 提交结果页 HTML（简洁确认/失败）。
    private static String resultPage(boolean ok, String msg) {
        // msg is inserted as raw HTML, which lets the success message carry <br>. Callers escape
        // any outside text first, as the catch block does.
        String color = ok ? "#16a34a" : "#dc2626";
        return "<!doctype html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width,initial-scale=1\"><title>moe-coding 登录</title>"
                + "<style>body{font-family:-apple-system,'PingFang SC','Microsoft YaHei',sans-serif;"
                + "background:#f6f7f9;padding:48px 16px}.c{max-width:480px;margin:0 auto;background:#fff;"
                + "border:1px solid #e5e7eb;border-radius:14px;padding:28px;text-align:center}"
                + "h1{font-size:18px;color:" + color + "}p{color:#4b5563;font-size:14px;line-height:1.7}"
                + "</style></head><body><div class=card><h1>"
                + (ok ? "✓ 登录信息已提交" : "✗ 登录失败")
                + "</h1><p>" + msg + "</p></div></body></html>";
    }

    private static void sendHtml(HttpExchange ex, int code, String html) throws IOException {
        // The Content-Length comes from the UTF-8 byte count, not html.length(). For example, "登录"
        // is 2 chars but 6 bytes. Headers must be sent before the body is written, and close()
        // ends the exchange.
        byte[] b = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /// 解析 x-www-form-urlencoded；用 URLDecoder（+ 转空格、UTF-8 解码）。
    private static Map<String, String> parseForm(String body) {
        // Pairs without '=' or with an empty key are dropped, and a repeated key keeps its last
        // value. For example, "a=1&b&=2&a=3" gives {a=3}, and an empty body gives an empty map.
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String k = urlDecode(pair.substring(0, eq));
                String v = urlDecode(pair.substring(eq + 1));
                m.put(k, v);
            }
        }
        return m;
    }

    private static String urlDecode(String s) {
        try {
            // URLDecoder throws on a malformed escape such as "%zz". The raw text is returned in
            // that case.
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return s;
        }
    }

    private static String escape(String s) {
        // null becomes "". & is replaced first so the entities added by the later replacements are
        // not escaped twice.
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @SuppressWarnings("unused")
    static String formPair(String k, String v) {
        // This is the inverse of parseForm's decoding. For example, ("a b", "x&y") gives
        // "a+b=x%26y".
        return URLEncoder.encode(k, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(v, StandardCharsets.UTF_8);
    }
}
