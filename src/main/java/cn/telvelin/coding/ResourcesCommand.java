/*
 * Prints one snapshot of the model setup: the active provider id, the base URL and model from
 * Config, the configured providers and built-in catalog from ProviderRegistry, and the server
 * binding read through AuthStore. With format json everything goes out as one object, otherwise as
 * aligned text, and both paths return ExitCodes.OK.
 */
package cn.telvelin.coding;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code resources} —— 一屏总览<b>当前激活源</b> + <b>已配置算力源</b> +
 * <b>内置 catalog 预设</b>（名称 / endpoint / model）以及 moe-server 绑定状态。
 */
final class ResourcesCommand {

    private ResourcesCommand() {
    }

    static int run(CliOptions options) {
        Config config = Config.load();
        ProviderRegistry reg = new ProviderRegistry(config);
        List<Map<String, Object>> catalog = reg.catalog();
        List<Map<String, Object>> configured = reg.list();
        String active = reg.activeId();
        AuthStore store = new AuthStore();
        // A null array means no server is bound; otherwise index 0 is shown as the URL, 1 as the
        // kind and 2 as the user.
        String[] srv = store.loadServer();

        if ("json".equals(options.format)) {
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("active_provider", active);
            root.put("current_base_url", config.baseUrl);
            root.put("current_model", config.model);
            root.put("catalog", catalog);
            root.put("configured", configured);
            Map<String, Object> server = new LinkedHashMap<>();
            // bound is always present, while url, user and kind appear only when bound.
            server.put("bound", srv != null);
            if (srv != null) {
                server.put("url", srv[0]);
                server.put("user", srv[2]);
                server.put("kind", srv[1]);
            }
            root.put("server", server);
            System.out.println(LlmClient.toJson(root));
            return ExitCodes.OK;
        }

        System.out.println("moe-coding resources");
        // A null id means no provider pointer is set, and the line then shows the top-level
        // fallback text.
        System.out.println("  当前激活源 : " + (active == null ? "(顶层配置/自动降级链)" : active));
        System.out.println("  endpoint   : " + config.baseUrl);
        System.out.println("  model      : " + config.model);

        System.out.println("  已配置算力源:");
        if (configured.isEmpty()) {
            System.out.println("    （无；用 `provider add` 或 `auth login` 添加）");
        } else {
            for (Map<String, Object> m : configured) {
                // An asterisk marks the active record; the fixed widths align columns, but a
                // longer value pushes the rest of its line right.
                System.out.printf("    %s %-10s %-42s %s%n",
                        Boolean.TRUE.equals(m.get("active")) ? "*" : " ",
                        m.get("id"), m.get("baseUrl"),
                        m.get("model") == null ? "" : "[" + m.get("model") + "]");
            }
        }

        System.out.println("  内置 catalog（`provider use <id>` 一键启用）:");
        for (Map<String, Object> m : catalog) {
            // Catalog entries always carry a model, so the brackets are printed without a null
            // check.
            System.out.printf("    %-12s %-34s %s%n", m.get("id"), m.get("baseUrl"),
                    "[" + m.get("model") + "]");
        }

        if (srv != null) {
            System.out.println("  moe-server : 已绑定 " + srv[0] + "（" + srv[2] + "）");
        } else {
            System.out.println("  moe-server : 未绑定");
        }
        return ExitCodes.OK;
    }
}
