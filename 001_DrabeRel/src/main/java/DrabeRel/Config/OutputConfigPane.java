/*
 * Builds a Swing settings pane that picks the audio host API, the output devices or ASIO channel
 * pairs, the buffer size and the video backend, and mirrors those choices into public static
 * fields that other code reads. The constructor loads saved properties first. A SwingWorker then
 * creates the PortAudio wrapper and fills the driver list, and onDriverChanged shows either the
 * device card or the ASIO card, fills its combos, restores saved names by prefix match, syncs the
 * static fields and restarts the headphone cue bus. The updating flag keeps combo listeners quiet
 * while code changes selections. Apply and closeDown write the properties file; index fields are
 * not stored and are recomputed from the widgets.
 */
package DrabeRel.Config;

import DrabeRel.Audio.AsioOutput;
import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Audio.PortAudioOutput;
import DrabeRel.Main;
import DrabeRel.VLC.VLCBackend;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/**
 * Output Configuration panel.
 *
 * Device mode (WASAPI/DirectSound/MME):
 *   Mains sends a post-crossfader stereo mix (audience).
 *   Headphones have a pre-fader cue bus: L=karaoke, R=filler.
 *
 * ASIO mode:
 *   ASIO device selection instead of device list.
 *   Mains channels = selected from a pair of channels.
 *               Audio is produced in the post-crossfader stereo mix.
 *   Headphone channels = separate pair with the pre-fader cue (L=karaoke, R=filler).
 *
 */
public class OutputConfigPane extends JPanel {
	/**
	 * Host API type value compared with HostApiInfo.type in onDriverChanged, syncStaticFields and
	 * savePreferences; a match switches the pane to the ASIO card and sets IS_ASIO.
	 */
	private static final int PA_HOST_API_TYPE_ASIO = 3;

    // ═══ Preferences ═══
    public static String AUDIO_DRIVER       = "";
    /**
     * Host API index of the selected driver, found by exact name. Unlike the driver name, it is
     * not written to the properties file.
     */
    public static int    AUDIO_DRIVER_IDX   = -1;
    /**
     * True only while the resolved host API type equals PA_HOST_API_TYPE_ASIO. The device-index
     * and channel-pair getters branch on it, so it must be set before they are called.
     */
    public static boolean IS_ASIO           = false;

    // Device-mode fields
    public static String MAINS_DEVICE       = "";
    /**
     * PortAudio device index (DeviceInfo.index, not a combo position) for mains, or -1 for Default
     * or no selection; recomputed from the widgets and never loaded from the file.
     */
    public static int    MAINS_DEVICE_IDX   = -1;
    /**
     * Saved headphones text, either the device name before " -- " or a sentinel such as "None" or
     * "Same as mains"; populateDevices restores it by prefix or exact match.
     */
    public static String PHONES_DEVICE      = "";
    /**
     * Device index the headphone cue bus starts on. It is -1 for None, or for Same as mains while
     * mains is Default, and then startCueBus creates no bus.
     */
    public static int    PHONES_DEVICE_IDX  = -1;

    // ASIO-mode fields
    public static String ASIO_DEVICE        = "";
    /**
     * Filled only by syncStaticFields from the DeviceInfo at the ASIO combo position, and not
     * persisted; empty when nothing is selected.
     */
    public static String ASIO_DRIVER_NAME   = "";    // Name of the selected ASIO device
    /**
     * Holds the same value as MAINS_DEVICE_IDX in ASIO mode, since mains and phones share one ASIO
     * device.
     */
    public static int    ASIO_DEVICE_IDX    = -1;
    /**
     * Really a position in mainsChannelCombo, where a trailing mono entry also counts: with five
     * channels, position 2 is channel 5 and getMainsFirstChannel gives 4.
     */
    public static int    ASIO_MAINS_PAIR    = 0;     // Channel pair index (0=ch1-2, 1=ch3-4)
    /**
     * Stored as a pair index, while phonesChannelCombo shows it at position pair + 1, behind the
     * None entry.
     */
    public static int    ASIO_PHONES_PAIR   = -1;    // Channel pair index (-1=none)

    // Shared
    public static int    BUFFER_SIZE        = 1024;
    /**
     * In this pane only loadPreferences sets it; isVLCSelected and getSelectedAudioSystem read it,
     * and savePreferences writes it back as it is.
     */
    public static String AUDIO_SYSTEM       = "PortAudio";
    public static String AUDIO_OUTPUT       = "";
    public static String AUDIO_DEVICE       = "";
    /**
     * Set by the video combo listener and by loadPreferences. Values are matched with contains:
     * any value holding "JavaCV" picks position 2, "LibVLC" picks position 1, and anything else
     * picks JavaFX.
     */
    public static String VIDEO_SYSTEM       = "JavaCV";  // "JavaCV", "LibVLC", or "JavaFX"
    public static String EQ_SYSTEM          = "Built-in 10-Band";

    // ═══ Widgets ═══
    private final JComboBox<String> driverCombo   = new JComboBox<>();
    /**
     * Each item starts with its frame count, which getBufferFrames parses and selectBufferSize
     * matches as a prefix.
     */
    private final JComboBox<String> bufferCombo   = new JComboBox<>();
    private final JLabel            statusLabel   = new JLabel();

    // Device-mode combos
    private final JComboBox<String> mainsCombo    = new JComboBox<>();
    /**
     * mainsCombo puts Default at position 0, so device i sits at i + 1. This combo holds None and
     * Same as mains at 0 and 1, so device i sits at i + 2; the index getters undo these offsets.
     */
    private final JComboBox<String> phonesCombo   = new JComboBox<>();

