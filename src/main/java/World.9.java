/*
 * Holds the game's shared world state in static fields and the routines that read and change it.
 * Actors are registered in allSprites through addSprite; compactSprites drops those marked for
 * removal, and prepareSpriteLists then collects the indices of sprites to process into indexTable.
 * Map queries go through mapLayout and mapSize, and input queries go through checkFlags, which
 * maps a bit mask to key ids. startChase places and paints a lazily built Animator over a sprite.
 * The rest are rectangle and distance helpers, full-screen fill and alpha-fade drawing, and a
 * parser that splits packed animation data into per-frame blocks.
 */
import javax.microedition.lcdui.Image;

public final class World extends MathUtil implements Updatable {
  static boolean active = true;
  private static boolean busy, loaded;
  static Player player;
  static boolean playerCollidedA;
  static int scrollX;
  static Actor boardSprite;
  public static Chaser camera;
  public static DialogBox dialog;
  public static Actor cursor;
  public static int frameCounter3;
  public static int[][] angleTable = new int[20][];
  private static TextRenderer currentMap = null;
  public static Image[] images;
  public static TextRenderer spriteSets[];
  public static Animator cursorA;
  private static Animator cursorC;
  public static Animator cursorSprite;
  public static TextRenderer blockTypes[];
  private static long elapsedTime;
  public static final int frameIndexMap[] = { 0, 1, -1, -1, -1, 23, 3, 4, 0, 6,
      -1, 25, 9, -1, 37, -1, 8, 29, -1, -1, 18, 33, 39, 48 };
  public static String[] labels;
  public static int level;
  public static int gridTable[];
  public static int helpIds[];
  public static int colStarts[];
  static boolean flagH;
  public static boolean finished2;
  public static boolean flagM2;
  private static Image backBuffer;
  public static int layoutTable[];
  public static int difficulty;
  /**
   * Index 0 is the map width and 1 the height, both in tiles. Indices 2 and 3 are the pixel bounds
   * checked by getTileAtPixel.
   */
  public static int[] mapSize;
  /**
   * Row-major tile grid: tile (tx, ty) is at tx + ty * mapSize[0]. Each stored value reads back
   * one higher through getTile and getTileAtPixel.
   */
  private static byte[] mapLayout;
  public static int cachedSpriteCount;
  /**
   * Number of live entries at the front of allSprites. addSprite, clearSprites and compactSprites
   * keep it in step with the array.
   */
  public static int killCount;
  public static Actor allSprites[];
  public static int activeCount2;
  public static int dynamicCount;
  static boolean blocked;
  /**
   * Built on the first startChase call that gets past the early returns, then reused for every
   * later sprite.
   */
  private static Animator actionBar;
  /**
   * ownerId of the sprite the action bar last followed, or -1 so that the next sprite restarts its
   * animation.
   */
  private static int lastState;
  static int deaths;
  /**
   * Set when some sprite has been flagged for removal. compactSprites only scans while it is true.
   */
  public static boolean flagQ2;
  /**
   * Filled by prepareSpriteLists with the allSprites indices selected this frame. orderCount
   * entries are valid.
   */
  private static int[] indexTable;
  private static int orderCount;
  private static int lastKey;
  private static int idleTicks;
  private static int flashLevel;
  public static int flashMode;
  public static int flashTimer;
  private static Image backgroundImage;
  private static int fadeStep;
  public static int shakeY;
  public static int lightLevel;
  private static int maxVolume;
  private static boolean flagZ;
  public static boolean cameraSmoothing;
  public static int enemyCount;
  private static int comboTimer;
  private static String creditsText;
  private static int textWrapWidth;
  private static int bossPhase, bossTimer;
  public static byte[][][] animFrames;
  public static short[] animDurations;
  private static int[] animOffsets;
  private static boolean flagAB;
  private static int bufferIndex;
  private static boolean flagA;
  private static boolean flagAF;

