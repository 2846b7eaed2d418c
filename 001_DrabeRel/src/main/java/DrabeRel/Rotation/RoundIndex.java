/*
 * Serializable counter that starts at zero; incIndex adds one and returns the new value, and reset
 * sets it back to zero.
 */
package DrabeRel.Rotation;

import java.io.Serializable;

/**
 * Rotation index
 * 
 **/

class RoundIndex implements Serializable
{

    private static final long serialVersionUID = 1L;
    
    private int index = 0;
    
    public int getIndex()
    {
        return index;
    }
    
    public int incIndex()
    {
        index++;
        return index;
    }
    
    public void reset()
    {
        index = 0;
    }
    
}
