class Actor {

    /**
     * Shared pool of at most 500 waypoints; poolCount is the number in use.
     */
    public static Waypoint[] pool = new Waypoint[500];
    public static int poolCount = 0;
    int state;
    int timer;
    int variant;
    int type;
    int posX;
    int posY;
    int health;
    private int lifeTimer;
    private int lifeTarget;
    int velX;
    int velY;
    int accel;
    int layer;
    int screenX;
    int flags;
    int[] attributes;
    int[] bounds;
    int[] hitBox;
    int[] boundsBox;
    int[] attackBox;
    int layer2;
    Animation2 animomation;
    Animation2 animomation2;
    private Animation2 vortex;
    private static boolean frozen = false;
    private static int borderWidth = 4;
    Behavior ai;
    int ownerId;
    Cinematic aiController;
    Actor parent;
    Actor owner;
    Actor child;
    int[] params;
    private static boolean sharedFlag;
    int pendingAction = -1;
    private static int heapIndex = 0;
    private static short[] sHeapA = new short[200];
    private boolean lastPaint;
    private static int borderX2Buf = -1;
    public static int zoneOffsetY = 0;
    public static int batchCount = 0;
    private static int heapCount = 0;
    private static int frameDelay = 15;
    private static int walkSpeed = 768;
    static boolean enabled = true;
    static boolean isVisible = false;
    Waypoint waypoint;
    private Actor target3;
    /**
     * Shared by every actor. One actor that enters combat sets it to 2, and that pulls all the
     * others into their engaged branches. Setting it to 0 ends combat for all of them.
     */
    static int combatMode = 0;
    private static int frameCounter = 0;
    private static int baseDelay = 0;
    private static int waitTimer = 30;
    private static int wakeDelay = 30;
    public static int[] faceDirs;
    public static int[] faceRows;
    private static int[] idleFrames = {75, 76, 77, 76, 75, 74, 73, 74, 75};
    private static int[] walkFrames = {97, 98, 99, 98, 97, 94, 95, 96, 97};
    static int counter = 0;
    static boolean dirty2 = false;
    static int globalTick;
    private int frameIndex;
    public Waypoint currentWaypoint;
    private static int retreatTimer = 0;
    private static int fadeTimer = 0;
    private static int counter4 = 0;
    private static int attackRange = 30;
    private static int chaseRange = 30;
    private static int moveStep = 10;


