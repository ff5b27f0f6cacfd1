final class Player extends Actor {

    /** Pixel rectangle the camera scroll is clamped to: left, top, right, bottom. */
    public static int[] bounds = new int[4];
    Actor target;
    public static int activeCount = 0;
    Actor[] children = new Actor[MAX_SLOTS];
    boolean stopped = false;
    boolean sfx = true;
    boolean canAct = true;
    boolean canSwitch = true;
    boolean armed = false;
    boolean canMove = true;
    boolean controlEnabled = true;
    static boolean debugMode = false;
    int tickCounter = 0;
    /** Weapon in the current slot, then the two stashed slots; -1 means empty. */
    int currentWeapon = -1;
    int nextWeapon = -1;
    int nextWeaponSub = -1;
    public boolean active = false;
    private int hitCount = 0;
    /** Weapon table, seven entries per weapon; entry 4 is the refill amount. */
    static int[] weaponData;
    /** Tile rectangle the camera is kept inside while the chaser is in it. */
    static int[] cameraZone;
    private static int pendingTicks = 0;
    static boolean disabled = false;
    private static boolean blocked;
    private int facing;
    private static int[] aimAnims;
    private static int[] mapBounds;
    static int[] animFrames;
    private int shakeTimer = 0;
    private int shakeY = 0;
    private int shakeX = 0;
    public static int charge;

    private void updateCamera() {
        // Animation 5 loops and keeps actions enabled. Any other animation except 4 switches to 4
        // and blocks actions. While 4 plays, one tick later it moves to 5.
        if (animator.getAnim() == 5) {
            canAct = true;
        } else if (animator.getAnim() == 5 || animator.getAnim() == 4) {
            pendingTicks += 1;
            if (pendingTicks > 0) {
                canAct = true;
                pendingTicks = 0;
                animator.play(5, -1);
            }
        } else {
            animator.play(4, -1);
            canAct = false;
        }

        // Scroll faster when moving against the chaser's main direction
        int spdVal = (attributes[23] != 0) ? attributes[23] : 9;
        int mvx = 0, mvy = 0;
        // Panning works only while the modifier key is held. A direction against the chaser's
        // dominant axis doubles, for example 9 becomes 18.
        if (World.isHeld(16350) || World.wasPressed(16350)) {
            if (World.isHeld(4242) || World.wasPressed(4242)) {
                if (Math.abs(Chaser.lastOffsetX) > Math.abs(Chaser.lastOffsetY)) mvx = (Chaser.lastOffsetX > 0) ? (-spdVal * 2) : (-spdVal);
                else mvx = -spdVal;
            }
            if (World.isHeld(8776) || World.wasPressed(8776)) {
                if (Math.abs(Chaser.lastOffsetX) > Math.abs(Chaser.lastOffsetY)) mvx = (Chaser.lastOffsetX < 0) ? (spdVal * 2) : spdVal;
                else mvx = spdVal;
            }
            if (World.isHeld(1038) || World.wasPressed(1038)) {
                if (Math.abs(Chaser.lastOffsetX) < Math.abs(Chaser.lastOffsetY)) mvy = (Chaser.lastOffsetY > 0) ? (-spdVal * 2) : (-spdVal);
                else mvy = -spdVal;
            }
            if (World.isHeld(2944) || World.wasPressed(2944)) {
                if (Math.abs(Chaser.lastOffsetX) < Math.abs(Chaser.lastOffsetY)) mvy = (Chaser.lastOffsetY < 0) ? (spdVal * 2) : spdVal;
                else mvy = spdVal;
            }
        }
        World.scrollX += mvx;
        World.scrollY += mvy;
        // The clamps run in order, zone first, then map size, then bounds. Later clamps win, so
        // bounds has the final say.
        if (cameraZone != null && Chaser.hasHorizontalSpan(cameraZone)) {
            if (World.scrollX < MathUtil.toPixel(cameraZone[0])) World.scrollX = MathUtil.toPixel(cameraZone[0]);
            else if (World.scrollX + (400) > MathUtil.toPixel(cameraZone[2])) World.scrollX = MathUtil.toPixel(cameraZone[2]) - (400);
            if (World.scrollY < MathUtil.toPixel(cameraZone[1])) World.scrollY = MathUtil.toPixel(cameraZone[1]);
            else if (World.scrollY + (240) > MathUtil.toPixel(cameraZone[3])) World.scrollY = MathUtil.toPixel(cameraZone[3]) - (240);
        }
        World.scrollX = (World.scrollX < 0) ? 0 : World.scrollX;
        World.scrollY = (World.scrollY < 0) ? 0 : World.scrollY;
        if (World.scrollX + (400) > Animator.getWidth(1)) World.scrollX = Animator.getWidth(1) - (400);
        if (World.scrollY + (240) > Animator.getHeight(1)) World.scrollY = Animator.getHeight(1) - (240);
        if (World.scrollX < bounds[0]) World.scrollX = bounds[0];
        if (World.scrollX + (400) > bounds[2]) World.scrollX = bounds[2] - (400);
        if (World.scrollY < bounds[1]) World.scrollY = bounds[1];
        if (World.scrollY + (240) > bounds[3]) World.scrollY = bounds[3] - (240);
        // The camera centre is the scroll position plus half the view, 200 and 120.
        cameraX = (World.toTileX(World.scrollX << 8) + 200);
        super.cameraY = (World.toTileY(World.scrollY << 8) + 120);

        updateBounds();

        // Small camera shake, a new direction every few ticks
        if (shakeTimer == 0) {
            if (shakeY <= 0) shakeY = 1;
            else shakeY = -1;
            if (shakeX <= 0) shakeX = 1;
            else shakeX = -1;
            // Horizontal shake is 1 or 2 pixels, vertical shake always 1. Shake is applied only on
            // even frames.
            shakeX *= MathUtil.random(1, 2);
        }
        shakeTimer++;
        if ((MathUtil.frameCount % 2) == 0) {
            World.scrollY += shakeY;
            World.scrollX += shakeX;
            if (shakeTimer > 5) {
                shakeTimer = 0;
            }
        }
        // Pressing the key, or losing movement or control, ends this mode through state 69.
        if (World.wasPressed(16416) || !canMove || !controlEnabled) {
            setState(69);
        } else if (World.wasPressed(65536) && armed) {
            spawnProjectile();
            World.player.armed = false;
            Actor.shotCount = 0;
            debugMode = false;
        }

        if (getAnim() == 2 && input.isPressing()) {
            setAnim(3, -1);
        }

        Player ls = this;
        if (canAct) {
            int offset = 0;
            // On odd ticks the spawn column moves 8 pixels left.
            if ((World.tickCount % 2) != 0) {
                offset = 8;
            }

            int startX = World.scrollX + 200 - offset << 8;
            int startY = World.scrollY + 120 << 8;
            int endX = World.scrollX + 200 - offset << 8;
            // The spawn is 50 pixels above the bottom of the view, aimed up at the view centre.
            // Its attributes 15 and 16 hold that centre in pixels.
            int endY = World.scrollY + 240 - 50 << 8;
            int angle = MathUtil.angle(startX - endX, startY - endY);
            Actor spawned = World.spawn(20, angle, endX, endY, 50, endX, endY, false, 0);
            if (spawned != null) {
                spawned.attributes[15] = startX >> 8;
                spawned.attributes[16] = startY >> 8;
            }
        }
    }

    private void handleIdle() {
        int phase;
        // Any phase other than 1 zeroes all three velocities and the frame timer every tick, so
        // the idle pose cannot drift.
        if ((phase = getPhase()) != 1) {
            super.velX = 0;
            super.velY = 0;
            super.velZ = 0;
            frameTimer = 0;
        }

        // A press leaves idle for the menu state 63 when the menu is open, otherwise for the
        // normal state 1, and re-enables switching and acting.
        if (input.isPressing()) {
            super.velX = 0;
            super.velY = 0;
            super.velZ = 0;
            frameTimer = 0;
            if (World.isMenuOpen()) {
                setAnim(0, 1);
                setState(63);
            } else {
                setAnim(0, 1);
                setState(1);
            }
            World.player.canSwitch = true;
            World.player.canAct = true;
        }
    }

    private void handleInteraction() {
        if (input.isPressing()) {
            // Each press flips the target's facing, so two presses in a row leave it facing the
            // way it started.
            if (World.player.target.isFacingRight()) World.player.target.setFacingRight(false);
            else World.player.target.setFacingRight(true);

            if (World.isMenuOpen()) {
                World.player.target.attributes[9] = 0;
                clearMarkers();
                setAnim(0, 1);
                setState(63);
            } else {
                World.player.target.setAnim(102, 1);
                if (currentWeapon == 3) {
                    setAnim(88, 1);
                    setState(83);
                } else {
                    setAnim(0, 1);
                    setState(1);
                }
            }
            // Switching and acting come back only once the target has been hit or has reached
            // state 69; otherwise they stay as they were.
            if (World.player.target.hasHit() || World.player.target.state == 69) {
                World.player.canSwitch = true;
                World.player.canAct = true;
            }
        }
    }

    private void handleAttack() {
        // With no target, or a dead one, the attack ends right away and falls back to state 63 or
        // 1 depending on the menu.
        if (target == null || Actor.isDead(target)) {
            if (World.isMenuOpen()) setState(63);
            else setState(1);
        } else {
            // A target in state 12 also ends the attack, and the early return skips the result
            // poll below.
            if (target.state == 12) {
                if (World.isMenuOpen()) setState(63);
                else setState(1);
                return;
            }
            // The target is held at the player's height for the whole hold.
            target.y = y;
            if (testCollision(103, x, y - 6000)) {
                resolveCollision();
            }
            // Only results 1 and 0 are handled; any other value leaves both actors in their
            // current states for this tick.
            int result = World.pollResult(16416, 50, 100, 15);

            if (World.isMenuOpen()) {
                World.player.setAnim(19, 1);
            } else {
                World.player.setAnim(203, 1);
            }
            if (World.player.markersActive) {
                World.player.resetMarkers();
            }
            if (result == 1) {
                World.clearFocus();
                int anim;
                // The branch sets the facing to the value it already has, so the facing never
                // changes here.
                if (isFacingRight()) setFacingRight(true);
                else setFacingRight(false);
                if (World.isMenuOpen()) {
                    anim = 8;
                    // The alternate animation needs the alt flag, attributes[0] at zero and an odd
                    // roll from 0..100, so about half of eligible attacks use it.
                    if (World.altAnimsEnabled && attributes[0] == 0 && MathUtil.random(0, 100) % 2 == 1) {
                        anim = 9;
                    }
                } else {
                    anim = 20;
                    if (World.altAnimsEnabled && attributes[0] == 0 && MathUtil.random(0, 100) % 2 == 1) {
                        anim = 127;
                    }
                }
                // Animation 20 plays silently; every other choice plays sound 18.
                if (anim != 20) World.playSound(18);
                setAnim(anim, 1);
                state = 18;
                target.state = 21;
                World.counters[3]++;
            } else if (result == 0) {
                if (World.isMenuOpen()) {
                    attachEffect(World.player, 25, 1, 0, 0);
                    World.player.setAnim(5, 1);
                    World.player.setState(54);
                    Actor.paused = false;
                } else {
                    World.player.setAnim(209, 1);
                    World.player.setState(54);
                }
                // On failure the player is pushed 512 units in the facing direction, with vertical
                // speed cleared, and moved once straight away.
                if (World.player.isFacingRight()) ((Actor) World.player).velX = 512;
                else ((Actor) World.player).velX = -512;
                ((Actor) World.player).velY = 0;
                World.player.integrateMotion();

                target.state = 1;
            }
        }
    }

    /**
     * Only slot 0 is remapped; any other slot returns the type unchanged. In slot 0 an unlisted
     * type gives -1.
     */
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
        // A weapon that sits in none of the three slots cannot be refilled.
        if (slot != currentWeapon && slot != nextWeapon && slot != nextWeaponSub) return false;

        // The slot's ammo count is checked against -1 before the refill amount from the table is
        // added. For weapon 2 the amount is weaponData[2 * 7 + 4], which is weaponData[18].
        if (World.player.attributes[11] != -1 && slot == currentWeapon) {
            World.player.attributes[11] += weaponData[currentWeapon * 7 + 4];
            // For weapon 0 the paired attribute is set equal to the new count, so the two values
            // stay the same.
            if (slot == 0) World.player.attributes[10] = World.player.attributes[11];
            return true;
        } else if (World.player.attributes[13] != -1 && slot == nextWeapon) {
            World.player.attributes[13] += weaponData[nextWeapon * 7 + 4];
            if (slot == 0) World.player.attributes[12] = World.player.attributes[13];
            return true;
        } else if (World.player.attributes[15] != -1 && slot == nextWeaponSub) {
            World.player.attributes[15] += weaponData[nextWeaponSub * 7 + 4];
            if (slot == 0) World.player.attributes[14] = World.player.attributes[15];
            return true;
        }
        return false;
    }

    // action: 0 = add, 1 = select, 2 = remove, 3 = cycle
    public final void switchWeapon(int weapon, int action) {
        // Select, remove and cycle are refused in states that do not allow switching. Add is never
        // refused.
        if ((action == 3 || action == 1 || action == 2) && !hasAvailableWeapon(weapon, action)) {
            return;
        }

        // The previous weapon is kept so that leaving weapon 3 by cycling can drop out of state 83
        // at the end.
        int previousWeapon = currentWeapon;
        switch (action) {
            case 0 : {
                int slot = weapon;
                Player ls = this;
                // Adding the weapon already held does nothing, except weapon 0, which is pushed
                // down again. A full sub slot is overwritten and lost.
                if (slot != ls.currentWeapon || slot == 0) {
                    if (ls.nextWeapon != -1) {
                        ls.nextWeaponSub = ls.nextWeapon;
                        ls.attributes[14] = ls.attributes[12];
                        ls.attributes[15] = ls.attributes[13];
                    }
                    ls.nextWeapon = ls.currentWeapon;
                    ls.attributes[12] = ls.attributes[10];
                    ls.attributes[13] = ls.attributes[11];
                    ls.currentWeapon = slot;
                    World.player.resetTouch();
                }
                break;
            }
            case 1 : {
                int slot = weapon;
                Player ls = this;
                // Selecting swaps the current weapon with whichever stashed slot holds it. A
                // weapon found in neither slot is treated as the next slot. Each slot's two
                // attributes travel with it.
                if (nextWeapon != -1 && slot != ls.currentWeapon) {
                    int tmpWeapon = ls.currentWeapon;
                    int tmpA = ls.attributes[10];
                    int tmpB = ls.attributes[11];
                    int offA = 12, offB = 13;
                    if (slot == ls.nextWeaponSub) {
                        ls.currentWeapon = ls.nextWeaponSub;
                        ls.nextWeaponSub = tmpWeapon;
                        offA = 14;
                        offB = 15;
                    } else {
                        ls.currentWeapon = ls.nextWeapon;
                        ls.nextWeapon = tmpWeapon;
                    }
                    ls.attributes[10] = ls.attributes[offA];
                    ls.attributes[11] = ls.attributes[offB];
                    ls.attributes[offA] = tmpA;
                    ls.attributes[offB] = tmpB;
                }
                // The HUD cue is skipped only when weapon 2 ends up in the next slot.
                if (nextWeapon != 2) {
                    World.statusHud.play(43, 1);
                }
                break;
            }
            case 2 : {
                // Remove a weapon; the stashed slots move up
                int slot = weapon;
                Player ls = this;
                // Removing the current weapon shifts next to current and sub to next, with the
                // freed slot's attributes zeroed. The early returns also skip the HUD and sound
                // update below.
                if (slot == ls.currentWeapon) {
                    ls.currentWeapon = ls.nextWeapon;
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
                // This call builds a string that is never used, so removing a weapon that is not
                // held has no effect.
                new StringBuffer().append(" not have this weapon !! ").append(slot);
                return;
            }
            case 3 : {
                Player ls = this;
                // Cycling does nothing when the next slot is empty.
                if (ls.nextWeapon != -1) {
                    int slot = ls.currentWeapon;
                    int tmpA = ls.attributes[10];
                    int tmpB = ls.attributes[11];
                    if (ls.nextWeaponSub != -1) {
                        // A next slot whose two attributes are both zero counts as empty, so it is
                        // skipped and current trades places with sub.
                        if (ls.attributes[12] == 0 && ls.attributes[13] == 0) {
                            // Next slot is empty: swap current with the sub slot
                            ls.currentWeapon = ls.nextWeaponSub;
                            ls.attributes[10] = ls.attributes[14];
                            ls.attributes[11] = ls.attributes[15];
                            ls.nextWeaponSub = slot;
                            ls.attributes[14] = tmpA;
                            ls.attributes[15] = tmpB;
                        } else {
                            // Three-way rotation: next -> current, sub -> next, current -> sub
                            ls.currentWeapon = ls.nextWeapon;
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
                        ls.currentWeapon = ls.nextWeapon;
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
        // The weapon HUD is created lazily, the first time any switch reaches this point.
        if (World.weaponHud == null) World.weaponHud = new Animator(World.sprites[13], 0, 0);

        int iconId = 0;
        int playFlag = 0;
        // A weapon outside 0..4 shows icon 0 and skips the draw pose. Weapon 3 also sets the world
        // input lock.
        switch (currentWeapon) {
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
                World.lockInput = true;
                playFlag = 1;
            }
            case 4 -> {
                iconId = 6;
                playFlag = 1;
            }
        }
        World.playSound(12);

        if (playFlag != 0) {
            if (hasAltPose()) setAnim(147, 1); else setAnim(146, 1);
        }
        World.weaponHud.play(iconId, 1);

        // Weapon 3 always forces state 83 and returns before the check below.
        if (currentWeapon == 3) {
            setState(83);
            return;
        }
        // Cycling away from weapon 3 returns to state 1, except in states 73 to 75.
        if (previousWeapon == 3 && action == 3 && state != 73 && state != 74 && state != 75) {
            setState(1);
        }
    }

    /**
     * The arguments -1 and -1 skip the exception for removing weapon 3 and run only the state,
     * lock and stashed-slot checks.
     */
    public final boolean canSwitchWeapons() {
        return hasAvailableWeapon(-1, -1);
    }

    private boolean hasAvailableWeapon(int weapon, int action) {
        // Switching is allowed only in this fixed list of states.
        if (state != 4 && state != 1 && state != 43 && state != 32
                && state != 33 && state != 6 && state != 83 && state != 82 && state != 85
                && state != 73 && state != 74 && state != 75 && state != 59 && state != 60 && state != 61) {
            return false;
        }
        if (Actor.isLocked()) {
            return false;
        }
        // Removing weapon 3 is allowed even when nothing is stashed, so that it can always be
        // dropped.
        if (weapon == 3 && action == 2) {
            return true;
        }

        // A stashed slot is usable when either of its two attributes is positive. An empty next
        // slot with a filled sub slot still counts.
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

    public final void setState(int newState) {
        // State 17 is terminal, and no transition out of it is accepted.
        if (this.state == 17) return;

        switch (newState) {
            case 1 -> {
                // Entering state 1 while holding weapon 2 cycles to the next weapon and then
                // removes weapon 2.
                if (currentWeapon == 2) {
                    switchWeapon(1, 3);
                    switchWeapon(2, 2);
                }
                hitCount = 0;

                setAnim(0, -1);
                frameTimer = 0;
                super.velZ = 0;
                super.velY = 0;
                super.velX = 0;
            }
            case 2 -> {
                setAnim(1, -1);
            }
            case 4 -> {
                setAnim(5, -1);
            }
            case 15 -> {
                blocked = false;
            }
            case 16 -> {
                // Animation 245 is used only when the saved state is 73 or 74.
                if (!(pendingState == 73 || pendingState == 74)) {
                    setAnim(210, 1);
                } else {
                    setAnim(245, 1);
                }
            }
            case 17 -> {
                if (World.activeSound != null) {
                    World.activeSound.stop();
                }
                World.activeSound = null;
                if (World.isMenuOpen()) {
                    setAnim(14, 1);
                } else {
                    // For these four animations the current animation keeps looping while the
                    // player falls at 2560 with no sideways speed.
                    if (!(getAnim() == 74 || getAnim() == 68 || getAnim() == 81 || getAnim() == 286)) {
                        setAnim(24, 1);
                    } else {
                        setAnim(getAnim(), -1);
                        super.velY = 2560;

                        super.velX = 0;
                    }
                }
            }
            case 27 -> {
                setAnim(72, -1);
            }
            case 29 -> {
                super.velX = 0;
                super.velY = 0;
                super.velZ = 0;
                frameTimer = 0;
                setAnim(75, 1);
                World.playSound(17);
            }
            case 30 -> {
                // Remembers the state it came from so restoreState can return to it.
                pendingState = this.state;
                if (pendingState == 52) {
                    if (isFacingRight()) World.player.setAnim(74, 1);
                    else World.player.setAnim(68, 1);
                } else {
                    setAnim(76, -1);
                }
            }
            case 31 -> {
                setAnim(77, 1);
            }
            case 34 -> {
                World.pendingBox = null;
                World.setBox(World.savedBox);
            }
            case 35, 36 -> {
                super.velX = 0;
                super.velY = 0;
                super.velZ = 0;
                frameTimer = 0;
                if (newState == 35) {
                    // Each entry to state 35 costs one from attributes[16], which never goes below
                    // zero.
                    attributes[16] -= 1;
                    if (attributes[16] <= 0) {
                        attributes[16] = 0;
                    }
                }

                // One animation per 60-degree sector of the facing angle
                int angle = MathUtil.getAngle(facing);
                // Rounds to the nearest 60-degree sector. For example, an angle of 100 gives (100
                // + 30) / 60 = 2. Angles from 0 to 359 give indices 0 to 6, so aimAnims needs 7
                // entries.
                final int angleIndex = (angle + 30) / 60;
                setAnim(aimAnims[angleIndex], 1);
            }
            case 37 -> {
                setAnim(111, 1);
            }
            case 38 -> {
                setAnim(109, 1);
            }
            case 43 -> {
                // The saved state is overwritten only on a real change, so re-entering this state
                // keeps the original state to return to.
                if (newState != this.state) {
                    pendingState = this.state;
                }
                if (World.isMenuOpen()) {
                    setAnim(18, 1);
                } else {
                    setAnim(82, 1);
                }
            }
            case 44 -> {
                if (Actor.isActive(flags[8]) && Actor.isActive(flags[17]))
                    setAnim(229, 1);
                else
                    setAnim(64, 1);

                if (Actor.isSolid(flags[8]) || flags[8] == 15) {
                    World.playSound(27);
                }
            }
            case 45 -> {
                if (Actor.isActive(flags[8]) && Actor.isActive(flags[18]))
                    setAnim(228, 1);
                else
                    setAnim(71, 1);

                if (Actor.isSolid(flags[8]) || flags[8] == 15) {
                    World.playSound(27);
                }
            }
            case 46, 48 -> {
                if (Actor.isSolid(flags[8]) || flags[8] == 15) {
                    World.playSound(27);
                }
                setAnim(230, 1);
                super.velY = 0;
                super.velX = 0;
            }
            case 47, 49 -> {
                if (Actor.isSolid(flags[8]) || flags[8] == 15) {
                    World.playSound(27);
                }
                setAnim(231, 1);
                super.velY = 0;
                super.velX = 0;
            }
            case 50, 51 -> {
                if (Actor.isSolid(flags[8]) || flags[8] == 15) {
                    World.playSound(27);
                }
                setFacingRight(newState == 50);
                setAnim(304, 1);
                super.velY = 0;
                super.velX = 0;
            }
            case 53 -> {
                canSwitch = true;
                canAct = true;
            }
            case 54, 55, 56, 57, 83 -> {
                super.velX = 0;
                super.velY = 0;
                super.velZ = 0;
                frameTimer = 0;
            }
            case 63 -> {
                setAnim(0, -1);
            }
            case 64 -> {
                setAnim(1, -1);
            }
            case 65 -> {
                setAnim(21, -1);
            }
            case 66 -> {
                setAnim(21, -1);
            }
            case 69 -> {
                super.velY = 0;
                super.velX = 0;
                // The state is set before the animation and music start. The final assignment
                // below repeats it.
                this.state = 69;
                setAnim(0, -1);
                World.playBgm(11);
                if (animator != null) {
                    animator.play(3, -1);
                }
            }
            case 70 -> {
                charge = 0;
            }
            case 72 -> {
                setAnim(3, 1);
            }
            case 79 -> {
                if (newState != this.state) {
                    pendingState = this.state;
                }
                setAnim(3, 1);
            }
            case 88 -> {
                pendingState = this.state;
                setAnim(41, 1);
                super.velX = 0;
                super.velY = 0;
                super.velZ = 0;
                frameTimer = 0;
            }
        }

        this.state = newState;
    }

    private void restoreState() {
        // A missing saved state falls back to 63 or 1 depending on the menu.
        if (pendingState < 0) {
            if (World.isMenuOpen()) {
                pendingState = 63;
            } else {
                pendingState = 1;
            }
        }

        switch (pendingState) {
            case 1 -> {
                setAnim(0, -1);
            }
            case 4 -> {
                setAnim(5, -1);
            }
            case 32 -> {
                setAnim(0, -1);
            }
            case 63 -> {
                setAnim(0, -1);
            }
            case 86 -> {
                setAnim(81, -1);
            }
        }
        // The saved state is used up here; it is reset to -1 so it cannot be restored twice.
        state = pendingState;
        pendingState = -1;
    }
}
