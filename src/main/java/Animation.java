/**
 * Shows scripted text from Game.labels in one of two ways: as a speech bubble above an Actor when
 * init is given a speaker, or as a dialog panel with a speaker icon and name when it is not. init
 * must run before render and update, which do nothing until it sets ready; update advances timers
 * and text once per frame and render draws the result. A panel can chain a second Animation in
 * next for lines marked for the other side, and the two pass the turn back and forth through their
 * active flags, with Game.activeMenu naming the main one.
 */
final class Animation
{
    /**
     * Speaker the bubble points at; non-null selects bubble mode in init, render and update, null
     * selects the panel.
     */
    private Actor owner = null;
    private SpriteData textRenderer   = null;
    /**
     * Chained panel for lines whose side flag is not '0'; it is rendered and updated before this
     * one, so it draws underneath.
     */
    private Animation next    = null;
    /**
     * Frames each page stays up; zero or less means the panel waits for a key instead, and bubble
     * mode never leaves it at zero.
     */
    private int speed    = 0;
    private int  tick     = 0;
    /**
     * Index of the first wrapped line drawn; it steps by 2 while offset + 2 is below
     * glyphWidths[0].
     */
    private int  offset   = 0;
    /**
     * Cleared to start the hide animation; set again when a queued line is shown.
     */
    private boolean shown    = false;
    /**
     * In bubble mode the current bubble width, growing from 0 to maxWidth; in panel mode the icon
     * slide offset, moving from -100 up to 1 and back below 0.
     */
    private int position = 0;
    /**
     * Last label index shown, inclusive.
     */
    private int maxIndex;
    /**
     * Next label index to show across both chained panels; it catches up to current before each
     * step.
     */
    private int startIndex;
    private int     current;
    /**
     * When set, text comes from Game.getLocalizedString and the '#' prefix handling in currentText
     * is skipped.
     */
    private boolean useLiteral      = false;
    /**
     * Result of the last wrapText call; element 0 bounds how far offset may advance.
     */
    private short[] glyphWidths           = null;
    private boolean ready          = false;

    private boolean leftSide;
    private boolean active         = true;
    /**
     * Together with pendingIndex, makes the hide animation end by showing that label instead of
     * closing.
     */
    private boolean pendingNext    = false;
    private int     pendingIndex;

    /**
     * Frames of backdrop fade before the icon starts sliding.
     */
    private int    delayFrames     = 5;
    /**
     * Frames of text reveal after the icon arrives; the clip width is 156 / pauseFrames.
     */
    private int    pauseFrames     = 3;
    /**
     * Static, so every instance, a chained panel included, draws the same two sprites; a panel
     * init recreates them, and panel-mode render and update use them with no null check.
     */
    private static Animation2 nextButton     = null;
    private static Animation2 numberIcon     = null;

    /**
     * Static bubble width, recomputed by each bubble init, so the most recent bubble's width
     * applies to all bubbles.
     */
    private static int maxWidth  = 220;

    /**
     * Clears the instance first, then stores the speaker, renderer and label range; speed is delay
     * when positive, else 0.
     */
    final void init(final Actor speaker, final SpriteData renderer, boolean literal, final int first, final int last, final int delay) {
        // re-init by default, resetting all values
        reset();
        next = null;

        this.owner = speaker;
        this.textRenderer = renderer;
        this.useLiteral = literal;

        this.startIndex = first;
        this.current = first;

        this.maxIndex = last;
        if (delay <= 0) {
            this.speed = 0;
        } else {
            this.speed = delay;
        }

        tick      = 0;
        offset    = 0;
        shown     = true;
        position  = -100;
        delayFrames = 5;
        pauseFrames = 3;
        active    = true;

        if (this.owner != null) {
            // speech bubble sized to the text, at most 220 pixels wide
            String text = currentText();
            int startX;
            // Width is measured text plus 12, capped at 220, and text wraps at that less 12; e.g.
            // 150 pixels of text gives 162 and wraps at 150. A zero delay becomes 30 frames, so
            // bubbles always time out.
            textRenderer.measureText(text);
            startX = SpriteData.getTextWidth();
            maxWidth = startX + 12;

            if (maxWidth > 220) maxWidth = 220;

            glyphWidths = textRenderer.wrapText(text, maxWidth - 6 - 6,0);

            if (speed == 0) speed = 30;

            position = 0;
        } else {
            // Panel mode starts on the right with nothing queued; currentText below may then set
            // leftSide and the icon frame, which is why both icons are created first.
            leftSide = false;
            pendingNext = false;

            nextButton = null;
            nextButton = new Animation2(Game.sprites[7], 0, 0);
            nextButton.setFrame(11, -1);

            numberIcon = null;
            numberIcon = new Animation2(Game.sprites[7], 0, 0);
            numberIcon.setFrame(0, -1);

            glyphWidths = textRenderer.wrapText(currentText(), 156,0);
            active = true;

            // A key-driven panel turns Game.audio on here, and update turns it off again when the
            // main panel closes.
            if (this.speed == 0 && Game.audio != null) {
                Game.audio.enabled = true;
            }
            Game.exitButton(23);
        }

        // render and update do nothing until this is set; reset clears it.
        ready = true;
    }

