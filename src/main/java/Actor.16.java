import javax.microedition.lcdui.Graphics;

class Actor {

    public static Waypoint[] pool = new Waypoint[500];
    public static int slotCount = 0;
    int posX, posY;
    int velX;
    int layer;
    int depth;
    int screenX, drawY;
    int[] attributes;
    int[] bounds;
    int[] boundsBox, attackBox;
    int actionIndex;

    Animation2 animator;
    Animation2 altSprite;
    private Animation2 auxSprite;

    public static int mode = 0;
    static boolean dirty = false;
    static int flags2 = 768;
    static int bonusTimer = 0;
    private Actor target3;
    static int hudMode = 0;

    private int frameIndex;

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
        if (!Game.isFrozen(this)) {
            animator.update(MathUtil.frameDelta);
            int action = getCurrentAction();
            // When action 81 finishes playing, it always moves on to action 82.
            if (animator.isFinished() && action == 81) {
                setAction(82, -1);
            }
        }

        int clipInset = 14;
        int hudIndex = getHudIndex();
        boolean marked = isMarked(hudIndex);
        boolean hudShown = showHud(hudIndex);
        if (marked || hudShown) {
            if (hudShown) clipInset = 4;
            // Cuts off the lowest clipInset pixels above drawY: 14 when only marked, 4 when the
            // HUD shows.
            MathUtil.setClip(0, 0, 240, drawY - clipInset);
        }
        if (Game.stageTypes[Game.stageIndex] == 4) {
            animator.getSprite().setVariant((int) 1);
            if (attributes[52] > 0 && attributes[53] == 1) {
                if (animator.getSprite().partTable != null) {
                    savedPart0 = animator.getSprite().partTable[0][0];
                    savedPart1 = animator.getSprite().partTable[0][1];
                    savedPart6 = animator.getSprite().partTable[0][6];
                    animator.getSprite().partTable[0][0] = animator.getSprite().partTable[0][10];
                    animator.getSprite().partTable[0][1] = animator.getSprite().partTable[0][10];
                    animator.getSprite().partTable[0][6] = animator.getSprite().partTable[0][10];
                }
            } else {
                if (animator.getSprite().partTable != null) {
                    savedPart0 = animator.getSprite().partTable[0][0];
                    savedPart1 = animator.getSprite().partTable[0][1];
                    animator.getSprite().partTable[0][0] = animator.getSprite().partTable[0][11];
                    animator.getSprite().partTable[0][1] = animator.getSprite().partTable[0][12];
                }
            }
        } else if (isAggressive() || isWaiting()) {
            animator.getSprite().setVariant((int) 0);
            if (animator.getSprite().partTable != null) {
                savedPart0 = animator.getSprite().partTable[0][0];
                savedPart1 = animator.getSprite().partTable[0][1];
                animator.getSprite().partTable[0][0] = animator.getSprite().partTable[0][13];
                animator.getSprite().partTable[0][1] = animator.getSprite().partTable[0][14];
            }
        } else if (isHasted()) {
            animator.getSprite().setVariant((int) 0);
            if (animator.getSprite().partTable != null) {
                savedPart0 = animator.getSprite().partTable[0][0];
                savedPart1 = animator.getSprite().partTable[0][1];
                animator.getSprite().partTable[0][0] = animator.getSprite().partTable[0][8];
                animator.getSprite().partTable[0][1] = animator.getSprite().partTable[0][9];
            }
        } else if (isDefending()) {
            if (animator.getSprite().partTable != null) {
                savedPart0 = animator.getSprite().partTable[0][0];
                savedPart1 = animator.getSprite().partTable[0][1];
                animator.getSprite().partTable[0][0] = animator.getSprite().partTable[0][15];
                animator.getSprite().partTable[0][1] = animator.getSprite().partTable[0][16];
            }
        } else if (attributes[19] == 34) {
            if (animator.getSprite().partTable != null) {
                savedPart0 = animator.getSprite().partTable[0][0];
                savedPart1 = animator.getSprite().partTable[0][1];
                animator.getSprite().partTable[0][0] = animator.getSprite().partTable[0][13];
                animator.getSprite().partTable[0][1] = animator.getSprite().partTable[0][14];
            }
        } else if (attributes[52] > 0 && attributes[53] == 1) {
            if (animator.getSprite().partTable != null) {
                savedPart0 = animator.getSprite().partTable[0][0];
                savedPart1 = animator.getSprite().partTable[0][1];
                savedPart6 = animator.getSprite().partTable[0][6];
                animator.getSprite().partTable[0][0] = animator.getSprite().partTable[0][10];
                animator.getSprite().partTable[0][1] = animator.getSprite().partTable[0][10];
                animator.getSprite().partTable[0][6] = animator.getSprite().partTable[0][10];
            }
        } else {
            animator.getSprite().selectAction(actionIndex);
        }
        if (!Game.highDetail) {
            animator.getSprite().partTable[0][2] = animator.getSprite().partTable[0][3];
        }
        animator.setPosition(screenX, drawY);
        if (attributes[9] > 0 && isAttacking()) {
            Actor.hudMode = 2;
            // Bounds are shifted right by 8 and then halved, and 6 is added as a margin. For
            // example, a width of 40<<8 gives 20+6 = 26, so the clip is 52 wide and runs from 100
            // above drawY to 6 below it.
            int halfWidth = (bounds[2] - bounds[0] >> 8 >> 1) + 6;
            MathUtil.setClip(screenX - halfWidth, drawY - 100, halfWidth << 1, 106);
            animator.draw();
            // Restores the full 240x320 clip after the narrow attack clip.
            MathUtil.setClip(0, 0, 240, 320);
        } else if (attributes[9] != 0) {
            if (!isSpecialAnim()) {
                animator.getSprite().drawPart(graphics, 189, screenX, drawY, 0);
            }
            if (!Game.highDetail && animator.getFrame() == 41) {
                animator.skipFrame();
            }
            animator.draw();
        } else if (frameIndex < 25) {
            if (!isSpecialAnim()) {
                animator.getSprite().drawPart(graphics, 189, screenX, drawY, 0);
            }
            animator.draw();
            frameIndex++;
        }
        // A null here means no swap took place, so nothing is restored. This also covers a null
        // part table.
        if (savedPart0 != null) {
            animator.sprite.partTable[0][0] = savedPart0;
        }
        if (savedPart1 != null) {
            animator.sprite.partTable[0][1] = savedPart1;
        }
        if (savedPart6 != null) {
            animator.sprite.partTable[0][6] = savedPart6;
        }
        // Clears the variant chosen above so the next user of this sprite does not inherit it.
        animator.getSprite().setVariant((int) -1);
        setDirty(0);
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
            altSprite.facing = animator.facing;
            // An anchor of (0,0) counts as unset, and the effect is then skipped.
            if (anchorX != 0 || anchorY != 0) {
                altSprite.setPosition(Game.toScreenX(anchorX), Game.toScreenY(anchorY));
                altSprite.draw();
            }
        }
        MathUtil.setClip(0, 0, 240, 320);
        // The overlay is dropped when not needed and created again lazily on the next frame it is
        // needed.
        if (Actor.isHarmless(this) || !marked && !hudShown) {
            auxSprite = null;
        } else {
            if (auxSprite == null) {
                auxSprite = new Animation2(Game.animationData[14], screenX, drawY);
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
                auxSprite.play(activeAnim, -1);
            } else {
                auxSprite.play(idleAnim, -1);
            }
        }
        if (auxSprite != null) {
            auxSprite.update(MathUtil.frameDelta);
            // A finished overlay is discarded instead of being drawn.
            if (auxSprite.isFinished()) {
                auxSprite = null;
            } else {
                auxSprite.draw();
            }
        }
        if (attributes[9] > 0 && hasHealthBar() && !isInvulnerable()) {
            Actor.drawBar(graphics, attributes[9], attributes[30], screenX, drawY - 80);
        }
    }
}
