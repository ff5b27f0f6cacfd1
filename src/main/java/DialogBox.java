// World dialog UI: a speech bubble above an actor, or a bottom panel with a portrait
final class DialogBox {
	/**
	 * Null selects the bottom panel with a portrait; non-null selects a speech bubble placed over
	 * this actor's screen position.
	 */
	private Actor speaker = null;
	private TextRenderer textRenderer = null;
	/**
	 * Second panel for lines whose header side digit is not '0'. It is created by update(), and it
	 * is drawn and updated before this box so this box paints over it.
	 */
	private DialogBox subBox = null;
	private int textDelay = 0; // Ticks per text step, 0 waits for a key press
	private int tickCounter = 0;
	/**
	 * Index of the first wrapped line on screen. It steps by two because drawWrapped is passed 2,
	 * and the code compares it with lineBreaks[0] as the count of wrapped lines.
	 */
	private int scrollLine = 0;
	/**
	 * Clearing this starts the closing animation. If pendingSwitch is also set, update() reopens
	 * the panel at pendingLine instead of discarding the box.
	 */
	private boolean shown = false;
	/**
	 * In bubble mode this is the current bubble width, from 0 to boxWidth in steps of 20. In panel
	 * mode it is also the portrait's x offset, starting at -100 and rising by 16 per tick to 1.
	 */
	private int slide = 0; // Open/close animation progress
	private int lastLine;
	/**
	 * Highest dialog line reached so far. The main box and its sub box compare it with lastLine to
	 * decide who shows the next line.
	 */
	private int furthestLine;
	private int currentLine;
	private boolean useBuiltInStrings = false; // True = text comes from World.getString instead of the dialog lines
	private short[] lineBreaks = null;
	/**
	 * While false, draw() and update() return at once. Only reset() clears it.
	 */
	private boolean active = false;
	private boolean portraitOnLeft;
	/**
	 * An unfocused box freezes its portrait on frame 0, hides the continue prompt, and pauses in
	 * update() while shown.
	 */
	private boolean focused = true;
	private boolean pendingSwitch = false;
	private int pendingLine;
	private int fadeDelay = 5; // Intro delay ticks
	private int revealDelay = 3;
	/**
	 * Static, so every box shares these two sprites, and each panel-mode open() replaces them.
	 */
	private static Animator continueIcon = null;
	private static Animator portrait = null; // Sprite used to portray character
	private static int boxCount = 0;
	private static int boxWidth = 220; // Bubble width

	/**
	 * Starts a dialog from firstLine to lastLine inclusive. The renderer must be non-null because
	 * both branches use it. A delay of 0 or less is stored as 0, meaning wait for a key press.
	 */
	final void open(Actor speaker, TextRenderer renderer, boolean builtIn, int firstLine, int lastLine, int delay) {
		// Clears any earlier speaker, wrap data and active flag before the new state is set.
		reset();
		subBox = null;
		this.speaker = speaker;
		textRenderer = renderer;
		useBuiltInStrings = builtIn;
		furthestLine = firstLine;
		currentLine = firstLine;
		this.lastLine = lastLine;

		if (delay <= 0)
			textDelay = 0;
		else
			textDelay = delay;
		tickCounter = 0;
		scrollLine = 0;
		shown = true;
		// Panel mode keeps -100 so the portrait slides in from off-screen. The bubble branch
		// overrides this with 0.
		slide = -100;
		fadeDelay = 5;
		revealDelay = 3;
		focused = true;

		if (this.speaker != null) {
			String str;
			textRenderer.setText(str = currentText());

			// Adds 6 pixels of padding on each side, capped at 220. For example, text 100 wide
			// gives a 112-wide bubble, and text 300 wide gives 220.
			boxWidth = TextRenderer.lastTextWidth() + 6 + 6;
			if (boxWidth > 220)
				boxWidth = 220;

			lineBreaks = textRenderer.wrapText(str, boxWidth - 6 - 6, 0);

			// Bubbles never wait for a key, so a zero delay becomes 30 ticks per step.
			if (textDelay == 0)
				textDelay = 30;

			slide = 0;
		} else {
			portraitOnLeft = false;
			pendingSwitch = false;
			continueIcon = null;
			(continueIcon = new Animator(World.spriteData[7], 0, 0)).setAnimation(11, -1);
			portrait = null;
			(portrait = new Animator(World.spriteData[7], 0, 0)).setAnimation(0, -1);
			// Panel text wraps at a fixed 316-pixel width.
			lineBreaks = textRenderer.wrapText(currentText(), 316, 0);

			focused = true;
			// Key-wait panels set World.dialog.active here, and update() clears it when the last
			// box closes.
			if (textDelay == 0 && World.dialog != null)
				World.dialog.active = true;

			World.playSound(23);
		}

		active = true;
	}

