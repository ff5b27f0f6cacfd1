/**
 * Behaviour is driven by the pseflag array, and positions are 8.8 fixed point. Static fields such
 * as alertState, zoneEntered and limitRect are shared by every actor.
 */
class Actor {
    public static Waypoint[] leaderDist = new Waypoint[500];
    public static int leaderDistCount = 0;
    int state;
    int scale;
    int subType;
    int typeId;
    int pixelX;
    int pixelY;
    private int rmvTilesTime;
    private int remvFlag;
    int velX;
    int velY;
    int accX;
    int windFactor;
    int tileX;
    int tileY;
    int flags;
    int[] pseflag;
    int[] bounds;
    int[] hitBox;
    int[] lbox;
    int layer;
    Animation2 anim;
    Animation2 paddleAnim;
    private static boolean doAlert = false;
    private static int stepSize = 4;
    Actor inst3;
    Actor ppaddle;
    Actor projectile;
    private Actor inst2;
    private Actor ball;
    private static int globalCounter = 0;
    static int frameCounter = 0;
    private static int selectedIndex = -1;
    static boolean zoneEntered = false;
    private static int[] limitRect;
    private static int defaultLimit = 15;
    static boolean active = true;
    static boolean frozen = false;
    static int pendingCount = 0;
    static int alertState = 0;
    private static int lastFrame = 0;
    private static int defaultDelay = 30;
    public static int[] offsets;
    static int flashTimer = 0;
    static boolean flashActive = false;
    static int lastState;
    private int counter;

