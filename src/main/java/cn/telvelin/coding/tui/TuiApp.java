/*
 * Runs a full-screen terminal chat session in which one UI thread polls keys, drains events that
 * other threads post to uiEvents, and repaints only when a step has set dirty. Each submitted
 * prompt starts a daemon worker that builds a fresh Agent. That worker streams tokens, tool calls,
 * results and the final outcome back as queued events, and the UI thread turns them into
 * transcript components. A tool approval blocks the worker on a CompletableFuture until the
 * question panel, the 10-minute timeout or shutdown completes it. A /model lookup without a name
 * runs on its own thread and returns through the same queue. Each frame is built by composeFrame
 * and written by paint as a row-by-row diff against the previous frame.
 */
package cn.telvelin.coding.tui;

import cn.telvelin.coding.Agent;
import cn.telvelin.coding.Checkpoints;
import cn.telvelin.coding.CliOptions;
import cn.telvelin.coding.Config;
import cn.telvelin.coding.ExitCodes;
import cn.telvelin.coding.Hooks;
import cn.telvelin.coding.LlmClient;
import cn.telvelin.coding.Main;
import cn.telvelin.coding.ModelsClient;
import cn.telvelin.coding.PermissionGate;
import cn.telvelin.coding.SessionStore;
import cn.telvelin.coding.Tools;
import cn.telvelin.coding.TuiDiff;
import cn.telvelin.coding.mcp.McpBridge;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * 全屏 TUI 会话：事件循环 + 帧合成 + agent 工作线程 + 模态面板。
 * 渲染为按行差分的整屏绘制（见 {@link Term}）；工作线程产生的结果经本对象的事件队列
 * 回到 UI 线程消费。工具审批使用 {@link Panels.Question} 模态面板，输出使用
 * {@link Views} 的结构化卡片。
 */
public final class TuiApp {

    // ================= agent → UI 事件队列 =================

    /** 工作线程 → UI 线程 的事件；UI 线程独占所有状态写入。 */
    private sealed interface UiEvent permits AgentEvt, TurnDone, TurnFailed, ApprovalReq, ModelsFetched {}

    /**
     * Wraps one callback event from the running Agent; onAgentEvent dispatches it by its type
     * string.
     */
    private record AgentEvt(Agent.Event e)                                                        implements UiEvent {}
    /**
     * Posted by the worker after agent.run returns normally; onTurnDone settles the card and
     * returns the status to ready.
     */
    private record TurnDone(Agent.Result r)                                                       implements UiEvent {}
    /**
     * Carries any Throwable from the worker, including one thrown while the Agent is being built,
     * so running is still cleared when the turn cannot finish.
     */
    private record TurnFailed(Throwable t)                                                        implements UiEvent {}
    /**
     * The worker blocks on answer; the UI thread completes it with true or false from the question
     * panel, and shutdown completes it with false.
     */
    private record ApprovalReq(String tool, Map<String, Object> args, String preview,
                               CompletableFuture<Boolean> answer)                                 implements UiEvent {}
    /**
     * Holds either a list of items with a null error, or an empty list with a message;
     * onModelsFetched checks error first.
     */
    private record ModelsFetched(List<Panels.Item> items, String error)                           implements UiEvent {}

    // ================= 字段 =================

    private final Config config;
    private final CliOptions options;
    private final Term term;
    private final Theme theme;
    private final LlmClient llm;
    private final Tools tools;
    private final SessionStore store;
    private final McpBridge mcp;

    /**
     * Passed into each turn's Agent.Request; /clear and a resumed session replace it together with
     * checkpoints and the header.
     */
    private String sessionId;
    /**
     * Points at configDir/sessions/<sessionId> and is rebuilt whenever sessionId changes, so
     * snapshots stay with their session.
     */
    private Checkpoints checkpoints;
    /**
     * Volatile because startTurn clears it on the UI thread and the worker assigns it; steer reads
     * it to decide whether injection is possible yet.
     */
    private volatile Agent agent;

    private final Views.Header header;
    private final StatusLine status = new StatusLine();
    private final Editor editor = new Editor();
    private final Views.Todo todo;

    /**
     * Every component is re-rendered in order on each frame; the bottom of this list is the newest
     * content.
     */
    private final List<Comp> transcript = new ArrayList<>();
    /**
     * A second list holding only tool cards, used to match results to open cards and for Ctrl+O
     * cycling; it is cleared whenever the transcript is.
     */
    private final List<Views.ToolCard> toolCards = new ArrayList<>();

    /**
     * Unbounded queue: worker, approval and model-fetch threads add to it, and drainEvents polls
     * it on the UI thread.
     */
    private final BlockingQueue<UiEvent> uiEvents = new LinkedBlockingQueue<>();
    /**
     * Read by the agent through its halt checker; startTurn resets it so a cancel from an earlier
     * turn cannot stop the next one.
     */
    private final AtomicBoolean cancel = new AtomicBoolean();
    private volatile Thread worker;
    /**
     * True from startTurn until a TurnDone or TurnFailed event is drained; it selects the faster
     * poll interval and makes Enter steer.
     */
    private boolean running;
    /**
     * Whether liveAssistant is still the card taking streamed text for the current segment of the
     * turn.
     */
    private boolean runningCardOpen;
    private Views.Assistant liveAssistant;
    /**
     * Starts true in YOLO mode and is set by an allow-always answer; the worker reads it in
     * approveOnWorker before asking.
     */
    private boolean alwaysAllow;
    /**
     * Number of steering inputs injected in the current turn; it is reset to zero when the turn
     * ends or fails.
     */
    private int queuedCount;

    private final FileIndex fileIndex;
    private List<String> acCandidates = List.of();
    /**
     * Offset in the editor text where the active file-reference token starts; -1 means no
     * completion is in progress.
     */
    private int acStart = -1;
    /**
     * Index of the highlighted candidate; clamped whenever the candidate list is recomputed.
     */
    private int acCursor;

    private int scrollOffset; // 距底部的行数；0 = 跟随最新

    /**
     * Forces the next paint to rewrite every row regardless of prevFrame; set at startup, on
     * resize and by Ctrl+L.
     */
    private boolean repaintAll = true;
    /**
     * Set by any step that changes what is drawn; the run loop paints only while it is true.
     */
    private boolean dirty = true;
    /**
     * Rows written by the last paint, compared line by line so unchanged rows are not re-sent.
     */
    private String[] prevFrame;
    /**
     * Millisecond timestamp that throttles terminal size checks.
     */
    private long lastSizeCheck;
    private int lastCols;
    private int lastRows;
    /**
     * Time of the last idle Ctrl+C with an empty editor; a second press within 800 ms exits.
     */
    private long lastInterruptAt;

    // 活跃模态：审批问句与选择列表
    private Panels.Question questionPanel;
    /**
     * The worker's pending approval future; it is cleared together with questionPanel so the two
     * stay in step.
     */
    private CompletableFuture<Boolean> questionFuture;
    private Panels.SelectList selectPanel;
    /**
     * Optional callback run with DONE or CANCEL when the select panel closes.
     */
    private Consumer<Panels.Result> selectDone;
    private final ArrayDeque<Runnable> modalQueue = new ArrayDeque<>();