	final void reset() {
		speaker = null;
		textRenderer = null;
		lineBreaks = null;
		active = false;
	}

	static void clearSprites() {
		continueIcon = null;
		portrait = null;
	}

	/**
	 * Returns the text of currentLine. A line starting with '#' is a header: char 1 equal to '0'
	 * puts the portrait on the left, char 2 picks the portrait animation, and the text starts at
	 * index 3. For example, "#03Hi" gives left side, animation 3 and "Hi". Header lines need at
	 * least three characters. draw() calls this every frame, so these side effects repeat each
	 * frame.
	 */
	private String currentText() {
		if (useBuiltInStrings)
			return World.getString(currentLine);
		else {
			if (World.dialogLines[currentLine].startsWith("#")) {
				if (World.dialogLines[currentLine].charAt(1) == '0')
					portraitOnLeft = true;
				else
					portraitOnLeft = false;

				if (portrait != null) {
					// Pick the portrait from the speaker digit, anything else uses 10
					switch (World.dialogLines[currentLine].charAt(2)) {
						case '0':
							portrait.setAnimation(0, -1);
							break;
						case '1':
							portrait.setAnimation(1, -1);
							break;
						case '2':
							portrait.setAnimation(2, -1);
							break;
						case '3':
							portrait.setAnimation(3, -1);
							break;
						case '4':
							portrait.setAnimation(4, -1);
							break;
						case '5':
							portrait.setAnimation(5, -1);
							break;
						case '6':
							portrait.setAnimation(6, -1);
							break;
						case '7':
							portrait.setAnimation(7, -1);
							break;
						case '8':
							portrait.setAnimation(8, -1);
							break;
						case '9':
							portrait.setAnimation(9, -1);
							break;
						default:
							portrait.setAnimation(10, -1);
							break;
					}
				}
				return World.dialogLines[currentLine].substring(3);
			} else
				return World.dialogLines[currentLine];
		}
	}

	final boolean isFocused() {
		return focused;
	}

	final boolean isActive() {
		return active;
	}

	final boolean waitsForKey() {
		return textDelay <= 0 ? true : false;
	}

	// True for the sub box of the world's main dialog
	private boolean isMainSubBox() {
		// Needs World.dialogBox to be non-null.
		return this == World.dialogBox.subBox ? true : false;
	}

	/**
	 * Hides the panel without closing it for good. Once its slide drops below -1, update() reopens
	 * it at the given line.
	 */
	private void switchTo(int line) {
		shown = false;
		pendingSwitch = true;
		pendingLine = line;
	}

	/**
	 * Clears pendingSwitch so the slide-out ends in reset() rather than a reopen.
	 */
	private void close() {
		shown = false;
		pendingSwitch = false;
	}

