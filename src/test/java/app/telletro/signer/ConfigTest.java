/*
 * Checks Config.save and Config.load through the real Config.FILE, which both tests overwrite.
 */
package app.telletro.signer;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigTest {

    @Test
    void saveThenLoad() {
        Config config = new Config();
        config.port = 34792;
        // Quote marks and non-ASCII characters test escaping in Json.quote and the reading back.
        config.allowedOrigins.add("https://\"tırnak\".example");
        // Each backslash must be escaped on write and restored on read.
        config.modules.add(new Pkcs11Module("AKİS", "C:\\Windows\\System32\\akisp11.dll"));
        config.save();
        Config loaded = Config.load();
        assertEquals(34792, loaded.port);
        assertEquals(config.allowedOrigins, loaded.allowedOrigins);
        assertEquals("AKİS", loaded.modules.get(0).name);
        assertEquals("C:\\Windows\\System32\\akisp11.dll", loaded.modules.get(0).path);
    }

    @Test
    void brokenFileGivesDefaults() throws Exception {
        Files.createDirectories(Config.DIR);
        // The text is cut off mid-object, so the parse fails and every value is the default, not
        // port 1.
        Files.writeString(Config.FILE, "{\"port\": 1, \"modules\": [{\"name\": ");
        Config loaded = Config.load();
        assertEquals(34791, loaded.port);
        assertTrue(loaded.modules.isEmpty());
    }
}
