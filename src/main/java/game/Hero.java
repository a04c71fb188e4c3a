/*
 * Runs the player character as a state machine keyed on the current animation id. updateState
 * refreshes the damage layer and the countdown, then updateAction advances whatever animation is
 * playing, moving the hero and choosing the next animation once render has set animDone. The
 * public handlers react to an action by starting a new animation. Several of them enter animation
 * 1 and record pendingInput, so dispatchPhase calls the same handler again on later updates. posX
 * and posY carry 10 fractional bits, so a speed of 500 is about half a pixel per update. Health,
 * lives, per-slot stamina and the countdown live here, while collision results, held keys and the
 * drawing sprite are shared static state in Game and GameCanvas.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The inherited posX, posY, prevPosY, animId, animFrame, animTime, animStep, animLoop, animDone
 * and drawMode are read and written directly. render sets animDone and animStep, and the update
 * methods consume them.
 */
public final class Hero extends Entity {

    /**
     * Health as seen on the previous updateState call. A drop since then selects layer 2 on the
     * shared sprite for that one frame.
     */
    private int lastHealth;
    /**
     * Unit of kind 55 found beside the hero by updateChase. updateGrab enters animation 42 only
     * while this is set. Case 42 of updateAction dereferences it whenever a direction key is held,
     * so it must stay non-null for that whole animation.
     */
    private Unit pushTarget;
    /**
     * Gates the end-of-shot transitions. fireProjectile and cases 10 and 43 of updateAction only
     * move on while this is true, and placeAt sets it again.
     */
    public boolean dirty = true;
    /**
     * Collision height per mode, read by getHeight. updateIdle also uses entry 0 (55) to test for
     * headroom before leaving mode 1.
     */
    public static final byte[] modeHeights = {55, 35};
    /**
     * Frame cells that updateGlide steps through as the glide advances. Reaching the last entry
     * (26) starts the positional half of the glide.
     */
    public static final int[] stageIndices = {0, 23, 24, 25, 26};
    /**
     * Vertical offset from getY() of the spawn point in fireProjectile, indexed by mode.
     */
    public static final byte[] muzzleOffsetY = {-37, -25};
    /**
     * 0xFFFFFF38 is -200 as an int. Animation 38 therefore drifts -200 units when facing 0 and
     * +200 when facing 1, the opposite sign to walkSpeeds.
     */
    public static final int[] backSpeeds = {0xFFFFFF38, 200};
    /**
     * Per-update horizontal steps indexed by facing, in posX units of 1/1024 pixel. 500 is about
     * 0.49 pixel, positive for facing 0 and negative for facing 1. lungeForward doubles them.
     */
    public static final int[] walkSpeeds = {500, -500};
    /**
     * 3125 units is about 3.05 pixels per update, used by animation 3 in the direction of facing.
     */
    public static final int[] crawlSpeeds = {3125, -3125};
    /**
     * 2500 units is about 2.44 pixels per update, used by animation 4 until it ends.
     */
    public static final int[] climbSpeeds = {2500, -2500};
    /**
     * The five-entry frame tables are indexed by comboStep and the two-entry ones by mode. The
     * two-row tables are indexed by mode, then comboStep.
     */
    public static final byte[] landFrames = {52, 54, 53, 62, 10};
    public static final byte[] crouchFrames = {3, 5, 4, 61, 2};
    public static final byte[] backHitFrames = {31, 32, 30, 26, 26};
    public static final byte[] aimFrames = {26, 40};
    public static final byte[][] idleFrames = {{29, 38, 37, 58, 39},
        {103, 45, 44, 59, 46}};
    public static final byte[][] fireFrames = {{26, 26, 26, 26, 26},
        {104, 104, 104, 104, 104}};
    public static final byte[] shotEndFrames = {39, 105};
    public static final byte[][] turnFrames = {{13, 24, 25, 71, 13},
        {19, 17, 18, 70, 16}};
    public static final byte[] grabFrames = {34, 41};
    public static final byte[] actionFrames = {10, 16};
    public static final byte[] hurtFrames = {100, 101};
    /**
     * The seven rows match the seven tilt bands chosen by pickFrame through frameIndex. Within
     * each table every row holds the same pair, so getOffsetX and getOffsetY vary only with mode
     * and facing.
     */
    public static final int[][] aimOffsetsNormal = {{15, -45}, {15, -45}, {15, -45}, {15, -45}, {15, -45}, {15, -45}, {15, -45}};
    public static final int[][] aimOffsetsAlt = {{15, -30}, {15, -30}, {15, -30}, {15, -30}, {15, -30}, {15, -30}, {15, -30}};
    /**
     * Stamina taken per shot by tryConsumeStamina for each slot. Slot 0 is never charged, because
     * that method returns true for it before reading this table.
     */
    public static final byte[] ammoCost = {1, 10, 1, 1, 1};
    /**
     * Tilt band 0 to 6 chosen by pickFrame, used to index the aim offset tables. updateGlide also
     * stores the current stage cell here while animation 21 runs.
     */
    private int frameIndex;
    /**
     * Aim angle, kept within -63..63 by adjustAngle. getDisplayAngle mirrors it for facing 1.
     */
    private int tilt;
    /**
     * Ammunition per weapon slot, five entries allocated once by initStamina. It is saved and
     * restored together with slotEnabled.
     */
    private int[] stamina;
    /**
     * Selected weapon slot, 0 to 4. It indexes stamina, slotEnabled, ammoCost and most of the
     * frame tables.
     */
    public byte comboStep;
    private boolean[] slotEnabled;
    /**
     * 0 moves toward larger x, since walkSpeeds[0] is positive; 1 moves toward smaller x. It is
     * also handed to the sprite draw calls.
     */
    private byte facing;
    /**
     * 0 or 1. It selects modeHeights, the frame-table rows and the aim offsets, and animations 7,
     * 8, 23, 24, 27 and 28 set it when they end.
     */
    public byte mode;
    public int health;
    /**
     * Starts at 1 in resetState; each time health reaches zero, changeLives removes one.
     */
    private byte lives;
    public boolean timerRunning;
    /**
     * Remaining countdown. It only shrinks in stopTimer; while the timer runs, tickTimer measures
     * against timerStart without changing it.
     */
    private long timeLeft;
    private long timerStart;
    /**
     * One-shot flag shared by updateWait and updateGlide. Each is preceded by code that clears it
     * before its animation starts.
     */
    private boolean phaseStarted = false;
    /**
     * Start and end pixel positions for glides and climbs. targetY also serves as the rise limit
     * for updateCharge.
     */
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    private int glideDuration;
    private long glideStart;
    private long glideTime;
    /**
     * Spin-jump state. jumpOriginY is a raw posY value with 10 fractional bits, and jumpSpeed
     * minus jumpStartSpeed gives the current offset from it.
     */
    private int jumpStartSpeed;
    private int jumpSpeed;
    private int jumpOriginY;
    private boolean rising;
    /**
     * Two-element output array handed to Game.arcPoint each time the aim changes.
     */
    public int[] lastPos = new int[2];
    /**
     * Set to -2307 or +2307 before animation 30, and passed each update to handleVertical as the
     * step.
     */
    private int verticalSpeed;
    /**
     * Sub-phase counter for updateCharge and updateDash. It is set to 0 before either animation
     * starts.
     */
    private byte subStep;
    /**
     * When true as animation 6 ends, updateAction enters aiming (animation 9) instead of idle,
     * then clears it.
     */
    private boolean aimQueued;
    /**
     * -1 means none. 0 to 4 selects which handler dispatchPhase re-runs while animation 1 plays.
     */
    private byte pendingInput;

    /**
     * resetState allocates the stamina and slot arrays, so every other method can assume both
     * exist from construction on.
     */
    public Hero() {
        resetState();
    }

