/*
 * Animates a list of queue entries (singer, song, wait time) inside a Swing panel, in one of ten
 * styles, with an optional QR code block beside the text. A daemon thread calls repaint every 20
 * ms. Each paint picks what to show: a timed temporary message overrides the entry list. It then
 * reserves a strip for the QR image, clips a child Graphics to the rest of the panel and hands
 * that to the renderer registered for the current style. Renderers are stateful objects held in an
 * EnumMap; they keep their own clocks, offsets and entry index, so setters reset them when the
 * entries, style or font change. The static formatEntry and formatAll turn entries into display
 * strings using toggles read from ScrollerConfigPane, with built-in defaults if that read throws.
 */
package DrabeRel.Utils;

import DrabeRel.Config.ScrollerConfigPane;
import DrabeRel.Kiosk.KioskUrlResolver;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JPanel;

//////////////////////////////////////////////////////////////////
// SCROLL TEXT  (multi-style animation engine)
// Renders a stream of entries set via setEntries(List<ScrollEntry>).
// Supports 10 animation styles (see ScrollStyle).
// Legacy setText(String) is preserved and routed through a single
// entry.
//////////////////////////////////////////////////////////////////
@SuppressWarnings("serial")
public class ScrollText extends JPanel implements Runnable
{
   /**
    * Repaint thread, started at the end of the constructor and interrupted by stopRequest.
    */
   private Thread internalThread;
   /**
    * Loop flag for runWork; volatile so a false written by stopRequest on another thread is seen
    * by the repaint thread.
    */
   private volatile boolean noStopRequested;
   
   /**
    * Origin for the elapsed milliseconds handed to renderers and ColorAnimator; setStyle moves it
    * to now so per-character color animation restarts with a new style.
    */
   private volatile long startMs = System.currentTimeMillis();
   private volatile Color fontColor      = Color.ORANGE;
   private volatile Color bgColor        = Color.BLACK;
   @SuppressWarnings("unused")
   private volatile Color gradientEndColor = Color.WHITE;
   private volatile ColorAnimator.Mode colorMode = ColorAnimator.Mode.STATIC;
   /**
    * Kept in 1..10 by setSpeed; each renderer turns it into its own pixel rate or timing, e.g.
    * pxPerSec.
    */
   private volatile int   speed = 5;          // 1-10
   /**
    * Kept in 12..300 by setFontSize; it drives both scaledFont and computePanelHeight.
    */
   private volatile int   fontSize = 140;
   private volatile ScrollStyle style = ScrollStyle.HORIZONTAL;
   private volatile ScrollPosition position = ScrollPosition.BOTTOM;
   private volatile boolean overlayMode = false;
   
   // QR code
   private volatile boolean showQrCode = false;
   /**
    * Holds only "LEFT" or "RIGHT", because setQrPosition maps every other input to "LEFT".
    */
   private volatile String qrPosition = "LEFT";
   /**
    * Fallback QR target: paint prefers the kiosk claim URL and uses this only when that is null or
    * empty; null means none configured.
    */
   private volatile String qrUrl = null;
   private volatile Color qrFgColor = Color.WHITE;
   private volatile Color qrBgColor = Color.BLACK;
   
   // Custom font name (empty = default BASE_FONT "salade.ttf")
   private volatile String fontFamily = "";
   /**
    * Counter of generated QR images, so paint prints the size diagnostic only for the first three.
    */
   private volatile int qrDiagLogged = 0;
   
   // Entry stream (replaced wholesale on each update)
   private volatile List<ScrollEntry> entries = new ArrayList<ScrollEntry>();
   
   // Temp message that temporarily overrides entries.
   // null = no override active.
   private volatile String legacyText = "";
   /**
    * When not null, paint shows this instead of entries until the clock passes tempMessageEndMs;
    * paint itself then sets it back to null.
    */
   private volatile String tempMessage = null;
   private volatile long   tempMessageEndMs = 0;
   
   /**
    * Loaded once per class; scaledFont derives a bold copy at the current size on every paint.
    */
   private static Font BASE_FONT;
   static
   {
      Font f = null;
      // Path is resolved against the process working directory; any load failure leaves f null.
      try { f = Font.createFont(Font.TRUETYPE_FONT, new File("lib/salade.ttf")); }
      catch (FontFormatException e) { }
      catch (IOException e) { }
      // Fallback so BASE_FONT is never null, since scaledFont calls deriveFont on it without a
      // check.
      if (f == null) f = new Font(Font.SERIF, Font.BOLD, 48);
      // Register so the bundled font is selectable by family name.
      try { GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(f); }
      catch (Exception e) { /* ignore */ }
      // Assigned after registration, so a failed registration still leaves a usable font.
      BASE_FONT = f;
   }
   
   /**
    * One renderer instance per style, each holding animation state between frames; filled only in
    * the constructor and looked up by paint and the reset-calling setters.
    */
   private final Map<ScrollStyle, ScrollRenderer> renderers = new EnumMap<ScrollStyle, ScrollRenderer>(ScrollStyle.class);
   
   //////////////////////////////////////////////////////////////////
   // CONSTRUCTOR
   //////////////////////////////////////////////////////////////////
   public ScrollText(String text, int width)
   {
      // Double buffering avoids flicker from the 50 Hz repaint cycle.
      this.setDoubleBuffered(true);
      this.setOpaque(true);
      this.setBackground(Color.BLACK);
      
      // All ten styles are registered here, so paint's lookup by style finds a renderer for every
      // ScrollStyle value put below.
      this.renderers.put(ScrollStyle.HORIZONTAL, new HorizontalRenderer());
      this.renderers.put(ScrollStyle.VERTICAL_LIST, new VerticalListRenderer());
      this.renderers.put(ScrollStyle.STAR_WARS_CRAWL, new StarWarsRenderer());
      this.renderers.put(ScrollStyle.TYPEWRITER, new TypewriterRenderer());
      this.renderers.put(ScrollStyle.MATRIX, new MatrixRenderer());
      this.renderers.put(ScrollStyle.KARAOKE_BOUNCE, new KaraokeBounceRenderer());
      this.renderers.put(ScrollStyle.FADE, new FadeRenderer());
      this.renderers.put(ScrollStyle.WAVE, new WaveRenderer());
      this.renderers.put(ScrollStyle.FLIP, new FlipRenderer());
      this.renderers.put(ScrollStyle.SLIDE_UP, new SlideUpRenderer());
      
      // Legacy entrypoint: wrap single string in a single ScrollEntry
      this.setText(text);
      
      // Panel height comes from fontSize (see computePanelHeight()).  Caller-supplied
      // width is honored; if 0 or less is passed we fall back to a default width.
      if (width <= 0) width = 600;
      // With the default fontSize of 140 the preferred height is 175 px, from 140 * 1.25.
      this.setPreferredSize(new Dimension(width, computePanelHeight()));
      // Zero minimum width lets layouts shrink the panel; the 30 px minimum height matches the
      // floor in computePanelHeight.
      this.setMinimumSize(new Dimension(0, 30));
      
      // The flag must be true before the thread starts, or runWork's loop would exit on its first
      // check.
      noStopRequested = true;
      this.internalThread = new Thread(this::runWork, "CDG-ScrollText");
      // Daemon status means this repaint thread alone does not keep the JVM running.
      this.internalThread.setDaemon(true);
      this.internalThread.start();
   }
   
