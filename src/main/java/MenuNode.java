/**
 * Drives a scrolling text panel over an inclusive range of script lines, either as a speech bubble
 * above an actor or, when no actor is given, as a bottom dialog box with portrait, title and
 * cursor sprites. start fixes the mode and range, render draws the current line from charOffset,
 * and update advances charOffset, then textIndex, on a timer or on a key press. In box mode a
 * top-level node and one child node take turns: '#' lines whose character at index 1 is not '0' go
 * to the child, and the rest go to the parent. The two nodes pass the selected flag back and
 * forth, and a change of portrait code is applied through a deferred jump on the next update.
 */
final class MenuNode {
   private Actor entity = null;
   private TextRenderer renderer = null;
   private MenuNode childNode = null;
   /**
    * Ticks between advances. Zero or less means the box advances only on a key press and shows the
    * hint cursor; bubble mode replaces zero with 15 in start.
    */
   private int holdFrames = 0;
   private int frameTick = 0;
   /**
    * Scroll offset passed to drawWrapped. It grows by 2 in bubble mode and 3 in box mode, and is
    * kept below element 0 of charWidths.
    */
   private int charOffset = 0;
   private boolean running = false;
   /**
    * Reused per mode. In bubble mode, start leaves it at 0, which holds update back until the
    * first render sets it to 160; in box mode it is the vertical offset of the box contents.
    */
   private int delayTicks = 0;
   private int lastIndex;
   /**
    * Furthest index reached. Update lifts it to textIndex when it lags, and the end-of-range test
    * checks it as well as textIndex.
    */
   private int currentIndex;
   private int textIndex;
   /**
    * When true, text comes from Game.getText instead of Game.scriptLines, and no portrait or title
    * is read.
    */
   private boolean isLink = false;
   /**
    * Result of the last wrap call; here only element 0 is read, as the scroll limit.
    */
   private short[] charWidths = null;
   private boolean visible = false;
   /**
    * Whether this node holds the turn. An unselected box draws neither text nor cursors, and its
    * update idles while running.
    */
   private boolean selected = true;
   public boolean dirty = true;
   /**
    * Set by deferJump; the next box-mode update moves textIndex to pendingIndex and restarts, even
    * if the node is unselected.
    */
   private boolean jumpPending = false;
   private int pendingIndex;
   /**
    * Static, so every box-mode start replaces these sprites for all nodes; releaseCursors drops
    * them.
    */
   private static AnimSprite selectionCursor = null;
   private static AnimSprite hintCursor = null;
   private static AnimSprite arrowCursor = null;
   /**
    * Shared by all nodes; each bubble start sets it to the measured label width plus 4, capped at
    * 160.
    */
   private static int panelWidth = 160;
   private static int offsetY = 48;

   final void start(Actor speaker, TextRenderer textRenderer, boolean link, int firstIndex, int endIndex, int frames) {
      // Drops the previous actor, renderer, wrap data and child so a reused node starts fresh.
      this.release();
      this.childNode = null;
      this.entity = speaker;
      this.renderer = textRenderer;
      this.isLink = link;
      this.textIndex = this.currentIndex = firstIndex;
      this.lastIndex = endIndex;
      if(frames <= 0) {
         this.holdFrames = 0;
      } else {
         this.holdFrames = frames;
      }

      this.charOffset = this.frameTick = 0;
      this.delayTicks = -23;
      this.selected = this.running = true;
      this.dirty = true;
      if(this.entity != null) {
         String label = this.currentLabel();
         this.renderer.measure(label);
         // Example: a label 70 wide gives a panel of 74; one 200 wide is capped at 160. Text then
         // wraps at 4 less than the panel.
         panelWidth = TextRenderer.lastWidth() + 4;
         if(panelWidth > 160) {
            panelWidth = 160;
         }

         this.charWidths = this.renderer.wrap(label, panelWidth - 2 - 2, 0);
         if(this.holdFrames == 0) {
            this.holdFrames = 15;
         }

         this.delayTicks = 0;
      } else {
         this.jumpPending = false;
         // Box mode creates the cursor sprites and wraps to the fixed 81-wide text area.
         selectionCursor = new AnimSprite(Game.images[11], 0, 0);
         selectionCursor.setAnimation(8, -1);
         hintCursor = new AnimSprite(Game.images[9], 0, 0);
         hintCursor.setAnimation(5, -1);
         arrowCursor = new AnimSprite(Game.images[9], 0, 0);
         arrowCursor.setAnimation(0, -1);
         this.charWidths = this.renderer.wrap(this.currentLabel(), 81, 0);
         this.selected = true;
         // The open notice goes out only for key-driven boxes; update sends the matching close.
         if(this.holdFrames == 0 && Game.dialogListener != null) {
            Game.dialogListener.onDialogOpen();
         }

         Game.playSound(34);
      }

      this.visible = true;
   }

