/*
 * Loads the first level once for the class: map, two tilesets with their index files, and map
 * items go into GameCanvas statics, then Game.initMap runs with the map's sizes. The tests then
 * check the loaders, sprite timing, map queries and collisions against known values of that level.
 * All tests share this static state, so the collision test puts the moved block back where it
 * found it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The loaders the levels rest on, and Game's map queries on a known map. */
public class LoadersTest
{
	private static Phone phone;

	@BeforeClass
	public static void loadLevel() throws Exception
	{
		// images need the emulated device
		phone = Phone.start();
		GameCanvas.currentMap = TileMap.load("level0.map");
		GameCanvas.tilesets = new TileSet[2];
		for (byte i = 0; i < 2; i++)
		{
			// Each slot number names a tileset PNG and its graphicSet index file; cells are 20 by
			// 20.
			GameCanvas.tilesets[i] = new TileSet("tileset" + GameCanvas.currentMap.getSlot(i) + ".png", (byte)20, (byte)20);
			TileSet.loadIndices("graphicSet" + GameCanvas.currentMap.getSlot(i) + ".nfo", GameCanvas.tilesets[i]);
		}
		GameCanvas.mapItems = TileMap.loadEntities("level0.map.items");
		// Must follow the map load, since it takes the map's width, height and cell sizes.
		Game.initMap(GameCanvas.currentMap.width, GameCanvas.currentMap.height, GameCanvas.currentMap.cellWidth, GameCanvas.currentMap.cellHeight);
	}

	@AfterClass
	public static void stopDevice() throws Exception
	{
		phone.stop();
	}

	@Test
	public void mapLayersSlotsAndEntityTypes() throws Exception
	{
		TileMap map = GameCanvas.currentMap;
		assertEquals(40, map.width);
		assertEquals(16, map.height);
		assertEquals(0, map.getSlot((byte)0));
		assertEquals(1, map.getSlot((byte)1));
		assertEquals(-1, map.getSlot((byte)2));
		assertTrue(map.getLayerTile(0, 13 * 40 + 5) != 0);
		// Cell 640 is one past the last of 40 by 16 cells and reads as 0.
		assertEquals(0, map.getLayerTile(0, 40 * 16));
		assertEquals(5, TileMap.clearHighBit((byte)0x85));
		assertEquals(9, nibblesMap().getSlot((byte)0));

		boolean enemy = false;
		boolean block = false;
		for (int i = 0; i < GameCanvas.mapItems.length; i++)
		{
			enemy |= GameCanvas.mapItems[i] instanceof Enemy;
			block |= GameCanvas.mapItems[i].kind == 55;
		}
		assertTrue(enemy && block);
		// Loading the level sets the spawn point (50, 260).
		assertEquals(50, Game.lastX);
		assertEquals(260, Game.lastY);
	}

