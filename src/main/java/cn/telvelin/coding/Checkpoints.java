package cn.telvelin.coding;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tool-call <strong>checkpoint</strong> store.
 *
 * <p>Before a mutating file-tool call the target file(s) are copied to a per-checkpoint backup
 * directory; {@link #rollback(int)} restores them. Files that did <em>not</em> exist before the
 * snapshot are deleted on rollback.</p>
 *
 * <p>Checkpoints are keyed by a monotonically increasing sequence number + {@link Instant} +
 * tool name + the absolute files they cover, and {@link #list()} returns an immutable snapshot in
 * creation order. Retention is bounded (last {@link #MAX_CHECKPOINTS} kept).</p>
 *
 * <p>Directory layout under {@code <sessionDir>/checkpoints}:
 * <pre>
 *   checkpoints/
 *     1/                          — files touched at seq 1
 *       &lt;abs-path&gt;              — backup at the absolute path with its root stripped (':' → '_')
 *     2/...
 * </pre></p>
 */
public final class Checkpoints {

    /**
     * paths holds only the files whose snapshot succeeded, in the order they were given.
     */
    public record Entry(int seq, String tool, Instant at, List<String> paths) {}

    private final Path dir;
    private final List<Entry> entries = new ArrayList<>();
    /** Snapshotted files per checkpoint sequence number. */
    private final Map<Integer, List<Snap>> snapsBySeq = new LinkedHashMap<>();
    private int nextSeq = 1;

    /** One snapshotted file: the live target, its backup location and whether it existed before. */
    private record Snap(Path file, Path backup, boolean existedBefore) {}

    /** Maximum retained checkpoints. */
    static final int MAX_CHECKPOINTS = 50;

    public Checkpoints(Path sessionDir) {
        this.dir = sessionDir.resolve("checkpoints");
    }

    public Path dir() {
        return dir;
    }

    /**
     * Record a checkpoint <em>before</em> a mutating call on {@code files}: snapshot the current
     * contents (or absence) of each file. Returns the sequence number of the new checkpoint.
     */
    public synchronized int record(String tool, List<Path> files) {
        // The seq is used even if every snapshot fails, so sequence numbers keep increasing with
        // no gaps and are never reused.
        int seq = nextSeq++;
        List<Snap> snaps = new ArrayList<>();
        for (Path f : files) {
            try {
                Path target = f.toAbsolutePath().normalize();
                // Anything that is not a regular file, including a directory, counts as absent; a
                // rollback would then try to delete it.
                boolean exists = Files.isRegularFile(target);
                // The backup path mirrors the absolute target under seq/, so two files with the
                // same name in different directories do not collide.
                Path backup = dir.resolve(String.valueOf(seq)).resolve(stripRoot(target));
                if (exists) {
                    Files.createDirectories(backup.getParent());
                    Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING);
                }
                snaps.add(new Snap(target, backup, exists));
            } catch (IOException e) {
                // A failing snapshot must not break the tool call — skip the file and continue.
                System.err.println("checkpoint: 快照失败（跳过）" + f + ": " + e.getMessage());
            }
        }
        snapsBySeq.put(seq, snaps);
        entries.add(new Entry(seq, tool, Instant.now(),
                snaps.stream().map(s -> s.file().toString()).toList()));
        // Eviction runs after insertion, so the list never holds more than MAX_CHECKPOINTS
        // entries, even for a moment.
        evictIfNeeded();
        return seq;
    }

    /** Snapshot of all retained checkpoints (oldest first). Immutable. */
    public synchronized List<Entry> list() {
        return List.copyOf(entries);
    }

    /**
     * Restore the files to the state <em>before</em> checkpoint {@code seq}'s mutating call.
     * Returns a human summary, or {@code null} if the seq is unknown. Files that did not exist
     * before the snapshot are <strong>deleted</strong>.
     */
    public synchronized String rollback(int seq) {
        List<Snap> snaps = snapsBySeq.get(seq);
        // An evicted or unknown seq gives null. Callers must tell this apart from a rollback in
        // which every file failed.
        if (snaps == null) return null;
        int restored = 0, removed = 0, failed = 0;
        for (Snap s : snaps) {
            try {
                if (s.existedBefore()) {
                    Files.createDirectories(s.file().getParent());
                    // Rollback restores only this checkpoint's snapshot; changes from later
                    // checkpoints to other files are left as they are.
                    Files.copy(s.backup(), s.file(), StandardCopyOption.REPLACE_EXISTING);
                    restored++;
                } else {
                    // A file created by the mutating call is removed; if it no longer exists, this
                    // still counts as removed.
                    Files.deleteIfExists(s.file());
                    removed++;
                }
            } catch (IOException e) {
                failed++;
                System.err.println("checkpoint: 回滚失败 " + s.file() + ": " + e.getMessage());
            }
        }
        return "已回滚 #" + seq + "（恢复 " + restored + " 个文件"
                + (removed > 0 ? "，删除新建 " + removed + " 个" : "")
                + (failed > 0 ? "，失败 " + failed + " 个（见上方日志）" : "") + "）";
    }

    /** Tools that mutate workspace files. */
    public static boolean isMutatingFileTool(String tool) {
        return "write_file".equals(tool) || "edit_file".equals(tool) || "multi_edit".equals(tool);
    }

    /**
     * Extract the file paths a tool call will touch from its parsed arguments: a {@code path}
     * argument and/or a {@code files} list (of path strings or objects with a {@code path}),
     * relative paths resolved against the workdir as the tools resolve them.
     */
    public static List<Path> targetsOf(String tool, Map<String, Object> args, Path workdir) {
        if (args == null) return List.of();
        List<Path> out = new ArrayList<>();
        Object p = args.get("path");
        if (p instanceof String ps && !ps.isBlank()) out.add(workdir.resolve(ps));
        Object files = args.get("files");
        if (files instanceof List<?> fl) {
            for (Object f : fl) {
                if (f instanceof String fs && !fs.isBlank()) {
                    out.add(workdir.resolve(fs));
                } else if (f instanceof Map<?, ?> fm) {
                    Object fp = fm.get("path");
                    if (fp instanceof String fps && !fps.isBlank()) out.add(workdir.resolve(fps));
                }
            }
        }
        return out;
    }

    private void evictIfNeeded() {
        while (entries.size() > MAX_CHECKPOINTS) {
            Entry oldest = entries.remove(0);
            snapsBySeq.remove(oldest.seq());
            try { deleteRec(dir.resolve(String.valueOf(oldest.seq()))); }
            catch (IOException ignored) { /* best-effort cleanup */ }
        }
    }

    private static void deleteRec(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // The paths are sorted in reverse so that children come before their parent directories,
        // which therefore are empty when deleted.
        try (var walk = Files.walk(p)) {
            walk.sorted(Comparator.reverseOrder()).forEach(f -> {
                try { Files.delete(f); } catch (IOException ignored) { }
            });
        }
    }

    /** Turn an absolute path into a relative one under the backup root: strip the root, ':' → '_'. */
    private static Path stripRoot(Path abs) {
        Path n = abs.normalize();
        Path out = n.getRoot() == null ? n : n.getRoot().relativize(n);
        // On Windows, for example, C:\a\b.txt keeps the drive name, giving C_/a/b.txt, so the ':'
        // cannot end up in the backup path.
        return Path.of(out.toString().replace(':', '_'));
    }
}
