/*
 * Drives the game's actors from one class. The player, enemies, pickups, doors, camera, inventory
 * bar, dialog text and the actor that runs scripts all share these fields and are told apart by
 * state. loadFrameTables sizes static per-type tables and loadSprite fills them from a stream.
 * loadSpriteData and chooseFrame place an actor; updateState then runs its per-tick logic, and
 * drawAt renders it through drawFrame and advances its animation. Scripted events (startEvent,
 * runEvent) and cutscenes (updateScene) move through sceneStep while reading and writing
 * GameCanvas statics, which saveCheckpoint and restoreCheckpoint copy, and playSound keeps a
 * single media player.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Instances fill many roles reached through GameCanvas, such as player, camera, inventory,
 * dialogSprite, loadingSprite, promptSprite and doorSprite, and each role uses only the fields its
 * own methods touch. Static fields are shared by all instances, so itemCount, lives, selectedItem
 * and dialogText belong to the whole game rather than to one actor.
 */
public class Sprite {
    // Sprite type ids, each followed by the animation ids of that type.
    public static final int TYPE_0 = 0;
    public static final int TYPE_0_ANIM_0 = 0;
    public static final int TYPE_0_ANIM_1 = 1;
    public static final int TYPE_0_ANIM_2 = 2;
    public static final int TYPE_0_ANIM_3 = 3;
    public static final int TYPE_0_ANIM_4 = 4;
    public static final int TYPE_0_ANIM_5 = 5;
    public static final int TYPE_0_ANIM_6 = 6;
    public static final int TYPE_0_ANIM_7 = 7;
    public static final int TYPE_0_ANIM_8 = 8;
    public static final int TYPE_0_ANIM_9 = 9;
    public static final int TYPE_0_ANIM_10 = 10;
    public static final int TYPE_0_ANIM_11 = 11;
    public static final int TYPE_0_ANIM_12 = 12;
    public static final int TYPE_0_ANIM_13 = 13;
    public static final int TYPE_0_ANIM_14 = 14;
    public static final int TYPE_0_ANIM_15 = 15;
    public static final int TYPE_0_ANIM_16 = 16;
    public static final int TYPE_0_ANIM_17 = 17;
    public static final int TYPE_0_ANIM_18 = 18;
    public static final int TYPE_0_ANIM_19 = 19;
    public static final int TYPE_0_ANIM_20 = 20;
    public static final int TYPE_0_ANIM_21 = 21;
    public static final int TYPE_0_ANIM_22 = 22;
    public static final int TYPE_0_ANIM_23 = 23;
    public static final int TYPE_1 = 1;
    public static final int TYPE_1_ANIM_0 = 0;
    public static final int TYPE_2 = 2;
    public static final int TYPE_2_ANIM_0 = 0;
    public static final int TYPE_2_ANIM_1 = 1;
    public static final int TYPE_2_ANIM_2 = 2;
    public static final int TYPE_2_ANIM_3 = 3;
    public static final int TYPE_3 = 3;
    public static final int TYPE_3_ANIM_0 = 0;
    public static final int TYPE_4 = 4;
    public static final int TYPE_4_ANIM_0 = 0;
    public static final int TYPE_5 = 5;
    public static final int TYPE_5_ANIM_0 = 0;
    public static final int TYPE_6 = 6;
    public static final int TYPE_6_ANIM_0 = 0;
    public static final int TYPE_7 = 7;
    public static final int TYPE_7_ANIM_0 = 0;
    public static final int TYPE_8 = 8;
    public static final int TYPE_8_ANIM_0 = 0;
    public static final int TYPE_9 = 9;
    public static final int TYPE_9_ANIM_0 = 0;
    public static final int TYPE_10 = 10;
    public static final int TYPE_10_ANIM_0 = 0;
    public static final int TYPE_11 = 11;
    public static final int TYPE_11_ANIM_0 = 0;
    public static final int TYPE_11_ANIM_1 = 1;
    public static final int TYPE_11_ANIM_2 = 2;
    public static final int TYPE_11_ANIM_3 = 3;
    public static final int TYPE_11_ANIM_4 = 4;
    public static final int TYPE_11_ANIM_5 = 5;
    public static final int TYPE_11_ANIM_6 = 6;
    public static final int TYPE_11_ANIM_7 = 7;
    public static final int TYPE_11_ANIM_8 = 8;
    public static final int TYPE_11_ANIM_9 = 9;
    public static final int TYPE_11_ANIM_10 = 10;
    public static final int TYPE_11_ANIM_11 = 11;
    public static final int TYPE_11_ANIM_12 = 12;
    public static final int TYPE_11_ANIM_13 = 13;
    public static final int TYPE_11_ANIM_14 = 14;
    public static final int TYPE_11_ANIM_15 = 15;
    public static final int TYPE_11_ANIM_16 = 16;
    public static final int TYPE_11_ANIM_17 = 17;
    public static final int TYPE_12 = 12;
    public static final int TYPE_12_ANIM_0 = 0;
    public static final int TYPE_12_ANIM_1 = 1;
    public static final int TYPE_12_ANIM_2 = 2;
    public static final int TYPE_12_ANIM_3 = 3;
    public static final int TYPE_12_ANIM_4 = 4;
    public static final int TYPE_12_ANIM_5 = 5;
    public static final int TYPE_12_ANIM_6 = 6;
    public static final int TYPE_12_ANIM_7 = 7;
    public static final int TYPE_13 = 13;
    public static final int TYPE_13_ANIM_0 = 0;
    public static final int TYPE_13_ANIM_1 = 1;
    public static final int TYPE_13_ANIM_2 = 2;
    public static final int TYPE_13_ANIM_3 = 3;
    public static final int TYPE_13_ANIM_4 = 4;
    public static final int TYPE_13_ANIM_5 = 5;
    public static final int TYPE_13_ANIM_6 = 6;
    public static final int TYPE_13_ANIM_7 = 7;
    public static final int TYPE_14 = 14;
    public static final int TYPE_14_ANIM_0 = 0;
    public static final int TYPE_14_ANIM_1 = 1;
    public static final int TYPE_14_ANIM_2 = 2;
    public static final int TYPE_14_ANIM_3 = 3;
    public static final int TYPE_14_ANIM_4 = 4;
    public static final int TYPE_14_ANIM_5 = 5;
    public static final int TYPE_14_ANIM_6 = 6;
    public static final int TYPE_14_ANIM_7 = 7;
    public static final int TYPE_15 = 15;
    public static final int TYPE_15_ANIM_0 = 0;
    public static final int TYPE_15_ANIM_1 = 1;
    public static final int TYPE_15_ANIM_2 = 2;
    public static final int TYPE_15_ANIM_3 = 3;
    public static final int TYPE_15_ANIM_4 = 4;
    public static final int TYPE_15_ANIM_5 = 5;
    public static final int TYPE_16 = 16;
    public static final int TYPE_16_ANIM_0 = 0;
    public static final int TYPE_16_ANIM_1 = 1;
    public static final int TYPE_16_ANIM_2 = 2;
    public static final int TYPE_16_ANIM_3 = 3;
    public static final int TYPE_16_ANIM_4 = 4;
    public static final int TYPE_16_ANIM_5 = 5;
    public static final int TYPE_17 = 17;
    public static final int TYPE_17_ANIM_0 = 0;
    public static final int TYPE_17_ANIM_1 = 1;
    public static final int TYPE_17_ANIM_2 = 2;
    public static final int TYPE_17_ANIM_3 = 3;
    public static final int TYPE_17_ANIM_4 = 4;
    public static final int TYPE_17_ANIM_5 = 5;
    public static final int TYPE_17_ANIM_6 = 6;
    public static final int TYPE_17_ANIM_7 = 7;
    public static final int TYPE_17_ANIM_8 = 8;
    public static final int TYPE_17_ANIM_9 = 9;
    public static final int TYPE_18 = 18;
    public static final int TYPE_18_ANIM_0 = 0;
    public static final int TYPE_18_ANIM_1 = 1;
    public static final int TYPE_18_ANIM_2 = 2;
    public static final int TYPE_18_ANIM_3 = 3;
    public static final int TYPE_19 = 19;
    public static final int TYPE_19_ANIM_0 = 0;
    public static final int TYPE_19_ANIM_1 = 1;
    public static final int TYPE_19_ANIM_2 = 2;
    public static final int TYPE_19_ANIM_3 = 3;
    public static final int TYPE_19_ANIM_4 = 4;
    public static final int TYPE_19_ANIM_5 = 5;
    public static final int TYPE_19_ANIM_6 = 6;
    public static final int TYPE_19_ANIM_7 = 7;
    public static final int TYPE_19_ANIM_8 = 8;
    public static final int TYPE_19_ANIM_9 = 9;
    public static final int TYPE_19_ANIM_10 = 10;
    public static final int TYPE_19_ANIM_11 = 11;
    public static final int TYPE_19_ANIM_12 = 12;
    public static final int TYPE_19_ANIM_13 = 13;
    public static final int TYPE_19_ANIM_14 = 14;
    public static final int TYPE_19_ANIM_15 = 15;
    public static final int TYPE_20 = 20;
    public static final int TYPE_20_ANIM_0 = 0;
    public static final int TYPE_20_ANIM_1 = 1;
    public static final int TYPE_21 = 21;
    public static final int TYPE_21_ANIM_0 = 0;
    public static final int TYPE_21_ANIM_1 = 1;
    public static final int TYPE_21_ANIM_2 = 2;
    public static final int TYPE_21_ANIM_3 = 3;
    public static final int TYPE_21_ANIM_4 = 4;
    public static final int TYPE_21_ANIM_5 = 5;
    public static final int TYPE_21_ANIM_6 = 6;
    public static final int TYPE_21_ANIM_7 = 7;
    public static final int TYPE_21_ANIM_8 = 8;
    public static final int TYPE_22 = 22;
    public static final int TYPE_22_ANIM_0 = 0;
    public static final int TYPE_23 = 23;
    public static final int TYPE_23_ANIM_0 = 0;
    public static final int TYPE_23_ANIM_1 = 1;
    public static final int TYPE_23_ANIM_2 = 2;
    public static final int TYPE_23_ANIM_3 = 3;
    public static final int TYPE_23_ANIM_4 = 4;
    public static final int TYPE_24 = 24;
    public static final int TYPE_24_ANIM_0 = 0;
    public static final int TYPE_24_ANIM_1 = 1;
    public static final int TYPE_25 = 25;
    public static final int TYPE_25_ANIM_0 = 0;
    public static final int TYPE_26 = 26;
    public static final int TYPE_26_ANIM_0 = 0;
    public static final int TYPE_26_ANIM_1 = 1;
    public static final int TYPE_26_ANIM_2 = 2;
    public static final int TYPE_26_ANIM_3 = 3;
    public static final int TYPE_27 = 27;
    public static final int TYPE_27_ANIM_0 = 0;
    public static final int TYPE_27_ANIM_1 = 1;
    public static final int TYPE_27_ANIM_2 = 2;
    public static final int TYPE_27_ANIM_3 = 3;
    public static final int TYPE_27_ANIM_4 = 4;
    public static final int TYPE_27_ANIM_5 = 5;
    public static final int TYPE_27_ANIM_6 = 6;
    public static final int TYPE_27_ANIM_7 = 7;
    public static final int TYPE_27_ANIM_8 = 8;
    public static final int TYPE_27_ANIM_9 = 9;
    public static final int TYPE_28 = 28;
    public static final int TYPE_28_ANIM_0 = 0;
    public static final int TYPE_28_ANIM_1 = 1;
    public static final int TYPE_28_ANIM_2 = 2;
    public static final int TYPE_28_ANIM_3 = 3;
    public static final int TYPE_28_ANIM_4 = 4;
    public static final int TYPE_29 = 29;
    public static final int TYPE_29_ANIM_0 = 0;
    public static final int TYPE_29_ANIM_1 = 1;
    public static final int TYPE_29_ANIM_2 = 2;
    public static final int TYPE_29_ANIM_3 = 3;
    public static final int TYPE_29_ANIM_4 = 4;
    public static final int TYPE_30 = 30;
    public static final int TYPE_30_ANIM_0 = 0;
    public static final int TYPE_30_ANIM_1 = 1;
    public static final int TYPE_31 = 31;
    public static final int TYPE_31_ANIM_0 = 0;
    public static final int TYPE_31_ANIM_1 = 1;
    public static final int TYPE_31_ANIM_2 = 2;
    public static final int TYPE_32 = 32;
    public static final int TYPE_32_ANIM_0 = 0;
    public static final int TYPE_33 = 33;
    public static final int TYPE_33_ANIM_0 = 0;
    public static final int TYPE_33_ANIM_1 = 1;
    public static final int TYPE_34 = 34;
    public static final int TYPE_34_ANIM_0 = 0;
    public static final int TYPE_34_ANIM_1 = 1;
    public static final int TYPE_34_ANIM_2 = 2;
    public static final int TYPE_35 = 35;
    public static final int TYPE_35_ANIM_0 = 0;
    public static final int TYPE_36 = 36;
    public static final int TYPE_36_ANIM_0 = 0;
    public static final int TYPE_36_ANIM_1 = 1;
    public static final int TYPE_36_ANIM_2 = 2;
    public static final int TYPE_36_ANIM_3 = 3;
    public static final int TYPE_37 = 37;
    public static final int TYPE_37_ANIM_0 = 0;
    public static final int TYPE_37_ANIM_1 = 1;
    public static final int TYPE_37_ANIM_2 = 2;
    public static final int TYPE_37_ANIM_3 = 3;
    public static final int TYPE_38 = 38;
    public static final int TYPE_38_ANIM_0 = 0;
    public static final int TYPE_38_ANIM_1 = 1;
    public static final int TYPE_39 = 39;
    public static final int TYPE_39_ANIM_0 = 0;
    public static final int TYPE_39_ANIM_1 = 1;
    public static final int TYPE_39_ANIM_2 = 2;
    public static final int TYPE_39_ANIM_3 = 3;
    public static final int TYPE_40 = 40;
    public static final int TYPE_40_ANIM_0 = 0;
    public static final int TYPE_40_ANIM_1 = 1;
    public static final int TYPE_41 = 41;
    public static final int TYPE_41_ANIM_0 = 0;
    public static final int TYPE_42 = 42;
    public static final int TYPE_42_ANIM_0 = 0;
    public static final int TYPE_42_ANIM_1 = 1;
    public static final int TYPE_42_ANIM_2 = 2;
    public static final int TYPE_42_ANIM_3 = 3;
    public static final int TYPE_42_ANIM_4 = 4;
    public static final int TYPE_42_ANIM_5 = 5;
    public static final int TYPE_42_ANIM_6 = 6;
    public static final int TYPE_42_ANIM_7 = 7;
    public static final int TYPE_43 = 43;
    public static final int TYPE_43_ANIM_0 = 0;
    public static final int TYPE_43_ANIM_1 = 1;
    public static final int TYPE_43_ANIM_2 = 2;
    public static final int TYPE_43_ANIM_3 = 3;
    public static final int TYPE_44 = 44;
    public static final int TYPE_44_ANIM_0 = 0;
    public static final int TYPE_44_ANIM_1 = 1;
    public static final int TYPE_44_ANIM_2 = 2;
    public static final int TYPE_44_ANIM_3 = 3;
    public static final int TYPE_44_ANIM_4 = 4;
    public static final int TYPE_44_ANIM_5 = 5;
    public static final int TYPE_44_ANIM_6 = 6;
    public static final int TYPE_44_ANIM_7 = 7;
    public static final int TYPE_44_ANIM_8 = 8;
    public static final int TYPE_44_ANIM_9 = 9;
    public static final int TYPE_44_ANIM_10 = 10;
    public static final int TYPE_44_ANIM_11 = 11;
    public static final int TYPE_44_ANIM_12 = 12;
    public static final int TYPE_44_ANIM_13 = 13;
    public static final int TYPE_44_ANIM_14 = 14;
    public static final int TYPE_45 = 45;
    public static final int TYPE_45_ANIM_0 = 0;
    public static final int TYPE_45_ANIM_1 = 1;
    public static final int TYPE_46 = 46;
    public static final int TYPE_46_ANIM_0 = 0;
    public static final int TYPE_46_ANIM_1 = 1;
    public static final int TYPE_46_ANIM_2 = 2;
    public static final int TYPE_47 = 47;
    public static final int TYPE_47_ANIM_0 = 0;
    public static final int TYPE_48 = 48;
    public static final int TYPE_48_ANIM_0 = 0;
    public static final int TYPE_48_ANIM_1 = 1;
    public static final int TYPE_48_ANIM_2 = 2;
    public static final int TYPE_49 = 49;
    public static final int TYPE_49_ANIM_0 = 0;
    public static final int TYPE_50 = 50;
    public static final int TYPE_51 = 51;
    public static final int TYPE_52 = 52;
    static final byte BYTE_FLAG_1 = 1;
    static final byte BYTE_FLAG_100 = 100;
    static final byte BYTE_FLAG_2 = 2;
    static final byte BYTE_FLAG_4 = 4;
    static final byte BYTE_FLAG_8 = 8;
    /**
     * computeGap indexes this by state, so it has entries for states 0 to 29. A weight w needs
     * |gap| of at least w * 2048 before a layer difference counts: weight 1 needs 2048, while
     * state 13 with weight 100 needs 204800.
     */
    static final byte[] CLASS_WEIGHTS = {1, 2, 1, 1, 1, 1, 2, 1, 2, 2, 4, 1, 1, 100, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1};
    static final byte BYTE_FLAG_1B = 1;
    static final byte BYTE_FLAG_2B = 2;
    static final byte BYTE_FLAG_3 = 4;
    static final byte BYTE_FLAG_4B = 8;
    static final byte BYTE_FLAG_5 = 16;
    public static final byte BYTE_TYPE_1 = 1;
    public static final byte BYTE_TYPE_3 = 3;
    /**
     * Per sprite type: an image id that drawFrame replaces with the id returned by
     * GameCanvas.loadImage. The value -2 means "draw nothing".
     */
    static int[] frameTable;
    static int sharedCounter;
    static int[] sharedValues;
    int recordIndex;
    /**
     * Per sprite type, four shorts per source rectangle in the image: u, v, width and height.
     * loadSprite masks width and height to 0..255, and drawFrame reads rectangle r at index r * 4.
     */
    static short[][] frameRects;
    /**
     * Per sprite type, four signed bytes per module: left, top, right and bottom of its collision
     * box relative to the actor's whole-unit position. Modules whose flag byte lacks 0x80 keep all
     * zeros, and overlapsBox treats a box whose left equals its right as no box at all.
     */
    static byte[][] collisionBoxes;
    /**
     * Per sprite type and module, a run of 4-byte parts: low byte of the rectangle index, a
     * transform byte (0x80 adds 256 to the index, 1 mirrors x, 2 mirrors y, 4 rotates), then the
     * signed x and y offsets of the part from the actor's anchor.
     */
    static byte[][][] frameModules;
    /**
     * Per sprite type and animation, pairs of bytes (module, ticks). The frame field selects the
     * animation and animStep the pair; a tick count of 0 on the last pair makes setFrame set
     * holdLastStep.
     */
    static byte[][][] animFrames;
    /**
     * Number of steps in each animation; updateFrameAnim wraps or holds once animStep passes this
     * count minus one.
     */
    static byte[][] animLengths;
    /**
     * One flag byte per animation, exactly as loadSprite reads it from the stream.
     */
    static byte[][] animFlags;
    /**
     * Up to four shorts per animation, stored at animation * 4 + k; loadSprite derives how many
     * from the block size.
     */
    static short[][] animParams;
    static short[][][][] animExtra;
    /**
     * While true, drawAt still draws each actor but skips updateFrameAnim, so animations freeze on
     * their current step and updateFrameAnim raises no finished flags.
     */
    public static boolean animationPaused = false;
    /**
     * posX and posY are fixed point with 8 fraction bits. Actors also carry an integer offset in
     * offsetX that is added to posX >> 8 wherever positions are compared or drawn.
     */
    int posX;
    int posY;
    /**
     * Layer chosen in loadSpriteData from the state, 2 when the state has no case there;
     * computeGap subtracts two actors' layers.
     */
    int layer;
    static byte[] stateBytes = new byte[45];
    /**
     * flags[0] is the horizontal direction (true moves toward smaller offsetX in updateState and
     * is passed to drawFrame as faceRight), flags[1] the vertical flip handed to drawFrame,
     * flags[2] and flags[4] come from the level record, and setFacing keeps flags[3] opposite to
     * flags[1]. updateType48 ignores actors whose flags[4] is set.
     */
    boolean[] flags = new boolean[5];
    /**
     * Two bytes copied from the level record. Pickups read params[0] as their behaviour code and
     * params[1] as an eventFlags index, doors read params[0] as their door code, and enemies of
     * states 14 to 16 use params[0] as their index into GameCanvas.defeated and as a spawn rule in
     * chooseFrame.
     */
    byte[] params;
    /**
     * Actor kind. It selects the case in updateState and also indexes every per-type table, so
     * drawFrame, setFrame and updateFrameBounds use it as the sprite type. reset sets it to -1,
     * which updateState ignores.
     */
    int state;
    /**
     * Module currently shown, taken from the current animation step; -1 makes updateFrameAnim and
     * updateFrameBounds leave the animation and the box unchanged.
     */
    int module;
    int frame;
    /**
     * Index of the current (module, ticks) pair within the animation chosen by frame.
     */
    int animStep;
    /**
     * Ticks spent on the current step. updateFrameAnim moves on once it reaches the step's tick
     * count, and a negative value stops the animation.
     */
    byte stepTicks;
    boolean holdLastStep;
    /**
     * Set by updateFrameAnim each time the animation runs past its last step. Only setFrame clears
     * it, plus handleAnimationEnd for state 11, so a state that leaves its animation alone sees it
     * true on every later tick.
     */
    public boolean finished;
    /**
     * Shared source for the 10% spawn rolls in chooseFrame.
     */
    public static Random random = new Random();
    /**
     * Collision box of the current module: left, top, right and bottom relative to the actor's
     * whole-unit position. updateFrameBounds mirrors the x pair when flags[0] is set.
     */
    byte[] bounds = new byte[4];
    /**
     * The single media player; playSound replaces it and closeMusic releases it.
     */
    static Player musicPlayer;
    boolean extraFlag;
    /**
     * Set by reset together with state -1.
     */
    boolean inactive = false;
    /**
     * Whole-unit horizontal offset. For the player it is the player's x, for the camera the scroll
     * position, and for placed enemies it is added to posX >> 8.
     */
    int offsetX;
    /**
     * Copy of offsetX taken at the start of a cutscene so the skip key in updateScene can put the
     * view and the player back.
     */
    int savedOffsetX;
    /**
     * Vertical line on which ground actors are drawn instead of their loaded y; scripts add 16 per
     * tick to it to drop an actor out of view.
     */
    int baseY;
    /**
     * Last action passed to setAction; stepPlayer hands it to followCamera so the camera margin
     * matches walking or running.
     */
    int action;
    /**
     * Starts at 2; handlePickup kind 16 adds 4 to the player's value.
     */
    int speedBonus = 2;
    static final int SEGMENTS_PER_LIFE = 6;
    static int maxLives = 5;
    /**
     * Shared life count, refilled to maxLives when setState(0) runs.
     */
    static int lives = maxLives;
    /**
     * Segments the health bar still shows. With 5 lives and 6 segments per life it starts at 30,
     * and drawHealthBar lowers it one per call toward lives * 6.
     */
    int shownSegments = maxLives * SEGMENTS_PER_LIFE;
    final int rangeFactor;
    final int rangeScale;
    /**
     * Set when a grabbing enemy catches the player. While it is true, player frame 7 only ends
     * when fire frees the player in stepPlayer.
     */
    boolean grabbed;
    /**
     * Time in milliseconds of the last walk start or down press. stepPlayer clears keyReleased
     * once this is more than 600 ms old, which closes the double-tap window.
     */
    long actionTime;
    /**
     * Hits left. loadSpriteData sets it per enemy state, each hit action in setEnemyAction lowers
     * it by one, and handleAnimationEnd checks it when the hit animation ends.
     */
    int health;
    /**
     * Enemy distances in whole units. Each range is how close the player must be before the enemy
     * turns toward them, and each reach how close before it attacks: charge and attack for state
     * 17, grab for states 12 to 14, lunge for 15 and chase for 16.
     */
    int chargeRange;
    int attackRange;
    final int attackRangeMax;
    final int cooldownMax;
    int grabRange;
    int grabReach;
    final int grabReachMax;
    /**
     * Cleared when a state 13 actor's hit animation ends at zero health; chooseFrame reads it on
     * that same instance.
     */
    boolean type13Alive;
    boolean type12Alive;
    int lungeRange;
    int lungeReach;
    final int lungeReachMax;
    int chaseRange;
    int chaseReach;
    /**
     * Ticks state 16 waits in its idle frame before deciding again; the other enemies wait 50.
     */
    final int chaseDelay;
    int spareRange;
    int spareReach;
    final int shortDelay;
    final int longDelay;
    /**
     * Width of the current level in whole units, shared by every actor. Room limits and camera
     * scrolling are measured from it.
     */
    static int levelWidth = 0;
    /**
     * Speed added to or taken from offsetX each tick in updateState, with the direction from
     * flags[0]. A negative value, such as the -2 of an enemy hit, moves the actor backwards.
     */
    int velocity;
    int accel;
    static int debugOffset;
    static int scrollState;
    /**
     * Distance from the screen edge at which the camera starts to follow: near for running, far
     * for walking.
     */
    final int cameraMarginNear;
    final int cameraMarginFar;
    /**
     * Progress of the script run by runEvent or updateScene on this actor. Steps are multiples of
     * 5 and each script returns it to 0 when it ends.
     */
    int sceneStep;
    /**
     * State of updateDodgePrompt: 0 waiting, 5 after one press, 10 dodging, 20 timed out and 30
     * succeeded.
     */
    int promptStep;
    int counter;
    /**
     * Ticks counted by updateDodgePrompt in steps 0 and 5; promptMark stores its value at the
     * first press.
     */
    int promptTimer;
    int promptMark;
    /**
     * Marker x of runTimingMeter, moved by meterDelta each tick. It starts at 20 and is not reset
     * between uses.
     */
    int meterPos;
    int meterDelta;
    /**
     * Target segments drawn by runTimingMeter, 2 pixels each from x 80.
     */
    int meterLength;
    /**
     * Pixels per tick the timing marker moves.
     */
    int meterSpeed;
    static Image cachedImage;
    static int cachedImageId;
    static int cachedValue;
    static int[] valueTable;
    static int[] indexTable;
    /**
     * Selected slot, 0 to 2, in the visible window; items[cursorIndex + scrollOffset] is the item
     * under the cursor.
     */
    int cursorIndex;
    /**
     * Current position of the flying pickup icon in screen pixels.
     */
    int flyX;
    int flyY;
    int flyTargetX;
    int flyTargetY;
    boolean flying;
    /**
     * Inventory rows of [item id, count]. The first itemCount rows hold items and later rows are
     * zero; pickUpItem appends and consumeItem closes gaps.
     */
    int[][] items;
    /**
     * Number of used inventory rows, shared by all instances and saved with checkpoints.
     */
    static int itemCount;
    /**
     * Screen x of the blinking cursor. The three slots sit at 114, 133 and 152, 19 pixels apart.
     */
    int cursorX;
    /**
     * Index of the first item shown in the three-slot window.
     */
    int scrollOffset;
    /**
     * Fixed screen coordinates in pixels for the HUD icons, cursor and arrows.
     */
    static final int ICON_X = 40;
    static final int ICON_Y = 191;
    static final int CURSOR_MIN_X = 114;
    static final int CURSOR_MID_X = 133;
    static final int CURSOR_MAX_X = 152;
    static final int CURSOR_Y = 186;
    static final int LEFT_ARROW_X = 112;
    static final int RIGHT_ARROW_X = 169;
    static final int ARROW_Y = 191;
    static final int HUD_MARK_X1 = 156;
    static final int HUD_MARK_X2 = 162;
    /**
     * Item id chosen with the zero key for quick use, 0 meaning none; selectedCount mirrors its
     * count.
     */
    static int selectedItem = 0;
    static int selectedCount = 0;
    /**
     * Checkpoint copies written by saveCheckpoint and read back by restoreCheckpoint. savedPlayerY
     * holds the player's offsetX and savedCameraY the camera's offsetX.
     */
    static int savedLevelIndex;
    static int savedPlayerY;
    static int savedCameraY;
    static int savedItemCount;
    static int savedLives;
    static int savedSelectedItem;
    static int savedSelectedCount;
    static int savedDoorKeys;
    static int savedLastDoor;
    static int savedCursorIndex;
    static int savedScrollOffset;
    static int savedTimerMinutes;
    static int savedTimerTens;
    static int savedTimerUnits;
    static boolean savedPhoneRinging;
    static boolean savedIntroPending;
    static boolean savedSecondIntroPending;
    static boolean savedHasWeapon;
    static boolean savedHasAmmo;
    static boolean savedHasKey;
    static boolean savedNoteFound;
    static boolean savedClueFound;
    static boolean savedCodeKnown;
    static boolean savedLockdown;
    static boolean savedPendingUnlock;
    static boolean savedEventsEnabled;
    static boolean savedTimerRunning;
    /**
     * Lengths must match the counts passed to System.arraycopy in both checkpoint methods.
     */
    static boolean[] savedSceneSeen = new boolean[33];
    static boolean[] savedDoorOpen = new boolean[33];
    static boolean[] savedFlags = new boolean[61];
    static boolean[] savedDefeated = new boolean[20];
    static boolean[] savedKeyFlags = new boolean[4];
    static int[][] savedItems = new int[11][2];
    static int[] savedDoorStates = new int[33];
    /**
     * Indexed by the SOUND_ constants below. playSound treats indices up to 7 as MIDI and the rest
     * as WAV, so the entries must keep this order.
     */
    static String[] soundFiles = {"/8085.mid", "/8081.mid", "/8082.mid",
            "/ayastheme-long.mid", "/ayastheme-prelude-short.mid",
            "/final.mid", "/phone.mid", "/wind.mid",
            "/alarm.wav", "/gun.wav", "/piano-cacophony.wav",
            "/shake.wav", "/pingdan.wav", "/near.wav"};
    static final int SOUND_8085 = 0;
    static final int SOUND_8081 = 1;
    static final int SOUND_8082 = 2;
    static final int SOUND_THEME_LONG = 3;
    static final int SOUND_THEME_PRELUDE = 4;
    static final int SOUND_FINAL = 5;
    static final int SOUND_PHONE = 6;
    static final int SOUND_WIND = 7;
    static final int SOUND_ALARM = 8;
    static final int SOUND_GUN = 9;
    static final int SOUND_PIANO = 10;
    static final int SOUND_SHAKE = 11;
    static final int SOUND_PINGDAN = 12;
    static final int SOUND_NEAR = 13;
    static byte spareByte;
    int frameTimer;
    int frameDelay;
    /**
     * Text of the current dialog, shared by all actors. drawAt draws it for state 52 and the wait
     * helpers refresh it from GameCanvas.dialogId.
     */
    public static String dialogText;

