/*
 * Opens help from main menu entry 4 and checks that DOWN scrolls nine lines at a time, that UP
 * stops at the first line and that right soft returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends GameHost {

    @Test
    public void scrollsInNineLineStepsAndRightSoftGoesBack() throws Exception {
        start(false);
        menu(4);
        press(FIRE);
        assertEquals(GameCanvas.STATE_HELP, GameCanvas.gameState);
        frames(2);
        assertEquals("the text starts at its first line", 0, GameCanvas.textStartLine);
        press(DOWN);
        frames(2);
        assertEquals(9, GameCanvas.textStartLine);
        press(DOWN);
        // scrollPos moves by the same steps, 9 per DOWN, so two DOWN presses give 18.
        assertEquals(18, GameCanvas.scrollPos);
        // Three UP presses from 18 would go below zero, so the start line stops at 0.
        press(UP, UP, UP);
        frames(2);
        assertEquals("not above the first line", 0, GameCanvas.textStartLine);
        press(SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.gameState);
    }
}
