/**
 * Holds the game world's global static state and the routines that spawn actors through
 * Actor.createSprite, sort them into per-frame lists, update them and paint them with HUD
 * indicators. rebuildLists compacts allSprites, walks it in indexTable order, and fills three
 * lists: activeSprites (kind 2, at most 30), effectSprites (drawable, kept ordered by
 * compareSprites, at most 199) and decorSprites (collidable, at most 449). updateAll steps the
 * running dialog2 script, then updates those lists and the player, passing along the blocked flag
 * it computed. updateHud paints effectSprites and then places the actionBar indicator or starts a
 * chase, depending on player.state. updateAll and updateHud only read the counts that the last
 * rebuildLists left, so actors added since then are not touched until the next rebuild.
 */
public final class World extends MathUtil implements Updatable
{

    //======================================================================
    // 전역 플래그/상태
    //======================================================================
    static boolean active = true;

    // 조작 대상 플레이어
    static Player player;
    public static Actor cameraTarget;

    static boolean playerCollidedA;

    static int scrollY2;

    //======================================================================
    // 월드 참조
    //======================================================================
    public static Chaser camera;

    // 난이도 2에서 체력 바를 그리는 액터
    public static Actor playerSprite;

    public static DialogBox dialog;

    public static Actor cursor;

    /**
     * Only the outer array of 20 rows is allocated here; each row stays null until something
     * assigns it.
     */
    public static int[][] angleTable = new int[20][];

    // 애니메이터 생성에 쓰는 리소스 배열
    public static TextRenderer[] blockTypes;

    private static long elapsedTime;

    // 현재 진행 레벨 번호
    public static int level;

    public static int[] gridTable;

    private static Animator audio;

    public static boolean flagM2;

    // 난이도 레벨
    public static int difficulty;

    //======================================================================
    // 카메라 좌표
    //======================================================================
    public static int cameraX;
    public static int cameraY;

    //======================================================================
    // 가시 영역 판정용 경계
    //======================================================================
    public static int[] anchors;
    /**
     * clipBounds is the box that isCollidable and the kind 9 case of isDrawable test against,
     * while anchors is the box for the general draw test and for dropping flagged kind 1 actors in
     * updateAll.
     */
    public static int[] clipBounds;

    // kind 2 스프라이트 목록(최대 30개)
    public static int cachedSpriteCount;
    /**
     * updateAll updates these before decorSprites and the player, and rebuildLists refills them
     * from the start on every rebuild.
     */
    public static Actor[] activeSprites;

    // spawnMeteor 호출 횟수
    public static int cloudCount;

    // spawnEnemyWave 로 생성한 수(2 이상이면 더 만들지 않음)
    public static int cooldown;
    /**
     * queueSpawnRaw uses this as the mode of the item it creates whenever modeB is false and the
     * value is not negative; the queueSpawnWithMode variants set it right before calling.
     */
    public static int hitCount;
    // allSprites 에 들어 있는 유효 객체 수
    public static int activeCount;
    // 다음에 생성되는 아이템의 attributes[3] 값
    public static int killCount;

    //======================================================================
    // 스프라이트 목록
    //======================================================================
    // ownerId 순으로 정렬된 전체 객체
    public static Actor[] allSprites;
    // 그리기 목록의 개수
    public static int activeCount2;
    // 그리기 순서대로 정렬된 목록
    public static Actor[] effectSprites;
    // 갱신 목록의 개수
    public static int dynamicCount;
    // 갱신 목록
    public static Actor[] decorSprites;
    /**
     * Reset by updateAll every frame and set only while a non-blocking script is running; it is
     * passed to every update call and also suppresses startChase and the health bar in updateHud.
     */
    static boolean blocked;

    /**
     * Created lazily by updateHud and then reused across player states; each time it is created,
     * lastState is reset to -1.
     */
    private static Animator actionBar;
    private static int lastState;

    /**
     * rebuildLists visits allSprites through the first orderCount entries of this table, so its
     * order decides the order of insertion into every list.
     */
    private static int[] indexTable;
    // indexTable 에서 사용할 항목 수
    private static int orderCount;

    // 실행 중인 스크립트(실행 중이면 매 프레임 step 으로 진행)
    public static Dialog dialog2;

    private static boolean flagAB;

    public static int keyMask;

    private static int actionCount;
    private static boolean fadeIn;

