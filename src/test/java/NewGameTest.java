/*
 * Starts a new game from the main menu, lets the intro crawl, skips it to loading, then plays the
 * tutorial in level 31 by answering each waiting step with the key its dialog asks for. Once scene
 * 31 is seen, it checks that the notebook is in the first inventory slot, that the player walks
 * right, and that acting near x 250 adds item 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameHost {

    /** The key each waiting step of the tutorial asks for in its dialog. */
    static int keyFor(int step) {
        // Steps 180 and 240 give 0 here because the loop double-taps for them, and 0 means no
        // press.
        switch (step) {
            case 150: return RIGHT;
            case 210: case 300: return LEFT;
            case 330: return UP;
            case 410: return FIRE;
            case 460: return POUND;
            case 490: return ZERO;
            default: return 0;
        }
    }

    @Test
    public void introCrawlSkipLoadingTutorialThenWalkingAndActing() throws Exception {
        start(false);
        press(FIRE);
        assertEquals(GameCanvas.STATE_INTRO, GameCanvas.gameState);
        frames(3);
        int offset = GameCanvas.textOffsetY;
        frames(20);
        assertTrue("the intro crawls up", GameCanvas.textOffsetY < offset);
        press(SOFT_RIGHT);
        assertEquals("right soft skips to loading", GameCanvas.STATE_LOAD_LEVEL, GameCanvas.gameState);
        waitState(GameCanvas.STATE_PLAY, 10000);
        assertEquals(31, GameCanvas.levelIndex);
        frames(5);
        assertEquals("the tutorial opens with its first dialog", 89, GameCanvas.dialogId);
        int walkedFrom = 0;
        // Polls every two frames, so a step that lasts several polls has its key pressed again on
        // each one.
        while (!GameCanvas.sceneSeen[31]) {
            int step = GameCanvas.camera.sceneStep;
            // Keeps the player's x from the first poll at step 170; the walkedFrom == 0 guard
            // stops later polls of that step from overwriting it.
            if (step == 170 && walkedFrom == 0) {
                walkedFrom = player().offsetX;
            }
            if (step == 180 || step == 240) {
                doubleTap(step == 180 ? RIGHT : DOWN);
            } else if (keyFor(step) != 0) {
                press(keyFor(step));
            }
            frames(2);
        }
        assertTrue("the tutorial walked the player", walkedFrom > 0 && walkedFrom != player().offsetX);
        assertEquals("the notebook is in the inventory", 1, GameCanvas.inventory.items[0][0]);
        assertTrue(GameCanvas.noteUnlocked[0]);
        frames(10);
        int x = player().offsetX;
        press(RIGHT);
        frames(20);
        assertTrue("the player turns and walks right", player().offsetX > x + 10 && !player().flags[0]);
        walkTo(250);
        press(FIRE);
        frames(2);
        assertEquals("acting on the pickup gives item 9", 9, GameCanvas.inventory.items[1][0]);
        assertEquals(71, GameCanvas.dialogId);
    }
}
