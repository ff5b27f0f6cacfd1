/**
 * Shows a range of dialog lines either as a speech bubble above an owner entity or, with no owner,
 * as a bottom panel with icon sprites. open sets the mode and range and must come before draw and
 * update; update reveals each line a few units per step, on a timer or key press, then moves on;
 * draw paints the current state. A page may own one child page, and focus passes between root,
 * parent and child when a line's header routes it elsewhere. panelHeight and the three sprites are
 * static and shared by every page.
 */
final class MenuPage {
	private Entity owner = null;
	private TextRenderer textRenderer = null;
	/**
	 * Second page for lines routed away from this one; it is drawn and updated before this page,
	 * so this page paints over it.
	 */
	private MenuPage childPage = null;
	/**
	 * Ticks between reveal steps; zero or less means each step waits for a key press instead.
	 */
	private int lockDelay = 0;
	private int animFrame = 0;
	/**
	 * How far the current line is revealed, raised by 2 in bubble mode and 3 in panel mode until
	 * it would pass textWidths[0].
	 */
	private int animStep = 0;
	private boolean animating = false;
	private int animDelay = 0;
	private int lastItemIndex;
	/**
	 * selectedIndex is the furthest line handed out so far and currentIndex the line shown; update
	 * keeps selectedIndex at or past currentIndex before stepping it.
	 */
	private int selectedIndex;
	private int currentIndex;
	private boolean isSubPage = false;
	private short[] textWidths = null;
	private boolean active = false;
	private boolean focused = true;
	public boolean needsRedraw = true;
	private boolean pendingSelect = false;
	private int pendingIndex;
	private static Sprite backButtonSprite = null;
	private static Sprite selectFrameSprite = null;
	private static Sprite cursorSprite = null;
	/**
	 * Static, so opening any bubble page resizes every bubble; it holds the bubble width, capped
	 * at 160.
	 */
	private static int panelHeight = 160;
	private static int panelOffsetY = 200;

	final void open(Entity newOwner, TextRenderer renderer, boolean subPage, int startIndex, int lastIndex, int delay) {
		// Closing first drops the old owner, renderer and widths, so a reused page keeps nothing
		// from its last run except its child link, which is cleared next.
		close();
		childPage = null;
		this.owner = newOwner;
		this.textRenderer = renderer;
		this.isSubPage = subPage;
		this.selectedIndex = startIndex;
		this.currentIndex = startIndex;
		this.lastItemIndex = lastIndex;
		if (delay <= 0) {
			this.lockDelay = 0;
		} else {
			this.lockDelay = delay;
		}

		this.animFrame = 0;
		this.animStep = 0;
		this.animating = true;
		this.animDelay = 68;
		this.focused = true;
		this.needsRedraw = true;
		if (this.owner != null) {
			String label = this.currentLabel();
			this.textRenderer.measure(label);
			// Width is the measured label plus 4, capped at 160; for example a 200-pixel label
			// gives 160, and the text is then wrapped at 156.
			panelHeight = TextRenderer.lastWidth() + 4;
			if (panelHeight > 160) {
				panelHeight = 160;
			}

			this.textWidths = this.textRenderer.wrap(label, panelHeight - 2 - 2, 0);
			// A zero delay becomes 15 ticks per reveal step, since the bubble branch of update
			// never reads keys.
			if (this.lockDelay == 0) {
				this.lockDelay = 15;
			}

			// Zero lets update's bubble branch run before the first draw, which later sets 160.
			this.animDelay = 0;
		} else {
			this.pendingSelect = false;
			// The three shared sprites are rebuilt from Game.images on every panel open, replacing
			// those any other page was using.
			backButtonSprite = null;
			backButtonSprite = new Sprite(Game.images[11], 0, 0);
			backButtonSprite.setAnimation(8, -1);
			selectFrameSprite = null;
			selectFrameSprite = new Sprite(Game.images[9], 0, 0);
			selectFrameSprite.setAnimation(5, -1);
			cursorSprite = null;
			cursorSprite = new Sprite(Game.images[9], 0, 0);
			cursorSprite.setAnimation(0, -1);
			this.textWidths = this.textRenderer.wrap(this.currentLabel(), 225, 0);
			boolean value = true;
			MenuPage target = this;
			target.focused = value;
			if (this.lockDelay == 0 && Game.pageListener != null) {
				Game.pageListener.pageOpened();
			}

			Game.playSound(34);
		}

		this.active = true;
	}

