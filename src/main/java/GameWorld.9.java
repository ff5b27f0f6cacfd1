/*
 * Keeps the shared static state of a play session and the helpers that act on it. Spawn methods
 * fill a short[] descriptor, pass it with a type code to Actor.create, then adjust attrs on the
 * actor that comes back. An actor array serves as a registry: registerSprite appends to it,
 * sortSpritesById orders it, and findSpriteById then binary-searches it by id. queryKeys turns a
 * bitmask into key codes and hands them to the MathUtil key queries. Rectangles are int[4] arrays
 * of {left, top, right, bottom}. player must be set before the spawn and HUD methods run, because
 * they read it directly.
 */
import javax.microedition.lcdui.Image;

public final class GameWorld extends MathUtil implements Tickable {
    static boolean enabled = true;

    static PlayerActor player;

    public static Actor cursorSprite;

    public static Hud2 hud;

    public static DialogLine dialog;

    public static int state;

    /**
     * Holds 20 rows whose inner arrays are not allocated here.
     */
    public static int[][] cellBounds = new int[20][];

    private static Image background;

    public static Image[] images;

    public static Font[] sprites;

    public static Font[] enemySprites;

    public static int level;

    private static boolean showDialog;
    private static boolean dirty3;

    private static Sprite currentButton;

    public static boolean cutsceneActive;

    public static int cameraY;

    /**
     * The rectangle that isAttackTarget tests actor bounds against.
     */
    public static int[] collisionRect;

    /**
     * Used as a rectangle in rectsIntersect by isAttackTarget and isInteractable.
     */
    public static int[] enemyKinds;

    /**
     * Goes up on every spawnWanderer call that passes its cap check. Once it reaches 8, no more
     * spawns happen.
     */
    public static int bossSpawns;

    /**
     * Counts the actors spawnFlyer has created. Spawning stops at 2.
     */
    public static int missCount;

    public static int selectedIndex;

    /**
     * spawnUnit copies this into attrs[3] of the next marker it makes, then resets it to 0, so the
     * coins go to exactly one marker.
     */
    public static int goldCoins;

    public static int actorCount;
    /**
     * Holds actorCount live entries and takes at most 1500. findSpriteById needs the entries
     * sorted by ascending id.
     */
    public static Actor[] actors;

    /**
     * While true, updateHud leaves the marker sprite as it is and does not draw it.
     */
    static boolean attackFlag;

    /**
     * Created lazily by updateHud and reused for every target after that.
     */
    private static Sprite bgmPlayer;
    /**
     * The id of the actor the HUD marker is following. -1 means none, which forces the animation
     * to restart on the next target.
     */
    private static int lastTargetId;
    /**
     * updateHud lowers this by one on every call. Once it goes negative, the frame snap in
     * updateHud stops.
     */
    static int busyCount;
    /**
     * Read by queryKeys modes 3 and 4 and compared with the expanded key codes.
     */
    private static int lastKind;
    private static int activeTicks;
    static int choiceIndex;
    public static int jingleMask;

    /**
     * Fills in speed 100 and bonus 0.
     */
    public static Actor spawnSprite(int kind, int angle, int x, int y, int hp, int width, int height, boolean shake, int pushX) {
        return spawnSpriteFull(kind, angle, x, y, hp, width, height, shake, pushX, 100, 0);
    }

