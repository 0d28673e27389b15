/*
 * Unit tests for the terminal UI pieces, driven through their public methods with synthetic keys:
 * Editor editing, history and wrapping, Panels question and select list key handling, FileIndex
 * path search, ignore rules and @-token detection, and Comp render caching.
 */
package cn.telvelin.coding.tui;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Editor、Panels、FileIndex：按 TuiApp 的用法驱动。 */
class TuiComponentsTest {

    /**
     * Theme with both flags off, used by every panel test.
     */
    private static final Theme PLAIN = new Theme(false, false);

    /**
     * Key of the given kind with empty text and all three flags false.
     */
    private static Term.Key key(Term.Key.Kind kind) {
        return new Term.Key(kind, "", false, false, false);
    }

    @Test
    void editorEditsByCodePointAndWord() {
        Editor e = new Editor();
        // 😀 is one code point but two UTF-16 chars, so one moveLeft skips both and the caret lands
        // at "ab 中".length(), 4.
        e.insert("ab 中😀");
        e.moveLeft();
        assertEquals("ab 中".length(), e.caret(), "表情符号整体跳过");
        // Backspace then removes 中, the code point left of the caret.
        e.backspace();
        assertEquals("ab 😀", e.text());
        e.moveEnd();
        e.insert(" foo_bar");
        // killWord removes foo_bar as one word, underscore included, and keeps the space before
        // it.
        e.killWord();
        assertEquals("ab 😀 ", e.text());
        e.setText("one two\nthree four");
        // Two wordLeft steps from the end stop at the start of three, offset 8.
        e.wordLeft();
        e.wordLeft();
        assertEquals("one two\n".length(), e.caret());
        e.killToLineEnd();
        assertEquals("one two\n", e.text());
        // Caret 7 sits right before the newline; killToLineEnd there removes only the newline,
        // joining the next, now empty, line.
        e.moveLeft();
        e.killToLineEnd();                                       // 行尾：并上下一行
        assertEquals("one two", e.text());
        // From offset 6, killToLineStart removes "one tw", leaving "o".
        e.moveLeft();
        e.killToLineStart();
        assertEquals("o", e.text());
    }

    @Test
    void editorUpDownMovesLinesThenHistoryKeepingTheDraft() {
        Editor e = new Editor();
        e.insert("first");
        // submit pushes the text into history and empties the editor.
        e.submit();
        e.insert("second\nline");
        e.submit();
        assertTrue(e.isEmpty());
        e.insert("draft");
        // up from a draft recalls the newest entry; the draft is kept for the way back down.
        e.up();
        assertEquals("second\nline", e.text());
        e.up();                                                  // 多行：先在行间移动
        assertEquals("second\nline", e.text());
        // The second up moved the caret onto the first row of the two-line entry instead of
        // recalling older history.
        assertTrue(e.caret() <= "second".length());
        e.up();
        assertEquals("first", e.text());
        // The downs walk back through rows and history until the saved draft returns.
        e.down();
        e.down();
        e.down();
        assertEquals("draft", e.text());
    }

    @Test
    void editorRenderWrapsByColumnsAndPlacesTheCursor() {
        Editor e = new Editor();
        // Each 中 or 文 takes 2 columns, so six of them are 12 columns, plus 1 for x.
        e.insert("中文中文中文x");                                  // 12 列 + 1
        Editor.Render r = e.render(10);                          // 前缀 "› " 占 2 列，每行 8 列
        // Four wide chars fill 8 columns; the rest wraps under a two-space indent, and the caret
        // sits after 中文x, 5 columns past that indent.
        assertEquals(List.of("› 中文中文", "  中文x"), r.lines());
        assertEquals(1, r.cursorRow());
        assertEquals(2 + 5, r.cursorCol());
        for (String l : r.lines()) assertTrue(Width.of(l) <= 10, l);
        // Eight chars exactly fill the 8 columns, so the caret starts a new row at column 2.
        e.setText("abcdefgh");                                   // 恰好写满一行：光标落到下一行
        r = e.render(10);
        assertEquals(1, r.cursorRow());
        assertEquals(2, r.cursorCol());
        // An empty editor still renders one line.
        assertEquals(1, new Editor().render(10).lines().size());
    }

