import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InventoryTest extends GameHost {

    @Test
    public void pickupThenBarChooseUseAndTheNotes() throws Exception {
        start(false);
        newGameSkippingTutorial();
        act(250);
        frames(2);
        assertEquals(2, Sprite.itemCount);
        assertEquals(9, GameCanvas.mapLayer.items[1][0]);
        closeDialog();
        press(POUND);
        assertTrue("# opens the bar", GameCanvas.inventoryOpen);
        press(RIGHT, ZERO);
        assertEquals("0 chooses the item under the cursor", 9, Sprite.selectedItem);
        assertFalse(GameCanvas.inventoryOpen);
        Sprite.lives = 2;
        press(ZERO);
        assertEquals("item 9 heals three lives", 5, Sprite.lives);
        assertEquals("and is used up", 1, Sprite.itemCount);
        assertEquals(0, Sprite.selectedItem);
        press(POUND, FIRE);
        assertTrue("using the notebook opens the notes", GameCanvas.viewingItem);
        frames(2);
        assertEquals(GameCanvas.itemNames[1], GameCanvas.currentText);
        press(RIGHT);
        frames(2);
        assertEquals("no other entry is unlocked yet", GameCanvas.itemNames[1], GameCanvas.currentText);
        press(FIRE);
        assertFalse(GameCanvas.viewingItem);
    }
}
