/*
 * Finds signing certificates on smart cards through PKCS#11 libraries and signs data with their
 * private keys, using one SunPKCS11 provider per library path and slot index. The constructor
 * fixes the module list, and slotProviders creates and caches the providers; a library that cannot
 * be loaded at all is skipped for a while. listCertificates logs in to every reachable slot,
 * collects key entries and replaces the in-memory cache that find reads. sign reopens the
 * certificate's own provider and checks that the card still holds the same certificate before
 * signing. Provider errors pass through translate, which turns message text into a SignerException
 * code.
 */
package app.telletro.signer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PKCS#11 kart erişimi.
 *
 * Her modül yolu ve yuva için programatik bir SunPKCS11 sağlayıcısı kurulur;
 * Provider.configure varsa o, yoksa config-stream kurucusu kullanılır.
 */
final class Pkcs11Store implements TokenStore {
    /**
     * At most eight slot indexes are tried per module; the loop also stops at the first index the
     * provider rejects as out of range, or that fails after an earlier slot was set up.
     */
    private static final int MAX_SLOTS = 8;
    /**
     * A library whose first slot could not be set up is not retried for five minutes (300,000 ms);
     * see slotProviders.
     */
    private static final long RETRY_FAILED_LIBRARY_MS = 300_000L;
    /**
     * remainingTries tests these bits in the token flags: the locked bit maps to zero tries left
     * and the final-try bit to one.
     */
    private static final long CKF_USER_PIN_FINAL_TRY = 0x20000L;
    private static final long CKF_USER_PIN_LOCKED = 0x40000L;

    /**
     * Configured modules come first, then defaults, with each library path at most once; this
     * order decides which copy of a duplicate certificate listCertificates keeps.
     */
    private final List<Pkcs11Module> modules = new ArrayList<Pkcs11Module>();
    /**
     * Providers are keyed by "path#slot", so each slot's provider is created once and reused by
     * later listings and, through CertInfo, by sign.
     */
    private final Map<String, Provider> providers = new HashMap<String, Provider>();
    /**
     * Maps a library path to the epoch-millisecond time before which slotProviders returns no
     * providers for it; slotProviders removes an expired entry on its next call.
     */
    private final Map<String, Long> failedUntil = new HashMap<String, Long>();
    /**
     * Holds the result of the last successful listCertificates, keyed by certificate id in
     * discovery order.
     */
    private final Map<String, CertInfo> cache = new LinkedHashMap<String, CertInfo>();

    Pkcs11Store(Config cfg) {
        Set<String> paths = new HashSet<String>();
        for (Pkcs11Module m : cfg.modules) {
            // Configured modules are added first, so a configured path suppresses the default
            // entry with the same path.
            if (paths.add(m.path)) modules.add(m);
        }
        for (Pkcs11Module m : Pkcs11Module.defaults()) {
            if (paths.add(m.path)) modules.add(m);
        }
    }

    @Override
    public List<Map<String, Object>> moduleStatus() {
        List<Map<String, Object>> status = new ArrayList<Map<String, Object>>();
        for (Pkcs11Module m : modules) {
            status.add(m.toJson());
        }
        return status;
    }

    @Override
    public boolean cardPresent() {
        // Any slot that yields a PKCS11 KeyStore counts as a present card; calling slotProviders
        // here may create providers or start the retry suppression.
        for (Pkcs11Module m : modules) {
            if (!m.present()) continue;
            for (Provider p : slotProviders(m)) {
                if (keyStore(p) != null) return true;
            }
        }
        return false;
    }