	// Main render method for dialog
	final void draw() {
		if (!active)
			return;

		// Sub?
		if (subBox != null)
			subBox.draw();

		if (speaker != null) {
			int x;
			// Centres the bubble on the speaker and keeps it inside the 400-pixel screen. For
			// example, with width 220, screenX 50 gives -60, clamped to 0, and screenX 350 gives
			// 240, clamped to 180.
			if ((x = -boxWidth / 2 + speaker.screenX) < 0)
				x = 0;
			else if (x + boxWidth > 400)
				x = 400 - boxWidth;
			// Uses whichever is higher on screen: 95 pixels above the speaker, or the bounds
			// difference shifted right by 8 added to screenY, less 35.
			final int y = MathUtil.min(-95 + speaker.screenY, (speaker.bounds[1] - speaker.bounds[3] >> 8) + speaker.screenY - 35);

			// The bubble grows in the code after this block unless it is fully open or closing.
			// Here draw(), not update(), drives the animation.
			if (!shown || slide >= boxWidth) {
				if (!shown) {
					if (slide <= 0) {
						reset();
						return;
					}
					// Shrinks by 20 each frame and resets the box once the width reaches 0.
					slide -= 20;
					if (slide < 0) {
						slide = 0;
						reset();
						return;
					}

					// Shrinking bubble
					MathUtil.setColor(-1);
					// Height scales with width and stays anchored at the bottom. For example,
					// slide 110 of 220 gives height 17, drawn at x offset 55.
					final int height = 35 * slide / boxWidth;
					MathUtil.fillRoundRect(x + (boxWidth - slide >> 1), y + 35 - height, slide, height, 20, 15);
					MathUtil.setColor(0);
					MathUtil.drawRoundRect(x + (boxWidth - slide >> 1), y + 35 - height, slide, height, 20, 15);
				} else {
					// Draw standard box
					MathUtil.setColor(-1);
					MathUtil.fillRoundRect(x, y, boxWidth, 35, 20, 15);
					MathUtil.setColor(0);
					MathUtil.drawRoundRect(x, y, boxWidth, 35, 20, 15);

					// Face left or right?
					int dir;
					if (Actor.facingOf(speaker.direction) != 0)
						dir = 3;
					else
						dir = 1;

					final int ox, oy;
					if (dir == 1)
						ox = x + (boxWidth >> 1) - 12;
					else
						ox = x + (boxWidth >> 1) + 5;

					oy = y + 35;
					// The screen X of the centre of the bounds.
					final int clipX = World.toScreenX(speaker.bounds[0] + (speaker.bounds[2] - speaker.bounds[0]) / 2);
					final int baseOffsetX;
					// The tail tip takes the smaller of screenX and the bounds centre when facing
					// one way and the larger when facing the other.
					if (((dir == 1) && (speaker.screenX > clipX)) || ((dir == 3) && (speaker.screenX < clipX)))
						baseOffsetX = clipX;
					else
						baseOffsetX = speaker.screenX;

					// Makes bubble tail white
					MathUtil.setColor(-1);
					MathUtil.fillTriangle(ox, oy, ox + 7, oy, baseOffsetX, oy + 7);

					// Makes bubble tail outline black
					MathUtil.setColor(0);
					MathUtil.drawLine(ox, oy, baseOffsetX, oy + 7);
					MathUtil.drawLine(ox + 7, oy, baseOffsetX, oy + 7);

					// Wraps the same prefixed string that is drawn next, so the break positions
					// match the text.
					lineBreaks = textRenderer.wrapText(new StringBuffer().append("\\1").append(currentText()).toString(), boxWidth - 6 - 6, 0);

					textRenderer.setFont(1);
					textRenderer.drawWrapped(MathUtil.graphics, new StringBuffer().append("\\1").append(currentText()).toString(), lineBreaks, x + boxWidth / 2, y + 17, scrollLine, 2, 3);
				}
				return;
			}

			// Grows by 20 per frame, so a 220-wide bubble opens in 11 frames.
			slide += 20;
			if (slide >= boxWidth)
				slide = boxWidth;

			// Growing bubble
			MathUtil.setColor(-1);
			final int height = 35 * slide / boxWidth;
			MathUtil.fillRoundRect(x + (boxWidth - slide >> 1), y + 35 - height, slide, height, 20, 15);
			MathUtil.setColor(0);
			MathUtil.drawRoundRect(x + (boxWidth - slide >> 1), y + 35 - height, slide, height, 20, 15);
		} else {
			int y = 0;
			if (World.hudRaise > 0)
				y = -10;

			int alpha;
			// Panel fades in while the intro delay runs down
			if (fadeDelay != 0)
				alpha = 136 / fadeDelay;
			else
				alpha = 136;

			// Alpha goes in the top byte. As fadeDelay falls from 5 to 1, it takes 27, 34, 45, 68
			// and then 136.
			MathUtil.setFillColor(alpha << 24);
			MathUtil.fillRect(MathUtil.graphics, 0, y + 168, 400, 60);

			// Portrait
			lineBreaks = textRenderer.wrapText(new StringBuffer().append("\\0").append(currentText()).toString(), 246, 0);
			if (portraitOnLeft) {
				portrait.flags &= ~1;
				portrait.draw(slide, y + 227);
			} else {
				portrait.flags |= 1;
				portrait.draw(400 - slide, y + 227);
			}

			// Pins the portrait to frame 0 while another box holds focus.
			if (!focused)
				portrait.setFrame(0);

			portrait.endDraw();
			MathUtil.setFillColor(-2130706433); // Semi-transparent white

			// Text is hidden while a shown panel is still sliding in.
			if (!shown || slide >= 1) {
				// Speaker name
				textRenderer.setFont(5);
				MathUtil.setColor(0xffffff);
				String name;
				final short[] dialogSize;
				// The speaker name is string 105 plus the speaker digit, which only a line with a
				// header carries.
				if (!useBuiltInStrings && World.dialogLines[currentLine].startsWith("#")) {
					// The name string is 105 plus the speaker digit, so '3' reads string 108.
					name = World.getString(World.dialogLines[currentLine].charAt(2) - '0' + 105);
					dialogSize = textRenderer.wrapText(name, 50, 0);
					if (portraitOnLeft)
						textRenderer.drawWrapped(MathUtil.graphics, name, dialogSize, 37, y + 223, 0, 999, 3);
					else
						textRenderer.drawWrapped(MathUtil.graphics, name, dialogSize, 363, y + 223 - 15, 0, 999, 3);
				}

				// Dialog text, clipped while it is revealed
				textRenderer.setFont(0);

				lineBreaks = textRenderer.wrapText(new StringBuffer().append("\\0").append(currentText()).toString(), 316, 0);
				if (portraitOnLeft) {
					// Reveals the text in widening strips. revealDelay 3, 2 and 1 give clip widths
					// of 105, 158 and 316.
					if (revealDelay > 0)
						MathUtil.setClip(78, y + 168, 316 / revealDelay, 60);

					textRenderer.drawWrapped(MathUtil.graphics, new StringBuffer().append("\\0").append(currentText()).toString(), lineBreaks, 78, y + 178, scrollLine, 2, 5 * 4);
				} else {
					if (revealDelay > 0)
						MathUtil.setClip(341 - 316 / revealDelay, y + 168, 316 / revealDelay, 60);

					textRenderer.drawWrapped(MathUtil.graphics, new StringBuffer().append("\\0").append(currentText()).toString(), lineBreaks, 25, y + 178, scrollLine, 2, 5 * 4);
				}

				// Restores the full 400x240 clip for the drawing that follows.
				MathUtil.setClip(0, 0, 400, 240);

				// Continue prompt
				if (textDelay <= 0 && focused) {
					if (portraitOnLeft)
						continueIcon.draw(337, y + 168);
					else
						continueIcon.draw(63, y + 168);

					if (World.showHints())
						textRenderer.drawString(MathUtil.graphics, World.getString(13), 200, 220, 3);
				}
			}
		}
	}

