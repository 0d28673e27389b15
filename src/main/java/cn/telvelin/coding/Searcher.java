/*
 * Runs a bounded, parallel search under a root path and returns one report string, listing either
 * matching lines or, in glob mode, matching file paths. A fixed pool of daemon workers shares a
 * queue of directory frames. Each frame carries the ignore-rule stack inherited from its
 * ancestors. Processing a directory scans its files and enqueues its subdirectories. A shared
 * pending counter tells the workers when the walk is finished, and a shared stop flag ends it
 * early when the hit cap or the timeout is reached. After the walk, hits are sorted and formatted,
 * followed by a note for each skip counter.
 */
package cn.telvelin.coding;

import java.io.BufferedReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Pattern;

/**
 * 本地并行文本搜索。
 *
 * <p>实现要点：
 * <ul>
 * <li>线程池并行处理；目录遍历做成「工作队列」(队列里都是目录)。</li>
 * <li>{@code .gitignore} 用显式目录栈继承：每下一层若存在自己的 .gitignore 就 push，
 *     匹配时用栈中每层 DirRules 逐层过滤。</li>
 * <li>超过大小上限的文件跳过；内置 .git/node_modules/target/dist/.moe-coding 目录
 *     在 no_ignore=false 时略过。</li>
 * <li>命中达到 200 条立即整体停止（AtomicBoolean + 队列 poll loop 检测）。</li>
 * <li>超时 120s 停止遍历，返回目前结果。</li>
 * </ul>
 *
 * <p>输出格式：
 * <pre>
 * 匹配 N 项：
 * relpath:line: text
 * ...
 * 已达上限 200 项，结果可能不完整；...
 * </pre>
 * FILE_GLOB 模式下输出变成「匹配的文件路径」列表（每行一个 relpath）。
 */
public final class Searcher {

    /**
     * Directory names are lowercased before lookup, so "Node_Modules" is skipped too; this set
     * applies only to directories and only when noIgnore is false.
     */
    public static final Set<String> BUILTIN_SKIP_DIRS =
            Set.of(".git", "node_modules", "target", "dist", ".moe-coding");
    /**
     * Once the hit queue holds this many entries, recordHit raises the stop flag and the report
     * adds a note that results may be incomplete.
     */
    static final int MAX_HITS = 200;
    /**
     * In content mode, a file stops being read after its 20th matching line.
     */
    static final int PER_FILE_MAX = 20;
    /**
     * 512 × 1024 = 524288 bytes; the report prints this as 512KB. Glob mode never checks size.
     */
    static final long MAX_FILE_BYTES = 512 * 1024L;
    static final int SNIPPET_MAX = 120;
    private static final int MAX_THREADS = 8;
    private static final long TIMEOUT_SECONDS = 120L;

    /** 命中项：相对路径 / 行号 / 行文本。{@code lineNo=-1} 表示 FILE_GLOB 模式。 */
    private record Hit(String rel, int lineNo, String text) {}

    /**
     * scanFile picks the mode in order: a non-null globRx means file-glob mode; otherwise a
     * non-null literal means a substring match; otherwise rx.find is used, so rx must be set when
     * both are null.
     */
    record Query(Pattern rx, Pattern globRx, String glob,
                 String literal, Path root, boolean noIgnore, boolean includeHidden) {}

    /**
     * Stack lists are not changed once placed in a Frame, so sibling and child frames can share
     * one list.
     */
    private record Frame(Path dir, List<Gitignore.DirRules> stack) {}

    private final Query q;
    private final ConcurrentLinkedQueue<Hit> hits = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Frame> queue = new ConcurrentLinkedQueue<>();
    /**
     * Counts frames that are queued or still being processed; it starts at 1 for the root frame
     * that run enqueues.
     */
    private final AtomicInteger pending = new AtomicInteger(1);
    private final AtomicInteger skippedBig = new AtomicInteger();
    private final AtomicInteger skippedIgnore = new AtomicInteger();
    private final AtomicInteger skippedHidden = new AtomicInteger();
    private final AtomicInteger unreadable = new AtomicInteger();
    private final AtomicBoolean stop = new AtomicBoolean();
    /**
     * Absolute and normalized so that relativize works against the normalized child paths built in
     * process and relOf.
     */
    private final Path rootAbs;

    private Searcher(Query q) {
        this.q = q;
        rootAbs = q.root().toAbsolutePath().normalize();
    }

    static String search(Query q) {
        return new Searcher(q).run();
    }

