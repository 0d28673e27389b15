package cn.telvelin.coding.screen;

import cn.telvelin.coding.shell.ProcessBridge;

import java.util.ArrayList;
import java.util.List;

/**
 * 桌面语义级操作（macOS 辅助功能，经 {@code osascript} / System Events）：列应用与窗口、列控件名、按名点按。
 *
 * <p>应用名、窗口（序号或标题）与控件名一律作为 {@code on run argv} 的参数传入，不拼进脚本文本。
 * {@code osascript} 缺失或拒绝（未授权辅助功能等）返回 {@code [error]}。
 */
public final class DesktopBridge {
    private DesktopBridge() {}

    /**
     * One limit shared by every osascript call; when it is exceeded the result is an [error]
     * string rather than a blocked caller.
     */
    private static final int TIMEOUT_SEC = 30;

    /**
     * Only processes with visible set are listed; each app name is followed by its window names,
     * one per line with a "  - " prefix.
     */
    private static final String WINDOWS = """
            on run argv
              set out to ""
              tell application "System Events"
                repeat with p in (application processes whose visible is true)
                  set out to out & (name of p) & linefeed
                  repeat with w in windows of p
                    set out to out & "  - " & (name of w) & linefeed
                  end repeat
                end repeat
              end tell
              return out
            end run
            """;

    /** 取窗口：argv 第 2 项为序号则按序号，否则按标题。 */
    private static final String PICK_WINDOW = """
                  set winRef to item 2 of argv
                  try
                    set w to window (winRef as integer)
                  on error
                    set w to window winRef
                  end try
            """;

    /**
     * argv is (app, window). Unnamed or empty-named elements are skipped, and the try block lets
     * one failing element be skipped without aborting the walk.
     */
    private static final String UI = """
            on run argv
              set out to ""
              tell application "System Events"
                tell application process (item 1 of argv)
            """ + PICK_WINDOW + """
                  repeat with e in (entire contents of w)
                    try
                      set n to name of e
                      if n is not missing value and n is not "" then set out to out & (role description of e) & tab & n & linefeed
                    end try
                  end repeat
                end tell
              end tell
              return out
            end run
            """;

    /**
     * Clicks the first element in entire-contents order whose name equals argv item 3. With no
     * match the script raises an error, so osascript exits non-zero and the caller gets [error].
     */
    private static final String CLICK = """
            on run argv
              tell application "System Events"
                tell application process (item 1 of argv)
            """ + PICK_WINDOW + """
                  set targetName to item 3 of argv
                  repeat with e in (entire contents of w)
                    try
                      if name of e is targetName then
                        click e
                        return (role description of e) & tab & targetName
                      end if
                    end try
                  end repeat
                  error "找不到控件: " & targetName
                end tell
              end tell
            end run
            """;

    public static String windows() {
        String out = osascript(WINDOWS, List.of());
        if (out.startsWith("[error]")) return out;
        return out.isBlank() ? "（无可见应用窗口）" : "可见应用与窗口：\n" + out.stripTrailing();
    }

    public static String ui(String app, String window) {
        if (app == null || app.isBlank()) return "[error] desktop_ui 需要 app";
        // windowOf is applied again in the message, so an omitted window reads as "1" there too.
        String out = osascript(UI, List.of(app.trim(), windowOf(window)));
        if (out.startsWith("[error]")) return out;
        return out.isBlank() ? "（" + app + " 窗口 " + windowOf(window) + " 无具名控件）"
                : app + " 窗口 " + windowOf(window) + " 的控件：\n" + out.stripTrailing();
    }

    public static String clickElement(String app, String element, String window) {
        if (app == null || app.isBlank()) return "[error] desktop_click_element 需要 app";
        if (element == null || element.isBlank()) return "[error] desktop_click_element 需要 element";
        String out = osascript(CLICK, List.of(app.trim(), windowOf(window), element.trim()));
        if (out.startsWith("[error]")) return out;
        return "已点按 " + app + " 的控件：" + out.strip();
    }

    /**
     * Null or blank means "1", which PICK_WINDOW reads as an index, i.e. the first window.
     */
    private static String windowOf(String window) {
        return window == null || window.isBlank() ? "1" : window.trim();
    }

    /** {@code osascript -e <脚本> <参数…>}；非零退出或启动失败返回 {@code [error]}。 */
    private static String osascript(String script, List<String> args) {
        // User values go after the script so they arrive as on run argv; their order must match
        // the item 1/2/3 lookups in the scripts.
        List<String> argv = new ArrayList<>(List.of("osascript", "-e", script));
        argv.addAll(args);
        ProcessBridge.Result r = ProcessBridge.run(argv, null, null, null, TIMEOUT_SEC, false);
        if (r.timedOut()) return "[error] osascript 超时（" + TIMEOUT_SEC + " 秒）";
        if (r.exitCode() != 0) {
            String why = r.stderr().isBlank() ? r.stdout().strip() : r.stderr().strip();
            // Empty stdout with IOException in the message is treated as a launch failure rather
            // than a script error.
            if (r.stdout().isEmpty() && why.contains("IOException")) {
                return "[error] 找不到 osascript：桌面控件操作仅支持 macOS（" + why + "）";
            }
            // The accessibility hint is appended only when the message contains one of these two
            // codes.
            return "[error] osascript 失败（退出码 " + r.exitCode() + "）：" + why
                    + (why.contains("-1719") || why.contains("-25211") ? "\n请在「系统设置 → 隐私与安全性 → 辅助功能」中授权终端" : "");
        }
        return r.stdout();
    }
}
