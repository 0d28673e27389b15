/*
 * Display components, each a Comp whose build(width) turns its current state into a list of
 * terminal lines. State arrives through constructors and setters, and every setter calls
 * invalidate() after the change. Md turns Markdown-like text into styled lines. Width measures,
 * truncates and wraps by display columns, so all line fitting goes through it. Most blocks open
 * with an empty line that separates them from the block above.
 */
package cn.telvelin.coding.tui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 视图组件。
 * 全部显示型 Comp：内容由外部 setter 喂入。
 */
public final class Views {

    private Views() {}

    /** 顶部抬头：渐变标题 + 副标题 + 会话 id。 */
    public static final class Header extends Comp {
        private final Theme theme;
        private String title;
        private String subtitle;
        private String sessionId;

        public Header(Theme theme, String title, String subtitle, String sessionId) {
            this.theme = theme;
            this.title = title;
            this.subtitle = subtitle;
            this.sessionId = sessionId;
        }

        public void setTitle(String title) { this.title = title; invalidate(); }
        public void setSubtitle(String subtitle) { this.subtitle = subtitle; invalidate(); }
        public void setSessionId(String id) { this.sessionId = id; invalidate(); }
        public String sessionId() { return sessionId; }

        /**
         * Always yields three lines: the title, then the subtitle or a blank line, then the
         * session and help line. Each is cut to width-2 columns after a one-space indent, and a
         * null title falls back to the default name.
         */
        @Override
        protected List<String> build(int width) {
            List<String> out = new ArrayList<>();
            // Clamped to 1 so that at very narrow widths truncate still gets a positive budget
            // instead of returning an empty string.
            int usable = Math.max(1, width - 2);
            out.add(" " + theme.gradientTitle(Width.truncate(title == null ? "moe-coding" : title, usable)));
            if (subtitle != null && !subtitle.isBlank()) {
                out.add(" " + theme.dim(Width.truncate(subtitle, usable)));
            } else {
                // Keeps the line count fixed at three when there is no subtitle.
                out.add("");
            }
            out.add(" " + theme.dim(Width.truncate("会话 " + sessionId + " · Ctrl+O 展开工具卡 · /help 命令", usable)));
            return out;
        }
    }

    /** 历史/通用消息（静态文本）。 */
    public static class Message extends Comp {
        protected final Theme theme;
        private final String role;
        protected String text;

        public Message(Theme theme, String role, String text) {
            this.theme = theme;
            this.role = role;
            this.text = text == null ? "" : text;
        }

        public String text() { return text; }

        @Override
        protected List<String> build(int width) {
            List<String> out = new ArrayList<>();
            out.add("");
            out.add(theme.bold(role));
            out.addAll(body(width));
            return out;
        }

        /**
         * Hook for subclasses to change how the text becomes lines; the blank separator and role
         * header stay in build.
         */
        protected List<String> body(int width) {
            return Md.render(text, width, theme);
        }
    }

    /** 流式助手块：推理在前，正文随流逐字出现。 */
    public static final class Assistant extends Comp {
        private final Theme theme;
        private final StringBuilder text = new StringBuilder();
        private final StringBuilder reasoning = new StringBuilder();
        private boolean settled;
        /**
         * Reasoning starts collapsed, and toggleReasoning flips it.
         */
        private boolean reasoningCollapsed = true;

        public Assistant(Theme theme) { this.theme = theme; }

        public void appendText(String chunk) { text.append(chunk); invalidate(); }
        public void appendReasoning(String chunk) { reasoning.append(chunk); invalidate(); }
        public String text() { return text.toString(); }
        public String reasoning() { return reasoning.toString(); }
        public boolean hasReasoning() { return reasoning.length() > 0; }
        public boolean settled() { return settled; }
        public void settle() { settled = true; invalidate(); }
        public void toggleReasoning() { reasoningCollapsed = !reasoningCollapsed; invalidate(); }

