/*
 * Drives a POSIX terminal directly: it switches modes with stty, writes ANSI sequences, and turns
 * raw input bytes into Key events on a daemon reader thread. Callers should run enterFullScreen,
 * then startReader, then poll in a loop, and finish with restore, which a shutdown hook also runs.
 * The terminal flags are static and guarded by one shared lock, so setup, restore and every write
 * are serialized across all instances. pasteBytes is touched only by the reader thread. It
 * switches decoding between single keys and the collection of a whole paste.
 */
package cn.telvelin.coding.tui;

import cn.telvelin.coding.shell.ProcessBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 渲染 + 输入后端。无第三方原生库，手写 ANSI/VT100
 * （alt-screen、光标显隐、CSI/SS3 方向键与 bracketed-paste 解码），
 * 原始模式经 {@code stty} 切换（纯 JDK + POSIX 工具）。
 * 仅 macOS/Linux，依赖 TTY。
 *
 * <p>{@link #readLoop} 在守护线程上对 {@code in} 做阻塞 {@code read()}；escape 序列的后续字节
 * 由 {@code peek} 轮询 {@code available()} 读取，不会无限阻塞。{@link #restore()} 只停止读线程、不 join。</p>
 */
public final class Term {

    /**
     * 按键。字节级解码后的语义键。PASTE 整段入队。
     */
    public record Key(Kind kind, String text, boolean ctrl, boolean alt, boolean shift) {
        /**
         * UNKNOWN covers timed-out, unterminated or unmapped sequences, so one bad sequence yields
         * a single event and does not stall decoding.
         */
        public enum Kind {
            CHAR, ENTER, TAB, BACKSPACE, DELETE, UP, DOWN, LEFT, RIGHT, HOME, END, PGUP, PGDN, ESC, PASTE, RESIZE, UNKNOWN
        }

        /**
         * Builds a key with no text and no modifiers, for every kind except CHAR and PASTE.
         */
        static Key of(Kind k) {
            return new Key(k, "", false, false, false);
        }

        static Key ch(String t, boolean ctrl, boolean alt, boolean shift) {
            return new Key(Kind.CHAR, t, ctrl, alt, shift);
        }
    }

    /**
     * 进入时抓取的 stty 模式，退出时还原（进程级单例，shutdown 钩子兜底）。
     */
    private static final Object LOCK = new Object();

    /**
     * savedStty holds the stty -g output taken at entry; raw and altScreen record which changes
     * restore must undo.
     */
    private static volatile String savedStty;
    private static volatile boolean raw;
    private static volatile boolean altScreen;
    private static volatile boolean restored;

    private final InputStream in;
    private final OutputStream out;

    private final BlockingQueue<Key> keys = new LinkedBlockingQueue<>();
    // bracketed-paste 激活时手工拼装的缓冲（进 PASTE 事件）
    private ByteArrayOutputStream pasteBytes;
    // paste 缓冲硬上限：超出立即 flush（防 ESC[201~ 缺失导致无界内存）
    private static final int PASTE_MAX_BYTES = 8_000_000;
    /**
     * Bracketed-paste terminator ESC [ 2 0 1 ~; readLoop compares the tail of the paste buffer
     * with these six bytes.
     */
    private static final byte[] PASTE_END = new byte[]{27, '[', '2', '0', '1', '~'};

    private final AtomicBoolean running = new AtomicBoolean();
    private Thread reader;

    private volatile int cols = 80;
    private volatile int rows = 24;

    // 测试注入（不发 stty；输入由外部接管）
    private final boolean pseudo;

    public Term(InputStream in, OutputStream out) {
        this(in, out, false, 80, 24);
    }

    /**
     * 无头测试用：不接触真终端（无 stty），输入由外部接管。
     */
    public static Term pseudo(InputStream in, OutputStream out, int cols, int rows) {
        return new Term(in, out, true, cols, rows);
    }

    /**
     * cols and rows start at the given sizes; on a real terminal refreshSize replaces them, and
     * for a pseudo terminal they stay fixed.
     */
    private Term(InputStream in, OutputStream out, boolean pseudo, int cols, int rows) {
        this.in = in;
        this.out = out;
        this.pseudo = pseudo;
        this.cols = cols;
        this.rows = rows;
    }

    /**
     * 强守护：macOS/Linux + 可得 Console（stdin/stdout 非重定向），否则不启全屏（由调用方退回 REPL）。
     */
    public static boolean isTty() {
        if (!isPosix()) return false;
        return System.console() != null;
    }

    private static boolean isPosix() {
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("mac") || os.contains("linux") || os.contains("nux") || os.contains("bsd");
    }

    /**
     * 进入 alt-screen + 原始模式（stty raw -echo，隐藏光标）。stdin/stdout 必须 tty。
     */
    public void enterFullScreen() throws IOException {
        if (pseudo) {
            restored = false;
            return;
        }
        synchronized (LOCK) {
            // If this first query fails, nothing has changed yet, so the exception leaves the
            // terminal untouched.
            String save = stty("-g");
            if (save == null || save.isBlank()) {
                throw new IOException("无法读取终端模式（stty -g 失败）：当前环境不支持全屏 TUI");
            }
            savedStty = save.trim();
            // If raw mode fails, raw stays false, so restore skips stty even though savedStty was
            // already captured.
            if (stty("raw -echo") == null) {
                throw new IOException("无法进入 raw 模式（stty raw -echo 失败）");
            }
            raw = true;
            restored = false;
            // 进入 alt-screen（并开 bracketed paste）并隐藏硬件光标
            write("\u001b[?1049h\u001b[?2004h");
            altScreen = true;
            write("\u001b[?25l");
            refreshSize();
        }
        // A hook is added on every call; the restored flag turns the extra runs into no-ops.
        if (!pseudo)
            Runtime.getRuntime().addShutdownHook(new Thread(this::restore, "moe-tui-restore"));
    }

    /**
     * 还原终端（?25h + ?1049l + stty 退回）。幂等（restored 只记一次）。
     *
     * <p><b>不 join 读线程</b>（readLoop 可能阻塞在 {@code in.read()}）。
     * 并发调用靠 {@code synchronized} 串行化：晚到的一方读到 {@code restored=true} 立即返回。</p>
     */
    public void restore() {
        synchronized (LOCK) {
            if (restored) return;
            // restored is set before any undo work, so a failing step is not retried, and a later
            // call returns at once.
            restored = true;
            stopReader();
            try {
                if (altScreen) {
                    // Undoes the setup in reverse: paste mode off, cursor shown, alternate screen
                    // left, and only then the saved stty modes restored.
                    write("\u001b[?2004l\u001b[?25h\u001b[?1049l");
                    altScreen = false;
                }
                if (raw && savedStty != null) {
                    stty(savedStty);
                    raw = false;
                }
            } catch (Exception ignored) {
            }
        }
    }

    public int cols() {
        return cols;
    }

    public int rows() {
        return rows;
    }

    /**
     * stty size 刷新尺寸（resize 时调用）。失败保持旧值。
     */
    public void refreshSize() {
        if (pseudo) return;
        String r = stty("size");
        if (r == null) return;
        // stty size prints rows then columns, e.g. "40 120" gives rows 40 and cols 120; anything
        // else, or a zero or negative value, leaves the old size.
        String[] parts = r.trim().split("\\s+");
        if (parts.length == 2) {
            try {
                int rr = Integer.parseInt(parts[0]);
                int cc = Integer.parseInt(parts[1]);
                if (rr > 0 && cc > 0) {
                    rows = rr;
                    cols = cc;
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * 直接写终端（UTF-8，写后 flush）。
     *
     * <p>并发写经 {@code synchronized} 串行化，避免 ANSI 控制序列相互穿插。</p>
     */
    public void write(String s) {
        synchronized (LOCK) {
            try {
                out.write(s.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * ESC[row;colH：移动光标到 1-based 行列（小于 1 按 1）。
     */
    public void moveTo(int row, int col) {
        write("\u001b[" + Math.max(1, row) + ";" + Math.max(1, col) + "H");
    }

    public void showCursor() {
        write("\u001b[?25h");
    }

    public void hideCursor() {
        write("\u001b[?25l");
    }

    /**
     * 启动输入解码读线程（idempotent：已运行不重复启）。
     */
    public void startReader() {
        // compareAndSet lets only the first caller create the thread; a reader stopped by restore
        // is not restarted here, since restore has already cleared the flag.
        if (!running.compareAndSet(false, true)) return;
        reader = new Thread(this::readLoop, "moe-tui-input");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * 仅抑制入队（running=false）；interrupt 仅辅助唤醒。<b>不 join</b>。
     */
    private void stopReader() {
        // The loop checks this flag only at the top of each iteration, so a thread blocked in read
        // leaves only after its next byte arrives or the stream ends.
        running.set(false);
        Thread r = reader;
        if (r != null) r.interrupt(); // 辅助唤醒
    }

    /**
     * 拿一个按键；{@code timeoutMillis} 后无键返回 null（让主循环跑帧定时）。
     */
    public Key poll(long timeoutMillis) throws InterruptedException {
        // The queue is unbounded, so put in readLoop never waits; poll returns null once the
        // timeout passes with no key.
        return keys.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void readLoop() {
        try {
            while (running.get()) {
                int b = in.read();
                if (b < 0) return; // EOF
                // In paste mode every byte goes into the buffer, whatever it is, until the
                // terminator arrives or the size cap is passed.
                if (pasteBytes != null) {
                    pasteBytes.write(b);
                    // Copies the whole buffer on each byte just to check the last six bytes
                    // against the terminator.
                    byte[] all = pasteBytes.toByteArray();
                    boolean ended = all.length >= PASTE_END.length;
                    if (ended) {
                        int off = all.length - PASTE_END.length;
                        for (int i = 0; i < PASTE_END.length; i++)
                            if (all[off + i] != PASTE_END[i]) {
                                ended = false;
                                break;
                            }
                    }
                    // 收尾正常：cut 去末尾 201~；超上限：cut 全保（无收尾，照原文 flush）
                    if (ended || all.length > PASTE_MAX_BYTES) {
                        // Example: a buffer of "hi" plus ESC[201~ is 8 bytes; cut is 2, so the
                        // event text is "hi".
                        int cut = ended ? (all.length - PASTE_END.length) : all.length;
                        pasteBytes = null;
                        keys.put(new Key(Key.Kind.PASTE, new String(all, 0, cut, StandardCharsets.UTF_8), false, false, false));
                    }
                    continue;
                }
                Key k = decode(b);
                // A null from decode means mouse reports or the paste start, which give no event.
                if (k != null) keys.put(k);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /**
     * reader 线程是否已死（如 stdin EOF）——主循环据此给用户可见的明确提示，而非静默卡顿。
     */
    public boolean inputClosed() {
        // False until startReader has run; true once the thread has ended through EOF, an I/O
        // error, an interrupt or the stop flag.
        return reader != null && !reader.isAlive();
    }

    /**
     * 带超时读一个字节：轮询 {@code available()}，有数据才读；超时或出错返回 -1。
     */
    private int peek(long timeoutMillis) {
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        try {
            // Waits only while no bytes are buffered, checking every 2 ms, so a lone ESC key is
            // not held up waiting for more bytes.
            while (in.available() == 0) {
                if (System.nanoTime() > deadline) return -1;
                Thread.sleep(2);
            }
            return in.read();
        } catch (IOException | InterruptedException ignored) {
        }
        return -1;
    }

    private Key decode(int b) {
        if (b == 27) return decodeEscape(); // ESC 序列起点
        if (b == 13) return Key.of(Key.Kind.ENTER);
        if (b == 10) return Key.of(Key.Kind.ENTER); // 换行兜底
        if (b == 127) return Key.of(Key.Kind.BACKSPACE); // DEL
        if (b == 9) return Key.of(Key.Kind.TAB);
        // Control bytes 1–26 map to Ctrl plus a letter, e.g. 3 becomes Ctrl+c; 9, 10 and 13 are
        // matched above, so Tab and Enter never reach this branch.
        if (b >= 1 && b <= 26) {
            char c = (char) ('a' + (b - 1));
            return Key.ch(String.valueOf(c), true, false, false);
        }
        if (b < 128) return Key.ch(String.valueOf((char) b), false, false, false);
        // 多字节 UTF-8：按前导字节长度续读并拼字符
        int extra = (b >= 0xF0) ? 3 : (b >= 0xE0) ? 2 : 1;
        byte[] buf = new byte[1 + extra];
        buf[0] = (byte) b;
        for (int i = 0; i < extra; i++) {
            int nb = peek(50);
            // If a following byte is missing for 50 ms, the bytes read so far are dropped and
            // UNKNOWN is returned.
            if (nb < 0) return Key.of(Key.Kind.UNKNOWN);
            buf[i + 1] = (byte) nb;
        }
        return Key.ch(new String(buf, StandardCharsets.UTF_8), false, false, false);
    }

    private Key decodeEscape() {
        // A 30 ms wait tells a lone Esc key press from the start of a longer sequence.
        int b1 = peek(30);
        if (b1 < 0) return Key.of(Key.Kind.ESC);
        // The second ESC is consumed, so a double press gives one ESC event.
        if (b1 == 27) return Key.of(Key.Kind.ESC); // ESC ESC：按单个 ESC 处理
        if (b1 == '[') return decodeCsi();
        if (b1 == 'O') { // SS3 序列（部分终端方向/Home/End）
            int b2 = peek(30);
            return switch (b2) {
                case 'A' -> Key.of(Key.Kind.UP);
                case 'B' -> Key.of(Key.Kind.DOWN);
                case 'C' -> Key.of(Key.Kind.RIGHT);
                case 'D' -> Key.of(Key.Kind.LEFT);
                case 'H' -> Key.of(Key.Kind.HOME);
                case 'F' -> Key.of(Key.Kind.END);
                default -> Key.of(Key.Kind.UNKNOWN);
            };
        }
        if (b1 == '\r') return new Key(Key.Kind.ENTER, "", false, true, false); // Alt+Enter：ESC \r
        if (b1 >= 0x20 && b1 < 127)
            return Key.ch(String.valueOf((char) b1), false, true, false); // Alt+可打印字符
        // Any other byte after ESC, such as a control byte, is consumed and reported as plain ESC.
        return Key.of(Key.Kind.ESC);
    }

    /**
     * CSI：ESC[ … 参数字节 … 终止字节，逐字节收集到终止字节（最多 32 字节）再分派。
     */
    private Key decodeCsi() {
        StringBuilder params = new StringBuilder();
        int fin = -1;
        // Parameter bytes are collected until a final byte in 0x40–0x7E, e.g. ESC[1;3C gives p
        // "1;3" and final 'C'.
        for (int i = 0; i < 32; i++) {
            int b = peek(30);
            if (b < 0) return Key.of(Key.Kind.UNKNOWN); // 超时，降级不挂
            if (b >= 0x40 && b <= 0x7e) {
                fin = b;
                break;
            } // 终止字节
            params.append((char) b);
        }
        String p = params.toString();
        if (fin < 0) return Key.of(Key.Kind.UNKNOWN); // 32 字节未终止（误序列），降级
        // 鼠标上报（终止字节 M/m）：丢弃，不入键队列
        if (fin == 'M' || fin == 'm') {
            return null;
        }
        return switch (fin) {
            case 'A' -> Key.of(Key.Kind.UP);
            case 'B' -> Key.of(Key.Kind.DOWN);
            // A parameter ending in ";3" marks Alt, so ESC[1;3C is Alt+Right while plain ESC[C is
            // Right.
            case 'C' -> new Key(Key.Kind.RIGHT, "", false, p.endsWith(";3"), false); // Alt+→：ESC[1;3C
            case 'D' -> new Key(Key.Kind.LEFT, "", false, p.endsWith(";3"), false);
            case 'H' -> Key.of(Key.Kind.HOME);
            case 'F' -> Key.of(Key.Kind.END);
            case 'Z' -> new Key(Key.Kind.TAB, "", false, false, true); // Shift+Tab：ESC[Z
            case '~' -> switch (p) {
                case "1", "7" -> Key.of(Key.Kind.HOME);
                case "3" -> Key.of(Key.Kind.DELETE);
                case "4", "8" -> Key.of(Key.Kind.END);
                case "5" -> Key.of(Key.Kind.PGUP);
                case "6" -> Key.of(Key.Kind.PGDN);
                // ESC[200~ opens a paste: from here on readLoop fills pasteBytes and no key events
                // are produced until the close sequence.
                case "200" -> {
                    pasteBytes = new ByteArrayOutputStream();
                    yield null;
                } // bracketed-paste 起始（收尾 ESC[201~）
                default -> Key.of(Key.Kind.UNKNOWN);
            };
            case 'u' -> // CSI-u：Shift/Alt+Enter（ESC[13;2u / ESC[13;3u）
                    (p.startsWith("13;2") || p.startsWith("13;3"))
                            ? new Key(Key.Kind.ENTER, "", false, p.startsWith("13;3"), p.startsWith("13;2"))
                            : Key.of(Key.Kind.UNKNOWN);
            default -> Key.of(Key.Kind.UNKNOWN);
        };
    }

    // ---------- stty ----------

    private static String stty(String args) {
        // `< /dev/tty`：让 stty 作用于控制终端，不受本进程 stdin 是否重定向影响。
        ProcessBridge.Result r = ProcessBridge.runShell("stty " + args + " < /dev/tty", null, null, null, 2);
        // A timeout or a non-zero exit returns null, which every caller treats as failure; on
        // success, stdout and stderr are joined.
        if (r.timedOut() || r.exitCode() != 0) return null;
        return r.stdout() + r.stderr();
    }
}
