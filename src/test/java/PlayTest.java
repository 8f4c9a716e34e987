import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 3, 4, 7 and 8: a new game, continuing a saved game, the stage flow to the ending, and
 * losing. Each test runs the real MIDlet in the harness with faster frames and presses keys.
 */
public class PlayTest {
    private GameHarness h;

    @Before
    public void freshStore() { GameHarness.clearRecordStores(); }

    @After
    public void stop() throws Exception { if (h != null) h.stop(); }

    /** Job 3: "Jogar" with no saved game goes straight to the fighter choice, then stage 1. */
    @Test
    public void newGameChoosesFighterAndStartsStageOneOnTheFloor() throws Exception {
        toMainMenu();
        h.tap(GameHarness.FIRE);
        waitFacing(34);
        assertEquals("no save: no Novo jogo/Continuar menu", 0, settings()[6]);
        h.tap(GameHarness.RIGHT);
        GameHarness.waitUntil("Jimmy chosen", () -> h.getInt("cursor") == 1, 3000);
        h.tap(GameHarness.FIRE);
        waitFacing(2);
        assertEquals(0, h.getInt("currentStage"));
        assertEquals(1, h.getInt("playerCharacter"));
        assertSame(h.get("stageOneSpawnTable"), h.get("enemyTable"));
        h.waitFrames(8);
        h.tap(GameHarness.FIRE);
        waitFacing(6);
        h.waitFrames(5);
        int p = h.getInt("playerIndex");
        assertEquals(((int[]) h.get("fighterMaxHealth"))[1], ints("hitPoints")[p]);
        int x = ints("posX")[p], z = ints("zPos")[p];
        int floor = 109 - (ints("mapCells")[x / 10 * 4 + z / 10] & 255);
        assertEquals("player stands on the floor", floor, ints("baseY")[p]);
        assertEquals(2, h.getInt("livesLeft"));
        assertEquals(2, h.getInt("credits"));
    }

    /** Job 4: a cleared stage is saved; "Continuar" on the next start resumes from the next stage. */
    @Test
    public void continueResumesTheStageSavedAtStageClear() throws Exception {
        toMainMenu();
        newGame();
        // The stage-1 boss's death sets cursor 0 and state 3; do that here instead of fighting.
        h.set("cursor", 0);
        h.set("screenState", 3);
        waitFacing(2); // stage 2's intro: the clear's save is done and nothing writes now
        h.waitFrames(2);
        assertEquals("next stage saved", 1, stored()[6]);
        h.stop();

        toMainMenu();
        assertEquals(1, settings()[6]);
        h.tap(GameHarness.FIRE);
        waitFacing(21);
        h.tap(GameHarness.DOWN);
        GameHarness.waitUntil("Continuar picked", () -> h.getInt("cursor") == 1, 3000);
        h.tap(GameHarness.FIRE);
        waitFacing(22);
        h.waitFrames(2);
        h.tap(GameHarness.FIRE);
        waitFacing(2);
        assertEquals(1, h.getInt("currentStage"));
        assertSame(h.get("stageTwoSpawnTable"), h.get("enemyTable"));
        h.waitFrames(8);
        h.tap(GameHarness.FIRE);
        waitFacing(6);
    }

