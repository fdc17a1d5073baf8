/*
 * Checks how GameCanvas turns a raw key code into the code it gives onKeyDown: an anonymous
 * subclass answers getKeyName from the names table and records that code, and map() installs one
 * name, presses and releases the key, clears the table and returns the record. Browser.start gives
 * heldKeyIsDispatchedAgain its running screen.
 */
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas's key mapping: key names first, then raw codes by key layout, then game actions. */
public class GameCanvasTest {
    private final Hashtable<Integer, String> names = new Hashtable<>();
    /**
     * Keeps its previous value if a press delivers nothing to onKeyDown.
     */
    private int mapped;
    private final GameCanvas canvas = new GameCanvas() {
        public String getKeyName(int keyCode) {
            return names.get(keyCode);
        }

        protected void onKeyDown(int keyCode) {
            mapped = keyCode;
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
    }

    private int map(int rawCode, String name) {
        if (name != null) {
            names.put(rawCode, name);
        }
        canvas.keyPressed(rawCode);
        canvas.keyReleased(rawCode);
        names.clear();
        return mapped;
    }

    @Test
    public void mapsKeyNames() {
        assertEquals(-6, map(-100, "SK2(left)"));
        assertEquals(-7, map(-100, "sk1(right)"));
        assertEquals(-6, map(-100, "Soft1"));
        // The same name on the soft-key code -7 gives -7, not the -6 it gives on -100.
        assertEquals(-7, map(-7, "Soft1"));
        assertEquals(-7, map(-100, "Right soft"));
        assertEquals(-6, map(-6, "soft4"));
        assertEquals(-8, map(-100, "Clear"));
        assertEquals(8, map(-100, "navi-center"));
        assertEquals(1, map(-100, "\u2191"));
        assertEquals(6, map(-100, "down arrow"));
        assertEquals(2, map(-100, "sideup"));
        assertEquals(5, map(-100, "sidedown"));
        // A name on the digit code 53 leaves it unchanged, while left on 113 gives 2.
        assertEquals(53, map(53, "up"));
        assertEquals(2, map(113, "left"));
        assertEquals(113, map(113, null));
    }

    @Test
    public void mapsRawCodesByLayout() {
        assertEquals(-6, map(57345, null));
        assertEquals(-7, map(-203, null));
        assertEquals(-7, map(-22, ""));
        assertEquals(8, map(-20, null));
        assertEquals(-8, map(8, null));
        assertEquals(-10000, map(-11, null));
        assertEquals(1, map(-1, null));
        try {
            // The finally block puts the default layout -1 back for other tests.
            StringUtil.keyLayout = 0;
            assertEquals(0, map(-11, null));
            StringUtil.keyLayout = 2;
            assertEquals(0, map(-22, null));
            StringUtil.keyLayout = 3;
            assertEquals(-11, map(-11, null));
            assertEquals(-20, map(-20, null));
        } finally {
            StringUtil.keyLayout = -1;
        }
    }

    @Test
    public void heldKeyIsDispatchedAgain() throws Exception {
        Browser.open(Browser.SITE + "next.wml");
        GameController.screen.keyPressed(-2);
        // Held for a second, -2 is expected to repeat and leave the focus at index 1.
        Thread.sleep(1000);
        GameController.screen.keyReleased(-2);
        assertEquals(1, GameController.screen.focus);
    }
}
