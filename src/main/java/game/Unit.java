/*
 * Unit is one game-world object whose behaviour is chosen by a numeric kind code. The code is set
 * either by a start method or by one of the static read methods that parse a level stream, and
 * most kinds also branch on subKind and variant. update dispatches on kind to a per-kind routine,
 * which tests contact with Game.hero, steps a patrol, lift, slide or attack state machine, or
 * applies a pickup. render draws the matching sprite and, for several kinds, records the drawn
 * frame in hitResult so that the next update can time its damage window to it. Damage flows
 * through addTicks: when ticks reaches zero the unit may leave a pickup through spawnDrop, blow up
 * nearby units, or start its defeat animation. Positions are fixed point with 1024 units per
 * pixel, and the class reads and writes shared statics on Game and GameCanvas such as the hero,
 * the map item list and input flags.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance is configured by a start method or reader and then driven through its kind code.
 * Fields for unrelated kinds (arc, waypoint, effect, pickup) sit side by side, and only the ones
 * the current kind's routines touch carry meaning.
 */
public class Unit extends Entity {
   /**
    * Reports whether this unit can currently lose ticks to a blast or attack: it must be active
    * and hold ticks. Kinds 2, 4, 8 and 80 always qualify. Kind 1 qualifies only with subKind 14,
    * so a subKind-13 strike with its 99 ticks is never struck. Kind 13 depends on subKind, and
    * subKind 46 qualifies only while Game.attackPressed is set.
    */
   public boolean canStrike() {
      if (!this.isActive || this.ticks <= 0) {
         return false;
      } else {
         switch (this.kind) {
            case 1:
               break;
            case 2:
            case 4:
            case 8:
            case 80:
               return true;
            // For kind 13, subKinds outside 43–46 break out to the subKind-14 test below, which
            // they fail unless their subKind is 14.
            case 13:
               switch (this.subKind) {
                  case 43:
                  case 44:
                     return true;
                  case 45:
                     return false;
                  case 46:
                     if (Game.attackPressed) {
                        return true;
                     }

                     return false;
                  default:
                     break;
               }
               break;
            default:
               return false;
         }

         // Reached only by kind 1 and by kind 13 with an unlisted subKind.
         if (this.subKind == 14) {
            return true;
         }

         return false;
      }
   }

   /**
    * Only kind 7 counts, regardless of activity or subKind.
    */
   public final boolean isStanding() {
      switch (this.kind) {
         case 7:
            return true;
         default:
            return false;
      }
   }

   public final boolean hasTicks() {
      return this.ticks > 0;
   }

   /**
    * Used by updatePushBlock to choose which map items to test against. Inactive units never
    * qualify, and battle units (kind 13) qualify unless their subKind is 45.
    */
   public boolean isTargetable() {
      if (!this.isActive) {
         return false;
      } else {
         switch (this.kind) {
            case 1:
            case 52:
            case 55:
            case 80:
               return true;
            case 13:
               if (this.subKind != 45) {
                  return true;
               }

               return false;
            default:
               return false;
         }
      }
   }

   /**
    * Unlike canStrike, this ignores isActive and ticks, so a deactivated unit of a solid kind
    * still reports true. Kind 13 subKinds other than 43–46 fall through into the default and
    * report false.
    */
   public final boolean isSolid() {
      switch (this.kind) {
         case 1:
            if (this.subKind == 14) {
               return true;
            }

            return false;
         case 2:
         case 4:
         case 8:
            return true;
         case 13:
            switch (this.subKind) {
               case 43:
               case 44:
               case 46:
                  return true;
               case 45:
                  return false;
            }
         default:
            return false;
      }
   }

   /**
    * Exposes the swinging segment computed by updateArc: 0 and 1 give its origin, 2 and 3 its far
    * end. Any other index yields -1, which callers must not mistake for a coordinate.
    */
   public final int getArcPoint(int index) {
      switch (index) {
         case 0:
            return this.arcOriginX;
         case 1:
            return this.arcOriginY;
         case 2:
            return this.arcTargetX;
         case 3:
            return this.arcTargetY;
         default:
            return -1;
      }
   }

   /**
    * Waypoints are stored as flat x,y pairs, so length >> 1 is the pair count. A patrol needs at
    * least two pairs, so a unit holding only its spawn point reports false.
    */
   public final boolean hasWaypoints() {
      if (this.waypoints != null) {
         return this.waypoints.length >> 1 > 1;
      } else {
         return false;
      }
   }

   /**
    * Picks the next waypoint by the same bounce rule as advancePatrol, but sets vertical lift
    * speed instead of horizontal. It also sets Game.moving, which updateLift needs before it will
    * move, and hides the hint.
    */
   public final void initPatrol() {
      this.prevWaypoint = this.waypointIndex;
      this.waypointIndex += this.patrolStep;
      // Bounces at the ends. With three pairs, stepping from index 2 to 3 goes past the end, so
      // the index becomes 1 and the step turns to -1; stepping below 0 from index 0 resets to
      // index 1 going forward.
      if (this.waypointIndex >= this.waypoints.length >> 1) {
         this.waypointIndex = (byte)(this.prevWaypoint - 1);
         this.patrolStep = -1;
      }

      if (this.waypointIndex < 0) {
         this.waypointIndex = 1;
         this.patrolStep = 1;
      }

      // Odd slots hold y. A smaller y at the target means upward travel, so the speed is negative;
      // at 1024 units per pixel, 750 is just under three quarters of a pixel per update.
      if (this.waypoints[(this.prevWaypoint << 1) + 1] > this.waypoints[(this.waypointIndex << 1) + 1]) {
         this.verticalSpeed = -750;
      } else {
         this.verticalSpeed = 750;
      }

      this.hintVisible = false;
      Game.moving = true;
   }

   /**
    * Compares against the target x only. Facing 0 travels right, so arrival means reaching or
    * passing the target; facing 1 travels left. On arrival x is snapped to the target, so
    * overshoot from xSpeed never carries into the next leg; any other facing never arrives.
    */
   private boolean reachedWaypoint() {
      int targetX = this.waypoints[this.waypointIndex << 1];
      switch (this.facing) {
         case 0:
            if (this.getX() >= targetX) {
               this.setX(targetX);
               return true;
            }

            return false;
         case 1:
            if (this.getX() <= targetX) {
               this.setX(targetX);
               return true;
            }

            return false;
         default:
            return false;
      }
   }

   /**
    * The sign of verticalSpeed picks the test, and a zero speed takes the upward branch. On
    * arrival y is clamped to the waypoint's y, so the lift, and the hero it carries, stop exactly
    * on it.
    */
   private boolean reachedVerticalTarget() {
      if (this.verticalSpeed > 0) {
         if (this.getY() >= this.waypoints[(this.waypointIndex << 1) + 1]) {
            this.setY(this.waypoints[(this.waypointIndex << 1) + 1]);
            return true;
         }
      } else if (this.getY() <= this.waypoints[(this.waypointIndex << 1) + 1]) {
         this.setY(this.waypoints[(this.waypointIndex << 1) + 1]);
         return true;
      }

      return false;
   }

   /**
    * Uses the same end-bounce rule as initPatrol, then aims horizontally. A target to the left
    * gives xSpeed -817, facing 1 and angle 180; otherwise it gives +817, facing 0 and angle 0.
    * arcAngle doubles as the direction handed to Game.canSee in updateAi.
    */
   private void advancePatrol() {
      this.prevWaypoint = this.waypointIndex;
      this.waypointIndex += this.patrolStep;
      if (this.waypointIndex >= this.waypoints.length >> 1) {
         this.waypointIndex = (byte)(this.prevWaypoint - 1);
         this.patrolStep = -1;
      }

      if (this.waypointIndex < 0) {
         this.waypointIndex = 1;
         this.patrolStep = 1;
      }

      if (this.waypoints[this.prevWaypoint << 1] > this.waypoints[this.waypointIndex << 1]) {
         this.xSpeed = -817;
         this.facing = 1;
         this.arcAngle = 180;
      } else {
         this.xSpeed = 817;
         this.facing = 0;
         this.arcAngle = 0;
      }
   }

   /**
    * Arms the overlay effect that render draws through tickEffect after the unit's own sprite.
    * count is how many times the animation plays before the effect switches itself off.
    */
   private void startEffect(int x, int y, long start, byte effectKind, byte count) {
      this.effectX = x;
      this.effectY = y;
      this.lifetime = count;
      this.effectStart = start;
      this.effectKind = effectKind;
      this.effectActive = true;
   }

   /**
    * Uses drawAnimated's -1 return, the end signal of a non-looping run, to count down lifetime.
    * With a count of 1, the first finished run drops lifetime to 0 and ends the effect. Larger
    * counts replay it from a fresh start time at a randomly nudged spot, 18 pixels below the
    * stored point as drawn.
    */
   private void tickEffect(Graphics g, long gameTime, int offsetX, int offsetY) {
      // Confines drawing to a 240-pixel-wide strip starting at Game.viewY and Game.viewHeight rows
      // tall.
      g.setClip(0, Game.viewY, 240, Game.viewHeight);
      if (GameCanvas.spriteLandscape.drawAnimated(g, this.effectKind, gameTime - this.effectStart, this.effectX - offsetX, this.effectY - offsetY + 18, (byte)0, false) == -1 && this.lifetime > 0) {
         --this.lifetime;
         if (this.lifetime == 0) {
            this.effectActive = false;
            return;
         }

         // replay the effect at a slightly shifted spot
         this.effectX += Game.randomOffset(-20, 20);
         this.effectY += Game.randomOffset(-20, 20);
         this.effectStart = Game.currentTime();
      }

   }

   /**
    * Sets kind 1. SubKind 13 gets 99 ticks and 14 gets 3, which updateStrikeShape counts down;
    * other subKinds keep their current ticks. variant is the pickup subKind that spawnDrop leaves
    * behind, with 31 meaning none.
    */
   public final void startStrike(byte subKind, byte variant, int x, int y) {
      this.kind = 1;
      this.subKind = subKind;
      this.variant = variant;
      this.setX(x);
      this.setY(y);
      switch (this.subKind) {
         case 13:
            this.ticks = 99;
            break;
         case 14:
            this.ticks = 3;
      }

      this.hitWidth = 41;
      this.hitHeight = 50;
      this.isActive = true;
   }

   /**
    * Same setup as startStrike but with kind 10, whose update hurts the hero while drawn frame 5
    * overlaps.
    */
   public final void startDash(byte subKind, byte variant, int x, int y) {
      this.kind = 10;
      this.subKind = subKind;
      this.variant = variant;
      this.setX(x);
      this.setY(y);
      switch (this.subKind) {
         case 13:
            this.ticks = 99;
            break;
         case 14:
            this.ticks = 3;
      }

      this.hitWidth = 41;
      this.hitHeight = 50;
      this.isActive = true;
   }

