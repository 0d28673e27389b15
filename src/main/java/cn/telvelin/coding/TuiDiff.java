/*
 * Builds a plain-text preview of what write_file or edit_file will change in a local file, shown
 * before approval. preview resolves the path against the workdir and dispatches by tool name.
 * Writes either list the lines of a new file or run an LCS line diff with folding and truncation,
 * while edits show the first match of old_string between up to three context lines. Lines are
 * prefixed "- ", "+ ", "  ", "!" or "@@" for the caller to color, and any IOException or
 * RuntimeException yields an empty string.
 */
package cn.telvelin.coding;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 审批时给用户看的 diff 预览。
 *
 * <p>终端审批时只看到一行 {@code write_file {"path":"x",...}}——到底要怎么改
 * 写的什么，只能硬记。这里在写/编辑工具<b>执行前</b>算一份 unified 预览，
 * 彩色展示。
 *
 * <p>只给人看、给 y/n 决策用：长串未变内容折叠、超长输出截断、超大文件退化成摘要。
 */
public final class TuiDiff {

    /** 矩阵元素上限——超过就不做逐行 diff。 */
    static final int MAX_CELLS = 1_000_000;
    /** 预览行数上限：终端预览是给人扫一眼的，余下只给摘要。 */
    static final int MAX_PREVIEW_LINES = 120;
    /** 改动块两侧保留的上下文行。 */
    static final int CONTEXT_RADIUS = 3;

    private TuiDiff() {}

    /** 这次工具调用会对本地文件做什么改动的预览；非写类工具或解析不了时空串。 */
    public static String preview(String tool, Map<String, Object> args, Path workdir) {
        if (args == null) {
            return "";
        }
        Object pathVal = args.get("path");
        // Both tools must carry a non-blank string "path"; anything else gets no preview.
        if (!(pathVal instanceof String rel) || rel.isBlank()) {
            return "";
        }
        Path base = workdir == null ? Path.of(".") : workdir;
        // An absolute path in the arguments replaces the workdir, as Path.resolve does.
        Path file = base.resolve(rel).normalize();
        try {
            return "write_file".equals(tool) ? previewWrite(rel, file, str(args.get("content")))
                    : "edit_file".equals(tool) ? previewEdit(rel, file, str(args.get("old_string")), str(args.get("new_string")))
                    : "";
        } catch (IOException | RuntimeException e) {
            return "";                                   // 预览是辅助信息，绝不拦住审批本身
        }
    }

    /**
     * A file that does not exist yet gets a marker line in place of the "a/" side.
     */
    private static List<String> header(String path, boolean existed) {
        List<String> h = new ArrayList<>();
        h.add("--- " + (existed ? "a/" + path : "（新文件）"));
        h.add("+++ b/" + path);
        return h;
    }

    private static String previewWrite(String rel, Path file, String newContent) throws IOException {
        // Only a regular file counts as existing; a directory or a missing path is previewed as a
        // new file.
        boolean existed = Files.isRegularFile(file);
        // Bytes that are not valid UTF-8 make this read throw, and preview then returns "".
        List<String> oldLines = existed ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.of();
        List<String> newLines = splitLines(newContent == null ? "" : newContent);
        List<String> out = header(rel, existed);
        if (!existed) {
            // A new file shows at most MAX_PREVIEW_LINES added lines, and the summary always gives
            // the full line count.
            int head = Math.min(newLines.size(), MAX_PREVIEW_LINES);
            for (int i = 0; i < head; i++) {
                out.add("+ " + newLines.get(i));
            }
            out.add("@@ 新文件 " + newLines.size() + " 行"
                    + (newLines.size() > head ? "（预览 " + head + " 行）" : "") + " @@");
            return String.join("\n", out);
        }
        appendDiff(out, oldLines, newLines);
        return String.join("\n", out);
    }

    private static String previewEdit(String rel, Path file, String oldS, String newS) throws IOException {
        // An empty old_string gives no preview at all.
        if (oldS == null || oldS.isEmpty()) {
            return "";
        }
        String text = Files.readString(file, StandardCharsets.UTF_8);
        // Only the first occurrence is previewed.
        int idx = text.indexOf(oldS);
        if (idx < 0) {
            List<String> out = header(rel, true);
            out.add("! old_string 在现行文件中未找到（该编辑将失败）");
            return String.join("\n", out);
        }
        List<String> textLines = splitLines(text);
        // Counts the newlines before the match as a zero-based line index; e.g. text "a\nb\nc"
        // with old_string "c" splits "a\nb\n" into three pieces, so startLine is 2.
        int startLine = text.substring(0, idx).split("\n", -1).length - 1;
        List<String> oldLines = splitLines(oldS);
        List<String> newLines = splitLines(newS == null ? "" : newS);
        // Context is clipped to the file bounds on both sides of the replaced block.
        int ctxStart = Math.max(0, startLine - CONTEXT_RADIUS);
        int oldEnd = startLine + oldLines.size();
        int ctxEnd = Math.min(textLines.size(), oldEnd + CONTEXT_RADIUS);
        List<String> out = header(rel, true);
        out.add("@@ 第 " + (startLine + 1) + " 行起"
                + (oldLines.size() > 1 ? "，共 " + oldLines.size() + " 行" : "") + " @@");
        for (int i = ctxStart; i < startLine; i++) {
            out.add("  " + textLines.get(i));
        }
        for (String l : oldLines) {
            out.add("- " + l);
        }
        for (String l : newLines) {
            out.add("+ " + l);
        }
        for (int i = oldEnd; i < ctxEnd; i++) {
            out.add("  " + textLines.get(i));
        }
        return String.join("\n", out);
    }

