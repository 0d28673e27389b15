/*
 * Recognises a plan-style endpoint from its base URL and turns a failed HTTP call into a Chinese
 * hint for the user. hint first calls isPlan, then reads error.code and error.message from the
 * JSON body. It then tests keyword groups and status codes in a fixed order, and the first group
 * that matches decides the hint.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;

import java.util.Locale;
import java.util.Map;

/**
 * 火山方舟 Agent Plan（套餐，AFP 额度）的识别与按错误类型给出中文引导。
 * 区别于按量（PAYG，余额制）档位。所有方法均为包级工具方法。
 */
final class ArkPlan {

    private ArkPlan() {}

    /** 判套餐：只看 endpoint（{@code /api/plan/v3}，或 volces.com 域名下的 {@code /plan/} 路径）。 */
    static boolean isPlan(String baseUrl) {
        // Null becomes an empty string, so both contains checks fail and the method returns false.
        // Lowercasing with Locale.ROOT keeps matching independent of the default locale.
        String b = baseUrl == null ? "" : baseUrl.trim().toLowerCase(Locale.ROOT);
        // The first test matches on path alone, whatever the host. The second needs both the
        // domain and a "/plan/" segment, so a plain pay-as-you-go URL on the same domain does not
        // match.
        return b.contains("/api/plan/v3") || (b.contains("volces.com") && b.contains("/plan/"));
    }

    /** 套餐常见失败码 → 中文引导；非方舟套餐返回 null。按 code/message 关键字 + status 码兜底分类。 */
    static String hint(String baseUrl, int status, String errorBody) {
        // Null tells the caller there is no plan-specific hint, so it can fall back to its own
        // message.
        if (!isPlan(baseUrl)) return null;
        String code = "";
        String message = "";
        if (errorBody != null && !errorBody.isBlank()) {
            try {
                // Any parse or shape failure lands in the catch below and leaves code and message
                // as empty strings.
                Object root = Json.parse(errorBody);
                Map<String, Object> error = Json.asMap(Json.field(root, "error"));
                if (error != null) {
                    // A missing or non-string field is turned into an empty string, so the
                    // concatenation below never contains the text "null".
                    code = Json.asString(error.get("code")) == null ? "" : Json.asString(error.get("code"));
                    message = Json.asString(error.get("message")) == null ? "" : Json.asString(error.get("message"));
                }
            } catch (Exception ignored) {
                // 非 JSON 体：退化到纯按 status 码分类
            }
        }
        // Joining code and message lets one keyword scan cover both. With an empty body the
        // haystack is a single space, so only the status-based branches can match.
        String haystack = (code + " " + message).toLowerCase(Locale.ROOT);

        // AFP 额度用光 / 不足
        if (haystack.contains("quota") || haystack.contains("afp") || haystack.contains("fuel")
                || haystack.contains("overdue") || haystack.contains("insufficient")
                || haystack.contains("余额") || haystack.contains("额度")) {
            // Quota keywords are checked before any status code. A 403 or 429 whose body mentions
            // "quota" therefore reports exhausted quota, not an auth or rate problem.
            return "Agent Plan 套餐额度（AFP）已耗尽或不足：请到火山方舟控制台查看套餐余量/续费，或切换其它算力源";
        }
        // 401/403：套餐 Key 无效 / 过期 / 未开通该模型
        if (status == 401 || status == 403
                || haystack.contains("invalidauthentication") || haystack.contains("authentication")) {
            // Either 401/403 or an authentication keyword reaches this branch, even when the
            // status is 400.
            return "Agent Plan 鉴权失败：套餐 API Key（ark-…）无效、过期或未开通对应模型；"
                    + "请到火山方舟控制台「Agent Plan 个人版」确认套餐有效且 Key 正确（可用 moe-coding login 更新）";
        }
        // 404 / 模型不可用（套餐模型白名单外）
        if (status == 404 || haystack.contains("modelnotfound") || haystack.contains("invalidmodel")
                || haystack.contains("modelnotopen") || haystack.contains("does not exist")) {
            // Only reached when no quota or auth condition matched. A 404 body that says
            // "insufficient" would already have returned the quota hint.
            return "Agent Plan 模型不可用：模型名需为套餐内裸模型名（如 deepseek-v4-pro / kimi-k2.6 / glm-5.2），"
                    + "且该模型须已包含在套餐中；模型清单见火山方舟控制台「Agent Plan 个人版」";
        }
        // 429 速率 / 并发限制（套餐档位敏感）
        if (status == 429 || haystack.contains("ratelimit") || haystack.contains("rate limit")) {
            // Both spellings, "ratelimit" and "rate limit", are accepted because the haystack
            // keeps the original spacing.
            return "Agent Plan 触发套餐档位速率/并发限制（HTTP 429，RPM/TPM 按档位限制）："
                    + "请稍后重试、降低并发，或到火山方舟控制台升级档位";
        }
        // 5xx：方舟上游故障 → 引导看状态与重试
        if (status >= 500) {
            // Any status of 500 or above, reached only when no keyword matched first.
            return "Agent Plan 上游服务故障：方舟服务端错误，请稍后重试；持续失败请到火山方舟控制台查看服务状态";
        }
        // For example, a 400 with an unrelated message yields null, so the caller shows the raw
        // error.
        return null;
    }
}