	final void close() {
		this.owner = null;
		this.textRenderer = null;
		this.textWidths = null;
		this.active = false;
	}

	static void clearSprites() {
		backButtonSprite = null;
		selectFrameSprite = null;
		cursorSprite = null;
	}

	private String currentLabel() {
		if (this.isSubPage) {
			return Game.getText(this.currentIndex);
		} else if (Game.dialogLines[this.currentIndex].startsWith("#")) {
			// Lines starting with '#' carry a three-character header; the character at index 2 picks the icon frame
			if (cursorSprite != null) {
				// Called on every draw, so it also resets the cursor frame each frame; a '#' line
				// must be at least three characters long or charAt(2) and substring(3) throw.
				switch (Game.dialogLines[this.currentIndex].charAt(2)) {
					case '0':
						if (Game.player.stats[16] == 2) {
							cursorSprite.setAnimation(10, -1);
						} else {
							cursorSprite.setAnimation(0, -1);
						}
						break;
					case '1':
						cursorSprite.setAnimation(1, -1);
						break;
					case '2':
						cursorSprite.setAnimation(6, -1);
						break;
					case '3':
					case '8':
						cursorSprite.setAnimation(2, -1);
						break;
					case '4':
					case '9':
						cursorSprite.setAnimation(7, -1);
						break;
					case '5':
						cursorSprite.setAnimation(3, -1);
						break;
					case '6':
						cursorSprite.setAnimation(8, -1);
						break;
					case '7':
						cursorSprite.setAnimation(6, -1);
						break;
					default:
						cursorSprite.setAnimation(4, -1);
				}
			}

			return Game.dialogLines[this.currentIndex].substring(3);
		} else {
			return Game.dialogLines[this.currentIndex];
		}
	}

	final boolean isActive() {
		return this.active;
	}

	final boolean isLocked() {
		return this.lockDelay <= 0;
	}

	private boolean isRootPage() {
		return this == Game.rootPage.childPage;
	}

	/**
	 * Stops the animation and queues index; the panel branch of update restarts at it on its next
	 * tick.
	 */
	private void selectItem(int index) {
		this.animating = false;
		this.pendingSelect = true;
		this.pendingIndex = index;
	}

	/**
	 * With nothing queued, the next panel-mode update closes any page that is not the root's
	 * child.
	 */
	private void clearPending() {
		this.animating = false;
		this.pendingSelect = false;
	}

