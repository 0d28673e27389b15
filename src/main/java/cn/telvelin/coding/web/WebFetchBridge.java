/*
 * Fetches one http/https resource or runs a web search with the JDK HttpClient, and returns plain
 * text meant to be handed back as a tool result. fetch validates the URL, clamps the timeout and
 * byte limit, and reads at most one byte past that limit so it can detect truncation. It then
 * rejects non-2xx and binary bodies, decodes the rest with the header charset, and turns HTML into
 * readable lines through htmlToText unless raw is set. search tries the account server, then a
 * Tavily key, then an HTML results page, and returns the first source that does not throw.
 * Failures from each source are collected and reported together. The only shared state is the
 * static client and the precompiled patterns, and every public failure goes through error, which
 * sets rejected[0] and adds the "[error]" prefix.
 */
package cn.telvelin.coding.web;

import cn.telvelin.coding.LlmClient;
import cn.telvelin.coding.json.Json;

import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 零配置 Web 抓取与搜索（JDK HttpClient，不依赖 CEF bundle）。
 *
 * <ul>
 *   <li>{@code fetch}：仅 http/https；HTML 去标签取正文，JSON/文本原样，二进制拒收；超时/字节数有上限。</li>
 *   <li>{@code search}：帐户搜索（moe-server {@code /api/search}，本机 auth 会话或
 *       MOE_CODING_SERVER_URL/MOE_CODING_SERVER_TOKEN）→ MOE_CODING_TAVILY_KEY 直连 Tavily →
 *       DuckDuckGo HTML 结果页（MOE_CODING_SEARCH_URL 可换自建引擎）。</li>
 * </ul>
 * 所有失败以 {@code [error]} 开头并置 {@code rejected[0]}；无状态，可并发调用。
 */
public final class WebFetchBridge {
    private WebFetchBridge() {}

    /**
     * One client serves every call. The 10 s limit covers only connecting, and each request sets
     * its own overall timeout. NORMAL redirect handling follows redirects except a downgrade from
     * https to http.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private static final String UA = "Mozilla/5.0 (compatible; moe-coding web_fetch)";
    /**
     * Timeouts are in seconds. A caller's value passes through clamp: null or ≤ 0 gives the
     * default, and anything above the max is cut to the max.
     */
    private static final int DEFAULT_TIMEOUT_S = 15, MAX_TIMEOUT_S = 120;
    /**
     * The default limit is 256 KiB and the hard ceiling is 2 MiB. A maxBytes of 5_000_000 becomes
     * 2_097_152.
     */
    private static final int DEFAULT_MAX_BYTES = 262_144, HARD_MAX_BYTES = 2_097_152;
    /**
     * Bounds on the number of search hits, applied by clamp in search.
     */
    private static final int DEFAULT_LIMIT = 8, MAX_LIMIT = 20;
    /**
     * Default base that htmlResults appends the query to when no custom engine is configured.
     */
    private static final String DUCKDUCKGO = "https://html.duckduckgo.com/html/";
    private static final String TAVILY = "https://api.tavily.com/search";

    /** 一条搜索结果。 */
    private record Hit(String title, String url, String snippet) {}

    // ------------------------------------------------------------------ fetch