    /**
     * Volatile flag set by /exit or /quit and checked by the loop right after each key.
     */
    private volatile boolean exitRequested;

    /**
     * Wires the shared services and derives the initial view state; nothing is drawn until run is
     * called.
     */
    public TuiApp(Config config, CliOptions options, Term term, Theme theme, LlmClient llm,
                  Tools tools, SessionStore store, McpBridge mcp, String sessionId) {
        this.config = config;
        this.options = options;
        this.term = term;
        this.theme = theme;
        this.llm = llm;
        this.tools = tools;
        this.store = store;
        this.mcp = mcp;
        this.sessionId = sessionId;
        // A null sessionId still gets a checkpoint directory, under the fixed name "adhoc".
        this.checkpoints = new Checkpoints(config.configDir().resolve("sessions")
                .resolve(sessionId == null ? "adhoc" : sessionId));
        this.header = new Views.Header(theme, "moe-coding " + Main.version(), null, sessionId);
        this.todo = new Views.Todo(theme);
        this.fileIndex = new FileIndex(config.workdirPath());
        // In YOLO mode approvals are pre-granted for the whole session.
        this.alwaysAllow = tools.gate().mode() == PermissionGate.Mode.YOLO;
        this.status.setModel(config.model);
        // Seeding the last size means the first size check only repaints if the terminal really
        // changed after construction.
        this.lastCols = term.cols();
        this.lastRows = term.rows();
    }

    // ================= 入口 =================

    public int run() {
        // If full-screen mode cannot be entered, the terminal is restored and USAGE is returned
        // before the reader or loop starts.
        try {
            term.enterFullScreen();
        } catch (Exception e) {
            term.restore();
            System.err.println("✗ 无法进入全屏 TUI：" + e.getMessage());
            return ExitCodes.USAGE;
        }
        // The key reader must be running before the loop polls; the welcome notice is painted at
        // once so the screen is not blank.
        term.startReader();
        append(new Views.Notice(theme, "info",
                "全屏 TUI · /help 查看快捷键与命令 · Ctrl+D 或 /exit 退出"));
        paint();
        try {
            while (true) {
                // 有运行中的回合时 120ms 轮询（让 agent 事件与等待动画平滑），否则 300ms
                Term.Key k = term.poll(running ? 120 : 300);
                // A null key means the poll timed out; the loop still drains events and repaints,
                // so worker output appears without key presses.
                if (k != null) {
                    if (!handleKey(k)) {
                        break; // Ctrl+C 双击 / Ctrl+D → 退出
                    }
                }
                // Checked right after the key so /exit leaves before more events are drained or
                // painted.
                if (exitRequested) {
                    break; // /exit、/quit
                }
                // Events are drained after keys, so a panel opened by an ApprovalReq first shows
                // on the paint at the end of this same iteration.
                drainEvents();
                if (running) {
                    // Advances the status line on every tick while a turn runs.
                    status.advance();
                    // 取消中：持续中断仍在运行的工作线程
                    if ("cancelling".equals(status.state())) {
                        // The volatile worker is copied once so the liveness check and the
                        // interrupt act on the same thread.
                        Thread w = worker;
                        if (w != null && w.isAlive()) {
                            w.interrupt();
                        }
                    }
                    invalidateStatus();
                }
                // Input closing is checked after the size check and before painting, so the final
                // frame is never drawn once stdin has ended.
                maybeCheckSize();
                if (term.inputClosed()) {
                    break; // stdin 关闭 → 等同 Ctrl+D 退出
                }
                // Paints only when some step changed the view, which keeps idle ticks from writing
                // to the terminal.
                if (dirty) {
                    paint();
                }
            }
        } catch (InterruptedException e) {
            // 中断 → 清理后退出
        } finally {
            // Runs on every exit path, including InterruptedException, so the terminal is always
            // handed back.
            shutdown();
        }
        // Returns OK even when the loop ended through an interrupt.
        return ExitCodes.OK;
    }

    /** 终端尺寸变化（500ms 轮询）时整屏重绘。 */
    private void maybeCheckSize() {
        // Throttled to one size query per 500 ms; at 120 ms polling that is about every fifth
        // tick.
        long now = System.currentTimeMillis();
        if (now - lastSizeCheck < 500) {
            return;
        }
        lastSizeCheck = now;
        term.refreshSize();
        if (term.cols() != lastCols || term.rows() != lastRows) {
            lastCols = term.cols();
            lastRows = term.rows();
            // A full repaint is needed because rows in prevFrame no longer line up with the new
            // geometry.
            repaintAll = true;
            dirty = true;
        }
    }

