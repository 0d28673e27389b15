/*
 * Runs shell commands as background processes for one session and tracks them in a JSON table on
 * disk. Each start assigns the next "j<n>" id, launches the command through ProcessBridge with its
 * output redirected to a per-job log, appends a row to jobs.json and keeps the Process in the
 * in-memory live map. Every public method is synchronized, reads the table fresh from disk,
 * refreshes rows whose process has ended, and writes the table back only when something changed.
 * Rows without a live Process are judged by their stored pid, so their exit code stays unknown.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;
import cn.telvelin.coding.shell.ProcessBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 后台作业管理器：启动后台子进程并轮询其输出，不阻塞 agent 主循环。<br>
 *
 * <ul>
 *   <li>{@code run_bg}：经 shell 启动后台子进程，输出写入日志文件，立即返回作业 id；</li>
 *   <li>{@code job_list}：本会话作业表（id / 状态 / pid / 命令）；</li>
 *   <li>{@code job_output}：读日志尾部若干行 + 当前状态；</li>
 *   <li>{@code job_kill}：终止整个进程树（含子/孙进程），避免遗留孤儿进程。</li>
 * </ul><br>
 *
 * 落盘：作业表存为 {@code jobs.json}，每个作业的完整输出是 {@code jobs/<id>.log}。不在本进程内存中的作业
 * 按表中记录的 pid 判断存活与终止。
 */
public final class Jobs {

    /** 单次 job_output 读日志的最大字符数，超出只保留尾部。 */
    private static final int LOG_READ_MAX = 400_000;
    /** 未指定时默认读取的尾部行数。 */
    private static final int DEFAULT_TAIL_LINES = 100;

    /**
     * Supplies the session artifacts directory, the readOnly switch and the default working
     * directory.
     */
    private final Config config;
    /**
     * Selects the artifacts subdirectory, so two instances for the same session read and write the
     * same jobs.json.
     */
    private final String sessionId;

    public Jobs(Config config, String sessionId) {
        this.config = config;
        this.sessionId = sessionId;
    }

    private Path baseDir() { return config.sessionArtifactsDir(sessionId); }

    /** 本会话作业表文件。 */
    Path tableFile() { return baseDir().resolve("jobs.json"); }

    /** 作业 {@code id} 的日志文件路径。 */
    Path logFile(String id) { return baseDir().resolve("jobs").resolve(id + ".log"); }

    /** 启动后台作业，返回启动结果文本。 */
    public synchronized String start(String cmdline) {
        // With no cwd the process starts in config.workdirPath(); env is passed through as null.
        return startInternal(cmdline, "job", null, null, null, null);
    }

    /** 指定工作目录与环境变量启动作业。 */
    public synchronized String start(String cmdline, Path cwd, Map<String, String> env) {
        return startInternal(cmdline, "job", null, cwd, env, null);
    }

    /** 在 shell 命令前加上 argv 前缀（如沙箱包装器）启动作业。 */
    public synchronized String start(String cmdline, Path cwd, Map<String, String> env, List<String> argvPrefix) {
        // The prefix goes before the shell argv, e.g. prefix [w, --x] gives argv [w, --x, <shell
        // argv for cmdline>].
        return startInternal(cmdline, "job", null, cwd, env, argvPrefix);
    }

    /** 启动子代理作业（kind=subagent），{@code taskText} 记入作业表供列表展示。 */
    public synchronized String startSubagent(String cmdline, String taskText, Path cwd, Map<String, String> env) {
        return startInternal(cmdline, "subagent", taskText, cwd, env, null);
    }

