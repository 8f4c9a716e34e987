/*
 * Drives the game through GameHarness into stage-1 play once for the whole class, then stages each
 * scene by writing the canvas's per-sprite arrays through reflection and watches those arrays
 * change as the game thread runs. The order is always park() (screenState 42, two frames), then
 * rewrites through place, idle, resetPlayer or the canvas's own methods, then resume()
 * (screenState 6). Sprites sit in linked lists read through headLinks and nextLinks, and spawned
 * entities are looked for in list 2. The harness is static, so tests inherit each other's score,
 * positions and sprites, and each test re-stages what it relies on. The vibration hook swaps
 * DeviceFactory's static device for a counting proxy and must be undone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Jobs 5, 6 and 13 played through the real MIDlet: main menu, "Jogar", fighter, stage 1 intro, play
 * (state 6). Keys go in through the harness; between steps the game logic is parked in the unused
 * state 42 (paint does nothing there) while a scene is set up, so the game thread never races the test.
 */
public class FightTest {
    /**
     * Character codes of the number keys 3, 6 and 9; in these tests 9 jumps, 3 punches or throws,
     * and 6 is the move that knocks an enemy down.
     */
    private static final int KEY_3 = 51, KEY_6 = 54, KEY_9 = 57;
    /**
     * One harness and one running MIDlet for all tests, so their order can matter; nothing is
     * restarted between them.
     */
    private static final GameHarness h = new GameHarness();

    @BeforeClass
    public static void enterPlay() throws Exception {
        h.start();
        // Every speedTable entry and frameDelay set to 15, as MenuTest.start does, so frames come
        // quickly and the waits below fit their timeouts.
        Arrays.fill((int[]) h.get("speedTable"), 15);
        h.set("frameDelay", 15);
        GameHarness.waitUntil("main menu", () -> h.getInt("screenState") == 14, 60000);
        // Two frames pass before each FIRE so the tap reaches the screen just entered.
        h.waitFrames(2);
        h.tap(GameHarness.FIRE);
        GameHarness.waitUntil("fighter choice", () -> h.getInt("screenState") == 34, 10000);
        h.waitFrames(2);
        h.tap(GameHarness.FIRE);
        // The stage intro is passed only by waiting, hence the long timeout.
        GameHarness.waitUntil("stage 1 play", () -> h.getInt("screenState") == 6, 60000);
    }

    @AfterClass
    public static void stop() throws Exception {
        // destroyApp(true) through the harness; the shared record stores are kept.
        h.stop();
    }

    @Test
    public void walkingJumpingAndAPunchThatLandsCostTheEnemyLifeAndAddScore() {
        int p = h.getInt("playerIndex");
        int e = parkedEnemy();
        resume();
        // Start coordinates are read only after resume, from the scene parkedEnemy left.
        int x0 = at("posX", p), z0 = at("zPos", p);
        h.press(GameHarness.RIGHT);
        // Holding RIGHT must move the player at least 12 along x and show action 2 while the key
        // is still down.
        GameHarness.waitUntil("walk right", () -> at("posX", p) >= x0 + 12, 5000);
        assertEquals("walking is action 2", 2, at("actionCodes", p));
        h.release(GameHarness.RIGHT);
        h.press(GameHarness.UP);
        // UP raises zPos, the depth coordinate, by at least 6.
        GameHarness.waitUntil("step up in depth", () -> at("zPos", p) >= z0 + 6, 5000);
        h.release(GameHarness.UP);
        // The jump below must start from idle (action 1), so both keys are released first.
        GameHarness.waitUntil("idle", () -> at("actionCodes", p) == 1, 5000);

        int x1 = at("posX", p);
        h.tap(KEY_9);
        // 109 is the baseY these tests treat as ground; anything lower means airborne.
        GameHarness.waitUntil("off the ground", () -> at("baseY", p) < 109, 5000);
        GameHarness.waitUntil("landed", () -> at("actionCodes", p) == 1 && at("baseY", p) == 109, 5000);
        // posX is compared only after landing, so the whole jump's travel counts.
        assertTrue("a jump carries the player forward", at("posX", p) > x1);

        park();
        // Enemy 15 to the right at the player's depth, facing flag 1, while the player faces 0.
        place(e, at("posX", p) + 15, at("zPos", p), 1);
        resume();
        // Life and score are taken just before the punch so the checks below isolate its effect.
        int life = at("hitPoints", e), score = h.getInt("score");
        h.tap(KEY_3);
        GameHarness.waitUntil("punch", () -> at("actionCodes", p) == 3 && at("animState", p) == 3, 5000);
        GameHarness.waitUntil("enemy hit", () -> at("hitPoints", e) < life, 5000);
        // lastDamage equal to the drop in hitPoints shows exactly one hit landed between the two
        // reads.
        assertEquals("damage is the life just lost", life - at("hitPoints", e), at("lastDamage", e));
        assertTrue("a landed punch scores", h.getInt("score") > score);
    }

