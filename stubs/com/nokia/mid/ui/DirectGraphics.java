/*
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry):
 * only the member PackedSprite calls, drawing ARGB4444 pixels onto the MIDP Graphics.
 */
package com.nokia.mid.ui;

/**
 * Nokia's interface declares many more members.
 */
public interface DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
