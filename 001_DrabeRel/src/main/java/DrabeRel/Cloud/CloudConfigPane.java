package DrabeRel.Cloud;

import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.ConfigTheme;
import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Kiosk.KioskUrlResolver;
import DrabeRel.Main;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * Cloud registration pane.
 *
 * The pane runs in one of THREE states:
 *
 *   - UNREGISTERED  (VENUE_ID <= 0): venue name + email fields editable,
 *                                    Submit Registration is the primary CTA.
 *   - PENDING       (registered, not yet verified): "Open Verification
 *                                    Dialog" and "Cancel Pending
 *                                    Registration" buttons visible.
 *   - ACTIVE        (status = active): "Connected as ..." with a
 *                                    "Disconnect and re-register" button.
 *
 * State transitions:
 *
 *   - UNREGISTERED -> PENDING on Submit success
 *   - PENDING -> ACTIVE when the verification dialog reports verified
 *   - ACTIVE -> UNREGISTERED on Disconnect
 *   - PENDING -> UNREGISTERED on Cancel Pending Registration or a failed
 *     / cancelled verification
 */
public class CloudConfigPane extends JPanel
{
	public static boolean CLOUD_ENABLED = false;
	public static String API_SECRET = "";
	public static int VENUE_ID = -1;

	private static final String PROPS_PATH = Main.appFile("data" + File.separator
			+ "config" + File.separator + "gui" + File.separator
			+ "CloudConfig.properties").getPath();

	// ===== Pane state machine =====
	public enum PaneState { UNREGISTERED, PENDING, ACTIVE }

	// ===== Widgets =====
	// Unregistered-only widgets
	private JLabel enableLabel;
	private JCheckBox enabledCheck;
	private JLabel venueNameLabel;
	private JTextField venueNameField;
	private JLabel venueNameHint;
	private JLabel emailLabel;
	private JTextField emailField;
	private JLabel emailHint;
	private JLabel secretLabel;
	private JTextField secretField;
	private JButton regenBtn;

	// Status widgets
	private JLabel statusLabelLabel;
	private JLabel statusLabel;

	// Unregistered-only buttons
	private JButton applyBtn;
	private JButton regBtn;

	// Registration feedback line
	private JLabel regStatusLabel;

	// Pending-only widgets
	private JPanel pendingRow;
	private JLabel pendingMessage;
	private JButton openDialogBtn;
	private JButton cancelPendingBtn;

	// Active-only widgets
	private JPanel activeRow;
	private JLabel connectedLabel;
	private JButton disconnectBtn;

	// Helpful grouping for setState() — collections of widgets shown/hidden
	// as a unit. Built up once during construction.
	private final List<Component> unregisteredOnly = new ArrayList<>();
	private final List<Component> pendingOnly = new ArrayList<>();
	private final List<Component> activeOnly = new ArrayList<>();

	private PaneState currentState = PaneState.UNREGISTERED;

	public boolean wasEmpty = false;

	public CloudConfigPane()
	{
		setLayout(new MigLayout("fillx, wrap 2, insets 20, hidemode 3", "[right,pref!][grow,fill]", ""));
		setBackground(ConfigTheme.BG);
		setForeground(ConfigTheme.FG);

		buildUi();
		loadPreferences();
		applyInitialState();

		// If we already have a VENUE_ID, ask the server for its status and
		// reopen the verification dialog when still pending.
		if (VENUE_ID > 0)
		{
			SwingUtilities.invokeLater(this::maybeAutoOpenVerificationDialog);
		}
	}

