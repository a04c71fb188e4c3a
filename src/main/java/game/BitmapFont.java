/*
 * Renders text with a bitmap font read from one byte stream: metrics, glyph rectangles, a table
 * mapping each char to one or more glyphs, then the atlas image bytes. Loading sorts the char
 * table so every lookup can binary-search it. wrapText lays text out as lines of [first index,
 * last index inclusive, pixel width], which drawLines, drawLineRange and drawLine turn into
 * drawChar and drawGlyph calls. A reveal mode keeps text and a box between calls; render sets
 * visibleChars from the time since setStartTime, and drawLine hides later chars when limited is
 * set.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	private short[][] glyphRects; // x|y|width|height|xOffset|yOffset
	private short[][] glyphIndex; // chr index => glyphRects index
	public Image fontImage;

	public byte lineHeight;
	public byte lineGap;
	public byte charSpacing;
	public byte spaceWidth;

	/**
	 * Chars that have glyphs, sorted ascending after loading; entry i pairs with glyphIndex[i], so
	 * both arrays must always be reordered together.
	 */
	private char[] glyphChars;
	/**
	 * One recoloured atlas per colour map; empty when loaded without colour maps, in which case
	 * fontImage holds the single atlas.
	 */
	private Image[] pageImages;

	/**
	 * Loads without colour maps, so the rest of the stream becomes one atlas image; returns null
	 * on a read failure.
	 */
	public static BitmapFont fromBytes(byte[] bytes) {
		return read(new DataInputStream(new ByteArrayInputStream(bytes)), null);
	}

	/**
	 * The read order below is the file format: signed reads give values that may be negative
	 * (lineGap, charSpacing, glyph offsets), unsigned reads give counts and coordinates up to 255.
	 */
	private static BitmapFont read(DataInputStream d, int[][] colorMaps) {
		BitmapFont f = new BitmapFont();
		try {
			f.lineHeight = (byte)d.readUnsignedByte();
			f.lineGap = d.readByte();
			f.charSpacing = d.readByte();
			f.spaceWidth = (byte)d.readUnsignedByte();

			f.glyphRects = new short[d.readUnsignedByte()][6];
			for (int i = 0; i < f.glyphRects.length; ++i) {
				f.glyphRects[i][0] = (short)d.readUnsignedByte();
				f.glyphRects[i][1] = (short)d.readUnsignedByte();
				f.glyphRects[i][2] = (short)d.readUnsignedByte();
				f.glyphRects[i][3] = (short)d.readUnsignedByte();
				f.glyphRects[i][4] = d.readByte();
				f.glyphRects[i][5] = d.readByte();
			}

			char chr;
			short indexSize;
			short[] indices;
			short charCount = (short)d.readUnsignedByte();
			f.glyphChars = new char[charCount];
			f.glyphIndex = new short[charCount][];
			for (int i = 0; i < f.glyphChars.length; ++i) {
				// Each char is two big-endian bytes, followed by a count and that many one-byte
				// indices into glyphRects.
				chr = d.readChar();
				indexSize = (short)d.readUnsignedByte();
				indices = new short[indexSize];
				for (int j = 0; j < indexSize; ++j) {
					indices[j] = (short)d.readUnsignedByte();
				}
				f.glyphChars[i] = chr;
				f.glyphIndex[i] = indices;
			}

			// Everything after the char table is image data, copied in 100-byte chunks until end
			// of stream.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[100];
			int amount;
			while ((amount = d.read(buffer)) != -1) {
				data.write(buffer, 0, amount);
			}

			byte[] bytes = data.toByteArray();
			data.close();
			if (colorMaps != null) {
				f.pageImages = new Image[colorMaps.length];
				short[][] table;
				int color;
				for (int i = 0; i < colorMaps.length; i++) {
					// Each ARGB int is split into alpha, red, green and blue rows, e.g. 0xFF336699
					// gives 255, 51, 102, 153.
					table = new short[colorMaps[i].length][4];
					for (int j = 0; j < colorMaps[i].length; j++) {
						color = colorMaps[i][j];
						table[j][0] = (short)(color >>> 24 & 0xFF); // a
						table[j][1] = (short)(color >>> 16 & 0xFF); // r
						table[j][2] = (short)(color >>> 8 & 0xFF); // g
						table[j][3] = (short)(color & 0xFF); // b
					}
					PNGLoader.recolor(bytes, table);
					f.pageImages[i] = Image.createImage(bytes, 0, bytes.length);
				}
				f.selectPage(0);
			} else {
				f.pageImages = new Image[0];
				f.fontImage = Image.createImage(bytes, 0, bytes.length);
			}

			// Sorting comes after both parallel arrays are filled, because every lookup
			// binary-searches glyphChars.
			f.sortGlyphs();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return f;
	}

	/**
	 * An index outside pageImages leaves fontImage unchanged.
	 */
	private void selectPage(int index) {
		if (index >= 0 & index < pageImages.length) {
			fontImage = pageImages[index];
		}
	}

	public final short[][] drawWrapped(Graphics graphics, String string, int x, int y, int width, int height, int alignment) {
		return drawWrappedChars(graphics, string.toCharArray(), x, y, width, height, alignment);
	}

	/**
	 * Returns the computed lines so callers can keep them, for instance to draw a scrolled part
	 * later with drawLineRange.
	 */
	public final short[][] drawWrappedChars(Graphics graphics, char[] chars, int x, int y, int width, int height, int alignment) {
		short[][] lines = wrapText(chars, width);
		drawLines(graphics, chars, x, y, width, height, alignment, lines);
		return lines;
	}

	private short[][] drawLines(Graphics graphics, char[] chars, int x, int y, int width, int height, int alignment, short[][] lines) {
		int visibleLines;
		// Whole lines that fit, minus one when more than one fits and height leaves a remainder:
		// with lineHeight 12, height 50 gives 4 then 3, height 48 stays 4.
		if ((visibleLines = (height / lineHeight)) > 1 && height % lineHeight != 0) {
			visibleLines--;
		}
		if (lines.length < visibleLines) {
			visibleLines = lines.length;
		}
		// A single line takes lineHeight; otherwise each line counts its gap too, e.g. 3 lines of
		// height 12 with gap 2 take 42.
		int textHeight = (visibleLines == 1 ? visibleLines * lineHeight : visibleLines * (lineGap + lineHeight));

		if ((alignment & Graphics.BOTTOM) != 0) {
			y -= textHeight;
		} else {
			if ((alignment & Graphics.VCENTER) != 0) {
				// y is used as a baseline, so TOP and VCENTER move down one lineHeight to the
				// first line's baseline.
				y += lineHeight;
				y += (height - textHeight) >> 1;
			} else { // TOP
				y += lineHeight;
			}
		}

		int lineY = y;
		if ((alignment & Graphics.RIGHT) != 0) {
			x += width;
		} else if ((alignment & Graphics.HCENTER) != 0) {
			x += width / 2;
		}
		for (int i = 0; i < visibleLines; i++) {
			// Empty lines draw nothing but still advance lineY.
			if (lines[i][2] != 0) {
				drawLine(graphics, chars, x, lineY, alignment, lines[i]);
			}
			lineY += lineGap + lineHeight;
		}

		return lines;
	}

	/**
	 * Draws lines firstLine up to firstLine + visibleLines, capped at the line count, starting one
	 * lineHeight below y; there is no vertical alignment, so callers scroll by changing firstLine.
	 */
	public final void drawLineRange(Graphics graphics, char[] chars, short[][] lines, int x, int y, int width, int alignment, int firstLine, int visibleLines) {
		int lastLine;
		if ((lastLine = firstLine + visibleLines) > lines.length) {
			lastLine = lines.length;
		}

		int lineY = y + lineHeight;
		if ((alignment & Graphics.RIGHT) != 0) {
			x += width;
		} else if ((alignment & Graphics.HCENTER) != 0) {
			x += width / 2;
		}

		for (int i = firstLine; i < lastLine; i++) {
			if (lines[i][2] != 0) {
				drawLine(graphics, chars, x, lineY, alignment, lines[i]);
			}
			lineY += lineGap + lineHeight;
		}
	}

	/**
	 * RIGHT and HCENTER shift x by the line's stored width, so x is the anchor the caller computed
	 * from the box.
	 */
	private void drawLine(Graphics g, char[] chars, int x, int y, int alignment, short[] line) {
		if ((alignment & Graphics.RIGHT) != 0) {
			x -= line[2];
		} else if ((alignment & Graphics.HCENTER) != 0) {
			x -= line[2] / 2;
		}
		for (int j = line[0]; j < line[1] + 1; j++) {
			// When limited, chars at or past visibleChars are neither drawn nor advanced over, so
			// text appears left to right.
			if (!limited || j < visibleChars) {
				x += drawChar(g, chars[j], x, y) + charSpacing;
			}
		}
	}

	public final int drawString(Graphics graphics, String string, int x, int y, int alignment) {
		return drawChars(graphics, string.toCharArray(), x, y, alignment);
	}

	/**
	 * Returns the advance width: with LEFT alignment it is summed while drawing and includes a
	 * trailing charSpacing, with RIGHT or HCENTER it is measureText, which has none; widths 5 and
	 * 6 with charSpacing 1 give 13 and 12.
	 */
	private int drawChars(Graphics graphics, char[] chars, int x, int y, int alignment) {
		if ((alignment & Graphics.TOP) != 0) {
			y += lineHeight;
		} else if ((alignment & Graphics.BOTTOM) != 0) {
			y -= lineGap;
		} else if ((alignment & Graphics.VCENTER) != 0) {
			y += lineHeight / 2;
		}

		int width = 0;
		if ((alignment & Graphics.RIGHT) != 0) {
			width = measureText(chars);
			x -= width;
		} else if ((alignment & Graphics.HCENTER) != 0) {
			width = measureText(chars);
			x -= width / 2;
		}

		// Zero means no measuring happened, so width doubles as the pen offset from x.
		if (width == 0) {
			for (int i = 0; i < chars.length; i++) {
				width += drawChar(graphics, chars[i], x + width, y) + charSpacing;
			}
		} else {
			for (int i = 0; i < chars.length; i++) {
				x += drawChar(graphics, chars[i], x, y) + charSpacing;
			}
		}

		return width;
	}

	private int drawChar(Graphics graphics, char chr, int x, int y) {
		// Spaces are not looked up or drawn, only advanced by spaceWidth.
		if (chr == ' ') {
			return spaceWidth;
		}
		short[] rect;
		short[] indices;
		int chrIndex;
		if ((chrIndex = binarySearch(chr, 0, glyphChars.length - 1)) == -1) {
			// Chars without a glyph draw nothing and advance zero; callers still add charSpacing.
			return 0;
		}
		indices = glyphIndex[chrIndex];
		rect = glyphRects[indices[0]];
		int width = drawGlyph(graphics, rect, x, y);

		// extra glyphs are drawn on top; only the first one gives the advance width
		for (int i = 1; i < indices.length; i++) {
			rect = glyphRects[indices[i]];
			drawGlyph(graphics, rect, x, y);
		}

		return width;
	}

	private int drawGlyph(Graphics graphics, short[] rect, int x, int y) {
		// y is the baseline: the glyph's top is y minus yOffset minus its height, and x moves left
		// by xOffset. Anchor 20 is Graphics.TOP | Graphics.LEFT; the returned advance is the
		// rectangle width alone.
		x -= rect[4];
		y -= rect[5];
		y -= rect[3];
		graphics.drawRegion(fontImage, rect[0], rect[1], rect[2], rect[3], 0, x, y, 20);
		return rect[2];
	}

	// recursive quicksort
	private void sortGlyphs() {
		quickSort(0, glyphChars.length - 1);
	}

	/**
	 * Hoare-style partition around the middle char; each swap moves the glyphIndex entry with its
	 * char to keep the pairing, and the bound checks stop the scans at the range ends.
	 */
	private void quickSort(int low, int high) {
		int i = low;
		int j = high;
		char pivot = glyphChars[(low + high) / 2];
		// partition
		while (i <= j) {
			while ((glyphChars[i] < pivot) && (i < high)) {
				i++;
			}
			while ((pivot < glyphChars[j]) && (j > low)) {
				j--;
			}
			if (i <= j) {
				char temp = glyphChars[i];
				short[] tempIndices = glyphIndex[i];
				glyphChars[i] = glyphChars[j];
				glyphIndex[i] = glyphIndex[j];
				glyphChars[j] = temp;
				glyphIndex[j] = tempIndices;
				i++;
				j--;
			}
		}
		// sort lower part
		if (low < j) {
			quickSort(low, j);
		}
		// sort upper part
		if (i < high) {
			quickSort(i, high);
		}
	}

	/**
	 * Splits at spaces and newlines into words, each costing char width plus charSpacing per char.
	 * A word joins the line if line width plus spaceWidth, charSpacing and the word stays strictly
	 * under maxWidth; otherwise the line closes. With char widths 4, charSpacing 1, spaceWidth 3
	 * and maxWidth 20, "ab cd" gives [0,1,10] and [3,4,10], since 10+3+1+10 is 24.
	 */
	public final short[][] wrapText(char[] chars, int maxWidth) {
		Vector lines = new Vector();
		short[] line = new short[3];
		line[0] = 0;
		line[1] = 0;
		line[2] = 0;

		int width;
		int index = 0;
		for (; index < chars.length; ++index) {
			width = 0;
			for (; index < chars.length; ++index) {
				if (chars[index] == '\n' || chars[index] == ' ') {
					break;
				}
				width += charWidth(chars[index]) + charSpacing;
			}
			// The first word of a line is always placed, even when wider than maxWidth.
			if (line[2] == 0) {
				line[1] = (short)(index - 1);
				line[2] += width;
			} else if (line[2] + spaceWidth + charSpacing + width < maxWidth) {
				line[1] = (short)(index - 1);
				line[2] += spaceWidth + charSpacing + width;
			} else {
				lines.addElement(line);
				line = new short[3];
				// The previous line ends on the char before a separator, so +2 skips that
				// separator to the new word's first char.
				line[0] = (short)(((short[])lines.elementAt(lines.size() - 1))[1] + 2);
				line[1] = (short)(index - 1);
				line[2] = (short)width;
			}
			// A newline closes the line even if more would fit, and the next line starts after it
			// with zero width.
			if (index < chars.length && chars[index] == '\n') {
				lines.addElement(line);
				line = new short[3];
				line[0] = (short)(index + 1);
				line[1] = (short)(index + 1);
				line[2] = 0;
			}
		}

		// Clamping keeps the final line's indices inside chars, e.g. after a trailing newline
		// whose start is one past the end.
		if (line[0] > chars.length - 1) {
			line[0] = (short)(chars.length - 1);
		}
		if (line[1] > chars.length - 1) {
			line[1] = (short)(chars.length - 1);
		}

		if (line[0] < 0) {
			line[0] = 0;
		}
		if (line[1] < 0) {
			line[1] = 0;
		}

		lines.addElement(line);

		short[][] array = new short[lines.size()][];
		for (int i = 0; i < lines.size(); i++) {
			short[] item = (short[])lines.elementAt(i);
			array[i] = new short[3];
			array[i][0] = item[0];
			array[i][1] = item[1];
			array[i][2] = item[2];
		}

		return array;
	}

	/**
	 * Adds charSpacing between chars only, not after the last; empty input gives 0.
	 */
	public final int measureText(char[] chars) {
		if (chars.length < 1) {
			return 0;
		}
		int width = charWidth(chars[0]);
		for (int i = 1; i < chars.length; i++) {
			width += charWidth(chars[i]) + charSpacing;
		}
		return width;
	}

	private int charWidth(char chr) {
		short[] rect;
		if ((rect = findGlyph(chr, 0)) == null) {
			// Chars without a glyph measure 0, except a space, which measures spaceWidth.
			return (chr == ' ' ? spaceWidth : 0);
		}
		return rect[2];
	}

	private short[] findGlyph(char chr, int alt) {
		int chrIndex;
		if ((chrIndex = binarySearch(chr, 0, glyphChars.length - 1)) == -1) {
			return null;
		}
		// alt picks which of the char's glyphs to use; index 0 is the one that sets the advance
		// width.
		return glyphRects[glyphIndex[chrIndex][alt]];
	}

	//recursive binary search
	private int binarySearch(char chr, int low, int high) {
		// Needs glyphChars sorted ascending; returns the char's position or -1 when absent.
		if (high < low) {
			return -1;
		}
		int mid = (low + high) / 2;
		if (glyphChars[mid] == chr) {
			return mid;
		} else if (chr < glyphChars[mid]) {
			return binarySearch(chr, low, mid - 1);
		} else {
			return binarySearch(chr, mid + 1, high);
		}
	}

	private String text;
	private boolean limited;
	private int aniSpeed;
	private int originX;
	private int originY;
	private int wrapWidth;
	private int boxHeight;
	private int alignment;
	/**
	 * Chars render lets through; drawLine reads it only when limited is set.
	 */
	private int visibleChars;
	private long startTime;

	/**
	 * Restarts the reveal: visibleChars stays 0 until the next render.
	 */
	public final void setStartTime(long startTime) {
		this.startTime = startTime;
		visibleChars = 0;
	}

	/**
	 * Stores the box for render, which wraps the text again on each call.
	 */
	public final void setText(String text, int x, int y, int wrapWidth, int boxHeight, int alignment) {
		this.text = text;
		originX = x;
		originY = y;
		this.wrapWidth = wrapWidth;
		this.boxHeight = boxHeight;
		this.alignment = alignment;
		wrapText(this.text.toCharArray(), this.wrapWidth);
	}

	public final void setSpeed(int speed) {
		// Chars revealed per 1000 time units; zero or negative falls back to 10.
		aniSpeed = speed <= 0 ? 10 : speed;
	}

	public final void render(Graphics g, long time) {
		// E.g. an elapsed 2500 at speed 10 gives 25.
		visibleChars = (int)((time - startTime) * aniSpeed / 1000);
		if (text == null) {
			return;
		}

		drawWrappedChars(g, text.toCharArray(), originX, originY, wrapWidth, boxHeight, alignment);
	}
}
