/*
 * Loads and saves the user settings, a port, a list of allowed origins and a list of PKCS#11
 * modules, as JSON in one file under the home directory. load parses the file with Json and copies
 * each known key into a fresh Config, and save builds the same shape back from the fields. A
 * missing file, an unreadable file or a value of the wrong type always ends in a full default
 * Config, never in a partly filled one.
 */
package app.telletro.signer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Kullanıcı yapılandırması: ~/.telletro-signer/config.json. */
final class Config {
    /**
     * Resolved once, when the class is initialised, so changing user.home later does not move the
     * file.
     */
    static final Path DIR = Paths.get(System.getProperty("user.home"), ".telletro-signer");
    static final Path FILE = DIR.resolve("config.json");

    /**
     * Default port, kept when the file is missing, has no "port" key or cannot be read.
     */
    int port = 34791;
    final List<String> allowedOrigins = new ArrayList<>();
    final List<Pkcs11Module> modules = new ArrayList<>();

    /** Dosya yoksa varsayılanlar; okunamaz ya da bozuksa uyarı ve varsayılanlar. */
    @SuppressWarnings("unchecked")
    static Config load() {
        if (!Files.exists(FILE)) return new Config();
        try {
            Map<String, Object> json = (Map<String, Object>) Json.parse(Files.readString(FILE, StandardCharsets.UTF_8));
            Config config = new Config();
            // Json gives Long for whole numbers and Double otherwise, and both pass the Number
            // cast; intValue truncates, so 34791.9 becomes 34791, while a quoted port throws
            // ClassCastException.
            config.port = ((Number) json.getOrDefault("port", config.port)).intValue();
            // Any entry that is not a string throws here, and the whole file is dropped, not just
            // that entry.
            for (Object origin : (List<Object>) json.getOrDefault("allowedOrigins", List.of())) {
                config.allowedOrigins.add((String) origin);
            }
            for (Object entry : (List<Object>) json.getOrDefault("modules", List.of())) {
                Map<String, Object> module = (Map<String, Object>) entry;
                // A module object with no "name" or "path" key yields null for that field, because
                // casting null passes.
                config.modules.add(new Pkcs11Module((String) module.get("name"), (String) module.get("path")));
            }
            return config;
        } catch (IOException | RuntimeException e) {
            Log.warn("Yapılandırma okunamadı, varsayılanlar kullanılıyor (" + FILE + "): " + e);
            return new Config();
        }
    }

    /**
     * Failures are only logged, so the caller cannot tell whether the file was written.
     */
    void save() {
        List<Object> moduleList = new ArrayList<>();
        for (Pkcs11Module m : modules) {
            Map<String, Object> module = new LinkedHashMap<>();
            module.put("name", m.name);
            module.put("path", m.path);
            moduleList.add(module);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("port", port);
        json.put("allowedOrigins", allowedOrigins);
        json.put("modules", moduleList);
        try {
            // Needed on a first save, when the directory does not exist yet.
            Files.createDirectories(DIR);
            Files.writeString(FILE, Json.write(json) + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.warn("Yapılandırma kaydedilemedi (" + FILE + "): " + e);
        }
    }
}
