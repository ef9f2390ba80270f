/*
 * Runs a whole MIDP game on one full-screen canvas as an integer state machine. run() works on its
 * own thread and does loading and gameplay once per 50 ms frame. paint(), mostly reached
 * synchronously through serviceRepaints, draws each state and moves most menu, story and
 * transition states on. Loading states raise loadProgress between flushScreen calls, and paint
 * draws the bar and switches to nextState at 100. Transitions pass through state 20 (bars close)
 * and 21 (bars open) before taking nextState, and all data is static and shared: sprites in
 * spriteList, the open pack in resourceOffsets and resourceData, and a high score kept in a record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

// run() does the loading and game logic, paint() draws and drives the menus and transitions
public final class GameScreen extends Canvas implements Runnable {

    /**
     * Ids handed back by the PngSpriteCache, TextRenderer and SoundPlayer loaders; the loading
     * states in run() fill them and the paint states pass them back to draw, play or release
     * calls.
     */
    private static int levelSheetId;//关卡像素图
    private static int levelFramesId;//关卡帧分组
    private static int menuFontSheetId;
    private static int menuFontId;
    private static int digitFontSheetId;
    private static int digitFontId;
    private static int bigFontSheetId;
    private static int bigFontId;
    private static int introSheetId;
    private static int introFramesId;
    private static int menuMapId;//主菜单像素图
    private static int menuSceneId;//主菜单帧分组
    private static int menuDrawId;
    private static int panelFramesId;
    private static int hudSheetId;
    private static int ballSpriteId;
    private static int gameOverSheetId;
    private static int panelSpriteId;
    private static int pulseSoundId;
    private static int gameOverSoundId;
    private static int ballLostSoundId;
    private static int tickSoundId;
    private static int completeSoundId;
    private static int cheerSoundId;
    private static int storyMusicId;
    //----------------------------------------------------------------------------------------->>

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Canvas variables
    private static MainMIDlet midlet;
    /**
     * Screen size and centre are read in the constructor and again in sizeChanged; most layout
     * divides these, e.g. centerX is 120 on a 240-pixel-wide screen.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;//屏幕中心横坐标
    private static int centerY;//屏幕中心纵坐标
    /**
     * frameMillis is computed once from frameRate, 1000 / 20 = 50 ms, the minimum gap the run loop
     * keeps between frame starts; assigning frameRate later would not change it.
     */
    private static int frameRate = 20;
    private static int frameMillis = 1000 / frameRate;
    /**
     * Start of the current run() frame, refreshed only while not paused; frameNow copies it at the
     * top of each pass.
     */
    private static long lastFrameTime;
    private static long frameNow;//当前帧开始的时间
    private static long lastSaveTime;
    /**
     * state selects the branch in both run() and paint(), and both write it; nextState is where a
     * loading screen (once loadProgress reaches 100) or a bar transition (states 20 and 21) goes
     * when it finishes.
     */
    public static int state = 0;
    public static int nextState = 0;
    private static Graphics graphics;

    /**
     * Latest key, stored by keyPressed and cleared by keyReleased, hideNotify, showNotify and by
     * every handler that consumes it; zero means no key pending.
     */
    public static int gameAction = 0;
    public static int lastKeyCode = 0;
    /**
     * Counted up once per run frame; drawGauge takes it modulo 12 to cycle the flashing shade.
     */
    private static int frameCounter = 0;

    /**
     * Set by hideNotify and cleared by showNotify; while it is true the run loop stays in its
     * yield loop and lastFrameTime is not refreshed.
     */
    private static boolean paused = false;
    /**
     * Cleared only by paint's state 16; the run loop then ends, saves the score, releases sound
     * and calls midlet.release().
     */
    private static boolean running = true;
    private static Thread gameThread;

    /**
     * Seeded with the clock in the constructor and used only for the weighted target slot pick in
     * state 34.
     */
    private static final Random random = new Random();//伪随机数发生器
    /**
     * Reused by every formatNumber call; each call returns a new String built from it.
     */
    private static StringBuffer digitBuffer = new StringBuffer();

    /**
     * Scratch values shared by many states in both run() and paint(); each state sets what it
     * reads, and the meaning changes per state, e.g. xPos is a pixel position on the splash, the
     * tally counter in state 11 and a text slide offset in state 13.
     */
    private static int subState;
    private static int subCounter;
    private static int loopIndex;
    private static int spanValue;
    private static int displayStep;
    private static int xPos;
    private static int yPos;
    private static int widthValue;
    private static int heightValue;
    private static int offsetValue;
    /**
     * Loaded at the end of state 1 and set to null when the splash ends after 4.5 s.
     */
    private static Image splashImage;

    // Game constants
    public static int leftKeyCode = -6;
    /**
     * Raw key codes compared with lastKeyCode: either one opens the pause menu in state 34, state
     * 9 uses them to move the choice, and rightKeyCode alone skips the intro in state 15.
     */
    public static int rightKeyCode = -7;

    // per level: {animation, frame delay ...} of each sprite placed on the level screen
    public static byte[][][] pathTable = {
            {
                    {1, 2},
                    {2, 3, 5, 3, 3, 3},
                    {4, 4, 6, 4},
                    {7, 3}},

            {
                    {1, 2},
                    {2, 3, 5, 3, 3, 3},
                    {4, 2, 6, 2},
                    {7, 1},
                    {8, 0}},

            {
                    {1, 1},
                    {2, 2, 4, 2, 3, 2},
                    {5, 3, 6, 3},
                    {7, 1},
                    {8, 1}},

            {
                    {1, 1},
                    {2, 3, 5, 3, 4, 3},
                    {3, 2, 6, 2}},

            {
                    {1, 2},
                    {3, 3, 5, 3, 4, 3},
                    {6, 2, 7, 2},
                    {2, 1},
                    {8, 1},
                    {9, 1}}};

    /**
     * Default high score kept until loadScore reads a stored one; raised from score at level end,
     * on the continue panel and after the results tally.
     */
    private static int highScore = 1000;//最高分，初始分数

    /**
     * Text row pitches read in state 29 from the menu scene's first bounds box; scrollY is set to
     * the font row height minus one of them before dialogs and the intro text.
     */
    private static byte menuRowPitch;
    private static byte dialogRowPitch;

    /**
     * Position in levelOrder; the tuning tables and pathTable are indexed by
     * levelOrder[levelIndex], not by levelIndex itself.
     */
    private static byte levelIndex;//关卡序号索引
    /**
     * Balls left in the current level, 3 at the start of a run and after a continue; state 43 ends
     * the round when it reaches 0.
     */
    private static byte ballCount;
    /**
     * Continues left, set to 1 per run and spent by choosing 0 on the continue panel.
     */
    private static byte livesLeft;
    private static short score;//当前分数
    /**
     * Level progress from 0 to 100: hits add gaugeGain, misses take gaugeLoss and it decays by
     * gaugeStep; reaching 100 completes the level and 0 loses a ball.
     */
    private static int gauge;
    private static int gaugeStep = 1;

    /**
     * Tuning per level value, indexed by levelOrder[levelIndex]: decay interval in ms, starting
     * gauge, gain per hit and loss per miss.
     */
    private static int[] gaugeDecayMs = {300, 280, 270, 240, 235};
    private static int[] gaugeStart = {15, 20, 20, 20, 24};
    private static int[] gaugeGain = {10, 10, 10, 10, 10};
    private static int[] gaugeLoss = {10, 11, 12, 13, 14};
    /**
     * Gap in ms before the next target appears; misses and timeouts shorten it, never below
     * minSpawnDelay.
     */
    private static int spawnDelay;
    /**
     * Time in ms the player has to answer a target before it times out; misses shorten it, never
     * below minResponseTime.
     */
    private static int responseTime;
    private static int minSpawnDelay = 550;
    private static int minResponseTime = 480;
    /**
     * Starting values and per-event steps for spawnDelay and responseTime per level value; both
     * hit-step tables and the timeout step for responseTime are all zero.
     */
    private static int[] spawnDelayStart = {800, 750, 700, 680, 680};
    private static int[] responseTimeStart = {800, 750, 650, 600, 550};
    private static int[] spawnDelayHitStep = {0, 0, 0, 0, 0};
    private static int[] responseTimeHitStep = {0, 0, 0, 0, 0};
    private static int[] spawnDelayMissStep = {10, 11, 12, 14, 16};
    private static int[] spawnDelayTimeoutStep = {10, 11, 12, 14, 16};
    private static int[] responseTimeMissStep = {10, 11, 12, 14, 16};
    private static int[] responseTimeTimeoutStep = {0, 0, 0, 0, 0};
    /**
     * Points for a correct slot 0 to 2 key, for the bonus slot 3 key, and the deductions for a
     * timeout and for a wrong key.
     */
    private static int hitScore = 10;
    private static int bonusHitScore = 50;
    private static int timeoutPenalty = 10;
    private static int missPenalty = 10;
    /**
     * Time of the last hint; the next hint waits 15 s from here once hintCount is above zero.
     */
    private static long idleStartTime;
    /**
     * (100 - gauge) / 20, recomputed each gameplay frame and passed to setBallSpeed.
     */
    private static int gaugeLevel;
    /**
     * Set by a hit; keeps the target and its flash strokes on screen for one more painted frame,
     * after which run clears the target.
     */
    private static boolean flashPending;
    private static long gaugeDecayTime;
    private static int levelScore;
    /**
     * True during the bonus animation after a slot 3 hit; spawning and gauge decay stop until
     * sprite 1's animation finishes.
     */
    private static boolean ballLocked;
    /**
     * hintShown forces the next spawn into slot 3; hintCount picks whether the 15 s wait runs from
     * level start (0) or from the last hint.
     */
    private static boolean hintShown;
    private static int hintCount;
    private static boolean levelComplete;//关卡是否完成
    /**
     * When true, slot 3 is left out of the weighted pick.
     */
    private static boolean lastSlotDisabled;
    /**
     * Start of the running spawn or response timer, reset on every spawn, cleared target, miss,
     * timeout and level start.
     */
    private static long lastSpawnTime;
    /**
     * True while a target is on screen waiting for a key.
     */
    private static boolean spawnPending;
    /**
     * Index into slotWeights and slotKeyCodes for the current target; 3 is the bonus slot.
     */
    private static int chosenSlot;
    private static int slotWeightSum;
    /**
     * Bonus hits so far in this level; any non-zero value stops further hints, and level
     * completion sets it back to 0.
     */
    private static int lockCount;
    /**
     * True when play resumes after a lost ball, so states 39 and 40 keep the existing level
     * sprites instead of rebuilding them.
     */
    private static boolean ballsAnimating;
    /**
     * Play time of a finished level: completion time minus levelStartTime minus pausedTime, all in
     * ms.
     */
    private static long elapsedTime;
    private static long pausedTime;
    private static long levelStartTime;

    /**
     * Results values computed in state 10 and counted up by paint's state 11.
     */
    private static int timeBonus;
    private static int hitPercent;
    private static int perfectBonus;
    private static int comboCount;//连击数
    private static int bestCombo;//最佳连击数
    /**
     * Their ratio gives the hit percentage; shotCount counts every spawned target, answered or
     * not.
     */
    private static int hitCount;
    private static int shotCount;

    /**
     * Order in which level values are played; each value also picks the /l file (value + 1) and
     * the tuning columns.
     */
    private static int[] levelOrder = {0, 1, 2, 3, 4};

    /**
     * Relative odds of each target slot in the weighted pick; with 100, 100, 100 and 30 the bonus
     * slot 3 takes 29 of the 329 possible rolls, roughly 9 % of spawns.
     */
    public static byte[] slotWeights = {100, 100, 100, 30};
    public static int[] slotKeyCodes = {KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM5};//按键 1 2 3 5
    /**
     * Per-band bar heights for transition states 20 and 21, allocated when a transition starts and
     * dropped when it ends.
     */
    private static byte[] barHeights;
    private static int barDelayMs = 100;
    /**
     * Never assigned, so the transition bars are drawn in colour 0, black.
     */
    private static int barColor;

    /**
     * Optional full image drawn under the opening bars of state 21 at introX, introY.
     */
    private static Image introImage;
    private static short introX;
    private static short introY;

    /**
     * Sprite list drawn under the opening bars, or the single ball sprite in states 42 and 43.
     */
    private static Sprite[] activeSprites;

    /**
     * Set by the sound choice and by the help screen so that state 29 reveals the main menu
     * through transition 21.
     */
    private static boolean introPending;
    /**
     * Start time of the current timed step: splash, countdown, transition bars, message holds and
     * the pause span.
     */
    private static long stageStartTime;
    /**
     * True once all five result rows have finished counting up.
     */
    private static boolean stageDone;
    /**
     * flickerToggle marks the frame on which a result row finished; flickerPause carries that to
     * the next paint, which then sleeps a second.
     */
    private static boolean flickerToggle;
    private static boolean flickerPause;
    /**
     * Main menu anchor, taken from the menu scene's first bounds box in state 4.
     */
    private static int menuX;
    private static int menuY;
    /**
     * Choice on the continue panel: 0 continues the level, 1 leaves to the main menu.
     */
    private static int gameOverChoice;
    /**
     * Picture and text counters shared by the intro (state 15) and the ending (state 13).
     */
    private static short stageSlot;
    private static short stageTextIndex;
    // per menu: {string block, title index (-1 = none), item count, items...}
    // an item with 0x10000 set is followed by its option id,
    // an item with 0x20000 set is followed by the option count, the option strings and the option id
    public static int[][] sceneTable = {
            {8, -1, 4, 0, 18, 65555, 22, 65556, 23},
            {0, -1, 5, 65536, 26, 65537, 25, 65538, 27, 65539, 24, 65540, 16},
            {0, -1, 5, 9, 8, 10, 8, 11},
            {8, 14, 3, 65551, 34, 131088, 2, 21, 22, 0, 65553, 28},
            {0, 2, 2, 131077, 2, 14, 15, 2, 65549, -1}};
    /**
     * Main menu cursor saved when a submenu opens and restored by state 29; reset to 0 when a game
     * starts.
     */
    private static byte cursorState;

    // Sprite variables
    public static boolean initialized;
    /**
     * Capacity of spriteList; addSprite returns -1 beyond it.
     */
    private static int maxSprites = 15;
    private static Sprite[] spriteList = new Sprite[maxSprites];//精灵数组
    private static int spriteCount = 0;

    // Text data for menus
    public static byte loadProgress;
    /**
     * Parallel menu arrays filled by loadTextTable or state 10 and handed to
     * TextRenderer.layoutMenu.
     */
    private static String titleText;
    private static String[] menuTexts;
    private static byte[] menuTextFlags;
    private static String[][] menuSubTexts;
    private static byte[] menuOptionFlags;
    private static byte[] menuOptionIds;

    // Resource file management
    public static String resourcePath;
    /**
     * Currently open pack from loadResourceFile: entry count including the end offset, the offsets
     * and the per-entry data, null where not loaded.
     */
    public static int resourceCount;
    public static int[] resourceOffsets;
    public static byte[][] resourceData;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    public GameScreen(MainMIDlet midlet) {
        // Full-screen mode is set before the size is read so the whole display is used; the random
        // generator is seeded from the clock and the game thread starts in state 0.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        GameScreen.midlet = midlet;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        state = 0;
        random.setSeed(System.currentTimeMillis());
        gameThread = new Thread(this);
        gameThread.start();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Run method
    public final void run() {
        // Each pass is one frame: take the frame time, run the logic or loading step for the
        // current state, paint synchronously, then wait until frameMillis has passed. Loading
        // states do all their work in one pass and end with loadProgress = 100, so paint switches
        // to nextState during their last flushScreen.
        while (running) {
            if (!paused) {
                // While paused the wait loop below keeps spinning, so after showNotify the next
                // frame starts at once and takes a new time here.
                lastFrameTime = System.currentTimeMillis();
            }

            frameNow = lastFrameTime;
            frameCounter++;

            switch (state) {
                // Allocates the cache, text and sound tables and reads the stored high score once;
                // paint's state 0 sees initialized and moves to state 1 with the splash as
                // nextState.
                case 0://第一次加载
                    if (!initialized) {
                        PngSpriteCache.allocateSprites(7);
                        PngSpriteCache.allocateFrames(7);
                        TextRenderer.loadStrings(3);
                        SoundPlayer.initSounds(6);
                        // If the record store holds no record yet, highScore keeps its default of
                        // 1000.
                        loadScore();
                        initialized = true;
                    }
                    break;

                case 1://第二次加载
                    // Each loadProgress step followed by flushScreen repaints the progress bar at
                    // once, because serviceRepaints waits for paint to finish.
                    loadProgress = 40;
                    flushScreen();
                    // Read fully (flag false): entry 0 becomes string block 8, entries 1 and 2 the
                    // menu font sheet and its glyph bank.
                    loadResourceFile("/c", false);
                    //字符
                    TextRenderer.loadBlock(8, getEntryBytes(0));
                    //图像
                    menuFontSheetId = PngSpriteCache.loadPngSprite(new ByteArrayInputStream(getEntryBytes(1)), false);
                    loadProgress = 60;
                    flushScreen();
                    menuFontId = TextRenderer.loadBank(menuFontSheetId, new ByteArrayInputStream(getEntryBytes(2)), -1, -1);
                    // The font is decoded by now, so the raw pack data is dropped before the
                    // splash image is loaded.
                    unloadResourceFile();
                    loadProgress = 99;
                    flushScreen();
                    splashImage = PngSpriteCache.loadImage("lb.png");
                    // Menu text colours for text, highlight, shadow, dim and back; the pause
                    // branch of state 34, state 10 and state 27 set the same values before their
                    // layouts.
                    TextRenderer.bankIndex = menuFontId;
                    TextRenderer.scrollY = 0;
                    TextRenderer.colorText = 0x663300;
                    TextRenderer.colorHighlight = 0xaa7744;
                    TextRenderer.colorShadow = 0x442200;
                    TextRenderer.colorDim = 0x663300;
                    TextRenderer.colorBack = 0x885522;
                    // Table 0 is the first menu: string block 8, no title, four rows, the last two
                    // carrying option ids 22 and 23, the paint states that turn sound on or off
                    // and then load the main menu.
                    loadTextTable(0);
                    TextRenderer.layoutMenu(0, centerX, centerY, screenWidth + 20, 0, true, 4,
                            menuTexts, menuSubTexts, menuTextFlags, menuOptionFlags, menuOptionIds,
                            16, null, titleText, true, true, false, menuFontId, menuFontId, 1);
                    // Unlike the results screen of state 10, which keeps menuTexts to rewrite its
                    // rows, this menu's arrays are dropped right after layout.
                    clearTextCache();
                    loadProgress = 100;
                    flushScreen();
                    // Every paint in state 1 overwrites this again, so the splash timer in state 2
                    // counts from the last progress repaint.
                    stageStartTime = System.currentTimeMillis();
                    break;

                // Builds the main menu: the scene sheet and frame set, string block 0 and the
                // pulse sound from /m, then the panel sheet and frame set from /c; each
                // loadResourceFile first unloads the previous pack.
                case 4://菜单素材加载
                    loadProgress = 10;
                    flushScreen();
                    loadResourceFile("/m", false);
                    loadProgress = 50;
                    flushScreen();
                    menuMapId = PngSpriteCache.loadPngSprite(new ByteArrayInputStream(getEntryBytes(0)), false);
                    // Each raw entry is released as soon as its decoded form exists.
                    releaseEntry(0);
                    loadProgress = 60;
                    flushScreen();
                    menuSceneId = PngSpriteCache.loadFrameSet(menuMapId, true, false, new ByteArrayInputStream(getEntryBytes(1)));
                    releaseEntry(1);
                    // Only the frame set is kept; menuSceneId frames are what paint's state 5
                    // draws as the menu background.
                    PngSpriteCache.releaseSprite(menuMapId);
                    //文字表加载
                    loadProgress = 70;
                    flushScreen();
                    TextRenderer.loadBlock(0, getEntryBytes(2));
                    loadProgress = 80;
                    flushScreen();
                    pulseSoundId = SoundPlayer.loadSound(new ByteArrayInputStream(getEntryBytes(3)), (byte) 2, 20, 1, false);
                    unloadResourceFile();
                    // Reopening /c reads it fully again; entry 3 becomes menuDrawId, which stays
                    // loaded until the leave, quit or ending paths release it.
                    loadResourceFile("/c", false);
                    //像素图加载
                    menuDrawId = PngSpriteCache.loadPngSprite(new ByteArrayInputStream(getEntryBytes(3)), false);
                    releaseEntry(3);
                    //帧分组加载
                    loadProgress = 90;
                    flushScreen();
                    // panelFramesId is rebuilt from menuDrawId with a different /c entry for each
                    // screen: entry 5 here, entry 4 in state 6 and entry 6 in state 14.
                    panelFramesId = PngSpriteCache.loadFrameSet(menuDrawId, true, false, new ByteArrayInputStream(getEntryBytes(5)));
                    TextRenderer.setBank(panelFramesId);
                    loadProgress = 99;
                    flushScreen();
                    unloadResourceFile();
                    //精灵初始化
                    addSprite(spriteList, new Sprite(1, menuSceneId, 0, 0, 0, 0));
                    spriteCount++;
                    // Bounds are masked with 0xff so they read as 0 to 255.
                    menuX = PngSpriteCache.spriteBounds[menuSceneId][0][0] & 0xff;
                    menuY = PngSpriteCache.spriteBounds[menuSceneId][0][1] & 0xff;
                    // Writes the high score back each time the main menu is loaded.
                    saveScore();
                    loadProgress = 100;
                    flushScreen();
                    System.out.println("MENU PREPARED");
                    break;

                // Loads what all levels share from /cl: the HUD sheet with the ball frame set, the
                // big and digit fonts, the continue panel and five sounds, then the game panel
                // frames from /c; resetRoundState starts a fresh run at level 0.
                case 6://游戏素材加载
                    loadResourceFile("/cl", false);
                    loadProgress = 10;
                    flushScreen();
                    hudSheetId = PngSpriteCache.loadPngSprite(new ByteArrayInputStream(getEntryBytes(0)), false);
                    ballSpriteId = PngSpriteCache.loadFrameSet(hudSheetId, true, true, new ByteArrayInputStream(getEntryBytes(1)));
                    releaseEntry(1);
                    releaseEntry(0);
                    loadProgress = 30;
                    flushScreen();
                    bigFontSheetId = PngSpriteCache.loadPngSprite(new ByteArrayInputStream(getEntryBytes(4)), false);
                    releaseEntry(4);
                    loadProgress = 50;
                    flushScreen();
                    gameOverSheetId = PngSpriteCache.loadPngSprite(new ByteArrayInputStream(getEntryBytes(6)), false);
                    panelSpriteId = PngSpriteCache.loadFrameSet(gameOverSheetId, true, true, new ByteArrayInputStream(getEntryBytes(7)));
                    releaseEntry(6);
                    loadProgress = 60;
                    flushScreen();
                    digitFontSheetId = PngSpriteCache.loadPngSprite(new ByteArrayInputStream(getEntryBytes(2)), false);
                    bigFontId = TextRenderer.loadBank(bigFontSheetId, new ByteArrayInputStream(getEntryBytes(5)), -1, 0);
                    digitFontId = TextRenderer.loadBank(digitFontSheetId, new ByteArrayInputStream(getEntryBytes(3)), -1, 0);
                    // 音效导入
                    loadProgress = 70;
                    flushScreen();
                    gameOverSoundId = SoundPlayer.loadSound(new ByteArrayInputStream(getEntryBytes(8)), (byte) 0, 1, 1, false);
                    tickSoundId = SoundPlayer.loadSound(new ByteArrayInputStream(getEntryBytes(10)), (byte) 1, 1, 1, false);
                    completeSoundId = SoundPlayer.loadSound(new ByteArrayInputStream(getEntryBytes(11)), (byte) 0, 2, 1, false);
                    cheerSoundId = SoundPlayer.loadSound(new ByteArrayInputStream(getEntryBytes(12)), (byte) 1, 1, 1, false);
                    ballLostSoundId = SoundPlayer.loadSound(new ByteArrayInputStream(getEntryBytes(9)), (byte) 0, 1, 2, true);
                    loadProgress = 75;
                    flushScreen();
                    unloadResourceFile();
                    // Opened with flag true, only the offset table is read; loadEntry(4) then
                    // fetches the single entry this step needs, and getEntryBytes would return
                    // null without it.
                    loadResourceFile("/c", true);
                    loadEntry(4);
                    loadProgress = 80;
                    flushScreen();
                    panelFramesId = PngSpriteCache.loadFrameSet(menuDrawId, true, true, new ByteArrayInputStream(getEntryBytes(4)));
                    loadProgress = 90;
                    flushScreen();
                    unloadResourceFile();
                    // State 6 is reached only from state 32 after the intro, so every new game
                    // starts here with score 0, three balls and one continue.
                    resetRoundState();
                    loadProgress = 100;
                    flushScreen();
                    break;

                // Prepares the continue panel drawn by paint's state 9. With no continues left the
                // panel sheet is tinted, frame 12 is loaded and the choice is preset to 1, which
                // state 9 then does not let the player move away from.
                case 8:
                    // The round's score is folded into highScore here; saveScore stores it on the
                    // next main menu load or on exit.
                    if (score > highScore) {
                        highScore = score;
                    }
                    PngSpriteCache.prepareFrames(panelSpriteId, false);
                    if (livesLeft == 0) {
                        PngSpriteCache.tintPalette(gameOverSheetId, 50, true);
                        PngSpriteCache.loadFrame(panelSpriteId, 12, false);
                        PngSpriteCache.selectPalette(gameOverSheetId, 0);
                    }
                    addSprite(spriteList, new Sprite(0, panelSpriteId, 0, 0, 0, 0));
                    addSprite(spriteList, new Sprite(0, panelSpriteId, 1, 0, 0, 0));
                    addSprite(spriteList, new Sprite(0, panelSpriteId, 2, 0, 0, 0));
                    addSprite(spriteList, new Sprite(0, panelSpriteId, 3, 0, 0, 0));
                    startSprites(spriteList);
                    stageStartTime = System.currentTimeMillis();
                    gameOverChoice = (livesLeft == 0 ? 1 : 0);
                    state = 9;
                    break;

                case 10://最终结果计算画面
                    TextRenderer.bankIndex = menuFontId;
                    TextRenderer.scrollY = 0;
                    TextRenderer.colorText = 0x663300;
                    TextRenderer.colorHighlight = 0xaa7744;
                    TextRenderer.colorShadow = 0x442200;
                    TextRenderer.colorDim = 0x663300;
                    TextRenderer.colorBack = 0x885522;
                    // Six result rows: points, best combo x5, hit rate x2, time x5, perfect bonus
                    // and total; rows 1 to 5 start as zero placeholders that paint's state 11
                    // rewrites while counting, so the arrays are not cleared after this layout.
                    menuTexts = new String[6];
                    menuTextFlags = new byte[6];
                    menuTexts[0] = new StringBuffer().append(TextRenderer.getString(8, 7)).append(formatNumber(score, 4)).toString();
                    menuTexts[1] = new StringBuffer().append(TextRenderer.getString(8, 8)).append("0000x5").toString();
                    menuTexts[2] = new StringBuffer().append(TextRenderer.getString(8, 9)).append("0000x2").toString();
                    menuTexts[3] = new StringBuffer().append(TextRenderer.getString(8, 10)).append("0000x5").toString();
                    menuTexts[4] = new StringBuffer().append(TextRenderer.getString(8, 11)).append("0000").toString();
                    menuTexts[5] = new StringBuffer().append(TextRenderer.getString(8, 12)).append(formatNumber(score, 4)).toString();
                    // Shift binds tighter than | and looser than -, so the last argument is
                    // (screenWidth - screenWidth / 3) << 8 | 0x80; e.g. width 240 gives 160 << 8 |
                    // 0x80.
                    TextRenderer.layoutMenu(0, centerX, centerY, screenWidth + 20, 0, true, 4,
                            menuTexts, null, menuTextFlags, null, null,
                            8, null, TextRenderer.getString(8, 13), true, true, false, menuFontId, menuFontId,
                            0x80 | screenWidth - screenWidth / 3 << 8);

                    // perfectBonus is 1 only if every spawned target was hit, so this gives 100
                    // times the level value plus one, e.g. 300 on level value 2, and 0 otherwise.
                    perfectBonus = perfectBonus * (levelOrder[levelIndex] + 1) * 100;
                    // Integer percentage, e.g. 27 hits out of 30 targets gives 90.
                    hitPercent = hitCount * 100 / shotCount;//命中的百分比
                    // Two minutes minus the play time in ms, clamped at zero; e.g. 75 s of play
                    // leaves 45000, worth 5 * 45 = 225 points in the total.
                    timeBonus = 120000 - (int) elapsedTime;
                    // Keeps the raw points, since state 11 rewrites score while it counts the
                    // total up.
                    levelScore = score;
                    if (timeBonus < 0) {
                        timeBonus = 0;
                    }
                    // Starts the tally at row 1 with the counter at zero.
                    displayStep = 1;
                    xPos = 0;
                    stageDone = false;
                    state = 11;
                    SoundPlayer.play(cheerSoundId);
                    break;

                // Ending setup after the last level: loads the ending strings (block 6) and music
                // from /cl one entry at a time, then decodes every level's background tinted by
                // 35. The ids returned in the loop are overwritten on each pass; state 13
                // addresses these frame sets as stageSlot + 1 and state 51 releases ids 1 to 5.
                case 12:
                    loadResourceFile("/cl", true);
                    loadEntry(14);
                    TextRenderer.loadBlock(6, getEntryBytes(14));
                    loadEntry(13);
                    storyMusicId = SoundPlayer.loadSound(new ByteArrayInputStream(getEntryBytes(13)), (byte) 2, 50, 1, false);
                    unloadResourceFile();
                    for (int idx = 0; idx < levelOrder.length; idx++) {
                        loadResourceFile(new StringBuffer().append("/l").append(levelOrder[idx] + 1).toString(), false);
                        spanValue = PngSpriteCache.loadPngSprite(new ByteArrayInputStream(getEntryBytes(0)), false);
                        PngSpriteCache.tintPalette(spanValue, 35, true);
                        displayStep = PngSpriteCache.loadFrameSet(spanValue, true, true, new ByteArrayInputStream(getEntryBytes(1)));
                        unloadResourceFile();
                    }
                    stageSlot = 0;
                    // The first level picture becomes sprite 0, revealed through transition 21
                    // before the text slideshow of paint's state 13.
                    PngSpriteCache.preloadSequence(stageSlot + 1, 0);
                    spriteList[0] = new Sprite(0, stageSlot + 1, 0, 0, 0, 0);
                    subState = 0;
                    activeSprites = spriteList;
                    SoundPlayer.play(storyMusicId);
                    nextState = 13;
                    state = 21;
                    break;

                // Loads the story intro shown by paint's state 15: its sheet, frame set and text
                // block 7 from /i, then the panel frames for its text from /c entry 6.
                case 14:
                    loadProgress = 10;
                    flushScreen();
                    loadResourceFile("/i", false);
                    loadProgress = 50;
                    flushScreen();
                    introSheetId = PngSpriteCache.loadPngSprite(new ByteArrayInputStream(getEntryBytes(0)), false);
                    releaseEntry(0);
                    loadProgress = 60;
                    flushScreen();
                    introFramesId = PngSpriteCache.loadFrameSet(introSheetId, true, true, new ByteArrayInputStream(getEntryBytes(1)));
                    releaseEntry(1);
                    loadProgress = 70;
                    flushScreen();
                    loadProgress = 80;
                    flushScreen();
                    TextRenderer.loadBlock(7, getEntryBytes(2));
                    unloadResourceFile();
                    loadResourceFile("/c", true);
                    loadEntry(6);
                    loadProgress = 90;
                    flushScreen();
                    panelFramesId = PngSpriteCache.loadFrameSet(menuDrawId, true, false, new ByteArrayInputStream(getEntryBytes(6)));
                    TextRenderer.setBank(panelFramesId);
                    loadProgress = 99;
                    flushScreen();
                    unloadResourceFile();
                    loadProgress = 100;
                    flushScreen();
                    break;

                // Lays out the main menu (table 1) at the scene's anchor and restores the cursor
                // saved when a submenu opened; its option ids 26, 25, 27, 24 and 16 match paint
                // states for start, help, options, the other submenu and quit.
                case 29:
                    TextRenderer.bankIndex = menuFontId;
                    // These pitches are read later by the intro and the level dialogs, so this
                    // state runs before any of them in the normal flow.
                    menuRowPitch = (byte) (PngSpriteCache.spriteBounds[menuSceneId][0][2] & 0xff);
                    dialogRowPitch = (byte) (PngSpriteCache.spriteBounds[menuSceneId][0][3] & 0xff);
                    TextRenderer.scrollY = TextRenderer.rowHeights[TextRenderer.bankIndex] - menuRowPitch;
                    TextRenderer.colorBack = 0xcc2299;
                    loadTextTable(1);
                    System.out.println(titleText);
                    TextRenderer.layoutMenu(1, menuX, menuY, 0, 0, false, 0,
                            menuTexts, menuSubTexts, menuTextFlags, menuOptionFlags, menuOptionIds,
                            8, null, titleText, true, false, false, menuFontId, menuFontId, 1);
                    clearTextCache();
                    TextRenderer.cursorDefault = cursorState;
                    // After the sound choice or the help screen the menu background is revealed
                    // through transition 21 before state 5; otherwise state 5 follows at once.
                    if (introPending) {
                        introImage = PngSpriteCache.frames[menuSceneId][0];
                        introX = 0;
                        introY = (short) (PngSpriteCache.groupOffsets[menuSceneId][0][0][1] + PngSpriteCache.frameOffsets[menuSceneId][0][1]);
                        activeSprites = spriteList;
                        state = 21;
                        nextState = 5;
                        break;
                    }
                    state = 5;
                    break;

                // Leaving the menu for a new game: cursor back to the first row, scene frames and
                // text block 0 freed, then the intro loads (state 14) and plays (state 15).
                case 30:
                    cursorState = 0;
                    PngSpriteCache.releaseFrame(menuSceneId, false);
                    TextRenderer.reset();
                    TextRenderer.freeBlock(0);
                    state = 14;
                    nextState = 15;
                    break;

                case 33://加载关卡画面
                    // Gauge, timings and counters are reset from the tables before the level's
                    // files load; state 37 shows the level intro after loading.
                    resetLevelStats();
                    nextState = 37;
                    loadProgress = 10;
                    flushScreen();
                    // Level files are named /l1 to /l5 after levelOrder value + 1, e.g. levelIndex
                    // 0 opens /l1.
                    loadResourceFile(new StringBuffer().append("/l").append(levelOrder[levelIndex] + 1).toString(), false);
                    loadProgress = 40;
                    flushScreen();
                    levelSheetId = PngSpriteCache.loadPngSprite(new ByteArrayInputStream(getEntryBytes(0)), false);
                    releaseEntry(0);
                    loadProgress = 60;
                    flushScreen();
                    levelFramesId = PngSpriteCache.loadFrameSet(levelSheetId, true, true, new ByteArrayInputStream(getEntryBytes(1)));
                    releaseEntry(1);
                    loadProgress = 95;
                    flushScreen();
                    TextRenderer.loadBlock(1, getEntryBytes(2));
                    unloadResourceFile();
                    loadProgress = 100;
                    flushScreen();
                    break;

                case 34://游戏主内容
                    // Gameplay runs unless the last key is one of the two soft key codes; during
                    // the bonus lock or the completion animation those keys are ignored and play
                    // continues, otherwise the code after this block runs.
                    if (lastKeyCode != leftKeyCode && lastKeyCode != rightKeyCode || levelComplete || ballLocked) {
                        // Gameplay timers read the clock afresh here instead of using the frame
                        // start.
                        frameNow = System.currentTimeMillis();
                        // A hint is armed 15 s after level start for the first one, or 15 s after
                        // the previous hint, and only while no bonus hit has happened this level;
                        // it forces the next target into slot 3.
                        if ((hintCount == 0 && frameNow - levelStartTime > 15000L || hintCount > 0 && frameNow - idleStartTime > 15000L)
                                && lockCount == 0 && !hintShown) {
                            idleStartTime = frameNow;
                            hintCount++;
                            hintShown = true;
                        }
                        // flashPending came from a hit in the previous frame, whose paint already
                        // showed the flash; now the target is cleared and the spawn delay restarts
                        // from this moment.
                        if (flashPending) {
                            flashPending = false;
                            lastSpawnTime = frameNow;
                            spawnPending = false;
                        }
                        if (!ballLocked && !levelComplete) {
                            // With no target showing, one spawns once spawnDelay has passed since
                            // the last spawn, miss, timeout or cleared hit; every spawn counts
                            // towards shotCount.
                            if (!spawnPending) {
                                if (frameNow - lastSpawnTime > spawnDelay) {
                                    lastSpawnTime = frameNow;
                                    shotCount++;
                                    spawnPending = true;
                                    if (!hintShown) {
                                        // weighted random pick of the target slot
                                        int length = slotWeights.length;
                                        // Dropping the last weight leaves slot 3 out of the draw,
                                        // so only slots 0 to 2 can come up.
                                        if (lastSlotDisabled) {
                                            length--;
                                        }
                                        slotWeightSum = 0;
                                        for (loopIndex = 0; loopIndex < length; loopIndex++) {
                                            slotWeightSum += slotWeights[loopIndex];
                                        }
                                        // Shift binds looser than + and *, so this is (1 + r *
                                        // (sum - 1)) >> 16 with r from 0 to 65535, giving 0 to sum
                                        // - 2. With sum 330, r = 32768 gives (1 + 32768 * 329) >>
                                        // 16 = 164, slot 1 in the walk below.
                                        int roll = 1 + (random.nextInt() & 0xffff) * (slotWeightSum - 1) >> 16;
                                        int acc = 0;
                                        // Cumulative walk with the default weights: rolls 0-99
                                        // pick slot 0, 100-199 slot 1, 200-299 slot 2 and 300-328
                                        // slot 3; the break keeps the first slot whose running
                                        // total exceeds the roll.
                                        for (loopIndex = 0; loopIndex < length; loopIndex++) {
                                            acc += slotWeights[loopIndex];
                                            if (roll < acc) {
                                                chosenSlot = loopIndex;
                                                break;
                                            }
                                        }
                                    } else {
                                        // A pending hint replaces the random pick with the bonus
                                        // slot and is used up by it.
                                        chosenSlot = 3;
                                        hintShown = false;
                                    }
                                }
                            } else if (frameNow - lastSpawnTime > responseTime) {
                                gameAction = 0;
                                lastKeyCode = 0;
                                lastSpawnTime = frameNow;
                                spawnPending = false;
                                score -= timeoutPenalty;
                                responseTime -= responseTimeTimeoutStep[levelOrder[levelIndex]];
                                spawnDelay -= spawnDelayTimeoutStep[levelOrder[levelIndex]];
                            } else if (chosenSlot == 3) {
                                if (lastKeyCode == slotKeyCodes[chosenSlot]) {
                                    spawnDelay -= spawnDelayHitStep[levelOrder[levelIndex]];
                                    responseTime -= responseTimeHitStep[levelOrder[levelIndex]];
                                    comboCount++;
                                    hitCount++;
                                    score += bonusHitScore;
                                    gameAction = 0;
                                    lastKeyCode = 0;
                                    flashPending = true;
                                    ballLocked = true;
                                    // Any non-zero lockCount stops further hints for the rest of
                                    // the level.
                                    lockCount++;
                                    // Each sprite is stopped, switched to entry 2 of its pathTable
                                    // row, the bonus animation, and started again.
                                    spriteList[1].deactivate();
                                    spriteList[2].deactivate();
                                    spriteList[1].setAnimation(pathTable[levelOrder[levelIndex]][1][2], 0, 0);
                                    spriteList[2].setAnimation(pathTable[levelOrder[levelIndex]][2][2], 0, 0);
                                    spriteList[1].activate();
                                    spriteList[2].activate();
                                } else if (lastKeyCode != 0) {
                                    SoundPlayer.play(tickSoundId);
                                    bestCombo = Math.max(comboCount, bestCombo);
                                    comboCount = 0;
                                    gameAction = 0;
                                    lastKeyCode = 0;
                                    lastSpawnTime = frameNow;
                                    spawnPending = false;
                                    gauge -= gaugeLoss[levelOrder[levelIndex]];
                                    score -= missPenalty;
                                    // Misses shorten both responseTime and spawnDelay, so play
                                    // speeds up after mistakes; hits use the all-zero hit steps
                                    // and leave both unchanged.
                                    responseTime -= responseTimeMissStep[levelOrder[levelIndex]];
                                    spawnDelay -= spawnDelayMissStep[levelOrder[levelIndex]];
                                    if (gauge < 0) {
                                        gauge = 0;
                                    }
                                }
                            } else if (lastKeyCode == slotKeyCodes[chosenSlot]) {
                                spawnDelay -= spawnDelayHitStep[levelOrder[levelIndex]];
                                responseTime -= responseTimeHitStep[levelOrder[levelIndex]];
                                comboCount++;
                                hitCount++;
                                gameAction = 0;
                                lastKeyCode = 0;
                                flashPending = true;
                                gauge += gaugeGain[levelOrder[levelIndex]];
                                score += hitScore;
                                if (gauge >= 100) {
                                    levelComplete = true;
                                }
                            } else if (lastKeyCode != 0) {
                                SoundPlayer.play(tickSoundId);
                                bestCombo = Math.max(comboCount, bestCombo);
                                comboCount = 0;
                                gameAction = 0;
                                lastKeyCode = 0;
                                lastSpawnTime = frameNow;
                                spawnPending = false;
                                gauge -= gaugeLoss[levelOrder[levelIndex]];
                                score -= missPenalty;
                                responseTime -= responseTimeMissStep[levelOrder[levelIndex]];
                                spawnDelay -= spawnDelayMissStep[levelOrder[levelIndex]];
                                if (gauge < 0) {
                                    gauge = 0;
                                }
                            }
                        }
                        // Score cannot go below zero after penalties, and the timings stop at
                        // their floors; e.g. level value 0 starts responseTime at 800 and reaches
                        // 480 after 32 misses.
                        if (score < 0) {
                            score = 0;
                        }
                        if (responseTime < minResponseTime) {
                            responseTime = minResponseTime;
                        }
                        if (spawnDelay < minSpawnDelay) {
                            spawnDelay = minSpawnDelay;
                        }
                        updateSprites(spriteList);
                        // The gauge loses one unit every gaugeDecayMs, 300 ms on level value 0
                        // down to 235 on value 4, except while locked or completing; value 0's
                        // starting gauge of 15 runs out in about 4.5 s without hits.
                        if (frameNow - gaugeDecayTime > gaugeDecayMs[levelOrder[levelIndex]] && !ballLocked && !levelComplete) {
                            gaugeDecayTime = frameNow;
                            gauge -= gaugeStep;
                            if (gauge < 0) {
                                gauge = 0;
                            }
                        }
                        // Lower gauge slows the ball animation: gauge 100 gives level 0, 50 gives
                        // 2 and 0 gives 5; above 100 the negative quotient truncates to 0, e.g.
                        // gauge 105.
                        gaugeLevel = (100 - gauge) / 20;
                        setBallSpeed(gaugeLevel);
                        // When the bonus animation ends, sprites 1 and 2 return to their normal
                        // animations (entry 0 of their rows) and a new spawn delay starts.
                        if (ballLocked && spriteList[1].animFinished) {
                            ballLocked = false;
                            lastSpawnTime = frameNow;
                            spawnPending = false;
                            spriteList[1].setAnimation(pathTable[levelOrder[levelIndex]][1][0], 0, 0);
                            spriteList[2].setAnimation(pathTable[levelOrder[levelIndex]][2][0], 0, 0);
                            spriteList[1].activate();
                            spriteList[2].activate();
                        }
                        // Completion runs over several frames: on the first, while sprite 1 is
                        // still on its normal animation, entry 4 of row 1 starts, sprite 2 stops
                        // and the completion sound plays; when that animation finishes, state 41
                        // follows. perfectBonus is set only if every target was hit.
                        if (levelComplete) {
                            hintCount = 0;
                            bestCombo = Math.max(comboCount, bestCombo);
                            if (hitCount == shotCount) {
                                perfectBonus = 1;
                            }
                            comboCount = 0;
                            lastSpawnTime = frameNow;
                            // Recomputed on each completion frame from the level start, minus time
                            // spent in the pause menu.
                            elapsedTime = frameNow - levelStartTime - pausedTime;
                            spawnPending = false;
                            if (spriteList[1].animIndex == pathTable[levelOrder[levelIndex]][1][0]) {
                                gameAction = 0;
                                lastKeyCode = 0;
                                spriteList[1].setAnimation(pathTable[levelOrder[levelIndex]][1][4], 0, 0);
                                spriteList[1].activate();
                                spriteList[2].deactivate();
                                spriteList[2].frameIndex = 0;
                                SoundPlayer.play(completeSoundId);
                            }
                            if (spriteList[1].animFinished) {
                                SoundPlayer.stop(completeSoundId);
                                levelComplete = false;
                                lastSlotDisabled = false;
                                lockCount = 0;
                                state = 41;
                            }
                        }
                        // An empty gauge loses a ball; the best combo is wiped as well, and state
                        // 42 starts the ball-lost sequence.
                        if (gauge == 0) {
                            hintCount = 0;
                            bestCombo = 0;
                            comboCount = 0;
                            state = 42;
                        }
                        // A key not used by this frame is discarded so it cannot answer a later
                        // target.
                        if (lastKeyCode != 0) {
                            gameAction = 0;
                            lastKeyCode = 0;
                        }
                        break;
                    }
                    // soft key pressed: open the pause menu
                    gameAction = 0;
                    lastKeyCode = 0;
                    stopSprites(spriteList);
                    TextRenderer.rebuildBank(menuFontId);
                    TextRenderer.bankIndex = menuFontId;
                    TextRenderer.scrollY = 0;
                    TextRenderer.colorText = 0x663300;
                    TextRenderer.colorHighlight = 0xaa7744;
                    TextRenderer.colorShadow = 0x442200;
                    TextRenderer.colorDim = 0x663300;
                    TextRenderer.colorBack = 0x885522;
                    loadTextTable(3);
                    // Option 0 means sound on and 1 off; handleCommand turns the chosen index back
                    // into soundOn.
                    menuOptionFlags[1] = (byte) (SoundPlayer.soundOn ? 0 : 1);
                    TextRenderer.layoutMenu(3, centerX, centerY, screenWidth - screenWidth / 10, 0, true, 4,
                            menuTexts, menuSubTexts, menuTextFlags, menuOptionFlags, menuOptionIds,
                            6, null, titleText, true, true, false, menuFontId, menuFontId, 1);
                    clearTextCache();
                    state = 50;
                    stageStartTime = System.currentTimeMillis();
                    break;

                // Reached after the level intro dialog; clearing ballsAnimating makes states 39
                // and 40 rebuild the level sprites from scratch.
                case 36:
                    ballsAnimating = false;
                    state = 39;
                    break;

                case 37://展示关卡
                    // Level intro dialog: string 0 of block 1 in the panel frames over the level
                    // background as sprite 0, revealed by transition 21 and scrolled by paint's
                    // state 38.
                    TextRenderer.rebuildBank(menuFontId);
                    TextRenderer.revealRate = 4;
                    TextRenderer.selectedRow = 0;
                    TextRenderer.bankIndex = menuFontId;
                    TextRenderer.rowFirst = 0;
                    TextRenderer.rowStep = 2;
                    TextRenderer.setBank(panelFramesId);
                    TextRenderer.scrollY = TextRenderer.rowHeights[TextRenderer.bankIndex] - dialogRowPitch;
                    TextRenderer.showText(TextRenderer.getString(1, 0));
                    PngSpriteCache.preloadSequence(levelSheetId, 0);
                    spriteList[0] = new Sprite(0, levelFramesId, 0, 0, 0, 0);
                    introImage = null;
                    activeSprites = spriteList;
                    state = 21;
                    nextState = 38;
                    break;

                case 40://游戏进入准备
                    // After a lost ball (ballsAnimating true) the sprites are kept; otherwise one
                    // sprite is added per pathTable row, and since state 39 emptied the list, row
                    // i lands in spriteList[i].
                    if (!ballsAnimating) {
                        PngSpriteCache.prepareFrames(levelFramesId, true);
                        PngSpriteCache.prepareFrames(ballSpriteId, false);
                        for (int idx = 0; idx < pathTable[levelOrder[levelIndex]].length; idx++) {
                            addSprite(spriteList, new Sprite(0, levelFramesId, pathTable[levelOrder[levelIndex]][idx][0], 0, 0, pathTable[levelOrder[levelIndex]][idx][1]));
                        }
                    }
                    // Starting play, or resuming it after a lost ball, restarts the spawn and
                    // level timers, so elapsed time and the first-hint wait count from here.
                    startSprites(spriteList);
                    lastSpawnTime = frameNow;
                    state = 34;
                    levelStartTime = frameNow;
                    spawnPending = false;
                    break;

                case 42://损失球数
                    // The ball sprite uses animation ballCount - 1, e.g. animation 2 with three
                    // balls left; paint's state 43 shows the message, then decrements ballCount
                    // and plays it.
                    TextRenderer.rebuildBank(bigFontId);
                    activeSprites = new Sprite[1];
                    activeSprites[0] = new Sprite(0, ballSpriteId, ballCount - 1, 0, 0, 0);
                    state = 43;
                    SoundPlayer.play(ballLostSoundId);
                    subState = 0;
                    stageStartTime = System.currentTimeMillis();
                    break;

                // 44 follows the last ball lost and leads to the continue panel; 48 follows a
                // completed level and leads to the results. Both open a block 1 dialog, string 2
                // or 1, scrolled by paint's state 45 or 49.
                case 44:
                case 48:
                    TextRenderer.rebuildBank(menuFontId);
                    TextRenderer.scrollY = 0;
                    TextRenderer.bankIndex = menuFontId;
                    TextRenderer.scrollY = TextRenderer.rowHeights[menuFontId] - dialogRowPitch;
                    TextRenderer.selectedRow = 0;
                    TextRenderer.rowFirst = 0;
                    TextRenderer.rowStep = 2;
                    TextRenderer.setBank(panelFramesId);
                    if (state == 48) {
                        TextRenderer.showText(TextRenderer.getString(1, 1));
                        state = 49;
                        break;
                    }
                    TextRenderer.showText(TextRenderer.getString(1, 2));
                    state = 45;
                    break;

                default:
                    break;
            }

            // serviceRepaints returns only after paint has run, so a state change made in paint is
            // seen by the next pass of this loop.
            repaint();
            serviceRepaints();

            if (System.currentTimeMillis() - lastSaveTime > 4000L) {
                lastSaveTime = System.currentTimeMillis();
            }
            // Yields until frameMillis has passed since the frame start, and indefinitely while
            // paused; at 20 fps a frame whose work took 30 ms waits about 20 ms more.
            do {
                Thread.yield();
            } while (paused || System.currentTimeMillis() - lastFrameTime < frameMillis);
        }

        // Reached only after paint's state 16 clears running.
        saveScore();
        SoundPlayer.release();
        midlet.release();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Paint method
    public final void paint(Graphics g) {
        // Graphics is kept in a static field so the static drawing helpers can use it. Loading
        // states fall through to the progress bar at the end; the other states return early.
        graphics = g;

        switch (state) {
            // Black until run's state 0 has finished setting up, then the second load with the
            // splash as its follow-up.
            case 0:
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (initialized) {
                    state = 1;
                    nextState = 2;
                }
                return;

            // Keeps restarting the splash timer while state 1 loads.
            case 1:
                stageStartTime = System.currentTimeMillis();
                break;

            case 2:
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The splash is centred, uncovered between 1 s and 2 s by an interlaced wipe, and
                // held until 4.5 s, when the first menu (state 3) takes over and the image is
                // dropped.
                xPos = screenWidth / 2 - splashImage.getWidth() / 2;
                yPos = screenHeight / 2 - splashImage.getHeight() / 2;
                widthValue = splashImage.getWidth();
                heightValue = splashImage.getHeight();
                if (System.currentTimeMillis() - stageStartTime > 4500L) {
                    state = 3;
                    splashImage = null;
                    return;
                }
                if (System.currentTimeMillis() - stageStartTime > 1000L) {
                    graphics.drawImage(splashImage, screenWidth / 2 - splashImage.getWidth() / 2, screenHeight / 2 - splashImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                    graphics.setColor(0);
                    // shown grows by the image width per second after the first second, e.g. 50
                    // for a 100-pixel image at 1.5 s; even rows are blacked from the left up to
                    // width - shown and odd rows from shown to the right, so alternate rows open
                    // from opposite sides.
                    int shown = (int) ((System.currentTimeMillis() - stageStartTime - 1000L) * widthValue / 1000L);
                    for (int row = 0; row < heightValue; row += 2) {
                        graphics.drawLine(xPos, yPos + row, xPos + widthValue - shown, yPos + row);
                    }
                    for (loopIndex = 1; loopIndex < heightValue + 1; loopIndex += 2) {
                        graphics.drawLine(xPos + shown, yPos + loopIndex, xPos + widthValue, yPos + loopIndex);
                    }
                }
                return;

            case 3:
                // First menu, drawn each frame; its rows carry option ids 22 and 23, the states
                // that follow the choice.
                TextRenderer.beginFrame();
                if (TextRenderer.drawFrame(graphics)) {
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                return;

            // Loading screens draw nothing of their own; the progress bar below covers them.
            case 4:
            case 6:
            case 14:
            case 33:
            case 37:
                break;

            // Main menu: sprite 0 plays the scene's animation 0, then the pulse sound starts and
            // animation 1 runs with the high score line and the menu frame over it.
            case 5: {
                // Sprite 0 is reactivated each time its animation finishes.
                if (spriteList[0].animFinished) {
                    startSprites(spriteList);
                }
                if (spriteList[0].animIndex == 1) {
                    TextRenderer.beginFrame();
                }
                byte prevFrame = spriteList[0].frameIndex;
                boolean allDone = updateSprites(spriteList);
                // drawReady is raised when sprite 0's frame did not change during this update;
                // background, sprites and high score are drawn only while it is set.
                if (prevFrame == spriteList[0].frameIndex) {
                    TextRenderer.drawReady = true;
                }
                if (TextRenderer.drawReady) {
                    // Black fill only when the screen is larger than the background frame in
                    // either direction, to clear the border the frame leaves uncovered.
                    if (screenHeight > PngSpriteCache.frames[menuSceneId][0].getHeight() || screenWidth > PngSpriteCache.frames[menuSceneId][0].getWidth()) {
                        graphics.setColor(-16777216);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    PngSpriteCache.drawGroup(menuSceneId, 0, 0, 0, graphics);
                    drawSprites(spriteList);
                    if (spriteList[0].animIndex == 1) {
                        TextRenderer.drawText(new StringBuffer().append(TextRenderer.getString(0, 12)).append(": ").append(highScore).toString(), centerX, screenHeight - 1 - TextRenderer.bounds[TextRenderer.bankIndex][1], graphics, Graphics.HCENTER, -1);
                    }
                }
                // The first time every sprite is idle while on animation 0, the pulse sound starts
                // and sprite 0 switches to animation 1.
                if (allDone && spriteList[0].animIndex == 0) {
                    SoundPlayer.play(pulseSoundId);
                    spriteList[0].setAnimation(1, 0, 0);
                    startSprites(spriteList);
                }
                if (spriteList[0].animIndex == 1) {
                    TextRenderer.drawFrame(graphics);
                }
                return;
            }

            // Continue panel: black-to-dark-red gradient, a rounded box at the panel's first
            // bounds, the panel sprites animating, and a sound once sprite 0 leaves frame 6.
            case 9: {
                fillGradient(0, 0, screenWidth, screenHeight, 0, 0x660000, 20);
                xPos = PngSpriteCache.spriteBounds[panelSpriteId][0][0] & 0xff;
                yPos = PngSpriteCache.spriteBounds[panelSpriteId][0][1] & 0xff;
                widthValue = PngSpriteCache.spriteBounds[panelSpriteId][0][2] & 0xff;
                heightValue = PngSpriteCache.spriteBounds[panelSpriteId][0][3] & 0xff;
                graphics.setColor(0xff001188);
                graphics.fillRoundRect(xPos, yPos, widthValue, heightValue, 8, 8);
                graphics.setColor(0xffaaaaaa);
                graphics.drawRoundRect(xPos, yPos, widthValue, heightValue, 8, 8);
                spanValue = spriteList[0].frameIndex;
                boolean allDone = updateSprites(spriteList);
                drawSprites(spriteList);
                // spanValue holds sprite 0's frame from before the update, so the sound plays on
                // the frame after frame 6.
                if (spriteList[0].frameIndex != spanValue && spanValue == 6) {
                    SoundPlayer.play(gameOverSoundId);
                }
                if (allDone) {
                    // Once all panel sprites are idle, one of the sheet's last two frames is drawn
                    // by gameOverChoice, 0 for the second-to-last and 1 for the last, at the
                    // offset of the panel's last group.
                    PngSpriteCache.drawSprite(panelSpriteId, PngSpriteCache.frames[panelSpriteId].length - 2 + gameOverChoice, PngSpriteCache.groupOffsets[panelSpriteId][PngSpriteCache.groupFrameCounts[panelSpriteId].length - 1][0][0], PngSpriteCache.groupOffsets[panelSpriteId][PngSpriteCache.groupFrameCounts[panelSpriteId].length - 1][0][1], graphics);
                    // Left moves to choice 0 only while continues remain; right always moves to 1.
                    if (livesLeft != 0 && gameOverChoice == 1 && (lastKeyCode == leftKeyCode || gameAction == LEFT)) {
                        gameAction = 0;
                        lastKeyCode = 0;
                        gameOverChoice = 0;
                    }
                    if (gameOverChoice == 0 && (lastKeyCode == rightKeyCode || gameAction == RIGHT)) {
                        gameAction = 0;
                        lastKeyCode = 0;
                        gameOverChoice = 1;
                    }
                    // Key 5 or FIRE confirms; until then the panel waits here every frame.
                    if (lastKeyCode != KEY_NUM5 && gameAction != FIRE) {
                        return;
                    }
                    gameAction = 0;
                    lastKeyCode = 0;
                    clearSprites(spriteList);
                    state = 20;
                    // Choice 1 leaves: every game sheet, frame set, font bank, sound and text
                    // block 1 is released and the bars close towards state 46, which reloads the
                    // main menu.
                    if (gameOverChoice == 1) {
                        gameOverChoice = 0;
                        PngSpriteCache.releaseSprite(levelSheetId);
                        PngSpriteCache.releaseSprite(digitFontSheetId);
                        PngSpriteCache.releaseSprite(bigFontSheetId);
                        PngSpriteCache.releaseSprite(hudSheetId);
                        PngSpriteCache.releaseSprite(menuDrawId);
                        PngSpriteCache.releaseSprite(gameOverSheetId);
                        PngSpriteCache.releaseFrame(panelSpriteId, false);
                        PngSpriteCache.releaseFrame(levelFramesId, false);
                        PngSpriteCache.releaseFrame(ballSpriteId, false);
                        TextRenderer.releaseBank(bigFontId, false);
                        TextRenderer.releaseBank(digitFontId, false);
                        SoundPlayer.release();
                        TextRenderer.freeBlock(1);
                        TextRenderer.reset();
                        nextState = 46;
                        return;
                    }
                    // Choice 0 spends a continue: score back to 0, three balls, level stats reset,
                    // and state 47 reruns the current level's intro (state 37).
                    livesLeft--;
                    score = 0;
                    PngSpriteCache.releaseFrame(panelSpriteId, true);
                    TextRenderer.releaseBank(menuFontId, true);
                    TextRenderer.rebuildBank(bigFontId);
                    ballCount = 3;
                    resetLevelStats();
                    nextState = 47;
                    return;
                }
                return;
            }

            // Results tally: the results menu from state 10 is drawn with the sprites and HUD, and
            // rows 1 to 5 count up one after another. Each pass writes the row for displayStep
            // with xPos, sets spanValue to that row's target and adds the row's stride; the check
            // at the top of the next pass clamps xPos at the target, the row is redrawn with the
            // exact value, and displayStep moves on.
            case 11: {
                TextRenderer.beginFrame();
                TextRenderer.drawReady = true;
                if (!stageDone) {
                    TextRenderer.lineEnabled = false;
                }
                drawSprites(spriteList);
                drawBallOverlay();
                boolean finished;
                if (stageDone) {
                    finished = TextRenderer.drawFrame(graphics);
                } else {
                    TextRenderer.drawFrame(graphics);
                    finished = false;
                }
                // flickerPause was set by the previous frame finishing a row; the one-second sleep
                // inside paint holds that row's final value on screen, and the run loop waits in
                // serviceRepaints meanwhile.
                if (flickerPause) {
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e2) {
                    }
                    flickerPause = false;
                }
                if (flickerToggle) {
                    flickerPause = true;
                }
                // After the last row, once drawFrame reports true: the high score is updated and
                // the level is left. With levels remaining the bars close towards loading the next
                // one (state 33); after the last level everything is released and the ending
                // (state 12) follows.
                if (finished && stageDone) {
                    if (score > highScore) {
                        highScore = score;
                    }
                    clearTextCache();
                    clearSprites(spriteList);
                    levelIndex++;
                    PngSpriteCache.releaseFrame(levelFramesId, false);
                    if (levelIndex < levelOrder.length) {
                        TextRenderer.releaseBank(menuFontId, true);
                        TextRenderer.rebuildBank(bigFontId);
                        TextRenderer.rebuildBank(digitFontId);
                        PngSpriteCache.releaseFrame(ballSpriteId, true);
                        state = 20;
                        nextState = 33;
                        return;
                    }
                    PngSpriteCache.releaseSprite(levelSheetId);
                    PngSpriteCache.releaseSprite(digitFontSheetId);
                    PngSpriteCache.releaseSprite(bigFontSheetId);
                    PngSpriteCache.releaseSprite(hudSheetId);
                    PngSpriteCache.releaseSprite(menuDrawId);
                    PngSpriteCache.releaseSprite(gameOverSheetId);
                    PngSpriteCache.releaseFrame(panelSpriteId, false);
                    PngSpriteCache.releaseFrame(levelFramesId, false);
                    PngSpriteCache.releaseFrame(ballSpriteId, false);
                    TextRenderer.releaseBank(bigFontId, false);
                    TextRenderer.releaseBank(digitFontId, false);
                    SoundPlayer.release();
                    TextRenderer.freeBlock(1);
                    TextRenderer.reset();
                    state = 20;
                    nextState = 12;
                    return;
                }
                // count the current line up to its target value
                flickerToggle = false;
                if (xPos >= spanValue) {
                    xPos = spanValue;
                    flickerToggle = true;
                }
                graphics.setColor(TextRenderer.colorBack);
                if (!TextRenderer.hideLine) {
                    // Divider under the fifth text row of the panel, inset 3 pixels on each side,
                    // unless the renderer hides it.
                    graphics.drawLine(TextRenderer.panelX + 3, TextRenderer.panelY + TextRenderer.bounds[TextRenderer.titleFont][1] + TextRenderer.panelPad + 5 * TextRenderer.rowPitch + 2, TextRenderer.panelX + 3 + TextRenderer.panelWidth - 6 - 1, TextRenderer.panelY + TextRenderer.bounds[TextRenderer.titleFont][1] + TextRenderer.panelPad + 5 * TextRenderer.rowPitch + 2);
                }
                switch (displayStep) {
                    case 1:
                        menuTexts[1] = new StringBuffer().append(TextRenderer.getString(8, 8)).append(formatNumber(xPos, 4)).append("x5").toString();
                        spanValue = bestCombo;
                        xPos += 17;
                        break;
                    case 2:
                        menuTexts[2] = new StringBuffer().append(TextRenderer.getString(8, 9)).append(formatNumber(xPos, 4)).append("x2").toString();
                        spanValue = hitPercent;
                        xPos += 27;
                        break;
                    case 3:
                        // Row 3 shows milliseconds as minutes and seconds: xPos 75000 gives 1 and
                        // 15, shown as 1:15, before spanValue is reset to the real target
                        // timeBonus; the stride is 7547 ms per frame.
                        loopIndex = xPos / 60000;
                        spanValue = xPos % 60000 / 1000;
                        menuTexts[3] = new StringBuffer().append(TextRenderer.getString(8, 10)).append(Integer.toString(loopIndex)).append(":").append(formatNumber(spanValue, 2)).append("x5").toString();
                        spanValue = timeBonus;
                        xPos += 7547;
                        break;
                    case 4:
                        menuTexts[4] = new StringBuffer().append(TextRenderer.getString(8, 11)).append(formatNumber(xPos, 4)).toString();
                        spanValue = perfectBonus;
                        xPos += 27;
                        break;
                    case 5:
                        menuTexts[5] = new StringBuffer().append(TextRenderer.getString(8, 12)).append(formatNumber(xPos, 4)).toString();
                        // The total, e.g. levelScore 200, perfect bonus 100, 90 % hits, best combo
                        // 12 and a 45000 ms time bonus give 200 + 100 + 180 + 60 + 225 = 765.
                        spanValue = levelScore + perfectBonus + 2 * hitPercent + 5 * bestCombo + 5 * (timeBonus / 1000);
                        xPos += 37;
                        // score follows the counter so the HUD digits count too; it ends 37 above
                        // the total because the stride is added after the clamp, which the score
                        // -= 37 below takes back.
                        score = (short) xPos;
                        break;
                    default:
                        break;
                }
                if (flickerToggle) {
                    xPos = 0;
                    // Row 5 counts up from the current score, the level's raw points, rather than
                    // from 0.
                    if (displayStep == 4) {
                        xPos = score;
                        spanValue = levelScore + perfectBonus + 2 * hitPercent + 5 * bestCombo + 5 * (timeBonus / 1000);
                    }
                    displayStep++;
                    if (displayStep > 5) {
                        score -= 37;
                        stageDone = true;
                        return;
                    }
                }
                return;
            }

            // Ending slideshow: each level picture from state 12 is shown while pairs of ending
            // strings slide in from opposite sides, meet in the middle and hold for 3 s. Two pairs
            // are shown per picture, the pictures wrap after five, and after 21 pairs
            // (stageTextIndex reaching 42) or on key 5 or FIRE state 51 closes the ending.
            case 13: {
                if (lastKeyCode != KEY_NUM5 && gameAction != FIRE) {
                    String labelA = TextRenderer.getString(6, stageTextIndex);
                    String labelB = TextRenderer.getString(6, stageTextIndex + 1);
                    TextRenderer.measureText(labelA, false);
                    TextRenderer.measureText(labelB, false);
                    switch (subState) {
                        case 0:
                            stageSlot = 0;
                            stageTextIndex = 0;
                            // Goes straight to subState 2, since state 12 already loaded the first
                            // picture.
                            subState += 2;
                            subCounter = 2;
                            return;
                        case 1:
                            // The current picture's frames are released before the next is
                            // preloaded; stageSlot wraps from 4 back to 0.
                            PngSpriteCache.releaseFrame(stageSlot + 1, true);
                            stageSlot++;
                            if (stageSlot >= levelOrder.length) {
                                stageSlot = 0;
                            }
                            PngSpriteCache.preloadSequence(stageSlot + 1, 0);
                            spriteList[0].sequenceIndex = (byte) (stageSlot + 1);
                            spriteList[0].setAnimation(0, 0, 0);
                            startSprites(spriteList);
                            stageStartTime = System.currentTimeMillis();
                            subState++;
                            subCounter = 2;
                            return;
                        case 2:
                            if (System.currentTimeMillis() - stageStartTime > 1000L) {
                                subState++;
                                String labelC = TextRenderer.getString(6, stageTextIndex);
                                String labelD = TextRenderer.getString(6, stageTextIndex + 1);
                                // xPos starts half the wider label's width left of the screen, so
                                // both labels begin fully off screen: one centred at xPos, the
                                // other at screenWidth - xPos.
                                xPos = -Math.max(TextRenderer.measureText(labelC, false), TextRenderer.measureText(labelD, false)) / 2;
                                yPos = centerY - TextRenderer.bounds[TextRenderer.bankIndex][1];
                            }
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            drawSprites(spriteList);
                            return;
                        case 3:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            drawSprites(spriteList);
                            TextRenderer.drawText(labelA, xPos, yPos, graphics, Graphics.HCENTER, -1);
                            TextRenderer.drawText(labelB, screenWidth - xPos, yPos + TextRenderer.rowHeights[TextRenderer.bankIndex], graphics, Graphics.HCENTER, -1);
                            // The labels move 10 pixels per frame until their centres meet at
                            // centerX; on a 240-wide screen a 100-pixel label needs 17 frames from
                            // -50.
                            xPos += 10;
                            if (xPos >= centerX) {
                                subState++;
                                stageStartTime = System.currentTimeMillis();
                                return;
                            }
                            break;
                        case 4:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            drawSprites(spriteList);
                            TextRenderer.drawText(labelA, centerX, yPos, graphics, Graphics.HCENTER, -1);
                            TextRenderer.drawText(labelB, centerX, yPos + TextRenderer.rowHeights[TextRenderer.bankIndex], graphics, Graphics.HCENTER, -1);
                            if (System.currentTimeMillis() - stageStartTime > 3000L) {
                                stageStartTime = System.currentTimeMillis();
                                stageTextIndex += 2;
                                if (stageTextIndex >= 42) {
                                    state = 51;
                                    return;
                                }
                                // subCounter counts pairs per picture: after the second pair
                                // subState drops from 4 to 1 to change picture, otherwise to 2 for
                                // the next pair.
                                subCounter--;
                                if (subCounter <= 0) {
                                    subState = subState - 3;
                                } else {
                                    subState = subState - 2;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                gameAction = 0;
                lastKeyCode = 0;
                state = 51;
                return;
            }

            // Story intro: six scenes, each playing intro animation stageSlot and then scrolling
            // string stageSlot of block 7 into a panel below the picture; the right key code skips
            // to the game load, and after the sixth scene the bars close towards state 32.
            case 15: {
                if (lastKeyCode == rightKeyCode) {
                    gameAction = 0;
                    lastKeyCode = 0;
                    subState = 0;
                    nextState = 32;
                    state = 20;
                    return;
                }
                switch (subState) {
                    case 0:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        stageSlot = 0;
                        stageTextIndex = 0;
                        subState++;
                        spriteList[0] = new Sprite(0, introFramesId, stageSlot, 0, 0, 0);
                        //文字初始化
                        TextRenderer.revealRate = 4;
                        TextRenderer.scrollY = TextRenderer.rowHeights[TextRenderer.bankIndex] - menuRowPitch;
                        TextRenderer.selectedRow = 0;
                        TextRenderer.rowFirst = 0;
                        TextRenderer.rowStep = 2;
                        TextRenderer.setBank(panelFramesId);
                        break;

                    case 1:
                        PngSpriteCache.releaseFrame(introFramesId, true);
                        PngSpriteCache.preloadSequence(introFramesId, stageSlot);
                        spriteList[0].setAnimation(stageSlot, 0, 0);
                        startSprites(spriteList);
                        TextRenderer.showText(TextRenderer.getString(7, stageSlot));
                        subState++;
                        break;

                    case 2: {
                        boolean allDone = updateSprites(spriteList);
                        drawSprites(spriteList);
                        if (allDone) {
                            subState++;
                        }
                        break;
                    }

                    case 3:
                        TextRenderer.update();
                        if (TextRenderer.dirty) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            drawSprites(spriteList);
                        }
                        // displayStep is the first frame of this scene's sequence; the text panel
                        // is placed just below it plus a gap of one fiftieth of the screen height.
                        displayStep = PngSpriteCache.groupFrameIndices[introFramesId][PngSpriteCache.sequenceFrames[introFramesId][stageSlot][0]][0] & 0xff;
                        if (TextRenderer.scrollPanel(0, PngSpriteCache.frameOffsets[introFramesId][displayStep][1] + PngSpriteCache.frames[introFramesId][displayStep].getHeight() + screenHeight / 50, graphics)) {
                            subState++;
                        }
                        break;

                    case 4:
                        stageSlot++;
                        stageTextIndex++;
                        if (stageSlot >= 6) {
                            subState = 0;
                            nextState = 32;
                            state = 20;
                            break;
                        }
                        subState = 1;
                        break;

                    default:
                        break;
                }
                // The bracketed string from block 8 is right-aligned at the bottom edge on every
                // frame of this state.
                TextRenderer.drawText(new StringBuffer().append("<").append(TextRenderer.getString(8, 6)).append(">").toString(), screenWidth - 1, screenHeight - TextRenderer.bounds[TextRenderer.bankIndex][1], graphics, Graphics.RIGHT, -1);
                return;
            }

            // Ends the run loop, which then saves the score and releases the MIDlet.
            case 16:
                running = false;
                return;

            // Submenus from the main menu (tables 2 and 4): once drawFrame reports true, run's
            // state 29 rebuilds the main menu without the reveal transition.
            case 17:
                TextRenderer.beginFrame();
                if (TextRenderer.drawFrame(graphics)) {
                    introPending = false;
                    state = 29;
                }
                return;

            // Help screen: two lines open outward from the middle of the selected menu row, the
            // text scrolls between them, then they close back and the main menu returns through
            // the reveal transition.
            case 18:
                switch (subState) {
                    case 0:
                        yPos = (PngSpriteCache.spriteBounds[panelFramesId][TextRenderer.selectedRow][1] & 0xff) - screenHeight / 64;
                        heightValue = (PngSpriteCache.spriteBounds[panelFramesId][TextRenderer.selectedRow][3] & 0xff) + screenHeight / 64;
                        offsetValue = -4;
                        subState++;
                        return;

                    case 1:
                        // The lines open by screenHeight / 32 per frame up to half the band; with
                        // screenHeight 320 and a 40-pixel row the band is 45 pixels, half 22,
                        // reached on the third frame from -4.
                        offsetValue += screenHeight / 32;
                        if (offsetValue >= heightValue >> 1) {
                            offsetValue = heightValue >> 1;
                            subState++;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0xffffaa33);
                        graphics.drawLine(0, yPos + (heightValue >> 1) - offsetValue, screenWidth, yPos + (heightValue >> 1) - offsetValue);
                        graphics.drawLine(0, yPos + (heightValue >> 1) + offsetValue, screenWidth, yPos + (heightValue >> 1) + offsetValue);
                        return;

                    case 2:
                        TextRenderer.update();
                        if (TextRenderer.dirty) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0xffffaa33);
                            graphics.drawLine(0, yPos, screenWidth, yPos);
                            graphics.drawLine(0, yPos + heightValue, screenWidth, yPos + heightValue);
                        }
                        if (TextRenderer.scrollPanel(0, 0, graphics)) {
                            subState++;
                        }
                        return;

                    case 3:
                        offsetValue -= screenHeight / 32;
                        if (offsetValue <= 0) {
                            offsetValue = 0;
                            subState = 0;
                            introPending = true;
                            gameAction = 0;
                            lastKeyCode = 0;
                            state = 29;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, yPos + (heightValue >> 1) - offsetValue);
                        // While closing, everything outside the narrowing band is blacked out, so
                        // the text shows only between the lines.
                        graphics.fillRect(0, yPos + (heightValue >> 1) + offsetValue, screenWidth, screenHeight - (yPos + (heightValue >> 1) - offsetValue));
                        graphics.setColor(0xffffaa33);
                        graphics.drawLine(0, yPos + (heightValue >> 1) - offsetValue, screenWidth, yPos + (heightValue >> 1) - offsetValue);
                        graphics.drawLine(0, yPos + (heightValue >> 1) + offsetValue, screenWidth, yPos + (heightValue >> 1) + offsetValue);
                        return;

                    default:
                        return;
                }

            case 20:
            case 21:
                // shutter transition: 20 closes the bars, 21 opens them over the next screen
                switch (subState) {
                    case 0:
                        // Band heights are stored in bytes, so they stay within range while
                        // ceil(screenHeight / 8) is at most 127.
                        barHeights = new byte[8];
                        subState++;
                        subCounter = 0;
                        return;

                    case 1:
                        // Eight bands of ceil(screenHeight / 8) pixels; bars grow by an eighth of
                        // a band per frame and a new bar starts every barDelayMs, top to bottom.
                        // 320 pixels gives 40-pixel bands growing 5 a frame, and the step ends
                        // when the eighth bar is full.
                        heightValue = screenHeight / 8 * 8 < screenHeight ? screenHeight / 8 + 1 : screenHeight / 8;
                        for (int idx = 0; idx <= subCounter; idx++) {
                            barHeights[idx] += heightValue / 8;
                            if (barHeights[idx] >= heightValue) {
                                barHeights[idx] = (byte) heightValue;
                            }
                        }
                        if (System.currentTimeMillis() - stageStartTime >= barDelayMs) {
                            // Takes frameNow rather than the current time, so the next bar's delay
                            // counts from this frame's start.
                            stageStartTime = frameNow;
                            if (subCounter < barHeights.length - 1) {
                                subCounter++;
                            }
                            if (barHeights[barHeights.length - 1] >= heightValue) {
                                subState++;
                                subCounter = 0;
                            }
                        }
                        // Opening (21) first draws the next screen underneath: introImage if set,
                        // then activeSprites.
                        if (state == 21) {
                            if (introImage != null) {
                                if (screenHeight > introImage.getHeight() || screenWidth > introImage.getWidth()) {
                                    graphics.setColor(-16777216);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                }
                                graphics.drawImage(introImage, introX, introY, Graphics.LEFT | Graphics.TOP);
                            }
                            if (activeSprites != null) {
                                drawSprites(activeSprites);
                            }
                        }
                        // barColor is never assigned, so the bars are black.
                        graphics.setColor(barColor);
                        for (loopIndex = 0; loopIndex < 8; loopIndex++) {
                            if (state == 20) {
                                // Closing (20) draws each bar centred in its band so bands fill
                                // from the middle; opening draws the remaining gap centred, so
                                // bands open from their middles.
                                graphics.fillRect(0, loopIndex * heightValue + heightValue / 2 - barHeights[loopIndex] / 2, screenWidth, barHeights[loopIndex]);
                            } else {
                                graphics.fillRect(0, loopIndex * heightValue + heightValue / 2 - (heightValue / 2 - barHeights[loopIndex] / 2), screenWidth, heightValue - barHeights[loopIndex]);
                            }
                        }
                        return;

                    case 2:
                        // The reveal image and sprite list are cleared and the transition hands
                        // over to nextState.
                        introImage = null;
                        activeSprites = null;
                        subState = 0;
                        subCounter = 0;
                        barHeights = null;
                        state = nextState;
                        introX = 0;
                        introY = 0;
                        break;

                    default:
                        break;
                }
                return;

            // Both first-menu choices set sound on or off, load the main menu (state 4) and,
            // through introPending, reveal it with a transition.
            case 22:
                introPending = true;
                SoundPlayer.soundOn = true;
                state = 4;
                nextState = 29;
                return;

            case 23:
                introPending = true;
                SoundPlayer.soundOn = false;
                state = 4;
                nextState = 29;
                return;

            // Opens table 2, five plain rows from block 0, saving the main menu cursor in
            // cursorState so state 29 can restore it.
            case 24:
                cursorState = TextRenderer.cursorDefault;
                TextRenderer.bankIndex = menuFontId;
                TextRenderer.scrollY = 0;
                TextRenderer.colorHighlight = 0xaa7744;
                TextRenderer.colorShadow = 0x442200;
                TextRenderer.colorDim = 0x663300;
                loadTextTable(2);
                TextRenderer.layoutMenu(2, centerX, centerY, screenWidth + 20, 0, true, 4,
                        menuTexts, menuSubTexts, menuTextFlags, menuOptionFlags, menuOptionIds,
                        16, null, titleText, true, true, false, menuFontId, menuFontId, 1);
                clearTextCache();
                state = 17;
                return;

            // Help text: string 7 of block 0 is prepared with reveal rate 1, then the bars close
            // towards state 18.
            case 25:
                cursorState = TextRenderer.cursorDefault;
                TextRenderer.revealRate = 1;
                TextRenderer.scrollY = 0;
                TextRenderer.selectedRow = 0;
                TextRenderer.rowFirst = 0;
                TextRenderer.rowStep = 0;
                TextRenderer.showText(TextRenderer.getString(0, 7));
                nextState = 18;
                state = 20;
                return;

            // Start game: the bars close, then run's state 30 leaves the menu.
            case 26:
                nextState = 30;
                state = 20;
                return;

            // Options menu (table 4, titled); its sound row is preset from SoundPlayer.soundOn,
            // and handleCommand also starts or stops the pulse sound when it changes.
            case 27:
                cursorState = TextRenderer.cursorDefault;
                TextRenderer.bankIndex = menuFontId;
                TextRenderer.scrollY = 0;
                TextRenderer.colorText = 0x663300;
                TextRenderer.colorHighlight = 0xaa7744;
                TextRenderer.colorShadow = 0x442200;
                TextRenderer.colorDim = 0x663300;
                TextRenderer.colorBack = 0x885522;
                loadTextTable(4);
                menuOptionFlags[0] = (byte) (SoundPlayer.soundOn ? 0 : 1);
                TextRenderer.layoutMenu(4, centerX, centerY, screenWidth - screenWidth / 10, 0, true, 4,
                        menuTexts, menuSubTexts, menuTextFlags, menuOptionFlags, menuOptionIds,
                        6, null, titleText, true, true, false, menuFontId, menuFontId, 1);
                clearTextCache();
                state = 17;
                return;

            // Quit from the pause menu: all game assets are freed and the main menu reloads
            // through state 46 after the bars close.
            case 28:
                PngSpriteCache.releaseSprite(levelSheetId);
                PngSpriteCache.releaseSprite(digitFontSheetId);
                PngSpriteCache.releaseSprite(bigFontSheetId);
                PngSpriteCache.releaseSprite(hudSheetId);
                PngSpriteCache.releaseSprite(menuDrawId);
                PngSpriteCache.releaseSprite(gameOverSheetId);
                PngSpriteCache.releaseFrame(levelFramesId, false);
                PngSpriteCache.releaseFrame(panelSpriteId, false);
                PngSpriteCache.releaseFrame(ballSpriteId, false);
                TextRenderer.releaseBank(bigFontId, false);
                TextRenderer.releaseBank(digitFontId, false);
                TextRenderer.freeBlock(1);
                TextRenderer.reset();
                SoundPlayer.release();
                TextRenderer.rebuildBank(menuFontId);
                clearSprites(spriteList);
                state = 20;
                nextState = 46;
                return;

            // After the intro: the pulse sound stops, intro assets are freed, then the shared game
            // assets load (state 6) followed by the first level (state 33).
            case 32:
                SoundPlayer.stop(pulseSoundId);
                PngSpriteCache.releaseFrame(introFramesId, false);
                TextRenderer.reset();
                clearSprites(spriteList);
                TextRenderer.freeBlock(7);
                PngSpriteCache.releaseSprite(introSheetId);
                TextRenderer.releaseBank(menuFontId, true);
                nextState = 33;
                state = 6;
                return;

            // Gameplay frame: background and level sprites in layer order, the HUD and, while a
            // target is pending, the target box.
            case 34:
                if (screenHeight > PngSpriteCache.frames[levelFramesId][0].getHeight() || screenWidth > PngSpriteCache.frames[levelFramesId][0].getWidth()) {
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                drawSprites(spriteList);
                drawBallOverlay();
                if (spawnPending) {
                    drawTargetBox();
                }
                return;

            // Level intro dialog: the text reveals while the panel scrolls; once scrollPanel
            // reports done, the menu font and panel frames are released and state 36 leads to the
            // countdown.
            case 38:
                TextRenderer.update();
                if (TextRenderer.dirty) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawSprites(spriteList);
                }
                // yPos sums the height and vertical offsets of the first frame in the panel group
                // for the selected row (every third sequence from groupBase); screenHeight - yPos
                // is the scroll target, and states 45 and 49 use the same sum.
                loopIndex = PngSpriteCache.sequenceFrames[panelFramesId][TextRenderer.groupBase + TextRenderer.selectedRow * 3][1];
                spanValue = PngSpriteCache.groupFrameIndices[panelFramesId][loopIndex][0] & 0xff;
                yPos = PngSpriteCache.frames[panelFramesId][spanValue].getHeight() + PngSpriteCache.frameOffsets[panelFramesId][spanValue][1] + PngSpriteCache.groupOffsets[panelFramesId][loopIndex][0][1] + PngSpriteCache.frameDeltas[panelFramesId][TextRenderer.groupBase + TextRenderer.selectedRow * 3][0][1] + PngSpriteCache.frameDeltas[panelFramesId][TextRenderer.groupBase + TextRenderer.selectedRow * 3][1][1];
                if (TextRenderer.scrollPanel(0, screenHeight - yPos, graphics)) {
                    TextRenderer.releaseBank(menuFontId, true);
                    PngSpriteCache.releaseFrame(panelFramesId, true);
                    state = 36;
                }
                return;

            case 39://游戏进入动画
                // Countdown: string 2 of block 8 blinks in the big font every 500 ms with a tick
                // each time it shows, three times in 3 s, then state 40 starts play; on a fresh
                // start the sprites are cleared here for state 40 to rebuild.
                drawSprites(spriteList);
                // The HUD is drawn only when the ball frame set is allocated and its first frame
                // exists.
                if (PngSpriteCache.frameAllocated[ballSpriteId] && PngSpriteCache.frames[ballSpriteId][0] != null) {
                    drawBallOverlay();
                }
                if (subCounter % 2 == 1) {
                    TextRenderer.bankIndex = bigFontId;
                    TextRenderer.drawText(TextRenderer.getString(8, 2), centerX, centerY - TextRenderer.bounds[bigFontId][1] / 2, graphics, Graphics.HCENTER, -1);
                }
                if (System.currentTimeMillis() - stageStartTime > 500L) {
                    stageStartTime = System.currentTimeMillis();
                    subCounter++;
                    if (subCounter % 2 == 1) {
                        SoundPlayer.play(tickSoundId);
                    }
                    if (subCounter == 6) {
                        subCounter = 0;
                        state = 40;
                        if (!ballsAnimating) {
                            TextRenderer.releaseBank(bigFontId, true);
                            PngSpriteCache.releaseFrame(levelFramesId, true);
                            clearSprites(spriteList);
                        }
                    }
                }
                return;

            case 41://关卡结束
                // Level cleared: the last frame is drawn with the HUD, the level sheet released,
                // the high score updated, then the level-complete dialog (state 48).
                drawSprites(spriteList);
                drawBallOverlay();
                PngSpriteCache.releaseSprite(levelSheetId);
                if (score > highScore) {
                    highScore = score;
                }
                state = 48;
                return;

            // Ball lost: string 4 of block 8 shows for 2.3 s, then ballCount drops and the ball
            // animation plays with the gauge. Afterwards the round ends with no balls left (state
            // 44), or the level's gauge and timings reset and the countdown replays with the level
            // sprites kept.
            case 43:
                if (subState == 0) {
                    TextRenderer.bankIndex = bigFontId;
                    TextRenderer.drawText(TextRenderer.getString(8, 4), centerX, centerY - TextRenderer.bounds[bigFontId][1] / 2, graphics, Graphics.HCENTER, -1);
                    drawBallOverlay();
                    if (System.currentTimeMillis() - stageStartTime > 2300L) {
                        subState++;
                        drawSprites(spriteList);
                        drawBallOverlay();
                        ballCount--;
                        startSprites(activeSprites);
                    }
                    return;
                }
                if (subState == 1) {
                    if (updateSprites(activeSprites)) {
                        subState++;
                    }
                    drawSprites(activeSprites);
                    drawGauge();
                    return;
                }
                if (subState == 2) {
                    clearSprites(activeSprites);
                    activeSprites = null;
                    subState = 0;
                    if (ballCount == 0) {
                        TextRenderer.releaseBank(bigFontId, true);
                        state = 44;
                        return;
                    }
                    resetLevelStats();
                    lastSpawnTime = frameNow;
                    ballsAnimating = true;
                    state = 39;
                    return;
                }
                return;

            // Ball-out dialog; when the scroll finishes the level's frames are released and the
            // bars close towards the continue panel setup in run's state 8.
            case 45:
                TextRenderer.update();
                if (TextRenderer.dirty) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawSprites(spriteList);
                    drawBallOverlay();
                }
                loopIndex = PngSpriteCache.sequenceFrames[panelFramesId][TextRenderer.groupBase + TextRenderer.selectedRow * 3][1];
                spanValue = PngSpriteCache.groupFrameIndices[panelFramesId][loopIndex][0] & 0xff;
                yPos = PngSpriteCache.frames[panelFramesId][spanValue].getHeight() + PngSpriteCache.frameOffsets[panelFramesId][spanValue][1] + PngSpriteCache.groupOffsets[panelFramesId][loopIndex][0][1] + PngSpriteCache.frameDeltas[panelFramesId][TextRenderer.groupBase + TextRenderer.selectedRow * 3][0][1] + PngSpriteCache.frameDeltas[panelFramesId][TextRenderer.groupBase + TextRenderer.selectedRow * 3][1][1];
                if (TextRenderer.scrollPanel(0, screenHeight - yPos, graphics)) {
                    PngSpriteCache.releaseFrame(panelFramesId, true);
                    PngSpriteCache.releaseFrame(levelFramesId, true);
                    PngSpriteCache.releaseFrame(ballSpriteId, true);
                    clearSprites(spriteList);
                    state = 20;
                    nextState = 8;
                }
                return;

            // 46 reloads the main menu, 47 reruns the level intro after a continue; both only
            // reroute.
            case 46:
                state = 4;
                nextState = 29;
                return;

            case 47:
                state = 37;
                return;

            // Level-complete dialog; when the scroll finishes text block 1 is freed and run's
            // state 10 builds the results.
            case 49:
                TextRenderer.update();
                if (TextRenderer.dirty) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawSprites(spriteList);
                    drawBallOverlay();
                }
                loopIndex = PngSpriteCache.sequenceFrames[panelFramesId][TextRenderer.groupBase + TextRenderer.selectedRow * 3][1];
                spanValue = PngSpriteCache.groupFrameIndices[panelFramesId][loopIndex][0] & 0xff;
                yPos = PngSpriteCache.frames[panelFramesId][spanValue].getHeight() + PngSpriteCache.frameOffsets[panelFramesId][spanValue][1] + PngSpriteCache.groupOffsets[panelFramesId][loopIndex][0][1] + PngSpriteCache.frameDeltas[panelFramesId][TextRenderer.groupBase + TextRenderer.selectedRow * 3][0][1] + PngSpriteCache.frameDeltas[panelFramesId][TextRenderer.groupBase + TextRenderer.selectedRow * 3][1][1];
                if (TextRenderer.scrollPanel(0, screenHeight - yPos, graphics)) {
                    PngSpriteCache.releaseFrame(panelFramesId, true);
                    TextRenderer.freeBlock(1);
                    state = 10;
                }
                return;

            // Pause menu: when drawFrame reports true the sprites are reactivated, the spawn timer
            // restarts and the span since stageStartTime is added to pausedTime, which state 34
            // subtracts from the level's play time.
            case 50:
                TextRenderer.beginFrame();
                if (TextRenderer.drawFrame(graphics)) {
                    TextRenderer.releaseBank(menuFontId, true);
                    startSprites(spriteList);
                    lastSpawnTime = frameNow;
                    pausedTime += System.currentTimeMillis() - stageStartTime;
                }
                return;

            case 51://游戏结束
                // Ending closes: slideshow counters reset, block 6 freed, the five level pictures
                // (ids 1 to 5) released and the main menu reloaded after the bars close.
                subState = 0;
                stageSlot = 0;
                stageTextIndex = 0;
                TextRenderer.freeBlock(6);
                for (int idx = 0; idx < 5; idx++) {
                    PngSpriteCache.releaseSprite(idx + 1);
                    PngSpriteCache.releaseFrame(idx + 1, false);
                }
                clearSprites(spriteList);
                SoundPlayer.release();
                state = 20;
                nextState = 46;
                return;

            default:
                return;
        }
        // loading screens
        drawProgressBar(graphics, centerY, centerX);
        // The bar is drawn at centerY with half the screen width; when run has set loadProgress to
        // 100 it is reset and the loading state hands over to nextState.
        if (loadProgress >= 100) {
            loadProgress = 0;
            state = nextState;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Helper methods
    private static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        // Vertical gradient in steps bands of equal height, rounded up to cover the area: height
        // 320 with 20 steps gives 16-pixel bands, 321 gives 17. Band i takes each channel as
        // fromColor plus i / steps of the difference, so the last band stops one step short of
        // toColor.
        int fromR = (fromColor >> 16) & 0xff;
        int fromG = (fromColor >> 8) & 0xff;
        int fromB = fromColor & 0xff;
        int toR = (toColor >> 16) & 0xff;
        int toG = (toColor >> 8) & 0xff;
        int toB = toColor & 0xff;

        int stepHeight = height / steps * steps < height ? height / steps + 1 : height / steps;
        for (int step = 0; step < steps; step++) {
            graphics.setColor(fromR + (toR - fromR) * step / steps,
                    fromG + (toG - fromG) * step / steps,
                    fromB + (toB - fromB) * step / steps);
            graphics.fillRect(x, y + step * stepHeight, width, stepHeight);
        }
    }

    private static void resetRoundState() {
        // New run: score 0, first level, three balls and one continue.
        score = 0;
        levelIndex = 0;
        ballCount = 3;
        livesLeft = 1;
    }

    private static void resetLevelStats() {
        // Tuning comes from the tables for levelOrder[levelIndex]: level value 0 starts with gauge
        // 15, responseTime 800 and spawnDelay 800. Also runs after a lost ball and after a
        // continue, so the counters and pause time restart there too.
        gauge = gaugeStart[levelOrder[levelIndex]];
        responseTime = responseTimeStart[levelOrder[levelIndex]];
        spawnDelay = spawnDelayStart[levelOrder[levelIndex]];
        lastSpawnTime = frameNow;
        bestCombo = 0;
        hitCount = 0;
        shotCount = 0;
        elapsedTime = 0L;
        perfectBonus = 0;
        pausedTime = 0L;
    }

    private static void setBallSpeed(int level) {
        // Rewrites the first three frame durations of row 1's normal animation to 5, 3 and 5 plus
        // level, e.g. 7, 5, 7 at level 2; called every gameplay frame, so they track the gauge.
        PngSpriteCache.frameDurations[levelFramesId][pathTable[levelOrder[levelIndex]][1][0]][0] = (byte) (5 + level);
        PngSpriteCache.frameDurations[levelFramesId][pathTable[levelOrder[levelIndex]][1][0]][1] = (byte) (3 + level);
        PngSpriteCache.frameDurations[levelFramesId][pathTable[levelOrder[levelIndex]][1][0]][2] = (byte) (5 + level);
    }

    private static void drawBallOverlay() {
        // HUD: group ballCount of the ball frame set, the gauge, and the score as four digits at
        // the frame set's first bounds box, drawn in the digit font with the previous bank
        // restored afterwards.
        PngSpriteCache.drawGroup(ballSpriteId, ballCount, 0, 0, graphics);
        drawGauge();
        int savedBank = TextRenderer.bankIndex;
        TextRenderer.bankIndex = digitFontId;
        TextRenderer.drawDigits(formatNumber(score, 4),
                PngSpriteCache.spriteBounds[ballSpriteId][0][0],
                PngSpriteCache.spriteBounds[ballSpriteId][0][1],
                false, graphics);
        TextRenderer.bankIndex = savedBank;
    }

    private static void drawGauge() {
        // Covers the empty part of the gauge bar, the second bounds box, from gauge % of its width
        // to its end; a 100-pixel bar at gauge 30 is covered from 30 to 100. The colour's low 24
        // bits are zero, so it draws black.
        graphics.setColor(-2013265920);
        widthValue = PngSpriteCache.spriteBounds[ballSpriteId][1][2] * gauge / 100;
        if (!levelComplete) {
            graphics.fillRect(PngSpriteCache.spriteBounds[ballSpriteId][1][0] + widthValue,
                    PngSpriteCache.spriteBounds[ballSpriteId][1][1],
                    PngSpriteCache.spriteBounds[ballSpriteId][1][2] - widthValue,
                    PngSpriteCache.spriteBounds[ballSpriteId][1][3]);
        } else {
            // full gauge flashes in shades of grey
            int shade;
            // shade cycles from 3 to 14 with frameCounter; repeating that nibble in all eight
            // positions gives an even grey, e.g. shade 5 makes 0x55555555, drawn as 0x555555.
            int packed = (shade = frameCounter % 12 + 3) << 28 | shade << 24 | shade << 20 | shade << 16 | shade << 12 | shade << 8 | shade << 4 | shade;
            graphics.setColor(packed);
            graphics.fillRect(PngSpriteCache.spriteBounds[ballSpriteId][1][0],
                    PngSpriteCache.spriteBounds[ballSpriteId][1][1],
                    PngSpriteCache.spriteBounds[ballSpriteId][1][2],
                    PngSpriteCache.spriteBounds[ballSpriteId][1][3]);
        }
    }

    private static void drawTargetBox() {
        // Draws the target picture for chosenSlot, ball frames 3 to 6 for slots 0 to 3, at the
        // level's first bounds box; after a hit, six short red strokes mark its corners and top
        // and bottom midpoints.
        xPos = PngSpriteCache.spriteBounds[levelFramesId][0][0];
        yPos = PngSpriteCache.spriteBounds[levelFramesId][0][1];
        widthValue = PngSpriteCache.spriteBounds[levelFramesId][0][2];
        heightValue = PngSpriteCache.spriteBounds[levelFramesId][0][3];
        graphics.drawImage(PngSpriteCache.frames[ballSpriteId][3 + chosenSlot], xPos, yPos, Graphics.LEFT | Graphics.TOP);
        if (flashPending) {
            graphics.setColor(0xffff2211);
            graphics.drawLine(xPos - 3, yPos - 3, xPos + 1, yPos + 1);
            graphics.drawLine(xPos + widthValue / 2, yPos - 2, xPos + widthValue / 2, yPos - 5);
            graphics.drawLine(xPos + widthValue, yPos + 1, xPos + widthValue + 4, yPos - 3);
            graphics.drawLine(xPos + 1, yPos + heightValue - 1, xPos - 3, yPos + heightValue + 3);
            graphics.drawLine(xPos + widthValue / 2, yPos + heightValue + 2, xPos + widthValue / 2, yPos + heightValue + 5);
            graphics.drawLine(xPos + widthValue, yPos + heightValue - 1, xPos + widthValue + 4, yPos + heightValue + 3);
        }
    }

    private static String formatNumber(int value, int digits) {
        // Fixed-width, zero-padded decimal keeping the lowest digits: 7 with 4 digits gives "0007"
        // and 12345 gives "2345".
        digitBuffer.setLength(digits);
        for (int pos = 0; pos < digits; pos++) {
            int digit = value % 10;
            digitBuffer.setCharAt(digits - 1 - pos, (char) (digit + '0'));
            value /= 10;
        }
        return digitBuffer.toString();
    }

    private static int addSprite(Sprite[] list, Sprite sprite) {
        // Puts the sprite in the first empty slot and returns its index, or returns -1 and drops
        // it when every slot is taken.
        int idx = 0;
        while (list[idx] != null) {
            idx++;
            if (idx >= list.length) {
                return -1;
            }
        }
        list[idx] = sprite;
        return idx;
    }

    private static void clearSprites(Sprite[] list) {
        // Empties every slot and asks for a collection so the released sprites can be reclaimed.
        for (int idx = 0; idx < list.length; idx++) {
            list[idx] = null;
        }
        System.gc();
    }

    private static void drawSprites(Sprite[] list) {
        // Draws layer by layer from -4 to 4, array order within a layer; a sprite whose layer lies
        // outside that range is never drawn.
        for (int layer = -4; layer <= 4; layer++) {
            for (int idx = 0; idx < list.length; idx++) {
                if (list[idx] != null && list[idx].layer == layer) {
                    list[idx].draw(graphics);
                }
            }
        }
    }

    private static boolean updateSprites(Sprite[] list) {
        // Updates every non-null sprite and returns true only if all of them report animFinished
        // afterwards; an empty list gives true.
        boolean allIdle = true;
        for (int layer = -4; layer <= 4; layer++) {
            for (int idx = 0; idx < list.length; idx++) {
                if (list[idx] != null) {
                    list[idx].update();
                    if (!list[idx].animFinished) {
                        allIdle = false;
                    }
                }
            }
        }
        return allIdle;
    }

    private static void startSprites(Sprite[] list) {
        // Activates every non-null sprite, used after building a list, after a finished animation
        // and when the pause menu closes.
        for (int idx = 0; idx < list.length; idx++) {
            if (list[idx] != null) {
                list[idx].activate();
            }
        }
    }

    private static void stopSprites(Sprite[] list) {
        // Deactivates every non-null sprite, freezing the level scene behind the pause menu.
        for (int idx = 0; idx < list.length; idx++) {
            if (list[idx] != null) {
                list[idx].deactivate();
            }
        }
    }

    private static void drawProgressBar(Graphics graphics, int y, int width) {
        // Bar length is width * loadProgress / 100; paint passes half the screen width, so on a
        // 240-wide screen 60 % gives 72 pixels. Every other column is drawn with green rising from
        // 127 to 255 across the full width, inside a white rounded outline 4 pixels wider.
        int barValue = width * loadProgress * 1000 / 100000;
        graphics.setColor(-1);
        widthValue = width + 4;
        heightValue = 8;
        xPos = centerX - width / 2 - 2;
        yPos = y - heightValue / 2 - 2;
        graphics.setColor(-1);
        graphics.drawRoundRect(xPos, yPos, widthValue, heightValue, 2, 2);

        widthValue = barValue;
        heightValue = 4;
        xPos = centerX - width / 2;
        yPos = y - heightValue / 2 - 2;
        for (int px = 0; px <= barValue; px++) {
            if (px % 2 == 0) {
                graphics.setColor(128, 127 + px * 128 / width, 128);
                graphics.drawLine(xPos + px, yPos, xPos + px, yPos + heightValue);
            }
        }
    }

    private void flushScreen() {
        // serviceRepaints waits until paint has finished, so a loadProgress of 100 switches state
        // before the loading step returns.
        repaint();
        serviceRepaints();
    }

    private static void clearTextCache() {
        // Drops the menu text arrays built by loadTextTable or state 10.
        titleText = null;
        menuTexts = null;
        menuTextFlags = null;
        menuSubTexts = null;
        menuOptionFlags = null;
        menuOptionIds = null;
    }

    private static void loadTextTable(int table) {
        // Expands one sceneTable row into the parallel menu arrays. Table 3 item 131088 = 0x20000
        // | 16 is text 16 of block 8 with the two option strings 21 and 22 and option id 0; 65553
        // = 0x10000 | 17 is text 17 with id 28; rows without either bit are plain text.
        menuTexts = new String[sceneTable[table][2]];
        menuTextFlags = new byte[sceneTable[table][2]];
        menuSubTexts = new String[sceneTable[table][2]][];
        menuOptionFlags = new byte[sceneTable[table][2]];
        menuOptionIds = new byte[sceneTable[table][2]];
        titleText = null;
        int pos = 3;
        if (sceneTable[table][1] >= 0) {
            titleText = TextRenderer.getString(sceneTable[table][0], sceneTable[table][1]);
        }
        for (int row = 0; row < sceneTable[table][2]; row++) {
            int entry;
            if (((entry = sceneTable[table][pos]) & 0x20000) != 0) {
                // pos moves one step for the entry, one for the option count, one per option
                // string, then the loop end moves it past the option id.
                menuTexts[row] = TextRenderer.getString(sceneTable[table][0], entry & ~0x20000);
                menuTextFlags[row] = 1;
                pos++;
                menuSubTexts[row] = new String[sceneTable[table][pos]];
                menuOptionFlags[row] = 0;
                pos++;
                for (int sub = 0; sub < menuSubTexts[row].length; sub++) {
                    menuSubTexts[row][sub] = TextRenderer.getString(sceneTable[table][0], sceneTable[table][pos + sub]);
                }
                pos += menuSubTexts[row].length;
                menuOptionIds[row] = (byte) sceneTable[table][pos];
            } else if ((entry & 0x10000) != 0) {
                menuTexts[row] = TextRenderer.getString(sceneTable[table][0], entry & ~0x10000);
                menuTextFlags[row] = 1;
                pos++;
                menuOptionIds[row] = (byte) sceneTable[table][pos];
            } else {
                menuTexts[row] = TextRenderer.getString(sceneTable[table][0], entry);
            }
            pos++;
        }
    }

    // pack file: entry count (2 bytes), one 4-byte offset per entry, then the entry data
    private static boolean loadResourceFile(String path, boolean flag) {
        // Pack format: a little-endian 2-byte count, then that many little-endian 4-byte offsets
        // relative to the data; the last offset marks the end, so entries 0 to count - 2 are
        // usable. With flag false every entry is read now, back to back from the end of the table;
        // with flag true only the table is kept for loadEntry. Returns false on any exception.
        unloadResourceFile();
        resourcePath = path;
        try {
            InputStream in;
            // An absolute path such as "/c" is looked up from the root of the application's
            // resources.
            resourceCount = (in = path.getClass().getResourceAsStream(path)).read() & 0xff;
            resourceCount += (in.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];
            for (int idx = 0; idx < resourceCount; idx++) {
                resourceOffsets[idx] = in.read() & 0xff;
                resourceOffsets[idx] += (in.read() & 0xff) << 8;
                resourceOffsets[idx] += (in.read() & 0xff) << 16;
                resourceOffsets[idx] += (in.read() & 0xff) << 24;
            }
            resourceData = new byte[resourceCount][];
            if (!flag) {
                for (int idx2 = 0; idx2 < resourceCount - 1; idx2++) {
                    int size;
                    // Zero-size entries stay null, which getEntryBytes reports as absent.
                    if ((size = resourceOffsets[idx2 + 1] - resourceOffsets[idx2]) > 0) {
                        resourceData[idx2] = new byte[size];
                        int got = 0;
                        int read;
                        // read may return fewer bytes than asked, so it repeats until the entry is
                        // full or the stream ends.
                        do {
                            read = in.read(resourceData[idx2], got, resourceData[idx2].length - got);
                            got += read;
                        } while (read != -1 && got < resourceData[idx2].length);
                    }
                }
            }
            in.close();
            System.gc();
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    private static void unloadResourceFile() {
        // Every loadResourceFile starts here, so only one pack is open at a time.
        resourcePath = null;
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    private static void releaseEntry(int entry) {
        // Drops a loaded entry once it has been decoded; getEntryBytes then returns null for it
        // until loadEntry reads it again.
        if (entry < 0 || entry >= resourceCount - 1 || resourceData == null) {
            return;
        }
        resourceData[entry] = null;
    }

    private static void loadEntry(int entry) {
        // For packs opened with flag true: reopens the file, skips the count, the offset table and
        // the entry's offset, then reads the entry; with 16 offsets, an entry at offset 5000
        // starts 5000 + 64 + 2 = 5066 bytes in. Does nothing if already loaded or out of range.
        if (entry < 0 || entry >= resourceCount - 1 || resourceData == null) {
            return;
        } else if (resourceData[entry] != null) {
            return;
        }
        try {
            InputStream in = resourcePath.getClass().getResourceAsStream(resourcePath);
            int got = 0;
            long skipped, left = resourceOffsets[entry] + 4 * resourceCount + 2;
            // skip may skip fewer bytes than asked, so it repeats until the target is reached or
            // no progress is made.
            while (left > 0 && (skipped = in.skip(left)) > 0) {
                left -= skipped;
            }
            int size;
            if ((size = resourceOffsets[entry + 1] - resourceOffsets[entry]) > 0) {
                resourceData[entry] = new byte[size];

                int read;
                do {
                    read = in.read(resourceData[entry], got, resourceData[entry].length - got);
                    got += read;
                } while (read != -1 && got < resourceData[entry].length);
            }
            in.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    private static byte[] getEntryBytes(int entry) {
        // Returns the loaded bytes, or null for an out-of-range or empty entry, or one not yet
        // loaded or already released; for packs opened with flag true, loadEntry must come first.
        if (entry < 0 || entry >= resourceCount - 1) {
            return null;
        }
        if (resourceOffsets[entry + 1] - resourceOffsets[entry] == 0) {
            return null;
        }
        return resourceData[entry];
    }

    public static void handleCommand(int command, int value) {
        // screenType 3 and 4 match the table numbers the pause and options menus pass to
        // layoutMenu, and commands 0 and 2 match the option ids of their sound rows; value 0, the
        // first option, means sound on. The options menu also starts or stops the pulse sound at
        // once.
        switch (TextRenderer.screenType) {
            case 3:
                switch (command) {
                    case 0:
                    case 2:
                        SoundPlayer.soundOn = value == 0;
                        break;
                }
                break;

            case 4:
                switch (command) {
                    case 0:
                    case 2:
                        if (value == 0) {
                            SoundPlayer.soundOn = true;
                            SoundPlayer.play(pulseSoundId);
                        } else {
                            SoundPlayer.soundOn = false;
                            SoundPlayer.stop(pulseSoundId);
                        }
                        break;
                }
                break;

        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Event handlers
    public final void sizeChanged(int width, int height) {
        // Rereads the canvas size instead of using the parameters and recomputes the centre used
        // by later layout.
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    public final void hideNotify() {
        // Drops any pending key and stops the run loop in its wait until showNotify.
        gameAction = 0;
        lastKeyCode = 0;
        paused = true;
    }

    public final void showNotify() {
        // Keys pressed before resuming are discarded so they are not taken as input.
        gameAction = 0;
        lastKeyCode = 0;
        paused = false;
    }

    public final void keyPressed(int keyCode) {
        // Only the latest press is kept; run and paint consume it by clearing both fields.
        lastKeyCode = keyCode;
        gameAction = getGameAction(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // A press released before the next run or paint pass reads it is never seen.
        lastKeyCode = 0;
        gameAction = 0;
    }

    private static boolean saveScore() {
        // Stores highScore as a 4-byte big-endian int in record 1 of a new store: the old store is
        // deleted first, so setRecord(1) raises InvalidRecordIDException and addRecord creates
        // record 1. Returns false on I/O or record store errors, and the store is closed in every
        // case.
        RecordStore store = null;
        try {
            try {
                RecordStore.deleteRecordStore("KOSC2");
            } catch (RecordStoreNotFoundException e) {//删除失败也没关系
            }
            store = RecordStore.openRecordStore("KOSC2", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(); //创建输出流
            DataOutputStream dos;
            (dos = new DataOutputStream(baos)).writeInt(highScore);//将数据存放到输出流中
            dos.flush();
            byte[] b = baos.toByteArray(); //将数据转换为字节数组
            try {
                store.setRecord(1, b, 0, b.length);
            } catch (InvalidRecordIDException irie) {
                store.addRecord(b, 0, b.length); //在数据库中加入记录
            }
            dos.close();
            baos.close();
        } catch (IOException ex) {
            return false;
        } catch (RecordStoreException ex) {
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException ex) {
            } catch (RecordStoreException ex) {
            }
        }
        return true;
    }

    private static boolean loadScore() {
        // Reads the int back from record 1; with a new store or no record the exception path
        // returns false and highScore keeps its default.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("KOSC2", true);
            ByteArrayInputStream baos = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream dis;
            highScore = (dis = new DataInputStream(baos)).readInt();
            dis.close();
            baos.close();
        } catch (IOException ex) {
            return false;
        } catch (RecordStoreException ex) {
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException ex) {
            } catch (RecordStoreException ex) {
            }
        }
        return true;
    }
}
