/*
 * Resolves the server login into a stored session. It probes the server health endpoint, then gets
 * a token in one of three ways: from the token passed in, from the server's session-token
 * endpoint, or from a browser login followed by a paste into the terminal. Every path ends in
 * verifyAndSave, which checks the token against /api/auth/me and writes the kind, token and user
 * to the AuthStore. All requests go through getJson, which turns any failure into null, so callers
 * turn null into a LoginException with a readable message.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * 服务端登录解析——决定最终落盘的会话类型：
 * <ol>
 *   <li>给了 {@code --token} → 经 /api/auth/me 校验后直接入库；</li>
 *   <li>若 server 未启 Feishu（/api/auth/feishu/config 的 enabled 不为 true）
 *       → GET /api/auth/session-token 取会话令牌；</li>
 *   <li>feishu 启用 + 无 token → 引导用户：打开浏览器完成飞书登录 → 同一浏览器访问
 *       /api/auth/session-token 复制 access_token 回粘贴；非交互环境
 *       直接抛 LoginException 提示用户手动操作后再来。</li>
 * </ol>
 *
 * <p>身份以 server 返回为准：字段 {@code mode} / {@code user.username} 决定存入
 * AuthStore 的 kind 与用户名。
 */
final class ServerLogin {

    private ServerLogin() {}

    /**
     * url is the normalized server address; anonymous is true exactly when kind is "anonymous".
     */
    record Result(String url, String kind, String user, boolean anonymous) {}

    /** 新建 HttpClient（connect 超时 8s）。 */
    private static HttpClient http() {
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build();
    }