    /**
     * Plays a sound for the kind, then works out the aim, speed unit and range. It packs these
     * into a type-2 descriptor and configures the actor if creation succeeds. It returns null when
     * Actor.create does.
     */
    public static Actor spawnSpriteFull(int kind, int angle, int x, int y, int hp, int width, int height, boolean shake, int pushX, int speed, int bonus) {
        // The sound plays before creation, so it is heard even when no actor is made.
        switch (kind) {
            case 2:
            case 5:
            case 8:
            case 12:
            case 18:
            case 20:
            case 27:
                playSound(14, 1);
                break;
            case 14:
            case 15:
                playSound(11, 1);
                break;
            case 16:
            case 17:
                playSound(28, 1);
                break;
            case 21:
            case 28:
                playSound(16, 1);
                break;
            case 23:
                playSound(24, 1);
                break;
            case 29:
                playSound(13, 1);
                break;
            default:
                playSound(19, 1);
                break;
        }
        int aim = angle;
        // Adds spread unless it is locked. While either key in mask 16416 is down (codes 11 and
        // 5), the jitter is ±2. Otherwise only kind 2 gets jitter, at ±6.
        if (!Actor.isSpreadLocked()) {
            if (queryKeys(0, 16416)) {
                aim = angle + MathUtil.randomInt(-2, 2);
            } else if (kind == 2) {
                aim = angle + MathUtil.randomInt(-6, 6);
            }
        }

        // Speed multiplier, 32 by default. Slow kinds use 3, so their velocity is about a tenth as
        // large.
        int unit = 32;
        if (Actor.isSlowKind(kind)) {
            unit = 3;
        } else if (kind == 13) {
            unit = 40;
        } else if (kind == 16 || kind == 17) {
            unit = 18;
        } else if (kind == 18) {
            unit = 60;
        } else if (kind == 22 || kind == 28) {
            unit = 15;
        }
        // Velocity is unit times the trig value. It is stored shifted right by 8, the same as the
        // position, so both use the same fixed-point scale.
        int px = unit * MathUtil.cos(aim);
        int pz = unit * MathUtil.sin(aim);
        int pxOff = px + pushX;
        // Default range is drawn from 10240–12800. The branches below can replace it.
        int range = MathUtil.randomInt(10240, 12800);
        int roll = MathUtil.randomInt(0, 100);
        if (kind == 27 || kind == 26 || kind == 0 || kind == 2) {
            // When the player's target is at altitude 5120, there is a 70% chance (roll below 70)
            // of a shorter range between 5120 and 10240.
            if (player.target != null && player.target.altitude == 5120) {
                if (roll < 70) {
                    range = MathUtil.randomInt(5120, 10240);
                } else {
                    range = MathUtil.randomInt(10240, 12800);
                }
            }
        } else if (kind == 1 || kind == 25 || kind == 5 || kind == 8 || kind == 12 || kind == 18 || Actor.isSlowKind(kind)) {
            if (player.altitude == 5120) {
                boolean hit;
                // If the shot can hit the player at altitude 5120, the range is pinned to exactly
                // 5120. Otherwise 90% of rolls give 8192–10240.
                if (hit = Actor.canHit(player, aim)) {
                    range = 5120;
                } else if (roll < 90) {
                    range = MathUtil.randomInt(8192, 10240);
                } else {
                    range = MathUtil.randomInt(10240, 12800);
                }
            }
        } else if (kind == 13) {
            range = 5120;
        }
        int dx = 1;
        int dy = 1;
        // Kind 2 shakes by 3 in both axes. The direction flips with tick parity: -3 on even ticks,
        // +3 on odd ones.
        if (kind == 2) {
            dy = 3;
            dx = 3;
            if (MathUtil.tickCount % 2 == 0) {
                dy = -3;
                dx = -3;
            }
        }
        if (shake) {
            setShakeOffset(dx, dy, 2);
        }
        // In state four, kind 0 moves at a third of the speed. For example, a pushed x velocity of
        // 96 becomes 32.
        if (kind == 0 && isStateFour()) {
            pxOff /= 3;
            pz /= 3;
        }
        short[] data;
        (data = new short[10])[0] = (short) kind;
        data[1] = -1;
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        data[4] = (short) (pxOff >> 8);
        data[5] = (short) (pz >> 8);
        data[6] = (short) range;
        data[7] = (short) (hp + 1);
        data[8] = (short) angle;
        data[9] = (short) speed;
        Actor actor;
        // Everything below is skipped when creation fails, and the null goes back to the caller.
        if ((actor = Actor.create(2, data)) != null) {
            actor.attrs[8] = width;
            actor.attrs[9] = height;
            actor.attrs[10] = width;
            actor.attrs[11] = height;
            // attrs[12] is taken from posY after create, so it depends on the position the
            // descriptor produced.
            actor.attrs[12] = actor.posY - height;
            actor.attrs[21] = bonus;
            // Kinds 13, 18 and 20 get 40 in attrs[18]. Every other kind gets 18.
            if (kind != 13 && kind != 18 && kind != 20) {
                actor.attrs[18] = 18;
            } else {
                actor.attrs[18] = 40;
            }
            // setup runs after the attrs are written. The sprite comes last, placed at drawX/drawY
            // as they stand after setup.
            actor.setup();
            actor.sprite = new Sprite(enemySprites[11], actor.drawX, actor.drawY);
        }
        return actor;
    }