	/**
	 * Builds every widget in every state. Visibility is controlled by
	 * {@link #setState(PaneState)} after construction completes — this method
	 * just lays out the components and registers them in the per-state
	 * collections.
	 */
	private void buildUi()
	{
		JLabel title = new JLabel("QUP Cloud");
		title.setFont(new Font("Dialog", Font.BOLD, 16));
		title.setForeground(ConfigTheme.FG);
		add(title, "spanx 2, gapbottom 12, wrap");

		JLabel desc = new JLabel("<html>Connect to venue-cloud.example so singers can queue songs from their phones.<br>" +
			"Singers scan a QR code on the kcombo page to check in.</html>");
		desc.setFont(new Font("Dialog", Font.PLAIN, 12));
		desc.setForeground(ConfigTheme.FG_DIM);
		add(desc, "spanx 2, gapbottom 16, wrap");

		// ----- Enable checkbox -----
		enableLabel = makeLabel("Enable:");
		add(enableLabel, "");
		enabledCheck = new JCheckBox("Connect to QUP Cloud");
		enabledCheck.setOpaque(false);
		enabledCheck.setForeground(ConfigTheme.FG);
		enabledCheck.setSelected(CLOUD_ENABLED);
		add(enabledCheck, "wrap");

		// ----- Venue Name -----
		venueNameLabel = makeLabel("Venue Name:");
		add(venueNameLabel, "");
		venueNameField = new JTextField(KaraokeConfigPane.VENUE_NAME, 30);
		styleField(venueNameField);
		add(venueNameField, "growx, wrap");

		venueNameHint = new JLabel("Shown to singers and on the kcombo page. Shared across all settings.");
		venueNameHint.setFont(new Font("Dialog", Font.ITALIC, 11));
		venueNameHint.setForeground(ConfigTheme.FG_DIM);
		add(venueNameHint, "skip 1, gapbottom 12, wrap");

		// ----- Email -----
		emailLabel = makeLabel("Email Address:");
		add(emailLabel, "");
		emailField = new JTextField(KaraokeConfigPane.EMAIL_ADDRESS, 30);
		styleField(emailField);
		add(emailField, "growx, wrap");

		emailHint = new JLabel("For account recovery and verification. Required.");
		emailHint.setFont(new Font("Dialog", Font.ITALIC, 11));
		emailHint.setForeground(ConfigTheme.FG_DIM);
		add(emailHint, "skip 1, gapbottom 12, wrap");

		// ----- Secret -----
		secretLabel = makeLabel("API Secret:");
		add(secretLabel, "");

		if (API_SECRET.isEmpty()) API_SECRET = generateSecret();

		secretField = new JTextField(API_SECRET, 30);
		styleField(secretField);
		secretField.setEditable(false);
		secretField.setToolTipText(
			"Legacy shared-secret identifier. v2.0.28 uses keypair auth; kept for the legacy endpoints.");
		add(secretField, "growx, wrap");

		regenBtn = new JButton("Regenerate");
		regenBtn.addActionListener(e ->
		{
			int r = JOptionPane.showConfirmDialog(this,
				"Regenerating the secret will disconnect all current singer sessions.\nContinue?",
				"Regenerate Secret",
				JOptionPane.YES_NO_OPTION);
			if (r == JOptionPane.YES_OPTION)
			{
				API_SECRET = generateSecret();
				secretField.setText(API_SECRET);
			}
		});
		add(regenBtn, "skip 1, left, gapbottom 16, wrap");

		// ----- Status (visible in PENDING + ACTIVE only) -----
		statusLabelLabel = makeLabel("Cloud Status:");
		add(statusLabelLabel, "");
		statusLabel = new JLabel("Not connected");
		statusLabel.setForeground(ConfigTheme.FG_DIM);
		add(statusLabel, "wrap, gapbottom 16");

		// ----- Unregistered-state buttons -----
		add(new JLabel(), "");
		JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		btnRow.setOpaque(false);

		applyBtn = new JButton("Apply");
		applyBtn.addActionListener(e ->
		{
			applySettings();
			statusLabel.setText("Settings saved.");
			statusLabel.setForeground(new Color(34, 136, 34));
		});
		btnRow.add(applyBtn);

		regBtn = new JButton("Submit Registration");
		regBtn.addActionListener(e -> submitRegistration());
		btnRow.add(regBtn);

		add(btnRow, "left, wrap");

		add(new JLabel(), "");
		regStatusLabel = new JLabel(" ");
		regStatusLabel.setForeground(ConfigTheme.FG_DIM);
		add(regStatusLabel, "wrap, gapbottom 8");

		// ===== Pending row =====
		pendingRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		pendingRow.setOpaque(false);
		pendingMessage = new JLabel();
		pendingMessage.setFont(new Font("Dialog", Font.PLAIN, 12));
		pendingMessage.setForeground(ConfigTheme.FG);
		openDialogBtn = new JButton("Open Verification Dialog");
		openDialogBtn.addActionListener(e -> openVerificationDialogFor(VENUE_ID, emailField.getText().trim()));
		cancelPendingBtn = new JButton("Cancel Pending Registration");
		cancelPendingBtn.addActionListener(e -> onCancelPendingFromPane());
		pendingRow.add(pendingMessage);
		pendingRow.add(openDialogBtn);
		pendingRow.add(cancelPendingBtn);
		add(pendingRow, "spanx 2, growx, wrap, gapbottom 8");

		// ===== Active row =====
		activeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		activeRow.setOpaque(false);
		connectedLabel = new JLabel();
		connectedLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		connectedLabel.setForeground(ConfigTheme.FG);
		disconnectBtn = new JButton("Disconnect and re-register");
		disconnectBtn.addActionListener(e -> onDisconnect());
		activeRow.add(connectedLabel);
		activeRow.add(disconnectBtn);
		add(activeRow, "spanx 2, growx, wrap, gapbottom 8");

		// Push content to top.
		add(new JLabel(), "spanx 2, pushy, growy");

		// ----- Register widgets in their per-state visibility buckets -----
		unregisteredOnly.add(enableLabel);
		unregisteredOnly.add(enabledCheck);
		unregisteredOnly.add(venueNameLabel);
		unregisteredOnly.add(venueNameField);
		unregisteredOnly.add(venueNameHint);
		unregisteredOnly.add(emailLabel);
		unregisteredOnly.add(emailField);
		unregisteredOnly.add(emailHint);
		unregisteredOnly.add(secretLabel);
		unregisteredOnly.add(secretField);
		unregisteredOnly.add(regenBtn);
		unregisteredOnly.add(applyBtn);
		unregisteredOnly.add(regBtn);
		unregisteredOnly.add(btnRow);

		pendingOnly.add(pendingRow);
		pendingOnly.add(pendingMessage);
		pendingOnly.add(openDialogBtn);
		pendingOnly.add(cancelPendingBtn);

		activeOnly.add(activeRow);
		activeOnly.add(connectedLabel);
		activeOnly.add(disconnectBtn);
	}

