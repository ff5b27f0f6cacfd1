/**
 * Runs the player actor frame by frame. update() advances the animators, handles reloads,
 * projectile hits and the partner overlap, rescans targets into children, auto-switches empty
 * weapons and regenerates health, then dispatches on state to one handler per state and integrates
 * motion last. Handlers change state either directly or through setPlayerState, which runs entry
 * setup and may save returnState for restoreState. The current weapon is mode, with its clip and
 * reserve in attributes[10] and [11]; nextWeapon and nextWeaponSub stash two more in
 * attributes[12] to [15]. Camera states move Game.viewX and viewY within mapBounds, the layer size
 * and viewClamp, and many fields are static, so every Player shares them.
 */
final class Player extends Actor {
    /** Pixel rectangle the camera scroll is clamped to: left, top, right, bottom. */
    public static int[] viewClamp = new int[4];
    /**
     * Size of children. A target scan keeps at most this many candidates, and any further ones
     * found in the same scan are dropped.
     */
    private static int MAX_SLOTS = 8;
    /**
     * Number of entries the latest target scan put into children. Each scan resets it to 0 before
     * filling, and it is static, so every Player sees the same count.
     */
    public static int activeCount = 0;
    /**
     * Candidate targets from the latest scan, in entityPool order. Each scan sets every slot to
     * null first, so slots at or past activeCount are always null.
     */
    Actor[] children = new Actor[MAX_SLOTS];
    boolean paused2 = false;
    /**
     * startHit returns at once while this is false. updateChase2 sets it back to true when the
     * carried kind-6 actor is found in state 0.
     */
    boolean canMove = true;
    /**
     * Gate for engage and startWait: both return without effect while it is false. updateCamera
     * clears it for one frame while it restarts its animation track; reset, recover, handleIdle,
     * handleInteraction and the state-53 entry set it to true again.
     */
    boolean canAct = true;
    /**
     * Set by recover in state 53 and cleared when that countdown ends or chargeAttack leaves its
     * tile. While true, update skips the target scan and drops the current target unless the state
     * is 16, 29, 30 or 56.
     */
    boolean armed = false;
    /**
     * While false, update passes 0x3fde to Game.setKeyFlags on every frame. recover, handleIdle,
     * handleInteraction, state 0 and the state-53 entry set it back to true.
     */
    boolean canAct2 = true;
    /**
     * Permits one spawnProjectile from the camera states 69, 70 and 72; each of them clears it
     * right after firing.
     */
    boolean armed2 = false;
    /**
     * Checked while a Game.currentAnim runs: if false, the player is put into state 69. Together
     * with active3 it gates the attack key in moveCamera, and in updateCamera either one being
     * false sends the player back to state 69.
     */
    boolean active2 = true;
    /**
     * Second flag beside active2 for the camera states; both must be true for moveCamera to accept
     * the attack key.
     */
    boolean active3 = true;
    /**
     * moveCamera fires spawnProjectile only while this and armed2 are both true; moveCameraFree
     * and updateCamera do not check it.
     */
    static boolean autoFollow = true;
    /**
     * Cleared whenever moveCamera or updateCamera fires spawnProjectile.
     */
    static boolean debugMode = false;
    /**
     * Read on Game.player in the projectile scan: while sync is false and this is positive,
     * projectiles of kind 1 or 5 that touch the player are deflected instead of dealing damage.
     */
    int frameTimer = 0;
    /** Vertical nudge applied while walking: 0 = none, 1 = upwards, 2 = downwards. */
    private int walkNudge = 0;
    /** Weapon in the current slot, then the two stashed slots; -1 means empty. */
    int mode = -1;
    /**
     * Weapon in the first stash slot, -1 when empty. Its clip and reserve live in attributes[12]
     * and [13].
     */
    int nextWeapon = -1;
    /**
     * Weapon in the second stash slot, -1 when empty. Its clip and reserve live in attributes[14]
     * and [15].
     */
    int nextWeaponSub = -1;
    /** Direction taken last: 1 = up, 2 = left, 3 = down, 4 = right. */
    public int direction = 0;
    /**
     * Read by states 21 and 22: value 1 picks animation 66 and suppresses the slide speed, while 2
     * and 4 make state 21 wait for action 64 to finish.
     */
    public int ammo = 0;
    /**
     * While true, holding up or down in the walking state and in updateMovement picks animations
     * 47 and 46 instead of the default one.
     */
    public boolean active = false;
    /**
     * Hit immunity counter. update lowers it by one per call that gets past the menu and cutscene
     * checks, flooring at 0, and takeDamage ignores every hit while it is above 0, so a value of N
     * gives about N frames of immunity.
     */
    public int combo = 0;
    /**
     * Countdown for updateWalk (state 12): while positive it is lowered each frame and the player
     * keeps moving; reaching 0 stops motion and returns to state 1.
     */
    private int comboCount = 0;
    /**
     * Frames counted towards starting a climb from the walking state; six are needed, and only
     * setPlayerState(1) resets it.
     */
    private int climbFrames = 0;
    /** Weapon table, seven entries per weapon; entry 4 is the refill amount. */
    static int[] weaponData;
    /** Step of the running scene handled by continueScene. */
    int pendingEvent;
    /** State that restoreState returns to; below 0 means none was saved. */
    int returnState = -1;
    /** Tile rectangle the camera is kept inside while the chaser is in it. */
    static int[] mapBounds;
    /**
     * updateCamera raises it and, since it is then always above 0, resets it in the same call, so
     * animation track 4 is swapped for track 5 on its first frame.
     */
    private static int pendingTicks = 0;
    /**
     * While true, a KEY_ICHIUN press (0x80000) does not start the wait in states 1, 4, 32, 33 and
     * 79.
     */
    static boolean disabled = false;
    /**
     * Consecutive frames the attack key has been held in mode 0. shouldAdvance restarts it from 0
     * whenever Game.checkFlags(2, 16416) holds.
     */
    private static int counterY;
    /**
     * Set by shouldAdvance once the attack key has been held for more than one frame in mode 0;
     * handleFight then plays the charged swing instead of the first one.
     */
    private static boolean charging;
    /**
     * Latch for handleFight's mode-0 branch: once a swing has spawned its hit it stays set, so the
     * same swing spawns nothing more. shouldAdvance clears it each time it returns true in mode 0.
     */
    private static boolean chargeHeld;
    /**
     * Step size for steerTowards: the velocity is maxStep times the MathUtil cos and sin of the
     * path angle, and the value 10 selects animation 283 instead of 286. It goes back to 5 when
     * the end of the path is reached.
     */
    static int maxStep = 5;
    /**
     * Number of maxStep steps needed to cover the steerTowards path, used as the divisor when
     * attributes[19] is eased. It is computed only while it is 0, and this class never writes 0 to
     * it, so the first path measured sets it for later paths as well.
     */
    private static int counterZ;
    /**
     * One-shot request for steerTowards to move the player 10 px (2560) down. It is consumed, and
     * cleared, on the first frame where the animation selector is non-zero or the player is
     * between the two ends of the path.
     */
    static boolean bypass;
    /**
     * Latch for updateMovement (state 15): while it is false a one-shot animation may start, after
     * which later frames fall back to other frames. setPlayerState(15) clears it at the start of
     * each reload.
     */
    private static boolean blocked;
    /**
     * Horizontal offset to the target from the last computeDistance call, in the same fixed point
     * as posX. pathCostTo turns it into the aim angle it checks.
     */
    private static int deltaX = 0;
    /**
     * Vertical counterpart of deltaX; it already includes the target's aim offset added by
     * computeDistance.
     */
    private static int deltaY = 0;
    /**
     * Direction to the current target as returned by computeDistance, in MathUtil.angle units.
     * engage converts it with MathUtil.toDegrees to choose an animation, and fireProjectile passes
     * it to the spawned shot.
     */
    int facing;
    /**
     * Copy of facing taken by engage when an attack starts. handleFight and updateStrike aim their
     * spawns with it, so a target change during the swing does not turn an attack already running.
     */
    private int lastFacing;
    /**
     * Animations for mode 4 with a target and timer 4, one per 45-degree slot: slot = (angle + 22)
     * / 45, so angles 0 to 359 give slots 0 to 8 and the table holds nine entries.
     */
    private static int[] curveA = {
        314, 159, 160, 159, 314, 313, 312, 313, 314
    };
    /**
     * Animations for mode 4 on other timers, indexed like curveA; engage also uses entry 0 when
     * there is no target.
     */
    private static int[] curveB = {
        309, 310, 311, 310, 309, 308, 307, 308, 309
    };
    /**
     * Default attack animations, one per 30-degree slot: rotateIndex = (angle + 16) / 30, so an
     * angle of 359 gives 12 and the table holds thirteen entries.
     */
    public static final int[] ratios = new int[]{
        9, 10, 62, 106, 62, 10, 9,
        11, 60, 61, 60, 11, 9};
    /**
     * Animations for engage with timer 73, indexed by the same 30-degree rotateIndex as ratios.
     */
    private static int[] curveC = {
        254, 255, 256, 255, 256, 255, 254,
        253, 252, 252, 252, 253, 254
    };
    /**
     * Animations for engage with timer 4 outside mode 4, indexed by the same 30-degree rotateIndex
     * as ratios.
     */
    private static int[] curveD = {
        13, 17, 18, 107, 18, 17, 13,
        15, 14, 16, 14, 15, 13};
    /**
     * Animations for entering states 35 and 36, picked by 60-degree sector in setPlayerState.
     */
    private static int[] curveE = {
        116, 117, 117, 116, 115, 115, 116
    };
    /**
     * Set to true by engage for each ranged attack and cleared there when the target is not on the
     * same side as the player.
     */
    static boolean armedFlag = true;
    /**
     * Records which mode-0 swing handleFight spawned last: true for the charged swing, false for
     * the first one.
     */
    static boolean activeFlag;
    /**
     * Mode-0 swing animations for the first press, one per 45-degree slot of lastFacing.
     */
    private static int[] attackFramesA = {
        289, 290, 291, 290, 289, 293, 292, 293, 289
    };
    /**
     * Mode-0 swing animations used once the attack key has been held (charging), indexed like
     * attackFramesA.
     */
    private static int[] attackFramesB = {
        299, 300, 301, 300, 299, 303, 302, 303, 299
    };
    static int[] tableC = {
        114, 115, 116, 115, 114, 118, 117, 118, 114
    };
    static int[] animFrames = {
        119, 120, 121, 120, 119, 123, 122, 123, 119
    };
    static int[] bonusTable = {
        124, 125, 126, 125, 124, 128, 127, 128, 124
    };
    /**
     * Regeneration delay. takeDamage sets it to 30 on every accepted hit, and the post-decrement
     * test in update first sees a negative value 31 frames later, so health starts returning on
     * the 32nd frame after the last hit.
     */
    private static int hitPause = 0;
    static boolean hitPending = false;
    static int anchor = 0;
    /**
     * Set by updateChase2 in cursor mode attributes[3] == 5. While true the clamped cursor is kept
     * even when the ray cast or Actor.canTargetAt rejects it; other modes leave its last value in
     * place.
     */
    private static boolean backingOff = false;
    /**
     * Horizontal distance in pixels from the view centre to Game.enemy, refreshed by updateLockOn
     * every frame.
     */
    static int counterC = 0;
    /**
     * Frames since the camera shake last picked its direction. moveCamera and updateCamera reset
     * it to 0 once it passes 5 on a frame where the shake is applied.
     */
    private int shakeTimer = 0;
    /**
     * Vertical camera shake step; each new pick flips it between 1 and -1.
     */
    private int shakeY = 0;
    /**
     * Horizontal shake step: each pick flips its sign and multiplies it by MathUtil.random(1, 2).
     */
    private int shakeX = 0;
    /**
     * Both shouldTickInput and startHit require it, so clearing it stops ticked input handling and
     * hit starts.
     */
    static boolean levelActive = true;
    /**
     * While false, the frameTimer deflection of kind-1 and kind-5 projectiles in the projectile
     * scan can apply.
     */
    static boolean sync = true;
    /**
     * Set by startHit for action 0x22. While set, state 16 runs updateAi instead of continueScene
     * and isAirborne returns true; endState clears it.
     */
    public boolean forced = false;
    /**
     * Lock-on progress used by updateLockOn: -1 none, 0 charging on a captured target, 1 locked,
     * then 2, 3 and 4 for the closing sequence. While it is not -1, target scans select no enemies
     * and accept a different pickup kind.
     */
    public int lockedTarget = -1;
    /**
     * Per-frame camera drift on X in pixels: readInput sets it to -7, 0 or 7, and without input it
     * is halved each frame (7, 3, 1, 0).
     */
    private int bufA = 0;
    /**
     * Vertical counterpart of bufA, driven by the up and down keys.
     */
    private int bufB = 0;
    /**
     * Frame counter for the random bob in updateLockOn and for the recoil in updateAi; it decides
     * when a new bob offset is chosen.
     */
    private int bobTimer = 0;
    /**
     * Bob offsets added to the view. updateLockOn rolls them with MathUtil.random(-2, 3), updateAi
     * alternates their signs and reuses bobDx for the firing recoil.
     */
    private int bobDx = 0;
    private int bobDy = 0;
    /**
     * Aim point in whole pixels: the view centre in updateLockOn, and Game.scrollX and Game.lives
     * plus half the screen in updateAi.
     */
    private int lockAimX = 0;
    private int lockAimY = 0;
    /**
     * Actor under the lock-on cursor. It is static, so it survives state changes until it leaves
     * the capture range or the sequence ends.
     */
    public static Actor capturedTarget = null;
    /**
     * Shared charge counter: updateLockOn fills it to 62 to lock on and counts to 30 in the
     * closing step, while updateChase uses it as the 0 to 14 aim charge and updateSlide clears it.
     */
    public static int charge = 0;
    /**
     * When set, takeDamage returns at once, so the player takes no damage at all.
     */
    public static boolean paused = false;
    /**
     * Frames the lock-on charge has stayed at 62; the lock completes once 16 are counted.
     */
    private static int lockHoldTicks = 0;
    /**
     * Set while hold-prompt markers are shown; clearMarkers() drops them. Nothing in the
     * 240x320 build sets it (the touch builds' marker layout is not built).
     */
    boolean markersActive = false;
    /** Set while the player overlaps the partner past its right edge; the scroll is held at 0 meanwhile. */
    private static boolean insidePartner;
    /** Game.menuIndex (camera mode-9 auto-scroll step) as it was when the overlap began, put back when it ends. */
    private static int savedScrollSpeed;
    /**
     * Idle frames counted by updateIdleInput; reaching Config.idleDelay restarts the idle
     * animation, and updateMove clears it when the player comes to rest.
     */
    static int bonusTimerB;
    /**
     * Alternate movement set: it picks the boosted animations (24 to 27, 40, 147), adds
     * Game.boostX to X in integrateMotion, and in the tilt mode pushes 256 per frame in the facing
     * direction.
     */
    public static boolean boosted = false;
    /**
     * While true shouldAdvance refuses every attack, isThreatNear reports states 63, 64 and 68,
     * and setGround looks three tiles ahead instead of one.
     */
    public static boolean frozen = false;
    /**
     * Acceleration gate for updateMove. With holdFrames 1 it alternates: starting at 4, the first
     * call resets it to 0 and keeps the acceleration, the next call clears the acceleration, and
     * so on.
     */
    private static int bonusTimerC = 4;
  //Queue variables
    public static int gate = 0;
    /**
     * Four entries of four ints each. enqueue writes entry number gate at index gate * 4, and gate
     * (declared above) counts the stored entries.
     */
    public static int[] buffer = new int[16];
    /**
     * Copied into autoRun on every ticked frame. It also decides spawn kinds: updateGuard spawns
     * kind 26 while it is true, handleFight spawns kind 0x1a while it is false.
     */
    public static boolean autoReset = true;
    /**
     * While true, target scans accept enemies at any height; while false a candidate must be
     * within 20 px (0x1400) vertically.
     */
    public static boolean autoRun = true;
    /** The actor holding the player (Actor sets it as it puts the player in state 55). */
    Actor grabbedBy;
    /** Set while the player stands in a trigger zone that owns it. */
    boolean inTriggerZone;
    /** Asks the targeted actor to run its placement step; cleared by that actor. */
    boolean placeRequested;
    /** Set by script event 101 when the player takes a kind-6 object. */
    boolean grabbing;
    /** Toggled by script commands 7 and 29. */
    boolean flipped;
    /** Toggled by script command 29. */
    boolean inputDisabled;
    private static final int DEFAULT_STATE = 1;
    /**
     * State 38, which weaponSelect enters when the player climbs off the top of its owner;
     * backflip then lifts the player 60 px.
     */
    private static final int STATE_COOLDOWN = 38;
    /**
     * Key masks for the direction and action keys; several handlers test the same values as plain
     * literals (1028, 2304, 4112, 8256, 16416).
     */
    private static final int KEY_UP = 1028;
    private static final int KEY_DOWN = 2304;
    private static final int KEY_LEFT = 4112;
    private static final int KEY_RIGHT = 8256;
    private static final int KEY_ATTACK = 16416;
    /**
     * The same mask is written as 0x10000 in update and as 65536 in updateCamera.
     */
    private static final int KEY_SPECIAL = 65536;
    private static final int KEY_ICHIUN = 524288;


    static {
        // Tables built here but never used.
        int[] seqA = {171, 172, 173, 172, 173, 172, 171, 170, 169, 169, 169, 170, 171};
        int[] seqB = {250, 251, 251, 250, 249, 249, 250};
        int[] seqC = {294, 295, 296, 295, 294, 298, 297, 298, 294};
        int[] teleportThresholds = {0, 1, 2, 3, 4, 5, 10, 17, 18, 19, 22, 24, 25, 23, 28, 30, 29};
    }


    /**
     * Restores per-round state: viewClamp spans from the origin to the extent given by Game.mapSize
     * entries 2 and 3, and stats 7 and 8 go back to this actor's current position (the slide target of updateRecover).
     */
    public final void reset() {
        Player.viewClamp[0] = 0;
        Player.viewClamp[1] = 0;
        Player.viewClamp[2] = Game.mapSize[2];
        Player.viewClamp[3] = Game.mapSize[3];
        // attributes[6] is the budget that states 12, 20, 53, 58 and 68 drain; attributes[9] is
        // the counter updateRecover runs up to 10.
        this.attributes[6] = 0;
        this.attributes[7] = this.posX;
        this.attributes[8] = this.posY;
        this.attributes[9] = 0;
        // Re-enables engage and startWait for the new round.
        this.canAct = true;
    }


    /**
     * Needs mode >= 0. Each mode owns a row of 7 weaponData entries, so weaponData must hold at
     * least mode * 7 + 5 values.
     */
    private void computeSpan() {
        // Mode 0 keeps clip and reserve equal, the same pairing refillWeapon keeps when it refills
        // slot 0.
        if (this.mode == 0) {
            this.attributes[11] = weaponData[this.mode * 7 + 4];
            this.attributes[10] = this.attributes[11];
            return;
        }
        // Other modes store the row's first entry in attributes[10] and the distance from it to entry 4
        // in attributes[11]. For example, mode 2 reads indices 14 and 18, so if they hold 3 and 11,
        // attributes[10] is 3 and attributes[11] is 8.
        this.attributes[11] = weaponData[this.mode * 7 + 4];
        this.attributes[10] = weaponData[this.mode * 7];
        int[] iArr = this.attributes;
        iArr[11] = iArr[11] - this.attributes[10];
    }


    /**
     * Auto-target: in mode 3 a candidate is only picked while a shot can be paid for from
     * attributes[10] (fireProjectile takes its cost from there).
     */
    private boolean hasClearShot() {
        return attributes[10] > 0;
    }

    /**
     * Per-frame attack step of updateState. No piece holds its body.
     */
    private void processAttack() {
    }

    /**
     * A hit during the scripted state 16 drops the pending scene step and enters state next.
     */
    private void interrupt(int next) {
        // The value -1 falls into the default branches of both continueScene and updateAi, so no
        // scene step runs after the interruption.
        pendingEvent = -1;
        setPlayerState(next);
    }

    /**
     * Fire press in the aim state 59, before the fire poses 223..226. No piece holds its body.
     */
    private void lockOn() {
    }

    /**
     * Drops the hold-prompt markers (markersActive).
     */
    final void clearMarkers() {
        markersActive = false;
    }

    /**
     * Decides whether the attack key starts or chains an attack this frame. It refuses while
     * frozen, while Game.locked is set, or with no weapon and no target. Outside mode 0 any frame
     * with the key held counts; in mode 0 the hold is timed in counterY.
     */
    private boolean shouldAdvance() {
        if (frozen || Game.locked || (this.mode == -1 && target == null)) {
            return false;
        }
        // Example in mode 0: after Game.checkFlags resets counterY, three held frames give
        // counterY 1 (charging false), then 2 and 3 (charging true). Each of those frames returns
        // true and clears chargeHeld, so handleFight may spawn one more swing.
        if (this.mode == 0) {
            if (Game.checkFlags(2, 16416)) {
                counterY = 0;
            }
            if (Game.isKeyHeld(16416)) {
                counterY = counterY + 1;
                if (counterY == 1) {
                    charging = false;
                    chargeHeld = false;
                    return true;
                } else if (counterY > 1) {
                    charging = true;
                    chargeHeld = false;
                    return true;
                }
            }
        } else if (Game.isKeyHeld(16416)) {
            return true;
        }
        return false;
    }