    /**
     * Creates a type-15 actor at the given position, shifted by 8 like the others. The result is
     * not kept.
     */
    public static void spawnHitEffect(int x, int y) {
        short[] data;
        (data = new short[10])[1] = -1;
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        data[5] = 31;
        data[4] = 4;
        data[8] = -1;
        Actor.create(15, data);
    }

    /**
     * x is stored without the >> 8 shift. y follows cameraY but is never less than 40, so a
     * cameraY of 12 gives 40.
     */
    public static void spawnBlast(int x) {
        short[] data;
        (data = new short[10])[1] = -1;
        data[2] = (short) x;
        if (cameraY <= 40) {
            data[3] = 40;
        } else {
            data[3] = (short) cameraY;
        }
        data[5] = 2;
        data[4] = 36;
        data[8] = -1;
        data[7] = 21;
        Actor actor;
        if ((actor = Actor.create(15, data)) != null) {
            actor.speedFactor = 1024;
            actor.attrs[11] = 1;
        }
    }

    /**
     * The descriptor is partly filled before the cap check. Once missCount reaches 2 it is dropped
     * and nothing is created.
     */
    public static void spawnFlyer() {
        short[] data;
        (data = new short[14])[4] = 1;
        data[8] = 0;
        data[9] = 0;
        data[10] = 1;
        data[6] = 12;
        if (missCount >= 2) {
            return;
        }
        data[5] = 68;
        int flip;
        // About half of rolls (values 3–5 out of 0–5) take the first branch: vertical value -6,
        // attrs 3072 and kind 86. The rest use 100, 6144 and 87.
        if ((flip = MathUtil.randomInt(0, 5) > 2 ? 1 : 0) != 0) {
            data[7] = -6;
            data[11] = 3072;
            data[12] = 3072;
            // The spawn point is 120–1000 to the right of the view origin and up to 40 above it.
            data[2] = (short) ((short) MathUtil.randomInt(120, 1000) + Sprite.viewX(1));
            data[3] = (short) ((short) MathUtil.randomInt(-40, 0) + Sprite.viewY(1));
            data[5] = 86;
        } else {
            data[7] = 100;
            data[11] = 6144;
            data[12] = 6144;
            data[2] = (short) ((short) MathUtil.randomInt(120, 1000) + Sprite.viewX(1));
            data[3] = (short) ((short) MathUtil.randomInt(-40, 0) + Sprite.viewY(1));
            data[5] = 87;
        }
        // The count goes up just before Actor.create, whether or not creation succeeds.
        missCount++;
        Actor.create(4, data);
    }

