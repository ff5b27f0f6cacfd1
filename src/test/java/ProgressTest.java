/*
 * Checks the "MAHE" progress record across several starts of the MIDlet. Each start runs in a
 * child JVM through main and run, and all children share one temporary user.home with a
 * file-backed record store. A child reports the menu and Game state, then performs one action,
 * printing every value as a "P name=value" line that start collects into a map. A test's starts
 * must run in the order written, because each start reads the store that the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The progress record "MAHE" across starts of the MIDlet. Each start is a fresh JVM (main below) with a
 * file-backed record store under a private user.home, so no other test sees or leaves this store.
 */
public class ProgressTest
{
    /**
     * Created fresh for each test in setUp, passed to every child as user.home, and deleted in
     * tearDown.
     */
    private File home;

    @Before
    public void setUp() throws Exception
    {
        home = Files.createTempDirectory("progress").toFile();
    }

    @After
    public void tearDown() throws Exception
    {
        // Paths are sorted in reverse, so a file or subdirectory comes before its parent
        // directory. Each directory is then already empty when File::delete reaches it.
        Files.walk(home.toPath()).sorted((a, b) -> b.compareTo(a)).map(java.nio.file.Path::toFile).forEach(File::delete);
    }

    @Test
    public void progressSurvivesARestartAndErasingRemovesIt() throws Exception
    {
        // These five starts run on one store: the record saved by complete is read by continue,
        // select and erase, and menu sees what erase left.
        Map<String, String> first = start("complete"); // new game at difficulty 1, vibration on, level 0 done
        assertEquals("1", first.get("saved"));
        assertEquals("1", first.get("record0")); // the first start made a fresh valid record
        Map<String, String> second = start("continue");
        assertEquals("1", second.get("record3"));
        assertEquals("1", second.get("record6"));
        assertEquals("1", second.get("record8"));
        assertEquals("1", second.get("savedLevel"));
        assertEquals("2", second.get("currentWorld"));
        // Completing level 0 unlocks level 1, so the first two flags are true.
        assertEquals("[true, true, false, false, false, false, false, false, false, false]", second.get("levelUnlocked"));
        assertEquals("1", second.get("gameMode"));
        assertEquals("true", second.get("soundEnabled"));
        assertEquals("[1, 0, 0, 0, 0, 0, 0, 0, 0]", second.get("levelScore"));
        assertTrue(second.get("objectiveDone").startsWith("[1, 0, 0, 0,"));
        assertEquals("true", second.get("continueOffered"));
        assertEquals("1", second.get("continuedLevel"));
        Map<String, String> select = start("select");
        assertEquals("2", select.get("lockedPage")); // level 2 is locked: fire leaves the level select as it is
        assertEquals("1", select.get("startedLevel")); // level 1 is unlocked: fire starts it
        Map<String, String> third = start("erase");
        assertEquals("true", third.get("continueOffered"));
        assertEquals("0", third.get("erased3")); // difficulty
        assertEquals("0", third.get("erased6")); // continue level
        assertEquals("0", third.get("erased8")); // highest unlocked
        assertEquals("0", third.get("erased10")); // score of level 0
        Map<String, String> fourth = start("menu");
        assertEquals("false", fourth.get("continueOffered"));
        assertEquals("[true, false, false, false, false, false, false, false, false, false]", fourth.get("levelUnlocked"));
        assertEquals("0", fourth.get("gameMode"));
    }

    @Test
    public void aDamagedRecordIsRebuilt() throws Exception
    {
        // The damage start only writes a 20-byte record. The following menu start must detect it
        // on loading and replace it with a default one.
        start("damage");
        Map<String, String> next = start("menu");
        assertEquals("false", next.get("continueOffered"));
        assertEquals("0", next.get("savedLevel"));
        assertEquals("1", next.get("currentWorld"));
        assertEquals("[true, false, false, false, false, false, false, false, false, false]", next.get("levelUnlocked"));
        assertEquals("74", next.get("recordLength")); // rebuilt and stored again
        assertEquals("1", next.get("record0"));
        assertEquals("0", next.get("record6"));
        assertEquals("0", next.get("record8"));
    }

