/**
 * Runs the in-game screen from static state and helpers: a tile-type grid sized by mapSize, a
 * sprite list kept sorted by id so it can be binary searched, key input folded into bit masks, and
 * HUD drawing into GameCanvas.offscreen. keyPressed and keyReleased update the masks that
 * isKeyPressed and isKeyHeld test. Level data passes through parseScripts, loadTexts and
 * markUsedResources, which fill scripts, texts and usedResources. Sprite positions are fixed point
 * with 8 fractional bits, so the helpers shift right by 8 to get pixels. Shots and effects are
 * built as short parameter arrays and passed to Sprite.create.
 */
public final class GameScreen2 extends GameCanvas {
   static boolean running = false;
   static Actor player;
   static Sprite selected;
   public static LevelData level;
   public static MenuNode menu;
   public static Sprite focus;
   public static Sprite marker;
   public static int stage;
   private static int counter;
   private static int state;
   private static int nextState;
   private static int pendingIndex = -1;
   private static int pendingValue = -1;
   private static boolean pendingFlag = false;
   private static int progress;
   private static int progressMax;
   private static String currentName;
   private static byte[] currentData;
   private static Animation hudAnimation;
   public static Animation weaponAnimation;
   public static Sprite2[] sheets;
   public static boolean drawFlag;
   // [0] columns, [1] rows, [2] width in pixels, [3] height in pixels
   public static int[] mapSize;
   /**
    * One byte per map cell in row-major order, stored as the tile type minus 1; tileTypeAtCell
    * adds the 1 back and setTileType subtracts it.
    */
   private static byte[] tileTypes;
   private static byte[] levelObjects;
   /**
    * Box in the [left, top, right, bottom] layout that boxesIntersect reads; isTargetable uses it
    * to reject sprites outside it.
    */
   private static int[] visibleBox;
   public static Sprite spare;
   public static int tickCount;
   /**
    * Twelve flags, one per resource index, which markUsedResources clears and then sets to 1 for
    * each resource the level's objects refer to.
    */
   private static int[] usedResources;
   public static final int[] typeResources;
   public static final int[] pickupResources;
   public static final int[] enemyResources;
   private static int spriteCount;
   /**
    * Filled by addSprite up to 290 entries; findSprite only works after sortSprites has ordered
    * them by id.
    */
   private static Sprite[] sprites;
   public static boolean enabledFlag;
   static int heldKeys;
   private static int lastKey;
   private static int currentKeys;
   static int pressedKeys;
   private static int releasedKeys;
   /**
    * pointXs and pointYs are parallel arrays with room for 15 points, filled by addPoint;
    * pointCount is how many are in use.
    */
   private static int[] pointXs;
   private static int[] pointYs;
   private static int pointCount;
   private static int transitionStep;
   private static int transitionMode;
   public static int phase;
   private static boolean updatesEnabled;
   public static boolean scaled;
   public static int scaleDivisor;
   public static byte[][][] scripts;
   public static short[] scriptIds;
   private static int[] customParamSizes;
   private static int scrollOffset;
   private static int scrollSpeed;
   public static String[] texts;
   public static boolean weaponAnimating;
   private static boolean indicatorShown;
   static int[] slotIds;
   static int[] slotCounts;
   static int[] slotValues;
   private static int[] slotLimits;
   static int[] slotSteps;
   static int[] slotSizes;

   // Half of the value, limited to +/- the bound (the bound is divided by the scale when scaling is on).
   private static int clampedHalf(int value, int bound) {
      int limit = bound;
      if(scaled) {
         limit = bound / scaleDivisor;
      }

      int half;
      // Example: value 50 and bound 20 with scaleDivisor 2 give a limit of 10, so the half of 25
      // is cut down to 10; value -50 gives -10.
      if((half = value / 2) > limit) {
         half = limit;
      } else if(half < -limit) {
         half = -limit;
      }

      return half;
   }

