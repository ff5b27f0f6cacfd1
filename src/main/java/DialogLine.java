/**
 * Shows one run of script lines on screen two characters at a time, either as a speech bubble
 * above an actor or, with no actor, as a bottom dialog panel with speaker title, cursor and skip
 * hint. initialize must run first, since draw and update do nothing until ready is set. In panel
 * mode, lines whose header puts them on the right go to a follower line held in next, and the
 * follower hands left-side lines back to GameWorld.activeLine, so the two take turns through the
 * finished flag. draw and update run the follower before this line. The cursor, panel and box
 * width are static, so every instance shares them.
 */
final class DialogLine
{
	private Actor target = null;
	private Font font = null;
	private DialogLine next = null;
	
	/**
	 * Frames between reveal steps; zero in panel mode means each step waits for a held key instead
	 * of a timer.
	 */
	private int pause = 0;
	private int tick = 0;
	/**
	 * Count of revealed characters, raised by 2 per step and compared with lineWidths[0] to tell
	 * when the line is fully typed.
	 */
	private int offset = 0;
	private boolean revealing = false;
	/**
	 * Bubble mode: the current box width in pixels while opening or closing, from 0 to boxWidth.
	 * Panel mode: the slide position, from -100 up to 1 on the way in and down past -1 on the way
	 * out.
	 */
	private int slide = 0;
	/**
	 * index is the line now shown, lastIndex the last line of the chain (inclusive), and nextIndex
	 * the furthest line handed out between this line and its partner.
	 */
	private int lastIndex, nextIndex, index;
	private boolean fromTable = false;
	private short[] lineWidths = null;
	private boolean ready = false;
	private boolean leftAligned;
	/**
	 * False means this line has handed the turn to its partner and stays frozen in update; true
	 * lets it run.
	 */
	private boolean finished = true;
	/**
	 * Set together with resumeIndex so that a line sliding out comes back in at resumeIndex
	 * instead of closing.
	 */
	private boolean waiting = false;
	private int resumeIndex;
	/**
	 * Overlay fade-in counter; draw divides the alpha by it, so 136/5 = 27 on the first frame and
	 * 136 once it reaches zero.
	 */
	private int introFrames = 5;
	/**
	 * Frames the text stays partly covered after the slide-in; the cover is 638/holdFrames wide:
	 * 212, then 319, then 638.
	 */
	private int holdFrames = 3;
	private static Sprite cursor = null;
	private static Sprite panel = null;
	private static int spawnCount = 0;
	
	private static int boxWidth = 440;	// Dynamic box width (shared)
	
	final void initialize(Actor anActor, Font aFont, boolean tableMode, int startIdx, int chainEnd, int aDelay)
	{
		// Clears the previous target, font and widths first, but not the follower link, which is
		// dropped on the next line.
		release();
		next = null;
		target = anActor;
		font = aFont;
		fromTable = tableMode;
		index = startIdx;
		nextIndex = startIdx;
		lastIndex = chainEnd;
		if (aDelay <= 0)
			pause = 0;
		else
			pause = aDelay;
		tick = 0;
		offset = 0;
		revealing = true;
		// Panel mode starts off screen at -100 and slides in; bubble mode resets this to 0 below.
		slide = -100;
		introFrames = 5;
		holdFrames = 3;
		finished = true;
		
		if (target != null)	// Speech bubble mode
		{
			String text = currentText();
			font.setText(text);
			// Bubble width is the measured text width plus 12, capped at 440. The wrap below then leaves 6
			// pixels of padding on each side.
			boxWidth = Font.labelWidth() + 12;
			if (boxWidth > 440)
				boxWidth = 440;
			lineWidths = font.wrap(text, boxWidth - 6 - 6, 0);
			
			// Bubbles always run on a timer, defaulting to 30 frames per step when no delay is
			// given.
			if (pause == 0)
				pause = 30;
			
			slide = 0;
		}
		else	// Dialog panel mode
		{
			leftAligned = false;
			waiting = false;
			
			cursor = null;
			// These sprites are static, so a follower created later replaces the ones this line
			// was given.
			cursor = new Sprite(GameWorld.sprites[7], 0, 0);
			cursor.setFrame(11,-1);
			panel = null;
			panel = new Sprite(GameWorld.sprites[7], 0, 0);
			panel.setFrame(0,-1);
			lineWidths = font.wrap(currentText(), 638, 0);		// ############# MENU WIDTH ####################
			finished = true;
			// The marker is shown only for input-driven lines and is hidden again when the line
			// closes.
			if (pause == 0)
				if (GameWorld.marker != null)
					GameWorld.marker.visible = true;
			GameWorld.playSound(23);
		}
		// Set last so that draw and update stay idle until every field above is in place.
		ready = true;
	}
	