   //////////////////////////////////////////////////////////////////
   // PUBLIC CONTROLS
   //////////////////////////////////////////////////////////////////
   public synchronized void setStyle(ScrollStyle s)
   {
      // Choosing the style already active is ignored, so the running animation is not restarted.
      if (s == null || s == this.style) return;
      this.style = s;
      // Restarting the elapsed clock makes ColorAnimator phases begin again from zero for the new
      // style.
      this.startMs = System.currentTimeMillis();
      
      ScrollRenderer r = this.renderers.get(s);
      // Only the newly chosen renderer is reset; the others are reset when they are chosen in
      // turn.
      if (r != null) r.reset();
      
      this.repaint();
   }
   
   public ScrollStyle getStyle()
   {
      return this.style;
   }
   
   public void setTextColor(Color c)
   {
      if (c != null)
      {
         this.fontColor = c;
      }
      
      this.repaint();
   }
   
   public void setBackgroundColor(Color c)
   {
      if (c != null)
      {
         this.bgColor = c;
         // Keeps the JPanel's own background in step with bgColor, which paint fills each frame
         // when not in overlay mode.
         this.setBackground(c);
      }
      
      this.repaint();
   }
   
   public void setGradientEndColor(Color c)
   {
      if (c != null)
      {
         this.gradientEndColor = c;
      }
      
      this.repaint();
   }
   
   public Color getTextColor()
   {
      return this.fontColor;
   }
   
   public Color getBgColor()
   {
      return this.bgColor;
   }
   
   public void setColorMode(ColorAnimator.Mode m)
   {
      if (m != null)
         this.colorMode = m;
      
      this.repaint();
   }
   
   public ColorAnimator.Mode getColorMode()
   {
      return this.colorMode;
   }
   
   public void setSpeed(int s)
   {
      // Clamps into 1..10: for example 0 becomes 1 and 15 becomes 10.
      this.speed = Math.max(1, Math.min(10, s));
   }
   
   public int getSpeed()
   {
      return this.speed;
   }
   
   /** Set font size in pixels and recompute the preferred panel height so
    *  the scroller doesn't render off-screen when size is increased.
    *  Resets every renderer so animations restart with the new size. */
   public void setFontSize(int px)
   {
      // Clamps into 12..300: 400 becomes 300, 5 becomes 12.
      int clamped = Math.max(12, Math.min(300, px));
      // An unchanged size returns early, so renderers are not reset and running animations keep
      // going.
      if (clamped == this.fontSize) return;
      this.fontSize = clamped;
      Dimension cur = this.getPreferredSize();
      // Keeps the current width and only recomputes height; 600 is used if no preferred size is
      // available.
      int w = (cur != null) ? cur.width : 600;
      this.setPreferredSize(new Dimension(w, computePanelHeight()));
      // Every renderer is reset, not just the active one, so each restarts its cycle from the
      // first entry at the new size.
      for (ScrollRenderer r : this.renderers.values())
      {
         r.reset();
      }
      // revalidate asks the layout to pick up the new preferred height before the repaint.
      this.revalidate();
      this.repaint();
   }
   
   public int getFontSize()
   {
      return this.fontSize;
   }
   
   /** Panel height is a function of font size — bigger font needs more vertical room
    *  so glyphs aren't clipped by the scroller strip. */
   public int computePanelHeight()
   {
      // Height is 1.25 times the font size with a 30 px floor: 12 px gives 15, raised to 30; 300
      // px gives 375.
      return Math.max(30, (int) (this.fontSize * 1.25f));
   }
   
   public void setPosition(ScrollPosition p)
   {
      if (p != null) this.position = p;
   }
   
   public ScrollPosition getPosition()
   {
      return this.position;
   }
   
   public void setOverlayMode(boolean on)
   {
      this.overlayMode = on;
      // Turning opacity off lets Swing paint what lies behind the panel, and paint skips its
      // background fill in overlay mode.
      this.setOpaque(!on);
      this.repaint();
   }
   
   public boolean isOverlayMode()
   {
      return this.overlayMode;
   }
   
   public void setShowQrCode(boolean on)
   {
      this.showQrCode = on;
      this.repaint();
   }
   
   public void setQrPosition(String pos)
   {
      // Case-insensitive match on "RIGHT"; null or any other text selects "LEFT".
      this.qrPosition = "RIGHT".equalsIgnoreCase(pos) ? "RIGHT" : "LEFT";
      this.repaint();
   }
   
   public void setQrUrl(String url)
   {
      // An empty string is stored as null, so paint's fallback sees no configured URL.
      this.qrUrl = (url != null && !url.isEmpty()) ? url : null;
      this.repaint();
   }
   
   public void setQrColors(Color fg, Color bg)
   {
      if (fg != null) this.qrFgColor = fg;
      if (bg != null) this.qrBgColor = bg;
      // Clears QRCodeGenerator's cache after the colors change, before the next paint calls
      // generate with the new colors.
      QRCodeGenerator.clearCache();
      this.repaint();
   }
   
   public void setFontFamily(String family)
   {
      // Null becomes empty and the name is trimmed; an empty family makes scaledFont fall back to
      // BASE_FONT.
      this.fontFamily = (family == null) ? "" : family.trim();
      for (ScrollRenderer r : this.renderers.values()) r.reset();
      this.repaint();
   }
   
   /** Replace full entry list (each entry formatted per ScrollerConfigPane settings) */
   public synchronized void setEntries(List<ScrollEntry> es)
   {
      // The caller's list is copied, so later changes to it do not reach the renderers; null
      // becomes an empty list, which most renderers treat as nothing to draw.
      List<ScrollEntry> copy = (es == null) ? new ArrayList<ScrollEntry>() : new ArrayList<ScrollEntry>(es);
      // The whole list is swapped in one write to the volatile field, so paint reads either the
      // old list or the new one.
      this.entries = copy;
      // Only the active renderer is reset; others get reset when setStyle selects them.
      ScrollRenderer r = this.renderers.get(this.style);
      if (r != null) r.reset();
   }
   
   /** Display a temporary message.
    *  The message replaces the normal scroller content until cleared or timeout elapses. */
   public synchronized void showTemporaryMessage(String msg)
   {
      if (msg == null || msg.isEmpty()) return;
      this.tempMessage = msg;
      // The message stays visible for 12000 ms from now unless clearTemporaryMessage runs first;
      // no repaint is needed because the loop repaints every 20 ms.
      this.tempMessageEndMs = System.currentTimeMillis() + 12000; // 12 s default
      ScrollRenderer r = this.renderers.get(this.style);
      // Resetting makes one-at-a-time renderers start at index 0, which is the message's only
      // slot.
      if (r != null) r.reset();
   }
   
   /** Clear any temporary message immediately. */
   public synchronized void clearTemporaryMessage()
   {
      this.tempMessage = null;
      this.tempMessageEndMs = 0;
      ScrollRenderer r = this.renderers.get(this.style);
      if (r != null) r.reset();
      this.repaint();
   }
   