    @Test
    public void scriptedEnemiesChaseGetThrownLandGetUpAndDieIntoTheirFollowUp() {
        // Three phases share one enemy: spawn and chase, stun and throw, then a killing knock-down
        // that spawns the follow-up.
        int p = h.getInt("playerIndex");
        // Walking right scrolls the view; runScript spawns the rows whose x comes into reach.
        park();
        // Every enemy present before the walk gets AI off, so nothing attacks the player while the
        // view scrolls.
        everyEnemyOff();
        resume();
        int row = h.getInt("nextSpawnRow");
        h.press(GameHarness.RIGHT);
        // Reaching row 5 means rows up to 4 were consumed; with the starting row at most 3, rows 3
        // and 4 both spawned during this walk.
        GameHarness.waitUntil("scripted spawn", () -> h.getInt("nextSpawnRow") >= 5, 20000);
        h.release(GameHarness.RIGHT);
        park();
        assertTrue("rows 3 and 4 came into reach during this walk", row <= 3);
        // Row 3 of stage 1: type 0 at x 240, z 25, flag 2 (follow-up row 0 of deathSpawnTable).
        int e = -1;
        // The last sprite in list 2 matching the row-3 position and attribute bit 8 is kept.
        for (int i : group(2)) if (at("posX", i) >= 230 && at("zPos", i) == 25 && (at("attributes", i) & 8) != 0) e = i;
        assertTrue("the row-3 enemy was spawned", e != -1);
        assertEquals(15, at("hitPoints", e));
        // Lambdas need an effectively final copy of e.
        final int en = e;
        int gap = Math.abs(at("posX", en) - at("posX", p));
        resume();
        // The row-3 enemy spawned after everyEnemyOff ran, so its AI bit 32 is still clear and it
        // closes the gap by more than 5 on its own.
        GameHarness.waitUntil("chase", () -> Math.abs(at("posX", en) - at("posX", p)) < gap - 5, 5000);

        // Two punches stun it, walking into it grabs it, 3 throws it.
        park();
        // Now the row-3 enemy has AI off as well, so only the player's keys move it.
        everyEnemyOff();
        resetPlayer();
        idle(en);
        place(en, at("posX", p) + 15, at("zPos", p), 1);
        resume();
        int full = at("hitPoints", en);
        h.tap(KEY_3);
        GameHarness.waitUntil("first punch lands", () -> at("hitPoints", en) < full, 5000);
        // The second tap waits for the first punch to end (action 1) so it starts a fresh punch.
        GameHarness.waitUntil("first punch over", () -> at("actionCodes", p) == 1, 5000);
        h.tap(KEY_3);
        // stateFlags bit 0x10 is the stun this test waits for.
        GameHarness.waitUntil("stunned", () -> (at("stateFlags", en) & 0x10) != 0, 5000);
        h.press(GameHarness.RIGHT);
        // Walking into a stunned enemy sets grabTarget to it and puts the player in action 25.
        GameHarness.waitUntil("grabbed", () -> at("grabTarget", p) == en && at("actionCodes", p) == 25, 5000);
        h.release(GameHarness.RIGHT);
        int life = at("hitPoints", en);
        h.tap(KEY_3);
        // Action codes the enemy goes through: 17 thrown, 19 landed at baseY 109, 1 standing
        // again.
        GameHarness.waitUntil("thrown", () -> at("actionCodes", en) == 17, 5000);
        GameHarness.waitUntil("landed", () -> at("actionCodes", en) == 19 && at("baseY", en) == 109, 5000);
        GameHarness.waitUntil("got up", () -> at("actionCodes", en) == 1, 5000);
        assertTrue("the throw cost life", at("hitPoints", en) < life);

        // At no life a knock-down kills it, and its script row spawns the follow-up enemy at x 310.
        park();
        idle(en);
        // With one hit point left the next knock-down brings life to zero.
        ia("hitPoints")[en] = 1;
        place(en, at("posX", p) + 15, at("zPos", p), 1);
        ((byte[]) h.get("facingFlags"))[p] = 0;
        resume();
        h.tap(KEY_6);
        // Facing was set to 0 just above, so the move from KEY_6 aims right, where the enemy
        // stands.
        GameHarness.waitUntil("knocked down", () -> at("actionCodes", en) == 14, 5000);
        // The follow-up is any other sprite in list 2 with x at least 300 and depth 5.
        GameHarness.waitUntil("follow-up spawned", () -> {
            for (int i : group(2)) if (i != en && at("posX", i) >= 300 && at("zPos", i) == 5) return true;
            return false;
        }, 10000);
        // Either the dead enemy left list 2, or its slot was reused by a sprite with life again.
        GameHarness.waitUntil("dead enemy's slot freed", () -> !contains(group(2), en) || at("hitPoints", en) > 0, 5000);
    }