   /**
    * Kind 12 with a small 20x10 box. It starts in animation 0, the only state in which checkPounce
    * tests contact.
    */
   public final void startSwing(byte subKind, byte variant, int x, int y) {
      this.kind = 12;
      this.subKind = subKind;
      this.variant = variant;
      this.setX(x);
      this.setY(y);
      switch (this.subKind) {
         case 13:
            this.ticks = 99;
            break;
         case 14:
            this.ticks = 3;
      }

      this.hitWidth = 20;
      this.hitHeight = 10;
      this.isActive = true;
      this.setAnimation((byte)0, Game.currentTime());
   }

   /**
    * Kind 11 with a 36x70 box; checkFrame0Hit hurts the hero while drawn frame 0 overlaps.
    */
   public final void startRetreat(byte subKind, byte variant, int x, int y) {
      this.kind = 11;
      this.subKind = subKind;
      this.variant = variant;
      this.setX(x);
      this.setY(y);
      switch (this.subKind) {
         case 13:
            this.ticks = 99;
            break;
         case 14:
            this.ticks = 3;
      }

      this.hitWidth = 36;
      this.hitHeight = 70;
      this.isActive = true;
   }

   /**
    * Kind 9, a pickup that applyItem collects once. actionDone is cleared so the pickup can fire,
    * and subKind selects both its effect and its sprite in drawHintSprite.
    */
   public final void startHint(byte subKind, int x, int y) {
      this.kind = 9;
      this.subKind = subKind;
      this.setX(x);
      this.setY(y);
      this.hitWidth = 30;
      this.hitHeight = 20;
      this.isActive = true;
      this.hintVisible = true;
      this.actionDone = false;
   }

   /**
    * Kind 0 has no update routine; render draws it through drawStand, and the hint above it shows
    * while hintVisible is set.
    */
   public final void startStand(byte subKind, byte ignoredByte, int x, int y) {
      this.kind = 0;
      this.subKind = subKind;
      this.setX(x);
      this.setY(y);
      this.hitWidth = 40;
      this.hitHeight = 69;
      this.isActive = true;
   }

   /**
    * Kind 2, a rotating segment. The arcPoints buffer holds one point per 10 units of length, so a
    * length of 45 gives four points and a length under 10 gives none. updateArc moves it only
    * while its single tick remains.
    */
   public final void startArc(int arcStartAngle, int arcEndAngle, int arcDuration, byte arcLength, int x, int y) {
      this.kind = 2;
      this.subKind = 70;
      this.arcStartAngle = arcStartAngle;
      this.arcEndAngle = arcEndAngle;
      this.arcDuration = arcDuration;
      this.arcLength = arcLength;
      this.ticks = 1;
      this.setX(x);
      this.setY(y);
      this.hitWidth = 10;
      this.hitHeight = 22;
      this.isActive = true;
      this.arcPoints = new short[arcLength / 10][2];
   }

   /**
    * Kind 3, handled by checkPickup. SubKinds 15 and 16 take the next value of their static
    * counter, so they are numbered in creation order. SubKind 17 records its position in
    * Game.lastX/lastY as soon as it is created, and 19 turns on the blinking hint of
    * drawSpecialSprite.
    */
   public final void startSpecial(byte subKind, int x, int y) {
      this.kind = 3;
      this.subKind = subKind;
      switch (this.subKind) {
         case 15:
            this.slotA = nextIdA++;
            break;
         case 16:
            this.slotB = nextIdB++;
            break;
         case 17:
            Game.lastX = x;
            Game.lastY = y;
            break;
         case 19:
            this.hintVisible = true;
      }

      this.actionDone = false;
      this.setX(x);
      this.setY(y);
      this.hitWidth = 20;
      this.hitHeight = 20;
      this.isActive = true;
   }

   /**
    * Kind 4 with one tick, so a single blow through addTicks takes it to zero; render draws it
    * only while it is active.
    */
   public final void startBomb(byte radius, int x, int y) {
      this.kind = 4;
      this.subKind = 70;
      this.ticks = 1;
      this.radius = radius;
      this.setX(x);
      this.setY(y);
      this.hitWidth = 16;
      this.hitHeight = 6;
      this.isActive = true;
   }

   /**
    * Kind 5, sized by subKind 21–23; any other subKind keeps the previous box size. It has no
    * update routine.
    */
   public final void startTaunt(byte subKind, int x, int y) {
      this.kind = 5;
      this.subKind = subKind;
      this.setX(x);
      this.setY(y);
      switch (this.subKind) {
         case 21:
            this.hitWidth = 41;
            this.hitHeight = 47;
            break;
         case 22:
            this.hitWidth = 9;
            this.hitHeight = 15;
            break;
         case 23:
            this.hitWidth = 16;
            this.hitHeight = 36;
      }

      this.isActive = true;
   }

   /**
    * Kind 6, sized by subKind. SubKinds 27 and 28 share a 25x26 box, and drawCallSprite draws
    * nothing for them.
    */
   public final void startCall(byte subKind, int x, int y) {
      this.kind = 6;
      this.subKind = subKind;
      this.setX(x);
      this.setY(y);
      switch (this.subKind) {
         case 24:
            this.hitWidth = 19;
            this.hitHeight = 17;
            break;
         case 25:
            this.hitWidth = 14;
            this.hitHeight = 11;
            break;
         case 26:
            this.hitWidth = 12;
            this.hitHeight = 24;
            break;
         case 27:
            this.hitWidth = 25;
            this.hitHeight = 26;
            break;
         case 28:
            this.hitWidth = 25;
            this.hitHeight = 26;
      }

      this.isActive = true;
   }

   /**
    * Kind 7, the lift moved by updateLift. It clears any old waypoints, so allocWaypoints and
    * setWaypoint must be called after it, as readWait does.
    */
   public final void startWait(int x, int y) {
      this.kind = 7;
      this.subKind = 70;
      this.setX(x);
      this.setY(y);
      this.hitWidth = 60;
      this.hitHeight = 65;
      this.prevWaypoint = 0;
      this.waypointIndex = 0;
      this.waypoints = null;
      this.patrolStep = 1;
      this.hintVisible = true;
      this.isActive = true;
   }

   /**
    * Kind 8 with one tick. When addTicks takes that tick, it plays effect 3 above the unit's
    * centre, runs explode with this radius and deactivates.
    */
   public final void startSummon(byte subKind, byte radius, int x, int y) {
      this.kind = 8;
      this.ticks = 1;
      this.subKind = subKind;
      this.radius = radius;
      this.setX(x);
      this.setY(y);
      switch (this.subKind) {
         case 29:
            this.hitWidth = 50;
            this.hitHeight = 75;
            break;
         case 30:
            this.hitWidth = 11;
            this.hitHeight = 25;
      }

      this.isActive = true;
   }

   /**
    * Kind 13, the patrolling and attacking units. Starting ticks scale with the level: subKinds
    * 43/44 get levelIndex+1 (3 on level index 2), and 46 gets levelIndex+6; 45 keeps whatever
    * ticks it had. tier picks the column of the frame tables, so it must be 0–2. Waypoints are
    * cleared here and rebuilt by the caller.
    */
   public final void startBattle(byte subKind, byte tier, byte variant, byte facing, int reserved, int timeout, int x, int y, byte startAnim) {
      this.kind = 13;
      this.subKind = subKind;
      this.tier = tier;
      this.facing = facing;
      this.variant = variant;
      this.timeout = timeout;
      this.pickIndex = 0;
      this.setAnimation(startAnim, 0L);
      switch (this.subKind) {
         case 43:
         case 44:
            this.setAnimParams((byte)0, idleFrames[this.tier], true);
            this.ticks = (byte)(GameCanvas.levelIndex + 1);
            break;
         case 45:
            this.setAnimParams((byte)0, 0, true);
            break;
         case 46:
            this.setAnimParams((byte)0, 0, true);
            this.ticks = (byte)(GameCanvas.levelIndex + 6);
      }

      this.isActive = true;
      this.setX(x);
      this.setY(y);
      this.hitWidth = 24;
      this.hitHeight = 66;
      this.prevWaypoint = 0;
      this.waypointIndex = 0;
      this.waypoints = null;
      this.patrolStep = 1;
      // arcAngle mirrors facing so that Game.canSee looks the way the unit faces.
      switch (facing) {
         case 1:
            this.arcAngle = 180;
            break;
         default:
            this.arcAngle = 0;
      }
   }

   /**
    * Applies damage (negative delta) or healing, runs the zero-ticks defeat path while the unit is
    * still active, and clamps ticks to 0. Example: a subKind-43 unit on level index 2 starts with
    * 3 ticks; three calls with -1 give 2, 1 and 0, and the third leaves a pickup and calls
    * updateCharge. Afterwards, kind 1 reshapes its strike box and plays effect 4, and a battle
    * unit caught idle, running or alerted turns toward the hero and starts an attack.
    */
   public final void addTicks(byte delta) {
      // some battle units ignore changes while shielded
      boolean locked = this.kind == 13 && (this.subKind == 45 || (this.subKind == 46 && !Game.attackPressed));
      if (!locked) {
         this.ticks += delta;
      }

      // The isActive guard keeps the defeat path from repeating when an already-defeated unit is
      // hit again; ticks is still forced back to 0.
      if (this.ticks <= 0) {
         if (this.isActive) {
            this.spawnDrop();
            switch (this.kind) {
               case 8:
                  // Effect kind 3 plays once, centred half the unit's height above its foot point.
                  this.startEffect(this.getX(), this.getY() - (this.getHeight() >> 1), Game.currentTime(), (byte)3, (byte)1);
                  this.explode();
                  this.isActive = false;
                  break;
               case 13:
                  this.updateCharge(Game.currentTime());
                  break;
               case 80:
                  this.animId = 2;
            }
         }

         this.ticks = 0;
      }

      switch (this.kind) {
         case 1:
            this.updateStrikeShape();
            this.startEffect(this.getX(), this.getTop(), Game.currentTime(), (byte)4, (byte)1);
            return;
         case 13:
            // Only animations 20, 22 and 23 react here. Every path into 23 has already called
            // saveAnimState, so the state is not saved again from 23, which keeps what restoreAnim
            // will go back to.
            if (this.animId != 22 && this.animId != 20 && this.animId != 23) {
               break;
            }

            if (this.animId != 23) {
               this.saveAnimState();
            }

            if (Game.hero.getX() < this.getX()) {
               this.facing = 1;
               this.arcAngle = 180;
            } else {
               this.facing = 0;
               this.arcAngle = 0;
            }

            // Outside cutscenes, the reaction also advances Game's turn, as the attack start in
            // updateAi does.
            if (!Game.inCutscene) {
               Game.nextTurn();
            }

            // Game.randomIndex selects the row of attackFrames, which has two rows, so its result
            // must be 0 or 1.
            this.pickIndex = Game.randomIndex();
            this.setAnimation((byte)21, Game.currentTime());
            this.setAnimParams((byte)0, attackFrames[this.pickIndex][this.tier], false);
            break;
         default:
            break;
      }
   }

