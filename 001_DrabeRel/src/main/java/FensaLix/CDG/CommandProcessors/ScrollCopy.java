/*
 * Scrolls a 300×216 frame of one-byte pixels, stored row by row, with wraparound, so pixels pushed
 * off one edge reappear on the opposite edge. The horizontal pass runs over every row first, then
 * the vertical pass moves whole rows; both go through one scratch buffer, and the result is true
 * when either direction asked for a move.
 */
package FensaLix.CDG.CommandProcessors;

public class ScrollCopy {
    
    public static final int WIDTH = 300;
    public static final int HEIGHT = 216;
        
        
    
    
    public static boolean scroll(byte[] data, byte[] pixels) {
        byte h = 0;
        byte v = 0;
        boolean ret = false;
        // Sized for 12 full rows, the largest strip the vertical pass saves; the horizontal pass
        // uses only its first 6 bytes.
        byte trash[] = new byte[12*WIDTH];
        byte hcmd;
        byte vcmd;
        byte hOffset;
        byte vOffset;
        
        // Bits 4–5 pick the direction: data[1] = 0x25 gives (0x25 & 48) >> 4 = 2, which the switch
        // turns into h = 6.
        hcmd = (byte)((data[1] & 48) >> 4);
        vcmd = (byte)((data[2] & 48) >> 4);
        hOffset = (byte)((data[1] & 7) % 6);
        vOffset = (byte)((data[2] & 15) % 12);
        
        switch (hcmd) {
            case 0:
               h = 0;
               break;
            case 1:
               h = -6;
               ret = true;
               break;
            case 2:
               h = 6;
               ret = true;
               break;
            default:
               break;
       }
                
       // For h = 6 each row's first 6 pixels are saved, the rest shift left by 6, and the saved
       // pixels go to the row's end; h = 0 takes the else branch and copies zero bytes.
       if (h > 0) {
        for (int y = 0; y < HEIGHT; y++) {
            System.arraycopy(pixels, y*WIDTH, trash, 0, h);
            System.arraycopy(pixels, y*WIDTH+h, pixels, y*WIDTH, WIDTH-h);
            System.arraycopy(trash, 0, pixels, y*WIDTH + WIDTH-h, h);
         }
      }
      else {
          h *= -1;
          for (int y = 0; y < HEIGHT; y++) {
             System.arraycopy(pixels, y*WIDTH+WIDTH-h, trash, 0, h);
             System.arraycopy(pixels, y*WIDTH, pixels, y*WIDTH+h,WIDTH-h);
             System.arraycopy(trash, 0, pixels, y*WIDTH, h);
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
     // v = 12 moves content up 12 rows and wraps the top rows to the bottom; v = -12 moves it
     // down.
     if (v > 0) {	
        System.arraycopy(pixels, 0, trash, 0, WIDTH * v);
        System.arraycopy(pixels, v*WIDTH, pixels, 0, WIDTH*(HEIGHT-v));
            
        System.arraycopy(trash, 0, pixels, (HEIGHT-v)*WIDTH, WIDTH*v);
     }
     else {
        v *= -1;
        System.arraycopy(pixels, (HEIGHT-v)*WIDTH, trash, 0, WIDTH*v);
        System.arraycopy(pixels, 0, pixels, v*WIDTH, WIDTH*(HEIGHT-v));
        System.arraycopy(trash, 0, pixels, 0, WIDTH*v);
     }
     return ret;
    }
    
}