  /**
   * deaths drops on every call, early returns included. A null sprite or a state-46 sprite resets
   * lastState so the next valid sprite restarts the animation. Placement comes from the sprite's
   * screen position plus offsets chosen by kind, state and mode. Actor.aggressive is recomputed
   * only when the method reaches its end.
   */
  public static void startChase(Actor sprite) {
    deaths--;

    if (sprite == null) {
      lastState = -1;
      return;
    }

    if (sprite.state == 46) {
      lastState = -1;
      return;
    }

    if (blocked) {
      return;
    }
    if (actionBar == null) {
      actionBar = new Animator(blockTypes[8], toTileX(sprite.posX),
          toTileY(sprite.posY));
      actionBar.setAnimation(28, 1);
      lastState = -1;
    }

    // Animation 10 restarts when the bar moves to a different owner or when the current run has
    // ended.
    if ((lastState != sprite.ownerId) || actionBar.isFinished()) {
      if (lastState != sprite.ownerId) {
        lastState = sprite.ownerId;
      }
      actionBar.setAnimation(10, 1);
    }
    // The bar does not advance while the player is in state 3, so it holds its frame.
    if (player.state != 3) {
      actionBar.update(MathUtil.frameTime);
    }
    int screenX = toTileX(sprite.posX);
    int screenY = toTileY(sprite.posY);
    if (sprite.kind == 1) {
      if ((sprite.state == 37) || (sprite.state == 36)
          || (sprite.state == 34) || (sprite.state == 35)
          || (sprite.getAnimId() == 55) || (sprite.state == 22)) {
        return;
      }
      actionBar.setAnimation(28, -1);
      // 16416 sets bits 32 and 16384, which checkFlags maps to key ids 11 and 5. The bar skips to
      // its middle frame only while deaths is non-negative and neither key is held.
      if (((actionBar.getAnimation() == 28) && (deaths >= 0))
          && !checkFlags(0, 16416)) {
        actionBar.setFrame(actionBar.getFrameCount() / 2);
      }

      if (sprite.state == 40) {
        if (sprite.isFlipped()) {
          screenX += 45;
        } else {
          screenX -= 45;
        }

        screenY += 25;
      }

      // attributes[11] scales the offsets as a percentage. At 50 in the default mode, x moves by
      // 3*50/100 = 1 and y by -45*50/100 = -22. A value of 0 or 100 uses the unscaled branch
      // below.
      if ((sprite.attributes[11] > 0) && (sprite.attributes[11] != 100)) {
        int offsetX = 3;
        int offsetY = -45;
        if (sprite.isMode11() || sprite.isMode9()) {
          offsetX = -12;
          offsetY = -23;
        }
        if (sprite.isFlipped()) {
          screenX -= (offsetX * sprite.attributes[11]) / 100;
        } else {
          screenX += (offsetX * sprite.attributes[11]) / 100;
        }
        screenY += (offsetY * sprite.attributes[11]) / 100;
      } else {
        int offsetX = 3;
        int offsetY = -45;
        if (sprite.isMode11() || sprite.isMode9()) {
          offsetX = 8;
          offsetY = -23;
        }
        if (sprite.isMode4()) {
          offsetX = sprite.isFlipped() ? -3 : 0;
          offsetY = -25;
        }
        if (sprite.isFlipped()) {
          screenX -= offsetX;
        } else {
          screenX += offsetX;
        }
        screenY += offsetY;
      }
    } else {
      // Only kinds 1 and 15 get a bar; every other kind returns before it is positioned or
      // painted.
      if (sprite.kind != 15) {
        return;
      }
      screenY -= 35;
    }

    actionBar.setPosition(screenX, screenY);
    if ((player.actionState != -1) && (player.state != 56)) {
      actionBar.paint();
    }

    // Cleared first, so it stays true only for the frame where the bar shows frame 16, or frame 15
    // while the player's actionState is 1.
    Actor.aggressive = false;
    if ((actionBar.getCurrentFrame() == 16)
        || ((actionBar.getCurrentFrame() == 15) && (player.actionState == 1))) {
      Actor.aggressive = true;
    }
  }

