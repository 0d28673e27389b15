/*
 * Measures, truncates, pads and wraps strings by terminal display columns, walking code points so
 * a surrogate pair counts once. ofCodePoint is the single width rule, and of, truncate, pad and
 * wrap all sum it, so a change there changes fitting everywhere. isWide approximates the
 * double-width ranges.
 */
package cn.telvelin.coding.tui;

import java.util.ArrayList;
import java.util.List;

/**
 * 纯函数式列宽工具。
 * 以码位为粒度，覆盖 CJK；组合字符宽度 0，不处理 ZWJ 簇。
 */
public final class Width {

    private Width() {}

    /** 单个码位的显示列数：控制字符与组合字符 0、宽字符 2、其余 1；制表符 4。 */
    public static int ofCodePoint(int cp) {
        // Tab is checked first because it lies below 0x20 and would otherwise count as a control
        // character.
        if (cp == '\t') return 4;
        // C0 and C1 control characters take no columns.
        if (cp < 0x20 || (cp >= 0x7f && cp < 0xa0)) return 0;
        // Non-spacing, enclosing and format characters also count as zero; for example, an accent
        // placed after a letter adds no width.
        int type = Character.getType(cp);
        boolean combining = type == Character.NON_SPACING_MARK
                || type == Character.ENCLOSING_MARK
                || type == Character.FORMAT;
        if (combining) return 0;
        return isWide(cp) ? 2 : 1;
    }

    /** 东亚宽字符、全角形式、常用 emoji 与 CJK 扩展平面的近似判定。 */
    public static boolean isWide(int cp) {
        // The ranges are inclusive, and anything outside them is one column. For example, 'a' is
        // 1, while '中' (0x4E2D) falls in 0x4E00–0x9FFF and is 2.
        return (cp >= 0x1100 && cp <= 0x115F)
                || (cp >= 0x2E80 && cp <= 0x303E)
                || (cp >= 0x3041 && cp <= 0x33FF)
                || (cp >= 0x3400 && cp <= 0x4DBF)
                || (cp >= 0x4E00 && cp <= 0x9FFF)
                || (cp >= 0xA000 && cp <= 0xA4CF)
                || (cp >= 0xAC00 && cp <= 0xD7A3)
                || (cp >= 0xF900 && cp <= 0xFAFF)
                || (cp >= 0xFE10 && cp <= 0xFE19)
                || (cp >= 0xFE30 && cp <= 0xFE6F)
                || (cp >= 0xFF00 && cp <= 0xFF60)
                || (cp >= 0xFFE0 && cp <= 0xFFE6)
                || (cp >= 0x1F300 && cp <= 0x1F5FF)
                || (cp >= 0x1F600 && cp <= 0x1F64F)
                || (cp >= 0x1F680 && cp <= 0x1F6FF)
                || (cp >= 0x1F900 && cp <= 0x1F9FF)
                || (cp >= 0x1FA70 && cp <= 0x1FAFF)
                || (cp >= 0x20000 && cp <= 0x3FFFD);
    }

    /** 字符串的终端显示列宽。 */
    public static int of(String s) {
        if (s == null) return 0;
        int w = 0;
        // Advances by charCount so a supplementary code point is measured once, not as two
        // surrogates.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            w += ofCodePoint(cp);
            i += Character.charCount(cp);
        }
        return w;
    }

    /** 按列宽截断，超出时末尾补省略号。 */
    public static String truncate(String s, int max) {
        // A non-positive max gives an empty string; a string that already fits is returned as is.
        if (s == null || max <= 0) return "";
        if (of(s) <= max) return s;
        // For example, '你好世界' is 8 columns. With max 5 the budget is 4, so '你好' fits and the
        // result '你好…' is 5 columns.
        int budget = max - 1; // 给省略号让位
        StringBuilder sb = new StringBuilder();
        int w = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            int cw = ofCodePoint(cp);
            // Stops at the first code point that would overflow, so a wide character is never
            // split and the result can be narrower than the budget.
            if (w + cw > budget) break;
            sb.appendCodePoint(cp);
            w += cw;
            i += Character.charCount(cp);
        }
        return sb.append('…').toString();
    }

    /** 按目标宽度在右侧补空格。 */
    public static String pad(String s, int width) {
        String v = s == null ? "" : s;
        int need = width - of(v);
        // A string already at or over the width is returned unpadded, never cut.
        if (need <= 0) return v;
        return v + " ".repeat(need);
    }

    /**
     * 按列宽折行：按空格软折，超宽硬折；显式换行保留，空行保留。
     */
    public static List<String> wrap(String s, int width) {
        List<String> out = new ArrayList<>();
        // Null or empty input gives one empty line, so callers always get at least one line.
        if (s == null || s.isEmpty()) {
            out.add("");
            return out;
        }
        int w = Math.max(1, width);
        // Each explicit line is wrapped on its own, and the -1 split keeps trailing empty lines.
        for (String para : s.split("\n", -1)) {
            if (para.isEmpty()) {
                out.add("");
                continue;
            }
            StringBuilder line = new StringBuilder();
            int lineW = 0;
            // lastSpace is the index of the last space in the current line, and lastSpaceW is the
            // line width before it; both are used to split there.
            int lastSpace = -1;
            int lastSpaceW = 0;
            int i = 0;
            while (i < para.length()) {
                int cp = para.codePointAt(i);
                int cw = ofCodePoint(cp);
                if (cp == ' ') {
                    // A space that would overflow ends the line and is dropped, so the next line
                    // does not start with it.
                    if (lineW + 1 > w) {
                        out.add(line.toString());
                        line.setLength(0);
                        lineW = 0;
                        lastSpace = -1;
                        i += Character.charCount(cp);
                        continue;
                    }
                    lastSpace = line.length();
                    lastSpaceW = lineW;
                    line.appendCodePoint(cp);
                    lineW++;
                    i += Character.charCount(cp);
                    continue;
                }
                // On overflow at a non-space character, the line breaks at the last space if one
                // exists past index 0; otherwise it is cut here.
                if (lineW + cw > w) {
                    if (lastSpace > 0) {
                        // 在最后一个空格处软折，余词带入下一行
                        String head = line.substring(0, lastSpace);
                        String tail = line.substring(lastSpace + 1);
                        out.add(head);
                        line.setLength(0);
                        line.append(tail);
                        // Leaves the width of the carried tail. With width 10 and "hello world",
                        // lineW is 10 and lastSpaceW is 5 when 'd' arrives. The head "hello" is
                        // emitted, the tail "worl" has width 10-6=4, and adding 'd' gives 5.
                        lineW -= (lastSpaceW + 1);
                        lastSpace = -1;
                    } else {
                        // 无空格可断——硬折
                        out.add(line.toString());
                        line.setLength(0);
                        lineW = 0;
                    }
                }
                line.appendCodePoint(cp);
                lineW += cw;
                i += Character.charCount(cp);
            }
            // The last line is always emitted, even when it is empty after a break.
            out.add(line.toString());
        }
        return out;
    }
}