    private void shutdown() {
        // A running turn is told to halt and interrupted, then given up to 1.5 s to finish before
        // the terminal is restored.
        if (running) {
            cancel.set(true);
            Thread w = worker;
            if (w != null) {
                w.interrupt();
                try {
                    w.join(1500);
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag so later code can still see the interruption.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Completing with false wakes a worker still blocked in approveOnWorker, so it reports a
        // rejection instead of waiting out its timeout.
        if (questionFuture != null && !questionFuture.isDone()) {
            questionFuture.complete(false); // 退出时未决审批按拒绝收束
        }
        // 先还原终端，再做可能较慢的清理
        term.write("\u001b[?25h"); // 兜底显示光标
        // The terminal is restored before resource cleanup so a slow close never leaves the screen
        // in full-screen mode.
        term.restore();
        // MCP 等辅助资源在守护线程中关闭，最多等待 3 秒
        Thread cleanup = new Thread(() -> {
            try {
                mcp.close();
                tools.closeAux();
            } catch (Exception ignored) {
            }
        }, "moe-tui-cleanup");
        // As a daemon, a close call that hangs past the 3 s join cannot keep the JVM alive.
        cleanup.setDaemon(true);
        cleanup.start();
        try {
            cleanup.join(3000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    // ================= 按键 =================

    /** @return false 表示应退出主循环。 */
    private boolean handleKey(Term.Key k) {
        // ---- 模态优先：面板打开时拦截所有按键 ----
        if (questionPanel != null) {
            // While the question panel is open, every key goes to it and the method returns true
            // without touching the editor.
            Panels.Result r = questionPanel.handle(k);
            if (r == Panels.Result.DONE) {
                // Panel and future are taken into locals and the fields cleared first, so the
                // panel is closed before the outcome is applied.
                var q = questionPanel;
                var f = questionFuture;
                questionPanel = null;
                questionFuture = null;
                // Only the two allow ids count as approval; reject-once or no choice gives false.
                boolean allow = decide(q);
                // allow-always also turns on alwaysAllow, so later approveOnWorker calls in this
                // session skip the panel.
                if (allow && q.chosenIds().contains("allow-always")) {
                    alwaysAllow = true;
                }
                // Completing the future wakes the worker thread blocked in approveOnWorker; an
                // approval that already timed out or was interrupted stays a rejection.
                if (f != null && !f.complete(allow)) {
                    allow = false;
                }
                // The notice reports the outcome after the race check, so a timed-out request is
                // shown as rejected.
                append(new Views.Notice(theme, allow ? "info" : "warn",
                        (allow ? "已允许 " : "已拒绝 ") + q.header()));
                dirty = true;
            } else if (r == Panels.Result.CANCEL) {
                // Cancel rejects the request but adds no notice; the worker still gets the
                // rejection reason.
                var f = questionFuture;
                questionPanel = null;
                questionFuture = null;
                if (f != null) {
                    f.complete(false);
                }
                dirty = true;
            } else {
                // Any other result is navigation inside the panel and only needs a redraw.
                dirty = true;
            }
            return true;
        }
        if (selectPanel != null) {
            // The select panel likewise consumes all keys while it is open.
            Panels.Result r = selectPanel.handle(k);
            if (r == Panels.Result.DONE) {
                // The current item is read before selectPanel is cleared, because only the panel
                // knows the highlight.
                Panels.Item it = selectPanel.current();
                Panels.SelectList p = selectPanel;
                selectPanel = null;
                Consumer<Panels.Result> done = selectDone;
                selectDone = null;
                if (done != null) {
                    done.accept(Panels.Result.DONE);
                }
                // The resume picker is recognised by its title, so it must match the string used
                // in openResumePicker; other lists go to applySelection.
                if (it != null && p != null && "恢复会话".equals(p.title())) {
                    resumeSession(it.value());
                } else if (it != null) {
                    applySelection(p, it);
                }
            } else if (r == Panels.Result.CANCEL) {
                selectPanel = null;
                Consumer<Panels.Result> done = selectDone;
                selectDone = null;
                if (done != null) {
                    done.accept(Panels.Result.CANCEL);
                }
            }
            dirty = true;
            return true;
        }

        // ---- 文件引用自动补全打开时：Tab/Enter/↑↓/Esc 分发给补全 ----
        if (autocompleteActive()) {
            // With candidates showing, Tab, arrows, Esc and plain Enter are taken by the
            // completion list and never reach the editor.
            switch (k.kind()) {
                case TAB -> {
                    acceptAutocomplete();
                    return true;
                }
                case UP -> {
                    acCursor = Math.max(0, acCursor - 1);
                    dirty = true;
                    return true;
                }
                case DOWN -> {
                    // Stops at the last candidate; the list is non-empty whenever this branch
                    // runs.
                    acCursor = Math.min(acCandidates.size() - 1, acCursor + 1);
                    dirty = true;
                    return true;
                }
                case ESC -> {
                    acCandidates = List.of();
                    acStart = -1;
                    dirty = true;
                    return true;
                }
                case ENTER -> {
                    // Alt+Enter or Shift+Enter does not return here and falls through to the
                    // regular switch, which inserts a newline.
                    if (!k.alt() && !k.shift()) {
                        acceptAutocomplete();
                        return true; // 接受补全，不提交
                    }
                }
                default -> {
                    // 其它键落到编辑器；编辑后刷新候选（见下方 insert/backspace 之后）
                }
            }
        }

        // ---- 常规编辑 ----
        switch (k.kind()) {
            case UP -> {
                // Arrow keys go to the editor, which by the help text walks history or moves
                // between lines.
                editor.up();
                dirty = true;
            }
            case DOWN -> {
                editor.down();
                dirty = true;
            }
            case ESC -> {
                // Esc only matters during a turn; idle it does nothing.
                if (running) {
                    requestCancel(); // 运行中 Esc = 取消
                }
                // 空闲时 Esc 无动作
            }
            case ENTER -> {
                // Modified Enter inserts a newline; plain Enter steers a running turn or submits
                // when idle.
                if (k.alt() || k.shift()) {
                    editor.insert("\n");
                    dirty = true;
                } else if (running) {
                    steer(); // 运行中 Enter = 向运行中的回合注入输入
                } else {
                    submit();
                }
            }
            case PGUP -> {
                // Scrolls up by a page minus one row of overlap, e.g. 20 body rows move 19 lines;
                // composeFrame clamps any overshoot.
                scrollOffset += Math.max(1, bodyRows() - 1);
                dirty = true;
            }
            case PGDN -> {
                // Paging down floors at 0, which makes the view follow new output again.
                scrollOffset = Math.max(0, scrollOffset - Math.max(1, bodyRows() - 1));
                dirty = true;
            }
            case CHAR -> {
                // Ctrl+L only forces a full repaint of the existing state.
                if (k.ctrl() && "l".equals(k.text())) {
                    repaintAll = true;
                    dirty = true;
                } else if (k.ctrl() && "o".equals(k.text())) {
                    cycleToolCards();
                } else if (k.ctrl() && "r".equals(k.text())) {
                    if (liveAssistant != null) {
                        liveAssistant.toggleReasoning();
                        dirty = true;
                    }
                } else if (k.ctrl() && "c".equals(k.text())) {
                    // Ctrl+C works in steps: cancel a running turn, else clear a non-empty editor,
                    // else arm or fire the double-press exit.
                    if (running) {
                        requestCancel();
                    } else if (!editor.isEmpty()) {
                        editor.clear();
                        dirty = true;
                    } else {
                        long now = System.currentTimeMillis();
                        // Presses at 0 ms and 500 ms exit; at 0 ms and 900 ms the second press
                        // only re-arms and shows the hint again.
                        if (now - lastInterruptAt < 800) {
                            return false; // 连按两次 → 退出
                        }
                        lastInterruptAt = now;
                        append(new Views.Notice(theme, "info", "再按一次 Ctrl+C 退出"));
                    }
                } else if (k.ctrl() && "d".equals(k.text())) {
                    return false; // Ctrl+D 始终退出
                } else if (k.ctrl() && "a".equals(k.text())) {
                    editor.moveHome();
                    dirty = true;
                } else if (k.ctrl() && "e".equals(k.text())) {
                    editor.moveEnd();
                    dirty = true;
                } else if (k.ctrl() && "k".equals(k.text())) {
                    editor.killToLineEnd();
                    dirty = true;
                } else if (k.ctrl() && "u".equals(k.text())) {
                    editor.killToLineStart();
                    dirty = true;
                } else if (k.ctrl() && "w".equals(k.text())) {
                    editor.killWord();
                    dirty = true;
                } else {
                    // Any other character is typed text; the candidate cursor resets so a fresh
                    // list starts at its top entry.
                    editor.insert(k.text());
                    acCursor = 0;
                    refreshAutocomplete();
                    dirty = true;
                }
            }
            case PASTE -> {
                // Paste only edits; the refresh after the switch recomputes candidates.
                editor.paste(k.text());
                dirty = true;
            }
            case BACKSPACE -> {
                // Deleting may end or shorten the token being completed, so candidates are
                // recomputed at once.
                editor.backspace();
                acCursor = 0;
                refreshAutocomplete();
                dirty = true;
            }
            case DELETE -> {
                editor.deleteForward();
                dirty = true;
            }
            case LEFT -> {
                if (k.alt()) {
                    editor.wordLeft();
                } else {
                    editor.moveLeft();
                }
                dirty = true;
            }
            case RIGHT -> {
                if (k.alt()) {
                    editor.wordRight();
                } else {
                    editor.moveRight();
                }
                dirty = true;
            }
            case HOME -> {
                editor.moveHome();
                dirty = true;
            }
            case END -> {
                editor.moveEnd();
                dirty = true;
            }
        }
        // 删除、粘贴、移动光标后补全起点可能已失效：按当前文本与光标重算
        refreshAutocomplete();
        return true;
    }

    // ================= 文件引用自动补全 =================

    private void refreshAutocomplete() {
        // Finds the token around the caret; with none, completion is switched off by clearing the
        // list and setting acStart to -1.
        FileIndex.Token tok = FileIndex.activeToken(editor.text(), editor.caret());
        if (tok == null) {
            acCandidates = List.of();
            acStart = -1;
            return;
        }
        acStart = tok.start();
        acCandidates = fileIndex.query(tok.query());
        // Keeps the cursor inside a shrunken list, e.g. cursor 5 with 3 candidates becomes 2, and
        // an empty list gives 0.
        if (acCursor >= acCandidates.size()) {
            acCursor = Math.max(0, acCandidates.size() - 1);
        }
    }

    private void acceptAutocomplete() {
        // No-op unless a completion is active.
        if (acStart < 0 || acCandidates.isEmpty()) {
            return;
        }
        // The min guards a cursor left past the end of the list.
        String path = acCandidates.get(Math.min(acCursor, acCandidates.size() - 1));
        String text = editor.text();
        // Text from acStart up to the caret is replaced by the mention; text after the caret is
        // kept as is.
        String before = text.substring(0, acStart);
        String after = text.substring(Math.min(editor.caret(), text.length()));
        String mention = FileIndex.mention(path);
        editor.setText(before + mention + after);
        // 把光标放到插入的路径引用之后
        int want = (before + mention).length();
        // The loop only moves the caret left until it sits right after the inserted mention, e.g.
        // 4 chars before plus a 10-char mention puts it at 14.
        while (editor.caret() > want) {
            editor.moveLeft();
        }
        // Accepting closes the list until the next edit recomputes it.
        acCandidates = List.of();
        acStart = -1;
        dirty = true;
    }

    /**
     * Completion is active only with a valid start offset and at least one candidate.
     */
    private boolean autocompleteActive() {
        return acStart >= 0 && !acCandidates.isEmpty();
    }

    /**
     * Applies the same visibility step to every tool card at once.
     */
    private void cycleToolCards() {
        for (Views.ToolCard c : toolCards) {
            c.cycleVisibility();
        }
        dirty = true;
    }

    // ================= 运行中的注入 / 取消 =================

    private void requestCancel() {
        // The flag stops the agent at its next halt check and the interrupt breaks a blocking
        // call; the run loop keeps interrupting while the state stays cancelling.
        cancel.set(true);
        status.setState("cancelling");
        Thread w = worker;
        if (w != null && w.isAlive()) {
            w.interrupt();
        }
        append(new Views.Notice(theme, "warn", "正在取消当前回合…（中断在飞的模型调用）"));
        dirty = true;
    }

    private void steer() {
        // The editor text becomes the steering input for the turn in progress.
        String text = editor.text();
        // Until the worker has created this turn's agent the text stays in the editor, so it is
        // never handed to the previous turn's finished agent.
        if (text.isBlank() || agent == null) {
            return;
        }
        editor.submit();
        agent.injectInput(text); // 交给运行中的 agent
        // The queued count shown in the status line grows with each injection until the turn ends.
        queuedCount++;
        status.setQueued(queuedCount);
        // Steering text is shown in the transcript under its own label so it is not confused with
        // a new prompt.
        transcript.add(new Views.Message(theme, "Steering", text));
        dirty = true;
    }

    // ================= 提交 =================

    private void submit() {
        String text = editor.text();
        // Blank input is ignored and the editor keeps its content.
        if (text.isBlank()) {
            return;
        }
        // Lines starting with a slash are run locally as commands and are never sent to the model.
        if (text.startsWith("/")) {
            editor.submit();
            runCommand(text.trim());
            dirty = true;
            return;
        }
        editor.submit();
        append(new Views.Message(theme, "You", text));
        // A new prompt snaps the view back to the bottom.
        scrollOffset = 0;
        startTurn(text);
    }

    private void startTurn(String task) {
        // UI-side turn state is set before the worker starts, so the next tick already polls at
        // the faster rate.
        running = true;
        runningCardOpen = false;
        cancel.set(false);
        // The agent is cleared so steer waits until the worker has built this turn's agent.
        agent = null;
        status.setState("running");
        final List<Views.ToolCard> turnCards = new ArrayList<>();
        // The worker builds the Agent, runs it, and reports only through uiEvents; it never
        // touches view state directly.
        worker = new Thread(() -> {
            try {
                // 每回合新建 Agent 实例，沿用当前 sessionId
                agent = new Agent(config, llm, tools, store,
                        e -> uiEvents.add(new AgentEvt(e)));
                // Hooks are reloaded from config at the start of every turn.
                agent.setHooks(Hooks.load(config));
                // The halt checker reads the shared cancel flag, which is how requestCancel and
                // shutdown stop the agent.
                agent.setHaltChecker(cancel::get);
                // 审批在工作线程阻塞，等待 UI 线程的面板答复
                agent.setToolApprover((tool, args) -> approveOnWorker(tool, args, turnCards));
                // sessionId is read on the worker when the request is built, so the turn continues
                // that session's history.
                Agent.Result r = agent.run(new Agent.Request(task, sessionId));
                uiEvents.add(new TurnDone(r));
            } catch (Throwable t) {
                // Any failure is queued as TurnFailed, so the UI thread can leave the running
                // state.
                uiEvents.add(new TurnFailed(t));
            }
        }, "moe-tui-agent");
        // A daemon worker cannot keep the JVM alive after shutdown's bounded join.
        worker.setDaemon(true);
        worker.start();
        dirty = true;
    }

    /**
     * 工作线程侧审批：仅 INTERACTIVE/AUTO 模式下的非 LOW 级工具需要询问（alwaysAllow 时跳过）；
     * 询问时生成 diff 预览、投递 {@link ApprovalReq}，并阻塞等待 UI 线程答复（最长 10 分钟）。
     *
     * @return null 表示放行，否则为拒绝原因
     */
    private String approveOnWorker(String tool, Map<String, Object> args, List<Views.ToolCard> turnCards) {
        // Runs on the worker thread; a null return lets the tool run and any string is the
        // rejection reason the model receives.
        boolean mutating = Checkpoints.isMutatingFileTool(tool);
        // Asks only when alwaysAllow is off, the mode is INTERACTIVE or AUTO, and the tool is not
        // LOW level; YOLO mode therefore never asks.
        boolean needAsk = !alwaysAllow
                && (tools.gate().mode() == PermissionGate.Mode.INTERACTIVE
                    || tools.gate().mode() == PermissionGate.Mode.AUTO)
                && PermissionGate.level(tool) != PermissionGate.Level.LOW;
        if (!needAsk) {
            // A checkpoint is still taken for file-writing tools that run without asking.
            recordCheckpoint(mutating, tool, args);
            return null;
        }
        String preview = "";
        // The diff preview is best effort; an empty preview makes openApproval show an argument
        // summary instead.
        try {
            preview = TuiDiff.preview(tool, args, config.workdirPath());
        } catch (Exception ignored) {
        }
        CompletableFuture<Boolean> f = new CompletableFuture<>();
        // The request is queued before blocking, and the UI thread opens the panel when it drains
        // the queue.
        uiEvents.add(new ApprovalReq(tool, args, preview, f));
        try {
            // Waits at most 10 minutes; a null or false answer is a rejection.
            Boolean ok = f.get(10, TimeUnit.MINUTES);
            if (ok == null || !ok) {
                return "用户在 TUI 中拒绝了该工具调用";
            }
        } catch (Exception e) {
            // Completing with false first makes a later panel answer lose the race in handleKey,
            // so it is reported as rejected.
            f.complete(false); // 面板上迟到的作答不再算放行
            return "审批未完成（" + e.getClass().getSimpleName() + "），按拒绝处理";
        }
        // The checkpoint is taken only after approval, right before the tool runs.
        recordCheckpoint(mutating, tool, args);
        return null;
    }

    /** 放行的文件写入类工具在执行前记录一次快照。 */
    private void recordCheckpoint(boolean mutating, String tool, Map<String, Object> args) {
        // Only tools flagged as mutating file tools are snapshotted.
        if (!mutating) {
            return;
        }
        try {
            // Resolves the tool's target paths against the working directory; with no targets no
            // checkpoint is recorded.
            List<Path> targets = Checkpoints.targetsOf(tool, args, config.workdirPath());
            if (!targets.isEmpty()) {
                int seq = checkpoints.record(tool, targets);
                // The sequence number is reported through the queue as an info event, so the UI
                // thread renders it like any agent notice.
                uiEvents.add(new AgentEvt(new Agent.Event("info",
                        "checkpoint #" + seq + " ← " + tool, null, null)));
            }
        } catch (Exception ignored) {
            // 快照失败不影响工具执行
        }
    }

    // ================= 事件消费 =================

    private void drainEvents() {
        // 工作线程已按拒绝收束的审批（超时或中断）：面板随之关闭
        if (questionFuture != null && questionFuture.isDone()) {
            // Only the fields are cleared here; this close path adds no notice.
            questionPanel = null;
            questionFuture = null;
            dirty = true;
        }
        UiEvent e;
        int budget = 200; // 单次消费上限：避免事件洪水拖慢按键响应
        // budget-- is checked before polling, so at most 200 events go per tick; e.g. 500 queued
        // events are consumed over three ticks as 200, 200 and 100.
        while (budget-- > 0 && (e = uiEvents.poll()) != null) {
            if (e instanceof AgentEvt a) {
                onAgentEvent(a.e());
            } else if (e instanceof TurnDone d) {
                onTurnDone(d.r());
            } else if (e instanceof TurnFailed f) {
                // A failed turn does not settle the assistant card, unlike onTurnDone.
                running = false;
                // Failure resets the same counters as onTurnDone but shows the exception message
                // as an error notice.
                queuedCount = 0;
                status.setQueued(0);
                status.setState("ready");
                append(new Views.Notice(theme, "error", "本轮执行失败：" + f.t().getMessage()));
                dirty = true;
            } else if (e instanceof ApprovalReq ar) {
                // Opening a new approval replaces whatever question panel fields are set.
                openApproval(ar);
            } else if (e instanceof ModelsFetched mf) {
                onModelsFetched(mf);
            }
        }
    }

    private void onAgentEvent(Agent.Event ev) {
        // Dispatches on the event's type string; unknown types are ignored.
        switch (ev.type()) {
            case "token" -> {
                // Streamed text goes to the open assistant card, and a new card is created if the
                // previous one was settled.
                assistant().appendText(ev.content() == null ? "" : ev.content());
                // Incoming text resets scrolling so the live output stays in view.
                scrollOffset = 0;
                dirty = true;
            }
            case "thinking" -> {
                Object delta = ev.data() == null ? null : ev.data().get("delta");
                // Only a delta flag of true streams reasoning into the card; any other thinking
                // event becomes a standalone notice.
                if (Boolean.TRUE.equals(delta)) {
                    assistant().appendReasoning(ev.content() == null ? "" : ev.content());
                } else {
                    append(new Views.Notice(theme, "info",
                            ev.content() == null ? "思考…" : ev.content()));
                }
                dirty = true;
            }
            case "tool" -> {
                // Arguments are used only when the event data holds a Map under "args".
                Map<String, Object> argsMap = ev.data() == null ? null :
                        ev.data().get("args") instanceof Map<?, ?> mm ? castMap(mm) : null;
                String diffText = "";
                if (argsMap != null) {
                    try {
                        diffText = TuiDiff.preview(String.valueOf(ev.tool()), argsMap, config.workdirPath());
                    } catch (Exception ignored) {
                    }
                }
                List<String> preview = new ArrayList<>();
                // A non-blank diff preview wins; otherwise each argument becomes a "key: value"
                // line cut to 160 characters.
                if (diffText != null && !diffText.isBlank()) {
                    preview.addAll(List.of(diffText.split("\n")));
                } else if (argsMap != null) {
                    for (Map.Entry<String, Object> en : argsMap.entrySet()) {
                        preview.add(en.getKey() + ": " + abbrev(String.valueOf(en.getValue()), 160));
                    }
                }
                if (assistantOpen()) {
                    // A tool call closes the current text segment, so text after the tool starts a
                    // new assistant card below it.
                    settleAssistant(); // 工具调用开始 → 当前推理/正文卡片收束
                }
                Views.ToolCard card = new Views.ToolCard(theme, String.valueOf(ev.tool()), null, preview);
                if (diffText != null && !diffText.isBlank()) {
                    card.markDiff();
                }
                // Registering the card lets a later result event find and finish it.
                toolCards.add(card);
                append(card);
                scrollOffset = 0;
                dirty = true;
            }
            case "result" -> {
                // A finished tool may have changed files, so the file index used for completion is
                // invalidated.
                fileIndex.invalidate();
                // Results arrive in call order, so they are matched to the oldest unfinished card
                // with the same tool name; with no match the result is shown as a plain notice.
                Views.ToolCard card = firstOpenCard(String.valueOf(ev.tool()));
                // A matched card is finished and gets output flattened to one line and cut to 4000
                // characters.
                if (card != null) {
                    card.finish(true, null);
                    card.appendOutput(abbrev(ev.content(), 4000));
                } else {
                    append(new Views.Notice(theme, "info", ev.tool() + " → " + abbrev(ev.content(), 400)));
                }
                dirty = true;
            }
            case "todo" -> {
                Object items = ev.data() == null ? null : ev.data().get("items");
                List<String> lines = new ArrayList<>();
                if (items instanceof List<?> l) {
                    for (Object o : l) {
                        lines.add(String.valueOf(o));
                    }
                }
                todo.set(lines);
                dirty = true;
            }
            case "info" -> {
                // Blank info content adds nothing but still redraws.
                if (ev.content() != null && !ev.content().isBlank()) {
                    append(new Views.Notice(theme, "info", ev.content()));
                }
                dirty = true;
            }
            case "error" -> {
                append(new Views.Notice(theme, "error", String.valueOf(ev.content())));
                dirty = true;
            }
            case "final" -> {
                // The final content is added only when no card is open, so text already streamed
                // as tokens is not shown twice.
                if (ev.content() != null && !ev.content().isBlank() && !assistantOpen()) {
                    // 正文卡片已打开时内容已由 token 渲染；否则在此补发最终内容
                    assistant().appendText(ev.content());
                }
                // The final event always closes the assistant card.
                settleAssistant();
                dirty = true;
            }
            default -> {
            }
        }
    }

    private void onTurnDone(Agent.Result r) {
        // Settling first closes a card still open if the turn ended without a final event.
        settleAssistant();
        running = false;
        queuedCount = 0;
        status.setQueued(0);
        status.setState("ready");
        // Usage comes from the result plus the client's last prompt token count.
        status.setUsage(r.promptTokens(), r.completionTokens(), llm.lastPromptTokens());
        if (r.error() != null && !r.error().isBlank()) {
            append(new Views.Notice(theme, "error", abbrev(r.error(), 600)));
        }
        if (r.rejectedTools() > 0) {
            append(new Views.Notice(theme, "warn", "本轮有 " + r.rejectedTools() + " 次工具调用被拒绝"));
        }
        // Duration is shown in seconds, e.g. 1530 ms becomes 1.53s.
        append(new Views.Notice(theme, "info", "完成 · " + r.rounds() + " 轮 · "
                + (r.durationMs() / 1000.0) + "s · ↑" + r.promptTokens() + " ↓" + r.completionTokens()));
        dirty = true;
    }

    private boolean assistantOpen() {
        // All three must hold; a settled card or a cleared runningCardOpen makes the next text
        // open a new card.
        return runningCardOpen && liveAssistant != null && !liveAssistant.settled();
    }

    private Views.Assistant assistant() {
        // Lazily opens a card on first use and appends it to the transcript, so streamed text
        // always has a target.
        if (!assistantOpen()) {
            liveAssistant = new Views.Assistant(theme);
            runningCardOpen = true;
            append(liveAssistant);
        }
        return liveAssistant;
    }

    private void settleAssistant() {
        // Settles at most once and always clears runningCardOpen.
        if (liveAssistant != null && !liveAssistant.settled()) {
            liveAssistant.settle();
        }
        runningCardOpen = false;
    }

    private Views.ToolCard firstOpenCard(String tool) {
        // toolCards is in insertion order, so with two open cards for the same tool the older one
        // gets the first result.
        for (Views.ToolCard c : toolCards) {
            if (!c.finished() && c.name().equals(tool)) {
                return c;
            }
        }
        return null;
    }

    private void append(Comp c) {
        // Every transcript addition marks the frame dirty.
        transcript.add(c);
        invalidateStatus();
        dirty = true;
    }

    private void invalidateStatus() {
        dirty = true;
    }

    // ================= 模态 =================

    private void openApproval(ApprovalReq ar) {
        // The option ids are what decide and the allow-always check in handleKey compare against.
        List<Panels.Option> opts = new ArrayList<>();
        opts.add(new Panels.Option("allow-once", "允许一次", "执行本次 " + ar.tool() + " 调用"));
        opts.add(new Panels.Option("allow-always", "总是允许", "本会话内不再询问该工具的审批"));
        opts.add(new Panels.Option("reject-once", "拒绝", "跳过本次调用（模型会收到拒绝）"));
        // The body is the diff preview when one exists, otherwise the argument summary.
        questionPanel = new Panels.Question(theme, "工具审批 · " + ar.tool(),
                ar.preview() == null || ar.preview().isBlank() ? argsSummary(ar.args()) : ar.preview(),
                opts, false, false);
        // The future is kept so the key handler, drainEvents and shutdown can complete it.
        questionFuture = ar.answer();
        dirty = true;
    }

    private static boolean decide(Panels.Question q) {
        // Approval means either allow id was chosen; anything else is treated as rejection.
        List<String> ids = q.chosenIds();
        return ids.contains("allow-once") || ids.contains("allow-always");
    }

    private static String argsSummary(Map<String, Object> args) {
        // Null or empty arguments give an empty summary.
        if (args == null || args.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : args.entrySet()) {
            // One line per argument with values cut to 200 characters; strip removes the trailing
            // newline.
            sb.append(e.getKey()).append(": ").append(abbrev(String.valueOf(e.getValue()), 200)).append('\n');
        }
        return sb.toString().strip();
    }

    private void onModelsFetched(ModelsFetched mf) {
        // A fetch error becomes a notice and no panel opens.
        if (mf.error() != null) {
            append(new Views.Notice(theme, "error", "拉取模型列表失败：" + mf.error()));
            return;
        }
        List<Panels.Item> items = new ArrayList<>(mf.items());
        // An entry for the current model is added last; its value is the current name, so choosing
        // it sets the same model again.
        items.add(new Panels.Item("（当前）" + config.model, config.model, "保持不变"));
        // The title differs from the resume picker's, so a choice here is routed to
        // applySelection.
        selectPanel = new Panels.SelectList(theme, "选择模型", items);
        dirty = true;
    }

    private void applySelection(Panels.SelectList p, Panels.Item it) {
        // A blank value leaves the model unchanged.
        if (it.value() == null || it.value().isBlank()) {
            return; // 空值：保持不变
        }
        // The shared config object is changed in place, and the status line is updated to match.
        config.model = it.value();
        status.setModel(config.model);
        append(new Views.Notice(theme, "info", "已切换模型 → " + config.model));
        dirty = true;
    }

    // ================= 命令 =================

    private void runCommand(String cmd) {
        // At most three parts: "/checkpoint rollback 3" gives command, sub-command and number,
        // while "/model a b" uses only "a" as the model.
        String[] parts = cmd.split("\\s+", 3);
        switch (parts[0]) {
            // The flag is picked up by the run loop after this key returns.
            case "/exit", "/quit" -> exitRequested = true;
            case "/help" -> append(new Views.Context(theme, "快捷键与命令", HELP_TEXT, false));
            case "/clear" -> {
                // Without a session store the new id is "adhoc-" plus the current millisecond
                // time.
                String fresh = store != null ? store.newId() : ("adhoc-" + System.currentTimeMillis());
                sessionId = fresh;
                checkpoints = new Checkpoints(config.configDir().resolve("sessions").resolve(fresh));
                transcript.clear();
                toolCards.clear();
                todo.set(List.of());
                header.setSessionId(fresh);
                append(new Views.Notice(theme, "info", "已开新会话 " + fresh));
            }
            case "/details" -> cycleToolCards();
            case "/status" -> append(new Views.Context(theme, "状态", statusText(), false));
            case "/model" -> {
                // A named model is set directly without fetching the list.
                if (parts.length >= 2) {
                    config.model = parts[1];
                    status.setModel(config.model);
                    append(new Views.Notice(theme, "info", "已切模型 → " + config.model));
                } else {
                    append(new Views.Notice(theme, "info", "拉取模型列表…"));
                    // 在后台线程拉取，结果经事件队列回到 UI 线程
                    new Thread(() -> {
                        try {
                            List<ModelsClient.ModelInfo> list = ModelsClient.list(config.baseUrl, config.apiKey);
                            List<Panels.Item> items = new ArrayList<>();
                            for (ModelsClient.ModelInfo mi : list) {
                                items.add(new Panels.Item(mi.id(), mi.id(), mi.ownedBy()));
                            }
                            uiEvents.add(new ModelsFetched(items, null));
                        } catch (Exception ex) {
                            uiEvents.add(new ModelsFetched(List.of(), String.valueOf(ex.getMessage())));
                        }
                    }, "moe-tui-models").start();
                }
            }
            case "/session" -> append(new Views.Notice(theme, "info", "会话 " + sessionId));
            case "/resume" -> openResumePicker();
            case "/checkpoint" -> {
                // /checkpoint with no sub-command lists checkpoints.
                String sub = parts.length < 2 ? "list" : parts[1];
                if ("list".equals(sub) || "ls".equals(sub)) {
                    List<Checkpoints.Entry> all = checkpoints.list();
                    if (all.isEmpty()) {
                        append(new Views.Notice(theme, "info", "（还没有检查点——写文件工具执行前会自动创建）"));
                    }
                    // Listed newest first, one notice per checkpoint.
                    for (int i = all.size() - 1; i >= 0; i--) {
                        Checkpoints.Entry e = all.get(i);
                        append(new Views.Notice(theme, "info", "#" + e.seq() + "  " + e.tool()
                                + "  " + e.at() + "  " + abbrev(e.paths().toString(), 90)));
                    }
                } else if ("rollback".equals(sub) && parts.length >= 3) {
                    try {
                        // A non-numeric sequence number shows the usage message.
                        int seq = Integer.parseInt(parts[2].trim());
                        // A null result means no checkpoint with that number exists.
                        String result = checkpoints.rollback(seq);
                        append(result == null
                                ? new Views.Notice(theme, "error", "没有 #" + seq + " 检查点（/checkpoint list 查看）")
                                : new Views.Notice(theme, "info", result));
                    } catch (NumberFormatException ex) {
                        append(new Views.Notice(theme, "error", "用法：/checkpoint rollback <序号>"));
                    }
                } else {
                    // Any other sub-command, or rollback without a number, shows usage.
                    append(new Views.Notice(theme, "info", "用法：/checkpoint list | /checkpoint rollback <序号>"));
                }
            }
            // Unknown commands get a warning; nothing is sent to the model.
            default -> append(new Views.Notice(theme, "warn", "未知命令 " + parts[0] + "（/help 查看）"));
        }
        dirty = true;
    }

    private void openResumePicker() {
        // A null store means sessions are not persisted, so there is nothing to resume.
        if (store == null) {
            append(new Views.Notice(theme, "warn", "当前未启用会话持久化（MOE_CODING_NO_SESSION），无法恢复历史会话"));
            return;
        }
        List<SessionStore.SessionMeta> all = store.list();
        if (all.isEmpty()) {
            append(new Views.Notice(theme, "info", "没有可恢复的历史会话"));
            return;
        }
        List<Panels.Item> items = new ArrayList<>();
        int shown = 0;
        for (SessionStore.SessionMeta m : all) {
            // shown++ is compared before incrementing, so the panel holds at most the first 30
            // sessions in list order.
            if (shown++ >= 30) {
                break; // 单面板最多 30 条
            }
            // A missing or blank title is shown as a placeholder; the item value is the session id
            // that resumeSession loads.
            String title = m.title() == null || m.title().isBlank() ? "(无标题)" : m.title();
            String desc = m.messages() + " 条消息";
            items.add(new Panels.Item(title, m.id(), desc));
        }
        // This title is the string handleKey matches to call resumeSession.
        selectPanel = new Panels.SelectList(theme, "恢复会话", items);
        dirty = true;
    }

    private void resumeSession(String id) {
        // Only reachable from the picker, which is opened only when store is non-null.
        SessionStore.LoadedSession loaded = store.load(id);
        if (loaded == null) {
            append(new Views.Notice(theme, "error", "会话载入失败：" + id));
            return;
        }
        // The session id, checkpoint directory and header switch before the old transcript is
        // cleared.
        sessionId = id;
        checkpoints = new Checkpoints(config.configDir().resolve("sessions").resolve(id));
        header.setSessionId(id);
        transcript.clear();
        toolCards.clear();
        todo.set(List.of());
        append(new Views.Notice(theme, "info", "已恢复会话 " + id
                + "（" + loaded.messages.size() + " 条历史消息）"));
        // 把历史消息渲染为结构化卡片
        for (Map<String, Object> m : loaded.messages) {
            // Each stored message is rebuilt as a card; content that is not a String is treated as
            // empty.
            String role = String.valueOf(m.get("role"));
            Object content = m.get("content");
            String text = content instanceof String t ? t : "";
            // Blank user messages are skipped.
            if ("user".equals(role) && !text.isBlank()) {
                transcript.add(new Views.Message(theme, "You", text));
            } else if ("assistant".equals(role)) {
                if (!text.isBlank()) {
                    transcript.add(new Views.Message(theme, "Assistant", text));
                }
                // Each recorded tool call becomes one notice naming its function, with a missing
                // name shown as empty text.
                if (m.get("tool_calls") instanceof List<?> calls) {
                    for (Object c : calls) {
                        Map<String, Object> cm = c instanceof Map<?, ?> mm ? castMap(mm) : null;
                        String name = cm == null || !(cm.get("function") instanceof Map<?, ?> fn) ? null
                                : String.valueOf(fn.get("name"));
                        transcript.add(new Views.Notice(theme, "info",
                                "历史工具调用 " + abbrev(name, 80)));
                    }
                }
            }
        }
        // The resumed view starts at the bottom of the history.
        scrollOffset = 0;
        dirty = true;
    }

    private String statusText() {
        // Builds a multi-line snapshot of session, model, directory, permission mode, provider,
        // endpoint, transcript size and state.
        StringBuilder sb = new StringBuilder();
        sb.append("会话: ").append(sessionId).append('\n');
        sb.append("模型: ").append(config.model).append('\n');
        sb.append("工作目录: ").append(config.workdirPath()).append('\n');
        sb.append("权限模式: ").append(tools.gate().mode()).append('\n');
        sb.append("提供商: ").append(config.providerDisplay()).append('\n');
        sb.append("baseUrl: ").append(config.baseUrl).append('\n');
        // The count is the number of transcript components, not of messages.
        sb.append("事件数: ").append(transcript.size()).append('\n');
        sb.append("状态: ").append(status.state());
        return sb.toString();
    }

    /**
     * Shown by /help as a context block in the transcript.
     */
    private static final String HELP_TEXT = """
        快捷键：
          Enter 提交 · Alt+Enter / Shift+Enter 换行 · ↑↓ 历史（多行时移动光标）
          Ctrl+A/E 行首/行尾 · Ctrl+K/U/W 删到行尾/行首/删词 · Alt+←/→ 按词移动
          PgUp/PgDn 滚动转录 · Ctrl+O 工具卡三态（折叠→展开→隐藏）
          Ctrl+R 推理块收起/展开 · Ctrl+L 重绘 · Esc 取消运行 · Ctrl+C 运行中取消/清空/连按退出 · Ctrl+D 退出
        命令：
          /help 本帮助 · /clear 新会话 · /model [名称] 查看或切换模型 · /details 工具卡三态
          /status 会话状态 · /session 显示会话 id · /exit 退出
          /checkpoint list 列出文件检查点 · /checkpoint rollback <N> 回滚 #N 的文件状态（仅文件）""";

    /**
     * Unchecked cast used for Map values pulled from untyped event and session data.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> m) {
        return (Map<String, Object>) m;
    }

    private static String abbrev(String s, int max) {
        // Null gives an empty string; newlines become spaces, then the text is cut with an
        // ellipsis, e.g. "abcdefg" at max 5 gives "abcde…".
        if (s == null) {
            return "";
        }
        String t = s.replace('\n', ' ');
        return t.length() <= max ? t : t.substring(0, max) + "…";
    }

    // ================= 渲染 =================

    private int bodyRows() {
        int editorLines = editor.render(term.cols()).lines().size();
        int panelLines = panelHeight();
        return Math.max(1, term.rows() - 3 - 1 - editorLines - panelLines - todo.height(term.cols()));
    }

    /**
     * Returns the rows taken below the status line by the completion list or an open modal.
     */
    private int panelHeight() {
        // Same condition as composeFrame: an open modal is drawn instead of the autocomplete list.
        if (autocompleteActive() && questionPanel == null && selectPanel == null) {
            // Two extra rows: the separator drawn above the list and the hint line.
            return Math.min(8, acCandidates.size()) + 2;
        }
        // Panels render at least 20 columns wide, as in composeFrame.
        int w = Math.max(20, term.cols() - 4);
        // One extra row for the separator drawn above the panel.
        if (questionPanel != null) {
            return questionPanel.render(w).size() + 1;
        }
        if (selectPanel != null) {
            return selectPanel.render(w).size() + 1;
        }
        return 0;
    }

    /** 渲染整块屏幕帧（行表），供全量绘制与差分比对复用。 */
    private List<String> composeFrame(int w, int h) {
        // The header comes first and its real height is used, unlike the fixed estimate in
        // bodyRows.
        List<String> lines = new ArrayList<>(header.render(w));
        int editorLines = editor.render(w).lines().size();
        int panelLines = panelHeight();
        int todoLines = todo.height(w);
        // Whatever rows remain go to the transcript, at least one; e.g. h 40, header 3, editor 2
        // and nothing else leave 34.
        int bodyRows = Math.max(1, h - lines.size() - 1 - editorLines - panelLines - todoLines);
        // 转录：末尾跟随 + scrollOffset 手动上滑
        List<String> body = new ArrayList<>();
        for (Comp c : transcript) {
            body.addAll(c.render(w));
        }
        // Every component is rendered on every frame, and scrolling is applied to the combined
        // list of lines.
        int total = body.size();
        // Clamps the offset to the scrollable range, e.g. 100 lines in 34 rows allow at most 66.
        int maxOffset = Math.max(0, total - bodyRows);
        if (scrollOffset > maxOffset) {
            scrollOffset = maxOffset;
        }
        int end = Math.max(0, total - scrollOffset);
        int start = Math.max(0, end - bodyRows);
        List<String> view = new ArrayList<>(body.subList(start, end));
        // Short content is padded with blank rows at the top so it stays next to the editor.
        while (view.size() < bodyRows) {
            view.add(0, ""); // 内容不足 body 高度时底部对齐（最新内容贴近输入框）
        }
        lines.addAll(view);
        lines.addAll(todo.render(w));
        lines.add(status.render(w, theme));
        // The autocomplete list is drawn only when no modal is open; panelHeight uses the same
        // guard, so the two must stay consistent.
        if (autocompleteActive() && questionPanel == null && selectPanel == null) {
            lines.add(theme.dim("─".repeat(w)));
            int max = Math.min(8, acCandidates.size());
            // Keeps the highlight near the middle of up to eight rows, e.g. 20 candidates with
            // cursor 12 show entries 8 to 15.
            int acFrom = Math.max(0, Math.min(acCursor - max / 2, acCandidates.size() - max));
            for (int i = acFrom; i < acFrom + max; i++) {
                String path = acCandidates.get(i);
                lines.add(i == acCursor
                        ? theme.selected(Width.truncate("❯ " + FileIndex.mention(path), w))
                        : Width.truncate("  " + FileIndex.mention(path), w));
            }
            lines.add(theme.dim("Tab/Enter 接受 · ↑↓ 选择 · Esc 关闭（只插入路径引用，内容由模型按需读取）"));
        } else if (panelLines > 0) {
            // Modal content is indented two columns under a dim separator.
            int inner = Math.max(20, w - 4);
            List<String> pl = questionPanel != null ? questionPanel.render(inner) : selectPanel.render(inner);
            lines.add(theme.dim("─".repeat(w)));
            for (String l : pl) {
                lines.add("  " + l);
            }
        }
        // The editor is added last so it sits at the bottom, which paint relies on when placing
        // the cursor.
        lines.addAll(editor.render(w).lines());
        // If the pieces overflow the screen, rows are dropped from the top so the editor and
        // status line stay visible.
        if (lines.size() > h) {
            // 极小终端兜底：裁掉溢出的顶部行
            lines = new ArrayList<>(lines.subList(lines.size() - h, lines.size()));
        }
        return lines;
    }

    private void paint() {
        // Size is floored at 1 so a terminal reporting zero still gets a frame.
        int w = Math.max(1, term.cols());
        int h = Math.max(1, term.rows());
        List<String> frame = composeFrame(w, h);
        StringBuilder sb = new StringBuilder();
        // This opening sequence is paired with the closing one written after the last row.
        sb.append("\u001b[?2026h");
        for (int i = 0; i < h; i++) {
            String line = i < frame.size() ? frame.get(i) : "";
            String prev = prevFrame != null && i < prevFrame.length ? prevFrame[i] : null;
            // A changed row is written by moving to its first column, printing the line and
            // erasing the rest of that row.
            if (repaintAll || !line.equals(prev)) {
                sb.append("\u001b[").append(i + 1).append(";1H").append(line).append("\u001b[K");
            }
        }
        // 硬件光标放回编辑器插入点 + 可见（prompt 输入位置）
        if (questionPanel == null && selectPanel == null) {
            // The cursor is placed in the editor only when no modal is open.
            Editor.Render er = editor.render(w);
            // The editor occupies the last rows, so its top is the height minus its line count.
            int editorTop = h - er.lines().size(); // 编辑器按底部对齐
            // Row and column are clamped to the screen, so a long line cannot push the cursor
            // outside it.
            int row = Math.min(h - 1, Math.max(0, editorTop + er.cursorRow()));
            int col = 1 + Math.min(Math.max(0, w - 1), er.cursorCol());
            sb.append("\u001b[").append(row + 1).append(';').append(col).append("H\u001b[?25h");
        } else {
            sb.append("\u001b[?25l"); // 模态面板期间隐藏光标
        }
        sb.append("\u001b[?2026l");
        // The whole frame goes out in a single write.
        term.write(sb.toString());
        // The snapshot is what the next paint compares each row against.
        prevFrame = frame.toArray(new String[0]);
        repaintAll = false;
        dirty = false;
    }

}
