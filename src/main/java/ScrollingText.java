/*
 * Scrolls wrapped text through a 240 by 240 window that starts 40 pixels down, keeping only the
 * lines near the window in a ring of slots indexed by line modulo bufferLines. load() wraps the
 * text with the SpriteData font and sets up either one off-screen buffer or one image per slot,
 * depending on cached, which load sets true. scroll() moves the position and renders or clears the
 * one slot that came into view, and paint() draws the ring so the newest slot sits at the bottom.
 * textColor is used as the fill colour, which the per-line images make transparent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingText {
   /**
    * Static, so each load replaces the font for every instance.
    */
   private static SpriteData font = null;
   private int lineCount = 0;
   private Image buffer;
   private Image[] lineImages;
   private String text;
   private int top;
   private int lineHeight;
   private int width;
   private int viewHeight;
   private int visibleLines;
   private int bufferLines;
   private int bufferHeight;
   private int firstLine;
   private int textColor;
   private boolean wrapping;
   private boolean cached;
   /**
    * Line offsets from wrapText, whose element 0 is the number of lines.
    */
   private short[] lineOffsets;
   private int lastLine;
   private int scrollPos;
   private Graphics bufferGraphics;

   public final void load(String content, SpriteData renderer) {
      this.text = content;
      this.top = 40;
      this.lineHeight = 15;
      this.width = 240;
      this.viewHeight = 240;
      font = renderer;
      this.textColor = 16711680;
      this.wrapping = true;
      this.cached = true;
      this.lineOffsets = font.wrapText(this.text, this.width, 0);
      this.lineCount = this.lineOffsets[0];
      // With a 240-pixel view and 15-pixel lines this is (240 + 7) / 15 + 1 = 17, giving 18 slots
      // and a 270-pixel ring.
      this.visibleLines = (this.viewHeight + this.lineHeight / 2) / this.lineHeight + 1;
      this.bufferLines = this.visibleLines + 1;
      this.bufferHeight = this.bufferLines * this.lineHeight;
      this.reset();
      if(!this.cached) {
         this.buffer = Image.createImage(this.width, this.bufferHeight);
         this.bufferGraphics = this.buffer.getGraphics();
         this.bufferGraphics.setColor(this.textColor);
         this.bufferGraphics.fillRect(0, 0, this.width, this.bufferHeight);
      } else {
         this.lineImages = new Image[this.bufferLines];

         for(int slot = 0; slot < this.bufferLines; ++slot) {
            this.clearLine(slot);
         }
      }

   }

   public final void scroll(int delta) {
      this.scrollPos += delta;
      // With wrapping on, scrolling back past the start clears all slots and jumps to one below
      // the end. Scrolling past (lineCount + visibleLines) * lineHeight, which is 405 for 10
      // lines, restarts at the top.
      if(this.scrollPos < 0) {
         if(this.wrapping) {
            if(!this.cached) {
               this.bufferGraphics.setColor(this.textColor);
               this.bufferGraphics.fillRect(0, 0, this.width, this.bufferHeight);
            } else {
               for(int slot = 0; slot < this.bufferLines; ++slot) {
                  this.clearLine(slot);
               }
            }

            this.scrollPos = (this.lineCount + this.visibleLines) * this.lineHeight - 1;
         } else {
            this.scrollPos = 0;
         }
      } else if(this.scrollPos > (this.lineCount + this.visibleLines) * this.lineHeight) {
         if(this.wrapping) {
            if(!this.cached) {
               this.bufferGraphics.setColor(this.textColor);
               this.bufferGraphics.fillRect(0, 0, this.width, this.bufferHeight);
            }

            this.reset();
         } else {
            this.scrollPos = (this.lineCount + this.visibleLines) * this.lineHeight;
         }
      }

      int line = this.scrollPos / this.lineHeight;
      this.firstLine = line % this.bufferLines;
      // Only one slot is handled per call: moving forward fills the slot of the new line, or
      // clears it outside the text.
      if(line > this.lastLine) {
         if(line < this.lineCount && line >= 0) {
            this.renderLine(line, this.firstLine);
         } else {
            this.clearLine(this.firstLine);
         }
      } else if(line < this.lastLine) {
         if(line >= this.bufferLines - 1 && line <= this.lineCount + this.bufferLines) {
            this.renderLine(line - this.bufferLines + 1, (this.firstLine + 1) % this.bufferLines);
         } else {
            this.clearLine((this.firstLine + 1) % this.bufferLines);
         }
      }

      this.lastLine = line;
   }

   public final void paint(Graphics g) {
      // The pixel offset inside the current line shifts every slot up, so text enters from the
      // bottom.
      int offset = this.scrollPos % this.lineHeight;
      g.setClip(0, this.top, this.width, this.viewHeight);
      if(!this.cached) {
         g.drawImage(this.buffer, 0, this.top + this.viewHeight - this.firstLine * this.lineHeight - offset, 0);
         g.drawImage(this.buffer, 0, this.top + this.viewHeight - this.bufferHeight - this.firstLine * this.lineHeight - offset, 0);
      } else {
         // Slots up to firstLine end at the bottom of the view, and later slots are drawn one ring
         // height higher. With firstLine 2 and offset 4, slot 2 is at y 276 and slot 3 at y 21.
         for(int slot = 0; slot <= this.firstLine; ++slot) {
            if(this.lineImages[slot] != null) {
               g.drawImage(this.lineImages[slot], 0, this.top + this.viewHeight + (slot - this.firstLine) * this.lineHeight - offset, 0);
            }
         }

         for(int slot = this.firstLine + 1; slot < this.bufferLines; ++slot) {
            if(this.lineImages[slot] != null) {
               g.drawImage(this.lineImages[slot], 0, this.top + this.viewHeight - this.bufferHeight + (slot - this.firstLine) * this.lineHeight - offset, 0);
            }
         }
      }

   }

   private void renderLine(int line, int slot) {
      this.clearLine(slot);
      if(!this.cached) {
         // Anchor 17 is the MIDP HCENTER and TOP pair, and 3 below is HCENTER and VCENTER.
         font.drawWrappedText(this.bufferGraphics, this.text, this.lineOffsets, this.width / 2, slot * this.lineHeight, line, 1, 17);
      } else {
         Image lineImage;
         Graphics lineGraphics = (lineImage = Image.createImage(this.width, this.lineHeight)).getGraphics();
         lineGraphics.setColor(this.textColor);
         lineGraphics.fillRect(0, 0, this.width, this.lineHeight);
         font.drawWrappedText(lineGraphics, this.text, this.lineOffsets, this.width / 2, this.lineHeight / 2, line, 1, 3);
         int[] pixels = new int[this.width * this.lineHeight];
         lineImage.getRGB(pixels, 0, this.width, 0, 0, this.width, this.lineHeight);

         // Make the fill colour transparent
         for(int p = 0; p < pixels.length; ++p) {
            // Only the low 24 bits are compared, so any pixel of the fill colour, text included,
            // becomes fully transparent.
            if((pixels[p] & 16777215) == this.textColor) {
               pixels[p] = 0;
            }
         }

         this.lineImages[slot] = Image.createRGBImage(pixels, this.width, this.lineHeight, true);
      }
   }

   private void clearLine(int slot) {
      if(!this.cached) {
         this.bufferGraphics.setColor(this.textColor);
         this.bufferGraphics.fillRect(0, slot * this.lineHeight, this.width, this.lineHeight);
      } else {
         // A null slot is skipped by paint.
         this.lineImages[slot] = null;
      }
   }

   private void reset() {
      this.firstLine = 0;
      this.lastLine = -1;
      this.scrollPos = 0;
   }
}
