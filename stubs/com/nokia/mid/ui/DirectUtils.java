/*
 * Stand-in for the Nokia UI API's DirectUtils (not served by any registry):
 * getDirectGraphics wraps a MIDP Graphics; drawPixels converts ARGB4444 to ARGB8888,
 * applies the horizontal flip and draws them as an image, so the clip and the alpha hold.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
			{
				int[] rgb = new int[width * height];
				boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;

				for (int row = 0; row < height; row++)
				{
					for (int col = 0; col < width; col++)
					{
						int p = pixels[offset + row * scanlength + col] & 0xFFFF;
						int a = (p >> 12) & 0xF;
						int r = (p >> 8) & 0xF;
						int gr = (p >> 4) & 0xF;
						int b = p & 0xF;
						int argb = (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | b * 17;
						rgb[row * width + (flip ? width - 1 - col : col)] = transparency ? argb : argb | 0xFF000000;
					}
				}

				g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