    /** 整文件逐行 diff（LCS 决定保留/增/减），长串未变行折叠。 */
    private static void appendDiff(List<String> out, List<String> oldL, List<String> newL) {
        // The product is taken in long to avoid int overflow; e.g. 2000 × 600 = 1,200,000 cells
        // exceeds the limit and produces only a size summary.
        long cells = (long) oldL.size() * newL.size();
        if (cells > MAX_CELLS) {
            out.add("@@ 文件过大（" + oldL.size() + " → " + newL.size()
                    + " 行），跳过逐行预览——直接审 y/n 或到任务板看 @@");
            return;
        }
        int n = oldL.size(), m = newL.size();
        int[][] dp = new int[n + 1][m + 1];
        // dp[i][j] holds the longest common subsequence length of oldL[i..] and newL[j..], filled
        // from the end so that both neighbors are ready.
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                dp[i][j] = oldL.get(i).equals(newL.get(j))
                        ? dp[i + 1][j + 1] + 1
                        : Math.max(dp[i + 1][j], dp[i][j + 1]);
            }
        }
        List<String> body = new ArrayList<>();
        int i = 0, j = 0;
        while (i < n && j < m) {
            if (oldL.get(i).equals(newL.get(j))) {
                body.add("  " + oldL.get(i)); i++; j++;
            } else if (dp[i + 1][j] >= dp[i][j + 1]) {
                body.add("- " + oldL.get(i)); i++;
            } else {
                body.add("+ " + newL.get(j)); j++;
            }
        }
        while (i < n) { body.add("- " + oldL.get(i++)); }
        while (j < m) { body.add("+ " + newL.get(j++)); }

        // Folding happens before truncation, so the 120-line cap counts folded lines, while the
        // changed count below comes from the unfolded body.
        List<String> folded = fold(body);
        int head = Math.min(folded.size(), MAX_PREVIEW_LINES);
        for (int k = 0; k < head; k++) {
            out.add(folded.get(k));
        }
        // Context lines start with a space, so only added and removed lines are counted.
        long changed = body.stream().filter(l -> l.startsWith("+") || l.startsWith("-")).count();
        out.add("@@ 改动 " + changed + " 行（" + n + " → " + m + " 行）"
                + (folded.size() > head ? "，预览截断于 " + head + " 行" : "") + " @@");
    }

    /** 把长串未变行折叠成两侧各留 2 行的摘要行。 */
    private static List<String> fold(List<String> body) {
        // Tracks the current run of unchanged lines by start and length, and flushes it at each
        // changed line and again at the end.
        List<String> out = new ArrayList<>();
        int runStart = -1, runLen = 0;
        for (int k = 0; k < body.size(); k++) {
            boolean unchanged = body.get(k).startsWith("  ");
            if (unchanged) {
                if (runStart < 0) {
                    runStart = k;
                }
                runLen++;
            } else {
                flushRun(out, body, runStart, runLen);
                runStart = -1;
                runLen = 0;
                out.add(body.get(k));
            }
        }
        flushRun(out, body, runStart, runLen);
        return out;
    }

    private static void flushRun(List<String> out, List<String> body, int runStart, int runLen) {
        if (runStart < 0) {
            return;
        }
        // Runs of five or more keep their first two and last two lines; e.g. a run of 10 becomes 2
        // lines, a "6 行未变" marker, then 2 lines.
        if (runLen <= 4) {                                  // 短的全量保留，折了反而碍事
            for (int k = runStart; k < runStart + runLen; k++) {
                out.add(body.get(k));
            }
            return;
        }
        out.add(body.get(runStart));
        out.add(body.get(runStart + 1));
        out.add("  ⋮ " + (runLen - 4) + " 行未变");
        out.add(body.get(runStart + runLen - 2));
        out.add(body.get(runStart + runLen - 1));
    }

    /** 按行切，丢掉 split 产生的尾部空串（文件常以换行结尾，不算一个空行）。 */
    private static List<String> splitLines(String s) {
        // CRLF is normalized and limit -1 keeps trailing empty pieces, then exactly one is
        // dropped: "a\nb\n" gives [a, b], "a\n\n" gives [a, ""], and "" gives an empty list.
        String norm = s.replace("\r\n", "\n");
        String[] arr = norm.split("\n", -1);
        int end = arr.length;
        if (end > 0 && arr[end - 1].isEmpty()) {
            end--;
        }
        List<String> out = new ArrayList<>(end);
        for (int i = 0; i < end; i++) {
            out.add(arr[i]);
        }
        return out;
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }
}
