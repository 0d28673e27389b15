package cn.telvelin.coding.tui;

import java.util.ArrayList;
import java.util.List;

/**
 * 模态面板：{@link Question}（工具审批等单选/多选问答）与 {@link SelectList}（/model、/resume 列表选择）。
 *
 * <p>面板打开时独占按键：↑↓ 移动，Enter 确认（{@link Result#DONE}），Esc 或 Ctrl+C 取消
 * （{@link Result#CANCEL}），其余键留在面板（{@link Result#HANDLED}）。选中项以反色显示（光标隐藏）。
 */
public final class Panels {

    private Panels() {}

    /** 面板对一个按键的处理结果。 */
    public enum Result { DONE, CANCEL, HANDLED }

    /** 问答选项。 */
    public record Option(String id, String label, String description) {}

    /** 列表项：label 展示，value 为选中值，description 可为 null。 */
    public record Item(String label, String value, String description) {}

    /** 问答正文最多显示的行数。 */
    private static final int BODY_MAX = 12;
    /** 列表一屏最多显示的条数。 */
    private static final int LIST_MAX = 10;

    /** 按键的公共结果：Enter 确认，Esc/Ctrl+C 取消，其余留在面板。 */
    private static Result common(Term.Key k) {
        return switch (k.kind()) {
            case ENTER -> Result.DONE;
            case ESC -> Result.CANCEL;
            // Ctrl+C cancels; every other character, including plain 'c', stays in the panel.
            case CHAR -> k.ctrl() && "c".equals(k.text()) ? Result.CANCEL : Result.HANDLED;
            default -> Result.HANDLED;
        };
    }

    private static int move(Term.Key k, int cursor, int size) {
        // An empty list keeps the cursor at 0; callers must check for emptiness before indexing.
        if (size == 0) return 0;
        // Wraps around: with 3 items, ↑ from 0 goes to 2 and ↓ from 2 goes to 0.
        if (k.kind() == Term.Key.Kind.UP) return (cursor - 1 + size) % size;
        if (k.kind() == Term.Key.Kind.DOWN) return (cursor + 1) % size;
        return cursor;
    }

    private static String row(Theme theme, boolean on, String text, int width) {
        // The marker is part of the truncated text, so every row fits width whether selected or
        // not.
        return on ? theme.selected(Width.truncate("❯ " + text, width)) : Width.truncate("  " + text, width);
    }

    /** 问答面板：标题 + 正文（diff 预览或参数摘要）+ 选项。多选时空格勾选。 */
    public static final class Question {
        private final Theme theme;
        private final String header;
        private final String body;
        private final List<Option> options;
        private final boolean multiSelect;
        private final boolean allowEmpty;
        private final boolean[] checked;
        private int cursor;

        /**
         * @param multiSelect 多选（空格勾选，Enter 确认勾选项）
         * @param allowEmpty  多选时允许不勾任何项确认（否则取高亮项）
         */
        public Question(Theme theme, String header, String body, List<Option> options,
                        boolean multiSelect, boolean allowEmpty) {
            this.theme = theme;
            this.header = header;
            this.body = body == null ? "" : body;
            // checked is sized from this copy, so later changes to the caller's list cannot
            // misalign the indexes.
            this.options = List.copyOf(options);
            this.multiSelect = multiSelect;
            this.allowEmpty = allowEmpty;
            this.checked = new boolean[this.options.size()];
        }

        public String header() {
            return header;
        }

        public Result handle(Term.Key k) {
            // Space toggles only in multi-select; in single-select it falls through to common()
            // and is just HANDLED.
            if (multiSelect && k.kind() == Term.Key.Kind.CHAR && " ".equals(k.text()) && !options.isEmpty()) {
                checked[cursor] = !checked[cursor];
                return Result.HANDLED;
            }
            // Move comes before common(), so Enter leaves the cursor where it was and returns
            // DONE.
            cursor = move(k, cursor, options.size());
            return common(k);
        }

        /** 选定的选项 id：单选为高亮项；多选为勾选项（未勾选且不允许空时取高亮项）。 */
        public List<String> chosenIds() {
            List<String> ids = new ArrayList<>();
            if (options.isEmpty()) return ids;
            if (multiSelect) {
                for (int i = 0; i < options.size(); i++) if (checked[i]) ids.add(options.get(i).id());
                // When nothing is checked and empty is not allowed, the highlighted option is
                // returned instead.
                if (!ids.isEmpty() || allowEmpty) return ids;
            }
            ids.add(options.get(cursor).id());
            return ids;
        }

        public List<String> render(int width) {
            List<String> out = new ArrayList<>();
            out.add(theme.bold(Width.truncate(header, width)));
            if (!body.isBlank()) {
                List<String> lines = new ArrayList<>();
                for (String l : body.split("\n")) lines.addAll(Width.wrap(l, width));
                for (int i = 0; i < Math.min(BODY_MAX, lines.size()); i++) out.add(theme.dim(lines.get(i)));
                // E.g. 15 wrapped lines show the first 12 and a note counting 15 with 3 omitted.
                if (lines.size() > BODY_MAX) out.add(theme.dim("…（共 " + lines.size() + " 行，已省略 " + (lines.size() - BODY_MAX) + " 行）"));
            }
            out.add("");
            for (int i = 0; i < options.size(); i++) {
                Option o = options.get(i);
                String mark = multiSelect ? (checked[i] ? "[x] " : "[ ] ") : (i + 1) + ". ";
                String desc = o.description() == null || o.description().isBlank() ? "" : " — " + o.description();
                out.add(row(theme, i == cursor, mark + o.label() + desc, width));
            }
            out.add(theme.dim(Width.truncate("↑↓ 选择 · " + (multiSelect ? "空格 勾选 · " : "") + "Enter 确认 · Esc 取消", width)));
            return out;
        }
    }

    /** 列表选择面板：标题 + 可滚动的条目窗口。 */
    public static final class SelectList {
        private final Theme theme;
        private final String title;
        private final List<Item> items;
        private int cursor;

        public SelectList(Theme theme, String title, List<Item> items) {
            this.theme = theme;
            this.title = title;
            this.items = List.copyOf(items);
        }

        public String title() {
            return title;
        }

        /** 高亮项；列表为空时 null。 */
        public Item current() {
            return items.isEmpty() ? null : items.get(cursor);
        }

        public Result handle(Term.Key k) {
            cursor = move(k, cursor, items.size());
            return common(k);
        }

        public List<String> render(int width) {
            List<String> out = new ArrayList<>();
            out.add(theme.bold(Width.truncate(title + "（" + items.size() + "）", width)));
            // With no items, max is 0 and the loop below draws nothing.
            if (items.isEmpty()) out.add(theme.dim("（空）"));
            int max = Math.min(LIST_MAX, items.size());
            // The window is centered on the cursor and clamped to the list ends. With 30 items and
            // max 10, cursor 20 shows 15–24, cursor 28 shows 20–29, and cursor 2 shows 0–9.
            int from = Math.max(0, Math.min(cursor - max / 2, items.size() - max));
            for (int i = from; i < from + max; i++) {
                Item it = items.get(i);
                String desc = it.description() == null || it.description().isBlank() ? "" : "  " + it.description();
                out.add(row(theme, i == cursor, it.label() + desc, width));
            }
            out.add(theme.dim(Width.truncate("↑↓ 选择 · Enter 确认 · Esc 取消", width)));
            return out;
        }
    }
}
