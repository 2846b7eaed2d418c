/*
 * Console harness for OSC input: it opens a port and registers listeners that print each message's
 * address and first argument without acting on it. Its start, register and shutdown steps follow
 * the same order as the application receiver, so a listener can only be added after startReceiver
 * has created the port.
 */
package FensaLix.OSC;

import com.illposed.osc.OSCListener;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortIn;

import java.net.SocketException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSCReceiverTest {
    
    int port = 10000;
    OSCPortIn receiver;
    
    public OSCReceiverTest(int port) {
        this.port = port;
    }

    public boolean startReceiver(int port) {
        this.port = port;
        return startReceiver();
    }

    public boolean startReceiver() {        

        try {
            
            System.out.println("Attempting to create OSC Receiver");
            receiver = new OSCPortIn(port);
            
            return true;
        } catch (SocketException ex) {
            Logger.getLogger(OSCReceiverTest.class.getName()).log(Level.SEVERE, null, ex);
            
            return false;
        }
    }

    public boolean removeReceiver() {
        receiver.stopListening();
        try {
            Thread.sleep(1000);
        }catch (InterruptedException e) {
            
        }
        receiver.close();

        try {
            Thread.sleep(200);
        }catch (InterruptedException e) {
            
        }
        
        
        return true;
    }

    public boolean addListener(final String param) {
        final String p = param;
        if (receiver == null) return false;
        
       
        final OSCListener listener = new OSCListener() {
        @Override
        public void acceptMessage(Date time, OSCMessage message) {
            // Null or argument-less messages are skipped silently instead of printed.
            if (message != null && message.getArguments() != null && message.getArguments().length >= 1)
             System.out.println(message.getAddress() + " - " + message.getArguments()[0] + " : Message received!");
           
        }
        };
    
    
        receiver.addListener(param, listener);
        if (!receiver.isListening()) receiver.startListening();

        return true;
    }
    
    public void updateOSCRecieveListeners()
    {
        // Registers under the empty address only.
        addListener("");
    }
    
    
    /**
     * Binds port 10000 and registers a few fixed addresses, one of them twice; the start result is
     * not checked, so if binding fails every addListener call returns false.
     */
    public static void main(String args[])
    {
                
        OSCReceiverTest osc = new OSCReceiverTest(10000);
        osc.startReceiver();
        
        
        osc.addListener("/qup_msg_filler_currentvolume");
        osc.addListener("/qup_msg_timeleft");
        osc.addListener("/qup_msg_timeplayed");
        
        osc.addListener("/qup_msg_filler_currentvolume");
        
        osc.addListener("/qup_msg_filler_playfillernow");
        
        
    }
    
    private int safeParseInt(String s)
    {
        int i = 0;
        try {
            // Parses integers only, so "75.0" or any non-integer text yields 0.
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }
    
    

}