    /**
     * Job 7: stage 1 is played to its end by keys. To keep it short the player's life and the
     * clock are topped up and enemies are left with 1 life, so one hit knocks them out through
     * the game's own death path. The checkpoint and the stage clear are saved; stage 2 loads.
     * Stages 2 and 3 are then skipped by entering the stage-clear state with currentStage 2.
     */
    @Test
    public void stageOneScrollsToItsBossThenStageTwoLoadsAndTheEndingReturnsToTitle() throws Exception {
        toMainMenu();
        newGame();
        int timeAtStart = h.getInt("timeLeft");
        fightUntil(3, 60000);
        assertTrue("map scrolled with the player", h.getInt("scrollX") > 500);
        assertTrue("clock ran", timeAtStart > h.getInt("timeLeft"));
        assertEquals("checkpoint saved as stage + 3", 3, settings()[6]);
        assertTrue("hits scored", h.getInt("score") > 0);
        waitFacing(16);
        waitFacing(2);
        h.waitFrames(2);
        assertEquals("cleared stage saved", 1, stored()[6]);
        assertEquals(1, h.getInt("currentStage"));
        assertSame(h.get("stageTwoSections"), h.get("scrollSections"));
        h.waitFrames(8);
        h.tap(GameHarness.FIRE);
        waitFacing(6);

        h.set("screenState", 42); // idle, so the score read below is the one the clear starts from
        h.waitFrames(3);
        int score = h.getInt("score");
        h.set("currentStage", 2);
        h.set("cursor", 0);
        h.set("screenState", 3);
        waitFacing(38);
        assertEquals("last stage bonus", score + ((int[]) h.get("stageBonusPoints"))[2], h.getInt("score"));
        waitFacing(39);
        h.waitFrames(2);
        assertEquals("progress reset after the last stage", 0, stored()[6]);
        assertEquals("game finished", 1, stored()[15] & 1);
        for (int i = 0; i < 12 && h.getInt("screenState") == 39; i++) {
            h.tap(GameHarness.FIRE);
            h.waitFrames(3);
        }
        waitFacing(32);
        h.waitFrames(2);
        assertEquals("final score is the new best", h.getInt("score"), stored()[10]);
        waitFacing(14);
    }

    /**
     * Job 8: the last life runs out (the clock is set to its last tick), the continue screen
     * counts down, "1" continues; the next time it counts down to game over, the score goes into
     * the high scores and the game returns to the title.
     */
    @Test
    public void losingContinuesThenGameOverRecordsHighScoreAndReturnsToTitle() throws Exception {
        toMainMenu();
        newGame();
        h.set("livesLeft", 0);
        h.set("timeLeft", 1);
        waitFacing(7);
        int first = h.getInt("cursor");
        h.waitFrames(5);
        assertTrue("continue counts down", h.getInt("cursor") < first);
        h.press(49);
        h.waitFrames(2);
        h.release(49);
        waitFacing(6);
        assertEquals(1, h.getInt("credits"));
        assertEquals(2, h.getInt("livesLeft"));
        int p = h.getInt("playerIndex");
        GameHarness.waitUntil("player back on his feet", () -> ints("hitPoints")[p] == 50, 5000);

        h.set("score", 7500);
        h.set("livesLeft", 0);
        h.set("timeLeft", 1);
        waitFacing(7);
        waitFacing(19);
        waitFacing(32);
        h.waitFrames(2);
        assertArrayEquals(new int[] {10000, 7500, 7000, 5000, 3000}, Arrays.copyOfRange(stored(), 10, 15));
        waitFacing(14);
    }