	final void release()
	{
		target = null;
		font = null;
		lineWidths = null;
		ready = false;
	}
	
	static void clearSprites()
	{
		cursor = null;
		panel = null;
	}
	
	/**
	 * Header lines read '#', an alignment digit ('0' means left) and a speaker digit, with the
	 * text starting at the fourth character. Every call resets leftAligned and, when the panel
	 * exists, its frame, so calling this from draw keeps both in step with index.
	 */
	private String currentText()
	{
		if (fromTable)
			return GameWorld.getString(index);
		else
		{
			if (GameWorld.lines[index].startsWith("#"))	// '#', alignment, speaker
			{
				if (GameWorld.lines[index].charAt(1) == '0')	// START ON LEFT
					leftAligned = true;
				else
					leftAligned = false;
				if (panel != null)
				{
					// Speaker digits '0' to '9' pick panel frames 0 to 9; any other character
					// picks frame 10.
					switch (GameWorld.lines[index].charAt(2))
					{
						case '0':
							panel.setFrame(0, -1);
							break;
						case '1':
							panel.setFrame(1, -1);
							break;
						case '2':
							panel.setFrame(2, -1);
							break;
						case '3':
							panel.setFrame(3, -1);
							break;
						case '4':
							panel.setFrame(4, -1);
							break;
						case '5':
							panel.setFrame(5, -1);
							break;
						case '6':
							panel.setFrame(6, -1);
							break;
						case '7':
							panel.setFrame(7, -1);
							break;
						case '8':
							panel.setFrame(8, -1);
							break;
						case '9':
							panel.setFrame(9, -1);
							break;
						default:
							panel.setFrame(10, -1);
							break;
					}
				}
				return GameWorld.lines[index].substring(3);
			}
			else
				return GameWorld.lines[index];
		}
	}
	
	final boolean isFinished()
	{
		return finished;
	}
	
	final boolean isReady()
	{
		return ready;
	}
	
	final boolean isInstant()
	{
		if (pause <= 0)
			return true;
		else
			return false;
	}
	
	private boolean isLastInChain()
	{
		// True only for the active line's follower; needs GameWorld.activeLine to be set.
		if (this == GameWorld.activeLine.next)
			return true;
		else
			return false;
	}
	
	/**
	 * Stops typing so the panel slides out; update then sees waiting and restarts the reveal at
	 * newIndex instead of closing.
	 */
	private void queueAdvance(int newIndex)
	{
		revealing = false;
		waiting = true;
		resumeIndex = newIndex;
	}
	
	/**
	 * Lets the line slide out and close for good, since waiting is cleared.
	 */
	private void stopTyping()
	{
		revealing = false;
		waiting = false;
	}
	
