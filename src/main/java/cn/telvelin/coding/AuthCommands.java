/*
 * Implements the auth subcommands: dispatch chooses a handler from the first positional argument,
 * and each handler returns an ExitCodes value instead of throwing. login tries its paths in order:
 * direct server binding, the two-phase no-browser flow, a token, a key or endpoint given on the
 * command line, and finally the desktop browser page. Every path that stores a compute source ends
 * in the six-argument saveProvider, which writes through ProviderRegistry and then optionally
 * probes connectivity. The two-phase flow keeps its pending state in AuthStore, so Phase 1 must
 * run before Phase 2 under the same home directory.
 */
package cn.telvelin.coding;

import java.awt.GraphicsEnvironment;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@code auth} 子命令：{@code login [--server <url>] [--no-browser]}（默认浏览器授权页）
 * / {@code status} / {@code whoami} / {@code logout} / {@code apikey}。
 *
 * <p>登录入口：① 默认桌面浏览器授权页（{@link LoginFlow}）或 {@code --server} 直连 moe-server
 * （{@link ServerLogin}，本地匿名令牌 / 飞书 JWT）；② {@code --no-browser} 两段式（Phase 1 印授权 URL
 * 后退出 / Phase 2 {@code --code} 完成登录，{@link AuthStore} 持 pending 与解码）；③ 直接把 API key
 * 绑为本地算力源（{@code auth apikey} 同逻辑）。
 */
final class AuthCommands {

    /** 浏览器登录等待回调的超时秒数。 */
    static final int BROWSER_LOGIN_TIMEOUT_SEC = 300;

    private AuthCommands() {
    }

    static int dispatch(CliOptions options) {
        // With no positional argument the command defaults to login, so a bare "auth" starts a
        // login.
        String sub = options.positionals.isEmpty() ? "login" : options.positionals.get(0);
        return switch (sub) {
            case "login" -> login(options);
            case "status" -> status(options);
            case "whoami" -> whoami(options);
            case "logout" -> logout(options);
            // Both spellings reach the same handler.
            case "apikey", "api-key" -> apikey(options);
            default -> {
                System.err.println("moe-coding: auth 子命令应为 login/status/whoami/logout/apikey，得到: " + sub);
                yield ExitCodes.USAGE;
            }
        };
    }

    /** login 入口分流。{@code --server <url>} / {@code --token} → server；否则绑定本地算力源。 */
    private static int login(CliOptions options) {
        // One store instance is shared by every branch below, so pending and server state are read
        // and written through the same object.
        AuthStore store = new AuthStore();
        try {
            // 纯 server 直连（--server <url>，不经 no-browser）：匿名令牌 / 飞书 JWT。
            if (options.server != null && !options.server.isBlank()) {
                // --server is checked first, so it wins over --no-browser, --token and --api-key
                // when they are combined.
                return loginServer(options, store);
            }
            // ---- --no-browser 两段式：有 --code 走 Phase 2，否则 Phase 1 ----
            if (options.noBrowser) {
                // A non-blank --code selects Phase 2; anything else, including a whitespace-only
                // code, starts Phase 1.
                return options.code != null && !options.code.isBlank()
                        ? loginNoBrowserPhase2(options, store) : loginNoBrowserPhase1(options, store);
            }

            // ---- 以下为本地登录（--token 仍走 server 绑定）----
            String directKey = options.apiKey;
            if (options.stdin) {
                // --stdin replaces --api-key entirely. Stdin is read here as a key, not as a
                // token; the server-mode path reads it separately in loginServer.
                directKey = readStdin();
                // readStdin returns null for empty input, so an empty pipe is a usage error and
                // the command never falls through to the browser.
                if (directKey == null || directKey.isBlank()) {
                    System.err.println("moe-coding: --stdin 未读到任何内容。");
                    return ExitCodes.USAGE;
                }
            }
            if (options.token != null && !options.token.isBlank()) {
                // A token without --server binds to whatever URL ServerLogin.normalize gives for
                // null, and the token is trimmed first.
                return finishServer(ServerLogin.normalize(null), options.token.trim(), store, options);
            }
            if (directKey != null && !directKey.isBlank()) {
                return saveProvider(options, directKey, options.baseUrl, options.model);
            }
            // An endpoint without a key is saved with a null key, and saveProvider then takes its
            // endpoint branch.
            if (options.baseUrl != null && !options.baseUrl.isBlank()) {
                // 只给 endpoint 不给 key：key 留空保存。
                return saveProvider(options, null, options.baseUrl, options.model);
            }
            // ---- 无头/无交互环境 → 提示两段式，绝不阻塞 ----
            if (GraphicsEnvironment.isHeadless() || System.console() == null) {
                // Reached only when nothing usable was given. Without a display or a console the
                // browser flow could not finish, so instructions are printed and USAGE is returned
                // at once.
                System.err.println("moe-coding: 当前为无显示/非交互环境，请使用两段式登录：");
                System.err.println("  Phase 1: moe-coding auth login --no-browser [--provider deepseek]");
                System.err.println("  Phase 2: moe-coding auth login --no-browser --code <授权码或原始 API key>");
                return ExitCodes.USAGE;
            }
            // ---- 桌面浏览器授权页 ----
            return loginBrowser(options);
        } catch (AuthStore.PendingException e) {
            /* pending 相关错误 → STDERR + 退出码 2；其它失败 → 退出码 3。 */
            System.err.println("moe-coding: " + e.getMessage());
            // PendingException is caught before the generic handler, so pending-state errors give
            // USAGE while any other exception, including ones from the browser page, gives MODEL.
            return ExitCodes.USAGE;
        } catch (Exception e) {
            System.err.println("moe-coding: 登录失败: " + e.getMessage());
            return ExitCodes.MODEL;
        }
    }

