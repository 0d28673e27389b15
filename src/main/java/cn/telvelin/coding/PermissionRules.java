/*
 * Loads deny and allow permission rules from JSON files and answers whether one tool call matches
 * either list. load picks the files from Config, and parseFile and addRules split each entry into
 * a tool-name pattern and an optional specifier. The constructor compiles one tool-name regex per
 * rule, so denyMatchers and allowMatchers stay index-aligned with denyRules and allowRules. At
 * evaluation, anyMatch walks the rules in order. A rule without a specifier matches on the tool
 * name alone; otherwise specifierMatches compares the call's command-line or path arguments
 * against the glob, with any-match semantics for deny and all-match semantics for allow.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 细粒度权限规则（兼容 Claude Code settings.json 的 {@code deny}/{@code allow}）。
 *
 * <p>格式 {@code "工具名"} 或 {@code "工具名(说明符)"}，说明符为 glob：
 *
 * <ul>
 *   <li>{@code run_cmd(npm test)} / {@code run_cmd(git status*)} — 匹配命令行；
 *   <li>{@code read_file(/etc/*)} / {@code write_file(~/Documents/**)} — 匹配路径（相对路径按工作目录解析）。
 * </ul>
 *
 * <p>glob 语义：{@code *} 匹配一段（不跨 {@code /}）、{@code **} 匹配任意
 * 路径（含 {@code /}）、{@code ?} 匹配单个非 {@code /} 字符、{@code ~} 展开到用户家目录；无说明符的规则只匹配工具名。
 *
 * <p>多规则取首个命中、命中即止；路径类工具的多路径语义见 {@link #specifierMatches}。
 *
 * <p>来源：未指定权限文件时为 {@code --config-dir/permissions.json} 与
 * {@code <workdir>/.moe-coding/permissions.json}；指定了权限文件时只读取该文件。
 */
public final class PermissionRules {

    /**
     * One parsed entry. The specifier is null when the entry had no parentheses or empty ones, and
     * the deny flag chooses between any-path and all-path semantics in specifierMatches.
     */
    record Rule(boolean deny, String toolSpec, String specifier) {}

    private final List<Rule> denyRules;

    private final List<Rule> allowRules;
    /**
     * Compiled tool-name patterns, one per rule at the same index as in the rule lists; anyMatch
     * relies on this alignment when it reads both lists by index.
     */
    private final List<ToolMatcher> denyMatchers;
    private final List<ToolMatcher> allowMatchers;

    /**
     * A null tool name is matched as the empty string, so of the patterns that addRules lets
     * through only the bare "*" rule, which compiles to ^.*$, can match it.
     */
    private record ToolMatcher(Pattern rx) {
        boolean matches(String tool) {
            return rx.matcher(tool == null ? "" : tool).matches();
        }
    }

    /**
     * Copies both lists so later changes to the loader's lists do not reach the rules, then
     * compiles the matchers from those copies.
     */
    private PermissionRules(List<Rule> denyRules, List<Rule> allowRules) {
        this.denyRules = List.copyOf(denyRules);
        this.allowRules = List.copyOf(allowRules);
        this.denyMatchers = compileMatchers(this.denyRules);
        this.allowMatchers = compileMatchers(this.allowRules);
    }

    private static List<ToolMatcher> compileMatchers(List<Rule> rules) {
        List<ToolMatcher> out = new ArrayList<>();
        for (Rule r : rules) out.add(new ToolMatcher(toolSpecToRegex(r.toolSpec())));
        return out;
    }

    public static PermissionRules empty() {
        return new PermissionRules(List.of(), List.of());
    }

    public boolean isEmpty() {
        return denyRules.isEmpty() && allowRules.isEmpty();
    }

    public int denyCount() {
        return denyRules.size();
    }

    public int allowCount() {
        return allowRules.size();
    }

    // ---- 加载 ----

    /** 从配置展开的路径集合装载规则文件（缺失即忽略）。 */
    public static PermissionRules load(Config config) {
        List<Rule> deny = new ArrayList<>();
        List<Rule> allow = new ArrayList<>();
        // The permissions file named by Config; it is compared with the default
        // configDir/permissions.json to decide whether the project file is merged in too.
        Path override = config.permissionsConfigPath();
        // 用显式路径指向默认 config-dir 下的文件时也算「未覆盖」。
        boolean explicit = !override.equals(config.configDir().resolve("permissions.json"));
        // Example: with configDir /home/u/.moe and a permissions path of
        // /home/u/.moe/permissions.json, explicit is false, so both that file and
        // <workdir>/.moe-coding/permissions.json are read, with user rules appended before project
        // rules.
        if (explicit) {
            // 显式指定配置文件：只用它本身。
            parseFile(override, deny, allow);
        } else {
            // 默认位置：用户级与项目级规则合并。
            parseFile(override, deny, allow);
            parseFile(projectPath(config), deny, allow);
        }
        // Returns an empty rule set when neither file yielded a single rule.
        return deny.isEmpty() && allow.isEmpty() ? empty() : new PermissionRules(deny, allow);
    }

