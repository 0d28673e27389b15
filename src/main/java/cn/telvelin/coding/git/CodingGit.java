/*
 * Wraps JGit to give read-only repository views and a one-step commit. status, diff and commitAll
 * each locate the repository by walking up to the nearest folder holding a .git entry, open it
 * through open, and close it in try-with-resources before returning a plain string. status lists
 * sorted paths for each change class, diff formats the working tree against a resolved commit tree
 * with truncation, and commitAll stages everything and commits with a fallback identity. JGit
 * failures are rethrown as CodingGitException with a message shortened by safe.
 */
package cn.telvelin.coding.git;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.FileTreeIterator;

/**
 * moe-coding 内置的本地 git(JGit)：{@link #status} / {@link #diff} 查看「改了什么」，
 * {@link #commitAll} 提交工作区改动。
 *
 * <p>失败（非仓库/打开失败/缺消息/底层失败）转成 {@link CodingGitException}，便于以友好文案呈现。
 */
public final class CodingGit {

    /**
     * Character cap on diff text; longer output is cut to this length and a truncation notice is
     * appended.
     */
    private static final int DIFF_MAX = 60_000;

    private CodingGit() {
    }

    /** git 操作失败的友好异常（已是可读文案，调用方直接呈现）。 */
    public static final class CodingGitException extends RuntimeException {
        public CodingGitException(String message) {
            super(message);
        }

        public CodingGitException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * 向上查找包含 {@code .git} 的仓库根；找不到返回 {@code null}（非仓库工程）。
     *
     * @param dir 起点（目录或文件均可）；{@code null} 视为当前工作目录
     */
    public static Path findRepoRoot(Path dir) {
        // Normalizing removes ".." segments so getParent walks real ancestors, and a null start
        // resolves against the process working directory. The loop ends when getParent returns
        // null at the filesystem root.
        Path p = dir == null ? Path.of("").toAbsolutePath() : dir.toAbsolutePath().normalize();
        while (p != null) {
            // Accepting a regular file as well as a directory lets the search stop at checkouts
            // whose .git entry is a file.
            if (Files.isDirectory(p.resolve(".git")) || Files.isRegularFile(p.resolve(".git"))) {
                return p;
            }
            p = p.getParent();
        }
        return null;
    }

    /** {@code true} 表示 {@code dir} 位于某 git 仓库之内（含子目录）。 */
    public static boolean isRepository(Path dir) {
        return findRepoRoot(dir) != null;
    }

    /**
     * The caller owns the returned Repository and must close it; status, diff and commitAll each
     * do so with try-with-resources.
     */
    static Repository open(Path dir) {
        Path root = findRepoRoot(dir);
        if (root == null) {
            throw new CodingGitException("不是 Git 仓库（工作区向上找不到 .git）："
                    + (dir == null ? Path.of("").toAbsolutePath() : dir));
        }
        try {
            // Both the git directory and the work tree come from the found root, so operations
            // cover the whole repository, not just the starting subdirectory.
            return new FileRepositoryBuilder()
                    .setGitDir(root.resolve(".git").toFile())
                    .setWorkTree(root.toFile())
                    .build();
        } catch (IOException e) {
            throw new CodingGitException("打开仓库失败：" + root + "：" + safe(e.getMessage()), e);
        }
    }

    /**
     * 当前分支 + 工作区改动（暂存区 + 未暂存区 + 未跟踪）的人类可读摘要。
     *
     * <p>每条形如 {@code M path}（已改）/ {@code A path}（已暂存新增）/ {@code D path}（删除）/
     * {@code ?? path}（未跟踪）；全干净时为「工作区干净」。
     */
    public static String status(Path dir) {
        try (Repository repository = open(dir)) {
            String branch = branchOf(repository);
            Status st;
            try (Git git = new Git(repository)) {
                st = git.status().call();
            }
            List<String> lines = new ArrayList<>();
            // Call order fixes the output grouping: staged additions, then staged and unstaged
            // modifications both as M, then staged and unstaged deletions both as D, and untracked
            // files last. A path that is both staged and modified again appears twice.
            addEntries(lines, "A", st.getAdded());
            addEntries(lines, "M", st.getChanged());
            addEntries(lines, "M", st.getModified());
            addEntries(lines, "D", st.getRemoved());
            addEntries(lines, "D", st.getMissing());
            addEntries(lines, "??", st.getUntracked());
            if (lines.isEmpty()) {
                return "分支 " + branch + "：工作区干净（无未提交改动）";
            }
            return "分支 " + branch + "：\n" + String.join("\n", lines);
        } catch (GitAPIException e) {
            throw new CodingGitException("git status 失败：" + safe(e.getMessage()), e);
        }
    }

    /** 分支名；取不到时返回 {@code "HEAD"}。 */
    static String branchOf(Repository repository) {
        try {
            // A null or blank name and an IOException both fall back to "HEAD", so status never
            // fails over the branch name.
            String b = repository.getBranch();
            return (b == null || b.isBlank()) ? "HEAD" : b;
        } catch (IOException e) {
            return "HEAD";
        }
    }

    private static void addEntries(List<String> lines, String flag, Set<String> paths) {
        // The set is copied and sorted so paths print alphabetically within each flag.
        List<String> sorted = new ArrayList<>(paths);
        Collections.sort(sorted);
        for (String p : sorted) {
            lines.add(flag + " " + p);
        }
    }