    /**
     * 桌面浏览器登录：启动本地一次性回调页，用户在页面选算力源预设 + 粘 API key → 回调后持久化并做连通探测。
     * 用户关页取消 → 退码 5。
     */
    private static int loginBrowser(CliOptions options) throws Exception {
        // The preset is validated against a freshly loaded catalog before the local page starts,
        // so a typo fails fast with USAGE.
        ProviderRegistry reg = new ProviderRegistry(Config.load());
        String preset = options.providerId; // --provider 预选，页面以此为默认
        if (preset != null && reg.catalogPreset(preset) == null) {
            System.err.println("moe-coding: 未知算力源预设: " + preset + "（见 `moe-coding provider catalog`）");
            return ExitCodes.USAGE;
        }
        System.out.println("==> 启动桌面浏览器登录（本地一次性回调页，仅监听 127.0.0.1）……");
        // Blocks until the page submits or the timeout expires. A null form covers both closing
        // the page and timing out, and both map to TIMEOUT.
        LoginFlow.Form form = LoginFlow.run(reg.catalog(), preset, BROWSER_LOGIN_TIMEOUT_SEC);
        if (form == null) {
            return ExitCodes.TIMEOUT; // 关页取消
        }
        // 页面选的预设（可能与 --provider 不同）优先
        String effectivePreset = form.preset != null && !form.preset.isBlank() ? form.preset : preset;
        // Blank form fields become null so saveProvider treats them as absent. The base URL is
        // passed through unchanged, and the label becomes the saved entry's label.
        return saveProvider(options, blankToNull(form.apiKey), form.baseUrl, blankToNull(form.model),
                effectivePreset, blankToNull(form.label));
    }

    private static int loginServer(CliOptions options, AuthStore store) {
        String token = options.token;
        if (options.stdin) {
            // Here stdin replaces the token even when it is empty. A null token is left for
            // ServerLogin.login to handle.
            token = readStdin();
        }
        try {
            // The interactive flag is true only when a console exists, letting ServerLogin decide
            // whether it may prompt.
            ServerLogin.Result result = ServerLogin.login(options.server, token, System.console() != null, store);
            System.out.println("==> 已绑定 moe-server：" + result.url());
            System.out.println("    身份: " + result.user() + "（" + (result.anonymous() ? "本地匿名令牌" : "飞书 JWT") + "）");
            return ExitCodes.OK;
        } catch (ServerLogin.LoginException e) {
            System.err.println("moe-coding: " + e.getMessage());
            // Server binding failures map to MODEL, not USAGE.
            return ExitCodes.MODEL;
        }
    }

    private static int finishServer(String url, String token, AuthStore store, CliOptions options) {
        try {
            // Non-interactive: the token is already known, so ServerLogin must not prompt.
            ServerLogin.Result result = ServerLogin.login(url, token, false, store);
            System.out.println("==> 已绑定 moe-server：" + result.url() + "（" + result.user() + "）");
            return ExitCodes.OK;
        } catch (ServerLogin.LoginException e) {
            System.err.println("moe-coding: " + e.getMessage());
            return ExitCodes.MODEL;
        }
    }

