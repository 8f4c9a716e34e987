/*
 * Each test starts a fresh MIDlet through GameHarness, with the shared in-memory record stores
 * emptied first, steers it by key taps, and checks screenState, canvas fields, the saved record or
 * screen pixels. key() waits two frames after each tap so the game thread handles it before the
 * next check. Saved settings are read back from record 1 of the store "DDragonNV", parsed as
 * sixteen 8-digit numbers. job10 and job12 stop and restart the MIDlet within one test to see that
 * record loaded again, and the @After stop runs even when a test fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Menus and screens from the start: jobs 1, 2, 9, 10, 11, 12 of jobs.md. */
public class MenuTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own harness; the record stores
     * are still shared.
     */
    private GameHarness h = new GameHarness();

    /**
     * Emptied before each test so every start sees default settings unless the test wrote its own.
     */
    @Before public void clean() { GameHarness.clearRecordStores(); }
    @After public void stop() throws Exception { h.stop(); }

    /** Starts the MIDlet with quick frames. */
    private void start() throws Exception {
        h.start();
        // Same quick-frame setup FightTest uses.
        Arrays.fill((int[]) h.get("speedTable"), 15);
        h.set("frameDelay", 15);
    }

    private void waitFacing(int state) {
        // A single 20-second limit covers every screen change these tests wait for.
        GameHarness.waitUntil("facing " + state, () -> h.getInt("screenState") == state, 20000);
    }

    /** Start-up and title, then the main menu (state 14). */
    private void toMainMenu() throws Exception {
        start();
        waitFacing(14);
    }

    /** Taps a key and lets two frames see it. */
    private void key(int code) { h.tap(code); h.waitFrames(2); }

    private int[] settings() { return (int[]) h.get("settings"); }

    /** The 16 settings as writeSaveData stored them: record 1, eight digits each. */
    private static int[] stored() throws Exception {
        // Opened without create, so this fails if the game has not saved yet.
        RecordStore rs = RecordStore.openRecordStore("DDragonNV", false);
        byte[] rec = rs.getRecord(1);
        rs.closeRecordStore();
        int[] v = new int[16];
        // Value i is bytes i*8 to i*8+7 of record 1; sixteen values make 128 bytes.
        for (int i = 0; i < 16; i++) v[i] = Integer.parseInt(new String(rec, i * 8, 8));
        return v;
    }

    @Test public void job1_startupRunsLoadersLogosAndTitleToMainMenu() throws Exception {
        start();
        List<Integer> seen = new ArrayList<>();
        // Screen states are sampled every 5 ms and a state is added only when it differs from the
        // last one seen, so very short states may be missed.
        GameHarness.waitUntil("title past step 30", () -> {
            int f = h.getInt("screenState");
            if (seen.isEmpty() || seen.get(seen.size() - 1) != f) seen.add(f);
            // Stops on the title (state 11) once cursor passes 31.
            return f == 11 && h.getInt("cursor") > 31;
        }, 20000);
        // the longer screens (boot loader, title loader, distribution, logo, title) in their order
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList(1, 9, 41, 47, 11)));
        assertTrue(seen.toString(), seen.indexOf(1) < seen.indexOf(9) && seen.indexOf(9) < seen.indexOf(41)
                && seen.indexOf(41) < seen.indexOf(47) && seen.indexOf(47) < seen.indexOf(11));
        assertNotNull("font widths loaded", GameCanvas.fontWidths);
        assertFalse("story wrapped with them", ((Vector<?>) h.get("storyLines")).isEmpty());
        int f0 = h.frames();
        h.tap(GameHarness.FIRE);
        waitFacing(14);
        // Fewer than 40 frames from the tap to the menu shows FIRE cut the title short.
        assertTrue("FIRE skips the title", h.frames() - f0 < 40);
        assertEquals("Voltar", h.get("leftSoftKeyText"));
    }

    @Test public void job2_mainMenuEntriesOpenTheirScreensAndSairEndsTheMidlet() throws Exception {
        toMainMenu();
        // Screens opened by menu entries 0 to 3, in cursor order.
        int[] screens = {34, 24, 26, 32};
        for (int entry = 0; entry < 4; entry++) {
            assertEquals(entry, h.getInt("cursor"));
            key(GameHarness.FIRE);
            waitFacing(screens[entry]);
            key(GameHarness.SOFT_LEFT); // "Voltar"
            waitFacing(14);
            // Leaving a screen with Voltar keeps the cursor on the entry it came from.
            assertEquals("back on its own row", entry, h.getInt("cursor"));
            key(GameHarness.DOWN);
        }
        key(GameHarness.FIRE); // "5: Sair"
        // The fifth entry asks first, with "Sim" on the left soft key.
        assertEquals("Sim", h.get("leftSoftKeyText"));
        key(GameHarness.SOFT_RIGHT); // "Não": stays
        assertEquals(14, h.getInt("screenState"));
        assertFalse(h.destroyed());
        key(GameHarness.FIRE);
        // A plain tap with no frame wait, as the display may stop repainting once the MIDlet ends.
        h.tap(GameHarness.SOFT_LEFT); // "Sim"
        GameHarness.waitUntil("MIDlet destroyed", h::destroyed, 5000);
        // Destroying the MIDlet also clears gameThread.
        assertEquals(null, h.get("gameThread"));
    }

    @Test public void job9_pauseBySoftKeyAndByHostThenResumeOrLeave() throws Exception {
        toMainMenu();
        key(GameHarness.FIRE); // Jogar -> fighter choice
        waitFacing(34);
        key(GameHarness.FIRE);
        // States 34 and 2 both need FIRE before play (6).
        waitFacing(2);
        key(GameHarness.FIRE);
        waitFacing(6);
        key(GameHarness.SOFT_LEFT); // "Pausar"
        waitFacing(8);
        int vib = settings()[4];
        key(GameHarness.FIRE); // row 0: vibrate toggles
        // FIRE on pause row 0 flips the vibration setting between 0 and 1.
        assertEquals(vib ^ 1, settings()[4]);
        key(GameHarness.DOWN);
        key(GameHarness.FIRE); // row 1: continue
        waitFacing(6);
        // Continuing from pause has already written the new value to the store.
        assertEquals(vib ^ 1, stored()[4]);

        MIDletBridge.getMIDletAccess(h.midlet).pauseApp(); // the host's pause -> hideNotify
        // A host pause during play leaves the game in the pause screen, state 8.
        assertEquals(8, h.getInt("screenState"));
        MIDletBridge.getMIDletAccess(h.midlet).startApp(); // resume -> showNotify; the menu waits
        h.waitFrames(3);
        // Three frames after the host resumes, the game is still paused and waits for the player.
        assertEquals(8, h.getInt("screenState"));
        key(GameHarness.SOFT_LEFT); // "Continuar"
        waitFacing(6);

        key(GameHarness.SOFT_LEFT);
        waitFacing(8);
        key(GameHarness.DOWN);
        key(GameHarness.DOWN);
        key(GameHarness.FIRE); // row 2: main menu, asks first
        assertEquals("Sim", h.get("leftSoftKeyText"));
        key(GameHarness.SOFT_LEFT);
        waitFacing(14);
    }

    @Test public void job10_optionsAreSavedAndShownOnTheNextStart() throws Exception {
        toMainMenu();
        key(GameHarness.DOWN);
        key(GameHarness.FIRE);
        waitFacing(24);
        // Values before the edits, so the expected results below follow from them.
        int diff = settings()[1], vib = settings()[4];
        key(GameHarness.RIGHT); // difficulty
        key(GameHarness.DOWN);
        key(GameHarness.RIGHT); // volume 100 -> 0
        key(GameHarness.DOWN);
        key(GameHarness.RIGHT); // vibration
        key(GameHarness.DOWN);
        key(GameHarness.RIGHT); // music test: next track name
        // RIGHT on the music-test row moves characterIndex to 1.
        assertEquals(1, h.getInt("characterIndex"));
        key(GameHarness.FIRE);  // plays it
        // FIRE queues that entry's track, id 9.
        assertEquals(9, h.getInt("queuedTrackId"));
        key(GameHarness.SOFT_LEFT);
        waitFacing(14);
        // Difficulty cycles through three values: 0 to 1, 1 to 2, 2 back to 0.
        int d = (diff + 1) % 3, v = vib ^ 1;
        int[] s = stored();
        assertEquals(d, s[1]);
        // Volume was stepped from 100 to 0, and 0 is what got stored.
        assertEquals(0, s[3]);
        assertEquals(v, s[4]);

        h.stop();
        toMainMenu();
        assertEquals(d, settings()[1]);
        // Volume 0 loaded on the next start leaves soundOn false.
        assertFalse((Boolean) h.get("soundOn"));
        assertEquals(v, settings()[4]);

        // A record store that can't be opened: start-up goes on with the default settings.
        h.stop();
        // From here every openRecordStore throws, as if storage were full.
        GameHarness.storageFails = true;
        try {
            toMainMenu();
            // Difficulty falls back to 1 when nothing can be read.
            assertEquals(1, settings()[1]);
        } finally {
            // The flag is static, so it is reset even on failure or later tests could open no
            // store.
            GameHarness.storageFails = false;
        }
    }

    @Test public void job11_helpStoryDemoAndSupport() throws Exception {
        toMainMenu();
        key(GameHarness.DOWN);
        key(GameHarness.DOWN);
        key(GameHarness.FIRE);
        // State 26 is the help menu; FIRE on its first row opens the story, state 36.
        waitFacing(26);
        key(GameHarness.FIRE); // story
        waitFacing(36);
        int last = h.getInt("lastPageIndex");
        assertTrue(last > 0);
        key(GameHarness.SOFT_RIGHT);
        key(GameHarness.SOFT_RIGHT);
        // Two SOFT_RIGHT taps move from page 0 to page 2; SOFT_LEFT steps back one.
        assertEquals(2, h.getInt("currentPage"));
        key(GameHarness.SOFT_LEFT);
        assertEquals(1, h.getInt("currentPage"));
        key(GameHarness.SOFT_LEFT);
        // SOFT_LEFT on page 0 leaves the story for the help menu.
        key(GameHarness.SOFT_LEFT); // "Menu" on page 0
        waitFacing(26);

        key(GameHarness.DOWN); // "Como jogar" (rows 0-1 are one entry)
        assertEquals(2, h.getInt("cursor"));
        key(GameHarness.FIRE);
        // State 29 is a playable demo, so holding RIGHT for four frames must move the fighter.
        waitFacing(29);
        int p = h.getInt("playerIndex");
        int x = ((int[]) h.get("posX"))[p];
        h.press(GameHarness.RIGHT);
        h.waitFrames(4);
        h.release(GameHarness.RIGHT);
        assertTrue("the demo fighter walks", ((int[]) h.get("posX"))[p] > x);
        for (int page = 0; page < 5; page++) key(GameHarness.SOFT_RIGHT); // controls pages
        // After five controls pages confirmChoice is 5 and the right soft key reads "Menu".
        assertEquals(5, h.getInt("confirmChoice"));
        assertEquals("Menu", h.get("rightSoftKeyText"));
        key(GameHarness.SOFT_RIGHT);
        waitFacing(26);
        // Back in the help menu the cursor stays on the "Como jogar" entry.
        assertEquals(2, h.getInt("cursor"));

        key(GameHarness.DOWN);
        key(GameHarness.FIRE); // "Suporte"
        // One DOWN from "Como jogar" reaches "Suporte", state 30.
        waitFacing(30);
        key(GameHarness.SOFT_LEFT);
        waitFacing(26);
    }

    @Test public void job12_recordsListTheFiveStoredScores() throws Exception {
        toMainMenu();
        // Score rows as drawn from the default scores, for comparison after the edit.
        int[][] before = recordsRows();
        // Stopped before the record is rewritten so the running game can't save over it.
        h.stop();
        int[] s = stored();
        int[] scores = {9999999, 888888, 77777, 666, 55}; // digit counts unlike the defaults'
        // Settings 10 to 14 hold the five stored scores.
        System.arraycopy(scores, 0, s, 10, 5);
        StringBuilder b = new StringBuilder();
        // Each value is padded to eight digits, so 55 becomes 00000055, matching what stored()
        // parses.
        for (int v : s) b.append(String.format("%08d", v));
        RecordStore rs = RecordStore.openRecordStore("DDragonNV", false);
        // All 16 values make 128 bytes, written over record 1.
        rs.setRecord(1, b.toString().getBytes(), 0, 128);
        rs.closeRecordStore();

        toMainMenu();
        int[][] after = recordsRows();
        // The next start loads exactly the five new scores.
        assertArrayEquals(scores, Arrays.copyOfRange(settings(), 10, 15));
        for (int rank = 0; rank < 5; rank++)
            assertFalse("row " + rank + " shows the new score", Arrays.equals(before[rank], after[rank]));
    }

    /** Opens the records screen from the main menu; the pixels of each score row; back to the menu. */
    private int[][] recordsRows() {
        // Three DOWNs reach menu entry 3, which opens the records screen, state 32.
        for (int i = 0; i < 3; i++) key(GameHarness.DOWN);
        key(GameHarness.FIRE);
        waitFacing(32);
        // Three more frames make sure the records screen has been drawn before pixels are read.
        h.waitFrames(3);
        int x = h.getInt("originX") + 36, y = h.getInt("originY") + 24;
        int[][] rows = new int[5][];
        for (int rank = 0; rank < 5; rank++)
            rows[rank] = h.screen().getRGB(x, y + rank * 18, 76, 14, null, 0, 76);
        key(GameHarness.SOFT_LEFT);
        waitFacing(14);
        return rows;
    }

    /** A soft key with no text is ignored; with text it acts (main menu: left "Voltar", right ""). */
    @Test public void softKeysAreIgnoredWhileTheirTextIsEmpty() throws Exception {
        toMainMenu();
        // On the main menu the right soft key has no text.
        assertEquals("", h.get("rightSoftKeyText"));
        h.press(GameHarness.SOFT_RIGHT);
        // With no text, pressing it doesn't set held-key bit 0x80000.
        assertEquals(0, h.getInt("heldKeys") & 0x80000);
        h.release(GameHarness.SOFT_RIGHT);
        h.waitFrames(3);
        assertEquals(14, h.getInt("screenState"));
        h.press(GameHarness.SOFT_LEFT);
        // The left soft key has text, so bit 0x40000 is set while it is held.
        assertEquals(0x40000, h.getInt("heldKeys") & 0x40000);
        h.release(GameHarness.SOFT_LEFT);
        // Releasing "Voltar" on the main menu returns to the title, state 11.
        waitFacing(11); // "Voltar" goes back to the title
    }

    @SuppressWarnings("unchecked")
    @Test public void wrapTextBreaksWithin128PixelsAndPagesCoverEveryLine() throws Exception {
        toMainMenu();
        Vector<String> lines = (Vector<String>) h.get("storyLines");
        // measureText is static, so it is invoked with a null target.
        Method measure = GameCanvas.class.getDeclaredMethod("measureText", String.class, short[].class);
        measure.setAccessible(true);
        StringBuilder words = new StringBuilder();
        int blanks = 0;
        for (String line : lines) {
            // Every stored line must measure at most 128 pixels in the loaded font widths.
            assertTrue(line, (Integer) measure.invoke(null, line, GameCanvas.fontWidths) <= 128);
            assertFalse("no line starts with a space: " + line, line.startsWith(" "));
            // Blank lines mark paragraph breaks; the rest are joined into one text for the prefix
            // check.
            if (line.isEmpty()) blanks++; else words.append(line).append(' ');
        }
        Method wrap = GameCanvas.class.getDeclaredMethod("wrapText", String.class);
        wrap.setAccessible(true);
        // '%' in source text ends a paragraph.
        String story = "Um dois tres quatro cinco seis sete oito nove dez onze doze treze catorze.%Fim.";
        Vector<String> w = (Vector<String>) wrap.invoke(null, story);
        assertTrue(w.size() > 4); // the first paragraph wraps
        assertEquals("'%' ends a paragraph with a blank line", "", w.get(w.size() - 2));
        assertEquals("Fim.", w.get(w.size() - 1));
        // Wrapping must keep every word: the word count with '%' read as a space equals the count
        // in the joined lines.
        assertEquals(story.replace("%", " ").split(" +").length, String.join(" ", w).trim().split(" +").length);
        // Thirteen blank lines between 14 paragraphs.
        assertEquals(13, blanks); // 14 paragraphs in the story
        assertTrue(words.toString().startsWith("Cinco anos se passaram"));
        // drawTextPage returns the index of the last page; with 5 lines a page that page is the
        // one holding the last line (none left off, none empty)
        int y = h.getInt("originY") + 20, perPage = (160 - y) / 20;
        Method page = GameCanvas.class.getDeclaredMethod("drawTextPage", javax.microedition.lcdui.Graphics.class,
                Vector.class, int.class, int.class, int.class, int.class);
        page.setAccessible(true);
        // Drawing goes to a separate 176 by 220 image, not the display.
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 220).getGraphics();
        for (int n = 1; n <= lines.size(); n++) {
            Vector<String> part = new Vector<>(lines.subList(0, n));
            // With perPage 5, the first n lines must end on page (n - 1) / 5, so n = 11 gives page
            // 2.
            assertEquals("lines " + n, (n - 1) / perPage, page.invoke(h.canvas, g, part, 64, y, 0, 17));
        }
    }

}