    /** Runs one start of the MIDlet in a new JVM and returns the values it printed. */
    private Map<String, String> start(String action) throws Exception
    {
        // The surefire class path is used when present, otherwise the current class path, so the
        // child JVM loads the same classes as the test.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // -Dmicroemu.rms=file keeps the record store in files under the given user.home, so it
        // lasts from one child JVM to the next. Stderr is merged into the stream read below.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-Dmicroemu.rms=file", "-cp", cp, "ProgressTest", action).redirectErrorStream(true).start();
        Map<String, String> values = new HashMap<>();
        String error = "";
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // A "P " line is split at its first '=' into name and value. Of the other lines, only a
        // java.lang.AssertionError line is kept, and a later one replaces an earlier one.
        for (String line; (line = r.readLine()) != null;)
            if (line.startsWith("P "))
                values.put(line.substring(2, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            else if (line.startsWith("java.lang.AssertionError"))
                error = line;
        // Exit status 0 comes only from a run that ended without a throwable. On failure, the
        // message carries the assertion line and the values printed so far.
        assertEquals(action + " start ran to its end " + error + " " + values, 0, p.waitFor());
        return values;
    }

    // ---------------------------------------------------------------- one start (child JVM)

    public static void main(String[] args)
    {
        try
        {
            run(args[0]);
            // System.exit ends the child even if non-daemon threads are still running, and sets
            // the status that start checks.
            System.exit(0);
        }
        catch (Throwable e)
        {
            // The trace goes to System.out, the stream the parent reads, so an AssertionError line
            // reaches the failure message.
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }

    private static void run(String action) throws Exception
    {
        // The state is reported before any action, so the values reflect what the previous start
        // left in the store.
        Emulator.toMainMenu();
        show("continueOffered", String.valueOf(menuHas(50)));
        for (String name : new String[] { "savedLevel", "currentWorld", "gameMode", "soundEnabled", "levelUnlocked",
                "levelScore", "objectiveDone" })
            show(name, field(name));
        byte[] record = MathUtil.loadRecord("MAHE");
        show("recordLength", String.valueOf(record.length));
        for (int i : new int[] { 0, 3, 6, 8 }) // valid flag, difficulty, continue level, highest unlocked
            show("record" + i, String.valueOf(i == 0 || i == 3 ? record[i] : MathUtil.readShort(record, i)));
        if (action.equals("complete"))
        {
            select(40); // options: vibration on
            press(Features.keyFire, 8);
            select(47);
            Emulator.press(Features.keyFire);
            Emulator.press(Features.keyRightSoft);
            Emulator.waitFor(6, 10000);
            Thread.sleep(1000);
            select(39); // new game: difficulty 1
            press(Features.keyFire, 11);
            Thread.sleep(1000);
            Emulator.press(Features.keyDown);
            Emulator.press(Features.keyFire);
            // Fire is pressed on each state-4 screen until the level (17) is reached. waitFor
            // returning false after 20 s ends the loop.
            while (Game.focusIndex != 17 && Emulator.waitFor(4, 20000))
                Emulator.press(Features.keyFire); // the level caption waits for fire
            Thread.sleep(2000);
            for (int key : new int[] { '#', '9', '1', '7', '3', '8', '#' }) // cheat mode, then cheat 8: level complete
                Emulator.press(key);
            Emulator.waitFor(21, 20000);
            // The short at offset 6 is read back from the stored record once the result screen
            // (21) is reached.
            show("saved", String.valueOf(MathUtil.readShort(MathUtil.loadRecord("MAHE"), 6)));
        }
        else if (action.equals("continue"))
        {
            // Item 50 is the entry whose presence menuHas reports as continueOffered.
            select(50);
            press(Features.keyFire, 4);
            while (Game.focusIndex != 17 && Emulator.waitFor(4, 20000))
                Emulator.press(Features.keyFire);
            show("continuedLevel", String.valueOf(Game.currentLevel));
        }
        else if (action.equals("select"))
        {
            select(19);
            press(Features.keyFire, 7);
            // Two right presses, each waited out in state 7, move the level select to page 2. The
            // fire that follows is expected to leave currentLevel at 2.
            press(Features.keyRight, 7);
            press(Features.keyRight, 7);
            press(Features.keyFire, 7);
            show("lockedPage", String.valueOf(Game.currentLevel));
            // One left press returns to page 1, and fire must then reach state 4 with currentLevel
            // 1.
            press(Features.keyLeft, 7);
            press(Features.keyFire, 4);
            show("startedLevel", String.valueOf(Game.currentLevel));
        }
        else if (action.equals("erase"))
        {
            select(40);
            press(Features.keyFire, 8);
            select(46);
            Emulator.press(Features.keyFire);
            Thread.sleep(1000);
            Emulator.press(Features.keyUp); // the prompt's YES
            Emulator.press(Features.keyFire);
            Thread.sleep(1000);
            record = MathUtil.loadRecord("MAHE");
            for (int i : new int[] { 3, 6, 8, 10 })
                show("erased" + i, String.valueOf(record[i]));
        }
        else if (action.equals("damage"))
        {
            record = new byte[20]; // too short, though marked valid and holding level 3
            record[0] = 1;
            MathUtil.writeShort(record, 6, (short) 3);
            MathUtil.writeShort(record, 8, (short) 3);
            // Saved directly with no game state behind it, so the next start must judge the record
            // by its contents alone.
            MathUtil.saveRecord("MAHE", record);
        }
    }

    private static void show(String name, String value)
    {
        System.out.println("P " + name + "=" + value);
    }

    private static String field(String name) throws Exception
    {
        // Reads a static Game field by name through reflection. Arrays are formatted with
        // Arrays.toString to match the expected strings, such as "[true, false, ...]".
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        Object v = f.get(null);
        if (v instanceof int[])
            return Arrays.toString((int[]) v);
        if (v instanceof boolean[])
            return Arrays.toString((boolean[]) v);
        return String.valueOf(v);
    }

    private static boolean menuHas(int id)
    {
        for (int i = 0; i < ListMenu.itemCount; i++)
            if ((ListMenu.itemList[i] & 0xFFFFFFF) == id)
                return true;
        return false;
    }

    /** Moves down the current list until item id is selected. */
    private static void select(int id) throws Exception
    {
        // At most 12 presses are made. If the id is never selected, the assertion below fails
        // instead of looping.
        for (int i = 0; i < 12 && ListMenu.getSelectedId() != id; i++)
            Emulator.press(Features.keyDown);
        assertEquals("item selected", id, ListMenu.getSelectedId());
    }

    /** Presses key, then waits for the state it leads to. */
    private static void press(int key, int state) throws Exception
    {
        Emulator.press(key);
        assertTrue("state " + state, Emulator.waitFor(state, 20000));
        // Waits 1.5 s after the state is reached, before the next key is pressed.
        Thread.sleep(1500);
    }
}
