/*
 * A map object the player activates: its constructor reads position, hit box and a bonus from the
 * level stream. Its state moves from idle to armed through arm and disarm, to triggered when
 * trigger sees key 4 or 12 held, then to finished more than 1500 ticks later in update.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Trigger extends Unit {

	// 0 idle, 1 armed, 2 triggered, 3 finished
	private byte state;
	private int bonus;

	/**
	 * Skipped bytes keep the stream aligned with the record layout; the bonus int is truncated to
	 * a short, and a read failure leaves later fields at defaults.
	 */
	public Trigger(DataInputStream d) {
		try {
			d.readByte();
			setX(d.readInt());
			setY(d.readInt());
			hitWidth = d.readByte();
			hitHeight = d.readByte();
			d.readByte();
			d.readByte();
			bonus = (short)d.readInt();

			isActive = true;
			state = 0;
			kind = 19;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void arm() {
		if (0 == state) {
			state = 1;
		}
	}

	public final void disarm() {
		if (1 == state) {
			state = 0;
		}
	}

	public final boolean trigger(long tick) {
		if (1 == state && (GameCanvas.keyHeld[4] || GameCanvas.keyHeld[12])) {
			Game.triggerFired = true;
			Game.bonusTotal += bonus;
			Game.bonusTime = tick;
			animTime = tick;
			state = 2;
			// Clearing both keys stops the same press from acting again this frame.
			GameCanvas.keyHeld[4] = false;
			GameCanvas.keyHeld[12] = false;
			return true;
		}
		return false;
	}

	public final boolean canStrike() {
		return false;
	}

	public final boolean isTargetable() {
		return true;
	}

	public final void update(long tick) {
		if (2 == state && tick - animTime > 1500) {
			state = 3;
		}
	}

	/**
	 * Finished triggers draw nothing.
	 */
	public final void render(Graphics g, long delta, int offX, int offY) {
		switch (state) {
			case 0:
				GameCanvas.landscapeSprite.drawAnimated(g, 4, delta, getX() - offX, getY() - offY, (byte) 0, true);
				break;

			case 1:
				GameCanvas.landscapeSprite.drawAnimated(g, 4, delta, getX() - offX, getY() - offY, (byte) 0, true);
				break;
			case 2:
				GameCanvas.landscapeSprite.drawAnimated(g, 4 + 39, delta, getX() - offX, getY() - offY, (byte) 0, true);
				break;
		}
	}
}