    // ---- --no-browser 两阶段登录 ----------------------------------------------------

    private static int loginNoBrowserPhase1(CliOptions options, AuthStore store) {
        boolean serverMode = false;
        String baseUrl = options.baseUrl;
        String model = options.model;
        String preset = options.providerId;
        // With --provider, blank --base-url and --model values are filled from the catalog entry,
        // so Phase 2 can recover them from the pending record.
        if (preset != null) { // 未知预设直接报错
            Map<String, Object> presetEntry = new ProviderRegistry(Config.load()).catalogPreset(preset);
            if (presetEntry == null) {
                System.err.println("moe-coding: 未知算力源预设: " + preset + "（见 `moe-coding provider catalog`）");
                return ExitCodes.USAGE;
            }
            if (baseUrl == null || baseUrl.isBlank()) {
                baseUrl = String.valueOf(presetEntry.get("baseUrl"));
            }
            if (model == null || model.isBlank()) model = String.valueOf(presetEntry.get("model"));
        }
        // startPending records the mode, endpoint and model and returns the state and expiry that
        // are printed below and checked again in Phase 2.
        AuthStore.Pending pending = store.startPending(serverMode ? "server" : "provider", baseUrl, model);
        // 打印授权 URL，供用户在任意有浏览器的设备上打开
        String authorizeHint = "server".equals(pending.mode())
                ? ServerLogin.normalize(pending.baseUrl()) + "/login"
                : AuthorizePage.dataUrl(pending.state(), blankToNull(pending.baseUrl()));
        // The exact Phase 2 command is printed, and also returned in JSON, so scripts can run it
        // verbatim.
        String next = "moe-coding auth login --no-browser --code <授权码或原始 API key>";
        // With --format json the human-readable lines go to stderr, so stdout is pure JSON.
        PrintStream human = "json".equals(options.format) ? System.err : System.out;
        human.println("==> 无头登录 Phase 1（两段式，pending 600 秒内有效）");
        human.println("    state=" + pending.state());
        human.println("    1) 在任意设备打开授权页：");
        human.println("       " + authorizeHint);
        // In provider mode the authorize hint is a self-contained page built from the pending
        // state. Server mode instead points to the server's session-token endpoint.
        if ("provider".equals(pending.mode())) {
            // 自包含页面：粘 API key → 本页直接给授权码；或把原始 API key 当授权码用。
            human.println("       （自包含页面：粘贴 API key 生成授权码；也可直接把原始 API key 当授权码）");
        } else {
            human.println("       完成登录后访问 " + ServerLogin.normalize(pending.baseUrl())
                    + "/api/auth/session-token 复制 access_token。");
        }
        human.println("    2) 在本机（同一 HOME）执行 Phase 2：");
        human.println("       " + next);
        // The JSON object is printed after the human lines, which went to stderr in this mode, so
        // stdout carries exactly one JSON document.
        if ("json".equals(options.format)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("stage", "authorize_pending");
            m.put("state", pending.state());
            m.put("mode", pending.mode());
            m.put("authorize_url", authorizeHint);
            m.put("expires_at", pending.expiresAt().toString());
            m.put("next_command", next);
            System.out.println(LlmClient.toJson(m));
        }
        return ExitCodes.OK;
    }

