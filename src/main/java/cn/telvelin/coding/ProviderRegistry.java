/*
 * Keeps a set of model endpoints (base URL, model, label, optional key) as flat
 * provider.<id>.<field> entries in one properties file, together with an activeProvider pointer
 * and optional top-level baseUrl/model/apiKey entries. Every public method re-reads the whole file
 * through readProps and edits the returned map. Methods that change something then write the full
 * map back through writeProps, so the file is the only state shared between calls. list groups the
 * provider entries into one record per id, and provider, test and the CLI build on that view. A
 * fixed in-code catalog of presets feeds useCatalog and catalogPreset.
 */
package cn.telvelin.coding;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Provider 配置 + Resources（内置目录）实现。
 *
 * <p>配置落在 {@code ~/.moe-coding/config.properties}，复用 {@link Config} 的属性格式：</p>
 * <pre>
 * activeProvider=p1
 * provider.p1.baseUrl=https://ark...
 * provider.p1.model=deepseek-v3.2
 * provider.p1.label=火山方舟
 * provider.p1.apiKey=...          # 可选，per-provider key
 * </pre>
 */
public final class ProviderRegistry {

    private final Config config;

    public ProviderRegistry(Config config) {
        this.config = config;
    }

    private Path cfgFile() {
        // Resolved again on each call rather than stored in a field.
        return ConfigCommands.configFile();
    }

    /**
     * A missing file reads as an empty map. A file that exists but cannot be read throws, so no
     * later write replaces it with only the keys the caller adds.
     */
    private Map<String, String> readProps() {
        Path f = cfgFile();
        if (!Files.exists(f)) {
            // Returns a mutable empty map so callers can put entries into it and write it back,
            // which creates the file.
            return new LinkedHashMap<>();
        }
        try {
            return Config.parseProperties(Files.readString(f));
        } catch (Exception e) {
            throw new IllegalStateException("读取 provider 配置失败（未改动）: " + f + ": " + e, e);
        }
    }

    /**
     * Only the entries in the map are written, so anything readProps did not return is gone from
     * the file afterwards.
     */
    private void writeProps(Map<String, String> props) {
        try {
            Path f = cfgFile();
            // Creates the config directory on the first write, for example when add runs before
            // any config exists.
            Files.createDirectories(f.getParent());
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : props.entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            Files.writeString(f, sb.toString());
        } catch (Exception e) {
            throw new IllegalStateException("写入 provider 配置失败: " + e.getMessage(), e);
        }
    }

    // ---------------- providers ----------------

    /** 新增一个算力源（自定义 url+model，可单独带 label）。 @return 新 provider id。 */
    public String add(String url, String model, String name) {
        return addFull(url, model, name, null);
    }

    /** 新增一个算力源（自定义 url+model，可单独带 label、可选注入 apiKey 并自动启用）。 @return 新 provider id。 */
    public String addFull(String url, String model, String name, String apiKey) {
        // Checked before the file is read, so a blank URL leaves the file untouched.
        if (url == null || url.isBlank()) {
            throw new IllegalArgumentException("url 不能为空");
        }
        Map<String, String> props = readProps();
        String id = nextId(props);
        String p = "provider." + id + ".";
        props.put(p + "baseUrl", url.trim());
        if (model != null && !model.isBlank()) {
            props.put(p + "model", model.trim());
        }
        if (name != null && !name.isBlank()) {
            props.put(p + "label", name.trim());
        }
        if (apiKey != null && !apiKey.isBlank()) {
            props.put(p + "apiKey", apiKey.trim());
        }
        // A newly added provider always becomes the active one.
        props.put("activeProvider", id);
        writeProps(props);
        return id;
    }

    /**
     * 把 url/model/apiKey 写到顶层字段（{@code baseUrl}/{@code model}/{@code apiKey}），
     * 不写 {@code provider.*}；同时清掉 {@code activeProvider}。
     */
    public void saveTopLevel(String url, String model, String apiKey) {
        if (url == null || url.isBlank()) {
            throw new IllegalArgumentException("url 不能为空");
        }
        Map<String, String> props = readProps();
        // Provider entries stay in the file and only the pointer is dropped, so activeId then
        // returns null and list marks no record active.
        props.put("baseUrl", url.trim());
        if (model != null && !model.isBlank()) {
            props.put("model", model.trim());
        }
        if (apiKey != null && !apiKey.isBlank()) {
            props.put("apiKey", apiKey.trim());
        }
        props.remove("activeProvider");
        writeProps(props);
    }

