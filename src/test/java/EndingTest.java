/*
 * Reaches the good ending: the save point in level 2 reveals the code, then the exit door at x 100
 * in level 31 starts event 12. FIRE is pressed at four scene steps until play ends in the ending
 * screen, which clears the checkpoint. The endings list then marks the third row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest extends GameHost {

    @Test
    public void theExitDoorWithTheCodeKnownEndsTheGameWell() throws Exception {
        start(false);
        newGameSkippingTutorial();
        door(400, 3);
        door(300, 2);
        finishScene(2);
        // The save point at x 300 in level 2 sets codeKnown before the player reaches the exit
        // door.
        act(300);
        assertTrue("the save point tells the code", GameCanvas.codeKnown);
        closeDialog();
        door(100, 3);
        finishScene(3);
        door(100, 31);
        act(100);
        frames(2);
        assertTrue("the exit door starts event 12", GameCanvas.eventActive);
        assertEquals(12, GameCanvas.eventId);
        // FIRE is pressed only on frames where the step is 60, 80, 140 or 170, and the other
        // frames just advance the scene.
        while (GameCanvas.gameState == GameCanvas.STATE_PLAY) {
            int step = GameCanvas.camera.sceneStep;
            if (step == 60 || step == 80 || step == 140 || step == 170) {
                press(FIRE);
            }
            frames(1);
        }
        assertEquals("the ending screen", GameCanvas.STATE_ENDING, GameCanvas.gameState);
        assertTrue(GameCanvas.goodEnding);
        assertFalse("an ending clears the checkpoint", GameCanvas.checkpointExists);
        press(FIRE);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.gameState);
        menu(7);
        press(FIRE);
        frames(2);
        // A marked row counts over twice the non-black pixels of row 102, which stays unmarked
        // here.
        assertTrue("the third ending is marked", EndingsListTest.mark(142) > 2 * EndingsListTest.mark(102));
    }
}
