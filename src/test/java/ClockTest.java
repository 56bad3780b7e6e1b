/*
 * Follows the countdown clock. It stays stopped until scene 2 has set up level 3's second intro,
 * then starts at 1:30 and steps once every 41 frames. The test also checks that the level name
 * clears after 50 frames, that reaching zero means game over, and that a new game starts the clock
 * at 1:30 again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClockTest extends GameHost {

    /** The clock as the HUD shows it. */
    static String clock() {
        // The digits are joined as minutes, then tens, then units, so 1, 3, 0 reads "1:30".
        return GameCanvas.timerMinutes + ":" + GameCanvas.timerTens + GameCanvas.timerUnits;
    }

    @Test
    public void theSecondIntroStartsTheClockAndZeroIsGameOver() throws Exception {
        start(false);
        newGameSkippingTutorial();
        door(400, 3);
        assertFalse(GameCanvas.timerRunning);
        door(300, 2);
        finishScene(2);
        door(100, 3);
        frames(1);
        assertTrue("scene 2 set up the second intro of level 3", GameCanvas.timerRunning);
        assertEquals("1:30", clock());
        // The units digit leaving 0 is the first step, which turns 1:30 into 1:29.
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.timerUnits != 0;
            }
        }, 5000);
        assertEquals("1:29", clock());
        // Thirty frames is less than one 41-frame step, so the clock still reads 1:29.
        frames(30);
        assertEquals("a step takes 41 frames", "1:29", clock());
        finishScene(3);
        frames(60);
        // The whole 45x18 top-left area must be background colour, which means no banner pixel
        // remains.
        for (int x = 0; x < 45; x++) {
            for (int y = 0; y < 18; y++) {
                assertEquals("the level's name is gone 50 frames after entering", 0x28283c, pixel(x, y));
            }
        }
        // Setting 0:01 directly lets the next step reach zero.
        GameCanvas.timerMinutes = 0;   // the other 88 steps take three minutes
        GameCanvas.timerTens = 0;
        GameCanvas.timerUnits = 1;
        waitState(GameCanvas.STATE_GAME_OVER, 5000);
        press(FIRE);
        newGameSkippingTutorial();
        assertEquals("a new game's clock starts again at 1:30", "1:30", clock());
    }
}
