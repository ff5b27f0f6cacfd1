import javax.microedition.lcdui.Graphics;

class Actor {
    public static Waypoint[] pool = new Waypoint[500];
    public static int slotCount = 0;
    int state;
    int timer;
    int delay;
    int type;
    int posX;
    int posY;
    
    private int freezeTimer;
    private int frameIndex;
    int velX, velY;
    int layer, screenX, drawY, flags;
    int[] attributes;
    int[] bounds;
    int[] hitBox;
    int[] boundsBox;
    int[] attackBox;

    int actionIndex;

    int layer2;
    Animation2 animator, altSprite, overlaySprite;

    private Animation2 auxSprite, badgeSprite;
    private static boolean paused = false;
    Animation ai;
    Actor target;
    private Actor owner2;
    private Actor linkedActor;
    int[] tileData;
    private static boolean ambient;
    
    private static int counter3 = 0;
    private static short[] shortBuffer = new short[200];
    
    private boolean active;
    static int phase = 0;
    static boolean dirty = false;
    
    static int speedLimit = 768;
    private static int frameCounter = 0;
    
    private static int[] blockedTypes = { 81, 74, 73, 80 };
    
    public static boolean showHud = false;
    public static boolean enabled3 = true;
    private static int[] idleFrames = new int[] { 75, 76, 77, 76, 75, 74, 73, 74, 75 };
    private static int[] walkFrames = new int[] { 97, 98, 99, 98, 97, 94, 95, 96, 97 };
    
    static int cooldown = 0;
    static int counter = 0;
    
    static boolean dirty2 = false;
    static int dimTimer;
    private static int hitCount = 0;
    private static int moveStep = 10;
    
