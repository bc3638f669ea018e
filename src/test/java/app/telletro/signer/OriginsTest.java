/*
 * Tests how origins are matched against patterns and how Origins.check decides whether to allow
 * one. A pattern ending in ":*" accepts any port or none, and letter case is ignored; an added
 * host suffix, a path or an unlisted port all fail to match. Origins.check accepts origins that
 * are configured or passed in the list, and asks the prompter about any other origin. The later
 * tests expect a refusal to be remembered and an approval to be saved in the loaded Config.
 */
package app.telletro.signer;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OriginsTest {

    @Test
    void patterns() {
        assertTrue(Origins.matches("http://localhost:*", "http://localhost:8080"));
        assertTrue(Origins.matches("http://localhost:*", "http://localhost"));
        assertTrue(Origins.matches("https://portal.example", "HTTPS://Portal.Example"));
        // The wildcard stands only for the port, so a longer host name that merely begins with
        // localhost must not match.
        assertFalse(Origins.matches("http://localhost:*", "http://localhost.evil.example:8080"));
        assertFalse(Origins.matches("http://localhost:*", "http://localhost:80/x"));
        assertFalse(Origins.matches("https://portal.example", "https://portal.example:8443"));
        Origins origins = new Origins(new Config(), List.of("https://extra.example"));
        assertTrue(origins.check("https://extra.example", null));
        // The literal "null" origin is refused even though this prompter would approve anything.
        assertFalse(origins.check("null", origin -> true));
        assertFalse(origins.check("https://other.example", null));
    }

    @Test
    void refusalIsRememberedWithoutAskingAgain() {
        Origins origins = new Origins(new Config(), List.of());
        int[] asked = {0};
        // Counts each prompt and always answers false, because the counter after incrementing is
        // at least 1, which is never below 0.
        Origins.Prompter no = origin -> ++asked[0] < 0;
        assertFalse(origins.check("https://other.example", no));
        assertFalse(origins.check("https://other.example", no));
        // The second check is answered from the remembered refusal, so the prompter ran only once.
        assertEquals(1, asked[0]);
    }

    @Test
    void allowedOriginIsSaved() {
        Origins origins = new Origins(new Config(), List.of());
        assertTrue(origins.check("https://new.example", origin -> true));
        // A freshly loaded Config shows that the approval was written out, not just kept in
        // memory.
        assertTrue(Config.load().allowedOrigins.contains("https://new.example"));
        assertTrue(new Origins(Config.load(), List.of()).check("https://new.example", null));
    }
}