  /**
   * Disposes every registered sprite, then nulls all 1000 slots of Actor.pool and zeroes
   * Actor.entityCount.
   */
  private static void resetSprites() {
    clearSprites();
    for (int i = 0; i < 1000; i++) {
      Actor.pool[i] = null;
      Actor.entityCount = 0;
    }
  }

  /**
   * Each entry's dispose runs before its slot is nulled, and killCount returns to 0 so addSprite
   * fills from the start.
   */
  private static void clearSprites() {
    for (int i = 0; i < killCount; i++) {
      allSprites[i].dispose();
      allSprites[i] = null;
    }
    killCount = 0;
  }

  /**
   * Orders first by getFrame2 and then by posY. For equal getFrame2 values, the sprite higher on
   * screen (smaller posY) comes first.
   */
  static boolean compareSprites(Actor lhs, Actor rhs) {
    if (lhs.getFrame2() < rhs.getFrame2()) {
      return true;
    }
    if ((lhs.getFrame2() == rhs.getFrame2())
        && (lhs.posY < rhs.posY)) {
      return true;
    }
    return false;
  }

  /**
   * Sprites past 1500 are dropped without notice, so allSprites needs at least 1500 slots.
   */
  static void addSprite(Actor sprite) {
    if (killCount < 1500) {
      allSprites[killCount] = sprite;
      killCount++;
    }
  }

  /**
   * Exchange sort on ownerId, ascending, costing O(n²) comparisons. sortKey is not read.
   */
  private static void sortSprites(int sortKey) {
    for (int i = 0; i < killCount - 1; i++) {
      for (int j = i; j < killCount; j++) {
        if ((allSprites[j].ownerId != -1) && ((allSprites[i].ownerId > allSprites[j].ownerId)
            || (allSprites[i].ownerId == -1))) {
          Actor tmp = allSprites[i];
          allSprites[i] = allSprites[j];
          allSprites[j] = tmp;
        }
      }
    }
  }

  /**
   * Removes sprites whose flags have bit 32768 set, disposing them. It slides the rest down in
   * their original order, so later draw order is unchanged. flagQ2 is cleared even when no scan
   * runs.
   */
  private static void compactSprites() {
    if (flagQ2) {
      int writeIndex = 0;
      for (int readIndex = 0; readIndex < killCount; readIndex++) {
        if ((allSprites[readIndex].flags & 32768) != 0) {
          allSprites[readIndex].dispose();
          allSprites[readIndex] = null;
        } else {
          if (writeIndex != readIndex) {
            allSprites[writeIndex] = allSprites[readIndex];
            allSprites[readIndex] = null;
          }
          writeIndex++;
        }
      }
      killCount = writeIndex;
    }
    flagQ2 = false;
  }

  /**
   * Counters and the Actor queue are reset before compaction, because indexTable must refer to
   * post-compaction positions. A sprite is kept if it is in view or its kind is on the fixed list.
   * At most 500 are kept; the rest are skipped for this frame.
   */
  private static void prepareSpriteLists() {
    activeCount2 = 0;
    dynamicCount = 0;
    cachedSpriteCount = 0;
    Actor.resetQueue();
    compactSprites();
    orderCount = 0;
    for (int index = 0; index < killCount; index++) {
      Actor sprite;
      if (((sprite = allSprites[index]).isInView()) || (sprite.kind == 104)
          || (sprite.kind == 100) || (sprite.kind == 101)
          || (sprite.kind == 102) || (sprite.kind == 103)
          || (sprite.kind == 105) || (sprite.kind == 106)
          || (sprite.kind == 107) || (sprite.kind == 108)
          || (sprite.kind == 109) || (sprite.kind == 2)
          || (sprite.kind == 8) || (sprite.kind == 0)
          || (sprite.kind == 23) || (sprite.kind == 6)
          || (sprite.kind == 21) || (sprite.kind == 22)
          || (sprite.kind == 18) || (sprite.kind == 9)) {
        if (orderCount < 500) {
          indexTable[orderCount++] = index;
        }
      }
    }
  }