	/**
	 * Per-frame update. With checkGating the frame is skipped while Game.currentAnim has its menu
	 * active, and the body below runs only when shouldTickInput allows; update(false) skips both
	 * checks. Animators always advance, and a running cutscene animation on a player that is not
	 * airborne ends the frame there. Otherwise the steps run in a fixed order: ammo, projectiles,
	 * targeting, weapon switch, regeneration, the state switch, tilt motion and integrateMotion.
	 */
	public final void update(boolean checkGating) {
		int step;
		if (checkGating && Game.currentAnim != null && Game.currentAnim.menuActive) {
			return;
		}
		preUpdate();
		// In help mode the animation step is divided by Game.difficulty, the same divisor
		// integrateMotion applies to motion. For example, frameTime 60 with difficulty 3 advances
		// each animator by 20.
		if (Game.helpShown)
			step = MathUtil.frameTime / Game.difficulty;
		else
			step = MathUtil.frameTime;
		if (animator != null)
			animator.advance(step);
		if (overlaySprite != null)
			overlaySprite.advance(step);
		if (altSprite != null)
			altSprite.advance(step);
		// While a Game.currentAnim runs, nothing below runs except the forced move to state 69
		// when active2 is false; setPlayerState(69) also stops the player and starts sound 11.
		if (Game.currentAnim != null && Game.currentAnim.isRunning() && !isAirborne()) {
			if (!active2)
				setPlayerState(0x45);
			return;
		}
		// Game.setKeyFlags receives 0x3fde, the same value as the 16350 mask that move() passes
		// when it stops the player on fire, water or a pit.
		if (!canAct2)
			Game.setKeyFlags(0x3fde);
		// The immunity counter runs down here before the input gate, so it also counts down on
		// frames where ticked input is blocked.
		--combo;
		if (combo <= 0)
			combo = 0;
		// The ai helper is ticked each frame and dropped on the first frame it reports that it is
		// no longer running.
		if (ai != null) {
			ai.tick();
			if (!ai.isRunning())
				ai = null;
		}
		// While Actor.paused is set, everything below, including integrateMotion, is skipped, so
		// the player keeps its position and velocity for the frame.
		if (Actor.paused)
			;
		else if (!checkGating || shouldTickInput()) {
			// attributes[6] survives only in states 12, 20, 53, 58 and 68. Every other state clears it,
			// which is why state 20 can count it down by 5 per frame.
			if (state != 12 && state != 20 && state != 53 && state != 58 && state != 68
					&& attributes[6] != 0)
				attributes[6] = 0;
			// States 86 and 87 refill straight from the reserve with no reload; every other state
			// goes through the checks below.
			if (state != 86 && state != 87) {
				// In states 73 and 74 an empty clip is refilled at once from weaponData entry 4
				// with sound 12 and frame 206, leaving the reserve untouched; in state 75 the
				// empty clip is left as it is.
				if (attributes[10] <= 0
						&& (state == 74 || state == 73 || state == 75)) {
					if (state != 75) {
						Game.playSound(12);
						setFrame(206, 1);
						// weaponData holds seven entries per mode, so 7 * mode + 4 is entry 4 of
						// the current mode's row. For example, mode 2 reads index 18.
						attributes[10] = weaponData[7 * mode + 4];
					}
				} else if (Actor.paused)
					;
				else if (mode == -1)
					;
				else if (attributes[11] <= 0 && attributes[10] <= 0) {
					attributes[10] = 0;
					attributes[11] = 0;
				} else if (attributes[10] <= 0 && mode == 0) {
					attributes[10] = 0;
					attributes[11] = 0;
				} else if (state != 30 && state != 31 && state != 29
						&& attributes[10] <= 0 && state != 0 && state != 15
						&& state != 3 && state != 18 && state != 17
						&& state != 9 && !isAirborne()) {
					// reload the current weapon
					Game.playSound(12);
					velX = 0;
					velY = 0;
					if (state == 4) {
						setFrame(5, -1);
						returnState = 4;
					} else if (state == 79) {
						setFrame(5, -1);
						returnState = 79;
					} else {
						setFrame(0, -1);
						if (state == 32 || state == 33)
							returnState = 32;
						else
							returnState = 1;
					}
					setPlayerState(15);
					// The reload overlay reuses overlaySprite, switching its sequence to
					// Game.animFrames2[6] when it holds another one; state 15 sets overlaySprite
					// to null when the reload ends.
					if (overlaySprite == null)
						overlaySprite = new MediaEngine(
								Game.animFrames2[6], screenX, drawY);
					else if (overlaySprite.getSequence() != Game.animFrames2[6]
							)
						overlaySprite.setSequence(Game.animFrames2[6]);
					saveScreenPos();
					overlaySprite.setPosition(screenX, drawY);
					overlaySprite.startTrack(0, 1);
					// attributes[18] is the reload countdown that state 15 decrements each frame. Its
					// length is entry 2 of the mode's weaponData row.
					attributes[18] = weaponData[7 * mode + 2];
				}
			} else if (attributes[11] <= 0)
				state = 86;
			else if (attributes[10] <= 0)
				if (attributes[11] > weaponData[mode * 7]) {
					attributes[10] = weaponData[mode * 7];
					attributes[11] -= weaponData[mode * 7];
				} else if (attributes[11] > 0) {
					attributes[10] = attributes[11];
					attributes[11] = 0;
				}
			// projectile collisions
			checkA: {
				// Players in the listed states are neither hit by projectiles nor checked against
				// the partner on this frame.
				if (state == 8 || state == 17 || state == 18 || state == 35 || state == 36 || state == 22 || state == 44
						|| state == 45 || state == 52 || state == 53 || state == 58 || state == 12 || state == 77
						|| state == 32 || state == 33 || state == 16)
					;
				else {
					// Game.mapScrollX bounds the scan over Game.activeSprites. The first null slot
					// breaks out of the whole checkA block, so the partner overlap below is also
					// skipped on that frame.
					for (int index = 0; index < Game.mapScrollX; ++index) {
						if (Game.activeSprites[index] == null)
							break checkA;
						// Only projectiles of kinds 1, 5, 8, 10, 13, 14, 17, 18 and 25 are
						// considered here; other kinds are ignored.
						if (Game.activeSprites[index].attributes[0] == 1
								|| Game.activeSprites[index].attributes[0] == 8
								|| Game.activeSprites[index].attributes[0] == 5
								|| Game.activeSprites[index].attributes[0] == 10
								|| Game.activeSprites[index].attributes[0] == 18
								|| Game.activeSprites[index].attributes[0] == 14
								|| Game.activeSprites[index].attributes[0] == 13
								|| Game.activeSprites[index].attributes[0] == 17
								|| Game.activeSprites[index].attributes[0] == 25) {
							// A kind-18 projectile already in state 2 still hurts when it is
							// within distance 0x14 (20) of the player, unless its attributes[0x11]
							// is 3 while ride mode is on. This runs before the spent test below,
							// which would otherwise skip it.
							if (Game.activeSprites[index].state == 2
									&& Game.activeSprites[index].attributes[0] == 18
									&& Game.distanceApprox(Game.activeSprites[index].posX,
											Game.activeSprites[index].posY, posX, posY) < 0x14) {
								int attack = Game.activeSprites[index].attributes[0];
								if (Game.activeSprites[index].attributes[0x11] != 3
										|| attack != 0x12 || !Game.isRideMode())
									takeDamage(
											Game.activeSprites[index],
											Actor.getDamage(attack), 0);
							}
							// Projectiles whose health (height) is above the player's, or already in state 2, cannot hit.
							// State 2 is how a projectile is marked spent after any hit below.
							if (Game.activeSprites[index].health > health
									|| Game.activeSprites[index].state == 2)
								;
							else {
								// Ranged kinds whose hitBox intersects the player's call
								// takeDamage with attack type 1; this test leaves the projectile's
								// own state unchanged.
								if (Actor.isRangedType(
										Game.activeSprites[index].attributes[0])
										&& Game.rectIntersects(
												Game.activeSprites[index].hitBox, hitBox))
									takeDamage(
											Game.activeSprites[index],
											Actor.getDamage(Game.activeSprites[index].attributes[0]),
											1);
								// The && terms bind before ||, so a projectile is deflected when
								// (sync is off, Game.player.frameTimer is positive and the kind is
								// 5 or 1) or (the player is reflecting, reflection is enabled and
								// the kind is not 25). A deflected projectile is marked spent and
								// the break ends the whole scan, including the partner step.
								if (Game.entityHitsRect(Game.activeSprites[index], hitBox)
										&& !isShielded()
										&& Game.player.state != 0x4c)
									if (!sync
											&& Game.player.frameTimer > 0
											&& (Game.activeSprites[index].attributes[0] == 5 ||
													Game.activeSprites[index].attributes[0] == 1)
											|| Actor.isReflecting()
											&& !Actor.reflectDisabled
											&& Game.activeSprites[index].attributes[0] != 25) {
										Game.activeSprites[index].state = 2;
										break checkA;
									} else {
										int attack = Game.activeSprites[index].attributes[0];
										takeDamage(
												Game.activeSprites[index],
												Actor.getDamage(attack), 0);
										Game.activeSprites[index].state = 2;
									}
								// Each projectile is also tested against Game.enemy once the level
								// is loaded: the partner gets onHit with the projectile's
								// attributes[3] and [4], and the projectile is marked spent with
								// attributes[0x11] set to 2.
								if (Game.enemy != null && Game.levelLoaded
										&& Game.entityHitsRect(
												Game.activeSprites[index], Game.enemy.hitBox)) {
									int attack = Game.activeSprites[index].attributes[0];
									onHit(Game.enemy,
											Actor.getDamage(attack), 1,
											Game.activeSprites[index].attributes[3],
											Game.activeSprites[index].attributes[4]);
									Game.activeSprites[index].state = 2;
									Game.activeSprites[index].attributes[0x11] = 2;
								}
							}
						}
					}
					if (Game.enemy != null) {
						// updateBoundsFor(1) is the call this class makes before every hitBox
						// test, so both boxes are refreshed before they are compared.
						Game.enemy.updateBoundsFor(1);
						updateBoundsFor(1);
						// Scrolling is only taken over when the player is past the partner's
						// hitBox[2]. savedScrollSpeed is written only on entry, so a repeated
						// overlap does not overwrite it with 0.
						if (!isShielded()
								&& posX > Game.enemy.hitBox[2])
							if (Game.rectIntersects(Game.enemy.hitBox, hitBox)) {
								if (!insidePartner) {
									savedScrollSpeed = Game.menuIndex;
									Game.menuIndex = 0;
									insidePartner = true;
									Game.enemy
											.setMode(0);
								}
							} else if (insidePartner) {
								Game.menuIndex = savedScrollSpeed;
								insidePartner = false;
								Game.enemy.setMode(2);
							}
					}
				}
			}
			// target acquisition
			if (isAirborne() || !(state == 0 || state == 13 || state == 7
					|| state == 16 || state == 29 || state == 30 || state == 31
					|| state == 44 || state == 45 || state == 52 || state == 56
					|| state == 53 || state == 58
					|| target2 != null && target2.type == 6 || armed)) {
				// A kept target is dropped first when flag 0x8000 is set on it, or when it is kind
				// 1 or 17 with attributes[9] at or below 0.
				if (target != null && ((target.flags & 0x8000) != 0
						|| target.type == 1 && target.attributes[9] <= 0
						|| target.type == 17 && target.attributes[9] <= 0))
					target = null;
				for (int index = 0; index < children.length; ++index)
					children[index] = null;
				activeCount = 0;
				// The search range is 0x190 (400) on the ground and 0x64 (100) while airborne;
				// pathCostTo rejects anything beyond it.
				int range = 0x190;
				if (isAirborne())
					range = 0x64;
				for (int index = 0; index < Game.bulletCount; ++index)
					if (Game.entityPool[index] != null) {
						Actor candidate = Game.entityPool[index];
						int distance;
						// While airborne the distance is measured from the view point (viewX +
						// 200, viewY + 120) in fixed point rather than from the player.
						if (isAirborne())
							distance = Game.distanceApprox(
									candidate.posX,
									candidate.posY,
									(Game.viewX + 0xc8) << 8,
									(Game.viewY + 0x78) << 8);
						else
							distance = Game.distanceBetween(candidate, this);
						// Enemies qualify only as kind 1 or 21 on an enemy team, outside states 7,
						// 21 and 46, with attributes[0x21] not 2, flag 0x20 clear, and either
						// running action 0x4f or having attributes[0x13] other than 0x22 outside
						// state 0x28. No lock-on may be in progress, the height gap must be under
						// 0x1400 unless autoRun, and in mode 3 a shot must be affordable unless
						// the candidate is in state 14.
						boolean selectable = (candidate.type == 1 || candidate.type == 21)
								&& Game.isEnemyTeam(candidate.team,
										Game.playerTeam)
								&& candidate.attributes[0x21] != 2
								&& candidate.state != 7
								&& candidate.state != 0x15
								&& candidate.state != 0x2e
								&& (candidate.getCurrentAction() == 0x4f || candidate.attributes[0x13] != 0x22
										&& candidate.state != 0x28)
								&& (candidate.flags & 0x20) == 0
								&& lockedTarget == -1
								&& (
								autoRun || MathUtil.abs(candidate.posY
										- posY) < 0x1400)
								&& (hasClearShot() || candidate.state == 14 || mode != 3);
						// Non-enemies qualify only as pickups while the player stands still:
						// during a lock-on a kind-15 actor with attributes[0] 0x1a running action
						// 10, 22 or 13; otherwise one with attributes[0] 13 running action 2 or 9.
						// Any kind-17 actor with an animator also qualifies.
						if (!selectable) {
							boolean pickup;
							if (Game.player.lockedTarget != -1)
								pickup = candidate.type == 15
										&& candidate.animator != null
										&& candidate.attributes[0] == 0x1a
										&& (candidate.getCurrentAction() == 0xa
												|| candidate.getCurrentAction() == 0x16 || candidate
												.getCurrentAction() == 0xd) && velX == 0
										&& velY == 0;
							else
								pickup = candidate.type == 15
										&& candidate.animator != null
										&& candidate.attributes[0] == 13
										&& (candidate.getCurrentAction() == 2 || candidate
												.getCurrentAction() == 9)
										&& velX == 0
										&& velY == 0;
							selectable = pickup || candidate.type == 17
									&& candidate.animator != null;
						}
						// A selectable actor is kept when it is not harmless and either
						// shouldEngage accepts it or it is within 30. The last group binds as one
						// term, so a kind-15 actor within 30 is kept only while the player is
						// shielded.
						if (selectable) {
							boolean target4 = false;
							if (!Actor.isHarmless(candidate)
									&& (shouldEngage(candidate) || distance <= 30)
									&& (distance > 30 || candidate.type != 15 || isShielded()))
								target4 = true;
							if (target4) {
								int path = pathCostTo(
										Game.entityPool[index],
										range);
								// pathCostTo returns -1 beyond range or outside the aim angle, and
								// candidates are only stored while children has room.
								if (path != -1 && activeCount < children.length)
									children[activeCount++] = Game.entityPool[index];
							}
						}
					}
				// The current target survives only if shouldEngage still accepts it and the scan
				// found at least one candidate; state 55 keeps it without these checks.
				if (target != null && state != 55) {
					if (!shouldEngage(target)
							|| activeCount < 1)
						target = null;
					// The target moves to the nearest candidate only when one is nearer than the
					// target itself. For example, with the target at distance 300 and candidates
					// at 120 and 250, best ends on the 120 one; with none nearer, best stays -1
					// and the target is kept.
					if (target != null && activeCount > 0) {
						int best = -1;
						int srcX = posX;
						int srcY = posY;
						if (isAirborne()) {
							// Shift binds looser than +, so this is (cameraX + screenWidth / 2) << 8. It is
							// the same point as the airborne distance above.
							srcX = Game.viewX
									+ Features.screenWidth / 2 << 8;
							srcY = Game.viewY
									+ Features.screenHeight / 2 << 8;
						}
						int nearest = Game.distanceApprox(srcX, srcY,
								target.posX,
								target.posY);
						for (int index = 0; index < activeCount; ++index) {
							int childDistance = Game.distanceApprox(srcX, srcY,
									children[index].posX,
									children[index].posY);
							if (childDistance < nearest) {
								nearest = childDistance;
								best = index;
							}
						}
						if (best != -1)
							target = children[best];
					}
					if (target != null)
						facing = computeDistance(
								target, posX, posY);
				}
				// With no target, the candidates are tried in order. The result of pathCostTo is
				// written back into range, so a candidate is accepted only within the cost of the
				// previous result, and best keeps the last index accepted.
				if (activeCount != 0 && target == null) {
					range = 400;
					int best = -1;
					for (int index = 0; index < activeCount; ++index)
						if (children[index] != null
								&& shouldEngage(children[index])
								&& (range = pathCostTo(children[index],
										range)) != -1)
							best = index;
					if (best == -1)
						target = null;
					else {
						target = children[best];
						facing = computeDistance(target, posX, posY);
					}
				}
			} else if (state != 16 && state != 29 && state != 30
					&& state != 56)
				target = null;
			// weapon switching
			if (attributes[10] == 0 && attributes[11] == 0 && mode != 2) {
				int weapon;
				if (nextWeapon != -1 && attributes[13] > 0)
					weapon = nextWeapon;
				else if (nextWeaponSub != -1 && attributes[15] > 0)
					weapon = nextWeaponSub;
				else
					weapon = 1;
				switchWeapon(weapon, 1);
			}
			weaponCheck: {
				// The special key cycles weapons (action 3) when no dialog is open, but not while
				// weapon 2 is current or stashed, or with the first stash empty. The break also
				// skips the weapon-3 removal below for this frame.
				if (Game.isKeyPressed(0x10000)
						&& Game.activeDialog == null) {
					if (mode == 2 || nextWeapon == 2
							|| nextWeaponSub == 2 || nextWeapon == -1)
						break weaponCheck;
					switchWeapon(-1, 3);
				}
				// The && terms bind before ||: a stashed weapon 3 with both its counts at 0 is
				// removed (action 2), whichever stash slot holds it.
				if (attributes[12] == 0 && attributes[13] == 0
						&& nextWeapon == 3 || attributes[14] == 0
						&& attributes[15] == 0 && nextWeaponSub == 3)
					switchWeapon(3, 2);
			}
			// The && short-circuits, so hitPause is decremented only while attributes[3] is below
			// attributes[2]. Recovery waits until hitPause has gone below zero, then adds one per frame,
			// and attributes[3] is clamped so it never exceeds attributes[2].
			if (attributes[3] < attributes[2] && hitPause-- < 0)
				++attributes[3];
			else if (attributes[3] >= attributes[2])
				attributes[3] = attributes[2];
			processAttack();
			// walkNudge only survives while the state stays 2.
			if (state != 2)
				walkNudge = 0;
			if (owner != null) {
				// A kind-6 owner carries the player by adding its velocity. In ride mode a
				// kind-20 owner instead pins the player at a fixed offset of 0x3c00 below it.
				if (owner.type == 6) {
					posX += owner.velX;
					posY += owner.velY;
				} else if (Game.isRideMode() && owner.type == 20) {
					posX = owner.posX;
					posY = owner.posY + 0x3c00;
					Game.setScreenMode(0xd);
				}
			}
			// autoRun mirrors autoReset here, so for the rest of this frame the target scan's
			// height rule follows autoReset.
			if (autoReset)
				autoRun = true;
			else
				autoRun = false;
			switch (state) {
			default:
				break;
			// Start-up state, also entered by revive. It reloads weapon 1's counts with
			// computeSpan. In the first three frame branches the state stays 0, so this case runs
			// again next frame; only the last branch moves to idle, assigning state directly.
			case 0:
				reset();
				mode = 1;
				computeSpan();
				if (Game.isStateResult())
					setFrame(0, -1);
				else if (Game.isGlowMode()) {
					setFrame(0, -1);
					if (altSprite == null) {
						altSprite = new MediaEngine(
								Game.animFrames2[0x14], 0, 0);
						altSprite.startTrack(3, -1);
					}
				} else if (attributes[1] == 0x51) {
					setFrame(attributes[1], -1);
				} else {
					state = 1;
					setFrame(0, -1);
				}
				canAct2 = true;
				canAct = true;
				break;
			// Idle. health is reset to 0x3200 (12800) every frame, the same value resetAltitude
			// and the reload state write.
			case 1:
				health = 0x3200;
				// Action 7 is the one-tile step started by tile exits: 0x1400 (20 px) is spread
				// over the animation's frames, so an 8-frame animation moves 640 per frame in the
				// stored direction. When it finishes, direction is cleared and the player stops.
				if (getCurrentAction() == 7) {
					switch (direction) {
					default:
						break;
					case 1:
						velY = -(0x1400 / getFrameCount());
						break;
					case 2:
						velX = -(0x1400 / getFrameCount());
						break;
					case 3:
						velY = 0x1400 / getFrameCount();
						break;
					case 4:
						velX = 0x1400 / getFrameCount();
						break;
					}
					if (animator
							.isFinished()) {
						setFrame(0, -1);
						direction = 0;
						velY = 0;
						velX = 0;
					} else
						move();
				}
				// Input is read only while Game.lockFrames is 0 and no step animation is playing.
				if (Game.lockFrames == 0) {
					if (!Game.isKeyHeld(0x3fde)
							|| getCurrentAction() == 7)
						;
					else {
						updateTileCache();
						// The pressed masks 0x40e, 0xb80, 0x1092 and 0x2248 are the values
						// readInput labels UP, DOWN, LEFT and RIGHT. Up enters state 0x2c (44,
						// updateClimbUp) when tileData[9] is 13 with 13 beside it, or the centre
						// is walkable, tileData[9] is 21 and tileData[17] is walkable.
						if (Game.isKeyPressed(0x40e)) {
							if (tileData[9] == 13 && (tileData[13] == 13 || tileData[14] == 13) || Actor.isWalkableType(tileData[8]) && tileData[9] == 21 && Actor.isWalkableType(tileData[17])) {
								setPlayerState(0x2c);
								break;
							}
						} else if (Game.isKeyPressed(0xb80)) {
							if (tileData[12] == 12 && (tileData[15] == 12 || tileData[16] == 12) || Actor.isWalkableType(tileData[8]) && tileData[12] == 21 && Actor.isWalkableType(tileData[18])) {
								setPlayerState(0x2d);
								break;
							}
						} else if (Game.isKeyPressed(0x1092)) {
							// setVisible(true) is the facing walk(true, …) uses for leftward
							// moves. Left enters state 0x31 or 0x30 (49 or 48, finishStepLeft) on
							// a 15/24/15 tile pattern, or state 0x32 (50, finishMoveLeft) across
							// tile code 22.
							setVisible(true);
							if (tileData[8] == 15 && tileData[10] == 24 && tileData[19] == 15) {
								if (Actor.isWalkableType(tileData[22])) {
									setPlayerState(0x31);
									break;
								}
								if (Actor.isWalkableType(tileData[21])) {
									setPlayerState(0x30);
									break;
								}
							} else if (Actor.isWalkableType(tileData[8]) && tileData[10] == 22 && (Actor.isWalkableType(tileData[19]) || tileData[19] == 22)) {
								setPlayerState(0x32);
								break;
							}
						} else if (Game.isKeyPressed(0x2248)) {
							// Right mirrors left with tileData[11], [20], [23] and [24], entering
							// states 0x2f, 0x2e (47, 46, finishStepRight) or 0x33 (51,
							// finishMoveRight).
							setVisible(false);
							if (tileData[8] == 15 && tileData[11] == 23 && tileData[20] == 15) {
								if (Actor.isWalkableType(tileData[24])) {
									setPlayerState(0x2f);
									break;
								}
								if (Actor.isWalkableType(tileData[23])) {
									setPlayerState(0x2e);
									break;
								}
							} else if (Actor.isWalkableType(tileData[8]) && tileData[11] == 22 && (Actor.isWalkableType(tileData[20]) || tileData[20] == 22)) {
								setPlayerState(0x33);
								break;
							}
						}
						// Otherwise, on a walkable centre tile or while owned by a kind-104 actor
						// with attributes[2] 1, the held key sets the facing and the player starts
						// walking: state 19 under that owner, state 2 elsewhere. Both are assigned
						// directly, without setPlayerState.
						updateTileCache();
						if (Actor.isWalkableType(tileData[8]) || owner != null && owner.type == 104 && owner.attributes[2] == 1) {
							if (Game.isKeyHeld(0x1010))
								setVisible(true);
							if (Game.isKeyHeld(0x2040))
								setVisible(false);
							if (Game.isKeyHeld(0x82))
								setVisible(true);
							if (Game.isKeyHeld(520))
								setVisible(false);
							setFrame(2, -1);
							if (owner != null && owner.type == 104 && owner.attributes[2] == 1)
								state = 19;
							else
								state = 2;
						}
					}
					// Idle attack: with Actor.specialReady the player starts a grab, otherwise
					// engage(1) so the attack returns to idle.
					if (shouldAdvance()) {
						velX = 0;
						velY = 0;
						if (Actor.specialReady)
							startGrab();
						else
							engage(1);
					} else if (Game.isKeyPressed(0x80000)
							&& !disabled) {
						if (target != null && isWithinRange(target)
								&& attributes[16] > 0)
							startWait();
					} else if (Game.isKeyPressed(1)) {
						// The key-1 hit is refused while the target is in state 0x45, 0x42 or 0x44
						// (69, 66, 68); the break also skips the pit check below.
						if (target != null && (target.state == 0x45 || target.state == 0x42 || target.state == 0x44))
							break;
						startHit(1);
					} else if (Game.isKeyPressed(0x40000) && Actor.isDiveTile(tileData[8])) {
						// On a dive tile key 0x40000 starts state 0x35 (53) with attributes[6] =
						// 0x320 (800), which recover drains by 5 per frame, so the dive lasts up
						// to 160 frames.
						Game.playSound(0x1b);
						state = 0x35;
						attributes[6] = 0x320;
					}
					// The pit check runs every idle frame. The position is snapped to the tile
					// corner, not its centre: posX at 47 px gives (47 / 20) * 20 = 40 px.
					boolean overPit = Actor.isPitTile(tileData[8]);
					if (overPit) {
						// snap onto the 20-pixel grid
						setFrame(0xa7, 1);
						state = 0x34;
						velX = 0;
						velY = 0;
						accel = 0;
						layer = 0;
						int gridX = (posX >> 8) / 20;
						int gridY = (posY >> 8) / 20;
						posX = gridX * 20 << 8;
						posY = gridY * 20 << 8;
					}
				}
				break;
			// Walking. health is reset to 0x3200 each frame, and a kind-104 owner with
			// attributes[2] 1 stops the player and hands over to state 19.
			case 2:
				health = 0x3200;
				if (owner != null
						&& owner.type == 104
						&& owner.attributes[2] == 1) {
					velX = 0;
					velY = 0;
					setFrame(1, -1);
					state = 19;
					break;
				} else if (Game.isKeyHeld(0x3fde)) {
					// Climbs here test held keys and need six frames counted in climbFrames; left
					// and right steps start at once.
					updateTileCache();
					if (Game.isKeyHeld(0x40e)) {
						if (tileData[9] == 13 && (tileData[13] == 13 || tileData[14] == 13) || Actor.isWalkableType(tileData[8]) && tileData[9] == 21 && Actor.isWalkableType(tileData[17])) {
							// A climb starts only after six qualifying frames while walking.
							// climbFrames is not reset here, so frames accumulate across separate
							// presses.
							++climbFrames;
							if (climbFrames >= 6) {
								velX = 0;
								velY = 0;
								setPlayerState(0x2c);
								break;
							}
						}
					} else if (Game.isKeyHeld(0xb80)) {
						if (tileData[12] == 12 && (tileData[15] == 12 || tileData[16] == 12) || Actor.isWalkableType(tileData[8]) && tileData[12] == 21 && Actor.isWalkableType(tileData[18])) {
							++climbFrames;
							if (climbFrames >= 6) {
								velX = 0;
								velY = 0;
								setPlayerState(0x2d);
								break;
							}
						}
					} else if (Game.isKeyHeld(0x1092)) {
						if (tileData[8] == 15 && tileData[10] == 24 && tileData[19] == 15) {
							if (Actor.isWalkableType(tileData[22])) {
								setPlayerState(0x31);
								break;
							}
							if (Actor.isWalkableType(tileData[21])) {
								setPlayerState(0x30);
								break;
							}
						} else if (Actor.isWalkableType(tileData[8]) && tileData[10] == 22 && (Actor.isWalkableType(tileData[19]) || tileData[19] == 22)) {
							setPlayerState(0x32);
							break;
						}
					} else if (Game.isKeyHeld(0x2248)) {
						if (tileData[8] == 15 && tileData[11] == 23 && tileData[20] == 15) {
							if (Actor.isWalkableType(tileData[24])) {
								setPlayerState(0x2f);
								break;
							}
							if (Actor.isWalkableType(tileData[23])) {
								setPlayerState(0x2e);
								break;
							}
						} else if (Actor.isWalkableType(tileData[8]) && tileData[11] == 22 && (Actor.isWalkableType(tileData[20]) || tileData[20] == 22)) {
							setPlayerState(0x33);
							break;
						}
					}
					// Movement: vertical keys give 0x500 (5 px) per frame and left or right 0x700
					// (7 px) through walk, which also returns the animation. The diagonal masks 2,
					// 0x80, 8 and 0x200 set both axes; later checks overwrite earlier ones when
					// several are held.
					updateTileCache();
					if (Actor.isWalkableType(tileData[8])) {
						velX = 0;
						velY = 0;
						int anim = 2;
						if (Game.isKeyHeld(0x404)) {
							velY = -0x500;
							if (active)
								anim = 0x2f;
						}
						if (Game.isKeyHeld(0x900)) {
							velY = 0x500;
							if (active)
								anim = 0x2e;
						}
						if (Game.isKeyHeld(0x1010))
							anim = walk(true, 0x700);
						if (Game.isKeyHeld(0x2040))
							anim = walk(false, 0x700);
						if (Game.isKeyHeld(2)) {
							velY = -0x500;
							walk(true, 0x700);
						}
						if (Game.isKeyHeld(0x80)) {
							velY = 0x500;
							walk(true, 0x700);
						}
						if (Game.isKeyHeld(8)) {
							velY = -0x500;
							walk(false, 0x700);
						}
						if (Game.isKeyHeld(0x200)) {
							velY = 0x500;
							walk(false, 0x700);
						}
						setFrame(anim, -1);
						move();
					}
				} else {
					// Releasing every key returns to idle by direct assignment, so climbFrames is
					// not reset here; setPlayerState(1) is the call that resets it.
					velX = 0;
					velY = 0;
					setFrame(0, -1);
					state = 1;
				}
				// In walking the attack key always engages with return state 1; there is no grab
				// branch here.
				if (shouldAdvance()) {
					velX = 0;
					velY = 0;
					engage(1);
				} else if (Game.isKeyPressed(1))
					startHit(1);
				break;
			case 3:
				// States 3 and 4 to 7 and 10 hand over to the attack, tile-area and jump handlers.
				handleFight();
				break;
			case 4:
				moveOnTiles();
				break;
			case 5:
				moveWithItems();
				break;
			case 6:
				// State 6 is entered by stepAxis when a crossing is blocked. It waits while the
				// key for the stored direction is held; releasing it gives frame 7 and state 1,
				// whose action-7 handler then moves the player one tile in the stored direction.
				if (direction == 3 && Game.isKeyHeld(0xb80) || direction == 1 && Game.isKeyHeld(0x40e) || direction == 2 && Game.isKeyHeld(0x1092) || direction == 4 && Game.isKeyHeld(0x2248)) {
					// stepAxis sets attributes[4] to -1 on entry, which takes the frame-7 branch
					// below once the animation finishes; another value is played as the jump
					// animation of state 10.
					if (animator.isFinished())

						if (attributes[4] != -1) {
							int keyMask;
							// Only the single-bit masks 4, 256, 16 and 64 are widened to their
							// combined key groups. Any other attributes[5] value is tested as one bit.
							if ((keyMask = 1 << attributes[5]) == 4)
								keyMask = 0x404;
							else if (keyMask == 256)
								keyMask = 0x900;
							else if (keyMask == 16)
								keyMask = 0x1010;
							else if (keyMask == 64)
								keyMask = 0x2040;
							if (Game.isKeyHeld(keyMask)) {
								setFrame(attributes[4], 1);
								state = 10;
								velY = 0;
								velX = 0;
								break;
							}
						} else {
							// Frame 7 with direction still set makes state 1 move the player one
							// tile that way.
							setFrame(7, 1);
							state = 1;
						}
				} else {
					setFrame(7, 1);
					state = 1;
				}
				if (shouldAdvance()) {
					velX = 0;
					velY = 0;
					engage(6);
				}
				break;
			case 7:
				handleSwitch();
				break;
			case 8:
				// This runs before handleSprint, so the sprint handler sees attributes[0x15] already
				// set.
				if (Game.player.returnState == 16)
					Game.player.attributes[0x15] = 10;
				handleSprint();
				break;
			case 9:
				updateChase2();
				break;
			case 10:
				handleTurn();
				break;
			// State 11 (entered with animation 41): once that finishes, the held key tries a climb
			// toward a neighbour of tile code 3 (tileData 11 right, 9 up, 10 left, 12 down).
			// Success hands over to state 7; failure replays animation 41; releasing the keys
			// returns to state 4.
			case 11:
				if (Game.isKeyHeld(0x3fde)) {
					if (animator.isFinished()) {
						updateTileCache();
						boolean entered;
						if (Game.isKeyHeld(0x2040)) {
							if (tileData[0xb] == 3)
								entered = tryClimb(4);
							else
								entered = false;
						} else if (Game.isKeyHeld(0x404)) {
							if (tileData[9] == 3)
								entered = tryClimb(1);
							else
								entered = false;
						} else if (Game.isKeyHeld(0x1010)) {
							if (tileData[10] == 3)
								entered = tryClimb(2);
							else
								entered = false;
						} else if (Game.isKeyHeld(0x900) && tileData[12] == 3)
							entered = tryClimb(3);
						else
							entered = false;
						if (entered) {
							state = 7;
							velY = 0;
							velX = 0;
						} else
							setFrame(41, 1);
					}
				} else {
					setFrame(5, -1);
					state = 4;
				}
				break;
			case 12:
				updateWalk();
				break;
			case 13:
				handleAttack();
				break;
			case 14:
				updateRecover();
				break;
			// Reload (state 15): updateMovement lets the player move and climb during it. A
			// kind-23 owner's velocity then replaces the player's own.
			case 15:
				updateMovement();
				if (Game.player.owner != null
						&& Game.player.owner.type == 23) {
					velX = Game.player.owner.velX;
					velY = Game.player.owner.velY;
				}
				// The reload ends once attributes[18] goes negative, so it lasts one frame longer than
				// its starting value. The refill follows the same rule as in states 86 and 87.
				--attributes[18];
				if (attributes[18] < 0) {
					if (attributes[11] > weaponData[mode * 7]) {
						attributes[10] = weaponData[mode * 7];
						attributes[11] -= weaponData[mode * 7];
					} else if (attributes[11] > 0) {
						attributes[10] = attributes[11];
						attributes[11] = 0;
					}
					restoreState();
					resetAltitude();
					overlaySprite = null;
				}
				break;
			case 16:
				// State 16 is the hit scene: the forced variant (action 0x22) runs updateAi,
				// others run continueScene.
				if (forced)
					updateAi();
				else
					continueScene();
				break;
			case 17:
				// Death animation choice: the isStateResult mode uses 14, otherwise the listed
				// falling actions (74, 68, 0x51, 0x11e, 0x18) are kept so the animation chosen by
				// setPlayerState(17) is not replaced.
				if (Game.isStateResult()) {
					if (getCurrentAction() != 14)
						setFrame(14, 1);
				} else if (getCurrentAction() == 74
						|| getCurrentAction() == 68
						|| getCurrentAction() == 0x51
						|| getCurrentAction() == 0x11e
						|| getCurrentAction() == 0x18)
					;
				else
					setFrame(0x18, 1);
				// Dying drops any owner except kind 23. A carried kind-6 actor is released back
				// to state 0 with its own animation.
				if (owner != null && owner.type != 23)
					owner = null;
				if (target2 != null && target2.type == 6) {
					target2.state = 0;
					target2.attributes[4] = 0;
					target2.setFrame(
							Game.player.target2.attributes[1], -1);
					target2.overlaySprite = null;
					timer = 20;
					target2 = null;
				}
				// Health is held at 0 every frame while dying.
				attributes[3] = 0;
				if (getCurrentAction() == 0x11e || getCurrentAction() == 0x51
						|| getCurrentAction() == 0x4a
						|| getCurrentAction() == 0x44) {
					// These death animations keep moving until drawY passes the screen height. Other death
					// animations end the game when their animation finishes.
					if (drawY > Features.screenHeight)
						Game.enterLevel();
					else
						integrateMotion();
				} else {
					velX = 0;
					velY = 0;
					accel = 0;
					layer = 0;
					if (animator.isFinished())
						Game.enterLevel();
				}
				Actor.comboActive = false;
				break;
			case 18:
				// Sound 18 plays when track 20 is at the position equal to half the value
				// getTileId returns for the current track.
				if (Game.player.animator.getTrack() == 20
						&& Game.player.animator.getPosition() == (Game.player.animator.getSequence()
								.getTileId(animator.getTrack()) >> 1))
					Game.playSound(18);
				// The state waits for the animation to finish unless action 0 is playing, then
				// goes to 0x3f (63) in the isStateResult mode, 0x53 (83) with frame 0x58 in mode
				// 3, or idle.
				if (!animator.isFinished() && getCurrentAction() != 0)
					break;
				if (Game.isStateResult())
					setPlayerState(0x3f);
				else if (mode == 3) {
					state = 0x53;
					setFrame(0x58, -1);
				} else {
					state = 1;
					setFrame(0, -1);
				}
				break;
			case 20:
				// No break: state 20 decrements attributes[6] by 5 and then falls through into the state
				// 19 ascend.
				attributes[6] -= 5;
			case 19:
				// State 19 rides a kind-104 owner; state 20 is its dash, fed by the attributes[6]
				// budget.
				updateStop();
				break;
			case 21:
				updateKickAttack();
				break;
			case 22:
				updateSlide2();
				break;
			case 42:
			case 23:
				// States 23 and 42 share the landing handler.
				finishLanding();
				break;
			case 24:
				// Ledge climb after a pit: animation 73 (left-facing) continues with 74, others
				// with 68; state 25 then moves straight to state 26.
				if (animator.isFinished()) {
					state = 25;
					int anim = 68;
					if (getCurrentAction() == 73)
						anim = 74;
					setFrame(anim, -1);
				}
				break;
			case 25:
				enterClimbTop();
				break;
			case 26:
				snapToTile();
				break;
			case 27:
				updateFalling();
				break;
			case 28:
				knockBack();
				break;
			case 29:
				finishSpecialPose();
				break;
			case 30:
				updateHoldPrompt();
				break;
			case 31:
				finishTurnAround();
				break;
			case 32:
				followTarget();
				break;
			case 33:
				walkControl();
				break;
			case 34:
				updateLockOn();
				break;
			case 36:
			case 35:
				tryRangedAttack();
				break;
			case 37:
				weaponSelect();
				break;
			case 38:
				backflip();
				break;
			case 40:
				updateDescend();
				break;
			case 41:
				updateLaunch();
				break;
			case 43:
				// State 43 holds still until action 0x52 (82) finishes, then restoreState returns
				// to the state setPlayerState(43) saved.
				velY = 0;
				velX = 0;
				if (!animator.isFinished() && getCurrentAction() == 0x52)
					;
				else
					restoreState();
				break;
			case 44:
				// States 44 to 51 set camera mode 1 every frame before the climb and step handlers
				// run.
				Game.setScreenMode(1);
				updateClimbUp();
				break;
			case 45:
				Game.setScreenMode(1);
				updateClimbDown();
				break;
			case 47:
			case 46:
				Game.setScreenMode(1);
				finishStepRight(state == 46);
				break;
			case 49:
			case 48:
				Game.setScreenMode(1);
				finishStepLeft(state == 48);
				break;
			case 50:
				Game.setScreenMode(1);
				finishMoveLeft();
				break;
			case 51:
				Game.setScreenMode(1);
				finishMoveRight();
				break;
			case 52:
				taunt();
				break;
			case 53:
				recover();
				break;
			case 55:
				handleIdle();
				break;
			case 56:
				handleInteraction();
				break;
			case 58:
				chargeAttack();
				break;
			case 59:
				updateAim();
				break;
			case 60:
				updateAttackState();
				break;
			case 61:
				updateLockOn();
				break;
			case 54:
				updateOnGround();
				Actor.comboActive = false;
				break;
			case 57:
				updateIdle();
				Actor.comboActive = false;
				break;
			case 72:
				updateCamera();
				break;
			case 73:
				updateAttackStance();
				break;
			case 74:
				updateRunning();
				break;
			case 75:
				updateStrike();
				break;
			case 76:
				updateWalking();
				break;
			case 78:
				// State 78 reads owner fields directly, so it requires a non-null owner.
				steerTowards(owner.attributes[0xa],
						owner.attributes[6],
						owner.attributes[7],
						owner.attributes[8],
						owner.attributes[9],
						owner.attributes[5]);
				break;
			case 79:
				updateTileMove();
				break;
			case 80:
				updateGrid();
				break;
			case 82:
				updateSlide();
				break;
			case 83:
				updateChase();
				break;
			case 63:
				updateIdleInput();
				break;
			case 84:
				updateAttackStance();
				break;
			case 85:
				// States 82, 83 and 85 form mode 3's aiming set; state 85 fires the shot.
				fireProjectile();
				break;
			case 0x40:
				updateMove();
				break;
			case 0x41:
				updateDrop();
				break;
			case 0x42:
				updateWaiting();
				break;
			case 0x43:
				updateLanding();
				break;
			case 0x44:
				updateClimb();
				break;
			case 69:
				moveCamera();
				break;
			case 0x56:
				// engage(86) puts the player in state 87 (updateGuard) and remembers 86 as the
				// action to return to.
				if (shouldAdvance()) {
					velX = 0;
					velY = 0;
					engage(86);
				}
				break;
			case 70:
				moveCameraFree();
				break;
			case 0x57:
				updateGuard();
				break;
			case 0x58:
				// State 88 waits for its animation, then moves to state 64 with frame 0x18.
				if (animator.isFinished()) {
					setPlayerState(64);
					Game.player.setFrame(0x18, -1);
				}
				break;
			}
			// Tilt mode: Game.tiltX and tiltY are scaled by 64, so a tilt of 4 adds 256 per frame.
			// Boosted players get an extra 256 push in the facing direction, except in state 88,
			// which cancels all acceleration.
			if (Game.isStateResult()) {
				accel += Game.tiltX << 6;
				layer += Game.tiltY << 6;
				if (boosted) {
					if (state != 88) {
						if (isLeftFacing())
							accel -= 256;
						else
							accel += 256;
					} else {
						accel = 0;
						layer = 0;
					}
				}
				// applyMotion folds this frame's acceleration into velocity and clears it, so the
				// snapping and clamping below act on the new velocity.
				applyMotion();
				// With no tilt, speeds under 256 per frame are snapped to 0 so the player comes to
				// rest.
				if (Game.tiltX == 0 && Game.tiltY == 0) {
					if (MathUtil.abs(velX) < 256)
						velX = 0;
					if (MathUtil.abs(velY) < 256)
						velY = 0;
				}
				// Tilt speed is limited to 1792 (7 px) per frame on each axis.
				clampVelocity(-1792, 1792, -1792, 1792);
				if (velX == 0 && velY == 0)
					;
				else {
					// The horizontal direction only refreshes walkNudge through turn; move then
					// checks the gate and tiles.
					if (velX > 0)
						turn(false);
					else if (velX < 0)
						turn(true);
					move();
				}
				// With Game.trackThreats, a clip rectangle cameraZoom wide and cameraTilt high is
				// added at the attack box, shifted by half of cameraZoom on both axes, while
				// isThreatNear reports and the box has a non-zero left edge.
				if (Game.trackThreats) {
					Game.refresh();
					if (isThreatNear()) {
						updateBoundsFor(2);
						if (attackBox[0] != 0)
							Game.addClipRect(
									Game.toScreenX(attackBox[0])
											- (Game.cameraZoom >> 1),
									Game.toScreenY(attackBox[1])
											- (Game.cameraZoom >> 1),
									Game.cameraZoom, Game.cameraTilt);
					}
				}
			}
			// Integration runs after the state handlers, applying whatever accel and layer they
			// left for this frame.
			integrateMotion();
			return;
		}
	}


