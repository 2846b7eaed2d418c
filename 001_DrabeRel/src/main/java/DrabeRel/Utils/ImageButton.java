/*
 * Builds a flat, borderless Swing button whose normal, rollover, pressed and highlight looks all
 * come from one source icon. The constructor paints that icon into four separate ARGB images, then
 * brightens, darkens and enlarges copies of them and registers the results with JButton.
 * setHighlight later swaps only the normal icon between the plain and highlight versions stored in
 * the fields. A null icon gives a button whose every state is the same transparent 30x30 image.
 */
package DrabeRel.Utils;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class ImageButton extends JButton{
    Icon mainicn;
    Icon roicn;
    Icon picn;
    Icon hicn;
    public ImageButton(Icon icn) {
        boolean highlight = false; 
        // Falls back to 30 pixels when there is no icon or it reports a non-positive width. The
        // height below follows the same rule.
        int iw = (icn!=null && icn.getIconWidth()>0)?
                icn.getIconWidth():30; /*  Default icon width or icn width if exists*/
        int ih = (icn!=null && icn.getIconHeight()>0)?
                icn.getIconHeight():30; /*  Default icon height or icn height if exists*/
        
        // All four state fields share one fully transparent image here, so the button takes up
        // exactly 30x30 but draws nothing. setHighlight then has no visible effect.
        if(icn==null){
            /* create an invisible icon */
            final int d_w = iw;
            final int d_h = ih;
            BufferedImage img = new BufferedImage(d_w, d_h, BufferedImage.TYPE_INT_ARGB);
            Icon icn2 = new ImageIcon(img);
            setIcon(icn2);
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            Dimension dim = new Dimension(d_w,d_h);
            setMinimumSize(dim);
            setMaximumSize(dim);
            setPreferredSize(dim);
            hicn = icn2;
            picn = icn2;
            roicn = icn2;
            mainicn = icn2;
        }else {
            /* create a clickable icon */
            final int d_w = iw;
            final int d_h = ih;
            BufferedImage img = new BufferedImage(d_w, d_h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = img.createGraphics();
            // Each state gets its own copy of the painted icon, because the filters below work in
            // place and would otherwise change the other states too.
            icn.paintIcon(new Canvas(), g2d, 0,0);
            g2d.dispose();
        
            BufferedImage pimg = new BufferedImage(d_w, d_h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d2 = pimg.createGraphics();
            icn.paintIcon(new Canvas(), g2d2, 0,0);
            g2d2.dispose();

            BufferedImage roimg = new BufferedImage(d_w, d_h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d3 = roimg.createGraphics();
            icn.paintIcon(new Canvas(), g2d3, 0,0);
            g2d3.dispose();

            BufferedImage hiimg = new BufferedImage(d_w, d_h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d4 = hiimg.createGraphics();
            icn.paintIcon(new Canvas(), g2d4, 0,0);
            g2d4.dispose();

            // With a single factor and offset, RescaleOp changes the colour bands of the ARGB
            // image but leaves alpha alone, so transparency is kept. Rollover maps each band c to
            // c*1.1+1.1, which is slightly brighter. Pressed maps it to c*0.5+0.5, so 200 becomes
            // 100. Highlight maps it to c*1.5, so 100 becomes 150 and 200 clamps to 255.
            RescaleOp rop = new RescaleOp(1.1f, 1.1f, null);
            rop.filter(roimg, roimg); 

            rop = new RescaleOp(0.5f, 0.5f, null);
            rop.filter(pimg, pimg); 

            rop = new RescaleOp(1.5f, 0.f, null);
            rop.filter(hiimg, hiimg); 

            mainicn = new ImageIcon(img);
            // Rollover and pressed images are enlarged to 110% and highlight to 120%, so a 30x30
            // icon gives 33x33 and 36x36. The pressed size is taken from roimg, which has the same
            // dimensions as pimg. A hint of 0 is Image.SCALE_DEFAULT.
            roicn = new ImageIcon(roimg.getScaledInstance((int)(roimg.getWidth()*1.1),
                    (int)(roimg.getHeight()*1.1), 0));
            picn = new ImageIcon(pimg.getScaledInstance((int)(roimg.getWidth()*1.1),
                    (int)(roimg.getHeight()*1.1), 0));

            hicn = new ImageIcon(hiimg.getScaledInstance((int)(hiimg.getWidth()*1.2),
                    (int)(hiimg.getHeight()*1.2), 0));
        
            // highlight is a local that is always false, so the button always starts with the
            // plain icon.
            if (highlight)
                setIcon(hicn);
            else
                setIcon(mainicn);
            setRolloverIcon(roicn);
            setPressedIcon(picn);

            setFocusPainted(false);
            setRolloverEnabled(true);
            setBorderPainted(false);
            setContentAreaFilled(false);

            // The fixed size is 110% of the rollover icon, about 121% of the source. For example
            // 30 becomes 33, and 33*1.1 = 36.3 truncates to 36, so the enlarged state icons fit.
            Dimension dim = new Dimension((int)(roicn.getIconWidth()*1.1),
                    (int)(roicn.getIconHeight()*1.1));
            setMinimumSize(dim);
            setMaximumSize(dim);
            setPreferredSize(dim);
        }
    }
    
    /**
     * Only the resting icon changes. The rollover and pressed icons set in the constructor stay in
     * effect.
     */
    public void setHighlight(boolean b){
        if (b)
            setIcon(hicn);
        else
            setIcon(mainicn);
    }        
}
