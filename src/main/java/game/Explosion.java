/*
 * Map entity that stays idle until explode() records the current time and marks it triggered, then
 * finishes once update sees more than 3000 elapsed since that time. Its state picks landscape
 * animation 12, 13 or 14 in render, and only the idle state can strike or be targeted.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Explosion extends Unit {
	private byte state; // 0 idle, 1 triggered, 2 finished

	public Explosion(DataInputStream in) {
		try {
			// Two leading bytes are read and discarded so the stream lines up with the coordinate
			// ints.
			in.readByte();
			in.readByte();
			setX(in.readInt());
			setY(in.readInt());
			hitWidth = 33;
			hitHeight = 80;
			kind = 14;
			state = 0;
			isActive = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void explode() {
		animTime = Game.currentTime();
		state = 1;
	}

	public final boolean canStrike() {
		return (state == 0);
	}

	public final boolean isTargetable() {
		return (state == 0);
	}

	public final void update(long tick) {
		switch (state) {
		case 0:
			break;
		case 1:
			// The comparison is strict, so exactly 3000 elapsed still leaves it triggered.
			if (3000 < tick - animTime)
				state = 2;
			break;
		default:
			break;
		}
	}

	public final void render(Graphics g, long tick, final int sx, final int sy) {
		switch (state) {
		case 0:
			GameCanvas.landscapeSprite.drawAnimated(g, 12, tick, (getX() - sx), (getY() - sy), (byte) 0, true);
			break;
		case 1:
			GameCanvas.landscapeSprite.drawAnimated(g, 13, tick, (getX() - sx), (getY() - sy), (byte) 0, true);
			break;
		case 2:
			GameCanvas.landscapeSprite.drawAnimated(g, 14, tick, (getX() - sx), (getY() - sy), (byte) 0, true);
			break;
		}
	}

}
