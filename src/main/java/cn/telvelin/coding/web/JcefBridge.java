/*
 * Drives one embedded Chromium window through JCEF from static methods. validate and status check
 * a bundle directory on disk. open lazily builds the CefApp, client, message router, browser and
 * Swing frame under LOCK and reuses them on later calls, and close tears them down so the next
 * open rebuilds them. eval wraps a JS function expression so that its result or promise value is
 * posted back through an injected window.__moeCall and cefQuery; the router handler then completes
 * the matching future in PENDING while eval blocks with a timeout. text and screenshot need a page
 * opened by open first, and return an error string otherwise.
 */
package cn.telvelin.coding.web;

import cn.telvelin.coding.Config;
import cn.telvelin.coding.LlmClient;
import cn.telvelin.coding.json.Json;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.CefInitializationException;
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;
import me.friwi.jcefmaven.UnsupportedPlatformException;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefMessageRouterHandlerAdapter;

/**
 * JCEF 浏览器桥：用已安装的 JCEF bundle 打开浏览器窗口，在页面执行 JS、回读文本、截图。
 *
 * <ul>
 *   <li>{@code status}：检查 bundle 安装是否有效（install.lock + CEF native 在场）及当前启动状态；</li>
 *   <li>{@code open}：用 {@link CefAppBuilder} 指向 bundle 建应用、开一个<b>非离屏</b>窗口加载 URL；</li>
 *   <li>{@code eval}：在页面执行 JS，经 cefQuery 按票据取回结果。</li>
 * </ul>
 * <b>限制</b>：headless 环境无法显示窗口（Linux 可起 Xvfb）。
 */
public final class JcefBridge {
    /**
     * No instances exist; all state is static and shared by every caller in the process.
     */
    private JcefBridge() {}

    /**
     * Held only by open and close, so building and releasing the shared objects never interleave.
     */
    private static final Object LOCK = new Object();
    /**
     * Non-null from a successful open until close; status reports it as started or not.
     */
    private static CefApp app;
    private static CefClient client;
    /**
     * Set by open and cleared by onBeforeClose or close; eval, text and screenshot refuse to run
     * while it is null.
     */
    private static CefBrowser browser;
    /**
     * Kept across a browser close, so a later open swaps the fresh browser into this same window.
     */
    private static JFrame frame;
    // 当前使用的 bundle 目录（写进 open 的回执）
    private static Path activeDir;
    /**
     * Created together with the client and disposed in close.
     */
    private static CefMessageRouter router;

    // 待决的 JS 返回票据：eval() 每次调用发一张票，JS 侧经 cefQuery 回传 {"id":票, "prev":值}；
    // 按票据配对，并发 eval 的返回值互不串台
    private static final Map<String, CompletableFuture<String>> PENDING = new ConcurrentHashMap<>();
    /**
     * Ticket counter: the first two eval calls in a process use moe-1 and moe-2.
     */
    private static final AtomicLong SEQ = new AtomicLong();
    // eval 等待结果的超时（秒），可经 setEvalTimeoutSec 调整
    private static int evalTimeoutSec = 15;

