/**
 * Dialog text display: a speech balloon above the speaking entity, or a
 * portrait message panel when no entity is given. Text is revealed step by
 * step and advances on a timer or on key press.
 */
final class DialogPanel {

    /**
     * Speaker entity: non-null makes this a balloon drawn above it, null makes it the portrait
     * panel, and render and update branch on it every frame.
     */
    private Entity menu = null;
    private Sprite textRenderer = null;
    /**
     * Nested portrait panel that update creates for some '#' labels; it is rendered and updated
     * before this panel.
     */
    private DialogPanel subPanel = null;
    /**
     * Frames per reveal step; zero means a portrait panel waits for a key, while a balloon start
     * turns zero into 30.
     */
    private int delayFrames = 0;
    private int frameCounter = 0;
    /**
     * Passed to drawText and grown by 2 per step while charOffset + 2 stays below lineWidths[0];
     * the same 2 follows it in every drawText call that takes it.
     */
    private int charOffset = 0;
    private boolean visible = false;
    /**
     * Balloons grow it by 20 from 0 to panelWidth and shrink it back; portrait panels go from -100
     * up by 16 to 1 on entry, down past -1 on exit, and place the portrait from it.
     */
    private int slideOffset = 0;
    private int maxIndex;
    /**
     * currentIndex tracks how far the sequence has advanced across cooperating panels,
     * displayIndex the label this panel shows; they differ after another panel takes the turn.
     */
    private int currentIndex;
    private int displayIndex;
    private boolean useDirectText = false;
    private short[] lineWidths = null;
    private boolean active = false;
    private boolean rightSide;
    /**
     * Only a panel with this true steps the text; a parent and its subPanel, or mapView and its
     * subPanel, pass the turn by flipping it.
     */
    private boolean wantsAdvance = true;
    private boolean pendingAdvance = false;
    private int pendingIndex;
    /**
     * Five-frame countdown before the portrait slides in; render uses 136 / initialWait as the top
     * byte of the box colour, giving 27, 34, 45, 68, then 136.
     */
    private int initialWait = 5;
    /**
     * Wipe countdown after slide-in: text is clipped to 236 / waitFrames pixels, so 78, 118, 236,
     * then unclipped.
     */
    private int waitFrames = 3;
    /**
     * Static, so every portrait start, including a subPanel's, replaces both for all panels;
     * rightCursor moves with slideOffset, leftCursor is drawn only while awaiting a key.
     */
    private static SoundManager leftCursor = null;
    private static SoundManager rightCursor = null;

    // Balloon panel width (pixels)
    private static int panelWidth = 220;

    /**
     * Balloon mode sizes panelWidth to the widest text plus 12, capped at 220: 150 px of text
     * gives 162 and a 150 wrap, 250 px gives 220 and a 208 wrap. Portrait mode builds cursors
     * before wrapping so currentText can set the portrait animation.
     */
    final void start(Entity dialogEntity, Sprite textSprite, boolean direct, int start, int dialogLevel, int speed) {
        reset();
        subPanel = null;
        menu = dialogEntity;
        textRenderer = textSprite;
        useDirectText = direct;
        currentIndex = start;
        displayIndex = start;
        maxIndex = dialogLevel;
        if (speed <= 0) {
            delayFrames = 0;
        } else {
            delayFrames = speed;
        }
        frameCounter = 0;
        charOffset = 0;
        visible = true;
        slideOffset = -100;
        initialWait = 5;
        waitFrames = 3;
        wantsAdvance = true;
        if (menu != null) {
            DialogPanel panel = this;
            String text = currentText();
            panel.textRenderer.prepareText(text);
            if ((panelWidth = Sprite.maxTextWidth() + 12) > 220) {
                panelWidth = 220;
            }
            panel.lineWidths = panel.textRenderer.wrapText(text, panelWidth - 6 - 6, 0);
            if (panel.delayFrames == 0) {
                panel.delayFrames = 30;
            }
            panel.slideOffset = 0;
        } else {
            DialogPanel panel = this;
            rightSide = false;
            panel.pendingAdvance = false;
            leftCursor = null;
            (leftCursor = new SoundManager(GameScreen.sprites[7], 0, 0)).setAnim(11, -1);
            rightCursor = null;
            (rightCursor = new SoundManager(GameScreen.sprites[7], 0, 0)).setAnim(0, -1);
            panel.lineWidths = panel.textRenderer.wrapText(panel.currentText(), 236, 0);
            panel.wantsAdvance = true;
            if (panel.delayFrames == 0 && GameScreen.currentLevel != null) {
                GameScreen.currentLevel.active = true;
            }
            GameScreen.playSoundOnce(23);
        }
        active = true;
    }

