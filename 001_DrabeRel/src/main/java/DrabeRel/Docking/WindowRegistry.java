/*
 * Keeps a process-wide map of dockable panes by key, in registration order.
 */
package DrabeRel.Docking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WindowRegistry {
    private WindowRegistry() {}

    private static final Map<String, DockablePane> PANES = new LinkedHashMap<>();

    public static synchronized void register(DockablePane p) {
        // A repeated key replaces the old pane but keeps its position.
        PANES.put(p.getKey(), p);
    }

    public static synchronized DockablePane get(String key) {
        return PANES.get(key);
    }

    public static synchronized Iterable<DockablePane> all() {
        // Copies so callers may iterate while others register.
        return new ArrayList<>(PANES.values());
    }
}