    /**
     * Drops the speaker, renderer and wrapped text and marks the instance unloaded; position,
     * current and the other counters keep their values until the next init.
     */
    final void reset() {
        owner = null;
        textRenderer = null;
        glyphWidths = null;

        ready = false;
    }

    /**
     * Drops the shared icons; a panel init must run before any panel render or update uses them
     * again.
     */
    static void clearCache() {
        nextButton = null;
        numberIcon = null;
    }

    /**
     * Picks the text for current. For a '#' label it also sets leftSide and the shared icon frame,
     * so it has side effects; e.g. "#13Hi" sets leftSide false and frame 3 and returns "Hi", while
     * a non-digit speaker character gives frame 10.
     */
    private String currentText() {
        if (useLiteral)
            return Game.getLocalizedString(current);
        else {
            // "#" entries: side flag at 1, speaker number at 2, text from 3
            if (Game.labels[current].startsWith("#")) {
                if (Game.labels[current].charAt(1) == '0') leftSide = true;
                else leftSide = false;
                if (numberIcon != null) {
                    switch (Game.labels[current].charAt(2)) {
                        case '0': numberIcon.setFrame(0, -1); break;
                        case '1': numberIcon.setFrame(1, -1); break;
                        case '2': numberIcon.setFrame(2, -1); break;
                        case '3': numberIcon.setFrame(3, -1); break;
                        case '4': numberIcon.setFrame(4, -1); break;
                        case '5': numberIcon.setFrame(5, -1); break;
                        case '6': numberIcon.setFrame(6, -1); break;
                        case '7': numberIcon.setFrame(7, -1); break;
                        case '8': numberIcon.setFrame(8, -1); break;
                        case '9': numberIcon.setFrame(9, -1); break;
                        default:  numberIcon.setFrame(10, -1);
                    }
                }
                return Game.labels[current].substring(3);
            }
            else return Game.labels[current];
        }
    }

    final boolean isLoaded() {
        return ready;
    }

    /**
     * True for key-driven panels only; a bubble never qualifies because init gives it at least one
     * frame.
     */
    final boolean isTimeless() {
        return (speed <= 0);
    }

    /**
     * True when this is the chained panel of Game.activeMenu rather than the main one.
     */
    private boolean isCurrentEntry() {
        return (this == Game.activeMenu.next);
    }

    /**
     * Starts the hide animation and remembers index, so update shows that label once hidden
     * instead of closing.
     */
    private void queueNext(final int index) {
        shown	    = false;
        pendingNext = true;
        pendingIndex = index;
    }

    /**
     * Starts the hide animation with nothing queued, so the panel closes once hidden.
     */
    private void stop() {
        shown	  = false;
        pendingNext = false;
    }