    private static boolean autoAdvance;

    //==========================================================================
    // 스프라이트(액터) 생성
    //==========================================================================

    /**
     * 수명 100, attributes[21] 0 으로 스프라이트를 생성합니다.
     */
    public static Actor spawnSprite(int type, int angle, int x, int y, int length, int speedA, int speedB, boolean shake, int offsetX)
    {
        return spawnSprite(type, angle, x, y, length, speedA, speedB, shake, offsetX, 100, 0);
    }

    /**
     * 타입에 따라 사운드/크기/속도가 달라지는 스프라이트를 생성합니다.
     *
     * @param type 스프라이트 타입
     * @param angle 각도
     * @param x 시작 X(고정소수)
     * @param y 시작 Y(고정소수)
     * @param length arg[7]에 length + 1 로 전달
     * @param speedA attributes[8], [10]
     * @param speedB attributes[9], [11]
     * @param shake 화면 흔들림 여부
     * @param offsetX X 방향 이동량에 더할 값
     * @param lifeTicks 수명(arg[9])
     * @param tag attributes[21]에 저장할 값
     * @return 생성된 스프라이트(생성 실패 시 null)
     */
    public static Actor spawnSprite(int type, int angle, int x, int y, int length, int speedA, int speedB, boolean shake, int offsetX, int lifeTicks, int tag)
    {
        // 타입별 사운드
        int sound = 19;
        // Types with no case keep the default of 19, which is the same value as case 0.
        switch (type)
        {
            case 0:
                sound = 19;
                break;
            case 2:
            case 5:
            case 8:
            case 12:
            case 18:
            case 20:
            case 27:
                sound = 14;
                break;
            case 29:
                sound = 13;
                break;
            case 14:
            case 15:
                sound = 11;
                break;
            case 16:
            case 17:
                sound = 28;
                break;
            case 21:
            case 28:
                sound = 16;
                break;
            case 23:
                sound = 24;
                break;
        }
        playSound(sound, 1);

        // 발사 각도 흔들림(스프라이트에는 원래 각도가 저장됨)
        int aimAngle = angle;
        // Spread is skipped in test mode; when checkFlags(0, 16416) holds, every type gets up to 2
        // either way, and this takes precedence over type 2's wider spread of 6.
        if (!Actor.isTestMode())
        {
            if (checkFlags(0, 16416))
                aimAngle = angle + randRange(-2, 2);
            else if (type == 2)
                aimAngle = angle + randRange(-6, 6);
        }

        // size scales the sin/cos offset below; weapon types are checked first, so a weapon type
        // never reaches the other size cases.
        int size = 32;
        if (Actor.isWeaponType(type))
            size = 3;
        else if (type == 13)
            size = 40;
        else if (type == 16 || type == 17)
            size = 18;
        else if (type == 18)
            size = 60;
        else if (type == 22 || type == 28)
            size = 15;

        int dx = size * sin(aimAngle);
        int dy = size * cos(aimAngle);
        // offsetX is added after scaling, so it is not multiplied by size, but it still goes
        // through the hard-mode divide and the >> 8 shift.
        dx += offsetX;

        // 타입별 속도
        int fSpeed = randRange(10240, 12800);
        // A single r is drawn and shared by both speed branches; a lower r picks the slower band.
        int r = randRange(0, 100);
        if (type == 27 || type == 26 || type == 0 || type == 2)
        {
            // Only for these types, and only when the player's target has elevation 5120, does the
            // speed switch between the slower band 5120..10240 and the default band.
            if (player.target != null && player.target.elevation == 5120)
            {
                if (r < 70)
                    fSpeed = randRange(5120, 10240);
                else
                    fSpeed = randRange(10240, 12800);
            }
        }
        else if (type == 1 || type == 25 || type == 5 || type == 8 || type == 12 || type == 18
                 || Actor.isWeaponType(type))
        {
            // When the player is at elevation 5120, a direction that Actor.canAttackFrom accepts
            // gets the fixed speed 5120; otherwise r below 90 picks 8192..10240.
            if (player.elevation == 5120)
            {
                boolean canHit = Actor.canAttackFrom(player,
                                                     aimAngle);
                if (canHit)
                    fSpeed = 5120;
                else if (r < 90)
                    fSpeed = randRange(8192, 10240);
                else
                    fSpeed = randRange(10240, 12800);
            }
        }
        else if (type == 13)
            fSpeed = 5120;

        // 타입 2는 흔들림 폭을 키우고 프레임마다 방향을 바꿈
        int counterA = 1;
        int counterB = 1;
        // The sign follows frame parity: an even frame gives -3 and an odd one gives 3. The
        // counters only matter when shake is true.
        if (type == 2)
        {
            counterA = 3;
            counterB = 3;
            if (frame % 2 == 0)
            {
                counterA = -3;
                counterB = -3;
            }
        }
        if (shake)
            setShake(counterA, counterB, 2);

        // isHardMode 일 때 타입 0은 속도 1/3
        if (type == 0 && isHardMode())
        {
            dx = dx / 3;
            dy = dy / 3;
        }

        // Argument layout: [0] type, [1] -1, [2]/[3] pixel position, [4]/[5] offset >> 8, [6]
        // speed, [7] length + 1, [8] the unspread angle, [9] lifeTicks; each value is narrowed to
        // short.
        Actor node = Actor.createSprite(2, new short[] { (short)type, -1, (short)(x >> 8),
                (short)(y >> 8), (short)(dx >> 8), (short)(dy >> 8), (short)fSpeed, (short)(length + 1), (short)angle, (short)lifeTicks});
        // createSprite can yield null; the attributes and animator are set only on success, and
        // null is returned to the caller unchanged.
        if (node != null)
        {
            node.attributes[8] = speedA;
            node.attributes[9] = speedB;
            node.attributes[10] = speedA;
            node.attributes[11] = speedB;
            // This is computed from the node's own posY after creation, not from the y argument.
            node.attributes[12] = node.posY - speedB;
            node.attributes[21] = tag;

            if (type == 13 || type == 18 || type == 20)
                node.attributes[18] = 40;
            else
                node.attributes[18] = 18;

            // The cell position is saved before the animator is created at the node's screen
            // coordinates from blockTypes[11], so blockTypes must already be filled.
            node.saveCellPosition();

            node.animation = new Animator(blockTypes[11], node.screenX, node.screenY);
        }
        return node;
    }