    @Test
    public void stageMusicStopsOnPauseResumesAndHitsVibrateOnlyWithVibrationOn() throws Exception {
        // Music is checked through the soundPlayer field and the Player's STARTED state.
        GameHarness.waitUntil("stage music started", () -> started(h.get("soundPlayer")), 5000);
        Player music = (Player) h.get("soundPlayer");
        // loadedTrackId 9 is the stage-1 track per the assertion message.
        assertEquals("stage 1 track", 9, h.getInt("loadedTrackId"));

        // SOFT_LEFT in play opens the pause screen, state 8.
        h.tap(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil("paused", () -> h.getInt("screenState") == 8, 5000);
        // Two frames let the pause be processed before soundPlayer is checked.
        h.waitFrames(2);
        assertNull("pause stops the music", h.get("soundPlayer"));
        h.tap(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil("resumed", () -> h.getInt("screenState") == 6 && started(h.get("soundPlayer")), 5000);
        // Resuming builds a new Player rather than restarting the old one.
        assertNotSame("a new player after the pause", music, h.get("soundPlayer"));
        // A track that plays once (a WAV) ends with END_OF_MEDIA, and the stage track comes back.
        GameHarness.call(h.canvas, "queueTrack", 0);
        GameHarness.waitUntil("one-shot track", () -> h.getInt("loadedTrackId") == 0, 5000);
        GameHarness.waitUntil("stage track again", () -> h.getInt("loadedTrackId") == 9 && started(h.get("soundPlayer")), 5000);

        // SOFT_RIGHT in play switches sound off, and soundPlayer must become null.
        h.tap(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("sound off", () -> h.getInt("soundOn") == 0 && h.get("soundPlayer") == null, 5000);
        // Hooked before any knock-down so every vibrate call is counted.
        AtomicInteger vibrations = hookVibration();
        try {
            // settings[4] is the vibration switch, 1 by default.
            int settings4 = ((int[]) h.get("settings"))[4];
            assertEquals("vibration on by default", 1, settings4);
            enemyKicksPlayerDown();
            assertTrue("a knock-down with vibration on vibrates", vibrations.get() > 0);
            // Sound off also keeps the hit from starting any Player.
            assertNull("nothing plays with sound off", h.get("soundPlayer"));

            ((int[]) h.get("settings"))[4] = 0;
            // Only calls after this point count for the vibration-off case.
            int before = vibrations.get();
            enemyKicksPlayerDown();
            assertEquals("vibration off: Display.vibrate not called", before, vibrations.get());
            ((int[]) h.get("settings"))[4] = 1;
        } finally {
            // Runs even when an assertion fails, so the real device is back for later tests.
            unhookVibration();
        }
        // Sound is switched back on so later tests find the music as before.
        h.tap(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("sound back on", () -> h.getInt("soundOn") == 1 && started(h.get("soundPlayer")), 5000);
    }

    @Test
    public void aScriptedSpawnIntoAFullSpritePoolIsDropped() {
        park();
        List<Integer> filler = new ArrayList<>();
        // allocSprite is called with the same arguments until it returns -1, which fills the pool;
        // the indices are kept to free afterwards.
        for (int i; (i = (Integer) invoke("allocSprite", 1, 5, 7, 0, 0, 0, -1)) != -1;) filler.add(i);
        int[] enemies = group(2);
        try {
            // A type-0 spawn 100 to the right of the scroll position, with no free slot left.
            invoke("spawnEntity", 0, h.getInt("scrollX") + 100, 10, 0, -1);
            // List 2 must be exactly as before, order included.
            assertArrayEquals("no enemy without a free slot", enemies, group(2));
        } finally {
            // Freeing the filler sprites returns the pool to its earlier size for later tests.
            for (int i : filler) invoke("freeSprite", i);
            resume();
        }
    }

    @Test
    public void aHiddenWandererReappearsOnALayoutSpotWhateverTheDraw() {
        park();
        // Type -5 placed 50 right of the scroll position at depth 20.
        invoke("spawnEntity", -5, h.getInt("scrollX") + 50, 20, 0, 0);
        int[] g = group(2);
        // The newly spawned wanderer is taken to be the tail of list 2.
        int w = g[g.length - 1];
        assertEquals("type -5 wanders", 48, at("actionCodes", w));
        // animState -1 hides it; countdowns one below actionIds and a zero timer set up the state
        // the next updateWander call is meant to end.
        ia("animState")[w] = -1;
        ia("countdowns")[w] = at("actionIds", w) - 1;
        ia("actionTimers")[w] = 0;
        // A new generator's first draw is -1427748157, whose remainder by 9 is -1: spot 1 is used.
        h.set("random", new MersenneRandom());
        // updateWander works on the sprite named by currentIndex.
        h.set("currentIndex", w);
        try {
            invoke("updateWander");
            assertEquals("visible again", 0, at("animState", w));
            // Spot 1 puts it at x 160 and baseY 35 above the ground line of 109.
            assertEquals(160, at("posX", w));
            assertEquals(109 - 35, at("baseY", w));
        } finally {
            // Freed even on failure so the wanderer doesn't stay in list 2.
            invoke("freeSprite", w);
            resume();
        }
    }

    private static boolean started(Object player) {
        // Null counts as not started, since pause and sound-off clear soundPlayer.
        return player != null && ((Player) player).getState() == Player.STARTED;
    }

    /** An enemy in front of the player, AI off, driven by its command bits: 32 is a kick. */
    private static void enemyKicksPlayerDown() {
        // Leaves the player standing again, so it can be called twice in a row.
        int p = h.getInt("playerIndex");
        int e = parkedEnemy();
        place(e, at("posX", p) + 15, at("zPos", p), 1);
        // entityCommands drives the enemy while its AI is off.
        ia("entityCommands")[e] = 32;
        resume();
        GameHarness.waitUntil("enemy kicks", () -> at("actionCodes", e) == 4, 5000);
        // Cleared once the kick starts (action 4) so the enemy kicks only once.
        ia("entityCommands")[e] = 0;
        GameHarness.waitUntil("player knocked down", () -> at("actionCodes", p) == 14, 5000);
        GameHarness.waitUntil("player lands", () -> at("actionCodes", p) == 19, 5000);
        // Player actions: 14 knocked down, 19 landed, 1 up again.
        GameHarness.waitUntil("player up", () -> at("actionCodes", p) == 1, 5000);
    }

    // --- scene helpers -------------------------------------------------------------------------

    /** Parks the game logic, resets the player to idle and full life, and returns an enemy with AI off far in front. */
    private static int parkedEnemy() {
        // Parks first, so all the writes below happen while the game logic is idle.
        park();
        int p = h.getInt("playerIndex");
        resetPlayer();
        // Player 30 right of the scroll position, depth 10, facing 0.
        place(p, h.getInt("scrollX") + 30, 10, 0);
        everyEnemyOff();
        int e = -1;
        // The last live team-1 sprite in list 2 wins.
        for (int i : group(2)) if (((byte[]) h.get("teamIds"))[i] == 1 && at("hitPoints", i) > 0) e = i;
        // No live enemy: one is spawned, and its AI is switched off here because everyEnemyOff ran
        // before it existed.
        if (e == -1) {
            invoke("spawnEntity", 0, h.getInt("scrollX") + 100, 10, 0, -1);
            for (int i : group(2)) if (((byte[]) h.get("teamIds"))[i] == 1) e = i;
            ia("attributes")[e] |= 32;
        }
        idle(e);
        // Life is reset to 15 whether the enemy was reused or new.
        ia("hitPoints")[e] = 15;
        // 90 ahead of the player at depth 10, facing 1.
        place(e, at("posX", p) + 90, 10, 1);
        return e;
    }

    /** Player idle, facing right, full life and time. */
    private static void resetPlayer() {
        int p = h.getInt("playerIndex");
        idle(p);
        // 50 is the life restored before each scene.
        ia("hitPoints")[p] = 50;
        // -1 clears any grab left from an earlier test.
        ia("grabTarget")[p] = -1;
        ((byte[]) h.get("facingFlags"))[p] = 0;
        // Resets the stage timer so time doesn't run out during a long test run.
        h.set("timeLeft", 1440);
    }

    /** Standing still: action 1, animation 0, no motion, no state bits. */
    private static void idle(int i) {
        ia("actionCodes")[i] = 1;
        ia("animState")[i] = 0;
        ia("stateFlags")[i] = 0;
        // Six zeros stop every component of the sprite's motion.
        invoke("setMotion", i, 0, 0, 0, 0, 0, 0);
    }

    /** AI off (attributes bit 32) for every enemy, commands cleared, standing still. */
    private static void everyEnemyOff() {
        for (int i : group(2)) {
            // Bit 32 is set on every sprite in list 2, but only live team-1 ones are put to idle.
            ia("attributes")[i] |= 32;
            ia("entityCommands")[i] = 0;
            if (((byte[]) h.get("teamIds"))[i] == 1 && at("hitPoints", i) > 0) idle(i);
        }
    }

    private static void park() {
        // State 42 makes the game thread skip logic and drawing, per the class comment.
        h.set("screenState", 42);
        // Two frames let any frame already in progress finish before the test writes arrays.
        h.waitFrames(2);
        // Fails if the game thread replaced 42 with another state during those frames.
        assertEquals("game logic parked", 42, h.getInt("screenState"));
    }

    private static void resume() {
        // Hands the staged scene back to the game logic in play state 6.
        h.set("screenState", 6);
    }

    private static void place(int i, int x, int z, int facing) {
        invoke("setX", i, x);
        invoke("setZ", i, z);
        // setGroundLevel runs after both coordinates so it works from the new spot.
        invoke("setGroundLevel", i);
        ((byte[]) h.get("facingFlags"))[i] = (byte) facing;
    }

    private static int[] group(int g) {
        int[] head = ia("headLinks"), next = ia("nextLinks");
        // Capped at 64 entries, so a looping link chain can't hang the test; longer lists are cut
        // there.
        int[] out = new int[64];
        int n = 0;
        for (int i = head[g]; i != -1 && n < 64; i = next[i]) out[n++] = i;
        // Trimmed to the n indices found, in list order.
        return Arrays.copyOf(out, n);
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) if (x == v) return true;
        return false;
    }

    private static int[] ia(String name) {
        return (int[]) h.get(name);
    }

    private static int at(String name, int i) {
        return ia(name)[i];
    }

    private static Object invoke(String name, int... args) {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            // Matches on name and parameter count only; the first declared match is called with
            // the ints boxed.
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            Object[] boxed = new Object[args.length];
            for (int k = 0; k < args.length; k++) boxed[k] = args[k];
            try {
                return m.invoke(h.canvas, boxed);
            } catch (ReflectiveOperationException ex) {
                // An InvocationTargetException is unwrapped so the game's own exception shows in
                // the failure.
                throw new AssertionError(ex.getCause() != null ? ex.getCause() : ex);
            }
        }
        throw new AssertionError("no method " + name);
    }

    // Display.vibrate goes to the emulated device; a proxy in front of it counts the calls.
    private static Device realDevice;

    /**
     * Counts vibrate calls by putting a proxy in DeviceFactory's static device field;
     * unhookVibration must follow.
     */
    private static AtomicInteger hookVibration() throws Exception {
        AtomicInteger count = new AtomicInteger();
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        // The real device is kept so the proxy can forward to it and unhookVibration can put it
        // back.
        realDevice = (Device) f.get(null);
        // The proxy implements only Device and forwards every call, counting those named vibrate.
        f.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, m, a) -> {
            if (m.getName().equals("vibrate")) count.incrementAndGet();
            try {
                return m.invoke(realDevice, a);
            } catch (InvocationTargetException ex) {
                // The real device's own exception is rethrown, not the reflection wrapper.
                throw ex.getCause();
            }
        }));
        return count;
    }

    private static void unhookVibration() throws Exception {
        // Restores the device saved by the last hookVibration call.
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        f.set(null, realDevice);
    }
}