    @Test
    void approvalQuestionChoosesTheHighlightedOptionOrCancels() {
        List<Panels.Option> opts = List.of(new Panels.Option("allow-once", "允许一次", null),
                new Panels.Option("allow-always", "总是允许", "不再询问"),
                new Panels.Option("reject-once", "拒绝", null));
        Panels.Question q = new Panels.Question(PLAIN, "工具审批 · run_cmd", "cmdline: ls", opts, false, false);
        // DOWN moves the highlight to the second option; ENTER returns DONE with that option's id.
        assertEquals(Panels.Result.HANDLED, q.handle(key(Term.Key.Kind.DOWN)));
        assertEquals(Panels.Result.DONE, q.handle(key(Term.Key.Kind.ENTER)));
        assertEquals(List.of("allow-always"), q.chosenIds());
        q.handle(key(Term.Key.Kind.DOWN));
        q.handle(key(Term.Key.Kind.DOWN));                       // 越过末项回到首项
        assertEquals(List.of("allow-once"), q.chosenIds());
        assertEquals(Panels.Result.CANCEL, q.handle(key(Term.Key.Kind.ESC)));
        // A CHAR c key with its first flag set also cancels.
        assertEquals(Panels.Result.CANCEL, q.handle(new Term.Key(Term.Key.Kind.CHAR, "c", true, false, false)));
        // Rendering at width 12 keeps every line within 12 columns.
        for (String l : q.render(12)) assertTrue(Width.of(l) <= 12, l);
    }

    @Test
    void selectListScrollsAndReportsTheCurrentItem() {
        List<Panels.Item> items = new java.util.ArrayList<>();
        for (int i = 0; i < 30; i++) items.add(new Panels.Item("m" + i, "v" + i, null));
        Panels.SelectList s = new Panels.SelectList(PLAIN, "选择模型", items);
        // UP from the first item wraps to the last, v29, and the render scrolls to show it while
        // staying under 15 lines.
        s.handle(key(Term.Key.Kind.UP));
        assertEquals("v29", s.current().value());
        assertTrue(s.render(40).stream().anyMatch(l -> l.contains("m29")));
        assertTrue(s.render(40).size() < 15, "高度有界");
        // An empty list has no current item.
        assertNull(new Panels.SelectList(PLAIN, "恢复会话", List.of()).current());
    }

    @Test
    void fileIndexCompletesMentionsAndSkipsIgnoredFiles(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("src/app"));
        Files.createDirectories(dir.resolve("node_modules/pkg"));
        Files.createDirectories(dir.resolve("build"));
        Files.writeString(dir.resolve("src/app/Main.java"), "");
        Files.writeString(dir.resolve("src/main_notes.md"), "");
        Files.writeString(dir.resolve("node_modules/pkg/main.js"), "");
        Files.writeString(dir.resolve("build/main.o"), "");
        Files.writeString(dir.resolve(".env"), "");
        // .gitignore excludes build/; the queries below also expect node_modules and .env to be
        // absent.
        Files.writeString(dir.resolve(".gitignore"), "build/\n");
        FileIndex idx = new FileIndex(dir);
        assertEquals(List.of("src/main_notes.md", "src/app/Main.java"), idx.query("main"));
        assertTrue(idx.query("env").isEmpty());
        // s, a, p, m and j occur in that order in src/app/Main.java, so the query matches as a
        // subsequence.
        assertEquals(List.of("src/app/Main.java"), idx.query("sapmj"), "子序列匹配");

        // The token begins at index 4, just after the @, and holds the text typed so far.
        assertEquals(new FileIndex.Token(4, "ma"), FileIndex.activeToken("see @ma", 7));
        // An @ preceded by a letter is not a mention.
        assertNull(FileIndex.activeToken("mail a@b", 8), "邮箱不算引用");
        // A space after the word ends the token, so a caret past it finds none.
        assertNull(FileIndex.activeToken("@a b", 4));
        assertEquals("@src/app/Main.java", FileIndex.mention("src/app/Main.java"));

        Files.writeString(dir.resolve("main.txt"), "");
        // The index is cached, so a file created afterwards is not found until invalidate.
        assertFalse(idx.query("main").contains("main.txt"));
        idx.invalidate();
        assertEquals("main.txt", idx.query("main").get(0));
    }

    @Test
    void compCachesUntilInvalidated() {
        // Counts how many times build runs.
        int[] builds = {0};
        Comp c = new Comp() {
            @Override
            protected List<String> build(int width) {
                builds[0]++;
                return List.of("x".repeat(width));
            }
        };
        c.render(5);
        // height at the same width reuses the cached lines without another build.
        assertEquals(1, c.height(5));
        assertEquals(1, builds[0]);
        // A new width triggers the second build; invalidate forces a third even at the same width.
        c.render(6);
        c.invalidate();
        c.render(6);
        assertEquals(3, builds[0]);
    }
}
