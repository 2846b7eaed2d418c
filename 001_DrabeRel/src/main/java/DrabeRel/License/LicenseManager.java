/*
 * Tracks the install date, run count and total usage time per user in Java Preferences, and checks
 * signed license blocks. A block is the text between ':CYVATIX LICENSE' and ':END' lines. Its
 * Base64 body decodes to JSON-like data, followed by '|SIG:' and a hex HMAC-SHA256 of that data.
 * get creates the single instance on its first call, which adds one run and re-checks any stored
 * block. validateKey parses and checks a block, validateAndStore records the result and may
 * persist it, and generateKey builds blocks in the same format.
 */
package DrabeRel.License;

import DrabeRel.BuildInfo;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.prefs.Preferences;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manages license validation, evaluation tracking, and version locking.
 *
 * Stores state in OS-preferences.
 * License keys are HMAC-SHA256 signed blocks.
 *
 * Keys may carry a majorVersion field (keyMajorVersion).
 * Keys without it are version-unlocked.
 */
public class LicenseManager {

    /**
     * Assembled from character arrays at class load. The same bytes key both signing in
     * generateKey and checking in validateKey, so changing them invalidates every issued block.
     */
    private static final String HMAC_SECRET     = initHmacSecret();

    private static String initHmacSecret() {
        final char[] p1 = new char[] {'R','E','P','L','A','C','E'};
        final char[] p2 = new char[] {'_','W','I','T','H'};
        final char[] p3 = new char[] {'_','H','M','A','C'};
        final char[] p4 = new char[] {'_','S','E','C','R','E','T'};
        final StringBuilder sb = new StringBuilder(p1.length + p2.length + p3.length + p4.length);
        sb.append(p1).append(p2).append(p3).append(p4);
        return sb.toString();
    }

    /** How many major versions beyond the key’s issued major version this key covers. */
    private static final int VERSION_GRACE = 2; // v1 key → valid through v3 (v1.x, v2.x, v3.x)

    private static final String PREFS_NODE   = "com/cyvatix/engine";
    private static final String KEY_INSTALL  = "install_date";
    private static final String KEY_RUNS     = "run_count";
    private static final String KEY_SECONDS  = "total_seconds";
    private static final String KEY_LICENSE  = "license_data";

    private static LicenseManager instance;

    private final java.util.prefs.Preferences prefs;
    /**
     * Set once in the constructor, and recordSessionEnd measures from it.
     */
    private long sessionStartMs;

    public enum LicenseStatus { VALID, VERSION_EXPIRED, INVALID, NONE }

    private boolean       licensed           = false;
    private LicenseStatus status             = LicenseStatus.NONE;
    private String        licenseeName       = null;
    /** -1 = version-unlocked; otherwise the key's major version */
    private int           keyMajorVersion    = -1;

    private LicenseManager() {
        prefs = Preferences.userRoot().node(PREFS_NODE);

        // The install date is written only on the first run and never overwritten, as an ISO
        // yyyy-MM-dd string.
        if (prefs.get(KEY_INSTALL, null) == null) {
            prefs.put(KEY_INSTALL, LocalDate.now().toString());
        }

        int runs = prefs.getInt(KEY_RUNS, 0);
        // Each construction counts as one run. Since get builds one instance, that is one
        // increment per process.
        prefs.putInt(KEY_RUNS, runs + 1);

        sessionStartMs = System.currentTimeMillis();

        String stored = prefs.get(KEY_LICENSE, null);
        if (stored != null) {
            // A stored block is re-checked on every start, so a key that was valid can come back
            // VERSION_EXPIRED after an upgrade.
            status   = validateKey(stored);
            licensed = (status == LicenseStatus.VALID);
        }
    }

    public static LicenseManager get() {
        if (instance == null) instance = new LicenseManager();
        return instance;
    }

    /** Adds this session's time to the stored total. */
    public void recordSessionEnd() {
        // Whole seconds since construction. sessionStartMs is not advanced, so each call adds the
        // full time since startup again.
        long elapsed = (System.currentTimeMillis() - sessionStartMs) / 1000L;
        long total   = prefs.getLong(KEY_SECONDS, 0L) + elapsed;
        prefs.putLong(KEY_SECONDS, total);
    }

