/*
 * Turns invincibility on from settings, takes an enemy hit in level 4 without losing a life, then
 * turns it off and loses one. It then uses item 9 at four lives and checks that healing stops at
 * five.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LivesRulesTest extends GameHost {

    /**
     * Frame 7 is the hurt action, as the enemy test also checks.
     */
    static void waitHit() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return player().frame == 7;
            }
        }, 30000);
    }

    @Test
    public void invincibleKeepsLivesAndHealingStopsAtTheMaximum() throws Exception {
        start(false);
        newGameSkippingTutorial();
        act(250);
        closeDialog();
        door(400, 3);
        inGameMenu(1);
        // In settings, # then UP and FIRE give the master key, and DOWN and FIRE turn
        // invincibility on.
        press(POUND, UP, FIRE, DOWN, FIRE, SOFT_RIGHT);
        assertEquals(true, GameCanvas.invincible);
        act(420);
        closeDialog();
        door(420, 4);
        waitHit();
        assertEquals("invincible: a hit costs nothing", 5, Sprite.lives);
        inGameMenu(1);
        // In settings, # then DOWN and FIRE turn invincibility off.
        press(POUND, DOWN, FIRE, SOFT_RIGHT);
        assertEquals(false, GameCanvas.invincible);
        waitLives(4);
        // Item 9 would add three to four lives, but the count stops at five.
        press(POUND, RIGHT, FIRE);
        assertEquals("item 9 heals up to the maximum only", 5, Sprite.lives);
    }
}