    /**
     * 타입 15 스프라이트(arg[4]=4, arg[5]=31)를 생성합니다.
     *
     * @param x 중심 X(고정소수, 내부에서 >>8)
     * @param y 중심 Y(고정소수, 내부에서 >>8)
     */
    public static void spawnPop(int x, int y) {
        // arg[0] stays 0, and the fixed-point position is shifted down to pixels; the created
        // actor is not kept.
        short[] arg = new short[10];
        arg[1] = -1;
        arg[2] = (short)(x >> 8);
        arg[3] = (short)(y >> 8);
        arg[5] = 31;
        arg[4] = 4;
        arg[8] = -1;
        Actor.createSprite(15, arg);
    }

    /**
     * 타입 15 스프라이트(arg[4]=35, arg[5]=2)를 생성합니다.
     *
     * @param x 중심 X(픽셀)
     */
    public static void  spawnCoin(int x) {
        // Unlike spawnPop, x is stored as given without shifting, and y comes from cameraY instead
        // of a parameter.
        short[] arg = new short[10];
        arg[1] = -1;
        arg[2] = (short)x;
        // Y 는 최소 20
        if (cameraY <= 20) {
            arg[3] = (short) 20;
        } else {
            arg[3] = (short) cameraY;
        }
        arg[5] = 2;
        arg[4] = 35;
        arg[8] = -1;
        arg[7] = 21;
        Actor actor = Actor.createSprite(15, arg);
        if (actor != null) {
            actor.speed = 1024;
            actor.attributes[11] = 1;
        }
    }

