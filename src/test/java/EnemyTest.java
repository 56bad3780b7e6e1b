/*
 * Opens door 3 with a key given from settings and enters level 4, where the enemy hits the player
 * until no lives remain. After the first hit it checks the hurt frame and that the health bar
 * drains one segment. The test ends at game over and returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest extends GameHost {
    static final int SEGMENT = 0xffffff;   // the health bar's placeholder

    @Test
    public void theEnemyTakesEveryLifeAndTheGameIsOver() throws Exception {
        start(false);
        newGameSkippingTutorial();
        door(400, 3);
        inGameMenu(1);
        // In settings, # then UP and FIRE give the master key, and right soft leaves settings.
        press(POUND, UP, FIRE, SOFT_RIGHT);   // the master key opens door 3
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.gameState);
        act(420);
        closeDialog();
        door(420, 4);
        frames(2);
        // At full lives the segment at x 92 is drawn.
        assertEquals(SEGMENT, pixel(92, 186));
        waitLives(4);
        assertEquals("the enemy's hit is the hurt action", 7, player().frame);
        frames(10);
        // One life lost clears the segment at x 92 while x 82 is still drawn.
        assertTrue("the bar drains the lost life", pixel(92, 186) != SEGMENT && pixel(82, 186) == SEGMENT);
        // Waits through 3, 2 and 1 lives in turn, each wait allowing up to 30 s.
        for (int lives = 3; lives > 0; lives--) {
            waitLives(lives);
        }
        waitState(GameCanvas.STATE_GAME_OVER, 30000);
        press(FIRE);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.gameState);
    }
}
