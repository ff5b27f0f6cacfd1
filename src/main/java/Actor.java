class Actor {
    /**
     * Fixed pool of 500 waypoints, allocated once when the class loads.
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

    private int extraTimer;

    private int pendingCount;

    int velX;

    int velY;

    int accel;

    int layer;

    int screenX;

    int drawY;

    int flags;

    int[] attributes;

    int[] bounds;

    int[] hitBox;

    int[] boundsBox;

    int[] attackBox;

    int actionIndex;

    int layer2;

    Animation2 animator;

    Animation2 altSprite;

    Animation2 overlaySprite;

    private Animation2 auxSprite;

    private Animation2 badgeSprite;

    private static boolean paused = false;

    private static int maxSlots = 4;

    Animation ai;

    int ownerId;

    Cinematic aiController;

    Actor leader;

    Actor owner;

    Actor target;

    private Actor owner2Ref;

    private Actor linkedActor;

    int[] tileData;

    private Actor target2;

    private static boolean ambient;

    int lastStatus = -1;

    private static int bufferCount = 0;

    /**
     * Actor indices into Game.actors for the current frame, at most 200 between resets. A 201st
     * addToBuffer throws ArrayIndexOutOfBoundsException. Only the first bufferCount entries are
     * meaningful.
     */
    private static short[] shortBuffer = new short[200];

    private boolean dirty3;

    public static boolean enabled = false;

    static int phase = 0;

    private static int lastIndex = -1;

    public static int mode = 0;

    public static int targetTileY = 0;

    public static int hitCount = 0;

    private static int bonusCounter = 0;

    static boolean canSee = false;

    private static int[] cachedTiles;

    private static int fireCooldown = 15;

    private static int maxHeight = 768;

    static int baseSpeed = 50;

    static boolean enabled2 = true;

    static boolean dirty = false;

    static int flags2 = 768;

    static int bonusTimer = 0;

    static boolean aggressive = false;

    Waypoint waypoint;

    private Actor target3;

    static int aiMode = 0;

    private static int flagMask = 0;

    private static int frameCounter = 0;

    private static int baseDelay = 30;

    private static int[] blockedTypes = {

        81, 74, 73, 80

    };

    public static boolean showHud = false;

    private static int waitTimer = 30;

    public static int[] animTable;

    private int[][] routePoints = null;

    private static int[] frameMap = {

        0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 0

    };

    public static boolean enabled3 = true;

    public static int[] angleTable;

    private static int[] idleFrames = {

        75, 76, 77, 76, 75, 74, 73, 74, 75

    };

    private static int[] walkFrames = {

        97, 98, 99, 98, 97, 94, 95, 96, 97

    };

    static int globalStep = 0;

    static int globalTotal = 0;

    static boolean globalFlag = false;

    static int globalMode;

    private int localValue;

    boolean marked = false;

    public Waypoint spareWaypoint;

    private static int elapsedTicks = 0;

    private static int stepTicks = 0;

    private static int holdTicks = 0;

    private static int resetDelay = 30;

    private static int retryDelay = 30;

    private static int shortDelay = 10;

    static {
        int[] data = {
            213, 168, 213, 168, 213, 168, 20, 170, 20, 170, 20, 170, 20, 170, 213, 168
        };
    }

    /**
     * Keeps bit 0 of flags and of the animator's flags in step. Unlike syncVisible, this needs a
     * non-null animator.
     */
    final void setVisible(boolean on) {
        if (on) {
            flags |= 1;
            animator.flags |= 1;
        } else {
            flags &= ~1;
            animator.flags &= ~1;
        }
    }

    /**
     * Copies bit 0 of flags onto the animator. Does nothing when no animator is attached.
     */
    final void syncVisible() {
        if (animator == null) {
            return;
        }
        if ((flags & 1) != 0) {
            animator.flags |= 1;
        } else if ((flags & 1) == 0) {
            animator.flags &= ~1;
        }
    }

    /**
     * lastStatus stores the second argument. setFrame passes its repeat value here, not the
     * action.
     */
    private void applyAction(int action, int frame) {
        animator.play(action, frame);
        lastStatus = frame;
    }

    /**
     * Remaps the requested action for the actor's type, then plays it. Type 21 sends every
     * unlisted action to 0. Requests above the last action of sprite sheets 28 and 19 are dropped,
     * and the current action keeps playing.
     */
    final void setFrame(int frame, int repeat) {
        if (type == 0) {
            int sameStatus = -1;
            // A -1 from mapFrameForForm means no mapping, so the requested frame stays as it was.
            if (Costume.enabled) {
                frame = Costume.mapFrame(frame);
            } else if (Game.player.pendingCount == 0
                    && (sameStatus = Costume.mapFrameForForm(Game.player.pendingCount, frame)) != -1) {
                frame = sameStatus;
            }
            if (badgeSprite != null) {
                if (Costume.hasBadge(frame)) {
                    int action = 0;
                    // Badge actions other than 0 are picked only for form 1 outside special mode.
                    // Every other badge frame plays action 0 with the caller's repeat.
                    if (Game.player.pendingCount != 0 && Game.player.pendingCount == 1 && !Game.isSpecialMode()) {
                        if (frame == 9) {
                            action = 5;
                        } else if (frame == 10) {
                            action = 6;
                        } else if (frame == 62) {
                            action = 7;
                        } else if (frame == 106) {
                            action = 8;
                        } else if (frame == 61) {
                            action = 1;
                        } else if (frame == 60) {
                            action = 2;
                        } else if (frame == 11) {
                            action = 3;
                        }
                    }
                    badgeSprite.play(action, repeat);
                } else {
                    // Frames without a badge park the badge sprite on action 0, played once.
                    badgeSprite.play(0, 1);
                }
            }
        } else if (type == 8 && Game.script != null) {
            if (aiController != null && !aiController.finished && aiController.isRunning()) {
            }
        } else if (type == 1 && !Game.fullSprites) {
            switch (frame) {
                case 38:
                case 39:
                    frame = 145;
                    break;
                case 40:
                    frame = 25;
                    break;
                case 41:
                case 148:
                case 85:
                case 86:
                case 101:
                    frame = 50;
                    break;
                case 56:
                case 142:
                    frame = 116;
                    break;
                case 77:
                case 108:
                    frame = 146;
                    break;
                case 81:
                case 82:
                case 83:
                case 84:
                case 97:
                case 95:
                case 221:
                    frame = 222;
                    break;
                case 103:
                case 104:
                case 96:
                case 98:
                case 99:
                    frame = 24;
                    break;
                case 100:
                case 147:
                    frame = 24;
                    break;
                case 190:
                    frame = 111;
                    break;
                case 191:
                    frame = 113;
                    break;
                case 193:
                    frame = 114;
                    break;
                case 194:
                    frame = 112;
                    break;
                default:
                    break;
            }
            boolean sameStatus = false;
            // This still reads the action already playing, because the new frame has not been
            // applied yet. While that action is 25, 26, 50 or 145, repeat is forced to 1.
            if ((getCurrentAction() == 25 || getCurrentAction() == 26 || getCurrentAction() == 50 || getCurrentAction() == 145)) {
                sameStatus = true;
            }
            if (sameStatus) {
                repeat = 1;
            }
        } else if (type == 21) {
            switch (frame) {
                case 0:
                    frame = 0;
                    break;
                case 1:
                    frame = 1;
                    break;
                case 2:
                    frame = 1;
                    break;
                case 68:
                case 92:
                case 103:
                    // These three actions map differently depending on whether full sprites are
                    // loaded.
                    if (!Game.fullSprites) {
                        frame = 45;
                        break;
                    } else {
                        frame = 15;
                        break;
                    }
                case 201:
                    frame = 20;
                    break;
                case 202:
                    frame = 19;
                    break;
                case 12:
                    frame = 8;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                case 14:
                    frame = 2;
                    break;
                case 15:
                    frame = 5;
                    break;
                case 50:
                    frame = 16;
                    break;
                case 26:
                    frame = 16;
                    break;
                case 24:
                case 25:
                    frame = 14;
                    break;
                case 38:
                case 39:
                case 40:
                case 41:
                    frame = 14;
                    break;
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                    frame = 0;
                    break;
                case 49:
                    frame = 0;
                    break;
                case 54:
                    frame = 0;
                    break;
                case 53:
                    frame = 23;
                    break;
                case 56:
                    frame = 13;
                    break;
                case 142:
                    frame = 0;
                    break;
                default:
                    frame = 0;
                    break;
            }
        }
        if (animator == null) {
            return;
        }
        // When the stored repeat is -1 and the same action is requested again with a real repeat,
        // the animator is first switched to action -1. The following play then starts from a
        // different action.
        if (lastStatus == -1 && repeat != -1 && frame == getCurrentAction()) {
            animator.play(-1, 1);
        }
        // Applied after the type switch, so it covers type 8 as well. Action 112 becomes 25 when
        // full sprites are not loaded.
        if (!Game.fullSprites && type == 8 && frame == 112) {
            frame = 25;
        }
        // For example, requesting action 47 on sheet 28 returns here, and the animator is left
        // untouched.
        if (animator.getSheet() == Game.spriteSheets[28] && frame > 46) {
            return;
        }
        if (animator.getSheet() == Game.spriteSheets[19] && frame > 65) {
            return;
        }
        applyAction(frame, repeat);
    }

    /**
     * Returns -1 when there is no animator or no sheet.
     */
    final int getCurrentAction() {
        if (animator == null || animator.getSheet() == null) {
            return -1;
        }
        return animator.getAction();
    }

    public final int getCurrentFrame() {
        if (animator == null || animator.getSheet() == null) {
            return -1;
        }
        return animator.getFrame();
    }

    /**
     * Returns 0 in the same cases where getCurrentAction returns -1.
     */
    final int getFrameCount() {
        if (animator == null || animator.getSheet() == null) {
            return 0;
        }
        return animator.getFrameCount();
    }

    /**
     * Clamps to the last valid frame. With 4 frames and a current frame of 6, this returns 3. With
     * no animator it returns -1.
     */
    final int getLastFrame() {
        int f = getCurrentFrame();
        if (f >= getFrameCount()) {
            return getFrameCount() - 1;
        }
        return f;
    }

    /**
     * accel and layer are one tick's x and y acceleration. They are cleared after use, so they
     * must be set again every tick. In slow motion, each increment is divided with integer
     * truncation. For example, accel 3 with slowFactor 2 adds 1 to velX.
     */
    void integrateMotion() {
        if (Game.slowMotion) {
            velX += accel / Game.slowFactor;
            velY += layer / Game.slowFactor;
            posX += velX / Game.slowFactor;
            posY += velY / Game.slowFactor;
        } else {
            velX += accel;
            velY += layer;
            posX += velX;
            posY += velY;
        }
        accel = 0;
        layer = 0;
    }

    /**
     * offsetX and offsetY are local copies, so the caller's values never change. Example: px 2 and
     * offsetX 3 move posX by 5. With slowFactor 2, offsetX becomes 4 and posX moves by 2.
     */
    final void addOffset(int px, int py, int offsetX, int offsetY) {
        if (Game.slowMotion) {
            offsetX += px / Game.slowFactor;
            offsetY += py / Game.slowFactor;
            posX += offsetX / Game.slowFactor;
            posY += offsetY / Game.slowFactor;
        } else {
            offsetX += px;
            offsetY += py;
            posX += offsetX;
            posY += offsetY;
        }
    }

    /**
     * dirty3 is also passed to drawFrame, so it affects the next draw until consumeDirty clears
     * it.
     */
    private void markDirty() {
        flags |= 128;
        dirty3 = true;
    }

    /**
     * Clears only the first buffered dirty actor that has an animator, then stops. Any others stay
     * dirty for later calls. Returns false when the buffer is empty.
     */
    public static boolean consumeDirty() {
        boolean anyDirty = false;
        for (int i = 0; i < bufferCount; ++i) {
            Actor js = Game.actors[shortBuffer[i]];
            if (js.animator != null && js.dirty3) {
                js.dirty3 = false;
                anyDirty = true;
                break;
            }
        }
        return anyDirty;
    }

    static void clearBuffer() {
        for (int i = 0; i < shortBuffer.length; ++i) {
            shortBuffer[i] = 0;
        }
        bufferCount = 0;
    }

    /**
     * Unlike clearBuffer, this leaves old indices in the array. They are overwritten by later adds
     * and never read past bufferCount.
     */
    static void resetBufferCount() {
        bufferCount = 0;
    }

    /**
     * The index is narrowed to short. Values above 32767 wrap to negative and would fail as array
     * indices.
     */
    public static void addToBuffer(int actorIndex) {
        shortBuffer[bufferCount++] = (short) actorIndex;
    }

    public static void drawSorted() {
        int tileVisual = 0;
        if (Game.isSpecialStage(Game.stageTypes[Game.stageIndex])) {
            tileVisual = 1;
        }
        // Sort buffered actors by layer, then y, then x
        short[] index = shortBuffer;
        int il = bufferCount;
        // Bubble sort done in place on shortBuffer, so the new order is also what consumeDirty and
        // drawCollisions see. isSwapped stays true only when a pass made no swap, which ends the
        // sort early. Equal keys keep their order.
        for (int ii = 0; ii < il - 1; ++ii) {
            boolean isSwapped = true;
            for (int ij = 0; ij < il - 1 - ii; ++ij) {
                int startIndex = index[ij];
                int index2 = index[ij + 1];
                Actor actor1 = Game.actors[startIndex];
                Actor actor2 = Game.actors[index2];
                boolean shouldSwap = false;
                // Draw order is layer2 ascending, then posY, then posX, so later entries are
                // painted over earlier ones.
                if (actor1.layer2 > actor2.layer2
                        || (actor1.layer2 == actor2.layer2 && actor1.posY > actor2.posY)
                        || (actor1.layer2 == actor2.layer2 && actor1.posY == actor2.posY && actor1.posX > actor2.posX)) {
                    shouldSwap = true;
                }
                if (shouldSwap) {
                    index[ij] = (short) index2;
                    index[ij + 1] = (short) startIndex;
                    isSwapped = false;
                }
            }
            if (isSwapped) {
                break;
            }
        }
        for (int i = 0; i < bufferCount; ++i) {
            Actor actor = Game.actors[shortBuffer[i]];
            // Type 1 actors and actors without an animator are not drawn here.
            if (actor.type == 1 || actor.animator == null) {
                continue;
            }
            SpriteSheet sprite = actor.animator.getSheet();
            int currentFrame = actor.animator.getAction();
            int dx = sprite.offsetX(currentFrame, 0);
            int dy = sprite.offsetY(currentFrame);
            // Sprite offsets are mirrored to match the flip bits (flags & 3) passed to drawFrame.
            if (actor.isLeftFacing()) {
                dx = -dx;
            }
            if ((actor.flags & 2) != 0) {
                dy = -dy;
            }
            // The sheet's palette rows are overwritten in place for this draw. The saved rows are
            // restored afterwards so later draws from the same sheet see the originals.
            int[] prevPal1 = null;
            int[] currPal1 = null;
            int[] pal3 = null;
            if (actor.type == 1) {
                if (Game.stageTypes[Game.stageIndex] == 4) {
                    sprite.setPalette(1);
                    if (actor.attributes[52] > 0 && actor.attributes[53] == 1) {
                        if (actor.animator.getSheet().palettes != null) {
                            prevPal1 = actor.animator.getSheet().palettes[0][0];
                            currPal1 = actor.animator.getSheet().palettes[0][1];
                            pal3 = actor.animator.getSheet().palettes[0][6];
                            actor.animator.getSheet().palettes[0][0] = actor.animator.getSheet().palettes[0][10];
                            actor.animator.getSheet().palettes[0][1] = actor.animator.getSheet().palettes[0][10];
                            actor.animator.getSheet().palettes[0][6] = actor.animator.getSheet().palettes[0][10];
                        }
                    } else if (actor.animator.getSheet().palettes != null) {
                        prevPal1 = actor.animator.getSheet().palettes[0][0];
                        currPal1 = actor.animator.getSheet().palettes[0][1];
                        actor.animator.getSheet().palettes[0][0] = actor.animator.getSheet().palettes[0][11];
                        actor.animator.getSheet().palettes[0][1] = actor.animator.getSheet().palettes[0][12];
                    }
                } else if (actor.isAggressive() || actor.isWaiting()) {
                    sprite.setPalette(0);
                    if (actor.animator.getSheet().palettes != null) {
                        prevPal1 = actor.animator.getSheet().palettes[0][0];
                        currPal1 = actor.animator.getSheet().palettes[0][1];
                        actor.animator.getSheet().palettes[0][0] = actor.animator.getSheet().palettes[0][13];
                        actor.animator.getSheet().palettes[0][1] = actor.animator.getSheet().palettes[0][14];
                    }
                } else if (actor.isHasted()) {
                    sprite.setPalette(0);
                    if (actor.animator.getSheet().palettes != null) {
                        prevPal1 = actor.animator.getSheet().palettes[0][0];
                        currPal1 = actor.animator.getSheet().palettes[0][1];
                        actor.animator.getSheet().palettes[0][0] = actor.animator.getSheet().palettes[0][8];
                        actor.animator.getSheet().palettes[0][1] = actor.animator.getSheet().palettes[0][9];
                    }
                } else if (actor.isDefending()) {
                    if (actor.animator.getSheet().palettes != null) {
                        prevPal1 = actor.animator.getSheet().palettes[0][0];
                        currPal1 = actor.animator.getSheet().palettes[0][1];
                        actor.animator.getSheet().palettes[0][0] = actor.animator.getSheet().palettes[0][15];
                        actor.animator.getSheet().palettes[0][1] = actor.animator.getSheet().palettes[0][16];
                    }
                } else if (actor.attributes[19] == 34) {
                    if (actor.animator.getSheet().palettes != null) {
                        prevPal1 = actor.animator.getSheet().palettes[0][0];
                        currPal1 = actor.animator.getSheet().palettes[0][1];
                        actor.animator.getSheet().palettes[0][0] = actor.animator.getSheet().palettes[0][13];
                        actor.animator.getSheet().palettes[0][1] = actor.animator.getSheet().palettes[0][14];
                    }
                } else if (actor.attributes[52] > 0 && actor.attributes[53] == 1) {
                    if (actor.animator.getSheet().palettes != null) {
                        prevPal1 = actor.animator.getSheet().palettes[0][0];
                        currPal1 = actor.animator.getSheet().palettes[0][1];
                        pal3 = actor.animator.getSheet().palettes[0][6];
                        actor.animator.getSheet().palettes[0][0] = actor.animator.getSheet().palettes[0][10];
                        actor.animator.getSheet().palettes[0][1] = actor.animator.getSheet().palettes[0][10];
                        actor.animator.getSheet().palettes[0][6] = actor.animator.getSheet().palettes[0][10];
                    }
                }
            } else if (actor.type == 14) {
                // Without full sprites, type 14 is forced to variant 3. The change stays on
                // actionIndex after drawing.
                if (!Game.fullSprites) {
                    actor.actionIndex = 3;
                }
            }
            sprite.setVariant(actor.actionIndex);
            Animation2.drawFrame(tileVisual, sprite, actor.animator.getFrameId(), Gfx.toPixels(actor.posX) + dx,
                    Gfx.toPixels(actor.posY) + dy, actor.flags & 3,
                    actor.dirty3);
            if (actor.type == 1) {
                sprite.setPalette(-1);
                if (prevPal1 != null) {
                    actor.animator.sheet.palettes[0][0] = prevPal1;
                }
                if (currPal1 != null) {
                    actor.animator.sheet.palettes[0][1] = currPal1;
                }
                if (pal3 != null) {
                    actor.animator.sheet.palettes[0][6] = pal3;
                }
            }
        }
    }

    /**
     * Repaints buffered actors over this one. That means actors flagged 64 that overlap it, or,
     * for type 104 with attributes[2] equal to 13, any actor inside the view that overlaps its
     * bounds. bounds holds min x, min y, max x, max y.
     */
    private void drawCollisions() {
        for (int i = 0; i < bufferCount; ++i) {
            Actor subject = Game.actors[shortBuffer[i]];
            if (((Game.actorsOverlap(this, subject)) && (subject.flags & 64) != 0)
                    || ((type == 104) && (attributes[2] == 13)
                    && (Game.rectsOverlap(subject.bounds, Game.viewRect))
                    && (Game.rectsOverlap(subject.bounds, bounds)))) {
                boolean mustUpdate = false;
                // Union of both bounding boxes in screen space, with a margin
                int x = Game.toScreenX(Gfx.min(bounds[0], subject.bounds[0])) - 6;
                int y = Game.toScreenY(Gfx.min(bounds[1], subject.bounds[1])) - 10;
                int w = Game.toScreenX(Gfx.max(bounds[2], subject.bounds[2])) + 6 - x;
                int h = Game.toScreenY(Gfx.max(bounds[3], subject.bounds[3])) + 10 - y;
                if ((w > 0) && (h > 0)) {
                    // Type 104 repaints without narrowing the clip.
                    if (type != 104) {
                        Gfx.setClip(Gfx.graphics, x, y, w, h);
                    }
                    mustUpdate = true;
                }
                if (mustUpdate) {
                    subject.refreshLayout();
                    subject.animator.getSheet().setVariant(subject.actionIndex);
                    subject.animator.paint(subject.screenX, subject.drawY);
                    // Restores the full 240 by 320 clip after every repaint, so the next actor
                    // starts unclipped.
                    Gfx.setClip(Gfx.graphics, 0, 0, 240, 320);
                }
            }
        }
    }

    /**
     * Reads the animator directly, so a type 4 actor whose kind is 12 must have one attached.
     */
    final boolean isSpecialFrame() {
        if (type == 4
                && Game.actorKinds[attributes[0]] == 12
                && animator.getAction() == 52) {
            return true;
        }
        return false;
    }
}
