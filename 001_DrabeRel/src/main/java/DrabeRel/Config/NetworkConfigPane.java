/*
 * Keeps the network settings in public static fields: the web server switches and ports, the OSC
 * ports and send target, and the OSC addresses sent and received. A Swing panel edits them. The
 * constructor loads NetworkConfigPane.properties into the statics, builds the widgets from those
 * values, and writes the file back when it was missing or empty. savePreferences copies every
 * widget into the statics, trimmed, and then stores them all; updateHTTPPort, updateHTTPSPort and
 * closeDown each go through it.
 */
package DrabeRel.Config;

import DrabeRel.Main;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Each setting appears four times under the same name: as a static field, a widget, a properties
 * key and a load line. Adding a setting means changing the field list, buildUI, savePreferences
 * and loadPreferences together.
 */
public class NetworkConfigPane extends JPanel {

	// ── Web servers ──────────────────────────────────────────────────────────
	public static boolean HTTP_SERVER_ENABLED  = true;
	/**
	 * Ports are kept as strings and never parsed here, so a non-numeric entry is saved as typed.
	 */
	public static String  HTTP_PORT            = "80";
	public static boolean HTTPS_SERVER_ENABLED = false;
	public static String  HTTPS_PORT           = "443";

	// ── OSC ──────────────────────────────────────────────────────────────────
	public static boolean OSC_ENABLED          = false;
	/**
	 * The receive port and the one send target, an address and port pair, as text.
	 */
	public static String  OSC_RECEIVE_PORT     = "10000";
	public static String  OSC_SEND_IP_ADDRESS1 = "127.0.0.1";
	public static String  OSC_SEND_PORT1       = "10000";
	// addresses sent
	public static String  OSC_TIME_LEFT_MESSAGE     = "/qup_msg_timeleft";
	/**
	 * Addresses used for outgoing messages; the defaults share one prefix, but any edited text is
	 * accepted and stored.
	 */
	public static String  OSC_TIME_PLAYED_MESSAGE   = "/qup_msg_timeplayed";
	public static String  OSC_PLAY_FILLER_NOW       = "/qup_msg_filler_playfillernow";
	public static String  OSC_VOLUME_MESSAGE        = "/qup_msg_currentvolume";
	public static String  OSC_FILLER_VOLUME_MESSAGE = "/qup_msg_filler_currentvolume";
	// addresses received
	public static String  OSC_RECEIVE_PLAY            = "/qup_cmd_play";
	/**
	 * Addresses matched for incoming commands; an edited value is stored trimmed and with no check
	 * of its form.
	 */
	public static String  OSC_RECEIVE_PAUSE           = "/qup_cmd_pause";
	public static String  OSC_RECEIVE_STOP            = "/qup_cmd_stop";
	public static String  OSC_RECEIVE_SKIP            = "/qup_cmd_skip";
	public static String  OSC_RECEIVE_RESTART         = "/qup_cmd_restart";
	public static String  OSC_RECEIVE_VOLUME          = "/qup_cmd_volume";
	public static String  OSC_RECEIVE_SESSION_RESTART = "/qup_cmd_sessionrestart";
	public static String  OSC_RECEIVE_FILLER_PLAY     = "/qup_cmd_filler_play";
	public static String  OSC_RECEIVE_FILLER_STOP     = "/qup_cmd_filler_stop";
	public static String  OSC_RECEIVE_FILLER_VOLUME   = "/qup_cmd_filler_volume";

	/** True if the file was missing or empty, so defaults were written. */
	public static boolean wasEmpty = false;

	/**
	 * Background shared by the pane, each section and each check box.
	 */
	private static final Color BG     = Color.WHITE;
	/**
	 * Title colour for the section borders.
	 */
	private static final Color FG_HDR = new Color(0x00, 0x3A, 0x7A);

