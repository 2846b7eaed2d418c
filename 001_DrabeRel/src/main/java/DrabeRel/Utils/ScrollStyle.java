package DrabeRel.Utils;

/** The ten animation styles of the scrolling ticker (see ScrollText's renderers). */
public enum ScrollStyle {
    HORIZONTAL,
    VERTICAL_LIST,
    STAR_WARS_CRAWL,
    TYPEWRITER,
    MATRIX,
    KARAOKE_BOUNCE,
    FADE,
    WAVE,
    FLIP,
    SLIDE_UP;

    /** Parse a configuration string to a style; {@link #HORIZONTAL} on anything unrecognised. */
    public static ScrollStyle parse(String s) {
        if (s == null) return HORIZONTAL;
        try {
            return ScrollStyle.valueOf(s.trim().toUpperCase());
        } catch (Exception ex) {
            return HORIZONTAL;
        }
    }
}