   /**
    * Plays a sound or effect for the kind, adds random spread to the angle, picks a random travel
    * range, and creates a type-2 sprite moving 32 units per direction step, recording the origin
    * in its attrs.
    */
   public static Sprite spawnShot(int kind, int angle, int x, int y, int level, int originX, int originY, int extra) {
      switch(kind) {
      case 0:
      case 1:
      case 3:
         // Kind 0 uses effect 7 only when player.attrs[16] is 2; kinds 1 and 3, and kind 0
         // otherwise, use effect 31.
         if(kind == 0 && player.attrs[16] == 2) {
            triggerEffect(7, 1);
            break;
         }

         triggerEffect(31, 1);
         break;
      default:
         break;
      }

      int spread = angle;
      // 16416 is the sum of the masks 16384 and 32 from keyMask, so either key gives a spread of
      // up to 2; otherwise kind 2 gets up to 6 and the other kinds none.
      if(isKeyPressed(16416)) {
         spread = angle + GameCanvas.random(-2, 2);
      } else if(kind == 2) {
         spread = angle + GameCanvas.random(-6, 6);
      }

      int dx = 32 * GameCanvas.directionX(spread);
      int dy = 32 * GameCanvas.directionY(spread);
      // Default range is 10240 to 12800; the branches below only shorten it when the relevant
      // sprite's reach is 5120.
      int range = GameCanvas.random(10240, 12800);
      int roll = GameCanvas.random(0, 100);
      // Kinds 1, 5, 8 and 14 check the player's reach and shorten the range 90% of the time; kinds
      // 0 and 2 check the player's target instead and shorten it 70% of the time, to 5120 to
      // 10240.
      if(kind != 0 && kind != 2) {
         if((kind == 1 || kind == 5 || kind == 8 || kind == 14) && ((Sprite)player).reach == 5120) {
            if(roll < 90) {
               range = GameCanvas.random(7680, 10240);
            } else {
               range = GameCanvas.random(10240, 12800);
            }
         }
      } else if(player.target != null && ((Sprite)player.target).reach == 5120) {
         if(roll < 70) {
            range = GameCanvas.random(5120, 10240);
         } else {
            range = GameCanvas.random(10240, 12800);
         }
      }

      // Positions and velocity are stored as whole pixels (shifted right by 8), and level is
      // stored plus one.
      short[] params = new short[9];
      params[0] = (short)kind;
      params[1] = -1;
      params[2] = (short)(x >> 8);
      params[3] = (short)(y >> 8);
      params[4] = (short)(dx >> 8);
      params[5] = (short)(dy >> 8);
      params[6] = (short)range;
      params[7] = (short)(level + 1);
      params[8] = (short)angle;
      Sprite shot;
      // Sprite.create can return null; then no attrs are set and null is returned to the caller.
      if((shot = Sprite.create(2, params)) != null) {
         shot.attrs[8] = originX;
         shot.attrs[9] = originY;
         shot.attrs[10] = originX;
         shot.attrs[11] = originY;
         // attrs[12] holds how far the shot's y lies from originY at creation.
         shot.attrs[12] = shot.posY - originY;
         shot.attrs[18] = 2;
         shot.refresh();
      }

      return shot;
   }

   /**
    * Packs type 7, the position in pixels and the variant into seven shorts; the result of
    * Sprite.create, which may be null, is returned as is.
    */
   public static Sprite createEffect(int x, int y, int size, int variant) {
      short[] params = new short[7];
      params[0] = 7;
      params[1] = -1;
      params[2] = (short)(x >> 8);
      params[3] = (short)(y >> 8);
      params[4] = (short)3;
      params[5] = (short)variant;
      params[6] = 0;
      return Sprite.create(7, params);
   }

   public static void explode(int x, int y, int size, boolean flag1, boolean flag2, boolean flag3, int variant) {
      explodeAt(x, y);
   }

   /**
    * explode and addExplosion both end here, so every explosion becomes a createEffect call with
    * variant 0 at the given position.
    */
   public static void explodeAt(int x, int y) {
      createEffect(x, y, 3, 0);
   }