    final void render() {
        if (!ready) return;

        // The chained panel is drawn first so this one lands on top.
        if (next != null) next.render();

        if (owner != null) {
            final int offsetY;
            int tailX;
            int tipX;
            int xPair;
            int screenY;

            // speech bubble above the speaker, kept on screen
            xPair = -maxWidth / 2 + owner.screenX;
            // Centres the bubble on the speaker within the 240 pixel screen; e.g. width 100 at
            // screenX 20 gives -30, moved to 0, and at screenX 230 gives 180, moved to 140.
            if (xPair < 0) xPair = 0;
            else if (xPair + maxWidth > 240) xPair = 240 - maxWidth;

            screenY = MathUtil.clampY(-95 + owner.drawY, (owner.bounds[1] - owner.bounds[3] >> 8) + owner.drawY - 35);

            if (shown && position < maxWidth) {
                // bubble grows in
                position += 20;

                if (position >= maxWidth) position = maxWidth;

                MathUtil.setColor(0xffffffff);
                // Height scales with width, so the box keeps its shape, centred and bottom-aligned
                // at screenY + 35; e.g. width 100 at position 40 gives height 14, drawn 30 pixels
                // in.
                final int offsetX = position * 35 / maxWidth;
                MathUtil.fillRect(xPair + (maxWidth - position >> 1), screenY + 35 - offsetX, position, offsetX);

                MathUtil.setColor(~0xffffffff);
                MathUtil.drawRect(xPair + (maxWidth - position >> 1), screenY + 35 - offsetX, position, offsetX);
            } else if (!shown) {
                // bubble shrinks out
                if (position > 0) {
                    position -= 20;

                    // The instance unloads once the width drops below zero; one that lands exactly
                    // on zero draws an empty box and unloads on the next frame.
                    if (position < 0) {
                        position = 0;
                        reset();
                    } else {
                        MathUtil.setColor(0xffffffff);
                        final int offsetX = position * 35 / maxWidth;
                        MathUtil.fillRect(xPair + (maxWidth - position >> 1), screenY + 35 - offsetX, position, offsetX);

                        MathUtil.setColor(~0xffffffff);
                        MathUtil.drawRect(xPair + (maxWidth - position >> 1), screenY + 35 - offsetX, position, offsetX);
                    }
                } else {
                    reset();
                    return;
                }
            } else {
                MathUtil.setColor(0xffffffff);
                MathUtil.fillRect(xPair, screenY, maxWidth, 35);

                MathUtil.setColor(~0xffffffff);
                MathUtil.drawRect(xPair, screenY, maxWidth, 35);

                // Set when Actor.getDirection gives 0; it picks which side of centre the tail base
                // sits on.
                offsetY = (Actor.getDirection(owner.flags) == 0) ? 1 : 0;

                // tail of the bubble pointing at the speaker
                tailX = xPair + (maxWidth >> 1);
                if (offsetY != 0)
                    tailX -= 12;
                else
                    tailX += 5;
                screenY += 35;

                tipX = Game.toScreenX(owner.bounds[0] + (owner.bounds[2] - owner.bounds[0]) / 2);
                // The tip keeps the bounds point only when it lies left of screenX for direction
                // 0, or right of it otherwise; in every other case it points straight at screenX.
                if (!((offsetY != 0 && owner.screenX > tipX) || (offsetY == 0 && owner.screenX < tipX))) tipX = owner.screenX;

                MathUtil.setColor(0xffffffff);
                MathUtil.fillTriangle(tailX, screenY, tailX + 7, screenY, tipX, screenY + 7);

                MathUtil.setColor(~0xffffffff);
                MathUtil.drawLine(tailX, screenY, tipX, screenY + 7);
                MathUtil.drawLine(tailX + 7, screenY, tipX, screenY + 7);

                // Rewrapped each frame with the same prefix it is drawn with, so the line data
                // matches the drawn string.
                glyphWidths = textRenderer.wrapText("\\1" + currentText(), maxWidth - 6 - 6,0);
                textRenderer.setFontSet(1);
                textRenderer.drawWrappedText(MathUtil.graphics, "\\1" + currentText(), glyphWidths, xPair + maxWidth / 2, screenY - 18, offset, 2, 3);
            }

            return;
        }

        int offsetY = 0;
        // Lifts the panel 10 pixels while Game.score is positive.
        if (Game.score > 0) offsetY = -10;

        // semi-transparent dialog backdrop, more opaque as delayFrames counts down
        Game.fillTiled(((delayFrames != 0 ? 136/delayFrames : 136) << 24), 60, 19, 0, 224+offsetY, 78);

        glyphWidths = textRenderer.wrapText("\\0" + currentText(), 156,0);

        // The shared icon is flipped through bit 0 of flags and slides in from the left edge or,
        // mirrored, from the right.
        if (leftSide) {
            numberIcon.flags &= ~1;
            numberIcon.setPosition(position,301 + offsetY);
        }else {
            numberIcon.flags |= 1;
            numberIcon.setPosition(240 - position,301 + offsetY);
        }
        if (!active) numberIcon.setAlpha(0);
        numberIcon.render();

        MathUtil.setArgb(0x80ffffff);

        // Name and text appear only once the slide has finished, or while hiding.
        if (!shown || position >= 1) {
            textRenderer.setFontSet(5);
            MathUtil.setColor(0xffffff);
            // The speaker digit at index 2 picks localized string 105 to 114; e.g. '3' gives 3 +
            // 105 = 108. Only a '#' label carries a speaker digit.
            if (!useLiteral && Game.labels[current].startsWith("#")) {
                String num = Game.getLocalizedString((Game.labels[current].charAt(2)-48)+105);
                short[] color = textRenderer.wrapText(num, 50, 0);
                if (leftSide) textRenderer.drawWrappedText(MathUtil.graphics, num, color, 46, 284+offsetY, 0, 999, 3);
                else textRenderer.drawWrappedText(MathUtil.graphics, num, color, 194, 269+offsetY, 0, 999, 3);
            }

            textRenderer.setFontSet(0);

            glyphWidths = textRenderer.wrapText("\\0" + currentText(), 156, 0);

            // text is revealed through a clip that widens as pauseFrames counts down
            if (leftSide) {
                // pauseFrames 3, 2 and 1 give clip widths 52, 78 and 156; at zero no clip is set,
                // so the full clip applies.
                if (pauseFrames > 0) MathUtil.setClip(78,224+offsetY,156/pauseFrames,78);
                textRenderer.drawWrappedText(MathUtil.graphics, "\\0" + currentText(), glyphWidths, 78, 234+offsetY, offset, 2, 20);
            } else {
                // The right-side clip keeps its right edge at 181 and grows leftward.
                if (pauseFrames > 0) MathUtil.setClip(181-156/pauseFrames,224+offsetY,156/pauseFrames,78);
                textRenderer.drawWrappedText(MathUtil.graphics, "\\0" + currentText(), glyphWidths, 25, 234+offsetY, offset, 2, 20);
            }
            // Restores the full 240 by 320 clip for later drawing.
            MathUtil.setClip(0,0,240,320);

            // The next-page button shows only on a key-driven panel that holds the turn.
            if (speed <= 0 && active) {
                if (leftSide) nextButton.setPosition(185, 224+offsetY);
                else nextButton.setPosition(55, 224+offsetY);

                nextButton.render();
            }
        }
    }

