/*
 * Exercises the approval dialog through a real sign request. The test is skipped when there is no
 * display. It starts a bridge without "--headless", picks the first certificate and the hash that
 * fits its key, then sends a sign request that carries no pin. While that request waits on a
 * background thread, the test finds the dialog, types the PIN and clicks the sign button. It then
 * repeats the request and clicks cancel instead, expecting 409 with CANCELLED in the body.
 */
package app.telletro.signer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** The signing approval window, with a display (Xvfb in CI) and the SoftHSM2 card. */
class WindowsTest {

    @Test
    void approvalWindowSignsOrCancels() throws Exception {
        // assumeFalse skips the test instead of failing it when no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless(), "görüntü yok");
        Bridge.makeCard();
        Bridge bridge = new Bridge();
        Map<?, ?> cert = (Map<?, ?>) ((List<?>) bridge.call(200, "POST", "/certificates", "{\"pin\": \"1234\"}")
                .get("certificates")).get(0);
        byte[] data = "merhaba".getBytes(StandardCharsets.UTF_8);
        // EC keys get SHA256withECDSA and every other key gets SHA256withRSA, so the hash always
        // fits the chosen key.
        String algorithm = "EC".equals(cert.get("keyAlgorithm")) ? "SHA256withECDSA" : "SHA256withRSA";
        String request = "{\"certId\": \"" + cert.get("id") + "\", \"algorithm\": \"" + algorithm
                + "\", \"data\": \"" + Base64.getEncoder().encodeToString(data) + "\"}";

        // Sent asynchronously because the reply only arrives after the dialog is answered, and the
        // test thread must be free to answer it.
        CompletableFuture<HttpResponse<String>> signed = sign(bridge, request);
        JDialog approval = approvalWindow();
        // Swing components are changed on the event dispatch thread, and invokeAndWait returns
        // only after the click has run.
        SwingUtilities.invokeAndWait(() -> {
            find(approval, JPasswordField.class, null).setText(Bridge.PIN);
            find(approval, AbstractButton.class, "İmzala").doClick();
        });
        assertEquals(200, signed.get().statusCode(), signed.get().body());
        Bridge.verify(cert, algorithm, data, (Map<?, ?>) Json.parse(signed.get().body()));

        CompletableFuture<HttpResponse<String>> cancelled = sign(bridge, request);
        JDialog second = approvalWindow();
        SwingUtilities.invokeAndWait(() -> find(second, AbstractButton.class, "İptal").doClick());
        assertEquals(409, cancelled.get().statusCode());
        assertTrue(cancelled.get().body().contains("CANCELLED"));
    }

    /**
     * Wraps checked exceptions in IllegalStateException because a supplyAsync Supplier cannot
     * throw them; get() then reports the failure as an ExecutionException.
     */
    private static CompletableFuture<HttpResponse<String>> sign(Bridge bridge, String request) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return bridge.send(Bridge.ORIGIN, "POST", "/sign", request);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 seconds), for a showing JDialog that holds the
     * İmzala button.
     */
    private static JDialog approvalWindow() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                // Window.getWindows also lists windows that exist but are hidden, so isShowing
                // keeps those from matching.
                if (window instanceof JDialog && window.isShowing() && find(window, AbstractButton.class, "İmzala") != null) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Onay penceresi açılmadı");
    }

    /** The first component of that type; a button also by its text. */
    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        // Depth-first, in component order, so the first match in that order is returned.
        for (Component c : root.getComponents()) {
            // Non-buttons match on type alone, while buttons must also have exactly this text;
            // with null text no button can match.
            if (type.isInstance(c) && (!(c instanceof AbstractButton) || ((AbstractButton) c).getText().equals(text))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) return found;
            }
        }
        // Returns null when nothing under root matches, and approvalWindow treats that null as
        // "keep polling".
        return null;
    }
}
