/**
 * Shows a run of dialogue lines, either as a speech bubble above an Actor or as a bottom panel
 * with a portrait sprite, stepping from a start index up to a last index. start picks the mode by
 * whether an owner is given. update runs once per tick and drives the timing, scrolling and line
 * changes; paint draws the current state and, in bubble mode, also moves the open and close
 * animation. In panel mode a second instance held in next voices the other side. The two pass the
 * turn through waiting, index and setTarget, with Game.activeDialog as the root and its next
 * counted as top level.
 */
final class TransitionEffect {

	private Actor      owner    = null;
	private SpriteData        font     = null;
	/**
	 * Chained instance for the other side in panel mode; it is painted and updated before this
	 * one.
	 */
	private TransitionEffect next = null;

	/**
	 * Frames per step; in panel mode 0 means steps wait for a key press instead of a timer.
	 */
	private int         delay    = 0;
	private int         frame    = 0;
	private int         scroll   = 0;
	private boolean     opening  = false;
	/**
	 * Bubble mode: current open width in pixels, 0 to panelWidth. Panel mode: portrait slide
	 * position, from -100 at start to 1 when fully in.
	 */
	private int         offset   = 0;

	/**
	 * index is the furthest line consumed, displayIndex the line shown, and neither steps past
	 * lastIndex.
	 */
	private int         lastIndex;
	private int         index;
	private int         displayIndex;

	private boolean     fixedText = false;
	/**
	 * Result of wrapText for the current text; widths[0] bounds how far scroll may go.
	 */
	private short[]     widths    = null;

	private boolean     active   = false;
	private boolean     leftAligned;
	/**
	 * False once this instance has handed the turn to its partner.
	 */
	private boolean     waiting  = true;

	/**
	 * When set, closing is followed by reopening at targetIndex instead of ending.
	 */
	private boolean     hasTarget = false;
	private int         targetIndex;

	/**
	 * initialWait counts down the background fade, and waitCount counts down the text reveal.
	 */
	private int         initialWait   = 5;
	private int         waitCount     = 3;

	/**
	 * Static, so shared by every instance, and replaced on each panel-mode start; rightSprite is
	 * the portrait and leftSprite the key prompt.
	 */
	private static MediaEngine    leftSprite  = null;
	private static MediaEngine    rightSprite = null;

	/**
	 * Static and shared by all bubbles: each bubble start overwrites it, capped at 220.
	 */
	private static int  panelWidth = 220;

	final void start(Actor entity, SpriteData song, boolean fixed,
			int startIndex, int lastIdx, int delayValue) {
		// Clears the old state and drops any chained instance before the new run is set up.
		reset();
		next    = null;

		owner   = entity;
		font    = song;
		fixedText  = fixed;
		index = startIndex;
		displayIndex = startIndex;
		lastIndex   = lastIdx;

		if (delayValue <= 0) {
			delay = 0;
		} else {
			delay = delayValue;
		}
		frame    = 0;
		scroll   = 0;
		opening  = true;
		offset   = -100;
		initialWait   = 5;
		waitCount     = 3;
		waiting       = true;

		if (owner != null) {
			String text = currentText();
			font.measureText(text);
			// Bubble width is the text width plus 12, capped at 220, and text wraps 12 narrower;
			// e.g. text 150 gives panelWidth 162 and a wrap width of 150.
			panelWidth = SpriteData.getTextWidth() + 12;
			if (panelWidth > 220) {
				panelWidth = 220;
			}
			widths = font.wrapText(text, panelWidth - 6 - 6, 0);

			// Bubbles always auto-advance, so a zero delay becomes 30 frames.
			if (delay == 0) {
				delay = 30;
			}
			offset = 0;
		} else {
			leftAligned = false;
			hasTarget    = false;

			leftSprite = null;
			leftSprite = new MediaEngine(Game.sprites[7], 0, 0);
			leftSprite.startTrack(11, -1);
			rightSprite = null;
			rightSprite = new MediaEngine(Game.sprites[7], 0, 0);
			rightSprite.startTrack(0, -1);

			// Runs after rightSprite exists, so a header's track digit reaches the new sprite.
			String text2 = currentText();
			widths       = font.wrapText(text2, 156, 0);
			waiting      = true;

			// A key-driven panel pauses Game.currentAnim; update unpauses it when the chain ends.
			if (delay == 0 && Game.currentAnim != null) {
				Game.currentAnim.paused = true;
			}
			Game.playShortSound(31);
		}
		active = true;
	}