	// ============================================================
	// State machine
	// ============================================================
	public PaneState getCurrentState() { return currentState; }

	/**
	 * Show/hide widgets so only the rows appropriate to {@code state} are
	 * visible. {@code MigLayout} hidemode 3 lets us hide individual components
	 * without breaking layout.
	 */
	public void setState(PaneState state)
	{
		this.currentState = state;

		// Editability of identity fields tracks the same logic.
		emailField.setEditable(state == PaneState.UNREGISTERED);
		venueNameField.setEditable(state == PaneState.UNREGISTERED);
		regBtn.setEnabled(state == PaneState.UNREGISTERED);

		// Visibility buckets.
		for (Component c : unregisteredOnly) c.setVisible(state == PaneState.UNREGISTERED);
		for (Component c : pendingOnly) c.setVisible(state == PaneState.PENDING);
		for (Component c : activeOnly) c.setVisible(state == PaneState.ACTIVE);

		// Cloud status row only meaningful when registered.
		boolean showStatus = (state != PaneState.UNREGISTERED);
		statusLabelLabel.setVisible(showStatus);
		statusLabel.setVisible(showStatus);

		// Refresh copy each time we enter a state in case fields changed.
		switch (state)
		{
			case PENDING:
				pendingMessage.setText("<html>Verification pending for <b>"
					+ escapeHtml(emailField.getText().trim()) + "</b>.</html>");
				statusLabel.setText("Pending verification");
				statusLabel.setForeground(ConfigTheme.FG_DIM);
				break;
			case ACTIVE:
				connectedLabel.setText("<html>Connected as <b>"
					+ escapeHtml(emailField.getText().trim()) + "</b> (venue #" + VENUE_ID + ").</html>");
				statusLabel.setText("Verified");
				statusLabel.setForeground(new Color(34, 136, 34));
				break;
			case UNREGISTERED:
			default:
				// Status row hidden; nothing to set.
				break;
		}

		revalidate();
		repaint();
	}