    /**
     * Setting active false makes render and update return at once; subPanel is left to the caller.
     */
    final void reset() {
        menu = null;
        textRenderer = null;
        lineWidths = null;
        active = false;
    }

    static void clearCursors() {
        leftCursor = null;
        rightCursor = null;
    }

    /**
     * For "#03Hello": second character '0' sets rightSide true, the third picks rightCursor
     * animation 3 if the cursor exists (a non-digit picks 10), and "Hello" is returned. Render
     * calls this every frame, repeating these side effects.
     */
    private String currentText() {
        if (useDirectText) {
            return GameScreen.lookupText(displayIndex);
        }
        if (GameScreen.labels[displayIndex].startsWith("#")) {
            if (GameScreen.labels[displayIndex].charAt(1) == '0') {
                rightSide = true;
            } else {
                rightSide = false;
            }
            if (rightCursor != null) {
                switch (GameScreen.labels[displayIndex].charAt(2)) {
                    case '0': rightCursor.setAnim(0, -1); break;
                    case '1': rightCursor.setAnim(1, -1); break;
                    case '2': rightCursor.setAnim(2, -1); break;
                    case '3': rightCursor.setAnim(3, -1); break;
                    case '4': rightCursor.setAnim(4, -1); break;
                    case '5': rightCursor.setAnim(5, -1); break;
                    case '6': rightCursor.setAnim(6, -1); break;
                    case '7': rightCursor.setAnim(7, -1); break;
                    case '8': rightCursor.setAnim(8, -1); break;
                    case '9': rightCursor.setAnim(9, -1); break;
                    default: rightCursor.setAnim(10, -1); break;
                }
            }
            return GameScreen.labels[displayIndex].substring(3);
        }
        return GameScreen.labels[displayIndex];
    }

    final boolean isReady() {
        return active;
    }