    /**
     * 校验 JCEF bundle 目录是否<b>有效</b>（装好了 + 含 CEF native），返回可读结果：
     * 不可用时以 {@code [error]} 开头并附指引；有效时给出目录与当前平台（os/arch）。
     */
    public static String validate(Path dir) {
        // Null is rejected before any Files call would need a path.
        if (dir == null) return "[error] 未指定 JCEF 安装目录";
        List<String> problems = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            problems.add("目录不存在: " + dir);
        } else {
            if (!Files.isRegularFile(dir.resolve("install.lock"))) {
                problems.add("缺 install.lock（安装未完成）");
            }
            // Any one marker is enough: the macOS framework folder, a libcef library for any
            // platform, or a helper binary. It is not matched against the running OS.
            boolean hasNatives = Files.isDirectory(dir.resolve("Chromium Embedded Framework.framework"))
                    || Files.exists(dir.resolve("libcef.dylib"))
                    || Files.exists(dir.resolve("libcef.so"))
                    || Files.exists(dir.resolve("libcef.dll"))
                    || Files.exists(dir.resolve("cef_helper"))
                    || Files.exists(dir.resolve("jcef_helper"));
            if (!hasNatives) problems.add("目录内未发现 CEF native（framework/libcef/jcef_helper 均缺）");
        }
        // All problems are reported together; a folder with neither install.lock nor natives
        // yields two entries joined by the full-width semicolon.
        if (!problems.isEmpty()) {
            return "[error] JCEF 不可用（" + String.join("；", problems) + "）\n"
                    + "指引：把 MOE_CODING_JCEF_DIR 指向已装好的 JCEF 安装目录（含 install.lock 与 CEF native），\n"
                    + "      例如桌面侧已装好的 ~/.moe-desktop/jcef-bundle；\n"
                    + "      本 CLI **不会**自动下载 bundle（几百兆），需由外部提供。";
        }
        // The platform shown is the running JVM's, not the bundle's.
        String plat = System.getProperty("os.name") + "/" + System.getProperty("os.arch");
        return "[jcef] 安装有效: " + dir + "（平台 " + plat + "）";
    }

    /** bundle 是否有效可用。 */
    public static boolean ready(Config config) {
        // Relies on validate starting every failure text with [error].
        return !validate(config.jcefBundleDir()).startsWith("[error]");
    }

    /** 检查 bundle 安装是否有效 + 当前启动状态 + headless 警告。 */
    public static String status(Config config) {
        Path dir = config.jcefBundleDir();
        String base = validate(dir);
        // An invalid bundle returns the validation text alone, without startup state.
        if (base.startsWith("[error]")) return base;
        String headless = GraphicsEnvironment.isHeadless()
                ? "\n注意：当前为**无头环境**，JCEF 需要显示会话（Linux 可先起 Xvfb，见 docs/DEV-GUIDE.md）。" : "";
        // app != null prints true or false; the current URL appears only while a browser exists.
        return base + "\n已启动: " + (app != null) + (browser == null ? "" : "；当前页: " + browser.getURL()) + headless;
    }

    /**
     * 打开一个浏览器窗口加载 URL（懒建 CefApp/Client/浏览器与窗口，已有则复用）。
     *
     * @param show 窗口是否可见
     */
    public static String open(Config config, String url, boolean show) {
        // Checked before validation: without a display, no window can be created.
        if (GraphicsEnvironment.isHeadless()) return "[error] 无桌面会话（headless）：JCEF 需要显示环境（Linux 可起 Xvfb）。";
        String v = validate(config.jcefBundleDir());
        if (v.startsWith("[error]")) return v;
        synchronized (LOCK) {
            try {
                // Built once per open/close cycle; later opens reuse it even if the config's
                // bundle directory has changed since.
                if (app == null) {
                    CefAppBuilder builder = new CefAppBuilder();
                    builder.setInstallDir(config.jcefBundleDir().toFile());
                    builder.setSkipInstallation(true); // bundle 已落地，禁止自动下载
                    CefSettings cefSettings = builder.getCefSettings();
                    // Windowed rendering puts the browser in a heavyweight Swing component, which
                    // screenshot later paints from.
                    cefSettings.windowless_rendering_enabled = false;
                    cefSettings.log_severity = CefSettings.LogSeverity.LOGSEVERITY_WARNING;
                    // 日志写到 artifacts 目录下的 jcef.log
                    cefSettings.log_file = config.sessionArtifactsDir(null).resolve("jcef.log").toString();
                    // 不输出安装进度
                    builder.setProgressHandler((progress, pct) -> { });
                    // App state changes are deliberately not acted on.
                    builder.setAppHandler(new MavenCefAppHandlerAdapter() {
                        @Override public void stateHasChanged(CefApp.CefAppState state) { }
                    });
                    // Build failures are caught below, and activeDir is set only after a
                    // successful build.
                    app = builder.build();
                    activeDir = config.jcefBundleDir();
                }
                // The client and its handlers are created once and reused, so each handler below
                // is registered exactly once per app.
                if (client == null) {
                    client = app.createClient();
                    // 浏览器创建后注入 JS 桥；关闭时清掉引用
                    client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
                        // Injecting right after creation gives the first page the bridge before
                        // any load event.
                        @Override public void onAfterCreated(CefBrowser b) { injectBridge(b); }
                        // Clearing browser here makes a later open create a fresh browser, which
                        // then replaces the old one in the window if the window is still there.
                        @Override public void onBeforeClose(CefBrowser b) { browser = null; }
                    });
                    // 主框架每次加载完都重新注入 __moeCall（导航后页面上下文是新的）；注入是幂等的
                    client.addLoadHandler(new CefLoadHandlerAdapter() {
                        // Subframe loads are ignored; only the main frame gets the bridge, and
                        // eval runs there.
                        @Override public void onLoadEnd(CefBrowser b, CefFrame f, int httpStatusCode) {
                            if (f != null && f.isMain()) injectBridge(b);
                        }
                    });
                    // JS→Java 桥：CefMessageRouter 收到 cefQuery 后按票据回填 eval 的结果
                    router = CefMessageRouter.create(
                            new CefMessageRouter.CefMessageRouterConfig("cefQuery", "cefQueryCancel"));
                    // Every query is acknowledged with an empty JSON object, whether or not its
                    // ticket matched a pending eval; returning true marks it as handled.
                    router.addHandler(new CefMessageRouterHandlerAdapter() {
                        @Override
                        public boolean onQuery(CefBrowser b, CefFrame f, long queryId, String request,
                                               boolean persistent, CefQueryCallback callback) {
                            completeFromRequest(request);
                            callback.success("{}");
                            return true;
                        }
                    }, true);
                    client.addMessageRouter(router);
                }
                // A null or blank URL opens about:blank.
                final String target = (url == null || url.isBlank()) ? "about:blank" : url;
                // 浏览器与窗口在 EDT 上创建/复用
                SwingUtilities.invokeAndWait(() -> {
                    // With no browser, one is created and placed into a surviving frame if there
                    // is one; an existing browser just navigates.
                    if (browser == null) {
                        browser = client.createBrowser(target, false, false);
                        if (frame != null) {
                            frame.getContentPane().removeAll();
                            frame.add(browser.getUIComponent());
                            frame.revalidate();
                        }
                    } else {
                        browser.loadURL(target);
                    }
                    // The first frame is built here, after the browser exists, so it always has a
                    // component to hold.
                    if (frame == null) {
                        frame = new JFrame("moe-coding · JCEF");
                        // Closing the window disposes only the frame; the JVM and the CEF app stay
                        // up.
                        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                        frame.add(browser.getUIComponent());
                        frame.setSize(1024, 768);
                        frame.setLocationByPlatform(true);
                    }
                    // With show false the window is hidden, but the browser still loads and runs
                    // scripts.
                    frame.setVisible(show);
                    frame.toFront();
                });
                // 稍等页面开始加载
                Thread.sleep(400L);
                // The receipt names activeDir, the directory the app was actually built from.
                return "[jcef] 已打开 " + target + "（窗口 show=" + show + "；bundle=" + activeDir + "）";
            } catch (UnsupportedPlatformException e) {
                return "[error] JCEF 不支持当前平台: " + e.getMessage();
            } catch (CefInitializationException | IOException | InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                return "[error] JCEF 启动失败: " + e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : ": " + e.getMessage());
            } catch (Throwable t) {
                // Catching Throwable means open always returns a receipt string instead of
                // throwing.
                return "[error] JCEF 启动异常: " + t.getClass().getSimpleName() + ": " + t.getMessage();
            }
        }
    }

    /** 向页面注入 {@code window.__moeCall(票, 值)}：把 {id, prev} 经 cefQuery 发回 Java。 */
    private static void injectBridge(CefBrowser b) {
        // Called after creation and after every main-frame load; the !window.__moeCall guard makes
        // repeats harmless, and failures are swallowed.
        try {
            b.executeJavaScript(
                    "if(!window.__moeCall){window.__moeCall=function(ticket,payload){"
                            + "var req={id:ticket,prev:JSON.stringify(payload)};"
                            + "window.cefQuery({request:JSON.stringify(req),onSuccess:function(){},onFailure:function(){}});};}",
                    b.getURL(), 0);
        } catch (Exception ignored) { }
    }

    /**
     * Unparsable, non-object or id-less requests are dropped. prev holds JSON.stringify output, so
     * the future receives JSON text: a page string hi arrives as "hi" with quotes, and 42 as 42.
     */
    private static void completeFromRequest(String request) {
        try {
            Map<String, Object> req = Json.asMap(Json.parse(request));
            if (req == null) return;
            String ticket = Json.asString(req.get("id"));
            if (ticket == null) return;
            // Removing rather than reading means a ticket completes at most once; an unknown or
            // expired ticket completes nothing.
            CompletableFuture<String> f = PENDING.remove(ticket);
            if (f != null) f.complete(Json.asString(req.get("prev")));
        } catch (Exception ignored) { }
    }

    /**
     * 在当前页执行 JS 函数表达式（可返回 Promise），按票据阻塞等待结果（超时见 {@link #setEvalTimeoutSec(int)}）。
     */
    public static String eval(String js) {
        // Without a browser there is no page to run in, and no reply could arrive.
        if (browser == null) return "[error] 尚未打开页面（先 web_open）";
        if (js == null || js.isBlank()) return "[error] js 不能为空";
        String ticket = null;
        try {
            // The local copy keeps the lambda on the browser seen at call time, even if the field
            // is cleared meanwhile.
            CefBrowser b = browser;
            ticket = "moe-" + SEQ.incrementAndGet();
            CompletableFuture<String> future = new CompletableFuture<>();
            // Registered before the script runs, so even an immediate reply finds its future.
            PENDING.put(ticket, future);
            // 结果（含 Promise 的解析值与异常文本）经 __moeCall 按票据回传；undefined 记为 null
            String script =
                    "(function(){"
                  + "var done=function(v){try{window.__moeCall(" + jsonQuote(ticket) + ", (v===undefined?null:v));}catch(e){}};"
                  + "try{var r=(" + js + ")();"
                  + "if(r&&typeof r.then==='function'){r.then(done,function(e){done('ERROR: '+e);});}"
                  + "else{done(r);}}catch(e){done('ERROR: '+e);}})();";
            // The js text is spliced in as (js)(), so it must evaluate to a function, e.g.
            // ()=>document.title. Thrown errors and rejected promises come back as an ordinary
            // value starting with ERROR:, not as [error].
            SwingUtilities.invokeAndWait(() -> b.executeJavaScript(script, b.getURL(), 0));
            // However the wait ends, the ticket leaves PENDING (finally below), so a late reply
            // finds nothing and is ignored.
            String transport = future.get(Math.max(1, evalTimeoutSec), TimeUnit.SECONDS);
            // A JSON string reply is shown without its quotes.
            return "[jcef] " + unwrapJsonText(transport);
        } catch (TimeoutException te) {
            // Also reached when the page never loaded the bridge, because no reply ever completes
            // the future.
            return "[error] JS 执行超时（" + evalTimeoutSec + "s）——或页面未加载完/无 cefQuery 桥";
        } catch (Throwable t) {
            // A close during the wait arrives here as an ExecutionException wrapping the
            // IllegalStateException.
            return "[error] 执行 JS 失败: " + t.getClass().getSimpleName() + ": " + t.getMessage();
        } finally {
            // Removing in finally covers timeout and failure alike, so PENDING does not keep
            // abandoned tickets.
            if (ticket != null) PENDING.remove(ticket);
        }
    }

    /** 回读页面文本（默认 body，超过 8000 字截断）。 */
    public static String text(String selector) {
        // A null or blank selector reads the whole body.
        final String sel = (selector == null || selector.isBlank()) ? "body" : selector;
        String expr =
                "function(){return document.querySelector(" + jsonQuote(sel) + ") "
              + "? (document.querySelector(" + jsonQuote(sel) + ").innerText || document.querySelector(" + jsonQuote(sel) + ").textContent || '') "
              + ": 'ERROR: 选择器无匹配 '+" + jsonQuote(sel) + ";}";
        // Falls back from innerText to textContent to an empty string. A selector with no match
        // yields an ERROR: text, which still comes back as a [jcef] success.
        String r = eval(expr);
        if (r.startsWith("[error]")) return r;
        // Strips the prefix that eval adds to every success.
        String body = r.substring("[jcef] ".length());
        // Cuts at 8000 UTF-16 chars; a 9000-char page returns its first 8000 chars plus the
        // truncation marker.
        return body.length() > 8000 ? body.substring(0, 8000) + "\n…[截断]" : body;
    }

    /**
     * Produces the quoted literal embedded in generated JS for the ticket and the selector.
     */
    private static String jsonQuote(String s) { return LlmClient.toJson(s); }

    private static String unwrapJsonText(String transport) {
        // A null transport comes from a reply without prev, and is shown as "null".
        if (transport == null) return "null";
        try {
            Object v = Json.parse(transport);
            // A JSON string result loses its quotes ("hi" becomes hi); numbers, objects, arrays
            // and null pass through as their JSON text.
            return (v instanceof String s) ? s : transport;
        } catch (Exception ignored) {
            // Text that is not valid JSON is returned unchanged.
            return transport;
        }
    }

    /**
     * 当前页面截图：把 CEF 浏览器组件自身绘制成 PNG（Swing 组件截图，不用系统截屏）。
     * 写到 {@code out}；返回回执（含绝对路径/大小）。
     */
    public static String screenshot(Path out) {
        // There is no component to paint until a page has been opened.
        if (browser == null) return "[error] 尚未打开页面（先 web_open）";
        try {
            Component comp = browser.getUIComponent();
            // BufferedImage rejects zero sizes, so an unlaid-out or hidden component gives a 1x1
            // image instead of an exception.
            final int w = Math.max(1, comp.getWidth());
            final int h = Math.max(1, comp.getHeight());
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            // Painting runs on the EDT, and the caller blocks until the image is filled.
            SwingUtilities.invokeAndWait(() -> {
                Graphics2D g = img.createGraphics();
                comp.paint(g);
                g.dispose();
            });
            // A bare file name has no parent, so no directories are created for it.
            if (out.getParent() != null) Files.createDirectories(out.getParent());
            // The reported size is read back from the written file.
            ImageIO.write(img, "png", out.toFile());
            return "[jcef] 已截取页面 " + w + "x" + h + " → " + out.toAbsolutePath().normalize()
                    + "（" + Files.size(out) + " bytes）";
        } catch (Throwable t) {
            return "[error] 页面截图失败: " + t.getClass().getSimpleName() + ": " + t.getMessage();
        }
    }

    /** 设置 eval 等待结果的超时（秒，至少 1）。 */
    public static void setEvalTimeoutSec(int sec) {
        // Values below 1 are clamped; 0 or -5 becomes 1.
        evalTimeoutSec = Math.max(1, sec);
    }

    /** 当前页面 URL；尚未打开页面时为 "(无页面)"。 */
    public static String currentUrl() { return browser == null ? "(无页面)" : browser.getURL(); }

    /**
     * 关闭 JCEF：解阻所有待决 eval，释放 router/窗口/browser/client/app；之后再 open 会重建。
     */
    public static String close() {
        // Runs under LOCK, so an open cannot rebuild while the release is in progress.
        synchronized (LOCK) {
            try {
                // Failing the futures wakes eval callers blocked in future.get so they return an
                // error before the timeout instead of waiting on a browser that is going away.
                PENDING.forEach((k, f) -> f.completeExceptionally(new IllegalStateException("浏览器已关闭"))); // 解阻所有 eval
                // The ticket map is emptied after failing each future; each eval's finally removal
                // then finds nothing.
                PENDING.clear();
                if (router != null) { router.dispose(); router = null; }
                // The field is cleared at once, while dispose runs later on the EDT.
                if (frame != null) { JFrame f = frame; SwingUtilities.invokeLater(f::dispose); frame = null; }
                // close(true) forces the close without waiting for the page, and onBeforeClose may
                // clear the field as well.
                if (browser != null) { browser.close(true); browser = null; }
                if (client != null) { client.dispose(); client = null; }
                // app is cleared before dispose, so even if dispose throws, the next open builds a
                // new app.
                if (app != null) {
                    CefApp instance = app;
                    app = null;
                    instance.dispose(); // 释放原生资源；下次 open 需重建
                }
                return "[jcef] 已关闭并释放";
            } catch (Throwable t) {
                // Any failure leaves the fields released so far as null; the rest keep their
                // objects.
                return "[error] JCEF 关闭异常: " + t.getClass().getSimpleName() + ": " + t.getMessage();
            }
        }
    }
}