    @Override
    public List<CertInfo> listCertificates(char[] pin) throws SignerException {
        // After the loop, these three flags choose the error, checked in order: no module present,
        // no library loaded, no slot with a key store.
        boolean moduleFound = false;
        boolean libraryLoaded = false;
        boolean tokenFound = false;
        Map<String, CertInfo> found = new LinkedHashMap<String, CertInfo>();
        Set<String> digests = new HashSet<String>();

        for (Pkcs11Module m : modules) {
            if (!m.present()) continue;
            moduleFound = true;
            List<Provider> providers = slotProviders(m);
            // slotProviders has just removed any expired entry, so an entry that remains means the
            // library failed now or is still suppressed; a library that loaded but has no usable
            // slot still counts as loaded and ends in NO_CARD.
            if (!failedUntil.containsKey(m.path)) libraryLoaded = true;
            for (int slot = 0; slot < providers.size(); slot++) {
                Provider p = providers.get(slot);
                KeyStore ks = keyStore(p);
                if (ks == null) continue;
                tokenFound = true;
                try {
                    // A missing or wrong PIN aborts the whole listing with the translated error,
                    // so the cache keeps its previous contents.
                    load(ks, p, pin);
                    Enumeration<String> aliases = ks.aliases();
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        // İmza anahtarı olan girdiler; salt sertifika (CA) girdileri atlanır.
                        if (!ks.isKeyEntry(alias)) continue;
                        Certificate c = ks.getCertificate(alias);
                        if (!(c instanceof X509Certificate)) continue;
                        // The slot number is the list index, which equals the slotListIndex the
                        // provider was built with, because slotProviders adds slots in order from
                        // 0.
                        CertInfo info = new CertInfo(
                            m.key, slot, (X509Certificate) c, p, alias);
                        // Deduplicates by DER digest across all modules and slots: when the same
                        // certificate is reachable through two libraries, the one found first in
                        // module order is kept.
                        if (digests.add(CertInfo.digest(info.der))) {
                            found.put(info.id, info);
                        }
                    }
                } catch (GeneralSecurityException | ProviderException e) {
                    throw translate(e, p);
                } finally {
                    // Her durumda oturumu kapat.
                    logout(p);
                }
            }
        }
        if (!moduleFound) {
            throw new SignerException("MODULE_NOT_FOUND",
                "PKCS#11 kütüphanesi bulunamadı. Kart sürücüsünü (AKİS, eToken, OpenSC) kurun "
                    + "veya yapılandırma dosyasına modül ekleyin.");
        }
        if (!libraryLoaded) {
            throw new SignerException("MODULE_NOT_FOUND",
                "PKCS#11 kütüphanesi yüklenemedi; ayrıntılar günlük dosyasında. "
                    + "Kütüphanenin Java ile aynı mimaride (64-bit) olduğundan emin olun.");
        }
        if (!tokenFound) {
            throw new SignerException("NO_CARD",
                "Akıllı kart takılı değil veya kart okuyucu bulunamadı.");
        }
        // The cache is replaced only after every check has passed, so find answers from the latest
        // successful listing.
        cache.clear();
        cache.putAll(found);
        Log.info(found.size() + " imza sertifikası bulundu");
        return new ArrayList<CertInfo>(found.values());
    }

    @Override
    public CertInfo find(String id) { return cache.get(id); }

    @Override
    public byte[] sign(CertInfo cert, String algorithm, byte[] data, char[] pin)
        throws SignerException {
        // The provider recorded at listing time is used, so a listed certificate stays bound to
        // the same library and slot.
        Provider p = cert.provider;
        KeyStore ks = keyStore(p);
        if (ks == null) {
            throw new SignerException("NO_CARD", "Kart çıkarılmış görünüyor; kartı takıp yeniden deneyin.");
        }
        try {
            load(ks, p, pin);
            // The null key password relies on the login that load has just done.
            Key key = ks.getKey(cert.alias, null);
            Certificate stored = ks.getCertificate(cert.alias);
            // Comparing the stored DER with the listed DER catches a different card under the same
            // alias in that slot; a missing key or certificate gives CERT_NOT_FOUND.
            if (!(key instanceof PrivateKey)
                || stored == null
                || !Arrays.equals(stored.getEncoded(), cert.der)) {
                throw new SignerException("CERT_NOT_FOUND",
                    "Sertifika artık kartta bulunamadı; sertifika listesini yenileyin.");
            }
            String keyAlgo = key.getAlgorithm();
            // Algorithm names ending in ECDSA need an EC key and all others an RSA key; for
            // example, SHA256withECDSA on an RSA key gives UNSUPPORTED_ALGORITHM before any
            // signing starts.
            boolean ecSig = algorithm.endsWith("ECDSA");
            if (ecSig ? !"EC".equals(keyAlgo) : !"RSA".equals(keyAlgo)) {
                throw new SignerException("UNSUPPORTED_ALGORITHM",
                    "Sertifikanın anahtarı " + keyAlgo + " türünde; " + algorithm
                        + " ile imzalanamaz.");
            }
            // The Signature is taken from the card's provider rather than from a default JCA
            // provider.
            Signature sig = Signature.getInstance(algorithm, p);
            sig.initSign((PrivateKey) key);
            sig.update(data);
            return sig.sign();
        } catch (GeneralSecurityException | ProviderException e) {
            throw translate(e, p);
        } finally {
            logout(p);
        }
    }

    /** Modülün yuvaları için provider'lar; yüklenemeyen kütüphane bir süre denenmez. */
    private List<Provider> slotProviders(Pkcs11Module module) {
        List<Provider> result = new ArrayList<Provider>();
        // A library inside its suppression window yields an empty list without any load attempt.
        Long suppressedUntil = failedUntil.get(module.path);
        if (suppressedUntil != null && suppressedUntil > System.currentTimeMillis()) {
            return result;
        }
        failedUntil.remove(module.path);
        // Slots are probed from index 0 upward and the loop stops at the first failure, so the
        // list has no gaps and each list index equals its slotListIndex.
        for (int slot = 0; slot < MAX_SLOTS; slot++) {
            String cacheKey = module.path + "#" + slot;
            Provider p = providers.get(cacheKey);
            // Her yol ve yuva için tek Provider örneği önbellekte tutulur.
            if (p == null) {
                try {
                    String name = module.key + slot;
                    p = createProvider(name, module.path, slot);
                    providers.put(cacheKey, p);
                    Log.info("PKCS#11 sa\u011flay\u0131c\u0131 haz\u0131r: " + module.name + ", yuva " + slot);
                } catch (Exception e) {
                    // Yuva dizini aralık dışındaysa ya da önceki yuva kurulduysa (SoftHSM2'nin boş
                    // jetonu gibi) başka kullanılır yuva yoktur; yalnızca hiç yuva kuramayan
                    // kütüphane yüklenemedi sayılır.
                    if (!result.isEmpty() || chainMessages(e).contains("slotListIndex")) return result;
                    // Only a failure on slot 0 whose messages lack slotListIndex reaches this
                    // line; the library is marked failed until now plus RETRY_FAILED_LIBRARY_MS.
                    failedUntil.put(module.path, System.currentTimeMillis() + RETRY_FAILED_LIBRARY_MS);
                    Log.warn("PKCS#11 k\u00fct\u00fcphanesi y\u00fcklenemedi ("
                        + module.path + "): " + rootMessage(e));
                    return result;
                }
            }
            result.add(p);
        }
        return result;
    }

    private static Provider createProvider(String configName, String modulePath, int slot)
        throws Exception {
        // Builds inline configuration text; backslashes become forward slashes and double quotes
        // are escaped so the path fits the quoted library value, e.g. C:\lib\x.dll is written as
        // C:/lib/x.dll.
        String cfg = "name = " + configName + "\n"
            + "library = \""
            + modulePath.replace('\\', '/').replace("\"", "\\\"") + "\"\n"
            + "slotListIndex = " + slot + "\n";
        // Java 9+: SunPKCS11's double-dash form configures an unregistered copy
        // and leaves the original unchanged, so the actual configured provider
        // is what the success path has to return.
        Provider base = Security.getProvider("SunPKCS11");
        if (base != null) {
            try {
                // configure is looked up by reflection so the class also runs where Provider lacks
                // that method; the "--" prefix marks the argument as configuration text rather
                // than a file name. Other exceptions, such as a failing library load, propagate to
                // slotProviders.
                return (Provider) Provider.class.getMethod("configure", String.class)
                    .invoke(base, "--" + cfg);
            } catch (NoSuchMethodException ignored) {
                // Deprecated config-stream form below remains available on Java 8.
            }
        }
        // On runtimes without configure, the constructor of the internal class reads the same
        // configuration text from a stream.
        Class<?> cls = Class.forName("sun.security.pkcs11.SunPKCS11");
        ByteArrayInputStream in = new ByteArrayInputStream(
            cfg.getBytes(Charset.defaultCharset()));
        return (Provider) cls.getConstructor(InputStream.class).newInstance(in);
    }

    private static KeyStore keyStore(Provider p) {
        try {
            // Callers treat a null result as no usable token in that slot.
            return KeyStore.getInstance("PKCS11", p);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    private static void load(KeyStore ks, Provider p, char[] pin) throws SignerException {
        try {
            // Loading a PKCS11 key store with a PIN logs in to the token; the stream is null
            // because the token itself holds the entries.
            ks.load(null, pin);
        } catch (IOException e) {
            // Sağlayıcı yüklemede PIN yanlışını IOException içine sarabiliyor.
            throw translate(e, p);
        } catch (GeneralSecurityException e) {
            throw translate(e, p);
        }
    }

    /**
     * Called after each listing and each signing so no session stays logged in; every exception is
     * ignored, including a provider that is not an AuthProvider.
     */
    private static void logout(Provider p) {
        try {
            ((AuthProvider) p).logout();
        } catch (Exception ignored) {
            // Oturum açılamadıysa yapılacak iş yok.
        }
    }

    private static SignerException translate(Throwable e, Provider provider) {
        // Matching runs on the joined messages of the whole cause chain, and the order matters: a
        // missing PIN is reported before any incorrect-PIN text is checked, and anything unmatched
        // is logged and becomes INTERNAL.
        String chain = chainMessages(e);
        if (chain.contains("no password provided")) {
            return new SignerException("PIN_REQUIRED", "Kart PIN'i gerekli.");
        }
        if (chain.contains("CKR_PIN_INCORRECT")
            || chain.contains("FailedLoginException")) {
            // Kalan deneme bilgisi token bayraklarından okunur.
            Integer remaining = remainingTries(provider);
            // For example, the locked bit gives 0 and a PIN_LOCKED error; the final-try bit gives
            // "Kalan deneme: 1"; no bit set, or a failed lookup, gives null and a message without
            // a count.
            if (remaining != null && remaining == 0) return pinLocked();
            String message = remaining == null
                ? "PIN hatalı."
                : "PIN hatalı. Kalan deneme: " + remaining;
            return new SignerException("PIN_INCORRECT",
                message, remaining);
        }
        if (chain.contains("CKR_PIN_LOCKED")) return pinLocked();
        if (chain.contains("CKR_PIN_LEN_RANGE")) {
            return new SignerException("PIN_INCORRECT", "PIN uzunluğu geçersiz.");
        }
        if (chain.contains("CKR_TOKEN_NOT_PRESENT")
            || chain.contains("CKR_DEVICE_REMOVED")
            || chain.contains("No token present")
            || chain.contains("Token has been removed")
            || chain.contains("CKR_SLOT_ID_INVALID")
            || chain.contains("CKR_SESSION_HANDLE_INVALID")) {
            return new SignerException("NO_CARD",
                "Kart okunamadı; kartın takılı olduğundan emin olun.");
        }
        if (chain.contains("CKR_MECHANISM_INVALID")
            || chain.contains("NoSuchAlgorithmException")) {
            return new SignerException("UNSUPPORTED_ALGORITHM",
                "Kart bu imza algoritmasını desteklemiyor.");
        }
        Log.error("Kart işlemi başarısız", e);
        return new SignerException("INTERNAL", "Kart işlemi başarısız: " + rootMessage(e));
    }

    private static SignerException pinLocked() {
        return new SignerException("PIN_LOCKED",
            "PIN kilitlendi. Kartın kilidini PUK ile açmanız gerekir.");
    }

    private static Integer remainingTries(Provider provider) {
        try {
            // Reads the provider's internal p11 and slotID fields by reflection to call
            // C_GetTokenInfo for its slot; any failure yields null.
            Field p11Field = provider.getClass().getDeclaredField("p11");
            Field slotField = provider.getClass().getDeclaredField("slotID");
            p11Field.setAccessible(true);
            slotField.setAccessible(true);
            Object p11 = p11Field.get(provider);
            Method meth = p11.getClass().getMethod("C_GetTokenInfo", long.class);
            meth.setAccessible(true);
            Object tokenInfo = meth.invoke(p11, slotField.getLong(provider));
            long flags = tokenInfo.getClass().getField("flags").getLong(tokenInfo);
            // The locked bit is checked first, so a token with both bits set reports zero; with
            // neither bit set the count is unknown.
            if ((flags & CKF_USER_PIN_LOCKED) != 0L) return 0;
            if ((flags & CKF_USER_PIN_FINAL_TRY) != 0L) return 1;
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String chainMessages(Throwable e) {
        StringBuilder sb = new StringBuilder();
        Throwable t = e;
        // Each link adds its class name and message; the loop stops at a cause that is itself, and
        // the text-length cap of about 4000 characters also ends it on longer cause cycles.
        while (t != null && sb.length() < 4000) {
            sb.append(t.getClass().getName()).append(": ")
                .append(t.getMessage()).append(" | ");
            t = t.getCause() == t ? null : t.getCause();
        }
        return sb.toString();
    }

    private static String rootMessage(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        String m = t.getMessage();
        return m == null ? t.getClass().getSimpleName() : m;
    }
}
