package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 本地登录会话的持久化。
 *
 * <p>流程分两步：
 * <ol>
 *   <li><b>Phase 1</b>（{@link #startPending}）：生成随机 state 并把待完成会话写入
 *       {@code ~/.moe-coding/.auth-pending.json}；</li>
 *   <li><b>Phase 2</b>（{@link #consumePending} + {@link #decodeCode}）：用户把授权码以
 *       <code>--code &lt;授权码&gt;</code> 粘回，先尝试 Base64 解码再解析 JSON 取字段；
 *       不是 Base64 或不是 JSON 时整体当作 token。</li>
 * </ol>
 * 成功后由 {@link #saveServer} 把 {@code server.token}（及 url/kind/user）写入
 * {@code ~/.moe-coding/auth.properties}，键与 {@link Config} 解析该文件的键一致。</p>
 */
final class AuthStore {

    /** 待完成登录会话的默认有效期（秒）；过期后 Phase 2 报错要求重新发起登录。 */
    static final int PENDING_TTL_SECONDS = 600;

    /**
     * The encoder emits the standard alphabet with padding, so encoded codes may contain '+', '/'
     * and '='; decodeCode accepts exactly that alphabet.
     */
    private static final Base64.Encoder B64ENC = Base64.getEncoder();
    private static final Base64.Decoder B64DEC = Base64.getDecoder();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path dir;

    AuthStore() {
        this(Path.of(System.getProperty("user.home"), ".moe-coding"));
    }

    /** 测试/自定义目录入口。 */
    AuthStore(Path dir) {
        // No checks here: a relative dir resolves against the working directory, and the directory
        // is created only on the first write.
        this.dir = dir;
    }

    Path authFile() {
        return dir.resolve("auth.properties");
    }

    Path pendingFile() {
        return dir.resolve(".auth-pending.json");
    }

    // ---------------------------------------------------------------- write back

    /**
     * 把服务器会话写入 {@code ~/.moe-coding/auth.properties}（与 {@link Config} 解析键一致）。
     * 键使用点号 namespace（如 {@code server.token}）。
     */
    void saveServer(String url, String kind, String token, String user) {
        // A blank token is rejected before anything is written, so an existing auth.properties is
        // never replaced by one without a usable token.
        require(token, "token");
        var m = new LinkedHashMap<String, String>();
        m.put("server.url", url == null ? "" : url.trim());
        // A missing kind is stored as "jwt"; a missing url or user is stored as an empty value
        // rather than being left out.
        m.put("server.kind", kind == null ? "jwt" : kind);
        m.put("server.user", user == null ? "" : user);
        m.put("server.issuedAt", Instant.now().toString());
        // The token is passed separately so writeProperties always writes it as the final line,
        // after the other server.* keys.
        writeProperties(authFile(), m, token);
    }

    /** 读回 {url, kind, user, token}（或 null）。 */
    String[] loadServer() {
        Path f = authFile();
        if (!Files.exists(f)) return null;
        try {
            Map<String, String> raw = Config.parseProperties(Files.readString(f));
            String token = raw.get("server.token");
            // A file holding only whitespace for server.token counts as logged out, the same as a
            // missing file.
            if (token == null || token.isBlank()) return null;
            return new String[]{
                orEmpty(raw.get("server.url")),
                raw.get("server.kind"),
                orEmpty(raw.get("server.user")),
                token};
        } catch (Exception e) {
            // Any read or parse failure is reported as no session, so a damaged file makes callers
            // behave as logged out.
            return null;
        }
    }

    boolean hasServer() {
        return loadServer() != null;
    }

    void clearServer() {
        try { Files.deleteIfExists(authFile()); } catch (Exception ignored) { /* best-effort */ }
    }

    // ---------------------------------------------------------------- pending (Phase 1 → 2)

    /**
     * Phase 1：生成随机 state 并把待完成会话持久化。
     *
     * @param mode    登录模式
     * @param baseUrl 正在使用的 LLM base/endpoint
     * @param model   model id
     */
    Pending startPending(String mode, String baseUrl, String model) {
        String state = randomState();
        Instant now = Instant.now();
        Pending p = new Pending(state, mode, orEmpty(baseUrl), orEmpty(model), now, PENDING_TTL_SECONDS);
        try {
            Files.createDirectories(dir);
            // This overwrites any earlier pending file, so only the most recent Phase 1 state can
            // be used in Phase 2.
            Files.writeString(pendingFile(), pendingJson(p), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("无法写入待完成登录会话: " + e.getMessage(), e);
        }
        return p;
    }

    /**
     * Phase 2：读取待完成会话（未过期时不删除）。无/过期/损坏 → 抛
     * {@link PendingException}；过期时同时删除待完成文件。
     */
    Pending consumePending() {
        Path f = pendingFile();
        if (!Files.exists(f)) {
            throw new PendingException("没有待完成的登录会话：请先运行 Phase 1（auth login --no-browser）。");
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) Json.parse(Files.readString(f));
            String state = String.valueOf(m.get("state"));
            String mode = String.valueOf(m.get("mode"));
            // Missing baseUrl and model become empty strings, while a missing state or mode
            // becomes the text "null" through String.valueOf.
            String baseUrl = m.get("baseUrl") == null ? "" : String.valueOf(m.get("baseUrl"));
            String model = m.get("model") == null ? "" : String.valueOf(m.get("model"));
            Instant createdAt = Instant.parse(String.valueOf(m.get("createdAt")));
            // An older file without ttlSec falls back to the 600-second default; a value that is
            // not a number lands in the corruption branch.
            int ttl = ((Number) m.getOrDefault("ttlSec", PENDING_TTL_SECONDS)).intValue();
            // Expiry is strictly after createdAt plus ttl; with ttl 600 a session created at
            // 10:00:00 is still valid at exactly 10:10:00.
            if (Instant.now().isAfter(createdAt.plus(Duration.ofSeconds(ttl)))) {
                Files.deleteIfExists(f);
                throw new PendingException("登录会话已过期（TTL " + ttl + " 秒）：请重新运行 Phase 1。");
            }
            return new Pending(state, mode, baseUrl, model, createdAt, ttl);
        } catch (PendingException pe) {
            throw pe;
        } catch (Exception e) {
            throw new PendingException("待完成会话已损坏：请重新运行 Phase 1（" + e.getMessage() + "）。");
        }
    }

    /** 删除待完成文件（best-effort）。 */
    void finishPending() {
        try { Files.deleteIfExists(pendingFile()); } catch (Exception ignored) { /* best-effort */ }
    }

    private static String pendingJson(Pending p) {
        var m = new LinkedHashMap<String, Object>();
        m.put("state", p.state());
        m.put("mode", p.mode());
        m.put("baseUrl", p.baseUrl());
        m.put("model", p.model());
        m.put("createdAt", p.createdAt().toString());
        m.put("ttlSec", p.ttlSec());
        return LlmClient.toJson(m);
    }

    // ---------------------------------------------------------------- code handling (Phase 2)

    /**
     * 解码授权码 → 展开后的键（token/apiKey/baseUrl/model/user）。
     *
     * <p>授权码 = Base64(JSON UTF-8)。先 Base64 解码，再解析 JSON 并取出非空字段。
     * 兼容：
     * <ul>
     *   <li>不是合法 Base64（如 {@code sk-…} 原始 API key）→ 去掉首尾空白后整体当作 token；</li>
     *   <li>Base64 解码得到的不是 UTF-8 文本（如恰好只含 Base64 字符的十六进制 key）→ 同上，原样当作 token；</li>
     *   <li>Base64 解码成功但不是 JSON → 解码结果去掉首尾空白后当作 token。</li>
     * </ul></p>
     *
     * @return 展开后的键值（不含空值）
     */
    Map<String, String> decodeCode(String code) {
        String json;
        try {
            // Whitespace is trimmed first, so a code pasted with a trailing newline still decodes.
            json = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(B64DEC.decode(code.trim()))).toString();
        } catch (IllegalArgumentException | CharacterCodingException notB64) {
            // 原始 API key / 非 base64 凭据——作为 token
            var m = new LinkedHashMap<String, String>();
            // Text outside the Base64 alphabet, for example a key containing '-', or text whose
            // decoded bytes are not UTF-8, is kept whole as the token.
            m.put(KEY_TOKEN, code.trim());
            return m;
        }
        Object parsed;
        try {
            parsed = Json.parse(json);
        } catch (Exception notJson) {
            // base64 解码得明文但非 JSON —— 当作 token
            var m = new LinkedHashMap<String, String>();
            // Bytes that decode to UTF-8 text but are not JSON are taken as that text.
            m.put(KEY_TOKEN, json.trim());
            return m;
        }
        Map<String, Object> obj = Json.asMap(parsed);
        var out = new LinkedHashMap<String, String>();
        // Only these five keys are taken; any other field in the JSON is dropped silently.
        for (String k : new String[]{KEY_TOKEN, "apiKey", "baseUrl", "model", "user"}) {
            Object v = obj.get(k);
            if (v != null && !String.valueOf(v).isBlank()) out.put(k, String.valueOf(v));
        }
        if (out.isEmpty()) {
            // Valid JSON that has none of the known fields is refused here instead of being
            // treated as a token.
            throw new PendingException("授权码内容为空或格式无法识别；请重新生成。");
        }
        return out;
    }

    /** 授权码中 token 字段的键名。 */
    private static final String KEY_TOKEN = "token";

    /** 把字段编码为授权码（base64(JSON)）。 */
    static String encodeCode(Map<String, String> fields) {
        var m = new LinkedHashMap<String, Object>(fields);
        return B64ENC.encodeToString(LlmClient.toJson(m).getBytes(StandardCharsets.UTF_8));
    }

    /** token 脱敏展示（首尾各 4 位）。 */
    static String mask(String s) {
        if (s == null || s.isBlank()) return "(无)";
        // Eight characters or fewer show no characters at all, because the 4 + 4 slice would
        // reveal the whole value.
        if (s.length() <= 8) return "***";
        // For example "sk-abcdef123456" is shown as "sk-a…3456".
        return s.substring(0, 4) + "…" + s.substring(s.length() - 4);
    }

    // ---------------------------------------------------------------- helpers

    private static String randomState() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        // 24 bytes encode to exactly 32 Base64 characters with no padding; removing '+' and '/'
        // leaves 32 or fewer alphanumeric characters.
        return B64ENC.encodeToString(b).replaceAll("[^A-Za-z0-9]", "");
    }

    private static void writeProperties(Path f, Map<String, String> entries, String token) {
        try {
            Files.createDirectories(f.getParent());
            var sb = new StringBuilder();
            sb.append("# moe-coding 本地登录会话（自动生成；server.token 请勿提交到版本库）\n");
            for (var e : entries.entrySet()) {
                // Values are written without escaping, so a value containing a newline would break
                // the line-per-key layout read by Config.parseProperties.
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            sb.append("server.token=").append(token).append('\n');
            Files.writeString(f, sb.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("无法写入登录会话: " + e.getMessage(), e);
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static void require(String v, String what) {
        if (v == null || v.isBlank()) {
            throw new IllegalArgumentException(what + " 不能为空");
        }
    }

    // ---------------------------------------------------------------- types

    /** 待完成登录会话（Phase 1 写、Phase 2 读取）。 */
    record Pending(String state, String mode, String baseUrl, String model,
                   Instant createdAt, int ttlSec) {
        Instant expiresAt() {
            return createdAt.plus(Duration.ofSeconds(ttlSec));
        }
    }

    /** 待完成文件缺失/过期/损坏 → Phase 2 失败（要求重新发起登录）。 */
    static final class PendingException extends RuntimeException {
        PendingException(String message) {
            super(message);
        }
    }
}
