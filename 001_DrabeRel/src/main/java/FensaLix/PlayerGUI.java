/*
 * Swing control panel for a karaoke player that turns button clicks, step-button picks, slider
 * moves and text requests into calls on a PlayerEngine, and takes the next song from a registered
 * PlaylistEngine. A 200 ms Swing timer calls showPos, which refreshes the progress bar, waveform
 * playheads, the countdown or elapsed timer and the CDG window's time text, and sends OSC time
 * messages when OSC is on. Song start, pause, resume, stop and end are also passed to
 * SmartCrossfade and PluginLoader. The static volumeBar must be assigned before construction, and
 * registerPlaylistEngine must be called before play, skip or end-of-song advance.
 */
package FensaLix;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Config.NetworkConfigPane;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Playlist.SongFile;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.ImagePanel;
import DrabeRel.Utils.ScrollEntry;
import DrabeRel.Utils.SkinButton;

import FensaLix.CDG.Player.CDGPlaybackWindow;
import FensaLix.OSC.OSCSender;

import com.cyvatix.plugin.PlaybackEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

import net.miginfocom.swing.MigLayout;

public class PlayerGUI extends ImagePanel
implements ActionListener, ChangeListener, Runnable
{
	/**
	 * Numeric codes for the transport, volume, pitch and tempo controls, numbered 0 to 11.
	 */
	static final int B_OPEN = 0;
	static final int B_REWIND = 1;
	static final int B_STOP = 2;
	static final int B_PLAY = 3;
	static final int B_PAUSE = 4;
	static final int B_FASTFORWARD = 5;
	static final int B_VOLDOWN = 6;
	static final int B_VOLUP = 7;
	static final int B_PITCHUP = 8;
	static final int B_PITCHDOWN = 9;
	static final int B_TEMPDOWN = 10;
	static final int B_TEMPOUP = 11;

	/**
	 * Display window for CDG graphics, run on its own thread from the constructor; it also gets
	 * scroll text, time-left text and music videos.
	 */
	public CDGPlaybackWindow CDGDisplay1;
	public PlayerEngine playerEngine;
	/**
	 * Null until registerPlaylistEngine is called; getNextSong and playSong dereference it.
	 */
	public PlaylistEngine pe = null;
	/**
	 * Told when a karaoke song starts, resumes, pauses or ends.
	 */
	public SmartCrossfade smartCrossfade = new SmartCrossfade();

	private JPanel timePanel = new JPanel();
	public JPanel controlPanel = new JPanel(new MigLayout("insets 0, gap 2"));
	public ScrollingVFDLabel nowSingingVFD = new ScrollingVFDLabel();
	public VFDTimerPanel vfdTimer = new VFDTimerPanel();
	// ══════════════════════════════════════════════════════════════════════════
	// SECTION 1 — Pitch & Tempo rows
	// ══════════════════════════════════════════════════════════════════════════
	public JPanel pitchTempoPanel = new JPanel(new MigLayout("insets 1 2 1 2, gap 0"));

	private JPanel volumePanel = new JPanel(new MigLayout());

	@SuppressWarnings("unused")
	private JPanel progressPanel = new JPanel(new MigLayout());

	private JPanel tempoPanel = new JPanel(new MigLayout());
	private JPanel pitchPanel = new JPanel(new MigLayout());
	private JPanel cdgOffsetPanel = new JPanel(new MigLayout());

	private JLabel pitchLabel = new JLabel("<html><FONT COLOR=#4169E1>Pitch: 0</FONT></html>");

	private JLabel tempoLabel = new JLabel("<html><FONT COLOR=#4169E1>Tempo: 0</FONT></html>");
	/**
	 * Static so it can be shared; VolumeBarListener rewrites its text on each volume change.
	 */
	public static JLabel volumeLabel = new JLabel("<html><FONT COLOR=#4169E1>Volume: 65</FONT></html>");
	private JLabel cdgOffsetLabel = new JLabel("<html><FONT COLOR=#4169E1>CDG Offset: 200</FONT></html>");

	private JPanel addSongsHintPanel = new JPanel(new BorderLayout());
	private JLabel addSongsHintLabel = new JLabel();
	// Buttons for the player controls
	SkinButton prevButton = new SkinButton(SkinButton.Icon.PREV, 32, "Restart Track");
	SkinButton stopButton = new SkinButton(SkinButton.Icon.STOP, 32, "Stop Playback");
	SkinButton playButton = new SkinButton(SkinButton.Icon.PLAY, 32, "Start Playback");
	SkinButton pauseButton = new SkinButton(SkinButton.Icon.PAUSE, 32, "Pause Playback");
	SkinButton forwardButton = new SkinButton(SkinButton.Icon.NEXT, 32, "Skip Track");

	// Pitch/Tempo step range: -5..+5
	private final int[] PITCH_TEMPO_STEPS = {-5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5};
	/**
	 * Each group lets only one step button in its row be selected at a time.
	 */
	private ButtonGroup pitchGroup = new ButtonGroup();
	private ButtonGroup tempoGroup = new ButtonGroup();

	// Pitch and tempo sliders with proper ranges
	JSlider pitchSlider = new JSlider(JSlider.HORIZONTAL, -12, 12, 0);
	/**
	 * The slider accepts -50..100, but the step buttons only set -5..+5, and selectStepButton
	 * clamps wider values to the end buttons.
	 */
	JSlider tempoSlider = new JSlider(JSlider.HORIZONTAL, -50, 100, 0);

	// Progress bar
	private ProgressBar progressBar = new ProgressBar(JSlider.HORIZONTAL, 0, 300, 0);
	/**
	 * Playhead set by showPos as a 0..1 fraction of the song.
	 */
	public WaveformPanel waveformPanel = new WaveformPanel();
	/**
	 * Null here and dereferenced in the constructor, so it must be assigned before any PlayerGUI
	 * is built.
	 */
	public static JSlider volumeBar = null;

	// CDG Offset slider (-800 to +800ms)
	private JSlider cdgOffsetSlider = new JSlider(JSlider.HORIZONTAL, -800, 800, 200);

	// CDG Offset step buttons: -5..+5, value = step * CDG_STEP_MS ms
	private ButtonGroup cdgOffsetGroup = new ButtonGroup();
	private static final int[] CDG_OFFSET_STEPS = {-5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5};
	private static final int CDG_STEP_MS = 100; // 100ms per step → ±500ms max

	// Current pitch/tempo values
	private float totalPitchDelta;
	private float totalTempoDelta;

	// CDG offset in ms
	private int cdgOffset = 500;

	/**
	 * Fires every 200 ms on the Swing event thread; showPos stops it when there is no
	 * playerEngine.
	 */
	Timer pollTimer = null; // Timer to retrieve position in stream

	/**
	 * True until the first timer tick, which applies the configured start volume.
	 */
	private boolean startup = true;

	/**
	 * Builds the whole panel and starts polling; the CDG window must exist before PlayerEngine,
	 * which is given it.
	 */
	public PlayerGUI(Image bgImage, int style) {
		// Chain-up
		super(bgImage, style);

		// Create the CDG window and start it
		CDGDisplay1 = new CDGPlaybackWindow(false);
		// The CDG window runs as a Runnable on its own named thread, started before the engine is
		// made.
		Thread cdgThread = new Thread(CDGDisplay1, "PlayerGUI-CDGDisplay");
		cdgThread.start();

		// Create the PlayerEngine - must be after CDGWindow due to its dependency
		playerEngine = new PlayerEngine(this, CDGDisplay1);

		// Set the layout manager to MigLayout, fill the panel
		setLayout(new MigLayout("insets 2, fill"));
		setBackground(SkinTheme.get().panelBg);
		setDoubleBuffered(false);

		// Lets a press on the progress bar move the bar to the pressed point.
		progressBar.addMouseListener(new ProgressBarListener());

		// Configure the buttons and assign action listeners
		prevButton.addActionListener(this);
		prevButton.setToolTipText("Restart Track");
		stopButton.addActionListener(this);
		stopButton.setToolTipText("Stop Playback");
		playButton.addActionListener(this);
		playButton.setToolTipText("Start Playback");
		pauseButton.addActionListener(this);
		forwardButton.addActionListener(this);

		// Add change listeners for the pitch and tempo sliders
		pitchSlider.addChangeListener(this);
		pitchSlider.setValue(0);
		tempoSlider.addChangeListener(this);
		tempoSlider.setValue(0);

		// Build the compact Pitch/Tempo button grid
		pitchTempoPanel.setBackground(SkinTheme.get().panelBg);
		JLabel pitchRowLabel = new JLabel("Pitch");
		JLabel tempoRowLabel = new JLabel("Tempo");
		SkinTheme skin = SkinTheme.get();
		pitchRowLabel.setForeground(skin.ptcLabelFg);
		tempoRowLabel.setForeground(skin.ptcLabelFg);
		pitchRowLabel.setFont(pitchRowLabel.getFont().deriveFont(Font.BOLD, 9f));
		tempoRowLabel.setFont(tempoRowLabel.getFont().deriveFont(Font.BOLD, 9f));
		pitchTempoPanel.add(pitchRowLabel, "cell 0 0, right");
		pitchTempoPanel.add(tempoRowLabel, "cell 0 1, right");

		// Builds eleven columns per row; column 0 holds the row label, so step index col goes in
		// grid column col + 1, e.g. step +3 (index 8) lands in column 9.
		for (int col = 0; col < PITCH_TEMPO_STEPS.length; col++) {
			final int step = PITCH_TEMPO_STEPS[col];
			// Positive steps get an explicit plus sign: 3 gives "+3", 0 gives "0", -2 gives "-2".
			String label = (step > 0 ? "+" : "") + step;
			// Pitch row
			JToggleButton pb = makeStepButton(label, step == 0);
			pitchGroup.add(pb); if (step == 0) pb.setSelected(true);
			// The button only sets the slider; stateChanged then sends the value to the engine.
			pb.addActionListener(ev -> pitchSlider.setValue(step));
			pitchTempoPanel.add(pb, "cell " + (col + 1) + " 0, w 20!, h 18!");
			// Tempo row
			JToggleButton tb = makeStepButton(label, step == 0);
			tempoGroup.add(tb); if (step == 0) tb.setSelected(true);
			tb.addActionListener(ev -> tempoSlider.setValue(step));
			pitchTempoPanel.add(tb, "cell " + (col + 1) + " 1, w 20!, h 18!");
		}

		// CDG Offset row (row 2)
		JLabel cdgRowLabel = new JLabel("CDG");
		cdgRowLabel.setForeground(SkinTheme.get().ptcLabelFg);
		cdgRowLabel.setFont(cdgRowLabel.getFont().deriveFont(Font.BOLD, 9f));
		pitchTempoPanel.add(cdgRowLabel, "cell 0 2, right");

		for (int col = 0; col < CDG_OFFSET_STEPS.length; col++) {
			final int step = CDG_OFFSET_STEPS[col];
			String label = (step > 0 ? "+" : "") + step;
			JToggleButton cb = makeStepButton(label, step == 0);
			cdgOffsetGroup.add(cb); if (step == 0) cb.setSelected(true);
			// Step times 100 ms, e.g. step -2 gives -200 ms; the value goes to the slider, the
			// field and the engine's CDG player.
			cb.addActionListener(ev -> {
				int ms = step * CDG_STEP_MS;
				cdgOffsetSlider.setValue(ms);
				cdgOffset = ms;
				if (playerEngine != null) {
					playerEngine.cdgp.cdgOffset = ms;
				}
			});
			pitchTempoPanel.add(cb, "cell " + (col + 1) + " 2, w 20!, h 18!");
		}

		// Keep CDG offset slider wired as secondary input
		cdgOffsetSlider.addChangeListener(this);
		cdgOffsetSlider.setValue(200);
		// Marks the 0 ms button as selected at startup.
		selectStepButton(cdgOffsetGroup, 0);

		// Add change listener for the volume bar
		volumeBar.addChangeListener(new VolumeBarListener());
		volumeBar.setBackground(SkinTheme.get().panelBg);
		volumeBar.setForeground(SkinTheme.get().vfdOn);
		volumeBar.setPaintTicks(false);
		volumeBar.setToolTipText("Volume");

		// Add the buttons to the control panel
		controlPanel.add(prevButton);
		controlPanel.add(playButton);
		controlPanel.add(stopButton);
		controlPanel.add(pauseButton);
		controlPanel.add(forwardButton);
		controlPanel.setBackground(SkinTheme.get().panelBg);

		// Starts with no transport button highlighted.
		this.stopButton();

		// Shows two right-aligned lines; the hint panel starts hidden.
		addSongsHintLabel.setText("<html><div style='text-align:right;'>Add songs to library<br>Drag karaoke files here or click blank space</div></html>");
		addSongsHintLabel.setForeground(new Color(160, 160, 160));
		addSongsHintLabel.setFont(new Font(Font.DIALOG, Font.PLAIN, 11));
		addSongsHintPanel.setOpaque(false);
		addSongsHintPanel.add(addSongsHintLabel, BorderLayout.EAST);
		addSongsHintPanel.setVisible(false);

		// Start a timer to poll the time
		pollTimer = new Timer(200, new MyTimerListener());
		pollTimer.start();
	}

	/**
	 * Builds the hint label's HTML from plain text: null or blank text gives the default two
	 * lines, and CRLF and lone CR become line breaks.
	 */
	public void showAddSongsLibraryHint(String msg) {
		String display = msg;
		if (display == null || display.trim().length() == 0) {
			display = "Add songs to library\nDrag karaoke files here or click blank space";
		}
		display = display.replace("\r\n", "\n").replace("\r", "\n");
		String[] lines = display.split("\n");
		StringBuilder sb = new StringBuilder("<html><div style='text-align:right;'>");
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) sb.append("<br>");
			// Escapes & before < and > so the entities made by the later replaces are not escaped
			// twice; "A\r\nB<1>" becomes "A<br>B&lt;1&gt;".
			sb.append(lines[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		sb.append("</div></html>");
		addSongsHintLabel.setText(sb.toString());
		// The hint panel stays hidden; only the label text is updated
		addSongsHintPanel.setVisible(false);
	}

	public void hideAddSongsLibraryHint() {
		addSongsHintPanel.setVisible(false);
	}

	@Override
	public void stateChanged(ChangeEvent evt) {
		Object source = evt.getSource();
		if (source == pitchSlider && playerEngine != null) {
			totalPitchDelta = pitchSlider.getValue();
			// Selection is driven by button clicks - no need to re-select from external slider changes
			pitchLabel.setText("<html><FONT COLOR=#4169E1>Pitch: "+((totalPitchDelta >= 1) ? "+" : "")+totalPitchDelta+"</FONT></html>");
			playerEngine.setPitch(totalPitchDelta);
		}
		if (source == tempoSlider && playerEngine != null) {
			totalTempoDelta = tempoSlider.getValue();
			// Selection is driven by button clicks - no need to re-select from external slider changes
			tempoLabel.setText("<html><FONT COLOR=#4169E1>Tempo: "+((totalTempoDelta >= 1) ? "+" : "")+totalTempoDelta+"</FONT></html>");
			// The engine takes tempo as a whole number, so the float is cast back.
			playerEngine.setTempo((int) totalTempoDelta);
		}
		if (source == cdgOffsetSlider && playerEngine != null) {
			cdgOffset = cdgOffsetSlider.getValue();
			// Selection is driven by button clicks - no need to re-select from external slider changes
			cdgOffsetLabel.setText("<html><FONT COLOR=#4169E1>CDG Offset: " + cdgOffset + "</FONT></html>");
			playerEngine.cdgp.cdgOffset = cdgOffset;
		}
	}

	/**
	 * Maps the case-insensitive words PLAY, PAUSE, STOP, SKIP and RESTART to a fake click on the
	 * matching button; any other word does nothing.
	 */
	public void externalRequest(String request ) {
		if (request.equalsIgnoreCase("PLAY")) {
			// The id 1001 is ActionEvent.ACTION_PERFORMED, the same id a real button click uses.
			this.actionPerformed(new ActionEvent(playButton, 1001, ""));
		}
		if (request.equalsIgnoreCase("PAUSE")) {
			this.actionPerformed(new ActionEvent(pauseButton, 1001, ""));
		}
		if (request.equalsIgnoreCase("STOP")) {
			this.actionPerformed(new ActionEvent(stopButton, 1001, ""));
		}
		if (request.equalsIgnoreCase("SKIP")) {
			this.actionPerformed(new ActionEvent(forwardButton, 1001, ""));
		}
		if (request.equalsIgnoreCase("RESTART")) {
			this.actionPerformed(new ActionEvent(prevButton, 1001, ""));
		}

	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		showPos();
		Object source = evt.getSource();
		if (source == prevButton) {
			if (playerEngine != null) {
				playerEngine.previousTrack();
			}
		} else if (source == stopButton) {
			// Stops playback and crossfade, then asks the playlist to undo its last "played" mark.
			externalRequestStopPlay();
			if (pe != null)
				pe.revertLastPlayed();

			// Clear the NOW SINGING display when stopping via the stop button
			Main.updateNowSingingLabel(null);
		} else if (source == playButton) {
			if (playerEngine != null) {
				// Play has three cases: idle takes the next queued song, paused resumes in place,
				// and playing does nothing.
				if (!playerEngine.isPlaying() && !playerEngine.isPaused) {
					// Not playing — pick up the next queued song
					getNextSong();
				} else if (playerEngine.isPaused) {
					// Paused — resume in place
					System.out.println("Resume from pause");
					playerEngine.startPlayer();
					CrossfadeLogger.log("PlayerGUI PLAY/RESUME button - smartCrossfade.onKaraokeResume()");
					smartCrossfade.onKaraokeResume();
				}
				// If already playing: do nothing
			}
		} else if (source == pauseButton) {
			if (playerEngine != null) {
				// The crossfade only starts if the engine reports paused after the call.
				playerEngine.pausePlayer();
				// If we just paused, trigger smart crossfade
				if (playerEngine.isPaused) {
					CrossfadeLogger.log("PlayerGUI PAUSE button - smartCrossfade.onKaraokeEnd()");
					smartCrossfade.onKaraokeEnd();
				}
			}
		} else if (source == forwardButton) {
			if (playerEngine != null) {
				// Skip stops the current song first so plugins and crossfade see it end, then
				// loads the next song.
				if (playerEngine.isPlaying()) {
					externalRequestStopPlay();
				}
				getNextSong();
			}
		}
	}

	/**
	 * Stops the engine before loading; on success it syncs sliders and step buttons to the song's
	 * pitch and tempo and sizes the progress bar to the song length in seconds.
	 */
	private boolean loadSong(File fn, int pitch, int tempo) {

		playerEngine.stopPlayer();
		boolean success = playerEngine.loadSong(fn, pitch, tempo);
		if (success) {
			tempoSlider.setValue(tempo);
			pitchSlider.setValue(pitch);
			selectStepButton(pitchGroup, pitch);
			// selectStepButton clamps, so tempo 12 selects the +5 button while the slider keeps
			// 12.
			selectStepButton(tempoGroup, tempo);
			// Range starts at 5 rather than 0; showPos sets the value as maximum minus seconds
			// left.
			progressBar.setMinimum(5);
			progressBar.setMaximum(playerEngine.getSongLength());
		}
		return success;

	}

	/**
	 * Public entry for starting a given file with a pitch and tempo; returns whether it loaded.
	 */
	public boolean externalRequestSongPlay(File fn, int pitch, int tempo) {
		boolean success;

		success = playSong(fn, pitch, tempo);
		return success;
	}

	/**
	 * Time of the last stop request, used to drop repeat crossfade triggers within 200 ms.
	 */
	private long lastStopPlayMs = 0;

	/**
	 * Tells plugins the song ended, stops any video, notifies crossfade at most once per burst,
	 * then stops the engine.
	 */
	public void externalRequestStopPlay() {
		// Notify plugins that the song has ended
		PluginLoader.notifySongEnded();

		// Stop music video if playing
		CDGDisplay1.stopMusicVideo();

		// Debounce: pause/stop may both fire — only trigger once
		long now = System.currentTimeMillis();
		// E.g. a stop at 1000 ms and a pause at 1150 ms are 150 ms apart, so the second skips
		// onKaraokeEnd; the stamp moves on every call, so a steady burst keeps being skipped.
		if (now - lastStopPlayMs > 200) {
			CrossfadeLogger.log("PlayerGUI externalRequestStopPlay() - smartCrossfade.onKaraokeEnd()");
			smartCrossfade.onKaraokeEnd();
		} else {
			CrossfadeLogger.log("PlayerGUI externalRequestStopPlay() debounced (" + (now - lastStopPlayMs) + "ms)");
		}
		lastStopPlayMs = now;

		if (playerEngine != null) {
			playerEngine.stopPlayer();
		}
	}

	public boolean isPlaying() {
		if (playerEngine != null) {
			if (playerEngine.isPlaying()) return true;
		}
		return false;
	}

	public boolean isPaused() {
		if (playerEngine != null) {
			if(playerEngine.isPaused) return true;
		}
		return false;
	}

	/**
	 * Loads the file, applies the global tempo change, and on success starts playback and sends
	 * plugin, EQ, video, crossfade and now-singing updates; on failure it clears the button
	 * highlights.
	 */
	private boolean playSong(File fn, int pitch, int tempo) {
		boolean success = false;

		// Stop any currently playing music video before loading new song
		CDGDisplay1.stopMusicVideo();

		success = loadSong(fn, pitch, tempo);
		// The global change is added after loadSong, so these slider settings replace the ones
		// loadSong made, even if loading failed; tempo 2 with a global change of 4 gives slider 6
		// and the +5 button.
		tempo += KaraokeConfigPane.GLOBAL_TEMP_ADJ;
		tempoSlider.setValue(tempo);
		pitchSlider.setValue(pitch);
		selectStepButton(pitchGroup, pitch);
		selectStepButton(tempoGroup, tempo);

		// If the file was loaded, start playback
		if (success) {

			// Notify plugins that a song has started
			if (pe != null && pe.lastEntryPlayed != null) {
				PlaybackEvent pbEvent = new PlaybackEvent(
						pe.lastEntryPlayed.karaokeSingerName,
						pe.lastEntryPlayed.songTitle,
						pe.lastEntryPlayed.songHash);
				pbEvent.setSingerHash(pe.lastEntryPlayed.singerHash);
				pbEvent.setSongPath(pe.lastEntryPlayed.songPath);
				pbEvent.setSongFilename(pe.lastEntryPlayed.songFileName);
				pbEvent.setSongLength(pe.lastEntryPlayed.songLength);
				pbEvent.setPitchTweak(pe.lastEntryPlayed.pitchTweak);
				pbEvent.setTempoTweak(pe.lastEntryPlayed.speedTweak);
				PluginLoader.notifySongStarted(pbEvent);

				// Select the EQ settings for the song; filler songs are keyed by a hex hash
				if (pe.lastEntryPlayed.isFiller) {
					// Filler EQ keys are the unsigned 32-bit string hash as eight hex digits, from
					// the song hash or else the lower-cased path; a hash code of -1 gives
					// "ffffffff".
					String fillerHash = String.format("%08x",
							pe.lastEntryPlayed.songHash != null ? pe.lastEntryPlayed.songHash.hashCode() & 0xFFFFFFFFL : (long) pe.lastEntryPlayed.songPath.toLowerCase().hashCode() & 0xFFFFFFFFL);
					if (Main.fillerEqPanel != null) Main.fillerEqPanel.setCurrentSong(fillerHash);
				} else {
					if (Main.eqPanel != null) Main.eqPanel.setCurrentSong(pe.lastEntryPlayed.songHash);
				}

				// Check for cached music video for this song
				if (!pe.lastEntryPlayed.isFiller) {
					File mvFile = PluginLoader
							.getVideoForSong(pe.lastEntryPlayed.songHash);
					if (mvFile != null) {
						System.out.println("[MusicVideo] Playing cached video for: "
								+ pe.lastEntryPlayed.songTitle);
						final float dim = 0.5f; // Default 50% brightness
						final java.io.File videoFile = mvFile;
						// The supplier gives elapsed seconds as length minus time left, and 0 when
						// time left is negative, so the video follows the audio.
						CDGDisplay1.startMusicVideo(videoFile, () -> {
							int tl = playerEngine.getTimeLeft();
							if (tl < 0) return 0.0;
							int total = playerEngine.getSongLength();
							return Math.max(0, total - tl);
						}, dim);
					}
				}
			}

			CrossfadeLogger.log("PlayerGUI playSong() success - smartCrossfade.onKaraokeStart()");
			smartCrossfade.onKaraokeStart();

			playButton();
			// Volume, pitch and tempo are set again after start so the running player uses the
			// current controls.
			playerEngine.startPlayer();
			playerEngine.setVolume(volumeBar.getValue());
			playerEngine.setPitch(pitch);
			playerEngine.setTempo(tempo);
			setScrollEntries(pe.getScrollEntries());

			// Update the Now Singing label with singer and song title
			if (pe != null) {
				Main.updateNowSingingLabel("Now Singing: " + pe.lastEntryPlayed.karaokeSingerName + " - " + pe.lastEntryPlayed.songTitle);

				// Pre-fetch: notify plugins about the next song in the playlist
				try {
					java.util.List<PlaylistEntry> pl = pe.getCurrentPlaylist();
					// Only the entry right after the current one is announced, and only if it is
					// unplayed and not filler; any error is logged and ignored.
					int nextIdx = pe.lastEntryIndex + 1;
					if (pl != null && nextIdx < pl.size()) {
						PlaylistEntry next = pl.get(nextIdx);
						if (!next.played && !next.isFiller) {
							PlaybackEvent nextEvent =
									new PlaybackEvent(
											next.karaokeSingerName, next.songTitle, next.songHash);
							PluginLoader.notifyNextSongPrefetch(nextEvent);
						}
					}
				} catch (Exception ignored) {
					System.err.println("[WARN] Caught " + ignored.getMessage());
				}
			} else {
				Main.updateNowSingingLabel(null);
			}

		} else { // This means if the file was not loaded
			stopButton();
		}

		return success;

	}

	/**
	 * Asks the playlist for the next song (argument -1) and passes its file, pitch and tempo to
	 * the playlist's playSong; returns whether a song was found.
	 */
	private boolean getNextSong(){
		SongFile sf = pe.getNextSong(-1);
		if (sf != null){
			pe.playSong(sf.file, sf.pitch, sf.tempo, false);
		}
		return sf != null;
	}


	public void setScrollText(String scrollText) {
		CDGDisplay1.setScrollText(scrollText);
	}


	public void setScrollEntries(List<ScrollEntry> entries) {
	    CDGDisplay1.setScrollEntries(entries);
	}

	/**
	 * Runs on each timer tick and each button click; time is seconds left, so the bar value is
	 * maximum minus time.
	 */
	private void showPos() {


		if (playerEngine != null) {
			int time = playerEngine.getTimeLeft();
			progressBar.setValue(progressBar.getMaximum() - time);

			// Update waveform playhead
			int sl = playerEngine.getSongLength();
			if (sl > 0) {
				double currentMs = playerEngine.bassPlayer.getCurrentTime();
				if (currentMs >= 0) {
					// Position as a fraction of the song: 90000 ms into a 180 s song gives 0.5;
					// values are clamped to 0..1.
					float pos = (float)(currentMs / 1000.0 / (double)sl);
					pos = Math.max(0f, Math.min(1f, pos));
					waveformPanel.setPosition(pos);
					if (Main.kjMiniWave != null) Main.kjMiniWave.setPosition(pos);
				}
			}

			// Integer division comes first, so 125 s gives minute 2 and second 5, shown as
			// "-2:05".
			int min = (int) Math.floor(time/60);
			int sec = time % 60;
			String minSt = Integer.toString(min);
			if (sec < 0)
				sec = 0;

			String secSt;

			if (sec < 10) {
				secSt = "0" + Integer.toString(sec);
			} else {
				secSt = Integer.toString(sec);
			}

			String timeRemaining;

			// At under one second a space replaces the minus sign; -30 s gives minute 0, second
			// clamped to 0, shown as " 0:00".
			if (time < 1) {
				timeRemaining = " " + minSt + ":" + secSt;
			} else {
				timeRemaining = "-" + minSt + ":" + secSt;
			}

			if (vfdTimer.isShowingElapsed()) {
				// Elapsed mode shows length minus time left, never below 0, e.g. 180 - 125 = 55
				// gives "+0:55".
				int elapsed = playerEngine.getSongLength() - time;
				if (elapsed < 0) elapsed = 0;
				int eMin = elapsed / 60;
				int eSec = elapsed % 60;
				String eSecSt = eSec < 10 ? "0" + eSec : Integer.toString(eSec);
				vfdTimer.setTime("+" + eMin + ":" + eSecSt);
			} else {
				vfdTimer.setTime(timeRemaining);
			}
			CDGDisplay1.setTimeLeftText(timeRemaining, time);
		} else {
			// With no engine the displays reset to zero and polling stops.
			progressBar.setValue(0);
			vfdTimer.setTime("0:00");
			CDGDisplay1.setTimeLeftText(" 0:00 ");
			waveformPanel.reset();
			pollTimer.stop();
		}

		// OSC Message Construction
		if (NetworkConfigPane.OSC_ENABLED) {

			// The sender is made lazily from the first address and port; an unparsable port
			// becomes 0.
			if (Main.oscSender == null) {
				if (NetworkConfigPane.OSC_SEND_IP_ADDRESS1 != null &&
						NetworkConfigPane.OSC_SEND_PORT1 != null) {
					Main.oscSender = new OSCSender(NetworkConfigPane.OSC_SEND_IP_ADDRESS1,
							safeParseInt(NetworkConfigPane.OSC_SEND_PORT1));
				}
			}

			if (Main.oscSender != null) {
				Object oa[] = new Object[1];
				Object ob[] = new Object[1];

				oa[0] = playerEngine.getTimeLeft();
				ob[0] = playerEngine.getSongLength() - playerEngine.getTimeLeft();

				Main.oscSender.sendOSCMessage(NetworkConfigPane.OSC_TIME_LEFT_MESSAGE, oa);
				Main.oscSender.sendOSCMessage(NetworkConfigPane.OSC_TIME_PLAYED_MESSAGE, ob);

				Object oc[] = new Object[1];
				// Tells OSC listeners to play filler ("TRUE") only when the engine is neither
				// playing nor paused.
				if (!isPlaying() && !isPaused()) {
					oc[0] = "TRUE";
					Main.oscSender.sendOSCMessage(NetworkConfigPane.OSC_PLAY_FILLER_NOW, oc);
				} else {
					oc[0] = "FALSE";
					Main.oscSender.sendOSCMessage(NetworkConfigPane.OSC_PLAY_FILLER_NOW, oc);
				}
			}
		}

	}

	/**
	 * End-of-song path: crossfade, plugins and video are told first, then the next song starts
	 * unless stopping between songs is set.
	 */
	public void playerEOF() {
		CrossfadeLogger.log("PlayerGUI playerEOF() - delegating to SmartCrossfade.onSongEnd()");
		smartCrossfade.onKaraokeEnd();
		PluginLoader.notifySongEnded();
		CDGDisplay1.stopMusicVideo();
		// Advance to the next song unless configured to stop between songs
		if (playerEngine != null && !KaraokeConfigPane.STOP_BETWEEN_SONGS) {
			getNextSong();
		}
	}

	/**
	 * Returns 0 for any parse failure, including null or non-numeric text.
	 */
	private int safeParseInt(String s) {
		int i = 0;
		try {
			i = Integer.parseInt(s);
		} catch (Exception e) {
			i = 0;
		}
		return i;
	}

	/**
	 * Jumps the progress bar to the clicked point on press and consumes click events.
	 */
	public class ProgressBarListener implements MouseListener {

		public void mouseClicked(MouseEvent me) {
			me.consume();
		}

		public void mouseEntered(MouseEvent me) {
		}

		public void mouseExited(MouseEvent me) {
		}

		public void mousePressed(MouseEvent me) {
			double dval = 0;
			// Integer math maps x across the range: min 5, max 185, width 360 and x 180 give 5 +
			// 180*180/360 = 95; the next showPos tick resets the bar from the engine.
			progressBar.setValue(progressBar.getMinimum() + ((progressBar.getMaximum() - progressBar.getMinimum()) *me.getX()) / progressBar.getWidth());
		}

		public void mouseReleased(MouseEvent me) {

		}

		public void mouseDragged(MouseEvent me) {

		}

	}
	public class VolumeBarListener implements ChangeListener {

		/**
		 * Sends the new volume to the engine, updates the label and sends it over OSC if a sender
		 * exists; it does nothing while playerEngine is null.
		 */
		public void stateChanged(ChangeEvent e) {
			int vol = volumeBar.getValue();
			int blue = 0;
			if (playerEngine!=null) {
				playerEngine.setVolume(vol);
				if (vol+25 <= 50) {
					blue = vol * 2;
				} else {
					blue = 200 - (vol *2);
				}
				volumeLabel.setText("<html><FONT COLOR=#4169E1>Volume: " + volumeBar.getValue()+"</FONT></html>");

				// OSC Message Construction
				Object oa[] = new Object[1];
				oa[0] = volumeBar.getValue();
				if (Main.oscSender != null) Main.oscSender.sendOSCMessage(NetworkConfigPane.OSC_VOLUME_MESSAGE, oa);
			}
		}
	}

	/**
	 * Timer handler; its first tick sets the volume bar to the configured music volume, which
	 * fires VolumeBarListener and reaches the engine.
	 */
	private class MyTimerListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if (startup) {
				volumeBar.setValue(KaraokeConfigPane.KARAOKE_MUSIC_VOLUME);
				startup = false;
			}

			showPos();
		}

	}

	public void run() {


	}

	// Fill the panel with the skin background instead of the image
	protected void paintComponent(Graphics g) {
		g.setColor(SkinTheme.get().panelBg);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	/**
	 * Small step button for the pitch, tempo and CDG rows.
	 * Painted with SkinTheme's ptcBtn* palette.
	 */
	private JToggleButton makeStepButton(String label, boolean isZero) {
		// Force field init before anything else
		SkinTheme.get();
		// Custom painting from the current skin and selection state
		JToggleButton btn = new JToggleButton(label) {
			// Paints the step button from the current skin: raised bevel when unselected, inverted
			// when selected, and its own background for the zero step.
			@Override protected void paintComponent(Graphics g0) {
				// Paints on a copy of the graphics, disposed at the end, so color and font changes
				// don't spread to other painting.
				Graphics2D g = (Graphics2D) g0.create();
				SkinTheme s = SkinTheme.get();
				int w = getWidth(), h = getHeight();
				boolean sel = isSelected();
				// Background
				g.setColor(sel ? s.ptcBtnSelBg : (isZero ? s.ptcBtnZeroBg : s.ptcBtnBg));
				g.fillRect(0, 0, w, h);
				// 3D bevel
				if (!sel) {
					g.setColor(new Color(255, 255, 255, 40));
					g.drawLine(1, 0, w - 2, 0); g.drawLine(0, 1, 0, h - 2);
					g.setColor(new Color(0, 0, 0, 60));
					g.drawLine(1, h - 1, w - 2, h - 1); g.drawLine(w - 1, 1, w - 1, h - 2);
				} else {
					// Inverted bevel — pressed-in look
					g.setColor(new Color(0, 0, 0, 60));
					g.drawLine(1, 0, w - 2, 0); g.drawLine(0, 1, 0, h - 2);
					g.setColor(new Color(255, 255, 255, 40));
					g.drawLine(1, h - 1, w - 2, h - 1); g.drawLine(w - 1, 1, w - 1, h - 2);
				}
				// Border
				g.setColor(s.ptcBtnBd);
				g.drawRect(0, 0, w - 1, h - 1);
				// Text
				g.setColor(sel ? s.ptcBtnSelFg : s.ptcBtnFg);
				g.setFont(getFont());
				FontMetrics fm = g.getFontMetrics();
				String t = getText();
				// Centers the text: width 20 and text width 8 give x 6; height 18 and ascent 8
				// give baseline 13 - 2 = 11.
				g.drawString(t, (w - fm.stringWidth(t)) / 2,
						(h + fm.getAscent()) / 2 - 2);
				g.dispose();
			}
		};
		// Turns off the look-and-feel's border, fill and focus painting so only the custom paint
		// shows.
		btn.setFont(new Font("SansSerif", Font.PLAIN, 8));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setFocusPainted(false);
		btn.setBorderPainted(false);
		btn.setContentAreaFilled(false);
		btn.setOpaque(false);
		return btn;
	}

	/** Selects the button whose step matches value, clamped to the step range. */
	private void selectStepButton(ButtonGroup group, int value) {
		// The CDG group uses its own step table; the pitch and tempo groups share one.
		int[] steps = (group == cdgOffsetGroup) ? CDG_OFFSET_STEPS : PITCH_TEMPO_STEPS;
		int clamped = Math.max(steps[0], Math.min(steps[steps.length - 1], value));
		// Works by position: buttons were added to each group in step order, so the i-th button
		// matches steps[i]; 7 is clamped to 5 and selects the last button.
		Enumeration<AbstractButton> btns = group.getElements();
		int i = 0;
		while (btns.hasMoreElements()) {
			AbstractButton btn = btns.nextElement();
			if (i < steps.length && steps[i] == clamped) { btn.setSelected(true); break; }
			i++;
		}
	}

	/**
	 * Highlights only Play; pauseButton highlights only Pause, and stopButton and noButton clear
	 * all three.
	 */
	public void playButton() {
		playButton.setHighlight(true);
		pauseButton.setHighlight(false);
		stopButton.setHighlight(false);
	}

	public void stopButton() {
		playButton.setHighlight(false);
		pauseButton.setHighlight(false);
		stopButton.setHighlight(false);
	}

	public void previousButton() {
	}

	public void nextButton() {
	}

	public void pauseButton() {
		playButton.setHighlight(false);
		pauseButton.setHighlight(true);
		stopButton.setHighlight(false);
	}

	public void noButton() {
		playButton.setHighlight(false);
		pauseButton.setHighlight(false);
		stopButton.setHighlight(false);
	}

	/**
	 * Returns a fully transparent x by y icon for a null URL, otherwise the image smooth-scaled to
	 * x by y.
	 */
	public ImageIcon scaledImageIcon(URL imgName, int x, int y) {
		// Check if the image source is missing
		if (imgName == null) {
			// Create a blank image as a transparent placeholder
			BufferedImage placeholder = new BufferedImage(x, y, BufferedImage.TYPE_INT_ARGB);
			return new ImageIcon(placeholder);
		}

		// Load the original image
		ImageIcon originalIcon = new ImageIcon(imgName);
		Image originalImage = originalIcon.getImage();

		// Scale the image to the target width and height
		Image scaledImage = originalImage.getScaledInstance(x, y, Image.SCALE_SMOOTH);

		// Return a new ImageIcon with the scaled image
		ImageIcon scaledIcon = new ImageIcon(scaledImage);
		return scaledIcon;
	}

	/**
	 * Slider UI that draws the thumb as a 5 by 20 blue bar at the thumb's top-left and draws no
	 * track.
	 */
	class slUI extends BasicSliderUI {

		Image im;

		public slUI(JSlider js) {

			super(js);
		}

		public void paintThumb(Graphics g) {

			Rectangle thumb = thumbRect;
			g.setColor(java.awt.Color.BLUE);
			g.fillRect(thumb.x, thumb.y, 5, 20);
		}

		public void paintTrack(Graphics g) {

			Graphics2D g2d = (Graphics2D) g;
			Rectangle r = trackRect;
			slider.getVisibleRect();
		}
	}

	/**
	 * Slider used as the song progress bar, with ticks every 20 and 5 units and the custom thumb
	 * UI.
	 */
	public class ProgressBar extends JSlider {

		public ProgressBar(int type, int min, int max, int start) {

			super(type, min, max, start);
			setMajorTickSpacing(20);
			setMinorTickSpacing(5);
			setPaintTicks(true);
			setUI(new slUI(this));
		}
	}

	/**
	 * Connects the playlist used by play, skip, stop and end-of-song handling.
	 */
	public void registerPlaylistEngine(PlaylistEngine pe) {

		this.pe = pe;
	}

}