   /** Legacy: replace everything with a single string (wrapped as non-list entry) */
   public void setText(String text)
   {
      if (text == null) text = "";
      this.legacyText = text;
      // The single entry carries the text as its title, an empty singer and waitMinutes -1, so
      // formatEntry emits just the text with no wait suffix.
      ScrollEntry e = new ScrollEntry();
      e.songTitle = text;
      e.singerName = "";
      e.waitMinutes = -1;
      e.isNowPlaying = false;
      this.setEntries(Collections.singletonList(e));
   }
   
   public void updateSize(double sizeFactor)
   {
      // Map the size factor onto a font-pixel scale: base 140 px * factor.
      int newSize = (int) (140.0 * sizeFactor);
      if (newSize < 12) newSize = 12;
      if (newSize > 300) newSize = 300;
      this.setFontSize(newSize);
   }
   
   public void stopRequest()
   {
      // Clearing the flag ends runWork's loop at its next check.
      this.noStopRequested = false;
      // The interrupt wakes the thread from its 20 ms sleep, so it exits at once instead of after
      // the next repaint.
      if (this.internalThread != null) this.internalThread.interrupt();
   }
   
   public boolean isAlive()
   {
      // False before the constructor has started the thread and after runWork has returned.
      return this.internalThread != null && this.internalThread.isAlive();
   }
   
   //////////////////////////////////////////////////////////////////
   // MAIN LOOP + PAINT
   //////////////////////////////////////////////////////////////////
   @Override
   public void run()
   {
   }
   
   @Override
   public void paint(Graphics g)
   {
      // Swing passes a Graphics2D to lightweight components, and the renderers need its composite
      // and hint methods.
      Graphics2D g2 = (Graphics2D) g;
      int w = this.getWidth();
      int h = this.getHeight();
      // Nothing is drawn while the panel has no area, for example before its first layout.
      if (w <= 0 || h <= 0) return;
      
      // 1) Background — if we're not in overlay mode fill the full rect every
      //    frame so nothing shows through.
      if (!this.overlayMode)
      {
         g2.setColor(this.bgColor);
         g2.fillRect(0, 0, w, h);
      }
      // Antialiasing is enabled after the fill and applies to both the renderer's text and the QR
      // label.
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      
      // 2) Pick whatever should be displayed: temporary message OR entries stream
      List<ScrollEntry> toRender = this.entries;
      // The volatile is read into a local once, so the expiry check and the use below see the same
      // value.
      String temp = this.tempMessage;
      if (temp != null)
      {
         // While the message is live it is wrapped as a one-entry list with only a title, which
         // formatEntry prints as the plain text.
         if (System.currentTimeMillis() < this.tempMessageEndMs)
         {
            ScrollEntry e = new ScrollEntry();
            e.songTitle = temp;
            toRender = Collections.singletonList(e);
         }
         else
         {
            // Expiry happens lazily on the first paint past the deadline; the renderer is not
            // reset here, and the modulo on entryIdx in each renderer absorbs the list change.
            this.tempMessage = null;
         }
      }
      
      // 3) Resolve QR URL (kiosk claim URL, falling back to the configured one)
      String resolved = this.showQrCode ? resolveKioskQrUrl() : null;
      // The kiosk claim URL wins when present; otherwise the configured qrUrl is used, which may
      // be null.
      String liveQrUrl = (resolved != null && !resolved.isEmpty()) ? resolved : this.qrUrl;
      
      // These defaults mean no QR strip; qrX of -1 marks that no QR image is to be drawn in step
      // 5.
      int qrBlockW = 0;
      int qrImgSize = 0;
      int qrX = -1, qrY = 0;
      BufferedImage qrImg = null;
      String qrLabel = "SCAN TO SING";
      
      // When ScrollerConfigPane.QR_FLOAT is enabled the QR is shown elsewhere,
      // so skip drawing it inline to avoid double-rendering.
      boolean floating = false;
      // Reading the config is wrapped so any Throwable, such as a class load failure, leaves
      // floating false and the QR inline.
      try { floating = ScrollerConfigPane.QR_FLOAT; }
      catch (Throwable ignore) { }
      if (this.showQrCode && !floating && liveQrUrl != null && !liveQrUrl.isEmpty())
      {
         // The label takes a sixth of the height, at least 8 px, and the image gets the rest less
         // 4: with h = 175, labelH is 29, qrImgSize 142 and the block 146 px wide.
         int labelH = Math.max(8, h / 6);
         qrImgSize = Math.max(16, h - labelH - 4);
         qrImg = QRCodeGenerator.generate(liveQrUrl, qrImgSize, this.qrFgColor, this.qrBgColor);
         if (qrImg != null)
         {
            // The post-increment means only the first three generated images are logged.
            if (this.qrDiagLogged++ < 3)
            {
               System.out.println("[ScrollText-QR] generated QR image: " +
                     qrImg.getWidth() + "x" + qrImg.getHeight() +
                     " for url=" + liveQrUrl);
            }
            qrBlockW = qrImgSize + 4;
            qrY = 1;
            // Right placement sits flush against the right edge; left placement starts 2 px in.
            qrX = "RIGHT".equals(this.qrPosition) ? (w - qrBlockW) : 2;
         }
      }
      
      // 4) Scrolling area excludes QR strip
      int scrollX0 = (qrBlockW > 0 && "LEFT".equals(this.qrPosition)) ? (qrBlockW + 2) : 0;
      // The scroll area loses the QR block plus a 2 px gap: with w = 600 and a 146 px block,
      // scrollW is 452 and starts at x = 148 when the QR is on the left.
      int scrollW  = w - ((qrBlockW > 0) ? qrBlockW + 2 : 0);
      // A 10 px floor keeps renderers from receiving zero or negative widths on very narrow
      // panels.
      if (scrollW < 10) scrollW = 10;
      
      Font f = this.scaledFont();
      // Elapsed time since startMs feeds ColorAnimator, while renderers also keep their own
      // wall-clock timers for motion.
      long elapsed = System.currentTimeMillis() - this.startMs;
      
      ScrollRenderer renderer = this.renderers.get(this.style);
      // Falls back to the horizontal marquee if the current style has no registered renderer.
      if (renderer == null) renderer = this.renderers.get(ScrollStyle.HORIZONTAL);
      
      // The child Graphics is translated and clipped to the scroll area, so renderers draw in
      // local coordinates from 0 to scrollW.
      Graphics2D sg = (Graphics2D) g2.create(scrollX0, 0, scrollW, h);
      // Any exception from a renderer is dropped so one bad frame does not break Swing painting;
      // the child Graphics is disposed in every case.
      try { renderer.render(sg, scrollW, h, toRender, fontColor, bgColor, f, speed, elapsed); }
      catch (Exception ignore) { }
      finally { sg.dispose(); }
      
      // 5) QR on top
      if (qrImg != null && qrX >= 0)
      {
         // The QR is drawn after the text, so it sits on top of anything that reaches into its
         // strip.
         g2.drawImage(qrImg, qrX, qrY, qrImgSize, qrImgSize, null);
         // The label font scales with the image, with a 7 pt floor: 142 px gives 17.
         int labelFontSize = Math.max(7, qrImgSize / 8);
         Font labelFont = new Font("SansSerif", Font.BOLD, labelFontSize);
         g2.setFont(labelFont);
         FontMetrics lfm = g2.getFontMetrics();
         int labelW = lfm.stringWidth(qrLabel);
         // Centers the label horizontally under the image; a label wider than the image starts
         // left of qrX.
         int labelX = qrX + (qrImgSize - labelW) / 2;
         // The baseline is placed one ascent below the image's bottom edge, inside the reserved
         // label band.
         int labelY = qrY + qrImgSize + lfm.getAscent();
         g2.setColor(this.qrFgColor);
         g2.drawString(qrLabel, labelX, labelY);
      }
   }
   
