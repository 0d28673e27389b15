/*
 * Builds one mutable settings object for the agent from an environment map and a simple key=value
 * file. It also derives file-system locations and a token budget from those settings. load(env,
 * file) runs in a fixed order: it reads env fields first, then applyProps fills connection fields
 * env left null and overwrites agent numbers the file sets. Next it queries the Windows credential
 * store if there is still no key. Last it picks either one explicit "custom" candidate or a
 * two-candidate automatic chain. That choice must come after applyProps and the credential step,
 * because it reads the model and key they may have filled. Path helpers resolve a field first,
 * then an environment variable, then a file under ~/.moe-coding.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.shell.ProcessBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 运行配置：LLM 连接、agent 参数、工作空间。
 *
 * <p>连接字段（baseUrl / model / apiKey）来源优先级：<b>环境变量（MOE_CODING_* / LLM_*） > 配置文件
 * （~/.moe-coding/config.properties）> 默认值</b>。
 *
 * <p>智能默认链（provider 优先链）：
 * <ul>
 *   <li>有显式 base（env 或 config 的 baseUrl / provider.X.baseUrl）→ 沿用该配置。</li>
 *   <li>全无（首次零配置）→ 先尝试云端 DeepSeek，再保留本地 Ollama 作为兜底候选。</li>
 * </ul>
 *
 * <p>API Key 顺序：env → 配置文件 → Windows Credential Manager 凭据 moe-coding；
 * 自动链模式下 DEEPSEEK_API_KEY 排在 env 之后、配置文件 / 凭据之前。
 */
public final class Config {

    /** 本地 Ollama OpenAI 兼容端点（兜底候选 / 显式配置时的默认）。 */
    public static final String DEFAULT_BASE = "http://127.0.0.1:11434/v1";
    /** 本地 Ollama 默认模型。 */
    public static final String DEFAULT_MODEL = "qwen3:4b";
    /** DeepSeek OpenAI 兼容端点。 */
    public static final String DEEPSEEK_BASE = "https://api.deepseek.com/v1";
    /** DeepSeek 模型名。 */
    public static final String DEEPSEEK_MODEL = "deepseek-v4-flash-vision-exp";
    /**
     * Default round, tool-output and command-timeout limits; an env value replaces them first, and
     * a parseable file value then wins over the env value.
     */
    public static final int DEFAULT_MAX_TURNS = 50;
    public static final int DEFAULT_TOOL_RESULT_MAX = 8000;
    public static final int DEFAULT_CMD_TIMEOUT_SEC = 120;
    /** 上下文预算比例（contextWindow 的倍数）。 */
    public static final double DEFAULT_CONTEXT_BUDGET = 0.7;
    /** 模型上下文窗口 token 数（默认 128k）。 */
    public static final int DEFAULT_CONTEXT_WINDOW = 128_000;

