/*
 * Plays CD+G karaoke graphics in a borderless external window, kept in step with an audio player,
 * and feeds a smaller preview mirror. loadCdgFile reads the instruction chunks,
 * notifySoundPlayerStateChange starts, pauses or stops a Swing timer, and each tick decodes a
 * batch of chunks into the pixel buffer of externalLyrics and then retunes the timer delay against
 * the player's clock. A second timer, firing every 66 ms, copies one of three images onto JavaFX
 * image views: that pixel buffer, a pushed video frame, or a frame composited with a music video
 * on a background thread. When JavaFX could not start, it copies the buffer onto internalLyrics
 * instead. The placement of the "Up Next" scroller, the countdown banner and a floating QR code is
 * rebuilt from shared scroller config. Window geometry and toggles persist in a properties file.
 */
package FensaLix.CDG.Player;

import DrabeRel.Main;
import DrabeRel.Utils.JFrameBorderless;
import DrabeRel.Utils.ScrollText;

import FensaLix.BassPlayer;
import FensaLix.CDG.CommandProcessors.BorderPreset;
import FensaLix.CDG.CommandProcessors.ColorTable;
import FensaLix.CDG.CommandProcessors.MemoryPreset;
import FensaLix.CDG.CommandProcessors.ScrollCopy;
import FensaLix.CDG.CommandProcessors.ScrollPreset;
import FensaLix.CDG.CommandProcessors.TileBlock;
import FensaLix.CDG.DisplayPanel.ImagePanel;
import FensaLix.CDG.IO.DataChunkReader;
import FensaLix.CDG.IO.FileIOProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.image.WritableImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Its state is shared by three threads: the Swing event thread (timers, menus, layout), the JavaFX
 * thread (every change to an ImageView or MediaView goes through Platform.runLater), and the
 * music-video compositing thread. This is why the fields that cross threads are volatile.
 */
public class CDGPlaybackWindow implements ActionListener, Runnable
{
	/**
	 * Reason codes for notifySoundPlayerStateChange. Each value selects exactly one branch there.
	 */
	static final int PLAYING_FROM_START = 0;
	static final int RESUME_PLAYING_AFTER_PAUSE = 1;
	static final int PAUSED = 2;
	static final int STOPPED = 3;
	static final int END_OF_RESOURCE = 4;
	static final int SKIP_TO_POSITION = 5;

	/**
	 * Read by mouseDragged together with pressed.
	 */
	Point location;
	MouseEvent pressed;

	boolean resizing = false;
	/**
	 * Holds the press coordinates recorded by MyMouseAdapter.
	 */
	Point point = new Point();

	/**
	 * In milliseconds: the player's current time plus cdgOffset, recomputed on every playback
	 * tick.
	 */
	private double currentMP3PlaybackPosition; //the true playback position...
	/**
	 * The position at which the last drift correction ran. Resetting it to 0 makes the next tick
	 * run the correction as soon as the position passes 200 ms.
	 */
	private double lastMP3PlaybackPosition = 0;

	private boolean isResisable; // do we have a resizable frame?

	BassPlayer player;

	/**
	 * Created anew by each startTimedPlay and stays null until the first play, which is why stop
	 * and restart calls check it. Its delay is rewritten on every tick.
	 */
	private javax.swing.Timer timer; // the code driver

	/**
	 * Row n falls due at n × 3.33333 ms, so 300 rows make one second. Seeking converts a time to a
	 * row with the inverse division.
	 */
	private int currentRowFromCDG; // the place of the next row to get read from CDGData

	/**
	 * Null until loadCdgFile succeeds. seekCdgToMs checks for null, but playCdgInstruction and
	 * initCDGPlayback expect it to be set.
	 */
	private DataChunkReader[] cdgDataChunksArray;

	/**
	 * A single 16-entry palette: the low colour table fills slots 0–7 and the high table fills
	 * slots 8–15. The same array is handed to both lyric panels.
	 */
	private Color[] colormap = new Color[16];
	/**
	 * The area touched by the last tile draw, passed on so the panel can repaint only that part.
	 */
	private Rectangle damagedRectangle;
	/**
	 * Every CDG instruction writes into this panel's pixel buffer. The JavaFX views, the
	 * compositor and internalLyrics all copy from it.
	 */
	public ImagePanel externalLyrics = new ImagePanel();
	/**
	 * Receives colour tables from playCdgInstruction. It receives pixels only through the Swing
	 * fallback branch of the 66 ms sync timer.
	 */
	public ImagePanel internalLyrics = new ImagePanel();

	private ScrollText scrollText;

	/**
	 * The external display window. Its windowedMode and oldPos/oldWidth fields are read when
	 * preferences are saved and when the popup menu is built.
	 */
	public JFrameBorderless external = new JFrameBorderless(true, null);

	// ===== Video Mode =====
	private volatile boolean videoMode = false;
	/**
	 * Written by displayVideoFrame from any thread; read by both video panels and by the sync
	 * timer. Setting it to null blanks the Swing video panels.
	 */
	private volatile BufferedImage videoFrame;
	/**
	 * Used as the main content only when JavaFX is unavailable and video mode is on.
	 */
	private final VideoOverlayPanel videoOverlay = new VideoOverlayPanel();
	private final VideoPreviewPanel videoPreview = new VideoPreviewPanel();

	// ===== Unified JavaFX Canvas (cross-platform) =====
	// Both modes render to the same JFXPanel placement — never swaps panels.
	private JFXPanel fxMainPanel;
	/**
	 * Together with fxMainPanel, left null when JavaFX setup fails. Most display methods pick the
	 * Swing path by testing fxMainPanel for null.
	 */
	private JFXPanel fxPreviewPanel;
	/**
	 * The four views below are created on the JavaFX thread during construction and are only
	 * touched inside Platform.runLater. Each null check covers the case where that setup had not
	 * finished or had failed.
	 */
	private javafx.scene.image.ImageView cdgMainView;
	private javafx.scene.image.ImageView cdgPreviewView;
	private javafx.scene.media.MediaView videoMainView;
	private javafx.scene.media.MediaView videoPreviewView;

	// Optional callback notified when the "Keep Aspect Ratio" setting changes.
	private volatile java.util.function.Consumer<Boolean> jfxAspectCallback;

	// ===== Music Video Compositing =====
	private volatile DrabeRel.MusicVideo.MusicVideoFrameSource mvFrameSource;
	private volatile DrabeRel.MusicVideo.CDGVideoCompositor mvCompositor;
	/**
	 * Loop condition of the compositing thread. Clearing it ends the loop at the next iteration.
	 */
	private volatile boolean musicVideoActive = false;
	private volatile java.util.function.DoubleSupplier elapsedSecondsSupplier;
	/**
	 * Reused as one object from frame to frame, so the sync timer keeps setting the same image
	 * instance whose pixels were overwritten.
	 */
	private volatile WritableImage mvCompositedFrame; // JavaFX image of the latest composited frame
	private volatile Thread mvCompositeThread;
	// Preferences
	private boolean showCountdown = true;
	private boolean showUpNext = true;
	/**
	 * Affects the Swing overlay paint and the MediaView preserveRatio. The CDG image views always
	 * stretch to fill.
	 */
	private boolean keepAspect = true;

	// Popup menu
	private javax.swing.JPopupMenu cdgPopup;

	// Scroller placement
	private JPanel scrollPanel = new JPanel();          // contains scrollText, sized by CDG height
	/**
	 * Non-null only after overlay mode has been built once. updateQrFloatOverlay does nothing else
	 * while it is null.
	 */
	private javax.swing.JLayeredPane overlayLayers;      // overlay mode container
	private javax.swing.JPanel qrFloatPanel;         // Native QR code render panel

	private boolean windowedMode = true;
	private boolean cdgFileLoaded = false;
	/**
	 * Set by PAUSED, cleared by resume and by play from start. While it is true, timer ticks
	 * decode nothing.
	 */
	private boolean pausedPlay = false;
	private boolean seeking = false;
	/**
	 * seekMode stops decoding during a scrub. seekPending tells the next PLAYING_FROM_START to
	 * keep the row that seekCdgToMs reached instead of rewinding to 0.
	 */
	private volatile boolean seekMode = false;
	private volatile boolean seekPending = false;

	/**
	 * Starts true, so timer ticks do nothing until a PLAYING_FROM_START notification clears it.
	 */
	private boolean EOF = true;

	/**
	 * Rows decoded per timer tick. With the default of 10, one tick covers 33.3 ms of song.
	 */
	private int cdgBufferSize = 10;

	private DisplayMode userDisplayMode = null;

	private int oldWindowDecorationStyle;

	/**
	 * Preferred full-screen modes, in order: 640×480 at 32, 16 and then 8 bits. A refresh rate of
	 * 0 equals DisplayMode.REFRESH_RATE_UNKNOWN and is not compared.
	 */
	private static DisplayMode[] BEST_DISPLAY_MODES = new DisplayMode[]
	{ new DisplayMode(640, 480, 32, 0), new DisplayMode(640, 480, 16, 0),
			new DisplayMode(640, 480, 8, 0), };

	private GraphicsEnvironment env = GraphicsEnvironment
			.getLocalGraphicsEnvironment();
	private GraphicsDevice myDevice = env.getDefaultScreenDevice();

	private DisplayMode oldDisplayMode = myDevice.getDisplayMode();

	private JMenuItem jMenuItemFullScreenWindow = new JMenuItem();

	private JMenuItem jMenuItemOneX = new JMenuItem();

	private JMenuItem jMenuItemTwoX = new JMenuItem();

	private JMenuItem jMenuItemThreeX = new JMenuItem();

	private int oldPosX;
	private int oldPosY;
	private int oldWidth;
	private int oldHeight;

	@SuppressWarnings("unused")
	private boolean hardwareAcceleratedFullScreenModeSupported = false;

	private JLabel timeLeftLabel = new JLabel(" -0:00 ");

	private JLabel syncLabel = new JLabel();

	private JPanel timeLeftPanel = new JPanel();

	/**
	 * The base tick interval set by loadCdgFile as cdgBufferSize × 3.33. Drift correction nudges
	 * the live delay relative to this value.
	 */
	int delay; // delay in ms between playing one batch of consecutive CDG instructions...

	/**
	 * The number of milliseconds the decoded rows are ahead of the audio; it becomes the next
	 * timer delay.
	 */
	int wait = 0; // ms before the playback resumes