    final void update() {
        if (!ready) return;

        if (next != null) next.update();

        // An inactive panel waits while its partner speaks; it takes the turn back once the
        // chained panel is inactive, and still runs its hide animation when not shown.
        if (!active && !pendingNext) {
            if (next != null && !next.active) active = true;
            else if (shown) return;
        }

        if (owner != null) {
            // Text timing pauses while the bubble grows or shrinks.
            if ((shown && this.position < maxWidth) || (!shown && this.position > 0)) {
                return;
            }

            tick++;

            // tick counts up to speed and resets on each step; e.g. with speed 30 and
            // glyphWidths[0] of 5, offset goes 0, 2, 4 at 30-frame intervals, then the next label
            // follows, and after maxIndex the bubble hides.
            if (tick > speed) tick = speed;
            if (tick == speed) {
                if (offset + 2 < glyphWidths[0]) {
                    offset += 2;
                    tick = 0;
                } else {
                    if (current < maxIndex) {
                        current++;
                        offset = 0;
                        tick = 0;

                        glyphWidths = textRenderer.wrapText(currentText(), maxWidth - 6 - 6,0);
                   } else {

                        shown = false;
                    }
                }
            }
        } else {
            numberIcon.update(MathUtil.frameTime);
            nextButton.update(MathUtil.frameTime);

            // Panel phases run in order: the fade while delayFrames counts down, the icon slide in
            // steps of 16, the text, and on hide a slide out.
            if (delayFrames > 0) {
                delayFrames--;
                if (delayFrames < 0) delayFrames = 0;
            } else if (shown && position < 1) {
                // From -100 the slide takes 7 steps: -84, -68 and so on to -4, then 12, clamped to
                // 1.
                position += 16;
                if (position >= 1) position = 1;
            } else if (!shown) {
                // From 1, one step of 16 reaches -15, which ends the hide.
                if (position > -1) position -= 16;
                else {
                    // A queued line restarts the slide from 0 without repeating the fade or
                    // reveal, since delayFrames and pauseFrames stay at zero.
                    if (pendingNext) {
                        position = 0;
                        shown	 = true;
                        pendingNext = false;
                        tick	 = 0;
                        offset   = 0;
                        current  = pendingIndex;
                    } else if (!isCurrentEntry()) {
                        reset();
                        if (next != null) next.reset();
                        next = null;
                        if (this.speed == 0 && Game.audio != null) {
                            Game.audio.enabled = false;
                        }
                    }
                }
            } else {
                if (pauseFrames > 0) {
                    pauseFrames--;
                } else {
                    tick++;

                    if (tick > speed) tick = speed;
                    // A step happens when a timed panel's tick reaches speed, or when a key-driven
                    // panel sees Game.isKeyPressed(16416).
                    if (speed > 0 && tick == speed || speed <= 0 && (Game.isKeyPressed(16416))) {
                        Game.exitButton(20);

                        if (offset + 2 < glyphWidths[0]) {
                            offset += 2;
                            tick = 0;
                        } else if (current < maxIndex && startIndex < maxIndex) {
                            if (startIndex < current) startIndex = current;
                            ++startIndex;
                            if (isCurrentEntry()) {
                                if (!Game.labels[startIndex].startsWith("#") || Game.labels[startIndex].charAt(1) == '0') {
                                    // hand the line back to the main dialog
                                    active = false;
                                    Game.activeMenu.active = true;
                                    // Compared with the main panel's speaker digit, a different
                                    // speaker digit makes
                                    // it hide and reshow, while the same one swaps text at once.
                                    if (Game.labels[startIndex].charAt(2) != Game.labels[Game.activeMenu.current].charAt(2))
                                        Game.activeMenu.queueNext(startIndex);
                                    else { Game.activeMenu.current = startIndex; Game.activeMenu.offset = 0; Game.activeMenu.tick = 0; }
                                    return;
                                } else {
                                    // The next line belongs to this chained panel's side, so it
                                    // continues here.
                                    current++;
                                    offset = 0;
                                    tick = 0;
                                    glyphWidths = textRenderer.wrapText(currentText(), 156, 0);
                                    return;
                                }
                            } else {
                                if (Game.labels[startIndex].startsWith("#")) {
                                    if (Game.labels[startIndex].charAt(1) != '0') {
                                        // line for the other side: pass it to the chained dialog
                                        if (next == null) {
                                            // The first such line creates the chained panel at
                                            // startIndex; later ones reactivate it and queue a
                                            // hide and reshow when the speaker digit differs from
                                            // the previous label.
                                            next = new Animation();
                                            next.init(null, textRenderer, useLiteral, startIndex, maxIndex, speed);
                                        } else {
                                            next.active = true;
                                            if (Game.labels[startIndex].charAt(2) != Game.labels[startIndex - 1].charAt(2)) {
                                                next.queueNext(startIndex);
                                                active = false;
                                                return;
                                            } else { next.current = startIndex; next.offset = 0; next.tick = 0; }
                                        }
                                        active = false;
                                        return;
                                    } else {
                                        // A side '0' line takes the turn back from the chained
                                        // panel; a new speaker makes this panel hide and reshow
                                        // with it.
                                        if (next != null) {
                                            active = true;
                                            next.active = false;
                                        }
                                        if (Game.labels[startIndex].charAt(2) != Game.labels[startIndex - 1].charAt(2)) {
                                            active = true;
                                            queueNext(startIndex);
                                            return;
                                        }
                                    }
                                }

                                // A line from the same speaker, or a label without '#', continues
                                // in place.
                                ++current;
                                offset = 0;
                                tick = 0;
                                glyphWidths = textRenderer.wrapText(currentText(), 156, 0);
                            }
                        } else {
                            // After the last label both panels hide, whichever one is running.
                            if (isCurrentEntry()) {
                                stop();
                                Game.activeMenu.stop();
                            } else {
                                stop();
                                if (next != null) next.stop();
                            }
                        }
                    }
                }
            }
        }
    }
}