    private static Path projectPath(Config config) {
        return config.workdirPath().resolve(".moe-coding").resolve("permissions.json");
    }

    /**
     * Reads one JSON file and appends its deny and allow entries to the given lists. A null,
     * missing or non-regular file is skipped silently. Read or parse errors print a warning to
     * stderr and add nothing, so one bad file does not stop the other file from loading.
     */
    static void parseFile(Path file, List<Rule> deny, List<Rule> allow) {
        if (file == null || !Files.isRegularFile(file)) return;
        String text;
        try {
            text = Files.readString(file);
        } catch (Exception e) {
            System.err.println("moe-coding: 读取权限规则失败 " + file + ": " + e.getMessage());
            return;
        }
        Object root;
        try {
            root = Json.parse(text);
        } catch (Exception e) {
            System.err.println("moe-coding: 权限规则不是合法 JSON " + file + ": " + e.getMessage());
            return;
        }
        // The root object serves as the rule map unless it has a "permissions" map, which then
        // takes priority. If asMap gives null for both, the file adds nothing.
        Map<String, Object> perms = Json.asMap(root);
        // 兼容 Claude Code settings.json：规则台账嵌在顶层 "permissions" 字段下。
        Map<String, Object> nested = Json.asMap(Json.field(root, "permissions"));
        if (nested != null) perms = nested;
        if (perms == null) return;
        addRules(perms.get("deny"), true, file, deny);
        addRules(perms.get("allow"), false, file, allow);
    }

    /**
     * Turns each string in the JSON array into a Rule, skipping non-strings, blank strings and
     * entries whose tool part is empty. The tool part ends at the first '(' and the specifier runs
     * up to the last ')', so "run_cmd(echo (a))" gives the specifier "echo (a)". An entry that
     * starts with '(' or has no ')' after its '(' keeps the whole text, unstripped, as the tool
     * name.
     */
    private static void addRules(Object raw, boolean isDeny, Path file, List<Rule> out) {
        List<Object> list = Json.asList(raw);
        if (list == null) return;
        for (Object o : list) {
            String entry = Json.asString(o);
            if (entry == null || entry.isBlank()) continue;
            String toolSpec = entry, specifier = null;
            int lp = entry.indexOf('('), rp = entry.lastIndexOf(')');
            if (lp > 0 && rp > lp) {
                toolSpec = entry.substring(0, lp).strip();
                specifier = entry.substring(lp + 1, rp).strip();
                // Empty parentheses, as in "read_file()", leave a rule that matches on the tool
                // name alone.
                if (specifier.isEmpty()) specifier = null;
            }
            if (toolSpec.isEmpty()) continue;
            try {
                toolSpecToRegex(toolSpec); // 加载时校验，坏模式直接丢弃而非运行期反复抛。
            } catch (Exception e) {
                System.err.println("moe-coding: 权限规则工具名非法（已跳过）" + file + ": " + entry);
                continue;
            }
            out.add(new Rule(isDeny, toolSpec, specifier));
        }
    }

    /** 工具名模式：{@code *} 匹配全部，尾部 {@code *} 为前缀匹配，其余按字面量（区分大小写）。 */
    private static Pattern toolSpecToRegex(String spec) {
        // Examples: "*" gives ^.*$; "lsp_*" gives ^\Qlsp_\E.*$, which matches any name starting
        // with lsp_; "read_file" matches only that exact name. A '*' anywhere except the end is
        // literal.
        StringBuilder rx = new StringBuilder("^");
        if (spec.equals("*")) rx.append(".*");
        else if (spec.endsWith("*"))
            rx.append(Pattern.quote(spec.substring(0, spec.length() - 1))).append(".*");
        else rx.append(Pattern.quote(spec));
        rx.append('$');
        return Pattern.compile(rx.toString());
    }

    // ---- 求值 ----

    /** 是否命中 deny 规则。 */
    public boolean denies(String tool, Map<String, Object> args, Path workdir) {
        return anyMatch(denyRules, denyMatchers, tool, args, workdir);
    }

    /** 是否命中 allow 规则。 */
    public boolean allows(String tool, Map<String, Object> args, Path workdir) {
        return anyMatch(allowRules, allowMatchers, tool, args, workdir);
    }

