/*
 * Scrolls the same 300×216 row-major pixel frame without wraparound: the strip uncovered at an
 * edge is painted with a colour index taken from the command. The horizontal pass runs before the
 * vertical one, and the result is true when either direction requested a move.
 */
package FensaLix.CDG.CommandProcessors;

public class ScrollPreset {
    public static final int WIDTH = 300;
    public static final int HEIGHT = 216;
    
    
    
    public static boolean scroll(byte[] data, byte[] pixels) {
        byte h = 0;
        byte v = 0;
        boolean ret = false;
        
        byte color;
        byte hcmd;
        byte vcmd;
        byte hOffset;
        byte vOffset;
        
        // The low four bits give a colour index from 0 to 15, written into every vacated pixel.
        color = (byte) (data[0] & 15);
        hcmd = (byte)((data[1] & 48) >> 4);
        vcmd = (byte)((data[2] & 48) >> 4);
        hOffset = (byte)((data[1] & 7) % 6);
        vOffset = (byte)((data[2] & 15) % 12);
        
        switch (hcmd) {
         case 0: h = 0;
                 break;
         case 1: h = -6;
                 ret = true;
                 break;
         case 2:
                 h = 6;
                 ret = true;
                 break;
         default:
                 break;
         }
         
      if (h > 0) {
         for (int y = 0; y < HEIGHT; y++) {
            // System.arraycopy copies overlapping ranges as if through a temporary buffer, so
            // shifting inside the same array needs no scratch space.
            System.arraycopy(pixels, y*WIDTH+h, pixels, y*WIDTH, WIDTH-h);
            java.util.Arrays.fill(pixels, y*WIDTH+WIDTH-h, y*WIDTH+WIDTH,color);
         }
      }
      else {
          h *= -1;
          for (int y = 0; y < HEIGHT; y++) {
             System.arraycopy(pixels, y*WIDTH, pixels, y*WIDTH+h, WIDTH-h);
             java.util.Arrays.fill(pixels, y*WIDTH, y*WIDTH+h,color);
         }			
      }
      
      
      switch (vcmd) {
         case 0: v = 0;
                 break;
         case 1: v = -12;
                 ret = true;
                 break;
         case 2: v = 12;
                 ret = true;
                 break;
         default:
                 break;
     }
     if (v > 0) {	

        System.arraycopy(pixels, v*WIDTH, pixels, 0, WIDTH*(HEIGHT-v));
        // For v = 12 the last 12 rows (204 to 215) are painted; for v = -12 the first 12 rows are.
        java.util.Arrays.fill(pixels, (HEIGHT-v)*WIDTH, (HEIGHT-v)*WIDTH +WIDTH*v, color);
     } else {
        v *= -1;
        System.arraycopy(pixels, 0, pixels, v*WIDTH, WIDTH*(HEIGHT-v));
        java.util.Arrays.fill(pixels, 0, WIDTH*v , color);
     }
     
     return ret;
    }
    
    
    
}