    private static int loginNoBrowserPhase2(CliOptions options, AuthStore store) {
        try {
            // A PendingException from reading the pending record or decoding the code gives USAGE
            // here. Any other exception propagates to login's generic handler and gives MODEL.
            AuthStore.Pending pending = store.consumePending();
            Map<String, String> fields = store.decodeCode(options.code.trim());
            if ("server".equals(pending.mode())) {
                // Token lookup order: a "token" field, then an "apiKey" field, then the raw code
                // itself, so a pasted bare token also works.
                String token = first(fields.get("token"), fields.get("apiKey"), options.code.trim());
                int rc = finishServer(blankToNull(pending.baseUrl()), token, store, options);
                // 失败时不清 pending；仅绑定成功后清
                if (rc == ExitCodes.OK) {
                    // The pending record is finished only after a successful bind, so a wrong code
                    // can be retried without rerunning Phase 1.
                    store.finishPending();
                }
                return rc;
            }
            // For provider mode the order is reversed: "apiKey" is preferred over "token".
            String apiKey = first(fields.get("apiKey"), fields.get("token"));
            if (apiKey == null) {
                // 授权码中无 key 字段：把整个授权码当原始 API key 用。
                apiKey = options.code.trim();
            }
            // Precedence is decoded code, then pending record, then command-line option. For
            // example, if the code carries no baseUrl but Phase 1 stored a preset's endpoint, the
            // preset's endpoint is used.
            String baseUrl = first(fields.get("baseUrl"), blankToNull(pending.baseUrl()), options.baseUrl);
            String model = first(fields.get("model"), blankToNull(pending.model()), options.model);
            // This overload also passes options.providerId as the preset hint, so --provider given
            // in Phase 2 selects a catalog preset again.
            int rc = saveProvider(options, apiKey, baseUrl, model);
            // 失败时不清 pending；仅保存成功后清
            if (rc == ExitCodes.OK) {
                store.finishPending();
            }
            return rc;
        } catch (AuthStore.PendingException e) {
            System.err.println("moe-coding: " + e.getMessage());
            return ExitCodes.USAGE;
        }
    }

    // ---- status / whoami / logout / apikey -----------------------------------------

    /** {@code auth status}：显示 server 绑定与算力源状态，key 均打码；{@code --format json} 输出 JSON。 */
    private static int status(CliOptions options) {
        AuthStore store = new AuthStore();
        Config config = Config.load();
        Map<String, Object> root = new LinkedHashMap<>();
        // The returned array is read positionally as url, kind, user and token; null means no
        // server is bound.
        String[] srv = store.loadServer();
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("bound", srv != null);
        if (srv != null) {
            server.put("url", srv[0]);
            server.put("kind", srv[1]);
            server.put("user", srv[2]);
            server.put("token", AuthStore.mask(srv[3]));
        }
        root.put("server", server);
        // Reads the properties file directly, not through Config, so the key reported is what is
        // stored on disk.
        Map<String, String> fileProps = readConfigProps();
        String key = effectiveKey(fileProps);
        Map<String, Object> provider = new LinkedHashMap<>();
        provider.put("id", config.providerId);
        provider.put("base_url", config.baseUrl);
        provider.put("model", config.model);
        provider.put("source", config.apiKeySource);
        provider.put("api_key_set", key != null && !key.isBlank());
        // The key is always masked in both JSON and text output.
        provider.put("api_key", AuthStore.mask(key));
        provider.put("auto_chain", config.autoChain);
        root.put("provider", provider);
        // Ready if any one source works: a bound server, a stored key, or mock mode.
        boolean loggedIn = srv != null || (key != null && !key.isBlank()) || config.mock;
        root.put("logged_in", loggedIn);
        if ("json".equals(options.format)) {
            System.out.println(LlmClient.toJson(root));
            return ExitCodes.OK;
        }
        System.out.println("moe-coding auth status");
        System.out.println("  登录状态   : " + (loggedIn ? "已就绪" : "未登录（用 `moe-coding auth login` 开始）"));
        System.out.println("  算力源     : " + config.providerDisplay());
        System.out.println("    base-url : " + config.baseUrl);
        System.out.println("    model    : " + config.model);
        System.out.println("    api-key  : " + (key != null && !key.isBlank() ? AuthStore.mask(key) : "(无)")
                + "  来源: " + config.apiKeySource);
        if (srv != null) {
            System.out.println("  moe-server : 已绑定 " + srv[0]);
            // Any kind other than "anonymous" is labelled as a JWT login.
            System.out.println("    身份     : " + srv[2] + "（" + ("anonymous".equals(srv[1]) ? "本地匿名" : "飞书 JWT") + "）");
            System.out.println("    token    : " + AuthStore.mask(srv[3]));
        } else {
            System.out.println("  moe-server : 未绑定（`auth login --server http://localhost:8000`）");
        }
        return ExitCodes.OK;
    }

