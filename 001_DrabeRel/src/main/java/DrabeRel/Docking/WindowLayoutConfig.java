package DrabeRel.Docking;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.Timer;

public class WindowLayoutConfig {

    private static final String FILE = "data/config/window-layout.properties";
    private static final int DEBOUNCE_MS = 500;

    private static WindowLayoutConfig instance;

    public static synchronized WindowLayoutConfig get() {
        if (instance == null) instance = new WindowLayoutConfig();
        return instance;
    }

    private final Properties props = new Properties();
    private final Timer saveTimer;
    private boolean loaded = false;

    private WindowLayoutConfig() {
        saveTimer = new Timer(DEBOUNCE_MS, e -> saveNow());
        saveTimer.setRepeats(false);
        load();
    }

    private void load() {
        File f = new File(FILE);
        if (!f.exists()) { loaded = true; return; }
        try (InputStream in = new FileInputStream(f)) {
            props.load(in);
        } catch (IOException ex) {
            System.err.println("[WindowLayoutConfig] load failed: " + ex);
        }
        loaded = true;
    }

    public void flush() {
        if (saveTimer.isRunning()) {
            saveTimer.stop();
            saveNow();
        }
    }

    private void scheduleSave() {
        if (!loaded) return;
        saveTimer.restart();
    }

    private void saveNow() {
        File f = new File(FILE);
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            props.store(out, "QUP Window Layout -- auto-generated, do not edit while QUP is running");
        } catch (IOException ex) {
            System.err.println("[WindowLayoutConfig] save failed: " + ex);
        }
    }

    public boolean isDocked(String key, boolean defaultVal) {
        String v = props.getProperty(key + ".docked");
        return v == null ? defaultVal : Boolean.parseBoolean(v);
    }

    public void setDocked(String key, boolean docked) {
        props.setProperty(key + ".docked", Boolean.toString(docked));
        scheduleSave();
    }

    public boolean isAlwaysOnTop(String key) {
        return Boolean.parseBoolean(props.getProperty(key + ".alwaysOnTop", "false"));
    }

    public void setAlwaysOnTop(String key, boolean on) {
        props.setProperty(key + ".alwaysOnTop", Boolean.toString(on));
        scheduleSave();
    }

    /** Returns null when nothing has been saved for this key or the saved values are invalid. */
    public Rectangle getFloatBounds(String key) {
        String xs = props.getProperty(key + ".floatX");
        String ys = props.getProperty(key + ".floatY");
        if (xs == null || ys == null) return null;
        try {
            int x = Integer.parseInt(xs);
            int y = Integer.parseInt(ys);
            String ws = props.getProperty(key + ".floatW");
            String hs = props.getProperty(key + ".floatH");
            int w = ws != null ? Integer.parseInt(ws) : -1;
            int h = hs != null ? Integer.parseInt(hs) : -1;
            return new Rectangle(x, y, w > 0 ? w : 0, h > 0 ? h : 0);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public void setFloatBounds(String key, Rectangle r) {
        props.setProperty(key + ".floatX", Integer.toString(r.x));
        props.setProperty(key + ".floatY", Integer.toString(r.y));
        props.setProperty(key + ".floatW", Integer.toString(r.width));
        props.setProperty(key + ".floatH", Integer.toString(r.height));
        scheduleSave();
    }

    public int getInt(String key, int def) {
        String v = props.getProperty(key);
        if (v == null) return def;
        try { return Integer.parseInt(v); } catch (NumberFormatException ex) { return def; }
    }

    public void setInt(String key, int val) {
        props.setProperty(key, Integer.toString(val));
        scheduleSave();
    }

    public String getString(String key, String def) {
        String v = props.getProperty(key);
        return v == null ? def : v;
    }

    public void setString(String key, String val) {
        if (val == null) props.remove(key);
        else props.setProperty(key, val);
        scheduleSave();
    }

    public boolean getBool(String key, boolean def) {
        String v = props.getProperty(key);
        if (v == null) return def;
        return Boolean.parseBoolean(v);
    }

    public void setBool(String key, boolean val) {
        props.setProperty(key, Boolean.toString(val));
        scheduleSave();
    }

    public void setIntArray(String key, int[] vals) {
        if (vals == null || vals.length == 0) { props.setProperty(key, ""); scheduleSave(); return; }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vals.length; i++) { if (i > 0) sb.append(','); sb.append(vals[i]); }
        props.setProperty(key, sb.toString());
        scheduleSave();
    }

    public int[] getIntArray(String key) {
        String v = props.getProperty(key);
        if (v == null || v.isEmpty()) return new int[0];
        String[] parts = v.split(",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try { out[i] = Integer.parseInt(parts[i].trim()); }
            catch (NumberFormatException ex) { return new int[0]; }
        }
        return out;
    }

    public static boolean isRectangleVisibleOnScreen(Rectangle r) {
        if (r == null || r.width <= 0 || r.height <= 0) return false;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        for (GraphicsDevice gd : ge.getScreenDevices()) {
            for (GraphicsConfiguration gc : gd.getConfigurations()) {
                Rectangle b = gc.getBounds();
                if (b.intersects(r)) return true;
            }
        }
        return false;
    }
}