   public static void addExplosion(int x, int y) {
      explodeAt(x, y);
   }

   // Marks which resources the objects of the current level need.
   private static void markUsedResources() {
      for(int i = 0; i < 12; ++i) {
         usedResources[i] = 0;
      }

      short[] values = new short[30];
      int pos = 0;
      // Each record is a count byte followed by that many 16-bit little-endian values; values
      // holds at most 30 of them per record.
      while(pos < levelObjects.length) {
         byte valueCount = levelObjects[pos++];
         for(int i = 0; i < valueCount; ++i) {
            // The high byte is not masked, so each value is read as a signed 16-bit number.
            values[i] = (short)((levelObjects[pos++] & 0xff) + (levelObjects[pos++] << 8));
         }

         // values[0] is the object type; type 4 picks a pickup resource and type 19 an enemy
         // resource through values[4].
         if(!isSkipped(values[0])) {
            // An entry of -1 in typeResources means that type needs no resource.
            if(values[0] < typeResources.length && typeResources[values[0]] != -1) {
               usedResources[typeResources[values[0]]] = 1;
            }

            if(values[0] == 4 && values[4] < pickupResources.length && pickupResources[values[4]] >= 0) {
               usedResources[pickupResources[values[4]]] = 1;
            }

            if(values[0] == 19 && values[4] < enemyResources.length && enemyResources[values[4]] >= 0) {
               usedResources[enemyResources[values[4]]] = 1;
            }
         }
      }

   }

   /**
    * Shifts list[index..last-1] up by one, overwriting list[last], then stores the sprite at
    * index; an index outside the array leaves the list unchanged, and last must be below
    * list.length.
    */
   private static void insertAt(Sprite[] list, Sprite sprite, int index, int last) {
      if(index >= 0 && index < list.length) {
         for(int i = last; i > index; --i) {
            list[i] = list[i - 1];
         }

         list[index] = sprite;
      }

   }

   /**
    * Rejects sprites of type 0 or 2, the sprite attached to the player, and those with flag 0x8000
    * or 0x20; flag 4 lets a sprite pass without the visibleBox check.
    */
   static boolean isTargetable(Sprite sprite) {
      boolean excluded;
      switch(sprite.type) {
      case 0:
      case 2:
         excluded = true;
         break;
      default:
         excluded = player.attached != null && sprite.id == player.attached.id;
         break;
      }

      if(excluded) {
         return false;
      }

      if((sprite.flags & 0x8000) == 0 && (sprite.flags & 0x20) == 0) {
         if((sprite.flags & 4) == 0 && !boxesIntersect(sprite.bounds, visibleBox)) {
            return false;
         }

         return true;
      }

      return false;
   }

   // Binary search over the sprites sorted by id.
   static Sprite findSprite(int id) {
      if(id < 0) {
         return null;
      }

      // With unique, non-negative ids sorted ascending, the sprite with id k sits at an index no
      // greater than k, so the search can start at min(last index, id).
      int high = GameCanvas.min(spriteCount - 1, id);
      int low = 0;
      while(low <= high) {
         int mid = (low + high) / 2;
         int midId;
         // Entries with id -1, which sortSprites moves to the end, are treated as larger than any
         // id. Example: ids [0, 3, 5, 9] searching 5 starts with high 3, mid 1 has id 3 so low
         // becomes 2, and mid 2 holds 5.
         if((midId = sprites[mid].id) != -1 && midId <= id) {
            if(midId < id) {
               low = mid + 1;
               continue;
            }

            return sprites[mid];
         }

         high = mid - 1;
      }

      return null;
   }

   /**
    * Disposes and drops every sprite, then empties all 50 entries of Sprite.pool and sets
    * poolCount to 0.
    */
   private static void clearAll() {
      clearSprites();
      for(int i = 0; i < 50; ++i) {
         Sprite.pool[i] = null;
         Sprite.poolCount = 0;
      }

   }

