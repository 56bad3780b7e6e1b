/*
 * Goes from level 31 through the door at x 400 to level 3 and back. It checks where the player
 * lands, that the white level-name banner shows and clears after 50 frames, and that the camera
 * centres on the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoorTest extends GameHost {

    /**
     * Counts pure white pixels in the half-open box x0..x1-1 by y0..y1-1 of the last painted
     * frame.
     */
    static int white(int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                if (pixel(x, y) == 0xffffff) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void throughADoorToLevel3WithItsBannerAndBack() throws Exception {
        start(false);
        newGameSkippingTutorial();
        door(400, 3);
        assertEquals("placed at the door it came through", 100, player().offsetX);
        frames(2);
        assertTrue("the level name banner shows", white(2, 1, 60, 16) > 0);
        frames(60);
        assertEquals("and goes after 50 frames", 0, white(2, 1, 60, 16));
        door(100, 31);
        assertEquals(400, player().offsetX);
        // The camera sits 88 px left of the player, so 400 - 88 = 312.
        assertEquals(400 - 88, GameCanvas.camera.offsetX);
    }
}
