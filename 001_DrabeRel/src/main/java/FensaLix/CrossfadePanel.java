package FensaLix;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Main;
import DrabeRel.Skin.SkinTheme;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * CrossfadePanel — crossfader between karaoke (left) and filler (right) with
 * the smart crossfade state shown beneath it.
 *
 * <p>Centre (0) leaves the filler to the smart crossfade (AUTO). Off centre the
 * crossfade goes MANUAL and the position sets the two gains: towards KJ the
 * filler is attenuated, towards FILL the karaoke is. The position is saved as
 * {@code KaraokeConfigPane.CROSSFADE_POSITION}.
 */
public class CrossfadePanel extends JPanel {

    private final JSlider slider = new JSlider(JSlider.HORIZONTAL, -100, 100,
            Math.max(-100, Math.min(100, KaraokeConfigPane.CROSSFADE_POSITION)));
    private final JLabel stateLabel = new JLabel(" ", SwingConstants.CENTER);
    private volatile SmartCrossfade crossfade;

    public CrossfadePanel() {
        super(new BorderLayout(2, 0));
        SkinTheme sk = SkinTheme.get();
        JLabel kj = new JLabel("KJ");
        JLabel fl = new JLabel("FILL");
        for (JLabel l : new JLabel[] { kj, fl, stateLabel }) {
            l.setForeground(sk.vfdOn);
            l.setFont(new Font(sk.fontUi, Font.BOLD, 10));
        }
        slider.setOpaque(false);
        slider.setMajorTickSpacing(10);
        slider.setSnapToTicks(true);
        slider.setToolTipText("Crossfader: centre = smart crossfade, off centre = manual mix");
        slider.addChangeListener(e -> apply());
        add(kj, BorderLayout.WEST);
        add(slider, BorderLayout.CENTER);
        add(fl, BorderLayout.EAST);
        add(stateLabel, BorderLayout.SOUTH);
        new Timer(250, e -> {
            SmartCrossfade sc = crossfade;
            stateLabel.setText(sc != null ? sc.getStateLabel() : " ");
        }).start();
    }

    public void setCrossfade(SmartCrossfade sc) {
        crossfade = sc;
        apply();
    }

    public int getSliderValue() {
        return slider.getValue();
    }

    private void apply() {
        int p = slider.getValue();
        if (Main.fillerPlayer != null)
            Main.fillerPlayer.setCrossfadeGain(p < 0 ? 1f + p / 100f : 1f);
        if (Main.mpg != null && Main.mpg.playerEngine != null)
            Main.mpg.playerEngine.setCrossfadeGain(p > 0 ? 1f - p / 100f : 1f);
        SmartCrossfade sc = crossfade;
        if (sc != null)
            sc.setMode(p == 0 ? SmartCrossfade.CrossfadeMode.AUTO : SmartCrossfade.CrossfadeMode.MANUAL);
    }
}