    /** 给已配置的 provider 写入/更新 per-provider apiKey（不改 active）。 */
    public void setApiKey(String id, String apiKey) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("id 不能为空");
        }
        Map<String, String> props = readProps();
        // A baseUrl entry is what marks a provider as configured; a catalog preset only gets one
        // after useCatalog.
        if (!props.containsKey("provider." + id + ".baseUrl")) {
            throw new IllegalArgumentException("未找到已配置 provider: " + id + "（catalog 预设需先 `provider use " + id + "`）");
        }
        // A blank key is ignored, yet the file is still rewritten.
        if (apiKey != null && !apiKey.isBlank()) {
            props.put("provider." + id + ".apiKey", apiKey.trim());
        }
        writeProps(props);
    }

    /** 从内置 catalog 一键选用预设（写入 provider.*，可单独覆盖 apiKey，设为 active）。 @return provider id（= catalog id）。 */
    public String useCatalog(String catalogId, String apiKey) {
        return useCatalog(catalogId, apiKey, null, null, null);
    }

    /** 同 {@link #useCatalog(String, String)}，非空的 baseUrl/model/label（如登录页表单所填）覆盖预设值。 */
    public String useCatalog(String catalogId, String apiKey, String baseUrl, String model, String label) {
        Map<String, Object> preset = null;
        // Linear search over a freshly built catalog; an unknown id leads to the exception below,
        // and a null catalogId throws NullPointerException here.
        for (Map<String, Object> m : catalog()) {
            if (catalogId.equals(String.valueOf(m.get("id")))) {
                preset = m;
                break;
            }
        }
        if (preset == null) {
            throw new IllegalArgumentException("未知 catalog 预设: " + catalogId);
        }
        Map<String, String> props = readProps();
        // The catalog id is used as the provider id, so choosing the same preset twice edits one
        // record instead of creating a new pN entry.
        String id = catalogId;
        String p = "provider." + id + ".";
        // 避免覆盖用户已改过的 url/model/label
        if (!props.containsKey(p + "baseUrl")) {
            props.put(p + "baseUrl", String.valueOf(preset.get("baseUrl")));
            props.put(p + "model", String.valueOf(preset.get("model")));
            props.put(p + "label", String.valueOf(preset.get("label")));
        }
        // Applied after seeding, so non-blank form values override both the preset and any stored
        // values.
        if (baseUrl != null && !baseUrl.isBlank()) props.put(p + "baseUrl", baseUrl.trim());
        if (model != null && !model.isBlank()) props.put(p + "model", model.trim());
        if (label != null && !label.isBlank()) props.put(p + "label", label.trim());
        if (apiKey != null && !apiKey.isBlank()) {
            props.put(p + "apiKey", apiKey.trim());
        }
        props.put("activeProvider", id);
        writeProps(props);
        return id;
    }

    /**
     * 连通性测试（不改动任何状态）。
     * id 为空则测试当前 active。@return 是否可用；未找到该 provider 时返回 null。
     */
    public Boolean test(String id) {
        Provider p = provider(id);
        // Boolean rather than boolean so that "no such provider" (null) stays distinct from
        // "unreachable" (false).
        return p == null ? null : Probe.probeNetwork(p);
    }

    /** 已配置的 provider（id 为空取 active），带其 key；未配模型时用默认模型。未找到返回 null。 */
    public Provider provider(String id) {
        Map<String, Object> rec = null;
        if (id == null || id.isBlank()) {
            // With a blank id the record list marks active is used; when no record is active, for
            // example after saveTopLevel, the result is null.
            rec = list().stream().filter(m -> Boolean.TRUE.equals(m.get("active"))).findFirst().orElse(null);
        } else {
            rec = list().stream().filter(m -> id.equals(String.valueOf(m.get("id")))).findFirst().orElse(null);
        }
        if (rec == null) {
            return null;
        }
        // list leaves the key out, so the key is read from the file again by id; a missing model
        // falls back to Config.DEFAULT_MODEL.
        String pid = String.valueOf(rec.get("id"));
        return new Provider(pid, String.valueOf(rec.get("label")),
                String.valueOf(rec.get("baseUrl")),
                rec.get("model") == null ? Config.DEFAULT_MODEL : String.valueOf(rec.get("model")),
                readProps().get("provider." + pid + ".apiKey"));
    }

    /** 删除已配置 provider。 */
    public void remove(String id) {
        Map<String, String> props = readProps();
        if (!props.containsKey("provider." + id + ".baseUrl")) {
            throw new IllegalArgumentException("未找到 provider: " + id);
        }
        String prefix = "provider." + id + ".";
        // Drops every field of that id, including its apiKey.
        props.keySet().removeIf(k -> k.startsWith(prefix));
        if (id.equals(props.get("activeProvider"))) {
            // 重新挑一个剩余的 active
            String next = props.keySet().stream()
                    .filter(k -> k.startsWith("provider.") && k.endsWith(".baseUrl"))
                    .map(k -> k.substring("provider.".length(), k.lastIndexOf(".baseUrl")))
                    .findFirst().orElse(null);
            if (next != null) {
                props.put("activeProvider", next);
            } else {
                props.remove("activeProvider");
            }
        }
        writeProps(props);
    }

    /** 列出已配置算力源（不含 apiKey 明文，只标注是否配置）。 */
    public List<Map<String, Object>> list() {
        Map<String, String> props = readProps();
        String active = props.get("activeProvider");
        // The TreeMap sorts ids as strings, so p10 is listed before p2.
        Map<String, Map<String, String>> byId = new TreeMap<>();
        for (Map.Entry<String, String> e : props.entrySet()) {
            String k = e.getKey();
            if (!k.startsWith("provider.")) {
                continue;
            }
            String rest = k.substring("provider.".length());
            // The id is the text up to the first dot after the prefix: provider.p1.baseUrl gives
            // id p1 and field baseUrl, while a key with no further dot is skipped.
            int dot = rest.indexOf('.');
            if (dot < 0) {
                continue;
            }
            String id = rest.substring(0, dot);
            String field = rest.substring(dot + 1);
            byId.computeIfAbsent(id, x -> new LinkedHashMap<>()).put(field, e.getValue());
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : byId.entrySet()) {
            String id = e.getKey();
            // A record can lack baseUrl when the file holds other fields for that id; those values
            // come out null.
            Map<String, String> rec = e.getValue();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("baseUrl", rec.get("baseUrl"));
            m.put("model", rec.get("model"));
            m.put("label", rec.get("label"));
            // Only whether a key is set is exported, never its value.
            m.put("apiKeySet", rec.get("apiKey") != null && !rec.get("apiKey").isBlank());
            // If activeProvider is absent, every record gets false.
            m.put("active", id.equals(active));
            out.add(m);
        }
        return out;
    }

    // ---------------- resources（内置 catalog）----------------

    /** 内置 provider catalog（每条 baseUrl + 代表模型）。 */
    public List<Map<String, Object>> catalog() {
        // Built anew on each call, so a caller that changes a returned map does not affect later
        // calls.
        List<Map<String, Object>> out = new ArrayList<>();
        // 通用 / 本地
        out.add(preset("ollama", "本地 Ollama", "http://127.0.0.1:11434/v1", "qwen3:4b"));
        out.add(preset("openai", "OpenAI", "https://api.openai.com/v1", "gpt-5.6-sol"));
        out.add(preset("deepseek", "DeepSeek", "https://api.deepseek.com/v1", "deepseek-chat"));
        out.add(preset("kimi", "Kimi (Moonshot)", "https://api.moonshot.cn/v1", "kimi-k3"));
        // 火山方舟：Agent Plan(api/plan) / Coding Plan(api/coding) 套餐
        out.add(preset("ark-plan", "火山方舟 Agent Plan（套餐）", "https://ark.cn-beijing.volces.com/api/plan/v3", "deepseek-v4-pro"));
        out.add(preset("ark-coding", "火山方舟 Coding Plan（套餐）", "https://ark.cn-beijing.volces.com/api/coding/v3", "ark-code-latest"));
        out.add(preset("glm", "智谱 GLM（Coding Plan Chat）", "https://open.bigmodel.cn/api/coding/paas/v4", "glm-5.3"));
        out.add(preset("qwen", "通义千问（DashScope 兼容模式）", "https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen3.8-max"));
        out.add(preset("stepfun", "阶跃星辰", "https://api.stepfun.com/v1", "step-3.7-flash"));
        out.add(preset("minimax", "MiniMax", "https://api.minimax.cn/v1", "MiniMax-M3"));
        out.add(preset("longcat", "LongCat", "https://api.longcat.chat/openai/v1", "LongCat-2.0"));
        out.add(preset("mimo", "小米 MiMo", "https://api.xiaomimimo.com/v1", "mimo-v2.6-pro"));
        out.add(preset("qianfan-coding", "百度千帆 Coding Plan（套餐）", "https://qianfan.baidubce.com/v2/coding", "qianfan-code-latest"));
        out.add(preset("tencent-coding", "腾讯 Token Plan（lkeap 套餐）", "https://api.lkeap.cloud.tencent.com/plan/v3", "tc-code-latest"));
        out.add(preset("siliconflow", "硅基流动 SiliconFlow", "https://api.siliconflow.cn/v1", "deepseek-ai/DeepSeek-V4-Flash"));
        out.add(preset("modelscope", "ModelScope 魔搭", "https://api-inference.modelscope.cn/v1", "ZhipuAI/GLM-5.2"));
        out.add(preset("openrouter", "OpenRouter", "https://openrouter.ai/api/v1", "anthropic/claude-sonnet-5"));
        out.add(preset("novita", "Novita AI", "https://api.novita.ai/openai/v1", "zai-org/glm-5.3"));
        out.add(preset("xai", "xAI (Grok)", "https://api.x.ai/v1", "grok-4.5"));
        out.add(preset("local-lmstudio", "LM Studio", "http://127.0.0.1:1234/v1", "local-model"));
        return out;
    }

    private static Map<String, Object> preset(String id, String label, String baseUrl, String model) {
        // Insertion order keeps id, label, baseUrl and model in that order when the maps are
        // printed as JSON.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("label", label);
        m.put("baseUrl", baseUrl);
        m.put("model", model);
        return m;
    }

    // ---------------- 供 resources 命令读取当前状态 ----------------

    /** 把 activeProvider 指向该已配置 id（须已存在 provider.&lt;id&gt;.baseUrl）。 */
    public void useCatalogForceActive(String id) {
        // Unlike useCatalog, this only moves the pointer and never seeds values from the catalog.
        Map<String, String> props = readProps();
        if (!props.containsKey("provider." + id + ".baseUrl")) {
            throw new IllegalArgumentException("未找到已配置 provider: " + id);
        }
        props.put("activeProvider", id);
        writeProps(props);
    }

    /** 读取当前 activeProvider id；未设置或为空白时返回 null。 */
    public String activeId() {
        String active = readProps().get("activeProvider");
        // A blank stored value counts as unset.
        return (active == null || active.isBlank()) ? null : active;
    }

    /** 把 apiKey 写入顶层字段（不改 activeProvider）。 */
    public void setTopLevelApiKey(String apiKey) {
        // A blank key is rejected here, whereas setApiKey and addFull silently skip it.
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalArgumentException("apiKey 不能为空");
        }
        Map<String, String> props = readProps();
        props.put("apiKey", apiKey.trim());
        writeProps(props);
    }

    /** 删除所有 apiKey（顶层 + per-provider），保留 baseUrl/model/label/activeProvider。 */
    public void purgeApiKeys() {
        Map<String, String> props = readProps();
        // Matches the top-level apiKey and every provider.<id>.apiKey; removeIf reports whether
        // anything matched, so a file with no keys is not rewritten.
        boolean changed = props.keySet().removeIf(k -> k.equals("apiKey") || (k.startsWith("provider.") && k.endsWith(".apiKey")));
        if (changed) {
            writeProps(props);
        }
    }

    /** 按 catalog id 查预设（仅查表，不写入）。无则返回 null。 */
    public Map<String, Object> catalogPreset(String id) {
        for (Map<String, Object> m : catalog()) {
            if (id.equals(String.valueOf(m.get("id")))) {
                return m;
            }
        }
        return null;
    }

    /**
     * Returns the lowest pN not yet used as a provider, filling gaps: with p1 and p3 configured, n
     * stops at 2 and the result is p2.
     */
    private String nextId(Map<String, String> props) {
        int n = 1;
        while (props.containsKey("provider.p" + n + ".baseUrl")) {
            n++;
        }
        return "p" + n;
    }
}
