/*
 * Runs the provider subcommands. dispatch takes the subcommand from the first positional argument,
 * builds one ProviderRegistry from Config.load() and passes it to the matching handler. Each
 * handler reads further positionals and CliOptions flags, prints results to stdout and errors to
 * stderr, and returns an ExitCodes value, USAGE for bad input or ids it cannot find. A key comes
 * from the apiKey option or, when the stdin flag is set, from standard input, which then replaces
 * the option. list and catalog print JSON when the format option is "json".
 */
package cn.telvelin.coding;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * {@code moe-coding provider} 及其子命令分发器。
 * dispatch 处理 list/catalog/add/use/show/test/remove 子命令，依赖 {@link ProviderRegistry}
 * 管理持久化。
 */
final class ProviderCommands {

    private ProviderCommands() {}

    static int dispatch(CliOptions o) {
        // With no positionals the command defaults to list. "rm" is an alias for remove, and any
        // other name prints the valid names and returns USAGE.
        String sub = o.positionals.isEmpty() ? "list" : o.positionals.get(0);
        // 各子命令共用同一份配置构建的 registry。
        ProviderRegistry reg = new ProviderRegistry(Config.load());
        return switch (sub) {
            case "list" -> list(o, reg);
            case "catalog" -> catalog(o, reg);
            case "add" -> add(o, reg);
            case "use" -> use(o, reg);
            case "show" -> show(o, reg);
            case "test" -> test(o, reg);
            case "remove", "rm" -> remove(o, reg);
            default -> {
                System.err.println(
                        "moe-coding: provider 子命令应为 list/catalog/add/use/show/test/remove，得到: " + sub);
                yield ExitCodes.USAGE;
            }
        };
    }

    private static int list(CliOptions o, ProviderRegistry reg) {
        List<Map<String, Object>> rows = reg.list();
        if ("json".equals(o.format)) {
            // The registry rows go under "providers" next to the active id, which becomes an empty
            // string when nothing is active, because Map.of rejects null values.
            System.out.println(LlmClient
                    .toJson(Map.of("active", orEmpty(reg.activeId()), "providers", rows)));
            return ExitCodes.OK;
        }
        // The active row is marked with "* ", model and label appear only when present, and the
        // key is reported only as set or not, never printed.
        for (Map<String, Object> m : rows) {
            System.out.println((Boolean.TRUE.equals(m.get("active")) ? "* " : "  ") + m.get("id") + "  "
                    + m.get("baseUrl")
                    + (m.get("model") != null ? "  [" + m.get("model") + "]" : "")
                    + (Boolean.TRUE.equals(m.get("apiKeySet")) ? "  key=已配置" : "  key=(无)")
                    + (m.get("label") != null && !String.valueOf(m.get("label")).isBlank()
                            ? "  " + m.get("label")
                            : ""));
        }
        if (rows.isEmpty()) System.out.println("(无已配置 provider；`provider catalog` 看预设，`provider add <url>` 添加)");
        return ExitCodes.OK;
    }

    private static int catalog(CliOptions o, ProviderRegistry reg) {
        List<Map<String, Object>> rows = reg.catalog();
        if ("json".equals(o.format)) {
            System.out.println(LlmClient.toJson(Map.of("catalog", rows)));
            return ExitCodes.OK;
        }
        for (Map<String, Object> m : rows) {
            // One padded line per preset: the id in 12 columns, baseUrl in 42, then the model in
            // brackets and the label.
            System.out.printf(
                    "  %-12s %-42s [%s]  %s%n",
                    m.get("id"), m.get("baseUrl"), m.get("model"), m.get("label"));
        }
        System.out.println("启用: moe-coding provider use <id>   （也可 `auth login --provider <id>`）");
        return ExitCodes.OK;
    }

    private static int add(CliOptions o, ProviderRegistry reg) {
        // Positionals follow provider add <url> [model] [name]; a missing model or name is passed
        // to addFull as null.
        String url = o.positionals.size() > 1 ? o.positionals.get(1) : null;
        String model = o.positionals.size() > 2 ? o.positionals.get(2) : null;
        String name = o.positionals.size() > 3 ? o.positionals.get(3) : null;
        if (url == null || url.isBlank()) {
            System.err.println("moe-coding: provider add 需要 <url> [model] [name]。");
            return ExitCodes.USAGE;
        }
        String key = o.apiKey;
        // With stdin set, the key read from standard input replaces the apiKey option, even when
        // the input is empty and readStdin gives null.
        if (o.stdin) key = readStdin();
        String id = reg.addFull(url.trim(), model, name, key);
        // Only the masked key is printed; the url shown is trimmed the same way as the one passed
        // to addFull.
        System.out.println("已添加 provider " + id + " 并设为激活源：" + url.trim() + "  key=" + AuthStore.mask(key));
        return ExitCodes.OK;
    }