	/**
	 * Package-private widgets filled by buildUI; savePreferences reads all of them, so it cannot
	 * run before buildUI.
	 */
	JCheckBox  cb_httpEnabled, cb_httpsEnabled, cb_oscEnabled;
	JTextField tf_httpPort, tf_httpsPort, tf_oscReceivePort, tf_oscSendAddress, tf_oscSendPort;
	JTextField tf_timeLeft, tf_timePlayed, tf_playFillerNow, tf_volume, tf_fillerVolume;
	JTextField tf_rcvPlay, tf_rcvPause, tf_rcvStop, tf_rcvSkip, tf_rcvRestart, tf_rcvVolume,
			tf_rcvSessionRestart, tf_rcvFillerPlay, tf_rcvFillerStop, tf_rcvFillerVolume;

	/**
	 * Order matters: loadPreferences fills the statics that buildUI shows, and savePreferences
	 * reads the widgets, so it can only come after buildUI. Saving when wasEmpty is set creates
	 * the file with every key at its default.
	 */
	public NetworkConfigPane() {
		loadPreferences();
		buildUI();
		if (wasEmpty) savePreferences();
	}

	// ── UI assembly ───────────────────────────────────────────────────────────
	private void buildUI() {
		// wrap 2 with two growing columns lays the four section() calls out as a 2 x 2 grid in
		// call order: Web Server and OSC on top, messages sent and commands received below.
		setLayout(new MigLayout("insets 8, wrap 2, fillx", "[grow,fill][grow,fill]", "[top]"));
		setBackground(BG);

		JPanel web = section("Web Server");
		cb_httpEnabled    = check(web, "Enable HTTP Server", HTTP_SERVER_ENABLED);
		tf_httpPort       = field(web, "HTTP Port", HTTP_PORT);
		cb_httpsEnabled   = check(web, "Enable HTTPS Server", HTTPS_SERVER_ENABLED);
		tf_httpsPort      = field(web, "HTTPS Port", HTTPS_PORT);

		JPanel osc = section("OSC");
		cb_oscEnabled     = check(osc, "Enable OSC (restart to apply)", OSC_ENABLED);
		tf_oscReceivePort = field(osc, "Receive Port", OSC_RECEIVE_PORT);
		tf_oscSendAddress = field(osc, "Send To Address", OSC_SEND_IP_ADDRESS1);
		tf_oscSendPort    = field(osc, "Send To Port", OSC_SEND_PORT1);

		JPanel sent = section("OSC Messages Sent");
		tf_timeLeft       = field(sent, "Time Left", OSC_TIME_LEFT_MESSAGE);
		tf_timePlayed     = field(sent, "Time Played", OSC_TIME_PLAYED_MESSAGE);
		tf_playFillerNow  = field(sent, "Play Filler Now", OSC_PLAY_FILLER_NOW);
		tf_volume         = field(sent, "Volume", OSC_VOLUME_MESSAGE);
		tf_fillerVolume   = field(sent, "Filler Volume", OSC_FILLER_VOLUME_MESSAGE);

		JPanel rcv = section("OSC Commands Received");
		tf_rcvPlay           = field(rcv, "Play", OSC_RECEIVE_PLAY);
		tf_rcvPause          = field(rcv, "Pause", OSC_RECEIVE_PAUSE);
		tf_rcvStop           = field(rcv, "Stop", OSC_RECEIVE_STOP);
		tf_rcvSkip           = field(rcv, "Skip", OSC_RECEIVE_SKIP);
		tf_rcvRestart        = field(rcv, "Restart Song", OSC_RECEIVE_RESTART);
		tf_rcvVolume         = field(rcv, "Volume", OSC_RECEIVE_VOLUME);
		tf_rcvSessionRestart = field(rcv, "Restart Session", OSC_RECEIVE_SESSION_RESTART);
		tf_rcvFillerPlay     = field(rcv, "Filler Play", OSC_RECEIVE_FILLER_PLAY);
		tf_rcvFillerStop     = field(rcv, "Filler Stop", OSC_RECEIVE_FILLER_STOP);
		tf_rcvFillerVolume   = field(rcv, "Filler Volume", OSC_RECEIVE_FILLER_VOLUME);
	}