    /**
     * Balloons never report done, since start turns a zero speed into 30.
     */
    final boolean isDone() {
        if (delayFrames <= 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for the panel stored as GameScreen.mapView's subPanel, which hands turns to
     * mapView instead of to a subPanel of its own.
     */
    private boolean isAtRoot() {
        if (this == GameScreen.mapView.subPanel) {
            return true;
        }
        return false;
    }

    /**
     * The panel slides out, then update reopens it at pendingIndex with a new slide-in instead of
     * closing it.
     */
    private void beginHold(int index) {
        visible = false;
        pendingAdvance = true;
        pendingIndex = index;
    }

    /**
     * With no reopen pending, update resets the panel after it slides out, unless it is mapView's
     * subPanel.
     */
    private void endHold() {
        visible = false;
        pendingAdvance = false;
    }

    final void render() {
        if (!active) {
            return;
        }
        if (subPanel != null) {
            subPanel.render();
        }

        if (menu != null) {
            int screenX;
            // Centres on the speaker and clamps into the 320 px screen: with panelWidth 220, posX
            // 50 gives -60, so 0; posX 300 gives 190, pulled back to 100.
            if ((screenX = -panelWidth / 2 + menu.posX) < 0) {
                screenX = 0;
            } else if (screenX + panelWidth > 320) {
                screenX = 320 - panelWidth;
            }

            int screenY = Renderer.anchorY(-95 + menu.posY, (menu.bounds[1] - menu.bounds[3] >> 8) + menu.posY - 35);

            // Growing phase: width +20 per frame, height scaled to 35, so 110 of 220 draws a bar
            // 17 high; text waits for full width.
            if (visible && slideOffset < panelWidth) {
                slideOffset += 20;
                if (slideOffset >= panelWidth) {
                    slideOffset = panelWidth;
                }

                Renderer.setColor(-1);
                int barHeight = slideOffset * 35 / panelWidth;
                Renderer.fillRect(screenX + (panelWidth - slideOffset >> 1), screenY + 35 - barHeight, slideOffset, barHeight);
                Renderer.setColor(0);
                Renderer.drawRect(screenX + (panelWidth - slideOffset >> 1), screenY + 35 - barHeight, slideOffset, barHeight);
                return;
            }

            // Shrinks the same way; the panel resets once slideOffset drops below zero or is
            // already zero.
            if (!visible) {
                if (slideOffset > 0) {
                    slideOffset -= 20;
                    if (slideOffset < 0) {
                        slideOffset = 0;
                        reset();
                        return;
                    }

                    Renderer.setColor(-1);
                    int barHeight = slideOffset * 35 / panelWidth;
                    Renderer.fillRect(screenX + (panelWidth - slideOffset >> 1), screenY + 35 - barHeight, slideOffset, barHeight);
                    Renderer.setColor(0);
                    Renderer.drawRect(screenX + (panelWidth - slideOffset >> 1), screenY + 35 - barHeight, slideOffset, barHeight);
                    return;
                }
                reset();
                return;
            }

            Renderer.setColor(-1);
            Renderer.fillRect(screenX, screenY, panelWidth, 35);
            Renderer.setColor(0);
            Renderer.drawRect(screenX, screenY, panelWidth, 35);
            // Tail base sits 12 px left or 5 px right of centre by facing; its tip uses anchorX
            // when that lies on the facing side of posX, otherwise posX.
            int facingLeft = Entity.directionOf(menu.facing) == 0 ? 1 : 0;
            int tailBaseX = screenX + (panelWidth >> 1);
            if (facingLeft != 0) {
                tailBaseX -= 12;
            } else {
                tailBaseX += 5;
            }

            int tailY = screenY + 35;
            int anchorX = GameScreen.toScreenX(menu.bounds[0] + ((menu.bounds[2] - menu.bounds[0]) / 2));
            int tipX = facingLeft != 0 && menu.posX > anchorX || facingLeft == 0 && menu.posX < anchorX ? anchorX : menu.posX;

            Renderer.setColor(-1);
            Renderer.fillTriangle(tailBaseX, tailY, tailBaseX + 7, tailY, tipX, tailY + 7);
            Renderer.setColor(0);
            Renderer.drawLine(tailBaseX, tailY, tipX, tailY + 7);
            Renderer.drawLine(tailBaseX + 7, tailY, tipX, tailY + 7);

            // The same prefixed string feeds wrapText and drawText so the wrap matches what is
            // drawn.
            lineWidths = textRenderer.wrapText("\\1" + currentText(), panelWidth - 6 - 6, 0);
            textRenderer.setFont(1);
            textRenderer.drawText(Renderer.graphics, "\\1" + currentText(), lineWidths, screenX + panelWidth / 2, screenY + 17, charOffset, 2, 3);
            return;
        }

        int panelYOffset = 0;
        if (GameScreen.enemyKills > 0) {
            panelYOffset = -30;
        }

        GameScreen.drawPanelBox((initialWait != 0 ? 136 / initialWait : 136) << 24, 80, 19, 0, panelYOffset + 168, 78);
        lineWidths = textRenderer.wrapText("\\0" + currentText(), 236, 0);
        // When rightSide is true the portrait sits at x = slideOffset with flag bit 0 cleared;
        // otherwise at 320 - slideOffset with bit 0 set.
        if (rightSide) {
            rightCursor.flags &= -2;
            rightCursor.moveTo(slideOffset, panelYOffset + 240);
        } else {
            rightCursor.flags |= 1;
            rightCursor.moveTo(320 - slideOffset, panelYOffset + 240);
        }

        if (!wantsAdvance) {
            rightCursor.setFrame(0);
        }

        rightCursor.draw();
        Renderer.setAlpha(-2130706433);

        if (!visible || slideOffset >= 1) {
            textRenderer.setFont(5);
            Renderer.setColor(16777215);
            // Title index from the label's third character: '0' gives 105, '3' gives 108. Only a
            // '#' label carries it.
            if (!useDirectText && GameScreen.labels[displayIndex].startsWith("#")) {
                String title = GameScreen.lookupText(GameScreen.labels[displayIndex].charAt(2) - 48 + 105);
                short[] titleLines = textRenderer.wrapText(title, 50, 0);
                if (rightSide) {
                    textRenderer.drawText(Renderer.graphics, title, titleLines, 46, panelYOffset + 223, 0, 999, 3);
                } else {
                    textRenderer.drawText(Renderer.graphics, title, titleLines, 274, panelYOffset + 223, 0, 999, 3);
                }
            }

            textRenderer.setFont(0);
            lineWidths = textRenderer.wrapText("\\0" + currentText(), 236, 0);
            // The wipe grows right from x 78 on one side, or left to x 261 on the other, starting
            // at 183 when waitFrames is 3.
            if (rightSide) {
                if (waitFrames > 0) {
                    Renderer.clipRect(78, panelYOffset + 168, 236 / waitFrames, 78);
                }
                textRenderer.drawText(Renderer.graphics, "\\0" + currentText(), lineWidths, 78, panelYOffset + 178, charOffset, 2, 20);
            } else {
                if (waitFrames > 0) {
                    Renderer.clipRect(261 - 236 / waitFrames, panelYOffset + 168, 236 / waitFrames, 78);
                }
                textRenderer.drawText(Renderer.graphics, "\\0" + currentText(), lineWidths, 25, panelYOffset + 178, charOffset, 2, 20);
            }

            Renderer.clipRect(0, 0, 320, 240);
            // Prompt only in key-driven mode and only on the panel holding the turn.
            if (delayFrames <= 0 && wantsAdvance) {
                if (rightSide) {
                    leftCursor.moveTo(265, panelYOffset + 168);
                } else {
                    leftCursor.moveTo(55, panelYOffset + 168);
                }
                leftCursor.draw();
            }
        }
    }

    final void update() {
        if (!active) {
            return;
        }
        if (subPanel != null) {
            subPanel.update();
        }

        // A panel without the turn idles while visible, takes it back once its subPanel gives it
        // up too, and keeps running while hidden so its exit completes.
        if (!wantsAdvance && !pendingAdvance) {
            if (subPanel != null && !subPanel.wantsAdvance) {
                wantsAdvance = true;
            } else if (visible) {
                return;
            }
        }

        if (menu != null) {
            DialogPanel panel = this;
            if (panel.visible && panel.slideOffset < panelWidth || !panel.visible && panel.slideOffset > 0) {
                return;
            }
            // frameCounter clamps at delayFrames, so with 30 a step fires every 30th update: more
            // text, else the next label, else the balloon hides.
            if (++panel.frameCounter > panel.delayFrames) {
                panel.frameCounter = panel.delayFrames;
            }
            if (panel.frameCounter == panel.delayFrames) {
                if (panel.charOffset + 2 < panel.lineWidths[0]) {
                    panel.charOffset += 2;
                    panel.frameCounter = 0;
                    return;
                }
                if (panel.displayIndex < panel.maxIndex) {
                    panel.displayIndex++;
                    panel.charOffset = 0;
                    panel.frameCounter = 0;
                    panel.lineWidths = panel.textRenderer.wrapText(panel.currentText(), panelWidth - 6 - 6, 0);
                    return;
                }
                panel.visible = false;
                return;
            }
            return;
        }

        rightCursor.update(Renderer.deltaTime);
        leftCursor.update(Renderer.deltaTime);
        // One phase per frame in order: initialWait, slide-in (-100 to 1 in seven frames),
        // slide-out or reopen, wipe, then stepping.
        if (initialWait > 0) {
            initialWait--;
            if (initialWait < 0) {
                initialWait = 0;
            }
        } else if (visible && slideOffset < 1) {
            slideOffset += 16;
            if (slideOffset >= 1) {
                slideOffset = 1;
            }
        } else if (!visible) {
            if (slideOffset > -1) {
                slideOffset -= 16;
            } else if (pendingAdvance) {
                pendingAdvance = false;
                slideOffset = 0;
                visible = true;
                displayIndex = pendingIndex;
                charOffset = 0;
                frameCounter = 0;
            } else if (!isAtRoot()) {
                reset();
                if (subPanel != null) {
                    subPanel.reset();
                }
                subPanel = null;
                if (delayFrames == 0 && GameScreen.currentLevel != null) {
                    GameScreen.currentLevel.active = false;
                }
            }
        } else if (waitFrames > 0) {
            waitFrames--;
        } else {
            if (++frameCounter > delayFrames) {
                frameCounter = delayFrames;
            }
            // Timed panels step when frameCounter reaches delayFrames, key-driven ones on
            // GameScreen.isKeyPressed(16416); sound 20 plays per step.
            if (delayFrames > 0 && frameCounter == delayFrames || (delayFrames <= 0 && GameScreen.isKeyPressed(16416))) {
                GameScreen.playSoundOnce(20);
                if (charOffset + 2 < lineWidths[0]) {
                    charOffset += 2;
                    frameCounter = 0;
                } else if (displayIndex < maxIndex && currentIndex < maxIndex) {
                    if (currentIndex < displayIndex) {
                        currentIndex = displayIndex;
                    }
                    currentIndex++;
                    // mapView's subPanel keeps '#' labels whose second character is not '0';
                    // others pass the turn to mapView, which closes and reopens via beginHold if
                    // the label's third character differs from that of mapView's current label,
                    // else swaps text in place.
                    if (isAtRoot()) {
                        if (GameScreen.labels[currentIndex].startsWith("#") && GameScreen.labels[currentIndex].charAt(1) != '0') {
                            displayIndex++;
                            charOffset = 0;
                            frameCounter = 0;
                            lineWidths = textRenderer.wrapText(currentText(), 236, 0);
                        } else {
                            wantsAdvance = false;
                            GameScreen.mapView.wantsAdvance = true;
                            if (GameScreen.labels[currentIndex].charAt(2) != GameScreen.labels[GameScreen.mapView.displayIndex].charAt(2)) {
                                GameScreen.mapView.beginHold(currentIndex);
                            } else {
                                GameScreen.mapView.displayIndex = currentIndex;
                                GameScreen.mapView.charOffset = 0;
                                GameScreen.mapView.frameCounter = 0;
                            }
                        }
                    } else if (GameScreen.labels[currentIndex].startsWith("#")) {
                        if (GameScreen.labels[currentIndex].charAt(1) != '0') {
                            if (subPanel == null) {
                                subPanel = new DialogPanel();
                                subPanel.start(null, textRenderer, useDirectText, currentIndex, maxIndex, delayFrames);
                            } else {
                                subPanel.wantsAdvance = true;
                                if (GameScreen.labels[currentIndex].charAt(2) != GameScreen.labels[currentIndex - 1].charAt(2)) {
                                    subPanel.beginHold(currentIndex);
                                    wantsAdvance = false;
                                    return;
                                }
                                subPanel.displayIndex = currentIndex;
                                subPanel.charOffset = 0;
                                subPanel.frameCounter = 0;
                            }
                            wantsAdvance = false;
                            return;
                        }

                        // A '#0' label returns the turn here, closing and reopening this panel if
                        // the third character changed.
                        if (subPanel != null) {
                            wantsAdvance = true;
                            subPanel.wantsAdvance = false;
                        }
                        if (GameScreen.labels[currentIndex].charAt(2) != GameScreen.labels[currentIndex - 1].charAt(2)) {
                            wantsAdvance = true;
                            beginHold(currentIndex);
                            return;
                        }
                        displayIndex++;
                        charOffset = 0;
                        frameCounter = 0;
                        lineWidths = textRenderer.wrapText(currentText(), 236, 0);
                    } else {
                        displayIndex++;
                        charOffset = 0;
                        frameCounter = 0;
                        lineWidths = textRenderer.wrapText(currentText(), 236, 0);
                    }
                } else if (isAtRoot()) {
                    endHold();
                    GameScreen.mapView.endHold();
                } else {
                    endHold();
                    if (subPanel != null) {
                        subPanel.endHold();
                    }
                }
            }
        }
    }
}
