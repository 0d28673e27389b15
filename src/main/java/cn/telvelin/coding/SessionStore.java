/*
 * Keeps each conversation as one append-only file of JSON lines under the configured sessions
 * directory, named by the session id plus ".jsonl". Every writer builds a map tagged with a "type"
 * field and hands it to appendLine, which adds exactly one line. load replays the lines in file
 * order to rebuild a LoadedSession. list, latestId, fork and export all go through load, while
 * search scans the raw lines itself. Because load overwrites its meta fields, the last meta line
 * read wins.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * 会话持久化：append-only JSONL，每行一个事件，单文件单会话。读取时回放重建上下文。
 */
public final class SessionStore {
    /**
     * Only its sessionsDir() is read, and it is read on every call, so a changed directory takes
     * effect without rebuilding the store.
     */
    private final Config config;

    public SessionStore(Config config) {
        this.config = config;
    }

    /**
     * Summary row built by list: messages counts message events, bytes is the file size cast to
     * int (0 when the size cannot be read), and createdAt may be null.
     */
    public record SessionMeta(String id, String model, String title, Instant createdAt, int messages,
            int bytes, long promptTokens, long completionTokens, String cwd) {
        public long totalTokens() {
            return promptTokens + completionTokens;
        }
    }

    /** 搜索命中：某条消息里含关键词的一行摘要。 */
    public record Hit(String id, int line, String snippet) {
    }

    private Path file(String id) {
        return config.sessionsDir().resolve(id + ".jsonl");
    }

    /**
     * Takes the first 12 characters of a random UUID string, which are 8 hex digits, a hyphen and
     * 3 hex digits, e.g. "3f2a9c1e-7b4d".
     */
    public String newId() {
        return UUID.randomUUID().toString().substring(0, 12);
    }

    public boolean exists(String id) {
        return Files.exists(file(id));
    }

    /**
     * 若会话为全新文件则写入 meta 行。
     * 若会话文件已存在但 meta 行缺失（无 systemPrompt），则追写一行 meta，
     * 使 load() 能拿到系统提示。
     */
    public String create(String id, String model, String systemPrompt) {
        return create(id, model, systemPrompt, null);
    }

    /** 同 {@link #create(String, String, String)}，额外在 meta 中记录创建时的工作目录。 */
    public String create(String id, String model, String systemPrompt, String cwd) {
        // A null or blank id gets a fresh one, whose file does not exist yet, so load returns null
        // below and a meta line is written.
        if (id == null || id.isBlank()) {
            id = newId();
        }
        // 已存在：判断 meta 行是否完整
        if (id != null && !id.isBlank()) {
            // A session that already has a non-blank system prompt is returned untouched, so the
            // model and cwd passed here are then ignored. Otherwise another meta line is appended,
            // and load lets it override earlier ones.
            LoadedSession existing = load(id);
            if (existing != null && existing.systemPrompt != null && !existing.systemPrompt.isBlank()) {
                return id;
            }
            // 存在但缺 meta：追写一行补齐，使后续 load() 能拿到 systemPrompt
        }
        try {
            Files.createDirectories(config.sessionsDir());
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("type", "meta");
            meta.put("id", id);
            meta.put("createdAt", Instant.now().toString());
            meta.put("model", model);
            meta.put("systemPrompt", systemPrompt);
            // A blank cwd is left out of the line, so load later reads it as null.
            if (cwd != null && !cwd.isBlank()) {
                meta.put("cwd", cwd);
            }
            appendLine(id, meta);
            return id;
        } catch (Exception e) {
            throw new IllegalStateException("创建会话失败: " + e.getMessage(), e);
        }
    }

    /** 删除某个会话文件；返回是否确实删掉了。 */
    public boolean delete(String id) {
        if (id == null || id.isBlank())
            return false;
        try {
            // Returns false when the file was already absent rather than throwing; other I/O
            // failures are wrapped below.
            return Files.deleteIfExists(file(id));
        } catch (Exception e) {
            throw new IllegalStateException("删除会话失败: " + e.getMessage(), e);
        }
    }

    public void appendMessage(String id, Map<String, Object> message) {
        // "type" is put before putAll, so a message map carrying its own "type" key replaces the
        // tag, and load would then not treat the line as a message.
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("type", "message");
        ev.putAll(message);
        appendLine(id, ev);
    }