    /**
     * Draws this actor for one frame according to its type, then runs the shared tail (cooldown
     * update, ai step). Any `return` inside the switch skips that tail, while `break` still
     * reaches it.
     */
    public final void draw(Graphics g) {
        // The frame advances before the hidden check, so hidden actors keep animating. Type 9
        // actors whose subtype is neither 2 nor 4 call advanceFrame a second time further down.
        advanceFrame();

        // skip drawing if inactive and hidden flag set
        if (!active && (flags & 0x80) != 0) {
            // Returning here also skips updateCooldown and ai.step for this actor.
            return;
        }

        switch (type) {
            case 0:
                {
                    // The map view draws the player pinned to the centre of the 240x320 screen.
                    // The `break` at the end of this block skips all the world-view drawing below.
                    if (Game.isMapView()) {
                        animator.setPosition(120, 160);
                        animator.draw();
                        int shakeOffset = 0;
                        if (state == 72) {
                            // One tick in three gives +1 and the other two give -1, so the sprite
                            // jitters by a pixel.
                            shakeOffset = MathUtil.tick % 3 == 0 ? 1 : -1;
                        }
                        screenX = 120 + shakeOffset;
                        drawY = 320 + shakeOffset;

                        // Once dirty2 is set, counter climbs one per frame. Short-circuiting stops
                        // it at 141. fadeStarted is set on every frame from the one where counter
                        // reaches 140.
                        if (dirty2 && (counter > 140 || ++counter >= 140)) {
                            Game.player.fadeStarted = true;
                        }
                        if (Game.player.fading) {
                            if (state == 72) {
                                // cooldown rises by one per frame and stops at 241. The hide fires
                                // on the frames it reaches 240 and 241.
                                if (cooldown <= 240 && ++cooldown >= 240) {
                                    Game.player.fadeVisible = false;
                                    dimTimer = 0;
                                }
                            } else if (dimTimer <= 0) {
                                // The drain is 6 per frame, clamped at 0. From 241 it goes 235,
                                // 229, 223, 217, so the sprite becomes visible again on the fourth
                                // frame.
                                if ((cooldown -= 6) <= 0) {
                                    cooldown = 0;
                                }
                                if (cooldown < 220) {
                                    Game.player.fadeVisible = true;
                                }
                            }
                        }

                        // Frame 15 is hidden only while a menu of type 11 is open.
                        if (!Game.menuOpen || Game.activeMenu == null || Game.activeMenu.type != 11) {
                            Game.sprites[17].drawFrame(g, 15, 120 + shakeOffset, 160 + shakeOffset, 0);
                        }

                        // Created once and kept for later frames. Only its position is reset each
                        // frame.
                        if (overlaySprite == null) {
                            overlaySprite = new Animation2(
                                    Game.sprites[17], screenX, drawY);
                            overlaySprite.setAnimation(3, -1);
                        }
                        overlaySprite.setPosition(120, 320);
                        overlaySprite.draw();

                        if (!Game.player.fadeVisible
                                || !Game.player.fading) {
                            if (altSprite == null) {
                                altSprite = new Animation2(
                                        Game.sprites[27], screenX, drawY);
                            }
                            altSprite.setPosition(120, 160);
                            altSprite.setAnimation(4, -1);
                            altSprite.draw();
                        }

                        // edge markers where the camera can still scroll
                        if (Config.levelBounds != null
                                && ((Game.activeMenu == null || !Game.menuOpen) && Game.pendingEvent == null)) {
                            // The 5-pixel margins keep a marker from showing when the camera is
                            // within 5 pixels of the edge. Left and top compare directly against
                            // scrollLimits, with no zero fallback.
                            if (Game.cameraX - 5 > MathUtil.toPixels(Config.levelBounds[0])
                                    && Game.cameraX > Game.scrollLimits[0]) {
                                Game.sprites[27].drawFrame(g, 5, 120, 160, 0);
                            }
                            // `&&` binds tighter than `||`. When scrollLimits[2] is 0, the level
                            // bounds and levelSize decide. Otherwise only the scroll limit
                            // decides. The bottom marker at 143 follows the same rule.
                            if (Game.cameraX + 240 + 5 < MathUtil.toPixels(Config.levelBounds[2])
                                    && Game.cameraX + 5 < Game.levelSize[8]
                                    && Game.scrollLimits[2] == 0
                                    || Game.cameraX + 5 < Game.scrollLimits[2]) {
                                Game.sprites[27].drawFrame(g, 7, 120, 160, 0);
                            }
                            if (Game.cameraY - 5 > MathUtil.toPixels(Config.levelBounds[1])
                                    && Game.cameraY - 5 > Game.scrollLimits[1]) {
                                Game.sprites[27].drawFrame(g, 6, 120, 160, 0);
                            }
                            if (Game.cameraY + 320 + 5 < MathUtil.toPixels(Config.levelBounds[3])
                                    && Game.cameraY + 5 < Game.levelSize[10]
                                    && Game.scrollLimits[3] == 0
                                    || Game.cameraY + 5 < Game.scrollLimits[3]) {
                                Game.sprites[27].drawFrame(g, 8, 120, 160, 0);
                            }
                        }
                        break;
                    }

                    // target is read only when state is 9, so it must be non-null in that state.
                    if ((state != 9 || target.attributes[2] != 2)
                            && (Game.player.state == 86
                            || Game.player.state == 87)) {
                        Game.resumeState(Game.player.delay);
                    }

                    int yEnd = 320;

                    // pick the palette for the current level
                    if (Game.levelTypes[Game.currentLevel] == 4) {
                        animator.sprite.setPalette(2);
                    } else {
                        animator.sprite.setPalette(Config.paletteTable[Game.player.frameIndex * 7 + 6]);
                    }

                    int[] poseA = null;
                    int[] poseB = null;
                    int[] poseC = null;

                    // blink handling
                    if (!Game.player.hidden
                            && Game.player.freezeTimer <= 0 && Config.blinking && Config.blinkTimer
                            % 3 != 0 && !Game.isNight()) {
                        poseA = animator.getSprite().palettes[0][0];
                        poseB = animator.getSprite().palettes[0][1];
                        animator.getSprite().palettes[0][0] = animator.getSprite().palettes[0][3];
                        animator.getSprite().palettes[0][1] = animator.getSprite().palettes[0][3];
                    } else if (Game.levelTypes[Game.currentLevel] == 4) {
                        poseA = animator.getSprite().palettes[0][0];
                        poseB = animator.getSprite().palettes[0][1];
                        animator.getSprite().palettes[0][0] = animator.getSprite().palettes[0][9];
                        animator.getSprite().palettes[0][1] = animator.getSprite().palettes[0][10];
                    }

                    // The check comes before the decrement. A timer at 0 drops to -1 this frame,
                    // and blinking turns off on the next frame.
                    if (Config.blinkTimer < 0) Config.blinking = false;
                    if (Config.blinking) Config.blinkTimer--;

                    // adjust yEnd based on tile and platform
                    if (!isBlockedTile(tileData[8])
                            || state == 44
                            || state == 45
                            || state == 46
                            || state == 47
                            || state == 48
                            || state == 49
                            || state == 50
                            || state == 51) {
                        boolean onLedge;
                        if (state == 50) {
                            onLedge = isBlockedTile(
                                    Game.getTile((posX - 20480 >> 8)
                                            / 20, (posY >> 8)
                                            / 20))
                                    && animator.getAnimation() == 304
                                    && animator.getFrame() > animator.getSprite().getFrameCount(
                                    animator.getAnimation()) - 2;
                        } else {
                            onLedge = state == 51
                                    && isBlockedTile(
                                    Game.getTile((posX >> 8)
                                            / 20, (posY >> 8)
                                            / 20))
                                    && animator.getAnimation() == 304
                                    && animator.getFrame() < 3;
                        }
                        if (!onLedge) {
                            if (isOnPlatform(tileData[8])) {
                                yEnd = drawY - 4;
                            }
                        } else {
                            yEnd = drawY - 14;
                        }
                    } else {
                        yEnd = drawY - 14;
                    }

                    // This clip applies to the player sprites only. It is reset to the full
                    // 240x320 screen right after.
                    MathUtil.setClip(0, 0, 240, yEnd);

                    if (badgeSprite == null) {
                        badgeSprite = new Animation2(
                                Game.sprites[41], screenX, drawY);
                    }
                    if (badgeSprite != null && badgeSprite.getAnimation() != 0) {
                        if (isLeftFacing()) {
                            // Bit 0 mirrors the sprite. `-2` clears only that bit.
                            badgeSprite.flags |= 1;
                        } else {
                            badgeSprite.flags &= -2;
                        }

                        badgeSprite.setPosition(screenX, drawY);
                        badgeSprite.draw();
                        badgeSprite.update(MathUtil.deltaTime);
                    }

                    // While frozen, palette slots 0 to 2 are swapped for the draw and restored
                    // afterwards. poseA to poseC hold the originals.
                    if (Game.player.freezeTimer > 0) {
                        boolean drawIt = false;
                        poseA = animator.getSprite().palettes[0][0];
                        poseB = animator.getSprite().palettes[0][1];
                        poseC = animator.getSprite().palettes[0][2];

                        // check if entity is inside one of the zones
                        if (((Actor) Game.player).linkedActor != null) {
                            animator.getSprite().palettes[0][0] = animator.getSprite().palettes[0][5];
                            animator.getSprite().palettes[0][1] = animator.getSprite().palettes[0][5];
                            animator.getSprite().palettes[0][2] = animator.getSprite().palettes[0][5];

                            int[] clip = new int[4];
                            for (int i = 0; i < Config.zoneCount; i++) {
                                clip[0] = Config.zones[i << 2] + 2560;
                                clip[1] = Config.zones[(i << 2) + 1] + 2560;
                                clip[2] = Config.zones[i << 2]
                                        + Config.zones[(i << 2) + 2] - 2560;
                                clip[3] = Config.zones[(i << 2) + 1]
                                        + Config.zones[(i << 2) + 3] - 2560;

                                if (Game.intersects(clip, bounds)) {
                                    drawIt = true;
                                    animator.setPosition(screenX, drawY);
                                    animator.draw();
                                    break;
                                }
                            }

                            // The zone list is consumed by this check whether or not a zone was
                            // hit. It must be refilled before the next frozen draw.
                            Config.zoneCount = 0;
                            Config.zonesDirty = false;

                            // The slots are restored before the fallback so that the fallback
                            // saves the true originals again.
                            animator.getSprite().palettes[0][0] = poseA;
                            animator.getSprite().palettes[0][1] = poseB;
                            animator.getSprite().palettes[0][2] = poseC;
                        }

                        // With no zone hit, or no linked actor, the frozen player is drawn with
                        // palette slot 11.
                        if (!drawIt) {
                            poseA = animator.getSprite().palettes[0][0];
                            poseB = animator.getSprite().palettes[0][1];
                            poseC = animator.getSprite().palettes[0][2];

                            animator.getSprite().palettes[0][0] = animator.getSprite().palettes[0][11];
                            animator.getSprite().palettes[0][1] = animator.getSprite().palettes[0][11];
                            animator.getSprite().palettes[0][2] = animator.getSprite().palettes[0][11];

                            animator.setPosition(screenX, drawY);
                            animator.draw();

                            animator.getSprite().palettes[0][0] = poseA;
                            animator.getSprite().palettes[0][1] = poseB;
                            animator.getSprite().palettes[0][2] = poseC;
                        }
                    } else if (Game.isNight() && Game.lightsOn) {
                        // When fullPalette is false, slot 4 keeps the copied slot 5 value after
                        // this draw. lightingFirst decides whether the darkness goes under or over
                        // the player.
                        Game.prepareLighting();
                        if (!Game.fullPalette) {
                            animator.getSprite().palettes[0][4] = animator.getSprite().palettes[0][5];
                        }
                        if (Config.lightingFirst()) {
                            // darkness is shifted into the top (alpha) byte of an ARGB colour.
                            Game.setOverlayColor(Game.darkness << 24);
                            Game.drawDarkness(g);
                            animator.setPosition(screenX, drawY);
                            animator.draw();
                        } else {
                            animator.setPosition(screenX, drawY);
                            animator.draw();
                            Game.setOverlayColor(Game.darkness << 24);
                        }
                    } else if (!Game.player.hidden) {
                        // Frame 185 is drawn under the player only in daytime, outside the listed
                        // player states, and when the player's animation passes isPassable.
                        boolean canDraw = false;
                        if (!Game.isNight()) {
                            switch (Game.player.state) {
                                case 3:
                                case 7:
                                case 9:
                                case 26:
                                case 30:
                                case 44:
                                case 45:
                                case 52:
                                case 78:
                                case 86:
                                case 87:
                                    canDraw = false;
                                    break;
                                default:
                                    canDraw = isPassable(
                                            Game.player.animator
                                                    .getAnimation());
                                    break;
                            }
                        }
                        if (canDraw) {
                            animator.getSprite().drawFrame(g, 185, screenX,
                                    drawY, 0);
                        }

                        animator.getSprite().setTint(actionIndex);
                        animator.setPosition(screenX, drawY);
                        animator.draw();
                    }

                    MathUtil.setClip(0, 0, 240, 320);

                    // Slots are restored only where something was saved. For the frozen path they
                    // were already restored, so this is a repeat write.
                    if (poseA != null) {
                        animator.sprite.palettes[0][0] = poseA;
                    }
                    if (poseB != null) {
                        animator.sprite.palettes[0][1] = poseB;
                    }
                    if (poseC != null) {
                        animator.sprite.palettes[0][2] = poseC;
                    }

                    // In states 53 and 58 the aux sprite keeps its own animation and a bar is
                    // drawn. The bar is a 60x8 white frame with a red fill of 58 * attributes[6] /
                    // 800 pixels. For example, 400 gives 29.
                    if (isBlockedTile(tileData[8])) {
                        if (auxSprite == null) {
                            auxSprite = new Animation2(
                                    Game.sprites[14], screenX, drawY);
                        }
                        auxSprite.setPosition(screenX, drawY);
                        if (state != 58 && state != 53) {
                            if (Game.player.actionId() != 0
                                    && Game.player.state != 15) {
                                auxSprite.setAnimation(1, -1);
                            } else {
                                auxSprite.setAnimation(0, -1);
                            }
                        }

                        if (state == 53) {
                            auxSprite.setAnimation(2, -1);
                            MathUtil.setColor(16777215);
                            MathUtil.fillRect(10, 40, 60, 8);
                            MathUtil.setColor(16711680);
                            MathUtil.fillRect(11, 41,
                                    58 * attributes[6] / 800, 6);
                        } else if (state == 58) {
                            auxSprite.setAnimation(3, -1);
                            if (Game.player.isLeftFacing()) {
                                auxSprite.flags |= 1;
                            } else {
                                auxSprite.flags &= -2;
                            }

                            MathUtil.setColor(16777215);
                            MathUtil.fillRect(10, 40, 60, 8);
                            MathUtil.setColor(16711680);
                            MathUtil.fillRect(11, 41,
                                    58 * attributes[6] / 800, 6);
                        }
                    } else if (isOnPlatform(tileData[8])) {
                        if (auxSprite == null) {
                            auxSprite = new Animation2(
                                    Game.sprites[14], screenX, drawY);
                        }

                        auxSprite.setPosition(screenX, drawY);
                        if (Game.player.actionId() != 0
                                && Game.player.state != 15) {
                            auxSprite.setAnimation(5, -1);
                        } else {
                            auxSprite.setAnimation(4, -1);
                        }
                    } else {
                        // The aux sprite is dropped whenever the tile is neither blocked nor a
                        // platform. It is recreated on demand.
                        auxSprite = null;
                    }

                    if (auxSprite != null) {
                        auxSprite.update(MathUtil.deltaTime);
                        // A finished aux sprite is released. During action 235 it still updates
                        // but is not drawn.
                        if (auxSprite.isFinished()) {
                            auxSprite = null;
                        } else if (Game.player.actionId() != 235) {
                            auxSprite.draw();
                        }
                    }

                    if (state == 15) {
                        if (altSprite != null
                                && altSprite.getSprite() == Game.sprites[5]) {
                        }
                    } else {
                        // Outside state 15, an altSprite from sprites[5] is released once it is
                        // back on animation 0.
                        if (altSprite != null
                                && altSprite.getSprite() == Game.sprites[5]
                                && altSprite.getAnimation() == 0) {
                            altSprite = null;
                        }

                        if (altSprite != null
                                && altSprite.getSprite() != Game.sprites[7]
                                && state != 15)
                            altSprite.setPosition(screenX, drawY);
                    }
                    break;
                }
            case 1:
                drawCustom(g);
                break;
            case 2:
            {
                // Attribute values 10 and 11 draw nothing and skip the shared tail.
                if ((attributes[0] == 10)
                        || (attributes[0] == 11)) {
                    return;
                }
                // Reads as (altSprite set and state 1) or (attributes[0] is 16 and state 2).
                if ((altSprite != null) && (state == 1)
                        || (attributes[0] == 16)
                        && (state == 2)) {
                    drawTrail(g, attributes[0]);
                }
                if ((animator != null)
                        && (isRangedType(attributes[0])
                        || (attributes[0] == 28))) {
                    if (overlaySprite != null) {
                        overlaySprite.setPosition(screenX, drawY);
                        overlaySprite.draw();
                        // In slow motion, delta is divided with integer division. For example, 50
                        // / 4 gives 12. slowFactor must be non-zero.
                        if (!Game.slowMotion) {
                            overlaySprite.update(MathUtil.deltaTime);
                        } else {
                            overlaySprite.update(MathUtil.deltaTime
                                    / Game.slowFactor);
                        }
                    }
                    animator.setPosition(screenX, drawY);
                    animator.draw();
                }
                if ((animator != null)
                        && (attributes[0] == 21)) {
                    if (overlaySprite != null) {
                        overlaySprite.setPosition(screenX, drawY);
                        overlaySprite.draw();
                        if (!Game.slowMotion) {
                            overlaySprite.update(MathUtil.deltaTime);
                        } else {
                            overlaySprite.update(MathUtil.deltaTime
                                    / Game.slowFactor);
                        }
                    }
                    animator.setPosition(screenX, drawY);
                    animator.draw();
                }
                if ((animator != null)
                        && (attributes[0] == 22)) {
                    animator.setPosition(screenX, drawY);
                    animator.draw();
                }
                if ((animator != null)
                        && ((attributes[0] == 23) || (attributes[0] == 24))) {
                    if (overlaySprite != null) {
                        overlaySprite.setPosition(screenX, drawY);
                        overlaySprite.draw();
                        if (!Game.slowMotion) {
                            overlaySprite.update(MathUtil.deltaTime);
                        } else {
                            overlaySprite.update(MathUtil.deltaTime
                                    / Game.slowFactor);
                        }
                    }
                    animator.setPosition(screenX, drawY);
                    animator.draw();
                }
            }
            break;
            case 3:
            case 12:
            {
                // Type 12 adds frame 19 behind the sprite only for animations below 6.
                if ((type == 12)
                        && (animator.getAnimation() < 6)) {
                    Game.sprites[10].drawFrame(
                            g, 19, screenX, drawY, 0);
                }
                animator.getSprite().setTint(actionIndex);
                animator.setPosition(screenX, drawY);
                animator.draw();
            }
            break;
            case 4:
            {
                if (isBlocking()) {
                    return;
                }
                if ((Game.itemTypes[attributes[0]] == 29)
                        && (animator.getAnimation() >= 20)
                        && (animator.getAnimation() <= 23)) {
                    // Item type 29 on animations 20 to 23 fires its event instead of drawing, but
                    // still reaches the shared tail.
                    Game.triggerEvent(Game.itemTypes[attributes[0]]);
                    break;
                }
                // Drawn only when interactable, or when attributes[10] is 100.
                if (!isInteractable()
                        && (attributes[10] != 100)) {
                    return;
                }
                animator.getSprite().setTint(actionIndex);
                animator.setPosition(screenX, drawY);
                animator.draw();
            }
            break;
            case 5:
                // Type 5 dereferences auxSprite and overlaySprite without checks, so both must be
                // set before the first draw.
                auxSprite.setPosition(screenX, drawY);
                auxSprite.draw();
                animator.setPosition(screenX, drawY);
                animator.draw();
                if (!Config.attached) {
                    if ((animator.getAnimation() != 4)
                            && (animator.getAnimation() != 7)
                            && (animator.getAnimation() != 6)) {
                        overlaySprite.setPosition(screenX, drawY);
                        overlaySprite.draw();
                    }
                } else {
                    // While attached, the player animator is placed at this actor's posX/posY
                    // rather than at its screen coordinates.
                    Game.player.animator.setPosition(posX, posY);
                }
                if (altSprite != null) {
                    // altSprite is pinned 20 pixels from the side it faces.
                    altSprite.setPosition(
                            isLeftFacing() ? 20 : 220,
                            drawY);
                    altSprite.draw();
                }
                break;
            case 6:
                animator.getSprite().setTint(actionIndex);
                if (attributes[2] == 2) {
                    int shakeOffset = 0;
                    if (Config.blinkTimer < 0) Config.blinking = false;
                    if (Config.blinking) Config.blinkTimer--;
                    if (attributes[4] == 1) {
                        shakeOffset = MathUtil.tick % 3 == 0 ? 1 : -1;
                    }
                    screenX = 120 + shakeOffset;
                    drawY = 320 + shakeOffset;
                    Game.sprites[17].drawFrame(g, 0, 120 + shakeOffset, 160 + shakeOffset, 0);
                }
                animator.setPosition(screenX, drawY);
                animator.draw();
                break;
            case 7:
            {
                switch (attributes[0]) {
                    case 1:
                        // The sprite is drawn clipped to each of the owner's boxes it overlaps, so
                        // it can be drawn twice. Boxes are left, top, right, bottom, and the clip
                        // width is right minus left. The `return` skips the general draw and the
                        // tail.
                        if (owner2 != null) {
                            animator.setPosition(screenX, drawY);
                            int[] backup = null;
                            int[] backup1 = null;
                            if (animator.getSprite().palettes != null) {
                                backup = animator.getSprite().palettes[0][0];
                                backup1 = animator.getSprite().palettes[0][1];
                                animator.getSprite().palettes[0][0] = animator.getSprite().palettes[0][9];
                                animator.getSprite().palettes[0][1] = animator.getSprite().palettes[0][9];
                            }
                            if (Game.intersects(bounds, owner2.boundsBox)) {
                                int tx = Game.toScreenX(owner2.boundsBox[0]);
                                int ty = Game.toScreenY(owner2.boundsBox[1]);
                                MathUtil.setClip(
                                        tx,
                                        ty,
                                        Game.toScreenX(owner2.boundsBox[2]) - tx,
                                        Game.toScreenY(owner2.boundsBox[3])
                                                - ty);

                                animator.draw();
                            }
                            if (Game.intersects(bounds, owner2.hitBox)) {
                                int tx = Game.toScreenX(owner2.hitBox[0]);
                                int ty = Game.toScreenY(owner2.hitBox[1]);
                                MathUtil.setClip(
                                        tx,
                                        ty,
                                        Game.toScreenX(owner2.hitBox[2]) - tx,
                                        Game.toScreenY(owner2.hitBox[3]) - ty);

                                animator.draw();
                            }
                            if (backup != null) {
                                animator.sprite.palettes[0][0] = backup;
                                animator.sprite.palettes[0][1] = backup1;
                            }
                            MathUtil.setClip(0, 0, 240, 320);
                        }
                        return;
                    case 4:
                        // Up to five extra frames are stored as triples (frame, x, y) starting at
                        // attributes[10]. For example, i = 2 reads attributes[16..18]. A frame
                        // value of 0 marks an empty slot.
                        if ((attributes[1] >= 23)
                                && (attributes[1] <= 30)) {
                            for (int i = 0; i < 5; i++) {
                                int b = 10 + i * 3;
                                if (attributes[b] != 0) {
                                    animator.getSprite().drawFrame(
                                            g,
                                            attributes[b],
                                            Game.toScreenX(attributes[(b + 1)]),
                                            Game.toScreenY(attributes[(b + 2)]),
                                            0);
                                }
                            }
                        } else if (attributes[1] == 39) {
                            // Subtypes 39 and 85 are removed once off the view, but are still
                            // drawn on this frame. Subtype 40 only refreshes its bounds.
                            updateBounds();
                            if (!Game.intersects(bounds, Game.viewRect)) {
                                markRemoved();
                            }
                        } else if (attributes[1] == 40) {
                            updateBounds();
                        } else if (attributes[1] == 85) {
                            updateBounds();
                            if (!Game.intersects(bounds, Game.viewRect)) {
                                markRemoved();
                            }
                        }
                        break;
                    default:
                        break;
                }
                animator.getSprite().setTint(actionIndex);
                animator.setPosition(screenX, drawY);
                animator.draw();
            }
            break;
            case 8:
            {
                if (!Game.isMapView()) {
                    if (state != 3) {
                        if (isPassable(
                                animator.getAnimation())) {
                            animator.getSprite().drawFrame(
                                    g, 185, screenX, drawY,
                                    0);
                        }
                    }
                } else {
                    if (auxSprite == null) {
                        auxSprite = new Animation2(
                                Game.sprites[34], screenX, drawY);
                    }

                    // Animations 20 to 27, 28 to 35 and 44 to 51 each map in order to frames 33 to
                    // 40, and 52 maps to 41. For example, animation 30 is offset 2, giving frame
                    // 35.
                    if ((animator.getAnimation() == 20)
                            || (animator.getAnimation() == 28)
                            || (animator.getAnimation() == 44)) {
                        auxSprite.getSprite().drawFrame(g, 33, screenX,
                                drawY, 0);
                    } else if ((animator.getAnimation() == 21)
                            || (animator.getAnimation() == 29)
                            || (animator.getAnimation() == 45)) {
                        auxSprite.getSprite().drawFrame(g, 34, screenX,
                                drawY, 0);
                    } else if ((animator.getAnimation() == 22)
                            || (animator.getAnimation() == 30)
                            || (animator.getAnimation() == 46)) {
                        auxSprite.getSprite().drawFrame(g, 35, screenX,
                                drawY, 0);
                    } else if ((animator.getAnimation() == 23)
                            || (animator.getAnimation() == 31)
                            || (animator.getAnimation() == 47)) {
                        auxSprite.getSprite().drawFrame(g, 36, screenX,
                                drawY, 0);
                    } else if ((animator.getAnimation() == 24)
                            || (animator.getAnimation() == 32)
                            || (animator.getAnimation() == 48)) {
                        auxSprite.getSprite().drawFrame(g, 37, screenX,
                                drawY, 0);
                    } else if ((animator.getAnimation() == 25)
                            || (animator.getAnimation() == 33)
                            || (animator.getAnimation() == 49)) {
                        auxSprite.getSprite().drawFrame(g, 38, screenX,
                                drawY, 0);
                    } else if ((animator.getAnimation() == 26)
                            || (animator.getAnimation() == 34)
                            || (animator.getAnimation() == 50)) {
                        auxSprite.getSprite().drawFrame(g, 39, screenX,
                                drawY, 0);
                    } else if ((animator.getAnimation() == 27)
                            || (animator.getAnimation() == 35)
                            || (animator.getAnimation() == 51)) {
                        auxSprite.getSprite().drawFrame(g, 40, screenX,
                                drawY, 0);
                    } else if (animator.getAnimation() == 52) {
                        auxSprite.getSprite().drawFrame(g, 41, screenX,
                                drawY, 0);
                    }
                }
                // Values of 0 or less, and 100, leave the animation speed unchanged.
                if ((attributes[1] > 0) && (attributes[1] != 100)) {
                    animator.setSpeed(attributes[1]);
                }

                int[] backup = null;
                int[] backup1 = null;
                // attributes[6] rises by 5 per frame up to 100 while attributes[5] is 1, and falls
                // by 10 down to 0 otherwise. A full rise takes 20 frames and a full fall takes 10.
                if (attributes[5] == 1) {
                    attributes[6] += 5;
                    if (attributes[6] >= 100) {
                        attributes[6] = 100;
                    }
                } else if (attributes[6] > 0) {
                    attributes[6] -= 10;
                    if (attributes[6] < 0) {
                        attributes[6] = 0;
                    }
                }

                if (Game.isMapView()) {
                    animator.getSprite().setTint(actionIndex);
                }

                if ((!Game.isMapView())
                        && (attributes[2] == 0)) {
                    animator.getSprite().setPalette(1);
                    backup = animator.getSprite().palettes[0][0];
                    backup1 = animator.getSprite().palettes[0][1];
                    animator.getSprite().palettes[0][0] = animator.getSprite().palettes[0][6];
                    animator.getSprite().palettes[0][1] = animator.getSprite().palettes[0][7];
                }
                animator.setPosition(screenX, drawY);
                animator.draw();
                // The palette override is reset right after the draw so it lasts only for this
                // draw.
                animator.sprite.setPalette(-1);
                if (backup != null) {
                    animator.sprite.palettes[0][0] = backup;
                    animator.sprite.palettes[0][1] = backup1;
                }

                // On the first map-view draw the overlay is created and Creature.thinkCooldown is
                // set to 16. This happens only once while the overlay lives.
                if ((overlaySprite == null)
                        && (Game.isMapView())) {
                    overlaySprite = new Animation2(
                            Game.sprites[32], screenX, drawY);
                    overlaySprite.setAnimation(40, -1);
                    Creature.thinkCooldown = 16;
                }

                if (overlaySprite != null) {
                    if (Game.isMapView()) {
                        overlaySprite.getSprite().setTint(actionIndex);
                    }
                    overlaySprite.setPosition(screenX, drawY);
                    overlaySprite.draw();
                }

                animator.getSprite().setPalette(-1);

                // Reset each frame. It is cleared only when the point 120,160 pixels from the view
                // origin (30720 and 40960 in 8.8) lies inside this actor's bounds. That same frame
                // puts the player into mode 69.
                Config.hintVisible = true;
                if ((Game.isMapView())
                        && (Game.containsPoint(Game.viewRect[0] + 30720,
                        Game.viewRect[1] + 40960, bounds))) {
                    Config.hintVisible = false;

                    Game.player.setMode(69);

                    if (altSprite == null) {
                        altSprite = new Animation2(
                                Game.sprites[5], screenX, drawY);
                    }
                    altSprite.setPosition(screenX, drawY);
                    altSprite.setAnimation(90, -1);
                    altSprite.draw();
                }
            }
            break;
            case 9:
            {
                int subtype = attributes[7];
                if (subtype == 2) {
                    screenX = Game.toScreenX(Game.player.posX);
                    drawY = Game.toScreenY(Game.player.posY);
                } else if (subtype == 4) {
                    screenX = Game.toScreenX(posX);
                    // Off-screen x is clamped to 30 on the left or 210 on the right, so the sprite
                    // stays visible.
                    if (screenX < 0) {
                        screenX = 30;
                    } else if (screenX > 240) {
                        screenX = 210;
                    }
                    drawY = Game.toScreenY(posY);
                } else {
                    advanceFrame();
                }

                animator.getSprite().setTint(actionIndex);
                animator.setPosition(screenX, drawY);
                animator.draw();

                if (altSprite != null) {
                    altSprite.draw();
                }

                // The timer is drawn only for action 103 while timerValue is non-negative.
                if ((actionId() == 103)
                        && (Game.timerValue >= 0)) {
                    Game.drawTimer(g, screenX, drawY,
                            Game.timerMax, Game.timerValue);
                }
            }
            break;
            case 11:
            {
                animator.getSprite().setTint(actionIndex);
                animator.setPosition(screenX, drawY);
                animator.draw();
            }
            break;
            case 14:
            {
                drawActor(g);
            }
            break;
            case 15:
            {
                if ((attributes[0] == 30)
                        && (attributes[2] == 18)) {
                    animator.getSprite().setTint(actionIndex);
                    animator.setPosition(screenX, drawY);
                    animator.draw();
                } else if ((attributes[0] == 30)
                        && (attributes[2] == 8)) {
                    animator.getSprite().setTint(actionIndex);
                    animator.setPosition(screenX, drawY);
                    animator.draw();
                    
                    if (overlaySprite == null) {
                        overlaySprite = new Animation2(
                                Game.sprites[31], 0, 0);
                        overlaySprite.setAnimation(6, -1);
                    }
                    // The overlay animates every frame but is drawn only while moving vertically.
                    setDirty(0);
                    overlaySprite.setPosition(screenX, drawY);
                    overlaySprite.update(MathUtil.deltaTime);
                    
                    if (velY != 0) {
                        overlaySprite.draw();
                    }
                } else if (attributes[0] == 43) {
                    animator.getSprite().setTint(actionIndex);
                    // Slot 0 is overwritten with slot 2 and stays that way after the draw.
                    if (!Game.fullPalette) {
                        animator.getSprite().palettes[0][0] = animator.getSprite().palettes[0][2];
                    }
                    animator.setPosition(screenX, drawY);
                    animator.draw();
                } else {
                    animator.getSprite().setTint(actionIndex);
                    animator.setPosition(screenX, drawY);
                    animator.draw();
                }
            }
            break;
            case 17:
                animator.getSprite().setTint(actionIndex);
                animator.setPosition(screenX, drawY);
                animator.draw();
                // The bar shows only while attributes[2] is strictly between 0 and attributes[1].
                if (!Game.menuOpen
                        && attributes[2] < attributes[1]
                        && attributes[2] > 0) {
                    drawBar(g, attributes[2],
                            attributes[1], screenX, drawY + 5);
                }
                break;
            case 19:
            {
                drawTail(g);
            }
            break;
            case 20:
            {
                animator.setPosition(screenX, drawY);
                if (attributes[3] > 0 && attributes[3] != 100) {
                    animator.setSpeed(attributes[3]);
                }
                // Highlighted when state is above 9 or attributes[4] is positive. Speed and tint
                // are reset to -1 right after the draw so they last only for this draw.
                int highlighted = (state <= 9) && (attributes[4] <= 0) ? 0 : 1;
                if (highlighted != 0) {
                    animator.sprite.setPalette(0);
                    actionIndex = 2;
                } else {
                    actionIndex = 0;
                }
                animator.getSprite().setTint(actionIndex);
                animator.draw();
                animator.setSpeed(-1);
                animator.getSprite().setTint(-1);
                // On level 5 the overlay copies the animator's animation, frame and facing so the
                // two stay in step.
                if (attributes[4] > 0 && Game.currentLevel == 5) {
                    if (overlaySprite == null) {
                        overlaySprite = new Animation2(
                                Game.sprites[39], 0, 0);
                    }
                    if (isLeftFacing()) {
                        overlaySprite.flags |= 1;
                    } else {
                        overlaySprite.flags &= -2;
                    }
                    overlaySprite.setAnimation(animator.getAnimation(), -1);
                    overlaySprite.setFrame(animator.getFrame());
                }
                if (overlaySprite != null) {
                    overlaySprite.setPosition(screenX, drawY);
                    overlaySprite.draw();
                    if (!Game.slowMotion) {
                        overlaySprite.update(MathUtil.deltaTime);
                    } else {
                        overlaySprite.update(MathUtil.deltaTime
                                / Game.slowFactor);
                    }
                }
                // The animator is advanced here only while a menu is open and animating.
                if (Game.menuOpen && Game.isAnimating()) {
                    if (!Game.slowMotion) {
                        animator.update(MathUtil.deltaTime);
                    } else {
                        animator.update(MathUtil.deltaTime / Game.slowFactor);
                    }
                }
                if (!Game.menuOpen
                        && attributes[2] < attributes[1]) {
                    drawBar(g, attributes[2],
                            attributes[1], screenX, drawY + 35);
                }
                break;
            }
            case 21:
            {
                int[] backup = null;
                int[] backup1 = null;
                animator.sprite.setPalette(0);
                if (animator.getSprite().palettes != null) {
                    backup = animator.getSprite().palettes[0][0];
                    backup1 = animator.getSprite().palettes[0][1];
                    animator.getSprite().palettes[0][0] = animator.getSprite().palettes[0][2];
                    animator.getSprite().palettes[0][1] = animator.getSprite().palettes[0][3];
                }
                animator.getSprite().setTint(actionIndex);
                animator.setPosition(screenX, drawY);
                if (!Game.fullPalette) {
                    animator.getSprite().palettes[0][4] = animator.getSprite().palettes[0][5];
                }
                animator.draw();
                if (backup != null) {
                    animator.sprite.palettes[0][0] = backup;
                }
                if (backup1 != null) {
                    animator.sprite.palettes[0][1] = backup1;
                }
                animator.sprite.setPalette(-1);
                setDirty(0);
                if ((altSprite != null)
                        && (!altSprite.isFinished())) {
                    int tx;
                    int ty;
                    // Actions 56, 92 and 93 anchor at the actor's position. Others anchor at the
                    // right edge of boundsBox at its vertical midpoint. `+` binds before `>>`, so
                    // 1000 and 3000 give 2000.
                    switch (actionId()) {
                        case 56:
                        case 92:
                        case 93:
                            tx = posX;
                            ty = posY;
                            break;
                        default:
                            tx = boundsBox[2];
                            ty = boundsBox[1] + boundsBox[3] >> 1;
                    }
                    // Copying the flags keeps altSprite mirrored the same way as the body.
                    altSprite.flags = animator.flags;
                    // An anchor of exactly 0,0 skips the draw.
                    if ((tx != 0) || (ty != 0)) {
                        altSprite.setPosition(Game.toScreenX(tx), Game.toScreenY(ty));
                        altSprite.draw();
                    }
                }
            }
            break;
            case 22:
                drawAll();
                break;
            case 23:
            {
                animator.getSprite().setTint(actionIndex);
                // The sprite follows the owner's screen position only when the owner is also type
                // 23 and attributes[5] is 1.
                if ((owner2 == null)
                        || (owner2.type != 23)
                        || (attributes[5] != 1)) {
                    animator.setPosition(screenX, drawY);
                } else {
                    animator.setPosition(
                            ((Actor) owner2).screenX,
                            ((Actor) owner2).drawY);
                }
                animator.draw();
            }
            break;
            case 100:
                layer2 = 100;
                break;
            case 109:
            {
                if (attributes[5] != 0) {
                    return;
                }
                // The line ends are 8.8 positions in attributes[6..9], turned into pixels relative
                // to the camera.
                int startX = (attributes[6] >> 8) - Game.cameraX;
                int startY = (attributes[7] >> 8) - Game.cameraY;
                int endX = (attributes[8] >> 8) - Game.cameraX;
                int endY = (attributes[9] >> 8) - Game.cameraY;
                int color = 720955;
                if (Game.player.state == 78) {
                    int px = (Game.player.posX >> 8) - Game.cameraX;
                    int py = (Game.player.posY >> 8) - Game.cameraY + 4;
                    // bend the line through the player when standing between its ends
                    if (px > startX && px < endX || px > endX && px < startX) {
                        MathUtil.drawLine(g, startX, startY, px, py, color);
                        MathUtil.drawLine(g, px, py, endX, endY, color);
                        // This `break` leaves the switch, so the straight line below is not drawn.
                        break;
                    }
                }
                MathUtil.drawLine(g, startX, startY, endX, endY, color);
                break;
            }
            case 202:
                Animation2.drawEffect(MathUtil.canvas, 3);
                break;
            default:
                break;
        }
        // Type 104 has no case above, so it draws nothing but still updates its cooldown when
        // attributes[2] is 13. Early returns skip this tail.
        if ((type == 0) || (type == 1) || (type == 8)
                || ((type == 104) && (attributes[2] == 13))) {
            updateCooldown();
        }
        // ai is stepped from draw only while the game state is 17.
        if ((ai != null)
                && (Game.gameState == 17)) {
            ai.step();
        }
    }
}
