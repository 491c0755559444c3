/*
 * Validates, filters and reads aloud short room codes made of the digits 2 to 9. normalize is the
 * strict check that isValid and spoken build on, while sanitizeInput is the lenient filter for
 * text as it is typed.
 */
package cloud.tellevel.race.util;

/**
 * 4-character challenge token: digits 2–9 only (4096 combinations).
 */
public final class RoomCode {

    public static final int LENGTH = 4;
    public static final String ALPHABET = "23456789";

    private RoomCode() { }

    /** Drops whitespace and dashes; must be exactly {@link #LENGTH} digits from {@link #ALPHABET}. */
    public static String normalize(String raw) {
        if (raw == null) return null;
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isWhitespace(c) || c == '-') continue;
            sb.append(c);
        }
        // Length is checked after stripping, so "23-45" passes as "2345" while "23456" fails. The
        // digits 0 and 1 are rejected in the next loop.
        if (sb.length() != LENGTH) return null;
        for (int i = 0; i < sb.length(); i++) {
            if (ALPHABET.indexOf(sb.charAt(i)) < 0) return null;
        }
        return sb.toString();
    }

    /** Filter typing: only allowed digits, cap at LENGTH. */
    public static String sanitizeInput(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder(raw.length());
        // Unlike normalize, a disallowed character is dropped rather than failing, and scanning
        // stops once four characters are kept: "0a23 456" gives "2345".
        for (int i = 0; i < raw.length() && sb.length() < LENGTH; i++) {
            char c = raw.charAt(i);
            if (ALPHABET.indexOf(c) >= 0) sb.append(c);
        }
        return sb.toString();
    }

    public static boolean isValid(String raw) {
        return normalize(raw) != null;
    }

    /** Spoken form: digits separated by commas, e.g. «2, 3, 4, 5». */
    public static String spoken(String normalized) {
        if (normalized == null) return "";
        String code = normalize(normalized);
        // Input that is not a valid code is returned trimmed rather than spelled out.
        if (code == null) return normalized.trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(code.charAt(i));
        }
        return sb.toString();
    }
}
