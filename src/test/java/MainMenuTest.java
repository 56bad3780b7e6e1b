/*
 * Walks the main menu from its first entry, index 2, to its last, index 8, and back one step. It
 * checks that the selection stops at both ends. It also checks that the arrow pixels at (48, 190)
 * and (148, 190) are lit only when another entry lies on that side.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends GameHost {
    static final int MARK = 0xe6d23c;   // the placeholder of the arrow marks

    @Test
    public void leftAndRightWalkTheSevenEntriesWithArrowsOnlyWhereThereIsMore() throws Exception {
        start(false);
        assertEquals(2, GameCanvas.selectedMenu);
        press(LEFT);
        assertEquals("no entry before the first", 2, GameCanvas.selectedMenu);
        frames(2);
        assertEquals("no left arrow on the first entry", 0, pixel(48, 190));
        assertEquals(MARK, pixel(148, 190));
        // Six presses take the index from 3 to 8, which with the starting entry makes seven
        // entries.
        for (int n = 3; n <= 8; n++) {
            press(RIGHT);
            assertEquals(n, GameCanvas.selectedMenu);
        }
        press(RIGHT);
        assertEquals("no entry after the last", 8, GameCanvas.selectedMenu);
        frames(2);
        assertEquals(MARK, pixel(48, 190));
        assertEquals("no right arrow on the last entry", 0, pixel(148, 190));
        press(LEFT);
        assertEquals(7, GameCanvas.selectedMenu);
        frames(2);
        assertEquals(MARK, pixel(48, 190));
        assertEquals(MARK, pixel(148, 190));
    }
}