   private Font scaledFont()
   {
      // Bounds 10..300 here also cover fontSize values, which setFontSize already keeps within
      // 12..300.
      float pts = (float) this.fontSize;
      if (pts < 10) pts = 10;
      if (pts > 300) pts = 300;
      String fam = this.fontFamily;
      if (fam != null && !fam.isEmpty())
      {
         // Use a system font by family name (e.g. "Arial")
         return new Font(fam, Font.BOLD, (int) pts);
      }
      // An empty family uses the shared font, derived bold at the current size.
      return BASE_FONT.deriveFont(Font.BOLD, pts);
   }
   
   /** Repaint loop: ticks at 50 Hz until stopRequest() is called. */
   private void runWork()
   {
      // Checked once per tick, so stopRequest ends the loop within one 20 ms period even without
      // the interrupt.
      while (this.noStopRequested)
      {
         try
         {
            // Sleeping before repaint gives about 50 ticks per second; repaint only queues a paint
            // request.
            Thread.sleep(20);      // 50 Hz repaint
            this.repaint();
         }
         catch (InterruptedException ie)
         {
            // The interrupt flag is restored before breaking, so the thread ends with its
            // interrupt status intact.
            Thread.currentThread().interrupt();
            break;
         }
         catch (Exception e)
         {
            // Never let the render loop die
         }
      }
   }
   
   //////////////////////////////////////////////////////////////////
   // HELPERS
   //////////////////////////////////////////////////////////////////
   
   private static volatile String lastQrDiag = "";
   
   /** Resolve the kiosk claim URL for the QR code.  Logs only when the
    *  result changes, but re-evaluates on each paint so that a URL that
    *  arrives later still shows up. */
   private static String resolveKioskQrUrl()
   {
      // Runs on every paint while showShowQrCode is on, so a claim URL that appears later is
      // picked up on the next frame.
      try
      {
         String url = KioskUrlResolver.getCurrentClaimUrl();
         String diag = (url != null && !url.isEmpty()) ? ("url=" + url) : "no url yet";
         // Prints only when the result differs from the last one logged, avoiding a line per
         // frame.
         if (!diag.equals(lastQrDiag))
         {
            lastQrDiag = diag;
            System.out.println("[ScrollText-QR] " + diag);
         }
         return (url != null && !url.isEmpty()) ? url : null;
      }
      catch (Throwable t)
      {
         // Any Throwable, including a failure loading KioskUrlResolver, makes paint fall back to
         // qrUrl.
         System.out.println("[ScrollText-QR] error resolving: " + t.getMessage());
         return null;
      }
   }
   
   /**
    * Format a single ScrollEntry per ScrollerConfigPane's content toggles + separator.
    * Returns e.g. "NOW: Singer - Song" or "Singer - Song (~3 min)"
    */
   public static String formatEntry(ScrollEntry e)
   {
      // A null entry formats as an empty string, which formatAll still separates like any other
      // entry.
      if (e == null) return "";
      boolean showSinger, showSong, showWait;
      String sep;
      // Reads the content toggles from ScrollerConfigPane; any Throwable switches to singer and
      // song on, wait off, and " - " as separator.
      try
      {
         showSinger = ScrollerConfigPane.SHOW_SINGER_NAME;
         showSong   = ScrollerConfigPane.SHOW_SONG_TITLE;
         showWait   = ScrollerConfigPane.SHOW_WAIT_TIME;
         sep        = ScrollerConfigPane.SEPARATOR;
      }
      catch (Throwable t)
      {
         showSinger = true; showSong = true; showWait = false; sep = " - ";
      }
      if (sep == null) sep = " - ";
      
      StringBuilder sb = new StringBuilder();
      // A non-empty label replaces the "NOW: " prefix, so a labeled now-playing entry shows its
      // label instead.
      if (e.label != null && !e.label.isEmpty())
      {
         sb.append(e.label);
      }
      else if (e.isNowPlaying)
      {
         sb.append("NOW: ");
      }
      
      // Tracks whether something was written, so the separator and the space before the wait
      // suffix appear only between parts.
      boolean wrote = false;
      if (showSinger && e.singerName != null && !e.singerName.isEmpty())
      {
         sb.append(e.singerName);
         wrote = true;
      }
      if (showSong && e.songTitle != null && !e.songTitle.isEmpty())
      {
         if (wrote) sb.append(sep);
         sb.append(e.songTitle);
         wrote = true;
      }
      // Now-playing entries and negative waits get no suffix; waitMinutes 3 appends "(~3 min)".
      if (showWait && !e.isNowPlaying && e.waitMinutes >= 0)
      {
         if (wrote) sb.append(' ');
         sb.append("(~").append(e.waitMinutes).append(" min)");
      }
      // If every part was hidden or empty, the raw title is used so the entry does not vanish:
      // with singer shown but empty and song hidden, the title still prints.
      if (sb.length() == 0 && e.songTitle != null)
      {
         sb.append(e.songTitle);
      }
      return sb.toString();
   }
   
   /** Concatenate all entries with configurable ENTRY_SEPARATOR. */
   public static String formatAll(List<ScrollEntry> entries)
   {
      // A null or empty list gives "", which callers such as HorizontalRenderer replace with a
      // blank.
      if (entries == null || entries.isEmpty()) return "";
      String entrySep;
      // Same fallback pattern as formatEntry: any Throwable or null separator gives " ....... ".
      try { entrySep = ScrollerConfigPane.ENTRY_SEPARATOR; }
      catch (Throwable t) { entrySep = " ....... "; }
      if (entrySep == null) entrySep = " ....... ";
      
      StringBuilder sb = new StringBuilder();
      // The separator goes only between entries: three entries give two separators.
      for (int i = 0; i < entries.size(); i++)
      {
         if (i > 0) sb.append(entrySep);
         sb.append(formatEntry(entries.get(i)));
      }
      return sb.toString();
   }
   
   //////////////////////////////////////////////////////////////////
   // INLINE RENDERERS
   //////////////////////////////////////////////////////////////////
   
   /** Scroll speed in pixels per second for a speed setting of 1..10. */
   private static double pxPerSec(int speed)
   {
      // Linear in speed: 1 gives 30 px/s, 5 gives 150 px/s, 10 gives 300 px/s.
      return 30.0 + (speed - 1) * 30.0;   // 30px/s at speed1 .. 300px/s at speed10
   }
   