    // ASIO-mode combos — pair selectors
    private final JComboBox<String> asioDeviceCombo   = new JComboBox<>();
    /**
     * One entry per channel pair, plus a mono entry when the channel count is odd. asioDeviceCombo
     * above lists currentDevices in order, so its position indexes that list directly.
     */
    private final JComboBox<String> mainsChannelCombo  = new JComboBox<>();
    /**
     * None at position 0, then one entry per pair, with no mono entry.
     */
    private final JComboBox<String> phonesChannelCombo = new JComboBox<>();

    // Container for switchable sections
    private final JPanel modePanel = new JPanel(new java.awt.CardLayout());
    /**
     * Card keys used both when adding the cards to modePanel and by showCard, so the two must
     * agree.
     */
    private static final String CARD_DEVICE = "device";
    private static final String CARD_ASIO   = "asio";

    /**
     * Positions 0, 1 and 2 map to JavaFX, LibVLC and JavaCV in its listener and in
     * loadPreferences.
     */
    private final JComboBox<String> videoSystemCombo = new JComboBox<>();

    /**
     * Computed once, at class load, from data/config/gui/Output.properties passed through
     * Main.appFile; savePreferences creates its parent folders.
     */
    private static final String PROPS_PATH =
        Main.appFile("data" + File.separator + "config" + File.separator + "gui" +
                      File.separator + "Output.properties").getPath();

    /**
     * Set while code, rather than the user, changes combo contents or selection. The driver, ASIO
     * device and video listeners return at once while it is true, so refilling combos cannot
     * re-enter onDriverChanged or onAsioDeviceChanged.
     */
    private boolean updating = false;

    /**
     * Created by the first detection and reused by Refresh; closeDown terminates it and sets it to
     * null.
     */
    private PortAudioOutput portAudio;
    /**
     * Null until detection finds PortAudio initialized; onDriverChanged treats null as the
     * no-PortAudio case.
     */
    private List<PortAudioOutput.HostApiInfo> hostApis;
    /**
     * Devices of the selected host API, in the order used to fill the device combos; every
     * combo-to-device lookup indexes this list.
     */
    private List<PortAudioOutput.DeviceInfo> currentDevices;
    /**
     * Stays -1 until onDriverChanged resolves a driver, so IS_ASIO stays false if savePreferences
     * or syncStaticFields runs before detection.
     */
    private int currentApiType = -1;