    /**
     * Only the three counters are stored; load just counts these lines and does not use their
     * values.
     */
    public void appendCompaction(String id, Compactor.Stats stats) {
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("type", "compaction");
        ev.put("at", Instant.now().toString());
        ev.put("freedChars", stats.freedChars());
        ev.put("referencesWritten", stats.referencesWritten());
        ev.put("fadedMessages", stats.fadedMessages());
        appendLine(id, ev);
    }

    /** 记录一次请求消耗的 token（一次请求一行），load() 时累加。 */
    public void appendUsage(String id, int promptTokens, int completionTokens) {
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("type", "usage");
        ev.put("at", Instant.now().toString());
        ev.put("prompt", promptTokens);
        ev.put("completion", completionTokens);
        appendLine(id, ev);
    }

    /**
     * Creates the directory on every append, so appending works even if create was never called;
     * CREATE with APPEND makes the file on first write and otherwise adds to its end.
     */
    private void appendLine(String id, Map<String, Object> ev) {
        try {
            Files.createDirectories(config.sessionsDir());
            String line = LlmClient.toJson(ev);
            Files.writeString(file(id), line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            throw new IllegalStateException("写入会话失败: " + e.getMessage(), e);
        }
    }

    /** 读出会话并回放重建消息列表。 */
    public LoadedSession load(String id) {
        // A missing file gives null, but a file that cannot be read gives a session holding only
        // its id, which callers cannot tell apart from an empty file.
        Path f = file(id);
        if (!Files.exists(f)) {
            return null;
        }
        LoadedSession s = new LoadedSession(id);
        List<String> lines;
        try {
            lines = Files.readAllLines(f);
        } catch (Exception e) {
            return s;
        }
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            try {
                // Each line is parsed on its own, so a corrupt or half-written line costs only
                // that event.
                Map<String, Object> ev = Json.asMap(Json.parse(line));
                if (ev == null) {
                    continue;
                }
                Object type = ev.get("type");
                if ("meta".equals(type)) {
                    s.model = Json.asString(ev.get("model"));
                    s.systemPrompt = Json.asString(ev.get("systemPrompt"));
                    String at = Json.asString(ev.get("createdAt"));
                    // model and systemPrompt are already set when a bad createdAt makes
                    // Instant.parse throw; cwd from that same line is then not read.
                    s.createdAt = at == null ? null : Instant.parse(at);
                    s.cwd = Json.asString(ev.get("cwd"));
                } else if ("message".equals(type)) {
                    // Copies the event and drops the "type" tag, giving back the map as it was
                    // passed to appendMessage.
                    Map<String, Object> msg = new LinkedHashMap<>(ev);
                    msg.remove("type");
                    s.messages.add(msg);
                } else if ("compaction".equals(type)) {
                    s.compactions++;
                } else if ("usage".equals(type)) {
                    // Usage lines are summed, so a session with usage lines of 100 and 250 prompt
                    // tokens loads with promptTokens 350.
                    s.promptTokens += longOf(ev.get("prompt"));
                    s.completionTokens += longOf(ev.get("completion"));
                }
            } catch (Exception ignore) {
                // 跳过损坏行
            }
        }
        return s;
    }

    public List<SessionMeta> list() {
        List<SessionMeta> out = new ArrayList<>();
        Path dir = config.sessionsDir();
        if (!Files.isDirectory(dir))
            return out;
        List<Path> files;
        try (Stream<Path> stream = Files.list(dir)) {
            // Only names ending in ".jsonl" count as sessions; each one is later fully replayed by
            // load, so listing cost grows with total history size.
            files = stream.filter(candidate -> candidate.getFileName().toString().endsWith(".jsonl")).toList();
        } catch (Exception e) {
            System.err.println("[session] 列出会话目录失败 " + dir + ": " + e);
            return out;
        }
        for (Path p : files) {
            String name = p.getFileName().toString();
            String id = name.replace(".jsonl", "");
            try {
                LoadedSession s = load(id);
                if (s == null) {
                    continue;
                }
                out.add(new SessionMeta(id, s.model, s.title(), s.createdAt, s.messages.size(),
                        (int) safeSize(p), s.promptTokens, s.completionTokens, s.cwd));
            } catch (Exception one) {
                // 单个会话文件损坏不应让列举整体崩溃——跳过它；
                // 这不属于上面 Files.list() 失败那条路的告警范围，所以单独打一行定位信息
                System.err.println("[session] 跳过损坏的会话文件 " + name + ": " + one);
            }
        }
        // Newest first; sessions without createdAt sort after all dated ones.
        out.sort((a, b) -> {
            if (a.createdAt == null && b.createdAt == null)
                return 0;
            if (b.createdAt == null)
                return -1;
            if (a.createdAt == null)
                return 1;
            return b.createdAt.compareTo(a.createdAt);
        });
        return out;
    }

