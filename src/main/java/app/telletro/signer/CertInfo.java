package app.telletro.signer;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/** Karttaki bir imza sertifikası ve onu imzalayacak sağlayıcı/takma ad. */
final class CertInfo {
    final String id;
    final X509Certificate certificate;
    final byte[] der;
    final Provider provider;
    final String alias;

    /**
     * The id joins module key, slot and alias, so it is the same on every listing; the in-memory
     * key has no alias and takes the module key alone.
     */
    CertInfo(String moduleKey, int slot, X509Certificate certificate, Provider provider, String alias) {
        // With module key "m", slot 0 and alias "rsa" the id is "m:0:rsa"; the alias-less
        // in-memory key gives just "m".
        this.id = alias == null ? moduleKey : moduleKey + ":" + slot + ":" + alias;
        this.certificate = certificate;
        this.provider = provider;
        this.alias = alias;
        try {
            // Encoded once here and reused by toJson; a certificate that cannot be encoded fails
            // at construction, not when it is listed.
            this.der = certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** SHA-256, onaltılık. */
    static String digest(byte[] bytes) {
        try {
            // Lowercase hex, so a SHA-256 digest is always 64 characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        // The principals' toString keeps SERIALNUMBER readable, where RFC 2253 would print its OID.
        json.put("subject", certificate.getSubjectX500Principal().toString());
        json.put("issuer", certificate.getIssuerX500Principal().toString());
        // Instant.toString is ISO-8601 in UTC ending in Z, whatever the host time zone.
        json.put("notBefore", certificate.getNotBefore().toInstant().toString());
        json.put("notAfter", certificate.getNotAfter().toInstant().toString());
        json.put("keyAlgorithm", certificate.getPublicKey().getAlgorithm());
        // Clients decode this back into a certificate to verify signatures.
        json.put("certificate", Base64.getEncoder().encodeToString(der));
        return json;
    }
}
