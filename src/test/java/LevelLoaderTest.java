/*
 * Checks placeAtDoor, which puts the player at the x of the door in lastDoor within the current
 * level's roomData record. The camera centres 88 px left of that x, but it is clamped to 0 and to
 * the level end, 512 - 176. The game is parked in the main menu so the running game does not move
 * anything while the test sets fields directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelLoaderTest extends GameHost {

    /**
     * Writes x into bytes 5 and 6 as a big-endian 16-bit value, for example 300 gives bytes 1 and
     * 44.
     */
    static void placeAt(int door, int x) {
        GameCanvas.lastDoor = door;
        GameCanvas.roomData[3][5] = (byte) (x >> 8);   // level 3's record: door 2 is its second triple
        GameCanvas.roomData[3][6] = (byte) x;
        GameMidlet.instance.canvas.placeAtDoor();
    }

    @Test
    public void thePlayerIsPlacedAtTheDoorItCameThroughWithTheCameraInsideTheLevel() throws Exception {
        start(false);
        newGameSkippingTutorial();
        inGameMenu(2);
        assertEquals("the game stands still in the main menu", GameCanvas.STATE_MAIN_MENU, GameCanvas.gameState);
        GameCanvas.levelIndex = 3;
        placeAt(2, 300);
        assertEquals("a door mid-level is centred", 300, player().offsetX);
        assertEquals(300 - 88, GameCanvas.camera.offsetX);
        // 40 - 88 is below 0, so the camera is clamped to 0 and the player stands at 20, facing
        // forward.
        placeAt(2, 40);
        assertEquals("near the start the view is pinned at 0", 0, GameCanvas.camera.offsetX);
        assertEquals(20, player().offsetX);
        assertFalse(player().flags[0]);
        // 500 - 88 = 412 is past 336, so the camera stops at 336 and the player goes to 336 + 136
        // = 472.
        placeAt(2, 500);
        assertEquals("near the end the view is pinned at the end", 512 - 176, GameCanvas.camera.offsetX);
        assertEquals(512 - 176 + 136, player().offsetX);
        assertTrue("facing back into the level", player().flags[0]);
        // Door 9 has no entry in the record, so the player stays at 472.
        placeAt(9, 200);
        assertEquals("no door of that number: nothing moves", 512 - 176 + 136, player().offsetX);
    }
}