	final void reset() {
		owner     = null;
		font      = null;
		widths    = null;
		active    = false;
	}

	static void clearSprites() {
		leftSprite  = null;
		rightSprite = null;
	}

	/**
	 * Returns the text for displayIndex. A label starting with '#' carries a side character and a
	 * track character before the text, which starts at index 3; e.g. "#05Hi" sets leftAligned,
	 * starts track 5 and returns "Hi". These side effects happen on every call, including each
	 * paint.
	 */
	private String currentText() {
		if (fixedText) {
			return Game.lookupString(displayIndex);
		}
		if (Game.labels[displayIndex]
				.startsWith("#")) {

			if (Game.labels[displayIndex].charAt(1) == '0') {
				leftAligned = true;
			} else {
				leftAligned = false;
			}
			if (rightSprite != null) {
				// Digits pick the track of the same number; any other character picks track 10.
				switch (Game.labels[displayIndex].charAt(2)) {
				case '0': rightSprite.startTrack( 0, -1); break;
				case '1': rightSprite.startTrack( 1, -1); break;
				case '2': rightSprite.startTrack( 2, -1); break;
				case '3': rightSprite.startTrack( 3, -1); break;
				case '4': rightSprite.startTrack( 4, -1); break;
				case '5': rightSprite.startTrack( 5, -1); break;
				case '6': rightSprite.startTrack( 6, -1); break;
				case '7': rightSprite.startTrack( 7, -1); break;
				case '8': rightSprite.startTrack( 8, -1); break;
				case '9': rightSprite.startTrack( 9, -1); break;
				default:  rightSprite.startTrack(10, -1); break;
				}
			}
			return Game.labels[displayIndex].substring(3);
		}
		return Game.labels[displayIndex];
	}

	final boolean isActive() {
		return active;
	}

	final boolean isInstant() {
		return delay <= 0;
	}

	/**
	 * Relies on Game.activeDialog being non-null.
	 */
	private boolean isTopLevel() {
		// True for the instance directly chained under Game.activeDialog.
		return this == Game.activeDialog.next;
	}

	/**
	 * Leaving opening starts the closing animation; update then reopens at the target.
	 */
	private void setTarget(int target) {
		opening = false;
		hasTarget = true;
		targetIndex = target;
	}

	/**
	 * Closes without reopening.
	 */
	private void clearTarget() {
		opening = false;
		hasTarget  = false;
	}

