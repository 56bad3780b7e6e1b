/*
 * Checks that Sprite.saveCheckpoint and Sprite.restoreCheckpoint bring back the game's state. fill
 * writes values derived from a seed into every field the test covers, and state turns those fields
 * into one string. The test saves seed 2, overwrites everything with seed 7, restores, and
 * compares the two strings. The game is first moved to the main menu so that nothing changes the
 * fields between these calls.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheckpointRulesTest extends GameHost {

    /** Sets every field the checkpoint keeps from one seed; another seed gives other values. */
    static void fill(int v) {
        GameCanvas.levelIndex = v;
        GameCanvas.camera.offsetX = v + 1;
        GameCanvas.player.offsetX = v + 2;
        // Even seeds make b true, so seeds 2 and 7 give every one of these booleans opposite
        // values.
        boolean b = v % 2 == 0;
        GameCanvas.phoneRinging = b;
        GameCanvas.introPending = !b;
        GameCanvas.secondIntroPending = b;
        GameCanvas.hasWeapon = !b;
        GameCanvas.hasAmmo = b;
        GameCanvas.hasKey = !b;
        GameCanvas.noteFound = b;
        GameCanvas.clueFound = !b;
        GameCanvas.codeKnown = b;
        GameCanvas.lockdown = !b;
        GameCanvas.pendingUnlock = b;
        GameCanvas.eventsEnabled = !b;
        GameCanvas.doorKeys = v + 3;
        GameCanvas.lastDoor = v + 4;
        Sprite.itemCount = v + 5;
        Sprite.lives = v + 6;
        Sprite.selectedItem = v + 7;
        Sprite.selectedCount = v + 8;
        GameCanvas.inventory.cursorIndex = v + 9;
        GameCanvas.inventory.scrollOffset = v + 10;
        GameCanvas.timerRunning = b;
        GameCanvas.timerMinutes = v + 11;
        GameCanvas.timerTens = v + 12;
        GameCanvas.timerUnits = v + 13;
        // Eleven inventory rows, each set to item v+i with count v-i; for seed 2, row 3 becomes
        // 5/-1.
        for (int i = 0; i < 11; i++) {
            GameCanvas.inventory.items[i][0] = v + i;
            GameCanvas.inventory.items[i][1] = v - i;
        }
        // One loop fills arrays of 61, 33, 20 and 4 entries. c is true at every third index,
        // shifted by the seed: seed 2 marks indices 1, 4, 7…, and seed 7 marks 2, 5, 8…, so the
        // two seeds differ at every index.
        for (int i = 0; i < 61; i++) {
            boolean c = (i + v) % 3 == 0;
            GameCanvas.eventFlags[i] = c;
            if (i < 33) {
                GameCanvas.sceneSeen[i] = c;
                GameCanvas.doorOpen[i] = !c;
                GameCanvas.doorStates[i] = v + i;
            }
            if (i < 20) {
                GameCanvas.defeated[i] = c;
            }
            if (i < 4) {
                GameCanvas.keyFlags[i] = !c;
            }
        }
    }

    /**
     * Lets a single assertEquals cover every field. The booleans and the three timer digits are
     * appended with no separators, but their runs still differ between seeds 2 and 7.
     */
    static String state() {
        StringBuilder s = new StringBuilder();
        s.append(GameCanvas.levelIndex).append(',').append(GameCanvas.camera.offsetX).append(',')
                .append(GameCanvas.player.offsetX).append(',').append(GameCanvas.phoneRinging)
                .append(GameCanvas.introPending).append(GameCanvas.secondIntroPending).append(GameCanvas.hasWeapon)
                .append(GameCanvas.hasAmmo).append(GameCanvas.hasKey).append(GameCanvas.noteFound)
                .append(GameCanvas.clueFound).append(GameCanvas.codeKnown).append(GameCanvas.lockdown)
                .append(GameCanvas.pendingUnlock).append(GameCanvas.eventsEnabled).append(',')
                .append(GameCanvas.doorKeys).append(',').append(GameCanvas.lastDoor).append(',').append(Sprite.itemCount)
                .append(',').append(Sprite.lives).append(',').append(Sprite.selectedItem).append(',')
                .append(Sprite.selectedCount).append(',').append(GameCanvas.inventory.cursorIndex).append(',')
                .append(GameCanvas.inventory.scrollOffset).append(',').append(GameCanvas.timerRunning).append(',')
                .append(GameCanvas.timerMinutes).append(GameCanvas.timerTens).append(GameCanvas.timerUnits);
        // Walks every row of items, not only the 11 that fill sets, so any further rows are
        // compared as they stand.
        for (int[] item : GameCanvas.inventory.items) {
            s.append(',').append(item[0]).append('/').append(item[1]);
        }
        // Whole arrays are printed, including any entries beyond the ones fill sets.
        s.append(java.util.Arrays.toString(GameCanvas.eventFlags)).append(java.util.Arrays.toString(GameCanvas.sceneSeen))
                .append(java.util.Arrays.toString(GameCanvas.doorOpen)).append(java.util.Arrays.toString(GameCanvas.doorStates))
                .append(java.util.Arrays.toString(GameCanvas.defeated)).append(java.util.Arrays.toString(GameCanvas.keyFlags));
        return s.toString();
    }

    @Test
    public void restoreBringsBackEverySavedField() throws Exception {
        start(false);
        newGameSkippingTutorial();
        inGameMenu(2);
        assertEquals("the game stands still in the main menu", GameCanvas.STATE_MAIN_MENU, GameCanvas.gameState);
        // If the checkpoint misses a field, that field keeps its seed-7 value after restore, and
        // the strings differ.
        fill(2);
        String saved = state();
        Sprite.saveCheckpoint();
        fill(7);
        Sprite.restoreCheckpoint();
        assertEquals(saved, state());
    }
}