   /**
    * The blast box is a square of side 2×radius, centred horizontally on x and reaching 2×radius
    * up from the foot: radius 20 at (100, 200) covers x 80–120, y 160–200. Every other map item
    * that canStrike and meets the box loses all its ticks through addTicks, which can chain into
    * another kind-8 explosion. The chain ends because this unit's ticks are already 0, so
    * canStrike rejects it. The hero loses 50 health if caught inside.
    */
   private void explode() {
      for (int i = 0; i < GameCanvas.mapItems.length; ++i) {
         if (GameCanvas.mapItems[i].canStrike() && GameCanvas.mapItems[i] != this && Game.overlaps(GameCanvas.mapItems[i].getLeft(), GameCanvas.mapItems[i].getTop(), GameCanvas.mapItems[i].getWidth(), GameCanvas.mapItems[i].getHeight(), this.getX() - this.radius, this.getY() - (this.radius << 1), this.radius << 1, this.radius << 1)) {
            GameCanvas.mapItems[i].addTicks((byte)-GameCanvas.mapItems[i].ticks);
         }
      }

      if (Game.overlaps(Game.hero.getLeft(), Game.hero.getTop(), Game.hero.getWidth(), Game.hero.getHeight(), this.getX() - this.radius, this.getY() - (this.radius << 1), this.radius << 1, this.radius << 1)) {
         Game.hero.addHealth(-50);
      }
   }

   /**
    * Grows GameCanvas.mapItems by one and fills the new slot with a hint unit whose subKind is
    * this unit's variant. The readers store 31 plus the drop byte, so a drop byte of 0 leaves
    * nothing. Each call adds a new item, so callers guard against repeats with isActive or
    * animation checks.
    */
   private void spawnDrop() {
      // variant 31 drops nothing
      if (this.variant != 31) {
         GameCanvas.mapItems = Game.growArray(GameCanvas.mapItems, 1);
         GameCanvas.mapItems[GameCanvas.mapItems.length - 1] = new Unit();
         GameCanvas.mapItems[GameCanvas.mapItems.length - 1].startHint(this.variant, this.getX(), this.getY());
      }
   }

   /**
    * Runs after every addTicks on kind 1. At 0 ticks the box collapses to 41x19 and the unit
    * deactivates, and 1–3 ticks keep the full 41x50 box. Above 3, as with the 99 ticks of subKind
    * 13, the box is left alone.
    */
   private void updateStrikeShape() {
      switch (this.ticks) {
         case 0:
            this.hitWidth = 41;
            this.hitHeight = 19;
            this.isActive = false;
            return;
         case 1:
         case 2:
         case 3:
            this.hitWidth = 41;
            this.hitHeight = 50;
            break;
         default:
            break;
      }
   }

   /**
    * Returns the collision box height set by the start methods and readers, not the sprite's
    * height.
    */
   public final int getHeight() {
      return this.hitHeight;
   }

   public final int getWidth() {
      return this.hitWidth;
   }

   /**
    * A one-time defeat for battle units. It leaves the pickup, moves onto the hero's x, plays
    * animation 34 with the tier's hit frames and deactivates; updateAi later flips facing and
    * switches to 33. The animId test stops a second call from dropping another pickup.
    */
   public final void knockBack(long gameTime) {
      if (this.animId != 34) {
         this.spawnDrop();
         this.setX(Game.hero.getX());
         this.setAnimation((byte)34, gameTime);
         this.setAnimParams((byte)0, hitFrames[this.tier], false);
         this.isActive = false;
      }
   }

   /**
    * A battle unit already in animation 32 ignores the hit. SubKinds 43/44 go through
    * updateCharge, and 46 plays animation 32 but stays active. Others, 45 included, leave a
    * pickup, play 32 with charge frames and deactivate. Among other kinds only an archer (kind 80)
    * not yet in animation 2 reacts, switching to 2 and deactivating; any other kind returns
    * unchanged.
    */
   public final void hit(long gameTime) {
      if (this.kind == 13) {
         if (this.animId == 32) {
            return;
         }

         switch (this.subKind) {
            case 43:
            case 44:
               this.updateCharge(gameTime);
               return;
            case 46:
               this.setAnimation((byte)32, gameTime);
               this.setAnimParams((byte)0, 6, false);
               return;
            default:
               this.spawnDrop();
               this.setAnimation((byte)32, gameTime);
               this.setAnimParams((byte)0, chargeFrames[this.pickIndex][this.tier], false);
         }
      } else {
         if (this.kind != 80 || this.animId == 2) {
            return;
         }

         this.setAnimation((byte)2, gameTime);
      }

      this.isActive = false;
   }

   /**
    * Gives the same detection response as updateAi: it saves the current animation, turns toward
    * the hero and holds in animation 23 on the first cell of the attack frames. SubKind 46 units
    * ignore it.
    */
   public final void alert(long gameTime) {
      if (this.subKind != 46) {
         this.saveAnimState();
         if (Game.hero.getX() < this.getX()) {
            this.facing = 1;
            this.arcAngle = 180;
         } else {
            this.facing = 0;
            this.arcAngle = 0;
         }

         this.setAnimation((byte)23, gameTime);
         this.setAnimParams((byte)1, this.attackSprite().getFrameCell(0, attackFrames[this.pickIndex][this.tier]), true);
      }
   }

   /**
    * The defeat path for battle units. It counts one kill in Game.kills unless the unit is already
    * in animation 32, then plays 32. SubKind 46 stays active; others use shootFrames for the
    * current pickIndex and tier and deactivate.
    */
   public final void updateCharge(long gameTime) {
      if (this.animId != 32) {
         ++Game.kills;
         switch (this.subKind) {
            case 46:
               this.setAnimation((byte)32, gameTime);
               this.setAnimParams((byte)0, 6, false);
               return;
            default:
               this.setAnimation((byte)32, gameTime);
               this.setAnimParams((byte)0, shootFrames[this.pickIndex][this.tier], false);
               this.isActive = false;
         }
      }
   }

   /**
    * Milliseconds a battle unit holds in animation 23 before deciding to attack: 50 in a cutscene,
    * otherwise 800 for level indices 0–4 and 300 from index 5 up. Example: level index 3 gives
    * delays[1], which is 800.
    */
   private static int getDelay() {
      if (Game.inCutscene) {
         return 50;
      }

      switch (GameCanvas.levelIndex) {
         case 0:
         case 1:
            return delays[0];
         case 2:
         case 3:
         case 4:
            return delays[1];
         default:
            return delays[2];
      }
   }

   /**
    * Adds the raw fixed-point speed straight to posX, bypassing setX.
    */
   private void applyXSpeed() {
      this.posX += this.xSpeed;
   }

   /**
    * The y passed to Game.canSee, two pixels above the foot point.
    */
   private int getFootY() {
      return this.getY() - 2;
   }

   /**
    * Tries a push of dx fixed-point units. It returns 0 if the unit moved, 1 if the leading edge
    * would enter a wall, and 2 if there is no ground 10 pixels below that edge. The leading edge
    * lies half the width ahead in the direction of dx: a 40-wide unit pushed right tests (nextX >>
    * 10) + 20. On 2 the unit does not move here, but starts the animation-1 slide of
    * updatePushBlock at four times dx per update.
    */
   public final int tryMove(int dx) {
      int nextX = this.posX + dx;
      int nextPixelX = nextX >> 10;
      int edgeX = nextPixelX + (dx > 0 ? this.getWidth() >> 1 : -(this.getWidth() >> 1));
      if (Game.walkable(edgeX, this.getTop()) && Game.freeAt(edgeX, this.getBottom())) {
         if (!Game.isSolidAt(edgeX, this.getBottom() + 10)) {
            // no ground ahead: start sliding off the edge
            this.setAnimation((byte)1, Game.currentTime());
            this.moveDelta = dx << 2;
            return 2;
         }

         this.posX += dx;
         return 0;
      } else {
         return 1;
      }
   }

   /**
    * Sizes waypoints for count x,y pairs. A count of 0 or below leaves the previous array, which
    * startWait and startBattle have set to null.
    */
   public final void allocWaypoints(byte count) {
      if (count > 0) {
         this.waypoints = new int[count << 1];
      }

   }

   /**
    * Writes pair index into the flat array: x at 2×index and y right after it. The index must be
    * below the count given to allocWaypoints.
    */
   public final void setWaypoint(int x, int y, int index) {
      this.waypoints[index << 1] = x;
      this.waypoints[(index << 1) + 1] = y;
   }

   /**
    * Dispatches on kind to its per-update routine. Kinds 0, 1, 4, 5, 6, 8 and 56 have none and
    * change only through addTicks, hit or rendering. Kind 52 falls through into the empty cases
    * after its hit check.
    */
   public void update(long gameTime) {
      switch (this.kind) {
         case 2:
            this.updateArc(gameTime);
            break;
         case 3:
            this.checkPickup();
            break;
         case 7:
            this.updateLift();
            break;
         case 9:
            this.applyItem();
            break;
         case 10:
            this.checkStrikeFrame5();
            break;
         case 11:
            this.checkFrame0Hit();
            break;
         case 12:
            this.checkPounce();
            break;
         case 13:
            this.updateAttackPhase(gameTime);
            break;
         case 50:
            this.checkStrikeFrame7();
            break;
         case 51:
         case 53:
            this.checkCounterWindow();
            break;
         case 52:
            this.checkSweepHit();
         case 56:
         default:
            break;
         case 54:
            this.checkStrikeWindow();
            break;
         case 55:
            this.updatePushBlock();
            break;
         case 80:
            this.updateArcher(gameTime);
      }

   }

   /**
    * hitResult holds the frame index returned by the last drawDashSprite call. Damage therefore
    * lands only while drawn frame 5 overlaps the hero, costing 2 health per update.
    */
   private void checkStrikeFrame5() {
      if (Game.overlaps(this.getLeft(), this.getTop(), this.getWidth(), this.getHeight(), Game.hero.getLeft(), Game.hero.getTop(), Game.hero.getWidth(), Game.hero.getHeight()) && this.hitResult == 5) {
         Game.hero.addHealth(-2);
      }

   }

   /**
    * Works like the frame-5 check but is keyed to frame 7 of the animation drawn by
    * drawBossSprite, and costs 1 health.
    */
   private void checkStrikeFrame7() {
      if (Game.overlaps(this.getLeft(), this.getTop(), this.getWidth(), this.getHeight(), Game.hero.getLeft(), Game.hero.getTop(), Game.hero.getWidth(), Game.hero.getHeight()) && this.hitResult == 7) {
         Game.hero.addHealth(-1);
      }

   }