	/**
	 * The new panel is added to this pane at once, so sections appear in the order they are made;
	 * each one lays out right-aligned labels beside growing fields.
	 */
	private JPanel section(String title) {
		JPanel p = new JPanel(new MigLayout("insets 8 10 8 10, wrap 2", "[right][grow,fill]", "[]5[]"));
		p.setBackground(BG);
		TitledBorder tb = BorderFactory.createTitledBorder(new SoftBevelBorder(0), title);
		tb.setTitleColor(FG_HDR);
		p.setBorder(tb);
		add(p, "grow");
		return p;
	}

	/**
	 * A check box spans both columns, so the next label and field pair starts a fresh row.
	 */
	private JCheckBox check(JPanel p, String text, boolean selected) {
		JCheckBox cb = new JCheckBox(text, selected);
		cb.setBackground(BG);
		p.add(cb, "span 2, left");
		return cb;
	}

	/**
	 * Adds a label and then its field, which the section's wrap 2 places as one row; the 14
	 * columns set only the preferred width.
	 */
	private JTextField field(JPanel p, String label, String value) {
		JTextField tf = new JTextField(value, 14);
		p.add(new JLabel(label));
		p.add(tf, "growx");
		return tf;
	}

	// ── Save ──────────────────────────────────────────────────────────────────
	public void savePreferences() {
		// Widgets go into the statics first, trimmed, so spaces around a port or address are never
		// stored; check boxes are read as they are.
		HTTP_SERVER_ENABLED  = cb_httpEnabled.isSelected();
		HTTP_PORT            = tf_httpPort.getText().trim();
		HTTPS_SERVER_ENABLED = cb_httpsEnabled.isSelected();
		HTTPS_PORT           = tf_httpsPort.getText().trim();
		OSC_ENABLED          = cb_oscEnabled.isSelected();
		OSC_RECEIVE_PORT     = tf_oscReceivePort.getText().trim();
		OSC_SEND_IP_ADDRESS1 = tf_oscSendAddress.getText().trim();
		OSC_SEND_PORT1       = tf_oscSendPort.getText().trim();
		OSC_TIME_LEFT_MESSAGE     = tf_timeLeft.getText().trim();
		OSC_TIME_PLAYED_MESSAGE   = tf_timePlayed.getText().trim();
		OSC_PLAY_FILLER_NOW       = tf_playFillerNow.getText().trim();
		OSC_VOLUME_MESSAGE        = tf_volume.getText().trim();
		OSC_FILLER_VOLUME_MESSAGE = tf_fillerVolume.getText().trim();
		OSC_RECEIVE_PLAY            = tf_rcvPlay.getText().trim();
		OSC_RECEIVE_PAUSE           = tf_rcvPause.getText().trim();
		OSC_RECEIVE_STOP            = tf_rcvStop.getText().trim();
		OSC_RECEIVE_SKIP            = tf_rcvSkip.getText().trim();
		OSC_RECEIVE_RESTART         = tf_rcvRestart.getText().trim();
		OSC_RECEIVE_VOLUME          = tf_rcvVolume.getText().trim();
		OSC_RECEIVE_SESSION_RESTART = tf_rcvSessionRestart.getText().trim();
		OSC_RECEIVE_FILLER_PLAY     = tf_rcvFillerPlay.getText().trim();
		OSC_RECEIVE_FILLER_STOP     = tf_rcvFillerStop.getText().trim();
		OSC_RECEIVE_FILLER_VOLUME   = tf_rcvFillerVolume.getText().trim();

		// A fresh Properties holds only these keys, so any other key in the old file is lost on
		// save.
		Properties prop = new Properties();
		prop.setProperty("HTTP_SERVER_ENABLED",  String.valueOf(HTTP_SERVER_ENABLED));
		prop.setProperty("HTTP_PORT",            HTTP_PORT);
		prop.setProperty("HTTPS_SERVER_ENABLED", String.valueOf(HTTPS_SERVER_ENABLED));
		prop.setProperty("HTTPS_PORT",           HTTPS_PORT);
		prop.setProperty("OSC_ENABLED",          String.valueOf(OSC_ENABLED));
		prop.setProperty("OSC_RECEIVE_PORT",     OSC_RECEIVE_PORT);
		prop.setProperty("OSC_SEND_IP_ADDRESS1", OSC_SEND_IP_ADDRESS1);
		prop.setProperty("OSC_SEND_PORT1",       OSC_SEND_PORT1);
		prop.setProperty("OSC_TIME_LEFT_MESSAGE",     OSC_TIME_LEFT_MESSAGE);
		prop.setProperty("OSC_TIME_PLAYED_MESSAGE",   OSC_TIME_PLAYED_MESSAGE);
		prop.setProperty("OSC_PLAY_FILLER_NOW",       OSC_PLAY_FILLER_NOW);
		prop.setProperty("OSC_VOLUME_MESSAGE",        OSC_VOLUME_MESSAGE);
		prop.setProperty("OSC_FILLER_VOLUME_MESSAGE", OSC_FILLER_VOLUME_MESSAGE);
		prop.setProperty("OSC_RECEIVE_PLAY",            OSC_RECEIVE_PLAY);
		prop.setProperty("OSC_RECEIVE_PAUSE",           OSC_RECEIVE_PAUSE);
		prop.setProperty("OSC_RECEIVE_STOP",            OSC_RECEIVE_STOP);
		prop.setProperty("OSC_RECEIVE_SKIP",            OSC_RECEIVE_SKIP);
		prop.setProperty("OSC_RECEIVE_RESTART",         OSC_RECEIVE_RESTART);
		prop.setProperty("OSC_RECEIVE_VOLUME",          OSC_RECEIVE_VOLUME);
		prop.setProperty("OSC_RECEIVE_SESSION_RESTART", OSC_RECEIVE_SESSION_RESTART);
		prop.setProperty("OSC_RECEIVE_FILLER_PLAY",     OSC_RECEIVE_FILLER_PLAY);
		prop.setProperty("OSC_RECEIVE_FILLER_STOP",     OSC_RECEIVE_FILLER_STOP);
		prop.setProperty("OSC_RECEIVE_FILLER_VOLUME",   OSC_RECEIVE_FILLER_VOLUME);
		try {
			// The folder and file name are the ones loadPreferences reads; mkdirs lets the first
			// save create data/config/gui.
			File dir = Main.appFile("data/config/gui");
			dir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(dir + "/NetworkConfigPane.properties")) {
				prop.store(out, null);
			}
		} catch (IOException ex) { ex.printStackTrace(); }
	}

	// ── Load: a key that is missing keeps its default ─────────────────────────
	private void loadPreferences() {
		// A missing or unreadable file sets wasEmpty and returns early, leaving every static at
		// its current value, which is the default on first load.
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(
				Main.appFile("data/config/gui/NetworkConfigPane.properties").getAbsolutePath())) {
			prop.load(in);
		} catch (IOException ex) {
			wasEmpty = true;
			return;
		}
		// A file that exists but holds no keys also counts as empty, so the constructor rewrites
		// it with defaults.
		wasEmpty = prop.isEmpty();
		// Boolean.parseBoolean gives false for anything except 'true' in any case, so a stored
		// 'yes' turns the server off instead of keeping the default.
		HTTP_SERVER_ENABLED  = Boolean.parseBoolean(prop.getProperty("HTTP_SERVER_ENABLED", "" + HTTP_SERVER_ENABLED));
		// A missing key keeps the field's current value: the default on the first load, or the
		// value from an earlier load.
		HTTP_PORT            = prop.getProperty("HTTP_PORT", HTTP_PORT);
		HTTPS_SERVER_ENABLED = Boolean.parseBoolean(prop.getProperty("HTTPS_SERVER_ENABLED", "" + HTTPS_SERVER_ENABLED));
		HTTPS_PORT           = prop.getProperty("HTTPS_PORT", HTTPS_PORT);
		OSC_ENABLED          = Boolean.parseBoolean(prop.getProperty("OSC_ENABLED", "" + OSC_ENABLED));
		OSC_RECEIVE_PORT     = prop.getProperty("OSC_RECEIVE_PORT", OSC_RECEIVE_PORT);
		OSC_SEND_IP_ADDRESS1 = prop.getProperty("OSC_SEND_IP_ADDRESS1", OSC_SEND_IP_ADDRESS1);
		OSC_SEND_PORT1       = prop.getProperty("OSC_SEND_PORT1", OSC_SEND_PORT1);
		OSC_TIME_LEFT_MESSAGE     = prop.getProperty("OSC_TIME_LEFT_MESSAGE", OSC_TIME_LEFT_MESSAGE);
		OSC_TIME_PLAYED_MESSAGE   = prop.getProperty("OSC_TIME_PLAYED_MESSAGE", OSC_TIME_PLAYED_MESSAGE);
		OSC_PLAY_FILLER_NOW       = prop.getProperty("OSC_PLAY_FILLER_NOW", OSC_PLAY_FILLER_NOW);
		OSC_VOLUME_MESSAGE        = prop.getProperty("OSC_VOLUME_MESSAGE", OSC_VOLUME_MESSAGE);
		OSC_FILLER_VOLUME_MESSAGE = prop.getProperty("OSC_FILLER_VOLUME_MESSAGE", OSC_FILLER_VOLUME_MESSAGE);
		OSC_RECEIVE_PLAY            = prop.getProperty("OSC_RECEIVE_PLAY", OSC_RECEIVE_PLAY);
		OSC_RECEIVE_PAUSE           = prop.getProperty("OSC_RECEIVE_PAUSE", OSC_RECEIVE_PAUSE);
		OSC_RECEIVE_STOP            = prop.getProperty("OSC_RECEIVE_STOP", OSC_RECEIVE_STOP);
		OSC_RECEIVE_SKIP            = prop.getProperty("OSC_RECEIVE_SKIP", OSC_RECEIVE_SKIP);
		OSC_RECEIVE_RESTART         = prop.getProperty("OSC_RECEIVE_RESTART", OSC_RECEIVE_RESTART);
		OSC_RECEIVE_VOLUME          = prop.getProperty("OSC_RECEIVE_VOLUME", OSC_RECEIVE_VOLUME);
		OSC_RECEIVE_SESSION_RESTART = prop.getProperty("OSC_RECEIVE_SESSION_RESTART", OSC_RECEIVE_SESSION_RESTART);
		OSC_RECEIVE_FILLER_PLAY     = prop.getProperty("OSC_RECEIVE_FILLER_PLAY", OSC_RECEIVE_FILLER_PLAY);
		OSC_RECEIVE_FILLER_STOP     = prop.getProperty("OSC_RECEIVE_FILLER_STOP", OSC_RECEIVE_FILLER_STOP);
		OSC_RECEIVE_FILLER_VOLUME   = prop.getProperty("OSC_RECEIVE_FILLER_VOLUME", OSC_RECEIVE_FILLER_VOLUME);
	}

	/** Main found this HTTP port free at startup: show and keep it. */
	public void updateHTTPPort(String port) {
		// savePreferences reads every widget, so any other unsaved edits in the pane are stored
		// along with the new port.
		tf_httpPort.setText(port);
		savePreferences();
	}

	/** Main found this HTTPS port free at startup: show and keep it. */
	public void updateHTTPSPort(String port) {
		// Works like updateHTTPPort, but for the HTTPS field.
		tf_httpsPort.setText(port);
		savePreferences();
	}

	/**
	 * Goes through savePreferences, so both the statics and the file take the widgets' current
	 * values.
	 */
	public void closeDown() { savePreferences(); }
}