    /**
     * 화면 기준 위치에 타입 4 스프라이트(86 또는 87)를 생성합니다.
     * cooldown 이 2 이상이면 생성하지 않습니다.
     */
    public static void spawnEnemyWave() {
        // The shared fields are filled before the cap check; a call that returns at the cap
        // creates nothing and leaves cooldown unchanged.
        short[] arg = new short[14];
        arg[4] = 1;
        arg[8] = 0;
        arg[9] = 0;
        arg[10] = 1;
        arg[6] = 12;

        if (cooldown >= 2)
            return;

        arg[5] = 68;
        // Both sides use the same position ranges (x 120..600 and y -40..0, each relative to
        // Animator offset 1); they differ only in arg[7], arg[11]/[12] and the final arg[5], which
        // always replaces the 68.
        boolean side = (randRange(0, 5) > 2);
        int left;
        if (side) {
            arg[7] = (short)(-6);
            arg[11] = 3072;
            arg[12] = 3072;
            left = randRange(90 + 30, 600);
            arg[2] = (short)(left + Animator.offsetX(1));
            left = randRange(-30 - 10, 0);
            arg[3] = (short)(left + Animator.offsetY(1));
            arg[5] = 86;
        } else {
            arg[7] = (short)(100);
            arg[11] = 6144;
            arg[12] = 6144;
            left = randRange(90 + 30, 600);
            arg[2] = (short)(left + Animator.offsetX(1));
            left = randRange(-30 - 10, 0);
            arg[3] = (short)(left + Animator.offsetY(1));
            arg[5] = 87;
        }

        // cooldown is incremented before createSprite, whether or not creation succeeds.
        ++cooldown;
        Actor.createSprite(4, arg);
    }

    /**
     * 화면 기준 임의의 셀을 골라, 그 셀의 타일이 1/14/15 이면 셀 중앙에 타입 4 스프라이트(131)를 생성합니다.
     * cloudCount 가 8 이상이면 생성하지 않습니다.
     */
    public static void spawnMeteor() {
        short[] arg = new short[14];
        arg[4] = 1;
        arg[8] = 0;
        arg[9] = 0;
        arg[10] = 1;
        arg[6] = 13;

        // A random cell in columns 0..20 and rows 6..12 is picked relative to the view; the offset
        // is divided by the 20-pixel cell size, so an offsetX(1) of 45 shifts the column by 2.
        int x = randRange(0, 20);
        int y = randRange(6, 12);
        x = x + Animator.offsetX(1) / 20;
        y = y + Animator.offsetY(1) / 20;
        if (getTile(x, y) == 1 || getTile(x, y) == 14 || getTile(x, y) == 15) {
            // The cap is checked only when the tile matches, so a non-matching tile still counts
            // toward cloudCount.
            if (cloudCount >= 8)
                return;
            arg[5] = 131;
            arg[7] = 20;
            arg[11] = 0;
            arg[12] = 0;
            // 셀 좌표를 셀 중앙 픽셀로 변환
            arg[2] = (short)(x*20 + 10);
            // For example, cell (3, 7) maps to pixel (70, 150).
            arg[3] = (short)(y*20 + 10);
            arg[13] = 100;
            Actor.createSprite(4, arg);
        }

        // Every call that does not return at the cap increments this, even when no sprite was
        // created.
        cloudCount++;
    }

    /**
     * 타입 7 스프라이트를 생성합니다.
     *
     * @param x X(고정소수, 내부에서 >>8)
     * @param y Y(고정소수, 내부에서 >>8)
     * @param z arg[4]에 그대로 전달
     * @param mode arg[5]에 그대로 전달
     * @return 생성된 액터
     */
    public static Actor spawnItem(int x, int y, int z, int mode) {
        // The explicit zero in arg[6] matches the default value of the array.
        short[] arg = new short[7];
        arg[0] = 7;
        arg[1] = -1;
        arg[2] = (short)(x >> 8);
        arg[3] = (short)(y >> 8);
        arg[4] = (short)z;
        arg[5] = (short)mode;
        arg[6] = 0;
        return Actor.createSprite(7, arg);
    }

    /**
     * hitCount 를 6으로 두고 아이템을 생성하며, 생성된 아이템의 counter 를 lifeTicks 로 덮습니다.
     */
    public static void queueSpawnWithModeAndRank(int x, int y, int addHold, boolean applyMode, boolean modeA, boolean modeB, int autoTargetUnit, int lifeTicks) {
        // Most parameters are ignored; it forces hitCount 6, does no shaking, and passes lifeTicks
        // so that the item's computed counter is replaced.
        hitCount = 6;
        queueSpawnRaw(x, y, -1, false, false, false, true, lifeTicks);
    }

