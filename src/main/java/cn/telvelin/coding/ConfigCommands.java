/*
 * Handles the `config` subcommands against a properties file under the user's home directory.
 * dispatch picks a handler from the first positional argument. show and import are delegated to
 * Main, while get, set and path work through configFile, readProps and writeProps. get falls back
 * from a plain key to the same key under the active provider and masks API keys before printing.
 * set accepts only whitelisted keys, checks the numeric ones, then reads the whole file, replaces
 * one key and rewrites every entry.
 */
package cn.telvelin.coding;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * `config show/get/set/path/import` 子命令的实现。
 *
 * <p>读写的是 ~/.moe-coding/config.properties 纯文本键值。</p>
 */
final class ConfigCommands {

    /** `config set` 允许写入的键（不在其中的键直接拒绝）。 */
    private static final Set<String> WRITABLE = Set.of(
            "baseUrl", "model", "apiKey", "activeProvider",
            "telvelin.coding.roundsCap",
            "telvelin.coding.cmdTimeoutSec",
            "telvelin.coding.toolConcurrency",
            "telvelin.coding.toolTimeoutSec",
            "telvelin.coding.repeatThreshold",
            "telvelin.coding.mode",
            "telvelin.coding.parallelWrites",
            "telvelin.coding.readOnly",
            "telvelin.coding.mock",
            "telvelin.coding.priceInPerMtok",
            "telvelin.coding.priceOutPerMtok"
    );

    /**
     * No instances; every member is static.
     */
    private ConfigCommands() {}

    /** 调度入口：第一个位置参数为子命令，缺省为 show。 */
    static int dispatch(CliOptions options) {
        // With no positional argument, `config` alone behaves as `config show`; unknown
        // subcommands return ExitCodes.USAGE.
        String sub = options.positionals.isEmpty() ? "show" : options.positionals.get(0);
        // Each branch yields the handler's exit code; path and import use nothing beyond the
        // subcommand name.
        return switch (sub) {
            case "show" -> show(options);
            case "get" -> get(options);
            case "set" -> set(options);
            case "path" -> path();
            case "import" -> Main.importConfigFromEnv();
            default -> {
                System.err.println("moe-coding: config 子命令应为 show/get/set/path/import，得到: " + sub);
                yield ExitCodes.USAGE;
            }
        };
    }

    private static int show(CliOptions options) {
        return Main.showConfig(options);
    }

    private static int get(CliOptions options) {
        // positionals[0] is the subcommand itself, so the key sits at index 1, and `config get`
        // alone exits with USAGE.
        if (options.positionals.size() < 2) {
            System.err.println("moe-coding: config get 需要键名，如 `config get model`。");
            return ExitCodes.USAGE;
        }
        String key = options.positionals.get(1);
        Map<String, String> props = readProps();
        String value = props.get(key);
        // Example: with activeProvider=deepseek and no top-level model entry, `config get model`
        // reads provider.deepseek.model; keys already starting with provider. are looked up only
        // as given.
        if (value == null && !key.startsWith("provider.")) {
            // 退化：在 provider.<active>.X 里找（lenient，不做严格校验）。
            String active = props.get("activeProvider");
            if (active != null) value = props.get("provider." + active + "." + key);
        }
        // An unset key is not an error: it prints a placeholder and still returns OK.
        if (value == null) {
            System.out.println(key + "=(未设置)");
            return ExitCodes.OK;
        }
        // Both the top-level apiKey and provider-scoped keys such as provider.x.apiKey are masked
        // before printing.
        if ("apiKey".equals(key) || key.endsWith(".apiKey")) value = AuthStore.mask(value);
        System.out.println(key + "=" + value);
        return ExitCodes.OK;
    }