	final void draw() {
		if (this.active) {
			if (this.childPage != null) {
				this.childPage.draw();
			}

			if (this.owner != null) {
				// Bubble above the owner, kept inside the 320-pixel screen width
				int itemX = -panelHeight / 2 + this.owner.screenX;
				if (itemX < 0) {
					itemX = 0;
				} else if (itemX + panelHeight > 320) {
					itemX = 320 - panelHeight;
				}

				// The higher of 79 above the owner and 27 above its top bound (the bounds
				// difference shifted right by 8) is taken, then moved down 35.
				int itemY = Screen.min(-79 + this.owner.screenY, (this.owner.bounds[1] - this.owner.bounds[3] >> 8) + this.owner.screenY - 27);
				itemY += 35;
				// Setting 160 keeps update's bubble check animDelay >= panelHeight true, since
				// panelHeight never exceeds 160.
				this.animDelay = 160;
				if (this.animating) {
					Screen.setColor(-1);
					Screen.fillRoundRect(itemX, itemY, panelHeight, 27, 26, 11);
					Screen.setColor(0);
					Screen.drawRoundRect(itemX, itemY, panelHeight, 27, 26, 11);
					this.textWidths = this.textRenderer.wrap((new StringBuffer()).append("\\1").append(this.currentLabel()).toString(), panelHeight - 2 - 2, 0);
					this.textRenderer.setFont(0);
					this.textRenderer.drawWrapped(Screen.graphics, (new StringBuffer()).append("\\1").append(this.currentLabel()).toString(), this.textWidths, itemX + panelHeight / 2, itemY + 13, this.animStep, 2, 3);
				} else {
					// Once update stops animating after the last line, the next draw closes the
					// bubble.
					this.close();
				}
			} else {
				this.animDelay = 20;
				// animDelay becomes a vertical offset, 48 for player kind 38 and 35 otherwise;
				// with panelOffsetY 200 the back button then sits at y 191 in the default case.
				if (((Entity) Game.player).kind == 38) {
					this.animDelay = 48;
				} else {
					this.animDelay = 35;
				}

				this.textWidths = this.textRenderer.wrap((new StringBuffer()).append("\\0").append(this.currentLabel()).toString(), 205, 0);
				Screen.setColor(0);
				Screen.fillRect(0, 163, 320, 240);
				backButtonSprite.setPosition(160, this.animDelay - 44 + panelOffsetY);
				cursorSprite.setPosition(7, this.animDelay - 62 + panelOffsetY);
				if (this.focused) {
					backButtonSprite.paint();
				}

				if (!this.focused) {
					cursorSprite.setFrame(0);
				}

				if (this.focused) {
					cursorSprite.paint();
				}

				this.textRenderer.setFont(0);
				Screen.graphics.setColor(16777215);
				// A digit 0 to 9 at index 2 of a raw '#' line selects text 105 to 114, drawn in font
				// 5 above the wrapped text; other lines have none.
				String label = "";
				if (!this.isSubPage && Game.dialogLines[this.currentIndex].startsWith("#")) {
					int index = Game.dialogLines[this.currentIndex].charAt(2) - 48;
					label = Game.getText(index + 105);
				}
				this.textRenderer.measure(label);
				this.textRenderer.setFont(0);
				if (this.focused) {
					this.textRenderer.setFont(5);
					this.textRenderer.drawString(Screen.graphics, label, 15, this.animDelay + 5 + panelOffsetY - 16, 36);
					if (this.animDelay < 20) {
						return;
					}

					this.textRenderer.setFont(0);
					this.textRenderer.setStyle(0);
					this.textRenderer.drawWrapped(Screen.graphics, (new StringBuffer()).append("\\0").append(this.currentLabel()).toString(), this.textWidths, 93, -32 + panelOffsetY - 12 + this.animDelay, this.animStep, 3, 6);
				}

				// The select frame appears only while the page waits for a key press.
				if (this.lockDelay <= 0 && this.focused) {
					selectFrameSprite.setPosition(307, 28 + panelOffsetY - 90 + this.animDelay);
					selectFrameSprite.paint();
				}
			}

		}
	}