    public int getDaysInstalled() {
        // A missing date defaults to today and gives 0. An unparseable value also gives 0.
        String d = prefs.get(KEY_INSTALL, LocalDate.now().toString());
        try {
            LocalDate install = LocalDate.parse(d);
            return (int) ChronoUnit.DAYS.between(install, LocalDate.now());
        } catch (Exception e) {
            return 0;
        }
    }

    public int getRunCount() {
        // Defaults to 1 because the constructor always writes at least one run.
        return prefs.getInt(KEY_RUNS, 1);
    }

    public String getTotalUsageString() {
        long secs  = prefs.getLong(KEY_SECONDS, 0L);
        // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as 1:02:05. Hours
        // are not capped at 24.
        long hours = secs / 3600;
        long mins  = (secs % 3600) / 60;
        long s     = secs % 60;
        return String.format("%d:%02d:%02d", hours, mins, s);
    }

    public boolean isLicensed()            { return licensed; }
    public LicenseStatus getStatus()       { return status; }
    public String getLicenseeName()        { return licenseeName; }
    public int getKeyMajorVersion()        { return keyMajorVersion; }

    /**
     * Highest major version this key allows. Returns MAX_VALUE for version-unlocked keys.
     */
    public int getKeyMaxMajorVersion() {
        // For example, key major 1 gives 3. A value of -1 means the key had no majv field.
        return keyMajorVersion < 0 ? Integer.MAX_VALUE : keyMajorVersion + VERSION_GRACE;
    }

    /** Human-readable version range string for display, e.g. "v1.x - v3.x" */
    public String getKeyVersionRange() {
        if (keyMajorVersion < 0) return "all versions";
        return "v1.x - v" + (keyMajorVersion + VERSION_GRACE) + ".x";
    }

