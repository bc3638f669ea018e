/*
 * Stands in for a card with an RSA 2048 key pair generated in the constructor. A certificate for
 * that key is built by hand from DER pieces, signed with the same key, and parsed back through the
 * platform certificate factory. The store then exposes that single certificate, reports a card as
 * always present, and signs with the in-memory private key while ignoring every PIN.
 */
package app.telletro.signer;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Kartsız uçtan uca deneme için bellek içi anahtarlı sahte depo (--mock).
 * Üretilen sertifika DER olarak gerçek X509Certificate'tir. Saklama yok — süreç bitince anahtar gider.
 */
final class MockStore implements TokenStore {

    /**
     * The same identifier goes both inside the signed body and in the outer certificate wrapper;
     * the two must match for the certificate to parse as consistent.
     */
    private static final String SHA256_RSA_OID = "1.2.840.113549.1.1.11";

    private final KeyPair keyPair;
    private final CertInfo info;

    /**
     * Each instance makes a fresh key and certificate, so signatures from an earlier run do not
     * verify against a new run's certificate.
     */
    MockStore() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        X509Certificate certificate = selfSigned(keyPair);
        // find compares against this object's id, so only that exact id returns the certificate
        // and any other id gives null.
        info = new CertInfo("mock", 0, certificate, null, null);
    }

    @Override
    public List<Map<String, Object>> moduleStatus() {
        Map<String, Object> module = new LinkedHashMap<>();
        module.put("name", "Deneme (mock)");
        module.put("path", "memory");
        module.put("present", true);
        return Collections.singletonList(module);
    }

    @Override
    public boolean cardPresent() {
        // Reports a card as always present, so callers never reach their no-card branch.
        return true;
    }

    @Override
    public List<CertInfo> listCertificates(char[] pin) {
        // The PIN is ignored, and every call returns the same single certificate.
        return Collections.singletonList(info);
    }

    @Override
    public CertInfo find(String id) {
        return info.id.equals(id) ? info : null;
    }

    @Override
    public byte[] sign(CertInfo cert, String algorithm, byte[] bytes, char[] pin) throws SignerException {
        // Deneme anahtarı RSA'dır; başka algoritma desteklenmez.
        if (!"SHA256withRSA".equals(algorithm)) {
            // The algorithm is checked before any crypto work, so a request for another algorithm
            // fails with this code rather than a provider error.
            throw new SignerException("UNSUPPORTED_ALGORITHM",
                    "Deneme anahtarı RSA'dır; yalnızca SHA256withRSA desteklenir.");
        }
        try {
            // The Signature object hashes the input itself, so bytes must be the raw data, not a
            // precomputed digest.
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(keyPair.getPrivate());
            signature.update(bytes);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            // Provider failures are reported under the generic INTERNAL code with the provider
            // message appended.
            throw new SignerException("INTERNAL", "Deneme imzası oluşturulamadı: " + e.getMessage());
        }
    }

    /** Kendi kendine imzalı X.509 v3 (SHA256withRSA) — yalnızca --mock'ta. */
    static X509Certificate selfSigned(KeyPair keyPair) throws GeneralSecurityException {
        // The algorithm identifier is the OID followed by an explicit NULL parameter, built once
        // and reused.
        byte[] sha256rsa = Der.seq(Der.oid(SHA256_RSA_OID), Der.nul());
        // The one name serves as both issuer and subject below, which makes the certificate
        // self-issued.
        byte[] name = Der.seq(
                Der.set(Der.seq(Der.oid("2.5.4.6"), Der.printable("TR"))),
                Der.set(Der.seq(Der.oid("2.5.4.5"), Der.printable("11111111110"))),
                Der.set(Der.seq(Der.oid("2.5.4.3"), Der.utf8("TEST İMZACI"))));
        // Validity times are whole seconds, measured from one instant so both bounds stay
        // consistent.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        byte[] serial = new byte[8];
        // new BigInteger(1, serial) reads these 8 bytes as unsigned, so the serial is always
        // non-negative and at most 64 bits.
        new SecureRandom().nextBytes(serial);
        byte[] extensions = Der.seq(
                // KeyUsage: critical, digitalSignature + nonRepudiation
                Der.seq(Der.oid("2.5.29.15"), Der.bool(true),
                        Der.octets(Der.bits(new byte[]{(byte) 0xC0}, 6))),
                // BasicConstraints: critical, CA=false
                Der.seq(Der.oid("2.5.29.19"), Der.bool(true), Der.octets(Der.seq())));
        // Fields go in the certificate-body order: version in explicit tag 0, serial, algorithm,
        // issuer, validity from one day ago to 730 days ahead, subject, public key, and extensions
        // in tag 3.
        byte[] tbs = Der.seq(
                Der.explicit(0, Der.integer(BigInteger.valueOf(2))), // v3
                Der.integer(new BigInteger(1, serial)),
                sha256rsa,
                name,
                Der.seq(Der.time(now.minus(1, ChronoUnit.DAYS)), Der.time(now.plus(730, ChronoUnit.DAYS))),
                name,
                keyPair.getPublic().getEncoded(),
                Der.explicit(3, extensions));
        // Signing the body with the certificate's own private key is what makes it self-signed.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(tbs);
        // The signature becomes a BIT STRING with zero unused bits, after the body and a repeat of
        // the algorithm identifier.
        byte[] certDer = Der.seq(tbs, sha256rsa, Der.bits(signature.sign(), 0));
        // A parse failure here surfaces as a GeneralSecurityException from the constructor, so no
        // store is created.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certDer));
    }
}