	final void draw()
	{
		if (!ready)
			return;
		
		// Draw the follower line (if any) behind this one
		if (next != null)
			next.draw();
		
		if (target != null)	// Speech bubble mode
		{
			// Centers the box on the actor, then clamps it to the 800 pixel screen: boxWidth 312
			// at posX 100 gives x = -56, clamped to 0.
			int x = -boxWidth / 2 + target.posX;
			if (x < 0)
				x = 0;
			else if (x + boxWidth > 800)
				x = 800 - boxWidth;
			// Takes whichever is higher on screen: 95 above the anchor or 35 above the point
			// derived from the bounds.
			int y = MathUtil.min(target.anchorY - 95, (target.bounds[1] - target.bounds[3] >> 8) + target.anchorY - 35);
			
			if (revealing && slide < boxWidth)
			{
				// Opens by 20 pixels per frame, with the height in proportion: slide 156 of 312
				// gives h = 17. The box stays centered and its bottom edge stays at y + 35.
				slide += 20;
				if (slide >= boxWidth)
					slide = boxWidth;
				
				// Box
				MathUtil.setColor(0xffffffff);
				int h = 35 * slide / boxWidth;
				MathUtil.fillRoundRect(x + (boxWidth - slide >> 1), y + 35 - h, slide, h, 20, 15);
				MathUtil.setColor(0x000000);
				MathUtil.drawRoundRect(x + (boxWidth - slide >> 1), y + 35 - h, slide, h, 20, 15);
			}
			else if (!revealing && slide > 0)
			{
				// Closes by 20 pixels per frame; once it would go below zero the line releases
				// itself and draws nothing more.
				slide -= 20;
				if (slide < 0)
				{
					slide = 0;
					release();
					return;
				}
				
				// Box
				MathUtil.setColor(0xffffffff);
				int h = 35 * slide / boxWidth;
				MathUtil.fillRoundRect(x + (boxWidth - slide >> 1), y + 35 - h, slide, h, 20, 15);
				MathUtil.setColor(0x000000);
				MathUtil.drawRoundRect(x + (boxWidth - slide >> 1), y + 35 - h, slide, h, 20, 15);
			}
			else if (!revealing)
			{
				// Not revealing and already closed, so the line is released.
				release();
				return;
			}
			else
			{
				// Box
				MathUtil.setColor(0xffffffff);
				MathUtil.fillRoundRect(x, y, boxWidth, 35, 20, 15);
				MathUtil.setColor(0x000000);
				MathUtil.drawRoundRect(x, y, boxWidth, 35, 20, 15);
				
				// Arrow
				boolean characterTurnedRight = (Actor.getFacing(target.facing) == 0);
				// The arrow base is 7 pixels wide near the bottom center, shifted by facing. Its
				// tip takes the smaller of posX and the bounds center when facing right, and the
				// larger when facing left.
				int x0 = x + (boxWidth >> 1);
				if (characterTurnedRight)
					x0 -= 12;
				else
					x0 += 5;
				int x1 = x0 + 7;
				int y0 = y + 35;
				int x2;
				int alignPosX = GameWorld.clampToScreen(target.bounds[0] + (target.bounds[2] - target.bounds[0]) / 2);
				if (characterTurnedRight && target.posX > alignPosX || !characterTurnedRight && target.posX < alignPosX)
					x2 = alignPosX;
				else
					x2 = target.posX;
				MathUtil.setColor(0xffffffff);
				MathUtil.fillTriangle(x0, y0, x1, y0, x2, y0 + 7);
				MathUtil.setColor(0x000000);
				MathUtil.drawLine(x0, y0, x2, y0 + 7);
				MathUtil.drawLine(x1, y0, x2, y0 + 7);
				
				// Text
				lineWidths = font.wrap("\\1" + currentText(), boxWidth - 6 - 6, 0);
				font.setStyle(1);
				font.drawWrappedText(MathUtil.canvas, "\\1" + currentText(), lineWidths, x + (boxWidth / 2), y + 17, offset, 2, 3);
			}
		}
		else	// Dialog panel mode
		{
			int screenShake = 0;
			// Shake lifts the whole panel by 10 pixels.
			if (GameWorld.shake > 0)	// Account for screen shake
				screenShake = -10;
			
			// Overlay
			int overlayApha = 136;
			if (introFrames != 0)
				overlayApha /= introFrames;
			// Black overlay with the faded alpha in the top byte.
			MathUtil.setColorArgb(overlayApha << 24);
			MathUtil.drawBackdrop(MathUtil.canvas, 0, 336 + screenShake, 800, 95);
			lineWidths = font.wrap("\\0" + currentText(), 568, 0);
			
			// Panel
			if (leftAligned)
			{
				// Left lines sit at x = slide and right lines at 800 - slide, with panel flag bit
				// 1 cleared or set to match.
				panel.flags &= ~1;
				panel.setPosition(slide, 426 + screenShake);
			}
			else
			{
				panel.flags |= 1;
				panel.setPosition(800 - slide, 426 + screenShake);
			}
			// A line that has handed the turn to its partner draws its panel with alpha 0.
			if (!finished)
				panel.setAlpha(0);
			panel.render();
			
			// Speaker
			MathUtil.setColorArgb(0x80FFFFFF);
			// Text appears once the slide-in reaches 1, and stays while sliding out.
			if (!revealing || slide >= 1)
			{
				font.setStyle(5);
				MathUtil.setColor(0xffffff);
				// The speaker digit selects a title string: '3' - 48 + 105 = 108. Only script
				// lines with a header carry a speaker digit.
				if (!fromTable && GameWorld.lines[index].startsWith("#"))
				{
					int titleIndex = (GameWorld.lines[index].charAt(2) - 48) + 105;
					String speaker = GameWorld.getString(titleIndex);
					short[] speakerWidths = font.wrap(speaker, 125, 0);
					if (leftAligned)
						font.drawWrappedText(MathUtil.canvas, speaker, speakerWidths, 80, 436 + screenShake, 0, 999, 3);
					else
						font.drawWrappedText(MathUtil.canvas, speaker, speakerWidths, 720, 436 + screenShake - 15, 0, 999, 3);
				}
				font.setStyle(0);
				
				// Text
				lineWidths = font.wrap("\\0" + currentText(), 638, 0);		// ############# MENU WIDTH ####################
				if (leftAligned)
				{
					// While hold frames remain, a rectangle covers part of the text area, starting
					// at x = 156 for left lines and ending at x = 663 for right lines.
					if (holdFrames > 0)
						MathUtil.fillRect(156, 336 + screenShake, 638 / holdFrames, 95);
					font.drawWrappedText(MathUtil.canvas, "\\0" + currentText(), lineWidths, 156, 346 + screenShake, offset, 2, 20);
				}
				else
				{
					if (holdFrames > 0)
						MathUtil.fillRect(663 - 638 / holdFrames, 336 + screenShake, 638 / holdFrames, 95);
					font.drawWrappedText(MathUtil.canvas, "\\0" + currentText(), lineWidths, 25, 346 + screenShake, offset, 2, 20);
				}
				MathUtil.fillRect(0, 0, 800, 480);
				
				// Cursor and skip hint while waiting for input
				if (pause <= 0 && finished)
				{
					if (leftAligned)
						cursor.setPosition(674, 336 + screenShake);
					else
						cursor.setPosition(126, 336 + screenShake);
					cursor.render();
					
					// String 13 is drawn as a hint only while GameWorld.wasSkipPressed reports
					// true.
					if (GameWorld.wasSkipPressed())
						font.drawText(MathUtil.canvas, GameWorld.getString(13), 400, 450, 3);
				}
			}
		}
	}
	