    private static int whoami(CliOptions options) {
        AuthStore store = new AuthStore();
        Config config = Config.load();
        String[] srv = store.loadServer();
        Map<String, Object> root = new LinkedHashMap<>();
        if (srv != null) {
            root.put("kind", "server");
            root.put("user", srv[2]);
            root.put("auth_method", "anonymous".equals(srv[1]) ? "anonymous" : "feishu-jwt");
            root.put("server", srv[0]);
        } else {
            Map<String, String> props = readConfigProps();
            root.put("kind", "provider");
            // With no provider id the JSON user is "anonymous", while the text output below prints
            // "unset".
            root.put("user", config.providerId == null ? "anonymous" : config.providerId);
            root.put("endpoint", config.baseUrl);
            root.put("model", config.model);
            root.put("api_key", AuthStore.mask(effectiveKey(props)));
        }
        if ("json".equals(options.format)) {
            System.out.println(LlmClient.toJson(root));
            return ExitCodes.OK;
        }
        if (srv != null) {
            System.out.println("身份: " + srv[2] + "（" + ("anonymous".equals(srv[1]) ? "本地匿名令牌" : "飞书 JWT")
                    + "）@ " + srv[0]);
        } else {
            System.out.println("身份: 算力源 " + (config.providerId == null ? "unset" : config.providerId)
                    + "  endpoint=" + config.baseUrl + "  model=" + config.model);
        }
        return ExitCodes.OK;
    }

    private static int logout(CliOptions options) {
        AuthStore store = new AuthStore();
        // Captured before clearServer, so the final message can still say whether a session
        // existed.
        boolean hadServer = store.hasServer();
        // 非 --yes 且在交互终端时要求明示确认；非交互管道直接执行，便于脚本化。
        if (!options.yes && System.console() != null) {
            System.out.print("确认清除本地登录凭证？默认只清 moe-server 会话（加 --purge-key 连算力源 key 一起删）[y/N] ");
            String raw = System.console().readLine();
            // End of input (a null line) counts as an empty answer, which cancels the logout.
            String line = raw == null ? "" : raw.trim();
            if (!(line.equalsIgnoreCase("y") || line.equalsIgnoreCase("yes"))) {
                System.out.println("已取消。");
                return ExitCodes.OK;
            }
        }
        // The server session is always cleared once the logout proceeds; provider keys are deleted
        // only with --purge-key.
        store.clearServer();
        String extra = "";
        // --purge-key is looked up among the positional arguments, not among parsed options.
        if (options.positionals.stream().anyMatch("--purge-key"::equals)) {
            new ProviderRegistry(Config.load()).purgeApiKeys();
            extra = "，并已删除本地算力源 API key（endpoint/model 保留）";
        }
        System.out.println("已退出登录" + (hadServer ? "（mo-server 会话已清除）" : "") + extra + "。");
        return ExitCodes.OK;
    }

    /** {@code auth apikey}：无参数显示当前 key 状态；带 --api-key/--stdin 则保存为算力源 key。 */
    private static int apikey(CliOptions options) {
        String key = options.apiKey;
        if (options.stdin) {
            key = readStdin();
        }
        if (key != null && !key.isBlank()) {
            // Unlike login, this path trims the key before saving it.
            return saveProvider(options, key.trim(), options.baseUrl, options.model);
        }
        Map<String, String> props = readConfigProps();
        // Without a key argument nothing is written; the command only reports the current masked
        // key and its source.
        String current = effectiveKey(props);
        System.out.println("当前算力源 API key: " + AuthStore.mask(current));
        System.out.println("配置来源: " + Config.load().apiKeySource);
        System.out.println("设置: moe-coding auth apikey --api-key ***  或  echo <key> | moe-coding auth apikey --stdin");
        return ExitCodes.OK;
    }

    // ---- shared ---------------------------------------------------------------------

    /** 持久化算力源并激活，预设取 {@code options.providerId}。 */
    static int saveProvider(CliOptions options, String apiKey, String baseUrl, String model) {
        // Uses --provider as the preset hint and no label.
        return saveProvider(options, apiKey, baseUrl, model, options.providerId, null);
    }

