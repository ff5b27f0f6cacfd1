class Actor {
    private Actor target3;
    static int counter = 0;
    static int aiMode = 0;

    private static int waitTimer = 30;

    public static Actor[] pool = new Actor[500];
    public static int slotCount = 0;
    int state;
    int type;
    int posX;
    int posY;
    int health;
    private int delayTicks;
    int velX;
    int velY;
    int flags;
    int[] attributes;
    int[] bounds;
    int[] hitBox;
    int[] boundsBox;
    int[] attackBox;
    int layer2;
    private static boolean flashing = false;
    Actor owner;
    Actor target;
    private static boolean ambient = false;

    private static short[] samples = new short[200];

    static int GUARD_POS = 0;

    static boolean ACTORS_ADDED = true;
    static boolean MID_EMPTY = false;

    Waypoint waypoint;
    public static int[] animTable;
    public static int[] angleTable;

    boolean aiming = false;

    /**
     * Moves the player onto this actor and puts the player into state 9, then
     * sets up the placement path. Does nothing if the player is already in state 9.
     */
    private void setupPlacement() {
        // State 9 is set just below, so repeat calls do nothing until the player leaves state 9.
        if (Game.player.state != 9) {
            Game.player.posX = posX;
            Game.player.posY = posY;
            ((Actor) Game.player).velX = 0;
            Game.player.velY = 0;
            Game.player.state = 9;
            Game.player.target = this;
            if (attributes[2] == 2) {
                setAction(5, -1);
                setDirtyFlag(1);
                // Positions are in 1/256 units. 30720 is 120 << 8 and 40960 is 160 << 8, so the
                // path starts 120 in from the room's left edge at its bottom and aims 160 above
                // that.
                posX = Game.roomBounds[0] + 30720;
                posY = Game.roomBounds[3];
                /* Set up the path. */
                attributes[6] = posX;
                attributes[7] = posY - 40960;
                // In this branch attributes[8] and [9] hold the path extents, not the screen
                // offsets that the other branch stores there.
                attributes[8] = 30720;
                attributes[9] = 40960;
                Game.player.posX = posX;
                Game.player.posY = posY;

                Game.placementStep = 3;
                // With a step of 3 the speed is 3 << 8 = 768.
                this.velX = Game.placementStep << 8;
                Game.player.owner = this;
                Game.setMode(9);
                Game.player.health = 0;

            } else {
                int slot = computeSlot();
                Game.player.setAction(slot + 31, -1);
                ((Actor) Game.player).layer2 = layer2;
                int offset = 0;
                if ((flags & 1) != 0) {
                    offset = 7;
                    Game.player.setFlip(true);
                } else {
                    Game.player.setFlip(false);
                }
                // Flipped actors read angleTable from slot + 7, so the table holds a second set of
                // angles starting seven entries later.
                int frame = computeSlot() + offset;
                attributes[5] = angleTable[frame];
                setDirtyFlag(1);
                /* Screen offset of the placement, depending on the target's kind and facing. */
                switch (Game.player.target.attributes[1]) {
                case 0:
                    // For a screen point of (100, 200), attributes[8] = 100 << 8 = 25600 and
                    // attributes[9] = (200 - 80) << 8 = 30720.
                    attributes[8] = Game.toScreenX(posX) << 8;
                    attributes[9] = (Game.toScreenY(posY) - 80) << 8;
                    break;
                case 1:
                    if (isLeftFacing()) {
                        attributes[8] = (Game.toScreenX(posX) - 35) << 8;
                        attributes[9] = (Game.toScreenY(posY) - 30) << 8;
                    } else {
                        attributes[8] = (Game.toScreenX(posX) + 10) << 8;
                        attributes[9] = (Game.toScreenY(posY) - 35) << 8;
                    }
                    break;
                case 2:
                    if (isLeftFacing()) {
                        attributes[8] = (Game.toScreenX(posX) - 30) << 8;
                        attributes[9] = (Game.toScreenY(posY) - 35) << 8;
                    } else {
                        attributes[8] = (Game.toScreenX(posX) + 30) << 8;
                        attributes[9] = (Game.toScreenY(posY) - 35) << 8;
                    }
                    break;
                case 3:
                    if (isLeftFacing()) {
                        attributes[8] = (Game.toScreenX(posX) - 40) << 8;
                        attributes[9] = (Game.toScreenY(posY) - 41) << 8;
                    } else {
                        attributes[8] = (Game.toScreenX(posX) + 40) << 8;
                        attributes[9] = (Game.toScreenY(posY) - 41) << 8;
                    }
                    break;
                case 4:
                    if (isLeftFacing()) {
                        attributes[8] = (Game.toScreenX(posX) - 25) << 8;
                        attributes[9] = (Game.toScreenY(posY) + 40) << 8;
                    } else {
                        attributes[8] = (Game.toScreenX(posX) + 25) << 8;
                        attributes[9] = (Game.toScreenY(posY) + 40) << 8;
                    }
                    break;
                case 5:
                    if (isLeftFacing()) {
                        attributes[8] = (Game.toScreenX(posX) - 35) << 8;
                        attributes[9] = (Game.toScreenY(posY) + 30) << 8;
                    } else {
                        attributes[8] = (Game.toScreenX(posX) + 35) << 8;
                        attributes[9] = (Game.toScreenY(posY) + 30) << 8;
                    }
                    break;
                case 6:
                    attributes[8] = Game.toScreenX(posX) << 8;
                    attributes[9] = (Game.toScreenY(posY) + 40) << 8;
                    break;
                default:

                    break;
                }
                // Adding the camera, scaled by 256 like the offset, turns the screen point back
                // into a world point in position units.
                attributes[6] = attributes[8] + (Game.cameraX << 8);
                attributes[7] = attributes[9] + (Game.cameraY << 8);
            }
            Game.startPlacement();
        }
    }

    static boolean dirty = false;

    static int flags2 = 768;

    /**
     * Per-tick update for states 0 to 3. States 2 and 3 switch back and forth on key 16416.
     */
    private void updateState3()
    {

        switch (state) {
        case 0:
            setDirtyFlag(0);
            if (Game.overlaps(Game.player.boundsBox, boundsBox)) {
                if (isPathClear(96, posX, posY)) {
                    resetTurn();
                }
                // Requires the player to be in state 1. Clearing placeRequested keeps the request
                // check below from running the placement a second time in this tick.
                if (Game.isKeyPressed(16416) && Game.player.state == 1) {
                    setupPlacement();
                    Game.player.placeRequested = false;
                    finishTurn();
                }
            } else {
                // When the player is not overlapping, a room change uses a clearance of 5 instead
                // of 96, and only for a nonzero attributes[2].
                if (Game.roomChanged && attributes[2] != 0) {
                    if (isPathClear( 5, posX, posY)) {
                        resetTurn();
                    }
                }
            }

            if (Game.player.placeRequested && Game.player.target != null
                    && Game.player.target == this) {
                setupPlacement();
                Game.player.placeRequested = false;
                finishTurn();
                // Only this path moves to state 2 and sets attributes[4], which turns on the spark
                // spawns in state 2. The key-press path above leaves the state at 0.
                state = 2;
                attributes[4] = 1;
            }
            break;
        case 1:
            finishTurn();
            setDirtyFlag(2);

            int slot = computeSlot();
            // Fires only for slots 7 to 13 with a target closer than 220. It also needs at least
            // one nonzero attack box coordinate.
            if (slot >= 7 && slot <= 13 && target3 != null && Game.distance(this, target3) < 220) {
                if (  attackBox[1] != 0 || attackBox[3] != 0
                   || attackBox[0] != 0 || attackBox[2] != 0) {
                    Game.spawnProjectile(5, MathUtil.angle(target3.posX - posX, target3.posY - posY), attackBox[0], attackBox[1], layer2, posX, posY, false, 0);
                }
            }


            break;
                case 2: {
                    finishTurn();
                    if (attributes[4] == 1) {
                        setDirtyFlag(2);
                        if (Game.bulletMode == 0) {
                            // The cast binds before the shift, so the right side is 1 << 8 = 256;
                            // a spark spawns only when the attack box is exactly 256 units wide.
                            if (attackBox[2] - attackBox[0] == (int) Math
                                    .ceil(1.0) << 8) {
                                Actor tempSparkil = 
                                        Game.spawnProjectile(27, MathUtil.angle(
                                                        attributes[6]
                                                        - attackBox[0],
                                                        attributes[7]
                                                        - attackBox[1]),
                                                attackBox[0], attackBox[1],
                                                20, posX, posY, false, 0);
                                if (tempSparkil != null) {
                                    tempSparkil.attributes[15] = attributes[6];
                                    tempSparkil.attributes[16] = attributes[7];
                                }
                            }
                        } else {
                            if (attackBox[2] - attackBox[0] <= (int) Math
                                    .ceil(1.0) << 8
                                    || attackBox[2] - attackBox[0] >= (int) Math
                                            .ceil(1.0) << 8) {
                                Actor tempSparkil = Game.spawnProjectile(27, MathUtil.angle(attributes[6]
                                                        - attackBox[0],
                                                        attributes[7]
                                                        - attackBox[1]),
                                                attackBox[0], attackBox[1],
                                                20, posX, posY, false, 0);
                                if (tempSparkil != null) {
                                    tempSparkil.attributes[15] = attributes[6];
                                    tempSparkil.attributes[16] = attributes[7];
                                }
                            }
                        }
                    }
                    if(attributes[2] == 2){
                        setDirtyFlag(1);
                        // As with the sparks, the slash pair spawns only when the hit box is
                        // exactly 256 units wide.
                        if (hitBox[2] - hitBox[0] == 
                                (int) Math.ceil(1.0) << 8) {
                            int dir = MathUtil.angle(attributes[6]
                                    - hitBox[0], attributes[7]
                                    - hitBox[1]);
                            Actor tempSlash = Game.spawnProjectile(2, dir, 
                                                hitBox[0], hitBox[1], 20, posX, posY, false, 0);
                            if (tempSlash != null) {
                                // Slashes get the target in whole units (attributes[6] >> 8),
                                // while the sparks above get the raw 1/256-unit values; for
                                // example 30720 becomes 120.
                                tempSlash.attributes[15] = attributes[6] >> 8;
                                tempSlash.attributes[16] = attributes[7] >> 8;
                            }
                            tempSlash = Game.spawnProjectile(20, dir, 
                                                hitBox[0], hitBox[1], 20, posX, posY, false, 0);
                            if (tempSlash != null) {
                                tempSlash.attributes[15] = attributes[6] >> 8;
                                tempSlash.attributes[16] = attributes[7] >> 8;
                            }
                        }
                        if (Game.player.owner == this) {
                            // While the player is owned by this actor, the actor stays 120 units
                            // right of the camera's left edge. The break skips the key check, so
                            // this actor stays in state 2 for the tick.
                            posX = 30720 + (Game.cameraX << 8);
                            break;
                        }
                    }

                    if (Game.isKeyPressed(16416)) { 
                        finishTurn();
                        state = 3;
                    }
                    break;
                }
                case 3:
                  if (isPathClear(96, posX, posY)) {
                    resetTurn();
                }
                    if (Game.isKeyPressed(16416)) { 
                        finishTurn();
                        state = 2;
                    }

                    break;
                default:
                    break;
            }
    }

    /**
     * Reads up to three linked actors from attributes 3..5 and three more from
     * attributes 6..8, then applies the link rule chosen by attributes[0].
     */
    private void applyLinkedEffects() {
        // A negative id marks an empty slot. An id that resolves to no actor also leaves its slot
        // null.
        Actor[] linked = new Actor[3];
        Actor[] linkedAlt = new Actor[3];
       boolean linkedUntracked = false;
       for (int i = 0; i < 3; i++) {
            if (attributes[i + 3] >= 0) {
               linked[i] = Game.actorById(attributes[i + 3]);
            }
            if (attributes[i + 6] >= 0) {
               linkedAlt[i] = Game.actorById(attributes[i + 6]);
            }
            if (linked[i] != null || linkedAlt[i] != null) {
                linkedUntracked = true;
            }
        }


        // If no slot in either list resolves, nothing happens. This also holds for rules that look
        // only at the player or at aiMode.
        if (!linkedUntracked) {
            return;
        }
        switch (attributes[0]) {
            case 0:
                for (int i = 0; i < 3; i++) {
                     // Pairs are matched by index. Both ends must resolve, and the source must be
                     // interactable.
                     if (linked[i] != null && linked[i].isInteractable()
                             && linkedAlt[i] != null) {
                         linkedAlt[i].clearFlags(); 
                     }
                }
                break;
            case 1:
                for (int i = 0; i < 3; i++) {
                    if (linked[i] != null && linked[i].isInteractable()
                            && linkedAlt[i] != null) {
                        linkedAlt[i].activate();
                    }
                }
                break;
            case 2:
                for (int i = 0; i < 3; i++) {
                    // A source that does not resolve counts the same as a harmless one.
                    if (linked[i] == null) {
                        if (linkedAlt[i] != null) {
                            linkedAlt[i].clearFlags();
                        }
                    } else {
                        if (Actor.isHarmless(linked[i])) {
                            if (linkedAlt[i] != null) {
                                linkedAlt[i].clearFlags();
                            }
                        }
                    }
                }
                break;
            case 3:
                for (int i = 0; i < 3; i++) {
                    if (linked[i] == null) {
                        if (linkedAlt[i] != null) {
                            linkedAlt[i].activate();
                        }
                    } else {
                        if (Actor.isHarmless(linked[i])) {
                            if (linkedAlt[i] != null) {
                                linkedAlt[i].activate();
                            }
                            // In special mode the target is activated and then marked removed in
                            // the same call.
                            if (Game.isSpecialMode()) {
                                if (linkedAlt[i] != null) {
                                    linkedAlt[i].markRemoved();
                                }
                            }
                        }
                    }
                }
                break;
            case 4:
                if (Game.isSpecialMode()) {
                    int c = 0;
                    for (int i = 0; i < 3; i++) {
                        if (linked[i] != null && Game.overlaps(bounds, linked[i].bounds)) {
                            if (linkedAlt[i] != null) {
                                linkedAlt[i].clearFlags(); 
                                c++;
                            }
                        }
                    }
                    // This actor removes itself only if at least one target was cleared.
                    if (c > 0) {
                        markRemoved();
                    }
                } else {
                    // Outside special mode, the player triggers this unless in state 17. An owned
                    // player always qualifies. Otherwise states 3 and 15 are excluded, and the key
                    // must be up unless delayTicks is -1.
                    if (Game.overlaps(bounds, Game.player.bounds)
                            && Game.player.state != 17
                            && (Game.player.owner != null 
                                 || (Game.player.state != 3 
                                      && Game.player.state != 15
                                      && (!Game.isKeyDown(16416)
                                           || Game.player.delayTicks == -1))) ) {
                        for (int i = 0; i < 3; i++) {
                            if (linkedAlt[i] != null) {
                                linkedAlt[i].clearFlags();
                            }
                        }
                        markRemoved();
                    }
                }
                break;
            case 5:
                if (Game.overlaps(bounds, Game.player.hitBox)) {
                    for (int i = 0; i < 3; i++) {
                        if (linkedAlt[i] != null) {
                            linkedAlt[i].activate();
                        }
                    }
                    markRemoved();
                }
                break;
            case 7:
                if (Game.player.state == 9) {
                    for (int i = 0; i < 3; i++) {
                        if (linkedAlt[i] != null) {
                            linkedAlt[i].clearFlags();
                        }
                    }
                }
                break;
            case 8:
                // A single resolved harmful source ends the rule before any effect. Sources that
                // do not resolve do not block it.
                for (int i = 0; i < 3; i++) {
                    if (linked[i] != null && !Actor.isHarmless(linked[i])) {
                        return;
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (linkedAlt[i] != null) {
                        linkedAlt[i].clearFlags();
                    }
                }
                markRemoved();
                break;
            case 9:
                for (int i = 0; i < 3; i++) {
                    if (linked[i] != null && !Actor.isHarmless(linked[i])) {
                        return;
                    }
                }
                // This actor is not removed here, unlike in rule 8, so the targets are activated
                // again on every call while the sources stay harmless.
                for (int i = 0; i < 3; i++) {
                    if (linkedAlt[i] != null) {
                        linkedAlt[i].activate();
                    }
                }
                break;
            case 12:
                if (aiMode != 0) {
                    for (int i = 0; i < 3; i++) {
                        if (linkedAlt[i] != null) {
                            linkedAlt[i].clearFlags();
                        }
                    }
                    markRemoved();
                }
                break;
            case 15:
                 if (Game.overlaps(bounds, Game.player.bounds)) {
                     for (int i = 0; i < 3; i++) {
                         if (linkedAlt[i] != null) {
                              if (linkedAlt[i].type == 5) {
                                    linkedAlt[i].state = 0;
                                    // Rule 15 sets flags2 to 0, and rule 16 sets it back to 768,
                                    // its starting value.
                                    flags2 = 0;
                                    markRemoved();
                                    // This break leaves only the loop, so only the first type-5
                                    // target is handled.
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 16:
                    if (Game.overlaps(bounds, Game.player.bounds)) {
                        for (int i = 0; i < 3; i++) {
                            if (linkedAlt[i] != null) {
                                if (linkedAlt[i].type == 5) {
                                    linkedAlt[i].state = 2;
                                    flags2 = 768;
                                    markRemoved();
                                    break;
                                }
                            }
                        }
                    }
                break;
            case 18:
                if (Game.overlaps(bounds, Game.partner.bounds)) {
                    for (int i = 0; i < 3; i++) {
                        if (linkedAlt[i] != null) {
                            if (linkedAlt[i].type == 104 && linkedAlt[i].attributes[2] == 18) {
                                linkedAlt[i].clearFlags();
                                if (attributes[0] == 18) {
                                    Game.player.waitTimer = 0;
                                    Game.partner.setState(0);
                                }
                            }
                        }
                    }
                }
                break;
            case 20:
                if (Game.overlaps(bounds, Game.partner.bounds) && Stage.switchUnlocked) {
                    for (int i = 0; i < 3; i++) {
                        if (linked[i] != null) {
                            // Here the first list supplies the unit, and the second list's id is
                            // used as a waypoint id for it.
                            if (attributes[i + 6] >= 0) {
                                if (linked[i].type == 5) {
                                    linked[i].attributes[7] = attributes[i + 6];
                                    linked[i].waypoint = Actor.findUnitById(attributes[i + 6]);
                                    linked[i].setState(2);
                                    // This runs once per matching unit, so several units can be
                                    // sent off in the same call.
                                    markRemoved();
                                }
                            }
                        }
                    }
                }
                break;
            case 21:
                for (int i = 0; i < 3; i++) {
                    if (linked[i] == null) {
                        if (linkedAlt[i] != null) {
                            linkedAlt[i].clearFlags();
                        }
                    } else {
                        if (Actor.isHarmless(linked[i])) {
                            if (linkedAlt[i] != null 
                                && linkedAlt[i].type == 22) {
                                linkedAlt[i].setState2(5);
                                markRemoved();
                            }
                        }
                    }
                }
                break;
            case 22:
                for (int i = 0; i < 3; i++) {
                    if (linked[i] == null) {
                        if (linkedAlt[i] != null) {
                            linkedAlt[i].clearFlags();
                        }
                    } else {
                        if (linked[i].type == 22 
                            && linked[i].attributes[14] == 1) {
                            if (linkedAlt[i] != null) {
                                linkedAlt[i].clearFlags();
                                markRemoved();
                            }
                        }
                    }
                }
                break;
            case 23:
                int c = 0;
                for (int i = 0; i < 3; i++) {
                    if (linked[i] != null 
                        && linked[i].type == 22 
                        && linked[i].attributes[14] == 1) {
                        c++;
                    }
                }
                // All three slots must resolve to type 22 with attributes[14] == 1.
                if (c >= 3) {
                    for (int i = 0; i < 3; i++) {
                        if (linkedAlt[i] != null) {
                            linkedAlt[i].clearFlags();
                        }
                    }
                    markRemoved();
                }
                break;
            case 24:
                for (int i = 0; i < 3; i++) {
                    if (linked[i] != null && isHarmless(linked[i])) {
                        // Fires once per harmless source, so up to three events per call, and
                        // again on later calls.
                        Game.triggerEvent();
                    }
                }
                break;
            case 25:
                if (Game.player.state == 9) {
                    for (int i = 0; i < 3; i++) {
                        if (linkedAlt[i] != null) {
                            linkedAlt[i].clearFlags();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