    /**
     * hitCount 를 autoTargetUnit 으로 두고 아이템을 생성합니다.
     */
    public static void queueSpawnWithMode(int x, int y, int addHold, boolean applyMode, boolean modeA, boolean modeB, int autoTargetUnit) {
        // addHold, applyMode, modeB and the other flags are ignored; modeA alone decides the
        // shake, and the counter computed in queueSpawnRaw is kept.
        hitCount = autoTargetUnit;
        queueSpawnRaw(x, y, -1, false, modeA, false, true, -1);
    }

    /**
     * It always shakes and forwards the other flags; hitCount keeps whatever value an earlier call
     * left in it.
     */
    public static void queueSpawnSimple(int x, int y, int addHold, boolean applyMode, boolean modeA, boolean modeB,
			boolean dropOnly) {
        queueSpawnRaw(x, y, addHold, applyMode, true, modeB, dropOnly, -1);
    }

    /**
     * 드랍/스폰 처리 기본 루틴.
     *
     * @param x X(고정소수)
     * @param y Y(고정소수)
     * @param addHold 음수이고 applyMode 이면 keyMask 를 초기화하고 enterGameplay 호출
     * @param applyMode addHold 와 함께 사용
     * @param modeA 화면 흔들림 여부
     * @param modeB true 면 모드 4 아이템을 만들고, dropOnly 일 때만 모드 0 아이템 추가
     * @param dropOnly modeB 와 함께 사용
     * @param lifeTicks -1 이 아니면 생성된 아이템의 counter 를 덮는 값
     */
    private static void queueSpawnRaw(int x, int y, int addHold, boolean applyMode, boolean modeA, boolean modeB, boolean dropOnly,
                                      int lifeTicks)
    {
      // Both sounds play on every call, before any item is created.
      playSound(10, 1);

      playSound(300);

      // With modeB, a mode 4 item at z 4 is always made, plus a mode 0 item at z 50 when dropOnly
      // is set; hitCount is then ignored.
      if (modeB)
          spawnItem(x, y, 4, 0);

      if (modeB) {
          if (dropOnly)
              spawnItem(x, y, 50, 0);
      } else if (hitCount >= 0) {
          // hitCount 를 모드로 아이템 생성, counter 는 모드와 상태에 따라 결정
          Actor item;
          Actor item2;
          int counter;
          // Counter by mode: mode 2 gives 10; mode 1 gives 19 in hard mode, 21 while the player's
          // frameTimer is above 0 and its target's attributes[53] is not 1, and 20 otherwise; any
          // other mode copies player.counter, less 1 in hard mode. For example, mode 6 with
          // counter 5 outside hard mode gives 5.
          if (hitCount == 2) {
              item = spawnItem(x, y, 50, hitCount);
              item2 = item;
              counter = 10;
          }
          else if (hitCount == 1) {
              item2 = spawnItem(x, y, 50, hitCount);

              if (isHardMode()) {
                  item   = item2;
                  counter = 19;
              }
              else if (player.frameTimer > 0 && player.target != null && player.target.attributes[53] != 1) {
                  item   = item2;
                  counter = 21;
              }
              else {
                  item   = item2;
                  counter = 20;
              }
          }
          else {
              item  = spawnItem(x, y, 50, hitCount);
              item2 = item;
              counter = isHardMode() ? (player.counter - 1) : player.counter;
          }
          // item and item2 refer to the same actor on every branch, so a lifeTicks override
          // replaces the counter that was just assigned.
          if (item != null)
              item.counter = counter;
          if (lifeTicks != -1 && item2 != null) {
              item2.counter = lifeTicks;
          }
          // killCount is given to only one item and then reset to 0, so the next item does not
          // inherit it.
          if (item2 != null && killCount > 0)
          {
              item2.attributes[3] = killCount;
              killCount = 0;
          }
      }

      // Of the callers shown, only queueSpawnSimple can pass applyMode as true, so only it can
      // reset keyMask and call enterGameplay.
      if (applyMode && addHold < 0)
      {
          keyMask = -1;
          enterGameplay();
      }

      // 화면 흔들림
      if (modeA)
              setShake(1, 1, 16);
    }

    /**
     * modeB is false, so this also creates an item of mode hitCount when hitCount is not negative,
     * and it always shakes.
     */
    public static void queueEffect(int x, int y) {
        queueSpawnRaw(x, y, 32, false, true, false, false, -1);
    }

    //========================================================================
    // 그리기/갱신 대상 판정, 목록 삽입, 갱신, 목록 재구성
    //========================================================================

