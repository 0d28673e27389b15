package cn.telvelin.coding;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * .gitignore 解析 + 栈匹配：逐规则降级为 regex。no-dep，覆盖常见 gitignore 语法。
 */
public final class Gitignore {
    private Gitignore() {}

    /** 一条 gitignore 规则：编译后的 regex + 行尾 / 目录限定 + 否定标记。 */
    public static final class Rule {
        final Pattern pattern;
        /** gitignore 末尾 `/`（目录称呼）：仅匹配该名字的目录。 */
        final boolean dirOnly;
        /** gitignore 否定 `!` 前缀：命中后**解除**忽略（un-ignore）。 */
        final boolean negation;
        Rule(Pattern pattern, boolean dirOnly, boolean negation) {
            this.pattern = pattern;
            this.dirOnly = dirOnly;
            this.negation = negation;
        }
    }

    /** 单层 .gitignore：所在 base 目录与其规则（stack 方向：子目录规则优先于上层）。 */
    public static final class DirRules {
        final Path base;
        final List<Rule> rules;
        public DirRules(Path base, List<Rule> rules) {
            this.base = base;
            this.rules = rules;
        }
    }

    /**
     * 解析一个 .gitignore 文件返回 Rule 列表。
     *
     * <p>覆盖常见 gitignore 语法：注释 {@code #}、空行、前导 {@code !}（否定）、
     * 行尾 {@code /}（仅目录）、{@code **} / {@code *} / {@code ?} 通配、
     * 前导 {@code /}（锚定根）、含 {@code /} 自动锚定。不支持 character class
     * {@code []}（直接当字面）。</p>
     */
    public static List<Rule> parseFile(Path gitignore) {
        List<Rule> out = new ArrayList<>();
        try {
            // Decoded as UTF-8 with malformed bytes replaced, so one bad line does not drop the
            // other rules; a read failure keeps the rules collected so far.
            for (String raw : new String(Files.readAllBytes(gitignore), StandardCharsets.UTF_8).split("\\R")) {
                Rule r = parseLine(raw);
                if (r != null) out.add(r);
            }
        } catch (Exception ignored) { /* 读取失败时返回已解析的规则 */ }
        return out;
    }

    /** 解析一行 gitignore 返回 Rule；空行/注释/纯否定空白等返回 null。 */
    static Rule parseLine(String raw) {
        String s = raw.strip();
        if (s.isEmpty() || s.startsWith("#")) return null;

        boolean negation = s.startsWith("!");
        if (negation) s = s.substring(1);
        // gitignore 转义：`\!` 与 `\#` 表示字面量开头字符
        if (s.startsWith("\\!") || s.startsWith("\\#")) s = s.substring(1);

        // 去掉行尾空格/Tab
        s = stripTrailingSpaces(s);
        if (s.isEmpty()) return null;

        boolean dirOnly = s.endsWith("/");
        if (dirOnly) s = s.substring(0, s.length() - 1);
        if (s.isEmpty()) return null;

        // Anchoring is decided before the leading "/" is stripped and before a trailing "/"
        // counts, so "build/" stays unanchored and matches at any depth, while "/build" is
        // anchored.
        boolean anchored = s.contains("/");
        if (s.startsWith("/")) s = s.substring(1);
        if (s.isEmpty()) return null;

        return new Rule(globToRegex(s, anchored), dirOnly, negation);
    }

    /**
     * 判断一个 abs 路径是否被忽略。
     * 从最内层 .gitignore 往根方向扫，每层从最后一条规则往前，**第一个**命中规则决定。
     * 命中的规则带 {@code Rule.negation}（{@code !pattern}）时**解除**忽略。
     *
     * <p>相对路径用各层 .gitignore 的 base 计算 — 通过 base.relativize(abs)。</p>
     */
    public static boolean isIgnored(List<DirRules> stack, Path abs, boolean isDir) {
        for (int d = stack.size() - 1; d >= 0; d--) {
            DirRules dr = stack.get(d);
            String rel;
            // relativize throws when abs and base cannot be related, for example on different
            // roots; that layer is skipped instead of failing.
            try { rel = dr.base.relativize(abs).toString().replace('\\', '/'); }
            catch (Exception e) { continue; }
            for (int i = dr.rules.size() - 1; i >= 0; i--) {
                Rule r = dr.rules.get(i);
                // Directory-only rules never match files, but they also do not match files inside
                // an ignored directory here; callers have to stop descending into that directory.
                if (r.dirOnly && !isDir) continue;
                // The last matching rule in the innermost layer wins: rules are scanned in
                // reverse, and the first match decides whether the path is ignored or un-ignored.
                if (r.pattern.matcher(rel).matches()) {
                    // 命中 !keep 规则（negation）视为不忽略，提早返回 false
                    return !r.negation;
                }
            }
        }
        return false;
    }

    /**
     * 把 gitignore glob 降级为 {@link java.util.regex.Pattern}。
     *
     * <p>{@code anchored} = 是否 gitignore 含 {@code /}（锚定 base，不能在路径前段
     * 增 {@code (?:.*\/)?} 自由前缀）。{@code **} 在两侧都有 {@code /} 时当目录占位。</p>
     */
    static Pattern globToRegex(String g, boolean anchored) {
        StringBuilder rx = new StringBuilder();
        if (g.startsWith("**/")) {
            g = g.substring(3);
            anchored = false;
        }
        if (!anchored) rx.append("(?:.*/)?");
        int i = 0;
        while (i < g.length()) {
            char c = g.charAt(i);
            if (c == '*') {
                int j = i;
                while (j < g.length() && g.charAt(j) == '*') j++;
                boolean doubleStar = j - i >= 2;
                boolean leadSlash = i > 0 && g.charAt(i - 1) == '/';
                boolean trailSlash = j < g.length() && g.charAt(j) == '/';
                if (doubleStar && leadSlash && trailSlash) {
                    // `/**/` → 0+ 个目录
                    rx.append("(?:[^/]+/)*");
                    i = j + 1;  // 跳过后续 `/`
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
                // Each literal character is quoted on its own, which is why "[" and "]" stay
                // literal rather than forming a character class.
                rx.append(Pattern.quote(String.valueOf(c)));
                i++;
            }
        }
        return Pattern.compile(rx.toString());
    }

    /** 去行尾的空格/Tab。 */
    private static String stripTrailingSpaces(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\t')) end--;
        return s.substring(0, end);
    }
}
