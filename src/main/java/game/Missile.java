/*
 * Moves one projectile in one of three modes chosen by its launch method, stored as state and
 * dispatched by update and render. TRIPLE_SHOT steps by a fixed velocity and stops on an exact
 * target match, ARC_SHOT adds 256 to velY every step, and SIMPLE_SHOT follows a timed rise and
 * fall around its launch y. render clips to the play view and draws a sprite frame or a filled
 * rectangle for the mode.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Missile extends Entity
{
	public byte state;

	private int targetX;
	private int targetY;
	private int velX;
	private int velY;

	public byte reachedFlag;
	private int baseY;
	private int initialValue;
	private int remainingValue;
	private boolean isRising;
	private long lastUpdateTime;

	private static final byte SIMPLE_SHOT = 0xb;

	private static final byte TRIPLE_SHOT = 0xa;

	private static final byte ARC_SHOT = 0x52;

	public Missile()
	{
	}

	public final void reverseVelocity()
	{
		this.velX *= -1;
		this.velY *= -1;
	}

	/**
	 * The scaled start point doubles as the stop point that stepLinear checks.
	 */
	public final void launchLinear(int x, int y, int vx, int vy, byte reachedFlag)
	{
		// target position, scaled by 1 << 10
		this.targetX = x << 10;
		this.targetY = y << 10;
		this.setX(x);
		this.setY(y);
		this.velX = vx;
		this.velY = vy;
		this.reachedFlag = reachedFlag;
		this.state = TRIPLE_SHOT;
		this.isActive = true;
	}

	public final void launchArc(int x, int y, int vx, int vy, byte reachedFlag, int variant)
	{
		this.targetX = x << 10;
		this.targetY = y << 10;
		this.setX(x);
		this.setY(y);
		this.velX = vx;
		this.velY = vy;
		this.reachedFlag = reachedFlag;
		this.state = ARC_SHOT;
		this.isActive = true;
	}

	/**
	 * resetTimer also captures baseY and the launch time, which updateArc measures the rise and
	 * fall from.
	 */
	public final void launchSimple(int x, int y, int vx, int vy)
	{
		this.setX(x);
		this.setY(y);
		this.velX = vx;
		this.velY = vy;
		this.reachedFlag = 0;
		this.state = SIMPLE_SHOT;
		this.resetTimer();
		this.isActive = true;
	}

	public final byte isFacingLeft()
	{
		if (this.velX < 0)
		{
			return 1;
		}

		return 0;
	}

	/**
	 * Every mode is 3 wide; only SIMPLE_SHOT is 5 tall, matching the rectangle render draws.
	 */
	public final int getWidth()
	{
		switch (this.state)
		{
			case TRIPLE_SHOT:
			{
				return 3;
			}

			case SIMPLE_SHOT:
			{
				return 3;
			}

			default:
			{
				return 3;
			}
		}
	}

	public final int getHeight()
	{
		switch (this.state)
		{
			case TRIPLE_SHOT:
			{
				return 2;
			}

			case SIMPLE_SHOT:
			{
				return 5;
			}

			default:
			{
				return 2;
			}
		}
	}

	public final void update(long time)
	{
		switch (this.state)
		{
			case TRIPLE_SHOT:
			{
				this.stepLinear();

				return;
			}

			case SIMPLE_SHOT:
			{
				this.updateArc(time);

				return;
			}

			case ARC_SHOT:

				this.stepArc();

				return;

			default:
			{
			}

			return;
		}
	}

	private final void stepLinear()
	{
		this.posX += this.velX;
		this.posY += this.velY;

		// Only an exact match on both axes ends the flight; reachedFlag 0 also sets the game's
		// reached flag.
		if (this.posX == this.targetX && this.posY == this.targetY)
		{
			this.isActive = false;
			if (this.reachedFlag == 0)
			{
				GameCanvas.game.reached = true;
			}
		}
	}

	private final void resetTimer()
	{
		this.initialValue = 5 * 4096;
		this.remainingValue = this.initialValue;
		this.baseY = this.posY;
		this.isRising = true;
		this.lastUpdateTime = Game.currentTime();
	}

	/**
	 * delta is taken before remainingValue changes, so the first call leaves y at baseY. While
	 * rising, elapsed counts from launch and each call subtracts elapsed squared plus 1000: from
	 * 20480, a call at elapsed 0 gives 19480, and one at elapsed 50 then gives delta -1000 and
	 * 15980. Below zero it falls from a fresh time base, adding 9 per elapsed unit each call.
	 */
	private final void updateArc(long time)
	{
		long elapsed = time - this.lastUpdateTime;
		int delta;

		if (this.isRising)
		{
			delta = this.remainingValue - this.initialValue;
			this.remainingValue = (int) (this.remainingValue - (elapsed * elapsed + 250L * 4L));

			if (this.remainingValue < 0)
			{
				this.isRising = false;
				this.lastUpdateTime = time;
			}
		}
		else
		{
			delta = this.remainingValue - this.initialValue;
			this.remainingValue = (int) (this.remainingValue + 9L * elapsed);
		}

		this.prevPosY = this.posY;
		this.posY = this.baseY + delta;
		this.posX += this.velX;
	}

	private final void stepArc()
	{
		this.posY += this.velY;
		this.posX += this.velX;
		// Constant downward pull of 256 per step.
		this.velY += 256;
	}

	public final void render(Graphics graphics, long time, int scrollX, int scrollY)
	{
		// Clips to a 240-wide strip starting at Game.viewY and Game.viewHeight tall.
		graphics.setClip(0, Game.viewY, 240, Game.viewHeight);

		switch (this.state)
		{
			case TRIPLE_SHOT:

				GameCanvas.introSprite.drawAnimation(graphics, 97, time, this.getX() - scrollX, this.getY() - scrollY, true);

				break;

			case SIMPLE_SHOT:

				// setColor ignores the top byte, so this fills black.
				graphics.setColor(0xFF000000);
				graphics.fillRect(this.getLeft() - scrollX, this.getTop() - scrollY, 3, 5);

				break;

			case ARC_SHOT:
			{
				int frame = 0;

				if (this.velY < 0)
				{
					frame = 0;
				}
				else if (this.velY == 0)
				{
					frame = 0;
				}
				else
				{
					// Integer division: |velX| < |velY| gives 2, |velY| < |velX| gives 1, and
					// equal magnitudes give 3; velX 0 picks 2 before any division by velX. Rising
					// or level uses 0, and rightward motion adds 4, so velX 512 with velY 1024
					// draws frame 6.
					frame = Math.abs(this.velX / this.velY) * 3 < 1 ? 2 : Math.abs(this.velY / this.velX) * 5 < 1 ? 1 : 3;
				}

				if (this.velX > 0)
				{
					frame += 4;
				}

				GameCanvas.spriteArrow.drawAnimation(graphics, frame, time, this.getX() - scrollX, this.getY() - scrollY, true);
			}

			break;
		}
	}
}
