/*
 * Answers the bridge's local HTTP requests. handle first passes the Origin header to
 * Origins.check, with a window prompter only when the GUI is allowed. It then echoes the origin in
 * the CORS headers, answers preflights with 204, and otherwise lets route pick a handler by method
 * and path. Results and SignerExceptions both come back as JSON, with the status taken from the
 * exception. Every store call runs under cardLock, and windows open outside it, so one user prompt
 * does not hold up card calls for other requests.
 */
package app.telletro.signer;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Yerel HTTP API: /status, /certificates, /sign. */
final class HttpApi implements HttpHandler {

    /** A card call that may be tried again with a PIN asked in a window. */
    private interface CardCall<T> {
        T run(char[] pin) throws SignerException;
    }

    private final TokenStore store;
    private final Origins origins;
    /**
     * When false, there is no origin prompt, no approve window and no PIN retry, so PIN_REQUIRED
     * reaches the client as an error.
     */
    private final boolean guiAllowed;
    /**
     * Reported by /status; when true, /sign skips the approve window.
     */
    private final boolean mock;
    /** The store is not thread-safe: card calls go one at a time, windows open outside this lock. */
    private final Object cardLock = new Object();

    HttpApi(TokenStore store, Origins origins, boolean guiAllowed, boolean mock) {
        this.store = store;
        this.origins = origins;
        this.guiAllowed = guiAllowed;
        this.mock = mock;
    }

    static String platform() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " " + System.getProperty("os.arch");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Object body = null;
        SignerException error = null;
        try {
            // Null when the header is absent; check decides what that means.
            String origin = exchange.getRequestHeaders().getFirst("Origin");
            if (!origins.check(origin, guiAllowed ? Dialogs::allowOrigin : null)) {
                throw new SignerException("ORIGIN_DENIED", "Bu siteye köprüyü kullanma izni verilmedi: " + origin);
            }
            Headers headers = exchange.getResponseHeaders();
            // The exact origin is echoed, and Vary keeps caches from reusing the answer for
            // another origin.
            headers.set("Access-Control-Allow-Origin", origin);
            headers.set("Vary", "Origin");
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                headers.set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
                headers.set("Access-Control-Allow-Headers", "Content-Type");
                // Length -1 means the response has no body; the preflight never reaches route.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            body = route(exchange, origin);
        } catch (SignerException e) {
            error = e;
        } catch (IllegalArgumentException e) {
            // Bad JSON and bad Base64 end here.
            error = new SignerException("BAD_REQUEST", "Geçersiz istek: " + e.getMessage());
        } catch (Exception e) {
            // Logged with its stack trace; the client only gets INTERNAL and the exception's
            // toString.
            Log.error("İstek işlenemedi: " + exchange.getRequestMethod() + " " + exchange.getRequestURI(), e);
            error = new SignerException("INTERNAL", "Beklenmeyen hata: " + e);
        }
        // A SignerException's status picks the code, such as 404 for CERT_NOT_FOUND and 400 for
        // BAD_REQUEST, as the tests expect.
        byte[] bytes = Json.write(error == null ? body : error.toJson()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(error == null ? 200 : error.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange, String origin) throws IOException, SignerException {
        // For example "POST /sign"; getPath leaves out any query string, and the method must match
        // in upper case.
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        switch (route) {
            case "GET /status": {
                Map<String, Object> status = new LinkedHashMap<>();
                status.put("version", "1.0.0");
                status.put("platform", platform());
                status.put("mock", mock);
                // Both reads share one hold of the lock, so no other card call runs between them.
                synchronized (cardLock) {
                    status.put("cardPresent", store.cardPresent());
                    status.put("modules", store.moduleStatus());
                }
                return status;
            }
            case "POST /certificates": {
                Map<?, ?> request = body(exchange);
                List<Object> certificates = new ArrayList<>();
                // An empty body reads as an empty map, so the PIN is null and a PIN window may
                // follow.
                for (CertInfo cert : withPin(pin(request), store::listCertificates)) {
                    certificates.add(cert.toJson());
                }
                return Map.of("certificates", certificates);
            }
            case "POST /sign": {
                Map<?, ?> request = body(exchange);
                String certId = text(request, "certId");
                String data = text(request, "data");
                String algorithm = text(request, "algorithm");
                if (certId == null || data == null) {
                    throw new SignerException("BAD_REQUEST", "certId ve data gerekli.");
                }
                // Bad Base64, such as "%%", throws IllegalArgumentException, which handle turns
                // into BAD_REQUEST.
                byte[] bytes = Base64.getDecoder().decode(data);
                String name = algorithm == null ? "SHA256withRSA" : algorithm;
                CertInfo cert;
                // The lock is held only for the lookup and released before the approve window
                // opens.
                synchronized (cardLock) {
                    cert = store.find(certId);
                }
                if (cert == null) {
                    throw new SignerException("CERT_NOT_FOUND", "Sertifika bulunamadı; sertifika listesini yenileyin.");
                }
                char[] pin = pin(request);
                // The PIN field is shown only when the request had no PIN; if the request carried
                // one, the null returned is ignored. Cancel throws CANCELLED.
                if (guiAllowed && !mock) {
                    char[] typed = Dialogs.approve(origin, cert.certificate.getSubjectX500Principal().toString(), pin == null);
                    if (pin == null) pin = typed;
                }
                // A PIN typed in the approve window is non-null here, so withPin does not ask a
                // second time.
                byte[] signature = withPin(pin, p -> store.sign(cert, name, bytes, p));
                return Map.of("signature", Base64.getEncoder().encodeToString(signature));
            }
            default:
                throw new SignerException("NOT_FOUND", "Bilinmeyen istek: " + route);
        }
    }

    /** Runs a card call; when the request had no PIN and the card asks for one, asks in a window and tries again. */
    private <T> T withPin(char[] pin, CardCall<T> call) throws SignerException {
        // The first try runs with the caller's PIN. A failure is rethrown unless all three hold:
        // no PIN was given, the GUI is allowed, and the code is PIN_REQUIRED. Then the PIN window
        // opens outside the lock and the call is tried exactly once more; a second failure
        // propagates.
        try {
            synchronized (cardLock) {
                return call.run(pin);
            }
        } catch (SignerException e) {
            if (pin != null || !guiAllowed || !"PIN_REQUIRED".equals(e.code)) throw e;
        }
        char[] typed = Dialogs.pin();
        synchronized (cardLock) {
            return call.run(typed);
        }
    }

    private static Map<?, ?> body(HttpExchange exchange) throws IOException, SignerException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // A blank body means every field is absent.
        if (text.isBlank()) return Map.of();
        Object json = Json.parse(text);
        // Valid JSON that is not an object, such as an array, is refused as BAD_REQUEST.
        if (!(json instanceof Map)) throw new SignerException("BAD_REQUEST", "İstek gövdesi bir JSON nesnesi olmalı.");
        return (Map<?, ?>) json;
    }

    private static String text(Map<?, ?> request, String key) throws SignerException {
        Object value = request.get(key);
        // Only absent or string values pass; {"pin": 1234} is refused because the number is not
        // text.
        if (value == null || value instanceof String) return (String) value;
        throw new SignerException("BAD_REQUEST", key + " metin olmalı.");
    }

    private static char[] pin(Map<?, ?> request) throws SignerException {
        String pin = text(request, "pin");
        return pin == null ? null : pin.toCharArray();
    }
}
