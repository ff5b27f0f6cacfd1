final class Player extends Actor {

    public static int[] bounds = new int[4];
    public static int activeCount = 0;
    static boolean debugMode = false;
    static int[] stepTable;
    private static int counterZ;
    static boolean bypass;
    public static Actor leader;
    public static int charge;
    public static boolean boosted;
    public static boolean frozen;
    public static boolean autoReset;
    Actor target;
    Actor[] children = new Actor[MAX_SLOTS];
    boolean paused2 = false;
    boolean armed = false;
    boolean armed2 = false;
    int frameTimer = 0;
    int mode = -1;
    int nextLevelA = -1;
    int nextIndex = -1;
    public int direction = 0;
    int pendingEvent;
    public int ammo = 0;
    public boolean active = false;
    public int combo = 0;
    static int maxStep = 5;
    private static boolean blocked;
    private int facing;
    private int lastFacing;
    static int anchor;

    /**
     * Applies the pending acceleration to velocity, then velocity to position, then clears the
     * pending values. Doing it in this order means a push queued this frame already moves the
     * actor this frame.
     */
    final void integrateMotion() {
        // In sub-pixel mode, both the pending acceleration and the velocity are divided by
        // World.subDiv before use. Integer division truncates toward zero, so any step smaller
        // than subDiv is lost in that mode.
        if (World.subPixel) {
            super.velX = super.velX + super.pendX / World.subDiv;
            super.velY = super.velY + (pendY / World.subDiv);
            posX = posX + super.velX / World.subDiv;
            posY = posY + super.velY / World.subDiv;
        } else {
            super.velX = super.velX + super.pendX;
            super.velY = super.velY + pendY;
            // The boost offset is added to the horizontal position only and is never stored in
            // velX, so it does not build up from frame to frame.
            if (boosted) {
                posX = posX + super.velX + World.boostX;
                posY = posY + super.velY;
            } else {
                posX = posX + super.velX;
                posY = posY + super.velY;
            }
        }
        // Pending values must be cleared after use, or the same push would be applied again on the
        // next frame.
        super.pendX = 0;
        pendY = 0;
    }

    /**
     * Returns true if any one of three checks on World.hero passes: a frozen hero in state 64, 68
     * or 63; animation 35; or the frame test below.
     */
    public static boolean isThreatNear() {
        // checks the hero's state and current animation frame
        if (frozen && (World.hero.state == 64 || World.hero.state == 68 || World.hero.state == 63)) {
            return true;
        }
        int rawAnim;
        if ((rawAnim = World.hero.animId()) == 35) {
            return true;
        }
        int rawFrame;
        if ((rawFrame = World.hero.frame()) == 33 && rawFrame >= 4) {
            return true;
        }
        return false;
    }

    /**
     * Each frame, reads input and spawns an actor while any input slot is non-zero. When the
     * animation finishes, it either engages (only if attrs[10] is positive) or falls back to state
     * 86 with animation 81.
     */
    private void updateGuard() {
        if (anim.isDone()) {
            if (shouldAdvance()) {
                if (attrs[10] > 0) {
                    engage(86);
                } else {
                    state = 86;
                    setAnim(81, -1);
                }
            } else {
                state = 86;
                setAnim(81, -1);
            }
            return;
        }
        if (animId() != 80) {
            setAnim(80, 1);
        }
        readInput(2);
        if (input[1] != 0 || input[3] != 0 || input[0] != 0 || input[2] != 0) {
            // Kind 26 is spawned when there is no target, when autoReset is set, or when the
            // target is kind 1 with attrs[53] equal to 1. Every other case spawns kind 0. The &&
            // binds tighter than ||, so the grouping is as written.
            if (target == null || autoReset || target != null && target.kind == 1 && target.attrs[53] == 1) {
                World.spawnActor(26, 0, input[0], input[1], super.size, posX, posY, true, 0);
            } else {
                World.spawnActor(0, 0, input[0], input[1], super.size, posX, posY, true, 0);
            }
        }
    }

    /**
     * Moves the actor along the line from (destX, destY) to (spokeLimit, spokeLimit2) while the
     * matching direction input is held. attrs[24] counts the net steps taken. attrs[19] is eased
     * from 100 toward intensity, clamped to the range [intensity, 100]. Reaching the far end snaps
     * the actor there, puts it in state 26 and resets maxStep to 5.
     */
    private void steerTowards(int intensity, int destX, int destY, int spokeLimit, int spokeLimit2, int animationSelector) {
        int origin = 0;
        // counterZ is static and is only measured while it is zero. Every later call reuses that
        // step count until something resets it. The walk moves a probe point from the destination
        // end in steps of maxStep until it is within 20 units of the other end.
        if (counterZ == 0) {
            // count the steps needed to cover the path at the current step size
            int y2 = spokeLimit2;
            int x2 = spokeLimit;
            int y1 = destY;
            int x1 = destX;
            int angle;
            angle = MathUtil.atan2(x2 - x1, y2 - y1);
            int xStep = maxStep * MathUtil.cosOf(angle);
            int yStep = maxStep * MathUtil.sinOf(angle);
            while (true) {
                if (World.distance(x1, y1, x2, y2) >= 20) {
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
        // If the path is already shorter than 20 units, the measuring loop counts nothing. Forcing
        // counterZ to 20 keeps the divisions below from dividing by zero.
        if (counterZ == 0) {
            counterZ = 20;
        }
        int distX = spokeLimit - destX;
        int distY = spokeLimit2 - destY;
        int angle = MathUtil.atan2(distX, distY);
        // The opposite angle is used for the reverse input, so a single pair of angles covers both
        // directions along the path.
        int oppositeAngle = MathUtil.atan2(-distX, -distY);
        int incrementer = 0;
        if (animationSelector == 0) {
            if (animId() != 286 && animId() != 283) {
                setAnim(74, -1);
            } else if (anim.isDone()) {
                setAnim(74, -1);
            }
        } else if (animId() != 306 || anim.isDone()) {
            setAnim(305, -1);
        }
        // The one-shot 2560 drop on posY is applied at most once, because bypass is cleared as
        // soon as it is used.
        if (animationSelector != 0 && bypass) {
            this.posY += 2560;
            bypass = false;
        }
        if ((this.posX > destX && this.posX < spokeLimit || this.posX > spokeLimit && this.posX < destX) && bypass) {
            this.posY += 2560;
            bypass = false;
        }
        // The axis with the larger distance decides which inputs steer the actor. A mostly
        // horizontal path uses the left and right masks; a mostly vertical one uses the up and
        // down masks, with animation 306.
        if (Math.abs(distX) > Math.abs(distY)) {
            if (distX > 0) {
                if (World.isInputOn(8256)) {
                    if (maxStep == 10) {
                        setAnim(283, 1);
                    } else {
                        setAnim(286, 1);
                    }
                    faceSide(false);
                    super.velX = maxStep * MathUtil.cosOf(angle);
                    super.velY = maxStep * MathUtil.sinOf(angle);
                    attrs[24]++;
                    if (intensity != 0) {
                        // The division happens before the multiplication, so the per-step amount
                        // is truncated first. For example, with intensity 40, counterZ 20 and
                        // attrs[24] equal to 5: (100-40)/20 = 3, then 3*5 = 15, giving 100-15 =
                        // 85.
                        attrs[19] = 100 - (100 - intensity) / counterZ * attrs[24];
                    }
                } else if (World.isInputOn(4112)) {
                    if (maxStep == 10) {
                        setAnim(283, 1);
                    } else {
                        setAnim(286, 1);
                    }
                    // incrementer marks that this frame moved back toward the destination end.
                    // Only that case stops and resets the step count when near (destX, destY).
                    incrementer = 1;
                    faceSide(true);
                    super.velX = maxStep * MathUtil.cosOf(oppositeAngle);
                    super.velY = maxStep * MathUtil.sinOf(oppositeAngle);
                    attrs[24]--;
                    if (intensity != 0) {
                        attrs[19] = 100 - (100 - intensity) / counterZ * attrs[24];
                    }
                } else {
                    super.velY = 0;
                    super.velX = 0;
                }
            } else if (distX < 0) {
                if (World.isInputOn(4112)) {
                    if (maxStep == 10) {
                        setAnim(283, 1);
                    } else {
                        setAnim(286, 1);
                    }
                    faceSide(true);
                    super.velX = maxStep * MathUtil.cosOf(angle);
                    super.velY = maxStep * MathUtil.sinOf(angle);
                    attrs[24]++;
                    if (intensity != 0) {
                        attrs[19] = 100 - (100 - intensity) / counterZ * attrs[24];
                    }
                } else if (World.isInputOn(8256)) {
                    if (maxStep == 10) {
                        setAnim(283, 1);
                    } else {
                        setAnim(286, 1);
                    }
                    incrementer = 1;
                    faceSide(false);
                    super.velX = maxStep * MathUtil.cosOf(oppositeAngle);
                    super.velY = maxStep * MathUtil.sinOf(oppositeAngle);
                    attrs[24]--;
                    if (intensity != 0) {
                        attrs[19] = 100 - (100 - intensity) / counterZ * attrs[24];
                    }
                } else {
                    super.velY = 0;
                    super.velX = 0;
                }
            }
        } else if (distY > 0) {
            if (World.isInputOn(2304)) {
                setAnim(306, 1);
                super.velX = maxStep * MathUtil.cosOf(angle);
                super.velY = maxStep * MathUtil.sinOf(angle);
                attrs[24]++;
                if (intensity != 0) {
                    attrs[19] = 100 - (100 - intensity) / counterZ * attrs[24];
                }
            } else if (World.isInputOn(1028)) {
                setAnim(306, 1);
                incrementer = 1;
                super.velX = maxStep * MathUtil.cosOf(oppositeAngle);
                super.velY = maxStep * MathUtil.sinOf(oppositeAngle);
                attrs[24]--;
                if (intensity != 0) {
                    attrs[19] = 100 - (100 - intensity) / counterZ * attrs[24];
                }
            } else {
                super.velY = 0;
                super.velX = 0;
            }
        } else if (distY < 0) {
            if (World.isInputOn(1028)) {
                setAnim(306, 1);
                super.velX = maxStep * MathUtil.cosOf(angle);
                super.velY = maxStep * MathUtil.sinOf(angle);
                attrs[24]++;
                if (intensity != 0) {
                    attrs[19] = 100 - (100 - intensity) / counterZ * attrs[24];
                }
            } else if (World.isInputOn(2304)) {
                setAnim(306, 1);
                incrementer = 1;
                super.velX = maxStep * MathUtil.cosOf(oppositeAngle);
                super.velY = maxStep * MathUtil.sinOf(oppositeAngle);
                attrs[24]--;
                if (intensity != 0) {
                    attrs[19] = 100 - (100 - intensity) / counterZ * attrs[24];
                }
            } else {
                super.velY = 0;
                super.velX = 0;
            }
        }
        // Arriving within 20 units of the destination end stops the actor only if it was moving in
        // reverse. Moving forward near that end is left alone.
        if (World.distance(this.posX, this.posY, destX, destY) <= 20) {
            if (incrementer != 0) {
                super.velY = 0;
                super.velX = 0;
                attrs[24] = 0;
                if (animationSelector == 0) {
                    setAnim(74, -1);
                } else {
                    setAnim(305, -1);
                }
            }
        }
        // Without any of the input bits in 16350, the velocity is cleared regardless of the branch
        // taken above.
        if (!World.isInputOn(16350)) {
            super.velY = 0;
            super.velX = 0;
        }
        // Clamps attrs[19] to the range [intensity, 100] whatever the formula produced. This
        // matters because attrs[24] can go negative or beyond counterZ.
        if (attrs[19] < intensity) {
            attrs[19] = intensity;
        }
        if (attrs[19] >= 100) {
            attrs[19] = 100;
        }
        if (super.velX != 0 || super.velY != 0) {
            // velX and velY are in 1/256 units, and the shift converts them to whole scroll units.
            // An arithmetic shift rounds toward negative infinity, so -1 becomes -1, not 0.
            World.scrollX = World.scrollX + (super.velX >> 8);
            World.scrollY = World.scrollY + (super.velY >> 8);
        }
        if (World.distance(this.posX, this.posY, spokeLimit, spokeLimit2) < 20) {
            maxStep = 5;
            state = 26;
            setAnim(69, 1);
            this.posX = spokeLimit;
            this.posY = spokeLimit2;
            super.velY = 0;
            super.velX = 0;
            attrs[24] = 0;
            World.hero.contact = null;
        }
    }

    /**
     * Sets a base horizontal speed of 2304 in the facing direction. Up and down inputs add a
     * vertical speed, which is 1280 in fast mode and 1792 otherwise. The speed is then adjusted by
     * the path value sampled one velocity ahead.
     */
    private void updateWalking() {
        World.hero.setAnim(237, -1);
        super.size = 20;
        super.velY = 0;
        super.velX = 0;
        if (super.velX == 0) {
            super.velX = 2304;
            if (isFacingLeft()) {
                super.velX = -super.velX;
            }
        }
        if (World.isInputOn(16350)) {
            if (World.isInputOn(1028)) {
                if (World.isFastMode()) {
                    super.velY = -1280;
                } else {
                    super.velY = -1792;
                }
            }
            if (World.isInputOn(2304)) {
                if (World.isFastMode()) {
                    super.velY = 1280;
                } else {
                    super.velY = 1792;
                }
            }
            int probeX;
            // The path value at the next x position picks the speed. The bands mirror each other:
            // 250–275 when facing left, 125–150 when facing right.
            int tileAhead = World.pathAngle(probeX = this.posX + super.velX);
            if (super.velX != 2304 && super.velX != -2304) {
                if (tileAhead <= 100 || tileAhead >= 300) {
                    if (isFacingLeft()) {
                        super.velX = -2304;
                    } else {
                        super.velX = 2304;
                    }
                }
            } else if (isFacingLeft()) {
                if (tileAhead >= 250 && tileAhead <= 275) {
                    // Facing left inside the 250–275 band gives 3072 here, but 2304 in the same
                    // case when no input is held.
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
            super.velY = 0;
            int probeX;
            int tileAhead = World.pathAngle(probeX = this.posX + super.velX);
            if (isFacingLeft()) {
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
        // Facing is stored before moveStep so that the move uses the side chosen this frame.
        setFacing(isFacingLeft());
        moveStep();
    }

    private void updateAttackStance() {
        if (anim.isDone()) {
            setAnim(245, -1);
        }
        if (World.isInputOn(16350) && animId() != 7) {
            updateInput();
            // Steering is only allowed on a solid tile, or while touching a kind-104 actor whose
            // attrs[2] is 1. In that second case, the state becomes 19 instead of 74.
            if (Actor.isSolid(neighbors[8]) || contact != null && contact.kind == 104 && contact.attrs[2] == 1) {
                if (World.isInputOn(4112)) {
                    // The partner is turned together with this actor, so both always face the same
                    // side.
                    World.partner.faceSide(true);
                    faceSide(true);
                }
                if (World.isInputOn(8256)) {
                    World.partner.faceSide(false);
                    faceSide(false);
                }
                if (World.isInputOn(130)) {
                    World.partner.faceSide(true);
                    faceSide(true);
                }
                if (World.isInputOn(520)) {
                    World.partner.faceSide(false);
                    faceSide(false);
                }
                setAnim(243, -1);
                if (contact != null && contact.kind == 104 && contact.attrs[2] == 1) {
                    state = 19;
                } else {
                    state = 74;
                    World.partner.setAnim(247, -1);
                }
            }
        }
        // Advancing takes priority over the action button and zeroes the velocity first. The
        // action is handled only when not advancing.
        if (shouldAdvance()) {
            super.velX = 0;
            super.velY = 0;
            engage(73);
        } else if (World.wasPressed(1)) {
            handleAction(73);
        }
    }

    /**
     * grabTarget must not be null when this runs. A grabbed actor in state 24 ends the run,
     * sending this actor to state 1 and releasing the reference.
     */
    private void updateRunning() {
        if (grabTarget.state == 24) {
            grabTarget = null;
            setState(1);
            return;
        } else if (World.isInputOn(16350)) {
            updateInput();
            if (World.isInputOn(4112)) {
                World.partner.faceSide(true);
                faceSide(true);
            }
            if (World.isInputOn(8256)) {
                World.partner.faceSide(false);
                faceSide(false);
            }
            if (World.isInputOn(130)) {
                World.partner.faceSide(true);
                faceSide(true);
            }
            if (World.isInputOn(520)) {
                World.partner.faceSide(false);
                faceSide(false);
            }
            // Movement only happens on a solid tile. Each input overwrites the one before it, so
            // later checks in this list win when several are held. The diagonal masks always
            // launch to the side fixed by their mask.
            if (Actor.isSolid(neighbors[8])) {
                super.velX = 0;
                super.velY = 0;
                if (World.isInputOn(1028)) {
                    super.velY = -512;
                }
                if (World.isInputOn(2304)) {
                    super.velY = 512;
                }
                if (World.isInputOn(4112)) {
                    launchHorizontal(true, 1024);
                }
                if (World.isInputOn(8256)) {
                    launchHorizontal(false, 1024);
                }
                if (World.isInputOn(2)) {
                    super.velY = -512;
                    launchHorizontal(true, 1024);
                }
                if (World.isInputOn(128)) {
                    super.velY = 512;
                    launchHorizontal(true, 1024);
                }
                if (World.isInputOn(8)) {
                    super.velY = -512;
                    launchHorizontal(false, 1024);
                }
                if (World.isInputOn(512)) {
                    super.velY = 512;
                    launchHorizontal(false, 1024);
                }
                setAnim(243, -1);
                moveStep();
            }
        } else {
            // Releasing every input returns this actor to the attack stance (state 73) at rest.
            super.velX = 0;
            super.velY = 0;
            state = 73;
            setAnim(245, -1);
        }
        if (shouldAdvance()) {
            super.velX = 0;
            super.velY = 0;
            engage(73);
        } else if (World.wasPressed(1)) {
            handleAction(73);
        }
    }

    /**
     * While the animation runs, it spawns kind 29 toward lastFacing whenever input is present.
     * When the animation finishes, it engages only if advancing with positive attrs[10]; otherwise
     * it restores the previous state.
     */
    private void updateStrike() {
        if (anim.isDone()) {
            if (shouldAdvance()) {
                if (attrs[10] > 0) {
                    engage(73);
                } else {
                    restoreState();
                }
            } else {
                restoreState();
            }
            return;
        }
        readInput(2);
        if (input[1] != 0 || input[3] != 0 || input[0] != 0 || input[2] != 0) {
            World.spawnActor(29, lastFacing, input[0], input[1], super.size, posX, posY, true, 0);
        }
    }

    final void startGrab() {
        super.velX = 0;
        super.velY = 0;
        // If the partner cannot be grabbed from the current side, this actor turns around first.
        if (!canGrab(World.partner)) {
            if (isFacingLeft()) {
                faceSide(false);
            } else {
                faceSide(true);
            }
        }
        setAnim(0, 1);
        state = 73;
        // Locks the partner into state 3 and records it as grabTarget. updateRunning depends on
        // that reference.
        World.partner.state = 3;
        grabTarget = World.partner;
        switchWeapon(2, 0);
    }

    private void updateSlide() {
        if (World.isInputOn(16350)) {
            charge = 0;
            updateInput();
            if (Actor.isSolid(neighbors[8])) {
                super.velX = 0;
                super.velY = 0;
                if (World.isInputOn(1028)) {
                    super.velY = -640;
                }
                if (World.isInputOn(2304)) {
                    super.velY = 640;
                }
                if (World.isInputOn(4112)) {
                    launchHorizontal(true, 896);
                }
                if (World.isInputOn(8256)) {
                    launchHorizontal(false, 896);
                }
                if (World.isInputOn(2)) {
                    super.velY = -640;
                    launchHorizontal(true, 896);
                }
                if (World.isInputOn(128)) {
                    super.velY = 640;
                    launchHorizontal(true, 896);
                }
                if (World.isInputOn(8)) {
                    super.velY = -640;
                    launchHorizontal(false, 896);
                }
                if (World.isInputOn(512)) {
                    super.velY = 640;
                    launchHorizontal(false, 896);
                }
                setAnim(87, -1);
                moveStep();
            }
        } else {
            super.velX = 0;
            super.velY = 0;
            setState(83);
        }
    }

    private void updateChase() {
        maxSpeed = 12800;
        // charge is reset unless the target is in state 10, 14, or in state 12 with Actor.x
        // non-negative.
        if (target != null && target.state != 10 && target.state != 14 && (target.state != 12 || Actor.x < 0)) {
            charge = 0;
        }
        if (World.isInputOn(16350)) {
            updateInput();
            if (Actor.isSolid(neighbors[8])) {
                super.velX = 0;
                super.velY = 0;
                if (World.isInputOn(1028)) {
                    super.velY = -640;
                }
                if (World.isInputOn(2304)) {
                    super.velY = 640;
                }
                if (World.isInputOn(4112)) {
                    launchHorizontal(true, 896);
                }
                if (World.isInputOn(8256)) {
                    launchHorizontal(false, 896);
                }
                if (World.isInputOn(2)) {
                    super.velY = -640;
                    launchHorizontal(true, 896);
                }
                if (World.isInputOn(128)) {
                    super.velY = 640;
                    launchHorizontal(true, 896);
                }
                if (World.isInputOn(8)) {
                    super.velY = -640;
                    launchHorizontal(false, 896);
                }
                if (World.isInputOn(512)) {
                    super.velY = 640;
                    launchHorizontal(false, 896);
                }
                setAnim(87, -1);
                moveStep();
            }
            // Holding any movement input always ends this frame in state 82, whether or not the
            // tile was solid.
            setState(82);
        } else if (target != null && World.isNear(World.mapData, target.zone) && target.state != 12) {
            int nextAnim = 90;
            // Facing values 139–169 and 214–244 select alternate aim animations; any other facing
            // uses 90.
            if (facing > 138 && facing < 170) {
                nextAnim = 89;
            } else if (facing > 213 && facing < 245) {
                nextAnim = 91;
            }
            setAnim(nextAnim, 1);
            // charge is capped at 14. The release press acts only once fully charged. If attrs[10]
            // is zero or below, the press returns this actor to returnState.
            if (++charge >= 14) {
                charge = 14;
                if (World.wasPressed(16416)) {
                    Player self = this;
                    if (attrs[10] <= 0) {
                        self.state = self.returnState;
                    } else {
                        int alt = self.facing > 138 && self.facing < 170 || self.facing > 213 && self.facing < 245 ? 92 : 93;
                        self.setAnim(alt, 1);
                        self.setState(85);
                    }
                }
            }
        } else {
            charge = 0;
            setAnim(88, 1);
        }
    }

    private void resetAltitude() {
        maxSpeed = 12800;
    }

    private void fireProjectile() {
        // The state is reset when the animation ends or the target is missing, but input is still
        // read this frame. target must not be null if input arrives.
        if (anim.isDone() || target == null) {
            setState(1);
        }
        readInput(2);
        if (input[1] != 0 || input[3] != 0 || input[0] != 0 || input[2] != 0) {
            World.pushInput(16);
            Actor proj;
            if ((proj = World.spawnActor(28, facing, input[0], input[1], super.size, posX, posY, true, 0)) != null) {
                setState(1);
                // The target position is stored in whole units, shifted right by 8 from the 1/256
                // position.
                proj.attrs[15] = target.posX >> 8;
                proj.attrs[16] = target.posY >> 8;
            }
            Actor.actionLock = 2;
            // Cost per shot is taken from stepTable. Each mode has a row of 7 entries, and column
            // 3 is used, so mode must be 0 or higher. For example, mode 2 reads index 17.
            attrs[10] = attrs[10] - stepTable[7 * mode + 3];
        }
    }

    private void updateMovement() {
        maxSpeed = 12800;
        if (World.isInputOn(16350) && (animId() != 7 || animId() != 86)) {
            resetInputs();
            // Each press mask checks a fixed neighbor pattern. A match switches state and returns,
            // skipping normal movement this frame.
            if (World.wasPressed(1038)) {
                if (neighbors[9] == 13 && (neighbors[13] == 13 || neighbors[14] == 13) || Actor.isSolid(neighbors[8]) && neighbors[9] == 21 && Actor.isSolid(neighbors[17])) {
                    setState(44);
                    return;
                }
            } else if (World.wasPressed(2944)) {
                if (neighbors[12] == 12 && (neighbors[15] == 12 || neighbors[16] == 12) || Actor.isSolid(neighbors[8]) && neighbors[12] == 21 && Actor.isSolid(neighbors[18])) {
                    setState(45);
                    return;
                }
            } else if (World.wasPressed(4242)) {
                faceSide(true);
                if (neighbors[8] == 15 && neighbors[10] == 24 && neighbors[19] == 15) {
                    if (Actor.isSolid(neighbors[22])) {
                        setState(49);
                        return;
                    }
                    if (Actor.isSolid(neighbors[21])) {
                        setState(48);
                        return;
                    }
                } else if (Actor.isSolid(neighbors[8]) && neighbors[10] == 22 && (Actor.isSolid(neighbors[19]) || neighbors[19] == 22)) {
                    setState(50);
                    return;
                }
            } else if (World.wasPressed(8776)) {
                faceSide(false);
                if (neighbors[8] == 15 && neighbors[11] == 23 && neighbors[20] == 15) {
                    if (Actor.isSolid(neighbors[24])) {
                        setState(47);
                        return;
                    }
                    if (Actor.isSolid(neighbors[23])) {
                        setState(46);
                        return;
                    }
                } else if (Actor.isSolid(neighbors[8]) && neighbors[11] == 22 && (Actor.isSolid(neighbors[20]) || neighbors[20] == 22)) {
                    setState(51);
                    return;
                }
            }
            updateInput();
            int nextAnim = 319;
            if (Actor.isSolid(neighbors[8]) || contact != null && contact.kind == 104 && contact.attrs[2] == 1) {
                if (World.isInputOn(4112)) {
                    faceSide(true);
                }
                if (World.isInputOn(8256)) {
                    faceSide(false);
                }
                if (World.isInputOn(130)) {
                    faceSide(true);
                }
                if (World.isInputOn(520)) {
                    faceSide(false);
                }
                if (Actor.isSolid(neighbors[8])) {
                    super.velX = 0;
                    super.velY = 0;
                    if (World.isInputOn(1028)) {
                        super.velY = -1280;
                        if (active) {
                            nextAnim = 47;
                        }
                    }
                    if (World.isInputOn(2304)) {
                        super.velY = 1280;
                        if (active) {
                            nextAnim = 46;
                        }
                    }
                    if (World.isInputOn(4112)) {
                        nextAnim = launchHorizontal(true, 1792);
                    }
                    if (World.isInputOn(8256)) {
                        nextAnim = launchHorizontal(false, 1792);
                    }
                    if (World.isInputOn(2)) {
                        super.velY = -1280;
                        launchHorizontal(true, 1792);
                    }
                    if (World.isInputOn(128)) {
                        super.velY = 1280;
                        launchHorizontal(true, 1792);
                    }
                    if (World.isInputOn(8)) {
                        super.velY = -1280;
                        launchHorizontal(false, 1792);
                    }
                    if (World.isInputOn(512)) {
                        super.velY = 1280;
                        launchHorizontal(false, 1792);
                    }
                    if (!isCarrying()) {
                        // blocked is static and is only set, never cleared here. It allows a
                        // one-time switch into the new animation shared across all instances.
                        if (animId() != nextAnim && !blocked) {
                            setAnim(nextAnim, 1);
                            blocked = true;
                        } else if (animId() != nextAnim && animId() != 85) {
                            setAnim(2, 1);
                        }
                    } else {
                        clearHold();
                        if (animId() != 318 && !blocked) {
                            setAnim(318, 1);
                            blocked = true;
                        } else {
                            setAnim(5, 1);
                        }
                    }
                    moveStep();
                    if (contact != null && contact.kind == 104 && contact.attrs[2] == 1 && anim.isDone()) {
                        state = 19;
                    }
                }
            }
        } else {
            super.velX = 0;
            super.velY = 0;
            super.pendX = 0;
            pendY = 0;
            updateInput();
            if (isCarrying()) {
                if (animId() != 318 && animId() != 86) {
                    setAnim(86, 1);
                } else if (animId() == 318) {
                    setAnim(5, 1);
                }
            } else if (animId() != 319 && animId() != 85) {
                setAnim(85, 1);
            } else if (animId() == 319) {
                setAnim(0, 1);
            }
        }
        boolean hitHazard;
        // Stepping on a hazard snaps the position down to a 20-unit grid cell, working in whole
        // units. For example, a posX of 12345 becomes 48, then cell 2, then 40, then 10240.
        if (hitHazard = Actor.isHazard(neighbors[8])) {
            setAnim(167, 1);
            state = 52;
            clearHold();
            // snap the position to the 20-unit grid
            int cx = (posX >> 8) / 20;
            int cy = (posY >> 8) / 20;
            posX = cx * 20 << 8;
            posY = cy * 20 << 8;
        }
    }

    private void updateIdle() {
        // Input 13 is pushed only on frames 8, 11 and 13 of animation 213, and only when the world
        // is not busy.
        if (!World.isBusy() && anim.animId() == 213 && (anim.frame() == 8 || anim.frame() == 11 || anim.frame() == 13)) {
            World.pushInput(13);
        }
        // Animation 0 counts as finished too, so an idle actor picks its next state right away.
        if (anim.isDone() || animId() == 0) {
            if (World.isBusy()) {
                setState(63);
            } else if (mode == 3) {
                state = 83;
                setAnim(88, -1);
            } else {
                state = 1;
                setAnim(0, -1);
            }
        }
    }

    /**
     * The range is inclusive: a distance of exactly 280 counts as in range.
     */
    final boolean isWithinRange(Actor other) {
        if (World.distanceBetween(other, this) <= 280) {
            return true;
        }
        return false;
    }

    /**
     * Engagement is always allowed when airborne. In state 83 it is also always allowed, after
     * turning toward the target if there is one. Otherwise it depends on whether other can be
     * grabbed.
     */
    private boolean shouldEngage(Actor other) {
        if (isAirborne()) {
            return true;
        }
        if (state == 83) {
            if (target != null) {
                if (posX > target.posX) {
                    faceSide(true);
                } else {
                    faceSide(false);
                }
            }
            return true;
        }
        return canGrab(other);
    }
}
