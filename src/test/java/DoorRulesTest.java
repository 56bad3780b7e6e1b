/*
 * Checks a locked door at level 3's x 420. With no key, and with a key lacking this door's bit, it
 * shows dialogs 76 and 77. After the key at x 200 sets bit 2, the door opens with dialog 78 and
 * the key is used up. It then checks that door 3 links to level 4 and that the player comes back
 * to x 420 with the door still open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoorRulesTest extends GameHost {

    /**
     * The sprite at index 2, whose frame is 1 while the door is shut and 0 once it is open.
     */
    static Sprite door3() {
        return GameCanvas.sprites[2];
    }

    @Test
    public void aLockedDoorOpensOnlyWithItsKeyBitAndUsesOneKey() throws Exception {
        start(false);
        newGameSkippingTutorial();
        door(400, 3);
        act(420);
        frames(1);
        assertEquals("locked, and no key", 76, GameCanvas.dialogId);
        closeDialog();
        // Bit 1 alone: a key is held, but this door needs bit 2.
        GameCanvas.doorKeys = 1 << 1;
        GameCanvas.hasKey = true;
        act(420);
        frames(1);
        assertEquals("a key, but not this door's bit", 77, GameCanvas.dialogId);
        assertEquals(1, door3().frame);
        closeDialog();
        act(200);
        frames(1);
        // The pickup ORs bit 2 into the existing bit 1, so 2 | 4 = 6.
        assertEquals("the key sets its bit", 1 << 1 | 1 << 2, GameCanvas.doorKeys);
        assertEquals(2, GameCanvas.inventory.items[1][0]);
        closeDialog();
        act(420);
        frames(1);
        assertEquals(78, GameCanvas.dialogId);
        assertEquals("the door opens", 0, door3().frame);
        assertTrue(GameCanvas.doorOpen[3]);
        // After the door opens, the key's row holds item 5 and the item count stays at 2.
        assertEquals("and uses up the key", 5, GameCanvas.inventory.items[1][0]);
        assertEquals(2, Sprite.itemCount);
        closeDialog();
        door(420, 4);
        assertEquals("door 3 leads to the other level of its link", 100, player().offsetX);
        // Coming back through door 3 from level 4 places the player at the door's own x.
        door(100, 3);
        assertEquals("back at the door it came through", 420, player().offsetX);
        assertEquals("which stays open", 0, door3().frame);
        assertFalse(GameCanvas.dialogActive);
    }
}
