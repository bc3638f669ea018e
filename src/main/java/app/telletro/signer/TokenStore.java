package app.telletro.signer;

import java.util.List;
import java.util.Map;

/**
 * Akıllı kart erişim katmanı. Son sertifika listesi bellekte tutulur ve
 * imza anında kartta yeniden doğrulanır.
 */
interface TokenStore {
    /** Modüllerin durum bilgisi; durum ekranı için. */
    List<Map<String, Object>> moduleStatus();

    /** Kart takılı mı diye yoklar. */
    boolean cardPresent();

    /** Takılı kartlardaki imza sertifikalarını döndürür. */
    List<CertInfo> listCertificates(char[] pin) throws SignerException;

    /** Kimliği verilen sertifikayı döndürür; yoksa null. */
    CertInfo find(String certId);

    /** data üzerinde imzalar; algorithm Java Signature adıdır. */
    byte[] sign(CertInfo cert, String algorithm, byte[] data, char[] pin) throws SignerException;
}