    static boolean isDrawable(Actor sprite) {
        // Order matters: controlled kind 8 actors with flag 8, and kind 9 actors with
        // attributes[7] == 4 that intersect clipBounds, are accepted before the flag 16/32768 and
        // kind exclusions are checked. Null bounds are guarded only in the final test.
        if (sprite.kind == 8 && sprite.controller != null && (sprite.flags & 8) != 0)
            return true;
        if (sprite.kind == 9
            && sprite.attributes[7] == 4
            && intersects(sprite.bounds,
                          clipBounds))
        {
            return true;
        }
        if ((sprite.flags & 16) != 0 || (sprite.flags & 32768) != 0)
            return false;
        if (sprite.kind == 100
            || sprite.kind == 101
            || sprite.kind == 103
            || sprite.kind == 105)
        {
            return false;
        }
        if ((sprite.flags & 8) != 0 || (sprite.bounds != null && intersects(sprite.bounds, anchors)))
            return true;
        return false;
    }

    // sprites[amount..length-1] 를 한 칸씩 밀고 amount 위치에 삽입
    private static void insertSprite(Actor[] sprites, Actor sprite, int amount, int length) {
        // Entries from amount up to length - 1 move one slot right, so sprites[length] is written
        // and the caller must keep length below the array size. For example, length 3 and amount 1
        // gives [3]=[2], [2]=[1], [1]=sprite.
        if (amount < 0 || amount >= sprites.length)
            return;
        for (int i = length; i > amount; i--)
            sprites[i] = sprites[i - 1];
        sprites[amount] = sprite;
    }

    static boolean isCollidable(Actor sprite) {
        Actor sprite2 = sprite;
        boolean isActive = false;
        // isActive actually marks exclusion: kinds 0, 2 and 200..202, and any actor that shares an
        // ownerId with player.target2, are never collidable. The default branch reads player, so
        // player must be set.
        switch (sprite.kind) {
        case 0:
            isActive = true;
            break;
        case 2:
            isActive = true;
            break;
        case 200:
        case 201:
        case 202:
            isActive = true;
            break;
        default:
            // 플레이어 target2 와 같은 ownerId 이면 제외
            if (player.target2 != null && sprite2.ownerId == player.target2.ownerId) {
                isActive = true;
            }
            break;
        }
        if (isActive)
            return false;
        if ((sprite.flags & 0x8000) != 0 || (sprite.flags & 0x20) != 0)
            return false;
        // Flag 4 makes an actor collidable regardless of where it is; otherwise it has to
        // intersect clipBounds.
        if ((sprite.flags & 4) != 0 || intersects(sprite.bounds, clipBounds))
            return true;
        return false;
    }

    private static void updateAll() {
        blocked = false;

        // The script advances one step per frame while it runs; when it is finished, or when
        // skipping, it is cleared and the same three checkFlags(5, ...) calls are made.
        if (dialog2 != null) {
            if (dialog2.isRunning()) {
                dialog2.step();
                if (!dialog2.blocking) {
                    blocked = true;
                }
            }

            if (dialog2.isDone()) {
                dialog2 = null;
                checkFlags(5, 16416);
                checkFlags(5, 32768);
                checkFlags(5, 65536);
            } else if (dialog2.skipRequested) {
                // 건너뛰기: 끝날 때까지 모두 진행
                while (!dialog2.isDone()) {
                    dialog2.step();
                }

                flushFrame();
                clearShake();

                dialog2 = null;
                checkFlags(5, 16416);
                checkFlags(5, 32768);
                checkFlags(5, 65536);
            }
        }

        // Update order: kind 2 actors, then the collidable list, then the player and its target2
        // last.
        for (int i = 0; i < cachedSpriteCount; i++)
            activeSprites[i].update(blocked);

        for (int j = 0; j < dynamicCount; j++)
        {
            // While active is false, solid actors are marked ready instead of being updated.
            if (!active && decorSprites[j].isSolid())
                decorSprites[j].markReady();
            else if ((decorSprites[j].flags & 0x80) != 0)
            {
                // A flagged kind 1 actor outside anchors loses flag 0x80, is marked ready and sets
                // Actor.debugMode; any other flagged actor is queued by its list index instead of
                // being updated.
                if (decorSprites[j].kind == 1 && !intersects(decorSprites[j].bounds, anchors))
                {
                    decorSprites[j].flags &= ~0x80;
                    decorSprites[j].markReady();
                    Actor.debugMode = true;
                }
                else
                    Actor.enqueue(j);
            }
            else
                decorSprites[j].update(blocked);
        }

        if (player != null) {
            player.update(blocked);
            if (player.target2 != null)
                player.target2.update(blocked);
        }
    }

