/*
 * Drives one walking foe as a byte state machine that update advances and render draws. A dormant
 * foe waits for start, plays an animation, then patrols between its spawn x and a target read from
 * the stream, switching to melee while the hero is within DETECT_RANGE and back when the hero
 * leaves. update and render share frameResult: render stores what drawAnimated returns and update
 * treats -1 as the end of an animation, so states 0x1, 0x4, 0x6 and 0x9 only move on if render
 * runs between updates. Three shots start the dying state, which counts one kill and then freezes.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Unit
{
	/**
	 * Patrol end point: the spawn x plus the distance read from the stream.
	 */
	private int targetPos;
	/**
	 * Spawn x, where the return walk in state 0x8 ends.
	 */
	private int homePos;
	private byte state;
	private byte hitsLeft;
	private boolean facingRight;
	/**
	 * Last value returned by drawAnimated in render; -1 ends states 0x1, 0x4, 0x6 and 0x9. Starts
	 * at 0.
	 */
	private int frameResult;
	/**
	 * Counts update calls; the walking states move one pixel only on even counts, so the speed is
	 * half a pixel per update.
	 */
	private int tickCount;

	private static final int DETECT_RANGE = 9 * 4;
	private static final byte STATE_DORMANT = 0x0;
	private static final byte STATE_WALKING = 0x2;
	private static final byte STATE_MELEE = 0x3;

	/**
	 * Record layout read in order: one skipped byte, x and y as ints, hit width and height as
	 * bytes, two skipped bytes, then the patrol distance as an int truncated to short. A read
	 * failure is printed and leaves the fields set so far.
	 */
	public Enemy(DataInputStream stream)
	{
		try
		{
			stream.readByte();

			this.setX(stream.readInt());
			this.setY(stream.readInt());

			this.hitWidth = stream.readByte();
			this.hitHeight = stream.readByte();

			stream.readByte();
			stream.readByte();

			short distance = (short) stream.readInt();

			this.kind = 18;
			this.state = STATE_DORMANT;
			this.isActive = true;
			this.homePos = this.getX();
			this.targetPos = this.getX() + distance;
			// Example: x 100 and distance -50 give targetPos 50 and facingRight false; distance 0
			// leaves it facing left with nowhere to walk.
			this.facingRight = this.targetPos > this.getX();
			this.hitsLeft = 3;
			this.tickCount = 0;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public final boolean isAttacking()
	{
		switch (this.state)
		{
			case STATE_DORMANT:
			{
				return false;
			}

			case STATE_WALKING:
			{
				return false;
			}

			case STATE_MELEE:
			{
				return true;
			}

			default:
			{
				return false;
			}
		}
	}

	/**
	 * True in the live states 0x1 to 0x4, 0x8 and 0x9; false while dormant, in 0x6, in 0x7 or in
	 * any other state.
	 */
	public final boolean canStrike()
	{
		switch (this.state)
		{
			case STATE_DORMANT:
			{
				return false;
			}

			case 0x1:
			{
				return true;
			}

			case STATE_WALKING:
			{
				return true;
			}

			case STATE_MELEE:
			{
				return true;
			}

			case 0x4:
			{
				return true;
			}

			case 0x8:
			{
				return true;
			}

			case 0x9:
			{
				return true;
			}

			default:
			{
				return false;
			}
		}
	}

	/**
	 * Same cases as canStrike.
	 */
	public final boolean isTargetable()
	{
		switch (this.state)
		{
			case STATE_DORMANT:
			{
				return false;
			}

			case 0x1:
			{
				return true;
			}

			case STATE_WALKING:
			{
				return true;
			}

			case STATE_MELEE:
			{
				return true;
			}

			case 0x4:
			{
				return true;
			}

			case 0x8:
			{
				return true;
			}

			case 0x9:
			{
				return true;
			}

			default:
			{
				return false;
			}
		}
	}

	public final void start()
	{
		if (STATE_DORMANT == this.state)
		{
			this.state = 0x1;
		}
	}

	/**
	 * Only the shot that brings hitsLeft to exactly zero starts state 0x6, whatever state the foe
	 * is in; from 3 that is the third call.
	 */
	public final void takeShot()
	{
		this.hitsLeft--;

		if (0 == this.hitsLeft)
		{
			this.state = 0x6;
		}
	}

	public final void update(long time)
	{
		this.tickCount++;

		switch (this.state)
		{
			case STATE_DORMANT:
			{
				return;
			}

			case 0x1:

				if (-1 == this.frameResult)
				{
					this.state = STATE_WALKING;
				}

				break;

			case STATE_WALKING:

				// Example: walking left from x 100 toward 50, the foe moves one pixel every other
				// tick and reaches 50, and state 0x4, after about 100 ticks.
				if (true == this.facingRight && this.getX() < this.targetPos)
				{
					if (0 == this.tickCount % 2)
					{
						this.setX(this.getX() + 1);
					}

					if (this.getX() >= this.targetPos)
					{
						this.state = 0x4;
					}
				}

				if (false == this.facingRight && this.getX() > this.targetPos)
				{
					if (0 == this.tickCount % 2)
					{
						this.setX(this.getX() - 1);
					}

					if (this.getX() <= this.targetPos)
					{
						this.state = 0x4;
					}
				}

				// Checked after the move, so a hero within 36 pixels overrides a switch to 0x4
				// made on the same tick.
				if (Math.abs(this.getX() - Game.hero.getX()) <= DETECT_RANGE)
				{
					this.state = STATE_MELEE;
				}

				break;

			case STATE_MELEE:
			{
				if (true == this.facingRight)
				{
					int frame = GameCanvas.spriteRobber.computeFrame(6, time, true);

					// the hit box is only set on these animation frames
					if (78 == frame || 87 == frame)
					{
						// Facing right, the box spans 40 pixels from x; facing left, 40 pixels
						// ending at x. Both sit 35 above y with height 10.
						this.strikeX = this.getX();
						this.strikeY = this.getY() - 35;

						this.strikeWidth = 40;
						this.strikeHeight = 10;
					}
					else
					{
						// Between the marked frames the strike box is zero sized.
						this.strikeX = 0;
						this.strikeY = 0;

						this.strikeWidth = 0;
						this.strikeHeight = 0;
					}
				}
				else
				{
					int frame = GameCanvas.spriteRobber.computeFrame(10, time, true);

					if (123 == frame || 132 == frame)
					{
						this.strikeX = this.getX() - 40;
						this.strikeY = this.getY() - 35;

						this.strikeWidth = 40;
						this.strikeHeight = 10;
					}
					else
					{
						this.strikeX = 0;
						this.strikeY = 0;

						this.strikeWidth = 0;
						this.strikeHeight = 0;
					}
				}

				if (Math.abs(this.getX() - Game.hero.getX()) > DETECT_RANGE)
				{
					this.state = STATE_WALKING;
				}

			}

			break;

			// Turn-around: when its animation ends the foe flips facing and starts the return
			// walk.
			case 0x4:
			{
				if (-1 == this.frameResult)
				{
					this.facingRight = true != this.facingRight;
					this.state = 0x8;
				}

				break;
			}

			// Kills is bumped once, when this animation ends; state 0x7 then makes update return
			// at once.
			case 0x6:

				if (-1 == this.frameResult)
				{
					Game.kills++;

					this.state = 0x7;
				}

				break;

			case 0x7:
				return;

			// Return walk toward homePos at the same speed, with no hero check; reaching it starts
			// a second turn in 0x9, which flips facing again and resumes walking to targetPos.
			case 0x8:
			{
				if (true == this.facingRight && this.getX() < this.homePos)
				{
					if (0 == this.tickCount % 2)
					{
						this.setX(this.getX() + 1);
					}

					if (this.getX() >= this.homePos)
					{
						this.state = 0x9;
					}
				}

				if (false == this.facingRight && this.getX() > this.homePos)
				{
					if (0 == this.tickCount % 2)
					{
						this.setX(this.getX() - 1);
					}

					if (this.getX() <= this.homePos)
					{
						this.state = 0x9;
					}
				}

				break;
			}

			case 0x9:

				if (-1 == this.frameResult)
				{
					this.facingRight = true != this.facingRight;
					this.state = STATE_WALKING;
				}

				break;

			default:
			{
			}

			return;
		}
	}

	/**
	 * Draws the animation for the current state and facing at the position minus the scroll
	 * offset. frameResult is stored in states 0x1, 0x3, 0x4, 0x6, 0x8 and 0x9, while update reads
	 * it only in 0x1, 0x4, 0x6 and 0x9.
	 */
	public final void render(Graphics graphics, long time, int scrollX, int scrollY)
	{
		switch (this.state)
		{
			case STATE_DORMANT:

				GameCanvas.spriteRobber.drawAnimated(graphics, 3, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, false);

				break;

			case 0x1:
			{
				if (true == this.facingRight)
				{
					this.frameResult = GameCanvas.spriteRobber.drawAnimated(graphics, 5, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, false);
				}
				else
				{
					this.frameResult = GameCanvas.spriteRobber.drawAnimated(graphics, 8, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, false);
				}
			}

			break;

			case STATE_WALKING:
			{
				if (true == this.facingRight)
				{
					GameCanvas.spriteRobber.drawAnimated(graphics, 4, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, true);
				}
				else
				{
					GameCanvas.spriteRobber.drawAnimated(graphics, 9, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, true);
				}
			}

			break;

			case STATE_MELEE:
			{
				if (true == this.facingRight)
				{
					this.frameResult = GameCanvas.spriteRobber.drawAnimated(graphics, 6, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, true);
				}
				else
				{
					this.frameResult = GameCanvas.spriteRobber.drawAnimated(graphics, 10, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, true);
				}
			}

			break;

			case 0x4:
			{
				if (true == this.facingRight)
				{
					this.frameResult = GameCanvas.spriteRobber.drawAnimated(graphics, 7, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, false);
				}
				else
				{
					this.frameResult = GameCanvas.spriteRobber.drawAnimated(graphics, 7, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, false);
				}
			}

			break;

			case 0x6:
			{
				if (true == this.facingRight)
				{
					this.frameResult = GameCanvas.spriteRobber.drawAnimated(graphics, 1, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, false);
				}
				else
				{
					this.frameResult = GameCanvas.spriteRobber.drawAnimated(graphics, 1, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, false);
				}
			}

			break;

			case 0x7:

				if (true == this.facingRight)
				{
					GameCanvas.spriteRobber.drawAnimated(graphics, 2, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, false);
				}
				else
				{
					GameCanvas.spriteRobber.drawAnimated(graphics, 2, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, false);
				}

				break;

			case 0x8:
			{
				if (false == this.facingRight)
				{
					this.frameResult = GameCanvas.spriteRobber.drawAnimated(graphics, 9, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, true);
				}
				else
				{
					this.frameResult = GameCanvas.spriteRobber.drawAnimated(graphics, 4, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, true);
				}
			}

			break;

			case 0x9:
			{
				if (false == this.facingRight)
				{
					this.frameResult = GameCanvas.spriteRobber.drawAnimated(graphics, 7, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, false);
				}
				else
				{
					this.frameResult = GameCanvas.spriteRobber.drawAnimated(graphics, 7, time, this.getX() - scrollX, this.getY() - scrollY, (byte) 0, false);
				}
			}

			break;

			default:
			{
			}

			break;
		}
	}
}
