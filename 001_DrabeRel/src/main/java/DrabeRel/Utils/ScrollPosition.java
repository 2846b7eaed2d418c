package DrabeRel.Utils;

/** Where the ticker (or the timer) sits on the CDG window. */
public enum ScrollPosition {
    TOP,
    BOTTOM;

    /** Parse a configuration string to a position; {@link #BOTTOM} on anything unrecognised. */
    public static ScrollPosition parse(String s) {
        if (s == null) return BOTTOM;
        try {
            return ScrollPosition.valueOf(s.trim().toUpperCase());
        } catch (Exception ex) {
            return BOTTOM;
        }
    }
}
