/*
 * Builds the one-line status bar text from values that callers push in through setters. render
 * rebuilds the whole line from those fields and the wall clock on every call. Setters turn a blank
 * model into "-", a null state into "ready" and a negative queue into 0.
 */
package cn.telvelin.coding.tui;

import java.util.Locale;

/**
 * 单行状态栏：左侧为（运行中时的旋转字符）+ 模型 + tokens ↑in ↓out、cache% 与上下文占比、取消提示；
 * 右侧为队列长度。旋转字符由 {@link #runningGlyph()} 按当前时间取；脏检查由调用方做。
 */
public final class StatusLine {
    /**
     * render cycles through these eight frames by wall-clock time, so the spinner turns once every
     * 960 ms however often it is drawn.
     */
    private static final String[] GLYPHS = {"⠋", "⠙", "⠹", "⠸", "⠼", "⠴", "⠦", "⠧"};

    private long tick;

    private String model = "-"; // 当前模型展示名
    private int promptTokens;   // 提示词 tokens（in）
    private int completionTokens; // 补全 tokens（out）
    private int cacheReadTokens; // 提示词中缓存命中（cached/cache_read）tokens
    private int contextUsed;    // 会话上下文已用 ~tokens
    private int contextSize;    // 上下文上限 tokens（0=未知，不显示比例）
    private int queued;         // 排队中的输入条数
    private String state = "ready"; // 如 ready / running / cancelling

    public void setModel(String m) {
        this.model = (m == null || m.isBlank()) ? "-" : m;
    }

    public void setUsage(int promptTokens, int completionTokens, int cacheReadTokens) {
        this.promptTokens = promptTokens;
        this.completionTokens = completionTokens;
        this.cacheReadTokens = cacheReadTokens;
    }

    /** 上下文用量：估算已用 tokens 与上限；size<=0 表示上限未知（隐藏比例）。 */
    public void setContext(int used, int size) {
        this.contextUsed = used;
        this.contextSize = size;
    }

    public void setQueued(int n) { this.queued = Math.max(0, n); }

    public void setState(String s) { this.state = (s == null) ? "ready" : s; }

    public String state() { return state; }

    public boolean running() { return "running".equals(state) || "cancelling".equals(state); }

    /** 推进一帧计数。 */
    public void advance() { tick++; }

    public static String runningGlyph() {
        // 120 ms 一帧的旋转字符；用当前时间推进（仅展示用，与 tick 无关）
        return GLYPHS[(int) ((System.currentTimeMillis() / 120) % GLYPHS.length)];
    }

    /**
     * 渲染：{@code [spinner] model  ↑in ↓out [cache%] [ctx %]  …  [N queued · ]}。
     * 总宽 {@code width}；整行用 {@link Theme#dim}。永不换行。
     */
    public String render(int width, Theme theme) {
        String glyph = running() ? runningGlyph() + " " : "";
        StringBuilder left = new StringBuilder();
        left.append(glyph).append(model);
        // Token counts and the cache rate appear only once some usage is reported; with both
        // counts at zero the left side shows just the model name and context.
        if (promptTokens > 0 || completionTokens > 0) {
            left.append("  ↑").append(fmt(promptTokens)).append(" ↓").append(fmt(completionTokens));
            // 提示词缓存命中率：cache_read / 提示词（有命中时显示）
            int totalIn = promptTokens;
            if (cacheReadTokens > 0 && totalIn > 0) {
                // Example: 6000 cached out of 12345 prompt tokens gives 48.6, which rounds to 49%.
                int rate = Math.round(cacheReadTokens * 100f / totalIn);
                left.append("  cache ").append(rate).append('%');
            }
        }
        if (contextSize > 0) {
            // An estimate above the limit is capped: 150000 used of 128000 gives 117, which is
            // shown as 100%.
            int pct = Math.min(100, Math.round(contextUsed * 100f / contextSize));
            left.append("  ctx ").append(pct).append('%');
        }
        if ("cancelling".equals(state)) {
            left.append("  ").append("取消中…");
        }
        String right = (queued > 0) ? queued + " queued · " : "";
        // The left text is cut so that it, the right text and at least one space fit into width;
        // the gap then pushes the queue count to the right edge.
        String l = Width.truncate(left.toString(), Math.max(0, width - Width.of(right) - 1));
        int gap = Math.max(1, width - Width.of(l) - Width.of(right));
        return theme.dim(l + " ".repeat(gap) + right);
    }

    /**
     * Uses one decimal place and the ROOT locale so the separator is always a dot: 999 stays 999,
     * 12345 becomes 12.3k and 1500000 becomes 1.5M.
     */
    private static String fmt(int n) {
        if (n < 1000) return String.valueOf(n);
        if (n < 1_000_000) return String.format(Locale.ROOT, "%.1fk", n / 1000.0);
        return String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0);
    }
}
