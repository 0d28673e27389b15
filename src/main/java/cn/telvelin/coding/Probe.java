/*
 * Decides whether a Provider is usable. It first checks the /models endpoint, then sends a
 * chat/completions request offering a single ping tool, and passes only when the reply contains a
 * ping call. probeNetwork chains the two checks, and resolve walks a candidate list in order with
 * a Tester, by default probeNetwork, returning the first that passes. Providers whose baseUrl
 * ArkPlan.isPlan accepts skip the /models step. Both checks share one HttpClient with a 5-second
 * connect timeout and turn exceptions into false.
 */
package cn.telvelin.coding;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络连通性与「工具调用功能是否正常」双重探测。
 *
 * <p>简单的 GET /models 仅证明网络可达，并不保证 Function-call (tool
 * calling) 功能正常。因此本探测额外发送一条带工具定义和 tool_choice=auto 的
 * chat/completions 请求，能回传工具调用，才视为该 Provider 「正常」。
 *
 * <p>据此从 {@link Provider} 候选按序解析出首个真正可用的源。
 */
public final class Probe {
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    private Probe() {}

    /** 探测请求使用的提示词。 */
    static final String PROBE_PROMPT =
            "Automated capability probe: call the tool named `ping` immediately (empty arguments). "
                    + "Do not answer with text; a tool call is required.";

    /** 探测连通性与工具调用能力。失败返回 false（不抛异常）。 */
    public static boolean probeNetwork(Provider p) {
        if (p == null) return false;
        // toolCapable runs only after connect succeeds, so an unreachable provider never receives
        // the chat request.
        return connect(p) && toolCapable(p);
    }

    /** 是否 ArkPlan 源（按 baseUrl 判定，见 {@link ArkPlan}）；此类源跳过 /models 连通性检查。 */
    static boolean isArkPlan(Provider p) {
        return p != null && ArkPlan.isPlan(p.baseUrl());
    }

    /** 按候选顺序用给定 Tester 测试，返回首个通过的 Provider（无则 null）。 */
    public static Provider resolve(List<Provider> candidates, Tester tester) {
        // A null or empty list gives null. Null entries are skipped, and a Tester that throws
        // counts as a failure for that candidate only.
        if (candidates == null) return null;
        for (Provider p : candidates) {
            if (p == null) continue;
            try {
                if (tester.test(p)) return p;
            } catch (Exception ignored) {
                // 单条探测失败不中断后续测试。
            }
        }
        return null;
    }

    /** 按候选顺序网络测试，返回首个网络可达 Provider（无则 null）。 */
    public static Provider resolve(List<Provider> candidates) {
        return resolve(candidates, Probe::probeNetwork);
    }

    /** 测试函数（抽出以便参数顺序测试用例注入假实现）。 */
    @FunctionalInterface
    public interface Tester {
        boolean test(Provider p);
    }

    // ---- 底层 ----

    static boolean connect(Provider p) {
        // ArkPlan 源不检查 /models，直接视为可达。
        if (isArkPlan(p)) return true;
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder()
                    .uri(URI.create(p.baseUrl().replaceAll("/$", "") + "/models"))
                    .timeout(Duration.ofSeconds(4))
                    .header("Accept", "application/json")
                    .GET();
            // The Bearer header is added only when hasKey is true, so a provider without a key is
            // probed with no Authorization header.
            if (p.hasKey()) b.header("Authorization", "Bearer " + p.apiKey());
            var resp = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
            // Any status below 500 counts as reachable, so 401 or 404 still pass. A 5xx status, a
            // timeout or a connection error gives false.
            return resp.statusCode() < 500; // 5xx 视为服务器侧不可用
        } catch (Exception e) {
            return false;
        }
    }

    static boolean toolCapable(Provider p) {
        // 响应中没有 ping 工具调用时再试一次。
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("model", p.model());
                body.put("stream", false);
                body.put(
                        "messages",
                        List.of(Map.of(
                                "role",
                                "user",
                                "content",
                                PROBE_PROMPT)));
                Map<String, Object> tool = new LinkedHashMap<>();
                tool.put("type", "function");
                Map<String, Object> fn = new LinkedHashMap<>();
                fn.put("name", "ping");
                fn.put("description", "连通性与工具调用能力测试。");
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("type", "object");
                params.put("properties", Map.of());
                params.put("required", List.of());
                fn.put("parameters", params);
                tool.put("function", fn);
                body.put("tools", List.of(tool));
                body.put("tool_choice", "auto"); // 由模型自行决定是否调用工具。

                HttpRequest.Builder b = HttpRequest.newBuilder()
                        .uri(URI.create(p.baseUrl().replaceAll("/$", "") + "/chat/completions"))
                        .timeout(Duration.ofSeconds(20))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(LlmClient.toJson(body)));
                if (p.hasKey()) b.header("Authorization", "Bearer " + p.apiKey());
                var resp = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
                // Statuses of 300 and above fail here, which is stricter than connect, where
                // anything below 500 passes.
                if (resp.statusCode() >= 300) {
                    return false; // 非 2xx 视为不可用。
                }
                LlmClient.ChatResult r = LlmClient.parseResponse(resp.body());
                // Only a tool call named exactly "ping" counts. Text-only replies and calls to
                // other names fall through to the next attempt.
                if (r.toolCalls() != null) {
                    for (var tc : r.toolCalls()) {
                        if ("ping".equals(tc.name())) return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
