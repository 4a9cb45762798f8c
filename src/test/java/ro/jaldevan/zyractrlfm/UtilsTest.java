/*
 * Tests the static helpers of Utils without Android: downloadUrl against a local HTTP server, the
 * JSON getters, the three copy routines and enucleate.
 */
package ro.jaldevan.zyractrlfm;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UtilsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void downloadUrlGivesTheBodyOrNothing() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // The body holds non-ASCII characters, so the first assert also checks that
            // downloadUrl decodes the bytes as UTF-8.
            byte[] body = "state=ok, hőfok ≥ 20".getBytes(StandardCharsets.UTF_8);
            // Every path but /ok gets status 404 with the same body, and downloadUrl must then
            // give an empty string rather than that body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try
        {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            assertEquals("state=ok, hőfok ≥ 20", Utils.downloadUrl(base + "/ok"));
            assertEquals("", Utils.downloadUrl(base + "/missing"));
        }
        finally
        {
            http.stop(0);
        }
    }

    @Test
    public void getArrAndGetObjGiveTheChildOrNull() throws Exception
    {
        JSONObject parent = new JSONObject("{\"a\":[1,2],\"o\":{\"k\":\"v\"}}");
        assertEquals(2, Utils.getArr(parent, "a").length());
        assertEquals("v", Utils.getObj(parent, "o").getString("k"));
        assertNull(Utils.getArr(parent, "missing"));
        assertNull(Utils.getObj(parent, "missing"));
    }

    @Test
    public void copiesCopyTheBytes() throws Exception
    {
        // 3000 bytes counting 0, 1, 2 and wrapping every 256 through the byte cast, so a dropped,
        // repeated or reordered block shows up in the compare.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        File src = folder.newFile();
        Files.write(src.toPath(), data);
        File dst = folder.newFile();
        Utils.copy(src, dst);
        assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
        File dst1 = folder.newFile();
        Utils.copy1(src, dst1);
        assertArrayEquals(data, Files.readAllBytes(dst1.toPath()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utils.CopyStream(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void enucleateDropsSurroundingQuotes()
    {
        assertEquals("abc", Utils.enucleate("\"abc\""));
        // A quote that does not surround the string is kept, so the text comes back unchanged.
        assertEquals("a\"b", Utils.enucleate("a\"b"));
    }
}