  // Maps each set bit of flagMask to a key id, then tests or clears those keys as mode selects.
  private static boolean checkFlags(int mode, int flagMask) {
    // Sized 21, above the 19 mappable bits. Bit 131072 has no key id and is ignored.
    int[] ids = new int[21];
    int count = 0;
    if ((flagMask & 1) != 0) {
      ids[0] = 6;
      count = 0 + 1;
    }
    if ((flagMask & 2) != 0) {
      ids[count] = 7;
      count++;
    }
    if ((flagMask & 4) != 0) {
      ids[count] = 8;
      count++;
    }
    if ((flagMask & 8) != 0) {
      ids[count] = 9;
      count++;
    }
    if ((flagMask & 16) != 0) {
      ids[count] = 10;
      count++;
    }
    if ((flagMask & 32) != 0) {
      ids[count] = 11;
      count++;
    }
    if ((flagMask & 64) != 0) {
      ids[count] = 12;
      count++;
    }
    if ((flagMask & 128) != 0) {
      ids[count] = 13;
      count++;
    }
    if ((flagMask & 256) != 0) {
      ids[count] = 14;
      count++;
    }
    if ((flagMask & 512) != 0) {
      ids[count] = 15;
      count++;
    }
    if ((flagMask & 1024) != 0) {
      ids[count] = 1;
      count++;
    }
    if ((flagMask & 2048) != 0) {
      ids[count] = 2;
      count++;
    }
    if ((flagMask & 4096) != 0) {
      ids[count] = 3;
      count++;
    }
    if ((flagMask & 8192) != 0) {
      ids[count] = 4;
      count++;
    }
    if ((flagMask & 16384) != 0) {
      ids[count] = 5;
      count++;
    }
    if ((flagMask & 32768) != 0) {
      ids[count] = 18;
      count++;
    }
    if ((flagMask & 65536) != 0) {
      ids[count] = 19;
      count++;
    }
    if ((flagMask & 262144) != 0) {
      ids[count] = 16;
      count++;
    }
    if ((flagMask & 524288) != 0) {
      ids[count] = 17;
      count++;
    }

    // Modes: 0 held, 1 pressed, 2 released, 3 pressed again on lastKey while idleTicks is under 5,
    // and 4 lastKey equals a mapped id. These return true on the first match. Mode 5 clears every
    // mapped key and always returns false.
    for (int k = 0; k < count; k++) {
      switch (mode) {
        case 0:
          if (MathUtil.isKeyHeld(ids[k])) {
            return true;
          }
          break;

        case 1:
          if (MathUtil.isKeyPressed(ids[k])) {
            return true;
          }
          break;

        case 2:
          if (MathUtil.isKeyReleased(ids[k])) {
            return true;
          }
          break;

        case 3:
          if (MathUtil.isKeyPressed(ids[k])
              && (ids[k] == lastKey)
              && (idleTicks < 5)) {
            return true;
          }
          break;

        case 4:
          if (lastKey == ids[k]) {
            return true;
          }
          break;
        case 5:
          MathUtil.clearKey(ids[k]);
          break;
      }
    }

    return false;
  }

  public static boolean testStateFlags(int flagMask) {
    return checkFlags(0, flagMask);
  }

  public static boolean testSelectFlags(int flagMask) {
    return checkFlags(1, flagMask);
  }

  /**
   * key is not read; the test is always a release of the keys in mask 16416.
   */
  public static boolean isFlagPressed(int key) {
    return checkFlags(2, 16416);
  }