    /** 最近一次会话 id（创建时间最新），无会话则 null。 */
    public String latestId() {
        // Depends on list's newest-first order, so a session without createdAt is chosen only when
        // no dated session exists.
        List<SessionMeta> l = list();
        return l.isEmpty() ? null : l.get(0).id();
    }

    /**
     * 跨会话全文搜索：在所有会话的 message 内容里找关键词（跳过 system 消息）。
     * 多个关键词按空格拆开，默认 AND——消息必须同时含全部词（更精确）。
     * 返回前若干命中（带所在行号与一行摘要）。
     */
    public List<Hit> search(String query, int limit) {
        return search(query, limit, true);
    }

    /**
     * @param requireAll true = AND 语义（全部关键词都要出现，默认、更精确）；
     *                   false = OR 语义（任一关键词出现即命中，更宽）
     */
    public List<Hit> search(String query, int limit, boolean requireAll) {
        List<Hit> hits = new ArrayList<>();
        if (query == null || query.isBlank()) {
            return hits;
        }
        // A limit of zero or below falls back to 50 hits. Terms are lower-cased and split on any
        // whitespace run, so "Foo  BAR" searches for "foo" and "bar".
        int max = limit <= 0 ? 50 : limit;
        String[] terms = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        Path dir = config.sessionsDir();
        if (!Files.isDirectory(dir))
            return hits;
        // 先把所有会话文件收集成列表，再按路径字典序排序
        List<Path> files = new ArrayList<>();
        try (Stream<Path> stream = Files.list(dir)) {
            for (Path p : (Iterable<Path>) stream::iterator) {
                if (p.getFileName().toString().endsWith(".jsonl"))
                    files.add(p);
            }
        } catch (Exception listErr) {
            return hits;
        }
        // Sorting by path string keeps the hit order stable between calls; the limit is shared
        // across files, so later files may contribute nothing.
        files.sort(Comparator.comparing(Path::toString));
        for (Path p : files) {
            if (hits.size() >= max)
                break;
            String id = p.getFileName().toString().replace(".jsonl", "");
            List<String> lines;
            try {
                lines = Files.readAllLines(p);
            } catch (Exception readErr) {
                continue; // 跳过读不了的
            }
            // The reported line is 1-based and counts every line of the file, including meta and
            // usage lines, so it points straight into the raw file.
            for (int i = 0; i < lines.size() && hits.size() < max; i++) {
                Map<String, Object> ev;
                try {
                    ev = Json.asMap(Json.parse(lines.get(i)));
                } catch (RuntimeException badLine) {
                    continue; // 损坏/半写的行跳过（同 load()）
                }
                if (ev == null || !"message".equals(ev.get("type")))
                    continue;
                // String.valueOf turns a missing role into "null", which is not skipped here.
                if ("system".equals(String.valueOf(ev.get("role"))))
                    continue;
                String content = Json.asString(ev.get("content"));
                if (content == null || content.isBlank())
                    continue;
                String lower = content.toLowerCase(Locale.ROOT);
                boolean all = true;
                boolean any = false;
                // Both flags are computed in one pass: with terms "foo" and "bar", content "foo
                // only" sets any but clears all, so it is a hit only when requireAll is false.
                for (String t : terms) {
                    if (lower.contains(t))
                        any = true;
                    else
                        all = false;
                }
                if (requireAll ? all : any) {
                    hits.add(new Hit(id, i + 1, snippetAround(content, terms)));
                }
            }
        }
        return hits;
    }

