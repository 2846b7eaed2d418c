package DrabeRel.Utils;

/**
 * Simple message holder with a status flag, a text and an optional URI.
 */
public class Msg{
    public String message;
    public String uri;
    public boolean status;
    public Msg(String message, String uri){
        this.message = message;
        this.uri = uri;
    }
    public Msg(){
    
    }    
    public Msg(boolean status, String message){
        this.status = status;
        this.message = message;
    }
    public Msg(boolean status, String message, String uri){
        this.status = status;
        this.message = message;
        this.uri = uri;
    }
}