    /**
     * Must run before loadSprite. It sizes every per-type table to count entries and drops all data
     * loaded earlier.
     */
    public static void loadFrameTables(int count) {
        frameTable = new int[count];
        frameRects = new short[count][];
        collisionBoxes = new byte[count][];
        frameModules = new byte[count][][];
        animFrames = new byte[count][][];
        animLengths = new byte[count][];
        animFlags = new byte[count][];
        animParams = new short[count][];
        animExtra = new short[count][][][];
    }

    /**
     * Sets per-instance tuning. Every instance gets the same enemy ranges and camera margins
     * whatever its role, and params always has 2 bytes, which bounds the parameter count
     * loadSpriteData can copy.
     */
    public Sprite() {
        this.rangeFactor = 2;
        this.rangeScale = 4;
        this.health = 0;
        this.chargeRange = 110;
        this.attackRange = 50;
        this.attackRangeMax = 50;
        this.cooldownMax = 200;
        this.grabRange = 110;
        this.grabReach = 50;
        this.grabReachMax = 50;
        this.type13Alive = true;
        this.type12Alive = true;
        this.lungeRange = 110;
        this.lungeReach = 50;
        this.lungeReachMax = 50;
        this.chaseRange = 110;
        this.chaseReach = 50;
        this.chaseDelay = 80;
        this.spareRange = 110;
        this.spareReach = 50;
        this.shortDelay = 30;
        this.longDelay = 200;
        this.cameraMarginNear = 90;
        this.cameraMarginFar = 130;
        this.sceneStep = 0;
        this.promptStep = 0;
        this.counter = 0;
        this.promptTimer = 0;
        this.promptMark = 0;
        this.meterPos = 20;
        this.meterDelta = 1;
        this.meterLength = 10;
        this.meterSpeed = 4;
        this.cursorIndex = 0;
        this.items = new int[11][2];
        this.cursorX = CURSOR_MIN_X;
        this.frameTimer = 0;
        this.params = new byte[2];
    }

    /**
     * Prepares an actor for a new state. frame is set directly without setFrame, so module,
     * animStep and finished keep their old values until setFrame runs. State 0 also refills lives
     * and puts the ground line at 160.
     */
    void setState(int status) {
        this.recordIndex = -1;
        this.state = status;
        this.frame = 0;
        // setFacing(true) clears the vertical flip and sets flags[3].
        setFacing(true);
        this.offsetX = 0;
        if (this.state == 0) {
            lives = maxLives;
            this.baseY = 160;
        }
    }

    /**
     * Per-tick dispatch on state. Moving states apply velocity before their own logic: flags[0]
     * set means moving toward smaller offsetX. States without a case do nothing here.
     */
    void updateState() {
        switch (this.state) {
            // The player is moved before stepPlayer, so its room clamps and blockers see this
            // tick's new position.
            case 0:
                if (this.flags[0]) {
                    this.offsetX -= this.velocity;
                } else {
                    this.offsetX += this.velocity;
                }
                stepPlayer();
                break;
            case 11:
                updateType11();
                break;
            case 12:
                if (this.flags[0]) {
                    this.offsetX -= this.velocity;
                } else {
                    this.offsetX += this.velocity;
                }
                updateEnemy12();
                break;
            case 13:
                if (this.flags[0]) {
                    this.offsetX -= this.velocity;
                } else {
                    this.offsetX += this.velocity;
                }
                updateEnemy12();
                break;
            case 14:
                if (this.flags[0]) {
                    this.offsetX -= this.velocity;
                } else {
                    this.offsetX += this.velocity;
                }
                updateEnemy12();
                break;
            case 15:
                if (this.flags[0]) {
                    this.offsetX -= this.velocity;
                } else {
                    this.offsetX += this.velocity;
                }
                updateEnemy15();
                break;
            case 16:
                if (this.flags[0]) {
                    this.offsetX -= this.velocity;
                } else {
                    this.offsetX += this.velocity;
                }
                updateEnemy16();
                break;
            case 17:
                if (this.flags[0]) {
                    this.offsetX -= this.velocity;
                } else {
                    this.offsetX += this.velocity;
                }
                updateEnemy17();
                break;
            // States 18 and 19 are HUD actors: their update draws the health bar and the inventory
            // bar.
            case 18:
                drawHealthBar();
                break;
            case 19:
                drawInventory();
                break;
            case 33:
                updatePickup();
                break;
            case 34:
                updateDoor();
                break;
            case 48:
                if (this.flags[0]) {
                    this.offsetX -= this.velocity;
                } else {
                    this.offsetX += this.velocity;
                }
                updateType48();
                break;
            // State 50 moves like an actor and is then held inside the level by clampPosition.
            case 50:
                if (this.flags[0]) {
                    this.offsetX -= this.velocity;
                } else {
                    this.offsetX += this.velocity;
                }
                clampPosition();
                break;
            case 52:
                updateTextState();
                break;
            default:
                break;
        }
    }

    /**
     * Turns input into player actions each tick. Order matters: lives and the key timer are
     * checked first, handleAnimationEnd then chains any finished animation, locked frames return
     * early, input may start a new action, and the room clamps, blockers and interaction run last
     * on the resulting position.
     */
    void stepPlayer() {
        // Game over is requested on every tick while lives is zero or less, and the rest of the
        // tick still runs.
        if (lives <= 0) {
            triggerGameOver();
        }
        // The run test below treats a direction as a second tap when all its bits are also in
        // keyReleased. Clearing keyReleased 600 ms after actionTime means a second tap counts only
        // inside that window.
        if (System.currentTimeMillis() - this.actionTime > 600L) {
            GameCanvas.keyReleased = 0;
        }
        // counter gates the dodge, which needs more than 20 ticks since setAction(9) reset it, and
        // times grab damage in handleAnimationEnd.
        this.counter++;
        handleAnimationEnd();
        // Frame 15 locks out all input except down, which leaves via action 14.
        if (this.frame == 15) {
            if (GameCanvas.keyPressed == GameCanvas.BUTTON_DOWN) {
                setAction(14);
            }
            return;
        }
        // During the dodge (frame 9) input is ignored and only the room limits and the level 21
        // blocker apply. roomLimits holds two margins per level, the left measured from 0 and the
        // right from levelWidth. Example: levelWidth 600 and right margin 40 keep offsetX at most
        // 550.
        if (this.frame == 9) {
            if (this.offsetX < GameCanvas.roomLimits[GameCanvas.levelIndex * 2] + 10) {
                this.offsetX = GameCanvas.roomLimits[GameCanvas.levelIndex * 2] + 10;
                setAction(0);
            }
            if (this.offsetX > levelWidth - GameCanvas.roomLimits[GameCanvas.levelIndex * 2 + 1] - 10) {
                this.offsetX = levelWidth - GameCanvas.roomLimits[GameCanvas.levelIndex * 2 + 1] - 10;
                setAction(0);
            }
            // In level 21 sprite 1 blocks the player unless it shows frame 4, which event 8 sets;
            // the player stops and is pushed 5 units back against its direction.
            if (GameCanvas.levelIndex == 21
                    && ((GameCanvas.sprites[1].frame != 4) & overlapsActor(GameCanvas.sprites[1]))) {
                setAction(0);
                if (this.flags[0]) {
                    this.offsetX += 5;
                } else {
                    this.offsetX -= 5;
                }
            }
            return;
        }
        // While the shot animation (frame 8) plays, every overlapping enemy is given its hit
        // action unless it is already in one of its hit animations. State 16 has no such guard, so
        // it is hit again on each tick of overlap.
        if (this.frame == 8) {
            for (int i = 0; i < GameCanvas.spriteCount; i++) {
                Sprite other = GameCanvas.sprites[i];
                if (overlapsActor(other)) {
                    if ((other.state == 13 || other.state == 12 || other.state == 14)
                            & (other.frame != 2 && other.frame != 3)) {
                        other.setEnemyAction(2);
                    }
                    if ((other.state == 15) & (other.frame != 1 && other.frame != 3)) {
                        other.setEnemyAction(1);
                    }
                    if ((other.state == 17) & (other.frame != 6 && other.frame != 5 && other.frame != 8)) {
                        other.setEnemyAction(6);
                    }
                    if (other.state == 16) {
                        other.setEnemyAction(5);
                    }
                }
            }
        }
        // Frames 16 and 17, the door transitions, and frame 8 take no input.
        if ((this.frame == 17) | (this.frame == 16) | (this.frame == 8)) {
            return;
        }
        // While grabbed, only fire frees the player. Freeing also knocks back every overlapping
        // grabbing enemy of states 12, 13 and 14.
        if ((this.frame == 7) & this.grabbed) {
            if (GameCanvas.keyPressed == GameCanvas.BUTTON_FIRE) {
                setAction(6);
                this.grabbed = false;
                for (int i = 0; i < GameCanvas.spriteCount; i++) {
                    Sprite other = GameCanvas.sprites[i];
                    if (overlapsActor(other) && ((other.state == 13) | (other.state == 12) | (other.state == 14))) {
                        other.setEnemyAction(2);
                    }
                }
            }
            return;
        }
        // Left sets the direction to true and right sets it to false. Pressing against the
        // current facing first plays turn action 18. Pressing again while in frame 12 triggers
        // action 11.
        if (GameCanvas.keyPressed == GameCanvas.BUTTON_LEFT) {
            if ((this.frame == 12) & !this.flags[0]) {
                setAction(11);
                return;
            }
            // A second tap, every pressed bit still in keyReleased, runs; otherwise the player
            // walks. Walking while facing the other way first plays turn action 18, and the
            // direction is set only on the run and walk paths.
            if ((GameCanvas.keyPressed & ~GameCanvas.keyReleased) == 0) {
                setAction(12);
            } else {
                if (!this.flags[0]) {
                    setAction(18);
                    return;
                }
                // setAction(1) while already walking at speed 2 stops instead, so a repeated
                // single press toggles walking off.
                setAction(1);
            }
            setDirection(true);
        }
        if (GameCanvas.keyPressed == GameCanvas.BUTTON_RIGHT) {
            if (this.flags[0] & (this.frame == 12)) {
                setAction(11);
                return;
            }
            if ((GameCanvas.keyPressed & ~GameCanvas.keyReleased) == 0) {
                setAction(12);
            } else {
                if (this.flags[0]) {
                    setAction(18);
                    return;
                }
                setAction(1);
            }
            setDirection(false);
        }
        // Down always restarts the 600 ms window. A dodge (action 9) needs a second tap and more
        // than 20 ticks since the last dodge reset counter.
        if (GameCanvas.keyPressed == GameCanvas.BUTTON_DOWN) {
            this.actionTime = System.currentTimeMillis();
            if (((GameCanvas.keyPressed & ~GameCanvas.keyReleased) == 0) & (this.counter > 20)) {
                setAction(9);
            }
        }
        // Crouch is only allowed on certain floor cells
        if (((GameCanvas.keyPressed == GameCanvas.BUTTON_UP) & (this.frame == 0))
                && (((GameCanvas.tileData[(this.offsetX - 10) / GameCanvas.sceneInfo[1]] & 0x3f) >= 2)
                & ((GameCanvas.tileData[(this.offsetX + 5) / GameCanvas.sceneInfo[1]] & 0x3f) >= 2)
                & ((GameCanvas.tileData[(this.offsetX - 10) / GameCanvas.sceneInfo[1]] & 0x3f) <= 4)
                & ((GameCanvas.tileData[(this.offsetX + 5) / GameCanvas.sceneInfo[1]] & 0x3f) <= 4)
                & ((GameCanvas.sceneInfo[0] - 50 == 1) | (GameCanvas.sceneInfo[0] - 50 == 2)))) {
            // The tile index is x / sceneInfo[1]. Both cells at offsetX - 10 and offsetX + 5 need
            // low six bits from 2 to 4, and sceneInfo[0] must be 51 or 52. Example: tile width 16
            // and offsetX 100 test cells 5 and 6. An overlapping actor of state 25, 39 or 41 whose
            // posY >> 8 is less than baseY then blocks the crouch.
            for (int i = 0; i < GameCanvas.spriteCount; i++) {
                Sprite other = GameCanvas.sprites[i];
                if (overlapsActor(other) & this.baseY > other.posY >> 8
                        && ((other.state == 25) | (other.state == 39) | (other.state == 41))) {
                    return;
                }
            }
            setAction(13);
        }
        // Action 8 needs both hasWeapon and hasAmmo. It spends one unit of item 4 through
        // consumeItem.
        if ((GameCanvas.keyPressed == GameCanvas.BUTTON_STAR) & GameCanvas.hasWeapon & GameCanvas.hasAmmo) {
            setAction(8);
            GameCanvas.inventory.consumeItem(4);
        }
        // Up during a run (frame 12) plays action 10; up during a walk (frame 1) stops.
        if ((GameCanvas.keyPressed == GameCanvas.BUTTON_UP) & (this.frame == 12)) {
            setAction(10);
        }
        if ((GameCanvas.keyPressed == GameCanvas.BUTTON_UP) & (this.frame == 1)) {
            setAction(0);
        }
        // Zero uses the item selected in the inventory. Nothing happens when no item is
        // selected.
        if (GameCanvas.keyPressed == GameCanvas.BUTTON_ZERO && selectedItem != 0) {
            GameCanvas.inventory.useItem(selectedItem);
        }
        // The camera follows according to the action last set, which may have changed above on
        // this tick.
        followCamera(this.action);
        // Final clamp after input, with the same limits as the dodge case; hitting either edge
        // also stops the player.
        if (this.offsetX < GameCanvas.roomLimits[GameCanvas.levelIndex * 2] + 10) {
            this.offsetX = GameCanvas.roomLimits[GameCanvas.levelIndex * 2] + 10;
            setAction(0);
        }
        if (this.offsetX > levelWidth - GameCanvas.roomLimits[GameCanvas.levelIndex * 2 + 1] - 10) {
            this.offsetX = levelWidth - GameCanvas.roomLimits[GameCanvas.levelIndex * 2 + 1] - 10;
            setAction(0);
        }
        // In level 31 sprites 24 and 29 block the player while sprite 24 still shows frame 0, with
        // the same 5 unit push back.
        if (GameCanvas.levelIndex == 31 && ((GameCanvas.sprites[24].frame == 0)
                & (overlapsActor(GameCanvas.sprites[24]) | overlapsActor(GameCanvas.sprites[29])))) {
            setAction(0);
            if (this.flags[0]) {
                this.offsetX += 5;
            } else {
                this.offsetX -= 5;
            }
        }
        if (GameCanvas.levelIndex == 21
                && ((GameCanvas.sprites[1].frame != 4) & overlapsActor(GameCanvas.sprites[1]))) {
            setAction(0);
            if (this.flags[0]) {
                this.offsetX += 5;
            } else {
                this.offsetX -= 5;
            }
        }
        // Interaction runs last, once the position for this tick is final.
        checkInteract();
    }

    void updateIdle() {
    }

    /**
     * The fire bit is tested, so fire triggers interaction even when held together with other keys.
     */
    void checkInteract() {
        if ((GameCanvas.keyPressed & GameCanvas.BUTTON_FIRE) != 0) {
            interact();
        }
    }

