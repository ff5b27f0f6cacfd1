/*
 * Hint text box of screen 26 (Game.updateHint; main-menu item 44): shows one text, wrapped to the
 * screen, scrolled a line at a time with up and down, and closed with select or back.
 * Key codes as Game passes them: back 26, left 23, right 24, up 21, down 32, select 25.
 */
import javax.microedition.lcdui.Graphics;

final class HintBox {
    private static String text;
    private static short[] lines;
    private static int firstLine;

    static void show(String message, int line) {
        text = message;
        lines = Game.sprites[5].wrapText(message, 220, 0);
        firstLine = line;
    }

    /** True when the box is closed. */
    static boolean handleKey(int key) {
        if (key == 21 && firstLine > 0) {
            firstLine--;
        } else if (key == 32 && firstLine < lines[0] - 1) {
            firstLine++;
        }
        return key == 25 || key == 26;
    }

    static void draw(Graphics g) {
        MathUtil.setColor(0);
        MathUtil.fillRect(g, 0, 0, Config.screenWidth, Config.screenHeight);
        MathUtil.setColor(0xFFFFFFFF);
        Game.sprites[5].setFontSet(0);
        Game.sprites[5].drawWrappedText(g, text, lines, Config.screenWidth / 2, 10, firstLine, -1,
                Graphics.TOP | Graphics.HCENTER);
    }
}