   final void release() {
      this.entity = null;
      this.renderer = null;
      this.charWidths = null;
      this.visible = false;
   }

   static void releaseCursors() {
      selectionCursor = null;
      hintCursor = null;
      arrowCursor = null;
   }

   // Lines starting with "#" carry a portrait code at index 2; the text begins at index 3.
   private String currentLabel() {
      if(this.isLink) {
         return Game.getText(this.textIndex);
      } else {
         // A '#' line also sets arrowCursor's portrait animation from its index-2 character, with
         // '0' depending on the player's stat 16.
         if(Game.scriptLines[this.textIndex].startsWith("#")) {
            if(arrowCursor != null) {
               switch(Game.scriptLines[this.textIndex].charAt(2)) {
               case 48:
                  if(Game.player.stats[16] == 2) {
                     arrowCursor.setAnimation(10, -1);
                  } else {
                     arrowCursor.setAnimation(0, -1);
                  }
                  break;
               case 49:
                  arrowCursor.setAnimation(1, -1);
                  break;
               case 50:
                  arrowCursor.setAnimation(6, -1);
                  break;
               case 51:
               case 56:
                  arrowCursor.setAnimation(2, -1);
                  break;
               case 52:
               case 57:
                  arrowCursor.setAnimation(7, -1);
                  break;
               case 53:
                  arrowCursor.setAnimation(3, -1);
                  break;
               case 54:
                  arrowCursor.setAnimation(8, -1);
                  break;
               case 55:
                  arrowCursor.setAnimation(6, -1);
                  break;
               default:
                  arrowCursor.setAnimation(4, -1);
               }
            }

            return Game.scriptLines[this.textIndex].substring(3);
         } else {
            return Game.scriptLines[this.textIndex];
         }
      }
   }

   final boolean isVisible() {
      return this.visible;
   }

   final boolean isInstant() {
      return this.holdFrames <= 0?true:false;
   }

   // True when this node is the child node of the active dialog.
   private boolean isHead() {
      return this == Game.activeDialog.childNode?true:false;
   }

   private void deferJump(int index) {
      // Stops the node now; the jump itself happens on the next box-mode update.
      this.running = false;
      this.jumpPending = true;
      this.pendingIndex = index;
   }

   private void cancelDeferred() {
      // Ends the node with no pending jump, so its next box-mode update releases it unless it is
      // the head.
      this.running = false;
      this.jumpPending = false;
   }

