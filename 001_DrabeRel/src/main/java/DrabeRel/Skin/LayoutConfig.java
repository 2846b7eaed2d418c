package DrabeRel.Skin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * User-orderable list of layout rows, each with a height weight.
 *
 * <p>Each row is identified by a short key string declared by
 * {@link #ALL_ROWS}. This class:
 * <ol>
 *   <li>Holds the current order/weight state, with defaults.</li>
 *   <li>Serialises / deserialises via a Properties-driven API.</li>
 *   <li>Exposes a single static active instance.</li>
 * </ol>
 *
 * <p>The default order is {@code [transport, wave, lists]} with weights
 * {@code [1, 1, 3]}.
 */
@Deprecated
public class LayoutConfig {

    public static final String ROW_NOWPLAYING = "nowplaying";
    public static final String ROW_LISTS = "lists";
    public static final String ROW_WAVE = "wave";
    public static final String ROW_TRANSPORT = "transport";

    /** Row keys this class understands. */
    public static final String[] ALL_ROWS = {
        ROW_TRANSPORT, ROW_WAVE, ROW_LISTS
    };

    private static final List<String> DEFAULT_ORDER =
            Arrays.asList(ROW_TRANSPORT, ROW_WAVE, ROW_LISTS);

    /** Default height weights per row. */
    private static final Map<String, Integer> DEFAULT_WEIGHTS;

    static {
        DEFAULT_WEIGHTS = new LinkedHashMap<String, Integer>();
        DEFAULT_WEIGHTS.put(ROW_TRANSPORT, 1);
        DEFAULT_WEIGHTS.put(ROW_WAVE,      1);
        DEFAULT_WEIGHTS.put(ROW_LISTS,     3);
    }

    private final List<String> order;
    private final Map<String,Integer> weights;

    private static LayoutConfig active = new LayoutConfig();

    public LayoutConfig() {
        this.order = new ArrayList<String>(DEFAULT_ORDER);
        this.weights = new LinkedHashMap<String,Integer>(DEFAULT_WEIGHTS);
    }

    /** Copy constructor. */
    public LayoutConfig(LayoutConfig src) {
        this.order = new ArrayList<String>(src.order);
        this.weights = new LinkedHashMap<String,Integer>(src.weights);
    }

    // ============================================================
    // Read API
    // ============================================================

    public List<String> getOrder() {
        return Collections.unmodifiableList(order);
    }

    public int getWeight(String row) {
        Integer i = weights.get(row);
        return i == null ? 1 : i;
    }

    // ============================================================
    // Mutation API
    // ============================================================

    public void setOrder(List<String> newOrder) {
        List<String> validated = new ArrayList<String>();
        for (String r : newOrder) {
            if (isKnownRow(r) && !validated.contains(r)) {
                validated.add(r);
            }
        }
        // ensure every known row appears exactly once; if the caller
        // dropped one, append it so it can't vanish.
        for (String r : ALL_ROWS) {
            if (!validated.contains(r)) validated.add(r);
        }
        order.clear();
        order.addAll(validated);
    }

    public void setWeight(String row, int weight) {
        if (!isKnownRow(row)) return;
        weights.put(row, Math.max(1, Math.min(6, weight)));
    }

    /** Restore factory defaults (transport/wave/lists, 1/1/3). */
    public void reset() {
        order.clear();
        order.addAll(DEFAULT_ORDER);
        weights.clear();
        weights.putAll(DEFAULT_WEIGHTS);
    }

    // ============================================================
    // Properties bridge
    // ============================================================

    /**
     * Overlay values found in {@code p} onto this config. Any keys
     * present are applied; absent keys leave that field at its current
     * value.
     *
     * <p>Recognised keys:
     * <ul>
     *   <li>{@code layout.rows} — comma-separated row keys in order,
     *       e.g. {@code "wave,lists,transport"}.</li>
     *   <li>{@code layout.weight.<row>} — integer 1..6 for each
     *       known row.</li>
     * </ul>
     */
    public void readFrom(Properties p) {
        String rowsVal = p.getProperty("layout.rows");
        if (rowsVal != null && !rowsVal.isBlank()) {
            List<String> parsed = new ArrayList<String>();
            for (String tok : rowsVal.split(",")) {
                tok = tok.trim().toLowerCase();
                if (!tok.isEmpty()) parsed.add(tok);
            }
            setOrder(parsed);
        }
        for (String r : ALL_ROWS) {
            String wv = p.getProperty("layout.weight." + r);
            if (wv != null) {
                try {
                    setWeight(r, Integer.parseInt(wv.trim()));
                } catch (Exception ignored) {
                    System.err.println("[WARN] Caught " + ignored.getMessage());
                }
            }
        }
    }

    /**
     * Write the current state to {@code p}. Does not clear other keys.
     */
    public void writeTo(Properties p) {
        p.setProperty("layout.rows", String.join(",", order));
        for (String r : ALL_ROWS) {
            p.setProperty("layout.weight." + r, String.valueOf(getWeight(r)));
        }
    }

    // ============================================================
    // Internal
    // ============================================================

    private static boolean isKnownRow(String r) {
        for (String k : ALL_ROWS) if (k.equals(r)) return true;
        return false;
    }

    // ============================================================
    // Process-wide active instance
    // ============================================================

    public static LayoutConfig get() { return active; }

    public static void setActive(LayoutConfig cfg) {
        if (cfg == null) throw new IllegalArgumentException();
        active = cfg;
    }
}