    /**
     * Connection fields start null so load can tell "unset" from a value. After load, baseUrl and
     * model are always filled by either branch, but apiKey may stay null when no source supplied
     * one.
     */
    public String baseUrl;
    public String apiKey;
    public String model;
    /**
     * Integer settings read through intEnv/intProp are raised to at least 1, so a configured 0 or
     * negative becomes 1.
     */
    public int maxTurns = DEFAULT_MAX_TURNS;
    public int toolResultMax = DEFAULT_TOOL_RESULT_MAX;
    public int mcpTimeoutSec = 30;
    public int lspTimeoutSec = 20;
    /** LSP 配置文件路径（默认 ~/.moe-coding/lsp.json）。 */
    public String lspConfig;
    // —— 并发/韧性 ——
    /** 只读分区并发度。默认 4。 */
    public int toolConcurrency = 4;
    /** 写分区是否并发（默认关）。 */
    public boolean parallelWrites = false;
    /** 单工具调用墙钟超时（秒）。 */
    public int toolTimeoutSec = 300;
    /** repeated-tool-call 熔断阈值。 */
    public int repeatThreshold = 3;
    /** stalled 熔断阈值。 */
    public int stallThreshold = 4;
    /** 每百万 token 输入价格，0 = 未知。 */
    public double priceInPerMtok = 0.0;
    /**
     * Prices go through doubleEnv/doubleProp, which apply no lower bound, unlike the integer
     * settings.
     */
    public double priceOutPerMtok = 0.0;
    public int cmdTimeoutSec = DEFAULT_CMD_TIMEOUT_SEC;
    /** 上下文预算比例：预算 = contextWindow × contextBudget。 */
    public double contextBudget = DEFAULT_CONTEXT_BUDGET;
    /** 模型上下文窗口 token 数（由 MOE_CODING_CONTEXT_WINDOW 覆盖；默认 128k）。 */
    public int contextWindow = DEFAULT_CONTEXT_WINDOW;
    /** 只读模式：拒绝所有写/执行工具（仅阅读代码，安全）。 */
    public boolean readOnly = false;
    /** 工作目录（空 = 启动 cwd），即沙箱根。 */
    public String workdir = null;
    /** Agent 模式（默认 auto）；plan 且未显式设 MOE_CODING_READONLY 时默认只读。 */
    public String mode = "auto";
    /** 额外可访问目录（空则仅工作目录）。 */
    public List<String> addDirs = new ArrayList<>();
    /** 外部技能目录（空则无）。 */
    public List<String> skillsDirs = new ArrayList<>();
    /** 追加系统提示（空则无）。 */
    public String extraSystemPrompt = null;
    /** 模拟模式（MOE_CODING_MOCK=1 开）。 */
    public boolean mock = false;
    /** 扩展思考（MOE_CODING_THINKING=1 开；默认 off）。 */
    public boolean thinking = false;
    // —— 命名 agent ——
    /** agent 角色名（空 = 无角色）。 */
    public String agentName;
    /** agent 文件内容（空则无）。 */
    public String agentFileContent;
    /** agent 文件路径。 */
    public String agentFile;
    /** API Key 来源标签（启动头 / 体检展示）。 */
    public String apiKeySource = "未配置";
    // —— Provider 注册表：load() 自动链模式下填充；显式配置时只含一个 "custom" 算力源。 ——
    /** 候选算力源链（按优先级降序）；自动链模式 = [deepseek, 本地 ollama]，显式模式 = [custom]。 */
    public List<Provider> candidates = new ArrayList<>();
    /** 自动链模式；显式配置时为 false。 */
    public boolean autoChain = false;
    /** 起算的算力源 id（自动链为 "deepseek"；显式为 "env" / activeProvider / "config"）。 */
    public String providerId;
    /** 算力源来源标签（启动头展示）。 */
    public String providerSource;
    /** 显式模型锁：用户在 env(MOE_CODING_MODEL / LLM_MODEL) 或 config(model / provider.X.model) 显式指定了模型名 → true。 */
    public boolean modelExplicit = false;
    /** git 提交是否 GPG 签名（默认否）。 */
    public boolean gpgSign = false;
    /** 执行沙箱：off=不隔离（默认）。 */
    public String sandbox = "off";
    /** LLM 请求最大尝试次数。 */
    public int llmRetryMaxAttempts = 4;
    /** 重试基准延时 ms。 */
    public long llmRetryBaseDelayMs = 1000;
    /** 溢出压缩是否用摘要（默认开）。 */
    public boolean summaryCompaction = true;
    /** 摘要超时（秒）。 */
    public int summaryTimeoutSec = 90;
    /** hook 配置文件（env MOE_CODING_HOOKS_CONFIG / 默认 ~/.moe-coding/hooks.json）。 */
    public String hooksConfig;
    /** 权限闸规则文件（env MOE_CODING_PERMISSIONS_CONFIG / 默认 ~/.moe-coding/permissions.json）。 */
    public String permissionsConfig;

    /**
     * A null or blank workdir falls back to the process's current directory. Either way the result
     * is made absolute but, unlike added directories, not normalized.
     */
    public Path workdirPath() {
        return (workdir != null && !workdir.isBlank())
            ? Path.of(workdir).toAbsolutePath()
            : Path.of("").toAbsolutePath();
    }

    /** 可访问目录集 = 工作目录 + 追加目录（绝对路径）。 */
    public List<Path> allowedDirs() {
        // The working directory is always the first entry. Null or blank extra entries are
        // skipped, and duplicates are kept as given.
        List<Path> out = new ArrayList<>();
        out.add(workdirPath());
        for (String d : addDirs) {
            if (d != null && !d.isBlank()) out.add(Path.of(d).toAbsolutePath().normalize());
        }
        return out;
    }

    /** ~/.moe-coding 配置目录（配置文件 + 会话 + MCP 配置）。 */
    public Path configDir() {
        // Recomputed from user.home on every call. defaultConfigFile builds the same directory
        // separately because it is static.
        return Path.of(System.getProperty("user.home"), ".moe-coding");
    }

    /** 会话目录。 */
    public Path sessionsDir() {
        return configDir().resolve("sessions");
    }

    /** MCP 服务器配置文件。 */
    public Path mcpConfigPath() {
        // Reads the real process environment, not the map passed to load, so an injected test env
        // has no effect here. The same holds for the SSH, browser-bundle, LSP, hook and permission
        // overrides below.
        String override = System.getenv("MOE_CODING_MCP_CONFIG");
        if (override != null && !override.isBlank()) return Path.of(override);
        return configDir().resolve("mcp.json");
    }

