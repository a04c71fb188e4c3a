/*
 * Base for drawable objects. It keeps positions as fixed-point integers with 10 fractional bits,
 * and derives a hit box that is centred on x and anchored at the bottom on y. It also holds the
 * current animation parameters plus one saved copy that saveAnimState() and restoreAnim() swap,
 * and next/previous links for chaining entities.
 */
package game;

import javax.microedition.lcdui.Graphics;

public abstract class Entity 
{
	// ----------------------------------------------------------------------------------------------------------
	// position and animation state
	
	public int		posX;
	/**
	 * Fixed-point, so setX(5) stores 5120 and getX() returns 5; sub-pixel motion survives in the
	 * low 10 bits.
	 */
	public int		posY;
	/**
	 * Set by setY() to the old posY before each write, so getPrevY() gives last position's pixel
	 * row.
	 */
	public int		prevPosY;
	
	public int		hitWidth;
	public int		hitHeight;
	
	public boolean	isActive = false;	
	public boolean	animDone;
	
	public byte		animId;
	public long		animTime;
	public int		animFrame;
	public int		animStep;
	public byte		drawMode;
	public boolean	animLoop;
	
	public int		prevAnimFrame;
	public byte		prevAnimId;
	public byte		prevDrawMode;
	public boolean	prevAnimLoop;
	
	/**
	 * Links for a doubly linked chain of entities; this class never sets them.
	 */
	public Entity 	next;
	public Entity	previous;
	
	public int		strikeX;
	public int		strikeY;
	
	public int		strikeWidth;
	public int		strikeHeight;
	
	
	public boolean 	isVisible() 	{ return true; }
	public boolean 	isAttacking() 	{ return false; }
	public void 	start() {}
	
	// ----------------------------------------------------------------------------------------------------------
	// rendering
		
	public abstract void render( Graphics g, long time, int scrX, int scrY);
	
	// ----------------------------------------------------------------------------------------------------------
	// animation
	
	public final void setAnimation( byte id, long time )
	{
		animId = id;
		animTime = time;
	}
	
	public final void saveAnimState()
	{
		prevAnimId = animId;
		prevAnimFrame = animFrame;
		prevDrawMode = drawMode;
		prevAnimLoop = animLoop;
	}
	
	public final void restoreAnim( long time )
	{
		setAnimation( prevAnimId, time );
		// setAnimParams also clears animDone, so a restored animation is treated as not yet
		// finished.
		setAnimParams( prevDrawMode, prevAnimFrame, prevAnimLoop );
	}
	
	public final int getX() { return posX >> 10; }
	public final int getY() { return posY >> 10; }
	public final int getPrevY() { return prevPosY >> 10; }
	public abstract int getWidth();
    public abstract int getHeight();
	
	/**
	 * With x = 100 and width 20, the box spans 90 to 110; odd widths lose a pixel to the shift.
	 */
	public final int getLeft() { return getX() - ( getWidth() >> 1 ); }
	public final int getRight() { return getX() + ( getWidth() >> 1 ); }
	/**
	 * y marks the feet: the box runs from y - height up to y.
	 */
	public final int getTop() { return getY() - getHeight(); }
	public final int getBottom() { return getY(); }
		
	public final void setX( int value ) { posX = value << 10; }
	/**
	 * Only vertical moves record a previous position; setX keeps no history.
	 */
	public final void setY( int value ) { prevPosY = posY; posY = value << 10; }

	public final void setAnimParams( byte mode, int frame, boolean loop )
	{
		drawMode = mode;
		animFrame = frame;
		animLoop = loop;
		
		animDone = false;
	}	
}