    /**
     * Sets the player's action, restarts the animation of the same number through setFrame, then
     * sets speed. Walk (1) and run (12) toggle: asking for the speed already held (2 or 4)
     * recurses into setAction(0), which overwrites action and frame with the stand animation. Hit
     * actions 2 and 7 cost one life unless invincible, and stopping actions also halt the camera.
     * Example: walking at 2 and pressing the same direction once calls setAction(1), finds speed 2
     * and stands.
     */
    void setAction(int action) {
        this.action = action;
        setFrame(action, true);
        switch (action) {
            case 0:
                this.velocity = 0;
                GameCanvas.camera.velocity = 0;
                break;
            case 1:
                if (Math.abs(this.velocity) == 2) {
                    setAction(0);
                } else {
                    this.velocity = 2;
                }
                // actionTime is stamped even when walking toggled off, so the double-tap window in
                // stepPlayer starts from this press.
                this.actionTime = System.currentTimeMillis();
                break;
            case 2:
                if (!GameCanvas.invincible) {
                    lives--;
                }
                this.velocity = 0;
                GameCanvas.camera.velocity = 0;
                break;
            case 5:
                this.velocity = 0;
                break;
            case 7:
                if (!GameCanvas.invincible) {
                    lives--;
                }
                this.velocity = 0;
                GameCanvas.camera.velocity = 0;
                break;
            case 8:
                this.velocity = 0;
                GameCanvas.camera.velocity = 0;
                break;
            case 9:
                // Dodge speed 8; counter restarts so the next dodge waits more than 20 ticks.
                this.velocity = 8;
                this.counter = 0;
                break;
            case 12:
                if (Math.abs(this.velocity) == 4) {
                    setAction(0);
                    break;
                }
                this.velocity = 4;
                break;
            case 16:
                this.velocity = 0;
                GameCanvas.camera.velocity = 0;
                break;
            case 17:
                this.velocity = 0;
                GameCanvas.camera.velocity = 0;
                break;
            case 22:
                this.velocity = 0;
                GameCanvas.camera.velocity = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Sets the direction and recomputes the collision box, whose x extents are mirrored for
     * flags[0]. flipDirection does not, so after a flip the box updates at the next animation step
     * or setFrame.
     */
    void setDirection(boolean faceRight) {
        this.flags[0] = faceRight;
        updateFrameBounds();
    }

    void flipDirection() {
        this.flags[0] = !this.flags[0];
    }

    /**
     * Acts on the first door or untaken pickup in front of the player. Pickups are handled by
     * params[0] and then by params[1]; doors by the room table. It returns true only for the
     * object with params[1] 55, which scene 31 waits for, and every other path returns false even
     * when something happened.
     */
    boolean interact() {
        int spriteIndex = findNearbyObject();
        if (spriteIndex == -1) {
            return false;
        }
        switch (GameCanvas.sprites[spriteIndex].state) {
            case 33:
                // spriteBounds[][5] is the object's vertical placement. Objects above 130 use the
                // reaching action 5.
                if (GameCanvas.spriteBounds[spriteIndex][5] > 130) {
                    GameCanvas.player.setAction(5);
                } else {
                    GameCanvas.player.setAction(0);
                }
                // params[0] selects the pickup behaviour. Codes without their own case are handled
                // as doors by useDoor.
                switch (GameCanvas.sprites[spriteIndex].params[0]) {
                    case 0:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 3:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 12:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 13:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 14:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 15:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 16:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 17:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 20:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 21:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 22:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 23:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 24:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 25:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 26:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 27:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    case 28:
                        handlePickup(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                    default:
                        useDoor(GameCanvas.sprites[spriteIndex].params[0], spriteIndex);
                        break;
                }
                // One-shot unlock: once flags 17 and 18 are set and pendingUnlock is pending,
                // sprite 7 shows frame 0 and flag 19 and pendingUnlock are cleared.
                if (GameCanvas.eventFlags[17] & GameCanvas.eventFlags[18] & GameCanvas.pendingUnlock) {
                    GameCanvas.sprites[7].setFrame(0, true);
                    GameCanvas.eventFlags[19] = false;
                    GameCanvas.pendingUnlock = false;
                }
                // params[1] of the object marks notes and maps as found. Each found note or map
                // also becomes the one its viewer shows.
                switch (GameCanvas.sprites[spriteIndex].params[1]) {
                    case 7:
                        startEvent(16);
                        if (GameCanvas.eventsEnabled) {
                            GameCanvas.sprites[14].setFrame(0, true);
                        }
                        break;
                    case 9:
                        if (GameCanvas.eventsEnabled) {
                            GameCanvas.sprites[25].setFrame(0, true);
                        }
                        break;
                    case 14:
                        GameCanvas.noteUnlocked[8] = true;
                        GameCanvas.noteIndex = 8;
                        break;
                    case 17:
                        GameCanvas.noteUnlocked[6] = true;
                        GameCanvas.noteIndex = 6;
                        break;
                    case 18:
                        GameCanvas.noteUnlocked[7] = true;
                        GameCanvas.noteIndex = 7;
                        break;
                    case 19:
                        GameCanvas.clueFound = true;
                        GameCanvas.sprites[9].setFrame(0, true);
                        break;
                    case 20:
                        GameCanvas.noteUnlocked[4] = true;
                        GameCanvas.noteIndex = 4;
                        break;
                    case 21:
                        GameCanvas.noteUnlocked[5] = true;
                        GameCanvas.noteIndex = 5;
                        break;
                    case 22:
                        GameCanvas.mapUnlocked[3] = true;
                        GameCanvas.mapIndex = 3;
                        break;
                    case 24:
                        GameCanvas.noteUnlocked[3] = true;
                        GameCanvas.noteIndex = 3;
                        break;
                    case 26:
                        GameCanvas.noteUnlocked[2] = true;
                        GameCanvas.noteIndex = 2;
                        break;
                    case 28:
                        GameCanvas.noteUnlocked[1] = true;
                        GameCanvas.noteIndex = 1;
                        GameCanvas.hintIndex = 11;
                        break;
                    case 30:
                        GameCanvas.mapUnlocked[2] = true;
                        GameCanvas.mapIndex = 2;
                        break;
                    case 40:
                        if (GameCanvas.eventsEnabled) {
                            GameCanvas.sprites[21].setFrame(0, true);
                        }
                        break;
                    case 42:
                        GameCanvas.noteFound = true;
                        break;
                    case 43:
                        GameCanvas.mapUnlocked[0] = true;
                        GameCanvas.mapIndex = 0;
                        break;
                    case 50:
                        GameCanvas.noteUnlocked[9] = true;
                        GameCanvas.noteIndex = 9;
                        break;
                    case 55:
                        GameCanvas.noteUnlocked[0] = true;
                        GameCanvas.noteIndex = 0;
                        return true;
                    case 59:
                        GameCanvas.mapUnlocked[1] = true;
                        GameCanvas.mapIndex = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 34:
                {
                    // roomData[doorCount] holds roomCounts[doorCount] records of 1 + doorCount*3
                    // bytes each: a level index, then door triples. Each triple is an event byte
                    // followed by a short matched against the object's x position.
                    int doorCount = GameCanvas.doorCounts[GameCanvas.levelIndex];
                    int i = 0;
                    while (i < GameCanvas.roomCounts[doorCount]) {
                        // Worked offset: with doorCount 2 each record is 7 bytes, so record 3
                        // starts at 21. Its first triple has the event byte at 22 and the short at
                        // 23 and 24, and each later triple is 3 bytes further on.
                        int offset = i * (1 + doorCount * 3);
                        if (GameCanvas.roomData[doorCount][offset] == GameCanvas.levelIndex) {
                            int j = 0;
                            while (j < doorCount) {
                                if (GameCanvas.readShort(GameCanvas.roomData[doorCount], offset + 2)
                                        == GameCanvas.spriteBounds[spriteIndex][4]) {
                                    // useDoor runs on GameCanvas.doorSprite with the event byte of
                                    // the matching triple.
                                    GameCanvas.doorSprite.useDoor(GameCanvas.roomData[doorCount][offset + 1],
                                            spriteIndex);
                                    break;
                                }
                                offset += 3;
                                j++;
                            }
                            // Only the first record for this level is searched; the loop ends
                            // there whether or not a door matched.
                            break;
                        }
                        i++;
                    }
                    break;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Scans sprites in index order and returns the first door (state 34) or untaken pickup (state
     * 33, frame 0) whose x in spriteBounds[i][4] lies in a window ahead of the player. Facing
     * smaller x (flags[0]) the window is offsetX - 30 to offsetX + 10, otherwise offsetX - 10 to
     * offsetX + 30. Example: offsetX 100 facing smaller x accepts 70 to 110. Returns -1 when none
     * fits.
     */
    public int findNearbyObject() {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            boolean inFront = (this.flags[0] & (GameCanvas.spriteBounds[i][4] >= this.offsetX - 30)
                    & (GameCanvas.spriteBounds[i][4] <= this.offsetX + 10))
                    | (!this.flags[0] & (GameCanvas.spriteBounds[i][4] >= this.offsetX - 10)
                    & (GameCanvas.spriteBounds[i][4] <= this.offsetX + 30));
            if (inFront && ((GameCanvas.sprites[i].state == 34)
                    | ((GameCanvas.sprites[i].state == 33) & (GameCanvas.sprites[i].frame == 0)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Hands the player's speed and direction to the camera when the player nears a screen edge,
     * and nudges the camera one extra unit once deeper inside the margin. Walking uses the far
     * margin (130), running the near one (90). When the camera's state is 50, updateState then
     * moves it by that velocity and clamps it.
     */
    void followCamera(int action) {
        switch (action) {
            case 1:
                // Example walking toward smaller offsetX with the camera at 200: scrolling starts
                // once offsetX <= 335. At offsetX <= 330 the camera is also pulled one extra unit.
                if (this.flags[0] & (this.offsetX > 0)
                        & (this.offsetX <= GameCanvas.camera.offsetX + this.cameraMarginFar + 5)) {
                    GameCanvas.camera.velocity = this.velocity;
                    GameCanvas.camera.flags[0] = this.flags[0];
                    // The extra unit is taken only once the player is 5 units deeper than where
                    // scrolling began.
                    if (this.offsetX <= GameCanvas.camera.offsetX + this.cameraMarginFar) {
                        GameCanvas.camera.offsetX--;
                    }
                    break;
                }
                // Scrolling toward larger offsetX stops once the camera reaches levelWidth - 176,
                // so the view never passes the level end.
                if (!this.flags[0] & (GameCanvas.camera.offsetX < levelWidth - GameCanvas.SCREEN_WIDTH)
                        & (this.offsetX >= GameCanvas.camera.offsetX + GameCanvas.SCREEN_WIDTH - this.cameraMarginFar - 5)) {
                    GameCanvas.camera.velocity = this.velocity;
                    GameCanvas.camera.flags[0] = this.flags[0];
                    if (this.offsetX >= GameCanvas.camera.offsetX + GameCanvas.SCREEN_WIDTH - this.cameraMarginFar) {
                        GameCanvas.camera.offsetX++;
                    }
                    break;
                }
                GameCanvas.camera.velocity = 0;
                break;
            // A dodge always copies its speed and direction to the camera, with no margin test.
            case 9:
                if (this.flags[0]) {
                    GameCanvas.camera.velocity = this.velocity;
                    GameCanvas.camera.flags[0] = this.flags[0];
                    break;
                }
                if (!this.flags[0]) {
                    GameCanvas.camera.velocity = this.velocity;
                    GameCanvas.camera.flags[0] = this.flags[0];
                    break;
                }
                GameCanvas.camera.velocity = 0;
                break;
            case 12:
                // Example running toward smaller x with the camera at 200: scrolling starts once
                // offsetX is 295 or less, and at 290 or less the camera also moves one extra unit.
                if (this.flags[0] & (this.offsetX <= GameCanvas.camera.offsetX + this.cameraMarginNear + 5)
                        & (this.offsetX > 0)) {
                    GameCanvas.camera.velocity = this.velocity;
                    GameCanvas.camera.flags[0] = this.flags[0];
                    if (this.offsetX <= GameCanvas.camera.offsetX + this.cameraMarginNear) {
                        GameCanvas.camera.offsetX--;
                    }
                    break;
                }
                if (!this.flags[0]
                        & (this.offsetX >= GameCanvas.camera.offsetX + GameCanvas.SCREEN_WIDTH - this.cameraMarginNear - 5)
                        & (GameCanvas.camera.offsetX < levelWidth - GameCanvas.SCREEN_WIDTH)) {
                    GameCanvas.camera.velocity = this.velocity;
                    GameCanvas.camera.flags[0] = this.flags[0];
                    if (this.offsetX >= GameCanvas.camera.offsetX + GameCanvas.SCREEN_WIDTH - this.cameraMarginNear) {
                        GameCanvas.camera.offsetX++;
                    }
                    break;
                }
                GameCanvas.camera.velocity = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Chains the next action when the current animation has finished, by state and frame, and
     * reports whether the caller should treat the action as over. Because finished stays true
     * until setFrame runs, a case that changes nothing, such as player frame 7 while grabbed or an
     * enemy stagger that is still waiting, runs again on every tick.
     */
    boolean handleAnimationEnd() {
        if (this.finished) {
            if (this.state == 0) {
                switch (this.frame) {
                    // Player hit sequence 2, 3, 4 then stand; frames 5, 6, 10 and 14 return to
                    // standing.
                    case 2:
                        setAction(3);
                        break;
                    case 3:
                        setAction(4);
                        break;
                    case 4:
                        setAction(0);
                        break;
                    case 5:
                        setAction(0);
                        break;
                    case 6:
                        setAction(0);
                        break;
                    // While grabbed, frame 7 costs one life each time counter passes 100 and
                    // resets it, so about one life per 101 ticks unless invincible.
                    case 7:
                        if (!this.grabbed) {
                            setAction(0);
                        } else if (this.counter > 100) {
                            if (!GameCanvas.invincible) {
                                lives--;
                            }
                            this.counter = 0;
                        }
                        return true;
                    case 8:
                        setAction(19);
                        break;
                    case 9:
                        setAction(0);
                        return true;
                    case 10:
                        setAction(0);
                        break;
                    // End of frame 11: the player turns, and setAction(12) then finds speed 2, not
                    // 4, and sets the run speed 4.
                    case 11:
                        flipDirection();
                        this.velocity = 2;
                        setAction(12);
                        break;
                    // Crouch (13) ends in the hidden frame 15, which stepPlayer leaves only on
                    // down through action 14.
                    case 13:
                        setAction(15);
                        break;
                    case 14:
                        setAction(0);
                        break;
                    // Door transitions: 16 holds the player in action 22, and both 16 and 17 ask
                    // the canvas to change room.
                    case 16:
                        setAction(22);
                        GameCanvas.changeRoom = true;
                        break;
                    case 17:
                        GameCanvas.changeRoom = true;
                        break;
                    // Turn done: walking starts and the direction flips. If the player was already
                    // at speed 2, setAction(1) stops instead.
                    case 18:
                        setAction(1);
                        flipDirection();
                        break;
                    default:
                        break;
                }
            }
            // State 17: attack 7 and recovery 4 return to idle, 5 leads to 8, which waits for
            // counter 200 before 4. After a hit (6) it idles while health remains, else it plays
            // 5.
            if (this.state == 17) {
                switch (this.frame) {
                    case 4:
                        setEnemyAction(0);
                        return true;
                    case 5:
                        setEnemyAction(8);
                        return true;
                    case 6:
                        if (this.health > 0) {
                            setEnemyAction(0);
                            break;
                        }
                        setEnemyAction(5);
                        break;
                    case 7:
                        setEnemyAction(0);
                        return true;
                    case 8:
                        if (this.counter >= 200) {
                            setEnemyAction(4);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Grab enemies: the hit (2) becomes the stagger 3, and while alive 3 waits until
            // counter reaches 50 before walking off with action 1. At zero health it records the
            // death on every tick while finished stays true: the alive flag for 12 and 13,
            // defeated[params[0]] for 14.
            if (this.state == 13 || this.state == 12 || this.state == 14) {
                switch (this.frame) {
                    case 1:
                        setEnemyAction(0);
                        break;
                    case 2:
                        setEnemyAction(3);
                        break;
                    case 3:
                        if (this.health > 0) {
                            if (this.counter >= 50) {
                                setEnemyAction(1);
                                this.counter = 0;
                            }
                            break;
                        }
                        if (this.state == 13) {
                            this.type13Alive = false;
                        }
                        if (this.state == 12) {
                            this.type12Alive = false;
                        }
                        if (this.state == 14) {
                            GameCanvas.defeated[this.params[0]] = true;
                        }
                        break;
                    case 6:
                        setEnemyAction(0);
                        this.counter = 0;
                        return true;
                    default:
                        break;
                }
            }
            // State 15: hit 1 becomes stagger 3, attack 2 returns to idle with a fresh counter,
            // and a stagger at zero health marks the enemy defeated.
            if (this.state == 15) {
                switch (this.frame) {
                    case 1:
                        setEnemyAction(3);
                        break;
                    case 2:
                        setEnemyAction(0);
                        this.counter = 0;
                        break;
                    case 3:
                        if (this.health > 0) {
                            if (this.counter >= 50) {
                                setEnemyAction(0);
                                this.counter = 0;
                            }
                            break;
                        }
                        GameCanvas.defeated[this.params[0]] = true;
                        break;
                    default:
                        break;
                }
            }
            // State 16: the attack 2 returns to idle, and the hit 5 becomes 3 and marks the enemy
            // defeated at once, whatever health remains.
            if (this.state == 16) {
                switch (this.frame) {
                    case 2:
                        setEnemyAction(0);
                        break;
                    case 5:
                        setEnemyAction(3);
                        GameCanvas.defeated[this.params[0]] = true;
                        break;
                    default:
                        break;
                }
            }
            // State 11 clears finished itself, so it reports true once per pass through its
            // animation.
            if (this.state == 11) {
                this.finished = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Starts enemy animation action through setFrame and sets speed by state; it does not store
     * action. Hit actions (6 for 17, 2 for 12 to 14, 1 for 15, 5 for 16) lower health by one.
     * Action 2 of states 12 to 14 gives speed -2, so updateState moves the enemy against its
     * facing as knock back.
     */
    void setEnemyAction(int action) {
        setFrame(action, true);
        if (this.state == 17) {
            switch (action) {
                case 0:
                    this.velocity = 0;
                    break;
                case 1:
                    this.velocity = 4;
                    break;
                case 2:
                    this.velocity = 2;
                    break;
                case 5:
                    this.velocity = 0;
                    break;
                case 6:
                    this.health--;
                    this.velocity = 0;
                    break;
                case 7:
                    this.counter = 0;
                    break;
                default:
                    break;
            }
        }
        if (this.state == 13 || this.state == 12 || this.state == 14) {
            switch (action) {
                case 0:
                    this.velocity = 0;
                    break;
                case 2:
                    this.velocity = -2;
                    this.health--;
                    break;
                case 3:
                    this.velocity = 0;
                    break;
                case 4:
                    this.velocity = 2;
                    break;
                case 5:
                    this.velocity = 0;
                    break;
                case 6:
                    this.velocity = 2;
                    break;
                default:
                    break;
            }
        }
        if (this.state == 15) {
            switch (action) {
                case 0:
                    this.velocity = 0;
                    break;
                case 1:
                    this.health--;
                    this.velocity = 0;
                    break;
                case 2:
                    this.velocity = 2;
                    break;
                case 4:
                    this.velocity = 4;
                    break;
                default:
                    break;
            }
        }
        if (this.state == 16) {
            switch (action) {
                case 0:
                    this.velocity = 0;
                    break;
                case 1:
                    this.velocity = 2;
                    break;
                case 2:
                    this.velocity = 0;
                    break;
                case 5:
                    this.health--;
                    this.velocity = 0;
                    break;
                default:
                    break;
            }
        }
        if (this.state == 48) {
            switch (action) {
                case 0:
                    this.velocity = 0;
                    break;
                case 1:
                    this.velocity = 2;
                    break;
                case 2:
                    this.velocity = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * State 17: turns at the room margins, then follows a simple chase/attack cycle driven by
     * counter. counter saturates at 200, so handleAnimationEnd frame 8 can leave after 200 ticks.
     */
    void updateEnemy17() {
        // enemyX is in whole units: the fixed-point part plus offsetX.
        int enemyX = this.offsetX + (this.posX >> 8);
        // The player's offsetX is its whole x, so it compares directly with enemyX.
        int playerX = GameCanvas.player.offsetX;
        // Turns around within 20 units of either room limit.
        if (enemyX < GameCanvas.roomLimits[GameCanvas.levelIndex * 2] + 20) {
            flipDirection();
        }
        if (enemyX > levelWidth - GameCanvas.roomLimits[GameCanvas.levelIndex * 2 + 1] - 20) {
            flipDirection();
        }
        // While the player hides in frame 15, an idle enemy starts walking (2) and ignores the
        // player.
        if (GameCanvas.player.frame == 15) {
            if (this.frame == 0) {
                setEnemyAction(2);
            }
            return;
        }
        // Attack frame 7 hits an overlapping player unless they are dodging (9) or already caught
        // (7); the player is turned to face the enemy.
        if ((this.frame == 7) & overlapsActor(GameCanvas.player)) {
            if ((GameCanvas.player.frame == 9) | (GameCanvas.player.frame == 7)) {
                return;
            }
            GameCanvas.player.setAction(2);
            GameCanvas.player.flags[0] = !this.flags[0];
        }
        // Walking (2) becomes a charge at speed 4 within chargeRange, and a charge becomes the
        // attack within attackRange.
        if ((Math.abs(enemyX - playerX) < this.chargeRange) & (this.frame == 2)) {
            setEnemyAction(1);
        }
        if ((Math.abs(enemyX - playerX) < this.attackRange) & (this.frame == 1)) {
            setEnemyAction(7);
        }
        // Every 50 ticks in idle the enemy picks a move: it turns toward the player, then attacks
        // within attackRange or charges within chargeRange, else walks. Example: enemyX 300 and
        // playerX 260 give 40 and it attacks; playerX 250 gives 50, not below 50, so it charges.
        if ((this.frame == 0) & (this.counter >= 50)) {
            this.counter = 0;
            if ((enemyX - playerX < this.chargeRange) & (enemyX - playerX > 0)) {
                if (!this.flags[0]) {
                    flipDirection();
                }
                if ((enemyX - playerX < this.attackRange) & (enemyX - playerX > 0)) {
                    setEnemyAction(7);
                } else {
                    setEnemyAction(1);
                }
            } else if ((playerX - enemyX < this.chargeRange) & (playerX - enemyX > 0)) {
                if (this.flags[0]) {
                    flipDirection();
                }
                if ((playerX - enemyX < this.attackRange) & (playerX - enemyX > 0)) {
                    setEnemyAction(7);
                } else {
                    setEnemyAction(1);
                }
            } else {
                setEnemyAction(2);
            }
        }
        if (this.counter < 200) {
            this.counter++;
        }
        handleAnimationEnd();
    }

    /**
     * Shared logic of the grabbing enemies, states 12, 13 and 14, with the same turn, hide and
     * decision pattern as updateEnemy17 but using grabRange and grabReach, walk action 4 and lunge
     * action 6.
     */
    void updateEnemy12() {
        int enemyX = this.offsetX + (this.posX >> 8);
        int playerX = GameCanvas.player.offsetX;
        if (enemyX < GameCanvas.roomLimits[GameCanvas.levelIndex * 2] + 20) {
            flipDirection();
        }
        if (enemyX > levelWidth - GameCanvas.roomLimits[GameCanvas.levelIndex * 2 + 1] - 20) {
            flipDirection();
        }
        if (GameCanvas.player.frame == 15) {
            if ((this.frame == 0) | (this.frame == 6)) {
                setEnemyAction(4);
            }
            return;
        }
        if ((Math.abs(enemyX - playerX) < this.grabReach) & (this.frame == 4)) {
            setEnemyAction(6);
        }
        // A lunge that overlaps the player catches them: the enemy holds (5), the player plays 7
        // with grabbed set and is placed 20 units in front of the enemy, facing it. Example:
        // enemyX 300 facing smaller x puts the player at 280.
        if ((this.frame == 6) & overlapsActor(GameCanvas.player)) {
            if ((GameCanvas.player.frame == 9) | (GameCanvas.player.frame == 7)) {
                return;
            }
            setEnemyAction(5);
            GameCanvas.player.setAction(7);
            GameCanvas.player.grabbed = true;
            if (this.flags[0]) {
                GameCanvas.player.offsetX = enemyX - 20;
            } else {
                GameCanvas.player.offsetX = enemyX + 20;
            }
            GameCanvas.player.flags[0] = !this.flags[0];
        }
        // Out of grabRange the enemy walks (4) rather than idling, so it keeps moving between the
        // room limits.
        if ((this.frame == 0) & (this.counter >= 50)) {
            this.counter = 0;
            if ((enemyX - playerX < this.grabRange) & (enemyX - playerX > 0)) {
                if (!this.flags[0]) {
                    flipDirection();
                }
                if ((enemyX - playerX < this.grabReach) & (enemyX - playerX > 0)) {
                    setEnemyAction(6);
                } else {
                    setEnemyAction(4);
                }
            } else if ((playerX - enemyX < this.grabRange) & (playerX - enemyX > 0)) {
                if (this.flags[0]) {
                    flipDirection();
                }
                if ((playerX - enemyX < this.grabReach) & (playerX - enemyX > 0)) {
                    setEnemyAction(6);
                } else {
                    setEnemyAction(4);
                }
            } else {
                setEnemyAction(4);
            }
        }
        // counter stops at 50, so the next idle decision can come at once.
        if (this.counter < 50) {
            this.counter++;
        }
        handleAnimationEnd();
    }

    /**
     * State 16 uses chaseRange, chaseReach and chaseDelay and has no hiding check, so it also
     * reacts to a player in frame 15.
     */
    void updateEnemy16() {
        int enemyX = this.offsetX + (this.posX >> 8);
        int playerX = GameCanvas.player.offsetX;
        if (enemyX < GameCanvas.roomLimits[GameCanvas.levelIndex * 2] + 20) {
            flipDirection();
        }
        if (enemyX > levelWidth - GameCanvas.roomLimits[GameCanvas.levelIndex * 2 + 1] - 20) {
            flipDirection();
        }
        // Its attack puts the player in action 7 without setting grabbed, so the player's frame 7
        // ends on its own in handleAnimationEnd.
        if ((this.frame == 2) & overlapsActor(GameCanvas.player)) {
            if ((GameCanvas.player.frame == 9) | (GameCanvas.player.frame == 7)) {
                return;
            }
            GameCanvas.player.setAction(7);
            setEnemyAction(0);
            GameCanvas.player.flags[0] = !this.flags[0];
        }
        if ((Math.abs(enemyX - playerX) < this.chaseReach) & (this.frame == 1)) {
            setEnemyAction(2);
        }
        // Every chaseDelay (80) ticks in idle it decides; out of range it still walks (1).
        if ((this.frame == 0) & (this.counter >= this.chaseDelay)) {
            this.counter = 0;
            if ((enemyX - playerX < this.chaseRange) & (enemyX - playerX > 0)) {
                if (!this.flags[0]) {
                    flipDirection();
                }
                if ((enemyX - playerX < this.chaseReach) & (enemyX - playerX > 0)) {
                    setEnemyAction(2);
                } else {
                    setEnemyAction(1);
                }
            } else if ((playerX - enemyX < this.chaseRange) & (playerX - enemyX > 0)) {
                if (this.flags[0]) {
                    flipDirection();
                }
                if ((playerX - enemyX < this.chaseReach) & (playerX - enemyX > 0)) {
                    setEnemyAction(2);
                } else {
                    setEnemyAction(1);
                }
            } else {
                setEnemyAction(1);
            }
        }
        if (this.counter < this.chaseDelay) {
            this.counter++;
        }
        handleAnimationEnd();
    }

    /**
     * State 15 runs (action 4, speed 4) and lunges (action 2, speed 2) at lungeReach; like state
     * 16, its hit gives the player action 7 without grabbing.
     */
    void updateEnemy15() {
        int enemyX = this.offsetX + (this.posX >> 8);
        int playerX = GameCanvas.player.offsetX;
        if (enemyX < GameCanvas.roomLimits[GameCanvas.levelIndex * 2] + 20) {
            flipDirection();
        }
        if (enemyX > levelWidth - GameCanvas.roomLimits[GameCanvas.levelIndex * 2 + 1] - 20) {
            flipDirection();
        }
        if (GameCanvas.player.frame == 15) {
            if ((this.frame == 0) | (this.frame == 2)) {
                setEnemyAction(4);
            }
            return;
        }
        if ((this.frame == 2) & overlapsActor(GameCanvas.player)) {
            if ((GameCanvas.player.frame == 9) | (GameCanvas.player.frame == 7)) {
                return;
            }
            GameCanvas.player.setAction(7);
            setEnemyAction(0);
            GameCanvas.player.flags[0] = !this.flags[0];
        }
        // A running enemy does not start the lunge while the player dodges.
        if ((Math.abs(enemyX - playerX) < this.lungeReach) & (this.frame == 4)) {
            if (GameCanvas.player.frame == 9) {
                return;
            }
            setEnemyAction(2);
        }
        if ((this.frame == 0) & (this.counter >= 50)) {
            this.counter = 0;
            if ((enemyX - playerX < this.lungeRange) & (enemyX - playerX > 0)) {
                if (!this.flags[0]) {
                    flipDirection();
                }
                if ((enemyX - playerX < this.lungeReach) & (enemyX - playerX > 0)) {
                    setEnemyAction(2);
                } else {
                    setEnemyAction(4);
                }
            } else if ((playerX - enemyX < this.lungeRange) & (playerX - enemyX > 0)) {
                if (this.flags[0]) {
                    flipDirection();
                }
                if ((playerX - enemyX < this.lungeReach) & (playerX - enemyX > 0)) {
                    setEnemyAction(2);
                } else {
                    setEnemyAction(4);
                }
            } else {
                setEnemyAction(4);
            }
        }
        if (this.counter < 50) {
            this.counter++;
        }
        handleAnimationEnd();
    }

    /**
     * Stops (action 2) while overlapping an actor of state 29, 21 or 39 that lacks flags[4];
     * otherwise it alternates idle 0 and moving 1.
     */
    void updateType48() {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite other = GameCanvas.sprites[i];
            if (overlapsActor(other) && (((other.state == 29) | (other.state == 21)) || other.state == 39)
                    && !other.flags[4]) {
                setEnemyAction(2);
            }
        }
        // counter counts to 30 in idle and in moving, then the action swaps and counter restarts.
        if ((this.frame == 0) & (this.counter >= 30)) {
            this.counter = 0;
            setEnemyAction(1);
        }
        if ((this.frame == 1) & (this.counter >= 30)) {
            this.counter = 0;
            setEnemyAction(0);
        }
        if (this.counter < 200) {
            this.counter++;
        }
    }

    void updateDoor() {
    }

    void updatePickup() {
    }

    /**
     * Draws 30 segments 2 pixels apart from x 35: full (module 1) below lives * 6, draining (2)
     * below shownSegments and empty (3) after. Example: dropping from 5 to 4 lives shows segments
     * 24 to 29 as draining, then shownSegments falls one per call and reaches 24 after 6 calls. A
     * gain in lives snaps it up at once.
     */
    void drawHealthBar() {
        for (int i = 0; i < maxLives * SEGMENTS_PER_LIFE; i++) {
            if (i < lives * SEGMENTS_PER_LIFE) {
                drawFrame(34 + 2 * i + 1, 184, false, false, 1, this.state);
            } else if (i < this.shownSegments) {
                drawFrame(34 + 2 * i + 1, 184, false, false, 2, this.state);
            } else {
                drawFrame(34 + 2 * i + 1, 184, false, false, 3, this.state);
            }
        }
        if (this.shownSegments > lives * SEGMENTS_PER_LIFE) {
            this.shownSegments--;
        } else {
            this.shownSegments = lives * SEGMENTS_PER_LIFE;
        }
    }

    /**
     * Inventory bar and selection. While a dialog is active it only animates a flying pickup icon.
     * Pound toggles the panel and returns at once, so the toggle press does nothing else.
     */
    void drawInventory() {
        // Arrow modules: 13 idle, 14 while its direction key is pressed this tick.
        int leftArrow = 13;
        int rightArrow = 13;
        if (!GameCanvas.dialogActive) {
            // Opening stops the player and camera and puts the cursor on the first slot of the
            // unscrolled list.
            if (!GameCanvas.inventoryOpen & (GameCanvas.keyPressed == GameCanvas.BUTTON_POUND)
                    & (GameCanvas.player.frame != 15)) {
                GameCanvas.inventoryOpen = true;
                GameCanvas.player.velocity = 0;
                GameCanvas.player.setAction(0);
                GameCanvas.camera.velocity = 0;
                this.cursorX = CURSOR_MIN_X;
                this.scrollOffset = 0;
                this.cursorIndex = 0;
                return;
            }
            // Closing resets the cursor x and the scroll but keeps cursorIndex; opening resets it.
            if (GameCanvas.inventoryOpen & (GameCanvas.keyPressed == GameCanvas.BUTTON_POUND)) {
                GameCanvas.inventoryOpen = false;
                this.cursorX = CURSOR_MIN_X;
                this.scrollOffset = 0;
                return;
            }
            // The quick-use item and its count; counts of 10 or more are drawn as two digits 4
            // pixels apart.
            if (selectedItem != 0 && selectedCount > 0) {
                drawFrame(158, 163, false, false, selectedItem, this.state);
                if (selectedCount < 10) {
                    GameCanvas.loadingSprite.drawDigit(166, 170, selectedCount);
                } else {
                    GameCanvas.loadingSprite.drawDigit(162, 170, selectedCount / 10);
                    GameCanvas.loadingSprite.drawDigit(166, 170, selectedCount % 10);
                }
            }
            if (GameCanvas.inventoryOpen) {
                // Left on the first slot scrolls the window back; otherwise the cursor moves one
                // 19-pixel slot. Example: cursor 133 (index 1) moves to 114 (index 0).
                if ((GameCanvas.keyPressed == GameCanvas.BUTTON_LEFT) & (this.cursorX >= CURSOR_MIN_X)) {
                    if ((this.cursorX == CURSOR_MIN_X) & (this.scrollOffset > 0)) {
                        this.scrollOffset--;
                    }
                    if (this.cursorX > CURSOR_MIN_X) {
                        this.cursorX -= 19;
                        this.cursorIndex--;
                    }
                    leftArrow = 14;
                }
                if ((GameCanvas.keyPressed == GameCanvas.BUTTON_RIGHT) & (this.cursorX <= CURSOR_MAX_X)) {
                    // Right on the last slot scrolls only while more items lie beyond the window.
                    // Example: itemCount 5 allows scrollOffset up to 2, which shows items 2, 3 and
                    // 4.
                    if ((this.cursorX == CURSOR_MAX_X) & (this.scrollOffset < itemCount - 3)) {
                        this.scrollOffset++;
                    }
                    if (this.cursorX < CURSOR_MAX_X) {
                        this.cursorX += 19;
                        this.cursorIndex++;
                    }
                    rightArrow = 14;
                }
                // Zero copies the row under the cursor into the quick-use selection; an empty row
                // gives item 0, which clears it.
                if (GameCanvas.keyPressed == GameCanvas.BUTTON_ZERO) {
                    selectedItem = this.items[this.cursorIndex + this.scrollOffset][0];
                    selectedCount = this.items[this.cursorIndex + this.scrollOffset][1];
                    GameCanvas.inventoryOpen = false;
                }
                if (GameCanvas.keyPressed == GameCanvas.BUTTON_FIRE) {
                    GameCanvas.inventoryOpen = false;
                    useItem(this.items[this.cursorIndex + this.scrollOffset][0]);
                }
                // Name box sized to the item name in talkStrings[50 + id] at 12 pixels per
                // character, then the name is clipped into it.
                if (this.items[this.cursorIndex + this.scrollOffset][0] != 0) {
                    int len = GameCanvas.talkStrings[50 + this.items[this.cursorIndex + this.scrollOffset][0]].length();
                    drawFrame(105, 160, false, false, 15, this.state);
                    for (int i = 0; i < len; i++) {
                        drawFrame(107 + (i * 12), 160, false, false, 17, this.state);
                    }
                    drawFrame(107 + (len * 12), 160, false, false, 16, this.state);
                    GameCanvas.graphics.setClip(107, 163, len * 12, 20);
                    switch (this.items[this.cursorIndex + this.scrollOffset][0]) {
                        case 1:
                            GameCanvas.graphics.setColor(255, 255, 255);
                            GameCanvas.graphics.drawString(GameCanvas.talkStrings[50 + this.items[this.cursorIndex + this.scrollOffset][0]], 107, 163, 0);
                            break;
                        case 2:
                            GameCanvas.graphics.setColor(255, 255, 255);
                            GameCanvas.graphics.drawString(GameCanvas.talkStrings[50 + this.items[this.cursorIndex + this.scrollOffset][0]], 107, 163, 0);
                            break;
                        case 3:
                            GameCanvas.graphics.setColor(255, 255, 255);
                            GameCanvas.graphics.drawString(GameCanvas.talkStrings[50 + this.items[this.cursorIndex + this.scrollOffset][0]], 107, 163, 0);
                            break;
                        case 4:
                            GameCanvas.graphics.setColor(255, 255, 255);
                            GameCanvas.graphics.drawString(GameCanvas.talkStrings[50 + this.items[this.cursorIndex + this.scrollOffset][0]], 107, 163, 0);
                            break;
                        case 5:
                            GameCanvas.graphics.setColor(255, 255, 255);
                            GameCanvas.graphics.drawString(GameCanvas.talkStrings[50 + this.items[this.cursorIndex + this.scrollOffset][0]], 107, 163, 0);
                            break;
                        case 6:
                            GameCanvas.graphics.setColor(255, 255, 255);
                            GameCanvas.graphics.drawString(GameCanvas.talkStrings[50 + this.items[this.cursorIndex + this.scrollOffset][0]], 107, 163, 0);
                            break;
                        case 7:
                            GameCanvas.graphics.setColor(255, 255, 255);
                            GameCanvas.graphics.drawString(GameCanvas.talkStrings[50 + this.items[this.cursorIndex + this.scrollOffset][0]], 107, 163, 0);
                            break;
                        case 8:
                            GameCanvas.graphics.setColor(255, 255, 255);
                            GameCanvas.graphics.drawString(GameCanvas.talkStrings[50 + this.items[this.cursorIndex + this.scrollOffset][0]], 107, 163, 0);
                            break;
                        case 9:
                            GameCanvas.graphics.setColor(255, 255, 255);
                            GameCanvas.graphics.drawString(GameCanvas.talkStrings[50 + this.items[this.cursorIndex + this.scrollOffset][0]], 107, 163, 0);
                            break;
                        case 10:
                            GameCanvas.graphics.setColor(255, 255, 255);
                            GameCanvas.graphics.drawString(GameCanvas.talkStrings[50 + this.items[this.cursorIndex + this.scrollOffset][0]], 107, 163, 0);
                            break;
                        case 11:
                            GameCanvas.graphics.setColor(255, 255, 255);
                            GameCanvas.graphics.drawString(GameCanvas.talkStrings[50 + this.items[this.cursorIndex + this.scrollOffset][0]], 107, 163, 0);
                            break;
                        default:
                            break;
                    }
                }
                // The cursor blinks: it is drawn when counter % 8 is 4 to 7, and counter wraps
                // after 40.
                if (this.counter % 8 > 3) {
                    drawFrame(this.cursorX, CURSOR_Y, false, false, 12, this.state);
                }
                this.counter++;
                if (this.counter > 40) {
                    this.counter = 0;
                }
            }
            drawFrame(LEFT_ARROW_X, ARROW_Y, true, false, leftArrow, this.state);
            drawFrame(RIGHT_ARROW_X, ARROW_Y, false, false, rightArrow, this.state);
            if (GameCanvas.hasWeapon) {
                drawFrame(ICON_X, ICON_Y, false, false, 0, this.state);
            }
            // Draws up to three visible rows from scrollOffset at x 116, 135 and 154, each with
            // its count.
            for (int i2 = 0; i2 < itemCount; i2++) {
                switch (i2) {
                    case 0:
                        drawFrame(116, 187, false, false, this.items[this.scrollOffset][0], this.state);
                        if (this.items[this.scrollOffset][1] < 10) {
                            GameCanvas.loadingSprite.drawDigit(124, 194, this.items[this.scrollOffset][1]);
                            break;
                        }
                        GameCanvas.loadingSprite.drawDigit(120, 194, this.items[this.scrollOffset][1] / 10);
                        GameCanvas.loadingSprite.drawDigit(124, 194, this.items[this.scrollOffset][1] % 10);
                        break;
                    case 1:
                        drawFrame(135, 187, false, false, this.items[this.scrollOffset + 1][0], this.state);
                        if (this.items[this.scrollOffset + 1][1] < 10) {
                            GameCanvas.loadingSprite.drawDigit(143, 194, this.items[this.scrollOffset + 1][1]);
                            break;
                        }
                        GameCanvas.loadingSprite.drawDigit(139, 194, this.items[this.scrollOffset + 1][1] / 10);
                        GameCanvas.loadingSprite.drawDigit(143, 194, this.items[this.scrollOffset + 1][1] % 10);
                        break;
                    case 2:
                        drawFrame(154, 187, false, false, this.items[this.scrollOffset + 2][0], this.state);
                        if (this.items[this.scrollOffset + 2][1] < 10) {
                            GameCanvas.loadingSprite.drawDigit(162, 194, this.items[this.scrollOffset + 2][1]);
                            break;
                        }
                        GameCanvas.loadingSprite.drawDigit(158, 194, this.items[this.scrollOffset + 2][1] / 10);
                        GameCanvas.loadingSprite.drawDigit(162, 194, this.items[this.scrollOffset + 2][1] % 10);
                        break;
                    default:
                        break;
                }
            }
        } else {
            updateFlyingSprite();
        }
    }

    /**
     * Uses an item from the inventory. Items 3, 5, 6 and 7 only work beside the object they belong
     * to and start an event, items 1 and 8 open the viewer, and item 9 restores three lives; other
     * cases show dialog 79. It calls consumeItem on this, so it must run on the inventory
     * instance, as stepPlayer and drawInventory call it.
     */
    void useItem(int item) {
        switch (item) {
            case 1:
                GameCanvas.viewingItem = true;
                GameCanvas.viewedItem = 1;
                break;
            case 3:
                {
                    int spriteIndex = GameCanvas.player.findNearbyObject();
                    if (spriteIndex == -1) {
                        GameCanvas.dialogSprite.showDialog(79, false);
                        break;
                    }
                    // Item 3 is spent later, in step 20 of events 10 and 11, and only after a
                    // timing hit.
                    if (GameCanvas.sprites[spriteIndex].params[1] == 56) {
                        startEvent(10);
                        break;
                    }
                    if (GameCanvas.sprites[spriteIndex].params[1] == 57) {
                        startEvent(11);
                        break;
                    }
                    GameCanvas.dialogSprite.showDialog(79, false);
                    break;
                }
            case 5:
                {
                    int spriteIndex = GameCanvas.player.findNearbyObject();
                    if (spriteIndex == -1) {
                        GameCanvas.dialogSprite.showDialog(79, false);
                        break;
                    }
                    // Item 5 is spent by event 8, which removes two units.
                    if (GameCanvas.sprites[spriteIndex].params[1] == 58) {
                        startEvent(8);
                        break;
                    }
                    GameCanvas.dialogSprite.showDialog(79, false);
                    break;
                }
            case 6:
                {
                    int spriteIndex = GameCanvas.player.findNearbyObject();
                    if (spriteIndex == -1) {
                        GameCanvas.dialogSprite.showDialog(79, false);
                        break;
                    }
                    // Item 6 acts only on a door; next to a pickup it does nothing and shows no
                    // dialog.
                    if (GameCanvas.sprites[spriteIndex].state == 34) {
                        if (GameCanvas.sprites[spriteIndex].params[0] == 16) {
                            startEvent(9);
                            break;
                        }
                        GameCanvas.dialogSprite.showDialog(79, false);
                    }
                    break;
                }
            case 7:
                {
                    int spriteIndex = GameCanvas.player.findNearbyObject();
                    if (spriteIndex == -1) {
                        GameCanvas.dialogSprite.showDialog(79, false);
                        break;
                    }
                    if (GameCanvas.sprites[spriteIndex].params[1] == 51) {
                        startEvent(7);
                        GameCanvas.eventFlags[51] = true;
                        GameCanvas.sprites[spriteIndex].setFrame(1, true);
                        // This consumes the item just used.
                        consumeItem(7);
                        break;
                    }
                    GameCanvas.dialogSprite.showDialog(79, false);
                    break;
                }
            case 8:
                GameCanvas.viewingItem = true;
                GameCanvas.viewedItem = 8;
                break;
            case 9:
                // Example: with maxLives 5 and lives 3 this gives 5, not 6.
                lives += 3;
                if (lives > maxLives) {
                    lives = maxLives;
                }
                consumeItem(9);
                break;
            default:
                GameCanvas.dialogSprite.showDialog(79, false);
                break;
        }
    }

    /**
     * Removes one unit of item. At zero the entry is removed by shifting later entries up and
     * clearing the last one, and the cursor resets to the first slot. It also keeps selectedCount
     * in step and clears the selection at zero.
     */
    void consumeItem(int item) {
        // Item ids are unique in the list, because pickUpItem adds to an existing row, so at most
        // one row matches.
        for (int i = 0; i < itemCount; i++) {
            if (this.items[i][0] == item) {
                this.items[i][1]--;
                // selectedCount is lowered on its own, so it follows the row only while the same
                // item stays selected.
                if (selectedItem == item) {
                    selectedCount--;
                    if (selectedCount == 0) {
                        selectedItem = 0;
                    }
                }
                if (this.items[i][1] <= 0) {
                    // Running out of item 4 also clears hasAmmo, which disables player
                    // action 8.
                    if (this.items[i][0] == 4) {
                        GameCanvas.hasAmmo = false;
                    }
                    // Worked example: rows [1,1], [4,1], [9,2] with itemCount 3. Consuming 4
                    // empties row 1, row 2 moves up into it, row 2 is cleared and itemCount
                    // becomes 2.
                    for (int j = i; j < itemCount; j++) {
                        if (j + 1 >= itemCount) {
                            this.items[j][0] = 0;
                            this.items[j][1] = 0;
                        } else {
                            this.items[j][0] = this.items[j + 1][0];
                            this.items[j][1] = this.items[j + 1][1];
                        }
                    }
                    itemCount--;
                    this.cursorIndex = 0;
                    this.scrollOffset = 0;
                }
            }
        }
    }

    /**
     * Text state: shows the current dialog text. Left soft and fire page forward two lines per
     * request. After the last line the dialog closes and sceneStep advances by 10.
     */
    void updateTextState() {
        GameCanvas.showingText = true;
        if (GameCanvas.keyPressed != GameCanvas.BUTTON_SOFT_LEFT && GameCanvas.keyPressed != GameCanvas.BUTTON_FIRE) {
            // Without a page key the text is refreshed from dialogId each tick.
            dialogText = GameCanvas.talkStrings[GameCanvas.dialogId];
        } else {
            GameCanvas.textWaiting = true;
            if (GameCanvas.advanceRequested) {
                if (GameCanvas.textEndLine >= GameCanvas.textLineCount) {
                    // Closing also stops the inventory icon flight and advances the script by 10.
                    this.counter = 0;
                    this.sceneStep += 10;
                    GameCanvas.dialogActive = false;
                    GameCanvas.textStartLine = 0;
                    GameCanvas.textEndLine = GameCanvas.textStartLine + 1;
                    GameCanvas.textScroll = 0;
                    GameCanvas.inventory.flying = false;
                    GameCanvas.textOffsetY = 0;
                    GameCanvas.advanceRequested = false;
                    GameCanvas.textWaiting = false;
                    return;
                }
                GameCanvas.textStartLine += 2;
                GameCanvas.textEndLine = GameCanvas.textStartLine + 1;
                GameCanvas.textScroll = 0;
                GameCanvas.advanceRequested = false;
                GameCanvas.textWaiting = false;
            }
        }
    }

    /**
     * Keeps offsetX at 0 or more and the screen inside levelWidth; past the far edge it is set
     * from sceneInfo[1] * sceneInfo[3] - SCREEN_WIDTH.
     */
    void clampPosition() {
        if (this.offsetX < 0) {
            this.offsetX = 0;
        } else if (this.offsetX + GameCanvas.SCREEN_WIDTH > levelWidth) {
            this.offsetX = GameCanvas.sceneInfo[1] * GameCanvas.sceneInfo[3] - GameCanvas.SCREEN_WIDTH;
        }
    }

    /**
     * Handles the door with code door at spriteIndex. The player stops and lastDoor records the
     * code before any check.
     */
    void useDoor(byte door, int spriteIndex) {
        GameCanvas.player.setAction(0);
        GameCanvas.lastDoor = door;
        // Door 0: when closed (frame 1) it shows a prompt chosen by eventsEnabled and
        // firstDoorPrompt; when open it starts event 12.
        if (door == 0) {
            if (GameCanvas.sprites[spriteIndex].frame == 1) {
                if (GameCanvas.eventsEnabled) {
                    if (GameCanvas.firstDoorPrompt) {
                        GameCanvas.dialogSprite.showDialog(132, true);
                        GameCanvas.firstDoorPrompt = false;
                        GameCanvas.hintIndex = 9;
                    } else {
                        showDialog(75, false);
                    }
                } else {
                    showDialog(74, false);
                }
            } else {
                startEvent(12);
            }
            return;
        }
        // Closed doors 16 and 27 only show a message here; events 9, 10 and 11 set their doorOpen
        // entries.
        if ((door == 16) & (GameCanvas.sprites[spriteIndex].frame == 1)) {
            showDialog(82, false);
            return;
        }
        if ((door == 27) & (GameCanvas.sprites[spriteIndex].frame == 1)) {
            showDialog(76, false);
            return;
        }
        // doorLinks holds three bytes per door from (door - 1) * 3: the two room numbers plus one,
        // then the key bit. A closed door opens when that bit is set in doorKeys, and one key item
        // 2 is spent.
        if ((GameCanvas.sprites[spriteIndex].frame == 1)
                & ((GameCanvas.doorKeys & 1 << GameCanvas.doorLinks[(door - 1) * 3 + 2]) != 0)) {
            GameCanvas.sprites[spriteIndex].setFrame(0, true);
            GameCanvas.doorOpen[GameCanvas.sprites[spriteIndex].params[0]] = true;
            GameCanvas.inventory.consumeItem(2);
            showDialog(78, false);
            return;
        }
        // A closed door records state 1 here; an open one records 2, unless lockdown forces it
        // closed in doorOpen and back to 1.
        GameCanvas.doorStates[door] = 1;
        if (GameCanvas.sprites[spriteIndex].frame == 0) {
            GameCanvas.doorStates[door] = 2;
            if (GameCanvas.lockdown) {
                GameCanvas.doorOpen[door] = false;
                GameCanvas.doorStates[door] = 1;
            }
            // The player goes to whichever linked room is not the current one. Example: a link of
            // rooms 3 and 7 taken from level 2 leads to level 6, and from any other level to level
            // 2.
            if (GameCanvas.doorLinks[(door - 1) * 3] - 1 == GameCanvas.levelIndex) {
                GameCanvas.levelIndex = GameCanvas.doorLinks[(door - 1) * 3 + 1] - 1;
            } else {
                GameCanvas.levelIndex = GameCanvas.doorLinks[(door - 1) * 3] - 1;
            }
            // spriteBounds[][5] picks the transition animation. Below 140 uses action 16, above 170
            // uses action 17, and in between the room changes at once.
            if (GameCanvas.spriteBounds[spriteIndex][5] < 140) {
                GameCanvas.player.setAction(16);
            } else if (GameCanvas.spriteBounds[spriteIndex][5] > 170) {
                GameCanvas.player.setAction(17);
            } else {
                GameCanvas.changeRoom = true;
            }
            GameCanvas.sceneReady = false;
        } else if (GameCanvas.hasKey) {
            showDialog(77, false);
        } else {
            showDialog(76, false);
        }
    }

    // Quick-time prompt: returns 1 when dodged, 2 when the prompt timed out, 0 while running
    int updateDodgePrompt() {
        // promptStep 0: waiting for down. Step 5: a second press of down within 10 ticks of the
        // first starts the dodge (action 9). Step 10: runs the dodge until its animation ends.
        // After 50 ticks without success the prompt ends with 2.
        switch (this.promptStep) {
            case 0:
                // The prompt is drawn through drawAt with camera (camera.offsetX - player.offsetX,
                // -50), which places it at its own x plus the player's screen x and 50 pixels
                // lower.
                GameCanvas.promptSprite.drawAt(-GameCanvas.player.offsetX + GameCanvas.camera.offsetX, -50);
                if (GameCanvas.keyPressed == GameCanvas.BUTTON_DOWN) {
                    this.promptStep += 5;
                    this.promptMark = this.promptTimer;
                }
                this.promptTimer++;
                if (this.promptTimer > 50) {
                    this.promptTimer = 0;
                    this.promptStep += 20;
                }
                break;
            case 5:
                GameCanvas.promptSprite.drawAt(-GameCanvas.player.offsetX + GameCanvas.camera.offsetX, -50);
                // Example: a first press at timer 12 sets mark 12; a second press at timer 21, 9
                // ticks later, starts the dodge.
                if ((GameCanvas.keyPressed == GameCanvas.BUTTON_DOWN) & (this.promptTimer - this.promptMark < 10)) {
                    this.promptStep += 5;
                    GameCanvas.player.setAction(9);
                }
                // Once more than 10 ticks pass after the first press, the prompt returns to step 0
                // and waits for a fresh first press.
                if (this.promptTimer - this.promptMark > 10) {
                    this.promptStep -= 5;
                }
                this.promptTimer++;
                if (this.promptTimer > 50) {
                    this.promptTimer = 0;
                    this.promptStep += 15;
                }
                break;
            // Step 10 moves the player itself by the dodge speed until handleAnimationEnd reports
            // the dodge over.
            case 10:
                if (GameCanvas.player.handleAnimationEnd()) {
                    this.promptStep += 20;
                    break;
                }
                if (GameCanvas.player.flags[0]) {
                    GameCanvas.player.offsetX -= GameCanvas.player.velocity;
                    break;
                }
                GameCanvas.player.offsetX += GameCanvas.player.velocity;
                break;
            case 20:
                this.promptStep = 0;
                return 2;
            // Success also turns the player around.
            case 30:
                this.promptStep = 0;
                GameCanvas.player.flipDirection();
                return 1;
            default:
                break;
        }
        return 0;
    }

    void updateExtra() {
    }

    void updateType11() {
    }

    /**
     * Requests game over from the canvas and closes the music player at once.
     */
    void triggerGameOver() {
        GameCanvas.pendingGameOver = true;
        closeMusic();
    }

    /**
     * Adds one unit of itemType (six for item 4), marks the object taken, shows its text, and
     * starts an icon flying to the inventory. The object's params[1] must index
     * GameCanvas.eventFlags.
     */
    void pickUpItem(int spriteIndex, int itemType) {
        GameCanvas.eventFlags[GameCanvas.sprites[spriteIndex].params[1]] = true;
        GameCanvas.sprites[spriteIndex].setFrame(1, true);
        showDialog(itemType + 62, false);
        // The icon starts at the object's screen x (its world x minus |camera.offsetX|) and height
        // and flies to 120, 170.
        int screenX = GameCanvas.spriteBounds[spriteIndex][4] - Math.abs(GameCanvas.camera.offsetX);
        GameCanvas.inventory.startFlyingIcon(19, itemType, screenX, GameCanvas.spriteBounds[spriteIndex][5], 120, 170);
        if (itemType == 1) {
            GameCanvas.viewingItem = true;
            GameCanvas.viewedItem = 1;
        }
        if (itemType == 2) {
            // Item 2 is a key. The key bit is params[1] of the picked object, which useDoor
            // compares with doorLinks.
            GameCanvas.doorKeys |= 1 << GameCanvas.sprites[spriteIndex].params[1];
            GameCanvas.hasKey = true;
        }
        // An item already held only gains count: item 4 gains 6 units and sets hasAmmo. The
        // quick-use count is kept in step.
        for (int i = 0; i < itemCount; i++) {
            if (GameCanvas.inventory.items[i][0] == itemType) {
                if (itemType == 4) {
                    GameCanvas.hasAmmo = true;
                    GameCanvas.inventory.items[i][1] += 6;
                } else {
                    GameCanvas.inventory.items[i][1]++;
                }
                if (itemType == selectedItem) {
                    selectedCount = GameCanvas.inventory.items[i][1];
                }
                return;
            }
        }
        // A new item goes into the first free row. items has 11 rows, so at most 11 distinct items
        // can be held.
        GameCanvas.inventory.items[itemCount][0] = itemType;
        if (itemType == 4) {
            GameCanvas.hasAmmo = true;
            GameCanvas.inventory.items[itemCount][1] += 6;
        } else {
            GameCanvas.inventory.items[itemCount][1]++;
        }
        itemCount++;
    }

    /**
     * Runs one step per tick of the given scripted event. sceneStep moves in steps of 10, with 5
     * used for intermediate waits. Each event sets eventActive false and resets sceneStep to 0 when
     * done.
     */
    void runEvent(int event) {
        switch (event) {
            // Event 1: a threat actor shakes while the dodge prompt runs. Dodging (1) leads to
            // step 30, where the threat drops, the victim is struck and the player is thrown 15
            // units, then dialog 121; a timeout (2) leads to step 40 and game over with
            // caughtEnding.
            case 1:
                switch (this.sceneStep) {
                    case 0:
                        this.sceneStep += 10;
                        break;
                    case 10:
                        this.sceneStep += 10;
                        break;
                    case 20:
                        // counter % 2 alternates -2 and +2, so the shake has no net drift.
                        if (this.counter % 2 < 1) {
                            GameCanvas.sprites[GameCanvas.threatIndex].offsetX -= 2;
                        } else {
                            GameCanvas.sprites[GameCanvas.threatIndex].offsetX += 2;
                        }
                        this.counter++;
                        switch (updateDodgePrompt()) {
                            case 1:
                                this.sceneStep += 10;
                                this.counter = 0;
                                break;
                            case 2:
                                this.sceneStep += 20;
                                this.counter = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 30:
                        GameCanvas.sprites[GameCanvas.threatIndex].baseY += 16;
                        this.counter++;
                        if (this.counter == 4) {
                            GameCanvas.sprites[GameCanvas.victimIndex].setFrame(3, true);
                            GameCanvas.player.setAction(23);
                            if (GameCanvas.player.flags[0]) {
                                GameCanvas.player.offsetX += 15;
                            } else {
                                GameCanvas.player.offsetX -= 15;
                            }
                        }
                        if (this.counter > 8) {
                            this.sceneStep += 20;
                            this.counter = 0;
                            GameCanvas.player.setAction(0);
                        }
                        break;
                    case 40:
                        GameCanvas.sprites[GameCanvas.threatIndex].baseY += 16;
                        this.counter++;
                        // The threat drops 16 per tick for 5 ticks before the game over.
                        if (this.counter > 4) {
                            this.sceneStep = 0;
                            this.counter = 0;
                            triggerGameOver();
                            GameCanvas.caughtEnding = true;
                            GameCanvas.eventActive = false;
                        }
                        break;
                    case 50:
                        GameCanvas.sprites[GameCanvas.threatIndex].setFrame(0, true);
                        GameCanvas.sprites[GameCanvas.victimIndex].setFrame(2, true);
                        this.sceneStep += 10;
                        break;
                    case 60:
                        this.sceneStep += 10;
                        break;
                    case 70:
                        GameCanvas.dialogActive = true;
                        GameCanvas.dialogSprite.showDialog(121, false);
                        this.sceneStep += 10;
                        break;
                    case 80:
                        GameCanvas.eventActive = false;
                        this.sceneStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            // Event 2: dialog 127, the player walks toward larger x for 31 ticks at 2 units (62
            // units), dialog 128, a black and white flash with the shake sound, dialog 129, then a
            // move to level 19.
            case 2:
                switch (this.sceneStep) {
                    case 0:
                        this.sceneStep += 10;
                        this.counter = 0;
                        GameCanvas.dialogSprite.setDialog(127, false);
                        break;
                    case 10:
                        waitForDialog();
                        break;
                    case 20:
                        GameCanvas.player.setFrame(1, true);
                        GameCanvas.player.flags[0] = false;
                        this.sceneStep += 10;
                        break;
                    case 30:
                        GameCanvas.player.offsetX += 2;
                        this.counter++;
                        if (this.counter > 30) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.player.setFrame(0, true);
                        }
                        break;
                    case 40:
                        this.sceneStep += 10;
                        GameCanvas.dialogSprite.setDialog(128, false);
                        break;
                    case 50:
                        waitForDialog();
                        break;
                    case 60:
                        fillScreen(0, 0, 0);
                        this.sceneStep += 10;
                        break;
                    case 70:
                        fillScreen(255, 255, 255);
                        this.sceneStep += 10;
                        break;
                    case 80:
                        fillScreen(0, 0, 0);
                        playSound(SOUND_SHAKE);
                        this.sceneStep += 10;
                        break;
                    case 90:
                        fillScreen(255, 255, 255);
                        GameCanvas.dialogSprite.setDialog(129, false);
                        this.sceneStep += 10;
                        break;
                    case 100:
                        fillScreen(0, 0, 0);
                        waitForDialog();
                        break;
                    case 110:
                        fillScreen(0, 0, 0);
                        GameCanvas.levelIndex = 19;
                        GameCanvas.changeRoom = true;
                        this.sceneStep = 0;
                        GameCanvas.eventActive = false;
                        // Flag 6 is cleared only when scene 19 has not yet been seen.
                        if (!GameCanvas.sceneSeen[19]) {
                            GameCanvas.eventFlags[6] = false;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Event 3: the type 41 actor walks 62 units over 31 ticks, then sprite 6 opens, flag
            // 27 is set and flag 28 cleared.
            case 3:
                switch (this.sceneStep) {
                    case 0:
                        this.sceneStep += 10;
                        this.counter = 0;
                        break;
                    case 10:
                        GameCanvas.sprites[GameCanvas.type41Index].offsetX += 2;
                        this.counter++;
                        if (this.counter > 30) {
                            this.sceneStep += 10;
                            this.counter = 0;
                        }
                        break;
                    case 20:
                        this.sceneStep = 0;
                        GameCanvas.eventActive = false;
                        GameCanvas.sprites[6].setFrame(0, true);
                        GameCanvas.eventFlags[27] = true;
                        GameCanvas.eventFlags[28] = false;
                        break;
                    default:
                        break;
                }
                break;
            // Event 4: two dialogs, then level 0 with the player at 10, the camera at 0 and flag
            // 16 set.
            case 4:
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.dialogSprite.setDialog(83, false);
                        this.sceneStep += 10;
                        break;
                    case 10:
                        waitForDialog();
                        break;
                    case 20:
                        GameCanvas.dialogSprite.setDialog(84, false);
                        this.sceneStep += 10;
                        break;
                    case 30:
                        waitForDialog();
                        break;
                    case 40:
                        this.sceneStep = 0;
                        GameCanvas.levelIndex = 0;
                        GameCanvas.changeRoom = true;
                        GameCanvas.eventActive = false;
                        GameCanvas.eventFlags[16] = true;
                        GameCanvas.player.offsetX = 10;
                        GameCanvas.camera.offsetX = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // On a second visit only dialog 148 plays and secondVisit is cleared.
                if (GameCanvas.secondVisit) {
                    switch (this.sceneStep) {
                        case 0:
                            this.sceneStep += 10;
                            GameCanvas.player.setAction(22);
                            break;
                        case 10:
                            this.sceneStep += 10;
                            GameCanvas.dialogSprite.setDialog(148, false);
                            break;
                        case 20:
                            waitForDialog();
                            break;
                        case 30:
                            this.sceneStep += 10;
                            break;
                        case 40:
                            GameCanvas.secondVisit = false;
                            GameCanvas.dialogActive = false;
                            this.sceneStep = 0;
                            GameCanvas.eventActive = false;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (this.sceneStep) {
                    case 0:
                        this.sceneStep += 10;
                        GameCanvas.player.setAction(22);
                        break;
                    case 10:
                        this.sceneStep += 10;
                        GameCanvas.dialogSprite.setDialog(157, false);
                        break;
                    case 20:
                        waitForDialog();
                        break;
                    case 30:
                        // pickUpItem is called on the inventory with object 9 and item 3.
                        // The two consumeItem calls then consume items 10 and 11.
                        GameCanvas.inventory.pickUpItem(9, 3);
                        GameCanvas.inventory.consumeItem(10);
                        GameCanvas.inventory.consumeItem(11);
                        this.sceneStep += 10;
                        break;
                    case 40:
                        // The player lands in level 3 at x 300 through door 27, and scene 3 is
                        // marked unseen so it plays again.
                        GameCanvas.player.offsetX = 300;
                        GameCanvas.levelIndex = 3;
                        GameCanvas.changeRoom = true;
                        GameCanvas.sceneSeen[3] = false;
                        GameCanvas.lastDoor = 27;
                        this.sceneStep = 0;
                        GameCanvas.dialogActive = false;
                        GameCanvas.eventActive = false;
                        break;
                    default:
                        break;
                }
                break;
            // Event 6: dialogs, a screen shake, sprite 20 walking in, then a dodge prompt. counter
            // is not reset after the shake, so step 100 continues from its final value; from 21 it
            // lasts 30 ticks, 60 units. A dodge sends the player and camera 102 units toward
            // smaller x over 51 ticks, and a timeout jumps to the end.
            case 6:
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.player.setAction(0);
                        this.sceneStep += 10;
                        break;
                    case 10:
                        setDialog(150, false);
                        this.sceneStep += 10;
                        break;
                    case 20:
                        waitForDialog();
                        break;
                    case 30:
                        // The offset alternates every two ticks: +2 when counter % 4 is 2 or 3, -2
                        // otherwise. The shake ends once counter passes 20.
                        if (this.counter % 4 > 1) {
                            GameCanvas.shakeOffset = 2;
                        } else {
                            GameCanvas.shakeOffset = -2;
                        }
                        this.counter++;
                        if (this.counter > 20) {
                            this.sceneStep += 10;
                            GameCanvas.shakeOffset = 0;
                        }
                        break;
                    case 40:
                        setDialog(151, false);
                        this.sceneStep += 10;
                        break;
                    case 50:
                        waitForDialog();
                        break;
                    case 60:
                        this.sceneStep += 10;
                        break;
                    case 70:
                        setDialog(152, false);
                        this.sceneStep += 10;
                        break;
                    case 80:
                        waitForDialog();
                        break;
                    case 90:
                        GameCanvas.sprites[20].setFrame(2, true);
                        this.sceneStep += 10;
                        break;
                    case 100:
                        GameCanvas.sprites[20].offsetX += 2;
                        this.counter++;
                        if (this.counter > 50) {
                            this.sceneStep += 10;
                            GameCanvas.player.setDirection(true);
                            GameCanvas.sprites[20].setFrame(0, true);
                        }
                        break;
                    case 110:
                        switch (updateDodgePrompt()) {
                            case 1:
                                this.sceneStep = 120;
                                this.counter = 0;
                                GameCanvas.player.setDirection(true);
                                GameCanvas.player.setAction(12);
                                break;
                            case 2:
                                this.sceneStep = 150;
                                this.counter = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 120:
                        GameCanvas.player.offsetX -= 2;
                        GameCanvas.camera.offsetX -= 2;
                        this.counter++;
                        if (this.counter > 50) {
                            this.sceneStep += 10;
                        }
                        break;
                    case 130:
                        setDialog(153, false);
                        GameCanvas.player.setDirection(false);
                        GameCanvas.player.setAction(0);
                        GameCanvas.sprites[20].setFrame(0, true);
                        GameCanvas.sprites[20].flipDirection();
                        this.sceneStep += 10;
                        break;
                    case 140:
                        waitForDialog();
                        break;
                    case 150:
                        this.sceneStep = 0;
                        GameCanvas.eventActive = false;
                        break;
                    default:
                        break;
                }
                break;
            // Event 7: dialog 109 and item 3, then sprite 25 approaches during dialog 156 and a
            // dodge prompt decides. A dodge gives dialog 110; a timeout plays sprite 25's frame 6
            // and ends when that animation finishes.
            case 7:
                switch (this.sceneStep) {
                    case 0:
                        this.sceneStep += 10;
                        GameCanvas.dialogSprite.setDialog(109, false);
                        break;
                    case 10:
                        waitForDialog();
                        break;
                    case 20:
                        GameCanvas.inventory.pickUpItem(9, 3);
                        GameCanvas.inventory.startFlyingIcon(19, 3, 80, 100, 120, 170);
                        playSound(SOUND_8082);
                        this.sceneStep += 10;
                        break;
                    case 30:
                        GameCanvas.dialogSprite.setDialog(156, false);
                        this.sceneStep += 10;
                        // When this actor's flags[0] is clear, sprite 25 is placed at -150 with
                        // its own flags[0] cleared. In step 40 it moves one unit per tick, down
                        // when this actor's flags[0] is set and up otherwise.
                        if (!this.flags[0]) {
                            GameCanvas.sprites[25].offsetX = -150;
                            GameCanvas.sprites[25].flags[0] = false;
                        }
                        GameCanvas.sprites[25].setFrame(4, true);
                        GameCanvas.sprites[25].velocity = 0;
                        break;
                    case 40:
                        if (this.flags[0]) {
                            GameCanvas.sprites[25].offsetX--;
                        } else {
                            GameCanvas.sprites[25].offsetX++;
                        }
                        this.counter++;
                        if (this.counter > 30) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.sprites[25].setFrame(0, true);
                        }
                        break;
                    case 50:
                        waitForDialog();
                        break;
                    case 60:
                        switch (updateDodgePrompt()) {
                            case 1:
                                this.sceneStep += 20;
                                GameCanvas.dialogSprite.setDialog(110, false);
                                GameCanvas.inventoryOpen = false;
                                break;
                            case 2:
                                GameCanvas.sprites[25].setFrame(6, true);
                                this.sceneStep += 10;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 70:
                        if (GameCanvas.sprites[25].handleAnimationEnd()) {
                            this.sceneStep = 0;
                            GameCanvas.eventActive = false;
                        }
                        break;
                    case 80:
                        waitForDialog();
                        break;
                    case 90:
                        this.sceneStep = 0;
                        GameCanvas.eventActive = false;
                        break;
                    default:
                        break;
                }
                break;
            // Events 8 to 11 share a timing meter: a hit (1) shows dialog 158 and applies the
            // effect at step 20, and a miss (-1) shows 159 and ends at step 40 without using the
            // item.
            case 8:
                switch (this.sceneStep) {
                    case 0:
                        switch (runTimingMeter()) {
                            case -1:
                                GameCanvas.dialogSprite.setDialog(159, false);
                                this.sceneStep += 30;
                                break;
                            case 1:
                                GameCanvas.dialogSprite.setDialog(158, false);
                                this.sceneStep += 10;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        waitForDialog();
                        break;
                    case 20:
                        GameCanvas.eventActive = false;
                        GameCanvas.eventFlags[58] = true;
                        GameCanvas.sprites[19].setFrame(1, true);
                        GameCanvas.sprites[1].setFrame(4, true);
                        // Takes one unit straight from the selected inventory row before
                        // consumeItem, so two units are used in total.
                        GameCanvas.inventory.items[GameCanvas.inventory.cursorIndex + GameCanvas.inventory.scrollOffset][1]--;
                        GameCanvas.inventory.consumeItem(5);
                        this.sceneStep = 0;
                        break;
                    case 30:
                        waitForDialog();
                        break;
                    case 40:
                        GameCanvas.eventActive = false;
                        this.sceneStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (this.sceneStep) {
                    case 0:
                        switch (runTimingMeter()) {
                            case -1:
                                GameCanvas.dialogSprite.setDialog(159, false);
                                this.sceneStep += 30;
                                break;
                            case 1:
                                GameCanvas.dialogSprite.setDialog(158, false);
                                this.sceneStep += 10;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        waitForDialog();
                        break;
                    case 20:
                        GameCanvas.eventActive = false;
                        // Event 9 opens door 16 and also spends two units of item 6.
                        GameCanvas.doorOpen[16] = true;
                        GameCanvas.sprites[10].setFrame(0, true);
                        GameCanvas.inventory.items[GameCanvas.inventory.cursorIndex + GameCanvas.inventory.scrollOffset][1]--;
                        GameCanvas.inventory.consumeItem(6);
                        this.sceneStep = 0;
                        break;
                    case 30:
                        waitForDialog();
                        break;
                    case 40:
                        GameCanvas.eventActive = false;
                        this.sceneStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                // Events 10 and 11 hold the player in action 22 on every tick they run.
                GameCanvas.player.setAction(22);
                switch (this.sceneStep) {
                    case 0:
                        switch (runTimingMeter()) {
                            case -1:
                                GameCanvas.dialogSprite.setDialog(159, false);
                                this.sceneStep += 30;
                                break;
                            case 1:
                                GameCanvas.dialogSprite.setDialog(158, false);
                                this.sceneStep += 10;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        waitForDialog();
                        break;
                    case 20:
                        GameCanvas.eventActive = false;
                        GameCanvas.eventFlags[56] = true;
                        GameCanvas.sprites[10].setFrame(1, true);
                        GameCanvas.inventory.consumeItem(3);
                        // Door 27 opens once both flags 56 and 57 are set, whichever event comes
                        // second.
                        if (GameCanvas.eventFlags[56] & GameCanvas.eventFlags[57]) {
                            GameCanvas.sprites[4].setFrame(0, true);
                            GameCanvas.doorOpen[27] = true;
                        }
                        this.sceneStep = 0;
                        break;
                    case 30:
                        waitForDialog();
                        break;
                    case 40:
                        GameCanvas.eventActive = false;
                        this.sceneStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                GameCanvas.player.setAction(22);
                switch (this.sceneStep) {
                    case 0:
                        switch (runTimingMeter()) {
                            case -1:
                                GameCanvas.dialogSprite.setDialog(159, false);
                                this.sceneStep += 30;
                                break;
                            case 1:
                                GameCanvas.dialogSprite.setDialog(158, false);
                                this.sceneStep += 10;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        waitForDialog();
                        break;
                    case 20:
                        GameCanvas.eventActive = false;
                        GameCanvas.eventFlags[57] = true;
                        GameCanvas.sprites[11].setFrame(1, true);
                        GameCanvas.inventory.consumeItem(3);
                        if (GameCanvas.eventFlags[56] & GameCanvas.eventFlags[57]) {
                            GameCanvas.sprites[4].setFrame(0, true);
                            GameCanvas.doorOpen[27] = true;
                        }
                        this.sceneStep = 0;
                        break;
                    case 30:
                        waitForDialog();
                        break;
                    case 40:
                        GameCanvas.eventActive = false;
                        this.sceneStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            // Event 12: the view pans 260 units to show sprites 19 and 26, returns, plays dialogs
            // 111 to 114 while sprite 26 leaves, then ends by codeKnown. Known leads to dialog
            // 115, the alarm sound and the good ending; unknown sets badEnding and requests game
            // over.
            case 12:
                switch (this.sceneStep) {
                    case 0:
                        this.sceneStep += 10;
                        GameCanvas.timerRunning = false;
                        GameCanvas.savingVisible = false;
                        break;
                    case 10:
                        // offsetX here is the scripting sprite's own offset. It moves by 260 to
                        // show another part of the scene and moves back at step 40.
                        this.offsetX += 260;
                        this.sceneStep += 5;
                        break;
                    case 15:
                        this.counter++;
                        GameCanvas.sprites[26].setFrame(0, true);
                        if (this.counter > 30) {
                            this.counter = 0;
                            this.sceneStep += 5;
                        }
                        break;
                    case 20:
                        // Sprite 19 drops 16 per tick for 9 ticks, 144 units.
                        GameCanvas.sprites[19].baseY += 16;
                        this.counter++;
                        if (this.counter > 8) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.sprites[26].setFrame(5, true);
                            GameCanvas.sprites[19].setFrame(0, true);
                        }
                        break;
                    case 30:
                        if (GameCanvas.sprites[26].handleAnimationEnd()) {
                            this.sceneStep += 10;
                        }
                        GameCanvas.sprites[26].offsetX++;
                        break;
                    case 40:
                        this.offsetX -= 260;
                        this.sceneStep += 5;
                        break;
                    case 45:
                        this.counter++;
                        if (this.counter > 30) {
                            this.counter = 0;
                            this.sceneStep += 5;
                        }
                        break;
                    case 50:
                        GameCanvas.dialogSprite.setDialog(111, false);
                        this.sceneStep += 10;
                        break;
                    case 60:
                        waitForDialog();
                        break;
                    case 70:
                        this.offsetX += 260;
                        this.sceneStep += 5;
                        break;
                    case 75:
                        this.counter++;
                        // Dialog 112 is set again on each of these 31 ticks.
                        GameCanvas.dialogSprite.setDialog(112, false);
                        if (this.counter > 30) {
                            this.counter = 0;
                            this.sceneStep += 5;
                        }
                        break;
                    case 80:
                        waitForDialog();
                        break;
                    case 90:
                        GameCanvas.sprites[26].setFrame(4, true);
                        this.sceneStep += 10;
                        break;
                    case 100:
                        if (GameCanvas.sprites[26].handleAnimationEnd()) {
                            GameCanvas.sprites[26].setFrame(2, true);
                            GameCanvas.dialogSprite.setDialog(113, false);
                            this.sceneStep += 10;
                        }
                        break;
                    case 110:
                        // Sprite 26 and this view move 2 units toward smaller x for 101 ticks
                        // while the text pages every 80 ticks.
                        GameCanvas.sprites[26].offsetX -= 2;
                        moveX(false, 2);
                        autoAdvanceText(80);
                        this.counter++;
                        if (this.counter > 100) {
                            this.sceneStep += 10;
                            this.counter = 0;
                        }
                        break;
                    case 120:
                        fillScreen(0, 0, 0);
                        this.sceneStep += 10;
                        break;
                    case 130:
                        fillScreen(0, 0, 0);
                        GameCanvas.dialogSprite.setDialog(114, false);
                        this.sceneStep += 10;
                        break;
                    case 140:
                        fillScreen(0, 0, 0);
                        waitForDialog();
                        break;
                    case 150:
                        fillScreen(0, 0, 0);
                        if (GameCanvas.codeKnown) {
                            this.sceneStep += 10;
                            break;
                        }
                        // Without the code the step stays at 150, so badEnding and the game-over
                        // request repeat every tick.
                        GameCanvas.badEnding = true;
                        triggerGameOver();
                        break;
                    case 160:
                        fillScreen(0, 0, 0);
                        GameCanvas.dialogSprite.setDialog(115, false);
                        playSound(SOUND_ALARM);
                        this.sceneStep += 10;
                        break;
                    case 170:
                        fillScreen(0, 0, 0);
                        waitForDialog();
                        break;
                    case 180:
                        fillScreen(0, 0, 0);
                        GameCanvas.pendingEnding = true;
                        GameCanvas.goodEnding = true;
                        GameCanvas.eventActive = false;
                        this.sceneStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            // Event 13: the view moves 130 back, sprite 17 walks 31 units, six actors are shown,
            // and after 51 more ticks the room changes.
            case 13:
                switch (this.sceneStep) {
                    case 0:
                        this.sceneStep += 10;
                        GameCanvas.sprites[17].setFrame(0, true);
                        break;
                    case 10:
                        this.offsetX -= 130;
                        GameCanvas.sprites[17].setFrame(2, true);
                        this.sceneStep += 10;
                        break;
                    case 20:
                        GameCanvas.sprites[17].offsetX++;
                        this.counter++;
                        if (this.counter > 30) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.sprites[17].setFrame(0, true);
                        }
                        break;
                    case 30:
                        GameCanvas.sprites[14].setFrame(0, true);
                        GameCanvas.sprites[15].setFrame(0, true);
                        GameCanvas.sprites[20].setFrame(0, true);
                        GameCanvas.sprites[21].setFrame(0, true);
                        GameCanvas.sprites[22].setFrame(0, true);
                        GameCanvas.sprites[23].setFrame(0, true);
                        this.sceneStep += 10;
                        break;
                    case 40:
                        this.counter++;
                        if (this.counter > 50) {
                            this.counter = 0;
                            this.sceneStep += 10;
                        }
                        break;
                    case 50:
                        this.sceneStep = 0;
                        GameCanvas.eventActive = false;
                        GameCanvas.changeRoom = true;
                        break;
                    default:
                        break;
                }
                break;
            // Event 14: the view moves 500 back while sprites 23 and 24 walk 51 units, more actors
            // appear, the view moves 350 forward for sprite 29's walk of 41 units, and sprite 29's
            // frame 7 repeats for 81 ticks before the room changes.
            case 14:
                switch (this.sceneStep) {
                    case 0:
                        this.sceneStep += 10;
                        GameCanvas.sprites[23].setFrame(0, true);
                        GameCanvas.sprites[24].setFrame(0, true);
                        break;
                    case 10:
                        this.offsetX -= 500;
                        GameCanvas.sprites[23].setFrame(4, true);
                        GameCanvas.sprites[24].setFrame(4, true);
                        this.sceneStep += 10;
                        break;
                    case 20:
                        GameCanvas.sprites[23].offsetX++;
                        GameCanvas.sprites[24].offsetX++;
                        this.counter++;
                        if (this.counter > 50) {
                            this.sceneStep += 10;
                            this.counter = 0;
                            GameCanvas.sprites[20].setFrame(0, true);
                            GameCanvas.sprites[22].setFrame(0, true);
                            GameCanvas.sprites[30].setFrame(0, true);
                            GameCanvas.sprites[31].setFrame(0, true);
                            GameCanvas.sprites[23].setFrame(0, true);
                            GameCanvas.sprites[24].setFrame(0, true);
                        }
                        break;
                    case 30:
                        this.counter++;
                        if (this.counter > 50) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.sprites[29].setFrame(0, true);
                        }
                        break;
                    case 40:
                        this.offsetX += 350;
                        GameCanvas.sprites[29].setFrame(2, true);
                        GameCanvas.sprites[18].setFrame(7, true);
                        this.sceneStep += 10;
                        break;
                    case 50:
                        GameCanvas.sprites[29].offsetX++;
                        this.counter++;
                        if (this.counter > 40) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.sprites[32].setFrame(0, true);
                            GameCanvas.sprites[33].setFrame(0, true);
                            GameCanvas.sprites[27].setFrame(0, true);
                            GameCanvas.sprites[28].setFrame(0, true);
                            GameCanvas.sprites[29].setFrame(7, true);
                        }
                        break;
                    case 60:
                        // The & operator evaluates both sides, so handleAnimationEnd runs every
                        // tick here, not only when counter is a multiple of 5.
                        if (GameCanvas.sprites[29].handleAnimationEnd() & (this.counter % 5 == 0)) {
                            GameCanvas.sprites[29].setFrame(7, true);
                        }
                        this.counter++;
                        if (this.counter > 80) {
                            this.counter = 0;
                            this.sceneStep += 10;
                        }
                        break;
                    case 70:
                        GameCanvas.eventActive = false;
                        GameCanvas.changeRoom = true;
                        this.sceneStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                switch (this.sceneStep) {
                    case 0:
                        this.sceneStep += 10;
                        break;
                    case 10:
                        GameCanvas.dialogSprite.setDialog(155, false);
                        this.sceneStep += 10;
                        break;
                    case 20:
                        waitForDialog();
                        break;
                    case 30:
                        // Event 15 needs passwordA. A correct code gives the weapon and the ammo
                        // item 4 through object 4; a cancel or a wrong code just ends the event.
                        switch (checkPassword(GameCanvas.passwordA)) {
                            case -1:
                                this.sceneStep = 0;
                                GameCanvas.eventActive = false;
                                break;
                            case 1:
                                // pickUpItem opens dialog 66 (62 + 4), which showDialog(87) then
                                // replaces.
                                pickUpItem(4, 4);
                                showDialog(87, false);
                                GameCanvas.hasWeapon = true;
                                this.sceneStep = 0;
                                GameCanvas.eventActive = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Event 16: dialog 141 only.
            case 16:
                switch (this.sceneStep) {
                    case 0:
                        this.sceneStep += 10;
                        break;
                    case 10:
                        GameCanvas.dialogSprite.setDialog(141, false);
                        this.sceneStep += 10;
                        break;
                    case 20:
                        waitForDialog();
                        break;
                    case 30:
                        GameCanvas.eventActive = false;
                        this.sceneStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                switch (this.sceneStep) {
                    case 0:
                        this.sceneStep += 10;
                        break;
                    case 10:
                        GameCanvas.dialogSprite.setDialog(155, false);
                        this.sceneStep += 10;
                        break;
                    case 20:
                        waitForDialog();
                        break;
                    case 30:
                        // Event 17 needs passwordB. Success gives key item 2 through object 6, so
                        // its key bit is that object's params[1].
                        switch (checkPassword(GameCanvas.passwordB)) {
                            case -1:
                                this.sceneStep = 0;
                                GameCanvas.eventActive = false;
                                break;
                            case 1:
                                pickUpItem(6, 2);
                                this.sceneStep = 0;
                                GameCanvas.eventActive = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Event 18: the same shake and dodge prompt as event 1, but a dodge does not throw the
            // player, a timeout ends without caughtEnding, and the closing dialog is 154.
            case 18:
                switch (this.sceneStep) {
                    case 0:
                        this.sceneStep += 10;
                        break;
                    case 10:
                        this.sceneStep += 10;
                        break;
                    case 20:
                        if (this.counter % 2 < 1) {
                            GameCanvas.sprites[GameCanvas.threatIndex].offsetX -= 2;
                        } else {
                            GameCanvas.sprites[GameCanvas.threatIndex].offsetX += 2;
                        }
                        this.counter++;
                        switch (updateDodgePrompt()) {
                            case 1:
                                this.sceneStep += 10;
                                this.counter = 0;
                                break;
                            case 2:
                                this.sceneStep += 20;
                                this.counter = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 30:
                        GameCanvas.sprites[GameCanvas.threatIndex].baseY += 16;
                        this.counter++;
                        if (this.counter == 4) {
                            GameCanvas.sprites[GameCanvas.victimIndex].setFrame(3, true);
                        }
                        if (this.counter > 8) {
                            this.sceneStep += 20;
                            this.counter = 0;
                        }
                        break;
                    case 40:
                        GameCanvas.sprites[GameCanvas.threatIndex].baseY += 16;
                        this.counter++;
                        if (this.counter > 4) {
                            this.sceneStep = 0;
                            this.counter = 0;
                            triggerGameOver();
                            GameCanvas.eventActive = false;
                        }
                        break;
                    case 50:
                        GameCanvas.sprites[GameCanvas.threatIndex].setFrame(0, true);
                        GameCanvas.sprites[GameCanvas.victimIndex].setFrame(2, true);
                        this.sceneStep += 10;
                        break;
                    case 60:
                        GameCanvas.dialogActive = true;
                        GameCanvas.dialogSprite.showDialog(154, false);
                        this.sceneStep += 10;
                        break;
                    case 70:
                        GameCanvas.eventActive = false;
                        this.sceneStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pickup behaviour by code kind (params[0]) for the object at spriteIndex.
     */
    void handlePickup(int kind, int spriteIndex) {
        switch (kind) {
            case 0:
                startEvent(15);
                break;
            case 3:
                startEvent(5);
                break;
            // Kind 12 saves the checkpoint first, so a restore returns to before this pickup. It
            // sets codeKnown, which event 12 checks at its end.
            case 12:
                saveCheckpoint();
                GameCanvas.player.setAction(22);
                showDialog(131, false);
                GameCanvas.sprites[spriteIndex].setFrame(1, true);
                GameCanvas.eventFlags[GameCanvas.sprites[spriteIndex].params[1]] = true;
                GameCanvas.codeKnown = true;
                playSound(SOUND_PHONE);
                break;
            case 13:
                showDialog(88, false);
                GameCanvas.sprites[spriteIndex].setFrame(1, true);
                startEvent(3);
                break;
            // Kind 14 starts event 4 only after both noteFound (params[1] 42) and clueFound
            // (params[1] 19) are set.
            case 14:
                if (GameCanvas.noteFound & GameCanvas.clueFound) {
                    startEvent(4);
                    break;
                }
                showDialog(83, false);
                break;
            case 15:
                showDialog(85, false);
                break;
            // Kind 16 starts the lockdown: resetDoors closes the doors and clears keys and
            // defeated enemies, then event 6 plays.
            case 16:
                playSound(SOUND_8085);
                GameCanvas.lockdown = true;
                resetDoors();
                GameCanvas.sprites[20].setFrame(0, true);
                GameCanvas.eventFlags[GameCanvas.sprites[spriteIndex].params[1]] = true;
                GameCanvas.sprites[spriteIndex].setFrame(1, true);
                GameCanvas.player.speedBonus += 4;
                startEvent(6);
                break;
            case 17:
                showDialog(120, false);
                GameCanvas.eventFlags[49] = true;
                // keyFlags[1] also makes chooseFrame show state 28 actors whose params[0] is 1.
                GameCanvas.sprites[17].setFrame(1, true);
                GameCanvas.keyFlags[1] = true;
                startEvent(1);
                break;
            case 20:
                showDialog(85, false);
                break;
            case 21:
                showDialog(81, false);
                break;
            case 22:
                showDialog(80, false);
                break;
            case 23:
                // Kind 23 gives six ammo units and starts event 2.
                pickUpItem(spriteIndex, 4);
                startEvent(2);
                break;
            case 24:
                pickUpItem(spriteIndex, 9);
                break;
            // Kind 25 gives two items from one object: key 2, whose bit is this object's
            // params[1], then item 5.
            case 25:
                pickUpItem(spriteIndex, 2);
                pickUpItem(spriteIndex, 5);
                break;
            case 26:
                pickUpItem(spriteIndex, 4);
                // Clears the scene step on the camera, the sprite that runs scripted events, so
                // event 18 starts at its first step.
                GameCanvas.camera.sceneStep = 0;
                startEvent(18);
                GameCanvas.eventFlags[23] = true;
                GameCanvas.sprites[15].setFrame(1, true);
                GameCanvas.keyFlags[3] = true;
                break;
            case 27:
                pickUpItem(spriteIndex, 1);
                GameCanvas.noteUnlocked[9] = true;
                GameCanvas.noteIndex = 9;
                break;
            case 28:
                startEvent(17);
                break;
            default:
                break;
        }
    }

    /**
     * Only flags the event and its id. sceneStep is not touched, so the script continues from its
     * current value, which each event leaves at 0 when it ends.
     */
    void startEvent(int eventId) {
        GameCanvas.eventActive = true;
        GameCanvas.eventId = eventId;
    }

    /**
     * Reads the given sprite type from the stream. The tables must be sized by loadFrameTables
     * first. Returns the byte count it accounted for.
     */
    public static int loadSprite(DataInputStream is, int type) throws Exception {
        int bytesRead = 0;
        // frameTable first holds the image id from the stream; drawFrame later replaces it.
        int imageId = is.readUnsignedShort();
        bytesRead += 2;
        frameTable[type] = imageId;
        if (frameTable[type] == -1) {
            return bytesRead;
        }
        // Rectangles take 6 bytes each: two signed shorts for u and v, then width and height bytes
        // masked to 0..255. Example: rectCount 3 reads 18 bytes into 12 shorts.
        int rectCount = is.readUnsignedShort();
        bytesRead += 2;
        frameRects[type] = new short[rectCount * 4];
        for (int j = 0; j < rectCount; j++) {
            frameRects[type][4 * j] = is.readShort();
            frameRects[type][4 * j + 1] = is.readShort();
            frameRects[type][4 * j + 2] = is.readByte();
            frameRects[type][4 * j + 3] = is.readByte();
            frameRects[type][4 * j + 2] &= 0xff;
            frameRects[type][4 * j + 3] &= 0xff;
            bytesRead += 6;
        }
        int moduleCount = is.readUnsignedShort();
        bytesRead += 2;
        collisionBoxes[type] = new byte[moduleCount * 4];
        frameModules[type] = new byte[moduleCount][];
        for (int j = 0; j < moduleCount; j++) {
            // Module header: one ignored byte, a flag byte and a part count, then 4 bytes per
            // part. Flag 0x80 adds a 4-byte collision box stored at module * 4.
            is.readUnsignedByte();
            int moduleFlags = is.readUnsignedByte();
            int partCount = is.readUnsignedByte();
            bytesRead += 3;
            frameModules[type][j] = new byte[partCount * 4];
            // bytesRead adds what read reports, so a short read shows up in the returned total.
            bytesRead += is.read(frameModules[type][j], 0, partCount * 4);
            if ((moduleFlags & 0x80) != 0) {
                bytesRead += is.read(collisionBoxes[type], j * 4, 4);
            }
        }
        int animCount = is.readUnsignedShort();
        bytesRead += 2;
        animLengths[type] = new byte[animCount];
        animFrames[type] = new byte[animCount][];
        animFlags[type] = new byte[animCount];
        animParams[type] = new short[animCount * 4];
        for (int j = 0; j < animCount; j++) {
            int blockSize = is.readUnsignedByte();
            int stepCount = is.readUnsignedByte();
            bytesRead += 2;
            animLengths[type][j] = (byte) stepCount;
            animFrames[type][j] = new byte[stepCount * 2];
            bytesRead += is.read(animFrames[type][j], 0, stepCount * 2);
            animFlags[type][j] = (byte) is.readUnsignedByte();
            bytesRead++;
            // Parameter count from the block size minus the step count byte, the step pairs and
            // the flag byte. Example: blockSize 10 with 3 steps gives (10 - 1 - 6 - 1) / 2 = 1. At
            // most four fit, at j * 4 + k.
            int paramCount = (blockSize - 1 - stepCount * 2 - 1) / 2;
            for (int k = 0; k < paramCount; k++) {
                animParams[type][j * 4 + k] = is.readShort();
                bytesRead += 2;
            }
        }
        return bytesRead;
    }

    /**
     * flags[1] is the vertical flip passed to drawFrame. true means not flipped.
     */
    void setFacing(boolean b) {
        if (b) {
            this.flags[1] = false;
            this.flags[3] = true;
        } else {
            this.flags[1] = true;
            this.flags[3] = false;
        }
    }

    /**
     * Draws this actor offset by a camera (cameraX, cameraY) and then advances its animation. Text
     * actors (state 52) draw dialogText instead. Drawing errors are printed and swallowed so one
     * bad sprite does not stop the frame.
     */
    void drawAt(int cameraX, int cameraY) {
        if (this.state == 52) {
            GameCanvas.drawTextSimple(dialogText, cameraX, cameraY, GameCanvas.graphics, 0, 255, 255, 255, false, false, 155, GameCanvas.SCREEN_HEIGHT,
                    false, false);
            return;
        }
        try {
            // Fixed point to whole units, relative to the camera. Example: posX 25600 (100 << 8)
            // with cameraX 40 gives x 60.
            int x = (this.posX >> 8) - cameraX;
            int y = (this.posY >> 8) - cameraY;
            // Ground-walking states draw at offsetX + x on the fixed line baseY instead of their
            // loaded y.
            if ((this.state == 17) | (this.state == 12) | (this.state == 13) | (this.state == 14)
                    | (this.state == 15)) {
                x += this.offsetX;
                y = this.baseY;
            }
            if (this.state == 16) {
                x += this.offsetX;
                y = this.baseY;
            }
            // State 28 uses the ground line only in frames 0 and 1; its other frames draw at the
            // loaded y.
            if ((this.state == 28) & ((this.frame == 0) | (this.frame == 1))) {
                x += this.offsetX;
                y = this.baseY;
            }
            // States 41 and 48 add offsetX but keep their loaded y.
            if (this.state == 41) {
                x += this.offsetX;
            }
            if (this.state == 48) {
                x += this.offsetX;
            }
            drawFrame(x, y, this.flags[0], this.flags[1], this.module, this.state);
            if (!animationPaused) {
                updateFrameAnim();
            }
        } catch (Exception e) {
            System.out.println("draw,");
            e.printStackTrace();
        }
    }

    /**
     * Draws module of a sprite type at (x, y). The type's image id is resolved through
     * GameCanvas.loadImage on each call and the result kept in frameTable. Each 4-byte part names
     * a source rectangle, a transform and an offset: the offset is mirrored by faceRight and
     * faceBack, the clip is set to the part's box on screen, and the whole image is drawn shifted
     * so only that rectangle shows. Mirrored parts flip the source u or v inside the image,
     * because the transform applies to the whole image.
     */
    public static void drawFrame(int x, int y, boolean faceRight, boolean faceBack, int module, int spriteType) {
        byte[] parts = frameModules[spriteType][module];
        if (frameTable[spriteType] == -2) {
            return;
        }
        frameTable[spriteType] = GameCanvas.loadImage(frameTable[spriteType]);
        Image image = GameCanvas.imageCache[frameTable[spriteType]];
        if (spriteType == 40) {
            GameCanvas.type40Drawn = true;
        }
        for (int k = 0; k < parts.length; k += 4) {
            int rectIndex = parts[k] & 0xff;
            int transBits = parts[k + 1] & 0xff;
            if ((transBits & 0x80) != 0) {
                rectIndex += 256;
                transBits &= 0x7f;
            }
            // Example: a part naming rectangle 3 reads frameRects at 12 to 15.
            int rectOffset = rectIndex << 2;
            int u = frameRects[spriteType][rectOffset];
            int v = frameRects[spriteType][rectOffset + 1];
            short w = frameRects[spriteType][rectOffset + 2];
            short h = frameRects[spriteType][rectOffset + 3];
            boolean flipped;
            // Bit 1 of the part reverses the mirror request for this part; bit 2 does the same for
            // the vertical flip.
            if ((transBits & 1) != 0) {
                flipped = !faceRight;
            } else {
                flipped = faceRight;
            }
            boolean vflip;
            if ((transBits & 2) != 0) {
                vflip = !faceBack;
            } else {
                vflip = faceBack;
            }
            int offX;
            if (spriteType == 0) {
                if (faceRight) {
                    offX = x - parts[k + 2];
                } else {
                    offX = x + parts[k + 2];
                }
            } else if (faceRight) {
                offX = x - parts[k + 2];
            } else {
                offX = x + parts[k + 2];
            }
            int offY;
            if (faceBack) {
                offY = y - parts[k + 3];
            } else {
                offY = y + parts[k + 3];
            }
            int transform = 0;
            boolean rotated = (transBits & 4) != 0;
            int clipW;
            short clipH;
            // A rotated part swaps width and height for the clip, with 8 extra pixels of width.
            if (rotated) {
                clipW = h + 8;
                clipH = w;
            } else {
                clipW = w;
                clipH = h;
            }
            // When exactly one of rotated and flipped holds, the box extends to the left of the
            // anchor. Example: offX 50, width 16, flipped gives baseX 34.
            int baseX = offX - (rotated ^ flipped ? clipW : 0);
            int baseY = offY - (vflip ? clipH : 0);
            if (flipped & !vflip) {
                transform = DirectGraphics.FLIP_HORIZONTAL;
                // Example: image width 128 and rectangle u 10, width 16 mirrored give u 102.
                u = image.getWidth() - u - w;
            }
            if (flipped & vflip | rotated & flipped) {
                transform = DirectGraphics.ROTATE_180;
                u = image.getWidth() - u - w;
                v = image.getHeight() - h - v;
            }
            if (!flipped & vflip) {
                transform = DirectGraphics.FLIP_VERTICAL;
                v = image.getHeight() - h - v;
            }
            // Rotation is assigned last, so it replaces any mirror set above; its v is mirrored
            // and moved 10 more pixels.
            if (rotated) {
                transform = DirectGraphics.ROTATE_270;
                v = image.getHeight() - h - v - 10;
            }
            // Parts above the top edge are clipped from y 0. Example: baseY -5 and height 20 give
            // a clip of 15 rows starting at 0.
            if (baseY >= 0) {
                GameCanvas.graphics.setClip(baseX, baseY, clipW, clipH);
            } else {
                GameCanvas.graphics.setClip(baseX, 0, clipW, clipH + baseY);
            }
            if (transform == 0) {
                // The whole image is drawn and the clip leaves only the part's rectangle visible.
                GameCanvas.graphics.drawImage(image, baseX - u, baseY - v, Graphics.TOP | Graphics.LEFT);
            } else {
                GameCanvas.directGraphics.drawImage(image, baseX - u, baseY - v, Graphics.TOP | Graphics.LEFT, transform);
            }
        }
    }

    /**
     * Reads one placed-actor record starting at offset: two skipped bytes, then state, frame, a
     * flag byte, a parameter count, x and y shorts, 8 skipped bytes, and up to paramCount parameter
     * bytes.
     */
    void loadSpriteData(byte[] data, int offset, int slot) {
        int j = offset + 2;
        // The state byte picks the layer and, for enemies, starting health and ground line;
        // unlisted states get layer 2.
        this.state = data[j++];
        switch (this.state) {
            case 0:
                this.layer = 8;
                break;
            case 12:
                this.health = 4;
                this.layer = 0;
                this.baseY = 160;
                break;
            case 13:
                this.health = 4;
                this.layer = 0;
                this.baseY = 160;
                break;
            case 14:
                this.health = 4;
                this.layer = 0;
                this.baseY = 160;
                break;
            case 15:
                this.health = 2;
                this.layer = 0;
                this.baseY = 160;
                break;
            case 16:
                this.health = 2;
                this.layer = 4;
                this.baseY = 95;
                break;
            case 17:
                this.health = 6;
                this.layer = 0;
                this.baseY = 160;
                break;
            case 20:
                this.layer = 0;
                break;
            case 21:
                this.layer = 0;
                break;
            case 22:
                this.layer = 0;
                break;
            case 28:
                this.layer = 6;
                break;
            case 32:
                this.layer = 3;
                break;
            case 33:
                this.layer = 8;
                break;
            case 34:
                this.layer = 4;
                break;
            case 35:
                this.layer = 1;
                break;
            case 36:
                this.layer = 0;
                break;
            case 38:
                this.layer = 0;
                break;
            case 39:
                this.layer = 6;
                break;
            case 41:
                this.layer = 1;
                break;
            case 44:
                this.layer = 0;
                break;
            case 45:
                this.layer = 4;
                break;
            case 46:
                this.layer = 4;
                break;
            case 48:
                this.layer = 0;
                break;
            default:
                this.layer = 2;
                break;
        }
        // Flag byte bits 1, 2, 4 and 0x10 map to flags 0, 1, 2 and 4; flags[3] is set regardless
        // of the byte.
        this.frame = data[j++];
        byte c = data[j++];
        this.flags[0] = (c & 1) != 0;
        this.flags[1] = (c & 2) != 0;
        this.flags[2] = (c & 4) != 0;
        this.flags[3] = true;
        this.flags[4] = (c & 0x10) != 0;
        byte paramCount = data[j++];
        // Positions are stored as whole units and shifted into 8-bit fixed point. Example: x 120
        // becomes 30720. Parameters start 18 bytes after offset.
        this.posX = GameCanvas.readShort(data, j) << 8;
        j += 2;
        this.posY = GameCanvas.readShort(data, j) << 8;
        j += 2;
        j += 8;
        if (paramCount > 0) {
            // params has 2 bytes. A record with paramCount above 2 throws here.
            System.arraycopy(data, j, this.params, 0, paramCount);
        }
    }

    /**
     * Decides the starting animation of a placed actor from game progress, keeps the loaded frame
     * when no rule applies, then restarts it with setFrame. r is 0 to 9, so r < 1 is a 10% roll.
     * Enemies appear only after scene 17 has been seen: params[0] 1 spawns on the roll and 2
     * always, while the enemy is alive or not defeated.
     */
    void chooseFrame() {
        int r = Math.abs(random.nextInt() % 10);
        switch (this.state) {
            case 12:
                if (GameCanvas.sceneSeen[17]) {
                    if ((this.params[0] == 1) & (r < 1) & this.type12Alive) {
                        this.frame = 0;
                    }
                    if ((this.params[0] == 2) & this.type12Alive) {
                        this.frame = 0;
                    }
                }
                break;
            case 13:
                if (GameCanvas.sceneSeen[17]) {
                    if ((this.params[0] == 1) & (r < 1) & this.type13Alive) {
                        this.frame = 0;
                    }
                    if ((this.params[0] == 2) & this.type13Alive) {
                        this.frame = 0;
                    }
                }
                break;
            case 14:
                if (GameCanvas.sceneSeen[17] & !GameCanvas.defeated[this.params[0]]) {
                    this.frame = 0;
                }
                break;
            case 15:
                // A state 15 actor with params[0] 13 is not started by this rule.
                if (GameCanvas.sceneSeen[17] & (this.params[0] != 13) & !GameCanvas.defeated[this.params[0]]) {
                    this.frame = 0;
                }
                break;
            case 16:
                if (GameCanvas.sceneSeen[17]) {
                    // State 16 actors 2, 3 and 4 wait for event flags 9, 7 and 40; any higher
                    // params[0] spawns while not defeated.
                    if ((this.params[0] == 2) & GameCanvas.eventFlags[9] & !GameCanvas.defeated[this.params[0]]) {
                        this.frame = 0;
                    }
                    if ((this.params[0] == 3) & GameCanvas.eventFlags[7] & !GameCanvas.defeated[this.params[0]]) {
                        this.frame = 0;
                    }
                    if ((this.params[0] == 4) & GameCanvas.eventFlags[40] & !GameCanvas.defeated[this.params[0]]) {
                        this.frame = 0;
                    }
                    if ((this.params[0] > 4) & !GameCanvas.defeated[this.params[0]]) {
                        this.frame = 0;
                    }
                }
                break;
            case 17:
                if (GameCanvas.sceneSeen[17] & (this.params[0] == 1) & (r < 1)) {
                    this.frame = 0;
                }
                break;
            case 28:
                if (GameCanvas.keyFlags[this.params[0]]) {
                    this.frame = 0;
                    this.baseY = 144;
                }
                break;
            case 33:
                // A taken pickup, its flag set, shows frame 1; object 58 also puts sprite 1 in
                // frame 4, matching event 8.
                if (GameCanvas.eventFlags[this.params[1]]) {
                    this.frame = 1;
                    if (this.params[1] == 58) {
                        GameCanvas.sprites[1].setFrame(4, true);
                    }
                    break;
                }
                this.frame = 0;
                break;
            case 34:
                // An open door shows frame 0; under lockdown a closed one shows 1.
                if (GameCanvas.doorOpen[this.params[0]]) {
                    this.frame = 0;
                }
                if (GameCanvas.lockdown & !GameCanvas.doorOpen[this.params[0]]) {
                    this.frame = 1;
                }
                break;
            case 45:
                if (GameCanvas.lockdown & (GameCanvas.levelIndex == 31)) {
                    this.frame = 0;
                }
                break;
            default:
                break;
        }
        setFrame(this.frame, true);
    }

    /**
     * Retires the actor: state -1 has no case in updateState.
     */
    void reset() {
        this.inactive = true;
        this.state = -1;
        this.offsetX = 0;
    }

    /**
     * Writes the actor back into the record layout read by loadSpriteData, starting with the frame
     * byte at offset + 3; the state byte and parameter count are not written. Positions go out as
     * big-endian whole units. Example: posX 300 << 8 writes bytes 1 and 44. Bit 8 records
     * flags[3], which loading ignores.
     */
    void saveState(byte[] data, int offset) {
        int j = offset + 3;
        data[j++] = (byte) this.frame;
        byte c = 0;
        if (this.flags[0]) {
            c++;
        }
        if (this.flags[1]) {
            c += 2;
        }
        if (this.flags[2]) {
            c += 4;
        }
        if (this.flags[3]) {
            c += 8;
        }
        if (this.flags[4]) {
            c += 16;
        }
        data[j++] = c;
        j++;
        data[j++] = (byte) (this.posX >> 16);
        data[j++] = (byte) (this.posX >> 8);
        data[j++] = (byte) (this.posY >> 16);
        data[j++] = (byte) (this.posY >> 8);
    }

    /**
     * Returns the module of step segmentIndex in animation frameIndex, read as unsigned 0 to 255.
     */
    public static int getFrameByte(int frameIndex, int segmentIndex, int spriteType) {
        int b = animFrames[spriteType][frameIndex][segmentIndex << 1];
        if (b < 0) {
            b += 256;
        }
        return b;
    }

    /**
     * Starts animation newFrame of this actor's type from its first step and clears finished; with
     * restart false a request for the current frame is ignored. holdLastStep is set when the last
     * step's tick count is 0. Errors from missing tables are swallowed, leaving module at its
     * previous value.
     */
    void setFrame(int newFrame, boolean restart) {
        if (newFrame == this.frame && !restart) {
            return;
        }
        this.frameTimer = 0;
        this.frameDelay = 0;
        this.finished = false;
        this.frame = newFrame;
        this.animStep = 0;
        this.stepTicks = 0;
        try {
            this.module = getFrameByte(this.frame, this.animStep, this.state);
            this.holdLastStep = false;
            updateFrameBounds();
            int max = animLengths[this.state][this.frame] - 1;
            if (animFrames[this.state][this.frame][(max << 1) + 1] == 0) {
                this.holdLastStep = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies the current module's box into bounds. With flags[0] set the x extents are negated and
     * swapped. Example: box -5, -30, 8, 0 becomes -8, -30, 5, 0. Without a box table, or with
     * module -1, the old bounds stay.
     */
    byte[] updateFrameBounds() {
        byte[] frameBoxes = collisionBoxes[this.state];
        if (this.module != -1 && frameBoxes != null) {
            this.bounds[1] = frameBoxes[(this.module << 2) + 1];
            this.bounds[3] = frameBoxes[(this.module << 2) + 3];
            if (this.flags[0]) {
                this.bounds[0] = (byte) (-frameBoxes[(this.module << 2) + 2]);
                this.bounds[2] = (byte) (-frameBoxes[(this.module << 2) + 0]);
            } else {
                this.bounds[0] = frameBoxes[(this.module << 2) + 0];
                this.bounds[2] = frameBoxes[(this.module << 2) + 2];
            }
        }
        return this.bounds;
    }

    byte[] getBounds() {
        return this.bounds;
    }

    /**
     * Uses the larger weight of the two actors.
     */
    int distanceTo(Sprite other) {
        return computeGap(other, false);
    }

    /**
     * Returns the layer difference only when it is large. |gap| >> 8 must reach at least weight *
     * 8. Example: weight 2 needs |gap| of 4096 or more. Otherwise it returns 0. With selfWeight
     * false the larger of the two weights is used.
     */
    int computeGap(Sprite target, boolean selfWeight) {
        if (target == null) {
            return 0;
        }
        int gap = this.layer - target.layer;
        int weight = CLASS_WEIGHTS[target.state];
        if (!selfWeight) {
            weight = Math.max(CLASS_WEIGHTS[this.state], CLASS_WEIGHTS[target.state]);
        }
        if ((Math.abs(gap) >> 8) / (weight << 3) != 0) {
            return gap;
        }
        return 0;
    }

    boolean overlapsActor(Sprite other) {
        return overlapsBox(other.posX, other.offsetX, other.posY, other.getBounds(), other);
    }

    /**
     * Only the x extents of the two boxes are compared. A box with equal left and right, such as a
     * module without collision data, never overlaps. Example: self at 100 with box -8..8 and other
     * at 115 with box -5..5: 110 > 108, so no overlap.
     */
    boolean overlapsBox(int otherX, int otherOffsetX, int otherY, byte[] otherBounds, Sprite other) {
        if (otherBounds[0] == otherBounds[2]) {
            return false;
        }
        byte[] bb = getBounds();
        int otherLeft = (otherX >> 8) + otherOffsetX;
        int selfLeft = (this.posX >> 8) + this.offsetX;
        if (otherLeft + otherBounds[0] > selfLeft + bb[2]) {
            return false;
        }
        if (otherLeft + otherBounds[2] < selfLeft + bb[0]) {
            return false;
        }
        return true;
    }

    /**
     * Tests a rectangle at the fixed-point point (px, py) against this box, with margin on every
     * side. The subtraction binds before >> 8, so dx is (px - posX) >> 8 in whole units.
     */
    boolean overlapsRect(int px, int py, short[] rect, int margin) {
        if (rect[0] == rect[2]) {
            return false;
        }
        byte[] bb = getBounds();
        int dx = px - this.posX >> 8;
        int dy = py - this.posY >> 8;
        if (dx + rect[0] <= bb[2] + margin && dy + rect[1] <= bb[3] + margin) {
            if (dx + rect[2] >= bb[0] - margin && dy + rect[3] >= bb[1] - margin) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Advances one tick: after the step's tick count the next step's module is shown. Past the
     * last step the animation wraps to step 0 or holds the last step, and finished is set.
     * Example: steps (5,3), (6,3) show module 5 for 3 ticks and module 6 for 3 ticks, then wrap
     * and set finished. A held last step with count 0 sets finished again on every tick.
     */
    void updateFrameAnim() {
        if (this.module == -1) {
            return;
        }
        if (this.stepTicks < 0) {
            return;
        }
        this.stepTicks++;
        if (this.stepTicks < animFrames[this.state][this.frame][(this.animStep << 1) + 1]) {
            return;
        }
        this.animStep++;
        int max = animLengths[this.state][this.frame] - 1;
        if (this.animStep > max) {
            if (this.holdLastStep) {
                this.animStep = max;
            } else {
                this.animStep = 0;
            }
            this.finished = true;
        }
        this.module = getFrameByte(this.frame, this.animStep, this.state);
        updateFrameBounds();
        this.stepTicks = 0;
    }

    /**
     * Opens dialog id. The text is looked up at once, so id must index talkStrings.
     */
    void showDialog(int id, boolean skippable) {
        GameCanvas.dialogActive = true;
        GameCanvas.textOffsetY = 0;
        GameCanvas.dialogId = id;
        GameCanvas.dialogNextId = GameCanvas.dialogId + 1;
        dialogText = GameCanvas.talkStrings[id];
        GameCanvas.dialogSkippable = skippable;
    }

    /**
     * Like showDialog but leaves dialogActive and textOffsetY as they are; scripts call it and
     * then draw through waitForDialog.
     */
    void setDialog(int id, boolean skippable) {
        GameCanvas.dialogId = id;
        GameCanvas.dialogNextId = GameCanvas.dialogId + 1;
        dialogText = GameCanvas.talkStrings[id];
        GameCanvas.dialogSkippable = skippable;
    }

    /**
     * Starts a pickup icon flying from (screenX, screenY) to (dstX, dstY). It reuses state and
     * module to hold the icon's sprite type and module.
     */
    void startFlyingIcon(int spriteType, int module, int screenX, int screenY, int dstX, int dstY) {
        this.state = spriteType;
        this.module = module;
        this.flyX = screenX;
        this.flyY = screenY;
        this.flyTargetX = dstX;
        this.flyTargetY = dstY;
        this.flying = true;
    }

    /**
     * Draws the icon, then moves it 4 pixels in y toward the target while x stays fixed. Flight
     * ends once flyY is greater than or equal to flyTargetY. Example: from y 130 to 170 the icon
     * is drawn and moved 10 times and stops at 170.
     */
    void updateFlyingSprite() {
        if (!this.flying) {
            return;
        }
        drawFrame(this.flyX, this.flyY, false, false, this.module, this.state);
        if (this.flyY - this.flyTargetY != 0) {
            if (this.flyY > this.flyTargetY) {
                this.flyY -= 4;
            } else {
                this.flyY += 4;
            }
        }
        if (this.flyY - this.flyTargetY >= 0) {
            this.flying = false;
        }
    }

    /**
     * Digits are modules 0 to 9 of this actor's type, so callers pass a single digit.
     */
    void drawDigit(int x, int y, int val) {
        drawFrame(x, y, false, false, val, this.state);
    }

    /**
     * Black bars: 30 rows at the top and, unless fullScreen, 34 rows from y 174.
     */
    void drawSceneBars(Graphics g) {
        g.setColor(0, 0, 0);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, 30);
        g.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, 30);
        if (!GameCanvas.fullScreen) {
            g.setClip(0, 174, GameCanvas.SCREEN_WIDTH, 34);
            g.fillRect(0, 174, GameCanvas.SCREEN_WIDTH, 34);
        }
    }

    /**
     * Runs one tick of cutscene sceneIndex after drawing the bars. Most scenes follow one pattern:
     * step 0 saves the player's and this actor's offsetX, opens a dialog and plays a sound; wait
     * steps call waitForDialog, which adds 10 when the text ends; the last step marks the scene
     * seen and closes the dialog. Right soft skips, restoring the saved offsets and applying the
     * end effects the full run would have set.
     */
    void updateScene(int sceneIndex) {
        drawSceneBars(GameCanvas.graphics);
        scene: switch (sceneIndex) {
            case 0:
                switch (this.sceneStep) {
                    case 0:
                        // Both offsets are saved so the skip key can restore them.
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.sceneStep += 10;
                        this.savedOffsetX = this.offsetX;
                        GameCanvas.dialogSprite.showDialog(147, true);
                        playSound(SOUND_THEME_PRELUDE);
                        break;
                    case 10:
                        waitForDialog();
                        break;
                    case 20:
                        this.sceneStep = 0;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        // introPending makes scene 3 play its first intro.
                        GameCanvas.introPending = true;
                        GameCanvas.dialogActive = false;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.sceneStep += 10;
                        this.savedOffsetX = this.offsetX;
                        GameCanvas.dialogSprite.showDialog(143, true);
                        playSound(SOUND_WIND);
                        break;
                    case 10:
                        waitForDialog();
                        break;
                    case 20:
                        this.sceneStep = 0;
                        GameCanvas.dialogActive = false;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (this.sceneStep) {
                    case 0:
                        // Scene 2 saves a checkpoint, pans the view forward and back until counter
                        // passes 20 each way, then marks scene 3 unseen with secondIntroPending so
                        // it replays with the second intro.
                        saveCheckpoint();
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        this.sceneStep += 10;
                        GameCanvas.fullScreen = true;
                        playSound(SOUND_8082);
                        break;
                    case 10:
                        moveX(true, 2);
                        this.counter++;
                        if (this.counter > 20) {
                            this.counter = 0;
                            this.sceneStep += 10;
                        }
                        break;
                    case 20:
                        moveX(false, 2);
                        this.counter++;
                        if (this.counter > 20) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.dialogSprite.showDialog(149, true);
                        }
                        break;
                    case 30:
                        waitForDialog();
                        break;
                    case 40:
                        this.sceneStep = 0;
                        GameCanvas.dialogActive = false;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        GameCanvas.secondIntroPending = true;
                        GameCanvas.sceneSeen[3] = false;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Scene 3 plays the first or the second intro according to which flag is pending;
                // the second also starts the timer and sets hint 13.
                if (GameCanvas.introPending) {
                    switch (this.sceneStep) {
                        case 0:
                            GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                            this.savedOffsetX = this.offsetX;
                            this.sceneStep += 10;
                            GameCanvas.dialogSprite.showDialog(145, true);
                            break;
                        case 10:
                            waitForDialog();
                            break;
                        case 20:
                            this.sceneStep = 0;
                            GameCanvas.introPending = false;
                            GameCanvas.sceneSeen[sceneIndex] = true;
                            GameCanvas.dialogActive = false;
                            break;
                        default:
                            break;
                    }
                }
                if (GameCanvas.secondIntroPending) {
                    System.out.println(new StringBuffer().append("state:").append(this.sceneStep).toString());
                    switch (this.sceneStep) {
                        case 0:
                            GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                            this.savedOffsetX = this.offsetX;
                            GameCanvas.dialogSprite.showDialog(146, true);
                            GameCanvas.hintIndex = 13;
                            playSound(SOUND_THEME_LONG);
                            GameCanvas.timerRunning = true;
                            this.sceneStep += 10;
                            break;
                        case 10:
                            waitForDialog();
                            break;
                        case 20:
                            this.sceneStep = 0;
                            GameCanvas.secondIntroPending = false;
                            GameCanvas.sceneSeen[sceneIndex] = true;
                            GameCanvas.dialogActive = false;
                            GameCanvas.timerRunning = true;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 5:
                switch (this.sceneStep) {
                    case 0:
                        saveCheckpoint();
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        GameCanvas.dialogSprite.showDialog(144, true);
                        this.sceneStep += 10;
                        playSound(SOUND_8085);
                        break;
                    case 10:
                        waitForDialog();
                        break;
                    case 20:
                        this.sceneStep = 0;
                        GameCanvas.dialogActive = false;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        break;
                    default:
                        break;
                }
                break;
            // Scenes 6, 7 and 11 only play a sound and mark themselves seen in one tick.
            case 6:
                playSound(SOUND_FINAL);
                GameCanvas.dialogActive = false;
                GameCanvas.sceneSeen[sceneIndex] = true;
                break;
            case 7:
                playSound(SOUND_PINGDAN);
                GameCanvas.dialogActive = false;
                GameCanvas.sceneSeen[sceneIndex] = true;
                break;
            case 8:
                switch (this.sceneStep) {
                    case 0:
                        saveCheckpoint();
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        this.sceneStep += 10;
                        playSound(SOUND_8085);
                        GameCanvas.dialogSprite.showDialog(142, true);
                        break;
                    case 10:
                        waitForDialog();
                        break;
                    case 20:
                        this.sceneStep = 0;
                        GameCanvas.dialogActive = false;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        break;
                    default:
                        break;
                }
                break;
            // Scene 10 pans back, shows dialog 140, then pans forward for 41 ticks at 2 units once
            // waitForDialog has reset counter.
            case 10:
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        this.sceneStep += 10;
                        playSound(SOUND_THEME_LONG);
                        break;
                    case 10:
                        moveX(false, 2);
                        this.counter++;
                        if (this.counter > 40) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.dialogSprite.showDialog(140, true);
                        }
                        break;
                    case 20:
                        waitForDialog();
                        break;
                    case 30:
                        moveX(true, 2);
                        this.counter++;
                        if (this.counter > 40) {
                            this.counter = 0;
                            this.sceneStep += 10;
                        }
                        break;
                    case 40:
                        this.sceneStep = 0;
                        GameCanvas.dialogActive = false;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                playSound(SOUND_PINGDAN);
                GameCanvas.dialogActive = false;
                GameCanvas.sceneSeen[sceneIndex] = true;
                break;
            case 14:
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        this.sceneStep += 10;
                        this.counter = 0;
                        playSound(SOUND_8082);
                        break;
                    case 10:
                        moveX(true, 2);
                        this.counter++;
                        // Sprite 9 is restarted at frame 0 on every tick of this pan.
                        GameCanvas.sprites[9].setFrame(0, true);
                        if (this.counter > 40) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.sprites[9].setFrame(0, true);
                        }
                        break;
                    case 20:
                        moveX(false, 2);
                        this.counter++;
                        if (this.counter > 40) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.dialogSprite.showDialog(139, true);
                        }
                        break;
                    case 30:
                        waitForDialog();
                        break;
                    case 40:
                        this.sceneStep = 0;
                        GameCanvas.dialogActive = false;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        this.sceneStep += 10;
                        break;
                    case 10:
                        this.sceneStep += 10;
                        GameCanvas.dialogSprite.showDialog(137, true);
                        break;
                    case 20:
                        waitForDialog();
                        break;
                    case 30:
                        moveX(true, 2);
                        this.counter++;
                        if (this.counter > 50) {
                            this.counter = 0;
                            this.sceneStep += 10;
                        }
                        break;
                    case 40:
                        moveX(false, 2);
                        this.counter++;
                        if (this.counter > 50) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.dialogSprite.showDialog(138, true);
                        }
                        break;
                    case 50:
                        waitForDialog();
                        break;
                    case 60:
                        this.sceneStep = 0;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        GameCanvas.dialogActive = false;
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        this.sceneStep += 10;
                        this.counter = 0;
                        // Scene 17 marks scene 20 unseen at its start and scene 19 unseen at its
                        // end, where it also enables events.
                        GameCanvas.sceneSeen[20] = false;
                        playSound(SOUND_8082);
                        break;
                    case 10:
                        moveX(true, 2);
                        GameCanvas.sprites[17].setFrame(0, true);
                        this.counter++;
                        if (this.counter > 20) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.dialogSprite.showDialog(135, true);
                        }
                        break;
                    case 20:
                        waitForDialog();
                        break;
                    case 30:
                        moveX(false, 2);
                        this.counter++;
                        if (this.counter > 20) {
                            this.counter = 0;
                            this.sceneStep += 10;
                        }
                        break;
                    case 40:
                        this.sceneStep = 0;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        GameCanvas.sceneSeen[19] = false;
                        GameCanvas.phoneRinging = false;
                        GameCanvas.eventsEnabled = true;
                        GameCanvas.dialogActive = false;
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                // Scene 19 saves a checkpoint and uses dialog 130 while phoneRinging is set, else
                // dialog 136 with hint 7.
                if (GameCanvas.phoneRinging) {
                    switch (this.sceneStep) {
                        case 0:
                            saveCheckpoint();
                            playSound(SOUND_8081);
                            GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                            this.savedOffsetX = this.offsetX;
                            this.counter = 0;
                            GameCanvas.dialogSprite.showDialog(130, true);
                            this.sceneStep += 10;
                            break;
                        case 10:
                            break;
                        case 20:
                            this.sceneStep = 0;
                            GameCanvas.sceneSeen[sceneIndex] = true;
                            GameCanvas.dialogActive = false;
                            // The labelled break leaves the outer switch and skips waitForDialog.
                            // Step 10 falls out of the inner switch and reaches waitForDialog
                            // below.
                            break scene;
                        default:
                            break scene;
                    }
                    waitForDialog();
                    break;
                }
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        this.counter = 0;
                        GameCanvas.dialogSprite.showDialog(136, true);
                        this.sceneStep += 10;
                        GameCanvas.hintIndex = 7;
                        break;
                    case 10:
                        break;
                    case 20:
                        this.sceneStep = 0;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        GameCanvas.dialogActive = false;
                        break scene;
                    default:
                        break scene;
                }
                waitForDialog();
                break;
            case 20:
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        this.counter = 0;
                        GameCanvas.player.setDirection(true);
                        GameCanvas.dialogSprite.showDialog(134, true);
                        this.sceneStep += 10;
                        break;
                    case 10:
                        break;
                    case 20:
                        this.sceneStep = 0;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        GameCanvas.dialogActive = false;
                        break scene;
                    default:
                        break scene;
                }
                waitForDialog();
                break;
            case 21:
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        this.counter = 0;
                        GameCanvas.dialogSprite.showDialog(133, true);
                        playSound(SOUND_WIND);
                        this.sceneStep += 10;
                        break;
                    case 10:
                        break;
                    case 20:
                        this.sceneStep = 0;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        GameCanvas.dialogActive = false;
                        break scene;
                    default:
                        break scene;
                }
                waitForDialog();
                break;
            case 22:
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        this.counter = 0;
                        this.sceneStep += 10;
                        GameCanvas.dialogSprite.showDialog(123, true);
                        playSound(SOUND_PINGDAN);
                        break;
                    case 10:
                        waitForDialog();
                        break;
                    case 20:
                        this.sceneStep = 0;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        GameCanvas.dialogActive = false;
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        this.sceneStep += 10;
                        GameCanvas.dialogSprite.showDialog(132, true);
                        GameCanvas.hintIndex = 5;
                        break;
                    case 10:
                        waitForDialog();
                        break;
                    case 20:
                        this.sceneStep = 0;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        GameCanvas.dialogActive = false;
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        this.sceneStep += 10;
                        this.counter = 0;
                        playSound(SOUND_PINGDAN);
                        GameCanvas.dialogSprite.showDialog(124, true);
                        break;
                    case 10:
                        waitForDialog();
                        break;
                    case 20:
                        GameCanvas.player.setDirection(true);
                        GameCanvas.player.setAction(1);
                        this.sceneStep += 10;
                        break;
                    case 30:
                        GameCanvas.player.offsetX -= 2;
                        this.counter++;
                        if (this.counter > 40) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.player.setAction(0);
                            GameCanvas.player.flipDirection();
                            GameCanvas.dialogSprite.showDialog(125, true);
                        }
                        break;
                    case 40:
                        waitForDialog();
                        break;
                    case 50:
                        this.sceneStep = 0;
                        GameCanvas.dialogActive = false;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        break;
                    default:
                        break;
                }
                break;
            case 28:
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        GameCanvas.dialogSprite.showDialog(126, true);
                        this.sceneStep += 10;
                        this.counter = 0;
                        GameCanvas.hintIndex = 5;
                        playSound(SOUND_SHAKE);
                        break;
                    case 10:
                        // The shake runs only while counter is below 20; after that the offset
                        // stays at -2 until step 20 zeroes it.
                        if (this.counter % 4 > 1 && this.counter < 20) {
                            GameCanvas.shakeOffset = 2;
                        } else {
                            GameCanvas.shakeOffset = -2;
                        }
                        this.counter++;
                        waitForDialog();
                        break;
                    case 20:
                        GameCanvas.shakeOffset = 0;
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        GameCanvas.dialogActive = false;
                        this.sceneStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            // Scene 29: checkpoint, a pan of 151 ticks toward smaller x and back, then a wait for
            // up to crouch into hiding (frames 13 and 15) while sprite 23 passes at 16 units per
            // tick for 61 ticks, then a wait for down to stand through frame 14.
            case 29:
                switch (this.sceneStep) {
                    case 0:
                        saveCheckpoint();
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        this.counter = 0;
                        this.sceneStep += 10;
                        playSound(SOUND_8085);
                        break;
                    case 10:
                        GameCanvas.sprites[23].setFrame(0, true);
                        moveX(false, 2);
                        this.counter++;
                        if (this.counter > 150) {
                            this.sceneStep += 10;
                            this.counter = 0;
                            GameCanvas.sprites[23].setFrame(0, true);
                            GameCanvas.dialogSprite.showDialog(116, true);
                        }
                        break;
                    case 20:
                        waitForDialog();
                        break;
                    case 30:
                        moveX(true, 2);
                        this.counter++;
                        if (this.counter > 150) {
                            this.sceneStep += 10;
                            this.counter = 0;
                            GameCanvas.dialogSprite.showDialog(117, true);
                        }
                        break;
                    case 40:
                        waitForKey(GameCanvas.BUTTON_UP);
                        break;
                    case 50:
                        GameCanvas.player.setFrame(13, true);
                        this.sceneStep += 10;
                        break;
                    case 60:
                        if (GameCanvas.player.finished) {
                            this.sceneStep += 10;
                            GameCanvas.player.setFrame(15, true);
                            GameCanvas.sprites[23].setFrame(1, true);
                            GameCanvas.sprites[23].flags[0] = false;
                        }
                        break;
                    case 70:
                        GameCanvas.sprites[23].offsetX += 16;
                        this.counter++;
                        if (this.counter > 60) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.sprites[23].setFrame(9, true);
                            GameCanvas.dialogSprite.showDialog(118, true);
                        }
                        break;
                    case 80:
                        waitForKey(GameCanvas.BUTTON_DOWN);
                        break;
                    case 90:
                        this.sceneStep += 10;
                        GameCanvas.player.setFrame(14, true);
                        break;
                    case 100:
                        if (GameCanvas.player.finished) {
                            this.sceneStep += 10;
                            GameCanvas.player.setFrame(0, true);
                            GameCanvas.dialogSprite.showDialog(119, true);
                        }
                        break;
                    case 110:
                        waitForDialog();
                        break;
                    case 120:
                        GameCanvas.sceneSeen[sceneIndex] = true;
                        GameCanvas.dialogActive = false;
                        this.sceneStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            // Scene 31 is a guided tutorial: each control is taught by a dialog and a waitForKey
            // or waitForKeyRelease step, with the player and the view moved by the script.
            case 31:
                switch (this.sceneStep) {
                    case 0:
                        GameCanvas.player.savedOffsetX = GameCanvas.player.offsetX;
                        this.savedOffsetX = this.offsetX;
                        this.counter = 0;
                        this.sceneStep += 10;
                        GameCanvas.dialogSprite.showDialog(89, true);
                        break;
                    case 10:
                        // The view moves one unit per tick only for the first 200 ticks while the
                        // text pages every 50 ticks.
                        if (this.counter < 200) {
                            moveX(true, 1);
                        }
                        this.counter++;
                        autoAdvanceText(50);
                        break;
                    case 20:
                        this.sceneStep += 10;
                        break;
                    case 30:
                        fillScreen(0, 0, 0);
                        this.sceneStep += 10;
                        break;
                    case 40:
                        fillScreen(255, 255, 255);
                        this.sceneStep += 10;
                        break;
                    case 50:
                        fillScreen(0, 0, 0);
                        this.sceneStep += 10;
                        break;
                    case 60:
                        GameCanvas.sprites[26].setFrame(2, true);
                        GameCanvas.dialogSprite.showDialog(90, true);
                        this.sceneStep += 10;
                        break;
                    case 70:
                        if (this.counter < 200) {
                            GameCanvas.sprites[26].offsetX--;
                            moveX(false, 1);
                        }
                        this.counter++;
                        autoAdvanceText(50);
                        break;
                    case 80:
                        this.sceneStep += 10;
                        break;
                    case 90:
                        this.sceneStep += 10;
                        break;
                    case 100:
                        fillScreen(0, 0, 0);
                        GameCanvas.dialogSprite.showDialog(91, true);
                        this.sceneStep += 10;
                        break;
                    case 110:
                        if (this.counter % 4 > 1) {
                            GameCanvas.shakeOffset = 2;
                        } else {
                            GameCanvas.shakeOffset = -2;
                        }
                        this.counter++;
                        fillScreen(0, 0, 0);
                        autoAdvanceText(50);
                        break;
                    case 120:
                        GameCanvas.shakeOffset = 0;
                        fillScreen(255, 255, 255);
                        GameCanvas.dialogSprite.showDialog(92, true);
                        GameCanvas.sprites[26].setFrame(9, true);
                        this.sceneStep += 10;
                        break;
                    case 130:
                        this.counter++;
                        autoAdvanceText(50);
                        break;
                    case 140:
                        this.sceneStep += 10;
                        GameCanvas.dialogSprite.showDialog(93, true);
                        GameCanvas.fullScreen = true;
                        this.counter = 0;
                        break;
                    case 150:
                        waitForKey(GameCanvas.BUTTON_RIGHT);
                        break;
                    case 160:
                        GameCanvas.player.setAction(1);
                        this.sceneStep += 10;
                        break;
                    case 170:
                        GameCanvas.player.offsetX += 2;
                        moveX(true, 2);
                        this.counter++;
                        if (this.counter > 40) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.dialogSprite.showDialog(94, true);
                        }
                        break;
                    case 180:
                        // Running needs a second tap of right, checked by waitForKeyRelease.
                        waitForKeyRelease(GameCanvas.BUTTON_RIGHT);
                        break;
                    case 190:
                        GameCanvas.player.setAction(12);
                        this.sceneStep += 10;
                        break;
                    case 200:
                        GameCanvas.player.offsetX += 4;
                        moveX(true, 4);
                        this.counter++;
                        if (this.counter > 20) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.dialogSprite.showDialog(95, true);
                        }
                        break;
                    case 210:
                        waitForKey(GameCanvas.BUTTON_LEFT);
                        break;
                    case 220:
                        this.sceneStep += 10;
                        GameCanvas.player.flipDirection();
                        break;
                    case 230:
                        moveX(false, 4);
                        GameCanvas.player.offsetX -= 4;
                        this.counter++;
                        if (this.counter > 20) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.dialogSprite.showDialog(96, true);
                        }
                        break;
                    case 240:
                        // The dodge is taught the same way, with a second tap of down.
                        waitForKeyRelease(GameCanvas.BUTTON_DOWN);
                        break;
                    case 250:
                        GameCanvas.player.setAction(9);
                        this.sceneStep += 10;
                        break;
                    case 260:
                        moveX(false, 4);
                        GameCanvas.player.offsetX -= 4;
                        // The script moves the player and the view by 4 each tick until the dodge
                        // animation reports done.
                        if (GameCanvas.player.handleAnimationEnd()) {
                            this.sceneStep += 10;
                        }
                        break;
                    case 270:
                        GameCanvas.dialogSprite.showDialog(97, true);
                        this.sceneStep += 10;
                        break;
                    case 280:
                        autoAdvanceText(30);
                        this.counter++;
                        if (this.counter > 60) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.textOffsetY = 0;
                        }
                        break;
                    case 290:
                        GameCanvas.dialogSprite.showDialog(98, true);
                        this.sceneStep += 10;
                        break;
                    case 300:
                        waitForKey(GameCanvas.BUTTON_LEFT);
                        break;
                    case 310:
                        GameCanvas.player.setAction(1);
                        this.sceneStep += 10;
                        break;
                    case 320:
                        GameCanvas.player.offsetX -= 2;
                        moveX(false, 2);
                        this.counter++;
                        if (this.counter > 60) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.dialogSprite.showDialog(99, true);
                        }
                        break;
                    case 330:
                        waitForKey(GameCanvas.BUTTON_UP);
                        break;
                    case 340:
                        GameCanvas.player.setAction(0);
                        this.sceneStep += 10;
                        break;
                    case 350:
                        GameCanvas.dialogSprite.showDialog(100, true);
                        this.sceneStep += 10;
                        break;
                    case 360:
                        autoAdvanceText(30);
                        this.counter++;
                        if (this.counter > 60) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.textOffsetY = 0;
                        }
                        break;
                    case 370:
                        GameCanvas.dialogSprite.showDialog(101, true);
                        this.sceneStep += 10;
                        break;
                    case 380:
                        autoAdvanceText(30);
                        this.counter++;
                        break;
                    case 390:
                        this.counter++;
                        if (this.counter > 20) {
                            this.counter = 0;
                            this.sceneStep += 10;
                            GameCanvas.textOffsetY = 0;
                            GameCanvas.player.setAction(1);
                        }
                        break;
                    case 400:
                        GameCanvas.player.offsetX -= 2;
                        if (GameCanvas.camera.offsetX > 0) {
                            moveX(false, 2);
                        }
                        // The player walks toward smaller x until offsetX is below 46, then dialog
                        // 102 asks for fire.
                        if (GameCanvas.player.offsetX < 46) {
                            this.sceneStep += 10;
                            GameCanvas.player.setAction(0);
                            GameCanvas.dialogSprite.showDialog(102, true);
                        }
                        break;
                    case 410:
                        waitForKey(GameCanvas.BUTTON_FIRE);
                        break;
                    case 420:
                        // Waits until interact returns true, which only the object with params[1]
                        // 55 does.
                        if (GameCanvas.player.interact()) {
                            this.sceneStep += 10;
                        }
                        break;
                    case 430:
                        GameCanvas.dialogSprite.showDialog(103, true);
                        GameCanvas.viewingItem = false;
                        this.sceneStep += 10;
                        break;
                    case 440:
                        autoAdvanceText(30);
                        this.counter++;
                        break;
                    case 450:
                        GameCanvas.dialogSprite.showDialog(104, true);
                        this.sceneStep += 10;
                        break;
                    case 460:
                        // Pound (inventory) and zero (quick select) are each taught by a key wait
                        // followed by a 21 tick pause.
                        waitForKey(GameCanvas.BUTTON_POUND);
                        break;
                    case 470:
                        this.counter++;
                        if (this.counter > 20) {
                            this.counter = 0;
                            this.sceneStep += 10;
                        }
                        break;
                    case 480:
                        GameCanvas.dialogSprite.showDialog(105, true);
                        this.sceneStep += 10;
                        break;
                    case 490:
                        waitForKey(GameCanvas.BUTTON_ZERO);
                        break;
                    case 500:
                        this.counter++;
                        if (this.counter > 20) {
                            this.counter = 0;
                            this.sceneStep += 10;
                        }
                        break;
                    case 510:
                        GameCanvas.dialogSprite.showDialog(106, true);
                        this.sceneStep += 10;
                        break;
                    case 520:
                        autoAdvanceText(30);
                        this.counter++;
                        break;
                    case 530:
                        this.sceneStep += 10;
                        break;
                    case 540:
                        GameCanvas.dialogSprite.showDialog(107, true);
                        this.sceneStep += 10;
                        break;
                    case 550:
                        autoAdvanceText(30);
                        this.counter++;
                        break;
                    case 560:
                        this.counter = 0;
                        this.sceneStep += 10;
                        GameCanvas.textOffsetY = 0;
                        GameCanvas.player.setAction(1);
                        GameCanvas.player.setDirection(true);
                        break;
                    case 570:
                        GameCanvas.player.offsetX -= 2;
                        if (GameCanvas.camera.offsetX > 0) {
                            GameCanvas.camera.offsetX -= 2;
                        }
                        // Walking out below offsetX 10 interacts once more and ends the scene.
                        if (GameCanvas.player.offsetX < 10) {
                            GameCanvas.player.interact();
                            GameCanvas.sceneSeen[31] = true;
                            GameCanvas.dialogActive = false;
                            this.sceneStep = 0;
                        }
                        break;
                    case 580:
                        GameCanvas.sceneSeen[31] = true;
                        GameCanvas.dialogActive = false;
                        this.sceneStep = 0;
                        GameCanvas.viewingItem = false;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Skip key: jump past the cutscene, or to the next skip point of the tutorial
        if (GameCanvas.keyPressed == GameCanvas.BUTTON_SOFT_RIGHT) {
            // Scene 31 skips to points inside itself. Before step 140 it jumps to 140; from 141 to
            // 509 it jumps to 530 and grants what the skipped part would have given: item 1 as the
            // only inventory row, sprite 32's object taken and note 0. At 550 it jumps to 560.
            if (sceneIndex == 31) {
                if (this.sceneStep < 140) {
                    this.sceneStep = 140;
                    this.offsetX = this.savedOffsetX;
                    GameCanvas.player.offsetX = GameCanvas.player.savedOffsetX;
                    GameCanvas.sprites[26].setFrame(9, true);
                    GameCanvas.textStartLine = 0;
                    GameCanvas.textEndLine = GameCanvas.textStartLine + 1;
                    GameCanvas.textScroll = 0;
                }
                if ((this.sceneStep > 140) & (this.sceneStep < 510)) {
                    this.sceneStep = 530;
                    this.offsetX = this.savedOffsetX;
                    GameCanvas.player.offsetX = GameCanvas.player.savedOffsetX;
                    GameCanvas.player.setAction(0);
                    GameCanvas.sprites[26].setFrame(9, true);
                    itemCount = 1;
                    GameCanvas.inventory.items[0][0] = 1;
                    GameCanvas.inventory.items[0][1] = 1;
                    GameCanvas.eventFlags[GameCanvas.sprites[32].params[1]] = true;
                    GameCanvas.sprites[32].setFrame(1, true);
                    GameCanvas.noteUnlocked[0] = true;
                    GameCanvas.noteIndex = 0;
                    GameCanvas.textStartLine = 0;
                    GameCanvas.textEndLine = GameCanvas.textStartLine + 1;
                    GameCanvas.textScroll = 0;
                }
                if (this.sceneStep == 550) {
                    this.sceneStep = 560;
                }
                return;
            }
            // Any other scene ends at once: the saved offsets come back, the text resets, and the
            // cases below set the flags that the scene's last step would have set.
            GameCanvas.dialogActive = false;
            this.sceneStep = 0;
            GameCanvas.sceneSeen[sceneIndex] = true;
            this.offsetX = this.savedOffsetX;
            GameCanvas.player.offsetX = GameCanvas.player.savedOffsetX;
            GameCanvas.textStartLine = 0;
            GameCanvas.textEndLine = GameCanvas.textStartLine + 1;
            GameCanvas.textScroll = 0;
            switch (sceneIndex) {
                case 0:
                    GameCanvas.introPending = true;
                    break;
                case 2:
                    GameCanvas.secondIntroPending = true;
                    GameCanvas.sceneSeen[3] = false;
                    break;
                case 3:
                    if (GameCanvas.introPending) {
                        GameCanvas.introPending = false;
                    }
                    if (GameCanvas.secondIntroPending) {
                        GameCanvas.secondIntroPending = false;
                    }
                    break;
                case 17:
                    // Skipping scene 17 applies the same end effects as its step 40 and also
                    // resets sprite 17.
                    GameCanvas.sprites[17].setFrame(0, true);
                    GameCanvas.sceneSeen[19] = false;
                    GameCanvas.phoneRinging = false;
                    GameCanvas.eventsEnabled = true;
                    break;
                case 25:
                    GameCanvas.player.setAction(0);
                    break;
                case 28:
                    GameCanvas.hintIndex = 5;
                    GameCanvas.shakeOffset = 0;
                    break;
                case 29:
                    // Skipping scene 29 puts sprite 23 in its final frame 9 and the player back to
                    // standing.
                    GameCanvas.sprites[23].setFrame(9, true);
                    GameCanvas.player.setFrame(0, true);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Moves this actor's offsetX by dist in the given direction.
     */
    void moveX(boolean dir, int dist) {
        if (dir) {
            this.offsetX += dist;
        } else {
            this.offsetX -= dist;
        }
    }

    /**
     * Fills the whole screen; the clip is reset first because drawFrame leaves it on its last
     * part.
     */
    void fillScreen(int r, int g, int b) {
        GameCanvas.graphics.setColor(r, g, b);
        GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
    }

    /**
     * Draws the dialog and pages it on left soft or fire when the canvas asks for it. After the
     * last line, sceneStep moves on by 10 and the page state resets.
     */
    void waitForDialog() {
        GameCanvas.dialogSprite.drawAt(15, 155);
        if (GameCanvas.keyPressed == GameCanvas.BUTTON_SOFT_LEFT || GameCanvas.keyPressed == GameCanvas.BUTTON_FIRE) {
            GameCanvas.textWaiting = true;
            if (GameCanvas.advanceRequested) {
                if (GameCanvas.textEndLine >= GameCanvas.textLineCount) {
                    this.counter = 0;
                    this.sceneStep += 10;
                    GameCanvas.textStartLine = 0;
                    GameCanvas.textEndLine = GameCanvas.textStartLine + 1;
                    GameCanvas.textScroll = 0;
                    // lastKeyCode is cleared as the dialog ends, since checkPassword reads it for
                    // digits.
                    GameCanvas.lastKeyCode = 0;
                    GameCanvas.advanceRequested = false;
                    GameCanvas.textWaiting = false;
                    return;
                }
                GameCanvas.textStartLine += 2;
                GameCanvas.textEndLine = GameCanvas.textStartLine + 1;
                GameCanvas.textScroll = 0;
                GameCanvas.advanceRequested = false;
                GameCanvas.textWaiting = false;
            }
        }
    }

    /**
     * Holds the scene until exactly the given button is pressed. Other keys are ignored.
     */
    void waitForKey(int button) {
        GameCanvas.advanceRequested = false;
        GameCanvas.dialogSprite.drawAt(15, 155);
        dialogText = GameCanvas.talkStrings[GameCanvas.dialogId];
        if (GameCanvas.keyPressed == button) {
            this.sceneStep += 10;
            GameCanvas.dialogActive = false;
            GameCanvas.textStartLine = 0;
            GameCanvas.textEndLine = GameCanvas.textStartLine + 1;
            GameCanvas.textScroll = 0;
        }
    }

    /**
     * Advances only on a second tap of button: the press must have every bit already in
     * keyReleased. keyReleased is cleared when more than 400 ms have passed since the last clear,
     * so both taps must fall within that window.
     */
    void waitForKeyRelease(int button) {
        GameCanvas.advanceRequested = false;
        GameCanvas.dialogSprite.drawAt(15, 155);
        dialogText = GameCanvas.talkStrings[GameCanvas.dialogId];
        if (GameCanvas.keyPressed == button) {
            if (System.currentTimeMillis() - this.actionTime > 400L) {
                GameCanvas.keyReleased = 0;
                this.actionTime = System.currentTimeMillis();
            }
            if ((GameCanvas.keyPressed & ~GameCanvas.keyReleased) == 0) {
                this.sceneStep += 10;
                GameCanvas.textStartLine = 0;
                GameCanvas.textEndLine = GameCanvas.textStartLine + 1;
                GameCanvas.textScroll = 0;
            }
        }
    }

    /**
     * Pages two lines every interval ticks of counter. Example: interval 50 pages at counter 49, 99
     * and so on. The step ends once the end line passes the line count.
     */
    void autoAdvanceText(int interval) {
        GameCanvas.dialogSprite.drawAt(15, 155 + GameCanvas.shakeOffset);
        GameCanvas.advanceRequested = false;
        if (this.counter % interval >= interval - 1) {
            GameCanvas.textStartLine += 2;
            GameCanvas.textEndLine = GameCanvas.textStartLine + 1;
            GameCanvas.textScroll = 0;
        }
        if (GameCanvas.textEndLine > GameCanvas.textLineCount) {
            this.counter = 0;
            this.sceneStep += 10;
            GameCanvas.textStartLine = 0;
            GameCanvas.textEndLine = GameCanvas.textStartLine + 1;
            GameCanvas.textScroll = 0;
        }
        dialogText = GameCanvas.talkStrings[GameCanvas.dialogId];
    }

    /**
     * Nothing calls it. It marks the text shown after textDelay ticks.
     */
    void advanceTextTimer() {
        GameCanvas.dialogSprite.drawAt(15, 155 + GameCanvas.shakeOffset);
        GameCanvas.advanceRequested = false;
        this.counter++;
        dialogText = GameCanvas.talkStrings[GameCanvas.dialogId];
        if (this.counter > GameCanvas.textDelay) {
            GameCanvas.showingText = true;
            this.counter = 0;
        }
    }

    // Timing bar: returns 1 on a hit inside the target zone, -1 on a miss, 0 while waiting
    int runTimingMeter() {
        GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        // The background bar is 60 segments from x 30 to 148, and the target 10 segments from x 80
        // to 98.
        for (int i = 0; i < 60; i++) {
            drawFrame(30 + 2 * i, 50, false, false, 2, 18);
        }
        for (int i2 = 0; i2 < this.meterLength; i2++) {
            drawFrame(80 + 2 * i2, 50, false, false, 1, 18);
        }
        // The marker bounces, moving up once at 30 or below and down once at 150 or above. From
        // its start at 20 it stays on multiples of 4 and turns at 28 and 152, so each pass crosses
        // 80, 84, 88, 92, 96 and 100, six ticks inside the hit window.
        if (this.meterPos <= 30) {
            this.meterDelta = this.meterSpeed;
        }
        if (this.meterPos >= 150) {
            this.meterDelta = -this.meterSpeed;
        }
        this.meterPos += this.meterDelta;
        drawFrame(this.meterPos, 50, false, false, 6, 34);
        // Fire ends the meter on any tick: 80 to 100 inclusive is a hit, anything else a miss.
        if (GameCanvas.keyPressed == GameCanvas.BUTTON_FIRE) {
            if ((this.meterPos >= 80) & (this.meterPos <= 100)) {
                return 1;
            }
            return -1;
        }
        return 0;
    }

    /**
     * Closes doors 0 to 27 and sets their state to 1, clears defeated enemies 0 to 19 and every
     * key bit, then reopens a fixed set. Doors 0 and 4 are open but keep state 1, and entries
     * above 27 change only where listed. hasKey is left as it is.
     */
    static void resetDoors() {
        for (int i = 0; i < 28; i++) {
            GameCanvas.doorOpen[i] = false;
        }
        for (int i2 = 0; i2 < 28; i2++) {
            GameCanvas.doorStates[i2] = 1;
        }
        for (int i3 = 0; i3 < 20; i3++) {
            GameCanvas.defeated[i3] = false;
        }
        GameCanvas.doorOpen[27] = true;
        GameCanvas.doorOpen[25] = true;
        GameCanvas.doorOpen[24] = true;
        GameCanvas.doorOpen[31] = true;
        GameCanvas.doorOpen[30] = true;
        GameCanvas.doorOpen[29] = true;
        GameCanvas.doorOpen[11] = true;
        GameCanvas.doorOpen[10] = true;
        GameCanvas.doorOpen[7] = true;
        GameCanvas.doorOpen[4] = true;
        GameCanvas.doorOpen[0] = true;
        GameCanvas.doorStates[27] = 2;
        GameCanvas.doorStates[25] = 2;
        GameCanvas.doorStates[24] = 2;
        GameCanvas.doorStates[31] = 2;
        GameCanvas.doorStates[30] = 2;
        GameCanvas.doorStates[29] = 2;
        GameCanvas.doorStates[11] = 2;
        GameCanvas.doorStates[10] = 2;
        GameCanvas.doorStates[7] = 2;
        GameCanvas.doorStates[4] = 1;
        GameCanvas.doorStates[0] = 1;
        GameCanvas.doorKeys = 0;
    }

    /**
     * Copies every piece of progress that restoreCheckpoint puts back. Both methods must list the
     * same fields. The array lengths must match the canvas arrays.
     */
    static void saveCheckpoint() {
        GameCanvas.checkpointExists = true;
        GameCanvas.savingVisible = true;
        savedLevelIndex = GameCanvas.levelIndex;
        savedCameraY = GameCanvas.camera.offsetX;
        savedPlayerY = GameCanvas.player.offsetX;
        savedPhoneRinging = GameCanvas.phoneRinging;
        savedIntroPending = GameCanvas.introPending;
        savedSecondIntroPending = GameCanvas.secondIntroPending;
        savedHasWeapon = GameCanvas.hasWeapon;
        savedHasAmmo = GameCanvas.hasAmmo;
        savedHasKey = GameCanvas.hasKey;
        savedNoteFound = GameCanvas.noteFound;
        savedClueFound = GameCanvas.clueFound;
        savedCodeKnown = GameCanvas.codeKnown;
        savedLockdown = GameCanvas.lockdown;
        savedPendingUnlock = GameCanvas.pendingUnlock;
        savedEventsEnabled = GameCanvas.eventsEnabled;
        savedDoorKeys = GameCanvas.doorKeys;
        savedLastDoor = GameCanvas.lastDoor;
        savedItemCount = itemCount;
        savedLives = lives;
        savedSelectedItem = selectedItem;
        savedSelectedCount = selectedCount;
        savedCursorIndex = GameCanvas.inventory.cursorIndex;
        savedScrollOffset = GameCanvas.inventory.scrollOffset;
        savedTimerRunning = GameCanvas.timerRunning;
        savedTimerMinutes = GameCanvas.timerMinutes;
        savedTimerTens = GameCanvas.timerTens;
        savedTimerUnits = GameCanvas.timerUnits;
        // Item rows are copied element by element, so later changes to the inventory do not reach
        // the saved copy.
        for (int i = 0; i < 11; i++) {
            System.arraycopy(GameCanvas.inventory.items[i], 0, savedItems[i], 0, 2);
        }
        System.arraycopy(GameCanvas.sceneSeen, 0, savedSceneSeen, 0, 33);
        System.arraycopy(GameCanvas.doorOpen, 0, savedDoorOpen, 0, 33);
        System.arraycopy(GameCanvas.eventFlags, 0, savedFlags, 0, 61);
        System.arraycopy(GameCanvas.defeated, 0, savedDefeated, 0, 20);
        System.arraycopy(GameCanvas.keyFlags, 0, savedKeyFlags, 0, 4);
        System.arraycopy(GameCanvas.doorStates, 0, savedDoorStates, 0, 33);
    }

    /**
     * Writes the saved values back, including levelIndex and both offsets; it does not request a
     * room change itself.
     */
    static void restoreCheckpoint() {
        GameCanvas.levelIndex = savedLevelIndex;
        GameCanvas.player.offsetX = savedPlayerY;
        GameCanvas.camera.offsetX = savedCameraY;
        GameCanvas.phoneRinging = savedPhoneRinging;
        GameCanvas.introPending = savedIntroPending;
        GameCanvas.secondIntroPending = savedSecondIntroPending;
        GameCanvas.hasWeapon = savedHasWeapon;
        GameCanvas.hasAmmo = savedHasAmmo;
        GameCanvas.hasKey = savedHasKey;
        GameCanvas.noteFound = savedNoteFound;
        GameCanvas.clueFound = savedClueFound;
        GameCanvas.codeKnown = savedCodeKnown;
        GameCanvas.lockdown = savedLockdown;
        GameCanvas.pendingUnlock = savedPendingUnlock;
        GameCanvas.eventsEnabled = savedEventsEnabled;
        GameCanvas.doorKeys = savedDoorKeys;
        GameCanvas.lastDoor = savedLastDoor;
        itemCount = savedItemCount;
        lives = savedLives;
        selectedItem = savedSelectedItem;
        selectedCount = savedSelectedCount;
        GameCanvas.inventory.cursorIndex = savedCursorIndex;
        GameCanvas.inventory.scrollOffset = savedScrollOffset;
        GameCanvas.timerRunning = savedTimerRunning;
        GameCanvas.timerMinutes = savedTimerMinutes;
        GameCanvas.timerTens = savedTimerTens;
        GameCanvas.timerUnits = savedTimerUnits;
        for (int i = 0; i < 11; i++) {
            System.arraycopy(savedItems[i], 0, GameCanvas.inventory.items[i], 0, 2);
        }
        System.arraycopy(savedSceneSeen, 0, GameCanvas.sceneSeen, 0, 33);
        System.arraycopy(savedDoorOpen, 0, GameCanvas.doorOpen, 0, 33);
        System.arraycopy(savedFlags, 0, GameCanvas.eventFlags, 0, 61);
        System.arraycopy(savedDefeated, 0, GameCanvas.defeated, 0, 20);
        System.arraycopy(savedKeyFlags, 0, GameCanvas.keyFlags, 0, 4);
        System.arraycopy(savedDoorStates, 0, GameCanvas.doorStates, 0, 33);
    }

    /**
     * Draws the code box and checks digits as they arrive. It compares each digit with the same
     * position in password, which must be at least 4 characters long. After 4 digits it shows the
     * result for 50 ticks and returns 1 or -1. Right soft cancels with -1.
     */
    int checkPassword(String password) {
        drawFrame(30, 100, false, false, 15, 19);
        for (int i = 0; i < 10; i++) {
            drawFrame(32 + (i * 8), 100, false, false, 17, 19);
        }
        drawFrame(120, 100, false, false, 16, 19);
        GameCanvas.graphics.setClip(30, 100, 90, 20);
        // After the fourth digit a fixed message shows for 51 ticks; codeDigits then returns to 0
        // and codeCorrect to true so the next entry starts fresh.
        if (GameCanvas.codeDigits == 4) {
            if (GameCanvas.codeCorrect) {
                GameCanvas.graphics.drawString("\u5bc6\u7801\u6b63\u786e", 50, 101, 0);
                this.counter++;
                if (this.counter > 50) {
                    this.counter = 0;
                    GameCanvas.codeDigits = 0;
                    GameCanvas.codeCorrect = true;
                    return 1;
                }
            } else {
                GameCanvas.graphics.drawString("\u5bc6\u7801\u9519\u8bef", 31, 101, 0);
                this.counter++;
                if (this.counter > 50) {
                    this.counter = 0;
                    GameCanvas.codeDigits = 0;
                    GameCanvas.codeCorrect = true;
                    return -1;
                }
            }
            return 0;
        }
        // lastKeyCode holds a key code. KEY_NUM0 to KEY_NUM9 are the characters '0' to '9'.
        if ((GameCanvas.lastKeyCode >= GameCanvas.KEY_NUM0) & (GameCanvas.lastKeyCode <= GameCanvas.KEY_NUM9)) {
            // A wrong digit still counts, so the check always waits for four digits. Example: a
            // password starting 1234 and keys 1, 9, 3, 4 clear codeCorrect at the second digit and
            // end with -1.
            if (GameCanvas.lastKeyCode == password.charAt(GameCanvas.codeDigits)) {
                GameCanvas.codeDigits++;
                GameCanvas.lastKeyCode = 0;
            } else {
                GameCanvas.codeDigits++;
                GameCanvas.codeCorrect = false;
                GameCanvas.lastKeyCode = 0;
            }
        }
        if (GameCanvas.keyPressed == GameCanvas.BUTTON_SOFT_RIGHT) {
            return -1;
        }
        GameCanvas.graphics.setClip(30, 100, 70, 20);
        GameCanvas.graphics.setColor(255, 255, 255);
        // One asterisk per digit, at x 35, 45 and so on.
        for (int i2 = 0; i2 < GameCanvas.codeDigits; i2++) {
            GameCanvas.graphics.drawString("*", 30 + i2 * 10 + 5, 100, 0);
        }
        return 0;
    }

    /**
     * Plays sound from soundFiles. Indices up to 7 are MIDI and the rest are WAV. Only one
     * player exists, so a new sound stops the current one.
     */
    static void playSound(int sound) {
        if (!GameCanvas.soundOn) {
            return;
        }
        // While the theme or wind is already playing in its game state, it is not restarted. Wind
        // also waits 30 timer units between plays.
        if (sound == SOUND_THEME_LONG && GameCanvas.gameState == GameCanvas.STATE_MAIN_MENU) {
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                return;
            }
            if (!GameCanvas.themePlayed) {
                return;
            }
            GameCanvas.themePlayed = false;
        }
        if (sound == SOUND_WIND && GameCanvas.gameState == GameCanvas.STATE_INTRO) {
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                return;
            }
            if (GameCanvas.windTimer < 30) {
                return;
            }
            GameCanvas.windTimer = 0;
        }
        // The resource is loaded through the String class from the class path root and read whole
        // into memory before the old player is stopped.
        InputStream stream = "".getClass().getResourceAsStream(soundFiles[sound]);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            int bytes;
            while ((bytes = stream.read(buf)) != -1) {
                baos.write(buf, 0, bytes);
            }
            stream.close();
            if (musicPlayer != null) {
                try {
                    musicPlayer.stop();
                } catch (Exception e) {
                }
                try {
                    musicPlayer.close();
                } catch (Exception e2) {
                }
                musicPlayer = null;
            }
            if (sound <= 7) {
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(baos.toByteArray()), "audio/midi");
            } else {
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(baos.toByteArray()), "audio/x-wav");
            }
            // Loop count 1 plays the sound once; any error is printed and playback is skipped.
            musicPlayer.realize();
            musicPlayer.setLoopCount(1);
            musicPlayer.start();
        } catch (Exception e3) {
            System.out.println("music,");
            e3.printStackTrace();
        }
    }

    /**
     * Stops and restarts the current player. The loop yields until the player reports started.
     * Any error closes the player.
     */
    static void resumeMusic() {
        if (!GameCanvas.soundOn) {
            return;
        }
        try {
            if (musicPlayer == null) {
                return;
            }
            // stop leaves a started player prefetched, so start runs only in that case.
            musicPlayer.stop();
            if (musicPlayer.getState() == Player.PREFETCHED) {
                musicPlayer.start();
                while (musicPlayer.getState() != Player.STARTED) {
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
            closeMusic();
        }
    }

    static void closeMusic() {
        try {
            if (musicPlayer == null) {
                return;
            }
            // If stop or close throws, the reference stays set.
            musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
        } catch (Exception e) {
        }
    }
}
