/*
 * Reads and writes JSON without an outside library. parse creates one reader per text. value looks
 * at the next character and dispatches to object, array, string, a literal or the number pattern,
 * all of which move the one shared cursor pos. write walks maps, lists and strings recursively and
 * appends any other value by its toString. Every reading failure surfaces as an
 * IllegalArgumentException.
 */
package app.telletro.signer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Küçük JSON okuyucu/yazıcı (Map, List, String, Number, Boolean, null); jar kütüphane taşımaz.
 * Bozuk JSON IllegalArgumentException verir.
 */
final class Json {
    /**
     * Group 1 is the fraction and group 2 the exponent; a leading '+' does not match.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

    private final String text;
    /**
     * Each reading method leaves pos just past what it consumed.
     */
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.space();
        // Only whitespace may follow the top value, so "{} x" fails.
        if (json.pos < text.length()) throw json.error();
        return value;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            String comma = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(comma);
                // Keys are written through String.valueOf, so a null key becomes "null".
                quote(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
                comma = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String comma = "";
            for (Object item : (List<?>) value) {
                out.append(comma);
                write(out, item);
                comma = ",";
            }
            out.append(']');
        } else if (value instanceof String) {
            quote(out, (String) value);
        } else {
            // Any other type is also written by its toString, without quotes.
            out.append(value); // Number, Boolean or null
        }
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }

    private Object value() {
        space();
        if (pos >= text.length()) throw error();
        char c = text.charAt(pos);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        // Only the prefix is checked; in "trueX", the "X" is left for the caller to reject.
        if (text.startsWith("true", pos)) return literal(4, Boolean.TRUE);
        if (text.startsWith("false", pos)) return literal(5, Boolean.FALSE);
        if (text.startsWith("null", pos)) return literal(4, null);
        Matcher m = NUMBER.matcher(text).region(pos, text.length());
        if (!m.lookingAt()) throw error();
        pos = m.end();
        // "12" gives a Long, while "1.0" and "1e3" give Doubles; a whole number too large for long
        // throws NumberFormatException, which is an IllegalArgumentException.
        if (m.group(1) == null && m.group(2) == null) return Long.parseLong(m.group());
        return Double.parseDouble(m.group());
    }

    private Map<String, Object> object() {
        Map<String, Object> map = new LinkedHashMap<>();
        pos++;
        space();
        if (take('}')) return map;
        do {
            space();
            // Keys must be strings.
            if (pos >= text.length() || text.charAt(pos) != '"') throw error();
            String key = string();
            space();
            if (!take(':')) throw error();
            // For a duplicate key the later value wins, and LinkedHashMap keeps the first key's
            // position.
            map.put(key, value());
            space();
        } while (take(','));
        if (!take('}')) throw error();
        return map;
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        pos++;
        space();
        if (take(']')) return list;
        do {
            list.add(value());
            space();
        } while (take(','));
        if (!take(']')) throw error();
        return list;
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= text.length()) break;
            char e = text.charAt(pos++);
            switch (e) {
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'u' -> {
                    if (pos + 4 > text.length()) throw error();
                    // Non-hex digits throw NumberFormatException; a surrogate pair arrives as two
                    // escapes, each appended as one char.
                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                }
                // Covers \" \\ \/ and keeps any other escaped character as it is.
                default -> sb.append(e);
            }
        }
        // Reached when the text ends before the closing quote.
        throw error();
    }

    private Object literal(int length, Object value) {
        pos += length;
        return value;
    }

    private boolean take(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void space() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Geçersiz JSON, konum " + pos);
    }
}