    /** SSH 主机配置文件。 */
    public Path sshConfigPath() {
        String override = System.getenv("MOE_CODING_SSH_CONFIG");
        if (override != null && !override.isBlank()) return Path.of(override);
        return configDir().resolve("ssh.json");
    }

    /** JCEF 浏览器 bundle 目录。 */
    public Path jcefBundleDir() {
        String override = System.getenv("MOE_CODING_JCEF_DIR");
        if (override != null && !override.isBlank()) return Path.of(override);
        return configDir().resolve("jcef-bundle");
    }

    /** LSP 语言服务器配置文件（lspConfig > env MOE_CODING_LSP_CONFIG > ~/.moe-coding/lsp.json）。 */
    public Path lspConfigPath() {
        // load never assigns lspConfig, hooksConfig or permissionsConfig. Unless something else
        // sets them, the env override or the default file decides.
        if (lspConfig != null && !lspConfig.isBlank()) return Path.of(lspConfig);
        String override = System.getenv("MOE_CODING_LSP_CONFIG");
        if (override != null && !override.isBlank()) return Path.of(override);
        return configDir().resolve("lsp.json");
    }

    /** hook 配置路径解析（hooksConfig > env MOE_CODING_HOOKS_CONFIG > ~/.moe-coding/hooks.json）。 */
    public Path hooksConfigPath() {
        if (hooksConfig != null && !hooksConfig.isBlank()) return Path.of(hooksConfig);
        String override = System.getenv("MOE_CODING_HOOKS_CONFIG");
        if (override != null && !override.isBlank()) return Path.of(override);
        return configDir().resolve("hooks.json");
    }

    /** 权限闸规则文件路径解析（permissionsConfig > env MOE_CODING_PERMISSIONS_CONFIG > ~/.moe-coding/permissions.json）。 */
    public Path permissionsConfigPath() {
        if (permissionsConfig != null && !permissionsConfig.isBlank()) return Path.of(permissionsConfig);
        String override = System.getenv("MOE_CODING_PERMISSIONS_CONFIG");
        if (override != null && !override.isBlank()) return Path.of(override);
        return configDir().resolve("permissions.json");
    }

    /** 缓存目录。 */
    public Path cacheDir() {
        return configDir().resolve("cache");
    }

    /** 会话产物根目录：spill / cache 等运行时子产物落在会话目录下；无会话 id 时用配置目录。 */
    public Path sessionArtifactsDir(String sessionId) {
        // For session id "abc" this yields ~/.moe-coding/sessions/abc, so spillDir gives
        // ~/.moe-coding/sessions/abc/spill. A null or blank id yields ~/.moe-coding/spill instead.
        return (sessionId == null || sessionId.isBlank())
            ? configDir()
            : sessionsDir().resolve(sessionId);
    }

    /** spill 目录。 */
    public Path spillDir(String sessionId) {
        return sessionArtifactsDir(sessionId).resolve("spill");
    }

    /** 会话缓存目录：把运行时缓存绑定到当前 session。 */
    public Path sessionCacheDir(String sessionId) {
        return sessionArtifactsDir(sessionId).resolve("cache");
    }

    /** token 预算（预算倍率 × 上下文窗口，至少 1000）。 */
    public int tokenBudget() {
        // With the defaults, 128000 × 0.7 = 89600 tokens. With a 0.005 budget, 640 is raised to
        // the floor of 1000. A zero or negative budget also gives 1000.
        return Math.max(1000, (int)Math.round(contextWindow * contextBudget));
    }

    /** 从环境变量与默认配置文件加载。 */
    public static Config load() {
        // Production entry point: the live process environment plus the config file chosen by
        // defaultConfigFile.
        return load(System.getenv(), defaultConfigFile());
    }