   /** Pull the current color-animation config from ScrollerConfigPane (with fallback) */
   private static ColorAnimator.Mode activeColorMode()
   {
      // Renderers read the color mode from the config on each frame; any Throwable falls back to
      // STATIC.
      try { return ScrollerConfigPane.COLOR_MODE; }
      catch (Throwable t) { return ColorAnimator.Mode.STATIC; }
   }
   private static Color activeGradientEnd()
   {
      // Same pattern for the gradient end color, with white as fallback.
      try { return ScrollerConfigPane.GRADIENT_END_COLOR; }
      catch (Throwable t) { return Color.WHITE; }
   }
   
   /** Draw a string character-by-character with animator colors.
    *  Returns the ending X so callers can chain for their own layout. */
   private static int drawAnimatedString(Graphics2D g2, String s, int x, int y,
                                         FontMetrics fm, Color base, Color endCol,
                                         ColorAnimator.Mode mode,
                                         long elapsedMs, int speed)
   {
      // Drawing one char at a time lets ColorAnimator color each index separately; x advances by
      // each char's width, so kerning between pairs is not applied.
      int xx = x;
      int total = s.length();
      for (int i = 0; i < total; i++)
      {
         char c = s.charAt(i);
         Color col = ColorAnimator.getColor(mode, base, endCol,
                                            i, total, elapsedMs, speed);
         g2.setColor(col);
         g2.drawString(String.valueOf(c), xx, y);
         xx += fm.charWidth(c);
      }
      return xx;
   }
   
   /** Horizontal marquee — one line, scrolls left. */
   private static class HorizontalRenderer implements ScrollRenderer
   {
      /**
       * A lastT of 0 marks that no frame has been drawn since construction or reset.
       */
      private long lastT = 0L;
      private double offset = 0.0;
      
      /**
       * Reset returns the marquee to its start position and makes the next frame's time step zero.
       */
      public void reset() { this.offset = 0; this.lastT = 0; }
      
      public void render(Graphics2D g2, int width, int height,
                         List<ScrollEntry> entries, Color fg, Color bg, Font font,
                         int speed, long elapsedMs)
      {
         String txt = ScrollText.formatAll(entries);
         if (txt.isEmpty()) txt = " ";
         // Eight trailing spaces separate one copy of the text from the next tile.
         txt = txt + "        ";      // breathing room
         g2.setFont(font);
         FontMetrics fm = g2.getFontMetrics();
         // At least 1 so the modulo below never divides by zero.
         int tileW = Math.max(1, fm.stringWidth(txt));
         // Centers the text vertically: the baseline sits halfway between ascent and descent
         // within the height.
         int baseline = (height + fm.getAscent() - fm.getDescent()) / 2;
         
         long now = System.currentTimeMillis();
         // The first frame after reset uses dt = 0, so the marquee does not jump by the time since
         // construction.
         if (this.lastT == 0) this.lastT = now;
         double dt = (now - this.lastT) / 1000.0;
         this.lastT = now;
         // Movement uses real elapsed time, so scroll speed stays the same if frames arrive late.
         this.offset += ScrollText.pxPerSec(speed) * dt;
         
         // The offset wraps within one tile: offset 1030 with tileW 500 gives startX = -30.
         int startX = -(int) (this.offset % tileW);
         if (startX > 0) startX -= tileW;
         
         ColorAnimator.Mode mode = ScrollText.activeColorMode();
         Color endCol = ScrollText.activeGradientEnd();
         
         // Copies of the text are drawn one tile apart until they pass the right edge, so the
         // strip stays filled.
         for (int x = startX; x < width; x += tileW)
         {
            ScrollText.drawAnimatedString(g2, txt, x, baseline, fm, fg, endCol,
                                          mode, elapsedMs, speed);
         }
      }
   }
   
   /** Vertical list — one entry per row, top-down */
   private static class VerticalListRenderer implements ScrollRenderer
   {
      public void reset() { }
      public void render(Graphics2D g2, int width, int height,
                         List<ScrollEntry> entries, Color fg, Color bg, Font font,
                         int speed, long elapsedMs)
      {
         // An empty list draws nothing, leaving only the background.
         if (entries.isEmpty()) return;
         // The font shrinks to fit entries into the height, with the divisor at least 2: height
         // 175 with 3 entries gives 49.6 pt, with 1 entry 74.4 pt.
         float pts = Math.max(10f, (float) height / Math.max(2, entries.size()) * 0.85f);
         Font small = font.deriveFont(Font.BOLD, pts);
         g2.setFont(small);
         FontMetrics fm = g2.getFontMetrics();
         int lineH = fm.getHeight();
         // The first baseline is one ascent down, so the top row is not clipped.
         int y = fm.getAscent();
         ColorAnimator.Mode mode = ScrollText.activeColorMode();
         Color endCol = ScrollText.activeGradientEnd();
         for (ScrollEntry e : entries)
         {
            // Rows past the bottom edge are skipped, so long lists are cut off rather than
            // scrolled.
            if (y > height) break;
            // "NOW PLAYING" in brighter color
            Color base = (e.isNowPlaying) ? brighten(fg) : fg;
            String s = ScrollText.formatEntry(e);
            ScrollText.drawAnimatedString(g2, s, 8, y, fm, base,
                                          endCol, mode, elapsedMs, speed);
            y += lineH;
         }
      }
      private Color brighten(Color c)
      {
         // Adds 40 to each channel, capped at 255, so white stays white.
         return new Color(Math.min(255, c.getRed()+40), Math.min(255, c.getGreen()+40), Math.min(255, c.getBlue()+40));
      }
   }
   
   /** Star Wars crawl — entries scroll upward and fade out toward the top */
   private static class StarWarsRenderer implements ScrollRenderer
   {
      /**
       * A startT of 0 means the crawl has not started since construction or reset.
       */
      private long startT = 0L;
      public void reset() { this.startT = 0; }
      public void render(Graphics2D g2, int width, int height,
                         List<ScrollEntry> entries, Color fg, Color bg, Font font,
                         int speed, long elapsedMs)
      {
         if (entries.isEmpty()) return;
         if (this.startT == 0) this.startT = System.currentTimeMillis();
         // The font is 40% of the height, at least 12 pt.
         float pts = Math.max(12f, height * 0.4f);
         Font f = font.deriveFont(Font.BOLD | Font.ITALIC, pts);
         g2.setFont(f);
         FontMetrics fm = g2.getFontMetrics();
         int lineH = fm.getHeight();
         
         // Speed 1 gives 20 px/s, speed 10 gives 65 px/s.
         double speedPxPerSec = 15.0 + speed * 5.0;
         double e = (System.currentTimeMillis() - this.startT) / 1000.0;
         double scrollY = e * speedPxPerSec;
         
         // Each entry occupies one line so the loop cycles via #entries * lineH
         int totalH = entries.size() * lineH + height;
         // The block starts at the bottom and rises, wrapping every totalH pixels: 3 entries with
         // lineH 90 and height 175 give totalH 445, and after 100 px of scroll the first line sits
         // at y = 75.
         double y = height - (scrollY % totalH);
         ColorAnimator.Mode mode = ScrollText.activeColorMode();
         Color endCol = ScrollText.activeGradientEnd();
         for (ScrollEntry ent : entries)
         {
            String s = ScrollText.formatEntry(ent);
            int sw = fm.stringWidth(s);
            double yPos = y;
            // Lines wholly above or below the panel are skipped.
            if (yPos > -lineH && yPos < height + lineH)
            {
               // higher = more transparent
               float alpha = (float) Math.max(0.15, Math.min(1.0, (yPos / (double) height) + 0.2));
               // Alpha is yPos / height + 0.2, clamped to 0.15..1, so lines fade as they rise:
               // yPos 35 of 175 gives 0.4, and near the bottom it is 1.
               Composite old = g2.getComposite();
               g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
               ScrollText.drawAnimatedString(g2, s, (width - sw) / 2, (int) yPos,
                                             fm, fg, endCol, mode, elapsedMs, speed);
               // The previous composite is restored so the next line's alpha does not compound.
               g2.setComposite(old);
            }
            y += lineH;
         }
      }
   }
   