    private static int set(CliOptions options) {
        if (options.positionals.size() < 3) {
            System.err.println("moe-coding: config set 需要键和值，如 `config set model deepseek-chat`。");
            return ExitCodes.USAGE;
        }
        String key = options.positionals.get(1);
        String value = options.positionals.get(2);
        // The whitelist is checked before any value check or file access, so a rejected key leaves
        // the file untouched.
        if (!WRITABLE.contains(key)) {
            System.err.println("moe-coding: 键不在可写白名单: " + key);
            // Set.of has no defined iteration order, so the allowed keys are sorted to keep this
            // message stable.
            System.err.println("  可写键: " + String.join(", ", WRITABLE.stream().sorted().toList()));
            return ExitCodes.USAGE;
        }
        // 简单校验：int 类键必须能 parse 且非负；其它键保留字符串。
        if (key.startsWith("telvelin.coding.")
                && (key.endsWith("Cap") || key.endsWith("TimeoutSec") || key.endsWith("Concurrency")
                || key.endsWith("Threshold")) ) {
            // Covers roundsCap, cmdTimeoutSec, toolTimeoutSec, toolConcurrency and
            // repeatThreshold; price, mode and boolean keys are stored unchecked. Example: "-1"
            // parses but is rethrown as NumberFormatException, and "2.5" fails to parse; both exit
            // with USAGE.
            try {
                int n = Integer.parseInt(value);
                if (n < 0) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                System.err.println("moe-coding: " + key + " 需要非负整数，得到: " + value);
                return ExitCodes.USAGE;
            }
        }
        // This is a read-modify-write of the whole file; a file that exists but cannot be read
        // makes readProps throw, so it is never rewritten with only this key.
        Map<String, String> props = readProps();
        // A Map holds each key once, so setting a key twice still leaves one line for it in the
        // file.
        props.put(key, value);
        writeProps(props);
        // No other whitelisted key ends in apiKey, so this exact match masks every key this
        // command can write that get would also mask.
        String shown = "apiKey".equals(key) ? AuthStore.mask(value) : value;
        System.out.println("已设置 " + key + "=" + shown + "（" + configFile() + "）");
        return ExitCodes.OK;
    }

    private static int path() {
        Path f = configFile();
        System.out.println(f);
        // The path goes to stdout and the hint to stderr, so stdout carries only the path.
        if (!Files.exists(f)) {
            System.err.println("（文件尚不存在；首次 `config set` 或 `auth login` 时创建）");
        }
        return ExitCodes.OK;
    }

    // ====================================================================
    // 内部工具
    // ====================================================================

    static Path configFile() {
        // Resolved from the user.home system property on each call; nothing is cached.
        return Path.of(System.getProperty("user.home"), ".moe-coding", "config.properties");
    }

    /** 读 config.properties。文件不存在返回空 Map；存在却读不出时抛出，免得随后的写回抹掉其余键。 */
    static Map<String, String> readProps() {
        Path f = configFile();
        // A LinkedHashMap keeps insertion order, so a first `config set` writes keys in the order
        // they were added.
        if (!Files.exists(f)) return new LinkedHashMap<>();
        try {
            return Config.parseProperties(Files.readString(f));
        } catch (Exception e) {
            throw new IllegalStateException("读取配置失败（未改动）: " + f + ": " + e, e);
        }
    }

    /** 写整 config.properties（覆盖式）。父目录不存在则建。 */
    static void writeProps(Map<String, String> props) {
        try {
            Path f = configFile();
            // createDirectories also succeeds when the directory already exists, so every write
            // can call it.
            Files.createDirectories(f.getParent());
            StringBuilder sb = new StringBuilder();
            sb.append("# moe-coding 配置（config set 自动生成；apiKey 请勿提交版本库）\n");
            for (Map.Entry<String, String> e : props.entrySet()) {
                // Entries are written as key=value with no escaping, after one fixed header
                // comment; Files.writeString truncates any previous contents.
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            Files.writeString(f, sb.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Like a read failure in readProps, a write failure surfaces as an unchecked exception
            // to the caller.
            throw new IllegalStateException("写入配置失败: " + e.getMessage(), e);
        }
    }
}