	/**
	 * Pick the initial state from VENUE_ID and the status cached by
	 * {@link CloudState}: no venue means UNREGISTERED, a cached 'active'
	 * means ACTIVE, anything else is treated as PENDING.
	 */
	private void applyInitialState()
	{
		if (VENUE_ID <= 0)
		{
			setState(PaneState.UNREGISTERED);
		}
		else if ("active".equals(CloudState.currentStatus()))
		{
			setState(PaneState.ACTIVE);
		}
		else
		{
			setState(PaneState.PENDING);
		}
	}

	// ============================================================
	// Apply / register / disconnect / cancel
	// ============================================================

	private void applySettings()
	{
		CLOUD_ENABLED = enabledCheck.isSelected();
		API_SECRET = secretField.getText().trim();

		String newVenue = venueNameField.getText().trim();
		KaraokeConfigPane kcp = ConfigPane.kcp;
		if (kcp != null)
		{
			kcp.setVenueName(newVenue);
			KaraokeConfigPane.EMAIL_ADDRESS = emailField.getText().trim();
			kcp.savePreferences();
		}
		else
		{
			KaraokeConfigPane.VENUE_NAME = newVenue;
			KaraokeConfigPane.EMAIL_ADDRESS = emailField.getText().trim();
		}
		savePreferences();
	}

	private void submitRegistration()
	{
		final String venue = venueNameField.getText().trim();
		final String email = emailField.getText().trim();

		if (venue.isEmpty() || email.isEmpty())
		{
			regStatusLabel.setForeground(new Color(220, 38, 38));
			regStatusLabel.setText("Please fill in both venue name and email.");
			return;
		}

		applySettings();

		regStatusLabel.setForeground(ConfigTheme.FG_DIM);
		regStatusLabel.setText("Contacting server...");
		regBtn.setEnabled(false);

		new SwingWorker<JSONObject, Void>()
		{
			@Override
			protected JSONObject doInBackground()
			{
				// Make sure the venue keypair and the install id exist
				// before the registration call goes out.
				VenueKeypair.generateAndStore();
				InstallId.get();
				return CloudHttpClient.register(email, venue);
			}

			@Override
			protected void done()
			{
				regBtn.setEnabled(true);
				JSONObject resp;
				try
				{
					resp = get();
				}
				catch (Exception ex)
				{
					regStatusLabel.setForeground(new Color(220, 38, 38));
					regStatusLabel.setText("Error: " + ex.getMessage());
					return;
				}
				if (!resp.optBoolean("ok", false))
				{
					regStatusLabel.setForeground(new Color(220, 38, 38));
					regStatusLabel.setText("Registration failed: "
						+ resp.optString("error", "unknown error"));
					return;
				}
				int newVenueId = resp.optInt("venue_id", -1);
				if (newVenueId > 0)
				{
					VENUE_ID = newVenueId;
					savePreferences();
				}
				regStatusLabel.setForeground(new Color(22, 163, 74));
				regStatusLabel.setText("Registration sent. Check your email for the verification link.");
				setState(PaneState.PENDING);

				// Open the verification dialog as the verification UI.
				openVerificationDialogFor(newVenueId, email);
			}
		}.execute();
	}