	final void paint() {
		if (!active) {
			return;
		}
		if (next != null) {
			next.paint();
		}
		if (owner != null) {

			int x = 0;
			int y;
			// Centres the bubble on the owner and clamps it into the 240-pixel width; e.g. with
			// panelWidth 100, screenX 20 gives -30, so 0, and screenX 230 gives 180, so 140.
			x = -panelWidth / 2 + owner.screenX;
			if (x < 0) {
				x = 0;
			} else if (x + panelWidth > 240) {
				x = 240 - panelWidth;
			}
			// Subtraction binds tighter than the shift, so this is (bounds[1] - bounds[3]) >> 8.
			y = MathUtil.min(owner.drawY - 95,
					owner.drawY
					+ (owner.bounds[1] - owner.bounds[3] >> 8) - 35);

			// The bubble grows 20 pixels per paint, with its height scaled and kept centred; e.g.
			// panelWidth 100 and offset 40 draw 40x14 at x + 30. update holds until the bubble is
			// fully open.
			if (opening && offset < panelWidth) {
				offset += 20;
				if (offset >= panelWidth) {
					offset = panelWidth;
				}
				MathUtil.setColor(0xFFFFFFFF);
				int bgHeight = offset * 35 / panelWidth;
				MathUtil.fillRoundRect(x + (panelWidth - offset >> 1),
						y + 35 - bgHeight, offset, bgHeight, 20, 15);
				MathUtil.setColor(0x00000000);
				MathUtil.drawRoundRect(x + (panelWidth - offset >> 1),
						y + 35 - bgHeight, offset, bgHeight, 20, 15);
				return;
			}
			if (!opening) {

				// Shrinks 20 per paint; going below 0 ends the bubble with reset.
				if (offset > 0) {
					offset -= 20;
					if (offset < 0) {
						offset = 0;
						reset();
						return;
					}
					MathUtil.setColor(0xFFFFFFFF);
					int bgHeight2 = offset * 35 / panelWidth;
					MathUtil.fillRoundRect(x + (panelWidth - offset >> 1),
							y + 35 - bgHeight2, offset, bgHeight2,
							20, 15);
					MathUtil.setColor(0x00000000);
					MathUtil.drawRoundRect(x + (panelWidth - offset >> 1),
							y + 35 - bgHeight2, offset, bgHeight2,
							20, 15);
					return;
				}
				reset();
				return;
			}

			MathUtil.setColor(0xFFFFFFFF);
			MathUtil.fillRoundRect(x, y, panelWidth, 35, 20, 15);
			MathUtil.setColor(0x00000000);
			MathUtil.drawRoundRect(x, y, panelWidth, 35, 20, 15);

			boolean pointingLeft =
				Actor.frameOffset(owner.flags) == 0;
			int cx = x + (panelWidth >> 1);
			int cy = y + 35;
			if (pointingLeft) {
				cx -= 12;
			} else {
				cx += 5;
			}

			// The tail tip moves to the body centre when screenX lies past it in the facing
			// direction.
			int altX = Game.toScreenX(owner.bounds[0]
					+ (owner.bounds[2] - owner.bounds[0]) / 2);
			int anchorX;
			if ((pointingLeft && owner.screenX > altX)
					|| (!pointingLeft && owner.screenX < altX)) {
				anchorX = altX;
			} else {
				anchorX = owner.screenX;
			}
			MathUtil.setColor(0xFFFFFFFF);
			MathUtil.fillTriangle(cx, cy, cx + 7, cy, anchorX, cy + 7);
			MathUtil.setColor(0x00000000);
			MathUtil.drawLine(cx, cy, anchorX, cy + 7);
			MathUtil.drawLine(cx + 7, cy, anchorX, cy + 7);

			// Rewraps the same prefixed string that is drawn, so the widths match the drawn text.
			widths = font.wrapText("\\1" + currentText(),
					panelWidth - 6 - 6, 0);
			font.setPaletteIndex(1);
			font.drawWrappedText(MathUtil.graphics, "\\1" + currentText(),
					widths, x + panelWidth / 2, y + 17, scroll, 2, 3);
			return;
		}

		int yShift = 0;
		if (Game.shakeTicks > 0) {
			yShift = -10;
		}
		int alpha;
		// Background fade: alpha is 136 / initialWait, giving 27, 34, 45 and 68 as the count
		// falls, then 136 once it reaches 0.
		if (initialWait != 0) {
			alpha = 136 / initialWait;
		} else {
			alpha = 136;
		}
		MathUtil.setAlphaColor(alpha << 24);
		MathUtil.fillAlphaRect(MathUtil.graphics,
				0, 237 + yShift, 240, 60);


		// Anchor bit 0 is cleared for the left side and set for the right, so the portrait slides
		// in from its own edge by offset.
		if (leftAligned) {
			rightSprite.anchor &= -2;
			rightSprite.setPosition(offset, 296 + yShift);
		} else {
			rightSprite.anchor |= 1;
			rightSprite.setPosition(240 - offset, 296 + yShift);
		}
		// While this instance has handed over the turn, the portrait holds frame 0.
		if (!waiting) {
			rightSprite.seek(0);
		}
		rightSprite.render();

		if (opening && offset < 1) {
			return;
		}
		font.setPaletteIndex(5);
		// The track digit picks a text id counted up from 105, e.g. '3' gives 108. Only label
		// lines with a header carry a track digit.
		if (!fixedText && Game.labels[displayIndex].startsWith("#")) {
			int smallId = Game.labels[displayIndex]
			                     .charAt(2) - 48 + 105;
			String smallText = Game.lookupString(smallId);
			short[] smallWidths = font.wrapText(smallText,
					50, 0);
			if (leftAligned) {
				font.drawWrappedText(MathUtil.graphics, smallText, smallWidths,
						38, 292 + yShift, 0, 999, 3);
			} else {
				font.drawWrappedText(MathUtil.graphics, smallText, smallWidths,
						205, 292 + yShift, 0, 999, 3);
			}
		}
		font.setPaletteIndex(0);
		widths = font.wrapText("\\0" + currentText(), 156, 0);

		// Reveal: the clip width is 156 / waitCount, so 52, 78, then 156; at 0 no clip is set.
		if (leftAligned) {
			if (waitCount > 0) {
				MathUtil.setClip(78, 237, 156 / waitCount, 60);
			}
			font.drawWrappedText(MathUtil.graphics, "\\0" + currentText(),
					widths, 78, 247 + yShift, scroll, 2, 20);
		} else {
			if (waitCount > 0) {
				MathUtil.setClip(181 - 156 / waitCount,
						237 + yShift, 156 / waitCount, 60);
			}
			font.drawWrappedText(MathUtil.graphics, "\\0" + currentText(),
					widths, 25, 247 + yShift, scroll, 2, 20);
		}

		MathUtil.setClip(0, 0, 240, 320);

		// The prompt shows only for key-driven steps while this instance holds the turn.
		if (delay > 0 || !waiting) {
			return;
		}
		if (leftAligned) {
			leftSprite.setPosition(224, 237 + yShift);
		} else {
			leftSprite.setPosition(16, 237 + yShift);
		}
		leftSprite.render();
	}