    /**
     * 工作区相对 {@code base} 提交的 unified diff。
     *
     * @param base 基线（提交对象名/短哈希/分支名）；{@code null}/空白 视为 {@code HEAD}
     */
    public static String diff(Path dir, String base) {
        // The base is trimmed, and a null or blank base becomes HEAD.
        String ref = (base == null || base.isBlank()) ? "HEAD" : base.trim();
        try (Repository repository = open(dir);
             ObjectReader reader = repository.newObjectReader()) {
            AbstractTreeIterator oldTree = resolveTree(reader, repository, ref);
            // The new side reads files straight from the working tree, so staged and unstaged
            // edits are both compared against the base.
            FileTreeIterator newTree = new FileTreeIterator(repository);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (DiffFormatter fmt = new DiffFormatter(out)) {
                fmt.setRepository(repository);
                fmt.setDiffComparator(RawTextComparator.DEFAULT);
                fmt.setContext(3);
                List<DiffEntry> entries = fmt.scan(oldTree, newTree);
                // An empty scan returns early with a readable message instead of empty formatter
                // output.
                if (entries.isEmpty()) {
                    return "没有差异（工作区与 " + ref + " 一致）";
                }
                fmt.format(entries);
            }
            String text = out.toString(StandardCharsets.UTF_8).strip();
            // Example: a 75,000-character diff keeps its first 60,000 characters followed by the
            // notice line.
            if (text.length() > DIFF_MAX) {
                text = text.substring(0, DIFF_MAX) + "\n…（diff 过长，已截断）";
            }
            return text;
        } catch (CodingGitException e) {
            throw e;
        } catch (IOException e) {
            throw new CodingGitException("git diff 失败：" + safe(e.getMessage()), e);
        }
    }

    /** 默认基线 {@code HEAD}。 */
    public static String diff(Path dir) {
        return diff(dir, "HEAD");
    }

    private static AbstractTreeIterator resolveTree(ObjectReader reader, Repository repository, String base)
            throws IOException {
        // A null result means the revision string did not resolve. Only the literal "HEAD" gets
        // the empty-tree fallback; any other unknown ref throws.
        ObjectId commitId = repository.resolve(base);
        if (commitId == null) {
            // 空仓库无 HEAD：视作空树（相对空树，diff = 全部新增）。
            if ("HEAD".equals(base)) {
                return new EmptyTreeIterator();
            }
            throw new CodingGitException("找不到提交：" + base + "（可用完整/短哈希或分支名）");
        }
        CanonicalTreeParser p = new CanonicalTreeParser();
        // The resolved id is read as a commit, and the parser is positioned on its root tree as
        // the old side of the diff.
        p.reset(reader, repository.parseCommit(commitId).getTree());
        return p;
    }

    /**
     * 暂存工作区改动（{@code add .}）并以给定消息提交，不签名；工作区干净时不提交、只返回提示。
     *
     * @throws CodingGitException 消息为空 / 非仓库 / 底层失败
     */
    public static String commitAll(Path dir, String message) {
        return commitAll(dir, message, false);
    }

    /** 同 {@link #commitAll(Path, String)}，可选签名（{@code sign=true}）。 */
    public static String commitAll(Path dir, String message, boolean sign) {
        // A blank message is rejected before the repository is opened.
        if (message == null || message.isBlank()) {
            throw new CodingGitException("commit 需要非空 message");
        }
        try (Repository repository = open(dir)) {
            try (Git git = new Git(repository)) {
                Status st = git.status().call();
                // Any of the status sets non-empty counts as dirty, so untracked-only changes and
                // unstaged deletions still commit.
                boolean dirty = !st.getAdded().isEmpty() || !st.getChanged().isEmpty()
                        || !st.getModified().isEmpty() || !st.getRemoved().isEmpty()
                        || !st.getUntracked().isEmpty() || !st.getMissing().isEmpty();
                // A clean tree returns a message rather than throwing, and no commit is created.
                if (!dirty) {
                    return "没有需要提交的改动（工作区干净）";
                }
                // Pattern "." stages new and modified files; the update pass stages deletions.
                git.add().addFilepattern(".").call();
                git.add().setUpdate(true).addFilepattern(".").call();
                // A missing or blank user.name or user.email falls back to a fixed placeholder.
                // Only the author is set here.
                String name = repository.getConfig().getString("user", null, "name");
                String email = repository.getConfig().getString("user", null, "email");
                RevCommit commit = git.commit()
                        .setSign(sign)
                        .setMessage(message.strip())
                        .setAuthor(name == null || name.isBlank() ? "moe-coding" : name,
                                email == null || email.isBlank() ? "moe-coding@localhost" : email)
                        .call();
                // The reply shows the first 8 hex characters of the new commit id and the stripped
                // message.
                return "已提交 " + commit.getId().abbreviate(8).name() + "：" + message.strip();
            }
        } catch (GitAPIException e) {
            // Failures from opening the repository were already converted by open; this converts
            // only GitAPIException from status, add and commit.
            throw new CodingGitException("git commit 失败：" + safe(e.getMessage()), e);
        }
    }

    static String safe(String msg) {
        if (msg == null || msg.isBlank()) {
            return "未知原因";
        }
        String m = msg.trim();
        // Messages longer than 200 characters are cut to 200 plus an ellipsis, and null or blank
        // messages become a placeholder.
        return m.length() <= 200 ? m : m.substring(0, 200) + "…";
    }

    /** 便捷：目标是否像个 git 工程（用于快速判定，避免异常路径）。 */
    public static boolean looksLikeRepo(File dir) {
        // A null dir gives false instead of falling back to the working directory as findRepoRoot
        // would.
        return dir != null && isRepository(dir.toPath());
    }
}