	/**
	 * Open {@link AwaitingVerificationDialog} for a venue and react to its
	 * {@link VerificationResult}. Centralised so registration, pending-card
	 * click, and startup auto-open all branch identically.
	 */
	private void openVerificationDialogFor(int venueIdArg, String emailShown)
	{
		VerificationResult r = AwaitingVerificationDialog.showDialog(
			this, venueIdArg, emailShown);
		switch (r.kind)
		{
			case VERIFIED:
				regStatusLabel.setForeground(new Color(22, 163, 74));
				regStatusLabel.setText("Verified! Cloud features are active.");
				CLOUD_ENABLED = true;
				if (enabledCheck != null) enabledCheck.setSelected(true);
				savePreferences();
				setState(PaneState.ACTIVE);

				// Start CloudSync if it isn't running yet, otherwise resync.
				startOrRefreshCloudSync();

				// Initialize the kiosk on a background thread so the EDT
				// isn't blocked by the network call, then refresh its URL.
				new Thread(() ->
				{
					try
					{
						CloudHttpClient.kioskInit(VENUE_ID);
						KioskUrlResolver.refreshNow();
						System.out.println(
							"[CloudConfigPane] Kiosk auto-initialized post-registration");
					}
					catch (Exception e)
					{
						System.out.println(
							"[CloudConfigPane] kiosk_init failed: " + e.getMessage());
						e.printStackTrace(System.out);
					}
				}, "kiosk-init-post-register").start();

				// Refresh the cached cloud status right away.
				CloudState.refreshNow();
				break;

			case CANCELLED:
				// Clear state and let the user re-submit; the email field
				// keeps its contents so it can be edited and resubmitted.
				clearVenueStateAfterCancel(null);
				break;

			case CHANGED_EMAIL:
				// Cancel and re-enable email editing, prefilled with the
				// new email.
				clearVenueStateAfterCancel(r.emailToPrefill);
				break;

			case FAILED:
				regStatusLabel.setForeground(new Color(220, 38, 38));
				regStatusLabel.setText(r.errorMessage != null
					? r.errorMessage
					: "Verification cancelled (server was unreachable; cleanup will happen server-side).");
				clearVenueStateAfterCancel(null);
				break;

			default:
				break;
		}
	}

	/**
	 * Bootstrap or refresh CloudSync after registration: if
	 * {@code Main.cloudSync} is null, construct, configure and start it;
	 * otherwise just kick {@code syncCatalog()}. Both run on a background
	 * thread so the EDT isn't blocked.
	 */
	private void startOrRefreshCloudSync()
	{
		if (Main.cloudSync == null)
		{
			// Cold-start path: build everything on a background thread.
			new Thread(() ->
			{
				try
				{
					CloudSync cs = new CloudSync(Main.instance.getDbm());
					cs.configure(KaraokeConfigPane.VENUE_NAME, API_SECRET);
					// Wire the enqueue engine before start().
					if (Main.ee != null) cs.setEnqueueEngine(Main.ee);
					Main.cloudSync = cs;
					cs.start();
					System.out.println("[CloudConfigPane] CloudSync started post-registration");
				}
				catch (Exception e)
				{
					System.out.println("[CloudConfigPane] CloudSync start failed: " + e.getMessage());
					e.printStackTrace(System.out);
				}
			}, "cloudsync-start-post-register").start();
		}
		else
		{
			// Hot-refresh path: CloudSync is already running, just kick a
			// catalog sync now.
			new Thread(() ->
			{
				try { Main.cloudSync.syncCatalog(); }
				catch (Exception e)
				{
					System.out.println("[CloudConfigPane] Manual syncCatalog failed: " + e.getMessage());
					e.printStackTrace(System.out);
				}
			}, "cloudsync-resync-post-register").start();
		}
	}

	/**
	 * Reset VENUE_ID + reset visible state after a cancel/failed outcome.
	 * Optionally prefill the email field with a new address (used by the
	 * changed-email path).
	 */
	private void clearVenueStateAfterCancel(String prefillEmail)
	{
		VENUE_ID = -1;
		savePreferences();
		if (prefillEmail != null) emailField.setText(prefillEmail);
		setState(PaneState.UNREGISTERED);
		// Move focus to email so the user can immediately edit-and-retry.
		if (prefillEmail != null) emailField.requestFocusInWindow();
	}