    // Runs the behaviour of a trigger zone; pseflag[2] selects the kind of trigger.
    private void handleTrigger() {
        switch (pseflag[2]) {
            case 0:
                if (Game.encloses(Game.player.bounds, bounds)) {
                    Config.trapEnabled = false;
                    return;
                }
                break;

            case 1:
                // Slope: keeps the player's y on the line through the zone
                if (Game.player.ppaddle == null && (Game.pointInside(Game.player.pixelX, Game.player.pixelY, lbox)
                        || Game.pointInside(Game.player.pixelX, Game.player.pixelY, hitBox))) {
                    // Claiming ppaddle keeps one zone in control of the player. Entry needs it to
                    // be null, and release needs it to be this zone.
                    Game.player.ppaddle = this;
                    int dx = bounds[2] - bounds[0];
                    int dy = bounds[3] - bounds[1];
                    // pseflag[3] picks the slope direction. The resulting angle is kept in
                    // pseflag[4].
                    if (pseflag[3] == 0) {
                        pseflag[4] = MathUtil.angleOf(dx, dy);
                    } else {
                        dy = bounds[1] - bounds[3];
                        pseflag[4] = MathUtil.angleOf(dx, dy);
                    }
                    int run = MathUtil.fixedScale(dx >> 8);
                    int rise = MathUtil.fixedScale(dy >> 8);
                    // Mode 1 measures y from bounds[3] and mode 0 from bounds[1], scaled by how
                    // far the player is past bounds[0].
                    if (pseflag[3] == 1) {
                        Game.player.pixelY = bounds[3] - (Game.player.pixelX - bounds[0]) * rise / run;
                    } else {
                        Game.player.pixelY = bounds[1] + (Game.player.pixelX - bounds[0]) * rise / run;
                    }
                    // Layer 20 is the default. A value of 20 in pseflag[9] leaves the player's
                    // layer alone, and leaving the slope restores 20.
                    if (pseflag[9] != 20) {
                        ((Actor) Game.player).layer = pseflag[9];
                    }
                    return;
                }
                // Release happens only once the player's point is outside the whole bounds, not
                // just outside the entry boxes.
                if (Game.player.ppaddle == this && !Game.pointInside(Game.player.pixelX, Game.player.pixelY, bounds)) {
                    Game.player.ppaddle = null;
                    ((Actor) Game.player).layer = 20;
                    return;
                }
                break;

            case 2:
                // The countdown runs only while pseflag[8] differs from pseflag[7]. An alert bumps
                // pseflag[7] once to start it, and at zero or below the timer fires and the zone
                // is removed.
                if (pseflag[8] != pseflag[7]) {
                    pseflag[8]--;
                    if (pseflag[8] <= 0) {
                        Game.onTimerExpired();
                        remove();
                        return;
                    }
                    break;
                }
                if (alertState != 0) {
                    pseflag[7]++;
                    return;
                }
                break;

            case 3:
                if (Game.overlaps(Game.player.hitBox, bounds) && Game.player.ppaddle == null) {
                    Game.player.ppaddle = this;
                    Game.player.inTriggerZone = true;
                    return;
                }
                if (Game.player.ppaddle == this && !Game.overlaps(Game.player.hitBox, bounds)) {
                    Game.player.ppaddle = null;
                    Game.player.inTriggerZone = false;
                    return;
                }
                break;

            case 5:
                // Sets the shared alertState only from 0, so an alert already running is not
                // restarted.
                if (alertState == 0 && Game.overlaps(bounds, Game.player.bounds)) {
                    alertState = 2;
                    return;
                }
                break;

            case 6:
                if (Game.overlaps(bounds, Game.player.hitBox)) {
                    dealDamage(Game.player, 80, 0, 0, 0);
                    // Damage is dealt on every frame of overlap. hurtTimer is reset to 16 only
                    // after it has run down, so it is not refreshed while still counting.
                    if (Game.player.hurtTimer <= 0) {
                        Game.player.hurtTimer = 16;
                        return;
                    }
                }
                break;

            case 7:
                if (Game.overlaps(bounds, Game.player.bounds)) {
                    Game.teleportTarget = this;
                    return;
                }
                break;

            case 8:
                // Moves the scroll position, entities and player over to the linked zone
                if (Game.teleportTarget != null && Game.overlaps(bounds, Game.player.lbox) && Game.scrollX >= bounds[0] >> 8) {
                    // Positions and bounds are 8.8 fixed point, but scrollX is in whole pixels,
                    // hence the shifts. The scroll keeps its distance past this zone's left edge,
                    // less the player's horizontal speed in pixels. For example, scrollX 300, left
                    // edge 256<<8 and velX 512 give an offset of 300 - 256 - 2 = 42.
                    int offset = Game.scrollX - (bounds[0] >> 8) - (((Actor) Game.player).velX >> 8);
                    Game.scrollX = (Game.teleportTarget.bounds[0] >> 8) + offset;
                    for (int idx = 0; idx < Game.entityCount; idx++) {
                        Actor other;
                        if ((other = Game.entities[idx]) != null && (other.typeId == 1
                                || other.typeId == 4 && Game.itemKinds[other.pseflag[0]] == 4
                                || other.typeId == 6 || other.typeId == 7 || other.typeId == 2 || other.typeId == 23)) {
                            // A type-4 entity keeps its own x. Instead, every marker not set to -1
                            // is shifted by the distance between the two zones, and this shift is
                            // applied once for each such entity found.
                            if (other.typeId == 4) {
                                for (int mark = 0; mark < Game.markerCount; mark++) {
                                    if (Game.markerX[mark] != -1) {
                                        int rel = Game.markerX[mark] - bounds[0];
                                        Game.markerX[mark] = Game.teleportTarget.bounds[0] + rel;
                                    }
                                }
                            } else {
                                // Other listed types keep their offset from this zone's left edge,
                                // so they land at the same spot relative to the target zone.
                                int rel = other.pixelX - bounds[0];
                                other.pixelX = Game.teleportTarget.bounds[0] + rel;
                            }
                        }
                    }
                    int rel = Game.player.pixelX - bounds[0];
                    Game.player.pixelX = Game.teleportTarget.bounds[0] + rel;
                    Game.recenterCamera();
                    return;
                }
                break;

            case 9:
                // Checking for state 17 stops mode 17 from being set again on every frame.
                if (Game.player.state != 17 && Game.overlaps(bounds, Game.player.bounds)) {
                    Game.player.setMode(17);
                    return;
                }
                break;

            case 10:
                if (Game.player.state == 12 && Game.overlaps(bounds, Game.player.bounds)) {
                    if (canReach(96, Game.player.pixelX, Game.player.pixelY)) {
                        dropItem();
                    }
                    if (Game.isKeyPressed(16416)) {
                        Game.player.setAction(119, 1);
                        Game.player.state = 40;
                        ((Actor) Game.player).velX = ((Game.player.flags & 1) != 0) ? -2560 : 2560;
                        Game.player.velY = -2560;
                        Game.playMusic(3);
                        return;
                    }
                    break;
                }
                // Any frame where the player is outside the zone or not in state 12 finishes the
                // turn.
                finishTurn();
                return;

            case 12:
                if (Game.overlaps(Game.player.bounds, bounds)) {
                    // The billboard refreshes on the first frame inside and then every 20 frames,
                    // because the timer is set to 20 and decremented in the same frame.
                    if (Game.billboardTimer <= 0) {
                        Game.refreshBillboard();
                        Game.billboardTimer = 20;
                    }
                    Game.billboardTimer--;
                    return;
                }
                break;

            case 15:
                if (Game.overlaps(Game.player.bounds, bounds)) {
                    Game.pendingEvent = pseflag[5];
                    remove();
                    return;
                }
                break;

            case 17: {
                // With the player's pseflag[3] at zero or below, the player is put in mode 17 and
                // nothing else in this case runs.
                if (Game.player.pseflag[3] <= 0) {
                    Game.player.setMode(17);
                    return;
                }
                int idx = 0;
                int found;
                while (true) {
                    if (idx >= Game.visibleCount) {
                        found = 0;
                        break;
                    }
                    if (Game.isActive(Game.visibleActors[idx]) && Game.visibleActors[idx].typeId == 1
                            && Game.visibleActors[idx].isOnScreen() && !isLinkedTo(Game.visibleActors[idx])
                            && Game.overlaps(Game.viewBox, Game.visibleActors[idx].bounds)) {
                        found = 1;
                        break;
                    }
                    idx++;
                }
                // alertState is shared by all actors. It clears only when no on-screen type-1
                // actor that is unlinked to this zone overlaps the view.
                if (found == 0) {
                    alertState = 0;
                }
                for (int k = 0; k < Game.actorCount; k++) {
                    if (Game.actors[k].typeId == 1 && (Game.encloses(Game.actors[k].bounds, bounds) || Game.overlaps(Game.actors[k].bounds, bounds))) {
                        // Every type-1 actor inside or touching the zone gets pseflag[52] set to
                        // 100 on each frame it stays there.
                        Game.actors[k].pseflag[52] = 100;
                    }
                }
                if (Game.overlaps(Game.player.hitBox, bounds) && Game.player.ppaddle == null) {
                    Game.player.ppaddle = this;
                    ((Actor) Game.player).velX = 0;
                    Game.player.velY = 0;
                    // rmvTilesTime is 100 while the player is held here and 0 after release.
                    // Leaving also raises both the Config stop and reset requests.
                    Game.player.rmvTilesTime = 100;
                    return;
                }
                if (Game.player.ppaddle == this && !Game.overlaps(Game.player.hitBox, bounds)) {
                    Game.player.ppaddle = null;
                    Config.stopRequested = true;
                    Config.resetRequested = true;
                    ((Actor) Game.player).velX = 0;
                    Game.player.velY = 0;
                    Game.player.rmvTilesTime = 0;
                    return;
                }
                break;
            }

            case 18:
                if (Game.getGameMode() != 7 && Game.getGameMode() != 8) {
                    if (Game.player.equippedItem != -1) {
                        if (Config.altAnim) {
                            Game.player.setAction(214, -1);
                        } else {
                            Game.player.setAction(0, -1);
                        }
                    } else {
                        Game.player.setAction(0, -1);
                    }
                    ((Actor) Game.player).velX = 0;
                    Game.player.velY = 0;
                    Game.player.accX = 0;
                    ((Actor) Game.player).windFactor = 0;
                    // exitPhase 0 ends the level at once. In phase 1, the exit is scheduled only
                    // once fadeLevel reaches 255, with a delay of 30.
                    if (Game.exitPhase == 0) {
                        Game.endLevel();
                        return;
                    }
                    if (Game.exitPhase == 1 && Game.fadeLevel == 255) {
                        Game.playMusic(7);
                        Game.scheduleExit(this, 30);
                        return;
                    }
                    break;
                }
                // In game mode 7, the fade starts from full, and once fadeLevel reaches 0 the
                // player switches to mode 34 and the zone is removed. Mode 8 does nothing here.
                if (Game.getGameMode() == 7) {
                    if (Game.fadeLevel == 255) {
                        Game.beginFadeOut();
                    }
                    if (Game.fadeLevel == 0) {
                        Game.player.setMode(34);
                        remove();
                        return;
                    }
                }
                break;

            case 19:
                if (Game.overlaps(Game.player.bounds, bounds) && Config.bonusEnabled) {
                    Game.cameraDx = pseflag[5];
                    Game.cameraDy = pseflag[6];
                    // The shift applies after the multiply, so a pseflag[5] of 2 gives (3*2)<<8 =
                    // 1536.
                    Game.cameraVelX = 3 * pseflag[5] << 8;
                    Game.cameraVelY = 3 * pseflag[6] << 8;
                    return;
                }
                // Whenever the player is outside a case-19 zone, or bonusEnabled is off, that zone
                // zeroes the camera offset and speed on every frame.
                Game.cameraDx = 0;
                Game.cameraDy = 0;
                Game.cameraVelX = 0;
                Game.cameraVelY = 0;
                return;

            case 20:
                if (Game.overlaps(Game.player.bounds, bounds)) {
                    Game.player.setMode(76);
                    zoneEntered = true;
                    Game.playMusic(12);
                    return;
                }
                // zoneEntered is static. The restore runs once after leaving, and the flag is
                // shared by every case-20 zone.
                if (zoneEntered) {
                    zoneEntered = false;
                    Game.player.setMode(1);
                    Actor player = Game.player;
                    Game.player.velY = 0;
                    player.velX = 0;
                    Game.playMusic(1);
                    Game.pendingEvent = 0;
                    return;
                }
                break;

            case 21:
                if (isOnScreen()) {
                    Actor target = Game.findActor(pseflag[10]);
                    int x = MathUtil.randomBetween(bounds[0], bounds[2]);
                    // Spawns one effect every ninth frame at a random x along the top edge until
                    // pseflag[7] passes 2. Starting from 0, that makes three effects, after which
                    // bit 0x20 is cleared on the linked actor.
                    if (pseflag[7] <= 2 && MathUtil.frameCount % 9 == 0) {
                        Game.spawnEffect(x, bounds[1]);
                        pseflag[7]++;
                    }
                    if (pseflag[7] > 2) {
                        if (target != null) {
                            target.flags &= ~0x20;
                        }
                        remove();
                    }
                    return;
                }
                break;

            case 22: {
                if (!Game.overlaps(Game.player.bounds, bounds)) {
                    return;
                }
                Actor target;
                if ((target = Game.findActor(pseflag[10])) != null && target.typeId == 20) {
                    target.state = 14;
                }
                remove();
                return;
            }

            case 23: {
                if (!Game.overlaps(Game.player.bounds, bounds)) {
                    return;
                }
                Actor target;
                if ((target = Game.findActor(pseflag[10])) != null && target.typeId == 20) {
                    target.state = 16;
                }
                remove();
                return;
            }

            case 24:
                if (!Game.overlaps(Game.player.bounds, bounds)) {
                    return;
                }
                // Every 60th frame, an enemy appears 20 to 220 pixels right of scrollX. The zone
                // is removed only when pseflag[5] counts down exactly to zero, so a count starting
                // at zero or below keeps spawning.
                if (MathUtil.frameCount % 60 == 0) {
                    Game.spawnEnemyAt(Game.scrollX + MathUtil.randomBetween(20, 220));
                    pseflag[5]--;
                    if (pseflag[5] == 0 && pseflag[5] != -1) {
                        Actor target;
                        if (pseflag[10] != -1 && (target = Game.findActor(pseflag[10])) != null) {
                            target.activate();
                        }
                        remove();
                        return;
                    }
                }
                break;

            case 25:
                if (Game.overlaps(Game.player.bounds, bounds)) {
                    Game.setHugeWall(pseflag[7], false);
                    return;
                }
                break;

            case 26:
                if (Game.overlaps(Game.player.bounds, bounds)) {
                    Game.setHugeWall(pseflag[7], true);
                    return;
                }
                break;

            case 27:
                for (int idx = 0; idx < Game.actorCount; idx++) {
                    if (Game.actors[idx] != null && Game.actors[idx].typeId == 14 && Game.actors[idx].pseflag[1] == 6
                            && Game.encloses(Game.actors[idx].bounds, bounds)) {
                        Game.actors[idx].activate();
                    }
                }
                return;

            case 28:
                if (Game.overlaps(Game.player.bounds, bounds)) {
                    flashActive = true;
                    flashTimer = 140;
                    remove();
                    return;
                }
                break;

            case 29:
                if (Game.overlaps(Game.player.hitBox, bounds)) {
                    if (!Game.player.isStunned()) {
                        Game.player.setMode(79);
                        ((Actor) Game.player).velX = 0;
                        Game.player.velY = 0;
                        return;
                    }
                    break;
                }
                // Leaving the zone while stunned returns the player to mode 1.
                if (Game.player.isStunned()) {
                    Game.player.setMode(1);
                    return;
                }
                break;

            case 30:
                if (Game.overlaps(Game.player.bounds, bounds)) {
                    // The multiplier doubles only once per zone, because the zone is removed on
                    // entry.
                    Config.scoreMultiplier <<= 1;
                    remove();
                    return;
                }
                break;

            case 31:
                // Clears every 20-pixel tile covered by the zone
                if (isOnScreen()) {
                    // Tiles are 20 pixels, and pseflag[0] and pseflag[1] give the size in pixels.
                    // A 45-pixel width covers 45/20 + 1 = 3 columns, and pixelX 5120 is column 1.
                    int col = (pixelX >> 8) / 20;
                    int row = (pixelY >> 8) / 20;
                    int cols = pseflag[0] / 20 + 1;
                    int rows = pseflag[1] / 20 + 1;
                    for (int dy = 0; dy < rows; dy++) {
                        for (int dx = 0; dx < cols; dx++) {
                            Game.clearTile(col + dx, row + dy);
                        }
                    }
                    remove();
                    return;
                }
                break;

            case 32:
                Screen.flashPending = true;
                remove();
                return;

            case 33:
                if (isOnScreen()) {
                    limitRect = null;
                    limitRect = new int[4];
                    limitRect[0] = pixelX;
                    limitRect[1] = pixelY;
                    // pseflag[0] and pseflag[1] are whole pixels shifted into 8.8, so a width of
                    // 100 adds 25600 to pixelX. limitRect is static: the latest case-33 zone wins,
                    // and case 34 clears it.
                    limitRect[2] = pixelX + (pseflag[0] << 8);
                    limitRect[3] = pixelY + (pseflag[1] << 8);
                    remove();
                    return;
                }
                break;

            case 34:
                if (isOnScreen()) {
                    limitRect = null;
                    remove();
                    return;
                }
                break;

            case 35:
                if (isOnScreen() && Game.overlaps(Game.player.bounds, bounds) && Game.isEffectEnabled()) {
                    // The spawn x is limited to the horizontal overlap of the view and the zone.
                    // Nothing is spawned when that overlap is empty.
                    int left = Game.viewBox[0] > bounds[0] ? Game.viewBox[0] : bounds[0];
                    int right;
                    if ((right = Game.viewBox[2] > bounds[2] ? bounds[2] : Game.viewBox[2]) > left) {
                        Game.spawnEffect(MathUtil.randomBetween(left, right), bounds[1]);
                    }
                    return;
                }
                break;

            case 36:
                if (Game.player.ppaddle != null && Game.overlaps(Game.player.ppaddle.bounds, bounds)) {
                    if (pseflag[5] != 0) {
                        ((Actor) Game.player.ppaddle).velX = (pseflag[5] << 8) - 256;
                    }
                    if (pseflag[6] != 0) {
                        Game.player.ppaddle.velY = pseflag[6] << 8;
                        return;
                    }
                }
                break;

            case 37:
                if (pseflag[9] != 20) {
                    ((Actor) Game.player).layer = pseflag[9];
                }
                for (int idx = 0; idx < Game.gasCount; idx++) {
                    if (Game.gasArr[idx] != null) {
                        Game.gasArr[idx].markDirty(3);
                        Actor target;
                        // A gas counts when it touches the zone, when a ranged type covers it, or
                        // when its point in pseflag[15] and pseflag[16] lies inside. The linked
                        // actor must also exist, and the zone must enclose the view.
                        if ((Game.touches(Game.gasArr[idx], bounds)
                                || isRangedType(Game.gasArr[idx].pseflag[0]) && Game.covers(Game.gasArr[idx], bounds)
                                || Game.pointInside(Game.gasArr[idx].pseflag[15], Game.gasArr[idx].pseflag[16], bounds))
                                && (target = Game.findActor(pseflag[10])) != null
                                && Game.encloses(bounds, Game.viewBox)) {
                            Game.gasArr[idx].pseflag[13] = 2;
                            Game.gasArr[idx].pseflag[17] = 0;
                            Game.gasArr[idx].state = 2;
                            target.activate();
                            remove();
                        }
                    }
                }
                return;

            case 38:
                if (!Game.overlaps(bounds, Game.player.hitBox) && !Game.pointInside(Game.player.pixelX, Game.player.pixelY, bounds)) {
                    break;
                }
                Config.hideHud = false;
                break;

            default:
                break;
        }
    }

