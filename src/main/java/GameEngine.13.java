/*
 * Runs several screens of a static, frame-driven game loop, each handler taking a state code (0
 * sets up, 1 does per-frame logic, 2 paints, 4 restores). It also draws entity frames as
 * flat-coloured silhouettes, and runs a key-sequence prompt: resetSprites builds one animation per
 * expected key, advanceSprites checks input against it, and drawSprites shows the keys still
 * pending. A typed-out text overlay follows the same pattern: setText fills textState, drawText
 * advances and fades it each frame, and clearText ends it. Sound requests go through startSound,
 * which picks one of three channels by sound id and priority. All state is shared through static
 * fields, so these calls must run on the single game thread in that order.
 */
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends MathUtil {
  public static Entity focusActor;
  static boolean playerInside;
  static boolean dirty;
  static int keyState;
  static int frameCounter;
  private static int pendingAction;
  public static int focusIndex;
  private static int pendingState;
  private static int fillLevel;
  private static int elapsedTime;
  private static int cameraX;
  public static Song[] sprites;
  public static Song[] animFrames2;
  private static String currentText;
  private static int fadeDirection;
  private static long elapsedTicks;
  private static short[] textWidths;
  private static boolean needsRedraw;
  private static int mode;
  private static int nextScreen;
  private static int fadeTimer;
  public static int phase;
  private static int[] scrollMax;
  public static final int[] actionCodes;
  private static boolean gameWon;
  private static boolean gameOver;
  private static int deviceType;
  private static int selectedIndex;
  private static String menuLabel;
  private static int brightness;
  private static boolean cheatActive;
  private static int gridSize;
  private static int gridX;
  private static boolean exitRequested;
  private static boolean[] levelUnlocked;
  public static int currentLevel;
  private static boolean completedAll;
  public static int[] baseOffsets;
  public static boolean hasPowerup;
  public static int coinCount;
  public static int keyCount;
  public static int[] colorTable;
  static int frameCount2;
  private static boolean fadeDone2;
  public static TimelineTrack currentAnim;
  private static MediaEngine iconSprite;
  private static MediaEngine menuFont;
  static int[] counters;
  private static int[] blendBuffer;
  private static int[] blankBuffer;
  static int cameraLayers;
  public static int[] layerOffsets;
  public static boolean cameraLocked;
  private static MediaEngine[] fontList;
  private static int animTimerA;
  private static int animTimerB;
  private static int animTimerC;
  private static int[] spriteOffsetsA;
  private static int[] spriteOffsetsB;
  /**
   * Overlay slots: 0 text id, 1 length, 2 characters revealed, 3 frames left once fully shown, 4
   * opacity percent, 5 bubble flag, 6 and 7 anchor point, 8 anchor flags, 9 wait-for-key flag, 10
   * and 11 the bubble box origin from the last paint.
   */
  private static int[] textState;
  private static String levelTitle;
  private static MediaEngine hintFont;
  private static int[] levelSize;
  private static boolean hasSound;
  private static boolean musicEnabled;
  /**
   * Per-sound priority, indexed by sound id; startSound compares entries and passes them to
   * playSound.
   */
  private static byte[] saveBuffer2;
  /**
   * Restart cooldowns: startSound sets this to 20 for sounds 18 and 25 and debugIndex to 5 for
   * sounds 22 and 33, and a positive value blocks those sounds from starting again.
   */
  private static int debugCount;
  private static int debugIndex;
  static boolean hudVisible;

  private static void updateIntro(int state) {
    if (state == 0) {
      setScrollState(-1, -1, false);
      deviceType = 0;
      selectedIndex = 61;
      menuLabel = getString(61);
      // Pre-fits the menu label to 160 pixels so state 2 does not redo the fitting work.
      currentText = sprites[5].fitText(menuLabel, 160);
      sprites[5].prepareText(currentText);
      brightness = Song.getLineHeight();
      needsRedraw = true;
      gameWon = true;
      fadeDirection = 1;
      elapsedTicks = 0L;
      completedAll = true;
    }

    // gameOver is cleared first so this exit transition runs on one update only, even if later
    // updates still pass state 1.
    if (state == 1 && gameOver) {
      gameOver = false;
      mode = 2;
      if (Platform.hasExitOption()) {
        exitRequested = true;
      }

      nextScreen = 25;
      queueLevel(4);
    }

    // Paints only after state 0 has set gameWon.
    if (state == 2 && gameWon) {
      beginPaint();
      drawImage(screenGraphics, getBackgroundImage(), 0, 0, 20);
      fillTint(-805306368);
      setColor(0);
      fillRect(0, 300, 240, 20);
      String title = getString(61);
      sprites[5].setColorIndex(0);
      textWidths = sprites[5].wrapText(title, 220, 0);
      sprites[5]
          .drawWrappedText(screenGraphics, title, textWidths, 120, 160, 0, 100, 3);
      // The hint line is drawn only on blink phases, so it flashes while the title stays.
      if (isBlinkPhase()) {
        sprites[5].setColorIndex(3);
        String hint = getString(13);
        sprites[5].drawString(screenGraphics, hint, 120, 295, 3);
      }
    }
  }

  private static void updateCredits(int state) {
    if (state == 0) {
      setScrollState(-1, 0, false);
      String credits = getString(218);
      currentText = credits;
      // Substitutes the MIDlet-Version application property into the credits string.
      currentText = formatText(credits, midlet.getAppProperty("MIDlet-Version"));
      textWidths = sprites[4].wrapText(
          currentText,
          getScreenWidth() - 20,
          0);
      // fadeTimer is the text's top y; it starts 32 pixels above the bottom of the screen.
      fadeTimer = getScreenHeight() - 32;
      // textWidths[0] is the wrapped line count; gridX keeps it for the scroll limit, and gridSize
      // is the scroll step in pixels per frame.
      gridX = textWidths[0];
      gridSize = 2;
      startSound(0, 0);
    }

    if (state == 4) {
      restoreScreen();
      gridSize = 2;
    }

    if (state == 1) {
      needsRedraw = true;
      if (checkFlags(1, 32768)) {
        queueLevel(18);
      }

      // scroll the text up and restart below the screen once it has gone
      int lineHeight = sprites[4].getFontHeight() + sprites[4].getLineGap() + 1;
      // Example: 15-pixel lines and 20 lines give a limit of 320 - 300 - 360 = -340, so the text
      // moves up 2 pixels a frame until its top is at or above -340, then jumps back to the start.
      if (fadeTimer > 320 - lineHeight * gridX - 360) {
        fadeTimer -= gridSize;
      } else {
        fadeTimer = getScreenHeight() - 32;
      }
    }

    if (state == 2) {
      initGame();
      // Rewrapping at 220 on every paint does not change gridX, which still holds the line count
      // from the state 0 wrap.
      textWidths = sprites[4].wrapText(currentText, 220, 0);
      sprites[4].setColorIndex(0);
      sprites[4]
          .drawWrappedText(screenGraphics, currentText, textWidths, 120, fadeTimer, 0, 999, 17);
      // The clip is reset to the full screen so the gradient over the bottom band is not cut by
      // the text clip.
      setClip(screenGraphics, 0, 0, 240, 320);
      fillGradient(
          0,
          240,
          240,
          80,
          -15448996, 0, 16);
    }
  }

  /**
   * fillColor paints interior pixels and edgeColor outline pixels; -2 for edgeColor fills the
   * whole shape, and -2 for both leaves the frame's own colours.
   */
  public static void drawSprite(Graphics graphics, Entity entity, int fillColor, int edgeColor,
      int style) {
    if (entity != null && entity.anim != null) {
      int frame = entity.anim.getSprite().getFrameIndex(entity.getCurrentFrame(), entity.getLastFrame());
      int width = entity.anim.getSprite().getFrameWidth(frame);
      int height = entity.anim.getSprite().getFrameHeight(frame);
      int offsetX = entity.anim.getSprite().getOffsetX(entity.getCurrentFrame(), entity.getLastFrame());
      int offsetY = entity.anim.getSprite().getOffsetY(entity.getCurrentFrame(), entity.getLastFrame());
      // Transform bit 1 mirrors horizontally and bit 2 vertically, so the offsets change sign.
      if ((entity.anim.transform & 1) != 0) {
        offsetX = -offsetX;
      }

      if ((entity.anim.transform & 2) != 0) {
        offsetY = -offsetY;
      }

      int frameX = entity.anim.getSprite().getFrameX(frame);
      int frameY = entity.anim.getSprite().getFrameY(frame);
      if ((entity.anim.transform & 1) != 0) {
        // A mirrored frame box is reflected about the origin: frameX 3 with width 10 becomes -13.
        frameX = -frameX - width;
      }

      if ((entity.anim.transform & 2) != 0) {
        frameY = -frameY - height;
      }

      // The buffer only grows; a reused buffer is cleared from blankBuffer in 1024-int chunks,
      // which needs blankBuffer to hold at least 1024 ints. For length 2500 the loop copies at 0
      // and 1024, then the tail copy clears the last 452.
      if (blendBuffer == null
          || blendBuffer != null && blendBuffer.length < width * height) {
        blendBuffer = new int[width * height];
      } else {
        int pos;
        for (pos = 0; pos + 1024 < blendBuffer.length; pos += 1024) {
          System.arraycopy(blankBuffer, 0, blendBuffer, pos, 1024);
        }

        System.arraycopy(blankBuffer, 0, blendBuffer, pos,
            blendBuffer.length - pos);
      }

      int[] pixels = entity.anim.getSprite().getFramePixels(frame, blendBuffer);
      pixels = Song.transformPixels(pixels,
          width, height, entity.anim.transform);
      // Copies the whole buffer length from pixels, so the transformed array must be at least as
      // long as the buffer, which may exceed width * height.
      System.arraycopy(pixels, 0, blendBuffer, 0, blendBuffer.length);
      int index = 0;

      // key colours become transparent magenta; inner pixels take the fill
      // colour, pixels on the border take the edge colour
      for (int row = 0; row < height; ++row) {
        for (int col = 0; col < width; ++col) {
          if ((blendBuffer[index] & 16777215) == 9633939
              || (blendBuffer[index] & 16777215) == 9699476) {
            blendBuffer[index] = 16711935;
          }

          if ((blendBuffer[index] & 16777215) != 16711935) {
            if (edgeColor != -2) {
              // Left and upper neighbours have already been processed in this scan, so only the
              // right and lower ones can still hold an unconverted key colour and are checked for
              // both key values.
              if (row != 0
                  && col != 0
                  && col < width - 1
                  && row < height - 1
                  && (blendBuffer[col - 1 + width * row] & 16777215) != 16711935
                  && (blendBuffer[col + width * (row - 1)] & 16777215) != 16711935
                  && (blendBuffer[col + 1 + width * row] & 16777215) != 16711935
                  && (blendBuffer[col + width * (row + 1)] & 16777215) != 16711935
                  && (blendBuffer[col + 1 + width * row] & 16777215) != 9633939
                  && (blendBuffer[col + width * (row + 1)] & 16777215) != 9633939
                  && (blendBuffer[col + 1 + width * row] & 16777215) != 9699476
                  && (blendBuffer[col + width * (row + 1)] & 16777215) != 9699476) {
                blendBuffer[index] = fillColor;
              } else {
                blendBuffer[index] = edgeColor;
              }
            } else if (fillColor != -2) {
              blendBuffer[index] = fillColor;
            }
          }

          ++index;
        }
      }

      // Positions are fixed point with 8 fractional bits; coinCount and keyCount are subtracted as
      // a view offset, and processAlpha lets the transparent pixels show through.
      graphics.drawRGB(blendBuffer, 0,
          width,
          (entity.posX >> 8) + offsetX + frameX - coinCount,
          (entity.posY >> 8) + offsetY + frameY - keyCount, width,
          height, true);
    }
  }

  public static void resetSprites(int x, int y,
      boolean randomize) {
    if (fontList != null || fontList != null
        && fontList.length < cameraLayers) {
      fontList = null;
    }

    // A fresh array is always allocated, so engines from an earlier prompt are dropped.
    fontList = new MediaEngine[cameraLayers];

    for (int i = 0; i < cameraLayers; ++i) {
      if (randomize) {
        layerOffsets[i] = randomInt(0, 9);
      } else if (layerOffsets[i] == -1) {
        continue;
      }

      // Restarts the sequence at the first key and stores the anchor that drawSprites places the
      // keys around.
      animTimerA = 0;
      animTimerB = x;
      animTimerC = y;
      cameraLocked = true;
      fontList[i] = new MediaEngine(animFrames2[6], x, y);
      fontList[i]
          .startTrack(47 + layerOffsets[i], -1);
    }

  }

  public static int soundMutedState() {
    return advanceSprites(false);
  }

  /**
   * Returns 1 once every key has been matched, 2 when a miss animation has finished, and 0
   * otherwise.
   */
  public static int advanceSprites(boolean forced) {
    keyCheck: {
      if (hasKeyInput() || forced) {
        if (!forced && animTimerA < cameraLayers) {
          // The expected key is one bit chosen by the layer's offset; for offset 2 the mask 4
          // widens to 1028, so either bit is accepted.
          int keyMask = 1 << layerOffsets[animTimerA];
          // some buttons also accept a second key
          switch (keyMask) {
            case 4:
              keyMask = 1028;
              break;
            case 16:
              keyMask = 4112;
              break;
            case 32:
              keyMask = 16416;
              break;
            case 64:
              keyMask = 8256;
              break;
            case 256:
              keyMask = 2304;
              break;
            default:
              break;
          }

          if (checkFlags(1, keyMask)) {
            ++animTimerA;
            if (animTimerA >= cameraLayers) {
              cameraLocked = false;
              return 1;
            }
            // A correct key skips the miss animation; a wrong key, or a forced call, falls through
            // to it.
            break keyCheck;
          }
        }

        if (fontList != null && animTimerA < cameraLayers
            && fontList[animTimerA] != null) {
          // Tracks from 57 are the miss variants of the idle tracks started from 47.
          fontList[animTimerA]
              .startTrack(57 + layerOffsets[animTimerA], 1);
        }
      }
    }

    // Any engine on a miss track ending fails the whole sequence.
    for (int i = 0; i < cameraLayers; ++i) {
      if (fontList != null && fontList[i] != null
          && fontList[i].getTrack() >= 57
          && fontList[i].isFinished()) {
        cameraLocked = false;
        return 2;
      }
    }

    return 0;
  }

  public static void reset() {
    fontList = null;
    cameraLocked = false;
    animTimerA = 0;
    // Also resets the entity sequence step, so a new prompt starts from the first step.
    Entity.sequenceStep = 0;
  }

  private static void drawSprites() {
    if (cameraLocked) {
      for (int i = 0; i < cameraLayers; ++i) {
        // Keys already matched (index below animTimerA) are no longer advanced or drawn.
        if (animTimerA <= i) {
          fontList[i].advance(frameTime);
          int offset = spriteOffsetsA[i];
          // A single key is drawn at the anchor and two keys use the second offset table; more
          // keys use spriteOffsetsA.
          if (cameraLayers == 1) {
            offset = 0;
          } else if (cameraLayers == 2) {
            offset = spriteOffsetsB[i];
          }

          fontList[i].setPosition(
              animTimerB + offset, animTimerC);
          fontList[i].render();
        }
      }

    }
  }

  public static void showText(int textId, int position) {
    // Plain text at a preset position, fully shown for 40 frames before fading.
    setText(textId, position, 40, false);
  }

  public static void showTimedText(int textId, int duration) {
    setText(textId, 4, duration, true);
    // Text that waits for a key pauses the current timeline until clearText releases it.
    if ((duration <= 0 || duration > 10000)
        && currentAnim != null) {
      currentAnim.paused = true;
    }

  }

  private static void setText(int textId, int position, int duration, boolean bubble) {
    if (textId < 0) {
      clearText();
    } else {
      // The state array is created once and reused, so old slots such as the box origin carry over
      // between texts.
      if (textState == null || textState != null && textState.length < 12) {
        textState = null;
        textState = new int[12];
      }

      textState[0] = textId;
      textState[1] = getString(textId).length();
      textState[2] = 0;
      textState[4] = 100;
      textState[5] = bubble ? 1 : 0;
      // Durations from 1 to 10000 frames count down after typing; anything else shows the text at
      // once and waits for a key.
      if (duration > 0 && duration <= 10000) {
        textState[3] = duration;
      } else {
        // no valid duration: shown in full until dismissed
        textState[9] = 1;
        textState[3] = 10000;
        textState[2] = textState[1];
        if (hintFont == null) {
          hintFont = new MediaEngine(sprites[7], 0, 0);
          hintFont.startTrack(11, -1);
        }

        // Wait-for-key text always uses the bottom preset, whatever position was passed.
        position = 5;
      }

      levelTitle = getString(textId);
      // Each preset sets x, y and anchor flags; position 5, for example, anchors at 120, 270 with
      // flags 33.
      switch (position) {
        case 1:
          textState[6] = 10;
          textState[7] = 190;
          textState[8] = 20;
          break;
        case 2:
          textState[6] = 230;
          textState[7] = 70;
          textState[8] = 24;
          break;
        case 3:
          textState[6] = 230;
          textState[7] = 190;
          textState[8] = 24;
          break;
        case 4:
          textState[6] = 120;
          textState[7] = 120;
          textState[8] = 3;
          break;
        case 5:
          textState[6] = 120;
          textState[7] = 270;
          textState[8] = 33;
          break;
        default:
          textState[6] = 10;
          textState[7] = 70;
          textState[8] = 20;
      }

    }
  }

  private static void drawText(Graphics graphics) {
    if (levelTitle != null) {
      // One character is revealed per frame, so a 30-character text takes 30 frames to type.
      ++textState[2];
      sprites[4].prepareText(levelTitle);
      String shown;
      if (textState[2] < textState[1]) {
        // still typing: the revealed part followed by a random letter
        shown = new StringBuffer()
            .append(levelTitle.substring(0, textState[2])).append((char) (65 + randomInt(0, 25))).toString();
      } else {
        shown = levelTitle;
        --textState[3];
        boolean fading = false;
        // Fading starts when the countdown ends, or, for wait-for-key text, when either flag set
        // reports the keys in 16416.
        if (textState[3] <= 0
            || textState[9] == 1
            && (checkFlags(1,
                16416) || checkFlags(0,
                    16416))) {
          fading = true;
          textState[3] = 0;
          hintFont = null;
        }

        if (fading) {
          if (textState[5] == 1) {
            // Bubbles fade by 12 percent a frame and plain text by 3, so plain text clears after
            // 33 fading frames.
            textState[4] -= 12;
          } else {
            textState[4] -= 3;
          }

          if (textState[4] - 3 <= 0) {
            clearText();
            return;
          }

          // Opacity percent maps to 0..255: 50 percent gives 127.
          sprites[4].setAlpha(0, textState[4] * 255 / 100);
        }
      }

      if (textState[5] == 1) {
        textWidths = sprites[5].wrapText(
            levelTitle, 220, 0);
        int boxX = textState[6] - 3;
        int boxY = textState[7] - 3;
        int anchor;
        // move the bubble for right/centre and bottom/centre anchors
        if (((anchor = textState[8]) & 43) != 0) {
          if ((anchor & 8) != 0) {
            boxX -= Song.textBlockWidth;
          } else if ((anchor & 1) != 0) {
            boxX -= Song.textBlockWidth >> 1;
          }

          if ((anchor & 32) != 0) {
            boxY -= Song.textLineHeight * textWidths[0];
          } else if ((anchor & 2) != 0) {
            boxY -= Song.textLineHeight * textWidths[0] >> 1;
          }
        }

        // The bubble's backdrop alpha scales with opacity: 112 at full, 56 at half.
        setAlphaColor(112 * textState[4] / 100 << 24);
        fillAlphaRect(graphics, boxX, boxY, Song.textBlockWidth + 6, 6
            + Song.textLineHeight * textWidths[0] + textWidths[0]);
        // The box origin is kept for drawProgressBar, which places its panel 40 pixels above it.
        textState[10] = boxX;
        textState[11] = boxY;
        if (textState[9] == 1 && hintFont != null) {
          hintFont.setPosition(224, boxY);
          hintFont.render();
          hintFont.advance(frameTime);
        }
      }

      sprites[4].setColorIndex(0);
      // Text whose block reaches 220 pixels is wrapped and drawn whole, so the typing effect only
      // shows on narrower text.
      if (Song.textBlockWidth >= 220) {
        textWidths = sprites[4].wrapText(levelTitle, 220, 0);
        sprites[4]
            .drawWrappedText(graphics, levelTitle, textWidths, textState[6],
                textState[7], 0, 999, textState[8]);
      } else {
        sprites[4]
            .drawString(graphics, shown, textState[6],
                textState[7], textState[8]);
      }

      // Opacity is restored so other text drawn with this font is not faded.
      sprites[4].setAlpha(0, 255);
    }
  }

  private static void clearText() {
    levelTitle = null;
    hintFont = null;
    sprites[4].setAlpha(0, 255);
    if (textState != null) {
      textState[4] = 100;
      textState[3] = 0;
      textState[9] = 0;
      // Releases the timeline paused by showTimedText.
      if (currentAnim != null) {
        currentAnim.paused = false;
      }

    }
  }

  private static void clearBuffer() {
    for (int i = 0; i < counters.length; ++i) {
      counters[i] = 0;
    }

  }

  private static void loadLevelTiles() {
    for (int layer = 0; layer < levelSize.length; ++layer) {
      // Each saved entry packs two values, a high part above bit 10 and the low 10 bits: 2053
      // restores as 2 and 5. Entries of -1 or with no owner are skipped.
      for (int i = 0; i < Song.savedTiles[layer].length; ++i) {
        Song owner = Song.savedTileOwners[layer][i];
        short tile = Song.savedTiles[layer][i];
        if (owner != null && tile != -1) {
          owner.restoreTile(tile >> 10,
              tile & 1023);
        }
      }
    }

    // Layers are reset and resized only after all tiles are restored.
    for (int layer = 0; layer < levelSize.length; ++layer) {
      Song.resetLayer(layer);
      Song.setLayerSize(layer, levelSize[layer]);
    }

  }

  private static boolean isSoundLoaded(int channel) {
    try {
      // A channel that throws is reported as not playing, so callers treat it as free.
      return MediaEngine.isChannelPlaying(channel);
    } catch (Exception e) {
      return false;
    }
  }

  public static void queueSound(int soundId, int loops) {
    startSound(soundId, loops);
  }

  public static void playShortSound(int soundId) {
    startSound(soundId, 1);
  }

  public static void stopSound(int soundId) {
    for (int channel = 0; channel < 3; ++channel) {
      // Stops only the first channel found playing this sound.
      if (soundId == MediaEngine.getChannelSound(channel)
          && isSoundLoaded(channel)) {
        stopSoundChannel(channel);
        break;
      }
    }

  }

  private static void stopAllSounds() {
    for (int channel = 0; channel < 3; ++channel) {
      stopSoundChannel(channel);
    }

  }

  private static void stopMainSound() {
    stopSoundChannel(0);
  }

  private static void stopExtraSounds() {
    for (int i = 0; i < 2; ++i) {
      stopSoundChannel(i + 1);
    }

  }

  private static boolean isLongSound(int soundId) {
    return soundId == 18 || soundId == 25;
  }

  private static boolean isShortSound(int soundId) {
    return soundId == 22 || soundId == 33;
  }

  static void startSound(int soundId, int loops) {
    // Ids outside 0..36 are ignored; ids below 9 other than 7 need hasSound, ids from 9 and id 7
    // need musicEnabled, and id 7 also needs hasSound off.
    if (soundId >= 0 && soundId < 37) {
      if (!hasSound && soundId < 9 && soundId != 7) {
        return;
      }

      if (!musicEnabled && (soundId >= 9 || soundId == 7)) {
        return;
      }

      if (hasSound && soundId == 7) {
        return;
      }

      int channel;
      // Ids from 9 go to channels 1 and 2; lower ids share channel 0.
      if (soundId < 0 || soundId >= 9) {
        // channels 1 and 2: take the first free one
        channel = -1;
        for (int i = 0; i < 2; ++i) {
          int candidate = i + 1;
          if (!isSoundLoaded(candidate)) {
            channel = candidate;
            break;
          }

          // When a busy channel is already playing this sound, the request is dropped instead of
          // trying the other channel.
          if (soundId == MediaEngine.getChannelSound(candidate)) {
            new StringBuffer()
                .append("same sound maybe playing now... + sound ID ")
                .append(soundId);
            channel = -1;
            break;
          }
        }
      } else if (isSoundLoaded(0)) {
        // channel 0: replace the playing sound only if the new one has a lower priority value
        int playing = MediaEngine.getChannelSound(0);
        if (soundId == playing) {
          new StringBuffer().append("same sound is playing now... + sound ID ")
              .append(soundId);
          channel = -1;
        } else {
          // A lower priority value wins: a new sound at 2 replaces one at 5, while an equal value
          // keeps the playing sound.
          channel = saveBuffer2[soundId] >= saveBuffer2[playing] ? -1 : 0;
        }
      } else {
        channel = 0;
      }

      if (channel != -1
          && (!isLongSound(soundId) || debugCount <= 0)
          && (!isShortSound(soundId) || debugIndex <= 0)) {
        if (isLongSound(soundId)) {
          debugCount = 20;
        } else if (isShortSound(soundId)) {
          debugIndex = 5;
        }

        try {
          MediaEngine.playSound(channel, soundId,
              loops, 100,
              saveBuffer2[soundId]);
        } catch (Exception e) {
          try {
            // On a playback failure the sound is reloaded from that resource path and the error
            // handler runs; any further exception is discarded.
            MediaEngine.loadSound("/23", soundId);
            MathUtil.handleSoundError();
          } catch (Exception ignored) {
          }
        }
      }

    }
  }

  private static void stopSoundChannel(int channel) {
    // Sound 6 fades out over 50 except in levels 2, 4, 5 and 7; every other sound stops at once.
    if (MediaEngine.getChannelSound(channel) == 6 && currentLevel != 2
        && currentLevel != 4 && currentLevel != 5
        && currentLevel != 7) {
      MediaEngine.fadeOut(channel, 50);
    } else {
      MediaEngine.stopChannel(channel);
    }
  }

  private static void drawProgressBar() {
    if (hudVisible) {
      // The panel sits 40 pixels above the overlay box when one has been set up, otherwise at y
      // 120.
      int centerY = 120;
      if (textState != null) {
        centerY = textState[11] - 40;
      }

      sprites[4].setColorIndex(0);
      String label = getString(56);
      sprites[4].prepareText(label);
      int iconWidth = animFrames2[8].getFrameWidth(15);
      // The panel is the label width plus the icon width, with 6 pixels padding per side and twice
      // the line height tall.
      int boxWidth = Song.getTextWidth() + iconWidth;
      int boxHeight = Song.getLineHeight() << 1;
      setAlphaColor(-1610612736);
      fillAlphaRect(screenGraphics, 120 - boxWidth / 2 - 6, centerY - boxHeight / 2,
          boxWidth + 12, boxHeight);
      animFrames2[8].drawFrame(screenGraphics, 15,
          120 - boxWidth / 2 + animFrames2[8].getFrameWidth(15) / 2,
          centerY, 6);
      sprites[4].drawString(screenGraphics, label, 120 - boxWidth / 2 + iconWidth, centerY, 6);
    }
  }

}