  public static boolean hasPendingInput() {
    if (MathUtil.getPendingKey() != -1) {
      return true;
    }
    return false;
  }

  public static void flushInput() {
    MathUtil.clearKeys();
  }

  public static void applyFlags(int flagMask) {
    checkFlags(5, flagMask);
  }

  /**
   * An all-zero rect is what rectsIntersect treats as empty.
   */
  public static void resetBounds(int[] bounds) {
    bounds[0] = 0;
    bounds[2] = 0;
    bounds[1] = 0;
    bounds[3] = 0;
  }

  /**
   * The shift drops the low 8 bits of the position, then the view origin from Animator is
   * subtracted. The result is in screen coordinates.
   */
  public static int toTileX(int pixel) {
    return (pixel >> 8) - Animator.getViewX(1);
  }

  public static int toTileY(int pixel) {
    return (pixel >> 8) - Animator.getViewY(1);
  }

  public static int clampValue(int value, int low, int high) {
    return Math.min(Math.max(value, low), high);
  }

  /**
   * Inclusive at both ends, and it accepts the bounds in either order, so (5, 10, 2) is true.
   */
  private static boolean isInRange(int value, int from, int to) {
    if (from < to) {
      if ((value >= from) && (value <= to)) {
        return true;
      }
    } else {
      if ((value >= to) && (value <= from)) {
        return true;
      }
    }
    return false;
  }

  public static boolean rangesOverlap(int x, int y, int x1, int y1,
      int x2, int y2) {
    if (isInRange(x, x1, x2) && isInRange(y, y1, y2)) {
      return true;
    }
    return false;
  }

  public static boolean pointInRect(int x, int y, int[] rect) {
    if (isInRange(x, rect[0], rect[2])
        && isInRange(y, rect[1], rect[3])) {
      return true;
    }
    return false;
  }

  /**
   * Rects are laid out as {x1, y1, x2, y2} and edges are inclusive, so touching edges count. An
   * all-zero rect on either side never intersects.
   */
  public static boolean rectsIntersect(int[] a, int[] b) {
    if (a[0] == 0 && a[2] == 0 && a[1] == 0 && a[3] == 0) {
      return false;
    }
    if (b[0] == 0 && b[2] == 0 && b[1] == 0 && b[3] == 0) {
      return false;
    }
    if ((a[0] <= b[2]) && (a[2] >= b[0]) && (a[1] <= b[3])
        && (a[3] >= b[1])) {
      return true;
    }
    return false;
  }

