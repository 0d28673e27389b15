/*
 * Builds a self-contained authorization page and wraps it in a data: URL, so the CLI can show a
 * form without listening on any port. dataUrl fills the template from html with the session state
 * and an endpoint hint, then percent-encodes the result. Both the page's script and codeFor
 * produce the same code format: Base64 of UTF-8 JSON that holds only the non-blank apiKey, baseUrl
 * and model fields. AuthStore.decodeCode reads this format back into fields.
 */
package cn.telvelin.coding;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;

/**
 * 本地授权码生成页。
 *
 * <p>把一张自包含 HTML 页编码为 <code>data:</code> URL。用户在浏览器中打开该地址即看到这张页面，
 * 授权码由页面 JS 在本机浏览器中算出：填入 API key / 可选 Endpoint / 可选模型，点"生成授权码"
 * 得到 base64(JSON{apiKey, baseUrl, model})，再粘回 CLI（见 {@link AuthStore#decodeCode}）。</p>
 *
 * <p>本类不监听任何端口 —— 它只产出一个 data URL。</p>
 */
final class AuthorizePage {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AuthorizePage() {}

    /**
     * 构建指向授权页的 data: URL。
     *
     * @param state   会话 state（回显到页面，便于核对）
     * @param baseUrl Endpoint 输入框的占位提示；可 null
     */
    static String dataUrl(String state, String baseUrl) {
        // A null baseUrl becomes empty because formatted would otherwise print the word "null" as
        // the Endpoint placeholder.
        String html = html(state, baseUrl == null ? "" : baseUrl);
        // URLEncoder uses form encoding, which turns spaces into '+'. In a data URL a '+' stays a
        // literal plus, so spaces are rewritten as %20. Real plus signs are already encoded as %2B
        // by this point, so the replace does not touch them. Encoded slashes are put back as '/'.
        // Example: "a b/c" becomes "a+b%2Fc", which ends up as "a%20b/c".
        String encoded = URLEncoder.encode(html, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("%2F", "/");
        // The charset declared here matches the UTF-8 used for the percent-encoding, so Chinese
        // text in the page decodes correctly.
        return "data:text/html;charset=utf-8," + encoded;
    }

    /**
     * 自包含授权页 HTML。页面输出 base64(JSON{apiKey, baseUrl, model})（仅含非空字段），
     * 并尝试复制到剪贴板。
     */
    static String html(String state, String baseUrl) {
        // CSS 中的 % 写作 %%；两个 %s 依次填入 state 与 baseUrl。
        return """
                <!doctype html><html lang="zh-CN"><head><meta charset="utf-8">
                <meta name="viewport" content="width=device-width,initial-scale=1">
                <title>moe-coding 授权</title>
                <style>
                  body{font-family:-apple-system,BlinkMacSystemFont,"PingFang SC","Microsoft YaHei",sans-serif;
                       background:#f6f7f9;color:#1f2329;margin:0;padding:32px 16px}
                  .card{max-width:520px;margin:0 auto;background:#fff;border:1px solid #e5e7eb;
                        border-radius:14px;padding:28px;box-shadow:0 8px 30px rgba(0,0,0,.06)}
                  h1{font-size:19px;margin:0 0 4px}.sub{color:#6b7280;font-size:13px;margin-bottom:18px}
                  label{display:block;font-size:13px;font-weight:600;margin:13px 0 6px}
                  input{width:100%%;box-sizing:border-box;padding:9px 11px;font-size:14px;
                       border:1px solid #d0d5dd;border-radius:8px;outline:none}
                  input:focus{border-color:#3b82f6;box-shadow:0 0 0 3px rgba(59,130,246,.15)}
                  button{margin-top:20px;width:100%%;padding:11px;font-size:15px;font-weight:600;color:#fff;
                       background:#3b82f6;border:0;border-radius:9px;cursor:pointer}
                  button:hover{background:#2563eb}
                  pre{margin-top:16px;background:#0f172a;color:#a7f3d0;padding:14px;border-radius:9px;
                      font-size:12px;white-space:pre-wrap;word-break:break-all;display:none}
                  .state{font-family:ui-monospace,monospace;font-size:12px;color:#64748b}
                  .note{font-size:12px;color:#98a2b3;margin-top:14px;line-height:1.6}
                </style></head><body><div class="card">
                <h1>moe-coding 授权码</h1>
                <div class="sub">本页在本地生成授权码，<b>不联网、不上传</b>。把生成结果复制回登录终端。</div>
                <div class="state">会话 state（核对用）：%s</div>
                <label for="k">API key</label>
                <input id="k" type="password" autocomplete="off" placeholder="sk-...（无鉴权源留空）">
                <label for="u">Endpoint（如登录终端已预选可留空）</label>
                <input id="u" placeholder="%s">
                <label for="m">模型（可空）</label>
                <input id="m" placeholder="deepseek-chat">
                <button onclick="gen()">生成授权码</button>
                <pre id="out"></pre>
                <div class="note">用法：复制上面的授权码，在同一台机器（同一 HOME）执行
                  <code>moe-coding auth login --no-browser --code &lt;授权码&gt;</code>。
                  也可以不生成，直接把原始 API key 当授权码粘贴。</div>
                </div>
                <script>
                  function b64(s){return btoa(unescape(encodeURIComponent(s)));}
                  function gen(){
                    const apiKey=document.getElementById('k').value.trim();
                    const baseUrl=document.getElementById('u').value.trim();
                    const model=document.getElementById('m').value.trim();
                    const o={};
                    if(apiKey)o.apiKey=apiKey;                    if(baseUrl)o.baseUrl=baseUrl;
                    if(model)o.model=model;
                    const code=b64(JSON.stringify(o));
                    const p=document.getElementById('out');
                    p.style.display='block';
                    p.textContent=code;
                    if(navigator.clipboard){navigator.clipboard.writeText(code);}
                  }
                </script></body></html>
                """.formatted(state, baseUrl);
    }

    /**
     * 生成授权码（与页面 JS 算法一致）：base64(JSON)，仅含非空字段。
     *
     * @param apiKey 用户 API key（可 null/空 → 码中不含该字段）
     */
    static String codeFor(String apiKey, String baseUrl, String model) {
        // Insertion order is kept, so fields appear as apiKey, baseUrl, model. If every argument
        // is null or blank, the code carries no fields, and decodeCode rejects it with
        // PendingException.
        var o = new LinkedHashMap<String, Object>();
        // Values are stored untrimmed, unlike the page's script, which trims each input. A key
        // such as " sk-1 " keeps its spaces here.
        if (apiKey != null && !apiKey.isBlank()) o.put("apiKey", apiKey);
        if (baseUrl != null && !baseUrl.isBlank()) o.put("baseUrl", baseUrl);
        if (model != null && !model.isBlank()) o.put("model", model);
        // The JSON is turned into UTF-8 bytes before Base64. This mirrors the page's
        // encodeURIComponent/unescape/btoa chain, so non-ASCII model or endpoint text decodes as
        // UTF-8 on the CLI side.
        return Base64.getEncoder()
                .encodeToString(LlmClient.toJson(o).getBytes(StandardCharsets.UTF_8));
    }
}
