/*
 * Launches the game and follows the boot states in order: the white logo, the sound prompt
 * answered yes with left soft, the loading bar, and the main menu, with level 31 already loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHost {

    @Test
    public void logoThenSoundPromptThenLoadingBarThenMainMenu() throws Exception {
        launch();
        waitState(GameCanvas.STATE_LOGO, 10000);
        frames(2);
        assertEquals("the logo screen is white", 0xffffff, pixel(5, 5));
        waitState(GameCanvas.STATE_SOUND_PROMPT, 10000);
        press(SOFT_LEFT);
        assertTrue("left soft answers yes", GameCanvas.soundOn);
        // Waiting until the loading timer passes 35 catches the bar part-filled, lit at x 95 but
        // still dark at x 125.
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == GameCanvas.STATE_LOADING && GameCanvas.stateTimer > 35;
            }
        }, 10000);
        assertEquals("the bar has filled past 30 px", 0xffffff, pixel(95, 175));
        assertEquals("but not to its end yet", 0, pixel(125, 175));
        waitState(GameCanvas.STATE_MAIN_MENU, 10000);
        assertEquals("the level loaded at boot", 31, GameCanvas.levelIndex);
    }
}