    /**
     * Tiles are 40 units wide. A random tile is picked 0–20 columns and 6–12 rows from the view
     * origin. With viewX 400, a column offset of 10 gives column 20.
     */
    public static void spawnWanderer() {
        short[] data;
        (data = new short[14])[4] = 1;
        data[8] = 0;
        data[9] = 0;
        data[10] = 1;
        data[6] = 13;
        int offsetCol = MathUtil.randomInt(0, 20);
        int offsetRow = MathUtil.randomInt(6, 12);
        int col = offsetCol + Sprite.viewX(1) / 40;
        int row = offsetRow + Sprite.viewY(1) / 40;
        // Only tile values 1, 14 and 15 accept a spawn. The actor is centred in the tile: column
        // 20 gives x = 820.
        if (tileAt(col, row) == 1 || tileAt(col, row) == 14 || tileAt(col, row) == 15) {
            if (bossSpawns >= 8) {
                return;
            }
            data[5] = 131;
            data[7] = 20;
            data[11] = 0;
            data[12] = 0;
            data[2] = (short) (col * 40 + 20);
            data[3] = (short) (row * 40 + 20);
            data[13] = 100;
            Actor.create(4, data);
        }
        // The counter goes up whether or not the tile matched. Unmatched calls therefore use up
        // the limit of 8 as well.
        bossSpawns++;
    }

    /**
     * Creates a type-7 actor whose descriptor carries the kind and value. It returns the actor or
     * null.
     */
    public static Actor spawnMarker(int x, int y, int kind, int value) {
        int zero = 0;
        int val = value;
        int kd = kind;
        int yy = y;
        int xx = x;
        short[] data;
        (data = new short[7])[0] = 7;
        data[1] = -1;
        data[2] = (short) (xx >> 8);
        data[3] = (short) (yy >> 8);
        data[4] = (short) kd;
        data[5] = (short) val;
        data[6] = 0;
        Actor marker;
        return marker = Actor.create(7, data);
    }

    public static void queueSpawn(int x, int y, int kind, boolean z1, boolean z2, boolean z3, int extra, int extra2) {
        // Forces selectedIndex to 6 and passes extra2 through as the frame override.
        selectedIndex = 6;
        spawnUnit(x, y, -1, false, false, false, true, extra2);
    }

    public static void queueSpawnWithMode(int x, int y, int kind, boolean z1, boolean z2, boolean z3, int mode) {
        // The caller's mode becomes the marker selection. z2 decides whether the screen shakes.
        selectedIndex = mode;
        spawnUnit(x, y, -1, false, z2, false, true, -1);
    }

    public static void queueSpawnDefault(int x, int y, int kind, boolean z1, boolean z2, boolean z3, boolean z4) {
        // Always shakes and never forces a frame.
        spawnUnit(x, y, kind, z1, true, z3, z4, -1);
    }

    /**
     * Plays feedback, then places markers. With z3 it places a kind-4 marker, plus kind 51 if z4
     * is set. Otherwise, when selectedIndex is non-negative, it places one kind-51 marker and
     * picks its frame. It can also enter a screen and shake.
     */
    private static void spawnUnit(int x, int y, int kind, boolean z1, boolean z2, boolean z3, boolean z4, int forced) {
        int unit = 10;
        playSound(10, 1);
        playSfx(300);
        if (z3) {
            spawnMarker(x, y, 4, 0);
        }
        if (z3) {
            if (z4) {
                spawnMarker(x, y, 51, 0);
            }
        } else if (selectedIndex >= 0) {
            Actor marker;
            Actor spawned;
            int frame;
            // Frame choice: index 2 gives 10. Index 1 gives 19 in state four, 21 when the player
            // has a frame and a target whose attrs[53] is not 1, and 20 otherwise. Any other index
            // copies the player's frame, minus one in state four.
            if (selectedIndex == 2) {
                marker = spawnMarker(x, y, 51, selectedIndex);
                spawned = marker;
                frame = 10;
            } else if (selectedIndex == 1) {
                spawned = spawnMarker(x, y, 51, selectedIndex);
                if (isStateFour()) {
                    marker = spawned;
                    frame = 19;
                } else if (player.frameIndex > 0 && player.target != null && player.target.attrs[53] != 1) {
                    marker = spawned;
                    frame = 21;
                } else {
                    marker = spawned;
                    frame = 20;
                }
            } else {
                marker = spawnMarker(x, y, 51, selectedIndex);
                spawned = marker;
                frame = isStateFour() ? player.frame - 1 : player.frame;
            }
            if (marker != null) {
                marker.frame = frame;
            }
            // A forced frame other than -1 replaces the chosen one.
            if (forced != -1 && spawned != null) {
                spawned.frame = forced;
            }
            if (spawned != null && goldCoins > 0) {
                spawned.attrs[3] = goldCoins;
                goldCoins = 0;
            }
        }
        // Only a negative kind with z1 set enters the screen. jingleMask is set to -1 first.
        if (z1 && kind < 0) {
            jingleMask = -1;
            enterScreen();
        }
        if (z2) {
            setShakeOffset(1, 1, 16);
        }
    }

