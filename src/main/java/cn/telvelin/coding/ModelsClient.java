/*
 * Fetches the model list that an OpenAI-compatible backend exposes and filters it by keyword. list
 * normalizes the base URL, sends GET /models with an optional bearer key, treats any non-2xx
 * status as an error, and converts the "data" array into ModelInfo records. Every failure, from a
 * missing base URL to network or parse errors, reaches the caller as a ModelsException carrying a
 * readable message. search then narrows a fetched list by a case-insensitive substring.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 查询一个 OpenAI-兼容后端实际开放的模型列表。后端开放 {@code /models} 则经此端点拉取；
 * 不开放时改用 {@code models test <模型名>} 真实对话探测。
 *
 * <p>端点：{@code GET <baseUrl>/models}（OpenAI Models API，body = {@code {"data":[{"id":"..."},...]}}）。
 */
public final class ModelsClient {

    private ModelsClient() {}

    public record ModelInfo(String id, String ownedBy) {}

    /** 拉取实际可用模型列表；后端不开放 /models 或请求失败 → 抛 ModelsException（含原因）。 */
    public static List<ModelInfo> list(String baseUrl, String apiKey) throws ModelsException {
        // normalizeBase strips trailing slashes, so "host/v1//" becomes "host/v1/models" rather
        // than having a doubled slash.
        String url = normalizeBase(baseUrl) + "/models";
        try {
            // A new client is built per call, with an 8-second connect timeout and a 20-second
            // limit on the whole request.
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20))
                    .GET();
            if (apiKey != null && !apiKey.isBlank()) {
                b.header("Authorization", "Bearer " + apiKey);
            }
            HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (r.statusCode() < 200 || r.statusCode() >= 300) {
                throw new ModelsException("GET " + url + " → HTTP " + r.statusCode()
                        + "（该算力源可能不开放 /models；可用 `models test <模型名>` 直接探测）");
            }
            Map<String, Object> root = Json.asMap(Json.parse(r.body()));
            Object data = root.get("data");
            List<ModelInfo> out = new ArrayList<>();
            // If "data" is missing or is not an array, an empty list is returned instead of an
            // error, which is the case the list command reports as "no models".
            if (data instanceof List<?> list) {
                for (Object item : list) {
                    Map<String, Object> m = Json.asMap(item);
                    if (m == null) continue;
                    // Falls back to "name" only when there is no "id" key; items with neither are
                    // skipped, and a missing owned_by becomes an empty string.
                    Object id = m.getOrDefault("id", m.get("name"));
                    if (id == null) continue;
                    Object owner = m.get("owned_by");
                    out.add(new ModelInfo(String.valueOf(id), owner == null ? "" : String.valueOf(owner)));
                }
            }
            return out;
        } catch (ModelsException e) {
            // Rethrown as is, so the HTTP-status message is not wrapped again by the generic
            // handler below.
            throw e;
        } catch (Exception e) {
            // Network failures, invalid URIs and JSON errors all become a ModelsException that
            // names the URL.
            throw new ModelsException("查询模型失败 (" + url + "): " + e.getMessage());
        }
    }

    /** 按子串过滤模型 id 或 owned_by（不区分大小写）；keyword 为空返回全部。 */
    static List<ModelInfo> search(List<ModelInfo> models, String keyword) {
        // Returns the same list instance when the keyword is null or blank; otherwise it keeps
        // models whose id or owner contains the lowercased keyword.
        String k = keyword == null ? "" : keyword.trim().toLowerCase();
        if (k.isEmpty()) return models;
        List<ModelInfo> out = new ArrayList<>();
        for (ModelInfo m : models) {
            if (m.id().toLowerCase().contains(k) || m.ownedBy().toLowerCase().contains(k)) out.add(m);
        }
        return out;
    }

    /**
     * Throws for null or blank input, so list never builds a URL from an empty base.
     */
    static String normalizeBase(String baseUrl) throws ModelsException {
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new ModelsException("baseUrl 未配置（先 `auth login` 或 `provider add`）");
        }
        String u = baseUrl.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /** 查询失败（含端点不开放 /models 的情况）。 */
    static final class ModelsException extends Exception {
        ModelsException(String message) { super(message); }
    }
}
