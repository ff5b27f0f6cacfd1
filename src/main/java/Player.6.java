final class Player extends Entity {
    private static final int DEFAULT_STATE = 1;
    private static final int STATE_COOLDOWN = 38;
    private static final int KEY_UP = 1028;
    private static final int KEY_DOWN = 2304;
    private static final int KEY_LEFT = 4112;
    private static final int KEY_RIGHT = 8256;
    private static final int KEY_ATTACK = 16416;
    private static final int KEY_SPECIAL = 65536;
    private static final int KEY_ICHIUN = 524288;
    public static int[] bounds = new int[4];
    Entity target;
    /**
     * MAX_SLOTS is read through a null-typed expression. This is legal only because it is a static
     * field, so no NullPointerException is thrown.
     */
    Entity[] children = new Entity[((Player) null).MAX_SLOTS];
    boolean paused = false;
    boolean paused2 = true;
    boolean canAct = true;
    boolean armed = false;
    boolean canAct2 = true;
    boolean armed2 = false;
    boolean active2 = true;
    boolean active3 = true;
    static boolean autoFollow = true;
    static boolean debugMode = false;
    int mode = -1;
    public boolean active = false;
    static int[] stepTable;
    static int[] mapBounds;
    static boolean disabled = false;
    private static int[] spareTable;
    static int cameraOffsetX;
    private int shakeTicks = 0;
    private int shakeDy = 0;
    private int shakeDx = 0;
    public int lockedTarget = -1;
    private int bufA = 0;
    private int bufB = 0;
    private int wobbleTicks = 0;
    private int bobDy = 0;
    private int bobDx = 0;
    private int lockAimX = 0;
    private int lockAimY = 0;
    public static Entity leader;
    public static int charge;
    private static int lockHoldTicks;
    private static int savedCounter;
    private static int savedTimer;

    private void updateClimbUp() {
        if (getAnim() == 68 && anim.getFrame() == 0) {
            // Positions are fixed point with 8 fractional bits, and tiles are 20 px. 5120 is 20 px
            // in fixed point, so the climb height in tiles is spread evenly over the animation
            // frames. Example: 2 tiles over 8 frames gives 1280 per frame, which is 5 px.
            super.velY = Game.climbDistance((posX >> 8) / 20, (posY >> 8) / 20, -1) * 5120 / getFrameCount();
        }
        if (anim.isFinished()) {
            if (getAnim() == 64) {
                Game.setCameraMode(1);
                setAnim(68, 1);
                // 10240 is 40 px, two tiles. The lift is applied once at the switch from anim 64
                // to 68, before the per-frame climb velocity starts.
                posY -= 10240;
                return;
            }
            if (getAnim() == 68) {
                setAnim(69, 1);
                super.velY = 0;
                return;
            }
            if (getAnim() == 69 || getAnim() == 229) {
                // Anim 229 skips the climb phase, so its 40 px lift is applied here instead.
                if (getAnim() == 229) {
                    posY -= 10240;
                }
                probeTiles();
                setState(DEFAULT_STATE);
                // The position is snapped after the state reset so the player ends aligned to the
                // tile it climbed onto.
                snapPosition();
                super.velY = 0;
                if (tileInfo[8] == 15) {
                    Game.playSound(27);
                }
            }
        }
    }

    private void updateClimbDown() {
        if (getAnim() != 71 && getAnim() != 228) {
            if (anim.isFinished()) {
                probeTiles();
                setAnim(67, 1);
                state = 23;
                super.velY = 0;
                snapPosition();
                if (Entity.isLiquidTile(tileInfo[8]) || tileInfo[8] == 15) {
                    Game.playSound(27);
                }
            }
        } else if (anim.isFinished()) {
            if (getAnim() == 228) {
                // Anim 228 moves the player down by a fixed 40 px instead of using a per-frame
                // velocity.
                posY += 10240;
                super.velY = 0;
                setAnim(0, -1);
                state = 1;
                probeTiles();
                if (tileInfo[8] == 15) {
                    Game.playSound(27);
                }
                return;
            }
            setAnim(72, 1);
            Game.setCameraMode(1);
            // The divisor uses frames + 1 here, unlike the climb up, so the descent covers
            // slightly less than the full distance per frame count.
            super.velY = Game.climbDistance((posX >> 8) / 20, (posY >> 8) / 20, 1) * 5120 / (getFrameCount() + 1);
            return;
        }
    }

    private void finishStepLeft(boolean raise) {
        if ((anim.getId() == 230 || anim.getId() == 231) && anim.isFinished()) {
            // The horizontal step is 73 px, and the vertical offset is 13 px either way.
            posX -= 18688;
            if (raise) {
                posY -= 3328;
            } else {
                posY += 3328;
            }
            setAnim(0, -1);
            state = 1;
        }
    }

    private void finishStepRight(boolean raise) {
        if ((anim.getId() == 230 || anim.getId() == 231) && anim.isFinished()) {
            // The right step is 81 px horizontally and 31 px vertically, which is larger than the
            // left step.
            posX += 20736;
            if (raise) {
                posY -= 7936;
            } else {
                posY += 7936;
            }
            setAnim(0, -1);
            state = 1;
        }
    }

    private void finishMoveLeft() {
        if (anim.isFinished()) {
            // 20480 is 80 px, four tiles, applied in one jump when the animation ends.
            posX -= 20480;
            snapPosition();
            setAnim(0, -1);
            state = 1;
            if (Entity.isLiquidTile(tileInfo[8]) || isSinkTile(tileInfo[8])) {
                Game.playSound(27);
            }
        }
    }

    private void finishMoveRight() {
        if (anim.isFinished()) {
            posX += 20480;
            snapPosition();
            setAnim(0, -1);
            state = 1;
            if (Entity.isLiquidTile(tileInfo[8]) || tileInfo[8] == 15) {
                Game.playSound(27);
            }
        }
    }

    private void finishLanding() {
        if (anim.isFinished()) {
            // Landing blocks further actions through Game.landingCooldown for 16 ticks.
            Game.landingCooldown = 16;
            probeTiles();
            if (isMounted()) {
                setAnim(5, -1);
                state = 4;
            } else if (isCarrying()) {
                setAnim(5, -1);
                state = 79;
            } else if (!Entity.isLiquidTile(tileInfo[8]) && !isSinkTile(tileInfo[8])) {
                probeTiles();
                if (Entity.isLiquidTile(tileInfo[8]) || tileInfo[8] == 15) {
                    Game.playSound(27);
                }
                setAnim(78, 1);
                state = 10;
            } else {
                setAnim(0, -1);
                state = 1;
            }
        }
        // Camera mode 1 is set every frame, whether or not the landing animation has finished.
        Game.setCameraMode(1);
    }

    private void enterClimbTop() {
        state = 26;
        setAnim(69, 1);
    }

    private void finishSpecialPose() {
        if (anim.isFinished()) {
            setState(30);
        }
    }

    private void updateHoldPrompt() {
        if (touchesObject(103, posX, posY)) {
            clearTrigger();
        }
        int result;
        // pollHoldButton returns 1 when the hold completes and 0 when it is abandoned. Any other
        // value keeps waiting.
        if ((result = Game.pollHoldButton(KEY_ATTACK, 50, 100, 30)) == 1) {
            Game.playSound(17);
            // Sub-type 52 drives Game.player rather than this entity. The player stops and picks a
            // climb animation by facing.
            if (subType == 52) {
                ((Entity) Game.player).velX = 0;
                ((Entity) Game.player).velY = 0;
                Game.player.state = 24;
                if (isFacingLeft()) {
                    Game.player.setAnim(73, 1);
                    return;
                }
                Game.player.setAnim(70, 1);
                return;
            }
            if (target != null && target.type == 1) {
                target.interact();
            }
            setState(31);
            return;
        }
        if (result == 0) {
            setState(17);
            // target is dereferenced without a null check on cancel, so this path relies on a
            // target having been set.
            target.cancelInteract();
            setAnim(113, 1);
        }
    }

    private void finishTurnAround() {
        if (anim.isFinished()) {
            if (isFacingLeft()) {
                setFacingLeft(false);
            } else {
                setFacingLeft(true);
            }
            setState(DEFAULT_STATE);
        }
    }

    private void updateFalling() {
        // Gravity is 512 per frame while airborne. Everything is zeroed on touching ground, so no
        // residual velocity carries into state 23.
        gravity = 512;
        probeTiles();
        if (Entity.isGroundTile(tileInfo[8])) {
            super.velX = 0;
            super.velY = 0;
            super.velZ = 0;
            gravity = 0;
            probeTiles();
            if (Entity.isLiquidTile(tileInfo[8]) || tileInfo[8] == 15) {
                Game.playSound(27);
            }
            state = 23;
            setAnim(67, 1);
            Game.setCameraMode(1);
        }
    }

    private void followTarget() {
        // This entity copies the mount's velocity so it moves with what the player is attached to.
        super.velX = Game.player.attachedTo.velX;
        super.velY = Game.player.attachedTo.velY;
        setAnim(5, -1);
        if (Game.isKeyHeld(16350)) {
            state = 33;
            setAnim(6, -1);
        }
        if (shouldAdvance()) {
            super.velX = Game.player.attachedTo.velX;
            super.velY = Game.player.attachedTo.velY;
            engage(32);
            return;
        }
        // Key 1 pressed on the same frame suppresses the wait, so the two inputs cannot both
        // trigger.
        if (!Game.isKeyPressed(1) && Game.isKeyPressed(KEY_ICHIUN) && !disabled && target != null && isTargetable(target) && params[16] > 0) {
            startWait();
        }
    }

    private void walkControl() {
        // The mount's velocity is the base, and input adds 1792 horizontally or 1280 vertically on
        // top of it.
        if (attachedTo != null) {
            super.velX = attachedTo.velX;
            super.velY = attachedTo.velY;
        }
        if (Game.isKeyHeld(16350)) {
            if (Game.isKeyHeld(KEY_LEFT)) {
                super.velX -= 1792;
                setFacingLeft(true);
                int px;
                // On a type-23 mount, leaving its moveRange overrides the velocity with a constant
                // 2816.
                if (attachedTo != null && attachedTo.type == 23 && (px = this.posX) < attachedTo.moveRange[0]) {
                    super.velX = 2816;
                }
            } else if (Game.isKeyHeld(KEY_RIGHT)) {
                super.velX += 1792;
                setFacingLeft(false);
                int px;
                if (attachedTo != null && attachedTo.type == 23 && (px = this.posX) > attachedTo.moveRange[2]) {
                    super.velX = 2816;
                }
            } else if (Game.isKeyHeld(KEY_UP)) {
                super.velY -= 1280;
                int py;
                if (attachedTo != null && attachedTo.type == 23 && (py = this.posY) < attachedTo.moveRange[1]) {
                    super.velY = Game.player.attachedTo.velY;
                }
            } else if (Game.isKeyHeld(KEY_DOWN)) {
                super.velY += 1280;
                int py;
                if (attachedTo != null && attachedTo.type == 23 && (py = this.posY) > attachedTo.moveRange[3]) {
                    super.velY = Game.player.attachedTo.velY;
                }
            }
            setAnim(6, -1);
            // Only a type-23 mount keeps the player in this state. Other mounts hand over to
            // walking in state 2.
            if (attachedTo == null || attachedTo.type != 23) {
                state = 2;
                Game.setCameraMode(1);
            }
        } else {
            state = 32;
            setAnim(5, -1);
        }
        if (shouldAdvance()) {
            super.velX = Game.player.attachedTo.velX;
            super.velY = Game.player.attachedTo.velY;
            engage(32);
            return;
        }
        if (!Game.isKeyPressed(1) && Game.isKeyPressed(KEY_ICHIUN) && !disabled && target != null && isTargetable(target) && params[16] > 0) {
            startWait();
        }
    }

    // Free camera look; holding the camera over a target charges a lock-on.
    private void updateLockOn() {
        super.velY = 0;
        super.velX = 0;
        if (Game.isKeyHeld(16350) && !Game.inputLocked && (Game.dialog == null || Game.dialog != null && !Game.dialog.isActive()) && Game.getGameMode() != 8 && state != 61) {
            readInput();
        } else {
            // The random bob is only chosen while charging with no hold in progress. It is
            // re-rolled only when wobbleTicks is 0, and it wraps after more than 15 frames.
            if (lockedTarget == 0 && lockHoldTicks == 0) {
                if (wobbleTicks == 0) {
                    bobDy = Util.randomRange(-2, 3);
                    bobDx = Util.randomRange(-2, 3);
                }
                wobbleTicks++;
            }
            // Halving decays the camera drift toward zero when input is not read, for example 8,
            // 4, 2, 1, 0.
            bufA /= 2;
            bufB /= 2;
        }
        Game.cameraX += bufA;
        Game.cameraY += bufB;
        if (lockedTarget == 0 && lockHoldTicks == 0) {
            Game.cameraY += bobDy;
            Game.cameraX += bobDx;
            if (wobbleTicks > 15) {
                wobbleTicks = 0;
            }
        }
        // cameraOffsetX is measured from the view centre (cameraX + 200) to the cursor, in pixels.
        // The cursor's posX is fixed point, so it is shifted down by 8.
        cameraOffsetX = Game.cameraX + 200 - (Game.cursor.posX >> 8);
        if (!Game.inputLocked && (Game.dialog == null || Game.dialog != null && !Game.dialog.isActive()) && Game.getGameMode() != 8 && Game.isKeyPressed(KEY_ATTACK) && lockedTarget == -1) {
            handleAction(34);
        }
        // Lock-on runs as a small state machine on lockedTarget. -1 is idle, 0 is charging, 1 is
        // locked, 2 resets the charge, 3 spawns the burst and 4 waits before releasing.
        if (lockedTarget != -1) {
            Player self = this;
            switch (lockedTarget) {
                case 0:
                    {
                        // Hysteresis on the capture radius. A target is captured when it is closer
                        // than range and dropped when it is farther than range. Range is 40 px
                        // while in state 34 and 20 px otherwise.
                        int range = 40;
                        if (self.state != 34) {
                            range = 20;
                        }
                        if (leader != null) {
                            self.lockAimX = Game.cameraX + 200;
                            self.lockAimY = Game.cameraY + 120;
                            int dist;
                            if ((dist = Game.distance(self.lockAimX << 8, self.lockAimY << 8, leader.posX, leader.posY)) > range) {
                                leader = null;
                                // Charge is only cleared while it is still in the slow phase
                                // (≤14). Once past it, losing the leader does not wipe progress;
                                // charge instead drains by 1 per frame at the bottom of this case.
                                if (charge <= 14) {
                                    charge = 0;
                                }
                                lockHoldTicks = 0;
                            }
                        } else if (self.target != null) {
                            self.lockAimX = Game.cameraX + 200;
                            self.lockAimY = Game.cameraY + 120;
                            int dist;
                            if ((dist = Game.distance(self.lockAimX << 8, self.lockAimY << 8, self.target.posX, self.target.posY)) < range) {
                                leader = self.target;
                                if (charge <= 14) {
                                    charge = 0;
                                }
                                lockHoldTicks = 0;
                            }
                        }
                        // Charge rises by 1 per frame up to 15, then by 2 per frame. It is clamped
                        // at 62, and the lock fires after 16 more frames held at the cap. Example
                        // from 0: 15 frames reach 15, 24 frames reach 63 (clamped to 62), and 16
                        // hold frames follow, 55 frames in total.
                        if (leader != null) {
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
                                    Game.spawnEffect(Game.cursor, 60);
                                    // Params 21 and 22 of the cursor keep the camera position at
                                    // the moment of lock, in pixels.
                                    Game.cursor.params[21] = Game.cameraX;
                                    Game.cursor.params[22] = Game.cameraY;
                                    Game.player.setState(61);
                                    Game.cursor.setMode(5);
                                    Game.cursor.setAnim(2, 1);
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
                    // leader must still be non-null here, because case 3 dereferences it without a
                    // check.
                    Game.spawnBurst(leader.posX, leader.posY, -1, false, true, false, 1);
                    self.lockedTarget = 4;
                    break;
                case 4:
                    // Charge is reused as a frame counter here. The lock state ends 30 frames
                    // after the burst.
                    if (++charge >= 30) {
                        self.lockedTarget = -1;
                        charge = 0;
                        // Without a pending event, control returns to the player in state 1 with
                        // camera mode 0. Otherwise resetState decides the next state.
                        if (!Entity.hasPendingEvent()) {
                            Game.player.setState(1);
                            Game.setCameraMode(0);
                            break;
                        }
                        self.resetState();
                    }
                    break;
                default:
                    break;
            }
        }
        if (Util.frameCount % 27 == 0) {
            emitEffect(Game.cursor, 60, 1, 0, 0);
        }
    }

    private void tryRangedAttack() {
        if (Game.player.attachedTo != null && Game.player.attachedTo.type == 23) {
            // On a type-23 mount the entity keeps its forward drift of 2816 while shooting.
            super.velX = 2816;
        }
        if (anim.isFinished()) {
            if (isMounted()) {
                setState(4);
            } else if (Game.player.attachedTo != null && Game.player.attachedTo.type == 23) {
                setState(32);
            } else if (mode == 3) {
                setState(83);
            } else {
                setState(DEFAULT_STATE);
            }
        } else {
            int shotType = 17;
            checkHits(2);
            // Any hit flag counts as a hit, and one shot is fired per frame while hits persist.
            if (hitFlags[1] != 0 || hitFlags[3] != 0 || hitFlags[0] != 0 || hitFlags[2] != 0) {
                Game.playSound(26);
                if (target != null) {
                    if (target.isHeavy()) {
                        shotType = 36;
                    }
                    if (Game.player.attachedTo != null && Game.player.attachedTo.type == 23) {
                        // 30720 is 120 px. Shots on a type-23 mount lead the target ahead by that
                        // amount.
                        fireShot(shotType, target.posX + 30720, target.posY);
                    } else {
                        fireShot(shotType, target.posX, target.posY);
                    }
                } else {
                    // With no target, the shot goes 200 px ahead in the facing direction.
                    int dist = 200;
                    if (isFacingLeft()) dist = -200;
                    fireShot(17, posX + (dist << 8), posY);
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
                // Climbing off the top needs a type-107 object with params[0] == 4 and our top
                // edge above its top.
                if (attachedTo != null && attachedTo.type == 107 && attachedTo.params[0] == 4 && bbox[1] < attachedTo.bbox[1]) {
                    ok = 1;
                }
                if (ok != 0) {
                    attachedTo = null;
                    super.velX = 0;
                    super.velZ = 0;
                    super.velY = 0;
                    gravity = 0;
                    // The player is raised 10 px (2560) before cooldown so the next frame starts
                    // clear of the object.
                    this.posY -= 2560;
                    setState(STATE_COOLDOWN);
                    return;
                }
                super.velY = -1024;
            }
            if (Game.isKeyHeld(KEY_DOWN)) {
                // The descent target is the horizontal centre of the bounding box.
                int mid = bbox[0] + bbox[2] >> 1;
                int py = this.posY;
                int ok = 1;
                if (attachedTo != null && attachedTo.type == 107 && attachedTo.params[0] == 4 && py < attachedTo.bbox[3])
                    ok = 0;
                if (ok != 0 && Entity.canStandAt(mid, py)) {
                    // lockTimer 20 blocks re-entry for 20 frames after leaving.
                    super.lockTimer = 20;
                    super.velX = 0;
                    super.velZ = 0;
                    super.velY = 0;
                    gravity = 0;
                    posX = mid;
                    if (attachedTo != null && attachedTo.type == 107) {
                        // On a type-107 object the player is placed 4 px below its bottom edge.
                        this.posY = attachedTo.bbox[3] + 1024;
                    } else {
                        this.posY = py;
                    }
                    setState(DEFAULT_STATE);
                    attachedTo = null;
                    return;
                }
                super.velY = 1024;
            }
        } else {
            super.velX = 0;
            super.velZ = 0;
            super.velY = 0;
            gravity = 0;
        }
        setAnim(animId, 1);
    }

    private void backflip() {
        if (anim.isFinished()) {
            super.velX = 0;
            super.velZ = 0;
            super.velY = 0;
            gravity = 0;
            super.lockTimer = 20;
            // 15360 is 60 px, three tiles, applied once when the backflip finishes.
            posY -= 15360;
            setState(DEFAULT_STATE);
        }
    }

    private void taunt() {
        if (getAnim() != 167 || !anim.isFinished()) {
            return;
        }
        setState(30);
    }

    private void recover() {
        if (!canAct2 && !canAct) {
            canAct2 = true;
            canAct = true;
        }
        // params[6] drains by 5 per frame. Reaching 0, or key 262144, ends the state.
        params[6] -= 5;
        if (!armed) armed = true;
        if (Game.isKeyHeld(16350)) {
            probeTiles();
            state = 58;
        }
        if (params[6] <= 0 || Game.isKeyPressed(262144)) {
            params[6] = 0;
            setState(DEFAULT_STATE);
            armed = false;
        }
    }

    private void chargeAttack() {
        params[6] -= 5;
        if (Game.isKeyHeld(16350)) {
            probeTiles();
            // Free movement is only allowed on tile 14. Leaving it drops to state 2.
            if (tileInfo[8] == 14) {
                super.velX = 0;
                super.velY = 0;
                if (Game.isKeyHeld(KEY_UP)) super.velY = -512;
                if (Game.isKeyHeld(KEY_DOWN)) super.velY = 512;
                if (Game.isKeyHeld(KEY_LEFT)) stepSideways(true, 1024);
                if (Game.isKeyHeld(KEY_RIGHT)) stepSideways(false, 1024);
                // Diagonal keys override the separate direction keys checked above, because they
                // are tested later.
                if (Game.isKeyHeld(2)) {
                    super.velY = -512;
                    stepSideways(true, 1024);
                }
                if (Game.isKeyHeld(128)) {
                    super.velY = 512;
                    stepSideways(true, 1024);
                }
                if (Game.isKeyHeld(8)) {
                    super.velY = -512;
                    stepSideways(false, 1024);
                }
                if (Game.isKeyHeld(512)) {
                    super.velY = 512;
                    stepSideways(false, 1024);
                }
                moveStep();
            } else {
                super.velX = 0;
                super.velY = 0;
                armed = false;
                state = 2;
            }
        } else {
            super.velX = 0;
            super.velY = 0;
            setState(53);
        }
        // The timeout check runs after the movement, so the last frame still moves before
        // stopping.
        if (params[6] <= 0 || Game.isKeyPressed(262144)) {
            super.velX = 0;
            super.velY = 0;
            state = 53;
            params[6] = 0;
            setState(DEFAULT_STATE);
            armed = false;
            Game.playSound(27);
        }
    }

    private static void spawnProjectile() {
        // The projectile goes from the view centre (+200, +120) toward the bottom-right corner
        // (+400, +240), in fixed point. The operator + binds tighter than <<.
        int x0 = Game.cameraX + 200 << 8;
        int y0 = Game.cameraY + 120 << 8;
        int tx = Game.cameraX + 400 << 8;
        int ty = Game.cameraY + 240 << 8;
        Entity spawn;
        if ((spawn = Game.spawnObject(21, Util.angleOf(x0 - tx, y0 - ty), tx, ty, 100, tx, ty, false, 0)) != null) {
            // The spawned object keeps its origin in pixels in params 15 and 16.
            spawn.params[15] = x0 >> 8;
            spawn.params[16] = y0 >> 8;
        }
    }

    private void moveCamera() {
        Game.player.setAnim(0, -1);

        // Camera speed is params[23] pixels per frame, or 9 when it is 0.
        int step = params[23] != 0 ? params[23] : 9;
        int dx = 0;
        int dy = 0;

        if (Game.isKeyHeld(16350) || Game.isKeyPressed(16350)) {
            if (Game.isKeyHeld(4242) || Game.isKeyPressed(4242)) {
                if (Math.abs(Input.dragX) > Math.abs(Input.dragY)) {
                    // Dragging against the pressed direction doubles the step. With the default 9
                    // px, that is 18 px.
                    dx = (Input.dragX > 0) ? step * -2 : -step;
                } else {
                    dx = -step;
                }
            }
            if (Game.isKeyHeld(8776) || Game.isKeyPressed(8776)) {
                if (Math.abs(Input.dragX) > Math.abs(Input.dragY)) {
                    dx = (Input.dragX < 0) ? step * 2 : step;
                } else {
                    dx = step;
                }
            }
            if (Game.isKeyHeld(1038) || Game.isKeyPressed(1038)) {
                if (Math.abs(Input.dragX) < Math.abs(Input.dragY)) {
                    dy = (Input.dragY > 0) ? step * -2 : -step;
                } else {
                    dy = -step;
                }
            }
            if (Game.isKeyHeld(2944) || Game.isKeyPressed(2944)) {
                if (Math.abs(Input.dragX) < Math.abs(Input.dragY)) {
                    dy = (Input.dragY < 0) ? step * 2 : step;
                } else {
                    dy = step;
                }
            }
        }

        Game.cameraX += dx;
        Game.cameraY += dy;

        // Clamps are applied in order: map region, origin, layer 1 size, then bounds. A later
        // clamp wins when they conflict, and the view is 400 by 240 px.
        if (mapBounds != null && Input.inRegion(mapBounds)) {
            if (Game.cameraX < Util.toPixels(mapBounds[0])) {
                Game.cameraX = Util.toPixels(mapBounds[0]);
            } else if (Game.cameraX + 400 > Util.toPixels(mapBounds[2])) {
                Game.cameraX = Util.toPixels(mapBounds[2]) - 400;
            }
            if (Game.cameraY < Util.toPixels(mapBounds[1])) {
                Game.cameraY = Util.toPixels(mapBounds[1]);
            } else if (Game.cameraY + 240 > Util.toPixels(mapBounds[3])) {
                Game.cameraY = Util.toPixels(mapBounds[3]) - 240;
            }
        }

        Game.cameraX = (Game.cameraX < 0) ? 0 : Game.cameraX;
        Game.cameraY = (Game.cameraY < 0) ? 0 : Game.cameraY;

        if (Game.cameraX + 400 > MapData.getLayerWidth(1)) {
            Game.cameraX = MapData.getLayerWidth(1) - 400;
        }
        if (Game.cameraY + 240 > MapData.getLayerHeight(1)) {
            Game.cameraY = MapData.getLayerHeight(1) - 240;
        }

        if (Game.cameraX < bounds[0]) Game.cameraX = bounds[0];
        if (Game.cameraX + 400 > bounds[2]) {
            Game.cameraX = bounds[2] - 400;
        }
        if (Game.cameraY < bounds[1]) Game.cameraY = bounds[1];
        if (Game.cameraY + 240 > bounds[3]) {
            Game.cameraY = bounds[3] - 240;
        }

        // The entity is drawn at the view centre so it tracks the camera.
        screenX = Game.toScreenX(Game.cameraX << 8) + 200;
        super.screenY = Game.toScreenY(Game.cameraY << 8) + 120;
        updateView();

        // Small periodic shake of the camera
        if (shakeTicks == 0) {
            // The shake direction only flips when shakeTicks returns to 0. That happens on a frame
            // that is a multiple of 8 once more than 5 ticks have passed, and the offset is
            // applied only on those frames.
            shakeDy = (shakeDy <= 0) ? 1 : -1;
            shakeDx = (shakeDx <= 0) ? 1 : -1;
            shakeDx *= Util.randomRange(1, 2);
        }
        shakeTicks++;
        if (Util.frameCount % 8 == 0) {
            Game.cameraY += shakeDy;
            Game.cameraX += shakeDx;
            if (shakeTicks > 5) shakeTicks = 0;
        }

        // Attack leaves camera mode only while both active flags are set.
        if (Game.isKeyPressed(KEY_ATTACK) && active2 && active3) {
            setState(72);
            return;
        }
        // Special is one-shot. It clears armed2 on the player and empties the gauge.
        if (Game.isKeyPressed(KEY_SPECIAL) && armed2 && autoFollow) {
            spawnProjectile();
            Game.player.armed2 = false;
            Entity.specialGauge = 0;
            debugMode = false;
        }
    }

    private void moveCameraFree() {
        int step = params[23] != 0 ? params[23] : 9;
        int dx = 0;
        int dy = 0;
        // Releasing the movement keys leaves free mode for state 69. Unlike moveCamera, opposite
        // keys here cancel each other out.
        if (!Game.isKeyHeld(16350) && !Game.isKeyPressed(16350)) {
            setState(69);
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

        Game.cameraX += dx;
        Game.cameraY += dy;

        if (mapBounds != null && Input.inRegion(mapBounds)) {
            if (Game.cameraX < Util.toPixels(mapBounds[0])) {
                Game.cameraX = Util.toPixels(mapBounds[0]);
            } else if (Game.cameraX + 400 > Util.toPixels(mapBounds[2])) {
                Game.cameraX = Util.toPixels(mapBounds[2]) - 400;
            }
            if (Game.cameraY < Util.toPixels(mapBounds[1])) {
                Game.cameraY = Util.toPixels(mapBounds[1]);
            } else if (Game.cameraY + 240 > Util.toPixels(mapBounds[3])) {
                Game.cameraY = Util.toPixels(mapBounds[3]) - 240;
            }
        }
        Game.cameraX = (Game.cameraX < 0) ? 0 : Game.cameraX;
        Game.cameraY = (Game.cameraY < 0) ? 0 : Game.cameraY;
        if (Game.cameraX + 400 > MapData.getLayerWidth(1)) {
            Game.cameraX = MapData.getLayerWidth(1) - 400;
        }
        if (Game.cameraY + 240 > MapData.getLayerHeight(1)) {
            Game.cameraY = MapData.getLayerHeight(1) - 240;
        }

        // This mode omits the bounds[] clamp and the shake, so only the map and layer limits
        // apply.
        screenX = Game.toScreenX(Game.cameraX << 8) + 200;
        super.screenY = Game.toScreenY(Game.cameraY << 8) + 120;
        updateView();

        if (Game.isKeyPressed(KEY_ATTACK)) {
            setState(72);
            return;
        }
        if (Game.isKeyPressed(KEY_SPECIAL) && armed2) {
            spawnProjectile();
            Game.player.armed2 = false;
            Entity.specialGauge = 0;
        }
    }

}
