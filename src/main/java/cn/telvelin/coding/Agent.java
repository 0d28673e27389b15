/*
 * Runs one agent task as a bounded loop: it builds or resumes a message history headed by a system
 * prompt, then each round asks the LLM, runs any requested tool calls concurrently through a
 * ToolBatch and appends their results. The loop ends when the model replies without tool calls,
 * rounds run out, tool rounds keep failing, an external halt is signalled, or an error escapes.
 * Approver, halt checker and hooks are set through setters and read during run, while injectInput
 * feeds a queue that each round drains. Every event is both collected for the Result and pushed to
 * the sink. Session writes use a basePersisted index marking the first message not yet stored, so
 * each persistFrom appends only the new tail.
 */
package cn.telvelin.coding;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * 智能体引擎：for 主循环（带最大轮次 + 重复护栏 + 结构化事件 + 可取消 + 可注入输入 +
 * 持久化会话）。
 *
 * <p>事件流会被完整收集进 {@link Result#events()}，同时经 {@link EventSink} 即时回调。
 */
public final class Agent {
    /**
     * Supplies round limit, repeat and stall thresholds, token budget, tool concurrency, timeouts,
     * model name and workdir for every run.
     */
    private final Config config;
    private final LlmClient llm;
    private final Tools tools;
    private final SessionStore store;
    private final EventSink sink;
    /**
     * Unbounded thread-safe queue filled by injectInput and emptied by drain at the start of each
     * round.
     */
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    /** 可选的权限审批器。非 null 时，每个工具执行前调用它询问放行/拒绝；
     *  null 时不询问，工具直接执行。 */
    private ToolApprover approver;

    /** 可选外部取消查询器。非 null 时，主循环每轮开头检查：为 true
     *  则立即返回（status 0、answer="（已被外部取消）"，不再调 LLM）。
     *  null 时不检查。经 {@link #setHaltChecker} 注入。 */
    private BooleanSupplier haltChecker;

    /** 钩子编排：PreToolUse 于 approver 之前运行（可拒绝或注入附注），PostToolUse
     *  于执行后运行（反馈追加到工具消息）。默认 {@link Hooks#empty()}（no-op），
     *  经 {@link #setHooks} 注入。 */
    private Hooks hooks = Hooks.empty();

    /** 供显示端消费的结构化事件。 */
    public record Event(String type, String content, String tool, Map<String, Object> data) {
        /**
         * Copies the fields into an ordered map and skips null ones; data entries go in last, so a
         * data key named type, content or tool would overwrite the field put before it.
         */
        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", type);
            if (content != null) m.put("content", content);
            if (tool != null) m.put("tool", tool);
            if (data != null) m.putAll(data);
            return m;
        }
    }

    /** 事件回调：引擎产生事件时即时调用。 */
    @FunctionalInterface
    public interface EventSink {
        /**
         * Called once for every event, right after the engine adds that event to its own list.
         */
        void emit(Event e);
    }

    /**
     * 权限审批器：对每个工具执行请求同步询问。返回 null=放行；返回非空串=拒绝理由
     * （作为工具结果喂回模型）。审批器抛出异常时按拒绝处理。
     */
    @FunctionalInterface
    public interface ToolApprover {
        /** 返回 null=放行；返回非空串=拒绝理由。 */
        String approve(String toolName, Map<String, Object> args);
    }

    /** 设置权限审批器（null=不接管，工具直接执行）。 */
    public void setToolApprover(ToolApprover approver) {
        this.approver = approver;
    }

    /** 外部取消查询器：每轮检查，为 true 即停止。 */
    public void setHaltChecker(BooleanSupplier haltChecker) {
        this.haltChecker = haltChecker;
    }

    /** 注入钩子编排器（null=no-op）。 */
    public void setHooks(Hooks hooks) {
        // Normalising null to the empty hooks lets run call hooks.isEmpty() without a null check.
        this.hooks = hooks == null ? Hooks.empty() : hooks;
    }

    /**
     * store and sink may be null; run then skips persistence and callbacks.
     */
    public Agent(Config config, LlmClient llm, Tools tools, SessionStore store, EventSink sink) {
        this.config = config;
        this.llm = llm;
        this.tools = tools;
        this.store = store;
        this.sink = sink;
    }

    /** 一次 run 所需的入参。 */
    public record Request(String task, String sessionId) {
    }

    /** 一次 run 的全部结果：状态 + 终态 + 事件流 + token 用量 + 是否耗尽轮次。 */
    public record Result(int status, String answer, String error, String model,
                         long durationMs, int rounds, int promptTokens,
                         int completionTokens, List<Event> events,
                         int rejectedTools, boolean exhausted) {
    }

    /**
     * Returns OK for a final answer or an external halt, MODEL when the LLM call throws,
     * TOOL_REJECTED after a stall, TIMEOUT when rounds run out and INTERNAL for any other
     * throwable.
     */
    public Result run(Request req) {
        long t0 = System.nanoTime();
        List<Event> events = new ArrayList<>();
        List<Map<String, Object>> messages = new ArrayList<>();
        // Built fresh from config and skills; on resume it is replaced by the stored prompt.
        String systemPrompt = Tools.systemPrompt(config, tools.skills());

        String sessionId = req.sessionId();
        int basePersisted = 0;
        boolean isNewSession = false;
        // Resumes only when an id was given, a store exists and the store reports the session;
        // every other case starts a new session.
        if (sessionId != null && store != null && store.exists(sessionId)) {
            SessionStore.LoadedSession loaded = store.load(sessionId);
            // A null load or an empty history falls to the new-session branch below.
            if (loaded != null && !loaded.messages.isEmpty()) {
                messages.addAll(loaded.messages);
                // 沿用首次落盘的 system；若落盘块不含 agent 档案段落，则补拼当前档案
                // （见 resumeSystemPrompt）。
                if (loaded.systemPrompt != null && !loaded.systemPrompt.isBlank()) {
                    systemPrompt = resumeSystemPrompt(loaded.systemPrompt, config);
                }
                // basePersisted is taken before the new task is appended (and moved past a
                // re-inserted system message), so the later persistFrom writes only the new user
                // task plus what follows, not the loaded history again.
                basePersisted = messages.size();
                // system 永远放最前；若 loaded.messages[0] 已是 system 则替换
                if (messages.isEmpty() || !"system".equals(messages.get(0).get("role"))) {
                    // Inserting at 0 shifts the loaded history by one, so basePersisted is raised
                    // to keep pointing after it: 4 loaded messages give 4, then 5, and the task
                    // added at index 5 is the first one written later.
                    messages.add(0, msg("system", systemPrompt));
                    basePersisted++;
                } else {
                    // Replacing in place keeps the list size, so basePersisted stays valid.
                    messages.set(0, msg("system", systemPrompt));
                }
                // A blank task adds no user message, so the round runs on the history plus any
                // queued input.
                if (req.task() != null && !req.task().isBlank()) {
                    messages.add(msg("user", req.task()));
                }
            } else {
                // session 存在但无可加载的消息，按新会话处理
                isNewSession = true;
                createSession(sessionId, systemPrompt, req.task(), messages);
            }
        } else {
            // 没传 session 或文件不存在：作为新会话开启
            isNewSession = true;
            // A new id is drawn only when none was passed; a passed id whose session is missing is
            // created under that same id.
            if (sessionId == null && store != null) sessionId = store.newId();
            createSession(sessionId, systemPrompt, req.task(), messages);
        }
        // A new session writes its system and task messages at once, so they are stored even if
        // the first LLM call fails.
        if (store != null && sessionId != null && isNewSession) {
            persistFrom(messages, basePersisted, sessionId);
            basePersisted = messages.size();
        }

        // 注入会话标识供 todo_write 使用；待办视图非空时追加到系统提示并同步替换 messages[0]。
        if (tools != null) {
            tools.setSessionId(sessionId);
            String todo = tools.todoBlock();
            if (!todo.isBlank()) {
                systemPrompt = systemPrompt + "\n" + todo;
                if (!messages.isEmpty() && "system".equals(messages.get(0).get("role"))) {
                    messages.set(0, msg("system", systemPrompt));
                }
            }
        }

        // Declared outside the try so an unexpected error still reports the round reached and the
        // rejections counted so far.
        int round = 0, rejected = 0;
        // Try-with-resources closes the batch on every return, including the catch path.
        try (ToolBatch batch = new ToolBatch(config.toolConcurrency, config.parallelWrites, config.toolTimeoutSec)) {
            // A threshold of 1 or less disables the repeat guard entirely.
            Guard guard = config.repeatThreshold > 1
                    ? new Guard(config.repeatThreshold, config.repeatThreshold) : null;
            int maxRounds = config.maxTurns;

            // 连续全失败熔断：连续 stallThreshold 轮工具调用全部被拒/失败时停手并给出诊断；
            // 成功一轮即清零。
            int stallStreak = 0;
            // 最近一轮 LLM 调用的 token 用量。
            int lastPrompt = 0, lastComp = 0;

            // With maxTurns of 0 or less the loop body never runs and the exhausted result is
            // returned with rounds equal to maxTurns.
            for (round = 1; round <= maxRounds; round++) {
                // 外部取消：每轮开头检查，不再调 LLM，直接返回。
                if (haltChecker != null && haltChecker.getAsBoolean()) {
                    String cancelled = "（已被外部取消）";
                    finalEvent(events, cancelled);
                    // Reports round - 1 because this round made no LLM call: a halt seen at the
                    // start of round 3 reports 2 rounds. Queued input stays undrained.
                    return finish(t0, ExitCodes.OK, cancelled, null, config.model, round - 1, lastPrompt, lastComp, events, rejected, false);
                }
                // All queued inputs become one user message, joined with newlines and trimmed.
                String drained = drain();
                if (drained != null && !drained.isBlank()) messages.add(msg("user", drained));

                // The client's last reported prompt size is passed as a hint to the estimate.
                int est = Compactor.estimateTokens(messages, llm.lastPromptTokens());
                // Counted before compaction, which may shrink the list, so the unpersisted tail
                // can be located again afterwards.
                int unpersisted = messages.size() - basePersisted;
                // Compaction runs only above the token budget, and the LLM summary callback is
                // passed only when summaryCompaction is on.
                Compactor.Stats stats = est <= config.tokenBudget() ? null : Compactor.compact(messages, config, sessionId,
                            config.summaryCompaction ? this::summarizeForCompaction : null);
                // 什么都没释放的压缩既不报告也不记录
                if (stats != null && stats.compacted()) {
                    info(events, "context 压缩：释放 " + stats.freedChars() + " 字符，" +
                            stats.referencesWritten() + " 个引用落盘（active=" + stats.activeMessages() +
                            "，faded=" + stats.fadedMessages() +
                            (stats.summarized() > 0 ? "；已生成 LLM 摘要替换 " + stats.summarized() + " 条旧消息" : "") + "）");
                    // 压缩记录也落盘：续开的会话需要知道哪部分已被换成引用占位符
                    if (store != null && sessionId != null) {
                        store.appendCompaction(sessionId, stats);
                        // 若本次压缩生成了摘要消息，也要落盘
                        if (stats.summaryMessage() != null) {
                            // For example, 12 messages after compaction with 3 unpersisted sets
                            // basePersisted to 9; the floor of 2 keeps the system and summary
                            // messages from being written again.
                            store.appendMessage(sessionId, stats.summaryMessage());
                            // Only the summary is appended here; the messages not yet persisted
                            // are still the tail after it (system and summary stay at 0 and 1),
                            // so persistFrom writes them later.
                            basePersisted = Math.max(2, messages.size() - unpersisted);
                        }
                    }
                }

                // The flag changes only the status text; the LLM call below is the same either
                // way.
                if (config.thinking) {
                    thinking(events, "（thinking 已启用）第 " + round + " 轮：正在分析任务与上下文");
                } else {
                    thinking(events, "第 " + round + " 轮：思考中");
                }

                LlmClient.ChatResult res;
                try {
                    // Streaming deltas are turned into events as they arrive, and the tool schemas
                    // are offered every round.
                    res = llm.chatStream(messages, tools.schemas(), (kind, text) -> {
                        // reasoning（思考过程）走独立 delta 事件；其余 token 走原路径。
                        if ("reasoning".equals(kind)) reasoningTokenEvent(events, text);
                        else tokenEvent(events, text);
                    });
                } catch (Exception e) {
                    error(events, e.getMessage());
                    // The failing round is counted in rounds.
                    return finish(t0, ExitCodes.MODEL, null, e.getMessage(), config.model, round, lastPrompt, lastComp, events, rejected, false);
                }
                lastPrompt = res.promptTokens();
                lastComp = res.completionTokens();
                if (store != null && sessionId != null) {
                    // Usage is recorded per round, before the reply is inspected.
                    store.appendUsage(sessionId, res.promptTokens(), res.completionTokens());
                }

                // A reply with no tool calls ends the run; null content becomes an empty answer.
                if (!res.hasTools()) {
                    String answer = res.content() == null ? "" : res.content();
                    finalEvent(events, answer);
                    // 最终回答进历史并落盘：续接会话的下一轮能看到它
                    messages.add(msg("assistant", answer));
                    if (store != null && sessionId != null) {
                        // Writes the final answer together with anything added since the last
                        // write, such as drained input.
                        persistFrom(messages, basePersisted, sessionId);
                        basePersisted = messages.size();
                    }
                    return finish(t0, ExitCodes.OK, answer, null, config.model, round, lastPrompt, lastComp, events, rejected, false);
                }

                // 助手轮落地（OpenAI wire 形态）
                List<LlmClient.ToolCall> calls = res.toolCalls();
                // The assistant message listing every call is added before any tool result, so
                // each tool message follows the call whose id it carries.
                List<Map<String, Object>> tcs = new ArrayList<>();
                for (LlmClient.ToolCall tc : calls) tcs.add(openAiToolCall(tc));
                messages.add(assistantMsg(res.content(), tcs));

                // Tool events for the whole round are emitted before any tool runs.
                for (LlmClient.ToolCall tc : calls) toolEvent(events, tc.name(), tc.args());
                List<String> reminders = new ArrayList<>();

                // 并发执行整轮工具，事件与消息按调用顺序提交。
                List<ToolBatch.Item> items = new ArrayList<>(calls.size());
                // 每槽的 PreToolUse 附注 + 是否真正执行过（控制 PostToolUse 是否跑）。
                String[] preNotes = new String[calls.size()];
                // Set from inside the batch lambdas and read only after batch.run returns.
                boolean[] executed = new boolean[calls.size()];
                for (int ci = 0; ci < calls.size(); ci++) {
                    LlmClient.ToolCall tc = calls.get(ci);
                    // An effectively final copy of the index for the lambda to capture.
                    int idx = ci;
                    if (guard != null) {
                        // The guard sees every call, including ones that are later denied.
                        Guard.Verdict v = guard.observe(tc.name(), tc.args());
                        if (v.remind()) reminders.add(v.message());
                    }
                    // 硬权限规则：permissions.json 的 deny 是硬拒绝，不随模式放行；
                    // 置于 PreToolUse 钩子之前。
                    String denial = null;
                    // A deny rule wins over everything; when it matches, the hooks and the
                    // approver are not consulted.
                    if (tools != null && tools.rulesDenied(tc.name(), tc.args())) {
                        denial = "[denied] 权限规则(deny)拒绝: " + tc.name()
                                + "（permissions.json 硬边界，不随模式放行）";
                    }
                    // PreToolUse：可拒绝（优先于 approver）/ 可注入附注 / 可放行。
                    if (denial == null && !hooks.isEmpty()) {
                        Hooks.PreVerdict pv;
                        try {
                            pv = hooks.runPre(tc.name(), tc.args(),
                                    config.workdirPath(), sessionId);
                        } catch (Throwable t) {
                            // 钩子异常按拒绝处理，不拖垮本轮工具批次
                            pv = new Hooks.PreVerdict(true,
                                    "PreToolUse 钩子执行异常: " + t.getClass().getSimpleName(), "");
                        }
                        // A block becomes the denial text, with the reason appended only when it
                        // is non-blank.
                        if (pv.blocked()) {
                            denial = "[hook] PreToolUse 拒绝"
                                    + (pv.reason() == null || pv.reason().isBlank() ? "" : ": " + pv.reason());
                        } else if (pv.note() != null && !pv.note().isBlank()) {
                            preNotes[ci] = pv.note();
                        }
                    }
                    // 权限审批：注入了 approver 且未被规则预授权时才询问；denial 非空=拒绝，
                    // 工具不执行（由 ToolBatch 以 rejected 计数）。
                    if (denial == null && approver != null
                            && (tools == null || !tools.rulePreauthorized(tc.name(), tc.args()))) {
                        try {
                            // Reached only when neither rules nor hooks denied and the call is not
                            // preauthorised by a rule; preauthorised calls still passed the deny
                            // check and the hooks.
                            denial = approver.approve(tc.name(), tc.args());
                        } catch (Throwable t) {
                            // 审批器异常一律按拒绝计（安全侧）。
                            denial = "[denied] 工具审批钩子异常: " + t.getClass().getSimpleName()
                                    + (t.getMessage() == null ? "" : ": " + t.getMessage());
                        }
                    }
                    if (denial != null) {
                        // Denied items never run the tool; the lambda flags the slot as rejected
                        // and returns the denial as its output.
                        String d = denial;
                        items.add(new ToolBatch.Item(tc.name(), rej -> { rej[0] = true; return d; }));
                    } else {
                        // executed is set only after execute returns, so a throwing tool never
                        // triggers PostToolUse; the tool may also flag rejection itself through
                        // rej.
                        items.add(new ToolBatch.Item(tc.name(),
                                rej -> { String out = tools.execute(tc.name(), tc.args(), rej); executed[idx] = true; return out; }));
                    }
                }
                // Results are read by index below, assumed aligned with the order of items and
                // calls.
                List<ToolBatch.Result> results = batch.run(items);

                // 收集后按确定顺序提交 + 连续全失败检测
                boolean anySuccessThisRound = false;
                for (int i = 0; i < calls.size(); i++) {
                    LlmClient.ToolCall tc = calls.get(i);
                    ToolBatch.Result r = results.get(i);
                    // A single non-rejected result is enough to count the round as progress.
                    if (!r.rejected()) anySuccessThisRound = true;
                    String out = r.output();
                    // PostToolUse 仅对真实执行过的工具运行；PreToolUse 附注与钩子反馈
                    // 一并并入本条工具消息文本。
                    if (preNotes[i] != null) out = preNotes[i] + "\n" + out;
                    if (!hooks.isEmpty() && executed[i]) {
                        String fb;
                        try {
                            fb = hooks.runPost(tc.name(), tc.args(), out,
                                    config.workdirPath(), sessionId);
                        } catch (Throwable t) {
                            // A post-hook failure is ignored and leaves the output unchanged.
                            fb = null;
                        }
                        if (fb != null) out = out + "\n" + fb;
                    }
                    messages.add(toolMsg(tc.id(), out));
                    // Counts rejections across the whole run, not per round.
                    if (r.rejected()) rejected++;
                    // 成功执行 todo_write → 推送清单更新事件
                    if (!r.rejected() && "todo_write".equals(tc.name())) {
                        todoEvent(events, tools.todoItems());
                    }
                    if (guard != null) {
                        Guard.Verdict v = guard.observeResult(tc.name(), r.rejected());
                        if (v.remind()) reminders.add(v.message());
                    }
                    resultEvent(events, tc.name(), out, r.rejected());
                }
                // With stallThreshold 3, three consecutive rounds with every call rejected bring
                // the streak to 3; any successful round resets it to 0.
                if (anySuccessThisRound) stallStreak = 0; else stallStreak++;

                // 连续 stallThreshold 轮工具调用全部失败 → 停手，返回 status 4。
                if (config.stallThreshold > 0 && stallStreak >= config.stallThreshold && round < maxRounds) {
                    String blocked = "连续 " + stallStreak + " 轮所有工具调用均失败，任务无法推进，已停止重试。"
                            + "请检查环境/路径/权限或调整任务后重试。最后的错误：\n"
                            + lastToolError(messages);
                    error(events, blocked); // 说明停手原因
                    return finish(t0, ExitCodes.TOOL_REJECTED, blocked, null, config.model, round, lastPrompt, lastComp, events, rejected, false);
                }

                // Reminders go in as user messages after the tool results, so the model sees them
                // next round.
                for (String r : reminders) {
                    info(events, r);
                    messages.add(msg("user", r));
                }
                if (store != null && sessionId != null) {
                    // Each tool round writes its assistant turn, tool messages and reminders.
                    persistFrom(messages, basePersisted, sessionId);
                    basePersisted = messages.size();
                }
            }
            // Includes the last non-blank assistant text, or a placeholder when there is none.
            String partial = "已达轮次上限（" + maxRounds + "），任务未完成。最后输出：\n"
                    + lastAssistantText(messages);
            finalEvent(events, partial);
            // 轮次耗尽：status 5
            return finish(t0, ExitCodes.TIMEOUT, partial, null, config.model, maxRounds, lastPrompt, lastComp, events, rejected, true);
        } catch (Throwable t) {
            // Catches anything escaping compaction, hooks, tools or storage; LLM call failures
            // were already handled above.
            error(events, "内部错误: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            // In the catch block lastPrompt and lastComp are out of scope. Token fields fall back
            // to a fresh estimate and the client's last completion count.
            return finish(t0, ExitCodes.INTERNAL, null, t.getMessage(), config.model, round, estimatedPromptTokens(messages), lastCompletionTokens(), events, rejected, false);
        }
    }

    /**
     * resume 续开时的系统提示：落盘块原样返回；仅当当前配置有 agent 档案段落且落盘块
     * 不含档案段落时追加（幂等：已含则不重复）。
     */
    static String resumeSystemPrompt(String loadedPrompt, Config config) {
        // Appends the current profile tail only when it is non-empty and the stored prompt lacks
        // the profile marker, so resuming twice does not add it twice.
        String tail = Tools.profileTail(config);
        if (!tail.isEmpty() && !loadedPrompt.contains("【agent 档案")) {
            return loadedPrompt + tail;
        }
        return loadedPrompt;
    }

    /**
     * 压缩用 LLM 摘要：把 transcript 交给模型提炼为可继续任务的要点摘要；超时取
     * {@code summaryTimeoutSec}（至少 5 秒）。供 {@code Compactor.compact} 的摘要回调使用，
     * 异常直接向上抛。
     */
    private String summarizeForCompaction(String transcript) throws Exception {
        // A separate two-message request with no tools, so the summary call never touches the
        // running history.
        List<Map<String, Object>> req = new ArrayList<>();
        req.add(msg("system", "你是会话压缩器。把用户提供的对话历史提炼为继续任务所需的要点摘要：保留任务目标、已做的决定、"
                + "关键文件路径与命令、当前进度与下一步。直接输出摘要要点，不要寒暄。"));
        req.add(msg("user", Compactor.SUMMARY_MARKER + "\n" + transcript));
        // A configured timeout of 2 seconds becomes 5; the token cap bounds the summary length.
        LlmClient.ChatResult r = llm.chat(req, null,
                Duration.ofSeconds(Math.max(5, config.summaryTimeoutSec)), Compactor.SUMMARY_TOKEN_CAP);
        return r.content();
    }

    // ------------------------------------------------------------------
    // session 创建与持久化辅助
    // ------------------------------------------------------------------
    private void createSession(String sid, String systemPrompt, String task,
                               List<Map<String, Object>> messages) {
        // The store record is created only with both store and id, but the in-memory system and
        // task messages are always added.
        if (store != null && sid != null) {
            // workdir 非空时一并落盘
            store.create(sid, config.model, systemPrompt,
                    config.workdir != null && !config.workdir.isBlank() ? config.workdir : null);
        }
        messages.add(msg("system", systemPrompt));
        if (task != null && !task.isBlank()) messages.add(msg("user", task));
    }

    private void persistFrom(List<Map<String, Object>> messages, int from, String sessionId) {
        // A negative start is clamped to 0; a start at or past the end writes nothing.
        if (from < 0) from = 0;
        for (int i = from; i < messages.size(); i++) {
            store.appendMessage(sessionId, messages.get(i));
        }
    }

    /**
     * Polls until the queue is empty; it returns null when nothing was queued and a possibly blank
     * string otherwise, which run also skips.
     */
    private String drain() {
        StringBuilder sb = new StringBuilder();
        boolean any = false;
        while (true) {
            String s = input.poll();
            if (s == null) break;
            any = true;
            sb.append(s).append('\n');
        }
        return any ? sb.toString().trim() : null;
    }

    // ------------------------------------------------------------------
    // 内部事件发射（同时入 events 列表 + 回调）
    // ------------------------------------------------------------------
    private void info(List<Event> events, String s) {
        // Every helper adds the event to the run's list first and then forwards it to the sink.
        Event e = new Event("info", s, null, null);
        events.add(e); emit(e);
    }

    private void thinking(List<Event> events, String s) {
        Event e = new Event("thinking", s, null, null);
        events.add(e); emit(e);
    }

    private void tokenEvent(List<Event> events, String s) {
        Event e = new Event("token", s, null, null);
        events.add(e); emit(e);
    }

    /** 模型思考（reasoning）增量：type=thinking、data.delta=true。 */
    private void reasoningTokenEvent(List<Event> events, String s) {
        // Shares the type thinking with status messages but carries delta=true, while status
        // thinking events have no data.
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("delta", true);
        Event e = new Event("thinking", s, null, d);
        events.add(e); emit(e);
    }

    private void toolEvent(List<Event> events, String tool, Map<String, Object> args) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("args", args);
        Event e = new Event("tool", null, tool, d);
        events.add(e); emit(e);
    }

    private void resultEvent(List<Event> events, String tool, String result, boolean rejected) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("rejected", rejected);
        Event e = new Event("result", result, tool, d);
        events.add(e); emit(e);
    }

    private void finalEvent(List<Event> events, String answer) {
        Event e = new Event("final", answer, null, null);
        events.add(e); emit(e);
    }

    private void error(List<Event> events, String msg) {
        Event e = new Event("error", msg, null, null);
        events.add(e); emit(e);
    }


    /**
     * With no sink, events are only collected.
     */
    private void emit(Event e) { if (sink != null) sink.emit(e); }

    /** 成功 todo_write 后发出的待办更新事件。 */
    private void todoEvent(List<Event> events, List<Map<String, Object>> items) {
        Event e = todoEventOf(items);
        events.add(e); emit(e);
    }

    /** 构建待办快照事件（{type=todo, data.items}）。 */
    static Event todoEventOf(List<Map<String, Object>> items) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("items", items);
        return new Event("todo", null, "todo_write", d);
    }

    private Result finish(long t0, int status, String answer, String error, String model,
                          int rounds, int prompt, int comp, List<Event> events, int rejected, boolean exhausted) {
        // Elapsed time since run started, converted from nanoseconds to milliseconds.
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        return new Result(status, answer, error, model, ms, rounds, prompt, comp, events, rejected, exhausted);
    }

    private int estimatedPromptTokens(List<Map<String, Object>> messages) {
        // Used only by the catch path, where the per-round token counts are out of scope.
        return Compactor.estimateTokens(messages, llm.lastPromptTokens());
    }

    private int lastCompletionTokens() { return llm.lastCompletionTokens(); }

    private static String lastAssistantText(List<Map<String, Object>> messages) {
        // Scans backward; assistant turns with null or blank content, such as pure tool-call
        // turns, are skipped.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Map<String, Object> m = messages.get(i);
            if ("assistant".equals(m.get("role"))) {
                Object c = m.get("content");
                if (c instanceof String s && !s.isBlank()) return s;
            }
        }
        return "(无中间输出)";
    }

    /** 最后一条 tool 消息的（已 strip）内容，截断到 500 字符，作为停手诊断。 */
    private static String lastToolError(List<Map<String, Object>> messages) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            Map<String, Object> m = messages.get(i);
            if ("tool".equals(m.get("role"))) {
                Object c = m.get("content");
                if (c instanceof String s && !s.isBlank()) {
                    String t = s.strip();
                    // An 800-character output becomes its first 500 characters plus an ellipsis.
                    return t.length() > 500 ? t.substring(0, 500) + "…" : t;
                }
            }
        }
        return "(无工具错误详情)";
    }

    // ------------------------------------------------------------------
    // 消息构造辅助
    // ------------------------------------------------------------------

    private static Map<String, Object> msg(String role, String content) {
        // Insertion order keeps role before content in the serialized message.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("role", role);
        m.put("content", content);
        return m;
    }

    private static Map<String, Object> toolMsg(String id, String content) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("role", "tool");
        // Links this result to the matching id in the preceding assistant tool_calls.
        m.put("tool_call_id", id);
        m.put("content", content);
        return m;
    }

    /**
     * 助手轮消息：与 OpenAI wire 形态对齐，tool_calls 的 arguments 为 JSON 字串。
     */
    private static Map<String, Object> assistantMsg(String content, List<Map<String, Object>> toolCalls) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("role", "assistant");
        m.put("content", content);
        // tool_calls is always set; run uses this only for replies that have tool calls.
        m.put("tool_calls", toolCalls);
        return m;
    }

    /** 单个工具调用的 OpenAI wire 形态（arguments 为 JSON 字串）。 */
    private static Map<String, Object> openAiToolCall(LlmClient.ToolCall tc) {
        Map<String, Object> fn = new LinkedHashMap<>();
        fn.put("name", tc.name());
        // Arguments are serialized to a JSON string rather than nested as a map.
        fn.put("arguments", LlmClient.toJson(tc.args()));
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("id", tc.id());
        call.put("type", "function");
        call.put("function", fn);
        return call;
    }

    // ------------------------------------------------------------------
    // 外部注入
    // ------------------------------------------------------------------
    /** 中途投递的新输入，下一轮开头合并为一条 user 消息消费。 */
    public void injectInput(String s) {
        // Safe to call from another thread during run; the text is consumed at the next round
        // start, and a null argument throws NullPointerException from the queue.
        input.offer(s);
    }

}