   /**
    * Draws by kind, then the optional overlay effect on top. Several draw helpers store the drawn
    * frame in hitResult, which the update routines read, so contact damage follows the frame last
    * drawn. Bombs and hints are drawn only while active.
    */
   public void render(Graphics g, long gameTime, int offsetX, int offsetY) {
      g.setClip(0, Game.viewY, 240, Game.viewHeight);
      switch (this.kind) {
         case 0:
            this.drawStand(g, gameTime, offsetX, offsetY);
            break;
         case 1:
            this.drawStrike(g, offsetX, offsetY);
            break;
         case 2:
            this.drawArcShots(g, gameTime, offsetX, offsetY);
            break;
         case 3:
            this.drawSpecialSprite(g, offsetX, offsetY);
            break;
         case 4:
            if (this.isActive) {
               this.drawBomb(g, gameTime, offsetX, offsetY);
            }
            break;
         case 5:
            this.drawTaunt(g, offsetX, offsetY);
            break;
         case 6:
            this.drawCallSprite(g, gameTime, offsetX, offsetY);
            break;
         case 7:
            this.drawWaitSprite(g, gameTime, offsetX, offsetY);
            break;
         case 8:
            this.drawSummonSprite(g, gameTime, offsetX, offsetY);
            break;
         case 9:
            if (this.isActive) {
               this.drawHintSprite(g, gameTime, offsetX, offsetY);
            }
            break;
         case 10:
            this.drawDashSprite(g, gameTime, offsetX, offsetY);
            break;
         case 11:
            this.drawRetreatSprite(g, gameTime, offsetX, offsetY);
            break;
         case 12:
            this.drawSwingSprite(g, gameTime, offsetX, offsetY);
            break;
         case 13:
            switch (this.subKind) {
               case 46:
                  // SubKind 46 stays hidden until Game.showPlayer is set, which checkPickup does
                  // for a subKind-16 pickup on level index 7.
                  if (Game.showPlayer) {
                     this.drawBattleSprite(g, gameTime, offsetX, offsetY);
                  }
                  break;
               default:
                  this.drawBattleSprite(g, gameTime, offsetX, offsetY);
            }
            break;
         case 50:
            this.drawBossSprite(g, gameTime, offsetX, offsetY);
            break;
         case 51:
         case 53:
            this.drawAlertSprite(g, gameTime, offsetX, offsetY);
            break;
         case 52:
            this.drawSweepSprite(g, gameTime, offsetX, offsetY);
            break;
         case 54:
            this.drawAttackSprite(g, gameTime, offsetX, offsetY);
            break;
         case 55:
            this.drawPounceSprite(g, gameTime, offsetX, offsetY);
            break;
         case 56:
            this.drawSplashSprite(g, gameTime, offsetX, offsetY);
            break;
         case 80:
            this.drawArcherSprite(g, gameTime, offsetX, offsetY);
      }

      if (this.effectActive) {
         this.tickEffect(g, gameTime, offsetX, offsetY);
      }

   }

   /**
    * Only the bottom 10 pixels of the box hurt. The harmful frames depend on variant: 7–9 for
    * variant 0 and 8–10 for variants 1 and 2. Other variants never hurt, and drawAttackSprite
    * draws nothing for them either.
    */
   private void checkStrikeWindow() {
      if (Game.overlaps(this.getLeft(), this.getBottom() - 10, this.getWidth(), 10, Game.hero.getLeft(), Game.hero.getTop(), Game.hero.getWidth(), Game.hero.getHeight())) {
         switch (this.variant) {
            case 0:
               if (this.hitResult < 7 || this.hitResult > 9) {
                  return;
               }
               break;
            case 1:
            case 2:
               if (this.hitResult < 8 || this.hitResult > 10) {
                  return;
               }
               break;
            default:
               return;
         }

         Game.hero.addHealth(-1);
      }
   }

   /**
    * Both kinds use the same test. With a negative subKind, contact hurts on every update while
    * the hero has health left; otherwise it hurts only on drawn frame 3, as set by
    * drawAlertSprite.
    */
   private void checkCounterWindow() {
      if (Game.overlaps(this.getLeft(), this.getTop(), this.getWidth(), this.getHeight(), Game.hero.getLeft(), Game.hero.getTop(), Game.hero.getWidth(), Game.hero.getHeight())
            && (this.kind == 51 ? (this.subKind < 0 ? Game.hero.health > 0 : this.hitResult == 3) : (this.subKind < 0 ? Game.hero.health > 0 : this.hitResult == 3))) {
         Game.hero.addHealth(-1);
      }
   }

   /**
    * The harmful strip is fixed relative to the foot point rather than the box: 77x6, starting 53
    * pixels right and 20 pixels up. A unit at (100, 200) hits x 153–230, y 180–186, on frame 6,
    * for 4 health.
    */
   private void checkSweepHit() {
      if (this.hitResult == 6 && Game.overlaps(this.getX() + 53, this.getY() - 20, 77, 6, Game.hero.getLeft(), Game.hero.getTop(), Game.hero.getWidth(), Game.hero.getHeight())) {
         Game.hero.addHealth(-4);
      }

   }

   /**
    * Hurts only in animation 0 and switches to animation 1 at once, so one contact costs 20 health
    * and cannot repeat. drawSwingSprite then plays the second animation and moves to animation 2,
    * where no further contact counts.
    */
   private void checkPounce() {
      if (this.animId == 0 && Game.overlaps(this.getLeft(), this.getTop(), this.getWidth(), this.getHeight(), Game.hero.getLeft(), Game.hero.getTop(), Game.hero.getWidth(), Game.hero.getHeight())) {
         Game.hero.addHealth(-20);
         this.setAnimation((byte)1, Game.currentTime());
      }

   }

   /**
    * Works like the frame-5 check, but on frame 0 of the animation drawn by drawRetreatSprite,
    * costing 2 health.
    */
   private void checkFrame0Hit() {
      if (Game.overlaps(this.getLeft(), this.getTop(), this.getWidth(), this.getHeight(), Game.hero.getLeft(), Game.hero.getTop(), Game.hero.getWidth(), Game.hero.getHeight()) && this.hitResult == 0) {
         Game.hero.addHealth(-2);
      }

   }

   /**
    * SubKinds 43/44 run the patrol-and-attack AI and 46 runs the scripted sequence; 45 has no
    * update behaviour of its own.
    */
   private void updateAttackPhase(long gameTime) {
      switch (this.subKind) {
         case 43:
         case 44:
            this.updateAi(gameTime);
            break;
         case 45:
            break;
         case 46:
            this.updateSequence(gameTime);
      }

   }

   /**
    * Animation 0 waits for the hero to enter a 240x320 box and for any previous arrow to be
    * inactive. Animation 1 waits frameDurations×10 ms, then fires. Animation 2 is the hit
    * animation, and 3 deactivates the archer and counts the kill. The box starts 80 pixels left of
    * x when facing 1, and 160 pixels left otherwise.
    */
   private void updateArcher(long gameTime) {
      switch (this.animId) {
         case 0:
            if (Game.overlaps(Game.hero.getX(), Game.hero.getY(), Game.hero.getWidth(), Game.hero.getHeight(), this.getX() + (this.facing == 1 ? -1 : -2) * 320 / 4, this.getY(), 240, 320) && (this.arrow == null || !this.arrow.isActive)) {
               this.animId = 1;
               this.animTime = gameTime;
            }
            break;
         case 1:
            if (gameTime - this.animTime >= GameCanvas.spriteArcher.frameDurations[this.animId] * 10) {
               // The arrow leaves one width beside the archer, to the left with speed -2048 at
               // facing 0, with a small -256 vertical speed. It is kept in arrow so that the next
               // shot waits until this one is inactive.
               this.arrow = GameCanvas.game.spawnMissile(this.getX() + (this.facing == 0 ? -1 : 1) * this.getWidth(), this.getY() - this.getHeight(), this.facing == 0 ? -2048 : 2048, -256, (byte)1, this.animFrame);
               this.animId = 0;
               this.animTime = gameTime;
            }
            break;
         case 2:
            if (this.animDone) {
               this.animId = 3;
               this.animTime = gameTime;
            }
            break;
         case 3:
            this.isActive = false;
            ++Game.kills;
            break;
         default:
      }
   }

   /**
    * Kind 55 has three states. In animation 0 it rests, setting each targetable in-view kind-15
    * item to state 1 while it overlaps this block and to 0 otherwise. Animation 1 slides at the
    * moveDelta set by tryMove, and animation 2 falls until ground is found, then rests again.
    */
   private void updatePushBlock() {
      int boxX;
      int boxY;
      int boxWidth;
      int boxHeight;
      if (this.animId == 0) {
         boxX = this.posX;
         boxY = this.posY;
         boxWidth = this.hitWidth;
         boxHeight = this.hitHeight;

         for(int i = 0; i < GameCanvas.mapItems.length; ++i) {
            if (Game.inView(GameCanvas.mapItems[i].getLeft(), GameCanvas.mapItems[i].getTop(), GameCanvas.mapItems[i].getWidth(), GameCanvas.mapItems[i].getHeight()) && GameCanvas.mapItems[i].isTargetable()) {
               // For kinds 14, 15 and 18 the test box switches to the block's edge-based bounds;
               // once switched, it stays so for the rest of the loop.
               if (14 == GameCanvas.mapItems[i].kind || 15 == GameCanvas.mapItems[i].kind || 18 == GameCanvas.mapItems[i].kind) {
                  boxX = this.getLeft();
                  boxY = this.getTop();
                  boxWidth = this.getWidth();
                  boxHeight = this.getHeight();
               }

               if (Game.overlaps(boxX, boxY, boxWidth, boxHeight, GameCanvas.mapItems[i].getLeft(), GameCanvas.mapItems[i].getTop(), GameCanvas.mapItems[i].getWidth(), GameCanvas.mapItems[i].getHeight())) {
                  if (15 == GameCanvas.mapItems[i].kind) {
                     ((BaseSprite)GameCanvas.mapItems[i]).setState((byte)1);
                  }
               } else if (15 == GameCanvas.mapItems[i].kind) {
                  ((BaseSprite)GameCanvas.mapItems[i]).setState((byte)0);
               }
            }
         }

         return;
      }

      if (this.animId == 1) {
         // trailingX is the back edge after this step. Once it too has no ground 10 pixels below,
         // the whole block is off the ledge and starts falling at 5000 units, about 4.9 pixels,
         // per update.
         int trailingX = ((this.posX + this.moveDelta) >> 10) + (this.moveDelta > 0 ? -(this.getWidth() >> 1) : this.getWidth() >> 1);
         this.posX += this.moveDelta;
         if (!Game.isSolidAt(trailingX, this.getBottom() + 10)) {
            this.setAnimation((byte)2, Game.currentTime());
            this.moveDelta = 5000;
         }

         return;
      }

      if (this.animId == 2) {
         this.posY += this.moveDelta;
         // Ground is tested 2 pixels below the foot point after each fall step.
         if (Game.isSolidAt(this.getX(), this.getY() + 2)) {
            // snap to the top of the landing cell
            this.setY(Game.rowIndex(this.getY() + 2, GameCanvas.currentMap.cellHeight) * GameCanvas.currentMap.cellHeight);
            this.setAnimation((byte)0, Game.currentTime());
            this.moveDelta = 0;
         }
      }

   }

