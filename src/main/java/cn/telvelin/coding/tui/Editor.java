package cn.telvelin.coding.tui;

import java.util.ArrayList;
import java.util.List;

/**
 * 多行输入框：缓冲区 + 插入点（UTF-16 下标，总在码位边界上）+ 提交历史。
 *
 * <p>↑↓ 在多行间移动光标，位于首/末行时翻历史（进入历史前的草稿保留）；Ctrl+K/U/W 删到行尾/行首/前一词。
 * {@link #render(int)} 按列宽硬折行（CJK 记 2 列），首行前缀 {@code "› "}，续行缩进两列。
 */
public final class Editor {

    /** 渲染结果：行表、光标所在行与显示列（含前缀）。 */
    public record Render(List<String> lines, int cursorRow, int cursorCol) {}

    private static final String PROMPT = "› ";
    private static final String INDENT = "  ";

    private final StringBuilder buf = new StringBuilder();
    private int caret;
    private final List<String> history = new ArrayList<>();
    /** 当前浏览的历史下标；== history.size() 表示不在历史中（编辑草稿）。 */
    private int histIndex;
    private String draft = "";

    public String text() {
        return buf.toString();
    }

    public int caret() {
        return caret;
    }

    public boolean isEmpty() {
        return buf.length() == 0;
    }

    public void insert(String s) {
        if (s == null || s.isEmpty()) return;
        buf.insert(caret, s);
        caret += s.length();
    }

    /** 粘贴：统一换行为 {@code \n} 后整段插入（不提交）。 */
    public void paste(String s) {
        if (s == null) return;
        insert(s.replace("\r\n", "\n").replace('\r', '\n'));
    }

    public void backspace() {
        if (caret == 0) return;
        // Steps back one whole code point so a surrogate pair is deleted together.
        int from = caret - Character.charCount(buf.codePointBefore(caret));
        buf.delete(from, caret);
        caret = from;
    }

    public void deleteForward() {
        if (caret >= buf.length()) return;
        buf.delete(caret, caret + Character.charCount(buf.codePointAt(caret)));
    }

    public void moveLeft() {
        if (caret > 0) caret -= Character.charCount(buf.codePointBefore(caret));
    }

    public void moveRight() {
        if (caret < buf.length()) caret += Character.charCount(buf.codePointAt(caret));
    }

    /** 当前行行首。 */
    public void moveHome() {
        caret = lineStart(caret);
    }

    /** 当前行行尾。 */
    public void moveEnd() {
        caret = lineEnd(caret);
    }

    public void wordLeft() {
        while (caret > 0 && !isWord(buf.codePointBefore(caret))) moveLeft();
        while (caret > 0 && isWord(buf.codePointBefore(caret))) moveLeft();
    }

    public void wordRight() {
        while (caret < buf.length() && !isWord(buf.codePointAt(caret))) moveRight();
        while (caret < buf.length() && isWord(buf.codePointAt(caret))) moveRight();
    }

    /** Ctrl+K：删到行尾；已在行尾时删掉换行（并上下一行）。 */
    public void killToLineEnd() {
        int end = lineEnd(caret);
        // At a line end that is not the buffer end, the newline itself is removed, joining the
        // lines. At the very end nothing is deleted.
        buf.delete(caret, end == caret && end < buf.length() ? end + 1 : end);
    }

    /** Ctrl+U：删到行首。 */
    public void killToLineStart() {
        int start = lineStart(caret);
        buf.delete(start, caret);
        caret = start;
    }

    /** Ctrl+W：删掉光标前一个词（连同其后的空白）。 */
    public void killWord() {
        int end = caret;
        // wordLeft skips trailing non-word characters first, then the word: "foo bar |" becomes
        // "foo |".
        wordLeft();
        buf.delete(caret, end);
    }

    /** ↑：多行时移到上一行；已在首行时翻到上一条历史。 */
    public void up() {
        int start = lineStart(caret);
        if (start > 0) {
            int prevStart = lineStart(start - 1);
            // Keeps the column, clamped to the previous line's length: column 5 on a 3-char line
            // lands at 3. snap is needed because the column is a UTF-16 offset.
            caret = snap(prevStart + Math.min(caret - start, start - 1 - prevStart));
            return;
        }
        if (histIndex == 0 || history.isEmpty()) return;
        // The draft is saved only when leaving it, so repeated ↑ presses do not overwrite it with
        // history text.
        if (histIndex == history.size()) draft = buf.toString();
        histIndex--;
        setText(history.get(histIndex));
    }