        @Override
        protected List<String> build(int width) {
            List<String> out = new ArrayList<>();
            out.add("");
            // The running glyph after the role name shows until settle() is called.
            out.add(theme.bold("Assistant") + (settled ? "" : theme.dim(" " + StatusLine.runningGlyph())));
            if (reasoning.length() > 0) {
                List<String> r = Md.render(reasoning.toString(), width, theme);
                if (reasoningCollapsed && r.size() > 3) {
                    out.add(theme.dim("Thinking（" + r.size() + " 行，Ctrl+R 展开）"));
                    out.addAll(r.subList(0, 3));
                } else {
                    // Reasoning of three lines or fewer is shown in full even when collapsed, so
                    // only the header wording tells the two states apart.
                    out.add(theme.dim(reasoningCollapsed ? "Thinking" : "Thinking（Ctrl+R 收起）"));
                    out.addAll(r);
                }
            }
            // The answer text always follows the reasoning block.
            out.addAll(Md.render(text.toString(), width, theme));
            return out;
        }
    }

    /** 上下文折叠块：折叠时只显示标题与首行。 */
    public static final class Context extends Comp {
        private final Theme theme;
        private final String title;
        private final String text;
        private boolean collapsed;

        public Context(Theme theme, String title, String text) {
            this(theme, title, text, true);
        }

        /**
         * The three-argument constructor delegates here with collapsed set to true.
         */
        public Context(Theme theme, String title, String text, boolean collapsedDefault) {
            this.theme = theme;
            this.title = title;
            this.text = text == null ? "" : text;
            this.collapsed = collapsedDefault;
        }

        public void toggle() { collapsed = !collapsed; invalidate(); }

        @Override
        protected List<String> build(int width) {
            List<String> out = new ArrayList<>();
            out.add("");
            // Tag-only frame lines are dropped before rendering, so the line count and first line
            // come from the inner text.
            List<String> body = Md.render(stripReminderFrame(text), width, theme);
            // Collapsing only applies above two rendered lines; shorter bodies show in full.
            if (collapsed && body.size() > 2) {
                out.add(theme.dim(title + "（" + body.size() + " 行，Ctrl+O 展开）"));
                out.add(theme.dim(body.get(0)));
            } else {
                out.add(theme.dim(title));
                for (String l : body) out.add(theme.dim(l));
            }
            return out;
        }

        /**
         * Removes lines that are exactly an opening or closing tag, such as <note> or </note>.
         * Indented tags and tags with attributes stay, because the pattern is anchored and allows
         * no spaces. The -1 split keeps empty lines, and the final strip trims whitespace at both
         * ends of the result.
         */
        private static String stripReminderFrame(String s) {
            StringBuilder sb = new StringBuilder();
            for (String line : s.split("\n", -1)) {
                if (line.matches("^</?[a-zA-Z][\\w:.-]*>$")) continue;
                sb.append(line).append('\n');
            }
            return sb.toString().strip();
        }
    }

    /**
     * 工具卡：运行/完成状态 + 折叠三态；折叠时显示头部与尾部
     * 几行及"+N lines"，展开时显示全文（预览行 + 输出）。失败时失败说明置顶。
     */
    public static final class ToolCard extends Comp {
        private static final int PREVIEW_HEAD = 3;
        private static final int PREVIEW_TAIL = 2;

        private final Theme theme;
        private final String name;
        private final String detail;
        private final List<String> preview;
        private boolean diff;
        public enum Visibility { COLLAPSED, EXPANDED, HIDDEN }
        private Visibility visibility = Visibility.COLLAPSED;
        public Visibility visibility() { return visibility; }
        public void markDiff() { diff = true; invalidate(); }
        private final StringBuilder output = new StringBuilder();
        /**
         * Tri-state: null while running, then true or false from finish(). It drives the glyph and
         * the header style.
         */
        private Boolean ok; // null 运行中
        private String failNote;

        public ToolCard(Theme theme, String name, String detail, List<String> previewLines) {
            this.theme = theme;
            this.name = name;
            this.detail = detail;
            this.preview = previewLines == null ? List.of() : previewLines;
        }

