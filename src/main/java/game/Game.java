package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.alexa.GameMIDlet;

public final class Game
{
	// ----------------------------------------------------------------------------------------------------------
	// view: the map is drawn above the HUD bar

	public static int viewY = 0;
	/**
	 * The HUD bar is drawn from viewY + viewHeight down, and the whole screen is 240 x 320, as
	 * drawAt's last clip shows.
	 */
	public static int viewHeight = 300;
	public static int menuPadding = 0;
	public static int scrollX;
	public static int scrollY;
	public static int tileOffset = 10;

	// ----------------------------------------------------------------------------------------------------------
	// level state

	public static Hero hero;
	public static Unit target;
	public static int snapX;
	public static int snapY;
	public static int lastX;
	public static int lastY;
	public static int kills;
	public static boolean[] itemFlags = new boolean[6];
	public static boolean frozen;
	public static boolean locked;
	public static boolean attacking;
	public static boolean reverse;
	public static boolean wallGrabDisabled;
	public static boolean inCutscene;
	public static boolean moving;
	public static boolean attackPressed;
	public static boolean fireHeld;
	public static boolean showPlayer;
	public static boolean triggerFired;
	public static int bonusTotal;
	public static long bonusTime;

	private static int mapWidth;
	private static int mapHeight;
	private static int cellWidth;
	private static int cellHeight;
	private static int turn;
	private static byte[] triggers = new byte[6];
	private static final Random random = new Random();
	/**
	 * Sine of 0 to 90 degrees, one entry per degree, scaled so 1024 stands for 1 (arcPoint shifts
	 * by 10). sinOf folds the other three quadrants onto it.
	 */
	private static final short[] SINES = {0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
			350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711,
			724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956,
			962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
	private static Image tint;

	public byte phase;
	public boolean reached;

	private int cameraX;
	private int cameraY;
	private Missile[] missiles = new Missile[12];
	private boolean[] heldBefore = new boolean[20];
	private boolean ended;

	// ----------------------------------------------------------------------------------------------------------
	// clock and maths

	public static final long currentTime()
	{
		return GameCanvas.gameTime;
	}

	/**
	 * Linear from `from` to `to`, clamped outside 0..duration. A duration of 0 or less gives `to`
	 * at once. Example: 0 to 100 at time 250 of 1000 gives 25.
	 */
	public static final int interpolate(int from, int to, long time, long duration)
	{
		if (duration <= 0 || time >= duration)
		{
			return to;
		}
		if (time <= 0)
		{
			return from;
		}
		return from + (int)((to - from) * time / duration);
	}

	public static final int sinOf(int degrees)
	{
		// Java's % keeps the sign, so -30 stays -30 and needs the +360 to become 330.
		degrees %= 360;
		if (degrees < 0)
		{
			degrees += 360;
		}
		if (degrees <= 90)
		{
			return SINES[degrees];
		}
		if (degrees <= 180)
		{
			return SINES[180 - degrees];
		}
		if (degrees <= 270)
		{
			// Example: 210 degrees gives -SINES[30], which is -512.
			return -SINES[degrees - 180];
		}
		return -SINES[360 - degrees];
	}

	public static final int cosOf(int degrees)
	{
		return sinOf(degrees + 90);
	}

	// the end of a line of the given length from (x, y) at the angle (screen y grows down)
	public static final void arcPoint(int x, int y, int length, int angle, int[] out)
	{
		// The shift undoes the 1024 scale and rounds negative products down. Example: length 100
		// at 60 degrees gives cos 512, so 100 * 512 >> 10 = 50.
		out[0] = x + (length * cosOf(angle) >> 10);
		out[1] = y - (length * sinOf(angle) >> 10);
	}

	public static final byte randomIndex()
	{
		// 0 or 1.
		return (byte)random.nextInt(2);
	}

	public static final int randomOffset(int lo, int hi)
	{
		// Both ends are inclusive. If hi is below lo, nextInt gets 0 or less and throws.
		return lo + random.nextInt(hi - lo + 1);
	}

	public static final Unit[] growArray(Unit[] items, int count)
	{
		// The added slots past the old length are null.
		Unit[] result = new Unit[items.length + count];
		System.arraycopy(items, 0, result, 0, items.length);
		return result;
	}

	public static final boolean inRange(int lo, int hi, int value)
	{
		// Half-open: lo is in range, hi is not.
		return value >= lo && value < hi;
	}

	public static final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Strict comparisons, so boxes that only share an edge do not overlap.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static final boolean overlapsBox(int left1, int right1, int left2, int right2)
	{
		return left1 < right2 && left2 < right1;
	}

	// is the box in view
	public static final boolean inView(int left, int top, int width, int height)
	{
		Game game = GameCanvas.game;
		// The camera box is grown by 40 on every side (240 + 80 = 320 wide), so units just off the
		// screen still count. There is no view before a game exists.
		return game != null && overlaps(left, top, width, height, game.cameraX - 40, game.cameraY - 40, 320, viewHeight + 80);
	}

	// ----------------------------------------------------------------------------------------------------------
	// map

	public static final void initMap(byte width, byte height, byte cw, byte ch)
	{
		mapWidth = width;
		mapHeight = height;
		cellWidth = cw;
		cellHeight = ch;
		tileOffset = cw >> 1;
	}

	public static final int cellIndex(int x, int cw)
	{
		// Floor division. Plain / truncates toward zero, which would put -1 in cell 0. With cw 16:
		// -1 and -16 give -1, -17 gives -2.
		return x < 0 ? (x + 1) / cw - 1 : x / cw;
	}

	public static final int rowIndex(int y, int ch)
	{
		return y < 0 ? (y + 1) / ch - 1 : y / ch;
	}

	public static final int tileAt(int x, int y, int layer)
	{
		int col = cellIndex(x, cellWidth);
		int row = rowIndex(y, cellHeight);
		if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
		{
			// Outside the map reads as the empty tile 0.
			return 0;
		}
		return TileMap.clearHighBit(GameCanvas.currentMap.getLayerTile(layer, row * mapWidth + col));
	}

	public static final boolean tileFlag(int x, int y, int layer, byte type)
	{
		int col = cellIndex(x, cellWidth);
		int row = rowIndex(y, cellHeight);
		if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
		{
			// Off the map only type 0 matches, so off-map points are neither ground nor wall.
			return type == 0;
		}
		return GameCanvas.tilesets[layer].getIndex(tileAt(x, y, layer)) == type;
	}

	// ground: floor (1), block (2) and ledge (3) tiles of the front layer, ledges of the back layer
	public static final boolean isSolidAt(int x, int y)
	{
		return tileFlag(x, y, 0, (byte)1) || tileFlag(x, y, 0, (byte)2) || tileFlag(x, y, 0, (byte)3) || tileFlag(x, y, 1, (byte)3);
	}

	// a wall: floor and block tiles
	public static final boolean walkable(int x, int y)
	{
		return !tileFlag(x, y, 0, (byte)1) && !tileFlag(x, y, 0, (byte)2);
	}

	public static final boolean freeAt(int x, int y)
	{
		return walkable(x, y - 1);
	}

	// room to stand up: no wall from the point up to the crouching head
	public static final boolean isOpen(int x, int y)
	{
		return walkable(x, y) && walkable(x, y + (Hero.modeHeights[0] - Hero.modeHeights[1]));
	}

	// a climbable wall (12) in front of the hero
	public static final boolean isWallAt(int x, int y)
	{
		// Side 0 looks half a cell past the hero's right edge; any other side looks past his left
		// edge.
		int ahead = hero.getSide() == 0 ? hero.getRight() + tileOffset : hero.getLeft() - tileOffset;
		return tileFlag(ahead, y - tileOffset, 0, (byte)12) || tileFlag(x, y - tileOffset, 1, (byte)12);
	}

	// a ledge (3) within a cell above the point: its top in out[0]
	public static final boolean ledgeAt(int x, int y, int[] out)
	{
		// Samples every half cell, from the point up to a full cell above it.
		for (int dy = 0; dy <= cellHeight; dy += tileOffset)
		{
			if (tileFlag(x, y - dy, 0, (byte)3) || tileFlag(x, y - dy, 1, (byte)3))
			{
				// The top of the ledge's row. Example: cellHeight 16 and a hit at 40 give row 2,
				// so 32.
				out[0] = rowIndex(y - dy, cellHeight) * cellHeight;
				return true;
			}
		}
		return false;
	}

	// the hero stands on a map item that carries him
	public static final boolean hasTarget()
	{
		// Stops at the first match. standsOn has already set target, snapX and snapY to that item.
		for (int i = 0; i < GameCanvas.mapItems.length; i++)
		{
			Unit unit = GameCanvas.mapItems[i];
			if (unit == null || !unit.isActive)
			{
				continue;
			}
			if ((unit.isStanding() || unit.kind == 14 || unit.kind == 16 || unit.kind == 18 || unit.kind == 55 || unit.kind == 80) && standsOn(unit))
			{
				return true;
			}
		}
		return false;
	}

	// the hero stands on a breakable ledge item (kind 1)
	public static final boolean hasLedge()
	{
		for (int i = 0; i < GameCanvas.mapItems.length; i++)
		{
			Unit unit = GameCanvas.mapItems[i];
			if (unit != null && unit.kind == 1 && unit.ticks > 0 && standsOn(unit))
			{
				return true;
			}
		}
		return false;
	}

	// the hero's feet are on the item's top (a lift's floor, where it carries him): it becomes the target, that top the place to snap to
	private static boolean standsOn(Unit unit)
	{
		int top = unit.kind == 7 ? unit.getY() - 20 : unit.getTop();
		// The feet may be from 2 above to 6 below the top and still count as standing on it.
		if (hero.getX() >= unit.getLeft() && hero.getX() <= unit.getRight() && hero.getY() >= top - 2 && hero.getY() <= top + 6)
		{
			target = unit;
			snapX = hero.getX();
			snapY = top;
			return true;
		}
		return false;
	}

	// is there ground under the hero's feet; if not, the edge he walked off is in snapX / snapY
	public static final boolean onGround()
	{
		if (isSolidAt(hero.getX(), hero.getY()))
		{
			return true;
		}
		int col = cellIndex(hero.getX(), cellWidth);
		// Example: cellWidth 16 and x 40 (column 2) give 31 for side 0, otherwise 48.
		snapX = hero.getSide() == 0 ? col * cellWidth - 1 : (col + 1) * cellWidth;
		snapY = hero.getY();
		return false;
	}

	public static final Unit findBlocker(int x, int y, int w, int h)
	{
		for (int i = 0; i < GameCanvas.mapItems.length; i++)
		{
			Unit unit = GameCanvas.mapItems[i];
			if (unit != null && unit.isActive && (unit.isSolid() || unit.kind == 55)
				&& overlaps(x, y, w, h, unit.getLeft(), unit.getTop(), unit.getWidth(), unit.getHeight()))
			{
				return unit;
			}
		}
		return null;
	}

	// the map item at the point (the level's marks, kind 3, are not in the way)
	public static final Unit findUnit(int x, int y)
	{
		for (int i = 0; i < GameCanvas.mapItems.length; i++)
		{
			Unit unit = GameCanvas.mapItems[i];
			// The bottom is widened by 2 so a point just under the item still finds it.
			if (unit != null && unit.isActive && unit.kind != 3 && x >= unit.getLeft() && x <= unit.getRight() && y >= unit.getTop() && y <= unit.getBottom() + 2)
			{
				return unit;
			}
		}
		return null;
	}

	// a targetable map item within reach of the hero (switches and push blocks have their own keys)
	public static final Unit findTouching()
	{
		for (int i = 0; i < GameCanvas.mapItems.length; i++)
		{
			Unit unit = GameCanvas.mapItems[i];
			// The reach is widened by 8 on each side of the hero.
			if (unit != null && unit.isTargetable() && unit.kind != 19 && unit.kind != 55 && inView(unit.getLeft(), unit.getTop(), unit.getWidth(), unit.getHeight())
				&& overlaps(hero.getLeft() - 8, hero.getTop(), hero.getWidth() + 16, hero.getHeight(), unit.getLeft(), unit.getTop(), unit.getWidth(), unit.getHeight()))
			{
				return unit;
			}
		}
		return null;
	}

	// the hero is in the line of sight: within the distance, on the side the angle looks to, with no wall between
	public static final boolean canSee(int x, int y, int distance, int angle)
	{
		int dx = hero.getX() - x;
		// cos of 90 or 270 is 0, which passes only when dx is 0 or less.
		if (Math.abs(dx) > distance || Math.abs(hero.getY() - y) > cellHeight * 2 || (cosOf(angle) > 0) != (dx > 0))
		{
			return false;
		}
		int step = dx > 0 ? tileOffset : -tileOffset;
		// Half-cell steps toward the hero, testing half a cell above y. The loop stops before the
		// hero's own x.
		for (int sx = x; Math.abs(sx - x) < Math.abs(dx); sx += step)
		{
			if (!walkable(sx, y - tileOffset))
			{
				return false;
			}
		}
		return true;
	}

	// ----------------------------------------------------------------------------------------------------------
	// state

	public static final void setTrigger(byte id, byte state)
	{
		// id must be below 6, the size of triggers.
		triggers[id] = state;
	}

	public static final void nextTurn()
	{
		++turn;
	}

	public static final int getKills()
	{
		return kills;
	}

	public static final int getItems()
	{
		int items = 0;
		// Only the first four flags count as items. Flag 4 ends the level in update.
		for (int i = 0; i < 4; i++)
		{
			if (itemFlags[i])
			{
				++items;
			}
		}
		return items;
	}

	public static final int getLevels()
	{
		// One-based.
		return GameCanvas.levelIndex + 1;
	}

	// ----------------------------------------------------------------------------------------------------------
	// view

	public final int getX()
	{
		return cameraX + scrollX;
	}

	public final int getY()
	{
		return cameraY + scrollY;
	}

	public static final int viewLeft()
	{
		return GameCanvas.game.cameraX;
	}

	private void follow()
	{
		// Keeps the hero 120 from the left edge, 20 above the middle of the view. A map smaller
		// than the view pins the camera at 0. Example: 20 cells of 16 give maxX 80.
		int x = hero.getX() - 120;
		int y = hero.getY() - (viewHeight >> 1) - 20;
		int maxX = mapWidth * cellWidth - 240;
		int maxY = mapHeight * cellHeight - viewHeight;
		cameraX = x < 0 ? 0 : x > maxX ? (maxX < 0 ? 0 : maxX) : x;
		cameraY = y < 0 ? 0 : y > maxY ? (maxY < 0 ? 0 : maxY) : y;
	}

	// background, the two tile layers, the map items, the hero, the missiles and the HUD
	public final void drawAt(Graphics g, int x, int y)
	{
		long time = currentTime();
		g.setClip(0, viewY, 240, viewHeight);
		g.setColor(0);
		g.fillRect(0, viewY, 240, viewHeight);
		Image background = GameCanvas.sceneImages[GameCanvas.levelIndex];
		if (background != null)
		{
			// a slower layer behind the map, repeated across the view
			int left = (x / 4) % background.getWidth();
			for (int bx = left; bx < 240; bx += background.getWidth())
			{
				g.drawImage(background, bx, viewY, Graphics.TOP | Graphics.LEFT);
			}
		}

		int firstCol = cellIndex(-x, cellWidth);
		int firstRow = cellIndex(-y + viewY, cellHeight);
		// The back layer (1) is drawn first so the front layer covers it.
		for (int layer = 1; layer >= 0; layer--)
		{
			for (int row = 0; row < GameCanvas.mapRows; row++)
			{
				for (int col = 0; col < GameCanvas.mapCols; col++)
				{
					int mapCol = firstCol + col;
					int mapRow = firstRow + row;
					byte tile = 0;
					byte flags = 0;
					if (mapCol >= 0 && mapRow >= 0 && mapCol < mapWidth && mapRow < mapHeight)
					{
						tile = TileMap.clearHighBit(GameCanvas.currentMap.getLayerTile(layer, mapRow * mapWidth + mapCol));
						flags = GameCanvas.currentMap.extras[layer][mapRow * mapWidth + mapCol];
					}
					// The grid of visible cells is rewritten every frame, with 0 where a cell
					// falls off the map.
					GameCanvas.tileMap[layer][row][col] = tile;
					GameCanvas.tileFlags[layer][row][col] = flags;
					if (tile != 0)
					{
						GameCanvas.tilesets[layer].drawTile(g, x + mapCol * cellWidth, y + mapRow * cellHeight, tile, flags);
					}
				}
			}
		}

		for (int i = 0; i < GameCanvas.mapItems.length; i++)
		{
			Unit unit = GameCanvas.mapItems[i];
			if (unit != null && unit.isVisible() && inView(unit.getLeft(), unit.getTop(), unit.getWidth(), unit.getHeight()))
			{
				// The clip is set again before each unit, in case a render changed it.
				g.setClip(0, viewY, 240, viewHeight);
				unit.render(g, time, -x, -y);
			}
		}
		hero.render(g, time, -x, -y);
		for (int i = 0; i < missiles.length; i++)
		{
			if (missiles[i] != null && missiles[i].isActive)
			{
				missiles[i].render(g, time, -x, -y);
			}
		}

		// The HUD lies below the map, so the clip opens to the whole screen.
		g.setClip(0, 0, 240, 320);
		GameCanvas.hudSprite.drawFrame(g, 0, 0, viewY + viewHeight, (byte)0);
		// One mark per 5 health. Example: health 23 draws 5 marks.
		for (int i = 0; i < hero.health; i += 5)
		{
			GameCanvas.hudSprite.drawFrame(g, 1, 4 + i, viewY + viewHeight + 5, (byte)0);
		}
		int ammo = hero.getAmmo();
		// At most 40 ammo marks, drawn right to left, 3 pixels apart from 232.
		for (int i = 0; i < ammo && i < 40; i++)
		{
			GameCanvas.hudSprite.drawFrame(g, 2, 232 - i * 3, viewY + viewHeight + 5, (byte)0);
		}
	}

	// ----------------------------------------------------------------------------------------------------------
	// frame

	public final void reset()
	{
		// a rested hero for each level, with the weapons of the last one (read from the save by Continue)
		Hero last = hero;
		hero = new Hero();
		if (last != null)
		{
			// The round trip relies on writeState and readState agreeing on the layout.
			ByteArrayOutputStream weapons = new ByteArrayOutputStream();
			last.writeState(new DataOutputStream(weapons));
			hero.readState(new DataInputStream(new ByteArrayInputStream(weapons.toByteArray())));
			hero.comboStep = last.comboStep;
		}
		target = null;
		kills = 0;
		// One loop clears both arrays, so itemFlags and triggers must keep the same length.
		for (int i = 0; i < itemFlags.length; i++)
		{
			itemFlags[i] = false;
			triggers[i] = 0;
		}
		frozen = locked = attacking = reverse = wallGrabDisabled = inCutscene = moving = false;
		attackPressed = fireHeld = showPlayer = triggerFired = false;
		bonusTotal = 0;
		scrollX = scrollY = 0;
		reached = false;
		ended = false;
		for (int i = 0; i < missiles.length; i++)
		{
			missiles[i] = null;
		}
		for (int i = 0; i < GameCanvas.mapItems.length; i++)
		{
			if (GameCanvas.mapItems[i] != null)
			{
				GameCanvas.mapItems[i].start();
			}
		}
	}

	public final void update(long dt)
	{
		long time = currentTime();
		// Order per frame: hero, map items, missiles, then the camera on the hero's new place.
		hero.updateState(time);
		for (int i = 0; i < GameCanvas.mapItems.length; i++)
		{
			Unit unit = GameCanvas.mapItems[i];
			if (unit == null)
			{
				continue;
			}
			unit.update(time);
			// a soldier's blow: the box its attack frames set
			if (unit.isAttacking() && unit.strikeWidth > 0 && overlaps(unit.strikeX, unit.strikeY, unit.strikeWidth, unit.strikeHeight, hero.getLeft(), hero.getTop(), hero.getWidth(), hero.getHeight()))
			{
				// The hero loses 2 health on every frame the box overlaps him.
				hero.addHealth(-2);
			}
			if (unit.kind == 19)
			{
				Trigger trigger = (Trigger)unit;
				if (overlaps(hero.getLeft(), hero.getTop(), hero.getWidth(), hero.getHeight(), unit.getLeft(), unit.getTop(), unit.getWidth(), unit.getHeight()))
				{
					// Re-armed or disarmed every frame by the hero's overlap alone.
					trigger.arm();
				}
				else
				{
					trigger.disarm();
				}
			}
		}
		updateMissiles();
		follow();

		// After the end the world keeps updating, but the end is never raised twice.
		if (ended)
		{
			return;
		}
		if (itemFlags[4])
		{
			endLevel(time);
		}
		else if (hero.animId == 41)
		{
			// the fall (40) is over and the hero lies still: the lose screen
			ended = true;
			GameCanvas.nextScene = 10;
			GameCanvas.nextSubScene = 1;
			GameCanvas.pushMenuGame();
		}
	}

	// the goal is taken: the score, the next level unlocked and saved, then the score screen
	private void endLevel(long time)
	{
		ended = true;
		// Example: 3 kills, 2 items and a bonus of 50 give 500 + 300 + 400 + 50 = 1250.
		GameCanvas.score += 500 + kills * 100 + getItems() * 200 + bonusTotal;
		// Unlocks at most up to 8 and never lowers the count. Index 7 has no next level.
		if (GameCanvas.levelIndex + 2 > GameCanvas.unlockedLevels && GameCanvas.levelIndex < 7)
		{
			GameCanvas.unlockedLevels = GameCanvas.levelIndex + 2;
		}
		GameCanvas.bonus += bonusTotal;
		ServerRequest.addStats(0L, kills, getItems(), 1);
		byte level = GameCanvas.levelIndex;
		if (level < 7)
		{
			// Raised only for the save, so the save holds the next level. It is put back before
			// the score screen.
			GameCanvas.levelIndex = (byte)(level + 1);
		}
		GameCanvas.saveGame();
		GameCanvas.levelIndex = level;
		GameCanvas.nextScene = 12;
		GameCanvas.nextSubScene = 1;
		GameCanvas.pushMenuGame();
	}

	private void updateMissiles()
	{
		for (int i = 0; i < missiles.length; i++)
		{
			Missile missile = missiles[i];
			if (missile == null || !missile.isActive)
			{
				continue;
			}
			missile.update(currentTime());
			int x = missile.getX();
			int y = missile.getY();
			// A missile that leaves the map or enters a wall ends at once.
			if (x < 0 || y < 0 || x >= mapWidth * cellWidth || y >= mapHeight * cellHeight || !walkable(x, y))
			{
				missile.isActive = false;
				continue;
			}
			// Missiles with reachedFlag 0 hit map items; all others hit the hero.
			if (missile.reachedFlag == 0)
			{
				for (int j = 0; j < GameCanvas.mapItems.length; j++)
				{
					Unit unit = GameCanvas.mapItems[j];
					if (unit != null && unit.canStrike() && overlaps(missile.getLeft(), missile.getTop(), missile.getWidth(), missile.getHeight(), unit.getLeft(), unit.getTop(), unit.getWidth(), unit.getHeight()))
					{
						// a soldier falls after three shots, a pillar breaks at the first
						if (unit.kind == 18)
						{
							((Enemy)unit).takeShot();
						}
						else if (unit.kind == 14)
						{
							((Explosion)unit).explode();
						}
						else
						{
							unit.addTicks((byte)-1);
							if (unit.ticks <= 0)
							{
								unit.hit(currentTime());
							}
						}
						missile.isActive = false;
						// One missile hits at most one item.
						break;
					}
				}
			}
			else if (overlaps(missile.getLeft(), missile.getTop(), missile.getWidth(), missile.getHeight(), hero.getLeft(), hero.getTop(), hero.getWidth(), hero.getHeight()))
			{
				hero.addHealth(-5);
				missile.isActive = false;
			}
		}
	}

	private Missile nextMissile()
	{
		// Slots are created on first use, and the first inactive one is reused. With all 12
		// active, slot 0 is taken over and launched again.
		for (int i = 0; i < missiles.length; i++)
		{
			if (missiles[i] == null)
			{
				missiles[i] = new Missile();
			}
			if (!missiles[i].isActive)
			{
				return missiles[i];
			}
		}
		return missiles[0];
	}

	public final void spawnEffect(int x, int y, int vx, int vy, byte flag)
	{
		nextMissile().launchLinear(x, y, vx, vy, flag);
	}

	public final void spawnBullet(int x, int y, int vx, int vy, byte flag)
	{
		nextMissile().launchLinear(x, y, vx, vy, flag);
	}

	public final void spawnBeam(int x, int y, int vx, int vy)
	{
		nextMissile().launchSimple(x, y, vx, vy);
	}

	public final Missile spawnMissile(int x, int y, int vx, int vy, byte flag, int variant)
	{
		Missile missile = nextMissile();
		missile.launchArc(x, y, vx, vy, flag, variant);
		return missile;
	}

	// the keys held now, against those held at the last poll
	public final void pollInput()
	{
		// The back key opens the pause menu and skips the rest of the poll.
		if (GameCanvas.keyHeld[6])
		{
			pause();
			return;
		}
		attackPressed = GameCanvas.keyHeld[4] || GameCanvas.keyHeld[12];
		// fireHeld is only ever set here, never cleared.
		fireHeld = fireHeld || GameCanvas.keysPressed[4] > 0 || GameCanvas.keysPressed[12] > 0;
	}

	// state[0]: the action newly pressed (0 up, 1 down, 2 left, 3 right, 4 fire, 5 aim, 6 push), state[1]: the one let go
	public final int fillInput(byte[] state)
	{
		state[0] = -1;
		state[1] = -1;
		// Two key indices per action; either one counts.
		byte[][] keys = {{0, 9}, {1, 15}, {3, 11}, {2, 13}, {4, 12}, {7, 7}, {17, 17}};
		for (byte action = 0; action < keys.length; action++)
		{
			boolean held = GameCanvas.keyHeld[keys[action][0]] || GameCanvas.keyHeld[keys[action][1]];
			boolean before = heldBefore[keys[action][0]] || heldBefore[keys[action][1]];
			// Only the first action newly pressed and the first let go are reported, the lower
			// action index winning.
			if (held && !before && state[0] == -1)
			{
				state[0] = action;
			}
			if (!held && before && state[1] == -1)
			{
				state[1] = action;
			}
		}
		// heldBefore holds 20 keys, so keyHeld must have at least 20.
		System.arraycopy(GameCanvas.keyHeld, 0, heldBefore, 0, heldBefore.length);
		// 0, 1 or 2.
		return (state[0] != -1 ? 1 : 0) + (state[1] != -1 ? 1 : 0);
	}

	public final void applyInput(byte[] state)
	{
		long time = currentTime();
		switch (state[0])
		{
			case 0: hero.updateIdle(time); break;
			case 1: hero.updateWalk(time); break;
			case 2: hero.updateJump(time); break;
			case 3: hero.updateCrouch(time); break;
			case 4: hero.updateChase(time); break;
			case 5: hero.updateRecover(time); break;
			case 6: hero.updateGrab(time); break;
		}
		switch (state[1])
		{
			case 0: hero.updateLand(time); break;
			case 1: hero.updateHit(time); break;
			case 2: hero.updateFall(time); break;
			case 3: hero.updateRetreat(time); break;
		}
	}

	// a released key: the back soft key asks for the pause menu, as hideNotify does
	public final void handleKey(int key)
	{
		if (key == 6)
		{
			// Marked as held, so the next pollInput opens the pause menu.
			GameCanvas.keyHeld[6] = true;
		}
	}

	// the pause menu: resume, sound on / off, main menu
	private void pause()
	{
		GameCanvas canvas = (GameCanvas)Display.getDisplay(GameMIDlet.instance).getCurrent();
		if (MenuScreen.runDialog(5, 6, null, GameCanvas.strings[52].toCharArray(), GameCanvas.font, canvas, 3) == 2)
		{
			GameCanvas.nextScene = 0;
			GameCanvas.nextSubScene = 1;
			GameCanvas.pushMenuGame();
		}
		GameCanvas.lastFrameTime = System.currentTimeMillis();
	}

	// ----------------------------------------------------------------------------------------------------------
	// images and input

	public static final void flushInput()
	{
		for (int i = 0; i < 20; i++)
		{
			GameCanvas.keyPressCount[i] = 0;
			GameCanvas.keysPressed[i] = 0;
			GameCanvas.keyHeld[i] = false;
		}
	}

	public static final void releaseImages()
	{
		tint = null;
		System.gc();
	}

	// a flat colour image with the given alpha
	public static final Image tintImage(int width, int height, int alpha, int rgb)
	{
		int[] pixels = new int[width * height];
		// Alpha above 255 is masked. Example: alpha 128 with 0xFF0000 gives 0x80FF0000.
		int argb = (alpha & 0xFF) << 24 | (rgb & 0xFFFFFF);
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] = argb;
		}
		// Kept in tint so releaseImages can drop it.
		tint = Image.createRGBImage(pixels, width, height, true);
		return tint;
	}
}
