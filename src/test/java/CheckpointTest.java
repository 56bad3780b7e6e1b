/*
 * Uses Continue from main menu entry 3 with no checkpoint, which starts a new game at level 31.
 * The test then reaches level 2, whose scene saves on entry, quits to the main menu and uses
 * Continue again, which returns to level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckpointTest extends GameHost {

    @Test
    public void continueWithoutCheckpointStartsANewGameThenRestoresTheSceneCheckpoint() throws Exception {
        start(false);
        menu(3);
        press(FIRE);
        waitState(GameCanvas.STATE_INTRO, 2000);
        press(SOFT_RIGHT);
        waitState(GameCanvas.STATE_PLAY, 10000);
        assertEquals(31, GameCanvas.levelIndex);
        skipTutorial();
        door(400, 3);
        door(300, 2);
        frames(3);
        assertTrue("the scene saves on entry", GameCanvas.checkpointExists && GameCanvas.savingVisible);
        finishScene(2);
        // Left soft opens the in-game menu on its first row, and two DOWN presses then FIRE choose
        // the main menu.
        press(SOFT_LEFT, DOWN, DOWN, FIRE);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.gameState);
        menu(3);
        press(FIRE);
        waitState(GameCanvas.STATE_PLAY, 10000);
        assertEquals("Continue goes back to the saved level", 2, GameCanvas.levelIndex);
    }
}