    /**
     * Returns true at the first rule whose tool pattern matches and whose specifier, if any, also
     * matches. Rule order only decides where the scan stops, not the result, and each rule's own
     * deny flag picks the any-path or all-path semantics.
     */
    private boolean anyMatch(
            List<Rule> rules, List<ToolMatcher> matchers, String tool, Map<String, Object> args, Path workdir) {
        for (int i = 0; i < rules.size(); i++) {
            Rule r = rules.get(i);
            if (!matchers.get(i).matches(tool)) continue;
            if (r.specifier() == null) return true;
            if (specifierMatches(r.specifier(), tool, args, workdir, r.deny())) return true;
        }
        return false;
    }

    /**
     * 说明符是否匹配本次调用。取工具主参数（命令行/路径，见下方 *_ARGS）。
     * 路径类工具的多路径语义：deny 取 any（任一命中即危险），allow 取 all（全部命中才放行，最小惊讶）。
     */
    private boolean specifierMatches(
            String spec, String tool, Map<String, Object> args, Path workdir, boolean anyPath) {
        // Command tools are handled before path tools. Only the first non-blank string among the
        // listed keys is compared, and if no key holds one, the rule does not match.
        String[] cmdKeys = CMD_ARGS.get(tool);
        if (cmdKeys != null) {
            for (String k : cmdKeys) {
                Object v = args == null ? null : args.get(k);
                if (v instanceof String s && !s.isBlank()) {
                    String cmd = normalizeCmd(s);
                    // allow 的通配规则只放行单条命令；含管道/串联/重定向/命令替换时须字面量规则完整命中。
                    if (!anyPath && hasWildcard(spec) && hasShellOperators(cmd)) return false;
                    // deny 对串联命令（&&、||、;、|、&、换行）逐条比对，任一条命中即拒绝。
                    if (anyPath) {
                        // Example: the deny rule "rm *" against "ls && rm x". PermissionGate.CHAIN
                        // yields the parts "ls" and "rm x", and "rm x" matches, so the call is
                        // denied even though the whole line would not match.
                        for (String part : PermissionGate.CHAIN.split(cmd)) if (globMatches(spec, part.strip())) return true;
                    }
                    // Command globs go through the single-argument globMatches, with no workdir
                    // anchoring. "git status*" matches "git status -s", but '*' still stops at
                    // '/', so "cat *" does not match "cat a/b".
                    return globMatches(spec, cmd);
                }
            }
            return false;
        }
        String[] pathKeys = PATH_ARGS.get(tool);
        if (pathKeys == null) return false; // 该工具无命令/路径语义，说明符规则不适用。
        List<Path> paths = new ArrayList<>();
        // Collects every non-blank path argument, resolving relative ones against workdir and
        // normalizing, so "sub/../x" under /w becomes /w/x before matching. With a null workdir
        // the resolve throws, and the catch drops that argument.
        for (String k : pathKeys) {
            Object v = args == null ? null : args.get(k);
            if (v instanceof String s && !s.isBlank()) {
                try {
                    Path p = Path.of(s);
                    p = p.isAbsolute() ? p.normalize() : workdir.resolve(s).normalize();
                    paths.add(p);
                } catch (Exception e) {
                    // 路径非法：跳过该参数。
                }
            } else if ("path".equals(k) && ("list_dir".equals(tool) || "search_files".equals(tool))) {
                // 可选 path 缺省指向工作目录本身，规则匹配按同一语义解析。
                paths.add(workdir);
            }
        }
        // With no usable path the rule does not apply, whether it is a deny rule or an allow rule.
        if (paths.isEmpty()) return false;
        for (Path p : paths) {
            // Backslashes become forward slashes so that Windows-style paths line up with the
            // '/'-based glob.
            boolean m = globMatches(spec, p.toString().replace('\\', '/'), workdir);
            if (anyPath && m) return true;
            if (!anyPath && !m) return false;
        }
        return !anyPath; // deny 到此未命中 → false；allow 全部命中 → true
    }

    /** 工具 → 命令参数名（取这些字段作为 cmdline 匹配对象，按序取首个非空）。 */
    private static final Map<String, String[]> CMD_ARGS = Map.of(
            "run_cmd", new String[] {"cmdline"},
            "run_bg", new String[] {"cmdline"});