   private static void clearSprites() {
      for(int i = 0; i < spriteCount; ++i) {
         sprites[i].dispose();
         sprites[i] = null;
      }

      spriteCount = 0;
   }

   /**
    * Sprites beyond 290 are dropped without notice; a new sprite is not sorted in, so findSprite
    * may miss it until sortSprites runs.
    */
   static void addSprite(Sprite sprite) {
      if(spriteCount < 290) {
         sprites[spriteCount] = sprite;
         spriteCount++;
      }

   }

   // Orders the sprites by id, sprites without an id (-1) are moved back.
   private static void sortSprites(int mode) {
      for(int i = 0; i < spriteCount - 1; ++i) {
         for(int j = i; j < spriteCount; ++j) {
            // A -1 id at position i is swapped with any later entry that has an id, which moves unassigned
            // sprites toward the end; the nested loop makes this O(n²) in spriteCount.
            if(sprites[j].id != -1 && (sprites[i].id > sprites[j].id || sprites[i].id == -1)) {
               Sprite swap = sprites[i];
               sprites[i] = sprites[j];
               sprites[j] = swap;
            }
         }
      }

   }

   /**
    * Negative key codes are folded to positive ones, so codes 1 to 8 map to bits 1024 to 131072,
    * the digit characters '0' to '9' (48 to 57) to bits 1 to 512, '*' to 262144 and '#' to 524288;
    * any other code gives 0.
    */
   private static int keyMask(int keyCode) {
      if(keyCode < 0) {
         keyCode = -keyCode;
      }

      switch(keyCode) {
      case 1:
         return 1024;
      case 2:
         return 2048;
      case 3:
         return 4096;
      case 4:
         return 8192;
      case 5:
         return 16384;
      case 6:
         return 32768;
      case 7:
         return 65536;
      case 8:
         return 131072;
      case 35:
         return 524288;
      case 42:
         return 262144;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      default:
         return 0;
      }
   }

   protected final void keyPressed(int keyCode) {
      // A press replaces pressedKeys and currentKeys with that single key's mask instead of adding
      // to them.
      pressedKeys = lastKey = keyMask(keyCode);
      currentKeys = lastKey;
   }

   protected final void keyReleased(int keyCode) {
      // releasedKeys keeps gathering bits until resetKeys runs, and each release also removes all
      // of them from currentKeys.
      releasedKeys |= keyMask(keyCode);
      currentKeys &= ~releasedKeys;
   }

   public static boolean isKeyPressed(int mask) {
      // True if any bit of the mask is set, so a combined mask means any one of those keys.
      if((pressedKeys & mask) != 0) {
         return true;
      }

      return false;
   }

   public static boolean isKeyHeld(int mask) {
      if((heldKeys & mask) != 0) {
         return true;
      }

      return false;
   }

   public static void resetKeys() {
      currentKeys = 0;
      pressedKeys = 0;
      heldKeys = 0;
      lastKey = 0;
      releasedKeys = 0;
   }

   public static void clearKey(int mask) {
      // Only pressedKeys and heldKeys change; currentKeys and releasedKeys keep their bits.
      pressedKeys &= ~mask;
      heldKeys &= ~mask;
   }

   public static void clearBox(int[] box) {
      // An all-zero box is what boxesIntersect treats as no box at all.
      box[0] = 0;
      box[2] = 0;
      box[1] = 0;
      box[3] = 0;
   }

   public static int toScreenX(int x) {
      // Turns a fixed-point world x into whole pixels relative to the camera x from
      // Animation.getCameraX(0).
      return (x >> 8) - Animation.getCameraX(0);
   }

   public static int toScreenY(int y) {
      return (y >> 8) - Animation.getCameraY(0);
   }

   public static int clamp(int value, int min, int max) {
      return Math.min(Math.max(value, min), max);
   }

