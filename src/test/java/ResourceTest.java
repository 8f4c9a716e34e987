import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** Every resource the game loads, read through the game's own loaders. */
public class ResourceTest {
    private final GameHarness h = new GameHarness();

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    private Object invoke(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(h.canvas, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    @Test
    public void everyResourceLoads() throws Exception {
        h.start();
        GameHarness.waitUntil("title", () -> h.getInt("screenState") == 11, 20000);
        // run() has read the fonts: the widths cover every glyph slot drawText can compute.
        assertEquals(320, ((short[]) h.get("fontWidths")).length);
        for (String font : new String[] {"fontImage", "fontMenu", "fontHighlight", "fontGray"}) {
            assertNotNull(font, h.get(font));
        }
        Object[][] frames = {{7, "effect", -1}, {0, "billy", 0}, {0, "billy", -1}, {1, "zako", -1}, {1, "zako", 1},
            {2, "abobo", 3}, {2, "abobo", 5}, {4, "bull", -1}, {5, "willy", -1}, {6, "obj", -1}};
        for (Object[] f : frames) {
            assertTrue(f[1] + " " + f[2], (Boolean) invoke("loadFrames", f));
        }
        Object[][] icons = {{3, "title", -1}, {3, "title", 7}, {0, "wall1", -1}, {2, "arm", -1}, {1, "wall2", -1},
            {4, "copy", -1}, {1, "cursor", -1}};
        for (Object[] i : icons) {
            assertTrue(i[1] + " " + i[2], (Boolean) invoke("loadIcon", i));
        }
        assertTrue((Boolean) invoke("loadHudImage", 0, "screen"));
        assertTrue((Boolean) invoke("loadHudImage", 1, "face"));
        for (int stage = 0; stage < 3; stage++) {
            assertTrue((Boolean) invoke("loadTileSheet", "stg" + stage));
            invoke("loadMapTiles", stage);
            invoke("loadFloorMap", stage);
            int columns = ((int[]) h.get("blockData")).length / 8;
            assertEquals("4 depth rows per map column", columns * 4, ((int[]) h.get("mapCells")).length);
        }
        int[][][] conv = (int[][][]) h.get("convTables");
        int[][][] act = (int[][][]) h.get("actTables");
        for (int sheet : new int[] {0, 1, 2, 4, 5, 6, 7}) {
            conv[sheet] = null;
            act[sheet] = null;
            invoke("loadConvTable", sheet);
            invoke("loadActTable", sheet);
            assertTrue("conv_" + sheet, conv[sheet].length > 0);
            assertTrue("act_" + sheet, act[sheet].length > 0);
        }
        assertNotNull(getClass().getResource("/over.png"));
        assertNotNull(getClass().getResource("/TecToy_LOGO.png"));
        // Tracks below 8 are effects (wav), the rest music (mid); playTrack creates a player for each.
        for (int track : new int[] {0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13, 14}) {
            h.set("soundPlayer", null);
            invoke("playTrack", track);
            assertNotNull("track " + track, h.get("soundPlayer"));
        }
    }
}