	// Main update method for dialog
	final void update() {
		if (!active)
			return;

		// Has sub?
		if (subBox != null) {
			subBox.update();
		}

		// A waiting box takes focus back once its sub box has lost focus. Otherwise it stays idle
		// while shown, but a hidden box keeps running so its closing animation can finish.
		if (!focused && !pendingSwitch) {
			if (subBox != null && !subBox.focused) {
				focused = true;
			} else if (shown) {
				return;
			}
		}

		if (speaker != null) {
			// Only advance while the bubble is fully open or fully closed
			if ((!shown || slide >= boxWidth)
				&& (shown || slide <= 0)) {
				// Clamps the counter at textDelay, so equality means the step time has passed.
				if (++tickCounter > textDelay)
					tickCounter = textDelay;

				if (tickCounter == textDelay) {
					// Next line?
					if (scrollLine + 2 < lineBreaks[0]) {
						scrollLine += 2;
						tickCounter = 0;
						return;
					}
					if (currentLine < lastLine) {
						currentLine++;
						scrollLine = 0;
						tickCounter = 0;
						lineBreaks = textRenderer.wrapText(currentText(), boxWidth - 6 - 6, 0);
						return;
					}
					// After the last line, draw() shrinks the bubble and resets the box.
					shown = false;
				}
				return;
			}
		} else {
			portrait.update(MathUtil.deltaTime);
			continueIcon.update(MathUtil.deltaTime);

			// Fade in delay
			if (fadeDelay > 0) {
				fadeDelay--;
				if (fadeDelay < 0)
					fadeDelay = 0;
				return;
			}

			// Starting from -100, slide goes -84, -68, -52, -36, -20, -4, then 12 clamped to 1,
			// which takes seven ticks.
			if (shown && slide < 1) {
				slide += 16;
				if (slide >= 1)
					slide = 1;
				return;
			}

			// From 1, one step of 16 takes slide below -1, so on the next tick it either discards
			// the box or performs the pending switch.
			if (!shown) {
				if (slide > -1)
					slide -= 16;
				else {
					if (!pendingSwitch) {
						if (!isMainSubBox()) {
							reset();
							if (subBox != null)
								subBox.reset();
							subBox = null;

							if (textDelay == 0 && World.dialog != null) {
								World.dialog.active = false;
							}
						}
						return;
					}
					// Reopens at the pending line. The next tick raises slide from 0 to 1.
					slide = 0;
					shown = true;
					pendingSwitch = false;
					currentLine = pendingLine;
					scrollLine = 0;
					tickCounter = 0;
				}
			} else {
				// Count delay before revealing the text
				if (revealDelay > 0) {
					revealDelay--;
					return;
				}

				if (++tickCounter > textDelay)
					tickCounter = textDelay;

				// A timed box advances when the counter fills. A key-wait box advances on the
				// given key press.
				if ((textDelay > 0 && tickCounter == textDelay) || (textDelay <= 0 && World.isKeyPressed(16416))) {
					World.playSound(20); // Talking voice
					if (scrollLine + 2 < lineBreaks[0]) {
						scrollLine += 2;
						tickCounter = 0;
						return;
					}

					// Loads the next line only if this box and the conversation both have lines
					// left, catching furthestLine up to currentLine first.
					if (currentLine < lastLine && furthestLine < lastLine) {
						if (furthestLine < currentLine)
							furthestLine = currentLine;

						furthestLine++;
						if (!isMainSubBox()) {
							// When the main box meets a header line for the other side, it routes
							// that line to the sub box. It creates the sub box the first time,
							// reopens it if the speaker digit changed from the previous line, and
							// otherwise just retargets it. The main box then gives up focus.
							if (World.dialogLines[furthestLine].startsWith("#")) {
								// Line for the other side
								if (World.dialogLines[furthestLine].charAt(1) != '0') {
									if (subBox == null) {
										subBox = new DialogBox();
										subBox.open(null, textRenderer, useBuiltInStrings, furthestLine, lastLine, textDelay);
									} else {
										subBox.focused = true;
										if (World.dialogLines[furthestLine].charAt(2) != World.dialogLines[furthestLine - 1].charAt(2)) {
											subBox.switchTo(furthestLine);
											focused = false;
											return;
										}
										subBox.currentLine = furthestLine;
										subBox.scrollLine = 0;
										subBox.tickCounter = 0;
									}

									focused = false;
									return;
								}
								if (subBox != null) {
									focused = true;
									subBox.focused = false;
								}
								// If the speaker digit changed on this box's own side, the box
								// plays the close-and-reopen animation instead of swapping the
								// text in place.
								if (World.dialogLines[furthestLine].charAt(2) != World.dialogLines[furthestLine - 1].charAt(2)) {
									focused = true;
									switchTo(furthestLine);
									return;
								}
							}

							// Next line...
							currentLine++;
							scrollLine = 0;
							tickCounter = 0;
							lineBreaks = textRenderer.wrapText(currentText(), 316, 0);
							return;
						}

						// Hand the line back to the main box
						if (!World.dialogLines[furthestLine].startsWith("#") || World.dialogLines[furthestLine].charAt(1) == '0') {
							focused = false;
							World.dialogBox.focused = true;
							if (World.dialogLines[furthestLine].charAt(2) != World.dialogLines[World.dialogBox.currentLine].charAt(2)) {
								World.dialogBox.switchTo(furthestLine);
								return;
							}
							World.dialogBox.currentLine = furthestLine;
							World.dialogBox.scrollLine = 0;
							World.dialogBox.tickCounter = 0;
							return;
						}

						currentLine++;
						scrollLine = 0;
						tickCounter = 0;
						lineBreaks = textRenderer.wrapText(currentText(), 316, 0);
					} else { // Last message
						// The sub box closes both boxes, while the main box closes itself and its
						// sub box.
						if (isMainSubBox()) {
							close();
							World.dialogBox.close();
							return;
						}
						close();
						if (subBox != null)
							subBox.close();
					}
				}
			}
		}
	}
}