    /** 清理 server URL：trim + 去尾部 /；为空时用默认地址。 */
    static String normalize(String url) {
        if (url == null || url.isBlank()) return "http://localhost:8000";
        String u = url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /**
     * 三路登录；成功时会话已写入 store。
     *
     * @param interactive 是否允许等待 stdin 回车并粘贴令牌（false 时遇 feishu 直接失败）
     */
    static Result login(String serverUrl, String tokenDirect,
                        boolean interactive, AuthStore store)
            throws LoginException {
        String url = normalize(serverUrl);
        // 1) health 探测：先确认服务活着（顺便拿 name/profile 当作提示）
        Map<String, Object> health = getJson(url + "/api/health", null);
        if (health == null) {
            throw new LoginException("无法连接 moe-server：" + url
                    + "（/api/health 不可达；检查服务是否启动）");
        }
        System.out.println("==> 已连接 " + health.getOrDefault("name", "moe-server")
                + " (" + url + ", profile=" + health.get("profile")
                + ", db=" + health.get("db") + ")");

        // 2) --token 直配：无论 server 是否启 feishu，都经 /api/auth/me 校验后入库
        if (tokenDirect != null && !tokenDirect.isBlank()) {
            // A given token is trimmed and skips the config probe entirely.
            return verifyAndSave(url, tokenDirect.trim(), store);
        }

        // 3) 探 /api/auth/feishu/config 决定走飞书还是 session-token
        boolean feishuEnabled = false;
        Map<String, Object> cfg = getJson(url + "/api/auth/feishu/config", null);
        // Only a Boolean TRUE counts; a string value such as "true", a missing field or a failed
        // probe all leave browser login off.
        if (cfg != null && Boolean.TRUE.equals(cfg.get("enabled"))) {
            feishuEnabled = true;
        }

        if (!feishuEnabled) {
            // 4a) 未启飞书：直接取 server 下发的会话令牌
            Map<String, Object> tok = getJson(url + "/api/auth/session-token", null);
            // str converts a non-string JSON value to its text form before the blank check.
            String token = tok == null ? null : str(tok.get("access_token"));
            if (token == null || token.isBlank()) {
                throw new LoginException("server 未返回会话令牌（session-token 响应异常），"
                        + "可改用 --token 直配。");
            }
            return verifyAndSave(url, token, store);
        }

        // 4b) Feishu 启用：浏览器引导
        String token = obtainFeishuTokenBrowser(url, interactive);
        return verifyAndSave(url, token, store);
    }

    /**
     * feishu 启用态下，未拿到 token 时引导用户：
     * <ol>
     *   <li>open {@code <url>/login}（飞书登录）；</li>
     *   <li>用户完成后回终端按回车；</li>
     *   <li>open {@code <url>/api/auth/session-token}，复制 access_token；</li>
     *   <li>终端粘贴回来。</li>
     * </ol>
     */
    private static String obtainFeishuTokenBrowser(String url, boolean interactive)
            throws LoginException {
        String loginUrl = url + "/login";
        String tokenUrl = url + "/api/auth/session-token";
        System.out.println("==> 该 server 启用了飞书登录，正在打开桌面浏览器："
                + loginUrl);
        // The browser is opened before the interactivity check, so a non-interactive call still
        // tries to open it and then fails with manual steps.
        LoginFlow.openBrowser(loginUrl);
        if (!interactive) {
            throw new LoginException("""
                    当前为非交互终端（agent/无头环境）。请在任意设备：
                      1) 浏览器打开 %s 完成飞书登录；
                      2) 同一浏览器访问 %s，复制返回 JSON 中的 access_token；
                      3) 运行：moe-coding auth login --server %s --token <JWT>"""
                    .formatted(loginUrl, tokenUrl, url));
        }
        System.out.println("    在浏览器完成飞书登录后，回到这里按回车，将再打开令牌页……");
        try {
            // The first read only waits for Enter; its content is discarded.
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                    .readLine();
        } catch (Exception e) {
            throw new LoginException("读取终端输入失败，可改用 --token 直配。");
        }
        LoginFlow.openBrowser(tokenUrl);
        System.out.print("    粘贴 access_token（JWT）: ");
        try {
            String line = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                    .readLine();
            // A closed stdin returns null, and a null or blank line fails rather than saving an
            // empty token.
            if (line == null || line.isBlank()) {
                throw new LoginException("未粘贴令牌。");
            }
            return line.trim();
        } catch (LoginException e) {
            // Rethrown as-is, so the catch below does not wrap it with a second message.
            throw e;
        } catch (Exception e) {
            throw new LoginException("读取令牌失败：" + e.getMessage());
        }
    }

    /**
     * 拿 token 后向 server /api/auth/me 校验；同时取服务端的 mode 与
     * username。mode、token 或 username 任一为 {@code anonymous} → kind 'anonymous'，否则 'jwt'。
     */
    private static Result verifyAndSave(String url, String token, AuthStore store)
            throws LoginException {
        Map<String, Object> me = getJson(url + "/api/auth/me", token);
        if (me == null) {
            throw new LoginException("令牌验证失败（/api/auth/me 不可达）。");
        }
        String mode = str(me.get("mode"));
        String user = "unknown";
        Object u = me.get("user");
        if (u instanceof Map<?, ?> um) {
            Object name = um.get("username");
            // Falls back from username to name; if both are absent, the user stays "unknown".
            if (name == null) name = um.get("name");
            if (name != null) user = String.valueOf(name);
        }
        // Any one of the three fields is enough: mode "dev" with username "anonymous" still yields
        // kind "anonymous".
        boolean anonymous = "anonymous".equals(mode) || "anonymous".equals(token)
                || "anonymous".equals(user);
        String kind = anonymous ? "anonymous" : "jwt";
        // Saved before returning, so a successful Result always means the store has been written.
        store.saveServer(url, kind, token, user);
        return new Result(url, kind, user, anonymous);
    }

    // ---- HTTP / JSON 小工具 ----------------------------------------------------

    /** GET 并解析 → Map；任何异常 / 非 2xx → null（由上层给出友好提示）。 */
    static Map<String, Object> getJson(String url, String bearer) {
        try {
            // Connection timeout is 8 s from http(), and the whole request is limited to 12 s;
            // each call builds a new client.
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(12))
                    .GET();
            // The Authorization header is set only for a non-blank token, so health and config
            // probes go out unauthenticated.
            if (bearer != null && !bearer.isBlank()) {
                b.header("Authorization", "Bearer " + bearer);
            }
            HttpResponse<String> r = http().send(b.build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (r.statusCode() < 200 || r.statusCode() >= 300) return null;
            return Json.asMap(Json.parse(r.body()));
        } catch (Exception e) {
            return null;
        }
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /** 可预期的登录失败（连接、令牌、输入问题）。 */
    static final class LoginException extends Exception {
        LoginException(String message) {
            super(message);
        }
    }
}