    /**
     * 注入式加载（env map + config 文件），便于无副作用单测配置优先级链。
     *
     * <p>自动链决策：
     * 显式 base（env 或 config 的 baseUrl / provider.X.baseUrl）→ 单一 custom 算力源；
     * 全无 → 云端 DeepSeek 为首，本地 Ollama 为兜底候选。
     */
    static Config load(Map<String, String> env, Path configFile) {
        Config c = new Config();

        // 1. 取字段（为空留 null 走自动决策）
        c.baseUrl = firstNonBlank(env.get("MOE_CODING_BASE_URL"), env.get("LLM_BASE_URL"));
        c.model = firstNonBlank(env.get("MOE_CODING_MODEL"), env.get("LLM_MODEL"));
        c.apiKey = firstNonBlank(env.get("MOE_CODING_API_KEY"), env.get("LLM_API_KEY"));
        // Only a provisional label. The automatic chain below may replace it with its own source
        // label.
        if (c.apiKey != null) c.apiKeySource = "环境变量";
        c.maxTurns = intEnv(env, "MOE_CODING_MAX_TURNS", c.maxTurns);
        c.toolResultMax = intEnv(env, "MOE_CODING_TOOL_RESULT_MAX", c.toolResultMax);
        c.cmdTimeoutSec = intEnv(env, "MOE_CODING_CMD_TIMEOUT", c.cmdTimeoutSec);
        c.mcpTimeoutSec = intEnv(env, "MOE_CODING_MCP_TIMEOUT", c.mcpTimeoutSec);
        c.lspTimeoutSec = intEnv(env, "MOE_CODING_LSP_TIMEOUT", c.lspTimeoutSec);
        c.toolConcurrency = intEnv(env, "MOE_CODING_TOOL_CONCURRENCY", c.toolConcurrency);
        c.parallelWrites = boolEnv(env, "MOE_CODING_PARALLEL_WRITES", c.parallelWrites);
        c.toolTimeoutSec = intEnv(env, "MOE_CODING_TOOL_TIMEOUT", c.toolTimeoutSec);
        c.repeatThreshold = intEnv(env, "MOE_CODING_REPEAT_THRESHOLD", c.repeatThreshold);
        c.stallThreshold = intEnv(env, "MOE_CODING_STALL_THRESHOLD", c.stallThreshold);
        c.priceInPerMtok = doubleEnv(env, "MOE_CODING_PRICE_IN", c.priceInPerMtok);
        c.priceOutPerMtok = doubleEnv(env, "MOE_CODING_PRICE_OUT", c.priceOutPerMtok);
        // Mock and thinking start from a literal false rather than the field. A file key can still
        // switch them later in applyProps.
        c.mock = boolEnv(env, "MOE_CODING_MOCK", false);
        c.thinking = boolEnv(env, "MOE_CODING_THINKING", false);
        c.readOnly = boolEnv(env, "MOE_CODING_READONLY", c.readOnly);
        // c.workdir is still null here, so without MOE_CODING_WORKDIR it stays null, and
        // applyProps may then take the file's workdir.
        c.workdir = firstNonBlank(env.get("MOE_CODING_WORKDIR"), c.workdir);
        String envMode = env.get("MOE_CODING_MODE");
        if (envMode != null && !envMode.isBlank()) c.mode = envMode;
        if (env.get("MOE_CODING_CONTEXT_BUDGET") != null) {
            c.contextBudget = doubleEnv(env, "MOE_CODING_CONTEXT_BUDGET", c.contextBudget);
        }
        if (env.get("MOE_CODING_CONTEXT_WINDOW") != null) {
            // The window goes through intEnv and is raised to at least 1. The budget ratio above
            // is parsed without any bound.
            c.contextWindow = intEnv(env, "MOE_CODING_CONTEXT_WINDOW", c.contextWindow);
        }
        String envSandbox = env.get("MOE_CODING_SANDBOX");
        if (envSandbox != null && !envSandbox.isBlank()) c.sandbox = envSandbox;
        c.llmRetryMaxAttempts = intEnv(env, "MOE_CODING_LLM_RETRY_ATTEMPTS", c.llmRetryMaxAttempts);
        // An env delay is parsed as any long. A file value in applyProps is raised to at least 0.
        if (env.get("MOE_CODING_LLM_RETRY_BASE_DELAY_MS") != null)
            c.llmRetryBaseDelayMs = longEnv(env, "MOE_CODING_LLM_RETRY_BASE_DELAY_MS", c.llmRetryBaseDelayMs);
        c.summaryCompaction = boolEnv(env, "MOE_CODING_SUMMARY_COMPACTION", c.summaryCompaction);
        c.summaryTimeoutSec = intEnv(env, "MOE_CODING_SUMMARY_TIMEOUT", c.summaryTimeoutSec);

        Map<String, String> props = new LinkedHashMap<>();
        // A missing file, or any read failure, leaves an empty map. applyProps then changes
        // nothing, because every lookup misses and each helper returns its current value.
        if (configFile != null && Files.exists(configFile)) {
            try {
                props = parseProperties(Files.readString(configFile));
            } catch (Exception ignored) {
                props = new LinkedHashMap<>();
            }
        }
        applyProps(c, props);

        // env 与配置文件均无 key 时，读 Windows Credential Manager。
        if (c.apiKey == null || c.apiKey.isBlank()) {
            // Only reached when neither env nor file gave a non-blank key. Off Windows the lookup
            // fails and returns null, so the key stays unset.
            String vault = readWindowsCredential("moe-coding");
            if (vault != null && !vault.isBlank()) {
                c.apiKey = vault;
                c.apiKeySource = "Windows 钥匙串";
            }
        }

        // 2. 自动链决策：显式配置则沿用；零配置时先试云端 DeepSeek，本地 Ollama 作兜底。
        String envBase = firstNonBlank(env.get("MOE_CODING_BASE_URL"), env.get("LLM_BASE_URL"));
        // The env values are read again because c.baseUrl and c.model may now hold file values.
        // The chain decision must know whether the base came from env specifically.
        String envModel = firstNonBlank(env.get("MOE_CODING_MODEL"), env.get("LLM_MODEL"));
        String envKey = firstNonBlank(env.get("MOE_CODING_API_KEY"), env.get("LLM_API_KEY"));
        // An empty "baseUrl=" line still counts as explicit, since propsHasBase uses containsKey.
        // applyProps then sets baseUrl to "", and the blank check below replaces it with
        // DEFAULT_BASE.
        boolean explicitBase = envBase != null || propsHasBase(props);
        // 显式模型锁（独立于 base 显式）：env MOE_CODING_MODEL/LLM_MODEL 或 config model/provider.X.model 指定 → true。
        c.modelExplicit = envModel != null || propsHasModel(props);
        // Example: LLM_BASE_URL set and no model anywhere gives a single custom candidate with
        // DEFAULT_MODEL and providerId "env". With only a file section provider.foo.baseUrl and
        // activeProvider=foo, providerId becomes "foo".
        if (explicitBase) {
            // 显式 base：单一 custom 算力源。
            c.autoChain = false;
            if (c.baseUrl == null || c.baseUrl.isBlank()) c.baseUrl = DEFAULT_BASE;
            if (c.model == null || c.model.isBlank()) c.model = DEFAULT_MODEL;
            c.candidates.add(new Provider("custom", "自定义算力源", c.baseUrl, c.model, c.apiKey));
            c.providerId = envBase != null ? "env" : (props.get("activeProvider") != null ? props.get("activeProvider") : "config");
            c.providerSource = envBase != null ? "env (MOE_CODING_BASE_URL / LLM_BASE_URL)"
                : (props.get("activeProvider") != null ? "config 文件 (provider " + props.get("activeProvider") + ")" : "config 文件");
            // apiKeySource 未设时按 activeProvider 补默认标签
            if (c.apiKeySource == null || c.apiKeySource.isBlank() || "未配置".equals(c.apiKeySource)) {
                // This label is assigned even when no key was found at all, choosing the
                // config-file label if activeProvider is set and the env label otherwise.
                c.apiKeySource = props.get("activeProvider") != null ? "config 文件" : "环境变量";
            }
        } else {
            c.autoChain = true;
            // 候选算力源链（按优先级降序）：云端 DeepSeek 默认优先，本地 Ollama 保留为兜底候选。
            String maybeVault = c.apiKey;  // 来自配置文件或钥匙串的 apiKey
            //   deepseek 凭据：env / DEEPSEEK_API_KEY / 配置文件或钥匙串；本地 Ollama 不需要 key。
            String dskKey = firstNonBlank(envKey, env.get("DEEPSEEK_API_KEY"), maybeVault);
            // Key order for the cloud candidate is the generic env key, then DEEPSEEK_API_KEY,
            // then whatever the file or credential store put in c.apiKey. When the generic env key
            // is set, maybeVault holds that same value, so the order still holds.
            String dskSource;
            if (envKey != null) { dskSource = "env (MOE_CODING_API_KEY / LLM_API_KEY)"; c.apiKeySource = "环境变量"; }
            else if (env.get("DEEPSEEK_API_KEY") != null && !env.get("DEEPSEEK_API_KEY").isBlank()) { dskSource = "env DEEPSEEK_API_KEY"; c.apiKeySource = "env DEEPSEEK_API_KEY"; }
            else if (maybeVault != null) {
                // Keeps the label that applyProps or the credential lookup set, for example
                // "config 文件 (provider foo)". It falls back to the credential-store label only
                // when that label is blank or still "未配置".
                dskSource = (c.apiKeySource != null && !c.apiKeySource.isBlank() && !"未配置".equals(c.apiKeySource)) ? c.apiKeySource : "Windows 钥匙串";
                c.apiKeySource = dskSource;
            }
            else { dskSource = "未配置凭证"; c.apiKeySource = "未配置"; }
            // A user model, from env or file, goes to both candidates. Example: LLM_MODEL=x gives
            // x for both. Without one, each candidate uses its own default model.
            String dskModel = (c.model != null && !c.model.isBlank()) ? c.model : DEEPSEEK_MODEL;
            String ollamaModel = (c.model != null && !c.model.isBlank()) ? c.model : DEFAULT_MODEL;
            Provider deepseek = new Provider("deepseek", "DeepSeek", DEEPSEEK_BASE, dskModel, dskKey);
            // The local candidate is built with a null key.
            Provider ollama = new Provider("ollama", "本地 Ollama", DEFAULT_BASE, ollamaModel, null);
            c.candidates.add(deepseek); c.candidates.add(ollama);
            // 起算源 = 链首候选（云端 DeepSeek）。
            c.baseUrl = Config.DEEPSEEK_BASE;
            c.model = dskModel;
            c.apiKey = dskKey;
            c.providerId = "deepseek";
            c.providerSource = dskSource;
        }
        // plan 模式默认只读；MOE_CODING_READONLY 显式设定时优先。
        if (c.mode.equals("plan") && env.get("MOE_CODING_READONLY") == null) c.readOnly = true;
        // Before returning, plan mode forces readOnly whenever MOE_CODING_READONLY is absent from
        // env, even if the file set readOnly=false. Any present env value, even "0", keeps the
        // resolved value. mode can't be null here, since only non-null values are ever assigned.
        return c;
    }

