/*
 * Listens on a UDP port for OSC messages and turns them into playback, volume, session-restart and
 * filler actions in the application. startReceiver must succeed before addListener, which
 * otherwise returns false; updateOSCRecieveListeners then registers the same dispatching logic
 * under each address from the shared configuration in Main, and the port starts listening once the
 * first listener is attached. removeReceiver shuts the port down in timed steps.
 */
package FensaLix.OSC;

import DrabeRel.Main;

import com.illposed.osc.OSCListener;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortIn;

import java.net.SocketException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSCReceiver {
    
    /**
     * Default port, replaced by the constructor and by startReceiver(int).
     */
    int port = 10000;
    OSCPortIn receiver;
    Main main;
    
    public OSCReceiver(int port, Main main) {
        this.port = port;
        this.main = main;
    }   

    public boolean startReceiver(int port) {
        this.port = port;
        return startReceiver();
    }

    /**
     * If binding fails with SocketException, the error is logged, false is returned and receiver
     * keeps its previous value.
     */
    public boolean startReceiver() {        

        try {
            System.out.println("Attempting to creat OSC Receiver");
            receiver = new OSCPortIn(port);
            return true;
        } catch (SocketException ex) {
            Logger.getLogger(OSCReceiver.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Needs a receiver created by startReceiver. Stops listening, waits one second, closes the
     * port, then waits 200 ms; an InterruptedException during either pause is ignored.
     */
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

    /**
     * Each call builds a fresh listener that compares the incoming address with every configured
     * address, so param only decides which messages reach it.
     */
    public boolean addListener(final String param) {
        final String p = param;
        if (receiver == null) return false;
        
       
        final OSCListener listener = new OSCListener() {
        @Override
        public void acceptMessage(Date time, OSCMessage message) {
            // Messages without arguments are dropped, so every branch below can read argument 0.
            if (message.getArguments() == null || message.getArguments().length == 0) return;
            
            // Trigger addresses fire only when argument 0 parses to 0: "0" or "0.0" plays, "1"
            // does nothing, and a non-numeric argument also reads as 0 and so fires.
            if (message.getAddress().equals(Main.cp.ncp.OSC_RECEIVE_PLAY) && safeParseInt(message.getArguments()[0].toString()) == 0)
            {
                Main.mpg.externalRequest("PLAY");
            }
            if (message.getAddress().equals(Main.cp.ncp.OSC_RECEIVE_PAUSE) && safeParseInt(message.getArguments()[0].toString()) == 0)
            {
                Main.mpg.externalRequest("PAUSE");
            }
            if (message.getAddress().equals(Main.cp.ncp.OSC_RECEIVE_STOP) && safeParseInt(message.getArguments()[0].toString()) == 0)
            {
                Main.mpg.externalRequest("STOP");
            }
            if (message.getAddress().equals(Main.cp.ncp.OSC_RECEIVE_SKIP) && safeParseInt(message.getArguments()[0].toString()) == 0)
            {
                Main.mpg.externalRequest("SKIP");
            }
            if (message.getAddress().equals(Main.cp.ncp.OSC_RECEIVE_RESTART) && safeParseInt(message.getArguments()[0].toString()) == 0)
            {
                Main.mpg.externalRequest("RESTART");
            }
            // Volume matches by prefix and is clamped to 0..100 before the slider is set: 150
            // becomes 100 and -3 becomes 0.
            if (message.getAddress().startsWith(Main.cp.ncp.OSC_RECEIVE_VOLUME))
            {
                int vol = safeParseInt(message.getArguments()[0].toString());
                if (vol <= -1) vol = 0;
                if (vol > 100) vol = 100;
                main.mpg.volumeBar.setValue(vol);
            }
            // These checks use startsWith, so an address that merely begins with the configured
            // text also triggers.
            if (message.getAddress().startsWith(Main.cp.ncp.OSC_RECEIVE_SESSION_RESTART) && safeParseInt(message.getArguments()[0].toString()) == 0)
            {
                main.restartSessionExternal();
            } 
            if (message.getAddress().startsWith(Main.cp.ncp.OSC_RECEIVE_FILLER_PLAY) && safeParseInt(message.getArguments()[0].toString()) == 0)
            {
                main.nextFillerButton.doClick();
            } 
            if (message.getAddress().startsWith(Main.cp.ncp.OSC_RECEIVE_FILLER_STOP) && safeParseInt(message.getArguments()[0].toString()) == 0)
            {
                main.stopFillerButton.doClick();
            }
            if (message.getAddress().startsWith(Main.cp.ncp.OSC_RECEIVE_FILLER_VOLUME))
            {
                int vol = safeParseInt(message.getArguments()[0].toString());
                if (vol <= -1) vol = 0;
                if (vol > 100) vol = 100;
                main.fillerVolumeBar.setValue(vol);                
            }
        }
        };
    
    
        receiver.addListener(param, listener);
        if (!receiver.isListening()) receiver.startListening(); // one thread: the port's packet converter is not thread-safe

        return true;
    }
    
    public void updateOSCRecieveListeners()
    {
        addListener(Main.cp.ncp.OSC_RECEIVE_PLAY);
        addListener(Main.cp.ncp.OSC_RECEIVE_PAUSE);
        addListener(Main.cp.ncp.OSC_RECEIVE_STOP);
        addListener(Main.cp.ncp.OSC_RECEIVE_SKIP);
        addListener(Main.cp.ncp.OSC_RECEIVE_RESTART);
        addListener(Main.cp.ncp.OSC_RECEIVE_VOLUME);
        addListener(Main.cp.ncp.OSC_RECEIVE_SESSION_RESTART);
        addListener(Main.cp.ncp.OSC_RECEIVE_FILLER_PLAY);
        addListener(Main.cp.ncp.OSC_RECEIVE_FILLER_STOP);
        addListener(Main.cp.ncp.OSC_RECEIVE_FILLER_VOLUME);
    }
    
    /**
     * The cast truncates toward zero, so "75.9" gives 75 and "-0.5" gives 0; any parse failure,
     * including a null string, yields 0.
     */
    private int safeParseInt(String s)
    {
        int i = 0;
        try {
            i = (int) Double.parseDouble(s); // float senders send "75.0"
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }
    
    

}