   /** Typewriter — one entry at a time, reveal char by char + blinking caret.
    *  Paces per-character on wall-clock time. Only the currently visible
    *  prefix of `full` is ever touched by drawAnimatedString. */
   private static class TypewriterRenderer implements ScrollRenderer
   {
      /**
       * Index of the entry being typed; render advances it in a loop over the list.
       */
      private int  entryIdx = 0;
      private long startT = 0L;
      public void reset() { this.entryIdx = 0; this.startT = 0; }
      public void render(Graphics2D g2, int width, int height,
                         List<ScrollEntry> entries, Color fg, Color bg, Font font,
                         int speed, long elapsedMs)
      {
         if (entries.isEmpty()) return;
         if (this.startT == 0) this.startT = System.currentTimeMillis();
         // The modulo keeps the index valid when the list shrinks without a reset, such as when a
         // temporary message replaces the entries or expires.
         this.entryIdx %= entries.size();
         String full = ScrollText.formatEntry(entries.get(this.entryIdx));
         if (full.isEmpty()) full = " ";
         
         long now = System.currentTimeMillis();
         // Delay per revealed char: speed 1 gives 120 ms, speed 10 gives 30 ms.
         long charMs = Math.max(20, 130 - speed * 10);      // ms per revealed char
         long holdMs = 2500;                                 // linger after done
         // One cycle is typing time plus a 2500 ms hold: 20 chars at 80 ms take 4100 ms before the
         // next entry.
         long total  = full.length() * charMs + holdMs;
         long t = now - this.startT;
         // After a full cycle, move to the next entry and restart its clock from now.
         if (t > total)
         {
            this.entryIdx = (this.entryIdx + 1) % entries.size();
            this.startT = now; t = 0;
         }
         // Chars revealed so far, capped at the full length during the hold phase.
         int chars = (int) Math.min(full.length(), t / charMs);
         String shown = full.substring(0, chars);
         // Blinking caret every 350ms
         boolean caretOn = ((now / 350) & 1) == 0;
         // The caret shows only while typing and blinks on a 350 ms half-period taken from the
         // wall clock.
         if (chars < full.length() && caretOn) shown = shown + "_";
         
         // The font is 55% of the height with a 14 pt floor, regardless of the fontSize setting.
         float pts = Math.max(14f, height * 0.55f);
         Font f = font.deriveFont(Font.BOLD, pts);
         g2.setFont(f);
         FontMetrics fm = g2.getFontMetrics();
         int baseline = (height + fm.getAscent() - fm.getDescent()) / 2;
         ColorAnimator.Mode mode = ScrollText.activeColorMode();
         Color endCol = ScrollText.activeGradientEnd();
         ScrollText.drawAnimatedString(g2, shown, 12, baseline, fm, fg, endCol,
                                       mode, elapsedMs, speed);
      }
   }
   
   /** Matrix — characters resolve out of random glyphs, one entry at a time. */
   private static class MatrixRenderer implements ScrollRenderer
   {
      private static final char[] GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^&*<>?/".toCharArray();
      /**
       * The fixed seed makes the random glyph sequence the same for each new instance.
       */
      private final Random rng = new Random(0xC0FFEE);
      private int  entryIdx = 0;
      private long startT = 0L;
      public void reset() { this.entryIdx = 0; this.startT = 0; }
      public void render(Graphics2D g2, int width, int height,
                         List<ScrollEntry> entries, Color fg, Color bg, Font font,
                         int speed, long elapsedMs)
      {
         if (entries.isEmpty()) return;
         if (this.startT == 0) this.startT = System.currentTimeMillis();
         this.entryIdx %= entries.size();
         String target = ScrollText.formatEntry(entries.get(this.entryIdx));
         if (target.isEmpty()) target = " ";
         
         long now = System.currentTimeMillis();
         // Time per resolved char: speed 1 gives 185 ms, speed 10 gives 50 ms.
         long resolveMs = Math.max(40, 200 - speed * 15);
         long holdMs    = 2500;
         long total     = target.length() * resolveMs + holdMs;
         long t = now - this.startT;
         if (t > total)
         {
            this.entryIdx = (this.entryIdx + 1) % entries.size();
            this.startT = now; t = 0;
         }
         
         // Characters before this index show their real glyph; the rest still cycle through random
         // glyphs.
         int resolved = (int) Math.min(target.length(), t / resolveMs);
         
         float pts = Math.max(14f, height * 0.55f);
         Font f = font.deriveFont(Font.BOLD, pts);
         g2.setFont(f);
         FontMetrics fm = g2.getFontMetrics();
         int baseline = (height + fm.getAscent() - fm.getDescent()) / 2;
         int x = 12;
         ColorAnimator.Mode mode = ScrollText.activeColorMode();
         Color endCol = ScrollText.activeGradientEnd();
         // Resolved chars: target glyphs painted in configured color(s).
         // Unresolved chars: fresh random glyph each frame, tinted down
         // toward green so they read as "unresolved".
         char[] chars = target.toCharArray();
         for (int i = 0; i < chars.length; i++)
         {
            char c; Color col;
            if (i < resolved)
            {
               c = chars[i];
               col = ColorAnimator.getColor(mode, fg, endCol,
                                            i, chars.length, elapsedMs, speed);
            }
            else
            {
               // A new random glyph is drawn for each unresolved position on each frame, which
               // gives the flicker.
               c = GLYPHS[this.rng.nextInt(GLYPHS.length)];
               Color base = ColorAnimator.getColor(mode, fg, endCol,
                                                   i, chars.length, elapsedMs, speed);
               // Red and blue drop by 80 and green only by 20, tinting unresolved glyphs toward
               // green.
               col = new Color(Math.max(0, base.getRed() - 80),
                               Math.max(0, base.getGreen() - 20),
                               Math.max(0, base.getBlue() - 80));
            }
            g2.setColor(col);
            g2.drawString(String.valueOf(c), x, baseline);
            x += fm.charWidth(c);
            // Drawing stops once x passes the right edge, so long entries are cut off.
            if (x > width) break;
         }
      }
   }
   
