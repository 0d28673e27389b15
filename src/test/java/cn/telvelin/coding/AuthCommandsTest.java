/*
 * Tests the auth subcommands end to end through Cli, which isolates the home directory and
 * captures the exit code and output. Covered are binding to, checking and logging out of a stub
 * account server run as a Python process, and the manual-steps message from a stub started with an
 * extra flag. Also covered are code login without a browser, the local browser login page driven
 * by a real HTTP client, and api-key login. Each test checks its results by reading the saved
 * config.properties.
 */
package cn.telvelin.coding;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** auth 命令：moe-server 替身上的绑定/校验/注销，两段式与浏览器登录页。 */
class AuthCommandsTest {

    /**
     * A fresh directory for each test, so every Cli starts from an empty home.
     */
    @TempDir
    Path tmp;

    /**
     * Reads the file that Cli created under its home and that the commands rewrite.
     */
    private String config(Cli cli) throws Exception {
        return Files.readString(cli.home.resolve(".moe-coding/config.properties"));
    }

    @Test
    void serverLoginBindsVerifiesAndLogsOut() throws Exception {
        Cli cli = new Cli(tmp, "apiKey=sk-old");
        String[] addr = new String[1];
        // addr is an out-parameter, and its first element is used below as the stub's host:port.
        Process server = ToolBridgesTest.stub(addr, "python3", "stubs/moe_server.py", "0", tmp.toString());
        try {
            String url = "http://" + addr[0];
            assertEquals(0, cli.run("auth", "login", "--server", url).rc());
            assertTrue(cli.run("auth", "whoami").out().contains("anonymous"));
            assertTrue(cli.run("auth", "status").out().contains("已绑定 " + url));
            // Logging in with an unknown token is expected to exit 3, while the earlier binding
            // stays in place until logout.
            assertEquals(3, cli.run("auth", "login", "--server", url, "--token", "forged").rc());
            Cli.Out out = cli.run("auth", "logout", "--yes", "--purge-key");
            assertEquals(0, out.rc(), out.err());
            // The preset line apiKey=sk-old passed to the Cli constructor must be gone after
            // logout with --purge-key.
            assertFalse(config(cli).contains("sk-old"));
            assertFalse(cli.run("auth", "status").out().contains("已绑定"));
        } finally {
            // Destroyed in finally so the stub process does not outlive a failed assertion.
            server.destroy();
        }
    }

    @Test
    void feishuServerWithoutATerminalPrintsTheManualSteps() throws Exception {
        Cli cli = new Cli(tmp);
        String[] addr = new String[1];
        Process server = ToolBridgesTest.stub(addr, "python3", "stubs/moe_server.py", "0", tmp.toString(), "--feishu");
        try {
            Cli.Out o = cli.run("auth", "login", "--server", "http://" + addr[0]);
            // Exits 3, and stderr must give both the server's /login page and a --token hint.
            assertEquals(3, o.rc());
            assertTrue(o.err().contains("http://" + addr[0] + "/login") && o.err().contains("--token"), o.err());
        } finally {
            server.destroy();
        }
    }

    @Test
    void noBrowserLoginKeepsThePresetEndpointAndModel() throws Exception {
        Cli cli = new Cli(tmp);
        // The first call picks the preset, and the second call supplies only the code. The config
        // must keep the preset's endpoint and model.
        assertEquals(0, cli.run("auth", "login", "--no-browser", "--provider", "deepseek").rc());
        // The code is the Base64 form of a JSON object carrying apiKey, which is the shape decoded
        // as an authorization code.
        String code = Base64.getEncoder().encodeToString("{\"apiKey\":\"sk-two\"}".getBytes(StandardCharsets.UTF_8));
        Cli.Out o = cli.run("auth", "login", "--no-browser", "--code", code, "--no-verify");
        assertEquals(0, o.rc(), o.err());
        String cfg = config(cli);
        assertTrue(cfg.contains("baseUrl=" + Config.DEEPSEEK_BASE) && cfg.contains("model=deepseek-chat"), cfg);
        assertTrue(cfg.contains("apiKey=sk-two"), cfg);

        // 恰好只含 Base64 字符的原始 key（十六进制）原样保存，不当授权码解码
        String hexKey = "0123456789abcdef0123456789abcdef";
        // Picks the preset again so the raw-key case starts from the same state.
        assertEquals(0, cli.run("auth", "login", "--no-browser", "--provider", "deepseek").rc());
        assertEquals(0, cli.run("auth", "login", "--no-browser", "--code", hexKey, "--no-verify").rc());
        assertTrue(config(cli).contains("apiKey=" + hexKey), config(cli));
    }

    @Test
    void browserLoginPageSavesTheFormOverThePreset() throws Exception {
        Cli cli = new Cli(tmp);
        // Config.load reads the home that Cli just set as user.home.
        ProviderRegistry reg = new ProviderRegistry(Config.load());
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // stdout is captured because the callback URL is found by scanning printed output.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // LoginFlow runs on another thread so this one can load and submit the page while it
            // waits for a form.
            CompletableFuture<LoginFlow.Form> form = CompletableFuture.supplyAsync(() -> {
                try {
                    return LoginFlow.run(reg.catalog(), "deepseek", 30);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            String url = null;
            // Polls up to 50 times at 100 ms, about 5 s, for a loopback callback URL to appear.
            for (int i = 0; i < 50 && url == null; i++) {
                Matcher m = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/\\w+/callback").matcher(out.toString(StandardCharsets.UTF_8));
                if (m.find()) url = m.group();
                else Thread.sleep(100);
            }
            assertNotNull(url, out.toString(StandardCharsets.UTF_8));
            HttpClient http = HttpClient.newHttpClient();
            HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            // The form overrides the preset's base URL and model. The percent-encoded label is
            // checked below as 我的.
            String body = "preset=deepseek&baseUrl=http%3A%2F%2F127.0.0.1%3A9%2Fv1&model=m-form&apiKey=sk-form&label=%E6%88%91%E7%9A%84";
            http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
            // Bounded wait, so a form that never arrives fails instead of hanging the test.
            LoginFlow.Form f = form.get(10, TimeUnit.SECONDS);
            CliOptions o = CliOptions.parse(new String[]{"auth", "login", "--no-verify"});
            assertEquals(0, AuthCommands.saveProvider(o, f.apiKey, f.baseUrl, f.model, f.preset, f.label));
        } finally {
            System.setOut(old);
        }
        String cfg = config(cli);
        // The form values are stored under provider.<preset>.* and that preset becomes the active
        // provider.
        for (String want : List.of("provider.deepseek.baseUrl=http://127.0.0.1:9/v1", "provider.deepseek.model=m-form",
                "provider.deepseek.label=我的", "provider.deepseek.apiKey=sk-form", "activeProvider=deepseek")) {
            assertTrue(cfg.contains(want), cfg);
        }
    }

    @Test
    void apiKeyLoginsSaveTheEndpoint() throws Exception {
        Cli cli = new Cli(tmp);
        // The second command changes only the key. The endpoint and model from the first must
        // survive, alongside k2.
        assertEquals(0, cli.run("auth", "login", "--api-key", "k1", "--base-url", "http://127.0.0.1:9/v1", "-m", "m1", "--no-verify").rc());
        assertEquals(0, cli.run("auth", "apikey", "--api-key", "k2", "--no-verify").rc());
        String cfg = config(cli);
        assertTrue(cfg.contains("baseUrl=http://127.0.0.1:9/v1") && cfg.contains("model=m1") && cfg.contains("apiKey=k2"), cfg);
    }
}