    //========================================================================
    // 목록 재구성
    //========================================================================

    private static void rebuildLists() {
        // All counts and the Actor queue are reset and allSprites is compacted before the walk, so
        // every list is rebuilt from scratch.
        activeCount2  = 0;
        dynamicCount = 0;
        cachedSpriteCount = 0;
        Actor.resetQueue();

        boolean actionTaken2 = false;
        actionCount = 0;
        compactSprites();

        for (int i = 0; i < orderCount; i++) {
            int idx = indexTable[i];
            Actor sprite = allSprites[idx];
            // The box is recomputed first so that the draw and collision tests below see current
            // bounds.
            sprite.computeBox(3);
            
            if (sprite.kind == 2 && cachedSpriteCount <= 29) {
                insertSprite(activeSprites, sprite, cachedSpriteCount, cachedSpriteCount);
                cachedSpriteCount++;
            }

            if (isDrawable(sprite)) {
                // While Actor.phase is positive, the first visible, available kind 1 actor claims
                // the flag for this rebuild and loses a child whose animation is 44.
                if (Actor.phase > 0 && !actionTaken2 && sprite.kind == 1 && sprite.isVisible2() && !Actor.isUnavailable(sprite)) {
                    actionTaken2 = true;
                    if (sprite.kind == 1 && sprite.isAction25() && sprite.child != null && sprite.child.getAnimId() == 44) {
                        sprite.removeChild();
                    }
                }
                // 그리기 목록에 정렬 삽입
                if (activeCount2 < 199) {
                    boolean inserted = false;
                    for (int k = 0; k < activeCount2; k++) {
                        if (compareSprites(sprite, effectSprites[k])) {
                            insertSprite(effectSprites, sprite, k, activeCount2);
                            activeCount2++;
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        insertSprite(effectSprites, sprite, activeCount2, activeCount2);
                        activeCount2++;
                    }
                }
            }else if (sprite.kind == 1 && sprite.isVisible2() && !sprite.isLocked() && sprite.isAction25()) {
                // 화면 밖 객체: 화면 가장자리에 자식(44)을 배치
                if (Actor.isUnavailable(sprite)) {
                    sprite.removeChild();
                } else {
                    // An off-screen kind 1 actor gets a child 44 at the screen edge: offsetX(1) +
                    // 20 if it lies left of cameraX, otherwise + 380; with offset 100 and the left
                    // case that is 120, stored as 30720 in fixed point.
                    int cidx = Animator.offsetX(1) + (sprite.posX < (cameraX << 8) ? 20 : 380);
                    int cx = cidx << 8;
                    sprite.placeChild(44, cx, sprite.posY);
                    sprite.disableChildDraw();
                }
            }

            if (isCollidable(sprite) && dynamicCount < 449) {
                // Kind 103 actors, and kind 7 actors with attributes[1] == 18, go to the front and
                // are updated first; among themselves they end up in reverse visit order.
                if (sprite.kind == 103 || (sprite.kind == 7 && sprite.attributes[1] == 18)) {
                    insertSprite(decorSprites, sprite, 0, dynamicCount);
                } else {
                    insertSprite(decorSprites, sprite, dynamicCount, dynamicCount);
                }
                dynamicCount++;
            }
        }

        // Each rebuild in which no kind 1 actor claimed the flag lowers phase by one, stopping at
        // 0.
        if (!actionTaken2) {
            if (Actor.phase > 0) {
                Actor.phase--;
            } else {
                Actor.phase = 0;
            }
        }
    }

    // ownerId 로 allSprites 를 이진 탐색
    static Actor findSpriteByKey(int key) {
        // Negative keys return null at once.
        if (key < 0) {
            return null;
        }
        int min = 0;
        // Capping max at key assumes ownerIds rise strictly through the array, so index i holds an
        // ownerId of at least i; key 5 searches only indices 0..5.
        int max = MathUtil.min(activeCount - 1, key);
        while (min <= max) {
            int mid = (min + max) / 2;
            // An ownerId of -1 is treated as larger than any key, so such entries must be sorted
            // to the end.
            if (allSprites[mid].ownerId == -1 || allSprites[mid].ownerId > key) {
                max = mid - 1;
            } else if (allSprites[mid].ownerId < key) {
                min = mid + 1;
            } else {
                return allSprites[mid];
            }
        }
        return null;
    }

    //========================================================================
    // 그리기 목록 출력, 플레이어 상태별 인디케이터, 체력 바
    //========================================================================
    private static void updateHud() {

      // The draw list is painted first, so the indicators below are drawn on top of it.
      for (int i = 0; i < activeCount2; i++) {
          effectSprites[i].paint(MathUtil.graphics);
      }

    // In states 59 and 60 the bar plays animation 9 at the tile of target2's attributes[18]/[19];
    // this branch never calls advance, and it draws while no script runs or while
    // player.isSelectable2() holds.
    if (player.state == 60 || player.state == 59) {
        if (player.target2 != null) {
            if (actionBar == null) {
                actionBar = new Animator(blockTypes[8], toTileX(player.target2.attributes[18]), toTileY(player.target2.attributes[19]));
                actionBar.play(9, 1);
                lastState = -1;
            } else {
                actionBar.play(9, 1);
                actionBar.moveTo(toTileX(player.target2.attributes[18]), toTileY(player.target2.attributes[19]));
            }
            if (dialog2 == null || (dialog2 != null && !dialog2.isRunning()) || player.isSelectable2()) {
                actionBar.draw();
            }
        }
    } else if (player.state != 9) {
        if (player.state == 83 && player.target != null) {
            if (actionBar == null) {
                actionBar = new Animator(blockTypes[8], player.target.screenX, player.target.screenY - 20);
                actionBar.play(30, 1);
                lastState = -1;
            } else {
                actionBar.moveTo(player.target.screenX, player.target.screenY - 20);
            }

            // charge 값에 따라 애니메이션 선택
            if (Player.charge > 1 && Player.charge < 14) {
                actionBar.play(31, 1);
            } else if (Player.charge >= 14) {
                actionBar.play(32, 1);
            } else {
                actionBar.play(30, 1);
            }

            actionBar.advance(MathUtil.frameTick);
            if (dialog2 == null || (dialog2 != null && !dialog2.isRunning())) {
                actionBar.draw();
            }
        } else if (player.state != 34 && !Player.paused && !Actor.isFrozen && player.target != null && distanceBetween(player.target, player) >= 30
                   && player.state != 53 && player.state != 58 && (player.state != 86 && player.state != 87 || !intersects(player.bounds, player.target.targetBox))) {
            if (!blocked) {
                startChase(player.target);
            }
        }
    } else { // (player.state == 9)
        // In state 9 the bar follows target2's attributes[6]/[7] only while target2 is in state 2
        // or 3; at difficulty 0 it always draws.
        if (player.target2 != null) {
            if (player.target2.state == 2 || player.target2.state == 3) {
                if (actionBar == null) {
                    actionBar = new Animator(blockTypes[8], toTileX(player.target2.attributes[6]), toTileY(player.target2.attributes[7]));
                    actionBar.play(9, 1);
                    lastState = -1;
                } else {
                    actionBar.play(9, 1);
                    actionBar.moveTo(toTileX(player.target2.attributes[6]), toTileY(player.target2.attributes[7]));
                }
                actionBar.advance(MathUtil.frameTick);
                if (difficulty == 0) {
                    actionBar.draw();
                } else if (shouldDrawIndicator() || dialog2 == null || (dialog2 != null && !dialog2.isRunning())) {
                    actionBar.draw();
                }
            }
        }
    }

        // 난이도 2: playerSprite 체력이 1000 미만이면 체력 바 표시
        if (difficulty == 2) {
            if (playerSprite != null) {
                if (!blocked && !Actor.isTestMode()) {
                    if (playerSprite.sprite.getAnimId() != 4) {
                        final int spriteHP = playerSprite.attributes[2];
                        
                        if (spriteHP < 1000) {
                            Actor.drawProgressBar(MathUtil.graphics, spriteHP, 1000, playerSprite.screenX, playerSprite.screenY - 90, false);
                        }
                    }
                }
            }
        }
    }

}