   /**
    * Moves only while Game.moving, set by initPatrol, is on. On arrival it clears that flag and
    * the speed, so each initPatrol call gives one leg. On every moving update the hero is placed
    * 20 pixels above the lift.
    */
   private void updateLift() {
      if (this.hasWaypoints() && Game.moving && this.verticalSpeed != 0) {
         this.posY += this.verticalSpeed;
         if (this.reachedVerticalTarget()) {
            Game.moving = false;
            this.verticalSpeed = 0;
         }

         Game.hero.setY(this.getY() - 20);
      }
   }

   /**
    * The scripted loop of subKind 46. Animation 22 waits for Game.attackPressed, 29 plays a short
    * lead-in, then 21 fires three bullets in a row and 30 closes the round before 21 starts again.
    * Defeat runs 32, then 31 loops until Game.fireHeld, which it consumes before switching to 33
    * and deactivating.
    */
   private void updateSequence(long gameTime) {
      switch (this.animId) {
         case 21:
            if (this.animDone) {
               switch (this.facing) {
                  case 0:
                     // Bullets leave from the edge the unit faces at 12304 units, about 12 pixels,
                     // per update, at a height taken from bobOffsets.
                     GameCanvas.game.spawnBullet(this.getRight(), this.getY() + bobOffsets[this.pickIndex], 12304, 0, (byte)1);
                     break;
                  case 1:
                     GameCanvas.game.spawnBullet(this.getLeft(), this.getY() + bobOffsets[this.pickIndex], -12304, 0, (byte)1);
               }

               ++this.attackCount;
               // Game.hero.mode indexes the two-entry bobOffsets, turnFrames and finishFrames
               // tables, so it must be 0 or 1.
               this.pickIndex = Game.hero.mode;
               if (this.attackCount < 3) {
                  this.setAnimation((byte)21, gameTime);
                  this.setAnimParams((byte)0, turnFrames[this.pickIndex], false);
               } else {
                  this.setAnimation((byte)30, gameTime);
                  this.setAnimParams((byte)0, finishFrames[this.pickIndex], false);
               }
            }
            break;
         case 22:
            if (Game.attackPressed) {
               this.setAnimation((byte)29, gameTime);
               this.setAnimParams((byte)0, 4, false);
            }
            break;
         case 29:
            if (this.animDone) {
               this.attackCount = 0;
               this.setAnimation((byte)21, gameTime);
               this.setAnimParams((byte)0, turnFrames[this.pickIndex], false);
            }
            break;
         case 30:
            if (this.animDone) {
               this.attackCount = 0;
               this.setAnimation((byte)21, gameTime);
               this.setAnimParams((byte)0, turnFrames[this.pickIndex], false);
            }
            break;
         case 31:
            if (Game.fireHeld) {
               this.setAnimation((byte)33, gameTime);
               this.setAnimParams((byte)0, 7, false);
               Game.fireHeld = false;
               this.isActive = false;
            }
            break;
         case 32:
            if (this.animDone) {
               this.setAnimation((byte)31, gameTime);
               this.setAnimParams((byte)0, 9, true);
               // Sets trigger 4 and item flag 4, as a subKind-16 pickup does on level index 7.
               Game.setTrigger((byte)4, (byte)1);
               Game.itemFlags[4] = true;
            }
         // Case 32 falls into the empty case 33.
         case 33:
      }

   }

   /**
    * State machine of subKinds 43/44, keyed by animation. 22 idles, 20 runs to the next waypoint,
    * 23 holds after spotting the hero, 21 attacks, and 24 waits to see the hero again; 32 and 34
    * are defeat animations that lead to 33. elapsed counts milliseconds since the current
    * animation began.
    */
   private void updateAi(long gameTime) {
      long elapsed = gameTime - this.animTime;
      switch (this.animId) {
         case 20:
            this.applyXSpeed();
            if (this.reachedWaypoint()) {
               this.setAnimation((byte)22, gameTime);
               this.setAnimParams((byte)0, idleFrames[this.tier], true);
               return;
            }

            // Spotting needs the hero in front, within three map cells horizontally and 15 pixels
            // vertically. A hero in animation 19 is not spotted.
            if (Game.hero.animId != 19) {
               if ((1 == this.facing && Game.hero.getX() < this.getX() && Math.abs(Game.hero.getX() - this.getX()) < 3 * GameCanvas.currentMap.cellWidth && Math.abs(Game.hero.getY() - this.getY()) < 15) || (0 == this.facing && Game.hero.getX() > this.getX() && Math.abs(Game.hero.getX() - this.getX()) < 3 * GameCanvas.currentMap.cellWidth && Math.abs(Game.hero.getY() - this.getY()) < 15)) {
                  this.saveAnimState();
                  if (Game.hero.getX() < this.getX()) {
                     this.facing = 1;
                     this.arcAngle = 180;
                  } else {
                     this.facing = 0;
                     this.arcAngle = 0;
                  }

                  this.setAnimation((byte)23, gameTime);
                  this.setAnimParams((byte)1, this.attackSprite().getFrameCell(0, attackFrames[this.pickIndex][this.tier]), true);
               }
            }
            break;
         case 21:
            if (this.animDone) {
               this.setAnimation((byte)24, gameTime);
               this.pickIndex = Game.randomIndex();
               this.setAnimParams((byte)1, this.attackSprite().getFrameCell(0, attackFrames[this.pickIndex][this.tier]), true);
               return;
            }

            // Damage lands only while the attack is on its first frame (animStep 0) and the hero
            // is within three quarters of the frame width, at one health per update.
            if (0 == this.animStep && Math.abs((Game.hero.posX >> 10) - this.getX()) <= this.attackSprite().frameWidth(attackFrames[this.pickIndex][this.tier]) * 3 / 4) {
               Game.hero.addHealth(-1);
               return;
            }
            break;
         case 22:
            // After 2 seconds of idling the unit walks to its next waypoint; without a patrol it
            // restarts the idle timer instead.
            if (elapsed > 2000L) {
               if (this.hasWaypoints()) {
                  this.advancePatrol();
                  this.setAnimation((byte)20, gameTime);
                  this.setAnimParams((byte)0, runFrames[this.tier], true);
               } else {
                  this.setAnimation((byte)22, gameTime);
                  this.setAnimParams((byte)0, idleFrames[this.tier], true);
               }

               return;
            }

            if (Game.hero.animId != 19) {
               if ((1 == this.facing && Game.hero.getX() < this.getX() && Math.abs(Game.hero.getX() - this.getX()) < 3 * GameCanvas.currentMap.cellWidth && Math.abs(Game.hero.getY() - this.getY()) < 15) || (0 == this.facing && Game.hero.getX() > this.getX() && Math.abs(Game.hero.getX() - this.getX()) < 3 * GameCanvas.currentMap.cellWidth && Math.abs(Game.hero.getY() - this.getY()) < 15)) {
                  if (Game.hero.animId != 19) {
                     this.saveAnimState();
                     if (Game.hero.getX() < this.getX()) {
                        this.facing = 1;
                        this.arcAngle = 180;
                     } else {
                        this.facing = 0;
                        this.arcAngle = 0;
                     }

                     this.setAnimation((byte)23, gameTime);
                     this.setAnimParams((byte)1, this.attackSprite().getFrameCell(0, attackFrames[this.pickIndex][this.tier]), true);
                  }
               }
            }
            break;
         case 23:
            // Example: on level index 5 the hold lasts 300 ms. If the hero is then within one
            // frame width and 5 pixels of height, the attack starts; in a cutscene the unit keeps
            // holding.
            if (elapsed > getDelay()) {
               if (Math.abs((Game.hero.posX >> 10) - this.getX()) <= this.attackSprite().frameWidth(attackFrames[this.pickIndex][this.tier]) && Math.abs((Game.hero.posY >> 10) - this.getY()) <= 5) {
                  if (!Game.inCutscene) {
                     Game.nextTurn();
                     this.pickIndex = Game.randomIndex();
                     this.setAnimation((byte)21, gameTime);
                     this.setAnimParams((byte)0, attackFrames[this.pickIndex][this.tier], false);
                  }
               } else {
                  this.restoreAnim(gameTime);
               }
            }
            break;
         case 24:
            // timeout is in the same milliseconds as elapsed. Sight is checked along arcAngle with
            // the 320 argument, both when the wait ends and on every earlier update.
            if (elapsed > this.timeout) {
               if (Game.canSee(this.getX(), this.getFootY(), 320, this.arcAngle)) {
                  this.setAnimation((byte)21, gameTime);
                  this.pickIndex = Game.randomIndex();
                  this.setAnimParams((byte)0, attackFrames[this.pickIndex][this.tier], false);
               } else {
                  this.restoreAnim(gameTime);
               }
            } else if (!Game.canSee(this.getX(), this.getFootY(), 320, this.arcAngle)) {
               this.restoreAnim(gameTime);
            }
            break;
         case 32:
            if (this.animDone) {
               this.isActive = false;
               this.setAnimation((byte)33, gameTime);
               this.setAnimParams((byte)0, 21, true);
            }
            break;
         case 33:
            break;
         case 34:
            if (this.animDone) {
               this.isActive = false;
               // Facing toggles between 0 and 1 before the final animation.
               this.facing = (byte)((this.facing + 1) % 2);
               this.setAnimation((byte)33, gameTime);
               this.setAnimParams((byte)0, 21, true);
            }
            break;
         default:
      }

   }

   /**
    * Fires once when the hero overlaps, then sets actionDone. SubKind 16 sets the level's own
    * trigger on level indices 0–3. On index 7 the item created while nextIdB was 0 takes trigger
    * 5, and later ones take trigger 4 and reveal subKind-46 units; other levels set no trigger.
    * SubKind 17 only marks itself done.
    */
   private void checkPickup() {
      if (!this.actionDone && Game.overlaps(Game.hero.getLeft(), Game.hero.getTop(), Game.hero.getWidth(), Game.hero.getHeight(), this.getLeft(), this.getTop(), this.getWidth(), this.getHeight())) {
         switch (this.subKind) {
            case 15:
               Game.itemFlags[2] = true;
               break;
            case 16:
               switch (GameCanvas.levelIndex) {
                  case 0:
                     Game.setTrigger((byte)0, (byte)0);
                     break;
                  case 1:
                     Game.setTrigger((byte)1, (byte)0);
                     break;
                  case 2:
                     Game.setTrigger((byte)2, (byte)0);
                     break;
                  case 3:
                     Game.setTrigger((byte)3, (byte)0);
                     break;
                  case 7:
                     if (this.slotB != 0) {
                        Game.setTrigger((byte)4, (byte)0);
                        Game.showPlayer = true;
                     } else {
                        Game.setTrigger((byte)5, (byte)0);
                     }
               }

               Game.itemFlags[4] = true;
               break;
            case 18:
               Game.itemFlags[0] = true;
               break;
            case 19:
               Game.itemFlags[3] = true;
               this.hintVisible = false;
               break;
            case 20:
               Game.itemFlags[1] = true;
               Game.lastX = this.getX();
               Game.lastY = this.getY();
         }

         this.actionDone = true;
      }

   }

