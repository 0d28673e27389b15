/*
 * Implements the models subcommands on top of Config, ModelsClient and Probe. dispatch takes the
 * subcommand from the first positional argument, with list as the default. list and search load
 * the config, apply the command-line options, optionally swap in a registered provider's endpoint
 * and key, query /models, and print either JSON or a table. test builds a single Provider and
 * passes it to Probe.resolve. Bad arguments or missing setup exit with USAGE, query or probe
 * failures exit with MODEL, and everything else exits with OK.
 */
package cn.telvelin.coding;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code models} 子命令：查询所配算力源实际开放的模型列表。
 *
 * <ul>
 *   <li>{@code models [list]} — 走所配算力源 {@code GET /models}，打印实际开放模型</li>
 *   <li>{@code models search <关键词>} — 同上，按关键词过滤</li>
 *   <li>{@code models test [模型名]} — 直接探测某模型能否真实调用（后端不开放 {@code /models} 时可用）</li>
 * </ul>
 */
final class ModelsCommands {

    private ModelsCommands() {}

    static int dispatch(CliOptions o) {
        // With no positionals the command is list. For example, `models search kimi` gives
        // positionals ["search", "kimi"], so the keyword is at index 1.
        String sub = o.positionals.isEmpty() ? "list" : o.positionals.get(0);
        return switch (sub) {
            case "list" -> list(o, null);
            case "search" -> {
                if (o.positionals.size() < 2) {
                    System.err.println("moe-coding: models search 需要关键词，如 `models search kimi`。");
                    yield ExitCodes.USAGE;
                }
                yield list(o, o.positionals.get(1));
            }
            case "test" -> test(o);
            default -> {
                System.err.println("moe-coding: models 子命令应为 list/search/test，得到: " + sub);
                yield ExitCodes.USAGE;
            }
        };
    }

    /** 查询实际开放模型；可选关键词过滤（子串，不区分大小写）。 */
    private static int list(CliOptions o, String keyword) {
        Config c = Config.load();
        Main.applyOptions(c, o);   // 全局 --base-url/--api-key/-m 同样适用
        // --provider <id>：查该已配置算力源的 endpoint，带它自己的 key。
        if (o.providerId != null) {
            Provider p = new ProviderRegistry(c).provider(o.providerId);
            if (p == null) {
                System.err.println("moe-coding: 未找到 provider: " + o.providerId + "（`provider list` 查看）");
                return ExitCodes.USAGE;
            }
            c.baseUrl = p.baseUrl();
            c.apiKey = p.apiKey();
        }
        // Checked here so that a missing endpoint exits with USAGE and a setup hint, rather than
        // MODEL from ModelsClient.
        if (c.baseUrl == null || c.baseUrl.isBlank()) {
            System.err.println("moe-coding: 未配置算力源 endpoint（先 `moe-coding auth login` 或 `provider add`）。");
            return ExitCodes.USAGE;
        }
        List<ModelsClient.ModelInfo> all;
        try {
            all = ModelsClient.list(c.baseUrl, c.apiKey);
        } catch (ModelsClient.ModelsException e) {
            System.err.println("moe-coding: " + e.getMessage());
            return ExitCodes.MODEL;
        }
        // A null keyword skips filtering entirely, so list shows everything.
        List<ModelsClient.ModelInfo> rows = keyword == null ? all : ModelsClient.search(all, keyword);

        // The JSON output holds base_url, count and a models array of id/owned_by objects.
        // LinkedHashMap keeps that key order.
        if ("json".equals(o.format)) {
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("base_url", c.baseUrl);
            root.put("count", rows.size());
            root.put("models", rows.stream().map(m -> {
                Map<String, Object> x = new LinkedHashMap<>();
                x.put("id", m.id());
                x.put("owned_by", m.ownedBy());
                return x;
            }).toList());
            System.out.println(LlmClient.toJson(root));
            return ExitCodes.OK;
        }

        System.out.println("模型列表（" + c.baseUrl + (keyword == null ? "" : "，过滤: " + keyword) + "）");
        // An empty result still exits with OK, and prints a hint to probe with `models test`
        // instead.
        if (rows.isEmpty()) {
            System.out.println("  （无模型；该端点可能不开放 /models，用 `models test <模型名>` 直接探测）");
            return ExitCodes.OK;
        }
        for (ModelsClient.ModelInfo m : rows) {
            // The id is left-padded to 40 columns, and the owner column appears only when it is
            // non-blank.
            System.out.printf("  %-40s %s%n", m.id(), m.ownedBy().isBlank() ? "" : "  " + m.ownedBy());
        }
        System.out.println("共 " + rows.size() + " 个。");
        return ExitCodes.OK;
    }

    /** 直接探测某模型能否真实调用（不依赖 /models）。 */
    private static int test(CliOptions o) {
        Config c = Config.load();
        Main.applyOptions(c, o);   // 全局 --base-url/--api-key/-m 同样适用
        // The model comes from the second positional (for example `models test some-model`),
        // otherwise from o.model. If both are null, the provider's own model is used below.
        String model = o.positionals.size() > 1 ? o.positionals.get(1) : o.model;

        // 取首个候选的 endpoint（无候选时用所配 baseUrl），模型名可被参数覆盖
        Provider p;
        // With candidates configured, only the first one is probed, using its endpoint and key.
        // Otherwise the configured baseUrl, key and model form a temporary "custom" provider.
        if (c.candidates.isEmpty()) {
            if (c.baseUrl == null) {
                System.err.println("moe-coding: 未配置算力源（先 `auth login`）。");
                return ExitCodes.USAGE;
            }
            p = new Provider("custom", "自定义算力源", c.baseUrl, model != null ? model : c.model, c.apiKey);
        } else {
            Provider cur = c.candidates.get(0);
            p = new Provider(cur.id(), cur.label(), cur.baseUrl(), model != null ? model : cur.model(), cur.apiKey());
        }
        System.out.println("==> 探测 " + p.baseUrl() + " model=" + p.model());
        // A non-null result from Probe.resolve counts as success.
        Provider ok = Probe.resolve(List.of(p));
        if (ok != null) {
            System.out.println("    可达，工具调用 schema 正常 ✓");
            return ExitCodes.OK;
        }
        System.err.println("    不可达或工具调用失败（检查网络 / key / 模型名；`moe-coding doctor` 排查）。");
        return ExitCodes.MODEL;
    }
}