    /**
     * Adds accel and layer to velocity, then velocity to position, and clears accel and layer, so
     * both act as one-frame impulses. A boosted player also gets Game.boostX added to X position
     * only, so the push never builds up in velX.
     */
    final void integrateMotion() {
        // In sub-pixel mode, both the pending acceleration and the velocity are divided by
        // Game.slowFactor before use. Integer division truncates toward zero, so any step smaller
        // than subDiv is lost in that mode.
        if (Game.helpShown) {
            super.velX = super.velX + accel / Game.difficulty;
            super.velY = super.velY + (layer / Game.difficulty);
            posX = posX + super.velX / Game.difficulty;
            posY = posY + super.velY / Game.difficulty;
        } else {
            super.velX = super.velX + accel;
            super.velY = super.velY + layer;
            if (boosted) {
                posX = posX + super.velX + Game.boostX;
                posY = posY + super.velY;
            } else {
                posX = posX + super.velX;
                posY = posY + super.velY;
            }
        }
        accel = 0;
        layer = 0;
    }


    /**
     * Returns true if any one of three checks on Game.player passes: a frozen hero in state 64, 68
     * or 63; animation 35; or the frame test below.
     */
    public static boolean isThreatNear() {
        // checks the hero's state and current animation frame
        if (frozen && (Game.player.state == 64 || Game.player.state == 68 || Game.player.state == 63)) {
            return true;
        }
        int rawAnim;
        if ((rawAnim = Game.player.getCurrentAction()) == 35) {
            return true;
        }
        int rawFrame;
        if ((rawFrame = Game.player.getCurrentFrame()) == 33 && rawFrame >= 4) {
            return true;
        }
        return false;
    }


