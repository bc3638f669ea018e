/*
 * Runs the HTTP API end to end against one Bridge started with --mock and --headless, shared by
 * every test in the class. The tests rely on the in-memory card listing a certificate with id
 * "mock" and an RSA key. They cover status and preflight, listing then signing, origin refusal,
 * and error codes.
 */
package app.telletro.signer;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The HTTP API end to end through Main, with the in-memory card. */
class MockApiTest {
    /**
     * Base64 of the UTF-8 bytes of "merhaba", sent as the data to sign.
     */
    private static final String DATA = Base64.getEncoder().encodeToString("merhaba".getBytes(StandardCharsets.UTF_8));
    private static Bridge bridge;

    @BeforeAll
    static void start() throws Exception {
        bridge = new Bridge("--mock", "--headless");
    }

    @Test
    void status() throws Exception {
        Map<String, Object> status = bridge.call(200, "GET", "/status", null);
        assertEquals("1.0.0", status.get("version"));
        assertEquals(true, status.get("mock"));
        assertEquals(true, status.get("cardPresent"));
        // A preflight must get 204 with the origin echoed back.
        HttpResponse<String> preflight = bridge.send(Bridge.ORIGIN, "OPTIONS", "/sign", null);
        assertEquals(204, preflight.statusCode());
        assertEquals(Bridge.ORIGIN, preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    }

    @Test
    void listsAndSigns() throws Exception {
        // An empty body parses as an empty map, so the request carries no PIN.
        List<?> certificates = (List<?>) bridge.call(200, "POST", "/certificates", "").get("certificates");
        Map<?, ?> cert = (Map<?, ?>) certificates.get(0);
        assertEquals("mock", cert.get("id"));
        assertEquals("RSA", cert.get("keyAlgorithm"));
        // No algorithm is sent, so the default SHA256withRSA applies, which verify then uses.
        Map<String, Object> answer = bridge.call(200, "POST", "/sign", "{\"certId\": \"mock\", \"data\": \"" + DATA + "\"}");
        Bridge.verify(cert, "SHA256withRSA", "merhaba".getBytes(StandardCharsets.UTF_8), answer);
    }

    @Test
    void refusesOriginThatIsNotAllowed() throws Exception {
        // Denied before any CORS header is set, so the answer has no Access-Control-Allow-Origin.
        HttpResponse<String> response = bridge.send("https://evil.example", "GET", "/status", null);
        assertEquals(403, response.statusCode());
        assertTrue(response.body().contains("ORIGIN_DENIED"), response.body());
        assertTrue(response.headers().firstValue("Access-Control-Allow-Origin").isEmpty());
    }

    @Test
    void errorPaths() throws Exception {
        assertEquals("CERT_NOT_FOUND", Bridge.error(bridge.call(404, "POST", "/sign",
                "{\"certId\": \"yok\", \"data\": \"" + DATA + "\"}")));
        // An EC algorithm against the RSA mock key must give UNSUPPORTED_ALGORITHM with status
        // 400.
        assertEquals("UNSUPPORTED_ALGORITHM", Bridge.error(bridge.call(400, "POST", "/sign",
                "{\"certId\": \"mock\", \"data\": \"" + DATA + "\", \"algorithm\": \"SHA256withECDSA\"}")));
        // Cut-off JSON throws IllegalArgumentException, which becomes BAD_REQUEST.
        assertEquals("BAD_REQUEST", Bridge.error(bridge.call(400, "POST", "/sign", "{\"certId\": \"mock\"")));
        // "%%" is not valid Base64, so decoding fails with BAD_REQUEST.
        assertEquals("BAD_REQUEST", Bridge.error(bridge.call(400, "POST", "/sign", "{\"certId\": \"mock\", \"data\": \"%%\"}")));
        // "GET /sign" matches no route.
        assertEquals("NOT_FOUND", Bridge.error(bridge.call(404, "GET", "/sign", null)));
    }
}
