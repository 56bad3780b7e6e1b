/*
 * Starts with sound on and checks each in-game menu row: help and settings both return to play on
 * right soft, and right soft also closes the menu itself. Replacing the game's screen with another
 * Form, as an incoming call would, puts the game into its menu and turns sound off. When the
 * game's screen comes back it stays in the menu. The main menu row and the exit row are then
 * checked in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InGameMenuTest extends GameHost {

    @Test
    public void helpSettingsMainMenuBackToPlayLosingFocusAndExit() throws Exception {
        start(true);
        newGameSkippingTutorial();
        inGameMenu(0);
        assertEquals(GameCanvas.STATE_HELP, GameCanvas.gameState);
        press(SOFT_RIGHT);
        assertEquals("help goes back to play", GameCanvas.STATE_PLAY, GameCanvas.gameState);
        inGameMenu(1);
        assertEquals(GameCanvas.STATE_SETTINGS, GameCanvas.gameState);
        press(SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.gameState);
        press(SOFT_LEFT);
        assertEquals(GameCanvas.STATE_GAME_MENU, GameCanvas.gameState);
        press(SOFT_RIGHT);
        assertEquals("right soft goes back to play", GameCanvas.STATE_PLAY, GameCanvas.gameState);

        // The game's own Displayable is kept so that it can be shown again after the Form.
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        Displayable game = display.getCurrent();
        display.setCurrent(new Form("call"));
        waitState(GameCanvas.STATE_GAME_MENU, 2000);
        assertFalse("and turns sound off", GameCanvas.soundOn);
        // Showing the game again does not resume play, so the menu stays open.
        display.setCurrent(game);
        frames(2);
        assertEquals(GameCanvas.STATE_GAME_MENU, GameCanvas.gameState);

        // The menu is still on its first row, so DOWN, DOWN, FIRE choose the main menu.
        press(DOWN, DOWN, FIRE);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.gameState);
        newGameSkippingTutorial();
        inGameMenu(3);
        waitFor(new Condition() {
            public boolean holds() {
                return GameMidlet.instance == null;
            }
        }, 5000);
        assertNull("exit destroys the MIDlet", GameMidlet.instance);
    }
}