  public static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2,
      int bx1, int by1, int bx2, int by2) {
    if ((ax1 <= bx2) && (ax2 >= bx1) && (ay1 <= by2) && (ay2 >= by1)) {
      return true;
    }
    return false;
  }

  /**
   * Tests that inner lies wholly inside outer, edges included, not a partial overlap.
   */
  public static boolean intersects(int[] inner, int[] outer) {
    if ((inner[0] >= outer[0]) && (inner[1] >= outer[1])
        && (inner[2] <= outer[2]) && (inner[3] <= outer[3])) {
      return true;
    }
    return false;
  }

  /**
   * Only kind-2 sprites whose attributes[0] is not 7 are tested. The segment runs from
   * attributes[1..2], shifted left 8 into posX units, to the current position. The cheap test
   * rejects segments with both ends beyond the same side of the rect before
   * MathUtil.segmentHitsRect is called.
   */
  public static boolean spriteHitsRect(Actor sprite, int[] rect) {
    if ((sprite == null) || (rect == null)) {
      return false;
    }
    if ((sprite.kind != 2) || (sprite.attributes[0] == 7)) {
      return false;
    }
    int sx = sprite.attributes[1] << 8;
    int sy = sprite.attributes[2] << 8;
    int px = sprite.posX;
    int py = sprite.posY;
    int rectW = rect[2] - rect[0];
    int rectH = rect[3] - rect[1];
    int rectX = rect[0];
    int rectY = rect[1];
    if (((sx < rectX) && (px < rectX))
        || ((sy < rectY) && (py < rectY))
        || ((sy > rectY + rectH) && (py > rectY + rectH))
        || ((sx > rectX + rectW) && (px > rectX + rectW))) {
      return false;
    }
    if (MathUtil.segmentHitsRect(sx, sy, px, py, rectX, rectY, rectW, rectH) != 0) {
      return true;
    }
    return false;
  }

  public static boolean collidesWith(Actor sprite, int[] rect) {
    if ((sprite == null) || (sprite.targetBox == null)
        || (rect == null)) {
      return false;
    }
    if ((sprite.kind != 2) || (sprite.attributes[0] == 7)) {
      return false;
    }
    return rectsIntersect(sprite.targetBox, rect);
  }

  /**
   * Octagonal approximation of Euclidean distance: max + min - min/2 - min/4 + min/8. For deltas
   * of 3 and 4 units after the shift, it gives 7 - 1 - 0 + 0 = 6.
   */
  public static int tileDistance(int x1, int y1, int x2, int y2) {
    int dx = (x2 - x1) >> 8;
    int dy = (y2 - y1) >> 8;
    int absDx = dx;
    if ((dx == 0) && (dy == 0)) {
      return 0;
    }
    if (absDx < 0) {
      absDx = -absDx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    int min = (absDx > dy) ? dy : absDx;
    return (absDx + dy) - (min >> 1) - (min >> 2) + (min >> 3);
  }

  public static int distanceBetween(Actor first, Actor second) {
    return tileDistance(first.posX, first.posY, second.posX,
        second.posY);
  }

  /**
   * Out-of-map pixels read as 2. Inside the map, tiles are 20 pixels square, so pixel (45, 61)
   * reads tile (2, 3).
   */
  public static int getTileAtPixel(int x, int y) {
    if ((x < 0) || (x >= mapSize[2]) || (y < 0)
        || (y >= mapSize[3])) {
      return 2;
    }
    int tx = x / 20;
    int ty = y / 20;
    return mapLayout[tx + (ty * mapSize[0])] + 1;
  }

  public static int getTile(int tx, int ty) {
    if ((tx < 0) || (tx >= mapSize[0]) || (ty < 0)
        || (ty >= mapSize[1])) {
      return 2;
    }
    return mapLayout[tx + (ty * mapSize[0])] + 1;
  }

  /**
   * layer is not read. A cleared tile afterwards reads 1 through getTile.
   */
  public static boolean clearTile(int tx, int ty, int layer) {
    if ((tx < 0) || (tx >= mapSize[0]) || (ty < 0)
        || (ty >= mapSize[1])) {
      return false;
    }
    mapLayout[tx + (ty * mapSize[0])] = 0;
    return true;
  }

  /**
   * Steps from row y by step until a tile passes Actor.isSolidType. It returns the signed row
   * distance, or 0 if the scan leaves its bounds first.
   */
  public static int scanForBlocker(int x, int y, int step) {
    int pos = y + step;
    while (!Actor.isSolidType(getTile(x, pos))) {
      if (y < 0 || y >= mapSize[1])
        return 0;
      if ((pos += step) < 0 || pos >= mapSize[1])
        return 0;

    }
    return pos - y;
  }

  public static void setIdleMode() {
    flashMode = 2;
    flashLevel = 0;
  }

  public static void setActiveMode() {
    flashMode = 1;
    flashLevel = 16;
  }

  public static void setShakeTicks(int ticks) {
    flashTimer = 5;
  }

  public static void setFadeStep() {
    fadeStep = 2;
  }

  /**
   * Builds a 200x60 image filled with color and tiles it 2x4 to cover 400x240. The image is
   * dropped after drawing, so each call rebuilds it with that call's color.
   */
  private static void drawFade(int color) {
    if (backgroundImage == null) {
      int count = 12000;
      int[] pixels = new int[12000];
      while (count > 0) {
        pixels[--count] = color;
      }
      backgroundImage = MathUtil.createImage(pixels, 200, 60, true);
    }
    for (int col = 0; col < 2; col++) {
      for (int row = 0; row < 4; row++) {
        MathUtil.drawImage(backgroundImage, col * 200, row * 60, 20);
      }
    }
    backgroundImage = null;
  }

  /**
   * When flagZ is set, it first reseeds shakeY from base and sets the ceiling to 100. Each call
   * lowers shakeY by 1 and adds step on a repeated press. With base 50 and step 3, a press gives
   * 52. It returns 1 at the ceiling, 0 at or below 1, and 2 while still in between; either end
   * sets flagZ for the next reseed.
   */
  public static int stepSweep(int unusedA, int base, int unusedB, int step) {
    if (flagZ) {
      maxVolume = base;
      lightLevel = 100;
      shakeY = maxVolume;
      flagZ = false;
    }
    shakeY--;
    if (checkFlags(3, 16416)) {
      shakeY += step;
    }
    if (shakeY >= lightLevel) {
      shakeY = lightLevel;
      flagZ = true;
      return 1;
    } else if (shakeY <= 1) {
      shakeY = 0;
      flagZ = true;
      return 0;
    } else {
      return 2;
    }
  }

  /**
   * Non-positive amounts fall back to 1 with smoothing off, the same state resetShake sets.
   */
  public static void setShakeAmount(int amount) {
    if (amount <= 0) {
      enemyCount = 1;
      cameraSmoothing = false;
      return;
    }
    enemyCount = amount;
    cameraSmoothing = true;
  }

  public static void resetShake() {
    cameraSmoothing = false;
    enemyCount = 1;
  }

  /**
   * Sums the font widths from spriteSets[4] for every character.
   */
  private static int measureText(String text) {
    int width = 0;
    for (int i = 0; i < text.length(); i++) {
      width += spriteSets[4].charWidth(text.charAt(i));
    }
    return width;
  }

  /**
   * These predicates read difficulty as a mode code: 6, 0 or 1, 4, 3, 5, and 7 or 8. Each code
   * belongs to exactly one predicate.
   */
  static boolean isGameOverMode() {
    if (difficulty == 6) {
      return true;
    }
    return false;
  }

  static boolean isMenuMode() {
    if ((difficulty == 0) || (difficulty == 1)) {
      return true;
    }
    return false;
  }

  static boolean isHardMode() {
    if (difficulty == 4) {
      return true;
    }
    return false;
  }

  static boolean isLoadingMode() {
    if (difficulty == 3) {
      return true;
    }
    return false;
  }

  static boolean isMenuOpen() {
    if (difficulty == 5) {
      return true;
    }
    return false;
  }

  static boolean isTransitionMode() {
    if ((difficulty == 7) || (difficulty == 8)) {
      return true;
    }
    return false;
  }

  /**
   * indexA and indexB are not read. Each call restarts the timers and phase, so the text starts
   * from its beginning.
   */
  private static void setText(String text, int indexA, int indexB) {
    comboTimer = 0;
    creditsText = text;
    textWrapWidth = 252;
    bossTimer = 24;
    bossPhase = 0;
  }

  // Splits the packed animation data into per-frame byte blocks; each block gets its part offset appended as two bytes.
  private static void loadAnimations(byte[] data) {
    // Reads data[0] as the animation count. Parsing starts at byte 1.
    int pos = 0;
    pos++;
    short count;
    animFrames = new byte[count = (short) data[0]][][];
    animDurations = new short[count];
    for (int a = 0; a < count; a++) {
      // Multi-byte fields are little-endian, low byte first.
      animDurations[a] = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
      pos += 2;
      byte frameCount = data[pos++];
      // Two header bytes per animation are skipped.
      pos += 2;
      animFrames[a] = new byte[frameCount][];
      int[] offsets = new int[frameCount];
      for (int f = 0; f < frameCount; f++) {
        int start = pos;
        byte type = data[pos++];
        pos++;
        // Frame types 2 and 3 carry two extra header bytes before the part count.
        switch (type) {
          case 2:
            pos += 2;
            break;

          case 3:
            pos += 2;
            break;
        }
        short partCount = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
        pos += 2;
        int partStart = pos;
        for (int p = 0; p < partCount; p++) {
          pos += 2;
          byte cmdCount = data[pos++];
          for (int c = 0; c < cmdCount; c++) {
            byte cmd;
            // data is signed, so only commands 100 to 127 reach this table. Their lengths come
            // from animOffsets, which must be filled before parsing.
            if ((cmd = data[pos++]) >= 100) {
              pos += getAnimOffset(cmd);
            } else {
              switch (cmd) {
                case 11:
                case 12:
                case 21:
                case 31:
                case 41:
                  pos += 2;
                  pos += 2;
                  break;

                case 22:
                case 32:
                case 42:
                  pos++;
                  break;

                case 23:
                case 24:
                case 25:
                case 43:
                case 44:
                  pos += 4;
                  break;

                case 26:
                  pos += 8;
                  break;

                case 34:
                case 35:
                case 36:
                  // Command 34 skips (0+1)*2 + 2 = 4 bytes, 35 skips 6, and 36 skips 8.
                  pos += (((cmd - 34) % 3 + 1) << 1) + 2;
                  break;

                case 37:
                case 38:
                case 39:
                  // Command 37 skips (3%3+1)*2 = 2 bytes, 38 skips 4, and 39 skips 6.
                  pos += ((cmd - 34) % 3 + 1) << 1;
                  break;
              }
            }
          }
        }
        int size = pos - start;
        // Two bytes are added to hold the distance from the frame start to its first part, stored
        // low byte first.
        animFrames[a][f] = new byte[size + 2];
        offsets[f] = partStart - start;
        System.arraycopy(data, start, animFrames[a][f], 0, size);
        animFrames[a][f][size] = (byte) offsets[f];
        animFrames[a][f][size + 1] = (byte) (offsets[f] >> 8);
      }
    }
  }

  static int getAnimOffset(int cmd) {
    return animOffsets[cmd - 100];
  }

  /**
   * Opens layer 4 and clips to 400x240. exitGameplay undoes both, so the two calls are meant to be
   * paired.
   */
  public static void enterGameplay() {
    int height = 240;
    int width = 400;
    int originX = 0;
    int originY = 0;
    MathUtil.beginLayer(4);
    MathUtil.setClip(0, 0, 400, 240);
    flagAB = true;
    bufferIndex = 0;
  }

  private static void exitGameplay() {
    MathUtil.endLayer(4);
    MathUtil.resetClip();
    flagAB = false;
    bufferIndex = 0;
  }

  /**
   * Scales the alpha of frame index in framePixels[0] in place. Pixels whose RGB is 16711935 are
   * left unchanged. Alpha 255 at 50 percent becomes 127. Repeated calls compound, and indices
   * outside 0..lastFrame are ignored.
   */
  private static void fadeTileAlpha(TextRenderer renderer, int index, int percent) {
    if ((index < 0) || (index > renderer.lastFrame)) {
      return;
    }
    for (int j = 0; j < renderer.framePixels[0][index].length;) {
      if ((renderer.framePixels[0][index][j] & 16777215) != 16711935) {
        int alpha;
        int newAlpha = ((alpha = renderer.framePixels[0][index][j] >> 24) & 255)
            * percent / 100;
        renderer.framePixels[0][index][j] &= 16777215;
        renderer.framePixels[0][index][j] |= (newAlpha & 255) << 24;
      }
      j++;
    }
  }

}
