/*
 * Builds DER encodings for the in-memory certificate. Each public encoder turns its value into
 * content bytes and hands them to tlv, which prepends the tag and a short or long form length.
 * Nested structures come from passing already encoded children to seq, set or explicit, which
 * concatenate them in the order given.
 */
package app.telletro.signer;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/** MockStore'un sertifikası için DER kodlayıcılar; her biri kodlanmış baytları döndürür. */
final class Der {
    /**
     * Two-digit year, used only for years before 2050 (see time).
     */
    private static final DateTimeFormatter UTC_TIME =
            DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter GENERALIZED_TIME =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);

    private Der() {}

    /**
     * SEQUENCE is tag 0x30 and SET is tag 0x31; the children are written in the order passed, with
     * no sorting.
     */
    static byte[] seq(byte[]... items) {
        return tlv(0x30, items);
    }

    static byte[] set(byte[]... items) {
        return tlv(0x31, items);
    }

    /**
     * Example: "1.2.840.113549" gives 40*1+2 = 42 (0x2A), then 840 as 0x86 0x48, then 113549 as
     * 0x86 0xF7 0x0D.
     */
    static byte[] oid(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one subidentifier, 40 * first + second.
        base128(out, 40 * Long.parseLong(arcs[0]) + Long.parseLong(arcs[1]));
        for (int i = 2; i < arcs.length; i++) base128(out, Long.parseLong(arcs[i]));
        return tlv(0x06, out.toByteArray());
    }

    /**
     * Empty content, so the result is the two bytes 05 00.
     */
    static byte[] nul() {
        return tlv(0x05);
    }

    /**
     * Characters that US-ASCII cannot hold are written as '?' by getBytes.
     */
    static byte[] printable(String s) {
        return tlv(0x13, s.getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] utf8(String s) {
        return tlv(0x0C, s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * DER requires true to be written as 0xFF.
     */
    static byte[] bool(boolean value) {
        return tlv(0x01, new byte[]{value ? (byte) 0xFF : 0});
    }

    static byte[] octets(byte[] bytes) {
        return tlv(0x04, bytes);
    }

    /**
     * The first content byte counts the unused bits at the end of the last byte.
     */
    static byte[] bits(byte[] bytes, int unusedBits) {
        return tlv(0x03, new byte[]{(byte) unusedBits}, bytes);
    }

    /** Bağlama özgü, yapılandırılmış [tagNumber] etiketi. */
    static byte[] explicit(int tagNumber, byte[] content) {
        // Only the low five bits hold the number, so tagNumber must be under 31; explicit(3, x)
        // writes tag 0xA3.
        return tlv(0xA0 | tagNumber, content);
    }

    static byte[] integer(BigInteger value) {
        // toByteArray gives minimal two's complement with a sign byte when needed, so 128 is
        // written as 00 80 and stays positive.
        return tlv(0x02, value.toByteArray());
    }

    /** X.509 gereği 2049'a kadar UTCTime, sonrası GeneralizedTime. */
    static byte[] time(Instant instant) {
        // The year is checked in UTC: 2049-12-31T23:59:59Z becomes "491231235959Z", and
        // 2050-01-01T00:00:00Z becomes "20500101000000Z".
        if (instant.atZone(ZoneOffset.UTC).getYear() < 2050) {
            return tlv(0x17, UTC_TIME.format(instant).getBytes(StandardCharsets.US_ASCII));
        }
        return tlv(0x18, GENERALIZED_TIME.format(instant).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Finds the highest non-empty 7-bit group, with the shift capped at 56, then writes the groups
     * from high to low, setting 0x80 on all but the last. For 840 the shift stops at 7 and the
     * output is 0x86 0x48.
     */
    private static void base128(ByteArrayOutputStream out, long value) {
        int shift = 0;
        while (shift < 56 && value >>> (shift + 7) != 0) shift += 7;
        for (; shift > 0; shift -= 7) out.write((int) (value >>> shift) & 0x7F | 0x80);
        out.write((int) value & 0x7F);
    }

    private static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) content.writeBytes(part);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.size();
        // Short form for lengths up to 127. For longer content, 200 gives 0x81 0xC8 and 300 gives
        // 0x82 0x01 0x2C.
        if (length < 0x80) {
            out.write(length);
        } else {
            // Long form: 0x80 plus the count of length bytes, then the length, big-endian.
            byte[] bytes = BigInteger.valueOf(length).toByteArray();
            // Drops the zero sign byte that BigInteger adds when the top bit is set, as in 200
            // giving 00 C8.
            int skip = bytes[0] == 0 ? 1 : 0;
            out.write(0x80 | (bytes.length - skip));
            out.write(bytes, skip, bytes.length - skip);
        }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }
}
