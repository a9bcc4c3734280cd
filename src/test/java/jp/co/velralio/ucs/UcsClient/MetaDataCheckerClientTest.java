/*
 * Tests MetaDataCheckerClient against a JDK HttpServer on a free loopback port. The server serves
 * a full metadata document, one without support_device, an HTML page, and a 404. The tests check
 * that a good request gives critical_version and the support_device list, that a failed request
 * throws and leaves the getters throwing, and that the getters throw JSONException before any
 * request.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MetaDataCheckerClientTest {

    private static final String DOCUMENT = "{\"critical_version\":\"3.3.1\",\"support_device\":["
            + "{\"device_id\":\"VID_05CA&PID_2712&\",\"perspective_type\":\"equi\",\"uvc_version\":\"1.5\","
            + "\"image_format\":\"h264_stream\",\"width\":1920,\"height\":960}]}";

    private HttpServer server;
    private String baseUrl;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port and backlog 0 takes the default; all contexts
        // are added before start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/ok", 200, DOCUMENT);
        serve("/no_devices", 200, "{\"critical_version\":\"1.0\"}");
        serve("/broken", 200, "<html>maintenance</html>");
        serve("/missing", 404, DOCUMENT);
        server.start();
        // The real port is read back from the bound address.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final int status, String body) {
        // The body is encoded once, so the length passed to sendResponseHeaders matches the bytes
        // written.
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            // Every path claims JSON, so /broken differs from /ok only in its body.
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Test
    public void readsCriticalVersionAndSupportDevices() throws Exception {
        MetaDataCheckerClient client = new MetaDataCheckerClient();
        client.request(baseUrl + "/ok");

        assertEquals("3.3.1", client.getCriticalVersion());
        // Shaped as UvcCameraClient.setSupportCameraInfo reads it.
        JSONObject supportDevice = client.getSupportDevice();
        JSONArray devices = supportDevice.getJSONArray("support_device");
        assertEquals(1, devices.length());
        assertEquals("VID_05CA&PID_2712&", devices.getJSONObject(0).getString("device_id"));
    }

    @Test
    public void missingSupportDeviceThrowsJSONException() throws Exception {
        MetaDataCheckerClient client = new MetaDataCheckerClient();
        client.request(baseUrl + "/no_devices");

        assertEquals("1.0", client.getCriticalVersion());
        // A document without support_device still gives its version, but getSupportDevice throws.
        assertThrows(JSONException.class, client::getSupportDevice);
    }

    @Test
    public void failuresThrowAndDropThePreviousDocument() throws Exception {
        MetaDataCheckerClient client = new MetaDataCheckerClient();
        client.request(baseUrl + "/ok");

        // The 404 throws IOException even though its body is a valid document, and afterwards
        // getCriticalVersion throws, so the earlier /ok document is not kept.
        assertThrows(IOException.class, () -> client.request(baseUrl + "/missing"));
        assertThrows(JSONException.class, client::getCriticalVersion);

        // An HTML body fails inside request itself with JSONException, and the getters keep
        // throwing afterwards.
        assertThrows(JSONException.class, () -> client.request(baseUrl + "/broken"));
        assertThrows(JSONException.class, client::getSupportDevice);
    }

    @Test
    public void gettersBeforeAnyRequestThrowJSONException() {
        MetaDataCheckerClient client = new MetaDataCheckerClient();
        assertThrows(JSONException.class, client::getCriticalVersion);
        assertThrows(JSONException.class, client::getSupportDevice);
    }
}