    /** 默认配置文件路径：~/.moe-coding/config.properties，不存在时为 ~/.moe-coding/config。 */
    private static Path defaultConfigFile() {
        // Falls back to the "config" name even if that file is missing too. load checks existence
        // before reading.
        Path dir = Path.of(System.getProperty("user.home"), ".moe-coding");
        Path cfg = dir.resolve("config.properties");
        if (!Files.exists(cfg)) cfg = dir.resolve("config");
        return cfg;
    }

    /** 应用配置文件字段（连接字段仅填 env 未填的；model/baseUrl/apiKey 支持 provider 注册表）。 */
    static void applyProps(Config c, Map<String, String> props) {
        // provider 注册表：activeProvider 选一条，其字段优先于全局字段。
        String active = props.get("activeProvider");
        // activeProvider=foo gives prefix "provider.foo.". With none, the prefix is "" and both
        // lookups below read the same global key.
        String pre = (active != null && !active.isBlank()) ? ("provider." + active + ".") : "";

        // baseUrl uses a null test, so a blank section value beats the global one. model and
        // apiKey use firstNonBlank, so a blank section value falls back to the global key.
        if (c.baseUrl == null) c.baseUrl = props.get(pre + "baseUrl") != null ? props.get(pre + "baseUrl") : props.get("baseUrl");
        if (c.model == null) c.model = firstNonBlank(props.get(pre + "model"), props.get("model"));
        // Runs only when env left the key null. The label records the active provider when there
        // is one.
        if (c.apiKey == null) {
            String key = firstNonBlank(props.get(pre + "apiKey"), props.get("apiKey"));
            if (key != null && !key.isBlank()) {
                c.apiKey = key;
                c.apiKeySource = "config 文件" + (active != null ? " (provider " + active + ")" : "");
            }
        }
        // agent 参数：配置文件有值即覆盖（缺省保留当前值）
        c.maxTurns = intProp(props, "telvelin.coding.roundsCap", c.maxTurns);
        c.toolResultMax = intProp(props, "telvelin.coding.toolResultMax", c.toolResultMax);
        c.cmdTimeoutSec = intProp(props, "telvelin.coding.cmdTimeoutSec", c.cmdTimeoutSec);
        c.mcpTimeoutSec = intProp(props, "telvelin.coding.mcpTimeoutSec", c.mcpTimeoutSec);
        c.lspTimeoutSec = intProp(props, "telvelin.coding.lspTimeoutSec", c.lspTimeoutSec);
        c.toolConcurrency = intProp(props, "telvelin.coding.toolConcurrency", c.toolConcurrency);
        c.parallelWrites = boolProp(props, "telvelin.coding.parallelWrites", c.parallelWrites);
        c.toolTimeoutSec = intProp(props, "telvelin.coding.toolTimeoutSec", c.toolTimeoutSec);
        c.repeatThreshold = intProp(props, "telvelin.coding.repeatThreshold", c.repeatThreshold);
        c.stallThreshold = intProp(props, "telvelin.coding.stallThreshold", c.stallThreshold);
        c.priceInPerMtok = doubleProp(props, "telvelin.coding.priceInPerMtok", c.priceInPerMtok);
        c.priceOutPerMtok = doubleProp(props, "telvelin.coding.priceOutPerMtok", c.priceOutPerMtok);
        c.contextBudget = doubleProp(props, "telvelin.coding.contextBudget", c.contextBudget);
        c.contextWindow = intProp(props, "telvelin.coding.contextWindow", c.contextWindow);
        // Booleans change only when the key exists. boolProp makes any value other than 1/true/yes
        // false, so "on" turns the flag off.
        if (props.get("telvelin.coding.mock") != null) {
            c.mock = boolProp(props, "telvelin.coding.mock", c.mock);
        }
        if (props.get("telvelin.coding.thinking") != null) {
            c.thinking = boolProp(props, "telvelin.coding.thinking", c.thinking);
        }
        if (props.get("telvelin.coding.readOnly") != null) {
            c.readOnly = boolProp(props, "telvelin.coding.readOnly", c.readOnly);
        }
        // A file mode replaces a mode already set from env.
        if (props.get("telvelin.coding.mode") != null) c.mode = props.get("telvelin.coding.mode");
        // The file's workdir applies only when env gave none. The sandbox step below likewise
        // defers to env, but an env value of exactly "off" counts as unset.
        if (c.workdir == null && props.get("workdir") != null) c.workdir = props.get("workdir");
        // sandbox：env 未设（仍 "off" 默认）+ config 有值 → 用 config。
        if ("off".equals(c.sandbox) && props.get("telvelin.coding.sandbox") != null)
            c.sandbox = props.get("telvelin.coding.sandbox");
        // LLM 重试：退避延时非负钳位。
        c.llmRetryMaxAttempts = intProp(props, "telvelin.coding.llmRetryMaxAttempts", c.llmRetryMaxAttempts);
        // A negative file delay becomes 0, for example "-5" becomes 0. Unparseable text keeps the
        // current value.
        String rbd = props.get("telvelin.coding.llmRetryBaseDelayMs");
        if (rbd != null && !rbd.isBlank()) {
            try { c.llmRetryBaseDelayMs = Math.max(0, Long.parseLong(rbd.trim())); }
            catch (NumberFormatException ignored) { }
        }
        // 摘要压缩开关 + 摘要超时。
        if (props.get("telvelin.coding.summaryCompaction") != null) {
            c.summaryCompaction = boolProp(props, "telvelin.coding.summaryCompaction", c.summaryCompaction);
        }
        // The summary timeout is raised to at least 1 like the other integer keys.
        c.summaryTimeoutSec = intProp(props, "telvelin.coding.summaryTimeoutSec", c.summaryTimeoutSec);
    }

