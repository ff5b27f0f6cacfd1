class Actor {
    public static Waypoint[] pool = new Waypoint[500];
    int state;
    int timer;
    int delay;
    int type;
    int posX;
    int posY;
    /**
     * Position fields hold fixed-point values with 8 fractional bits; code shifts them right by 8
     * to get whole units, as in spawnChild and moveToward.
     */
    int health;
    private int blockTimer;
    int velX;
    int velY;
    int screenX;
    int drawY;
    int flags;
    int[] attributes;
    int[] bounds;
    int[] boundsBox;
    int[] attackBox;
    int layer2;
    private static boolean paused = false;
    int ownerId;
    Actor leader;
    Actor owner;
    Actor target;
    private Actor owner2;
    private Actor linkedActor;
    private static boolean ambient;
    private static short[] shortBuffer = new short[200];
    public static boolean enabled = false;
    static boolean canSee = false;
    static boolean enabled2 = true;
    static boolean dirty = false;
    static int limit = 768;
    static boolean aggressive = false;
    Waypoint waypoint;
    private Actor target3;
    static int aiMode = 0;
    private static int baseDelay = 30;
    private int[][] routePoints = null;
    private static int[] frameMap = {0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 0};
    public static boolean enabled3 = true;
    public static int[] angleTable;
    private static int[] idleFrames = {75, 76, 77, 76, 75, 74, 73, 74, 75};
    private static int[] walkFrames = {97, 98, 99, 98, 97, 94, 95, 96, 97};
    static int counter = 0;
    public Waypoint currentWaypoint;
    private static int moveStep = 10;

    /**
     * Chooses target3 and returns whether to attack. Priority: the actor named in attributes[31],
     * then the main player, then the secondary player, then the hero. aiMode is static, so
     * switching it to 2 affects every actor.
     */
    private boolean canAttack(int x, int y) {
        if (attributes[9] <= 0) {
            return false;
        }
        boolean canAttack = false;
        boolean secondaryHit = false;
        boolean mainHit = false;
        // Only one branch runs. Once a main player exists and the actor is shielded or the camera
        // is locked, the secondary player and the hero are not checked.
        if (Game.mainPlayer != null && (isShielded() || Config.cameraLocked)) {
            boolean inRange;
            if (Game.mainPlayer != null && Game.mainReady) {
                int reach = 76800;
                // With reach 76800, the box spans 300 units sideways and 150 units above the
                // point.
                int halfReach = 76800 >> 1;
                if (isLeftFacing()) {
                    inRange = Game.rectOverlaps(Game.mainPlayer.posX, Game.mainPlayer.posY, x - reach, y - halfReach, x + reach, y + reach);
                } else {
                    inRange = Game.rectOverlaps(Game.mainPlayer.posX, Game.mainPlayer.posY, x - reach, y - halfReach, x + reach, y + reach);
                }
            } else {
                inRange = false;
            }
            // A hit needs the player in the box and hasLineOfSight to return false.
            mainHit = inRange && !hasLineOfSight(x, y, Game.mainPlayer.posX, Game.mainPlayer.posY, 0);
        } else if (Game.secondaryPlayer != null && isShielded()) {
            boolean inRange;
            if (Game.secondaryPlayer != null && Game.secondaryPlayer.attributes[5] != 1 && Game.secondaryReady) {
                int reach = 76800;
                int halfReach = 76800 >> 1;
                // only the area in front of the actor counts
                if (isLeftFacing()) {
                    // With halfReach 38400, this box is 300 units wide and runs 150 units above
                    // and below the point.
                    inRange = Game.rectOverlaps(Game.secondaryPlayer.posX, Game.secondaryPlayer.posY, x - reach, y - halfReach, x, y + halfReach);
                } else {
                    inRange = Game.rectOverlaps(Game.secondaryPlayer.posX, Game.secondaryPlayer.posY, x, y - halfReach, x + reach, y + halfReach);
                }
            } else {
                inRange = false;
            }
            secondaryHit = inRange && !hasLineOfSight(x, y, Game.secondaryPlayer.posX, Game.secondaryPlayer.posY, 0);
        } else {
            canAttack = isInAggroRange(x, y) && !hasLineOfSight(x, y, Game.hero.posX, Game.hero.posY, 0);
            if (Game.isHostile() && isAttacking()) {
                canAttack = Game.distanceBetween(Game.hero, this) < 120;
            }
        }
        // A forced target id skips every range test, and the result then depends only on
        // Game.cleared.
        if (attributes[31] > 0) {
            target3 = Game.findActorById(attributes[31]);
            if (!isAlerted()) {
                aiMode = 2;
            }
            aiMode = 2;
            return Game.cleared;
        }
        if (mainHit) {
            target3 = Game.mainPlayer;
            if (!isAlerted()) {
                aiMode = 2;
            }
            return Game.mainReady;
        }
        if (secondaryHit) {
            target3 = Game.secondaryPlayer;
            if (!isAlerted()) {
                aiMode = 2;
            }
            return Game.secondaryReady;
        }
        if (canAttack) {
            target3 = Game.hero;
            if (!isAlerted()) {
                aiMode = 2;
            }
            return Game.cleared;
        }
        // Nothing is in range. With no secondary player the hero stays the target; otherwise
        // target3 is cleared unless the level is cleared and aiMode is nonzero.
        if (!canAttack) {
            if (Game.secondaryPlayer == null) {
                target3 = Game.hero;
                return Game.cleared && aiMode != 0;
            }
            if (Game.cleared && aiMode != 0) {
                target3 = Game.hero;
                return true;
            }
            target3 = null;
            return false;
        }
        return false;
    }

    /**
     * Odd indexes give 0 and even indexes give 4.
     */
    public static int frameOffset(int index) {
        if ((index & 1) != 0) {
            return 0;
        }
        return 4;
    }

    /**
     * Moves one step of speed toward the target and returns true once it arrives. Assuming cos and
     * sin are scaled by 256, speed 1280 moves 5 units per call.
     */
    public final boolean moveToward(int targetX, int targetY, int speed) {
        if (posX == targetX && posY == targetY) {
            return true;
        }
        int angle = MathUtil.vectorAngle(targetX - posX, targetY - posY);
        velX = (speed * MathUtil.cos(angle)) >> 8;
        velY = (speed * MathUtil.sin(angle)) >> 8;
        posX += velX;
        posY += velY;
        // A type 8 actor with flag 16 in daytime drags the scene and scroll along with it.
        if (type == 8 && Game.isDaytime() && (flags & 16) != 0) {
            Creature.setSceneOffset(velX, velY);
            Game.scrollX += velX >> 8;
            Game.scrollY += velY >> 8;
        }
        // The velocities are cleared, so they hold the step only during this call.
        velX = 0;
        velY = 0;
        // The step snaps onto the target when both axes are within one step. For speed 1280 that
        // tolerance is 5 units, so the actor cannot overshoot and oscillate.
        int tol = speed >> 8;
        if (MathUtil.abs(((posX - targetX) >> 8)) <= tol && MathUtil.abs(((posY - targetY) >> 8)) <= tol) {
            posX = targetX;
            posY = targetY;
            return true;
        }
        return false;
    }

    /**
     * Copies up to 10 points of the waypoint chain into routePoints. Only column 0 marks use: -1
     * means empty or already taken.
     */
    private void buildRoute() {
        if (waypoint == null) {
            return;
        }
        if (routePoints == null) {
            routePoints = new int[10][2];
        }
        for (int i = 0; i < 10; i++) {
            routePoints[i][0] = -1;
        }
        currentWaypoint = waypoint;
        int startId = currentWaypoint.id;
        int i2 = 0;
        // walk the linked waypoints until the chain ends, loops back or the table is full
        while (true) {
            routePoints[i2][0] = currentWaypoint.x;
            routePoints[i2][1] = currentWaypoint.y;
            currentWaypoint = findUnitById(currentWaypoint.nextId);
            if (currentWaypoint == null || startId == currentWaypoint.id) {
                break;
            }
            i2++;
            if (i2 >= 10) {
                new StringBuffer().append("Max Way Point of this:").append(ownerId);
                break;
            }
        }
        // The waypoint left after the loop is the one that closed the cycle or the eleventh in the
        // chain, and it is recycled.
        if (currentWaypoint != null) {
            currentWaypoint.recycle();
            currentWaypoint = null;
        }
    }

    /**
     * Puts other on a random unused route point, facing the hero. Each point serves once per
     * buildRoute.
     */
    private void followRoute(Actor other) {
        int slot;
        if (waypoint == null || routePoints == null) {
            return;
        }
        if (other.isBlocking()) {
            return;
        }
        // Skips other only when it has left its home point (attributes 3 and 4) on both axes.
        if (other.posX != other.attributes[3] && other.posY != other.attributes[4]) {
            return;
        }
        boolean found = false;
        int idx = 0;
        while (true) {
            if (idx >= routePoints.length) {
                break;
            } else if (routePoints[idx][0] >= 0) {
                found = true;
                break;
            } else {
                idx++;
            }
        }
        // pick a random unused route point
        while (found) {
            slot = MathUtil.randomInt(0, routePoints.length);
            if (routePoints[slot][0] >= 0) {
                other.posX = routePoints[slot][0];
                other.posY = routePoints[slot][1];
                routePoints[slot][0] = -1;
                other.faceToward(Game.hero.posX, Game.hero.posY);
                return;
            }
        }
    }

    /**
     * Builds a 14-entry spawn record and creates a type 14 child, with the coordinates given in
     * whole units.
     */
    private Actor spawnChild(int x, int y) {
        short[] buf = new short[14];
        buf[1] = -1;
        buf[2] = (short) (x >> 8);
        buf[3] = (short) (y >> 8);
        buf[4] = 3;
        buf[5] = 12;
        buf[6] = 20;
        buf[7] = 2;
        buf[8] = 1;
        buf[9] = -1;
        buf[10] = 20;
        buf[11] = 0;
        buf[12] = -1;
        Actor child = createActor(14, buf);
        child.state = 19;
        child.owner2 = this;
        // attributes[9] ties the child to this spawner. Case 1 of updateBehavior3 counts children
        // by this value and by the wave number in attributes[10].
        child.attributes[9] = ownerId;
        return child;
    }

    /**
     * Spawner state machine. Case 0 sets up, case 1 runs waves, case 2 removes the spawner, and
     * cases 3 and 4 handle clearing actors around the hero. attributes[3] is the current wave and
     * attributes[0] the wave count.
     */
    private void updateBehavior3() {
        boolean inRange;
        switch (state) {
            case 0:
                leader = null;
                attributes[3] = 0;
                // Mode 4, where this spawner creates its own children, survives the reset; any
                // other mode becomes 0.
                if (attributes[5] != 4) {
                    attributes[5] = 0;
                }
                state = 1;
                if (attributes[4] >= 0) {
                    leader = Game.findActorById(attributes[4]);
                }
                if (attributes[10] == 1) {
                    Game.lockedView[0] = Game.viewBox[0] >> 8;
                    Game.lockedView[2] = Game.viewBox[0] >> 8;
                    Config.camOffset[0] = Game.viewBox[0] >> 8;
                    Config.camOffset[2] = Game.viewBox[2] >> 8;
                }
                if (attributes[13] > 0) {
                    waypoint = findUnitById(attributes[13]);
                    // The route is built only for waypoints whose kind is not 6.
                    if (waypoint.kind != 6) {
                        buildRoute();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // The trigger box depends on the situation. During a special animation the
                // secondary player can also trigger it if it is on screen; otherwise the hero's
                // bounds are used in daytime and boundsBox at other times.
                if (Game.hero.isSpecialAnim()) {
                    inRange = Game.boxesOverlap(Game.hero.bounds, bounds);
                    if (Game.secondaryPlayer != null && Game.secondaryPlayer.isInteractable() && Game.boxInside(Game.secondaryPlayer.bounds, Game.viewBox)) {
                        inRange |= Game.boxesOverlap(Game.secondaryPlayer.bounds, bounds);
                    }
                } else if (Game.isDaytime()) {
                    inRange = Game.boxesOverlap(Game.hero.bounds, bounds);
                } else {
                    inRange = Game.boxesOverlap(Game.hero.boundsBox, bounds);
                }
                if (inRange) {
                    // notBlocked becomes true when any live member of the current wave still
                    // exists. The next wave starts only when it stays false.
                    boolean notBlocked = false;
                    for (int idx = 0; idx < Game.actorCount; idx++) {
                        Actor spawner = Game.actors[idx];
                        if (spawner.type == 1 || spawner.type == 21 || spawner.type == 14) {
                            if (spawner.type == 1 || spawner.type == 21) {
                                // A type 1 or 21 actor belongs to the wave when attributes[14] is
                                // this owner, attributes[15] is the wave, and attributes[9] is
                                // positive.
                                if (spawner.attributes[14] != ownerId || spawner.attributes[15] != attributes[3] || spawner.attributes[9] <= 0) {
                                    continue;
                                }
                                followRoute(spawner);
                            } else if (spawner.type == 14) {
                                if (spawner.attributes[9] != ownerId || spawner.attributes[10] != attributes[3] || spawner.attributes[2] <= 0) {
                                    continue;
                                }
                                if (attributes[5] != 4) {
                                    followRoute(spawner);
                                }
                            }
                            notBlocked = true;
                            if ((spawner.flags & 16) != 0) {
                                spawner.flags &= -17;
                            }
                        }
                    }
                    if (attributes[5] == 0) {
                        if (!notBlocked) {
                            // attributes[11] is a delay between waves, measured by adding timeStep
                            // into attributes[12]. Zero or less advances at once.
                            if (attributes[11] > 0) {
                                attributes[12] += MathUtil.timeStep;
                                if (attributes[12] >= attributes[11]) {
                                    attributes[3]++;
                                    attributes[12] = 0;
                                    // The route is rebuilt so the next wave gets a fresh set of
                                    // unused points.
                                    buildRoute();
                                }
                            } else {
                                attributes[3]++;
                                buildRoute();
                            }
                        }
                    } else if (attributes[5] == 4 && !notBlocked && attributes[3] < attributes[0]) {
                        if (attributes[11] > 0) {
                            attributes[12] += MathUtil.timeStep;
                            if (attributes[12] >= attributes[11]) {
                                attributes[3]++;
                                attributes[12] = 0;
                                for (int i = 0; i < attributes[14]; i++) {
                                    // Each new child is stamped with the new wave number so case 1
                                    // can recognise it.
                                    spawnChild(waypoint.x, waypoint.y).attributes[10] = attributes[3];
                                }
                            }
                        } else {
                            attributes[3]++;
                            int j = 0;
                            while (j < attributes[14]) {
                                if (waypoint == null && attributes[13] != -1) {
                                    waypoint = findUnitById(attributes[13]);
                                }
                                if (waypoint != null) {
                                    spawnChild(waypoint.x, waypoint.y).attributes[10] = attributes[3];
                                }
                                j++;
                            }
                        }
                    }
                    // For example, with attributes[0] = 3 the spawner runs waves 0 to 2 and then
                    // removes itself.
                    if (attributes[3] >= attributes[0]) {
                        state = 2;
                        return;
                    }
                    return;
                }
                return;
            case 2:
                if (attributes[10] == 1) {
                    Game.lockView(Game.lockedView);
                    Config.camOffset[0] = 0;
                    Config.camOffset[1] = 0;
                    Config.camOffset[2] = Game.savedBox[2];
                    Config.camOffset[3] = Game.savedBox[3];
                }
                // The spawner is removed right after the camera is restored.
                routePoints = null;
                markRemoved();
                return;
            case 3:
                state = 4;
                attributes[8] = 0;
                attributes[9] = 1;
                return;
            case 4:
                // Only runs while the hero overlaps this box. attributes[7] selects a side: 0
                // means actors at or right of the hero, 1 means actors at or left of the hero.
                if (Game.boxesOverlap(Game.hero.boundsBox, bounds)) {
                    int cleared = 0;
                    attributes[9] = 1;
                    boolean allClear = true;
                    for (int i2 = 0; i2 < Game.actorCount; i2++) {
                        Actor target4 = Game.actors[i2];
                        if (target4.type == 1) {
                            if (target4.type == 1) {
                                if (target4.attributes[14] != ownerId || target4.attributes[9] <= 0) {
                                    continue;
                                }
                                followRoute(target4);
                            }
                            allClear = false;
                            if (attributes[7] == 0) {
                                if (target4.posX < Game.hero.posX) {
                                    continue;
                                }
                                target4.flags |= 4;
                                if ((target4.flags & 16) != 0) {
                                    // Actors already marked with flag 16 are parked 40 units past
                                    // the matching view edge.
                                    target4.posX = Game.viewBox[2] + 10240;
                                }
                            } else if (attributes[7] == 1) {
                                if (target4.posX > Game.hero.posX) {
                                    continue;
                                }
                                target4.flags |= 4;
                                if ((target4.flags & 16) != 0) {
                                    target4.posX = Game.viewBox[0] - 10240;
                                }
                            }
                            if (attributes[8] == 0) {
                                attributes[6] = 120;
                            }
                            attributes[8] = 1;
                            if ((target4.flags & 32) != 0) {
                                target4.flags &= -33;
                            }
                            // Off-screen or parked actors are removed once the countdown in
                            // attributes[6] reaches 0, at most 6 per call. Until then they are
                            // parked with flag 16. Any visible actor sets attributes[9] to 0,
                            // which stops the countdown from restarting.
                            if ((!Game.boxesOverlap(target4.bounds, Game.viewBox) || (target4.flags & 16) != 0) && target4.attributes[32] != 1) {
                                if (attributes[6] <= 0 && cleared < 6) {
                                    cleared++;
                                    if ((target4.flags & 16) != 0) {
                                        target4.flags &= -17;
                                    }
                                    target4.markDone();
                                } else {
                                    target4.flags |= 16;
                                }
                            } else {
                                attributes[9] = 0;
                            }
                        }
                    }
                    if (allClear) {
                        state = 2;
                        return;
                    }
                    if (attributes[9] == 1 && attributes[8] == 1 && attributes[6] <= 0) {
                        attributes[6] = 120;
                    }
                    if (attributes[6] > 0) {
                        // The countdown drops 2 per call. Moving away from the chosen side adds 2
                        // back, which holds it steady, and moving toward it takes 1 more.
                        attributes[6] -= 2;
                    }
                    if (attributes[8] == 1) {
                        if (attributes[7] == 0) {
                            if (Game.hero.velX < 0) {
                                attributes[6] += 2;
                            } else if (Game.hero.velX > 0) {
                                attributes[6]--;
                            }
                        } else if (attributes[7] == 1 && Game.hero.velX > 0) {
                            if (Game.hero.velX > 0) {
                                attributes[6] += 2;
                            } else if (Game.hero.velX < 0) {
                                attributes[6]--;
                            }
                        }
                    }
                    if (attributes[6] < 0) {
                        attributes[6] = 0;
                    } else if (attributes[6] > 120) {
                        attributes[6] = 120;
                    }
                    // Picks one of frames 44 to 46. For example, 79 gives step 1, and 120 gives 3,
                    // which is capped to 2.
                    int step = attributes[6] / 40;
                    if (step > 2) {
                        step = 2;
                    }
                    playAnim(step + 44, -1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * True only while the hero's block timer runs and its linked actor is type 15 with
     * attributes[0] 21 and attributes[2] at most 9.
     */
    static boolean isTargetInRange() {
        if (Game.hero.blockTimer <= 0 || Game.hero.linkedActor == null || Game.hero.linkedActor.type != 15 || Game.hero.linkedActor.attributes[0] != 21 || Game.hero.linkedActor.attributes[2] > 9) {
            return false;
        }
        return true;
    }

    private void updateCombat2() {
        // enabled3 is static and rewritten on every call. It is true when the hero's linked actor
        // overlaps the hero by more than half the hero's width; with a width of 40 an overlap of
        // 25 qualifies.
        boolean farFromTarget = false;
        if (!(Game.hero.linkedActor == null || !Game.boxesOverlap(Game.hero.linkedActor.bounds, Game.hero.bounds))) {
            int half = (Game.hero.bounds[2] - Game.hero.bounds[0]) >> 1;
            int farX;
            if (Game.hero.linkedActor.bounds[2] > Game.hero.bounds[2]) {
                farX = Game.hero.bounds[2] - Game.hero.linkedActor.bounds[0];
            } else {
                farX = Game.hero.linkedActor.bounds[2] - Game.hero.bounds[0];
            }
            if (farX > half) {
                farFromTarget = true;
            }
        }
        enabled3 = farFromTarget;
        switch (state) {
            case 0:
                // attributes[2] is the wait at a waypoint. When it runs out, the actor moves to
                // the next waypoint, starting from attributes[1] when none is set.
                attributes[2]--;
                if (attributes[2] <= 0) {
                    attributes[2] = 0;
                    if (Game.gamePhase == 5) {
                        state = 5;
                    } else {
                        state = 1;
                    }
                    if (waypoint == null) {
                        waypoint = findUnitById(attributes[1]);
                        return;
                    } else {
                        waypoint = findUnitById(waypoint.nextId);
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                setFacing(0);
                if (Game.boxesOverlap(Game.hero.boundsBox, boundsBox) && Game.hero.state != 12 && Game.hero.blockTimer > 0 && enabled3) {
                    Game.uiFlags[5] = 1;
                    state = 2;
                    Game.playCue(9);
                    Game.refreshHud();
                }
                // Patrols at 1280, which is 5 units per call, and takes the next wait time from
                // the waypoint it reaches.
                if (waypoint != null && !moveToward(waypoint.x, waypoint.y, 1280)) {
                    return;
                }
                if (waypoint != null) {
                    attributes[2] = waypoint.waitTicks;
                }
                state = 0;
                return;
            case 2:
                aiMode = 2;
                if (Game.gamePhase == 5) {
                    // Hits the hero on 4 of every 17 ticks, assuming frameTick is not negative.
                    // Effects are shifted 30 units left when the hero is on the left.
                    if (Config.blinking && MathUtil.frameTick % 17 >= 0 && MathUtil.frameTick % 17 <= 3) {
                        Game.hero.onHit(Game.hero, 5, 0, 0, 0);
                        if (Game.hero.posX < posX) {
                            Game.spawnEffect(Game.hero.posX - 7680, Game.hero.posY, 6, 11);
                            Game.spawnEffect(posX - 7680, posY, 6, 11);
                        } else {
                            Game.spawnEffect(Game.hero.posX, Game.hero.posY, 6, 11);
                            Game.spawnEffect(posX, posY, 6, 11);
                        }
                    }
                    if (!Config.blinking) {
                        state = 6;
                    }
                }
                Actor other = Game.findActorById(attributes[3]);
                if (other == null) {
                    return;
                }
                other.clearFlags();
                return;
            case 4:
                Actor other2 = Game.findActorById(attributes[1]);
                if (other2 == null) {
                    return;
                }
                if (Game.gamePhase == 5) {
                    if (other2.state != 2 && other2.state != 0 && other2.state != 6) {
                        velX = 1280;
                        posX = other2.posX;
                    } else {
                        velX = 0;
                    }
                    refreshBounds();
                }
                // frameMap has 13 entries, so angleOf plus 15, divided by 30, must stay within 0
                // to 12.
                playAnim(frameMap[(MathUtil.angleOf(MathUtil.vectorAngle(other2.posX - posX, other2.posY - posY)) + 15) / 30], 1);
                return;
            case 5:
                setFacing(0);
                if (Game.boxesOverlap(Game.hero.boundsBox, boundsBox) && Game.hero.state != 12) {
                    if (Game.hero.blockTimer <= 0 || !enabled3) {
                        state = 6;
                    } else {
                        state = 2;
                        Game.playCue(9);
                        Game.refreshHud();
                    }
                }
                if (waypoint != null && !moveToward(waypoint.x, waypoint.y, 1280)) {
                    return;
                }
                if (waypoint != null) {
                    attributes[2] = waypoint.waitTicks;
                }
                state = 0;
                return;
            case 6:
                // Paces within 70 units of the hero, stopping and turning when it passes either
                // edge.
                int minX = Game.hero.posX - 17920;
                int maxX = Game.hero.posX + 17920;
                velX = isLeftFacing() ? -1280 : 1280;
                if (velX <= 0 || posX <= maxX) {
                    if (velX == 0 || (velX < 0 && posX < minX)) {
                        setSpriteFlip(false);
                        velX = 0;
                    }
                } else {
                    setSpriteFlip(true);
                    velX = 0;
                }
                refreshBounds();
                setFacing(0);
                if (Game.boxesOverlap(Game.hero.boundsBox, boundsBox) && Game.hero.state != 12 && Game.hero.blockTimer > 0 && enabled3) {
                    state = 2;
                    Game.playCue(9);
                    Game.refreshHud();
                }
                if (Config.blinking && posX < Game.hero.posX) {
                    state = 5;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Maps frames 0 to 13 onto 0 to 6, so frames 7 to 13 give the same index as 0 to 6. Any other
     * value gives 0.
     */
    public static final int toFrameIndex(int frame) {
        switch (frame) {
            case 0:
            case 7:
                return 0;
            case 1:
            case 8:
                return 1;
            case 2:
            case 9:
                return 2;
            case 3:
            case 10:
                return 3;
            case 4:
            case 11:
                return 4;
            case 5:
            case 12:
                return 5;
            case 6:
            case 13:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * target must not be null. target.attributes[3] picks an allowed sector on a scale where 64 is
     * a quarter turn. Sector 2 allows 64 and below or 192 and above; unknown sector codes allow
     * every angle.
     */
    public final boolean isAngleAllowed(int angle) {
        switch (target.attributes[3]) {
            case 0:
                if (angle > MathUtil.maxAngle) {
                    return false;
                }
                if (angle < 0) {
                    return false;
                }
                break;
            case 1:
                if (angle < 64) {
                    return false;
                }
                if (angle > 192) {
                    return false;
                }
                break;
            case 2:
                if (angle > 64 && angle < 192) {
                    return false;
                }
                break;
            case 3:
                if (angle > MathUtil.maxAngle) {
                    return false;
                }
                if (angle < 128) {
                    return false;
                }
                break;
            case 4:
                if (angle < 0) {
                    return false;
                }
                if (angle > 128) {
                    return false;
                }
                break;
            case 5:
                if (angle > 234) {
                    return false;
                }
                if (angle < 149) {
                    return false;
                }
                break;
            case 6:
                if (angle < 32) {
                    return false;
                }
                if (angle > 85) {
                    return false;
                }
                break;
        }
        return true;
    }

    public final void steerTo(Actor other, int angle) {
        int offset;
        if (angle <= 64 || angle >= 192) {
            setSpriteFlip(false);
            other.setSpriteFlip(false);
        } else {
            setSpriteFlip(true);
            other.setSpriteFlip(true);
        }
        int dirIndex = 0;
        if (angle >= 192 && angle <= MathUtil.maxAngle) {
            // Turns the angle into a direction index. For example, 0 gives 3, 64 gives 6, 128
            // gives 3, and 200 gives 0.
            dirIndex = (angle + 10 - 192) / 21;
        } else if (angle >= 128 && angle <= 192) {
            dirIndex = (192 - (angle - 10)) / 21;
        } else if (angle >= 0 && angle <= 64) {
            dirIndex = (angle + 10 + 64) / 21;
        } else if (angle >= 64 && angle <= 128) {
            dirIndex = (192 - (angle - 10)) / 21;
        }
        // Offset 7 selects the second set of 7 frames, matching toFrameIndex.
        if (attributes[4] == 1) {
            offset = 7;
        } else {
            offset = 0;
        }
        playAnim(offset + dirIndex, -1);
    }

    /**
     * Snaps the hero onto this actor and locks the camera. The hero's owner and target still point
     * at this actor after kill.
     */
    public final void selectTarget() {
        Game.hero.posX = posX;
        Game.hero.posY = posY;
        Game.hero.velX = 0;
        Game.hero.velY = 0;
        Game.hero.owner = this;
        Game.hero.target = this;
        Game.hero.layer2 = layer2;
        Game.hero.setSpriteFlip(false);
        Config.cameraLocked = true;
        kill();
    }

    /**
     * Undoes selectTarget: stops the hero, clears its links and unlocks the camera.
     */
    public static void clearSelection() {
        Game.hero.velX = 0;
        Game.hero.velY = 0;
        Game.hero.setMode(1);
        Game.hero.owner = null;
        Game.hero.target = null;
        Config.cameraLocked = false;
    }
}
