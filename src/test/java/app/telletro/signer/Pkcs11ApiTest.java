/*
 * Drives the HTTP API end to end against a freshly made card on a headless bridge. It checks the
 * status, then the PIN errors, then lists certificates keyed by key algorithm. It signs the same
 * data with the RSA key and the EC key and verifies each signature. It then expects a hash/key
 * mismatch to be refused. A second test expects a configured module whose library path does not
 * exist to fail with MODULE_NOT_FOUND.
 */
package app.telletro.signer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The real card path through Main and Pkcs11Store, with SoftHSM2 as the card. */
class Pkcs11ApiTest {

    @Test
    void listsAndSignsWithSoftHsm() throws Exception {
        Bridge.makeCard();
        Bridge bridge = new Bridge("--headless");
        assertEquals(true, bridge.call(200, "GET", "/status", null).get("cardPresent"));
        // Without a pin the call gets 401 PIN_REQUIRED, and with the wrong pin "0000" it gets
        // PIN_INCORRECT; "1234" is the pin that works below.
        assertEquals("PIN_REQUIRED", Bridge.error(bridge.call(401, "POST", "/certificates", "{}")));
        assertEquals("PIN_INCORRECT", Bridge.error(bridge.call(401, "POST", "/certificates", "{\"pin\": \"0000\"}")));

        // Keyed by keyAlgorithm; if two certificates share an algorithm the later one replaces the
        // earlier, so only one per algorithm is exercised.
        Map<Object, Map<?, ?>> byAlgorithm = new HashMap<>();
        for (Object cert : (List<?>) bridge.call(200, "POST", "/certificates", "{\"pin\": \"1234\"}").get("certificates")) {
            byAlgorithm.put(((Map<?, ?>) cert).get("keyAlgorithm"), (Map<?, ?>) cert);
        }
        byte[] data = "merhaba".getBytes(StandardCharsets.UTF_8);
        // Left open with a trailing comma; each call appends certId, algorithm and the closing
        // brace.
        String request = "{\"pin\": \"1234\", \"data\": \"" + Base64.getEncoder().encodeToString(data) + "\", ";
        for (String[] pair : new String[][]{{"RSA", "SHA256withRSA"}, {"EC", "SHA256withECDSA"}}) {
            Map<?, ?> cert = byAlgorithm.get(pair[0]);
            Bridge.verify(cert, pair[1], data, bridge.call(200, "POST", "/sign",
                    request + "\"certId\": \"" + cert.get("id") + "\", \"algorithm\": \"" + pair[1] + "\"}"));
        }
        // An EC key asked for SHA256withRSA must get 400 UNSUPPORTED_ALGORITHM rather than a
        // signature.
        assertEquals("UNSUPPORTED_ALGORITHM", Bridge.error(bridge.call(400, "POST", "/sign",
                request + "\"certId\": \"" + byAlgorithm.get("EC").get("id") + "\", \"algorithm\": \"SHA256withRSA\"}")));
    }

    @Test
    void noLibraryIsModuleNotFound() {
        Config config = new Config();
        config.modules.add(new Pkcs11Module("Yok", "/yok/libpkcs11.so"));
        // The library file does not exist, so listing fails with code MODULE_NOT_FOUND.
        SignerException e = assertThrows(SignerException.class, () -> new Pkcs11Store(config).listCertificates(null));
        assertEquals("MODULE_NOT_FOUND", e.code);
    }
}