    /**
     * config 文件是否"显式指定过连接"：全局 baseUrl 或当前 activeProvider 段有 baseUrl。
     * 有显式 → 单 custom 算力源（autoChain=false）；无 → 自动链。
     */
    private static boolean propsHasBase(Map<String, String> props) {
        // The provider.X.baseUrl key counts only for the active provider. A file with
        // provider.foo.baseUrl but no activeProvider still selects the automatic chain.
        if (props == null) return false;
        if (props.containsKey("baseUrl")) return true;                       // 全局 base 显式
        String active = props.get("activeProvider");
        return active != null && !active.isBlank()
            && props.containsKey("provider." + active + ".baseUrl");         // active provider 段 base 显式
    }

    /**
     * config 文件是否"显式指定过模型"：全局 model 或当前 activeProvider 段有 model。
     */
    private static boolean propsHasModel(Map<String, String> props) {
        // Same rule as propsHasBase, applied to model keys. An empty "model=" line also sets the
        // model lock.
        if (props == null) return false;
        if (props.containsKey("model")) return true;
        String active = props.get("activeProvider");
        return active != null && !active.isBlank()
            && props.containsKey("provider." + active + ".model");
    }

    /** 当前算力源显示串："<id>(via <source>)"；source 为空时回落 "<id>(via 未配置)"。 */
    public String providerDisplay() {
        // Example: id "deepseek" with source "env DEEPSEEK_API_KEY" gives "deepseek(via env
        // DEEPSEEK_API_KEY)". A null id with no source gives "unset(via 未配置)".
        String id = providerId != null ? providerId : "unset";
        String src = (providerSource != null && !providerSource.isBlank()) ? providerSource : "未配置";
        return id + "(via " + src + ")";
    }