   /**
    * Fires once on hero overlap. SubKind 32 restores 50 health. SubKinds 33–36 each enable one
    * hero slot, add a fixed stamina amount to it and set comboStep to that slot: 34 gives slot 1
    * with 100, 33 slot 2 with 8, 36 slot 3 with 15, and 35 slot 4 with 3. The next drawHintSprite
    * call deactivates the pickup.
    */
   private void applyItem() {
      if (!this.actionDone && Game.overlaps(Game.hero.getLeft(), Game.hero.getTop(), Game.hero.getWidth(), Game.hero.getHeight(), this.getLeft(), this.getTop(), this.getWidth(), this.getHeight())) {
         switch (this.subKind) {
            case 32:
               Game.hero.addHealth(50);
               break;
            case 33:
               Game.hero.enableSlot((byte)2);
               Game.hero.addStamina((byte)2, 8);
               Game.hero.comboStep = 2;
               break;
            case 34:
               Game.hero.enableSlot((byte)1);
               Game.hero.addStamina((byte)1, 100);
               Game.hero.comboStep = 1;
               break;
            case 35:
               Game.hero.enableSlot((byte)4);
               Game.hero.addStamina((byte)4, 3);
               Game.hero.comboStep = 4;
               break;
            case 36:
               Game.hero.enableSlot((byte)3);
               Game.hero.addStamina((byte)3, 15);
               Game.hero.comboStep = 3;
         }

         this.animTime = Game.currentTime();
         this.hintVisible = false;
         this.actionDone = true;
      }

   }

   /**
    * While ticks remain, the angle is interpolated from start to end over arcDuration, measured
    * from timestamp. Reaching the end swaps the two angles and restarts the timing, so the segment
    * sweeps back and forth. Each stored point sits at the middle of its 10-unit band: a length of
    * 40 gives four points at 5, 15, 25 and 35.
    */
   private void updateArc(long gameTime) {
      int[] point = new int[2];
      if (this.ticks > 0) {
         long elapsed = gameTime - this.timestamp;
         this.arcAngle = Game.interpolate(this.arcStartAngle, this.arcEndAngle, elapsed, this.arcDuration);
         this.arcOriginX = this.getX();
         this.arcOriginY = this.getY() - 8;
         Game.arcPoint(this.arcOriginX, this.arcOriginY, this.arcLength, this.arcAngle, point);
         this.arcTargetX = point[0];
         this.arcTargetY = point[1];
         if (this.arcAngle == this.arcEndAngle) {
            // swing back the other way
            int startAngle = this.arcStartAngle;
            this.arcStartAngle = this.arcEndAngle;
            this.arcEndAngle = startAngle;
            this.timestamp = gameTime;
         }

         for(int i = 0; i < this.arcPoints.length; ++i) {
            Game.arcPoint(this.arcOriginX, this.arcOriginY, (2 * i + 1) * this.arcLength / (2 * this.arcPoints.length), this.arcAngle, point);
            this.arcPoints[i][0] = (short)point[0];
            this.arcPoints[i][1] = (short)point[1];
         }
      }

   }

   /**
    * Rendering also retires the pickup: once applyItem has marked it done, the next render
    * deactivates it. Health (32) uses animation 48 and the slot items 33–36 share animation 4;
    * other subKinds, 31 among them, draw nothing.
    */
   private void drawHintSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      if (this.actionDone) {
         this.isActive = false;
         return;
      }

      int anim;
      switch (this.subKind) {
         case 32:
            anim = 48;
            break;
         case 33:
         case 34:
         case 35:
         case 36:
            anim = 4;
            break;
         default:
            return;
      }