	/**
	 * On startup, if VENUE_ID is set, ask the server for the venue status:
	 *
	 *   - 'pending_verification' -> switch to PENDING and open the dialog.
	 *   - 'active' -> enable cloud, switch to ACTIVE and initialize the kiosk.
	 *   - anything else -> leave the pane as it is.
	 *
	 * Errors from the status call leave state untouched and only show a
	 * hint.
	 */
	private void maybeAutoOpenVerificationDialog()
	{
		final int vid = VENUE_ID;
		if (vid <= 0) return;
		new SwingWorker<JSONObject, Void>()
		{
			@Override protected JSONObject doInBackground()
			{
				return CloudHttpClient.getVenueStatus(vid);
			}
			@Override protected void done()
			{
				JSONObject r;
				try { r = get(); }
				catch (Exception ex)
				{
					// Don't change state; just tell the user we couldn't
					// reach the server.
					regStatusLabel.setForeground(ConfigTheme.FG_DIM);
					regStatusLabel.setText("Couldn't reach server to check cloud status.");
					return;
				}
				if (!r.optBoolean("ok", false))
				{
					regStatusLabel.setForeground(ConfigTheme.FG_DIM);
					regStatusLabel.setText("Couldn't reach server to check cloud status.");
					return;
				}
				String status = r.optString("status", "");
				if ("pending_verification".equals(status))
				{
					setState(PaneState.PENDING);
					openVerificationDialogFor(vid, emailField.getText().trim());
				}
				else if ("active".equals(status))
				{
					// Server says active: make sure cloud is enabled locally.
					CLOUD_ENABLED = true;
					if (enabledCheck != null) enabledCheck.setSelected(true);
					savePreferences();
					setState(PaneState.ACTIVE);
					new Thread(() ->
					{
						try
						{
							CloudHttpClient.kioskInit(VENUE_ID);
							KioskUrlResolver.refreshNow();
							System.out.println(
								"[CloudConfigPane] Kiosk auto-initialized post-registration");
						}
						catch (Exception e)
						{
							System.out.println(
								"[CloudConfigPane] kiosk_init failed: " + e.getMessage());
							e.printStackTrace(System.out);
						}
					}, "kiosk-init-post-register").start();
				}
			}
		}.execute();
	}

	/**
	 * Disconnect: the venue registration stays on the server. Locally, we
	 * clear VENUE_ID and reset the pane to UNREGISTERED so the user can
	 * re-register.
	 */
	private void onDisconnect()
	{
		int confirm = JOptionPane.showConfirmDialog(this,
			"Disconnect this install from the cloud?\n"
			+ "The venue registration stays on the server, but this copy of QUP "
			+ "will return to the unregistered state.",
			"Disconnect",
			JOptionPane.YES_NO_OPTION);
		if (confirm != JOptionPane.YES_OPTION) return;
		clearVenueStateAfterCancel(null);
	}

	/**
	 * "Cancel Pending Registration" button on the pending card. Hits
	 * the server, then resets local state regardless of the server's
	 * answer so the user is never stuck.
	 */
	private void onCancelPendingFromPane()
	{
		int vid = VENUE_ID;
		regStatusLabel.setForeground(ConfigTheme.FG_DIM);
		regStatusLabel.setText("Cancelling\u2026");
		new SwingWorker<JSONObject, Void>()
		{
			@Override protected JSONObject doInBackground()
			{
				return CloudHttpClient.cancelPending(vid);
			}
			@Override protected void done()
			{
				JSONObject r = null;
				try { r = get(); } catch (Exception ignored) { }
				if (r != null && r.optBoolean("ok", false))
				{
					regStatusLabel.setForeground(ConfigTheme.FG_DIM);
					regStatusLabel.setText("Pending registration cancelled.");
				}
				else
				{
					regStatusLabel.setForeground(new Color(220, 38, 38));
					regStatusLabel.setText("Couldn't reach server; clearing local state anyway.");
				}
				clearVenueStateAfterCancel(null);
			}
		}.execute();
	}

	private static String escapeHtml(String s)
	{
		if (s == null) return "";
		return s.replace("&", "&amp;")
		        .replace("<", "&lt;")
		        .replace(">", "&gt;")
		        .replace("\"", "&quot;")
		        .replace("'", "&#39;");
	}

	// ============================================================
	// Persistence
	// ============================================================