    /** ↓：多行时移到下一行；已在末行时翻到下一条历史（越过最新一条回到草稿）。 */
    public void down() {
        int end = lineEnd(caret);
        if (end < buf.length()) {
            int nextStart = end + 1;
            // Same column rule as up(), clamped to the next line's length.
            caret = snap(nextStart + Math.min(caret - lineStart(caret), lineEnd(nextStart) - nextStart));
            return;
        }
        if (histIndex >= history.size()) return;
        histIndex++;
        setText(histIndex == history.size() ? draft : history.get(histIndex));
    }

    /** 提交：非空文本进历史（与上一条相同则不重复），清空输入。 */
    public void submit() {
        String t = buf.toString();
        // Blank text is not recorded, and only a repeat of the latest entry is suppressed; older
        // duplicates stay.
        if (!t.isBlank() && (history.isEmpty() || !history.get(history.size() - 1).equals(t))) history.add(t);
        // Resets browsing to the draft position after every submit, even when nothing was added.
        histIndex = history.size();
        draft = "";
        clear();
    }

    public void clear() {
        buf.setLength(0);
        caret = 0;
    }

    /** 替换全文，光标置于末尾。 */
    public void setText(String s) {
        buf.setLength(0);
        buf.append(s == null ? "" : s);
        caret = buf.length();
    }

    /** 按列宽硬折行渲染；至少一行，每行不超过 width 列。 */
    public Render render(int width) {
        // At least 1 so each row takes a character and the loop always progresses, even when width
        // is narrower than the prompt.
        int avail = Math.max(1, width - Width.of(PROMPT));
        List<String> rows = new ArrayList<>();
        StringBuilder row = new StringBuilder();
        int col = 0, curRow = 0, curCol = 0;
        // Runs one step past the last character so a caret at the end of the buffer is still
        // recorded.
        for (int i = 0; ; ) {
            if (i == caret) {
                if (col >= avail) {                              // 行恰好写满：光标落到下一行行首
                    rows.add(row.toString());
                    row.setLength(0);
                    col = 0;
                }
                curRow = rows.size();
                curCol = col;
            }
            if (i >= buf.length()) break;
            int cp = buf.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\n') {
                rows.add(row.toString());
                row.setLength(0);
                col = 0;
                continue;
            }
            int w = Width.ofCodePoint(cp);
            // A wide character that does not fit moves whole to the next row. With avail 5 and col
            // 4, a 2-column CJK character wraps and leaves one column empty.
            if (col + w > avail) {
                rows.add(row.toString());
                row.setLength(0);
                col = 0;
            }
            row.appendCodePoint(cp);
            col += w;
        }
        rows.add(row.toString());
        List<String> lines = new ArrayList<>(rows.size());
        for (int r = 0; r < rows.size(); r++) lines.add((r == 0 ? PROMPT : INDENT) + rows.get(r));
        // The prompt width is added for every row; this matches continuation rows only while
        // INDENT is as wide as PROMPT.
        return new Render(lines, curRow, Width.of(PROMPT) + curCol);
    }

    private int lineStart(int pos) {
        // At pos 0 the search yields -1, so the start is 0.
        return buf.lastIndexOf("\n", pos - 1) + 1;
    }

    private int lineEnd(int pos) {
        int nl = buf.indexOf("\n", pos);
        return nl < 0 ? buf.length() : nl;
    }

    /** 落在代理对中间时退回码位起点。 */
    private int snap(int pos) {
        // Assumes pos is a UTF-16 offset that may fall after a high surrogate; moving back one
        // unit restores the code point start.
        return pos > 0 && pos < buf.length() && Character.isLowSurrogate(buf.charAt(pos)) ? pos - 1 : pos;
    }

    private static boolean isWord(int cp) {
        return Character.isLetterOrDigit(cp) || cp == '_';
    }
}