   /** Karaoke bounce — entries bounce into view with an elastic easing */
   private static class KaraokeBounceRenderer implements ScrollRenderer
   {
      private int  entryIdx = 0;
      private long startT = 0L;
      public void reset() { this.entryIdx = 0; this.startT = 0; }
      public void render(Graphics2D g2, int width, int height,
                         List<ScrollEntry> entries, Color fg, Color bg, Font font,
                         int speed, long elapsedMs)
      {
         if (entries.isEmpty()) return;
         if (this.startT == 0) this.startT = System.currentTimeMillis();
         this.entryIdx %= entries.size();
         String s = ScrollText.formatEntry(entries.get(this.entryIdx));
         if (s.isEmpty()) s = " ";
         float pts = Math.max(14f, height * 0.6f);
         Font f = font.deriveFont(Font.BOLD, pts);
         g2.setFont(f);
         FontMetrics fm = g2.getFontMetrics();
         int sw = fm.stringWidth(s);
         int baseline = (height + fm.getAscent() - fm.getDescent()) / 2;
         
         long now = System.currentTimeMillis();
         long inMs  = 600;
         // The hold shortens with speed: speed 1 gives 3250 ms, speed 10 gives 1000 ms; at speed 5
         // a cycle is 600 + 2250 + 500 = 3350 ms.
         long holdMs = Math.max(800, 3500 - speed * 250);
         long outMs = 500;
         long total = inMs + holdMs + outMs;
         long t = now - this.startT;
         if (t > total)
         {
            this.entryIdx = (this.entryIdx + 1) % entries.size();
            this.startT = now; t = 0;
         }
         
         double x;
         // Center position; it is negative when the text is wider than the area.
         int targetX = (width - sw) / 2;
         if (t < inMs)
         {
            // elastic ease-out from the right
            double p = (double) t / inMs;
            // Cubic ease-out: fast entry slowing as it nears targetX.
            double eased = 1 - Math.pow(1 - p, 3);
            // A sine bump of up to 18 px at the midpoint pulls the text left of the eased path,
            // then back to zero by the end.
            double overshoot = Math.sin(p * Math.PI) * 18;
            // With width 450, targetX 100 and p 0.5, eased is 0.875, giving 450 - 350 * 0.875 - 18
            // = 125.75.
            x = width + (targetX - width) * eased - overshoot;
         }
         else if (t < inMs + holdMs)
         {
            x = targetX;
         }
         else
         {
            double p = (double) (t - inMs - holdMs) / outMs;
            double eased = p * p;
            // Quadratic ease-in toward -sw, where the text is fully off the left edge.
            x = targetX + (-sw - targetX) * eased;
         }
         
         ColorAnimator.Mode mode = ScrollText.activeColorMode();
         Color endCol = ScrollText.activeGradientEnd();
         ScrollText.drawAnimatedString(g2, s, (int) x, baseline, fm, fg, endCol,
                                       mode, elapsedMs, speed);
      }
   }
   
