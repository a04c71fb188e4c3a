/*
 * Holds a tile sheet image cut into a grid of fixed-size tiles, plus a per-tile index table that
 * loadIndices fills from a separate byte resource. drawTile clips to one tile cell. It then either
 * draws the whole image shifted so the wanted tile lands in the clip, or, when a transform is
 * given, draws just that tile's region.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSet {
	private Image image;
	private byte[] tileIndices;
	private byte tileWidth, tileHeight, columns, rows;
	private int tileCount;

	public TileSet(String path, byte tileW, byte tileH) {
		tileWidth = tileW;
		tileHeight = tileH;
		// When a level is already ready no image is loaded; tileCount comes from spareSprite for
		// the two named sheets and otherwise stays 0, giving an empty index table.
		if (!GameCanvas.levelReady) {
			image = ResourceLoader.getInstance().loadImage(path);
			columns = (byte) (image.getWidth() / tileWidth);
			rows = (byte) (image.getHeight() / tileHeight);
			tileCount = (columns * rows);
		} else if (path.equals("tileset4.png") || path.equals("tileset5.png"))
			tileCount = GameCanvas.spareSprite.cellCount;
		tileIndices = new byte[tileCount];
	}

	private void setIndex(int i, byte v) {
		if (v < 0)
			System.out.println("Informaci\u00f3n no v\u00e1lida");
		tileIndices[i] = v;
	}

	public final byte getIndex(int i) {
		if (i < tileIndices.length)
			return tileIndices[i];
		return 0;
	}

	public final void drawTile(Graphics g, int dx, int dy, int idx, byte transform) {
		int sx, sy;
		// Tiles are numbered row by row, so with 8 columns idx 19 is row 2, column 3.
		sy = idx / columns;
		sx = idx % columns;
		// position of the whole image so that the wanted tile lands at (dx, dy)
		int ix = dx - tileWidth * sx;
		int iy = dy - tileHeight * sy;
		g.setClip(dx, dy, tileWidth, tileHeight);
		if (transform == 0) {
			g.drawImage(image, ix, iy, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawRegion(image, sx * tileWidth, sy * tileHeight, tileWidth, tileHeight,
					transform, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final void loadIndices(String inPath, TileSet ts) {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(inPath));
			DataInputStream in = new DataInputStream(is);
			// One byte is read per tile; a short resource throws, and the indices read before that
			// are kept.
			for (int i = 0; i < ts.tileCount; ++i)
				ts.setIndex(i, in.readByte());
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
