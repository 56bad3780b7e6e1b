/*
 * Picks up item 9, chooses it from the inventory bar with # then 0, and uses it with 0 to heal. It
 * then opens the notebook's notes, where only the first entry is unlocked. Next it places item 6
 * in the bar, chooses it at the door at x 400 and stops the meter inside its window, which opens
 * door 16. Finally it checks which row paid for the use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InventoryTest extends GameHost {

    @Test
    public void pickupThenBarChooseUseAndTheNotes() throws Exception {
        start(false);
        newGameSkippingTutorial();
        // The pickup at x 250 puts item 9 into row 1, which raises the count to 2.
        act(250);
        frames(2);
        assertEquals(2, Sprite.itemCount);
        assertEquals(9, GameCanvas.inventory.items[1][0]);
        closeDialog();
        press(POUND);
        assertTrue("# opens the bar", GameCanvas.inventoryOpen);
        press(RIGHT, ZERO);
        assertEquals("0 chooses the item under the cursor", 9, Sprite.selectedItem);
        assertFalse(GameCanvas.inventoryOpen);
        // Two lives plus item 9's three gives five.
        Sprite.lives = 2;
        press(ZERO);
        assertEquals("item 9 heals three lives", 5, Sprite.lives);
        assertEquals("and is used up", 1, Sprite.itemCount);
        assertEquals(0, Sprite.selectedItem);
        // # then FIRE uses the item under the cursor, here the notebook.
        press(POUND, FIRE);
        assertTrue("using the notebook opens the notes", GameCanvas.viewingItem);
        frames(2);
        assertEquals(GameCanvas.talkStrings[1], GameCanvas.currentText);
        press(RIGHT);
        frames(2);
        assertEquals("no other entry is unlocked yet", GameCanvas.talkStrings[1], GameCanvas.currentText);
        press(FIRE);
        assertFalse(GameCanvas.viewingItem);

        // Row 1 is set directly to two units of item 6.
        GameCanvas.inventory.items[1][0] = 6;
        GameCanvas.inventory.items[1][1] = 2;
        Sprite.itemCount = 2;
        press(POUND, RIGHT, ZERO);
        assertEquals(6, Sprite.selectedItem);
        // The door's first parameter is set to 16, so using item 6 at this door works on door 16.
        GameCanvas.sprites[0].params[0] = 16;   // level 31's door 1 stands in for door 16
        walkTo(400);
        press(ZERO);
        // FIRE is pressed only while the meter is moving up with its position in 76 to 84.
        waitFor(new Condition() {
            public boolean holds() {
                Sprite meter = GameCanvas.camera;
                return meter.meterDelta > 0 && meter.meterPos >= 76 && meter.meterPos <= 84;
            }
        }, 10000);
        press(FIRE);
        while (GameCanvas.eventActive) {
            press(FIRE);
            frames(10);
        }
        assertTrue("a hit on the meter opens door 16", GameCanvas.doorOpen[16]);
        // The count falls from 2 to 1 while the notebook keeps its single unit.
        assertEquals("the notebook keeps its unit", 1, GameCanvas.inventory.items[0][1]);
        assertEquals("both units come from the chosen row of item 6", 1, Sprite.itemCount);
    }
}