   final void render() {
      if(this.visible) {
         // The child is drawn first, so this node paints over it.
         if(this.childNode != null) {
            this.childNode.render();
         }

         if(this.entity != null) {
            // Centres the panel on the actor and clamps it to 0..128-panelWidth. With width 60, an
            // actor at x 10 gives -20, which clamps to 0, and one at x 120 gives 90, which moves
            // to 68.
            int panelX = -panelWidth / 2 + this.entity.screenX;
            if(panelX < 0) {
               panelX = 0;
            } else if(panelX + panelWidth > 128) {
               panelX = 128 - panelWidth;
            }

            int panelY = Screen.limit(-42 + this.entity.screenY, (this.entity.bounds[1] - this.entity.bounds[3] >> 8) + this.entity.screenY - 14);
            panelY += 22;
            // Lets the gate in update pass, since panelWidth never exceeds 160.
            this.delayTicks = 160;
            // A bubble that update has stopped disappears on the next render.
            if(!this.running) {
               this.release();
               return;
            }

            Screen.setColor(-1);
            Screen.fillRoundRect(panelX, panelY, panelWidth, 14, 10, 6);
            Screen.setColor(0);
            Screen.drawRoundRect(panelX, panelY, panelWidth, 14, 10, 6);
            // Re-wraps each frame with the same prefixed text that is then drawn.
            this.charWidths = this.renderer.wrap("\\1" + this.currentLabel(), panelWidth - 2 - 2, 0);
            this.renderer.setStyle(0);
            this.renderer.drawWrapped(Screen.graphics, "\\1" + this.currentLabel(), this.charWidths, panelX + panelWidth / 2, panelY + 7, this.charOffset, 2, 3);
         } else {
            this.delayTicks = -5;
            // Player state 38 moves the box contents 4 pixels lower.
            if(((Actor)Game.player).state == 38) {
               this.delayTicks = 26;
            } else {
               this.delayTicks = 22;
            }

            this.charWidths = this.renderer.wrap("\\0" + this.currentLabel(), 81, 0);
            Screen.setColor(0);
            Screen.fillRect(0, 73, 128, 128);
            selectionCursor.setPosition(64, this.delayTicks + 14 + offsetY);
            arrowCursor.setPosition(-3, this.delayTicks + 6 + offsetY);
            // Cursors appear only on the selected box; an unselected box has its arrow reset to
            // frame 0.
            if(this.selected) {
               selectionCursor.draw();
            }

            if(!this.selected) {
               arrowCursor.setFrame(0);
            }

            if(this.selected) {
               arrowCursor.draw();
            }

            this.renderer.setStyle(0);
            Screen.graphics.setColor(16777215);
            // Index 2 of a "#" line is read as a digit, so '3' selects title text 108; other lines
            // have no title.
            String title = "";
            if(!this.isLink && Game.scriptLines[this.textIndex].startsWith("#")) {
               int speaker = Game.scriptLines[this.textIndex].charAt(2) - 48;
               title = Game.getText(105 + speaker);
            }
            this.renderer.measure(title);
            this.renderer.setStyle(0);
            if(this.selected) {
               this.renderer.setStyle(5);
               this.renderer.drawString(Screen.graphics, title, 4, this.delayTicks + 3 + offsetY + 40, 36);
               if(this.delayTicks < -5) {
                  return;
               }

               this.renderer.setStyle(0);
               this.renderer.setMode(1);
               this.renderer.drawWrapped(Screen.graphics, "\\0" + this.currentLabel(), this.charWidths, 37, 87, this.charOffset, 3, 6);
            }

            // The hint cursor marks a key-driven box waiting for a press.
            if(this.holdFrames <= 0 && this.selected) {
               hintCursor.setPosition(119, 13 + offsetY + 33 + this.delayTicks);
               hintCursor.draw();
            }
         }

      }
   }

