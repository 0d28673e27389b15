/*
 * Turns text into ANSI-styled text, or leaves it plain when color is off. detect chooses color and
 * truecolor from the environment. Every styling method goes through wrap, which adds an opening
 * code and the matching reset.
 */
package cn.telvelin.coding.tui;

/**
 * 终端主题。无彩降级：{@code NO_COLOR}、{@code TERM=dumb} 或
 * 非 TTY 时所有上色退化为原文，保证单色终端与 CI 可读。
 * <p>取色：默认 SGR，仅在 {@code COLORTERM} 含 {@code truecolor}/{@code 24bit}
 * 时标题用 24-bit 渐变。
 */
public final class Theme {
    private final boolean color;
    private final boolean truecolor;
    private final Palette palette;

    public record Palette(String dim, String bold, String accent, String success, String error,
                          String warn, String selected, String cyan) {}

    public Theme(boolean color, boolean truecolor) {
        this.color = color;
        this.truecolor = truecolor;
        // SGR：品牌紫走 95（亮品红）
        this.palette = new Palette(
                "\u001b[2m", "\u001b[1m",
                "\u001b[95m", "\u001b[32m", "\u001b[31m", "\u001b[33m",
                "\u001b[7m", "\u001b[36m");
    }

    /**
     * 由环境探测：NO_COLOR 未设 + TERM 非 dumb + TTY → 彩；COLORTERM 含 truecolor/24bit → 24-bit。
     */
    public static Theme detect() {
        String noColor = System.getenv("NO_COLOR");
        String term = System.getenv("TERM");
        boolean dumb = term != null && "dumb".equalsIgnoreCase(term.trim());
        // Color needs all three: NO_COLOR unset, TERM not dumb, and an interactive POSIX terminal.
        boolean color = noColor == null && !dumb && Term.isTty();
        String ct = System.getenv("COLORTERM");
        boolean truecolor = color && ct != null && (ct.contains("truecolor") || ct.contains("24bit"));
        return new Theme(color, truecolor);
    }

    public boolean colorEnabled() {
        return color;
    }

    public Palette palette() {
        return palette;
    }

    private String wrap(String open, String close, String s) {
        // Null becomes "" and empty text comes back without codes, so a style is never emitted
        // around nothing.
        if (!color || s == null || s.isEmpty()) return s == null ? "" : s;
        return open + s + close;
    }

    public String dim(String s) {
        // SGR 22 ends both bold and dim, 39 restores the default foreground and 27 ends reverse
        // video, so each style resets only what it set.
        return wrap(palette.dim(), "\u001b[22m", s);
    }

    public String bold(String s) {
        return wrap(palette.bold(), "\u001b[22m", s);
    }

    public String accent(String s) {
        return wrap(palette.accent(), "\u001b[39m", s);
    }

    public String success(String s) {
        return wrap(palette.success(), "\u001b[39m", s);
    }

    public String error(String s) {
        return wrap(palette.error(), "\u001b[39m", s);
    }

    public String warn(String s) {
        return wrap(palette.warn(), "\u001b[39m", s);
    }

    public String cyan(String s) {
        return wrap(palette.cyan(), "\u001b[39m", s);
    }

    /**
     * 反色选中。
     */
    public String selected(String s) {
        return wrap(palette.selected(), "\u001b[27m", s);
    }

    /**
     * 品牌标题逐字 24-bit 渐变；非 truecolor 降级 bold。无彩返回原文。
     */
    public String gradientTitle(String s) {
        // Without 24-bit color the title falls back to bold, which wrap in turn drops when color
        // is off.
        if (!truecolor || !color) return bold(s);
        // (120,180,255) → (255,120,165)，每字渐变
        StringBuilder sb = new StringBuilder();
        // Dividing by the length means the last character stops one step short of the end color.
        // Example: for 4 characters, i=2 gives r=120+270/4=187, g=180-120/4=150, b=255-180/4=210.
        int n = Math.max(1, s.length());
        for (int i = 0; i < s.length(); i++) {
            int r = 120 + (255 - 120) * i / n;   // 120→255
            int g = 180 - (180 - 120) * i / n;   // 180→120
            int b = 255 - (255 - 165) * i / n;   // 255→165
            sb.append("\u001b[38;2;").append(r).append(';').append(g).append(';').append(b).append('m').append(s.charAt(i));
        }
        // An empty string produces only the foreground reset code.
        return sb.append("\u001b[39m").toString();
    }
}