      GameCanvas.landscapeSprite.drawAnimation(g, anim, gameTime, this.getX() - offsetX, this.getY() - offsetY, true);
   }

   /**
    * Loops animation 11 on global time; the drawn frame goes to hitResult for checkStrikeFrame5.
    */
   private void drawDashSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      this.hitResult = GameCanvas.landscapeSprite.drawAnimated(g, 11, gameTime, this.getX() - offsetX, this.getY() - offsetY, (byte)0, true);
   }

   /**
    * Loops animation 17; the drawn frame goes to hitResult for checkStrikeFrame7.
    */
   private void drawBossSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      this.hitResult = GameCanvas.landscapeSprite.drawAnimated(g, 17, gameTime, this.getX() - offsetX, this.getY() - offsetY, (byte)0, true);
   }

   private void drawPounceSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      this.hitResult = GameCanvas.landscapeSprite.drawAnimated(g, 46, gameTime, this.getX() - offsetX, this.getY() - offsetY, (byte)0, true);
   }

   /**
    * Loops animation 47; the drawn frame goes to hitResult, and checkSweepHit hurts on frame 6.
    */
   private void drawSweepSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      this.hitResult = GameCanvas.landscapeSprite.drawAnimated(g, 47, gameTime, this.getX() - offsetX, this.getY() - offsetY, (byte)0, true);
   }

   /**
    * Animation 0 loops on global time. Animation 1 plays once from animTime and moves to 2 when
    * drawAnimated returns -1, and animation 2 draws nothing.
    */
   private void drawSwingSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      if (this.animId == 0) {
         this.hitResult = GameCanvas.landscapeSprite.drawAnimated(g, 15, gameTime, this.getX() - offsetX, this.getY() - offsetY, (byte)0, true);
      } else if (this.animId == 1) {
         this.hitResult = GameCanvas.landscapeSprite.drawAnimated(g, 16, gameTime - this.animTime, this.getX() - offsetX, this.getY() - offsetY, (byte)0, false);
         if (-1 == this.hitResult) {
            this.setAnimation((byte)2, gameTime);
         }
      }

   }

   /**
    * Loops animation 10; the drawn frame goes to hitResult for checkFrame0Hit.
    */
   private void drawRetreatSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      this.hitResult = GameCanvas.landscapeSprite.drawAnimated(g, 10, gameTime, this.getX() - offsetX, this.getY() - offsetY, (byte)0, true);
   }

   /**
    * SubKind 13 is drawn only for sprite variants 0–2 and subKind 14 always, both with frame 11;
    * other subKinds draw nothing.
    */
   private void drawStrike(Graphics g, int offsetX, int offsetY) {
      switch (this.subKind) {
         case 13:
            switch (GameCanvas.spriteVariant) {
               case 0:
               case 1:
               case 2:
                  break;
               default:
                  return;
            }
            break;
         case 14:
            break;
         default:
            return;
      }

      GameCanvas.landscapeSprite.drawFrame(g, 11, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
   }

   /**
    * The animation index is 49 plus subKind, so the subKind read from the level must keep it
    * within the sprite's animations.
    */
   private void drawSplashSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      this.hitResult = GameCanvas.landscapeSprite.drawAnimated(g, 49 + this.subKind, gameTime, this.getX() - offsetX, this.getY() - offsetY, (byte)0, true);
   }

   /**
    * Variants 0–2 pick animations 32–34, and any other variant draws nothing and leaves hitResult
    * unchanged.
    */
   private void drawAttackSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      // subKind shifts the animation phase by whole seconds
      long shiftedTime = gameTime + this.subKind * 1000;
      int anim;
      switch (this.variant) {
         case 0:
            anim = 32;
            break;
         case 1:
            anim = 33;
            break;
         case 2:
            anim = 34;
            break;
         default:
            return;
      }

      this.hitResult = GameCanvas.landscapeSprite.drawAnimated(g, anim, shiftedTime, this.getX() - offsetX, this.getY() - offsetY, (byte)0, true);
   }

   /**
    * A negative subKind plays animation 20 (kind 51) or 39 (kind 53) on plain global time.
    * Otherwise it plays 21 or 40, shifted by subKind whole seconds.
    */
   private void drawAlertSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      int anim;
      long time;
      if (this.subKind < 0) {
         anim = this.kind == 51 ? 20 : 39;
         time = gameTime;
      } else {
         anim = this.kind == 51 ? 21 : 40;
         time = gameTime + this.subKind * 1000;
      }

      this.hitResult = GameCanvas.landscapeSprite.drawAnimated(g, anim, time, this.getX() - offsetX, this.getY() - offsetY, (byte)0, true);
   }

   private void drawSummonSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      GameCanvas.landscapeSprite.drawAnimation(g, 3, gameTime, this.getX() - offsetX, this.getY() - offsetY, true);
   }

   /**
    * Mirrors the sprite when facing 1. In animation 2 the hit animation plays once until
    * drawAnimated returns -1, which sets animDone. After that, animation 3 is drawn from the same
    * start time, and updateArcher moves to state 3.
    */
   private void drawArcherSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      switch (this.animId) {
         case 0:
            GameCanvas.spriteArcher.drawAnimated(g, this.animId, gameTime - this.animTime, this.getX() - offsetX, this.getY() - offsetY, this.facing == 0 ? (byte)0 : (byte)1, true);
            return;
         case 1:
            // done once the last frame of the animation is reached
            this.animDone = GameCanvas.spriteArcher.drawAnimated(g, this.animId, gameTime - this.animTime, this.getX() - offsetX, this.getY() - offsetY, this.facing == 0 ? (byte)0 : (byte)1, true)
                  == GameCanvas.spriteArcher.frameOffsets[this.animId + 1] - GameCanvas.spriteArcher.frameOffsets[this.animId];
            return;
         case 2:
            if (!this.animDone) {
               this.animDone = GameCanvas.spriteArcher.drawAnimated(g, this.animId, gameTime - this.animTime, this.getX() - offsetX, this.getY() - offsetY, this.facing == 0 ? (byte)0 : (byte)1, false) == -1;
               return;
            }

            this.animDone = true;
            GameCanvas.spriteArcher.drawAnimated(g, 3, gameTime - this.animTime, this.getX() - offsetX, this.getY() - offsetY, this.facing == 0 ? (byte)0 : (byte)1, false);
            return;
         case 3:
            GameCanvas.spriteArcher.drawAnimated(g, this.animId, gameTime - this.animTime, this.getX() - offsetX, this.getY() - offsetY, this.facing == 0 ? (byte)0 : (byte)1, false);
            break;
         default:
            break;
      }
   }

   /**
    * The hint draws a corner-bracket frame, two leader lines and label string 51 above the unit.
    */
   private void drawStand(Graphics g, long gameTime, int offsetX, int offsetY) {
      GameCanvas.landscapeSprite.drawAnimation(g, 30, gameTime, this.getX() - offsetX, this.getY() - offsetY, true);
      if (this.hintVisible) {
         // (milliseconds / 100) % 3 is 0 for 100 of every 300 ms, so the brackets flash while the
         // lines and label stay.
         int blink = (int)(System.currentTimeMillis() / 100L) % 3;
         g.setColor(-12990985);
         if (blink == 0) {
            drawFrame(g, this.getX() - offsetX - 18, this.getY() - offsetY - 75, 37, 70, 6, 11);
         }

         g.drawLine(this.getX() - offsetX + 20, this.getY() - offsetY - 75, this.getX() - offsetX + 26, this.getY() - offsetY - 78);
         g.drawLine(this.getX() - offsetX + 26, this.getY() - offsetY - 78, this.getX() - offsetX + 76, this.getY() - offsetY - 78);
         drawLabel(g, GameCanvas.strings[51], this.getX() - offsetX + 26, this.getY() - offsetY - 91);
      }
   }

   /**
    * Draws animation 35 at each point that updateArc computed; nothing is drawn when the arc is
    * shorter than 10.
    */
   private void drawArcShots(Graphics g, long gameTime, int offsetX, int offsetY) {
      for (int i = 0; i < this.arcPoints.length; ++i) {
         GameCanvas.landscapeSprite.drawAnimation(g, 35, gameTime, this.arcPoints[i][0] - offsetX, this.arcPoints[i][1] - offsetY, true);
      }
   }

   /**
    * Only subKind 19 draws, and only its hint: bracket corners around the box, a leader line and
    * label string 58.
    */
   private void drawSpecialSprite(Graphics g, int offsetX, int offsetY) {
      if (this.subKind == 19 && this.hintVisible) {
         int blink = (int)(System.currentTimeMillis() / 100L) % 3;
         g.setColor(-12990985);
         if (blink == 0) {
            drawFrame(g, this.getLeft() - offsetX, this.getTop() - offsetY, this.getWidth(), this.getHeight(), 2, 4);
         }

         g.drawLine(this.getLeft() - offsetX + 22, this.getTop() - offsetY, this.getLeft() - offsetX + 22 + 5, this.getTop() - offsetY - 3);
         g.drawLine(this.getLeft() - offsetX + 22 + 5, this.getTop() - offsetY - 3, this.getLeft() - offsetX + 22 + 22 + 5 + 40, this.getTop() - offsetY - 3);
         drawLabel(g, GameCanvas.strings[58], this.getLeft() - offsetX + 22 + 5, this.getTop() - offsetY - 3 - 10);
      }

   }

   private void drawBomb(Graphics g, long gameTime, int offsetX, int offsetY) {
      GameCanvas.landscapeSprite.drawAnimation(g, 0, gameTime, this.getX() - offsetX, this.getY() - offsetY, true);
   }

   /**
    * SubKind 24 is drawn only for sprite variant 2, and 25 uses frame 14 or 21 for variants 0 and
    * 1. SubKind 26 animates during a cutscene and otherwise shows frame 1.
    */
   private void drawCallSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      switch (this.subKind) {
         case 24:
            switch (GameCanvas.spriteVariant) {
               case 0:
               case 1:
                  break;
               case 2:
                  GameCanvas.landscapeSprite.drawFrame(g, 14, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
                  break;
            }
            break;
         case 25:
            switch (GameCanvas.spriteVariant) {
               case 0:
                  GameCanvas.landscapeSprite.drawFrame(g, 14, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
                  break;
               case 1:
                  GameCanvas.landscapeSprite.drawFrame(g, 21, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
            }
            break;
         case 26:
            if (Game.inCutscene) {
               GameCanvas.landscapeSprite.drawAnimation(g, 0, gameTime, this.getX() - offsetX, this.getY() - offsetY, true);
            } else {
               GameCanvas.landscapeSprite.drawFrame(g, 1, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
            }
      }

   }

   /**
    * Variant 0 draws nothing. Variants 1 and 2 play animation 41 while key slot 12 or 4 is held,
    * and otherwise show frame 8.
    */
   private void drawWaitSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      switch (GameCanvas.spriteVariant) {
         case 0:
            break;
         case 1:
            if (GameCanvas.keyHeld[12] || GameCanvas.keyHeld[4]) {
               GameCanvas.landscapeSprite.drawAnimation(g, 41, gameTime, this.getX() - offsetX, this.getY() - offsetY, true);
               return;
            }

            GameCanvas.landscapeSprite.drawFrame(g, 8, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
            break;
         case 2:
            if (GameCanvas.keyHeld[12] || GameCanvas.keyHeld[4]) {
               GameCanvas.landscapeSprite.drawAnimation(g, 41, gameTime, this.getX() - offsetX, this.getY() - offsetY, true);
               return;
            }

            GameCanvas.landscapeSprite.drawFrame(g, 8, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
      }

   }

   /**
    * Draws only the corners of a rectangle: at each corner, a horizontal stroke cornerWidth long
    * and a vertical stroke cornerHeight long. For width 37 and cornerWidth 6 the top edge gets
    * x..x+6 and x+31..x+37.
    */
   public static void drawFrame(Graphics g, int x, int y, int width, int height, int cornerWidth, int cornerHeight) {
      g.drawLine(x, y, x + cornerWidth, y);
      g.drawLine(x + width - cornerWidth, y, x + width, y);
      g.drawLine(x, y + height, x + cornerWidth, y + height);
      g.drawLine(x + width - cornerWidth, y + height, x + width, y + height);
      g.drawLine(x, y, x, y + cornerHeight);
      g.drawLine(x, y + height - cornerHeight, x, y + height);
      g.drawLine(x + width, y, x + width, y + cornerHeight);
      g.drawLine(x + width, y + height - cornerHeight, x + width, y + height);
   }

   /**
    * Resets the view clip first, then passes anchor 20, the MIDP value of
    * Graphics.TOP|Graphics.LEFT, so (x, y) is the top-left of the text.
    */
   public static void drawLabel(Graphics g, String str, int x, int y) {
      g.setClip(0, Game.viewY, 240, Game.viewHeight);
      GameCanvas.font.drawString(g, str, x, y, 20);
   }

   /**
    * SubKind 21 shows frame 3 or 5 for sprite variants 1 and 2, and nothing for variant 0. SubKind
    * 22 shows frame 7 for variants 0 and 2 and frame 8 otherwise, and 23 always shows frame 28.
    */
   private void drawTaunt(Graphics g, int offsetX, int offsetY) {
      switch (this.subKind) {
         case 21:
            switch (GameCanvas.spriteVariant) {
               case 0:
                  break;
               case 1:
                  GameCanvas.landscapeSprite.drawFrame(g, 3, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
                  break;
               case 2:
                  GameCanvas.landscapeSprite.drawFrame(g, 5, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
            }
            break;
         case 22:
            switch (GameCanvas.spriteVariant) {
               case 0:
               case 2:
                  GameCanvas.landscapeSprite.drawFrame(g, 7, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
                  break;
               default:
                  GameCanvas.landscapeSprite.drawFrame(g, 8, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
            }
            break;
         case 23:
            GameCanvas.landscapeSprite.drawFrame(g, 28, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
      }

   }

   /**
    * Sprites face the other way from the facing code, so flip is its complement. Animation 23 adds
    * a marker 7 pixels above the box. In draw mode 0, a non-looping animation stores its frame in
    * animStep, which updateAi reads as the attack's hit window, and a return of -1 sets animDone,
    * which ends the attack state.
    */
   private void drawBattleSprite(Graphics g, long gameTime, int offsetX, int offsetY) {
      byte flip = (byte)((this.facing + 1) % 2);
      long elapsed = gameTime - this.animTime;
      PackedSprite sprite = this.attackSprite();
      if (this.animId == 23) {
         GameCanvas.spriteLandscape.drawAnimation(g, 2, elapsed, this.getX() - offsetX, this.getTop() - offsetY - 7, false);
      }

      switch (this.drawMode) {
         case 0:
            if (this.animLoop) {
               sprite.drawAnimated(g, this.animFrame, elapsed, this.getX() - offsetX, this.getY() - offsetY, flip, this.animLoop);
            } else {
               this.animStep = sprite.drawAnimated(g, this.animFrame, elapsed, this.getX() - offsetX, this.getY() - offsetY, flip, this.animLoop);
               if (this.animStep == -1) {
                  this.animDone = true;
               }
            }
            break;
         case 1:
            sprite.drawFrame(g, this.animFrame, this.getX() - offsetX, this.getY() - offsetY, flip);
            break;
         case 2:
            sprite.drawIfVisible(g, this.animFrame, this.getX() - offsetX, this.getY() - offsetY, flip);
      }

   }

   /**
    * Returns null for any subKind other than 43–46, so only battle units may call it.
    */
   private PackedSprite attackSprite() {
      switch (this.subKind) {
         case 43:
         case 44:
            return GameCanvas.spriteEnemy;
         case 45:
         case 46:
            return GameCanvas.spriteDrako;
         default:
            return null;
      }
   }

   /**
    * Reads a type byte and x,y ints; the subKind is 31 plus type, so type 1 gives the 50-health
    * pickup and types 2–5 the slot pickups. Like every reader here, it prints the error and
    * returns null on any read failure, so callers must check for null.
    */
   public static Unit readHint(DataInputStream stream) {
      try {
         byte type = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.startHint((byte)(31 + type), x, y);
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Layout: type byte, one skipped byte, then x,y; the subKind is 21 plus type.
    */
   public static Unit readTaunt(DataInputStream stream) {
      try {
         byte type = stream.readByte();
         stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.startTaunt((byte)(21 + type), x, y);
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Layout: type byte, then x,y; the subKind is 24 plus type.
    */
   public static Unit readCall(DataInputStream stream) {
      try {
         byte type = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.startCall((byte)(24 + type), x, y);
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Layout: radius byte, one skipped int, then x,y.
    */
   public static Unit readBomb(DataInputStream stream) {
      try {
         byte radius = stream.readByte();
         stream.readInt();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.startBomb(radius, x, y);
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Layout: type byte, then x,y; the subKind is 15 plus type, and startSpecial advances the
    * static counters for 15 and 16.
    */
   public static Unit readSpecial(DataInputStream stream) {
      try {
         byte type = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.startSpecial((byte)(15 + type), x, y);
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Layout: type and style bytes, then x,y; the subKind is 10 plus type, and the hint starts
    * visible.
    */
   public static Unit readStand(DataInputStream stream) {
      try {
         byte type = stream.readByte();
         byte style = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.startStand((byte)(10 + type), style, x, y);
         unit.hintVisible = true;
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Layout: type and drop bytes, then x,y. The subKind is 13 plus type, so type 0 gives 99 ticks
    * and type 1 gives 3; the variant is 31 plus drop.
    */
   public static Unit readStrike(DataInputStream stream) {
      try {
         byte type = stream.readByte();
         byte drop = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.startStrike((byte)(13 + type), (byte)(31 + drop), x, y);
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Layout: a skipped byte, x and y, then three skipped bytes. The unit always gets kind 50 and a
    * 20x20 box.
    */
   public static Unit readBoss(DataInputStream stream) {
      Unit unit = new Unit();
      try {
         stream.readByte();
         unit.setX(stream.readInt());
         unit.setY(stream.readInt());
         stream.readByte();
         stream.readByte();
         unit.hitWidth = 20;
         unit.hitHeight = 20;
         stream.readByte();
         unit.kind = 50;
         unit.isActive = true;
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Box sizes come from signed bytes, so a size above 127 would read as negative. The block
    * starts resting in animation 0 with no slide speed.
    */
   public static Unit readPounce(DataInputStream stream) {
      Unit unit = new Unit();
      try {
         stream.readByte();
         unit.setX(stream.readInt());
         unit.setY(stream.readInt());
         unit.hitWidth = stream.readByte();
         unit.hitHeight = stream.readByte();
         stream.readByte();
         unit.kind = 55;
         unit.isActive = true;
         unit.setAnimation((byte)0, Game.currentTime());
         unit.moveDelta = 0;
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Same layout as readPounce, but with kind 52 and no animation setup.
    */
   public static Unit readSweep(DataInputStream stream) {
      Unit unit = new Unit();
      try {
         stream.readByte();
         unit.setX(stream.readInt());
         unit.setY(stream.readInt());
         unit.hitWidth = stream.readByte();
         unit.hitHeight = stream.readByte();
         stream.readByte();
         unit.kind = 52;
         unit.isActive = true;
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Same layout as readStrike; the subKind is 37 plus type.
    */
   public static Unit readDash(DataInputStream stream) {
      try {
         byte type = stream.readByte();
         byte drop = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.startDash((byte)(37 + type), (byte)(31 + drop), x, y);
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Same layout as readStrike; the subKind is 39 plus type.
    */
   public static Unit readSwing(DataInputStream stream) {
      try {
         byte type = stream.readByte();
         byte drop = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.startSwing((byte)(39 + type), (byte)(31 + drop), x, y);
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Same layout as readStrike; the subKind is 41 plus type.
    */
   public static Unit readRetreat(DataInputStream stream) {
      try {
         byte type = stream.readByte();
         byte drop = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.startRetreat((byte)(41 + type), (byte)(31 + drop), x, y);
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * subKind and variant arrive as ints and are cut to a byte, so only their low 8 bits survive.
    */
   public static Unit readAttack(DataInputStream stream) {
      Unit unit = new Unit();
      try {
         stream.readByte();
         unit.setX(stream.readInt());
         unit.setY(stream.readInt());
         unit.hitWidth = stream.readByte();
         unit.hitHeight = stream.readByte();
         stream.readByte();
         stream.readByte();
         unit.subKind = (byte)stream.readInt();
         stream.readByte();
         unit.variant = (byte)stream.readInt();
         unit.kind = 54;
         unit.isActive = true;
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Same layout as readAlert, minus nothing; kind 56 uses subKind to pick animation 49 plus
    * subKind.
    */
   public static Unit readSplash(DataInputStream stream) {
      Unit unit = new Unit();
      try {
         stream.readByte();
         unit.setX(stream.readInt());
         unit.setY(stream.readInt());
         unit.hitWidth = stream.readByte();
         unit.hitHeight = stream.readByte();
         stream.readByte();
         stream.readByte();
         unit.subKind = (byte)stream.readInt();
         unit.kind = 56;
         unit.isActive = true;
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Same layout as readWarning; only the kind differs, 51 here and 53 there, which changes the
    * animation drawAlertSprite picks.
    */
   public static Unit readAlert(DataInputStream stream) {
      Unit unit = new Unit();
      try {
         stream.readByte();
         unit.setX(stream.readInt());
         unit.setY(stream.readInt());
         unit.hitWidth = stream.readByte();
         unit.hitHeight = stream.readByte();
         stream.readByte();
         stream.readByte();
         unit.subKind = (byte)stream.readInt();
         unit.kind = 51;
         unit.isActive = true;
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   public static Unit readWarning(DataInputStream stream) {
      Unit unit = new Unit();
      try {
         stream.readByte();
         unit.setX(stream.readInt());
         unit.setY(stream.readInt());
         unit.hitWidth = stream.readByte();
         unit.hitHeight = stream.readByte();
         stream.readByte();
         stream.readByte();
         unit.subKind = (byte)stream.readInt();
         unit.kind = 53;
         unit.isActive = true;
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Layout: type and radius bytes, then x,y; the subKind is 29 plus type.
    */
   public static Unit readSummon(DataInputStream stream) {
      try {
         byte type = stream.readByte();
         byte radius = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.startSummon((byte)(29 + type), radius, x, y);
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Both angles are stored negated, and the second value is a sweep added to the start: 30 and 90
    * give a start of -30 and an end of -120. The length is cut to a byte, so values above 127
    * wrap.
    */
   public static Unit readArc(DataInputStream stream) {
      try {
         int startAngle = -stream.readInt();
         int endAngle = -stream.readInt() + startAngle;
         int duration = stream.readInt();
         int length = stream.readInt();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.startArc(startAngle, endAngle, duration, (byte)length, x, y);
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Layout: x, y, a count byte, then count x,y pairs. The spawn position becomes waypoint 0, so a
    * count of 2 gives three waypoints. startWait must run before allocWaypoints because it clears
    * the waypoint array.
    */
   public static Unit readWait(DataInputStream stream) {
      try {
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.startWait(x, y);
         byte count = stream.readByte();
         unit.allocWaypoints((byte)(count + 1));
         unit.setWaypoint(x, y, 0);
         int index = 1;
         for (; count > 0; count--) {
            unit.setWaypoint(stream.readInt(), stream.readInt(), index);
            index++;
         }
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Layout: type, tier, drop, a skipped byte and facing, then reserved, timeout, x and y ints,
    * then the waypoints as in readWait. The subKind is 43 plus type and the variant is 31 plus
    * drop, and the unit starts in idle animation 22.
    */
   public static Unit readBattle(DataInputStream stream) {
      try {
         byte type = stream.readByte();
         byte tier = stream.readByte();
         byte drop = stream.readByte();
         stream.readByte();
         byte facing = stream.readByte();
         int reserved = stream.readInt();
         int timeout = stream.readInt();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.startBattle((byte)(43 + type), tier, (byte)(31 + drop), facing, reserved, timeout, x, y, (byte)22);
         byte count = stream.readByte();
         unit.allocWaypoints((byte)(count + 1));
         unit.setWaypoint(x, y, 0);
         int index = 1;
         for (; count > 0; count--) {
            unit.setWaypoint(stream.readInt(), stream.readInt(), index);
            index++;
         }
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Kind is read straight from the stream, and x,y are shifted into the 10-bit fixed-point scale.
    * The frame argument becomes animFrame, and ticks is set to 1.
    */
   public static Unit readAnimated(DataInputStream stream, int frame) {
      try {
         Unit unit = new Unit();
         unit.kind = stream.readByte();
         unit.posX = stream.readInt() << 10;
         unit.posY = stream.readInt() << 10;
         unit.hitWidth = stream.readByte();
         unit.hitHeight = stream.readByte();
         stream.skipBytes(2);
         unit.facing = (byte)stream.readInt();
         stream.skipBytes(1);
         unit.arcAngle = stream.readInt();
         stream.skipBytes(1);
         stream.readInt();
         unit.isActive = true;
         unit.ticks = 1;
         unit.animFrame = frame;
         return unit;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Frame index returned by the latest drawAnimated call in render, which the contact checks in
    * update read; it is -1 after a non-looping animation ends.
    */
   public int hitResult;
   /**
    * Fixed-point distance per update used by the sliding and falling states of updatePushBlock.
    */
   public int moveDelta = 0;
   /**
    * Hold times for getDelay by level band, in milliseconds.
    */
   public static final int[] delays = new int[]{800, 800, 300};
   /**
    * Bullet height offsets for updateSequence, indexed by pickIndex.
    */
   public static final byte[] bobOffsets = new byte[]{-48, -35};
   /**
    * This table and the two below have one entry per tier, 0–2.
    */
   public static final byte[] idleFrames = new byte[]{28, 29, 30};
   public static final byte[] runFrames = new byte[]{0, 1, 2};
   public static final byte[] hitFrames = new byte[]{12, 13, 14};
   /**
    * Indexed [pickIndex][tier], as are the two tables below.
    */
   public static final byte[][] attackFrames = new byte[][]{{6, 6, 6}, {6, 6, 6}};
   public static final byte[][] chargeFrames = new byte[][]{{18, 18, 18}, {18, 18, 18}};
   public static final byte[][] shootFrames = new byte[][]{{18, 18, 18}, {18, 18, 18}};
   /**
    * Indexed by Game.hero.mode in updateSequence, together with finishFrames.
    */
   public static final byte[] turnFrames = new byte[]{1, 10};
   public static final byte[] finishFrames = new byte[]{3, 11};
   /**
    * kind selects the behaviour, subKind refines it, and ticks is the hit count that canStrike and
    * addTicks use.
    */
   public byte kind, subKind, ticks;
   /**
    * For most kinds, the subKind of the pickup spawnDrop leaves; for kind 54 it selects the
    * animation and hit frames.
    */
   private byte variant;
   public byte radius;
   /**
    * Creation counters for subKinds 15 and 16 of startSpecial, copied into slotA and slotB below.
    */
   public static byte nextIdA;
   private byte slotA;
   public static byte nextIdB;
   private byte slotB;
   private int arcOriginX, arcOriginY;
   private int arcTargetX, arcTargetY;
   private short[][] arcPoints;
   /**
    * For kind 2, the current sweep angle; for battle units, the view direction, 0 or 180, matching
    * facing.
    */
   private int arcAngle;
   private int arcStartAngle;
   private int arcEndAngle;
   private int arcDuration;
   /**
    * Start time of the current arc sweep, reset at each reversal.
    */
   public long timestamp;
   private byte arcLength;
   public boolean hintVisible;
   /**
    * Direction of waypoint travel, +1 or -1.
    */
   private byte patrolStep;
   /**
    * Fixed-point y change per update for the lift; 0 when the lift is stopped.
    */
   private int verticalSpeed;
   private byte prevWaypoint;
   private byte waypointIndex;
   /**
    * Flat x,y pairs, with the spawn point at pair 0.
    */
   private int[] waypoints;
   private int xSpeed;
   private byte pickIndex;
   private byte tier;
   public byte facing;
   /**
    * Milliseconds animation 24 waits before rechecking sight.
    */
   private long timeout;
   /**
    * Shots fired in the current round of updateSequence; the round closes at 3.
    */
   private byte attackCount;
   /**
    * Set once a pickup has been applied, so that it fires only once.
    */
   private boolean actionDone;
   /**
    * Remaining plays of the overlay effect.
    */
   private byte lifetime;
   private int effectX;
   private int effectY;
   private long effectStart;
   private boolean effectActive;
   private byte effectKind;
   /**
    * Last missile the archer fired; the next shot waits until it is inactive.
    */
   public Missile arrow;
}