	int oldDelay = 0;
	/**
	 * Holds the shortened delay computed when the CDG falls far behind.
	 */
	int tempDelay = 0;

	/**
	 * Added to the player's time before every comparison, so with 200 the graphics are treated as
	 * due 200 ms earlier and run that much ahead of the audio.
	 */
	public int cdgOffset = 200;

	/**
	 * Builds the window in a fixed order: the JavaFX views first, then the layout, pack, the saved
	 * preferences, and the scroller config. The scroller config step rebuilds the layout, so the
	 * loaded Countdown and Up Next toggles take effect. After that come visibility, optional full
	 * screen, and the sync timer.
	 */
	public CDGPlaybackWindow(boolean isResizable)
	{
		super();  // Call superclass constructor

        this.isResisable = isResizable;

		// ScrollText is also a Runnable and is started on its own named thread.
		Thread myThread = new Thread((scrollText = new ScrollText("Initializing",-1)), "CDG-ScrollText");
		myThread.start();
		scrollPanel.setLayout(new BorderLayout());
		scrollPanel.add(scrollText, BorderLayout.CENTER);
		scrollPanel.setSize(new Dimension(200, (int)scrollPanel.getHeight()));

		scrollPanel.setBackground(Color.BLACK);

		timeLeftLabel.setFont(new Font("monotype", Font.BOLD, 36));
		timeLeftLabel.setForeground(Color.red);
		syncLabel.setFont(new Font("monotype", Font.BOLD, 36));
		syncLabel.setForeground(Color.yellow);

		timeLeftPanel.setLayout(new MigLayout("insets 0, fillx, wrap", "[grow,fill]"));
		timeLeftPanel.add(timeLeftLabel, "growx");
		timeLeftPanel.add(syncLabel, "growx");
		timeLeftPanel.setBackground(Color.BLACK);

		external.setLayout(new MigLayout("fill, insets 0"));
		external.setIconImage(new ImageIcon(Main.class.getResource("images/abc.png")).getImage());
		external.setBackground(Color.BLACK);
		external.registerScrollText(scrollText);

		// Popup context menu on the CDG display area
		cdgPopup = new javax.swing.JPopupMenu();

		javax.swing.JCheckBoxMenuItem alwaysOnTopItem = new javax.swing.JCheckBoxMenuItem("Always on top", false);
		// Each popup toggle saves the preferences at once, so the choice survives a restart.
		alwaysOnTopItem.addActionListener(e -> {
			external.setAlwaysOnTop(alwaysOnTopItem.isSelected());
			savePreferences();
		});

		javax.swing.JCheckBoxMenuItem countdownItem = new javax.swing.JCheckBoxMenuItem("Countdown", showCountdown);
		countdownItem.addActionListener(e -> {
			// The banners are shown or hidden by adding or removing them in rebuildCdgLayout, so a
			// toggle needs a full rebuild rather than a visibility flag.
			showCountdown = countdownItem.isSelected();
			// Rebuild so timeLeftPanel is added/removed; bounds update for switched-on too.
			rebuildCdgLayout();
			savePreferences();
		});

		javax.swing.JCheckBoxMenuItem upNextItem = new javax.swing.JCheckBoxMenuItem("Up Next", showUpNext);
		upNextItem.addActionListener(e -> {
			showUpNext = upNextItem.isSelected();
			rebuildCdgLayout();
			savePreferences();
		});

		javax.swing.JCheckBoxMenuItem keepAspectItem = new javax.swing.JCheckBoxMenuItem("Keep Aspect Ratio", keepAspect);
		keepAspectItem.addActionListener(e -> {
			keepAspect = keepAspectItem.isSelected();
			// The Swing overlay reads keepAspect while painting, so a repaint is enough there. The
			// JavaFX views need their property set on the FX thread.
			videoOverlay.repaint();
			// Update JavaFX preserveRatio on both views (must run on JavaFX thread)
			javafx.application.Platform.runLater(() -> {
				if (videoMainView != null) videoMainView.setPreserveRatio(keepAspect);
				if (videoPreviewView != null) videoPreviewView.setPreserveRatio(keepAspect);
			});
			// Notify the registered aspect-ratio callback.
			java.util.function.Consumer<Boolean> cb = jfxAspectCallback;
			if (cb != null) cb.accept(keepAspect);
			savePreferences();
		});

		cdgPopup.add(alwaysOnTopItem);
		cdgPopup.add(countdownItem);
		cdgPopup.add(upNextItem);
		cdgPopup.add(keepAspectItem);
		javax.swing.JMenu fullscreenMenu = new javax.swing.JMenu("Fullscreen on");
		cdgPopup.add(fullscreenMenu);

		// Dynamically populate fullscreen screen list each time the popup opens
		cdgPopup.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
			@Override public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
				fullscreenMenu.removeAll();
				java.awt.GraphicsDevice[] screens = java.awt.GraphicsEnvironment
						.getLocalGraphicsEnvironment().getScreenDevices();
				for (int i = 0; i < screens.length; i++) {
					final java.awt.GraphicsDevice dev = screens[i];
					java.awt.Rectangle bounds = dev.getDefaultConfiguration().getBounds();
					String label = "Screen " + (i + 1) + " (" + bounds.width + "x" + bounds.height + ")";
					javax.swing.JMenuItem item = new javax.swing.JMenuItem(label);
					item.addActionListener(ev -> {
						external.fullscreenOnDevice(dev);
						savePreferences();
					});
					fullscreenMenu.add(item);
				}
				// "Exit Fullscreen" appears only while the frame is in full screen.
				if (!external.windowedMode) {
					fullscreenMenu.addSeparator();
					javax.swing.JMenuItem exitFs = new javax.swing.JMenuItem("Exit Fullscreen");
					exitFs.addActionListener(ev -> { external.goToWindowedMode(); savePreferences(); });
					fullscreenMenu.add(exitFs);
				}
			}
			@Override public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {}
			@Override public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {}
		});

		// OS-level popup trigger
		externalLyrics.setComponentPopupMenu(cdgPopup);
		videoOverlay.setComponentPopupMenu(cdgPopup);
		scrollPanel.setComponentPopupMenu(cdgPopup);
		timeLeftPanel.setComponentPopupMenu(cdgPopup);

		// Child labels inherit popup from their parent container
		timeLeftLabel.setInheritsPopupMenu(true);
		syncLabel.setInheritsPopupMenu(true);
		if (scrollText instanceof javax.swing.JComponent) {
			((javax.swing.JComponent) scrollText).setInheritsPopupMenu(true);
		}

		// Initialize JavaFX unified canvas (both windowed and fullscreen modes)
		// One JFXPanel for main display, one for preview. Never swapped in the container.
		// Within the JFXPanel, views are toggled for CDG vs video rendering.
		try {
			// Called before any JFXPanel is created. An exception from it or from the panel
			// constructors lands in the catch below and leaves the Swing fallback in place.
			DrabeRel.JavaFXMedia.JavaFXMediaBackend.get();
			fxMainPanel = new JFXPanel();
			fxMainPanel.setBackground(Color.BLACK);
			fxMainPanel.setComponentPopupMenu(cdgPopup);

			fxPreviewPanel = new JFXPanel();
			fxPreviewPanel.setBackground(Color.BLACK);

			// The scene graph has to be built on the JavaFX thread, and rebuildCdgLayout must not
			// run before the panels have scenes, so the constructor blocks on this latch.
			java.util.concurrent.CountDownLatch fxReady = new java.util.concurrent.CountDownLatch(1);
			Platform.runLater(() -> {
				try {
					// Main display
					cdgMainView = new javafx.scene.image.ImageView();
					// The CDG image is stretched to the full panel. Only the video views follow
					// the Keep Aspect Ratio option.
					cdgMainView.setPreserveRatio(false);
					cdgMainView.setSmooth(true);
					videoMainView = new javafx.scene.media.MediaView();
					videoMainView.setPreserveRatio(keepAspect);
					videoMainView.setSmooth(true);
					// The video view stays hidden until enterVideoMode(MediaPlayer) swaps
					// visibility. Both views sit in one StackPane, so switching never replaces a
					// panel.
					videoMainView.setVisible(false);
					javafx.scene.layout.StackPane mainRoot = new javafx.scene.layout.StackPane(
							cdgMainView, videoMainView);
					mainRoot.setStyle("-fx-background-color: black;");
					mainRoot.setAlignment(javafx.geometry.Pos.CENTER);
					javafx.scene.Scene mainScene = new javafx.scene.Scene(mainRoot, javafx.scene.paint.Color.BLACK);
					// Binding fit sizes to the scene size makes the views follow every resize of
					// the JFXPanel without extra listeners.
					cdgMainView.fitWidthProperty().bind(mainScene.widthProperty());
					cdgMainView.fitHeightProperty().bind(mainScene.heightProperty());
					videoMainView.fitWidthProperty().bind(mainScene.widthProperty());
					videoMainView.fitHeightProperty().bind(mainScene.heightProperty());
					fxMainPanel.setScene(mainScene);

					// Preview display
					cdgPreviewView = new javafx.scene.image.ImageView();
					cdgPreviewView.setPreserveRatio(false);
					cdgPreviewView.setSmooth(true);
					videoPreviewView = new javafx.scene.media.MediaView();
					videoPreviewView.setPreserveRatio(keepAspect);
					videoPreviewView.setSmooth(true);
					videoPreviewView.setVisible(false);
					javafx.scene.layout.StackPane previewRoot = new javafx.scene.layout.StackPane(
							cdgPreviewView, videoPreviewView);
					previewRoot.setStyle("-fx-background-color: black;");
					previewRoot.setAlignment(javafx.geometry.Pos.CENTER);
					javafx.scene.Scene previewScene = new javafx.scene.Scene(previewRoot, javafx.scene.paint.Color.BLACK);
					cdgPreviewView.fitWidthProperty().bind(previewScene.widthProperty());
					cdgPreviewView.fitHeightProperty().bind(previewScene.heightProperty());
					videoPreviewView.fitWidthProperty().bind(previewScene.widthProperty());
					videoPreviewView.fitHeightProperty().bind(previewScene.heightProperty());
					fxPreviewPanel.setScene(previewScene);

					System.out.println("[CDGPlaybackWindow] Unified JavaFX canvas initialized");
				} finally {
					// Counting down in finally releases the waiting constructor even when scene
					// creation throws.
					fxReady.countDown();
				}
			});
			// Waits at most 3 s. On timeout the constructor goes on with the views possibly still
			// null, which is why the later code checks each view before use.
			try { fxReady.await(3, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {	System.err.println("[WARN] Caught " + ignored.getMessage());}
		} catch (Exception ex) {
			System.err.println("[CDGPlaybackWindow] JavaFX canvas init failed: " + ex.getMessage());
			// Nulling both panels switches every later method to the Swing components.
			fxMainPanel = null;
			fxPreviewPanel = null;
		}

		// Build CDG layout AFTER JFXPanel is ready
		rebuildCdgLayout();

		// pack makes the frame displayable before the saved bounds are applied.
		external.pack();

		// Save window position and size when moved or resized
		final boolean[] initDone = {false};
		// Debounces geometry saving. Each move or resize restarts the 500 ms one-shot timer, so a
		// drag writes the file once, half a second after it ends. Full-screen bounds are skipped.
		javax.swing.Timer geoSaveTimer = new javax.swing.Timer(500, e -> {
			if (initDone[0] && external.windowedMode) savePreferences();
		});
		geoSaveTimer.setRepeats(false);
		external.addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override public void componentResized(java.awt.event.ComponentEvent e) {
				if (initDone[0]) geoSaveTimer.restart();
			}
			@Override public void componentMoved(java.awt.event.ComponentEvent e) {
				if (initDone[0]) geoSaveTimer.restart();
			}
		});

		// Add dark grey border to frame
		JComponent extF = (JComponent) external.getContentPane();
		extF.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1));

		// The saved toggles are loaded before applyScrollerConfig, whose layout rebuild is what
		// makes them visible.
		loadPreferences();
		applyScrollerConfig();
		external.setAlwaysOnTop(false);
		external.setVisible(true);

		if (Main.cp.kcp.START_FULLSCREEN_CDG) external.goToFullScreen();

		// Enable position/size saving after initial layout is complete
		SwingUtilities.invokeLater(() -> initDone[0] = true);

		internalLyrics.setBackground(Color.BLACK);
		videoPreview.setBackground(Color.BLACK);

		// Internal mirror timer (~15 fps): pushes video frames, music video
		// composited frames or CDG pixels to the JavaFX views, or mirrors the
		// CDG pixels to internalLyrics when JavaFX is unavailable.
		final javax.swing.Timer internalSync = new javax.swing.Timer(66, e -> {
			if (videoMode) {
				// Video frames supplied as BufferedImages
				BufferedImage vFrame = videoFrame;
				// Only views that are currently visible receive the frame. In native MediaPlayer
				// mode the image views are hidden and are left alone.
				if (vFrame != null && fxMainPanel != null) {
					javafx.application.Platform.runLater(() -> {
						try {
							// Passing null makes toFXImage allocate a new JavaFX image on every
							// tick.
							WritableImage fxImg = javafx.embed.swing.SwingFXUtils.toFXImage(vFrame, null);
							if (cdgMainView != null && cdgMainView.isVisible()) cdgMainView.setImage(fxImg);
							if (cdgPreviewView != null && cdgPreviewView.isVisible()) cdgPreviewView.setImage(fxImg);
						} catch (Exception ignored) {System.err.println("[WARN] Caught " + ignored.getMessage());}
					});
				} else if (fxMainPanel == null && vFrame != null) {
					videoPreview.repaint();
				}
			} else if (musicVideoActive && mvCompositedFrame != null && fxMainPanel != null) {
				// Music video background: display composited frame via JavaFX
				WritableImage frame = mvCompositedFrame;
				javafx.application.Platform.runLater(() -> {
					try {
						if (cdgMainView != null) cdgMainView.setImage(frame);
						if (cdgPreviewView != null) cdgPreviewView.setImage(frame);
					} catch (Exception ignored) {	System.err.println("[WARN] Caught " + ignored.getMessage());}
				});
			} else {
				// CDG-only: copy the CDG image to the JavaFX views,
				// or copy the pixels to internalLyrics (Swing path)
				BufferedImage cdgImg = externalLyrics.getBufferedImage();
				// Skips the JavaFX path when the panel has no image yet.
				if (cdgImg != null && fxMainPanel != null) {
					javafx.application.Platform.runLater(() -> {
						try {
							WritableImage fxImg = javafx.embed.swing.SwingFXUtils.toFXImage(cdgImg, null);
							if (cdgMainView != null) cdgMainView.setImage(fxImg);
							if (cdgPreviewView != null) cdgPreviewView.setImage(fxImg);
						} catch (Exception ignored) {System.err.println("[WARN] Caught " + ignored.getMessage());}
					});
				} else if (fxMainPanel == null) {
					// Pure Swing fallback: copy pixels directly
					byte[] src = externalLyrics.getPixels();
					byte[] dst = internalLyrics.getPixels();
					// Copies only when both buffers have the same size. Otherwise the mirror is
					// left as it was.
					if (src.length == dst.length) {
						System.arraycopy(src, 0, dst, 0, src.length);
						internalLyrics.pixelsChanged();
					}
				}
			}
		});
		internalSync.start();
	}

	/**
	 * Clears the frame's content pane and adds the main content and the enabled banners again.
	 * This happens either as absolutely positioned layers (overlay mode) or as a vertical
	 * MigLayout stack. It is called after any toggle, scroller setting or video mode change.
	 */
	private void rebuildCdgLayout() {
		java.awt.Container cp = external.getContentPane();
		cp.removeAll();

		boolean scrollOnTop = false;
		boolean timerOnTop = false;
		boolean overlay = false;
		try {
			// Any failure while reading the scroller config falls back to both banners at the
			// bottom and no overlay.
			scrollOnTop = DrabeRel.Config.ScrollerConfigPane.SCROLL_POSITION == DrabeRel.Utils.ScrollPosition.TOP;
			timerOnTop = DrabeRel.Config.ScrollerConfigPane.TIMER_VERTICAL_POSITION == DrabeRel.Utils.ScrollPosition.TOP;
			overlay = DrabeRel.Config.ScrollerConfigPane.OVERLAY_MODE;
		} catch (Throwable ignored) {}

		// Chooses the main content: the JFXPanel whenever JavaFX started, otherwise the Swing
		// video panel in video mode, otherwise the CDG panel.
		Component mainContent = (fxMainPanel != null) ? fxMainPanel : (videoMode ? videoOverlay : externalLyrics);

		if (overlay) {
			// Overlay mode: children get absolute positions in layoutOverlayChildren()
			cp.setLayout(new java.awt.BorderLayout());
			// A fresh layered pane is made when there is none or the old one still holds children.
			// An empty existing pane is reused.
			if (overlayLayers == null || overlayLayers.getComponentCount() != 0) {
				overlayLayers = new javax.swing.JLayeredPane();
				overlayLayers.setLayout(null);
				overlayLayers.setBackground(Color.BLACK);
				overlayLayers.addComponentListener(new java.awt.event.ComponentAdapter() {
					@Override public void componentResized(java.awt.event.ComponentEvent e) { layoutOverlayChildren(); updateQrFloatOverlay(); }
				});
			}
			overlayLayers.removeAll();
			// qrFloatPanel will be re-created lazily by updateQrFloatOverlay()
			qrFloatPanel = null;
			overlayLayers.add(mainContent, javax.swing.JLayeredPane.DEFAULT_LAYER);
			// In overlay mode the banners are made non-opaque and put on a layer above the CDG, so
			// the lyrics show through behind them.
			if (showUpNext) { scrollPanel.setOpaque(false); overlayLayers.add(scrollPanel, javax.swing.JLayeredPane.PALETTE_LAYER); }
			if (showCountdown) { timeLeftPanel.setOpaque(false); overlayLayers.add(timeLeftPanel, javax.swing.JLayeredPane.PALETTE_LAYER); }
			cp.add(overlayLayers, BorderLayout.CENTER);
			layoutOverlayChildren();
		} else {
			// Non-overlay mode: dynamic MigLayout based on scroller/timer position
			cp.setLayout(new MigLayout("fill, insets 0, gap 0, flowy", "[grow,fill]", ""));
			scrollPanel.setOpaque(true);
			timeLeftPanel.setOpaque(true);
			// Top placements: both banners when both are set to top, the scroller alone when only
			// it is on top, or the timer alone when only it is on top.
			if (showUpNext && scrollOnTop && timerOnTop) {
				cp.add(scrollPanel, "growx, hmin " + scrollPanelMinH());
				if (showCountdown) cp.add(timeLeftPanel, "growx, hmin " + timerPanelMinH());
			} else if (showUpNext && scrollOnTop && !timerOnTop) {
				cp.add(scrollPanel, "growx, hmin " + scrollPanelMinH());
			} else if (showCountdown && timerOnTop && !scrollOnTop) {
				cp.add(timeLeftPanel, "growx, hmin " + timerPanelMinH());
			}
			// The main content takes all height the banners leave over.
			cp.add(mainContent, "grow, push");
			// Bottom placements mirror the top ones. With both at the bottom, the countdown sits
			// above the scroller. When the two positions differ, the banner set to bottom is added
			// here.
			if (showUpNext && !scrollOnTop && !timerOnTop) {
				if (showCountdown) cp.add(timeLeftPanel, "growx, hmin " + timerPanelMinH());
				cp.add(scrollPanel, "growx, hmin " + scrollPanelMinH());
			} else if (showCountdown && !timerOnTop && scrollOnTop) {
				cp.add(timeLeftPanel, "growx, hmin " + timerPanelMinH());
			} else if (showUpNext && !scrollOnTop && timerOnTop) {
				cp.add(scrollPanel, "growx, hmin " + scrollPanelMinH());
			}
		}
		// Needed because components were swapped after the pane was already shown.
		cp.revalidate();
		cp.repaint();
	}

	/**
	 * Position scrollPanel and timeLeftPanel as absolute bounds inside the
	 * overlay container. Banner heights are derived from the current mode
	 * (fixed pixels or proportional-to-CDG-area), so they react to resize.
	 */
	private void layoutOverlayChildren() {
		// Returns early before the pane has a size, for example before its first layout. The
		// resize listener calls it again once bounds exist.
		if (overlayLayers == null) return;
		int w = overlayLayers.getWidth();
		int h = overlayLayers.getHeight();
		if (w <= 0 || h <= 0) return;

		// CDG always fills the whole window
		Component mainContent = (fxMainPanel != null) ? fxMainPanel : (videoMode ? videoOverlay : externalLyrics);
		mainContent.setBounds(0, 0, w, h);

		boolean scrollOnTop = false, timerOnTop = false;
		try {
			scrollOnTop = DrabeRel.Config.ScrollerConfigPane.SCROLL_POSITION == DrabeRel.Utils.ScrollPosition.TOP;
			timerOnTop = DrabeRel.Config.ScrollerConfigPane.TIMER_VERTICAL_POSITION == DrabeRel.Utils.ScrollPosition.TOP;
		} catch (Throwable ignored) {}

		// Banner heights come from the mode (fixed or proportional).
		int scrollH = showUpNext ? scrollPanelMinH() : 0;
		int timerH = showCountdown ? timerPanelMinH() : 0;

		// Top stack, then bottom stack. Both stacks may overlap if the window is small.
		int topY = 0;
		if (showUpNext && scrollOnTop && timerOnTop) {
			scrollPanel.setBounds(0, topY, w, scrollH); topY += scrollH;
			if (showCountdown) { timeLeftPanel.setBounds(0, topY, w, timerH); topY += timerH; }
		} else if (showUpNext && scrollOnTop) {
			scrollPanel.setBounds(0, topY, w, scrollH); topY += scrollH;
		} else if (showCountdown && timerOnTop) {
			timeLeftPanel.setBounds(0, topY, w, timerH); topY += timerH;
		}

		// The bottom stack grows upward from h. With both at the bottom and the same heights, the
		// scroller takes y 545–720 and the timer takes y 466–545.
		int botY = h;
		if (showUpNext && !scrollOnTop && !timerOnTop) {
			scrollPanel.setBounds(0, botY - scrollH, w, scrollH); botY -= scrollH;
			if (showCountdown) { timeLeftPanel.setBounds(0, botY - timerH, w, timerH); botY -= timerH; }
		} else if (showUpNext && !scrollOnTop) {
			scrollPanel.setBounds(0, botY - scrollH, w, scrollH); botY -= scrollH;
		} else if (showCountdown && !timerOnTop) {
			timeLeftPanel.setBounds(0, botY - timerH, w, timerH); botY -= timerH;
		}

		overlayLayers.revalidate();
		overlayLayers.repaint();
	}

	/** Returns the height for the scroller banner (proportional to the current CDG area or derived from the font size). */
	private int scrollPanelMinH() {
		try {
			if (DrabeRel.Config.ScrollerConfigPane.SCROLLER_PROPORTIONAL) {
				int cdgH = getCdgAreaHeight();
				int step = DrabeRel.Config.ScrollerConfigPane.SCROLLER_PROP_STEP;
				int h = DrabeRel.Config.ScrollerConfigPane.proportionalHeight(cdgH, step);
				// Keep the auto-computed font size in sync with the banner height.
				int newFs = Math.max(12, (int) Math.round(h / 1.25));
				DrabeRel.Config.ScrollerConfigPane.FONT_SIZE = newFs;
				if (scrollText != null) scrollText.setFontSize(newFs);
				return h;
			}
		} catch (Throwable ignored) {}
		// Fixed mode: the height is 1.25 × the font size, with at least 30 px. With the fallback
		// of 140 that gives 175 px.
		int fs = 140;
		try { fs = DrabeRel.Config.ScrollerConfigPane.FONT_SIZE; } catch (Throwable ignored) {}
		return Math.max(30, (int)(fs * 1.25f));
	}

	/** Returns the height for the countdown banner (proportional to the current CDG area or derived from the font size). */
	private int timerPanelMinH() {
		try {
			if (DrabeRel.Config.ScrollerConfigPane.TIMER_PROPORTIONAL) {
				int cdgH = getCdgAreaHeight();
				int step = DrabeRel.Config.ScrollerConfigPane.TIMER_PROP_STEP;
				int h = DrabeRel.Config.ScrollerConfigPane.proportionalHeight(cdgH, step);
				int newFs = Math.max(12, (int) Math.round(h / 2.2));
				DrabeRel.Config.ScrollerConfigPane.TIMER_FONT_SIZE = newFs;
				pushTimerFontSize(newFs);
				return h;
			}
		} catch (Throwable ignored) {}
		int fs = 36;
		try { fs = DrabeRel.Config.ScrollerConfigPane.TIMER_FONT_SIZE; } catch (Throwable ignored) {}
		return Math.max(40, (int)(fs * 2.2f));
	}

	/**
	 * The font is replaced on each label only when its size differs from the requested one.
	 */
	private void pushTimerFontSize(int newFs) {
		if (timeLeftLabel != null && (timeLeftLabel.getFont() == null || timeLeftLabel.getFont().getSize() != newFs)) {
			timeLeftLabel.setFont(new Font("monotype", Font.BOLD, newFs));
		}
		if (syncLabel != null && (syncLabel.getFont() == null || syncLabel.getFont().getSize() != newFs)) {
			syncLabel.setFont(new Font("monotype", Font.BOLD, newFs));
		}
	}

	/** Returns the live height of the CDG area (overlayLayers in overlay mode,
	 *  the external frame otherwise). Falls back to 720 so first
	 *  paint still produces a sensible value before bounds settle. */
	private int getCdgAreaHeight() {
		// Prefers the overlay pane's height and then the frame's. 720 is used only while neither
		// has been laid out.
		if (overlayLayers != null && overlayLayers.getHeight() > 0) return overlayLayers.getHeight();
		if (external != null && external.getHeight() > 0) return external.getHeight();
		return 720;
	}

	/** Reconfig (or remove) the floating QR overlay after the user changes any
	 *  QR setting. */
	private void updateQrFloatOverlay() {
		// Without overlay mode there is nothing to float over, so any old reference is simply
		// dropped.
		if (overlayLayers == null) {
			qrFloatPanel = null;
			return;
		}
		boolean floating = false;
		try {
			floating = DrabeRel.Config.ScrollerConfigPane.QR_FLOAT
					&& DrabeRel.Config.ScrollerConfigPane.SHOW_QR_CODE;
		} catch (Throwable ignored) {}
		// The floating QR is shown only when both QR_FLOAT and SHOW_QR_CODE are set. Otherwise an
		// existing panel is removed and the pane repainted.
		if (!floating) {
			if (qrFloatPanel != null) {
				overlayLayers.remove(qrFloatPanel);
				qrFloatPanel = null;
				overlayLayers.revalidate();
				overlayLayers.repaint();
			}
			return;
		}
		if (qrFloatPanel == null) {
			qrFloatPanel = new QrFloatPanelImpl();
			// POPUP_LAYER sits above the PALETTE_LAYER banners, so the code is never hidden by
			// them.
			overlayLayers.add(qrFloatPanel, javax.swing.JLayeredPane.POPUP_LAYER);
		}
		// Compute size + position based on the current CDG area
		final int PADDING = 8;
		int cdgH = overlayLayers.getHeight();
		int cdgW = overlayLayers.getWidth();
		// The panel is already added but gets no bounds until the pane has a size. The resize
		// listener calls this method again.
		if (cdgW <= 0 || cdgH <= 0) return;
		int step = DrabeRel.Config.ScrollerConfigPane.QR_FLOAT_STEP;
		int size = DrabeRel.Config.ScrollerConfigPane.proportionalHeight(cdgH, step);
		// Reserve a sliver of height for the "SCAN TO SING" label under the QR.
		int labelH = Math.max(8, size / 6);
		int totalH = size + labelH + 4;
		int x, y;
		String pos = DrabeRel.Config.ScrollerConfigPane.QR_FLOAT_POSITION;
		// Unknown position strings fall through to the bottom-right corner.
		switch (pos) {
			case "TOP_LEFT":      x = PADDING;             y = PADDING;             break;
			case "TOP_RIGHT":     x = cdgW - size - PADDING; y = PADDING;          break;
			case "BOTTOM_LEFT":   x = PADDING;             y = cdgH - totalH - PADDING; break;
			case "BOTTOM_RIGHT":
			default:              x = cdgW - size - PADDING; y = cdgH - totalH - PADDING; break;
		}
		qrFloatPanel.setBounds(x, y, size, totalH);
		overlayLayers.moveToFront(qrFloatPanel);
		qrFloatPanel.revalidate();
		qrFloatPanel.repaint();
	}

	/** Simple JPanel that paints a QR code for the current URL plus a "SCAN TO
	 *  SING" label underneath. Lives above the CDG in overlay mode only. */
	private final class QrFloatPanelImpl extends javax.swing.JPanel {
		/**
		 * Transparent, so only the QR image and the label cover the CDG.
		 */
		QrFloatPanelImpl() { setOpaque(false); }
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				// With no URL, nothing is drawn. The return still passes through finally, so the
				// graphics copy is disposed.
				String url = currentQrUrl();
				if (url == null || url.isEmpty()) return;
				int w = getWidth();
				int h = getHeight();
				// The panel width equals the size set by updateQrFloatOverlay, so this matches the
				// label height reserved there.
				int labelH = Math.max(8, w / 6);
				int qrSize = Math.max(16, h - labelH - 4);
				java.awt.image.BufferedImage qr = DrabeRel.Utils.QRCodeGenerator
						.generate(url, qrSize, DrabeRel.Config.ScrollerConfigPane.QR_FG_COLOR,
								DrabeRel.Config.ScrollerConfigPane.QR_BG_COLOR);
				if (qr != null) g2.drawImage(qr, 0, 0, qrSize, qrSize, null);
				// "SCAN TO SING" label sized to fit the panel.
				g2.setColor(DrabeRel.Config.ScrollerConfigPane.QR_FG_COLOR);
				g2.setFont(getFont().deriveFont(java.awt.Font.BOLD, Math.max(10f, labelH * 0.7f)));
				java.awt.FontMetrics fm = g2.getFontMetrics();
				String txt = "SCAN TO SING";
				// Centres the label under the QR image. If the text is wider than the image it
				// starts at 0 instead of a negative x.
				int tx = Math.max(0, (qrSize - fm.stringWidth(txt)) / 2);
				int ty = qrSize + 4 + fm.getAscent();
				g2.drawString(txt, tx, ty);
			} finally {
				g2.dispose();
			}
		}
	}

	/**
	 * The scroller and timer positions are read live from the config during the rebuild.
	 */
	public void applyScrollerPosition() {
		rebuildCdgLayout();
	}

	/**
	 * Pushes every scroller setting from the shared config into the scroller, restyles the timer,
	 * then rebuilds the layout and the floating QR. A failure while pushing settings is swallowed,
	 * so the rebuild still runs.
	 */
	public void applyScrollerConfig() {
		try {
			if (scrollText != null) {
				scrollText.setStyle(DrabeRel.Config.ScrollerConfigPane.STYLE);
				scrollText.setSpeed(DrabeRel.Config.ScrollerConfigPane.ANIMATION_SPEED);
				scrollText.setTextColor(DrabeRel.Config.ScrollerConfigPane.TEXT_COLOR);
				scrollText.setBackgroundColor(DrabeRel.Config.ScrollerConfigPane.BACKGROUND_COLOR);
				scrollText.setGradientEndColor(DrabeRel.Config.ScrollerConfigPane.GRADIENT_END_COLOR);
				scrollText.setColorMode(DrabeRel.Config.ScrollerConfigPane.COLOR_MODE);
				scrollText.setPosition(DrabeRel.Config.ScrollerConfigPane.SCROLL_POSITION);
				scrollText.setFontSize(DrabeRel.Config.ScrollerConfigPane.FONT_SIZE);
				scrollText.setOverlayMode(DrabeRel.Config.ScrollerConfigPane.OVERLAY_MODE);
				scrollText.setShowQrCode(DrabeRel.Config.ScrollerConfigPane.SHOW_QR_CODE);
				scrollText.setQrPosition(DrabeRel.Config.ScrollerConfigPane.QR_POSITION);
				scrollText.setQrColors(DrabeRel.Config.ScrollerConfigPane.QR_FG_COLOR,
					DrabeRel.Config.ScrollerConfigPane.QR_BG_COLOR);
				scrollText.setFontFamily(DrabeRel.Config.ScrollerConfigPane.FONT_FAMILY);
				scrollText.setQrUrl(currentQrUrl());
			}
			applyTimerStyling();
		} catch (Throwable ignored) {}
		rebuildCdgLayout();
		updateQrFloatOverlay();
	}

	/**
	 * Falls back to 36 pt, red and centred when the config cannot be read. The static colour is
	 * applied only when countdown colours are off, because otherwise setTimeLeftText(String, int)
	 * recolours the label on every update.
	 */
	private void applyTimerStyling() {
		int size = 36;
		Color color = Color.RED;
		String pos = "CENTER";
		boolean useCountdown = true;
		try {
			size = DrabeRel.Config.ScrollerConfigPane.TIMER_FONT_SIZE;
			color = DrabeRel.Config.ScrollerConfigPane.TIMER_COLOR;
			pos = DrabeRel.Config.ScrollerConfigPane.TIMER_POSITION;
			useCountdown = DrabeRel.Config.ScrollerConfigPane.TIMER_USE_COUNTDOWN_COLORS;
		} catch (Throwable ignored) {}
		int align;
		switch (pos) {
			case "LEFT":   align = javax.swing.SwingConstants.LEFT; break;
			case "RIGHT":  align = javax.swing.SwingConstants.RIGHT; break;
			case "CENTER":
			default:       align = javax.swing.SwingConstants.CENTER; break;
		}
		Font tf = new Font("monotype", Font.BOLD, size);
		timeLeftLabel.setFont(tf);
		if (!useCountdown) timeLeftLabel.setForeground(color);
		timeLeftLabel.setHorizontalAlignment(align);
		syncLabel.setFont(tf);
		syncLabel.setHorizontalAlignment(align);
	}

	/** The URL that the QR code should encode: the live current claim URL
	 *  from KioskUrlResolver. Returns null when none is available — the
	 *  floating QR panel then draws nothing. */
	private String currentQrUrl() {
		try {
			String url = DrabeRel.Kiosk.KioskUrlResolver.getCurrentClaimUrl();
			return (url != null && !url.isEmpty()) ? url : null;
		} catch (Throwable t) {
			System.out.println("[CDGPlayback-QR] currentQrUrl error: " + t.getMessage());
			return null;
		}
	}

	public ScrollText getScrollText() {
		return scrollText;
	}

	/**
	 * Updates the scroller with the structured "Up Next" queue.
	 */
	public void setScrollEntries(java.util.List<DrabeRel.Utils.ScrollEntry> entries) {
		// Does nothing when the scroller is missing.
		if (scrollText != null) scrollText.setEntries(entries);
	}

	// ===== Video Mode Panels =====

	/**
	 * Video overlay panel: opaque black background.
	 * Centers video frames with optional aspect ratio preservation.
	 */
	private class VideoOverlayPanel extends javax.swing.JPanel {
		VideoOverlayPanel() {
			setBackground(Color.BLACK);
			setOpaque(true);
		}

		@Override
		protected void paintComponent(Graphics g0) {
			super.paintComponent(g0);
			BufferedImage img = videoFrame;
			if (img == null) return;

			Graphics2D g = (Graphics2D) g0;
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

			int pw = getWidth(), ph = getHeight();
			int iw = img.getWidth(), ih = img.getHeight();
			if (iw <= 0 || ih <= 0) return;

			if (keepAspect) {
				double scale = Math.min((double) pw / iw, (double) ph / ih);
				int dw = (int) (iw * scale), dh = (int) (ih * scale);
				int dx = (pw - dw) / 2, dy = (ph - dh) / 2;
				g.drawImage(img, dx, dy, dw, dh, null);
			} else {
				g.drawImage(img, 0, 0, pw, ph, null);
			}
		}
	}

	/**
	 * Video preview panel: always shows the video frame scaled to fit, centered, keeping its aspect ratio.
	 */
	private class VideoPreviewPanel extends javax.swing.JPanel {
		VideoPreviewPanel() {
			setBackground(Color.BLACK);
			setOpaque(true);
		}

		@Override
		protected void paintComponent(Graphics g0) {
			super.paintComponent(g0);
			BufferedImage img = videoFrame;
			if (img == null) return;

			int pw = getWidth(), ph = getHeight();
			int iw = img.getWidth(), ih = img.getHeight();
			if (pw <= 0 || ph <= 0 || iw <= 0 || ih <= 0) return;

			double scale = Math.min((double) pw / iw, (double) ph / ih);
			int dw = (int) (iw * scale), dh = (int) (ih * scale);
			int dx = (pw - dw) / 2, dy = (ph - dh) / 2;
			g0.drawImage(img, dx, dy, dw, dh, null);
		}
	}

	/** Switch to video overlay mode — CDG displays via same JFXPanel, video supplies the image. */
	public void enterVideoMode() {
		videoMode = true;
		videoFrame = null;
		if (fxMainPanel == null) rebuildCdgLayout();
	}

	/**
	 * Switch to video mode with a native JavaFX MediaPlayer.
	 * Swaps view visibility on the unified canvas. No panel swapping.
	 */
	public void enterVideoMode(javafx.scene.media.MediaPlayer mp) {
		videoMode = true;
		videoFrame = null;
		if (fxMainPanel != null && mp != null) {
			java.util.concurrent.CountDownLatch attached = new java.util.concurrent.CountDownLatch(1);
			Platform.runLater(() -> {
				try {
					// Hide CDG, show video on same canvas
					if (cdgMainView != null) cdgMainView.setVisible(false);
					if (cdgPreviewView != null) cdgPreviewView.setVisible(false);
					if (videoMainView != null) {
						videoMainView.setMediaPlayer(mp);
						videoMainView.setPreserveRatio(keepAspect);
						videoMainView.setVisible(true);
					}
					if (videoPreviewView != null) {
						videoPreviewView.setMediaPlayer(mp);
						videoPreviewView.setPreserveRatio(keepAspect);
						videoPreviewView.setVisible(true);
					}
					// Re-seek to the current position after attach
					try {
						// Seeking to the player's own current time after attaching both views.
						// Unknown or null times are skipped.
						javafx.util.Duration pos = mp.getCurrentTime();
						if (pos != null && !pos.isUnknown()) mp.seek(pos);
					} catch (Exception ignoreSeek) {	System.err.println("[WARN] Caught " + ignoreSeek.getMessage()); }
				} finally {
					attached.countDown();
				}
			});
			try { attached.await(2, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {System.err.println("[WARN] Caught " + ignored.getMessage()); }
		} else {
			rebuildCdgLayout();
		}
	}

	/** Switch to video mode; the given panels are not used. */
	public void enterVideoMode(Component externalPanel, Component previewPanelFx) {
		videoMode = true;
		videoFrame = null;
		rebuildCdgLayout();
	}

	/** Switch back to CDG mode — video removed from canvas, CDG visible. No panel swapping. */
	public void exitVideoMode() {
		videoMode = false;
		videoFrame = null;
		jfxAspectCallback = null;
		if (fxMainPanel != null) {
			java.util.concurrent.CountDownLatch detached = new java.util.concurrent.CountDownLatch(1);
			Platform.runLater(() -> {
				try {
					if (videoMainView != null) {
						try { videoMainView.setMediaPlayer(null); } catch (Exception ignored1) {System.err.println("[WARN] Caught " + ignored1.getMessage());}
						videoMainView.setVisible(false);
					}
					if (videoPreviewView != null) {
						try { videoPreviewView.setMediaPlayer(null); } catch (Exception ignored1) {	System.err.println("[WARN] Caught " + ignored1.getMessage());}
						videoPreviewView.setVisible(false);
					}
					if (cdgMainView != null) cdgMainView.setVisible(true);
					if (cdgPreviewView != null) cdgPreviewView.setVisible(true);
				} finally {
					detached.countDown();
				}
			});
			try { detached.await(2, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {	System.err.println("[WARN] Caught " + ignored.getMessage());}
		} else {
			rebuildCdgLayout();
		}
	}

	/**
	 * Register a callback fired when the user toggles "Keep Aspect Ratio" in this
	 * window's popup menu. It is called immediately with the current setting.
	 */
	public void setAspectRatioCallback(java.util.function.Consumer<Boolean> cb) {
		this.jfxAspectCallback = cb;
		if (cb != null) cb.accept(keepAspect);
	}

	public boolean isVideoMode() { return videoMode; }

	/** Push a new video frame. */
	public void displayVideoFrame(BufferedImage frame) {
		videoFrame = frame;
		videoOverlay.repaint();
	}

	/** Push a JavaFX Image directly to the video display. */
	public void pushVideoImageFX(javafx.scene.image.Image img) {
		if (img == null) return;
		javafx.application.Platform.runLater(() -> {
			try {
				if (cdgMainView != null && cdgMainView.isVisible()) cdgMainView.setImage(img);
				if (cdgPreviewView != null && cdgPreviewView.isVisible()) cdgPreviewView.setImage(img);
			} catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage());}
		});
	}

	/**
	 * Start compositing a music video file as the background.
	 * Video frames are composited with the CDG lyrics.
	 * Does nothing if the file is missing or cannot be opened.
	 *
	 * @param videoFile  the music video file
	 * @param elapsedSupplier supplier for current playback time in seconds
	 * @param dimLevel  background video dim level
	 */
	public void startMusicVideo(java.io.File videoFile, java.util.function.DoubleSupplier elapsedSupplier, float dimLevel) {
		stopMusicVideo();
		if (videoFile == null || !videoFile.exists()) {
			System.out.println("[MusicVideo] No video file: " + videoFile);
			return;
		}

		mvFrameSource = new DrabeRel.MusicVideo.MusicVideoFrameSource();
		if (!mvFrameSource.open(videoFile)) {
			mvFrameSource = null;
			return;
		}

		mvCompositor = new DrabeRel.MusicVideo.CDGVideoCompositor();
		mvCompositor.setVideoDimLevel(dimLevel);
		elapsedSecondsSupplier = elapsedSupplier;
		musicVideoActive = true;

		// Background thread: decode video frame → composite with CDG → update display
		mvCompositeThread = new Thread(() -> {
			javafx.scene.image.WritableImage reusableFxImg = null; // created once, reused
			while (musicVideoActive && !Thread.currentThread().isInterrupted()) {
				try {
					long frameStart = System.currentTimeMillis();
					if (elapsedSecondsSupplier != null && mvFrameSource != null && mvCompositor != null) {
						double elapsed = elapsedSecondsSupplier.getAsDouble();
						BufferedImage vFrame = mvFrameSource.getNextFrame(elapsed);
						// The 300 × 216 size passed here is also the default window size used by
						// loadPreferences.
						BufferedImage composited = mvCompositor.composite(
							vFrame, externalLyrics.getPixels(),
							externalLyrics.getColorReds(),
							externalLyrics.getColorGreens(),
							externalLyrics.getColorBlues(),
							300, 216);
						if (composited != null) {
							// Reuse the same JavaFX image each frame
							reusableFxImg = javafx.embed.swing.SwingFXUtils.toFXImage(
									composited, reusableFxImg);
							// The volatile write makes the finished frame visible to the sync
							// timer on the event thread.
							mvCompositedFrame = reusableFxImg;
						}
					}
					// Composite at roughly 15 fps, sleeping at least 5 ms per frame.
					long elapsed = System.currentTimeMillis() - frameStart;
					// Example: a frame that took 20 ms sleeps 46 ms. One that took 70 ms still
					// sleeps 5 ms, so the loop never spins without pausing.
					long sleepMs = Math.max(5, 66 - elapsed);
					Thread.sleep(sleepMs);
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					try { Thread.sleep(100); } catch (InterruptedException ie) {
						break;
					}
				}
			}
		}, "MusicVideo-Composite");
		// A daemon thread, so a session left running does not keep the JVM alive.
		mvCompositeThread.setDaemon(true);
		mvCompositeThread.start();
		System.out.println("[MusicVideo] Compositing started: " + videoFile.getName());
	}

	/** Stop music video compositing and revert to CDG-only. */
	public void stopMusicVideo() {
		// The flag is cleared before interrupting, so a thread woken from sleep leaves its loop
		// instead of compositing one more frame.
		musicVideoActive = false;
		mvCompositedFrame = null;
		elapsedSecondsSupplier = null;
		if (mvCompositeThread != null) {
			mvCompositeThread.interrupt();
			// Waits at most one second for the thread to finish before the frame source is closed
			// below.
			try { mvCompositeThread.join(1000); } catch (InterruptedException ignored) {	System.err.println("[WARN] Caught " + ignored.getMessage());}
			mvCompositeThread = null;
		}
		if (mvFrameSource != null) { mvFrameSource.close(); mvFrameSource = null; }
		mvCompositor = null;
	}

	/** True if a music video background is active. */
	public boolean isMusicVideoActive() { return musicVideoActive; }

	/** Returns the preview panel — JFXPanel for native video, legacy panel, or internalLyrics. */
	public Component getVideoPreviewPanel() {
		if (fxPreviewPanel != null) return fxPreviewPanel;
		if (videoMode) return videoPreview;
		return internalLyrics;
	}

	/**
	 * Recentres a 400×300 window on the main frame. For example, a main frame at (100,100) of
	 * 1200×800 puts it at (500,350). Nothing happens while the main frame is null.
	 */
	public void resetPosition() {
		if (Main.f != null) {
			java.awt.Rectangle r = Main.f.getBounds();
			int w = 400, h = 300;
			external.setBounds(r.x + (r.width - w) / 2, r.y + (r.height - h) / 2, w, h);
			external.setVisible(true);
			savePreferences();
		}
	}

	/**
	 * Renders CDG instructions up to the target position in silent mode,
	 * then triggers a single full-image repaint.
	 */
	public void seekCdgToMs(long targetMs) {
		// With no file loaded there is nothing to replay.
		if (cdgDataChunksArray == null) return;
		// Example: 10 000 ms ÷ 3.33333 gives row 3000. The row is clamped to the array, so a time
		// past the end stops at the last row.
		int targetRow = (int)(targetMs / 3.33333);
		targetRow = Math.max(0, Math.min(targetRow, cdgDataChunksArray.length - 1));

		externalLyrics.setSilentMode(true);
		try {
			// CDG drawing is incremental, since each row builds on the image left by earlier ones.
			// The only way to get the picture at a given row is to clear the screen and the
			// palette and replay from row 0.
			java.util.Arrays.fill(externalLyrics.getPixels(), (byte)0);
			for (int i = 0; i < 16; i++) colormap[i] = Color.BLACK;
			currentRowFromCDG = 0;
			// The loop bounds keep playCdgInstruction from reaching its end-of-data branch, which
			// would stop the timer.
			while (currentRowFromCDG < targetRow && currentRowFromCDG < cdgDataChunksArray.length) {
				playCdgInstruction();
				currentRowFromCDG++;
			}
		} finally {
			// In finally, so silent mode is switched off and the seek is marked pending even if an
			// instruction throws.
			seekPending = true;
			externalLyrics.setSilentMode(false);
			// Force full-image draw — dirty rect is empty during seek
			externalLyrics.setForceDrawFullImage(true);
			externalLyrics.repaint();
		}
	}

	/** Pause timer and clear canvas during scrub — instant visual feedback */
	public void setSeekMode(boolean seeking) {
		// Entering scrub mode stops the playback timer and blanks the image at once.
		seekMode = seeking;
		if (seeking) {
			if (timer != null) timer.stop();
			java.util.Arrays.fill(externalLyrics.getPixels(), (byte)0);
			externalLyrics.setForceDrawFullImage(true);
			externalLyrics.repaint();
		} else {
			// Leaving it clears the pending seek and resets lastMP3PlaybackPosition, so the first
			// tick after restart runs a drift correction straight away.
			seekPending = false;
			lastMP3PlaybackPosition = 0;
			if (timer != null) timer.restart();
		}
	}

	/**
	 * Writes geometry and toggles to data/config/gui/CDGWindow.properties relative to the working
	 * directory. An I/O failure is only printed.
	 */
	public void savePreferences() {
		java.util.Properties prop = new java.util.Properties();
		int sx, sy, sw, sh;
		// In full screen the frame's remembered windowed bounds are saved instead of the
		// screen-sized ones, so a restart restores a normal window.
		if (!external.windowedMode) {
			sx = external.oldPosX; sy = external.oldPosY;
			sw = external.oldWidth; sh = external.oldHeight;
		} else {
			sx = external.getX(); sy = external.getY();
			sw = external.getWidth(); sh = external.getHeight();
		}
		prop.setProperty("X", Integer.toString(sx));
		prop.setProperty("Y", Integer.toString(sy));
		prop.setProperty("W", Integer.toString(sw));
		prop.setProperty("H", Integer.toString(sh));
		prop.setProperty("FULLSCREEN", String.valueOf(!external.windowedMode));
		prop.setProperty("SHOW_COUNTDOWN", String.valueOf(showCountdown));
		prop.setProperty("SHOW_UPNEXT", String.valueOf(showUpNext));
		prop.setProperty("KEEP_ASPECT", String.valueOf(keepAspect));
		prop.setProperty("ALWAYS_ON_TOP", String.valueOf(external.isAlwaysOnTop()));
		try {
			java.io.File filePath = new java.io.File("data" + java.io.File.separator + "config" + java.io.File.separator + "gui");
			filePath.mkdirs(); // safe: creates only if missing

			try (java.io.FileOutputStream _cdgWinOut = new java.io.FileOutputStream(new java.io.File(filePath, "CDGWindow.properties"))) {
				prop.store(_cdgWinOut, null);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Restores the window from the properties file. A missing file goes to the IOException branch
	 * and sets the default of 300×216 at the origin. An empty file returns without changing
	 * anything.
	 */
	private void loadPreferences() throws NumberFormatException, HeadlessException
	{
		externalLyrics.setForceDrawFullImage(false);
		hardwareAcceleratedFullScreenModeSupported = false;
		java.util.Properties prop = new java.util.Properties();

		try
		{
			try (java.io.FileInputStream _cdgWinIn = new java.io.FileInputStream
					("data" + java.io.File.separator + "config" + java.io.File.separator + "gui" + java.io.File.separator + "CDGWindow.properties"))
			{
				prop.load(_cdgWinIn);
			}

			// The window then keeps its packed size and the toggles keep their defaults.
			if (prop.isEmpty()) return;

			int w = 0, h = 0, x = 0, y = 0;
			String s;
			boolean fullscreen = false;

			// A missing key gets its default, and a non-numeric value becomes 0 through
			// safeParseInt.
			if ((s = prop.getProperty("X")) != null) { x = this.safeParseInt(s); } else { x = 0; }
			if ((s = prop.getProperty("Y")) != null) { y = this.safeParseInt(s); } else { y = 0; }
			if ((s = prop.getProperty("W")) != null) { w = this.safeParseInt(s); } else { w = 300; }
			if ((s = prop.getProperty("H")) != null) { h = this.safeParseInt(s); } else { h = 216; }
			if ((s = prop.getProperty("FULLSCREEN")) != null) { fullscreen = s.equalsIgnoreCase("true"); } else { fullscreen = false; }

			// Shrink to half the screen and center if saved values exceed current display
			java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
			// Example: with a 1920×1080 screen and a saved width of 2560, the window becomes
			// 960×540 at (480,270).
			if (w > screenSize.width || h > screenSize.height) {
				w = (int)(screenSize.width * 0.5);
				h = (int)(screenSize.height * 0.5);
				x = (screenSize.width - w) / 2;
				y = (screenSize.height - h) / 2;
			}

			java.awt.Rectangle savedBounds = new java.awt.Rectangle(x, y, w, h);
			// Keeps the size but centres the window on the primary screen when the saved rectangle
			// is not visible on any screen.
			if (!DrabeRel.Docking.WindowLayoutConfig.isRectangleVisibleOnScreen(savedBounds)) {
				System.out.println("[CDG] Saved position off-screen, re-centering on primary");
				java.awt.GraphicsConfiguration gc = java.awt.GraphicsEnvironment
					.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
				java.awt.Rectangle screen = gc.getBounds();
				x = screen.x + (screen.width - w) / 2;
				y = screen.y + (screen.height - h) / 2;
			}

			// The windowed bounds are set before going full screen, so leaving full screen later
			// returns to them.
			if (fullscreen) {
				external.updateSizeAndPosition(x, y, w, h);
				external.goToFullScreen();
			} else {
				external.updateSizeAndPosition(x, y, w, h);
			}

			// Load checkbox/toggle preferences
			if ((s = prop.getProperty("SHOW_COUNTDOWN")) != null) showCountdown = s.equalsIgnoreCase("true");
			if ((s = prop.getProperty("SHOW_UPNEXT")) != null) showUpNext = s.equalsIgnoreCase("true");
			if ((s = prop.getProperty("KEEP_ASPECT")) != null) keepAspect = s.equalsIgnoreCase("true");
			if ((s = prop.getProperty("ALWAYS_ON_TOP")) != null) external.setAlwaysOnTop(s.equalsIgnoreCase("true"));
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			external.updateSizeAndPosition(0, 0, 300, 216); // first run: the default size, not the packed 1x1
		}
		catch (NullPointerException npe)
		{
			npe.printStackTrace(System.err);
			// Shows a dialog and ends the whole program.
			JOptionPane.showMessageDialog(null, "The CDGWindow.properties file is corrupt! Please delete it and restart the system.");
			System.exit(0);
		}
	}

	/**
	 * Stops only the graphics timer and leaves the row, the image and the audio as they are.
	 */
	public void stopCdgOnly()
	{
		if (timer != null) timer.stop();
	}

	/**
	 * The number of rows decoded per tick takes effect at once, but the base delay is recomputed
	 * from it only in loadCdgFile.
	 */
	public void setNbCdgInstructions(int nbCdgInstructions)
	{
		cdgBufferSize = nbCdgInstructions;
	}

	/**
	 * Expects an audio path and looks for a .cdg, then a .CDG, file with the same base name.
	 * Returns true only when chunks were read, in which case colours and background are primed at
	 * once. A path shorter than four characters throws StringIndexOutOfBoundsException, which is
	 * not caught here.
	 */
	public boolean loadCdgFile(String mp3File)
	{
		boolean success = false;
		currentRowFromCDG = 0;
		// Example: 10 rows per tick × 3.33 gives a base delay of 33 ms.
		delay = (int)(cdgBufferSize * 3.33);

		try
		{
			int length = mp3File.length();
			// The last four characters are cut, so "song.mp3" becomes "song.cdg". A path whose
			// extension is not three letters long keeps part of its old name.
			String cdgFileName = mp3File.substring(0, length - 4) + ".cdg";
			if (!new File(cdgFileName).exists()) cdgFileName = mp3File.substring(0, length - 4) + ".CDG";

			File f = new File(cdgFileName);

			if (f.exists())
			{
				System.out.println("Opening cdg file : " + cdgFileName);
				FileIOProcessor cdg = new FileIOProcessor(cdgFileName);
				cdgDataChunksArray = cdg.getCdgDataChunksArray();
				cdgFileLoaded = true;
				success = true;
			}
			else
			{
				System.out.println("Failure! NO CDG FILE LOADED!");
				cdgFileLoaded = false;
				success = false;
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			cdgFileLoaded = false;
			success = false;
		}

		// Priming runs only after a successful load, because initCDGPlayback reads
		// cdgDataChunksArray directly.
		if (success) initCDGPlayback();

		return success;
	}

	/**
	 * Replaces any running timer with a fresh one at the base delay. Each tick decodes a batch of
	 * rows and then sets the next delay from how far the decoded rows lead the audio.
	 */
	private void startTimedPlay() throws NumberFormatException
	{
		// Clean up any existing timer before creating new one
		if (timer != null) timer.stop();

		// Zero forces a drift correction on the first tick after the audio passes 200 ms.
		lastMP3PlaybackPosition = 0;

		timer = new javax.swing.Timer(delay, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (!pausedPlay && !EOF)
				{
					// The row counter advances even while scrubbing, so the graphics clock keeps
					// moving without drawing.
					for (int i = 0; i < cdgBufferSize; i++)
					{
						// Skip repaints while scrubbing — wastes CPU on pixels
						// that get thrown out when the seek completes
						if (!seekMode) playCdgInstruction();
						currentRowFromCDG++;
						// keep the following statement outside the previous if()
						if (Main.cp.kcp.SHOW_CDG_DEBUG)
							syncLabel.setVisible(true);
						else syncLabel.setVisible(false);
					}

					// The player's time in ms plus cdgOffset. The comparisons below all use rows ×
					// 3.33333 ms as the graphics clock.
					currentMP3PlaybackPosition = player.getCurrentTime() + cdgOffset;
					wait = 0;

					// Example: after row 3000 the graphics are at 10 000 ms. A shifted audio time
					// of 9 900 ms gives a wait of 100 ms, and any time at or past 10 000 ms gives
					// 0, which makes the next tick fire at once.
					if (currentMP3PlaybackPosition < currentRowFromCDG * 3.33333)
					{
						wait = (int)((currentRowFromCDG * 3.33333) - currentMP3PlaybackPosition);
					}
					
					if (wait <= 0){wait = 0;}

					// The wait replaces the delay first. The drift checks below then work from
					// this new value.
					timer.setDelay(wait);

					// here we try to maintain sync with the MP3 and the CDG playback
					if (currentMP3PlaybackPosition != 0 && currentMP3PlaybackPosition - lastMP3PlaybackPosition > 200)
					{
						// Runs at most once per 200 ms of audio progress. It compares the graphics
						// clock with the audio time minus 600 ms.
						lastMP3PlaybackPosition = currentMP3PlaybackPosition;

						// The graphics are no more than 600 ms behind. The delay is raised back to
						// base if it is below base; if the graphics are also within 400 ms, it
						// grows by 1 ms to slow them slightly.
						if (currentRowFromCDG * 3.33333 > (currentMP3PlaybackPosition - 600))
						{
							// too fast then...
							if (timer.getDelay() < delay)
							{
								timer.setDelay(delay);
								if (Main.cp.kcp.SHOW_CDG_DEBUG) { syncLabel.setForeground(Color.yellow); syncLabel.setText("RESYNC - D=" + timer.getDelay()); }
							}
							else if (currentRowFromCDG * 3.33333 > (currentMP3PlaybackPosition - 600 + 200))
							{
								timer.setDelay((timer.getDelay() + 1));
								if (Main.cp.kcp.SHOW_CDG_DEBUG) { syncLabel.setForeground(Color.yellow); syncLabel.setText("AHEAD - D=" + timer.getDelay()); }
							}
						}
						else if (currentRowFromCDG * 3.33333 < (currentMP3PlaybackPosition - 600))
						{
							// too slow then...
							if (timer.getDelay() > delay)
							{
								// Behind by more than 600 ms: a delay above base shrinks by 1 ms
								// per check.
								if (timer.getDelay() >= 1)
								{
									timer.setDelay((timer.getDelay() - 1));
									if (Main.cp.kcp.SHOW_CDG_DEBUG) { syncLabel.setForeground(Color.yellow); syncLabel.setText("BEHIND - D=" + timer.getDelay()); }
								}
							}
							else if (currentRowFromCDG * 3.33333 < (currentMP3PlaybackPosition - 600 - 200))
							{
								if (timer.getDelay() >= 1)
								{
									// Behind by more than 800 ms: the delay drops by 1 ms for
									// every 100 ms of lag. Example: graphics at 10 000 ms and a
									// shifted audio time of 11 000 ms give a lag of 400, so the
									// delay drops by 4.
									tempDelay = timer.getDelay() - (int)((currentMP3PlaybackPosition - 600 - currentRowFromCDG * 3.33333) / 100);
									// Clamped so that a large lag gives a zero delay rather than a
									// negative one.
									if (tempDelay <= -1) tempDelay = 0;
									timer.setDelay(tempDelay);
									if (Main.cp.kcp.SHOW_CDG_DEBUG) { syncLabel.setForeground(Color.red); syncLabel.setText("!!BEHIND!! - D=" + timer.getDelay()); }
								}
							}
						}
					}
					else
					{
						// Outside a correction window the status only reports the current delay.
						if (Main.cp.kcp.SHOW_CDG_DEBUG) { syncLabel.setForeground(Color.green); syncLabel.setText("SYNC - D=" + timer.getDelay()); }
					}
				}
			}
		});

		timer.start();
	}

	/**
	 * Decodes the chunk at currentRowFromCDG into externalLyrics and does not advance the row;
	 * callers do that. Past the end of the data it stops the timer and marks the file as no longer
	 * loaded.
	 */
	public void playCdgInstruction()
	{
		boolean ret = false;

		if (cdgDataChunksArray.length <= currentRowFromCDG)
		{
			timer.stop();
			cdgFileLoaded = false;
			return;
		}

		// Only chunks whose command is 0x9 are interpreted. All others are skipped without effect.
		if (cdgDataChunksArray[currentRowFromCDG].getCdgCommand() == 0x9)
		{
			if (cdgDataChunksArray[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_LOAD_COL_TABLE_LOW)
			{
				// The low table goes into slots 0–7 and the high table into slots 8–15. Both
				// panels get the palette so the mirror colours match.
				ColorTable.setColormap(cdgDataChunksArray[currentRowFromCDG].getCdgData(), 0, colormap);
				externalLyrics.setColormapLow(colormap);
				internalLyrics.setColormapLow(colormap);
			}
			else if (cdgDataChunksArray[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_LOAD_COL_TABLE_HIGH)
			{
				ColorTable.setColormap(cdgDataChunksArray[currentRowFromCDG].getCdgData(), 8, colormap);
				externalLyrics.setColormapHigh(colormap);
				internalLyrics.setColormapHigh(colormap);
			}
			else if (cdgDataChunksArray[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_TILE_NORMAL)
			{
				// Normal tiles replace pixels and XOR tiles combine with them. Either way only the
				// returned rectangle is reported as changed.
				damagedRectangle = TileBlock.drawTile(cdgDataChunksArray[currentRowFromCDG].getCdgData(), externalLyrics.getPixels(), false);
				externalLyrics.pixelsChanged(damagedRectangle);
			}
			else if (cdgDataChunksArray[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_TILE_XOR)
			{
				damagedRectangle = TileBlock.drawTile(cdgDataChunksArray[currentRowFromCDG].getCdgData(), externalLyrics.getPixels(), true);
				externalLyrics.pixelsChanged(damagedRectangle);
			}
			else if (cdgDataChunksArray[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_MEMORY_PRESET)
			{
				// A repaint is requested only when clearScreen reports that it drew.
				if (MemoryPreset.clearScreen(cdgDataChunksArray[currentRowFromCDG].getCdgData(), externalLyrics.getPixels()))
					externalLyrics.pixelsChanged();
			}
			else if (cdgDataChunksArray[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_BORDER_PRESET)
			{
				BorderPreset.drawBorder(cdgDataChunksArray[currentRowFromCDG].getCdgData(), externalLyrics.getPixels());
				externalLyrics.pixelsChanged();
			}
			else if (cdgDataChunksArray[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_SCROLL_COPY)
			{
				// The buffer is saved before scrolling. When the scroll reports failure the saved
				// image is put back, leaving the frame as it was.
				externalLyrics.savePixels();
				ret = ScrollCopy.scroll(cdgDataChunksArray[currentRowFromCDG].getCdgData(), externalLyrics.getPixels());
				externalLyrics.pixelsChanged();
				if (!ret) externalLyrics.restorePixels();
			}
			else if (cdgDataChunksArray[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_SCROLL_PRESET)
			{
				externalLyrics.savePixels();
				ret = ScrollPreset.scroll(cdgDataChunksArray[currentRowFromCDG].getCdgData(), externalLyrics.getPixels());
				externalLyrics.pixelsChanged();
				if (!ret) externalLyrics.restorePixels();
			}
		}
	}

	/**
	 * Applies the first low colour table, the first high colour table and the first screen clear
	 * found anywhere in the file. This gives the panel the song's palette and background before
	 * the timer starts. Each search stops at its first match.
	 */
	public void initCDGPlayback()
	{
		// load color tables
		for (int i = 0; i < cdgDataChunksArray.length; i++)
		{
			if (cdgDataChunksArray[i].getCdgInstruction() == DataChunkReader.CDG_LOAD_COL_TABLE_LOW)
			{
				ColorTable.setColormap(cdgDataChunksArray[i].getCdgData(), 0, colormap);
				externalLyrics.setColormapLow(colormap);
				break;
			}
		}

		for (int i = 0; i < cdgDataChunksArray.length; i++)
		{
			if (cdgDataChunksArray[i].getCdgInstruction() == DataChunkReader.CDG_LOAD_COL_TABLE_HIGH)
			{
				ColorTable.setColormap(cdgDataChunksArray[i].getCdgData(), 8, colormap);
				externalLyrics.setColormapHigh(colormap);
				break;
			}
		}

		// clear screen
		for (int i = 0; i < cdgDataChunksArray.length; i++)
		{
			if (cdgDataChunksArray[i].getCdgInstruction() == DataChunkReader.CDG_MEMORY_PRESET)
			{
				if (MemoryPreset.clearScreen(cdgDataChunksArray[i].getCdgData(), externalLyrics.getPixels()))
					externalLyrics.pixelsChanged();
				break;
			}
		}
	}

	/**
	 * Switches the device to the first preferred 640×480 mode it supports. If none matches, the
	 * mode stays unchanged.
	 */
	public static void chooseBestDisplayMode(GraphicsDevice device)
	{
		DisplayMode best = getBestDisplayMode(device);

		if (best != null) device.setDisplayMode(best);
	}

	/**
	 * The preferred list is scanned in order and the device's modes are compared by width, height
	 * and bit depth. The list entry is returned, not the device's own mode object.
	 */
	private static DisplayMode getBestDisplayMode(GraphicsDevice device)
	{
		for (int x = 0; x < BEST_DISPLAY_MODES.length; x++)
		{
			DisplayMode[] modes = device.getDisplayModes();

			for (int i = 0; i < modes.length; i++)
			{
				if (modes[i].getWidth() == BEST_DISPLAY_MODES[x].getWidth() &&
						modes[i].getHeight() == BEST_DISPLAY_MODES[x].getHeight() &&
						modes[i].getBitDepth() == BEST_DISPLAY_MODES[x].getBitDepth())
				{
					return BEST_DISPLAY_MODES[x];
				}
			}
		}

		return null;
	}

	private void switchFullScreenWindowedMode()
	{
		if (windowedMode && isResisable)
		{
			System.out.println("Go TO FULL SCREEN");
		}
	}

	public void displayDecorations(boolean flag)
	{
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
	}

	/**
	 * Translates player state changes into graphics timer actions. mixerNb does not change the
	 * outcome.
	 */
	public void notifySoundPlayerStateChange(int reason, int mixerNb)
	{
		if (reason == PLAYING_FROM_START)
		{
			EOF = false;
			// Only reset if we weren't in the middle of a user-initiated seek
			if (!seekPending) {
				// A seek done before playback started keeps the row it reached. Otherwise playback
				// starts from row 0.
				currentRowFromCDG = 0;
			}
			seekPending = false;
			pausedPlay = false;

			// Always builds a new timer, so repeated starts do not leave an older timer running.
			startTimedPlay();
		}
		else if (reason == RESUME_PLAYING_AFTER_PAUSE)
		{
			resume();
		}
		else if (reason == PAUSED)
		{
			pause();
		}
		else if (reason == STOPPED)
		{
			stopCdgOnly();
			currentRowFromCDG = 0;
			pausedPlay = false;

			// Stopping rewinds to row 0 and clears the display. END_OF_RESOURCE does the same and
			// also sets EOF, so ticks stop decoding.
			externalLyrics.clearLyricsPanel();
		}
		else if (reason == END_OF_RESOURCE)
		{
			EOF = true;
			currentRowFromCDG = 0;
			if (timer != null) timer.stop();
			if (externalLyrics != null) externalLyrics.clearLyricsPanel();
			cdgFileLoaded = false;
		}
		else if (reason == SKIP_TO_POSITION)
		{
			seeking = true;

			// Jumps the row to the player's time without cdgOffset and without replaying earlier
			// rows, so the image updates only as new rows draw.
			currentRowFromCDG = (int)(player.getCurrentTime() / 3.33333);

			seeking = false;
		}
	}

	/**
	 * Convenience form with mixer 0.
	 */
	public void notifySoundPlayerStateChange(int reason)
	{
		notifySoundPlayerStateChange(reason, 0);
	}

	private void pause()
	{
		pausedPlay = true;
	}

	private void resume()
	{
		pausedPlay = false;
		// Forces a drift correction on the first tick after the pause ends.
		lastMP3PlaybackPosition = 0;
	}

	public void setSoundPlayer(BassPlayer bp)
	{
		player = bp;
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseDragged(MouseEvent me)
	{
		int x = location.x - pressed.getX() + me.getX();
		int y = location.y - pressed.getY() + me.getY();
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	/**
	 * Stores the press position in point, except for presses where isMetaDown is true, which for
	 * mouse events means the right button.
	 */
	private class MyMouseAdapter extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			if (!e.isMetaDown())
			{
				point.x = e.getX();
				point.y = e.getY();
			}
		}
	}

	@Override
	public void run()
	{
	}

	/**
	 * This method sets the text shown in the Scroll Panel.
	 *
	 * @param text Text to be scrolled in the window area
	 */
	public void setScrollText(String text)
	{
		// Throws NullPointerException if called while the scroller is null.
		scrollText.setText(text);
	}

	/**
	 * This method sets the time left in the Time Left Panel.
	 *
	 * @param text Time left in MM:SS format
	 */
	public void setTimeLeftText(String text)
	{
		// Sets only the text; the colour is left as it is.
		timeLeftLabel.setText(text);
	}

	/**
	 * Same as setTimeLeftText but picks the label color
	 * from the configured timer mode:
	 *   - TIMER_USE_COUNTDOWN_COLORS = true → green / orange / red by secondsRemaining
	 *   - false → static TIMER_COLOR
	 */
	public void setTimeLeftText(String text, int secondsRemaining)
	{
		// Updates the text and recolours the label on each call. The colour comes from the
		// remaining seconds when countdown colours are on, or from TIMER_COLOR otherwise; both
		// fall back to defaults when the config cannot be read.
		timeLeftLabel.setText(text);
		boolean useCountdown = true;
		Color staticColor = Color.RED;
		try {
			useCountdown = DrabeRel.Config.ScrollerConfigPane.TIMER_USE_COUNTDOWN_COLORS;
			staticColor = DrabeRel.Config.ScrollerConfigPane.TIMER_COLOR;
		} catch (Throwable ignored) {}
		if (useCountdown) {
			Color c;
			// Example: 25 s left gives green, 15 s gives orange, and 10 s or less gives red. The
			// threshold tests are strict, so exactly 20 s is already orange.
			if (secondsRemaining > 20) c = new Color(0x22, 0xC5, 0x5E);      // green      — >20s
			else if (secondsRemaining > 10) c = new Color(0xF5, 0x9E, 0x0B);  // orange     — 11-20s
			else c = new Color(0xEF, 0x44, 0x44);                              // red        — 10s or less
			timeLeftLabel.setForeground(c);
		} else {
			timeLeftLabel.setForeground(staticColor);
		}
	}

	/**
	 * Returns 0 for null or malformed text, so a damaged preferences entry becomes a zero
	 * coordinate or size instead of an exception.
	 */
	private int safeParseInt(String s)
	{
		int i = 0;
		
		try
		{
			i = Integer.parseInt(s);
		}
		catch(Exception e)
		{
			i = 0;
		}
		
		return i;
	}
}