    /**
     * Writes each of the five slots as a boolean followed by an int, 1 + 4 bytes, so 25 bytes in
     * all. readState must consume them in the same order. Any I/O error is printed and swallowed,
     * which can leave the stream partly written.
     */
    public final void writeState(DataOutputStream out) {
        try {
            for (int i = 0; i < slotEnabled.length; i++) {
                out.writeBoolean(slotEnabled[i]);
                out.writeInt(stamina[i]);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Mirror of writeState. A failure partway leaves the remaining slots at their previous values,
     * and the values read are stored without any range check.
     */
    public final void readState(DataInputStream in) {
        try {
            for (int i = 0; i < slotEnabled.length; i++) {
                slotEnabled[i] = in.readBoolean();
                stamina[i] = in.readInt();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Steps the tilt and clamps it; for example, 63 + 1 becomes 64, then 63. The aim frame is then
     * re-picked and lastPos recomputed, so the drawn pose and the aim point follow every step.
     */
    private final void adjustAngle(int delta) {
        tilt += delta;
        if (tilt > 63) {
            tilt = 63;
        }
        if (tilt < -63) {
            tilt = -63;
        }
        setAnimParams((byte) 1, getAnimPlayer().getFrameCell(0, pickFrame()), false);
        Game.arcPoint(getX() + getOffsetX(), getY() + getOffsetY(), 240, getDisplayAngle(), lastPos);
    }

    /**
     * Facing 1 mirrors the angle about the vertical; tilt 20 becomes 160. Facing 0, and any other
     * value, uses the tilt unchanged.
     */
    private int getDisplayAngle() {
        switch (facing) {
            default:
                return tilt;

            case 1: // '\001'
                return 180 - tilt;
        }
    }

    /**
     * During animations 42 and 45 this reports the side opposite to facing; facing 0 gives 1.
     * clampToBounds, moveHorizontal and case 45 use it, so in those animations the clamping and
     * probing happen on the back side.
     */
    public final byte getSide() {
        if (super.animId == 42 || super.animId == 45) {
            if (facing == 1) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return facing;
        }
    }

    /**
     * Only animation 9 counts as frozen; every other id returns false.
     */
    public final boolean isFrozen() {
        switch (super.animId) {
            case 9: // '\t'
                return true;
        }
        return false;
    }

    /**
     * Mode 0 reads the normal table (-45) and any other mode the alternate one (-30), at the
     * current tilt band.
     */
    public final int getOffsetY() {
        switch (mode) {
            case 0: // '\0'
                return aimOffsetsNormal[frameIndex][1];
        }
        return aimOffsetsAlt[frameIndex][1];
    }

    /**
     * Same choice of table as getOffsetY, with the x offset negated for facing 1; 15 becomes -15.
     */
    public final int getOffsetX() {
        switch (mode) {
            case 0: // '\0'
                if (facing == 1) {
                    return -aimOffsetsNormal[frameIndex][0];
                } else {
                    return aimOffsetsNormal[frameIndex][0];
                }
        }
        if (facing == 1) {
            return -aimOffsetsAlt[frameIndex][0];
        } else {
            return aimOffsetsAlt[frameIndex][0];
        }
    }

    /**
     * Converts pixels to fixed point: x = 100 gives posX 102400. Idle starts first; beginAction
     * does not read facing, so setting facing from the level afterwards is enough.
     */
    public final void placeAt(int x, int y) {
        super.posX = x << 10;
        super.posY = y << 10;
        beginAction(Game.currentTime());

        updateFacing();

        dirty = true;
    }

    /**
     * Levels 2, 3, 4 and 7 start the hero with facing 1; every other level index uses 0.
     */
    private final void updateFacing() {
        switch (GameCanvas.levelIndex) {
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 7: // '\007'
                facing = 1;
                return;
        }
        facing = 0;
    }

    /**
     * 51 pixels in animations 31, 34 and 42, otherwise 26. Half of this (25 or 13, via >> 1) is
     * how far the center sits from each edge in the clamping and snapping code.
     */
    public final int getWidth() {
        switch (super.animId) {
            case 31: // '\037'
            case 34: // '"'
            case 42: // '*'
                return 51;
        }
        return 26;
    }

    /**
     * 24 in the same three animations; otherwise it depends on mode, 55 for mode 0 and 35 for mode
     * 1.
     */
    public final int getHeight() {
        switch (super.animId) {
            case 31: // '\037'
            case 34: // '"'
            case 42: // '*'
                return 24;
        }
        return modeHeights[mode];
    }

    /**
     * Arrays are allocated only when null, so later resets refill the same arrays. With cheat flag
     * 3 set, every slot starts at 99 instead of 0.
     */
    private final void initStamina() {
        if (stamina == null) {
            stamina = new int[5];
        }
        if (slotEnabled == null) {
            slotEnabled = new boolean[5];
        }
        for (int i = 0; i < 5; i++) {
            stamina[i] = GameCanvas.cheatUnlocked[3] ? 99 : 0;
        }

    }

    /**
     * The order matters. initStamina must run before resetSlots, which reads slotEnabled.length.
     * mode and comboStep must be zeroed before beginAction indexes idleFrames[mode][comboStep].
     */
    public final void resetState() {
        pendingInput = -1;
        health = 50;
        lives = 1;
        tilt = 0;
        super.animDone = false;
        aimQueued = false;
        mode = 0;
        comboStep = 0;
        initStamina();
        resetTimer();
        resetSlots();
        beginAction(Game.currentTime());
    }

    /**
     * Stops the countdown and restores the full 10000, measured in the units returned by
     * Game.currentTime.
     */
    private void resetTimer() {
        timerRunning = false;
        timeLeft = 10000L;
    }

    /**
     * Ignored during animations 40 and 41, and entirely when cheat flag 1 is set. Example: health
     * 10 and amount -15 give -5, which resets the scroll and calls changeLives(-1). Health 10 and
     * amount -5 give 5; from animation 0, 2, 3 or 4 the hero then switches to animation 45 with
     * hurtFrames[mode].
     */
    public final void addHealth(int amount) {
        if (super.animId == 40 || super.animId == 41) {
            return;
        }
        if (!GameCanvas.cheatUnlocked[1]) {
            health += amount;
            if (health <= 0) {
                Game.scrollX = 0;
                Game.scrollY = 0;
                changeLives((byte) -1);
            } else if (amount < 0 && super.animId != 45) {
                switch (super.animId) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        setAnimation((byte) 45, Game.currentTime());
                        setAnimParams((byte) 0, hurtFrames[mode], false);
                        break;
                }
            }
            // The cap applies after the death branch as well. For example, 45 + 20 becomes 50.
            if (health > 50) {
                health = 50;
            }
        }
    }

    /**
     * With lives at 0 or below, it starts animation 40 once; a second call while 40 plays returns
     * early. Before that it stops a running countdown. If lives remain, a loss refills health to
     * 50.
     */
    private void changeLives(byte delta) {
        lives += delta;
        if (lives <= 0) {
            switch (super.animId) {
                case 40: // '('
                    return;
                default:
                    if (timerRunning) {
                        stopTimer(Game.currentTime());
                        // Returns the shared sprite to layer 0, the same call tickTimer makes when
                        // the countdown expires.
                        GameCanvas.introSprite.setLayer(0);
                    }
                    setAnimation((byte) 40, Game.currentTime());
                    setAnimParams((byte) 0, 27, false);
                    break;
            }
            return;
        }
        if (delta < 0) {
            health = 50;
        }
    }

    /**
     * Returns whether a shot may be fired. Slot 0 and cheat flag 3 always allow it. Otherwise
     * stamina must be positive, and it never goes below 0: slot 1 with 4 left costs 10, gives -6,
     * is stored as 0, and the shot is still allowed.
     */
    private boolean tryConsumeStamina() {
        if (GameCanvas.cheatUnlocked[3]) {
            return true;
        }
        switch (comboStep) {
            default:
                if (stamina[comboStep] > 0) {
                    stamina[comboStep] -= ammoCost[comboStep];
                    if (stamina[comboStep] <= 0) {
                        stamina[comboStep] = 0;
                    }
                    return true;
                }
                break;

            case 0: // '\0'
                return true;
        }
        return false;
    }

    /**
     * Cycles to the next enabled slot, wrapping after 4; from slot 2 with only 0 and 2 enabled it
     * visits 3, 4, then stops at 0. At least one slot must be enabled or the loop never ends.
     * resetSlots always enables slot 0.
     */
    private void advanceCombo() {
        do {
            comboStep = (byte) ((comboStep + 1) % 5);
        } while (!slotEnabled[comboStep]);
    }

    /**
     * slot must be 0 to 4, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public final void enableSlot(byte slot) {
        slotEnabled[slot] = true;
    }

    /**
     * Adds without any upper cap. A negative amount can take the slot below zero here, unlike in
     * tryConsumeStamina.
     */
    public final void addStamina(byte slot, int amount) {
        stamina[slot] += amount;
    }

    /**
     * Stamina of the currently selected slot. With cheat flag 3 it stays at 99, because
     * tryConsumeStamina never subtracts.
     */
    public final int getAmmo() {
        return stamina[comboStep];
    }

    /**
     * Does nothing when no time is left or the timer already runs, so timerStart is never moved
     * during a run.
     */
    private void startTimer(long time) {
        if (timeLeft <= 0L || timerRunning) {
            return;
        } else {
            timerStart = time;
            timerRunning = true;
            return;
        }
    }

    /**
     * Charges the time elapsed since timerStart against timeLeft. Started at 2000 and stopped at
     * 5000 with 10000 left, it leaves 7000.
     */
    public final void stopTimer(long time) {
        long elapsed = time - timerStart;
        timeLeft -= elapsed;
        timerRunning = false;
    }

    /**
     * Checks expiry without charging time. With 10000 left and a start at 5000, a tick at 16000
     * sees 11000 elapsed, zeroes timeLeft and stops. From idle the hero then plays animation 37.
     */
    private final void tickTimer(long time) {
        long elapsed = time - timerStart;
        if (timeLeft - elapsed <= 0L) {
            timeLeft = 0L;
            timerRunning = false;
            GameCanvas.introSprite.setLayer(0);
            if (super.animId == 0) {
                setAnimation((byte) 37, time);
                setAnimParams((byte) 0, 66, false);
            }
        }
    }

    /**
     * With cheat flag 2, every slot is enabled; otherwise only slot 0 is. Either way advanceCombo
     * always has a slot to stop at.
     */
    private void resetSlots() {
        int i = 0;
        do {
            if (i >= slotEnabled.length) {
                return;
            }
            if (GameCanvas.cheatUnlocked[2]) {
                slotEnabled[i] = true;
            } else {
                switch (i) {
                    default:
                        slotEnabled[i] = false;
                        break;

                    case 0: // '\0'
                        slotEnabled[i] = true;
                        break;
                }
            }
            i++;
        } while (true);
    }

    /**
     * The damage layer is chosen first, and an expiring countdown can then switch the layer back
     * to 0. The countdown keeps running while Game.frozen is set; only the animation logic is
     * skipped.
     */
    public final void updateState(long time) {
        if (lastHealth > health) {
            GameCanvas.introSprite.setLayer(2);
        } else {
            GameCanvas.introSprite.setLayer(0);
        }
        lastHealth = health;
        if (timerRunning) {
            tickTimer(time);
        }
        if (Game.frozen) {
            return;
        }
        updateAction(time);
    }

    /**
     * Flips between 0 and 1; (1 + 1) % 2 gives 0.
     */
    private final void toggleFacing() {
        facing = (byte) ((facing + 1) % 2);
    }

    /**
     * Sets animDone before starting idle. updateAction case 0 re-applies the idle frame whenever
     * animDone is true, which picks up any later change of mode or comboStep.
     */
    private final void beginAction(long time) {
        animDone = true;
        setAnimation((byte) 0, time);
        setAnimParams((byte) 0, idleFrames[mode][comboStep], true);
    }

    /**
     * Keeps the leading edge inside both the map and the 240-pixel view. On side 0 the right edge
     * may not pass width × cellWidth or viewLeft + 240, and the hero is re-centered half a width
     * inside. On side 1 the left edge may not go below 0 or below viewLeft.
     */
    private final void clampToBounds() {
        switch (getSide()) {
            case 0: // '\0'
                if (getRight() > GameCanvas.currentMap.width * GameCanvas.currentMap.cellWidth) {
                    setX(GameCanvas.currentMap.width * GameCanvas.currentMap.cellWidth - (getWidth() >> 1));
                }
                if (getRight() > Game.viewLeft() + 240) {
                    setX((Game.viewLeft() + 240) - (getWidth() >> 1));
                }
                break;

            case 1: // '\001'
                if (getLeft() < 0) {
                    setX(getWidth() >> 1);
                }
                if (getLeft() < Game.viewLeft() + 0) {
                    setX((Game.viewLeft() + 0) + (getWidth() >> 1));
                }
                break;
        }
    }

    /**
     * Applies a horizontal step, clamps it, then resolves collisions in priority order: a snap
     * target from Game, a blocker under the feet, a unit ahead at mid-height, a ledge snap, and
     * finally loss of ground. Each resolution returns, so at most one applies per call.
     */
    private final void moveHorizontal(int dx) {
        super.posX += dx;
        clampToBounds();
        // The probe point is the right edge on side 0, and 2 pixels beyond the left edge on side
        // 1.
        int aheadX = 0;
        switch (getSide()) {
            default:
                aheadX = getRight();
                break;

            case 1: // '\001'
                aheadX = getLeft() - 2;
                break;
        }
        // Snaps to the shared snapX. snapY is taken too, except when the target is of kind 14, 16,
        // 18 or 80, where the hero keeps its own height.
        if (Game.hasTarget()) {
            setX(Game.snapX);
            if (Game.target.kind != 14 && Game.target.kind != 16 && Game.target.kind != 18 && Game.target.kind != 80) {
                setY(Game.snapY);
            }
            return;
        }
        // A blocker in the 1×2 box just below the feet puts the hero at that blocker's edge and
        // restores the previous height. It also drops to idle and clears the held flags for keys
        // 11, 13, 2 and 3, so the next update sees none of them pressed.
        Entity entity = Game.findBlocker(getX(), getBottom() + 2, 1, 2);
        if (entity != null) {
            switch (getSide()) {
                default:
                    setX(entity.getRight());
                    break;

                case 1: // '\001'
                    setX(entity.getLeft());
                    break;
            }
            setY(getPrevY());
            beginAction(Game.currentTime());
            GameCanvas.keyHeld[11] = false;
            GameCanvas.keyHeld[13] = false;
            GameCanvas.keyHeld[2] = false;
            GameCanvas.keyHeld[3] = false;
            return;
        }
        // Probe box of 4×4 pixels ahead of the hero at mid-height.
        Unit unit = Game.findBlocker(aheadX, getTop() + (getHeight() >> 1) - 2, 4, 4);
        if (unit != null) {
            // Outside animation 3, a kind 13 unit stops the hero one pixel short of its edge, with
            // no further effect.
            if (unit.kind == 13 && super.animId != 3) {
                switch (facing) {
                    case 0: // '\0'
                        setX((unit.getLeft() - (getWidth() >> 1)) - 1);
                        break;

                    case 1: // '\001'
                        setX(unit.getRight() + (getWidth() >> 1) + 1);
                        break;

                    default:
                        return;
                }
                return;
            }
            // In animation 3, running into a unit of kind 13 or 80 starts animation 17 and hits
            // the unit. Any other contact only pushes the hero back to the unit's edge; a kind 13
            // unit is alerted first, and animation 42 skips the push-back.
            if ((unit.kind == 13 || unit.kind == 80) && super.animId == 3) {
                setAnimation((byte) 17, Game.currentTime());
                setAnimParams((byte) 0, 102, false);
                unit.hit(Game.currentTime());
            } else {
                if (unit.kind == 13) {
                    unit.alert(Game.currentTime());
                }
                if (super.animId != 42) {
                    switch (facing) {
                        default:
                            setX(unit.getLeft() - (getWidth() >> 1));
                            break;

                        case 1: // '\001'
                            setX(unit.getRight() + (getWidth() >> 1));
                            break;
                    }
                }
                return;
            }
        }
        if (Game.hasLedge()) {
            setX(Game.snapX);
            setY(Game.snapY);
            return;
        }
        // With no ground below, the hero takes the snap position, goes idle and drops the held
        // direction keys, as in the blocker case above.
        if (!Game.onGround()) {
            setX(Game.snapX);
            setY(Game.snapY);
            beginAction(Game.currentTime());
            GameCanvas.keyHeld[11] = false;
            GameCanvas.keyHeld[13] = false;
            GameCanvas.keyHeld[2] = false;
            GameCanvas.keyHeld[3] = false;
            return;
        }
    }

    /**
     * Adds dy to posY and acts only in animation 30; in every other animation it just moves. While
     * rising (dy < 0) it looks for a grip at the top center, 10 pixels left and 10 pixels right.
     * Each test that passes snaps the hero and starts animation 27, so when several pass, the last
     * one sets the final position.
     */
    private final void handleVertical(int dy) {
        super.posY += dy;
        switch (super.animId) {
            case 30: // '\036'
                if (dy < 0) {
                    // A grip needs one of flags 1, 2 or 3 on layer 0, or flag 3 on layer 1, at the
                    // head. There must also be no flag 4 on layer 1 16 pixels above. The hero is
                    // aligned to the top of that tile row.
                    if ((Game.tileFlag(getX(), getTop(), 0, (byte) 1) || Game.tileFlag(getX(), getTop(), 0, (byte) 2) || Game.tileFlag(getX(), getTop(), 0, (byte) 3) || Game.tileFlag(getX(), getTop(), 1, (byte) 3)) && !Game.tileFlag(getX(), getTop() - 16, 1, (byte) 4)) {
                        setY(Game.rowIndex(getTop(), GameCanvas.currentMap.cellHeight) * GameCanvas.currentMap.cellHeight);
                        setAnimation((byte) 27, Game.currentTime());
                        setAnimParams((byte) 0, 8, false);
                    }
                    if ((Game.tileFlag((getLeft() - 10), getTop(), 0, (byte) 1) || Game.tileFlag((getLeft() - 10), getTop(), 0, (byte) 2) || Game.tileFlag((getLeft() - 10), getTop(), 0, (byte) 3) || Game.tileFlag((getLeft() - 10), getTop(), 1, (byte) 3)) && !Game.tileFlag(getX(), getTop() - 16, 1, (byte) 4)) {
                        int rowY = Game.rowIndex(getTop(), GameCanvas.currentMap.cellHeight) * GameCanvas.currentMap.cellHeight;
                        int cellX = Game.cellIndex((getLeft() - 10), GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth;
                        // The side grips are refused when the layer-0 tile one tileOffset above
                        // the row in that column is 12. Otherwise both x and y snap to the cell.
                        if (Game.tileAt(cellX, (rowY - Game.tileOffset), 0) != 12) {
                            setY(rowY);
                            setX(cellX);
                            setAnimation((byte) 27, Game.currentTime());
                            setAnimParams((byte) 0, 8, false);
                        }
                    }
                    if (Game.tileFlag((getRight() + 10), getTop(), 0, (byte) 1) || Game.tileFlag((getRight() + 10), getTop(), 0, (byte) 2) || Game.tileFlag((getRight() + 10), getTop(), 0, (byte) 3) || Game.tileFlag((getRight() + 10), getTop(), 1, (byte) 3)) {
                        if (!Game.tileFlag(getX(), getTop() - 16, 1, (byte) 4)) {
                            int rowY = Game.rowIndex(getTop(), GameCanvas.currentMap.cellHeight) * GameCanvas.currentMap.cellHeight;
                            int cellX = Game.cellIndex((getRight() + 10), GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth;
                            if (Game.tileAt(cellX, (rowY - Game.tileOffset), 0) != 12) {
                                setY(rowY);
                                setX(cellX);
                                setAnimation((byte) 27, Game.currentTime());
                                setAnimParams((byte) 0, 8, false);
                            }
                        }
                    }
                    break;
                }
                // While descending, flag 1 or 2 at the feet ends the move on that row and starts
                // animation 27 with frame 63.
                if (Game.tileFlag(getX(), getY(), 0, (byte) 1) || Game.tileFlag(getX(), getY(), 0, (byte) 2)) {
                    setY(Game.rowIndex(getY(), GameCanvas.currentMap.cellHeight) * GameCanvas.currentMap.cellHeight);
                    setAnimation((byte) 27, Game.currentTime());
                    setAnimParams((byte) 0, 63, false);
                    return;
                }
                break;
        }
    }

    /**
     * True when key 2 or 13 is held while facing 0, or key 3 or 11 while facing 1. Once 2 or 13 is
     * held, the second pair is not checked.
     */
    private final boolean isBlocked() {
        if (GameCanvas.keyHeld[2] || GameCanvas.keyHeld[13]) {
            if (facing == 0) {
                return true;
            }
        } else if ((GameCanvas.keyHeld[3] || GameCanvas.keyHeld[11]) && facing == 1) {
            return true;
        }
        return false;
    }

    /**
     * The launch speed is (12304 × cosOf(tilt)) >> 10 horizontally and likewise with sinOf
     * vertically, since * binds before >>. For facing 1 both horizontal values are negated. A
     * facing other than 0 or 1 spawns nothing.
     */
    private final void fireProjectile(long time) {
        int vx = 12304 * Game.cosOf(tilt) >> 10;
        int vy = 12304 * Game.sinOf(tilt) >> 10;
        switch (facing) {
            default:
                break;

            case 0: // '\0'
                // Slot 4 fires a beam with a fixed horizontal speed of 4614 and only the vertical
                // speed taken from the tilt. Other slots spawn an effect with both components.
                if (comboStep == 4) {
                    GameCanvas.game.spawnBeam(getRight(), getY() + muzzleOffsetY[mode], 4614, vy);
                } else {
                    GameCanvas.game.spawnEffect(getRight(), getY() + muzzleOffsetY[mode], vx, vy, (byte) 0);
                }
                break;

            case 1: // '\001'
                if (comboStep == 4) {
                    GameCanvas.game.spawnBeam(getLeft(), getY() + muzzleOffsetY[mode], -4614, vy);
                } else {
                    GameCanvas.game.spawnEffect(getLeft(), getY() + muzzleOffsetY[mode], -vx, vy, (byte) 0);
                }
                break;
        }
        // While dirty is set, the shot is followed by animation 43, which case 43 then turns into
        // the end-of-shot pose.
        if (dirty) {
            setAnimation((byte) 43, time);
            setAnimParams((byte) 0, idleFrames[mode][comboStep], true);
        }
        return;
    }

    /**
     * Advances the current animation by one update. Most cases wait for animDone, which render
     * sets when a non-looping animation finishes, and then choose the next animation. A few cases
     * move the hero on every update instead.
     */
    private final void updateAction(long time) {
        switch (super.animId) {
            default:
                break;

            // Re-applies the idle frame each time animDone is set, so a change of mode or
            // comboStep shows without restarting idle.
            case 0: // '\0'
                if (animDone) {
                    setAnimParams((byte) 0, idleFrames[mode][comboStep], true);
                }
                break;

            // Holding state: each update re-runs the handler chosen by pendingInput. That
            // handler's case 1 branch picks the follow-up animation and resets pendingInput to -1.
            case 1: // '\001'
                dispatchPhase(time);
                break;

            // Moves 500 units per update until the animation ends. It then continues into
            // animation 3 if the key matching facing is still held, otherwise goes idle.
            case 2: // '\002'
                if (animDone) {
                    if (isBlocked()) {
                        setAnimation((byte) 3, time);
                        setAnimParams((byte) 0, 0, true);
                    } else {
                        beginAction(time);
                    }
                } else {
                    moveHorizontal(walkSpeeds[facing]);
                }
                break;

            // Keeps moving while no opposite key is held. Keys 11 or 3 when facing 0, or 13 or 2
            // when facing 1, start the turn animation 15 instead.
            case 3: // '\003'
                switch (facing) {
                    case 0: // '\0'
                        if (GameCanvas.keyHeld[11] || GameCanvas.keyHeld[3]) {
                            setAnimation((byte) 15, time);
                            setAnimParams((byte) 0, turnFrames[mode][comboStep], false);
                        } else {
                            moveHorizontal(crawlSpeeds[facing]);
                        }
                        break;

                    case 1: // '\001'
                        if (GameCanvas.keyHeld[13] || GameCanvas.keyHeld[2]) {
                            setAnimation((byte) 15, time);
                            setAnimParams((byte) 0, turnFrames[mode][comboStep], false);
                        } else {
                            moveHorizontal(crawlSpeeds[facing]);
                        }
                        break;
                }
                break;

            // On each finish, animation 4 restarts as long as the key matching facing is held.
            // Until then it moves 2500 units per update.
            case 4: // '\004'
                if (animDone) {
                    if ((GameCanvas.keyHeld[11] || GameCanvas.keyHeld[3]) && facing == 1) {
                        setAnimation((byte) 4, time);
                        setAnimParams((byte) 0, 9, false);
                    } else if ((GameCanvas.keyHeld[13] || GameCanvas.keyHeld[2]) && facing == 0) {
                        setAnimation((byte) 4, time);
                        setAnimParams((byte) 0, 9, false);
                    } else {
                        beginAction(time);
                    }
                    break;
                }
                moveHorizontal(climbSpeeds[facing]);
                break;

            // Animation 5 comes from updateChase with pendingInput set to 4. Moving on to
            // animation 1 makes updateChase run its knock-back branch.
            case 5: // '\005'
                if (animDone) {
                    setAnimation((byte) 1, time);
                    setAnimParams((byte) 1, getAnimPlayer().getFrameCell(2, actionFrames[mode]), false);
                    break;
                }
                break;

            // The common return path: when it ends, the hero either enters aiming, if one was
            // queued, or goes idle.
            case 6: // '\006'
                if (animDone) {
                    if (aimQueued) {
                        setAnimation((byte) 9, time);
                        setAnimParams((byte) 1, getAnimPlayer().getFrameCell(0, pickFrame()), false);
                        Game.arcPoint(getX() + getOffsetX(), getY() + getOffsetY(), 240, getDisplayAngle(), lastPos);
                        aimQueued = false;
                    } else {
                        beginAction(time);
                    }
                }
                break;

            // Animations 7 and 8 finish a mode change, to 0 and 1 respectively, before idling.
            case 7: // '\007'
                if (animDone) {
                    mode = 0;
                    beginAction(time);
                }
                break;

            case 8: // '\b'
                if (animDone) {
                    mode = 1;
                    beginAction(time);
                }
                break;

            case 9: // '\t'
            case 39: // '\''
                break;

            // Fires only after the firing animation has finished, and only while dirty.
            case 10: // '\n'
                if (animDone && dirty) {
                    fireProjectile(time);
                }
                break;

            // Animation 43 switches to 44 when dirty. Execution then falls into the checks for 44
            // and 11, so a finished animation returns to idle within the same call.
            case 43: // '+'
                if (dirty) {
                    setAnimParams((byte) 0, shotEndFrames[mode], false);
                    setAnimation((byte) 44, time);
                }
                // fall through
            case 44: // ','
                if (animDone) {
                    beginAction(time);
                }
                // fall through
            case 11: // '\013'
                if (animDone) {
                    beginAction(time);
                }
                break;

            // When the turn ends, facing flips and the direction key for the new facing is
            // checked. If it is held, walking starts: animation 2 in mode 0, animation 4 in mode
            // 1. Otherwise the hero idles.
            case 15: // '\017'
                if (animDone) {
                    toggleFacing();
                    if ((GameCanvas.keyHeld[11] || GameCanvas.keyHeld[3]) && facing == 1) {
                        switch (mode) {
                            case 0: // '\0'
                                setAnimation((byte) 2, time);
                                setAnimParams((byte) 0, 1, false);
                                break;

                            case 1: // '\001'
                                setAnimation((byte) 4, time);
                                setAnimParams((byte) 0, 9, false);
                                break;
                        }
                    } else if ((GameCanvas.keyHeld[13] || GameCanvas.keyHeld[2]) && facing == 0) {
                        switch (mode) {
                            case 0: // '\0'
                                setAnimation((byte) 2, time);
                                setAnimParams((byte) 0, 1, false);
                                break;

                            case 1: // '\001'
                                setAnimation((byte) 4, time);
                                setAnimParams((byte) 0, 9, false);
                                break;
                        }
                    } else {
                        beginAction(time);
                    }
                }
                break;

            case 16: // '\020'
                if (animDone) {
                    beginAction(time);
                }
                break;

            // Slides 250 units (about 0.24 pixel) per update in the facing direction, with no
            // collision checks, until the animation ends.
            case 17: // '\021'
                if (animDone) {
                    beginAction(time);
                } else {
                    switch (facing) {
                        case 0: // '\0'
                            super.posX += 250;
                            break;

                        case 1: // '\001'
                            super.posX -= 250;
                            break;
                    }
                }
                break;

            case 18: // '\022'
                if (animDone) {
                    setAnimation((byte) 19, time);
                    setAnimParams((byte) 1, getAnimPlayer().getFrameCell(4, 14), false);
                }
                break;

            case 20: // '\024'
                if (animDone) {
                    beginAction(time);
                }
                break;

            // Runs the two-stage glide set up by tryLedgeGrab. Once updateGlide flags it done, the
            // hero moves on to animation 22.
            case 21: // '\025'
                if (animDone) {
                    setAnimation((byte) 22, time);
                    setAnimParams((byte) 0, 7, false);
                } else {
                    updateGlide();
                }
                break;

            case 22: // '\026'
                break;

            case 23: // '\027'
                if (animDone) {
                    mode = 0;
                    beginAction(time);
                }
                break;

            // Runs updateWait every update until the animation ends, then resets mode to 0 and
            // idles.
            case 24: // '\030'
                if (animDone) {
                    mode = 0;
                    beginAction(time);
                } else {
                    updateWait(time);
                }
                break;

            // Aligns x to the cell edge plus tileOffset, then holds a static frame in animation
            // 29.
            case 25: // '\031'
                if (animDone) {
                    setX((Game.cellIndex(getX(), GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth) + Game.tileOffset);
                    setAnimation((byte) 29, time);
                    setAnimParams((byte) 1, getAnimPlayer().getFrameCell(0, 21), true);
                }
                break;

            // Like case 25, but first lowers the hero by the height of the frame cell it is about
            // to show.
            case 26: // '\032'
                if (animDone) {
                    setY(getY() + getAnimPlayer().frameHeight(getAnimPlayer().getFrameCell(3, 21)));
                    setX((Game.cellIndex(getX(), GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth) + Game.tileOffset);
                    setAnimation((byte) 29, time);
                    setAnimParams((byte) 1, getAnimPlayer().getFrameCell(3, 21), true);
                }
                break;

            case 27: // '\033'
            case 28: // '\034'
                if (animDone) {
                    mode = 0;
                    beginAction(time);
                }
                break;

            // verticalSpeed is -2307 when entered from updateIdle and +2307 when entered from
            // updateWalk.
            case 30: // '\036'
                handleVertical(verticalSpeed);
                break;

            case 32: // ' '
                updateCharge(time);
                break;

            case 33: // '!'
                updateDash(time);
                break;

            case 34: // '"'
                lungeForward();
                break;

            case 35: // '#'
                updateSpin(time);
                break;

            // Starts the countdown only if time remains and it is not already running, shows layer
            // 1, then plays animation 6 once.
            case 36: // '$'
                if (animDone) {
                    startTimer(time);
                    GameCanvas.introSprite.setLayer(1);
                    setAnimation((byte) 6, time);
                    setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                }
                break;

            case 37: // '%'
                if (animDone) {
                    setAnimation((byte) 6, time);
                    setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                }
                break;

            // Drifts by backSpeeds until the animation ends, then plays the landing frame for the
            // current slot in animation 7.
            case 38: // '&'
                if (animDone) {
                    setAnimation((byte) 7, time);
                    setAnimParams((byte) 0, landFrames[comboStep], false);
                } else {
                    moveHorizontal(backSpeeds[facing]);
                }
                break;

            case 40: // '('
                if (animDone) {
                    setAnimation((byte) 41, time);
                    setAnimParams((byte) 1, getAnimPlayer().getFrameCell(6, 27), false);
                }
                break;

            // Pushing: key 11 or 3 moves toward smaller x, key 13 or 2 toward larger x, and
            // pushTarget moves first. Result 0 means the hero follows. Result 2 releases the
            // target and idles. With no key held, a static frame is shown.
            case 42: // '*'
                if (GameCanvas.keyHeld[11] || GameCanvas.keyHeld[3]) {
                    setAnimParams((byte) 0, facing == 0 ? 96 : 95, true);
                    int result = pushTarget.tryMove(-500);
                    if (result == 0) {
                        int oldX = super.posX;
                        moveHorizontal(-500);
                        int newX = super.posX;
                        // If clamping or collision held the hero back, the difference is returned
                        // to the target. Example: asked for -500, the hero moved only -300, so
                        // tryMove(500 - 300) moves the target 200 back and both end 300 along.
                        if (newX - oldX != -500) {
                            pushTarget.tryMove(500 + newX - oldX);
                        }
                    } else if (result == 2) {
                        pushTarget = null;
                        setAnimation((byte) 0, time);
                        beginAction(time);
                    }
                } else if (GameCanvas.keyHeld[13] || GameCanvas.keyHeld[2]) {
                    setAnimParams((byte) 0, facing == 0 ? 95 : 96, true);
                    int result = pushTarget.tryMove(500);
                    if (result == 0) {
                        int oldX = super.posX;
                        moveHorizontal(500);
                        int newX = super.posX;
                        if (newX - oldX != 500) {
                            pushTarget.tryMove(-500 + newX - oldX);
                        }
                    } else if (result == 2) {
                        pushTarget = null;
                        setAnimation((byte) 0, time);
                        beginAction(time);
                    }
                } else {
                    setAnimParams((byte) 1, getAnimPlayer().getFrameCell(0, 95), false);
                }
                break;

            // In animation 45, getSide returns the side opposite to facing, so this step moves
            // backwards: facing 0 gives side 1 and -500 units.
            case 45: // '-'
                if (animDone) {
                    beginAction(time);
                } else {
                    moveHorizontal(walkSpeeds[getSide()]);
                }
                break;
        }
    }

    /**
     * Routes animation 1 back to the handler that started it. pendingInput -1 or any value outside
     * 0..4 does nothing.
     */
    private final void dispatchPhase(long time) {
        switch (pendingInput) {
            case 0: // '\0'
                updateIdle(time);
                break;

            case 1: // '\001'
                updateWalk(time);
                break;

            case 2: // '\002'
                updateJump(time);
                break;

            case 3: // '\003'
                updateCrouch(time);
                break;

            case 4: // '\004'
                updateChase(time);
                break;
        }
    }

    /**
     * Does nothing while Game.locked or Game.frozen is set. From idle in any mode other than 1, it
     * enters the animation 1 phase only when no unit stands just below the feet. In mode 1 it
     * leaves that mode when there is room for the taller mode-0 height.
     */
    public final void updateIdle(long time) {
        if (Game.locked || Game.frozen) {
            return;
        }
        switch (super.animId) {
            default:
                break;

            case 0: // '\0'
                switch (mode) {
                    default:
                        Unit unit = Game.findUnit(getX(), getY() + 2);
                        if (unit != null) {
                            break;
                        }
                        pendingInput = 0;
                        animDone = true;
                        setAnimation((byte) 1, time);
                        setAnimParams((byte) 1, getAnimPlayer().getFrameCell(2, actionFrames[mode]), false);
                        break;

                    case 1: // '\001'
                        if (Game.isOpen(getX(), getBottom() - modeHeights[0])) {
                            setAnimation((byte) 7, time);
                            setAnimParams((byte) 0, landFrames[comboStep], false);
                        }
                        break;
                }
                break;

            // The second pass, run during animation 1, tries in order: a wall grab, a flag 4 tile
            // above the head, a ledge reachable by gliding, a ledge reported by Game.ledgeAt, and
            // finally a plain spin jump. The first match wins.
            case 1: // '\001'
                // Game.ledgeAt fills only element 0, the height used as the climb target by
                // updateCharge.
                int ledge[] = new int[1];
                if (Game.isWallAt(getX(), getY()) && !Game.wallGrabDisabled) {
                    setAnimation((byte) 18, time);
                    setAnimParams((byte) 0, 14, false);
                    pendingInput = -1;
                } else if (Game.tileFlag(getX(), getTop(), 1, (byte) 4)) {
                    setAnimation((byte) 25, time);
                    setAnimParams((byte) 0, 20, false);
                    pendingInput = -1;
                } else {
                    if (!tryLedgeGrab(time, false)) {
                        if (Game.ledgeAt(getX(), getTop(), ledge)) {
                            subStep = 0;
                            targetY = ledge[0];
                            setAnimation((byte) 32, time);
                            setAnimParams((byte) 0, 2, false);
                        } else {
                            setAnimation((byte) 35, time);
                            setAnimParams((byte) 1, 24, false);
                            startSwing();
                        }
                    }
                    pendingInput = -1;
                }
                break;

            case 9: // '\t'
                adjustAngle(-1);
                break;

            case 19: // '\023'
                setAnimation((byte) 20, time);
                setAnimParams((byte) 0, 15, false);
                break;

            // Climbs onto the ledge: the hero moves one cell in the facing direction and 47 pixels
            // up, both at once. Animation 23 then plays in place and resets mode to 0.
            case 22: // '\026'
                if (animDone) {
                    switch (facing) {
                        default:
                            break;

                        case 0: // '\0'
                            startX = getX() + GameCanvas.currentMap.cellWidth;
                            break;

                        case 1: // '\001'
                            startX = getX() - GameCanvas.currentMap.cellWidth;
                            break;
                    }
                    startY = getY();
                    targetX = startX;
                    targetY = startY - 47;
                    setX(targetX);
                    setY(targetY);
                    setAnimation((byte) 23, time);
                    setAnimParams((byte) 0, 8, false);
                }
                break;

            // A negative step makes handleVertical take its upward grip checks while animation 30
            // plays.
            case 29: // '\035'
                setAnimation((byte) 30, time);
                setAnimParams((byte) 0, 21, true);
                verticalSpeed = -2307;
                break;
        }
    }

    /**
     * Looks for a flag 4 tile on layer 1 just below the feet, first under the center, then one
     * tileOffset beyond the leading edge. A match leaves the cell's x plus tileOffset in the
     * shared Game.snapX.
     */
    private final boolean findGrabTarget() {
        if (Game.tileFlag(getX(), getY() + Game.tileOffset, 1, (byte) 4)) {
            Game.snapX = (Game.cellIndex(getX(), GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth) + Game.tileOffset;
            return true;
        }
        switch (facing) {
            case 0: // '\0'
                if (Game.tileFlag(getRight() + Game.tileOffset, getY() + Game.tileOffset, 1, (byte) 4)) {
                    Game.snapX = (Game.cellIndex(getRight() + Game.tileOffset, GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth) + Game.tileOffset;
                    return true;
                }
                break;

            case 1: // '\001'
                if (Game.tileFlag(getLeft() - Game.tileOffset, getY() + Game.tileOffset, 1, (byte) 4)) {
                    Game.snapX = (Game.cellIndex(getLeft() - Game.tileOffset, GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth) + Game.tileOffset;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Acts only while Game.frozen is clear. From idle in mode 0 it starts animation 8, which
     * switches to mode 1 when it ends. In any other mode it enters the animation 1 phase with
     * pendingInput 1.
     */
    public final void updateWalk(long time) {
        if (Game.frozen) {
            return;
        }
        switch (super.animId) {
            default:
                break;

            case 0: // '\0'
                switch (mode) {
                    case 0: // '\0'
                        setAnimation((byte) 8, time);
                        setAnimParams((byte) 0, crouchFrames[comboStep], false);
                        break;

                    default:
                        pendingInput = 1;
                        animDone = true;
                        setAnimation((byte) 1, time);
                        setAnimParams((byte) 1, getAnimPlayer().getFrameCell(2, actionFrames[mode]), false);
                        break;
                }
                break;

            case 1: // '\001'
                // A grab target below or ahead takes priority: the hero snaps to it and starts
                // animation 26.
                if (findGrabTarget()) {
                    setX(Game.snapX);
                    setAnimation((byte) 26, time);
                    setAnimParams((byte) 0, 64, false);
                    pendingInput = -1;
                    break;
                }
                // When nothing at the feet carries flag 3 and there is no snap target, the hero
                // either starts animation 26 on a flag 4 tile 8 pixels lower or simply finishes in
                // animation 6. Otherwise it tries to hang from an edge.
                if (!Game.tileFlag(getX(), getY(), 0, (byte) 3) && !Game.tileFlag(getX(), getY(), 1, (byte) 3) && !Game.hasTarget()) {
                    if (Game.tileFlag(getX(), getY() + 8, 1, (byte) 4)) {
                        setAnimation((byte) 26, time);
                        setAnimParams((byte) 0, 64, false);
                    } else {
                        setAnimation((byte) 6, time);
                        setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                    }
                } else {
                    int hangX = 0;
                    int hangY;
                    boolean clear = true;
                    // Hanging from a target unit turns the hero around and places it 7 pixels
                    // outside the unit's far edge, 47 pixels below the unit's top. Facing 0
                    // becomes 1 at the unit's right edge plus 7.
                    if (Game.target != null) {
                        hangY = Game.target.getTop() + 47;
                        switch (facing) {
                            case 0: // '\0'
                                facing = 1;
                                hangX = Game.target.getRight() + 7;
                                break;

                            case 1: // '\001'
                                facing = 0;
                                hangX = Game.target.getLeft() - 7;
                                break;
                        }
                        int aboveY = hangY - GameCanvas.currentMap.cellHeight;
                        // The hang is cancelled when the cell above the hang point has flag 12, 2,
                        // 3 or 1 on either layer.
                        for (int layer = 0; layer < 2; layer++) {
                            if (Game.tileFlag(hangX, aboveY, layer, (byte) 12) || Game.tileFlag(hangX, aboveY, layer, (byte) 2) || Game.tileFlag(hangX, aboveY, layer, (byte) 3) || Game.tileFlag(hangX, aboveY, layer, (byte) 1)) {
                                clear = false;
                                break;
                            }
                        }

                    } else {
                        // Without a target, flag 0 or 13 on both layers in the cell to the left
                        // turns the hero to facing 0, and in the cell to the right turns it to
                        // facing 1. The switch below then derives hangX from facing alone.
                        if (Game.tileFlag(getX() - GameCanvas.currentMap.cellWidth, getY(), 0, (byte) 0) && Game.tileFlag(getX() - GameCanvas.currentMap.cellWidth, getY(), 1, (byte) 0) || Game.tileFlag(getX() - GameCanvas.currentMap.cellWidth, getY(), 0, (byte) 13) && Game.tileFlag(getX() - GameCanvas.currentMap.cellWidth, getY(), 1, (byte) 13)) {
                            hangX = (Game.cellIndex(getX(), GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth) + Game.tileOffset;
                            if (facing != 0) {
                                facing = (byte) ((facing + 1) % 2);
                            }
                        } else if (Game.tileFlag(getX() + GameCanvas.currentMap.cellWidth, getY(), 0, (byte) 0) && Game.tileFlag(getX() + GameCanvas.currentMap.cellWidth, getY(), 1, (byte) 0) || Game.tileFlag(getX() + GameCanvas.currentMap.cellWidth, getY(), 0, (byte) 13) && Game.tileFlag(getX() + GameCanvas.currentMap.cellWidth, getY(), 1, (byte) 13)) {
                            hangX = (Game.cellIndex(getX(), GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth) + GameCanvas.currentMap.cellWidth - 16 + 8;
                            if (facing != 1) {
                                facing = (byte) ((facing + 1) % 2);
                            }
                        }
                        hangY = (Game.rowIndex(getY(), GameCanvas.currentMap.cellHeight) * GameCanvas.currentMap.cellHeight) + 47;
                        // Facing 0 hangs 6 pixels left of the current cell and facing 1 6 pixels
                        // right of it, 47 pixels below the row top.
                        switch (facing) {
                            case 0: // '\0'
                                hangX = (Game.cellIndex(getX(), GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth) - 6;
                                break;

                            case 1: // '\001'
                                hangX = (Game.cellIndex(getX(), GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth) + GameCanvas.currentMap.cellWidth + 6;
                                break;
                        }
                    }
                    if (clear) {
                        setX(hangX);
                        setY(hangY);
                        setAnimation((byte) 22, time);
                        setAnimParams((byte) 0, 7, false);
                    }
                }
                pendingInput = -1;
                break;

            case 9: // '\t'
                adjustAngle(1);
                break;

            case 19: // '\023'
                setAnimation((byte) 20, time);
                setAnimParams((byte) 0, 15, false);
                break;

            // Leaves the hang by turning round and falling: animation 24 runs updateWait, so its
            // one-shot flag is cleared first.
            case 22: // '\026'
                if (animDone) {
                    phaseStarted = false;
                    setAnimation((byte) 24, time);
                    facing = (byte) ((facing + 1) % 2);
                    setAnimParams((byte) 1, getAnimPlayer().getFrameCell(1, 49), false);
                }
                break;

            // A positive step makes handleVertical take its downward landing check.
            case 29: // '\035'
                setAnimation((byte) 30, time);
                setAnimParams((byte) 0, 21, true);
                verticalSpeed = 2307;
                return;

            // Drops 22 pixels and starts animation 33, whose updateDash sub-phases begin at 0.
            case 31: // '\037'
                subStep = 0;
                setY(getY() + 22);
                setAnimation((byte) 33, time);
                setAnimParams((byte) 0, 49, false);
                break;
        }
    }

    /**
     * Handles the input that points toward facing 1: facing 0 turns around first, while facing 1
     * enters the animation 1 phase. Its second pass then starts walking, with animation 2 in mode
     * 0 and animation 4 in mode 1.
     */
    public final void updateJump(long time) {
        if (Game.frozen) {
            return;
        }
        switch (super.animId) {
            default:
                break;

            case 0: // '\0'
            case 9: // '\t'
                switch (facing) {
                    case 0: // '\0'
                        setAnimation((byte) 15, time);
                        setAnimParams((byte) 0, turnFrames[mode][comboStep], false);
                        break;

                    case 1: // '\001'
                        pendingInput = 2;
                        animDone = true;
                        setAnimation((byte) 1, time);
                        setAnimParams((byte) 1, getAnimPlayer().getFrameCell(2, actionFrames[mode]), false);
                        break;
                }
                break;

            case 1: // '\001'
                switch (mode) {
                    case 0: // '\0'
                        setAnimation((byte) 2, time);
                        setAnimParams((byte) 0, 1, false);
                        break;

                    case 1: // '\001'
                        setAnimation((byte) 4, time);
                        setAnimParams((byte) 0, 9, false);
                        break;
                }
                pendingInput = -1;
                break;

            // From animation 31 the hero faces 1 and starts the looping animation 34 driven by
            // lungeForward.
            case 31: // '\037'
                facing = 1;
                setAnimation((byte) 34, time);
                setAnimParams((byte) 0, 48, true);
                break;
        }
    }

    /**
     * Mirror of updateJump for facing 0: facing 0 enters the animation 1 phase with pendingInput
     * 3, and facing 1 turns around first.
     */
    public final void updateCrouch(long time) {
        if (Game.frozen) {
            return;
        }
        switch (super.animId) {
            default:
                break;

            case 0: // '\0'
            case 9: // '\t'
                switch (facing) {
                    case 0: // '\0'
                        animDone = true;
                        setAnimation((byte) 1, time);
                        setAnimParams((byte) 1, getAnimPlayer().getFrameCell(2, actionFrames[mode]), false);
                        pendingInput = 3;
                        break;

                    case 1: // '\001'
                        setAnimation((byte) 15, time);
                        setAnimParams((byte) 0, turnFrames[mode][comboStep], false);
                        break;
                }
                break;

            case 1: // '\001'
                switch (mode) {
                    case 0: // '\0'
                        setAnimation((byte) 2, time);
                        setAnimParams((byte) 0, 1, false);
                        break;

                    case 1: // '\001'
                        setAnimation((byte) 4, time);
                        setAnimParams((byte) 0, 9, false);
                        break;
                }
                pendingInput = -1;
                break;

            case 31: // '\037'
                facing = 0;
                setAnimation((byte) 34, time);
                setAnimParams((byte) 0, 48, true);
                break;
        }
    }

    /**
     * Toggles aiming. From idle it resets tilt, shows the aim frame and computes lastPos; from
     * animation 9 it resets tilt and goes idle. Nothing happens while Game.locked is set.
     */
    public final void updateRecover(long time) {
        if (Game.locked) {
            return;
        }
        switch (super.animId) {
            default:
                break;

            case 0: // '\0'
                tilt = 0;
                setAnimation((byte) 9, time);
                setAnimParams((byte) 1, getAnimPlayer().getFrameCell(0, pickFrame()), false);
                Game.arcPoint(getX() + getOffsetX(), getY() + getOffsetY(), 240, getDisplayAngle(), lastPos);
                break;

            case 9: // '\t'
                tilt = 0;
                beginAction(time);
                break;
        }
    }

    /**
     * Any running countdown is stopped here, so it is charged up to this moment. While frozen, the
     * handler only clears keys 12 and 4.
     */
    public final void updateChase(long time) {
        if (Game.frozen) {
            GameCanvas.keyHeld[12] = false;
            GameCanvas.keyHeld[4] = false;
            return;
        }
        if (timerRunning) {
            stopTimer(time);
            GameCanvas.introSprite.setLayer(0);
        }
        switch (super.animId) {
            default:
                break;

            case 0: // '\0'
                // The first map item of kind 19 whose trigger fires consumes this action.
                for (int i = 0; i < GameCanvas.mapItems.length; i++) {
                    if (19 == GameCanvas.mapItems[i].kind && ((Trigger) GameCanvas.mapItems[i]).trigger(time)) {
                        return;
                    }
                }

                // A touching unit becomes Game.target and mode is forced to 0. If facing equals
                // the unit's hitResult, the grab (animation 5) runs and later leads to a
                // knock-back through pendingInput 4.
                Unit entity = Game.findTouching();
                if (entity != null) {
                    Game.attacking = true;
                    Game.target = entity;
                    switch (mode) {
                        case 0: // '\0'
                        case 1: // '\001'
                            mode = 0;
                            if (facing == entity.hitResult) {
                                setAnimation((byte) 5, time);
                                setAnimParams((byte) 0, grabFrames[mode], false);
                                pendingInput = 4;
                                GameCanvas.keyHeld[12] = false;
                                GameCanvas.keyHeld[4] = false;
                            } else {
                                // If the unit lies on the side the hero faces (lower x for facing
                                // 1, higher x for facing 0), it is struck directly with animation
                                // 16. Otherwise the hero fires or aims as below.
                                if (facing == 1 && entity.getX() < getX() || facing == 0 && getX() < entity.getX()) {
                                    setAnimation((byte) 16, time);
                                    setAnimParams((byte) 0, backHitFrames[comboStep], false);
                                    Game.target.hit(time);
                                    GameCanvas.keyHeld[12] = false;
                                    GameCanvas.keyHeld[4] = false;
                                    break;
                                }

                                switch (comboStep) {
                                    default: {
                                        if (tryConsumeStamina()) {
                                            setAnimation((byte) 10, time);
                                            setAnimParams((byte) 0, fireFrames[mode][comboStep], false);
                                        } else {
                                            // With no stamina left, slots are cycled until one has
                                            // stamina or slot 0 comes up. Slot 0 always fires, so
                                            // the next action succeeds. The hero then shows the
                                            // idle pose of the new slot.
                                            do {
                                                advanceCombo();
                                            } while (stamina[comboStep] <= 0 && comboStep != 0);
                                            setAnimation((byte) 6, Game.currentTime());
                                            setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                                        }
                                        break;
                                    }
                                    // Slot 3 does not fire directly. It enters aiming with tilt
                                    // reset, and a later call from animation 9 fires.
                                    case 3: // '\003'
                                        tilt = 0;
                                        setAnimation((byte) 9, time);
                                        setAnimParams((byte) 1, getAnimPlayer().getFrameCell(0, pickFrame()), false);
                                        Game.arcPoint(getX() + getOffsetX(), getY() + getOffsetY(), 240, getDisplayAngle(), lastPos);
                                        GameCanvas.keyHeld[4] = false;
                                        GameCanvas.keyHeld[12] = false;
                                        break;
                                }
                            }
                            break;
                    }
                    return;
                }
                // A standing unit whose horizontal span overlaps the hero is sent into its patrol,
                // and nothing else happens.
                entity = Game.findUnit(getX(), getY());
                if (entity != null && entity.isStanding() && Game.overlapsBox(getLeft(), getRight(), entity.getLeft(), entity.getRight())) {
                    entity.initPatrol();
                    return;
                }
                // Probes a strip 2 pixels wide and as tall as the hero just beyond the leading
                // edge. A kind 55 unit there becomes pushTarget for updateGrab.
                entity = Game.findBlocker(facing == 1 ? (getX() - (getWidth() >> 1)) - 1 : (getX() + (getWidth() >> 1)) + 1, getTop(), 2, getHeight());
                if (entity != null && entity.kind == 55) {
                    pushTarget = entity;
                    return;
                }
                if (Game.frozen) {
                    break;
                }

                switch (comboStep) {
                    default:
                        if (tryConsumeStamina()) {
                            setAnimation((byte) 10, time);
                            setAnimParams((byte) 0, fireFrames[mode][comboStep], false);
                        } else {
                            do {
                                advanceCombo();
                            } while (stamina[comboStep] <= 0 && comboStep != 0);
                            setAnimation((byte) 6, Game.currentTime());
                            setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                        }
                        break;
                    case 3: // '\003'
                        tilt = 0;
                        setAnimation((byte) 9, time);
                        setAnimParams((byte) 1, getAnimPlayer().getFrameCell(0, pickFrame()), false);
                        Game.arcPoint(getX() + getOffsetX(), getY() + getOffsetY(), 240, getDisplayAngle(), lastPos);
                        GameCanvas.keyHeld[12] = false;
                        GameCanvas.keyHeld[4] = false;
                        break;
                }
                break;

            case 1: // '\001'
                // Second pass after the grab: performs the knock-back once, clearing
                // Game.attacking so it cannot repeat.
                if (Game.attacking) {
                    GameCanvas.keyHeld[12] = false;
                    GameCanvas.keyHeld[4] = false;
                    setAnimation((byte) 11, time);
                    setAnimParams((byte) 0, 26, false);
                    Game.target.knockBack(time);
                    Game.attacking = false;
                }
                pendingInput = -1;
                break;

            case 9: // '\t'
                // Fires from the aiming pose with pickFrame's frame, which also updates frameIndex
                // for the current tilt.
                if (tryConsumeStamina()) {
                    setAnimation((byte) 10, time);
                    setAnimParams((byte) 0, pickFrame(), false);
                } else {
                    do {
                        advanceCombo();
                    } while (stamina[comboStep] <= 0 && comboStep != 0);
                    setAnimation((byte) 6, Game.currentTime());
                    setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                }
                break;

            case 19: // '\023'
                setAnimation((byte) 20, time);
                setAnimParams((byte) 0, 15, false);
                break;
        }
    }

    /**
     * From idle, it enters pushing (animation 42) only when no unit is touching or overlapping the
     * hero and updateChase has stored a pushTarget. Called during animation 42, it releases the
     * target and idles.
     */
    public final void updateGrab(long time) {
        switch (super.animId) {
            default:
                break;

            case 0: // '\0'
                Unit touching = Game.findTouching();
                if (touching != null) {
                    return;
                }
                Unit standing = Game.findUnit(getX(), getY());
                if (standing != null && standing.isStanding() && Game.overlapsBox(getLeft(), getRight(), standing.getLeft(), standing.getRight())) {
                    return;
                }
                if (pushTarget != null) {
                    setAnimation((byte) 42, time);
                    setAnimParams((byte) 1, getAnimPlayer().getFrameCell(0, 95), false);
                }
                break;

            case 42: // '*'
                pushTarget = null;
                setAnimation((byte) 0, time);
                beginAction(time);
                return;
        }
    }

    /**
     * Animation 3 facing 0 turns round when key 5 or 11 is held; any other facing, or no key, ends
     * in animation 6. It also converts animation 34 into a static 31 at the current cell.
     */
    public final void updateRetreat(long time) {
        switch (super.animId) {
            default:
                break;

            case 3: // '\003'
                switch (facing) {
                    case 0: // '\0'
                        if (GameCanvas.keyHeld[5] || GameCanvas.keyHeld[11]) {
                            setAnimation((byte) 15, time);
                            setAnimParams((byte) 0, turnFrames[mode][comboStep], false);
                        } else {
                            setAnimation((byte) 6, Game.currentTime());
                            setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                        }
                        break;

                    default:
                        setAnimation((byte) 6, Game.currentTime());
                        setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                        break;
                }
                break;

            case 34: // '"'
                setAnimation((byte) 31, time);
                setAnimParams((byte) 1, getAnimPlayer().getCurrentCell(), false);
                break;

            case 39: // '\''
                setAnimation((byte) 6, Game.currentTime());
                setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                break;
        }
    }

    /**
     * Mirror of updateRetreat: the turn applies when facing 1, with keys 6 or 13.
     */
    public final void updateFall(long time) {
        switch (super.animId) {
            default:
                break;

            case 3: // '\003'
                switch (facing) {
                    default:
                        setAnimation((byte) 6, Game.currentTime());
                        setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                        break;

                    case 1: // '\001'
                        if (GameCanvas.keyHeld[6] || GameCanvas.keyHeld[13]) {
                            setAnimation((byte) 15, time);
                            setAnimParams((byte) 0, turnFrames[mode][comboStep], false);
                        } else {
                            setAnimation((byte) 6, Game.currentTime());
                            setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                        }
                        break;
                }
                break;

            case 34: // '"'
                setAnimation((byte) 31, time);
                setAnimParams((byte) 1, getAnimPlayer().getCurrentCell(), false);
                break;

            case 39: // '\''
                setAnimation((byte) 6, Game.currentTime());
                setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                break;
        }
    }

    /**
     * Ends the vertical movement of animation 30 by freezing its current cell in animation 29.
     * updateHit does the same.
     */
    public final void updateLand(long time) {
        switch (super.animId) {
            default:
                break;

            case 30: // '\036'
                setAnimation((byte) 29, time);
                setAnimParams((byte) 1, getAnimPlayer().getCurrentCell(), false);
                break;
        }
    }

    public final void updateHit(long time) {
        switch (super.animId) {
            default:
                break;

            case 30: // '\036'
                setAnimation((byte) 29, time);
                setAnimParams((byte) 1, getAnimPlayer().getCurrentCell(), false);
                break;
        }
    }

    /**
     * Moves twice the walk step, 1000 units or about 0.98 pixel, toward facing and clamps. It
     * stops in animation 31 when the leading top corner meets the required tile. With Game.reverse
     * set, that is flag 0 on layer 0 or flag 10 on layer 1; otherwise it is flag 0 on layer 1.
     */
    private final void lungeForward() {
        super.posX += walkSpeeds[facing] << 1;
        clampToBounds();
        switch (facing) {
            default:
                break;

            case 0: // '\0'
                if (Game.reverse) {
                    if (!Game.tileFlag(getRight(), getTop(), 0, (byte) 0) && !Game.tileFlag(getRight(), getTop(), 1, (byte) 10)) {
                        return;
                    }
                } else if (!Game.tileFlag(getRight(), getTop(), 1, (byte) 0)) {
                    return;
                }
                setAnimation((byte) 31, Game.currentTime());
                setAnimParams((byte) 1, getAnimPlayer().getCurrentCell(), false);
                // Places the sprite so that half its current frame width ends at the left boundary
                // of the cell the right edge entered.
                setX((Game.cellIndex(getRight(), GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth) - (getAnimPlayer().frameWidth(getAnimPlayer().getCurrentCell()) >> 1));
                break;

            case 1: // '\001'
                if (Game.reverse) {
                    if (!Game.tileFlag(getLeft(), getTop(), 0, (byte) 0) && !Game.tileFlag(getLeft(), getTop(), 1, (byte) 10)) {
                        return;
                    }
                } else if (!Game.tileFlag(getLeft(), getTop(), 1, (byte) 0)) {
                    return;
                }
                setAnimation((byte) 31, Game.currentTime());
                setAnimParams((byte) 1, getAnimPlayer().getCurrentCell(), false);
                // Facing 1 uses the right boundary of the cell the left edge entered, plus half
                // the frame width.
                setX(((Game.cellIndex(getLeft(), GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth) + GameCanvas.currentMap.cellWidth) + (getAnimPlayer().frameWidth(getAnimPlayer().getCurrentCell()) >> 1));
                break;
        }
    }

    /**
     * Sub-phase 0 waits for the wind-up to end, phase 1 rises until the top reaches targetY, and
     * phase 2 snaps to targetY and hands over to animation 31.
     */
    private final void updateCharge(long time) {
        switch (subStep) {
            default:
                break;

            case 0: // '\0'
                if (animDone) {
                    setAnimParams((byte) 1, getAnimPlayer().getFrameCell(3, 47), false);
                    subStep += 1;
                }
                break;

            case 1: // '\001'
                if (getTop() <= targetY) {
                    subStep += 1;
                } else {
                    // Rises 8000 units, about 7.8 pixels, per update, so the top may overshoot
                    // targetY by up to that much before phase 2 snaps it.
                    super.posY -= 8000;
                }
                break;

            case 2: // '\002'
                setY(targetY);
                setAnimation((byte) 31, time);
                setAnimParams((byte) 1, getAnimPlayer().getFrameCell(0, 48), false);
                break;
        }
    }

    /**
     * animStep comes from render. Phase 1 falls 7690 units (about 7.5 pixels) per update until
     * solid ground or a snap target is found. Landing resets mode to 0 and plays animation 6.
     */
    private final void updateDash(long time) {
        switch (subStep) {
            default:
                break;

            case 0: // '\0'
                if (animStep >= 1) {
                    setAnimParams((byte) 1, getAnimPlayer().getFrameCell(1, 49), false);
                    subStep += 1;
                }
                break;

            case 1: // '\001'
                if (Game.isSolidAt(getX(), getY())) {
                    int row = Game.rowIndex(getY(), GameCanvas.currentMap.cellHeight);
                    setY(row * GameCanvas.currentMap.cellHeight);
                    mode = 0;
                    setAnimation((byte) 6, time);
                    setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                    subStep += 1;
                    break;
                }
                if (Game.hasTarget() || Game.hasLedge()) {
                    setY(Game.snapY);
                    setX(Game.snapX);
                    mode = 0;
                    setAnimation((byte) 6, time);
                    setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                    subStep += 1;
                } else {
                    // In this animation, handleVertical only adds to posY; its tile checks apply
                    // just to animation 30.
                    handleVertical(7690);
                }
                break;
        }
    }

    /**
     * True when the cell at (x, y) and the two cells above it carry none of flags 12, 2, 3 or 1 on
     * either layer.
     */
    private static boolean isPathClear(int x, int y) {
        int rowY = y;
        for (int row = 0; row < 3; row++) {
            for (int layer = 0; layer < 2; layer++) {
                if (Game.tileFlag(x, rowY, layer, (byte) 12) || Game.tileFlag(x, rowY, layer, (byte) 2) || Game.tileFlag(x, rowY, layer, (byte) 3) || Game.tileFlag(x, rowY, layer, (byte) 1)) {
                    return false;
                }
            }

            rowY -= GameCanvas.currentMap.cellHeight;
        }

        return true;
    }

    /**
     * Fills ledge[0] with a hang x and ledge[1] with the ledge top, so the array needs two
     * elements. Active kind 1 map items in view, overlapping a 4×4 box at (x, y), win first; the
     * hang point lies 7 pixels outside the item's near edge.
     */
    private final boolean findLedge(int x, int y, int ledge[]) {
        for (int i = 0; i < GameCanvas.mapItems.length; i++) {
            if (!Game.inView(GameCanvas.mapItems[i].getLeft(), GameCanvas.mapItems[i].getTop(), GameCanvas.mapItems[i].getWidth(), GameCanvas.mapItems[i].getHeight()) || GameCanvas.mapItems[i].kind != 1 || GameCanvas.mapItems[i].ticks <= 0 || !Game.overlaps(x, y, 4, 4, GameCanvas.mapItems[i].getLeft(), GameCanvas.mapItems[i].getTop(), GameCanvas.mapItems[i].getWidth(), GameCanvas.mapItems[i].getHeight())) {
                continue;
            }
            ledge[0] = facing == 0 ? GameCanvas.mapItems[i].getLeft() : GameCanvas.mapItems[i].getRight();
            switch (facing) {
                case 0: // '\0'
                    ledge[0] -= 7;
                    break;

                case 1: // '\001'
                    ledge[0] += 7;
                    break;
            }
            ledge[1] = GameCanvas.mapItems[i].getTop();
            return true;
        }

        // The tile test checks a single row at the hero's top, not at y. Flag 3 on either layer
        // there makes a ledge, unless layer 0 has flag 2 20 pixels behind x.
        int rowY = getTop();
        for (int row = 0; row < 1; row++) {
            if (Game.tileFlag(x, rowY, 1, (byte) 3) || Game.tileFlag(x, rowY, 0, (byte) 3)) {
                switch (facing) {
                    default:
                        if (Game.tileFlag(x - 20, rowY, 0, (byte) 2)) {
                            return false;
                        }
                        // Facing 0 hangs 7 pixels left of the cell containing x; facing 1 hangs 7
                        // pixels right of that cell's right edge.
                        ledge[0] = (Game.cellIndex(x, GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth) - 7;
                        break;

                    case 1: // '\001'
                        if (Game.tileFlag(x + 20, rowY, 0, (byte) 2)) {
                            return false;
                        }
                        ledge[0] = (Game.cellIndex(x, GameCanvas.currentMap.cellWidth) * GameCanvas.currentMap.cellWidth) + 7 + GameCanvas.currentMap.cellWidth;
                        break;
                }
                ledge[1] = Game.rowIndex(rowY, GameCanvas.currentMap.cellHeight) * GameCanvas.currentMap.cellHeight;
                return true;
            }
            rowY -= GameCanvas.currentMap.cellHeight;
        }

        return false;
    }

    /**
     * Probes 2 pixels beyond the leading edge, 2 pixels above mid-height. On success the hero
     * hangs 47 pixels below the ledge top. The instant form places the hero there at once, as used
     * by updateSpin; otherwise a 200-unit glide animation is set up.
     */
    private final boolean tryLedgeGrab(long time, boolean instant) {
        int ledge[] = new int[2];
        boolean found = false;
        switch (facing) {
            case 0: // '\0'
                found = findLedge(getRight() + 2, (getTop() + (getHeight() >> 1)) - 2, ledge);
                break;

            case 1: // '\001'
                found = findLedge(getLeft() - 2, (getTop() + (getHeight() >> 1)) - 2, ledge);
                break;
        }
        if (found) {
            if (instant) {
                setX(ledge[0]);
                setY(ledge[1] + 47);
                setAnimation((byte) 22, time);
                setAnimParams((byte) 0, 7, false);
            } else {
                startX = getX();
                startY = getY();
                targetX = ledge[0];
                targetY = ledge[1] + 47;
                glideDuration = 200;
                phaseStarted = false;
                setAnimation((byte) 21, time);
                setAnimParams((byte) 1, stageIndices[0], false);
            }
        }
        return found;
    }

    /**
     * Bands of 18 starting at -63 map tilt to frameIndex 0 to 6: tilt 10 falls in [9, 27), band 4.
     * A tilt of exactly 63 matches no band and keeps the previous index. The return value depends
     * only on mode.
     */
    private final int pickFrame() {
        int low = -63;
        int high = -45;
        for (int band = 0; band < 7; band++) {
            if (tilt >= low && tilt < high) {
                frameIndex = band;
                break;
            }
            low = high;
            high += 18;
        }

        return aimFrames[mode];
    }

    /**
     * On solid ground, the first call snaps to the row top and restarts animation 24 with frame
     * 10, guarded by phaseStarted. Otherwise it falls 7690 units per update. A blocker of kind 13
     * underneath has its ticks removed; any other kind is landed on.
     */
    private final void updateWait(long time) {
        if (Game.isSolidAt(getX(), getY())) {
            if (!phaseStarted) {
                int row = Game.rowIndex(getY(), GameCanvas.currentMap.cellHeight);
                setY(row * GameCanvas.currentMap.cellHeight);
                setAnimation((byte) 24, time);
                setAnimParams((byte) 0, 10, false);
                phaseStarted = true;

            }
        } else {
            handleVertical(7690);
            Unit entity = Game.findBlocker(getX(), getY(), 1, 1);

            if (entity != null) {
                switch (entity.kind) {
                    case 13: // '\r'
                        entity.addTicks((byte) -entity.ticks);
                        break;

                    default:
                        setY(entity.getTop());
                        mode = 0;
                        setAnimation((byte) 6, time);
                        setAnimParams((byte) 0, idleFrames[mode][comboStep], false);
                        break;
                }

            }
        }
    }

    /**
     * The first phase picks a stage cell from elapsed time over glideDuration. Reaching the last
     * stage starts a second 50-unit phase that moves the hero from the start to the target
     * position. animDone is set when that phase ends.
     */
    private final void updateGlide() {
        long elapsed = Game.currentTime() - animTime;
        frameIndex = stageIndices[Game.interpolate(0, 4, elapsed, glideDuration)];
        setAnimParams((byte) 1, frameIndex, false);
        if (frameIndex == stageIndices[4]) {
            if (!phaseStarted) {
                glideTime = 50L;
                glideStart = Game.currentTime();
                phaseStarted = true;

                return;
            }
            setX(Game.interpolate(startX, targetX, Game.currentTime() - glideStart, glideTime));
            setY(Game.interpolate(startY, targetY, Game.currentTime() - glideStart, glideTime));
            if (Game.currentTime() - glideStart >= glideTime) {
                animDone = true;

            }
        }
    }

    /**
     * The vertical offset is tied to jumpSpeed rather than accumulated. From 16384, rising gives
     * offsets 0, -3125, -6250 … -15625 over six updates, after which jumpSpeed goes negative and
     * rising stops. Falling then adds 4375 per update. Each move applies only if isPathClear
     * allows it, and landing checks run only while falling.
     */
    private final void updateSpin(long time) {
        int dy;
        if (rising) {
            setAnimParams((byte) 0, 12, false);
            dy = jumpSpeed - jumpStartSpeed;
            jumpSpeed -= 3125;
            if (jumpSpeed < 0) {
                rising = false;
            }
        } else {
            jumpSpeed += 4375;
            setAnimParams((byte) 0, 98, false);
            dy = jumpSpeed - jumpStartSpeed;
        }
        // Tests 3 pixels above the new y, converted to pixels by >> 10. prevPosY is saved only
        // when the move is taken.
        if (isPathClear(getX(), (jumpOriginY + dy >> 10) - 3)) {
            super.prevPosY = super.posY;
            super.posY = jumpOriginY + dy;
        }
        switch (facing) {
            default:
                break;

            case 0: // '\0'
                if (isPathClear(getRight() + 2, getY())) {
                    super.posX += 4250;
                }
                break;

            case 1: // '\001'
                if (isPathClear(getLeft() - 2, getY())) {
                    super.posX -= 4250;
                }
                break;
        }
        clampToBounds();
        if (!rising) {
            if (tryLedgeGrab(time, true)) {
                return;
            }
            boolean onTarget = Game.hasTarget();
            if (onTarget || Game.hasLedge()) {
                setX(Game.snapX);
                // Targets of kind 14, 16 or 80 set the hero down at the jump's starting height
                // instead of snapY.
                if (onTarget && (Game.target.kind == 14 || Game.target.kind == 16 || Game.target.kind == 80)) {
                    setY(jumpOriginY >> 10);
                } else {
                    setY(Game.snapY);
                }
                setAnimation((byte) 7, time);
                setAnimParams((byte) 0, landFrames[comboStep], false);
            } else if (Game.isSolidAt(getX(), getY() + 2)) {
                setY(Game.rowIndex(getY() + 2, GameCanvas.currentMap.cellHeight) * GameCanvas.currentMap.cellHeight);
                setAnimation((byte) 7, time);
                setAnimParams((byte) 0, landFrames[comboStep], false);
            }
        } else if (Game.hasTarget() && (Game.target.kind == 14 || Game.target.kind == 16 || Game.target.kind == 18 || Game.target.kind == 80)) {
            setX(Game.snapX);
            setY(jumpOriginY >> 10);
            setAnimation((byte) 7, time);
            setAnimParams((byte) 0, landFrames[comboStep], false);
        }
    }

    /**
     * Records the take-off point. Callers must set animation 35 as well, since updateSpin is
     * reached only through that animation.
     */
    private final void startSwing() {
        jumpStartSpeed = 16384;
        jumpSpeed = jumpStartSpeed;
        jumpOriginY = super.posY;
        rising = true;
    }

    /**
     * The same shared sprite whose setLayer calls mark damage and the countdown, so drawing and
     * layer changes go through one object.
     */
    private PackedSprite getAnimPlayer() {
        return GameCanvas.introSprite;
    }

    /**
     * Draws at world position minus the given offset, clipped to a strip 240 pixels wide starting
     * at Game.viewY. Mode 0 plays an animation, mode 1 draws a fixed frame and mode 2 draws only
     * if visible.
     */
    public final void render(Graphics g, long time, int offsetX, int offsetY) {
        long elapsed = time - animTime;
        PackedSprite sprite = getAnimPlayer();
        g.setClip(0, Game.viewY, 240, Game.viewHeight);
        switch (drawMode) {
            case 0: // '\0'
                if (animLoop) {
                    animStep = sprite.drawAnimated(g, super.animFrame, elapsed, getX() - offsetX, getY() - offsetY, facing, animLoop);
                } else {
                    animStep = sprite.drawAnimated(g, super.animFrame, elapsed, getX() - offsetX, getY() - offsetY, facing, animLoop);
                    // A non-looping animation reports -1 when finished. That sets animDone, which
                    // most of updateAction waits for, so the transitions depend on render being
                    // called.
                    if (animStep == -1) {
                        animDone = true;
                    }
                }
                break;

            case 1: // '\001'
                sprite.drawFrame(g, super.animFrame, getX() - offsetX, getY() - offsetY, facing);
                break;

            case 2: // '\002'
                sprite.drawIfVisible(g, super.animFrame, getX() - offsetX, getY() - offsetY, facing);
                break;

            default:
                System.out.println("INVALID RENDER CONTENT");
                break;
        }

    }
}
