/*
 * A BaseSprite with a fixed 20 by 7 hit box that draws one of three looping landscape animations
 * by state; its setState ignores requests for 0 and 2.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class StatusSprite extends BaseSprite {
    
    public StatusSprite(DataInputStream in) {
        super(in);
        // Replaces the hit box that the base constructor read from the stream.
        super.hitWidth = 20;
        super.hitHeight = 7;
    }

    public final void setState(byte state) {
        switch (state) {
        case 2:
        case 0:
            return;
        }
        super.setState(state);
    }
    
    public final void render(Graphics g, long dt, int scrollX, int scrollY) {
        switch (state) {
        case 0:
            GameCanvas.landscapeSprite.drawAnimated(g, 23, dt, getX() - scrollX, getY() - scrollY, (byte)0, true);
            break;
        case 1:
            GameCanvas.landscapeSprite.drawAnimated(g, 25, dt, getX() - scrollX, getY() - scrollY, (byte)0, true);
            break;
        case 2:
            GameCanvas.landscapeSprite.drawAnimated(g, 24, dt, getX() - scrollX, getY() - scrollY, (byte)0, true);
            break;
        }
    }
}
