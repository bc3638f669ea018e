/*
 * Carries an error code and a message, plus the remaining PIN tries for PIN errors, and fixes an
 * HTTP-style status from the code when it is constructed.
 */
package app.telletro.signer;

import java.util.LinkedHashMap;
import java.util.Map;

/** Köprünün hata kodu, mesajı ve koda karşılık gelen durum kodu. */
final class SignerException extends Exception {
    private static final long serialVersionUID = 1L;

    final String code;
    final int status;
    /** PIN hatalarında kartın bildirdiği kalan deneme; bilinmiyorsa null. */
    final Integer remaining;

    SignerException(String code, String message) {
        this(code, message, null);
    }

    SignerException(String code, String message, Integer remaining) {
        super(message);
        this.code = code;
        // Codes not listed in statusFor, such as INTERNAL, get 500.
        this.status = statusFor(code);
        this.remaining = remaining;
    }

    Map<String, Object> toJson() {
        Map<String, Object> e = new LinkedHashMap<String, Object>();
        e.put("code", code);
        e.put("message", getMessage());
        // For example, PIN_INCORRECT with one try left serializes as an error object with code,
        // message and remaining 1; when the count is null, the remaining key is left out.
        if (remaining != null) e.put("remaining", remaining);
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("error", e);
        return out;
    }

    private static int statusFor(String code) {
        switch (code) {
            case "ORIGIN_DENIED": return 403;
            case "NO_CARD":
            case "MODULE_NOT_FOUND": return 503;
            case "PIN_REQUIRED": return 401;
            case "PIN_INCORRECT": return 401;
            case "PIN_LOCKED": return 423;
            case "CERT_NOT_FOUND":
            case "NOT_FOUND": return 404;
            case "BAD_REQUEST":
            case "UNSUPPORTED_ALGORITHM": return 400;
            case "CANCELLED": return 409;
            default: return 500;
        }
    }
}