    /**
     * 持久化算力源并激活：{@code hint} 非空时按目录预设保存；否则有 endpoint 则保存顶层 endpoint/model/key，
     * 只有 key 时只更新顶层 key。保存后除非 {@code --no-verify} 或 mock 模式，否则做连通探测。
     */
    static int saveProvider(CliOptions options, String apiKey, String baseUrl, String model, String hint, String label) {
        ProviderRegistry reg = new ProviderRegistry(Config.load());
        // Null, empty and whitespace-only keys all count as missing and are passed on as null, so
        // a blank key never overwrites a stored one with blanks.
        boolean keyless = apiKey == null || apiKey.isBlank();
        try {
            // A catalog preset takes priority over a top-level save; the given endpoint, model and
            // label override the preset's.
            if (hint != null && !hint.isBlank()) {
                // 目录预设：无 key 时传 null。
                if (reg.catalogPreset(hint) == null) {
                    System.err.println("moe-coding: 未知算力源预设: " + hint);
                    return ExitCodes.USAGE;
                }
                // The preset branch takes priority even when a base URL is given; the URL, model
                // and label then override the preset's values.
                reg.useCatalog(hint, keyless ? null : apiKey, baseUrl, model, label);
            } else if (baseUrl != null && !baseUrl.isBlank()) {
                // An endpoint without a preset saves the endpoint, model and key as top-level
                // settings, with the URL trimmed.
                reg.saveTopLevel(baseUrl.trim(), model, keyless ? null : apiKey);
            } else if (!keyless) {
                // A key alone updates only the top-level key and leaves the endpoint and model as
                // they were.
                reg.setTopLevelApiKey(apiKey);
            } else {
                System.err.println("moe-coding: 登录信息不足：需要 endpoint 或 API key。");
                return ExitCodes.USAGE;
            }
        } catch (IllegalArgumentException e) { // 参数错误按受控错误返回 2，不打印堆栈
            System.err.println("moe-coding: " + e.getMessage());
            return ExitCodes.USAGE;
        }
        // The key is masked in this message, including when it is null on the keyless paths.
        System.out.println("==> 算力源已保存并激活（~/.moe-coding/config.properties），key=" + AuthStore.mask(apiKey));
        // 连通性探测（--no-verify 跳过）
        if (options.noVerify) {
            System.out.println("    已跳过连通探测（--no-verify）。");
            return ExitCodes.OK;
        }
        // Config is reloaded after the write so the probe sees the new endpoint, key and
        // candidates.
        Config config = Config.load();
        if (config.mock) {
            System.out.println("    mock 模式：跳过真实探测。");
            return ExitCodes.OK;
        }
        // A non-null pick means one of the configured candidates answered, and its id, model and
        // URL are reported.
        Provider pick = Probe.resolve(config.candidates);
        if (pick != null) {
            System.out.println("    连通探测: 可达 ✓（" + pick.id() + " / " + pick.model() + " @ " + pick.baseUrl() + "）");
            return ExitCodes.OK;
        }
        System.out.println("    连通探测: 暂不可达（配置已保存；检查网络/key/endpoint，或用 `moe-coding doctor` 排查）。");
        // The config stays saved even when unreachable, but MODEL is returned, so Phase 2 keeps
        // its pending record in this case.
        return ExitCodes.MODEL;
    }

    private static String readStdin() {
        try {
            // Reads until end of input; a terminal without a pipe blocks until the user signals
            // end of input.
            byte[] b = System.in.readAllBytes();
            String s = new String(b, StandardCharsets.UTF_8).trim();
            // Whitespace-only input and read errors both give null, so callers check only for null
            // or blank.
            return s.isEmpty() ? null : s;
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> readConfigProps() {
        // The file is located under the user's home directory.
        Path f = Path.of(System.getProperty("user.home"), ".moe-coding", "config.properties");
        // A missing file, or one that cannot be read or parsed, gives an empty map, so
        // effectiveKey then returns null.
        if (!Files.exists(f)) {
            return new LinkedHashMap<>();
        }
        try {
            return Config.parseProperties(Files.readString(f));
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    private static String effectiveKey(Map<String, String> props) {
        // The active provider's own key wins. For example, with activeProvider=x and a blank
        // provider.x.apiKey, the top-level apiKey is returned.
        String active = props.get("activeProvider");
        if (active != null && !active.isBlank()) {
            String k = props.get("provider." + active + ".apiKey");
            if (k != null && !k.isBlank()) {
                return k;
            }
        }
        return props.get("apiKey"); // legacy 单源回退
    }

    /**
     * Returns the first non-blank argument as it is, untrimmed, or null when every argument is
     * null or blank.
     */
    private static String first(String... vals) {
        for (String v : vals) {
            if (v != null && !v.isBlank()) {
                return v;
            }
        }
        return null;
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    /** 当前时刻往前推 {@code daysBack} 天的时间点。 */
    static Instant dayStart(int daysBack) {
        // Subtracts whole 24-hour days from the current instant without truncating to a date
        // boundary, so dayStart(0) is simply now.
        return Instant.now().minus(daysBack, ChronoUnit.DAYS);
    }
}