   private static boolean inRange(int value, int bound1, int bound2) {
      // Bounds may come in either order and both ends are inclusive; for example inRange(5, 10, 0)
      // is true.
      if(bound1 < bound2) {
         if(value >= bound1 && value <= bound2) {
            return true;
         }

         return false;
      }

      if(value >= bound2 && value <= bound1) {
         return true;
      }

      return false;
   }

   public static boolean rectOverlaps(int x, int y, int x1, int y1, int x2, int y2) {
      if(inRange(x, x1, x2) && inRange(y, y1, y2)) {
         return true;
      }

      return false;
   }

   public static boolean pointInBox(int x, int y, int[] box) {
      if(inRange(x, box[0], box[2]) && inRange(y, box[1], box[3])) {
         return true;
      }

      return false;
   }

   public static boolean boxesIntersect(int[] box, int[] other) {
      // Either box being all zeros means empty and never intersects; otherwise edges are
      // inclusive, so boxes that only touch count as intersecting.
      if(box[0] == 0 && box[2] == 0 && box[1] == 0 && box[3] == 0) {
         return false;
      }

      if(other[0] == 0 && other[2] == 0 && other[1] == 0 && other[3] == 0) {
         return false;
      }

      if(box[0] <= other[2] && box[2] >= other[0] && box[1] <= other[3] && box[3] >= other[1]) {
         return true;
      }

      return false;
   }

   public static boolean rangesOverlap(int left, int top, int right, int bottom, int left2, int top2, int right2, int bottom2) {
      // The same inclusive overlap test as boxesIntersect, on separate coordinates and without the
      // empty-box check.
      if(left <= right2 && right >= left2 && top <= bottom2 && bottom >= top2) {
         return true;
      }

      return false;
   }

   public static boolean boxContains(int[] inner, int[] outer) {
      // Inclusive on all sides, so a box contains itself.
      if(inner[0] >= outer[0] && inner[1] >= outer[1] && inner[2] <= outer[2] && inner[3] <= outer[3]) {
         return true;
      }

      return false;
   }

   /**
    * Only type-2 sprites, the type spawnShot creates, can reach; other.reset(0) is called before
    * its hitBox is read.
    */
   public static boolean canReach(Sprite sprite, Sprite other) {
      if(sprite != null && other != null) {
         if(sprite.type != 2) {
            return false;
         }

         other.reset(0);
         return crossesBox(sprite, other.hitBox);
      }

      return false;
   }

   // Checks whether the path from the sprite's previous to its current position crosses the box.
   public static boolean crossesBox(Sprite sprite, int[] box) {
      if(sprite != null && box != null) {
         if(sprite.type != 2) {
            return false;
         }

         // The previous position is kept in attrs[1] and attrs[2] as whole pixels, so it is
         // shifted left by 8 to match posX and posY.
         int prevX = sprite.attrs[1] << 8;
         int prevY = sprite.attrs[2] << 8;
         int curX = sprite.posX;
         int curY = sprite.posY;
         int width = box[2] - box[0];
         int height = box[3] - box[1];
         int left = box[0];
         int top = box[1];
         // Rejects at once when both ends lie beyond the same edge of the box; otherwise
         // GameCanvas.segmentHit decides, and any nonzero result counts as crossing.
         if(prevX < left && curX < left || prevY < top && curY < top || prevY > top + height && curY > top + height
               || prevX > left + width && curX > left + width || GameCanvas.segmentHit(prevX, prevY, curX, curY, left, top, width, height) == 0) {
            return false;
         }

         return true;
      }

      return false;
   }

   // Approximate distance without a square root.
   public static int getDistance(int x1, int y1, int x2, int y2) {
      // Both deltas are shifted to whole pixels first, so the result is in pixels and differences
      // under 256 fixed-point units count as 0.
      int dx = x2 - x1 >> 8;
      int dy = y2 - y1 >> 8;
      if(dx == 0 && dy == 0) {
         return 0;
      }

      if(dx < 0) {
         dx = -dx;
      }

      if(dy < 0) {
         dy = -dy;
      }

      int shorter = dx > dy ? dy : dx;
      // Subtracts about 5/8 of the shorter side from the sum. Example: dx 40 and dy 30 give 70 -
      // 15 - 7 + 3 = 51, against a true 50.
      return dx + dy - (shorter >> 1) - (shorter >> 2) + (shorter >> 3);
   }