    /** Returns the major version number from BuildInfo.version (e.g., 3 for "3.0"). */
    public static int getCurrentMajorVersion() {
        try {
            String v = BuildInfo.version;
            int dot = v.indexOf('.');
            // '3.0' has its dot at index 1, so '3' is parsed. A value with no dot is parsed whole,
            // and a leading dot or non-numeric text falls to the catch and returns 1.
            return Integer.parseInt(dot > 0 ? v.substring(0, dot) : v);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Validates a :CYVATIX LICENSE key block.
     * Does not auto-store it — caller must invoke validateAndStore when ready.
     */
    public LicenseStatus validateKey(String keyBlock) {
        try {
            String payload = extractPayload(keyBlock);
            if (payload == null) return LicenseStatus.INVALID;

            byte[] decoded = java.util.Base64.getDecoder().decode(payload.trim());
            String json    = new String(decoded, "UTF-8");

            // lastIndexOf takes the final marker, so the data may itself contain '|SIG:'. The
            // marker's five characters are skipped to reach the signature.
            int sigStart = json.lastIndexOf("|SIG:");
            if (sigStart < 0) return LicenseStatus.INVALID;

            String data = json.substring(0, sigStart);
            String sig  = json.substring(sigStart + 5);

            // hmac emits lowercase hex, so the case-insensitive compare also accepts uppercase
            // signatures.
            if (!hmac(data).equalsIgnoreCase(sig)) return LicenseStatus.INVALID;

            // The name and version fields are set only after the signature matches. A block
            // rejected earlier leaves the previous values in place.
            licenseeName = parseField(data, "name");

            String majv = parseField(data, "majv");
            // parseField returns an empty string, never null, for a missing field, so the empty
            // check is what marks a key as version-unlocked.
            if (majv != null && !majv.isEmpty()) {
                keyMajorVersion = Integer.parseInt(majv);
                int currentMajor = getCurrentMajorVersion();
                // For example, key 1 with build 4: 4 > 1 + 2, so the key has expired, while build
                // 3 is still VALID. keyMajorVersion stays set either way.
                if (currentMajor > keyMajorVersion + VERSION_GRACE) {
                    return LicenseStatus.VERSION_EXPIRED;
                }
            } else {
                keyMajorVersion = -1; // version-unlocked
            }

            return LicenseStatus.VALID;

        } catch (Exception e) {
            return LicenseStatus.INVALID;
        }
    }

    /**
     * Validates the key block and, if valid or expired, stores it.
     * Returns true only when fully licensed (VALID). VERSION_EXPIRED is stored
     * but returns false.
     */
    public boolean validateAndStore(String keyBlock, boolean persist) {
        status   = validateKey(keyBlock);
        licensed = (status == LicenseStatus.VALID);
        // Expired keys are persisted too, so later starts report VERSION_EXPIRED rather than NONE.
        // INVALID blocks never replace the stored one.
        if (persist && (status == LicenseStatus.VALID || status == LicenseStatus.VERSION_EXPIRED)) {
            prefs.put(KEY_LICENSE, keyBlock);
        }
        return licensed;
    }

    private String extractPayload(String block) {
        // Splits on LF or CRLF and skips lines before the header. Each inner line is trimmed and
        // appended, and reading stops at ':END'. A missing header or an empty body returns null.
        String[] lines = block.trim().split("\\r?\\n");
        StringBuilder sb = new StringBuilder();
        boolean inside = false;
        for (String line : lines) {
            line = line.trim();
            if (line.equals(":CYVATIX LICENSE")) { inside = true; continue; }
            if (line.equals(":END")) break;
            if (inside) sb.append(line);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    private String parseField(String json, String field) {
        // The quoted form is tried first. For data containing "name":"X" it returns X, stopping at
        // the next quote.
        String keyStr = "\"" + field + "\":\"";
        int i = json.indexOf(keyStr);
        if (i >= 0) {
            int start = i + keyStr.length();
            int end   = json.indexOf("\"", start);
            return end > start ? json.substring(start, end) : "";
        }
        // Also handle numeric (unquoted) values
        String keyNum = "\"" + field + "\":";
        // For "majv":3} the scan collects digits and minus signs after the colon and returns 3. A
        // field followed by anything else gives an empty string.
        i = json.indexOf(keyNum);
        if (i >= 0) {
            int start = i + keyNum.length();
            int end = start;
            while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '-')) end++;
            return end > start ? json.substring(start, end) : "";
        }
        return "";
    }

    public static String hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The secret's UTF-8 bytes form the key. The output is 32 bytes, rendered as 64 lowercase
        // hex characters.
        SecretKeySpec key = new SecretKeySpec(HMAC_SECRET.getBytes("UTF-8"), "HmacSHA256");
        mac.init(key);
        byte[] raw = mac.doFinal(data.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Generates a :CYVATIX LICENSE key block.
     *
     * @param majorVersion major version this key is issued for
     */
    public static String generateKey(String name, String email, String orderId, String type,
                                     int majorVersion) throws Exception {
        // majv is written unquoted, so parseField reads it through its numeric branch. Field
        // values are inserted as given.
        String data = String.format(
                "{\"name\":\"%s\",\"email\":\"%s\",\"issued\":\"%s\",\"orderid\":\"%s\",\"type\":\"%s\",\"majv\":%d}",
                name, email, LocalDate.now().toString(), orderId, type, majorVersion);
        // The signature covers exactly this formatted string, which is the same substring
        // validateKey recomputes.
        String signed = data + "|SIG:" + hmac(data);
        String encoded = java.util.Base64.getEncoder().encodeToString(signed.getBytes("UTF-8"));

        // Wrap to 60 chars per line
        StringBuilder wrapped = new StringBuilder();
        // For example, a 130-character encoding becomes lines of 60, 60 and 10, which
        // extractPayload rejoins after trimming.
        for (int i = 0; i < encoded.length(); i += 60) {
            wrapped.append(encoded, i, Math.min(i + 60, encoded.length())).append("\n");
        }

        return ":CYVATIX LICENSE\n" + wrapped + ":END";
    }

    /** Overload: locks key to the current build's major version. */
    public static String generateKey(String name, String email, String orderId, String type)
            throws Exception {
        // Issues a key for the running build's major version, so under the grace rule it stays
        // valid for two more majors.
        return generateKey(name, email, orderId, type, getCurrentMajorVersion());
    }

    /** Clears stored license. */
    public void clearLicense() {
        // Resets the in-memory state to that of an install with no key. Usage counters and the
        // install date are kept.
        prefs.remove(KEY_LICENSE);
        licensed        = false;
        status          = LicenseStatus.NONE;
        licenseeName    = null;
        keyMajorVersion = -1;
    }
}
