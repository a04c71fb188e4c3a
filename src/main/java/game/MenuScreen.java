/*
 * Modal screens drawn on a fixed 240x320 canvas: text dialogs, full-screen text, an auto-scrolling
 * story over an image, a fading game-over, a high-score list and an options menu. Each static run
 * method builds an instance into canvas.dialog, then runLoop() blocks, calling update() in fixed
 * 30 ms steps and repainting, until input clears running. The mode field chooses layout, drawing
 * and timing, while style chooses which keys close the screen and which selection value is
 * returned. Typed text, key arrays and save entries are shared statics on GameCanvas.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.alexa.GameMIDlet;

public final class MenuScreen 
{
	public int 			selection;
	public GameCanvas		canvas;
	public Image			image;
	
	public int				style;
	public int				mode;
	
	public long			startTime;
	public int				fadeAlpha;
	
	/**
	 * Input is handled only once this is true; modes 4 and 5 start false and become true when
	 * scrolling ends or the fade times out.
	 */
	public boolean			finished;
	
	public BitmapFont		font;
	public char[]				text;
	public short[][]			pages;
	public char[]				title;
	
	public int				areaWidth;
	public int				areaHeight;
	public int				areaTop;
	public int				textWidth;
	public int				areaLeft;
	public int				textHeight;
	public int 				textTop;
	public int				hintY;
	
	/**
	 * Indices into GameCanvas.strings for the three options-menu rows; row 1 also shows the music
	 * on/off label.
	 */
	private int[] 			optionIds;
	private byte				optionCount;
	private int				selectedIndex;
	/**
	 * -1 means no scroll, 1 scrolls up and 2 scrolls down each step while a scroll key stays held.
	 */
	public int				scrollDirection;
	
	public boolean			overflow;
	public int				scroll;
	public int				visibleLines;
	/**
	 * Bit flags passed to drawSoftKeys; bit 1 allows confirming typed text and bits 2 and 4 let
	 * cancel close a style-1 dialog.
	 */
	public int				flags;
	public int				maxScroll;
	
	/**
	 * Cleared by the input handlers to end runLoop().
	 */
	private boolean			running;
	
	private MenuScreen( int style, int mode, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int flags )
	{
		selection = 0;				
		areaWidth = 200;
		areaHeight = 0;
		areaTop = 0;
		textWidth = 0;
		areaLeft = 0;
		textHeight = 0;
		textTop = 0;
		hintY = 0;
		overflow = false;
		scroll = 0;
		selectedIndex = 0;
		visibleLines = 0;
		
		optionIds = new int[] { 30, 17, 31 };
		optionCount = (byte)optionIds.length;
		scrollDirection = -1;
		
		finished = false;

		this.style = style;
		this.mode = mode;
		this.text = text;
		this.title = title;
		this.flags = (byte)flags;

		this.font = font;
		this.canvas = canvas;

		// Modes 0, 1, 2 and 4 share a boxed text area at (12, 75), 234x204, with 10 px padding on
		// each side of the text.
		switch( mode )
		{
			case 0:
			case 1:
			case 2:				
			case 4:
								
				areaHeight = 204;
				areaWidth = 234;
				areaTop = 75;
				areaLeft = 12;
				textTop = areaTop + 10;
				textWidth = areaWidth - 20;
				hintY = areaTop + ( areaHeight >> 1 );

			break;

			case 3:

				pages = font.wrapText( text, textWidth );				
				areaHeight = 320;
				areaTop = 0;
				areaLeft = 0;
				textTop = 0;
				textWidth = 240;

			break;
			
			case 6:
				
				// The options menu needs no text layout, so the constructor stops here with input
				// enabled at once.
				finished = true;
				overflow = false;
				
				return;
		}

		// Only the story and game-over screens run on a timer; every other mode takes input from
		// the first step.
		if( mode == 5 || mode == 4 )
		{
			startTime = System.currentTimeMillis();
		}
		else
		{
			finished = true;
		}
		
		// Leaves 10 px above and below the text inside the area, so the boxed layout gets 184 px.
		textHeight = areaHeight - 20;

		if( title != null && mode == 1 )
		{
			textTop += 2;
			textHeight -= 2;
		}

		if( text != null )
		{
			pages = font.wrapText( text, textWidth );
		}

		int textFullHeight = 0;

		switch( mode )
		{
			case 1:

				// Each record row is 33 px with 2 px between rows: 8 entries give 8*33 + 7*2 = 278
				// px, so maxScroll = 278 - 204 = 74.
				textFullHeight = GameCanvas.saveEntries.length * 33 + ( ( GameCanvas.saveEntries.length - 1 ) * 2 );
				
				maxScroll = GameCanvas.saveEntries.length * 33 + ( ( GameCanvas.saveEntries.length - 1 ) * 2 ) - 204;
				
				// An extra 33 px makes room for the ". . ." row that drawRecords inserts before a
				// rank gap.
				if( GameCanvas.saveCount > GameCanvas.saveEntries.length )
				{
					maxScroll += 33;
				}

				if( maxScroll > areaHeight )
				{
					overflow = true;
				}
				else
				{
					overflow = false;
				}

			break;

			default:

				// A line pitch is lineHeight + lineGap, and the last line needs no gap after it.
				textFullHeight = pages.length * ( font.lineHeight + font.lineGap ) - font.lineGap;

			break;
		}

		scrollDirection = -1;
		
		if( textFullHeight > textHeight )
		{
			overflow = true;
		}
		
		// Number of whole lines that fit; with a 12 px pitch and 184 px, this gives 15 lines (180
		// px).
		visibleLines = textHeight / ( font.lineHeight + font.lineGap );
		
		if( overflow )
		{
			// Centres the visible block vertically: 85 + 92 - 90 = 87 in the example, plus one gap
			// when scrolling so the clipped top line is not cut.
			textTop = textTop + ( textHeight >> 1 ) - ( ( visibleLines * ( font.lineHeight + font.lineGap ) ) >> 1 ) + font.lineGap;
		}
		else
		{
			textTop = textTop + ( textHeight >> 1 ) - ( ( visibleLines * ( font.lineHeight + font.lineGap ) ) >> 1 );
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------
	
	private final void drawOptions( Graphics g )
	{
		int frameY = 99;		
		// Vertical offset that centres a font line inside a 23 px row, used to line up the pointer
		// with its option.
		int lineH = ((23 - GameCanvas.font.lineHeight) >> 1);
		
		// Seven filled rectangles, each inset 2 px and lighter than the last, draw a graded frame
		// around the panel.
		g.setColor(0x330C01);
		g.fillRect(0, 0, 240, 320);
		
		g.setColor(0x6D3809);
		g.fillRect(10, 20, 220, 280);
		
		g.setColor(0x966A26);
		g.fillRect(12, 22, 216, 276);
		
		g.setColor(0xAA8135);
		g.fillRect(14, 24, 212, 272);
		
		g.setColor(0xB8974D);
		g.fillRect(16, 26, 208, 268);
		
		g.setColor(0xCBB169);
		g.fillRect(18, 28, 204, 264);
		
		g.setColor(0xDCC885);
		g.fillRect(20, 30, 200, 260);
		
		g.setColor(0xEEE0AD);
		g.fillRect(22, 32, 196, 256);
		
		if( title != null && title.length != 0 )
		{
			font.drawWrappedChars( g, title, 24, 41, 188, 23, 3 );
		}
		
		// Label appended to option row 1 showing the current music state.
		final String onText = GameMIDlet.musicEnabled ? GameCanvas.strings[19] : GameCanvas.strings[20]; 
		
		for( int i = 0; i < optionCount; i++)
		{
			if( i == selectedIndex )
			{
				// The pointer is placed just left of the centred text, so its x depends on the
				// full label width, including the music suffix on row 1.
				if(optionCount == 3 && i == 1)
				{
					g.drawImage
					(
						GameCanvas.pointerImage,
						120 - font.measureText(( GameCanvas.strings[optionIds[i]] + " " + onText ).toCharArray() ) / 2 - GameCanvas.pointerImage.getWidth(),
						frameY - lineH - (GameCanvas.pointerImage.getHeight() / 5),
						0
					);
				}
				else
				{
					g.drawImage
					(
						GameCanvas.pointerImage,
						120 - font.measureText(( GameCanvas.strings[optionIds[i]] ).toCharArray() ) / 2 - GameCanvas.pointerImage.getWidth(),
						frameY - lineH - (GameCanvas.pointerImage.getHeight() / 5),
						0
					);
				}
			}
			
			g.setClip(0, 0, 240, 320);
			
			if( optionCount == 3 && i == 1)
			{
				font.drawString( g, ( GameCanvas.strings[optionIds[i]] + " " + onText ), 120, frameY, 17 );
			}
			else
			{
				font.drawString( g, ( GameCanvas.strings[optionIds[i]] ), 120, frameY, 17 );
			}
			
			// Option rows are 30 px apart, starting at y = 99.
			frameY += 30;
		}
		
		g.setClip( 0, 0, 240, 320 );
		
		GameCanvas.drawSoftKeys( g, flags );
	}

	public final void render( Graphics g )
	{
		switch( mode )
		{
			// The record list has its own layout and returns before any shared text drawing.
			case 1:				
			
				drawRecords( g );
			
			return;
			
			default:
			
		}
		
		int height = 16;
		
		switch( mode )
		{
			case 3:
				
				g.setClip( 0, 0, 240, 320 );
				
				g.setColor( 0xFF000000 );
				g.fillRect( 0, 0, 240, 320 );
				
				if( title != null && title.length != 0 )
				{
					font.drawWrappedChars( g, title, 24, 41, 188, 23, 3 );
				}
				
				g.setClip( areaLeft, textTop, textWidth, textHeight );
				
				switch( style )
				{					
					case 0:
					case 1:
					case 2:
					
						if( overflow )
						{
							font.drawLineRange( g, text, pages, areaLeft, textTop - ( scroll % ( font.lineHeight + font.lineGap ) ), textWidth - 5, 1, ( scroll / ( font.lineHeight + font.lineGap ) ), visibleLines );
						}
						else
						{
							font.drawWrappedChars( g, text, areaLeft, textTop, textWidth, textHeight, 3 );
						}
					
					break;
					
					case 4:
					
						font.drawWrappedChars( g, text, areaLeft, textTop, textWidth, textHeight, 17 );
					
					break;
				}
				
				g.setClip( 0, 0, 240, 320 );
				
				switch( style )
				{
					case 4:
					
						// Style 4 shows the text typed so far in a one-line box at hintY.
						g.drawRect( 2, hintY, 234, 15 );
						font.drawWrapped( g, GameCanvas.typedText.toString(), 4, hintY, 232, height, 3 );
					
					break;
				}
				
				if( overflow )
				{
					drawScrollArrows( g, 0xFF2B83A3 );
				}
				
				if( style != 2)
				{
					GameCanvas.drawSoftKeys( g, flags );
				}
				
			break;
			
			case 4:
			
				g.setClip( 0, 0, 240, 320 );
						
				g.setColor( 0xFF000000 );
				g.fillRect( 0, 0, 240, 320 );
						
				g.drawImage( image, 0, ( 320 - image.getHeight() ) >> 1, Graphics.TOP | Graphics.LEFT );
				
				// The story text is always drawn as a scrolling line range; update() advances it
				// one pixel per step.
				font.drawLineRange( g, text, pages, areaLeft, textTop - ( scroll % ( font.lineHeight + font.lineGap ) ), textWidth - 5, 1, ( scroll / ( font.lineHeight + font.lineGap ) ), visibleLines );
				
				GameCanvas.font.drawString( g, GameCanvas.strings[32], 3, 320 - ( GameCanvas.font.lineHeight + 3 ), Graphics.TOP | Graphics.LEFT );
			
			break;
			
			case 5:
				
				g.setClip( 0, 0, 240, 320 );
				
				g.setColor( 0xFF000000 );
				g.fillRect( 0, 0, 240, 320 );
						
				g.drawImage( image, 0, ( 320 - image.getHeight() ) >> 1, Graphics.TOP | Graphics.LEFT );
				
				// Overlays a tint whose strength comes from fadeAlpha, which update() moves from
				// 255 towards 0 over 2000 ms.
				g.drawImage( Game.tintImage( 240, image.getHeight(), fadeAlpha, 0 ), 0, ( 320 - image.getHeight() ) >> 1, Graphics.TOP | Graphics.LEFT );
				
				GameCanvas.font.drawWrapped( g, "GAME OVER", 0, 0, 240, 320, 3 );
				
				GameCanvas.font.drawString( g, GameCanvas.strings[32], 3, 320 - ( GameCanvas.font.lineHeight + 3 ), Graphics.TOP | Graphics.LEFT );
			
			break;
			
			case 6 :
				
				drawOptions( g );
				return;
			
			default:
			
				g.setClip( 0, 0, 240, 320 );
				
				if( title != null && title.length != 0 )
				{
					font.drawWrappedChars( g, title, 24, 41, 188, 23, 3 );
				}
				
				// The clip matches the dialog box so scrolled lines do not draw over the title.
				g.setClip( 2, 75, 234 , 204 );
				
				switch( style )
				{					
					case 0:
					case 1:
					case 2:
					
						if( overflow )
						{
							font.drawLineRange( g, text, pages, areaLeft, textTop - ( scroll % ( font.lineHeight + font.lineGap ) ), textWidth, 1, ( scroll / ( font.lineHeight + font.lineGap ) ), visibleLines );
						}
						else
						{
							font.drawWrappedChars( g, text, areaLeft, textTop, textWidth, textHeight, 3 );
						}
					
					break;
					
					case 4:
					
						font.drawWrappedChars( g, text, areaLeft, textTop, textWidth, textHeight, 17 );
					
					break;
				}
				
				g.setClip( 0, 0, 240, 320 );
				
				switch( style )
				{
					case 4:
					
						g.drawRect( 2, hintY, 234, 15 );
						font.drawWrapped( g, GameCanvas.typedText.toString(), 4, hintY, 232, height, 3 );
					
					break;
				}
				
				if( overflow )
				{
					drawScrollArrows( g, 0xFF2B83A3 );
				}
				
				if( style != 2)
				{
					GameCanvas.drawSoftKeys( g, flags );
				}
			
			break;
		}
	}
	
	// draws the scroll indicator arrows at the bottom of the screen
	public static final void drawScrollArrows( Graphics g, int color )
	{
		int blockWidth = 0;
		int sx = 0;
		int sy = 0;
		
		g.setColor( color );
		
		g.setClip( 0, 0, 240, 320 );
		
		for( int i = 0; i < 5; i++ )
		{
			blockWidth = 9 - ( i * 2 );
			sx = ( 240 - ( blockWidth + 2 ) ) >> 1;
			sy = 290;
			
			sx -= 4;
			
			g.drawLine(    sx, sy - i + 5, sx + blockWidth, sy - i + 5 );
			
			sx += 11;  
			
			g.drawLine(    sx, sy + i, sx + blockWidth, sy + i );
		}
	}
	
	private void drawRecords( Graphics g )
	{
		if( title != null && title.length != 0 )
		{
			font.drawWrappedChars( g, title, 24, 41, 188, 23, 3 );
		}
		
		// Rows start at the top of the list box and move up with scroll, and the clip hides rows
		// outside the box.
		int sy = 75 - scroll;
		int rank = 0;
		
		if( GameCanvas.saveEntries == null )
		{
			GameCanvas.font.drawWrapped( g, "NO RECORDS", 0, 0, 240, 320, 3 );
		}
		else
		{
			g.setClip( 2, 75 , 234, 204 );
			
			int prevRank = 0;
			
			for( int i = 0; i < GameCanvas.saveEntries.length; i++ )
			{				
				// Entry ids are ranks; a jump of more than one from the previous rank means hidden
				// entries, shown as a ". . ." row.
				if( ( rank = GameCanvas.saveEntries[i].id ) > prevRank + 1 )
				{
					GameCanvas.font.drawWrapped( g, ". . .", 2, sy, 188, 33, 3 );
					sy += 33;
				}
				
				String level = GameCanvas.saveEntries[i].tag;
				String name = GameCanvas.saveEntries[i].name;
				long score = GameCanvas.saveEntries[i].score;
				
				// Marks the row whose name equals the current player's name.
				if( GameMIDlet.playerName.toString().equals( name ) )
				{
					g.drawImage( GameCanvas.pointerImage, 2, sy, 0 );
				}
				
				GameCanvas.font.drawWrapped( g, Integer.toString( rank ), 8, sy + 3, 40, 8,  3 );
				
				GameCanvas.font.drawWrapped( g, level, 69, sy + 3, 24, 8, 3 );
				GameCanvas.font.drawWrapped( g, name, 56, sy + 14, 81, 8, 3 );
				
				GameCanvas.font.drawString( g, "" + score, 188, sy + 3, 24 );
				
				prevRank = rank;

				sy += 33 + 2;
			}
		}
		
		if( overflow )
		{
			drawScrollArrows( g, 0xFF2B83A3 );
		}
		
		if( style != 2)
		{
			GameCanvas.drawSoftKeys( g, flags );
		}
	}
	
	/**
	 * Blocks until the dialog closes, then clears canvas.dialog and flushes input before returning
	 * the selection; the value depends on style and the key used.
	 */
	public static final int runDialog( int style, int mode, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int flags )
	{
		canvas.dialog = new MenuScreen( style, mode, text, title, font, canvas, flags );
		canvas.dialog.runLoop();
		
		int result = canvas.dialog.selection;
		canvas.dialog = null;
		
		Game.flushInput();
		
		return result;		
	}
	
	public static final int runScreenWithImage( int style, int mode, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int flags, Image image )
	{
		canvas.dialog = new MenuScreen( style, mode, text, title, font, canvas, flags );
		canvas.dialog.image = image;
		canvas.dialog.runLoop();
		
		int result = canvas.dialog.selection;
		canvas.dialog = null;
		
		Game.flushInput();
		
		return result;		
	}
	
	public static final String runTextInput( char[] text, char[] title, BitmapFont font, GameCanvas canvas )
	{
		// Clears leftover text so each prompt starts empty; style 4 with mode 2 uses the boxed
		// layout with an input line.
		GameCanvas.textInputEnabled = true;
		
		if( GameCanvas.typedText.length() > 0 )
		{
			GameCanvas.typedText.delete( 0, GameCanvas.typedText.length() );
		}
				
		canvas.dialog = new MenuScreen( 4, 2, text, title, font, canvas, 4 );
		
		canvas.dialog.runLoop();
		
		GameCanvas.textInputEnabled = false;
		
		canvas.dialog = null;
		
		Game.flushInput();	
		
		// The text is read after the loop ends, so closing by backspace on empty text returns "".
		return GameCanvas.typedText.toString();
	}
	
	public static void runLoading( char[] text, BitmapFont font, Thread thread, GameCanvas canvas )
		throws Exception
	{
		// Paints the message once and then blocks on join, so the screen is not redrawn while the
		// thread runs.
		canvas.dialog = new MenuScreen( 2, 0, text, "".toCharArray(), font, canvas, -1 );
		
		canvas.repaint();
		canvas.serviceRepaints();
		thread.join();

		canvas.dialog = null;
		
		System.gc();
	}
	
	// ----------------------------------------------------------------------------------------------------------
	
	private void update()
	{
		long time = 0;
		
		switch( mode )
		{
			case 4:
				
				// The story screen scrolls itself one pixel per 30 ms step until advance() reaches
				// the end.
				advance();
			
			break;
			
			case 5:
				if( ( time = System.currentTimeMillis() - startTime ) > 2000 )
				{
					finished = true;
				}
				else
				{
					// Fades over 2000 ms; after that, input is allowed and the fade value is no
					// longer updated.
					fadeAlpha = Game.interpolate( 255, 0, time, 2000 );
				}
			break;
		}
		
		switch( style )
		{
			case 4:
				
				// Soft-key flags follow the input length: 4 when empty, 8 below three characters,
				// 9 from three on; only 9 has bit 1, which lets select confirm.
				if( GameCanvas.typedText.length() == 0 )
				{
					flags = 4;
				}
				else
				if( GameCanvas.typedText.length() < 3 )
				{
					flags = 8;
				}
				else
				if( GameCanvas.typedText.length() >= 3 )
				{
					 flags = 9;
				}
			
			break;
		}
		
		if( finished )
		{
			switch( mode )
			{
				case 6:
					moveCursor();
				break;
				
				default:
					
					handleActions();
			}
		}
		
		// Keeps scrolling each step while a scroll key is held; handleActions resets the direction
		// when all scroll keys are up.
		if( overflow )
		{
			if( scrollDirection == 1 )
			{
				retreat();
			}
			else
			if( scrollDirection == 2 )
			{
				advance();
			}
		}
	}
	
	private final void moveCursor()
	{
		// NOTE: up
		
		if( GameCanvas.keysPressed[0] > 0 || GameCanvas.keysPressed[9] > 0 )
		{
			selectedIndex--;
			
			// Up stops at the first row, but down wraps from the last row back to 0.
			if( selectedIndex < 0 )
			{
				selectedIndex = 0;
			}
		}
		else
		// NOTE: down		
		if( GameCanvas.keysPressed[1] > 0 || GameCanvas.keysPressed[15] > 0 )
		{
			selectedIndex = ( selectedIndex + 1 ) % optionCount;
		}
		
		// NOTE: select		
		if( GameCanvas.keysPressed[5] > 0 || GameCanvas.keysPressed[4] > 0 || GameCanvas.keysPressed[12] > 0 )
		{
			switch( style )
			{
				case 0:
					running = false;
				break;
				
				case 1:
					selection = 1;
					running = false;
				break;
				
				// In the options menu, selecting the music row toggles music in place and leaves
				// the menu open; any other row returns its index.
				case 5:
					if( optionCount == 3 && selectedIndex == 1 )
					{
						GameMIDlet.musicEnabled = !GameMIDlet.musicEnabled;
						SoundPlayer.getInstance().enabled = GameMIDlet.musicEnabled;
						
						if( GameMIDlet.musicEnabled )
						{
							SoundPlayer.getInstance().play( GameCanvas.gameMusicId );
						}
						else
						{
							SoundPlayer.getInstance().stopAll();
						}
					}
					else
					{
						selection = selectedIndex;
						running = false;
					}
				break;
			}
		}
		
		// NOTE: cancel
		
		if( GameCanvas.keysPressed[6] > 0 )
		{
			switch( style )
			{
				case 0:
				break;
				
				case 1:
					selection = 2;
				break;
				
				case 5:
					selection = 0;
				break;
				
				// Styles other than 0, 1 and 5 ignore cancel here, without closing.
				default:
					return;
			}
			
			running = false;
		}
	}
	
	private void handleActions()
	{
		if( overflow )
		{
			if( !GameCanvas.keyHeld[0] && !GameCanvas.keyHeld[9] && !GameCanvas.keyHeld[1] && !GameCanvas.keyHeld[15] )
			{
				scrollDirection = -1;
			}
		}
		
		// NOTE: up
		
		if( overflow && ( GameCanvas.keysPressed[0] > 0 || GameCanvas.keysPressed[9] > 0 ) )
		{
			scrollDirection = 1;
			retreat();
		}
		else
		// NOTE: down
		
		if( overflow && ( GameCanvas.keysPressed[1] > 0 || GameCanvas.keysPressed[15] > 0 ) )
		{
			scrollDirection = 2;
			advance();
		}
		
		// NOTE: select
		
		if( GameCanvas.keysPressed[5] > 0 || GameCanvas.keysPressed[4] > 0 || GameCanvas.keysPressed[12] > 0 )
		{
			switch( style )
			{
				case 0:
					
					selection = 1;
					running = false;
					
				break;
				
				case 1:
					
					selection = 1;
					running = false;
					
				break;
				
				case 4:
					
					if( (flags & 1 ) == 1 )
					{
						running = false;
					}					
					
				break;
			}
		}
		
		// NOTE: cancel
		
		if( GameCanvas.keysPressed[6] > 0 )
		{
			switch( style )
			{
				case 1:
					
					selection = 2;
					
					// Cancel always sets selection 2, but closes the dialog only if flag bit 2 or
					// 4 is set.
					if( ( flags & 2 ) == 2 )
					{						
						running = false;
					}
					
					if( ( flags & 4 ) == 4 )
					{
						running = false;
					}
				break;
				
				case 4:
				
					// In text input, cancel deletes one character; on empty text, backspace()
					// closes the dialog instead.
					backspace();
					
				break;
			}
		}
		
		// Consumes every queued count on key slot 19, deleting one character per count.
		while( GameCanvas.keysPressed[19] > 0 )
		{
			backspace();
			GameCanvas.keysPressed[19]--;
		}
	}
	
	private void backspace()
	{
		if( GameCanvas.typedText.length() > 0 )
		{
			GameCanvas.typedText.deleteCharAt(GameCanvas.typedText.length() - 1);
		}
		else
		{
			running = false;
		}
	}
	
	private void advance()
	{
		scroll++;
		
		switch( mode )
		{
			case 1:
				if( scroll >= maxScroll )
				{
					scroll = maxScroll;
				}
			break;
			
			default:
				// The last scroll position shows the final line at the bottom: 20 lines, 15
				// visible and a 12 px pitch give 60. Math.max keeps it 0 when all lines fit, and
				// reaching it enables input for timed screens.
				if( scroll >= ( pages.length - visibleLines ) * ( font.lineHeight + font.lineGap ) )
				{
					scroll = Math.max( 0, ( pages.length - visibleLines ) * ( font.lineHeight + font.lineGap ) );
					
					finished = true;
				}
			
		}   
	}
	
	private void retreat()
	{
		scroll--;
		
		if( scroll < 0 )
		{
			scroll = 0;
		}
	}
	
	private void runLoop()
	{
		GameCanvas.lastFrameTime = System.currentTimeMillis();
		GameCanvas.accumulatedTime = 0;
		
		running = true;
		
		while( running )
		{
			GameCanvas.frameUpdated = false;
			
			// Time carried over from earlier frames is added to the time since the last frame; 10
			// + 75 = 85 ms runs steps at 85 and 55 and leaves 25.
			int delta = (int)( GameCanvas.accumulatedTime + GameCanvas.elapsedFrameTime() );
			
			// fixed 30 ms update steps
			for( GameCanvas.accumulatedTime = delta; GameCanvas.accumulatedTime > 30; GameCanvas.accumulatedTime -= 30 )
			{
				// Stops stepping as soon as an update closes the screen, so no further input is
				// read.
				if( !running )
				{
					break;
				}
				
				GameCanvas.updateKeys();

				GameCanvas.frameUpdated = true;
				update();
			}

			// Repaints only when at least one step ran; frames shorter than 30 ms just sleep.
			if( GameCanvas.frameUpdated )
			{
				canvas.repaint();
				canvas.serviceRepaints();
			}
			
			try
			{
				Thread.sleep( 5 );
			}
			catch( InterruptedException e ){ e.printStackTrace(); }
		}
	}
	
	
}