   public static int distBetween(Sprite sprite, Sprite other) {
      return getDistance(sprite.posX, sprite.posY, other.posX, other.posY);
   }

   public static int tileTypeAtPixel(int x, int y) {
      if(x >= 0 && x < mapSize[2] && y >= 0 && y < mapSize[3]) {
         // Cells are 12 pixels square; for example pixel (30, 14) is column 2, row 1, index 2 +
         // mapSize[0]. Points outside the map return type 2.
         int column = x / 12;
         int row = y / 12;
         return tileTypes[column + row * mapSize[0]] + 1;
      }

      return 2;
   }

   public static int tileTypeAtCell(int column, int row) {
      if(column >= 0 && column < mapSize[0] && row >= 0 && row < mapSize[1]) {
         return tileTypes[column + row * mapSize[0]] + 1;
      }

      return 2;
   }

   public static boolean setTileType(int column, int row, int tileType) {
      if(column >= 0 && column < mapSize[0] && row >= 0 && row < mapSize[1]) {
         // Stores the type minus 1 so tileTypeAtCell returns the same value; returns false and
         // changes nothing outside the map.
         tileTypes[column + row * mapSize[0]] = (byte)(tileType - 1);
         return true;
      }

      return false;
   }

   public static void addPoint(int x, int y) {
      // Points beyond the fifteenth are dropped.
      if(pointCount < 15) {
         pointXs[pointCount] = x;
         pointYs[pointCount] = y;
         pointCount++;
      }

   }

   public static void setModeTwo() {
      transitionMode = 2;
      transitionStep = 0;
   }

   public static void setModeOne() {
      transitionMode = 1;
      transitionStep = 16;
   }

   public static void setPhase2(int value) {
      phase = 5;
   }

   public static void enableUpdates() {
      updatesEnabled = true;
   }

   public static void setScaleDivisor(int divisor) {
      // A divisor of zero or below turns scaling off with divisor 1, so clampedHalf never divides
      // by zero.
      if(divisor <= 0) {
         scaleDivisor = 1;
         scaled = false;
         return;
      }

      scaleDivisor = divisor;
      scaled = true;
   }

   public static void resetScale() {
      scaled = false;
      scaleDivisor = 1;
   }