	/** A 1x1 map whose packed graphic sets are 9 and 2: a high nibble with the top bit set. */
	private static TileMap nibblesMap() throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File(LoadersTest.class.getResource("/").getPath(), "nibbles.map"));
		// 0x92 is negative as a Java byte; getSlot(0) must still read its high nibble as 9.
		out.write(new byte[] {1, 1, 20, 20, (byte)0x92, 0, 0});
		out.close();
		return TileMap.load("nibbles.map");
	}

	@Test
	public void tileTypesComeFromTheGraphicSet()
	{
		assertEquals(1, GameCanvas.tilesets[0].getIndex(1));
		assertEquals(2, GameCanvas.tilesets[0].getIndex(3));
		assertEquals(3, GameCanvas.tilesets[0].getIndex(5));
		assertEquals(4, GameCanvas.tilesets[1].getIndex(1));
		// An index beyond the table gives 0.
		assertEquals(0, GameCanvas.tilesets[0].getIndex(1000));
	}

	@Test
	public void spriteFramesAndAnimationTiming()
	{
		PackedSprite sprite = new PackedSprite(ResourceLoader.getInstance().loadBytes("soldier.aej"), -1);
		// Animation 1 takes three frameData entries per step; the check at 724 shows its second
		// step begins 3 entries past the first.
		int duration = sprite.frameDurations[1] * 10;
		int steps = (sprite.frameOffsets[2] - sprite.frameOffsets[1]) / 3;
		assertEquals(sprite.frameOffsets[1], sprite.computeFrame(1, 0, false));
		assertFalse(sprite.finished);
		// Past the end without looping, it stays on the last step and sets finished.
		assertEquals(sprite.frameOffsets[1] + (steps - 1) * 3, sprite.computeFrame(1, duration + 500, false));
		assertTrue(sprite.finished);
		// Looping wraps: time 10 and duration plus 10 give the same frame, and finished stays
		// false.
		assertEquals(sprite.computeFrame(1, 10, true), sprite.computeFrame(1, duration + 10, true));
		assertFalse(sprite.finished);
		assertEquals(sprite.frameData[sprite.frameOffsets[1] + 3], sprite.getFrameCell(1, 1));
		assertTrue(sprite.frameWidth(0) > 0 && sprite.frameHeight(0) > 0);
		assertEquals(0, sprite.frameWidth(-1));

		// a palette row recoloured: ARGB colours packed to ARGB4444, one nibble a channel
		PackedSprite intro = new PackedSprite(ResourceLoader.getInstance().loadBytes("01.aej"), -1);
		int row = intro.rowsPerCell * intro.pixelsPerCell;
		// ARGB4444 keeps the high nibble of each channel: 0xFF1A2B3C gives 0xF123 and 0xFF4D5E6F
		// gives 0xF456.
		intro.pixelData[row] = (short)0xF123;
		intro.replaceColor(1, 0xFF1A2B3C, 0xFF4D5E6F);
		assertEquals((short)0xF456, intro.pixelData[row + intro.pixelsPerCell - 1]);
	}

	@Test
	public void mapQueriesOnTheFirstLevel()
	{
		// A negative coordinate gives -1, not 0; 59 / 20 gives row 2.
		assertEquals(-1, Game.cellIndex(-5, 20));
		assertEquals(2, Game.rowIndex(59, 20));
		assertTrue(Game.tileFlag(50, 260, 0, (byte)1));
		// The solid surface begins exactly at y = 260 under the spawn.
		assertTrue(Game.isSolidAt(50, 260));
		assertFalse(Game.isSolidAt(50, 259));
		assertFalse(Game.walkable(10, 200));
		assertTrue(Game.walkable(50, 200));
		// A point left of the map still answers true for flag 0.
		assertTrue(Game.tileFlag(-30, 100, 0, (byte)0));
		assertEquals(0, Game.tileAt(50, 200, 0));

		// Halfway, 50 of 100, gives 10; 150 past 100 clamps to 20; a zero total gives the end
		// value.
		assertEquals(10, Game.interpolate(0, 20, 50, 100));
		assertEquals(20, Game.interpolate(0, 20, 150, 100));
		assertEquals(20, Game.interpolate(0, 20, 0, 0));
		// Sine and cosine are scaled so that 1 is 1024.
		assertEquals(1024, Game.sinOf(90));
		assertEquals(-1024, Game.cosOf(180));
		assertTrue(Game.overlaps(0, 0, 10, 10, 9, 9, 5, 5));
		// Boxes that only touch at x = 10 do not overlap.
		assertFalse(Game.overlaps(0, 0, 10, 10, 10, 0, 5, 5));
		assertTrue(Game.inRange(0, 2, 1) && !Game.inRange(0, 2, 2));
	}

	/** The hero by the push block, on it in the pit, and at the pit's edge without it. */
	@Test
	public void collisionWithThePushBlockAndThePit()
	{
		GameCanvas.cheatUnlocked = new boolean[5];
		Game.hero = new Hero();
		Unit block = GameCanvas.mapItems[3];
		// Beside the block: nothing touches the hero, but a 2-pixel strip right of it finds the
		// block.
		Game.hero.setX(497);
		Game.hero.setY(260);
		assertEquals(null, Game.findTouching());
		assertEquals(block, Game.findBlocker(Game.hero.getRight() + 1, Game.hero.getTop(), 2, Game.hero.getHeight()));
		assertFalse(Game.hasTarget());

		// Over the pit the hero is not on ground, and the snap x is 579.
		Game.hero.setX(581);
		assertFalse(Game.onGround());
		assertEquals(579, Game.snapX);
		// The block moved into the pit becomes the target, and snapY reads 260.
		block.setX(610);
		block.setY(300);
		assertTrue(Game.hasTarget());
		assertEquals(block, Game.target);
		assertEquals(260, Game.snapY);
		// Puts the block back for the other tests sharing mapItems.
		block.setX(540);
		block.setY(260);
	}
}
