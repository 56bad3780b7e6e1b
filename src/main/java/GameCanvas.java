/*
 * Runs the whole game as a frame-by-frame state machine on a full-screen canvas. The constructor
 * moves gameState off STATE_EXIT and starts a thread that requests a repaint after every FRAME_MS
 * sleep. Each paint first applies the request flags set elsewhere (room change, game over,
 * ending), then switches on gameState to draw one frame and react to the single button bit in
 * keyPressed, and finally clears the input. changeState does the one-time setup for each state it
 * enters. The loaders read scence.bin, talkabout.bin, roomAndDoor.bin and o.bin into static tables
 * that the Sprite class and the play loop share, and must run in the order the loading states use.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	static GameCanvas gameInstance;
	static GameCanvas mainInstance;
	/**
	 * Request flags that other code sets and the next paint applies: changeRoom enters
	 * STATE_LOAD_LEVEL and sets sceneReady, pendingGameOver enters STATE_GAME_OVER and
	 * pendingEnding enters STATE_ENDING.
	 */
	static boolean changeRoom = false;
	static boolean pendingGameOver = false;
	static boolean pendingEnding = false;
	/**
	 * Together with a false sceneSeen entry for one of the listed levels, a true value makes
	 * STATE_PLAY run the camera's scene sequence instead of normal play; initObjects and applying
	 * changeRoom both set it true.
	 */
	static boolean sceneReady = false;
	
	public static final short SCREEN_WIDTH = 176;	// 屏幕宽度
	public static final short SCREEN_HEIGHT = 208;	// 屏幕高度
	public static final short MENU_ROW_H = 20;
	public static final short CENTER_Y = 156;
	public static final short TITLE_W = 176;
	public static final short PANEL_H = 174;
	public static final short HUD_Y = 60;
	
	/**
	 * run sleeps this long between repaint requests, so every stateTimer threshold in paint counts
	 * frames of roughly this length; for example the 100-frame limit in STATE_GAME_OVER is about
	 * five seconds.
	 */
	public static final int FRAME_MS = 50;
	public static final short SCROLL_STEP = 20;
	
	public static final int LEVEL_LIMIT = 95;
	static boolean loaded;
	static Thread gameThread;	// 主游戏线程
	public int canvasWidth = getWidth();
	// 画布宽
	static Graphics graphics;
	// 当前图形
	static DirectGraphics directGraphics;
	
	/**
	 * Only updateScroll moves this; it stays between minScroll and maxScroll unless the automatic
	 * scroll mode is running.
	 */
	public static int scrollX;
	public static final int ZERO_VALUE = 0;		// 零
	Image titleImage;
	public static final String[] titleImageNames = { "/tite2.png", "/tite1.png", "/tite3.png",	// 场景图片名
			"/tite4.png" };
	
	public static final int CURSOR_MAX = 45;
	public static final int COUNT_2 = 2;
	
	/**
	 * One Sprite per sprite record of the current level, indexed by record number; createSprites
	 * sizes it from spriteCount, so it must be rebuilt after every loadLevel.
	 */
	static Sprite[] sprites;	// 精灵
	/**
	 * Holds the same objects as sprites; updateSprites copies them in each frame and drawSprites
	 * sorts this copy by layer, so the order of sprites never changes.
	 */
	static Sprite[] drawOrder;// 绘制顺序
	
	/**
	 * Index 0 and 1 are the left and right arrows and index 2 is the menu picture; changeState
	 * writes to them, so initGame must create them before its first changeState call.
	 */
	static Sprite[] menuSprites;	// 主菜单精灵
	static boolean inventoryOpen;
	static boolean viewingItem;		// 在菜单
	static int viewedItem;		// 菜单模式
	/**
	 * Selects which of the four map screens is shown; left and right only move to entries whose
	 * mapUnlocked flag is true.
	 */
	static int mapIndex = 1;	// 选中项
	static boolean[] mapUnlocked = new boolean[4];	// 解锁标志
	static int noteIndex = 0;	// 条目索引
	/**
	 * Entry i unlocks notebook page i, whose text is talkStrings[i + 1].
	 */
	static boolean[] noteUnlocked = new boolean[10];	// 条目解锁
	static int unusedCount;	// 未用计数
	static int unknownQ;
	static final int MAX_TRIES = 6;
	
	/**
	 * When true, updateScroll ignores focusSprite and moves scrollX right by 6 + scrollTicks / 20
	 * pixels per call, so the step is 6 for the first 20 calls, 7 for the next 20, and so on,
	 * until scrollX passes SCROLL_END.
	 */
	static boolean scrolling = false;	// 滚动
	static int scrollTicks = 0;			// 滚动计数
	
	static final int SCROLL_END = 2722;	// 滚动结束
	public static boolean flagP = false;
	static int selectedMenu = 2;	// 选中菜单
	int fadeA = 0;
	int fadeB = 1;
	int fadeC = 1;
	static int shakeOffset = 0;
	/**
	 * The cheat screen sets this to 4095 or 0 on every frame it is shown, so its value follows
	 * masterKey from the last frame drawn there.
	 */
	static int doorKeys = 0;	// 锁定掩码
	int cursorRow = 0;	// 光标
	boolean masterKey = false;
	static boolean invincible = false;
	/**
	 * STATE_CONTINUE restores the checkpoint only when this is true and otherwise starts a new
	 * game; a new game and reaching STATE_ENDING both clear it.
	 */
	static boolean checkpointExists;
	int timer = 0;	// 计时
	boolean quitting;
	
	
	public static final int SPRITE_TYPE_0 = 0;
	public static final int SPRITE_TYPE_1 = 1;
	public static final int SPRITE_TYPE_2 = 2;
	public static final int SPRITE_TYPE_3 = 3;
	public static final int SPRITE_TYPE_4 = 4;
	public static final int SPRITE_TYPE_5 = 5;
	public static final int SPRITE_TYPE_6 = 6;
	public static final int SPRITE_TYPE_7 = 7;
	public static final int SPRITE_TYPE_8 = 8;
	public static final int SPRITE_TYPE_9 = 9;
	public static final int SPRITE_TYPE_10 = 10;
	public static final int SPRITE_TYPE_11 = 11;
	public static final int SPRITE_TYPE_12 = 12;
	public static final int SPRITE_TYPE_13 = 13;
	public static final int SPRITE_TYPE_14 = 14;
	public static final int SPRITE_TYPE_15 = 15;
	public static final int SPRITE_TYPE_16 = 16;
	public static final int SPRITE_TYPE_17 = 17;
	public static final int SPRITE_TYPE_18 = 18;
	public static final int SPRITE_TYPE_19 = 19;
	public static final int SPRITE_TYPE_20 = 20;
	public static final int SPRITE_TYPE_21 = 21;
	public static final int SPRITE_TYPE_22 = 22;
	public static final int SPRITE_TYPE_23 = 23;
	public static final int SPRITE_TYPE_24 = 24;
	public static final int SPRITE_TYPE_25 = 25;
	public static final int SPRITE_TYPE_26 = 26;
	public static final int SPRITE_TYPE_27 = 27;
	public static final int SPRITE_TYPE_28 = 28;
	public static final int SPRITE_TYPE_29 = 29;
	public static final int SPRITE_TYPE_30 = 30;
	public static final int SPRITE_TYPE_31 = 31;
	public static final int SPRITE_TYPE_32 = 32;
	public static final int SPRITE_TYPE_33 = 33;
	public static final int SPRITE_TYPE_34 = 34;
	public static final int SPRITE_TYPE_35 = 35;
	public static final int SPRITE_TYPE_36 = 36;
	public static final int SPRITE_TYPE_37 = 37;
	public static final int SPRITE_TYPE_38 = 38;
	public static final int SPRITE_TYPE_39 = 39;
	public static final int SPRITE_TYPE_40 = 40;
	public static final int SPRITE_TYPE_41 = 41;
	public static final int SPRITE_TYPE_42 = 42;
	public static final int SPRITE_TYPE_43 = 43;
	public static final int SPRITE_TYPE_44 = 44;
	public static final int SPRITE_TYPE_45 = 45;
	public static final int SPRITE_TYPE_46 = 46;
	public static final int SPRITE_TYPE_47 = 47;
	public static final int SPRITE_TYPE_48 = 48;
	public static final int SPRITE_TYPE_49 = 49;
	public static final int SPRITE_TYPE_50 = 50;
	public static final int SPRITE_TYPE_51 = 51;
	public static final int SPRITE_TYPE_52 = 52;
	public static final int SPRITE_TYPE_53 = 53;
	
	public static final int STATE_SOUND_PROMPT = 0;		// 是否播放音乐
	public static final int STATE_LOGO = 1;				// Logo
	public static final int STATE_LOADING = 2;				// 加载进度条
	public static final int PHASE_3 = 3;				// 阶段3
	public static final int STATE_INTRO = 4;				// 开场文字
	public static final int STATE_CONTINUE = 5;				// 继续游戏
	public static final int STATE_HELP = 6;				// 帮助
	public static final int STATE_SETTINGS = 7;				// 设置
	public static final int STATE_ABOUT = 22;				// 关于
	public static final int STATE_ENDINGS = 8;				// 结局列表
	public static final int STATE_EXIT = 9;				// 退出
	public static final int STATE_PLAY = 10;				// 游戏中
	public static final int PHASE_11 = 11;				// 阶段11
	public static final int STATE_LOAD_LEVEL = 12;				// 载入
	public static final int STATE_LEVEL_LOADED = 13;				// 载入完成
	public static final int PHASE_14 = 14;				// 阶段14
	public static final int PHASE_15 = 15;				// 阶段15
	public static final int STATE_GAME_OVER = 16;				// 游戏结束
	public static final int STATE_CHEATS = 17;				// 秘技设置
	public static final int STATE_GAME_MENU = 18;				// 游戏菜单
	public static final int STATE_ENDING = 19;				// 结局
	public static final int PHASE_20 = 20;				// 阶段20
	public static final int STATE_MAIN_MENU = 21;				// 主菜单
	
	/**
	 * Starts as STATE_EXIT, the one value that stops run(); the constructor reaches
	 * changeState(STATE_LOGO) before the thread starts.
	 */
	static int gameState = STATE_EXIT;	// 游戏状态
	/**
	 * The help, settings, about and cheat screens go back to this state on the right soft key; the
	 * main menu stores STATE_MAIN_MENU here and the in-game menu stores STATE_PLAY.
	 */
	static int returnState;			// 返回状态
	/**
	 * Each button is a separate power of two so that several can share one int, but paint tests
	 * keyPressed with ==, so a frame reacts only when exactly one button bit is set.
	 */
	public static final int BUTTON_LEFT = 1;
	public static final int BUTTON_RIGHT = 2;
	public static final int BUTTON_UP = 4;
	public static final int BUTTON_DOWN = 8;
	public static final int BUTTON_STAR = 16;
	public static final int BUTTON_SOFT_LEFT = 32;
	public static final int BUTTON_SOFT_RIGHT = 64;
	public static final int BUTTON_FIRE = 128;
	public static final int BUTTON_POUND = 256;
	public static final int BUTTON_ZERO = 512;
	
	static int lastKeyCode;			// 最近的按键码
	static final int MAX_ENTRIES = 30;
	static final int textDelay = 100;
	static int codeDigits = 0;
	static boolean codeCorrect = true;
	
	static String passwordA = "2006";
	static String passwordB = "3240";
	public static final boolean DEBUG = false;	// 调试
	static boolean showHud = true;
	static Sprite player;
	// 主角
	static Sprite menuSprite;
	static Sprite fieldSprite;
	static Sprite bombSprite;
	static Sprite flyingSprite;
	static Sprite camera;
	// 场景(镜头)
	static Sprite iconSprite;
	static Sprite doorSprite;
	static Sprite textSprite;
	static Sprite hudSprite;
	// 底部栏
	static Sprite dialogSprite;
	static Sprite inventory;
	static Sprite loadingSprite;
	// 加载动画
	static Sprite healthBar;
	static Sprite promptSprite;
	static Sprite coverSprite;
	static Sprite stageSprite;
	public long spriteTimer;
	public static int keyHeld = 0;				// 按键状态
	public static int keyReleased = 0;
	public static int keyPressed = 0;
	// 按键按下
	Image tileSheet;	// 图片表
	Image overlayImage;
	/**
	 * One byte per tile column: the low six bits pick a tile in tileSheet and the top bit mirrors
	 * it horizontally; loadScene fills sceneInfo[3] * sceneInfo[4] bytes.
	 */
	static byte[] tileData;
	String[] labels;
	/**
	 * Absolute byte positions in scence.bin of each level's block; loadScene reopens the file and
	 * skips this many bytes from its start.
	 */
	int[] sceneOffsets;
	int[][] roomTable;
	
	static Sprite focusSprite;
	static int maxScroll;
	static int minScroll;
	
	/**
	 * For each level 0..32, the number of door entries in its room record; the value also selects
	 * the roomData group that holds the record, because records with n doors are 1 + 3n bytes
	 * long.
	 */
	static int[] doorCounts = {0, 1, 1, 3, 1, 1, 3, 2, 2, 2, 1, 2, 2, 4, 1, 3, 1, 1, 1, 3, 2, 2, 1, 5, 3, 2, 1, 1, 4, 1, 1, 4,
			1};
	static int lastDoor;				// 入口编号
	/**
	 * Five shorts from the level's block: [0] minus 50 picks the tile sheet name, [1] is the tile
	 * width in pixels, [2] the drawn tile height, [3] the number of tile columns and [4] the row
	 * count; [1] * [3] is the scene width in pixels.
	 */
	static int[] sceneInfo;				// 场景信息
	/**
	 * Six shorts per sprite record: [0] and [2] bound its horizontal extent for isVisibleAt, and
	 * the other four come from record bytes 12, 16, 6 and 8.
	 */
	static int[][] spriteBounds;				// 精灵边界
	static int[][] spriteData2;
	static int roomCount;
	/**
	 * Indexed by door count 1..5 as filled by loadRoomAndDoor; each group is a flat run of
	 * equal-sized records.
	 */
	static byte[][] roomData;			// 房间数据
	/**
	 * Three bytes per record, taken from the sixth group of roomAndDoor.bin.
	 */
	static byte[] doorLinks;
	// 门数据
	static byte[] roomCounts;			// 房间数
	
	static int idleCounter = 0;
	static int spawnCount = 0;
	static int playerY = 40;
	int layoutValue;
	/**
	 * Arrays sized 33 hold one entry per level, the same count as doorCounts.
	 */
	public static boolean[] doorOpen = new boolean[33];
	public static boolean[] eventFlags = new boolean[61];	// 事件条件
	public static boolean[] sceneSeen = new boolean[33];
	public static boolean[] defeated = new boolean[20];	// 敌人被打败
	public static boolean[] keyFlags = new boolean[4];
	
	public static boolean eventActive, phoneRinging, introPending, secondIntroPending, hasWeapon, hasAmmo, hasKey, noteFound, clueFound, codeKnown, lockdown;
	public static boolean firstDoorPrompt = true;
	public static boolean pendingUnlock = true;
	public static boolean eventsEnabled, secondVisit = true, flagP2;
	public static boolean dialogActive = false;
	public static boolean caughtEnding = false;
	public static boolean badEnding = false;
	public static boolean goodEnding = false;
	
	public static int type41Index, threatIndex, victimIndex, eventId;
	
	static int stateTimer;
	static boolean timerRunning;
	/**
	 * Countdown digits as minutes, tens of seconds and seconds, starting from 1:30; drawTimer
	 * rolls them down and initObjects restores them.
	 */
	static int timerMinutes = 1, timerTens = 3, timerUnits = 0;
	static int timerTicks;				// 计时器帧计数
	public static boolean advanceRequested, textWaiting, savingVisible, fullScreen;
	int menuOffset;
	
	public static final int CURSOR_A = 0;
	public static final int CURSOR_B = 1;
	public static final int CURSOR_C = 11;
	public static final int MENU_W = 160;
	public static final int CURSOR_D = 12;
	public static final int CURSOR_E = 13;
	public static final int CURSOR_F = 14;
	public static final int CURSOR_G = 15;
	public static final int CURSOR_H = 16;
	public static final int CURSOR_I = 17;
	public static final int CURSOR_J = 18;
	
	public static final int CURSOR_K = 50;
	public static final int CURSOR_L = 62;
	public static final int CURSOR_M = 74;
	public static final int CURSOR_N = 75;
	public static final int CURSOR_O = 76;
	public static final int CURSOR_P = 77;
	public static final int CURSOR_Q = 78;
	public static final int CURSOR_R = 79;
	public static final int CURSOR_S = 80;
	public static final int CURSOR_T = 81;
	public static final int CURSOR_U = 82;
	public static final int CURSOR_V = 83;
	public static final int CURSOR_W = 85;
	public static final int CURSOR_X = 86;
	public static final int CURSOR_Y = 87;
	public static final int CURSOR_Z = 88;
	public static final int CURSOR_AA = 89;
	public static final int CURSOR_AB = 3;
	public static final int CURSOR_AC = 92;
	public static final int CURSOR_AD = 16;
	
	
	/**
	 * Filled from talkabout.bin; paint uses entry 0 for the intro, 1..10 for notebook pages, 11
	 * for help, 18 plus the level index for level names and 160 for the about text.
	 */
	public static String[] talkStrings = new String[170];

	// 每个关卡三项: 地图编号, 第一组坐标
	static final int[] keyPositions1 = {3, 50, 98, 2, 122, 110, 3, 50, 100, 3, 80, 124, 3, 80, 140, 3, 113, 140, 3, 115, 122, 3,
			73, 73, 2, 125, 79, 2, 38, 100, 2, 36, 80, 2, 38, 122, 2, 61, 114, 2, 63, 77, 2, 85, 97, 2, 87, 136, 1, 122,
			67, 0, 84, 107, 0, 105, 109, 0, 72, 90, 0, 55, 85, 1, 72, 68, 1, 33, 84, 1, 56, 86, 1, 128, 100, 1, 97, 101,
			1, 119, 119, 1, 36, 119, 1, 74, 120, 1, 38, 134, 1, 118, 134, 1, 76, 137, 1, 37, 69};
	
	// 每个关卡三项: 地图编号, 第二组坐标
	static final int[] keyPositions2 = {3, 50, 98, 2, 122, 110, 3, 50, 100, 3, 80, 94, 3, 80, 140, 3, 113, 140, 3, 115, 82, 3, 73,
			73, 2, 125, 79, 2, 38, 100, 2, 36, 80, 2, 38, 122, 2, 61, 88, 2, 105, 72, 2, 85, 97, 2, 104, 97, 1, 122, 67,
			0, 84, 107, 0, 105, 109, 0, 103, 85, 0, 55, 85, 1, 72, 68, 1, 33, 84, 1, 106, 86, 1, 123, 84, 1, 97, 101, 1,
			119, 119, 1, 36, 119, 1, 74, 120, 1, 38, 134, 1, 118, 134, 1, 76, 137, 1, 37, 69};
	
	static final int[] roomLimits = {0, 0, 35, 40, 0, 160, 0, 0, 0, 0, 108, 0, 0, 0, 0, 0, 0, 80, 0, 30, 50, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 170, 140, 0, 0, 0, 0, 0, 0,
			120, 0, 0, 0, 40};
	
	/**
	 * drawSwitchIndicator paints state 0 grey, 1 red and 2 green, and leaves the current colour
	 * for any other value.
	 */
	static int[] doorStates = new int[33];	// 图标状态
	static boolean soundOn = true;
	static int dialogId;
	static int dialogNextId;
	static boolean type40Drawn;
	static int windTimer;
	static boolean themePlayed = true;
	final int frameDelay;	// 帧延迟
	/**
	 * drawSprites stores elapsed milliseconds here: sceneTime for the sort, spriteTime for the
	 * back sprites, cameraTime for the player and updateTime for the front sprites.
	 */
	static long sceneTime;
	static long spriteTime;
	static long cameraTime;
	static long updateTime;
	Image logoImage;	// Logo图片
	Image logImage;
	static String[] imageNames;	// 图片名称
	static final int MAX_LEVEL = 2;
	static final int DRAW_LIMIT = 50;
	
	/**
	 * Slot k holds the image named imageNames[k]; loadSprites maps frame table slot s to image 49
	 * - s, and STATE_LOAD_LEVEL empties every slot except 30, 31, 38, 48 and 49.
	 */
	static Image[] imageCache = new Image[50];	// 图片缓存
	static int levelIndex = 0;
	// 关卡索引
	static int spriteCount;	// 精灵数量
	/**
	 * -1 means the record's data has not been loaded into its Sprite; acquireSprite stores the
	 * record's own index and releaseSprite puts -1 back.
	 */
	static int[] spriteMap;
	static int[] spriteOffsets;	// 精灵偏移
	static byte[] spriteData;	// 精灵数据
	static byte[] spriteTemp;
	static int charWidth = 6;	// 字符宽
	static int lineHeight = 20;	// 行高
	static final int MENU_WIDTH = 160;
	
	static final int DIR_A = 0;
	static final int DIR_B = 1;
	static final int DIR_C = 2;
	static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static String[] textLines = new String[120];	// 文本行
	/**
	 * drawWrappedText splits a string into textLines only when it differs from this one, so the
	 * same text passed every frame is split once.
	 */
	static String currentText = "";
	// 当前文本
	static int textLineCount = 0;
	// 总行数
	static int textStartLine = 0;// 开始行
	static int textEndLine = 1;
	// 结束行
	static int textScroll = 1;	// 已显示字符数
	static short shortA = 0;
	static short shortB = 255;
	static short shortC = 255;
	static boolean showingText;	// 显示文本
	static int scrollLines = 2;	// 滚动行数
	/**
	 * Added to the y of every drawn line; the scrolling intro lowers it by one pixel per frame to
	 * move the text up.
	 */
	static int textOffsetY;
	
	/**
	 * The number of lines shown for notebook page 0; when it is above 9 that page gets a second
	 * half reached with scrollPos 9.
	 */
	static int hintIndex = 3;
	/**
	 * Index of the first line shown in paged text; the screens move it in steps of 9, the value of
	 * visibleLines.
	 */
	static int scrollPos = 0;
	static int visibleLines = 9;	// 最大可见多少行
	static boolean showingHints = false;
	static boolean pagedText = false;
	static boolean textFlagC = false;
	static boolean dialogSkippable = false;
	public static final int CAMERA_X = 67;
	public static final int CAMERA_Y = 5;
	public static final int CAMERA_Z = 7;
	
	public GameCanvas() {	// 构造方法
		frameDelay = FRAME_MS;
		// This must run before the thread starts, because changeState(STATE_LOGO) is what takes
		// gameState away from STATE_EXIT and keeps run() looping.
		initGame();
		gameThread = new Thread(this);	// 初始化游戏线程
		gameThread.start();
	}
	
	/**
	 * repaint only asks for a paint, so the work of each frame happens in paint while this thread
	 * just sets the pace.
	 */
	public void run() {
		// The loop ends only when gameState becomes STATE_EXIT. initGame() has to move the state
		// off the default STATE_EXIT before this thread starts; if it doesn't, run() exits at once
		// and nothing repaints.
		while (gameState != STATE_EXIT) {
			try {
				Thread.sleep(FRAME_MS);
				this.repaint();
			} catch (InterruptedException interruptedException) {
				interruptedException.printStackTrace();
			}
		}
	}
	
	/**
	 * initObjects must come first because changeState(STATE_LOGO) leads on to states that use
	 * player, camera and the other sprites it creates.
	 */
	public void initGame() {
		initObjects();
		// 初始化对象
		menuSprites = new Sprite[3];
		for (int i = 0; i < 3; i++) {
			menuSprites[i] = new Sprite();
		}
		changeState(STATE_LOGO);
	}
	
	protected void keyPressed(int keyCode) {	// 按下按键
		// The 1 and 3 keys change Sprite.debugOffset in every state, before any mapping to
		// buttons.
		lastKeyCode = keyCode;
		if (keyCode == KEY_NUM1) {
			Sprite.debugOffset--;
		}
		if (keyCode == KEY_NUM3) {
			Sprite.debugOffset++;
		}
		// The key is checked both as a game action and by its raw code, so the 5 key and the
		// platform's FIRE action both set BUTTON_FIRE.
		switch (getGameAction(keyCode)) {	// 获取游戏动作
		case UP:
			keyHeld |= BUTTON_UP;	// 上
			break;
		
		case LEFT:
			keyHeld |= BUTTON_LEFT;	// 左
			break;
		
		case RIGHT:
			keyHeld |= BUTTON_RIGHT;	// 右
			break;
		
		case DOWN:
			keyHeld |= BUTTON_DOWN;	// 下
			break;
		
		case FIRE:
			keyHeld |= BUTTON_FIRE;
			break;
		
		default:
			break;
		}
		
		switch (keyCode) {
		// The soft keys are matched by raw codes -6 and -7 because they have no game action.
		case -7: // 右软
			keyHeld |= BUTTON_SOFT_RIGHT;
			break;
		
		case -6: // 左软
			keyHeld |= BUTTON_SOFT_LEFT;
			break;
		
		case KEY_POUND: // #键
			keyHeld |= BUTTON_POUND;
			break;
		
		case KEY_STAR: // *键
			keyHeld |= BUTTON_STAR;
			break;
		
		case KEY_NUM0: // 0键
			keyHeld |= BUTTON_ZERO;
			break;
		
		case KEY_NUM5: // 5键
			keyHeld |= BUTTON_FIRE;
			break;
			
		default:
			break;
		}
		// Keeps only bits in keyHeld that were not already in keyPressed; paint clears keyPressed
		// every frame, so one press gives that button's bit, while the same key pressed twice
		// before a paint gives 0.
		keyPressed = ~keyPressed & keyHeld;
		keyReleased = keyPressed;
		// Clearing keyHeld makes it carry only the buttons of the current key event, so keyPressed
		// never accumulates a held state.
		keyHeld = 0;
	}
	
	protected void paint(Graphics graphics) {
		try {
			// These flags are set elsewhere and applied here so state changes happen on the paint
			// thread. If several are set, the last applied (ending) wins.
			if (changeRoom) {
				changeState(STATE_LOAD_LEVEL);
				changeRoom = false;
				sceneReady = true;
			}
			if (pendingGameOver) {
				changeState(STATE_GAME_OVER);
				pendingGameOver = false;
			}
			if (pendingEnding) {
				changeState(STATE_ENDING);
				pendingEnding = false;
			}
			onInput(keyHeld);
			// Stored so that helpers such as clearBackground, drawTimer and drawSwitchIndicator
			// draw into this frame's Graphics; they only work while a paint is running.
			GameCanvas.graphics = graphics;
			directGraphics = DirectUtils.getDirectGraphics(graphics);
			switch (gameState) {
			case STATE_SOUND_PROMPT: // 是否播放音乐
				clearBackground();
				graphics.setColor(255, 255, 255);
				graphics.drawString("是否播放音乐", 50, 50, 0);
				graphics.drawString("是", 0, 190, 0);
				graphics.drawString("否", 160, 190, 0);
				// The left soft key answers yes and the right soft key no; either one sets soundOn
				// and moves on to loading.
				if (keyPressed == BUTTON_SOFT_LEFT) {
					soundOn = true;
					changeState(STATE_LOADING);
				}
				if (keyPressed == BUTTON_SOFT_RIGHT) {
					soundOn = false;
					changeState(STATE_LOADING);
				}
				break;
			
			// stateTimer counts this state's frames: the first image shows for values 0..19, the
			// second from 20 until the count passes 40. The increment runs after the reset below,
			// so the next states start with stateTimer at 1.
			case STATE_LOGO: // Logo
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				if (stateTimer < 20) {
					graphics.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (stateTimer >= 20) {
					graphics.drawImage(logImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (stateTimer > 40) {
					logoImage = null;
					logImage = null;
					stateTimer = 0;
					changeState(STATE_SOUND_PROMPT);
				}
				stateTimer += 1;
				break;
			
			case STATE_LOADING: // 加载进度条
				// The switch reads stateTimer before it is incremented. loadAnimations must run
				// first because it fills imageNames, which loadImage needs when loadLevel builds
				// the sprite records, and createSprites has to follow loadLevel because it sizes
				// the pool from spriteCount.
				switch (stateTimer) {
				case 10:
					loadSceneIndex(); // 加载场景索引
					loadAnimations(); // 加载动画
					break;
				
				case 40:
					loadTalkStrings(); // 加载对话
					loadLevel(); // 加载关卡
					createSprites(); // 创建精灵
					break;
				
				default:
					break;
				}
				stateTimer += 1;
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);// 填充黑色
				graphics.setColor(255, 255, 255);
				graphics.drawRect(60, 170, 70, 10);
				graphics.fillRect(60, 170, 10, 10);// 填充
				
				// Each threshold passed widens the bar by 10 px; for example stateTimer 35 draws
				// widths 10, 20, 30 and 40 and stops before the 40 check, filling 40 of 70 px.
				if (stateTimer < 10) {
					break;
				}
				graphics.fillRect(60, 170, 20, 10);
				if (stateTimer < 20) {
					break;
				}
				graphics.fillRect(60, 170, 30, 10);
				if (stateTimer < 30) {
					break;
				}
				graphics.fillRect(60, 170, 40, 10);
				if (stateTimer < 40) {
					break;
				}
				graphics.fillRect(60, 170, 50, 10);
				if (stateTimer < 50) {
					break;
				}
				graphics.fillRect(60, 170, 60, 10);
				if (stateTimer < 60) {
					break;
				}
				graphics.fillRect(60, 170, 70, 10);
				// Reached once stateTimer is at least 60 after the increment, with the bar full at
				// 70 px.
				changeState(STATE_MAIN_MENU);
				break;
			
			case STATE_INTRO: // 开场文字
				clearBackground(); // 清空背景
				// changeState(STATE_INTRO) sets showingText, and the scrolling mode of
				// drawWrappedText clears it once the text has scrolled away, which ends the intro
				// here.
				if (showingText) {
					drawTextSimple(talkStrings[0], 5, 188, graphics, 0, 255, 255, 255, false, false, 0, SCREEN_HEIGHT,
							true, true);
				} else {
					changeState(STATE_LOAD_LEVEL);
					Sprite.closeMusic(); // 关闭音乐
					textOffsetY = 0;
					stateTimer = 0;
				}
				Sprite.drawFrame(0, 0, false, false, 0, 47);
				Sprite.drawFrame(160, 200, false, false, 10, 11);
				if (keyPressed == BUTTON_SOFT_RIGHT) { // 右软跳过
					textOffsetY = 0;
					stateTimer = 0; // 状态计时器重置为 0
					changeState(STATE_LOAD_LEVEL); // 改变游戏状态
					Sprite.closeMusic(); // 关闭音乐
				}
				break;
			
			case STATE_CONTINUE: // 继续游戏
				clearBackground(); // 清空背景
				// Restores the saved progress through Sprite and then reloads the level it names;
				// without a checkpoint this acts like starting a new game.
				if (checkpointExists) {
					Sprite.restoreCheckpoint();
					// 恢复游戏状态
					changeState(STATE_LOAD_LEVEL);
					break;
				}
				changeState(STATE_INTRO);
				break;
			
			case STATE_HELP: { // 帮助
				clearBackground(); // 清空背景
				pagedText = true;
				drawTextSimple(talkStrings[11], 15, 5 + this.menuOffset, graphics, 0, 255, 255, 255, false, false,
						0, 185, true, false);
				Sprite.drawFrame(160, 195, false, false, 13, 11);
				// Help text has eleven pages of nine lines, scrollPos 0 to 90 in steps of 9; the
				// up arrow appears above 0 and the down arrow below 90.
				if (scrollPos > 0) {
					Sprite.drawFrame(75, 195, false, false, 32, 11);
				} // 向上箭头
					
				if (scrollPos < 90) {
					Sprite.drawFrame(80, 193, false, false, 11, 11);
				} // 向下箭头
					
				if (keyPressed == BUTTON_UP && scrollPos > 0) {
					scrollPos -= 9;
				} // 向上滚动
					
				if (keyPressed == BUTTON_DOWN && scrollPos < 90) {
					scrollPos += 9;
				} // 向下滚动
				
				if (keyPressed == BUTTON_SOFT_RIGHT) { // 右软返回
					textStartLine = 0;
					textEndLine = textStartLine + 1;
					scrollPos = 0;
					pagedText = false;
					changeState(returnState);
				}
				break;
			}
			
			case STATE_SETTINGS: { // 设置
				clearBackground(); // 清空背景
				Sprite.drawFrame(0, 195, false, false, 12, 11);
				Sprite.drawFrame(160, 195, false, false, 13, 11);
				graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				graphics.setColor(255, 255, 255);
				drawShadowText(graphics, 255, 255, 255, "音  效  开  关", 229, 142, 25, 20, 20, 0, font);
				if (soundOn) {
					drawShadowText(graphics, 255, 255, 255, "开", 229, 142, 25, 80, 50, 0, font);
				} else {
					drawShadowText(graphics, 255, 255, 255, "关", 229, 142, 25, 80, 50, 0, font);
				}
				// Toggling also stops or restarts the music at once, not only the setting.
				if (keyPressed == BUTTON_SOFT_LEFT || keyPressed == BUTTON_FIRE) {
					soundOn = !soundOn;
					if (soundOn) {
						Sprite.resumeMusic();
					} else {
						Sprite.closeMusic();
					}
				}
				
				if (keyPressed == BUTTON_POUND) {
					changeState(STATE_CHEATS);
				} // #号进入详细设置
				
				if (keyPressed == BUTTON_SOFT_RIGHT) {
					changeState(returnState);
				} // 右软
				break;
			}
			
			case STATE_ENDINGS: { // 结局列表
				clearBackground(); // 清空背景
				Sprite.drawFrame(160, 195, false, false, 13, 11);
				drawShadowText(graphics, 255, 255, 255, "结  局  列  表", 229, 142, 25, 10, 35, 0, font);
				drawShadowText(graphics, 255, 255, 255, "1", 229, 142, 25, 110, 65, 0, font);
				drawShadowText(graphics, 255, 255, 255, "2", 229, 142, 25, 110, 105, 0, font);
				drawShadowText(graphics, 255, 255, 255, "3", 229, 142, 25, 110, 145, 0, font);
				// Each ending flag turns its row from a dotted placeholder into a cleared mark;
				// the three flags are independent.
				if (caughtEnding) {
					drawShadowText(graphics, 255, 255, 255, "通  关", 229, 142, 25, 130, 65, 0, font);
				} else {
					drawShadowText(graphics, 255, 255, 255, "........", 229, 142, 25, 130, 60, 0, font);
				}
				if (badEnding) {
					drawShadowText(graphics, 255, 255, 255, "通  关", 229, 142, 25, 130, 105, 0, font);
				} else {
					drawShadowText(graphics, 255, 255, 255, "........", 229, 142, 25, 130, 100, 0, font);
				}
				if (goodEnding) {
					drawShadowText(graphics, 255, 255, 255, "通  关", 229, 142, 25, 130, 145, 0, font);
				} else {
					drawShadowText(graphics, 255, 255, 255, "........", 229, 142, 25, 130, 140, 0, font);
				}
				if (keyPressed == BUTTON_SOFT_RIGHT) {
					changeState(STATE_MAIN_MENU);
					cursorRow = 0;
				}
				break;
			}
			
			case STATE_EXIT: // 退出
				GameMidlet.quit(); // 结束游戏
				break;
			
			case STATE_PLAY: { // 游戏中
				// Order of a play frame: update sprites unless animation is paused, draw the
				// tiles, then sprites, then HUD, timer and saving notice on top, and only then
				// handle input for the mode that applies.
				if (!Sprite.animationPaused) {
					updateSprites();
				} // 更新精灵
				drawTiles(graphics);
				drawSprites();
				if (showHud) {
					drawHud(graphics); // 绘制HUD
				}
				if (timerRunning) {
					drawTimer();
				} // 绘制计时器
				
				drawSavingNotice(); // 存储提示
				// These are the levels whose sceneSeen initObjects clears (plus 20 and 24). While
				// a level's flag stays false, its scene sequence runs instead of normal play.
				if ((levelIndex == 31 | levelIndex == 29 | levelIndex == 28 | levelIndex == 25 | levelIndex == 20 | levelIndex == 24
						| levelIndex == 22 | levelIndex == 19 | levelIndex == 21 | levelIndex == 17 | levelIndex == 15
						| levelIndex == 14 | levelIndex == 11 | levelIndex == 10 | levelIndex == 7 | levelIndex == 6 | levelIndex == 8
						| levelIndex == 5 | levelIndex == 1 | levelIndex == 3 | levelIndex == 0 | levelIndex == 2) & !sceneSeen[levelIndex]
						& sceneReady) {
					// The scene sequence takes over the frame and skips every input branch below,
					// so the player cannot move until the camera marks the scene as seen.
					camera.updateScene(levelIndex);
					inventory.updateState();
					break;
				}
				// While no dialog is active the frame goes to the item viewer, an event or normal
				// play; during a dialog only the player's animation, the dialog box and the
				// inventory update.
				if (!dialogActive) {
					if (viewingItem) {
						
						// viewedItem 1 shows notebook pages and 8 shows the map screens; any other
						// value just waits for the close keys below.
						switch (viewedItem) {
						case 1: {
							clearBackground(); // 清空背景
							pagedText = true;
							Sprite.drawFrame(50, 50, false, false, 0, 4);
							// The arrows show only when an unlocked entry exists in that
							// direction; entries 0..9 match noteUnlocked[10].
							for (int i = noteIndex; i > 0; i--) {
								if (noteUnlocked[i - 1]) {
									Sprite.drawFrame(5, 80, false, false, 2, 2);
									break;
								}
							}
							for (int i = noteIndex; i < 9; i++) {
								if (noteUnlocked[i + 1]) {
									Sprite.drawFrame(170, 80, false, false, 0, 2);
									break;
								}
							}
							if (scrollPos == 9) {
								Sprite.drawFrame(75, 195, false, false, 32, 11);
							} // 绘制向上箭头
								
							// A down arrow and a second half exist only for pages 1, 3, 5, 7 and
							// 8, and for page 0 when hintIndex is above 9; for those pages
							// scrollPos is 0 or 9.
							if (scrollPos == 0
									&& ((noteIndex == 0 && hintIndex > 9) || noteIndex == 1 || noteIndex == 3 || noteIndex == 5
											|| noteIndex == 7 || noteIndex == 8)) {
								Sprite.drawFrame(80, 193, false, false, 11, 11);
							} // 绘制向下箭头
							
							// showingHints makes drawWrappedText stop page 0 at hintIndex lines
							// instead of all its lines.
							if (noteIndex == 0) {
								showingHints = true;
							} else {
								showingHints = false;
							}
							drawTextSimple(talkStrings[noteIndex + 1], 15, 10 + this.menuOffset, graphics, 0, 255, 255,
									255, false, false, 0, SCREEN_HEIGHT, true, false);
							
							if (keyPressed == BUTTON_LEFT) {
								for (int i = noteIndex; i > 0; i--) {
									if (noteUnlocked[i - 1]) {
										noteIndex = i - 1;
										this.menuOffset = 0;
										scrollPos = 0;
										break;
									}
								}
							}
							if (keyPressed == BUTTON_RIGHT) {
								for (int i = noteIndex; i < 9; i++) {
									if (noteUnlocked[i + 1]) {
										noteIndex = i + 1;
										this.menuOffset = 0;
										scrollPos = 0;
										break;
									}
								}
							}
							
							if (keyPressed == BUTTON_UP) {
								scrollPos = 0;
							} // 向上滚动
								
							if (keyPressed == BUTTON_DOWN && ((noteIndex == 0 && hintIndex > 9) || noteIndex == 1 || noteIndex == 3
									|| noteIndex == 5 || noteIndex == 7 || noteIndex == 8)) {
								scrollPos = 9;
							} // 向下滚动
								
							break;
						}
						case 8: // 地图界面
							// The clip keeps the map picture and its markers inside the map's
							// frame area.
							graphics.setClip(30, 50, 117, 103);
							Sprite.drawFrame(20, 50, false, false, 0, mapIndex + 5);
							stateTimer++;
							// The key marker blinks, two frames on and two off. It appears only on
							// the map stored for this level, using the first or second
							// coordinate set depending on which half of the scene the player is in.
							if ((mapIndex == keyPositions1[levelIndex * 3]) & (stateTimer % 4 >= 2)) {
								graphics.setColor(0, 255, 0);
								// Compares the player's x with half the scene width; for example
								// tiles 16 px wide over 40 columns give 640 px, so an x below 320
								// uses keyPositions1 and any other x uses keyPositions2.
								if (player.offsetX < sceneInfo[1] * sceneInfo[3] / 2) {
									graphics.fillRect(keyPositions1[levelIndex * 3 + 1], keyPositions1[levelIndex * 3 + 2], 4,
											4);
								} else {
									graphics.fillRect(keyPositions2[levelIndex * 3 + 1], keyPositions2[levelIndex * 3 + 2], 4,
											4);
								}
							}
							drawIcons(mapIndex);
							
							// Wrapping keeps the blink counter small; stateTimer is shared with
							// drawHud, which also advances it each frame the HUD is drawn.
							if (stateTimer > 100) {
								stateTimer = 0;
							}
							Sprite.drawFrame(20, 80, false, false, 2, 2); // 左三角
							Sprite.drawFrame(140, 80, false, false, 0, 2); // 右三角
							
							if (keyPressed == BUTTON_LEFT) {
								for (int i = mapIndex; i > 0; i--) {
									if (mapUnlocked[i - 1]) {
										mapIndex = i - 1;
										break;
									}
								}
							}
							if (keyPressed == BUTTON_RIGHT) {
								// Movement skips locked maps. The bound of 3 keeps i + 1 within
								// mapUnlocked[4].
								for (int i = mapIndex; i < 3; i++) {
									if (mapUnlocked[i + 1]) {
										mapIndex = i + 1;
										break;
									}
								}
							}
							break;
						default:
							break;
						}
						// Closing either viewer resets the text paging state so the next text
						// starts from its first line.
						if (keyPressed == BUTTON_FIRE || keyPressed == BUTTON_SOFT_RIGHT) {
							viewingItem = false;
							textStartLine = 0;
							textEndLine = textStartLine + 1;
							textScroll = 0;
							pagedText = false;
						}
						break;
					}
					// Cleared so that text drawn later in play is not cut to hintIndex lines.
					showingHints = false;
					// During an event the camera runs that event's script and the player and
					// camera updates below are skipped.
					if (eventActive) {
						camera.runEvent(eventId);
						inventory.updateFlyingSprite();
						break;
					}
					// With the inventory open the player stands still, while the camera and the
					// inventory keep updating.
					if (!inventoryOpen) {
						player.updateState();
					} // 主角状态更新
					camera.updateState(); // 场景精灵状态更新
					inventory.updateState(); // 物品栏状态更新
					
					if (keyPressed == BUTTON_SOFT_LEFT) {
						changeState(STATE_GAME_MENU);
					} // 左软打开游戏菜单
					break;
				}
				player.handleAnimationEnd(); // 角色精灵处理事件
				dialogSprite.updateState();
				dialogSprite.drawAt(15, 155);
				inventory.updateState(); // 物品栏状态更新
				break;
			}
			
			// Loading is spread over frames: at 10 the image cache is cut down, at 20 the level is
			// read, at 30 the sprite pool is built and at 40 it is reset. Each step needs the one
			// before, and the exit test below reads stateTimer before the increment, so it passes
			// only after the reset at 40 has run.
			case STATE_LOAD_LEVEL: // 载入
				clearBackground(); // 清空背景
				loadingSprite.drawAt(-88, -104);
				
				if (loadingSprite.handleAnimationEnd() && stateTimer > 40) {
					changeState(STATE_LEVEL_LOADED);
					stateTimer = 0;
				}
				stateTimer += 1; // 状态计时器递增
				if (stateTimer == 10) {
					for (int i = 0; i < 50; i++) {
						// These five slots stay cached across levels; every other slot is dropped
						// and loadImage reads it again when a sprite record needs it.
						if ((i != 49) && (i != 48) && (i != 38) && (i != 30) && (i != 31)) {
							imageCache[i] = null;
						}
					}
				} // 释放图像资源
					
				if (stateTimer == 20) {
					loadLevel();
				} // 加载关卡
				
				if (stateTimer == 30) {
					createSprites();
				} // 创建精灵
				
				if (stateTimer == 40) {
					resetSprites();
				} // 重置精灵
				break;
			
			case STATE_LEVEL_LOADED:
				// changeState(STATE_PLAY) puts the HUD on its first frame and sets timer to 70.
				changeState(STATE_PLAY); // 改变游戏状态
				break;
			
			case STATE_GAME_OVER:
				// Either the fire key or about 100 frames returns to the main menu.
				if (keyPressed == BUTTON_FIRE) {
					changeState(STATE_MAIN_MENU);
				}
				
				stateTimer += 1; // 状态计时器递增
				if (stateTimer > 100) {
					stateTimer = 0; // 状态计时器重置为 0
					changeState(STATE_MAIN_MENU);
				}
					
				graphics.setColor(0, 0, 0); // 设置背景为黑色
				graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT); // 填充矩形
				coverSprite.drawAt(-25, -50);
				break;
			
			case STATE_CHEATS: { // 秘技设置
				clearBackground(); // 清空背景
				Sprite.drawFrame(0, 195, false, false, 12, 11);
				Sprite.drawFrame(160, 195, false, false, 13, 11);
				graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT); // 设置裁剪区域
				graphics.setColor(255, 255, 255);
				
				graphics.drawString("万能钥匙", 20, 20, 0);
				if (masterKey) {
					graphics.drawString("开", 80, 20, 0); // 绘制开标签
					// 4095 sets the low 12 bits of doorKeys.
					doorKeys = 4095;
				} else {
					graphics.drawString("关", 80, 20, 0); // 绘制关标签
					doorKeys = 0;
				}
				graphics.drawString("无敌", 20, 60, 0); // 绘制无敌标签
				if (invincible) {
					graphics.drawString("开", 80, 60, 0); // 绘制开标签
				} else {
					graphics.drawString("关", 80, 60, 0); // 绘制关标签
				}
				
				if (cursorRow == 0) {
					graphics.fillRect(15, 20, 2, 2); // 绘制光标
				} else {
					graphics.fillRect(15, 60, 2, 2); // 绘制光标
				}
				
				if (keyPressed == BUTTON_UP) {
					cursorRow = 0;
				} // 向上移动光标
				
				if (keyPressed == BUTTON_DOWN) {
					cursorRow = 1;
				} // 向下移动光标
				
				// With the non-short-circuit & both sides are evaluated; only the row under the
				// cursor is toggled.
				if (cursorRow == 0 & (keyPressed == BUTTON_SOFT_LEFT || keyPressed == BUTTON_FIRE)) {
					masterKey = !masterKey;
				}
				
				if (cursorRow == 1 & (keyPressed == BUTTON_SOFT_LEFT || keyPressed == BUTTON_FIRE)) {
					invincible = !invincible;
				}
				
				if (keyPressed == BUTTON_SOFT_RIGHT) {
					changeState(returnState); // 返回上一个状态
					cursorRow = 0;
				}
				break;
			
			}
			
			// Four rows share cursorRow with the cheat and endings screens; each row turns pale
			// yellow when selected and brown otherwise.
			case STATE_GAME_MENU: // 游戏菜单
				graphics.setColor(0, 0, 0);
				graphics.setColor(228, 223, 209);
				graphics.fillRect(5, 5, 75, 90);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(6, 6, 73, 88);
				graphics.setColor(95, 83, 52);
				graphics.drawLine(6, 6, 6, 92);
				if (cursorRow == 0) {
					graphics.setColor(255, 253, 194);
				} else {
					graphics.setColor(153, 138, 103);
				}
				graphics.drawString("帮助", 30, 10, 0);
				if (cursorRow == 1) {
					graphics.setColor(255, 253, 194);
				} else {
					graphics.setColor(153, 138, 103);
				}
				graphics.drawString("设置", 30, 30, 0);
				if (cursorRow == 2) {
					graphics.setColor(255, 253, 194);
				} else {
					graphics.setColor(153, 138, 103);
				}
				graphics.drawString("主莱单", 25, 50, 0);
				if (cursorRow == 3) {
					graphics.setColor(255, 253, 194);
				} else {
					graphics.setColor(153, 138, 103);
				}
				graphics.drawString("退出", 30, 70, 0);
				Sprite.drawFrame(8, 85, false, false, 12, 11);
				Sprite.drawFrame(64, 83, false, false, 13, 11);
				
				if (keyPressed == BUTTON_SOFT_LEFT || keyPressed == BUTTON_FIRE) {
					switch (cursorRow) {
					case 0: // 帮助界面
						// returnState makes help and settings come back to play instead of the
						// main menu.
						returnState = STATE_PLAY;
						changeState(STATE_HELP);
						break;
					
					case 1: // 设置界面
						returnState = STATE_PLAY;
						changeState(STATE_SETTINGS);
						break;
					
					case 2: // 主菜单
						changeState(STATE_MAIN_MENU);
						cursorRow = 0;
						break;
					
					case 3: // 退出
						changeState(STATE_EXIT);
						break;
					
					default:
						break;
					}
				}
				
				if (keyPressed == BUTTON_SOFT_RIGHT) {
					changeState(STATE_PLAY);
					cursorRow = 0;
				} // 返回游戏
					
				if (keyPressed == BUTTON_UP & cursorRow > 0) {
					cursorRow = cursorRow - 1;
				} // 向上移动光标
					
				if (keyPressed == BUTTON_DOWN & cursorRow < 3) {
					cursorRow = cursorRow + 1;
				} // 向下移动光标
				break;
			
			case STATE_ENDING: // 结局
				if (keyPressed == BUTTON_FIRE) {
					changeState(STATE_MAIN_MENU);
				}
				
				stateTimer += 1; // 状态计时器递增
				if (stateTimer > 100) {
					stateTimer = 0; // 状态计时器重置为 0
					changeState(STATE_MAIN_MENU);
				}
					
				// Reaching an ending drops the checkpoint, so continuing afterwards starts a new
				// game.
				checkpointExists = false;
				graphics.setColor(0, 0, 0); // 设置背景为黑色
				graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT); // 填充矩形
				stageSprite.drawAt(-25, -30);
				coverSprite.drawAt(-25, -50);
				break;
			
			case STATE_MAIN_MENU: // 主菜单
				Sprite.playSound(Sprite.SOUND_THEME_LONG);
				clearBackground(); // 清空背景
				menuSprites[2].drawAt(-80, -110);
				// The arrows are hidden at the ends of the item range, 2 on the left and 8 on the
				// right.
				if (selectedMenu != 2) {
					menuSprites[0].drawAt(-45, -188);
				} // 左箭头
					
				if (selectedMenu != 8) {
					menuSprites[1].drawAt(-145, -188);
				} // 右箭头
					
				graphics.setColor(255, 255, 255); // 设置画笔颜色为白色
				
				switch (selectedMenu) {
				case 2:
					drawShadowText(graphics, 255, 255, 255, "开  始  游  戏", 229, 142, 25, 52, 185, 0, font);
					break;
				
				case 3:
					drawShadowText(graphics, 255, 255, 255, "继  续  游  戏", 229, 142, 25, 52, 185, 0, font);
					break;
				
				case 4:
					drawShadowText(graphics, 255, 255, 255, "帮            助", 229, 142, 25, 52, 185, 0, font);
					break;
				
				case 5:
					drawShadowText(graphics, 255, 255, 255, "设            置", 229, 142, 25, 52, 185, 0, font);
					break;
				
				case 6:
					drawShadowText(graphics, 255, 255, 255, "关            于", 229, 142, 25, 52, 185, 0, font);
					break;
				
				case 7:
					drawShadowText(graphics, 255, 255, 255, "结  局  列  表", 229, 142, 25, 52, 185, 0, font);
					break;
				
				case 8:
					drawShadowText(graphics, 255, 255, 255, "退  出  游  戏", 229, 142, 25, 52, 185, 0, font);
					break;
				
				default:
					break;
				}
				
				if (keyPressed == BUTTON_LEFT) {
					if (selectedMenu > 2) {
						selectedMenu--;
					} // 上一项
					// Both arrows are put back to the start of their animation so they replay on
					// each move, even when the selection is already at an end.
					menuSprites[0].animStep = 0;
					menuSprites[1].animStep = 0;
					menuSprites[0].stepTicks = 0;
					menuSprites[1].stepTicks = 0;
					menuSprites[0].module = 16;
					menuSprites[0].frame = 16;
					menuSprites[1].module = 15;
					menuSprites[1].frame = 15;
				}
					
				if (keyPressed == BUTTON_RIGHT) {
					if (selectedMenu < 8) {
						selectedMenu++;
					} // 下一项
					menuSprites[0].animStep = 0;
					menuSprites[1].animStep = 0;
					menuSprites[0].stepTicks = 0;
					menuSprites[1].stepTicks = 0;
					menuSprites[0].module = 16;
					menuSprites[0].frame = 16;
					menuSprites[1].module = 15;
					menuSprites[1].frame = 15;
				}
					
				// Only the fire key or the left soft key confirms; any other frame ends here.
				if (keyPressed != BUTTON_FIRE && keyPressed != BUTTON_SOFT_LEFT) {
					break;
				}
				switch (selectedMenu) {
				case 2:
					changeState(STATE_INTRO);
					break;
				
				case 3:
					changeState(STATE_CONTINUE);
					break;
				
				case 4:
					// Help, settings and about come back to the main menu through returnState.
					returnState = gameState;
					changeState(STATE_HELP);
					break;
				
				case 5:
					returnState = gameState;
					changeState(STATE_SETTINGS);
					break;
				
				case 6:
					returnState = gameState;
					changeState(STATE_ABOUT);
					break;
				
				case 7:
					changeState(STATE_ENDINGS);
					break;
				
				case 8:
					changeState(STATE_EXIT);
					break;
				
				default:
					break;
				}
				break;
			
			case STATE_ABOUT: { // 关于
				clearBackground(); // 清空背景
				pagedText = true;
				drawTextSimple(talkStrings[160], 15, 5 + this.menuOffset, graphics, 0, 255, 255, 255, false, false,
						0, 185, true, false);
				Sprite.drawFrame(160, 195, false, false, 13, 11);
				// About text has two pages, scrollPos 0 or 9.
				if (scrollPos > 0) {
					Sprite.drawFrame(75, 195, false, false, 32, 11);
				} // 向上箭头
					
				if (scrollPos < 9) {
					Sprite.drawFrame(80, 193, false, false, 11, 11);
				} // 向下箭头
					
				if (keyPressed == BUTTON_UP && scrollPos > 0) {
					scrollPos -= 9;
				} // 向上滚动
					
				if (keyPressed == BUTTON_DOWN && scrollPos < 9) {
					scrollPos += 9;
				} // 向下滚动
				
				if (keyPressed == BUTTON_SOFT_RIGHT) { // 右软返回
					textStartLine = 0;
					textEndLine = textStartLine + 1;
					scrollPos = 0;
					pagedText = false;
					changeState(returnState);
				}
				break;
			}
			
			default:
				break;
			}
			// Clearing input at the end makes each press act in one frame only; if a state throws,
			// this is skipped and the same press is seen again on the next frame.
			resetInput();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public void clearScreen(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
	}
	
	public void renderOverlay(Graphics graphics) {
	}
	
	public void onInput(int input) {
	}
	
	static void resetInput() {
		keyHeld = 0;
		keyPressed = 0;
	}
	
	/**
	 * A record is in view only when flag bit 8 is set and bit 4 is clear and its extent
	 * [spriteBounds[0], spriteBounds[2]] plus offset meets the window from x - 20 to x + 176. For
	 * example with x 100 the window is 80..276, so a record spanning 0..50 at offset 0 is out of
	 * view.
	 */
	static boolean isVisibleAt(int x, int y, int index, byte flags, int offset) {
		if ((flags & 8) == 0) {
			return false;
		}
		if ((flags & 4) != 0) {
			return false;
		}
		if (x - 20 > spriteBounds[index][2] + offset) {
			return false;
		}
		if (x + 156 + 20 < spriteBounds[index][0] + offset) {
			return false;
		}
		return true;
	}
	
	/**
	 * The first pass loads records that come into view and marks out-of-view sprites inactive, but
	 * out-of-view sprites in state 0 are marked active. The second pass refreshes drawOrder,
	 * records the index of certain sprite types and updates the sprites.
	 */
	public static void updateSprites() {
		for (int i = 0; i < spriteCount; i++) {
			if (isVisibleAt(Math.abs(camera.offsetX), 0, i, spriteData[spriteOffsets[i] + 4], sprites[i].offsetX)) {
				acquireSprite(i);
			} else {
				Sprite sprite = sprites[i];
				if (sprite.state != 0) {
					sprite.inactive = true;
				} else {
					sprite.inactive = false;
				}
			}
		}
		for (int i = 0; i < spriteCount; i++) {
			Sprite sprite = sprites[i];
			drawOrder[i] = sprites[i];
			
			// If several sprites match, the highest index wins, because each later match
			// overwrites the stored index.
			if ((sprite.state == SPRITE_TYPE_28) & (sprite.frame == 1)) {
				threatIndex = i;
			}
			if ((sprite.state == SPRITE_TYPE_28)
					& ((sprite.frame == 2) | (sprite.frame == 3) | (sprite.frame == 4))) {
				victimIndex = i;
			}
			if (sprite.state == SPRITE_TYPE_41) {
				type41Index = i;
			}
			
			// Sprites in states 12 to 17 are held still during a dialog, an unseen scene or an
			// event. Otherwise active sprites update, and those six states also update while
			// inactive.
			if (!((sprite.state == SPRITE_TYPE_17 | sprite.state == SPRITE_TYPE_13 | sprite.state == SPRITE_TYPE_12
					| sprite.state == SPRITE_TYPE_14 | sprite.state == SPRITE_TYPE_15 | sprite.state == SPRITE_TYPE_16)
					& (dialogActive | !sceneSeen[levelIndex] | eventActive))) {
				if (!sprite.inactive) {
					sprite.updateState();
				}
				else if ((sprite.state == SPRITE_TYPE_17) | (sprite.state == SPRITE_TYPE_13)
						| (sprite.state == SPRITE_TYPE_12) | (sprite.state == SPRITE_TYPE_14)
						| (sprite.state == SPRITE_TYPE_15) | (sprite.state == SPRITE_TYPE_16)) {
					sprite.updateState();
				}
			}
		}
	}
	
	/**
	 * The HUD's name box is a left cap, one 13 px piece per character and a right cap; a
	 * 4-character name puts pieces at x 2, 15, 28 and 41, the cap at 54, and clips the text to 52
	 * px.
	 */
	void drawHud(Graphics graphics) {
		hudSprite.drawAt(0, -174);
		healthBar.updateState();
		graphics.setClip(156, 162, 16, 16);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(156, 162, 16, 16);
		graphics.setColor(230, 222, 214);
		graphics.drawRect(156, 162, 15, 15);
		// 进入场景后短时间显示场景名
		if (stateTimer < 50) {
			int length = talkStrings[levelIndex + 18].length();
			Sprite.drawFrame(0, 0, false, false, 15, 19);
			for (int i = 0; i < length; i++) {
				Sprite.drawFrame(2 + i * 13, 0, false, false, 17, 19);
			}
			Sprite.drawFrame(2 + length * 13, 0, false, false, 16, 19);
			graphics.setColor(255, 255, 255);
			graphics.setClip(0, 0, length * 13, 20);
			graphics.drawString(talkStrings[levelIndex + 18], 2, 1, 0);
		}
		stateTimer++;
	}
	
	/**
	 * gameState changes first and the setup follows at once, so a call made during paint takes
	 * effect on the next paint; the rest of the current switch case still runs.
	 */
	void changeState(int newState) {
		gameState = newState;
		switch (gameState) {
		case STATE_LOGO: // 初始化Logo界面
			try {
				logoImage = Image.createImage("/logo.png");
				logImage = Image.createImage("/log.png");
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
			break;
		
		// A new game resets all progress through initObjects, which sets levelIndex to 31, and
		// loads that level here; STATE_INTRO then reaches STATE_LOAD_LEVEL, which loads it again.
		case STATE_INTRO: // 新游戏
			Sprite.closeMusic(); // 停止播放音乐
			initObjects(); // 初始化对象
			loadLevel(); // 加载关卡
			createSprites(); // 创建精灵
			resetSprites(); // 重置精灵
			checkpointExists = false;
			showingText = true; // 显示文本
			stateTimer = 0;
			break;
		
		case STATE_CONTINUE:
			Sprite.closeMusic(); // 停止播放音乐
			break;
		
		case STATE_HELP: // 重置文本行
			textStartLine = 0;
			textEndLine = textStartLine + 1;
			break;
		
		case STATE_EXIT: // 退出
			Sprite.closeMusic(); // 停止播放音乐
			break;
		
		case STATE_PLAY:
			hudSprite.setFrame(0, false);
			timer = 70;
			break;
		
		case STATE_LOAD_LEVEL: // 载入
			System.out.println("changeState loading");
			renderOverlay(graphics);
			menuSprites[0].state = 11;
			loadingSprite.frame = 14;
			loadingSprite.module = 14;
			fullScreen = false;
			stateTimer = 0;
			break;
		
		case STATE_LEVEL_LOADED:
			stateTimer = 0;
			break;
		
		case STATE_GAME_OVER:
			stateTimer = 0;
			break;
		
		case STATE_GAME_MENU: // 游戏菜单
			timer = 0;
			quitting = true;
			camera.updateScene(33);
			break;
		
		case STATE_ENDING:
			Sprite.playSound(Sprite.SOUND_THEME_PRELUDE);
			stateTimer = 0;
			break;
		
		case STATE_MAIN_MENU: // 初始化主菜单
			Sprite.playSound(Sprite.SOUND_THEME_PRELUDE);
			themePlayed = true;
			selectedMenu = 2; // 设置选中的菜单项为 2
			// The arrows get state 11 and the menu picture state 49, each starting at its first
			// frame.
			menuSprites[0].state = 11;
			menuSprites[0].module = 16;
			menuSprites[0].frame = 16;
			menuSprites[1].state = 11;
			menuSprites[1].module = 15;
			menuSprites[1].frame = 15;
			menuSprites[2].state = 49;
			menuSprites[2].module = 0;
			menuSprites[2].frame = 0;
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Order matters: loadOffsets reads the level's sprite records, loadScene fills sceneInfo and
	 * tileData, loadLevelImage needs sceneInfo[0], and setupRoom needs the scene width. All of
	 * them read levelIndex, and sceneOffsets and imageNames must already be loaded.
	 */
	public void loadLevel() {
		camera.accel = 0;
		camera.velocity = 0;
		player.setFrame(0, true);
		player.velocity = 0;
		loadOffsets();
		loadScene(levelIndex);
		loadLevelImage(levelIndex);
		setupRoom(levelIndex);
	}
	
	/**
	 * Replaces every shared sprite and resets all progress for a new game; the start level is 31.
	 */
	public void initObjects() {
		levelIndex = 31;
		stageSprite = new Sprite();
		stageSprite.setState(9);
		player = new Sprite();
		player.setState(0);
		doorSprite = new Sprite();
		doorSprite.setState(51);
		dialogSprite = new Sprite();
		dialogSprite.setState(52);
		inventory = new Sprite();
		inventory.setState(19);
		loadingSprite = new Sprite();
		loadingSprite.setState(11);
		healthBar = new Sprite();
		healthBar.setState(18);
		camera = new Sprite();
		camera.setState(50);
		promptSprite = new Sprite();
		promptSprite.setState(3);
		coverSprite = new Sprite();
		coverSprite.setState(10);
		hudSprite = new Sprite();
		hudSprite.setState(1);
		Sprite.itemCount = 0;
		Sprite.selectedItem = 0;
		for (int i = 0; i < 33; i++) {
			sceneSeen[i] = true;
		}
		for (int i = 0; i < 61; i++) {
			eventFlags[i] = false;
		}
		for (int i = 0; i < 33; i++) {
			doorOpen[i] = false;
		}
		for (int i = 0; i < 20; i++) {
			defeated[i] = false;
		}
		for (int i = 0; i < 4; i++) {
			keyFlags[i] = false;
		}
		for (int i = 0; i < 4; i++) {
			mapUnlocked[i] = false;
		}
		for (int i = 0; i < 10; i++) {
			noteUnlocked[i] = false;
		}
		for (int i = 0; i < 11; i++) {
			inventory.items[i][0] = 0;
			inventory.items[i][1] = 0;
		}
		// Levels whose flag is cleared here play their scene sequence on the first visit; every
		// other level starts as seen.
		sceneSeen[0] = false;
		sceneSeen[1] = false;
		sceneSeen[2] = false;
		sceneSeen[3] = false;
		sceneSeen[5] = false;
		sceneSeen[6] = false;
		sceneSeen[7] = false;
		sceneSeen[8] = false;
		sceneSeen[10] = false;
		sceneSeen[11] = false;
		sceneSeen[14] = false;
		sceneSeen[15] = false;
		sceneSeen[17] = false;
		sceneSeen[19] = false;
		sceneSeen[25] = false;
		sceneSeen[22] = false;
		sceneSeen[28] = false;
		sceneSeen[29] = false;
		sceneSeen[31] = false;
		sceneSeen[21] = false;
		eventActive = false;
		introPending = false;
		secondIntroPending = false;
		hasWeapon = false;
		hasAmmo = false;
		hasKey = false;
		noteFound = false;
		clueFound = false;
		codeKnown = false;
		lockdown = false;
		eventsEnabled = false;
		timerRunning = false;
		timerMinutes = 1;
		timerTens = 3;
		timerUnits = 0;
		sceneReady = true;
		phoneRinging = true;
		pendingUnlock = true;
		eventFlags[6] = true;
		eventFlags[19] = true;
		eventFlags[28] = true;
		// Level 3 is cleared in the list above and set again here, so it starts as seen.
		sceneSeen[3] = true;
		camera.sceneStep = 0;
		type41Index = 0;
		threatIndex = 0;
		victimIndex = 0;
		eventId = 0;
		lastDoor = 0;
	}
	
	/**
	 * Reads roomAndDoor.bin again on every call, then positions the camera and the player from the
	 * tables it just loaded.
	 */
	public void setupRoom(int level) {
		loadRoomAndDoor();
		placeAtDoor();
	}
	
	// 按入口编号把镜头和主角放到对应门的位置
	public void placeAtDoor() {
		// roomData group n = doorCounts[levelIndex] uses records of 1 + 3n bytes. Each record is a
		// level byte, then n entries of one scene-index byte and one big-endian short position.
		for (int i = 0; i < roomCounts[doorCounts[levelIndex]]; i++) {
			// Record i of the group starts at i * (1 + 3n); for example with n = 3 the records are
			// 10 bytes long and record 2 starts at byte 20.
			int index = i * (1 + doorCounts[levelIndex] * 3);
			if (roomData[doorCounts[levelIndex]][index] == levelIndex) {
				for (int j = 0; j < doorCounts[levelIndex]; j++) {
					// A non-matching entry moves index on by 3 bytes to the next door entry; a
					// match keeps index in place.
					if (roomData[doorCounts[levelIndex]][index + 1] == lastDoor) {
						// The camera is clamped to the scene. A door within 60 px of the start pins
						// the view at 0. A door past (scene width - half screen) pins it at the far
						// end, with the player 40 px from the right edge. Otherwise the door is
						// centred, with the player at 88.
						if (readShort(roomData[doorCounts[levelIndex]], index + 2) < 60) {
							player.offsetX = 20;
							player.setDirection(false);
							camera.offsetX = 0;
						}
						else if (readShort(roomData[doorCounts[levelIndex]], index + 2) > sceneInfo[1] * sceneInfo[3]
								- this.getWidth() / 2) {
							camera.offsetX = sceneInfo[1] * sceneInfo[3] - this.getWidth();
							player.offsetX = camera.offsetX + SCREEN_WIDTH - 40;
							player.setDirection(true);
						}
						else {
							camera.offsetX = readShort(roomData[doorCounts[levelIndex]], index + 2) - this.getWidth() / 2;
							player.offsetX = camera.offsetX + 88;
						}
					}
					else {
						index += 3;
					}
				}
			}
		}
	}
	
	public void loadLevelImage(int level) {
		try {
			// sceneInfo[0] must be 50..53 to index the four names; if the image fails to load,
			// tileSheet keeps the previous level's sheet.
			tileSheet = Image.createImage(titleImageNames[sceneInfo[0] - 50]);
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}
	
	/**
	 * The block at sceneOffsets[level] holds five big-endian shorts and then columns * rows tile
	 * bytes; the level width it stores in Sprite is the scene width in pixels.
	 */
	void loadScene(int level) {
		sceneInfo = new int[5];
		String path = "/scence.bin";
		// A path starting with '/' resolves from the root of the application's resources, so the
		// class used for the lookup does not matter.
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		try {
			stream.skipBytes(sceneOffsets[level]);
			sceneInfo[0] = stream.readShort();
			sceneInfo[1] = stream.readShort();
			sceneInfo[2] = stream.readShort();
			sceneInfo[3] = stream.readShort();
			sceneInfo[4] = stream.readShort();
			tileData = new byte[sceneInfo[3] * sceneInfo[4]];
			for (int j = 0; j < sceneInfo[3] * sceneInfo[4]; j++) {
				tileData[j] = stream.readByte();
			}
			Sprite.levelWidth = sceneInfo[1] * sceneInfo[3];
			stream.close();
			stream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The file is a short count and then that many modified-UTF-8 strings, stored from index 0;
	 * the count must not exceed the 170 slots of talkStrings.
	 */
	void loadTalkStrings() {
		String path = "/talkabout.bin";
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		try {
			short strCount = stream.readShort();
			for (int j = 0; j < strCount; j++) {
				talkStrings[j] = stream.readUTF();
			}
			stream.close();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}
	
	/**
	 * The file starts with a short count and then one short offset per level; loadScene reads the
	 * level blocks that follow.
	 */
	void loadSceneIndex() {
		String path = "/scence.bin";
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		try {
			short count = stream.readShort();
			sceneOffsets = new int[count];
			for (int j = 0; j < count; j++) {
				sceneOffsets[j] = stream.readShort();
			}
			stream.close();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}
	
	/**
	 * The file holds six groups for i = 1..6, each led by a signed record-count byte; groups 1 to
	 * 5 have records of 1 + 3i bytes, so 4 records with i = 2 take 28 bytes, and group 6 has
	 * 3-byte records that go into doorLinks.
	 */
	void loadRoomAndDoor() {
		String path = "/roomAndDoor.bin";
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		int i = 1;
		try {
			roomData = new byte[6][];
			roomCounts = new byte[7];
			do {
				roomCounts[i] = stream.readByte();
				if (i <= 5) {
					roomData[i] = new byte[(1 + i * 3) * roomCounts[i]];
					stream.readFully(roomData[i]);
				} else {
					doorLinks = new byte[3 * roomCounts[i]];
					stream.readFully(doorLinks);
				}
			} while (++i < 7);
			stream.close();
		} catch (IOException ioException) {
			ioException.printStackTrace();
			return;
		}
	}
	
	/**
	 * Big-endian signed 16-bit read; bytes 0x01 0x2C give 300 and 0xFF 0xFE give -2.
	 */
	public static int readShort(byte[] data, int index) {
		return (short) (((data[index] & 0xff) << 8) | (data[index + 1] & 0xff));
	}
	
	/**
	 * Assembles four bytes from index + 3 down to index, so the value is little-endian; adding 256
	 * undoes the sign of negative bytes, and bytes 0x10 0 0 0 give 16.
	 */
	int readInt(byte[] data, int index) {
		int value = 0;
		for (int j = 3; j >= 0; j--) {
			value = (value << 8) + data[j + index];
			if (data[j + index] < 0) {
				value += 256;
			}
		}
		return value;
	}
	
	/**
	 * Only the first sceneInfo[3] bytes are drawn, one tile per column, and columns more than 20
	 * px outside the view are skipped. Each column is clipped to its cell and the whole sheet is
	 * drawn shifted so the wanted tile lands in it: with 16 px tiles, tile 3, column 5 and camera
	 * 40 the clip starts at 40 and the sheet at -8, so sheet pixels 48..63 fill screen 40..55.
	 */
	void drawTiles(Graphics graphics) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		for (int i = 0; i < sceneInfo[3]; i++) {
			int tile = tileData[i] & 63;
			if (i * sceneInfo[1] >= camera.offsetX - 20
					&& i * sceneInfo[1] <= camera.offsetX + 20 + this.getWidth()) {
				// 最高位表示水平翻转
				if ((tileData[i] & 128) >> 7 == 0) {
					graphics.setClip(sceneInfo[1] * i - camera.offsetX, 0 + shakeOffset, sceneInfo[1],
							sceneInfo[2]);
					dg.drawImage(tileSheet, sceneInfo[1] * i - tile * sceneInfo[1] - camera.offsetX, 0
							+ shakeOffset, 0, 0);
				} else {
					graphics.setClip(sceneInfo[1] * i - camera.offsetX, 0 + shakeOffset, sceneInfo[1],
							sceneInfo[2]);
					// A mirrored sheet anchored by its right edge at cell x + (tile + 1) * width
					// places tile t exactly in the clipped cell, just as the unmirrored case does.
					dg.drawImage(tileSheet,
							sceneInfo[1] * i + (tile + 1) * sceneInfo[1] - camera.offsetX, 0 + shakeOffset,
							Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
				}
			}
		}
	}
	
	/**
	 * o.bin starts with an unsigned short count and count 4-byte big-endian end offsets, measured
	 * from the end of that header: entry 0 ends the image name section, entry 1 ends the level
	 * sprite section, and entry 2 ends the animation section.
	 */
	static void loadAnimations() {
		try {
			String path = "/o.bin";
			DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			int count = stream.readUnsignedShort();
			byte[] position = new byte[count * 4];
			stream.readFully(position, 0, count * 4);
			int headerSize = 2 + count * 4;
			int read = headerSize;
			// Once imageNames is loaded the name section is skipped by its stored size, and read
			// counts the bytes actually skipped.
			if (imageNames == null) {
				read += readBigEndianStrings(stream);
			} else {
				read += stream.skipBytes(readBigEndian(position, 0, 4));
			}
			// A size mismatch throws, the catch below prints it, and the animations are not
			// loaded.
			if (read != readBigEndian(position, 0, 4) + headerSize) {
				throw new Exception("error string size");
			}
			stream.skipBytes(readBigEndian(position, 4, 4) + headerSize - read);
			if (readBigEndian(position, 4, 4) + headerSize + loadAnimationFrames(stream) != readBigEndian(position, 8, 4)
					+ headerSize) {
				throw new Exception("error animation size");
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unsigned big-endian value of length bytes; bytes 0 0 1 2 give 258.
	 */
	static int readBigEndian(byte[] data, int index, int length) {
		int value = 0;
		for (int j = 0; j <= length - 1; j++) {
			value = (value << 8) + data[j + index];
			if (data[j + index] < 0) {
				value += 256;
			}
		}
		return value;
	}
	
	/**
	 * Each entry is a 2-byte value that is read and dropped, then the data that Sprite.loadSprite
	 * reads. The total byte count returned is what loadAnimations checks against the file's
	 * offsets, and any failure returns 0.
	 */
	static int loadAnimationFrames(DataInputStream stream) {
		try {
			int count = stream.readUnsignedShort();
			int size = 2;
			Sprite.loadFrameTables(count);
			for (int j = 0; j < count; j++) {
				stream.readUnsignedShort();
				size += 2;
				size += Sprite.loadSprite(stream, j);
			}
			System.out.println("loadAnimation over");
			return size;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Cached images are returned without loading. If loading fails the slot stays null, the index
	 * is still returned, and the next call tries again.
	 */
	static int loadImage(int index) {
		if (imageCache[index] != null) {
			return index;
		}
		String str = "/" + imageNames[index];
		try {
			imageCache[index] = Image.createImage(str);
		} catch (Exception e) {
			System.out.println("s_images:" + imageCache.length);
			System.out.println("imgID:" + index);
			System.out.println("error:" + str);
			e.printStackTrace();
		}
		return index;
	}
	
	/**
	 * The level section is an unsigned short count and count 4-byte cumulative end offsets; level
	 * n's block runs from entry n - 1 (0 for level 0) to entry n, so entries 120 and 300 make
	 * level 1 start at 120 with 180 bytes. Any exception is ignored here.
	 */
	void loadOffsets() {
		String path = "/o.bin";
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		try {
			int count = stream.readUnsignedShort();
			byte[] b = new byte[count * 4];
			stream.readFully(b, 0, count * 4);
			stream.skip(readBigEndian(b, 0, 4));
			
			int levelCount = stream.readUnsignedShort();
			byte[] levelTable = new byte[levelCount * 4];
			stream.readFully(levelTable, 0, levelCount * 4);
			int off = levelIndex != 0 ? readBigEndian(levelTable, (levelIndex - 1) * 4, 4) : 0;
			stream.skipBytes(off);
			loadSprites(stream, readBigEndian(levelTable, levelIndex * 4, 4) - off);
			
			stream.close();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * The block is a short record count and then records, each led by a short length, so a record
	 * spans 2 + length bytes. Record byte 2 is a frame table slot; slots outside 12..17 load image
	 * 49 - slot, so slot 5 loads image 44. Record byte 4 holds the visibility flags.
	 */
	public static int loadSprites(DataInputStream stream, int size) throws Exception {
		spriteData = null;
		spriteTemp = null;
		spriteOffsets = null;
		spriteData = new byte[size];
		spriteTemp = new byte[size];
		stream.readFully(spriteData, 0, size);
		spriteCount = readShort(spriteData, 0);
		spriteOffsets = new int[spriteCount];
		spriteBounds = new int[spriteCount][];
		int offset = 2;
		for (int i = 0; i < spriteCount; i++) {
			spriteOffsets[i] = offset;
			if (spriteData[spriteOffsets[i] + 2] < 12 || spriteData[spriteOffsets[i] + 2] > 17) {
				Sprite.frameTable[spriteData[spriteOffsets[i] + 2]] = loadImage(49 - spriteData[spriteOffsets[i] + 2]);
			}
			
			spriteBounds[i] = new int[6];
			spriteBounds[i][0] = readShort(spriteData, offset + 10);
			spriteBounds[i][1] = readShort(spriteData, offset + 12);
			spriteBounds[i][2] = readShort(spriteData, offset + 14);
			spriteBounds[i][3] = readShort(spriteData, offset + 16);
			spriteBounds[i][4] = readShort(spriteData, offset + 6);
			spriteBounds[i][5] = readShort(spriteData, offset + 8);
			offset += 2 + readShort(spriteData, offset);
		}
		return offset;
	}
	
	/**
	 * The size adds 2 + length() per name, which matches the bytes readUTF consumes only when
	 * every character is one byte; otherwise the section size check in loadAnimations throws.
	 */
	static int readBigEndianStrings(DataInputStream stream) {
		try {
			int count = stream.readUnsignedShort();
			stream.skipBytes(count * 4);
			int size = 2 + count * 4;
			if (imageNames == null) {
				imageNames = new String[count];
			}
			for (int j = 0; j < count; j++) {
				imageNames[j] = stream.readUTF();
				size += 2 + imageNames[j].length();
			}
			return size;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	public static void drawSprites() {
		sceneTime = System.currentTimeMillis();
		if (!Sprite.animationPaused) {
			// Sprites are sorted ascending by layer and drawn in that order, so a higher layer is
			// painted on top.
			quickSort(0, drawOrder.length - 1);
		}
		sceneTime = System.currentTimeMillis() - sceneTime;
		spriteTime = System.currentTimeMillis();
		// Sprites without flags[4] are drawn before the player and flagged ones after it, so
		// flags[4] puts a sprite in front of the player.
		for (int i = 0; i < spriteCount; i++) {
			Sprite sprite = drawOrder[i];
			if (!sprite.inactive & !sprite.flags[4]) {
				// Sprites are passed the camera and shake offsets, while the player below is
				// passed its own position and baseline.
				sprite.drawAt(0 + camera.offsetX, 0 + shakeOffset);
			}
		}
		spriteTime = System.currentTimeMillis() - spriteTime;
		cameraTime = System.currentTimeMillis();
		player.drawAt(-player.offsetX + camera.offsetX, -player.baseY);
		cameraTime = System.currentTimeMillis() - cameraTime;
		updateTime = System.currentTimeMillis();
		for (int i = 0; i < spriteCount; i++) {
			Sprite sprite = drawOrder[i];
			// A sprite in one of these three state and frame pairs is not drawn in either pass,
			// since having flags[4] also keeps it out of the first pass.
			if (!sprite.inactive & sprite.flags[4]
					&& (sprite.state != SPRITE_TYPE_17 || sprite.frame != 9)
					&& (sprite.state != SPRITE_TYPE_14 || sprite.frame != 7)
					&& (sprite.state != SPRITE_TYPE_15 || sprite.frame != 5)) {
				sprite.drawAt(0 + camera.offsetX, 0 + shakeOffset);
			}
		}
		updateTime = System.currentTimeMillis() - updateTime;
	}
	
	/**
	 * The pivot is the last element's layer; m scans right for a layer not below it and n scans
	 * left for one not above it, stopping at i. The sort is not stable, so sprites on equal layers
	 * may change order between frames.
	 */
	public static void quickSort(int i, int j) {
		if (j <= i) {
			return;
		}
		int m = i - 1;
		int n = j;
		int v = drawOrder[j].layer;
		while (true) {
			if (drawOrder[++m].layer < v) {
				continue;
			}
			while (v < drawOrder[--n].layer && n != i) {
			}
			if (m >= n) {
				Sprite t = drawOrder[m];
				drawOrder[m] = drawOrder[j];
				drawOrder[j] = t;
				quickSort(i, m - 1);
				quickSort(m + 1, j);
				return;
			}
			Sprite t = drawOrder[m];
			drawOrder[m] = drawOrder[n];
			drawOrder[n] = t;
		}
	}
	
	/**
	 * A record's data is loaded only when it is not yet mapped and the sprite is inactive; either
	 * way the sprite is marked active and returned.
	 */
	public static Sprite acquireSprite(int index) {
		Sprite sprite = sprites[index];
		if (spriteMap[index] == -1 & sprite.inactive) {
			sprite.recordIndex = index;
			spriteMap[index] = index;
			sprite.loadSpriteData(spriteData, spriteOffsets[index], index);
			sprite.chooseFrame();
		}
		sprite.inactive = false;
		return sprite;
	}
	
	/**
	 * Claims the first inactive sprite by marking it active; it returns -1 when all are active.
	 */
	public static int findFreeSprite() {
		for (int i = 0; i < spriteCount; i++) {
			Sprite sprite = sprites[i];
			if (sprite.inactive) {
				sprite.inactive = false;
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Follows focusSprite, whose posX is 8.8 fixed point (>> 8), keeping it 104 or 52 px from the
	 * left edge depending on flags[0], but moving at most 6 px per call. minScroll only rises, to
	 * scrollX - 52, so the view cannot return more than 52 px behind where it has been. Example:
	 * scrollX 100 with the focus at x 300 and flags[0] false gives target 248, which is capped at
	 * 106.
	 */
	static void updateScroll() {
		if (!scrolling) {
			int max = scrollX + 6;
			int min = scrollX - 6;
			int target;
			if (focusSprite == null) {
				target = 0;
			} else if (focusSprite.flags[0]) {
				target = (focusSprite.posX >> 8) - 104;
			} else {
				target = (focusSprite.posX >> 8) - 52;
			}
			if (target > max) {
				target = max;
			} else if (target < min) {
				target = min;
			}
			int lowest = scrollX - 52;
			if (minScroll < lowest) {
				minScroll = lowest;
			}
			if (target < minScroll) {
				target = minScroll;
			} else if (target > maxScroll) {
				target = maxScroll;
			}
			scrollX = target;
		} else {
			scrollX += 6 + scrollTicks / 20;
			scrollTicks++;
			if (scrollX > SCROLL_END) {
				Sprite.scrollState = -1;
				scrolling = false;
			}
		}
	}
	
	/**
	 * Returns null for records whose data is not loaded.
	 */
	static Sprite getSprite(int i) {
		if (spriteMap[i] >= 0) {
			return sprites[spriteMap[i]];
		}
		return null;
	}
	
	/**
	 * Resets the existing pool with the old count, then reads the count again and maps every
	 * record to -1 so each one loads fresh when it comes into view; the pool must already match
	 * the loaded level.
	 */
	static void resetSprites() {
		for (int i = 0; i < spriteCount; i++) {
			sprites[i].reset();
		}
		spriteCount = readShort(spriteData, 0);
		spriteMap = new int[spriteCount];
		for (int i = 0; i < spriteCount; i++) {
			spriteMap[i] = -1;
		}
	}
	
	/**
	 * Writes the sprite's state back into its record in spriteData and unmaps it, so the next
	 * acquireSprite reloads the saved state.
	 */
	public static void releaseSprite(Sprite sprite) {
		spriteMap[sprite.recordIndex] = -1;
		sprite.saveState(spriteData, spriteOffsets[sprite.recordIndex]);
	}
	
	/**
	 * Builds a pool of spriteCount fresh sprites; drawOrder starts empty and updateSprites fills
	 * it.
	 */
	public static void createSprites() {
		sprites = new Sprite[spriteCount];
		for (int i = 0; i < spriteCount; i++) {
			sprites[i] = new Sprite();
			sprites[i].reset();
		}
		drawOrder = new Sprite[spriteCount];
	}
	
	public static void clearFrame() {
	}
	
	/**
	 * Counts pool sprites whose flags[3] is false.
	 */
	public static int countActive() {
		int num = 0;
		for (int i = 0; i < spriteCount; i++) {
			if (!sprites[i].flags[3]) {
				num++;
			}
		}
		return num;
	}
	
	/**
	 * Reuses the first inactive pool sprite for a new object of the given type; it returns null
	 * when every sprite is active.
	 */
	public static Sprite spawnSprite(int type) {
		int free = findFreeSprite();
		if (free >= 0) {
			Sprite sprite = sprites[free];
			sprite.setState(type);
			sprite.chooseFrame();
			return sprite;
		}
		return null;
	}
	
	/**
	 * Only reorders the arguments, moving clipTop and clipBottom ahead of the two booleans.
	 */
	static boolean drawTextSimple(String text, int x, int y, Graphics g, int align, int red, int green, int blue,
			boolean bitmapFont, boolean reserved, int clipTop, int clipBottom, boolean noPanel, boolean scrollMode) {
		return drawWrappedText(text, x, y, g, align, red, green, blue, clipTop, clipBottom, bitmapFont, reserved, noPanel,
				scrollMode);
	}
	
	// 分行绘制文本: '&' 换行, '{' 后的字符高亮
	static boolean drawWrappedText(String text, int x, int y, Graphics g, int align, int red, int green, int blue,
			int clipTop, int clipBottom, boolean bitmapFont, boolean reserved, boolean noPanel, boolean scrollMode) {
		int start = 0;
		int end = 1;
		int curX = x;
		int curY = y;
		// Without noPanel the text sits on a black panel from y - 5 to the bottom with a white top
		// line, plus the advance icon when advanceRequested and the skip icon when
		// dialogSkippable.
		if (!noPanel) {
			g.setClip(0, y - 5, SCREEN_WIDTH, SCREEN_HEIGHT - y + 5);
			g.setColor(0);
			g.fillRect(0, y - 5, SCREEN_WIDTH, SCREEN_HEIGHT - y + 5);
			g.setColor(255, 255, 255);
			g.drawLine(0, y - 5, SCREEN_WIDTH, y - 5);
			if (advanceRequested) {
				Sprite.drawFrame(0, 200, false, false, 11, 11);
			}
			if (dialogSkippable) {
				Sprite.drawFrame(160, 200, false, false, 10, 11);
			}
		}
		// text must hold at least one character and split into at most 120 lines. A line ends
		// after ten visible characters, its first character plus nine counted ones with '{' not
		// counted, or just before a '&', which is dropped from the next line; "ABCDEFGHIJKLMN"
		// gets the first line "ABCDEFGHIJ".
		if (!currentText.equals(text)) {
			currentText = text;
			textLineCount = 0;
			int lineChars = 0;
			while (true) {
				if (end < text.length() && lineChars % 10 < 9 && text.charAt(end) != '&') {
					if (text.charAt(end) != '{') {
						lineChars++;
					}
					end++;
					continue;
				}
				if (text.charAt(start) == '&') {
					start++;
				}
				if (end >= text.length()) {
					textLines[textLineCount++] = text.substring(start, end - 1);
				} else {
					textLines[textLineCount++] = text.substring(start, end);
				}
				start = end;
				end++;
				lineChars = 0;
				if (end >= text.length()) {
					break;
				}
			}
		}
		int shade = 255;
		
		// Scroll mode draws every line and fades it by its on-screen y: 120..180 is full
		// brightness and each 5 px further out is darker, so a line at 112 gets shade 155 and one
		// above 100 gets 5.
		if (scrollMode) {
			for (int line = 0; line < textLineCount; line++) {
				if (!bitmapFont) {
					try {
						int column = 0;
						g.setClip(0, clipTop, SCREEN_WIDTH, clipBottom - clipTop);
						// 越靠近上下边缘颜色越暗
						if (curY + textOffsetY >= 120 && curY + textOffsetY <= 180) {
							shade = 255;
						}
						if (curY + textOffsetY < 120 || curY + textOffsetY > 180) {
							shade = 205;
						}
						if (curY + textOffsetY < 115 || curY + textOffsetY > 185) {
							shade = 155;
						}
						if (curY + textOffsetY < 110 || curY + textOffsetY > 190) {
							shade = 105;
						}
						if (curY + textOffsetY < 105 || curY + textOffsetY > 195) {
							shade = 55;
						}
						if (curY + textOffsetY < 100 || curY + textOffsetY > 200) {
							shade = 5;
						}
						g.setColor(shade, shade, shade);
						// Characters are drawn one by one 15 px apart; a '{' is skipped and the
						// colour turns yellow from the next character to the end of the line,
						// since the shade is set only once per line here.
						for (int c = 0; c < textLines[line].length(); c++) {
							g.setFont(font);
							if (textLines[line].charAt(c) != '{') {
								if (c > 0 && textLines[line].charAt(c - 1) == '{') {
									g.setColor(255, 255, 0);
								}
								g.drawString(textLines[line].charAt(c) + "", curX + column * 15, curY + textOffsetY, Graphics.TOP | Graphics.LEFT);
								column++;
							}
						}
					} catch (Exception e) {
						logError("display string", e);
					}
				} else {
					char[] chars = textLines[line].toCharArray();
					if (align == 2) {
						curX = (156 - charWidth * chars.length) / 2;
					} else if (align == 1) {
						curX = x - chars.length * charWidth;
					}
					for (int c = 0; c < chars.length; c++) {
						drawChar(chars[c], curX, curY, g);
						curX += charWidth;
					}
				}
				curX = x;
				curY = curY + lineHeight;
			}
			// The intro rises one pixel per frame and counts a line every 20 px; it ends when
			// scrollLines exceeds textLineCount + 5 and 30 more frames pass. Ten lines need 14
			// counts, about 280 frames, plus those 30.
			if (showingText) {
				if (scrollLines > textLineCount + 5) {
					stateTimer += 1;
					if (stateTimer > 30) {
						showingText = false;
						scrollLines = 2;
						stateTimer = 0;
					}
				} else {
					textOffsetY--;
					if (textOffsetY % 20 == 0) {
						scrollLines += 1;
					}
				}
			}
		} else {
			// The item viewer draws on the whole screen and shows either hintIndex lines (page 0)
			// or all lines; the paging below then narrows that range.
			if (viewingItem) {
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				if (showingHints) {
					textEndLine = hintIndex;
				} else {
					textEndLine = textLineCount;
				}
			} else {
				g.setClip(0, clipTop, SCREEN_WIDTH, clipBottom - clipTop);
			}
			
			if (pagedText && !showingHints) {
				textStartLine = scrollPos;
				if (textLineCount > visibleLines) {
					if (scrollPos + visibleLines > textLineCount) {
						textEndLine = textLineCount;
					} else {
						textEndLine = scrollPos + visibleLines;
					}
				} else {
					textEndLine = scrollPos + textLineCount;
				}
			}
			if (showingHints) {
				textStartLine = scrollPos;
				if (hintIndex > 9) {
					textEndLine = scrollPos + visibleLines;
				}
			}
			for (int line = textStartLine; line < textEndLine; line++) {
				if (!bitmapFont) {
					try {
						int column = 0;
						// 最后一行逐字显示
						if (line == textEndLine - 1 && (dialogActive || !viewingItem)) {
							for (int c = 0; c < textScroll; c++) {
								g.setColor(red, green, blue);
								g.setFont(font);
								if (textLines[line].charAt(c) != '{') {
									// Non-paged text gets a dark green outline from four 1 px
									// offset copies and is then drawn white, so the colour
									// arguments only apply to paged text; a character after '{' is
									// yellow.
									if (!pagedText) {
										g.setColor(0x205000);
										int px = curX + column * 15;
										int py = curY + textOffsetY;
										g.drawString(textLines[line].charAt(c) + "", px - 1, py, Graphics.TOP | Graphics.LEFT);
										g.drawString(textLines[line].charAt(c) + "", px + 1, py, Graphics.TOP | Graphics.LEFT);
										g.drawString(textLines[line].charAt(c) + "", px, py - 1, Graphics.TOP | Graphics.LEFT);
										g.drawString(textLines[line].charAt(c) + "", px, py + 1, Graphics.TOP | Graphics.LEFT);
										g.setColor(0xFFFFFF);
									}
									if (c > 0 && textLines[line].charAt(c - 1) == '{') {
										g.setColor(255, 255, 0);
									}
									g.drawString(textLines[line].charAt(c) + "", curX + column * 15, curY + textOffsetY, Graphics.TOP | Graphics.LEFT);
									column++;
								}
							}
							if (textWaiting) {
								textScroll = textLines[line].length();
								// textWaiting completes the current line at once and reveals at most one
								// extra line.
								if (textEndLine < textLineCount && textEndLine < textStartLine + 1) {
									textEndLine++;
								}
							}
							
							if (textScroll < textLines[line].length()) {
								textScroll++;
							} else if (textEndLine < textLineCount && textEndLine < textStartLine + 2) {
								textEndLine++;
								textScroll = 0;
							} else {
								advanceRequested = true;
							}
						} else {
							for (int c = 0; c < textLines[line].length(); c++) {
								g.setColor(red, green, blue);
								g.setFont(font);
								if (textLines[line].charAt(c) != '{') {
									if (!pagedText) {
										g.setColor(0x205000);
										int px = curX + column * 15;
										int py = curY + textOffsetY;
										g.drawString(textLines[line].charAt(c) + "", px - 1, py, Graphics.TOP | Graphics.LEFT);
										g.drawString(textLines[line].charAt(c) + "", px + 1, py, Graphics.TOP | Graphics.LEFT);
										g.drawString(textLines[line].charAt(c) + "", px, py - 1, Graphics.TOP | Graphics.LEFT);
										g.drawString(textLines[line].charAt(c) + "", px, py + 1, Graphics.TOP | Graphics.LEFT);
										g.setColor(0xFFFFFF);
									}
									if (c > 0 && textLines[line].charAt(c - 1) == '{') {
										g.setColor(255, 255, 0);
									}
									g.drawString(textLines[line].charAt(c) + "", curX + column * 15, curY + textOffsetY, Graphics.TOP | Graphics.LEFT);
									column++;
								}
							}
						}
					} catch (Exception e) {
						logError("display string", e);
					}
				} else {
					// Bitmap text steps by charWidth; align 2 centres in 156 px, so 8 characters
					// start at (156 - 48) / 2 = 54, and align 1 ends the text at x.
					char[] chars = textLines[line].toCharArray();
					if (align == 2) {
						curX = (156 - charWidth * chars.length) / 2;
					} else if (align == 1) {
						curX = x - chars.length * charWidth;
					}
					for (int c = 0; c < chars.length; c++) {
						drawChar(chars[c], curX, curY, g);
						curX += charWidth;
					}
				}
				
				curX = x;
				curY = curY + lineHeight;
			}
		}
		// True when the y after the last line lies above clipTop; textOffsetY is not part of this
		// y.
		return curY < clipTop;
	}
	
	static void drawChar(char c, int x, int y, Graphics g) {
		g.setClip(x, y, 5, 7);
	}
	
	/**
	 * Draws the text four times 1 px off in the shadow colour and then once on top; it resets the
	 * clip to the whole screen and leaves the font and the main colour set.
	 */
	public static void drawShadowText(Graphics g, int red, int green, int blue, String text, int shadowRed, int shadowGreen, int shadowBlue, int x, int y,
			int anchor, Font f) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setFont(f);
		g.setColor(shadowRed, shadowGreen, shadowBlue);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(red, green, blue);
		g.drawString(text, x, y, anchor);
	}
	
	void clearBackground() {
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}
	
	/**
	 * The notice blinks, showing when stateTimer % 6 is 3..5, and hides once stateTimer passes 20;
	 * drawHud advances the same counter in the same frame.
	 */
	void drawSavingNotice() {
		if (savingVisible) {
			stateTimer += 1;
			if (stateTimer % 6 > 2) {
				graphics.setColor(255, 255, 255);
				graphics.setClip(68, 104, 100, 20);
				graphics.drawString("存储中...", 68, 104, 0);
			}
			if (stateTimer > 20) {
				savingVisible = false;
			}
		}
	}
	
	void drawTimer() {
		// A digit steps down once every 41 calls. When the seconds wrap from 0 to 9 the tens drop,
		// and when the tens wrap to 5 the minutes drop, so 1:00 becomes 0:59 and 1:30 becomes
		// 1:29.
		if (timerTicks > 40) {
			timerTicks = 0;
			timerUnits--;
			if (timerUnits < 0) {
				timerUnits = 9;
			}
			if (timerUnits == 9) {
				timerTens--;
				if (timerTens < 0) {
					timerTens = 5;
				}
				if (timerTens == 5 && timerUnits == 9) {
					timerMinutes--;
				}
			}
		}
		timerTicks++;
		
		// At 0:00 it only raises pendingGameOver, and the next paint switches state; below 30
		// seconds the digits turn red.
		if (timerMinutes == 0 && timerTens == 0 && timerUnits == 0) {
			pendingGameOver = true;
		}
		if (timerMinutes == 0 && timerTens < 3) {
			graphics.setColor(255, 0, 0);
		}
		graphics.setClip(140, 0, 40, 20);
		graphics.drawString("" + timerMinutes, 148, 0, 0);
		graphics.drawString(":", 156, 0, 0);
		graphics.drawString("" + timerTens, 161, 0, 0);
		graphics.drawString("" + timerUnits, 168, 0, 0);
	}
	
	static void logError(String msg, Exception e) {
		System.out.println(msg);
		System.out.println(e);
		System.out.println(e.getMessage());
		e.printStackTrace();
	}
	
	/**
	 * Positions are relative to the map picture, which drawSwitchIndicator offsets by (20, 50),
	 * the same place the map frame is drawn.
	 */
	void drawIcons(int map) {
		switch (map) {
		case 0:
			drawSwitchIndicator(doorStates[1], true, 83, 51);
			drawSwitchIndicator(doorStates[2], false, 58, 53);
			drawSwitchIndicator(doorStates[3], false, 47, 38);
			break;
		
		case 1:
			drawSwitchIndicator(doorStates[0], true, 54, 96);
			drawSwitchIndicator(doorStates[5], false, 36, 84);
			drawSwitchIndicator(doorStates[6], false, 87, 83);
			drawSwitchIndicator(doorStates[8], false, 36, 65);
			drawSwitchIndicator(doorStates[9], false, 87, 65);
			drawSwitchIndicator(doorStates[4], true, 63, 80);
			drawSwitchIndicator(doorStates[7], true, 62, 61);
			drawSwitchIndicator(doorStates[10], false, 101, 48);
			drawSwitchIndicator(doorStates[11], false, 95, 31);
			drawSwitchIndicator(doorStates[14], true, 104, 25);
			drawSwitchIndicator(doorStates[12], true, 75, 28);
			drawSwitchIndicator(doorStates[13], false, 23, 35);
			drawSwitchIndicator(doorStates[15], true, 28, 27);
			break;
		
		case 2:
			drawSwitchIndicator(doorStates[22], true, 16, 39);
			drawSwitchIndicator(doorStates[21], true, 16, 63);
			drawSwitchIndicator(doorStates[20], false, 29, 72);
			drawSwitchIndicator(doorStates[19], true, 40, 32);
			drawSwitchIndicator(doorStates[18], false, 74, 47);
			drawSwitchIndicator(doorStates[31], true, 82, 32);
			drawSwitchIndicator(doorStates[17], false, 97, 21);
			drawSwitchIndicator(doorStates[16], true, 101, 48);
			break;
		
		case 3:
			drawSwitchIndicator(doorStates[24], false, 79, 18);
			drawSwitchIndicator(doorStates[23], true, 92, 83);
			drawSwitchIndicator(doorStates[25], false, 79, 52);
			drawSwitchIndicator(doorStates[26], true, 59, 83);
			drawSwitchIndicator(doorStates[27], false, 46, 69);
			drawSwitchIndicator(doorStates[28], false, 46, 41);
			break;
		
		default:
			break;
		}
	}
	
	void drawSwitchIndicator(int state, boolean horizontal, int x, int y) {
		switch (state) {
		case 0:
			graphics.setColor(130, 130, 130);
			break;
		
		case 1:
			graphics.setColor(255, 0, 0);
			break;
		
		case 2:
			graphics.setColor(0, 255, 0);
			break;
		
		default:
			break;
		}
		// A horizontal marker is a 9 by 3 bar and a vertical one is 3 by 9.
		if (horizontal) {
			graphics.fillRect(x + 20, y + 50, 9, 3);
		} else {
			graphics.fillRect(x + 20, y + 50, 3, 9);
		}
	}
	
	/**
	 * The platform calls this when the canvas is hidden; play is set straight to the in-game menu
	 * without changeState, so that state's setup is skipped, and sound stays off until it is
	 * turned back on.
	 */
	public void hideNotify() {
		if (gameState == STATE_PLAY) {
			gameState = STATE_GAME_MENU;
		}
		Sprite.closeMusic();
		soundOn = false;
	}
}