   // Splits the script data into one byte array per entry; each array ends with the offset of its commands.
   private static void parseScripts(byte[] data) {
      int pos = 0;
      pos++;
      short scriptCount;
      // The first byte is the script count; each script then has a 16-bit little-endian id, an
      // entry-count byte and two bytes that are skipped.
      scripts = new byte[scriptCount = (short)data[0]][][];
      scriptIds = new short[scriptCount];
      for(int script = 0; script < scriptCount; ++script) {
         scriptIds[script] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
         pos += 2;
         byte entryCount = data[pos++];
         pos += 2;
         scripts[script] = new byte[entryCount][];
         int[] commandOffsets = new int[entryCount];
         for(int entry = 0; entry < entryCount; ++entry) {
            int start = pos;
            // An entry is a type byte and one more byte, two extra bytes for types 2 and 3, then a
            // 16-bit command count; the offsets only move pos forward so the entry's length is
            // known.
            byte entryType = data[pos++];
            pos++;
            switch(entryType) {
            case 2:
               pos += 2;
               break;
            case 3:
               pos += 2;
               break;
            default:
               break;
            }

            short commandCount = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
            pos += 2;
            int commandStart = pos;
            for(int command = 0; command < commandCount; ++command) {
               // Each command has two bytes, a parameter-count byte and then the parameters, each
               // a type byte plus data whose size depends on the type.
               pos += 2;
               byte paramCount = data[pos++];
               for(int param = 0; param < paramCount; ++param) {
                  byte paramType;
                  // Types of 100 or more take their data size from customParamSizes; because
                  // paramType is a byte, at most 28 such types can occur.
                  if((paramType = data[pos++]) >= 100) {
                     new StringBuffer().append("READING CUSTOM PARAM").append(paramType).append(" ").append(customParamSize(paramType));
                     pos += customParamSize(paramType);
                  } else {
                     switch(paramType) {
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
                     case 34:
                     case 35:
                     case 36:
                        // + binds tighter than <<, so type 34 skips 2 + 2 = 4 bytes, 35 skips 6
                        // and 36 skips 8.
                        pos += ((paramType - 34) % 3 + 1 << 1) + 2;
                        break;
                     case 37:
                     case 38:
                     case 39:
                        // Type 37 skips 2 bytes, 38 skips 4 and 39 skips 6.
                        pos += (paramType - 34) % 3 + 1 << 1;
                        break;
                     default:
                        break;
                     }
                  }
               }
            }

            // The copy holds the raw entry bytes followed by a 16-bit little-endian offset from
            // the entry's start to its first command, so a reader can jump past the header.
            int length = pos - start;
            scripts[script][entry] = new byte[length + 2];
            commandOffsets[entry] = commandStart - start;
            System.arraycopy(data, start, scripts[script][entry], 0, length);
            scripts[script][entry][length] = (byte)commandOffsets[entry];
            scripts[script][entry][length + 1] = (byte)(commandOffsets[entry] >> 8);
         }
      }

   }

   /**
    * Only valid for types of 100 or more; smaller types would index below the array.
    */
   static int customParamSize(int paramType) {
      return customParamSizes[paramType - 100];
   }

   public static void setScrollForward() {
      scrollOffset = 0;
      scrollSpeed = 4;
   }

   public static void setScrollBack() {
      // Reverses direction but keeps the current offset, whereas setScrollForward also resets the
      // offset to 0.
      scrollSpeed = -4;
   }

   private static void loadTexts(String name, int offset) {
      GameCanvas.openResource(name);
      GameCanvas.seek(offset);
      texts = null;
      // The resource holds a count, then that many cumulative end offsets, then the UTF-8 bytes of
      // all texts back to back.
      int count = GameCanvas.readInt();
      new StringBuffer().append("textCount=").append(count);
      texts = new String[count];
      int[] ends = new int[count];
      for(int i = 0; i < count; ++i) {
         ends[i] = GameCanvas.readInt();
      }

      int size;
      byte[] buffer;
      // The last end offset is the total byte length, so at least one text is needed.
      try {
         GameCanvas.readBytes(buffer = new byte[size = ends[count - 1]], 0, size);
      } finally {
         GameCanvas.closeResource();
      }
      int i = 0;
      try {
         // Example: ends [5, 12] give text 0 from bytes 0-4 and text 1 from bytes 5-11. A decoding
         // exception stops the loop and leaves later entries null.
         for(; i < count; ++i) {
            if(i == 0) {
               texts[i] = new String(buffer, 0, ends[i], "UTF-8");
            } else {
               texts[i] = new String(buffer, ends[i - 1], ends[i] - ends[i - 1], "UTF-8");
            }
         }

         return;
      } catch (Exception e) {
         return;
      }
   }

   private static void drawHealthBar() {
      if(hudAnimation == null) {
         hudAnimation = new Animation(sheets[8], 0, 0);
      }

      GameCanvas.setClip(0, 0, 128, 22);
      sheets[8].draw(GameCanvas.offscreen, 5, 0, 0, 0, 0);
      // The clip width is 38 * attrs[2] / attrs[1], for example 19 pixels at 50 of 100, so only
      // that part of the bar frame shows; attrs[1] must not be 0.
      GameCanvas.setClip(7, 8, 38 * player.attrs[2] / player.attrs[1], 6);
      sheets[8].draw(GameCanvas.offscreen, 24, 0, 61, 83, 0);
      // Restores the full 128 by 128 clip for later drawing.
      GameCanvas.setClip(0, 0, 128, 128);
   }