	final void update() {
		if (this.active) {
			if (this.childPage != null) {
				this.childPage.update();
			}

			// An unfocused page with nothing queued waits while animating if it has no child or
			// its child holds focus; an unfocused child makes it take focus back.
			if (!this.focused && !this.pendingSelect) {
				if (this.childPage == null || this.childPage.focused) {
					if (this.animating) {
						return;
					}
				} else {
					boolean value = true;
					MenuPage target = this;
					target.focused = value;
				}
			}

			if (this.owner != null) {
				// Example with lockDelay 15: every 15th tick reveals 2 more, then the next line
				// starts until lastItemIndex, then animation stops.
				if (!this.animating || this.animDelay >= panelHeight) {
					if (this.animating || this.animDelay <= 0) {
						if (++this.animFrame > this.lockDelay) {
							this.animFrame = this.lockDelay;
						}

						if (this.animFrame == this.lockDelay) {
							if (this.animStep + 2 < this.textWidths[0]) {
								this.animStep += 2;
								this.animFrame = 0;
							} else if (this.currentIndex < this.lastItemIndex) {
								++this.currentIndex;
								this.animStep = 0;
								this.animFrame = 0;
								this.textWidths = this.textRenderer.wrap(this.currentLabel(), panelHeight - 2 - 2, 0);
							} else {
								this.animating = false;
							}
						}
					}
				}
			} else {
				selectFrameSprite.animate(Screen.frameTicks);
				if (!this.animating) {
					if (this.pendingSelect) {
						this.animDelay = 0;
						this.animating = true;
						this.pendingSelect = false;
						this.currentIndex = this.pendingIndex;
						this.animStep = 0;
						this.animFrame = 0;
						this.needsRedraw = true;
					} else if (!this.isRootPage()) {
						this.close();
						if (this.childPage != null) {
							this.childPage.close();
						}

						this.childPage = null;
						if (this.lockDelay == 0 && Game.pageListener != null) {
							Game.pageListener.pageClosed();
						}
					}
				} else {
					if (++this.animFrame > this.lockDelay) {
						this.animFrame = this.lockDelay;
					}

					// Advance on a timer, or on a key press when no delay is set
					if (this.lockDelay > 0 && this.animFrame == this.lockDelay || this.lockDelay <= 0 && Game.isKeyPressed(16416)) {
						if (this.lockDelay <= 0) {
							Game.playSound(16);
						}

						this.needsRedraw = true;
						Game.repaintRequested = true;
						// Reveal 3 more while room remains; otherwise the line is finished.
						if (this.animStep + 3 < this.textWidths[0]) {
							this.animStep += 3;
							this.animFrame = 0;
						} else if (this.currentIndex >= this.lastItemIndex || this.selectedIndex >= this.lastItemIndex) {
							if (this.isRootPage()) {
								this.clearPending();
								Game.rootPage.clearPending();
							} else {
								this.clearPending();
								if (this.childPage != null) {
									this.childPage.clearPending();
								}
							}
						} else {
							if (this.selectedIndex < this.currentIndex) {
								this.selectedIndex = this.currentIndex;
							}

							++this.selectedIndex;
							if (this.isRootPage()) {
								// A '#' line whose character at index 1 is not '0' stays on this
								// page; any other line passes focus to the root page, which
								// reselects only when the header digit differs.
								if (Game.dialogLines[this.selectedIndex].startsWith("#") && Game.dialogLines[this.selectedIndex].charAt(1) != '0') {
									++this.currentIndex;
									this.animStep = 0;
									this.animFrame = 0;
									this.textWidths = this.textRenderer.wrap(this.currentLabel(), 225, 0);
								} else {
									boolean value = false;
									MenuPage target = this;
									target.focused = value;
									MenuPage root = Game.rootPage;
									boolean other = true;
									target = root;
									target.focused = other;
									if (Game.dialogLines[this.selectedIndex].charAt(2) != Game.dialogLines[Game.rootPage.currentIndex].charAt(2)) {
										Game.rootPage.selectItem(this.selectedIndex);
									} else {
										MenuPage rootPage = Game.rootPage;
										int index = this.selectedIndex;
										MenuPage target2 = rootPage;
										target2.currentIndex = index;
										target2.animStep = 0;
										target2.animFrame = 0;
									}
								}
							} else if (Game.dialogLines[this.selectedIndex].startsWith("#")) {
								if (Game.dialogLines[this.selectedIndex].charAt(1) != '0') {
									// Such lines go to the child page, created on demand with this
									// page's renderer, range and delay.
									if (this.childPage == null) {
										this.childPage = new MenuPage();
										this.childPage.open(null, this.textRenderer, this.isSubPage, this.selectedIndex, this.lastItemIndex, this.lockDelay);
									} else {
										MenuPage childSub = this.childPage;
										boolean value = true;
										MenuPage target = childSub;
										target.focused = value;
										// A changed header digit makes the child restart at this
										// line, and this page gives up focus.
										if (Game.dialogLines[this.selectedIndex].charAt(2) != Game.dialogLines[this.selectedIndex - 1].charAt(2)) {
											this.childPage.selectItem(this.selectedIndex);
											this.focused = false;
											return;
										}

										MenuPage childSub2 = this.childPage;
										int index = this.selectedIndex;
										MenuPage target2 = childSub2;
										target2.currentIndex = index;
										target2.animStep = 0;
										target2.animFrame = 0;
									}

									boolean value = false;
									MenuPage target = this;
									target.focused = value;
								} else {
									if (this.childPage != null) {
										boolean value = true;
										MenuPage target = this;
										target.focused = value;
										MenuPage sub = this.childPage;
										boolean other = false;
										target = sub;
										target.focused = other;
									}

									// A new header digit restarts this page at the line; the same
									// digit just moves on.
									if (Game.dialogLines[this.selectedIndex].charAt(2) != Game.dialogLines[this.selectedIndex - 1].charAt(2)) {
										boolean value = true;
										MenuPage target = this;
										target.focused = value;
										this.selectItem(this.selectedIndex);
										return;
									}

									++this.currentIndex;
									this.animStep = 0;
									this.animFrame = 0;
									this.textWidths = this.textRenderer.wrap(this.currentLabel(), 225, 0);
								}
							} else {
								++this.currentIndex;
								this.animStep = 0;
								this.animFrame = 0;
								this.textWidths = this.textRenderer.wrap(this.currentLabel(), 225, 0);
							}
						}
					}
				}
			}

		}
	}
}