    // ===== 方便取值 =====

    private static int intEnv(Map<String, String> e, String n, int def) {
        // " 12 " gives 12, "0" or "-3" give 1, and "abc" gives def. Only parsed values are raised;
        // def is returned unchanged.
        String v = e.get(n);
        if (v == null || v.isBlank()) return def;
        try { return Math.max(1, Integer.parseInt(v.trim())); } catch (NumberFormatException x) { return def; }
    }

    /**
     * No bound is applied: negatives pass through, and "NaN" parses to NaN. In tokenBudget, NaN
     * rounds to 0, which the floor then raises to 1000.
     */
    private static double doubleEnv(Map<String, String> e, String n, double def) {
        String v = e.get(n);
        if (v == null || v.isBlank()) return def;
        try { return Double.parseDouble(v.trim()); } catch (NumberFormatException x) { return def; }
    }

    /**
     * Any non-blank value other than 1/true/yes, ignoring case, gives false rather than def. The
     * value is not trimmed, so " true" gives false.
     */
    private static boolean boolEnv(Map<String, String> e, String n, boolean def) {
        String v = e.get(n);
        if (v == null || v.isBlank()) return def;
        return v.equalsIgnoreCase("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
    }

    /**
     * Parsed as-is, with no bound and no trimming beyond what parseLong needs after trim().
     */
    private static long longEnv(Map<String, String> e, String n, long def) {
        String v = e.get(n);
        if (v == null || v.isBlank()) return def;
        try { return Long.parseLong(v.trim()); } catch (NumberFormatException x) { return def; }
    }

    /**
     * Same parsing and floor of 1 as intEnv, applied to file values, which parseProperties has
     * already trimmed.
     */
    private static int intProp(Map<String, String> p, String n, int def) {
        String v = p.get(n);
        if (v == null || v.isBlank()) return def;
        try { return Math.max(1, Integer.parseInt(v.trim())); } catch (NumberFormatException x) { return def; }
    }

    /**
     * Same unbounded parsing as doubleEnv.
     */
    private static double doubleProp(Map<String, String> p, String n, double def) {
        String v = p.get(n);
        if (v == null || v.isBlank()) return def;
        try { return Double.parseDouble(v.trim()); } catch (NumberFormatException x) { return def; }
    }

    /**
     * Same truth rule as boolEnv.
     */
    private static boolean boolProp(Map<String, String> p, String n, boolean def) {
        String v = p.get(n);
        if (v == null || v.isBlank()) return def;
        return v.equalsIgnoreCase("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
    }

    /** 极简 properties 解析（key=value，无转义/多行；够用即可）。 */
    static Map<String, String> parseProperties(String text) {
        // Splits on any line break and skips blank lines and lines starting with # or !. Only the
        // first '=' separates the parts, so "a=b=c" maps a to "b=c". Lines with no '=' or a
        // leading '=' are dropped, and a repeated key keeps its last value.
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : text.split("\\R")) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#") || t.startsWith("!")) continue;
            int eq = t.indexOf('=');
            if (eq > 0) m.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
        }
        return m;
    }