    /** 启动的公共流程：分配作业 id、准备日志文件、启动子进程、记入 jobs.json。
     * @param kind 作业类别（job / subagent） */
    private String startInternal(String cmdline, String kind,
                                 String taskText, Path cwd,
                                 Map<String, String> env, List<String> argvPrefix) {
        // Both checks run before the table is read, so a blank command or read-only mode consumes
        // no id and creates no files.
        if (cmdline == null || cmdline.isBlank()) return "[error] cmdline 不能为空";
        if (config.readOnly) return "[dry-run] 只读模式，未实际执行: " + cmdline;
        // This read is outside the try, so a corrupt table throws IllegalStateException to the
        // caller instead of returning an error string.
        List<Map<String, Object>> table = readTable();
        // The new id is one above the largest numeric suffix, e.g. rows j1 and j3 give j4.
        String id = nextId(table);
        Path log = logFile(id);
        try {
            Files.createDirectories(log.getParent());
            List<String> argv = new ArrayList<>(argvPrefix == null ? List.of() : argvPrefix);
            argv.addAll(ProcessBridge.shellArgv(cmdline));
            Process pr = ProcessBridge.start(argv, cwd != null ? cwd : config.workdirPath(), env, log);
            // The process is registered in live before the table is written, so the catch block
            // can still find and kill it if writeTable fails.
            live.put(id, pr);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", id);
            // The pid is stored as a long; after a JSON round trip it comes back as some Number,
            // which is all that alive and terminate require.
            row.put("pid", pr.pid());
            row.put("cmdline", cmdline);
            row.put("kind", kind);
            if (taskText != null) row.put("task", taskText);
            row.put("startedAt", Instant.now().toString());
            row.put("status", "running");
            // exitCode is written explicitly as null, so a running row keeps the key until refresh
            // fills it in.
            row.put("exitCode", null);
            table.add(row);
            writeTable(table);
            // 子代理极早退出（多为命令/环境问题）：短暂等待后检查，提示模型先查日志而不是空等轮询。
            String warn = "";
            if ("subagent".equals(kind)) {
                // An interrupt only cuts the wait short; the flag is restored and the liveness
                // check still runs.
                try { Thread.sleep(150L); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                if (!pr.isAlive()) {
                    // exitValue cannot throw here because the process has already been seen as not
                    // alive.
                    warn = "\n⚠️ 子进程已立即退出（exitCode=" + pr.exitValue()
                            + "）——请检查日志；若为空，多为命令/环境问题。";
                }
            }
            return "[job] 已启动 id=" + id + " pid=" + pr.pid() + "\ncmdline: " + cmdline
                    + "\nlog: " + log.toAbsolutePath().normalize() + "\n"
                    + ("subagent".equals(kind)
                    ? "用 subagent_list/subagent_output(id=" + id + ") 跟踪，subagent_kill(id=" + id + ") 终止，"
                    + "subagent_result(id=" + id + ") 取结构化结果。"
                    : "用 job_output(id=" + id + ") 看输出，job_kill(id=" + id + ") 终止。") + warn;
        } catch (Exception e) {
            // 已启动却没能记入作业表的进程无从跟踪，就地终止。
            Process started = live.remove(id);
            // If ProcessBridge.start itself failed, nothing was put in live and nothing is killed.
            if (started != null) ProcessBridge.killTree(started);
            return "[error] 启动后台作业失败: " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    /** 子代理视图：table 里 kind=subagent 的作业。 */
    public synchronized String listSubagents() {
        List<Map<String, Object>> table = readTable();
        // Refreshing first means the status column shows processes that ended since the last call.
        if (refresh(table)) writeTable(table);
        List<Map<String, Object>> subs = new ArrayList<>();
        // Rows are selected with kindOf, so rows written without a kind never appear here.
        for (Map<String, Object> row : table) if ("subagent".equals(kindOf(row))) subs.add(row);
        if (subs.isEmpty()) return "(无子代理任务)";
        StringBuilder sb = new StringBuilder("共 " + subs.size() + " 个子代理：\n");
        for (Map<String, Object> row : subs) {
            sb.append(row.get("id")).append(" | ").append(statusText(row))
                    .append(" | pid=").append(row.get("pid"))
                    .append(" | task=").append(abbrev(String.valueOf(row.get("task")), 60)).append('\n');
        }
        return sb.toString().stripTrailing();
    }

    /** 取子代理结构化结果：解析其日志中最后的 JSON 对象，仍在运行或无结构化输出时给出提示。 */
    public synchronized String subagentResult(String id) {
        if (id == null || id.isBlank()) return "[error] subagent_result 需要 id";
        List<Map<String, Object>> table = readTable();
        // row is the same map object held in table, so the refresh below updates it in place.
        Map<String, Object> row = find(table, id);
        if (row == null || !"subagent".equals(kindOf(row))) return "[error] 未知子代理 id: " + id;
        if (refresh(table)) writeTable(table); // 先把状态刷出来再决定要不要读
        // Only a row still running after the refresh is refused; both exited and killed rows go on
        // to read the log.
        if ("running".equals(row.get("status"))) {
            return "[subagent] " + id + " 仍在运行（用 subagent_output(id=" + id + ") 看进度，或 subagent_kill 终止）";
        }
        // 子代理把结构化结果以 JSON 行输出到 stdout（进日志）
        Path log = logFile(id);
        String content = "";
        // A missing or unreadable log leaves content empty, which is then handed to parseLastJson
        // like any other text.
        try { if (Files.isRegularFile(log)) content = Files.readString(log); } catch (Exception ignored) {}
        Map<String, Object> parsed = Tools.parseLastJson(content);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("status", row.get("status"));
        out.put("exitCode", row.get("exitCode"));
        // A null parse result gives "result": null plus an explanatory note; otherwise four fields
        // are copied from the parsed object.
        if (parsed == null) {
            out.put("result", null);
            out.put("note", "无结构化输出（子进程未输出单行 JSON）");
        } else {
            // 子代理自身报告的 status 单列出来，与作业表的 status（进程层）分开
            out.put("agentStatus", parsed.get("status"));
            out.put("rounds", parsed.get("rounds"));
            out.put("result", parsed.get("result"));
            out.put("error", parsed.get("error"));
        }
        return "[subagent] " + id + "\n" + LlmClient.toJson(out);
    }

    /** job 行的种别（job / subagent）。无 kind 字段按 job 处理。 */
    private static String kindOf(Map<String, Object> row) {
        Object k = row.get("kind");
        // Rows from tables written without a kind field count as plain jobs.
        return k == null ? "job" : String.valueOf(k);
    }

    private static String abbrev(String s, int max) {
        if (s == null) return "";
        String t = s.strip();
        // For example, a 65-character string with max 60 becomes its first 60 characters followed
        // by "…".
        return t.length() <= max ? t : t.substring(0, max) + "…";
    }

    /** 列出全部作业（先刷新状态）。 */
    public synchronized String list() {
        List<Map<String, Object>> table = readTable();
        boolean changed = refresh(table);
        if (changed) writeTable(table);
        // The emptiness check comes after refresh and write, so an empty table is never written
        // back.
        if (table.isEmpty()) return "(无后台作业)";
        StringBuilder sb = new StringBuilder("共 " + table.size() + " 个作业：\n");
        for (Map<String, Object> row : table) {
            sb.append(row.get("id")).append(" | ").append(statusText(row))
                    .append(" | pid=").append(row.get("pid"))
                    .append(" | ").append(row.get("cmdline")).append('\n');
        }
        return sb.toString().stripTrailing();
    }

    /**
     * 读作业日志 {@code logFile} 的尾部 {@code tailLines} 行 + 当前状态。
     */
    public synchronized String output(String id, Integer tailLines) {
        if (id == null || id.isBlank()) return "[error] job_output 需要 id";
        List<Map<String, Object>> table = readTable();
        Map<String, Object> row = find(table, id);
        if (row == null) return "[error] 未知作业 id: " + id;
        // Refreshing before statusText is used means the header reports an exit detected during
        // this call.
        if (refresh(table)) writeTable(table);

        Path log = logFile(id);
        if (!Files.isRegularFile(log)) {
            return "[job] " + id + "（" + statusText(row) + "）暂无输出文件: " + log;
        }
        String content;
        try {
            content = Files.readString(log);
        } catch (Exception e) {
            return "[error] 读取作业输出失败: " + e.getMessage();
        }
        // 日志过大时只留尾部
        if (content.length() > LOG_READ_MAX) content = content.substring(content.length() - LOG_READ_MAX);
        // A null, zero or negative tailLines falls back to 100.
        int tail = tailLines != null && tailLines > 0 ? tailLines : DEFAULT_TAIL_LINES;
        // The -1 limit keeps trailing empty strings, e.g. "a\nb\n" splits into ["a", "b", ""],
        // three lines, so a trailing newline uses one tail slot.
        String[] lines = content.split("\n", -1);
        if (lines.length > tail) {
            StringBuilder sb = new StringBuilder();
            sb.append("[job] ").append(id).append("（").append(statusText(row)).append("）尾部 ")
                  .append(tail).append(" 行（共 ").append(lines.length).append(" 行）：\n");
            // With 250 lines and tail 100, this prints lines[150] through lines[249].
            for (int i = lines.length - tail; i < lines.length; i++) sb.append(lines[i]).append('\n');
            return sb.toString().stripTrailing();
        }
        return "[job] " + id + "（" + statusText(row) + "）:\n" + content.stripTrailing();
    }

    /**
     * 终止作业：{@code id=*} / {@code all} / 空 终止本会话全部在运行作业。返回被终止作业的 id 列表文本。
     * 每个作业都经 {@link #terminate} 回收整个进程树。
     */
    public synchronized String kill(String id) {
        List<Map<String, Object>> table = readTable();
        if (refresh(table)) writeTable(table);
        // null, blank, "*" and "all" all select every row; any other value must equal a row id
        // exactly.
        boolean all = id == null || id.isBlank() || "*".equals(id) || "all".equals(id);
        // The table was already refreshed and saved above, so these early returns lose no status
        // changes.
        if (table.isEmpty()) return all ? "(无后台作业)" : "[error] 未找到运行中的作业: " + id;
        List<String> killed = new ArrayList<>();
        for (Map<String, Object> row : table) {
            String jid = String.valueOf(row.get("id"));
            if (!(all || jid.equals(id))) continue;
            // Only rows still running after the refresh are terminated. A row already marked exited
            // or killed keeps its status and exit code, and its pid, which the OS may have reused,
            // is left alone.
            if (!"running".equals(row.get("status"))) continue;
            // The row is marked killed while its exitCode stays null, so statusText shows plain
            // "killed".
            terminate(row);
            row.put("status", "killed");
            killed.add(jid);
        }
        // A specific id that exists but is no longer running gets the same message as an unknown
        // id.
        if (killed.isEmpty()) return all ? "(无可终止的作业)" : "[error] 未找到运行中的作业: " + id;
        // This write covers only the new killed statuses, since refresh changes were written
        // earlier.
        writeTable(table);
        return "[job] 已终止: " + String.join(", ", killed) + "（进程树已回收）";
    }

    // --- session hooks ---

    /** 当前仍在运行的作业个数。 */
    public synchronized int runningCount() {
        List<Map<String, Object>> table = readTable();
        // Changes found by this refresh are not written back; the next method that reads the table
        // detects them again.
        refresh(table);
        int n = 0;
        for (Map<String, Object> row : table) if ("running".equals(row.get("status"))) n++;
        return n;
    }

    /** 终止所有仍存活的作业，返回终止个数。 */
    public synchronized int killAll() {
        List<Map<String, Object>> table = readTable();
        boolean changed = refresh(table);
        int n = 0;
        for (Map<String, Object> row : table) {
            // Only rows still running after the refresh are killed; a pid recorded for a job that
            // has exited may belong to another process by now.
            if ("running".equals(row.get("status"))) { terminate(row); row.put("status", "killed"); n++; }
        }
        // The table is written when jobs were killed or when refresh changed a status, so exits
        // seen here are also saved.
        if (n > 0 || changed) writeTable(table);
        return n;
    }

    // --- table lifecycle ---

    /** 根据内存中的 {@link Process} 或 {@link ProcessHandle} 活性，为已自行退出的作业更新状态与退出码。返回是否有变化。 */
    private boolean refresh(List<Map<String, Object>> table) {
        boolean changed = false;
        for (Map<String, Object> row : table) {
            if (!"running".equals(row.get("status"))) continue;
            String id = String.valueOf(row.get("id"));
            // Only processes started by this instance are in live, and only they yield a real exit
            // code.
            Process p = live.get(id);
            if (p != null) {
                if (!p.isAlive()) {
                    row.put("status", "exited");
                    row.put("exitCode", p.exitValue());
                    changed = true;
                }
                continue;
            }
            // 不在本进程内存中的作业：按 pid 判断，退出码不可知。
            if (!alive(row)) { row.put("status", "exited"); row.put("exitCode", null); changed = true; }
        }
        return changed;
    }

    private String statusText(Map<String, Object> row) {
        Object st = row.get("status");
        if ("exited".equals(st)) {
            // For example, exitCode 1 shows as "exited(1)" and a null code as "exited"; other
            // statuses print as stored.
            return row.get("exitCode") == null ? "exited" : "exited(" + row.get("exitCode") + ")";
        }
        return String.valueOf(st);
    }

    /** 作业是否仍在运行：优先用内存中的 {@link Process#isAlive}，否则按 pid 用 {@link ProcessHandle#of} 判断。 */
    private boolean alive(Map<String, Object> row) {
        Object pidObj = row.get("pid");
        // A missing or non-numeric pid counts as not alive, so refresh marks such a row exited.
        if (!(pidObj instanceof Number n)) return false;
        long pid = n.longValue();
        Process p = live.get(String.valueOf(row.get("id")));
        if (p != null) return p.isAlive();
        // ProcessHandle.of is empty when no process has that pid, which also counts as not alive.
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    /**
     * 终止进程树：内存中有 {@link Process} 时交给 {@link ProcessBridge#killTree}；否则按 pid 先强制杀
     * {@link ProcessHandle#descendants} 再杀进程本身，防止遗留孤儿进程。
     */
    private void terminate(Map<String, Object> row) {
        Process p = live.get(String.valueOf(row.get("id")));
        if (p != null) {
            ProcessBridge.killTree(p);
            // The entry is dropped from live once the tree is killed; the caller then marks the
            // row killed, so refresh skips it later.
            live.remove(String.valueOf(row.get("id")));
            return;
        }
        Object pidObj = row.get("pid");
        if (pidObj instanceof Number n) {
            ProcessHandle.of(n.longValue()).ifPresent(h -> {
                // Descendants are collected and destroyed while the parent is still alive, then
                // the parent itself.
                h.descendants().forEach(ProcessHandle::destroyForcibly);
                h.destroyForcibly();
            });
        }
    }

    /** 本进程内存里的存活子进程引用（依 id 索引，不在表里持久）。 */
    private final Map<String, Process> live = new LinkedHashMap<>();

    private static String nextId(List<Map<String, Object>> table) {
        int max = 0;
        for (Map<String, Object> row : table) {
            String id = String.valueOf(row.get("id"));
            if (id.startsWith("j")) {
                // Ids without a "j" prefix or with a non-integer suffix are skipped and do not
                // affect numbering.
                try { max = Math.max(max, Integer.parseInt(id.substring(1))); } catch (NumberFormatException ignored) {}
            }
        }
        // On an empty table this returns j1.
        return "j" + (max + 1);
    }

    private static Map<String, Object> find(List<Map<String, Object>> table, String id) {
        // Ids are compared as strings, so a row whose id was stored as a number still matches its
        // decimal text.
        for (Map<String, Object> row : table) if (id.equals(String.valueOf(row.get("id")))) return row;
        return null;
    }

    private List<Map<String, Object>> readTable() {
        List<Map<String, Object>> out = new ArrayList<>();
        try {
            Path f = tableFile();
            // A missing table file means no jobs yet, not an error.
            if (!Files.isRegularFile(f)) return out;
            Object parsed = Json.parse(Files.readString(f));
            if (parsed instanceof List<?> list) {
                for (Object o : list) {
                    Map<String, Object> m = Json.asMap(o);
                    // Entries that are not objects or have no id are dropped, and each kept row is
                    // copied into a mutable LinkedHashMap that callers may update.
                    if (m != null && m.get("id") != null) out.add(new LinkedHashMap<>(m));
                }
            }
        } catch (Exception e) {
            // 作业表存在却读不出：报错而不是当空表，免得新作业从 j1 起把旧记录整表覆盖。
            throw new IllegalStateException("作业表读取失败: " + tableFile() + ": " + e.getMessage(), e);
        }
        return out;
    }

    private void writeTable(List<Map<String, Object>> table) {
        try {
            Path f = tableFile();
            Files.createDirectories(f.getParent());
            // The whole table is rewritten on every call, so each write must carry the complete
            // list of rows.
            Files.writeString(f, LlmClient.toJson(table));
        } catch (Exception e) {
            // 写失败要报出来：作业表里缺了的作业 list/output/kill 都找不到。
            throw new IllegalStateException("作业表写入失败: " + tableFile() + ": " + e.getMessage(), e);
        }
    }
}
