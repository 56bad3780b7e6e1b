/*
 * Opens About from main menu entry 6, then checks the talk string it shows, how far it scrolls and
 * that right soft returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest extends GameHost {

    @Test
    public void showsTheAboutTextScrollsOnceAndGoesBack() throws Exception {
        start(false);
        menu(6);
        press(FIRE);
        assertEquals(GameCanvas.STATE_ABOUT, GameCanvas.gameState);
        frames(2);
        assertEquals(GameCanvas.talkStrings[160], GameCanvas.currentText);
        // Two DOWN presses leave the position at 9, one step, where help reaches 18.
        press(DOWN, DOWN);
        assertEquals("the about page scrolls one step only", 9, GameCanvas.scrollPos);
        press(UP);
        assertEquals(0, GameCanvas.scrollPos);
        press(SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.gameState);
    }
}
