class Actor {
    public static Waypoint[] pool = new Waypoint[500];
    public static int slotCount = 0;
    int state, timer, delay, type;
    int posX, posY, health;
    private int blockTimer;
    int velX, velY;
    int flags;
    int[] attributes;
    int[] bounds;
    int[] hitBox;
    int[] boundsBox;
    int[] attackBox;
    int layer2;
    Animation2 animator;
    private Animation2 auxSprite;
    private static boolean paused = false;
    private static int borderWidth = 4;
    Cinematic aiController;
    int[] tileData;
    private Actor target2;
    private static boolean ambient = false;
    private boolean dirty3;
    public static boolean enabled = false;
    private static int[] cachedTiles = null;
    static boolean enabled2 = true;
    static boolean dirty = false;
    static boolean aggressive = false;
    private Actor target3;
    static int aiMode = 0;
    private static int[] blockedTypes = new int[]{81, 74, 73, 80};
    private static int waitTimer = 30;
    private static int[] frameMap = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 0};
    private static int[] walkFrames = new int[]{97, 98, 99, 98, 97, 94, 95, 96, 97};
    static int cooldown = 0;

    /**
     * Applies a hit from this actor to actor. i is the amount taken from the target's health slot,
     * i2 the hit kind, and i3/i4 the push. The target's type picks the branch; types not listed
     * here are left unchanged.
     */
    final void onHit(Actor actor, int i, int i2, int i3, int i4) {
        int reactionFrame;
        // The flag is cleared for any non-zero hit kind, before the boss-mode return, so it is
        // cleared even when the hit is then ignored.
        if (i2 != 0) {
            aggressive = false;
        }
        // In boss mode, type 0 actors ignore hits entirely.
        if (Game.isBossMode() && actor.type == 0) {
            return;
        }
        // Type 1 records the hit kind in attributes[47] before any other handling, including the
        // player path.
        if (actor.type == 1) {
            actor.attributes[47] = i2;
        }
        if (actor == Game.player) {
            Game.player.receiveHit(this, i, i2);
        } else if (actor.type == 1 || actor.type == 21) {
            // For types 1 and 21, kinds 2 and 3 take no health; at most they switch the action to
            // 24.
            if (i2 == 2 || i2 == 3) {
                if (!(actor.state == 12 || actor.state == 46 || actor.state == 34 || actor.state == 35 || actor.currentAnim() == 220 || actor.hasSpecialFlag())) {
                    boolean z = true;
                    // The hit always lands when attributes[52] > 0 and attributes[53] == 1.
                    // Otherwise an active player block cancels it, unless the player's target
                    // exists and its attributes[53] is not 1. Game.alwaysHit() overrides the
                    // cancel.
                    if (actor.attributes[52] <= 0 || actor.attributes[53] != 1) {
                        z = (Game.player.blockTimer > 0 && (Game.player.target == null || Game.player.target.attributes[53] == 1)) ? false : z;
                    }
                    if (z || Game.alwaysHit()) {
                        // Every path sets action 24 except a dying actor that is not charging,
                        // which goes to updateAi2 instead.
                        if (!actor.isCharging()) {
                            if (actor.isAttacking()) {
                                actor.setAction(24);
                            } else if (actor.isDying()) {
                                actor.updateAi2();
                            } else {
                                actor.setAction(24);
                            }
                        } else {
                            actor.setAction(24);
                        }
                    }
                }
            } else {
                // attributes[48] > 0 cuts damage to a tenth by integer division: 25 becomes 2, and
                // anything under 10 becomes 0.
                if (actor.attributes[48] > 0) {
                    i /= 10;
                }
                actor.attributes[9] -= i;
                if (i2 == 1) {
                    aiMode = 2;
                    // Knockback needs a non-zero push vector, remaining health, and a target that
                    // is not waiting, not in states 14 or 22, and whose timer is not 14.
                    if (!(i3 == 0 && i4 == 0 || actor.attributes[9] <= 0 || actor.isWaiting() || actor.state == 14 || actor.state == 22 || actor.timer == 14)) {
                        // The push is a tenth of i3 with integer division, so i3 = 250 gives 25.
                        actor.velX = (i3 * 10) / 100;
                        actor.velY = (i3 * 10) / 100;
                        // The position is saved here and written back below, so after this block
                        // posX/posY are what they were before the probe; only velX/velY carry the
                        // knockback.
                        reactionFrame = actor.posX;
                        int i5 = actor.posY;
                        actor.updateBounds();
                        // Knockback is cancelled when the pushed position leaves walkable ground or the play area.
                        if (!isBlockedTile(actor.refreshTarget()) || !Game.isWithin(actor.boundsBox, Game.playArea)) {
                            actor.velX = 0;
                            actor.velY = 0;
                        }
                        // This checks the hitting actor, not the target: while it is attacking,
                        // the target gets no knockback.
                        if (isAttacking()) {
                            actor.velX = 0;
                            actor.velY = 0;
                        }
                        actor.posX = reactionFrame;
                        actor.posY = i5;
                    }
                    if (actor.state == 10) {
                        actor.playAnim(93, 1);
                        actor.setAction(8);
                        actor.faceToward(Game.player.posX, Game.player.posY);
                    } else {
                        actor.attributes[9] = 0;
                        actor.updateAi2();
                    }
                } else if (actor.attributes[9] <= 0) {
                    actor.attributes[9] = 0;
                    actor.updateAi2();
                } else {
                    actor.setAction(9);
                    aiMode = 2;
                    actor.chooseIdleAction();
                }
            }
        } else if (actor.type == 14) {
            // A type 14 actor already at zero ignores further hits, so its death handling runs
            // only once.
            if (actor.attributes[2] <= 0) {
                return;
            }
            actor.attributes[2] -= i;
            if (actor.attributes[2] <= 0 && actor.state != 15 && actor.state != 16) {
                if ((i2 == 2 || i2 == 3) && (actor.attributes[1] == 1 || actor.attributes[1] == 2 || actor.attributes[1] == 3) && Game.directionalFalls) {
                    // Pick the fall animation from the angle between the actor and the screen centre.
                    reactionFrame = (Game.cameraX + 120) << 8;
                    // The << 8 puts camera pixels on the same 8-bit fixed-point scale as
                    // posX/posY.
                    int i6 = (Game.cameraY + 160) << 8;
                    // The bands wrap at 245, so results above 245 and below 10 share animation 76.
                    reactionFrame = MathUtil.angleOf(actor.posX - reactionFrame, actor.posY - i6);
                    if (reactionFrame > 245 || (reactionFrame >= 0 && reactionFrame < 10)) {
                        actor.playAnim(76, 1);
                    } else if (reactionFrame >= 10 && reactionFrame < 42) {
                        actor.playAnim(77, 1);
                    } else if (reactionFrame >= 42 && reactionFrame < 85) {
                        actor.playAnim(78, 1);
                    } else if (reactionFrame >= 85 && reactionFrame < 117) {
                        actor.stopAnim();
                        actor.playAnim(77, 1);
                    } else if (reactionFrame >= 117 && reactionFrame < 138) {
                        actor.stopAnim();
                        actor.playAnim(76, 1);
                    } else if (reactionFrame >= 138 && reactionFrame < 181) {
                        actor.playAnim(79, 1);
                    } else if (reactionFrame >= 160 && reactionFrame < 213) {
                        actor.playAnim(80, 1);
                    } else if (reactionFrame >= 213 && reactionFrame < 245) {
                        actor.stopAnim();
                        actor.playAnim(79, 1);
                    }
                    actor.state = 16;
                } else {
                    actor.state = 15;
                }
                // Subtypes 0, 5 and 7 always end in state 15 and override state 16 chosen above.
                // Their effect spawns at the hitting actor's position.
                if (actor.attributes[1] == 0 || actor.attributes[1] == 7 || actor.attributes[1] == 5) {
                    Game.spawnEffect(this.posX, this.posY, false, 3);
                    actor.state = 15;
                }
            }
            if (actor.attributes[2] <= 0) {
                return;
            }
            // attributes[13] is set only when it is zero, so repeated hits do not restart a
            // running count.
            if (actor.attributes[13] == 0) {
                actor.attributes[13] = 6;
                if (actor.attributes[1] == 0 || actor.attributes[1] == 5) {
                    actor.attributes[14] = 20;
                }
            }
        } else if (actor.type == 3 && actor.attributes[2] != -1) {
            if (actor.attributes[3] <= 0) {
                return;
            }
            if (i2 == 2 || i2 == 3) {
                switch (actor.currentAnim()) {
                    case 0:
                    case 14:
                    case 15:
                    case 16:
                        actor.playAnim(17, -1);
                        break;
                    case 1:
                    case 18:
                    case 19:
                        actor.playAnim(21, -1);
                        break;
                    case 10:
                    case 22:
                    case 23:
                        actor.playAnim(24, -1);
                        break;
                    case 11:
                    case 25:
                    case 26:
                        actor.playAnim(27, -1);
                        break;
                    default:
                        break;
                }
                // Setting attributes[3] to -1 makes every later hit return at the check above, so
                // the broken animation is chosen only once.
                actor.attributes[3] = -1;
            } else {
                actor.attributes[3] -= i;
                int i7 = actor.attributes[2];
                // Damage stage is (max - remaining) / (max / 3), capped at 3. For example, max 90
                // and remaining 50 gives 40 / 30 = 1. attributes[2] must be at least 3 here,
                // because max / 3 is the divisor.
                i7 = (i7 - actor.attributes[3]) / (i7 / 3);
                if (i7 != 0) {
                    if (i7 >= 3) {
                        i7 = 3;
                    }
                    switch (actor.currentAnim()) {
                        case 0:
                        case 14:
                        case 15:
                            actor.playAnim(i7 + 13, -1);
                            break;
                        case 1:
                        case 18:
                        case 19:
                            actor.playAnim(i7 + 17, -1);
                            break;
                        case 10:
                        case 22:
                        case 23:
                            actor.playAnim(i7 + 21, -1);
                            break;
                        case 11:
                        case 25:
                        case 26:
                            actor.playAnim(i7 + 24, -1);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (actor.type == 5 && !Game.bossShielded) {
            // The boss takes a fifth of the damage with a minimum of 1: 12 becomes 2, and 3
            // becomes 1.
            i /= 5;
            if (i <= 0) {
                i = 1;
            }
            if (actor.attributes[2] <= 0) {
                return;
            }
            actor.attributes[2] -= i;
            if (actor.attributes[2] <= 0) {
                actor.attributes[2] = 0;
                Game.onBossDefeated();
                // The spawn uses the hitting actor's position, not the boss's.
                Game.spawnActor(this.posX, this.posY, 44, 0);
                actor.state = 6;
                Game.player.flags |= 16;
                actor.playAnim(7, 1);
            } else if (actor.attributes[2] <= 500) {
                Game.stageFlags[7] = 1;
                // The variant is checked first so that it is set only once, when health first
                // falls to 500 or below.
                if (actor.animator.frameSet.getVariant() != 1) {
                    actor.animator.frameSet.setVariant(1);
                }
            }
        } else if (actor.type == 17) {
            if (actor.attributes[2] <= 0) {
                return;
            }
            // Damage is at least 1, so a zero hit still counts.
            i = i > 0 ? i : 1;
            // Any hit on a type 17 actor with attributes[4] == 1 clears enabled2, even one that
            // does not kill it.
            if (actor.attributes[4] == 1) {
                enabled2 = false;
            }
            actor.attributes[2] -= i;
            if (actor.attributes[2] <= 0) {
                actor.attributes[2] = 0;
                if (actor.attributes[4] == 1) {
                    actor.playAnim(10, 1);
                } else {
                    if (actor.attributes[0] == 4) {
                        actor.playAnim(7, 1);
                    } else {
                        actor.playAnim(3, -1);
                    }
                    Game.spawnActor(this.posX, this.posY, 44, 0);
                }
                actor.state = 9;
                Game.onEnemyDefeated();
                Game.queueEvent(3, 3, 8);
            } else {
                // attributes[11] is only armed when it is zero, so repeated hits do not restart
                // it.
                if (actor.attributes[11] == 0) {
                    actor.attributes[11] = 6;
                }
                aiMode = 2;
            }
        } else if (actor.type == 15 && (actor.attributes[0] == 26 || actor.attributes[0] == 37)) {
            // These subtypes only lose health here; notifyNearby chooses their stage animations.
            actor.attributes[9] -= i;
            if (Game.isBossMode() && actor.attributes[12] == 0) {
                actor.attributes[12] = 6;
            }
        } else if (actor.type == 8) {
            // Type 8 takes damage only in boss mode.
            if (!Game.isBossMode()) {
                return;
            }
            if (actor.attributes[3] <= 0) {
                return;
            }
            ((Creature) actor).startFlash();
            actor.attributes[3] -= i;
            if (actor.attributes[3] <= 0) {
                actor.attributes[3] = 0;
                actor.state = 10;
            }
            // The shake and idleCounter reset run on every accepted hit, including the killing
            // one.
            Game.shakeScreen();
            Creature.idleCounter = 40;
        }
    }

    /**
     * Applies this actor's boundsBox as a hit area to every actor. i and i2 are passed to onHit,
     * and z lets type 0 actors be hit.
     */
    private void notifyNearby(int i, int i2, boolean z) {
        int i3;
        // A boundsBox whose [0] equals its [2] counts as empty, and then nothing is hit.
        setDirty(0);
        if (this.boundsBox[0] != this.boundsBox[2]) {
            for (i3 = 0; i3 < Game.actorCount; i3++) {
                if (!Game.actors[i3].isBlocking()) {
                    if (Game.actors[i3].type == 15) {
                        // Subtype 21 actors in these animations only change animation or are
                        // removed. The continue keeps them out of the general damage path below.
                        if (Game.actors[i3].attributes[0] == 21 && (Game.actors[i3].currentAnim() == 22 || Game.actors[i3].currentAnim() == 10 || Game.actors[i3].currentAnim() == 13 || Game.actors[i3].currentAnim() == 28 || Game.actors[i3].currentAnim() == 36 || Game.actors[i3].currentAnim() == 0 || Game.actors[i3].currentAnim() == 1)) {
                            Game.actors[i3].setDirty(0);
                            if (Game.intersects(this.boundsBox, Game.actors[i3].boundsBox)) {
                                if (Game.actors[i3].currentAnim() == 22) {
                                    Game.actors[i3].playAnim(23, 1);
                                    Game.actors[i3].attributes[2] = 23;
                                } else if (Game.actors[i3].currentAnim() == 13) {
                                    Game.actors[i3].playAnim(14, 1);
                                    Game.actors[i3].attributes[2] = 14;
                                } else if (!(Game.actors[i3].currentAnim() == 28 || Game.actors[i3].currentAnim() == 36)) {
                                    if (Game.actors[i3].currentAnim() == 0) {
                                        Game.actors[i3].playAnim(2, 1);
                                        Game.actors[i3].attributes[2] = 2;
                                    } else if (Game.actors[i3].currentAnim() == 1) {
                                        Game.actors[i3].playAnim(4, 1);
                                        Game.actors[i3].attributes[2] = 3;
                                    } else {
                                        Game.actors[i3].playAnim(11, 1);
                                        Game.actors[i3].attributes[2] = 11;
                                    }
                                } else {
                                    Game.actors[i3].markRemoved();
                                }
                            }
                            continue;
                        }
                        if (Game.actors[i3].attributes[0] == 13 && Game.actors[i3].currentAnim() == 25) {
                            Game.actors[i3].setDirty(0);
                            if (Game.intersects(this.boundsBox, Game.actors[i3].boundsBox)) {
                                Game.actors[i3].playAnim(28, 1);
                                Game.actors[i3].attributes[2] = 28;
                                if (Game.actors[i3].attributes[5] <= 0) {
                                    // This is a return, not a continue, so the actors after this
                                    // one are not checked and the ambient reset at the end of the
                                    // scan does not run.
                                    return;
                                }
                                Actor linked;
                                // When the linked actor has attributes[2] == 26, its type 1 owner
                                // is updated before the linked actor is removed.
                                if ((linked = Game.findActor(Game.actors[i3].attributes[5])) != null) {
                                    if (linked.type == 15 && linked.attributes[2] == 26) {
                                        Actor owner = Game.findActor(linked.attributes[5]);
                                        if (owner != null && owner.type == 1) {
                                            owner.attributes[47] = 1;
                                            owner.updateAi2();
                                        }
                                    }
                                    linked.markRemoved();
                                }
                            }
                            continue;
                        }
                        if ((Game.actors[i3].attributes[0] == 26 && (Game.actors[i3].currentAnim() == 0 || Game.actors[i3].currentAnim() == 1 || Game.actors[i3].currentAnim() == 10 || Game.actors[i3].currentAnim() == 17 || Game.actors[i3].currentAnim() == 22 || Game.actors[i3].currentAnim() == 22 || Game.actors[i3].currentAnim() == 22 || Game.actors[i3].currentAnim() == 4 || Game.actors[i3].currentAnim() == 5)) || (Game.actors[i3].attributes[0] == 37 && (Game.actors[i3].currentAnim() == 0 || Game.actors[i3].currentAnim() == 5 || Game.actors[i3].currentAnim() == 12 || Game.actors[i3].currentAnim() == 14 || Game.actors[i3].currentAnim() == 16 || Game.actors[i3].currentAnim() == 19 || Game.actors[i3].currentAnim() == 22 || Game.actors[i3].currentAnim() == 25 || Game.actors[i3].currentAnim() == 28 || Game.actors[i3].currentAnim() == 32 || Game.actors[i3].currentAnim() == 36 || Game.actors[i3].currentAnim() == 35 || Game.actors[i3].currentAnim() == 39 || Game.actors[i3].currentAnim() == 43 || Game.actors[i3].currentAnim() == 46))) {
                            // Subtypes 26 and 37 are tested against bounds rather than boundsBox.
                            if (Game.intersects(this.boundsBox, Game.actors[i3].bounds)) {
                                if (Game.actors[i3].attributes[0] == 26) {
                                    if (Game.actors[i3].attributes[1] == 0) {
                                        // Stages split at thirds of attributes[10]. With 90,
                                        // health below 30 takes the last stage and below 60 the
                                        // middle one; otherwise attributes[2] is unchanged.
                                        if (Game.actors[i3].attributes[9] < Game.actors[i3].attributes[10] / 3) {
                                            Game.actors[i3].attributes[2] = 6;
                                        } else if (Game.actors[i3].attributes[9] < (Game.actors[i3].attributes[10] << 1) / 3) {
                                            Game.actors[i3].attributes[2] = 2;
                                        }
                                    } else if (Game.actors[i3].attributes[1] == 1) {
                                        if (Game.actors[i3].attributes[9] < Game.actors[i3].attributes[10] / 3) {
                                            Game.actors[i3].attributes[2] = 7;
                                        } else if (Game.actors[i3].attributes[9] < (Game.actors[i3].attributes[10] << 1) / 3) {
                                            Game.actors[i3].attributes[2] = 3;
                                        }
                                    } else if (Game.actors[i3].attributes[1] == 1) {
                                        if (Game.actors[i3].attributes[9] < Game.actors[i3].attributes[10] / 3) {
                                            Game.actors[i3].attributes[2] = 7;
                                        } else if (Game.actors[i3].attributes[9] < (Game.actors[i3].attributes[10] << 1) / 3) {
                                            Game.actors[i3].attributes[2] = 3;
                                        }
                                    } else if (Game.actors[i3].attributes[1] == 10) {
                                        Game.actors[i3].attributes[2] = 11;
                                        Actor spawned;
                                        // The 300 points are added only when the spawn succeeds.
                                        // The spawned actor copies the player's low two flag bits.
                                        if ((spawned = Game.spawnActor(this.posX, this.posY, 44, 4)) != null) {
                                            spawned.flags = Game.player.flags & 3;
                                            Game.addScore(300);
                                        }
                                    } else if (Game.actors[i3].attributes[1] == 17) {
                                        if (Game.actors[i3].attributes[9] < Game.actors[i3].attributes[10] / 3) {
                                            Game.actors[i3].attributes[2] = 20;
                                        } else if (Game.actors[i3].attributes[9] < (Game.actors[i3].attributes[10] << 1) / 3) {
                                            Game.actors[i3].attributes[2] = 18;
                                        }
                                    } else if (Game.actors[i3].attributes[1] == 22) {
                                        if (Game.actors[i3].attributes[9] < Game.actors[i3].attributes[10] / 3) {
                                            Game.actors[i3].attributes[2] = 26;
                                        } else if (Game.actors[i3].attributes[9] < (Game.actors[i3].attributes[10] << 1) / 3) {
                                            Game.actors[i3].attributes[2] = 24;
                                        }
                                    } else if (Game.actors[i3].attributes[1] == 23) {
                                        if (Game.actors[i3].attributes[9] <= 0) {
                                            Game.actors[i3].attributes[2] = 28;
                                        }
                                    } else if (Game.actors[i3].attributes[1] == 30) {
                                        if (Game.actors[i3].attributes[9] <= 0) {
                                            Game.actors[i3].attributes[2] = 31;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 33) {
                                        if (Game.actors[i3].attributes[9] <= 0) {
                                            Game.actors[i3].attributes[2] = 34;
                                        }
                                    }
                                    // attributes[2] is picked from attributes[9] before this onHit
                                    // call subtracts the damage, so the stage reflects health as
                                    // it was before this hit.
                                    onHit(Game.actors[i3], i, i2, 0, 0);
                                }
                                if (Game.actors[i3].attributes[0] == 37) {
                                    if (Game.actors[i3].attributes[2] == 0) {
                                        if (Game.actors[i3].attributes[9] <= 0) {
                                            Game.actors[i3].attributes[2] = 1;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 5) {
                                        if (Game.actors[i3].attributes[9] <= 0) {
                                            Game.actors[i3].attributes[2] = 6;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 12) {
                                        if (Game.actors[i3].attributes[9] <= (Game.actors[i3].attributes[10] * 3) / 4) {
                                            Game.actors[i3].attributes[2] = 13;
                                        } else if (Game.actors[i3].attributes[9] <= Game.actors[i3].attributes[10] / 2) {
                                            Game.actors[i3].attributes[2] = 15;
                                        } else if (Game.actors[i3].attributes[9] <= Game.actors[i3].attributes[10] / 4) {
                                            Game.actors[i3].attributes[2] = 17;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 14) {
                                        if (Game.actors[i3].attributes[9] <= Game.actors[i3].attributes[10] / 2) {
                                            Game.actors[i3].attributes[2] = 15;
                                        } else if (Game.actors[i3].attributes[9] <= Game.actors[i3].attributes[10] / 4) {
                                            Game.actors[i3].attributes[2] = 17;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 16) {
                                        if (Game.actors[i3].attributes[9] <= Game.actors[i3].attributes[10] / 4) {
                                            Game.actors[i3].attributes[2] = 17;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 19) {
                                        if (Game.actors[i3].attributes[9] <= 0) {
                                            Game.actors[i3].attributes[2] = 20;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 22) {
                                        if (Game.actors[i3].attributes[9] <= 0) {
                                            Game.actors[i3].attributes[2] = 23;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 25) {
                                        if (Game.actors[i3].attributes[9] <= 0) {
                                            Game.actors[i3].attributes[2] = 26;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 28) {
                                        if (Game.actors[i3].attributes[9] <= 0) {
                                            Game.actors[i3].attributes[2] = 29;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 32) {
                                        if (Game.actors[i3].attributes[9] <= 0) {
                                            Game.actors[i3].attributes[2] = 33;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 36) {
                                        if (Game.actors[i3].attributes[9] <= 0) {
                                            Game.actors[i3].attributes[2] = 37;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 35) {
                                        if (Game.actors[i3].attributes[9] <= 0) {
                                            Game.actors[i3].attributes[2] = 37;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 39) {
                                        if (Game.actors[i3].attributes[9] <= 0) {
                                            Game.actors[i3].attributes[2] = 40;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 43) {
                                        if (Game.actors[i3].attributes[9] <= 0) {
                                            Game.actors[i3].attributes[2] = 3;
                                        }
                                    } else if (Game.actors[i3].attributes[2] == 46 && ambient) {
                                        Game.actors[i3].attributes[2] = 47;
                                    }
                                    // Stage 46 takes damage only while ambient is set.
                                    // attributes[10] == -1 means no damage and no animation
                                    // replay.
                                    if (Game.actors[i3].attributes[2] != 46) {
                                        if (Game.actors[i3].attributes[10] != -1) {
                                            onHit(Game.actors[i3], i, i2, 0, 0);
                                        }
                                    } else if (ambient) {
                                        onHit(Game.actors[i3], i, i2, 0, 0);
                                    }
                                }
                                if (Game.actors[i3].attributes[10] != -1) {
                                    Game.actors[i3].playAnim(Game.actors[i3].attributes[2], 1);
                                }
                            }
                            continue;
                        }
                    }
                    // Without z, type 0 actors are skipped. In boss mode, type 14 subtype 6 is
                    // skipped too.
                    if ((z || Game.actors[i3].type != 0) && (!Game.isBossMode() || Game.actors[i3].type != 14 || Game.actors[i3].attributes[1] != 6)) {
                        if (i2 == 1) {
                            Game.actors[i3].setDirty(1);
                            // Kind 1 tests against hitBox and never hits type 5, or type 0 while
                            // on frame 38.
                            if (Game.intersects(this.boundsBox, Game.actors[i3].hitBox) && Game.actors[i3].type != 5 && (Game.actors[i3].type != 0 || Game.actors[i3].animator.currentFrame() != 38)) {
                                onHit(Game.actors[i3], i, i2, 0, 0);
                            }
                        } else if (Game.actors[i3].type != 1 || Game.actors[i3].state != 24 && Game.actors[i3].state != 39 && Game.actors[i3].state != 22 && Game.actors[i3].state != 23 && Game.actors[i3].state != 12 && Game.actors[i3].currentAnim() != 55) {
                            Game.actors[i3].setDirty(0);
                            // Any of three tests counts as a hit: box overlap, the target's origin
                            // inside the box, or, for type 1, overlap with its bounds.
                            if (Game.intersects(this.boundsBox, Game.actors[i3].boundsBox) || Game.containsPoint(Game.actors[i3].posX, Game.actors[i3].posY, this.boundsBox) || (Game.actors[i3].type == 1 && Game.intersects(this.boundsBox, Game.actors[i3].bounds))) {
                                if (Game.actors[i3].type == 15 && Game.actors[i3].attributes[0] == 11) {
                                    if (Game.actors[i3].attributes[2] == 9) {
                                        Game.actors[i3].refreshTarget();
                                        if (Game.actors[i3].tileData[8] != 1) {
                                            // posX >> 8 gives pixels, and / 20 gives a tile. For
                                            // example, posX 12800 is 50 px, which is tile 2.
                                            Game.clearTile((Game.actors[i3].posX >> 8) / 20, (Game.actors[i3].posY >> 8) / 20);
                                        }
                                    }
                                    if (!isHarmless(Game.actors[i3])) {
                                        Game.awardPoints(10);
                                    }
                                    Game.actors[i3].markRemoved();
                                } else if (Game.actors[i3].type == 8 && Game.isBossMode()) {
                                    // Type 8 in boss mode always takes exactly 1, whatever i is.
                                    onHit(Game.actors[i3], 1, i2, 0, 0);
                                } else if (cachedTiles == null || cachedTiles[0] == cachedTiles[2] || !Game.containsPoint(this.posX, this.posY, cachedTiles)
                                        || Game.actors[i3].type == 1 && ambient) {
                                    onHit(Game.actors[i3], i, i2, 0, 0);
                                }
                            }
                        }
                    }
                }
            }
            // ambient lasts for one scan only and is cleared after a non-empty box has been
            // applied.
            if (ambient) {
                ambient = false;
            }
        }
    }

}
