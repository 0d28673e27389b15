/*
 * Starts the web server on an OS-chosen port with a config that holds an API key and mock mode,
 * then checks the status page, the JSON health endpoint, a 404 for an unknown path, and that the
 * web command refuses a port already in use.
 */
package cn.telvelin.coding;

import cn.telvelin.coding.json.Json;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class WebServerTest {

    @TempDir
    Path tmp;

    @Test
    void servesStatusHealthAndNotFound() throws Exception {
        // The key is set only so the page can be checked for not showing it.
        Cli cli = new Cli(tmp, "apiKey=sk-secret-key", "telvelin.coding.mock=true");
        // Port 0 lets the OS pick a free port, read back from getAddress.
        HttpServer server = WebServer.start(cli.config(), 0);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpClient http = HttpClient.newHttpClient();
            HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(base + "/")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            // The status page must show contextWindow and the Cli work directory.
            assertTrue(page.body().contains("contextWindow") && page.body().contains(cli.work.toString()), page.body());
            assertFalse(page.body().contains("sk-secret-key"), "状态页不显示 key 本身");
            HttpResponse<String> health = http.send(HttpRequest.newBuilder(URI.create(base + "/health")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals("ok", Json.field(Json.parse(health.body()), "status"));
            assertEquals(true, Json.field(Json.parse(health.body()), "mock"));
            assertEquals(404, http.send(HttpRequest.newBuilder(URI.create(base + "/nope")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());

            // Reusing the bound port must make the web command fail with 已被占用 (already in use).
            Cli.Out busy = cli.run("web", "--port", String.valueOf(server.getAddress().getPort()));
            assertNotEquals(0, busy.rc());
            assertTrue(busy.err().contains("已被占用"), busy.err());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