    public static void spawnAt(int x, int y) {
        spawnUnit(x, y, 32, false, true, false, false, -1);
    }

    /**
     * Type 8 actors qualify when attached and flag 8 is set. Type 9 actors qualify when attrs[7]
     * is 4 and they overlap enemyKinds. Any other actor needs flags 0x10 and 0x8000 clear, must
     * not be type 100, 101, 103 or 105, and needs either flag 8 or bounds that overlap
     * collisionRect.
     */
    static boolean isAttackTarget(Actor actor) {
        if (actor.type == 8 && actor.attached != null && (actor.flags & 8) != 0) {
            return true;
        }
        if (actor.type == 9 && actor.attrs[7] == 4 && rectsIntersect(actor.bounds, enemyKinds)) {
            return true;
        }
        if ((actor.flags & 0x10) == 0 && (actor.flags & 0x8000) == 0) {
            Actor candidate = actor;
            if ((actor.type != 100 && candidate.type != 101 && candidate.type != 103 && candidate.type != 105 ? 0 : 1) == 0) {
                if ((actor.flags & 8) == 0 && (actor.bounds == null || !rectsIntersect(actor.bounds, collisionRect))) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    // 从指定索引处插入对象
    private static void insertSprite(Actor[] list, Actor actor, int index, int last) {
        if (index >= 0 && index < list.length) {
            for (int i = last; i > index; i--) {
                list[i] = list[i - 1];
            }
            list[index] = actor;
        }
    }

    /**
     * Types 0, 2 and 200–202 are refused, as is the actor the player is holding (matched by id).
     * After that, flags 0x8000 and 0x20 must be clear, and the actor needs either flag 4 or bounds
     * that overlap enemyKinds.
     */
    static boolean isInteractable(Actor actor) {
        Actor candidate = actor;
        int blocked;
        switch (actor.type) {
            case 0:
            case 2:
            case 200:
            case 201:
            case 202:
                blocked = 1;
                break;
            default:
                blocked = player.heldActor != null && candidate.id == player.heldActor.id ? 1 : 0;
                break;
        }
        if (blocked != 0) {
            return false;
        }

        if ((actor.flags & 0x8000) == 0 && (actor.flags & 0x20) == 0) {
            if ((actor.flags & 4) == 0 && !rectsIntersect(actor.bounds, enemyKinds)) {
                return false;
            }
            return true;
        }
        return false;
    }

    // 排序后通过二分法执行查询
    static Actor findSpriteById(int id) {
        if (id < 0) {
            return null;
        }
        // With distinct non-negative ids in ascending order, id n can sit no later than index n,
        // so the upper bound can be cut to id. Example: ids {0,2,5,9}, searching for 5: hi = 3,
        // mid 1 gives 2 so lo becomes 2, mid 2 matches.
        int hi = MathUtil.min(actorCount - 1, id);
        int lo = 0;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            int found;
            // An id of -1 is treated like a larger id, and the search moves left.
            if ((found = actors[mid].id) != -1 && found <= id) {
                if (found < id) {
                    lo = mid + 1;
                    continue;
                }
                return actors[mid];
            }
            hi = mid - 1;
        }
        return null;
    }

    /**
     * Moves and draws the marker sprite over the given actor. A null actor, or one in state 46,
     * clears the tracked id and draws nothing.
     */
    public static void updateHud(Actor actor) {
        busyCount--;
        if (actor == null) {
            lastTargetId = -1;
            return;
        }
        if (actor.state == 46) {
            lastTargetId = -1;
            return;
        }
        if (attackFlag) {
            return;
        }
        if (bgmPlayer == null) {
            (bgmPlayer = new Sprite(enemySprites[8], toCellX(actor.posX), toCellY(actor.posY))).setAnimation(28, 1);
            lastTargetId = -1;
        }
        // Changing targets, or finishing the current run, restarts animation 10. The marker
        // therefore replays its intro on each new target.
        if (lastTargetId != actor.id || bgmPlayer.isDone()) {
            if (lastTargetId != actor.id) {
                lastTargetId = actor.id;
            }
            bgmPlayer.setAnimation(10, 1);
        }
        // The animation is frozen while the player is in state 3.
        if (player.state != 3) {
            bgmPlayer.update(MathUtil.frameDelta);
        }
        int px = toCellX(actor.posX);
        int py = toCellY(actor.posY);
        if (actor.type == 1) {
            // For type-1 actors in these states or action 55, the method returns before
            // positioning or drawing.
            if (actor.state == 37 || actor.state == 36 || actor.state == 34 || actor.state == 35 || actor.getAction() == 55 || actor.state == 22) {
                return;
            }
            bgmPlayer.setAnimation(28, -1);
            // After switching to looping animation 28, the frame jumps to the midpoint while
            // busyCount is non-negative and neither key in mask 16416 is down.
            if (bgmPlayer.getAnimation() == 28 && busyCount >= 0 && !queryKeys(0, 16416)) {
                bgmPlayer.setFrame(bgmPlayer.getFrameCount() / 2);
            }
            if (actor.state == 40) {
                if (actor.isFacingLeft()) {
                    px += 90;
                } else {
                    px -= 90;
                }
                py += 50;
            }
            // attrs[11] scales the offset as a percentage. Facing right and standing with 50: x +=
            // 6 * 50 / 100 = 3 and y += -90 * 50 / 100 = -45. The value 100 is excluded and takes
            // the fixed branch.
            if (actor.attrs[11] > 0 && actor.attrs[11] != 100) {
                int dxStep = 6;
                int dyStep = -90;
                if (actor.isCrouching() || actor.isProne()) {
                    dxStep = -24;
                    dyStep = -45;
                }
                if (actor.isFacingLeft()) {
                    px -= dxStep * actor.attrs[11] / 100;
                } else {
                    px += dxStep * actor.attrs[11] / 100;
                }
                py += dyStep * actor.attrs[11] / 100;
            } else {
                int dxStep = 6;
                int dyStep = -90;
                if (actor.isCrouching() || actor.isProne()) {
                    dxStep = 8;
                    dyStep = -45;
                }
                if (actor.isSeated()) {
                    dxStep = actor.isFacingLeft() ? -6 : 0;
                    dyStep = -48;
                }
                if (actor.isFacingLeft()) {
                    px -= dxStep;
                } else {
                    px += dxStep;
                }
                py += dyStep;
            }
        } else {
            // Of the other types, only type 15 is drawn, 70 units higher. All the rest return
            // without drawing.
            if (actor.type != 15) {
                return;
            }
            py -= 70;
        }
        bgmPlayer.setPosition(px, py);
        if (player.aimState != -1 && player.state != 56) {
            bgmPlayer.draw();
        }
        Actor.markerLit = false;
        // && binds tighter than ||: frame 16 always lights the marker, and frame 15 does so only
        // when aimState is 1.
        if (bgmPlayer.getFrame() == 16 || bgmPlayer.getFrame() == 15 && player.aimState == 1) {
            Actor.markerLit = true;
        }
    }

    /**
     * Disposes the registered actors, then nulls all 1000 pool slots and zeroes poolSize.
     */
    private static void clearSprites() {
        releaseSprites();
        for (int i = 0; i < 1000; i++) {
            Actor.pool[i] = null;
            Actor.poolSize = 0;
        }
    }

    // 强制销毁对象
    private static void releaseSprites() {
        // Each actor is disposed before its slot is nulled, and the count is reset only after the
        // loop.
        for (int i = 0; i < actorCount; i++) {
            actors[i].dispose();
            actors[i] = null;
        }
        actorCount = 0;
    }

    // 先比较深度，深度相同时比较Y坐标
    static boolean isSpriteBefore(Actor first, Actor second) {
        if (first.getDepth() < second.getDepth()) {
            return true;
        }
        if (first.getDepth() == second.getDepth() && first.posY < second.posY) {
            return true;
        }
        return false;
    }

    // 精灵注册
    static void registerSprite(Actor actor) {
        // Actors past 1500 are dropped without notice. Appending does not keep id order, so the
        // array must be sorted again before findSpriteById.
        if (actorCount < 1500) {
            actors[actorCount] = actor;
            actorCount++;
        }
    }

    /**
     * Uses an exchange sort with O(n²) comparisons. Position i takes any later entry when its own
     * id is larger or is -1.
     */
    private static void sortSpritesById(int unused) {
        for (int i = 0; i < actorCount - 1; i++) {
            for (int j = i; j < actorCount; j++) {
                if (actors[j].id != -1 && (actors[i].id > actors[j].id || actors[i].id == -1)) {
                    Actor tmp = actors[i];
                    actors[i] = actors[j];
                    actors[j] = tmp;
                }
            }
        }
    }

    // 将按键掩码展开成按键码，再按 mode 查询或清除
    private static boolean queryKeys(int mode, int mask) {
        // Bits 0x1–0x200 map to codes 6–15, bits 0x400–0x4000 to codes 1–5, 0x8000 and 0x10000 to
        // 18 and 19, and 0x40000 and 0x80000 to 16 and 17. Bit 0x20000 maps to nothing. For
        // example, 16416 = 0x4020 gives codes 11 and 5.
        int[] keys = new int[21];
        int count = 0;
        if ((mask & 1) != 0) {
            // count is still 0 here, so index 0 is used directly.
            keys[0] = 6;
            count++;
        }
        if ((mask & 2) != 0) {
            keys[count] = 7;
            count++;
        }
        if ((mask & 4) != 0) {
            keys[count] = 8;
            count++;
        }
        if ((mask & 8) != 0) {
            keys[count] = 9;
            count++;
        }
        if ((mask & 0x10) != 0) {
            keys[count] = 10;
            count++;
        }
        if ((mask & 0x20) != 0) {
            keys[count] = 11;
            count++;
        }
        if ((mask & 0x40) != 0) {
            keys[count] = 12;
            count++;
        }
        if ((mask & 0x80) != 0) {
            keys[count] = 13;
            count++;
        }
        if ((mask & 0x100) != 0) {
            keys[count] = 14;
            count++;
        }
        if ((mask & 0x200) != 0) {
            keys[count] = 15;
            count++;
        }
        if ((mask & 0x400) != 0) {
            keys[count] = 1;
            count++;
        }
        if ((mask & 0x800) != 0) {
            keys[count] = 2;
            count++;
        }
        if ((mask & 0x1000) != 0) {
            keys[count] = 3;
            count++;
        }
        if ((mask & 0x2000) != 0) {
            keys[count] = 4;
            count++;
        }
        if ((mask & 0x4000) != 0) {
            keys[count] = 5;
            count++;
        }
        if ((mask & 0x8000) != 0) {
            keys[count] = 18;
            count++;
        }
        if ((mask & 0x10000) != 0) {
            keys[count] = 19;
            count++;
        }
        if ((mask & 0x40000) != 0) {
            keys[count] = 16;
            count++;
        }
        if ((mask & 0x80000) != 0) {
            keys[count] = 17;
            count++;
        }
        // Modes 0–2 check down, hit and held. Mode 3 needs a hit on lastKind while activeTicks is
        // under 5. Mode 4 only compares with lastKind. These modes return true on the first match.
        // Mode 5 clears every key and returns false.
        for (int i = 0; i < count; i++) {
            switch (mode) {
                case 0:
                    if (MathUtil.isKeyDown(keys[i])) {
                        return true;
                    }
                    break;
                case 1:
                    if (MathUtil.isKeyHit(keys[i])) {
                        return true;
                    }
                    break;
                case 2:
                    if (MathUtil.isKeyHeld(keys[i])) {
                        return true;
                    }
                    break;
                case 3:
                    if (MathUtil.isKeyHit(keys[i]) && keys[i] == lastKind && activeTicks < 5) {
                        return true;
                    }
                    break;
                case 4:
                    if (lastKind == keys[i]) {
                        return true;
                    }
                    break;
                case 5:
                    MathUtil.clearKey(keys[i]);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    public static boolean isKeyPressed(int key) {
        return queryKeys(0, key);
    }

    public static boolean isKeyJustPressed(int key) {
        return queryKeys(1, key);
    }

    /**
     * Checks the fixed mask 16416, which is codes 11 and 5.
     */
    public static boolean isFireHeld(int key) {
        return queryKeys(2, 16416);
    }

    public static boolean hasActiveKey() {
        if (MathUtil.getPressedKey() != -1) {
            return true;
        }
        return false;
    }

    public static void flushInput() {
        MathUtil.clearAllKeys();
    }

    // 按键消除
    public static void consumeKeys(int key) {
        queryKeys(5, key);
    }

    public static void clearBounds(int[] bounds) {
        bounds[0] = 0;
        bounds[2] = 0;
        bounds[1] = 0;
        bounds[3] = 0;
    }

    /**
     * Removes the 8 fractional bits and subtracts the view origin. For example, 25600 becomes 100
     * - viewX(1).
     */
    public static int toCellX(int value) {
        return (value >> 8) - Sprite.viewX(1);
    }

    public static int toCellY(int value) {
        return (value >> 8) - Sprite.viewY(1);
    }

    /**
     * low is applied first, so if low is greater than high the result is high.
     */
    public static int clamp(int value, int low, int high) {
        int max;
        int min;
        return min = Math.min(max = Math.max(value, low), high);
    }

    /**
     * Inclusive, and a and b can come in either order. When a equals b, value must equal them.
     */
    private static boolean isBetween(int value, int a, int b) {
        if (a < b) {
            if (value >= a && value <= b) {
                return true;
            }
            return false;
        }
        if (value >= b && value <= a) {
            return true;
        }
        return false;
    }

    public static boolean isPointInArea(int x, int y, int x1, int y1, int x2, int y2) {
        if (isBetween(x, x1, x2) && isBetween(y, y1, y2)) {
            return true;
        }
        return false;
    }

    public static boolean isPointInRect(int x, int y, int[] rect) {
        if (isBetween(x, rect[0], rect[2]) && isBetween(y, rect[1], rect[3])) {
            return true;
        }
        return false;
    }

    // 判断矩形是否相交
    public static boolean rectsIntersect(int[] a, int[] b) {
        if (a[0] == 0 && a[2] == 0 && a[1] == 0 && a[3] == 0) {
            return false;
        }
        if (b[0] == 0 && b[2] == 0 && b[1] == 0 && b[3] == 0) {
            return false;
        }
        if (a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1]) {
            return true;
        }
        return false;
    }

    /**
     * Tests whether (a1,b1)-(a2,b2) overlaps (c1,d1)-(c2,d2), edges included. There is no
     * empty-rectangle check.
     */
    public static boolean rangesOverlap(int a1, int b1, int a2, int b2, int c1, int d1, int c2, int d2) {
        if (a1 <= c2 && a2 >= c1 && b1 <= d2 && b2 >= d1) {
            return true;
        }
        return false;
    }

    // 判断矩形是否包含
    public static boolean rectInside(int[] a, int[] b) {
        if (a[0] >= b[0] && a[1] >= b[1] && a[2] <= b[2] && a[3] <= b[3]) {
            return true;
        }
        return false;
    }
}
