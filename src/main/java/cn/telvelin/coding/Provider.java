package cn.telvelin.coding;

import java.util.Objects;

/**
 * 命名的 AI 源：一个大模型 API 提供方的连接配置，格式兼容 OpenAI Chat Completions
 * API（{@code POST /chat/completions}）。{@link ProviderRegistry} 持久化这些源，并指定当前
 * {@code active} 源。
 *
 * @param id 唯一标识（如 {@code ark}、{@code minimax}），用于引用。
 * @param label 人类可读的简述（如 {@code "火山引擎方舟 Coding"}），可为 null。
 * @param baseUrl OpenAI 兼容入口。
 * @param model 默认模型 id。
 * @param apiKey Bearer 令牌，可为 null。
 */
public record Provider(String id, String label, String baseUrl, String model, String apiKey) {

    /**
     * The URL and model are required because every request builds on them; id, label and apiKey
     * may be null.
     */
    public Provider {
        Objects.requireNonNull(baseUrl, "baseUrl");
        Objects.requireNonNull(model, "model");
    }

    /** 便捷方法：返回源配置的别名（无别名则返回 ID）展示给用户。 */
    public String displayName() {
        // A blank label falls back to id, which may itself be null.
        return label == null || label.isBlank() ? id : label;
    }

    /** 便捷方法：判断源的令牌是否可用。*/
    public boolean hasKey() {
        return apiKey != null && !apiKey.isBlank();
    }
}