    private String run() {
        long t0 = System.currentTimeMillis();
        if (Files.isRegularFile(rootAbs)) {
            // 单文件搜：避开 .gitignore 继承 & 目录遍历
            scanFile(rootAbs, new ArrayList<>());
        } else {
            List<Gitignore.DirRules> initial = new ArrayList<>();
            if (!q.noIgnore()) {
                // Rules from .git/info/exclude form the bottom layer of the stack for the whole
                // tree.
                Path exclude = rootAbs.resolve(".git").resolve("info").resolve("exclude");
                if (Files.isRegularFile(exclude)) {
                    List<Gitignore.Rule> rules = Gitignore.parseFile(exclude);
                    if (!rules.isEmpty()) initial.add(new Gitignore.DirRules(rootAbs, rules));
                }
            }
            queue.add(new Frame(rootAbs, initial));

            // Uses one fewer than the core count, clamped to 2..8: 4 cores gives 3 threads, 1 core
            // gives 2, 16 cores gives 8.
            int threads = Math.min(MAX_THREADS,
                    Math.max(2, Runtime.getRuntime().availableProcessors() - 1));
            // Daemon threads keep workers that are still running after a timeout from holding the
            // JVM open.
            ExecutorService pool = Executors.newFixedThreadPool(threads, r -> {
                Thread t = new Thread(r, "moe-search");
                t.setDaemon(true);
                return t;
            });
            try {
                Runnable loop = this::workerLoop;
                for (int i = 0; i < threads; i++) pool.submit(loop);
                // Calling shutdown after submitting lets awaitTermination return as soon as every
                // worker loop has exited.
                pool.shutdown();
                // On timeout, the flag makes loops and scans return at their next check, and
                // shutdownNow interrupts the workers; the hits gathered so far are still reported.
                if (!pool.awaitTermination(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    stop.set(true);
                    pool.shutdownNow();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                stop.set(true);
                pool.shutdownNow();
            }
        }

        List<Hit> sorted = new ArrayList<>(hits);
        // Ordered by path, then line number; glob hits all carry -1, so they sort by path only.
        sorted.sort(Comparator.comparing(Hit::rel).thenComparingInt(Hit::lineNo));

        StringBuilder body = new StringBuilder();
        for (Hit h : sorted) {
            if (h.lineNo() < 0) {
                // FILE_GLOB 模式：纯 relpath
                body.append(h.rel()).append('\n');
            } else {
                body.append(h.rel()).append(':').append(h.lineNo())
                        .append(": ").append(snippet(h.text())).append('\n');
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(sorted.isEmpty() ? "(无匹配)" : "匹配 " + sorted.size() + " 项：");
        sb.append('\n').append(body);
        if (sorted.size() >= MAX_HITS) {
            sb.append("\n已达上限 ").append(MAX_HITS).append(" 项，结果可能不完整;请缩小范围或换更精确的 pattern。");
        }
        if (skippedBig.get() > 0) {
            sb.append("\n跳过 ").append(skippedBig.get())
                    .append(" 个大文件（>").append(MAX_FILE_BYTES / 1024).append("KB，未做内容检索）。");
        }
        if (skippedIgnore.get() > 0) {
            sb.append("\n跳过 ").append(skippedIgnore.get())
                    .append(" 个忽略路径（.gitignore 与内置忽略目录；no_ignore=true 关闭）。");
        }
        if (skippedHidden.get() > 0) {
            sb.append("\n跳过 ").append(skippedHidden.get())
                    .append(" 个隐藏文件/目录（include_hidden=true 关闭）。");
        }
        if (unreadable.get() > 0) {
            sb.append("\n跳过 ").append(unreadable.get()).append(" 个不可读/二进制文件。");
        }
        // Elapsed time is printed only past one second, in whole seconds: 2500 ms prints "2s".
        if ((System.currentTimeMillis() - t0) > 1000) {
            sb.append("\n耗时 ").append((System.currentTimeMillis() - t0) / 1000).append("s。");
        }
        // With no hits and no notes, this trims the trailing newline after the "no match" header.
        return sb.toString().stripTrailing();
    }

    /**
     * An empty queue alone does not end the loop, because another worker may still enqueue
     * subdirectories; the loop exits only when pending is also 0, and otherwise parks for 0.2 ms
     * before polling again.
     */
    private void workerLoop() {
        while (!stop.get()) {
            Frame f = queue.poll();
            if (f == null) {
                if (pending.get() == 0) return;
                LockSupport.parkNanos(200_000L);
                continue;
            }
            try {
                process(f);
            } catch (Exception ignore) {
                unreadable.incrementAndGet();
            } finally {
                // Decremented only after process has already incremented for every child it
                // enqueued, so pending cannot reach 0 while work remains.
                pending.decrementAndGet();
            }
        }
    }

    private void process(Frame f) {
        List<Gitignore.DirRules> childStack = f.stack();
        if (!q.noIgnore()) {
            Path gi = f.dir().resolve(".gitignore");
            if (Files.isRegularFile(gi)) {
                List<Gitignore.Rule> rules = Gitignore.parseFile(gi);
                if (!rules.isEmpty()) {
                    // Copied before adding, so the parent's list, which sibling frames share, is
                    // left unchanged.
                    childStack = new ArrayList<>(f.stack());
                    childStack.add(new Gitignore.DirRules(
                            f.dir().toAbsolutePath().normalize(), rules));
                }
            }
        }
        List<Path> dirs = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(f.dir())) {
            for (Path e : ds) {
                if (stop.get()) return;
                String name = e.getFileName().toString();
                boolean isDir = Files.isDirectory(e, LinkOption.NOFOLLOW_LINKS);
                // isDir was read without following links, and symbolic links are then dropped
                // entirely, whether they point to files or directories.
                if (Files.isSymbolicLink(e)) continue; // 不跟随软链(避免循环 / 越界)
                boolean hidden = name.startsWith(".");
                // Hidden entries are checked before the built-in list, so with includeHidden
                // false, ".git" is counted as hidden rather than ignored.
                if (hidden && !q.includeHidden() && !q.noIgnore()) {
                    // 只有 include_hidden 或 no_ignore 时才包含点文件
                    skippedHidden.incrementAndGet();
                    continue;
                }
                if (isDir) {
                    if (!q.noIgnore()) {
                        if (BUILTIN_SKIP_DIRS.contains(name.toLowerCase(Locale.ROOT))
                                || Gitignore.isIgnored(childStack,
                                e.toAbsolutePath().normalize(), true)) {
                            skippedIgnore.incrementAndGet();
                            continue;
                        }
                    }
                    dirs.add(e);
                } else if (Files.isRegularFile(e, LinkOption.NOFOLLOW_LINKS)) {
                    if (!q.noIgnore() && Gitignore.isIgnored(childStack,
                            e.toAbsolutePath().normalize(), false)) {
                        skippedIgnore.incrementAndGet();
                        continue;
                    }
                    scanFile(e, childStack);
                }
            }
        } catch (Exception ignore) {
            // A listing failure counts once and returns before any subdirectory is enqueued; files
            // already scanned keep their hits.
            unreadable.incrementAndGet();
            return;
        }
        // Children are enqueued only after the listing finishes, and a raised stop flag drops the
        // rest.
        for (Path d : dirs) {
            if (stop.get()) return;
            // 先计数再入队，避免其他线程处理完子目录后 pending 提前归零
            pending.incrementAndGet();
            queue.add(new Frame(d.toAbsolutePath().normalize(), childStack));
        }
    }

    private void scanFile(Path f, List<Gitignore.DirRules> stack) {
        if (stop.get()) return;
        String rel = relOf(f);
        // In glob mode, only the path is tested; the file is never opened.
        if (q.globRx() != null) {
            // FILE_GLOB：pattern 含 / 时匹配相对路径，否则只匹配文件名
            String target = q.glob().contains("/") ? rel
                    : f.getFileName().toString();
            if (q.globRx().matcher(target).matches()) recordHit(new Hit(rel, -1, null));
            return;
        }
        try {
            if (Files.size(f) > MAX_FILE_BYTES) {
                skippedBig.incrementAndGet();
                return;
            }
            int perFile = 0;
            String lit = q.literal();
            // Files.newBufferedReader decodes UTF-8 and throws on malformed input, so binary files
            // reach the catch below and are counted as unreadable.
            try (BufferedReader reader = Files.newBufferedReader(f)) {
                String line;
                int no = 1;
                while ((line = reader.readLine()) != null) {
                    // A non-null literal takes precedence over the regex; find matches anywhere in
                    // the line, not the whole line.
                    boolean hit = lit != null ? line.contains(lit) : q.rx().matcher(line).find();
                    if (hit) {
                        recordHit(new Hit(rel, no, line));
                        if (++perFile >= PER_FILE_MAX || stop.get()) break;
                    }
                    no++;
                }
            }
        } catch (Exception ignore) {
            // 二进制/权限问题：跳过并计数
            unreadable.incrementAndGet();
        }
    }

    private void recordHit(Hit h) {
        hits.add(h);
        // The size check follows the add, so the flag is raised by whichever add brings the count
        // to the cap.
        if (hits.size() >= MAX_HITS) stop.set(true);
    }

    private String relOf(Path p) {
        Path rel = rootAbs.relativize(p.toAbsolutePath().normalize());
        // A root that is the file itself relativizes to "", so the file name stands in.
        return (rel.toString().isEmpty() ? p.getFileName() : rel).toString().replace('\\', '/');
    }

    private static String snippet(String line) {
        String s = line == null ? "" : line.strip();
        // The line is stripped first, then cut: a 200-character stripped line becomes its first
        // 120 characters plus "…".
        return s.length() <= SNIPPET_MAX ? s : s.substring(0, SNIPPET_MAX) + "…";
    }
}
