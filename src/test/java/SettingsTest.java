/*
 * Opens settings from menu entry 5, turns sound on with fire and off with left soft, then uses #
 * to reach the cheats. There, fire on the first row toggles the master key, which sets 4095, bits
 * 0 to 11, and fire one row down toggles invincibility.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest extends GameHost {

    @Test
    public void soundOnAndOffThenCheatsMasterKeyAndInvincible() throws Exception {
        start(false);
        menu(5);
        press(FIRE);
        assertEquals(GameCanvas.STATE_SETTINGS, GameCanvas.gameState);
        press(FIRE);
        assertTrue(GameCanvas.soundOn);
        press(SOFT_LEFT);
        assertFalse(GameCanvas.soundOn);
        press(POUND);
        assertEquals("# opens the cheat settings", GameCanvas.STATE_CHEATS, GameCanvas.gameState);
        press(FIRE);
        frames(1);
        assertEquals("the master key sets all 12 key bits", 4095, GameCanvas.doorKeys);
        press(DOWN, FIRE);
        assertTrue(GameCanvas.invincible);
        // Back on the master key row, a second fire clears every key bit.
        press(UP, FIRE);
        frames(1);
        assertEquals(0, GameCanvas.doorKeys);
        press(SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.gameState);
    }
}
