/*
 * Types four-digit codes into level 3's code box. enter starts event 15 at x 360 and presses FIRE
 * until scene step 30, where digits are accepted. It then types the digits and waits for the event
 * to end. A wrong code changes nothing, while 2006 gives the weapon and six of item 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodeBoxTest extends GameHost {

    static void enter(int... digits) throws Exception {
        act(360);
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.eventActive && GameCanvas.eventId == 15;
            }
        }, 2000);
        // FIRE every 5 frames advances the event until it reaches step 30, the digit entry.
        while (GameCanvas.camera.sceneStep != 30) {
            press(FIRE);
            frames(5);
        }
        // The chars are sent as key codes, and '0' is 48, the same value as ZERO.
        press(digits);
        assertEquals(4, GameCanvas.codeDigits);
        waitFor(new Condition() {
            public boolean holds() {
                return !GameCanvas.eventActive;
            }
        }, 5000);
    }

    @Test
    public void aWrongCodeOpensNothingAndTheRightOneGivesItem4() throws Exception {
        start(false);
        newGameSkippingTutorial();
        door(400, 3);
        enter('1', '1', '1', '1');
        assertFalse(GameCanvas.hasWeapon);
        // The inventory still holds only the single starting item.
        assertEquals(1, Sprite.itemCount);
        enter('2', '0', '0', '6');
        assertTrue(GameCanvas.hasWeapon);
        assertEquals(4, GameCanvas.inventory.items[1][0]);
        assertEquals("item 4 comes six at a time", 6, GameCanvas.inventory.items[1][1]);
        assertEquals(87, GameCanvas.dialogId);
    }
}
