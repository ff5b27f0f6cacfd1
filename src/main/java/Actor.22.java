class Actor {
    /**
     * Static, so all actors share these 500 slots.
     */
    public static Waypoint[] pool = new Waypoint[500];
    public static int slotCount = 0;
    int state;
    int timer;
    int delay;
    int type;
    int posX;
    int posY;
    int health;
    int velX;
    int velY;
    int layer;
    int flags;
    int[] attributes;
    int[] bounds;
    int[] hitBox;
    int[] boundsBox;
    int layer2;
    Animation2 animator;
    private static boolean paused = false;
    private Actor linkedActor;
    int[] tileData;
    private Actor target2;
    /**
     * Per-frame update that switches first on attributes[0], the actor kind, and then on
     * attributes[2], the sub-state. A transition must write attributes[2] as well as calling
     * setActionState, because only attributes[2] decides which case runs on the next frame. A few
     * cases call setActionState or animator.play without writing attributes[2]; they stay in the
     * same case and re-run that call on later frames.
     */
    private void updateState2() {
        switch (attributes[0]) {
            case 0: {
                updateDefault();
                return;
            }
            case 11: {
                switch (attributes[2]) {
                    case 2:
                    case 9: {
                        if (Game.heldActor != null) {
                            Game.heldActor.updateBounds(1);
                            if (Game.overlaps(Game.heldActor.hitBox, bounds)) {
                                // The method returns after removal, so a held-actor hit skips the
                                // projectile loop.
                                remove();
                                Actor spawned;
                                // spawn can return null, so the effect is set up only when an
                                // actor was created. Only the lowest two bits of the player's
                                // flags are copied to it.
                                if ((spawned = Game.spawn(posX, posY, 44, 0)) != null) {
                                    spawned.flags = (Game.player.flags & 3);
                                    Game.playHitEffect();
                                    Game.playEffect(3, 3, 8);
                                }
                                return;
                            }
                        }
                        for (int i = 0; i < Game.projectileCount; ++i) {
                            // A hit counts in three ways. A direct hit needs canMove and a
                            // projectile kind other than 2. An area hit needs a kind accepted by
                            // hasAreaHit. Kind 2 instead tests its point (attributes[15],
                            // attributes[16]) against bounds. The kind 1, 8 and 5 exclusions sit
                            // outside the inner parentheses, so they apply to all three ways.
                            if (Game.projectiles[i] != null && Game.projectiles[i].attributes[0] != 1 && Game.projectiles[i].attributes[0] != 8 && Game.projectiles[i].attributes[0] != 5 && (Game.hits(Game.projectiles[i], bounds) && canMove() && Game.projectiles[i].attributes[0] != 2 || hasAreaHit(Game.projectiles[i].attributes[0]) && Game.hitsArea(Game.projectiles[i], bounds) || Game.containsPoint(Game.projectiles[i].attributes[15], Game.projectiles[i].attributes[16], bounds) && canMove() && Game.projectiles[i].attributes[0] == 2)) {
                                if (attributes[2] == 9) {
                                    findTargetTile();
                                    // Positions carry 8 fraction bits and tiles are 20 units wide.
                                    // For example, posX 25600 >> 8 = 100, and 100 / 20 = tile 5. A
                                    // tile whose tileData[8] is 1 is left unbroken.
                                    if (tileData[8] != 1) Game.breakTile((posX >> 8) / 20, (posY >> 8) / 20);
                                }
                                if (!isHarmless(this)) Game.addScore(10);
                                remove();
                                Actor spawned;
                                if ((spawned = Game.spawn(posX, posY, 44, 0)) != null) {
                                    spawned.flags = (Game.player.flags & 3);
                                    Game.shake(300);
                                }
                                // There is no break, so every projectile matching this frame is
                                // marked with state 2.
                                Game.projectiles[i].state = 2;
                            }
                        }
                        break;
                    }
                }
                return;
            }
            case 13: {
                switch (attributes[2]) {
                    case 0: {
                        // Each pickup sub-state starts its own action on contact but keeps
                        // attributes[2] unchanged. Removal happens whenever the animation ends,
                        // with or without contact.
                        if (Game.overlaps(Game.player.hitBox, bounds)) setActionState(14, 1);
                        if (animator.isFinished()) remove();
                        break;
                    }
                    case 1: {
                        if (Game.overlaps(Game.player.hitBox, bounds)) setActionState(15, 1);
                        if (animator.isFinished()) remove();
                        break;
                    }
                    case 5: {
                        if (Game.overlaps(Game.player.hitBox, bounds)) setActionState(9, 1);
                        if (animator.isFinished()) remove();
                        break;
                    }
                    case 6: {
                        if (Game.overlaps(Game.player.hitBox, bounds)) setActionState(8, 1);
                        if (animator.isFinished()) remove();
                        break;
                    }
                    case 7:
                    case 8:
                    case 9:
                    case 10: {
                        if (animator.isFinished()) remove();
                        break;
                    }
                    case 16:
                    case 18:
                    case 37:
                    case 38: {
                        updateBounds(0);
                        if (Game.overlaps(Game.player.hitBox, boundsBox)) {
                            // attributes[7] is a latch. It is set to 1 when contact starts the
                            // touch animation, so the animation starts only once per contact. It
                            // is cleared only when the idle animation finishes while the player is
                            // not overlapping.
                            if (attributes[7] == 0) {
                                // The pairs are idle 16 to touch 23, 37 to 39, 38 to 40, and 18 to
                                // 24 as the fallback.
                                if (attributes[2] == 16) {
                                    setActionState(23, 1);
                                    attributes[2] = 23;
                                } else if (attributes[2] == 37) {
                                    setActionState(39, 1);
                                    attributes[2] = 39;
                                } else if (attributes[2] == 38) {
                                    setActionState(40, 1);
                                    attributes[2] = 40;
                                } else {
                                    setActionState(24, 1);
                                    attributes[2] = 24;
                                }
                                attributes[7] = 1;
                            }
                            // Leaving here while the player overlaps keeps the idle animation from
                            // being restarted underneath the touch animation.
                            break;
                        }
                        if (animator.isFinished()) {
                            if (attributes[2] == 23 || attributes[2] == 16) {
                                setActionState(16, 1);
                                attributes[2] = 16;
                            } else if (attributes[2] == 39 || attributes[2] == 37) {
                                setActionState(37, 1);
                                attributes[2] = 37;
                            } else if (attributes[2] == 40 || attributes[2] == 38) {
                                setActionState(38, 1);
                                attributes[2] = 38;
                            } else {
                                setActionState(18, 1);
                                attributes[2] = 18;
                            }
                            attributes[7] = 0;
                        }
                        break;
                    }
                    case 23:
                    case 24:
                    case 39:
                    case 40: {
                        if (animator.isFinished()) {
                            if (attributes[2] == 23) {
                                setActionState(16, 1);
                                attributes[2] = 16;
                            } else if (attributes[2] == 39) {
                                setActionState(37, 1);
                                attributes[2] = 37;
                            } else if (attributes[2] == 40) {
                                setActionState(38, 1);
                                attributes[2] = 38;
                            } else {
                                setActionState(18, 1);
                                attributes[2] = 18;
                            }
                        }
                        break;
                    }
                    // Kind 15 projectiles set off this sub-state. attributes[5] holds the id of a
                    // linked actor. If that actor is kind 15 in sub-state 26 and its own linked
                    // actor is type 1, that rider gets attributes[47] = 1 and an AI update before
                    // the linked actor is removed.
                    case 25: {
                        updateBounds(0);
                        for (int i = 0; i < Game.projectileCount; ++i) {
                            if (Game.projectiles[i] != null && Game.projectiles[i].attributes[0] == 15 && Game.overlaps(Game.projectiles[i].bounds, boundsBox)) {
                                setActionState(28, 1);
                                attributes[2] = 28;
                                // This return leaves the whole method, so any remaining
                                // projectiles are not checked this frame.
                                if (attributes[5] <= 0) {
                                    return;
                                }
                                Actor other;
                                if ((other = Game.findActor(attributes[5])) != null) {
                                    Actor rider;
                                    if (other.type == 15 && other.attributes[2] == 26 && (rider = Game.findActor(other.attributes[5])) != null && rider.type == 1) {
                                        rider.attributes[47] = 1;
                                        // aggressive is static, so clearing it affects every
                                        // actor.
                                        if (aggressive) aggressive = false;
                                        rider.updateAi2();
                                    }
                                    other.remove();
                                }
                            }
                        }
                        break;
                    }
                    case 28: {
                        // attributes[2] stays 28, so this call repeats on every later frame in
                        // which the animator reports finished.
                        if (animator.isFinished()) setActionState(27, -1);
                        break;
                    }
                }
                return;
            }
            case 21: {
                switch (attributes[2]) {
                    case 0:
                    case 5: {
                        break;
                    }
                    case 1:
                    // Each of these objects rewrites attributes[54] on every type-1 actor: 1 when
                    // inside its bounds, 0 when outside. With several such objects, the one
                    // updated last in the frame decides the value.
                    case 6: {
                        for (int j = 0; j < Game.actorCount; ++j) {
                            if (Game.actors[j].type == 1) {
                                if (Game.overlaps(bounds, Game.actors[j].bounds)) {
                                    Game.actors[j].attributes[54] = 1;
                                } else {
                                    Game.actors[j].attributes[54] = 0;
                                }
                            }
                        }
                        // Touching the wider boundsBox is enough to set inShade. Linking and
                        // setShade need the tighter bounds. This code only ever sets inShade to
                        // true.
                        if (Game.overlaps(bounds, Game.player.boundsBox)) Config.inShade = true;
                        if (Game.overlaps(bounds, Game.player.bounds)) {
                            ((Actor) Game.player).linkedActor = this;
                            // bounds is {x0, y0, x1, y1}, and setShade takes x, y, width and
                            // height. For bounds {1000, 2000, 1500, 2600} it receives width 500
                            // and height 600.
                            Config.setShade(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                        }
                        break;
                    }
                    case 3:
                    case 8: {
                        for (int j = 0; j < Game.actorCount; ++j) {
                            if (Game.actors[j].type == 1) {
                                if (Game.overlaps(bounds, Game.actors[j].bounds)) {
                                    Game.actors[j].attributes[54] = 1;
                                } else {
                                    Game.actors[j].attributes[54] = 0;
                                }
                            }
                        }
                        if (Game.overlaps(bounds, Game.player.boundsBox)) Config.inShade = true;
                        if (Game.overlaps(bounds, Game.player.bounds)) {
                            ((Actor) Game.player).linkedActor = this;
                            Config.setShade(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                        }
                        if (animator.isFinished()) {
                            // This advances 3 to 4 and 8 to 9, which relies on each final shade
                            // sub-state numbering one past its transition sub-state.
                            setActionState(attributes[2] + 1, -1);
                            attributes[2] = attributes[2] + 1;
                        }
                        return;
                    }
                    case 4:
                    case 9: {
                        if (Game.overlaps(bounds, Game.player.boundsBox)) Config.inShade = true;
                        if (Game.overlaps(bounds, Game.player.bounds)) {
                            ((Actor) Game.player).linkedActor = this;
                            Config.setShade(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                        }
                        return;
                    }
                    case 10:
                    case 13:
                    case 22: {
                        if (Game.player.state == 34 && hasTrigger(71, posX, posY)) {
                            triggerEvent();
                            return;
                        }
                        updateIdleAction();
                        return;
                    }
                    case 11: {
                        // Animation 12 starts once the current animation ends. While 12 is the
                        // current action, the play call is repeated every frame.
                        if (!animator.isFinished() && animator.currentAction() != 12) {
                            return;
                        }
                        animator.play(12, -1);
                        return;
                    }
                    case 14: {
                        if (animator.isFinished()) animator.play(15, 1);
                        return;
                    }
                    case 16: {
                        // pendingAction == -1 means no action is queued, so the current sub-action
                        // is restarted once. Sub-action 16 then moves on to 17.
                        if (pendingAction == -1) setActionState(currentSubState(), 1);
                        if (currentSubState() == 16) setActionState(17, 1);
                        if (animator.isFinished()) {
                            // Sub-state 18 is one of the resting cases below, so this hand-off
                            // happens once. The linked actor loses flag bits 0x10 and 0x20. If it
                            // is type 1 and its attributes[19] is 34, it turns toward the player.
                            // Setting modeFlag to 2 is static and shared.
                            animator.play(18, 1);
                            attributes[2] = 18;
                            if (attributes[5] > 0) {
                                Actor other;
                                if ((other = Game.findActor(attributes[5])) != null) {
                                    other.flags &= ~0x20;
                                    other.flags &= ~0x10;
                                    if (other.type == 1) {
                                        if (other.attributes[19] == 34) {
                                            other.faceToward(Game.player.posX, Game.player.posY);
                                            other.setActionState(3, 1);
                                        }
                                        modeFlag = 2;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    // These are resting sub-states. They return before the hit checks, so nothing
                    // further can change them here.
                    case 18:
                    case 21:
                    case 26:
                    case 38:
                    case 40:
                    case 42: {
                        return;
                    }
                    case 19: {
                        if (pendingAction == -1) setActionState(currentSubState(), 1);
                        if (currentSubState() == 19) setActionState(20, 1);
                        if (animator.isFinished()) {
                            animator.play(21, 1);
                            attributes[2] = 21;
                            if (attributes[5] > 0) {
                                Actor other;
                                if ((other = Game.findActor(attributes[5])) != null) {
                                    other.flags &= ~0x20;
                                    other.flags &= ~0x10;
                                    if (other.type == 1) {
                                        if (other.attributes[19] == 34) {
                                            other.faceToward(Game.player.posX, Game.player.posY);
                                            other.setActionState(3, 1);
                                        }
                                        modeFlag = 2;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    case 23: {
                        if (animator.isFinished()) animator.play(24, -1);
                        return;
                    }
                    case 25: {
                        if (pendingAction == -1) setActionState(currentSubState(), 1);
                        if (animator.isFinished()) {
                            animator.play(26, 1);
                            attributes[2] = 26;
                            if (attributes[5] > 0) {
                                Actor other;
                                if ((other = Game.findActor(attributes[5])) != null) {
                                    other.flags &= ~0x20;
                                    other.flags &= ~0x10;
                                    if (other.type == 1) {
                                        if (other.attributes[19] == 34) {
                                            other.faceToward(Game.player.posX, Game.player.posY);
                                            other.setActionState(3, 1);
                                        }
                                        modeFlag = 2;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    case 37: {
                        if (pendingAction == -1) setActionState(currentSubState(), 1);
                        if (animator.isFinished()) {
                            animator.play(38, 1);
                            attributes[2] = 38;
                        }
                        return;
                    }
                    case 39: {
                        if (pendingAction == -1) setActionState(currentSubState(), 1);
                        if (animator.isFinished()) {
                            animator.play(40, 1);
                            attributes[2] = 40;
                        }
                        return;
                    }
                    case 41: {
                        if (pendingAction == -1) setActionState(currentSubState(), 1);
                        if (animator.isFinished()) {
                            animator.play(42, 1);
                            attributes[2] = 42;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
                // This is reached only from sub-states 0, 1, 5 and 6, whose cases break. The first
                // overlapping actor causes at most one transition: 1 to 3 and 6 to 8 play once, 0
                // to 2 and 5 to 7 play with -1. Each transition returns.
                for (int i = 0; i < Game.actorCount; ++i) {
                    if (Game.actors[i].type == 7 && Game.actors[i].attributes[0] == 44 && Game.overlaps(Game.actors[i].bounds, bounds)) {
                        if (attributes[2] == 1) {
                            setActionState(3, 1);
                            attributes[2] = 3;
                            return;
                        }
                        if (attributes[2] == 6) {
                            setActionState(8, 1);
                            attributes[2] = 8;
                            return;
                        }
                        if (attributes[2] == 0) {
                            setActionState(2, -1);
                            attributes[2] = 2;
                            return;
                        }
                        if (attributes[2] == 5) {
                            setActionState(7, -1);
                            attributes[2] = 7;
                            return;
                        }
                    }
                }
                // Unlike kind 11, this test excludes no projectile kinds and does not require
                // canMove.
                for (int i = 0; i < Game.projectileCount; ++i) {
                    if (Game.projectiles[i] != null && (Game.hits(Game.projectiles[i], bounds) || hasAreaHit(Game.projectiles[i].attributes[0]) && Game.hitsArea(Game.projectiles[i], bounds) || Game.containsPoint(Game.projectiles[i].attributes[15], Game.projectiles[i].attributes[16], bounds))) {
                        if (attributes[2] == 1) {
                            setActionState(3, 1);
                            attributes[2] = 3;
                            return;
                        }
                        if (attributes[2] == 6) {
                            setActionState(8, 1);
                            attributes[2] = 8;
                            return;
                        }
                        if (attributes[2] == 0) {
                            setActionState(2, -1);
                            attributes[2] = 2;
                            return;
                        }
                        if (attributes[2] == 5) {
                            setActionState(7, -1);
                            attributes[2] = 7;
                            return;
                        }
                    }
                }
                return;
            }
            case 26: {
                updateCombat();
                switch (attributes[2]) {
                    case 0:
                    case 1:
                    case 10:
                    case 17:
                    case 22:
                    case 23:
                    case 33: {
                        // The player's bounds are refreshed first so that the boundsBox test below
                        // uses this frame's position.
                        Game.player.updateBounds(0);
                        for (int i = 0; i < Game.projectileCount; ++i) {
                            // Because the chain ends in attributes[0] == 20, only kind 20 passes,
                            // and the != tests before it add nothing. The projectile's position
                            // must lie inside both the player's boundsBox and this actor's bounds.
                            if (Game.projectiles[i] != null && Game.projectiles[i].attributes[0] != 1 && Game.projectiles[i].attributes[0] != 8 && Game.projectiles[i].attributes[0] != 10 && Game.projectiles[i].attributes[0] != 5 && Game.projectiles[i].attributes[0] != 14 && Game.projectiles[i].attributes[0] != 18 && Game.projectiles[i].attributes[0] == 20 && Game.containsPoint(Game.projectiles[i].posX, Game.projectiles[i].posY, Game.player.boundsBox) && Game.containsPoint(Game.projectiles[i].posX, Game.projectiles[i].posY, bounds)) {
                                // The player's reaction is started only when canReact allows it
                                // and action 2 is not already current, so repeated hits do not
                                // restart it.
                                if (Game.canReact() && Game.player.currentSubState() != 2) Game.player.setActionState(2, 1);
                                // This test repeats the case labels above, so it holds for every
                                // sub-state that reaches this point.
                                if (attributes[2] == 0 || attributes[2] == 1 || attributes[2] == 17 || attributes[2] == 22 || attributes[2] == 10 || attributes[2] == 33 || attributes[2] == 23) {
                                    // The thresholds below are read after onHit, so they see
                                    // whatever onHit changed on this actor.
                                    onHit(this, 50, 0, 0, 0);
                                    // These branches key on attributes[1], the variant, while the
                                    // case labels above key on attributes[2]. Thresholds use
                                    // integer thirds of attributes[10]. For attributes[10] = 100
                                    // they are 33 and (100 << 1) / 3 = 66, so the middle band is
                                    // 33..65.
                                    if (attributes[1] == 0) {
                                        if (attributes[9] >= attributes[10] / 3 && attributes[9] < (attributes[10] << 1) / 3) {
                                            attributes[2] = 2;
                                        }
                                    } else if (attributes[1] == 1) {
                                        if (attributes[9] >= attributes[10] / 3 && attributes[9] < (attributes[10] << 1) / 3) {
                                            attributes[2] = 3;
                                        }
                                    } else if (attributes[1] == 1) {
                                        if (attributes[9] >= attributes[10] / 3 && attributes[9] < (attributes[10] << 1) / 3) {
                                            attributes[2] = 3;
                                        }
                                    } else if (attributes[1] == 10) {
                                        attributes[2] = 11;
                                        Actor spawned;
                                        if ((spawned = Game.spawn(posX, posY, 44, 4)) != null) {
                                            spawned.flags = (Game.player.flags & 3);
                                            Game.shake(300);
                                        }
                                    } else if (attributes[1] == 33) {
                                        attributes[2] = 34;
                                    } else if (attributes[1] == 17) {
                                        if (attributes[9] < attributes[10] / 3) {
                                            attributes[2] = 20;
                                        } else if (attributes[9] < (attributes[10] << 1) / 3) {
                                            attributes[2] = 18;
                                            findTargetTile();
                                            // A tile value of 1 is reset to 0 in this actor's
                                            // tileData, and every overlapping prop of type 14 is
                                            // moved to state 15.
                                            if (tileData[8] == 1) tileData[8] = 0;
                                            for (int n = 0; n < Game.propCount; ++n) {
                                                if (Game.props[n].type == 14 && Game.overlaps(bounds, Game.props[n].bounds)) {
                                                    Game.props[n].state = 15;
                                                }
                                            }
                                        }
                                    } else if (attributes[1] == 22) {
                                        if (attributes[9] < attributes[10] / 3) {
                                            attributes[2] = 26;
                                        } else if (attributes[9] < (attributes[10] << 1) / 3) {
                                            attributes[2] = 24;
                                            findTargetTile();
                                            if (tileData[8] == 1) tileData[8] = 0;
                                            for (int n = 0; n < Game.propCount; ++n) {
                                                if (Game.props[n].type == 14 && Game.overlaps(bounds, Game.props[n].bounds)) {
                                                    Game.props[n].state = 15;
                                                }
                                            }
                                        }
                                    } else if (attributes[1] == 23) {
                                        if (attributes[9] <= (attributes[10] << 1) / 3) {
                                            attributes[2] = 28;
                                        } else if (attributes[9] <= attributes[10] / 3) {
                                            attributes[2] = 31;
                                        }
                                    } else if (attributes[1] == 30 && attributes[9] <= 0) {
                                        attributes[2] = 31;
                                    }
                                }
                                // This runs for every qualifying projectile, even when no
                                // threshold was crossed and attributes[2] is unchanged.
                                setActionState(attributes[2], 1);
                            }
                        }
                        return;
                    }
                    case 2:
                    case 3:
                    case 11:
                    case 18:
                    case 24:
                    case 28:
                    case 34: {
                        // When the animation finishes, the sub-state advances one step: 11 to 12,
                        // 2 to 4, 3 to 5, 18 to 19, 24 to 25, 28 to 29, 34 to 35. Any other value
                        // is replayed unchanged with -1.
                        if (animator.isFinished()) {
                            if (attributes[2] == 11) {
                                attributes[2] = 12;
                            } else if (attributes[2] == 2) {
                                attributes[2] = 4;
                            } else if (attributes[2] != 6) {
                                if (attributes[2] == 3) {
                                    attributes[2] = 5;
                                } else if (attributes[2] != 7) {
                                    if (attributes[2] == 18) {
                                        attributes[2] = 19;
                                    } else if (attributes[2] != 20) {
                                        if (attributes[2] == 24) {
                                            attributes[2] = 25;
                                        } else if (attributes[2] != 26) {
                                            if (attributes[2] == 28) {
                                                attributes[2] = 29;
                                            } else if (attributes[2] != 31 && attributes[2] == 34) {
                                                attributes[2] = 35;
                                            }
                                        }
                                    }
                                }
                            }
                            setActionState(attributes[2], -1);
                            return;
                        }
                        break;
                    }
                    case 4:
                    case 5:
                    case 19:
                    case 25:
                    case 29: {
                        // The player's bounds are not refreshed in this case, so the test uses the
                        // boundsBox from the last updateBounds call.
                        for (int i = 0; i < Game.projectileCount; ++i) {
                            if (Game.projectiles[i] != null && Game.projectiles[i].attributes[0] != 1 && Game.projectiles[i].attributes[0] != 8 && Game.projectiles[i].attributes[0] != 10 && Game.projectiles[i].attributes[0] != 5 && Game.projectiles[i].attributes[0] != 14 && Game.projectiles[i].attributes[0] != 18 && Game.projectiles[i].attributes[0] == 20 && Game.containsPoint(Game.projectiles[i].posX, Game.projectiles[i].posY, Game.player.boundsBox) && Game.containsPoint(Game.projectiles[i].posX, Game.projectiles[i].posY, bounds)) {
                                if (Game.canReact() && Game.player.currentSubState() != 2) Game.player.setActionState(2, 1);
                                onHit(this, 50, 0, 0, 0);
                            }
                        }
                        // Falling below a third of attributes[10] moves each sub-state to its
                        // final animation: 4 to 6, 5 to 7, 19 to 20, 25 to 26, 29 to 31.
                        if (attributes[9] < attributes[10] / 3) {
                            if (attributes[2] == 4) {
                                attributes[2] = 6;
                            } else if (attributes[2] == 5) {
                                attributes[2] = 7;
                            } else if (attributes[2] == 19) {
                                attributes[2] = 20;
                            } else if (attributes[2] == 25) {
                                attributes[2] = 26;
                            } else if (attributes[2] == 29) {
                                attributes[2] = 31;
                            }
                            setActionState(attributes[2], 1);
                            return;
                        }
                        break;
                    }
                    case 6:
                    case 7:
                    case 20:
                    case 26:
                    case 31: {
                        if (animator.isFinished()) {
                            if (attributes[2] == 6) {
                                attributes[2] = 8;
                                // stats[4] is incremented only on the 6-to-8 and 7-to-9 steps.
                                // attributes[2] changes at the same time, so each actor adds to it
                                // once.
                                ++Game.stats[4];
                            } else if (attributes[2] == 7) {
                                attributes[2] = 9;
                                ++Game.stats[4];
                            } else if (attributes[2] == 20) {
                                attributes[2] = 21;
                            } else if (attributes[2] == 26) {
                                attributes[2] = 27;
                            } else if (attributes[2] == 31) {
                                attributes[2] = 32;
                            }
                            setActionState(attributes[2], -1);
                        }
                        // aiming is set on every frame spent in these sub-states, and nothing in
                        // this method sets it back to false.
                        aiming = true;
                        break;
                    }
                }
                return;
            }
            case 30: {
                switch (attributes[2]) {
                    case 0: {
                        updateBounds(0);
                        // A box whose x0 equals x1 has zero width and is treated as absent, so it
                        // cannot trigger contact.
                        if (boundsBox[0] != boundsBox[2] && Game.overlaps(boundsBox, Game.player.hitBox)) {
                            setActionState(3, 1);
                            attributes[2] = 3;
                        }
                        // Adding the scroll delta keeps this actor moving in step with the view.
                        if (Game.scrollDx != 0) posX += Game.scrollDx;
                        if (Game.scrollDy != 0) posY += Game.scrollDy;
                        for (int i = 0; i < Game.actorCount; ++i) {
                            if (Game.actors[i].type == 21) {
                                Game.actors[i].updateBounds(0);
                                if (Game.overlaps(Game.actors[i].boundsBox, boundsBox)) {
                                    setActionState(3, 1);
                                    attributes[2] = 3;
                                }
                            }
                        }
                        for (int i = 0; i < Game.projectileCount; ++i) {
                            if (Game.projectiles[i] != null && (Game.projectiles[i].attributes[0] == 16 || Game.projectiles[i].attributes[0] == 17)) {
                                Game.projectiles[i].updateBounds(3);
                                if (Game.overlaps(Game.projectiles[i].bounds, boundsBox)) {
                                    // There is no break after remove, so further kind 16 or 17
                                    // projectiles can repeat the burst and spawn in the same
                                    // frame. Only kind 16 adds to stats[8].
                                    Game.burst(posX, posY, false, 8);
                                    Game.spawn(posX, posY, 31, 14);
                                    if (Game.projectiles[i].attributes[0] == 16) ++Game.stats[8];
                                    remove();
                                }
                            }
                        }
                        return;
                    }
                    case 1: {
                        updateBounds(0);
                        // fixed-point world position (8 fraction bits) to 20-unit tile coordinates
                        final int tileX = (boundsBox[0] + boundsBox[2] >> 1 >> 8) / 20;
                        final int tileY = (boundsBox[1] >> 8) / 20;
                        // tileData is allocated lazily with 25 slots. Only slot 8 is written here.
                        if (tileData == null) tileData = new int[25];
                        tileData[8] = Game.tileAt(tileX, tileY);
                        if (boundsBox[0] != boundsBox[2] && Game.overlaps(boundsBox, Game.player.hitBox)) {
                            setActionState(3, 1);
                            attributes[2] = 3;
                        }
                        for (int i = 0; i < Game.actorCount; ++i) {
                            if (Game.actors[i].type == 21) {
                                Game.actors[i].updateBounds(0);
                                if (Game.overlaps(Game.actors[i].boundsBox, boundsBox)) {
                                    setActionState(3, 1);
                                    attributes[2] = 3;
                                }
                            }
                        }
                        for (int i = 0; i < Game.projectileCount; ++i) {
                            if (Game.projectiles[i] != null && (Game.projectiles[i].attributes[0] == 16 || Game.projectiles[i].attributes[0] == 17)) {
                                Game.projectiles[i].updateBounds(3);
                                if (Game.overlaps(Game.projectiles[i].bounds, boundsBox)) {
                                    Game.burst(posX, posY, false, 8);
                                    Game.spawn(posX, posY, 31, 14);
                                    if (Game.projectiles[i].attributes[0] == 16) ++Game.stats[8];
                                    remove();
                                }
                            }
                        }
                        // Any tile value other than 1 pushes the actor downward at 512 per frame.
                        // Upward speed is capped at -1024.
                        if (tileData[8] != 1) velY = 512;
                        if (velY < -1024) velY = -1024;
                        updateMovement();
                        return;
                    }
                    case 2: {
                        updateBounds(0);
                        final int tileX = (boundsBox[0] + boundsBox[2] >> 1 >> 8) / 20;
                        final int tileY = (boundsBox[1] >> 8) / 20;
                        if (tileData == null) tileData = new int[25];
                        tileData[8] = Game.tileAt(tileX, tileY);
                        if (boundsBox[0] != boundsBox[2] && Game.overlaps(boundsBox, Game.player.hitBox)) {
                            setActionState(3, 1);
                            attributes[2] = 3;
                        }
                        for (int j = 0; j < Game.actorCount; ++j) {
                            if (Game.actors[j].type == 21) {
                                Game.actors[j].updateBounds(0);
                                if (Game.overlaps(Game.actors[j].boundsBox, boundsBox)) {
                                    setActionState(3, 1);
                                    attributes[2] = 3;
                                }
                            }
                        }
                        for (int j = 0; j < Game.projectileCount; ++j) {
                            if (Game.projectiles[j] != null && (Game.projectiles[j].attributes[0] == 16 || Game.projectiles[j].attributes[0] == 17)) {
                                Game.projectiles[j].updateBounds(3);
                                if (Game.overlaps(Game.projectiles[j].bounds, boundsBox)) {
                                    Game.burst(posX, posY, false, 8);
                                    Game.spawn(posX, posY, 31, 14);
                                    if (Game.projectiles[j].attributes[0] == 16) ++Game.stats[8];
                                    remove();
                                }
                            }
                        }
                        // This is the mirror of sub-state 1: it rises at -512, unless
                        // attributes[11] is 1, in which case it bursts instead. Downward speed is
                        // capped at 1024.
                        if (tileData[8] != 1) {
                            if (attributes[11] == 1) {
                                setActionState(3, 1);
                                attributes[2] = 3;
                            } else {
                                velY = -512;
                            }
                        }
                        if (velY > 1024) velY = 1024;
                        updateMovement();
                        return;
                    }
                    case 3: {
                        if (animator.isFinished()) {
                            Game.burst(posX, posY, false, 8);
                            Game.spawn(posX, posY, 31, 14);
                            remove();
                            break;
                        }
                        break;
                    }
                    case 4: {
                        // boundsBox, from updateBounds(0), handles contact and destruction.
                        // hitBox, from updateBounds(1), handles the hit that leads to sub-state 6.
                        // Both can fire for the same projectile in one frame.
                        updateBounds(0);
                        updateBounds(1);
                        if (boundsBox[0] != boundsBox[2] && Game.overlaps(boundsBox, Game.player.hitBox)) {
                            setActionState(5, 1);
                            attributes[2] = 5;
                        }
                        for (int j = 0; j < Game.actorCount; ++j) {
                            if (Game.actors[j].type == 21) {
                                Game.actors[j].updateBounds(0);
                                if (Game.overlaps(Game.actors[j].boundsBox, boundsBox)) {
                                    setActionState(5, 1);
                                    attributes[2] = 5;
                                }
                            }
                        }
                        for (int j = 0; j < Game.projectileCount; ++j) {
                            if (Game.projectiles[j] != null && (Game.projectiles[j].attributes[0] == 16 || Game.projectiles[j].attributes[0] == 17)) {
                                Game.projectiles[j].updateBounds(3);
                                if (Game.overlaps(Game.projectiles[j].bounds, boundsBox)) {
                                    // The effects appear 19200 above posY. With 8 fraction bits
                                    // that is 75 world units, or 3.75 tiles of 20.
                                    Game.burst(posX, posY - 19200, false, 8);
                                    Game.spawn(posX, posY - 19200, 31, 14);
                                    remove();
                                }
                                if (Game.overlaps(Game.projectiles[j].bounds, hitBox)) {
                                    setActionState(6, 1);
                                    attributes[2] = 6;
                                }
                            }
                        }
                        return;
                    }
                    case 5: {
                        if (animator.isFinished()) {
                            Game.burst(posX, posY - 19200, false, 8);
                            Game.spawn(posX, posY - 19200, 31, 14);
                            remove();
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (animator.isFinished()) {
                            setActionState(7, 1);
                            attributes[2] = 7;
                            // After the hit animation the actor is launched upward. Sub-state 7
                            // keeps moving it while its tile value is 1 and bursts it as soon as
                            // that changes.
                            velY = -768;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        updateBounds(0);
                        final int tileX = (boundsBox[0] + boundsBox[2] >> 1 >> 8) / 20;
                        final int tileY = (boundsBox[1] >> 8) / 20;
                        if (tileData == null) tileData = new int[25];
                        tileData[8] = Game.tileAt(tileX, tileY);
                        if (tileData[8] != 1) {
                            velY = 0;
                            Game.burst(posX, posY - 19200, false, 8);
                            Game.spawn(posX, posY - 19200, 31, 14);
                            remove();
                            return;
                        }
                        updateMovement();
                        return;
                    }
                    case 8: {
                        if (isInteractable()) {
                            // attributes[5] is the first waypoint id, and -1 means no path. The
                            // found waypoint is cached in waypoint. If the lookup fails,
                            // finishPath ends the path.
                            if (attributes[5] != -1) {
                                if (waypoint == null) {
                                    waypoint = findWaypoint(attributes[5]);
                                }
                                if (waypoint == null) {
                                    finishPath();
                                    return;
                                }
                                faceToward(waypoint.x, waypoint.y);
                                // moveAlongPath moves at speed 768. The next waypoint is fetched
                                // only when the call returns true and a next id exists. Otherwise
                                // the last waypoint stays the target.
                                if (moveAlongPath(waypoint.x, waypoint.y, 768) && waypoint.next != -1) {
                                    waypoint = findWaypoint(waypoint.next);
                                    return;
                                }
                                break;
                            } else {
                                final int findTargetTile = findTargetTile();
                                if (!isReachable(findTargetTile)) {
                                    velY = 0;
                                    finishPath();
                                    return;
                                }
                                // Without a path the actor falls: layer is set to 1024 and
                                // downward speed is capped at 4096.
                                layer = 1024;
                                if (velY >= 4096) velY = 4096;
                                updateMovement();
                                updateBounds(0);
                                if (boundsBox[0] != boundsBox[2] && Game.overlaps(boundsBox, Game.player.boundsBox)) {
                                    // The player is pushed out to whichever side of the box it is
                                    // already on, and its velocity is zeroed. It then gets vehicle
                                    // action 27 or on-foot action 5, 50 damage, and mode 8.
                                    if (Game.player.posX >= posX) {
                                        Game.player.posX = boundsBox[2];
                                    } else {
                                        Game.player.posX = boundsBox[0];
                                    }
                                    ((Actor) Game.player).velX = 0;
                                    Game.player.velY = 0;
                                    if (Config.onVehicle) {
                                        Game.player.setActionState(27, 1);
                                    } else {
                                        Game.player.setActionState(5, 1);
                                    }
                                    onHit(Game.player, 50, 2, 0, 0);
                                    Game.player.setMode(8);
                                    return;
                                }
                            }
                        }
                        break;
                    }
                    // Contact in sub-state 11 leads to 12. Without contact, control falls through
                    // to sub-state 13, which leads to 14 on contact and otherwise runs the
                    // movement patterns.
                    case 11: {
                        updateBounds(0);
                        if (boundsBox[0] != boundsBox[2] && Game.overlaps(boundsBox, Game.player.hitBox)) {
                            setActionState(12, 1);
                            attributes[2] = 12;
                            velX = 0;
                            return;
                        }
                        // falls through
                    }
                    case 13: {
                        updateBounds(0);
                        if (boundsBox[0] != boundsBox[2] && Game.overlaps(boundsBox, Game.player.hitBox)) {
                            setActionState(14, 1);
                            velX = 0;
                            attributes[2] = 14;
                            return;
                        }
                        // attributes[8] == 0 means no pattern has been chosen yet. The random pick
                        // is stored there, so it is made only once.
                        if (attributes[8] == 0) {
                            int pattern;
                            switch (pattern = MathUtil.random(1, 3)) {
                                case 1: {
                                    setFacing(false);
                                    velX = 1280;
                                    break;
                                }
                                case 2:
                                case 3: {
                                    setFacing(true);
                                    velX = -640;
                                    velY = -640;
                                    break;
                                }
                            }
                            attributes[8] = pattern;
                        } else if (attributes[8] == 1) {
                            // 30720 is 120 world units (120 << 8). Game.view holds x0, y0, x1, y1
                            // in the same fixed-point units as posX and posY.
                            if (velX > 0 && posX > Game.view[2] + 30720) {
                                setFacing(true);
                                velX = -1280;
                            }
                            if (velX > 0 && posX < Game.view[0] - 30720) {
                                remove();
                            }
                        } else if (attributes[8] == 2) {
                            if (velX < 0 && posX < Game.view[0] && posX < Game.view[1]) {
                                setFacing(false);
                                velX = 640;
                                velY = 640;
                            } else if (velX > 0 && posX > Game.view[2] && posY > Game.view[3]) {
                                setFacing(true);
                                velX = -640;
                                velY = -640;
                            }
                        }
                        updateMovement();
                        return;
                    }
                    case 12:
                    case 14: {
                        if (animator.isFinished()) {
                            remove();
                            return;
                        }
                        break;
                    }
                    // The finished animation releases the linked actor by clearing flags 0x10 and
                    // 0x20, then plays 27. Control falls through to sub-state 15's trap logic in
                    // the same frame.
                    case 26: {
                        if (animator.isFinished()) {
                            if (attributes[5] <= 0) return;
                            final Actor other = Game.findActor(attributes[5]);
                            other.flags &= ~0x20;
                            other.flags &= ~0x10;
                            setActionState(27, 1);
                        }
                        // falls through
                    }
                    case 15: {
                        updateBounds(0);
                        // The player is caught with mode 65 unless on a vehicle or already in
                        // state 65, 66 or 67, so the mode is not re-entered while it is running.
                        if (!Config.onVehicle && Game.player.state != 66 && Game.player.state != 65 && Game.player.state != 67 && boundsBox[0] != boundsBox[2] && Game.overlaps(boundsBox, Game.player.boundsBox)) {
                            Game.player.setMode(65);
                            ((Actor) Game.player).velX = 0;
                            Game.player.velY = 0;
                        }
                        for (int j = 0; j < Game.actorCount; ++j) {
                            // Every non-harmless type-21 actor touching the box is set to state
                            // 83, given action 21 only if not already in it, and stopped.
                            if (Game.actors[j].type == 21 && !isHarmless(Game.actors[j])) {
                                Game.actors[j].updateBounds(0);
                                if (Game.overlaps(Game.actors[j].boundsBox, boundsBox)) {
                                    Game.actors[j].state = 83;
                                    if (Game.actors[j].currentSubState() != 21) Game.actors[j].changeAction(21, -1);
                                    ((Actor) Game.actors[j]).velX = 0;
                                    Game.actors[j].velY = 0;
                                }
                            }
                        }
                        return;
                    }
                    case 16: {
                        if (isInteractable()) {
                            updateBounds(0);
                            // The actor slides right 2 world units (512) per frame. It is removed
                            // once its left edge passes the view's right edge. posX is still
                            // advanced on that final frame.
                            if (boundsBox[0] != boundsBox[2]) {
                                if (boundsBox[0] > Game.view[2]) remove();
                                posX += 512;
                                return;
                            }
                        }
                        break;
                    }
                    case 17: {
                        if (isInteractable() && animator.isFinished()) {
                            remove();
                        }
                        break;
                    }
                    case 18: {
                        updateBounds(1);
                        if (Game.overlaps(Game.player.boundsBox, hitBox)) modeFlag = 2;
                        if (attributes[5] != -1) {
                            if (waypoint == null) {
                                waypoint = findWaypoint(attributes[5]);
                            }
                            if (waypoint == null) {
                                setState(1);
                                setActionState(0, -1);
                                return;
                            }
                            faceToward(waypoint.x, waypoint.y);
                            if (moveAlongPath(waypoint.x, waypoint.y, 768) && waypoint.next != -1) {
                                waypoint = findWaypoint(waypoint.next);
                            }
                        }
                        updateBounds(0);
                        // viewWidth << 7 is half the view width in fixed point. For viewWidth 240
                        // that is 30720, or 120 world units. Redraw happens only while the box
                        // lies within that margin of the view.
                        if (Game.intersects(Game.view[0], Game.view[1], Game.view[2], Game.view[3], boundsBox[0] - (Game.viewWidth << 7), boundsBox[1] - (Game.viewHeight << 7), boundsBox[0] + (Game.viewWidth << 7), boundsBox[1] + (Game.viewHeight << 7))) {
                            Game.redraw(Game.toScreenX(boundsBox[0]) - (Game.viewWidth >> 1), Game.toScreenY(boundsBox[1]) - (Game.viewWidth >> 1), Game.viewWidth, Game.viewHeight);
                            return;
                        }
                        break;
                    }
                    case 20: {
                        updateBounds(0);
                        if (Game.overlaps(boundsBox, Game.player.hitBox)) {
                            if (hasTrigger(52, posX, posY)) triggerEvent();
                            if (Game.isPressed(16416)) {
                                setActionState(21, 1);
                                attributes[2] = 21;
                                if (attributes[5] > 0) {
                                    // focusActor is assigned even when the lookup returns null.
                                    // clearFlags is called only on a found actor.
                                    final Actor other = Game.findActor(attributes[5]);
                                    Game.focusActor = other;
                                    if (other != null) other.clearFlags();
                                    return;
                                }
                            }
                            break;
                        }
                        updateIdleAction();
                        return;
                    }
                    case 21: {
                        updateIdleAction();
                        if (animator.isFinished()) {
                            setActionState(22, 1);
                            // The actor is removed on the same frame it enters sub-state 22, so
                            // case 22 never runs for it.
                            attributes[2] = 22;
                            remove();
                            return;
                        }
                        break;
                    }
                    case 25: {
                        updateBounds(0);
                        for (int i = 0; i < Game.projectileCount; ++i) {
                            if (Game.projectiles[i] != null && (Game.projectiles[i].attributes[0] == 16 || Game.projectiles[i].attributes[0] == 17)) {
                                Game.projectiles[i].updateBounds(3);
                                if (Game.overlaps(Game.projectiles[i].bounds, boundsBox)) {
                                    setActionState(26, 1);
                                    attributes[2] = 26;
                                }
                            }
                        }
                        return;
                    }
                    case 30: {
                        if (animator.isFinished()) {
                            remove();
                            return;
                        }
                        break;
                    }
                    // Sub-state 31 only hands over to 30, which removes the actor when its
                    // animation ends.
                    case 31: {
                        setActionState(30, 1);
                        attributes[2] = 30;
                        return;
                    }
                }
                return;
            }
            case 31: {
                switch (attributes[2]) {
                    case 0:
                    case 1:
                    case 2: {
                        // While attributes[8] is 0, the velocity is forced straight up every
                        // frame. The actor is removed at a random height between 0 and 80 world
                        // units below the view top, since the random value is shifted by 8.
                        if (attributes[8] == 0) {
                            velX = 0;
                            velY = -1280;
                            if (posY < Game.view[1] + (MathUtil.random(0, 80) << 8)) {
                                remove();
                                return;
                            }
                        }
                        updateMovement();
                        return;
                    }
                    case 4: {
                        updateBounds(0);
                        // The push accumulates by 512 on each frame of overlap. Kind 30 actors in
                        // sub-action 0 are pushed and moved to sub-state 1. Type-21 actors are
                        // pushed, set to state 82, and the shared counter2 is reset to 10.
                        if (Game.overlaps(Game.player.hitBox, boundsBox)) Game.player.velY -= 512;
                        for (int j = 0; j < Game.actorCount; ++j) {
                            if (Game.actors[j].type == 15 && Game.actors[j].attributes[0] == 30 && Game.actors[j].currentSubState() == 0) {
                                Game.actors[j].updateBounds(0);
                                if (Game.overlaps(Game.actors[j].boundsBox, boundsBox)) {
                                    Game.actors[j].velY -= 512;
                                    Game.actors[j].attributes[2] = 1;
                                }
                            }
                            if (Game.actors[j].type == 21) {
                                Game.actors[j].updateBounds(0);
                                if (Game.overlaps(Game.actors[j].boundsBox, boundsBox)) {
                                    Game.actors[j].velY -= 512;
                                    counter2 = 10;
                                    Game.actors[j].state = 82;
                                }
                            }
                        }
                        return;
                    }
                    case 5: {
                        updateBounds(0);
                        // This is the downward counterpart of sub-state 4. Kind 30 actors move to
                        // sub-state 2 instead of 1.
                        if (Game.overlaps(Game.player.hitBox, boundsBox)) Game.player.velY += 512;
                        for (int j = 0; j < Game.actorCount; ++j) {
                            if (Game.actors[j].type == 15 && Game.actors[j].attributes[0] == 30 && Game.actors[j].currentSubState() == 0) {
                                Game.actors[j].updateBounds(0);
                                if (Game.overlaps(Game.actors[j].boundsBox, boundsBox)) {
                                    Game.actors[j].velY += 512;
                                    Game.actors[j].attributes[2] = 2;
                                }
                            }
                            if (Game.actors[j].type == 21) {
                                Game.actors[j].updateBounds(0);
                                if (Game.overlaps(Game.actors[j].boundsBox, boundsBox)) {
                                    Game.actors[j].velY += 512;
                                    counter2 = 10;
                                    Game.actors[j].state = 82;
                                }
                            }
                        }
                        break;
                    }
                }
                return;
            }
            case 37: {
                switch (attributes[2]) {
                    case 0:
                    case 5:
                    case 8:
                    case 12:
                    case 14:
                    case 16:
                    case 19:
                    case 28:
                    case 32:
                    case 35:
                    case 43: {
                        break;
                    }
                    case 1:
                    case 3:
                    case 6:
                    case 9:
                    case 13:
                    case 15:
                    case 17:
                    case 20:
                    case 23:
                    case 26:
                    case 29:
                    case 33:
                    case 37:
                    case 40: {
                        advanceAnimation(attributes[2]);
                        return;
                    }
                    case 22:
                    case 25:
                    case 39: {
                        for (int j = 0; j < Game.actorCount; ++j) {
                            if (Game.actors[j].type == 1) {
                                if (Game.overlaps(bounds, Game.actors[j].bounds)) {
                                    Game.actors[j].attributes[54] = 1;
                                } else {
                                    Game.actors[j].attributes[54] = 0;
                                }
                            }
                        }
                        if (Game.overlaps(bounds, Game.player.boundsBox)) Config.inShade = true;
                        if (Game.overlaps(bounds, Game.player.bounds)) {
                            ((Actor) Game.player).linkedActor = this;
                            Config.setShade(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                        }
                        break;
                    }
                    case 24:
                    case 27:
                    case 41: {
                        if (Game.overlaps(bounds, Game.player.boundsBox)) Config.inShade = true;
                        if (Game.overlaps(bounds, Game.player.bounds)) {
                            ((Actor) Game.player).linkedActor = this;
                            Config.setShade(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                        }
                        return;
                    }
                    case 46: {
                        return;
                    }
                    case 47: {
                        // Sub-state 48 hits the default case, so this transition happens once.
                        if (animator.isFinished()) {
                            attributes[2] = 48;
                            setActionState(attributes[2], -1);
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
                for (int i = 0; i < Game.projectileCount; ++i) {
                    // attributes[10] == -1 blocks direct hits only. Area and point hits still
                    // apply. onStruck runs before onHit, which receives damageFor of the
                    // projectile kind and the projectile's attributes[3] and attributes[4].
                    if (Game.projectiles[i] != null && (attributes[10] != -1 && Game.hits(Game.projectiles[i], bounds) || hasAreaHit(Game.projectiles[i].attributes[0]) && Game.hitsArea(Game.projectiles[i], bounds) || Game.containsPoint(Game.projectiles[i].attributes[15], Game.projectiles[i].attributes[16], bounds))) {
                        onStruck(attributes[2]);
                        onHit(this, damageFor(Game.projectiles[i].attributes[0]), 1, Game.projectiles[i].attributes[3], Game.projectiles[i].attributes[4]);
                    }
                }
                return;
            }
            default: {
                break;
            }
        }
    }
    /**
     * -1 means no queued action. The sub-state handlers test for it before restarting the current
     * sub-action.
     */
    int pendingAction = -1;
    private static short[] shortBuffer = new short[200];
    private boolean dirty3;
    public static boolean enabled = false;
    static boolean enabled2 = true;
    static boolean dirty = false;
    static boolean aggressive = false;
    Waypoint waypoint;
    /**
     * Static and shared. Several sub-state hand-offs set it to 2.
     */
    static int modeFlag = 0;
    public static boolean enabled3 = true;
    static boolean dirty2 = false;
    static int savedCounter;
    boolean aiming = false;
    private static int counter4 = 0;
    private static int attackRange = 30;
    /**
     * Static and shared. Each vertical pusher resets it to 10 whenever it moves a type-21 actor.
     */
    private static int counter2 = 10;
}
