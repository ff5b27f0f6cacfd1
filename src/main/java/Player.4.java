final class Player extends Actor {
    Actor target;
    private static int MAX_SLOTS = 8;
    Actor[] children = new Actor[Player.MAX_SLOTS];
    boolean paused2 = false;
    boolean canAct = true;
    boolean armed = false;
    private int actionCounter = 0;
    int mode = -1;
    public int direction = 0;
    public boolean active = false;
    private int comboCount = 0;
    private int hitCount = 0;
    static int[] stepTable;
    private static int pendingTicks = 0;
    static boolean disabled = false;
    private static int counterY;
    private static boolean charging;
    private static boolean attackBusy;
    private static boolean blocked;
    private static int deltaX = 0;
    private static int deltaY = 0;
    private int facing;
    private int lastFacing;
    private static int[] curveA = {0x13a, 0x9f, 0xa0, 0x9f, 0x13a, 0x139, 0x138, 0x139, 0x13a};
    private static int[] curveB = {0x135, 0x136, 0x137, 0x136, 0x135, 0x134, 0x133, 0x134, 0x135};
    public static final int[] ratios = {9, 10, 62, 106, 62, 10, 9, 11, 60, 61, 60, 11, 9};
    private static int[] curveC;
    private static int[] curveD;
    static boolean armedFlag;
    static boolean activeFlag;
    private static int[] attackFramesA;
    private static int[] attackFramesB;
    static int counter;
    public static boolean boosted;
    public static boolean autoReset;

    // Returns the path cost to the actor, or -1 when it exceeds the given cost
    // or lies outside the aiming angle.
    private int pathCostTo(Actor actor, int cost) {
        int entryX = posX;
        int entryY = posY;
        int distance = 0;
        if (isAirborne()) {
            // When airborne, the path starts from a fixed point offset from the world player
            // position, in 8-bit fixed point, instead of from the actor's own position.
            entryX = ((World.playerX + 200) << 8);
            entryY = ((World.playerY + 120) << 8);
        }
        distance = World.pathCost(actor.posX, actor.posY, entryX, entryY);
        if (distance > cost) {
            return -1;
        }
        int maxAim = MathUtil.angleUnits(180);
        if (!isAirborne()) {
            // deltaX and deltaY are the static values left by the last computeDistance call.
            // computeDistance has to run before this for the aim check to mean anything.
            int aimAngle = MathUtil.distance(
                    MathUtil.scale(deltaX), MathUtil.scale(deltaY)
            );
            if (aimAngle > maxAim) {
                return -1;
            }
        }
        return distance;
    }
    /**
     * This stores the offset to the actor in the static deltaX and deltaY fields and returns its
     * length. dx and dy are the origin, in the same fixed point as posX and posY.
     */
    final int computeDistance(Actor actor, int dx, int dy) {
        int targetOffset = 0;
        int wallContactOffset = 0;
        if (actor.kind == 4) {
            targetOffset = 0x1E << 8;
        }
        if (actor.kind == 1) {
            if (actor.animState == 40) {
                // Actors in animState 40 are measured from a point 45 pixels in front of them or
                // behind them, depending on which way this player faces.
                if (isFacingLeft()) {
                    wallContactOffset = -0x2D << 8;
                } else {
                    wallContactOffset = 0x2D << 8;
                }
                targetOffset = 0x19 << 8;
            } else if (actor.stats[11] > 0 && actor.stats[11] != 0x64) {
                targetOffset = actor.maxSpeed * (0x64 - actor.stats[11]) / 0x64;
            }
        } else if (actor.kind == 0xf && actor.stats[0] == 0xd) {
            // Half the box height is added, so the aim point is the vertical middle of the box.
            targetOffset = (actor.box[3] - actor.box[1]) >> 1;
        }
        deltaX = actor.posX + wallContactOffset - dx;
        deltaY = actor.posY - (dy - targetOffset);
        int distance = MathUtil.distance(deltaX, deltaY);
        return distance;
    }
    /**
     * These are the tile types that also appear in ratios, except for 9's duplicates.
     */
    public static boolean isWalkableTile(int type) {
        return (type == 9) || (type == 10) || (type == 62)
                || (type == 106) || (type == 61) || (type == 60)
                || (type == 11);
    }
    private void startWait() {
        if (!canAct) {
            return;
        }
        setState(35);
    }
    private void engage(int action) {
        if (!canAct) {
            return;
        }
        // In the reversed world the action is only queued in pendingAction. A fixed animation
        // plays and animState is forced to 3 before any targeting logic runs.
        if (World.isReversed()) {
            pendingAction = action;
            if (boosted) {
                setAction(40, 1);
            } else if (animState == 63) {
                setAction(2, 1);
            } else {
                setAction(3, 1);
            }
            animState = 3;
            return;
        }
        if (action == 0x49) {
            animState = 0x4b;
        } else if (action == 0x56) {
            animState = 0x57;
        } else {
            animState = 3;
        }
        maxSpeed = 12800;
        // Action 3 is the follow-up engage issued from handleFight. It keeps whatever action was
        // queued earlier instead of overwriting it.
        if (action != 3) {
            pendingAction = action;
        }
        int delay = 0;
        // With no mode selected the delay stays 0, and every setAction below runs with a zero
        // delay.
        if (mode != -1) {
            delay = stepTable[7 * mode + 3];
        }
        if (target == null) {
            // Once stats[10] is used up, the queued action becomes the state directly and no
            // animation is started.
            if (stats[10] <= 0) {
                animState = pendingAction;
                setState(animState);
                return;
            }
            if (pendingAction == 4) {
                setAction(0xd, delay);
            } else if (pendingAction == 0x56) {
                setAction(0x50, delay);
            } else if (pendingAction == 0x49) {
                setAction(0xfe, delay);
            } else if (mode == 4) {
                setAction(curveB[0], delay);
            } else {
                setAction(9, delay);
            }
            facing = MathUtil.angleUnits(0);
            if ((flags & 1) != 0) {
                facing = MathUtil.angleUnits(180);
            }
        } else {
            int targetDistance = World.distanceBetween(target, this);
            // The grab or counter branch runs only against a kind 1 target. That target must be
            // within 30 units, must not be in any of the listed animations, dying or stunned, and
            // the queued action must be 1, 2 or 4.
            if (target.kind == 1
                    && target.animState != 39
                    && !target.isDying()
                    && !target.isStunned()
                    && target.animState != 0x28
                    && target.animState != 0x4b
                    && target.animState != 0x4d
                    && targetDistance <= 30
                    && (target.stats[11] == 0x64
                    || target.stats[11] == -1
                    || (stats[19] > 0
                    && stats[19] < 0x64))
                    && (pendingAction == 1
                    || pendingAction == 2
                    || pendingAction == 4)) {
                velX = 0;
                velY = 0;
                boolean targetFacingLeft = target.isFacingLeft();
                // Without reach this flips the player's own side first. The sides are then set
                // again from the relative X positions, so the final facing always points at the
                // target.
                if (!canReach(target)) {
                    if (isFacingLeft()) {
                        setSide(false);
                    } else {
                        setSide(true);
                    }
                }
                if (target.posX > posX) {
                    setSide(false);
                    target.setSide(true);
                } else {
                    setSide(true);
                    target.setSide(false);
                }
                // A left-facing target that is not busy reverses the move about four times in
                // five. The player is nudged 15 pixels away from where it faces.
                if (targetFacingLeft
                        && (MathUtil.randomRange(1, 5) != 2)
                        && !target.isBusy()) {
                    target.animState = 0x4a;
                    posX += (isFacingLeft() ? 0xf << 8 : -0xf << 8);
                    setState(56);
                    return;
                }
                int actionId = 0x14;
                if (World.autoAim && stats[0] == 0) {
                    // The random value is taken modulo 2, so this picks the alternate action
                    // roughly half the time and also plays a sound.
                    if ((MathUtil.randomRange(0, 100) % 2) == 1) {
                        actionId = 0x7f;
                    }
                }
                if (actionId != 0x14) {
                    World.playSound(0x12);
                }
                if (animState == 0x57) {
                    setAction(0x50, 1);
                    return;
                }
                setAction(actionId, 1);
                animState = 0x12;
                target.animState = 0x15;
                World.statCounts[3]++;
                return;
            } else {
                if (stats[10] <= 0) {
                    animState = pendingAction;
                    setState(animState);
                    return;
                }
                int angle = MathUtil.angleFrom(facing);
                // The angle is bucketed into 30-unit steps offset by 16. This index selects from
                // ratios, curveC or curveD, so those tables need an entry for every bucket the
                // angle range can produce.
                int rotateIndex = (angle + 0x10) / 30;
                if (pendingAction == 4) {
                    if (mode == 4) {
                        int degreeStep = 45;
                        // The angle is rounded to the nearest 45-unit slot. For example, an angle
                        // of 100 gives (100 + 22) / 45 = 2. curveA and curveB hold nine entries,
                        // which covers slots 0 to 8.
                        int aimSlot = (angle + (degreeStep / 2)) / degreeStep;
                        setAction(curveA[aimSlot], delay);
                    } else {
                        setAction(curveD[rotateIndex], delay);
                    }
                } else if (pendingAction == 0x49) {
                    setAction(curveC[rotateIndex], delay);
                } else if (pendingAction == 0x56) {
                    setAction(0x50, delay);
                } else if (mode == 4) {
                    int degreeStep = 45;
                    int aimSlot = (angle + (degreeStep / 2)) / degreeStep;
                    setAction(curveB[aimSlot], delay);
                } else {
                    setAction(ratios[rotateIndex], delay);
                }
                if (target != null && target.kind == -1 && !target.isIdle()) {
                    Actor.lockTicks = 2;
                }
                armedFlag = true;
                // armedFlag stays set only while the target can reach the player back.
                if (!target.canReach(this)) {
                    armedFlag = false;
                }
            }
        }
        lastFacing = facing;
        // stepTable is read with a stride of 7 per mode, and field 3 is the cost charged here.
        // This line also runs when mode is -1, so it then reads stepTable[-4] and throws, unlike
        // the delay lookup above, which is guarded.
        stats[10] -= stepTable[7 * mode + 3];
    }
    private void handleFight() {
        if ((World.camera.focus != null)
                && (World.camera.focus.kind == 0x17)) {
            velX = World.camera.focus.velX;
            velY = World.camera.focus.velY;
        }
        if (World.isReversed()) {
            // Type 0 freezes the player. In the reversed world only the animation changes;
            // otherwise the player drops back to state 1.
            if (getType() == 0) {
                velX = 0;
                velY = 0;
                animState = 0x3f;
                return;
            }
        } else if (getType() == 0) {
            velX = 0;
            velY = 0;
            setState(1);
            return;
        }
        if (input.isPressing()) {
            if (World.isReversed()) {
                restoreState();
                return;
            }
            // Pressing input chains another engage while stats[10] still has budget. Otherwise the
            // saved state is restored.
            if (shouldAdvance() && (stats[10] > 0)) {
                engage(3);
            } else {
                restoreState();
            }
            return;
        }
        sense(2);
        // A hit is spawned only when sense(2) reported a nonzero offset on either axis.
        if ((offsets[1] != 0 || offsets[3] != 0) || (offsets[0] != 0 || offsets[2] != 0)) {
            if (World.isReversed()) {
                if (isFacingLeft()) {
                    World.spawnHit(
                            16, 0x80, offsets[0],
                            offsets[1], reach, posX, posY, false, 10, 0,
                            isFacingLeft() ? 1 : 0
                    );
                } else {
                    World.spawnHit(
                            16, 0x00, offsets[0],
                            offsets[1], reach, posX, posY, false, 10, 0,
                            isFacingLeft() ? 1 : 0
                    );
                }
                return;
            }
            if (mode == 0) {
                int angle = MathUtil.angleFrom(lastFacing);
                int degreeStep = 45;
                int aimSlot = (angle + (degreeStep / 2)) / degreeStep;
                // charging and attackBusy are static, so every Player shares them. The first swing
                // sets attackBusy, and while attackBusy stays set, later frames spawn no new hit.
                if (charging || attackBusy) {
                    if (charging && !attackBusy) {
                        attackBusy = true;
                        setAction(attackFramesB[aimSlot], 1);
                        sense(2);
                        activeFlag = true;
                        World.spawnHit(
                                15, lastFacing, offsets[0],
                                offsets[1], reach, posX, posY, false, 10, 0,
                                isFacingLeft() ? 1 : 0
                        );
                    }
                    return;
                }
                attackBusy = true;
                setAction(attackFramesA[aimSlot], 1);
                sense(2);
                activeFlag = false;
                World.spawnHit(
                        15, lastFacing, offsets[0], offsets[1],
                        reach, posX, posY, false, 10, 0,
                        isFacingLeft()
                                ? 1
                                : 0
                );
            } else {
                // Mode 4 always replaces the hit with the effect from playAttackFx, whichever
                // branch is taken.
                if (target == null || (!autoReset) || (target != null) && target.kind == 1 && target.stats[0x35] == 1) {
                    if (mode == 4) {
                        playAttackFx();
                        return;
                    }
                    World.spawnHit(
                            0x1a, lastFacing, offsets[0],
                            offsets[1], reach, posX, posY, true, 0
                    );
                } else if (pendingAction == 32) {
                    if (mode == 4) {
                        playAttackFx();
                        return;
                    }
                    // This variant adds the current X velocity to the hit origin and offset, so
                    // the hit leads a moving player.
                    World.spawnHit(
                            0, facing, offsets[0] + velX, offsets[1], reach,
                            posX + velX, posY, true, velX
                    );
                } else {
                    if (mode == 4) {
                        playAttackFx();
                        return;
                    }
                    World.spawnHit(
                            0, lastFacing, offsets[0], offsets[1], reach,
                            posX, posY, true, 0
                    );
                }
            }
        }
    }
    private void playAttackFx() {
        World.playSound(0x1a);
        if (target != null) {
            // When the camera follows a kind 0x17 focus, the effect is drawn 80 pixels to the
            // right of the target.
            if ((World.camera.focus != null)
                    && (World.camera.focus.kind == 0x17)) {
                spawnFx(
                        0x3e, target.posX + (0x50 << 8),
                        target.posY
                );
            } else {
                spawnFx(0x3e, target.posX, target.posY);
            }
            return;
        }
        // With no target, the effect is placed 200 pixels ahead of the player in the direction it
        // faces.
        int offset = 200;
        if (isFacingLeft()) {
            offset = -200;
        }
        spawnFx(0x3e, (posX + (offset << 8)), posY);
    }
    /**
     * This returns the first index whose value equals the current tile type, or -1 when the array
     * is null or has no match.
     */
    final int indexOfValue(int[] lookupArray) {
        if (lookupArray == null) {
            return -1;
        }
        int tileType = getType();
        for (int i = 0; i < lookupArray.length; i++) {
            if (lookupArray[i] == tileType) {
                return i;
            }
        }
        return -1;
    }
    private void moveOnTiles() {
        World.camera.locked = true;
        World.camera.frozen = true;
        syncTile();
        // Tile info 1 ends movement at once and sets direction 1, before any input is checked.
        if (tileInfo[8] == 1) {
            velY = 0;
            velX = 0;
            setAction(7, 1);
            animState = 1;
            direction = 1;
            return;
        }
        maxSpeed = 0x1400;
        if ((getType() == 3) || (getType() == 5)) {
            velX = 0;
            velY = 0;
        }
        if ((getType() == 3) && (input.isPressing())) {
            setAction(5, -1);
        }
        // Each held direction is checked against the matching edge tile type (4 up, 5 down, 6
        // left, 7 right). When the next tile past that edge is solid, the player stops with a
        // direction set; otherwise it plays the blocked animation.
        if (World.isHeld(16350) && (Actor.isSolid(tileInfo[8]))) {
            // tile coordinates: 8 fractional bits, 20-pixel tiles
            int tileX = (posX >> 8) / 20;
            // Tile indices come from pixel positions: the 8 fractional bits are dropped, then the
            // result is divided by 20. For example, a posX of 12800 is 50 pixels, which is tile
            // column 2.
            int tileY = (posY >> 8) / 20;
            if (World.isHeld(1038) && (tileInfo[8] == 4)) {
                if (Actor.isSolid(World.tileAt(tileX, tileY - 1))) {
                    setAction(7, 1);
                    animState = 1;
                    direction = 1;
                    velY = 0;
                    velX = 0;
                    return;
                }
                setAction(5, -1);
                animState = 4;
                velY = 0;
                velX = 0;
                return;
            }
            if (World.isHeld(2944) && (tileInfo[8] == 5)) {
                if (Actor.isSolid(World.tileAt(tileX, tileY + 1))) {
                    setAction(7, 1);
                    animState = 1;
                    direction = 3;
                    velY = 0;
                    velX = 0;
                    return;
                }
                setAction(5, -1);
                animState = 4;
                velY = 0;
                velX = 0;
                return;
            }
            if (World.isHeld(4242)) {
                setSide(true);
                if (tileInfo[8] == 6) {
                    if (Actor.isSolid(World.tileAt(tileX - 1, tileY))) {
                        setAction(7, 1);
                        animState = 1;
                        direction = 2;
                        velY = 0;
                        velX = 0;
                        return;
                    }
                    setAction(5, -1);
                    animState = 4;
                    velY = 0;
                    velX = 0;
                    return;
                }
            }
            if (World.isHeld(8776)) {
                setSide(false);
                if (tileInfo[8] == 7) {
                    if (Actor.isSolid(World.tileAt(tileX + 1, tileY))) {
                        setAction(7, 1);
                        animState = 1;
                        direction = 4;
                        velY = 0;
                        velX = 0;
                        return;
                    }
                    setAction(5, -1);
                    animState = 4;
                    velY = 0;
                    velX = 0;
                    return;
                }
            }
            setAction(6, -1);
            animState = 5;
        }
        if (shouldAdvance()) {
            velX = 0;
            velY = 0;
            engage(4);
            return;
        }
        if (World.wasPressed(1)) {
            handleAction(4);
        } else if (World.wasPressed(0x80000)) {
            // Waiting also needs the feature enabled, a target in range and stats[16] above zero.
            if ((!disabled) && (target != null) && (isWithinRange(target)) && (stats[16] > 0)) {
                startWait();
            }
        }
    }
    private void moveWithItems() {
        maxSpeed = 0x1400;
        if (World.isHeld(16350)) {
            refreshTiles();
            if (Actor.isSolid(tileInfo[8])) {
                velX = 0;
                velY = 0;
                int tileX = (posX >> 8) / 20;
                int tileY = (posY >> 8) / 20;
                if (World.isHeld(1038)) {
                    if (tileInfo[8] == 4) {
                        if (Actor.isSolid(World.tileAt(tileX, tileY - 1))) {
                            setAction(7, 1);
                            animState = 1;
                            direction = 1;
                            velY = 0;
                            velX = 0;
                            return;
                        }
                        setAction(5, -1);
                        animState = 4;
                        velY = 0;
                        velX = 0;
                        return;
                    }
                    if (tileInfo[8] == 5) {
                        velX = 0;
                        velY = 0;
                        setAction(41, 1);
                        animState = 11;
                        return;
                    }
                    // Up or down moves 5 pixels per step. Left or right, below, moves 6 pixels.
                    velY = -0x500;
                }
                if (World.isHeld(2944)) {
                    if (tileInfo[8] == 5) {
                        if (Actor.isSolid(World.tileAt(tileX, tileY + 1))) {
                            setAction(7, 1);
                            animState = 1;
                            direction = 3;
                            velY = 0;
                            velX = 0;
                            return;
                        }
                        setAction(5, -1);
                        animState = 4;
                        velY = 0;
                        velX = 0;
                        return;
                    }
                    if (tileInfo[8] == 4) {
                        velX = 0;
                        velY = 0;
                        setAction(41, 1);
                        animState = 11;
                        return;
                    }
                    velY = 0x500;
                }
                if (World.isHeld(4242)) {
                    setSide(true);
                    if (tileInfo[8] == 6) {
                        if (Actor.isSolid(World.tileAt(tileX - 1, tileY))) {
                            setAction(7, 1);
                            animState = 1;
                            direction = 2;
                            velY = 0;
                            velX = 0;
                            return;
                        }
                        setAction(5, -1);
                        animState = 4;
                        velY = 0;
                        velX = 0;
                        return;
                    }
                    if (tileInfo[8] == 7) {
                        velX = 0;
                        velY = 0;
                        setAction(41, 1);
                        animState = 11;
                        return;
                    }
                    velX = -0x600;
                }
                if (World.isHeld(8776)) {
                    setSide(false);
                    if (tileInfo[8] == 7) {
                        if (Actor.isSolid(World.tileAt(tileX + 1, tileY))) {
                            setAction(7, 1);
                            animState = 1;
                            direction = 4;
                            velY = 0;
                            velX = 0;
                            return;
                        }
                        setAction(5, -1);
                        animState = 4;
                        velY = 0;
                        velX = 0;
                        return;
                    }
                    if (tileInfo[8] == 6) {
                        // These two checks are the same, so the second one can only be reached
                        // when the first has already failed.
                        if (Actor.isSolid(tileInfo[11])) {
                            setAction(7, 1);
                            animState = 1;
                            direction = 4;
                            velY = 0;
                            velX = 0;
                            return;
                        }
                        if (Actor.isSolid(tileInfo[11])) {
                            setAction(7, 1);
                            animState = 1;
                            direction = 4;
                            velY = 0;
                            velX = 0;
                            return;
                        }
                        velX = 0;
                        velY = 0;
                        setAction(41, 1);
                        animState = 11;
                        return;
                    }
                    velX = 0x600;
                }
                setAction(6, -1);
                moveStep();
            }
            if (tileInfo[8] == 1) {
                setAction(7, 1);
                animState = 1;
                direction = 1;
                velY = 0;
                velX = 0;
                return;
            }
        } else {
            velX = 0;
            velY = 0;
            setAction(5, -1);
            animState = 4;
        }
        if (shouldAdvance()) {
            velX = 0;
            velY = 0;
            engage(4);
        } else if (World.wasPressed(1)) {
            handleAction(4);
        }
    }
    private void handleTurn() {
        if (((getType() == 0x26) || (getType() == 0x4e))
                && !input.isPressing()) {
            velX = 0x800;
            if ((flags & 1) != 0) {
                velX = -0x800;
            }
            moveStep();
        }
        if (input.isPressing()) {
            velX = 0;
            velY = 0;
            // stats[4] values 0x28 and 0x27 move the player 40 pixels horizontally and 60 pixels
            // vertically, in opposite diagonal directions. The sign depends on flags bit 0.
            if (stats[4] == 0x28) {
                if ((flags & 1) != 0) {
                    posX += (0x28 << 8);
                    posY -= (0x3c << 8);
                } else {
                    posX -= (0x28 << 8);
                    posY -= (0x3c << 8);
                }
            } else if (stats[4] == 0x27) {
                if ((flags & 1) != 0) {
                    posX -= (0x28 << 8);
                    posY += (0x3c << 8);
                } else {
                    posX += (0x28 << 8);
                    posY += (0x3c << 8);
                }
            }
            syncTile();
            // The path-blocked checks run after the position moves and syncTile is called, so they
            // test the new tile.
            if (blockedAhead()) {
                setAction(5, -1);
                animState = 4;
                return;
            }
            if (blockedBehind()) {
                setAction(5, -1);
                animState = 0x4f;
                return;
            }
            setAction(0, -1);
            animState = 1;
        }
    }
    private void handleSprint() {
        if (input.isPressing()) {
            reach = 20;
            if (getType() == 0x38) {
                posY -= 0x1400;
            } else {
                posY += 0x1400;
            }
            // Direction 2 moves the player 30 pixels to the left; any other direction moves it
            // right.
            if (direction == 2) {
                posX -= 7680;
                syncTile();
                if (blockedAhead()) {
                    setAction(5, -1);
                    animState = 4;
                    velY = 0;
                    velX = 0;
                    return;
                }
                if (blockedBehind()) {
                    setAction(5, -1);
                    animState = 0x4f;
                    velY = 0;
                    velX = 0;
                    return;
                }
                if (World.isHeld(4112)) {
                    if (armed) {
                        setState(2);
                    } else {
                        setAction(23, -1);
                        animState = 12;
                        if (Actor.isGround(syncTile())
                                || tileInfo[8] == 0xf) {
                            World.playSound(27);
                        }
                    }
                    velY = 0;
                    velX = 0;
                    return;
                }
                direction = 0;
                setAction(0, -1);
                animState = 1;
                velY = 0;
                velX = 0;
            } else {
                posX += 7680;
                syncTile();
                if (blockedAhead()) {
                    setAction(5, -1);
                    animState = 4;
                    velY = 0;
                    velX = 0;
                    return;
                }
                if (blockedBehind()) {
                    setAction(5, -1);
                    animState = 0x4f;
                    velY = 0;
                    velX = 0;
                    return;
                }
                if (World.isHeld(8256)) {
                    if (armed) {
                        setState(2);
                    } else {
                        setAction(23, -1);
                        animState = 12;
                        if (Actor.isGround(syncTile())
                                || tileInfo[8] == 0xf) {
                            World.playSound(27);
                        }
                    }
                    velY = 0;
                    velX = 0;
                    return;
                }
                direction = 0;
                setAction(0, -1);
                animState = 1;
                velY = 0;
                velX = 0;
            }
        }
    }
    private void handleSwitch() {
        if (input.isPressing()) {
            reach = 20;
            World.scrollSpeed = 8;
            if (getType() == 0x1c) {
                if ((flags & 1) != 0) {
                    posX -= (0x54 << 8);
                } else {
                    posX += (0x54 << 8);
                }
            } else if (getType() == 0x1d) {
                posY -= 0x28 << 8;
            } else if (getType() == 0x1e) {
                posY += 0x28 << 8;
            }
            syncTile();
            if (blockedAhead()) {
                setAction(5, -1);
                animState = 4;
                return;
            }
            if (!World.isHeld(16350)) {
                setAction(0, -1);
                animState = 1;
                velY = 0;
                velX = 0;
                return;
            }
            // The direction saved by the tile movers chooses which held-input mask continues the
            // move.
            switch (direction) {
                case 1 -> {
                    if (World.isHeld(1028)) {
                        setState(2);
                        velY = 0;
                        velX = 0;
                    } else {
                        setAction(0, -1);
                        animState = 1;
                        velY = 0;
                        velX = 0;
                    }
                }
                case 2 -> {
                    if (World.isHeld(4112)) {
                        if (armed) {
                            setState(2);
                        } else {
                            setAction(23, -1);
                            animState = 12;
                            if (Actor.isGround(syncTile())
                                    || tileInfo[8] == 0xf) {
                                World.playSound(27);
                            }
                        }
                        velY = 0;
                        velX = 0;
                    } else {
                        setAction(0, -1);
                        animState = 1;
                        velY = 0;
                        velX = 0;
                    }
                }
                case 3 -> {
                    if (World.isHeld(2304)) {
                        setState(2);
                        velY = 0;
                        velX = 0;
                    } else {
                        setAction(0, -1);
                        animState = 1;
                        velY = 0;
                        velX = 0;
                    }
                }
                case 4 -> {
                    if (World.isHeld(8256)) {
                        if (armed) {
                            setState(2);
                        } else {
                            setAction(23, -1);
                            animState = 12;
                            if (Actor.isGround(syncTile())
                                    || tileInfo[8] == 0xf) {
                                World.playSound(27);
                            }
                        }
                        velY = 0;
                        velX = 0;
                    } else {
                        setAction(0, -1);
                        animState = 1;
                        velY = 0;
                        velX = 0;
                    }
                }
            }
        } else if (getType() == 0x1d) {
            // reach falls from 20 to 19 after four presses.
            if (input.countPresses() < 4) {
                reach = 20;
            } else {
                reach = 19;
            }
        } else if (getType() == 0x1e) {
            reach = 21;
        }
    }
    private void snapToTile() {
        if (getCount() == 2) {
            reach = 20;
        }
        if (input.isPressing()) {
            World.scrollSpeed = 32;
            if (isFacingLeft()) {
                posX -= 0x1000;
            } else {
                posX += 0x1000;
            }
            int tileX = (posX >> 8) / 20;
            int tileY = (posY >> 8) / 20;
            // off solid ground: settle onto the centre of a solid tile just below or above
            if (!Actor.isSolid(World.tileAt(tileX, tileY))) {
                if (Actor.isSolid(World.tileAt(tileX, tileY + 1))) {
                    // The shift binds looser than the addition, so the whole (row * 20 + 10) value
                    // becomes fixed point. For example, row 3 gives 70 pixels, which is 17920.
                    // That is the vertical centre of the tile.
                    posY = (tileY + 1) * 20
                            + 10 << 8;
                } else if (Actor.isSolid(World.tileAt(tileX, tileY - 1))) {
                    posY = (tileY - 1) * 20
                            + 10 << 8;
                }
            }
            animState = 1;
            setAction(0, -1);
        }
    }
    private void knockBack() {
        if (input.isPressing()) {
            posY += 0x1400;
            if (isFacingLeft()) {
                posX -= 0x1400;
            } else {
                posX += 0x1400;
            }
            animState = 0x1b;
            setAction(0x48, -1);
        }
    }
}