    /** 工具 → 路径参数名（按读/写语义取字段；多路径见 {@link #specifierMatches}）。 */
    private static final Map<String, String[]> PATH_ARGS = Map.ofEntries(
            Map.entry("read_file", new String[] {"path"}),
            Map.entry("list_dir", new String[] {"path"}),
            Map.entry("search_files", new String[] {"path"}),
            Map.entry("write_file", new String[] {"path"}),
            Map.entry("edit_file", new String[] {"path"}),
            Map.entry("multi_edit", new String[] {"path"}),
            Map.entry("delete_file", new String[] {"path"}),
            Map.entry("move_file", new String[] {"from", "to"}),
            Map.entry("screen_capture", new String[] {"path"}),
            Map.entry("ssh_upload", new String[] {"local"}),
            Map.entry("ssh_download", new String[] {"local"}),
            Map.entry("lsp_diagnostics", new String[] {"path"}),
            Map.entry("lsp_definition", new String[] {"path"}),
            Map.entry("lsp_references", new String[] {"path"}),
            Map.entry("lsp_hover", new String[] {"path"}),
            Map.entry("lsp_symbols", new String[] {"path"}),
            Map.entry("task", new String[] {"cwd"}));

    /** 将命令行正规化用于匹配（去除首尾空白）。 */
    private static String normalizeCmd(String cmdline) {
        return cmdline.strip();
    }

    /** 命令行是否含 shell 控制/重定向/替换运算符。 */
    private static boolean hasShellOperators(String cmd) {
        // Any of ; & | ` newline, carriage return, < or > counts, as does "$(". For example, "npm
        // test > out.txt" contains '>', so the allow rule "npm test*" will not approve it.
        for (int i = 0; i < cmd.length(); i++) {
            if (";&|`\n\r<>".indexOf(cmd.charAt(i)) >= 0) return true;
        }
        return cmd.contains("$(");
    }

    /** 说明符是否含 glob 通配符。 */
    private static boolean hasWildcard(String spec) {
        return spec.indexOf('*') >= 0 || spec.indexOf('?') >= 0;
    }

    // ---- glob 匹配 ----

    /**
     * glob 匹配（见类注释）：{@code *} 不跨 {@code /}、{@code **} 跨段（含文件名）、{@code ?} 单个非
     * {@code /} 字符、{@code ~} 展开家目录；路径侧统一用正斜杠。相对路径规则应经下方带工作目录的重载
     * 锚定后再匹配。
     */
    static boolean globMatches(String spec, String candidate) {
        // Converts the glob into an anchored regex one character at a time. A leading "~" becomes
        // the quoted user.home value, and the rest of the pattern keeps its own leading '/'. A
        // leading '/' leaves the pattern unchanged.
        String p = spec, base = null;
        if (p.equals("~") || p.startsWith("~/")) {
            base = System.getProperty("user.home");
            p = p.substring(1);
        } else if (p.startsWith("/")) {
            base = "";
        }
        StringBuilder rx = new StringBuilder("^");
        if (base != null && !base.isEmpty()) rx.append(Pattern.quote(base));
        for (int i = 0; i < p.length(); ) {
            char c = p.charAt(i);
            if (c == '*') {
                int j = i;
                while (j < p.length() && p.charAt(j) == '*') j++;
                boolean doubleStar = j - i >= 2;
                boolean leadSlash = i > 0 && p.charAt(i - 1) == '/';
                boolean trailSlash = j < p.length() && p.charAt(j) == '/';
                if (doubleStar && leadSlash && trailSlash) {
                    rx.append("(?:[^/]+/)*"); // A/**/B：零或多段，A/B 也匹配
                    i = j + 1;
                } else if (doubleStar) {
                    rx.append(".*");
                    i = j;
                } else {
                    rx.append("[^/]*");
                    i++;
                }
            } else if (c == '?') {
                rx.append("[^/]");
                i++;
            } else {
                // Every other character is quoted on its own, so regex metacharacters such as '.'
                // or '(' in a rule stay literal.
                rx.append(Pattern.quote(String.valueOf(c)));
                i++;
            }
        }
        rx.append('$');
        // The pattern is compiled anew on every call; nothing is cached.
        return Pattern.compile(rx.toString()).matcher(candidate).matches();
    }

    /** 带工作目录的重载：对无法绝对/~ 锚定的规则用该工作目录显式锚定再按绝对 glob 匹配（workdir 为 null 时不锚定）。 */
    static boolean globMatches(String spec, String candidate, Path workdir) {
        String p = spec;
        // 相对规则相对工作目录展开。
        if (!p.startsWith("/") && !p.equals("~") && !p.startsWith("~/") && workdir != null) {
            String anchored = workdir.toString().replace('\\', '/') + "/" + p;
            return globMatches(anchored, candidate);
        }
        // 绝对 / ~ 前缀无歧义，直接按字面量 glob（候选路径本就是绝对的，如 /etc/* 直接命中）。
        return globMatches(spec, candidate);
    }
}