   /** Fade — entries cross-fade centered, one at a time */
   private static class FadeRenderer implements ScrollRenderer
   {
      private int  entryIdx = 0;
      private long startT = 0L;
      public void reset() { this.entryIdx = 0; this.startT = 0; }
      public void render(Graphics2D g2, int width, int height,
                         List<ScrollEntry> entries, Color fg, Color bg, Font font,
                         int speed, long elapsedMs)
      {
         if (entries.isEmpty()) return;
         if (this.startT == 0) this.startT = System.currentTimeMillis();
         this.entryIdx %= entries.size();
         // With a single entry, next equals entryIdx, so that entry fades into itself.
         int next = (this.entryIdx + 1) % entries.size();
         String a = ScrollText.formatEntry(entries.get(this.entryIdx));
         String b = ScrollText.formatEntry(entries.get(next));
         long now = System.currentTimeMillis();
         // Fade length: speed 5 gives 800 ms; hold: speed 5 gives 3500 ms, so one cycle is 4300
         // ms.
         long fadeMs = Math.max(300, 1200 - speed * 80);
         long holdMs = Math.max(1500, 5000 - speed * 300);
         long total  = holdMs + fadeMs;
         long t = now - this.startT;
         if (t > total)
         {
            this.entryIdx = next;
            this.startT = now; t = 0;
         }
         float pts = Math.max(14f, height * 0.6f);
         Font f = font.deriveFont(Font.BOLD, pts);
         g2.setFont(f);
         FontMetrics fm = g2.getFontMetrics();
         int baseline = (height + fm.getAscent() - fm.getDescent()) / 2;
         
         float alphaA = 1.0f, alphaB = 0.0f;
         // During the hold only the current entry is visible; alphaB stays 0, so drawCentered
         // skips b.
         if (t <= holdMs) { /* a only */ }
         else
         {
            // p rises from 0 to at most 1, since larger t restarts the cycle above, so the two
            // alphas always sum to 1.
            float p = (float) (t - holdMs) / fadeMs;
            alphaA = 1.0f - p;
            alphaB = p;
         }
         
         ColorAnimator.Mode mode = ScrollText.activeColorMode();
         Color endCol = ScrollText.activeGradientEnd();
         drawCentered(g2, a, alphaA, fg, endCol, mode, fm, width, baseline, elapsedMs, speed);
         drawCentered(g2, b, alphaB, fg, endCol, mode, fm, width, baseline, elapsedMs, speed);
      }
      private void drawCentered(Graphics2D g2, String s, float alpha, Color fg,
                                Color endCol, ColorAnimator.Mode mode,
                                FontMetrics fm, int width, int baseline,
                                long elapsedMs, int speed)
      {
         // Zero alpha is skipped so no invisible draw calls are made.
         if (alpha <= 0f) return;
         Composite old = g2.getComposite();
         // Math.min guards the upper bound that AlphaComposite accepts.
         g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, alpha)));
         int sw = fm.stringWidth(s);
         ScrollText.drawAnimatedString(g2, s, (width - sw) / 2, baseline, fm, fg, endCol,
                                       mode, elapsedMs, speed);
         g2.setComposite(old);
      }
   }
   
   /** Wave — horizontal scroll + sin() vertical offset */
   private static class WaveRenderer implements ScrollRenderer
   {
      private long lastT = 0L;
      private double offset = 0.0;
      public void reset() { this.offset = 0; this.lastT = 0; }
      public void render(Graphics2D g2, int width, int height,
                         List<ScrollEntry> entries, Color fg, Color bg, Font font,
                         int speed, long elapsedMs)
      {
         String txt = ScrollText.formatAll(entries);
         if (txt.isEmpty()) txt = " ";
         txt = txt + "        ";
         // Like HorizontalRenderer but with a font of 60% of the height, leaving room for the
         // vertical swing.
         float pts = Math.max(14f, height * 0.6f);
         Font f = font.deriveFont(Font.BOLD, pts);
         g2.setFont(f);
         FontMetrics fm = g2.getFontMetrics();
         int tileW = Math.max(1, fm.stringWidth(txt));
         int baseline = (height + fm.getAscent() - fm.getDescent()) / 2;
         
         long now = System.currentTimeMillis();
         if (this.lastT == 0) this.lastT = now;
         double dt = (now - this.lastT) / 1000.0;
         this.lastT = now;
         // Same time-based scroll as the marquee, so both styles move at the same speed.
         this.offset += ScrollText.pxPerSec(speed) * dt;
         
         int startX = -(int) (this.offset % tileW);
         if (startX > 0) startX -= tileW;
         
         // Swing amplitude is 10% of the height, at least 2 px: height 175 gives 17.5 px.
         double amp = Math.max(2, height * 0.10);
         // The phase advances one radian every 200 ms, making the wave travel even when the text
         // is still.
         double phase = elapsedMs / 200.0;
         ColorAnimator.Mode mode = ScrollText.activeColorMode();
         Color endCol = ScrollText.activeGradientEnd();
         int total = txt.length();
         for (int tx = startX; tx < width; tx += tileW)
         {
            // draw each char with its own y-offset for the wave effect
            int charX = tx;
            for (int i = 0; i < total; i++)
            {
               char c = txt.charAt(i);
               int cw = fm.charWidth(c);
               // Off-screen chars still advance charX, so the positions of later chars stay
               // correct.
               if (charX + cw < 0 || charX > width) { charX += cw; continue; }
               // The offset depends on screen x and char index, so neighboring chars sit at
               // different heights.
               double dy = Math.sin((charX + i * 12) * 0.04 + phase) * amp;
               // The color index counts the padding spaces too, since total is the padded length.
               Color col = ColorAnimator.getColor(mode, fg, endCol, i, total, elapsedMs, speed);
               g2.setColor(col);
               g2.drawString(String.valueOf(c), charX, baseline + (int) dy);
               charX += cw;
            }
         }
      }
   }
   
   /** Airport flip — random glyphs that settle left-to-right onto the
    *  upper-cased entry. */
   private static class FlipRenderer implements ScrollRenderer
   {
      private static final char[] GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 -.,!?".toCharArray();
      /**
       * A fixed seed, so each new instance flips through the same random sequence.
       */
      private final Random rng = new Random(24301L);
      private int  entryIdx = 0;
      private long startT = 0L;
      public void reset() { this.entryIdx = 0; this.startT = 0; }
      public void render(Graphics2D g2, int width, int height,
                         List<ScrollEntry> entries, Color fg, Color bg, Font font,
                         int speed, long elapsedMs)
      {
         if (entries.isEmpty()) return;
         if (this.startT == 0) this.startT = System.currentTimeMillis();
         this.entryIdx %= entries.size();
         // Upper-casing matches the capitals-only GLYPHS alphabet used for unsettled positions.
         String target = ScrollText.formatEntry(entries.get(this.entryIdx)).toUpperCase();
         if (target.isEmpty()) target = " ";
         
         long now = System.currentTimeMillis();
         // Time per settled char: speed 1 gives 168 ms, speed 10 gives 60 ms.
         long flipMs = Math.max(40, 180 - speed * 12);
         long holdMs = 2200;
         long total  = target.length() * flipMs + holdMs;
         long t = now - this.startT;
         if (t > total)
         {
            this.entryIdx = (this.entryIdx + 1) % entries.size();
            this.startT = now; t = 0;
         }
         
         // Characters before this index show the target; later positions get a new random glyph
         // each frame.
         int settled = (int) Math.min(target.length(), t / flipMs);
         
         float pts = Math.max(14f, height * 0.65f);
         Font f = font.deriveFont(Font.BOLD, pts);
         g2.setFont(f);
         FontMetrics fm = g2.getFontMetrics();
         int baseline = (height + fm.getAscent() - fm.getDescent()) / 2;
         ColorAnimator.Mode mode = ScrollText.activeColorMode();
         Color endCol = ScrollText.activeGradientEnd();
         int x = 12;
         for (int i = 0; i < target.length(); i++)
         {
            char ch;
            if (i < settled) ch = target.charAt(i);
            else ch = GLYPHS[this.rng.nextInt(GLYPHS.length)];
            Color col = ColorAnimator.getColor(mode, fg, endCol, i, target.length(),
                                               elapsedMs, speed);
            g2.setColor(col);
            g2.drawString(String.valueOf(ch), x, baseline);
            x += fm.charWidth(ch);
            // Drawing stops past the right edge, cutting off long entries.
            if (x > width) break;
         }
      }
   }
   
   /** Slide up — current entry slides up and exits while next enters from below */
   private static class SlideUpRenderer implements ScrollRenderer
   {
      private int  entryIdx = 0;
      private long startT = 0L;
      public void reset() { this.entryIdx = 0; this.startT = 0; }
      public void render(Graphics2D g2, int width, int height,
                         List<ScrollEntry> entries, Color fg, Color bg, Font font,
                         int speed, long elapsedMs)
      {
         if (entries.isEmpty()) return;
         if (this.startT == 0) this.startT = System.currentTimeMillis();
         this.entryIdx %= entries.size();
         // With one entry, next is the same entry, so it slides out and back in.
         int next = (this.entryIdx + 1) % entries.size();
         String cur = ScrollText.formatEntry(entries.get(this.entryIdx));
         String nxt = ScrollText.formatEntry(entries.get(next));
         long now = System.currentTimeMillis();
         // Slide length: speed 5 gives 700 ms; hold: speed 5 gives 2800 ms.
         long slideMs = Math.max(300, 1100 - speed * 80);
         long holdMs  = Math.max(1200, 4000 - speed * 240);
         long total   = holdMs + slideMs;
         long t = now - this.startT;
         if (t > total)
         {
            this.entryIdx = next;
            this.startT = now; t = 0;
         }
         float pts = Math.max(14f, height * 0.6f);
         Font f = font.deriveFont(Font.BOLD, pts);
         g2.setFont(f);
         FontMetrics fm = g2.getFontMetrics();
         int sw1 = fm.stringWidth(cur);
         int sw2 = fm.stringWidth(nxt);
         int baseline = (height + fm.getAscent() - fm.getDescent()) / 2;
         ColorAnimator.Mode mode = ScrollText.activeColorMode();
         Color endCol = ScrollText.activeGradientEnd();
         // During the hold the current entry sits centered and still.
         if (t <= holdMs)
         {
            ScrollText.drawAnimatedString(g2, cur, (width - sw1) / 2, baseline, fm, fg,
                                          endCol, mode, elapsedMs, speed);
         }
         else
         {
            // p runs from 0 to at most 1 across the slide, since larger t restarts the cycle.
            double p = (double) (t - holdMs) / slideMs;
            // The current entry rises by dy while the next starts one full height lower and
            // reaches the baseline at p = 1; with height 175 and p 0.5 both are 87 px off their
            // rest positions.
            int dy = (int) (p * height);
            ScrollText.drawAnimatedString(g2, cur, (width - sw1) / 2, baseline - dy, fm, fg,
                                          endCol, mode, elapsedMs, speed);
            ScrollText.drawAnimatedString(g2, nxt, (width - sw2) / 2, baseline + (height - dy),
                                          fm, fg, endCol, mode, elapsedMs, speed);
         }
      }
   }
}
