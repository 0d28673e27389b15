package cn.telvelin.coding;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * {@code --patch <yml>}：把 YAML 风格的 patch 层叠加到 Config（可重复，按给出顺序生效）。
 *
 * <p>支持 {@code key: value}、{@code #} 注释、成对引号，以及一层嵌套（{@code approval:} 下缩进的
 * {@code policy:} 等同 {@code approval.policy}）。{@code mode} 与 {@code approval.policy} 设运行模式
 * （plan 同时只读）；{@code model} 等同 {@code -m}；其余键按 config.properties 的同名键应用。
 * 文件缺失或格式错误抛 {@link IllegalArgumentException}（用法错）。
 */
final class Patch {

    private static final Set<String> MODES = Set.of("auto", "yolo", "plan", "interactive");

    private Patch() {}

    static void apply(Config c, List<String> paths) {
        for (String p : paths) {
            Map<String, String> kv = parse(p);
            Map<String, String> props = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : kv.entrySet()) {
                String key = e.getKey(), value = e.getValue();
                switch (key) {
                    case "mode", "approval.policy" -> {
                        String mode = value.toLowerCase(Locale.ROOT);
                        if (!MODES.contains(mode)) {
                            throw new IllegalArgumentException("--patch " + p + ": " + key + " 只能是 auto/yolo/plan/interactive，得到: " + value);
                        }
                        c.mode = mode;
                        if (mode.equals("plan")) c.readOnly = true;
                    }
                    case "model" -> Main.explicitModel(c, value);
                    default -> props.put(key, value);
                }
            }
            if (!props.isEmpty()) Config.applyProps(c, props);
        }
    }

    /** 读一个 patch 文件为扁平的 {@code key → value}（嵌套键以点连接）。 */
    private static Map<String, String> parse(String path) {
        String text;
        try {
            text = Files.readString(Path.of(path));
        } catch (Exception e) {
            throw new IllegalArgumentException("--patch 文件读取失败: " + path + "（" + e.getMessage() + "）");
        }
        Map<String, String> out = new LinkedHashMap<>();
        String parent = null;
        int n = 0;
        for (String line : text.replace("\r\n", "\n").split("\n")) {
            n++;
            String t = line.strip();
            if (t.isEmpty() || t.startsWith("#") || t.equals("---")) continue;
            int colon = t.indexOf(':');
            if (colon <= 0) throw new IllegalArgumentException("--patch " + path + " 第 " + n + " 行不是 key: value: " + t);
            String key = t.substring(0, colon).trim();
            String value = Skills.unquote(stripComment(t.substring(colon + 1)).trim());
            boolean indented = Character.isWhitespace(line.charAt(0));
            if (!indented) parent = null;
            if (value.isEmpty()) {
                if (indented) throw new IllegalArgumentException("--patch " + path + " 第 " + n + " 行缺少值: " + t);
                parent = key;                                    // 嵌套段：下面缩进的键挂在它之下
                continue;
            }
            if (indented && parent == null) throw new IllegalArgumentException("--patch " + path + " 第 " + n + " 行缩进无所属段: " + t);
            out.put(indented ? parent + "." + key : key, value);
        }
        return out;
    }

    /** 去掉行尾 {@code #} 注释（引号内的不算）。 */
    private static String stripComment(String v) {
        char quote = 0;
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
            } else if (ch == '#' && (i == 0 || Character.isWhitespace(v.charAt(i - 1)))) {
                return v.substring(0, i);
            }
        }
        return v;
    }
}