    /**
     * Returns the first value that isn't blank, untrimmed, and null when all are blank or no
     * values are given.
     */
    static String firstNonBlank(String... vals) {
        for (String v : vals) if (v != null && !v.isBlank()) return v;
        return null;
    }

    /**
     * 从 Windows Credential Manager 读取密码。
     * 经 cmdkey /list:<target> 提取，失败（如 Linux）静默回落 null。带 5s 超时防卡死。
     */
    private static String readWindowsCredential(String target) {
        // Runs cmdkey with a 5-second limit and returns null on timeout or when the output doesn't
        // mention the target. Otherwise it returns the text after the first line starting with the
        // Chinese or English password prefix. Any exception also yields null.
        try {
            ProcessBridge.Result r = ProcessBridge.run(
                List.of("cmdkey", "/list:" + target), null, null, null, 5, true);
            String out = r.stdout();
            if (r.timedOut() || !out.contains(target)) return null;
            for (String line : out.split("\\R")) {
                String t = line.trim();
                if (t.startsWith("密码:")) return t.substring("密码:".length()).trim();
                if (t.startsWith("Password:")) return t.substring("Password:".length()).trim();
            }
        } catch (Exception ignored) {
            // Windows 外 cmdkey 不存在，静默
        }
        return null;
    }

    /**
     * Reports only apiKeySource, never the key itself. List.copyOf makes an unmodifiable snapshot
     * and rejects null elements in skillsDirs.
     */
    public Map<String, Object> summary() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("baseUrl", baseUrl);
        m.put("model", model);
        m.put("provider", providerDisplay());        // 算力源（id + 来源）
        m.put("autoChain", autoChain);
        m.put("maxTurns", maxTurns);
        m.put("toolResultMax", toolResultMax);
        m.put("cmdTimeoutSec", cmdTimeoutSec);
        m.put("mcpTimeoutSec", mcpTimeoutSec);
        m.put("lspTimeoutSec", lspTimeoutSec);
        m.put("toolConcurrency", toolConcurrency);
        m.put("parallelWrites", parallelWrites);
        m.put("toolTimeoutSec", toolTimeoutSec);
        m.put("repeatThreshold", repeatThreshold);
        m.put("stallThreshold", stallThreshold);
        m.put("priceInPerMtok", priceInPerMtok);
        m.put("priceOutPerMtok", priceOutPerMtok);
        m.put("contextBudget", contextBudget);
        m.put("contextWindow", contextWindow);
        m.put("tokenBudget", tokenBudget());
        m.put("mode", mode);
        m.put("readOnly", readOnly);
        m.put("sandbox", sandbox);
        m.put("llmRetryMaxAttempts", llmRetryMaxAttempts);
        m.put("summaryCompaction", summaryCompaction);
        m.put("mock", mock);
        m.put("workdir", workdirPath().toString());
        m.put("skillsDirs", List.copyOf(skillsDirs));
        m.put("apiKeySource", apiKeySource);
        return m;
    }
}
