/*
 * Chooses Exit from main menu entry 8 and waits until GameMidlet.instance is null and the emulator
 * no longer runs a GameMidlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHost {

    @Test
    public void exitFromTheMainMenuDestroysTheMidlet() throws Exception {
        start(false);
        menu(8);
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return GameMidlet.instance == null;
            }
        }, 5000);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        assertNull(GameMidlet.instance);
    }
}
