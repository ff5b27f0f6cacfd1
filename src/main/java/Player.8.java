final class Player extends Actor {

    /** Movement limits checked by rightIsCleanFlag, in pixels: left, top, right, bottom. */
    public static int[] bounds = new int[4];

    Actor partner;

    Actor[] sensors = new Actor[sensorCapacity];

    boolean inkFrozen = false;
    boolean neverTick = true;
    boolean subLoaded = false;

    /** Vertical nudge applied while walking: 0 = none, 1 = upwards, 2 = downwards. */
    private int hitCounter = 0;
    int mode = -1;
    /** Direction taken last: 1 = up, 2 = left, 3 = down, 4 = right. */
    public int heading = 0;

    static int[] sharedTable;

    /** Step of the running scene handled by continueScene. */
    int sceneStep;

    static boolean tickInputEnabled;
    public boolean eventTriggered = false;

    private int lastInputX = 0;
    private int lastInputY = 0;

    public static Actor leader;

    /** Moves the actor by its velocity, one axis at a time, unless the gate blocks the way. */
    private void move() {
        int x = this.posX;
        int y = this.posY;
        boolean blocked;
        // The gate test uses the hitbox shifted by the full velocity. Any overlap cancels the
        // entire move, and only then is animation 2 set.
        if (World.gate != null && (this.velX != 0 || this.velY != 0)) {
            World.gate.computeHitBox(1);
            World.hero.computeHitBox(1);
            if (World.rectsOverlap(this.hitBox[0] + this.velX, this.hitBox[1] + this.velY,
                    this.hitBox[2] + this.velX, this.hitBox[3] + this.velY, World.gate.hitBox[0],
                    World.gate.hitBox[1], World.gate.hitBox[2], World.gate.hitBox[3])) {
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
            setMainAnim(2, -1);
            return;
        }
        // The X axis is applied before Y, and each step recomputes tiles. A move that is blocked
        // on X can still proceed on Y.
        if (this.velX != 0 || this.subVelX != 0) {
            stepAxis(x, y, this.velX, 0, this.subVelX, 0, true);
        }
        if (this.velY != 0 || this.subVelY != 0) {
            stepAxis(x, y, 0, this.velY, 0, this.subVelY, false);
        }
    }

    private void stepAxis(int x, int y, int dx, int dy, int subDx, int subDy, boolean horizontal) {
        int tileType = currentTile();
        applyMotion(subDx, subDy, dx, dy);
        updateHitBox();
        anchor.set(renderX, renderY);
        probeTiles();
        boolean snapped = false;
        if (action != 2 && action != 12) {
            if (action == 5 || action == 80) {
                // Positions are fixed point with 8 fractional bits, and tiles are 20 pixels wide.
                // For example, posX 0x1E00 is 30 pixels, which gives column 1.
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
                // The second test (>= 10) is already covered by >= 8, so this condition is tile 1
                // or any code of 8 and above on the tile ahead.
                if (World.tileAt(col + stepX, row + stepY) == 1 || World.tileAt(col + stepX, row + stepY) >= 8
                        || World.tileAt(col + stepX, row + stepY) >= 10) {
                    // snap onto the centre of the current tile
                    x = col * 20 + 10 << 8;
                    y = row * 20 + 10 << 8;
                    // Tile pairs 4/5, 6/7, 17/18 and 19/20 handle moving along one axis. Entering
                    // through the open side (up for 4 and 17, down for 5 and 18, left for 6 and
                    // 19, right for 7 and 20) stops motion and calls setState(1). Moving across
                    // the other axis stops motion and switches to action 6 with animation 41.
                    switch (tileType) {
                        case 4:
                        case 5:
                            if (dy < 0 && tileType == 4) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setMainAnim(7, 1);
                                heading = 1;
                                setState(1);
                                break;
                            }
                            if (dy > 0 && tileType == 5) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setMainAnim(7, 1);
                                heading = 3;
                                setState(1);
                                break;
                            }
                            if (dx != 0) {
                                if (dx < 0) {
                                    heading = 2;
                                } else if (dx > 0) {
                                    heading = 4;
                                }
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setMainAnim(41, 1);
                                action = 6;
                                data[4] = -1;
                            }
                            break;
                        case 6:
                        case 7:
                            if (dx < 0 && tileType == 6) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setMainAnim(7, 1);
                                heading = 2;
                                setState(1);
                                break;
                            }
                            if (dx > 0 && tileType == 7) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setMainAnim(7, 1);
                                heading = 4;
                                setState(1);
                                break;
                            }
                            if (dy != 0) {
                                if (dy < 0) {
                                    heading = 1;
                                } else if (dy > 0) {
                                    heading = 3;
                                }
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setMainAnim(41, 1);
                                action = 6;
                                data[4] = -1;
                            }
                            break;
                        case 17:
                        case 18:
                            if (dy < 0 && tileType == 17) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setMainAnim(7, 1);
                                heading = 1;
                                setState(1);
                                break;
                            }
                            if (dy > 0 && tileType == 18) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setMainAnim(7, 1);
                                heading = 3;
                                setState(1);
                                break;
                            }
                            if (dx != 0) {
                                if (dx < 0) {
                                    heading = 2;
                                } else if (dx > 0) {
                                    heading = 4;
                                }
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setMainAnim(41, 1);
                                action = 6;
                                data[4] = -1;
                            }
                            break;
                        case 19:
                        case 20:
                            if (dx < 0 && tileType == 19) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setMainAnim(7, 1);
                                heading = 2;
                                setState(1);
                                break;
                            }
                            if (dx > 0 && tileType == 20) {
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setMainAnim(7, 1);
                                heading = 4;
                                setState(1);
                                break;
                            }
                            if (dy != 0) {
                                if (dy < 0) {
                                    heading = 1;
                                } else if (dy > 0) {
                                    heading = 3;
                                }
                                dx = 0;
                                dy = 0;
                                subDx = 0;
                                subDy = 0;
                                setMainAnim(41, 1);
                                action = 6;
                                data[4] = -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Tile codes 2 and 3, and any code of 8 or above, on the tile ahead allow a
                // diagonal slide onto a neighbouring tile coded 9 or 10. Only vertical steps
                // (stepY of -1 or 1) start a slide.
                if (World.tileAt(col + stepX, row + stepY) == 3 || World.tileAt(col + stepX, row + stepY) == 2
                        || World.tileAt(col + stepX, row + stepY) >= 8
                        || World.tileAt(col + stepX, row + stepY) >= 10) {
                    // Tiles 6 and 19 look for code 10 to the left or below. Tiles 7 and 20 look
                    // for code 9 above or to the right. Any other tile type never slides.
                    if (tileType != 6 && tileType != 19) {
                        if (tileType == 7 || tileType == 20) {
                            if (stepY == -1 && World.tileAt(col, row - 1) == 9) {
                                slideToTile(-1, -1, x, y, col, row);
                                return;
                            }
                            if (stepY == 1 && World.tileAt(col + 1, row) == 9) {
                                slideToTile(1, 1, x, y, col, row);
                                return;
                            }
                        }
                    } else {
                        if (stepY == -1 && World.tileAt(col - 1, row) == 10) {
                            slideToTile(-1, -1, x, y, col, row);
                            return;
                        }
                        if (stepY == 1 && World.tileAt(col, row + 1) == 10) {
                            slideToTile(1, 1, x, y, col, row);
                            return;
                        }
                    }
                }
            }
        } else {
            // Actions 2 and 12 skip the tile checks above. In their place, a hole, an exit or a
            // special exit snaps the actor to the tile centre and zeroes this step's motion.
            boolean overHole = Actor.isHoleTile(collisionOptions[8]);
            if (atSpecialExit() || atExit() || overHole) {
                // Key releases come before the state change, so held input does not carry into the
                // new action.
                World.releaseKeys(16350);
                int col = (this.posX >> 8) / 20;
                int row = (this.posY >> 8) / 20;
                x = col * 20 + 10 << 8;
                y = row * 20 + 10 << 8;
                dx = 0;
                subDx = 0;
                dy = 0;
                subDy = 0;
                if (overHole) {
                    setMainAnim(167, 1);
                    action = 52;
                    this.velX = 0;
                    this.velY = 0;
                    this.subVelX = 0;
                    this.subVelY = 0;
                    // A hole snaps to the tile's top-left corner rather than its centre, unlike
                    // the exits.
                    x = col * 20 << 8;
                    y = row * 20 << 8;
                } else if (atSpecialExit()) {
                    setMainAnim(3, 1);
                    action = 79;
                    heading = 0;
                    snapped = true;
                } else {
                    setMainAnim(3, 1);
                    action = 4;
                    heading = 0;
                    snapped = true;
                }
            }
        }
        // Each side is checked against bounds and its neighbouring tile codes after any snap. A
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
        // The vertical nudge set up by setGround applies only on horizontal steps that did not
        // snap to an exit. 1280 is 5 pixels in fixed point.
        if (horizontal && !snapped) {
            if (hitCounter == 1) {
                if (!isDankTile(World.tileAt(col, row - 1))) {
                    dy = -1280;
                    nudged = true;
                }
            } else {
                if (hitCounter == 2 && !isDankTile(World.tileAt(col, row + 1))) {
                    dy = 1280;
                    nudged = true;
                }
            }
        }
        if (horizontal) {
            this.velX = dx;
            this.subVelX = subDx;
        }
        // A horizontal step writes velY only when it nudged a still actor or snapped. This way a
        // running vertical speed is not overwritten.
        if (!horizontal || nudged && this.velY == 0 || snapped) {
            this.velY = dy;
            this.subVelY = subDy;
        }
        this.posX = x;
        this.posY = y;
        // Tiles are probed again when vertical motion ended, so collision data matches the final
        // position.
        if (this.velY == 0) {
            probeTiles();
        }
    }

    /** Starts a slide towards the centre of the neighbouring tile (state 14). */
    private void slideToTile(int stepX, int stepY, int x, int y, int col, int row) {
        // data[7] and data[8] hold the target tile centre in fixed point, which the sliding state
        // (action 14) uses.
        data[7] = (col + stepX) * 20 + 10 << 8;
        data[8] = (row + stepY) * 20 + 10 << 8;
        // Velocity is a tenth of the distance to the target, so the slide covers it in about 10
        // ticks. data[9] starts at 0 for the sliding state to count. Integer division can leave a
        // small remainder short of the target.
        this.velX = (data[7] - x) / 10;
        this.velY = (data[8] - y) / 10;
        this.posX = x;
        this.posY = y;
        data[9] = 0;
        action = 14;
    }

    /** Starts climbing in the given direction when the tiles ahead allow it. */
    private boolean tryClimb(int direction) {
        int col = (posX >> 8) / 20;
        int row = (posY >> 8) / 20;
        int nearX = 0;
        int nearY = 0;
        int farX = 0;
        int farY = 0;
        // Default climb animation 28 is used for left and right; up uses 29 and down uses 30. An
        // unknown direction keeps all offsets at 0, so it only succeeds if the actor's own tile is
        // 3.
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
        // Climbing needs tile code 3 directly next to the actor and a walkable tile three tiles
        // out. The two tiles in between are not checked.
        if (World.tileAt(col + nearX, row + nearY) == 3 && Actor.isWalkable(World.tileAt(col + farX, row + farY))) {
            if (direction == 4) {
                setFacing(false);
            } else if (direction == 2) {
                setFacing(true);
            }
            setMainAnim(anim, 1);
            heading = direction;
            return true;
        }
        return false;
    }

    /**
     * These are the codes treated as open by the nudge logic; rightIsCleanFlag uses the same list
     * minus 16. Any other code, including unknown ones, counts as closed.
     */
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
        setFacing(left);
        setGround(left);
        // The return value is an animation id: 319 during action 15, and 2 otherwise.
        if (action == 15) {
            return 319;
        }
        return 2;
    }

    /**
     * Picks the nudge direction when the tile ahead is open: hitCounter 2 means open above within
     * two tiles, at least as near as below, so the actor nudges down. Otherwise it is set to 1 and
     * nudges up. When nothing is open above or below, both distances are 3 and the result is 2.
     */
    private void setGround(boolean wallSide) {
        int checkX = (this.posX >> 8) / 20;
        int checkY = (this.posY >> 8) / 20;
        if (wallSide) {
            // Facing left measures from 10 pixels left of the centre, so the column reflects the
            // leading edge.
            checkX = ((this.posX >> 8) - 10) / 20;
        }
        int step = 1;
        // With a shield, or while the hero is in action 76, the tile checked is three tiles ahead
        // instead of one.
        if (World.hasShield() || World.hero.action == 76) {step = 3;}
        int tile = wallSide ? World.tileAt(checkX - step, checkY) : World.tileAt(checkX + step, checkY);
        // An existing nudge is kept until the tile ahead stops being open.
        if (this.hitCounter == 0 && isDankTile(tile)) {
            // distance to the nearest open tile above and below (3 = none within two tiles)
            int upDist = 3;
            for (int i = 1; i <= 2; i++) {if (isDankTile(World.tileAt(checkX, checkY - i))) {upDist = i; break;}}
            int downDist = 3;
            if (this.hitCounter == 0) {for (int i = 1; i <= 2; i++) {if (isDankTile(World.tileAt(checkX, checkY + i))) {downDist = i; break;}}}
            if (upDist <= downDist) {
                this.hitCounter = 2;
                return;
            }
            if (upDist > downDist) {
                this.hitCounter = 1;
            }
            return;
        }
        // The nudge is cleared only when the tile ahead is closed.
        if (!isDankTile(tile)) {
            this.hitCounter = 0;
        }
    }

    /** Checks the given side (0 left, 1 up, 2 right, 3 down) against the bounds and the neighbouring tile codes. */
    final boolean rightIsCleanFlag(int tool) {
        switch (tool) {
        case 0:
            // Bounds are in whole pixels, so the fixed-point hitbox is shifted down by 8 bits
            // first. Reaching the bound counts as blocked.
            if (this.hitBox[0] >> 8 <= bounds[0]) {
                return false;
            }
            break;
        case 1:
            // The upper bound is checked against hitBoxAlt, while the other sides use hitBox.
            if (this.hitBoxAlt[1] >> 8 <= bounds[1]) {
                return false;
            }
            break;
        case 2:
            if (this.hitBox[2] >> 8 >= bounds[2]) {
                return false;
            }
            break;
        case 3:
            if (this.hitBox[3] >> 8 >= bounds[3]) {
                return false;
            }
            break;
        default:
            break;
        }
        // Up and down need three probe slots clear (1, 4, 5 and 3, 6, 7). Left and right check
        // only the slot whose index equals the side number.
        if (tool == 1) {
            if (this.collisionOptions[1] != 0
                && this.collisionOptions[1] != 2
                && this.collisionOptions[1] != 3
                && this.collisionOptions[1] != 12
                && this.collisionOptions[1] != 13
                && this.collisionOptions[1] != 22
                && this.collisionOptions[1] != 21
                && this.collisionOptions[1] != 24
                && this.collisionOptions[1] != 23
                && this.collisionOptions[4] != 0
                && this.collisionOptions[4] != 2
                && this.collisionOptions[4] != 3
                && this.collisionOptions[4] != 12
                && this.collisionOptions[4] != 13
                && this.collisionOptions[4] != 22
                && this.collisionOptions[4] != 21
                && this.collisionOptions[4] != 24
                && this.collisionOptions[4] != 23
                && this.collisionOptions[5] != 0
                && this.collisionOptions[5] != 2
                && this.collisionOptions[5] != 3
                && this.collisionOptions[5] != 12
                && this.collisionOptions[5] != 13
                && this.collisionOptions[5] != 22
                && this.collisionOptions[5] != 21
                && this.collisionOptions[5] != 24
                && this.collisionOptions[5] != 23) {
                return true;
            }
            return false;
        }
        if (tool == 3) {
            if (this.collisionOptions[3] != 0
                && this.collisionOptions[3] != 2
                && this.collisionOptions[3] != 3
                && this.collisionOptions[3] != 12
                && this.collisionOptions[3] != 13
                && this.collisionOptions[3] != 22
                && this.collisionOptions[3] != 21
                && this.collisionOptions[3] != 24
                && this.collisionOptions[3] != 23
                && this.collisionOptions[6] != 0
                && this.collisionOptions[6] != 2
                && this.collisionOptions[6] != 3
                && this.collisionOptions[6] != 12
                && this.collisionOptions[6] != 13
                && this.collisionOptions[6] != 22
                && this.collisionOptions[6] != 21
                && this.collisionOptions[6] != 24
                && this.collisionOptions[6] != 23
                && this.collisionOptions[7] != 0
                && this.collisionOptions[7] != 2
                && this.collisionOptions[7] != 3
                && this.collisionOptions[7] != 12
                && this.collisionOptions[7] != 13
                && this.collisionOptions[7] != 22
                && this.collisionOptions[7] != 21
                && this.collisionOptions[7] != 24
                && this.collisionOptions[7] != 23) {
                return true;
            }
            return false;
        }
        if (this.collisionOptions[tool] != 0
            && this.collisionOptions[tool] != 2
            && this.collisionOptions[tool] != 3
            && this.collisionOptions[tool] != 12
            && this.collisionOptions[tool] != 13
            && this.collisionOptions[tool] != 22
            && this.collisionOptions[tool] != 21
            && this.collisionOptions[tool] != 24
            && this.collisionOptions[tool] != 23) {
            return true;
        }
        return false;
    }

    private void continueScene() {
        switch (this.sceneStep) {
            case 0:
                return;
            case 1:
                World.spawnActor(World.spawnPoint[2] - 0x2800, this.posY - 0x1400, 51, 1);
                World.spawnActor(World.spawnPoint[0] + 0x9600, this.posY + 0xA00, 51, 1);
                World.spawnActor(World.spawnPoint[0] + 0x5000, this.posY - 0x1400, 51, 1);
                this.sceneStep = 0;
                return;
            case 2:
                // Step 2 waits until World.hitCount reaches 8 and then moves to step 3.
                World.tickCounters();
                if (World.hitCount < 8) {
                    break;
                }
                this.sceneStep = 3;
                return;
            case 3:
                World.hitCount = 0;
                // Step 3 counts shakeTimer down once per call and acts only when it reaches 0. It
                // then resets the timer to 20 for the next time.
                int timer = World.shakeTimer - 1;
                World.shakeTimer = timer;
                if (timer <= 0) {
                    for (int m = 0; m < World.actorCount; m++) {
                        if (World.actors[m].kind == 1
                            && (World.isNear(World.actors[m].hitBoxAlt, World.spawnPoint) || World.isInRange(World.actors[m].hitBoxAlt, World.spawnPoint))
                            && World.actors[m].action != 24
                            && World.actors[m].action != 39
                            && World.actors[m].action != 22
                            && World.actors[m].action != 23
                            && World.actors[m].action != 46
                            && World.actors[m].action != 12) {
                            World.actors[m].data[9] = 0;
                            World.actors[m].action = 24;
                        }
                        if (World.actors[m].kind == 15 && World.actors[m].data[0] == 16 && World.actors[m].data[2] == 25
                            && (World.isNear(World.actors[m].hitBoxAlt, World.spawnPoint)
                                || World.isInRange(World.actors[m].hitBoxAlt, World.spawnPoint))) {
                            World.actors[m].setMainAnim(28, 1);
                            World.actors[m].data[2] = 28;
                            // A linked id of 0 or less returns at once. The remaining actors are
                            // left for a later call while shakeTimer has already passed 0, and
                            // sceneStep stays 3.
                            if (World.actors[m].data[5] <= 0) {
                                return;
                            }
                            Actor linked;
                            if ((linked = World.findActor(World.actors[m].data[5])) != null) {
                                Actor target;
                                if (linked.kind == 15 && linked.data[2] == 26
                                    && (target = World.findActor(linked.data[5])) != null && target.kind == 1) {
                                    target.data[47] = 1;
                                    if (Actor.alertFlag) {
                                        Actor.alertFlag = false;
                                    }
                                    target.onWake();
                                }
                                linked.despawn();
                            }
                        }
                    }
                    World.hitCount = 0;
                    World.shakeTimer = 20;
                    this.sceneStep = 0;
                    // Returns to the action saved by startHit; action 16 is never saved there.
                    this.setState(this.savedAction);
                }
                break;
            default:
                break;
        }
    }

    /** True when input ticks pass through to the level. */
    final boolean shouldTickInput() {
        return tickInputEnabled && !World.isPaused()
            && !Actor.isCutscene()
            && World.hero.action != 76
            && !World.cutscene
            && World.hero.action != 30
            && World.hero.action != 55
            && World.hero.action != 56
            && World.hero.action != 57
            && World.hero.action != 78
            && World.hero.action != 53
            && World.hero.action != 58
            && World.hero.action != 32
            && World.hero.action != 33
            && (World.hero.grabTarget == null || ((Actor) World.hero.grabTarget).kind != 23);
    }

    private void startHit(int actionId) {
        // A hit needs input ticking and hero.data[21] of at least 10. The later check at the
        // bottom repeats this and always passes.
        if (!tickInputEnabled || World.hero.data[21] < 10) return;
        if (!this.neverTick) return;
        this.velY = this.velX = 0;
        // action 16 is not remembered as the one to return to
        if (actionId != 0x10) this.savedAction = actionId;
        // Action 0x22 (34) starts the event scene only when mode is not 0. Without a partner
        // sceneStep becomes 0, so continueScene does nothing.
        if (actionId == 0x22) {
            if (mode != 0) {
                this.eventTriggered = true;
                Screen.setMode(4);
                World.playJingle(7);
                if (this.partner == null) {
                    this.sceneStep = 0;
                } else {
                    this.sceneStep = 3;
                }
                this.action = 16;
            }
            return;
        }
        if (tickInputEnabled && World.hero.data[21] >= 10) {
            this.setState(16);
            this.sceneStep = 1;
            World.playSfx(8);
            World.spawnActor(World.spawnPoint[0] - 0x10400, this.posY, 51, 0);
            // Spending the hit resets hero.data[21] to 0, so the next hit needs it to build back
            // up to 10.
            World.hero.data[21] = 0;
        }
    }

    /** Reads the held direction keys into lastInputX / lastInputY. */
    private void sampleInput() {
        // Opposite keys cancel out. Each axis ends as -7, 0 or 7.
        this.lastInputY = (this.lastInputX = 0);
        if (World.isPressed(4242) /*LEFT*/) {
            this.lastInputX -= 7;
        }
        if (World.isPressed(8776) /*RIGHT*/) {
            this.lastInputX += 7;
        }
        if (World.isPressed(1038) /*UP*/) {
            this.lastInputY -= 7;
        }
        if (World.isPressed(2944) /*DOWN*/) {
            this.lastInputY += 7;
        }
    }
}
