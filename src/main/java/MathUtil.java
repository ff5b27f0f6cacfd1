/*
 * Base class of the main canvas (Game): the frame loop, key latching, drawing helpers on a static
 * target, resource packs and string tables, record store, little-endian buffers and the integer math
 * the game uses (angles 0..255 per turn, sin/cos scaled to 256, 24.8 fixed point positions).
 * All state is static: there is one canvas.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class MathUtil extends Canvas implements Runnable
{
    // ---------------------------------------------------------------- lifecycle and frame loop

    static MIDlet midlet;
    private static Display display;
    private static MathUtil canvas;
    private static Thread loopThread;
    private static boolean running;

    /** True while the application is paused or hidden; no sound is started meanwhile. */
    static boolean suspended;
    /** Set when the canvas is shown again; cleared once the next frame has been painted. */
    static boolean fullRepaint;

    /** Milliseconds since the previous frame. */
    static int frameTime;
    static int frameCounter;
    private static long lastFrameStart;

    public MathUtil(Object midlet, Object display)
    {
        MathUtil.midlet = (MIDlet) midlet;
        MathUtil.display = (Display) display;
        canvas = this;
    }

    /** Logic step, run once per frame after the keys are latched. */
    public abstract void update();

    /** Paint step, run from paint(Graphics) with `graphics` set. */
    abstract void render();

    /** Called once after construction: full screen and back buffer; resume() then shows it and starts the loop. */
    void initialize()
    {
        setFullScreenMode(true);
        bufferImage = Image.createImage(getScreenWidth(), getScreenHeight());
        bufferGraphics = bufferImage.getGraphics();
        // The static target is the back buffer until the first paint, so an update that draws
        // before it (a state's entry) has a target.
        graphics = bufferGraphics;
        // Always through the back buffer: the prompt dialog and HintBox draw on bufferGraphics, and
        // the pause, loading and blur screens read the last frame back from bufferImage.
        bufferedPaint = true;
    }

    /** Called on every start of the MIDlet: shows the canvas and (re)starts the loop. */
    void resume()
    {
        suspended = false;
        // Started again after pauseApp, the canvas is current already: it is shown again by
        // showNotify (MicroEmulator's setCurrent of the current canvas queues a hideNotify after it).
        if (display.getCurrent() == this)
            showNotify();
        else
            display.setCurrent(this);
        resyncClock();
        if (loopThread == null)
        {
            running = true;
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    /** pauseApp: stops the loop and the sounds. */
    static void pause()
    {
        suspended = true;
        stopAllAudio();
        stopLoop();
    }

    /** destroyApp: stops the loop and ends the MIDlet (the pause menu's exit calls destroyApp). */
    static void shutdown()
    {
        stopAllAudio();
        stopLoop();
        midlet.notifyDestroyed();
    }

    /** Menu "exit": ends the MIDlet. */
    static void quit()
    {
        shutdown();
    }

    private static void stopLoop()
    {
        running = false;
        loopThread = null;
    }

    /** One-time set-up of the base at boot: clock, keys and random generator start afresh. */
    static void initSystem()
    {
        random = new Random(System.currentTimeMillis());
        clearKeys();
        resyncClock();
    }

    /** In-game pause: every sound channel stops. */
    static void stopAllAudio()
    {
        MediaEngine.tick();
    }

    static void freeMemory()
    {
        System.gc();
    }

    public void run()
    {
        Thread self = Thread.currentThread();
        while (running && loopThread == self)
        {
            long start = System.currentTimeMillis();
            if (!suspended)
            {
                frameTime = (int) (start - lastFrameStart);
                if (frameTime < 0)
                    frameTime = 0;
                if (frameTime > Features.maxFrameMillis)
                    frameTime = Features.maxFrameMillis;
                lastFrameStart = start;
                frameCounter++;
                latchKeys();
                boolean shownAgain = fullRepaint;
                update();
                repaint();
                serviceRepaints();
                if (shownAgain)
                    fullRepaint = false;
            }
            long sleep = 1000 / Config.fpsLimit - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(sleep > 1 ? sleep : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /** Restarts the frame clock so that the next frameTime is a normal one. */
    static void resyncClock()
    {
        lastFrameStart = System.currentTimeMillis();
    }

    /** value * percent / 100. */
    static int scale(int value, int percent)
    {
        return value * percent / 100;
    }

    protected final void paint(Graphics g)
    {
        graphics = bufferedPaint ? bufferGraphics : g;
        render();
        if (bufferedPaint)
            g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void hideNotify()
    {
        suspended = true;
        stopAllAudio();
        clearKeys();
    }

    public void showNotify()
    {
        suspended = false;
        clearKeys();
        resyncClock();
        fullRepaint = true;
    }

    // ---------------------------------------------------------------- graphics targets

    /** Current drawing target of the 4-argument primitives. */
    static Graphics graphics;
    /** Graphics of the full-screen back buffer. */
    static Graphics bufferGraphics;
    private static Image bufferImage;
    private static boolean bufferedPaint;

    static Graphics getGraphics()
    {
        return graphics;
    }

    static Graphics getBufferGraphics()
    {
        return bufferGraphics;
    }

    static Image getBufferImage()
    {
        return bufferImage;
    }

    /** True when paint draws through the back buffer. */
    static boolean useBufferGraphics()
    {
        return bufferedPaint;
    }

    static int getScreenWidth()
    {
        return Features.screenWidth;
    }

    static int getScreenHeight()
    {
        return Features.screenHeight;
    }

    /** Black back buffer, before a cached backdrop is drawn into it again. */
    static void clearScreen()
    {
        bufferGraphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
    }

    /** Level end: the sound data of the level is dropped. */
    static void clearSoundCache()
    {
        MediaEngine.tick();
        freeMemory();
    }

    // ---------------------------------------------------------------- colour, clip, primitives

    private static int alphaColor;
    private static int[] alphaRow;

    static void setColor(int rgb)
    {
        graphics.setColor(rgb & 0xFFFFFF);
    }

    /** ARGB colour of fillAlphaRect. */
    static void setAlphaColor(int argb)
    {
        alphaColor = argb;
    }

    static void fillAlphaRect(Graphics g, int x, int y, int w, int h)
    {
        fillArgb(g, alphaColor, x, y, w, h);
    }

    /** Translucent fill of the whole screen. */
    static void fillScreen(Graphics g, int argb)
    {
        fillArgb(g, argb, 0, 0, getScreenWidth(), getScreenHeight());
    }

    private static void fillArgb(Graphics g, int argb, int x, int y, int w, int h)
    {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0)
            return;
        if ((argb >>> 24) == 0xFF)
        {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        if (alphaRow == null || alphaRow.length < w)
            alphaRow = new int[w];
        for (int i = 0; i < w; i++)
            alphaRow[i] = argb;
        for (int j = 0; j < h; j++)
            drawRgb(g, alphaRow, 0, w, x, y + j, w, 1, true);
    }

    static void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    /** Vertical gradient from rgbFrom (top) to rgbTo (bottom) in `steps` bands. */
    static void fillGradient(int x, int y, int w, int h, int rgbFrom, int rgbTo, int steps)
    {
        for (int i = 0; i < steps; i++)
        {
            graphics.setColor(mixColor(rgbFrom, rgbTo, i, steps - 1));
            int top = y + h * i / steps;
            graphics.fillRect(x, top, w, y + h * (i + 1) / steps - top);
        }
    }

    private static int mixColor(int c1, int c2, int pos, int range)
    {
        if (range <= 0)
            return c1 & 0xFFFFFF;
        int r = ((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * pos / range;
        int gr = ((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * pos / range;
        int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * pos / range;
        return (r << 16) | (gr << 8) | b;
    }

    static void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    static void drawRect(Graphics g, int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH)
    {
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH)
    {
        graphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc)
    {
        g.fillArc(x, y, w, h, start, arc);
    }

    static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc)
    {
        g.drawArc(x, y, w, h, start, arc);
    }

    static void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Gradient whose colour c1 starts at the side given by dir (LEFT, RIGHT, TOP, BOTTOM). */
    static void fillGradientRect(Graphics g, int x, int y, int w, int h, int c1, int c2, int dir)
    {
        boolean horizontal = dir == Graphics.LEFT || dir == Graphics.RIGHT;
        int n = horizontal ? w : h;
        for (int i = 0; i < n; i++)
        {
            int pos = (dir == Graphics.LEFT || dir == Graphics.TOP) ? i : n - 1 - i;
            g.setColor(mixColor(c1, c2, pos, n - 1));
            if (horizontal)
                g.drawLine(x + i, y, x + i, y + h - 1);
            else
                g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /** Text in the system font (debug bands). */
    static void drawString(String s, int x, int y, int anchor)
    {
        graphics.drawString(s, x, y, anchor);
    }

    static void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    static void clipRect(Graphics g, int x, int y, int w, int h)
    {
        g.clipRect(x, y, w, h);
    }

    static int getClipX()
    {
        return graphics.getClipX();
    }

    static int getClipY()
    {
        return graphics.getClipY();
    }

    static int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    static int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    static int getClipX(Graphics g)
    {
        return g.getClipX();
    }

    static int getClipY(Graphics g)
    {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g)
    {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g)
    {
        return g.getClipHeight();
    }

    /** True when g can report a clip to test against (drawing without a target measures). */
    static boolean hasClip(Graphics g)
    {
        return g != null;
    }

    static void drawImage(Image img, int x, int y, int anchor)
    {
        drawImage(graphics, img, x, y, anchor);
    }

    /** Missing art (a null image) draws nothing. */
    static void drawImage(Graphics g, Image img, int x, int y, int anchor)
    {
        if (img != null)
            g.drawImage(img, x, y, anchor);
    }

    /**
     * drawRGB cut to the clip and to the surface's top-left edge: the emulator's drawRGB writes
     * the pixels without clipping and throws for any pixel off the surface.
     */
    static void drawRgb(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha)
    {
        int left = Math.max(x, Math.max(g.getClipX(), -g.getTranslateX()));
        int top = Math.max(y, Math.max(g.getClipY(), -g.getTranslateY()));
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if (right > left && bottom > top)
            g.drawRGB(rgb, off + (top - y) * scan + left - x, scan, left, top, right - left, bottom - top, alpha);
    }

    /** drawRgb with a sprite transform (bit 0 flip x, bit 1 flip y, bit 2 rotate 90). */
    static void drawRgb(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha,
            int transform)
    {
        if ((transform & 7) == 0)
        {
            drawRgb(g, rgb, off, scan, x, y, w, h, alpha);
            return;
        }
        int[] pixels = rgb;
        if (off != 0 || scan != w)
        {
            pixels = new int[w * h];
            for (int j = 0; j < h; j++)
                System.arraycopy(rgb, off + j * scan, pixels, j * w, w);
        }
        g.drawRegion(Image.createRGBImage(pixels, w, h, alpha), 0, 0, w, h, SPRITE_TRANSFORMS[transform & 7], x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /** lcdui.game.Sprite transform for each sprite transform (flip x, flip y, rotate 90 bits). */
    private static final int[] SPRITE_TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270 };

    static void getRGB(Image img, int[] rgb, int off, int scan, int x, int y, int w, int h)
    {
        img.getRGB(rgb, off, scan, x, y, w, h);
    }

    static Image createRgbImage(int[] rgb, int w, int h, boolean alpha)
    {
        return Image.createRGBImage(rgb, w, h, alpha);
    }

    static Image createImage(int w, int h)
    {
        return Image.createImage(w, h);
    }

    /** The colour the display shows for rgb (what getRGB reads back after drawing it). */
    static int toDisplayColor(int rgb)
    {
        Image probe = Image.createImage(1, 1);
        Graphics g = probe.getGraphics();
        g.setColor(rgb & 0xFFFFFF);
        g.fillRect(0, 0, 1, 1);
        int[] out = new int[1];
        probe.getRGB(out, 0, 1, 0, 0, 1, 1);
        return out[0] & 0xFFFFFF;
    }

    // ---------------------------------------------------------------- effect layers
    // Numbered drawing modes: 0 screen transition, 4 full-screen fade layer, 12 alpha, 13 scaling.
    // Layer 0 is a black veil over the effect rectangle whose opacity runs from the range start
    // to its end (percent), one step per advanceTimers call.

    private static int effects;
    private static int effectScale = 100;
    private static int[][] effectParams = new int[16][4];
    private static int effectX, effectY, effectW, effectH;
    private static int rangeValue, rangeEnd, rangeStep;

    static void beginEffect(int id)
    {
        effects |= 1 << id;
    }

    static void endEffect(int id)
    {
        effects &= ~(1 << id);
    }

    static boolean isEffectOn(int id)
    {
        return (effects & (1 << id)) != 0;
    }

    static void setEffectRect(int x, int y, int w, int h)
    {
        effectX = x;
        effectY = y;
        effectW = w;
        effectH = h;
    }

    static void clearEffectRect()
    {
        setEffectRect(0, 0, getScreenWidth(), getScreenHeight());
    }

    /** Progress of the transition, from `from` to `to` percent by `step` per advanceTimers. */
    static void setLayerRange(int from, int to, int step)
    {
        rangeValue = from;
        rangeEnd = to;
        rangeStep = from <= to ? step : -step;
    }

    static void setEffectParam(int id, int idx, int value)
    {
        effectParams[id][idx] = value;
    }

    /** Scale percent of effect 13. */
    static void setEffectScale(int percent)
    {
        effectScale = percent;
    }

    static void advanceTimers(int dt)
    {
        if (!isFinished())
            rangeValue += rangeStep;
        if (rangeStep > 0 ? rangeValue > rangeEnd : rangeValue < rangeEnd)
            rangeValue = rangeEnd;
    }

    static void drawOverlay(Graphics g)
    {
        if (isEffectOn(0))
            fillArgb(g, (255 * rangeValue / 100) << 24, effectX, effectY, effectW, effectH);
    }

    /** True when the transition range has reached its end. */
    static boolean isFinished()
    {
        return rangeValue == rangeEnd;
    }

    static int getScaleX()
    {
        return effectScale;
    }

    static int getScaleY()
    {
        return effectScale;
    }

    static int getScalePercent()
    {
        return effectScale;
    }

    // Pixel post-processing of sprite frames while effect 12 (alpha, parameter 1) or 13 (scale,
    // alpha in parameter 2) is on; only when the device draws ARGB arrays (pixelTransformEnabled).
    static boolean pixelTransformEnabled;
    static int transformedWidth, transformedHeight;
    static boolean transformedAlpha;
    static int drawWidth, drawHeight;

    /** The active pixel effect (12 or 13), 0 for none. */
    static int getPixelTransform()
    {
        return isEffectOn(13) ? 13 : isEffectOn(12) ? 12 : 0;
    }

    /** Applies the sprite transform and the active pixel effect to a w x h ARGB array. */
    static int[] transformRgb(Graphics g, int[] rgb, int x, int y, int w, int h, int transform, boolean alpha,
            boolean translucent, boolean keepSize)
    {
        boolean rotate = (transform & 4) != 0;
        int tw = rotate ? h : w;
        int th = rotate ? w : h;
        int percent = keepSize || !isEffectOn(13) ? 100 : effectScale;
        int ow = tw * percent / 100;
        int oh = th * percent / 100;
        if (ow <= 0 || oh <= 0)
            return null;
        int opacity = isEffectOn(13) ? effectParams[13][2] : isEffectOn(12) ? effectParams[12][1] : 255;
        int[] out = new int[ow * oh];
        for (int j = 0; j < oh; j++)
        {
            for (int i = 0; i < ow; i++)
            {
                int tx = i * tw / ow;
                int ty = j * th / oh;
                int sx = rotate ? ty : tx;
                int sy = rotate ? tw - 1 - tx : ty;
                if ((transform & 1) != 0)
                    sx = w - 1 - sx;
                if ((transform & 2) != 0)
                    sy = h - 1 - sy;
                int c = rgb[sy * w + sx];
                if (opacity < 255)
                    c = (((c >>> 24) * opacity / 255) << 24) | (c & 0xFFFFFF);
                out[j * ow + i] = c;
            }
        }
        transformedWidth = drawWidth = ow;
        transformedHeight = drawHeight = oh;
        transformedAlpha = alpha || translucent || opacity < 255;
        return out;
    }

    static int[] transformRgbAt(Graphics g, int[] rgb, int x, int y, int w, int h, int transform, boolean alpha,
            boolean translucent)
    {
        return transformRgb(g, rgb, x, y, w, h, transform, alpha, translucent, false);
    }

    static int[] transformImageAt(Graphics g, Image img, int x, int y, int w, int h, int transform,
            boolean alpha, boolean translucent)
    {
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return transformRgb(g, rgb, x, y, img.getWidth(), img.getHeight(), transform, alpha, translucent, false);
    }

    // ---------------------------------------------------------------- keys
    // Key index: 1 up, 2 down, 3 left, 4 right, 5 fire, 6..15 digits 0..9, 16 star, 17 pound,
    // 18 left soft, 19 right soft (0 = none). keyStates per index: 1 hit this frame, 2 held,
    // -1 released this frame, 0 up. Events are latched at the start of each frame.

    static int[] keyStates = new int[25];
    private static boolean[] keyDown = new boolean[25];
    private static boolean[] keyHitLatch = new boolean[25];

    private int keyIndex(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 6 + keyCode - KEY_NUM0;
        if (keyCode == KEY_STAR)
            return 16;
        if (keyCode == KEY_POUND)
            return 17;
        if (keyCode == Features.keyUp)
            return 1;
        if (keyCode == Features.keyDown)
            return 2;
        if (keyCode == Features.keyLeft)
            return 3;
        if (keyCode == Features.keyRight)
            return 4;
        if (keyCode == Features.keyFire)
            return 5;
        if (keyCode == Features.keyLeftSoft)
            return 18;
        if (keyCode == Features.keyRightSoft)
            return 19;
        int action;
        try
        {
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            return 0;
        }
        switch (action)
        {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 3;
        case RIGHT:
            return 4;
        case FIRE:
            return 5;
        default:
            return 0;
        }
    }

    protected void keyPressed(int keyCode)
    {
        int k = keyIndex(keyCode);
        if (k > 0)
        {
            keyDown[k] = true;
            keyHitLatch[k] = true;
        }
    }

    protected void keyReleased(int keyCode)
    {
        keyDown[keyIndex(keyCode)] = false;
    }

    private static void latchKeys()
    {
        for (int k = 0; k < keyStates.length; k++)
        {
            if (keyHitLatch[k])
            {
                keyHitLatch[k] = false;
                keyStates[k] = 1;
            }
            else if (keyStates[k] > 0)
            {
                keyStates[k] = keyDown[k] ? 2 : -1;
            }
            else
            {
                keyStates[k] = 0;
            }
        }
    }

    static boolean isKeyDown(int keyIndex)
    {
        return keyStates[keyIndex] > 0;
    }

    static boolean isKeyHit(int keyIndex)
    {
        return keyStates[keyIndex] == 1;
    }

    static boolean isKeyReleased(int keyIndex)
    {
        return keyStates[keyIndex] == -1;
    }

    static void clearKey(int keyIndex)
    {
        keyStates[keyIndex] = 0;
        keyHitLatch[keyIndex] = false;
    }

    static void clearKeys()
    {
        for (int k = 0; k < keyStates.length; k++)
        {
            keyStates[k] = 0;
            keyDown[k] = false;
            keyHitLatch[k] = false;
        }
    }

    /** Index of a key hit this frame, or -1. */
    static int getHeldKey()
    {
        for (int k = 1; k < keyStates.length; k++)
            if (keyStates[k] == 1)
                return k;
        return -1;
    }

    // ---------------------------------------------------------------- resource packs
    // A pack is the class path resource "/N". Container (little endian):
    //   u16 entryCount
    //   entryCount x { u8 type; u32 offset; u32 length }   offset from the start of the file
    //   data
    // type: 0 raw bytes | 1 byte[] object | 2 short[] object (LE) | 3 int[] object (LE)
    //       16 WAV | 17 MIDI | 18 AMR (getContentType gives the MIME type)
    // One pack is open at a time and stays open across frames; opening the open pack again is free.
    // A string table entry (no header; skipHeader skips nothing): s32 count, count x s32 cumulative
    // end offsets, then the text bytes in `encoding`.

    static int lastEntryType;
    private static String openPath;
    private static byte[] packData;
    private static int[] entryTypes, entryOffsets, entryLengths;

    static void openArchive(String path)
    {
        if (path.equals(openPath))
            return;
        closeArchive();
        try
        {
            InputStream in = MathUtil.class.getResourceAsStream(path);
            if (in == null)
                throw new IOException(path);
            byte[] buf = new byte[4096];
            int len = 0;
            for (int n; (n = in.read(buf, len, buf.length - len)) > 0;)
            {
                len += n;
                if (len == buf.length)
                {
                    byte[] grown = new byte[len * 2];
                    System.arraycopy(buf, 0, grown, 0, len);
                    buf = grown;
                }
            }
            in.close();
            int count = readShort(buf, 0) & 0xFFFF;
            entryTypes = new int[count];
            entryOffsets = new int[count];
            entryLengths = new int[count];
            for (int i = 0; i < count; i++)
            {
                entryTypes[i] = buf[2 + i * 9] & 0xFF;
                entryOffsets[i] = readInt(buf, 3 + i * 9);
                entryLengths[i] = readInt(buf, 7 + i * 9);
            }
            packData = buf;
            openPath = path;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    static void closeArchive()
    {
        openPath = null;
        packData = null;
        entryTypes = entryOffsets = entryLengths = null;
    }

    /** A fresh copy of entry `entry` of the open pack; sets lastEntryType. */
    static byte[] readBytes(int entry)
    {
        loadEntry(entry);
        byte[] out = new byte[entryLengths[entry]];
        System.arraycopy(packData, entryOffsets[entry], out, 0, out.length);
        return out;
    }

    /** Selects entry `entry` of the open pack: lastEntryType takes its type. */
    static void loadEntry(int entry)
    {
        lastEntryType = entryTypes[entry];
    }

    /** byte[], short[] or int[] after the entry type. */
    static Object readObject(int entry)
    {
        byte[] b = readBytes(entry);
        switch (lastEntryType)
        {
        case 2:
        {
            short[] s = new short[b.length / 2];
            for (int i = 0; i < s.length; i++)
                s[i] = readShort(b, i * 2);
            return s;
        }
        case 3:
        {
            int[] v = new int[b.length / 4];
            for (int i = 0; i < v.length; i++)
                v[i] = readInt(b, i * 4);
            return v;
        }
        default:
            return b;
        }
    }

    static String getContentType(int type)
    {
        switch (type)
        {
        case 16:
            return "audio/x-wav";
        case 17:
            return "audio/midi";
        case 18:
            return "audio/amr";
        default:
            return null;
        }
    }

    // ---------------------------------------------------------------- string tables

    static String encoding = "UTF-8";
    private static String[] strings;
    private static String textPack;

    static void setEncoding(String enc)
    {
        encoding = enc;
    }

    /** Boot: the string tables of entries first .. first+count-1 of `path` become the base table. */
    static void loadResource(String path, int first, int count)
    {
        openArchive(path);
        String[] table = new String[0];
        for (int e = first; e < first + count; e++)
        {
            String[] part = readStringTable(readBytes(e));
            String[] joined = new String[table.length + part.length];
            System.arraycopy(table, 0, joined, 0, table.length);
            System.arraycopy(part, 0, joined, table.length, part.length);
            table = joined;
        }
        closeArchive();
        strings = table;
        textPack = path;
    }

    /** Opens `path` and makes its string table `entry` the base table. */
    static void openArchivePart(String path, int entry)
    {
        openArchive(path);
        strings = readStringTable(readBytes(entry));
        textPack = path;
    }

    /** Name (without "/") of text pack i; the base table came from text pack 0. */
    static String getResourceDir(int i)
    {
        return textPack.substring(1);
    }

    private static String[] readStringTable(byte[] data)
    {
        try
        {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            skipHeader(in);
            int count = readInt(in);
            int[] ends = new int[count];
            for (int k = 0; k < count; k++)
                ends[k] = readInt(in);
            byte[] text = new byte[count > 0 ? ends[count - 1] : 0];
            readFully(in, text, 0, text.length);
            String[] table = new String[count];
            for (int k = 0; k < count; k++)
            {
                int start = k == 0 ? 0 : ends[k - 1];
                table[k] = encoding.equals("UTF-8") ? decodeUtf8(text, start, ends[k] - start)
                        : new String(text, start, ends[k] - start, encoding);
            }
            return table;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    static String getString(int id)
    {
        return strings[id];
    }

    /** s with its "%s" replaced by param. */
    static String formatString(String s, String param)
    {
        int at = s.indexOf("%s");
        return at < 0 ? s : s.substring(0, at) + param + s.substring(at + 2);
    }

    // ---------------------------------------------------------------- streams, buffers, text

    /** String table entries carry no header. */
    static void skipHeader(InputStream in)
    {
    }

    static int readInt(InputStream in) throws IOException
    {
        int v = 0;
        for (int i = 0; i < 4; i++)
        {
            int b = in.read();
            if (b < 0)
                throw new IOException("end of data");
            v |= b << (8 * i);
        }
        return v;
    }

    static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException
    {
        while (len > 0)
        {
            int n = in.read(buf, off, len);
            if (n < 0)
                throw new IOException("end of data");
            off += n;
            len -= n;
        }
    }

    static String decodeUtf8(byte[] b, int off, int len)
    {
        StringBuffer sb = new StringBuffer(len);
        int end = off + len;
        while (off < end)
        {
            int c = b[off++] & 0xFF;
            if (c >= 0xE0 && off + 1 < end)
            {
                c = ((c & 0x0F) << 12) | ((b[off] & 0x3F) << 6) | (b[off + 1] & 0x3F);
                off += 2;
            }
            else if (c >= 0xC0 && off < end)
            {
                c = ((c & 0x1F) << 6) | (b[off++] & 0x3F);
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    static byte readByte(byte[] buf, int off)
    {
        return buf[off];
    }

    static short readShort(byte[] buf, int off)
    {
        return (short) ((buf[off] & 0xFF) | (buf[off + 1] << 8));
    }

    static int readInt(byte[] buf, int off)
    {
        return (buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8) | ((buf[off + 2] & 0xFF) << 16) | (buf[off + 3] << 24);
    }

    static void writeByte(byte[] buf, int off, byte v)
    {
        buf[off] = v;
    }

    static void writeShort(byte[] buf, int off, short v)
    {
        buf[off] = (byte) v;
        buf[off + 1] = (byte) (v >> 8);
    }

    static void writeInt(byte[] buf, int off, int v)
    {
        buf[off] = (byte) v;
        buf[off + 1] = (byte) (v >> 8);
        buf[off + 2] = (byte) (v >> 16);
        buf[off + 3] = (byte) (v >> 24);
    }

    // ---------------------------------------------------------------- records

    /** The whole store `name` as one record. */
    static void saveRecord(String name, byte[] data)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /** The record of store `name`, null when there is none. */
    static byte[] loadRecord(String name)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // ---------------------------------------------------------------- math
    // Angles: 256 units per turn, x along cos, y along sin. sin/cos scaled to 256.
    // Positions: 24.8 fixed point.

    static final int MAX_ANGLE = 255;
    static final int BEZIER_SCALE = 256;
    static int resultX, resultY;

    /** sin of 0..64 (a quarter turn), scaled to 256. */
    private static final short[] SIN_TABLE = { 0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104,
            109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206,
            209, 213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254,
            255, 255, 256, 256, 256 };

    private static Random random = new Random();

    static int sin(int angle)
    {
        angle &= 255;
        if (angle < 64)
            return SIN_TABLE[angle];
        if (angle < 128)
            return SIN_TABLE[128 - angle];
        if (angle < 192)
            return -SIN_TABLE[angle - 128];
        return -SIN_TABLE[256 - angle];
    }

    static int cos(int angle)
    {
        return sin(angle + 64);
    }

    /** Direction of (dx, dy) in 0..255. */
    static int angle(int dx, int dy)
    {
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        // smallest a in 0..64 with sin(a) * |dx| >= cos(a) * |dy|
        int lo = 0, hi = 64;
        while (lo < hi)
        {
            int mid = (lo + hi) >> 1;
            if (SIN_TABLE[mid] * ax >= SIN_TABLE[64 - mid] * ay)
                hi = mid;
            else
                lo = mid + 1;
        }
        int a = lo;
        if (dx < 0)
            a = 128 - a;
        if (dy < 0)
            a = 256 - a;
        return a & 255;
    }

    /** 0..255 to degrees 0..359. */
    static int toDegrees(int angle)
    {
        return (angle & 255) * 360 >> 8;
    }

    static int normalizeAngle(int angle)
    {
        return angle & 255;
    }

    /** Degrees to 0..255. */
    static int fromDegrees(int deg)
    {
        return ((deg % 360 + 360) % 360 << 8) / 360;
    }

    static int toPixels(int fixed)
    {
        return fixed >> 8;
    }

    static int toFixed(int px)
    {
        return px << 8;
    }

    static int abs(int v)
    {
        return v < 0 ? -v : v;
    }

    static int min(int a, int b)
    {
        return a < b ? a : b;
    }

    static int max(int a, int b)
    {
        return a > b ? a : b;
    }

    /** lo .. hi - 1 (lo when hi <= lo). */
    static int random(int lo, int hi)
    {
        return hi <= lo ? lo : lo + random(hi - lo);
    }

    /** 0 .. n - 1. */
    static int random(int n)
    {
        return n <= 0 ? 0 : (random.nextInt() & 0x7FFFFFFF) % n;
    }

    static int nextInt()
    {
        return random.nextInt();
    }

    /** Non-zero when the segment (x1,y1)-(x2,y2) crosses the rectangle (rx, ry, rw, rh). */
    static int segmentHitsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh)
    {
        // Liang-Barsky: clip the parameter range [0, 1] of the segment by the four edges
        long dx = (long) x2 - x1, dy = (long) y2 - y1;
        long[] p = { -dx, dx, -dy, dy };
        long[] q = { (long) x1 - rx, (long) rx + rw - x1, (long) y1 - ry, (long) ry + rh - y1 };
        // t0 = n0 / d0, t1 = n1 / d1 kept as fractions
        long n0 = 0, d0 = 1, n1 = 1, d1 = 1;
        for (int i = 0; i < 4; i++)
        {
            if (p[i] == 0)
            {
                if (q[i] < 0)
                    return 0;
                continue;
            }
            long n = q[i], d = p[i];
            if (d < 0)
            {
                n = -n;
                d = -d;
            }
            if (p[i] < 0)
            {
                if (n * d0 > n0 * d)
                {
                    n0 = n;
                    d0 = d;
                }
            }
            else if (n * d1 < n1 * d)
            {
                n1 = n;
                d1 = d;
            }
        }
        return n0 * d1 <= n1 * d0 ? 1 : 0;
    }

    /** Quadratic curve point for t / BEZIER_SCALE into resultX, resultY. */
    static void bezier(int x0, int y0, int x1, int y1, int x2, int y2, int t)
    {
        int s = BEZIER_SCALE - t;
        resultX = (s * s * x0 + 2 * s * t * x1 + t * t * x2) / (BEZIER_SCALE * BEZIER_SCALE);
        resultY = (s * s * y0 + 2 * s * t * y1 + t * t * y2) / (BEZIER_SCALE * BEZIER_SCALE);
    }

    // ---------------------------------------------------------------- misc

    static void vibrate(int ms)
    {
        display.vibrate(ms);
    }

    /** After a failed sound start: the loop clock restarts so the reload does not count as a frame. */
    static void onSoundError()
    {
        resyncClock();
    }
}
