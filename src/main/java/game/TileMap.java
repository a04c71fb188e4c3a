/*
 * Loads a grid with two layers of tile bytes from a resource, plus two optional extra byte layers
 * and two slot values packed as nibbles in one header byte. A separate loader decodes an entity
 * list whose type bytes choose a Unit reader or constructor. Callers query tiles and slots by
 * index: positions past the end of a layer give 0, and slot numbers other than 0 or 1 give -1.
 * Cell size is fixed at 20 by 20, and two header bytes are skipped.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class TileMap {
	private byte[][] layers;
	private byte[] slots;
	public byte[][] extras;
	
	public byte width, height, cellWidth, cellHeight;
	private int cellCount;

	private TileMap(byte w, byte h, byte cw, byte ch) {
		width = w;
		height = h;
		cellWidth = cw;
		cellHeight = ch;
		// cellCount sizes every layer; for example a 30 by 12 map has 360 cells in each.
		cellCount = width * height;
		slots = new byte[2];
		for(int i=0; i<2; ++i) {
			// -1 marks a slot as unset and stays there if setSlot rejects the loaded value.
			slots[i] = -1;
		}
		layers = new byte[2][cellCount];
		extras = new byte[2][cellCount];
	}

	public final byte getSlot(byte s) {
		switch (s) {
		case 0: return slots[0];
		case 1: return slots[1];
		default: return -1;
		}
	}

	private void setSlot(byte s, byte v) {
		if ((Game.inRange(0, 2, s)) && (Game.inRange(0, 16, v)))
			slots[s]= v;
	}

	public final byte getLayerTile(int l, int i) {
		if (i < layers[l].length)
			return layers[l][i];
		return 0;
	}

	private void setLayerTile(int l, int i, byte v) {
		layers[l][i] = v;
	}

	/**
	 * Nibble 0 is the high four bits, 1 the low four; masking with 0xf undoes sign extension, so
	 * (byte) 0xA5 gives 10 and 5.
	 */
	private static byte extractNibble(byte v, byte n) {
		byte res;
		switch (n) {
		case 0: res = (byte) ((v >> 4) & 0xf); break;
		case 1: res = (byte) (v & 0xf); break;
		default: res = -1; break;
		}
		return res;
	}

	/**
	 * Drops bit 7, so (byte) 0x85 becomes 5 and every result falls in 0 to 127.
	 */
	public static final byte clearHighBit(byte index) {
		return (byte) (index & 0x7f);
	}

	public static final TileMap load(String path) {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(
					ResourceLoader.getInstance().loadBytes(path));
			DataInputStream in = new DataInputStream(is);
			byte width = in.readByte();
			byte height = in.readByte();
			in.readByte();
			in.readByte();
			byte packedIndices = in.readByte();
			TileMap map = new TileMap(width, height, (byte) 20,
					(byte) 20);
			map.setSlot((byte) 0, extractNibble(packedIndices, (byte) 0));
			map.setSlot((byte) 1, extractNibble(packedIndices, (byte) 1));
			// All cells of layer 0 come before layer 1; a stream that ends early throws, the catch
			// prints it and load returns null.
			for (byte i = 0; i < 2; ++i) {
				for (int j = 0; j < map.cellCount; ++j)
					map.setLayerTile(i, j, in.readByte());
			}
			for (byte i = 0; i < 2; ++i) {
				// Extra layers are optional: reading stops once the stream is empty, leaving the
				// remaining cells at 0.
				for (int j = 0; j < map.cellCount && in.available() > 0; ++j)
					map.extras[i][j] =  in.readByte();
			}
			in.close();
			return map;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static final Unit[] loadEntities(String path) {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(
					ResourceLoader.getInstance().loadBytes(path));
			DataInputStream in = new DataInputStream(is);
			byte entityCount = in.readByte();
			Unit[] entities = null;
			int idx = 0;
			// A count of zero or below leaves entities null and skips the loop, so null is
			// returned.
			if(0 < entityCount) {
				entities = new Unit[entityCount];
			}
			// Both Unit counters are reset to 0 before any reader runs, so their values don't
			// carry over from an earlier load.
			Unit.nextIdA = Unit.nextIdB = 0;
			while(0 < entityCount--) {
				// Each record starts with a type byte; a type with no case, such as 9, stores null
				// and still advances idx.
				switch (in.readByte()) {
				case 0: entities[idx] = Unit.readStand(in); break;
				case 1: entities[idx] = Unit.readStrike(in); break;
				case 2: entities[idx] = Unit.readArc(in); break;
				case 3: entities[idx] = Unit.readSpecial(in); break;
				case 4: entities[idx] = Unit.readBomb(in); break;
				case 5: entities[idx] = Unit.readTaunt(in); break;
				case 6: entities[idx] = Unit.readCall(in); break;
				case 7: entities[idx] = Unit.readWait(in); break;
				case 8: entities[idx] = Unit.readSummon(in); break;
				case 10: entities[idx] = Unit.readDash(in); break;
				case 11: entities[idx] = Unit.readRetreat(in); break;
				case 12: entities[idx] = Unit.readSwing(in); break;
				case 13: entities[idx] = Unit.readBattle(in); break;
				case 14: entities[idx] = Unit.readHint(in); break;
				case 50: entities[idx] = Unit.readBoss(in); break;
				case 51: entities[idx] = Unit.readAlert(in); break;
				case 52: entities[idx] = Unit.readSweep(in); break;
				case 53: entities[idx] = Unit.readWarning(in); break;
				case 54: entities[idx] = Unit.readAttack(in); break;
				case 55: entities[idx] = Unit.readPounce(in); break;
				case 56: entities[idx] = Unit.readSplash(in); break;
				case 15: entities[idx] = new Explosion(in); break;
				case 16: entities[idx] = new BaseSprite(in); break;
				case 17: entities[idx] = new StatusSprite(in); break;
				case 18: entities[idx] = new EffectSprite(in); break;
				case 19: entities[idx] = new FixedSprite(in); break;
				case 20: entities[idx] = new StoneSoldier(in); break;
				case 21: entities[idx] = new Enemy(in); break;
				case 22: entities[idx] = new Trigger(in); break;
				// This reader is also given the entity's position in the array.
				case 80: entities[idx] = Unit.readAnimated(in, idx); break;
				default: entities[idx] = null; break;
				}
				++idx;
			}
			in.close();
			return entities;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