        public String name() { return name; }
        public boolean finished() { return ok != null; }
        /**
         * Cycles COLLAPSED → EXPANDED → HIDDEN → COLLAPSED; in the HIDDEN state build returns no
         * lines at all.
         */
        public void cycleVisibility() {
            visibility = switch (visibility) {
            case COLLAPSED -> Visibility.EXPANDED;
            case EXPANDED -> Visibility.HIDDEN;
            case HIDDEN -> Visibility.COLLAPSED;
        };
            invalidate();
        }
        public void appendOutput(String chunk) { output.append(chunk); invalidate(); }
        public void finish(boolean success, String note) { ok = success; failNote = note; invalidate(); }

        @Override
        protected List<String> build(int width) {
            // A hidden card drops even its separator line.
            if (visibility == Visibility.HIDDEN) return List.of();
            List<String> out = new ArrayList<>();
            out.add("");
            String glyph = ok == null ? "○" : "●";
            String headerText = glyph + " Tool / " + name + (detail == null || detail.isBlank() ? "" : " / " + detail);
            String line = ok == null ? theme.warn(headerText)
                    : ok ? theme.success(headerText) : theme.error(headerText);
            out.add(Width.truncate(line, width));

            // 内容按缩进区宽度重排；折叠只改变展示面，不改变内容。
            List<String> body = new ArrayList<>();
            // Wrapped to width-2 to leave room for the two-space indent added to every body line.
            for (String l : preview) body.addAll(Width.wrap(l, Math.max(1, width - 2)));
            // Output is stripped first. When it is empty, wrap still returns one empty line, and
            // that line is added to the body.
            for (String l : Width.wrap(output.toString().strip(), Math.max(1, width - 2))) body.add(l);
            // Only a failed finish with a non-blank note prepends the note, which puts it among
            // the head lines shown when collapsed.
            if (ok != null && !ok && failNote != null && !failNote.isBlank()) {
                body.add(0, "✗ " + failNote);
            }
            final int limit = 5;
            if (visibility != Visibility.EXPANDED && body.size() > limit) {
                for (int i = 0; i < PREVIEW_HEAD; i++) out.add("  " + paint(body.get(i)));
                out.add("  " + theme.dim("… +" + (body.size() - limit) + " lines (Ctrl+O 展开)"));
                for (int i = body.size() - PREVIEW_TAIL; i < body.size(); i++) {
                    out.add("  " + paint(body.get(i)));
                }
            } else {
                for (String l : body) out.add("  " + paint(l));
            }
            return out;
        }

        /**
         * Diff colouring applies only after markDiff(). Lines starting "- " use the error style
         * and lines starting "+ " use the success style. Lines starting "!" or "@@" use warn, and
         * everything else is dim.
         */
        private String paint(String line) {
            if (!diff) return theme.dim(line);
            if (line.startsWith("- ")) return theme.error(line);
            if (line.startsWith("+ ")) return theme.success(line);
            if (line.startsWith("!") || line.startsWith("@@")) return theme.warn(line);
            return theme.dim(line);
        }
    }

    /** 系统通知，种类为 {@code error}、{@code warn} 或其他。 */
    public static final class Notice extends Comp {
        private final String rendered;

        /**
         * The styled text is built once here, and build only wraps it. The kind must be non-null,
         * because a switch on a null String throws NullPointerException.
         */
        public Notice(Theme theme, String kind, String text) {
            String prefix = switch (kind) {
                case "error" -> theme.error("✗ ");
                case "warn" -> theme.warn("! ");
                default -> theme.dim("· ");
            };
            this.rendered = prefix + text;
        }

        @Override
        protected List<String> build(int width) {
            return Width.wrap(rendered, width);
        }
    }

    /** 活动 todo 列表。空列表不渲染。 */
    public static final class Todo extends Comp {
        private final Theme theme;
        private List<String> items = List.of();

        public Todo(Theme theme) { this.theme = theme; }

