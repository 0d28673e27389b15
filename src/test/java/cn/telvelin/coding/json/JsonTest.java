/*
 * Tests for the Json parser and accessors and for LlmClient.toJson: key order, explicit nulls,
 * Integer versus Long versus Double numbers, rejection of malformed input, accessors that return
 * null on wrong shapes, compact output that parses back, and MCP schema records written under
 * their property names.
 */
package cn.telvelin.coding.json;

import cn.telvelin.coding.LlmClient;
import io.modelcontextprotocol.spec.McpSchema;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JsonTest {

    @Test
    void parseKeepsOrderNullsAndIntegerTypes() {
        // 12345678901 is above Integer.MAX_VALUE (2147483647), so it must come back as Long while
        // 1 stays Integer and 1.5 becomes Double.
        Map<String, Object> m = Json.asMap(Json.parse(" {\"z\":1,\"a\":null,\"big\":12345678901,\"f\":1.5,\"l\":[true,\"s\"]} "));
        assertEquals(List.of("z", "a", "big", "f", "l"), new ArrayList<>(m.keySet()));
        assertTrue(m.containsKey("a"));
        assertNull(m.get("a"));
        assertEquals(Integer.valueOf(1), m.get("z"));
        assertEquals(Long.valueOf(12345678901L), m.get("big"));
        assertEquals(1.5, m.get("f"));
        assertEquals(List.of(true, "s"), Json.asList(m.get("l")));
        assertEquals(7, Json.parse("7"));
    }

    @Test
    void parseRejectsTrailingGarbageAndBrokenInput() {
        // Trailing text, a non-string key and blank input all have to throw.
        assertThrows(RuntimeException.class, () -> Json.parse("{\"a\":1} x"));
        assertThrows(RuntimeException.class, () -> Json.parse("{1}"));
        assertThrows(RuntimeException.class, () -> Json.parse("   "));
        // Truncated input must throw with a message that mentions JSON.
        RuntimeException e = assertThrows(RuntimeException.class, () -> Json.parse("{\"a\":"));
        assertTrue(e.getMessage().contains("JSON"), e.getMessage());
    }

    @Test
    void accessorsNeverThrowOnWrongShapes() {
        // Each accessor returns null for a value of the wrong type instead of throwing.
        assertNull(Json.asMap(List.of()));
        assertNull(Json.asList(Map.of()));
        assertNull(Json.asString(3));
        assertNull(Json.field(List.of(1), "k"));
        assertNull(Json.field(null, "k"));
        assertEquals("v", Json.field(Map.of("k", "v"), "k"));
    }

    @Test
    void toJsonIsOneCompactLineThatReadsBack() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("b", "中文 / \"q\"\n\t");
        m.put("a", null);
        m.put("n", 3);
        m.put("d", 0.25);
        m.put("l", Arrays.asList(1, null));
        String s = LlmClient.toJson(m);
        // Quotes, newline and tab are escaped; the slash and Chinese text stay as they are; nulls
        // are written inside both the map and the list.
        assertEquals("{\"b\":\"中文 / \\\"q\\\"\\n\\t\",\"a\":null,\"n\":3,\"d\":0.25,\"l\":[1,null]}", s);
        // Parsing the output gives back an equal map, with 3 read as Integer and 0.25 as Double.
        assertEquals(m, Json.parse(s));
        // Apostrophe and angle brackets are written unescaped.
        assertEquals("\"it's <b>\"", LlmClient.toJson("it's <b>"));
    }

    @Test
    void toJsonWritesMcpSchemaRecordsWithTheirPropertyNames() {
        McpSchema.JsonSchema schema = new McpSchema.JsonSchema("object",
                Map.of("x", Map.of("type", "string")), List.of("x"), false, null, null);
        // The record is written as a JSON object, then read back as a plain map for the checks.
        Map<String, Object> back = Json.asMap(Json.parse(LlmClient.toJson(Map.of("parameters", schema))));
        Map<String, Object> p = Json.asMap(back.get("parameters"));
        assertEquals("object", p.get("type"));
        assertEquals(List.of("x"), p.get("required"));
        assertEquals(false, p.get("additionalProperties"));
    }
}
