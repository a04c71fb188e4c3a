/*
 * Reads a static scenery object from a level stream and, when rendered, draws its landscape
 * animation in a loop at its map position shifted by the scroll offset. It can neither strike nor
 * be targeted, and update does nothing.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class FixedSprite extends Unit {

    private short spriteIndex;

    private boolean visible;

    public FixedSprite(DataInputStream in) {
    	
        try {
            in.readByte();
            setX(in.readInt());
            setY(in.readInt());
            super.hitWidth = in.readByte();
            super.hitHeight = in.readByte();
            in.readByte();
            in.readByte();
            spriteIndex = (short)in.readInt();
            in.readByte();
           
            // A stored value of 0 means visible; any other value hides it.
            if (0 == in.readInt()) {
                visible = true;
            } else {
                visible = false;
            }
            
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean canStrike() {
        return false;
    }

    public final boolean isTargetable() {
        return false;
    }
    
    public final void update(long dt) {
    }
    
    public final void render(Graphics g, long dt, int scrollX, int scrollY) {
        // The animation index read from the stream picks the looping clip, drawn unflipped.
        GameCanvas.landscapeSprite.drawAnimated(g, spriteIndex, dt, getX() - scrollX, getY() - scrollY, (byte)0, true);
    }
}
