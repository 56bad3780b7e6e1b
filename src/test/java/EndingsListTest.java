/*
 * Opens the endings list from main menu entry 7 to measure its unmarked rows. It then plays into
 * the dodge prompt after level 2's save point and lets the player be caught, which sets
 * caughtEnding and ends in game over. Finally it checks that only the first row is now marked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingsListTest extends GameHost {

    /** Pixels of the endings list's mark column that are not black, in the row drawn at y. */
    static int mark(int y) {
        int n = 0;
        // A 46x20 box, x 130 to 175 and y to y+19.
        for (int x = 130; x < 176; x++) {
            for (int dy = 0; dy < 20; dy++) {
                if (pixel(x, y + dy) != 0) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void caughtAtTheDodgePromptThenTheListMarksThatEnding() throws Exception {
        start(false);
        menu(7);
        press(FIRE);
        assertEquals(GameCanvas.STATE_ENDINGS, GameCanvas.gameState);
        frames(2);
        // Before any ending, rows 62 and 102 give the same count, which serves as the unmarked
        // baseline.
        int unmarked = mark(62);
        assertEquals(unmarked, mark(102));
        press(SOFT_RIGHT);
        newGameSkippingTutorial();
        door(400, 3);
        door(300, 2);
        finishScene(2);
        act(200);
        closeDialog();
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.camera.sceneStep == 20;
            }
        }, 5000);
        frames(2);
        // The player's screen x is its world x minus the camera offset.
        int x = player().offsetX - GameCanvas.camera.offsetX;
        assertEquals("the dodge prompt shows over the player", 0xe6d23c, pixel(x, 52));
        // With no key pressed during the prompt, the player is caught.
        waitState(GameCanvas.STATE_GAME_OVER, 10000);
        assertTrue(GameCanvas.caughtEnding);
        press(FIRE);
        menu(7);
        press(FIRE);
        frames(2);
        // The baseline is the count taken before any ending, so marked means more than twice it.
        assertTrue("the first ending is marked", mark(62) > 2 * unmarked);
        assertEquals("the others are not", unmarked, mark(102));
        assertEquals(unmarked, mark(142));
    }
}
