/*
 * Describes one candidate PKCS#11 library by display name and file path, plus a lookup key derived
 * from the name alone. defaults builds the candidates for the running OS, one entry per path, so
 * several entries can share a name and key. present checks the file system on every call, and
 * toJson reports that live result.
 */
package app.telletro.signer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Bir PKCS#11 modülü: görünen ad + kütüphane yolu + addan türetilen anahtar. */
final class Pkcs11Module {

    final String name;
    final String path;
    final String key;

    Pkcs11Module(String name, String path) {
        this.name = name;
        this.path = path;
        // The key depends only on the name, so every path added under one name yields the same
        // key.
        this.key = keyOf(name);
    }

    boolean present() {
        // This checks the file system on every call; a symbolic link that points to a regular file
        // counts as present.
        return Files.isRegularFile(Paths.get(path));
    }

    Map<String, Object> toJson() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        map.put("path", path);
        // present is evaluated when the map is built, not cached.
        map.put("present", present());
        return map;
    }

    /**
     * Aday eşleme anahtarı: ad aksansızlaştırılır ve harf/rakam dışı temizlenir.
     * "AKİS" → "akis", "SafeNet eToken" → "safenetetoken", "Gemalto IDPrime" → "gemaltoidprime".
     */
    static String keyOf(String name) {
        // NFD splits accented letters into a base letter plus a mark, and the regex drops marks,
        // spaces and punctuation. A letter with no decomposition disappears entirely: "Işık"
        // becomes "Isk" and then "isk".
        String plain = Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("[^A-Za-z0-9]", "")
                .toLowerCase(Locale.ROOT);
        // A name made only of removed characters, such as "#-+", falls back to the fixed key
        // "module".
        return plain.isEmpty() ? "module" : plain;
    }

    /** İşletim sistemine göre bilinen modül adayları, sırasıyla. */
    static List<Pkcs11Module> defaults() {
        List<Pkcs11Module> modules = new ArrayList<>();
        // A missing os.name reads as empty and lands in the final branch.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            // Unset environment variables fall back to the usual default directories.
            String root = System.getenv("SystemRoot") == null ? "C:\\Windows" : System.getenv("SystemRoot");
            String pf = System.getenv("ProgramFiles") == null ? "C:\\Program Files" : System.getenv("ProgramFiles");
            add(modules, "AKİS", root + "\\System32\\akisp11.dll", root + "\\SysWOW64\\akisp11.dll");
            add(modules, "Gemalto IDPrime", pf + "\\Gemalto\\IDGo 800 PKCS#11\\IDPrimePKCS1164.dll",
                    pf + "\\Gemalto\\Classic Client\\BIN\\gclib.dll");
            add(modules, "SafeNet eToken", root + "\\System32\\eTPKCS11.dll", root + "\\SysWOW64\\eTPKCS11.dll");
            add(modules, "OpenSC", pf + "\\OpenSC Project\\OpenSC\\pkcs11\\opensc-pkcs11.dll",
                    root + "\\System32\\opensc-pkcs11.dll");
        } else if (os.contains("mac")) {
            add(modules, "AKİS", "/usr/local/lib/libakisp11.dylib");
            add(modules, "OpenSC", "/Library/OpenSC/lib/opensc-pkcs11.so",
                    "/opt/homebrew/lib/opensc-pkcs11.so", "/usr/local/lib/opensc-pkcs11.so");
            add(modules, "SafeNet eToken", "/usr/local/lib/libeTPkcs11.dylib",
                    "/Library/Frameworks/eToken.framework/Versions/A/libeToken.dylib");
        } else {
            add(modules, "AKİS", "/usr/lib/libakisp11.so", "/usr/lib64/libakisp11.so");
            add(modules, "OpenSC", "/usr/lib/opensc-pkcs11.so", "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so",
                    "/usr/lib/aarch64-linux-gnu/opensc-pkcs11.so", "/usr/lib64/opensc-pkcs11.so");
            add(modules, "SafeNet eToken", "/usr/lib/libeTPkcs11.so", "/usr/lib/x86_64-linux-gnu/libeTPkcs11.so");
        }
        return modules;
    }

    /**
     * Adds one module per path in argument order, so earlier paths are tried first for the same
     * name.
     */
    private static void add(List<Pkcs11Module> modules, String name, String... paths) {
        for (String path : paths) modules.add(new Pkcs11Module(name, path));
    }
}
