package cn.telvelin.coding.json;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

import java.util.List;
import java.util.Map;

/**
 * 全项目共用的 JSON 读取：严格解析为 {@code Map}（保序）/{@code List}/{@code String}/数字/布尔/null。
 *
 * <p>整数解析为 {@code Integer}/{@code Long}（超长为 {@code BigInteger}），从不为 {@code Double}；
 * 小数为 {@code Double}。只抛非受检异常；尾随垃圾报错。写出统一走 {@code LlmClient.toJson}。
 */
public final class Json {

    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .build();

    private Json() {}

    /** 解析任意 JSON 文本；格式错误抛 {@link IllegalArgumentException}（消息说明错在何处）。 */
    public static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("JSON 为空");
        if (text.isBlank()) throw new IllegalArgumentException("JSON 为空白文本");
        try {
            return MAPPER.readValue(text, Object.class);
        } catch (JacksonException e) {
            throw new IllegalArgumentException("JSON 格式错误: " + e.getOriginalMessage()
                    + (e.getLocation() == null ? "" : "（第 " + e.getLocation().getLineNr()
                    + " 行第 " + e.getLocation().getColumnNr() + " 列）"), e);
        }
    }

    /** 是对象则返回其 Map，否则 null。 */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object o) {
        return o instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }

    /** 是数组则返回其 List，否则 null。 */
    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object o) {
        return o instanceof List<?> l ? (List<Object>) l : null;
    }

    /** 是字符串则返回，否则 null（数字不转换）。 */
    public static String asString(Object o) {
        return o instanceof String s ? s : null;
    }

    /** 对象的字段；非对象返回 null，不抛异常。 */
    public static Object field(Object root, String key) {
        Map<String, Object> m = asMap(root);
        return m == null ? null : m.get(key);
    }
}
