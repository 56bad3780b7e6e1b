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
        assertEquals(GameCanvas.PHASE_6, GameCanvas.gameState);
        press(SOFT_RIGHT);
        assertEquals("help goes back to play", GameCanvas.PHASE_10, GameCanvas.gameState);
        inGameMenu(1);
        assertEquals(GameCanvas.PHASE_7, GameCanvas.gameState);
        press(SOFT_RIGHT);
        assertEquals(GameCanvas.PHASE_10, GameCanvas.gameState);
        press(SOFT_LEFT);
        assertEquals(GameCanvas.PHASE_18, GameCanvas.gameState);
        press(SOFT_RIGHT);
        assertEquals("right soft goes back to play", GameCanvas.PHASE_10, GameCanvas.gameState);

        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        Displayable game = display.getCurrent();
        display.setCurrent(new Form("call"));
        waitState(GameCanvas.PHASE_18, 2000);
        assertFalse("and turns sound off", GameCanvas.soundOn);
        display.setCurrent(game);
        frames(2);
        assertEquals(GameCanvas.PHASE_18, GameCanvas.gameState);

        press(DOWN, DOWN, FIRE);
        assertEquals(GameCanvas.PHASE_21, GameCanvas.gameState);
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
