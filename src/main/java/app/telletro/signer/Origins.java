package app.telletro.signer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Origin karar mantığı. Varsayılanlar yerleşiktir; ekstra liste = komut satırı, ayrıca
 * kullanıcı onayıyla eklenenler (config). Yerleşik örüntü {@code http://localhost:*} gibi
 * port joker içerir. Bilinmeyen origin için yalnızca onay soran varsa onay istenir.
 */
final class Origins {

    static final String[] DEFAULTS = {
            "https://portal.example",
            "https://www.portal.example",
            "http://localhost:*",
            "http://127.0.0.1:*",
    };

    /** Reddedilen origin'ler için yeniden sormadan önce bekleme süresi. */
    private static final long DENY_MEMORY_MS = 5 * 60 * 1000L;

    interface Prompter {
        boolean allow(String origin);
    }

    private final Config config;
    private final List<String> extra;
    private final Map<String, Long> deniedUntil = new HashMap<>();
    private final Object promptLock = new Object();

    Origins(Config config, List<String> extra) {
        this.config = config;
        // Copies the list so later changes to the caller's list have no effect here.
        this.extra = new ArrayList<>(extra);
    }

    /** Sormadan izin karşılaştırması. */
    boolean isAllowed(String origin) {
        if (origin == null) return false;
        for (String pattern : DEFAULTS) if (matches(pattern, origin)) return true;
        for (String pattern : extra) if (matches(pattern, origin)) return true;
        // Reads under the config lock because check() adds to the same list from other request
        // threads.
        synchronized (config) {
            for (String pattern : config.allowedOrigins) if (matches(pattern, origin)) return true;
        }
        return false;
    }

    /**
     * Origin'e izin ver/verme; gerekirse onay penceresi sor. prompter null ise (GUI yok)
     * yalnızca mevcut listeye bakılır, ret olursa izin istenmez.
     */
    boolean check(String origin, Prompter prompter) {
        // The literal "null" is what browsers send for opaque origins such as sandboxed frames or
        // file pages; it is never allowed or prompted.
        if (origin == null || origin.isEmpty() || origin.equals("null")) return false;
        if (isAllowed(origin)) return true;
        if (prompter == null) return false;
        // One prompt at a time, so concurrent requests from one origin open a single window.
        synchronized (promptLock) {
            // Onay beklerken aynı sırada gelen istekler tekrar sormasın.
            if (isAllowed(origin)) return true;
            Long until = deniedUntil.get(origin);
            // A recent refusal answers false for five minutes without asking again; the map is
            // never cleared, so entries stay after expiry.
            if (until != null && until > System.currentTimeMillis()) return false;
            if (!prompter.allow(origin)) {
                deniedUntil.put(origin, System.currentTimeMillis() + DENY_MEMORY_MS);
                Log.warn("Origin reddedildi: " + origin);
                return false;
            }
            synchronized (config) {
                // Added and saved under the same lock readers use, so isAllowed never iterates a
                // half-updated list.
                config.allowedOrigins.add(origin);
                config.save();
            }
            Log.info("Origin izin listesine eklendi: " + origin);
            return true;
        }
    }

    /**
     * Origin örüntü eşleşmesi: tam eşleşme veya "kaynak:*" — yani scheme+host aynı VE
     * yalnızca ":port" (rakam) eki/sonu. Bu sayede {@code http://localhost:*} örüntüsü
     * {@code http://localhost.evil.example:8080} gibi başka host'larla eşleşmez.
     */
    static boolean matches(String pattern, String origin) {
        pattern = pattern.toLowerCase(Locale.ROOT);
        origin = origin.toLowerCase(Locale.ROOT);
        if (!pattern.endsWith(":*")) return pattern.equals(origin);
        String base = pattern.substring(0, pattern.length() - 2);
        if (origin.equals(base)) return true;
        // The suffix must be one to five digits only, so a path or extra host text after the colon
        // fails; the range is not checked, so ":99999" passes.
        return origin.startsWith(base + ":") && origin.substring(base.length() + 1).matches("\\d{1,5}");
    }
}