    public static String fetch(String url, boolean raw, Integer timeoutS, Integer maxBytes, boolean[] rejected) {
        if (url == null || url.isBlank()) return error(rejected, "web_fetch 需要 url");
        URI uri;
        try {
            // The URL is trimmed so surrounding spaces don't make URI.create throw. Malformed
            // syntax surfaces as IllegalArgumentException.
            uri = URI.create(url.trim());
        } catch (IllegalArgumentException e) {
            return error(rejected, "URL 不合法: " + url);
        }
        // A relative URL has no scheme, so it becomes "" and fails the check below.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        // && binds tighter than ||, so this reads as "not http and not https, or no host". The
        // host test rejects forms such as "http:foo" that parse but name no server.
        if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null) {
            return error(rejected, "仅支持 http/https URL: " + url);
        }
        // Examples: a timeoutS of null gives 15, 0 gives 15, and 300 gives 120.
        int timeout = clamp(timeoutS, DEFAULT_TIMEOUT_S, MAX_TIMEOUT_S);
        int limit = clamp(maxBytes, DEFAULT_MAX_BYTES, HARD_MAX_BYTES);
        HttpResponse<InputStream> resp;
        byte[] body;
        boolean truncated;
        try {
            resp = HTTP.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(timeout))
                    .header("User-Agent", UA).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = resp.body()) {
                // Reading limit + 1 bytes shows whether more data exists without pulling the whole
                // body. For example, with a limit of 10, eleven bytes read marks the result
                // truncated and keeps ten. try-with-resources closes the unread remainder.
                body = in.readNBytes(limit + 1);
            }
            truncated = body.length > limit;
            if (truncated) body = Arrays.copyOf(body, limit);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            return error(rejected, "抓取被中断: " + url);
        } catch (Exception e) {
            // Covers connect and request timeouts and I/O errors. The exception class and message
            // are folded into the text.
            return error(rejected, "抓取失败: " + url + "（" + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()) + "）");
        }
        // Lowercased so all later contains/startsWith checks ignore case. A missing header becomes
        // "", which isBinary and the HTML check both treat as an unknown type.
        String type = resp.headers().firstValue("Content-Type").orElse("").toLowerCase(Locale.ROOT);
        // Redirects have already been followed, so this is the final status. A 404 gives 4, which
        // is not 2, so it is reported as an error.
        if (resp.statusCode() / 100 != 2) {
            return error(rejected, "HTTP " + resp.statusCode() + ": " + url);
        }
        if (isBinary(type, body)) {
            return error(rejected, "二进制内容不抓取（" + (type.isEmpty() ? "未知类型" : type) + "）: " + url);
        }
        // The charset comes from the Content-Type parameter, or UTF-8 when it is absent or
        // unknown.
        String text = new String(body, charsetOf(type));
        // With no declared type, the page counts as HTML only if, after leading whitespace, it
        // starts with a doctype or an <html> tag. (?s) lets the trailing .* run across newlines.
        boolean html = type.contains("html") || (type.isEmpty() && text.stripLeading().toLowerCase(Locale.ROOT).matches("(?s)^(<!doctype html|<html).*"));
        if (html && !raw) text = htmlToText(text);
        // resp.uri() is the address after redirects. body.length is counted after truncation, so
        // it equals limit whenever the note is shown.
        return "URL: " + resp.uri() + "\nHTTP " + resp.statusCode() + " · " + (type.isEmpty() ? "未知类型" : type)
                + " · " + body.length + " 字节" + (truncated ? "（已按 max_bytes=" + limit + " 截断）" : "")
                + "\n\n" + text;
    }

    /**
     * Checks run in a fixed order: textual types win first, so "image/svg+xml" counts as text
     * because it contains "xml". Known binary families come next. Only other types, including an
     * empty one, fall through to byte sniffing.
     */
    private static boolean isBinary(String type, byte[] body) {
        if (type.startsWith("text/") || type.contains("json") || type.contains("xml") || type.contains("javascript")) return false;
        if (type.startsWith("image/") || type.startsWith("audio/") || type.startsWith("video/")
                || type.startsWith("font/") || type.contains("octet-stream") || type.contains("pdf")
                || type.contains("zip")) return true;
        // Only the first 4096 bytes are scanned, so a NUL further in goes unnoticed.
        for (int i = 0; i < Math.min(body.length, 4096); i++) {
            if (body[i] == 0) return true;                       // 未声明类型：含 NUL 视为二进制
        }
        return false;
    }

    private static Charset charsetOf(String type) {
        // Captures the token after "charset=", skipping one optional quote. For example,
        // text/html; charset="gbk" yields gbk.
        Matcher m = Pattern.compile("charset=\"?([\\w.-]+)").matcher(type);
        try {
            // Charset.forName throws for illegal or unsupported names. Those cases, like a missing
            // parameter, fall back to UTF-8.
            return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * Removes whole elements, content included, plus comments. \1 makes the closing tag match the
     * opening name, and the lazy .*? stops at the first such close. The match becomes a space so
     * the words on either side don't merge.
     */
    private static final Pattern DROP = Pattern.compile(
            "(?is)<(script|style|noscript|template|svg|head)\\b.*?</\\1\\s*>|<!--.*?-->");
    /**
     * Both opening and closing block tags become line breaks. \b keeps "<p" from matching
     * "<param", and alternation then lets "/?pre" match "<pre".
     */
    private static final Pattern BLOCK = Pattern.compile(
            "(?i)<(br|/?p|/?div|/?li|/?tr|/?h[1-6]|/?ul|/?ol|/?table|/?section|/?article|/?pre|/?blockquote|hr)\\b[^>]*>");
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title\\s*>");

    /** HTML → 可读正文：去掉脚本/样式，块级标签换行，去标签，解实体，压空白。 */
    static String htmlToText(String html) {
        // The title is read before DROP runs, because DROP deletes <head> with everything inside
        // it. Tags inside the title are stripped and its entities decoded.
        Matcher tm = TITLE.matcher(html);
        String title = tm.find() ? decodeEntities(tm.group(1).replaceAll("<[^>]*>", "")).strip() : "";
        // The order matters. Dropping scripts first stops their code from surviving tag removal,
        // and line breaks are placed before the generic tag strip, which would otherwise erase the
        // structure. Entities are decoded last so "&lt;b&gt;" stays as literal text.
        String s = DROP.matcher(html).replaceAll(" ");
        s = BLOCK.matcher(s).replaceAll("\n");
        s = decodeEntities(s.replaceAll("<[^>]*>", ""));
        StringBuilder out = new StringBuilder();
        if (!title.isEmpty()) out.append("# ").append(title).append("\n\n");
        for (String line : s.split("\n")) {
            // Collapses spaces, tabs, VT, FF, CR and raw U+00A0 into one space and drops blank
            // lines. For example, "<p>a  b</p><p></p><p>c</p>" becomes "a b\nc".
            String t = line.replaceAll("[ \\t\\x0B\\f\\r\\u00a0]+", " ").strip();
            if (!t.isEmpty()) out.append(t).append('\n');
        }
        return out.toString().strip();
    }

    private static String decodeEntities(String s) {
        // Only these named entities and numeric forms are decoded. Others, such as &copy;, are
        // left as written.
        Matcher m = Pattern.compile("&(#\\d+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp|#39);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r = switch (e) {
                case "amp" -> "&";
                case "lt" -> "<";
                case "gt" -> ">";
                case "quot" -> "\"";
                case "apos", "#39" -> "'";
                case "nbsp" -> " ";
                default -> {
                    try {
                        // "#x41" is parsed as hex and "#65" as decimal, and both give "A". An
                        // out-of-range code point makes toChars throw, and over-long digits make
                        // parseInt throw. Either way the original entity text is kept.
                        int cp = e.charAt(1) == 'x' || e.charAt(1) == 'X'
                                ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                        yield new String(Character.toChars(cp));
                    } catch (RuntimeException ex) {
                        yield m.group();
                    }
                }
            };
            // quoteReplacement is needed because a decoded "$" or "\" (for example &#36;) would
            // otherwise be read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        // Copies the text after the last entity.
        m.appendTail(sb);
        return sb.toString();
    }

    // ------------------------------------------------------------------ search

    public static String search(String query, Integer limit, String[] session, boolean[] rejected) {
        if (query == null || query.isBlank()) return error(rejected, "web_search 需要非空 query");
        String q = query.strip();
        // null gives 8 and 50 gives 20.
        int n = clamp(limit, DEFAULT_LIMIT, MAX_LIMIT);
        List<String> failures = new ArrayList<>();
        // A non-null session replaces the environment entirely. Index 0 is the server and index 1
        // the token, so the array needs at least two elements. Nulls inside it do not fall back to
        // the environment.
        String server = session != null ? session[0] : System.getenv("MOE_CODING_SERVER_URL");
        String token = session != null ? session[1] : System.getenv("MOE_CODING_SERVER_TOKEN");
        // Only a thrown exception moves on to the next source. A successful empty list is returned
        // as "no results" and stops here.
        if (notBlank(server) && notBlank(token)) {
            try {
                return format(q, "帐户搜索 " + server, accountSearch(server, token, q, n));
            } catch (Exception e) {
                failures.add("帐户搜索: " + reason(e));
            }
        }
        String tavilyKey = System.getenv("MOE_CODING_TAVILY_KEY");
        if (notBlank(tavilyKey)) {
            try {
                return format(q, "Tavily", tavily(tavilyKey, q, n));
            } catch (Exception e) {
                failures.add("Tavily: " + reason(e));
            }
        }
        String engine = System.getenv("MOE_CODING_SEARCH_URL");
        // A configured engine must serve a page shaped like the default one, because htmlResults
        // parses it with the same patterns.
        String base = notBlank(engine) ? engine.trim() : DUCKDUCKGO;
        try {
            return format(q, notBlank(engine) ? base : "DuckDuckGo", htmlResults(base, q, n));
        } catch (Exception e) {
            failures.add((notBlank(engine) ? base : "DuckDuckGo") + ": " + reason(e));
        }
        // Reached only when every attempted source threw. Each entry is "source: reason", joined
        // with "；".
        return error(rejected, "搜索失败（所有引擎均不可用）: " + String.join("；", failures));
    }

    /** moe-server 代搜：{@code GET <server>/api/search?q=&limit=}，Bearer 会话令牌；回 {@code {"results":[{title,url,content}]}}。 */
    private static List<Hit> accountSearch(String server, String token, String q, int n) throws Exception {
        // Trailing slashes are removed, so a server given as "…/" still produces a single
        // "/api/search". The query is percent-encoded.
        String url = server.trim().replaceAll("/+$", "") + "/api/search?q=" + enc(q) + "&limit=" + n;
        String body = send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer " + token.trim()).GET());
        return jsonHits(body, n);
    }

    private static List<Hit> tavily(String key, String q, int n) throws Exception {
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("api_key", key.trim());
        req.put("query", q);
        req.put("max_results", n);
        // The key travels in the JSON body rather than a header. send rejects any non-2xx answer.
        String body = send(HttpRequest.newBuilder(URI.create(TAVILY)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(LlmClient.toJson(req))));
        return jsonHits(body, n);
    }

    private static List<Hit> jsonHits(String body, int n) {
        List<Object> results = Json.asList(Json.field(Json.parse(body), "results"));
        // The message for this exception becomes the failure reason that search collects.
        if (results == null) throw new IllegalStateException("响应缺少 results");
        List<Hit> hits = new ArrayList<>();
        for (Object o : results) {
            // Stops at n even when the service returns more.
            if (hits.size() >= n) break;
            String url = Json.asString(Json.field(o, "url"));
            // Entries without a url are skipped. The title falls back to the url, and the snippet
            // may be null, which format skips.
            if (url == null) continue;
            String title = Json.asString(Json.field(o, "title"));
            hits.add(new Hit(title == null ? url : title, url, Json.asString(Json.field(o, "content"))));
        }
        return hits;
    }

    /**
     * Group 1 is the href and group 2 is the anchor's inner HTML. The class attribute must come
     * before href inside the tag for a link to match.
     */
    private static final Pattern RESULT_LINK = Pattern.compile(
            "(?is)<a[^>]*class=\"[^\"]*result__a[^\"]*\"[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>");
    private static final Pattern RESULT_SNIPPET = Pattern.compile(
            "(?is)<(?:a|div|td)[^>]*class=\"[^\"]*result__snippet[^\"]*\"[^>]*>(.*?)</(?:a|div|td)>");

    /** DuckDuckGo HTML 结果页（或同形的自建引擎）：{@code result__a} 链接 + {@code result__snippet} 摘要。 */
    private static List<Hit> htmlResults(String base, String q, int n) throws Exception {
        // A base that already has a query string gets "&q=". For example, a base ending in
        // "?lang=en" becomes "?lang=en&q=…".
        String url = base + (base.contains("?") ? "&" : "?") + "q=" + enc(q);
        String page = send(HttpRequest.newBuilder(URI.create(url)).header("User-Agent", UA).GET());
        Matcher links = RESULT_LINK.matcher(page);
        // ends[i] is where link i stops. The snippet for hit i is looked for between that point
        // and the end of the next link, and the last hit searches to the end of the page.
        List<Integer> ends = new ArrayList<>();                 // 每条链接之后到下一条链接之间找摘要
        List<Hit> hits = new ArrayList<>();
        while (links.find() && hits.size() < n) {
            ends.add(links.end());
            // Entities in the href are decoded first, so "&amp;" separators work, and then the
            // redirect is unwrapped. htmlToText strips highlight tags from the title.
            hits.add(new Hit(htmlToText(links.group(2)), targetOf(decodeEntities(links.group(1))), null));
        }
        for (int i = 0; i < hits.size(); i++) {
            int end = i + 1 < ends.size() ? ends.get(i + 1) : page.length();
            Matcher sm = RESULT_SNIPPET.matcher(page).region(ends.get(i), end);
            // Hit is an immutable record, so a new one replaces the entry when a snippet is found.
            if (sm.find()) hits.set(i, new Hit(hits.get(i).title(), hits.get(i).url(), htmlToText(sm.group(1))));
        }
        return hits;
    }

    /** DuckDuckGo 跳转链接 {@code //duckduckgo.com/l/?uddg=<目标>} → 目标 URL。 */
    private static String targetOf(String href) {
        // The value of the uddg parameter is the percent-encoded target. A protocol-relative href
        // without it gets "https:" added.
        Matcher m = Pattern.compile("[?&]uddg=([^&]+)").matcher(href);
        if (m.find()) return URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
        return href.startsWith("//") ? "https:" + href : href;
    }

    private static String send(HttpRequest.Builder b) throws Exception {
        // Every search request uses the 15 s default timeout and decodes the body as UTF-8
        // whatever charset the server declares. A non-2xx status throws with a message like "HTTP
        // 503", which reason passes on as-is.
        HttpResponse<String> resp = HTTP.send(b.timeout(Duration.ofSeconds(DEFAULT_TIMEOUT_S)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (resp.statusCode() / 100 != 2) throw new IllegalStateException("HTTP " + resp.statusCode());
        return resp.body();
    }

    private static String format(String q, String source, List<Hit> hits) {
        StringBuilder sb = new StringBuilder("搜索「" + q + "」（来源：" + source + "）");
        if (hits.isEmpty()) return sb.append("：无结果").toString();
        // Hits are numbered from 1. Each snippet's whitespace is collapsed so it fits on one
        // indented line.
        sb.append("，").append(hits.size()).append(" 条：");
        for (int i = 0; i < hits.size(); i++) {
            Hit h = hits.get(i);
            sb.append('\n').append(i + 1).append(". ").append(h.title()).append("\n   ").append(h.url());
            if (notBlank(h.snippet())) sb.append("\n   ").append(h.snippet().replaceAll("\\s+", " ").strip());
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ helpers

    private static String error(boolean[] rejected, String msg) {
        // rejected may be null or empty. It is only ever set here, never cleared.
        if (rejected != null && rejected.length > 0) rejected[0] = true;
        return "[error] " + msg;
    }

    private static int clamp(Integer v, int dflt, int max) {
        // Examples: (null, 8, 20) gives 8, (-1, 8, 20) gives 8, and (25, 8, 20) gives 20.
        return v == null || v <= 0 ? dflt : Math.min(v, max);
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String reason(Exception e) {
        // search catches InterruptedException as a plain Exception, so the interrupt flag is
        // restored here before the message is taken. When there is no message, the class name is
        // used.
        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