    private static int use(CliOptions o, ProviderRegistry reg) {
        if (o.positionals.size() < 2) {
            System.err.println("moe-coding: provider use 需要 catalog 预设 id 或已配置 provider id，如 `provider use deepseek`。");
            return ExitCodes.USAGE;
        }
        String id = o.positionals.get(1);
        String key = o.apiKey;
        if (o.stdin) key = readStdin();
        try {
            String saved;
            // A catalog preset id takes precedence over an already configured provider with the
            // same id.
            if (reg.catalogPreset(id) != null) {
                // catalog 预设：注册 + 激活。
                saved = reg.useCatalog(id, key);
            } else {
                // 已配置 provider：把传入 key 改进去，然后强制激活（若存在）。
                if (key != null && !key.isBlank()) reg.setApiKey(id, key);
                // The provider is found by comparing the string form of each row's id. When none
                // matches, USAGE is returned and nothing is activated.
                Map<String, Object> rec = reg.list().stream()
                        .filter(m -> id.equals(String.valueOf(m.get("id"))))
                        .findFirst()
                        .orElse(null);
                if (rec == null) {
                    System.err.println("moe-coding: 未找到 provider: " + id + "（catalog 预设见 `provider catalog`）");
                    return ExitCodes.USAGE;
                }
                saved = id;
                reg.useCatalogForceActive(id);
            }
            // The masked key is appended only when a key was given. An IllegalArgumentException
            // from the registry prints its message and returns USAGE.
            System.out.println("已激活 provider " + saved
                    + (key != null ? "  key=" + AuthStore.mask(key) : "")
                    + "。");
            return ExitCodes.OK;
        } catch (IllegalArgumentException e) {
            System.err.println("moe-coding: " + e.getMessage());
            return ExitCodes.USAGE;
        }
    }

    private static int show(CliOptions o, ProviderRegistry reg) {
        // Without an id argument the active provider is shown. USAGE results when nothing is
        // active or when the id is not among the listed rows.
        String id = o.positionals.size() > 1 ? o.positionals.get(1) : reg.activeId();
        if (id == null) {
            System.err.println("moe-coding: 无已激活 provider。");
            return ExitCodes.USAGE;
        }
        Map<String, Object> rec = reg.list().stream()
                .filter(m -> id.equals(String.valueOf(m.get("id"))))
                .findFirst()
                .orElse(null);
        if (rec == null) {
            System.err.println("moe-coding: provider 不存在: " + id);
            return ExitCodes.USAGE;
        }
        System.out.println("provider " + id);
        System.out.println("  base-url : " + rec.get("baseUrl"));
        System.out.println("  model    : " + rec.get("model"));
        System.out.println("  label    : " + rec.get("label"));
        // Only whether a key is set is printed, never the key itself.
        System.out.println("  api-key  : "
                + (Boolean.TRUE.equals(rec.get("apiKeySet")) ? "已配置" : "(无)"));
        System.out.println("  active   : " + Boolean.TRUE.equals(rec.get("active")));
        return ExitCodes.OK;
    }

    private static int test(CliOptions o, ProviderRegistry reg) {
        // 既测连通，又测工具调用能力（chat/completions + tool_choice=auto）——
        // 有些 key 连通正常但工具调用不可用，这里一并检测。
        String id = o.positionals.size() > 1 ? o.positionals.get(1) : reg.activeId();
        // A null provider means the id is unknown, which is separate from false (unreachable).
        Provider p = reg.provider(id);
        if (p == null) {
            System.err.println("moe-coding: 未找到 provider" + (id == null ? "" : ": " + id) + "。");
            return ExitCodes.USAGE;
        }
        // Both verdicts come from the named provider itself.
        boolean ok = Probe.connect(p);
        // The tool check runs only when connect succeeds, so an unreachable provider fails both
        // checks after a single request.
        boolean capable = ok && Probe.toolCapable(p);
        System.out.println("provider " + (id == null ? "(激活源)" : id) + "  网络: " + (ok ? "可达" : "不可达")
                + "  工具调用: " + (capable ? "正常 ✓" : "未通过"));
        // OK requires both checks to pass. Any failure returns MODEL, which is distinct from the
        // USAGE returned when the provider is not found.
        return (capable && ok) ? ExitCodes.OK : ExitCodes.MODEL;
    }

    private static int remove(CliOptions o, ProviderRegistry reg) {
        if (o.positionals.size() < 2) {
            System.err.println("moe-coding: provider remove 需要 <id>。");
            return ExitCodes.USAGE;
        }
        try {
            // An IllegalArgumentException from remove prints its message and returns USAGE;
            // success echoes the id that was given.
            reg.remove(o.positionals.get(1));
            System.out.println("已移除 provider " + o.positionals.get(1));
            return ExitCodes.OK;
        } catch (IllegalArgumentException e) {
            System.err.println("moe-coding: " + e.getMessage());
            return ExitCodes.USAGE;
        }
    }

    /**
     * Reads all of standard input as UTF-8 and trims it. Empty input or a read error gives null,
     * so no key is passed on.
     */
    private static String readStdin() {
        try {
            String s = new String(System.in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? null : s;
        } catch (Exception e) {
            return null;
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
