/*
 * Reads an interactive map object from a level stream and ties it to an entry in
 * GameCanvas.mapItems through a stored handler index. Subclasses override setState to filter
 * transitions and then delegate here, where moving into state 1 starts that item.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class BaseSprite extends Unit {
    
    public byte state;
    
    public BaseSprite(DataInputStream in) {
        try {
            in.readByte();
            setX(in.readInt());
            setY(in.readInt());
            super.hitWidth = in.readByte();
            super.hitHeight = in.readByte();
            in.readByte();
            in.readByte();
            handlerIndex = (short)in.readInt();
            
            this.kind = 15;
            this.state = 0;
            this.isActive = true;
            
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    // subclasses specialize state changes
    public void setState(byte state) {
        // Starts the item only on a change into 1; setting 1 again while already in 1 does not
        // restart it.
        if (state != this.state && state == 1) {
            GameCanvas.mapItems[handlerIndex].start();
        }
        
        this.state = state;
    }
    
    public final boolean canStrike() {
        return false;
    }
    
    public final boolean isTargetable() {
        return true;
    }
    
    public void render(Graphics g, long dt, int scrollX, int scrollY) {
        // subclasses may implement
    }

    private short handlerIndex;
}
