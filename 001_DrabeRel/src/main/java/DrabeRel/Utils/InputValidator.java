package DrabeRel.Utils;

/**
 * Input validation and sanitization utility for HTTP query parameters
 * and any other externally-supplied input.
 */
public class InputValidator {

    /* Maximum length limits */
    private static final int MAX_HASH_LENGTH = 64;
    private static final int MAX_NAME_LENGTH = 60;
    private static final int MAX_MOBILE_LENGTH = 20;
    private static final int MAX_IDCARD_LENGTH = 100;
    private static final int MAX_PINCODE_LENGTH = 8;
    private static final int MAX_GENERAL_LENGTH = 255;

    /**
     * Validate and sanitize a request hash parameter.
     * Only allows hexadecimal characters.
     */
    public static String sanitizeHash(String hash) {
        if (hash == null || hash.isEmpty())
            return null;
        hash = hash.trim();
        if (hash.length() > MAX_HASH_LENGTH)
            return null;
        /* Allow hexadecimal digits only */
        if (!hash.matches("^[a-fA-F0-9]+$"))
            return null;
        return hash;
    }

    /**
     * Validate and sanitize a name/text parameter.
     * Rejects text containing patterns that could be used for XSS or SQL injection.
     */
    public static String sanitizeName(String name) {
        if (name == null || name.isEmpty())
            return null;
        name = name.trim();
        if (name.length() > MAX_NAME_LENGTH)
            name = name.substring(0, MAX_NAME_LENGTH);
        /* Remove control characters */
        name = name.replaceAll("[\\x00-\\x1f\\x7f]", "");
        /* Reject SQL injection / XSS patterns */
        if (containsInjectionPattern(name))
            return null;
        return name.isEmpty() ? null : name;
    }

    /**
     * Validate and sanitize a mobile number parameter.
     * Only allows digits, +, -, (, ), and spaces.
     */
    public static String sanitizeMobile(String mobile) {
        if (mobile == null || mobile.isEmpty())
            return null;
        mobile = mobile.trim();
        if (mobile.length() > MAX_MOBILE_LENGTH)
            return null;
        /* Allow digits, plus, minus, parentheses, spaces */
        if (!mobile.matches("^[0-9+\\-() ]+$"))
            return null;
        return mobile;
    }

    /**
     * Validate and sanitize an ID card parameter.
     * Only allows alphanumeric, hyphens, and spaces.
     */
    public static String sanitizeIdCard(String idCard) {
        if (idCard == null || idCard.isEmpty())
            return null;
        idCard = idCard.trim();
        if (idCard.length() > MAX_IDCARD_LENGTH)
            return null;
        if (!idCard.matches("^[a-zA-Z0-9\\- ]+$"))
            return null;
        return idCard;
    }

    /**
     * Validate and sanitize a pin code parameter.
     * Only allows digits.
     */
    public static String sanitizePincode(String pin) {
        if (pin == null || pin.isEmpty())
            return null;
        pin = pin.trim();
        if (pin.length() > MAX_PINCODE_LENGTH)
            return null;
        if (!pin.matches("^[0-9]+$"))
            return null;
        return pin;
    }

    /**
     * Validate and sanitize a general string parameter.
     * Removes control characters, limits length, rejects dangerous patterns.
     */
    public static String sanitizeGeneral(String value) {
        if (value == null || value.isEmpty())
            return null;
        value = value.trim();
        if (value.length() > MAX_GENERAL_LENGTH)
            value = value.substring(0, MAX_GENERAL_LENGTH);
        /* Remove control characters */
        value = value.replaceAll("[\\x00-\\x1f\\x7f]", "");
        /* Reject SQL injection / XSS patterns */
        if (containsInjectionPattern(value))
            return null;
        return value.isEmpty() ? null : value;
    }

    /**
     * Parse an integer parameter, falling back to the default value.
     */
    public static int sanitizeInt(String value, int defaultValue) {
        if (value == null || value.isEmpty())
            return defaultValue;
        value = value.trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Check for common SQL injection and XSS patterns.
     */
    private static boolean containsInjectionPattern(String s) {
        if (s == null)
            return false;
        String lower = s.toLowerCase();
        /* Common SQL injection patterns */
        if (lower.contains("';") || lower.contains("--") || lower.contains("/*")
                || lower.contains("*/") || lower.contains("xp_") || lower.contains("exec(")
                || lower.contains("drop table") || lower.contains("drop database")
                || lower.contains("union select") || lower.contains("insert into")
                || lower.contains("delete from") || lower.contains("update ")
                || lower.contains("; select") || lower.contains(";select")) {
            return true;
        }
        /* XSS patterns */
        if (lower.contains("<script") || lower.contains("javascript:")
                || lower.contains("onerror=") || lower.contains("onload=")) {
            return true;
        }
        return false;
    }
}