    /**
     * Per-frame update. It advances animations and behavior, then runs the logic chosen by type.
     * Types 1 and 21 run the full enemy state machine.
     */
    void update(boolean paused) {
        if (paused && Game.menu != null && Game.menu.visible) return;

        preUpdate();
        int n = Util.baseStep;
        // Integer division. A step smaller than the divisor becomes 0, which halts animation while
        // turbo is on.
        if (Game.turbo) n /= Game.turboDivisor;
        if (animomation != null && type != 22) animomation.advance(n);
        if (animomation2 != null) animomation2.advance(n);

        // Animations have already advanced, so actors frozen by the zone keep animating. Type 103
        // is exempt from the freeze.
        if (Game.zone != null && Game.zone.isInside() && type != 103 && (flags & 4) != 0) return;
        // A behavior that stops running is dropped, so it is never stepped again.
        if (ai != null) { ai.step(); if (!ai.isRunning()) ai = null; }

        // When paused with no menu showing, only actors for which canAct() holds go on. Their
        // animation and behavior have already been stepped.
        if (paused && !canAct()) return;

        switch (type) {
            case -1:
                markRemoved();
                return;
            case 1:
            case 21:
                // Per-frame logic runs only while not blocking, and only when the current action
                // does not match the type or its animation has finished.
                if (!isBlocking() && (!matchesType(getActionId()) || animomation.isFinished())) {
                    boolean thrust = false;
                    if (Game.pendingTarget != null) {
                        Game.pendingTarget.setDirty(1);
                        setDirty(0);
                        // Compares this actor's boundsBox with the pending target's hitBox, each
                        // after its setDirty call.
                        thrust = Game.collides(boundsBox[0], boundsBox[1], boundsBox[2], boundsBox[3], Game.pendingTarget.hitBox[0], Game.pendingTarget.hitBox[1], Game
                                .pendingTarget.hitBox[2], Game.pendingTarget.hitBox[3]);
                    }
                    // Touching the pending target while attributes[9] is positive hands off to
                    // dirty3 and ends the tick.
                    if (thrust && attributes[9] > 0) { dirty3(); return; }

                    if (Game.player.state == 34 && state == 8) setAction(1);

                    if (this.isRetreating()) {
                        setDirty(0);
                        if (!Game.overlaps(boundsBox, Game.screenBox)) {
                            attributes[46] = 1;
                            // States 80, 6 and 70 are excluded so a patrol already under way is
                            // not restarted.
                            if (attributes[9] > 0 && state != 80 && state != 6 && state != 70) {
                                setAction(6);
                                attributes[27]--;
                                // Each retreat spends one from attributes[27]. At zero it is
                                // refilled from attributes[26] and combat ends for every actor.
                                if (attributes[27] <= 0) { attributes[27] = attributes[26]; combatMode = 0; }
                            }
                        } else if (Game.player.state == 58 || Game.player.state == 53) {
                            attributes[46] = 0;
                            if (attributes[9] > 0 && state != 6 && state != 70) {
                                addAction(1, -1);
                                setAction(6);
                                attributes[27]--;
                                if (attributes[27] <= 0) { attributes[27] = attributes[26]; combatMode = 0; }
                            }
                        } else attributes[46] = 0;
                    }

                    // Exit mode. Action 49 leads into walk action 2, and the actor is removed once
                    // its bounds leave the screen. screenX < 120 sends it out on the left.
                    if (this.attributes[33] == 2) {
                        if (this.animomation.isFinished() && this.getActionId() == 49) this.addAction(2, -1);

                        if (this.getActionId() == 2) {
                            if (!Game.overlaps(this.bounds, Game.screenBox)) { this.markRemoved(); return; }
                            if (this.screenX < 120) { this.setFacing(true); this.velX = -1280; } else { this.setFacing(false); this.velX = 1280; }
                            this.refreshBounds();
                            // The exit velocity lives only for the refreshBounds call above.
                            this.velX = 0; this.velY = 0;
                        }
                        return;
                    }

                    // An actor flagged to leave switches to exit mode as soon as any combat
                    // begins.
                    if (this.attributes[33] == 1 && combatMode != 0) {
                        this.attributes[33] = 2;
                        if (this.screenX < 120) { this.setFacing(true); this.velX = -1280; } else { this.setFacing(false); this.velX = 1280; }
                        this.addAction(49, 1);
                        return;
                    }

                    // Entry mode. The actor walks in until its boundsBox lies fully on screen, or
                    // until it reaches the player while partly on screen. It then clears flag bits
                    // 4 and 8, stands in state 8 and starts combat.
                    if (this.attributes[32] == 1) {
                        this.setDirty(0);
                        boolean insideScreen = Game.contains(this.boundsBox, Game.screenBox);
                        if (!insideScreen && (this.animomation.isFinished() || this.getActionId() != 2)) this.addAction(2, 1);

                        if (insideScreen) {
                            this.flags &= ~4; this.attributes[32] = 0; this.flags &= ~8; this.setAction(8); combatMode = 2; this.clearRoute();
                            return;
                        } else {
                            if (Game.overlaps(boundsBox, Game.screenBox)) {
                                faceToward(Game.player.posX, Game.player.posY);
                                if (this.canAttack(Game.player.posX, Game.player.posY, 1280)) { this.flags &= ~4; this.attributes[32] = 0; this.flags &= ~8; this.setAction(8); combatMode = 2; this.clearRoute(); return; }
                            } else { faceToward(Game.player.posX, this.posY); this.canAttack(Game.player.posX, this.posY, 1280); }
                            return;
                        }
                    }

                    boolean inAttackRange = this.isPlayerInRange(this.posX, this.posY);
                    // Positive attributes[9] is required. States 9, 34, 35, 27, 50 and 41 are
                    // excluded. The two lines below re-enable state 27 once the player's
                    // delayTicks reaches 0, and always enable a waiting actor.
                    boolean canEngage = attributes[9] > 0 && state != 9 && state != 34 && state != 35 && state != 27 && state != 50 && state != 41 && (!isArmored() || state != 27);
                    if (state == 27 && Game.player.delayTicks == 0) canEngage = true;
                    if (isWaiting()) canEngage = true;

                    if (canEngage && findTarget()) {
                        if (attributes[9] > 0) Game.playSound(29);
                        boolean faceTarget = !isDying() && !isSummoned() && attributes[9] > 0 && state != 10;
                        // timer keeps the state the actor was in before switching to 9, unless it
                        // is already in 9.
                        if (state != 10 || (attributes[2] & 4) != 0) { combatMode = 2; if (!inAttackRange) inAttackRange = this.isPlayerInRange(this.posX, this.posY); if (faceTarget) chooseIdleAction(); if (state != 9) timer = state;
                            if (isSummoned()) { if (attributes[9] <= 0) dirty3(); } else setAction(9);
                        }
                        if (faceTarget) chooseStance();
                        if (isWaiting()) { combatMode = 2; }
                    } else if (isWaiting() && (inAttackRange || combatMode != 0)) {
                        // A waiting actor more than 100 from target3, and not within range 2 of
                        // it, walks toward it at 768 and skips the state switch for this tick.
                        if (attributes[9] > 0 && state != 24 && target3 != null && Game.distanceBetween(target3, this) > 100 && !this.isWithinRange(target3.posX, target3.posY, this.posX, this.posY, 2)) {
                            if (getActionId() != 180 || (getActionId() == 180 && animomation.isFinished())) {
                                this.addAction(178, 1); faceToward(target3.posX, target3.posY); this.canAttack(target3.posX, target3.posY, 768);
                            }
                            return;
                        } else if (attributes[9] <= 0 || (state != 52 && state != 7)) this.clearRoute();
                    }

                    if (target3 != null && target3.type == 0 && attributes[9] > 0 && state != 9 && state != 21 && state != 45 && state != 15) {
                        boolean targetReady = true;
                        if (target3 != null) { if (target3.type == 0) targetReady = Game.player.alerted; else if (target3.type == 8) targetReady = this.target3.attributes[5] == 1; }
                        if (targetReady && Game.player.state != 58 && Game.player.state != 53) {
                            if (combatMode != 0) faceToward(target3.posX, target3.posY);
                            addAction(49, 1); return;
                        } else if (getActionId() == 49 || (getActionId() == 0 && !isSameSideAs(Game.player))) {
                            if (pendingAction == -1) addAction(getActionId(), 1);
                            if (combatMode != 0) if (target3 != null && getActionId() == 49) faceToward(target3.posX, target3.posY);
                            if (!animomation.isFinished() && !this.isRetreating()) return;
                        }
                    }

                    // attributes[34] and [35] keep falling below zero. attributes[48] and [49] are
                    // clamped at 0.
                    attributes[34]--; attributes[35]--; attributes[48]--; attributes[49]--;
                    if (attributes[48] <= 0) attributes[48] = 0; if (attributes[49] <= 0) attributes[49] = 0;

                    // In debug mode, touching the player sets attributes[9] to 0 at once.
                    if (Config.debugMode) { setDirty(0); if (Game.overlaps(this.boundsBox, Game.player.hitBox) && attributes[9] > 0) { attributes[9] = 0; dirty3(); } }

                    switch (state) {
                        case 0: {
                            boolean returnImmedi2ately = false;
                            if (isSummoned()) { chooseStance(); setAction(14); addAction(31, -1); returnImmedi2ately = true; }
                            else if (isAggressive() && getActionId() == 204) { attributes[27]--; if (attributes[27] <= 0) { setAction(71); addAction(209, 1); returnImmedi2ately = true; } }
                            else if (isSleeping()) { chooseStance(); setAction(62); addAction(149, 1); }
                            else if (isDormant()) { setAction(78); addAction(149, 1); }
                            else if (isDocked()) { setAction(84); sendCommand(24, -1); faceToward(Game.player.posX, Game.player.posY); posY = Game.player.posY; }
                            else if (attributes[12] > 0) { aiController = new Cinematic(); aiController.begin(Cinematic.forId(attributes[12]), this); aiController.start(); setAction(10); }
                            else {
                                // attributes[10] is a waypoint id; -1 means there is none.
                                if (attributes[10] != -1) waypoint = findUnitById(attributes[10]);
                                if (attributes[19] == 75) { setAction(76); returnImmedi2ately = true; }
                                else if ((attributes[2] & 0x80) != 0) { attributes[27] = 50; setAction(53); returnImmedi2ately = true; }
                                else {
                                    if (isDefending()) { setAction(64); returnImmedi2ately = true; }
                                    else {
                                        if (getActionId() == 0xdc) addAction(0xdc, 1);
                                        setAction(attributes[19]);

                                        // attributes[19] is the initial state. Zero or less
                                        // removes the actor.
                                        if (attributes[19] <= 0) { markRemoved(); new StringBuffer().append("Wrong InitState of Enemy:").append(ownerId); }
                                        else {
                                            // A rooted actor set to start in state 8 is moved to
                                            // state 6.
                                            if (isRooted()) { if (attributes[10] <= 0) new StringBuffer().append("Waring......The 'Enable Go Back Enemy' has no way!!!--").append(ownerId); if (attributes[19] == 8) { new StringBuffer().append("Waring......Set The 'Enable Go Back Enemy' state to 'PARTROL'--").append(ownerId); attributes[19] = 6; } }
                                            // Initial state 10 requires a Cinematic, and initial
                                            // state 26 requires a waypoint. Otherwise the actor is
                                            // removed. Initial state 39 without a waypoint is
                                            // kept.
                                            if (aiController == null && attributes[19] == 0xA) { markRemoved(); new StringBuffer().append("Wrong cinematic of Enemy:").append(ownerId); }
                                            else {
                                                if (waypoint == null && attributes[19] == 0x1A) { markRemoved(); new StringBuffer().append("Wrong WayPoint of Enemy:").append(ownerId); }
                                                else if (waypoint == null && attributes[19] == 39) { new StringBuffer().append("No WayPoint of Burning Run Enemy:").append(ownerId); }
                                                else {
                                                    // Actions 87 and 88 need a waypoint. The actor then
                                                    // travels to it in state 41 and afterwards stands in
                                                    // state 8.
                                                    if (getActionId() == 0x57 || getActionId() == 0x58) {
                                                        if (waypoint == null) { markRemoved(); new StringBuffer().append("Wrong WayPoint of Enemy:").append(ownerId); }
                                                        else { attributes[19] = 8; setAction(0x29); }
                                                    } else if (isFleeingState()) {
                                                        if (waypoint == null) { markRemoved(); new StringBuffer().append("Wrong WayPoint of Enemy:").append(ownerId); }
                                                        else setAction(15);
                                                    } else if (isGuard() && attributes[19] == 8) { attributes[19] = 6; }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The setup branches that set this flag skip the owner-velocity copy,
                            // refreshBounds and the velocity reset at the end of the tick.
                            if (returnImmedi2ately) return;
                            break;
                        }
                        case 1: updateChase(inAttackRange); break;
                        case 2: updateWander(inAttackRange); break;
                        case 3: decideCombat(inAttackRange); break;
                        case 6: {
                            updateSeek();
                            if (tryAttackOrSkill(inAttackRange)) break;
                            if (isRooted() && shouldRetreat()) { waypoint = null; setAction(38); break; }
                            if (!isRooted()) {
                                if (attributes[10] == -1) { setAction(8); break; }
                                if (waypoint == null) waypoint = findUnitById(attributes[10]);
                                // attributes[20] is the wait at the current waypoint, in ticks,
                                // taken from waypoint.waitTime on arrival. attributes[44] counts
                                // down the walk. At 0 the actor plays one of the look-around
                                // actions from 198 upward, in state 70.
                                if (attributes[20] > 0) { addAction(0, -1); attributes[20]--; }
                                else if (waypoint == null) { setAction(8); break; }
                                else if (attributes[44] > 0) {
                                    attributes[44]--; addAction(1, -1); faceToward(waypoint.x, waypoint.y);
                                    if (canAttack(waypoint.x, waypoint.y, 768)) { attributes[20] = waypoint.waitTime; waypoint = findUnitById(waypoint.nextId); }
                                    break;
                                } else { attributes[45] = Util.randomRange(0, 2); addAction(198 + attributes[45], -1); setAction(70); attributes[44] = 30; }
                            }
                            boolean shouldSeek = canSeePlayer(isLeftFacing() ? 0 : 4);

                            // && binds tighter than ||, so combatMode != 0 on its own starts the
                            // chase, whatever the player's state or whether this actor can see the
                            // player.
                            if (Game.player.state != 4 && Game.player.state != 53 && Game.player.recoverTicks == 0 && Game.player.state != 58 && Game.player.recoverTicks <= 0 && shouldSeek || combatMode != 0) {
                                // The first actor to spot the player starts combat. It resets the
                                // battle and plays sound 9 unless dialogState is 0 or 1.
                                if (combatMode == 0) { addAction(49, 1); if (Game.dialogState != 0 && Game.dialogState != 1) { Game.resetBattle(); Game.playSound(9); } combatMode = 2; }
                                else addAction(0, 1);
                                setAction(1);
                            }
                            break;
                        }
                        // Returns home to attributes[3], attributes[4] at 5120. While still on
                        // screen and short of home it keeps walking. Otherwise it snaps home and
                        // patrols again.
                        case 7: addAction(2, 1); faceToward(attributes[3], attributes[4]); if (Game.overlaps(this.bounds, Game.screenBox) && !canAttack(attributes[3], attributes[4], 5120)) break; posX = attributes[3]; posY = attributes[4]; clearRoute(); faceToward(Game.player.posX, Game.player.posY); addAction(0, 1); setAction(6); break;
                        case 8: updateStand(inAttackRange); break;
                        case 9: updateFollowBlock(); break;
                        case 10: updateMovement3(); break;
                        case 12: updateAction(); break;
                        case 13: updateCombat(); break;
                        case 14: updateFollow(); break;
                        case 15: updateBudge(); break;
                        case 16:
                            if (attributes[9] <= 0) { dirty3(); break; }
                            if (animomation.isFinished()) { addAction(2, -1); clearRoute(); setAction(7); }
                            break;
                        case 17:
                            if (attributes[9] <= 0) { dirty3(); break; }
                            if (tryAttackOrSkill(inAttackRange)) break;
                            if (isRooted() && shouldRetreat()) { waypoint = null; setAction(38); break; }
                            addAction(3, -1); attributes[17]--;
                            // attributes[17] counts down; every 40 ticks the actor switches to
                            // state 3.
                            if (attributes[17] <= 0) { attributes[17] = 40; setAction(3); }
                            break;
                        case 18: addAction(0, 1); setAction(19); break;
                        case 19: if (animomation.isFinished()) { faceToward(target3.posX, target3.posY); addAction(12, 1); setAction(20); } break;
                        case 20: if (animomation.isFinished()) setAction(2); break;
                        case 21: updateAlert(); break;
                        case 22: updateHoldPosition(); break;
                        case 23: attributes[9] = 0; if (animomation.isFinished()) { if (animomation.getFrameId() == 0x4d) addAction(0x4e, 1); else setAction(0x2e); } break;
                        case 24: moveAlongRoute(); break;
                        case 25: updateChase2(); break;
                        case 26: updateAttackMode(inAttackRange); break;
                        case 27: updateWait(inAttackRange && Game.player.state != 53); break;
                        case 28: updateBurst(inAttackRange); break;
                        case 29: updateSequence(); break;
                        case 30: if (animomation.isFinished()) { if (attributes[47] == 1) addAction(0xd6, -1); else addAction(0x3f, -1); markRemoved(); } break;
                        case 31:
                            attributes[9] = 0; resetMovement();
                            if (posX <= attributes[24]) setFacing(false); else setFacing(true);
                            if (posY <= attributes[25]) { addAction(0x39, 1); setAction(32); break; }
                            attributes[11] = 100; addAction(64, -1); setAction(33);
                            break;
                        case 32: if (animomation.isFinished()) { velX = 0; velY = 0; addAction(0x3a, -1); setAction(46); } break;
                        case 33: {
                            layer2 = 100;
                            // The launch rises for five ticks while attributes[11] climbs from 100
                            // to 200 in steps of 20.
                            if (attributes[11] < 200) { attributes[11] += 20; velX = 1280; velY = -2560; break; }
                            if (!Game.canPlaySound()) Game.playSound(29);
                            int rand = Util.randomRange(0, 100);
                            if (rand >= 66) addAction(0x41, -1); else { if (rand >= 33) addAction(0x42, -1); else addAction(0x8c, -1); }
                            velX = 0;
                            // spread runs from -2 to 2, so velY runs from 512 to 1536 and is never
                            // zero. attributes[27] is the fall length in ticks: 17920 / 1024 = 17,
                            // 17920 / 512 = 35, 17920 / 1536 = 11.
                            int spread = Util.randomRange(-2, 2); velY = attributes[20] = 0x400 + (spread << 8); attributes[27] = 17920 / velY;
                            setAction(42);
                            break;
                        }
                        case 34:
                            if (isHurt(Game.player.hitBox) && Game.player.state != 53 && Game.player.state != 58) {
                                // These player states make the player immune to the grab.
                                if (Game.player.state == 22 || Game.player.state == 44 || Game.player.state == 45 || Game.player.state == 46 || Game.player.state == 47 || Game.player.state == 48 || Game.player.state == 49 || Game.player.state == 50 || Game.player.state == 51) break;
                                faceToward(Game.player.posX, Game.player.posY);
                                // Splits the gap to the player into six equal steps, matching
                                // attributes[27] = 6. For example, dx = 600 gives velX = 100. The
                                // remainder lost to integer division is covered by the snap to the
                                // player's position when the count ends.
                                setAction(35); attributes[27] = 6; velX = attributes[24] = (Game.player.posX - posX) / 6; velY = attributes[25] = (Game.player.posY - posY) / 6;
                            } else { animomation.play(0); break; }
                            // the grab starts in the same tick
                        case 35:
                            ((Actor) Game.player).velX = 0; Game.player.velY = 0; Game.resetView();
                            if (getActionId() != 0x46 || animomation.isFinished()) { addAction(0x47, -1); attributes[27]--;
                                // At the end of the grab the actor is placed exactly on the
                                // player.
                                if (attributes[27] <= 0) { velX = 0; velY = 0; posX = Game.player.posX; posY = Game.player.posY; setAction(0x24); break; }
                                // 6 - attributes[27] equals 1 only on the first counted step, so
                                // the player is switched to mode 29 exactly once per grab.
                                if (6 - attributes[27] == 1) { if (isLeftFacing()) Game.player.setFacing(true); else Game.player.setFacing(false); Game.player.target = this; Game.player.setMode(29); }
                                velX = attributes[24]; velY = attributes[25];
                            }
                            break;
                        case 36: addAction(0x48, -1); setAction(0x25); break;
                        case 37: if (animomation.isFinished() && getActionId() == 73) { addAction(79, 1); setAction(0x28); break; } if (animomation.isFinished() && getActionId() == 109) { addAction(110, 1); } break;
                        case 38:
                            if (waypoint == null) waypoint = findUnitById(attributes[10]);
                            if ((this.currentWaypoint == null && !shouldRetreat()) || waypoint == null) { if (tryAttackOrSkill(inAttackRange)) break; }
                            else {
                                addAction(2, -1); faceToward(waypoint.x, waypoint.y); if (!canAttack(waypoint.x, waypoint.y, 1280)) break;
                                // Halved at each waypoint but never below 1, for example 8, 4, 2,
                                // 1.
                                attributes[30] = attributes[30] >> 1; if (attributes[30] <= 0) attributes[30] = 1;
                                if (waypoint != null && waypoint.id == attributes[10]) attributes[10] = waypoint.nextId;
                                waypoint = findUnitById(attributes[10]);
                            }
                            if (target3 == null) target3 = Game.player;
                            faceToward(target3.posX, target3.posY);
                            if (isAggressive()) { addAction(0, -1); break; }
                            // attributes[16] counts remaining shots. At 0 the actor switches to
                            // state 13.
                            if (attributes[16] <= 0) { addAction(0x35, 1); setAction(13); break; }
                            this.addAction(adjustForDirection(5, getDirection()), 1); this.setDirty(2);
                            // A shot is queued only when the attack box is non-empty, and only
                            // then is attributes[16] spent.
                            if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                                queueAction(1, Util.directionTo(target3.posX - this.posX, target3.posY - this.posY), attackBox[0], attackBox[1], layer2, this.posX, this.posY); attributes[16]--;
                            }
                            break;
                        case 39: updateApproach2(); break;
                        case 40: if (animomation.isFinished()) { if (getActionId() == 80) { addAction(74, -1); setAction(12); } else { attributes[9] = 0; addAction(0x50, 1); setAction(12); } } break;
                        case 41: {
                            int dx = waypoint.x - posX;
                            int dy = waypoint.y - posY;
                            int adx = Util.absValue(dx);
                            int ady = Util.absValue(dy);
                            int step = 2048;
                            if (getActionId() == 88) step = 3840;
                            // The actor moves 2048 per axis per tick, or 3840 while action 88
                            // plays. Once it is within one step it snaps exactly onto the waypoint
                            // and resumes its initial state, attributes[19].
                            if (adx <= step && ady < step) {
                                posX = waypoint.x; posY = waypoint.y;
                                if (attributes[11] >= 100) attributes[11] = 100;
                                addAction(0, 1); combatMode = 2; setAction(attributes[19]); break;
                            }
                            // steps estimates the ticks left at this speed. attributes[11] is
                            // eased back toward 100 over them. For example, 200 at a distance of
                            // 8192 with a step of 2048 gives 4 steps and 200 - 25 = 175.
                            int steps = (adx > ady ? adx : ady) / step; if (steps <= 0) steps = 1;
                            if (attributes[11] > 100) attributes[11] += (100 - attributes[11]) / steps;
                            if (adx <= step) posX = waypoint.x; else { if (dx < 0) posX -= step; else posX += step; }
                            if (ady <= step) posY = waypoint.y; else { if (dy < 0) posY -= step; else posY += step; }
                            break;
                        }
                        case 42:
                            velX = 0; velY = attributes[20]; attributes[27]--;
                            if (attributes[27] <= 0 || !Game.overlaps(this.bounds, Game.screenBox)) markRemoved();
                            break;
                        case 43: updateShoot(); break;
                        case 44: updateSpawnChild(); break;
                        case 45:
                            if (animomation.isFinished()) {
                                switch (getActionId()) {
                                    default: break;
                                    case 0x44: addAction(0x45, -1); break;
                                    case 96: addAction(0x61, 1); return;
                                    case 97: attributes[9] = 0; addAction(0x62, 1); return;
                                    case 98: addAction(0x63, -1); break;
                                    case 100: addAction(0x65, -1); break;
                                    case 103: addAction(0x68, -1); break;
                                    case 147: addAction(0x94, -1); break;
                                }
                                attributes[9] = 0; setAction(12);
                            }
                            break;
                        case 46: updateMovement4(); break;
                        case 48: if (animomation.isFinished()) updateEnd(); break;
                        case 49: if (updateState()) return; break;
                        case 50: updateFlee(); break;
                        case 51: updateCharge(inAttackRange); break;
                        case 52:
                            if (target3 != null && overlapsUnit(this)) {
                                if (canAttack(target3.posX, target3.posY, 1280) || (combatMode > 0 && Game.contains(this.bounds, Game.screenBox))) { clearRoute(); addAction(0, 1); setAction(1); }
                            }
                            else {
                                addAction(0x34, 1); setAction(16);
                            }
                            break;
                        case 53: updateRetreat(); break;
                        case 54: updateDash(); break;
                        case 55: updateCallAlly(); break;
                        case 61:
                            if ((Game.player.state != 4) && shouldChase()) { setAction(1); break; }
                            addAction(2, 1);
                            if (waypoint == null) { if (attributes[10] == -1) break; waypoint = findUnitById(attributes[10]); }
                            faceToward(waypoint.x, waypoint.y);
                            if (moveToward(waypoint.x, waypoint.y, 1280)) setAction(attributes[19]);
                            break;
                        case 62: updateWatch(); break;
                        case 63: updateFollow2(); break;
                        case 64: updateApproach(); break;
                        case 65: updateDeathAnim(); break;
                        case 66: updateStage(); break;
                        case 68: enterWalk(); break;
                        case 69: updateHunt(); break;
                        case 70: {
                            updateSeek();
                            if (attributes[44] > 0) {
                                if (attributes[44] <= 27) {
                                    boolean seesPlayer;
                                    if (attributes[45] == 0) {
                                        // During the last 28 ticks of the look-around, the actor
                                        // also checks direction 6 or 2, chosen by attributes[45].
                                        seesPlayer = canSeePlayer(6) || canSeePlayer(isLeftFacing() ? 0 : 4);
                                    } else {
                                        seesPlayer = canSeePlayer(2) || canSeePlayer(isLeftFacing() ? 0 : 4);
                                    }
                                    if ((seesPlayer || combatMode != 0) && Game.player.recoverTicks <= 0) {
                                        faceToward(Game.player.posX, Game.player.posY);
                                        if (combatMode == 0) { if (Game.dialogState != 0 && Game.dialogState != 1) { Game.resetBattle(); Game.playSound(9); } addAction(49, 1); combatMode = 2; }
                                        else addAction(0, 1);
                                        setAction(1);
                                    }
                                }
                                attributes[44]--; break;
                            }
                            attributes[44] = 30; setAction(6); break;
                        }
                        case 71:
                            timer = state;
                            if (animomation.isFinished()) { addAction(0xcf, 1); setAction(0x48); }
                            break;
                        case 72: updateSpecial(); break;
                        case 73: updateAnimEnd(); break;
                        case 74: updateIdleAnim(); break;
                        case 75: {
                            // frameCounter and baseDelay hold the target point captured in state
                            // 76. They are static, so every actor in this state steers toward the
                            // same point. Both are zeroed, and waitTimer is reset to 30, when the
                            // actor reaches the point or grabs the player.
                            int dx = frameCounter - posX;
                            int dy = baseDelay - posY;
                            int adx = Util.absValue(dx);
                            int ady = Util.absValue(dy);
                            int step = 2048;
                            if (getActionId() == 88) step = 3840;
                            // Within 40 of the player the actor grabs: the player is stopped,
                            // placed on this actor and put in mode 62.
                            if (Game.distanceBetween(Game.player, this) <= 40) {
                                Game.player.target = this; ((Actor) Game.player).velX = 0;
                                Game.player.accel = 0;
                                Game.player.velY = 0;
                                ((Actor) Game.player).layer = 0;
                                Game.player.addAction(75, 1);
                                Game.player.setMode(62);
                                if (isLeftFacing()) Game.player.setFacing(true); else Game.player.setFacing(false);
                                Game.player.posY = posY;
                                Game.player.posX = posX;
                                addAction(218, 1);
                                baseDelay = 0;
                                frameCounter = 0; waitTimer = 30;
                                setAction(77);
                                break;
                            }
                            if (adx <= step && ady < step) {
                                posX = frameCounter;
                                posY = baseDelay;
                                if (attributes[11] >= 100) attributes[11] = 100;
                                baseDelay = 0;
                                frameCounter = 0;
                                waitTimer = 30;
                                combatMode = 2;
                                onArrive();
                                break;
                            }
                            int steps = (adx > ady ? adx : ady) / step;
                            if (steps <= 0) steps = 1;
                            if (attributes[11] > 100) attributes[11] += (100 - attributes[11]) / steps;
                            if (adx <= step) posX = frameCounter; else if (dx < 0) posX -= step; else posX += step;
                            if (ady <= step) posY = baseDelay; else if (dy < 0) posY -= step; else posY += step;
                            break;
                        }
                        // waitTimer is decremented twice per tick. The player's position is
                        // captured only on the tick that starts at 30. Counting 30, 28, 26, and so
                        // on, the change to state 75 comes on the 16th tick.
                        case 76: if (--waitTimer == 29) { frameCounter = Game.player.posX; baseDelay = Game.player.posY; } if (--waitTimer < 0) setAction(75); break;
                        case 77:
                            // Frame 11 of the animation deals the hit, then the player is set to
                            // mode 8.
                            if (!animomation.isFinished() && animomation.getFrameIndex() == 0xb) {
                                onHit(Game.player, 100, 2, 0, 0); Game.player.setMode(8); break;
                            }
                            else { if (animomation.isFinished()) markRemoved(); }
                            break;
                        case 78:
                            // Health is held at 0x1400 for as long as the actor stays in this
                            // state.
                            health = 0x1400;
                            // wakeDelay is static, so it is shared by all actors and only counts
                            // down.
                            if (animomation.isFinished()) { if (wakeDelay <= 0) { setAction(79); addAction(0x96, 1); } else wakeDelay--; }
                            break;
                        case 79: updateAwaken(); break;
                        case 80:
                            if (attributes[10] != -1) {
                                if (waypoint == null) waypoint = findUnitById(attributes[10]);
                                if (attributes[20] > 0) { addAction(0, -1); attributes[20]--; }
                                else if (waypoint == null) { setAction(8); break; }
                                else { addAction(1, -1); faceToward(waypoint.x, waypoint.y); if (canAttack(waypoint.x, waypoint.y, 768)) { attributes[20] = waypoint.waitTime; waypoint = findUnitById(waypoint.nextId); } }
                                // Within 160 of the player, or once combat is under way, the
                                // patrol turns into a chase.
                                if (inAttackRange && (Game.distanceBetween(this, Game.player) <= 160 || combatMode != 0)) { if (combatMode == 0) { addAction(49, 1); Game.playSound(9); Game.resetBattle(); combatMode = 2; } addAction(0, 1); setAction(1); }
                                break;
                            }
                            setAction(8); break;
                        case 0x51: updateTileSeek(inAttackRange); break;
                        case 82: updateLeap(); break;
                        case 84: updateChaseWalk(); break;
                        default: break;
                    }
                    // An attached actor takes its owner's velocity before its bounds are
                    // refreshed.
                    if (owner != null) { velX = owner.velX; velY = owner.velY; }
                    refreshBounds();
                    // Velocity set during this tick is applied once by refreshBounds and then
                    // cleared. Only state 82 keeps its velocity into the next frame.
                    if (state != 82) { velX = 0; velY = 0; }
                }
                return;
            case 2: updateAi(); return;
            case 3: checkHits(); return;
            case 4: updateBehavior2(); return;
            case 5: act(); return;
            case 6: updateState3(); return;
            case 7: runStateMachine(); return;
            // Type 8 must be a Creature instance; otherwise the cast throws ClassCastException.
            case 8: ((Creature) this).update(); return;
            case 9: updateInteraction(); return;
            case 10: updateBehavior3(); return;
            case 11: updateCombat2(); return;
            case 12: updateIdle(); return;
            case 13: return;
            case 14: updateSupport(); return;
            case 15: handleAction(); return;
            case 17: updateEffect(); return;
            case 18: tick(); return;
            case 19: runPhase(); return;
            case 20: updateMovement(); return;
            case 22: updateByState(); updateAttached(); return;
            case 23: runStateMachine2(); break;
            case 100: applyLinkedEffects(); return;
            case 101: updateSpawner(); return;
            case 103: processTrigger(); return;
            case 104: handleTrigger(); return;
            case 105: tryGrab(); return;
            case 106: clearSelection(); return;
            case 107: updateHoverHighlight(); return;
            case 108: updateHitbox(); return;
            case 109: updateCursorHover(); return;
            default: break;
        }
    }
}