   final void update() {
      if(this.visible) {
         // The child updates first, so any hand-off it makes this tick is seen below.
         if(this.childNode != null) {
            this.childNode.update();
         }

         // An unselected node takes the turn back once its child has given it up; otherwise it
         // idles while still running.
         if(!this.selected && !this.jumpPending) {
            if(this.childNode != null && !this.childNode.selected) {
               this.selected = true;
            } else if(this.running) {
               return;
            }
         }

         if(this.entity != null) {
            // Timing starts only after render has set delayTicks to 160; once stopped, the bubble
            // does nothing more here.
            if(this.running && this.delayTicks < panelWidth || !this.running && this.delayTicks > 0) {
               return;
            }

            // The tick is clamped so a step fires once per holdFrames updates.
            ++this.frameTick;
            if(this.frameTick > this.holdFrames) {
               this.frameTick = this.holdFrames;
            }

            // Example with holdFrames 15 and element 0 equal to 5: offsets go 0, 2, 4, then the
            // next line is wrapped, or the bubble stops after lastIndex.
            if(this.frameTick == this.holdFrames) {
               if(this.charOffset + 2 < this.charWidths[0]) {
                  this.charOffset += 2;
                  this.frameTick = 0;
                  return;
               }

               if(this.textIndex < this.lastIndex) {
                  ++this.textIndex;
                  this.charOffset = 0;
                  this.frameTick = 0;
                  this.charWidths = this.renderer.wrap(this.currentLabel(), panelWidth - 2 - 2, 0);
                  return;
               }

               this.running = false;
               return;
            }
         } else {
            hintCursor.animate(Screen.frameTime);
            if(!this.running) {
               // Applies a deferred jump by restarting at pendingIndex from offset 0.
               if(this.jumpPending) {
                  this.jumpPending = false;
                  this.delayTicks = 0;
                  this.running = true;
                  this.textIndex = this.pendingIndex;
                  this.charOffset = 0;
                  this.frameTick = 0;
                  this.dirty = true;
                  return;
               }

               // A stopped non-head node releases itself and its child; the head is left for its
               // parent to release.
               if(!this.isHead()) {
                  this.release();
                  if(this.childNode != null) {
                     this.childNode.release();
                  }

                  this.childNode = null;
                  if(this.holdFrames == 0 && Game.dialogListener != null) {
                     Game.dialogListener.onDialogClose();
                  }
               }

               return;
            }

            ++this.frameTick;
            if(this.frameTick > this.holdFrames) {
               this.frameTick = this.holdFrames;
            }

            // Advances on timeout when timed, or on the key mask when key-driven; a key-driven
            // advance also plays a sound.
            if(this.holdFrames > 0 && this.frameTick == this.holdFrames || this.holdFrames <= 0 && Game.isKeyPressed(16416)) {
               if(this.holdFrames <= 0) {
                  Game.playSound(16);
               }

               this.dirty = true;
               Game.repaintNeeded = true;
               // Scrolls by 3 within the current line's wrap before moving on to the next line.
               if(this.charOffset + 3 < this.charWidths[0]) {
                  this.charOffset += 3;
                  this.frameTick = 0;
                  return;
               }

               // At the end of the range, both this node and its partner stop, so each then
               // releases or idles.
               if(this.textIndex >= this.lastIndex || this.currentIndex >= this.lastIndex) {
                  if(this.isHead()) {
                     this.cancelDeferred();
                     Game.activeDialog.cancelDeferred();
                  } else {
                     this.cancelDeferred();
                     if(this.childNode != null) {
                        this.childNode.cancelDeferred();
                     }
                  }

                  return;
               }

               // currentIndex can lag after a jump has moved textIndex, so it is synced before
               // stepping.
               if(this.currentIndex < this.textIndex) {
                  this.currentIndex = this.textIndex;
               }

               ++this.currentIndex;
               if(this.isHead()) {
                  // The head keeps '#' lines whose index-1 character is not '0' and steps its own
                  // text.
                  if(Game.scriptLines[this.currentIndex].startsWith("#") && Game.scriptLines[this.currentIndex].charAt(1) != 48) {
                     this.textIndex = 1 + this.textIndex;
                     this.charOffset = 0;
                     this.frameTick = 0;
                     this.charWidths = this.renderer.wrap(this.currentLabel(), 81, 0);
                     return;
                  }

                  // Otherwise the line belongs to the parent, so the turn passes to it. The parent
                  // jumps at once only if the portrait code matches its current line.
                  this.selected = false;
                  Game.activeDialog.selected = true;
                  if(Game.scriptLines[this.currentIndex].charAt(2) != Game.scriptLines[Game.activeDialog.textIndex].charAt(2)) {
                     Game.activeDialog.deferJump(this.currentIndex);
                     return;
                  }

                  Game.activeDialog.textIndex = this.currentIndex;
                  Game.activeDialog.charOffset = 0;
                  Game.activeDialog.frameTick = 0;
                  return;
               }

               // On the parent side, a '#' line with a non-'0' index-1 character belongs to the
               // child. On first use, the child is created over the rest of the range, sharing the
               // renderer, link mode and timing.
               if(Game.scriptLines[this.currentIndex].startsWith("#")) {
                  if(Game.scriptLines[this.currentIndex].charAt(1) != 48) {
                     if(this.childNode == null) {
                        this.childNode = new MenuNode();
                        this.childNode.start((Actor)null, this.renderer, this.isLink, this.currentIndex, this.lastIndex, this.holdFrames);
                     } else {
                        this.childNode.selected = true;
                        // A portrait change from the previous line defers the child's jump and
                        // leaves this node unselected.
                        if(Game.scriptLines[this.currentIndex].charAt(2) != Game.scriptLines[this.currentIndex - 1].charAt(2)) {
                           this.childNode.deferJump(this.currentIndex);
                           this.selected = false;
                           return;
                        }

                        this.childNode.textIndex = this.currentIndex;
                        this.childNode.charOffset = 0;
                        this.childNode.frameTick = 0;
                     }

                     this.selected = false;
                     return;
                  }

                  // A '0' marker returns the turn to this node, and a portrait change defers its
                  // own jump.
                  if(this.childNode != null) {
                     this.selected = true;
                     this.childNode.selected = false;
                  }

                  if(Game.scriptLines[this.currentIndex].charAt(2) != Game.scriptLines[this.currentIndex - 1].charAt(2)) {
                     this.selected = true;
                     this.deferJump(this.currentIndex);
                     return;
                  }
               }

               // Plain lines, and '0' lines with an unchanged portrait, advance this node by one
               // line and rewrap.
               this.textIndex = 1 + this.textIndex;
               this.charOffset = 0;
               this.frameTick = 0;
               this.charWidths = this.renderer.wrap(this.currentLabel(), 81, 0);
               return;
            }
         }
      }

   }
}