    /**
     * Each frame, reads offsets and spawns an actor while any offsets slot is non-zero. When the
     * animation finishes, it either engages (only if attributes[10] is positive) or falls back to state
     * 86 with animation 81.
     */
    private void updateGuard() {
        // engage(86) starts another guard with state 87; the fallback assigns state 86 directly,
        // whose case in update only waits for the attack key.
        if (animator.isFinished()) {
            if (shouldAdvance()) {
                if (attributes[10] > 0) {
                    engage(86);
                } else {
                    state = 86;
                    setFrame(81, -1);
                }
            } else {
                state = 86;
                setFrame(81, -1);
            }
            return;
        }
        // Animation 80 is restarted only when another animation is playing, so each guard plays it
        // once.
        if (getCurrentAction() != 80) {
            setFrame(80, 1);
        }
        // A non-zero attackBox from updateBoundsFor(2) marks a frame that spawns a hit; all four
        // zero means this frame has none.
        updateBoundsFor(2);
        if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
            // Kind 26 is spawned when there is no target, when autoReset is set, or when the
            // target is kind 1 with attributes[53] equal to 1. Every other case spawns kind 0. The &&
            // binds tighter than ||, so the grouping is as written.
            if (target == null || autoReset || target != null && target.type == 1 && target.attributes[53] == 1) {
                Game.spawnEntity(26, 0, attackBox[0], attackBox[1], layer2, posX, posY, true, 0);
            } else {
                Game.spawnEntity(0, 0, attackBox[0], attackBox[1], layer2, posX, posY, true, 0);
            }
        }
    }


    /**
     * Moves the actor along the line from (destX, destY) to (spokeLimit, spokeLimit2) while the
     * matching direction offsets is held. attributes[24] counts the net steps taken. attributes[19] is eased
     * from 100 toward intensity, clamped to the range [intensity, 100]. Reaching the far end snaps
     * the actor there, puts it in state 26 and resets maxStep to 5.
     */
    private void steerTowards(int intensity, int destX, int destY, int spokeLimit, int spokeLimit2, int animationSelector) {
        int origin = 0;
        if (counterZ == 0) {
            // count the steps needed to cover the path at the current step size
            int y2 = spokeLimit2;
            int x2 = spokeLimit;
            int y1 = destY;
            int x1 = destX;
            int angle;
            angle = MathUtil.angle(x2 - x1, y2 - y1);
            // xStep and yStep are one step's displacement at the current maxStep; the loop walks
            // from the start toward the end, counting steps until it is within 20 of the end.
            int xStep = maxStep * MathUtil.cos(angle);
            int yStep = maxStep * MathUtil.sin(angle);
            while (true) {
                if (Game.distanceApprox(x1, y1, x2, y2) >= 20) {
                    x1 += xStep;
                    y1 += yStep;
                    counterZ++;
                    continue;
                } else {
                    origin = counterZ;
                    break;
                }
            }
        }
        // A start already within 20 of the end leaves the count at 0, so 20 is used instead and
        // the easing divisions below never divide by zero.
        if (counterZ == 0) {
            counterZ = 20;
        }
        int distX = spokeLimit - destX;
        int distY = spokeLimit2 - destY;
        int angle = MathUtil.angle(distX, distY);
        // The opposite angle is used for the reverse offsets, so a single pair of angles covers both
        // directions along the path.
        int oppositeAngle = MathUtil.angle(-distX, -distY);
        int incrementer = 0;
        // Selector 0 keeps animation 74 unless a step animation (286 or 283) is still playing;
        // other selectors use 305 between the 306 steps.
        if (animationSelector == 0) {
            if (getCurrentAction() != 286 && getCurrentAction() != 283) {
                setFrame(74, -1);
            } else if (animator.isFinished()) {
                setFrame(74, -1);
            }
        } else if (getCurrentAction() != 306 || animator.isFinished()) {
            setFrame(305, -1);
        }
        if (animationSelector != 0 && bypass) {
            this.posY += 2560;
            bypass = false;
        }
        // The second bypass test fires only between the two ends of the path, on either side, and
        // only if the first test has not consumed the request.
        if ((this.posX > destX && this.posX < spokeLimit || this.posX > spokeLimit && this.posX < destX) && bypass) {
            this.posY += 2560;
            bypass = false;
        }
        // The dominant axis picks the keys: a mostly horizontal path uses left and right (4112,
        // 8256), a mostly vertical one uses down and up (2304, 1028). The key toward the far end
        // steps along angle and counts attributes[24] up; the other steps along oppositeAngle and
        // counts down.
        if (Math.abs(distX) > Math.abs(distY)) {
            if (distX > 0) {
                if (Game.isKeyHeld(8256)) {
                    if (maxStep == 10) {
                        setFrame(283, 1);
                    } else {
                        setFrame(286, 1);
                    }
                    setVisible(false);
                    super.velX = maxStep * MathUtil.cos(angle);
                    super.velY = maxStep * MathUtil.sin(angle);
                    attributes[24]++;
                    if (intensity != 0) {
                        // The division happens before the multiplication, so the per-step amount
                        // is truncated first. For example, with intensity 40, counterZ 20 and
                        // attributes[24] equal to 5: (100-40)/20 = 3, then 3*5 = 15, giving 100-15 =
                        // 85.
                        attributes[19] = 100 - (100 - intensity) / counterZ * attributes[24];
                    }
                } else if (Game.isKeyHeld(4112)) {
                    if (maxStep == 10) {
                        setFrame(283, 1);
                    } else {
                        setFrame(286, 1);
                    }
                    // incrementer marks a backward step, which the start-of-path test below uses
                    // to stop the player at the start.
                    incrementer = 1;
                    setVisible(true);
                    super.velX = maxStep * MathUtil.cos(oppositeAngle);
                    super.velY = maxStep * MathUtil.sin(oppositeAngle);
                    attributes[24]--;
                    if (intensity != 0) {
                        attributes[19] = 100 - (100 - intensity) / counterZ * attributes[24];
                    }
                } else {
                    super.velY = 0;
                    super.velX = 0;
                }
            } else if (distX < 0) {
                if (Game.isKeyHeld(4112)) {
                    if (maxStep == 10) {
                        setFrame(283, 1);
                    } else {
                        setFrame(286, 1);
                    }
                    setVisible(true);
                    super.velX = maxStep * MathUtil.cos(angle);
                    super.velY = maxStep * MathUtil.sin(angle);
                    attributes[24]++;
                    if (intensity != 0) {
                        attributes[19] = 100 - (100 - intensity) / counterZ * attributes[24];
                    }
                } else if (Game.isKeyHeld(8256)) {
                    if (maxStep == 10) {
                        setFrame(283, 1);
                    } else {
                        setFrame(286, 1);
                    }
                    incrementer = 1;
                    setVisible(false);
                    super.velX = maxStep * MathUtil.cos(oppositeAngle);
                    super.velY = maxStep * MathUtil.sin(oppositeAngle);
                    attributes[24]--;
                    if (intensity != 0) {
                        attributes[19] = 100 - (100 - intensity) / counterZ * attributes[24];
                    }
                } else {
                    super.velY = 0;
                    super.velX = 0;
                }
            }
        } else if (distY > 0) {
            if (Game.isKeyHeld(2304)) {
                setFrame(306, 1);
                super.velX = maxStep * MathUtil.cos(angle);
                super.velY = maxStep * MathUtil.sin(angle);
                attributes[24]++;
                if (intensity != 0) {
                    attributes[19] = 100 - (100 - intensity) / counterZ * attributes[24];
                }
            } else if (Game.isKeyHeld(1028)) {
                setFrame(306, 1);
                incrementer = 1;
                super.velX = maxStep * MathUtil.cos(oppositeAngle);
                super.velY = maxStep * MathUtil.sin(oppositeAngle);
                attributes[24]--;
                if (intensity != 0) {
                    attributes[19] = 100 - (100 - intensity) / counterZ * attributes[24];
                }
            } else {
                super.velY = 0;
                super.velX = 0;
            }
        } else if (distY < 0) {
            if (Game.isKeyHeld(1028)) {
                setFrame(306, 1);
                super.velX = maxStep * MathUtil.cos(angle);
                super.velY = maxStep * MathUtil.sin(angle);
                attributes[24]++;
                if (intensity != 0) {
                    attributes[19] = 100 - (100 - intensity) / counterZ * attributes[24];
                }
            } else if (Game.isKeyHeld(2304)) {
                setFrame(306, 1);
                incrementer = 1;
                super.velX = maxStep * MathUtil.cos(oppositeAngle);
                super.velY = maxStep * MathUtil.sin(oppositeAngle);
                attributes[24]--;
                if (intensity != 0) {
                    attributes[19] = 100 - (100 - intensity) / counterZ * attributes[24];
                }
            } else {
                super.velY = 0;
                super.velX = 0;
            }
        }
        // Stepping back to within 20 of the start stops the player, clears the step count and
        // restores the resting animation.
        if (Game.distanceApprox(this.posX, this.posY, destX, destY) <= 20) {
            if (incrementer != 0) {
                super.velY = 0;
                super.velX = 0;
                attributes[24] = 0;
                if (animationSelector == 0) {
                    setFrame(74, -1);
                } else {
                    setFrame(305, -1);
                }
            }
        }
        // Without any of the offsets bits in 16350, the velocity is cleared regardless of the branch
        // taken above.
        if (!Game.isKeyHeld(16350)) {
            super.velY = 0;
            super.velX = 0;
        }
        // Clamps attributes[19] to the range [intensity, 100] whatever the formula produced. This
        // matters because attributes[24] can go negative or beyond counterZ.
        if (attributes[19] < intensity) {
            attributes[19] = intensity;
        }
        if (attributes[19] >= 100) {
            attributes[19] = 100;
        }
        // The whole-pixel part of the velocity is added to Game.keyState and Game.frameCounter2;
        // updateMove reads those fields and updateDrop, updateWaiting and updateLanding clear
        // them.
        if (super.velX != 0 || super.velY != 0) {
            Game.keyState = Game.keyState + (super.velX >> 8);
            Game.frameCounter2 = Game.frameCounter2 + (super.velY >> 8);
        }
        // Reaching the far end snaps the player there, releases its owner and hands over to state
        // 26 with animation 69.
        if (Game.distanceApprox(this.posX, this.posY, spokeLimit, spokeLimit2) < 20) {
            maxStep = 5;
            state = 26;
            setFrame(69, 1);
            this.posX = spokeLimit;
            this.posY = spokeLimit2;
            super.velY = 0;
            super.velX = 0;
            attributes[24] = 0;
            Game.player.owner = null;
        }
    }


    /**
     * State 76: the player runs on its own along Game.pathAngle. Every frame it sets frame 237 and
     * draw layer 20, starts from 2304 (9 px) in the facing direction, and picks the speed from the
     * path angle at the next X position; the vertical keys only steer up or down.
     */
    private void updateWalking() {
        Game.player.setFrame(237, -1);
        layer2 = 20;
        super.velY = 0;
        super.velX = 0;
        if (super.velX == 0) {
            super.velX = 2304;
            if (isLeftFacing()) {
                super.velX = -super.velX;
            }
        }
        // Vertical steering is 1280 (5 px) per frame in fast mode and 1792 (7 px) otherwise.
        if (Game.isKeyHeld(16350)) {
            if (Game.isKeyHeld(1028)) {
                if (Game.isFastMode()) {
                    super.velY = -1280;
                } else {
                    super.velY = -1792;
                }
            }
            if (Game.isKeyHeld(2304)) {
                if (Game.isFastMode()) {
                    super.velY = 1280;
                } else {
                    super.velY = 1792;
                }
            }
            int probeX;
            // Game.pathAngle is read at the position one step ahead (posX + velX).
            int tileAhead = Game.pathAngle(probeX = this.posX + super.velX);
            if (super.velX != 2304 && super.velX != -2304) {
                if (tileAhead <= 100 || tileAhead >= 300) {
                    if (isLeftFacing()) {
                        super.velX = -2304;
                    } else {
                        super.velX = 2304;
                    }
                }
            } else if (isLeftFacing()) {
                if (tileAhead >= 250 && tileAhead <= 275) {
                    // Facing left inside the 250–275 band gives 3072 here, but 2304 in the same
                    // case when no offsets is held.
                    super.velX = -3072;
                } else if (tileAhead < 250) {
                    super.velX = -1024;
                } else if (tileAhead > 275) {
                    super.velX = -3584;
                }
            } else if (tileAhead >= 125 && tileAhead <= 150) {
                super.velX = 2304;
            } else if (tileAhead < 125) {
                super.velX = 3584;
            } else if (tileAhead > 150) {
                super.velX = 1024;
            }
        } else {
            // With no key held the vertical speed is cleared and only the horizontal speed follows
            // the path.
            super.velY = 0;
            int probeX;
            int tileAhead = Game.pathAngle(probeX = this.posX + super.velX);
            if (isLeftFacing()) {
                if (tileAhead >= 250 && tileAhead <= 275) {
                    super.velX = -2304;
                } else if (tileAhead < 250) {
                    super.velX = -1024;
                } else if (tileAhead > 275) {
                    super.velX = -3584;
                }
            } else if (tileAhead >= 125 && tileAhead <= 150) {
                super.velX = 2304;
            } else if (tileAhead < 125) {
                super.velX = 3584;
            } else if (tileAhead > 150) {
                super.velX = 1024;
            }
        }
        // The facing flag is set from isLeftFacing each frame before move() runs.
        setVisible(isLeftFacing());
        move();
    }


    /**
     * Attack stance with the partner (states 73 and 84): the stance animation repeats, held keys
     * start running (state 74) and turn the player and Game.enemy together, and the attack keys
     * engage or hit with 73 as the return state.
     */
    private void updateAttackStance() {
        if (animator.isFinished()) {
            setFrame(245, -1);
        }
        if (Game.isKeyHeld(16350) && getCurrentAction() != 7) {
            updateTileCache();
            // Steering is only allowed on a solid tile, or while touching a kind-104 actor whose
            // attributes[2] is 1. In that second case, the state becomes 19 instead of 74.
            if (Actor.isWalkableType(tileData[8]) || owner != null && owner.type == 104 && owner.attributes[2] == 1) {
                // setVisible(true) is the left-facing choice; Game.enemy always copies the
                // player's facing here.
                if (Game.isKeyHeld(4112)) {
                    Game.enemy.setVisible(true);
                    setVisible(true);
                }
                if (Game.isKeyHeld(8256)) {
                    Game.enemy.setVisible(false);
                    setVisible(false);
                }
                if (Game.isKeyHeld(130)) {
                    Game.enemy.setVisible(true);
                    setVisible(true);
                }
                if (Game.isKeyHeld(520)) {
                    Game.enemy.setVisible(false);
                    setVisible(false);
                }
                // Frame 243 is set whether or not a key above matched, and Game.enemy gets its
                // running animation 247 only for state 74.
                setFrame(243, -1);
                if (owner != null && owner.type == 104 && owner.attributes[2] == 1) {
                    state = 19;
                } else {
                    state = 74;
                    Game.enemy.setFrame(247, -1);
                }
            }
        }
        // Attacks from this stance always return to state 73.
        if (shouldAdvance()) {
            super.velX = 0;
            super.velY = 0;
            engage(73);
        } else if (Game.isKeyPressed(1)) {
            startHit(73);
        }
    }


    /**
     * target3 must not be null when this runs. A grabbed actor in state 24 ends the run,
     * sending this actor to state 1 and releasing the reference.
     */
    private void updateRunning() {
        if (target3.state == 24) {
            target3 = null;
            setPlayerState(1);
            return;
        } else if (Game.isKeyHeld(16350)) {
            updateTileCache();
            if (Game.isKeyHeld(4112)) {
                Game.enemy.setVisible(true);
                setVisible(true);
            }
            if (Game.isKeyHeld(8256)) {
                Game.enemy.setVisible(false);
                setVisible(false);
            }
            if (Game.isKeyHeld(130)) {
                Game.enemy.setVisible(true);
                setVisible(true);
            }
            if (Game.isKeyHeld(520)) {
                Game.enemy.setVisible(false);
                setVisible(false);
            }
            // Movement only happens on a solid tile. Each offsets overwrites the one before it, so
            // later checks in this list win when several are held. The diagonal masks always
            // launch to the side fixed by their mask.
            if (Actor.isWalkableType(tileData[8])) {
                super.velX = 0;
                super.velY = 0;
                if (Game.isKeyHeld(1028)) {
                    super.velY = -512;
                }
                if (Game.isKeyHeld(2304)) {
                    super.velY = 512;
                }
                if (Game.isKeyHeld(4112)) {
                    walk(true, 1024);
                }
                if (Game.isKeyHeld(8256)) {
                    walk(false, 1024);
                }
                if (Game.isKeyHeld(2)) {
                    super.velY = -512;
                    walk(true, 1024);
                }
                if (Game.isKeyHeld(128)) {
                    super.velY = 512;
                    walk(true, 1024);
                }
                if (Game.isKeyHeld(8)) {
                    super.velY = -512;
                    walk(false, 1024);
                }
                if (Game.isKeyHeld(512)) {
                    super.velY = 512;
                    walk(false, 1024);
                }
                // The running frame and move() apply only on a walkable centre tile; elsewhere the
                // player keeps its last velocity this frame.
                setFrame(243, -1);
                move();
            }
        } else {
            // Releasing every offsets returns this actor to the attack stance (state 73) at rest.
            super.velX = 0;
            super.velY = 0;
            state = 73;
            setFrame(245, -1);
        }
        if (shouldAdvance()) {
            super.velX = 0;
            super.velY = 0;
            engage(73);
        } else if (Game.isKeyPressed(1)) {
            startHit(73);
        }
    }


    /**
     * While the animation runs, it spawns kind 29 toward lastFacing whenever offsets is present.
     * When the animation finishes, it engages only if advancing with positive attributes[10]; otherwise
     * it restores the previous state.
     */
    private void updateStrike() {
        if (animator.isFinished()) {
            if (shouldAdvance()) {
                if (attributes[10] > 0) {
                    engage(73);
                } else {
                    restoreState();
                }
            } else {
                restoreState();
            }
            return;
        }
        updateBoundsFor(2);
        if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
            Game.spawnEntity(29, lastFacing, attackBox[0], attackBox[1], layer2, posX, posY, true, 0);
        }
    }


    /**
     * Starts the partner grab: the player stops, faces away from Game.enemy if it is not on the
     * same side, enters stance 73 with frame 0, locks the partner into state 3 and records it as
     * target3.
     */
    final void startGrab() {
        super.velX = 0;
        super.velY = 0;
        if (!isSameSideAs(Game.enemy)) {
            if (isLeftFacing()) {
                setVisible(false);
            } else {
                setVisible(true);
            }
        }
        setFrame(0, 1);
        state = 73;
        // Locks the partner into state 3 and records it as target3. updateRunning depends on
        // that reference.
        Game.enemy.state = 3;
        target3 = Game.enemy;
        // Adds weapon 2 (action 0), pushing the current weapon into the stash. setPlayerState(1)
        // later removes it again by cycling (action 3) and removing slot 2 (action 2), and
        // update's auto-switch and special-key cycling leave mode 2 alone.
        switchWeapon(2, 0);
    }


    /**
     * State 82: moving while aiming in mode 3. Held keys move at 640 (2.5 px) vertically and 896
     * (3.5 px) horizontally with frame 87 and clear the aim charge; releasing them returns to
     * state 83.
     */
    private void updateSlide() {
        if (Game.isKeyHeld(16350)) {
            charge = 0;
            updateTileCache();
            if (Actor.isWalkableType(tileData[8])) {
                super.velX = 0;
                super.velY = 0;
                if (Game.isKeyHeld(1028)) {
                    super.velY = -640;
                }
                if (Game.isKeyHeld(2304)) {
                    super.velY = 640;
                }
                if (Game.isKeyHeld(4112)) {
                    walk(true, 896);
                }
                if (Game.isKeyHeld(8256)) {
                    walk(false, 896);
                }
                if (Game.isKeyHeld(2)) {
                    super.velY = -640;
                    walk(true, 896);
                }
                if (Game.isKeyHeld(128)) {
                    super.velY = 640;
                    walk(true, 896);
                }
                if (Game.isKeyHeld(8)) {
                    super.velY = -640;
                    walk(false, 896);
                }
                if (Game.isKeyHeld(512)) {
                    super.velY = 640;
                    walk(false, 896);
                }
                setFrame(87, -1);
                move();
            }
        } else {
            super.velX = 0;
            super.velY = 0;
            setPlayerState(83);
        }
    }


    /**
     * State 83: mode 3's aiming pose. It charges while the target sits inside Game.mapData and the
     * release press fires through state 85; held movement keys hand over to state 82.
     */
    private void updateChase() {
        health = 12800;
        // charge is cleared unless the target is in state 10 or 14, or in state 12 while Actor.x
        // is not negative.
        if (target != null && target.state != 10 && target.state != 14 && (target.state != 12 || Actor.x < 0)) {
            charge = 0;
        }
        if (Game.isKeyHeld(16350)) {
            updateTileCache();
            if (Actor.isWalkableType(tileData[8])) {
                super.velX = 0;
                super.velY = 0;
                if (Game.isKeyHeld(1028)) {
                    super.velY = -640;
                }
                if (Game.isKeyHeld(2304)) {
                    super.velY = 640;
                }
                if (Game.isKeyHeld(4112)) {
                    walk(true, 896);
                }
                if (Game.isKeyHeld(8256)) {
                    walk(false, 896);
                }
                if (Game.isKeyHeld(2)) {
                    super.velY = -640;
                    walk(true, 896);
                }
                if (Game.isKeyHeld(128)) {
                    super.velY = 640;
                    walk(true, 896);
                }
                if (Game.isKeyHeld(8)) {
                    super.velY = -640;
                    walk(false, 896);
                }
                if (Game.isKeyHeld(512)) {
                    super.velY = 640;
                    walk(false, 896);
                }
                setFrame(87, -1);
                move();
            }
            // Holding any movement offsets always ends this frame in state 82, whether or not the
            // tile was solid.
            setPlayerState(82);
        } else if (target != null && Game.rectIntersects(Game.mapData, target.bounds) && target.state != 12) {
            int nextAnim = 90;
            // The pose follows facing: 138 to 170 exclusive picks 89, 213 to 245 exclusive picks
            // 91, anything else 90. For example, facing 150 gives 89.
            if (facing > 138 && facing < 170) {
                nextAnim = 89;
            } else if (facing > 213 && facing < 245) {
                nextAnim = 91;
            }
            setFrame(nextAnim, 1);
            // charge is capped at 14. The release press acts only once fully charged. If attributes[10]
            // is zero or below, the press returns this actor to returnState.
            if (++charge >= 14) {
                charge = 14;
                if (Game.isKeyPressed(16416)) {
                    Player self = this;
                    if (attributes[10] <= 0) {
                        self.state = self.returnState;
                    } else {
                        // The firing animation is 92 for facings in either of those two bands and
                        // 93 otherwise.
                        int alt = self.facing > 138 && self.facing < 170 || self.facing > 213 && self.facing < 245 ? 92 : 93;
                        self.setFrame(alt, 1);
                        self.setPlayerState(85);
                    }
                }
            }
        } else {
            charge = 0;
            setFrame(88, 1);
        }
    }


    /**
     * Writes the same health value, 0x3200, that idle, walking and chasing write every frame.
     */
    private void resetAltitude() {
        health = 12800;
    }


    private void fireProjectile() {
        // The state is reset when the animation ends or the target is missing, but offsets is still
        // read this frame. target must not be null if offsets arrives.
        if (animator.isFinished() || target == null) {
            setPlayerState(1);
        }
        updateBoundsFor(2);
        if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
            Game.playSound(16);
            Actor proj;
            // The shot is kind 28 aimed by facing; only a successful spawn ends the state and
            // stores the target's pixel position in attributes[15] and [16].
            if ((proj = Game.spawnEntity(28, facing, attackBox[0], attackBox[1], layer2, posX, posY, true, 0)) != null) {
                setPlayerState(1);
                proj.attributes[15] = target.posX >> 8;
                proj.attributes[16] = target.posY >> 8;
            }
            // actionLock is set on every frame that has a hit box, whether or not the spawn
            // succeeded.
            Actor.actionLock = 2;
            // Cost per shot is taken from weaponData. Each mode has a row of 7 entries, and column
            // 3 is used, so mode must be 0 or higher. For example, mode 2 reads index 17.
            attributes[10] = attributes[10] - weaponData[7 * mode + 3];
        }
    }


    /**
     * Reload state 15 while the player may still move. Pressed direction keys start climbs and
     * steps into states 44 to 51; held keys move at 1280 vertically and 1792 horizontally. A
     * one-shot animation, chosen by the blocked latch, marks the reload, and a pit under the
     * player ends it in state 52.
     */
    private void updateMovement() {
        health = 12800;
        if (Game.isKeyHeld(16350) && (getCurrentAction() != 7 || getCurrentAction() != 86)) {
            updateTileCache();
            // Unlike walking, climbs here react to a press and start at once, without the
            // six-frame count.
            if (Game.isKeyPressed(1038)) {
                if (tileData[9] == 13 && (tileData[13] == 13 || tileData[14] == 13) || Actor.isWalkableType(tileData[8]) && tileData[9] == 21 && Actor.isWalkableType(tileData[17])) {
                    setPlayerState(44);
                    return;
                }
            } else if (Game.isKeyPressed(2944)) {
                if (tileData[12] == 12 && (tileData[15] == 12 || tileData[16] == 12) || Actor.isWalkableType(tileData[8]) && tileData[12] == 21 && Actor.isWalkableType(tileData[18])) {
                    setPlayerState(45);
                    return;
                }
            } else if (Game.isKeyPressed(4242)) {
                setVisible(true);
                if (tileData[8] == 15 && tileData[10] == 24 && tileData[19] == 15) {
                    if (Actor.isWalkableType(tileData[22])) {
                        setPlayerState(49);
                        return;
                    }
                    if (Actor.isWalkableType(tileData[21])) {
                        setPlayerState(48);
                        return;
                    }
                } else if (Actor.isWalkableType(tileData[8]) && tileData[10] == 22 && (Actor.isWalkableType(tileData[19]) || tileData[19] == 22)) {
                    setPlayerState(50);
                    return;
                }
            } else if (Game.isKeyPressed(8776)) {
                setVisible(false);
                if (tileData[8] == 15 && tileData[11] == 23 && tileData[20] == 15) {
                    if (Actor.isWalkableType(tileData[24])) {
                        setPlayerState(47);
                        return;
                    }
                    if (Actor.isWalkableType(tileData[23])) {
                        setPlayerState(46);
                        return;
                    }
                } else if (Actor.isWalkableType(tileData[8]) && tileData[11] == 22 && (Actor.isWalkableType(tileData[20]) || tileData[20] == 22)) {
                    setPlayerState(51);
                    return;
                }
            }
            // nextAnim defaults to 319, the value walk returns in state 15, so the horizontal keys
            // keep the reload animation.
            updateTileCache();
            int nextAnim = 319;
            if (Actor.isWalkableType(tileData[8]) || owner != null && owner.type == 104 && owner.attributes[2] == 1) {
                if (Game.isKeyHeld(4112)) {
                    setVisible(true);
                }
                if (Game.isKeyHeld(8256)) {
                    setVisible(false);
                }
                if (Game.isKeyHeld(130)) {
                    setVisible(true);
                }
                if (Game.isKeyHeld(520)) {
                    setVisible(false);
                }
                if (Actor.isWalkableType(tileData[8])) {
                    super.velX = 0;
                    super.velY = 0;
                    if (Game.isKeyHeld(1028)) {
                        super.velY = -1280;
                        if (active) {
                            nextAnim = 47;
                        }
                    }
                    if (Game.isKeyHeld(2304)) {
                        super.velY = 1280;
                        if (active) {
                            nextAnim = 46;
                        }
                    }
                    if (Game.isKeyHeld(4112)) {
                        nextAnim = walk(true, 1792);
                    }
                    if (Game.isKeyHeld(8256)) {
                        nextAnim = walk(false, 1792);
                    }
                    if (Game.isKeyHeld(2)) {
                        super.velY = -1280;
                        walk(true, 1792);
                    }
                    if (Game.isKeyHeld(128)) {
                        super.velY = 1280;
                        walk(true, 1792);
                    }
                    if (Game.isKeyHeld(8)) {
                        super.velY = -1280;
                        walk(false, 1792);
                    }
                    if (Game.isKeyHeld(512)) {
                        super.velY = 1280;
                        walk(false, 1792);
                    }
                    // Outside fire tiles the first frame starts nextAnim and sets the latch; later
                    // frames switch to frame 2 unless nextAnim or 85 is already playing. On fire
                    // tiles the player is stopped, and animation 318 plays once before frame 5.
                    if (!isInFireTile()) {
                        if (getCurrentAction() != nextAnim && !blocked) {
                            setFrame(nextAnim, 1);
                            blocked = true;
                        } else if (getCurrentAction() != nextAnim && getCurrentAction() != 85) {
                            setFrame(2, 1);
                        }
                    } else {
                        stopMotion();
                        if (getCurrentAction() != 318 && !blocked) {
                            setFrame(318, 1);
                            blocked = true;
                        } else {
                            setFrame(5, 1);
                        }
                    }
                    move();
                    // A kind-104 owner with attributes[2] 1 takes over (state 19) once the current
                    // animation finishes.
                    if (owner != null && owner.type == 104 && owner.attributes[2] == 1 && animator.isFinished()) {
                        state = 19;
                    }
                }
            }
        } else {
            // With no key held the player stops; animations 86 and 318 (fire tile) or 85 and 319
            // alternate as each one ends.
            super.velX = 0;
            super.velY = 0;
            accel = 0;
            layer = 0;
            updateTileCache();
            if (isInFireTile()) {
                if (getCurrentAction() != 318 && getCurrentAction() != 86) {
                    setFrame(86, 1);
                } else if (getCurrentAction() == 318) {
                    setFrame(5, 1);
                }
            } else if (getCurrentAction() != 319 && getCurrentAction() != 85) {
                setFrame(85, 1);
            } else if (getCurrentAction() == 319) {
                setFrame(0, 1);
            }
        }
        boolean hitHazard;
        // tileData[8] was refreshed by updateTileCache in both branches above. A pit ends the
        // reload in state 52, snapped to the tile corner.
        if (hitHazard = Actor.isPitTile(tileData[8])) {
            setFrame(167, 1);
            state = 52;
            stopMotion();
            // snap the position to the 20-unit grid
            int cx = (posX >> 8) / 20;
            int cy = (posY >> 8) / 20;
            posX = cx * 20 << 8;
            posY = cy * 20 << 8;
        }
    }


    /**
     * State 57: waits for the animation and then returns to state 63 in the isStateResult mode, to
     * state 83 with frame 88 in mode 3, or to idle.
     */
    private void updateIdle() {
        // Sound 13 plays only on frames 8, 11 and 13 of animation 213, and only outside the
        // level-6 mode (isStateResult).
        if (!Game.isStateResult() && animator.getTrack() == 213 && (animator.getPosition() == 8 || animator.getPosition() == 11 || animator.getPosition() == 13)) {
            Game.playSound(13);
        }
        // Action 0 counts as finished, so the state also ends at once when no other animation is
        // set.
        if (animator.isFinished() || getCurrentAction() == 0) {
            if (Game.isStateResult()) {
                setPlayerState(63);
            } else if (mode == 3) {
                state = 83;
                setFrame(88, -1);
            } else {
                state = 1;
                setFrame(0, -1);
            }
        }
    }


    /**
     * Range check shared by every wait start (KEY_ICHIUN): Game.distanceBetween at or under 280.
     */
    final boolean isWithinRange(Actor other) {
        if (Game.distanceBetween(other, this) <= 280) {
            return true;
        }
        return false;
    }


    /**
     * Accepts every actor while airborne and in state 83; otherwise only actors on the same side
     * as the player. In state 83 it also turns the player toward the current target, so each call
     * during a target scan can change the facing.
     */
    private boolean shouldEngage(Actor other) {
        if (isAirborne()) {
            return true;
        }
        if (state == 83) {
            if (target != null) {
                if (posX > target.posX) {
                    setVisible(true);
                } else {
                    setVisible(false);
                }
            }
            return true;
        }
        return isSameSideAs(other);
    }


    // Returns the path cost to the actor, or -1 when it exceeds the given cost
    // or lies outside the aiming angle.
    private int pathCostTo(Actor actor, int cost) {
        int entryX = posX;
        int entryY = posY;
        int distance = 0;
        // While airborne the cost is measured from the view centre, the same point the airborne
        // scan in update uses.
        if (isAirborne()) {
            entryX = ((Game.viewX + Features.screenWidth / 2) << 8);
            entryY = ((Game.viewY + Features.screenHeight / 2) << 8);
        }
        distance = Game.distanceApprox(actor.posX, actor.posY, entryX, entryY);
        if (distance > cost) {
            return -1;
        }
        // deltaX and deltaY are whatever the most recent computeDistance call stored; this method
        // does not compute them for actor. The limit is 180 degrees converted with
        // MathUtil.fromDegrees.
        int maxAim = MathUtil.fromDegrees(180);
        if (!isAirborne()) {
            int aimAngle = MathUtil.angle(
                    MathUtil.toPixels(deltaX), MathUtil.toPixels(deltaY)
            );
            if (aimAngle > maxAim) {
                return -1;
            }
        }
        return distance;
    }

    /**
     * This stores the offset to the actor in the static deltaX and deltaY fields and returns its
     * direction (0..255). dx and dy are the origin, in the same fixed point as posX and posY.
     */
    final int computeDistance(Actor actor, int dx, int dy) {
        int targetOffset = 0;
        int wallContactOffset = 0;
        // Aim offsets by kind: kind 4 adds 30 px (0x1E << 8). Kind 1 in state 40 is aimed 45 px
        // ahead in the player's facing and 25 px down the Y axis. Other kind-1 actors scale their
        // health by attributes[11]: health 12800 with attributes[11] 40 gives 12800 * 60 / 100 =
        // 7680, 30 px.
        if (actor.type == 4) {
            targetOffset = 0x1E << 8;
        }
        if (actor.type == 1) {
            if (actor.state == 40) {
                if (isLeftFacing()) {
                    wallContactOffset = -0x2D << 8;
                } else {
                    wallContactOffset = 0x2D << 8;
                }
                targetOffset = 0x19 << 8;
            } else if (actor.attributes[11] > 0 && actor.attributes[11] != 0x64) {
                targetOffset = actor.health * (0x64 - actor.attributes[11]) / 0x64;
            }
        } else if (actor.type == 0xf && actor.attributes[0] == 0xd) {
            // A kind-15 actor with attributes[0] 13 is aimed at half its hitBox height.
            targetOffset = (actor.hitBox[3] - actor.hitBox[1]) >> 1;
        }
        deltaX = actor.posX + wallContactOffset - dx;
        deltaY = actor.posY - (dy - targetOffset);
        int distance = MathUtil.angle(deltaX, deltaY);
        return distance;
    }

    /**
     * Tile codes this class treats as walkable for landing: 9, 10, 11, 60, 61, 62 and 106.
     * finishLanding uses this list rather than Actor.isWalkableType.
     */
    public static boolean isWalkableTile(int type) {
        return (type == 9) || (type == 10) || (type == 62)
                || (type == 106) || (type == 61) || (type == 60)
                || (type == 11);
    }

    /**
     * Starts the wait state 35, whose setPlayerState entry spends one attributes[16] charge and
     * turns the player toward facing.
     */
    private void startWait() {
        if (!canAct) {
            return;
        }
        setPlayerState(35);
    }

    /**
     * Starts an attack. action is the state to return to or chain from: 0x49 (73) becomes state
     * 0x4b (75, updateStrike), 0x56 (86) becomes 0x57 (87, updateGuard), anything else state 3
     * (handleFight). The action is kept in timer, except that a chain with action 3 keeps the
     * earlier one. A close enemy gets the takedown branch; otherwise the animation is picked from
     * facing and the shot cost is taken from the clip.
     */
    private void engage(int action) {
        if (!canAct) {
            return;
        }
        // In the level-6 mode (isStateResult) the action is only queued in pendingAction. A fixed animation
        // plays and animState is forced to 3 before any targeting logic runs.
        if (Game.isStateResult()) {
            timer = action;
            if (boosted) {
                setFrame(40, 1);
            } else if (state == 63) {
                setFrame(2, 1);
            } else {
                setFrame(3, 1);
            }
            state = 3;
            return;
        }
        if (action == 0x49) {
            state = 0x4b;
        } else if (action == 0x56) {
            state = 0x57;
        } else {
            state = 3;
        }
        // health is reset to 12800 at every engage outside the isStateResult mode.
        health = 12800;
        if (action != 3) {
            timer = action;
        }
        // The delay is weaponData entry 3 of the current row, passed to setFrame as its second
        // argument; mode -1 keeps it at 0.
        int delay = 0;
        if (mode != -1) {
            delay = weaponData[7 * mode + 3];
        }
        if (target == null) {
            // Once attributes[10] is used up, the queued action becomes the state directly and no
            // animation is started.
            if (attributes[10] <= 0) {
                state = timer;
                setPlayerState(state);
                return;
            }
            // Without a target the animation depends on timer: 0xd for 4, 0x50 for 0x56, 0xfe for
            // 0x49, curveB[0] in mode 4, and 9 otherwise. Facing is set straight ahead: 0 degrees,
            // or 180 when flags bit 0 is set.
            if (timer == 4) {
                setFrame(0xd, delay);
            } else if (timer == 0x56) {
                setFrame(0x50, delay);
            } else if (timer == 0x49) {
                setFrame(0xfe, delay);
            } else if (mode == 4) {
                setFrame(curveB[0], delay);
            } else {
                setFrame(9, delay);
            }
            facing = MathUtil.fromDegrees(0);
            if ((flags & 1) != 0) {
                facing = MathUtil.fromDegrees(180);
            }
        } else {
            // Takedown: a kind-1 target within 30 that is not dying, stunned or in states 39,
            // 0x28, 0x4b or 0x4d. Its attributes[11] must be 100 or -1, or the player's
            // attributes[19] between 1 and 99, and the action must be 1, 2 or 4. This branch
            // returns before the cost line at the end, so it spends no clip.
            int targetDistance = Game.distanceBetween(target, this);
            if (target.type == 1
                    && target.state != 39
                    && !target.isDying()
                    && !target.isStunned()
                    && target.state != 0x28
                    && target.state != 0x4b
                    && target.state != 0x4d
                    && targetDistance <= 30
                    && (target.attributes[11] == 0x64
                    || target.attributes[11] == -1
                    || (attributes[19] > 0
                    && attributes[19] < 0x64))
                    && (timer == 1
                    || timer == 2
                    || timer == 4)) {
                velX = 0;
                velY = 0;
                // The target's facing is read before both actors are turned toward each other, so
                // the reversal test below uses the facing it had when the takedown began.
                boolean targetFacingLeft = target.isLeftFacing();
                if (!isSameSideAs(target)) {
                    if (isLeftFacing()) {
                        setVisible(false);
                    } else {
                        setVisible(true);
                    }
                }
                if (target.posX > posX) {
                    setVisible(false);
                    target.setVisible(true);
                } else {
                    setVisible(true);
                    target.setVisible(false);
                }
                // A left-facing target that is not busy reverses the move about four times in
                // five. The player is nudged 15 pixels away from where it faces and thrown off
                // (209, once, as a lost hold): state 56 waits for that animation to end.
                if (targetFacingLeft
                        && (MathUtil.random(1, 5) != 2)
                        && !target.isBusy()) {
                    target.state = 0x4a;
                    posX += (isLeftFacing() ? 0xf << 8 : -0xf << 8);
                    setFrame(209, 1);
                    setPlayerState(56);
                    return;
                }
                // The takedown animation is 0x14 (20), or 0x7f (127) with sound 0x12 when
                // alternate animations are on, attributes[0] is 0 and the random roll is odd.
                int actionId = 0x14;
                if (Game.altAnimsEnabled && attributes[0] == 0) {
                    if ((MathUtil.random(0, 100) % 2) == 1) {
                        actionId = 0x7f;
                    }
                }
                if (actionId != 0x14) {
                    Game.playSound(0x12);
                }
                // In the guard state the takedown only switches to animation 0x50, leaving both
                // actors' states and the counter unchanged.
                if (state == 0x57) {
                    setFrame(0x50, 1);
                    return;
                }
                setFrame(actionId, 1);
                // State 0x12 (18) plays the takedown while the target is held in state 0x15 (21);
                // Game.counters[3] counts successful takedowns.
                state = 0x12;
                target.state = 0x15;
                Game.counters[3]++;
                return;
            } else {
                if (attributes[10] <= 0) {
                    state = timer;
                    setPlayerState(state);
                    return;
                }
                // rotateIndex rounds to 30-degree slots. For example, 200 degrees gives (200 + 16)
                // / 30 = 7, so ratios[7] is used.
                int angle = MathUtil.toDegrees(facing);
                int rotateIndex = (angle + 0x10) / 30;
                if (timer == 4) {
                    if (mode == 4) {
                        int degreeStep = 45;
                        // Mode 4 uses 45-degree slots: 100 degrees gives (100 + 22) / 45 = 2.
                        int aimSlot = (angle + (degreeStep / 2)) / degreeStep;
                        setFrame(curveA[aimSlot], delay);
                    } else {
                        setFrame(curveD[rotateIndex], delay);
                    }
                } else if (timer == 0x49) {
                    setFrame(curveC[rotateIndex], delay);
                } else if (timer == 0x56) {
                    setFrame(0x50, delay);
                } else if (mode == 4) {
                    int degreeStep = 45;
                    int aimSlot = (angle + (degreeStep / 2)) / degreeStep;
                    setFrame(curveB[aimSlot], delay);
                } else {
                    setFrame(ratios[rotateIndex], delay);
                }
                // Attacking a kind -1 target that is not idle sets Actor.lockTicks to 2.
                if (target != null && target.type == -1 && !target.isIdle()) {
                    Actor.lockTicks = 2;
                }
                armedFlag = true;
                if (!target.isSameSideAs(this)) {
                    armedFlag = false;
                }
            }
        }
        lastFacing = facing;
        // weaponData is read with a stride of 7 per mode, and field 3 is the cost charged here.
        // This line also runs when mode is -1, so it then reads weaponData[-4] and throws, unlike
        // the delay lookup above, which is guarded.
        attributes[10] -= weaponData[7 * mode + 3];
    }

    private void handleFight() {
        // While carried by a kind-0x17 owner the player copies its velocity through the attack.
        if ((owner != null)
                && (owner.type == 0x17)) {
            velX = owner.velX;
            velY = owner.velY;
        }
        if (Game.isStateResult()) {
            // Type 0 freezes the player. In the level-6 mode only the animation changes;
            // otherwise the player drops back to state 1.
            if (getCurrentAction() == 0) {
                velX = 0;
                velY = 0;
                state = 0x3f;
                return;
            }
        } else if (getCurrentAction() == 0) {
            velX = 0;
            velY = 0;
            setPlayerState(1);
            return;
        }
        // On a finished animation the attack either chains (engage(3) keeps the original action in
        // timer) or returns to the saved state.
        if (animator.isFinished()) {
            if (Game.isStateResult()) {
                restoreState();
                return;
            }
            // Pressing input chains another engage while attributes[10] still has budget. Otherwise the
            // saved state is restored.
            if (shouldAdvance() && (attributes[10] > 0)) {
                engage(3);
            } else {
                restoreState();
            }
            return;
        }
        // Hits are spawned only on frames whose attackBox is non-zero.
        updateBoundsFor(2);
        if ((attackBox[1] != 0 || attackBox[3] != 0) || (attackBox[0] != 0 || attackBox[2] != 0)) {
            // In the isStateResult mode a kind-16 hit is spawned with direction 0x80 when facing
            // left and 0 otherwise, and no mode-specific hit follows.
            if (Game.isStateResult()) {
                if (isLeftFacing()) {
                    Game.spawnEntityEx(
                            16, 0x80, attackBox[0],
                            attackBox[1], layer2, posX, posY, false, 10, 0,
                            isLeftFacing() ? 1 : 0
                    );
                } else {
                    Game.spawnEntityEx(
                            16, 0x00, attackBox[0],
                            attackBox[1], layer2, posX, posY, false, 10, 0,
                            isLeftFacing() ? 1 : 0
                    );
                }
                return;
            }
            if (mode == 0) {
                int angle = MathUtil.toDegrees(lastFacing);
                int degreeStep = 45;
                int aimSlot = (angle + (degreeStep / 2)) / degreeStep;
                // charging and chargeHeld are static, so every Player shares them. The first swing
                // sets chargeHeld, and while chargeHeld stays set, later frames spawn no new hit.
                if (charging || chargeHeld) {
                    if (charging && !chargeHeld) {
                        chargeHeld = true;
                        setFrame(attackFramesB[aimSlot], 1);
                        updateBoundsFor(2);
                        activeFlag = true;
                        Game.spawnEntityEx(
                                15, lastFacing, attackBox[0],
                                attackBox[1], layer2, posX, posY, false, 10, 0,
                                isLeftFacing() ? 1 : 0
                        );
                    }
                    return;
                }
                // First mode-0 swing: animation from attackFramesA by the 45-degree slot of
                // lastFacing, then a kind-15 hit; chargeHeld stops later frames of this swing from
                // spawning another.
                chargeHeld = true;
                setFrame(attackFramesA[aimSlot], 1);
                updateBoundsFor(2);
                activeFlag = false;
                Game.spawnEntityEx(
                        15, lastFacing, attackBox[0], attackBox[1],
                        layer2, posX, posY, false, 10, 0,
                        isLeftFacing()
                                ? 1
                                : 0
                );
            } else {
                // Kind 0x1a is used without a target, while autoReset is false, or against a
                // kind-1 target with attributes[0x35] 1; mode 4 plays its effect instead of any
                // spawn.
                if (target == null || (!autoReset) || (target != null) && target.type == 1 && target.attributes[0x35] == 1) {
                    if (mode == 4) {
                        playAttackFx();
                        return;
                    }
                    Game.spawnEntity(
                            0x1a, lastFacing, attackBox[0],
                            attackBox[1], layer2, posX, posY, true, 0
                    );
                } else if (timer == 32) {
                    if (mode == 4) {
                        playAttackFx();
                        return;
                    }
                    // Attacks returning to state 32 spawn kind 0 shifted by velX and pass velX
                    // along, so the shot inherits the speed of the owner the player rides.
                    Game.spawnEntity(
                            0, facing, attackBox[0] + velX, attackBox[1], layer2,
                            posX + velX, posY, true, velX
                    );
                } else {
                    if (mode == 4) {
                        playAttackFx();
                        return;
                    }
                    Game.spawnEntity(
                            0, lastFacing, attackBox[0], attackBox[1], layer2,
                            posX, posY, true, 0
                    );
                }
            }
        }
    }

    /**
     * Plays sound 0x1a and puts effect 0x3e on the target, or 200 px ahead of the player's facing
     * when there is none.
     */
    private void playAttackFx() {
        Game.playSound(0x1a);
        if (target != null) {
            // While the player rides a kind 0x17 owner, the effect is drawn 80 pixels to the
            // right of the target.
            if ((owner != null)
                    && (owner.type == 0x17)) {
                setupSpawn(
                        0x3e, target.posX + (0x50 << 8),
                        target.posY
                );
            } else {
                setupSpawn(0x3e, target.posX, target.posY);
            }
            return;
        }
        int offset = 200;
        if (isLeftFacing()) {
            offset = -200;
        }
        setupSpawn(0x3e, (posX + (offset << 8)), posY);
    }

    /**
     * Returns the first index of lookupArray that holds the current action id, or -1 for a null
     * array or no match.
     */
    final int indexOfValue(int[] lookupArray) {
        if (lookupArray == null) {
            return -1;
        }
        int tileType = getCurrentAction();
        for (int i = 0; i < lookupArray.length; i++) {
            if (lookupArray[i] == tileType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * State 4: standing inside a tile area. Tile codes 4, 5, 6 and 7 under the player are exits
     * up, down, left and right: with the matching key held and a walkable tile beyond, the player
     * leaves with frame 7 and a direction, which state 1 turns into a one-tile move. Other held
     * keys switch to state 5.
     */
    private void moveOnTiles() {
        // Creature.rangeLocked and Creature.paused are set every frame the player stays in this
        // state.
        Creature.rangeLocked = true;
        Creature.paused = true;
        getCenterTile();
        // Tile code 1 under the player ends the state at once with an upward one-tile step.
        if (tileData[8] == 1) {
            velY = 0;
            velX = 0;
            setFrame(7, 1);
            state = 1;
            direction = 1;
            return;
        }
        // health is 0x1400 (5120) in this state, lower than the 0x3200 of idle and walking.
        health = 0x1400;
        // Actions 3 and 5 hold the player still; action 3 becomes the resting frame 5 once it
        // finishes.
        if ((getCurrentAction() == 3) || (getCurrentAction() == 5)) {
            velX = 0;
            velY = 0;
        }
        if ((getCurrentAction() == 3) && (animator.isFinished())) {
            setFrame(5, -1);
        }
        if (Game.isKeyHeld(16350) && (Actor.isWalkableType(tileData[8]))) {
            // tile coordinates: 8 fractional bits, 20-pixel tiles
            int tileX = (posX >> 8) / 20;
            int tileY = (posY >> 8) / 20;
            // Up on exit tile 4: leave when the tile above is walkable, otherwise stay in state 4
            // at rest.
            if (Game.isKeyHeld(1038) && (tileData[8] == 4)) {
                if (Actor.isWalkableType(Game.tileAt(tileX, tileY - 1))) {
                    setFrame(7, 1);
                    state = 1;
                    direction = 1;
                    velY = 0;
                    velX = 0;
                    return;
                }
                setFrame(5, -1);
                state = 4;
                velY = 0;
                velX = 0;
                return;
            }
            // Down on exit tile 5 mirrors up, checking the tile below.
            if (Game.isKeyHeld(2944) && (tileData[8] == 5)) {
                if (Actor.isWalkableType(Game.tileAt(tileX, tileY + 1))) {
                    setFrame(7, 1);
                    state = 1;
                    direction = 3;
                    velY = 0;
                    velX = 0;
                    return;
                }
                setFrame(5, -1);
                state = 4;
                velY = 0;
                velX = 0;
                return;
            }
            // Left on exit tile 6 checks the tile to the left; the facing is set even when the
            // tile is not an exit.
            if (Game.isKeyHeld(4242)) {
                setVisible(true);
                if (tileData[8] == 6) {
                    if (Actor.isWalkableType(Game.tileAt(tileX - 1, tileY))) {
                        setFrame(7, 1);
                        state = 1;
                        direction = 2;
                        velY = 0;
                        velX = 0;
                        return;
                    }
                    setFrame(5, -1);
                    state = 4;
                    velY = 0;
                    velX = 0;
                    return;
                }
            }
            // Right on exit tile 7 mirrors left.
            if (Game.isKeyHeld(8776)) {
                setVisible(false);
                if (tileData[8] == 7) {
                    if (Actor.isWalkableType(Game.tileAt(tileX + 1, tileY))) {
                        setFrame(7, 1);
                        state = 1;
                        direction = 4;
                        velY = 0;
                        velX = 0;
                        return;
                    }
                    setFrame(5, -1);
                    state = 4;
                    velY = 0;
                    velX = 0;
                    return;
                }
            }
            // Any other held key starts moving inside the area (state 5).
            setFrame(6, -1);
            state = 5;
        }
        // Attacks here return to state 4.
        if (shouldAdvance()) {
            velX = 0;
            velY = 0;
            engage(4);
            return;
        }
        // Key 1 starts a hit; otherwise KEY_ICHIUN may start the wait.
        if (Game.isKeyPressed(1)) {
            startHit(4);
        } else if (Game.isKeyPressed(0x80000)) {
            // Waiting also needs the feature enabled, a target in range and attributes[16] above zero.
            if ((!disabled) && (target != null) && (isWithinRange(target)) && (attributes[16] > 0)) {
                startWait();
            }
        }
    }

    /**
     * State 5: moving inside a tile area at 0x500 vertically and 0x600 horizontally. The exit code
     * in the key's direction leaves the area when the tile beyond is walkable; the exit code for
     * the opposite side starts the state-11 climb with animation 41. Releasing the keys returns to
     * state 4.
     */
    private void moveWithItems() {
        health = 0x1400;
        if (Game.isKeyHeld(16350)) {
            updateTileCache();
            if (Actor.isWalkableType(tileData[8])) {
                velX = 0;
                velY = 0;
                int tileX = (posX >> 8) / 20;
                int tileY = (posY >> 8) / 20;
                // Up on code 4 leaves or stops; up on code 5 starts the climb attempt; any other
                // tile moves up.
                if (Game.isKeyHeld(1038)) {
                    if (tileData[8] == 4) {
                        if (Actor.isWalkableType(Game.tileAt(tileX, tileY - 1))) {
                            setFrame(7, 1);
                            state = 1;
                            direction = 1;
                            velY = 0;
                            velX = 0;
                            return;
                        }
                        setFrame(5, -1);
                        state = 4;
                        velY = 0;
                        velX = 0;
                        return;
                    }
                    // Code 5 is the downward exit, so pressing up on it turns into a climb attempt
                    // instead.
                    if (tileData[8] == 5) {
                        velX = 0;
                        velY = 0;
                        setFrame(41, 1);
                        state = 11;
                        return;
                    }
                    // Up moves 0x500 (5 px) per frame.
                    velY = -0x500;
                }
                if (Game.isKeyHeld(2944)) {
                    if (tileData[8] == 5) {
                        if (Actor.isWalkableType(Game.tileAt(tileX, tileY + 1))) {
                            setFrame(7, 1);
                            state = 1;
                            direction = 3;
                            velY = 0;
                            velX = 0;
                            return;
                        }
                        setFrame(5, -1);
                        state = 4;
                        velY = 0;
                        velX = 0;
                        return;
                    }
                    if (tileData[8] == 4) {
                        velX = 0;
                        velY = 0;
                        setFrame(41, 1);
                        state = 11;
                        return;
                    }
                    velY = 0x500;
                }
                // Left on code 6 leaves or stops; left on code 7 starts the climb attempt;
                // otherwise it moves 0x600 (6 px) per frame.
                if (Game.isKeyHeld(4242)) {
                    setVisible(true);
                    if (tileData[8] == 6) {
                        if (Actor.isWalkableType(Game.tileAt(tileX - 1, tileY))) {
                            setFrame(7, 1);
                            state = 1;
                            direction = 2;
                            velY = 0;
                            velX = 0;
                            return;
                        }
                        setFrame(5, -1);
                        state = 4;
                        velY = 0;
                        velX = 0;
                        return;
                    }
                    if (tileData[8] == 7) {
                        velX = 0;
                        velY = 0;
                        setFrame(41, 1);
                        state = 11;
                        return;
                    }
                    velX = -0x600;
                }
                if (Game.isKeyHeld(8776)) {
                    setVisible(false);
                    if (tileData[8] == 7) {
                        if (Actor.isWalkableType(Game.tileAt(tileX + 1, tileY))) {
                            setFrame(7, 1);
                            state = 1;
                            direction = 4;
                            velY = 0;
                            velX = 0;
                            return;
                        }
                        setFrame(5, -1);
                        state = 4;
                        velY = 0;
                        velX = 0;
                        return;
                    }
                    // Right on code 6 leaves rightward when tileData[11] is walkable, otherwise
                    // starts the climb attempt.
                    if (tileData[8] == 6) {
                        if (Actor.isWalkableType(tileData[11])) {
                            setFrame(7, 1);
                            state = 1;
                            direction = 4;
                            velY = 0;
                            velX = 0;
                            return;
                        }
                        if (Actor.isWalkableType(tileData[11])) {
                            setFrame(7, 1);
                            state = 1;
                            direction = 4;
                            velY = 0;
                            velX = 0;
                            return;
                        }
                        velX = 0;
                        velY = 0;
                        setFrame(41, 1);
                        state = 11;
                        return;
                    }
                    velX = 0x600;
                }
                // Frame 6 and move() apply every frame a walkable centre tile is under the player;
                // move's tile pass in state 5 handles the area edges.
                setFrame(6, -1);
                move();
            }
            // Tile code 1 ends the state with an upward one-tile step, checked after move on every
            // frame with keys held.
            if (tileData[8] == 1) {
                setFrame(7, 1);
                state = 1;
                direction = 1;
                velY = 0;
                velX = 0;
                return;
            }
        } else {
            velX = 0;
            velY = 0;
            setFrame(5, -1);
            state = 4;
        }
        if (shouldAdvance()) {
            velX = 0;
            velY = 0;
            engage(4);
        } else if (Game.isKeyPressed(1)) {
            startHit(4);
        }
    }

    /**
     * State 10: a jump. Actions 0x26 and 0x4e move 0x800 (8 px) per frame in the facing direction;
     * when the animation ends, attributes[4] may add a diagonal jump, and the landing tile picks
     * state 4 (water), 0x4f (79, fire) or idle.
     */
    private void handleTurn() {
        // State 6 starts this state with setFrame(attributes[4], 1), so attributes[4] is both the
        // animation id and the jump selector here.
        if (((getCurrentAction() == 0x26) || (getCurrentAction() == 0x4e))
                && !animator.isFinished()) {
            velX = 0x800;
            if ((flags & 1) != 0) {
                velX = -0x800;
            }
            move();
        }
        if (animator.isFinished()) {
            velX = 0;
            velY = 0;
            // attributes[4] values 0x28 and 0x27 move the player 40 pixels horizontally and 60 pixels
            // vertically, in opposite diagonal directions. The sign depends on flags bit 0.
            if (attributes[4] == 0x28) {
                if ((flags & 1) != 0) {
                    posX += (0x28 << 8);
                    posY -= (0x3c << 8);
                } else {
                    posX -= (0x28 << 8);
                    posY -= (0x3c << 8);
                }
            } else if (attributes[4] == 0x27) {
                if ((flags & 1) != 0) {
                    posX -= (0x28 << 8);
                    posY += (0x3c << 8);
                } else {
                    posX += (0x28 << 8);
                    posY += (0x3c << 8);
                }
            }
            // getCenterTile refreshes the tile under the new position before the water and fire
            // tests.
            getCenterTile();
            if (isInWaterTile()) {
                setFrame(5, -1);
                state = 4;
                return;
            }
            if (isInFireTile()) {
                setFrame(5, -1);
                state = 0x4f;
                return;
            }
            setFrame(0, -1);
            state = 1;
        }
    }

    /**
     * State 8: the hurt hop. When its animation ends the player is moved 20 px up (action 0x38) or
     * down (others), then 30 px left for direction 2 or right otherwise, and the new tile or held
     * key picks the next state.
     */
    private void handleSprint() {
        if (animator.isFinished()) {
            layer2 = 20;
            // 0x1400 is 20 px; the X shift below, 7680, is 30 px.
            if (getCurrentAction() == 0x38) {
                posY -= 0x1400;
            } else {
                posY += 0x1400;
            }
            if (direction == 2) {
                posX -= 7680;
                getCenterTile();
                if (isInWaterTile()) {
                    setFrame(5, -1);
                    state = 4;
                    velY = 0;
                    velX = 0;
                    return;
                }
                if (isInFireTile()) {
                    setFrame(5, -1);
                    state = 0x4f;
                    velY = 0;
                    velX = 0;
                    return;
                }
                // Holding the same direction continues: state 2 when armed, otherwise the dash
                // (state 12) with frame 23 and sound 27 on water or tile 15. Velocity is cleared,
                // so the dash moves only while attributes[6] still holds at least 5.
                if (Game.isKeyHeld(4112)) {
                    if (armed) {
                        setPlayerState(2);
                    } else {
                        setFrame(23, -1);
                        state = 12;
                        getCenterTile();
                        if (isInWaterTile()
                                || tileData[8] == 0xf) {
                            Game.playSound(27);
                        }
                    }
                    velY = 0;
                    velX = 0;
                    return;
                }
                // Without the key the hop ends in idle with direction cleared.
                direction = 0;
                setFrame(0, -1);
                state = 1;
                velY = 0;
                velX = 0;
            } else {
                posX += 7680;
                getCenterTile();
                if (isInWaterTile()) {
                    setFrame(5, -1);
                    state = 4;
                    velY = 0;
                    velX = 0;
                    return;
                }
                if (isInFireTile()) {
                    setFrame(5, -1);
                    state = 0x4f;
                    velY = 0;
                    velX = 0;
                    return;
                }
                if (Game.isKeyHeld(8256)) {
                    if (armed) {
                        setPlayerState(2);
                    } else {
                        setFrame(23, -1);
                        state = 12;
                        getCenterTile();
                        if (isInWaterTile()
                                || tileData[8] == 0xf) {
                            Game.playSound(27);
                        }
                    }
                    velY = 0;
                    velX = 0;
                    return;
                }
                direction = 0;
                setFrame(0, -1);
                state = 1;
                velY = 0;
                velX = 0;
            }
        }
    }

    /**
     * State 7: the climb started by tryClimb. When the animation ends the player is moved by the
     * climb: 0x1c (28) 84 px in the facing direction, 0x1d (29) 40 px up, 0x1e (30) 40 px down.
     * Then water ends in state 4, no key in idle, and the key matching direction continues walking
     * or dashing.
     */
    private void handleSwitch() {
        if (animator.isFinished()) {
            layer2 = 20;
            // Game.spawnCount is set to 8 on landing; snapToTile sets it to 32.
            Game.spawnCount = 8;
            if (getCurrentAction() == 0x1c) {
                if ((flags & 1) != 0) {
                    posX -= (0x54 << 8);
                } else {
                    posX += (0x54 << 8);
                }
            } else if (getCurrentAction() == 0x1d) {
                posY -= 0x28 << 8;
            } else if (getCurrentAction() == 0x1e) {
                posY += 0x28 << 8;
            }
            getCenterTile();
            if (isInWaterTile()) {
                setFrame(5, -1);
                state = 4;
                return;
            }
            if (!Game.isKeyHeld(16350)) {
                setFrame(0, -1);
                state = 1;
                velY = 0;
                velX = 0;
                return;
            }
            // Directions 1 and 3 continue walking; 2 and 4 walk when armed, otherwise dash with
            // frame 23.
            switch (direction) {
                case 1 -> {
                    if (Game.isKeyHeld(1028)) {
                        setPlayerState(2);
                        velY = 0;
                        velX = 0;
                    } else {
                        setFrame(0, -1);
                        state = 1;
                        velY = 0;
                        velX = 0;
                    }
                }
                case 2 -> {
                    if (Game.isKeyHeld(4112)) {
                        if (armed) {
                            setPlayerState(2);
                        } else {
                            setFrame(23, -1);
                            state = 12;
                            getCenterTile();
                            if (isInWaterTile()
                                    || tileData[8] == 0xf) {
                                Game.playSound(27);
                            }
                        }
                        velY = 0;
                        velX = 0;
                    } else {
                        setFrame(0, -1);
                        state = 1;
                        velY = 0;
                        velX = 0;
                    }
                }
                case 3 -> {
                    if (Game.isKeyHeld(2304)) {
                        setPlayerState(2);
                        velY = 0;
                        velX = 0;
                    } else {
                        setFrame(0, -1);
                        state = 1;
                        velY = 0;
                        velX = 0;
                    }
                }
                case 4 -> {
                    if (Game.isKeyHeld(8256)) {
                        if (armed) {
                            setPlayerState(2);
                        } else {
                            setFrame(23, -1);
                            state = 12;
                            getCenterTile();
                            if (isInWaterTile()
                                    || tileData[8] == 0xf) {
                                Game.playSound(27);
                            }
                        }
                        velY = 0;
                        velX = 0;
                    } else {
                        setFrame(0, -1);
                        state = 1;
                        velY = 0;
                        velX = 0;
                    }
                }
            }
        } else if (getCurrentAction() == 0x1d) {
            if (animator.getPosition() < 4) {
                layer2 = 20;
            } else {
                layer2 = 19;
            }
        } else if (getCurrentAction() == 0x1e) {
            layer2 = 21;
        }
    }

    /**
     * State 26: end of a climb over a ledge. Frame 2 moves the player to draw layer 20; when the
     * animation ends the player steps 16 px (0x1000) forward, snaps onto walkable ground just
     * below or above if needed, and goes idle.
     */
    private void snapToTile() {
        if (getCurrentFrame() == 2) {
            layer2 = 20;
        }
        if (animator.isFinished()) {
            Game.spawnCount = 32;
            if (isLeftFacing()) {
                posX -= 0x1000;
            } else {
                posX += 0x1000;
            }
            int tileX = (posX >> 8) / 20;
            int tileY = (posY >> 8) / 20;
            // off solid ground: settle onto the centre of a solid tile just below or above
            if (!Actor.isWalkableType(Game.tileAt(tileX, tileY))) {
                if (Actor.isWalkableType(Game.tileAt(tileX, tileY + 1))) {
                    // Example: at tile row 4 with a walkable tile below, posY becomes (5 * 20 +
                    // 10) << 8, the centre of row 5.
                    posY = (tileY + 1) * 20
                            + 10 << 8;
                } else if (Actor.isWalkableType(Game.tileAt(tileX, tileY - 1))) {
                    posY = (tileY - 1) * 20
                            + 10 << 8;
                }
            }
            state = 1;
            setFrame(0, -1);
        }
    }

    /**
     * State 28: when the animation ends the player is pushed 20 px down and 20 px in its facing
     * direction and starts falling (state 0x1b, 27) with animation 0x48.
     */
    private void knockBack() {
        if (animator.isFinished()) {
            posY += 0x1400;
            if (isLeftFacing()) {
                posX -= 0x1400;
            } else {
                posX += 0x1400;
            }
            state = 0x1b;
            setFrame(0x48, -1);
        }
    }

    
    /**
     * State 54: recoil. While a kind-23 owner carries the player it drifts at 2816 (11 px) per
     * frame; when the animation ends the tile, the owner and the mode pick the next state,
     * otherwise move() runs.
     */
    private void updateOnGround()
    {
        if(Game.player.owner != null && ((Actor)Game.player.owner).type == 23)
        {
            super.velX = 2816;
        }
        
        if(animator.isFinished())
        {
            if(Game.player.owner != null && ((Actor)Game.player.owner).type == 23)
            {
                super.velX = 2816;
            }
            else
            {
                super.velX = 0;
                super.velY = 0;
            }
            
            // Order of the landing checks: water (state 4), kind-23 owner (32), fire (79), the
            // isStateResult mode (64 boosted, 63 otherwise), then mode 3 (83) or idle.
            getCenterTile();
            if(isInWaterTile())
            {
                setFrame(5, -1);
                state = 4;
            }
            else if(Game.player.owner != null && ((Actor)Game.player.owner).type == 23)
            {
                setFrame(5, -1);
                state = 32;
            }
            else if(isInFireTile())
            {
                setFrame(5, -1);
                state = 79;
            }
            else if(Game.isStateResult())
            {
                if(boosted)
                {
                    setFrame(24, -1);
                    state = 64;
                }
                else
                {
                    setFrame(0, -1);
                    state = 63;
                }
            }
            else
            {
                if(mode == 3)
                {
                    setPlayerState(83);
                }
                else
                {
                    setFrame(0, -1);
                    state = 1;
                }
            }
        }
        else
        {
            move();
        }
    }

    
    /**
     * Applies a hit to the player. Hits are ignored while paused, while combo is positive, in
     * states 8, 12, 16, 17 and 77, and while airborne; accepted hits restart the regeneration
     * delay. Damage goes to attributes[3] or, with a kind-1 actor held in target2, to that actor
     * instead. Health at 0 enters state 17 and reports the death.
     */
    final void takeDamage(Actor attacker, int damage, int attackType)
    {
        if(paused)
        {
            return;
        }
        
        if(combo > 0)
        {
            return;
        }
        
        if(state != 8 && state != 17 && state != 12 && state != 16 && !isAirborne() && state != 77)
        {
            hitPause = 30;
            
            // Carrying a kind-6 actor halves the damage, otherwise attack type 3 quarters it: 25
            // becomes 12 or 6.
            if(target2 != null && ((Actor)target2).type == 6)
            {
                damage >>= 1;
            }
            else if(attackType == 3)
            {
                damage >>= 2;
            }
            
            // A kind-1 actor held in target2 takes the hit through onHit, and the player's health
            // is untouched.
            if(target2 != null && ((Actor)target2).type == 1)
            {
                onHit(target2, damage, 1, 0, 0);
            }
            else
            {
                attributes[3] -= damage;
                
                if(attributes[3] <= 0)
                {
                    attributes[3] = 0;
                    setPlayerState(17);
                    Game.onPlayerDeath();
                    return;
                }
                // Under a kind-104 owner with attributes[2] 1 the hit only costs health; the
                // reaction and blink below are skipped.
                if(owner != null && ((Actor)owner).type == 104 && owner.attributes[2] == 1)
                {
                    return;
                }
                
                // No reaction in states 7, 9, 11, 15 and 16.
                if(state != 7 && state != 9 && state != 11 && state != 15 && state != 16)
                {
                    switch (attackType)
                    {
                        // Type 2 turns the player toward the attacker, plays the hurt animation
                        // and enters state 8 unless Game.warping is set while the player cannot
                        // move, in states 73 to 75, or in mode 3.
                        case 2:

                            if(attacker.posX >= posX)
                            {
                                setVisible(false);
                            }

                            if(Game.isStateResult())
                            {
                                if(boosted)
                                {
                                    setFrame(27, 1);
                                }
                                else
                                {
                                    setFrame(5, 1);
                                }
                            }
                            else
                            {
                                setFrame(21, 1);
                            }

                            if((Game.warping && !canMove) || state == 73 || state == 74 || state == 75 || mode == 3)
                            {
                            }
                            else
                            {
                                state = 8;
                            }

                            break;
                        default:

                            // Other types flip the facing only for an idle player with no target
                            // hit by a kind-2 attacker whose attributes[3] points against the way
                            // the player faces.
                            if(attacker != null && attacker.type == 2 && (attacker.attributes[3] < 0 && isLeftFacing() || attacker.attributes[3] > 0 && !isLeftFacing()) && target == null && state == 1)
                            {
                                flags ^= 1;
                            }

                            break;
                    }
                    
                }

                // hitPending (the player's blink after a hit) is latched only once; later hits
                // leave anchor (its frames) alone until the player's draw counts it below 0.
                if(attackType != 2 && !hitPending)
                {
                    hitPending = true;
                    anchor = 6;
                }
                if(state == 16)
                {
                    interrupt(5);
                }
                
            }
            
        }
    }


    /**
     * State 9: the player rides or carries a kind-6 actor in target2 and steers its cursor. The
     * cursor is kept as a world position in target2.attributes[6] and [7] and as an offset from
     * the view in [8] and [9]; keys move it 16 px, bounds and a ray cast limit it, and target2 is
     * aimed at it. Afterwards the frames of both actors are kept in step, and key 1 dismounts when
     * target2.attributes[2] has bit 0 set.
     */
    private void updateChase2()
    {
        // carried is dereferenced here before the null checks below, so this method assumes a
        // locked target is present.
        target2.updateBoundsFor(1);

        // The player's own position in the same 8-bit fixed point as the cursor; for example
        // cameraX 100 on a 240 px wide screen gives (100 + 120) << 8 = 56320.
        int dist, tx, ty;
        int scaledX = Game.viewX + Features.screenWidth / 2 << 8;
        // scaledY uses the full screen height, so the reference point in attributes[2] mode 2 is
        // the bottom centre of the view.
        int scaledY = Game.viewY + Features.screenHeight << 8;

        if(target2 != null && ((Actor)target2).type == 6)
        {
            // The attack key, or target2 resting in state 0, marks target2 active (attributes[4] =
            // 1) while the player can act; state 0 also becomes 2 and re-enables canMove.
            if((Game.isKeyHeld(16416) || target2.state == 0) && Game.player.canAct)
            {
                target2.attributes[4] = 1;
                if(!canMove && target2.state == 0)
                {
                    canMove = true;
                }
                if(target2.state == 0)
                {
                    target2.state = 2;
                }
            }

            // Touch input adds to the cursor X; otherwise, when the camera is locked, the cursor
            // follows the player and keeps the stored offsets in attributes[8]/attributes[9].
            if(Game.touchInput != null && Game.touchInput.enabled)
            {
                target2.attributes[6] += (Game.touchInput.stats << 8);
            }
            else if(Game.cameraLock != 0)
            {
                target2.attributes[6] = (Game.viewX << 8) + target2.attributes[8];
                target2.attributes[7] = (Game.viewY << 8) + target2.attributes[9];
            }

            // The cursor is converted to screen space first, so the 4096 (16 px) key steps act in
            // screen pixels before the view offset is added back.
            if(Game.isKeyHeld(16350))
            {
                tx = Game.toScreenX(target2.attributes[6]) << 8;
                ty = Game.toScreenY(target2.attributes[7]) << 8;
                int mx = tx + (Game.viewX << 8);
                int my = ty + (Game.viewY << 8);

                int width;
                boolean skip = false;

                if(Game.isKeyHeld(8776))
                {
                    tx += 4096;
                }
                if(Game.isKeyHeld(4242))
                {
                    tx -= 4096;
                }
                if(Game.isKeyHeld(1038))
                {
                    ty -= 4096;
                }
                if(Game.isKeyHeld(2944))
                {
                    ty += 4096;
                }

                target2.attributes[8] = tx;
                target2.attributes[9] = ty;
                tx += (Game.viewX << 8);
                ty += (Game.viewY << 8);

                // X is always clamped to the world bounds; in mode attributes[2] == 2 both axes get
                // extra margins, with a wider bottom margin than top margin.
                tx = Game.clamp(tx, Game.colorTable[0], Game.colorTable[2]);

                if(target2.attributes[2] == 2)
                {
                    // Mode 2 keeps the cursor 20 px (5120) inside the sides, 58 px (14848) below
                    // the top and 80 px (20480) above the bottom of Game.colorTable.
                    tx = Game.clamp(tx, Game.colorTable[0] + 5120, Game.colorTable[2] - 5120);
                    ty = Game.clamp(ty, Game.colorTable[1] + 14848, Game.colorTable[3] - 20480);
                }
                else
                {
                    ty = Game.clamp(ty, Game.colorTable[1], Game.colorTable[3]);
                }

                dist = MathUtil.angle(tx - target2.posX, ty - target2.posY);

                // The ray cast runs from the cursor to the centre of the player's hitBox; a result
                // at or below 0 means the cursor cannot be used.
                width = Game.rayCast(tx, ty, hitBox[0] + ((hitBox[2] - hitBox[0]) >> 1), hitBox[1] + ((hitBox[3] - hitBox[1]) >> 1));

                int clampedX = tx;
                int clampedY = ty;

                // Blocked or out of range: keep the unclamped cursor position
                if(width <= 0 || !Actor.canTargetAt(this, dist))
                {
                    // A rejected cursor falls back to the position it had before this frame's
                    // keys, and skip leaves target2's aim unchanged.
                    tx = mx;
                    ty = my;
                    skip = true;
                }

                switch (target2.attributes[3])
                {
                    // With attributes[3] == 5, backing off turns on when the cursor is beyond 234 and
                    // left or up is held, or nearer than 149 and right or up is held.
                    case 5:

                        if(dist > 234 && (Game.isKeyHeld(4242) || Game.isKeyHeld(1038)))
                        {
                            backingOff = true;
                        }
                        else if(dist < 149 && (Game.isKeyHeld(8776) || Game.isKeyHeld(1038)))
                        {
                            backingOff = true;
                        }
                        else
                        {
                            backingOff = false;
                        }

                        break;
                }

                // backingOff overrides the rejection, keeping the clamped cursor and letting the
                // aim below run.
                if(backingOff)
                {
                    skip = false;

                    tx = clampedX;
                    ty = clampedY;
                }

                // The offsets relative to the player is stored again after clamping, so that the
                // camera-lock branch above rebuilds the same cursor next frame.
                target2.attributes[8] = tx - (Game.viewX << 8);
                target2.attributes[9] = ty - (Game.viewY << 8);
                target2.attributes[6] = tx;
                target2.attributes[7] = ty;

                // attributes[10] is the ray-cast result plus 20.
                target2.attributes[10] = Game.rayCast(tx, ty, target2.posX, target2.posY) + 20;
                target2.updateBoundsFor(1);

                if(!skip)
                {
                    if(target2.attributes[2] == 2)
                    {
                        target2.attributes[5] = MathUtil.angle(tx - scaledX, ty - scaledY);
                    }
                    else
                    {
                        target2.attributes[5] = dist;
                    }

                    // In mode 2 target2's frame follows the aim angle: above 202 picks 11, below
                    // 181 picks 8, otherwise 5. Other modes turn target2 with steerTo.
                    if(target2.attributes[2] == 2)
                    {
                        if(target2.attributes[5] > 202)
                        {
                            target2.setFrame(11, -1);
                        }
                        else
                        {
                            if(target2.attributes[5] < 181)
                            {
                                target2.setFrame(8, -1);
                            }
                            else
                            {
                                target2.setFrame(5, -1);
                            }
                        }
                    }
                    else
                    {
                        target2.steerTo(this, target2.attributes[5]);
                    }
                }
            }

            // Mode 2 only pins the player's X to target2 and returns; its bit 0 is clear, so the
            // dismount below could not run in that mode anyway.
            if(target2.attributes[2] == 2)
            {
                posX = target2.posX;
                return;
            }

            if(target2 != null && target2.attributes[2] != 2)
            {
                // target2's frame is rebuilt from Actor.toFrameIndex of its current action,
                // shifted by 7 while it is in state 2.
                int stateOffset = 0;
                int base = Actor.toFrameIndex(target2.getCurrentAction());
                if(target2.state == 2)
                {
                    stateOffset = 7;
                }
                target2.setFrame(stateOffset + base, -1);
            }
            int animId = target2.getCurrentAction();
            int animOffset = 31;
            if(target2.attributes[4] == 1)
            {
                if(target2.state == 2)
                {
                    animOffset = 31;
                }
                else
                {
                    animOffset = 148;
                }
                animId = Actor.toFrameIndex(target2.getCurrentAction());
            }
            // The player's frame is the offset plus target2's frame: an active target2 in state 2
            // uses 31, an active one in other states 148, an inactive one 31 plus its raw action.
            // For example, 31 + 4 = 35 falls in 34 to 37, so the player draws on layer 19.
            this.setFrame(animOffset + animId, -1);
            // Sums from 34 to 37, and sums above 150, use draw layer 19; everything else uses layer
            // 20.
            if((animOffset + animId > 33 && animOffset + animId <= 37) || (animOffset + animId > 150))
            {
                this.layer2 = 19;
            }
            else
            {
                this.layer2 = 20;
            }
            // target2 always shares the player's X position.
            target2.posX = this.posX;

            // The target is placed one unit above or below the player depending on attributes[5], which
            // changes which one draws in front; 0 and values beyond maxAngle leave y unchanged.
            if(target2.attributes[5] >= 128 && target2.attributes[5] <= MathUtil.MAX_ANGLE)
            {
                target2.posY = this.posY - 1;
            }
            else
            {
                if(target2.attributes[5] > 0 && target2.attributes[5] < 128)
                {
                    target2.posY = this.posY + 1;
                }
            }

            // Dismounting is only allowed when bit 0 of attributes[2] is set; attributes[1] picks both the
            // target's animation and the side the player is placed on.
            if(Game.isKeyPressed(1) && (target2.attributes[2] & 1) != 0)
            {
                target2.state = 0;
                target2.attributes[4] = 0;
                target2.setFrame(target2.attributes[1], -1);
                this.layer2 = 20;
                // The player is placed by target2.attributes[1]: above 3 it goes 20 px (5120)
                // above target2, at 3 30 px (7680) to its left, otherwise 30 px below.
                if(target2.attributes[1] > 3)
                {
                    this.posY = target2.posY - 5120;
                }
                else if(target2.attributes[1] == 3)
                {
                    this.posX = target2.posX - 7680;
                }
                else
                {
                    this.posY = target2.posY + 7680;
                }
                this.setFrame(0, -1);
                this.state = 1;
                Game.setScreenMode(1);
                target2.owner2Ref = null;
                target2 = null;
            }
        }
    }


    /**
     * lockOn() runs before the attributes[18]/attributes[19] reads, but the key-held branch and the final
     * line still use carried without a lock.
     */
    private void updateAim()
    {
        if(Game.isKeyPressed(16416) && Game.enemy.state != 6)
        {
            lockOn();
            int dist;

            // The fire pose follows the angle from the point 66 px (16896) above the player to the
            // aim point: above 224 picks 225, above 202 picks 224, above 181 picks 223, 65 to 128
            // picks 226, 129 to 181 picks 223, 10 to 64 picks 227. Angles outside 10 to 245 pick
            // 226. For example, 150 gives 223.
            if((dist = MathUtil.angle(target2.attributes[18] - posX, target2.attributes[19] - (posY - 16896))) <= 245 && dist >= 10)
            {
                if(dist > 224)
                {
                    setFrame(225, -1);
                }
                else if(dist > 202)
                {
                    setFrame(224, -1);
                }
                else if(dist > 181)
                {
                    setFrame(223, -1);
                }
                else if(dist > 64 && dist <= 128)
                {
                    setFrame(226, -1);
                }
                else if(dist > 128 && dist <= 192)
                {
                    setFrame(223, -1);
                }
                else
                {
                    setFrame(227, -1);
                }
            }
            else
            {
                setFrame(226, -1);
            }
        }
        // Held keys move the aim point 16 px (4096) per frame inside Game.colorTable; the move is
        // undone when the point enters Game.enemy's hitBox widened by half its height above and
        // below, or when the ray cast from the player's centre is blocked.
        if(Game.isKeyHeld(16350))
        {
            int dist;
            int ix = target2.attributes[18];
            int iy = target2.attributes[19];

            int ox = ix;
            int oy = iy;

            if(Game.isKeyHeld(8776))
            {
                ix += 4096;
            }
            if(Game.isKeyHeld(4242))
            {
                ix -= 4096;
            }
            if(Game.isKeyHeld(1038))
            {
                iy -= 4096;
            }
            if(Game.isKeyHeld(2944))
            {
                iy += 4096;
            }

            int cx = Game.clamp(ix, Game.colorTable[0], Game.colorTable[2]);
            int cy = Game.clamp(iy, Game.colorTable[1], Game.colorTable[3]);

            int halfH = (Game.enemy.hitBox[3] - Game.enemy.hitBox[1]) >> 1;
            if(Game.rectOverlaps(cx, cy, Game.enemy.hitBox[0], Game.enemy.hitBox[1] - halfH, Game.enemy.hitBox[2], Game.enemy.hitBox[3] + halfH))
            {
                cx = ox;
                cy = oy;
            }
            int w = Game.rayCast(cx, cy, hitBox[0] + ((hitBox[2] - hitBox[0]) >> 1), hitBox[1] + ((hitBox[3] - hitBox[1]) >> 1));

            if(w <= 0)
            {
                cx = ox;
                cy = oy;
            }

            target2.attributes[18] = cx;
            target2.attributes[19] = cy;

            // attributes[20] stores the ray length from the aim point to target2 plus 20.
            target2.attributes[20] = Game.rayCast(cx, cy, target2.posX, target2.posY) + 20;


            // The aiming poses use the same angle bands with animations 218 to 222 instead of the
            // firing set 223 to 227.
            if((dist = MathUtil.angle(target2.attributes[18] - posX, target2.attributes[19] - (posY - 16896))) <= 245 && dist >= 10)
            {
                if(dist > 224)
                {
                    setFrame(220, -1);
                }
                else if(dist > 202)
                {
                    setFrame(219, -1);
                }
                else if(dist > 181)
                {
                    setFrame(218, -1);
                }
                else if(dist > 64 && dist <= 128)
                {
                    setFrame(221, -1);
                }
                else if(dist > 128 && dist <= 192)
                {
                    setFrame(218, -1);
                }
                else
                {
                    setFrame(222, -1);
                }
            }
            else
            {
                setFrame(221, -1);
            }
        }
        // Actor.gravity is added to attributes[18] every frame, including frames with no key held.
        target2.attributes[18] += Actor.gravity;
    }


    /**
     * State 60: firing from the aim. Draw layer 21 is set on Game.player every frame. Actions 216
     * and 221 reset the aim point when they end, 217 returns to the aim state 59, and any other
     * action reads the attack key, moves the aim and spawns shots.
     */
    private void updateAttackState()
    {
        ((Actor)Game.player).layer2 = 21;

        switch (getCurrentAction())
        {
            case 216:
            case 221:

                if(animator.isFinished())
                {
                    setFrame(226, -1);
                    // The aim point is reset to 150 px (38400) right of and 60 px (15360) above
                    // the player.
                    target2.attributes[18] = posX + 38400;
                    target2.attributes[19] = posY - 15360;
                }

                break;
            case 217:

                if(animator.isFinished())
                {
                    setFrame(214, -1);
                    Game.player.state = 59;
                }

                break;
            default:
                int dist;

                // An attack press switches to the aim state 59 with an aiming pose and breaks out,
                // so that frame spawns no shot.
                if(Game.isKeyPressed(16416))
                {

                    Game.player.state = 59;
                    if((dist = MathUtil.angle(target2.attributes[18] - posX, target2.attributes[19] - (posY - 16896))) <= 245 && dist >= 10)
                    {
                        if(dist > 224)
                        {
                            setFrame(220, -1);
                        }
                        else if(dist > 202)
                        {
                            setFrame(219, -1);
                        }
                        else if(dist > 181)
                        {
                            setFrame(218, -1);
                        }
                        else if(dist > 64 && dist <= 128)
                        {
                            setFrame(221, -1);
                        }
                        else if(dist > 128 && dist <= 192)
                        {
                            setFrame(218, -1);
                        }
                        else
                        {
                            setFrame(222, -1);
                        }
                    }
                    else
                    {
                        setFrame(221, -1);
                    }
                    break;
                }
                // Held keys move and validate the aim exactly as in updateAim, including the enemy
                // zone and the ray cast.
                if(Game.isKeyHeld(16350))
                {

                    int ix = target2.attributes[18];
                    int iy = target2.attributes[19];

                    int ox = ix;
                    int oy = iy;

                    if(Game.isKeyHeld(8776))
                    {
                        ix += 4096;
                    }
                    if(Game.isKeyHeld(4242))
                    {
                        ix -= 4096;
                    }
                    if(Game.isKeyHeld(1038))
                    {
                        iy -= 4096;
                    }
                    if(Game.isKeyHeld(2944))
                    {
                        iy += 4096;
                    }

                    int cx = Game.clamp(ix, Game.colorTable[0], Game.colorTable[2]);
                    int cy = Game.clamp(iy, Game.colorTable[1], Game.colorTable[3]);

                    int halfH = (Game.enemy.hitBox[3] - Game.enemy.hitBox[1]) >> 1;
                    if(Game.rectOverlaps(cx, cy, Game.enemy.hitBox[0], Game.enemy.hitBox[1] - halfH, Game.enemy.hitBox[2], Game.enemy.hitBox[3] + halfH))
                    {
                        cx = ox;
                        cy = oy;
                    }
                    int w = Game.rayCast(cx, cy, hitBox[0] + ((hitBox[2] - hitBox[0]) >> 1), hitBox[1] + ((hitBox[3] - hitBox[1]) >> 1));

                    if(w <= 0)
                    {
                        cx = ox;
                        cy = oy;
                    }

                    target2.attributes[18] = cx;
                    target2.attributes[19] = cy;

                    target2.attributes[20] = Game.rayCast(cx, cy, target2.posX, target2.posY) + 20;

                    if((dist = MathUtil.angle(target2.attributes[18] - posX, target2.attributes[19] - (posY - 16896))) <= 245 && dist >= 10)
                    {
                        if(dist > 224)
                        {
                            setFrame(225, -1);
                        }
                        else if(dist > 202)
                        {
                            setFrame(224, -1);
                        }
                        else if(dist > 181)
                        {
                            setFrame(223, -1);
                        }
                        else if(dist > 64 && dist <= 128)
                        {
                            setFrame(226, -1);
                        }
                        else if(dist > 128 && dist <= 192)
                        {
                            setFrame(223, -1);
                        }
                        else
                        {
                            setFrame(227, -1);
                        }
                    }
                    else
                    {
                        setFrame(226, -1);
                    }

                }

                target2.attributes[18] += Actor.gravity;


                updateBoundsFor(2);


                Actor order;

                // Something is spawned only when advance left a non-zero offsets; its
                // attributes[15]/attributes[16] record the aim point at that moment.
                if(attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0)
                {
                    // The shot is kind 27 at the attack box, aimed at the aim point on draw layer
                    // 20; attributes[15] and [16] keep the aim point at the moment of firing.
                    order = Game.spawnEntity(27, MathUtil.angle(target2.attributes[18] - attackBox[0], target2.attributes[19] - attackBox[1]), attackBox[0], attackBox[1], 20, this.posX, this.posY, false, 0);

                    if(order != null)
                    {
                        order.attributes[15] = target2.attributes[18];
                        order.attributes[16] = target2.attributes[19];
                    }
                }
                break;
        }
    }


    /**
     * Order matters: the type 104 owner hold, then the combo countdown, then dashing while
     * attributes[6] has at least 5 left.
     */
    private void updateWalk()
    {
        if(owner != null && ((Actor)owner).type == 104 && owner.attributes[2] == 1)
        {
            // The ride dash gets a budget of 25 in attributes[6]; states 20 and 19 drain it by 5
            // per frame, so the dash lasts about five frames.
            state = 20;
            attributes[6] = 25;
            super.velY = 0;
            super.velX = 0;
            return;
        }

        if(comboCount > 0)
        {
            comboCount--;
            if(comboCount <= 0)
            {
                super.velX = 0;
                super.velY = 0;
                setFrame(0, -1);
                state = 1;
                comboCount = 0;
            }
            move();
            return;
        }

        if(attributes[6] >= 5)
        {
            // A dash continues only while the key for the stored direction is held; each frame
            // costs 5 from attributes[6], floored at 0.
            if((direction == 3 && Game.isKeyHeld(2304)) || (direction == 1 && Game.isKeyHeld(1028)) || (direction == 2 && Game.isKeyHeld(4112)) || (direction == 4 && Game.isKeyHeld(8256)))
            {
                // Up and down dash at 1024 (4 px) per frame, left and right at 3584 (14 px) with
                // frame 23 and a nudge check.
                switch (direction)
                {
                    case 1:
                        super.velY = -1024;
                        break;
                    case 3:
                        super.velY = 1024;
                        break;
                    case 2:
                        super.velX = -3584;
                        setFrame(23, -1);
                        setGround(true);
                        break;
                    case 4:
                        super.velX = 3584;
                        setFrame(23, -1);
                        setGround(false);
                        break;
                }
                attributes[6] -= 5;
                if(attributes[6] < 0)
                {
                    attributes[6] = 0;
                }
                move();
                return;
            }

            // Without the key the dash brakes by 512 per frame, one axis at a time: Y only slows
            // once X has stopped. For example, velX 3584 needs 7 frames to reach 0.
            if(velX > 0)
            {
                velX -= 512;
                if(velX <= 0)
                {
                    velX = 0;
                }
            }
            else if(velX < 0)
            {
                velX += 512;
                if(velX >= 0)
                {
                    velX = 0;
                }
            }
            else if(velY > 0)
            {
                velY -= 512;
                if(velY <= 0)
                {
                    velY = 0;
                }
            }
            else if(velY < 0)
            {
                velY += 512;
                if(velY >= 0)
                {
                    velY = 0;
                }
            }

            if(velY == 0 && velX == 0)
            {
                direction = 0;
                setFrame(0, -1);
                state = 1;
                return;
            }
            move();
            return;
        }

        // With the budget under 5 the same braking runs, and stopping on both axes returns to idle
        // with direction cleared.
        if(velX > 0)
        {
            velX -= 512;
            if(velX <= 0)
            {
                velX = 0;
            }
        }
        else if(velX < 0)
        {
            velX += 512;
            if(velX >= 0)
            {
                velX = 0;
            }
        }
        else if(velY > 0)
        {
            velY -= 512;
            if(velY <= 0)
            {
                velY = 0;
            }
        }
        else if(velY < 0)
        {
            velY += 512;
            if(velY >= 0)
            {
                velY = 0;
            }
        }

        if(velY == 0 && velX == 0)
        {
            direction = 0;
            setFrame(0, -1);
            state = 1;
            return;
        }
        move();
    }


    /**
     * State 40: rising. velY, negative on entry, gains 256 per frame; once it reaches 0 the player
     * enters state 41 falling at 256, with sound 27 on water or tile 15.
     */
    private void updateDescend()
    {
        if(animator.isFinished())
        {
            setFrame(120, -1);
        }
        if(velY < 0)
        {
            velY += 256;
            if(velY >= 0)
            {
                velY = 0;
            }
        }
        if(velY == 0)
        {
            getCenterTile();
            if (isInWaterTile() || tileData[8] == 15)
            {
                Game.playSound(27);
            }
            state = 41;
            velY = 256;
        }
    }


    private void updateLaunch()
    {
        // State 41: the fall speed grows by 256 per frame up to 2560 (10 px); starting from 256
        // that takes 9 frames, after which the player lands in state 42 with animation 121.
        if(velY > 0)
        {
            velY += 256;
            if(velY >= 2560)
            {
                velY = 2560;
            }
        }
        if(velY == 2560)
        {
            super.velX = 0;
            super.velY = 0;
            setFrame(121, 1);
            state = 42;
        }
    }


    /**
     * State 14, entered through slideToTile with a tenth of the distance as velocity. After 10
     * frames the position is set exactly to the target stored in attributes[7] and [8], which also
     * covers any remainder lost by that division, and the tile picks the next state.
     */
    private void updateRecover()
    {
        setFrame(6, -1);
        // After 10 tileData the position is restored from attributes[7]/attributes[8] and the player
        // reattaches to a wall or goes idle.
        attributes[9]++;
        if(attributes[9] >= 10)
        {
            getCenterTile();
            posX = attributes[7];
            posY = attributes[8];
            velX = velY = 0;
            if(isInWaterTile())
            {
                if(Game.isKeyHeld(16350))
                {
                    setFrame(6, -1);
                    state = 5;
                }
                else
                {
                    setFrame(5, -1);
                    state = 4;
                }
            }
            else if(isInFireTile())
            {
                if(Game.isKeyHeld(16350))
                {
                    setFrame(6, -1);
                    state = 80;
                }
                else
                {
                    setFrame(5, -1);
                    state = 79;
                }
            }
            else
            {
                setFrame(0, -1);
                state = 1;
            }
            attributes[9] = 0;
        }
    }


    /**
     * States 19 and 20: riding a kind-104 owner with attributes[2] 1. The owner's attributes[4]
     * angle sets its attributes[5] and [6] to 10 times cos and sin in the dash (state 20) or 5
     * times otherwise, and right or left moves the player along or against that direction. Without
     * such an owner the dash continues on foot in state 12, otherwise the player goes idle.
     */
    private void updateStop()
    {
        // Too little left in attributes[6] for a dash puts the player in state 19 first; the code below
        // can still overwrite that.
        if(attributes[6] < 5)
        {
            state = 19;
        }
        // With keys held the ride returns here, so the idle fallback at the end is reached only
        // when the owner is gone or no key is held.
        if(owner != null && ((Actor)owner).type == 104 && owner.attributes[2] == 1)
        {
            if(Game.isKeyHeld(16350))
            {

                int animId = 1;

                if(state == 20)
                {
                    owner.attributes[5] = 10 * MathUtil.cos(owner.attributes[4]);
                    owner.attributes[6] = 10 * MathUtil.sin(owner.attributes[4]);
                    animId = 23;
                }
                else
                {
                    owner.attributes[5] = 5 * MathUtil.cos(owner.attributes[4]);
                    owner.attributes[6] = 5 * MathUtil.sin(owner.attributes[4]);
                }

                if(Game.isKeyHeld(8776))
                {
                    setVisible(false);
                    setFrame(animId, -1);
                    super.velX = owner.attributes[5];
                    super.velY = owner.attributes[6];
                }
                else if(Game.isKeyHeld(4242))
                {
                    setVisible(true);
                    setFrame(animId, -1);
                    super.velX = -owner.attributes[5];
                    super.velY = -owner.attributes[6];
                }
                return;
            }

            velX = 0;
            velY = 0;
        }
        else
        {
            // Without the owner, state 20 becomes the foot dash (state 12, frame 23) and keeps the
            // remaining attributes[6] for updateWalk.
            velX = 0;
            velY = 0;
            if(state == 20)
            {
                getCenterTile();
                if (isInWaterTile() || tileData[8] == 15)
                {
                    Game.playSound(27);
                }
                state = 12;
                setFrame(23, -1);
                return;
            }
        }

        state = 1;
        setFrame(0, -1);

    }


    /**
     * State 21: ammo 1 plays animation 66 into state 22 at once. Other values also move on with
     * animation 65 and Game.releaseKeys, except 2 and 4, which wait until action 64 has finished.
     */
    private void updateKickAttack()
    {
        if(ammo == 1)
        {
            state = 22;
            setFrame(66, 1);
        }
        else if(ammo != 2 && ammo != 4 || getCurrentAction() == 64 && animator.isFinished())
        {
            Game.releaseKeys();
            state = 22;
            setFrame(65, 1);
        }
    }


    /**
     * State 22: a slide at 3840 (15 px) per frame in the flags-bit-0 direction, unless ammo is 1.
     * When the animation ends, a walkable centre tile stops the player with animation 78 and state
     * 10; otherwise it falls in state 27.
     */
    private void updateSlide2()
    {
        if(ammo != 1)
        {
            if((flags & 1) != 0)
            {
                velX = -3840;
            }
            else
            {
                velX = 3840;
            }
        }
        if(animator.isFinished())
        {
            getCenterTile();
            // A solid tile under tileData[8] stops the slide into state 10; otherwise pressing moves
            // to state 27.
            if(Actor.isWalkableType(tileData[8]))
            {
                super.velX = 0;
                super.velY = 0;
                setFrame(78, 1);
                state = 10;
                return;
            }

            state = 27;
            setFrame(72, -1);
        }

    }


    private void updateClimbUp() {
        if (getCurrentAction() == 68 && animator.getPosition() == 0) {
            // At the first position of animation 68 the climb speed is scanForSolid's result times
            // 20 px (5120) spread over the animation's frames. For example, a result of 3 over 12
            // frames gives 1280 per frame.
            super.velY = Game.scanForSolid((posX >> 8) / 20, (posY >> 8) / 20, -1) * 5120 / getFrameCount();
        }
        if (animator.isFinished()) {
            if (getCurrentAction() == 64) {
                Game.setScreenMode(1);
                setFrame(68, 1);
                // 10240 is 40 px, two tiles. The lift is applied once at the switch from animator 64
                // to 68, before the per-frame climb velocity starts.
                posY -= 10240;
                return;
            }
            if (getCurrentAction() == 68) {
                setFrame(69, 1);
                super.velY = 0;
                return;
            }
            // Animation 229 is the short climb chosen by setPlayerState(44); it adds its own 40 px
            // lift at the end, where 64 added it at the switch to 68.
            if (getCurrentAction() == 69 || getCurrentAction() == 229) {
                if (getCurrentAction() == 229) {
                    posY -= 10240;
                }
                updateTileCache();
                setPlayerState(DEFAULT_STATE);
                // The player lands on the centre of its tile, with sound 27 on tile 15.
                snapPosition();
                super.velY = 0;
                if (tileData[8] == 15) {
                    Game.playSound(27);
                }
            }
        }
    }


    /**
     * State 45: climbing down. Animations 71 and 228 are the starts chosen by setPlayerState(45);
     * 71 continues with 72 falling at scanForSolid's result times 20 px over the frame count plus
     * one, and when 72 ends the player lands (state 23, animation 67) on a tile centre. 228
     * instead moves the player 40 px down and ends in idle.
     */
    private void updateClimbDown() {
        if (getCurrentAction() != 71 && getCurrentAction() != 228) {
            if (animator.isFinished()) {
                updateTileCache();
                setFrame(67, 1);
                state = 23;
                super.velY = 0;
                snapPosition();
                if (isInWaterTile() || tileData[8] == 15) {
                    Game.playSound(27);
                }
            }
        } else if (animator.isFinished()) {
            if (getCurrentAction() == 228) {
                posY += 10240;
                super.velY = 0;
                setFrame(0, -1);
                state = 1;
                updateTileCache();
                if (tileData[8] == 15) {
                    Game.playSound(27);
                }
                return;
            }
            setFrame(72, 1);
            Game.setScreenMode(1);
            super.velY = Game.scanForSolid((posX >> 8) / 20, (posY >> 8) / 20, 1) * 5120 / (getFrameCount() + 1);
            return;
        }
    }


    /**
     * States 48 and 49: when animation 230 or 231 ends, the player is moved 73 px (18688) left and
     * 13 px (3328) up for state 48 or down for state 49, then goes idle.
     */
    private void finishStepLeft(boolean raise) {
        if ((animator.getTrack() == 230 || animator.getTrack() == 231) && animator.isFinished()) {
            posX -= 18688;
            if (raise) {
                posY -= 3328;
            } else {
                posY += 3328;
            }
            setFrame(0, -1);
            state = 1;
        }
    }


    /**
     * States 46 and 47: when animation 230 or 231 ends, the player is moved 81 px (20736) right
     * and 31 px (7936) up for state 46 or down for state 47, then goes idle.
     */
    private void finishStepRight(boolean raise) {
        if ((animator.getTrack() == 230 || animator.getTrack() == 231) && animator.isFinished()) {
            posX += 20736;
            if (raise) {
                posY -= 7936;
            } else {
                posY += 7936;
            }
            setFrame(0, -1);
            state = 1;
        }
    }


    /**
     * State 50: when the animation ends the player is moved 80 px (20480, four tiles) left, put on
     * its tile centre and set idle, with sound 27 on water or tile 15.
     */
    private void finishMoveLeft() {
        if (animator.isFinished()) {
            posX -= 20480;
            snapPosition();
            setFrame(0, -1);
            state = 1;
            if (isInWaterTile() || tileData[8] == 15) {
                Game.playSound(27);
            }
        }
    }


    /**
     * State 51: the rightward twin of finishMoveLeft, 80 px right.
     */
    private void finishMoveRight() {
        if (animator.isFinished()) {
            posX += 20480;
            snapPosition();
            setFrame(0, -1);
            state = 1;
            if (isInWaterTile() || tileData[8] == 15) {
                Game.playSound(27);
            }
        }
    }


    /**
     * States 23 and 42: when the landing animation ends, Game.landingCooldown is set to 16 and the
     * tile picks the next state. Camera mode 1 is set on every frame of the landing.
     */
    private void finishLanding() {
        if (animator.isFinished()) {
            Game.landingCooldown = 16;
            updateTileCache();
            if (isInWaterTile()) {
                setFrame(5, -1);
                state = 4;
            } else if (isInFireTile()) {
                setFrame(5, -1);
                state = 79;
            } else if (!isInWaterTile() && !isWalkableTile(tileData[8])) {
                updateTileCache();
                if (isInWaterTile() || tileData[8] == 15) {
                    Game.playSound(27);
                }
                setFrame(78, 1);
                state = 10;
            } else {
                setFrame(0, -1);
                state = 1;
            }
        }
        Game.setScreenMode(1);
    }


    /**
     * State 25 lasts one frame: it hands over to state 26 with animation 69.
     */
    private void enterClimbTop() {
        state = 26;
        setFrame(69, 1);
    }


    /**
     * State 29 waits for its animation and then opens the hold prompt in state 30.
     */
    private void finishSpecialPose() {
        if (animator.isFinished()) {
            setPlayerState(30);
        }
    }


    /**
     * State 30: a hold prompt run by Game.stepProgress on the attack key. Result 1 is success and
     * result 0 failure; any other result keeps waiting. A linked kind-103 actor is spawned at the
     * player, and its leader flags are set when spawnLinked reports success.
     */
    private void updateHoldPrompt() {
        if (spawnLinked(103, posX, posY)) {
            setLeaderFlagsOn();
        }
        int result;
        if ((result = Game.stepProgress(KEY_ATTACK, 50, 100, 30)) == 1) {
            Game.playSound(17);
            // Entered from state 52 (returnState), the prompt drives Game.player. The player stops and picks a
            // climb animation by facing.
            if (returnState == 52) {
                ((Actor) Game.player).velX = 0;
                ((Actor) Game.player).velY = 0;
                Game.player.state = 24;
                if (isLeftFacing()) {
                    Game.player.setFrame(73, 1);
                    return;
                }
                Game.player.setFrame(70, 1);
                return;
            }
            // Outside the pit, success warns a kind-1 target and moves on to state 31.
            if (target != null && target.type == 1) {
                target.startWarning();
            }
            setPlayerState(31);
            return;
        }
        if (result == 0) {
            // Failure kills the player and starts the target's retreat; animation 113 replaces the
            // frame setPlayerState(17) chose.
            setPlayerState(17);
            target.startRetreatAnim();
            setFrame(113, 1);
        }
    }


    /**
     * State 31: when its animation ends, the facing is flipped and the player goes idle.
     */
    private void finishTurnAround() {
        if (animator.isFinished()) {
            if (isLeftFacing()) {
                setVisible(false);
            } else {
                setVisible(true);
            }
            setPlayerState(DEFAULT_STATE);
        }
    }


    /**
     * State 27: falling. layer adds 512 to velY each frame through integrateMotion; a walkable
     * centre tile stops the player and lands it in state 23 with animation 67.
     */
    private void updateFalling() {
        layer = 512;
        updateTileCache();
        if (Actor.isWalkableType(tileData[8])) {
            super.velX = 0;
            super.velY = 0;
            super.accel = 0;
            layer = 0;
            updateTileCache();
            if (isInWaterTile() || tileData[8] == 15) {
                Game.playSound(27);
            }
            state = 23;
            setFrame(67, 1);
            Game.setScreenMode(1);
        }
    }


    private void followTarget() {
        super.velX = Game.player.owner.velX;
        super.velY = Game.player.owner.velY;
        setFrame(5, -1);
        if (Game.isKeyHeld(16350)) {
            state = 33;
            setFrame(6, -1);
        }
        if (shouldAdvance()) {
            super.velX = Game.player.owner.velX;
            super.velY = Game.player.owner.velY;
            engage(32);
            return;
        }
        if (!Game.isKeyPressed(1) && Game.isKeyPressed(KEY_ICHIUN) && !disabled && target != null && isWithinRange(target) && attributes[16] > 0) {
            startWait();
        }
    }


    private void walkControl() {
        if (owner != null) {
            super.velX = owner.velX;
            super.velY = owner.velY;
        }
        if (Game.isKeyHeld(16350)) {
            if (Game.isKeyHeld(KEY_LEFT)) {
                super.velX -= 1792;
                setVisible(true);
                int px;
                if (owner != null && owner.type == 23 && (px = this.posX) < owner.boundsBox[0]) {
                    super.velX = 2816;
                }
            } else if (Game.isKeyHeld(KEY_RIGHT)) {
                super.velX += 1792;
                setVisible(false);
                int px;
                if (owner != null && owner.type == 23 && (px = this.posX) > owner.boundsBox[2]) {
                    super.velX = 2816;
                }
            } else if (Game.isKeyHeld(KEY_UP)) {
                super.velY -= 1280;
                int py;
                if (owner != null && owner.type == 23 && (py = this.posY) < owner.boundsBox[1]) {
                    super.velY = Game.player.owner.velY;
                }
            } else if (Game.isKeyHeld(KEY_DOWN)) {
                super.velY += 1280;
                int py;
                if (owner != null && owner.type == 23 && (py = this.posY) > owner.boundsBox[3]) {
                    super.velY = Game.player.owner.velY;
                }
            }
            setFrame(6, -1);
            if (owner == null || owner.type != 23) {
                state = 2;
                Game.setScreenMode(1);
            }
        } else {
            state = 32;
            setFrame(5, -1);
        }
        if (shouldAdvance()) {
            super.velX = Game.player.owner.velX;
            super.velY = Game.player.owner.velY;
            engage(32);
            return;
        }
        if (!Game.isKeyPressed(1) && Game.isKeyPressed(KEY_ICHIUN) && !disabled && target != null && isWithinRange(target) && attributes[16] > 0) {
            startWait();
        }
    }


    // Free camera look; holding the camera over a target charges a lock-on.
    private void updateLockOn() {
        super.velY = 0;
        super.velX = 0;
        if (Game.isKeyHeld(16350) && !Game.bossWave && (Game.activeDialog == null || Game.activeDialog != null && !Game.activeDialog.isActive()) && Game.getScreenMode() != 8 && state != 61) {
            readInput();
        } else {
            // The random bob is only chosen while charging with no hold in progress. It is
            // re-rolled only when bobTimer is 0, and it wraps after more than 15 frames.
            if (lockedTarget == 0 && lockHoldTicks == 0) {
                if (bobTimer == 0) {
                    bobDy = MathUtil.random(-2, 3);
                    bobDx = MathUtil.random(-2, 3);
                }
                bobTimer++;
            }
            bufA /= 2;
            bufB /= 2;
        }
        Game.viewX += bufA;
        Game.viewY += bufB;
        if (lockedTarget == 0 && lockHoldTicks == 0) {
            Game.viewY += bobDy;
            Game.viewX += bobDx;
            if (bobTimer > 15) {
                bobTimer = 0;
            }
        }
        // counterC is measured from the view centre (cameraX + screenWidth / 2) to the boss (Game.enemy), in pixels.
        // Its posX is fixed point, so it is shifted down by 8.
        counterC = Game.viewX + Features.screenWidth / 2 - (Game.enemy.posX >> 8);
        if (!Game.bossWave && (Game.activeDialog == null || Game.activeDialog != null && !Game.activeDialog.isActive()) && Game.getScreenMode() != 8 && Game.isKeyPressed(KEY_ATTACK) && lockedTarget == -1) {
            startHit(34);
        }
        if (lockedTarget != -1) {
            Player self = this;
            switch (lockedTarget) {
                case 0:
                    {
                        int range = 40;
                        if (self.state != 34) {
                            range = 20;
                        }
                        if (capturedTarget != null) {
                            self.lockAimX = Game.viewX + Features.screenWidth / 2;
                            self.lockAimY = Game.viewY + Features.screenHeight / 2;
                            int dist;
                            if ((dist = Game.distanceApprox(self.lockAimX << 8, self.lockAimY << 8, capturedTarget.posX, capturedTarget.posY)) > range) {
                                capturedTarget = null;
                                // Charge is only cleared while it is still in the slow phase
                                // (≤14). Once past it, losing the capturedTarget does not wipe progress;
                                // charge instead drains by 1 per frame at the bottom of this case.
                                if (charge <= 14) {
                                    charge = 0;
                                }
                                lockHoldTicks = 0;
                            }
                        } else if (self.target != null) {
                            self.lockAimX = Game.viewX + Features.screenWidth / 2;
                            self.lockAimY = Game.viewY + Features.screenHeight / 2;
                            int dist;
                            if ((dist = Game.distanceApprox(self.lockAimX << 8, self.lockAimY << 8, self.target.posX, self.target.posY)) < range) {
                                capturedTarget = self.target;
                                if (charge <= 14) {
                                    charge = 0;
                                }
                                lockHoldTicks = 0;
                            }
                        }
                        if (capturedTarget != null) {
                            if (charge <= 14) {
                                charge++;
                            } else {
                                charge += 2;
                            }
                            if (charge >= 62) {
                                charge = 62;
                                if (++lockHoldTicks >= 16) {
                                    lockHoldTicks = 0;
                                    self.lockedTarget = 1;
                                    Game.panTo(Game.enemy, 60);
                                    // Params 21 and 22 of the boss keep the camera position at
                                    // the moment of lock, in pixels.
                                    Game.enemy.attributes[21] = Game.viewX;
                                    Game.enemy.attributes[22] = Game.viewY;
                                    Game.player.setPlayerState(61);
                                    Game.enemy.setMode(5);
                                    Game.enemy.setFrame(2, 1);
                                }
                            }
                            break;
                        }
                        charge--;
                        break;
                    }
                case 2:
                    charge = 0;
                    self.lockedTarget = 3;
                    break;
                case 3:
                    // capturedTarget must still be non-null here, because case 3 dereferences it without a
                    // check.
                    Game.queueSceneCueMode(capturedTarget.posX, capturedTarget.posY, -1, false, true, false, 1);
                    self.lockedTarget = 4;
                    break;
                case 4:
                    if (++charge >= 30) {
                        self.lockedTarget = -1;
                        charge = 0;
                        // Without a pending event, control returns to the player in state 1 with
                        // camera mode 0. Otherwise (a scene is running) endState restores its state.
                        if (!self.forced) {
                            Game.player.setPlayerState(1);
                            Game.setScreenMode(0);
                            break;
                        }
                        self.endState();
                    }
                    break;
                default:
                    break;
            }
        }
        if (MathUtil.frameCounter % 27 == 0) {
            onHit(Game.enemy, 60, 1, 0, 0);
        }
    }


    private void tryRangedAttack() {
        if (Game.player.owner != null && Game.player.owner.type == 23) {
            super.velX = 2816;
        }
        if (animator.isFinished()) {
            if (isInWaterTile()) {
                setPlayerState(4);
            } else if (Game.player.owner != null && Game.player.owner.type == 23) {
                setPlayerState(32);
            } else if (mode == 3) {
                setPlayerState(83);
            } else {
                setPlayerState(DEFAULT_STATE);
            }
        } else {
            int shotType = 17;
            updateBoundsFor(2);
            if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                Game.playSound(26);
                if (target != null) {
                    if (target.isHeavy()) {
                        shotType = 36;
                    }
                    if (Game.player.owner != null && Game.player.owner.type == 23) {
                        setupSpawn(shotType, target.posX + 30720, target.posY);
                    } else {
                        setupSpawn(shotType, target.posX, target.posY);
                    }
                } else {
                    int dist = 200;
                    if (isLeftFacing()) dist = -200;
                    setupSpawn(17, posX + (dist << 8), posY);
                }
            }
        }
    }


    private void weaponSelect() {
        int animId = 111;
        if (Game.isKeyHeld(3332)) {
            animId = 110;
            if (Game.isKeyHeld(KEY_UP)) {
                int ok = 0;
                // Climbing off the top needs a type-107 object with attributes[0] == 4 and our top
                // edge above its top.
                if (owner != null && owner.type == 107 && owner.attributes[0] == 4 && hitBox[1] < owner.bounds[1]) {
                    ok = 1;
                }
                if (ok != 0) {
                    owner = null;
                    super.velX = 0;
                    super.accel = 0;
                    super.velY = 0;
                    layer = 0;
                    this.posY -= 2560;
                    setPlayerState(STATE_COOLDOWN);
                    return;
                }
                super.velY = -1024;
            }
            if (Game.isKeyHeld(KEY_DOWN)) {
                int mid = hitBox[0] + hitBox[2] >> 1;
                int py = this.posY;
                int ok = 1;
                if (owner != null && owner.type == 107 && owner.attributes[0] == 4 && py < owner.bounds[3])
                    ok = 0;
                if (ok != 0 && !Actor.isTileBlocked(mid, py)) {
                    // timer 20 blocks re-entry for 20 frames after leaving.
                    super.timer = 20;
                    super.velX = 0;
                    super.accel = 0;
                    super.velY = 0;
                    layer = 0;
                    posX = mid;
                    if (owner != null && owner.type == 107) {
                        this.posY = owner.bounds[3] + 1024;
                    } else {
                        this.posY = py;
                    }
                    setPlayerState(DEFAULT_STATE);
                    owner = null;
                    return;
                }
                super.velY = 1024;
            }
        } else {
            super.velX = 0;
            super.accel = 0;
            super.velY = 0;
            layer = 0;
        }
        setFrame(animId, 1);
    }


    private void backflip() {
        if (animator.isFinished()) {
            super.velX = 0;
            super.accel = 0;
            super.velY = 0;
            layer = 0;
            super.timer = 20;
            posY -= 15360;
            setPlayerState(DEFAULT_STATE);
        }
    }


    private void taunt() {
        if (getCurrentAction() != 167 || !animator.isFinished()) {
            return;
        }
        setPlayerState(30);
    }


    private void recover() {
        if (!canAct2 && !canAct) {
            canAct2 = true;
            canAct = true;
        }
        // attributes[6] drains by 5 per frame. Reaching 0, or key 262144, ends the state.
        attributes[6] -= 5;
        if (!armed) armed = true;
        if (Game.isKeyHeld(16350)) {
            updateTileCache();
            state = 58;
        }
        if (attributes[6] <= 0 || Game.isKeyPressed(262144)) {
            attributes[6] = 0;
            setPlayerState(DEFAULT_STATE);
            armed = false;
        }
    }


    private void chargeAttack() {
        attributes[6] -= 5;
        if (Game.isKeyHeld(16350)) {
            updateTileCache();
            if (tileData[8] == 14) {
                super.velX = 0;
                super.velY = 0;
                if (Game.isKeyHeld(KEY_UP)) super.velY = -512;
                if (Game.isKeyHeld(KEY_DOWN)) super.velY = 512;
                if (Game.isKeyHeld(KEY_LEFT)) walk(true, 1024);
                if (Game.isKeyHeld(KEY_RIGHT)) walk(false, 1024);
                if (Game.isKeyHeld(2)) {
                    super.velY = -512;
                    walk(true, 1024);
                }
                if (Game.isKeyHeld(128)) {
                    super.velY = 512;
                    walk(true, 1024);
                }
                if (Game.isKeyHeld(8)) {
                    super.velY = -512;
                    walk(false, 1024);
                }
                if (Game.isKeyHeld(512)) {
                    super.velY = 512;
                    walk(false, 1024);
                }
                move();
            } else {
                super.velX = 0;
                super.velY = 0;
                armed = false;
                state = 2;
            }
        } else {
            super.velX = 0;
            super.velY = 0;
            setPlayerState(53);
        }
        if (attributes[6] <= 0 || Game.isKeyPressed(262144)) {
            super.velX = 0;
            super.velY = 0;
            state = 53;
            attributes[6] = 0;
            setPlayerState(DEFAULT_STATE);
            armed = false;
            Game.playSound(27);
        }
    }


    private static void spawnProjectile() {
        // The projectile goes from the view centre toward the bottom-right corner of the screen,
        // in fixed point. The operator + binds tighter than <<.
        int x0 = Game.viewX + Features.screenWidth / 2 << 8;
        int y0 = Game.viewY + Features.screenHeight / 2 << 8;
        int tx = Game.viewX + Features.screenWidth << 8;
        int ty = Game.viewY + Features.screenHeight << 8;
        Actor spawn;
        if ((spawn = Game.spawnEntity(21, MathUtil.angle(x0 - tx, y0 - ty), tx, ty, 100, tx, ty, false, 0)) != null) {
            // The spawned object keeps its origin in pixels in attributes 15 and 16.
            spawn.attributes[15] = x0 >> 8;
            spawn.attributes[16] = y0 >> 8;
        }
    }


    private void moveCamera() {
        Game.player.setFrame(0, -1);

        // Camera speed is attributes[23] pixels per frame, or 9 when it is 0.
        int step = attributes[23] != 0 ? attributes[23] : 9;
        int dx = 0;
        int dy = 0;

        if (Game.isKeyHeld(16350) || Game.isKeyPressed(16350)) {
            if (Game.isKeyHeld(4242) || Game.isKeyPressed(4242)) {
                if (Math.abs(Creature.sceneOffsetX) > Math.abs(Creature.sceneOffsetY)) {
                    dx = (Creature.sceneOffsetX > 0) ? step * -2 : -step;
                } else {
                    dx = -step;
                }
            }
            if (Game.isKeyHeld(8776) || Game.isKeyPressed(8776)) {
                if (Math.abs(Creature.sceneOffsetX) > Math.abs(Creature.sceneOffsetY)) {
                    dx = (Creature.sceneOffsetX < 0) ? step * 2 : step;
                } else {
                    dx = step;
                }
            }
            if (Game.isKeyHeld(1038) || Game.isKeyPressed(1038)) {
                if (Math.abs(Creature.sceneOffsetX) < Math.abs(Creature.sceneOffsetY)) {
                    dy = (Creature.sceneOffsetY > 0) ? step * -2 : -step;
                } else {
                    dy = -step;
                }
            }
            if (Game.isKeyHeld(2944) || Game.isKeyPressed(2944)) {
                if (Math.abs(Creature.sceneOffsetX) < Math.abs(Creature.sceneOffsetY)) {
                    dy = (Creature.sceneOffsetY < 0) ? step * 2 : step;
                } else {
                    dy = step;
                }
            }
        }

        Game.viewX += dx;
        Game.viewY += dy;

        // Clamps are applied in order: map region, origin, layer 1 size, then viewClamp. A later
        // clamp wins when they conflict, and the view is the screen size.
        if (mapBounds != null && Creature.isMoving(mapBounds)) {
            if (Game.viewX < MathUtil.toPixels(mapBounds[0])) {
                Game.viewX = MathUtil.toPixels(mapBounds[0]);
            } else if (Game.viewX + Features.screenWidth > MathUtil.toPixels(mapBounds[2])) {
                Game.viewX = MathUtil.toPixels(mapBounds[2]) - Features.screenWidth;
            }
            if (Game.viewY < MathUtil.toPixels(mapBounds[1])) {
                Game.viewY = MathUtil.toPixels(mapBounds[1]);
            } else if (Game.viewY + Features.screenHeight > MathUtil.toPixels(mapBounds[3])) {
                Game.viewY = MathUtil.toPixels(mapBounds[3]) - Features.screenHeight;
            }
        }

        Game.viewX = (Game.viewX < 0) ? 0 : Game.viewX;
        Game.viewY = (Game.viewY < 0) ? 0 : Game.viewY;

        if (Game.viewX + Features.screenWidth > MediaEngine.getLayerWidth(1)) {
            Game.viewX = MediaEngine.getLayerWidth(1) - Features.screenWidth;
        }
        if (Game.viewY + Features.screenHeight > MediaEngine.getLayerHeight(1)) {
            Game.viewY = MediaEngine.getLayerHeight(1) - Features.screenHeight;
        }

        if (Game.viewX < viewClamp[0]) Game.viewX = viewClamp[0];
        if (Game.viewX + Features.screenWidth > viewClamp[2]) {
            Game.viewX = viewClamp[2] - Features.screenWidth;
        }
        if (Game.viewY < viewClamp[1]) Game.viewY = viewClamp[1];
        if (Game.viewY + Features.screenHeight > viewClamp[3]) {
            Game.viewY = viewClamp[3] - Features.screenHeight;
        }

        screenX = Game.toScreenX(Game.viewX << 8) + Features.screenWidth / 2;
        super.drawY = Game.toScreenY(Game.viewY << 8) + Features.screenHeight / 2;
        restoreScreenPos();

        // Small periodic shake of the camera
        if (shakeTimer == 0) {
            // The shake direction only flips when shakeTimer returns to 0. That happens on a frame
            // that is a multiple of 8 once more than 5 ticks have passed, and the offset is
            // applied only on those frames.
            shakeY = (shakeY <= 0) ? 1 : -1;
            shakeX = (shakeX <= 0) ? 1 : -1;
            shakeX *= MathUtil.random(1, 2);
        }
        shakeTimer++;
        if (MathUtil.frameCounter % 8 == 0) {
            Game.viewY += shakeY;
            Game.viewX += shakeX;
            if (shakeTimer > 5) shakeTimer = 0;
        }

        if (Game.isKeyPressed(KEY_ATTACK) && active2 && active3) {
            setPlayerState(72);
            return;
        }
        if (Game.isKeyPressed(KEY_SPECIAL) && armed2 && autoFollow) {
            spawnProjectile();
            Game.player.armed2 = false;
            Actor.globalTotal = 0;
            debugMode = false;
        }
    }


    private void moveCameraFree() {
        int step = attributes[23] != 0 ? attributes[23] : 9;
        int dx = 0;
        int dy = 0;
        if (!Game.isKeyHeld(16350) && !Game.isKeyPressed(16350)) {
            setPlayerState(69);
        } else {
            if (Game.isKeyHeld(4242) || Game.isKeyPressed(4242)) {
                dx = 0 - step;
            }
            if (Game.isKeyHeld(8776) || Game.isKeyPressed(8776)) {
                dx += step;
            }
            if (Game.isKeyHeld(1038) || Game.isKeyPressed(1038)) {
                dy = 0 - step;
            }
            if (Game.isKeyHeld(2944) || Game.isKeyPressed(2944)) {
                dy += step;
            }
        }

        Game.viewX += dx;
        Game.viewY += dy;

        if (mapBounds != null && Creature.isMoving(mapBounds)) {
            if (Game.viewX < MathUtil.toPixels(mapBounds[0])) {
                Game.viewX = MathUtil.toPixels(mapBounds[0]);
            } else if (Game.viewX + Features.screenWidth > MathUtil.toPixels(mapBounds[2])) {
                Game.viewX = MathUtil.toPixels(mapBounds[2]) - Features.screenWidth;
            }
            if (Game.viewY < MathUtil.toPixels(mapBounds[1])) {
                Game.viewY = MathUtil.toPixels(mapBounds[1]);
            } else if (Game.viewY + Features.screenHeight > MathUtil.toPixels(mapBounds[3])) {
                Game.viewY = MathUtil.toPixels(mapBounds[3]) - Features.screenHeight;
            }
        }
        Game.viewX = (Game.viewX < 0) ? 0 : Game.viewX;
        Game.viewY = (Game.viewY < 0) ? 0 : Game.viewY;
        if (Game.viewX + Features.screenWidth > MediaEngine.getLayerWidth(1)) {
            Game.viewX = MediaEngine.getLayerWidth(1) - Features.screenWidth;
        }
        if (Game.viewY + Features.screenHeight > MediaEngine.getLayerHeight(1)) {
            Game.viewY = MediaEngine.getLayerHeight(1) - Features.screenHeight;
        }

        // This mode omits the viewClamp clamp and the shake, so only the map and layer limits
        // apply.
        screenX = Game.toScreenX(Game.viewX << 8) + Features.screenWidth / 2;
        super.drawY = Game.toScreenY(Game.viewY << 8) + Features.screenHeight / 2;
        restoreScreenPos();

        if (Game.isKeyPressed(KEY_ATTACK)) {
            setPlayerState(72);
            return;
        }
        if (Game.isKeyPressed(KEY_SPECIAL) && armed2) {
            spawnProjectile();
            Game.player.armed2 = false;
            Actor.globalTotal = 0;
        }
    }


    private void updateCamera() {
        if (animator.getTrack() == 5) {
            canAct = true;
        } else if (animator.getTrack() == 5 || animator.getTrack() == 4) {
            pendingTicks += 1;
            if (pendingTicks > 0) {
                canAct = true;
                pendingTicks = 0;
                animator.startTrack(5, -1);
            }
        } else {
            animator.startTrack(4, -1);
            canAct = false;
        }

        // Scroll faster when moving against the chaser's main direction
        int spdVal = (attributes[23] != 0) ? attributes[23] : 9;
        int mvx = 0, mvy = 0;
        if (Game.isKeyHeld(16350) || Game.isKeyPressed(16350)) {
            if (Game.isKeyHeld(4242) || Game.isKeyPressed(4242)) {
                if (Math.abs(Creature.sceneOffsetX) > Math.abs(Creature.sceneOffsetY)) mvx = (Creature.sceneOffsetX > 0) ? (-spdVal * 2) : (-spdVal);
                else mvx = -spdVal;
            }
            if (Game.isKeyHeld(8776) || Game.isKeyPressed(8776)) {
                if (Math.abs(Creature.sceneOffsetX) > Math.abs(Creature.sceneOffsetY)) mvx = (Creature.sceneOffsetX < 0) ? (spdVal * 2) : spdVal;
                else mvx = spdVal;
            }
            if (Game.isKeyHeld(1038) || Game.isKeyPressed(1038)) {
                if (Math.abs(Creature.sceneOffsetX) < Math.abs(Creature.sceneOffsetY)) mvy = (Creature.sceneOffsetY > 0) ? (-spdVal * 2) : (-spdVal);
                else mvy = -spdVal;
            }
            if (Game.isKeyHeld(2944) || Game.isKeyPressed(2944)) {
                if (Math.abs(Creature.sceneOffsetX) < Math.abs(Creature.sceneOffsetY)) mvy = (Creature.sceneOffsetY < 0) ? (spdVal * 2) : spdVal;
                else mvy = spdVal;
            }
        }
        Game.viewX += mvx;
        Game.viewY += mvy;
        // The clamps run in order, zone first, then map size, then viewClamp. Later clamps win, so
        // viewClamp has the final say.
        if (mapBounds != null && Creature.isMoving(mapBounds)) {
            if (Game.viewX < MathUtil.toPixels(mapBounds[0])) Game.viewX = MathUtil.toPixels(mapBounds[0]);
            else if (Game.viewX + Features.screenWidth > MathUtil.toPixels(mapBounds[2])) Game.viewX = MathUtil.toPixels(mapBounds[2]) - Features.screenWidth;
            if (Game.viewY < MathUtil.toPixels(mapBounds[1])) Game.viewY = MathUtil.toPixels(mapBounds[1]);
            else if (Game.viewY + Features.screenHeight > MathUtil.toPixels(mapBounds[3])) Game.viewY = MathUtil.toPixels(mapBounds[3]) - Features.screenHeight;
        }
        Game.viewX = (Game.viewX < 0) ? 0 : Game.viewX;
        Game.viewY = (Game.viewY < 0) ? 0 : Game.viewY;
        if (Game.viewX + Features.screenWidth > MediaEngine.getLayerWidth(1)) Game.viewX = MediaEngine.getLayerWidth(1) - Features.screenWidth;
        if (Game.viewY + Features.screenHeight > MediaEngine.getLayerHeight(1)) Game.viewY = MediaEngine.getLayerHeight(1) - Features.screenHeight;
        if (Game.viewX < viewClamp[0]) Game.viewX = viewClamp[0];
        if (Game.viewX + Features.screenWidth > viewClamp[2]) Game.viewX = viewClamp[2] - Features.screenWidth;
        if (Game.viewY < viewClamp[1]) Game.viewY = viewClamp[1];
        if (Game.viewY + Features.screenHeight > viewClamp[3]) Game.viewY = viewClamp[3] - Features.screenHeight;
        // The camera centre is the scroll position plus half the screen.
        screenX = (Game.toScreenX(Game.viewX << 8) + Features.screenWidth / 2);
        super.drawY = (Game.toScreenY(Game.viewY << 8) + Features.screenHeight / 2);

        restoreScreenPos();

        // Small camera shake, a new direction every few ticks
        if (shakeTimer == 0) {
            if (shakeY <= 0) shakeY = 1;
            else shakeY = -1;
            if (shakeX <= 0) shakeX = 1;
            else shakeX = -1;
            shakeX *= MathUtil.random(1, 2);
        }
        shakeTimer++;
        if ((MathUtil.frameCounter % 2) == 0) {
            Game.viewY += shakeY;
            Game.viewX += shakeX;
            if (shakeTimer > 5) {
                shakeTimer = 0;
            }
        }
        if (Game.isKeyPressed(16416) || !active2 || !active3) {
            setPlayerState(69);
        } else if (Game.isKeyPressed(65536) && armed2) {
            spawnProjectile();
            Game.player.armed2 = false;
            Actor.globalTotal = 0;
            debugMode = false;
        }

        if (getCurrentAction() == 2 && animator.isFinished()) {
            setFrame(3, -1);
        }

        Player ls = this;
        if (canAct) {
            int offset = 0;
            if ((MathUtil.frameCounter % 2) != 0) {
                offset = 8;
            }

            int startX = Game.viewX + Features.screenWidth / 2 - offset << 8;
            int startY = Game.viewY + Features.screenHeight / 2 << 8;
            int endX = Game.viewX + Features.screenWidth / 2 - offset << 8;
            int endY = Game.viewY + Features.screenHeight - 50 << 8;
            int angle = MathUtil.angle(startX - endX, startY - endY);
            Actor spawned = Game.spawnEntity(20, angle, endX, endY, 50, endX, endY, false, 0);
            if (spawned != null) {
                spawned.attributes[15] = startX >> 8;
                spawned.attributes[16] = startY >> 8;
            }
        }
    }


    private void handleIdle() {
        int phase;
        if ((phase = Actor.phase) != 1) {
            super.velX = 0;
            super.velY = 0;
            super.accel = 0;
            layer = 0;
        }

        if (animator.isFinished()) {
            super.velX = 0;
            super.velY = 0;
            super.accel = 0;
            layer = 0;
            if (Game.isStateResult()) {
                setFrame(0, 1);
                setPlayerState(63);
            } else {
                setFrame(0, 1);
                setPlayerState(1);
            }
            Game.player.canAct2 = true;
            Game.player.canAct = true;
        }
    }


    private void handleInteraction() {
        if (animator.isFinished()) {
            if (Game.player.target.isLeftFacing()) Game.player.target.setVisible(false);
            else Game.player.target.setVisible(true);

            if (Game.isStateResult()) {
                Game.player.target.attributes[9] = 0;
                clearMarkers();
                setFrame(0, 1);
                setPlayerState(63);
            } else {
                Game.player.target.setFrame(102, 1);
                if (mode == 3) {
                    setFrame(88, 1);
                    setPlayerState(83);
                } else {
                    setFrame(0, 1);
                    setPlayerState(1);
                }
            }
            if (Game.player.target.hasHit() || Game.player.target.state == 69) {
                Game.player.canAct2 = true;
                Game.player.canAct = true;
            }
        }
    }


    private void handleAttack() {
        if (target == null || Actor.isDormant(target)) {
            if (Game.isStateResult()) setPlayerState(63);
            else setPlayerState(1);
        } else {
            if (target.state == 12) {
                if (Game.isStateResult()) setPlayerState(63);
                else setPlayerState(1);
                return;
            }
            target.posY = posY;
            if (spawnLinked(103, posX, posY - 6000)) {
                setLeaderFlagsOn();
            }
            int result = Game.stepProgress(16416, 50, 100, 15);

            if (Game.isStateResult()) {
                Game.player.setFrame(19, 1);
            } else {
                Game.player.setFrame(203, 1);
            }
            if (Game.player.markersActive) {
                Game.player.clearMarkers();
            }
            if (result == 1) {
                Game.clearFocus();
                int anim;
                if (isLeftFacing()) setVisible(true);
                else setVisible(false);
                if (Game.isStateResult()) {
                    anim = 8;
                    if (Game.altAnimsEnabled && attributes[0] == 0 && MathUtil.random(0, 100) % 2 == 1) {
                        anim = 9;
                    }
                } else {
                    anim = 20;
                    if (Game.altAnimsEnabled && attributes[0] == 0 && MathUtil.random(0, 100) % 2 == 1) {
                        anim = 127;
                    }
                }
                if (anim != 20) Game.playSound(18);
                setFrame(anim, 1);
                state = 18;
                target.state = 21;
                Game.counters[3]++;
            } else if (result == 0) {
                if (Game.isStateResult()) {
                    onHit(Game.player, 25, 1, 0, 0);
                    Game.player.setFrame(5, 1);
                    Game.player.setPlayerState(54);
                    Actor.paused = false;
                } else {
                    Game.player.setFrame(209, 1);
                    Game.player.setPlayerState(54);
                }
                if (Game.player.isLeftFacing()) ((Actor) Game.player).velX = 512;
                else ((Actor) Game.player).velX = -512;
                ((Actor) Game.player).velY = 0;
                Game.player.integrateMotion();

                target.state = 1;
            }
        }
    }


    public final int mapSlotType(int slot, int type) {
        if (slot != 0) return type;
        switch (type) {
            case 9, 13 -> {
                return 289;
            }
            case 16, 61 -> {
                return 292;
            }
            case 10, 17, 18, 62 -> {
                return 290;
            }
            case 11, 14, 15, 60 -> {
                return 293;
            }
            case 106, 107 -> {
                return 291;
            }
            default -> {
            }
        }
        return -1;
    }


    public final boolean refillWeapon(int slot) {
        if (slot != mode && slot != nextWeapon && slot != nextWeaponSub) return false;

        if (Game.player.attributes[11] != -1 && slot == mode) {
            Game.player.attributes[11] += weaponData[mode * 7 + 4];
            if (slot == 0) Game.player.attributes[10] = Game.player.attributes[11];
            return true;
        } else if (Game.player.attributes[13] != -1 && slot == nextWeapon) {
            Game.player.attributes[13] += weaponData[nextWeapon * 7 + 4];
            if (slot == 0) Game.player.attributes[12] = Game.player.attributes[13];
            return true;
        } else if (Game.player.attributes[15] != -1 && slot == nextWeaponSub) {
            Game.player.attributes[15] += weaponData[nextWeaponSub * 7 + 4];
            if (slot == 0) Game.player.attributes[14] = Game.player.attributes[15];
            return true;
        }
        return false;
    }


    // action: 0 = add, 1 = select, 2 = remove, 3 = cycle
    public final void switchWeapon(int weapon, int action) {
        if ((action == 3 || action == 1 || action == 2) && !hasAvailableWeapon(weapon, action)) {
            return;
        }

        int previousWeapon = mode;
        switch (action) {
            case 0 : {
                int slot = weapon;
                Player ls = this;
                if (slot != ls.mode || slot == 0) {
                    if (ls.nextWeapon != -1) {
                        ls.nextWeaponSub = ls.nextWeapon;
                        ls.attributes[14] = ls.attributes[12];
                        ls.attributes[15] = ls.attributes[13];
                    }
                    ls.nextWeapon = ls.mode;
                    ls.attributes[12] = ls.attributes[10];
                    ls.attributes[13] = ls.attributes[11];
                    ls.mode = slot;
                    Game.player.clearMarkers();
                }
                break;
            }
            case 1 : {
                int slot = weapon;
                Player ls = this;
                if (nextWeapon != -1 && slot != ls.mode) {
                    int tmpWeapon = ls.mode;
                    int tmpA = ls.attributes[10];
                    int tmpB = ls.attributes[11];
                    int offA = 12, offB = 13;
                    if (slot == ls.nextWeaponSub) {
                        ls.mode = ls.nextWeaponSub;
                        ls.nextWeaponSub = tmpWeapon;
                        offA = 14;
                        offB = 15;
                    } else {
                        ls.mode = ls.nextWeapon;
                        ls.nextWeapon = tmpWeapon;
                    }
                    ls.attributes[10] = ls.attributes[offA];
                    ls.attributes[11] = ls.attributes[offB];
                    ls.attributes[offA] = tmpA;
                    ls.attributes[offB] = tmpB;
                }
                if (nextWeapon != 2) {
                    Game.actionSprite.startTrack(43, 1);
                }
                break;
            }
            case 2 : {
                // Remove a weapon; the stashed slots move up
                int slot = weapon;
                Player ls = this;
                if (slot == ls.mode) {
                    ls.mode = ls.nextWeapon;
                    ls.attributes[10] = ls.attributes[12];
                    ls.attributes[11] = ls.attributes[13];
                    if (ls.nextWeaponSub == -1) {
                        ls.nextWeapon = -1;
                        ls.attributes[12] = 0;
                        ls.attributes[13] = 0;
                        return;
                    }
                    ls.nextWeapon = ls.nextWeaponSub;
                    ls.attributes[12] = ls.attributes[14];
                    ls.attributes[13] = ls.attributes[15];
                    return;
                }
                if (slot == ls.nextWeapon) {
                    if (ls.nextWeaponSub == -1) {
                        ls.nextWeapon = -1;
                        ls.attributes[12] = 0;
                        ls.attributes[13] = 0;
                        return;
                    }
                    ls.nextWeapon = ls.nextWeaponSub;
                    ls.attributes[12] = ls.attributes[14];
                    ls.attributes[13] = ls.attributes[15];
                    return;
                }
                if (slot == ls.nextWeaponSub) {
                    ls.nextWeaponSub = -1;
                    ls.attributes[14] = 0;
                    ls.attributes[15] = 0;
                    return;
                }
                new StringBuffer().append(" not have this weapon !! ").append(slot);
                return;
            }
            case 3 : {
                Player ls = this;
                if (ls.nextWeapon != -1) {
                    int slot = ls.mode;
                    int tmpA = ls.attributes[10];
                    int tmpB = ls.attributes[11];
                    if (ls.nextWeaponSub != -1) {
                        if (ls.attributes[12] == 0 && ls.attributes[13] == 0) {
                            // Next slot is empty: swap current with the sub slot
                            ls.mode = ls.nextWeaponSub;
                            ls.attributes[10] = ls.attributes[14];
                            ls.attributes[11] = ls.attributes[15];
                            ls.nextWeaponSub = slot;
                            ls.attributes[14] = tmpA;
                            ls.attributes[15] = tmpB;
                        } else {
                            // Three-way rotation: next -> current, sub -> next, current -> sub
                            ls.mode = ls.nextWeapon;
                            ls.attributes[10] = ls.attributes[12];
                            ls.attributes[11] = ls.attributes[13];
                            ls.nextWeapon = ls.nextWeaponSub;
                            ls.attributes[12] = ls.attributes[14];
                            ls.attributes[13] = ls.attributes[15];
                            ls.nextWeaponSub = slot;
                            ls.attributes[14] = tmpA;
                            ls.attributes[15] = tmpB;
                        }
                    } else {
                        // Two-way swap: current <-> next
                        ls.mode = ls.nextWeapon;
                        ls.attributes[10] = ls.attributes[12];
                        ls.attributes[11] = ls.attributes[13];
                        ls.nextWeapon = slot;
                        ls.attributes[12] = tmpA;
                        ls.attributes[13] = tmpB;
                    }
                }
                break;
            }
        }
        if (Game.effect == null) Game.effect = new MediaEngine(Game.sprites[13], 0, 0);

        int iconId = 0;
        int playFlag = 0;
        switch (mode) {
            case 0 -> {
                iconId = 35;
                playFlag = 1;
            }
            case 1 -> {
                iconId = 34;
                playFlag = 1;
            }
            case 2 -> {
                iconId = 36;
                playFlag = 1;
            }
            case 3 -> {
                iconId = 55;
                Game.lockInput = true;
                playFlag = 1;
            }
            case 4 -> {
                iconId = 6;
                playFlag = 1;
            }
        }
        Game.playSound(12);

        if (playFlag != 0) {
            if (boosted) setFrame(147, 1); else setFrame(146, 1);
        }
        Game.effect.startTrack(iconId, 1);

        if (mode == 3) {
            setPlayerState(83);
            return;
        }
        if (previousWeapon == 3 && action == 3 && state != 73 && state != 74 && state != 75) {
            setPlayerState(1);
        }
    }


    public final boolean canSwitchWeapons() {
        return hasAvailableWeapon(-1, -1);
    }


    private boolean hasAvailableWeapon(int weapon, int action) {
        if (state != 4 && state != 1 && state != 43 && state != 32
                && state != 33 && state != 6 && state != 83 && state != 82 && state != 85
                && state != 73 && state != 74 && state != 75 && state != 59 && state != 60 && state != 61) {
            return false;
        }
        if (Game.locked) {
            return false;
        }
        if (weapon == 3 && action == 2) {
            return true;
        }

        if (nextWeapon != -1) {
            if (nextWeaponSub != -1) {
                return (attributes[12] > 0 || attributes[13] > 0)
                        || (attributes[14] > 0 || attributes[15] > 0);
            }
            return (attributes[12] > 0 || attributes[13] > 0);
        }
        if (nextWeaponSub == -1) {
            return false;
        }
        return (attributes[14] > 0 || attributes[15] > 0);
    }


    public final void setPlayerState(int newState) {
        if (this.state == 17) return;

        switch (newState) {
            case 1 -> {
                if (mode == 2) {
                    switchWeapon(1, 3);
                    switchWeapon(2, 2);
                }
                climbFrames = 0;

                setFrame(0, -1);
                layer = 0;
                super.accel = 0;
                super.velY = 0;
                super.velX = 0;
            }
            case 2 -> {
                setFrame(1, -1);
            }
            case 4 -> {
                setFrame(5, -1);
            }
            case 15 -> {
                blocked = false;
            }
            case 16 -> {
                if (!(returnState == 73 || returnState == 74)) {
                    setFrame(210, 1);
                } else {
                    setFrame(245, 1);
                }
            }
            case 17 -> {
                if (Game.currentAnim != null) {
                    Game.currentAnim.finish();
                }
                Game.currentAnim = null;
                if (Game.isStateResult()) {
                    setFrame(14, 1);
                } else {
                    if (!(getCurrentAction() == 74 || getCurrentAction() == 68 || getCurrentAction() == 81 || getCurrentAction() == 286)) {
                        setFrame(24, 1);
                    } else {
                        setFrame(getCurrentAction(), -1);
                        super.velY = 2560;

                        super.velX = 0;
                    }
                }
            }
            case 27 -> {
                setFrame(72, -1);
            }
            case 29 -> {
                super.velX = 0;
                super.velY = 0;
                super.accel = 0;
                layer = 0;
                setFrame(75, 1);
                Game.playSound(17);
            }
            case 30 -> {
                returnState = this.state;
                if (returnState == 52) {
                    if (isLeftFacing()) Game.player.setFrame(74, 1);
                    else Game.player.setFrame(68, 1);
                } else {
                    setFrame(76, -1);
                }
            }
            case 31 -> {
                setFrame(77, 1);
            }
            case 34 -> {
                Game.pendingBox = null;
                Game.clearRect(Game.layerValues);
            }
            case 35, 36 -> {
                super.velX = 0;
                super.velY = 0;
                super.accel = 0;
                layer = 0;
                if (newState == 35) {
                    attributes[16] -= 1;
                    if (attributes[16] <= 0) {
                        attributes[16] = 0;
                    }
                }

                // One animation per 60-degree sector of the facing angle
                int angle = MathUtil.toDegrees(facing);
                // Rounds to the nearest 60-degree sector. For example, an angle of 100 gives (100
                // + 30) / 60 = 2. Angles from 0 to 359 give indices 0 to 6, so curveE needs 7
                // entries.
                final int angleIndex = (angle + 30) / 60;
                setFrame(curveE[angleIndex], 1);
            }
            case 37 -> {
                setFrame(111, 1);
            }
            case 38 -> {
                setFrame(109, 1);
            }
            case 43 -> {
                if (newState != this.state) {
                    returnState = this.state;
                }
                if (Game.isStateResult()) {
                    setFrame(18, 1);
                } else {
                    setFrame(82, 1);
                }
            }
            case 44 -> {
                if (Actor.isWalkableType(tileData[8]) && Actor.isWalkableType(tileData[17]))
                    setFrame(229, 1);
                else
                    setFrame(64, 1);

                if (isInWaterTile() || tileData[8] == 15) {
                    Game.playSound(27);
                }
            }
            case 45 -> {
                if (Actor.isWalkableType(tileData[8]) && Actor.isWalkableType(tileData[18]))
                    setFrame(228, 1);
                else
                    setFrame(71, 1);

                if (isInWaterTile() || tileData[8] == 15) {
                    Game.playSound(27);
                }
            }
            case 46, 48 -> {
                if (isInWaterTile() || tileData[8] == 15) {
                    Game.playSound(27);
                }
                setFrame(230, 1);
                super.velY = 0;
                super.velX = 0;
            }
            case 47, 49 -> {
                if (isInWaterTile() || tileData[8] == 15) {
                    Game.playSound(27);
                }
                setFrame(231, 1);
                super.velY = 0;
                super.velX = 0;
            }
            case 50, 51 -> {
                if (isInWaterTile() || tileData[8] == 15) {
                    Game.playSound(27);
                }
                setVisible(newState == 50);
                setFrame(304, 1);
                super.velY = 0;
                super.velX = 0;
            }
            case 53 -> {
                canAct2 = true;
                canAct = true;
            }
            case 54, 55, 56, 57, 83 -> {
                super.velX = 0;
                super.velY = 0;
                super.accel = 0;
                layer = 0;
            }
            case 63 -> {
                setFrame(0, -1);
            }
            case 64 -> {
                setFrame(1, -1);
            }
            case 65 -> {
                setFrame(21, -1);
            }
            case 66 -> {
                setFrame(21, -1);
            }
            case 69 -> {
                super.velY = 0;
                super.velX = 0;
                this.state = 69;
                setFrame(0, -1);
                Game.startSound(11, 0);
                if (animator != null) {
                    animator.startTrack(3, -1);
                }
            }
            case 70 -> {
                charge = 0;
            }
            case 72 -> {
                setFrame(3, 1);
            }
            case 79 -> {
                if (newState != this.state) {
                    returnState = this.state;
                }
                setFrame(3, 1);
            }
            case 88 -> {
                returnState = this.state;
                setFrame(41, 1);
                super.velX = 0;
                super.velY = 0;
                super.accel = 0;
                layer = 0;
            }
        }

        this.state = newState;
    }


    private void restoreState() {
        if (returnState < 0) {
            if (Game.isStateResult()) {
                returnState = 63;
            } else {
                returnState = 1;
            }
        }

        switch (returnState) {
            case 1 -> {
                setFrame(0, -1);
            }
            case 4 -> {
                setFrame(5, -1);
            }
            case 32 -> {
                setFrame(0, -1);
            }
            case 63 -> {
                setFrame(0, -1);
            }
            case 86 -> {
                setFrame(81, -1);
            }
        }
        state = returnState;
        returnState = -1;
    }


    /** Moves the actor by its velocity, one axis at a time, unless the gate blocks the way. */
    private void move() {
        int x = this.posX;
        int y = this.posY;
        boolean blocked;
        if (Game.gate != null && (this.velX != 0 || this.velY != 0)) {
            Game.gate.updateBoundsFor(1);
            Game.player.updateBoundsFor(1);
            if (Game.rectOverlapsRaw(this.hitBox[0] + this.velX, this.hitBox[1] + this.velY,
                    this.hitBox[2] + this.velX, this.hitBox[3] + this.velY, Game.gate.hitBox[0],
                    Game.gate.hitBox[1], Game.gate.hitBox[2], Game.gate.hitBox[3])) {
                blocked = true;
            } else {
                blocked = false;
            }
        } else {
            blocked = false;
        }
        if (blocked) {
            this.velX = 0;
            this.velY = 0;
            setFrame(2, -1);
            return;
        }
        if (this.velX != 0 || this.accel != 0) {
            stepAxis(x, y, this.velX, 0, this.accel, 0, true);
        }
        if (this.velY != 0 || this.layer != 0) {
            stepAxis(x, y, 0, this.velY, 0, this.layer, false);
        }
    }


    private void stepAxis(int x, int y, int dx, int dy, int subDx, int subDy, boolean horizontal) {
        int tileType = getCenterTile();
        addOffset(subDx, subDy, dx, dy);
        updateBoundsFor(1);
        animator.setPosition(screenX, drawY);
        updateTileCache();
        boolean snapped = false;
        if (state != 2 && state != 12) {
            if (state == 5 || state == 80) {
                int col = (x >> 8) / 20;
                int row = (y >> 8) / 20;
                int stepX = 0;
                int stepY = 0;
                if (dx > 0) {
                    stepX = 1;
                } else if (dx < 0) {
                    stepX = -1;
                }
                if (dy > 0) {
                    stepY = 1;
                } else if (dy < 0) {
                    stepY = -1;
                }
                if (Game.tileAt(col + stepX, row + stepY) == 1 || Game.tileAt(col + stepX, row + stepY) >= 8
                        || Game.tileAt(col + stepX, row + stepY) >= 10) {
                    // snap onto the centre of the current tile
                    x = col * 20 + 10 << 8;
                    y = row * 20 + 10 << 8;
                    // Tile pairs 4/5, 6/7, 17/18 and 19/20 handle moving along one axis. Entering
                    // through the open side (up for 4 and 17, down for 5 and 18, left for 6 and
                    // 19, right for 7 and 20) stops motion and calls setPlayerState(1). Moving across
                    // the other axis stops motion and switches to action 6 with animation 41.
                    switch (tileType) {
                        case 4:
                        case 5:
                            if (dy < 0 && tileType == 4) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setFrame(7, 1);
                                direction = 1;
                                setPlayerState(1);
                                break;
                            }
                            if (dy > 0 && tileType == 5) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setFrame(7, 1);
                                direction = 3;
                                setPlayerState(1);
                                break;
                            }
                            if (dx != 0) {
                                if (dx < 0) {
                                    direction = 2;
                                } else if (dx > 0) {
                                    direction = 4;
                                }
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setFrame(41, 1);
                                state = 6;
                                attributes[4] = -1;
                            }
                            break;
                        case 6:
                        case 7:
                            if (dx < 0 && tileType == 6) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setFrame(7, 1);
                                direction = 2;
                                setPlayerState(1);
                                break;
                            }
                            if (dx > 0 && tileType == 7) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setFrame(7, 1);
                                direction = 4;
                                setPlayerState(1);
                                break;
                            }
                            if (dy != 0) {
                                if (dy < 0) {
                                    direction = 1;
                                } else if (dy > 0) {
                                    direction = 3;
                                }
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setFrame(41, 1);
                                state = 6;
                                attributes[4] = -1;
                            }
                            break;
                        case 17:
                        case 18:
                            if (dy < 0 && tileType == 17) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setFrame(7, 1);
                                direction = 1;
                                setPlayerState(1);
                                break;
                            }
                            if (dy > 0 && tileType == 18) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setFrame(7, 1);
                                direction = 3;
                                setPlayerState(1);
                                break;
                            }
                            if (dx != 0) {
                                if (dx < 0) {
                                    direction = 2;
                                } else if (dx > 0) {
                                    direction = 4;
                                }
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setFrame(41, 1);
                                state = 6;
                                attributes[4] = -1;
                            }
                            break;
                        case 19:
                        case 20:
                            if (dx < 0 && tileType == 19) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setFrame(7, 1);
                                direction = 2;
                                setPlayerState(1);
                                break;
                            }
                            if (dx > 0 && tileType == 20) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setFrame(7, 1);
                                direction = 4;
                                setPlayerState(1);
                                break;
                            }
                            if (dy != 0) {
                                if (dy < 0) {
                                    direction = 1;
                                } else if (dy > 0) {
                                    direction = 3;
                                }
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setFrame(41, 1);
                                state = 6;
                                attributes[4] = -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (Game.tileAt(col + stepX, row + stepY) == 3 || Game.tileAt(col + stepX, row + stepY) == 2
                        || Game.tileAt(col + stepX, row + stepY) >= 8
                        || Game.tileAt(col + stepX, row + stepY) >= 10) {
                    if (tileType != 6 && tileType != 19) {
                        if (tileType == 7 || tileType == 20) {
                            if (stepY == -1 && Game.tileAt(col, row - 1) == 9) {
                                slideToTile(-1, -1, x, y, col, row);
                                return;
                            }
                            if (stepY == 1 && Game.tileAt(col + 1, row) == 9) {
                                slideToTile(1, 1, x, y, col, row);
                                return;
                            }
                        }
                    } else {
                        if (stepY == -1 && Game.tileAt(col - 1, row) == 10) {
                            slideToTile(-1, -1, x, y, col, row);
                            return;
                        }
                        if (stepY == 1 && Game.tileAt(col, row + 1) == 10) {
                            slideToTile(1, 1, x, y, col, row);
                            return;
                        }
                    }
                }
            }
        } else {
            boolean overHole = Actor.isPitTile(tileData[8]);
            if (isInFireTile() || isInWaterTile() || overHole) {
                Game.setKeyFlags(16350);
                int col = (this.posX >> 8) / 20;
                int row = (this.posY >> 8) / 20;
                x = col * 20 + 10 << 8;
                y = row * 20 + 10 << 8;
                dx = 0;
                subDx = 0;
                dy = 0;
                subDy = 0;
                if (overHole) {
                    setFrame(167, 1);
                    state = 52;
                    this.velX = 0;
                    this.velY = 0;
                    this.accel = 0;
                    this.layer = 0;
                    x = col * 20 << 8;
                    y = row * 20 << 8;
                } else if (isInFireTile()) {
                    setFrame(3, 1);
                    state = 79;
                    direction = 0;
                    snapped = true;
                } else {
                    setFrame(3, 1);
                    state = 4;
                    direction = 0;
                    snapped = true;
                }
            }
        }
        // Each side is checked against viewClamp and its neighbouring tile codes after any snap. A
        // blocked side zeroes only that axis, whole and fractional parts alike.
        if (this.velX > 0 && !rightIsCleanFlag(2) || this.velX < 0 && !rightIsCleanFlag(0)) {
            dx = 0;
            subDx = 0;
        }
        if (this.velY > 0 && !rightIsCleanFlag(3) || this.velY < 0 && !rightIsCleanFlag(1)) {
            dy = 0;
            subDy = 0;
        }
        int col = (x >> 8) / 20;
        int row = (y >> 8) / 20;
        boolean nudged = false;
        if (horizontal && !snapped) {
            if (walkNudge == 1) {
                if (!isDankTile(Game.tileAt(col, row - 1))) {
                    dy = -1280;
                    nudged = true;
                }
            } else {
                if (walkNudge == 2 && !isDankTile(Game.tileAt(col, row + 1))) {
                    dy = 1280;
                    nudged = true;
                }
            }
        }
        if (horizontal) {
            this.velX = dx;
            this.accel = subDx;
        }
        if (!horizontal || nudged && this.velY == 0 || snapped) {
            this.velY = dy;
            this.layer = subDy;
        }
        this.posX = x;
        this.posY = y;
        if (this.velY == 0) {
            updateTileCache();
        }
    }


    /** Starts a slide towards the centre of the neighbouring tile (state 14). */
    private void slideToTile(int stepX, int stepY, int x, int y, int col, int row) {
        // attributes[7] and attributes[8] hold the target tile centre in fixed point, which the sliding state
        // (action 14) uses.
        attributes[7] = (col + stepX) * 20 + 10 << 8;
        attributes[8] = (row + stepY) * 20 + 10 << 8;
        // Velocity is a tenth of the distance to the target, so the slide covers it in about 10
        // ticks. attributes[9] starts at 0 for the sliding state to count. Integer division can leave a
        // small remainder short of the target.
        this.velX = (attributes[7] - x) / 10;
        this.velY = (attributes[8] - y) / 10;
        this.posX = x;
        this.posY = y;
        attributes[9] = 0;
        state = 14;
    }


    /** Stops the player where it stands: velocity and this tick's acceleration are cleared. */
    final void stopMotion() {
        super.velX = 0;
        super.velY = 0;
        super.accel = 0;
        layer = 0;
    }


    /**
     * Puts the player on the centre of the 20 px tile it stands in (positions are 8-bit fixed
     * point), as move() does when it stops on a tile.
     */
    private void snapPosition() {
        posX = (posX >> 8) / 20 * 20 + 10 << 8;
        posY = (posY >> 8) / 20 * 20 + 10 << 8;
    }


    /** Starts climbing in the given direction when the tiles ahead allow it. */
    private boolean tryClimb(int direction) {
        int col = (posX >> 8) / 20;
        int row = (posY >> 8) / 20;
        int nearX = 0;
        int nearY = 0;
        int farX = 0;
        int farY = 0;
        int anim = 28;
        switch (direction) {
            case 1:
                nearX = 0;
                nearY = -1;
                farX = 0;
                farY = -3;
                anim = 29;
                break;
            case 2:
                nearX = -1;
                nearY = 0;
                farX = -3;
                farY = 0;
                break;
            case 3:
                nearX = 0;
                nearY = 1;
                farX = 0;
                farY = 3;
                anim = 30;
                break;
            case 4:
                nearX = 1;
                nearY = 0;
                farX = 3;
                farY = 0;
                break;
            default:
                break;
        }
        if (Game.tileAt(col + nearX, row + nearY) == 3 && Actor.isWalkableType(Game.tileAt(col + farX, row + farY))) {
            if (direction == 4) {
                setVisible(false);
            } else if (direction == 2) {
                setVisible(true);
            }
            setFrame(anim, 1);
            this.direction = direction;
            return true;
        }
        return false;
    }


    private static boolean isDankTile(int tile) {
        if (tile != 3 && tile != 2 && tile != 0 && tile != 12 && tile != 13 && tile != 16 && tile != 22 && tile != 21
                && tile != 24 && tile != 23) {
            return false;
        }
        return true;
    }


    private int walk(boolean left, int speed) {
        if (left) {
            this.velX = -speed;
        } else {
            this.velX = speed;
        }
        setVisible(left);
        setGround(left);
        if (state == 15) {
            return 319;
        }
        return 2;
    }


    /**
     * Picks the nudge direction when the tile ahead is open: walkNudge 2 means open above within
     * two tiles, at least as near as below, so the actor nudges down. Otherwise it is set to 1 and
     * nudges up. When nothing is open above or below, both distances are 3 and the result is 2.
     */
    private void setGround(boolean wallSide) {
        int checkX = (this.posX >> 8) / 20;
        int checkY = (this.posY >> 8) / 20;
        if (wallSide) {
            checkX = ((this.posX >> 8) - 10) / 20;
        }
        int step = 1;
        if (frozen || Game.player.state == 76) {step = 3;}
        int tile = wallSide ? Game.tileAt(checkX - step, checkY) : Game.tileAt(checkX + step, checkY);
        if (this.walkNudge == 0 && isDankTile(tile)) {
            // distance to the nearest open tile above and below (3 = none within two tiles)
            int upDist = 3;
            for (int i = 1; i <= 2; i++) {if (isDankTile(Game.tileAt(checkX, checkY - i))) {upDist = i; break;}}
            int downDist = 3;
            if (this.walkNudge == 0) {for (int i = 1; i <= 2; i++) {if (isDankTile(Game.tileAt(checkX, checkY + i))) {downDist = i; break;}}}
            if (upDist <= downDist) {
                this.walkNudge = 2;
                return;
            }
            if (upDist > downDist) {
                this.walkNudge = 1;
            }
            return;
        }
        if (!isDankTile(tile)) {
            this.walkNudge = 0;
        }
    }


    /** Checks the given side (0 left, 1 up, 2 right, 3 down) against viewClamp and the neighbouring tile codes. */
    final boolean rightIsCleanFlag(int tool) {
        switch (tool) {
        case 0:
            // viewClamp is in whole pixels, so the fixed-point hitbox is shifted down by 8 bits
            // first. Reaching the bound counts as blocked.
            if (this.hitBox[0] >> 8 <= viewClamp[0]) {
                return false;
            }
            break;
        case 1:
            if (super.bounds[1] >> 8 <= viewClamp[1]) {
                return false;
            }
            break;
        case 2:
            if (this.hitBox[2] >> 8 >= viewClamp[2]) {
                return false;
            }
            break;
        case 3:
            if (this.hitBox[3] >> 8 >= viewClamp[3]) {
                return false;
            }
            break;
        default:
            break;
        }
        if (tool == 1) {
            if (this.tileData[1] != 0
                && this.tileData[1] != 2
                && this.tileData[1] != 3
                && this.tileData[1] != 12
                && this.tileData[1] != 13
                && this.tileData[1] != 22
                && this.tileData[1] != 21
                && this.tileData[1] != 24
                && this.tileData[1] != 23
                && this.tileData[4] != 0
                && this.tileData[4] != 2
                && this.tileData[4] != 3
                && this.tileData[4] != 12
                && this.tileData[4] != 13
                && this.tileData[4] != 22
                && this.tileData[4] != 21
                && this.tileData[4] != 24
                && this.tileData[4] != 23
                && this.tileData[5] != 0
                && this.tileData[5] != 2
                && this.tileData[5] != 3
                && this.tileData[5] != 12
                && this.tileData[5] != 13
                && this.tileData[5] != 22
                && this.tileData[5] != 21
                && this.tileData[5] != 24
                && this.tileData[5] != 23) {
                return true;
            }
            return false;
        }
        if (tool == 3) {
            if (this.tileData[3] != 0
                && this.tileData[3] != 2
                && this.tileData[3] != 3
                && this.tileData[3] != 12
                && this.tileData[3] != 13
                && this.tileData[3] != 22
                && this.tileData[3] != 21
                && this.tileData[3] != 24
                && this.tileData[3] != 23
                && this.tileData[6] != 0
                && this.tileData[6] != 2
                && this.tileData[6] != 3
                && this.tileData[6] != 12
                && this.tileData[6] != 13
                && this.tileData[6] != 22
                && this.tileData[6] != 21
                && this.tileData[6] != 24
                && this.tileData[6] != 23
                && this.tileData[7] != 0
                && this.tileData[7] != 2
                && this.tileData[7] != 3
                && this.tileData[7] != 12
                && this.tileData[7] != 13
                && this.tileData[7] != 22
                && this.tileData[7] != 21
                && this.tileData[7] != 24
                && this.tileData[7] != 23) {
                return true;
            }
            return false;
        }
        if (this.tileData[tool] != 0
            && this.tileData[tool] != 2
            && this.tileData[tool] != 3
            && this.tileData[tool] != 12
            && this.tileData[tool] != 13
            && this.tileData[tool] != 22
            && this.tileData[tool] != 21
            && this.tileData[tool] != 24
            && this.tileData[tool] != 23) {
            return true;
        }
        return false;
    }


    private void continueScene() {
        switch (this.pendingEvent) {
            case 0:
                return;
            case 1:
                Game.spawnPuff(Game.colorTable[2] - 0x2800, this.posY - 0x1400, 51, 1);
                Game.spawnPuff(Game.colorTable[0] + 0x9600, this.posY + 0xA00, 51, 1);
                Game.spawnPuff(Game.colorTable[0] + 0x5000, this.posY - 0x1400, 51, 1);
                this.pendingEvent = 0;
                return;
            case 2:
                // Step 2 waits until Game.hitCount reaches 8 and then moves to step 3.
                Game.tickCounters();
                if (Game.hitCount < 8) {
                    break;
                }
                this.pendingEvent = 3;
                return;
            case 3:
                Game.hitCount = 0;
                int timer = Game.shakeTimer - 1;
                Game.shakeTimer = timer;
                if (timer <= 0) {
                    for (int m = 0; m < Game.bulletCount; m++) {
                        if (Game.entityPool[m].type == 1
                            && (Game.rectIntersects(Game.entityPool[m].bounds, Game.colorTable) || Game.rectContains(Game.entityPool[m].bounds, Game.colorTable))
                            && Game.entityPool[m].state != 24
                            && Game.entityPool[m].state != 39
                            && Game.entityPool[m].state != 22
                            && Game.entityPool[m].state != 23
                            && Game.entityPool[m].state != 46
                            && Game.entityPool[m].state != 12) {
                            Game.entityPool[m].attributes[9] = 0;
                            Game.entityPool[m].state = 24;
                        }
                        if (Game.entityPool[m].type == 15 && Game.entityPool[m].attributes[0] == 16 && Game.entityPool[m].attributes[2] == 25
                            && (Game.rectIntersects(Game.entityPool[m].bounds, Game.colorTable)
                                || Game.rectContains(Game.entityPool[m].bounds, Game.colorTable))) {
                            Game.entityPool[m].setFrame(28, 1);
                            Game.entityPool[m].attributes[2] = 28;
                            // A linked id of 0 or less returns at once. The remaining actors are
                            // left for a later call while shakeTimer has already passed 0, and
                            // pendingEvent stays 3.
                            if (Game.entityPool[m].attributes[5] <= 0) {
                                return;
                            }
                            Actor linked;
                            if ((linked = Game.findEntityAt(Game.entityPool[m].attributes[5])) != null) {
                                Actor target;
                                if (linked.type == 15 && linked.attributes[2] == 26
                                    && (target = Game.findEntityAt(linked.attributes[5])) != null && target.type == 1) {
                                    target.attributes[47] = 1;
                                    if (Actor.aggressive) {
                                        Actor.aggressive = false;
                                    }
                                    target.updateAi2();
                                }
                                linked.markRemoved();
                            }
                        }
                    }
                    Game.hitCount = 0;
                    Game.shakeTimer = 20;
                    this.pendingEvent = 0;
                    this.setPlayerState(this.returnState);
                }
                break;
            default:
                break;
        }
    }


    /** True when input ticks pass through to the level. */
    final boolean shouldTickInput() {
        return levelActive && !Game.isPaused()
            && !(Game.currentAnim != null && Game.currentAnim.isRunning())
            && Game.player.state != 76
            && !Game.cutscene
            && Game.player.state != 30
            && Game.player.state != 55
            && Game.player.state != 56
            && Game.player.state != 57
            && Game.player.state != 78
            && Game.player.state != 53
            && Game.player.state != 58
            && Game.player.state != 32
            && Game.player.state != 33
            && (Game.player.owner == null || ((Actor) Game.player.owner).type != 23);
    }


    private void startHit(int actionId) {
        // A hit needs input ticking and hero.attributes[21] of at least 10. The later check at the
        // bottom repeats this and always passes.
        if (!levelActive || Game.player.attributes[21] < 10) return;
        if (!this.canMove) return;
        this.velY = this.velX = 0;
        // action 16 is not remembered as the one to return to
        if (actionId != 0x10) this.returnState = actionId;
        // Action 0x22 (34) starts the event scene only when mode is not 0. Without a target
        // pendingEvent becomes 0, so continueScene does nothing.
        if (actionId == 0x22) {
            if (mode != 0) {
                this.forced = true;
                Game.setScreenMode(4);
                Game.playShortSound(7);
                if (this.target == null) {
                    this.pendingEvent = 0;
                } else {
                    this.pendingEvent = 3;
                }
                this.state = 16;
            }
            return;
        }
        if (levelActive && Game.player.attributes[21] >= 10) {
            this.setPlayerState(16);
            this.pendingEvent = 1;
            Game.playShortSound(8);
            Game.spawnPuff(Game.colorTable[0] - 0x10400, this.posY, 51, 0);
            // Spending the hit resets hero.attributes[21] to 0, so the next hit needs it to build back
            // up to 10.
            Game.player.attributes[21] = 0;
        }
    }


    /** Reads the held direction keys into bufA / bufB. */
    private void readInput() {
        this.bufB = (this.bufA = 0);
        if (Game.isKeyHeld(4242) /*LEFT*/) {
            this.bufA -= 7;
        }
        if (Game.isKeyHeld(8776) /*RIGHT*/) {
            this.bufA += 7;
        }
        if (Game.isKeyHeld(1038) /*UP*/) {
            this.bufB -= 7;
        }
        if (Game.isKeyHeld(2944) /*DOWN*/) {
            this.bufB += 7;
        }
    }



  private void updateAi() {
    switch (pendingEvent) {
      case -1:
      default:
        break;

      case 0:
        MathUtil.beginEffect(4);

        if ((Game.isKeyPressed(1))
            || (Game.getScreenMode() == 8)) {
          pendingEvent = 1;

          break;
        }

        if (Game.isKeyHeld(16350)) {
          bobTimer = 0;
          bobDy = 0;
          bobDx = 0;

          readInput();
        } else {
          if (bobTimer == 0) {
            bobDx = (bobDx <= 0) ? 1 : -1;
            bobDy = (bobDy <= 0) ? 1 : -1;
            bobDy *= (MathUtil.random(1, 3));
          }

          bobTimer++;

          bufA /= 2;
          bufB /= 2;
        }

        Game.scrollX += bufA;
        Game.lives += bufB;

        if ((MathUtil.frameCounter % 4) == 0) {
          Game.lives += bobDx;
          Game.scrollX += bobDy;

          if (bobTimer > 5) {
            bobTimer = 0;
          }
        }

        if (Game.isKeyHeld(16416)) {
          pendingEvent = 2;
          // The cursor is offset by half the screen to give the point that is tested.
          lockAimX = Game.scrollX + Features.screenWidth / 2;
          lockAimY = Game.lives + Features.screenHeight / 2;

          int zone = 4;

          for (int index = 0; index < Game.bulletCount; index++) {
            Actor actor;
            if (((actor = Game.entityPool[index]).type == 1)
                && (!Actor.isDormant(actor))) {
              int pointX = lockAimX << 8;
              int pointY = lockAimY << 8;

              actor.updateBoundsFor(0);
              actor.updateBoundsFor(1);

              int[] box = actor.hitBox;
              box[3] = actor.boundsBox[3];

              int height = box[3] - box[1];
              int upperEdge = box[1] + height * 3 / 10;
              int middleEdge = box[1] + height * 6 / 10;
              int lowerEdge = box[1] + height;
              int hitZone;

              //0=upper, 1=middle, 2=lower, 4=missed
              if (Game.pointInRect(pointX, pointY, box)) {
                if (pointY < upperEdge) {
                  hitZone = 0;
                } else if ((pointY >= upperEdge) && (pointY <= middleEdge)) {
                  hitZone = 1;
                } else if ((pointY > middleEdge) && (pointY <= lowerEdge)) {
                  hitZone = 2;
                } else {
                  hitZone = 4;
                }
              } else {
                hitZone = 4;
              }

              zone = hitZone;

              if (hitZone != 4) {
                actor.onCommand(zone);
              } else {
                int[] bb;

                //Missed: test the point against an enlarged collision box.
                bb = actor.boundsBox;
                bb[0] -= 10240;
                bb[1] -= 10240;
                bb[2] += 10240;
                bb[3] += 10240;

                if (Game.pointInRect(lockAimX << 8,
                    lockAimY << 8, bb)) {
                  Actor.cursorMode = 2;
                }
              }
            }

            else if ((actor.type == 15) && (actor.attributes[0] == 13) && ((actor.attributes[2] == 2) || (actor.attributes[2] == 9))
                && (Game.pointInRect(lockAimX << 8,
                lockAimY << 8, actor.boundsBox))) {
              if (actor.attributes[2] == 9) {
                actor.updateTileCache();

                if (actor.tileData[8] != 1) {
                  Game.clearTile((actor.posX >> 8) / 20, (actor.posY >> 8) / 20);
                }
              }

              actor.markRemoved();

              Actor spawned;

              if ((spawned = Game.spawnPuff(actor.posX, actor.posY, 50, 0)) != null) {
                spawned.actionIndex = ((Actor) Game.player).actionIndex & 3;
              }
            }
          }

          //Nothing was hit: spawn at the point if its tile is not empty.
          if (zone == 4) {
            // Here lockAimX and lockAimY are divided by 20 without the shift by 8 that is used elsewhere
            // for tile lookups.
            if (Game.tileAt(lockAimX / 20, lockAimY / 20) != 0) {
              Game.spawnPuff(lockAimX << 8,
                  lockAimY << 8, 7, 14);
            }
          }

          bobDx = -5;
          bobTimer = 0;
        }

        break;

      case 1:
        endState();

        break;

      case 2:
        MathUtil.beginEffect(4);

        if (Game.isKeyPressed(1)) {
          pendingEvent = 1;
        } else {
          bobTimer++;

          if (bobTimer > 3) {
            bobDx = 3;
          }

          if (bobTimer > 6) {
            pendingEvent = 0;
          } else {
            Game.lives += bobDx;
          }
        }

        break;

      case 3:
        MathUtil.beginEffect(4);

        {
          int pointX = Game.scrollX + Features.screenWidth / 2;
          int pointY = Game.lives + Features.screenHeight / 2;
          pointX <<= 8;
          pointY <<= 8;
          int stepX = 5;
          int stepY = 5;

          if (target != null) {
            int targetX = target.posX;
            int targetY = target.posY;

            if ((target.attributes[0] == 13) && ((target.attributes[2] == 2) || (target.attributes[2] == 9))) {
              // The aim point sits above the target's position, by 20 units for kind 13 actors
              // with attributes[2] of 2 or 9 and by 40 units for all others (values shifted by 8).
              targetY -= 5120;
            } else {
              targetY -= 10240;
            }

            int dist = Game.distanceApprox(pointX, pointY, targetX, targetY);
            int dx = pointX - targetX;
            int dy = pointY - targetY;
            dx >>= 8;
            dy >>= 8;

            if (MathUtil.abs(dx) <= 5) {
              stepX = 0;
            } else if (dx > 0) {
              stepX = -5;
            }

            if (MathUtil.abs(dy) <= 5) {
              stepY = 0;
            } else if (dy > 0) {
              stepY = -5;
            }

            if (dist <= 7) {
              pendingEvent = 0;
            } else {
              Game.scrollX += stepX;
              Game.lives += stepY;
            }
          } else {
            pendingEvent = 0;
          }
        }
    }
  }



  //Resets the pending event and restores the previous state
  final void endState() {
    if (Game.getScreenMode() != 8) {
      Game.setScreenMode(7);
    }

    restoreState();
    pendingEvent = -1;
    MathUtil.endEffect(4);
    forced = false;
  }


  final boolean isHurt() {
    switch (state) {
      case 29:
      case 30:
      case 31:
        return true;
    }

    return false;
  }


  final boolean isDucking() {
    return (state == 41) || (state == 40);
  }


  final boolean isAirborne() {
    return (state == 34) || (forced);
  }


  //Used for movement when player hasn't yet issued a movement command
  private void updateIdleInput() {
    if (Game.inputLock != 0) {
      return;
    }

    if (Game.isKeyHeld(16350)) {
      updateTileCache();

      if (Actor.isWalkableType(
          tileData[8])) {
        if (Game.isKeyHeld(4112)) {
          setVisible(true);
        }

        if (Game.isKeyHeld(8256)) {
          setVisible(false);
        }

        if (Game.isKeyHeld(130)) {
          setVisible(true);
        }

        if (Game.isKeyHeld(520)) {
          setVisible(false);
        }

        state = 64;
      }
    } else {
      if (++bonusTimerB >= Config.idleDelay) {
        if (boosted) {
          setFrame(24, -1);
        } else {
          setFrame(0, -1);
        }

        bonusTimerB = 0;
      }

      if ((boosted) && (super.velY == 0)) {
        setFrame(24, -1);
      }
    }

    if (shouldAdvance()) {
      super.velX = (super.velY = 0);
      engage(63);
    }
  }


  //Cycles through several possible horizontal and vertical movement patterns, assigning the player appropriate acceleration values.
  private void updateMove() {
    if (Game.keyState != 0) {
      if (Game.keyState > 0) {
        setVisible(false);
      } else {
        setVisible(true);
      }
    }

    if (Game.isKeyHeld(16350)) {
      updateTileCache();

      if (Actor.isWalkableType(
          tileData[8])) {
        int anim = 1;
        if (boosted) {
          anim = 24;
        }

        int moveDir = -1;

        if (Game.isKeyHeld(1028)) {
          moveDir = 2;

          if (boosted) {
            anim = 25;
          } else {
            anim = 6;
          }
        }

        if (Game.isKeyHeld(2304)) {
          moveDir = 6;

          if (boosted) {
            anim = 26;
          } else {
            anim = 7;
          }
        }

        if ((Game.keyState == 0) && (Game.frameCounter2 == 0)) {
          if (Game.isKeyHeld(4112)) {
            moveDir = 0;
          }

          if (Game.isKeyHeld(8256)) {
            moveDir = 4;
          }

          if (Game.isKeyHeld(2)) {
            moveDir = 1;

            if (boosted) {
              anim = 25;
            } else {
              anim = 6;
            }
          }

          if (Game.isKeyHeld(128)) {
            moveDir = 7;

            if (boosted) {
              anim = 26;
            } else {
              anim = 7;
            }
          }

          if (Game.isKeyHeld(8)) {
            moveDir = 3;

            if (boosted) {
              anim = 25;
            } else {
              anim = 6;
            }
          }

          if (Game.isKeyHeld(512)) {
            moveDir = 5;

            if (boosted) {
              anim = 26;
            } else {
              anim = 7;
            }
          }

          if ((Game.isKeyHeld(4112)) && (Game.isKeyHeld(2304))) {
            moveDir = 7;

            if (boosted) {
              anim = 26;
            } else {
              anim = 7;
            }
          }

          if ((Game.isKeyHeld(8256)) && (Game.isKeyHeld(2304))) {
            moveDir = 5;

            if (boosted) {
              anim = 26;
            } else {
              anim = 7;
            }
          }

          if ((Game.isKeyHeld(4112)) && (Game.isKeyHeld(1028))) {
            moveDir = 1;

            if (boosted) {
              anim = 25;
            } else {
              anim = 6;
            }
          }

          if ((Game.isKeyHeld(8256)) && (Game.isKeyHeld(1028))) {
            moveDir = 3;

            if (boosted) {
              anim = 25;
            } else {
              anim = 6;
            }
          }
        } else {
          if (Game.isKeyHeld(4112)) {
            Game.scrollSpeed = -768;
          }

          if (Game.isKeyHeld(8256)) {
            Game.scrollSpeed = 768;
          }

          if (Game.isKeyHeld(128)) {
            Game.scrollSpeed = -768;

            if (boosted) {
              anim = 26;
            } else {
              anim = 7;
            }

            moveDir = 6;
          }

          if (Game.isKeyHeld(512)) {
            Game.scrollSpeed = 768;

            if (boosted) {
              anim = 26;
            } else {
              anim = 7;
            }

            moveDir = 6;
          }

          if (Game.isKeyHeld(2)) {
            Game.scrollSpeed = -768;

            if (boosted) {
              anim = 25;
            } else {
              anim = 6;
            }

            moveDir = 2;
          }

          if (Game.isKeyHeld(8)) {
            Game.scrollSpeed = 768;

            if (boosted) {
              anim = 25;
            } else {
              anim = 6;
            }

            moveDir = 2;
          }
        }


        switch (moveDir) {
          default:
            break;

          ///Left
          case 0:
            super.accel = -256;

            if (Game.frameCounter2 == 0) {
              if (super.velY > 0) {
                layer = -256;
              } else if (super.velY < 0) {
                layer = 256;
              } else {
                super.velY = 0;
              }
            }

            if ((Game.keyState == 0) && (Game.driftX == 0)) {
              setVisible(true);
            }

            break;

          ///Up-left
          case 1:
            layer = (super.accel = -256);

            setVisible(true);

            break;

          ///Up
          case 2:
            layer = -256;

            if (Game.keyState == 0) {
              if (super.velX > 0) {
                super.accel = -256;
              } else if (super.velX < 0) {
                super.accel = 256;
              } else {
                super.velX = 0;
              }
            }

            break;

          ///Up-right
          case 3:
            super.accel = 256;
            layer = -256;

            setVisible(false);

            break;

          ///Right
          case 4:
            super.accel = 256;

            if (Game.frameCounter2 == 0) {
              if (super.velY > 0) {
                layer = -256;
              } else if (super.velY < 0) {
                layer = 256;
              } else {
                super.velY = 0;
              }
            }

            setVisible(false);

            break;

          ///Down-right
          case 5:
            layer = (super.accel = 256);

            setVisible(false);

            break;

          ///Down
          case 6:
            layer = 256;

            if (Game.keyState == 0) {
              if (super.velX > 0) {
                super.accel = -256;
              } else if (super.velX < 0) {
                super.accel = 256;
              } else {
                super.velX = 0;
              }
            }

            break;

          ///Down-left
          case 7:
            super.accel = -256;
            layer = 256;

            setVisible(true);
        }

        int holdFrames = 1;

        if ((++bonusTimerC) <= holdFrames) {
          layer = (super.accel = 0);
        } else {
          bonusTimerC = 0;
        }

        if ((Game.keyState == 0) && (Game.frameCounter2 == 0)) {
          clampVelocity(-1024, 1024, -1024, 1024);
        }

        setFrame(anim, -1);
      }
    } else {
      Game.scrollSpeed = 0;

      if (Game.keyState == 0) {
        if (super.velX > 0) {
          super.accel = -256;
        } else if (super.velX < 0) {
          super.accel = 256;
        } else {
          super.velX = 0;
        }
      }

      if (Game.frameCounter2 == 0) {
        if (super.velY > 0) {
          layer = -256;
        } else if (super.velY < 0) {
          layer = 256;
        } else {
          super.velY = 0;
        }
      }

      if ((super.velY == 0) && (super.velX == 0)) {
        state = 63;
        bonusTimerB = 0;
      }

      if ((boosted) && (super.velY == 0)) {
        setFrame(24, -1);
      }
    }

    if (shouldAdvance()) {
      engage(64);
    }
  }


  //Adds acceleration to velocity; in slow motion both are divided by the slow factor and the position is moved here as well.
  private void applyMotion() {
    if (Game.helpShown) {
      super.velX += (super.accel / Game.difficulty);
      super.velY += (layer / Game.difficulty);

      posX += (super.velX / Game.difficulty);
      posY += (super.velY / Game.difficulty);
    } else {
      super.velX += super.accel;
      super.velY += layer;
    }

    super.accel = (layer = 0);
  }


  private void clampVelocity(int minX, int maxX, int minY, int maxY) {
    if (super.velX >= maxX) {
      super.velX = maxX;
    }

    if (super.velX <= minX) {
      super.velX = minX;
    }

    if (super.velY >= maxY) {
      super.velY = maxY;
    }

    if (super.velY <= minY) {
      super.velY = minY;
    }
  }



  private void turn(boolean flag) {
    setGround(flag);
  }


  //Clears scrolling, snaps when touching tile 103 and switches to state 66
  private void updateDrop() {
    Game.keyState = ( Game.frameCounter2 =
        (Game.driftX = (Game.driftY = 0))
        );

    if (spawnLinked(103,
        posX, posY - 6000)) {
      setLeaderFlagsOn();
    }

    setPlayerState(66);
  }


  //Waits for the prompt to be confirmed, then switches to state 67
  private void updateWaiting() {
    Game.keyState = ( Game.frameCounter2 =
        (Game.driftX = (Game.driftY = 0))
        );

    if (spawnLinked(103,
        posX, posY - 6000)) {
      setLeaderFlagsOn();
    }

    int promptResult;

    if ((promptResult = (
        Game.stepProgress(16416, 0, 100, 30)
        )) == 1) {
      Game.releaseKeys();
      setFrame(22, 1);
      state = 67;
      Game.playSound(18);
    }
  }


  private void updateLanding() {
    Game.keyState = ( Game.frameCounter2 =
        (Game.driftX = (Game.driftY = 0))
        );

    if ((animator.getTrack() == 22) && (animator.isFinished())) {
      setFrame(6, 1);
      super.velY = -768;
    }

    if ((animator.getTrack() == 6)
        || (animator.getTrack() == 35)) {
      super.velY = -768;

      if (animator.isFinished()) {
        setFrame(6, 1);
        setPlayerState(64);
      }
    }
  }


  private void updateClimb() {
    if (getCurrentAction() == 10) {
      if (animator.isFinished()) {
        setFrame(11, -1);
        // attributes[6] counts the frames spent in animation 11; state 64 returns when it reaches
        // zero.
        attributes[6] = 20;
      }

      if (getCurrentFrame() >= 2) {
        if (isLeftFacing()) {
          super.accel = -256;
        } else {
          super.accel = 256;
        }
      }
    } else {
      if (Game.isKeyHeld(1028)) {
        layer = -256;
      }

      if (Game.isKeyHeld(2304)) {
        layer = 256;
      }

      attributes[6]--;

      if (attributes[6] <= 0) {
        setPlayerState(64);
      }
    }
  }


  //Maps some animation ids to their alternate ids; all others map to themselves
  public static int mapAnimation(int anim) {
    switch (anim) {
      default:
        break;

      case 0:
        return 43;

      case 1:
        return 34;

      case 6:
        return 35;

      case 7:
        return 36;

      case 10:
        return 38;

      case 11:
        return 39;
    }

    return anim;
  }


  public final boolean isTrapped() {
    return (state == 79) || (state == 80) || (state == 81);
  }


  //Moves to a neighbouring tile in the held direction when the current tile allows it
  private void updateTileMove() {
    updateTileCache();

    if (tileData[8] ==
        1) {
      super.velY = (super.velX = 0);
      setFrame(7, 1);
      state = 1;
      direction = 1;

      return;
    }

    if ((getCurrentAction() == 3)
        || (getCurrentAction() == 5)) {
      super.velY = (super.velX = 0);
    }

    if ((getCurrentAction() == 3) && (animator.isFinished())) {
      setFrame(5, -1);
    }

    if ((Game.isKeyHeld(16350)) && (Actor.isWalkableType(
        tileData[8]
        ))) {
      int tileX = ( posX >> 8 ) / 20;
      int tileY = ( posY >> 8 ) / 20;

      if ((Game.isKeyHeld(1038)) && (tileData[8] == 17)) {
        if (Actor.isWalkableType(
            Game.tileAt(tileX, tileY - 1))) {
          setFrame(7, 1);
          state = 1;
          direction = 1;
          super.velX = (super.velY = 0);
          return;
        }
        setFrame(5, -1);
        state = 79;
        super.velX = (super.velY = 0);
        return;
      }

      if ((Game.isKeyHeld(2944)) && (tileData[8] == 18)) {
        if (Actor.isWalkableType(
            Game.tileAt(tileX, tileY + 1))) {
          setFrame(7, 1);
          state = 1;
          direction = 3;
          super.velX = (super.velY = 0);
          return;
        }
        setFrame(5, -1);
        state = 79;
        super.velX = (super.velY = 0);
        return;
      }

      if (Game.isKeyHeld(4242)) {
        setVisible(true);

        if (tileData[8] == 19) {
          if (Actor.isWalkableType(
              Game.tileAt(tileX - 1, tileY))) {
            setFrame(7, 1);
            state = 1;
            direction = 2;
            super.velX = (super.velY = 0);
            return;
          }
          setFrame(5, -1);
          state = 79;
          super.velX = (super.velY = 0);
          return;
        }
      }

      if (Game.isKeyHeld(8776)) {
        setVisible(false);

        if (tileData[8] == 20) {
          if (Actor.isWalkableType(
              Game.tileAt(tileX + 1, tileY))) {
            setFrame(7, 1);
            state = 1;
            direction = 4;
            super.velX = (super.velY = 0);
            return;
          }
          setFrame(5, -1);
          state = 79;
          super.velX = (super.velY = 0);
          return;
        }
      }

      setFrame(6, -1);
      state = 80;
    }

    if (shouldAdvance()) {
      super.velX = (super.velY = 0);
      engage(79);
    } else if ((Game.isKeyPressed(524288))
        && (!disabled) && (target != null)
        && (isWithinRange(target))
        && (attributes[16] > 0)) {
      startWait();
    }
  }


  //Moves between grid tiles in the held direction
  private void updateGrid() {
    // health is set again every frame before the grid step.
    health = 5120;

    if (Game.isKeyHeld(16350)) {
      updateTileCache();

      if (Actor.isWalkableType(
          tileData[8])) {
        super.velY = (super.velX = 0);
        int tileX = ( posX >> 8 ) / 20;
        int tileY = ( posY >> 8 ) / 20;

        if (Game.isKeyHeld(1038)) {
          if (tileData[8] == 17) {
            if (Actor.isWalkableType(
                Game.tileAt(tileX, tileY - 1))) {
              setFrame(7, 1);
              state = 1;
              direction = 1;
              super.velX = (super.velY = 0);
              return;
            }
            setFrame(5, -1);
            state = 79;
            super.velX = (super.velY = 0);
            return;
          }
          super.velY = -1280;
        }

        if (Game.isKeyHeld(2944)) {
          if (tileData[8] == 18) {
            if (Actor.isWalkableType(
                Game.tileAt(tileX, tileY + 1))) {
              setFrame(7, 1);
              state = 1;
              direction = 3;
              super.velX = (super.velY = 0);
              return;
            }
            setFrame(5, -1);
            state = 79;
            super.velX = (super.velY = 0);
            return;
          }
          super.velY = 1280;
        }

        if (Game.isKeyHeld(4242)) {
          setVisible(true);

          if (tileData[8] == 19) {
            if (Actor.isWalkableType(
                Game.tileAt(tileX - 1, tileY))) {
              setFrame(7, 1);
              state = 1;
              direction = 2;
              super.velX = (super.velY = 0);
              return;
            }
            setFrame(5, -1);
            state = 79;
            super.velX = (super.velY = 0);
            return;
          }
          super.velX = -1536;
        }

        if (Game.isKeyHeld(8776)) {
          setVisible(false);

          if (tileData[8] == 20) {
            if (Actor.isWalkableType(
                Game.tileAt(tileX + 1, tileY))) {
              setFrame(7, 1);
              state = 1;
              direction = 4;
              super.velX = (super.velY = 0);
              return;
            }
            setFrame(5, -1);
            state = 79;
            super.velX = (super.velY = 0);
            return;
          }
          super.velX = 1536;
        }

        setFrame(6, -1);
        move();
      }

      if (tileData[8] == 1) {
        setFrame(7, 1);
        state = 1;
        direction = 1;
        super.velX = (super.velY = 0);

        return;
      }
    } else {
      super.velX = (super.velY = 0);
      setFrame(5, -1);
      state = 79;
    }

    if (shouldAdvance()) {
      super.velX = (super.velY = 0);
      engage(79);
    }
  }



  //Appends four values to a buffer that holds at most 4 entries
  public static void enqueue(int x, int y,
      int fx, int fy) {
    if (gate >= 4) {
      return;
    }

    buffer[gate << 2] = x;
    buffer[(gate << 2) + 1] = y;
    buffer[(gate << 2) + 2] = fx;
    buffer[(gate << 2) + 3] = fy;

    gate++;
  }

    // TimelineTrack (script command 22): brings the player back with full health (attributes[2]);
    // state 0 re-runs the player's start-up (reset, weapon mode, idle frame).
    final void revive() {
        attributes[3] = attributes[2];
        state = 0;
    }
}
