package cn.telvelin.coding.screen;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 屏幕与键鼠桥（{@link Robot} + AWT Toolkit）：屏幕尺寸、截屏、鼠标移动/点击、键入文本与组合键。
 *
 * <p>无头 JVM（无显示会话）一律返回 {@code [error]}；所有操作串行（AWT Robot 非线程安全）。
 */
public final class RobotBridge {
    private RobotBridge() {}

    /**
     * Every Robot call, including lazy creation, happens under LOCK, so the null check in robot()
     * is never raced.
     */
    private static final Object LOCK = new Object();
    private static Robot robot;
    /**
     * Chooses the paste shortcut (Meta or Control) and whether the black-screenshot hint is shown.
     */
    private static final boolean MAC = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    /** US 布局下需 Shift 的符号 → 基础键。 */
    private static final String SHIFTED = "~!@#$%^&*()_+{}|:\"<>?";
    /**
     * Parallel to SHIFTED: the same index is the same physical key, e.g. '!' at index 1 maps to
     * '1'. Both strings must keep equal length and order.
     */
    private static final String UNSHIFTED = "`1234567890-=[]\\;',./";
    /**
     * Looked up after lower-casing; F1–F12 and single characters are resolved in key(), not here.
     */
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("enter", KeyEvent.VK_ENTER), Map.entry("return", KeyEvent.VK_ENTER),
            Map.entry("tab", KeyEvent.VK_TAB), Map.entry("esc", KeyEvent.VK_ESCAPE), Map.entry("escape", KeyEvent.VK_ESCAPE),
            Map.entry("space", KeyEvent.VK_SPACE), Map.entry("backspace", KeyEvent.VK_BACK_SPACE),
            Map.entry("delete", KeyEvent.VK_DELETE), Map.entry("up", KeyEvent.VK_UP), Map.entry("down", KeyEvent.VK_DOWN),
            Map.entry("left", KeyEvent.VK_LEFT), Map.entry("right", KeyEvent.VK_RIGHT), Map.entry("home", KeyEvent.VK_HOME),
            Map.entry("end", KeyEvent.VK_END), Map.entry("pageup", KeyEvent.VK_PAGE_UP), Map.entry("pagedown", KeyEvent.VK_PAGE_DOWN),
            Map.entry("ctrl", KeyEvent.VK_CONTROL), Map.entry("control", KeyEvent.VK_CONTROL),
            Map.entry("shift", KeyEvent.VK_SHIFT), Map.entry("alt", KeyEvent.VK_ALT), Map.entry("option", KeyEvent.VK_ALT),
            Map.entry("meta", KeyEvent.VK_META), Map.entry("cmd", KeyEvent.VK_META), Map.entry("command", KeyEvent.VK_META),
            Map.entry("super", KeyEvent.VK_WINDOWS), Map.entry("win", KeyEvent.VK_WINDOWS));

    /** 拿 Robot；无头或无权限时返回 null 并在 err[0] 给原因。 */
    private static Robot robot(String[] err) {
        // Checked first so a headless JVM gets a specific message instead of the Robot
        // constructor's failure.
        if (GraphicsEnvironment.isHeadless()) {
            err[0] = "[error] 无桌面会话（headless）：屏幕与键鼠操作需要显示环境（Linux 可起 Xvfb 并设 DISPLAY）。";
            return null;
        }
        try {
            if (robot == null) {
                // Cached once built; if construction throws, robot stays null and the next call
                // tries again.
                robot = new Robot();
                // 20 ms after every generated event: typing 10 plain characters is 20 events, so
                // at least 400 ms.
                robot.setAutoDelay(20);
            }
            return robot;
        } catch (Exception e) {
            err[0] = "[error] 无法创建 Robot：" + e.getMessage();
            return null;
        }
    }

    public static String screenSize() {
        synchronized (LOCK) {
            String[] err = new String[1];
            if (robot(err) == null) return err[0];
            Rectangle b = screenBounds();
            PointerInfo pi = MouseInfo.getPointerInfo();
            // MouseInfo may return null pointer info, so the position is reported as unknown
            // instead of failing.
            Point p = pi == null ? null : pi.getLocation();
            return "屏幕 " + b.width + "x" + b.height + (p == null ? "；指针位置未知" : "；指针 (" + p.x + ", " + p.y + ")");
        }
    }

    public static Path defaultCapturePath() {
        // Millisecond timestamp: two captures in the same millisecond get the same path, and the
        // later one overwrites the earlier.
        return Path.of(System.getProperty("java.io.tmpdir"), "moe-screen-" + System.currentTimeMillis() + ".png");
    }

    public static String capture(Path out, int x, int y, int w, int h) {
        synchronized (LOCK) {
            String[] err = new String[1];
            Robot r = robot(err);
            if (r == null) return err[0];
            // A width or height of zero or less captures the whole screen, and x and y are then
            // ignored.
            Rectangle rect = (w <= 0 || h <= 0) ? screenBounds() : new Rectangle(x, y, w, h);
            try {
                BufferedImage img = r.createScreenCapture(rect);
                // A bare file name has no parent, so no directory is created for it.
                if (out.getParent() != null) Files.createDirectories(out.getParent());
                ImageIO.write(img, "png", out.toFile());
                return "已截屏 " + rect.width + "x" + rect.height + "（起点 " + rect.x + "," + rect.y + "）→ " + out
                        + (MAC ? "\n提示：未授予屏幕录制权限时截图可能全黑" : "");
            } catch (Exception e) {
                return "[error] 截屏失败：" + e.getMessage();
            }
        }
    }

    public static String move(int x, int y) {
        synchronized (LOCK) {
            String[] err = new String[1];
            Robot r = robot(err);
            if (r == null) return err[0];
            r.mouseMove(x, y);
            return "指针已移到 (" + x + ", " + y + ")";
        }
    }

    public static String click(int x, int y, String button, int clicks) {
        // The button is validated before taking the lock, and a clicks value below 1 is raised to
        // 1.
        String b = button == null || button.isBlank() ? "left" : button.trim().toLowerCase(Locale.ROOT);
        int mask = switch (b) {
            case "left" -> InputEvent.BUTTON1_DOWN_MASK;
            case "middle" -> InputEvent.BUTTON2_DOWN_MASK;
            case "right" -> InputEvent.BUTTON3_DOWN_MASK;
            default -> 0;
        };
        if (mask == 0) return "[error] button 只能是 left | right | middle，得到: " + button;
        int n = Math.max(1, clicks);
        synchronized (LOCK) {
            String[] err = new String[1];
            Robot r = robot(err);
            if (r == null) return err[0];
            r.mouseMove(x, y);
            for (int i = 0; i < n; i++) {
                r.mousePress(mask);
                r.mouseRelease(mask);
            }
            return "已在 (" + x + ", " + y + ") " + b + " 键点击 " + n + " 次";
        }
    }

    public static String type(String text) {
        if (text == null || text.isEmpty()) return "[error] key_type 需要非空 text";
        synchronized (LOCK) {
            String[] err = new String[1];
            Robot r = robot(err);
            if (r == null) return err[0];
            // Only printable ASCII, newline and tab are typed key by key. One character outside
            // that set sends the whole text through the clipboard, replacing its contents.
            if (!text.chars().allMatch(c -> c == '\n' || c == '\t' || (c >= 0x20 && c < 0x7f))) {
                // 含非 ASCII：经剪贴板粘贴
                try {
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
                } catch (Exception e) {
                    return "[error] 写剪贴板失败：" + e.getMessage();
                }
                // Cmd+V on macOS, Ctrl+V elsewhere.
                press(r, List.of(MAC ? KeyEvent.VK_META : KeyEvent.VK_CONTROL, KeyEvent.VK_V));
                return "已经剪贴板粘贴 " + text.length() + " 个字符";
            }
            for (char c : text.toCharArray()) {
                int shifted = SHIFTED.indexOf(c);
                // Shifted symbols press Shift plus their base key from UNSHIFTED, and upper-case
                // letters press Shift plus the letter. This assumes the US layout.
                if (c == '\n') press(r, List.of(KeyEvent.VK_ENTER));
                else if (shifted >= 0) press(r, List.of(KeyEvent.VK_SHIFT, KeyEvent.getExtendedKeyCodeForChar(UNSHIFTED.charAt(shifted))));
                else if (Character.isUpperCase(c)) press(r, List.of(KeyEvent.VK_SHIFT, KeyEvent.getExtendedKeyCodeForChar(c)));
                else press(r, List.of(KeyEvent.getExtendedKeyCodeForChar(c)));
            }
            return "已键入 " + text.length() + " 个字符";
        }
    }

    public static String key(String keys) {
        if (keys == null || keys.isBlank()) return "[error] key_press 需要 keys（如 enter / ctrl+shift+t）";
        List<Integer> codes = new ArrayList<>();
        // Splits on '+' with optional spaces: "Ctrl + Shift + T" gives ctrl, shift, t.
        for (String part : keys.trim().toLowerCase(Locale.ROOT).split("\\s*\\+\\s*")) {
            Integer code = KEYS.get(part);
            // Relies on VK_F1..VK_F12 being consecutive: "f5" gives VK_F1 + 4.
            if (code == null && part.matches("f([1-9]|1[0-2])")) code = KeyEvent.VK_F1 + Integer.parseInt(part.substring(1)) - 1;
            if (code == null && part.length() == 1) code = KeyEvent.getExtendedKeyCodeForChar(part.charAt(0));
            // Every part is resolved before anything is pressed, so one bad name sends no keys at
            // all.
            if (code == null || code == KeyEvent.VK_UNDEFINED) return "[error] 不认识的键名: " + part;
            codes.add(code);
        }
        synchronized (LOCK) {
            String[] err = new String[1];
            Robot r = robot(err);
            if (r == null) return err[0];
            press(r, codes);
            return "已按下 " + keys.trim();
        }
    }

    /** 依序按下、逆序抬起（组合键）。 */
    private static void press(Robot r, List<Integer> codes) {
        for (int c : codes) r.keyPress(c);
        // Released in reverse so modifiers stay held until the last key is up.
        for (int i = codes.size() - 1; i >= 0; i--) r.keyRelease(codes.get(i));
    }

    private static Rectangle screenBounds() {
        return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    }
}