   private void drawWeaponHud() {
      GameCanvas.setClip(0, 0, 128, 22);
      // The indicator drawn in an earlier frame is painted over with the background color here and
      // drawn again only when it is still due.
      if(indicatorShown) {
         GameCanvas.setColor(4218216);
         GameCanvas.fillRect(GameCanvas.offscreen, 60, 1, 20, 12);
         indicatorShown = false;
      }

      if(player.weapon != -1) {
         if(weaponAnimation != null) {
            if(weaponAnimation.isFinished()) {
               weaponAnimation = null;
            } else {
               GameCanvas.setColor(0);
               weaponAnimation.setPosition(16, 80);
               weaponAnimation.update(GameCanvas.frameTime);
               weaponAnimation.render();
            }

            weaponAnimating = true;
         }

         // This also runs in the same call in which the animation has just finished, so the static
         // weapon frame appears without a gap.
         if(weaponAnimation == null) {
            sheets[8].draw(GameCanvas.offscreen, Actor.weaponFrames[player.weapon * 7 + 5], 0, 16, 80, 0);
            if(player.attrs[9] == 0 && player.attrs[10] == 0 && isIndicatorDue()) {
               sheets[8].draw(GameCanvas.offscreen, 35, 0, 61, 2, 0);
               indicatorShown = true;
            }

            weaponAnimating = false;
         }
      }

      // Repaints the number area whenever it may have changed: attrs[9] is drawn at x 75 and
      // attrs[10] at x 87, or frame 4 in its place when attrs[10] is -1.
      if(player.weapon == -1 || player.attrs[9] != 0 || player.attrs[10] != 0 || indicatorShown || !isIndicatorDue()) {
         GameCanvas.setColor(4218216);
         GameCanvas.fillRect(GameCanvas.offscreen, 75, 11, 28, 7);
         if(player.weapon != -1) {
            sheets[8].draw(GameCanvas.offscreen, Actor.weaponFrames[player.weapon * 7 + 5], 0, 16, 80, 0);
         }

         if(indicatorShown) {
            sheets[8].draw(GameCanvas.offscreen, 35, 0, 61, 2, 0);
         }

         drawNumber(GameCanvas.offscreen, player.attrs[9], 75, 11);
         sheets[8].draw(GameCanvas.offscreen, 16, 0, 83, 11, 0);
         if(player.attrs[10] == -1) {
            sheets[8].draw(GameCanvas.offscreen, 4, 0, 87, 11, 0);
            return;
         }

         drawNumber(GameCanvas.offscreen, player.attrs[10], 87, 11);
      }

   }

   private void drawItemHud() {
      GameCanvas.setClip(0, 0, 128, 22);
      sheets[8].draw(GameCanvas.offscreen, 3, 0, 49, 79, 0);
      GameCanvas.setColor(4218216);
      // Paints over the old number with the background color before drawing attrs[11], so a
      // shorter number leaves no leftover digits.
      GameCanvas.fillRect(GameCanvas.offscreen, 115, 11, 10, 8);
      drawNumber(GameCanvas.offscreen, player.attrs[11], 115, 11);
   }

   private static void initSlots() {
      // The six arrays are parallel and indexed by slot 0 to 9; they are null until this runs, so
      // it must come before any slot array is read.
      slotIds = new int[10];
      slotCounts = new int[10];
      slotValues = new int[10];
      slotLimits = new int[10];
      slotSteps = new int[10];
      slotSizes = new int[10];

      for(int i = 0; i < 10; ++i) {
         slotCounts[i] = 1;
         slotIds[i] = -1;
         slotLimits[i] = 100;
         slotSteps[i] = 5;
         slotSizes[i] = 12;
         slotValues[i] = 98;
      }

   }
}