    /**
     * Builds both cards and every section, then loads the properties so the saved names are in
     * place before detectPortAudio fills the combos and restores selections from them.
     */
    public OutputConfigPane() {
        setBackground(ConfigTheme.BG);
        setLayout(new MigLayout("insets 12, gap 6 8", "[][grow,fill]", ""));

        JLabel title = makeLabel("Output Configuration", Font.BOLD, 14);
        title.setForeground(ConfigTheme.FG_HEADER);
        add(title, "spanx 2, gapbottom 6, wrap");

        statusLabel.setFont(new Font("SansSerif", Font.ITALIC, 11));
        add(statusLabel, "spanx 2, gapbottom 10, wrap");

        // ═══ Audio Output ═══
        add(makeSectionLabel("Audio Output"), "spanx 2, gaptop 6, wrap");

        add(makeLabel("Audio Driver:", Font.PLAIN, 12), "gapleft 12");
        styleCombo(driverCombo);
        driverCombo.setToolTipText("Host API -- ASIO mode shows channel pairs, others show devices");
        // Ignored while updating, so filling the combo in detectPortAudio does not fire
        // onDriverChanged for each item; done() calls it once at the end instead.
        driverCombo.addActionListener(e -> { if (updating) return; onDriverChanged(); });
        add(driverCombo, "wrap");

        // ── Mode panel: device combos OR ASIO device+channels ──
        modePanel.setOpaque(false);

        // Card 1: Device mode (WASAPI/DirectSound/MME)
        JPanel deviceCard = new JPanel(new MigLayout("insets 0, gap 6 8", "[][grow,fill]", ""));
        deviceCard.setOpaque(false);

        deviceCard.add(makeLabel("Mains Device:", Font.PLAIN, 12), "gapleft 12");
        styleCombo(mainsCombo);
        mainsCombo.setToolTipText("Post-crossfader stereo mix -- audience output");
        deviceCard.add(mainsCombo, "wrap");
        JLabel mainsNote = makeLabel("Post-crossfader stereo mix (audience)", Font.ITALIC, 11);
        mainsNote.setForeground(ConfigTheme.FG_DIM);
        deviceCard.add(mainsNote, "skip 1, gapleft 4, gapbottom 4, wrap");

        deviceCard.add(makeLabel("Headphones:", Font.PLAIN, 12), "gapleft 12");
        styleCombo(phonesCombo);
        phonesCombo.setToolTipText("Pre-fader cue -- L=karaoke, R=filler");
        deviceCard.add(phonesCombo, "wrap");
        JLabel phonesNote = makeLabel("Pre-fader cue (L=karaoke, R=filler)", Font.ITALIC, 11);
        phonesNote.setForeground(ConfigTheme.FG_DIM);
        deviceCard.add(phonesNote, "skip 1, gapleft 4, gapbottom 4, wrap");

        modePanel.add(deviceCard, CARD_DEVICE);

        // Card 2: ASIO mode (device + channel pairs)
        JPanel asioCard = new JPanel(new MigLayout("insets 0, gap 6 8", "[][grow,fill]", ""));
        asioCard.setOpaque(false);

        asioCard.add(makeLabel("ASIO Device:", Font.PLAIN, 12), "gapleft 12");
        styleCombo(asioDeviceCombo);
        asioDeviceCombo.setToolTipText("ASIO interface -- all channels on one device");
        // A user pick rebuilds the channel-pair lists. During populateAsioDevices the flag is set,
        // and onAsioDeviceChanged is called directly instead.
        asioDeviceCombo.addActionListener(e -> { if (updating) return; onAsioDeviceChanged(); });
        asioCard.add(asioDeviceCombo, "wrap");

        asioCard.add(makeLabel("Mains Channels:", Font.PLAIN, 12), "gapleft 12");
        styleCombo(mainsChannelCombo);
        mainsChannelCombo.setToolTipText("Output channel pair for audience (post-crossfader)");
        asioCard.add(mainsChannelCombo, "wrap");
        JLabel asioMainsNote = makeLabel("Post-crossfader stereo pair (audience)", Font.ITALIC, 11);
        asioMainsNote.setForeground(ConfigTheme.FG_DIM);
        asioCard.add(asioMainsNote, "skip 1, gapleft 4, gapbottom 4, wrap");

        asioCard.add(makeLabel("Headphone Channels:", Font.PLAIN, 12), "gapleft 12");
        styleCombo(phonesChannelCombo);
        phonesChannelCombo.setToolTipText("Pre-fader cue pair -- L=karaoke, R=filler");
        asioCard.add(phonesChannelCombo, "wrap");
        JLabel asioPhonesNote = makeLabel("Pre-fader cue pair (L=karaoke, R=filler)", Font.ITALIC, 11);
        asioPhonesNote.setForeground(ConfigTheme.FG_DIM);
        asioCard.add(asioPhonesNote, "skip 1, gapleft 4, gapbottom 4, wrap");

        modePanel.add(asioCard, CARD_ASIO);

        add(modePanel, "spanx 2, growx, wrap");

        // ═══ Performance ═══
        add(makeSectionLabel("Performance"), "spanx 2, gaptop 14, wrap");

        add(makeLabel("Buffer Size:", Font.PLAIN, 12), "gapleft 12");
        // The millisecond hints match frames divided by 44100, for example 1024 / 44100 ≈ 23 ms;
        // getBufferFrames reads only the number before the first space.
        bufferCombo.addItem("64 frames (~1.5ms)");
        bufferCombo.addItem("128 frames (~3ms)");
        bufferCombo.addItem("256 frames (~6ms)");
        bufferCombo.addItem("512 frames (~12ms)");
        // Position 4, which selectBufferSize falls back to when the saved size matches no item.
        bufferCombo.addItem("1024 frames (~23ms)");
        bufferCombo.addItem("2048 frames (~46ms)");
        bufferCombo.addItem("4096 frames (~93ms)");
        styleCombo(bufferCombo);
        bufferCombo.setToolTipText("Lower = less latency, more CPU. ASIO: 64-256. WASAPI: 128-1024.");
        add(bufferCombo, "wrap");

        // ═══ Video Karaoke ═══
        add(makeSectionLabel("Video Karaoke"), "spanx 2, gaptop 14, wrap");
        add(makeLabel("Video System:", Font.PLAIN, 12), "gapleft 12");
        videoSystemCombo.addItem("JavaFX (built-in, GStreamer)");
        videoSystemCombo.addItem("LibVLC (requires VLC install)");
        videoSystemCombo.addItem("JavaCV (FFmpeg decode, GPU-accelerated)");
        styleCombo(videoSystemCombo);
        videoSystemCombo.setToolTipText(
            "JavaCV (default): FFmpeg decode with NVIDIA GPU acceleration. " +
            "LibVLC: full format support + PCM pipeline (pitch/tempo/EQ). " +
            "JavaFX: built-in GStreamer, MP4/H.264 only.");
        videoSystemCombo.addActionListener(e -> {
            if (updating) return;
            int idx = videoSystemCombo.getSelectedIndex();
            // Any position other than 0 or 1, including -1, maps to JavaCV.
            VIDEO_SYSTEM = (idx == 0) ? "JavaFX" : (idx == 1) ? "LibVLC" : "JavaCV";
        });
        add(videoSystemCombo, "wrap");
        JLabel videoNote = makeLabel(
            "JavaFX: MP4/H.264 only. LibVLC: full format. JavaCV: FFmpeg + GPU decode (default).",
            Font.ITALIC, 11);
        videoNote.setForeground(ConfigTheme.FG_DIM);
        add(videoNote, "skip 1, gapleft 4, gapbottom 4, wrap");

        // ═══ Buttons ═══
        JPanel btnPanel = new JPanel(new MigLayout("insets 0, gap 6", "push[][]", ""));
        btnPanel.setOpaque(false);
        JButton refreshBtn = new JButton("Refresh");
        refreshBtn.addActionListener(e -> detectPortAudio());
        btnPanel.add(refreshBtn);
        JButton applyBtn = new JButton("Apply");
        // savePreferences refreshes IS_ASIO, PHONES_DEVICE_IDX and BUFFER_SIZE before startCueBus
        // reads them, so this order matters.
        applyBtn.addActionListener(e -> {
            savePreferences();
            startCueBus();
            statusLabel.setText("Settings applied.");
            statusLabel.setForeground(new Color(0x22, 0x88, 0x22));
        });
        btnPanel.add(applyBtn);
        add(btnPanel, "spanx 2, gaptop 10, growx, wrap");

        // An empty growing row takes the leftover height, so the sections stay at the top.
        add(new JLabel(), "spanx 2, pushy, growy");

        loadPreferences();

        // Apply loaded video system to combo before detection
        updating = true;
        // loadPreferences returns before its own mapping when no file exists, so this line makes
        // the default JavaCV still select position 2. JavaCV is tested first, under updating so
        // the listener does not rewrite VIDEO_SYSTEM.
        videoSystemCombo.setSelectedIndex(VIDEO_SYSTEM.contains("JavaCV") ? 2 :
            (VIDEO_SYSTEM.contains("LibVLC") ? 1 : 0));
        updating = false;

        detectPortAudio();
    }

