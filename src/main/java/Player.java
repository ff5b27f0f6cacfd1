final class Player extends Actor {
    public static int[] bounds = new int[4];
    Actor target;
    private static int MAX_SLOTS = 8;
    public static int activeCount = 0;
    Actor[] children = new Actor[MAX_SLOTS];
    boolean paused2 = false;
    boolean canMove = true;
    boolean canAct = true;
    boolean armed = false;
    boolean canAct2 = true;
    boolean armed2 = false;
    boolean active2 = true;
    boolean active3 = true;
    static boolean autoFollow = true;
    static boolean debugMode = false;
    int frameTimer = 0;
    private int attackCounter = 0;
    int mode = -1;
    int nextLevelA = -1;
    int nextIndex = -1;
    public int direction = 0;
    public int ammo = 0;
    public boolean active = false;
    public int combo = 0;
    private int comboCount = 0;
    private int hitCount = 0;

    static int[] stepTable;
    int pendingEvent;
    static int[] mapBounds;
    private static int pendingTicks = 0;
    static boolean disabled = false;
    private static int counterY;
    private static boolean charging;
    private static boolean chargeHeld;
    static int maxStep = 5;
    private static int counterZ;
    static boolean bypass;
    private static boolean blocked;
    private static int deltaX = 0;
    private static int deltaY = 0;
    private int facing;
    private int lastFacing;
    private static int[] curveA = {
        314, 159, 160, 159, 314, 313, 312, 313, 314
    };
    private static int[] curveB = {
        309, 310, 311, 310, 309, 308, 307, 308, 309
    };
    public static final int[] ratios = new int[]{
        9, 10, 62, 106, 62, 10, 9,
        11, 60, 61, 60, 11, 9};
    private static int[] curveC = {
        254, 255, 256, 255, 256, 255, 254,
        253, 252, 252, 252, 253, 254
    };
    private static int[] curveD = {
        13, 17, 18, 107, 18, 17, 13,
        15, 14, 16, 14, 15, 13};
    private static int[] curveE = {
        116, 117, 117, 116, 115, 115, 116
    };
    static boolean armedFlag = true;
    static boolean activeFlag;
    private static int[] attackFramesA = {
        289, 290, 291, 290, 289, 293, 292, 293, 289
    };
    private static int[] attackFramesB = {
        299, 300, 301, 300, 299, 303, 302, 303, 299
    };
    static int[] tableC = {
        114, 115, 116, 115, 114, 118, 117, 118, 114
    };
    static int[] animFrames = {
        119, 120, 121, 120, 119, 123, 122, 123, 119
    };
    static int[] bonusTable = {
        124, 125, 126, 125, 124, 128, 127, 128, 124
    };
    private static int hitPause = 0;
    static boolean hitPending = false;
    static int anchor = 0;
    private static boolean backingOff = false;
    static int counter = 0;
    private int countA = 0;
    private int chargeFrames = 0;
    private int countC = 0;
    static boolean levelActive = true;
    static boolean sync = true;
    public boolean forced = false;
    public int lockedTarget = -1;
    private int bufA = 0;
    private int bufB = 0;
    private int bobTimer = 0;
    private int bobDx = 0;
    private int bobDy = 0;
    private int bufF = 0;
    private int bufG = 0;
    public static Actor leader = null;
    public static int charge = 0;
    public static boolean paused = false;
    private static int bonusTimerA = 0;
    private static int bonusTimerB;
    public static boolean boosted = false;
    public static boolean frozen = false;
    private static int bonusTimerC = 4;
    public static int gate = 0;
    public static int[] buffer = new int[16];
    public static boolean autoReset = true;
    public static boolean autoRun = true;

    static {
        // Tables built here but never used.
        int[] seqA = {171, 172, 173, 172, 173, 172, 171, 170, 169, 169, 169, 170, 171};
        int[] seqB = {250, 251, 251, 250, 249, 249, 250};
        int[] seqC = {294, 295, 296, 295, 294, 298, 297, 298, 294};
        int[] teleportThresholds = {0, 1, 2, 3, 4, 5, 10, 17, 18, 19, 22, 24, 25, 23, 28, 30, 29};
    }

    /**
     * Restores per-round state: bounds span from the origin to the extent given by World.tableC
     * entries 2 and 3, and stats 7 and 8 go back to this actor's frameBase and baseStep.
     */
    public final void reset() {
        Player.bounds[0] = 0;
        Player.bounds[1] = 0;
        Player.bounds[2] = World.tableC[2];
        Player.bounds[3] = World.tableC[3];
        this.stats[6] = 0;
        this.stats[7] = this.frameBase;
        this.stats[8] = this.baseStep;
        this.stats[9] = 0;
        this.canAct = true;
    }

    /**
     * Needs mode >= 0. Each mode owns a row of 7 stepTable entries, so stepTable must hold at
     * least mode * 7 + 5 values.
     */
    private void computeSpan() {
        // Mode 0 sets both stats to row entry 4 and skips the subtraction.
        if (this.mode == 0) {
            this.stats[11] = stepTable[this.mode * 7 + 4];
            this.stats[10] = this.stats[11];
            return;
        }
        // Other modes store the row's first entry in stats[10] and the distance from it to entry 4
        // in stats[11]. For example, mode 2 reads indices 14 and 18, so if they hold 3 and 11,
        // stats[10] is 3 and stats[11] is 8.
        this.stats[11] = stepTable[this.mode * 7 + 4];
        this.stats[10] = stepTable[this.mode * 7];
        int[] iArr = this.stats;
        iArr[11] = iArr[11] - this.stats[10];
    }

    /**
     * Tells whether this frame advances. It never advances while frozen or locked, or in mode -1
     * with no target.
     */
    private boolean shouldAdvance() {
        if (frozen || World.locked || (this.mode == -1 && target == null)) {
            return false;
        }
        // Only mode 0 tracks how long the input has been held. Its hold counter is static, so
        // every Player shares it.
        if (this.mode == 0) {
            // The release check runs before the held check, so a press that follows a release
            // counts again from 1.
            if (World.wasReleased(16416)) {
                counterY = 0;
            }
            if (World.isHeld(16416)) {
                counterY = counterY + 1;
                // The first held frame advances with charging cleared. Every later held frame
                // advances with charging set, which tells a tap from a hold.
                if (counterY == 1) {
                    charging = false;
                    chargeHeld = false;
                    return true;
                } else if (counterY > 1) {
                    charging = true;
                    chargeHeld = false;
                    return true;
                }
            }
        } else if (World.isHeld(16416)) {
            return true;
        }
        return false;
    }
}
