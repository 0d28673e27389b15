/*
 * Loads skill documents from ordered sources into one registry: explicit directories first, then
 * one user directory, then classpath resources. The first skill registered under a name wins. Each
 * source produces text that parse turns into a Skill record. add rejects later duplicates by
 * calling find, so load order alone decides priority. Directory sources pass symlink, real-path
 * containment and size checks before any file is read. Each skip or rejection is appended to
 * warnings instead of being thrown. Skills, source labels and warnings are handed out as copies,
 * and summaryBlock renders the index that points the model to skill_read.
 */
package cn.telvelin.coding;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Agent Skills（索引 + 按需加载）。
 *
 * <p>一个技能是一个目录，目录下有一个 {@code SKILL.md}，可带 YAML 风格 frontmatter：
 * <pre>
 * ---
 * name: java-code-review
 * description: Java 代码评审清单，用于审查 Java 变更
 * ---
 * （正文）
 * </pre>
 *
 * <p>加载顺序（同名先加载者胜，其余记入警告后忽略）：
 * <ol>
 *   <li>{@code --skills-dir}（可多个）；</li>
 *   <li>配置目录下的 {@code skills/}；</li>
 *   <li>内置随包技能（classpath {@code skills/}）。</li>
 * </ol>
 *
 * <p>系统提示只列出每个技能的 {@code name + description}；模型需要时调用
 * {@code skill_read} 取全文。
 *
 * <p>所有来源都执行体积上限；目录技能还要求真实路径在其所属来源根内（拒绝符号链接与越界）。
 * 不存在的用户目录静默跳过；不存在的 {@code --skills-dir} 记入 {@link #warnings()}。
 */
public final class Skills {

    /** skill 文档最大字节数；超过上限的技能文件会被拒绝。 */
    public static final int MAX_SKILL_BYTES = 2 * 1024 * 1024;

    /** 技能描述写入系统提示前先截断的长度上限。 */
    private static final int MAX_DESC = 160;

    /** 内置技能的 classpath 根目录。 */
    static final String BUILTIN_ROOT = "skills";

    /** 技能名安全规则（同时防止 {@code ..} 与路径分隔符越界）。 */
    private static final Pattern SAFE_NAME = Pattern.compile("[\\p{L}\\p{N}._-]{1,64}");

    /** 一个已加载的技能。 */
    public record Skill(String name, String description, String body, String source, boolean builtin) {
        /** 该技能在系统提示中暴露的一行索引（name: description）。 */
        public String summaryLine() {
            // The name is either a SAFE_NAME match or "skill", so it is at most 64 characters.
            // parse has already cut the description to MAX_DESC plus an ellipsis, which keeps each
            // line bounded.
            return "- " + name + ": " + description;
        }
    }

    /**
     * Registration order is priority order: earlier entries came from higher-priority sources, and
     * all(), names() and summaryBlock() keep this order.
     */
    private final List<Skill> skills = new ArrayList<>();
    /**
     * One label per source whose root resolved or whose built-in resources were readable, even if
     * that source added no skill.
     */
    private final List<String> sources = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    /**
     * Instances are created only through the static load methods, which fill all three lists
     * before returning.
     */
    private Skills() {
    }

    /** 按优先级加载全部来源。 */
    public static Skills load(Config config) {
        // A null config and a null skillsDirs both give an empty list, so only the user directory
        // and the built-ins remain.
        List<String> dirs = config != null && config.skillsDirs != null ? config.skillsDirs : List.of();
        // Without a config no user directory is scanned, but built-ins are still loaded because
        // the call passes withBuiltin as true.
        Path userDir = config == null ? null : config.configDir().resolve("skills");
        return load(dirs, userDir, true);
    }

    /**
     * 加载 skill。{@code explicitDirs} 为 {@code --skills-dir} 值（每个视为一个 skill 根目录）。
     * 不存在或不可用的路径被跳过并记入警告。
     */
    static Skills load(List<String> explicitDirs, Path userDir, boolean withBuiltin) {
        Skills s = new Skills();
        if (explicitDirs != null) {
            // i counts only non-blank entries, so ["a", " ", "b"] labels a as "#1" and b as "#2".
            int i = 1;
            for (String d : explicitDirs) {
                if (d == null || d.isBlank()) continue;
                // warnMissing is true here, so a mistyped explicit directory shows up in warnings;
                // the user directory below passes false and is skipped silently.
                s.loadDir(Path.of(d.trim()), "--skills-dir #" + i, true);
                i++;
            }
        }
        if (userDir != null) {
            s.loadDir(userDir, "用户目录", false);
        }
        if (withBuiltin) {
            // Built-ins are loaded last, so any directory skill with the same name shadows them.
            s.loadBuiltin();
        }
        return s;
    }

    /** 仅含内置技能的集合（无外部 skills-dir）。 */
    static Skills builtinOnly() {
        Skills s = new Skills();
        s.loadBuiltin();
        return s;
    }

    // ---------------------------------------------------------------------
    // 加载 —— 目录 skills（skillsdir / 用户目录）
    // ---------------------------------------------------------------------

    private void loadDir(Path root, String label, boolean warnMissing) {
        if (root == null) return;
        // The absolute, normalized form is used in labels, in source strings and as the listing
        // root.
        Path abs = root.toAbsolutePath().normalize();
        if (!Files.isDirectory(abs)) {
            if (warnMissing) warnings.add(label + " 目录不存在，已跳过: " + abs);
            return;
        }
        Path realRoot;
        try {
            // toRealPath resolves symlinks in the root itself, giving the reference that each
            // child's real path must stay under.
            realRoot = abs.toRealPath();
        } catch (Exception e) {
            warnings.add(label + " 目录不可解析，已跳过: " + abs);
            return;
        }
        sources.add(label + ": " + abs);

        List<Path> children = new ArrayList<>();
        // Files.list is not recursive, so only direct children of the root can be skills.
        try (Stream<Path> stream = Files.list(abs)) {
            stream.forEach(children::add);
        } catch (Exception e) {
            warnings.add(label + " 目录不可读，已跳过: " + abs + "（" + e.getMessage() + "）");
            return;
        }
        // Sorting by file name makes the winner among same-named skills in one source
        // deterministic. String.compareTo compares UTF-16 code units, so "Zeta" sorts before
        // "alpha".
        children.sort((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()));
        for (Path child : children) {
            // Files.isDirectory follows links, so a symlinked skill directory passes this check
            // and is rejected just below.
            if (!Files.isDirectory(child)) continue;
            Path skillFile = child.resolve("SKILL.md");
            if (!Files.isRegularFile(skillFile)) continue;
            // The directory name is the fallback when the frontmatter has no usable name.
            String dirName = child.getFileName().toString();
            // 拒绝符号链接并强制真实路径在来源根下。
            if (Files.isSymbolicLink(child) || Files.isSymbolicLink(skillFile)) {
                warnings.add("拒绝符号链接技能（安全约束）: " + child);
                continue;
            }
            try {
                // Path.startsWith compares whole name elements, so /data/skills2/x is not counted
                // as inside /data/skills.
                if (!child.toRealPath().startsWith(realRoot) || !skillFile.toRealPath().startsWith(realRoot)) {
                    warnings.add("拒绝越界技能（真实路径不在来源根内）: " + child);
                    continue;
                }
                // The size is checked before reading, so an oversized file is never loaded into
                // memory.
                long size = Files.size(skillFile);
                if (size > MAX_SKILL_BYTES) {
                    // Integer division turns 2 * 1024 * 1024 into the "2" shown in the message.
                    warnings.add("拒绝超限技能（>" + MAX_SKILL_BYTES / (1024 * 1024) + "MB）: " + skillFile);
                    continue;
                }
                String text = Files.readString(skillFile, StandardCharsets.UTF_8);
                add(parse(text, dirName, abs + "/" + dirName, false));
            } catch (Exception e) {
                warnings.add("技能读取失败，已跳过: " + skillFile + "（" + e.getMessage() + "）");
            }
        }
    }

    // ---------------------------------------------------------------------
    // 加载 —— 内置（classpath）
    // ---------------------------------------------------------------------

    private void loadBuiltin() {
        List<String> names = builtinNames();
        if (names.isEmpty()) return;
        // Ensures the built-in source label is added once, and only after at least one resource
        // was actually read.
        boolean recorded = false;
        for (String name : names) {
            String res = BUILTIN_ROOT + "/" + name + "/SKILL.md";
            // readResource returns null for missing, oversized and unreadable resources alike, so
            // all three are reported as missing.
            String text = readResource(res, MAX_SKILL_BYTES);
            if (text == null) {
                warnings.add("内置技能资源缺失: " + res);
                continue;
            }
            if (!recorded) {
                sources.add("内置: classpath:" + BUILTIN_ROOT + "/");
                recorded = true;
            }
            add(parse(text, name, "内置:" + res, true));
        }
    }

    /** 列出内置技能名：优先扫 classpath 资源（文件系统和 JAR 资源），无结果时回退 {@code skills/index.txt}。 */
    private List<String> builtinNames() {
        // A LinkedHashSet drops a name seen in several classpath roots while keeping discovery
        // order.
        Set<String> names = new LinkedHashSet<>();
        try {
            ClassLoader cl = Skills.class.getClassLoader();
            // Returns every classpath location with a "skills" entry, for example both a classes
            // directory and a jar.
            Enumeration<URL> roots = cl.getResources(BUILTIN_ROOT);
            while (roots.hasMoreElements()) {
                URL u = roots.nextElement();
                String proto = u.getProtocol();
                if ("file".equals(proto)) {
                    try {
                        // Every subdirectory counts here, even one without SKILL.md; loadBuiltin
                        // then reports it as missing.
                        Path dir = Path.of(u.toURI());
                        if (Files.isDirectory(dir)) {
                            try (Stream<Path> stream = Files.list(dir)) {
                                stream.filter(Files::isDirectory)
                                        .forEach(p -> names.add(p.getFileName().toString()));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                } else if ("jar".equals(proto)) {
                    try {
                        URLConnection conn = u.openConnection();
                        if (conn instanceof JarURLConnection jc) {
                            try (JarFile jf = jc.getJarFile()) {
                                Enumeration<JarEntry> entries = jf.entries();
                                while (entries.hasMoreElements()) {
                                    JarEntry e = entries.nextElement();
                                    String n = e.getName();
                                    // Only entries of the exact form skills/<name>/SKILL.md are
                                    // kept. "skills/review/SKILL.md" splits into 3 parts and
                                    // yields "review". "skills/a/b/SKILL.md" has 4 parts and is
                                    // ignored.
                                    if (n.startsWith(BUILTIN_ROOT + "/") && n.endsWith("/SKILL.md")) {
                                        String[] parts = n.split("/");
                                        if (parts.length == 3) names.add(parts[1]);
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // index.txt is read only when scanning found nothing, for example when the resource URLs
        // use neither the file nor the jar protocol.
        if (names.isEmpty()) {
            String idx = readResource(BUILTIN_ROOT + "/index.txt", 65536);
            if (idx != null) {
                // \R matches any line break sequence, so CRLF and LF index files both work.
                for (String line : idx.split("\\R")) {
                    String t = line.trim();
                    if (!t.isEmpty() && !t.startsWith("#")) names.add(t);
                }
            }
        }
        return new ArrayList<>(names);
    }

    private static String readResource(String path, int maxBytes) {
        try (InputStream in = Skills.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return null;
            // Reading maxBytes + 1 bytes detects an oversized resource without reading the whole
            // stream. With a limit of 65536, getting 65537 bytes back means the resource is too
            // large.
            byte[] data = in.readNBytes(maxBytes + 1);
            if (data.length > maxBytes) return null;
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure becomes null, which callers treat the same as an absent resource.
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // 解析 —— YAML 风格 frontmatter
    // ---------------------------------------------------------------------

    /**
     * 解析一个 {@code SKILL.md} 文档。{@code name} 和 {@code description} 来自 YAML 风格的 frontmatter
     * （以 {@code ---} 开始与结尾）；{@code name} 仅当形如安全 skill 名时才接受（否则回退到
     * {@code fallbackName}）；{@code description} 缺省时取正文第一行有意义文字。{@code body} 是
     * frontmatter 之后的全部内容，去掉首尾空白。
     */
    static Skill parse(String text, String fallbackName, String source, boolean builtin) {
        // CRLF and lone CR are turned into LF, so the marker searches below only need to look for
        // "\n".
        String normalized = text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
        // A leading BOM is dropped so that a file saved with one still starts with "---".
        if (normalized.startsWith("\ufeff")) normalized = normalized.substring(1);
        String name = null;
        String description = null;
        String body = normalized;
        // Frontmatter is recognized only at the very start; otherwise the whole text is the body
        // and no name or description is taken from it.
        if (normalized.startsWith("---\n")) {
            // The search starts at index 3, the opening "---"'s own newline, so an empty block
            // ("---\n---") is found too. A line such as "----" also counts as the closing marker.
            int end = normalized.indexOf("\n---", 3);
            if (end > 0) {
                // Offset 4 skips the opening "---\n"; end points at the newline before the closing
                // "---", or is 3 for an empty block.
                String frontmatter = end < 4 ? "" : normalized.substring(4, end);
                for (String line : frontmatter.split("\n")) {
                    String t = line.trim();
                    if (t.isEmpty() || t.startsWith("#")) continue;
                    int colon = t.indexOf(':');
                    // Lines with no colon, or a colon in first position, are skipped. Later colons
                    // stay in the value, so "description: a: b" gives "a: b".
                    if (colon <= 0) continue;
                    String key = t.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    String value = unquote(t.substring(colon + 1).trim());
                    // A repeated key overwrites the earlier value, and keys other than name and
                    // description are ignored.
                    if (key.equals("name") && !value.isBlank()) name = value;
                    else if (key.equals("description") && !value.isBlank()) description = value;
                }
                // The body starts after the newline that ends the closing marker line. For
                // "---\nname: x\n---", end is 11, no newline follows index 12, and the body is
                // empty.
                int bodyStart = normalized.indexOf('\n', end + 1);
                body = bodyStart >= 0 ? normalized.substring(bodyStart + 1) : "";
            }
        }
        String dirName = sanitizeName(fallbackName);
        // An unsafe frontmatter name does not fail the parse; it falls back to the sanitized
        // directory name, which may itself be "skill".
        if (name == null || name.isBlank() || !isSafeName(name)) name = dirName;
        String trimmedBody = body.strip();
        if (description == null || description.isBlank()) {
            description = firstMeaningfulLine(trimmedBody);
        }
        // Length is counted in UTF-16 chars, so a 200-char description becomes its first 160 chars
        // plus "…".
        if (description.length() > MAX_DESC) description = description.substring(0, MAX_DESC) + "…";
        return new Skill(name, description, trimmedBody, source, builtin);
    }

    /** 去掉 YAML frontmatter 值两端成对的单/双引号。 */
    static String unquote(String v) {
        // Needs at least two chars so a lone quote is not stripped; mismatched pairs such as "x'
        // are returned unchanged.
        if (v.length() >= 2) {
            char c0 = v.charAt(0), c1 = v.charAt(v.length() - 1);
            if ((c0 == '"' && c1 == '"') || (c0 == '\'' && c1 == '\'')) {
                return v.substring(1, v.length() - 1).trim();
            }
        }
        return v;
    }

    /** 正文中第一行有意义文字（跳过标题、引用与分隔线），用作缺省描述。 */
    private static String firstMeaningfulLine(String body) {
        for (String line : body.split("\n")) {
            String t = line.trim();
            // Headings, block quotes, blank lines and "---" rules never become the description.
            if (t.isEmpty() || t.startsWith("#") || t.startsWith(">") || t.equals("---")) continue;
            // 去掉列表标记前缀。
            t = t.replaceFirst("^[-*+]\\s+", "").trim();
            if (!t.isEmpty()) return t;
        }
        // Placeholder used when every line was skipped, so the description is never empty.
        return "（无描述）";
    }

    /** 清洗一个字符串以用于 skill 名（拒绝路径片段如 {@code ..}）。 */
    static String sanitizeName(String raw) {
        // Null or blank input falls back to the generic name instead of failing.
        if (raw == null || raw.isBlank()) return "skill";
        String n = raw.trim();
        // Only the last segment after either separator is kept: "a/b\\c" becomes "c".
        int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        if (slash >= 0) n = n.substring(slash + 1);
        // Every ".." is removed, so "a..b" becomes "ab".
        n = n.replace("..", "");
        // Any other character outside letters, digits, '.', '_' and '-', or a length over 64, also
        // falls back to "skill".
        if (!SAFE_NAME.matcher(n).matches()) return "skill";
        return n;
    }

    /**
     * 返回一个 skill 名当且仅当它为安全的模型可选标识符（防止 {@code ..} / 路径分隔符逃逸）。
     */
    static boolean isSafeName(String name) {
        return name != null && SAFE_NAME.matcher(name.trim()).matches();
    }

    // ---------------------------------------------------------------------
    // 内部辅助
    // ---------------------------------------------------------------------

    private void add(Skill s) {
        // find also matches ignoring case, so "Review" loaded after "review" is rejected as a
        // duplicate too.
        if (find(s.name()) != null) {
            warnings.add("技能重名，低优先级来源被忽略: " + s.name() + "（" + s.source() + "）");
            return;
        }
        skills.add(s);
    }

    /** 已加载 skill 的不可变列表（按注册顺序，重名排除后）。 */
    public List<Skill> all() {
        return List.copyOf(skills);
    }

    public boolean isEmpty() {
        return skills.isEmpty();
    }

    public int size() {
        return skills.size();
    }

    /** 按名查找 skill（精确，其次忽略大小写）；查询中的路径前缀与 {@code SKILL.md} 后缀会被去掉。 */
    public Skill find(String name) {
        if (name == null) return null;
        String n = name.trim();
        if (n.isEmpty()) return null;
        // Lets a query be a path: "skills/review/SKILL.md" loses its suffix, then everything up to
        // the last separator, leaving "review". Both suffix forms have the same length, so one
        // substring serves both.
        if (n.endsWith("/SKILL.md") || n.endsWith("\\SKILL.md")) {
            n = n.substring(0, n.length() - "/SKILL.md".length());
        }
        int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        if (slash >= 0) n = n.substring(slash + 1);
        // An exact match is tried before the case-insensitive pass, so "REVIEW" still finds
        // "review".
        for (Skill s : skills) {
            if (s.name().equals(n)) return s;
        }
        for (Skill s : skills) {
            if (s.name().equalsIgnoreCase(n)) return s;
        }
        return null;
    }

    /**
     * 已加载 skill 名（按注册顺序）。
     */
    public List<String> names() {
        // A fresh list on each call, unlike all(), which returns an unmodifiable copy.
        List<String> out = new ArrayList<>();
        for (Skill s : skills) out.add(s.name());
        return out;
    }

    /** 本次加载使用的来源清单。 */
    public List<String> sources() {
        return List.copyOf(sources);
    }

    /** 本次加载产生的警告（跳过、拒绝、重名、读取失败）。 */
    public List<String> warnings() {
        return List.copyOf(warnings);
    }

    /**
     * 渲染系统提示注入块：索引头 + 每个 skill 一行 {@code - name: description}。
     * 无 skill 时返回 {@code ""}。
     */
    public String summaryBlock() {
        // With no skills, nothing is emitted, not even the header.
        if (skills.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("可用技能（按需用 skill_read 读取全文）：\n");
        for (Skill s : skills) {
            sb.append(s.summaryLine()).append('\n');
        }
        return sb.toString();
    }
}