    // ════════════════════════════════════════════════════════════════════
    //  PortAudio detection + device enumeration
    // ════════════════════════════════════════════════════════════════════

    private void detectPortAudio() {
        // Creates the PortAudio wrapper off the event thread; done() then runs on the event thread
        // to fill the widgets.
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                if (portAudio == null) {
                    portAudio = new PortAudioOutput();
                }
                return null;
            }

            @Override
            protected void done() {
                // Stays set through the whole refill, so the listeners ignore the intermediate
                // selections.
                updating = true;
                driverCombo.removeAllItems();

                if (portAudio != null && portAudio.isInitialized()) {
                    hostApis = portAudio.listHostApis();
                    int deviceCount = portAudio.getDeviceCount();

                    String vlcMsg = VLCBackend.isAvailable() ? "VLC: OK" : "VLC: " + VLCBackend.getStatusMessage();
                    statusLabel.setText("PortAudio: " + deviceCount + " devices, " +
                                        hostApis.size() + " drivers -- " + vlcMsg);
                    statusLabel.setForeground(new Color(0x22, 0x88, 0x22));

                    for (PortAudioOutput.HostApiInfo api : hostApis) {
                        List<PortAudioOutput.DeviceInfo> devs = portAudio.listDevicesForHostApi(api.index);
                        // Host APIs with no devices are left out of the combo, so a saved driver
                        // that now has none is not restored, and the first listed driver stays
                        // selected.
                        if (!devs.isEmpty()) {
                            driverCombo.addItem(api.name);
                        }
                    }

                    // A saved driver name wins, and otherwise Windows WASAPI is tried. If neither
                    // is listed, the combo keeps the first item, which JComboBox selects when that
                    // item is added.
                    if (!AUDIO_DRIVER.isEmpty()) {
                        selectComboItem(driverCombo, AUDIO_DRIVER);
                    } else {
                        selectComboItem(driverCombo, "Windows WASAPI");
                    }
                } else {
                    statusLabel.setText("PortAudio: not available -- using JavaSound fallback");
                    statusLabel.setForeground(new Color(0xAA, 0x66, 0x00));
                    // The only entry in fallback mode. onDriverChanged then finds no initialized
                    // PortAudio and shows the device card with Default and None.
                    driverCombo.addItem("JavaSound (fallback)");
                }

                selectBufferSize(BUFFER_SIZE);
                updating = false;
                // Called directly because the listener was muted. It resolves the chosen driver,
                // fills the card, syncs the static fields and restarts the cue bus.
                onDriverChanged();
            }
        }.execute();
    }

    /**
     * When the driver/API changes, switch the mode panel and populate accordingly.
     */
    private void onDriverChanged() {
        // Held for the whole method, so filling combos cannot re-trigger this method or
        // onAsioDeviceChanged; every return path resets it.
        updating = true;
        // Fallback case: placeholder items only, with no static sync and no cue-bus restart.
        if (portAudio == null || !portAudio.isInitialized() || hostApis == null) {
            showCard(CARD_DEVICE);
            mainsCombo.removeAllItems();
            mainsCombo.addItem("Default");
            phonesCombo.removeAllItems();
            phonesCombo.addItem("None");
            updating = false;
            return;
        }

        String driverName = (String) driverCombo.getSelectedItem();
        if (driverName == null) {
            updating = false;
            return;
        }

        int apiIndex = -1;
        int apiType = -1;
        // Maps the combo text back to a host API by exact name, first match wins; an unknown name
        // returns without changing any field.
        for (PortAudioOutput.HostApiInfo api : hostApis) {
            if (api.name.equals(driverName)) {
                apiIndex = api.index;
                apiType = api.type;
                break;
            }
        }

        if (apiIndex < 0) {
            updating = false;
            return;
        }

        AUDIO_DRIVER_IDX = apiIndex;
        currentApiType = apiType;
        currentDevices = portAudio.listDevicesForHostApi(apiIndex);

        IS_ASIO = (apiType == PA_HOST_API_TYPE_ASIO);

        if (IS_ASIO) {
            showCard(CARD_ASIO);
            populateAsioDevices();
            // The combo is disabled in ASIO mode, but savePreferences still reads and saves its
            // value.
            bufferCombo.setEnabled(false);
            bufferCombo.setToolTipText("Buffer size is controlled by the ASIO driver");
        } else {
            showCard(CARD_DEVICE);
            populateDevices();
            bufferCombo.setEnabled(true);
            bufferCombo.setToolTipText("Lower = less latency, more CPU. WASAPI: 128-1024. DirectSound: 1024+.");
        }

        // Cleared before the sync. startCueBus then uses the freshly synced PHONES_DEVICE_IDX, but
        // BUFFER_SIZE is not updated here, so the bus gets the last loaded or saved size.
        updating = false;
        // Snapshot current widget state into static fields
        syncStaticFields();
        startCueBus();
    }

    /**
     * Synchronize static fields from current widget selections.
     */
    private void syncStaticFields() {
        // Driver
        AUDIO_DRIVER = (driverCombo.getSelectedItem() != null) ? (String) driverCombo.getSelectedItem() : "";
        // Set first because the index getters below branch on it.
        IS_ASIO = (currentApiType == PA_HOST_API_TYPE_ASIO);

        // Both are PortAudio device indexes, -1 for Default, None or no selection. Names,
        // ASIO_DEVICE and BUFFER_SIZE are left for savePreferences to update.
        MAINS_DEVICE_IDX = getMainsDeviceIndex();
        PHONES_DEVICE_IDX = getPhonesDeviceIndex();

        // ASIO-specific fields
        if (IS_ASIO) {
            // In ASIO mode getMainsDeviceIndex reads the ASIO device combo, so this is the chosen
            // ASIO device.
            ASIO_DEVICE_IDX = MAINS_DEVICE_IDX;
            ASIO_MAINS_PAIR = getMainsChannelPair();
            ASIO_PHONES_PAIR = getPhonesChannelPair();
            // Capture ASIO driver name from selected device
            int sel = asioDeviceCombo.getSelectedIndex();
            // Because the ASIO combo has one item per currentDevices entry in order, its position
            // indexes the list directly.
            if (sel >= 0 && currentDevices != null && sel < currentDevices.size()) {
                ASIO_DRIVER_NAME = currentDevices.get(sel).name;
            } else {
                ASIO_DRIVER_NAME = "";
            }
        }

        System.err.println("[OutputConfig] Synced: driver=" + AUDIO_DRIVER +
            " asio=" + IS_ASIO +
            " mainsIdx=" + MAINS_DEVICE_IDX +
            " phonesIdx=" + PHONES_DEVICE_IDX +
            (IS_ASIO ? " asioDriver=\"" + ASIO_DRIVER_NAME + "\"" +
                       " mainsPair=" + ASIO_MAINS_PAIR +
                       " phonesPair=" + ASIO_PHONES_PAIR : ""));
    }

    /**
     * Switches the CardLayout, then revalidates and repaints so the shown card is laid out at its
     * own size.
     */
    private void showCard(String card) {
        ((java.awt.CardLayout) modePanel.getLayout()).show(modePanel, card);
        modePanel.revalidate();
        modePanel.repaint();
        System.err.println("[OutputConfig] Showing card: " + card);
    }

    // ════════════════════════════════════════════════════════════════════
    //  Device population -- mode-specific
    // ════════════════════════════════════════════════════════════════════

    /** Device mode (WASAPI/DirectSound/MME): populate Mains + Headphones combos. */
    private void populateDevices() {
        mainsCombo.removeAllItems();
        phonesCombo.removeAllItems();

        // Default at position 0 shifts each device to i + 1, the offset getMainsDeviceIndex
        // removes.
        mainsCombo.addItem("Default");
        for (PortAudioOutput.DeviceInfo dev : currentDevices) {
            mainsCombo.addItem(formatDeviceLabel(dev));
        }

        // None and Same as mains shift each device to i + 2 in this list.
        phonesCombo.addItem("None");
        phonesCombo.addItem("Same as mains");
        for (PortAudioOutput.DeviceInfo dev : currentDevices) {
            phonesCombo.addItem(formatDeviceLabel(dev));
        }

        // Saved names are the label text before " -- ", so startsWith finds the device. The first
        // match wins, so a saved name that is a prefix of an earlier device's name selects that
        // earlier device; with no match, Default stays selected.
        if (!MAINS_DEVICE.isEmpty()) {
            for (int i = 0; i < mainsCombo.getItemCount(); i++) {
                if (mainsCombo.getItemAt(i).startsWith(MAINS_DEVICE)) {
                    mainsCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        if (!PHONES_DEVICE.isEmpty()) {
            for (int i = 0; i < phonesCombo.getItemCount(); i++) {
                // equals covers the sentinel entries and startsWith covers device labels; with no
                // match, None stays selected.
                if (phonesCombo.getItemAt(i).startsWith(PHONES_DEVICE) ||
                    phonesCombo.getItemAt(i).equals(PHONES_DEVICE)) {
                    phonesCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    /** ASIO mode: populate ASIO device combo and channel pair combos. */
    private void populateAsioDevices() {
        asioDeviceCombo.removeAllItems();
        mainsChannelCombo.removeAllItems();
        phonesChannelCombo.removeAllItems();

        System.err.println("[OutputConfig] populateAsioDevices: " + currentDevices.size() + " devices");

        for (PortAudioOutput.DeviceInfo dev : currentDevices) {
            // Same text as formatDeviceLabel but without the latency part; extractDeviceName cuts
            // at " -- " when saving ASIO_DEVICE.
            String label = dev.name + " -- " + dev.maxOutputChannels + "ch " +
                          String.format("%.0f", dev.defaultSampleRate) + "Hz";
            asioDeviceCombo.addItem(label);
            System.err.println("[OutputConfig]   ASIO dev: " + label);
        }

        // Restore saved ASIO device
        if (!ASIO_DEVICE.isEmpty()) {
            // Prefix match as in populateDevices; with no saved name or no match, the first device
            // stays selected.
            for (int i = 0; i < asioDeviceCombo.getItemCount(); i++) {
                if (asioDeviceCombo.getItemAt(i).startsWith(ASIO_DEVICE)) {
                    asioDeviceCombo.setSelectedIndex(i);
                    break;
                }
            }
        }

        // Populate channel pairs for selected device
        onAsioDeviceChanged();
    }

    /**
     * When ASIO device changes, populate channel pair combos.
     * Uses native ASIO channel names when available, falls back to generic names.
     */
    private void onAsioDeviceChanged() {
        mainsChannelCombo.removeAllItems();
        phonesChannelCombo.removeAllItems();

        int sel = asioDeviceCombo.getSelectedIndex();
        System.err.println("[OutputConfig] onAsioDeviceChanged: sel=" + sel +
            " devices=" + (currentDevices != null ? currentDevices.size() : "null"));
        // No selection or an out-of-range position leaves both channel combos empty, so the pair
        // getters fall back to 0 and -1.
        if (sel < 0 || currentDevices == null || sel >= currentDevices.size()) return;

        PortAudioOutput.DeviceInfo dev = currentDevices.get(sel);
        String asioName = dev.name;

        // Try to get native ASIO channel names from AsioOutput
        List<String> channelNames = null;
        // Native names are used only when AsioOutput reports it is available and returns a
        // non-empty list; otherwise the PortAudio channel count drives generic labels.
        if (AsioOutput.isAvailable()) {
            channelNames = AsioOutput.getOutputChannelNames(asioName);
        }

        // Use native channel count if available, otherwise PA's maxOutputChannels
        int outCh;
        if (channelNames != null && !channelNames.isEmpty()) {
            outCh = channelNames.size();
        } else {
            outCh = dev.maxOutputChannels;
        }

        // Example: 5 output channels give pairs = 2. Mains then lists Channels 1-2, Channels 3-4
        // and Channel 5 (mono), and phones lists None, Channels 1-2 and Channels 3-4.
        int pairs = outCh / 2;
        System.err.println("[OutputConfig]   Device: " + asioName +
            " outCh=" + outCh + " pairs=" + pairs);

        // Mains channel pairs, labelled from native names or generic fallback
        for (int p = 0; p < pairs; p++) {
            int ch1 = p * 2;
            int ch2 = p * 2 + 1;
            String label;
            // A native label needs the name list to reach the pair's second channel; otherwise the
            // generic 1-based label is used.
            if (channelNames != null && ch2 < channelNames.size()) {
                label = channelNames.get(ch1) + " + " + channelNames.get(ch2);
            } else {
                label = "Channels " + (ch1 + 1) + "-" + (ch2 + 1);
            }
            mainsChannelCombo.addItem(label);
        }
        // An odd channel count adds a mono entry after the pairs, for mains only. Its position
        // equals pairs, which getMainsFirstChannel turns into the last channel, 0-based.
        if (outCh % 2 == 1) {
            String label;
            if (channelNames != null && (outCh - 1) < channelNames.size()) {
                label = channelNames.get(outCh - 1) + " (mono)";
            } else {
                label = "Channel " + outCh + " (mono)";
            }
            mainsChannelCombo.addItem(label);
        }

        // Phones channel pairs
        phonesChannelCombo.addItem("None");
        for (int p = 0; p < pairs; p++) {
            int ch1 = p * 2;
            int ch2 = p * 2 + 1;
            String label;
            if (channelNames != null && ch2 < channelNames.size()) {
                label = channelNames.get(ch1) + " + " + channelNames.get(ch2);
            } else {
                label = "Channels " + (ch1 + 1) + "-" + (ch2 + 1);
            }
            phonesChannelCombo.addItem(label);
        }

        System.err.println("[OutputConfig]   Mains combos: " + mainsChannelCombo.getItemCount() +
                           " Phones combos: " + phonesChannelCombo.getItemCount());

        // Restore saved channel pair selections
        if (ASIO_MAINS_PAIR >= 0 && ASIO_MAINS_PAIR < mainsChannelCombo.getItemCount()) {
            mainsChannelCombo.setSelectedIndex(ASIO_MAINS_PAIR);
        }
        // Phones: index 0 = "None", index 1+ = pair+1
        if (ASIO_PHONES_PAIR >= 0 && (ASIO_PHONES_PAIR + 1) < phonesChannelCombo.getItemCount()) {
            phonesChannelCombo.setSelectedIndex(ASIO_PHONES_PAIR + 1);
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Accessors
    // ════════════════════════════════════════════════════════════════════

    public int getMainsDeviceIndex() {
        // Returns DeviceInfo.index, not a combo position. ASIO mode reads the ASIO device combo;
        // device mode reads mainsCombo, where Default at position 0 yields -1.
        if (IS_ASIO) {
            // ASIO: device combo selection
            int sel = asioDeviceCombo.getSelectedIndex();
            if (sel >= 0 && currentDevices != null && sel < currentDevices.size()) {
                return currentDevices.get(sel).index;
            }
            return -1;
        }
        int sel = mainsCombo.getSelectedIndex();
        if (sel <= 0 || currentDevices == null) return -1;
        // Example: position 3 maps to currentDevices.get(2).
        int devIdx = sel - 1;
        if (devIdx < 0 || devIdx >= currentDevices.size()) return -1;
        return currentDevices.get(devIdx).index;
    }

    /**
     * In device mode, None gives -1, Same as mains returns the mains index (itself -1 when mains
     * is Default), and position n maps to currentDevices.get(n - 2). In ASIO mode, any pair other
     * than None returns the ASIO device index.
     */
    public int getPhonesDeviceIndex() {
        if (IS_ASIO) {
            // ASIO: phones uses same device, check if channel pair is selected
            if (phonesChannelCombo.getSelectedIndex() <= 0) return -1;
            return getMainsDeviceIndex();
        }
        int sel = phonesCombo.getSelectedIndex();
        if (sel <= 0) return -1;
        if (sel == 1) return getMainsDeviceIndex();
        int devIdx = sel - 2;
        if (currentDevices == null || devIdx < 0 || devIdx >= currentDevices.size()) return -1;
        return currentDevices.get(devIdx).index;
    }

    /** ASIO channel pair index for mains (0=ch1-2, 1=ch3-4, etc.). */
    public int getMainsChannelPair() {
        // Outside ASIO the result is 0, and an empty combo's -1 is clamped to 0.
        if (!IS_ASIO) return 0;
        return Math.max(0, mainsChannelCombo.getSelectedIndex());
    }

    /** ASIO channel pair index for phones. Returns -1 if "None" selected. */
    public int getPhonesChannelPair() {
        if (!IS_ASIO) return -1;
        int sel = phonesChannelCombo.getSelectedIndex();
        // Position 0 is None; position n is pair n - 1.
        if (sel <= 0) return -1;
        return sel - 1;
    }

    /** First ASIO channel number for mains (0-based). */
    public int getMainsFirstChannel() {
        // Example: pair 1 (Channels 3-4) gives 2.
        return getMainsChannelPair() * 2;
    }

    /** First ASIO channel number for phones (0-based). -1 if disabled. */
    public int getPhonesFirstChannel() {
        int pair = getPhonesChannelPair();
        // -1 for None passes through; pair 2 gives channel 4.
        return (pair < 0) ? -1 : pair * 2;
    }

    /**
     * Parses the number before the first space, so "256 frames (~6ms)" gives 256. It returns 1024
     * when nothing is selected or the text does not start with a number.
     */
    public int getBufferFrames() {
        String sel = (String) bufferCombo.getSelectedItem();
        if (sel == null) return 1024;
        try {
            return Integer.parseInt(sel.split(" ")[0]);
        } catch (NumberFormatException e) {
            return 1024;
        }
    }

    /**
     * True for any choice past position 0, including Same as mains, even when that resolves to
     * device -1.
     */
    public boolean isPhonesEnabled() {
        if (IS_ASIO) return phonesChannelCombo.getSelectedIndex() > 0;
        return phonesCombo.getSelectedIndex() > 0;
    }

    public boolean isAsioMode() {
        return IS_ASIO;
    }

    public PortAudioOutput getPortAudio() {
        return portAudio;
    }

    /**
     * Checks AUDIO_SYSTEM, not the video combo.
     */
    public boolean isVLCSelected() {
        return AUDIO_SYSTEM.contains("LibVLC");
    }

    public String getSelectedAudioSystem() {
        return AUDIO_SYSTEM;
    }

    public String getSelectedAudioOutput() {
        return "";
    }

    public String getSelectedAudioDevice() {
        return "";
    }

    /**
     * Copies widget state into the static fields, then writes the persisted subset. In ASIO mode
     * MAINS_DEVICE and PHONES_DEVICE keep their earlier names, and in device mode the ASIO fields
     * keep theirs, so the file holds both setups for when the driver is switched back.
     */
    public void savePreferences() {
        // Sync driver info
        AUDIO_DRIVER = (driverCombo.getSelectedItem() != null) ? (String) driverCombo.getSelectedItem() : "";
        // -1 when the name matches no host API, as in JavaSound fallback.
        AUDIO_DRIVER_IDX = findDriverIndex(AUDIO_DRIVER);

        // Read from the combo even while ASIO mode has it disabled.
        BUFFER_SIZE = getBufferFrames();

        // Sync device info
        IS_ASIO = (currentApiType == PA_HOST_API_TYPE_ASIO);
        // IS_ASIO was set just above because the getters in both branches depend on it.
        if (IS_ASIO) {
            ASIO_DEVICE = extractDeviceName(asioDeviceCombo);
            ASIO_DEVICE_IDX = getMainsDeviceIndex();
            ASIO_MAINS_PAIR = getMainsChannelPair();
            ASIO_PHONES_PAIR = getPhonesChannelPair();
            // Also update shared fields
            MAINS_DEVICE_IDX = ASIO_DEVICE_IDX;
            PHONES_DEVICE_IDX = getPhonesDeviceIndex();
        } else {
            MAINS_DEVICE = extractDeviceName(mainsCombo);
            PHONES_DEVICE = extractDeviceName(phonesCombo);
            MAINS_DEVICE_IDX = getMainsDeviceIndex();
            PHONES_DEVICE_IDX = getPhonesDeviceIndex();
        }

        // Index fields are not written; they are rebuilt from the restored names when the combos
        // are next filled.
        Properties prop = new Properties();
        prop.setProperty("AUDIO_DRIVER", AUDIO_DRIVER);
        prop.setProperty("MAINS_DEVICE", MAINS_DEVICE);
        prop.setProperty("PHONES_DEVICE", PHONES_DEVICE);
        prop.setProperty("ASIO_DEVICE", ASIO_DEVICE);
        prop.setProperty("ASIO_MAINS_PAIR", String.valueOf(ASIO_MAINS_PAIR));
        prop.setProperty("ASIO_PHONES_PAIR", String.valueOf(ASIO_PHONES_PAIR));
        prop.setProperty("BUFFER_SIZE", String.valueOf(BUFFER_SIZE));
        prop.setProperty("VIDEO_SYSTEM", VIDEO_SYSTEM);
        prop.setProperty("AUDIO_SYSTEM", AUDIO_SYSTEM);

        try {
            File dir = new File(PROPS_PATH).getParentFile();
            if (dir != null) dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(PROPS_PATH)) {
                prop.store(out, "Output Configuration");
            }
        } catch (IOException ex) {
            // Write failures are only printed, while the static fields already hold the new
            // values.
            ex.printStackTrace();
        }
    }

    /**
     * Keeps every field as it is when the file is missing or unreadable, and overrides only the
     * keys present.
     */
    private void loadPreferences() {
        Properties prop = new Properties();
        try {
            File f = new File(PROPS_PATH);
            if (!f.exists()) return;
            try (FileInputStream in = new FileInputStream(f)) {
                prop.load(in);
            }
        } catch (IOException ex) { return; }

        String s;
        if ((s = prop.getProperty("AUDIO_DRIVER")) != null) AUDIO_DRIVER = s;
        if ((s = prop.getProperty("MAINS_DEVICE")) != null) MAINS_DEVICE = s;
        if ((s = prop.getProperty("PHONES_DEVICE")) != null) PHONES_DEVICE = s;
        if ((s = prop.getProperty("ASIO_DEVICE")) != null) ASIO_DEVICE = s;
        if ((s = prop.getProperty("ASIO_MAINS_PAIR")) != null) {
            // A non-numeric value keeps the previous number and logs a warning; the next two keys
            // work the same way.
            try { ASIO_MAINS_PAIR = Integer.parseInt(s); } catch (NumberFormatException ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        }
        if ((s = prop.getProperty("ASIO_PHONES_PAIR")) != null) {
            try { ASIO_PHONES_PAIR = Integer.parseInt(s); } catch (NumberFormatException ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        }
        if ((s = prop.getProperty("BUFFER_SIZE")) != null) {
            try { BUFFER_SIZE = Integer.parseInt(s); } catch (NumberFormatException ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        }
        if ((s = prop.getProperty("VIDEO_SYSTEM")) != null) VIDEO_SYSTEM = s;
        if ((s = prop.getProperty("AUDIO_SYSTEM")) != null) AUDIO_SYSTEM = s;
        // Selects the video combo under updating so its listener does not fire; the constructor
        // repeats this for the no-file case.
        updating = true;
        videoSystemCombo.setSelectedIndex(VIDEO_SYSTEM.contains("JavaCV") ? 2 :
            (VIDEO_SYSTEM.contains("LibVLC") ? 1 : 0));
        updating = false;
    }

    /** Runs the headphone cue bus on the chosen headphones device (ASIO picks a channel pair instead). */
    private void startCueBus() {
        // Stops the old bus before a replacement starts. A new one starts only in device mode with
        // a headphones index of 0 or more, using the static fields, so callers sync them first; in
        // ASIO mode the field is left null.
        if (Main.headphoneCueBus != null) Main.headphoneCueBus.stop();
        Main.headphoneCueBus = IS_ASIO || PHONES_DEVICE_IDX < 0 ? null : new HeadphoneCueBus();
        if (Main.headphoneCueBus != null) Main.headphoneCueBus.start(PHONES_DEVICE_IDX, BUFFER_SIZE);
    }

    /**
     * Saves, stops the cue bus and terminates PortAudio; portAudio is set to null, so a later
     * detectPortAudio builds a new instance.
     */
    public void closeDown() {
        savePreferences();
        if (Main.headphoneCueBus != null) Main.headphoneCueBus.stop();
        if (portAudio != null) {
            portAudio.terminate();
            portAudio = null;
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Helpers
    // ════════════════════════════════════════════════════════════════════

    private String formatDeviceLabel(PortAudioOutput.DeviceInfo dev) {
        // Example: name Out, 2 channels, 48000.0 Hz and latency 0.0093 s give "Out -- 2ch 48000Hz
        // (9.3ms)"; extractDeviceName keeps only the part before " -- ".
        return dev.name + " -- " + dev.maxOutputChannels + "ch " +
               String.format("%.0f", dev.defaultSampleRate) + "Hz" +
               String.format(" (%.1fms)", dev.defaultLowOutputLatency * 1000.0);
    }

    /**
     * Sentinel items and the JavaSound fallback are returned whole, and null becomes an empty
     * string. Device labels are cut at the first " -- ", so a name that itself contains " -- " is
     * saved only up to that point.
     */
    private String extractDeviceName(JComboBox<String> combo) {
        String sel = (String) combo.getSelectedItem();
        if (sel == null || sel.equals("Default") || sel.equals("None") ||
            sel.equals("Same as mains") || sel.contains("fallback")) {
            return sel != null ? sel : "";
        }
        if (sel.contains(" -- ")) {
            return sel.substring(0, sel.indexOf(" -- "));
        }
        return sel;
    }

    /**
     * -1 in fallback mode, where hostApis is null, or when no host API has exactly that name.
     */
    private int findDriverIndex(String driverName) {
        if (hostApis == null || driverName == null) return -1;
        for (PortAudioOutput.HostApiInfo api : hostApis) {
            if (api.name.equals(driverName)) return api.index;
        }
        return -1;
    }

    private void selectBufferSize(int frames) {
        // The prefix includes " frames", so a saved 12 does not match "128 frames"; a size
        // matching no item selects position 4, 1024 frames.
        String prefix = frames + " frames";
        for (int i = 0; i < bufferCombo.getItemCount(); i++) {
            if (bufferCombo.getItemAt(i).startsWith(prefix)) {
                bufferCombo.setSelectedIndex(i);
                return;
            }
        }
        bufferCombo.setSelectedIndex(4);
    }

    /**
     * Exact match only; a null or unknown value leaves the current selection as it is.
     */
    private void selectComboItem(JComboBox<String> combo, String value) {
        if (value == null) return;
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).equals(value)) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * The float size is truncated to int for the Font, so 11.5 would become 11.
     */
    private JLabel makeLabel(String text, int style, float size) {
        JLabel lbl = new JLabel(text);
        lbl.setForeground(ConfigTheme.FG);
        lbl.setFont(new Font("SansSerif", style, (int) size));
        return lbl;
    }

    /**
     * A bottom-only one-pixel matte border draws the rule under each section title.
     */
    private JLabel makeSectionLabel(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setForeground(ConfigTheme.FG_ACCENT);
        lbl.setFont(new Font("SansSerif", Font.BOLD, 13));
        lbl.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ConfigTheme.BORDER));
        return lbl;
    }

    private void styleCombo(JComboBox<String> combo) {
        combo.setBackground(ConfigTheme.BG_FIELD);
        combo.setForeground(ConfigTheme.FG);
        combo.setFont(new Font("SansSerif", Font.PLAIN, 12));
    }
}
