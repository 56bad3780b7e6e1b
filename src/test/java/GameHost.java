import java.awt.image.BufferedImage;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs GameMidlet in MicroEmulator's headless host inside the test JVM, presses keys through the
 * host and keeps the frames it paints. Each test class gets a JVM of its own (see pom.xml).
 */
class GameHost {
    /**
     * These are the emulator's codes for the arrow keys, FIRE and the soft keys. STAR, POUND and
     * ZERO are the character codes of '*', '#' and '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35, ZERO = 48;

    /**
     * The emulator's repaint thread writes these fields while the test thread reads them, so both
     * are volatile.
     */
    static volatile int frames;
    static volatile BufferedImage screen;

    interface Condition {
        boolean holds();
    }

    /** Starts the host with the game and follows its painting from the first frame on. */
    static void launch() throws Exception {
        // The host runs on its own thread so launch can return. The system class loader lets the
        // tests read the same static GameCanvas fields the game writes.
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
            }
        }).start();
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getMicroEmulator() instanceof Common && MIDletBridge.getMIDletAccess() != null;
            }
        }, 20000);
        // emulatorContext is a private field of Common, so reflection is the only way this code
        // reaches the display component.
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        NoUiDisplayComponent display = (NoUiDisplayComponent) ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator()))
                .getDisplayComponent();
        display.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                // Each repaint replaces screen, so pixel always reads the latest frame, and frames
                // counts the repaints.
                screen = (BufferedImage) ((J2SEMutableImage) image).getImage();
                frames++;
            }
        });
    }

    /** Starts the game, answers the sound prompt and waits for the main menu. */
    static void start(boolean sound) throws Exception {
        launch();
        waitState(GameCanvas.STATE_SOUND_PROMPT, 20000);
        // SOFT_LEFT turns sound on and SOFT_RIGHT leaves it off.
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitState(GameCanvas.STATE_MAIN_MENU, 20000);
    }

    /** From the main menu: New Game, the intro skipped, until play starts with the tutorial. */
    static void newGame() throws Exception {
        menu(2);
        press(FIRE);
        waitState(GameCanvas.STATE_INTRO, 5000);
        press(SOFT_RIGHT);
        waitState(GameCanvas.STATE_PLAY, 10000);
    }

    /** New Game with the tutorial skipped by its skip key, until the player has control. */
    static void newGameSkippingTutorial() throws Exception {
        newGame();
        skipTutorial();
    }

    static void skipTutorial() throws Exception {
        while (!GameCanvas.sceneSeen[31]) {
            int step = GameCanvas.camera.sceneStep;
            // && binds before ||. The skip key goes at every step from 1 to 509 except 140, and at
            // 550. All other steps run on their own.
            if (step > 0 && step != 140 && step < 510 || step == 550) {
                press(SOFT_RIGHT);
            }
            frames(1);
        }
        // Scene 31 counts as seen before its last dialog closes, and the player has no control
        // until it does.
        waitFor(new Condition() {
            public boolean holds() {
                return !GameCanvas.dialogActive;
            }
        }, 5000);
    }

    /** Moves the main menu cursor to entry n (2 to 8). */
    static void menu(int n) throws Exception {
        while (GameCanvas.selectedMenu != n) {
            press(GameCanvas.selectedMenu < n ? RIGHT : LEFT);
        }
    }

    /** Opens the in-game menu and chooses row n: help, settings, main menu, exit. */
    static void inGameMenu(int n) throws Exception {
        // Three UP presses come first, so n counts from the help row.
        press(SOFT_LEFT, UP, UP, UP);
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static Sprite player() {
        return GameCanvas.player;
    }

    /** Walks the player to about x and stops there, facing the way it walked last. */
    static void walkTo(final int x) throws Exception {
        // Stops within 8 px of x, and fails after 11 tries rather than looping.
        for (int tries = 0; Math.abs(x - player().offsetX) > 8; tries++) {
            if (tries > 10) {
                throw new AssertionError("cannot walk to " + x + " from " + player().offsetX);
            }
            final boolean left = x < player().offsetX;
            press(left ? LEFT : RIGHT);
            frames(6);
            waitFor(new Condition() {
                public boolean holds() {
                    Sprite p = player();
                    // A walk ends within 4 px of x, when the player stops, or when it faces the
                    // other way (flags[0] is true when facing left).
                    return (left ? p.offsetX <= x + 4 : p.offsetX >= x - 4) || p.velocity == 0 || p.flags[0] != left;
                }
            }, 20000);
            if (player().frame == 1 || player().frame == 12) {
                press(UP);
            }
            frames(8);
        }
    }

    /** Walks to the object at x and presses FIRE: within 10 px the player reaches it either way. */
    static void act(int x) throws Exception {
        walkTo(x);
        press(FIRE);
    }

    /** Goes through the door at x and waits until play resumes in the next level. */
    static void door(int x, int level) throws Exception {
        act(x);
        waitState(GameCanvas.STATE_LOAD_LEVEL, 5000);
        waitState(GameCanvas.STATE_PLAY, 10000);
        assertEquals(level, GameCanvas.levelIndex);
    }

    /** Presses FIRE through the level's scene until it has been seen. */
    static void finishScene(int level) throws Exception {
        while (!GameCanvas.sceneSeen[level]) {
            press(FIRE);
            frames(10);
        }
    }

    /** Presses FIRE until the open dialog or scene text has closed. */
    static void closeDialog() throws Exception {
        while (GameCanvas.dialogActive) {
            press(FIRE);
            frames(12);
        }
    }

    /** Presses and releases a key, waiting until the game has painted two frames with it. */
    static void press(int key) throws Exception {
        // The key stays down for two painted frames, so at least one game update sees it held.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Presses a key twice within the game's double-tap window. */
    static void doubleTap(int key) throws Exception {
        press(key);
        press(key);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    static void frames(int n) throws Exception {
        // The timeout grows with n, at 5 s plus 200 ms a frame, so long waits on a slow machine do
        // not fail.
        final int until = frames + n;
        waitFor(new Condition() {
            public boolean holds() {
                return frames >= until;
            }
        }, 5000 + n * 200);
    }

    static void waitState(final int state, long millis) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == state;
            }
        }, millis);
    }

    /** Waits until the player has exactly n lives left. */
    static void waitLives(final int n) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return Sprite.lives == n;
            }
        }, 30000);
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // The message carries the game state, which shows where a wait got stuck.
                throw new AssertionError("timed out in state " + GameCanvas.gameState);
            }
            Thread.sleep(5);
        }
    }

    /** The colour of a pixel of the last painted frame, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        // Masking drops the alpha byte, so results compare with plain 0xRRGGBB constants.
        return screen.getRGB(x, y) & 0xffffff;
    }
}