    /**
     * Removes this actor, clears the cursor and resets the selection when it meets the focus in
     * edit mode or the player otherwise. Focus states 10 and 11, and player state 17, keep it.
     */
    private void clearSelection() {
        if (Game.isInEditMode()) {
            if (Game.overlaps(bounds, Game.focus.bounds) && (Game.focus.state != 11) && (Game.focus.state != 10)) {
                remove();
                Game.clearCursor();
                Game.selection = 0;
                return;
            }
        } else if (Game.overlaps(bounds, Game.player.bounds) && (Game.player.state != 17)) {
            remove();
            Game.clearCursor();
            Game.selection = 0;
        }
    }

    private void updateInteraction() {
        if (Game.isInEditMode()) {
            // In edit mode, bit 8 is set on every update.
            flags = flags | 8;
        }
        // pseflag[7] picks the interaction kind. pseflag[3] marks that the player has touched the
        // actor, and a pseflag[4] of 1 makes it be removed once the player leaves.
        switch (pseflag[7]) {
            case 0:
            case 2:
                if (Game.overlaps(Game.player.hitBox, bounds)) {
                    if (pseflag[0] == 73 || pseflag[0] == 72) {
                        if (Game.player.state == 6 || Game.player.state == 12) {
                            flags &= ~0x10;
                            pseflag[3] = 1;

                            if ((Game.player.flags & 1) != 0) {
                                setFacing(true);
                            } else {
                                setFacing(false);
                            }
                            Game.player.pseflag[5] = pseflag[5];
                            // Only the four codes 2, 8, 4 and 6 get an animation, each mapped to a
                            // fixed id. paddleAnim is created once and reused, only moved to the
                            // player's tile.
                            if (pseflag[5] == 2 || pseflag[5] == 8 || pseflag[5] == 4 || pseflag[5] == 6) {
                                tileX = Game.toTileX(Game.player.pixelX);
                                tileY = Game.toTileRow(Game.player.pixelY);
                                if (paddleAnim == null) {
                                    paddleAnim = new Animation2(Game.sprites[5], tileX, tileY);
                                }
                                paddleAnim.setPosition(tileX, tileY);
                                if (pseflag[5] == 2) {
                                    paddleAnim.play(101, -1);
                                } else if (pseflag[5] == 8) {
                                    paddleAnim.play(102, -1);
                                } else if (pseflag[5] == 4) {
                                    paddleAnim.play(95, -1);
                                } else if (pseflag[5] == 6) {
                                    paddleAnim.play(97, -1);
                                }
                            }
                            switch (pseflag[0]) {
                                case 73:
                                    Game.player.pseflag[4] = 38;
                                    if (Game.player.state == 12) {
                                        Game.player.setAction(Game.player.pseflag[4], 1);
                                        Game.player.state = 10;
                                    }
                                    break;
                                case 72:
                                    if (Game.player.facingMode == 1) {
                                        Game.player.pseflag[4] = 40;
                                    } else if (Game.player.facingMode == 3) {
                                        Game.player.pseflag[4] = 39;
                                    }
                                    break;
                            }
                        } else {
                            // Bit 0x10 is set again while the player is in contact but in a state
                            // other than 6 or 12.
                            flags |= 0x10;
                        }
                    } else {
                        flags &= ~0x10;
                        pseflag[3] = 1;
                    }
                } else if (pseflag[3] == 1) {
                    if (pseflag[4] == 1) {
                        remove();
                        paddleAnim = null;
                    } else {
                        flags |= 0x10;
                        paddleAnim = null;
                    }
                }
                break;
            case 6:
                if (Game.overlaps(bounds, Game.player.hitBox) && pseflag[3] == 0) {
                    flags &= ~0x10;
                    pseflag[3] = 1;
                }

                if (pseflag[3] == 1) {
                    this.setAction(pseflag[0], -1);
                    pseflag[11]++;
                    // Plays the animation three times through, then removes itself
                    int tote = 0;
                    // Sums the frame lengths of the current animation, and pseflag[11] counts
                    // updates. For example, 4 frames of length 3 give 12, so removal comes after
                    // 36 updates.
                    for (int h = 0; h < anim.getAnimation().frameCountOf(this.getAnimId()); h++) {
                        tote += anim.getAnimation().frameLength(this.getAnimId(), h);
                    }
                    if (pseflag[11] >= tote * 3) {
                        pseflag[11] = 0;
                        pseflag[3] = 0;
                        remove();
                    }
                }
                break;
            case 1:
                if (Game.pointInside(Game.player.pixelX, Game.player.pixelY, bounds)) {
                    // With bit 32 set, bit 0x10 is left as it is. Otherwise bit 0x10 is set only
                    // when the player's inst3 exists and has bit 16 clear.
                    if ((flags & 32) == 0) {
                        if (Game.player.inst3 != null && (Game.player.inst3.flags & 16) == 0) {
                            flags |= 16;
                        } else {
                            flags &= ~0x10;
                        }
                    }
                    pseflag[3] = 1;
                } else if (pseflag[3] == 1) {
                    if (pseflag[4] == 1) {
                        remove();
                        paddleAnim = null;
                    }
                }
                break;
            case 3:
                break;
            case 4:
                if (Game.encloses(bounds, Game.viewBox)) {
                    remove();
                }
                break;
            case 5:
                // Keeps looking up the actor linked by pseflag[10] until it is type 6 and the
                // player is not in state 9, then removes this one.
                if ((projectile == null || (projectile.typeId != 6)) || (Game.player.state == 9)) {
                    if (pseflag[10] != -1) {
                        projectile = Game.findActor(pseflag[10]);
                    }
                } else {
                    remove();
                    projectile = null;
                }
                break;
            default:
                break;
        }
    }

