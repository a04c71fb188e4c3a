/*
 * Reads a stationary effect object from a data stream and steps it through three states: idle and
 * targetable (0), playing a one-shot animation after start() (1), and looping a final animation
 * (2). render() stores the draw result that update() checks, so the move to state 2 depends on a
 * frame having been drawn.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class EffectSprite extends Unit
{
	private byte	state;
	private byte	animResult;
	
	public EffectSprite( DataInputStream dis )
	{
		try 
		{ 
			// The leading and trailing bytes are read only to keep the stream position aligned.
			dis.readByte();
			
			setX( dis.readInt() );
			setY( dis.readInt() );

			hitWidth = dis.readByte();
			hitHeight = dis.readByte();
			
			dis.readByte();
			
			kind = 16;
			
			state = 0;

			isActive = true;

		}
		catch( Exception e ) { e.printStackTrace(); }
	}
	
	public final boolean canStrike() { return false; }
	
	public final boolean isTargetable() 
	{
		switch( state )
		{
			case 0: return true;
		}
		
		return false;
	}
	
	public final void start() 
	{
		if( 0 == state ) 
		{ 
			state = 1;
			
			// Restarts the animation clock so the one-shot animation begins at its first frame.
			animTime = Game.currentTime();
		}
	}

	public final void update( long time )
	{	
		switch( state )
		{
			case 0: return;
			
			case 1:
				
				// A result of -1 from the non-looping draw in render() ends the one-shot phase.
				if( -1 == animResult ) { state = 2; }
				
			break;		
		}
	}
	
	public final void render( Graphics g, long time, int scrX, int scrY )
	{		
		switch( state )
		{
			case 0:
				
				GameCanvas.landscapeSprite.drawAnimated( g, 36, time, getX() - scrX, getY() - scrY, (byte)0, true );
			
			break;
			
			case 1:
				
				animResult = (byte)GameCanvas.landscapeSprite.drawAnimated( g, 37, time, getX() - scrX, getY() - scrY, (byte)0, false );
			
			break;
			
			case 2:
				
				GameCanvas.landscapeSprite.drawAnimated( g, 38, time, getX() - scrX, getY() - scrY, (byte)0, true );	
			
			break;
		}
	}
}