	final void update()
	{
		if (!ready)
			return;
		
		// Update the follower line (if any) before this one
		if (next != null)
			next.update();
		
		// Delay our update until the next line finishes
		if (!finished && !waiting)
		{
			// If the follower also lacks the turn, this line takes it back and goes on; otherwise
			// a frozen line does nothing while revealing.
			if (next != null && !next.finished)
			{
				finished = true;
			}
			else if (revealing)
				return;
		}
		
		if (target != null)	// Speech bubble mode
		{
			// No timing while the box is opening or closing, which draw drives.
			if (revealing && slide < boxWidth || !revealing && slide > 0)
				return;
			
			// Time line reveal
			tick++;
			// With pause 30, tick reaches 30 and reveals two more characters, then starts again
			// from 0.
			if (tick > pause)
				tick = pause;
			if (tick == pause)
			{
				if (offset + 2 < lineWidths[0])	// Not finished
				{
					offset += 2;
					tick = 0;
				}
				else if (index < lastIndex)	// Move to next line
				{
					// Goes to the next script line and rewraps it at the bubble width.
					index++;
					offset = 0;
					tick = 0;
					lineWidths = font.wrap(currentText(), boxWidth - 6 - 6, 0);
				}
				else	// All lines completed, close
					revealing = false;
			}
		}
		else	// Dialog panel mode
		{
			// Sprites animate on every frame, even during the intro.
			panel.animate(MathUtil.frameDelta);
			cursor.animate(MathUtil.frameDelta);
			
			// The five intro frames fade in the overlay before anything moves.
			if (introFrames > 0)
			{
				introFrames--;
				if (introFrames < 0)
					introFrames = 0;
				return;
			}
			else if (revealing && slide < 1)
			{
				// From -100 in steps of 16: -84, ..., -4, then 12 clamped to 1, so the panel
				// slides in over 7 frames.
				slide += 16;
				if (slide >= 1)
					slide = 1;
				return;
			}
			else if (!revealing)
			{
				if (slide > -1)	// Shrinking
					slide -= 16;
				else if (!waiting)	// Close
				{
					// The active line's follower is left for the active line to release
					if (!isLastInChain())
					{
						release();
						if (next != null)
							next.release();
						next = null;
						// Hides the marker that initialize showed for input-driven lines.
						if (pause == 0)
							if (GameWorld.marker != null)
								GameWorld.marker.visible = false;
					}
					return;
				}
				else	// Resume reveal at the queued line
				{
					slide = 0;
					revealing = true;
					waiting = false;
					index = resumeIndex;
					offset = 0;
					tick = 0;
				}
			}
			else
			{
				if (holdFrames > 0)
				{
					holdFrames--;
					return;
				}
				
				// Time line reveal
				tick++;
				if (tick > pause)
					tick = pause;
				// Timed lines step when tick reaches pause; input-driven lines step on every frame
				// that GameWorld.isKeyHeld(16416) reports true.
				if (pause > 0 && tick == pause || pause <= 0 && GameWorld.isKeyHeld(16416))
				{
					// SFX
					GameWorld.playSound(20);
					
					if (offset + 2 < lineWidths[0])	// Not finished
					{
						offset += 2;
						tick = 0;
					}
					else if (index < lastIndex && nextIndex < lastIndex)	// Move to next line
					{
						// Catch up with this line's index before advancing
						if (nextIndex < index)
							nextIndex = index;
						
						nextIndex += 1;
						// The active line decides who shows line nextIndex.
						if (!isLastInChain())
						{
							if (GameWorld.lines[nextIndex].startsWith("#"))
							{
								if (GameWorld.lines[nextIndex].charAt(1) != '0')	// Right side speaker: shown by the follower line
								{
									if (next == null)
									{
										// The first right-side line creates the follower with the
										// same font, mode, end and pause.
										next = new DialogLine();
										next.initialize(null, font, fromTable, nextIndex, lastIndex, pause);
									}
									else
									{
										// The follower gets the turn. A different speaker digit
										// than the previous line makes it slide out and come back
										// at nextIndex; otherwise it restarts in place.
										next.finished = true;
										if (GameWorld.lines[nextIndex].charAt(2) != GameWorld.lines[nextIndex - 1].charAt(2))	// Speaker changed
										{
											next.queueAdvance(nextIndex);
											finished = false;
											return;
										}
										next.index = nextIndex;
										next.offset = 0;
										next.tick = 0;
									}
									// This line freezes until the follower hands back.
									finished = false;
									return;
								}
								else	// START ON LEFT
								{
									// Left-side lines stay with this line, so the follower is
									// frozen.
									if (next != null)
									{
										finished = true;
										next.finished = false;
									}
									
									if (GameWorld.lines[nextIndex].charAt(2) != GameWorld.lines[nextIndex - 1].charAt(2))	// Speaker changed
									{
										finished = true;
										// A new speaker makes the panel slide out and come back at
										// nextIndex.
										queueAdvance(nextIndex);
										return;
									}
								}
							}
							
							// Same speaker or no header: keeps the panel and moves on by one line.
							index += 1;
							offset = 0;
							tick = 0;
							lineWidths = font.wrap(currentText(), 638, 0);		// ############# MENU WIDTH ####################
							return;
						}
						else	// Follower line: hand left side lines back to the active line
						{
							if (GameWorld.lines[nextIndex].startsWith("#") && GameWorld.lines[nextIndex].charAt(1) != '0')	// Right side speaker
							{
								index += 1;
								offset = 0;
								tick = 0;
								lineWidths = font.wrap(currentText(), 638, 0);		// ############# MENU WIDTH ####################
								return;
							}
							else
							{
								// The follower freezes and gives the turn to the active line.
								finished = false;
								GameWorld.activeLine.finished = true;
								// Compares against the speaker digit of the active line's script
								// line.
								if (GameWorld.lines[nextIndex].charAt(2) != GameWorld.lines[GameWorld.activeLine.index].charAt(2))	// Speaker changed
								{
									GameWorld.activeLine.queueAdvance(nextIndex);
									return;
								}
								else	// Speaker remains the same
								{
									GameWorld.activeLine.index = nextIndex;
									GameWorld.activeLine.offset = 0;
									GameWorld.activeLine.tick = 0;
								}
								return;
							}
						}
					}
					else
					{
						// End of the chain
						if (isLastInChain())
						{
							stopTyping();
							GameWorld.activeLine.stopTyping();
						}
						else
						{
							stopTyping();
							if (next != null)
								next.stopTyping();
						}
					}
				}
			}
		}
	}
}
