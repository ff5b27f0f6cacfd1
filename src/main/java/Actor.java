import javax.microedition.lcdui.Graphics;

/**
 * A single entity in the game world, with position, animation state, combat
 * stats and AI behaviour.
 *
 * Behaviour is driven by the attributes array, and positions are 8.8 fixed point. Static fields
 * such as aiMode, canSee and cachedTiles are shared by every actor.
 *
 * Game object whose per-kind state lives in attributes. runStateMachine reads attributes[0] as
 * category, attributes[1] as sub-kind and attributes[2] as a step counter.
 */
class Actor {
    /**
     * Fixed pool of 500 waypoints, allocated once when the class loads.
     *
     * Shared pool of at most 500 waypoints; slotCount is the number in use.
     *
     * This is a fixed pool of 500 waypoints.
     *
     * Fixed pool of 500 waypoints. The claim search in state 19 stops at the first null, so
     * entries must stay contiguous.
     *
     * Fixed pool; only the first slotCount entries are scanned.
     *
     * Shared waypoint pool; the used part ends at the first null entry.
     *
     * Capacity is fixed at 500 entries.
     *
     * Static, so all actors share these 500 slots.
     */
    public static SpawnPoint[] pool = new SpawnPoint[500];

    public static int slotCount = 0;

    /**
     * state machine
     *
     * state 값이 적용될 변수
     *
     * ---- Actor State ----
     * Current action id.
     *
     * what the actor is doing right now
     */
    int state;

    int timer;

    int delay;

    /**
     * Actor type index.
     *
     * what kind of actor this is
     */
    int type;

    /**
     * 캐릭터의 X좌표
     *
     * World-space position (pixels * 256).
     *
     * World position in 1/256 pixel units. >> 8 gives pixels, and tiles are 20 pixels wide.
     *
     * position
     */
    int posX;

    /**
     * 캐릭터의 Y좌표
     *
     * Position fields hold fixed-point values with 8 fractional bits; code shifts them right by 8
     * to get whole units, as in spawnChild and moveToward.
     *
     * World-space position (pixels * 256).
     *
     * position
     */
    int posY;

    int health;

    int extraTimer;

    /**
     * 이동 로직에 사용될 변수
     *
     * speed it moves
     */
    int velX;

    /**
     * speed it moves
     */
    int velY;

    /**
     * acceleration of movement
     */
    int accel;

    int layer;

    /**
     * 그래픽으로 전환하기 위한 변수
     *
     * Cached screen position.
     */
    int screenX;

    /**
     * Cached screen position.
     */
    int drawY;

    /**
     * 변경될 flag들의 값이 적용될 변수
     *
     * ─── shared_fields ───
     *
     * game flags/settings
     */
    int flags;

    /**
     * per-actor values by index (the type 17 layout read by updateBehavior):
     *
     * 0 - default animation ID
     * 2 - health
     * 4 - behaviour mode
     * 5 - starting waypoint ID, -1 once taken
     * 6 - action counter
     * 7 - direction / sub-state flag
     * 8 - hit blink countdown
     * 9 - target X / tracked position
     * 10 - target Y / tracked position
     * 11 - action cooldown
     * 15 - aim target X of a spawned actor (param)
     * 16 - aim target Y of a spawned actor (param)
     *
     * 변경될 attribute들의 값이 적용될 변수
     *
     * Stats and settings, indexed by slot.
     *
     * configuration values
     */
    int[] attributes;

    int[] bounds;

    /**
     * 충돌 처리에 사용될 수치 값을 확인하기 위한 변수
     *
     * collision bounds
     */
    int[] hitBox;

    /**
     * 충돌 처리에 사용될 수치 값을 확인하기 위한 변수
     *
     * Box as [x1, y1, x2, y2]; the first two entries are also used as an effect position.
     */
    int[] boundsBox;

    /**
     * 충돌 처리에 사용될 수치 값을 확인하기 위한 변수
     */
    int[] attackBox;

    int actionIndex;

    int layer2;

    /**
     * 애니메이션을 위한 변수
     */
    MediaEngine animator;

    MediaEngine altSprite;

    MediaEngine overlaySprite;

    private MediaEngine auxSprite;

    private MediaEngine badgeSprite;

    static boolean paused = false;

    private static int maxSlots = 4;

    TimelineTrack ai;

    int ownerId;

    TimelineTrack aiController;

    Actor leader;

    Actor owner;

    Actor target;

    Actor owner2Ref;

    Actor linkedActor;

    int[] tileData;

    Actor target2;

    private static boolean ambient;

    /**
     * -1 means no queued action. The sub-state handlers test for it before restarting the current
     * sub-action.
     */
    int lastStatus = -1;

    private static int bufferCount = 0;

    /**
     * Actor indices into Game.enemyList (queued by Game.updateEntities) for the current frame, at
     * most 200 between resets. A 201st addToBuffer throws ArrayIndexOutOfBoundsException. Only the
     * first bufferCount entries are meaningful.
     */
    private static short[] shortBuffer = new short[200];

    /**
     * Set by Game.updateEntities when it removes an off-view type-1 actor; the next paint then
     * refreshes the layers once and clears it.
     */
    static boolean pauseFlag;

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

    /**
     * 공격 쿨타임 체크 변수 (자동 공격에서 사용)
     */
    private static int fireCooldown = 15;

    static int maxHeight = 768;

    static int baseSpeed = 50;

    static boolean enabled2 = true;

    static int flags2 = 768;

    static boolean aggressive = false;

    /**
     * Waypoint this actor has claimed.
     */
    SpawnPoint waypoint;

    Actor target3;

    /**
     * Shared by every actor. One actor that enters combat sets it to 2, and that pulls all the
     * others into their engaged branches. Setting it to 0 ends combat for all of them.
     *
     * Static and shared. Several sub-state hand-offs set it to 2.
     */
    static int aiMode = 0;

    private static int targetPointX = 0;

    private static int targetPointY = 0;

    private static int baseDelay = 30;

    private static int[] blockedTypes = {

        81, 74, 73, 80

    };

    public static boolean showHud = false;

    static int waitTimer = 30;

    public static int[] animTable;

    private int[][] routePoints = null;

    private static int[] frameMap = {

        0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 0

    };

    public static boolean enabled3 = true;

    public static int[] angleTable;

    /**
     * Animation ids by direction (index = angle / 45)
     */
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

    /**
     * -2 once the boss (Creature) has handled this object, so each one reacts to it at most once.
     */
    int deadMark;

    /**
     * Next node of the route being walked, or null when there is none.
     */
    public SpawnPoint spareWaypoint;

    private static int elapsedTicks = 0;

    private static int stepTicks = 0;

    private static int holdTicks = 0;

    private static int resetDelay = 30;

    private static int retryDelay = 30;

    /**
     * Static and shared. Each vertical pusher resets it to 10 whenever it moves a type-21 actor.
     */
    private static int shortDelay = 10;

    /**
     * x offset of the current animation frame in fixed point (negated when flipped); set by
     * updateBoundsFor, added to every box by computeHitBox.
     */
    private int frameOffsetX;

    /**
     * y offset of the current animation frame, as frameOffsetX.
     */
    private int frameOffsetY;

    static int stage = 0;

    /**
     * Key prompt state of updateStage: -1 waits for the key, 1 pressed, 0 not.
     */
    private static int keyMode = 0;

    private static int stageLimit = 0;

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
            animator.anchor |= 1;
        } else {
            flags &= ~1;
            animator.anchor &= ~1;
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
            animator.anchor |= 1;
        } else if ((flags & 1) == 0) {
            animator.anchor &= ~1;
        }
    }

    /**
     * lastStatus stores the second argument. setFrame passes its repeat value here, not the
     * action.
     */
    void applyAction(int action, int frame) {
        animator.startTrack(action, frame);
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
            // A -1 from mapSlotType means no mapping, so the requested frame stays as it was.
            if (costumeEnabled) {
                frame = Player.mapAnimation(frame);
            } else if (Game.player.mode == 0
                    && (sameStatus = Game.player.mapSlotType(Game.player.mode, frame)) != -1) {
                frame = sameStatus;
            }
            if (badgeSprite != null) {
                if (hasBadge(frame)) {
                    int action = 0;
                    // Badge actions other than 0 are picked only for form 1 outside special mode.
                    // Every other badge frame plays action 0 with the caller's repeat.
                    if (Game.player.mode != 0 && Game.player.mode == 1 && !Game.isSpecialMode()) {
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
                    badgeSprite.startTrack(action, repeat);
                } else {
                    // Frames without a badge park the badge sprite on action 0, played once.
                    badgeSprite.startTrack(0, 1);
                }
            }
        } else if (type == 8 && Game.currentAnim != null) {
            if (aiController != null && !aiController.isFinished() && aiController.isRunning()) {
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
            animator.startTrack(-1, 1);
        }
        // Applied after the type switch, so it covers type 8 as well. Action 112 becomes 25 when
        // full sprites are not loaded.
        if (!Game.fullSprites && type == 8 && frame == 112) {
            frame = 25;
        }
        // For example, requesting action 47 on sheet 28 returns here, and the animator is left
        // untouched.
        if (animator.getSequence() == Game.animFrames2[28] && frame > 46) {
            return;
        }
        if (animator.getSequence() == Game.animFrames2[19] && frame > 65) {
            return;
        }
        applyAction(frame, repeat);
    }

    /**
     * Returns -1 when there is no animator or no sheet.
     */
    final int getCurrentAction() {
        if (animator == null || animator.getSequence() == null) {
            return -1;
        }
        return animator.getTrack();
    }

    public final int getCurrentFrame() {
        if (animator == null || animator.getSequence() == null) {
            return -1;
        }
        return animator.getPosition();
    }

    /**
     * Returns 0 in the same cases where getCurrentAction returns -1.
     */
    final int getFrameCount() {
        if (animator == null || animator.getSequence() == null) {
            return 0;
        }
        return animator.getLength();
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
     * truncation. For example, accel 3 with Game.difficulty 2 adds 1 to velX.
     */
    void integrateMotion() {
        if (Game.helpShown) {
            velX += accel / Game.difficulty;
            velY += layer / Game.difficulty;
            posX += velX / Game.difficulty;
            posY += velY / Game.difficulty;
        } else {
            velX += accel;
            velY += layer;
            posX += velX;
            posY += velY;
        }
        accel = 0;
        layer = 0;
    }

    // The fall used by pieces without a path: 1024 of downward acceleration, speed capped at 4096.
    void applyGravity() {
        layer = 1024;
        if (velY >= 4096) velY = 4096;
    }

    final void stopMoving() {
        velX = 0;
        velY = 0;
    }

    // True while the actor's box overlaps the camera view.
    final boolean isOnScreen() {
        return Game.rectIntersects(bounds, Game.colorTable);
    }

    /**
     * offsetX and offsetY are local copies, so the caller's values never change. Example: px 2 and
     * offsetX 3 move posX by 5. With Game.difficulty 2, offsetX becomes 4 and posX moves by 2.
     */
    final void addOffset(int px, int py, int offsetX, int offsetY) {
        if (Game.helpShown) {
            offsetX += px / Game.difficulty;
            offsetY += py / Game.difficulty;
            posX += offsetX / Game.difficulty;
            posY += offsetY / Game.difficulty;
        } else {
            offsetX += px;
            offsetY += py;
            posX += offsetX;
            posY += offsetY;
        }
    }

    /**
     * dirty3 is also passed to drawSprite, so it affects the next draw until consumeDirty clears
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
            Actor js = Game.enemyList[shortBuffer[i]];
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
        if (Game.isDeferredMode(Game.levelTable[Game.currentLevel])) {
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
                Actor actor1 = Game.enemyList[startIndex];
                Actor actor2 = Game.enemyList[index2];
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
            Actor actor = Game.enemyList[shortBuffer[i]];
            // Type 1 actors and actors without an animator are not drawn here.
            if (actor.type == 1 || actor.animator == null) {
                continue;
            }
            SpriteData sprite = actor.animator.getSequence();
            int currentFrame = actor.animator.getTrack();
            int dx = sprite.getFrameXOffset(currentFrame, 0);
            int dy = sprite.getFrameYOffset(currentFrame);
            // Sprite offsets are mirrored to match the flip bits (flags & 3) passed to drawSprite.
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
                if (Game.levelTable[Game.currentLevel] == 4) {
                    sprite.setFontSet(1);
                    if (actor.attributes[52] > 0 && actor.attributes[53] == 1) {
                        if (actor.animator.getSequence().decodedPixels != null) {
                            prevPal1 = actor.animator.getSequence().decodedPixels[0][0];
                            currPal1 = actor.animator.getSequence().decodedPixels[0][1];
                            pal3 = actor.animator.getSequence().decodedPixels[0][6];
                            actor.animator.getSequence().decodedPixels[0][0] = actor.animator.getSequence().decodedPixels[0][10];
                            actor.animator.getSequence().decodedPixels[0][1] = actor.animator.getSequence().decodedPixels[0][10];
                            actor.animator.getSequence().decodedPixels[0][6] = actor.animator.getSequence().decodedPixels[0][10];
                        }
                    } else if (actor.animator.getSequence().decodedPixels != null) {
                        prevPal1 = actor.animator.getSequence().decodedPixels[0][0];
                        currPal1 = actor.animator.getSequence().decodedPixels[0][1];
                        actor.animator.getSequence().decodedPixels[0][0] = actor.animator.getSequence().decodedPixels[0][11];
                        actor.animator.getSequence().decodedPixels[0][1] = actor.animator.getSequence().decodedPixels[0][12];
                    }
                } else if (actor.isAggressive() || actor.isWaiting()) {
                    sprite.setFontSet(0);
                    if (actor.animator.getSequence().decodedPixels != null) {
                        prevPal1 = actor.animator.getSequence().decodedPixels[0][0];
                        currPal1 = actor.animator.getSequence().decodedPixels[0][1];
                        actor.animator.getSequence().decodedPixels[0][0] = actor.animator.getSequence().decodedPixels[0][13];
                        actor.animator.getSequence().decodedPixels[0][1] = actor.animator.getSequence().decodedPixels[0][14];
                    }
                } else if (actor.isHasted()) {
                    sprite.setFontSet(0);
                    if (actor.animator.getSequence().decodedPixels != null) {
                        prevPal1 = actor.animator.getSequence().decodedPixels[0][0];
                        currPal1 = actor.animator.getSequence().decodedPixels[0][1];
                        actor.animator.getSequence().decodedPixels[0][0] = actor.animator.getSequence().decodedPixels[0][8];
                        actor.animator.getSequence().decodedPixels[0][1] = actor.animator.getSequence().decodedPixels[0][9];
                    }
                } else if (actor.isDefending()) {
                    if (actor.animator.getSequence().decodedPixels != null) {
                        prevPal1 = actor.animator.getSequence().decodedPixels[0][0];
                        currPal1 = actor.animator.getSequence().decodedPixels[0][1];
                        actor.animator.getSequence().decodedPixels[0][0] = actor.animator.getSequence().decodedPixels[0][15];
                        actor.animator.getSequence().decodedPixels[0][1] = actor.animator.getSequence().decodedPixels[0][16];
                    }
                } else if (actor.attributes[19] == 34) {
                    if (actor.animator.getSequence().decodedPixels != null) {
                        prevPal1 = actor.animator.getSequence().decodedPixels[0][0];
                        currPal1 = actor.animator.getSequence().decodedPixels[0][1];
                        actor.animator.getSequence().decodedPixels[0][0] = actor.animator.getSequence().decodedPixels[0][13];
                        actor.animator.getSequence().decodedPixels[0][1] = actor.animator.getSequence().decodedPixels[0][14];
                    }
                } else if (actor.attributes[52] > 0 && actor.attributes[53] == 1) {
                    if (actor.animator.getSequence().decodedPixels != null) {
                        prevPal1 = actor.animator.getSequence().decodedPixels[0][0];
                        currPal1 = actor.animator.getSequence().decodedPixels[0][1];
                        pal3 = actor.animator.getSequence().decodedPixels[0][6];
                        actor.animator.getSequence().decodedPixels[0][0] = actor.animator.getSequence().decodedPixels[0][10];
                        actor.animator.getSequence().decodedPixels[0][1] = actor.animator.getSequence().decodedPixels[0][10];
                        actor.animator.getSequence().decodedPixels[0][6] = actor.animator.getSequence().decodedPixels[0][10];
                    }
                }
            } else if (actor.type == 14) {
                // Without full sprites, type 14 is forced to variant 3. The change stays on
                // actionIndex after drawing.
                if (!Game.fullSprites) {
                    actor.actionIndex = 3;
                }
            }
            sprite.setPaletteIndex(actor.actionIndex);
            MediaEngine.drawSprite(tileVisual, sprite, actor.animator.getNote(), MathUtil.toPixels(actor.posX) + dx,
                    MathUtil.toPixels(actor.posY) + dy, actor.flags & 3,
                    actor.dirty3);
            if (actor.type == 1) {
                sprite.setFontSet(-1);
                if (prevPal1 != null) {
                    actor.animator.sequence.decodedPixels[0][0] = prevPal1;
                }
                if (currPal1 != null) {
                    actor.animator.sequence.decodedPixels[0][1] = currPal1;
                }
                if (pal3 != null) {
                    actor.animator.sequence.decodedPixels[0][6] = pal3;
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
            Actor subject = Game.enemyList[shortBuffer[i]];
            if (((Game.rectIntersects(bounds, subject.bounds)) && (subject.flags & 64) != 0)
                    || ((type == 104) && (attributes[2] == 13)
                    && (Game.rectIntersects(subject.bounds, Game.colorTable))
                    && (Game.rectIntersects(subject.bounds, bounds)))) {
                boolean mustUpdate = false;
                // Union of both bounding boxes in screen space, with a margin
                int x = Game.toScreenX(MathUtil.min(bounds[0], subject.bounds[0])) - 6;
                int y = Game.toScreenY(MathUtil.min(bounds[1], subject.bounds[1])) - 10;
                int w = Game.toScreenX(MathUtil.max(bounds[2], subject.bounds[2])) + 6 - x;
                int h = Game.toScreenY(MathUtil.max(bounds[3], subject.bounds[3])) + 10 - y;
                if ((w > 0) && (h > 0)) {
                    // Type 104 repaints without narrowing the clip.
                    if (type != 104) {
                        MathUtil.setClip(MathUtil.graphics, x, y, w, h);
                    }
                    mustUpdate = true;
                }
                if (mustUpdate) {
                    subject.saveScreenPos();
                    subject.animator.getSequence().setPaletteIndex(subject.actionIndex);
                    subject.animator.setPosition(subject.screenX, subject.drawY);
                    subject.animator.render();
                    // Restores the full 240 by 320 clip after every repaint, so the next actor
                    // starts unclipped.
                    MathUtil.setClip(MathUtil.graphics, 0, 0, 240, 320);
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
                && animator.getTrack() == 52) {
            return true;
        }
        return false;
    }


    /**
     * Per-frame update. It advances animations and behavior, then runs the logic chosen by type.
     * Types 1 and 21 run the full enemy state machine.
     */
    void update(boolean paused) {
        if (paused && Game.currentAnim != null && Game.currentAnim.menuActive) return;

        preUpdate();
        int n = MathUtil.frameTime;
        // Integer division. A step smaller than the divisor becomes 0, which halts animation while
        // turbo is on.
        if (Game.helpShown) n /= Game.difficulty;
        if (animator != null && type != 22) animator.advance(n);
        if (altSprite != null) altSprite.advance(n);

        // Animations have already advanced, so actors frozen by the zone keep animating. Type 103
        // is exempt from the freeze.
        if (Game.zoneFrozen && type != 103 && (flags & 4) != 0) return;
        // A behavior that stops running is dropped, so it is never stepped again.
        if (ai != null) { ai.tick(); if (!ai.isRunning()) ai = null; }

        // When paused with no menu showing, only actors for which needsUpdate() holds go on. Their
        // animation and behavior have already been stepped.
        if (paused && !needsUpdate()) return;

        switch (type) {
            case -1:
                markRemoved();
                return;
            case 1:
            case 21:
                // Per-frame logic runs only while not blocking, and only when the current action
                // does not match the type or its animation has finished.
                if (!isBlocking() && (!matchesType(getCurrentAction()) || animator.isFinished())) {
                    boolean thrust = false;
                    if (Game.pendingTarget != null) {
                        Game.pendingTarget.updateBoundsFor(1);
                        updateBoundsFor(0);
                        // Compares this actor's boundsBox with the pending target's hitBox, each
                        // after its updateBoundsFor call.
                        thrust = Game.rectOverlapsRaw(boundsBox[0], boundsBox[1], boundsBox[2], boundsBox[3], Game.pendingTarget.hitBox[0], Game.pendingTarget.hitBox[1], Game
                                .pendingTarget.hitBox[2], Game.pendingTarget.hitBox[3]);
                    }
                    // Touching the pending target while attributes[9] is positive hands off to
                    // markDirty and ends the tick.
                    if (thrust && attributes[9] > 0) { markDirty(); return; }

                    if (Game.player.state == 34 && state == 8) setAction(1);

                    if (this.isRetreating()) {
                        updateBoundsFor(0);
                        if (!Game.rectIntersects(boundsBox, Game.colorTable)) {
                            attributes[46] = 1;
                            // States 80, 6 and 70 are excluded so a patrol already under way is
                            // not restarted.
                            if (attributes[9] > 0 && state != 80 && state != 6 && state != 70) {
                                setAction(6);
                                attributes[27]--;
                                // Each retreat spends one from attributes[27]. At zero it is
                                // refilled from attributes[26] and combat ends for every actor.
                                if (attributes[27] <= 0) { attributes[27] = attributes[26]; aiMode = 0; }
                            }
                        } else if (Game.player.state == 58 || Game.player.state == 53) {
                            attributes[46] = 0;
                            if (attributes[9] > 0 && state != 6 && state != 70) {
                                setFrame(1, -1);
                                setAction(6);
                                attributes[27]--;
                                if (attributes[27] <= 0) { attributes[27] = attributes[26]; aiMode = 0; }
                            }
                        } else attributes[46] = 0;
                    }

                    // Exit mode. Action 49 leads into walk action 2, and the actor is removed once
                    // its bounds leave the screen. screenX < 120 sends it out on the left.
                    if (this.attributes[33] == 2) {
                        if (this.animator.isFinished() && this.getCurrentAction() == 49) this.setFrame(2, -1);

                        if (this.getCurrentAction() == 2) {
                            if (!Game.rectIntersects(this.bounds, Game.colorTable)) { this.markRemoved(); return; }
                            if (this.screenX < 120) { this.setVisible(true); this.velX = -1280; } else { this.setVisible(false); this.velX = 1280; }
                            this.integrateMotion();
                            // The exit velocity lives only for the integrateMotion call above.
                            this.velX = 0; this.velY = 0;
                        }
                        return;
                    }

                    // An actor flagged to leave switches to exit mode as soon as any combat
                    // begins.
                    if (this.attributes[33] == 1 && aiMode != 0) {
                        this.attributes[33] = 2;
                        if (this.screenX < 120) { this.setVisible(true); this.velX = -1280; } else { this.setVisible(false); this.velX = 1280; }
                        this.setFrame(49, 1);
                        return;
                    }

                    // Entry mode. The actor walks in until its boundsBox lies fully on screen, or
                    // until it reaches the player while partly on screen. It then clears flag bits
                    // 4 and 8, stands in state 8 and starts combat.
                    if (this.attributes[32] == 1) {
                        this.updateBoundsFor(0);
                        boolean insideScreen = Game.rectContains(this.boundsBox, Game.colorTable);
                        if (!insideScreen && (this.animator.isFinished() || this.getCurrentAction() != 2)) this.setFrame(2, 1);

                        if (insideScreen) {
                            this.flags &= ~4; this.attributes[32] = 0; this.flags &= ~8; this.setAction(8); aiMode = 2; this.clearRoute();
                            return;
                        } else {
                            if (Game.rectIntersects(boundsBox, Game.colorTable)) {
                                faceToward(Game.player.posX, Game.player.posY);
                                if (this.moveToward(Game.player.posX, Game.player.posY, 1280)) { this.flags &= ~4; this.attributes[32] = 0; this.flags &= ~8; this.setAction(8); aiMode = 2; this.clearRoute(); return; }
                            } else { faceToward(Game.player.posX, this.posY); this.moveToward(Game.player.posX, this.posY, 1280); }
                            return;
                        }
                    }

                    boolean inAttackRange = this.canAttack(this.posX, this.posY);
                    // Positive attributes[9] is required. States 9, 34, 35, 27, 50 and 41 are
                    // excluded. The two lines below re-enable state 27 once the player's
                    // extraTimer reaches 0, and always enable a waiting actor.
                    boolean canEngage = attributes[9] > 0 && state != 9 && state != 34 && state != 35 && state != 27 && state != 50 && state != 41 && (!isArmored() || state != 27);
                    if (state == 27 && Game.player.extraTimer == 0) canEngage = true;
                    if (isWaiting()) canEngage = true;

                    if (canEngage && findTarget()) {
                        if (attributes[9] > 0) Game.playShortSound(29);
                        boolean faceTarget = !isDying() && !isSummoned() && attributes[9] > 0 && state != 10;
                        // timer keeps the state the actor was in before switching to 9, unless it
                        // is already in 9.
                        if (state != 10 || (attributes[2] & 4) != 0) { aiMode = 2; if (!inAttackRange) inAttackRange = this.canAttack(this.posX, this.posY); if (faceTarget) chooseIdleAction(); if (state != 9) timer = state;
                            if (isSummoned()) { if (attributes[9] <= 0) markDirty(); } else setAction(9);
                        }
                        if (faceTarget) chooseStance();
                        if (isWaiting()) { aiMode = 2; }
                    } else if (isWaiting() && (inAttackRange || aiMode != 0)) {
                        // A waiting actor more than 100 from target3, with no tile blocking the
                        // line to it, walks toward it at 768 and skips the state switch for this tick.
                        if (attributes[9] > 0 && state != 24 && target3 != null && Game.distanceBetween(target3, this) > 100 && !this.hasClearLine(target3.posX, target3.posY, this.posX, this.posY, 2)) {
                            if (getCurrentAction() != 180 || (getCurrentAction() == 180 && animator.isFinished())) {
                                this.setFrame(178, 1); faceToward(target3.posX, target3.posY); this.moveToward(target3.posX, target3.posY, 768);
                            }
                            return;
                        } else if (attributes[9] <= 0 || (state != 52 && state != 7)) this.clearRoute();
                    }

                    if (target3 != null && target3.type == 0 && attributes[9] > 0 && state != 9 && state != 21 && state != 45 && state != 15) {
                        boolean targetReady = true;
                        if (target3 != null) { if (target3.type == 0) targetReady = Player.hitPending; else if (target3.type == 8) targetReady = this.target3.attributes[5] == 1; }
                        if (targetReady && Game.player.state != 58 && Game.player.state != 53) {
                            if (aiMode != 0) faceToward(target3.posX, target3.posY);
                            setFrame(49, 1); return;
                        } else if (getCurrentAction() == 49 || (getCurrentAction() == 0 && !isSameSideAs(Game.player))) {
                            if (lastStatus == -1) setFrame(getCurrentAction(), 1);
                            if (aiMode != 0) if (target3 != null && getCurrentAction() == 49) faceToward(target3.posX, target3.posY);
                            if (!animator.isFinished() && !this.isRetreating()) return;
                        }
                    }

                    // attributes[34] and [35] keep falling below zero. attributes[48] and [49] are
                    // clamped at 0.
                    attributes[34]--; attributes[35]--; attributes[48]--; attributes[49]--;
                    if (attributes[48] <= 0) attributes[48] = 0; if (attributes[49] <= 0) attributes[49] = 0;

                    // In debug mode, touching the player sets attributes[9] to 0 at once.
                    if (Features.debugMode) { updateBoundsFor(0); if (Game.rectIntersects(this.boundsBox, Game.player.hitBox) && attributes[9] > 0) { attributes[9] = 0; markDirty(); } }

                    switch (state) {
                        case 0: {
                            boolean returnImmedi2ately = false;
                            if (isSummoned()) { chooseStance(); setAction(14); setFrame(31, -1); returnImmedi2ately = true; }
                            else if (isAggressive() && getCurrentAction() == 204) { attributes[27]--; if (attributes[27] <= 0) { setAction(71); setFrame(209, 1); returnImmedi2ately = true; } }
                            else if (isSleeping()) { chooseStance(); setAction(62); setFrame(149, 1); }
                            else if (isDormant(this)) { setAction(78); setFrame(149, 1); }
                            else if (isDocked()) { setAction(84); setFrame(24, -1); faceToward(Game.player.posX, Game.player.posY); posY = Game.player.posY; }
                            else if (attributes[12] > 0) { aiController = new TimelineTrack(); aiController.start(TimelineTrack.findSlot(attributes[12]), this); aiController.resume(); setAction(10); }
                            else {
                                // attributes[10] is a waypoint id; -1 means there is none.
                                if (attributes[10] != -1) waypoint = findUnitById(attributes[10]);
                                if (attributes[19] == 75) { setAction(76); returnImmedi2ately = true; }
                                else if ((attributes[2] & 0x80) != 0) { attributes[27] = 50; setAction(53); returnImmedi2ately = true; }
                                else {
                                    if (isDefending()) { setAction(64); returnImmedi2ately = true; }
                                    else {
                                        if (getCurrentAction() == 0xdc) setFrame(0xdc, 1);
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
                                                    if (getCurrentAction() == 0x57 || getCurrentAction() == 0x58) {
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
                            // integrateMotion and the velocity reset at the end of the tick.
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
                                // taken from waypoint.delay on arrival. attributes[44] counts
                                // down the walk. At 0 the actor plays one of the look-around
                                // actions from 198 upward, in state 70.
                                if (attributes[20] > 0) { setFrame(0, -1); attributes[20]--; }
                                else if (waypoint == null) { setAction(8); break; }
                                else if (attributes[44] > 0) {
                                    attributes[44]--; setFrame(1, -1); faceToward(waypoint.posX, waypoint.posY);
                                    if (moveToward(waypoint.posX, waypoint.posY, 768)) { attributes[20] = waypoint.delay; waypoint = findUnitById(waypoint.nextIndex); }
                                    break;
                                } else { attributes[45] = MathUtil.random(0, 2); setFrame(198 + attributes[45], -1); setAction(70); attributes[44] = 30; }
                            }
                            boolean shouldSeek = canSeePlayer(isLeftFacing() ? 0 : 4);

                            // && binds tighter than ||, so aiMode != 0 on its own starts the
                            // chase, whatever the player's state or whether this actor can see the
                            // player.
                            if (Game.player.state != 4 && Game.player.state != 53 && Game.player.combo == 0 && Game.player.state != 58 && Game.player.combo <= 0 && shouldSeek || aiMode != 0) {
                                // The first actor to spot the player starts combat. It resets the
                                // battle and plays sound 9 unless dialogState is 0 or 1.
                                if (aiMode == 0) { setFrame(49, 1); if (Game.dialogState != 0 && Game.dialogState != 1) { Game.resetBattle(); Game.playShortSound(9); } aiMode = 2; }
                                else setFrame(0, 1);
                                setAction(1);
                            }
                            break;
                        }
                        // Returns home to attributes[3], attributes[4] at 5120. While still on
                        // screen and short of home it keeps walking. Otherwise it snaps home and
                        // patrols again.
                        case 7: setFrame(2, 1); faceToward(attributes[3], attributes[4]); if (Game.rectIntersects(this.bounds, Game.colorTable) && !moveToward(attributes[3], attributes[4], 5120)) break; posX = attributes[3]; posY = attributes[4]; clearRoute(); faceToward(Game.player.posX, Game.player.posY); setFrame(0, 1); setAction(6); break;
                        case 8: updateStand(inAttackRange); break;
                        case 9: resolveNextAction(); break;
                        case 10: updateMovement3(); break;
                        case 12: updateAction(); break;
                        case 13: updateCombat(); break;
                        case 14: updateFollow(); break;
                        case 15: updateBudge(); break;
                        case 16:
                            if (attributes[9] <= 0) { markDirty(); break; }
                            if (animator.isFinished()) { setFrame(2, -1); clearRoute(); setAction(7); }
                            break;
                        case 17:
                            if (attributes[9] <= 0) { markDirty(); break; }
                            if (tryAttackOrSkill(inAttackRange)) break;
                            if (isRooted() && shouldRetreat()) { waypoint = null; setAction(38); break; }
                            setFrame(3, -1); attributes[17]--;
                            // attributes[17] counts down; every 40 ticks the actor switches to
                            // state 3.
                            if (attributes[17] <= 0) { attributes[17] = 40; setAction(3); }
                            break;
                        case 18: setFrame(0, 1); setAction(19); break;
                        case 19: if (animator.isFinished()) { faceToward(target3.posX, target3.posY); setFrame(12, 1); setAction(20); } break;
                        case 20: if (animator.isFinished()) setAction(2); break;
                        case 21: updateAlert(); break;
                        case 22: updateHoldPosition(); break;
                        case 23: attributes[9] = 0; if (animator.isFinished()) { if (animator.getTrack() == 0x4d) setFrame(0x4e, 1); else setAction(0x2e); } break;
                        case 24: moveAlongRoute(); break;
                        case 25: updateChase2(); break;
                        case 26: updateAttackMode(inAttackRange); break;
                        case 27: updateWait(inAttackRange && Game.player.state != 53); break;
                        case 28: updateBurst(inAttackRange); break;
                        case 29: updateSequence(); break;
                        case 30: if (animator.isFinished()) { if (attributes[47] == 1) setFrame(0xd6, -1); else setFrame(0x3f, -1); markRemoved(); } break;
                        case 31:
                            attributes[9] = 0; stopMoving();
                            if (posX <= attributes[24]) setVisible(false); else setVisible(true);
                            if (posY <= attributes[25]) { setFrame(0x39, 1); setAction(32); break; }
                            attributes[11] = 100; setFrame(64, -1); setAction(33);
                            break;
                        case 32: if (animator.isFinished()) { velX = 0; velY = 0; setFrame(0x3a, -1); setAction(46); } break;
                        case 33: {
                            layer2 = 100;
                            // The launch rises for five ticks while attributes[11] climbs from 100
                            // to 200 in steps of 20.
                            if (attributes[11] < 200) { attributes[11] += 20; velX = 1280; velY = -2560; break; }
                            if (!Game.isStatePaused()) Game.playShortSound(29);
                            int rand = MathUtil.random(0, 100);
                            if (rand >= 66) setFrame(0x41, -1); else { if (rand >= 33) setFrame(0x42, -1); else setFrame(0x8c, -1); }
                            velX = 0;
                            // spread runs from -2 to 2, so velY runs from 512 to 1536 and is never
                            // zero. attributes[27] is the fall length in ticks: 17920 / 1024 = 17,
                            // 17920 / 512 = 35, 17920 / 1536 = 11.
                            int spread = MathUtil.random(-2, 2); velY = attributes[20] = 0x400 + (spread << 8); attributes[27] = 17920 / velY;
                            setAction(42);
                            break;
                        }
                        case 34:
                            if (collidesWithBox(Game.player.hitBox) && Game.player.state != 53 && Game.player.state != 58) {
                                // These player states make the player immune to the grab.
                                if (Game.player.state == 22 || Game.player.state == 44 || Game.player.state == 45 || Game.player.state == 46 || Game.player.state == 47 || Game.player.state == 48 || Game.player.state == 49 || Game.player.state == 50 || Game.player.state == 51) break;
                                faceToward(Game.player.posX, Game.player.posY);
                                // Splits the gap to the player into six equal steps, matching
                                // attributes[27] = 6. For example, dx = 600 gives velX = 100. The
                                // remainder lost to integer division is covered by the snap to the
                                // player's position when the count ends.
                                setAction(35); attributes[27] = 6; velX = attributes[24] = (Game.player.posX - posX) / 6; velY = attributes[25] = (Game.player.posY - posY) / 6;
                            } else { animator.playTrack(0); break; }
                            // the grab starts in the same tick
                        case 35:
                            ((Actor) Game.player).velX = 0; Game.player.velY = 0; Game.setScreenMode(0);
                            if (getCurrentAction() != 0x46 || animator.isFinished()) { setFrame(0x47, -1); attributes[27]--;
                                // At the end of the grab the actor is placed exactly on the
                                // player.
                                if (attributes[27] <= 0) { velX = 0; velY = 0; posX = Game.player.posX; posY = Game.player.posY; setAction(0x24); break; }
                                // 6 - attributes[27] equals 1 only on the first counted step, so
                                // the player is switched to mode 29 exactly once per grab.
                                if (6 - attributes[27] == 1) { if (isLeftFacing()) Game.player.setVisible(true); else Game.player.setVisible(false); Game.player.target = this; Game.player.setPlayerState(29); }
                                velX = attributes[24]; velY = attributes[25];
                            }
                            break;
                        case 36: setFrame(0x48, -1); setAction(0x25); break;
                        case 37: if (animator.isFinished() && getCurrentAction() == 73) { setFrame(79, 1); setAction(0x28); break; } if (animator.isFinished() && getCurrentAction() == 109) { setFrame(110, 1); } break;
                        case 38:
                            if (waypoint == null) waypoint = findUnitById(attributes[10]);
                            if ((this.spareWaypoint == null && !shouldRetreat()) || waypoint == null) { if (tryAttackOrSkill(inAttackRange)) break; }
                            else {
                                setFrame(2, -1); faceToward(waypoint.posX, waypoint.posY); if (!moveToward(waypoint.posX, waypoint.posY, 1280)) break;
                                // Halved at each waypoint but never below 1, for example 8, 4, 2,
                                // 1.
                                attributes[30] = attributes[30] >> 1; if (attributes[30] <= 0) attributes[30] = 1;
                                if (waypoint != null && waypoint.id == attributes[10]) attributes[10] = waypoint.nextIndex;
                                waypoint = findUnitById(attributes[10]);
                            }
                            if (target3 == null) target3 = Game.player;
                            faceToward(target3.posX, target3.posY);
                            if (isAggressive()) { setFrame(0, -1); break; }
                            // attributes[16] counts remaining shots. At 0 the actor switches to
                            // state 13.
                            if (attributes[16] <= 0) { setFrame(0x35, 1); setAction(13); break; }
                            this.setFrame(adjustForDirection(5, distanceToTarget()), 1); this.updateBoundsFor(2);
                            // A shot is queued only when the attack box is non-empty, and only
                            // then is attributes[16] spent.
                            if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                                queueAction(1, MathUtil.angle(target3.posX - this.posX, target3.posY - this.posY), attackBox[0], attackBox[1], layer2, this.posX, this.posY); attributes[16]--;
                            }
                            break;
                        case 39: updateApproach2(); break;
                        case 40: if (animator.isFinished()) { if (getCurrentAction() == 80) { setFrame(74, -1); setAction(12); } else { attributes[9] = 0; setFrame(0x50, 1); setAction(12); } } break;
                        case 41: {
                            int dx = waypoint.posX - posX;
                            int dy = waypoint.posY - posY;
                            int adx = MathUtil.abs(dx);
                            int ady = MathUtil.abs(dy);
                            int step = 2048;
                            if (getCurrentAction() == 88) step = 3840;
                            // The actor moves 2048 per axis per tick, or 3840 while action 88
                            // plays. Once it is within one step it snaps exactly onto the waypoint
                            // and resumes its initial state, attributes[19].
                            if (adx <= step && ady < step) {
                                posX = waypoint.posX; posY = waypoint.posY;
                                if (attributes[11] >= 100) attributes[11] = 100;
                                setFrame(0, 1); aiMode = 2; setAction(attributes[19]); break;
                            }
                            // steps estimates the ticks left at this speed. attributes[11] is
                            // eased back toward 100 over them. For example, 200 at a distance of
                            // 8192 with a step of 2048 gives 4 steps and 200 - 25 = 175.
                            int steps = (adx > ady ? adx : ady) / step; if (steps <= 0) steps = 1;
                            if (attributes[11] > 100) attributes[11] += (100 - attributes[11]) / steps;
                            if (adx <= step) posX = waypoint.posX; else { if (dx < 0) posX -= step; else posX += step; }
                            if (ady <= step) posY = waypoint.posY; else { if (dy < 0) posY -= step; else posY += step; }
                            break;
                        }
                        case 42:
                            velX = 0; velY = attributes[20]; attributes[27]--;
                            if (attributes[27] <= 0 || !Game.rectIntersects(this.bounds, Game.colorTable)) markRemoved();
                            break;
                        case 43: updateShoot(); break;
                        case 44: updateSpawnChild(); break;
                        case 45:
                            if (animator.isFinished()) {
                                switch (getCurrentAction()) {
                                    default: break;
                                    case 0x44: setFrame(0x45, -1); break;
                                    case 96: setFrame(0x61, 1); return;
                                    case 97: attributes[9] = 0; setFrame(0x62, 1); return;
                                    case 98: setFrame(0x63, -1); break;
                                    case 100: setFrame(0x65, -1); break;
                                    case 103: setFrame(0x68, -1); break;
                                    case 147: setFrame(0x94, -1); break;
                                }
                                attributes[9] = 0; setAction(12);
                            }
                            break;
                        case 46: updateMovement4(); break;
                        case 48: if (animator.isFinished()) updateEnd(); break;
                        case 49: if (updateState()) return; break;
                        case 50: updateFlee(); break;
                        case 51: updateCharge(inAttackRange); break;
                        case 52:
                            if (target3 != null && overlapsUnit(this)) {
                                if (moveToward(target3.posX, target3.posY, 1280) || (aiMode > 0 && Game.rectContains(this.bounds, Game.colorTable))) { clearRoute(); setFrame(0, 1); setAction(1); }
                            }
                            else {
                                setFrame(0x34, 1); setAction(16);
                            }
                            break;
                        case 53: updateRetreat(); break;
                        case 54: updateDash(); break;
                        case 55: updateCallAlly(); break;
                        case 61:
                            if ((Game.player.state != 4) && canSeePlayer(isLeftFacing() ? 0 : 4)) { setAction(1); break; }
                            setFrame(2, 1);
                            if (waypoint == null) { if (attributes[10] == -1) break; waypoint = findUnitById(attributes[10]); }
                            faceToward(waypoint.posX, waypoint.posY);
                            if (moveToward(waypoint.posX, waypoint.posY, 1280)) setAction(attributes[19]);
                            break;
                        case 62: updateWatch(); break;
                        case 63: updateFollow2(); break;
                        case 64: updateApproach(); break;
                        case 65: updateDeathAnim(); break;
                        case 66: updateStage(); break;
                        case 68: enterWalk(); break;
                        case 69: updatePromptState(); break;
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
                                    if ((seesPlayer || aiMode != 0) && Game.player.combo <= 0) {
                                        faceToward(Game.player.posX, Game.player.posY);
                                        if (aiMode == 0) { if (Game.dialogState != 0 && Game.dialogState != 1) { Game.resetBattle(); Game.playShortSound(9); } setFrame(49, 1); aiMode = 2; }
                                        else setFrame(0, 1);
                                        setAction(1);
                                    }
                                }
                                attributes[44]--; break;
                            }
                            attributes[44] = 30; setAction(6); break;
                        }
                        case 71:
                            timer = state;
                            if (animator.isFinished()) { setFrame(0xcf, 1); setAction(0x48); }
                            break;
                        case 72: updateSpecial(); break;
                        case 73: updateAnimEnd(); break;
                        case 74: updateIdleAnim(); break;
                        case 75: {
                            // targetPointX and targetPointY hold the target point captured in state
                            // 76. They are static, so every actor in this state steers toward the
                            // same point. Both are zeroed, and baseDelay is reset to 30, when the
                            // actor reaches the point or grabs the player.
                            int dx = targetPointX - posX;
                            int dy = targetPointY - posY;
                            int adx = MathUtil.abs(dx);
                            int ady = MathUtil.abs(dy);
                            int step = 2048;
                            if (getCurrentAction() == 88) step = 3840;
                            // Within 40 of the player the actor grabs: the player is stopped,
                            // placed on this actor and put in mode 62.
                            if (Game.distanceBetween(Game.player, this) <= 40) {
                                Game.player.target = this; ((Actor) Game.player).velX = 0;
                                Game.player.accel = 0;
                                Game.player.velY = 0;
                                ((Actor) Game.player).layer = 0;
                                Game.player.setFrame(75, 1);
                                Game.player.setPlayerState(62);
                                if (isLeftFacing()) Game.player.setVisible(true); else Game.player.setVisible(false);
                                Game.player.posY = posY;
                                Game.player.posX = posX;
                                setFrame(218, 1);
                                targetPointY = 0;
                                targetPointX = 0; baseDelay = 30;
                                setAction(77);
                                break;
                            }
                            if (adx <= step && ady < step) {
                                posX = targetPointX;
                                posY = targetPointY;
                                if (attributes[11] >= 100) attributes[11] = 100;
                                targetPointY = 0;
                                targetPointX = 0;
                                baseDelay = 30;
                                aiMode = 2;
                                updateDefaultAction();
                                break;
                            }
                            int steps = (adx > ady ? adx : ady) / step;
                            if (steps <= 0) steps = 1;
                            if (attributes[11] > 100) attributes[11] += (100 - attributes[11]) / steps;
                            if (adx <= step) posX = targetPointX; else if (dx < 0) posX -= step; else posX += step;
                            if (ady <= step) posY = targetPointY; else if (dy < 0) posY -= step; else posY += step;
                            break;
                        }
                        // baseDelay is decremented twice per tick. The player's position is
                        // captured only on the tick that starts at 30. Counting 30, 28, 26, and so
                        // on, the change to state 75 comes on the 16th tick.
                        case 76: if (--baseDelay == 29) { targetPointX = Game.player.posX; targetPointY = Game.player.posY; } if (--baseDelay < 0) setAction(75); break;
                        case 77:
                            // Frame 11 of the animation deals the hit, then the player is set to
                            // mode 8.
                            if (!animator.isFinished() && animator.getPosition() == 0xb) {
                                onHit(Game.player, 100, 2, 0, 0); Game.player.setPlayerState(8); break;
                            }
                            else { if (animator.isFinished()) markRemoved(); }
                            break;
                        case 78:
                            // Health is held at 0x1400 for as long as the actor stays in this
                            // state.
                            health = 0x1400;
                            // waitTimer is static, so it is shared by all actors and only counts
                            // down.
                            if (animator.isFinished()) { if (waitTimer <= 0) { setAction(79); setFrame(0x96, 1); } else waitTimer--; }
                            break;
                        case 79: updateAwaken(); break;
                        case 80:
                            if (attributes[10] != -1) {
                                if (waypoint == null) waypoint = findUnitById(attributes[10]);
                                if (attributes[20] > 0) { setFrame(0, -1); attributes[20]--; }
                                else if (waypoint == null) { setAction(8); break; }
                                else { setFrame(1, -1); faceToward(waypoint.posX, waypoint.posY); if (moveToward(waypoint.posX, waypoint.posY, 768)) { attributes[20] = waypoint.delay; waypoint = findUnitById(waypoint.nextIndex); } }
                                // Within 160 of the player, or once combat is under way, the
                                // patrol turns into a chase.
                                if (inAttackRange && (Game.distanceBetween(this, Game.player) <= 160 || aiMode != 0)) { if (aiMode == 0) { setFrame(49, 1); Game.playShortSound(9); Game.resetBattle(); aiMode = 2; } setFrame(0, 1); setAction(1); }
                                break;
                            }
                            setAction(8); break;
                        case 0x51: pathfindToPlayer(inAttackRange); break;
                        case 82: updateTileSeek(); break;
                        case 84: updateChaseWalk(); break;
                        default: break;
                    }
                    // An attached actor takes its owner's velocity before its bounds are
                    // refreshed.
                    if (owner != null) { velX = owner.velX; velY = owner.velY; }
                    integrateMotion();
                    // Velocity set during this tick is applied once by integrateMotion and then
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
            case 14: updateAI(); return;
            case 15: updateState2(); return;
            case 17: updateBehavior(); return;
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

	
	
	private void updateHitbox()
	{
		if ((flags & 0x8000) != 0)
		{
			return;
		}
		Creature.rangeLocked = true;
		if (Game.hitbox == null)
		{
			Game.hitbox = new int[4];
		}
		Game.hitbox[0] = posX;
		Game.hitbox[2] = posX + MathUtil.toFixed(attributes[0]);
		Game.hitbox[1] = posY;
		Game.hitbox[3] = posY + MathUtil.toFixed(attributes[1]);
	}

	
	private void tryGrab()
	{
		if (attributes[2] == 0)
		{
			Actor g;
			attributes[6] = posX;
			attributes[7] = posY;
			if (attributes[4] != -1)
			{
				if ((g = Game.findEntityAt(attributes[4])) != null)
				{
					attributes[8] = g.posX;
					attributes[9] = g.posY;
				}
				// The id is cleared after one lookup even when no actor is found. attributes[10]
				// is only copied on success.
				attributes[4] = -1;
				if (g != null)
				{
					attributes[10] = g.attributes[3];
				}
			}
			if (Game.rectIntersects(Game.player.bounds, bounds))
			{
				Config.bottomPromptLock = true;
				Game.player.state = 78;
				Game.player.posX = this.posX;
				Game.player.posY = this.posY - 768;
				Game.player.owner = this;
				Game.player.velX = Game.player.velY = 0;
				Game.player.setFrame(attributes[5] == 0 ? 74 : 305, -1);
				Game.player.attributes[24] = 0;
				// Setting -1 keeps the grab from running again.
				attributes[2] = -1;
			}
		}
	}

	// 0: show the prompt, 1: wait for a choice, 2: apply the choice
	private void runPhase()
	{
		switch (phase)
		{
			case 0:
			Game.layerOffsets[0] = attributes[6];
			Game.layerOffsets[1] = attributes[7];
			Game.layerOffsets[2] = attributes[8];
			if (attributes[0] > 0)
			{
				Game.pendingDelay = attributes[0];
			}
			if (Game.player.state == 76)
			{
				if (Game.isWide())
				{
					Game.resetSprites(120, ((Actor) Game.player).drawY - 80, Game.layerOffsets[0] == -1);
				}
				else
				{
					Game.resetSprites(((Actor) Game.player).screenX + 50, ((Actor) Game.player).drawY - 80, Game.layerOffsets[0] == -1);
				}
			}
			else
			{
				Game.resetSprites(((Actor) Game.player).screenX, ((Actor) Game.player).drawY - 80, Game.layerOffsets[0] == -1);
			}
			phase = 1;
			// lastIndex is static, so clear it before a stale result from another prompt can be
			// read.
			lastIndex = -1;
			if (attributes[5] == 1)
			{
				Game.setRepeat(5);
			}
			break;
			case 1:
			// Decrement comes before the check, so attributes[1] = 2 allows at most three polls.
			attributes[1]--;
			// A poll of 0 counts as no choice. If the wait runs out while it is 0, choice 0 is
			// still applied in phase 2. If it is -1, no branch runs.
			if (((lastIndex = Game.soundMutedState()) == 0 || lastIndex == -1) && attributes[1] >= 0)
			{
				break;
			}
			phase = 2;
			Game.reset();
			break;
			case 2:
			Actor g;
			switch (lastIndex)
			{
				case 0:
				Game.counters[6] = 1;
				if (attributes[4] != -1)
				{
					if ((g = Game.findEntityAt(attributes[4])) != null)
					{
						g.clearFlags();
					}
					resetState();
				}
				break;
				case 1:
				if (attributes[2] != -1)
				{
					if ((g = Game.findEntityAt(attributes[2])) != null)
					{
						g.clearFlags();
					}
					resetState();
				}
				break;
				case 2:
				Game.counters[6] = 1;
				if (attributes[3] != -1)
				{
					if ((g = Game.findEntityAt(attributes[3])) != null)
					{
						g.clearFlags();
					}
					resetState();
				}
				break;
			}
			// These run for every result, including -1, so the prompt actor always ends itself.
			Game.clearRepeat();
			markRemoved();
			Game.pendingDelay = 3;
			break;
		}
	}

	private static void resetState()
	{
		((Actor) Game.player).velX = 0;
		Game.player.velY = 0;
		Game.player.accel = 0;
		((Actor) Game.player).layer = 0;
		if (Game.player.state != 76 && (Game.player.state != 1 || Game.player.state != 63))
		{
			if (Game.isStateResult())
			{
				Game.player.setPlayerState(63);
			}
			else
			{
				Game.player.setPlayerState(1);
			}
		}
	}

	final void spawnEffect(int fixedX, int fixedY)
	{
		// This checks the player's cooldown, not this actor's.
		if (Game.player.frameTimer > 0)
		{
			return;
		}
		// >> 8 turns fixed-point into pixels. fixedX 2560 gives 10, then plus 10 when facing left
		// gives 20. The result is cast to short below.
		int spawnX = (fixedX >> 8) + ((isLeftFacing()) ? 10 : -10);
		int spawnY = (fixedY >> 8) - 5;
		short[] params;
		(params = new short[4])[0] = 19;
		params[1] = -1;
		params[2] = (short) spawnX;
		params[3] = (short) spawnY;
		createActor(19, params);
	}

	private void updateMovement()
	{
		getCenterTile();
		if (tileData[8] != 14 && tileData[8] != 15)
		{
			// Once the shot has dropped below the line in attributes[0] while still moving down,
			// it hits the surface. Tiles that are neither fragile nor type 3 add 512 here on top
			// of the 512 below, so the fall speeds up twice as fast.
			if (posY > attributes[0] && attributes[2] > 0)
			{
				layer2 = 20;
				if (!isFragile(tileData[8]) && tileData[8] != 3)
				{
					attributes[2] += 512;
				}
				else
				{
					// With no bounces left, attributes[3] keeps counting down as a resting
					// lifetime. The return skips the move below, and the shot is removed at -50 or
					// when its tile is no longer walkable.
					if (attributes[3] <= 0)
					{
						attributes[3]--;
						if (!isWalkableType(Game.tileAt((posX >> 8) / 20, (posY >> 8) / 20)) || attributes[3] <= -50)
						{
							markRemoved();
						}
						return;
					}
					// Bounces left map to the rebound speed: 3 gives -256, 2 gives -512, any other
					// positive count gives -1024.
					if (attributes[3] == 3)
					{
						attributes[2] = -256;
					}
					else
					{
						if (attributes[3] == 2)
						{
							attributes[2] = -512;
						}
						else
						{
							attributes[2] = -1024;
						}
					}
					attributes[3]--;
					// + binds before >>, so this is the midpoint. For example, posY 2000 and
					// attributes[0] 1000 give 1500, so each bounce lands higher.
					attributes[0] = posY + attributes[0] >> 1;
				}
			}
			if (!isWalkableType(Game.tileAt((posX >> 8) / 20, (posY >> 8) / 20)))
			{
				markRemoved();
				return;
			}
			if (isLeftFacing())
			{
				posX += attributes[1];
			}
			else
			{
				posX -= attributes[1];
			}
			posY += attributes[2];
			attributes[2] += 512;
		}
		else
		{
			markRemoved();
		}
	}

	private void drawTail(Graphics g)
	{
		// & 1023 keeps the jitter within 0 to 1023 below the surface line.
		if (posY > attributes[0] && attributes[2] > 0 && attributes[3] > 0)
		{
			posY = attributes[0] + (MathUtil.nextInt() & 1023);
		}
		--screenX;
		drawY = drawY;
		MathUtil.setColor(15790080);
		if (attributes[3] < 0)
		{
			if (isLeftFacing())
			{
				MathUtil.setColor(16762493);
				MathUtil.drawLine(g, screenX, drawY, screenX - 2, drawY);
				MathUtil.setColor(16528693);
				MathUtil.drawLine(g, screenX, drawY + 1, screenX - 2, drawY + 1);
			}
			else
			{
				MathUtil.setColor(16762493);
				MathUtil.drawLine(g, screenX, drawY, screenX + 2, drawY);
				MathUtil.setColor(16528693);
				MathUtil.drawLine(g, screenX, drawY + 1, screenX + 2, drawY + 1);
			}
		}
		else
		{
			if (isLeftFacing())
			{
				MathUtil.setColor(16762493);
				MathUtil.drawLine(g, screenX, drawY, screenX - 1, drawY - 1);
				MathUtil.setColor(16528693);
				MathUtil.drawLine(g, screenX, drawY + 1, screenX + 1, drawY - 1 + 1);
			}
			else
			{
				MathUtil.setColor(16762493);
				MathUtil.drawLine(g, screenX, drawY, screenX + 1, drawY - 1);
				MathUtil.setColor(16528693);
				MathUtil.drawLine(g, screenX, drawY + 1, screenX + 1, drawY - 1 + 1);
			}
		}
	}

	static void clearCache()
	{
		cachedTiles = null;
	}

	/**
	 * This is a per-frame state machine keyed by state. A scripted event replaces it entirely with
	 * aimed fire at a shared target.
	 */
	private void updateBehavior() {
        if (Game.scriptedMode) {
            // Scripted sequence: fire at (mode, targetTileY) until hitCount runs out
            if (hitCount <= 0) {
                hitCount = 0;
                mode = 0;
                targetTileY = 0;
            } else {
                // mode and targetTileY are whole units shifted left by 8 to match the fixed-point
                // posX/posY, which carry 8 fraction bits. For example, mode 3 becomes 768.
                int angle = MathUtil.angle((mode << 8) - posX, (targetTileY << 8) - posY);

                // attackBox is read right after updateBoundsFor(2) and hitBox right after
                // updateBoundsFor(1). Keep each read directly after its own select call.
                updateBoundsFor(2);

                // An all-zero box means this box set has no emitter. The two box sets are tested
                // separately, so a frame spawns zero, one or two projectiles.
                if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                    Game.spawnEntity(18, angle, attackBox[0], attackBox[1], layer2, attackBox[0], attackBox[1], false, 0);
                }

                updateBoundsFor(1);

                if (hitBox[1] != 0 || hitBox[3] != 0 || hitBox[0] != 0 || hitBox[2] != 0) {
                    Game.spawnEntity(18, angle, hitBox[0], hitBox[1], layer2, hitBox[0], hitBox[1], false, 0);
                }

                hitCount--;
            }
        } else {
            // This is reassigned on every update, so with several such actors the last one updated
            // becomes the owner.
            if (getCurrentAction() == 15 && Game.isStateResult() && Game.player.attributes[3] > 0) {
                Game.player.owner = this;
            }

            switch (state) {
                case 0: {
                    velX = 0;
                    velY = 0;

                    setFrame(attributes[0], 1);

                    // attributes[4] selects the starting state: 1 gives 10, 3 gives 18 with a
                    // waypoint, and 2 gives 13. Otherwise a positive waypoint ID gives 3 and
                    // anything else gives 1. Sound 15 plays once, on entry.
                    if (attributes[4] == 1) {
                        state = 10;
                    } else if (attributes[4] == 3) {
                        state = 18;

                        waypoint = findUnitById(attributes[5]);
                    } else if (attributes[4] == 2) {
                        state = 13;
                    } else if (attributes[5] > 0) {
                        waypoint = findUnitById(attributes[5]);

                        state = 3;
                    } else {
                        state = 1;
                    }

                    Game.playShortSound(15);
                    break;
                }

                case 1: {
                    int[] maze = new int[4];
                    // The box is 20480 to 15360 (80 to 60 units) above the player's Y,
                    // spanning the view horizontally.
                    maze[1] = Game.player.posY - 20480;
                    maze[3] = Game.player.posY - 15360;

                    maze[0] = Game.colorTable[0];
                    maze[2] = Game.colorTable[2];

                    if (animator.isFinished()) {
                        setFrame(attributes[0], 1);
                    }

                    // TODO: Evil hard-coded stuff
                    if (posX > maze[0] && posY > maze[1] && posY < maze[3]) {
                        state = 2;
                        attributes[6] = 0;

                        setFrame(1, 1);
                    } else {
                        if (posX <= maze[0]) {
                            // Steers at 1280 (5 units) horizontally and 768 (3 units) vertically
                            // per step until inside the box.
                            velX = 1280;
                        } else if (posX >= maze[2]) {
                            velX = -1280;
                        } else {
                            velX = 0;
                        }

                        if (posY <= maze[1]) {
                            velY = 768;
                        } else if (posY >= maze[3]) {
                            velY = -768;
                        } else {
                            velY = 0;
                        }
                    }

                    integrateMotion();
                    break;
                }

                case 2: {
                    if (attributes[5] > 0) {
                        state = 3;

                        return;
                    }

                    velX = 0;
                    velY = 0;

                    int[] maze = new int[4];
                    // The hover band is 60 to 80 units below the top of the view.
                    maze[1] = Game.colorTable[1] + 15360;
                    maze[3] = Game.colorTable[1] + 20480;
                    maze[0] = Game.colorTable[0];
                    maze[2] = Game.colorTable[2];

                    if (animator.isFinished()) {
                        setFrame(attributes[0], 1);
                    }

                    // TODO: Evil hard-coded stuff
                    if (posX > maze[0] && posY > maze[1] && posY < maze[3]) {
                        // The actor hovers more than 30 frames before picking a random attack.
                        if (attributes[6] > 30) {
                            attributes[6] = 0;
                            attributes[7] = 0;

                            int type = MathUtil.nextInt() % 3;
                            // The remainder is 0 to 2. Type 0 falls through to the else branch
                            // once the actor is past the right view edge.
                            if (type == 0 && posX < Game.colorTable[2]) {
                                state = 5;

                                setFrame(0, 1);
                            } else if (type == 1) {
                                state = 6;

                                setFrame(0, 1);
                            } else {
                                state = 4;

                                setFrame(11, 1);

                                // Targets a point 25600 (100 units) ahead of the actor.
                                int temp = posX + 25600;
                                int minrow = 0;
                                // Tiles are 20 whole units wide. For example, temp 51200 is 200
                                // units, which is tile column 10.
                                int tilex = (temp >> 8) / 20;
                                int tiley = (Game.colorTable[1] >> 8) / 20;

                                // find the first matching tile row below the top of the view
                                for (int k = 0; k < 16; k++) {
                                    if (Game.tileAt(tilex, tiley + k) == 1) {
                                        // The multiplication binds tighter than <<, so this is
                                        // (row * 20) << 8. For example, row 12 gives 240 << 8 =
                                        // 61440. If no row within 16 matches, minrow stays 0.
                                        minrow = (tiley + k) * 20 << 8;
                                        break;
                                    }
                                }

                                Game.spawnPuff(temp, minrow, 6, 22);
                            }

                            // Breaks before the counter increment. The counter was already cleared
                            // for the new attack.
                            break;
                        } else {
                            // The counter is also 0 on the first frame after a reset, so this
                            // fires then as well as at 29.
                            if (attributes[6] % 29 == 0) {
                                state = 7;

                                setFrame(0, 1);

                                attributes[8] = 5;
                            }

                            if (animator.isFinished()) {
                                setFrame(1, 1);
                            }

                            attributes[6]++;
                        }
                    } else {
                        state = 1;
                    }
                    break;
                }

                case 3: {
                    if (Game.isStateResult()) {
                        if (animator.isFinished() && getCurrentAction() != 15) {
                            setFrame(0, 1);
                        }

                        // moveToward returning true means the waypoint was reached. A null
                        // waypoint stops path following.
                        if (waypoint != null && moveToward(waypoint.posX, waypoint.posY, 768)) {
                            waypoint = findUnitById(waypoint.nextIndex);
                        }

                        // In alternate mode the actor only walks its waypoint chain, and the
                        // attack counter never advances.
                        break;
                    } else {
                        if (animator.isFinished()) {
                            setFrame(0, 1);
                        }

                        if (waypoint != null) {
                            // Outside alternate mode the actor advances along the path only while
                            // it is left of the player.
                            if (posX < Game.player.posX && moveToward(waypoint.posX, waypoint.posY, 768)) {
                                waypoint = findUnitById(waypoint.nextIndex);
                            }
                        }

                        if (attributes[6] > 30) {
                            attributes[6] = 0;
                            state = 7;

                            setFrame(0, 1);

                            attributes[8] = 5;
                        }
                    }

                    // When blocking is enabled, the attack counter only advances while isBlocked()
                    // is true. When it is disabled, the counter advances every frame.
                    if (Game.blockingEnabled) {
                        if (!isBlocked()) {
                            break;
                        }
                    }

                    attributes[6]++;
                    break;
                }

                case 4: {
                    if (animator.isFinished()) {
                        setFrame(attributes[0], 1);

                        state = 1;
                    }

                    // The actor moves with the player's velocity only while anim 7 is current.
                    // Otherwise it holds still until the animation finishes.
                    if (animator.getTrack() == 7) {
                        velX = ((Actor) Game.player).velX;
                        velY = Game.player.velY;
                    } else {
                        break;
                    }

                    integrateMotion();
                    break;
                }

                case 5: {
                    if (animator.isFinished()) {
                        setFrame(0, 1);
                    }

                    // attributes[7] was cleared when the attack was chosen. This dash runs right
                    // until the actor passes the right view edge.
                    if (attributes[7] == 0) {
                        velX = 1280;

                        if (posX > Game.colorTable[2]) {
                            setFrame(attributes[0], -1);

                            state = 1;
                        }
                    }

                    integrateMotion();
                    break;
                }

                case 6: {
                    if (animator.isFinished()) {
                        setFrame(0, 1);
                    }

                    // attributes[7] is the dive phase: 0 goes down to 80 units below the view top,
                    // and 1 comes back up to 60.
                    if (attributes[7] == 0) {
                        velY = 768;

                        if (posY > Game.colorTable[1] + 20480) {
                            attributes[7] = 1;
                        }
                    } else {
                        velY = -768;

                        if (posY < Game.colorTable[1] + 15360) {
                            setFrame(attributes[0], -1);

                            state = 1;
                        }
                    }

                    integrateMotion();
                    break;
                }

                case 7: {
                    // take damage once, then blink for a few frames
                    if (attributes[8] == 5) {
                        attributes[2] -= 10;
                    }

                    // The countdown 5, 4, 3, 2, 1 gives blink values 1, 0, 1, 0, 1.
                    animator.getSequence().setFontSet(attributes[8] % 2);
                    attributes[8]--;

                    if (attributes[2] <= 0) {
                        // Health is clamped so it never stays negative.
                        attributes[2] = 0;

                        state = 8;

                        setFrame(9, 1);

                        animator.getSequence().setFontSet(0);
                    } else if (attributes[8] <= 0) {
                        attributes[8] = 0;

                        // Returns to waypoint following or to hovering, according to whether a
                        // starting waypoint ID was set.
                        if (attributes[5] > 0) {
                            state = 3;
                        } else {
                            state = 2;
                        }

                        setFrame(1, 1);

                        animator.getSequence().setFontSet(0);
                    }
                    break;
                }

                case 8: {
                    if (animator.isFinished()) {
                        // Removal needs two animation completions: one to leave state 8 and one in
                        // state 9.
                        state = 9;
                    }
                    break;
                }

                case 9: {
                    if (animator.isFinished()) {
                        markRemoved();
                    }
                    break;
                }

                case 10: {
                    // Player state 4 overrides states 10, 11, 19 and 22, sending the actor into
                    // state 12.
                    if (Game.player.state == 4) {
                        velY = 0;
                        velX = 0;
                        state = 12;
                        animator.startTrack(16, 1);
                        break;
                    }

                    // Firing cooldown. When it runs out the actor rests in state 22, which starts
                    // with 50 frames and returns here with 20.
                    attributes[11]--;
                    if (attributes[11] <= 0) {
                        state = 22;

                        attributes[11] = 50;
                    }

                    if (Game.isStateResult() && screenX < 15) {
                        state = 11;

                        velX = screenX > 225 ? -2560 : 3840;

                        animator.startTrack(18, -1);

                        setVisible(velX <= 0);

                        break;
                    }

                    if (animator.getTrack() == 16 && animator.isFinished()) {
                        state = 11;

                        animator.startTrack(18, -1);

                        velX = isLeftFacing() ? -2560 : Game.isStateResult() ? 3840 : 2560;

                        break;
                    }

                    // More than 30720 (120 units) from the player horizontally means the actor
                    // turns to face the player and plays anim 16. When that animation finishes,
                    // the check above switches to running.
                    if (MathUtil.abs(posX - Game.player.posX) > 30720) {
                        if (posX > Game.player.posX) {
                            setVisible(true);
                        } else {
                            setVisible(false);
                        }

                        setFrame(16, 1);

                        break;
                    }

                    velY = 0;
                    velX = 0;

                    setFrame(7, -1);

                    // The starting waypoint is used once, for the first shot, and is then marked
                    // -1 so later shots track the player. The ID must resolve to a waypoint,
                    // because point is dereferenced directly.
                    if (attributes[5] != -1) {
                        SpawnPoint point = findUnitById(attributes[5]);

                        attributes[9] = point.posX;
                        attributes[10] = point.posY;

                        attributes[5] = -1;
                    } else if (Game.player.getCurrentAction() == 74 || Game.player.getCurrentAction() == 286) {
                        attributes[9] = Game.player.posX;
                        // For these player types the aim point jumps straight to 12800 (50 units)
                        // below the player instead of stepping toward it.
                        attributes[10] = Game.player.posY + 12800;
                    } else {
                        // The aim point steps 2560 (10 units) toward the player on each axis every
                        // frame and never snaps. A zero difference still steps by -2560, so the
                        // point hovers around the player.
                        attributes[9] += Game.player.posX - attributes[9] > 0 ? 2560 : -2560;
                        attributes[10] += Game.player.posY - attributes[10] > 0 ? 2560 : -2560;
                    }

                    int angle = MathUtil.angle(attributes[9] - posX, attributes[10] - posY);
                    Actor sprite1 = null, sprite2 = null;

                    updateBoundsFor(2);

                    if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                        sprite1 = Game.spawnEntity(18, angle, attackBox[0], attackBox[1], layer2, attackBox[0], attackBox[1], false, 0);
                    }

                    updateBoundsFor(1);

                    if (hitBox[1] != 0 || hitBox[3] != 0 || hitBox[0] != 0 || hitBox[2] != 0) {
                        sprite2 = Game.spawnEntity(18, angle, hitBox[0], hitBox[1], layer2, hitBox[0], hitBox[1], false, 0);
                    }

                    if (sprite1 != null) {
                        sprite1.attributes[15] = attributes[9] >> 8;
                        sprite1.attributes[16] = attributes[10] >> 8;
                    }

                    if (sprite2 != null) {
                        // The second projectile's aim X is moved by the horizontal gap between the
                        // two emitters. For example, a target of 25600 with hitBox[0] 5120 and
                        // attackBox[0] 2560 gives (25600 + 2560) >> 8 = 110.
                        sprite2.attributes[15] = (attributes[9] + hitBox[0] - attackBox[0]) >> 8;
                        sprite2.attributes[16] = attributes[10] >> 8;
                    }
                    break;
                }

                case 11: {
                    if (Game.player.state == 4) {
                        velY = 0;
                        velX = 0;
                        state = 12;
                        setFrame(17, -1);
                        break;
                    }

                    if (animator.getTrack() == 19 && animator.isFinished()) {
                        state = 10;

                        break;
                    }

                    int xpos = Game.colorTable[0] + 30720;

                    // This detects crossing xpos in the direction of travel. With velX at 0, only
                    // an exact match stops the actor.
                    if (velX > 0 && posX > xpos || velX < 0 && posX < xpos || velX == 0 && posX == xpos) {
                        // Snapping to xpos keeps an overshoot from carrying into the next state.
                        posX = xpos; // flush
                        velY = 0;
                        velX = 0;

                        setFrame(19, 1);

                        break;
                    }

                    if (Game.isStateResult() || Game.player.getCurrentAction() == 74 || Game.player.getCurrentAction() == 286) {
                        attributes[9] = Game.player.posX;
                        attributes[10] = Game.player.posY + 12800;
                    } else {
                        attributes[9] += Game.player.posX - attributes[9] > 0 ? 2560 : -2560;
                        attributes[10] += Game.player.posY - attributes[10] > 0 ? 2560 : -2560;
                    }

                    int angle = MathUtil.angle(attributes[9] - posX, attributes[10] - posY);
                    Actor sprite1 = null, sprite2 = null;

                    updateBoundsFor(2);

                    if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                        // Moving states pass their own velX to spawnActor, while stationary states
                        // pass 0, and they spawn two layers below layer2.
                        sprite1 = Game.spawnEntity(18, angle, attackBox[0], attackBox[1], layer2 - 2, attackBox[0], attackBox[1], false, velX);
                    }

                    updateBoundsFor(1);

                    if (hitBox[1] != 0 || hitBox[3] != 0 || hitBox[0] != 0 || hitBox[2] != 0) {
                        sprite2 = Game.spawnEntity(18, angle, hitBox[0], hitBox[1], layer2 - 2, hitBox[0], hitBox[1], false, velX);
                    }

                    if (sprite1 != null) {
                        sprite1.attributes[15] = attributes[9] >> 8;
                        sprite1.attributes[16] = attributes[10] >> 8;
                    }

                    if (sprite2 != null) {
                        sprite2.attributes[15] = (attributes[9] + hitBox[0] - attackBox[0]) >> 8;
                        sprite2.attributes[16] = attributes[10] >> 8;
                    }

                    integrateMotion();
                    break;
                }

                case 12: {
                    // State 12 lasts only while the player stays in state 4, then falls back to
                    // state 10.
                    if (Game.player.state != 4) {
                        velY = 0;
                        velX = 0;
                        state = 10;

                        break;
                    }

                    if (animator.getTrack() == 16) {
                        if (animator.isFinished()) {
                            setFrame(17, -1);
                        }
                    }

                    // The actor bounces between the view edges, turning and replaying anim 16 at
                    // each edge.
                    if (velX > 0 && posX > Game.colorTable[2]) {
                        setVisible(true);

                        setFrame(16, 1);
                    } else if (velX < 0 && posX < Game.colorTable[0]) {
                        setVisible(false);

                        setFrame(16, 1);
                    }

                    // The speed is rewritten every frame from the facing, so the direction follows
                    // setVisible above.
                    velX = isLeftFacing() ? -2560 : Game.isStateResult() ? 3840 : 2560;

                    integrateMotion();
                    break;
                }

                case 13: {
                    if (animator.getTrack() == 20) {
                        if (!animator.isFinished()) {
                            break;
                        }

                        setFrame(18, -1);

                        // Each sweep locks the aim height to the player's Y at the moment the
                        // sweep starts.
                        velX = isLeftFacing() ? -2560 : 2560;
                        attributes[10] = Game.player.posY;
                    }

                    if (velX > 0 && posX > Game.colorTable[2]) {
                        setVisible(true);

                        velX = 0;

                        setFrame(20, 1);

                        attributes[9] = Game.colorTable[2];
                    } else if (velX == 0 || (velX < 0 && posX < Game.colorTable[0])) {
                        setVisible(false);

                        velX = 0;

                        setFrame(20, 1);

                        attributes[9] = Game.colorTable[0];
                    }

                    // The aim X advances with the actor, so shots stay level with the sweep.
                    attributes[9] += velX;

                    int angle = MathUtil.angle(attributes[9] - posX, attributes[10] - posY);
                    Actor sprite1 = null, sprite2 = null;

                    updateBoundsFor(2);

                    if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                        sprite1 = Game.spawnEntity(18, angle, attackBox[0], attackBox[1], layer2 - 2, attackBox[0], attackBox[1], false, velX);
                    }

                    updateBoundsFor(1);

                    if (hitBox[1] != 0 || hitBox[3] != 0 || hitBox[0] != 0 || hitBox[2] != 0) {
                        sprite2 = Game.spawnEntity(18, angle, hitBox[0], hitBox[1], layer2 - 2, hitBox[0], hitBox[1], false, velX);
                    }

                    if (sprite1 != null) {
                        sprite1.attributes[15] = attributes[9] >> 8;
                        sprite1.attributes[16] = attributes[10] >> 8;
                    }

                    if (sprite2 != null) {
                        sprite2.attributes[15] = (attributes[9] + hitBox[0] - attackBox[0]) >> 8;
                        sprite2.attributes[16] = attributes[10] >> 8;
                    }

                    integrateMotion();
                    break;
                }

                case 14: {
                    // Creeps at 768 until the actor is 120 units left of the view, then speeds up
                    // to 3584.
                    if (posX < Game.colorTable[0] - 30720) {
                        velX = 3584;

                        animator.startTrack(18, -1);

                        // Player Y is captured once here. State 15 keeps aiming at that height
                        // rather than following the player.
                        bonusCounter = Game.player.posY;
                        Game.spawnPuff(Game.colorTable[0] + 30720, bonusCounter, 5, 113);

                        state = 15;
                    } else {
                        velX = 768;
                    }

                    integrateMotion();
                    break;
                }

                case 15: {
                    // Aim stays 100 units ahead of the actor at the stored height.
                    attributes[9] = posX + 25600;
                    attributes[10] = bonusCounter;

                    int angle = MathUtil.angle(attributes[9] - posX, attributes[10] - posY);
                    Actor sprite1 = null, sprite2 = null;

                    updateBoundsFor(2);

                    if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                        sprite1 = Game.spawnEntity(18, angle, attackBox[0], attackBox[1], layer2 - 2, attackBox[0], attackBox[1], false, velX);
                    }

                    updateBoundsFor(1);

                    if (hitBox[1] != 0 || hitBox[3] != 0 || hitBox[0] != 0 || hitBox[2] != 0) {
                        sprite2 = Game.spawnEntity(18, angle, hitBox[0], hitBox[1], layer2 - 2, hitBox[0], hitBox[1], false, velX);
                    }

                    if (sprite1 != null) {
                        sprite1.attributes[15] = attributes[9] >> 8;
                        sprite1.attributes[16] = attributes[10] >> 8;
                    }

                    if (sprite2 != null) {
                        sprite2.attributes[15] = (attributes[9] + hitBox[0] - attackBox[0]) >> 8;
                        sprite2.attributes[16] = attributes[10] >> 8;
                    }

                    // 16640 is 65 units past the right view edge. From there the actor leaves for
                    // state 17 and the next phase begins.
                    if (posX > Game.colorTable[2] + 16640) {
                        velX = 768;

                        animator.startTrack(4, 1);

                        state = 17;

                        beginNextPhase();
                    }

                    integrateMotion();
                    break;
                }

                case 16: {
                    animator.startTrack(17, -1);

                    velX = 2304;

                    integrateMotion();
                    break;
                }

                case 17: {
                    if (animator.isFinished()) {
                        setFrame(5, 1);
                    }

                    // Once at the left view edge, the actor switches to state 16, which resets the
                    // animation and runs right every frame.
                    if (posX <= Game.colorTable[0]) {
                        state = 16;
                    }

                    integrateMotion();
                    break;
                }

                case 18: {
                    attributes[11]--;

                    // After 50 frames of firing the actor rests in state 20, which hands back with
                    // a cooldown of 10.
                    if (attributes[11] <= 0) {
                        animator.startTrack(5, -1);

                        state = 20;
                        attributes[11] = 50;
                    }

                    if (animator.getTrack() == 16 && animator.isFinished() && posX < Game.player.posX) {
                        state = 21;

                        animator.startTrack(17, -1);

                        velX = isLeftFacing() ? -2560 : 2560;

                        break;
                    }

                    if (MathUtil.abs(posX - Game.player.posX) > 30720) {
                        setFrame(16, 1);

                        break;
                    }

                    velY = 0;
                    velX = 0;

                    setFrame(7, -1);

                    // Unlike states 10 and 22, the first shot here aims straight at the player.
                    // The waypoint ID is only marked as used.
                    if (attributes[5] != -1) {
                        attributes[9] = Game.player.posX;
                        attributes[10] = Game.player.posY;

                        attributes[5] = -1;
                    } else {
                        attributes[9] += Game.player.posX - attributes[9] > 0 ? 2560 : -2560;
                        attributes[10] += Game.player.posY - attributes[10] > 0 ? 2560 : -2560;
                    }

                    int angle = MathUtil.angle(attributes[9] - posX, attributes[10] - posY);
                    Actor sprite1 = null, sprite2 = null;

                    updateBoundsFor(2);

                    if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                        sprite1 = Game.spawnEntity(18, angle, attackBox[0], attackBox[1], layer2, attackBox[0], attackBox[1], false, 0);
                    }

                    updateBoundsFor(1);

                    if (hitBox[1] != 0 || hitBox[3] != 0 || hitBox[0] != 0 || hitBox[2] != 0) {
                        sprite2 = Game.spawnEntity(18, angle, hitBox[0], hitBox[1], layer2, hitBox[0], hitBox[1], false, 0);
                    }

                    if (sprite1 != null) {
                        sprite1.attributes[15] = attributes[9] >> 8;
                        sprite1.attributes[16] = attributes[10] >> 8;
                    }

                    if (sprite2 != null) {
                        sprite2.attributes[15] = (attributes[9] + hitBox[0] - attackBox[0]) >> 8;
                        sprite2.attributes[16] = attributes[10] >> 8;
                    }
                    break;
                }

                case 19: {
                    if (Game.player.state == 4) {
                        velY = 0;
                        velX = 0;
                        state = 12;
                        setFrame(17, -1);
                        break;
                    }

                    if (animator.getTrack() == 19 && animator.isFinished()) {
                        state = 18;

                        break;
                    }

                    int xpos = Game.colorTable[0] + 30720;

                    if (velX > 0 && posX > xpos || velX < 0 && posX < xpos || velX == 0 && posX == xpos) {
                        posX = xpos; // flush
                        velY = 0;
                        velX = 0;

                        setFrame(19, 1);

                        break;
                    }

                    attributes[9] += Game.player.posX - attributes[9] > 0 ? 2560 : -2560;
                    attributes[10] += Game.player.posY - attributes[10] > 0 ? 2560 : -2560;
                    // The height is pinned every frame to 60 units below the view top.
                    posY = Game.colorTable[1] + 15360;

                    integrateMotion();
                    break;
                }

                case 20: {
                    if (animator.getTrack() != 16) {
                        animator.startTrack(5, -1);
                    }

                    attributes[11]--;

                    if (attributes[11] <= 0) {
                        state = 18;
                        attributes[11] = 10;
                    }

                    if (animator.getTrack() == 16 && animator.isFinished() && posX < Game.player.posX) {
                        state = 21;

                        animator.startTrack(17, -1);

                        velX = isLeftFacing() ? -2560 : 2560;

                        break;
                    }

                    if (MathUtil.abs(posX - Game.player.posX) > 30720) {
                        setFrame(16, 1);

                        break;
                    }
                    break;
                }

                case 21: {
                    attributes[9] += Game.player.posX - attributes[9] > 0 ? 2560 : -2560;
                    attributes[10] += Game.player.posY - attributes[10] > 0 ? 2560 : -2560;

                    if (animator.isFinished()) {
                        setFrame(0, 1);
                    }

                    // Runs at 2560 to the next waypoint, then returns to firing in state 18.
                    if (waypoint != null && moveToward(waypoint.posX, waypoint.posY, 2560)) {
                        state = 18;
                        waypoint = findUnitById(waypoint.nextIndex);
                    }
                    break;
                }

                case 22: {
                    if (Game.player.state == 4) {
                        velY = 0;
                        velX = 0;
                        state = 12;
                        animator.startTrack(16, 1);
                        break;
                    }

                    attributes[11]--;
                    if (attributes[11] <= 0) {
                        state = 10;

                        attributes[11] = 20;
                    }

                    if (animator.getTrack() == 16 && animator.isFinished()) {
                        state = 11;

                        animator.startTrack(18, -1);

                        velX = isLeftFacing() ? -2560 : Game.isStateResult() ? 3840 : 2560;

                        break;
                    }

                    if (MathUtil.abs(posX - Game.player.posX) > 30720) {
                        if (posX > Game.player.posX) {
                            setVisible(true);
                        } else {
                            setVisible(false);
                        }

                        setFrame(16, 1);

                        break;
                    }

                    velY = 0;
                    velX = 0;

                    // Rest mirrors state 10 but only updates the aim point and fires nothing.
                    setFrame(5, -1);

                    if (attributes[5] != -1) {
                        SpawnPoint point = findUnitById(attributes[5]);

                        attributes[9] = point.posX;
                        attributes[10] = point.posY;

                        attributes[5] = -1;
                    } else if (Game.player.getCurrentAction() == 74 || Game.player.getCurrentAction() == 286) {
                        attributes[9] = Game.player.posX;
                        attributes[10] = Game.player.posY + 12800;
                    } else {
                        attributes[9] += Game.player.posX - attributes[9] > 0 ? 2560 : -2560;
                        attributes[10] += Game.player.posY - attributes[10] > 0 ? 2560 : -2560;
                    }
                    break;
                }
            }
        }
    }


    private void tick() {
        if (Game.scriptedMode && !isPlayerControlled()) {
            if (hitCount <= 0) {
                hitCount = 0;
                mode = 0;
                targetTileY = 0;
                return;
            }
            // mode and targetTileY are shifted left by 8 to match posX/posY, which carry 8
            // fraction bits.
            int angle = MathUtil.angle((mode << 8) - posX, (targetTileY << 8) - posY);
            updateBoundsFor(0);
            updateBoundsFor(2);
            if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                Game.spawnEntity(5, angle, attackBox[0], attackBox[1], layer2, attackBox[0], attackBox[1], false, 0);
            }
            updateBoundsFor(1);
            if (hitBox[1] != 0 || hitBox[3] != 0 || hitBox[0] != 0 || hitBox[2] != 0) {
                Game.spawnEntity(5, angle, hitBox[0], hitBox[1], layer2, hitBox[0], hitBox[1], false, 0);
            }
            hitCount--;
            return;
        }
        updateBoundsFor(0);
        int index = 0;
        // The scan stops at the first null slot, so actors after a gap in Game.entityPool are never
        // checked for hits.
        while (index < Game.bulletCount) {
            if (Game.entityPool[index] == null) {
                return;
            }
            // Only projectile types 0, 29, 11, 2 and 27 hurt this actor. Setting state 2 below
            // spends the projectile, so it hits once.
            if ((Game.entityPool[index].attributes[0] == 0 ||
                    Game.entityPool[index].attributes[0] == 29 ||
                    Game.entityPool[index].attributes[0] == 11 ||
                    Game.entityPool[index].attributes[0] == 2 ||
                    Game.entityPool[index].attributes[0] == 27) &&
                    Game.entityPool[index].state != 2 && Game.entityHitsRect(Game.entityPool[index], boundsBox)) {
                int type = Game.entityPool[index].attributes[0];
                // With attributes[4] == 1 the projectile is still spent but does no damage, and
                // attributes[17] is left unchanged.
                if (attributes[4] != 1) {
                    onHit(this, getDamage(type), 1, Game.entityPool[index].attributes[3], Game.entityPool[index].attributes[4]);
                }
                Game.entityPool[index].state = 2;
                if (attributes[4] != 1) {
                    Game.entityPool[index].attributes[17] = 2;
                }
            }
            index++;
        }
        // attributes[11]이 남아있는 동안 actionIndex를 번갈아 바꿔 깜빡이게 함
        if (this.attributes[11] > 0) {
            if (this.attributes[11] % 2 == 0) {
                this.actionIndex = 1;
            } else {
                this.actionIndex = 0;
            }
            this.attributes[11]--;
        } else {
            this.actionIndex = 0;
            this.attributes[11] = 0;
        }
        switch (this.state) {
            case 0:
                this.velX = 0;
                this.velY = 0;
                setFrame(this.attributes[0], 1);
                if (this.attributes[5] > 0) {
                    this.waypoint = findUnitById(this.attributes[5]);
                    this.state = 3;
                    return;
                }
                return;
            case 3:
                // fireCooldown is static, so every actor in state 3 decrements it and they all
                // share one burst cycle. With one actor it fires on each tick from 0 down to -15
                // (16 ticks), then resets to 15 and waits 15 ticks.
                fireCooldown--;
                if (fireCooldown <= 0) {
                    if (this.attributes[0] == 4) {
                        setFrame(5, -1);
                    } else {
                        setFrame(1, -1);
                    }
                    if (fireCooldown <= -15) {
                        fireCooldown = 15;
                    }
                    // The first firing tick only picks the player as target. Shots start on the
                    // following tick.
                    if (this.target3 == null) {
                        aiMode = 2;
                        this.target3 = Game.player;
                    } else {
                        updateBoundsFor(0);
                        updateBoundsFor(2);
                        if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                            // The aim point is shifted horizontally by Engine.random(10, 24),
                            // converted to position units.
                            Game.spawnEntity(5, MathUtil.angle(this.target3.posX + (MathUtil.random(10, 24) << 8) - this.posX, this.target3.posY - this.posY),
                                    attackBox[0], attackBox[1], this.layer2, this.posX, this.posY, false, 0);
                        }
                    }
                } else if (this.attributes[0] == 4) {
                    setFrame(4, -1);
                } else {
                    setFrame(0, -1);
                }
                // maxHeight is static and shared. A waypoint speed of 0 keeps whatever speed the
                // last actor set.
                if (this.waypoint != null && this.waypoint.speed != 0) {
                    maxHeight = this.waypoint.speed << 8;
                }
                // On arrival the actor pauses 15 ticks (attributes[9]) and fires in bursts of 6
                // ticks on, 6 ticks off (attributes[6] and [7]). A type 9 waypoint sends it to
                // state 11 instead.
                if (this.waypoint != null && moveToward(this.waypoint.posX, this.waypoint.posY, maxHeight)) {
                    this.attributes[9] = 15;
                    this.velX = 0;
                    this.velY = 0;
                    this.attributes[6] = 6;
                    this.attributes[7] = 6;
                    if (this.waypoint.kind == 9) {
                        this.state = 11;
                    } else {
                        this.state = 4;
                    }
                    // The next waypoint is fetched on arrival, before the pause. If there is none,
                    // the actor is removed at once, even when it has just entered state 11.
                    this.waypoint = findUnitById(this.waypoint.nextIndex);
                    if (this.waypoint == null) {
                        markRemoved();
                        return;
                    }
                    return;
                }
                return;
            case 4:
                if (this.attributes[6] > 0) {
                    this.attributes[6]--;
                    if (this.attributes[0] == 4) {
                        setFrame(5, -1);
                    } else {
                        setFrame(1, -1);
                    }
                    if (this.target3 == null) {
                        aiMode = 2;
                        this.target3 = Game.player;
                    } else {
                        updateBoundsFor(0);
                        updateBoundsFor(2);
                        if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                            Game.spawnEntity(5, MathUtil.angle(this.target3.posX + (MathUtil.random(10, 24) << 8) - this.posX, this.target3.posY - this.posY),
                                    attackBox[0], attackBox[1], this.layer2, this.posX, this.posY, false, 0);
                        }
                    }
                } else if (this.attributes[7] > 0) {
                    this.attributes[7]--;
                } else {
                    this.attributes[6] = 6;
                    this.attributes[7] = 6;
                }
                if (this.attributes[9] > 0) {
                    this.attributes[9]--;
                    return;
                } else {
                    // Leaving the pause resets the shared cooldown to 15, which delays every other
                    // actor in state 3 as well.
                    fireCooldown = 15;
                    this.state = 3;
                    return;
                }
            case 7:
                // The actor leaves the hit reaction when the animation ends or no action is
                // pending. Health in attributes[2] at 0 or below leads to state 9.
                if (this.animator.isFinished() || this.lastStatus == -1) {
                    if (this.attributes[2] <= 0) {
                        this.state = 9;
                        return;
                    } else {
                        this.state = 3;
                        return;
                    }
                }
                return;
            case 9:
                if (this.animator.isFinished()) {
                    // With attributes[4] == 1, action 11 is requested again every tick. Type 4 is
                    // removed, and other types stay on their last frame.
                    if (this.attributes[4] == 1) {
                        setFrame(11, -1);
                        return;
                    } else if (this.attributes[0] == 4) {
                        markRemoved();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 10:
                // baseSpeed is a static countdown shared by all actors in states 10 and 12. It is
                // restarted at 50.
                baseSpeed--;
                if (this.attributes[10] == 0 && baseSpeed <= 0) {
                    setFrame(9, -1);
                } else {
                    setFrame(8, -1);
                }
                // Once the countdown runs out, this waits until slot 2 of the current frame
                // defines an attack box before it acts.
                if (baseSpeed <= 0) {
                    updateBoundsFor(2);
                    if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                        Game.playShortSound(16);
                        if (this.attributes[10] == 0) {
                            // The + binds before <<, so this is (screenX + offset) << 8. Screen
                            // pixels become position units with 8 fraction bits.
                            int spawnX = ((Actor) Game.player).screenX + MediaEngine.getLayerX(1) << 8;
                            int spawnY = ((Actor) Game.player).drawY + MediaEngine.getLayerY(1) << 8;
                            // attributes[10] makes sure the spawn and its effect happen only once
                            // per actor.
                            if (this.attributes[10] == 0) {
                                Actor spawned = Game.spawnPuff(spawnX, spawnY, 7, 22);
                                spawned.flags = spawned.flags | 4;
                                spawned.attributes[2] = 15;
                                spawned.layer2 = 10;
                                spawned.velX = 0;
                                spawned.velY = 0;
                                spawned.owner2Ref = this;
                                this.attributes[10] = 1;
                                Actor effect = Game.spawnPuff(this.attackBox[0], this.attackBox[1], 4, 39);
                                effect.layer2 = this.layer2 + 1;
                                effect.flags = 12;
                                effect.velX = 0;
                                // -5120 is -20 << 8, so the effect rises 20 units per tick.
                                effect.velY = -5120;
                                effect.owner2Ref = this;
                            }
                        }
                        baseSpeed = 50;
                        this.state = 12;
                        return;
                    }
                    return;
                }
                return;
            case 11:
                // 768 is 3 << 8, so the actor moves 3 units per tick. 30720 is 120 << 8, so it
                // turns around 120 units beyond the view edge.
                this.velX = isLeftFacing() ? -768 : 768;
                setFrame(8, -1);
                if (this.velX > 0 && this.posX > Game.colorTable[2] + 30720) {
                    setVisible(true);
                    this.velX = 0;
                } else if (this.velX == 0 || (this.velX < 0 && this.posX < Game.colorTable[0] - 30720)) {
                    setVisible(false);
                    this.velX = 0;
                }
                // 12800 is 50 << 8. Once the actor is 50 units inside the view in its direction of
                // travel, it switches to state 10.
                if (this.velX > 0 && this.posX >= Game.colorTable[0] + 12800) {
                    baseSpeed = 50;
                    this.state = 10;
                }
                if (this.velX < 0 && this.posX <= Game.colorTable[2] - 12800) {
                    baseSpeed = 50;
                    this.state = 10;
                }
                integrateMotion();
                return;
            case 12:
                // enabled2 is static, so after it is cleared only the first actor to reach this
                // point releases its linked actors. The actor in attributes[13] is tried only when
                // the first one is absent or harmless.
                if (!enabled2) {
                    enabled2 = true;
                    if (this.attributes[12] != -1 || this.attributes[13] != -1) {
                        Actor first = null;
                        if (this.attributes[12] != -1) {
                            first = Game.findEntityAt(this.attributes[12]);
                        }
                        if (!isHarmless(first)) {
                            first.clearFlags();
                        } else if (this.attributes[13] != -1) {
                            Actor second = Game.findEntityAt(this.attributes[13]);
                            if (!isHarmless(second)) {
                                second.clearFlags();
                            }
                        }
                    }
                }
                this.velX = isLeftFacing() ? -768 : 768;
                setFrame(8, -1);
                if (this.velX > 0 && this.posX > Game.colorTable[2] + 30720) {
                    this.state = 11;
                    setVisible(true);
                    this.velX = 0;
                } else if (this.velX == 0 || (this.velX < 0 && this.posX < Game.colorTable[0] - 30720)) {
                    setVisible(false);
                    this.velX = 0;
                    this.state = 11;
                }
                // While the player is in state 85, the countdown is held.
                if (Game.player.state != 85) {
                    baseSpeed--;
                }
                if (baseSpeed <= 0) {
                    integrateMotion();
                    return;
                }
                return;
            case 13:
                // The actor is parked 120 units beyond the edge it faces away from, so that it
                // walks into view. It stays there until enabled2 is set.
                if (isLeftFacing()) {
                    this.posX = Game.colorTable[2] + 30720;
                } else {
                    this.posX = Game.colorTable[0] - 30720;
                }
                if (enabled2) {
                    this.state = 11;
                    return;
                }
                return;
            default:
                return;
        }
    }

    final void setState(int newState) {
        // Setting the same state again changes nothing.
        if (this.state == newState) {
            return;
        }
        this.state = newState;
    }

    static boolean isPlayerAttached() {
        return playerAttached;
    }

    final void kill() {
        // Action 216 is skipped if the animation is already 221. The camera mode (10, on
        // Game.enemy) does not change in scripted mode with gameMode 2.
        Game.player.state = 60;
        if (getCurrentAction() != 221) {
            Game.player.setFrame(216, 1);
        }
        if (!(Game.scriptedMode && Game.gameMode == 2)) {
            Game.setScreenMode(10);
        }
        Game.enemy.setFrame(1, -1);
    }

    private void act() {
        // The attached player copies the position before this tick's movement, so it trails by one
        // tick.
        if (playerAttached) {
            Game.player.posX = this.posX;
            Game.player.posY = this.posY;
        }
        switch (this.state) {
            case 0:
                setFrame(0, -1);
                break;
            case 2:
                Game.playShortSound(25);
                if (getCurrentAction() != 4) {
                    setFrame(1, -1);
                }
                // attributes[7] holds the first waypoint id, and -1 means no path.
                if (this.attributes[7] != -1) {
                    if (this.waypoint == null) {
                        this.waypoint = findUnitById(this.attributes[7]);
                    }
                    if (this.waypoint == null) {
                        setState(1);
                        setFrame(0, -1);
                        return;
                    } else {
                        if (this.waypoint.speed > 0) {
                            // flags2 is a shared static speed. It is reset to 0 at the end of a
                            // path, and a waypoint speed of 0 keeps the previous value.
                            flags2 = this.waypoint.speed << 8;
                        }
                        faceToward(this.waypoint.posX, this.waypoint.posY);
                        if (moveAlongPath(this.waypoint.posX, this.waypoint.posY, flags2)) {
                            if (this.waypoint.nextIndex == -1) {
                                setState(1);
                                flags2 = 0;
                                if (getCurrentAction() != 4) {
                                    setFrame(0, -1);
                                }
                                return;
                            } else {
                                this.waypoint = findUnitById(this.waypoint.nextIndex);
                                break;
                            }
                        }
                    }
                } else {
                    setState(1);
                    setFrame(0, -1);
                    break;
                }
                break;
            case 3:
                Game.updateScene();
                break;
            case 5:
                // The sound plays on the middle frame of action 2. With 10 frames that is frame 5,
                // and it repeats for every tick spent on that frame.
                if (this.animator.getTrack() == 2 && this.animator.getPosition() == this.animator.getSequence().getTileId(this.animator.getTrack()) >> 1) {
                    Game.playShortSound(24);
                }
                if (this.animator.isFinished()) {
                    Game.targetX = Game.enemy.attributes[21];
                    Game.targetY = Game.enemy.attributes[22];
                    Game.player.lockedTarget = 2;
                    setState(2);
                    break;
                }
                break;
            case 6:
                if (this.animator.isFinished()) {
                    setState(3);
                    setFrame(4, -1);
                    break;
                }
                break;
        }
        // auxSprite is advanced in every state, so it must be set before act runs.
        this.auxSprite.advance(MathUtil.frameTime);
    }

    private void checkHits() {
        // An actor with attributes[3] at 0 or below never checks for hits.
        if (this.attributes[3] <= 0) {
            return;
        }
        int index = 0;
        while (true) {
            int i = index;
            if (i < Game.bulletCount) {
                if (Game.entityPool[i] == null) {
                    return;
                }
                // Only spent projectiles with attributes[17] == 3 count here. Resetting it to 0
                // lets each one hit only once.
                if (Game.entityPool[i].state == 2 && Game.entityPool[i].attributes[17] == 3 && Game.entityHitsRect(Game.entityPool[i], this.bounds)) {
                    int type = Game.entityPool[i].attributes[0];
                    Game.entityPool[i].attributes[17] = 0;
                    onHit(this, getDamage(type), 1, Game.entityPool[i].attributes[3], Game.entityPool[i].attributes[4]);
                }
                index = i + 1;
            } else {
                return;
            }
        }
    }

    private void updateBehavior2() {
        updateBoundsFor(0);
        int category = Game.typeCategory[this.attributes[0]];
        int action = this.animator.getTrack();
        boolean hit = false;
        // Action 83 is consumed by the first colliding projectile of the listed types. That
        // projectile is marked spent, and this actor is removed.
        if (category == 4 && action == 83) {
            int index = 0;
            while (true) {
                int i2 = index;
                if (i2 < Game.bulletCount) {
                    if (Game.entityPool[i2] == null || Game.entityPool[i2].state == 2 ||
                            !(Game.entityPool[i2].attributes[0] == 0 || Game.entityPool[i2].attributes[0] == 29 ||
                                    Game.entityPool[i2].attributes[0] == 27 || Game.entityPool[i2].attributes[0] == 26 || Game.entityPool[i2].attributes[0] == 2 ||
                                    Game.entityPool[i2].attributes[0] == 11 || Game.entityPool[i2].attributes[0] == 20) ||
                            !Game.entityHitsRect(Game.entityPool[i2], this.boundsBox)) {
                        index = i2 + 1;
                    } else {
                        Game.entityPool[i2].state = 2;
                        switch (category) {
                            case 4:
                                switch (action) {
                                    case 83:
                                        Game.queueSceneCueMode(this.posX, this.posY, -1, false, false, false, 3);
                                        markRemoved();
                                        break;
                                }
                        }
                        hit = true;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        if (!hit) {
            switch (Game.typeCategory[this.attributes[0]]) {
                case 4:
                    switch (this.animator.getTrack()) {
                        case 5:
                        case 6:
                        case 130:
                            updateBoundsFor(0);
                            int scan = 0;
                            while (true) {
                                int i3 = scan;
                                if (i3 < Game.bulletCount) {
                                    if (Game.entityPool[i3] == null || Game.entityPool[i3].attributes[0] != 15 || !Game.rectIntersects(Game.entityPool[i3].bounds, this.bounds) || (this.flags & 16) == 0) {
                                        scan = i3 + 1;
                                    } else {
                                        // -17 is ~16, so this clears flag 16 when the actor
                                        // overlaps a type 15 actor.
                                        this.flags &= -17;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            // Nearby actors are notified only while flag 16 is clear and the
                            // action is not 130.
                            if (this.animator.getTrack() != 130 && (this.flags & 16) == 0) {
                                notifyNearby(5, 1, true);
                                return;
                            }
                            return;
                        case 56:
                        case 57:
                            // The current animation is restarted once when no action is pending.
                            if (this.lastStatus == -1) {
                                setFrame(getCurrentAction(), 1);
                            }
                            if (this.animator.isFinished()) {
                                // attributes[4] holds a linked actor id. It is released once and
                                // then set to -1.
                                if (this.attributes[4] > 0) {
                                    Actor linked = Game.findEntityAt(this.attributes[4]);
                                    if (linked != null) {
                                        linked.clearFlags();
                                        this.attributes[4] = -1;
                                    }
                                }
                                setFrame(1, 1);
                                return;
                            }
                            return;
                        case 63:
                            if (spawnLinked(70, this.posX, this.posY)) {
                                setLeaderFlagsOn();
                                this.leader.layer2 = 1;
                            }
                            if (this.animator.isFinished()) {
                                setLeaderFlagsOff();
                                Game.queueSceneCueMode(this.posX, this.posY, -1, false, true, false, 2);
                                this.animator.startTrack(66, -1);
                            }
                            this.screenX = Game.toScreenX(this.posX);
                            this.drawY = Game.toScreenY(this.posY);
                            return;
                        case 65:
                            this.layer2 = -4;
                            this.screenX = Game.toScreenX(this.posX);
                            this.drawY = Game.toScreenY(this.posY);
                            return;
                        case 66:
                            this.layer2 = -4;
                            this.screenX = Game.toScreenX(this.posX);
                            this.drawY = Game.toScreenY(this.posY);
                            return;
                        case 68:
                        case 86:
                        case 87:
                            if (this.animator.getTrack() == 86) {
                                int zone = 0;
                                while (true) {
                                    int i4 = zone;
                                    if (i4 >= Game.zoneCount) {
                                        break;
                                    } else if (Game.rectIntersects(Game.colorTable, Game.zones[i4]) && this.posY > Game.zones[i4][3] - 10240) {
                                        markRemoved();
                                        Game.remaining--;
                                        break;
                                    } else {
                                        zone = i4 + 1;
                                    }
                                }
                            }
                            // 320 is the screen height. The actor is dropped once it is drawn
                            // below it, allowing for one more tick of fall.
                            if (this.drawY > 320 + (this.velY >> 8)) {
                                markRemoved();
                                Game.remaining--;
                                return;
                            }
                            // posX subtracts velX, so a positive velX moves this actor left.
                            this.posX -= this.velX;
                            this.posY += this.velY;
                            return;
                        case 83:
                            updateBoundsFor(0);
                            // A box whose left and right edges are equal is empty, so no hit is
                            // tested.
                            if (this.boundsBox[0] != this.boundsBox[2]) {
                                if (Game.rectIntersects(this.boundsBox, Game.player.hitBox) || (Game.enemy != null && Game.rectIntersects(this.boundsBox, Game.enemy.hitBox))) {
                                    Game.queueSceneCueMode(this.posX, this.posY, -1, false, false, false, 3);
                                    markRemoved();
                                    return;
                                }
                                return;
                            }
                            return;
                        case 131:
                            if (this.animator.isFinished()) {
                                Game.queueSceneCueMode(this.posX, this.posY, -1, false, true, false, 1);
                                this.animator.startTrack(66, -1);
                            }
                            this.screenX = Game.toScreenX(this.posX);
                            this.drawY = Game.toScreenY(this.posY);
                            return;
                        default:
                            return;
                    }
                case 29:
                    if (this.animator.getTrack() < 20 || this.animator.getTrack() > 23) {
                        return;
                    }
                    return;
                case 44:
                    switch (this.animator.getTrack()) {
                        case 0:
                        case 4:
                        case 8:
                            notifyNearby(70, 2, true);
                            // Category 44 actors are removed as soon as their animation ends.
                            if (this.animator.isFinished()) {
                                markRemoved();
                                return;
                            }
                            return;
                        case 1:
                            this.velX = 0;
                            this.velY = 0;
                            notifyNearby(70, 2, false);
                            if (this.animator.isFinished()) {
                                markRemoved();
                                return;
                            }
                            return;
                        case 2:
                        default:
                            return;
                        case 3:
                        case 5:
                            notifyNearby(70, 2, true);
                            if (this.animator.isFinished()) {
                                markRemoved();
                                return;
                            }
                            return;
                        case 6:
                            if (this.animator.isFinished()) {
                                markRemoved();
                                return;
                            }
                            return;
                        case 7:
                            notifyNearby(70, 2, true);
                            if (this.animator.isFinished()) {
                                markRemoved();
                                return;
                            }
                            return;
                        case 9:
                            notifyNearby(70, 3, true);
                            if (this.animator.isFinished()) {
                                markRemoved();
                                return;
                            }
                            return;
                    }
                default:
                    return;
            }
        }
    }

    public static void drawBar(Graphics graphics, int value, int max, int screenX, int screenY) {
        if (value > max) {
            value = max;
        }
        Game.sprites[13].drawFrame(graphics, 47, screenX, screenY, 0);
        // The bar is 48 pixels wide, starting 24 pixels left of screenX. For example, 30 of 60
        // draws 24 pixels. max must be positive, since 0 throws ArithmeticException.
        MathUtil.setClip(screenX - 24, screenY - 1, (value * 48) / max, 3);
        Game.sprites[13].drawFrame(graphics, 48, screenX, screenY, 0);
        // The clip is restored to the full 240 by 320 screen.
        MathUtil.setClip(0, 0, 240, 320);
    }

    static int getDamage(int i) {
        // The multiplier is 2 when Engine.random(0, 100) exceeds 70, and 1 otherwise.
        int i2 = MathUtil.random(0, 100) > 70 ? 2 : 1;
        switch (i) {
            case 0:
            case 11:
            case 26:
            case 29:
                if (aggressive) {
                    return 250;
                }
                // Damage uses entry 1 of the current weapon's 7-entry row in Player.weaponData.
                // Type 29 always triples it, and the others multiply it by the random factor.
                return i == 29 ? Player.weaponData[(Game.player.mode * 7) + 1] * 3 : Player.weaponData[(Game.player.mode * 7) + 1] * i2;
            case 1:
            case 25:
                return 10;
            case 2:
            case 27:
                aggressive = false;
                // This gives 100, or 200 on a doubled roll. It also clears aggressive as a side
                // effect.
                return (i2 * 50) << 1;
            case 3:
                if (aggressive) {
                    return 0;
                }
                return Game.player.isSpecialAnim() ? 8 : 15;
            case 4:
            case 6:
            case 7:
            case 9:
            case 12:
            case 21:
            case 22:
            default:
                return 0;
            case 5:
                return 10;
            case 8:
                return 5;
            case 10:
                return 20;
            case 13:
                return 50;
            case 14:
                return 12;
            case 15:
                aggressive = false;
                return 50;
            case 16:
                return 50;
            case 17:
                return 30;
            case 18:
                // Difficulty 0, 1 and 2 give 3, 4 and 5. Any other value also gives 5.
                if (Game.difficulty == 0) {
                    return 3;
                }
                if (Game.difficulty == 1) {
                    return 4;
                }
                if (Game.difficulty == 2) {
                    return 5;
                }
                return 5;
            case 19:
                return 3;
            case 20:
                return 5;
        }
    }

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
        // On the boss level (Game.isStatePaused), type 0 actors ignore hits entirely.
        if (Game.isStatePaused() && actor.type == 0) {
            return;
        }
        // Type 1 records the hit kind in attributes[47] before any other handling, including the
        // player path.
        if (actor.type == 1) {
            actor.attributes[47] = i2;
        }
        if (actor == Game.player) {
            Game.player.takeDamage(this, i, i2);
        } else if (actor.type == 1 || actor.type == 21) {
            // For types 1 and 21, kinds 2 and 3 take no health; at most they switch the action to
            // 24.
            if (i2 == 2 || i2 == 3) {
                if (!(actor.state == 12 || actor.state == 46 || actor.state == 34 || actor.state == 35 || actor.getCurrentAction() == 220 || actor.hasSpecialFlag())) {
                    boolean z = true;
                    // The hit always lands when attributes[52] > 0 and attributes[53] == 1.
                    // Otherwise an active player block cancels it, unless the player's target
                    // exists and its attributes[53] is not 1. Game.alwaysHit() overrides the
                    // cancel.
                    if (actor.attributes[52] <= 0 || actor.attributes[53] != 1) {
                        z = (Game.player.frameTimer > 0 && (Game.player.target == null || Game.player.target.attributes[53] == 1)) ? false : z;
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
                        actor.integrateMotion();
                        // Knockback is cancelled when the pushed position leaves walkable ground or the play area.
                        if (!isWalkableType(actor.getCenterTile()) || !Game.rectContains(actor.boundsBox, Game.playArea)) {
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
                        actor.setFrame(93, 1);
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
                    reactionFrame = (Game.viewX + 120) << 8;
                    // The << 8 puts camera pixels on the same 8-bit fixed-point scale as
                    // posX/posY.
                    int i6 = (Game.viewY + 160) << 8;
                    // The bands wrap at 245, so results above 245 and below 10 share animation 76.
                    reactionFrame = MathUtil.angle(actor.posX - reactionFrame, actor.posY - i6);
                    if (reactionFrame > 245 || (reactionFrame >= 0 && reactionFrame < 10)) {
                        actor.setFrame(76, 1);
                    } else if (reactionFrame >= 10 && reactionFrame < 42) {
                        actor.setFrame(77, 1);
                    } else if (reactionFrame >= 42 && reactionFrame < 85) {
                        actor.setFrame(78, 1);
                    } else if (reactionFrame >= 85 && reactionFrame < 117) {
                        actor.setVisible(true);
                        actor.setFrame(77, 1);
                    } else if (reactionFrame >= 117 && reactionFrame < 138) {
                        actor.setVisible(true);
                        actor.setFrame(76, 1);
                    } else if (reactionFrame >= 138 && reactionFrame < 181) {
                        actor.setFrame(79, 1);
                    } else if (reactionFrame >= 160 && reactionFrame < 213) {
                        actor.setFrame(80, 1);
                    } else if (reactionFrame >= 213 && reactionFrame < 245) {
                        actor.setVisible(true);
                        actor.setFrame(79, 1);
                    }
                    actor.state = 16;
                } else {
                    actor.state = 15;
                }
                // Subtypes 0, 5 and 7 always end in state 15 and override state 16 chosen above.
                // Their effect spawns at the hitting actor's position.
                if (actor.attributes[1] == 0 || actor.attributes[1] == 7 || actor.attributes[1] == 5) {
                    Game.queueSceneCueMode(this.posX, this.posY, -1, false, false, false, 3);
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
                switch (actor.getCurrentAction()) {
                    case 0:
                    case 14:
                    case 15:
                    case 16:
                        actor.setFrame(17, -1);
                        break;
                    case 1:
                    case 18:
                    case 19:
                        actor.setFrame(21, -1);
                        break;
                    case 10:
                    case 22:
                    case 23:
                        actor.setFrame(24, -1);
                        break;
                    case 11:
                    case 25:
                    case 26:
                        actor.setFrame(27, -1);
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
                    switch (actor.getCurrentAction()) {
                        case 0:
                        case 14:
                        case 15:
                            actor.setFrame(i7 + 13, -1);
                            break;
                        case 1:
                        case 18:
                        case 19:
                            actor.setFrame(i7 + 17, -1);
                            break;
                        case 10:
                        case 22:
                        case 23:
                            actor.setFrame(i7 + 21, -1);
                            break;
                        case 11:
                        case 25:
                        case 26:
                            actor.setFrame(i7 + 24, -1);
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
                Game.spawnPuff(this.posX, this.posY, 44, 0);
                actor.state = 6;
                Game.player.flags |= 16;
                actor.setFrame(7, 1);
            } else if (actor.attributes[2] <= 500) {
                Game.counters[7] = 1;
                // The variant is checked first so that it is set only once, when health first
                // falls to 500 or below.
                if (actor.animator.sequence.getPaletteIndex() != 1) {
                    actor.animator.sequence.setPaletteIndex(1);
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
                    actor.setFrame(10, 1);
                } else {
                    if (actor.attributes[0] == 4) {
                        actor.setFrame(7, 1);
                    } else {
                        actor.setFrame(3, -1);
                    }
                    Game.spawnPuff(this.posX, this.posY, 44, 0);
                }
                actor.state = 9;
                Game.onEnemyDefeated();
                Game.setShake(3, 3, 8);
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
            if (Game.isStatePaused() && actor.attributes[12] == 0) {
                actor.attributes[12] = 6;
            }
        } else if (actor.type == 8) {
            // Type 8 takes damage only on the boss level (Game.isStatePaused).
            if (!Game.isStatePaused()) {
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
            Game.setShakeTimer();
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
        updateBoundsFor(0);
        if (this.boundsBox[0] != this.boundsBox[2]) {
            for (i3 = 0; i3 < Game.bulletCount; i3++) {
                if (!Game.entityPool[i3].isBlocking()) {
                    if (Game.entityPool[i3].type == 15) {
                        // Subtype 21 actors in these animations only change animation or are
                        // removed. The continue keeps them out of the general damage path below.
                        if (Game.entityPool[i3].attributes[0] == 21 && (Game.entityPool[i3].getCurrentAction() == 22 || Game.entityPool[i3].getCurrentAction() == 10 || Game.entityPool[i3].getCurrentAction() == 13 || Game.entityPool[i3].getCurrentAction() == 28 || Game.entityPool[i3].getCurrentAction() == 36 || Game.entityPool[i3].getCurrentAction() == 0 || Game.entityPool[i3].getCurrentAction() == 1)) {
                            Game.entityPool[i3].updateBoundsFor(0);
                            if (Game.rectIntersects(this.boundsBox, Game.entityPool[i3].boundsBox)) {
                                if (Game.entityPool[i3].getCurrentAction() == 22) {
                                    Game.entityPool[i3].setFrame(23, 1);
                                    Game.entityPool[i3].attributes[2] = 23;
                                } else if (Game.entityPool[i3].getCurrentAction() == 13) {
                                    Game.entityPool[i3].setFrame(14, 1);
                                    Game.entityPool[i3].attributes[2] = 14;
                                } else if (!(Game.entityPool[i3].getCurrentAction() == 28 || Game.entityPool[i3].getCurrentAction() == 36)) {
                                    if (Game.entityPool[i3].getCurrentAction() == 0) {
                                        Game.entityPool[i3].setFrame(2, 1);
                                        Game.entityPool[i3].attributes[2] = 2;
                                    } else if (Game.entityPool[i3].getCurrentAction() == 1) {
                                        Game.entityPool[i3].setFrame(4, 1);
                                        Game.entityPool[i3].attributes[2] = 3;
                                    } else {
                                        Game.entityPool[i3].setFrame(11, 1);
                                        Game.entityPool[i3].attributes[2] = 11;
                                    }
                                } else {
                                    Game.entityPool[i3].markRemoved();
                                }
                            }
                            continue;
                        }
                        if (Game.entityPool[i3].attributes[0] == 13 && Game.entityPool[i3].getCurrentAction() == 25) {
                            Game.entityPool[i3].updateBoundsFor(0);
                            if (Game.rectIntersects(this.boundsBox, Game.entityPool[i3].boundsBox)) {
                                Game.entityPool[i3].setFrame(28, 1);
                                Game.entityPool[i3].attributes[2] = 28;
                                if (Game.entityPool[i3].attributes[5] <= 0) {
                                    // This is a return, not a continue, so the actors after this
                                    // one are not checked and the ambient reset at the end of the
                                    // scan does not run.
                                    return;
                                }
                                Actor linked;
                                // When the linked actor has attributes[2] == 26, its type 1 owner
                                // is updated before the linked actor is removed.
                                if ((linked = Game.findEntityAt(Game.entityPool[i3].attributes[5])) != null) {
                                    if (linked.type == 15 && linked.attributes[2] == 26) {
                                        Actor owner = Game.findEntityAt(linked.attributes[5]);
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
                        if ((Game.entityPool[i3].attributes[0] == 26 && (Game.entityPool[i3].getCurrentAction() == 0 || Game.entityPool[i3].getCurrentAction() == 1 || Game.entityPool[i3].getCurrentAction() == 10 || Game.entityPool[i3].getCurrentAction() == 17 || Game.entityPool[i3].getCurrentAction() == 22 || Game.entityPool[i3].getCurrentAction() == 22 || Game.entityPool[i3].getCurrentAction() == 22 || Game.entityPool[i3].getCurrentAction() == 4 || Game.entityPool[i3].getCurrentAction() == 5)) || (Game.entityPool[i3].attributes[0] == 37 && (Game.entityPool[i3].getCurrentAction() == 0 || Game.entityPool[i3].getCurrentAction() == 5 || Game.entityPool[i3].getCurrentAction() == 12 || Game.entityPool[i3].getCurrentAction() == 14 || Game.entityPool[i3].getCurrentAction() == 16 || Game.entityPool[i3].getCurrentAction() == 19 || Game.entityPool[i3].getCurrentAction() == 22 || Game.entityPool[i3].getCurrentAction() == 25 || Game.entityPool[i3].getCurrentAction() == 28 || Game.entityPool[i3].getCurrentAction() == 32 || Game.entityPool[i3].getCurrentAction() == 36 || Game.entityPool[i3].getCurrentAction() == 35 || Game.entityPool[i3].getCurrentAction() == 39 || Game.entityPool[i3].getCurrentAction() == 43 || Game.entityPool[i3].getCurrentAction() == 46))) {
                            // Subtypes 26 and 37 are tested against bounds rather than boundsBox.
                            if (Game.rectIntersects(this.boundsBox, Game.entityPool[i3].bounds)) {
                                if (Game.entityPool[i3].attributes[0] == 26) {
                                    if (Game.entityPool[i3].attributes[1] == 0) {
                                        // Stages split at thirds of attributes[10]. With 90,
                                        // health below 30 takes the last stage and below 60 the
                                        // middle one; otherwise attributes[2] is unchanged.
                                        if (Game.entityPool[i3].attributes[9] < Game.entityPool[i3].attributes[10] / 3) {
                                            Game.entityPool[i3].attributes[2] = 6;
                                        } else if (Game.entityPool[i3].attributes[9] < (Game.entityPool[i3].attributes[10] << 1) / 3) {
                                            Game.entityPool[i3].attributes[2] = 2;
                                        }
                                    } else if (Game.entityPool[i3].attributes[1] == 1) {
                                        if (Game.entityPool[i3].attributes[9] < Game.entityPool[i3].attributes[10] / 3) {
                                            Game.entityPool[i3].attributes[2] = 7;
                                        } else if (Game.entityPool[i3].attributes[9] < (Game.entityPool[i3].attributes[10] << 1) / 3) {
                                            Game.entityPool[i3].attributes[2] = 3;
                                        }
                                    } else if (Game.entityPool[i3].attributes[1] == 1) {
                                        if (Game.entityPool[i3].attributes[9] < Game.entityPool[i3].attributes[10] / 3) {
                                            Game.entityPool[i3].attributes[2] = 7;
                                        } else if (Game.entityPool[i3].attributes[9] < (Game.entityPool[i3].attributes[10] << 1) / 3) {
                                            Game.entityPool[i3].attributes[2] = 3;
                                        }
                                    } else if (Game.entityPool[i3].attributes[1] == 10) {
                                        Game.entityPool[i3].attributes[2] = 11;
                                        Actor spawned;
                                        // The 300 points are added only when the spawn succeeds.
                                        // The spawned actor copies the player's low two flag bits.
                                        if ((spawned = Game.spawnPuff(this.posX, this.posY, 44, 4)) != null) {
                                            spawned.flags = Game.player.flags & 3;
                                            Game.addScore(300);
                                        }
                                    } else if (Game.entityPool[i3].attributes[1] == 17) {
                                        if (Game.entityPool[i3].attributes[9] < Game.entityPool[i3].attributes[10] / 3) {
                                            Game.entityPool[i3].attributes[2] = 20;
                                        } else if (Game.entityPool[i3].attributes[9] < (Game.entityPool[i3].attributes[10] << 1) / 3) {
                                            Game.entityPool[i3].attributes[2] = 18;
                                        }
                                    } else if (Game.entityPool[i3].attributes[1] == 22) {
                                        if (Game.entityPool[i3].attributes[9] < Game.entityPool[i3].attributes[10] / 3) {
                                            Game.entityPool[i3].attributes[2] = 26;
                                        } else if (Game.entityPool[i3].attributes[9] < (Game.entityPool[i3].attributes[10] << 1) / 3) {
                                            Game.entityPool[i3].attributes[2] = 24;
                                        }
                                    } else if (Game.entityPool[i3].attributes[1] == 23) {
                                        if (Game.entityPool[i3].attributes[9] <= 0) {
                                            Game.entityPool[i3].attributes[2] = 28;
                                        }
                                    } else if (Game.entityPool[i3].attributes[1] == 30) {
                                        if (Game.entityPool[i3].attributes[9] <= 0) {
                                            Game.entityPool[i3].attributes[2] = 31;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 33) {
                                        if (Game.entityPool[i3].attributes[9] <= 0) {
                                            Game.entityPool[i3].attributes[2] = 34;
                                        }
                                    }
                                    // attributes[2] is picked from attributes[9] before this onHit
                                    // call subtracts the damage, so the stage reflects health as
                                    // it was before this hit.
                                    onHit(Game.entityPool[i3], i, i2, 0, 0);
                                }
                                if (Game.entityPool[i3].attributes[0] == 37) {
                                    if (Game.entityPool[i3].attributes[2] == 0) {
                                        if (Game.entityPool[i3].attributes[9] <= 0) {
                                            Game.entityPool[i3].attributes[2] = 1;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 5) {
                                        if (Game.entityPool[i3].attributes[9] <= 0) {
                                            Game.entityPool[i3].attributes[2] = 6;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 12) {
                                        if (Game.entityPool[i3].attributes[9] <= (Game.entityPool[i3].attributes[10] * 3) / 4) {
                                            Game.entityPool[i3].attributes[2] = 13;
                                        } else if (Game.entityPool[i3].attributes[9] <= Game.entityPool[i3].attributes[10] / 2) {
                                            Game.entityPool[i3].attributes[2] = 15;
                                        } else if (Game.entityPool[i3].attributes[9] <= Game.entityPool[i3].attributes[10] / 4) {
                                            Game.entityPool[i3].attributes[2] = 17;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 14) {
                                        if (Game.entityPool[i3].attributes[9] <= Game.entityPool[i3].attributes[10] / 2) {
                                            Game.entityPool[i3].attributes[2] = 15;
                                        } else if (Game.entityPool[i3].attributes[9] <= Game.entityPool[i3].attributes[10] / 4) {
                                            Game.entityPool[i3].attributes[2] = 17;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 16) {
                                        if (Game.entityPool[i3].attributes[9] <= Game.entityPool[i3].attributes[10] / 4) {
                                            Game.entityPool[i3].attributes[2] = 17;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 19) {
                                        if (Game.entityPool[i3].attributes[9] <= 0) {
                                            Game.entityPool[i3].attributes[2] = 20;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 22) {
                                        if (Game.entityPool[i3].attributes[9] <= 0) {
                                            Game.entityPool[i3].attributes[2] = 23;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 25) {
                                        if (Game.entityPool[i3].attributes[9] <= 0) {
                                            Game.entityPool[i3].attributes[2] = 26;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 28) {
                                        if (Game.entityPool[i3].attributes[9] <= 0) {
                                            Game.entityPool[i3].attributes[2] = 29;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 32) {
                                        if (Game.entityPool[i3].attributes[9] <= 0) {
                                            Game.entityPool[i3].attributes[2] = 33;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 36) {
                                        if (Game.entityPool[i3].attributes[9] <= 0) {
                                            Game.entityPool[i3].attributes[2] = 37;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 35) {
                                        if (Game.entityPool[i3].attributes[9] <= 0) {
                                            Game.entityPool[i3].attributes[2] = 37;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 39) {
                                        if (Game.entityPool[i3].attributes[9] <= 0) {
                                            Game.entityPool[i3].attributes[2] = 40;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 43) {
                                        if (Game.entityPool[i3].attributes[9] <= 0) {
                                            Game.entityPool[i3].attributes[2] = 3;
                                        }
                                    } else if (Game.entityPool[i3].attributes[2] == 46 && ambient) {
                                        Game.entityPool[i3].attributes[2] = 47;
                                    }
                                    // Stage 46 takes damage only while ambient is set.
                                    // attributes[10] == -1 means no damage and no animation
                                    // replay.
                                    if (Game.entityPool[i3].attributes[2] != 46) {
                                        if (Game.entityPool[i3].attributes[10] != -1) {
                                            onHit(Game.entityPool[i3], i, i2, 0, 0);
                                        }
                                    } else if (ambient) {
                                        onHit(Game.entityPool[i3], i, i2, 0, 0);
                                    }
                                }
                                if (Game.entityPool[i3].attributes[10] != -1) {
                                    Game.entityPool[i3].setFrame(Game.entityPool[i3].attributes[2], 1);
                                }
                            }
                            continue;
                        }
                    }
                    // Without z, type 0 actors are skipped. On the boss level, type 14 subtype 6 is
                    // skipped too.
                    if ((z || Game.entityPool[i3].type != 0) && (!Game.isStatePaused() || Game.entityPool[i3].type != 14 || Game.entityPool[i3].attributes[1] != 6)) {
                        if (i2 == 1) {
                            Game.entityPool[i3].updateBoundsFor(1);
                            // Kind 1 tests against hitBox and never hits type 5, or type 0 while
                            // on frame 38.
                            if (Game.rectIntersects(this.boundsBox, Game.entityPool[i3].hitBox) && Game.entityPool[i3].type != 5 && (Game.entityPool[i3].type != 0 || Game.entityPool[i3].animator.getTrack() != 38)) {
                                onHit(Game.entityPool[i3], i, i2, 0, 0);
                            }
                        } else if (Game.entityPool[i3].type != 1 || Game.entityPool[i3].state != 24 && Game.entityPool[i3].state != 39 && Game.entityPool[i3].state != 22 && Game.entityPool[i3].state != 23 && Game.entityPool[i3].state != 12 && Game.entityPool[i3].getCurrentAction() != 55) {
                            Game.entityPool[i3].updateBoundsFor(0);
                            // Any of three tests counts as a hit: box overlap, the target's origin
                            // inside the box, or, for type 1, overlap with its bounds.
                            if (Game.rectIntersects(this.boundsBox, Game.entityPool[i3].boundsBox) || Game.pointInRect(Game.entityPool[i3].posX, Game.entityPool[i3].posY, this.boundsBox) || (Game.entityPool[i3].type == 1 && Game.rectIntersects(this.boundsBox, Game.entityPool[i3].bounds))) {
                                if (Game.entityPool[i3].type == 15 && Game.entityPool[i3].attributes[0] == 11) {
                                    if (Game.entityPool[i3].attributes[2] == 9) {
                                        Game.entityPool[i3].getCenterTile();
                                        if (Game.entityPool[i3].tileData[8] != 1) {
                                            // posX >> 8 gives pixels, and / 20 gives a tile. For
                                            // example, posX 12800 is 50 px, which is tile 2.
                                            Game.clearTile((Game.entityPool[i3].posX >> 8) / 20, (Game.entityPool[i3].posY >> 8) / 20);
                                        }
                                    }
                                    if (!isHarmless(Game.entityPool[i3])) {
                                        Game.addScore(10);
                                    }
                                    Game.entityPool[i3].markRemoved();
                                } else if (Game.entityPool[i3].type == 8 && Game.isStatePaused()) {
                                    // Type 8 on the boss level always takes exactly 1, whatever i is.
                                    onHit(Game.entityPool[i3], 1, i2, 0, 0);
                                } else if (cachedTiles == null || cachedTiles[0] == cachedTiles[2] || !Game.pointInRect(this.posX, this.posY, cachedTiles)
                                        || Game.entityPool[i3].type == 1 && ambient) {
                                    onHit(Game.entityPool[i3], i, i2, 0, 0);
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

    /**
     * Clears motion, timer and layer but leaves layer2 untouched.
     */
    final void resetCounters() {
        this.velX = 0;
        this.velY = 0;
        this.timer = 0;
        this.layer = 0;
    }

    /**
     * True when the body animation is one of a fixed set of ids. This decides which animation pair
     * is used on routes.
     */
    private boolean isAttackFrame() {
        int frame = this.animator.getTrack();

        return frame == 53
                || frame == 54
                || frame == 57
                || frame == 58
                || frame == 68
                || frame == 69;
    }

    /**
     * Runs once per tick. A running aiController takes over completely, so the state switch below
     * runs only on ticks when no controller is attached.
     */
    private void updateAI() {
        // A positive attributes[3] triggers a target search before anything else, so the states
        // below see the result on the same tick.
        if (this.attributes[3] > 0) {
            this.findTarget();
        }

        // attributes[13] is a countdown that flips actionIndex between 2 and 0/1 on each tick. For
        // example, from 3 the ticks give 0/1, then 2, then 0/1, and then it settles.
        if (this.attributes[13] > 0) {
            if (this.attributes[13] % 2 == 0) {
                this.actionIndex = 2;
            } else if (this.attributes[1] == 0) {
                this.actionIndex = 1;
            } else {
                this.actionIndex = 0;
            }

            this.attributes[13]--;
        } else {
            if (this.attributes[1] == 0) {
                this.actionIndex = 1;
            } else {
                this.actionIndex = 0;
            }

            // Clamps a negative attributes[13] back to 0 so the countdown branch cannot fire
            // again.
            this.attributes[13] = 0;
        }

        aiMode = 2;
        this.target3 = Game.player;
        int direction;
        // Once the controller reports it is finished it is dropped. The state machine resumes only
        // on the next tick, because this tick still returns early.
        if (this.aiController != null) {
            this.aiController.tick();
            if (this.aiController.isFinished()) {
                this.aiController = null;
            }
            return;

        }
        // State 0 is only a dispatcher. attributes[1] selects the behaviour family, and the chosen
        // state runs from the next tick.
        switch (this.state) {
            case 0:
                switch (this.attributes[1]) {
                    case 0:
                        this.state = 1;
                        break;
                    case 1:
                    case 6:
                        this.state = 7;
                        break;
                    case 2:
                        if (this.attributes[7] == 1) {
                            this.state = 10;
                        } else {
                            this.state = 9;
                        }
                        break;
                    case 3:
                        this.state = 13;
                        break;
                    case 4:
                        this.state = 20;
                        break;
                    case 5:
                        this.state = 23;
                        break;
                    case 7:
                        this.state = 5;
                        break;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // States 1 to 6 share this inner switch so that overlaySprite is advanced once,
                // after whichever sub-state ran.
                Actor self = this;
                switch (self.state) {
                    case 1:
                        if (self.overlaySprite == null) {
                            self.overlaySprite = new MediaEngine(Game.animFrames2[32], self.screenX, self.drawY);
                        }

                        // Keeps the overlay on the same facing offset as the actor's animation,
                        // measured from 20 for the body and from 36 for the overlay.
                        self.overlaySprite.startTrack(36 + (self.getCurrentAction() - 20), -1);
                        // An assigned route in attributes[4] takes priority over looking for a
                        // target.
                        if (self.attributes[4] != -1) {
                            self.setMode(5);
                        } else {
                            // Picks the first non-blocking type 8 actor with a clear path. Actors
                            // that are not visible are skipped with continue and do not end the
                            // scan.
                            for (int i = 0; i < Game.bulletCount; i++) {
                                if (Game.entityPool[i] != null && Game.entityPool[i].type == 8 && !Game.entityPool[i].isBlocking()) {
                                    self.target2 = Game.entityPool[i];
                                    if (!hasClearPath(self.target2.posX, self.target2.posY, self.posX, self.posY)) {
                                        continue;
                                    }

                                    // A target beyond 160 is chased. Otherwise the actor attacks
                                    // at once, and the aim angle is stored in attributes[12] for
                                    // the spawned shots.
                                    if (Game.distanceApprox(self.target2.posX, self.target2.posY, self.posX, self.posY) > 160) {
                                        self.setMode(3);
                                        return;
                                    }

                                    self.setMode(4);
                                    direction = MathUtil.angle(self.target2.posX - self.posX, self.target2.posY - self.posY);
                                    self.attributes[12] = direction;
                                    // Rounds the angle to the nearest of eight sectors of 32, with
                                    // wrap-around. For example, 40 gives (56/32)%8 = 1, and 250
                                    // gives (266/32)%8 = 0.
                                    direction = (direction + 16) / 32 % 8;
                                    if (self.overlaySprite.getTrack() != direction + 44) {
                                        self.overlaySprite.startTrack(direction + 44, 1);
                                    }

                                    return;
                                }
                            }
                        }
                        break;
                    case 2:
                        // Attacking continues only while the target stays within 160 and in view.
                        // Losing either one switches to the chase mode.
                        if (Game.distanceApprox(self.target2.posX, self.target2.posY, self.posX, self.posY) <= 160) {
                            if (hasClearPath(self.target2.posX, self.target2.posY, self.posX, self.posY)) {
                                self.setMode(4);
                                direction = MathUtil.angle(self.target2.posX - self.posX, self.target2.posY - self.posY);
                                self.attributes[12] = direction;
                                direction = (direction + 16) / 32 % 8;
                                if (self.overlaySprite.getTrack() != direction + 44) {
                                    self.overlaySprite.startTrack(direction + 44, 1);
                                }
                                break;
                            }
                        }

                        self.setMode(3);
                        break;
                    case 3:
                        // Sound 25 plays on every tick of the chase, not only on the first
                        // one.
                        Game.playShortSound(25);
                        if (self.moveAlongPath(self.target2.posX, self.target2.posY, 256)) {
                            self.setMode(1);
                        }

                        // Facing and walk animations follow the next path waypoint rather than the
                        // target, so the sprite points where it is actually moving.
                        if (self.spareWaypoint != null) {
                            self.faceWaypoint(self.spareWaypoint);
                            self.setFrame(28 + self.attributes[11], -1);
                            if (self.overlaySprite == null) {
                                self.overlaySprite = new MediaEngine(Game.animFrames2[32], self.screenX, self.drawY);
                            }

                            self.overlaySprite.startTrack(36 + self.attributes[11], -1);
                        }

                        // The range and line-of-sight check runs after the move step, so a target
                        // that comes into view ends the chase on the same tick.
                        if (Game.distanceApprox(self.target2.posX, self.target2.posY, self.posX, self.posY) <= 160 && hasClearPath(self.target2.posX, self.target2.posY, self.posX, self.posY)) {
                            self.setMode(4);
                            direction = MathUtil.angle(self.target2.posX - self.posX, self.target2.posY - self.posY);
                            self.attributes[12] = direction;
                            direction = (direction + 16) / 32 % 8;
                            if (self.overlaySprite.getTrack() != direction + 44) {
                                self.overlaySprite.startTrack(direction + 44, 1);
                            }
                        }
                        break;
                    case 4:
                        self.setFrame(20 + self.attributes[11], -1);
                        // The attack box is rebuilt every tick from the overlay's current frame,
                        // because each frame can have a different box.
                        self.attackBox = new int[4];
                        self.overlaySprite.getSequence().getPartBounds(self.overlaySprite.getTrack(), 1, 2, self.attackBox, 0);
                        // Move the frame box to the actor's position, then back to fixed point
                        self.attackBox[0] += self.posX >> 8;
                        self.attackBox[1] += self.posY >> 8;
                        // Turns the frame's width and height into right and bottom edges. For
                        // example, box (-4,-10,8,20) at pixel (100,50) becomes (96,40,104,60)
                        // before the shift.
                        self.attackBox[2] += self.attackBox[0];
                        self.attackBox[3] += self.attackBox[1];
                        self.attackBox[0] <<= 8;
                        self.attackBox[1] <<= 8;
                        self.attackBox[2] <<= 8;
                        self.attackBox[3] <<= 8;
                        Actor actor;
                        // When random(1,10) returns 2 a type 24 actor is spawned at the box
                        // corner. Only when the second roll is above 1 does it receive the
                        // target's pixel position in attributes[15] and [16].
                        if (MathUtil.random(1, 10) == 2
                                && (actor = Game.spawnEntity(24, self.attributes[12], self.attackBox[0], self.attackBox[1], self.layer2, self.attackBox[0], self.attackBox[1], false, 0)) != null
                                && MathUtil.random(1, 4) > 1) {
                            actor.attributes[15] = self.target2.posX >> 8;
                            actor.attributes[16] = self.target2.posY >> 8;
                        }

                        // The attack lasts exactly as long as the overlay animation. After that it
                        // re-checks range through state 2.
                        if (self.overlaySprite.isFinished()) {
                            self.setState(2);
                        }
                        break;
                    case 5:
                        Game.playShortSound(25);
                        // attributes[4] holds the id of the next route waypoint, and -1 means
                        // there is no route. attributes[5] is the wait counter at each stop.
                        if (self.attributes[4] != -1) {
                            if (self.waypoint == null) {
                                // A waypoint is looked up only on the first tick of the route.
                                // Later waypoints come from the advance step below.
                                self.waypoint = findUnitById(self.attributes[4]);
                                self.faceWaypoint(self.waypoint);
                                self.setFrame(28 + self.attributes[11], -1);
                                self.overlaySprite.startTrack(36 + self.attributes[11], -1);
                            }

                            // The actor stands still until the stop's delay runs out, and only
                            // then moves on.
                            if (self.attributes[5] > 0) {
                                self.attributes[5]--;
                            } else if (self.moveToward(self.waypoint.posX, self.waypoint.posY, 256)) {
                                self.attributes[5] = self.waypoint.delay;
                                if (self.waypoint.nextIndex != -1) {
                                    self.waypoint = findUnitById(self.waypoint.nextIndex);
                                    self.faceWaypoint(self.waypoint);
                                    self.setFrame(28 + self.attributes[11], -1);
                                    self.overlaySprite.startTrack(36 + self.attributes[11], -1);
                                } else {
                                    self.setState(1);
                                }

                                // This runs after the waypoint may have advanced, so attributes[4]
                                // holds the id beyond the one now being walked to. At the final
                                // stop it becomes -1.
                                self.attributes[4] = self.waypoint.nextIndex;
                            }
                        } else {
                            self.attributes[4] = -1;
                            self.setState(1);
                        }
                        break;
                    case 6:
                        self.returnToIdle();
                        break;
                }

                if (self.overlaySprite != null) {
                    self.overlaySprite.advance(MathUtil.frameTime);
                }
                return;
            case 7:
                // attributes[5] counts down the wait, and attributes[6] keeps the last waypoint
                // delay so a wait can be restarted when no waypoint is found.
                --this.attributes[5];
                if (this.attributes[5] <= 0) {
                    if (this.attributes[4] != -1) {
                        this.waypoint = findUnitById(this.attributes[4]);
                        if (this.waypoint != null) {
                            this.attributes[6] = this.attributes[5] = this.waypoint.delay;
                            this.faceToward(this.waypoint.posX, this.waypoint.posY);
                            MathUtil.random(0, 9);
                            if (this.isAttackFrame()) {
                                this.setFrame(this.attributes[0] + 1, -1);
                            } else if (this.isMelee()) {
                                if (Game.alternateMode) {
                                    this.setFrame(74, -1);
                                } else {
                                    this.setFrame(0, -1);
                                    this.attributes[1] = 1;
                                }
                            } else if (MathUtil.random(0, 9) >= 0) {
                                // Converts the direction to degrees and rounds it to quarters: 0
                                // to 44 gives 0, 45 to 134 gives 1, and so on. Both 0 and 4 cover
                                // the wrap around 0°, so they share an animation.
                                direction = MathUtil.toDegrees(MathUtil.angle(this.waypoint.posX - this.posX, this.waypoint.posY - this.posY));
                                direction = (direction + 45) / 90;
                                if (direction == 0 || direction == 4 || direction == 2) {
                                    this.setFrame(9, -1);
                                } else if (direction == 1) {
                                    this.setFrame(8, -1);
                                } else if (direction == 3) {
                                    this.setFrame(7, -1);
                                }
                            } else {
                                this.setFrame(0, -1);
                            }

                            // attributes[0] set to 0 overrides whichever walk animation was chosen
                            // above.
                            if (this.attributes[0] == 0) {
                                this.setFrame(0, -1);
                            }

                            this.state = 8;
                        } else {
                            this.attributes[5] = this.attributes[6];
                            this.state = 9;
                        }
                    } else {
                        this.attributes[5] = this.attributes[6];
                        this.state = 9;
                    }
                }
                break;
            case 8:
                // On arrival the idle animation matches the walk animation that was playing: 7
                // gives 1, 8 gives 2, and any other gives 3.
                if (this.moveAlongPath(this.waypoint.posX, this.waypoint.posY, 256)) {
                    this.attributes[4] = this.waypoint.nextIndex;
                    if (this.isAttackFrame()) {
                        this.setFrame(this.attributes[0], -1);
                    } else if (this.isMelee()) {
                        this.setFrame(81, 1);
                    } else {
                        direction = 3;
                        switch (this.animator.getTrack()) {
                            case 7:
                                direction = 1;
                                break;
                            case 8:
                                direction = 2;
                        }

                        this.setFrame(direction, -1);
                    }

                    // Melee actors go to state 16 after arriving, so they leave the patrol loop
                    // once their animation ends.
                    if (this.isMelee()) {
                        this.state = 16;
                    } else {
                        this.state = 7;
                    }
                }
                break;
            case 9:
                --this.attributes[5];
                if (this.attributes[5] <= 0) {
                    if (this.attributes[4] != -1) {
                        // A missing waypoint does not stop the actor. It idles in state 10 facing
                        // target3, with the animation picked from the quarter the target lies in.
                        this.waypoint = findUnitById(this.attributes[4]);
                        if (this.waypoint != null) {
                            this.attributes[5] = this.waypoint.delay;
                            direction = MathUtil.toDegrees(MathUtil.angle(this.waypoint.posX - this.posX, this.waypoint.posY - this.posY));
                            direction = (direction + 45) / 90;
                            if (direction != 0 && direction != 4) {
                                if (direction == 1) {
                                    this.setFrame(8, -1);
                                } else if (direction == 2) {
                                    this.faceToward(this.waypoint.posX, this.waypoint.posY);
                                    this.setFrame(9, -1);
                                } else if (direction == 3) {
                                    this.setFrame(7, -1);
                                }
                            } else {
                                this.setFrame(9, -1);
                            }

                            this.state = 11;
                        } else {
                            this.attributes[5] = this.attributes[6];
                            direction = 0;
                            if (this.target3 != null) {
                                direction = MathUtil.toDegrees(MathUtil.angle(this.target3.posX - this.posX, this.target3.posY - this.posY));
                                direction = (direction + 45) / 90;
                            }

                            int anim = 6;
                            if (direction == 1) {
                                anim = 4;
                            } else if (direction == 2) {
                                this.faceToward(this.target3.posX, this.target3.posY);
                            } else if (direction == 3) {
                                anim = 5;
                            }

                            this.setFrame(anim, -1);
                            this.state = 10;
                        }
                    } else {
                        // With no route, a delay of 0 or less is replaced by 20 so the idle
                        // countdown cannot fire on every tick.
                        if (this.attributes[6] <= 0) {
                            this.attributes[6] = 20;
                        }

                        this.attributes[5] = this.attributes[6];
                        direction = 0;
                        if (this.target3 != null) {
                            direction = MathUtil.toDegrees(MathUtil.angle(this.target3.posX - this.posX, this.target3.posY - this.posY));
                            direction = (direction + 45) / 90;
                        }

                        int anim = 6;
                        if (direction == 1) {
                            anim = 4;
                        } else if (direction == 2) {
                            this.faceToward(this.target3.posX, this.target3.posY);
                        } else if (direction == 3) {
                            anim = 5;
                        }

                        this.setFrame(anim, -1);
                        this.state = 10;
                    }
                }
                break;
            case 10:
                --this.attributes[5];
                if (this.attributes[5] <= 0) {
                    // Without a route, the wait is restarted only if a delay is stored. Otherwise
                    // the actor stays in state 10 and the counter keeps falling below zero.
                    if (this.attributes[4] == -1) {
                        if (this.attributes[6] > 0) {
                            this.attributes[5] = this.attributes[6];
                            this.state = 9;
                            this.setFrame(3, -1);
                            return;
                        }
                        break;
                    }
                    this.waypoint = findUnitById(this.attributes[4]);
                    if (this.waypoint != null) {
                        this.attributes[5] = this.waypoint.delay;
                        direction = MathUtil.toDegrees(MathUtil.angle(this.waypoint.posX - this.posX, this.waypoint.posY - this.posY));
                        direction = (direction + 45) / 90;
                        if (direction != 0 && direction != 4) {
                            if (direction == 1) {
                                this.setFrame(8, -1);
                            } else if (direction == 2) {
                                this.faceToward(this.waypoint.posX, this.waypoint.posY);
                                this.setFrame(9, -1);
                            } else if (direction == 3) {
                                this.setFrame(7, -1);
                            }
                        } else {
                            this.setFrame(9, -1);
                        }

                        this.state = 11;
                    } else {
                        this.attributes[5] = this.attributes[6];
                        this.state = 9;
                        this.setFrame(3, -1);
                    }
                } else {
                    // While waiting, the hit check runs only once every 32 ticks, and only when
                    // there is a target and the actor is inside viewBounds.
                    if (MathUtil.frameCounter % 32 != 0 || this.target3 == null) {
                        return;
                    }

                    if (!Game.pointInRect(this.posX, this.posY, Game.colorTable)) {
                        return;
                    }

                    this.updateBoundsFor(2);
                    // Damage is applied only when the attack box is not all zeros. The effect is
                    // spawned whether or not damage was applied.
                    if (this.attackBox[1] != 0 || this.attackBox[3] != 0 || this.attackBox[0] != 0 || this.attackBox[2] != 0) {
                        this.onHit(this.target3, getDamage(19), 0, 0, 0);
                    }

                    Game.spawnPuff(this.target3.posX - 2560, this.target3.posY + 12800, 6, 11);
                }
                break;
            case 11:
                if (this.moveAlongPath(this.waypoint.posX, this.waypoint.posY, 256)) {
                    // With an ownerId of -1 the route is not advanced, so the actor falls to the
                    // else branch and waits in state 9.
                    if (this.ownerId != -1) {
                        this.attributes[4] = this.waypoint.nextIndex;
                        this.waypoint = findUnitById(this.attributes[4]);
                    }

                    if (this.waypoint != null && this.ownerId != -1) {
                        this.attributes[5] = this.waypoint.delay;
                        // A kind 4 waypoint is a stop where the actor waits in state 10. Any other
                        // kind leads back to walking through state 9.
                        if (this.waypoint.kind == 4) {
                            this.state = 10;
                            int anim = 6;
                            switch (this.animator.getTrack()) {
                                case 7:
                                    anim = 5;
                                    break;
                                case 8:
                                    anim = 4;
                            }

                            this.setFrame(anim, -1);
                        } else {
                            this.state = 9;
                            int anim = 3;
                            switch (this.animator.getTrack()) {
                                case 7:
                                    anim = 1;
                                    break;
                                case 8:
                                    anim = 2;
                            }

                            this.setFrame(anim, -1);
                        }
                    } else {
                        this.attributes[5] = this.attributes[6];
                        this.state = 9;
                        int anim = 3;
                        switch (this.animator.getTrack()) {
                            case 7:
                                anim = 1;
                                break;
                            case 8:
                                anim = 2;
                        }

                        this.setFrame(anim, -1);
                    }
                }
                break;
            case 13:
                --this.attributes[5];
                boolean inRange = false;
                // Each type 8 actor overwrites target3 and inRange, so both end up describing the
                // last type 8 actor in the list.
                for (int i = 0; i < Game.bulletCount; i++) {
                    if (Game.entityPool[i] != null && Game.entityPool[i].type == 8) {
                        this.target3 = Game.entityPool[i];
                        if (Game.distanceApprox(this.target3.posX, this.target3.posY, this.posX, this.posY) > 160) {
                            inRange = false;
                        } else {
                            inRange = true;
                        }
                    }
                }

                if (this.attributes[5] <= 0) {
                    // Until that actor is within 160 the counter keeps falling, so the action
                    // fires on the first tick it comes within range.
                    if (!inRange) {
                        return;
                    }

                    if (this.attributes[4] != -1) {
                        this.waypoint = findUnitById(this.attributes[4]);
                        if (this.waypoint != null) {
                            this.attributes[5] = this.waypoint.delay;
                            this.faceToward(this.waypoint.posX, this.waypoint.posY);
                            this.state = 26;
                            this.setFrame(67, 1);
                        } else {
                            this.attributes[5] = this.attributes[6];
                            this.setFrame(angleToFrame(this.distanceToTarget()), 1);
                            this.state = 14;
                        }
                    } else {
                        if (this.attributes[6] <= 0) {
                            this.attributes[6] = 20;
                        }

                        this.attributes[5] = this.attributes[6];
                        this.setFrame(angleToFrame(this.distanceToTarget()), 1);
                        this.state = 14;
                    }
                }
                break;
            case 14:
                this.updateBoundsFor(2);
                // The branch below makes the same move to state 26 whenever a waypoint is set, so
                // this check changes the outcome only when waypoint is null.
                if (this.animator.isFinished()) {
                    if (this.waypoint != null) {
                        this.attributes[5] = this.waypoint.delay;
                        this.faceToward(this.waypoint.posX, this.waypoint.posY);
                        this.state = 26;
                        this.setFrame(67, 1);
                    } else {
                        this.attributes[5] = this.attributes[6];
                        this.state = 13;
                        this.setFrame(61, 1);
                    }
                }

                if (this.waypoint != null) {
                    this.attributes[5] = this.waypoint.delay;
                    this.faceToward(this.waypoint.posX, this.waypoint.posY);
                    this.state = 26;
                    this.setFrame(67, 1);
                }

                // A projectile is attempted on every tick spent in state 14. spawnProjectile
                // itself skips an empty attack box.
                this.spawnProjectile();
                break;
            case 15:
                // Velocity, timer and layer are cleared so the actor does not drift while the
                // death animation plays.
                this.resetCounters();
                if (this.attributes[1] == 0) {
                    if (this.overlaySprite != null) {
                        this.overlaySprite = null;
                    }

                    this.setFrame(52, -1);
                    Game.queueSceneCueMode(this.posX, this.posY, -1, false, false, false, 3);
                } else if (this.attributes[1] == 4) {
                    this.setFrame(19, 1);
                    this.attributes[2] = 0;
                } else if (this.attributes[1] == 5) {
                    // Actors of family 5 get animation 55 only when their base animation
                    // attributes[0] is 53, 54, 57 or 58. All others get 70.
                    if (this.attributes[0] != 53 && this.attributes[0] != 54 && this.attributes[0] != 57 && this.attributes[0] != 58) {
                        this.setFrame(70, -1);
                    } else {
                        this.setFrame(55, -1);
                    }
                } else {
                    this.setFrame(MathUtil.random(10, 13), 1);
                }

                this.state = 16;
                break;
            case 16:
                // Any claimed waypoint is released on every tick until the animation ends, so
                // another actor can take it.
                if (this.waypoint != null) {
                    this.waypoint.owner = -1;
                }

                if (!this.animator.isFinished()) {
                    return;
                }

                int frame = this.animator.getTrack();
                // Some final animations remove the actor, and the 10 to 13 group does so only when
                // alternateMode is off. Every other animation returns the actor to idle.
                if (frame == 76 || frame == 77 || frame == 78 || frame == 79 || frame == 80 || !Game.alternateMode && (frame == 10 || frame == 11 || frame == 12 || frame == 13)) {
                    this.markRemoved();
                } else {
                    this.returnToIdle();
                }
                break;
            case 17:
                if (this.aiController != null && !this.aiController.isFinished()) {
                    this.aiController.tick();
                } else {
                    this.state = 0;
                }
                break;
            case 18:
                // Loads the script chosen by attributes[8] and hands control to state 17, which
                // runs it until it finishes and then returns to dispatch in state 0.
                this.aiController = new TimelineTrack();
                this.aiController.start(TimelineTrack.findSlot(this.attributes[8]), null);
                this.aiController.resume();
                this.state = 17;
                break;
            case 19:
                int count = 0;
                int[] candidates = new int[80];
                new SpawnPoint(this.posX, this.posY);

                int k;
                // The pool is scanned only up to its first null entry, so waypoints must be stored
                // without gaps.
                for (k = 0; k < pool.length && pool[k] != null; k++) {
                    // Only kind 0 waypoints qualify, and only when they are unclaimed or already
                    // claimed by this actor's ownerId and lie inside owner2Ref's bounds.
                    if (pool[k].kind == 0 && (pool[k].owner == -1 || pool[k].owner == this.ownerId)) {
                        if (Game.pointInRect(pool[k].posX, pool[k].posY, this.owner2Ref.bounds)) {
                            candidates[count++] = k;
                        }
                    }
                }

                SpawnPoint chosen;
                if (count == 0) {
                    chosen = null;
                } else {
                    k = candidates[MathUtil.random(0, count - 1)];
                    chosen = pool[k];
                }

                this.waypoint = chosen;
                if (this.waypoint != null) {
                    this.attributes[5] = this.waypoint.delay;
                    this.faceToward(this.waypoint.posX, this.waypoint.posY);
                    this.state = 11;
                    this.setFrame(9, -1);
                    // Marks an unclaimed waypoint as taken. A waypoint already claimed by this
                    // ownerId is left unchanged.
                    if (this.waypoint.owner == -1) {
                        this.waypoint.owner = 0;
                    }
                } else {
                    this.attributes[5] = this.attributes[6];
                    this.setFrame(6, -1);
                    this.state = 10;
                }
                break;
            case 20:
                --this.attributes[5];
                if (this.attributes[5] <= 0) {
                    if (this.attributes[4] != -1) {
                        this.waypoint = findUnitById(this.attributes[4]);
                        // attributes[6] keeps the delay so the wait can be restarted when
                        // attributes[4] is -1.
                        this.attributes[6] = this.attributes[5] = this.waypoint.delay;
                        this.setFrame(17, -1);
                        // The move starts only while attributes[2] is positive.
                        if (this.state != 15 && this.attributes[2] > 0) {
                            this.state = 21;
                            return;
                        }
                    } else {
                        this.attributes[5] = this.attributes[6];
                        return;
                    }
                }
                break;
            case 21:
                // This route moves at 512 per step, twice the rate used by the other routes.
                if (this.moveToward(this.waypoint.posX, this.waypoint.posY, 512)) {
                    this.attributes[4] = this.waypoint.nextIndex;
                    this.attributes[5] = this.waypoint.delay;
                    if (this.waypoint.kind == 4) {
                        this.state = 22;
                        this.setFrame(18, 1);
                    } else {
                        this.state = 20;
                        this.setFrame(16, -1);
                    }
                }
                break;
            case 22:
                this.updateBoundsFor(2);
                // Firing cycle: animation 18 plays once, 16 is held for 20 ticks, and then 18
                // plays again. Projectiles are fired only while 18 is current.
                if (this.getCurrentAction() == 18 && this.animator.isFinished()) {
                    this.setFrame(16, -1);
                    this.attributes[5] = 20;
                } else if (this.getCurrentAction() == 16 && this.attributes[5] > 0) {
                    --this.attributes[5];
                    if (this.attributes[5] <= 0) {
                        this.setFrame(18, 1);
                    }
                }

                if (this.getCurrentAction() == 18) {
                    this.spawnProjectile();
                }
                break;
            case 23:
                --this.attributes[5];
                if (this.attributes[5] <= 0) {
                    if (this.attributes[4] != -1) {
                        this.waypoint = findUnitById(this.attributes[4]);
                        this.attributes[6] = this.attributes[5] = this.waypoint.delay;
                        // attributes[0] + 1 is played while moving, and attributes[0] is played on
                        // arrival.
                        this.setFrame(this.attributes[0] + 1, -1);
                        this.faceToward(this.waypoint.posX, this.waypoint.posY);
                        this.state = 24;
                    } else {
                        this.attributes[5] = this.attributes[6];
                        return;
                    }
                }
                break;
            case 24:
                if (this.moveToward(this.waypoint.posX, this.waypoint.posY, 256)) {
                    this.attributes[4] = this.waypoint.nextIndex;
                    this.attributes[5] = this.waypoint.delay;
                    this.state = 23;
                    this.setFrame(this.attributes[0], -1);
                }
                break;
            case 26:
                if (this.moveAlongPath(this.waypoint.posX, this.waypoint.posY, 256)) {
                    this.state = 14;
                    // At the firing waypoint the actor switches to state 14 and looks up the next
                    // waypoint. A next value with no match leaves waypoint null, which state 14
                    // handles.
                    int anim = angleToFrame(this.distanceToTarget());
                    this.setFrame(anim, -1);
                    this.waypoint = findUnitById(this.waypoint.nextIndex);
                }
        }

    }

    /**
     * Fires a type 22 actor from the attack box corner toward target3 and stores the target's
     * pixel position in attributes[15] and [16]. It requires a box with nonzero width and height.
     */
    private void spawnProjectile() {
        if (this.attackBox[0] != this.attackBox[2] && this.attackBox[1] != this.attackBox[3]) {
            if (this.target3 == null) {
                return;
            }

            int angle = MathUtil.angle(this.target3.posX - this.attackBox[0], this.target3.posY - this.attackBox[1]);
            Actor a = Game.spawnEntity(22, angle, this.attackBox[0], this.attackBox[1], 100, this.attackBox[0], this.attackBox[1], false, 0);
            if (a != null) {
                a.attributes[15] = this.target3.posX >> 8;
                a.attributes[16] = this.target3.posY >> 8;
            }
        }

    }

    /**
     * A null waypoint leaves the facing unchanged. attributes[11] selects the walk animation (28 +
     * facing) and the overlay animation (36 + facing).
     */
    private void faceWaypoint(SpawnPoint target) {
        if (target != null) {
            int angle = MathUtil.angle(target.posX - this.posX, target.posY - this.posY);
            // Quantize the angle to one of eight facings
            this.attributes[11] = (angle + 16) / 32 % 8;
        }
    }

    /**
     * The cooldown is reset only after it has expired, so a running cooldown is never lengthened.
     * Type 0 uses the shared Game.attackCooldown, type 1 uses attributes[48], and other types are
     * ignored.
     */
    final void resetAttackCooldown() {
        if (this.type == 0) {
            if (Game.attackCooldown <= 0) {
                Game.attackCooldown = 5;
            }
        } else if (this.type == 1 && this.attributes[48] <= 0) {
            this.attributes[48] = 5;
        }

    }

    
    private void drawActor(Graphics graphics) {
        
        // Each base frame from sprites[34] is drawn before the animator, so it sits beneath the
        // actor.
        if(attributes[1] != 0 && Game.currentAnim == null) {
            if(animator.getTrack() == 68 || animator.getTrack() == 69) {
                Game.animFrames2[34].drawFrame(graphics, 42, screenX, drawY, 1);
            } else if(animator.getTrack() == 53 || animator.getTrack() == 54) {
                Game.animFrames2[34].drawFrame(graphics, 42, screenX, drawY, 0);
            } else if(animator.getTrack() == 55) {
                Game.animFrames2[34].drawFrame(graphics, 43, screenX, drawY, 0);
            } else if(animator.getTrack() == 70) {
                Game.animFrames2[34].drawFrame(graphics, 43, screenX, drawY, 0);
            } else {
                Game.animFrames2[34].drawFrame(graphics, 31, screenX, drawY, 1);
            }
            
            // Variant 0 is swapped for 3 when variants are disabled.
            if(!Game.variantsEnabled && actionIndex == 0)
                animator.getSequence().setPaletteIndex(3);
            else
                animator.getSequence().setPaletteIndex(actionIndex);
            animator.setPosition(screenX, drawY);
            animator.render();
        } else {
            if(Game.currentAnim == null)
                animator.getSequence().setFontSet(0);
            if(animator.getTrack() == 20 || animator.getTrack() == 28 || animator.getTrack() == 44) {
                Game.animFrames2[34].drawFrame(graphics, 33, screenX, drawY, 0);
            } else if(animator.getTrack() == 21 || animator.getTrack() == 29 || animator.getTrack() == 45) {
                Game.animFrames2[34].drawFrame(graphics, 34, screenX, drawY, 0);
            } else if(animator.getTrack() == 22 || animator.getTrack() == 30 || animator.getTrack() == 46) {
                Game.animFrames2[34].drawFrame(graphics, 35, screenX, drawY, 0);
            } else if(animator.getTrack() == 23 || animator.getTrack() == 31 || animator.getTrack() == 47) {
                Game.animFrames2[34].drawFrame(graphics, 36, screenX, drawY, 0);
            } else if(animator.getTrack() == 24 || animator.getTrack() == 32 || animator.getTrack() == 48) {
                Game.animFrames2[34].drawFrame(graphics, 37, screenX, drawY, 0);
            } else if(animator.getTrack() == 25 || animator.getTrack() == 33 || animator.getTrack() == 49) {
                Game.animFrames2[34].drawFrame(graphics, 38, screenX, drawY, 0);
            } else if(animator.getTrack() == 26 || animator.getTrack() == 34 || animator.getTrack() == 50) {
                Game.animFrames2[34].drawFrame(graphics, 39, screenX, drawY, 0);
            } else if(animator.getTrack() == 27 || animator.getTrack() == 35 || animator.getTrack() == 51) {
                Game.animFrames2[34].drawFrame(graphics, 40, screenX, drawY, 0);
            } else if(animator.getTrack() == 52) {
                Game.animFrames2[34].drawFrame(graphics, 41, screenX, drawY, 0);
            } else if(animator.getTrack() == 82 || animator.getTrack() == 83) {
                Game.animFrames2[34].drawFrame(graphics, 37, screenX, drawY, 0);
            }
            animator.getSequence().setPaletteIndex(actionIndex);
            animator.setPosition(screenX, drawY);
            if(!Game.variantsEnabled && actionIndex == 0) {
                animator.getSequence().setPaletteIndex(3);
            }
            animator.render();
            if(state != 15) {
                if(overlaySprite == null) {
                    // Created on the first draw and reused afterwards.
                    overlaySprite = new MediaEngine(Game.animFrames2[32], screenX, drawY);
                }
                // Update position
                overlaySprite.setPosition(screenX, drawY);
                // Update and draw
                overlaySprite.render();
            }
        }
        // attributes[14] drops by one per drawn frame, so it sets how many frames the indicator
        // stays up, 50 px above the actor.
        if(!Game.hideIndicators && attributes[14] > 0 && attributes[2] > 0) {
            drawBar(graphics, attributes[2], attributes[3], screenX, drawY - 50);
            // Reduce remaining display time
            attributes[14]--;
        }
    }

    
    void setMode(int state) {
        // Saves the outgoing state in timer so resolveNextAction can return to it.
        timer = this.state;
        this.state = state;
    }

    // Back to state 0, the dispatcher that picks the next behaviour.
    private void returnToIdle() {
        this.state = 0;
    }

    // Ends a waypoint path the way state 18 does: idle state 1 with animation 0.
    private void finishPath() {
        setState(1);
        setFrame(0, -1);
    }

    
    private static boolean hasClearPath(int x1, int y1, int x2, int y2) {
        // Points within 20 of each other count as connected without sampling any tile.
        if(Game.distanceApprox(x1, y1, x2, y2) <= 20)
            return true;
        
        int dx = x2 - x1;
        int dy = y2 - y1;

        int steps;
        
        if(MathUtil.abs(dx) > MathUtil.abs(dy)) {
            // Positions carry 8 fractional bits and tiles are 20 wide, so this counts whole tiles
            // along x. For dx = 25600 (100 px), 25600 / 20 = 1280 and 1280 >> 8 = 5, plus 1 gives 6
            // steps; the +1 keeps steps at least one when dx spans less than a tile.
            steps = MathUtil.abs((dx / 20) >> 8) + 1;
            dx /= steps;
            dy /= steps;
            
            for(int i = 0; i < steps; i++) {
                x1 += dx;
                y1 += dy;

                // Each sample drops the fraction and divides by the tile size: x1 = 12800 is pixel
                // 50, which is tile column 2.
                if(!isWalkableType(Game.tileAt((x1 >> 8) / 20, (y1 >> 8) / 20)))
                    return false;
            }
        } else {
            // The +1 keeps steps at least one when dy spans less than a tile, so the divisions
            // below always have a nonzero divisor.
            steps = MathUtil.abs((dy / 20) >> 8) + 1;
            dx /= steps;
            dy /= steps;
            
            for(int i = 0; i < steps; i++) {
                x1 += dx;
                y1 += dy;

                if(!isWalkableType(Game.tileAt((x1 >> 8) / 20, (y1 >> 8) / 20)))
                    return false;
            }
        }
        return true;
    }

    
    private boolean isInvulnerable() {
        // Invulnerable
        if((attributes[2] & 0x400) != 0) {
            return true;
        }
        return false;
    }

    

    private boolean isRooted() { // immobilized
        if((attributes[2] & 0x100) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True at half of attributes[30] or below, rounded down: with 31 the threshold is 15. The
     * player check uses horizontal distance only, since both y arguments are 0.
     */
    boolean shouldRetreat() {
        // Check if low on HP
        if(attributes[9] <= (attributes[30] >> 1)) {
            return true;
        }
        
        // Check distance to player
        if(isSameSideAs(Game.player) && Game.distanceApprox(posX, 0, Game.player.posX, 0) <= 80) {
            return true;
        }
        return false;
    }

    // Not yet marked for removal (flag 0x8000).
    final boolean isAlive() {
        return (flags & 0x8000) == 0;
    }

    // aiMode is 0 until something alerts the actors.
    private boolean isAlerted() {
        return aiMode != 0;
    }

    final boolean isDying() {
        if(attributes[19] == 25) {
            return true;
        }
        return false;
    }

    boolean isBlocked() {
        if((attributes[2] & 0x40) != 0) {
            return true;
        }
        return false;
    }

    
    private boolean matchesType(int id) {
        // Check IDs
        if(id != attributes[0]) {
            // True only when id equals attributes[0] and that value is 67 or 81.
            return false;
        }
        switch(attributes[0]) {
            case 67: {
                return true;
            } case 81: {
                return true;
            } default: {
                return false;
            }
        }
    }

    
    boolean isSpecialAnim() {
        switch(animator.getTrack()) {
            case 24:
            case 25:
            case 26:
            case 40:
            case 41:
            case 50:
            case 57:
            case 58:
            case 60:
            case 61:
            case 62:
            case 63:
            case 68:
            case 69:
            case 73:
            case 74:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 92:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 123:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
                return true;
            default:
                return false;
        }
    }


    private void markDone() {
        attributes[32] = 1; // Mark as done
        flags |= 4;
    }

    

    private boolean isHasted() {
        if((attributes[2] & 0x1000) != 0) {
            return true;
        }
        return false;
    }

    boolean isShielded() {
        if((attributes[2] & 0x2000) != 0) {
            return true;
        }
        return false;
    }

    
    final boolean isAttacking() {
        if(attributes[29] == 4) {
            return true;
        }
        return false;
    }

    final boolean isCharging() {
        // Only for type 1
        if(type != 1) {
            return false;
        }
        if(attributes[29] == 5) {
            return true;
        }
        return false;
    }

    private boolean isCasting() {
        if(attributes[29] == 6) {
            return true;
        }
        return false;
    }

    private boolean hasActiveTarget() {
        if(waypoint != null && waypoint.kind == 1) {
            return true;
        }
        return false;
    }

    
    final boolean isWaiting() {
        if(attributes[29] == 8) { // waiting
            return true;
        }
        return false;
    }

    final boolean isFlying() {
        if((attributes[2] & 0x200) != 0) {
            return true;
        }
        return false;
    }

    final boolean isPoisoned() {
        if((attributes[2] & 0x4000) != 0) {
            return true;
        }
        return false;
    }

    final boolean isRetreating() {
        if(attributes[29] == 9) { // retreating
            return true;
        }
        return false;
    }

    final boolean isSleeping() {
        if(attributes[29] == 11) { // sleeping
            return true;
        }
        return false;
    }

    private boolean isHurt() {
        if(attributes[29] == 12) { // hurt
            return true;
        }
        return false;
    }

    private boolean isDefending() {
        if(attributes[29] == 10) { // defending
            return true;
        }
        return false;
    }

    private boolean isArmored() {
        if((attributes[2] & 0x800) != 0) {
            return true;
        }
        return false;
    }

    private boolean isMelee() {
        if(attributes[1] == 6) { // is a melee unit
            return true;
        }
        return false;
    }

    private boolean isNearPlayer() {
        // Check vertical distance to the player
        if(MathUtil.abs(posY - Game.player.posY) <= 5120) {
            return true;
        }
        return false;
    }

    
    private boolean tryAttackOrSkill(boolean engaged) {
        // No skill while out of health or while the player would itself retreat. Also none when
        // the shared aiMode is zero and combat is suspended.
        if(attributes[9] <= 0 || Game.player.isHurt() || (aiMode == 0 && isCombatSuspended())) {
            return false;
        }
        
        if(!Game.rectIntersects(bounds, Game.colorTable)) {
            return false;
        }
        
        // Haste is checked before aggression, so an actor with both takes this branch. It needs
        // the target at least 60 away and attributes[34] no longer positive.
        if(isHasted() && attributes[34] <= 0 && engaged && target3 != null && Game.distanceApprox(posX, posY, target3.posX, target3.posY) >= 60) {
            // Stores the default animation and the current state for after the dash, which state
            // 43 runs. Returning true tells callers this turn is used.
            delay = getCurrentAction();
            timer = state;
            // Face towards target
            faceToward(target3.posX, target3.posY);
            
            if(useAlternateJump()) {
                setFrame(22, 1);
            } else {
                setFrame(21, 1);
            }
            state = 43;
            return true;
        }
        if(isAggressive() && attributes[35] <= 0 && engaged && target3 != null && Game.distanceApprox(posX, posY, target3.posX, target3.posY) >= 80) {
            delay = getCurrentAction();
            timer = state;
            faceToward(target3.posX, target3.posY);
            
            // Pick animation by direction to target
            int i = MathUtil.angle(target3.posX - posX, target3.posY - posY);
            // Angles from 138 to 245 pick 89 and 10 to 117 pick 91. Everything else, including 118
            // to 137 and above 245, picks 90.
            if(i >= 138 && i <= 245) {
                setFrame(89, 1);
            } else {
                if(i >= 10 && i <= 117) {
                    setFrame(91, 1);
                } else {
                    setFrame(90, 1);
                }
            }
            state = 44;
            return true;
        }
        if(!engaged && isFleeingState()) {
            state = 15;
            return true;
        }
        return false;
    }

    
    private boolean isAggressive() {
        if(attributes[29] == 2) {
            return true;
        }
        return false;
    }

    final boolean isSummoned() {
        if(attributes[19] == 14) {
            return true;
        }
        return false;
    }

    final boolean isFleeingState() {
        if(attributes[29] == 3) { // fleeing
            return true;
        }
        return false;
    }

    
    private void chooseIdleAction() {
        // Check if summoned
        if(!isSummoned()) {
            // Get random value
            int i = MathUtil.random(0, 100);
            if(isAttacking()) {
                setFrame(193, 1);
            } else if(isSleeping() || isRetreating()) {
                // waitTimer is static, so this clears it for every actor.
                waitTimer = 0;
                setFrame(190, 1);
            } else if(isWaiting()) {
                setFrame(191, 1);
            } else if(i <= 50) {
                setFrame(15, 1);
            } else {
                setFrame(93, 1);
            }
        }
    }

    
    private void queueAction(int action, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        // Check if visible
        if(!Game.rectIntersects(boundsBox, Game.colorTable)) {
            return;
        }
        // Check if waiting
        if(isWaiting()) {
            // Waiting actors always fire kind 14 aimed by facing, whatever action was passed.
            Game.spawnEntityEx(14, arg1, arg2, arg3, arg4, arg5, arg6, false, 0, 10, isLeftFacing()?1:0);
        } else {
            Game.spawnEntity(action, arg1, arg2, arg3, arg4, arg5, arg6, false, 0);
        }
    }

    
    /**
     * Facing values other than 4 to 7 never allow targeting. Facing 6 accepts the wrapped range
     * outside 35 to 175.
     */
    public static boolean canTargetAt(Actor unit, int angle) {
                // Get facing
                int i = unit.getCenterTile();
                // Default
                boolean flag = false;

                // Check direction
                if(i == 5) {
                    if((angle >= 140) && (angle <= 280)) {
                        flag = true;
                    }
                } else if(i == 6) {
                    if((angle < 35) || (angle > 175)) {
                        flag = true;
                    }
                } else if(i == 7) {
                    if((angle >= 35) && (angle <= 175)) {
                        flag = true;
                    }
                } else if(i == 4) {
                    if((angle >= 0) && (angle <= 140)) {
                        flag = true;
                    }
                }
                return flag;
            }

    
    private boolean canSeePlayer(int slot) {
        boolean flag3;
        // Get target range and angle
        int i = Game.distanceApprox(posX, posY, Game.player.posX, Game.player.posY);
        int j = MathUtil.angle(Game.player.posX - posX, Game.player.posY - posY);
        if(Game.player.state == 58 || Game.player.state == 53) {
            return false;
        }
        if(Game.player.state == 4 || Game.player.state == 5) {
            flag3 = canTargetAt(Game.player, j);
        } else {
            flag3 = true;
        }
        // Default
        boolean flag = false;
        // Beyond 160, or when a player in state 4 or 5 faces away from this angle, no slot
        // qualifies.
        if(i > 160 || !flag3) {
            return flag;
        }

        // Each slot covers a 64-wide arc, and slot 4 wraps through 0. Ends are shared, so 32, 96,
        // 160 and 224 each belong to two slots. Slot values other than 0, 2, 4 and 6 always give
        // false.
        switch (slot) {
            case 0: {
                if((j >= 96) && (j <= 160)) {
                    flag = true;
                }
                break;

            }
            case 2: {
                if((j >= 160) && (j <= 224)) {
                    flag = true;
                }
                break;
            }
            case 4: {
                if((j <= 32) || (j >= 224)) {
                    flag = true;
                }
                break;
            }
            case 6: {
                if((j >= 32) && (j <= 96)) {
                    flag = true;
                }
                break;
            }
        }
        return flag;
    }

    
    
    /**
     * 122880 and 81920 are 480 and 320 px in 8-bit fixed point.
     */
    private void updateMovement2() {
        // Player within horizontal range
        boolean flag5 = MathUtil.abs(Game.player.posX - posX) < 122880;

        // Player within vertical range
        boolean flag6 = MathUtil.abs(Game.player.posY - posY) < 81920;

        // Within 120 px (30720) of the viewport's right edge, the goal is x 220 with animation 68
        // instead of x 20 with 69. Goal y is the viewport top plus 160 px (40960).
        if(flag5 && flag6 && attributes[9] > 0 && attributes[46] == 1) {
            // Set tile X offset
            int i = 20;
            // Set animation
            int k = 69;
            // Check if near the right edge of the view
            if(posX > Game.colorTable[2] - 30720) {
                i = 220;
                k = 68;
            }
            // Show the off-screen marker there
            if(spawnLinked(k, Game.colorTable[0] + (i << 8), Game.colorTable[1] + 40960)) {
                setLeaderFlagsOn();
            }
        } else {
            updateMovement();
        }
        if(attributes[46] == 0) {
            updateMovement();
        }
    }

    
    private void decideCombat(boolean engaged) {
        if(tryAttackOrSkill(engaged)) {
            return;
        } else if(isRooted() && shouldRetreat()) {
            waypoint = null;
            setAction(38);
            return;
        } else if(!engaged) {
            setAction(2);
            setFrame(2, -1);
            return;
        } else if(isAggressive()) {
            setFrame(0, -1);
            return;
        } else if(attributes[16] <= 0) {
            if(animator.isFinished()) {
                setFrame(54, 1);
                setAction(13);
            }
            return;
        }
        // Reaching here needs target3 set, since it is read without a null check.
        faceToward(target3.posX, target3.posY);
        setFrame(adjustForDirection(5, distanceToTarget()), 1);
        updateBoundsFor(2);
        // Check if it has damage
        if(attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
            // An all-zero attack box fires nothing and spends no shot.
            queueAction(1, MathUtil.angle(target3.posX - posX, target3.posY - posY), attackBox[0], attackBox[1], layer2, posX, posY);
            attributes[16]--;
        }
    }

    
    private void updateChase(boolean engaged) {
        if(attributes[9] <= 0) {
            updateAi2();
            return;
        }
        
        if(tryAttackOrSkill(engaged)) {
            return;
        }
        
        if(owner != null && !Game.pointInRect(Game.player.posX, Game.player.posY, owner.boundsBox)) {
            owner = null;
        }
        
        if(Game.isSpecialMode() && engaged && !isNearPlayer()) {
            setFrame(1, 1);
            setAction(81);
            return;
        }
        
        if(isArmored() && Game.player.state == 4) {
            if(waypoint == null) {
                // An id of -1 means no waypoint to head for, so the actor idles.
                if(attributes[10] == -1) {
                    setFrame(0, -1);
                    return;
                } else {
                    waypoint = findUnitById(attributes[10]);
                }
            }
            // Leaves only when neither coordinate matches the waypoint. Setting attributes[19] to
            // 8 lets the actor skip the not-engaged exits below.
            if(posX != waypoint.posX && posY != waypoint.posY) {
                attributes[19] = 8;
                setAction(61);
                return;
            }
        }
        
        
        if(isRooted() && shouldRetreat()) {
            waypoint = null;
            setAction(38);
            return;
        } else if(attributes[19] != 8) {
            if(!engaged) {
                setFrame(2, -1);
                setAction(2);
                return;
            }
        }
        
        // aiMode is static, so a shot by any actor affects this check for all of them.
        if(aiMode > 0 && attributes[19] != 8 && overlapsUnit(Game.player) && !Game.rectIntersects(bounds, Game.colorTable)) {
            setFrame(2, -1);
            setAction(52);
            return;
        } else if(overlapsUnit(this) && findBestTarget(engaged)) {
            return;
        } else if(target3 != null) {
            // Check if has target
            faceToward(target3.posX, target3.posY);
        }
        
        if(isAggressive()) {
            setFrame(0, -1);
        } else if(attributes[16] <= 0) {
            if(!animator.isFinished()) {
                return;
            } else if(isWaiting()) {
                setFrame(153, 1);
                attributes[27] = attributes[26];
            } else if(isAttacking()) {
                attributes[27] = attributes[26];
            } else {
                setFrame(53, 1);
            }
            setAction(13);
        } else if(target3 == null) {
            setFrame(0, 1);
        } else {
            if(Game.isSpecialMode()) {
                // Check if target is attackable and close
                if(target3.type == 0 && isAttackable(target3.state) && Game.distanceBetween(Game.player, this) <= 20 && !Config.meleeDisabled) {
                    setAction(64);
                    return;
                } else if(attributes[27] > 0) {
                    setFrame(0, 1);
                    attributes[27]--;
                    return;
                }
            } else {
                // Check if target is attackable and not poisoned
                if(target3.type == 0 && isAttackable(target3.state) && !isPoisoned()) {
                    int i = Game.distanceBetween(target3, this);

                    // Get angle of target
                    int k;

                    k = MathUtil.angle(target3.posX - posX, target3.posY - posY);

                    // Sector direction
                    k = (MathUtil.toDegrees(k) + 45) / 90;

                    // Check distance
                    int l = 40;
                    // Adding 45 before dividing by 90 centres each sector on an axis: 0 to 44
                    // degrees give 0 and 45 to 134 give 1. Angles from 315 give 4, which keeps the
                    // 40 reach like sector 0. Sectors 1 and 3 halve the melee reach to 20.
                    if(k == 1 || k == 3) {
                        l = 20;
                    }

                    // Check if target is very close
                    if((i <= l) && hasLineOfSight()) {
                        if(!isAttacking() || attributes[53] != 0) {
                            setAction(64);
                        }
                    }
                }
            }
            
            if(isWaiting()) {
                int j1 = distanceToTarget();
                int i2 = 0;
                // The bands share their end values and later checks override earlier ones, so 149
                // and 234 give 176, 21 gives 175 and 42 gives 154. Every value falls in some band,
                // so i2 is never left at 0.
                if(j1 >= 149 && j1 <= 234) {
                    i2 = 177;
                }
                if(j1 >= 106 && j1 <= 149 || j1 >= 234 || j1 <= 21) {
                    i2 = 176;
                }
                if(j1 >= 85 && j1 <= 106 || j1 >= 21 && j1 <= 42 ) {
                    i2 = 175;
                }
                if(j1 >= 42 && j1 <= 85) {
                    i2 = 154;
                }
                if(j1 >= 64 && j1 <= 192) {
                    setVisible(true);
                } else {
                    setVisible(false);
                }
                setFrame(i2, 1);
            } else {
                // Check if attacking
                if(isAttacking()) {
                    int l1;
                    if(!Game.isSimpleAim()) {
                        int k1 = distanceToTarget();
                        l1 = 183;
                        // Only values above 128 or below 0 keep 183. From 42 up to just below 85
                        // the later check gives 187, so 42 itself is 187 and not 186. Exactly 64
                        // becomes 188, and 0 to 41 and 85 to 128 give 186.
                        if(k1 >= 85 && k1 <= 128 || k1 >= 0 && k1 <= 42) {
                            l1 = 186;
                        }
                        if(k1 >= 64 && k1 < 85 || k1 >= 42 && k1 < 64) {
                            l1 = 187;
                        }
                        if(k1 == 64) {
                            l1 = 188;
                        }
                        if(k1 >= 64 && k1 <= 128) {
                            setVisible(true);
                        } else {
                            setVisible(false);
                        }
                        
                        
                    } else {
                        l1 = 186;
                    }
                    setFrame(l1, 1);
                } else {
                    setFrame(adjustForDirection(5, distanceToTarget()), 1);
                }
            }
            
            updateBoundsFor(2);
            // Check if it has damage
            if(attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                int i1;
                if(Game.isSpecialMode()) {
                    // The two y terms cancel to target3.y - boundsBox[1], so the angle is measured
                    // from boundsBox[1] rather than from y.
                    i1 = MathUtil.angle(target3.posX - posX, (target3.posY - posY) + (posY - boundsBox[1]));
                    queueAction(17, i1, attackBox[0], attackBox[1], layer2, posX, posY);
                    // Ten passes of the attributes[27] countdown above must go by before the next
                    // special-mode shot.
                    attributes[27] = 10;
                } else {
                    int xDif = target3.posX - posX;
                    int yDif = target3.posY - posY;
                    // Check if the player's animation is one of the blocked types
                    boolean flag = false;
                    Actor actor1 = Game.player;
                    int ai[] = blockedTypes;
                    if(ai != null && actor1 != null && actor1.getCurrentAction() != -1) {
                        for(int j = 0; j < ai.length; j++) {
                            if(actor1.getCurrentAction() != ai[j]) {
                                continue;
                            }
                            flag = true;
                            break;
                        }
                    }
                    
                    if(flag) {
                        // Against these player animations the aim point moves 0x7800 (120 px in
                        // 8-bit fixed point) along +y before the angle is taken.
                        yDif += 0x7800;
                    }
                    i1 = MathUtil.angle(xDif, yDif);
                    if(attributes[53] == 1) {
                        queueAction(25, i1, attackBox[0], attackBox[1], layer2, posX, posY);
                    } else {
                        // Check if poisoned
                        if(isPoisoned()) {
                            // Adds the player's velX to the third argument and to the start x, and
                            // also passes it as the last argument.
                            Game.spawnEntity(1, i1, attackBox[0] + ((Actor) Game.player).velX,
                                    attackBox[1], layer2, posX + ((Actor) Game.player).velX, posY, false, ((Actor) Game.player).velX);
                        } else {
                            // Sets the shared timer read by every actor's chase, wander and idle
                            // updates.
                            aiMode = 2;
                            queueAction(1, i1, attackBox[0], attackBox[1], layer2, posX, posY);
                        }
                    }
                }
                if(Game.isSpecialMode()) {
                    // In special mode the shot count is refilled to 10 instead of spent, so it
                    // never runs out there.
                    attributes[16] = 10;
                } else {
                    attributes[16]--;
                }
            }
        }

    }

    
    private void updateWander(boolean engaged) {
        if(attributes[9] <= 0) {
            updateAi2();
            return;
        }
        
        if(tryAttackOrSkill(engaged)) {
            return;
        } else if(isRooted() && shouldRetreat()) {
            waypoint = null;
            setAction(38);
            return;
        }
        
        if(!engaged && !overlapsUnit(Game.player)) {
            if(Game.distanceApprox(posX, posY, attributes[3], attributes[4]) <= 20) {
                setFrame(0, 1);
                setAction(8);
                return;
            }
            setFrame(52, 1);
            // Go to co-ordinates
            setAction(attributes[19]);
            return;
        } else if(target3 == Game.player && Game.chaseEnabled) {
            // Frees every waypoint this actor owns among the first slotCount entries.
            // attributes[22] is cleared only if one was found.
            if(!engaged) {
                // Release waypoints claimed by this actor
                for(int i = 0; i < slotCount; i++) {
                    if(pool[i].owner == ownerId) {
                        // Remove ID
                        pool[i].owner = -1;
                        attributes[22] = 0;
                    }
                }
                faceToward(target3.posX, target3.posY);
            }
            findBestTarget(engaged);
            return;
        } else if(aiMode != 0) {
            if(attributes[19] != 8 && overlapsUnit(Game.player)) {
                setFrame(2, -1);
                setAction(52);
                return;
            }
            setFrame(49, 1);
        } else {
            setFrame(0, 1);
        }
    }

    
    private void updateStand(boolean engaged) {
        if(attributes[9] <= 0) {
            updateAi2();
            return;
        }
        
        if(owner != null && !Game.pointInRect(Game.player.posX, Game.player.posY, owner.boundsBox)) {
            owner = null;
        }
        
        if(engaged) {
            // Animation 220 has to finish before the actor moves to action 1. Any other default
            // switches at once.
            if(getCurrentAction() != 220) {
                setAction(1);
            } else if(animator.isFinished()) {
                setAction(1);
            }
        } else {
            if(aiMode != 0) {
                if(isWaiting()) {
                    setFrame(180, 1);
                } else {
                    setFrame(49, 1);
                }
            } else if(getCurrentAction() != 0) {
                if(isWaiting()) {
                    setFrame(180, 1);
                } else {
                    setFrame(0, 1);
                }
            } else if(animator.isFinished())
                setFrame(getCurrentAction(), 1);
        }
    }

    
    private void resolveNextAction() {
        // Check if animation is complete
        if(!animator.isFinished() && attributes[9] > 0 && !isDying() && lastStatus != -1) {
            return;
        }
        // A raised attributes[31] points this actor and every type 1 actor at the player and
        // clears the flag on all of them, so it acts once.
        if(attributes[31] > 0) {
            attributes[31] = 0;
            // Target the player
            target3 = Game.player;
            for(int i = 0; i < Game.bulletCount; i++) {
                if(Game.entityPool[i].type == 1) {
                    Game.entityPool[i].attributes[31] = 0;
                    Game.entityPool[i].target3 = Game.player;
                }
            }
        }
        
        // Check if summoned
        if(isSummoned()) {
            setAction(14);
        } else if(timer > 0) {
            setAction(timer);
        } else {
            updateDefaultAction();
        }
    }

    private boolean findTarget()
    {
        updateBoundsFor(0);
        for(int i = 0; i < Game.mapScrollX; i++)
        {
            Actor le = Game.activeSprites[i];
            if(le == null)
                continue;
            if(le.state == 2)
                continue;
            if(le.attributes[0] == 1 || le.attributes[0] == 25 || le.attributes[0] == 8 || le.attributes[0] == 10 || le.attributes[0] == 5 || le.attributes[0] == 14 || le.attributes[0] == 18 || le.attributes[0] == 21 || le.attributes[0] == 22 || le.attributes[0] == 23 || le.attributes[0] == 24)
                continue;
            // This test does not depend on le. Once it holds, every remaining actor is skipped for
            // this call.
            if(cachedTiles != null && cachedTiles[0] != cachedTiles[2] && isSummoned() && Game.pointInRect(posX, posY, cachedTiles))
                continue;
            if(le.attributes[0] == 2 || le.attributes[0] == 20)
            {
                if(le.attributes[0] == 20)
                {
                    // Kind 20 keeps its position in attributes[15] and [16] already in shifted
                    // units. Other kinds store it unshifted, hence the << 8 on the next test.
                    if(Game.pointInRect(le.attributes[15], le.attributes[16], boundsBox))
                        le.state = 2;
                } else
                if(Game.pointInRect(le.attributes[15] << 8, le.attributes[16] << 8, boundsBox))
                    le.state = 2;
                Game.player.updateBoundsFor(0);
                // area around the player
                int viewBox[] = {
                    (Game.player.posX - 3840) + 0, (Game.player.posY - 3072) + 0, (Game.player.posX + 3840) - 0, (Game.player.posY + 3072) - 0
                };
                if(!Game.pointInRect(le.attributes[15] << 8, le.attributes[16] << 8, bounds))
                {
                    if(le.attributes[0] != 20 || !Game.pointInRect(le.attributes[15] << 8, le.attributes[16] << 8, Game.player.boundsBox))
                        continue;
                    int offset = 0;
                    if(Game.canReact() && type == 14 && attributes[1] == 4)
                        offset = -1024;
                    if(!Game.pointInRect(posX, posY - 1024 + offset, viewBox))
                        continue;
                }
                if(le.attributes[0] != 7)
                {
                    onHit(this, getDamage(le.attributes[0]), 0, le.attributes[3], le.attributes[4]);
                    if(Game.canReact())
                    {
                        if(Game.player.getCurrentAction() != 2 && state != 16 && state != 6)
                            Game.player.setFrame(2, 1);
                        else
                        if(Game.player.getCurrentAction() != 2 && (state == 16 || state == 6))
                            Game.player.setFrame(3, 1);
                    }
                }
                // Only one hit is taken per call: the first matching actor ends the scan.
                return true;
            }
            if(isRangedType(le.attributes[0]) && Game.rectIntersects(le.boundsBox, boundsBox))
            {
                onHit(this, getDamage(le.attributes[0]), 1, le.attributes[3], le.attributes[4]);
                return true;
            }
            if(!Game.entityHitsRect(le, boundsBox))
                continue;
            if(le.attributes[0] != 7)
            {
                // In state 3 a random roll can let a non-ranged hit through without effect. The
                // scan then returns false at once, so actors later in the list are not checked
                // this frame.
                if(state == 3 && !isRangedType(le.attributes[0]) && MathUtil.random(0, 10) < 8)
                    return false;
                onHit(this, getDamage(le.attributes[0]), 0, le.attributes[3], le.attributes[4]);
                // Setting state 2 makes the scan skip this actor from now on, so one contact is
                // counted only once. Kind 16 is also removed.
                le.state = 2;
                if(le.attributes[0] == 16)
                    le.markRemoved();
            }
            return true;
        }

        return false;
    }

    private void updateMovement3()
    {
        if(aiController == null || aiController.isFinished())
        {
            // attributes[3] and [4] record the resting position. updateFlee and updateCharge later
            // measure their vertical offsets and the return point from it.
            attributes[3] = posX;
            attributes[4] = posY;
            // The order sets the priority: flag bit 8 of attributes[2] wins over dying, which wins
            // over flying, and only otherwise does the idle action 1 run with attributes[19] set
            // to 8.
            if((attributes[2] & 8) == 8)
            {
                setAction(11);
                return;
            }
            if(isDying())
            {
                if(targetMarker())
                    setFrame(105, 1);
                else
                    setFrame(75, 1);
                setAction(25);
                return;
            }
            if(isFlying())
            {
                setAction(6);
                return;
            }
            attributes[19] = 8;
            setAction(1);
            return;
        }
        aiController.tick();
        int anim = getCurrentAction();
        if(anim >= 5 & anim <= 11)
        {
            updateBoundsFor(2);
            if(attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0)
            {
                // direction of the shot for each frame of the attack animation
                int j = 0;
                if(frameOffset(flags) == 4)
                {
                    switch(anim)
                    {
                    default:
                        break;

                    case 7:
                        j = 234;
                        break;

                    case 8:
                        j = 0;
                        break;

                    case 9:
                        j = 21;
                        break;

                    case 10:
                        j = 42;
                        break;

                    case 5:
                        j = 192;
                        break;

                    case 6:
                        j = 213;
                        break;

                    case 11:
                        j = 64;
                        break;
                    }
                } else
                if(frameOffset(flags) == 0)
                    switch(anim)
                    {
                    case 5:
                        j = 192;
                        break;

                    case 6:
                        j = 170;
                        break;

                    case 7:
                        j = 149;
                        break;

                    case 8:
                        j = 128;
                        break;

                    case 9:
                        j = 106;
                        break;

                    case 10:
                        j = 85;
                        break;

                    case 11:
                        j = 64;
                        break;
                    }
                queueAction(1, j, attackBox[0], attackBox[1], layer2, posX, posY);
            }
        }
    }

    private void updateCombat()
    {
        if(attributes[9] <= 0)
        {
            updateAi2();
            return;
        }
        if(waypoint != null && isRooted() && shouldRetreat())
        {
            chooseStance();
            setAction(6);
            return;
        }
        if(attributes[19] != 8 && overlapsUnit(Game.player) && !Game.rectIntersects(bounds, Game.colorTable))
        {
            setFrame(2, -1);
            setAction(52);
            return;
        }
        if(isWaiting())
        {
            attributes[27]--;
            int i = distanceToTarget();
            int j = 0;
            // Later tests overwrite earlier ones, so where ranges overlap the last match wins. For
            // example, 149 first gives 179, then 181, and 234 ends as 181. Values matching no test
            // keep 0.
            if(i >= 149 && i <= 234)
                j = 179;
            if(i >= 106 && i <= 149 || i >= 234 || i <= 21)
                j = 181;
            if(i >= 85 && i <= 106 || i >= 21 && i <= 42)
                j = 180;
            if(i >= 42 && i <= 85)
                j = 180;
            if(i >= 64 && i <= 192)
                setVisible(true);
            else
                setVisible(false);
            setFrame(j, 1);
            chooseStance();
            if(attributes[27] <= 0)
                setAction(1);
            return;
        }
        if(isAttacking())
        {
            attributes[27]--;
            chooseStance();
            int k = distanceToTarget();
            int l = 183;
            // As above, the last matching test wins: exactly 64 ends as 185 even though it also
            // falls in the 184 range. Values above 128 keep the default 183.
            if(k >= 85 && k <= 128 || k >= 0 && k <= 42)
                l = 183;
            if(k >= 64 && k < 85 || k >= 42 && k < 64)
                l = 184;
            if(k == 64)
                l = 185;
            if(k >= 64 && k <= 128)
                setVisible(true);
            else
                setVisible(false);
            setFrame(l, 1);
            if(attributes[27] <= 0)
                setAction(1);
            return;
        }
        if(Game.isHeroBusy())
        {
            if(getCurrentAction() != 23)
                setFrame(53, 1);
        } else
        if(getCurrentAction() != 53 && getCurrentAction() != 54)
        {
            boolean flag = false;
            switch(getCurrentAction())
            {
            case 3:
            case 4:
            case 13:
            case 14:
            case 22:
            case 54:
            case 119:
                flag = true;
                break;
            }
            if(flag)
                setFrame(54, 1);
            else
                setFrame(53, 1);
        }
        // When the animation ends, the stance is chosen again and the default action takes over.
        if(animator.isFinished())
        {
            chooseStance();
            updateDefaultAction();
        }
    }

    private void updateShoot()
    {
        updateBoundsFor(0);
        if(boundsBox[0] != boundsBox[2] && attributes[34] <= 0)
        {
            // attributes[34] is a cooldown: each shot resets it to 100, and no shot fires until it
            // is 0 or below.
            attributes[34] = 100;
            Game.playShortSound(26);
            if(isPoisoned())
                setupSpawn(16, Game.player.posX + 40960, Game.player.posY);
            else
                setupSpawn(16, target3.posX, target3.posY);
        }
        if(animator.isFinished())
        {
            setFrame(delay, 1);
            // A negative timer keeps the current action after the animation ends.
            if(timer >= 0)
                setAction(timer);
        }
    }

    private void updateSpawnChild()
    {
        updateBoundsFor(2);
        if(attackBox[0] != attackBox[2] && attributes[35] <= 0)
        {
            attributes[35] = 60;
            int i = attackBox[0];
            int j = attackBox[1];
            // The random spread is a multiple of 15. It only moves the start point recorded in
            // attributes[4] and [5]; the child itself is spawned at attackBox[0], [1].
            int k = MathUtil.random(32) * 15;
            int l = 0;
            int i1 = 0;
            int j1 = 23;
            // Animations other than 89, 90 and 91 spawn kind 23 with no spread and no velocity.
            switch(getCurrentAction())
            {
            case 91:
                if(isLeftFacing())
                {
                    j1 = 26;
                    i -= k;
                    j += k;
                    l = -768;
                    i1 = 768;
                } else
                {
                    j1 = 24;
                    i += k;
                    j += k;
                    l = 768;
                    i1 = 768;
                }
                break;

            case 89:
                if(isLeftFacing())
                {
                    j1 = 28;
                    i -= k;
                    j -= k;
                    l = -768;
                    i1 = -768;
                } else
                {
                    j1 = 30;
                    i += k;
                    j -= k;
                    l = 768;
                    i1 = -768;
                }
                break;

            case 90:
                if(isLeftFacing())
                {
                    j1 = 27;
                    i -= k;
                    l = -768;
                } else
                {
                    j1 = 23;
                    i += k;
                    l = 768;
                }
                break;
            }
            int k1 = target3.posX;
            // l1 is the vertical middle of the target's box. attributes[6] and [7] get the
            // midpoint between start and target, and [8] and [9] the target itself.
            int l1 = target3.boundsBox[1] + target3.boundsBox[3] >> 1;
            int i2 = i + k1 >> 1;
            Actor le = Game.spawnPuff(attackBox[0], attackBox[1], 4, j1);
            le.layer2 = layer2;
            le.attributes[2] = -5;
            le.attributes[4] = i;
            le.attributes[5] = j;
            le.attributes[6] = i2;
            le.attributes[7] = j + l1 >> 1;
            le.attributes[8] = k1;
            le.attributes[9] = l1;
            le.velX = l;
            le.velY = i1;
        }
        if(animator.isFinished())
        {
            setFrame(delay, 1);
            if(timer >= 0)
                setAction(timer);
        }
    }

    private void updateFollow()
    {
        if(target == null)
            target = Game.findEntityAt(attributes[18]);
        if(isInvulnerable())
        {
            if(target == null)
                return;
            target.posX = posX;
            target.posY = posY;
            if(attributes[26] == 0)
            {
                attributes[27]--;
                if(attributes[27] < 0 && attributes[28] > 0)
                {
                    // The ramp speeds up as it goes: 1 per tick below 30, 3 from 30 to 59, 5 from
                    // 60. Reaching 240 wraps to 0, waits 30 ticks and uses up one pass from
                    // attributes[28].
                    if(attributes[20] >= 60)
                        attributes[20] += 5;
                    else
                    if(attributes[20] >= 30)
                        attributes[20] += 3;
                    else
                        attributes[20]++;
                    if(attributes[20] >= 240)
                    {
                        attributes[20] = 0;
                        attributes[27] = 30;
                        attributes[28]--;
                        // When the last pass ends, the actor whose id is in attributes[13] has its
                        // flags cleared; an id of 0 or below is ignored.
                        if(attributes[28] <= 0 && attributes[13] > 0)
                        {
                            Actor le = Game.findEntityAt(attributes[13]);
                            if(le != null)
                                le.clearFlags();
                        }
                    }
                }
            } else
            {
                attributes[27]--;
                // When attributes[26] is set, the value ramps back down by 5 per tick to 0, then
                // clears attributes[26] so the next call ramps up again.
                if(attributes[27] < 0)
                {
                    attributes[20] -= 5;
                    if(attributes[20] <= 0)
                    {
                        attributes[20] = 0;
                        attributes[27] = 30;
                        attributes[26] = 0;
                    }
                }
            }
            if(attributes[27] < 0 && attributes[28] > 0)
                target.attributes[6] = Game.colorTable[0] + (attributes[20] << 8);
            else
                target.attributes[6] = Game.colorTable[0] + 0x7800;
            if(attributes[20] <= 0)
                target.attributes[7] = Game.player.hitBox[1] + Game.player.hitBox[3] >> 1;
            faceToward(target.attributes[6], target.attributes[7]);
            MathUtil.angle(target.attributes[6] - posX, target.attributes[7] - posY);
            return;
        }
        if(attributes[31] > 0)
        {
            target3 = Game.findEntityAt(attributes[31]);
            if(target3 == null)
                canAttack(posX, posY);
        }
        int k = distanceToTarget();
        if(target3 != null)
        {
            faceToward(target3.posX, target3.posY);
            if(attributes[16] <= 0)
                setFrame(adjustForDirection(126, k), -1);
            else
                setFrame(adjustForDirection(31, k), -1);
            target.target3 = target3;
            if(target != null && target.type == 6)
            {
                target.state = 1;
                target.faceToward(target3.posX, target3.posY);
                if(attributes[16] <= 0)
                    target.setFrame(adjustForDirection(0, k), -1);
                else
                    target.setFrame(adjustForDirection(7, k), -1);
            }
            if(attributes[16] <= 0)
            {
                attributes[17]--;
                if(attributes[17] <= 0)
                    chooseStance();
            } else
            {
                attributes[16]--;
            }
        }
        // stay attached to the linked actor, above or below it depending on the animation
        if(getCurrentAction() == 31 || getCurrentAction() == 32 || getCurrentAction() == 33 || getCurrentAction() == 126 || getCurrentAction() == 127 || getCurrentAction() == 128)
        {
            // Carried with the linked actor: 256 below it for animations 31–33 and 126–128, 256
            // above it otherwise.
            posX = target.posX;
            posY = target.posY + 256;
        } else
        {
            posX = target.posX;
            posY = target.posY - 256;
        }
    }

    private void updateAlert()
    {
        int i = 0;
        if(!Game.isHeroBusy())
        {
            if(Game.player.animator.getPosition() != 213)
                if(posX < Game.player.posX)
                    setVisible(true);
                else
                    setVisible(false);
            posX = Game.player.posX;
        } else
        if(isLeftFacing())
            posX = Game.player.posX + 0x1400;
        else
            posX = Game.player.posX - 0x1400;
        posY = Game.player.posY + 256;
        if(Game.player.animator.getPosition() == 20 && Game.player.animator.getPosition() == Game.player.animator.getSequence().getTileId(animator.getPosition()) >> 1)
            Game.playShortSound(18);
        if(Game.player.animator.getPosition() == 127)
            i = 142;
        else
        if(Game.player.animator.getPosition() == 184)
            i = 167;
        else
        if(Game.player.animator.getPosition() == 213)
            i = 92;
        else
            i = 56;
        setFrame(i, 1);
        setAction(12);
        // Zeroing attributes[9] makes the next updateCombat go straight to updateAi2.
        attributes[9] = 0;
        if(target == null)
            target = Game.findEntityAt(attributes[18]);
        if(target != null && target.type == 6)
        {
            target.state = 0;
            target.setFrame(target.attributes[1], -1);
            // Only bit 0 of attributes[11] is copied, and it is ORed in, so a set facing bit is
            // never cleared here.
            target.flags |= target.attributes[11] & 1;
        }
    }

    private void updateAttackMode(boolean flag)
    {
        if(waypoint == null)
        {
            // attributes[10] of -1 means no waypoint; the method does nothing until one is
            // assigned.
            if(attributes[10] == -1)
                return;
            waypoint = findUnitById(attributes[10]);
        }
        if(hasActiveTarget())
        {
            if(tryAttackOrSkill(flag))
                return;
            if(Game.rectIntersects(bounds, Game.colorTable))
            {
                if(attributes[16] <= 0)
                {
                    if(animator.isFinished())
                    {
                        setFrame(53, 1);
                        setAction(13);
                    }
                    return;
                }
                setFrame(adjustForDirection(5, distanceToTarget()), 1);
                if(attributes[16] > 0 && target3 != null)
                {
                    if(target3.type == 0 && isAttackable(target3.state))
                    {
                        faceToward(target3.posX, target3.posY);
                        int i = Game.distanceBetween(target3, this);
                        int j = MathUtil.angle(target3.posX - posX, target3.posY - posY);
                        j = MathUtil.normalizeAngle(j);
                        // Adding 45 and dividing by 90 rounds the normalized angle to the nearest
                        // quarter turn. Quarters 1 and 3 get the shorter reach of 20; for example,
                        // an angle of 100 gives (100 + 45) / 90 = 1.
                        j += 45;
                        j /= 90;
                        int k = 40;
                        if(j == 1 || j == 3)
                            k = 20;
                        if(i <= k && hasLineOfSight())
                            setAction(64);
                    }
                    updateBoundsFor(2);
                    if(attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0)
                    {
                        queueAction(1, MathUtil.angle(target3.posX - posX, target3.posY - posY), attackBox[0], attackBox[1], layer2, posX, posY);
                        attributes[16]--;
                    }
                }
            } else
            {
                faceToward(waypoint.posX, waypoint.posY);
                setFrame(1, 1);
                if(moveToward(waypoint.posX, waypoint.posY, 1280))
                {
                    // The waypoint's delay is copied into attributes[20], which updateWait
                    // and updateBurst count down to 0 before switching to action 26.
                    attributes[20] = waypoint.delay;
                    velX = velY = 0;
                    if(waypoint.kind == 4)
                    {
                        // Kind 4 waypoints start a burst: 6 shots in attributes[28], then a pause
                        // of 6 ticks in attributes[17], as reloaded by updateBurst.
                        attributes[28] = 6;
                        attributes[17] = 6;
                        setAction(28);
                    } else
                    {
                        setAction(27);
                    }
                }
            }
        } else
        {
            faceToward(waypoint.posX, waypoint.posY);
            setFrame(4, 1);
            if(moveToward(waypoint.posX, waypoint.posY, 1280))
            {
                attributes[20] = waypoint.delay;
                velX = velY = 0;
                if(waypoint.kind == 4)
                {
                    attributes[28] = 6;
                    attributes[17] = 6;
                    setAction(28);
                } else
                {
                    setAction(27);
                }
            }
        }
    }

    private void updateWait(boolean flag) {
        if(tryAttackOrSkill(flag))
            return;
        if(isCharging())
        {
            setFrame(119, 1);
            if(!flag)
                attributes[26] = attributes[26];
            if(attributes[27] > 0)
                attributes[27]--;
            else
            {
                // Once the charge count in attributes[27] runs out, it is reloaded from
                // attributes[26] before the burst action 28 starts.
                attributes[27] = attributes[26];
                setFrame(3, -1);
                setAction(28);
            }
        } else
        {
            setFrame(3, -1);
            if(attributes[20] > 0)
                attributes[20]--;
            else
                setAction(26);
        }
    }

    private boolean updateBurst(boolean flag) {
        if(tryAttackOrSkill(flag))
            return flag;
        if(attributes[28] > 0)
        {
            attributes[28]--;
            setFrame(adjustForDirection(5, distanceToTarget()), 1);
            if(target3 == null)
            {
                aiMode = 2;
                flag = canAttack(posX, posY);
            } else
            {
                faceToward(target3.posX, target3.posY);
                if(target3.type == 0 && isAttackable(target3.state))
                {
                    int i = Game.distanceBetween(target3, this);
                    int j = MathUtil.angle(target3.posX - posX, target3.posY - posY);
                    j = MathUtil.normalizeAngle(j);
                    j += 45;
                    j /= 90;
                    int k = 40;
                    if(j == 1 || j == 3)
                        k = 20;
                    if(i <= k && hasLineOfSight())
                        setAction(64);
                }
                if(attributes[16] > 0)
                {
                    updateBoundsFor(2);
                    if(attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0)
                    {
                        queueAction(1, MathUtil.angle(target3.posX - posX, target3.posY - posY), attackBox[0], attackBox[1], layer2, posX, posY);
                        attributes[16]--;
                    }
                }
            }
        } else
        {
            if(isCharging())
            {
                // Out of shots while charging: the shot count is set to 30 and the actor goes back
                // to action 27 rather than pausing.
                attributes[28] = 30;
                setAction(27);
                chooseStance();
                return flag;
            }
            if(attributes[17] > 0)
            {
                attributes[17]--;
                setFrame(adjustForDirection(42, distanceToTarget()), -1);
            } else
            {
                attributes[28] = 6;
                attributes[17] = 6;
                chooseStance();
            }
        }
        // The waypoint wait in attributes[20] does not count down while charging.
        if(!isCharging())
        {
            if(attributes[20] > 0)
                attributes[20]--;
            else
                setAction(26);
        }
        // flag is returned possibly replaced by canAttack when no target was set.
        return flag;
    }

    private boolean hasLineOfSight() {
        // There is no line of sight while the player is in state 7 or outside the region map.
        if(Game.player.state != 7 && Game.rectContains(Game.player.bounds, Game.colorTable))
            return !hasClearLine(Game.player.posX, Game.player.posY, posX, posY, 2);
        else
            return false;
    }

    /**
     * Returns false for states in which an actor must not be chosen as a ranged target.
     */
    private static boolean isAttackable(int i)
    {
        switch(i)
        {
        default:
            return true;

        case 16:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 65:
        case 66:
        case 67:
        case 68:
        case 73:
        case 74:
        case 75:
        case 76:
            return false;
        }
    }

    private void updateFlee()
    {
        if(animator.isFinished())
            setFrame(121, -1);
        // Vertical position is pinned to the resting Y from attributes[4] each tick while fleeing.
        posY = attributes[4];
        if(posX < Game.player.posX)
        {
            posY = attributes[4];
            updateDefaultAction();
            return;
        }
        if(attributes[17] > 0)
        {
            attributes[17]--;
        } else
        {
            // After the countdown the actor drops 1280 below its resting Y and waits 40 ticks
            // under action 51.
            posY = attributes[4] + 1280;
            setFrame(2, -1);
            attributes[17] = 40;
            setAction(51);
        }
    }

    private boolean updateCharge(boolean flag)
    {
        if(tryAttackOrSkill(flag))
            return flag;
        // While charging, the actor is held 2560 below its resting Y.
        posY = attributes[4] + 2560;
        if(attributes[28] > 0)
        {
            // With no ammo left in attributes[16], the charge ends in animation 53 and action 13.
            if(attributes[16] <= 0)
            {
                setFrame(53, 1);
                setAction(13);
                return flag;
            }
            attributes[28]--;
            setFrame(adjustForDirection(5, distanceToTarget()), 1);
            if(target3 == null)
            {
                aiMode = 2;
                flag = canAttack(posX, posY);
            } else
            {
                faceToward(target3.posX, target3.posY);
                if(attributes[16] > 0)
                {
                    updateBoundsFor(2);
                    if(attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0)
                    {
                        queueAction(1, MathUtil.angle(target3.posX - posX, target3.posY - posY), attackBox[0], attackBox[1], layer2, posX, posY);
                        attributes[16]--;
                    }
                }
            }
        } else
        if(posX < Game.player.posX)
        {
            if(attributes[28] <= 0)
                attributes[28] = 15;
        } else
        {
            attributes[28] = 15;
            setFrame(120, 1);
            // It returns to the resting X, 1280 below resting Y, with facing taken from bit 0 of
            // attributes[1].
            posX = attributes[3];
            posY = attributes[4] + 1280;
            setVisible((attributes[1] & 1) != 0);
            setAction(50);
        }
        return flag;
    }

    private void clampToView(Actor le)
    {
        le.updateBoundsFor(3);
        // The camera is in unshifted units, so it is shifted by 8 to compare with bounds. This
        // actor's bounds are tested, but le is the one moved.
        if(bounds[2] > (Game.viewX + 240 << 8))
            le.posX = (Game.viewX + 240 << 8) - (bounds[2] - bounds[0]);
        else
        if(bounds[0] < Game.viewX << 8)
            le.posX = (Game.viewX << 8) + (bounds[2] - bounds[0]);
    }

  private void moveAlongRoute() {
    Actor actor = this;
    int iter = 0;
    for (; iter < 10; iter++) {
      int rnd = MathUtil.random(0, animTable.length);
      int angle = animTable[rnd];
      // The offset 10240 * value >> 8 equals 40 * value, so each try looks a fixed distance out
      // from the current position along a random angle from animTable.
      int x2 = actor.posX + (10240 * MathUtil.cos(angle) >> 8);
      int y2 = actor.posY + (10240 * MathUtil.sin(angle) >> 8);
      int x0 = actor.posX;
      int y0 = actor.posY;
      int ty = y2;
      int tx = x2;
      int cy = ty;
      int cx = x2;
      int dyBase = y0;
      int dxBase = x0;
      int dx = cx - dxBase;
      int dy = cy - dyBase;
      // This samples about every 10 units along the longer axis. The +1 keeps steps at least 1, so
      // the divisions below cannot divide by zero. For dx = 10240 and dy = 0, steps is 1025 and
      // stepX is 9.
      int steps = MathUtil.max(MathUtil.abs(dx) / 20, MathUtil.abs(dy) / 20) << 1;
      steps++;
      int stepX = dx / steps;
      int stepY = dy / steps;
      int k = 0;
      // Step toward the candidate point and stop at the first free tile
      SpawnPoint wp = null;
      for (; k < steps; k++) {
        dxBase += stepX;
        dyBase += stepY;
        if (!isTileBlocked(dxBase, dyBase)) {
          wp = new SpawnPoint(dxBase, dyBase);
          break;
        }
      }
      // If no sample along the line was free, the endpoint itself is used.
      if (k >= steps) wp = new SpawnPoint(tx, ty);
      SpawnPoint wp2 = new SpawnPoint(x2, ty);
      SpawnPoint wp3 = wp;
      // The candidate is accepted only when the first free sample lands in the same whole unit (>>
      // 8) as the endpoint, or when no sample was free.
      if ((wp2.posX >> 8 == wp3.posX >> 8 && wp2.posY >> 8 == wp3.posY >> 8)) {
        actor.attributes[24] = x2;
        actor.attributes[25] = y2;
        break;
      }
    }
    // If all 10 tries were rejected, the destination is the current position.
    if (iter >= 10) {
      actor.attributes[24] = actor.posX;
      actor.attributes[25] = actor.posY;
    }
    actor.setFrame(39, -1);
    this.attributes[9] = 0;
    setAction(22);
    if (attributes[21] != -1) {
      Actor actor2;
      (actor2 = Game.findEntityAt(attributes[21])).posX = posX;
      if (Game.isStatePaused()) {
        clampToView(actor2);
      }
      // The carried actor is placed at this actor's position, one unit lower. Clearing 0x10 (&=
      // -17) leaves its other flags alone.
      actor2.posY = posY + 1;
      actor2.clearFlags();
      actor2.flags &= -17;
    }
    if (target == null) target = Game.findEntityAt(attributes[18]);
    if ((target != null) && (target.type == 6)) {
      target.state = 0;
      target.setFrame(target.attributes[1], -1);
      // Only bit 0 of target.attributes[11] is copied into flags.
      target.flags |= target.attributes[11] & 1;
    }
  }

  private void updateChase2() {
    if (isBlocked()) {
      state = 49;
      return;
    }
    if (Game.shouldHalt(this)) stopMoving();
    if ((animator.getTrack() == 75) && (!animator.isFinished())) {
      return;
    }
    if (animator.getTrack() != 76) setFrame(76, -1);
    if (target == null) target = Game.findEntityAt(attributes[18]);
    if (attributes[27] > 0) {
      attributes[27]--;
      if (target == null) faceToward(Game.player.posX, Game.player.posY);
      else faceToward(target.posX, target.posY);
      distanceToTarget();
    }
    int speed = 1024;
    if ((attributes[2] & 0x20) != 0) speed = 256;
    // The speed scales with the attributes[27] countdown over its start value attributes[26], plus
    // a floor of 256. With 1024, 25 and 50 this gives 768. The > 0 check avoids dividing by zero.
    if (attributes[26] > 0) speed = 256 + speed * attributes[27] / attributes[26];
    boolean reached = false;
    if (target == null) {
      if (isInAggroRange(posX, posY)) reached = moveToward(Game.player.posX, Game.player.posY, speed);
    } else {
      reached = Game.rectIntersects(bounds, target.bounds);
    }
    // The move ends when the countdown or attributes[9] runs out, when the tile is not type 1, or
    // on contact.
    if ((attributes[27] <= 0) || (attributes[9] <= 0) || (tileData[8] != 1) || reached) {
      finishMove();
    }
  }

  private boolean updateState() {
    if (Game.enemyCreator == null) {
      if (attributes[14] > 0) Game.enemyCreator = Game.findEntityAt(attributes[14]);
      else new StringBuffer().append("The Enemy not in Enemy creater:").append(ownerId);
    }
    flags |= 4;
    if (Game.shouldHalt(this)) stopMoving();
    switch (getCurrentAction()) {
      case 75:
      case 105:
        if (lastStatus == -1) setFrame(getCurrentAction(), 1);
        setLooping(false);
        if (!animator.isFinished())
          return true;
        // After 75 or 105 finishes, control falls through into case 76, so velX is zeroed in the
        // same tick.
        setFrame(76, -1);
      case 76:
        velX = 0;
        break;
      case 106:
        velX = 0;
        if (animator.isFinished()) setFrame(107, 1);
        break;
      case 107:
        velX = 1024;
        if ((!animator.isFinished()) && (!Game.rectIntersects(bounds, Game.player.boundsBox)))
          break;
        // velX is 1024 here, so the effect appears one unit-block right of the horizontal centre
        // of bounds, at the bottom edge. For bounds 0 to 2048 this gives posX 2048.
        posX = (bounds[0] + bounds[2] >> 1) + velX;
        posY = bounds[3];
        Game.queueSceneCueMode(posX, posY, -1, false, false, false, 6);
        setFrame(108, 1);
        setAction(23);
        velX = 0;
        velY = 0;
        layer2 = 0;
        break;
      case 108:
        if (animator.isFinished()) markRemoved();
        break;
    }
    return false;
  }

  private void updateApproach2() {
    if (waypoint == null) {
      setFrame(40, 1);
      setAction(23);
      return;
    }
    if (Game.distanceApprox(posX, posY, waypoint.posX, waypoint.posY) <= 40) {
      setFrame(39, -1);
      if (moveToward(waypoint.posX, waypoint.posY, 256)) {
        setFrame(40, 1);
        setAction(23);
      }
    } else {
      setFrame(38, -1);
      moveToward(waypoint.posX, waypoint.posY, 512);
    }
  }

  private void updateHoldPosition() {
    if (Game.shouldHalt(this)) stopMoving();
    if (isWaiting()) {
      setFrame(40, 1);
      setAction(23);
    }
    faceToward(attributes[24], attributes[25]);
    if (((attributes[24] != 0) || (attributes[25] != 0)) && (!moveToward(attributes[24], attributes[25], 512))) return;
    setFrame(40, 1);
    setAction(23);
  }

  private void updateSequence() {
    int anim = animator.getTrack();
    // Only attributes[47] values 1 to 3 in extended mode use the 210 to 213 sequence. All others
    // use the sequence ending at 61 and 62.
    if ((Game.extendedMode) && ((this.attributes[47] == 1) || (this.attributes[47] == 2) || (this.attributes[47] == 3))) {
      if (animator.isFinished()) {
        if (anim < 212) {
          setFrame(anim + 1, 1);
        } else {
          // The last animation of the chain loops, with layer2 fixed at -6.
          layer2 = -6;
          setFrame(anim, -1);
        }
      }
      velY = 0;
      if (anim == 212) {
        showHud = false;
        // Positions are shifted down by 8 bits to whole units, then divided into 20-unit tiles, so
        // posX 25600 is tile 5. The row comes from the vertical midpoint of bounds.
        int tx = (posX >> 8) / 20;
        int ty = (bounds[3] + bounds[1] >> 1 >> 8) / 20;
        if (tileData == null) tileData = new int[25];
        tileData[8] = Game.tileAt(tx, ty);
        // Tile type 1 lands the actor. Any other tile keeps it falling at velY 2048.
        if (tileData[8] == 1) {
          setFrame(213, 1);
          setAction(30);
          velY = 0;
        } else {
          velY = 2048;
        }
      }
    } else {
      if (animator.isFinished()) {
        if (anim < 61) {
          setFrame(anim + 1, 1);
        } else {
          layer2 = -6;
          setFrame(anim, -1);
        }
      }
      velY = 0;
      if (anim == 61) {
        int tx = (posX >> 8) / 20;
        int ty = (bounds[3] + bounds[1] >> 1 >> 8) / 20;
        if (tileData == null) tileData = new int[25];
        tileData[8] = Game.tileAt(tx, ty);
        if ((tileData[8] == 1) || (tileData[8] == 15)) {
          setFrame(62, 1);
          setAction(30);
          velY = 0;
        } else {
          velY = 2048;
        }
      }
    }
  }

  private void updateBudge() {
    boolean moving = false;
    boolean arrived = false;
    // attributes[38] is the sub-state. 0 advances, and attributes[37] counts its ticks up to 500.
    // 1 spawns type-6 actors each tick until its animation ends. 2 holds the player, and
    // attributes[36] counts up to 500.
    switch (attributes[38]) {
      case 0:
        this.velX = -512;
        if (waypoint != null) faceToward(waypoint.posX, waypoint.posY);
        if ((animator.isFinished()) || (animator.getTrack() != 1)) setFrame(1, 1);
        velY = 0;
        moving = collidesWithBox(Game.player.boundsBox);
        attributes[37]++;
        if (attributes[37] >= 500) {
          attributes[37] = 0;
          attributes[38] = 1;
          this.velX = 0;
          velY = 0;
          setFrame(141, 1);
        }
        break;
      case 1:
        moving = collidesWithBox(Game.player.boundsBox);
        int[] box = Game.player.boundsBox;
        Actor actor = this;
        // The player's box is tested against a square reaching 10240 (40 whole units) to the left
        // of posX and downward from posY.
        arrived = (Game.rectOverlapsRaw(box[0], box[1], box[2], box[3], actor.posX - 10240, actor.posY, actor.posX, actor.posY + 10240));
        int d = MathUtil.random(60, 140);
        int dx = 40 * MathUtil.cos(d);
        int dy = 40 * MathUtil.sin(d);
        Game.spawnPuff(posX + dx, posY + dy, 6, 8 + MathUtil.random(0, 1));
        if (animator.isFinished()) attributes[38] = 0;
        break;
      case 2:
        if (!(moving = collidesWithBox(Game.player.boundsBox))) {
          attributes[38] = 0;
          break;
        }
        attributes[36]++;
        if ((animator.isFinished()) || (animator.getTrack() != 49)) setFrame(49, 1);
        if (attributes[36] >= 500) {
          // aiMode is static, so this switch applies to every Actor and not just this one.
          aiMode = 2;
          attributes[36] = 0;
        }
        break;
    }
    if (arrived) {
      this.velX = 0;
      velY = 0;
      if (Game.isStatePaused()) {
        if (Config.useAltAnim) Game.player.setFrame(27, 1);
        else Game.player.setFrame(5, 1);
      } else {
        Game.player.setFrame(21, 1);
      }
      Game.player.state = 8;
      attributes[38] = 2;
      aiMode = 2;
    }
    // attributes[36] also acts as a latch. Contact switches to sub-state 2 only while it is still
    // 0.
    if ((moving) && (attributes[36] == 0)) {
      this.velX = 0;
      velY = 0;
      attributes[37] = 0;
      attributes[38] = 2;
      if (attributes[36] <= 0) {
        attributes[36] = 1;
      }
    }
    if ((aiMode == 2) && (attributes[38] == 2)) {
      Actor actor;
      if ((actor = Game.findEntityAt(attributes[13])) != null)
        if (actor.type == 10) {
          actor.clearFlags();
        }
      updateDefaultAction();
      // Push fleeing actors that are outside the view back to its edge
      for (int i = 0; i < Game.bulletCount; i++) {
        // Only type-1 actors in a fleeing state that lie entirely outside the view are moved.
        if ((Game.entityPool[i].type != 1) || (!Game.entityPool[i].isFleeingState()) || (Game.rectIntersects(Game.colorTable, Game.entityPool[i].bounds)))
          continue;
        int w = Game.entityPool[i].bounds[2] - Game.entityPool[i].bounds[0];
        // The actor is placed one body width beyond whichever view edge it is on. With view left
        // edge 0 and width 2560 it goes to -2560.
        if (Game.entityPool[i].posX < Game.colorTable[0]) Game.entityPool[i].posX = (Game.colorTable[0] - w);
        else
          Game.entityPool[i].posX = (Game.colorTable[2] + w);
        Game.entityPool[i].markDone();
      }
    }
    if (waypoint != null) {
      if (MathUtil.abs(posX - waypoint.posX) <= 512) {
        this.velX = 0;
        velY = 0;
      }
    } else new StringBuffer().append("No Way Point of Budge Enemy:").append(ownerId);
  }

  private void updateAction() {
    attributes[9] = 0;
    // enabled2 is static, so bit 0x400 on any actor turns it on for all of them.
    if ((flags & 0x400) != 0) enabled2 = true;
    if (Game.isStatePaused()) {
      if (attributes[21] != -1) {
        Actor actor;
        (actor = Game.findEntityAt(attributes[21])).posX = posX;
        if (Game.isStatePaused()) clampToView(actor);
        actor.posY = (posY + 1);
        actor.clearFlags();
        actor.flags &= -17;
        // Only this branch releases the carried actor by setting attributes[21] to -1. The later
        // branches reposition it but keep the link.
        attributes[21] = -1;
      }
      if (animator.getTrack() == 15) {
        int b1;
        // In animation 15, frames 0 to 6 shift the actor 512 horizontally, in a direction set by
        // facing. Frames 7 to 17 raise it 512 per tick.
        if ((b1 = animator.getPosition()) < 7) {
          if (isLeftFacing()) posX += 512;
          else posX -= 512;
        } else if (b1 <= 17) {
          posY -= 512;
        }
      } else if (animator.getTrack() == 13)
        if (animator.getPosition() >= 7)
          posY -= 512;
    }
    if (isDefending()) {
      unlinkLeader();
      Game.player.canAct2 = true;
      Game.player.canAct = true;
    }
    if (hasSpecialFlag()) {
      setAction(29);
      if (((attributes[47] != 1) && (attributes[47] != 2) && (attributes[47] != 3)) || (!Game.extendedMode)) {
        setFrame(59, 1);
      } else {
        setFrame(210, 1);
        showHud = true;
      }
    } else if (animator.isFinished()) {
      if (Game.isStatePaused()) switch (getCurrentAction()) {
        case 13:
          setFrame(14, -1);
          break;
        case 15:
        case 45:
          setFrame(16, -1);
          break;
        default:
          setFrame(26, -1);
      }
      else {
        switch (getCurrentAction()) {
          case 56:
            setFrame(95, 1);
            break;
          case 68:
            setFrame(69, -1);
            break;
          case 92:
            setFrame(94, -1);
            break;
          case 98:
            setFrame(99, -1);
            break;
          case 100:
            setFrame(101, -1);
            break;
          case 122:
            setFrame(123, -1);
            break;
          case 195:
            setFrame(226, 1);
            break;
          // These animations are left playing when they finish; no follow-up is chosen.
          case 74:
          case 80:
          case 112:
          case 116:
          case 148:
          case 167:
          case 194:
            break;
          default:
            if (canRecover()) setFrame(50, 1);
            else {
              setFrame(26, -1);
            }
            break;
        }
      }
      setAction(46);
      if (attributes[21] != -1) {
        Actor actor = Game.findEntityAt(attributes[21]);
        // While carrying is frozen, the carried actor keeps its position, but its flags are still
        // cleared.
        if (!Game.isCarryFrozen()) {
          actor.posX = posX;
          if (Game.isStatePaused()) clampToView(actor);
          actor.posY = (posY + 1);
        }
        actor.clearFlags();
        actor.flags &= -17;
      }
    } else if (lastStatus == -1) {
      setAction(46);
      if (attributes[21] != -1) {
        Actor actor = Game.findEntityAt(attributes[21]);
        if (!Game.isCarryFrozen()) {
          actor.posX = posX;
          if (Game.isStatePaused()) clampToView(actor);
          actor.posY = (posY + 1);
        }
        actor.clearFlags();
        actor.flags &= -17;
      }
    }
  }

  private void updateMovement4() {
    if (attributes[41] != 0) {
      // attributes[41] is one-based: 0 means nothing is queued, so 1 maps to id 0. It is consumed
      // once.
      int id = 0 + attributes[41] - 1;
      int posX = this.posX;
      int posY = this.posY;
      int x = posX;
      int y = id;
      short[] data;
      (data = new short[8])[0] = 12;
      data[1] = -1;
      // Coordinates are packed as whole units (>> 8) into shorts.
      data[2] = (short) (x >> 8);
      data[3] = (short) (posY >> 8);
      data[4] = (short) y;
      data[5] = 0;
      data[6] = 20;
      setAnim(12, data);
      attributes[41] = 0;
    }
    if (Game.isStatePaused()) {
      if (Game.rectIntersects(bounds, Game.colorTable)) {
        if (isWaterTile(Game.tileAt((this.posX >> 8) / 20, (posY >> 8) / 20))) {
          posY -= 512;
        } else if (!Game.extendedMode)
          markRemoved();
      } else {
        markRemoved();
      }
    } else if (!Game.extendedMode) {
      markRemoved();
    } else {
      int i;
      boolean nearWater = isNearWater(i = distanceToTarget());
      boolean blocked = isBlockedNear(i);
      // i is reused here as a keep flag. It is 1 when something near, a zone or an attack keeps
      // the actor; otherwise the target is reset.
      if ((nearWater) || (blocked) || ((attributes[11] > 0) && (attributes[11] != 100)) || (isAttacking())) i = 1;
      else i = 0;
      if (i == 0) {
        for (int j = 0; j < Game.zoneCount; j++) {
          if (Game.rectIntersects(bounds, Game.zoneBoxes[j])) {
            i = 1;
            break;
          }
        }
      }
      if (i == 0) resetTarget();
      else if (!Game.rectIntersects(bounds, Game.areaBounds)) {
        markRemoved();
      }
    }
  }

  private void updateRetreat() {
    this.velX = 0;
    velY = 0;
    faceToward(Game.player.posX, Game.player.posY);
    if (animator.isFinished()) setFrame(0, -1);
    // The countdown in attributes[27] only runs while the actor overlaps the view.
    if (Game.rectIntersects(bounds, Game.colorTable)) attributes[27]--;
    // The 120 to 230 band of screenX decides between the two exits below.
    int i = (screenX >= 120) && (screenX <= 230) ? 1 : 0;
    if ((attributes[27] > 0) && ((i == 0) || (attributes[39] == 0))) return;
    if (i != 0) {
      setFrame(138, 1);
      attributes[39] = 0;
      state = 55;
    } else {
      setFrame(21, 1);
      attributes[39] = 100;
      state = 54;
    }
  }

  private void updateCallAlly() {
    faceToward(Game.player.posX, Game.player.posY);
    if ((getCurrentAction() != 138) || (animator.isFinished())) setFrame(138, 1);
    updateBoundsFor(2);
    // An all-zero attackBox means no attack point this tick, so nothing is spawned.
    if ((attackBox[1] == 0) && (attackBox[3] == 0) && (attackBox[0] == 0) && (attackBox[2] == 0)) return;
    Actor actor;
    if (Game.isStatePaused()) {
      (actor = Game.spawnPuff(attackBox[0], attackBox[1], 4, 48)).velY = 3072;
    } else {
      (actor = Game.spawnPuff(attackBox[0], attackBox[1], 4, 46)).velY = 2560;
    }
    actor.attributes[2] = 0;
    actor.attributes[4] = Game.facingFor(attackBox[0]);
    // The spawned actor is layered one step below the player.
    actor.layer2 = (((Actor) Game.player).layer2 - 1);
    attributes[27] = 50;
    state = 53;
  }

  private void updateDash() {
    if ((getCurrentAction() != 21) || (animator.isFinished())) setFrame(21, 1);
    faceToward(Game.player.posX, Game.player.posY);
    updateBoundsFor(2);
    if ((attackBox[1] == 0) && (attackBox[3] == 0) && (attackBox[0] == 0) && (attackBox[2] == 0)) return;
    // The spawn point is 20480 (80 whole units) to the right of the player.
    setupSpawn(16, Game.player.posX + 20480, Game.player.posY);
    attributes[27] = 50;
    state = 53;
  }

  private void updateWatch() {
    // Health is reset to 5120 on every tick of this state.
    health = 5120;
    if (lastStatus == -1) setFrame(149, 1);
    if (animator.isFinished()) {
      // waitTimer is static and shared by every Actor.
      if (waitTimer <= 0) {
        if (Game.rectOverlaps(Game.player.posX, Game.player.posY, attributes[5], attributes[6], attributes[5] + attributes[7], attributes[6] + attributes[8])) {
          setAction(63);
          setFrame(150, 1);
        }
      } else {
        waitTimer--;
      }
    }
  }

  private void updateFollow2() {
    health = 5120;
    if (target3 == null) {
      waitTimer = 10;
      setAction(62);
      setFrame(149, 1);
      return;
    }
    updateBoundsFor(2);
    if ((attackBox[1] != 0) || (attackBox[3] != 0) || (attackBox[0] != 0) || (attackBox[2] != 0)) {
      Actor spawn = this;
      Game.playShortSound(16);
      spawn.health = 5120;
      int vx = 20 * MathUtil.cos(160);
      int vy = 20 * MathUtil.sin(160);
      Actor spirit = Game.spawnPuff(target3.posX, target3.posY, 7, 22);
      (spirit).flags |= 4;
      spirit.attributes[2] = 15;
      spirit.layer2 = 10;
      spirit.velX = 0;
      spirit.velY = 0;
      spirit.owner2Ref = spawn;
      spirit.attributes[11] = target3.posX;
      spirit.attributes[12] = target3.posY;
      Actor bolt = Game.spawnPuff(attackBox[0], attackBox[1], 4, 85);
      (bolt).layer2 = (spawn.layer2 + 1);
      // Assigning 12 replaces any flags the new bolt already had.
      bolt.flags = 12;
      bolt.velX = vx;
      bolt.velY = vy;
      bolt.owner2Ref = spawn;
    }
    if (animator.isFinished()) {
      waitTimer = 30;
      setAction(62);
      setFrame(149, 1);
    }
  }

  private void updateAwaken() {
    health = 5120;
    if (animator.isFinished()) {
      waitTimer = 30;
      setAction(78);
      setFrame(149, 1);
    }
  }

  private boolean hasSpecialFlag() {
    if ((attributes[2] & 0x10) != 0) return true;

    return false;
  }

  private void updateEnd() {
    // This only acts in states 47 and 48. A timer of 47 is handled like no follow-up action.
    if ((state != 48) && (state != 47)) return;
    if (delay > 0) setFrame(delay, 1);
    else setFrame(0, 1);
    if ((timer > 0) && (timer != 47)) {
      setAction(timer);
    } else updateDefaultAction();
  }

  private int angleToDirection(int angle) {
    int dir;
    // The angle is split into 8 sectors of 11520 >> 8 = 45 units each, rounded by half a sector
    // (5760). For angle 22 the result is 0, and for 23 it is 1. A negative angle means
    // distanceToTarget() is used instead.
    if (angle < 0) dir = ((MathUtil.toDegrees(distanceToTarget()) << 8) + 5760) / 11520;
    else dir = ((MathUtil.toDegrees(angle) << 8) + 5760) / 11520;
    // Values rounding up to 8 wrap to sector 0.
    if (dir >= 8) {
      dir = 0;
    }
    return dir;
  }

  private void updateDefaultAction() {
    // The checks run in priority order, and the first match wins. Action 1 is the fallback.
    if (isStuck()) setAction(3);
    else if (isRooted()) setAction(6);
    else if (isCasting()) setAction(51);
    else if ((hasActiveTarget()) && (!Game.isStatePaused())) setAction(26);
    else if (isPoisoned()) setAction(78);
    else if (isSleeping()) setAction(62);
    else
      setAction(1);
  }

  final void onCommand(int cmd) {
    if (!Game.isStatePaused()) {
      if (cmd == 0) {
        Game.playShortSound(31);
      } else {
        Game.playShortSound(29);
      }
    }
    switch (cmd) {
      case 0:
        attributes[9] = 0;
        Game.offsets[9] = 120;
        Game.frameCounts[9] = 12;
        Game.hintAnims[9] = 10;
        Game.colOffsets[9]++;
        Game.peakCounts[9] = 5;
        Game.counters[1]++;
        Game.player.attributes[21]++;
        // A special-flag actor hands off to updateAi2 and skips action 45.
        if (hasSpecialFlag()) {
          updateAi2();
          return;
        }
        setFrame(100, 1);
        break;
      case 1:
        attributes[9] = 0;
        if (hasSpecialFlag()) {
          updateAi2();
          return;
        }
        setFrame(103, 1);
        break;
      case 2:
        attributes[9] = 5;
        setFrame(96, 1);
        break;
      case 3:
        attributes[9] = 0;
        setAction(12);
        if (hasSpecialFlag()) {
          updateAi2();
          return;
        }
        setFrame(98, 1);
        // Command 3 ends with action 12 rather than 45. Unlisted commands only set 45.
        return;
    }
    setAction(45);
  }

  final void startWarning() {
    if (!Game.isStatePaused()) Game.playShortSound(29);
    setFrame(73, 1);
    setAction(37);
  }

  final void startRetreatAnim() {
    setFrame(109, 1);
    setAction(37);
  }

  private void finishMove() {
    unlinkLeader();
    stopMoving();
    Game.queueSceneCueMode(posX, posY, -1, false, false, false, 6);
    setFrame(77, 1);
    velX = 0;
    velY = 0;
    setAction(23);
  }


    // ===========================================================================
    // Main AI behavior
    // ===========================================================================
    /** Chooses the next action once the current one has ended. */
    final void updateAi2() {
        Actor entity;
        stopMoving();
        attributes[9] = 0;
        owner = null;

        // stats[13] is looked up only when positive, and only in state 14. The flags are cleared
        // on that actor.
        if (state == 14 && attributes[13] > 0 && (entity = Game.findEntityAt(attributes[13])) != null) {
            entity.clearFlags();
        }

        switch (attributes[19]) {
            case 25:
                finishMove();
                break;
            case 34:
                attributes[9] = 0;
                setFrame(80, 1);
                setAction(40);
                break;
            case 39:
                setFrame(40, 1);
                setAction(23);
                break;
            default:
                // mainRoll drives both phases. Phase 2 splits it at 15, 33 and 66.
                int mainRoll = MathUtil.random(0, 100);
                // Phase 1: choose combat state
                if (isAttacking()) {
                    if (!Game.isPlayerReady())
                        layer2 = 20;
                    setFrame(122, 1);
                } else if (isHurt() && attributes[21] < 0) {
                    setFrame(44, 1);
                    Game.queueSceneCueMode(boundsBox[0], boundsBox[1], -1, false, false, false, 8);
                    Game.spawnPuff(boundsBox[0], boundsBox[1], 31, 14);
                } else if (isRetreating() || isSleeping()) {
                    setFrame(194, 1);
                } else if (isWaiting()) {
                    setFrame(195, 1);
                } else if (!(Game.player.mode != 0 || hasSpecialFlag())
                        && (Game.player.target == null || Game.player.target.type != 6)) {
                    setFrame(40, 1);
                    setAction(23);
                    // This break leaves the switch, so phase 2 and setAction(12) are skipped. The
                    // release of the held entity below still runs.
                    break;
                }

                // Phase 2: random follow-up action
                if (aggressive && mainRoll > 15) {
                    if (!(isRetreating() || isSleeping())) {
                        if (isWaiting())
                            setFrame(195, 1);
                        else if (!isAttacking()) {
                            setFrame(100, 1);
                        }
                    } else {
                        setFrame(194, 1);
                    }
                    // The bonus runs only with aggressive and a roll above 15. It also needs
                    // player mode 1, a state other than 14, and stats[47] of 0. It adds one to
                    // item slot 9, item total 1 and the player's stats[21].
                    if ((aggressive || !Features.debugMode)
                            && Game.player.mode == 1
                            && state != 14
                            && attributes[47] == 0) {
                        Game.eventTimer = 20;
                        Game.offsets[9] = 120;
                        Game.frameCounts[9] = 12;
                        Game.hintAnims[9] = 10;
                        Game.colOffsets[9]++;
                        Game.peakCounts[9] = 5;
                        Game.counters[1] = Game.counters[1] + 1;
                        Game.player.attributes[21] = Game.player.attributes[21] + 1;
                        Game.playShortSound(31);
                    }
                } else if (mainRoll > 33 && mainRoll <= 66 && !isAttacking() && !isRetreating() && !isSleeping()) {
                    if (isWaiting()) {
                        setFrame(195, 1);
                    } else if (shouldFlankRight()) {
                        setFrame(92, 1);
                    } else {
                        setFrame(24, 1);
                    }
                } else if (mainRoll > 66 && mainRoll <= 100 && !isAttacking() && !isRetreating() && !isSleeping()) {
                    if (isWaiting()) {
                        setFrame(195, 1);
                    } else {
                        setFrame(103, 1);
                    }
                } else if (!isAttacking() && !isRetreating() && !isSleeping()) {
                    if (isWaiting()) {
                        setFrame(195, 1);
                    } else if (shouldFlankRight()) {
                        setFrame(68, 1);
                    } else {
                        setFrame(24, 1);
                    }
                }
                setAction(12);
                break;
        }

        // Release the held entity
        if (target == null) {
            // With no target, the actor id in stats[18] is used.
            target = Game.findEntityAt(attributes[18]);
        }
        // Only a type 6 target is released. It restarts its stats[1] action and takes back bit 0
        // of stats[11] into its flags.
        if (target != null && target.type == 6) {
            target.state = 0;
            target.setFrame(target.attributes[1], -1);
            target.flags |= target.attributes[11] & 1;
        }
        // target is always null when this method returns.
        target = null;
    }

    // ===========================================================================
    // Should Flank Right
    // ===========================================================================
    /**
     * Looks for blocking tiles up to two tiles to the left and right of this
     * actor and compares the results, taking the facing direction into account.
     */
    private boolean shouldFlankRight() {
        // These are tile coordinates: shift off 8 bits, then divide by the tile size of 20. For
        // example, posX 51200 gives 200 and then tile 10.
        int tx = posX >> 8;
        int tx2 = tx / 20;
        int ty = posY >> 8;
        int ty2 = ty / 20;
        int leftDir = 0;
        int rightDir = 0;
        int k = 1;
        while (k <= 2) {
            // Keeps the farthest blocking tile within two tiles. The value is 0 when there is
            // none.
            int tile = Game.tileAt(tx2 - k, ty2);
            if (isSolidTile(tile)) {
                leftDir = k;
            }
            k++;
        }
        k = 1;
        while (k <= 2) {
            int tile = Game.tileAt(tx2 + k, ty2);
            if (isSolidTile(tile)) {
                rightDir = k;
            }
            k++;
        }
        // The two sides use opposite tests. A left-facing actor returns true also when both sides
        // are clear (0 <= 0).
        if (!isLeftFacing()) {
            return leftDir > rightDir;
        } else {
            return leftDir <= rightDir;
        }
    }

    // ===========================================================================
    // Is Docked
    // ===========================================================================
    /** @return true if stats[2] has bit 1 set and the player is in state 3 or 4 */
    private boolean isDocked() {
        return (attributes[2] & 2) != 0 && (Game.player.state == 4 || Game.player.state == 3);
    }

    // ===========================================================================
    // Find Best Target
    // ===========================================================================
    /**
     * Claims the nearest free waypoint this actor can attack from and heads
     * for it. When docked and not forced, only follows target3.
     *
     * @param ignoreStuck if false while docked, only keep following target3
     * @return true while heading for a newly claimed waypoint
     */
    private boolean findBestTarget(boolean ignoreStuck) {
        boolean docked = isDocked();
        boolean searching = false;
        // When docked and not forced, nothing is claimed and the method always returns false.
        if (!ignoreStuck && docked) {
            if (target3 != null) {
                moveAlongPath(target3.posX, target3.posY, 1280);
            }
        } else {
            if (docked) {
                // Find nearest free waypoint
                Actor self = this;
                int bestIdx = -1;
                int bestDist = -1;
                SpawnPoint selfPt = new SpawnPoint(self.posX, self.posY);
                int k = 0;
                // A waypoint qualifies only if its status is 0, it is free (ownerId -1) or already
                // ours, and it can be attacked from. The scan stops at the first null entry.
                while (k < pool.length && pool[k] != null) {
                    if (pool[k].kind == 0
                            && (pool[k].owner == -1 || pool[k].owner == self.ownerId)
                            && self.canAttack(pool[k].posX, pool[k].posY)) {
                        SpawnPoint candidate = pool[k];
                        SpawnPoint ref = selfPt;
                        // tileDistance is shifted up by 8 before comparing. The limit of 40960
                        // below is 160 in tile units, which is eight tiles of 20.
                        int dist = Game.distanceApprox(candidate.posX, candidate.posY, ref.posX, ref.posY) << 8;
                        if (bestDist == -1) {
                            bestDist = dist;
                            bestIdx = k;
                        }
                        // The comparison is strict, so on equal distance the earlier pool entry is
                        // kept.
                        if (bestDist > dist) {
                            bestDist = dist;
                            bestIdx = k;
                        }
                    }
                    k++;
                }
                // The search runs only while docked. With no candidate within eight tiles,
                // waypoint becomes null and the actor falls back to action 1.
                waypoint = (bestIdx != -1 && bestDist <= 40960) ? pool[bestIdx] : null;
            } else {
                waypoint = null;
            }
            if (waypoint == null) {
                setAction(1);
            } else {
                // The waypoint is claimed before the first move, so other actors skip it even on
                // the call where it is reached.
                waypoint.owner = ownerId;  // Claim this waypoint
                searching = true;
                setFrame(2, -1);
                faceToward(waypoint.posX, waypoint.posY);
                // If the waypoint is reached on this call, the actor turns toward target3 (or the
                // player) and sets stats[22] for isStuck. The method then returns false.
                if (moveAlongPath(waypoint.posX, waypoint.posY, 1280)) {
                    setFrame(adjustForDirection(5, distanceToTarget()), 1);
                    setAction(17);
                    attributes[22] = 1;
                    searching = false;
                }
            }
        }
        return searching;
    }

    // ===========================================================================
    // Is Stuck
    // ===========================================================================
    /** @return true if stats[22] is 1, as set on reaching a claimed waypoint. */
    private boolean isStuck() {
        return attributes[22] == 1;
    }

    // ===========================================================================
    // Set Action
    // ===========================================================================
    /**
     * Set the actor action, with the side effects some transitions have.
     *
     * @param actionId
     */
    private void setAction(int actionId) {
        int actionToSet = actionId;
        Actor self = this;
        // Leaving cover, the sound for 22 and dropping the target run before the same-state check,
        // so they also happen on repeated calls.
        if ((this.state == 68 || self.state == 69
                || self.state == 66 || self.state == 65
                || self.state == 64)
                && actionToSet == 24) {
            unlinkLeader();
            Game.player.canAct2 = true;
            Game.player.canAct = true;
        }
        // While the game is paused, action 6 is replaced by 80 before anything else uses it.
        if (Game.isStatePaused() && actionToSet == 6) {
            actionToSet = 80;
        }
        if (actionToSet == 22) {
            Game.playShortSound(22);
            stopMoving();
        }
        // The held target is dropped only for a flying actor with a leader. This happens on action
        // 1, or on action 8 when the hit box is near the trail.
        if ((actionToSet == 1
                || (Game.isNearTrail(hitBox, Game.trailLength)
                && actionToSet == 8))
                && isFlying()
                && leader != null) {
            unlinkLeader();
        }
        // The sounds below play only on a real state change.
        if (state == actionToSet)
            return;  // Already in this state
        state = actionToSet;

        if (type != 21
                && actionToSet == 23) {
            Game.playShortSound(22);
        }

        if (type == 21
                && state == 9) {
            Game.playShortSound(18);
        }
    }

    // ===========================================================================
    // Choose Stance
    // ===========================================================================
    /** Sets the sub-state mode (stats[16]) from the current condition. */
    private void chooseStance() {
        // The checks run in priority order, and the first match sets stats[16].
        if (isCharging()) {
            attributes[16] = 10;
            return;
        }
        if (isSummoned()) {
            attributes[16] = 30;
            attributes[17] = 40;
            // Invulnerable summoned actors also have stats[20] and stats[26] zeroed and stats[27]
            // set to 30.
            if (isInvulnerable()) {
                attributes[20] = 0;
                attributes[26] = 0;
                attributes[27] = 30;
            }
            return;
        }

        if (attributes[29] == 1) {
            attributes[16] = 1;
            return;
        }
        if ((attributes[2] & 2) == 2) {
            attributes[16] = 8;
            return;
        }
        // A stats[40] value other than -1 wins over the pause check. The default of 3 applies only
        // when stats[40] is -1 and the game is not paused.
        if (attributes[40] != -1) {
            attributes[16] = attributes[40];
        } else {
            if (Game.isStatePaused()) {
                attributes[16] = 1;
                return;
            }
            // Default mode
            attributes[16] = 3;
        }
    }

    // ===========================================================================
    // Distance To Target
    // ===========================================================================
    /**
     * Angle from this actor to target3, or to the player when there is none.
     *
     * @return angle (0-255) to the target
     */
    private int distanceToTarget() {
        int dx, dy;
        if (target3 != null) {
            dx = target3.posX - posX;
            dy = target3.posY - posY;
        } else {
            dx = Game.player.posX - posX;
            dy = Game.player.posY - posY;
        }
        return MathUtil.angle(dx, dy);
    }

    // ===========================================================================
    // Angle To Frame
    // ===========================================================================
    /**
     * Map an angle (0-255) to a sprite frame.
     *
     * @param angle
     */
    private static int angleToFrame(int angle) {
        int frame = 64;
        // Exactly 64 and exactly 192 have their own frames (62 and 63). Angles strictly between
        // them give 71, and all others, including negative ones, give 64.
        if (angle >= 0 && angle < 64 || angle > 192) {
            frame = 64;
        }
        if (angle > 64 && angle < 192) {
            frame = 71;
        }
        if (angle == 64) {
            frame = 62;
        } else if (angle == 192) {
            frame = 63;
        }
        return frame;
    }

    // ===========================================================================
    // Adjust For Direction
    // ===========================================================================
    /**
     * Pick one of seven directional variants of a base action from an angle.
     * @param baseAction  the base animation action number
     * @param angle    angle from MathUtil.angle (0–255)
     * @return         the adjusted action number, or 0 if no range matched
     */
    private int adjustForDirection(int baseAction, int angle) {
        // Shared boundaries go to the earlier branch, so 202 gives baseAction and not +1. Angles
        // mirrored about the 64–192 axis give the same variant: 32 and 96 both give +4, and 0 and
        // 128 both give +3. The variant therefore carries no left/right information.
        if (angle >= 181 && angle <= 202) {
            return baseAction;
        } else if ((angle >= 202 && angle <= 224) || (angle >= 160 && angle <= 181)) {
            return baseAction + 1;
        } else if ((angle >= 224 && angle <= 245) || (angle >= 138 && angle <= 160)) {
            return baseAction + 2;
        } else if (angle >= 245 || (angle >= 117 && angle <= 138)) {
            return baseAction + 3;
        } else if (angle <= 10) {
            return baseAction + 3;
        } else if ((angle >= 10 && angle <= 32) || (angle >= 96 && angle <= 117)) {
            return baseAction + 4;
        } else if ((angle >= 32 && angle <= 53) || (angle >= 74 && angle <= 96)) {
            return baseAction + 5;
        } else if (angle >= 53 && angle <= 74) {
            return baseAction + 6;
        } else {
            // No range matched: only update the facing
            if (angle >= 64 && angle <= 192) {
                setVisible(true);
            } else {
                setVisible(false);
            }
            return 0;
        }
    }

    // ===========================================================================
    // Find Waypoint By ID
    // ===========================================================================
    /**
     * Look up a waypoint in the shared pool by its id.
     *
     * @param actorId the id to look up
     * @return the matching waypoint, or null if the id is negative or not found
     */
    public static SpawnPoint findUnitById(int actorId) {
        if (actorId < 0)
            return null;
        for (int k = 0; k < pool.length; k++) {
            // The pool is scanned only up to its first null entry.
            if (pool[k] == null)
                break;
            if (pool[k].id != actorId)
                continue;
            return pool[k];
        }
        return null;
    }

    // ===========================================================================
    // Move Along Path
    // ===========================================================================
    /**
     * Walk toward a position, building a tile route first when there is none.
     *
     * @return true once the position or the end of the route is reached
     */
    private boolean moveAlongPath(int targetX, int targetY, int speed) {
        int x;
        // A nonzero maxDistance on the claimed waypoint replaces the given speed. This applies
        // even when the call is following target3.
        if ((x = waypoint != null ? waypoint.maxDistance : 0) != 0) {
            speed = x;
        }
        // Arrival is tested in shifted units. With the usual speed of 1280 the actor counts as
        // arrived within 1280 >> 8 = 5 units, a quarter of a 20-unit tile.
        if (Game.distanceApprox(posX, posY, targetX, targetY) <= speed >> 8) {
            clearRoute();
            return true;
        }
        if (spareWaypoint == null) {
            int myX = posX;
            int myY = posY;
            int goalX = targetX;
            int goalY = targetY;
            Actor self = this;
            new StringBuffer().append("Get a Path:").append(self.ownerId);
            self.clearRoute();
            int dist;
            // A route is built only when the goal is at least one tile (20) away. For a closer
            // goal no node is created, so the code below reports arrival without moving.
            if ((dist = Game.distanceApprox(myX, myY, goalX, goalY)) >= 20) {
                // The first node is the actor's own position. The appended nodes are linked after
                // it through appendWaypoint.
                self.spareWaypoint = new SpawnPoint(myX, myY);
                SpawnPoint root = self.spareWaypoint;
                int stepX = 0;
                int stepY = 0;
                boolean upOpen = true;
                boolean downOpen = true;
                boolean leftOpen = true;
                boolean rightOpen = true;
                // Step toward the goal one tile (5120) at a time, detouring around blocked tiles
                while (dist >= 20 && (leftOpen || rightOpen || upOpen || downOpen)) {
                    int dx = goalX - myX;
                    int dy = goalY - myY;
                    // Each axis takes a full-tile step of 5120 (20 << 8) toward the goal only
                    // while at least a tile remains on that axis. Both axes can step at once,
                    // which gives a diagonal.
                    if (MathUtil.abs(dx) < 5120) {
                        stepX = 0;
                    } else if (dx < 0) {
                        stepX = -5120;
                    } else if (dx > 0) {
                        stepX = 5120;
                    }
                    if (MathUtil.abs(dy) < 5120) {
                        stepY = 0;
                    } else if (dy < 0) {
                        stepY = -5120;
                    } else if (dy > 0) {
                        stepY = 5120;
                    }
                    // Both axes are within one tile, so there is nothing left to step.
                    if (stepX == 0 && stepY == 0) {
                        if (self.spareWaypoint.linkedNode == null) {}
                        break;
                    }
                    // Go straight while possible
                    boolean reachable = false;
                    // The walk continues along the step while isTileBlocked reports true for the
                    // next tile. The last position reached becomes a route node.
                    while (isTileBlocked(myX + stepX, myY + stepY) && dist >= 20) {
                        myX += stepX;
                        myY += stepY;
                        reachable = true;
                        dist = Game.distanceApprox(myX, myY, goalX, goalY);
                        dx = goalX - myX;
                        dy = goalY - myY;
                        // The run stops as soon as a stepping axis comes within a tile of the
                        // goal, so that the step can be recomputed.
                        if (stepX != 0 && MathUtil.abs(dx) < 5120 || stepY != 0 && MathUtil.abs(dy) < 5120) {
                            break;
                        }
                    }
                    if (reachable) {
                        appendWaypoint(root, myX, myY);
                        if (self.isRouteTooLong()) {
                            break;
                        }
                        // One axis has run out, so the loop restarts to pick a new step before any
                        // detour search.
                        if (stepX != 0 && MathUtil.abs(dx) < 5120 || stepY != 0 && MathUtil.abs(dy) < 5120) {
                            continue;
                        }
                    }
                    // Look left and right for a column that lets us advance vertically
                    boolean sideFound = false;
                    // The sideways search runs only when the tile one stepY ahead gives false from
                    // isTileBlocked. Otherwise both sides start closed.
                    rightOpen = leftOpen = !isTileBlocked(myX, myY + stepY);
                    // The side search favours the left unless the goal lies to the right (stepX >
                    // 0).
                    boolean preferLeft = leftOpen && stepX <= 0;
                    int sideSteps = 0;
                    int leftGap = 0;
                    int rightGap = 0;
                    while (dist >= 20 && (leftOpen || rightOpen)) {
                        sideSteps++;
                        if (leftOpen && leftGap == 0) {
                            if (!isTileBlocked(myX - sideSteps * 5120, myY)) {
                                leftOpen = false;
                            }
                            // A gap on the preferred side is taken at once. A gap on the other
                            // side is only recorded.
                            if (leftOpen && isTileBlocked(myX - sideSteps * 5120, myY + stepY)) {
                                if (preferLeft) {
                                    rightOpen = false;
                                    sideFound = true;
                                    break;
                                }
                                leftGap = sideSteps;
                            }
                        } else if (sideSteps >= 8 && leftGap != 0) {
                            rightOpen = false;
                            sideFound = true;
                            break;
                        }
                        if (rightOpen && rightGap == 0) {
                            if (!isTileBlocked(myX + sideSteps * 5120, myY)) {
                                rightOpen = false;
                            }
                            if (rightOpen && isTileBlocked(myX + sideSteps * 5120, myY + stepY)) {
                                if (!preferLeft) {
                                    leftOpen = false;
                                    sideFound = true;
                                    break;
                                }
                                rightGap = sideSteps;
                            }
                        } else if (sideSteps >= 8 && rightGap != 0) {
                            leftOpen = false;
                            sideFound = true;
                            break;
                        }
                        if (!leftOpen && !rightOpen) {
                            break;
                        }
                        if (leftOpen && !rightOpen) {
                            // While one side is still open, dist tracks the candidate cell one row
                            // ahead. The scan therefore stops when that cell is within a tile of
                            // the goal.
                            dist = Game.distanceApprox(myX - sideSteps * 5120, myY + stepY, goalX, goalY);
                            continue;
                        }
                        if (!leftOpen && rightOpen) {
                            dist = Game.distanceApprox(myX + sideSteps * 5120, myY + stepY, goalX, goalY);
                        }
                    }
                    // The actor walks sideways to one column short of the gap, then moves
                    // diagonally into it. For a gap three tiles left it makes two 5120 steps to x
                    // - 10240 and adds a node there. The last node is at (x - 15360, y + stepY).
                    if (sideFound) {
                        boolean moved = false;
                        if (leftOpen) {
                            if (leftGap != 0) {
                                sideSteps = leftGap;
                            }
                            while (sideSteps > 1) {
                                sideSteps--;
                                myX -= 5120;
                                moved = true;
                            }
                            if (moved) {
                                appendWaypoint(root, myX, myY);
                            }
                            myX -= 5120;
                            myY += stepY;
                            appendWaypoint(root, myX, myY);
                            if (self.isRouteTooLong()) {
                                break;
                            }
                            continue;
                        }
                        if (rightOpen) {
                            if (rightGap != 0) {
                                sideSteps = rightGap;
                            }
                            while (sideSteps > 1) {
                                sideSteps--;
                                myX += 5120;
                                moved = true;
                            }
                            if (moved) {
                                appendWaypoint(root, myX, myY);
                            }
                            myX += 5120;
                            myY += stepY;
                            appendWaypoint(root, myX, myY);
                            if (self.isRouteTooLong()) {
                                break;
                            }
                        }
                        continue;
                    }
                    // Look up and down for a row that lets us advance horizontally
                    boolean altFound = false;
                    upOpen = true;
                    downOpen = true;
                    // The vertical search favours up when stepY is zero or negative. It mirrors
                    // the sideways search, with rows in place of columns.
                    boolean preferUp = stepY <= 0;
                    int altSteps = 0;
                    int upGap = 0;
                    int downGap = 0;
                    while (dist >= 20 && (upOpen || downOpen)) {
                        altSteps++;
                        if (upOpen && upGap == 0) {
                            if (!isTileBlocked(myX, myY - altSteps * 5120)) {
                                upOpen = false;
                            }
                            if (upOpen && isTileBlocked(myX + stepX, myY - altSteps * 5120)) {
                                if (preferUp) {
                                    downOpen = false;
                                    altFound = true;
                                    break;
                                }
                                upGap = altSteps;
                            }
                        } else if (altSteps >= 8 && upGap != 0) {
                            downOpen = false;
                            altFound = true;
                            break;
                        }
                        if (downOpen && downGap == 0) {
                            if (!isTileBlocked(myX, myY + altSteps * 5120)) {
                                downOpen = false;
                            }
                            if (downOpen && isTileBlocked(myX + stepX, myY + altSteps * 5120)) {
                                if (!preferUp) {
                                    upOpen = false;
                                    altFound = true;
                                    break;
                                }
                                downGap = altSteps;
                            }
                        } else if (altSteps >= 8 && downGap != 0) {
                            upOpen = false;
                            altFound = true;
                            break;
                        }
                        if (!upOpen && !downOpen) {
                            break;
                        }
                        if (upOpen && !downOpen) {
                            dist = Game.distanceApprox(myX + stepX, myY - altSteps * 5120, goalX, goalY);
                            continue;
                        }
                        if (!upOpen && downOpen) {
                            dist = Game.distanceApprox(myX + stepX, myY + altSteps * 5120, goalX, goalY);
                        }
                    }
                    // This step is the same as the sideways commit with the axes swapped. The
                    // actor moves to one row short of the gap, then diagonally by stepX and one
                    // row.
                    if (altFound) {
                        boolean moved = false;
                        if (upOpen) {
                            if (upGap != 0) {
                                altSteps = upGap;
                            }
                            while (altSteps > 1) {
                                altSteps--;
                                myY -= 5120;
                                moved = true;
                            }
                            if (moved) {
                                appendWaypoint(root, myX, myY);
                            }
                            myX += stepX;
                            myY -= 5120;
                            appendWaypoint(root, myX, myY);
                            if (self.isRouteTooLong()) {
                                break;
                            }
                            continue;
                        }
                        if (downOpen) {
                            if (downGap != 0) {
                                altSteps = downGap;
                            }
                            while (altSteps > 1) {
                                altSteps--;
                                myY += 5120;
                                moved = true;
                            }
                            if (moved) {
                                appendWaypoint(root, myX, myY);
                            }
                            myX += stepX;
                            myY += 5120;
                            appendWaypoint(root, myX, myY);
                            if (self.isRouteTooLong()) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        int targetSpeed = speed;
        Actor self = this;
        boolean targetVisited;
        // The route is followed one node per call. Running out of nodes, or having none, clears
        // the route and counts as arrival.
        if (this.spareWaypoint == null) {
            targetVisited = true;
        } else {
            if (self.moveToward(self.spareWaypoint.posX, self.spareWaypoint.posY, targetSpeed)) {
                self.spareWaypoint = self.spareWaypoint.linkedNode;
            }
            targetVisited = self.spareWaypoint == null;
        }
        if (targetVisited) {
            clearRoute();
            return true;
        }
        return false;
    }

    // ===========================================================================
    // Face Toward
    // ===========================================================================
    /**
     * Turn the actor left or right toward a target position.
     *
     * @param tx target X
     * @param ty target Y
     */
    private void faceToward(int tx, int ty) {
        if (posX == tx && posY == ty)
            return;
        // A target straight above or below (dx of 0) still calls setVisible(true).
        int dx = posX - tx;
        if (dx < 0) {
            setVisible(false);
        } else {
            setVisible(true);
        }
    }

    // ===========================================================================
    // Overlaps Unit
    // ===========================================================================
    /**
     * Check if another actor's position lies in the area given by stats[5..8].
     *
     * @param other the actor to test against
     * @return true if the other actor is inside the area
     */
    private boolean overlapsUnit(Actor other) {
        // stats[5] and stats[6] are absolute here, and stats[7] and stats[8] are doubled. With
        // stats[5] = 100 and stats[7] = 30 the area spans x 100 to 160.
        return Game.rectOverlaps(other.posX, other.posY,
                attributes[5],
                attributes[6],
                attributes[5] + ((attributes[7]) << 1),
                attributes[6] + ((attributes[8]) << 1));
    }

    // ===========================================================================
    // Collide
    // ===========================================================================
    /**
     * Test a box [x1, y1, x2, y2] against this actor's box from stats[5..8],
     * taken relative to the actor's position while fleeing.
     *
     * @param boxA bounding box [x1, y1, x2, y2]
     * @return true if the two boxes overlap
     */
    private boolean collidesWithBox(int[] boxA) {
        // While fleeing, stats[5..8] are offsets from the actor's position and are not doubled.
        // Otherwise they are absolute.
        if (isFleeingState()) {
            return Game.rectOverlapsRaw(boxA[0], boxA[1],
                    boxA[2], boxA[3],
                    posX + attributes[5], posY + attributes[6],
                    posX + attributes[5] + attributes[7],
                    posY + attributes[6] + attributes[8]);
        }
        return Game.rectOverlapsRaw(boxA[0], boxA[1],
                boxA[2], boxA[3],
                attributes[5], attributes[6],
                attributes[5] + attributes[7],
                attributes[6] + attributes[8]);
    }

    // ===========================================================================
    // In Range
    // ===========================================================================
    /**
     * Check if the player is within this actor's aggro area around a position.
     * The area lies on the side the actor faces.
     *
     * @param tx X in world units
     * @param ty Y in world units
     * @return true if the player is inside the area and may be noticed
     */
    private boolean isInAggroRange(int tx, int ty) {
        // A hidden player or one outside the view is never noticed, whatever the range.
        if (Game.player.armed) {
            return false;
        }
        if (!Game.playerInside) {
            return false;
        }
        int range;
        if (isWaiting()) {
            // The range is 40960 while waiting and 76800 otherwise. That is 160 or 300 after >> 8,
            // which is eight or fifteen tiles.
            range = 40960;
        } else {
            range = 76800;
        }
        // The area spans range on both sides vertically but only one side horizontally. It is to
        // the left of (tx, ty) when facing left and to the right otherwise.
        if (isLeftFacing()) {
            if (Game.rectOverlaps(Game.player.posX, Game.player.posY, tx - range, ty - range,
                    tx, ty + range)) {
                // A nonzero aiMode or a player at exactly 12800 health is always noticed
                // inside the area.
                if (aiMode != 0) {
                    return true;
                } else if (Game.player.health != 12800) {
                    // In other cases the player's tileData[8] decides. It must be 7 when facing
                    // left, 6 when facing right, 5 when the player's posY is not greater than
                    // ours, or 4 when it is greater.
                    int playerState = Game.player.tileData[8];
                    if (playerState == 7) {
                        return true;
                    } else if (posY - Game.player.posY >= 0) {
                        if (playerState == 5) {
                            return true;
                        }
                    } else if (playerState == 4) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        } else if (Game.rectOverlaps(Game.player.posX, Game.player.posY, tx, ty - range,
                tx + range, ty + range)) {
            if (aiMode != 0) {
                return true;
            } else if (Game.player.health != 12800) {
                int playerState = Game.player.tileData[8];
                if (playerState == 6) {
                    return true;
                } else if (posY - Game.player.posY >= 0) {
                    if (playerState == 5) {
                        return true;
                    }
                } else if (playerState == 4) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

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
        // Only one branch runs. Once Game.enemy exists and the actor is shielded or the camera is
        // locked, Game.chaser and the player are not checked.
        if (Game.enemy != null && (isShielded() || Creature.rangeLocked)) {
            boolean inRange;
            if (Game.enemy != null && Game.levelLoaded) {
                int reach = 76800;
                // With reach 76800, the box spans 300 units sideways and 150 units above the
                // point.
                int halfReach = 76800 >> 1;
                if (isLeftFacing()) {
                    inRange = Game.rectOverlaps(Game.enemy.posX, Game.enemy.posY, x - reach, y - halfReach, x + reach, y + reach);
                } else {
                    inRange = Game.rectOverlaps(Game.enemy.posX, Game.enemy.posY, x - reach, y - halfReach, x + reach, y + reach);
                }
            } else {
                inRange = false;
            }
            // A hit needs the player in the box and hasClearLine to return false.
            mainHit = inRange && !hasClearLine(x, y, Game.enemy.posX, Game.enemy.posY, 0);
        } else if (Game.chaser != null && isShielded()) {
            boolean inRange;
            if (Game.chaser != null && Game.chaser.attributes[5] != 1 && Game.dirty) {
                int reach = 76800;
                int halfReach = 76800 >> 1;
                // only the area in front of the actor counts
                if (isLeftFacing()) {
                    // With halfReach 38400, this box is 300 units wide and runs 150 units above
                    // and below the point.
                    inRange = Game.rectOverlaps(Game.chaser.posX, Game.chaser.posY, x - reach, y - halfReach, x, y + halfReach);
                } else {
                    inRange = Game.rectOverlaps(Game.chaser.posX, Game.chaser.posY, x, y - halfReach, x + reach, y + halfReach);
                }
            } else {
                inRange = false;
            }
            secondaryHit = inRange && !hasClearLine(x, y, Game.chaser.posX, Game.chaser.posY, 0);
        } else {
            canAttack = isInAggroRange(x, y) && !hasClearLine(x, y, Game.player.posX, Game.player.posY, 0);
            if (Game.isHostile() && isAttacking()) {
                canAttack = Game.distanceBetween(Game.player, this) < 120;
            }
        }
        // A forced target id skips every range test, and the result then depends only on
        // Game.playerInside.
        if (attributes[31] > 0) {
            target3 = Game.findEntityAt(attributes[31]);
            if (!isAlerted()) {
                aiMode = 2;
            }
            aiMode = 2;
            return Game.playerInside;
        }
        if (mainHit) {
            target3 = Game.enemy;
            if (!isAlerted()) {
                aiMode = 2;
            }
            return Game.levelLoaded;
        }
        if (secondaryHit) {
            target3 = Game.chaser;
            if (!isAlerted()) {
                aiMode = 2;
            }
            return Game.dirty;
        }
        if (canAttack) {
            target3 = Game.player;
            if (!isAlerted()) {
                aiMode = 2;
            }
            return Game.playerInside;
        }
        // Nothing is in range. With no Game.chaser the player stays the target; otherwise target3
        // is cleared unless the player is in view (Game.playerInside) and aiMode is nonzero.
        if (!canAttack) {
            if (Game.chaser == null) {
                target3 = Game.player;
                return Game.playerInside && aiMode != 0;
            }
            if (Game.playerInside && aiMode != 0) {
                target3 = Game.player;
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
        int angle = MathUtil.angle(targetX - posX, targetY - posY);
        velX = (speed * MathUtil.cos(angle)) >> 8;
        velY = (speed * MathUtil.sin(angle)) >> 8;
        posX += velX;
        posY += velY;
        // A type 8 actor with flag 16 in daytime drags the scene and scroll along with it.
        if (type == 8 && Game.isStatePaused() && (flags & 16) != 0) {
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
        spareWaypoint = waypoint;
        int startId = spareWaypoint.id;
        int i2 = 0;
        // walk the linked waypoints until the chain ends, loops back or the table is full
        while (true) {
            routePoints[i2][0] = spareWaypoint.posX;
            routePoints[i2][1] = spareWaypoint.posY;
            spareWaypoint = findUnitById(spareWaypoint.nextIndex);
            if (spareWaypoint == null || startId == spareWaypoint.id) {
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
        if (spareWaypoint != null) {
            spareWaypoint.clearLink();
            spareWaypoint = null;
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
            slot = MathUtil.random(0, routePoints.length);
            if (routePoints[slot][0] >= 0) {
                other.posX = routePoints[slot][0];
                other.posY = routePoints[slot][1];
                routePoints[slot][0] = -1;
                other.faceToward(Game.player.posX, Game.player.posY);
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
        child.owner2Ref = this;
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
                    leader = Game.findEntityAt(attributes[4]);
                }
                if (attributes[10] == 1) {
                    Player.viewClamp[0] = Game.colorTable[0] >> 8;
                    Player.viewClamp[2] = Game.colorTable[2] >> 8;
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
                if (Game.player.isSpecialAnim()) {
                    inRange = Game.rectIntersects(Game.player.bounds, bounds);
                    if (Game.chaser != null && Game.chaser.isInteractable() && Game.rectContains(Game.chaser.bounds, Game.colorTable)) {
                        inRange |= Game.rectIntersects(Game.chaser.bounds, bounds);
                    }
                } else if (Game.isStatePaused()) {
                    inRange = Game.rectIntersects(Game.player.bounds, bounds);
                } else {
                    inRange = Game.rectIntersects(Game.player.boundsBox, bounds);
                }
                if (inRange) {
                    // notBlocked becomes true when any live member of the current wave still
                    // exists. The next wave starts only when it stays false.
                    boolean notBlocked = false;
                    for (int idx = 0; idx < Game.bulletCount; idx++) {
                        Actor spawner = Game.entityPool[idx];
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
                                attributes[12] += MathUtil.frameTime;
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
                            attributes[12] += MathUtil.frameTime;
                            if (attributes[12] >= attributes[11]) {
                                attributes[3]++;
                                attributes[12] = 0;
                                for (int i = 0; i < attributes[14]; i++) {
                                    // Each new child is stamped with the new wave number so case 1
                                    // can recognise it.
                                    spawnChild(waypoint.posX, waypoint.posY).attributes[10] = attributes[3];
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
                                    spawnChild(waypoint.posX, waypoint.posY).attributes[10] = attributes[3];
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
                    Player.viewClamp[0] = 0;
                    Player.viewClamp[1] = 0;
                    Player.viewClamp[2] = Game.mapSize[2];
                    Player.viewClamp[3] = Game.mapSize[3];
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
                if (Game.rectIntersects(Game.player.boundsBox, bounds)) {
                    int cleared = 0;
                    attributes[9] = 1;
                    boolean allClear = true;
                    for (int i2 = 0; i2 < Game.bulletCount; i2++) {
                        Actor target4 = Game.entityPool[i2];
                        if (target4.type == 1) {
                            if (target4.type == 1) {
                                if (target4.attributes[14] != ownerId || target4.attributes[9] <= 0) {
                                    continue;
                                }
                                followRoute(target4);
                            }
                            allClear = false;
                            if (attributes[7] == 0) {
                                if (target4.posX < Game.player.posX) {
                                    continue;
                                }
                                target4.flags |= 4;
                                if ((target4.flags & 16) != 0) {
                                    // Actors already marked with flag 16 are parked 40 units past
                                    // the matching view edge.
                                    target4.posX = Game.colorTable[2] + 10240;
                                }
                            } else if (attributes[7] == 1) {
                                if (target4.posX > Game.player.posX) {
                                    continue;
                                }
                                target4.flags |= 4;
                                if ((target4.flags & 16) != 0) {
                                    target4.posX = Game.colorTable[0] - 10240;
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
                            if ((!Game.rectIntersects(target4.bounds, Game.colorTable) || (target4.flags & 16) != 0) && target4.attributes[32] != 1) {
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
                            if (Game.player.velX < 0) {
                                attributes[6] += 2;
                            } else if (Game.player.velX > 0) {
                                attributes[6]--;
                            }
                        } else if (attributes[7] == 1 && Game.player.velX > 0) {
                            if (Game.player.velX > 0) {
                                attributes[6] += 2;
                            } else if (Game.player.velX < 0) {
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
                    setFrame(step + 44, -1);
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
        if (Game.player.frameTimer <= 0 || Game.player.linkedActor == null || Game.player.linkedActor.type != 15 || Game.player.linkedActor.attributes[0] != 21 || Game.player.linkedActor.attributes[2] > 9) {
            return false;
        }
        return true;
    }

    private void updateCombat2() {
        // enabled3 is static and rewritten on every call. It is true when the hero's linked actor
        // overlaps the hero by more than half the hero's width; with a width of 40 an overlap of
        // 25 qualifies.
        boolean farFromTarget = false;
        if (!(Game.player.linkedActor == null || !Game.rectIntersects(Game.player.linkedActor.bounds, Game.player.bounds))) {
            int half = (Game.player.bounds[2] - Game.player.bounds[0]) >> 1;
            int farX;
            if (Game.player.linkedActor.bounds[2] > Game.player.bounds[2]) {
                farX = Game.player.bounds[2] - Game.player.linkedActor.bounds[0];
            } else {
                farX = Game.player.linkedActor.bounds[2] - Game.player.bounds[0];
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
                        waypoint = findUnitById(waypoint.nextIndex);
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                updateBoundsFor(0);
                if (Game.rectIntersects(Game.player.boundsBox, boundsBox) && Game.player.state != 12 && Game.player.frameTimer > 0 && enabled3) {
                    Game.counters[5] = 1;
                    state = 2;
                    Game.playShortSound(9);
                    Game.refreshHud();
                }
                // Patrols at 1280, which is 5 units per call, and takes the next wait time from
                // the waypoint it reaches.
                if (waypoint != null && !moveToward(waypoint.posX, waypoint.posY, 1280)) {
                    return;
                }
                if (waypoint != null) {
                    attributes[2] = waypoint.delay;
                }
                state = 0;
                return;
            case 2:
                aiMode = 2;
                if (Game.gamePhase == 5) {
                    // Hits the hero on 4 of every 17 ticks, assuming frameTick is not negative.
                    // Effects are shifted 30 units left when the hero is on the left.
                    if (Player.hitPending && MathUtil.frameCounter % 17 >= 0 && MathUtil.frameCounter % 17 <= 3) {
                        Game.player.onHit(Game.player, 5, 0, 0, 0);
                        if (Game.player.posX < posX) {
                            Game.spawnPuff(Game.player.posX - 7680, Game.player.posY, 6, 11);
                            Game.spawnPuff(posX - 7680, posY, 6, 11);
                        } else {
                            Game.spawnPuff(Game.player.posX, Game.player.posY, 6, 11);
                            Game.spawnPuff(posX, posY, 6, 11);
                        }
                    }
                    if (!Player.hitPending) {
                        state = 6;
                    }
                }
                Actor other = Game.findEntityAt(attributes[3]);
                if (other == null) {
                    return;
                }
                other.clearFlags();
                return;
            case 4:
                Actor other2 = Game.findEntityAt(attributes[1]);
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
                    integrateMotion();
                }
                // frameMap has 13 entries, so angleOf plus 15, divided by 30, must stay within 0
                // to 12.
                setFrame(frameMap[(MathUtil.toDegrees(MathUtil.angle(other2.posX - posX, other2.posY - posY)) + 15) / 30], 1);
                return;
            case 5:
                updateBoundsFor(0);
                if (Game.rectIntersects(Game.player.boundsBox, boundsBox) && Game.player.state != 12) {
                    if (Game.player.frameTimer <= 0 || !enabled3) {
                        state = 6;
                    } else {
                        state = 2;
                        Game.playShortSound(9);
                        Game.refreshHud();
                    }
                }
                if (waypoint != null && !moveToward(waypoint.posX, waypoint.posY, 1280)) {
                    return;
                }
                if (waypoint != null) {
                    attributes[2] = waypoint.delay;
                }
                state = 0;
                return;
            case 6:
                // Paces within 70 units of the hero, stopping and turning when it passes either
                // edge.
                int minX = Game.player.posX - 17920;
                int maxX = Game.player.posX + 17920;
                velX = isLeftFacing() ? -1280 : 1280;
                if (velX <= 0 || posX <= maxX) {
                    if (velX == 0 || (velX < 0 && posX < minX)) {
                        setVisible(false);
                        velX = 0;
                    }
                } else {
                    setVisible(true);
                    velX = 0;
                }
                integrateMotion();
                updateBoundsFor(0);
                if (Game.rectIntersects(Game.player.boundsBox, boundsBox) && Game.player.state != 12 && Game.player.frameTimer > 0 && enabled3) {
                    state = 2;
                    Game.playShortSound(9);
                    Game.refreshHud();
                }
                if (Player.hitPending && posX < Game.player.posX) {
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
                if (angle > MathUtil.MAX_ANGLE) {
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
                if (angle > MathUtil.MAX_ANGLE) {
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
            setVisible(false);
            other.setVisible(false);
        } else {
            setVisible(true);
            other.setVisible(true);
        }
        int dirIndex = 0;
        if (angle >= 192 && angle <= MathUtil.MAX_ANGLE) {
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
        setFrame(offset + dirIndex, -1);
    }

    /**
     * Snaps the hero onto this actor and sets Creature.rangeLocked. The hero's owner and target
     * still point at this actor after kill.
     */
    public final void selectTarget() {
        Game.player.posX = posX;
        Game.player.posY = posY;
        Game.player.velX = 0;
        Game.player.velY = 0;
        Game.player.owner = this;
        Game.player.target = this;
        Game.player.layer2 = layer2;
        Game.player.setVisible(false);
        Creature.rangeLocked = true;
        kill();
    }

    /**
     * Undoes selectTarget: stops the hero, clears its links and clears Creature.rangeLocked.
     */
    public static void releaseTarget() {
        Game.player.velX = 0;
        Game.player.velY = 0;
        Game.player.setPlayerState(1);
        Game.player.owner = null;
        Game.player.target = null;
        Creature.rangeLocked = false;
    }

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
                setFrame(5, -1);
                updateBoundsFor(1);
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

                Game.menuIndex = 3;
                // With a step of 3 the speed is 3 << 8 = 768.
                this.velX = Game.menuIndex << 8;
                Game.player.owner = this;
                Game.setScreenMode(9);
                Game.player.health = 0;

            } else {
                int slot = getCurrentAction();
                Game.player.setFrame(slot + 31, -1);
                ((Actor) Game.player).layer2 = layer2;
                int offset = 0;
                if ((flags & 1) != 0) {
                    offset = 7;
                    Game.player.setVisible(true);
                } else {
                    Game.player.setVisible(false);
                }
                // Flipped actors read angleTable from slot + 7, so the table holds a second set of
                // angles starting seven entries later.
                int frame = getCurrentAction() + offset;
                attributes[5] = angleTable[frame];
                updateBoundsFor(1);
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
                attributes[6] = attributes[8] + (Game.viewX << 8);
                attributes[7] = attributes[9] + (Game.viewY << 8);
            }
            Game.startPlacement();
        }
    }

    /**
     * Per-tick update for states 0 to 3. States 2 and 3 switch back and forth on key 16416.
     */
    private void updateState3()
    {

        switch (state) {
        case 0:
            updateBoundsFor(0);
            if (Game.rectIntersects(Game.player.boundsBox, boundsBox)) {
                if (spawnLinked(96, posX, posY)) {
                    setLeaderFlagsOn();
                }
                // Requires the player to be in state 1. Clearing placeRequested keeps the request
                // check below from running the placement a second time in this tick.
                if (Game.isKeyPressed(16416) && Game.player.state == 1) {
                    setupPlacement();
                    Game.player.placeRequested = false;
                    setLeaderFlagsOff();
                }
            } else {
                // When the player is not overlapping, a room change uses a clearance of 5 instead
                // of 96, and only for a nonzero attributes[2].
                if (Game.roomChanged && attributes[2] != 0) {
                    if (spawnLinked( 5, posX, posY)) {
                        setLeaderFlagsOn();
                    }
                }
            }

            if (Game.player.placeRequested && Game.player.target != null
                    && Game.player.target == this) {
                setupPlacement();
                Game.player.placeRequested = false;
                setLeaderFlagsOff();
                // Only this path moves to state 2 and sets attributes[4], which turns on the spark
                // spawns in state 2. The key-press path above leaves the state at 0.
                state = 2;
                attributes[4] = 1;
            }
            break;
        case 1:
            setLeaderFlagsOff();
            updateBoundsFor(2);

            int slot = getCurrentAction();
            // Fires only for slots 7 to 13 with a target closer than 220. It also needs at least
            // one nonzero attack box coordinate.
            if (slot >= 7 && slot <= 13 && target3 != null && Game.distanceBetween(this, target3) < 220) {
                if (  attackBox[1] != 0 || attackBox[3] != 0
                   || attackBox[0] != 0 || attackBox[2] != 0) {
                    Game.spawnEntity(5, MathUtil.angle(target3.posX - posX, target3.posY - posY), attackBox[0], attackBox[1], layer2, posX, posY, false, 0);
                }
            }


            break;
                case 2: {
                    setLeaderFlagsOff();
                    if (attributes[4] == 1) {
                        updateBoundsFor(2);
                        if (Game.bulletMode == 0) {
                            // The cast binds before the shift, so the right side is 1 << 8 = 256;
                            // a spark spawns only when the attack box is exactly 256 units wide.
                            if (attackBox[2] - attackBox[0] == (int) Math
                                    .ceil(1.0) << 8) {
                                Actor tempSparkil = 
                                        Game.spawnEntity(27, MathUtil.angle(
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
                                Actor tempSparkil = Game.spawnEntity(27, MathUtil.angle(attributes[6]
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
                        updateBoundsFor(1);
                        // As with the sparks, the slash pair spawns only when the hit box is
                        // exactly 256 units wide.
                        if (hitBox[2] - hitBox[0] == 
                                (int) Math.ceil(1.0) << 8) {
                            int dir = MathUtil.angle(attributes[6]
                                    - hitBox[0], attributes[7]
                                    - hitBox[1]);
                            Actor tempSlash = Game.spawnEntity(2, dir, 
                                                hitBox[0], hitBox[1], 20, posX, posY, false, 0);
                            if (tempSlash != null) {
                                // Slashes get the target in whole units (attributes[6] >> 8),
                                // while the sparks above get the raw 1/256-unit values; for
                                // example 30720 becomes 120.
                                tempSlash.attributes[15] = attributes[6] >> 8;
                                tempSlash.attributes[16] = attributes[7] >> 8;
                            }
                            tempSlash = Game.spawnEntity(20, dir, 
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
                            posX = 30720 + (Game.viewX << 8);
                            break;
                        }
                    }

                    if (Game.isKeyPressed(16416)) { 
                        setLeaderFlagsOff();
                        state = 3;
                    }
                    break;
                }
                case 3:
                  if (spawnLinked(96, posX, posY)) {
                    setLeaderFlagsOn();
                }
                    if (Game.isKeyPressed(16416)) { 
                        setLeaderFlagsOff();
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
               linked[i] = Game.findEntityAt(attributes[i + 3]);
            }
            if (attributes[i + 6] >= 0) {
               linkedAlt[i] = Game.findEntityAt(attributes[i + 6]);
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
                        linkedAlt[i].onRemoved();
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
                            linkedAlt[i].onRemoved();
                        }
                    } else {
                        if (Actor.isHarmless(linked[i])) {
                            if (linkedAlt[i] != null) {
                                linkedAlt[i].onRemoved();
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
                        if (linked[i] != null && Game.rectIntersects(bounds, linked[i].bounds)) {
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
                    // must be up unless the player's mode is -1.
                    if (Game.rectIntersects(bounds, Game.player.bounds)
                            && Game.player.state != 17
                            && (Game.player.owner != null 
                                 || (Game.player.state != 3 
                                      && Game.player.state != 15
                                      && (!Game.isKeyDown(16416)
                                           || Game.player.mode == -1))) ) {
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
                if (Game.rectIntersects(bounds, Game.player.hitBox)) {
                    for (int i = 0; i < 3; i++) {
                        if (linkedAlt[i] != null) {
                            linkedAlt[i].onRemoved();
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
                        linkedAlt[i].onRemoved();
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
                 if (Game.rectIntersects(bounds, Game.player.bounds)) {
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
                    if (Game.rectIntersects(bounds, Game.player.bounds)) {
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
                if (Game.rectIntersects(bounds, Game.enemy.bounds)) {
                    for (int i = 0; i < 3; i++) {
                        if (linkedAlt[i] != null) {
                            if (linkedAlt[i].type == 104 && linkedAlt[i].attributes[2] == 18) {
                                linkedAlt[i].clearFlags();
                                if (attributes[0] == 18) {
                                    Game.player.waitTimer = 0;
                                    Game.enemy.setState(0);
                                }
                            }
                        }
                    }
                }
                break;
            case 20:
                if (Game.rectIntersects(bounds, Game.enemy.bounds) && Game.switchUnlocked) {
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

    // Runs the behaviour of a trigger zone; attributes[2] selects the kind of trigger.
    private void handleTrigger() {
        switch (attributes[2]) {
            case 0:
                if (Game.rectContains(Game.player.bounds, bounds)) {
                    Config.trapEnabled = false;
                    return;
                }
                break;

            case 1:
                // Slope: keeps the player's y on the line through the zone
                if (Game.player.owner == null && (Game.pointInRect(Game.player.posX, Game.player.posY, boundsBox)
                        || Game.pointInRect(Game.player.posX, Game.player.posY, hitBox))) {
                    // Claiming owner keeps one zone in control of the player. Entry needs it to
                    // be null, and release needs it to be this zone.
                    Game.player.owner = this;
                    int dx = bounds[2] - bounds[0];
                    int dy = bounds[3] - bounds[1];
                    // attributes[3] picks the slope direction. The resulting angle is kept in
                    // attributes[4].
                    if (attributes[3] == 0) {
                        attributes[4] = MathUtil.angle(dx, dy);
                    } else {
                        dy = bounds[1] - bounds[3];
                        attributes[4] = MathUtil.angle(dx, dy);
                    }
                    int run = MathUtil.toFixed(dx >> 8);
                    int rise = MathUtil.toFixed(dy >> 8);
                    // Mode 1 measures y from bounds[3] and mode 0 from bounds[1], scaled by how
                    // far the player is past bounds[0].
                    if (attributes[3] == 1) {
                        Game.player.posY = bounds[3] - (Game.player.posX - bounds[0]) * rise / run;
                    } else {
                        Game.player.posY = bounds[1] + (Game.player.posX - bounds[0]) * rise / run;
                    }
                    // Layer 20 is the default. A value of 20 in attributes[9] leaves the player's
                    // layer alone, and leaving the slope restores 20.
                    if (attributes[9] != 20) {
                        ((Actor) Game.player).layer2 = attributes[9];
                    }
                    return;
                }
                // Release happens only once the player's point is outside the whole bounds, not
                // just outside the entry boxes.
                if (Game.player.owner == this && !Game.pointInRect(Game.player.posX, Game.player.posY, bounds)) {
                    Game.player.owner = null;
                    ((Actor) Game.player).layer2 = 20;
                    return;
                }
                break;

            case 2:
                // The countdown runs only while attributes[8] differs from attributes[7]. An alert bumps
                // attributes[7] once to start it, and at zero or below the timer fires and the zone
                // is removed.
                if (attributes[8] != attributes[7]) {
                    attributes[8]--;
                    if (attributes[8] <= 0) {
                        Game.enterLevel();
                        markRemoved();
                        return;
                    }
                    break;
                }
                if (aiMode != 0) {
                    attributes[7]++;
                    return;
                }
                break;

            case 3:
                if (Game.rectIntersects(Game.player.hitBox, bounds) && Game.player.owner == null) {
                    Game.player.owner = this;
                    Game.player.inTriggerZone = true;
                    return;
                }
                if (Game.player.owner == this && !Game.rectIntersects(Game.player.hitBox, bounds)) {
                    Game.player.owner = null;
                    Game.player.inTriggerZone = false;
                    return;
                }
                break;

            case 5:
                // Sets the shared aiMode only from 0, so an alert already running is not
                // restarted.
                if (aiMode == 0 && Game.rectIntersects(bounds, Game.player.bounds)) {
                    aiMode = 2;
                    return;
                }
                break;

            case 6:
                if (Game.rectIntersects(bounds, Game.player.hitBox)) {
                    onHit(Game.player, 80, 0, 0, 0);
                    // Damage is dealt on every frame of overlap. hurtTimer is reset to 16 only
                    // after it has run down, so it is not refreshed while still counting.
                    if (Game.player.combo <= 0) {
                        Game.player.combo = 16;
                        return;
                    }
                }
                break;

            case 7:
                if (Game.rectIntersects(bounds, Game.player.bounds)) {
                    Game.teleportTarget = this;
                    return;
                }
                break;

            case 8:
                // Moves the scroll position, entities and player over to the linked zone
                if (Game.teleportTarget != null && Game.rectIntersects(bounds, Game.player.boundsBox) && Game.scrollX >= bounds[0] >> 8) {
                    // Positions and bounds are 8.8 fixed point, but scrollX is in whole pixels,
                    // hence the shifts. The scroll keeps its distance past this zone's left edge,
                    // less the player's horizontal speed in pixels. For example, scrollX 300, left
                    // edge 256<<8 and velX 512 give an offset of 300 - 256 - 2 = 42.
                    int offset = Game.scrollX - (bounds[0] >> 8) - (((Actor) Game.player).velX >> 8);
                    Game.scrollX = (Game.teleportTarget.bounds[0] >> 8) + offset;
                    for (int idx = 0; idx < Game.bulletCount; idx++) {
                        Actor other;
                        if ((other = Game.entityPool[idx]) != null && (other.type == 1
                                || other.type == 4 && Game.itemKinds[other.attributes[0]] == 4
                                || other.type == 6 || other.type == 7 || other.type == 2 || other.type == 23)) {
                            // A type-4 entity keeps its own x. Instead, every marker not set to -1
                            // is shifted by the distance between the two zones, and this shift is
                            // applied once for each such entity found.
                            if (other.type == 4) {
                                for (int mark = 0; mark < Game.markerCount; mark++) {
                                    if (Game.markerX[mark] != -1) {
                                        int rel = Game.markerX[mark] - bounds[0];
                                        Game.markerX[mark] = Game.teleportTarget.bounds[0] + rel;
                                    }
                                }
                            } else {
                                // Other listed types keep their offset from this zone's left edge,
                                // so they land at the same spot relative to the target zone.
                                int rel = other.posX - bounds[0];
                                other.posX = Game.teleportTarget.bounds[0] + rel;
                            }
                        }
                    }
                    int rel = Game.player.posX - bounds[0];
                    Game.player.posX = Game.teleportTarget.bounds[0] + rel;
                    Game.setScreenMode(0);
                    return;
                }
                break;

            case 9:
                // Checking for state 17 stops mode 17 from being set again on every frame.
                if (Game.player.state != 17 && Game.rectIntersects(bounds, Game.player.bounds)) {
                    Game.player.setPlayerState(17);
                    return;
                }
                break;

            case 10:
                if (Game.player.state == 12 && Game.rectIntersects(bounds, Game.player.bounds)) {
                    if (spawnLinked(96, Game.player.posX, Game.player.posY)) {
                        setLeaderFlagsOn();
                    }
                    if (Game.isKeyPressed(16416)) {
                        Game.player.setFrame(119, 1);
                        Game.player.state = 40;
                        ((Actor) Game.player).velX = ((Game.player.flags & 1) != 0) ? -2560 : 2560;
                        Game.player.velY = -2560;
                        Game.startSound(3, 0);
                        return;
                    }
                    break;
                }
                // Any frame where the player is outside the zone or not in state 12 finishes the
                // turn.
                setLeaderFlagsOff();
                return;

            case 12:
                if (Game.rectIntersects(Game.player.bounds, bounds)) {
                    // A flyer is spawned on the first frame inside and then every 20 frames,
                    // because the timer is set to 20 and decremented in the same frame.
                    if (Game.billboardTimer <= 0) {
                        Game.spawnFlyer();
                        Game.billboardTimer = 20;
                    }
                    Game.billboardTimer--;
                    return;
                }
                break;

            case 15:
                if (Game.rectIntersects(Game.player.bounds, bounds)) {
                    Game.pendingEvent = attributes[5];
                    markRemoved();
                    return;
                }
                break;

            case 17: {
                // With the player's attributes[3] at zero or below, the player is put in mode 17 and
                // nothing else in this case runs.
                if (Game.player.attributes[3] <= 0) {
                    Game.player.setPlayerState(17);
                    return;
                }
                int idx = 0;
                int found;
                while (true) {
                    if (idx >= Game.activeObjects) {
                        found = 0;
                        break;
                    }
                    if (Game.canInteract(Game.effectPool[idx]) && Game.effectPool[idx].type == 1
                            && Game.effectPool[idx].isOnScreen() && !isLinkedTo(Game.effectPool[idx])
                            && Game.rectIntersects(Game.colorTable, Game.effectPool[idx].bounds)) {
                        found = 1;
                        break;
                    }
                    idx++;
                }
                // aiMode is shared by all actors. It clears only when no on-screen type-1
                // actor that is unlinked to this zone overlaps the view.
                if (found == 0) {
                    aiMode = 0;
                }
                for (int k = 0; k < Game.bulletCount; k++) {
                    if (Game.entityPool[k].type == 1 && (Game.rectContains(Game.entityPool[k].bounds, bounds) || Game.rectIntersects(Game.entityPool[k].bounds, bounds))) {
                        // Every type-1 actor inside or touching the zone gets attributes[52] set to
                        // 100 on each frame it stays there.
                        Game.entityPool[k].attributes[52] = 100;
                    }
                }
                if (Game.rectIntersects(Game.player.hitBox, bounds) && Game.player.owner == null) {
                    Game.player.owner = this;
                    ((Actor) Game.player).velX = 0;
                    Game.player.velY = 0;
                    // frameTimer is 100 while the player is held here and 0 after release.
                    // Leaving also raises both the Config stop and reset requests.
                    Game.player.frameTimer = 100;
                    return;
                }
                if (Game.player.owner == this && !Game.rectIntersects(Game.player.hitBox, bounds)) {
                    Game.player.owner = null;
                    Config.stopRequested = true;
                    Config.resetRequested = true;
                    ((Actor) Game.player).velX = 0;
                    Game.player.velY = 0;
                    Game.player.frameTimer = 0;
                    return;
                }
                break;
            }

            case 18:
                if (Game.currentLevel != 7 && Game.currentLevel != 8) {
                    if (Game.player.mode != -1) {
                        if (Config.altAnim) {
                            Game.player.setFrame(214, -1);
                        } else {
                            Game.player.setFrame(0, -1);
                        }
                    } else {
                        Game.player.setFrame(0, -1);
                    }
                    ((Actor) Game.player).velX = 0;
                    Game.player.velY = 0;
                    Game.player.accel = 0;
                    ((Actor) Game.player).layer = 0;
                    // exitPhase 0 ends the level at once. In phase 1, the camera pans to this zone
                    // (panTo, 30 frames) only once Game.blendAlpha reaches 255.
                    if (Game.exitPhase == 0) {
                        Game.enterPlaying();
                        return;
                    }
                    if (Game.exitPhase == 1 && Game.blendAlpha == 255) {
                        Game.startSound(7, 0);
                        Game.panTo(this, 30);
                        return;
                    }
                    break;
                }
                // On level 7, the fade starts from full, and once Game.blendAlpha reaches 0 the
                // player switches to mode 34 and the zone is removed. Level 8 does nothing here.
                if (Game.currentLevel == 7) {
                    if (Game.blendAlpha == 255) {
                        Game.setBlendAdditive();
                    }
                    if (Game.blendAlpha == 0) {
                        Game.player.setPlayerState(34);
                        markRemoved();
                        return;
                    }
                }
                break;

            case 19:
                if (Game.rectIntersects(Game.player.bounds, bounds) && Config.bonusEnabled) {
                    Game.cameraDx = attributes[5];
                    Game.cameraDy = attributes[6];
                    // The shift applies after the multiply, so a attributes[5] of 2 gives (3*2)<<8 =
                    // 1536.
                    Game.cameraVelX = 3 * attributes[5] << 8;
                    Game.cameraVelY = 3 * attributes[6] << 8;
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
                if (Game.rectIntersects(Game.player.bounds, bounds)) {
                    Game.player.setPlayerState(76);
                    canSee = true;
                    Game.startSound(12, 0);
                    return;
                }
                // canSee is static. The restore runs once after leaving, and the flag is
                // shared by every case-20 zone.
                if (canSee) {
                    canSee = false;
                    Game.player.setPlayerState(1);
                    Actor player = Game.player;
                    Game.player.velY = 0;
                    player.velX = 0;
                    Game.startSound(1, 0);
                    Game.pendingEvent = 0;
                    return;
                }
                break;

            case 21:
                if (isOnScreen()) {
                    Actor target = Game.findEntityAt(attributes[10]);
                    int x = MathUtil.random(bounds[0], bounds[2]);
                    // Spawns one effect every ninth frame at a random x along the top edge until
                    // attributes[7] passes 2. Starting from 0, that makes three effects, after which
                    // bit 0x20 is cleared on the linked actor.
                    if (attributes[7] <= 2 && MathUtil.frameCounter % 9 == 0) {
                        Game.spawnIndicator(x, bounds[1]);
                        attributes[7]++;
                    }
                    if (attributes[7] > 2) {
                        if (target != null) {
                            target.flags &= ~0x20;
                        }
                        markRemoved();
                    }
                    return;
                }
                break;

            case 22: {
                if (!Game.rectIntersects(Game.player.bounds, bounds)) {
                    return;
                }
                Actor target;
                if ((target = Game.findEntityAt(attributes[10])) != null && target.type == 20) {
                    target.state = 14;
                }
                markRemoved();
                return;
            }

            case 23: {
                if (!Game.rectIntersects(Game.player.bounds, bounds)) {
                    return;
                }
                Actor target;
                if ((target = Game.findEntityAt(attributes[10])) != null && target.type == 20) {
                    target.state = 16;
                }
                markRemoved();
                return;
            }

            case 24:
                if (!Game.rectIntersects(Game.player.bounds, bounds)) {
                    return;
                }
                // Every 60th frame, an enemy appears 20 to 220 pixels right of scrollX. The zone
                // is removed only when attributes[5] counts down exactly to zero, so a count starting
                // at zero or below keeps spawning.
                if (MathUtil.frameCounter % 60 == 0) {
                    Game.spawnBlink(Game.scrollX + MathUtil.random(20, 220));
                    attributes[5]--;
                    if (attributes[5] == 0 && attributes[5] != -1) {
                        Actor target;
                        if (attributes[10] != -1 && (target = Game.findEntityAt(attributes[10])) != null) {
                            target.onRemoved();
                        }
                        markRemoved();
                        return;
                    }
                }
                break;

            case 25:
                if (Game.rectIntersects(Game.player.bounds, bounds)) {
                    Game.startFade(attributes[7], false);
                    return;
                }
                break;

            case 26:
                if (Game.rectIntersects(Game.player.bounds, bounds)) {
                    Game.startFade(attributes[7], true);
                    return;
                }
                break;

            case 27:
                for (int idx = 0; idx < Game.bulletCount; idx++) {
                    if (Game.entityPool[idx] != null && Game.entityPool[idx].type == 14 && Game.entityPool[idx].attributes[1] == 6
                            && Game.rectContains(Game.entityPool[idx].bounds, bounds)) {
                        Game.entityPool[idx].onRemoved();
                    }
                }
                return;

            case 28:
                if (Game.rectIntersects(Game.player.bounds, bounds)) {
                    globalFlag = true;
                    globalTotal = 140;
                    markRemoved();
                    return;
                }
                break;

            case 29:
                if (Game.rectIntersects(Game.player.hitBox, bounds)) {
                    if (!Game.player.isTrapped()) {
                        Game.player.setPlayerState(79);
                        ((Actor) Game.player).velX = 0;
                        Game.player.velY = 0;
                        return;
                    }
                    break;
                }
                // Leaving the zone while stunned returns the player to mode 1.
                if (Game.player.isTrapped()) {
                    Game.player.setPlayerState(1);
                    return;
                }
                break;

            case 30:
                if (Game.rectIntersects(Game.player.bounds, bounds)) {
                    // The multiplier doubles only once per zone, because the zone is removed on
                    // entry.
                    Config.scoreMultiplier <<= 1;
                    markRemoved();
                    return;
                }
                break;

            case 31:
                // Clears every 20-pixel tile covered by the zone
                if (isOnScreen()) {
                    // Tiles are 20 pixels, and attributes[0] and attributes[1] give the size in pixels.
                    // A 45-pixel width covers 45/20 + 1 = 3 columns, and posX 5120 is column 1.
                    int col = (posX >> 8) / 20;
                    int row = (posY >> 8) / 20;
                    int cols = attributes[0] / 20 + 1;
                    int rows = attributes[1] / 20 + 1;
                    for (int dy = 0; dy < rows; dy++) {
                        for (int dx = 0; dx < cols; dx++) {
                            Game.clearTile(col + dx, row + dy);
                        }
                    }
                    markRemoved();
                    return;
                }
                break;

            case 32:
                Game.flashPending = true;
                markRemoved();
                return;

            case 33:
                if (isOnScreen()) {
                    cachedTiles = null;
                    cachedTiles = new int[4];
                    cachedTiles[0] = posX;
                    cachedTiles[1] = posY;
                    // attributes[0] and attributes[1] are whole pixels shifted into 8.8, so a width of
                    // 100 adds 25600 to posX. cachedTiles is static: the latest case-33 zone wins,
                    // and case 34 clears it.
                    cachedTiles[2] = posX + (attributes[0] << 8);
                    cachedTiles[3] = posY + (attributes[1] << 8);
                    markRemoved();
                    return;
                }
                break;

            case 34:
                if (isOnScreen()) {
                    cachedTiles = null;
                    markRemoved();
                    return;
                }
                break;

            case 35:
                if (isOnScreen() && Game.rectIntersects(Game.player.bounds, bounds) && Game.isEffectEnabled()) {
                    // The spawn x is limited to the horizontal overlap of the view and the zone.
                    // Nothing is spawned when that overlap is empty.
                    int left = Game.colorTable[0] > bounds[0] ? Game.colorTable[0] : bounds[0];
                    int right;
                    if ((right = Game.colorTable[2] > bounds[2] ? bounds[2] : Game.colorTable[2]) > left) {
                        Game.spawnIndicator(MathUtil.random(left, right), bounds[1]);
                    }
                    return;
                }
                break;

            case 36:
                if (Game.player.owner != null && Game.rectIntersects(Game.player.owner.bounds, bounds)) {
                    if (attributes[5] != 0) {
                        ((Actor) Game.player.owner).velX = (attributes[5] << 8) - 256;
                    }
                    if (attributes[6] != 0) {
                        Game.player.owner.velY = attributes[6] << 8;
                        return;
                    }
                }
                break;

            case 37:
                if (attributes[9] != 20) {
                    ((Actor) Game.player).layer2 = attributes[9];
                }
                for (int idx = 0; idx < Game.mapScrollX; idx++) {
                    if (Game.activeSprites[idx] != null) {
                        Game.activeSprites[idx].updateBoundsFor(3);
                        Actor target;
                        // A gas counts when it touches the zone, when a ranged type covers it, or
                        // when its point in attributes[15] and attributes[16] lies inside. The linked
                        // actor must also exist, and the zone must enclose the view.
                        if ((Game.entityHitsRect(Game.activeSprites[idx], bounds)
                                || isRangedType(Game.activeSprites[idx].attributes[0]) && Game.entityHitsArea(Game.activeSprites[idx], bounds)
                                || Game.pointInRect(Game.activeSprites[idx].attributes[15], Game.activeSprites[idx].attributes[16], bounds))
                                && (target = Game.findEntityAt(attributes[10])) != null
                                && Game.rectContains(bounds, Game.colorTable)) {
                            Game.activeSprites[idx].attributes[13] = 2;
                            Game.activeSprites[idx].attributes[17] = 0;
                            Game.activeSprites[idx].state = 2;
                            target.onRemoved();
                            markRemoved();
                        }
                    }
                }
                return;

            case 38:
                if (!Game.rectIntersects(bounds, Game.player.hitBox) && !Game.pointInRect(Game.player.posX, Game.player.posY, bounds)) {
                    break;
                }
                Config.hideHud = false;
                break;

            default:
                break;
        }
    }

    /**
     * Removes this actor, then saves the level state (a checkpoint without this actor) and resets
     * the selection when it meets the focus in edit mode or the player otherwise. Focus states 10
     * and 11, and player state 17, keep it.
     */
    private void clearSelection() {
        if (Game.isInEditMode()) {
            if (Game.rectIntersects(bounds, Game.focusEntry.bounds) && (Game.focusEntry.state != 11) && (Game.focusEntry.state != 10)) {
                markRemoved();
                Game.saveLevelState();
                Game.selection = 0;
                return;
            }
        } else if (Game.rectIntersects(bounds, Game.player.bounds) && (Game.player.state != 17)) {
            markRemoved();
            Game.saveLevelState();
            Game.selection = 0;
        }
    }

    private void updateInteraction() {
        if (Game.isInEditMode()) {
            // In edit mode, bit 8 is set on every update.
            flags = flags | 8;
        }
        // attributes[7] picks the interaction kind. attributes[3] marks that the player has touched the
        // actor, and a attributes[4] of 1 makes it be removed once the player leaves.
        switch (attributes[7]) {
            case 0:
            case 2:
                if (Game.rectIntersects(Game.player.hitBox, bounds)) {
                    if (attributes[0] == 73 || attributes[0] == 72) {
                        if (Game.player.state == 6 || Game.player.state == 12) {
                            flags &= ~0x10;
                            attributes[3] = 1;

                            if ((Game.player.flags & 1) != 0) {
                                setVisible(true);
                            } else {
                                setVisible(false);
                            }
                            Game.player.attributes[5] = attributes[5];
                            // Only the four codes 2, 8, 4 and 6 get an animation, each mapped to a
                            // fixed id. altSprite is created once and reused, only moved to the
                            // player's tile.
                            if (attributes[5] == 2 || attributes[5] == 8 || attributes[5] == 4 || attributes[5] == 6) {
                                screenX = Game.toScreenX(Game.player.posX);
                                drawY = Game.toScreenY(Game.player.posY);
                                if (altSprite == null) {
                                    altSprite = new MediaEngine(Game.animFrames2[5], screenX, drawY);
                                }
                                altSprite.setPosition(screenX, drawY);
                                if (attributes[5] == 2) {
                                    altSprite.startTrack(101, -1);
                                } else if (attributes[5] == 8) {
                                    altSprite.startTrack(102, -1);
                                } else if (attributes[5] == 4) {
                                    altSprite.startTrack(95, -1);
                                } else if (attributes[5] == 6) {
                                    altSprite.startTrack(97, -1);
                                }
                            }
                            switch (attributes[0]) {
                                case 73:
                                    Game.player.attributes[4] = 38;
                                    if (Game.player.state == 12) {
                                        Game.player.setFrame(Game.player.attributes[4], 1);
                                        Game.player.state = 10;
                                    }
                                    break;
                                case 72:
                                    if (Game.player.direction == 1) {
                                        Game.player.attributes[4] = 40;
                                    } else if (Game.player.direction == 3) {
                                        Game.player.attributes[4] = 39;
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
                        attributes[3] = 1;
                    }
                } else if (attributes[3] == 1) {
                    if (attributes[4] == 1) {
                        markRemoved();
                        altSprite = null;
                    } else {
                        flags |= 0x10;
                        altSprite = null;
                    }
                }
                break;
            case 6:
                if (Game.rectIntersects(bounds, Game.player.hitBox) && attributes[3] == 0) {
                    flags &= ~0x10;
                    attributes[3] = 1;
                }

                if (attributes[3] == 1) {
                    this.setFrame(attributes[0], -1);
                    attributes[11]++;
                    // Plays the animation three times through, then removes itself
                    int tote = 0;
                    // Sums the frame lengths of the current animation, and attributes[11] counts
                    // updates. For example, 4 frames of length 3 give 12, so removal comes after
                    // 36 updates.
                    for (int h = 0; h < animator.getSequence().getTileId(this.getCurrentAction()); h++) {
                        tote += animator.getSequence().getFrameByte(this.getCurrentAction(), h);
                    }
                    if (attributes[11] >= tote * 3) {
                        attributes[11] = 0;
                        attributes[3] = 0;
                        markRemoved();
                    }
                }
                break;
            case 1:
                if (Game.pointInRect(Game.player.posX, Game.player.posY, bounds)) {
                    // With bit 32 set, bit 0x10 is left as it is. Otherwise bit 0x10 is set only
                    // when the player's leader exists and has bit 16 clear.
                    if ((flags & 32) == 0) {
                        if (Game.player.leader != null && (Game.player.leader.flags & 16) == 0) {
                            flags |= 16;
                        } else {
                            flags &= ~0x10;
                        }
                    }
                    attributes[3] = 1;
                } else if (attributes[3] == 1) {
                    if (attributes[4] == 1) {
                        markRemoved();
                        altSprite = null;
                    }
                }
                break;
            case 3:
                break;
            case 4:
                if (Game.rectContains(bounds, Game.colorTable)) {
                    markRemoved();
                }
                break;
            case 5:
                // Keeps looking up the actor linked by attributes[10] until it is type 6 and the
                // player is not in state 9, then removes this one.
                if ((target == null || (target.type != 6)) || (Game.player.state == 9)) {
                    if (attributes[10] != -1) {
                        target = Game.findEntityAt(attributes[10]);
                    }
                } else {
                    markRemoved();
                    target = null;
                }
                break;
            default:
                break;
        }
    }

    private void updateIdle() {
        switch (state) {
            case 0:
                updateBoundsFor(0);
                // Player state 43 counts as in range even without overlap.
                if (Game.rectIntersects(boundsBox, Game.player.hitBox) || 43 == Game.player.state) {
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

                    if (check && !Game.player.isAirborne()) {

                        // 64 * 200 is 12800, which is 50 pixels in 8.8, so the reach test is made
                        // from a point left of the item.
                        if (spawnLinked(96, posX - 64 * 200, posY)) {
                            setLeaderFlagsOn();
                        }
                        // Key 16416 while on the ground starts mode 43, and turns the player
                        // around to face the item when it is on the other side.
                        if (Game.isKeyPressed(16416) && Game.player.state != 7 && Game.player.state != 43) {
                            if (Game.player.state != 17) {
                                if (Game.rectIntersects(boundsBox, Game.player.hitBox)) {
                                    Game.playShortSound(12);
                                    Game.player.setPlayerState(43);
                                    if (!Game.player.isSameSideAs(this)) {
                                        Game.player.flags ^= 1;
                                        Game.player.animator.anchor ^= 1;
                                    }
                                }
                            }
                        }
                        // Pickup happens on action plus key while the boxes meet, or when
                        // animation 82 reaches its last frame while in contact.
                        if ((Game.hasKeyInput() && Game.isKeyPressed(16416) && (Game.rectIntersects(boundsBox, Game.player.hitBox) || Game.rectIntersects(boundsBox, Game.player.boundsBox))) || (Game.player.getCurrentAction() == 82 && Game.player.getCurrentFrame() == Game.player.getFrameCount() - 1 && (Game.rectIntersects(boundsBox, Game.player.hitBox) || Game.rectIntersects(boundsBox, Game.player.boundsBox)))) {
                            setLeaderFlagsOff();
                            switch (attributes[0]) {
                                case 0: {
                                    // The ammo slot is 11 (the weapon held), or 13 or 15 where
                                    // weapon 1 is the next or the stashed weapon. A slot holding
                                    // -1 stays at -1, and the amount added is 15 to 30.
                                    int pointer = 11;
                                    if (Game.player.nextWeapon == 1) {
                                        pointer = 13;
                                    } else if (Game.player.nextWeaponSub == 1) {
                                        pointer = 15;
                                    }
                                    Game.colOffsets[0] = MathUtil.random(15, 30);
                                    if (Game.player.attributes[pointer] != -1) {
                                        Game.player.attributes[pointer] += Game.colOffsets[0];
                                    }
                                    Game.hintAnims[0] = 9;
                                    break;
                                }
                                case 1:
                                    Game.colOffsets[1] = attributes[1];
                                    Game.player.attributes[16] += attributes[1];
                                    Game.hintAnims[1] = 1;
                                    break;
                                case 2:
                                    Game.hintAnims[4] = 2;
                                    if (!Game.player.refillWeapon(1)) {
                                        Game.player.switchWeapon(1, 0);
                                    }
                                    break;
                                case 3:
                                    Game.hintAnims[7] = 3;
                                    if (!(Game.player.refillWeapon(0)) || Game.player.mode != 0) {
                                        Game.player.switchWeapon(0, 0);
                                    }
                                    break;
                                case 5:
                                    Game.hintAnims[6] = 5;
                                    if (!Game.player.refillWeapon(3)) {
                                        Game.player.switchWeapon(3, 0);
                                    }
                                    break;
                                case 14:
                                    Game.hintAnims[7] = 14;
                                    if (!Game.player.refillWeapon(4)) {
                                        Game.player.switchWeapon(4, 0);
                                    }
                                    break;
                                case 13:
                                    Config.bonusEnabled = true;
                                    Game.player.setPlayerState(88);
                                    Game.refreshHud();
                                    break;
                                case 12:
                                    Game.player.attributes[22]++;
                                    Game.refreshHud();
                                    break;
                                default:
                                    break;
                            }
                            ((Actor) Game.spawnPuff(Game.player.posX, Game.player.posY + 1, 8, 6)).layer2 = ((Actor) Game.player).layer2;
                            markRemoved();
                            return;
                        } else {
                            break;
                        }
                    }
                }
                // When no pickup happens this frame, the turn is finished anyway.
                setLeaderFlagsOff();
                break;
            case 1:
                if (animator.isFinished()) {
                    markRemoved();
                } else {
                    // State 1 follows the player, one unit below, until its animation ends.
                    posX = Game.player.posX;
                    posY = Game.player.posY + 1;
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

	static void toggleBorder() {
		// The assignment flips paused before the test, so the border is drawn on every other call
		// only, which makes it blink.
		if (paused = !paused) {
			MathUtil.setColor(0xff0000);
			MathUtil.fillRect(MathUtil.graphics, 0, 0, maxSlots, 320);
			MathUtil.fillRect(MathUtil.graphics, 0, 0, 240, maxSlots);
			MathUtil.fillRect(MathUtil.graphics, 0, 320 - maxSlots, 240, maxSlots);
			MathUtil.fillRect(MathUtil.graphics, 240 - maxSlots, 0, maxSlots, 320);
		}
	}

	final void flashBorder() {
		// Nothing flashes until the alarm is raised and its delay has run down to zero.
		if (!Game.alarm || Game.alarmDelay > 0) {
			return;
		}
		if (state == 8 || Config.flashAlways) {
			// Same alternating toggle as toggleBorder, and it shares the paused flag with it.
			if (paused = !paused) {
				MathUtil.setColor(0xff0000);
				MathUtil.fillRect(MathUtil.graphics, 0, 0, maxSlots, 320);
				MathUtil.fillRect(MathUtil.graphics, 0, 0, 240, maxSlots);
				MathUtil.fillRect(MathUtil.graphics, 0, 320 - maxSlots, 240, maxSlots);
				MathUtil.fillRect(MathUtil.graphics, 240 - maxSlots, 0, maxSlots, 320);
			}
		}
	}

	// ─── AI handlers ───────────────────────────────────────────────

	// Per-state update for shots, blasts and other short-lived actors
	private void updateAi() {
		switch (attributes[0]) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				switch (state) {
					case 0: {
						// Remember the start point as the trail anchor; drawTrail draws nothing
						// while the position still equals it.
						attributes[5] = posX;
						attributes[6] = posY;
						state = 1;
						int speedX = attributes[3];
						if (Game.driftX != 0) {
							speedX = attributes[3] + Game.driftX;
						}
						// When both are set, forcedDrift is checked second, so it overrides the
						// drift speed.
						if (Game.forcedDrift != 0) {
							speedX = attributes[3] + (Game.forcedDrift << 8);
						}
						// In the first tick, attributes[10] and [11] get one step ahead of the
						// others; with [8] and [9] they form the segment passed to hitsObstacle.
						attributes[10] += speedX / Game.difficulty;
						attributes[11] += attributes[4] / Game.difficulty;
						if (attributes[0] == 21) {
							if (this.animator == null) {
								this.animator = new MediaEngine(Game.animFrames2[4], screenX, drawY);
							}
							setFrame(93, -1);
						}
						if (attributes[0] == 24 || attributes[0] == 22 || attributes[0] == 23) {
							if (this.animator == null) {
								this.animator = new MediaEngine(Game.animFrames2[4], screenX, drawY);
							}
							// Adding 22 rounds to the nearest 45 degrees, e.g. 340 gives 362 / 45
							// = 8. That is why the tables have nine entries, with the last
							// repeating the first.
							int dir = (MathUtil.toDegrees(attributes[14]) + 22) / 45;
							setFrame(walkFrames[dir], 1);
						}
						// Ranged types do not move. They only play their animation, and the return
						// skips the type 28 setup.
						if (isRangedType(attributes[0])) {
							attributes[3] = 0;
							attributes[4] = 0;
							if (this.animator == null) {
								this.animator = new MediaEngine(Game.animFrames2[4], screenX, drawY);
							}
							int dir = (MathUtil.toDegrees(attributes[14]) + 22) / 45;
							if (attributes[0] == 15) {
								if (this.animator == null) {
									this.animator = new MediaEngine(Game.animFrames2[4], screenX, drawY);
								}
								if (!Player.activeFlag) {
									setFrame(Player.tableC[dir], 1);
								} else {
									setFrame(Player.animFrames[dir], 1);
								}
							} else {
								setFrame(idleFrames[dir], 1);
							}
							if (attributes[21] == 1) {
								setVisible(true);
							} else {
								setVisible(false);
							}
							updateBoundsFor(0);
							return;
						}
						if (attributes[0] == 28) {
							if (this.animator == null) {
								this.animator = new MediaEngine(Game.animFrames2[9], screenX, drawY);
							}
							int frame = 5;
							// Type 28 uses frame 5 by default and frame 6 in the two heading
							// bands; only the upper band is mirrored.
							if (attributes[14] > 149 && attributes[14] < 170
									|| attributes[14] > 213 && attributes[14] < 234) {
								if (attributes[14] > 213 && attributes[14] < 234) {
									setVisible(true);
								}
								frame = 6;
							}
							setFrame(frame, 1);
						}
						break;
					}
					case 1:
						if (attributes[0] == 12) {
							velX = 3072;
							integrateMotion();
						}
						// Most types move only while on screen. The listed types, or a boosted
						// player, keep them moving off screen.
						if (attributes[0] == 6 || attributes[0] == 22 || attributes[0] == 23 || attributes[0] == 24
								|| Game.pointInRect(posX, posY, Game.colorTable) || attributes[0] == 20 || attributes[0] == 21
								|| Player.boosted || attributes[0] == 22) {
							int speedX = attributes[3];
							if (Game.driftX != 0) {
								speedX = attributes[3] + Game.driftX;
							}
							if (Game.forcedDrift != 0) {
								speedX = attributes[3] + (Game.forcedDrift << 8);
							}
							if (attributes[0] == 16 || attributes[0] == 17) {
								attributes[4] += 42;
							}
							posX += speedX / Game.difficulty;
							posY += attributes[4] / Game.difficulty;
							attributes[10] += speedX / Game.difficulty;
							attributes[11] += attributes[4] / Game.difficulty;
							attributes[8] += speedX / Game.difficulty;
							attributes[9] += attributes[4] / Game.difficulty;
							// health falls by 256 / tickScale each tick, so the shot runs out on a
							// fixed time budget whatever the tick scale.
							health -= (1 << 8) / Game.difficulty;
							layer2 = 21;
							// The anchor stays put until the shot is more than 70 away, then moves
							// with it, so the trail length is capped.
							if (Game.distanceApprox(posX, posY, attributes[5],
									attributes[6]) > 5 * 14) {
								attributes[5] += speedX / Game.difficulty;
								attributes[6] += attributes[4] / Game.difficulty;
							}
							// Ranged types live only as long as their animation and are removed
							// once it finishes.
							if (isRangedType(attributes[0])) {
								if (this.animator != null && !this.animator.isFinished()) {
									updateBoundsFor(0);
								} else {
									markRemoved();
									this.animator = null;
									break;
								}
							}
						} else if (attributes[0] == 28 || attributes[0] == 22) {
							int stepX = 1 * MathUtil.cos(attributes[14]);
							int stepY = 1 * MathUtil.sin(attributes[14]);
							attributes[3] += stepX;
							attributes[4] += stepY;
						} else {
							// Off screen and not kept alive, the shot ends as a plain impact
							// (attributes[17] = 0).
							attributes[17] = 0;
							state = 2;
							return;
						}
						if (attributes[0] == 2) {
							// Type 2 stops at the target's point once its travel from the start
							// reaches the target's attributes[10].
							if (Game.player.target != null && Game.player.target.type == 6) {
								int travelled = Game.distanceApprox(attributes[1] << 8, attributes[2] << 8,
										posX, posY);
								if (!(travelled < Game.player.target.attributes[10])) {
									posX = Game.player.target.attributes[6];
									posY = Game.player.target.attributes[7];
									for (int idx = 0; idx < Game.bulletCount; idx++) {
										if (Game.entityPool[idx] != null && Game.entityPool[idx].type == 104 && Game.entityPool[idx].attributes[2] == 0 && Game.pointInRect(posX, posY, Game.entityPool[idx].bounds)) {
											attributes[13] = 2;
										}
									}
									attributes[17] = 0;
									state = 2;
									return;
								}
							}
						} else if (attributes[0] == 21) {
							int travelled = Game.distanceApprox(attributes[1] << 8, attributes[2] << 8,
									posX, posY);
							int total = Game.distanceApprox(attributes[1] << 8, attributes[2] << 8, attributes[15] << 8, attributes[16] << 8);
							attributes[20] = attributes[20] - 10;
							if (travelled >= total) {
								posX = attributes[15] << 8;
								posY = attributes[16] << 8;
								attributes[17] = 0;
								state = 2;
								return;
							}
						} else {
							if (!(attributes[0] == 24 || attributes[0] == 22 || attributes[0] == 23)) {
								if (attributes[0] == 18 || attributes[0] == 20 || attributes[0] == 28) {
									int travelled = Game.distanceApprox(attributes[1] << 8, attributes[2] << 8,
											posX, posY);
									if (!(travelled < Game.distanceApprox(attributes[1] << 8,
											attributes[2] << 8, attributes[15] << 8,
											attributes[16] << 8))) {
										posX = attributes[15] << 8;
										posY = attributes[16] << 8;
										attributes[17] = 0;
										// attributes[15] and [16] are whole pixels, and tiles are
										// 20 pixels wide. The tile found there picks the impact
										// effect in state 2.
										int tileX = attributes[15] / 20;
										int tileY = attributes[16] / 20;
										attributes[13] = Game.tileAt(tileX, tileY);
										state = 2;
										return;
									}
								} else if (attributes[0] == 6) {
									if (posY >= attributes[16]) {
										state = 2;
										posX = attributes[15];
										posY = attributes[16];
									}
									return;
								} else if (attributes[0] == 10 || attributes[0] == 11) {
									if (Game.distanceApprox(attributes[1] << 8, attributes[2] << 8,
											posX, posY) > 320) {
										attributes[17] = 0;
										state = 2;
										return;
									}
								} else if (attributes[0] == 14 || attributes[0] == 15) {
									// Types 14 and 15 stay alive until the last frame. Type 15
									// then swaps its launch animation for the matching land
									// animation and is removed only after that one.
									if (this.animator != null && !this.animator.isFinished() && this.animator.getPosition() != this.animator.getLength() - 1) {
										state = 1;
									} else {
										if (attributes[0] == 15) {
											if (indexOfAnimation(Player.tableC) != -1) {
												setFrame(Player.bonusTable[indexOfAnimation(Player.tableC)],
														1);
											} else if (indexOfAnimation(Player.animFrames) != -1) {
												setFrame(Player.bonusTable[indexOfAnimation(Player.animFrames)],
														1);
											} else if (indexOfAnimation(Player.bonusTable) != -1) {
												markRemoved();
												this.animator = null;
												break;
											}
										} else {
											markRemoved();
											this.animator = null;
											break;
										}
									}
								} else if (attributes[0] == 12) {
									if (posY <= attributes[16]) {
										state = 2;
										posY = attributes[16];
									}
									return;
								} else if (attributes[0] == 16 || attributes[0] == 17) {
									if (!Game.pointInRect(posX, posY, Game.colorTable)) {
										markRemoved();
										break;
									}
									updateTileCache();
									if (!isWalkableType(tileData[8])) {
										attributes[13] = 2;
										attributes[17] = 0;
										state = 2;
										return;
									}
								}
							} else {
								int travelled = Game.distanceApprox(attributes[1] << 8, attributes[2] << 8,
										posX, posY);
								int total = Game.distanceApprox(attributes[1] << 8, attributes[2] << 8, attributes[15] << 8, attributes[16] << 8);
								attributes[20] = attributes[20] - 10;
								if (travelled >= total) {
									posX = attributes[15] << 8;
									posY = attributes[16] << 8;
									attributes[17] = 0;
									state = 2;
									return;
								}
							}
						}
						// Any type 104 actor with attributes[2] == 0 that contains the shot only
						// marks the surface. Hitting the player's box ends the shot.
						if (!Config.noHitCheck && attributes[0] != 25) {
							Game.player.updateBoundsFor(0);
							for (int idx = 0; idx < Game.bulletCount; idx++) {
								if (Game.entityPool[idx] != null && Game.entityPool[idx].type == 104 && Game.entityPool[idx].attributes[2] == 0 && Game.pointInRect(posX, posY, Game.entityPool[idx].bounds)) {
									attributes[13] = 2;
								}
							}
							if (Game.pointInRect(posX, posY, Game.player.boundsBox)) {
								attributes[13] = 2;
								attributes[17] = 0;
								state = 2;
								return;
							}
						}
						// attributes[17] = 3 marks an obstacle hit, which state 2 handles the same
						// way as 0.
						if (hasClearLine(attributes[8], attributes[9], attributes[10], attributes[11], 1)) {
							state = 2;
							attributes[17] = 3;
						}
						break;
					case 2:
						// With bit 0x8000 set, the actor stays in state 2 and nothing below runs.
						if ((flags & 0x8000) == 0) {
							// Ranged types and types 16 and 17 are not removed here, because they
							// remove themselves later.
							if (!isRangedType(attributes[0]) && attributes[0] != 16 && attributes[0] != 17) {
								markRemoved();
							}
							Actor actor = null;
							switch (attributes[0]) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 5:
								case 8:
								case 18:
								case 20:
								case 25:
								case 26:
								case 27:
								case 29:
									// attributes[17] picks the effect: 0 or 3 gives an impact
									// chosen by surface, 1 and 2 give markers.
									if (attributes[17] == 0 || attributes[17] == 3) {
										if (attributes[13] == 2) {
											actor = Game.spawnPuff(posX, posY, 6, 10);
										} else if (attributes[13] == 3) {
											actor = Game.spawnPuff(posX, posY, 6, 8 + MathUtil.random(0, 1));
										} else if (attributes[13] == 1) {
											if (Game.player.target != null && Game.player.target.attributes[2] == 2) {
												actor = Game.spawnPuff(posX + (MathUtil.random(-10, 10) << 8),
														posY + (MathUtil.random(-10, 10) << 8), 6, 8 + MathUtil.random(0, 1));
											} else {
												actor = Game.spawnPuff(posX, posY, 6, 8 + MathUtil.random(0, 1));
											}
											if (Game.isStatePaused()) {
												actor.layer2 = 19;
											}
										} else if (attributes[13] == 14) {
											// On the boss level, surface 14 makes an effect on only one
											// tick in three.
											if (Game.isStatePaused() && MathUtil.frameCounter % 3 != 0) {
												break;
											}
											actor = Game.spawnPuff(posX, posY, 6, 25 + MathUtil.random(0, 1));
										}
										if (actor != null) {
											// The effect copies the player's two low flag bits.
											actor.flags = Game.player.flags & 3;
										}
									} else if (attributes[17] == 1) {
										Actor marker = Game.spawnPuff(posX, posY, 6, 11);
										// The marker gets flag bit 0 when the start x lies left of
										// the current position.
										if (!(marker == null || !(attributes[1] << 8 < posX))) {
											marker.flags |= 0x1;
										}
									} else if (attributes[17] == 2) {
										Actor marker = Game.spawnPuff(posX, posY, 6, 17);
										if (!(marker == null || !(attributes[1] << 8 < posX))) {
											marker.flags |= 0x1;
										}
									}
									break;
								case 16:
								case 17:
									attributes[3] = 0;
									attributes[4] = 0;
									int shit = 30;
									// Types 16 and 17 stay in state 2 and are removed after 30
									// ticks there.
									attributes[22]++;
									if (!(attributes[22] < shit)) {
										markRemoved();
										break;
									}
									break;
								case 6:
									actor = Game.spawnPuff(posX, posY, 44, 7);
									if (actor != null) {
										actor.flags = Game.player.flags & 3;
										Game.setShake(2, 4, 8);
										Game.playSound(300);
									}
									break;
								case 10:
								case 11:
									Game.spawnPuff(posX, posY, 6, 16);
									break;
								case 14:
								case 15:
									if (this.animator == null || this.animator.isFinished() || this.animator.getPosition() == this.animator.getLength() - 1) {
										if (attributes[0] == 15) {
											if (indexOfAnimation(Player.tableC) != -1) {
												setFrame(Player.bonusTable[indexOfAnimation(Player.tableC)],
														1);
											} else if (indexOfAnimation(Player.animFrames) != -1) {
												setFrame(Player.bonusTable[indexOfAnimation(Player.animFrames)],
														1);
											} else if (indexOfAnimation(Player.bonusTable) != -1) {
												markRemoved();
												this.animator = null;
											}
										} else {
											markRemoved();
											this.animator = null;
										}
									} else {
										return;
									}
									break;
								case 21:
									markRemoved();
									// Position is 8.8 fixed point: posX = 12800 is 50 pixels,
									// which is tile 2.
									if (isWalkableType(Game.tileAt((posX >> 8) / 20, (posY >> 8) / 20))) {
										((Actor) Game.spawnPuff(posX, posY, 4, 65)).layer2 = 10;
									}
									Game.queueSceneCueMode(posX, posY, -1, false, false, false, 3);
									break;
								case 22:
									markRemoved();
									Game.queueSceneCueMode(posX, posY, -1, false, false, false, 5);
									break;
								case 23:
									markRemoved();
									Game.queueSceneCue(posX, posY, -1, false, false, false, 0, layer2);
									break;
								case 24:
									markRemoved();
									Game.queueSceneCueMode(posX, posY, -1, false, false, false, 5);
									break;
								case 28:
									ambient = true;
									Game.spawnPuff(posX, posY, 44, 0);
									markRemoved();
									break;
							}
						}
						break;
				}
			case 4:
				break;
		}
	}

	/**
	 * Returns the first index in vals holding the current animation id, or -1 if vals is null or
	 * has no match.
	 */
	int indexOfAnimation(int[] vals) {
		if (vals == null) {
			return -1;
		}
		int cur = getCurrentAction();
		for (int i = 0; i < vals.length; i++) {
			if (vals[i] == cur) {
				return i;
			}
		}
		return -1;
	}

	private void drawTrail(Graphics g, int kind) {
		// Some types never get a trail. The rest are drawn only on screen and once they have left
		// the anchor point.
		if (!(attributes[0] == 24 || attributes[0] == 23 || attributes[0] == 22
				|| attributes[0] == 21 || attributes[0] == 28
				|| isRangedType(attributes[0])
				|| (Game.player.target != null && Game.player.target.attributes[2] == 2
						&& (attributes[0] == 27 || attributes[0] == 20)))
				&& Game.pointInRect(posX, posY, Game.colorTable)
				&& !(attributes[5] == posX && attributes[6] == posY)) {
			int startX = posX;
			int startY = posY;
			if (altSprite != null) {
				MediaEngine currAnim = altSprite;
				SpriteData sprite = currAnim.getSequence();
				int moveA = 0;
				int moveB = 0;
				if (kind != 6) {
					moveA = -1 * MathUtil.cos(attributes[14]);
					moveB = -1 * MathUtil.sin(attributes[14]);
					int setId = 0;
					int shit = 0;
					if (Game.levelTable[Game.currentLevel] == 1) {
						setId = 1;
					}
					if (kind == 2 || kind == 27 || kind == 5 || kind == 20) {
						setId = 2;
					}
					if (kind == 16 || kind == 17) {
						setId = 3;
						if (attributes[14] > 64) {
							shit = 1;
						}
					}
					int trailX = startX;
					int trailY = startY;
					// In this heading band the trail shortens by 2 each frame, down to the floor
					// below.
					if (attributes[14] > 160 && attributes[14] < 224) {
						attributes[18] -= 2;
					}
					// The floor of 2 keeps the divisor in the alpha fade above zero.
					if (attributes[18] < 2) {
						attributes[18] = 2;
					}
					if (kind == 18 || kind == 20) {
						MathUtil.setColor(16767000);
						MathUtil.drawLine(
								Game.toScreenX(startX), Game.toScreenY(startY),
								Game.toScreenX(startX + moveA * attributes[18]),
								Game.toScreenY(startY + moveB * attributes[18]));
						MathUtil.drawLine(
								Game.toScreenX(startX) + 1, Game.toScreenY(startY) + 1,
								Game.toScreenX(startX + moveA * attributes[18]),
								Game.toScreenY(startY + moveB * attributes[18]));
					} else {
						if (kind != 16 && kind != 17) {
							for (int j = 0; j < attributes[18]; j++) {
								// Alpha fades from 186 toward the tail. With length 4, j = 0 gives
								// 186 and j = 3 gives 46.
								int mod = 186 * (attributes[18] - j) / attributes[18];
								sprite.setFrameAlpha(0, mod);
								trailX += moveA;
								trailY += moveB;
								sprite.drawFrame(g, setId, Game.toScreenX(trailX),
										Game.toScreenY(trailY), shit);
							}
						}
						// Restore full alpha before drawing the head, since the sprite's frame
						// alpha persists between draws.
						sprite.setFrameAlpha(0, 255);
						sprite.drawFrame(g, setId, Game.toScreenX(startX),
								Game.toScreenY(startY), shit);
					}
				}
			}
		}
	}

	private static boolean isPassable(int tile) {
		boolean passable = true;
		switch (tile) {
			case 28:
			case 43:
			case 44:
			case 45:
			case 50:
			case 51:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 72:
			case 74:
			case 81:
			case 109:
			case 130:
			case 133:
			case 134:
			case 136:
			case 144:
			case 228:
			case 229:
			case 230:
			case 231:
			case 232:
			case 238:
			case 240:
			case 242:
			case 304:
			case 305:
			case 306:
				// The listed tiles fall through to default, which returns the false set here.
				passable = false;
			default:
				return passable;
		}
	}

    /**
     * Draws the actor for one frame. For some looks it temporarily swaps entries in row 0 of the
     * sprite's part table, draws, then puts back the saved entries. This way the swap shows only
     * in this draw.
     */
    private void paintScene(Graphics graphics) {
        // sprite parts swapped out for the special looks below; restored after drawing
        int[] savedPart0 = null;
        int[] savedPart1 = null;
        int[] savedPart6 = null;

        // A frozen actor still draws, but its animation does not advance.
        if (!paused) {
            animator.advance(MathUtil.frameTime);
            int action = getCurrentAction();
            // When action 81 finishes playing, it always moves on to action 82.
            if (animator.isFinished() && action == 81) {
                setFrame(82, -1);
            }
        }

        int clipInset = 14;
        int hudIndex = getCenterTile();
        boolean marked = isWaterTile(hudIndex);
        boolean hudShown = isShallowTile(hudIndex);
        if (marked || hudShown) {
            if (hudShown) clipInset = 4;
            // Cuts off the lowest clipInset pixels above drawY: 14 when only marked, 4 when the
            // HUD shows.
            MathUtil.setClip(0, 0, 240, drawY - clipInset);
        }
        if (Game.levelTable[Game.currentLevel] == 4) {
            animator.getSequence().setFontSet((int) 1);
            if (attributes[52] > 0 && attributes[53] == 1) {
                if (animator.getSequence().decodedPixels != null) {
                    savedPart0 = animator.getSequence().decodedPixels[0][0];
                    savedPart1 = animator.getSequence().decodedPixels[0][1];
                    savedPart6 = animator.getSequence().decodedPixels[0][6];
                    animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][10];
                    animator.getSequence().decodedPixels[0][1] = animator.getSequence().decodedPixels[0][10];
                    animator.getSequence().decodedPixels[0][6] = animator.getSequence().decodedPixels[0][10];
                }
            } else {
                if (animator.getSequence().decodedPixels != null) {
                    savedPart0 = animator.getSequence().decodedPixels[0][0];
                    savedPart1 = animator.getSequence().decodedPixels[0][1];
                    animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][11];
                    animator.getSequence().decodedPixels[0][1] = animator.getSequence().decodedPixels[0][12];
                }
            }
        } else if (isAggressive() || isWaiting()) {
            animator.getSequence().setFontSet((int) 0);
            if (animator.getSequence().decodedPixels != null) {
                savedPart0 = animator.getSequence().decodedPixels[0][0];
                savedPart1 = animator.getSequence().decodedPixels[0][1];
                animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][13];
                animator.getSequence().decodedPixels[0][1] = animator.getSequence().decodedPixels[0][14];
            }
        } else if (isHasted()) {
            animator.getSequence().setFontSet((int) 0);
            if (animator.getSequence().decodedPixels != null) {
                savedPart0 = animator.getSequence().decodedPixels[0][0];
                savedPart1 = animator.getSequence().decodedPixels[0][1];
                animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][8];
                animator.getSequence().decodedPixels[0][1] = animator.getSequence().decodedPixels[0][9];
            }
        } else if (isDefending()) {
            if (animator.getSequence().decodedPixels != null) {
                savedPart0 = animator.getSequence().decodedPixels[0][0];
                savedPart1 = animator.getSequence().decodedPixels[0][1];
                animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][15];
                animator.getSequence().decodedPixels[0][1] = animator.getSequence().decodedPixels[0][16];
            }
        } else if (attributes[19] == 34) {
            if (animator.getSequence().decodedPixels != null) {
                savedPart0 = animator.getSequence().decodedPixels[0][0];
                savedPart1 = animator.getSequence().decodedPixels[0][1];
                animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][13];
                animator.getSequence().decodedPixels[0][1] = animator.getSequence().decodedPixels[0][14];
            }
        } else if (attributes[52] > 0 && attributes[53] == 1) {
            if (animator.getSequence().decodedPixels != null) {
                savedPart0 = animator.getSequence().decodedPixels[0][0];
                savedPart1 = animator.getSequence().decodedPixels[0][1];
                savedPart6 = animator.getSequence().decodedPixels[0][6];
                animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][10];
                animator.getSequence().decodedPixels[0][1] = animator.getSequence().decodedPixels[0][10];
                animator.getSequence().decodedPixels[0][6] = animator.getSequence().decodedPixels[0][10];
            }
        } else {
            animator.getSequence().setPaletteIndex(actionIndex);
        }
        if (!Game.highDetail) {
            animator.getSequence().decodedPixels[0][2] = animator.getSequence().decodedPixels[0][3];
        }
        animator.setPosition(screenX, drawY);
        if (attributes[9] > 0 && isAttacking()) {
            Actor.aiMode = 2;
            // Bounds are shifted right by 8 and then halved, and 6 is added as a margin. For
            // example, a width of 40<<8 gives 20+6 = 26, so the clip is 52 wide and runs from 100
            // above drawY to 6 below it.
            int halfWidth = (bounds[2] - bounds[0] >> 8 >> 1) + 6;
            MathUtil.setClip(screenX - halfWidth, drawY - 100, halfWidth << 1, 106);
            animator.render();
            // Restores the full 240x320 clip after the narrow attack clip.
            MathUtil.setClip(0, 0, 240, 320);
        } else if (attributes[9] != 0) {
            if (!isSpecialAnim()) {
                animator.getSequence().drawFrameAt(graphics, 189, screenX, drawY, 0);
            }
            if (!Game.highDetail && animator.getPosition() == 41) {
                animator.seek(animator.getPosition() + 1);
            }
            animator.render();
        } else if (localValue < 25) {
            if (!isSpecialAnim()) {
                animator.getSequence().drawFrameAt(graphics, 189, screenX, drawY, 0);
            }
            animator.render();
            localValue++;
        }
        // A null here means no swap took place, so nothing is restored. This also covers a null
        // part table.
        if (savedPart0 != null) {
            animator.sequence.decodedPixels[0][0] = savedPart0;
        }
        if (savedPart1 != null) {
            animator.sequence.decodedPixels[0][1] = savedPart1;
        }
        if (savedPart6 != null) {
            animator.sequence.decodedPixels[0][6] = savedPart6;
        }
        // Clears the variant chosen above so the next user of this sprite does not inherit it.
        animator.getSequence().setFontSet((int) -1);
        updateBoundsFor(0);
        if (altSprite != null && !altSprite.isFinished()) {
            int anchorX;
            int anchorY;
            switch (getCurrentAction()) {
                case 56:
                case 92:
                case 93:
                    anchorX = posX;
                    anchorY = posY;
                    break;
                default:
                    anchorX = boundsBox[2];
                    // Addition binds tighter than the shift, so this is the midpoint of
                    // boundsBox[1] and boundsBox[3]. For example, 100 and 140 give 120.
                    anchorY = boundsBox[1] + boundsBox[3] >> 1;
                    break;
            }
            altSprite.anchor = animator.anchor;
            // An anchor of (0,0) counts as unset, and the effect is then skipped.
            if (anchorX != 0 || anchorY != 0) {
                altSprite.setPosition(Game.toScreenX(anchorX), Game.toScreenY(anchorY));
                altSprite.render();
            }
        }
        MathUtil.setClip(0, 0, 240, 320);
        // The overlay is dropped when not needed and created again lazily on the next frame it is
        // needed.
        if (Actor.isHarmless(this) || !marked && !hudShown) {
            auxSprite = null;
        } else {
            if (auxSprite == null) {
                auxSprite = new MediaEngine(Game.animFrames2[14], screenX, drawY);
            }
            auxSprite.setPosition(screenX, drawY);
            int idleAnim = 0;
            int activeAnim = 1;
            if (hudShown) {
                idleAnim = 4;
                activeAnim = 5;
            }
            // Actions 0, 53 and 198 use the idle overlay animation. All other actions use the
            // active one.
            if (getCurrentAction() != 0 && getCurrentAction() != 53 && getCurrentAction() != 198) {
                auxSprite.startTrack(activeAnim, -1);
            } else {
                auxSprite.startTrack(idleAnim, -1);
            }
        }
        if (auxSprite != null) {
            auxSprite.advance(MathUtil.frameTime);
            // A finished overlay is discarded instead of being drawn.
            if (auxSprite.isFinished()) {
                auxSprite = null;
            } else {
                auxSprite.render();
            }
        }
        if (attributes[9] > 0 && hasHealthBar() && !isInvulnerable()) {
            Actor.drawBar(graphics, attributes[9], attributes[30], screenX, drawY - 80);
        }
    }

    /**
     * Draws this actor for one frame according to its type, then runs the shared tail (repaint
     * of overlapping actors, ai step). Any `return` inside the switch skips that tail, while
     * `break` still reaches it.
     */
    public final void draw(Graphics g) {
        // The screen position is refreshed before the hidden check. Type 9 actors whose subtype is
        // neither 2 nor 4 call saveScreenPos a second time further down.
        saveScreenPos();

        // skip drawing if inactive and hidden flag set
        if (!dirty3 && (flags & 0x80) != 0) {
            // Returning here also skips drawCollisions and ai.tick for this actor.
            return;
        }

        switch (type) {
            case 0:
                {
                    // The map view draws the player pinned to the centre of the 240x320 screen.
                    // The `break` at the end of this block skips all the world-view drawing below.
                    if (Game.isStatePaused()) {
                        animator.setPosition(120, 160);
                        animator.render();
                        int shakeOffset = 0;
                        if (state == 72) {
                            // One tick in three gives +1 and the other two give -1, so the sprite
                            // jitters by a pixel.
                            shakeOffset = MathUtil.frameCounter % 3 == 0 ? 1 : -1;
                        }
                        screenX = 120 + shakeOffset;
                        drawY = 320 + shakeOffset;

                        // Once globalFlag is set, globalTotal climbs one per frame. Short-circuiting stops
                        // it at 141. player.armed2 is set on every frame from the one where globalTotal
                        // reaches 140.
                        if (globalFlag && (globalTotal > 140 || ++globalTotal >= 140)) {
                            Game.player.armed2 = true;
                        }
                        if (Game.player.active3) {
                            if (state == 72) {
                                // globalStep rises by one per frame and stops at 241. The hide fires
                                // on the frames it reaches 240 and 241.
                                if (globalStep <= 240 && ++globalStep >= 240) {
                                    Game.player.active2 = false;
                                    globalMode = 0;
                                }
                            } else if (globalMode <= 0) {
                                // The drain is 6 per frame, clamped at 0. From 241 it goes 235,
                                // 229, 223, 217, so the sprite becomes visible again on the fourth
                                // frame.
                                if ((globalStep -= 6) <= 0) {
                                    globalStep = 0;
                                }
                                if (globalStep < 220) {
                                    Game.player.active2 = true;
                                }
                            }
                        }

                        // Frame 15 is hidden only while a menu of type 11 is open.
                        if (!Game.menuOpen || Game.activeMenu == null || Game.activeMenu.type != 11) {
                            Game.animFrames2[17].drawFrame(g, 15, 120 + shakeOffset, 160 + shakeOffset, 0);
                        }

                        // Created once and kept for later frames. Only its position is reset each
                        // frame.
                        if (overlaySprite == null) {
                            overlaySprite = new MediaEngine(
                                    Game.animFrames2[17], screenX, drawY);
                            overlaySprite.startTrack(3, -1);
                        }
                        overlaySprite.setPosition(120, 320);
                        overlaySprite.render();

                        if (!Game.player.active2
                                || !Game.player.active3) {
                            if (altSprite == null) {
                                altSprite = new MediaEngine(
                                        Game.animFrames2[27], screenX, drawY);
                            }
                            altSprite.setPosition(120, 160);
                            altSprite.startTrack(4, -1);
                            altSprite.render();
                        }

                        // edge markers where the camera can still scroll
                        if (Player.mapBounds != null
                                && ((Game.activeMenu == null || !Game.menuOpen) && Game.pendingEvent == 0)) {
                            // The 5-pixel margins keep a marker from showing when the camera is
                            // within 5 pixels of the edge. Left and top compare directly against
                            // scrollLimits, with no zero fallback.
                            if (Game.viewX - 5 > MathUtil.toPixels(Player.mapBounds[0])
                                    && Game.viewX > Game.layerValues[0]) {
                                Game.animFrames2[27].drawFrame(g, 5, 120, 160, 0);
                            }
                            // `&&` binds tighter than `||`. When scrollLimits[2] is 0, the level
                            // bounds and levelSize decide. Otherwise only the scroll limit
                            // decides. The bottom marker at 143 follows the same rule.
                            if (Game.viewX + 240 + 5 < MathUtil.toPixels(Player.mapBounds[2])
                                    && Game.viewX + 5 < Game.mapSize[8]
                                    && Game.layerValues[2] == 0
                                    || Game.viewX + 5 < Game.layerValues[2]) {
                                Game.animFrames2[27].drawFrame(g, 7, 120, 160, 0);
                            }
                            if (Game.viewY - 5 > MathUtil.toPixels(Player.mapBounds[1])
                                    && Game.viewY - 5 > Game.layerValues[1]) {
                                Game.animFrames2[27].drawFrame(g, 6, 120, 160, 0);
                            }
                            if (Game.viewY + 320 + 5 < MathUtil.toPixels(Player.mapBounds[3])
                                    && Game.viewY + 5 < Game.mapSize[10]
                                    && Game.layerValues[3] == 0
                                    || Game.viewY + 5 < Game.layerValues[3]) {
                                Game.animFrames2[27].drawFrame(g, 8, 120, 160, 0);
                            }
                        }
                        break;
                    }

                    // target is read only when state is 9, so it must be non-null in that state.
                    if ((state != 9 || target.attributes[2] != 2)
                            && (Game.player.state == 86
                            || Game.player.state == 87)) {
                        Game.setRepeat(Game.player.delay);
                    }

                    int yEnd = 320;

                    // pick the palette for the current level
                    if (Game.levelTable[Game.currentLevel] == 4) {
                        animator.sequence.setFontSet(2);
                    } else {
                        animator.sequence.setFontSet(Player.weaponData[Game.player.mode * 7 + 6]);
                    }

                    int[] poseA = null;
                    int[] poseB = null;
                    int[] poseC = null;

                    // blink handling
                    if (!Game.player.armed
                            && Game.player.frameTimer <= 0 && Player.hitPending && Player.anchor
                            % 3 != 0 && !Game.isStateOver()) {
                        poseA = animator.getSequence().decodedPixels[0][0];
                        poseB = animator.getSequence().decodedPixels[0][1];
                        animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][3];
                        animator.getSequence().decodedPixels[0][1] = animator.getSequence().decodedPixels[0][3];
                    } else if (Game.levelTable[Game.currentLevel] == 4) {
                        poseA = animator.getSequence().decodedPixels[0][0];
                        poseB = animator.getSequence().decodedPixels[0][1];
                        animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][9];
                        animator.getSequence().decodedPixels[0][1] = animator.getSequence().decodedPixels[0][10];
                    }

                    // The check comes before the decrement. A timer at 0 drops to -1 this frame,
                    // and blinking turns off on the next frame.
                    if (Player.anchor < 0) Player.hitPending = false;
                    if (Player.hitPending) Player.anchor--;

                    // adjust yEnd based on tile and platform
                    if (!isWaterTile(tileData[8])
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
                            onLedge = isWaterTile(
                                    Game.tileAt((posX - 20480 >> 8)
                                            / 20, (posY >> 8)
                                            / 20))
                                    && animator.getTrack() == 304
                                    && animator.getPosition() > animator.getSequence().getTileId(
                                    animator.getTrack()) - 2;
                        } else {
                            onLedge = state == 51
                                    && isWaterTile(
                                    Game.tileAt((posX >> 8)
                                            / 20, (posY >> 8)
                                            / 20))
                                    && animator.getTrack() == 304
                                    && animator.getPosition() < 3;
                        }
                        if (!onLedge) {
                            if (isShallowTile(tileData[8])) {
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
                        badgeSprite = new MediaEngine(
                                Game.animFrames2[41], screenX, drawY);
                    }
                    if (badgeSprite != null && badgeSprite.getTrack() != 0) {
                        if (isLeftFacing()) {
                            // Bit 0 mirrors the sprite. `-2` clears only that bit.
                            badgeSprite.anchor |= 1;
                        } else {
                            badgeSprite.anchor &= -2;
                        }

                        badgeSprite.setPosition(screenX, drawY);
                        badgeSprite.render();
                        badgeSprite.advance(MathUtil.frameTime);
                    }

                    // While frozen, palette slots 0 to 2 are swapped for the draw and restored
                    // afterwards. poseA to poseC hold the originals.
                    if (Game.player.frameTimer > 0) {
                        boolean drawIt = false;
                        poseA = animator.getSequence().decodedPixels[0][0];
                        poseB = animator.getSequence().decodedPixels[0][1];
                        poseC = animator.getSequence().decodedPixels[0][2];

                        // check if entity is inside one of the zones
                        if (((Actor) Game.player).linkedActor != null) {
                            animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][5];
                            animator.getSequence().decodedPixels[0][1] = animator.getSequence().decodedPixels[0][5];
                            animator.getSequence().decodedPixels[0][2] = animator.getSequence().decodedPixels[0][5];

                            int[] clip = new int[4];
                            for (int i = 0; i < Player.gate; i++) {
                                clip[0] = Player.buffer[i << 2] + 2560;
                                clip[1] = Player.buffer[(i << 2) + 1] + 2560;
                                clip[2] = Player.buffer[i << 2]
                                        + Player.buffer[(i << 2) + 2] - 2560;
                                clip[3] = Player.buffer[(i << 2) + 1]
                                        + Player.buffer[(i << 2) + 3] - 2560;

                                if (Game.rectIntersects(clip, bounds)) {
                                    drawIt = true;
                                    animator.setPosition(screenX, drawY);
                                    animator.render();
                                    break;
                                }
                            }

                            // The zone list is consumed by this check whether or not a zone was
                            // hit. It must be refilled before the next frozen draw.
                            Player.gate = 0;
                            Config.zonesDirty = false;

                            // The slots are restored before the fallback so that the fallback
                            // saves the true originals again.
                            animator.getSequence().decodedPixels[0][0] = poseA;
                            animator.getSequence().decodedPixels[0][1] = poseB;
                            animator.getSequence().decodedPixels[0][2] = poseC;
                        }

                        // With no zone hit, or no linked actor, the frozen player is drawn with
                        // palette slot 11.
                        if (!drawIt) {
                            poseA = animator.getSequence().decodedPixels[0][0];
                            poseB = animator.getSequence().decodedPixels[0][1];
                            poseC = animator.getSequence().decodedPixels[0][2];

                            animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][11];
                            animator.getSequence().decodedPixels[0][1] = animator.getSequence().decodedPixels[0][11];
                            animator.getSequence().decodedPixels[0][2] = animator.getSequence().decodedPixels[0][11];

                            animator.setPosition(screenX, drawY);
                            animator.render();

                            animator.getSequence().decodedPixels[0][0] = poseA;
                            animator.getSequence().decodedPixels[0][1] = poseB;
                            animator.getSequence().decodedPixels[0][2] = poseC;
                        }
                    } else if (Game.isStateOver() && Game.active) {
                        // When fullPalette is false, slot 4 keeps the copied slot 5 value after
                        // this draw. lightingFirst decides whether the darkness goes under or over
                        // the player.
                        Game.buildClipPixels();
                        if (!Game.fullPalette) {
                            animator.getSequence().decodedPixels[0][4] = animator.getSequence().decodedPixels[0][5];
                        }
                        if (Config.lightingFirst()) {
                            // darkness is shifted into the top (alpha) byte of an ARGB colour.
                            Game.fillTint(Game.comboMultiplier << 24);
                            Game.drawClipRects(g);
                            animator.setPosition(screenX, drawY);
                            animator.render();
                        } else {
                            animator.setPosition(screenX, drawY);
                            animator.render();
                            Game.fillTint(Game.comboMultiplier << 24);
                        }
                    } else if (!Game.player.armed) {
                        // Frame 185 is drawn under the player only in daytime, outside the listed
                        // player states, and when the player's animation passes isPassable.
                        boolean canDraw = false;
                        if (!Game.isStateOver()) {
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
                                                    .getTrack());
                                    break;
                            }
                        }
                        if (canDraw) {
                            animator.getSequence().drawFrame(g, 185, screenX,
                                    drawY, 0);
                        }

                        animator.getSequence().setPaletteIndex(actionIndex);
                        animator.setPosition(screenX, drawY);
                        animator.render();
                    }

                    MathUtil.setClip(0, 0, 240, 320);

                    // Slots are restored only where something was saved. For the frozen path they
                    // were already restored, so this is a repeat write.
                    if (poseA != null) {
                        animator.sequence.decodedPixels[0][0] = poseA;
                    }
                    if (poseB != null) {
                        animator.sequence.decodedPixels[0][1] = poseB;
                    }
                    if (poseC != null) {
                        animator.sequence.decodedPixels[0][2] = poseC;
                    }

                    // In states 53 and 58 the aux sprite keeps its own animation and a bar is
                    // drawn. The bar is a 60x8 white frame with a red fill of 58 * attributes[6] /
                    // 800 pixels. For example, 400 gives 29.
                    if (isWaterTile(tileData[8])) {
                        if (auxSprite == null) {
                            auxSprite = new MediaEngine(
                                    Game.animFrames2[14], screenX, drawY);
                        }
                        auxSprite.setPosition(screenX, drawY);
                        if (state != 58 && state != 53) {
                            if (Game.player.getCurrentAction() != 0
                                    && Game.player.state != 15) {
                                auxSprite.startTrack(1, -1);
                            } else {
                                auxSprite.startTrack(0, -1);
                            }
                        }

                        if (state == 53) {
                            auxSprite.startTrack(2, -1);
                            MathUtil.setColor(16777215);
                            MathUtil.fillRect(10, 40, 60, 8);
                            MathUtil.setColor(16711680);
                            MathUtil.fillRect(11, 41,
                                    58 * attributes[6] / 800, 6);
                        } else if (state == 58) {
                            auxSprite.startTrack(3, -1);
                            if (Game.player.isLeftFacing()) {
                                auxSprite.anchor |= 1;
                            } else {
                                auxSprite.anchor &= -2;
                            }

                            MathUtil.setColor(16777215);
                            MathUtil.fillRect(10, 40, 60, 8);
                            MathUtil.setColor(16711680);
                            MathUtil.fillRect(11, 41,
                                    58 * attributes[6] / 800, 6);
                        }
                    } else if (isShallowTile(tileData[8])) {
                        if (auxSprite == null) {
                            auxSprite = new MediaEngine(
                                    Game.animFrames2[14], screenX, drawY);
                        }

                        auxSprite.setPosition(screenX, drawY);
                        if (Game.player.getCurrentAction() != 0
                                && Game.player.state != 15) {
                            auxSprite.startTrack(5, -1);
                        } else {
                            auxSprite.startTrack(4, -1);
                        }
                    } else {
                        // The aux sprite is dropped whenever the tile is neither blocked nor a
                        // platform. It is recreated on demand.
                        auxSprite = null;
                    }

                    if (auxSprite != null) {
                        auxSprite.advance(MathUtil.frameTime);
                        // A finished aux sprite is released. During action 235 it still updates
                        // but is not drawn.
                        if (auxSprite.isFinished()) {
                            auxSprite = null;
                        } else if (Game.player.getCurrentAction() != 235) {
                            auxSprite.render();
                        }
                    }

                    if (state == 15) {
                        if (altSprite != null
                                && altSprite.getSequence() == Game.animFrames2[5]) {
                        }
                    } else {
                        // Outside state 15, an altSprite from sprites[5] is released once it is
                        // back on animation 0.
                        if (altSprite != null
                                && altSprite.getSequence() == Game.animFrames2[5]
                                && altSprite.getTrack() == 0) {
                            altSprite = null;
                        }

                        if (altSprite != null
                                && altSprite.getSequence() != Game.animFrames2[7]
                                && state != 15)
                            altSprite.setPosition(screenX, drawY);
                    }
                    break;
                }
            case 1:
                paintScene(g);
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
                        overlaySprite.render();
                        // In slow motion, delta is divided with integer division. For example, 50
                        // / 4 gives 12. Game.difficulty must be non-zero.
                        if (!Game.helpShown) {
                            overlaySprite.advance(MathUtil.frameTime);
                        } else {
                            overlaySprite.advance(MathUtil.frameTime
                                    / Game.difficulty);
                        }
                    }
                    animator.setPosition(screenX, drawY);
                    animator.render();
                }
                if ((animator != null)
                        && (attributes[0] == 21)) {
                    if (overlaySprite != null) {
                        overlaySprite.setPosition(screenX, drawY);
                        overlaySprite.render();
                        if (!Game.helpShown) {
                            overlaySprite.advance(MathUtil.frameTime);
                        } else {
                            overlaySprite.advance(MathUtil.frameTime
                                    / Game.difficulty);
                        }
                    }
                    animator.setPosition(screenX, drawY);
                    animator.render();
                }
                if ((animator != null)
                        && (attributes[0] == 22)) {
                    animator.setPosition(screenX, drawY);
                    animator.render();
                }
                if ((animator != null)
                        && ((attributes[0] == 23) || (attributes[0] == 24))) {
                    if (overlaySprite != null) {
                        overlaySprite.setPosition(screenX, drawY);
                        overlaySprite.render();
                        if (!Game.helpShown) {
                            overlaySprite.advance(MathUtil.frameTime);
                        } else {
                            overlaySprite.advance(MathUtil.frameTime
                                    / Game.difficulty);
                        }
                    }
                    animator.setPosition(screenX, drawY);
                    animator.render();
                }
            }
            break;
            case 3:
            case 12:
            {
                // Type 12 adds frame 19 behind the sprite only for animations below 6.
                if ((type == 12)
                        && (animator.getTrack() < 6)) {
                    Game.animFrames2[10].drawFrame(
                            g, 19, screenX, drawY, 0);
                }
                animator.getSequence().setPaletteIndex(actionIndex);
                animator.setPosition(screenX, drawY);
                animator.render();
            }
            break;
            case 4:
            {
                if (isBlocking()) {
                    return;
                }
                if ((Game.itemTypes[attributes[0]] == 29)
                        && (animator.getTrack() >= 20)
                        && (animator.getTrack() <= 23)) {
                    // Item type 29 on animations 20 to 23 draws the particles of its sprite set instead of
                    // itself, but still reaches the shared tail.
                    Game.drawParticles(Game.itemTypes[attributes[0]]);
                    break;
                }
                // Drawn only when interactable, or when attributes[10] is 100.
                if (!isInteractable()
                        && (attributes[10] != 100)) {
                    return;
                }
                animator.getSequence().setPaletteIndex(actionIndex);
                animator.setPosition(screenX, drawY);
                animator.render();
            }
            break;
            case 5:
                // Type 5 dereferences auxSprite and overlaySprite without checks, so both must be
                // set before the first draw.
                auxSprite.setPosition(screenX, drawY);
                auxSprite.render();
                animator.setPosition(screenX, drawY);
                animator.render();
                if (!Config.attached) {
                    if ((animator.getTrack() != 4)
                            && (animator.getTrack() != 7)
                            && (animator.getTrack() != 6)) {
                        overlaySprite.setPosition(screenX, drawY);
                        overlaySprite.render();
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
                    altSprite.render();
                }
                break;
            case 6:
                animator.getSequence().setPaletteIndex(actionIndex);
                if (attributes[2] == 2) {
                    int shakeOffset = 0;
                    if (Player.anchor < 0) Player.hitPending = false;
                    if (Player.hitPending) Player.anchor--;
                    if (attributes[4] == 1) {
                        shakeOffset = MathUtil.frameCounter % 3 == 0 ? 1 : -1;
                    }
                    screenX = 120 + shakeOffset;
                    drawY = 320 + shakeOffset;
                    Game.animFrames2[17].drawFrame(g, 0, 120 + shakeOffset, 160 + shakeOffset, 0);
                }
                animator.setPosition(screenX, drawY);
                animator.render();
                break;
            case 7:
            {
                switch (attributes[0]) {
                    case 1:
                        // The sprite is drawn clipped to each of the owner's boxes it overlaps, so
                        // it can be drawn twice. Boxes are left, top, right, bottom, and the clip
                        // width is right minus left. The `return` skips the general draw and the
                        // tail.
                        if (owner2Ref != null) {
                            animator.setPosition(screenX, drawY);
                            int[] backup = null;
                            int[] backup1 = null;
                            if (animator.getSequence().decodedPixels != null) {
                                backup = animator.getSequence().decodedPixels[0][0];
                                backup1 = animator.getSequence().decodedPixels[0][1];
                                animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][9];
                                animator.getSequence().decodedPixels[0][1] = animator.getSequence().decodedPixels[0][9];
                            }
                            if (Game.rectIntersects(bounds, owner2Ref.boundsBox)) {
                                int tx = Game.toScreenX(owner2Ref.boundsBox[0]);
                                int ty = Game.toScreenY(owner2Ref.boundsBox[1]);
                                MathUtil.setClip(
                                        tx,
                                        ty,
                                        Game.toScreenX(owner2Ref.boundsBox[2]) - tx,
                                        Game.toScreenY(owner2Ref.boundsBox[3])
                                                - ty);

                                animator.render();
                            }
                            if (Game.rectIntersects(bounds, owner2Ref.hitBox)) {
                                int tx = Game.toScreenX(owner2Ref.hitBox[0]);
                                int ty = Game.toScreenY(owner2Ref.hitBox[1]);
                                MathUtil.setClip(
                                        tx,
                                        ty,
                                        Game.toScreenX(owner2Ref.hitBox[2]) - tx,
                                        Game.toScreenY(owner2Ref.hitBox[3]) - ty);

                                animator.render();
                            }
                            if (backup != null) {
                                animator.sequence.decodedPixels[0][0] = backup;
                                animator.sequence.decodedPixels[0][1] = backup1;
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
                                    animator.getSequence().drawFrame(
                                            g,
                                            attributes[b],
                                            Game.toScreenX(attributes[(b + 1)]),
                                            Game.toScreenY(attributes[(b + 2)]),
                                            0);
                                }
                            }
                        } else if (attributes[1] == 39) {
                            // Subtypes 39 and 85 are removed once off the view, but are still
                            // drawn on this frame. Subtype 40 only moves.
                            integrateMotion();
                            if (!Game.rectIntersects(bounds, Game.colorTable)) {
                                markRemoved();
                            }
                        } else if (attributes[1] == 40) {
                            integrateMotion();
                        } else if (attributes[1] == 85) {
                            integrateMotion();
                            if (!Game.rectIntersects(bounds, Game.colorTable)) {
                                markRemoved();
                            }
                        }
                        break;
                    default:
                        break;
                }
                animator.getSequence().setPaletteIndex(actionIndex);
                animator.setPosition(screenX, drawY);
                animator.render();
            }
            break;
            case 8:
            {
                if (!Game.isStatePaused()) {
                    if (state != 3) {
                        if (isPassable(
                                animator.getTrack())) {
                            animator.getSequence().drawFrame(
                                    g, 185, screenX, drawY,
                                    0);
                        }
                    }
                } else {
                    if (auxSprite == null) {
                        auxSprite = new MediaEngine(
                                Game.animFrames2[34], screenX, drawY);
                    }

                    // Animations 20 to 27, 28 to 35 and 44 to 51 each map in order to frames 33 to
                    // 40, and 52 maps to 41. For example, animation 30 is offset 2, giving frame
                    // 35.
                    if ((animator.getTrack() == 20)
                            || (animator.getTrack() == 28)
                            || (animator.getTrack() == 44)) {
                        auxSprite.getSequence().drawFrame(g, 33, screenX,
                                drawY, 0);
                    } else if ((animator.getTrack() == 21)
                            || (animator.getTrack() == 29)
                            || (animator.getTrack() == 45)) {
                        auxSprite.getSequence().drawFrame(g, 34, screenX,
                                drawY, 0);
                    } else if ((animator.getTrack() == 22)
                            || (animator.getTrack() == 30)
                            || (animator.getTrack() == 46)) {
                        auxSprite.getSequence().drawFrame(g, 35, screenX,
                                drawY, 0);
                    } else if ((animator.getTrack() == 23)
                            || (animator.getTrack() == 31)
                            || (animator.getTrack() == 47)) {
                        auxSprite.getSequence().drawFrame(g, 36, screenX,
                                drawY, 0);
                    } else if ((animator.getTrack() == 24)
                            || (animator.getTrack() == 32)
                            || (animator.getTrack() == 48)) {
                        auxSprite.getSequence().drawFrame(g, 37, screenX,
                                drawY, 0);
                    } else if ((animator.getTrack() == 25)
                            || (animator.getTrack() == 33)
                            || (animator.getTrack() == 49)) {
                        auxSprite.getSequence().drawFrame(g, 38, screenX,
                                drawY, 0);
                    } else if ((animator.getTrack() == 26)
                            || (animator.getTrack() == 34)
                            || (animator.getTrack() == 50)) {
                        auxSprite.getSequence().drawFrame(g, 39, screenX,
                                drawY, 0);
                    } else if ((animator.getTrack() == 27)
                            || (animator.getTrack() == 35)
                            || (animator.getTrack() == 51)) {
                        auxSprite.getSequence().drawFrame(g, 40, screenX,
                                drawY, 0);
                    } else if (animator.getTrack() == 52) {
                        auxSprite.getSequence().drawFrame(g, 41, screenX,
                                drawY, 0);
                    }
                }
                // Values of 0 or less, and 100, leave the animation speed unchanged.
                if ((attributes[1] > 0) && (attributes[1] != 100)) {
                    animator.setPendingTempo(attributes[1]);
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

                if (Game.isStatePaused()) {
                    animator.getSequence().setPaletteIndex(actionIndex);
                }

                if ((!Game.isStatePaused())
                        && (attributes[2] == 0)) {
                    animator.getSequence().setFontSet(1);
                    backup = animator.getSequence().decodedPixels[0][0];
                    backup1 = animator.getSequence().decodedPixels[0][1];
                    animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][6];
                    animator.getSequence().decodedPixels[0][1] = animator.getSequence().decodedPixels[0][7];
                }
                animator.setPosition(screenX, drawY);
                animator.render();
                // The palette override is reset right after the draw so it lasts only for this
                // draw.
                animator.sequence.setFontSet(-1);
                if (backup != null) {
                    animator.sequence.decodedPixels[0][0] = backup;
                    animator.sequence.decodedPixels[0][1] = backup1;
                }

                // On the first map-view draw the overlay is created and Creature.thinkCooldown is
                // set to 16. This happens only once while the overlay lives.
                if ((overlaySprite == null)
                        && (Game.isStatePaused())) {
                    overlaySprite = new MediaEngine(
                            Game.animFrames2[32], screenX, drawY);
                    overlaySprite.startTrack(40, -1);
                    Creature.thinkCooldown = 16;
                }

                if (overlaySprite != null) {
                    if (Game.isStatePaused()) {
                        overlaySprite.getSequence().setPaletteIndex(actionIndex);
                    }
                    overlaySprite.setPosition(screenX, drawY);
                    overlaySprite.render();
                }

                animator.getSequence().setFontSet(-1);

                // Reset each frame. It is cleared only when the point 120,160 pixels from the view
                // origin (30720 and 40960 in 8.8) lies inside this actor's bounds. That same frame
                // puts the player into mode 69.
                Config.hintVisible = true;
                if ((Game.isStatePaused())
                        && (Game.pointInRect(Game.colorTable[0] + 30720,
                        Game.colorTable[1] + 40960, bounds))) {
                    Config.hintVisible = false;

                    Game.player.setPlayerState(69);

                    if (altSprite == null) {
                        altSprite = new MediaEngine(
                                Game.animFrames2[5], screenX, drawY);
                    }
                    altSprite.setPosition(screenX, drawY);
                    altSprite.startTrack(90, -1);
                    altSprite.render();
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
                    saveScreenPos();
                }

                animator.getSequence().setPaletteIndex(actionIndex);
                animator.setPosition(screenX, drawY);
                animator.render();

                if (altSprite != null) {
                    altSprite.render();
                }

                // The gauge is drawn only for action 103 while Game.darkLevel is non-negative.
                if ((getCurrentAction() == 103)
                        && (Game.darkLevel >= 0)) {
                    Game.drawProgressBar(g, screenX, drawY,
                            Game.fadeMax, Game.darkLevel);
                }
            }
            break;
            case 11:
            {
                animator.getSequence().setPaletteIndex(actionIndex);
                animator.setPosition(screenX, drawY);
                animator.render();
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
                    animator.getSequence().setPaletteIndex(actionIndex);
                    animator.setPosition(screenX, drawY);
                    animator.render();
                } else if ((attributes[0] == 30)
                        && (attributes[2] == 8)) {
                    animator.getSequence().setPaletteIndex(actionIndex);
                    animator.setPosition(screenX, drawY);
                    animator.render();
                    
                    if (overlaySprite == null) {
                        overlaySprite = new MediaEngine(
                                Game.animFrames2[31], 0, 0);
                        overlaySprite.startTrack(6, -1);
                    }
                    // The overlay animates every frame but is drawn only while moving vertically.
                    updateBoundsFor(0);
                    overlaySprite.setPosition(screenX, drawY);
                    overlaySprite.advance(MathUtil.frameTime);
                    
                    if (velY != 0) {
                        overlaySprite.render();
                    }
                } else if (attributes[0] == 43) {
                    animator.getSequence().setPaletteIndex(actionIndex);
                    // Slot 0 is overwritten with slot 2 and stays that way after the draw.
                    if (!Game.fullPalette) {
                        animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][2];
                    }
                    animator.setPosition(screenX, drawY);
                    animator.render();
                } else {
                    animator.getSequence().setPaletteIndex(actionIndex);
                    animator.setPosition(screenX, drawY);
                    animator.render();
                }
            }
            break;
            case 17:
                animator.getSequence().setPaletteIndex(actionIndex);
                animator.setPosition(screenX, drawY);
                animator.render();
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
                    animator.setPendingTempo(attributes[3]);
                }
                // Highlighted when state is above 9 or attributes[4] is positive. Speed and tint
                // are reset to -1 right after the draw so they last only for this draw.
                int highlighted = (state <= 9) && (attributes[4] <= 0) ? 0 : 1;
                if (highlighted != 0) {
                    animator.sequence.setFontSet(0);
                    actionIndex = 2;
                } else {
                    actionIndex = 0;
                }
                animator.getSequence().setPaletteIndex(actionIndex);
                animator.render();
                animator.setPendingTempo(-1);
                animator.getSequence().setPaletteIndex(-1);
                // On level 5 the overlay copies the animator's animation, frame and facing so the
                // two stay in step.
                if (attributes[4] > 0 && Game.currentLevel == 5) {
                    if (overlaySprite == null) {
                        overlaySprite = new MediaEngine(
                                Game.animFrames2[39], 0, 0);
                    }
                    if (isLeftFacing()) {
                        overlaySprite.anchor |= 1;
                    } else {
                        overlaySprite.anchor &= -2;
                    }
                    overlaySprite.startTrack(animator.getTrack(), -1);
                    overlaySprite.seek(animator.getPosition());
                }
                if (overlaySprite != null) {
                    overlaySprite.setPosition(screenX, drawY);
                    overlaySprite.render();
                    if (!Game.helpShown) {
                        overlaySprite.advance(MathUtil.frameTime);
                    } else {
                        overlaySprite.advance(MathUtil.frameTime
                                / Game.difficulty);
                    }
                }
                // The animator is advanced here only while a menu is open and animating.
                if (Game.menuOpen && Game.isAnimating()) {
                    if (!Game.helpShown) {
                        animator.advance(MathUtil.frameTime);
                    } else {
                        animator.advance(MathUtil.frameTime / Game.difficulty);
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
                animator.sequence.setFontSet(0);
                if (animator.getSequence().decodedPixels != null) {
                    backup = animator.getSequence().decodedPixels[0][0];
                    backup1 = animator.getSequence().decodedPixels[0][1];
                    animator.getSequence().decodedPixels[0][0] = animator.getSequence().decodedPixels[0][2];
                    animator.getSequence().decodedPixels[0][1] = animator.getSequence().decodedPixels[0][3];
                }
                animator.getSequence().setPaletteIndex(actionIndex);
                animator.setPosition(screenX, drawY);
                if (!Game.fullPalette) {
                    animator.getSequence().decodedPixels[0][4] = animator.getSequence().decodedPixels[0][5];
                }
                animator.render();
                if (backup != null) {
                    animator.sequence.decodedPixels[0][0] = backup;
                }
                if (backup1 != null) {
                    animator.sequence.decodedPixels[0][1] = backup1;
                }
                animator.sequence.setFontSet(-1);
                updateBoundsFor(0);
                if ((altSprite != null)
                        && (!altSprite.isFinished())) {
                    int tx;
                    int ty;
                    // Actions 56, 92 and 93 anchor at the actor's position. Others anchor at the
                    // right edge of boundsBox at its vertical midpoint. `+` binds before `>>`, so
                    // 1000 and 3000 give 2000.
                    switch (getCurrentAction()) {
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
                    altSprite.anchor = animator.anchor;
                    // An anchor of exactly 0,0 skips the draw.
                    if ((tx != 0) || (ty != 0)) {
                        altSprite.setPosition(Game.toScreenX(tx), Game.toScreenY(ty));
                        altSprite.render();
                    }
                }
            }
            break;
            case 22:
                drawAll();
                break;
            case 23:
            {
                animator.getSequence().setPaletteIndex(actionIndex);
                // The sprite follows the owner's screen position only when the owner is also type
                // 23 and attributes[5] is 1.
                if ((owner2Ref == null)
                        || (owner2Ref.type != 23)
                        || (attributes[5] != 1)) {
                    animator.setPosition(screenX, drawY);
                } else {
                    animator.setPosition(
                            ((Actor) owner2Ref).screenX,
                            ((Actor) owner2Ref).drawY);
                }
                animator.render();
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
                int startX = (attributes[6] >> 8) - Game.viewX;
                int startY = (attributes[7] >> 8) - Game.viewY;
                int endX = (attributes[8] >> 8) - Game.viewX;
                int endY = (attributes[9] >> 8) - Game.viewY;
                int color = 720955;
                if (Game.player.state == 78) {
                    int px = (Game.player.posX >> 8) - Game.viewX;
                    int py = (Game.player.posY >> 8) - Game.viewY + 4;
                    // bend the line through the player when standing between its ends
                    if (px > startX && px < endX || px > endX && px < startX) {
                        g.setColor(color); MathUtil.drawLine(g, startX, startY, px, py);
                        MathUtil.drawLine(g, px, py, endX, endY);
                        // This `break` leaves the switch, so the straight line below is not drawn.
                        break;
                    }
                }
                g.setColor(color); MathUtil.drawLine(g, startX, startY, endX, endY);
                break;
            }
            case 202:
                MediaEngine.paint(MathUtil.graphics, 3);
                break;
            default:
                break;
        }
        // Type 104 has no case above, so it draws nothing but still repaints the overlapping actors
        // over itself when attributes[2] is 13. Early returns skip this tail.
        if ((type == 0) || (type == 1) || (type == 8)
                || ((type == 104) && (attributes[2] == 13))) {
            drawCollisions();
        }
        // ai is stepped from draw only while the game state is 17.
        if ((ai != null)
                && (Game.focusIndex == 17)) {
            ai.tick();
        }
    }

	/**
	 * Flags this actor for removal and marks the actor list as changed. Clearing
	 * a type 108 actor also clears Creature.rangeLocked.
	 */
	final void markRemoved() {
		// Bit 0x8000 marks the actor for removal; Game.auxFlag tells the game loop to purge the
		// list.
		flags |= 0x8000;
		Game.auxFlag = true;
		if (type == 108) {
			Creature.rangeLocked = false;
		}
	}

	/**
	 * Called when an actor is unloaded or destroyed. Drops the references the game
	 * holds onto this actor, frees its sprite and animation objects and detaches it
	 * from its leader, if any.
	 */
	final void release() {
		// Losing the view-limit actor resets the view clamp to the whole map. It also clears the edge lock
		// picked by attributes[0]: 0→0, 1→2, 4→1, 5→3.
		if (Game.bossSprite != null && Game.bossSprite == this) {
			Game.bossSprite = null;
			Player.viewClamp[0] = 0;
			Player.viewClamp[1] = 0;
			Player.viewClamp[2] = Game.mapSize[2];
			Player.viewClamp[3] = Game.mapSize[3];
			if (attributes[0] == 0) {
				Game.layerValues[0] = 0;
			} else if (attributes[0] == 1) {
				Game.layerValues[2] = 0;
			} else if (attributes[0] == 4) {
				Game.layerValues[1] = 0;
			} else if (attributes[0] == 5) {
				Game.layerValues[3] = 0;
			}
		}
		// Game.updateCamera rebuilds the clamp from mapSize and layerValues every frame, so the
		// locks cleared above need no re-applying here.
		if (Game.currentDialog != null && Game.currentDialog == this) {
			Game.currentDialog = null;
		}
		animator = null;
		altSprite = null;
		aiController = null;
		// The animation is disposed before its reference is dropped.
		if (ai != null) {
			ai.finish();
			ai = null;
		}
		if (leader != null) {
			unlinkLeader();
		}
	}

	/**
	 * Builds an actor from a level record: ss[1] is the owner id, ss[2]/ss[3] the position, the
	 * rest depends on the type. Positions are stored with 8 fraction bits, e.g. 3 becomes 768. ss
	 * must reach the highest index the type reads; the per-type reads sit outside the try, so a
	 * short record throws.
	 */
	private void setAnim(int animType, short[] ss) {
		type = animType;
		ownerId = ss[1];
		posX = ss[2] << 8;
		posY = ss[3] << 8;
		resetCounters();
		short action = 0;
		int flag = -1;
		int idx = -1;
		switch (type) {
		case 0: { // '\0'
			attributes = new int[25];
			idx = Game.monsterSpriteIds[ss[4]];
			action = (short) (attributes[1] = ss[5]);
			flags = ss[6];
			layer2 = ss[7];
			int scaled = ss[8] * 240 / 240;
			// Spawn value scaled by difficulty: 100 becomes 115, 90 or 60 for difficulty 0, 1 or
			// 2. Other difficulties keep it unscaled.
			if (Game.difficulty == 0) {
				scaled = (scaled * 115) / 100;
			} else {
				if (Game.difficulty == 1) {
					scaled = (scaled * 90) / 100;
				} else {
					if (Game.difficulty == 2) {
						scaled = (scaled * 60) / 100;
					}
				}
			}
			int[] attr = attributes;
			attributes[2] = scaled;
			attr[3] = scaled;
			attributes[6] = 0;
			attributes[19] = ss[9];
			attributes[23] = ss[10];
			health = 200 << 6; // 12800
			state = 0;
			if (Game.altModeActive()) {
				flags |= 8;
			}
			break;
		}
		case 1: // '\001'
		case 21: { // '\025'
			attributes = new int[55];
			if (Game.secondaryModeActive()) {
				actionIndex = 2;
			}
			// Record code 34 forces ss[4] to 70 before it is read into attributes[0]. This writes
			// into the caller's array, so a reused record sees 70 from then on.
			if (ss[20] == 34) {
				flag = 1;
				ss[4] = 70;
			}
			action = (short) (attributes[0] = ss[4]);
			// attributes[1] drops bit 0x20 (the non-interactable bit), while flags at 183 keeps
			// the full ss[5].
			attributes[1] = ss[5] & ~0x20;
			attributes[2] = ss[7];
			attributes[3] = posX;
			attributes[4] = posY;
			attributes[5] = posX + (ss[8] << 8);
			attributes[6] = posY + (ss[9] << 8);
			attributes[7] = ss[10] << 8;
			attributes[8] = ss[11] << 8;
			int[] attr_0 = attributes;
			int[] attr_1 = attributes;
			int[] attr_2 = attributes;
			short s = ss[12];
			attr_2[30] = s;
			attr_1[23] = s;
			attr_0[9] = s;
			// Only attributes[9] is forced to 1 here; attributes[23] and [30] keep ss[12].
			if (ss[20] == 34) {
				attributes[9] = 1;
			}
			attributes[10] = ss[13];
			attributes[11] = ss[14];
			// A negative value means "unset" and becomes 100.
			if (attributes[11] < 0) {
				attributes[11] = 100;
			}
			attributes[12] = ss[15];
			attributes[13] = ss[16];
			attributes[14] = ss[17];
			attributes[15] = ss[18];
			attributes[18] = ss[19];
			attributes[19] = ss[20];
			attributes[21] = ss[21];
			attributes[26] = attributes[27] = ss[22];
			attributes[29] = ss[23];
			attributes[32] = ss[24];
			attributes[33] = ss[25];
			attributes[31] = 0;
			attributes[17] = 40;
			attributes[22] = 0;
			attributes[34] = 100;
			attributes[35] = 0;
			attributes[36] = 0;
			attributes[38] = 0;
			attributes[39] = 50;
			attributes[40] = ss[26];
			attributes[53] = ss[27];
			attributes[54] = 0;
			attributes[16] = 0;
			chooseStance();
			flags = ss[5];
			attributes[42] = 0;
			attributes[43] = flags & 0x100;
			attributes[44] = 30;
			attributes[46] = 0;
			attributes[52] = 0;
			layer2 = ss[6];
			health = 12800;
			state = 0;
			// A dying actor ignores the record's action: 105 with a weapon, 75 without, and flag
			// is forced to 1.
			if (isDying()) {
				if (targetMarker()) {
					action = 105;
				} else {
					action = 75;
				}
				flag = 1;
			}
			if (matchesType(action)) {
				flag = 1;
			}
			if (isFleeingState()) {
				// stored target becomes relative to the spawn position
				attributes[5] -= posX;
				attributes[6] -= posY;
			}
			if (isCharging()) {
				attributes[19] = 27;
				attributes[28] = 30;
				attributes[17] = 15;
				if (isHasted()) {
					attributes[34] = 0;
				}
			}
			// Runs after the charging block, so an actor that is both ends with the casting values
			// for [19], [28] and [17].
			if (isCasting()) {
				attributes[19] = 51;
				attributes[28] = 15;
				attributes[17] = 40;
			}
			break;
		}
		case 2: // '\002'
			attributes = new int[23];
			attributes[0] = ss[0];
			attributes[1] = ss[2];
			attributes[2] = ss[3];
			attributes[3] = ss[4] << 8;
			attributes[4] = ss[5] << 8;
			attributes[7] = 178;
			attributes[14] = ss[8];
			attributes[20] = ss[9];
			health = ss[6];
			layer2 = ss[7];
			flags |= 0x10008;
			state = 0;
			break;
		case 3: // '\003'
			attributes = new int[4];
			action = (short) (attributes[1] = ss[5]);
			attributes[0] = ss[4];
			attributes[2] = ss[8];
			attributes[3] = attributes[2];
			layer2 = ss[7];
			flags = ss[6];
			idx = Game.objectSpriteIds[attributes[0]];
			break;
		case 4: // '\004'
			attributes = new int[11];
			action = (short) (attributes[1] = ss[5]);
			attributes[0] = ss[4];
			attributes[2] = ss[8];
			attributes[3] = ss[9];
			attributes[4] = ss[10];
			layer2 = ss[7];
			flags = ss[6];
			switch (idx = Game.itemSpriteIds[attributes[0]]) {
			case 4:
				switch (action) {
				case 63:
				case 131:
					flag = 1;
					layer2 = ss[7];
					flags |= 0x10000;
					posX = ss[2] << 8;
					posY = ss[3] << 8;
					// Records longer than 12 entries carry velocity and attributes[10]; shorter
					// ones start at rest with 100.
					if (ss.length > 12) {
						velX = ss[11];
						velY = ss[12];
						attributes[10] = ss[13];
					} else {
						velX = 0;
						velY = 0;
						attributes[10] = 100;
					}
					break;
				case 68:
				case 86:
				case 87:
					flag = -1;
					layer2 = ss[7];
					flags |= 0x10000;
					posX = ss[2] << 8;
					posY = ss[3] << 8;
					attributes[10] = 100;
					// Action 68 stays at rest; 86 and 87 read velocity and attributes[10] from the
					// record.
					if (action != 68) {
						velX = ss[11];
						velY = ss[12];
						attributes[10] = ss[13];
					} else {
						velX = 0;
						velY = 0;
					}
					break;
				}
				break;
			case 44:
				flag = 1;
				break;
			// For sprite 29, only actions 20..23 start particle effect 2 with 3 particles and set the
			// flags; other actions skip both.
			case 29:
				int first = 0;
				int second = 2;
				if (idx == 29) {
					if (action < 20 || action > 23) {
						break;
					}
					first = 2;
					second = 3;
				}
				Game.initSprites(first, second);
				flags |= 0xc | 0x10000;
				break;
			}
			break;
		case 5: // '\005'
			attributes = new int[23];
			action = (short) (attributes[1] = ss[5]);
			idx = attributes[0] = 18;
			layer2 = ss[7];
			flags = ss[6];
			attributes[2] = ss[8];
			attributes[4] = ss[9];
			attributes[6] = ss[11];
			attributes[7] = ss[12];
			attributes[14] = ss[13];
			attributes[15] = ss[14];
			attributes[17] = ss[18];
			attributes[8] = 0;
			attributes[9] = ss[15];
			attributes[10] = ss[16];
			attributes[16] = ss[17];
			overlaySprite = new MediaEngine(Game.animFrames2[0], screenX, drawY);
			// With overlayOnPlayer the player shows frame 214 instead of this actor's overlay.
			if (Config.overlayOnPlayer) {
				Game.player.setFrame(214, -1);
			} else {
				overlaySprite.startTrack(214, -1);
				lastStatus = -1;
			}
			auxSprite = new MediaEngine(Game.animFrames2[10], screenX, drawY);
			auxSprite.startTrack(20, 1);
			break;
		case 6: // '\006'
			attributes = new int[12];
			attributes[0] = ss[4];
			attributes[1] = ss[5];
			attributes[2] = ss[8];
			attributes[3] = ss[9];
			attributes[4] = 0;
			attributes[10] = 85;
			state = 0;
			int frame = attributes[1];
			layer2 = ss[7];
			flags = (attributes[11] = ss[6]);
			int spriteIndex;
			if (attributes[0] == 1) {
				spriteIndex = 17;
			} else {
				spriteIndex = Game.indexTable[type];
			}
			animator = new MediaEngine(Game.animFrames2[spriteIndex], screenX, drawY);
			setFrame(frame, -1);
			// Type 6 builds its own animator and returns, so the shared animator and facing setup
			// below never run for it.
			return;
		case 7: // '\007'
			attributes = new int[28];
			action = (short) (attributes[1] = ss[5]);
			idx = attributes[0] = ss[4];
			attributes[3] = -1;
			for (int slot = 0; slot < 15; slot++) {
				attributes[slot + 10] = 0;
			}
			layer2 = 100;
			flags = 0xc | ss[6];
			flag = 1;
			break;
		case 8: // '\b'
			attributes = new int[13];
			idx = Game.effectSpriteIds[ss[4]];
			action = ss[5];
			attributes[0] = ss[6];
			attributes[1] = ss[7];
			attributes[2] = ss[8];
			attributes[4] = ss[11];
			attributes[5] = 0;
			attributes[6] = 0;
			attributes[7] = 1;
			attributes[3] = attributes[8] = ss[12];
			timer = -1;
			delay = -1;
			flags = ss[10];
			layer2 = ss[15];
			state = ss[9];
			attributes[9] = ss[13];
			attributes[11] = attributes[10] = ss[14];
			// Alt mode adds 0xc unless the record sets bit 0x10.
			if (Game.altModeActive() && (flags & 0x10) == 0) {
				flags |= 0xc;
			}
			break;
		case 9: // '\t'
			attributes = new int[12];
			action = (short) (attributes[0] = ss[4]);
			attributes[1] = ss[7];
			attributes[2] = ss[8];
			attributes[3] = 0;
			attributes[4] = ss[9];
			attributes[5] = ss[10];
			attributes[6] = ss[11];
			attributes[7] = ss[12];
			attributes[8] = ss[13];
			attributes[9] = ss[14];
			attributes[10] = ss[15];
			flags = ss[5];
			layer2 = ss[6];
			// Every value except 1 makes the actor blocking (bit 0x10).
			if (attributes[7] != 1) {
				flags |= 0x10;
			}
			break;
		case 10: // '\n'
			attributes = new int[15];
			attributes[0] = ss[5];
			attributes[1] = ss[6];
			attributes[2] = ss[7];
			attributes[4] = ss[8];
			attributes[5] = ss[9];
			attributes[7] = ss[10];
			attributes[10] = ss[11];
			// Scaled by 1000, e.g. 3 becomes 3000.
			attributes[11] = ss[12] * 1000;
			attributes[12] = 0;
			attributes[13] = ss[13];
			attributes[14] = ss[14];
			flags = ss[4];
			if (attributes[5] == 0) {
				state = 0;
			}
			idx = 5;
			layer2 = 100;
			break;
		case 11: // '\013'
			attributes = new int[4];
			flags = ss[5];
			layer2 = ss[6];
			action = (short) (attributes[0] = ss[4]);
			attributes[1] = ss[7];
			attributes[3] = ss[8];
			// Any action other than 5 starts in state 4.
			if (action != 5) {
				state = 4;
			}
			break;
		case 14: // '\016'
			attributes = new int[16];
			action = (short) (attributes[0] = ss[4]);
			attributes[1] = ss[7];
			attributes[3] = attributes[2] = ss[8];
			attributes[4] = ss[9];
			attributes[6] = attributes[5] = ss[10];
			flags = ss[5];
			layer2 = ss[6];
			attributes[7] = ss[11];
			attributes[8] = ss[12];
			if (attributes[1] == 0) {
				actionIndex = 1;
			}
			// A positive attributes[8] starts the actor in state 18.
			if (attributes[8] > 0) {
				state = 18;
			} else {
				state = 0;
			}
			break;
		case 12: // '\f'
			attributes = new int[2];
			action = (short) (attributes[0] = ss[4]);
			flags = ss[5];
			layer2 = ss[6];
			attributes[1] = ss[7];
			state = 0;
			break;
		case 13: // '\r'
			break;
		case 15: { // '\017'
			attributes = new int[14];
			int[] attr_0 = attributes;
			int[] attr_1 = attributes;
			short s = ss[5];
			attr_1[2] = s;
			attr_0[1] = s;
			action = s;
			attributes[5] = ss[8];
			attributes[9] = attributes[10] = ss[9];
			// Indices beyond the prop table are used directly as the sprite index.
			if (ss[4] < Game.itemTypes.length) {
				idx = attributes[0] = Game.itemTypes[ss[4]];
			} else {
				idx = attributes[0] = ss[4];
			}
			attributes[7] = 0;
			attributes[11] = 0;
			flags = ss[6];
			layer2 = ss[7];
			if (idx == 13 && (action == 7 || action == 9 || action == 10 || action == 8)) {
				flag = 1;
			}
			if (attributes[0] == 31) {
				flags |= 0x10000;
				break;
			}
			break;
		}
		case 18: // '\022'
			attributes = new int[9];
			if (ss[4] > 0) {
				// stageParam and attributes[0] change only for a positive ss[4]; otherwise
				// attributes[0] stays 0.
				Game.stageParam = attributes[0] = ss[4];
			}
			attributes[1] = ss[6];
			attributes[2] = ss[7];
			attributes[3] = ss[8];
			attributes[4] = ss[9];
			layer2 = ss[10];
			flags = ss[5];
			attributes[5] = ss[11];
			// Values above 9 are stored as -1; negative values pass through unchanged.
			attributes[6] = (ss[12] > 9) ? -1 : ss[12];
			attributes[7] = (ss[13] > 9) ? -1 : ss[13];
			attributes[8] = (ss[14] > 9) ? -1 : ss[14];
			break;
		case 17: // '\021'
			attributes = new int[14];
			attributes[0] = ss[4];
			attributes[2] = attributes[1] = ss[7];
			attributes[3] = ss[8];
			attributes[4] = ss[10];
			attributes[5] = ss[9];
			if (attributes[4] == 1) {
				attributes[12] = ss[11];
				attributes[13] = ss[12];
			}
			flags = ss[5];
			layer2 = ss[6];
			state = 0;
			break;
		case 19: // '\023'
			attributes = new int[4];
			// Adds bit 1 when the player faces left.
			flags |= 0x1000c | (Game.player.isLeftFacing() ? 1 : 0);
			attributes[0] = Game.player.posY;
			// Java's % keeps the sign of nextInt(), so attributes[1] lands in 1..255,
			// attributes[2] in -1279..-769 and attributes[3] in -1..3.
			attributes[1] = 128 + MathUtil.nextInt() % 128;
			attributes[2] = -(1024 + MathUtil.nextInt() % 256);
			attributes[3] = 1 + MathUtil.nextInt() % 3;
			layer2 = 30;
			return;
		case 20: // '\024'
			attributes = new int[12];
			attributes[0] = ss[4];
			attributes[2] = attributes[1] = ss[7];
			attributes[3] = ss[8];
			attributes[4] = ss[10];
			attributes[5] = ss[9];
			attributes[6] = 0;
			attributes[11] = 0;
			flags = ss[5];
			layer2 = ss[6];
			state = 0;
			break;
		case 22: // '\026'
			attributes = new int[19];
			action = (short) (attributes[0] = ss[4]);
			attributes[1] = ss[5] & ~0x20;
			attributes[2] = posX;
			attributes[3] = posY;
			attributes[4] = ss[7];
			attributes[5] = ss[8];
			attributes[6] = ss[9];
			if (attributes[6] < 0) {
				attributes[6] = 100;
			}
			attributes[7] = ss[10];
			attributes[8] = ss[11];
			attributes[11] = ss[14];
			attributes[12] = ss[15];
			attributes[13] = ss[16];
			attributes[14] = 0;
			flags = ss[5];
			layer2 = ss[6];
			state = 0;
			break;
		case 23: // '\027'
			attributes = new int[18];
			action = (short) (attributes[1] = ss[5]);
			attributes[0] = ss[4];
			layer2 = ss[7];
			flags = ss[6];
			attributes[2] = ss[8];
			attributes[4] = ss[9];
			attributes[5] = ss[10];
			attributes[6] = ss[11];
			attributes[13] = ss[12];
			attributes[14] = ss[13];
			attributes[16] = ss[17];
			attributes[17] = ss[18];
			attributes[7] = 0;
			attributes[8] = ss[14];
			attributes[9] = ss[15];
			attributes[15] = ss[16];
			break;
		case 100: // 'd'
			attributes = new int[9];
			flags = ss[6];
			attributes[0] = ss[7];
			attributes[1] = ss[4];
			attributes[2] = ss[5];
			attributes[3] = ss[8];
			attributes[4] = ss[9];
			attributes[5] = ss[10];
			attributes[6] = ss[11];
			attributes[7] = ss[12];
			attributes[8] = ss[13];
			break;
		case 102: // 'f'
			SpawnPoint wp;
			(wp = new SpawnPoint(posX, posY)).id = ownerId;
			wp.kind = ss[4];
			wp.prevX = ss[5];
			wp.prevY = ss[7];
			wp.offset = ss[8] << 8;
			wp.delay = ss[9];
			wp.nextIndex = ss[10];
			// Each type 102 record takes the next of the 500 pool slots; slotCount must stay below
			// 500 or this store throws ArrayIndexOutOfBoundsException. No attributes or animator
			// are set for this type.
			Actor.pool[Actor.slotCount++] = wp;
			break;
		case 101: // 'e'
			attributes = new int[2];
			attributes[0] = ss[4];
			attributes[1] = ss[6];
			flags = ss[5];
			break;
		case 103: // 'g'
			attributes = new int[4];
			attributes[0] = ss[5];
			attributes[1] = ss[6];
			attributes[3] = ss[8];
			attributes[2] = ss[7];
			flags = ss[4];
			break;
		case 104: // 'h'
			attributes = new int[14];
			attributes[0] = ss[4];
			attributes[1] = ss[5];
			attributes[2] = ss[7];
			attributes[3] = ss[8];
			attributes[5] = ss[9];
			attributes[6] = ss[10];
			attributes[7] = attributes[8] = ss[11];
			attributes[9] = ss[12];
			attributes[10] = ss[13];
			attributes[11] = ss[14];
			attributes[12] = ss[15];
			attributes[13] = ss[16];
			flags = ss[6];
			break;
		case 105:
			attributes = new int[2];
			attributes[0] = ss[4];
			attributes[1] = ss[5];
			flags = ss[6];
			break;
		case 106:
			attributes = new int[1];
			attributes[0] = ss[4];
			flags = ss[5];
			break;
		case 107:
			attributes = new int[7];
			attributes[0] = ss[4];
			attributes[1] = ss[6];
			attributes[2] = ss[7];
			attributes[3] = ss[8];
			attributes[4] = ss[9] << 8;
			attributes[5] = ss[10];
			attributes[6] = ss[11];
			flags = ss[5];
			break;
		case 108:
			attributes = new int[3];
			attributes[0] = ss[4];
			attributes[1] = ss[5];
			flags = ss[6];
			break;
		case 109:
			attributes = new int[11];
			attributes[0] = ss[4];
			attributes[1] = ss[5];
			attributes[2] = ss[6];
			attributes[3] = ss[7];
			attributes[4] = ss[8];
			attributes[5] = ss[9];
			flags |= 0xc;
			break;
		case 200:
		case 201:
		case 202:
			layer2 = ss[4];
			flags |= 0x28;
			break;
		default:
			// Unknown types become -1, which skips animator creation below.
			type = -1;
			break;
		}
		// Only types 0..99 outside 2, 18 and 19 get an animator here. idx -1 falls back to the
		// per-type default sprite.
		try {
			if (type >= 0 && type < 100 && !isSkipAnim(type)) {
				if (idx < 0) {
					idx = Game.indexTable[type];
				}
				animator = new MediaEngine(Game.animFrames2[idx], screenX, drawY);
				setFrame(action, flag);
				if (isLeftFacing()) {
					setVisible(true);
					return;
				}
				setVisible(false);
				return;
			}
			return;
		} catch (Exception ex) {
			new StringBuffer().append("SetAnim fail ... uniID : ").append(ownerId);
			return;
		}
	}

	/**
	 * Types 2, 18 and 19 never get an animator from setAnim.
	 */
	static boolean isSkipAnim(int type) {
		if (type != 2 && type != 18 && type != 19) {
			return false;
		}
		return true;
	}

	final boolean isInteractable() {
		if ((flags & 0x20) == 0) {
			return true;
		}
		return false;
	}

	final boolean isBlocking() {
		if ((flags & 0x10) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Makes a non-interactable actor interactable and non-blocking. A type 101 actor stays locked
	 * while the player is in state 17.
	 */
	private void clearFlags() {
		if (isInteractable()) {
			return;
		}
		if (type == 101 && Game.player.state == 17) {
			return;
		}
		flags &= ~0x20;
		flags &= ~0x10;
		// Types 101 and 18 also gain bit 4 once released.
		if (type == 101 || type == 18) {
			flags |= 4;
		}
		// Sets the lock that markRemoved clears for the same type.
		if (type == 108) {
			Creature.rangeLocked = true;
		}
	}

	// ── Actor Update Logic ───────────────────────────────────────

	final void updateIdleState() {
		// needsUpdate treats bit 0x10000 as the mark that keeps this actor updating.
		if ((flags & 0x10000) == 0) {
			flags |= 0x10000;
		}
		// This drives Game.player, not this actor. It does so only when this actor has type 0 and
		// state 0.
		if (type == 0 && state == 0) {
			Game.player.velX = 0;
			Game.player.velY = 0;
			if (Game.isStateResult()) {
				Game.player.state = 63;
			} else if (Game.isStatePaused()) {
				Game.player.state = 69;
			} else {
				// The checks run in priority order: death, then hazard mode, then water (unless
				// state 7 or 83), then attributes[1] == 81, then the default.
				if (Game.player.isInWaterTile()
						&& Game.player.state != 7
						&& Game.player.state != 83) {
					Game.player.setFrame(5, -1);
					Game.player.state = 4;
				} else {
					if (Game.player.attributes[1] == 81) {
						// In slot 78 the state is left unchanged.
						if (Game.player.getCurrentAction() != 78) {
							Game.player.state = 86;
						}
					} else {
						Game.player.state = 1;
					}
				}
			}
		}
	}

	final void onRemoved() {
		flags |= 0x20;
		if (Game.currentDialog != null
				&& Game.currentDialog == this) {
			Game.currentDialog = null;
			Game.clearRect(Game.layerValues);
		}
		if (Game.bossSprite != null
				&& Game.bossSprite == this) {
			Game.bossSprite = null;
			// The view rectangle is reset to the whole map once the limiter goes.
			Player.viewClamp[0] = 0;
			Player.viewClamp[1] = 0;
			Player.viewClamp[2] = Game.mapSize[2];
			Player.viewClamp[3] = Game.mapSize[3];
			// Attribute values other than 0, 1, 4 and 5 clear no camera edge.
			if (attributes[0] == 0) {
				Game.layerValues[0] = 0;
			} else {
				if (attributes[0] == 1) {
					Game.layerValues[2] = 0;
				} else {
					if (attributes[0] == 4) {
						Game.layerValues[1] = 0;
					} else {
						if (attributes[0] == 5) {
							Game.layerValues[3] = 0;
						}
					}
				}
			}
		}
		if (type == 108) {
			Creature.rangeLocked = false;
		}
		if (type == 104 && attributes[2] == 19) {
			Game.zoneLeft = 0;
			Game.zoneTop = 0;
			Game.zoneRight = 0;
			Game.zoneBottom = 0;
		}
		// The reference is nulled after release, so calling onRemoved again does not release ai a
		// second time.
		if (ai != null) {
			ai.finish();
			ai = null;
		}
	}

	final void saveScreenPos() {
		// Converts the world position to whole pixels relative to the current view.
		screenX = (posX >> 8) - MediaEngine.getLayerX(1);
		drawY = (posY >> 8) - MediaEngine.getLayerY(1);
	}

	final void restoreScreenPos() {
		// Shift binds looser than +, so this is (screenX + viewX) << 8, the inverse of
		// saveScreenPos. The low 8 fractional bits of the old position are lost. For example, posX
		// 25700 saves as 100 px with view 0 and restores as 25600.
		posX = screenX + MediaEngine.getLayerX(1) << 8;
		posY = drawY + MediaEngine.getLayerY(1) << 8;
	}

	final int getLayer2() {
		return layer2;
	}

	public static Actor createActor(int kind, short[] params) {
		Actor actor;
		if (kind == 0) {
			(actor = new Player()).setAnim(kind, params);
			Game.addEntity(actor);
		} else {
			if (kind == 8) {
				(actor = new Creature()).setAnim(kind, params);
				Game.addEntity(actor);
			} else {
				// At most 40 projectiles (kind 2) may exist. Beyond that this returns null, so
				// callers must check the result.
				if (kind == 2
						&& Game.mapScrollX >= 40) {
					return null;
				}
				(actor = new Actor()).setAnim(kind, params);
				Game.addEntity(actor);
			}
		}
		return actor;
	}

	final boolean spawnLinked(int index, int x, int y) {
		if (index < 0) {
			return false;
		}
		if (leader == null) {
			short[] params;
			(params = new short[16])[0] = 9;
			params[1] = -1;
			params[2] = (short) x;
			params[3] = (short) y;
			params[4] = (short) index;
			params[7] = 50;
			params[8] = 50;
			params[9] = 0;
			params[10] = 0;
			params[11] = 0;
			params[5] = 0;
			params[6] = 102;
			params[13] = 0;
			params[14] = 0;
			params[15] = -1;
			Actor actor;
			int made;
			if ((actor = createActor(9, params)) != null) {
				leader = actor;
				// Set only on a freshly created leader. A reused leader keeps its value.
				leader.attributes[7] = 3;
				made = 1;
			} else {
				made = 0;
			}
			if (made != 0) {
				return true;
			}
		} else {
			if (leader != null) {
				leader.setFrame(index, -1);
				leader.posX = x;
				leader.posY = y;
				return true;
			}
		}
		return false;
	}

	final void unlinkLeader() {
		if (leader != null) {
			leader.markRemoved();
			leader = null;
		}
	}

	final void setLeaderFlagsOn() {
		if (leader != null) {
			// Clear bit 4 and set bits 3,2.
			leader.flags &= -17;
			leader.flags |= 8;
			leader.flags |= 4;
		}
	}

	final void setLeaderFlagsOff() {
		if (leader != null) {
			// Set bit 4, clear bits 3 and 2.
			leader.flags |= 16;
			leader.flags &= -9;
			leader.flags &= -5;
		}
	}

	final int getCenterTile() {
		int rx, ry;
		// For example, posX 12800 is 50 px, which lies in 20 px tile column 2.
		rx = (posX >> 8) / 20;
		ry = (posY >> 8) / 20;
		if (tileData == null) {
			// Allocated lazily with the full 25 slots so that updateTileCache can reuse the array.
			tileData = new int[25];
		}
		tileData[8] = Game.tileAt(rx, ry);
		return tileData[8];
	}

	public final void updateTileCache() {
		int rx, ry, rw, rh, lx, rz;
		// The hit box is refreshed first because the edge tiles below are read from it, so it must
		// be current for this frame.
		updateBoundsFor(1);
		rx = (posX >> 8) / 20;
		ry = (posY >> 8) / 20;
		rw = (hitBox[1] >> 8) / 20;
		rh = (hitBox[3] >> 8) / 20;
		lx = (hitBox[0] >> 8) / 20;
		rz = (hitBox[2] >> 8) / 20;
		if (tileData == null) {
			tileData = new int[25];
		}
		// Slots 0..3 hold the left, top, right and bottom neighbours, in the same order isTileOpen
		// indexes by dir. Keep that order.
		tileData[1] = Game.tileAt(rx, rw);
		tileData[4] = Game.tileAt(lx, rw);
		tileData[5] = Game.tileAt(rz, rw);
		// Lower left corner.
		tileData[6] = Game.tileAt(lx, rh);
		// Lower right corner.
		tileData[7] = Game.tileAt(rz, rh);
		// Lower center.
		tileData[3] = Game.tileAt(rx, rh);
		tileData[0] = Game.tileAt(lx, ry);
		tileData[2] = Game.tileAt(rz, ry);
		tileData[8] = Game.tileAt(rx, ry);
		// Center left (i-1).
		tileData[10] = Game.tileAt(rx - 1, ry);
		// Center right (i+1).
		tileData[11] = Game.tileAt(rx + 1, ry);
		// Center top (j-1).
		tileData[9] = Game.tileAt(rx, ry - 1);
		// Center bottom (j+1).
		tileData[12] = Game.tileAt(rx, ry + 1);
		// Left edge (j-1).
		tileData[13] = Game.tileAt(lx, ry - 1);
		// Right edge (j-1).
		tileData[14] = Game.tileAt(rz, ry - 1);
		// Left edge (j+1).
		tileData[15] = Game.tileAt(lx, ry + 1);
		// Right edge (j+1).
		tileData[16] = Game.tileAt(rz, ry + 1);
		// Center j-2.
		tileData[17] = Game.tileAt(rx, ry - 2);
		// Center j+2.
		tileData[18] = Game.tileAt(rx, ry + 2);
		// Center i-2.
		tileData[19] = Game.tileAt(rx - 2, ry);
		// Center i+2.
		tileData[20] = Game.tileAt(rx + 2, ry);
		// Up-left.
		tileData[21] = Game.tileAt(rx - 2, ry - 1);
		// Up-right.
		tileData[23] = Game.tileAt(rx + 2, ry - 1);
		// Down-left.
		tileData[22] = Game.tileAt(rx - 2, ry + 1);
		// Down-right.
		tileData[24] = Game.tileAt(rx + 2, ry + 1);
	}

	final void updateBoundsFor(int which) {
		int slot;
		switch (which) {
		case 0:
			if (boundsBox == null) {
				boundsBox = new int[4];
			}
			break;
		case 1:
			if (hitBox == null) {
				hitBox = new int[4];
			}
			break;
		case 2:
			if (attackBox == null) {
				attackBox = new int[4];
			}
			break;
		case 3:
			if (bounds == null) {
				bounds = new int[4];
			}
			break;
		default:
			break;
		}
		// Animated sprites take their boxes from the current frame;
		// types 9 and 10 and actors without sprite data use fixed boxes.
		if (animator == null 
				|| animator.getSequence() == null
				|| type == 9 || type == 10) {
			if (type == 100) {
				if (bounds == null) {
					bounds = new int[4];
				}
				Game.clearRect(bounds);
				bounds[0] = posX;
				bounds[1] = posY;
				bounds[2] = posX + (attributes[1] << 8);
				bounds[3] = posY + (attributes[2] << 8);
			} else {
				if (type != 104 && type != 105) {
					if (type == 103) {
						if (bounds == null) {
							bounds = new int[4];
						}
						Game.clearRect(bounds);
						bounds[0] = posX;
						bounds[1] = posY;
						bounds[2] = bounds[0] + (attributes[2] << 8);
						bounds[3] = bounds[1] + (attributes[3] << 8);
					} else {
						if (type == 9) {
							if (bounds == null) {
								bounds = new int[4];
							}
							Game.clearRect(bounds);
							bounds[0] = posX + (attributes[8] << 8);
							bounds[1] = posY + (attributes[9] << 8);
							bounds[2] = bounds[0] + (attributes[1] << 8);
							bounds[3] = bounds[1] + (attributes[2] << 8);
						} else {
							if (type == 10) {
								if (bounds == null) {
									bounds = new int[4];
								}
								Game.clearRect(bounds);
								bounds[0] = posX;
								bounds[1] = posY;
								bounds[2] = bounds[0] + (attributes[1] << 8);
								bounds[3] = bounds[1] + (attributes[2] << 8);
							} else {
								if (type == 2) {
                                    if (attributes[0] == 2) {
                                        if (bounds == null) {
                                            bounds = new int[4];
                                        }
                                        Game.clearRect(bounds);
                                        // 2560 is 10 px, giving a 20×20 box centred on the
                                        // position.
                                        bounds[0] = posX - 2560;
                                        bounds[1] = posY - 2560;
                                        bounds[2] = posX + 2560;
                                        bounds[3] = posY + 2560;
                                    } else {
                                        if (attributes[0] == 16) {
                                            if (bounds == null) {
                                                bounds = new int[4];
                                            }
                                            Game.clearRect(bounds);
                                            bounds[0] = posX - 2560;
                                            bounds[1] = posY - 2560;
                                            bounds[2] = posX + 2560;
                                            bounds[3] = posY + 2560;
                                        }
                                    }
                                } else {
                                    if (type == 106) {
                                        if (bounds == null) {
                                            bounds = new int[4];
                                        }
                                        Game.clearRect(bounds);
                                        // This gives ±20 px horizontally and ±160 px vertically
                                        // around the position.
                                        bounds[0] = posX - 5120;
                                        bounds[1] = posY - 40960;
                                        bounds[2] = posX + 5120;
                                        bounds[3] = posY + 40960;
                                    } else {
                                        if (type == 107) {
                                            if (bounds == null) {
                                                bounds = new int[4];
                                            }
                                            Game.clearRect(bounds);
                                            bounds[0] = posX;
                                            bounds[1] = posY;
                                            bounds[2] = bounds[0] + (attributes[1] << 8);
                                            bounds[3] = bounds[1] + (attributes[2] << 8);
                                        } else {
                                            if (type == 108) {
                                                if (bounds == null) {
                                                    bounds = new int[4];
                                                }
                                                Game.clearRect(bounds);
                                                bounds[0] = posX;
                                                bounds[1] = posY;
                                                bounds[2] = bounds[0] + (attributes[0] << 8);
                                                bounds[3] = bounds[1] + (attributes[1] << 8);
                                            } else {
                                                if (type == 109) {
                                                    if (bounds == null) {
                                                        bounds = new int[4];
                                                    }
                                                    Game.clearRect(bounds);
                                                    bounds[0] = posX;
                                                    bounds[1] = posY;
                                                    bounds[2] = bounds[0] + (attributes[0] << 8);
                                                    bounds[3] = bounds[1] + (attributes[1] << 8);
                                                }
                                            }
                                        }
                                    }
                                }
							}
						}
					}
				} else {
					if (bounds == null) {
						bounds = new int[4];
					}
					Game.clearRect(bounds);
					bounds[0] = posX;
					bounds[1] = posY;
					bounds[2] = bounds[0] + (attributes[0] << 8);
					bounds[3] = bounds[1] + (attributes[1] << 8);
					// 5120 is 20 px. Two 20×20 squares sit at opposite corners of the bounds. With
					// attributes[3] == 1 they are bottom-left (collision) and top-right (hit).
					// Otherwise they are top-left and bottom-right.
					if (type == 104 && attributes[2] == 1) {
						if (boundsBox == null) {
							boundsBox = new int[4];
						}
						Game.clearRect(boundsBox);
						if (hitBox == null) {
							hitBox = new int[4];
						}
						Game.clearRect(hitBox);
						if (attributes[3] == 1) {
							boundsBox[0] = bounds[0];
							boundsBox[1] = bounds[3] - 5120;
							boundsBox[2] = bounds[0] + 5120;
							boundsBox[3] = bounds[3];
							hitBox[0] = bounds[2] - 5120;
							hitBox[1] = bounds[1];
							hitBox[2] = bounds[2];
							hitBox[3] = bounds[1] + 5120;
						} else {
							boundsBox[0] = bounds[0];
							boundsBox[1] = bounds[1];
							boundsBox[2] = bounds[0] + 5120;
							boundsBox[3] = bounds[1] + 5120;
							hitBox[0] = bounds[2] - 5120;
							hitBox[1] = bounds[3] - 5120;
							hitBox[2] = bounds[2];
							hitBox[3] = bounds[3];
						}
					}
				}
			}
		} else {
			// These offsets are refreshed only while slot and delta are non-negative. Otherwise
			// the values from the last valid frame stay in use.
			if (getCurrentAction() >= 0
					&& getLastFrame() >= 0) {
				int frameLo = animator.getSequence()
						.frameStarts[getCurrentAction()]
						+ getLastFrame();
				frameOffsetX = animator.getSequence()
						.getXOffset(frameLo) << 8;
				if ((flags & 1) != 0) {
					// Horizontal flip.
					frameOffsetX = -frameOffsetX;
				}
				frameOffsetY = animator.getSequence().getYOffset(frameLo) << 8;
				if ((flags & 2) != 0) {
					// Vertical flip.
					frameOffsetY = -frameOffsetY;
				}
			}
			slot = getCurrentAction();
			int frame = getCurrentFrame();
			int depth = getFrameCount();
			switch (which) {
			case 0:
				Game.clearRect(boundsBox);
				break;
			case 1:
				Game.clearRect(hitBox);
				break;
			case 2:
				Game.clearRect(attackBox);
				break;
			case 3:
				Game.clearRect(bounds);
				break;
			default:
				// In the animated path a which outside 0..3 returns before any box is touched.
				return;
			}
			// The frame must lie in 0..depth-1 for the current slot. Otherwise the box stays as
			// just reset.
			if (slot >= 0 && frame >= 0 && frame <= depth - 1) {
				int flg = animator.getSequence()
						.getFrameFlags(slot, frame);
				// Select the bounding box based on which.
				switch (which) {
				case 0:
					if (type == 4) {
						int kindIndex, action;
						kindIndex = Game.kindTable[attributes[0]];
						action = animator.getTrack();
						if (kindIndex == 4 && action == 83) {
							computeHitBox(slot, frame, 0,
									boundsBox, flags & 7);
						} else {
							boundsBox[0] = posX;
							boundsBox[1] = posY;
							boundsBox[2] = posX + (attributes[2] << 8);
							boundsBox[3] = posY + (attributes[3] << 8);
						}
					} else {
						if (type == 12) {
							computeHitBox(slot, frame, 0,
									boundsBox, flags & 7);
							// The vertical span is replaced by a fixed 40 px band, from 30 px
							// above posY to 10 px below it, in fixed point.
							boundsBox[1] = posY - 30 * 256;
							boundsBox[3] = posY + 10 * 256;
						} else {
							if (animator.getSequence().getPointCount(flg) > 0) {
								computeHitBox(slot, frame, 0,
										boundsBox, flags & 7);
							}
						}
					}
					break;
				case 1:
					// Box set 0 is the collision box, 1 the hit box and 2 the attack box. A frame
					// supplies set n only when its box count exceeds n.
					if (animator.getSequence().getPointCount(flg) > 1) {
						computeHitBox(slot, frame, 1,
								hitBox, flags & 7);
					}
					break;
				case 2:
					// Type 6 in state 3 accepts its attack box from any frame that has at least
					// one box.
					if (type == 6
							&& state == 3
							&& animator.getSequence().getPointCount(flg) > 0) {
						computeHitBox(slot, frame, 2,
								attackBox, flags & 7);
					} else {
						if (animator.getSequence().getPointCount(flg) > 2) {
							computeHitBox(slot, frame, 2,
									attackBox, flags & 7);
						}
					}
					break;
				case 3: {
					int mirror = flags & 1;
					SpriteData data = animator.getSequence();
					int frameLo = data.frameStarts[slot] + frame;
					int box = data.getFrameFlags(slot, frame);
					int offsetX = data.getXOffset(frameLo);
					int offsetY = data.getYOffset(frameLo);
					// The offsets scale by an integer percent. For example, 150% of an offset of 7
					// gives 10.
					if (Config.scaling && MathUtil.isEffectOn(13)) {
						int percent;
						offsetX = (percent = MathUtil.getScalePercent()) * offsetX / 100;
						offsetY = percent * offsetY / 100;
					}
					bounds[0] = data.getRectX(box);
					bounds[1] = data.getRectY(box);
					bounds[2] = data.getRectWidth(box);
					bounds[3] = data.getRectHeight(box);
					bounds[0] += offsetX;
					bounds[1] += offsetY;
					bounds[2] += bounds[0];
					bounds[3] += bounds[1];
					// Mirroring flips the box about the actor origin before the position is added.
					// For example, x 4..14 becomes -14..-4.
					if ((mirror & 1) != 0) {
						int left = bounds[0];
						bounds[0] = -bounds[2];
						bounds[2] = -left;
					}
					if ((mirror & 2) != 0) {
						int top = bounds[1];
						bounds[1] = -bounds[3];
						bounds[3] = -top;
					}
					bounds[0] += posX >> 8;
					bounds[1] += posY >> 8;
					bounds[2] += posX >> 8;
					bounds[3] += posY >> 8;
					bounds[0] = bounds[0] << 8;
					bounds[1] = bounds[1] << 8;
					bounds[2] = bounds[2] << 8;
					bounds[3] = bounds[3] << 8;
					break;
				}
				default:
					break;
				}
			}
		}
	}

	private void computeHitBox(int actionIdx, int frameIdx, int setIdx, int[] outputBox, int flg) {
		animator.getSequence()
				.getPartBounds(actionIdx, frameIdx, setIdx, outputBox,
						flg & 0x7);
		// frameOffsetX and frameOffsetY hold the frame offset in fixed point, already negated for
		// flips, so >> 8 brings them back to pixels before the box is positioned.
		outputBox[0] += frameOffsetX >> 8;
		outputBox[1] += frameOffsetY >> 8;
		// A scale of 0 or 100 means unscaled. Integer division truncates toward zero. For example,
		// box x -10 at 150% with posX 25600 gives -15 + 100 = 85 px, stored as 21760.
		if (type == 1 && attributes[11] > 0
				&& attributes[11] != 100) {
			outputBox[0] = outputBox[0] * attributes[11] / 100
					+ (posX >> 8);
			outputBox[1] = outputBox[1] * attributes[11] / 100
					+ (posY >> 8);
			if (setIdx != 2) {
				outputBox[2] = outputBox[2] * attributes[11] / 100
						+ outputBox[0];
				outputBox[3] = outputBox[3] * attributes[11] / 100
						+ outputBox[1];
			}
		} else {
			if (type == 0 && attributes[19] > 0
					&& attributes[19] != 100) {
				outputBox[0] = outputBox[0] * attributes[19] / 100
						+ (posX >> 8);
				outputBox[1] = outputBox[1] * attributes[19] / 100
						+ (posY >> 8);
				if (setIdx != 2) {
					outputBox[2] = outputBox[2] * attributes[19] / 100
							+ outputBox[0];
					outputBox[3] = outputBox[3] * attributes[19] / 100
							+ outputBox[1];
				}
			} else {
				if (type == 5 && attributes[15] > 0
						&& attributes[15] != 100) {
					outputBox[0] = outputBox[0] * attributes[15] / 100
							+ (posX >> 8);
					outputBox[1] = outputBox[1] * attributes[15] / 100
							+ (posY >> 8);
					if (setIdx != 2) {
						outputBox[2] = outputBox[2] * attributes[15] / 100
								+ outputBox[0];
						outputBox[3] = outputBox[3] * attributes[15] / 100
								+ outputBox[1];
					}
				} else {
					outputBox[0] += posX >> 8;
					outputBox[1] += posY >> 8;
					outputBox[2] += outputBox[0];
					outputBox[3] += outputBox[1];
				}
			}
		}
		// The box is built in pixels above and converted to world fixed point (×256) only here, so
		// every branch must stay in pixels until this point.
		outputBox[0] <<= 8;
		outputBox[1] <<= 8;
		outputBox[2] <<= 8;
		outputBox[3] <<= 8;
	}

	// Player state 1: key 0x40000 on a dive tile enters the dive (state 53); holding a direction
	// there goes to state 58, which moves freely only on tile 14.
	static boolean isDiveTile(int type) {
		return type == 14;
	}

	// Player: a pit tile drops the player (anim 167, state 52, snapped to the tile).
	static boolean isPitTile(int type) {
		return type == 16;
	}

	final boolean canAct(int actorType) {
		int monsterNumber;
		if (actorType == 15) {
			if (type == 0 && Game.isRestrictedMode()) {
				monsterNumber = getCurrentAction();
				// Precedence matters here: && binds tighter than ||, so the frame > 1 test applies
				// only to the first group of slots, while slots 68, 69, 71 and 72 block this actor
				// in restricted mode at any frame. The first group lists 204 and 205 twice.
				if (getCurrentFrame() > 1
						&& (monsterNumber == 65
								|| monsterNumber == 66
								|| monsterNumber == 204
								|| monsterNumber == 205
								|| monsterNumber == 204
								|| monsterNumber == 205
								|| monsterNumber == 229
								|| monsterNumber == 228
								|| monsterNumber == 230
								|| monsterNumber == 231
								|| monsterNumber == 232
								|| monsterNumber == 233)
						|| monsterNumber == 68
						|| monsterNumber == 69
						|| monsterNumber == 71
						|| monsterNumber == 72) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	// Water tiles, the same types isInWaterTile reports for the centre tile.
	static boolean isWaterTile(int t) {
		return t == 4 || t == 5 || t == 6 || t == 7;
	}

	// A tile an actor can not walk through.
	static boolean isSolidTile(int t) {
		return !isWalkableType(t);
	}

	final boolean isInWaterTile() {
		int t;
		// This reads the cached centre tile and does not query the map. Call updateTileCache or
		// getCenterTile first, or tileData is null.
		if ((t = tileData[8]) == 5
				|| t == 6
				|| t == 7
				|| t == 4) {
			return true;
		} else {
			return false;
		}
	}

	final boolean isInFireTile() {
		int t;
		if ((t = tileData[8]) == 18
				|| t == 19
				|| t == 20
				|| t == 17) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This needs updateTileCache to have run, so that tileData and hitBox exist. Dir 1 also needs
	 * bounds.
	 */
	boolean isTileOpen(int dir) {
		switch (dir) {
		case 0:
			if (hitBox[0] >> 8 <=  0) {
				return false;
			}
			break;
		case 1:
			if (bounds[1] >> 8 <= 0) {
				return false;
			}
			break;
		case 2:
			if (hitBox[2] >> 8 >= Game.mapSize[2]) {
				return false;
			}
			break;
		case 3:
			if (hitBox[3] >> 8 >= Game.mapSize[6]) {
				return false;
			}
			break;
		default:
			break;
		}
		if (tileData[dir] == 0
				|| tileData[dir] == 2
				|| tileData[dir] == 3
				|| tileData[dir] == 24
				|| tileData[dir] == 21
				|| tileData[dir] == 22
				|| tileData[dir] == 23) {
			return false;
		}
		return true;
	}

	static boolean isWalkableType(int type) {
		// Hazard mode also rejects 14 and 17..20, the same values isInFireTile reports.
		if (Game.isStatePaused()) {
			if (type != 1
					&& type != 4
					&& type != 5
					&& type != 6
					&& type != 7
					&& type != 11
					&& type != 9
					&& type != 10
					&& type != 8
					&& type != 15) {
				return false;
			}
		} else {
			if (type != 1
					&& type != 4
					&& type != 5
					&& type != 6
					&& type != 7
					&& type != 11
					&& type != 9
					&& type != 10
					&& type != 8
					&& type != 14
					&& type != 15
					&& type != 17
					&& type != 18
					&& type != 19
					&& type != 20) {
				return false;
			}
		}
		return true;
	}

	final boolean needsUpdate() {
		// An actor without the 0x10000 bit still updates if it is type 7, type 2, or type 104 with
		// attributes[2] == 38.
		if ((flags & 0x10000) == 0
				&& type != 7
				&& type != 2
				&& (type != 104 || attributes[2] != 38)) {
			return false;
		}
		return true;
	}

	// Walks the tiles between two points (Bresenham) and stops at the first one handleTile accepts.
	private boolean hasClearLine(int startX, int startY, int destX, int destY, int srcDir) {
		int tx1, ty1, tx2, ty2, slope, dy, error, b, k;
		tx1 = (startX >> 8) / 20;
		tx2 = (destX >> 8) / 20;
		ty1 = (startY >> 8) / 20;
		ty2 = (destY >> 8) / 20;
		slope = tx2 - tx1;
		dy = ty2 - ty1;
		b = 1;
		k = 1;
		if (slope < 0) {
			slope = -slope;
			b = -1;
		}
		if (dy < 0) {
			dy = -dy;
			k = -1;
		}
		if (slope > dy) {
			error = slope >> 1;
			// The destination tile itself is never passed to handleTile, and equal start and end
			// tiles return false at once. For example, from tile (0,0) to (4,2) the visits are
			// (0,0), (1,0), (2,1) and (3,1).
			while (tx1 != tx2) {
				if (handleTile(srcDir, tx1, ty1)) {
					return true;
				}
				// When srcDir is 3 or more, only the starting tile is tested.
				if (srcDir >= 3) {
					return false;
				}
				tx1 += b;
				error += dy;
				if (error > slope) {
					ty1 += k;
					error -= slope;
				}
			}
		} else {
			error = dy >> 1;
			while (ty1 != ty2) {
				if (handleTile(srcDir, tx1, ty1)) {
					return true;
				}
				if (srcDir >= 3) {
					return false;
				}
				ty1 += k;
				error += slope;
				if (error > dy) {
					tx1 += b;
					error -= dy;
				}
			}
		}
		return false;
	}

    /**
     * Returns true when the tile stops this actor for the given kind. Kind 1 also moves the actor
     * to a random spot inside the tile and sets state 2.
     */
    private boolean handleTile(int kind, int tileX, int tileY)
    {
        switch (kind)
        {
            case 0:
                if (Game.tileAt(tileX, tileY) == 2)
                {
                    if (type == 2)
                    {
                        attributes[13] = 2;
                    }
                    return true;
                }
                break;
            case 1:
                // Stops the actor on tile 2, on tile 1 once health is 0 or less, or on tile 3 when
                // health is below 8192. At 8192 or more, tile 3 stops it only on a roll of 6 or
                // more, and never for attributes[0] 0, 26, 28 or 29. The roll is made only in that
                // case.
                if (Game.tileAt(tileX, tileY) != 2 && (Game.tileAt(tileX, tileY) != 1 || health > 0) && (Game.tileAt(tileX, tileY) != 3 || health >= 8192 && (MathUtil.random(0, 10) < 6 || attributes[0] == 0 || attributes[0] == 29 || attributes[0] == 26 || attributes[0] == 28)))
                {
                    break;
                }
                attributes[13] = Game.tileAt(tileX, tileY);
                state = 2;
                if (attributes[3] == 0)
                {
                    // Shift binds looser than +, so the whole pixel sum is scaled. tileY 4 with a
                    // roll of 7 gives (80 + 7) << 8 = 22272.
                    posY = tileY * 20 + MathUtil.random(0, 20) << 8;
                    posY += attributes[12];
                }
                else if (attributes[4] == 0)
                {
                    posX = tileX * 20 + MathUtil.random(0, 20) << 8;
                }
                else if (attributes[3] != 0 && attributes[4] != 0)
                {
                    // place the actor on the slope at a random column of the tile
                    int centerX;
                    // attributes[3] is nonzero here because the first branch took zero, so the
                    // division is defined. With attributes[5] = 12800 (50 px), a column of 70,
                    // attributes[4] = 1 and attributes[3] = 2, offset = (70 - 50) * 1 / 2 = 10,
                    // placing posY 2560 below attributes[6].
                    int offset = ((centerX = tileX * 20 + MathUtil.random(0, 20)) - (attributes[5] >> 8)) * attributes[4] / attributes[3];
                    posX = centerX << 8;
                    posY = attributes[6] + (offset << 8);
                }
                return true;
            case 2:
                if (!Actor.isWalkableType(Game.tileAt(tileX, tileY)))
                {
                    return true;
                }
                break;
        }
        return false;
    }

    final boolean isSameSideAs(Actor other)
    {
        if (other == null)
        {
            return false;
        }
        // True when bit 0 of flags matches whether this actor lies right of the other. Null gives
        // false.
        int facingA = (flags & 1) != 0 ? 1 : 0;
        int facingB = posX - other.posX > 0 ? 1 : 0;
        // 5120 is 20 pixels, one tile: actors this close count as the same side whatever their
        // facing.
        if ((MathUtil.abs(posX - other.posX) < 5120 ? 1 : 0) != 0)
        {
            return true;
        }
        if (facingA != 0 && facingB != 0)
        {
            return true;
        }
        if (facingA == 0 && facingB == 0)
        {
            return true;
        }
        return false;
    }

    final boolean isLeftFacing()
    {
        if ((flags & 1) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Per-frame behaviour chosen by category and sub-kind. A return skips the shared removal check
     * at the end.
     */
    private void runStateMachine()
    {
        switch (attributes[0])
        {
            case 1:
                return;
            case 4:
            {
                int limit = 8;
                if (attributes[1] == 62)
                {
                    limit = 5;
                }
                switch (attributes[1])
                {
                    case 5:
                    case 9:
                    case 10:
                        setFrame(attributes[1], -1);
                        notifyNearby(5, 1, true);
                        if (!Game.rectIntersects(bounds, Game.colorTable))
                        {
                            markRemoved();
                        }
                        return;
                    case 16:
                    case 17:
                    case 32:
                    case 36:
                    case 62:
                        // The counter is drawn from 0 through limit, and the transition happens on
                        // the frame after it passes limit.
                        if (attributes[2] > limit)
                        {
                            if (attributes[1] == 62)
                            {
                                Game.queueSceneCueMode(posX, posY, -1, false, false, false, 1);
                                markRemoved();
                            }
                            else if (attributes[1] == 17)
                            {
                                attributes[1] = 19;
                                setFrame(19, 1);
                            }
                            else if (attributes[1] == 16)
                            {
                                attributes[1] = 18;
                                setFrame(18, 1);
                            }
                            else if (attributes[1] == 32)
                            {
                                attributes[1] = 33;
                                setFrame(33, 1);
                            }
                            else if (attributes[1] == 36)
                            {
                                attributes[1] = 37;
                                setFrame(37, 1);
                            }
                            return;
                        }
                        // follow the curve through the three stored points
                        MathUtil.bezier(Game.toScreenX(attributes[4]), Game.toScreenY(attributes[5]), Game.toScreenX(attributes[6]), Game.toScreenY(attributes[7]), Game.toScreenX(attributes[8]), Game.toScreenY(attributes[9]), attributes[2] * MathUtil.BEZIER_SCALE / limit);
                        screenX = MathUtil.resultX;
                        drawY = MathUtil.resultY;
                        saveScreenPos();
                        attributes[2]++;
                        if (attributes[1] == 17)
                        {
                            for (int idx = 0; idx < Game.bulletCount; idx++)
                            {
                                // Sub-kind 17 cuts its flight short on touching a live type-1
                                // actor whose attributes[9] is positive.
                                if (Game.entityPool[idx].type == 1 && Game.entityPool[idx].isAlive() && Game.entityPool[idx].attributes[9] > 0 && Game.rectIntersects(bounds, Game.entityPool[idx].bounds))
                                {
                                    attributes[1] = 19;
                                    setFrame(19, 1);
                                    return;
                                }
                            }
                        }
                        return;
                    case 18:
                    case 19:
                        if (animator.isFinished())
                        {
                            Game.queueSceneCueMode(posX, posY, -1, false, false, false, 0);
                            markRemoved();
                            Config.hintVisible = false;
                            setLeaderFlagsOff();
                            return;
                        }
                        // Pickup is offered only while the player has neither a target nor an
                        // owner.
                        if (Game.rectIntersects(Game.player.hitBox, bounds) && Game.player.target == null && Game.player.owner == null)
                        {
                            if (spawnLinked(45, Game.player.posX, Game.player.posY))
                            {
                                setLeaderFlagsOn();
                            }
                            if (Game.isKeyPressed(524288))
                            {
                                Game.player.setPlayerState(36);
                                markRemoved();
                                setLeaderFlagsOff();
                                return;
                            }
                        }
                        else
                        {
                            Config.hintVisible = false;
                        }
                        // While the player rides a type-23 owner, the item takes the velocity of
                        // whichever type-23 box contains it. A later type-23 in the list overrides
                        // the owner's.
                        if (Game.player.owner != null && Game.player.owner.type == 23)
                        {
                            Game.player.owner.updateBoundsFor(0);
                            if (Game.pointInRect(posX, posY, Game.player.owner.boundsBox))
                            {
                                velX = ((Actor) Game.player.owner).velX;
                                velY = Game.player.owner.velY;
                                integrateMotion();
                            }
                            for (int idx = 0; idx < Game.bulletCount; idx++)
                            {
                                if (Game.entityPool[idx].type == 23 && Game.entityPool[idx] != Game.player.owner)
                                {
                                    Game.entityPool[idx].updateBoundsFor(0);
                                    if (Game.pointInRect(posX, posY, Game.entityPool[idx].boundsBox))
                                    {
                                        velX = ((Actor) Game.entityPool[idx]).velX;
                                        velY = Game.entityPool[idx].velY;
                                    }
                                }
                            }
                            integrateMotion();
                            if (Game.rectIntersects(Game.player.hitBox, bounds))
                            {
                                Config.hintVisible = true;
                                if (spawnLinked(45, Game.player.posX, Game.player.posY))
                                {
                                    setLeaderFlagsOn();
                                }
                                if (Game.isKeyPressed(524288))
                                {
                                    Config.hintVisible = false;
                                    Game.player.setPlayerState(36);
                                    markRemoved();
                                    setLeaderFlagsOff();
                                    return;
                                }
                            }
                            else
                            {
                                Config.hintVisible = false;
                            }
                        }
                        for (int idx = 0; idx < Game.bulletCount; idx++)
                        {
                            if (Game.entityPool[idx].type == 15 && Game.entityPool[idx].attributes[0] == 11 && Game.entityPool[idx].attributes[2] == 2 && Game.rectIntersects(Game.entityPool[idx].bounds, bounds))
                            {
                                if (Game.entityPool[idx].attributes[2] == 9)
                                {
                                    Game.entityPool[idx].updateTileCache();
                                    if (Game.entityPool[idx].tileData[8] != 1)
                                    {
                                        Game.clearTile((Game.entityPool[idx].posX >> 8) / 20, (Game.entityPool[idx].posY >> 8) / 20);
                                    }
                                }
                                if (!Actor.isHarmless(Game.entityPool[idx]))
                                {
                                    Game.playShortSound(10);
                                }
                                Game.entityPool[idx].markRemoved();
                                Actor other;
                                if ((other = Game.spawnPuff(posX, posY, 44, 0)) != null)
                                {
                                    other.flags = Game.player.flags & 3;
                                }
                            }
                        }
                        return;
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                        // shift the trail history one slot back
                        for (int idx = 4; idx != 0; idx--)
                        {
                            // Five entries of three ints (age, x, y) sit at attributes[10..24].
                            // Entries 3..0 are copied into 4..1, each aged by one and capped at
                            // 22, freeing entry 0 for the current position below.
                            int off = idx * 3;
                            attributes[off + 10] = attributes[off + 10 - 3];
                            attributes[off + 10]++;
                            if (attributes[off + 10] >= 22)
                            {
                                attributes[off + 10] = 22;
                            }
                            attributes[off + 10 + 1] = attributes[off + 10 - 3 + 1];
                            attributes[off + 10 + 2] = attributes[off + 10 - 3 + 2];
                        }
                        // The flight ends once progress passes 20 or the actor touches the
                        // player's boundsBox.
                        if (attributes[2] <= 20 && !Game.rectIntersects(Game.player.boundsBox, bounds))
                        {
                            if (attributes[2] < 0)
                            {
                                integrateMotion();
                                // In this lead-in attributes[2] rises by two per frame, and
                                // velocity is cleared only when the first increment lands on 0.
                                // That happens from odd starts: -3 goes to -1, then 0 (cleared),
                                // then 1. From -4 it goes -2, then 0, and the curve starts with
                                // the velocity kept.
                                attributes[2]++;
                                if (attributes[2] == 0)
                                {
                                    velX = 0;
                                    velY = 0;
                                }
                                attributes[2]++;
                                return;
                            }
                            MathUtil.bezier(Game.toScreenX(attributes[4]), Game.toScreenY(attributes[5]), Game.toScreenX(attributes[6]), Game.toScreenY(attributes[7]), Game.toScreenX(attributes[8]), Game.toScreenY(attributes[9]), attributes[2] * MathUtil.BEZIER_SCALE / 20);
                            screenX = MathUtil.resultX;
                            drawY = MathUtil.resultY;
                            saveScreenPos();
                            attributes[10] = 20;
                            attributes[11] = posX;
                            attributes[12] = posY;
                            // velX and velY are reused here as a frame count and a step size. The
                            // step is 1 for three frames, then 2, 3 and 4, capped at 4. From zero
                            // velocities the drawn progress runs 0, 1, 2, 3, 5, 8, 12, 16, 20, and
                            // the actor is removed the frame after.
                            velX++;
                            if (velX > 3)
                            {
                                velY++;
                                if (velY >= 4)
                                {
                                    velY = 4;
                                }
                            }
                            if (velY <= 0)
                            {
                                velY = 1;
                            }
                            attributes[2] += velY;
                            // For the first half of the curve it faces along the first control
                            // segment. After that it faces from its current position toward the
                            // end point.
                            if (attributes[2] <= 10)
                            {
                                animator.startTrack(23 + angleToDirection(MathUtil.angle(attributes[6] - attributes[4], attributes[7] - attributes[5])), -1);
                                return;
                            }
                            animator.startTrack(23 + angleToDirection(MathUtil.angle(attributes[8] - posX, attributes[9] - posY)), -1);
                            return;
                        }
                        Game.queueSceneCueMode(posX, posY, -1, false, false, false, 1);
                        markRemoved();
                        return;
                    case 33:
                        if (animator.isFinished())
                        {
                            Game.spawnBlast(posX, posY, true, false);
                            for (int idx = 0; idx < Game.bulletCount; idx++)
                            {
                                Actor other;
                                if ((other = Game.entityPool[idx]).type == 1 && !Actor.isHarmless(other))
                                {
                                    Actor alias = other;
                                    other.delay = other.getCurrentAction();
                                    alias.timer = alias.state;
                                    // aiMode is static, so this affects every Actor, not only the
                                    // actor in this iteration.
                                    aiMode = 2;
                                    alias.setFrame(102, 1);
                                    alias.setAction(48);
                                }
                                markRemoved();
                            }
                        }
                        return;
                    case 37:
                        if (animator.isFinished())
                        {
                            Game.queueSceneCueMode(posX, posY, -1, false, true, false, 0);
                            markRemoved();
                        }
                        return;
                    case 39:
                        if (owner2Ref != null && owner2Ref.type == 17)
                        {
                            saveScreenPos();
                        }
                        break;
                    case 40:
                        if (owner2Ref != null)
                        {
                            integrateMotion();
                            applyGravity();
                            if (posY < owner2Ref.posY)
                            {
                                return;
                            }
                            posY = owner2Ref.posY;
                            Game.queueSceneCueMode(owner2Ref.posX, owner2Ref.posY, -1, false, false, false, 7);
                            // Writing -2 into the owner's counter puts its countdown back at -2,
                            // so the owner lingers at least four more frames after this piece
                            // lands.
                            owner2Ref.attributes[2] = -2;
                        }
                        markRemoved();
                        return;
                    case 46:
                        screenX = attributes[4];
                        saveScreenPos();
                        integrateMotion();
                        if (attributes[2] >= 0)
                        {
                            // Post-increment compares the old value, so from 0 the switch to 51
                            // comes on the ninth frame.
                            if (attributes[2]++ >= 8)
                            {
                                attributes[1] = 51;
                                setFrame(51, 1);
                            }
                        }
                        else
                        {
                            attributes[4] -= 8;
                        }
                        if (Game.rectIntersects(bounds, Game.player.hitBox))
                        {
                            Game.queueSceneCueMode(posX, posY, -1, false, true, false, 0);
                        }
                        else if (posX >= Game.colorTable[0] && posY <= Game.colorTable[3])
                        {
                            return;
                        }
                        markRemoved();
                        return;
                    case 48:
                        layer2 = 30;
                        integrateMotion();
                        if (Actor.isTileBlocked(posX, posY))
                        {
                            setFrame(49, 1);
                            attributes[1] = 49;
                            int angle = MathUtil.angle(Game.player.posX - posX, Game.player.posY - posY);
                            // The new speed is half the current vertical speed, and horizontal
                            // speed is ignored. The >> 8 rescales the cos and sin products.
                            int vx = (velY >> 1) * MathUtil.cos(angle);
                            int vy = (velY >> 1) * MathUtil.sin(angle);
                            velX = vx >> 8;
                            velY = vy >> 8;
                        }
                        return;
                    case 49:
                        layer2 = ((Actor) Game.player).layer2;
                        integrateMotion();
                        if (animator.isFinished())
                        {
                            setFrame(50, -1);
                            attributes[1] = 50;
                        }
                        return;
                    case 50:
                        layer2 = ((Actor) Game.player).layer2;
                        integrateMotion();
                        if (Game.rectIntersects(bounds, Game.player.hitBox))
                        {
                            Game.queueSceneCueMode(posX, posY, -1, false, true, false, 0);
                        }
                        else if (posX >= Game.colorTable[0] && posY <= Game.colorTable[3])
                        {
                            return;
                        }
                        markRemoved();
                        return;
                    case 51:
                        screenX = attributes[4];
                        attributes[4] -= 4;
                        saveScreenPos();
                        if (animator.isFinished())
                        {
                            attributes[2] = -1;
                            attributes[1] = 46;
                            setFrame(46, 1);
                            layer2 = ((Actor) Game.player).layer2;
                            // Returning to 46 with attributes[2] = -1 makes 46 drift left by 8 per
                            // frame instead of counting.
                            velY >>= 1;
                        }
                        return;
                    case 69:
                        notifyNearby(1, 1, true);
                        if (animator.isFinished())
                        {
                            markRemoved();
                        }
                        return;
                    default:
                        notifyNearby(70, 2, true);
                        break;
                }
                break;
            }
            case 5:
                switch (attributes[1])
                {
                    case 113:
                        // 30720 keeps it pinned 120 pixels right of the view's left edge.
                        posX = Game.colorTable[0] + 30720;
                        if (animator.isFinished())
                        {
                            markRemoved();
                        }
                        break;
                }
                break;
            case 6:
                if (!Game.rectIntersects(bounds, Game.colorTable))
                {
                    markRemoved();
                }
                break;
            case 7:
                switch (attributes[1])
                {
                    case 22:
                        setFrame(attributes[1], -1);
                        if (attributes[2] == 0)
                        {
                            attributes[2] = -1;
                            Actor other;
                            (other = Game.spawnPuff(posX, posY - 81920, 4, 40)).layer2 = layer2 - 1;
                            other.flags = 4;
                            other.velX = velX;
                            other.velY = 30 * 256;
                            other.owner2Ref = this;
                        }
                        else if (attributes[2] <= -6)
                        {
                            if (owner2Ref != null)
                            {
                                // Only sub-kind 22 reaches this branch, so the slot index is
                                // always 10 + 22 - 22 = 10.
                                owner2Ref.attributes[10 + attributes[1] - 22] = 0;
                            }
                            markRemoved();
                        }
                        if (attributes[2] > -6)
                        {
                            // The counter drops by one per frame once spawned: -1, -2 ... -6, and
                            // the frame it reads -6 or less the actor is removed.
                            attributes[2]--;
                        }
                        if (owner2Ref == null)
                        {
                            markRemoved();
                            return;
                        }
                        if (owner2Ref.type == 17 && !Game.rectIntersects(bounds, Game.colorTable))
                        {
                            owner2Ref.attributes[10 + attributes[1] - 22] = 0;
                            markRemoved();
                        }
                        return;
                }
                break;
            case 8:
                switch (attributes[1])
                {
                    case 6:
                        if (animator.isFinished())
                        {
                            markRemoved();
                        }
                        // markRemoved does not return, so the position still follows the player on
                        // the last frame.
                        posX = Game.player.posX;
                        posY = Game.player.posY;
                        break;
                }
                if (!Game.rectIntersects(bounds, Game.colorTable))
                {
                    markRemoved();
                }
                break;
            case 44:
                switch (attributes[1])
                {
                    case 0:
                    case 4:
                    case 8:
                        updateBoundsFor(0);
                        // A zero-width box skips the scan. The mask -17 clears only bit 16 of the
                        // object's flags.
                        if (boundsBox[0] != boundsBox[2])
                        {
                            for (int index = 0; index < Game.effectCount2; index++)
                            {
                                if (Game.enemyList[index].type == 4 && (Game.enemyList[index].getCurrentAction() == 5 || Game.enemyList[index].getCurrentAction() == 6))
                                {
                                    Game.enemyList[index].updateBoundsFor(0);
                                    if (Game.rectIntersects(boundsBox, Game.enemyList[index].boundsBox) && (Game.enemyList[index].flags & 16) != 0)
                                    {
                                        Game.enemyList[index].flags &= -17;
                                    }
                                }
                            }
                        }
                        if (Game.isCompactMode())
                        {
                            notifyNearby(70, 2, true);
                        }
                        else
                        {
                            notifyNearby(70, 2, true);
                        }
                        break;
                    case 1:
                        notifyNearby(70, 2, false);
                        break;
                    case 3:
                        notifyNearby(105, 2, true);
                        break;
                    case 5:
                        notifyNearby(100, 2, true);
                        if (animator.isFinished())
                        {
                            Game.spawnPuff(posX, posY, 4, 66);
                            markRemoved();
                        }
                        notifyNearby(105, 2, true);
                        break;
                    case 6:
                        if (animator.isFinished())
                        {
                            markRemoved();
                        }
                        break;
                    case 7:
                        notifyNearby(70, 2, true);
                        if (animator.isFinished())
                        {
                            markRemoved();
                        }
                        break;
                    case 9:
                        notifyNearby(70, 3, true);
                        if (animator.isFinished())
                        {
                            markRemoved();
                        }
                        break;
                }
                break;
            case 45:
                switch (attributes[1])
                {
                    case 0:
                        // velX is set after move, so the first frame moves with whatever velX held
                        // before.
                        integrateMotion();
                        velX = 2880 * 4;
                        // 440 * 64 = 28160, i.e. 110 pixels past the right edge of the view.
                        if (posX > Game.colorTable[2] + 440 * 64)
                        {
                            markRemoved();
                            // maxHeight is static, so this writes the value shared by every Actor,
                            // not a field of the player.
                            Game.player.maxHeight = 1;
                        }
                        break;
                    case 1:
                        if (animator == null || animator.isFinished())
                        {
                            markRemoved();
                            Game.player.maxHeight = 2;
                        }
                        break;
                }
                break;
            default:
                break;
        }
        // Branches that break, rather than return, end here. They are removed once their animation
        // ends or when no animator exists. Only 4/65 and 45/0 are exempt.
        if (animator == null || animator.isFinished())
        {
            if (attributes[0] == 4 && attributes[1] == 65)
            {
                return;
            }
            if (attributes[0] == 45 && attributes[1] == 0)
            {
                return;
            }
            markRemoved();
        }
    }

    /**
     * Decides whether the player is inside this zone and takes or releases the camera lock. Bits
     * 0-3 of attributes[1] pick the left, top, right and bottom edges.
     */
    private void updateCursorHover()
    {
        // In player state 17 the lock is left exactly as it was, held or not.
        if (Game.player.state == 17)
        {
            return;
        }
        // Later checks override earlier ones, so follow mode wins over state 34, focus, alt mode
        // and the compact test.
        boolean inside;
        if (Game.isCompactMode())
        {
            inside = Game.rectIntersects(Game.player.boundsBox, bounds);
        }
        else
        {
            inside = Game.rectIntersects(Game.player.boundsBox, bounds);
        }
        if (Game.isStatePaused())
        {
            inside = Game.rectIntersects(Game.player.bounds, bounds);
        }
        if (Config.followFocus)
        {
            inside = Game.rectIntersects(Game.currentDialog.bounds, bounds);
        }
        if (Game.player.state == 34)
        {
            inside = true;
        }
        if (Game.isFollowMode())
        {
            inside = Game.rectIntersects(Game.player.bounds, bounds);
        }
        // Category 1 takes the camera even when the player is outside, unless another lock with
        // camera priority holds it.
        if ((attributes[0] != 1 && !inside) || (Game.bossSprite != null && Game.bossSprite.hasCameraPriority() && Game.bossSprite != this))
        {
            // release the camera if this actor was holding it
            if (Game.bossSprite == this)
            {
                Game.bossSprite = null;
                Player.viewClamp[0] = 0;
                Player.viewClamp[1] = 0;
                Player.viewClamp[2] = Game.mapSize[2];
                Player.viewClamp[3] = Game.mapSize[3];
                return;
            }
        }
        else
        {
            // Each frame the clamp is reset to the whole level before the selected edges narrow it
            // again.
            Game.bossSprite = this;
            Player.viewClamp[0] = 0;
            Player.viewClamp[1] = 0;
            Player.viewClamp[2] = Game.mapSize[2];
            Player.viewClamp[3] = Game.mapSize[3];
            // the low four bits select which edges of the bounds limit scrolling
            if ((attributes[1] & 0x1) != 0)
            {
                Game.layerValues[0] = bounds[0] >> 8;
                if (attributes[0] == 1)
                {
                    Player.viewClamp[0] = Game.layerValues[0];
                    Player.viewClamp[0] = Game.clamp(Player.viewClamp[0], Game.mapSize[7], Game.mapSize[8]);
                }
            }
            if ((attributes[1] & 0x2) != 0)
            {
                Game.layerValues[1] = bounds[1] >> 8;
                if (attributes[0] == 1)
                {
                    Player.viewClamp[1] = Game.layerValues[1];
                    Player.viewClamp[1] = (Player.viewClamp[1] = Game.clamp(Player.viewClamp[1], Game.mapSize[9], Game.mapSize[10]));
                }
            }
            if ((attributes[1] & 0x4) != 0)
            {
                // The right limit is offset by 240 pixels: bounds[2] = 256000 gives 1000 - 240 =
                // 760.
                Game.layerValues[2] = (bounds[2] >> 8) - 240;
                if (attributes[0] == 1)
                {
                    Player.viewClamp[2] = bounds[2] >> 8;
                    Player.viewClamp[2] = Game.clamp(Player.viewClamp[2], Game.mapSize[7], Game.mapSize[2]);
                }
            }
            if ((attributes[1] & 0x8) != 0)
            {
                // The bottom limit is offset by 320 pixels the same way.
                Game.layerValues[3] = (bounds[3] >> 8) - 320;
                if (attributes[0] == 1)
                {
                    Player.viewClamp[3] = bounds[3] >> 8;
                    Player.viewClamp[3] = Game.clamp(Player.viewClamp[3], Game.mapSize[9], Game.mapSize[3]);
                }
            }
        }
    }

    /**
     * Clamps one view edge at this actor's position while the player is on the matching side.
     */
    private void updateHoverHighlight()
    {
        // Only one actor holds Game.bossSprite. It is taken while this actor is on screen and the lock is
        // free or already its own.
        if (Game.rectIntersects(bounds, Game.colorTable) && (Game.bossSprite == null || Game.bossSprite == this))
        {
            Game.bossSprite = this;
            Player.viewClamp[0] = 0;
            Player.viewClamp[1] = 0;
            Player.viewClamp[2] = Game.mapSize[2];
            Player.viewClamp[3] = Game.mapSize[3];
            if ((attributes[0] == 0 || attributes[0] == 2) && Game.player.posX >= posX)
            {
                // Kinds 2 and 3 clamp the view without moving a scroll limit, so release has no
                // limit to zero for them.
                if (attributes[0] != 2)
                {
                    Game.layerValues[0] = posX >> 8;
                }
                Player.viewClamp[0] = posX >> 8;
                Player.viewClamp[0] = Game.clamp(Player.viewClamp[0], Game.mapSize[7], Game.mapSize[8]);
            }
            else if ((attributes[0] == 1 || attributes[0] == 3) && Game.player.posX <= posX)
            {
                if (attributes[0] != 3)
                {
                    Game.layerValues[2] = (posX >> 8) - 240;
                }
                Player.viewClamp[2] = posX >> 8;
                Player.viewClamp[2] = Game.clamp(Player.viewClamp[2], Game.mapSize[7], Game.mapSize[2]);
            }
            else if (attributes[0] == 4 && Game.player.posY >= posY)
            {
                Player.viewClamp[1] = posY >> 8;
                Player.viewClamp[1] = Game.clamp(Player.viewClamp[1], Game.mapSize[9], Game.mapSize[10]);
            }
            else if (attributes[0] == 5 && Game.player.posY <= posY)
            {
                Player.viewClamp[3] = posY >> 8;
                Player.viewClamp[3] = Game.clamp(Player.viewClamp[3], Game.mapSize[9], Game.mapSize[3]);
            }
        }
        else if (Game.bossSprite == this)
        {
            // Leaving the view releases the lock, restores the full-level clamp and zeroes the
            // scroll limit this kind had set.
            Game.bossSprite = null;
            Player.viewClamp[0] = 0;
            Player.viewClamp[1] = 0;
            Player.viewClamp[2] = Game.mapSize[2];
            Player.viewClamp[3] = Game.mapSize[3];
            if (attributes[0] == 0)
            {
                Game.layerValues[0] = 0;
            }
            else if (attributes[0] == 1)
            {
                Game.layerValues[2] = 0;
            }
            else if (attributes[0] == 4)
            {
                Game.layerValues[1] = 0;
            }
            else if (attributes[0] == 5)
            {
                Game.layerValues[3] = 0;
            }
        }
    }

	// Lets the player interact with this trigger, depending on its type in attributes[0]
	private void handleAction() {
		if (!Game.player.isSpecialAnim()) {
			switch (attributes[0]) {
				case 1: {
					if (Game.player.state == 22 || Game.player.isDucking()) {
						if (Game.rectIntersects(bounds, Game.player.boundsBox)) {
							if (Game.player.isDucking())
								Game.setJumpTimer(1);
							Game.player.velX = 0;
							Game.player.velY = 0;
							Game.player.state = 24;
							int width = bounds[2] - bounds[0];
							int height = bounds[3] - bounds[1];
							if (attributes[3] == 1)
								height = bounds[1] - bounds[3];
							// Sizes are shifted right by 8 before scaling, so only whole units
							// reach the slope ratio.
							int scaledWidth = MathUtil.toFixed(width >> 8);
							int scaledHeight = MathUtil.toFixed(height >> 8);
							// place the player on the slope at the edge of its box
							if (attributes[3] == 1) {
								Game.player.setFrame(73, 1);
								// Moves the player along the box in proportion to how far its left
								// edge is into it: halfway across gives bounds[1] plus half of
								// scaledHeight.
								Game.player.posY = (bounds[1]
										+ (((Game.player.boundsBox[0] - bounds[0]) * scaledHeight) / scaledWidth));
								Game.player.posX = Game.player.boundsBox[0];
								// Leaves the switch here so the right-edge placement below is
								// skipped.
								break;
							}
							Game.player.setFrame(70, 1);
							Game.player.posY = (bounds[1]
									+ (((Game.player.boundsBox[2] - bounds[0]) * scaledHeight) / scaledWidth));
							Game.player.posX = Game.player.boundsBox[2];
						}
					}
					break;
				}
				case 3:
				case 0: {
					if ((Game.player.state == 2) || (Game.player.state == 1)) {
						if (Game.pointInRect(Game.player.posX, Game.player.posY,
								bounds)) {
							// the player has to face the direction this trigger expects
							boolean facing = false;
							// Directions 1 and 3 need the player facing left; 0 and 2 need it
							// facing right.
							if (((attributes[3] == 1) || (attributes[3] == 3))
									&& Game.player.isLeftFacing())
								facing = true;
							if (((attributes[3] == 0) || (attributes[3] == 2))
									&& !Game.player.isLeftFacing())
								facing = true;
							if (facing) {
								if (attributes[0] == 0) {
									Game.player.velX = 0;
									Game.player.velY = 0;
									Game.player.state = 21;
									Game.player.setFrame(64, 1);
									if (attributes[3] == 1)
										bonusCounter = 2;
									else if (attributes[3] == 0)
										bonusCounter = 4;
									else if ((attributes[3] == 2)
											|| (attributes[3] == 3)) {
										bonusCounter = 1;
										// Centres the player, for example edges 100 and 300 give
										// 200.
										Game.player.posX = ((bounds[0]
												+ bounds[2]) >> 1);
									}
								} else if (attributes[0] == 3) {
									Game.player.velX = 0;
									Game.player.velY = 0;
									if (Game.player.isLeftFacing())
										Game.player.posX = bounds[0];
									else
										Game.player.posX = bounds[2];
									Game.player.state = 28;
									Game.player.setFrame(71, 1);
								}
							}
						}
					}
					break;
				}
				case 4: {
					if ((Game.player.state == 2) && (Game.player.owner == null)
							&& Game.isKeyHeld(1028)
							&& Game.player.posY > bounds[3]) {
						if (Game.rectIntersects(bounds, Game.player.bounds)) {
							Game.player.velX = 0;
							Game.player.velY = 0;
							// Setting owner stops this case from firing again, because it requires
							// owner to be null.
							Game.player.owner = this;
							Game.player.posX = ((bounds[0] + bounds[2]) >> 1);
							Game.player.setPlayerState(37);
							Game.player.layer2 = 21;
						}
					}
					break;
				}
				case 2:
				default:
					break;
			}
		}
	}

	private boolean canMove() {
		// Bit 0x100 of flags blocks movement.
		if ((flags & 0x100) != 0)
			return false;
		return true;
	}

    /**
     * Per-frame update that switches first on attributes[0], the actor kind, and then on
     * attributes[2], the sub-state. A transition must write attributes[2] as well as calling
     * setFrame, because only attributes[2] decides which case runs on the next frame. A few
     * cases call setFrame or animator.startTrack without writing attributes[2]; they stay in the
     * same case and re-run that call on later frames.
     */
    private void updateState2() {
        switch (attributes[0]) {
            case 0: {
                handleAction();
                return;
            }
            case 11: {
                switch (attributes[2]) {
                    case 2:
                    case 9: {
                        if (Game.heldActor != null) {
                            Game.heldActor.updateBoundsFor(1);
                            if (Game.rectIntersects(Game.heldActor.hitBox, bounds)) {
                                // The method returns after removal, so a held-actor hit skips the
                                // projectile loop.
                                markRemoved();
                                Actor spawned;
                                // spawn can return null, so the effect is set up only when an
                                // actor was created. Only the lowest two bits of the player's
                                // flags are copied to it.
                                if ((spawned = Game.spawnPuff(posX, posY, 44, 0)) != null) {
                                    spawned.flags = (Game.player.flags & 3);
                                    Game.playSound(300);
                                    Game.setShake(3, 3, 8);
                                }
                                return;
                            }
                        }
                        for (int i = 0; i < Game.mapScrollX; ++i) {
                            // A hit counts in three ways. A direct hit needs canMove and a
                            // projectile kind other than 2. A swept hit needs a ranged kind
                            // (isRangedType). Kind 2 instead tests its point (attributes[15],
                            // attributes[16]) against bounds. The kind 1, 8 and 5 exclusions sit
                            // outside the inner parentheses, so they apply to all three ways.
                            if (Game.activeSprites[i] != null && Game.activeSprites[i].attributes[0] != 1 && Game.activeSprites[i].attributes[0] != 8 && Game.activeSprites[i].attributes[0] != 5 && (Game.entityHitsRect(Game.activeSprites[i], bounds) && canMove() && Game.activeSprites[i].attributes[0] != 2 || isRangedType(Game.activeSprites[i].attributes[0]) && Game.entityHitsArea(Game.activeSprites[i], bounds) || Game.pointInRect(Game.activeSprites[i].attributes[15], Game.activeSprites[i].attributes[16], bounds) && canMove() && Game.activeSprites[i].attributes[0] == 2)) {
                                if (attributes[2] == 9) {
                                    getCenterTile();
                                    // Positions carry 8 fraction bits and tiles are 20 units wide.
                                    // For example, posX 25600 >> 8 = 100, and 100 / 20 = tile 5. A
                                    // tile whose tileData[8] is 1 is left unbroken.
                                    if (tileData[8] != 1) Game.clearTile((posX >> 8) / 20, (posY >> 8) / 20);
                                }
                                if (!isHarmless(this)) Game.addScore(10);
                                markRemoved();
                                Actor spawned;
                                if ((spawned = Game.spawnPuff(posX, posY, 44, 0)) != null) {
                                    spawned.flags = (Game.player.flags & 3);
                                    Game.playSound(300);
                                }
                                // There is no break, so every projectile matching this frame is
                                // marked with state 2.
                                Game.activeSprites[i].state = 2;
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
                        if (Game.rectIntersects(Game.player.hitBox, bounds)) setFrame(14, 1);
                        if (animator.isFinished()) markRemoved();
                        break;
                    }
                    case 1: {
                        if (Game.rectIntersects(Game.player.hitBox, bounds)) setFrame(15, 1);
                        if (animator.isFinished()) markRemoved();
                        break;
                    }
                    case 5: {
                        if (Game.rectIntersects(Game.player.hitBox, bounds)) setFrame(9, 1);
                        if (animator.isFinished()) markRemoved();
                        break;
                    }
                    case 6: {
                        if (Game.rectIntersects(Game.player.hitBox, bounds)) setFrame(8, 1);
                        if (animator.isFinished()) markRemoved();
                        break;
                    }
                    case 7:
                    case 8:
                    case 9:
                    case 10: {
                        if (animator.isFinished()) markRemoved();
                        break;
                    }
                    case 16:
                    case 18:
                    case 37:
                    case 38: {
                        updateBoundsFor(0);
                        if (Game.rectIntersects(Game.player.hitBox, boundsBox)) {
                            // attributes[7] is a latch. It is set to 1 when contact starts the
                            // touch animation, so the animation starts only once per contact. It
                            // is cleared only when the idle animation finishes while the player is
                            // not overlapping.
                            if (attributes[7] == 0) {
                                // The pairs are idle 16 to touch 23, 37 to 39, 38 to 40, and 18 to
                                // 24 as the fallback.
                                if (attributes[2] == 16) {
                                    setFrame(23, 1);
                                    attributes[2] = 23;
                                } else if (attributes[2] == 37) {
                                    setFrame(39, 1);
                                    attributes[2] = 39;
                                } else if (attributes[2] == 38) {
                                    setFrame(40, 1);
                                    attributes[2] = 40;
                                } else {
                                    setFrame(24, 1);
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
                                setFrame(16, 1);
                                attributes[2] = 16;
                            } else if (attributes[2] == 39 || attributes[2] == 37) {
                                setFrame(37, 1);
                                attributes[2] = 37;
                            } else if (attributes[2] == 40 || attributes[2] == 38) {
                                setFrame(38, 1);
                                attributes[2] = 38;
                            } else {
                                setFrame(18, 1);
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
                                setFrame(16, 1);
                                attributes[2] = 16;
                            } else if (attributes[2] == 39) {
                                setFrame(37, 1);
                                attributes[2] = 37;
                            } else if (attributes[2] == 40) {
                                setFrame(38, 1);
                                attributes[2] = 38;
                            } else {
                                setFrame(18, 1);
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
                        updateBoundsFor(0);
                        for (int i = 0; i < Game.mapScrollX; ++i) {
                            if (Game.activeSprites[i] != null && Game.activeSprites[i].attributes[0] == 15 && Game.rectIntersects(Game.activeSprites[i].bounds, boundsBox)) {
                                setFrame(28, 1);
                                attributes[2] = 28;
                                // This return leaves the whole method, so any remaining
                                // projectiles are not checked this frame.
                                if (attributes[5] <= 0) {
                                    return;
                                }
                                Actor other;
                                if ((other = Game.findEntityAt(attributes[5])) != null) {
                                    Actor rider;
                                    if (other.type == 15 && other.attributes[2] == 26 && (rider = Game.findEntityAt(other.attributes[5])) != null && rider.type == 1) {
                                        rider.attributes[47] = 1;
                                        // aggressive is static, so clearing it affects every
                                        // actor.
                                        if (aggressive) aggressive = false;
                                        rider.updateAi2();
                                    }
                                    other.markRemoved();
                                }
                            }
                        }
                        break;
                    }
                    case 28: {
                        // attributes[2] stays 28, so this call repeats on every later frame in
                        // which the animator reports finished.
                        if (animator.isFinished()) setFrame(27, -1);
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
                        for (int j = 0; j < Game.bulletCount; ++j) {
                            if (Game.entityPool[j].type == 1) {
                                if (Game.rectIntersects(bounds, Game.entityPool[j].bounds)) {
                                    Game.entityPool[j].attributes[54] = 1;
                                } else {
                                    Game.entityPool[j].attributes[54] = 0;
                                }
                            }
                        }
                        // Touching the wider boundsBox is enough to set inShade. Linking and
                        // setShade need the tighter bounds. This code only ever sets inShade to
                        // true.
                        if (Game.rectIntersects(bounds, Game.player.boundsBox)) Config.inShade = true;
                        if (Game.rectIntersects(bounds, Game.player.bounds)) {
                            ((Actor) Game.player).linkedActor = this;
                            // bounds is {x0, y0, x1, y1}, and Player.enqueue takes x, y, width and
                            // height. For bounds {1000, 2000, 1500, 2600} it receives width 500
                            // and height 600.
                            Player.enqueue(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                        }
                        break;
                    }
                    case 3:
                    case 8: {
                        for (int j = 0; j < Game.bulletCount; ++j) {
                            if (Game.entityPool[j].type == 1) {
                                if (Game.rectIntersects(bounds, Game.entityPool[j].bounds)) {
                                    Game.entityPool[j].attributes[54] = 1;
                                } else {
                                    Game.entityPool[j].attributes[54] = 0;
                                }
                            }
                        }
                        if (Game.rectIntersects(bounds, Game.player.boundsBox)) Config.inShade = true;
                        if (Game.rectIntersects(bounds, Game.player.bounds)) {
                            ((Actor) Game.player).linkedActor = this;
                            Player.enqueue(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                        }
                        if (animator.isFinished()) {
                            // This advances 3 to 4 and 8 to 9, which relies on each final shade
                            // sub-state numbering one past its transition sub-state.
                            setFrame(attributes[2] + 1, -1);
                            attributes[2] = attributes[2] + 1;
                        }
                        return;
                    }
                    case 4:
                    case 9: {
                        if (Game.rectIntersects(bounds, Game.player.boundsBox)) Config.inShade = true;
                        if (Game.rectIntersects(bounds, Game.player.bounds)) {
                            ((Actor) Game.player).linkedActor = this;
                            Player.enqueue(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                        }
                        return;
                    }
                    case 10:
                    case 13:
                    case 22: {
                        if (Game.player.state == 34 && spawnLinked(71, posX, posY)) {
                            setLeaderFlagsOn();
                            return;
                        }
                        setLeaderFlagsOff();
                        return;
                    }
                    case 11: {
                        // Animation 12 starts once the current animation ends. While 12 is the
                        // current action, the play call is repeated every frame.
                        if (!animator.isFinished() && animator.getTrack() != 12) {
                            return;
                        }
                        animator.startTrack(12, -1);
                        return;
                    }
                    case 14: {
                        if (animator.isFinished()) animator.startTrack(15, 1);
                        return;
                    }
                    case 16: {
                        // lastStatus == -1 means no action is queued, so the current sub-action
                        // is restarted once. Sub-action 16 then moves on to 17.
                        if (lastStatus == -1) setFrame(getCurrentAction(), 1);
                        if (getCurrentAction() == 16) setFrame(17, 1);
                        if (animator.isFinished()) {
                            // Sub-state 18 is one of the resting cases below, so this hand-off
                            // happens once. The linked actor loses flag bits 0x10 and 0x20. If it
                            // is type 1 and its attributes[19] is 34, it turns toward the player.
                            // Setting aiMode to 2 is static and shared.
                            animator.startTrack(18, 1);
                            attributes[2] = 18;
                            if (attributes[5] > 0) {
                                Actor other;
                                if ((other = Game.findEntityAt(attributes[5])) != null) {
                                    other.flags &= ~0x20;
                                    other.flags &= ~0x10;
                                    if (other.type == 1) {
                                        if (other.attributes[19] == 34) {
                                            other.faceToward(Game.player.posX, Game.player.posY);
                                            other.setFrame(3, 1);
                                        }
                                        aiMode = 2;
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
                        if (lastStatus == -1) setFrame(getCurrentAction(), 1);
                        if (getCurrentAction() == 19) setFrame(20, 1);
                        if (animator.isFinished()) {
                            animator.startTrack(21, 1);
                            attributes[2] = 21;
                            if (attributes[5] > 0) {
                                Actor other;
                                if ((other = Game.findEntityAt(attributes[5])) != null) {
                                    other.flags &= ~0x20;
                                    other.flags &= ~0x10;
                                    if (other.type == 1) {
                                        if (other.attributes[19] == 34) {
                                            other.faceToward(Game.player.posX, Game.player.posY);
                                            other.setFrame(3, 1);
                                        }
                                        aiMode = 2;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    case 23: {
                        if (animator.isFinished()) animator.startTrack(24, -1);
                        return;
                    }
                    case 25: {
                        if (lastStatus == -1) setFrame(getCurrentAction(), 1);
                        if (animator.isFinished()) {
                            animator.startTrack(26, 1);
                            attributes[2] = 26;
                            if (attributes[5] > 0) {
                                Actor other;
                                if ((other = Game.findEntityAt(attributes[5])) != null) {
                                    other.flags &= ~0x20;
                                    other.flags &= ~0x10;
                                    if (other.type == 1) {
                                        if (other.attributes[19] == 34) {
                                            other.faceToward(Game.player.posX, Game.player.posY);
                                            other.setFrame(3, 1);
                                        }
                                        aiMode = 2;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    case 37: {
                        if (lastStatus == -1) setFrame(getCurrentAction(), 1);
                        if (animator.isFinished()) {
                            animator.startTrack(38, 1);
                            attributes[2] = 38;
                        }
                        return;
                    }
                    case 39: {
                        if (lastStatus == -1) setFrame(getCurrentAction(), 1);
                        if (animator.isFinished()) {
                            animator.startTrack(40, 1);
                            attributes[2] = 40;
                        }
                        return;
                    }
                    case 41: {
                        if (lastStatus == -1) setFrame(getCurrentAction(), 1);
                        if (animator.isFinished()) {
                            animator.startTrack(42, 1);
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
                for (int i = 0; i < Game.bulletCount; ++i) {
                    if (Game.entityPool[i].type == 7 && Game.entityPool[i].attributes[0] == 44 && Game.rectIntersects(Game.entityPool[i].bounds, bounds)) {
                        if (attributes[2] == 1) {
                            setFrame(3, 1);
                            attributes[2] = 3;
                            return;
                        }
                        if (attributes[2] == 6) {
                            setFrame(8, 1);
                            attributes[2] = 8;
                            return;
                        }
                        if (attributes[2] == 0) {
                            setFrame(2, -1);
                            attributes[2] = 2;
                            return;
                        }
                        if (attributes[2] == 5) {
                            setFrame(7, -1);
                            attributes[2] = 7;
                            return;
                        }
                    }
                }
                // Unlike kind 11, this test excludes no projectile kinds and does not require
                // canMove.
                for (int i = 0; i < Game.mapScrollX; ++i) {
                    if (Game.activeSprites[i] != null && (Game.entityHitsRect(Game.activeSprites[i], bounds) || isRangedType(Game.activeSprites[i].attributes[0]) && Game.entityHitsArea(Game.activeSprites[i], bounds) || Game.pointInRect(Game.activeSprites[i].attributes[15], Game.activeSprites[i].attributes[16], bounds))) {
                        if (attributes[2] == 1) {
                            setFrame(3, 1);
                            attributes[2] = 3;
                            return;
                        }
                        if (attributes[2] == 6) {
                            setFrame(8, 1);
                            attributes[2] = 8;
                            return;
                        }
                        if (attributes[2] == 0) {
                            setFrame(2, -1);
                            attributes[2] = 2;
                            return;
                        }
                        if (attributes[2] == 5) {
                            setFrame(7, -1);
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
                        Game.player.updateBoundsFor(0);
                        for (int i = 0; i < Game.mapScrollX; ++i) {
                            // Because the chain ends in attributes[0] == 20, only kind 20 passes,
                            // and the != tests before it add nothing. The projectile's position
                            // must lie inside both the player's boundsBox and this actor's bounds.
                            if (Game.activeSprites[i] != null && Game.activeSprites[i].attributes[0] != 1 && Game.activeSprites[i].attributes[0] != 8 && Game.activeSprites[i].attributes[0] != 10 && Game.activeSprites[i].attributes[0] != 5 && Game.activeSprites[i].attributes[0] != 14 && Game.activeSprites[i].attributes[0] != 18 && Game.activeSprites[i].attributes[0] == 20 && Game.pointInRect(Game.activeSprites[i].posX, Game.activeSprites[i].posY, Game.player.boundsBox) && Game.pointInRect(Game.activeSprites[i].posX, Game.activeSprites[i].posY, bounds)) {
                                // The player's reaction is started only when canReact allows it
                                // and action 2 is not already current, so repeated hits do not
                                // restart it.
                                if (Game.canReact() && Game.player.getCurrentAction() != 2) Game.player.setFrame(2, 1);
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
                                        if ((spawned = Game.spawnPuff(posX, posY, 44, 4)) != null) {
                                            spawned.flags = (Game.player.flags & 3);
                                            Game.playSound(300);
                                        }
                                    } else if (attributes[1] == 33) {
                                        attributes[2] = 34;
                                    } else if (attributes[1] == 17) {
                                        if (attributes[9] < attributes[10] / 3) {
                                            attributes[2] = 20;
                                        } else if (attributes[9] < (attributes[10] << 1) / 3) {
                                            attributes[2] = 18;
                                            getCenterTile();
                                            // A tile value of 1 is reset to 0 in this actor's
                                            // tileData, and every overlapping prop of type 14 is
                                            // moved to state 15.
                                            if (tileData[8] == 1) tileData[8] = 0;
                                            for (int n = 0; n < Game.bulletCount; ++n) {
                                                if (Game.entityPool[n].type == 14 && Game.rectIntersects(bounds, Game.entityPool[n].bounds)) {
                                                    Game.entityPool[n].state = 15;
                                                }
                                            }
                                        }
                                    } else if (attributes[1] == 22) {
                                        if (attributes[9] < attributes[10] / 3) {
                                            attributes[2] = 26;
                                        } else if (attributes[9] < (attributes[10] << 1) / 3) {
                                            attributes[2] = 24;
                                            getCenterTile();
                                            if (tileData[8] == 1) tileData[8] = 0;
                                            for (int n = 0; n < Game.bulletCount; ++n) {
                                                if (Game.entityPool[n].type == 14 && Game.rectIntersects(bounds, Game.entityPool[n].bounds)) {
                                                    Game.entityPool[n].state = 15;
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
                                setFrame(attributes[2], 1);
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
                            setFrame(attributes[2], -1);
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
                        // boundsBox from the last updateBoundsFor call.
                        for (int i = 0; i < Game.mapScrollX; ++i) {
                            if (Game.activeSprites[i] != null && Game.activeSprites[i].attributes[0] != 1 && Game.activeSprites[i].attributes[0] != 8 && Game.activeSprites[i].attributes[0] != 10 && Game.activeSprites[i].attributes[0] != 5 && Game.activeSprites[i].attributes[0] != 14 && Game.activeSprites[i].attributes[0] != 18 && Game.activeSprites[i].attributes[0] == 20 && Game.pointInRect(Game.activeSprites[i].posX, Game.activeSprites[i].posY, Game.player.boundsBox) && Game.pointInRect(Game.activeSprites[i].posX, Game.activeSprites[i].posY, bounds)) {
                                if (Game.canReact() && Game.player.getCurrentAction() != 2) Game.player.setFrame(2, 1);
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
                            setFrame(attributes[2], 1);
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
                                ++Game.counters[4];
                            } else if (attributes[2] == 7) {
                                attributes[2] = 9;
                                ++Game.counters[4];
                            } else if (attributes[2] == 20) {
                                attributes[2] = 21;
                            } else if (attributes[2] == 26) {
                                attributes[2] = 27;
                            } else if (attributes[2] == 31) {
                                attributes[2] = 32;
                            }
                            setFrame(attributes[2], -1);
                        }
                        // marked is set on every frame spent in these sub-states, and nothing in
                        // this method sets it back to false.
                        marked = true;
                        break;
                    }
                }
                return;
            }
            case 30: {
                switch (attributes[2]) {
                    case 0: {
                        updateBoundsFor(0);
                        // A box whose x0 equals x1 has zero width and is treated as absent, so it
                        // cannot trigger contact.
                        if (boundsBox[0] != boundsBox[2] && Game.rectIntersects(boundsBox, Game.player.hitBox)) {
                            setFrame(3, 1);
                            attributes[2] = 3;
                        }
                        // Adding the scroll delta keeps this actor moving in step with the view.
                        if (Game.scrollDx != 0) posX += Game.scrollDx;
                        if (Game.scrollDy != 0) posY += Game.scrollDy;
                        for (int i = 0; i < Game.bulletCount; ++i) {
                            if (Game.entityPool[i].type == 21) {
                                Game.entityPool[i].updateBoundsFor(0);
                                if (Game.rectIntersects(Game.entityPool[i].boundsBox, boundsBox)) {
                                    setFrame(3, 1);
                                    attributes[2] = 3;
                                }
                            }
                        }
                        for (int i = 0; i < Game.mapScrollX; ++i) {
                            if (Game.activeSprites[i] != null && (Game.activeSprites[i].attributes[0] == 16 || Game.activeSprites[i].attributes[0] == 17)) {
                                Game.activeSprites[i].updateBoundsFor(3);
                                if (Game.rectIntersects(Game.activeSprites[i].bounds, boundsBox)) {
                                    // There is no break after markRemoved, so further kind 16 or 17
                                    // projectiles can repeat the burst and spawn in the same
                                    // frame. Only kind 16 adds to stats[8].
                                    Game.queueSceneCueMode(posX, posY, -1, false, false, false, 8);
                                    Game.spawnPuff(posX, posY, 31, 14);
                                    if (Game.activeSprites[i].attributes[0] == 16) ++Game.counters[8];
                                    markRemoved();
                                }
                            }
                        }
                        return;
                    }
                    case 1: {
                        updateBoundsFor(0);
                        // fixed-point world position (8 fraction bits) to 20-unit tile coordinates
                        final int tileX = (boundsBox[0] + boundsBox[2] >> 1 >> 8) / 20;
                        final int tileY = (boundsBox[1] >> 8) / 20;
                        // tileData is allocated lazily with 25 slots. Only slot 8 is written here.
                        if (tileData == null) tileData = new int[25];
                        tileData[8] = Game.tileAt(tileX, tileY);
                        if (boundsBox[0] != boundsBox[2] && Game.rectIntersects(boundsBox, Game.player.hitBox)) {
                            setFrame(3, 1);
                            attributes[2] = 3;
                        }
                        for (int i = 0; i < Game.bulletCount; ++i) {
                            if (Game.entityPool[i].type == 21) {
                                Game.entityPool[i].updateBoundsFor(0);
                                if (Game.rectIntersects(Game.entityPool[i].boundsBox, boundsBox)) {
                                    setFrame(3, 1);
                                    attributes[2] = 3;
                                }
                            }
                        }
                        for (int i = 0; i < Game.mapScrollX; ++i) {
                            if (Game.activeSprites[i] != null && (Game.activeSprites[i].attributes[0] == 16 || Game.activeSprites[i].attributes[0] == 17)) {
                                Game.activeSprites[i].updateBoundsFor(3);
                                if (Game.rectIntersects(Game.activeSprites[i].bounds, boundsBox)) {
                                    Game.queueSceneCueMode(posX, posY, -1, false, false, false, 8);
                                    Game.spawnPuff(posX, posY, 31, 14);
                                    if (Game.activeSprites[i].attributes[0] == 16) ++Game.counters[8];
                                    markRemoved();
                                }
                            }
                        }
                        // Any tile value other than 1 pushes the actor downward at 512 per frame.
                        // Upward speed is capped at -1024.
                        if (tileData[8] != 1) velY = 512;
                        if (velY < -1024) velY = -1024;
                        integrateMotion();
                        return;
                    }
                    case 2: {
                        updateBoundsFor(0);
                        final int tileX = (boundsBox[0] + boundsBox[2] >> 1 >> 8) / 20;
                        final int tileY = (boundsBox[1] >> 8) / 20;
                        if (tileData == null) tileData = new int[25];
                        tileData[8] = Game.tileAt(tileX, tileY);
                        if (boundsBox[0] != boundsBox[2] && Game.rectIntersects(boundsBox, Game.player.hitBox)) {
                            setFrame(3, 1);
                            attributes[2] = 3;
                        }
                        for (int j = 0; j < Game.bulletCount; ++j) {
                            if (Game.entityPool[j].type == 21) {
                                Game.entityPool[j].updateBoundsFor(0);
                                if (Game.rectIntersects(Game.entityPool[j].boundsBox, boundsBox)) {
                                    setFrame(3, 1);
                                    attributes[2] = 3;
                                }
                            }
                        }
                        for (int j = 0; j < Game.mapScrollX; ++j) {
                            if (Game.activeSprites[j] != null && (Game.activeSprites[j].attributes[0] == 16 || Game.activeSprites[j].attributes[0] == 17)) {
                                Game.activeSprites[j].updateBoundsFor(3);
                                if (Game.rectIntersects(Game.activeSprites[j].bounds, boundsBox)) {
                                    Game.queueSceneCueMode(posX, posY, -1, false, false, false, 8);
                                    Game.spawnPuff(posX, posY, 31, 14);
                                    if (Game.activeSprites[j].attributes[0] == 16) ++Game.counters[8];
                                    markRemoved();
                                }
                            }
                        }
                        // This is the mirror of sub-state 1: it rises at -512, unless
                        // attributes[11] is 1, in which case it bursts instead. Downward speed is
                        // capped at 1024.
                        if (tileData[8] != 1) {
                            if (attributes[11] == 1) {
                                setFrame(3, 1);
                                attributes[2] = 3;
                            } else {
                                velY = -512;
                            }
                        }
                        if (velY > 1024) velY = 1024;
                        integrateMotion();
                        return;
                    }
                    case 3: {
                        if (animator.isFinished()) {
                            Game.queueSceneCueMode(posX, posY, -1, false, false, false, 8);
                            Game.spawnPuff(posX, posY, 31, 14);
                            markRemoved();
                            break;
                        }
                        break;
                    }
                    case 4: {
                        // boundsBox, from updateBoundsFor(0), handles contact and destruction.
                        // hitBox, from updateBoundsFor(1), handles the hit that leads to sub-state 6.
                        // Both can fire for the same projectile in one frame.
                        updateBoundsFor(0);
                        updateBoundsFor(1);
                        if (boundsBox[0] != boundsBox[2] && Game.rectIntersects(boundsBox, Game.player.hitBox)) {
                            setFrame(5, 1);
                            attributes[2] = 5;
                        }
                        for (int j = 0; j < Game.bulletCount; ++j) {
                            if (Game.entityPool[j].type == 21) {
                                Game.entityPool[j].updateBoundsFor(0);
                                if (Game.rectIntersects(Game.entityPool[j].boundsBox, boundsBox)) {
                                    setFrame(5, 1);
                                    attributes[2] = 5;
                                }
                            }
                        }
                        for (int j = 0; j < Game.mapScrollX; ++j) {
                            if (Game.activeSprites[j] != null && (Game.activeSprites[j].attributes[0] == 16 || Game.activeSprites[j].attributes[0] == 17)) {
                                Game.activeSprites[j].updateBoundsFor(3);
                                if (Game.rectIntersects(Game.activeSprites[j].bounds, boundsBox)) {
                                    // The effects appear 19200 above posY. With 8 fraction bits
                                    // that is 75 world units, or 3.75 tiles of 20.
                                    Game.queueSceneCueMode(posX, posY - 19200, -1, false, false, false, 8);
                                    Game.spawnPuff(posX, posY - 19200, 31, 14);
                                    markRemoved();
                                }
                                if (Game.rectIntersects(Game.activeSprites[j].bounds, hitBox)) {
                                    setFrame(6, 1);
                                    attributes[2] = 6;
                                }
                            }
                        }
                        return;
                    }
                    case 5: {
                        if (animator.isFinished()) {
                            Game.queueSceneCueMode(posX, posY - 19200, -1, false, false, false, 8);
                            Game.spawnPuff(posX, posY - 19200, 31, 14);
                            markRemoved();
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (animator.isFinished()) {
                            setFrame(7, 1);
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
                        updateBoundsFor(0);
                        final int tileX = (boundsBox[0] + boundsBox[2] >> 1 >> 8) / 20;
                        final int tileY = (boundsBox[1] >> 8) / 20;
                        if (tileData == null) tileData = new int[25];
                        tileData[8] = Game.tileAt(tileX, tileY);
                        if (tileData[8] != 1) {
                            velY = 0;
                            Game.queueSceneCueMode(posX, posY - 19200, -1, false, false, false, 8);
                            Game.spawnPuff(posX, posY - 19200, 31, 14);
                            markRemoved();
                            return;
                        }
                        integrateMotion();
                        return;
                    }
                    case 8: {
                        if (isInteractable()) {
                            // attributes[5] is the first waypoint id, and -1 means no path. The
                            // found waypoint is cached in waypoint. If the lookup fails,
                            // finishPath ends the path.
                            if (attributes[5] != -1) {
                                if (waypoint == null) {
                                    waypoint = findUnitById(attributes[5]);
                                }
                                if (waypoint == null) {
                                    finishPath();
                                    return;
                                }
                                faceToward(waypoint.posX, waypoint.posY);
                                // moveAlongPath moves at speed 768. The next waypoint is fetched
                                // only when the call returns true and a next id exists. Otherwise
                                // the last waypoint stays the target.
                                if (moveAlongPath(waypoint.posX, waypoint.posY, 768) && waypoint.nextIndex != -1) {
                                    waypoint = findUnitById(waypoint.nextIndex);
                                    return;
                                }
                                break;
                            } else {
                                final int findTargetTile = getCenterTile();
                                if (!isWalkableType(findTargetTile)) {
                                    velY = 0;
                                    finishPath();
                                    return;
                                }
                                // Without a path the actor falls: layer is set to 1024 and
                                // downward speed is capped at 4096.
                                layer = 1024;
                                if (velY >= 4096) velY = 4096;
                                integrateMotion();
                                updateBoundsFor(0);
                                if (boundsBox[0] != boundsBox[2] && Game.rectIntersects(boundsBox, Game.player.boundsBox)) {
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
                                        Game.player.setFrame(27, 1);
                                    } else {
                                        Game.player.setFrame(5, 1);
                                    }
                                    onHit(Game.player, 50, 2, 0, 0);
                                    Game.player.setPlayerState(8);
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
                        updateBoundsFor(0);
                        if (boundsBox[0] != boundsBox[2] && Game.rectIntersects(boundsBox, Game.player.hitBox)) {
                            setFrame(12, 1);
                            attributes[2] = 12;
                            velX = 0;
                            return;
                        }
                        // falls through
                    }
                    case 13: {
                        updateBoundsFor(0);
                        if (boundsBox[0] != boundsBox[2] && Game.rectIntersects(boundsBox, Game.player.hitBox)) {
                            setFrame(14, 1);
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
                                    setVisible(false);
                                    velX = 1280;
                                    break;
                                }
                                case 2:
                                case 3: {
                                    setVisible(true);
                                    velX = -640;
                                    velY = -640;
                                    break;
                                }
                            }
                            attributes[8] = pattern;
                        } else if (attributes[8] == 1) {
                            // 30720 is 120 world units (120 << 8). Game.view holds x0, y0, x1, y1
                            // in the same fixed-point units as posX and posY.
                            if (velX > 0 && posX > Game.colorTable[2] + 30720) {
                                setVisible(true);
                                velX = -1280;
                            }
                            if (velX > 0 && posX < Game.colorTable[0] - 30720) {
                                markRemoved();
                            }
                        } else if (attributes[8] == 2) {
                            if (velX < 0 && posX < Game.colorTable[0] && posX < Game.colorTable[1]) {
                                setVisible(false);
                                velX = 640;
                                velY = 640;
                            } else if (velX > 0 && posX > Game.colorTable[2] && posY > Game.colorTable[3]) {
                                setVisible(true);
                                velX = -640;
                                velY = -640;
                            }
                        }
                        integrateMotion();
                        return;
                    }
                    case 12:
                    case 14: {
                        if (animator.isFinished()) {
                            markRemoved();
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
                            final Actor other = Game.findEntityAt(attributes[5]);
                            other.flags &= ~0x20;
                            other.flags &= ~0x10;
                            setFrame(27, 1);
                        }
                        // falls through
                    }
                    case 15: {
                        updateBoundsFor(0);
                        // The player is caught with mode 65 unless on a vehicle or already in
                        // state 65, 66 or 67, so the mode is not re-entered while it is running.
                        if (!Config.onVehicle && Game.player.state != 66 && Game.player.state != 65 && Game.player.state != 67 && boundsBox[0] != boundsBox[2] && Game.rectIntersects(boundsBox, Game.player.boundsBox)) {
                            Game.player.setPlayerState(65);
                            ((Actor) Game.player).velX = 0;
                            Game.player.velY = 0;
                        }
                        for (int j = 0; j < Game.bulletCount; ++j) {
                            // Every non-harmless type-21 actor touching the box is set to state
                            // 83, given action 21 only if not already in it, and stopped.
                            if (Game.entityPool[j].type == 21 && !isHarmless(Game.entityPool[j])) {
                                Game.entityPool[j].updateBoundsFor(0);
                                if (Game.rectIntersects(Game.entityPool[j].boundsBox, boundsBox)) {
                                    Game.entityPool[j].state = 83;
                                    if (Game.entityPool[j].getCurrentAction() != 21) Game.entityPool[j].setFrame(21, -1);
                                    ((Actor) Game.entityPool[j]).velX = 0;
                                    Game.entityPool[j].velY = 0;
                                }
                            }
                        }
                        return;
                    }
                    case 16: {
                        if (isInteractable()) {
                            updateBoundsFor(0);
                            // The actor slides right 2 world units (512) per frame. It is removed
                            // once its left edge passes the view's right edge. posX is still
                            // advanced on that final frame.
                            if (boundsBox[0] != boundsBox[2]) {
                                if (boundsBox[0] > Game.colorTable[2]) markRemoved();
                                posX += 512;
                                return;
                            }
                        }
                        break;
                    }
                    case 17: {
                        if (isInteractable() && animator.isFinished()) {
                            markRemoved();
                        }
                        break;
                    }
                    case 18: {
                        updateBoundsFor(1);
                        if (Game.rectIntersects(Game.player.boundsBox, hitBox)) aiMode = 2;
                        if (attributes[5] != -1) {
                            if (waypoint == null) {
                                waypoint = findUnitById(attributes[5]);
                            }
                            if (waypoint == null) {
                                setState(1);
                                setFrame(0, -1);
                                return;
                            }
                            faceToward(waypoint.posX, waypoint.posY);
                            if (moveAlongPath(waypoint.posX, waypoint.posY, 768) && waypoint.nextIndex != -1) {
                                waypoint = findUnitById(waypoint.nextIndex);
                            }
                        }
                        updateBoundsFor(0);
                        // viewWidth << 7 is half the view width in fixed point. For viewWidth 240
                        // that is 30720, or 120 world units. Redraw happens only while the box
                        // lies within that margin of the view.
                        if (Game.rectOverlapsRaw(Game.colorTable[0], Game.colorTable[1], Game.colorTable[2], Game.colorTable[3], boundsBox[0] - (Game.cameraZoom << 7), boundsBox[1] - (Game.cameraTilt << 7), boundsBox[0] + (Game.cameraZoom << 7), boundsBox[1] + (Game.cameraTilt << 7))) {
                            Game.addClipRect(Game.toScreenX(boundsBox[0]) - (Game.cameraZoom >> 1), Game.toScreenY(boundsBox[1]) - (Game.cameraZoom >> 1), Game.cameraZoom, Game.cameraTilt);
                            return;
                        }
                        break;
                    }
                    case 20: {
                        updateBoundsFor(0);
                        if (Game.rectIntersects(boundsBox, Game.player.hitBox)) {
                            if (spawnLinked(52, posX, posY)) setLeaderFlagsOn();
                            if (Game.isKeyPressed(16416)) {
                                setFrame(21, 1);
                                attributes[2] = 21;
                                if (attributes[5] > 0) {
                                    // Game.currentDialog is assigned even when the lookup returns null.
                                    // clearFlags is called only on a found actor.
                                    final Actor other = Game.findEntityAt(attributes[5]);
                                    Game.currentDialog = other;
                                    if (other != null) other.clearFlags();
                                    return;
                                }
                            }
                            break;
                        }
                        setLeaderFlagsOff();
                        return;
                    }
                    case 21: {
                        setLeaderFlagsOff();
                        if (animator.isFinished()) {
                            setFrame(22, 1);
                            // The actor is removed on the same frame it enters sub-state 22, so
                            // case 22 never runs for it.
                            attributes[2] = 22;
                            markRemoved();
                            return;
                        }
                        break;
                    }
                    case 25: {
                        updateBoundsFor(0);
                        for (int i = 0; i < Game.mapScrollX; ++i) {
                            if (Game.activeSprites[i] != null && (Game.activeSprites[i].attributes[0] == 16 || Game.activeSprites[i].attributes[0] == 17)) {
                                Game.activeSprites[i].updateBoundsFor(3);
                                if (Game.rectIntersects(Game.activeSprites[i].bounds, boundsBox)) {
                                    setFrame(26, 1);
                                    attributes[2] = 26;
                                }
                            }
                        }
                        return;
                    }
                    case 30: {
                        if (animator.isFinished()) {
                            markRemoved();
                            return;
                        }
                        break;
                    }
                    // Sub-state 31 only hands over to 30, which removes the actor when its
                    // animation ends.
                    case 31: {
                        setFrame(30, 1);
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
                            if (posY < Game.colorTable[1] + (MathUtil.random(0, 80) << 8)) {
                                markRemoved();
                                return;
                            }
                        }
                        integrateMotion();
                        return;
                    }
                    case 4: {
                        updateBoundsFor(0);
                        // The push accumulates by 512 on each frame of overlap. Kind 30 actors in
                        // sub-action 0 are pushed and moved to sub-state 1. Type-21 actors are
                        // pushed, set to state 82, and the shared shortDelay is reset to 10.
                        if (Game.rectIntersects(Game.player.hitBox, boundsBox)) Game.player.velY -= 512;
                        for (int j = 0; j < Game.bulletCount; ++j) {
                            if (Game.entityPool[j].type == 15 && Game.entityPool[j].attributes[0] == 30 && Game.entityPool[j].getCurrentAction() == 0) {
                                Game.entityPool[j].updateBoundsFor(0);
                                if (Game.rectIntersects(Game.entityPool[j].boundsBox, boundsBox)) {
                                    Game.entityPool[j].velY -= 512;
                                    Game.entityPool[j].attributes[2] = 1;
                                }
                            }
                            if (Game.entityPool[j].type == 21) {
                                Game.entityPool[j].updateBoundsFor(0);
                                if (Game.rectIntersects(Game.entityPool[j].boundsBox, boundsBox)) {
                                    Game.entityPool[j].velY -= 512;
                                    shortDelay = 10;
                                    Game.entityPool[j].state = 82;
                                }
                            }
                        }
                        return;
                    }
                    case 5: {
                        updateBoundsFor(0);
                        // This is the downward counterpart of sub-state 4. Kind 30 actors move to
                        // sub-state 2 instead of 1.
                        if (Game.rectIntersects(Game.player.hitBox, boundsBox)) Game.player.velY += 512;
                        for (int j = 0; j < Game.bulletCount; ++j) {
                            if (Game.entityPool[j].type == 15 && Game.entityPool[j].attributes[0] == 30 && Game.entityPool[j].getCurrentAction() == 0) {
                                Game.entityPool[j].updateBoundsFor(0);
                                if (Game.rectIntersects(Game.entityPool[j].boundsBox, boundsBox)) {
                                    Game.entityPool[j].velY += 512;
                                    Game.entityPool[j].attributes[2] = 2;
                                }
                            }
                            if (Game.entityPool[j].type == 21) {
                                Game.entityPool[j].updateBoundsFor(0);
                                if (Game.rectIntersects(Game.entityPool[j].boundsBox, boundsBox)) {
                                    Game.entityPool[j].velY += 512;
                                    shortDelay = 10;
                                    Game.entityPool[j].state = 82;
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
                        retreatState(attributes[2]);
                        return;
                    }
                    case 22:
                    case 25:
                    case 39: {
                        for (int j = 0; j < Game.bulletCount; ++j) {
                            if (Game.entityPool[j].type == 1) {
                                if (Game.rectIntersects(bounds, Game.entityPool[j].bounds)) {
                                    Game.entityPool[j].attributes[54] = 1;
                                } else {
                                    Game.entityPool[j].attributes[54] = 0;
                                }
                            }
                        }
                        if (Game.rectIntersects(bounds, Game.player.boundsBox)) Config.inShade = true;
                        if (Game.rectIntersects(bounds, Game.player.bounds)) {
                            ((Actor) Game.player).linkedActor = this;
                            Player.enqueue(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                        }
                        break;
                    }
                    case 24:
                    case 27:
                    case 41: {
                        if (Game.rectIntersects(bounds, Game.player.boundsBox)) Config.inShade = true;
                        if (Game.rectIntersects(bounds, Game.player.bounds)) {
                            ((Actor) Game.player).linkedActor = this;
                            Player.enqueue(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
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
                            setFrame(attributes[2], -1);
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
                for (int i = 0; i < Game.mapScrollX; ++i) {
                    // attributes[10] == -1 blocks direct hits only. Area and point hits still
                    // apply. advanceState runs before onHit, which receives getDamage of the
                    // projectile kind and the projectile's attributes[3] and attributes[4].
                    if (Game.activeSprites[i] != null && (attributes[10] != -1 && Game.entityHitsRect(Game.activeSprites[i], bounds) || isRangedType(Game.activeSprites[i].attributes[0]) && Game.entityHitsArea(Game.activeSprites[i], bounds) || Game.pointInRect(Game.activeSprites[i].attributes[15], Game.activeSprites[i].attributes[16], bounds))) {
                        advanceState(attributes[2]);
                        onHit(this, getDamage(Game.activeSprites[i].attributes[0]), 1, Game.activeSprites[i].attributes[3], Game.activeSprites[i].attributes[4]);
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
	 * This moves to the next state in the group, playing it once and recording it in
	 * attributes[2]. Most indices step by one, 35 jumps to 37, and 43 returns to 3. Indices 0 and
	 * 43 do nothing while attributes[9] is above zero. Unlisted indices replay themselves.
	 */
	private void advanceState(int groupIndex) {
		int depth = groupIndex;

		switch (groupIndex) {
		default:
			break;
		case 0:
			if (attributes[9] > 0) {
				return;
			}
			depth = 1;
			break;
		case 5:
			depth = 6;
			break;
		case 8:
			depth = 9;
			break;
		case 12:
			depth = 13;
			break;
		case 14:
			depth = 15;
			break;
		case 16:
			depth = 17;
			break;
		case 19:
			depth = 20;
			break;
		case 22:
			depth = 23;
			break;
		case 25:
			depth = 26;
			break;
		case 28:
			depth = 29;
			break;
		case 32:
			depth = 33;
			break;
		case 35:
			depth = 37;
			break;
		case 39:
			depth = 40;
			break;
		case 43:
			if (attributes[9] > 0) {
				return;
			}
			depth = 3;
		}

		setFrame(depth, 1);
		attributes[2] = depth;
	}

	/**
	 * This waits for the current animation to end, then loops the follow-on state. Indices 1 and 3
	 * both lead to 2 and clear the flags of the actor linked in attributes[5], where -1 means
	 * none.
	 */
	private void retreatState(int groupIndex) {
		if (animator.isFinished() == false) {
			return;
		}

		int state = groupIndex;
		switch (groupIndex) {
		default:
			break;
		case 1:
			state = 2;
			if (attributes[5] != -1) {
				Game.findEntityAt(attributes[5]).clearFlags();
			}
			break;
		case 3:
			state = 2;
			if (attributes[5] != -1) {
				Game.findEntityAt(attributes[5]).clearFlags();
			}
			break;
		case 6:
			state = 7;
			break;
		case 9:
			state = 10;
			break;
		case 13:
			state = 14;
			break;
		case 15:
			state = 16;
			break;
		case 17:
			state = 18;
			break;
		case 20:
			state = 21;
			break;
		case 23:
			state = 24;
			break;
		case 26:
			state = 27;
			break;
		case 29:
			state = 30;
			break;
		case 33:
			state = 34;
			break;
		case 37:
			state = 38;
			break;
		case 40:
			state = 41;
		}

		setFrame(state, -1);
		attributes[2] = state;
	}

	/**
	 * A null actor counts as dormant. Only types 1 and 21 can be dormant, and any exception
	 * reading their attributes counts as dormant too.
	 */
	static boolean isDormant(Actor actor) {
		if (actor == null) {
			return true;
		}

		if (actor.type == 1 || actor.type == 21) {
			try {
				if (actor.attributes[9] > 0) {
					return false;
				}
				return true;
			} catch (Exception ex) {
				return true;
			}
		}
		return false;
	}

	static boolean isHarmless(Actor actor) {
		// The 0x8000 flag makes any type harmless, before any per-type test.
		if (actor == null || (actor.flags & 0x8000) != 0) {
			return true;
		}

		int animId;
		if (actor.type == 1 || actor.type == 21) {
			if (actor.animator == null) {
				return true;
			}
			try {
				animId = actor.animator.getTrack();
				// || binds looser than &&. So this actor is harmless only when it is dormant and
				// also either in one of the listed states, showing one of the listed animations,
				// or in alt mode.
				if (!isDormant(actor) || actor.state != 12 && actor.state != 24 && actor.state != 22
						&& actor.state != 30 && actor.state != 23 && actor.state != 29 && actor.state != 46
						&& animId != 41 && animId != 78 && animId != 63 && animId != 74 && animId != 26
						&& animId != 69 && animId != 94 && !Game.isStatePaused()) {
					return false;
				}
				return true;
			} catch (Exception ex) {
				return true;
			}
		}
		if (actor.type == 14) {
			if (actor.animator == null || actor.attributes[2] <= 0) {
				return true;
			}
			if (actor.getCurrentAction() == 19 || actor.getCurrentAction() == 52) {
				return true;
			}
			if (actor.state == 16) {
				return true;
			}
		} else if (actor.type == 15) {
			if (actor.attributes[0] == 11) {
				if ((actor.flags & 0x8000) != 0) {
					return true;
				}
			} else if (actor.attributes[0] == 26
					&& ((actor.flags & 0x8000) != 0 || actor.attributes[2] == 8 || actor.attributes[2] == 9
							|| actor.attributes[2] == 12 || actor.attributes[2] == 21 || actor.attributes[2] == 27
							|| actor.attributes[2] == 29 || actor.attributes[2] == 32 || actor.attributes[2] == 35)) {
				return true;
			}
		} else if (actor.type == 17) {
			if ((actor.flags & 0x8000) != 0 || actor.state == 9) {
				return true;
			}
		} else if (actor.type == 20 && ((actor.flags & 0x8000) != 0 || actor.state == 9)) {
			return true;
		}
		return false;
	}

	/**
	 * This counts the links after the current waypoint. 20 or more, which is a route of at least
	 * 21 points, is too long.
	 */
	private boolean isRouteTooLong() {
		int count;
		int steps;

		count = 0;
		steps = 0;
		if (spareWaypoint == null) {
			return false;
		}
		for (SpawnPoint wp = spareWaypoint; wp.linkedNode != null; wp = wp.linkedNode) {
			count++;
		}
		steps = count;
		if (count >= 20) {
			new StringBuffer().append("too many turn ways!!! + len ").append(steps);
			return true;
		}
		return false;
	}

	/**
	 * The chain from the second waypoint on is cleared before the head is dropped.
	 */
	private void clearRoute() {
		if (spareWaypoint != null && spareWaypoint.linkedNode != null) {
			spareWaypoint.linkedNode.clearLink();
		}
		spareWaypoint = null;
	}

	/**
	 * The start must not be null. This walks to the tail on every call.
	 */
	private static void appendWaypoint(SpawnPoint waypoint, int x, int y) {
		SpawnPoint newWaypoint = new SpawnPoint(x, y);
		while (waypoint.linkedNode != null) {
			waypoint = waypoint.linkedNode;
		}
		waypoint.linkedNode = newWaypoint;
	}

	public static boolean isTileBlocked(int tx, int ty) {
		return isSolidTile(Game.tileAtPixel(tx >> 8, ty >> 8));
	}

	public final void setupSpawn(int culprit, int x, int y) {
		Actor actor = Game.spawnPuff(posX, posY, 4, culprit);
		if (culprit == 36) {
			actor.layer2 = 10;
		} else {
			actor.layer2 = layer2;
		}
		int actorBoundsX = boundsBox[0];
		int actorBoundsY = boundsBox[1];
		// Only culprit 62 launches from the attack box. All others start from the bounds box.
		if (culprit == 62) {
			actorBoundsX = attackBox[0];
			actorBoundsY = attackBox[1];
		}
		// The shift binds after the addition, so this is the midpoint (start + x) / 2. For
		// example, a start of 1000 and an x of 3000 give 2000. peakY is the higher of the two
		// ends, meaning the smaller y.
		int midX = actorBoundsX + x >> 1;
		int peakY = actorBoundsY <= y ? actorBoundsY : y;
		actor.attributes[2] = 0;
		actor.attributes[4] = actorBoundsX;
		actor.attributes[5] = actorBoundsY;
		actor.attributes[6] = midX;
		// 12800 is 50 pixels in these shifted units (12800 >> 8), so the peak sits 50 pixels above
		// the higher end.
		actor.attributes[7] = peakY - 12800;
		actor.attributes[8] = x;
		actor.attributes[9] = y;
	}

	private void enterIdle() {
		unlinkLeader();
		state = 68;
		if (Game.isStatePaused()) {
			Game.player.setFrame(5, 1);
		} else {
			Game.player.setFrame(209, 1);
		}
		Game.player.setPlayerState(54);
		((Actor) Game.player).velX = 0;
		Game.player.velY = 0;
	}

	private void enterWalk() {
		Actor actor = this;
		actor.unlinkLeader();
		actor.setLeaderFlagsOff();
		if (actor.isWaiting()) {
			actor.setFrame(224, 1);
		} else {
			actor.setFrame(201, 1);
		}
		actor.velX = 0;
		actor.velY = 0;
		actor.setAction(65);
	}

	private void updatePromptState() {
		// 40960 is 160 pixels. A player further down the view gets the marker 80 pixels (20480)
		// above them.
		if (Game.player.posY < Game.colorTable[1] + 40960) {
			if (spawnLinked(52, Game.player.posX, Game.player.posY)) {
				setLeaderFlagsOn();
			}
		} else if (spawnLinked(52, Game.player.posX, Game.player.posY - 20480)) {
			setLeaderFlagsOn();
		}
		// resetDelay is a static countdown. Once below zero, with neither key held, the player is
		// locked and the actor goes idle.
		resetDelay--;
		if (Game.isKeyPressed(16416)) {
			unlinkLeader();
			Game.player.canAct2 = true;
			Game.player.canAct = true;
			Game.player.setFrame(213, 1);
			Game.player.state = '9';
			if (Game.player.isLeftFacing()) {
				setVisible(false);
			} else {
				setVisible(true);
			}
			state = 21;
		}
		if (resetDelay < 0 && !Game.isKeyPressed(16416) && !Game.isKeyPressed(262144)) {
			Game.player.canAct2 = true;
			Game.player.canAct = true;
			if (isLeftFacing()) {
				setVisible(false);
			} else {
				setVisible(true);
			}
			enterIdle();
		}
	}

	private void updateStage() {
		if (stage == stageLimit) {
			if (Game.player.posY < Game.colorTable[1] + 40960) {
				if (spawnLinked(47 + stageLimit, Game.player.posX, Game.player.posY)) {
					setLeaderFlagsOn();
				}
			} else if (spawnLinked(47 + stageLimit, Game.player.posX, Game.player.posY - 20480)) {
				setLeaderFlagsOn();
			}
		}
		// keyMode -1 waits for input, 1 means the key was pressed, 0 means it was not
		retryDelay -= 15;
		if (keyMode == -1) {
			if (Game.isKeyPressed(16416)) {
				Game.playShortSound(17);
				unlinkLeader();
				keyMode = 1;
				retryDelay = -1;
			} else if (Game.hasKeyInput()) {
				unlinkLeader();
				keyMode = 0;
				retryDelay = -1;
			}
		} else {
			if (animator.isFinished() && retryDelay < 0) {
				if (keyMode > 0) {
					Game.releaseKeys();
					resetDelay = 30;
					if (Game.isStatePaused()) {
						Game.player.setFrame(9, 1);
						unlinkLeader();
						Game.player.canAct2 = true;
						Game.player.canAct = true;
						Game.player.state = '9';
						state = 21;
					} else {
						Game.player.setFrame(212, 1);
						Game.player.setPlayerState('7');
						setAction(69);
						Game.player.grabbedBy = this;
					}
				} else {
					enterIdle();
				}
			} else {
				if (animator.getTrack() == 0) {
					state = 1;
				}
			}
		}
		if ((keyMode != -1 || animator.isFinished()) && retryDelay < 0) {
			unlinkLeader();
			// A window that times out without input counts as not pressed.
			if (keyMode == -1) {
				keyMode = 0;
			}
			if (keyMode > 0) {
				if (!Game.isStatePaused()) {
					Game.player.canAct2 = false;
					Game.player.canAct = false;
				}
			}
		}
	}

	private void updateApproach() {
		if (Game.rectIntersects(bounds, Game.player.bounds)) {
			setLeaderFlagsOff();
		}

		if (animator.getTrack() == 24 && !animator.isFinished()) {
			return;
		}

		if (Game.isStatePaused()) {
			if (animator.getTrack() != 1) {
				setFrame(1, -1);
			}
		} else if (animator.getTrack() != 2) {
			setFrame(2, -1);
		}
		if (target == null) {
			target = Game.findEntityAt(attributes[18]);
		}
		if (attributes[27] > 0) {
			attributes[27]--;
			if (target == null) {
				faceToward(Game.player.posX, Game.player.posY);
			} else {
				faceToward(target.posX, target.posY);
			}
			syncVisible();
		}

		boolean closeEnough = false;
		int dist = Game.distanceBetween(Game.player, this);
		if (target == null) {
			if (isInAggroRange(posX, posY) || Game.isStatePaused()) {
				faceToward(Game.player.posX, Game.player.posY);
				closeEnough = moveToward(Game.player.posX, Game.player.posY, 1024);
			}
		} else {
			closeEnough = Game.rectIntersects(bounds, target.bounds);
		}
		if (Game.isStatePaused()) {
			if (Game.player.state != 3 && isAttackable(Game.player.state)) {
				if (dist <= 20)
					closeEnough = true;
			}
		} else {
			if (Game.player.state != 3 && ((dist <= 40))) {
				closeEnough = true;
			}
		}
		// No grab happens while the player is in state 9 with a target whose attributes[2] is 2.
		if (closeEnough && (Game.player.state != 9 || Game.player.target.attributes[2] != 2)) {
			if (Game.isStatePaused()) {
				state = 74;
				((Actor) Game.player).faceToward(posX, posY);
				// This steps the actor 20 pixels (5120) back from the way it faces, so it ends up
				// beside the player rather than on top of them.
				posX += isLeftFacing() ? 5120 : -5120;
				Game.player.setPlayerState(56);
				Game.playShortSound(17);
				((Actor) Game.player).faceToward(posX, posY);
				Game.player.grabbedBy = this;
				velX = 0;
				velY = 0;
				((Actor) Game.player).velX = 0;
				Game.player.velY = 0;
			} else {
				Game.player.canAct2 = false;
				Game.player.canAct = false;
				Actor actor = this;
				actor.clearRoute();
				if (actor.isWaiting()) {
					actor.setFrame(223, 1);
				} else {
					actor.setFrame(200, 1);
				}
				// stage and stageLimit are equal, so updateStage shows marker 52 (47 + 5), the
				// same marker used in updatePromptState.
				stageLimit = 5;
				stage = 5;
				keyMode = -1;
				Game.releaseKeys();
				actor.state = 66;
				retryDelay = 30;
				((Actor) Game.player).faceToward(actor.posX, actor.posY);
				actor.faceToward(Game.player.posX, Game.player.posY);
				actor.posY = Game.player.posY;
				if (Game.player.isAirborne() && Game.player.state != '\007') {
					Game.player.setPlayerState('\004');
				} else {
					Game.player.setPlayerState('\001');
				}
			}
		} else if (isWaiting() || !isDefending() && Game.isStatePaused()) {
			setAction(1);
		}
	}

	/**
	 * Animations 224 and 201 are the ones enterWalk starts. Each ends in a hit on the player
	 * before the next animation.
	 */
	private void updateDeathAnim() {
		if (animator.isFinished()) {
			if (animator.getTrack() == 224) {
				onHit(Game.player, 25, 1, 0, 0);
				setFrame(181, 1);
			} else if (animator.getTrack() == 201) {
				onHit(Game.player, 25, 1, 0, 0);
				setFrame(0, 1);
			} else {
				setAction(1);
			}
		}
	}

	private void updateIdleAnim() {
		if (isWaiting()) {
			setFrame(225, 1);
		} else {
			setFrame(202, 1);
		}
		if (Game.player.state != 56) {
			setAction(1);
		}
		if (Game.isStatePaused() && Game.player.state != 56) {
			setAction(1);
		}
	}

	private void updateSpecial() {
		Game.playShortSound(16);
		if (animator.isFinished()) {
			onHit(Game.player, 25, 1, 0, 0);
			setFrame(208, 1);
			setAction(73);
		}
	}

	private void updateAnimEnd() {
		if (animator.isFinished()) {
			setFrame(209, 1);
			setAction(71);
		}
	}

	private void updateTileSeek() {
		int posX2,
				posY2;
		updateBoundsFor(1);
		// The shift binds after the addition: ((left + right) / 2 >> 8) / 20 gives the 20-pixel
		// cell column. For example, 5120 and 10240 give 7680, which is pixel 30 and cell 1.
		posX2 = (hitBox[0] + hitBox[2] >> 1 >> 8) / 20;
		// Moving up tests the top edge. Otherwise the bottom edge is tested.
		if (velY < 0) {
			posY2 = (hitBox[1] >> 8) / 20;
		} else {
			posY2 = (hitBox[3] >> 8) / 20;
		}
		if (tileData == null) {
			// This is allocated lazily, with slot 8 holding the cell under the leading edge.
			tileData = new int[25];
		}
		tileData[8] = Game.tileAt(posX2, posY2);
		if (tileData[8] != 1) {
			velY = 0;
			if (isNearPlayer()) {
				setAction(6);
			} else {
				setAction(1);
			}
		}
		// shortDelay is static, so all actors share one countdown. Once it is at or below zero,
		// every call stops vertical movement.
		if (--shortDelay <= 0) {
			velY = 0;
			if (isNearPlayer()) {
				setAction(6);
			} else {
				setAction(1);
			}
		}
		integrateMotion();
	}

	private void pathfindToPlayer(boolean fromPath) {
		// A goal of exactly (0, 0) counts as no goal, so it is searched for again on every call.
		if (attributes[50] == 0 || attributes[51] == 0) {
			int ax = posX >> 8;
			int px = Game.player.posX >> 8;
			int py = Game.player.posY >> 8;
			// This scans along the player's row in 20-pixel cell steps from the actor toward the
			// player. The first solid cell becomes the goal. The scan stops once within 20 pixels
			// of the player.
			while (MathUtil.abs(ax - px) > 20) {
				if (isSolidTile(Game.tileAt(ax / 20, py / 20))) {
					attributes[50] = ax << 8;
					attributes[51] = py << 8;
					faceToward(px << 8, py << 8);
					break;
				}
				if (ax > px) {
					ax -= 20;
				} else {
					ax += 20;
				}
			}
			if (attributes[50] != 0 || attributes[51] != 0) {
			} else {
				if (!Config.simpleMode && isAttackable(target3.state)) {
					setAction(64);
				} else {
					setAction(1);
				}
			}
		}
		if (posY > Game.player.posY) {
			setFrame(6, -1);
		} else {
			setFrame(7, -1);
		}
		if (fromPath && isNearPlayer()) {
			setAction(1);
		}
		// The goal is cleared on arrival, so the next call scans again.
		if (moveToward(attributes[50], attributes[51], 768)) {
			attributes[50] = 0;
			attributes[51] = 0;
			if (fromPath && isNearPlayer()) {
				setAction(1);
			}
		}
	}

	private void updateChaseWalk() {
		if (isLeftFacing()) {
			velX = -2048;
			if (posX <= Game.viewX << 8
					&& MathUtil.abs((Game.viewX << 8) - posX) >> 8 >= 120) {
				posY = Game.player.posY - 2560;
				faceToward(Game.player.posX, Game.player.posY);
			}
		} else {
			velX = 2048;
			if (posX >= Game.viewX + 240 << 8
					&& MathUtil.abs((Game.viewX + 240 << 8) - posX) >> 8 >= 120) {
				posY = Game.player.posY - 2560;
				faceToward(Game.player.posX, Game.player.posY);
			}
		}
		updateBoundsFor(1);
		if (Game.rectIntersects(hitBox, Game.player.boundsBox)) {
			Game.player.takeDamage(this, 10, 2);
		}
		if (!Game.rectIntersects(bounds, Game.colorTable)) {
			if (isLeftFacing()) {
				// Off screen, the marker is shown 20 pixels inside the edge the actor will come in
				// from.
				if (posX > Game.viewX + 240 << 8
						&& spawnLinked(44, Game.viewX + 240 - 20 << 8, posY)) {
					setLeaderFlagsOn();
				}
			} else {
				if (posX < Game.viewX << 8 && spawnLinked(44, Game.viewX + 20 << 8, posY)) {
					setLeaderFlagsOn();
				}
			}
		} else {
			unlinkLeader();
		}
	}

	/**
	 * timer keeps the previous state only when the state really changes. Setting the same state
	 * leaves it untouched.
	 */
	private void setState2(int val) {
		if (val == state) {
			return;
		} else {
			timer = this.state;
			state = val;
			return;
		}
	}

	private void drawAll() {
		animator.setPosition(screenX, drawY);
		animator.render();
		if (overlaySprite != null) {
			if (attributes[18] == 1) {
				overlaySprite.setPosition(Game.toScreenX(attributes[16]), Game.toScreenY(attributes[17]));
				overlaySprite.render();
			}
		}
		// The aux sprite is created once and reused every frame after.
		if (state == 5 && Game.player.attributes[22] > 0) {
			if (auxSprite == null) {
				auxSprite = new MediaEngine(Game.animFrames2[33], screenX, drawY);
			}
			auxSprite.startTrack(8, -1);
			auxSprite.setPosition(Game.toScreenX(attributes[16]), Game.toScreenY(attributes[17]));
			auxSprite.render();
			auxSprite.advance(MathUtil.frameTime);
		}
		if (altSprite != null) {
			// The alt sprite is pinned to screen x 20 or 220 by facing, not to the actor.
			altSprite.setPosition(isLeftFacing() ? 20 : 220, drawY);
			altSprite.render();
		}
	}

	private void updateByState() {
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		default:
			break;

		case 5:
			if (Game.player.attributes[22] > 0) {
				updateBoundsFor(0);
				int centerX = (boundsBox[0] + boundsBox[2]) >> 1;
				int centerY = (boundsBox[1] + boundsBox[3]) >> 1;
				attributes[16] = centerX;
				attributes[17] = centerY;
				if (Game.rectIntersects(Game.player.boundsBox, boundsBox)) {
					if (Game.isKeyPressed(16416)) {
						unlinkLeader();
						setState2(6);
						if (overlaySprite == null) {
							overlaySprite = new MediaEngine(Game.animFrames2[4], screenX, drawY);
						}
						overlaySprite.setPosition(Game.toScreenX(attributes[16]), Game.toScreenY(attributes[17]));
						overlaySprite.startTrack(90, 1);
						Game.player.setFrame(28, 1);
						Game.player.setPlayerState(77);
						// attributes[18] tracks the phases: 0 while the player animation plays, 1
						// while the overlay plays, then back to 0.
						attributes[18] = 0;
						((Actor) Game.player).velX = 0;
						Game.player.velY = 0;
						Game.releaseKeys();
					}
					if (spawnLinked(52, centerX, centerY)) {
						setLeaderFlagsOn();
					}
				} else {
					setLeaderFlagsOff();
				}
			}
			break;
		case 6:
			unlinkLeader();
			if (Game.player.animator.isFinished() && attributes[18] == 0) {
				Game.player.setPlayerState(63);
				Game.player.attributes[22] -= 1;
				attributes[18] = 1;
			}
			if (attributes[18] == 1) {
				if (overlaySprite != null) {
					overlaySprite.advance(MathUtil.frameTime);
				}
				if (overlaySprite.isFinished()) {
					overlaySprite = null;
					Game.queueSceneCueMode(boundsBox[0], boundsBox[1], -1, false, false, false, 8);
					Game.spawnPuff(boundsBox[0], boundsBox[1], 31, 14);
					setState2(7);
					attributes[14] = 1;
					attributes[18] = 0;
				}
			}
			break;
		case 7:
			if (attributes[11] == 0) {
				setFrame('\005', -1);
			} else if (attributes[11] == 1) {
				setFrame('\006', -1);
			} else if (attributes[11] == 2) {
				setFrame('\007', -1);
			}
		}
	}

	/**
	 * This copies the frame to the actors linked in attributes[12] and attributes[13], where -1
	 * means no link.
	 */
	private void updateAttached() {
		if (attributes[11] == 1) {
			animator.advance(MathUtil.frameTime);
			if (attributes[12] != -1) {
				Actor actor1 = Game.findEntityAt(attributes[12]);
				if (actor1 != null) {
					actor1.animator.seek(animator.getPosition());
				}
			}
			if (attributes[13] != -1) {
				Actor actor2 = Game.findEntityAt(attributes[13]);
				if (actor2 != null) {
					actor2.animator.seek(animator.getPosition());
				}
			}
		}
	}

	/**
	 * attributes[12] counts down once per call. Even values set actionIndex to 1, so it
	 * alternates: 4, 3, 2, 1 give 1, 0, 1, 0.
	 */
	private void updateBlink() {
		if (attributes[12] > 0) {
			if (attributes[12] % 2 == 0) {
				actionIndex = 1;
			} else {
				actionIndex = 0;
			}
			attributes[12] = attributes[12] - 1;
		} else {
			actionIndex = 0;
			attributes[12] = 0;
		}
	}

	private void updateGrabAttack() {
		// With no attributes[9] left, this forces state 2 on every call before the switch.
		if (attributes[9] <= 0) {
			state = 2;
			setFrame(58, 1);
		}
		switch (state) {
		default:
			return;

		case 0:
			setFrame('\003', -1);
			if (attributes[13] <= 0) {
				attributes[13] = 5;
				if (Game.player.grabbedBy != null) {
					state = 1;
					setFrame('\007', 1);
					attributes[13] = 0;
				}
			} else {
				attributes[13]--;
			}
			break;

		case 1:
			if (getCurrentAction() == 7 && animator.isFinished()) {
				setFrame('\t', 1);
			}
			if (getCurrentAction() == 9 && animator.isFinished()) {
				// Animation 9 repeats until the count reaches 3, then the actor rests for 38 calls
				// in state 0.
				if (attributes[13] >= 3) {
					state = 0;
					attributes[13] = 38;
				} else {
					attributes[13] = attributes[13] + 1;
					setFrame('\t', 1);
				}
			}
			break;
		}
	}

	public static void assignTarget(Actor owner) {
		Game.player.owner = owner;
		Game.player.owner.state = 7;
		Game.setScreenMode(14);
		Game.player.setFrame(5, 1);
		Game.player.state = 32;
	}

  private void runStateMachine2() {

    // The loop only repeats through the continue in state 0. Every other path ends in a return, or
    // in a break that reaches the final return.
    do {

      if(this.attributes[4] == 1)
        this.actionIndex = 1;
      else 
        this.actionIndex = 0;

      // maybe a cutscene is running
      if(this.aiController != null){
        // While a cinematic is attached, the rest of the state machine is suspended. Once it
        // finishes, it is dropped and the state logic runs in the same call.
        this.aiController.tick();
        if(this.aiController.isFinished()){
          this.aiController = null;
        }
        else
          return;
      }
    
      // skip while blocked
      if(isBlocking()){
        return;
      }

      // refresh collisions
      this.updateBoundsFor(0);

      // check if the player touched this
      if(Game.pointInRect(Game.player.posX, Game.player.posY, this.boundsBox) && Game.player.owner == null){
        // Only the first actor to touch the player claims it, because owner must still be null.
        Game.player.owner = this;
        Game.playShortSound(0xe);
        Game.player.setFrame(5, 1);
        Game.player.state = 32;     
      }

      // behave like the actor wants
      switch(this.state){      
        
        case 1:
            // look up the actor to follow
            if(this.attributes[15] > 0){
              // The lookup result replaces owner2Ref on every pass while attributes[15] is positive.
              this.owner2Ref = Game.findEntityAt(this.attributes[15]);
            }

            // follow owner's position
            if (this.owner2Ref != null){              
              this.posX = this.owner2Ref.posX;
              this.posY = this.owner2Ref.posY;
            }

            // change layer once the followed actor is in state 16
            if((this.owner2Ref == null) || (this.owner2Ref.state != 0x10)){
              break;
            } else{
              this.layer2 = 0x15; // change layer
            }
            return;

        case 0:
            // initial setup based on attributes[5]
            this.state = 0x5;

            // These are separate ifs, not else-ifs. Any attributes[5] other than 0, 1 or 2 leaves
            // state 5, which this method does not act on.
            if(this.attributes[5] == 0){
              this.setFrame(1, -1);
              this.state = 7;
              this.velX = this.velY = 0;
            } 
            if(this.attributes[5] == 1){
              this.state = 1;
            }
            if(this.attributes[5] == 2){
              // Starts 25600 past viewBounds[2]. The speed rules of state 6 are measured against
              // the same bounds.
              this.posX = Game.colorTable[2] + 25600;
              this.setFrame(1, -1);
              this.state = 6;
            }

            // trigger cinematic if set
            if(this.attributes[0xd] > 0){
              this.aiController = null;
              this.aiController = new TimelineTrack();
              int cinematicId = TimelineTrack.findSlot(this.attributes[0xd]);
              this.aiController.start(cinematicId, null);
              this.aiController.resume();
            } else{
              return;        
            }

        // Restarts the loop in the same call so the cinematic just started gets its first update
        // at once. If it finishes at once, the state chosen above runs in this same call.
        continue;

        case 2:
          // nothing to do
          return;

        case 6:
          // pick speed depending on position
          this.updateBoundsFor(0);
          this.updateBoundsFor(1);
          this.updateBoundsFor(2);

          if(this.posX < Game.colorTable[0])
            this.velX = 0xd00;
          
          else if(this.posX > (Game.colorTable[2] - 0x7800))
            this.velX = 0x900;
          
          else   
            this.velX = 0xb00;

          // attach passenger if exists
          if((this.owner == null) && (this.attributes[8] > 0)){
            this.owner = Game.findEntityAt(this.attributes[8]);
          }
          if(this.owner != null){
            this.owner.flags &= ~0x10;
            this.owner.flags &= ~0x20;
            this.owner.posX = this.boundsBox[0] + 0x2100; 
            this.owner.posY = this.boundsBox[1] + 0xA00;   
            this.owner.layer2 = this.layer2 + 1;
          }

          // attach front passenger if exists
          if((this.target == null) && (this.attributes[9] > 0)){
            this.target = Game.findEntityAt(this.attributes[9]);
          }
          if(this.target != null){
            this.target.flags &= ~0x10;
            this.target.flags &= ~0x20;
            this.target.posX = (this.boundsBox[2] - 0x1700); 
            this.target.posY = this.boundsBox[1] + 0xA00;   
            this.target.layer2 = this.layer2 + 1;
          }

          // remove everything once off screen to the left
          if (this.bounds[2] < Game.colorTable[0]){
            // This path exits without calling integrateMotion, whether it reaches return or break.
            this.markRemoved();
            if(this.leader != null)
              this.leader.markRemoved();
            if(this.owner != null)
              this.owner.markRemoved();
            if(this.target != null){
              this.target.markRemoved();
              return;
            } else{
              break;
            }
          }

          this.integrateMotion();
        return;

        // drive forward with basic AI
        case 7:
        case 0x10:
        
            this.setFrame(1, -1);

            // gradually generate speed
            if (this.state == 7)
                this.accel = 256; 
            
            // Speed is capped at 2816 (0xb00), the same as the middle cruise speed of state 6.
            // Reaching it moves the actor to state 16, which state-1 followers wait for before
            // changing layer.
            if (this.velX >= 2816){
              this.state = 16;
              this.velX = 2816;
            }
            this.updateBoundsFor(0);
            this.updateBoundsFor(1);
            this.updateBoundsFor(2);

            // update tile info
            int cx = this.boundsBox[0] + this.boundsBox[2] >> 1 >> 8;
            int cy = this.boundsBox[1] >> 8;
            int sqFullSize = 20;
            // The cast truncates toward zero, so centres from -19 to 19 all map to tile 0.
            cx = (int) ((double) cx / sqFullSize);
            cy = (int) ((double) cy / sqFullSize);
            if (this.tileData == null){
                // Allocated once, on first use. Only index 8 is written here.
                this.tileData = new int[25];
            }            
            this.tileData[8] = Game.tileAt(cx, cy);
            
            // stop unless the tile underneath is 1
            if (this.tileData[8] != 1) {
                this.velY = 0;    
            }

            // stop when touching a type-23 actor not tied to the player's owner
            for (int k = 0; k < Game.bulletCount; k++)
              if ((Game.entityPool[k].type == 0x17) && (Game.entityPool[k].attributes[5] != 1) && (Game.player.owner != null) && (Game.player.owner.ownerId != Game.entityPool[k].ownerId))
              {
                // Refreshes the other actor's slot 1 so its hitBox is current for the test. This
                // actor's slots were refreshed above.
                Game.entityPool[k].updateBoundsFor(1);
                if (Game.rectIntersects(Game.entityPool[k].hitBox, this.hitBox)) {
                    Game.entityPool[k].velY = 0;    
                    this.velY = 0;  
                }
              }

            // hold still while the player is in state 1 or 2
            if((Game.player.state == 1) || (Game.player.state == 2)){
            }
            else{
              this.integrateMotion();    
            }

            // attach passenger
            if((this.owner == null) && (this.attributes[8] > 0))
              this.owner = Game.findEntityAt(this.attributes[8]);
    
            if(this.owner != null){
                  this.owner.flags &= ~0x10;
                  this.owner.flags &= ~0x20;
                  this.owner.posX = this.boundsBox[0] + 0x2100; 
                  this.owner.posY = this.boundsBox[1] + 0xA00;   
                  this.owner.layer2 = this.layer2 + 1;
            }

            // attach front passenger
            if((this.target == null) && (this.attributes[9] > 0)){
                  this.target = Game.findEntityAt(this.attributes[9]);
            }
            if(this.target != null){
                  this.target.flags &= ~0x10;
                  this.target.flags &= ~0x20;
                  this.target.posX = (this.boundsBox[2] - 0x1700); 
                  this.target.posY = this.boundsBox[1] + 0xA00;   
                  this.target.layer2 = this.layer2 + 1;
            }

            // exit screen cleanup
            if (this.bounds[2] < Game.colorTable[0]){
                if(this.leader != null){
                  this.leader.markRemoved();
                }
                if(this.owner != null){
                  this.owner.markRemoved();
                }
                if(this.target != null){
                  this.target.markRemoved();
                }
              break;
            }
          
        break;

      default:
        break;

      }

      return;

    } while(true);

  }

  private void processTrigger() {

    switch (this.attributes[0]) {
    case 0x0:
      // start a new cinematic, replacing any running one
      if (this.attributes[1] > 0) {

        // stop older cinematic
        if (Game.currentAnim != null) {
          Game.currentAnim.finish();
          Game.currentAnim = null;
        }
        // After the finish above this is always null, so a fresh track is created each time.
        if (Game.currentAnim == null) {
          Game.currentAnim = new TimelineTrack();
        }
        int id;
        // If the id isn't found, the new unloaded track stays in Game.currentAnim and the
        // trigger is not removed.
        if ((id = TimelineTrack.findSlot(this.attributes[1])) >= 0) {
          Game.currentAnim.start(id, null);
          Game.currentAnim.resume();
          aiMode = 0;
          if (Game.activeDialog != null) {
            Game.activeDialog.reset();
          }
          this.markRemoved();
        }

        return;
      }
      break;
    case 11:
      // run this trigger's cinematic and remove the trigger when it finishes
      if ((this.attributes[1] > 0) && (this.aiController == null)) {
        this.aiController = new TimelineTrack();
        this.aiController.start(TimelineTrack.findSlot(this.attributes[1]), null);
        this.aiController.resume();
      }
      if (this.aiController != null) {
        this.aiController.tick();
        if (this.aiController.isFinished()) {
          this.markRemoved();
        }
      }
      break;

    default:
      new StringBuffer().append("Unknow Type for TaskTrigger ID : ").append(this.ownerId);
    }
  }

    /**
     * Set while the player wears the costume: setFrame then sends the player's frames through
     * Player.mapAnimation. Read by Actor.setFrame; nothing in the build sets it yet.
     */
    static boolean costumeEnabled;

    /**
     * Set while the player rides along with a type-5 actor: act() copies that actor's position
     * onto the player each tick (isPlayerAttached reports it). Nothing in the build sets it yet.
     */
    static boolean playerAttached;

    /**
     * The player frames that carry a badge overlay (the frames setFrame maps to badge actions
     * 5, 6, 7, 8, 1, 2 and 3). Called by Actor.setFrame.
     */
    static boolean hasBadge(int frame) {
        return frame == 9 || frame == 10 || frame == 11 || frame == 60 || frame == 61
                || frame == 62 || frame == 106;
    }

    /**
     * AI type 7 (attributes[29]; 1..12 each have their own test, 7 is the guard). Called by the
     * type-1 update: a guard returns to state 6 instead of 8.
     */
    private boolean isGuard() {
        return attributes[29] == 7;
    }

    /**
     * A type-18 gun the player is riding (Game.player.owner) is not driven by the script.
     * Called by tick().
     */
    private boolean isPlayerControlled() {
        return Game.player.owner == this;
    }

    /**
     * Makes the current action loop (true) or play to its end once (false). Called by
     * updateState for the death actions 75 and 105.
     */
    final void setLooping(boolean loop) {
        if (loop != (lastStatus == -1)) setFrame(getCurrentAction(), loop ? -1 : 1);
    }
    /**
     * Runs before the state update of every actor and of the player (Actor.update,
     * Player.updateState): refreshes the hit box and the centre tile the state code reads.
     */
    final void preUpdate() {
        updateBoundsFor(1);
        getCenterTile();
    }

    /**
     * Patrol (state 6) and look-around (state 70), before the sight test: a player within 40
     * units is heard while no actor is alerted, and the actor turns to him so the test that
     * follows can see him.
     */
    private void updateSeek() {
        if (aiMode == 0 && Game.distanceBetween(this, Game.player) <= 40) {
            faceToward(Game.player.posX, Game.player.posY);
        }
    }

    /**
     * Type 101 (record 'e': attributes[0] the id of the actor it brings in, attributes[1] a delay
     * in ticks). Once on screen it waits out the delay, releases that actor (clears its hidden
     * and blocking flags) and removes itself.
     */
    private void updateSpawner() {
        updateBoundsFor(3);
        if (!Game.rectIntersects(bounds, Game.colorTable) || attributes[1]-- > 0) return;
        Actor actor = Game.findEntityAt(attributes[0]);
        if (actor != null) actor.clearFlags();
        markRemoved();
    }

    /**
     * The blocking tile types 21..24 (isTileOpen's closed types besides 0, 2 and 3). A falling
     * shot bounces on them as on type 3. Called by updateMovement.
     */
    private static boolean isFragile(int tile) {
        return tile >= 21 && tile <= 24;
    }

    /**
     * Called when the actor has run 65 units past the right view edge (state 17): it is put 65
     * units left of the left view edge, so state 17 hands over to state 16 and it runs in again.
     */
    private void beginNextPhase() {
        posX = Game.colorTable[0] - 16640;
    }

    /** No skill while a cutscene runs. Called by tryAttackOrSkill while aiMode is 0. */
    private boolean isCombatSuspended() {
        return Game.currentAnim != null && Game.currentAnim.isRunning();
    }

    /** The dash (state 43) plays action 22 instead of 21 when its target lies more above/below than beside. */
    private boolean useAlternateJump() {
        return MathUtil.abs(target3.posY - posY) > MathUtil.abs(target3.posX - posX);
    }

    /** A knocked-down actor that still has health (attributes[9]) gets up (action 50). */
    private boolean canRecover() {
        return attributes[9] > 0;
    }

    /** Water in the tile 40 units out along angle (the direction to the target). */
    private boolean isNearWater(int angle) {
        return isWaterTile(Game.tileAt((posX + 40 * MathUtil.cos(angle) >> 8) / 20, (posY + 40 * MathUtil.sin(angle) >> 8) / 20));
    }

    /** A solid tile 40 units out along angle (the direction to the target). */
    private boolean isBlockedNear(int angle) {
        return isSolidTile(Game.tileAt((posX + 40 * MathUtil.cos(angle) >> 8) / 20, (posY + 40 * MathUtil.sin(angle) >> 8) / 20));
    }

    /** Nothing keeps the actor on its target: it drops target3 (distanceToTarget then uses the player). */
    private void resetTarget() {
        target3 = null;
    }

	// Shallow-water tile (Actor.draw, player case: the ripple overlay, track 5 of animFrames2[14], and the feet
	// cut 4 px); type 15 is the tile Player's landing code splashes on next to the water tiles 4..7 (isWaterTile).
	static boolean isShallowTile(int t) {
		return t == 15;
	}

	// paintScene (Actor.java): the bar drawn over the actor shows attributes[9] of the maximum attributes[30];
	// an actor without a maximum has no bar.
	final boolean hasHealthBar() {
		return attributes[30] > 0;
	}

	// Camera-lock zones (Actor.java, the view-limit actor Game.bossSprite): a category-1 lock keeps the camera
	// even while the player is outside it, so another zone may not take the camera from it.
	final boolean hasCameraPriority() {
		return attributes[0] == 1;
	}

	// Actor.setAnim (type-1 record of a dying actor: action 105 with it, 75 without) and Actor.java:6280 (the
	// same 105/75 choice, called hasAltDeathAnim there): the record's flag 0x100, kept in attributes[43] by setAnim
	// and read nowhere else.
	final boolean targetMarker() {
		return attributes[43] != 0;
	}

	// handleTrigger, zone kind 17: an actor counts as linked to the zone while its bounds lie inside
	// or touch the zone's bounds (the same test that gives such type-1 actors attributes[52] = 100).
	final boolean isLinkedTo(Actor other) {
		return Game.rectContains(other.bounds, bounds) || Game.rectIntersects(other.bounds, bounds);
	}

    // Player: shots are deflected while reflecting is set and reflectDisabled is not. Nothing
    // sets them.
    static boolean reflecting;
    static boolean reflectDisabled;

    static boolean isReflecting() {
        return reflecting;
    }

    // Player (auto-target): the actor's side, compared with Game.playerTeam by Game.isEnemyTeam.
    int team;

    // Player state 1: a ready special makes the advance key start a grab instead of engage(1).
    static boolean specialReady;

    // Player: cleared in states 17, 54 and 57.
    static boolean comboActive;

    // Player.updateChase: a target in state 12 keeps the charge only while x is non-negative.
    static int x;

    // Player.fireProjectile: 2 after a shot.
    static int actionLock;

    // Player: 2 while the lock-on target (type -1) is not idle.
    static int lockTicks;

    // Player (mount cursor): added to the cursor x (attributes[18]) every frame.
    static int gravity;

    // Player: a near miss of the aim cursor sets 2.
    static int cursorMode;

    // Player (grab / counter): a stunned or busy target can not be grabbed or reversed.
    boolean stunned;
    boolean busy;
    // Player: a heavy target takes shot type 36 instead of 17.
    boolean heavy;

    boolean isStunned() {
        return stunned;
    }

    boolean isBusy() {
        return busy;
    }

    boolean isHeavy() {
        return heavy;
    }

    // Player (lock-on): idle is state 1.
    boolean isIdle() {
        return state == 1;
    }

    // Player.handleInteraction: the hit kind recorded by onHit (attributes[47]) is set.
    boolean hasHit() {
        return attributes[47] != 0;
    }

    // TimelineTrack (events 102 and 3-value command 10): the speech balloon this actor is showing,
    // a TransitionEffect started with this actor as owner; null when none.
    TransitionEffect effect;

	// Game.update: with the HAS-BLOOD setting off (Game.enabled false), listed actors for which
	// this holds are removed instead of updated (GameWorld.2 twin isGore(), World.8 twin isSolid()).
	// No file sets it.
	boolean bloody;

	final boolean isBloody() {
		return bloody;
	}
}
