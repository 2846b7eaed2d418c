/*
 * Swing label that shows its text in a chosen colour on a filled background, or white on black
 * when only the text is given.
 */
package DrabeRel.Utils;

import java.awt.Color;

import javax.swing.JLabel;

public class JColorLabel extends JLabel{
    public JColorLabel(String Title,Color foreground,Color background){
        this.setText(Title);
        this.setForeground(foreground);
        this.setBackground(background);
        // A JLabel is transparent by default and leaves its background unpainted, so without this
        // the background colour would not show.
        this.setOpaque(true);
        
    }
    
    public JColorLabel(String Title){
        this.setText(Title);
        this.setForeground(Color.white);
        this.setBackground(Color.black);
        this.setOpaque(true);
        
    }
}