    /** 摘要的窗口：从第一个关键词命中前 60 字符起取 160 字符，两端加省略号。 */
    private static String snippetAround(String content, String[] terms) {
        // The window centres on the first term only; in OR mode, when that term is absent, it
        // starts at offset 0. For 500 characters with the term at 300, start is 240 and end 400,
        // with an ellipsis on both sides.
        String flat = content.replace('\n', ' ').replace('\r', ' ').strip();
        String lower = flat.toLowerCase(Locale.ROOT);
        int center = 0;
        int at = lower.indexOf(terms[0]);
        if (at >= 0)
            center = at;
        int winLen = 160;
        if (flat.length() <= winLen)
            return flat;
        int start = Math.max(0, center - 60);
        int end = Math.min(flat.length(), start + winLen);
        String snip = flat.substring(start, end);
        return (start > 0 ? "…" : "") + snip + (end < flat.length() ? "…" : "");
    }

    /** 分叉：把某会话的当前消息历史复制为一个新会话。 */
    public String fork(String sourceId, String systemPrompt) {
        // Only message events are copied, so the fork starts with zero token usage, no compaction
        // count and no cwd; the new id's file does not exist yet, so create always writes its meta
        // line.
        LoadedSession s = load(sourceId);
        if (s == null)
            return null;
        String newId = newId();
        create(newId, s.model, systemPrompt != null ? systemPrompt : s.systemPrompt);
        for (Map<String, Object> m : s.messages) {
            appendMessage(newId, m);
        }
        return newId;
    }

    /** 导出：把会话文件原样复制为 JSONL。 */
    public Path export(String id, Path out) {
        // load is used only to check that the file exists; the raw file is then copied byte for
        // byte, corrupt lines included, over any existing target.
        LoadedSession s = load(id);
        if (s == null)
            return null;
        try {
            Files.createDirectories(out.toAbsolutePath().getParent());
            Files.copy(file(id), out, StandardCopyOption.REPLACE_EXISTING);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("导出会话失败: " + e.getMessage(), e);
        }
    }

    private static long safeSize(Path p) {
        try {
            return Files.size(p);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Mutable result filled in by load; its constructor is package-private, so outside code
     * receives instances only from load.
     */
    public static final class LoadedSession {
        public final String id;
        public String model;
        public String systemPrompt;
        public Instant createdAt;
        /** 创建会话时的工作目录（meta 中可能没有，则 null）。 */
        public String cwd;
        public final List<Map<String, Object>> messages = new ArrayList<>();
        public int compactions = 0;
        /** 累计输入/输出 token（从 usage 事件回放得到）。 */
        public long promptTokens = 0;
        public long completionTokens = 0;

        LoadedSession(String id) {
            this.id = id;
        }

        public long totalTokens() {
            return promptTokens + completionTokens;
        }

        /** 取第一条用户消息的首行作标题，没有则退回系统提示首行。 */
        public String title() {
            // The first user message with a non-blank first line wins; otherwise the system
            // prompt's first line is used, and failing both a fixed placeholder is returned.
            for (Map<String, Object> m : messages) {
                if ("user".equals(String.valueOf(m.get("role")))) {
                    String t = SessionStore.firstLine(Json.asString(m.get("content")));
                    if (t != null && !t.isBlank()) {
                        return SessionStore.abbreviate(t, 40);
                    }
                }
            }
            String s = SessionStore.firstLine(systemPrompt);
            return s == null || s.isBlank() ? "(无标题)" : SessionStore.abbreviate(s, 40);
        }
    }

    /**
     * Cuts at the first newline and strips the result, so "Fix bug\r\nmore" gives "Fix bug".
     */
    private static String firstLine(String s) {
        if (s == null)
            return null;
        int i = s.indexOf('\n');
        return (i < 0 ? s : s.substring(0, i)).strip();
    }

    /**
     * Counts UTF-16 chars: a 45-char string with max 40 becomes its first 40 chars plus an
     * ellipsis.
     */
    static String abbreviate(String s, int max) {
        if (s == null)
            return null;
        String t = s.strip();
        return t.length() <= max ? t : t.substring(0, max) + "…";
    }

    /**
     * Numbers are truncated to long, numeric strings are trimmed and parsed, and anything else
     * gives 0, e.g. " 12 " gives 12 but "1.5" gives 0.
     */
    private static long longOf(Object v) {
        if (v instanceof Number n)
            return n.longValue();
        try {
            return v == null ? 0L : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