	public void savePreferences()
	{
		Properties prop = new Properties();
		prop.setProperty("CLOUD_ENABLED", String.valueOf(CLOUD_ENABLED));
		prop.setProperty("API_SECRET", API_SECRET);
		if (VENUE_ID > 0) prop.setProperty("VENUE_ID", String.valueOf(VENUE_ID));
		try
		{
			File dir = new File(PROPS_PATH).getParentFile();
			if (dir != null) dir.mkdirs();
			prop.store(new FileOutputStream(PROPS_PATH), "Cloud Configuration");
		}
		catch (IOException e) { e.printStackTrace(); }
	}

	public void loadPreferences()
	{
		Properties prop = new Properties();
		try
		{
			File f = new File(PROPS_PATH);
			if (!f.exists()) { wasEmpty = true; return; }
			prop.load(new FileInputStream(f));
		}
		catch (IOException e) { wasEmpty = true; return; }

		String s;
		if ((s = prop.getProperty("CLOUD_ENABLED")) != null)
			CLOUD_ENABLED = Boolean.parseBoolean(s);
		if ((s = prop.getProperty("API_SECRET")) != null && !s.isEmpty())
			API_SECRET = s;
		if ((s = prop.getProperty("VENUE_ID")) != null && !s.isEmpty())
		{
			try { VENUE_ID = Integer.parseInt(s.trim()); }
			catch (NumberFormatException nfe) { VENUE_ID = -1; }
		}
		if ((s = prop.getProperty("VENUE_NAME")) != null && !s.isEmpty())
		{
			if (KaraokeConfigPane.VENUE_NAME == null || KaraokeConfigPane.VENUE_NAME.isEmpty())
				KaraokeConfigPane.VENUE_NAME = s;
		}

		enabledCheck.setSelected(CLOUD_ENABLED);
		venueNameField.setText(KaraokeConfigPane.VENUE_NAME);
		emailField.setText(KaraokeConfigPane.EMAIL_ADDRESS);
		secretField.setText(API_SECRET);
	}

	/** External status update of the cloud status label. */
	public void updateStatus(String text, boolean online)
	{
		if (statusLabel != null)
		{
			statusLabel.setText(text);
			statusLabel.setForeground(online ? new Color(34, 136, 34) : ConfigTheme.FG_DIM);
		}
	}

	// ============================================================
	// Helpers
	// ============================================================

	private JLabel makeLabel(String text)
	{
		JLabel l = new JLabel(text);
		l.setForeground(ConfigTheme.FG);
		l.setFont(new Font("Dialog", Font.PLAIN, 12));
		return l;
	}

	private void styleField(JTextField f)
	{
		f.setBackground(Color.WHITE);
		f.setForeground(Color.BLACK);
		f.setCaretColor(Color.BLACK);
		f.setFont(new Font("Dialog", Font.PLAIN, 12));
	}

	private String generateSecret()
	{
		try
		{
			byte[] random = new byte[32];
			new SecureRandom().nextBytes(random);
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] hash = md.digest(random);
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (Exception e) { return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""); }
	}

	// ============================================================
	// Test accessors (package-private).
	// Not part of the production API.
	// ============================================================
	JTextField testGetEmailField() { return emailField; }
	JTextField testGetVenueNameField() { return venueNameField; }
	JTextField testGetSecretField() { return secretField; }
	JCheckBox testGetEnabledCheck() { return enabledCheck; }
	JButton testGetRegBtn() { return regBtn; }
	JButton testGetApplyBtn() { return applyBtn; }
	JButton testGetRegenBtn() { return regenBtn; }
	JButton testGetOpenDialogBtn() { return openDialogBtn; }
	JButton testGetCancelPendingBtn() { return cancelPendingBtn; }
	JButton testGetDisconnectBtn() { return disconnectBtn; }
	JLabel testGetConnectedLabel() { return connectedLabel; }
	JLabel testGetPendingMessage() { return pendingMessage; }
	JLabel testGetStatusLabel() { return statusLabel; }
	JLabel testGetStatusLabelLabel() { return statusLabelLabel; }
	JPanel testGetPendingRow() { return pendingRow; }
	JPanel testGetActiveRow() { return activeRow; }
}