	final void update() {
		if (!active) {
			return;
		}
		if (next != null) {
			next.update();
		}

		// An instance that has handed over the turn takes it back once its partner hands over too;
		// otherwise it idles while open.
		if (!waiting && !hasTarget) {
			if (next != null && !next.waiting) {
				waiting = true;
			} else if (opening) {
				return;
			}
		}

		if (owner != null) {

			// Bubble steps wait until paint finishes opening or closing.
			if ((opening && offset < panelWidth)
					|| (!opening && offset > 0)) {
				return;
			}

			// frame climbs to delay and stays clamped there; a step happens on the frame where
			// they are equal.
			frame++;
			if (frame > delay) {
				frame = delay;
			}
			if (frame != delay) {
				return;
			}
			// Scroll moves 2 at a time while below widths[0]; e.g. widths[0] 5 gives 0, 2, 4, then
			// the next line.
			if (scroll + 2 < widths[0]) {
				scroll += 2;
				frame    = 0;
				return;
			}
			if (displayIndex < lastIndex) {
				displayIndex++;
				scroll  = 0;
				frame   = 0;
				widths  = font.wrapText(currentText(),
						panelWidth - 6 - 6, 0);
				return;
			}
			opening = false;
			return;
		}

		rightSprite.advance(MathUtil.frameTime);
		leftSprite.advance(MathUtil.frameTime);

		if (initialWait > 0) {
			initialWait--;
			if (initialWait < 0) {
				initialWait = 0;
			}
			return;
		}
		// Slides in from -100 by 16 per update: -84 through -4, then 12 clamped to 1.
		if (opening && offset < 1) {
			offset += 16;
			if (offset >= 1) {
				offset = 1;
			}
			return;
		}

		if (!opening) {
			if (offset > -1) {
				offset -= 16;
				return;
			}
			// With no target, the root ends the whole chain and unpauses the animation; the
			// top-level child waits for the root to reset it.
			if (!hasTarget) {
				if (!isTopLevel()) {
					reset();
					if (next != null) {
						next.reset();
					}
					next = null;
					if (delay == 0 && Game.currentAnim != null) {
						Game.currentAnim.paused = false;
					}
					return;
				}
				return;
			}
			// Reopens at the target line; this is how a track change swaps the portrait.
			offset = 0;
			opening = true;
			hasTarget = false;
			displayIndex = targetIndex;
			scroll = 0;
			frame = 0;
			return;
		}

		// The text reveal finishes before timing starts.
		if (waitCount > 0) {
			waitCount--;
			return;
		}

		frame++;
		if (frame > delay) {
			frame = delay;
		}
		if ((delay > 0 && frame == delay)
				|| (delay <= 0 && Game.isKeyPressed(16416))) {
			Game.playShortSound(26);

			if (scroll + 2 < widths[0]) {
				scroll += 2;
				frame   = 0;
				return;
			}
			// At the last line both sides close, and neither reopens.
			if (displayIndex >= lastIndex || index >= lastIndex) {
				if (isTopLevel()) {
					clearTarget();
					Game.activeDialog.clearTarget();
				} else {
					clearTarget();
					if (next != null) {
						next.clearTarget();
					}
				}
				return;
			}
			// index follows the furthest line either side has consumed, then steps to the next
			// one.
			if (index < displayIndex) {
				index = displayIndex;
			}
			index++;
			if (!isTopLevel()) {
				if (Game.labels[index]
						.startsWith("#")) {
					if (Game.labels[index]
							.charAt(1) != '0') {
						// A line for the other side passes the turn to next, which is created on
						// first use; a track change makes next close and reopen on that line.
						if (next == null) {
							next = new TransitionEffect();
							next.start(null, font, fixedText, index,
									lastIndex, delay);
						} else {
							next.waiting = true;
							if (Game.labels[index].charAt(2)
									!= Game.labels[index - 1].charAt(2)) {
								next.setTarget(index);
								waiting = false;
								return;
							}
							next.displayIndex = index;
							next.scroll = 0;
							next.frame = 0;
						}
						waiting = false;
						return;
					}
					// A line for this side takes the turn back; a track change closes and reopens
					// this instance.
					if (next != null) {
						waiting = true;
						next.waiting = false;
					}
					if (Game.labels[index]
							.charAt(2) != Game.labels[index - 1]
									.charAt(2)) {
						waiting  = true;
						setTarget(index);
						return;
					}
				}
				displayIndex++;
				scroll    = 0;
				frame     = 0;
				widths    = font.wrapText(currentText(), 156, 0);
				return;
			}
			// In the top-level child, a line without a header, or one for side '0', goes back to
			// the root in the same way.
			if (!Game.labels[index].startsWith("#")
					|| Game.labels[index].charAt(1) == '0') {
				waiting  = false;
				Game.activeDialog.waiting = true;
				if (Game.labels[index].charAt(2)
						!= Game.labels[Game.activeDialog.displayIndex].charAt(2)) {
					Game.activeDialog.setTarget(index);
					return;
				}
				Game.activeDialog.displayIndex = index;
				Game.activeDialog.scroll = 0;
				Game.activeDialog.frame = 0;
				return;
			}
			displayIndex++;
			scroll    = 0;
			frame     = 0;
			widths    = font.wrapText(currentText(), 156, 0);
		}
	}
}