    /** recordHighScore: insertion shifts lower scores down, a tie ranks below, too low is -1. */
    @Test
    public void highScoresAreRankedAndShifted() throws Exception {
        toMainMenu();
        int[] s = settings();
        System.arraycopy(new int[] {500, 400, 300, 200, 100}, 0, s, 10, 5);
        assertEquals(2, GameHarness.call(h.canvas, "recordHighScore", 350));
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, Arrays.copyOfRange(s, 10, 15));
        assertEquals(0, GameHarness.call(h.canvas, "recordHighScore", 600));
        assertEquals(-1, GameHarness.call(h.canvas, "recordHighScore", 250));
        assertEquals("a tie ranks below the equal score", 3, GameHarness.call(h.canvas, "recordHighScore", 400));
        assertArrayEquals(new int[] {600, 500, 400, 400, 350}, Arrays.copyOfRange(s, 10, 15));
    }

    /** runScript: rows fire once the view's right edge reaches their x, in table order, once. */
    @Test
    public void stageScriptFiresRowsByScrollPositionInTableOrder() throws Exception {
        toMainMenu();
        newGame();
        h.waitFrames(3);
        h.set("screenState", 42); // a state paint() ignores, so the test thread owns the game state
        h.waitFrames(3);
        assertEquals(42, h.getInt("screenState"));
        int[][] table = (int[][]) h.get("stageOneSpawnTable");
        assertEquals("rows at x 0 fired at the start", 2, h.getInt("nextSpawnRow"));
        script(61);
        assertEquals(2, h.getInt("nextSpawnRow"));
        script(62);
        assertEquals(3, h.getInt("nextSpawnRow"));
        script(92);
        assertEquals("both rows at x 220", 5, h.getInt("nextSpawnRow"));
        script(171);
        assertEquals(5, h.getInt("nextSpawnRow"));
        assertEquals(table[0][2], h.getInt("waveKillsLeft"));
        script(172);
        assertEquals(6, h.getInt("nextSpawnRow"));
        assertEquals("the later kill-count row now rules", table[5][2], h.getInt("waveKillsLeft"));
        assertEquals(table[5][4], h.getInt("waveFlags"));
        assertEquals(table[5][5], h.getInt("waveTimeBonus"));
        script(172);
        assertEquals(6, h.getInt("nextSpawnRow"));
    }

    // ---- helpers ----

    private void toMainMenu() throws Exception {
        h = new GameHarness();
        h.start();
        fast();
        waitFacing(14);
        fast();
    }

    private void fast() {
        Arrays.fill((int[]) h.get("speedTable"), 12);
        h.set("frameDelay", 12);
    }

    /** From the main menu with no save: Jogar, Billy, skip the intro, play. */
    private void newGame() {
        h.tap(GameHarness.FIRE);
        waitFacing(34);
        h.tap(GameHarness.FIRE);
        waitFacing(2);
        h.waitFrames(8);
        h.tap(GameHarness.FIRE);
        waitFacing(6);
    }

    private void waitFacing(int f) {
        GameHarness.waitUntil("state " + f + " (now " + h.getInt("screenState") + ")", () -> h.getInt("screenState") == f, 20000);
    }

    private void script(int scrollX) throws Exception {
        h.set("scrollX", scrollX);
        Method m = GameCanvas.class.getDeclaredMethod("runScript");
        m.setAccessible(true);
        m.invoke(h.canvas);
    }

    /** Walks right and punches or kicks the nearest live enemy until the state is reached. */
    private void fightUntil(int state, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        for (int i = 0; h.getInt("screenState") != state; i++) {
            if (System.currentTimeMillis() > end) fail("did not reach state " + state + " (scrollX " + h.getInt("scrollX") + ")");
            if (h.getInt("screenState") != 6) { h.waitFrames(1); continue; }
            int p = h.getInt("playerIndex");
            int[] life = ints("hitPoints"), type = ints("entityKind"), x = ints("posX"), z = ints("zPos");
            life[p] = 50;
            if (h.getInt("timeLeft") < 500) h.set("timeLeft", 1000);
            boolean[] live = live();
            int near = -1;
            for (int k = 0; k < type.length; k++) {
                if (k == p || !live[k] || type[k] < 1 || type[k] > 5) continue;
                if (life[k] > 1) life[k] = 1;
                if (near < 0 || Math.abs(x[k] - x[p]) < Math.abs(x[near] - x[p])) near = k;
            }
            if (near < 0 || Math.abs(x[near] - x[p]) > 40) {
                hold(GameHarness.RIGHT, 3);
                continue;
            }
            if (Math.abs(z[near] - z[p]) > 3) hold(z[near] > z[p] ? GameHarness.UP : GameHarness.DOWN, 1);
            hold(x[near] > x[p] ? GameHarness.RIGHT : GameHarness.LEFT, 1);
            hold(i % 3 == 2 ? '6' : '3', 2);
            h.waitFrames(1);
        }
    }

    private void hold(int key, int frames) {
        h.press(key);
        h.waitFrames(frames);
        h.release(key);
    }

    /** Sprites on the update lists that are not marked done. */
    private boolean[] live() {
        int[] head = ints("headLinks"), next = ints("nextLinks"), done = ints("doneFlags");
        boolean[] live = new boolean[next.length];
        for (int i = 0; i < 6; i++)
            for (int c = head[i]; c != -1; c = next[c]) if ((done[c] & 255) == 0) live[c] = true;
        return live;
    }

    private int[] ints(String name) { return (int[]) h.get(name); }

    private int[] settings() { return ints("settings"); }

    /**
     * The saved settings record: 16 values of 8 digits each. Read only while the game is in a
     * state that does not save: writeSaveData deletes and re-creates the store, and an open
     * handle here would make its delete fail.
     */
    private static int[] stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("DDragonNV", false);
        try {
            String rec = new String(rs.getRecord(1));
            int[] v = new int[16];
            for (int i = 0; i < 16; i++) v[i] = Integer.parseInt(rec.substring(i * 8, i * 8 + 8));
            return v;
        } finally {
            rs.closeRecordStore();
        }
    }
}
