/*
 * Figure read from a stream with its own hit box size, dormant until start() moves it once to the
 * activated state. While activated, update sets a 24 by 16 strike box placed 9 right and 40 down
 * from its top-left corner, zeroing the box on two robber animation frames. It never reports
 * itself as able to strike or targetable.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class StoneSoldier extends Unit {
	private byte state; // 0 dormant, 1 activated by start()

	public StoneSoldier(DataInputStream in) {
		try {
			in.readByte();
			setX(in.readInt());
			setY(in.readInt());
			hitWidth = in.readByte();
			hitHeight = in.readByte();
			in.readByte();
			kind = 17;
			state = 0;
			isActive = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean isAttacking() {
		return (1 == state);
	}

	public final boolean canStrike() {
		return false;
	}

	public final boolean isTargetable() {
		return false;
	}

	public final void start() {
		if (0 == state)
			state = 1;
	}

	public final void update(long tick) {
		int idx;
		if(1 == state) {
			idx = GameCanvas.spriteRobber.computeFrame(0, tick, true);
			// Frames 0 and 12 of robber animation 0 give an empty strike box, so the box exists
			// only on the other frames.
			if(0 == idx || 12 == idx) {
				strikeX = strikeY = 0;
				strikeWidth = strikeHeight = 0;
			} else {
				strikeX = getLeft() + 9;
				strikeY = getTop() + 40;
				strikeWidth = 24;
				strikeHeight = 16;
			}
		}
	}

	public final void render(Graphics g, long tick, final int sx, final int sy) {
		switch (state) {
		case 0:
			GameCanvas.spriteRobber.drawAnimated(g, 3, tick, (getX() - sx), (getY() - sy), (byte) 0, true);
			break;
		case 1:
			GameCanvas.spriteRobber.drawAnimated(g, 0, tick, (getX() - sx), (getY() - sy), (byte) 0, true);
			break;
		default:
			System.out.println("Error! Stone Soldier1's status error!");
			break;
		}
	}
}