    private void updateIdle() {
        switch (state) {
            case 0:
                markDirty(0);
                // Player state 43 counts as in range even without overlap.
                if (Game.overlaps(lbox, Game.player.hitBox) || 43 == Game.player.state) {
                    boolean check = false;

                    switch (Game.player.state) {
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 63:
                        case 43:
                        case 64:
                            check = true;
                            break;
                        default:
                            break;
                    }

                    if (check && Game.player.onGround) {

                        // 64 * 200 is 12800, which is 50 pixels in 8.8, so the reach test is made
                        // from a point left of the item.
                        if (canReach(96, pixelX - 64 * 200, pixelY)) {
                            dropItem();
                        }
                        // Key 16416 while on the ground starts mode 43, and turns the player
                        // around to face the item when it is on the other side.
                        if (Game.isKeyPressed(16416) && Game.player.state != 7 && Game.player.state != 43) {
                            if (Game.player.state != 17) {
                                if (Game.overlaps(lbox, Game.player.hitBox)) {
                                    Game.playSound(12);
                                    Game.player.setMode(43);
                                    if (!Game.player.isSameSideAs(this)) {
                                        Game.player.flags ^= 1;
                                        Game.player.anim.mirror ^= 1;
                                    }
                                }
                            }
                        }
                        // Pickup happens on action plus key while the boxes meet, or when
                        // animation 82 reaches its last frame while in contact.
                        if ((Game.isActionPressed() && Game.isKeyPressed(16416) && (Game.overlaps(lbox, Game.player.hitBox) || Game.overlaps(lbox, Game.player.lbox))) || (Game.player.getAnimId() == 82 && Game.player.getFrameIndex() == Game.player.getFrameTotal() - 1 && (Game.overlaps(lbox, Game.player.hitBox) || Game.overlaps(lbox, Game.player.lbox)))) {
                            finishTurn();
                            switch (pseflag[0]) {
                                case 0: {
                                    // The ammo slot is 11, or 13 with double shot, or 15 with
                                    // triple shot. A slot holding -1 stays at -1, and the amount
                                    // added is 15 to 30.
                                    int pointer = 11;
                                    if (Game.player.doubleShot == 1) {
                                        pointer = 13;
                                    } else if (Game.player.tripleShot == 1) {
                                        pointer = 15;
                                    }
                                    Game.sounda[0] = MathUtil.randomBetween(15, 30);
                                    if (Game.player.pseflag[pointer] != -1) {
                                        Game.player.pseflag[pointer] += Game.sounda[0];
                                    }
                                    Game.sid[0] = 9;
                                    break;
                                }
                                case 1:
                                    Game.sounda[1] = pseflag[1];
                                    Game.player.pseflag[16] += pseflag[1];
                                    Game.sid[1] = 1;
                                    break;
                                case 2:
                                    Game.sid[4] = 2;
                                    if (!Game.player.isInAttackArc(1)) {
                                        Game.player.applyEffect(1, 0);
                                    }
                                    break;
                                case 3:
                                    Game.sid[7] = 3;
                                    if (!(Game.player.isInAttackArc(0)) || Game.player.remvFlag != 0) {
                                        Game.player.applyEffect(0, 0);
                                    }
                                    break;
                                case 5:
                                    Game.sid[6] = 5;
                                    if (!Game.player.isInAttackArc(3)) {
                                        Game.player.applyEffect(3, 0);
                                    }
                                    break;
                                case 14:
                                    Game.sid[7] = 14;
                                    if (!Game.player.isInAttackArc(4)) {
                                        Game.player.applyEffect(4, 0);
                                    }
                                    break;
                                case 13:
                                    Config.bonusEnabled = true;
                                    Game.player.setMode(88);
                                    Game.updateScore();
                                    break;
                                case 12:
                                    Game.player.pseflag[22]++;
                                    Game.updateScore();
                                    break;
                                default:
                                    break;
                            }
                            ((Actor) Game.spawnActor(Game.player.pixelX, Game.player.pixelY + 1, 8, 6)).layer = ((Actor) Game.player).layer;
                            remove();
                            return;
                        } else {
                            break;
                        }
                    }
                }
                // When no pickup happens this frame, the turn is finished anyway.
                finishTurn();
                break;
            case 1:
                if (anim.isFinished()) {
                    remove();
                } else {
                    // State 1 follows the player, one unit below, until its animation ends.
                    pixelX = Game.player.pixelX;
                    pixelY = Game.player.pixelY + 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only for types 14 and 15. Gases of these types also trigger a case-37 zone by
     * covering it.
     */
    public static boolean isRangedType(int type) {
        switch (type) {
            case 14:
            case 15:
                return true;
            default:
                return false;
        }
    }

}
