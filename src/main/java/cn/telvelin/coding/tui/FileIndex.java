package cn.telvelin.coding.tui;

import cn.telvelin.coding.Gitignore;
import cn.telvelin.coding.Searcher;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * {@code @} 文件引用补全：工作区文件的相对路径索引（首次查询时建立，工具结果后失效重建）。
 *
 * <p>跳过与 search_files 相同的目录与文件：{@code .git}/{@code node_modules}/{@code target}/{@code dist}/
 * {@code .moe-coding}、点文件、{@code .gitignore} 忽略的路径；不跟随软链。
 */
public final class FileIndex {

    /** 光标所在的 {@code @} 引用：start 为 {@code @} 的下标，query 为其后到光标的文本。 */
    public record Token(int start, String query) {}

    /** 索引文件数上限（超大工作区只取前面部分）。 */
    private static final int MAX_FILES = 20_000;
    /** 一次返回的候选上限。 */
    private static final int MAX_RESULTS = 50;

    private final Path root;
    /**
     * null means not built yet; the next query scans.
     */
    private List<String> files;

    public FileIndex(Path workdir) {
        this.root = workdir.toAbsolutePath().normalize();
    }

    /** 文件可能已变化：下次查询时重建索引。 */
    public void invalidate() {
        files = null;
    }

    /** 按文件名前缀 &gt; 文件名包含 &gt; 路径包含 &gt; 路径子序列排序的候选（相对路径）。 */
    public List<String> query(String q) {
        if (files == null) files = scan();
        // A null or empty query matches every file in the first tier, so the result is the first
        // 50 in scan order.
        String needle = q == null ? "" : q.toLowerCase(Locale.ROOT);
        List<List<String>> tiers = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (String f : files) {
            String lower = f.toLowerCase(Locale.ROOT);
            // Paths are stored with '/' on every OS (see scan), so the name is whatever follows
            // the last '/'.
            String name = lower.substring(lower.lastIndexOf('/') + 1);
            // Each file lands only in the first tier it matches; within a tier, scan order is
            // kept.
            if (name.startsWith(needle)) tiers.get(0).add(f);
            else if (name.contains(needle)) tiers.get(1).add(f);
            else if (lower.contains(needle)) tiers.get(2).add(f);
            else if (subsequence(needle, lower)) tiers.get(3).add(f);
        }
        List<String> out = new ArrayList<>();
        for (List<String> t : tiers) {
            for (String f : t) {
                // The 50-result cap spans all tiers, so lower tiers show only when higher ones
                // leave room.
                if (out.size() >= MAX_RESULTS) return out;
                out.add(f);
            }
        }
        return out;
    }

    private static boolean subsequence(String needle, String hay) {
        int j = 0;
        for (int i = 0; i < hay.length() && j < needle.length(); i++) {
            // Greedy in-order match: "fidx" matches "fileindex.java".
            if (hay.charAt(i) == needle.charAt(j)) j++;
        }
        return j == needle.length();
    }

    /** 光标前最近的 {@code @}（行首或空白之后），其间不含空白；否则 null。 */
    public static Token activeToken(String text, int caret) {
        if (text == null) return null;
        // The caret is clamped into the text, so out-of-range values never throw.
        int end = Math.min(Math.max(0, caret), text.length());
        for (int i = end - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) return null;
            if (c == '@') {
                if (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) return null;  // 如邮箱地址
                return new Token(i, text.substring(i + 1, end));
            }
        }
        return null;
    }

    /** 插入到输入框的引用文本。 */
    public static String mention(String path) {
        return "@" + path;
    }

    /** 广度优先遍历工作区，沿途叠加各层 .gitignore。 */
    private List<String> scan() {
        List<String> out = new ArrayList<>();
        record Frame(Path dir, List<Gitignore.DirRules> stack) {}
        Deque<Frame> queue = new ArrayDeque<>();
        queue.add(new Frame(root, List.of()));
        // Breadth-first with a 20,000-file cap, so in a large tree the shallower files are the
        // ones kept.
        while (!queue.isEmpty() && out.size() < MAX_FILES) {
            Frame f = queue.poll();
            List<Gitignore.DirRules> stack = f.stack();
            Path gi = f.dir().resolve(".gitignore");
            if (Files.isRegularFile(gi)) {
                // Copied before adding so sibling frames holding the parent's list are not
                // affected.
                stack = new ArrayList<>(stack);
                stack.add(new Gitignore.DirRules(f.dir(), Gitignore.parseFile(gi)));
            }
            List<Path> entries = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(f.dir())) {
                ds.forEach(entries::add);
            } catch (IOException | RuntimeException e) {
                continue;                                        // 读不了的目录跳过
            }
            // Sorted so scan order, and therefore query order, is stable between rebuilds.
            entries.sort(null);
            for (Path e : entries) {
                String name = e.getFileName().toString();
                // Dot-names are skipped before any ignore check; this covers .git and .gitignore
                // itself.
                if (name.startsWith(".") || Files.isSymbolicLink(e)) continue;
                boolean dir = Files.isDirectory(e, LinkOption.NOFOLLOW_LINKS);
                // Built-in skip names are compared lower-cased, so case variants of those
                // directory names are skipped too.
                if (dir && Searcher.BUILTIN_SKIP_DIRS.contains(name.toLowerCase(Locale.ROOT))) continue;
                if (Gitignore.isIgnored(stack, e, dir)) continue;
                if (dir) queue.add(new Frame(e, stack));
                else if (out.size() < MAX_FILES) out.add(root.relativize(e).toString().replace('\\', '/'));
            }
        }
        return out;
    }
}