        /**
         * A null list is stored as empty, so isEmpty and build never see null.
         */
        public void set(List<String> items) { this.items = items == null ? List.of() : items; invalidate(); }
        public boolean isEmpty() { return items.isEmpty(); }

        @Override
        protected List<String> build(int width) {
            List<String> out = new ArrayList<>();
            if (items.isEmpty()) return out;
            out.add("");
            out.add(theme.dim("计划"));
            // Each item becomes one line cut to width-2; at width 2 or less, truncate returns an
            // empty string.
            for (String it : items) out.add("  " + Width.truncate("• " + it, width - 2));
            return out;
        }
    }

    /**
     * 受限 Markdown 渲染：标题→粗体并去掉井号、列表项→圆点、代码围栏内→暗色、
     * 引用→竖线、行内反引号去掉。
     */
    static final class Md {
        private Md() {}

        /**
         * Null or empty text gives no lines at all, unlike Width.wrap, which returns one empty
         * line. Splitting with -1 keeps trailing blank lines, and each becomes an empty line.
         */
        static List<String> render(String text, int width, Theme theme) {
            List<String> out = new ArrayList<>();
            if (text == null || text.isEmpty()) return out;
            boolean inCode = false;
            for (String raw : text.split("\n", -1)) {
                String line = raw;
                // A fence line toggles code mode and is never emitted itself. When it opens a
                // block, any language named after the backticks becomes a dim label line.
                if (line.stripLeading().startsWith("```")) {
                    inCode = !inCode;
                    String lang = line.strip().substring(3).strip();
                    if (inCode && !lang.isEmpty()) out.add(theme.dim("┄ " + lang));
                    continue;
                }
                // Inside a fence, lines are wrapped and dimmed but not decorated, so Markdown
                // markers in code stay literal.
                if (inCode) {
                    for (String w : Width.wrap(line, width)) out.add(theme.dim(w));
                    continue;
                }
                String decorated = decorate(line, theme);
                for (String w : Width.wrap(decorated, width)) out.add(w);
            }
            return out;
        }

        private static String decorate(String line, Theme theme) {
            String t = line;
            String stripped = t.stripLeading();
            // Any run of leading '#' is removed and the rest is bolded, whatever the heading
            // level.
            if (stripped.startsWith("#")) {
                int i = 0;
                while (i < stripped.length() && stripped.charAt(i) == '#') i++;
                return theme.bold(stripped.substring(i).strip());
            }
            // Bullet markers become a dot, and the leading indentation is dropped along with them.
            if (stripped.startsWith("* ") || stripped.startsWith("- ") || stripped.startsWith("+ ")) {
                return "• " + stripped.substring(2);
            }
            // Table rows keep their original text and indentation and are only dimmed.
            if (stripped.startsWith("|")) return theme.dim(t);
            // A quote needs at least one character after '>'; a bare '>' falls through to
            // inlineCode unchanged.
            if (stripped.length() > 1 && stripped.charAt(0) == '>') {
                return theme.dim("│ " + stripped.substring(1).strip());
            }
            return inlineCode(t, theme);
        }

        private static String inlineCode(String line, Theme theme) {
            int first = line.indexOf('`');
            // Backticks are removed only when at least two exist, and then every backtick goes.
            // For example, "run `ls` now" becomes "run ls now".
            if (first < 0 || line.indexOf('`', first + 1) < 0) return line;
            StringBuilder sb = new StringBuilder();
            boolean code = false;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '`') { code = !code; continue; }
                sb.append(c);
            }
            return sb.toString();
        }
        /**
         * Reports whether a line starts with a heading, a "- " or "* " bullet, a fence or a quote
         * marker. Unlike decorate, it ignores "+ " bullets and "|" rows.
         */
        static boolean hasStructure(String line) {
            String s = line.stripLeading().toLowerCase(Locale.ROOT);
            return s.startsWith("#") || s.startsWith("- ") || s.startsWith("* ")
                || s.startsWith("```") || s.startsWith(">");
        }
    }
}
