/*
 * Runs a vertically scrolling shooter on a 240 x 320 MIDP canvas. One thread in run() steps a
 * state machine keyed by screenId: it calls the update routine for the current screen, then calls
 * repaint() and serviceRepaints() so that paint() draws the same screen before the next pass. All
 * gameplay objects live in two static int tables of sixty four-word entries, enemyObjects and
 * playerBullets. createObject fills them from an eight-byte record per type in the level data,
 * updateGame advances them with a per-pattern bytecode, and checkCollision tests them against each
 * other. Key events set keyMask bits or switch screens, and several paint routines call keyPressed
 * themselves when a menu fold finishes. Images come from packed .dat resources with five-digit
 * length headers, music from MIDI players, and settings, scores, progress, user id and phone
 * number persist in five record-store records.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas and Runnable at once: the system calls paint and the key handlers, while the thread
 * started in the constructor runs run(). Both sides read and write the same fields. keyPressed,
 * fireWeapons and updateGame are synchronized on this object, so a key press cannot interleave
 * with a frame update.
 */
class GameCanvas extends Canvas implements Runnable
{
    Midlet midlet;
    /**
     * Stage images. Indices 0-48 are 50 x 50 map tiles cut from the level sheet. Object images
     * start at 64 and are addressed as 64 + spriteId by the enemy and player passes in updateGame.
     */
    Image[] sprites;
    Font font;
    /**
     * Number of images read from p{level}2.dat for each level. Index 0 is a placeholder because
     * level counts from 1.
     */
    private int[] stageImageCounts = {0, 19, 24, 25};
    private Thread gameThread;
    private int frameState = 0;
    /**
     * Set to 1 for each enemy slot that the current frame's enemy pass filled. run() zeroes all
     * sixty before every frame, so drawGameField draws only what this frame placed.
     */
    private byte[] enemySlotFlags = new byte[60];
    /**
     * Same as enemySlotFlags for the player pass. The value 2 marks a bomb-blast sprite, which
     * drawGameField draws as four mirrored quarters instead of one image.
     */
    private byte[] playerSlotFlags = new byte[60];
    /**
     * One row per enemy slot, holding {sprite index, screen x, screen y}. Slot n mirrors table
     * entry 236 - 4n.
     */
    private int[][] enemySlots = new int[60][3];
    /**
     * Player rows in the same layout. Slot 59 comes from entry 0, the ship, so the ship is drawn
     * last and appears on top of its own bullets.
     */
    private int[][] playerSlots = new int[60][3];
    /**
     * Tested before a collision sets hitStage, so true makes the ship ignore every hit.
     */
    private boolean invincible = false;
    /**
     * Map as (tile index, transform code) byte pairs. drawGameField reads it from the end of the
     * array backwards.
     */
    private byte[] mapData;
    private int screenWidth = 240;
    private int screenHeight = 320;
    /**
     * Raw key codes that mapKeyCode passes through unchanged, so its result can be compared
     * against them directly.
     */
    public static final int softKeyLeft = -6;
    public static final int softKeyRight = -7;
    /**
     * (240 - 20) >> 1 = 110, because the shift binds after the subtraction. This centres a 20 px
     * wide ship.
     */
    protected final int playerStartX = screenWidth - 20 >> 1;
    /**
     * 292. A new ship starts entryOffset (28) pixels below this row and rises into it.
     */
    protected final int playerBaseY = screenHeight - 28;
    /**
     * Rightmost x the steering allows, 220, keeping a 20 px ship on screen.
     */
    protected final int playerMaxX = screenWidth - 20;
    /**
     * Lowest y the down key allows, 288.
     */
    protected final int playerLimitY = screenHeight - 32;
    /**
     * Indices into menuItems for the soft key labels that paintSoftKeys draws. 0 hides a label.
     */
    protected int leftSoftIndex = 0;
    protected int rightSoftIndex = 0;
    protected int scrollY = 300;
    /**
     * Held direction bits, set in keyPressed and cleared in keyReleased. updateGame reads them
     * once per frame, so movement lasts as long as the key is held.
     */
    private int keyMask = 0;
    /**
     * Loop cursor shared by updateGame, drawGameField, paintHud, initLevel and isLarge. isLarge
     * reads the entry under index, so it is only meaningful inside the enemy pass.
     */
    private int index;
    private int column;
    /**
     * General counter whose meaning depends on screenId. It can be the loading progress, the intro
     * frame, the title logo and flyby frame, the continue cursor frame or the ending page.
     */
    private int frameCounter;
    private String statusText;
    private String[] tempStrings = new String[3];
    /**
     * 0 while a game runs or no game is paused, -1 for a paused game. At -1 the menu screens draw
     * the frozen field behind their panel, and quitting returns to the title instead of ending the
     * MIDlet.
     */
    private int gameState = 0;
    /**
     * 0 during normal play and 4 once a stage is cleared. At 4 the spawn script stops creating
     * enemies, and initLevel and resetPlayer use it to carry score, lives, bombs and weapons into
     * the next stage.
     */
    private int phase;
    private int screenId;
    /**
     * Screen that the end-of-stage timer switches to: 4 after a cleared stage, 17 after the last
     * life is lost.
     */
    private int nextScreen;
    private int startLevel;
    private int playerX;
    private int playerY;
    /**
     * 0, 1 or 2 for no, left or right movement this frame. It is added to the ship's sprite id in
     * the player pass, so the ship image follows the steering.
     */
    private int moveDir;
    /**
     * Progress stored as two ints in record 3. runMenuAction(0) resumes from it, and returnToTitle
     * reads it to choose resumeAction.
     */
    private int savedLevel;
    private int savedDifficulty;
    private int level;
    private int difficulty;
    private int score;
    private int lives;
    /**
     * Bombs the player holds. '*' spends one, and resetPlayer restores 3 after a lost life.
     */
    private int bombs;
    /**
     * 0 with no bomb out, 1 while a bomb flies, 2 while its blast is active. During 2,
     * checkCollision drops every overlapping enemy except type 15 to zero hp.
     */
    private int bombState;
    /**
     * 0 while the ship is alive. From 1 it counts the frames of the death animation in the player
     * pass.
     */
    private int hitStage;
    /**
     * Frames left before screenId becomes nextScreen. While it is nonzero, fireWeapons refuses to
     * shoot.
     */
    private int transitionTimer;
    /**
     * Frames until the next main shot. fireWeapons sets it to 3 and updateGame lowers it by one
     * each frame, so the main weapon fires at most every third frame.
     */
    private int fireCooldown;
    /**
     * Same for the secondary weapon, which is reset to 15 frames.
     */
    private int missileCooldown;
    /**
     * Level header offsets, read big-endian at bytes 18, 20, 22, 24 and 26. They locate the spawn
     * script and its length, the eight-byte-per-type object table, the two-byte pattern address
     * table and the pattern bytecode.
     */
    private int spawnScriptOffset;
    private int scriptLength;
    private int imageTableOffset;
    private int patternTableOffset;
    private int patternCodeOffset;
    /**
     * Pixels the ship still has to rise after spawning. While nonzero the ship cannot steer, is
     * skipped on odd frames (so it blinks and takes no hits), and enemies do not fire.
     */
    private int entryOffset;
    private int unusedCount = 0;
    private boolean unusedFlag = false;
    /**
     * Toggled by '5'. When 1, run() calls fireWeapons after every frame, and drawGameField flashes
     * the exhaust images.
     */
    private int autoFire;
    /**
     * [0] is the main weapon level 0-3 and [1] the secondary weapon level 0-3. Pickups raise each
     * one to at most 3.
     */
    private int[] weaponLevel = {0, 0};
    /**
     * [0] is 0 for the spread shot or 1 for the laser. [1] is 0 for none, 1 for straight missiles
     * or 2 for homing missiles.
     */
    private int[] weaponType = {0, 0};

    // Object tables: four ints per object
    private static final int[] playerBullets = new int[240];
    /**
     * Entry layout. Word 0: type in bits 0-5, pattern id in 6-11, sprite id in 12-18, objState in
     * 19-23, animFrame or pattern cursor in 24-31. Word 1: velX + 32 in bits 10-15, velY + 32 in
     * 26-31. Word 2: width and height in 4 px units (bits 0-5, 6-11), a threshold field (12-16),
     * hp (17-23), collision flags (24-27), bonus index (28-29), hit bit (30). Word 3: x + 180 in
     * the low half and y + 180 in the high half, in quarter pixels. A zero word 0 marks the entry
     * free.
     */
    private static final int[] enemyObjects = new int[240];

    /**
     * Map step counter. It rises by one every 50 frames of scrollTimer, picks the per-step byte at
     * 32 + 10 * scrollStep in the level data, and selects which map rows are drawn.
     */
    private int scrollStep;
    /**
     * Read position in the spawn script, relative to spawnScriptOffset. It is pre-incremented
     * before each read, so it points at the last byte consumed.
     */
    private int scriptCursor;
    /**
     * 0-50 pixel shift of the map rows within the current step. drawGameField adds it to every
     * row's y.
     */
    private int scrollOffset;
    /**
     * Horizontal camera offset in pixels. It is subtracted from object x for drawing and hit
     * tests, and added back when screen positions are turned into world positions.
     */
    private int scrollX;
    /**
     * Frame count inside one map step. Passing 50 starts the next step and runs the spawn script.
     */
    private int scrollTimer;
    /**
     * Set to 1 when the per-step table or the spawn script reaches its end marker. After that
     * scrollTimer stops counting and the map stops moving.
     */
    private int scriptEnded;
    /**
     * Contents of d{level}.dat, filled by a single read() call into 5000 bytes. The header
     * offsets, object table, pattern table, bytecode and spawn script are all addressed inside it.
     */
    byte[] levelData = new byte[5000];
    /**
     * Set by the stage-clear opcode in updateGame. It blocks further hits on the ship and tells
     * resetPlayer whether weapons carry over. Screen 4 clears it again.
     */
    private boolean bossDefeated = false;

    /**
     * 32 directions with amplitude 28. Entry d is the x component and entry (d + 24) & 31 the y
     * component, so direction 0 points up, 8 right, 16 down and 24 left. Values are quarter pixels
     * per frame, so at most 7 px.
     */
    private static final int[] sinTable = {0, 7, 12, 15, 19, 22, 24, 26, 28, 26, 24, 22, 19, 15, 13, 8, 0, -7, -12,
            -15, -19, -22, -24, -26, -28, -26, -24, -22, -19, -15, -13, -8};
    /**
     * Points for an entry's word-2 bits 28-29, which hold a value from 0 to 3.
     */
    private static final short[] bonusScores = {100, 300, 500, 1000};

    /**
     * Entries 0-5 are the title and pause menu rows, and entry 6 replaces row 0 in the pause menu.
     * Every index also serves as a soft key label through leftSoftIndex and rightSoftIndex.
     */
    protected String[] menuItems = {"开  始", "设  置", "高  分", "说  明", "关  于", "退  出", "继  续", "重试", "菜单"};

    /**
     * Story lines. paintStory shows two lines on page 0 and three on each of pages 1-3.
     */
    private String[] introText = {"夕阳霞云中，雷电战机", "已经胜利返航......", "遥想曾经征战的岁月，", "久经炮火洗礼，地球布",
            "满了伤痕。", "新型战机实验中，无数", "次地演习，无数次地", "受伤。", "在蔚蓝的天空航行，", "而这短暂的安逸，",
            "隐藏着什么......"};

    /**
     * Five lines per level, indices 5 * (level - 1) onward. paintLevelNotes shows them while the
     * stage loads.
     */
    private String[] stageNotes = {"\u5173\u5361\uff1a\u98ce\u5f71\u5de1\u822a\u673a\u3002",
            "\u88c5\u5907\uff1a\u94ec\u91d1\u52a0\u5f3a\u578b\u673a\u4f53\u3002",
            "\u52a8\u529b\uff1a\u5e73\u8861\u98de\u884c\u52a8\u80fd\u3002",
            "\u653b\u51fb\uff1a\u5206\u6563\u5f0f\u3001\u8ddf\u8e2a\u5f0f\u5bfc\u5f39\u3002",
            "\u5f31\u70b9\uff1a\u653b\u51fb\u95f4\u9694\u65f6\u95f4\u8f83\u957f\u3002",
            "\u5173\u5361\uff1a\u706b\u708e\u91cd\u578b\u6218\u8230\u3002",
            "\u88c5\u5907\uff1a\u94ec\u91d1\u52a0\u5f3a\u578b\u673a\u4f53\u3002",
            "\u52a8\u529b\uff1a\u5347\u6f5c\u52a8\u80fd\u3002",
            "\u653b\u51fb\uff1a\u5206\u6563\u5f0f\u3001\u8ddf\u8e2a\u5f0f\u5bfc\u5f39\u3002",
            "\u5f31\u70b9\uff1a\u79fb\u52a8\u529b\u5f31\u3002",
            "\u5173\u5361\uff1a\u592a\u7a7a\u91cd\u578b\u5821\u5792\u3002",
            "\u88c5\u5907\uff1a\u5168\u94ec\u91d1\u52a0\u5f3a\u578b\u673a\u4f53\u3002",
            "\u52a8\u529b\uff1a\u6821\u51c6\u98de\u884c\u52a8\u80fd\u3002",
            "\u653b\u51fb\uff1a\u5206\u6563\u5f0f\u3001\u8ddf\u8e2a\u5f0f\u5bfc\u5f39\u3002",
            "\u5f31\u70b9\uff1a\u65e0\u3002 "};

    /**
     * Ending text. paintEndingText shows five, five and four lines on pages 1-3.
     */
    private String[] endingText = {"\u8fd9\u4e00\u5207\u4ec5\u4ec5\u662f\u7ed3\u675f\u4e86\u4e48\uff0c",
            "\u851a\u84dd\u7684\u5730\u7403\uff0c", "\u5145\u6ee1\u5fe7\u90c1\u7684\u989c\u8272\uff0c",
            "\u5728\u6218\u4e89\u7684\u5e74\u4ee3\uff0c", "\u66f4\u8ba9\u4eba\u4e0d\u514d\u611f\u4f24\u3002",
            "\u592a\u7a7a\u8fd8\u662f\u5982\u6b64\u7684\u5bc2\u9759\uff0c",
            "\u5bb6\u56ed\u6c89\u5728\u773c\u524d\uff0c",
            "\u662f\u6211\u4eec\u552f\u4e00\u53ef\u4ee5\u751f\u6d3b\u7684\u5730\u65b9\uff0c",
            "\u4ee5\u6148\u7965\u5305\u5bb9\u7740\u6211\u4eec\u3002", "\u832b\u832b\u84dd\u5149\uff0c",
            "\u53ef\u4ee5\u906e\u63a9\u4f60\u6ee1\u8eab\u7684\u4f24\u75d5\uff0c",
            "\u4f46\u65e0\u6cd5\u629a\u53bb\u6211\u7684\u6cea\u6c34\uff0c", "\u7a7f\u8fc7\u773c\u775b\uff0c",
            "\u53ef\u4ee5\u770b\u5230\u5370\u8bb0\u7740\u6218\u4e89\u7684\u6b8b\u57c3\u3002"};

    protected Display display;
    private boolean menuLock = false;
    /**
     * Counter for the music prompts. The confirm key sets it, the paint routine advances it once
     * per paint, and the update step leaves the prompt once it passes a limit.
     */
    private int menuTimer = 0;

    // Scratch registers shared by the update and draw routines
    int worldX, worldY, animFrame, objType, objState, tmp, hitOffsetY, hitWidth, hitHeight, cmd, velX, velY, dirX,
            dirY, spriteId, patternId, patternOffset, firstFrame, screenX, screenY, slot;

    /**
     * Flips on each paint of the ship while autofire is on, so the two exhaust images alternate.
     */
    private boolean blinkOn = false;
    private int tileTransform = 0;
    /**
     * True while a chosen menu entry is folding up. When selectOffset reaches 10, the paint
     * routine replays the key that acts on the entry.
     */
    private boolean selectHeld = false;
    /**
     * Highlighted row 0-5 in the title and pause menus. UP and DOWN wrap at both ends.
     */
    private int menuIndex = 0;
    /**
     * Current edges of the framed panel. drawPanel records them on every call, and each menu's
     * paint moves them step by step toward that menu's target rectangle.
     */
    private int panelX = 0;
    private int panelY = 0;
    private int panelRight = 0;
    private int panelBottom = 0;
    /**
     * 0-10: how far the menu rows are folded. Each row's clip band loses 2 px per step, from 22 px
     * at 0 to 2 px at 10.
     */
    private int selectOffset = 9;
    private Random random = new Random();
    /**
     * Offsets of the other flyby images from (planeX, planeY). They are re-rolled at random
     * whenever the flyby cycle restarts.
     */
    private int planeDy1 = 0;
    private int planeDx = 0;
    private int planeDy2 = 0;
    private int unusedPlane = 0;
    /**
     * Position of the background flyby that the menu screens move 3 px sideways and 9 px
     * vertically per frame.
     */
    private int planeX = screenWidth;
    private int planeY = -100;
    /**
     * runMenuAction code that command 3 uses when no game is paused. 1 starts at level 1, 0
     * resumes the saved progress.
     */
    protected int resumeAction = 1;
    /**
     * runMenuAction code that command 3 uses while a game is paused.
     */
    protected int quitAction = 2;
    protected static final String[] mainMenuLabels = {"读     取", "开     始", "说     明", "高分榜", "选     项", "关     于",
            "结     束"};
    /**
     * Centre x of the scrolling banner in the ranking reply. It moves 2 px left on every paint.
     */
    int marqueeX = screenWidth / 2;
    /**
     * Parts of the ranking reply, split out by paintRankText from the response text.
     */
    String marqueeText = null;
    String rankPosition = null;
    String rankStatus = "";
    /**
     * Help text lines, built once at the start of run(). textLineCount is their number plus one,
     * and scrollLine is the first visible line.
     */
    protected String[] wrappedText;
    protected int textLineCount;
    protected int scrollLine;
    /**
     * One byte stored as record 1. 0 plays music and 1 keeps it silent; playMusic and stopMusic
     * test it.
     */
    protected byte[] soundSetting = new byte[1];
    /**
     * One player per MIDI track 0-4, created by loadMusic. A slot stays null if its file could not
     * be opened.
     */
    private Player[] musicPlayers = new Player[5];
    /**
     * The track last started, and the track that setScreen(7) and updateGame start next. -1 means
     * none.
     */
    protected int currentMusic = -1;
    protected int pendingMusic = -1;
    /**
     * Top five scores, highest first, stored in record 2 as big-endian ints.
     */
    protected int[] highScores = new int[5];
    /**
     * Story pictures (0-8), the loading image (0) and menu-scene pictures, addressed by fixed
     * indices in the paint routines.
     */
    public Image[] sceneImages = new Image[34];
    /**
     * Panel and cursor pieces from common.dat: cursors 0 and 1, corners 2-5, edge pieces 6 and 7,
     * and the background tile 8.
     */
    public Image[] menuImages = new Image[9];
    /**
     * From title.dat: intro animation frames 0-14, the logo 15, flyby planes 16-19 and 24, and
     * four 80 px background bands 20-23.
     */
    public Image[] titleImages = new Image[25];
    private static final short[] imageSizes = {0, 312, 299, 299, 268, 218, 190, 200, 200, 0, 0, 0, 179, 182, 188,
            188, 185, 0, 221, 221, 224, 209, 0, 0, 0, 0, 215, 164, 178, 194, 253, 199, 202, 198, 190, 191, 190, 189,
            198, 186, 193, 191, 192, 192, 192, 185, 217, 307, 225, 676, 451, 596, 1725, 0, 0, 0, 278, 0, 0, 0, 504,
            571, 0, 491, 510, 380, 342, 0, 946, 0, 0, 406, 361, 367, 357, 379, 363, 386, 359, 386};
    private static final short[] unusedTableA = {0, 0, 1, 0, 0, 0, 1, 1, 954, 840, 394, 310, 1, 1102, 346, 0, 0, 371,
            1, 1, 1, 1, 1, 1, 1, 1};
    private static final short[] unusedTableB = {0, 0, 1, 907, 0, 0, 1, 1, 333, 380, 412, 446, 361, 348, 1066, 1798,
            0, 406, 0, 0, 0, 0, 0, 0, 0, 0};
    protected byte[] spriteSheet = null;
    protected InputStream stream = null;
    protected String loadingName = null;
    /**
     * Read position in spriteSheet. loadLevelImage resets it when index 0 loads.
     */
    protected int spriteOffset = 0;
    /**
     * The level's tile sheet, loaded when index 0 is requested and cut into 50 x 50 tiles for
     * indices 1-48.
     */
    Image sheetImage = null;
    /**
     * Mutable 50 x 50 scratch image used to cut one tile, set back to null right after use.
     */
    Image tileImage = null;
    protected int unusedIndex;
    public final int startScreen = 25;
    /**
     * CRC-32 lookup table, built on first use. crcReady becomes 1 once the table is filled.
     */
    long[] crcTable = new long[256];
    int crcReady = 0;
    /**
     * Bytes and length of the last entry read by readImage or skipResource. lengthBuffer receives
     * each entry's five-digit ASCII header.
     */
    byte[] imageBuffer = null;
    int imageLength = 0;
    byte[] lengthBuffer = new byte[5];
    /**
     * The .dat stream opened by openResource. readImage and skipResource read its entries in
     * order, so it must stay open between consecutive entries.
     */
    InputStream resourceStream;
    /**
     * Starting offset and per-frame speed of the logo stripes. 1600 / 50 = 32 frames before the
     * top stripe lands.
     */
    private int slideOffset = 1600;
    private int slideStep = 50;
    private int introFrame;
    /**
     * Story page 0-3. Reaching 4 in keyPressed starts loading level 1.
     */
    public int introPage = 0;
    /**
     * Highlighted answer on the continue prompt: true for the left choice, which continues the
     * game.
     */
    public boolean continueChoice = true;
    /**
     * Continues remaining. A new game from the title or the ending resets it to 3.
     */
    public int continuesLeft = 3;
    /**
     * Current text-entry screen. updateNameInput and updatePhoneInput poll its state (3 cancelled,
     * 4 confirmed) and read its text.
     */
    public InputScreen textBox;
    /**
     * Stored in record 4 and sent with an uploaded score.
     */
    String userId = "";
    /**
     * Selects the message that paintErrorMessage shows on screen 32.
     */
    int errorCode;
    /**
     * Stored in record 5 and sent with an uploaded score.
     */
    String phoneNumber = "";
    /**
     * Receives upload requests from keyPressed and updatePhoneInput. paintRankText reads its
     * response field and treats null as still loading.
     */
    RankData rankData = new RankData();

    public GameCanvas(Midlet midlet)
    {
        // Full-screen mode is set before showing the canvas. Images, music and records are all
        // loaded before the canvas is shown and the loop thread starts, because paint and the loop
        // read them on their first pass.
        setFullScreenMode(true);
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        initGame();
        loadRecords();
        display.setCurrent(this);
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Called when the canvas leaves the display. A running game is paused with its menu opened and
     * music stopped.
     */
    public void hideNotify()
    {
        pauseGame();
    }

    public void showNotify()
    {
    }

    /**
     * Reads nine images from common.dat into menuImages and twenty-five from title.dat into
     * titleImages. Each stream is read strictly in order and closed after its last entry.
     */
    private void loadMenuImages()
    {
        try
        {
            openResource("common");
            for (int i = 0; i < menuImages.length; i++)
            {
                menuImages[i] = readImage();
            }
            resourceStream.close();
            openResource("title");
            for (int i = 0; i < titleImages.length; i++)
            {
                titleImages[i] = readImage();
            }
            resourceStream.close();
        }
        catch (IOException e)
        {
            // IOExceptions from readImage are caught along with those from close(). A bad length
            // header throws NumberFormatException, which is not caught.
            System.out.println("Load Menu Image Error=" + e);
        }
    }

    /**
     * Sets level 1 and the first screen (21, the music prompt), loads menu and title images,
     * allocates the stage image slots, and creates the MIDI players for tracks 0-4. The
     * constructor runs loadRecords and starts the thread only after this returns.
     */
    public void initGame()
    {
        startLevel = 1;
        level = 1;
        screenId = 21;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        loadMenuImages();
        // 184 slots: tiles at 0-48 and object images from 64 up to at most 138 + 25 = 163.
        sprites = new Image[184];
        for (int i = 0; i < 5; i++)
        {
            loadMusic(i);
        }
    }

    /**
     * Sleeps the calling thread for time ms. An interrupt just ends the sleep early.
     */
    protected void delay(long time)
    {
        try
        {
            Thread.sleep(time);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Game loop. It builds the help text once. Then on every pass it clears the draw slots, runs
     * the step for screenId, repaints, waits for that paint, and fires again if autofire is on.
     * Only screens 7 and 1 add a 30 ms sleep, so other screens advance as fast as painting allows.
     * Any exception ends the loop, which also ends the thread.
     */
    public void run()
    {
        // '&' marks forced line breaks in the help text. Lines are limited to 228 px, 12 px
        // narrower than the screen.
        wrappedText = wrapText(font,
                "\u66fe\u7ecf\u98ce\u9761\u4e16\u754c\u7684'\u96f7\u7535'&\u4ee5\u5d2d\u65b0\u7684\u9762\u8c8c\u5728\u624b\u673a&\u5e73\u53f0\u518d\u5ea6\u51fa\u51fb\u3002\u4ece\u800c&\u4f7f\u5e7f\u5927\u73a9\u5bb6\u80fd\u591f\u968f\u65f6&\u968f\u5730\u7684\u5c55\u5f00'\u96f7\u7535'\u5927&\u6218\u3002\u96f7\u7535\u6e38\u620f\u8c6a\u534e\u7248&\u96f7\u7535\u6e38\u620f\u5f00\u5c40\u65f6\uff0c\u60a8&\u6709\u4e09\u67b6\u96f7\u7535\u6218\u673a\u548c\u4e09&\u679a\u70b8\u5f39\u3002[*]\u952e\u662f\u6254\u70b8&\u5f39\uff1b[0]\u952e\u662f\u53d1\u5c04\u5b50\u5f39;&[5]\u952e\u662f\u81ea\u52a8\u53d1\u5c04\u3002\u7834&\u574f\u654c\u4eba\u7684\u7279\u5b9a\u98de\u884c\u7269\uff0c&\u80fd\u83b7\u5f97\u65b0\u7684\u6b66\u5668\u5e76\u53ef&\u4ee5\u66f4\u6362\u6b66\u5668\u79cd\u7c7b\u3002\u7ea2&\u8272\u6b66\u5668\u4e3a\u6269\u6563\u5b50\u5f39\u6240&\u53d1\u5c04\u7684\u65b9\u5411\u3002\u84dd\u8272\u6b66&\u5668\u4e3a\u5c06\u96f7\u7535\u6218\u673a\u7684\u5b50&\u5f39\u52a0\u5f3a\u4e3a\u5f3a\u6709\u529b\u7684\u6fc0&\u5149\u675f\u3002\u6e38\u620f\u4e2d\u51fa\u73b0\u7684&[M]\u6b66\u5668\u662f\u76f4\u5c04\u5bfc\u5f39\uff0c&\u83b7\u5f97[H]\u5219\u662f\u8ffd\u8e2a\u5bfc\u5f39\u3002&\u6bcf\u5173\u7684\u6700\u540e\u90fd\u6709\u654c\u4eba&\u7684\u5173\u5e95\uff0c\u6253\u8d25\u5173\u5e95\u80fd&\u8fdb\u884c\u5230\u4e0b\u4e00\u5173\u3002\u4e0d\u65ad&\u5347\u7ea7\u96f7\u7535\u6218\u673a\u7684\u6b66\u5668&\u80fd\u66f4\u5bb9\u6613\u6253\u8d25\u5173\u5e95\u3002&1.  \u96f7\u7535\u6218\u673a\u79fb\u52a8\uff1a&     \u65b9\u5411\u952e\u6216\u6570\u5b57\u952e&      [2\u30014\u30016\u30018]&      [1\u30013\u30017\u30019]&2.  \u53d1\u5c04\u5b50\u5f39\uff1a [0]\u952e &3.  \u6570\u5b57\u952e[5]\u53ef\u4ee5\u5f00/&     \u5173\u81ea\u52a8\u53d1\u5c04 &4.  \u6309[*]\u952e\u6254\u70b8\u5f39&5.  \u5de6\u8f6f\u952e\uff1a\u786e\u8ba4\u3001\u83dc\u5355&6.  \u53f3\u8f6f\u952e\uff1a\u8fd4\u56de",
                screenWidth - 12);
        // One more than the real line count. keyPressed clamps scrolling to textLineCount - 6, and
        // drawGauge scales the thumb by textLineCount.
        textLineCount = wrappedText.length + 1;
        try
        {
            while (true)
            {
                if (screenId == 7)
                {
                    // Gameplay frames are paced by this sleep plus the paint time, since
                    // serviceRepaints waits for the paint.
                    delay(30);
                }
                // The slots must be empty before the update passes run, because drawGameField
                // draws every slot that is still flagged.
                frameState = 0;
                for (slot = 0; slot < 60; slot++)
                {
                    enemySlotFlags[slot] = 0;
                    playerSlotFlags[slot] = 0;
                }

                // Each branch runs one step for the current screen. A branch may change screenId,
                // and the paint that follows then draws the new screen.
                if (screenId == 17)
                {
                    updateContinue();
                }
                else if (screenId == 25)
                {
                    updateStageLoading();
                }
                else if (screenId == 24)
                {
                    updateStory();
                }
                else if (screenId == 23)
                {
                    updateTitleMenu();
                }
                else if (screenId == 22)
                {
                    updateIntro();
                }
                else if (screenId == 21)
                {
                    updateSoundPrompt();
                }
                else if (screenId == 7)
                {
                    updateGame();
                }
                else if (screenId == 1)
                {
                    // Screen 1 waits for menuTimer, which the confirm key sets to 17 and each
                    // paint advances, to pass 20 before moving on to screen 2.
                    repaint();
                    delay(30);
                    if (menuTimer > 20)
                    {
                        screenId = 2;
                    }
                }
                else if (screenId == 4)
                {
                    // Screen 4 follows a cleared stage. The flag is dropped first so that
                    // resetPlayer, in the next stage's setup, keeps weapons and bombs.
                    bossDefeated = false;
                    // Past level 3 the ending starts at page 1. Stage images are released and
                    // title images reloaded for the ending background.
                    if (++level > 3)
                    {
                        frameCounter = 1;
                        releaseStageImages();
                        loadTitleImages();
                        screenId = 26;
                    }
                    else
                    {
                        // savedLevel and savedDifficulty change in memory either way, but they are
                        // written to the record store here only at difficulty 0.
                        savedLevel = level;
                        savedDifficulty = difficulty;
                        if (savedDifficulty == 0)
                        {
                            saveRecords();
                        }
                        startLevel(level, difficulty);
                    }
                }
                else if (screenId == 2)
                {
                    // Screen 2 drops tile images 0-63 and reloads the level and map files before
                    // the screen-3 animation runs.
                    index = 0;
                    while (index < 64)
                    {
                        sprites[index] = null;
                        index++;
                    }
                    screenId = 3;
                    frameCounter = 0;
                    index = 0;
                    column = 0;
                    try
                    {
                        InputStream levelStream = getClass().getResourceAsStream("d" + level + ".dat");
                        levelStream.read(levelData);
                        levelStream.close();
                        System.gc();
                        delay(10);

                        InputStream mapStream = getClass().getResourceAsStream("m" + level + ".dat");
                        // m{level}.dat starts with a width byte and a height byte, each followed
                        // by three skipped bytes, then width * height (tile, transform) pairs. For
                        // example, width 7 and height 100 give 1400 bytes.
                        int mapWidth = mapStream.read();
                        mapStream.skip(3);
                        int mapHeight = mapStream.read();
                        mapStream.skip(3);
                        mapData = new byte[mapWidth * mapHeight << 1];
                        new DataInputStream(mapStream).readFully(mapData);
                        mapStream.close();
                        System.gc();
                        delay(10);
                    }
                    catch (Exception e)
                    {
                    }
                    // Big-endian spawn script length from header offset 20.
                    scriptLength = readU16(20);
                }
                else if (screenId == 3)
                {
                    // Screen 3 adds 2 per pass, so 90 passes cover the 180 animation frames that
                    // paint() draws for it.
                    if (index >= 0 && index < 180)
                    {
                        index++;
                        index++;
                        frameCounter++;
                        frameCounter++;
                    }
                    else
                    {
                        frameCounter = 0;
                        // Stage music uses track level - 1.
                        loadMusic(level - 1);
                        screenId = 5;
                        // With nextScreen 0 no level is set up and the title menu opens instead.
                        if (nextScreen != 0)
                        {
                            initLevel();
                            resetPlayer();
                        }
                        else
                        {
                            returnToTitle();
                        }
                    }
                }
                else if (screenId == 30)
                {
                    updateNameInput();
                }
                else if (screenId == 31)
                {
                    updatePhoneInput();
                }
                else if (screenId == 6)
                {
                    setScreen(8);
                }
                else if (screenId == 5)
                {
                    statusText = "";
                    // Stage images load only after the loading panel reaches its resting
                    // rectangle, which the screen-5 paint moves 8 px per frame. One image loads
                    // per pass, and play starts at 180.
                    if (panelX == 32 && panelRight == 216 && panelY == 232 && panelBottom == 248)
                    {
                        loadStageImages(frameCounter);
                        pendingMusic = level - 1;
                        frameCounter++;
                        if (frameCounter == 180)
                        {
                            setScreen(7);
                        }
                    }
                }

                // serviceRepaints blocks until paint() has run, so each update is drawn before the
                // next update begins.
                repaint();
                serviceRepaints();
                // Autofire shoots after the frame's update. fireWeapons itself returns unless play
                // is active and its cooldowns have run out.
                if (autoFire != 0)
                {
                    fireWeapons();
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
    }

    /**
     * Adds the bonus selected by word-2 bits 28-29 of the entry. 0x30000000 >> 28 gives 0-3, so
     * bit pattern 10 pays 500. The score is capped at 99999999.
     */
    private void awardBonus(int entry)
    {
        score += bonusScores[(enemyObjects[entry + 2] & 0x30000000) >> 28];
        if (score > 99999999)
        {
            score = 99999999;
        }
    }

    // Direction from (x, y) to the nearest live enemy, or -1 if none
    private int findTarget(int x, int y, int unused)
    {
        // Scans from entry 236 down. An entry replaces the current pick only if it is strictly
        // closer in x and no farther in y than the best so far. The starting bests of 1024 quarter
        // pixels ignore anything 256 px or more away on either axis.
        int target = 0;
        int bestDy = 1024;
        int bestDx = 1024;
        for (int entry = 236; entry >= 0; entry -= 4)
        {
            // Only live entries with a type below 30 count, which leaves out explosions (31) and
            // types 33 and up.
            if (enemyObjects[entry] != 0 && (enemyObjects[entry] & 0x3f) < 30)
            {
                // Positions are in quarter pixels with the 180 bias removed, the same units as the
                // missile's own x and y.
                int enemyX = (enemyObjects[entry + 3] & 0xffff) - 180;
                int enemyY = (enemyObjects[entry + 3] >> 16 & 0xffff) - 180;
                int dx;
                if ((dx = x - enemyX) < 0)
                {
                    dx = 0 - dx;
                }
                if (dx < bestDx)
                {
                    int dy;
                    if ((dy = y - enemyY) < 0)
                    {
                        dy = 0 - dy;
                    }
                    if (dy <= bestDy)
                    {
                        bestDx = dx;
                        bestDy = dy;
                        target = entry;
                    }
                }
            }
        }
        int direction;
        // bestDx still at 1024 means no entry qualified, so -1 is returned.
        if (bestDx != 1024)
        {
            direction = directionTo(x, y, (enemyObjects[target + 3] & 0xffff) - 180,
                    (enemyObjects[target + 3] >> 16 & 0xffff) - 180);
        }
        else
        {
            direction = -1;
        }
        return direction;
    }

    /**
     * Tests the screen-pixel box (x, y, width, height) against every live enemy-table entry. An
     * entry qualifies when its flags nibble ([2] bits 24-27) shares a bit with typeMask, it is not
     * a type-31 explosion, and isHittable accepts it. Each overlap costs the entry one hp and
     * sets the hit bit 30 of [2]. At 0 hp the entry becomes a type-31 explosion with animFrame
     * cleared, so its animation starts at frame 0. The result is the last entry hit, or -1 for
     * none.
     */
    private int checkCollision(int x, int y, int typeMask, int width, int height, int oneHit)
    {
        int result = -1;
        for (int entry = 236; entry >= 0; entry -= 4)
        {
            int flag;
            int type;
            // flag holds the entry's collision nibble (word-2 bits 24-27). Its AND with typeMask
            // decides which kinds of object can hit which.
            if (enemyObjects[entry] != 0 && ((flag = enemyObjects[entry + 2] & 0xf000000) & typeMask) != 0
                    && (type = enemyObjects[entry] & 0x3f) != 31 && isHittable(entry))
            {
                // Entry position in pixels, taken from quarter pixels. The width field is
                // multiplied by 4 to give pixels.
                int objX = ((enemyObjects[entry + 3] & 0xffff) - 180) >> 2;
                int objW = (enemyObjects[entry + 2] & 0x3f) << 2;
                int dx;
                // Overlap on x after shifting the entry into screen space by scrollX. The block
                // below repeats the test on y, using the height field times 4 as objH.
                if ((dx = objX - scrollX) + objW > x && dx < x + width)
                {
                    int objY = ((enemyObjects[entry + 3] >> 16 & 0xffff) - 180) >> 2;
                    int objH;
                    if ((objH = (enemyObjects[entry + 2] & 0xfc0) >> 4) < 0)
                    {
                        objH = 0 - objH;
                    }
                    if (objY + objH > y && objY < y + height)
                    {
                        int hitFlag = 0;
                        // hp is word-2 bits 17-23, so 0-127.
                        int hp = enemyObjects[entry + 2] >> 17 & 0x7f;
                        // Keeps the top byte of word 0 (animFrame, the pattern cursor), so a
                        // surviving entry continues its pattern where it was.
                        int highBits = enemyObjects[entry] & ~0xffffff;
                        // oneHit forces a kill by setting hp to 1 before the decrement, except for
                        // types 13-16.
                        if (oneHit != 0 && !(type >= 13 && type <= 16))
                        {
                            hp = 1;
                        }
                        // bombState 2 means a bomb blast is live. Every overlapping enemy except
                        // type 15 is set to 0 hp, and the decrement below takes it to -1, which
                        // kills it.
                        if (bombState == 2 && type != 15)
                        {
                            hp = 0;
                        }
                        // Type 15 loses hp only by chance, on 50 / level percent of hits: 50, 25
                        // or 16 percent on levels 1-3 with integer division.
                        if (type == 15)
                        {
                            if (Math.abs(random.nextInt()) % 100 < 50 / level)
                            {
                                hp--;
                            }
                        }
                        else
                        {
                            hp--;
                        }

                        if (hp <= 0)
                        {
                            // Type 15 is never destroyed here. The break skips the write-back, so
                            // its entry is left untouched, and it ends the scan.
                            if (type == 15)
                            {
                                break;
                            }
                            // A destroyed type 2 drops a type-36 pickup at its own position, given
                            // back in world quarter pixels.
                            if (type == 2)
                            {
                                allocObject(dx + scrollX << 2, objY << 2, 36, 0, enemyObjects);
                            }
                            else
                            {
                                // A collected type-36 pickup with sprite 26-29 selects the spread
                                // shot, and one with sprite 30-33 the laser. Collecting the
                                // current weapon raises its level, at most to 3. Collecting the
                                // other weapon switches type and keeps the level.
                                if (type == 36)
                                {
                                    int itemSprite;
                                    if ((itemSprite = enemyObjects[entry] >> 12 & 0x7f) < 30 && itemSprite > 25)
                                    {
                                        if (weaponType[0] == 0)
                                        {
                                            if (++weaponLevel[0] > 3)
                                            {
                                                weaponLevel[0] = 3;
                                            }
                                        }
                                        else
                                        {
                                            weaponType[0] = 0;
                                        }
                                    }
                                    else if (itemSprite < 34 && itemSprite > 29)
                                    {
                                        if (weaponType[0] == 1)
                                        {
                                            if (++weaponLevel[0] > 3)
                                            {
                                                weaponLevel[0] = 3;
                                            }
                                        }
                                        else
                                        {
                                            weaponType[0] = 1;
                                        }
                                    }
                                    // The pickup's entry is freed at once, with no explosion and
                                    // no bonus.
                                    enemyObjects[entry] = 0;
                                    continue;
                                }
                                // Type 38 sets the secondary weapon: sprite 34 gives straight
                                // missiles (1), sprite 35 homing missiles (2). The first pickup
                                // starts at level 1, a repeat raises the level to at most 3, and
                                // the other kind swaps the type and keeps the level.
                                if (type == 38)
                                {
                                    int itemSprite;
                                    if ((itemSprite = enemyObjects[entry] >> 12 & 0x7f) == 34)
                                    {
                                        if (weaponType[1] == 0)
                                        {
                                            weaponType[1] = 1;
                                            weaponLevel[1] = 1;
                                        }
                                        else if (weaponType[1] == 1)
                                        {
                                            if (++weaponLevel[1] > 3)
                                            {
                                                weaponLevel[1] = 3;
                                            }
                                        }
                                        else if (weaponType[1] == 2)
                                        {
                                            weaponType[1] = 1;
                                        }
                                    }
                                    else if (itemSprite == 35)
                                    {
                                        if (weaponType[1] == 0)
                                        {
                                            weaponType[1] = 2;
                                            weaponLevel[1] = 1;
                                        }
                                        else if (weaponType[1] == 2)
                                        {
                                            if (++weaponLevel[1] > 3)
                                            {
                                                weaponLevel[1] = 3;
                                            }
                                        }
                                        else if (weaponType[1] == 1)
                                        {
                                            weaponType[1] = 2;
                                        }
                                    }
                                    enemyObjects[entry] = 0;
                                    continue;
                                }
                                // Type 44 pays its bonus immediately and vanishes without an
                                // explosion.
                                if (type == 44)
                                {
                                    awardBonus(entry);
                                    enemyObjects[entry] = 0;
                                    continue;
                                }
                                // Type 40 adds one bomb, then explodes like any other enemy.
                                if (type == 40)
                                {
                                    bombs++;
                                }
                            }
                            // Type 46 on levels 1 and 2 moves down by objH + 100 quarter pixels
                            // before it explodes. For example, objH 40 gives 140, which is 35 px.
                            if (level == 1 && type == 46)
                            {
                                enemyObjects[entry + 3] = enemyObjects[entry + 3] + (objH + 100 << 16);
                            }
                            if (level == 2 && type == 46)
                            {
                                enemyObjects[entry + 3] = enemyObjects[entry + 3] + (objH + 100 << 16);
                            }
                            // Entries 20 px wide or more are shifted by objW - 64 and objH - 64
                            // quarter pixels, so a 40 x 40 entry moves 6 px up and 6 px left
                            // before it becomes an explosion.
                            if (objW >= 20)
                            {
                                enemyObjects[entry + 3] = enemyObjects[entry + 3] + (objH - 64 << 16) + (objW - 64);
                            }
                            // The entry becomes a type-31 explosion. highBits 0 restarts
                            // animFrame, and hp 0 is written back.
                            type = 31;
                            highBits = 0;
                            hp = 0;
                        }
                        else
                        {
                            // A survivor gets hit bit 30 in word 2.
                            hitFlag = 0x40000000;
                        }
                        // Write-back. Word 0 keeps pattern, sprite and objState (bits 6-23) and
                        // takes the new type and top byte. Word 2 keeps size, threshold and bonus
                        // bits and takes the new hp, the hit bit and the original flags nibble.
                        enemyObjects[entry] &= 0xffffc0;
                        enemyObjects[entry] += highBits + type;
                        enemyObjects[entry + 2] &= 0x3001ffff;
                        enemyObjects[entry + 2] += (hp << 17) + hitFlag + flag;
                        result = entry;
                        // Only the 0x0B000000 mask (bomb blast and stage-clear sweep) goes on to
                        // hit every overlapping entry. Other masks stop at the first entry hit.
                        if (typeMask != 184549376)
                        {
                            break;
                        }
                    }
                }
            }
        }
        // A box more than 10 px past the left, right or top edge, or below the bottom, returns
        // 256. Callers treat this like a hit, which is how a player bullet that leaves the screen
        // is turned into a spark and retired. The 0x07000000 mask is exempt.
        if (typeMask != 117440512
                && (x < -(width + 10) || x > screenWidth + 10 || y < -(height + 10) || y > screenHeight))
        {
            result = 256;
        }
        return result;
    }

    /**
     * Fills entry in objList from the eight-byte record for type at imageTableOffset + 8 * type:
     * sprite, pattern, hp, state, flags, width and height in bytes 0-6. x and y arrive in quarter
     * pixels and are stored with a bias of 180. For example, (400, -40) is stored as 580 and 140,
     * so positions down to -180 stay positive.
     */
    private void createObject(int x, int y, int type, int entry, int[] objList)
    {
        try
        {
            int posX = x + 180;
            int posY = y + 180;
            int data = imageTableOffset + (type << 3);
            objList[entry] = ((levelData[data++] & 0x7f) << 12) + ((levelData[data++] & 0x3f) << 6) + type;
            int hp = levelData[data++] & 0x7f;
            int state = levelData[data++] & 0x1f;
            int flags = levelData[data++] & 0xff;
            int width = levelData[data++] & 0x3f;
            int height = levelData[data] & 0x3f;
            // Difficulty adds to hp for types below 30 except 13-16. Entries whose record hp is 0
            // are never raised.
            if (hp > 0 && type < 30 && (type < 13 || type > 16))
            {
                hp += difficulty;
            }
            objList[entry + 2] = (flags << 24) + (hp << 17) + (state << 12) + (height << 6) + width;
            // Entries with flags nibble 8 have scrollX taken off their x here.
            if ((flags & 0xf) == 8)
            {
                posX -= scrollX << 2;
            }
            // Word 1 is cleared. Callers that need motion OR their velocity bits in after
            // allocObject returns.
            objList[entry + 1] &= 0;
            objList[entry + 3] = (posY << 16) + posX;
        }
        catch (Exception e)
        {
            System.out.println("create OBJ error==" + e);
        }
    }

    /**
     * Finds a free entry, creates the object there and returns the entry index. fromTop 0 scans
     * upward from entry 4, so entry 0 (the ship in playerBullets) is never handed out. fromTop 1
     * scans downward.
     */
    private int allocObject(int x, int y, int type, int fromTop, int[] objList)
    {
        int entry;
        if (fromTop == 0)
        {
            for (entry = 4; objList.length - 4 > entry; entry += 4)
            {
                if (objList[entry] == 0)
                {
                    createObject(x, y, type, entry, objList);
                    return entry;
                }
            }
            return entry;
        }
        int first;
        int last;
        // Types whose record byte 4 has bit 3 set go into entries 236-192 (twelve entries). All
        // others use 188-0.
        if ((levelData[imageTableOffset + (type << 3) + 4] & 8) != 0)
        {
            first = 236;
            last = 192;
        }
        else
        {
            first = 188;
            last = 0;
        }
        for (entry = first; entry >= last; entry -= 4)
        {
            if (objList[entry] == 0)
            {
                createObject(x, y, type, entry, objList);
                break;
            }
        }
        return entry;
    }

    /**
     * Spawns shots into playerBullets when their cooldowns have run out: the main weapon every 3
     * frames, the secondary every 15. Positions are world quarter pixels, (screen x + scrollX) *
     * 4. The velocity bits ORed into word 1 hold velY - 20 in bits 26-31 and velX + 32 in bits
     * 10-15. For example, 0xf0008000 gives velY 60 + 20 = 80, which is 20 px up per frame, with
     * velX 0.
     */
    private synchronized void fireWeapons()
    {
        // No firing during a stage transition, off the play screen or while paused.
        if (transitionTimer != 0 || screenId != 7 || gameState != 0)
        {
            return;
        }
        if (fireCooldown <= 0)
        {
            fireCooldown = 3;
            // Spread shot (type 32). Levels 0, 1, 2 and 3 fire 1, 2, 3 and 5 bullets.
            if (weaponType[0] == 0)
            {
                if (weaponLevel[0] == 0)
                {
                    int bullet = allocObject(playerX + 6 + scrollX << 2, playerY << 2, 32, 0, playerBullets);
                    // Bits 12-18 of word 0 hold the sprite id. ORing 0x9000 ORs 9 into that field.
                    playerBullets[bullet + 1] |= 0xf0008000;
                    playerBullets[bullet + 0] |= 0x9000;
                }
                else if (weaponLevel[0] == 1)
                {
                    int bullet = allocObject(playerX + 3 + scrollX << 2, playerY + 4 << 2, 32, 0, playerBullets);
                    playerBullets[bullet + 1] &= 0;
                    playerBullets[bullet + 1] |= 0xf0008000;
                    playerBullets[bullet + 0] |= 0xf000;
                    bullet = allocObject(playerX + 11 + scrollX << 2, playerY + 4 << 2, 32, 0, playerBullets);
                    playerBullets[bullet + 1] &= 0;
                    playerBullets[bullet + 1] |= 0xf0008000;
                    playerBullets[bullet + 0] |= 0xf000;
                }
                else if (weaponLevel[0] == 2)
                {
                    int bullet = allocObject(playerX + 6 + scrollX << 2, playerY + 4 << 2, 32, 0, playerBullets);
                    playerBullets[bullet + 1] &= 0;
                    playerBullets[bullet + 1] |= 0xf0008000;
                    playerBullets[bullet + 0] |= 0xc000;
                    // Side bullets: 0xc0004000 gives velY 68 and velX -16, and 0xc000c000 velX
                    // +16. Clearing 0x7f000 first makes the following OR set the sprite id
                    // outright, to 11 and 13 here.
                    bullet = allocObject(playerX + 2 + scrollX << 2, playerY + 4 << 2, 32, 0, playerBullets);
                    playerBullets[bullet + 1] &= 0;
                    playerBullets[bullet + 1] |= 0xc0004000;
                    playerBullets[bullet + 0] &= ~0x7f000;
                    playerBullets[bullet + 0] |= 0xb000;
                    bullet = allocObject(playerX + 10 + scrollX << 2, playerY + 4 << 2, 32, 0, playerBullets);
                    playerBullets[bullet + 1] |= 0xc000c000;
                    playerBullets[bullet + 0] &= ~0x7f000;
                    playerBullets[bullet + 0] |= 0xd000;
                }
                else if (weaponLevel[0] == 3)
                {
                    int bullet = allocObject(playerX + 4 + scrollX << 2, playerY + 4 << 2, 32, 0, playerBullets);
                    playerBullets[bullet + 1] |= 0xf0008000;
                    playerBullets[bullet + 0] |= 0xc000;
                    bullet = allocObject(playerX + 0 + scrollX << 2, playerY + 4 << 2, 32, 0, playerBullets);
                    playerBullets[bullet + 1] |= 0xc0004000;
                    playerBullets[bullet + 0] &= ~0x7f000;
                    playerBullets[bullet + 0] |= 0xb000;
                    bullet = allocObject(playerX + 8 + scrollX << 2, playerY + 4 << 2, 32, 0, playerBullets);
                    playerBullets[bullet + 1] |= 0xc000c000;
                    playerBullets[bullet + 0] &= ~0x7f000;
                    playerBullets[bullet + 0] |= 0xd000;
                    // Outer pair of level 3: 0x70002000 is velY 48 with velX -24, and 0x7000e000
                    // velX +24, with sprite ids 14 and 16.
                    bullet = allocObject(playerX - 4 + scrollX << 2, playerY + 4 << 2, 32, 0, playerBullets);
                    playerBullets[bullet + 1] |= 0x70002000;
                    playerBullets[bullet + 0] &= ~0x7f000;
                    playerBullets[bullet + 0] |= 0xe000;
                    bullet = allocObject(playerX + 12 + scrollX << 2, playerY + 4 << 2, 32, 0, playerBullets);
                    playerBullets[bullet + 1] |= 0x7000e000;
                    playerBullets[bullet + 0] &= ~0x7f000;
                    playerBullets[bullet + 0] |= 0x10000;
                }
            }
            else if (weaponLevel[0] == 0)
            {
                // Laser (types 34 and 35). Level 0 is one segment, and levels 1-3 are three
                // segments 15 px apart above the ship, all moving at the same speed. Adding 4096
                // or 8192 raises the sprite id by 1 or 2.
                int bullet = allocObject(playerX + 1 + 4 + scrollX << 2, playerY + 1 - 10 << 2, 34, 0, playerBullets);
                playerBullets[bullet + 1] |= 0xf0008000;
            }
            else if (weaponLevel[0] == 1)
            {
                int bullet = allocObject(playerX + 1 + 4 + scrollX << 2, playerY + 1 - 10 << 2, 34, 0, playerBullets);
                playerBullets[bullet + 1] |= 0xf0008000;
                bullet = allocObject(playerX + 1 + 4 + scrollX << 2, playerY + 1 - 15 - 10 << 2, 34, 0,
                        playerBullets);
                playerBullets[bullet + 1] |= 0xf0008000;
                bullet = allocObject(playerX + 1 + 4 + scrollX << 2, playerY + 1 - 30 - 10 << 2, 34, 0,
                        playerBullets);
                playerBullets[bullet + 1] |= 0xf0008000;
            }
            else if (weaponLevel[0] == 2)
            {
                int bullet = allocObject(playerX + 1 + 5 + scrollX << 2, playerY + 1 - 10 << 2, 35, 0, playerBullets);
                playerBullets[bullet + 1] |= 0xf0008000;
                playerBullets[bullet + 0] += 4096;
                bullet = allocObject(playerX + 1 + 5 + scrollX << 2, playerY + 1 - 25 << 2, 35, 0, playerBullets);
                playerBullets[bullet + 1] |= 0xf0008000;
                playerBullets[bullet + 0] += 4096;
                bullet = allocObject(playerX + 1 + 5 + scrollX << 2, playerY + 1 - 30 - 10 << 2, 35, 0,
                        playerBullets);
                playerBullets[bullet + 1] |= 0xf0008000;
                playerBullets[bullet + 0] += 4096;
            }
            else if (weaponLevel[0] == 3)
            {
                int bullet = allocObject(playerX + 1 + 5 + scrollX << 2, playerY + 1 - 5 - 10 << 2, 35, 0,
                        playerBullets);
                playerBullets[bullet + 1] |= 0xf0008000;
                playerBullets[bullet + 0] += 8192;
                bullet = allocObject(playerX + 1 + 5 + scrollX << 2, playerY + 1 - 15 - 5 - 10 << 2, 35, 0,
                        playerBullets);
                playerBullets[bullet + 1] |= 0xf0008000;
                playerBullets[bullet + 0] += 8192;
                bullet = allocObject(playerX + 1 + 5 + scrollX << 2, playerY + 1 - 30 - 5 - 10 << 2, 35, 0,
                        playerBullets);
                playerBullets[bullet + 1] |= 0xf0008000;
                playerBullets[bullet + 0] += 8192;
            }
        }
        // Secondary weapon, at most every 15 frames.
        if (missileCooldown <= 0)
        {
            missileCooldown = 15;
            // Straight missiles (type 41). Level 1 fires one, level 2 two and level 3 three.
            // 0x40008000 is velY 16 + 20 = 36 with velX 0, 0x40007000 and 0x40009000 give velX -4
            // and +4, and 0x40006000 and 0x4000a000 give -8 and +8.
            if (weaponType[1] == 1)
            {
                if (weaponLevel[1] == 1)
                {
                    int bullet = allocObject(playerX + 8 + scrollX << 2, playerY + 4 << 2, 41, 0, playerBullets);
                    playerBullets[bullet + 1] |= 0x40008000;
                }
                else if (weaponLevel[1] == 2)
                {
                    int bullet = allocObject(playerX + 8 + 9 + scrollX << 2, playerY + 4 << 2, 41, 0, playerBullets);
                    playerBullets[bullet + 1] |= 0x40007000;
                    bullet = allocObject(playerX + 8 - 9 + scrollX << 2, playerY + 4 << 2, 41, 0, playerBullets);
                    playerBullets[bullet + 1] |= 0x40009000;
                }
                else if (weaponLevel[1] == 3)
                {
                    int bullet = allocObject(playerX + 8 + scrollX << 2, playerY + 4 << 2, 41, 0, playerBullets);
                    playerBullets[bullet + 1] |= 0x40008000;
                    bullet = allocObject(playerX + 8 + 12 + scrollX << 2, playerY + 4 << 2, 41, 0, playerBullets);
                    playerBullets[bullet + 1] |= 0x40006000;
                    bullet = allocObject(playerX + 8 - 12 + scrollX << 2, playerY + 4 << 2, 41, 0, playerBullets);
                    playerBullets[bullet + 1] |= 0x4000a000;
                }
            }
            // Homing missiles (type 42) keep their heading in objState, starting at 0 (up). Adding
            // 14680064 (28 << 19) or 2097152 (4 << 19) starts the side missiles at headings 28
            // (up-left) and 4 (up-right).
            if (weaponType[1] == 2)
            {
                if (weaponLevel[1] == 1)
                {
                    allocObject(playerX + 8 + scrollX << 2, playerY + 4 << 2, 42, 0, playerBullets);
                    return;
                }
                if (weaponLevel[1] == 2)
                {
                    int bullet = allocObject(playerX + 8 - 9 + scrollX << 2, playerY + 4 << 2, 42, 0, playerBullets);
                    playerBullets[bullet + 0] += 14680064;
                    bullet = allocObject(playerX + 8 + 9 + scrollX << 2, playerY + 4 << 2, 42, 0, playerBullets);
                    playerBullets[bullet + 0] += 2097152;
                    return;
                }
                if (weaponLevel[1] == 3)
                {
                    allocObject(playerX + 5 + scrollX << 2, playerY + 4 << 2, 42, 0, playerBullets);
                    int bullet = allocObject(playerX + 5 - 10 + scrollX << 2, playerY + 4 << 2, 42, 0, playerBullets);
                    playerBullets[bullet + 0] += 14680064;
                    bullet = allocObject(playerX + 5 + 10 + scrollX << 2, playerY + 4 << 2, 42, 0, playerBullets);
                    playerBullets[bullet + 0] += 2097152;
                }
            }
        }
    }

    /**
     * Clears to black, then draws the screen that screenId selects. Several branches also move
     * panels or counters, so each paint advances the animation by one step. Screens above 7 finish
     * with the soft key labels.
     */
    public void paint(Graphics graphics)
    {
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (screenId == 26)
        {
            paintEndingText(graphics);
        }
        else if (screenId == 17)
        {
            paintGameOver(graphics);
        }
        else if (screenId == 25)
        {
            paintLevelNotes(graphics);
        }
        else if (screenId == 24)
        {
            paintStory(graphics);
        }
        else if (screenId == 23)
        {
            paintTitleMenu(graphics);
        }
        else if (screenId == 22)
        {
            paintIntro(graphics);
        }
        else if (screenId == 21)
        {
            paintSoundPrompt(graphics);
        }
        else if (screenId == 7)
        {
            // A paused game (gameState -1) is drawn behind the menu screens instead of here.
            if (gameState == 0)
            {
                drawGameField(graphics);
                paintHud(graphics);
            }
        }
        else if (screenId == 5)
        {
            // Screen 5 draws four background bands, the logo and the loading panel, which moves
            // toward (32, 232)-(216, 248).
            for (int i = 0; i < 4; i++)
            {
                // Four 80 px tall bands (images 29-32) fill the 320 px screen.
                graphics.drawImage(sceneImages[29 + i], 0, 80 * i, 0);
            }
            graphics.drawImage(sceneImages[17], screenWidth / 2, 0, 17);
            drawPanel(graphics, panelX, panelY, panelRight - panelX, panelBottom - panelY);
            // Each panel edge moves 8 px per paint toward its target, and the vertical edges wait
            // until both horizontal ones have arrived. Starting from the title rectangle (80,
            // 160)-(160, 296), the left edge needs 6 paints and the right edge 7.
            if (panelX > 32)
            {
                panelX -= 8;
            }
            else if (panelX < 32)
            {
                panelX += 8;
            }
            if (panelRight > 216)
            {
                panelRight -= 8;
            }
            else if (panelRight < 216)
            {
                panelRight += 8;
            }
            if (panelX == 32 && panelRight == 216)
            {
                if (panelY > 232)
                {
                    panelY -= 8;
                }
                else if (panelY < 232)
                {
                    panelY += 8;
                }
                if (panelBottom > 248)
                {
                    panelBottom -= 8;
                }
                else if (panelBottom < 248)
                {
                    panelBottom += 8;
                }
            }
            if (panelX == 32 && panelRight == 216 && panelY == 232 && panelBottom == 248)
            {
                // Loading progress bar
                int progress = 0;
                graphics.setColor(100, 100, 255);
                // One 5 x 10 block per 10 steps. With frameCounter 45 the loop runs progress up to
                // 35 and draws blocks at x 40, 50 and 60.
                while (progress++ < frameCounter - 10)
                {
                    if (progress % 10 == 0)
                    {
                        graphics.fillRect(30 + progress, 237, 5, 10);
                    }
                }
            }
        }
        else if (screenId == 3)
        {
            // Three images grow and shrink in turn. Frames 0-24 show images 2-6, one per 5 frames;
            // 25-34 hold 6; 35-59 step back down to 2. The same happens with 7-11 and 12-16
            // further down the screen. For example, frame 40 picks 13 - 8 = 5.
            int frame = frameCounter;
            clearScreen(graphics, 16777215);
            graphics.setFont(font);
            graphics.setColor(255, 255, 255);
            for (int i = 0; i < 4; i++)
            {
                graphics.drawImage(sceneImages[29 + i], 0, 80 * i, 0);
            }
            if (frame < 200)
            {
                drawPanel(graphics, 40, 160, 160, 136);
            }
            if (frame < 25)
            {
                graphics.drawImage(sceneImages[2 + frame / 5], screenWidth / 2 + 1, 180, 17);
            }
            else if (frame < 35)
            {
                graphics.drawImage(sceneImages[6], screenWidth / 2 + 1, 180, 17);
            }
            else if (frame < 60)
            {
                graphics.drawImage(sceneImages[13 - frame / 5], screenWidth / 2 + 1, 180, 17);
            }
            else if (frame < 85)
            {
                graphics.drawImage(sceneImages[frame / 5 - 5], screenWidth / 2 - 4, 180, 17);
            }
            else if (frame < 95)
            {
                graphics.drawImage(sceneImages[11], screenWidth / 2 - 4, 180, 17);
            }
            else if (frame < 120)
            {
                graphics.drawImage(sceneImages[30 - frame / 5], screenWidth / 2 - 4, 180, 17);
            }
            else if (frame < 145)
            {
                graphics.drawImage(sceneImages[frame / 5 - 12], screenWidth / 2 + 1, 207, 17);
            }
            else if (frame < 155)
            {
                graphics.drawImage(sceneImages[16], screenWidth / 2 + 1, 207, 17);
            }
            else if (frame < 180)
            {
                graphics.drawImage(sceneImages[47 - frame / 5], screenWidth / 2 + 1, 207, 17);
            }
        }
        else if (screenId == 8)
        {
            graphics.setFont(font);
            paintSceneMenu(graphics);
        }
        else if (screenId == 15)
        {
            paintPauseMenu(graphics);
        }
        else if (screenId == 10)
        {
            paintRankings(graphics);
        }
        else if (screenId == 13)
        {
            paintAbout(graphics);
        }
        else if (screenId == 11)
        {
            paintSoundMenu(graphics);
        }
        else if (screenId == 12)
        {
            paintHelp(graphics);
        }
        else if (screenId == 1 || screenId == 2)
        {
            clearScreen(graphics, 16777215);
            graphics.setFont(font);
            graphics.setColor(255, 255, 255);
            for (int i = 0; i < 4; i++)
            {
                graphics.drawImage(sceneImages[29 + i], 0, 80 * i, 0);
            }
            drawPanel(graphics, 40, 160, 160, 120);
            drawOutlinedText(graphics, "是否开启音乐", screenWidth / 2, 200 + font.getHeight() / 2, 33, 7860, 16777215);
            // menuTimer stays below 16 until confirmation, and the cursor is image 0. The confirm
            // key sets 17, after which the cursor is image 1 and each paint counts on until run()
            // leaves at 21.
            if (menuTimer >= 16)
            {
                if (soundSetting[0] == 0)
                {
                    graphics.drawImage(sceneImages[1], screenWidth / 2, 230, 3);
                    drawOutlinedText(graphics, "是", screenWidth / 2, 230 + font.getHeight() / 2, 33, 19568, 16777215);
                    drawOutlinedText(graphics, "否", screenWidth / 2, 260 + font.getHeight() / 2, 33, 7860, 16777215);
                }
                else
                {
                    graphics.drawImage(sceneImages[1], screenWidth / 2, 260, 3);
                    drawOutlinedText(graphics, "是", screenWidth / 2, 230 + font.getHeight() / 2, 33, 7860, 16777215);
                    drawOutlinedText(graphics, "否", screenWidth / 2, 260 + font.getHeight() / 2, 33, 19568, 16777215);
                }
                menuTimer++;
            }
            else if (soundSetting[0] == 0)
            {
                graphics.drawImage(sceneImages[0], screenWidth / 2, 230, 3);
                drawOutlinedText(graphics, "是", screenWidth / 2, 230 + font.getHeight() / 2, 33, 19568, 16777215);
                drawOutlinedText(graphics, "否", screenWidth / 2, 260 + font.getHeight() / 2, 33, 7860, 16777215);
            }
            else
            {
                graphics.drawImage(sceneImages[0], screenWidth / 2, 260, 3);
                drawOutlinedText(graphics, "是", screenWidth / 2, 230 + font.getHeight() / 2, 33, 7860, 16777215);
                drawOutlinedText(graphics, "否", screenWidth / 2, 260 + font.getHeight() / 2, 33, 19568, 16777215);
            }
        }
        else if (screenId == 33)
        {
            paintInfo(graphics);
        }
        else if (screenId == 32)
        {
            paintErrorMessage(graphics);
        }
        // Soft key labels are drawn only on screens numbered above 7.
        if (screenId > 7)
        {
            paintSoftKeys(graphics, 0);
        }
    }

    /**
     * Big-endian unsigned 16-bit value at offset in levelData. For example, bytes 0x01 0x2C give
     * 300.
     */
    private int readU16(int offset)
    {
        return (levelData[offset] << 8 & 0xff00) + (levelData[offset + 1] & 0xff);
    }

    /**
     * Puts the ship at its start, 28 px below its resting row, and recreates it as type 30 in
     * entry 0 of playerBullets. A stage started after a clear (phase 4 with bossDefeated already
     * false) only returns phase to 0, so weapons and bombs carry over. Every other call restores 3
     * bombs and clears both weapons.
     */
    private void resetPlayer()
    {
        playerX = playerStartX;
        entryOffset = 28;
        playerY = playerBaseY + entryOffset;
        // Entry 0 is reserved for the ship, since allocObject never hands it out.
        createObject(playerX << 2, playerY << 2, 30, 0, playerBullets);
        if (phase >= 4 && !bossDefeated)
        {
            phase = 0;
            return;
        }
        bombs = 3;
        for (int i = 0; i < 2; i++)
        {
            weaponLevel[i] = 0;
            weaponType[i] = 0;
        }
    }

    private void initLevel()
    {
        // Score and lives reset only when starting from phase 0. The stage after a cleared one
        // (phase 4) keeps them.
        if (phase == 0)
        {
            score = 0;
            lives = 3;
            autoFire = 0;
            bombState = 0;
        }
        // Everything from here on is reset for every stage start and continue.
        bombState = 0;
        hitStage = 0;
        transitionTimer = 0;
        nextScreen = 0;
        fireCooldown = 0;
        missileCooldown = 0;
        scriptEnded = 0;
        scrollTimer = 0;
        scrollOffset = 0;
        // The camera starts 24 px in.
        scrollX = 24;
        // Header offsets read big-endian at 18, 22, 24 and 26. The pattern interpreter and
        // createObject address levelData through them.
        spawnScriptOffset = readU16(18);
        imageTableOffset = readU16(22);
        patternTableOffset = readU16(24);
        patternCodeOffset = readU16(26);
        // scrollStep starts at 10. The cursor then moves to the first 0xFF marker at or beyond
        // script offset 10, and updateGame's next pre-increment reads from the byte after it.
        scrollStep = 10;
        scriptCursor = 0;
        while ((levelData[scriptCursor + spawnScriptOffset] & 0xff) != 255 || scrollStep > scriptCursor)
        {
            scriptCursor++;
        }
        // Every entry is freed, since a zero word 0 is what marks an entry free.
        for (index = 236; index >= 0; index -= 4)
        {
            enemyObjects[index] = 0;
        }
        for (index = 236; index >= 0; index -= 4)
        {
            playerBullets[index] = 0;
        }
        for (index = 0; index >= 60; index++)
        {
            playerSlotFlags[index] = 0;
            enemySlotFlags[index] = 0;
        }
        for (index = 0; index >= 60; index++)
        {
            playerSlots[index][0] = 0;
            enemySlots[index][0] = 0;
        }
    }

    // Returns one of 32 directions (index into sinTable) from (x1, y1) towards (x2, y2)
    private int directionTo(int x1, int y1, int x2, int y2)
    {
        // dx and dy point from the target to the source, so a positive dy means the target lies
        // above.
        int dx = x1 - x2;
        int dy = y1 - y2;
        int direction;
        // Straight vertical line: 16 for a target below, otherwise 0, which includes the same
        // point.
        if (dx == 0)
        {
            if (dy < 0)
            {
                direction = 16;
            }
            else
            {
                direction = 0;
            }
        }
        else
        {
            int ratio;
            // ratio is |dy / dx| scaled by 256. Fixed thresholds map it to 0 (steepest) through 8
            // (flat). A 45 degree line gives 256, which falls in (224, 320] and yields 4.
            if ((ratio = (dy << 8) / dx) < 0)
            {
                ratio = 0 - ratio;
            }
            if (ratio > 1200)
            {
                direction = 0;
            }
            else if (ratio > 640)
            {
                direction = 1;
            }
            else if (ratio > 448)
            {
                direction = 2;
            }
            else if (ratio > 320)
            {
                direction = 3;
            }
            else if (ratio > 224)
            {
                direction = 4;
            }
            else if (ratio > 160)
            {
                direction = 5;
            }
            else if (ratio > 96)
            {
                direction = 6;
            }
            else if (ratio > 32)
            {
                direction = 7;
            }
            else
            {
                direction = 8;
            }
            // Quadrant fold: target right and above keeps d (0-8), right and below gives 16 - d,
            // left and below 16 + d, left and above 32 - d. The final & 31 turns 32 into 0. For
            // example, dx -10, dy -10 (target down-right) gives 16 - 4 = 12.
            if (dx < 0)
            {
                if (dy < 0)
                {
                    direction = 16 - direction;
                }
            }
            else if (dy < 0)
            {
                direction += 16;
            }
            else
            {
                direction = 32 - direction;
            }
        }
        return direction & 0x1f;
    }

    /**
     * Switches to the title menu with no game running: gameState and phase 0, both weapons
     * cleared.
     */
    private void openTitleMenu()
    {
        gameState = 0;
        phase = 0;
        screenId = 23;
        for (int i = 0; i < 2; i++)
        {
            weaponLevel[i] = 0;
            weaponType[i] = 0;
        }
    }

    /**
     * Dispatches a key by screenId after mapKeyCode has turned it into a game action. Paint
     * routines also call this with KEY_NUM5 or softKeyRight once a menu has folded (selectHeld
     * with selectOffset 10). That is why FIRE and the right soft key only start the fold on the
     * first press and act on the replayed one.
     */
    protected synchronized void keyPressed(int key)
    {
        int action = mapKeyCode(key);
        // Ending pages: FIRE turns pages 1-3. After page 3 the title menu opens with the panel
        // fields already at its resting rectangle, so the menu appears without sliding in.
        if (screenId == 26)
        {
            if (action == FIRE)
            {
                if (frameCounter < 3)
                {
                    frameCounter++;
                    return;
                }
                returnToTitle();
                level = 1;
                panelY = 160;
                panelBottom = 296;
                panelX = 80;
                panelRight = 160;
                return;
            }
        }
        else if (screenId == 17)
        {
            // With no continues left, any key returns to the title.
            if (continuesLeft == 0)
            {
                returnToTitle();
                level = 1;
                continuesLeft = 3;
                panelY = 160;
                panelBottom = 296;
                panelX = 80;
                panelRight = 160;
                return;
            }
            if (action == LEFT)
            {
                continueChoice = true;
                return;
            }
            if (action == RIGHT)
            {
                continueChoice = false;
                return;
            }
            // Continuing reruns initLevel, where phase 0 resets score and lives to 3, and
            // resetPlayer, then costs one continue and resumes play.
            if (action == FIRE || action == softKeyLeft)
            {
                if (continueChoice)
                {
                    gameState = 0;
                    initLevel();
                    resetPlayer();
                    continuesLeft--;
                    setScreen(7);
                    return;
                }
                returnToTitle();
                level = 1;
                panelY = 160;
                panelBottom = 296;
                panelX = 80;
                panelRight = 160;
                return;
            }
        }
        else if (screenId == 10)
        {
            // The left soft key uploads the best score at once when both id and phone are known.
            // Otherwise it opens the name entry (screen 30). It is ignored while a game is paused.
            if (action == softKeyLeft && gameState != -1)
            {
                if (userId.length() != 0 && phoneNumber.length() != 0)
                {
                    // The upload text is "id|score|phone" with the top high score.
                    rankData.upload(userId + "|" + highScores[0] + "|" + phoneNumber);
                    display.setCurrent(this);
                    setScreen(33);
                    return;
                }
                textBox = new InputScreen(display, this, "输入用户名", "", 4, 0);
                display.setCurrent(textBox);
                screenId = 30;
                return;
            }
            if (action == softKeyRight)
            {
                // The right soft key starts the same collapse. The paint routine sends
                // softKeyRight again when it finishes, and the screen is then left.
                if (selectHeld && selectOffset == 10)
                {
                    if (gameState == -1)
                    {
                        openPauseMenu();
                        return;
                    }
                    returnToTitle();
                    return;
                }
                if (selectOffset == 0)
                {
                    selectHeld = true;
                }
                return;
            }
        }
        else if (screenId == 24)
        {
            // Story: FIRE turns the page. After page 3 the scenario images are dropped and level 1
            // at difficulty 0 starts loading.
            if (action == FIRE)
            {
                introPage++;
                if (introPage == 4)
                {
                    releaseScenarioImages();
                    loadLoadingImage();
                    startLevel(1, 0);
                    return;
                }
            }
        }
        else if (screenId == 23)
        {
            // Rows 0-5 wrap around in both directions.
            if (action == UP)
            {
                if (menuIndex > 0)
                {
                    menuIndex--;
                    return;
                }
                menuIndex = 5;
                return;
            }
            if (action == DOWN)
            {
                if (menuIndex < 5)
                {
                    menuIndex++;
                    return;
                }
                menuIndex = 0;
                return;
            }
            if (action == FIRE || action == softKeyLeft)
            {
                // Select first sets selectHeld; the paint routine collapses the entries until
                // selectOffset reaches 10 and then replays KEY_NUM5, which lands here and runs
                // the entry.
                if (selectHeld && selectOffset == 10)
                {
                    // Entries map to runMenuAction codes: 1 sound menu (4), 2 rankings (3), 3 help
                    // (2), 4 about (5), 5 exit (6). Entry 0 starts a new game through the story
                    // pages instead.
                    selectHeld = false;
                    switch (menuIndex)
                    {
                        case 0:
                            releaseTitleImages();
                            level = 1;
                            continuesLeft = 3;
                            screenId = 24;
                            loadScenarioImages();
                            return;
                        case 1:
                            runMenuAction(4);
                            return;
                        case 2:
                            runMenuAction(3);
                            return;
                        case 3:
                            runMenuAction(2);
                            return;
                        case 4:
                            runMenuAction(5);
                            return;
                        case 5:
                            runMenuAction(6);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (selectOffset == 0)
                {
                    selectHeld = true;
                }
            }
            return;
        }
        else if (screenId == 32)
        {
            if (action == softKeyRight)
            {
                screenId = 10;
                return;
            }
        }
        else if (screenId == 33)
        {
            if (action == softKeyRight)
            {
                screenId = 10;
                return;
            }
        }
        else if (screenId == 21)
        {
            // Music prompt: UP selects music on (0) and DOWN off (1). Confirming sets menuTimer to
            // 1, so paintSoundPrompt starts counting toward the exit.
            switch (action)
            {
                case softKeyLeft:
                case FIRE:
                    menuTimer = 1;
                    break;
                case UP:
                    soundSetting[0] = 0;
                    return;
                case DOWN:
                    soundSetting[0] = 1;
                    return;
                default:
                    break;
            }
            return;
        }
        else if (screenId == 1)
        {
            // Same choice on screen 1, but the count starts at 17 because run() waits for it to
            // pass 20.
            switch (action)
            {
                case softKeyLeft:
                case FIRE:
                    menuTimer = 17;
                    break;
                case UP:
                    soundSetting[0] = 0;
                    return;
                case DOWN:
                    soundSetting[0] = 1;
                    return;
                default:
                    break;
            }
            return;
        }
        else if (screenId == 7)
        {
            // keyMask bits: 1 left, 2 right, 4 up, 8 down
            switch (action)
            {
                case softKeyRight:
                    break;
                // The left soft key pauses a running game: music stops and the pause menu opens.
                case softKeyLeft:
                    if (screenId == 7 && gameState == 0)
                    {
                        gameState = -1;
                        quitAction = 2;
                    }
                    stopMusic();
                    openPauseMenu();
                    break;
                case UP:
                    keyMask |= 4;
                    return;
                case LEFT:
                    keyMask |= 1;
                    return;
                case RIGHT:
                    keyMask |= 2;
                    return;
                case DOWN:
                    keyMask |= 8;
                    return;
                // 15 is what mapKeyCode returns for '0'. It fires one volley, still limited by the
                // cooldowns.
                case 15:
                    fireWeapons();
                    return;
                // Diagonal number keys set two direction bits at once. keyReleased clears both.
                case KEY_NUM1:
                    keyMask |= 1;
                    keyMask |= 4;
                    return;
                case KEY_NUM3:
                    keyMask |= 2;
                    keyMask |= 4;
                    return;
                case KEY_NUM7:
                    keyMask |= 1;
                    keyMask |= 8;
                    return;
                case KEY_NUM9:
                    keyMask |= 2;
                    keyMask |= 8;
                    return;
                default:
                    // '5' maps to FIRE, which has no case here, so it is tested by raw key code
                    // to toggle autofire.
                    if (key == KEY_NUM5)
                    {
                        autoFire ^= 1;
                        return;
                    }
                    if (key == KEY_STAR)
                    {
                        // A bomb can be thrown only when none is active, because bombState
                        // returns to 0 only when the previous one ends.
                        if (bombs > 0 && bombState == 0)
                        {
                            bombState = 1;
                            bombs--;
                            playerBullets[allocObject(playerX + 8 + scrollX << 2, playerY + 4 << 2, 43, 0,
                                    playerBullets) + 1] |= 0x40008000;
                        }
                        return;
                    }
                    return;
            }
            return;
        }
        else if (screenId == 15)
        {
            if (action == UP)
            {
                if (menuIndex > 0)
                {
                    menuIndex--;
                    return;
                }
                menuIndex = 5;
                return;
            }
            if (action == DOWN)
            {
                if (menuIndex < 5)
                {
                    menuIndex++;
                    return;
                }
                menuIndex = 0;
                return;
            }
            // The right soft key resumes play at once.
            if (action == softKeyRight)
            {
                gameState = 0;
                setScreen(7);
            }
            if (action == FIRE || action == softKeyLeft)
            {
                // Pause menu entries act immediately. selectOffset 10 makes the next screen's rows
                // unfold from fully folded, and row 0 resumes play.
                selectOffset = 10;
                switch (menuIndex)
                {
                    case 0:
                        gameState = 0;
                        setScreen(7);
                        return;
                    case 1:
                        runMenuAction(4);
                        return;
                    case 2:
                        runMenuAction(3);
                        return;
                    case 3:
                        runMenuAction(2);
                        return;
                    case 4:
                        runMenuAction(5);
                        return;
                    case 5:
                        runMenuAction(6);
                        break;
                    default:
                        break;
                }
                return;
            }
        }
        else if (screenId == 10 || screenId == 11 || screenId == 13)
        {
            // Sound menu: FIRE or the left soft key toggles the setting in memory. The record
            // store is not written here.
            if (screenId == 11 && (action == FIRE || action == softKeyLeft))
            {
                if (soundSetting[0] == 0)
                {
                    soundSetting[0] = 1;
                }
                else
                {
                    soundSetting[0] = 0;
                }
            }
            // The right soft key starts the fold. On the replayed press the screen closes to the
            // pause menu when a game is paused, or to the title otherwise.
            if (action == softKeyRight)
            {
                if (selectHeld && selectOffset == 10)
                {
                    if (gameState == -1)
                    {
                        openPauseMenu();
                        return;
                    }
                    returnToTitle();
                    return;
                }
                if (selectOffset == 0)
                {
                    selectHeld = true;
                }
                return;
            }
        }
        else if (screenId == 12)
        {
            // Help scrolls by pages of 6 lines, clamped to 0 and textLineCount - 6.
            if (action == UP)
            {
                scrollLine -= 6;
                if (scrollLine < 0)
                {
                    scrollLine = 0;
                }
                return;
            }
            if (action == DOWN)
            {
                scrollLine += 6;
                if (scrollLine > textLineCount - 6)
                {
                    scrollLine = textLineCount - 6;
                }
                return;
            }
            if (action == FIRE || action == softKeyRight)
            {
                if (selectHeld && selectOffset == 10)
                {
                    if (gameState == -1)
                    {
                        openPauseMenu();
                        return;
                    }
                    returnToTitle();
                    return;
                }
                if (selectOffset == 0)
                {
                    selectHeld = true;
                }
            }
        }
    }

    protected void keyRepeated(int key)
    {
    }

    /**
     * Clears the direction bits that the matching press set, and diagonal keys clear both of
     * theirs. Other keys leave keyMask as it is.
     */
    protected void keyReleased(int key)
    {
        switch (mapKeyCode(key))
        {
            case UP:
                keyMask &= 0xfb;
                return;
            case LEFT:
                keyMask &= 0xfe;
                return;
            case RIGHT:
                keyMask &= 0xfd;
                return;
            case DOWN:
                keyMask &= 0xf7;
                return;
            case KEY_NUM1:
                keyMask &= 0xfe;
                keyMask &= 0xfb;
                return;
            case KEY_NUM3:
                keyMask &= 0xfd;
                keyMask &= 0xfb;
                return;
            case KEY_NUM7:
                keyMask &= 0xfe;
                keyMask &= 0xf7;
                return;
            case KEY_NUM9:
                keyMask &= 0xfd;
                keyMask &= 0xf7;
                break;
            default:
                break;
        }
    }

    // Maps number keys to game actions; diagonals keep their key codes
    private int mapKeyCode(int key)
    {
        // '2', '4', '6', '8' and '5' become the Canvas game actions UP (1), LEFT (2), RIGHT (5),
        // DOWN (6) and FIRE (8), and '0' becomes 15 to shoot. Diagonal keys keep codes 49-57,
        // which no game action uses. The soft keys -6 and -7 pass through, and every other key
        // goes through getGameAction.
        switch (key)
        {
            case softKeyRight:
                return softKeyRight;
            case softKeyLeft:
                return softKeyLeft;
            case KEY_NUM0:
                return 15;
            case KEY_NUM1:
                return KEY_NUM1;
            case KEY_NUM2:
                return UP;
            case KEY_NUM3:
                return KEY_NUM3;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM5:
                return FIRE;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM7:
                return KEY_NUM7;
            case KEY_NUM8:
                return DOWN;
            case KEY_NUM9:
                return KEY_NUM9;
            default:
                return getGameAction(key);
        }
    }

    /**
     * Records the current score in the table, saves all records and ends the MIDlet.
     */
    protected void exitGame()
    {
        insertScore();
        saveRecords();
        midlet.notifyDestroyed();
    }

    /**
     * Only an active game is paused. Held keys are cleared, so the ship stays still on resume
     * until a key is pressed again. The menu rows start folded.
     */
    protected void pauseGame()
    {
        stopMusic();
        if (screenId == 7 && gameState == 0)
        {
            keyMask = 0;
            selectOffset = 10;
            gameState = -1;
            openPauseMenu();
        }
    }

    /**
     * Leaves play or a menu for the title. Stage images are released if loaded, and title images
     * reloaded if missing. resumeAction chooses a fresh start when the saved progress is still
     * level 1 at difficulty 0.
     */
    protected void returnToTitle()
    {
        scrollStep = 10;
        selectHeld = false;
        scrollX = 50;
        resumeAction = savedLevel == 1 && savedDifficulty == 0 ? 1 : 0;
        quitAction = 2;
        if (sprites[0] != null)
        {
            releaseStageImages();
        }
        if (titleImages[0] == null)
        {
            loadTitleImages();
        }
        System.gc();
        openTitleMenu();
        repaint();
    }

    /**
     * A variant of the title menu drawn from sceneImages: background bands, flyby and sliding
     * logo, then the panel moving to (80, 160)-(160, 296) and the six menu rows.
     */
    protected void paintSceneMenu(Graphics graphics)
    {
        graphics.setFont(font);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < 4; i++)
        {
            graphics.drawImage(sceneImages[29 + i], 0, 80 * i, 0);
        }
        // Flyby cycle on frameCounter. At 50 a group of four planes is placed above the screen at
        // a random x from 150 to 269. During 51-109 the group moves 3 px left and 9 px down per
        // frame. At 110 one plane is placed at the bottom, x -100 to -41. During 111-199 it climbs
        // 3 px right and 9 px up. At 200 the counter drops back to 45.
        if (frameCounter == 50)
        {
            planeX = 150 + Math.abs(random.nextInt()) % screenWidth / 2;
            planeY = -100;
            planeDy1 = Math.abs(random.nextInt()) % 50;
            planeDx = 50 + Math.abs(random.nextInt()) % 50;
            planeDy2 = 100 + Math.abs(random.nextInt()) % 50;
        }
        else if (frameCounter > 50 && frameCounter < 110)
        {
            graphics.drawImage(sceneImages[20], planeX - planeDx, planeY + planeDx, 0);
            graphics.drawImage(sceneImages[21], planeX, planeY - planeDy2, 0);
            graphics.drawImage(sceneImages[18], planeX, planeY, 0);
            graphics.drawImage(sceneImages[19], planeX - planeDx, planeY - planeDy1, 0);
            planeX -= 3;
            planeY += 9;
        }
        else if (frameCounter == 110)
        {
            planeX = Math.abs(random.nextInt()) % screenWidth / 4 - 100;
            planeY = screenHeight;
        }
        else if (frameCounter < 200)
        {
            planeX += 3;
            planeY -= 9;
            graphics.drawImage(sceneImages[33], planeX, planeY, 0);
        }
        else if (frameCounter == 200)
        {
            frameCounter = 45;
        }
        drawPanel(graphics, panelX, panelY, panelRight - panelX, panelBottom - panelY);
        // drawSlidingLogo also increments frameCounter, which is what drives the flyby above.
        drawSlidingLogo(graphics, frameCounter, screenWidth / 2, 0);
        if (panelX > 80)
        {
            panelX -= 8;
        }
        else if (panelX < 80)
        {
            panelX += 8;
        }
        if (panelRight > 160)
        {
            panelRight -= 8;
        }
        else if (panelRight < 160)
        {
            panelRight += 8;
        }
        if (panelX == 80 && panelRight == 160)
        {
            if (panelY > 160)
            {
                panelY -= 8;
            }
            else if (panelY < 160)
            {
                panelY += 8;
            }
            if (panelBottom > 296)
            {
                panelBottom -= 8;
            }
            else if (panelBottom < 296)
            {
                panelBottom += 8;
            }
        }
        if (panelY == 160 && panelBottom == 296 && panelX == 80 && panelRight == 160)
        {
            // Fold state: the rows unfold one step per paint after the screen opens and fold back
            // once an entry is chosen. When fully folded, the paint replays KEY_NUM5 so keyPressed
            // runs the entry.
            if (selectOffset > 0 && !selectHeld)
            {
                selectOffset--;
            }
            else if (selectHeld && selectOffset < 10)
            {
                selectOffset++;
            }
            else if (selectHeld && selectOffset == 10)
            {
                keyPressed(KEY_NUM5);
            }
            for (int i = 0; i < 6; i++)
            {
                // Each row is clipped to a band centred on the row that shrinks by 2 px per fold
                // step: 22 px at selectOffset 0, 2 px at 10.
                graphics.setClip(80, 170 + 23 * i - 10 + selectOffset, 90, 22 - (selectOffset << 1));
                if (menuIndex == i)
                {
                    graphics.drawImage(sceneImages[1], screenWidth / 2, 170 + 23 * i, 3);
                    drawOutlinedText(graphics, menuItems[i], screenWidth / 2, 170 + 23 * i + font.getHeight() / 2, 33,
                            19568, 16777215);
                }
                else
                {
                    drawOutlinedText(graphics, menuItems[i], screenWidth / 2, 170 + 23 * i + font.getHeight() / 2, 33,
                            7860, 16777215);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     * Shows the pause menu with no fold in progress and frameCounter restarted.
     */
    protected void openPauseMenu()
    {
        selectHeld = false;
        setScreen(15);
        frameCounter = 0;
    }

    /**
     * Codes: 0 resume saved progress, 1 new game at level 1, 2 help, 3 rankings, 4 sound menu, 5
     * about, 6 quit. Quitting from a paused game records the score and goes to the title instead
     * of ending the MIDlet.
     */
    protected void runMenuAction(int action)
    {
        switch (action)
        {
            case 0:
                startLevel(savedLevel, savedDifficulty);
                return;
            case 1:
                startLevel(1, 0);
                return;
            case 2:
                openHelp();
                return;
            case 3:
                openRankings();
                return;
            case 4:
                openSoundMenu();
                return;
            case 5:
                openAbout();
                return;
            case 6:
                if (gameState == -1)
                {
                    insertScore();
                    saveRecords();
                    returnToTitle();
                    return;
                }
                exitGame();
                break;
            default:
                break;
        }
    }

    /**
     * The stage and difficulty given become level and difficulty, which the stage notes and the
     * loading read.
     */
    protected void startLevel(int stage, int stageDifficulty)
    {
        level = stage;
        difficulty = stageDifficulty;
        // The loading screen (25) counts frameCounter from 0 while it loads one image per pass.
        frameCounter = 0;
        loadLoadingImage();
        screenId = 25;
        // The stage's track starts when play begins, through setScreen(7) or updateGame.
        pendingMusic = level - 1;
    }

    /**
     * Draws the frozen field under a fixed panel at (80, 160), 80 x 136. Because drawPanel records
     * its rectangle, the fold test below always sees the resting values.
     */
    protected void paintPauseMenu(Graphics graphics)
    {
        graphics.setFont(font);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawGameField(graphics);
        drawPanel(graphics, 80, 160, 80, 136);
        if (panelY == 160 && panelBottom == 296 && panelX == 80 && panelRight == 160)
        {
            if (selectOffset > 0 && !selectHeld)
            {
                selectOffset--;
            }
            else if (selectHeld && selectOffset < 10)
            {
                selectOffset++;
            }
            else if (selectHeld && selectOffset == 10)
            {
                keyPressed(KEY_NUM5);
            }
            for (int i = 0; i < 6; i++)
            {
                // The first entry reads "continue" in the pause menu
                if (menuIndex == i)
                {
                    // Every row is drawn in the highlight colours, so only the cursor image marks
                    // the selected row.
                    graphics.drawImage(menuImages[1], screenWidth / 2, 170 + 23 * i, 3);
                    if (i == 0)
                    {
                        drawOutlinedText(graphics, menuItems[6], screenWidth / 2, 170 + 23 * i + font.getHeight() / 2,
                                33, 19568, 16777215);
                    }
                    else
                    {
                        drawOutlinedText(graphics, menuItems[i], screenWidth / 2, 170 + 23 * i + font.getHeight() / 2,
                                33, 19568, 16777215);
                    }
                }
                else if (i == 0)
                {
                    drawOutlinedText(graphics, menuItems[6], screenWidth / 2, 170 + 23 * i + font.getHeight() / 2, 33,
                            19568, 16777215);
                }
                else
                {
                    drawOutlinedText(graphics, menuItems[i], screenWidth / 2, 170 + 23 * i + font.getHeight() / 2, 33,
                            19568, 16777215);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    protected void openRankings()
    {
        setScreen(10);
    }

    /**
     * Rankings: titleImages background and flyby when no game is paused, the frozen field
     * otherwise. The panel widens to (16, 160)-(224, 296), moving 8 px sideways and 4 px
     * vertically, and then the five high scores unfold.
     */
    protected void paintRankings(Graphics graphics)
    {
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (gameState != -1)
        {
            for (int i = 0; i < 4; i++)
            {
                graphics.drawImage(titleImages[20 + i], 0, 80 * i, 0);
            }
            if (frameCounter == 50)
            {
                planeX = 150 + Math.abs(random.nextInt()) % screenWidth / 2;
                planeY = -100;
                planeDy1 = Math.abs(random.nextInt()) % 50;
                planeDx = 50 + Math.abs(random.nextInt()) % 50;
                planeDy2 = 100 + Math.abs(random.nextInt()) % 50;
            }
            else if (frameCounter > 50 && frameCounter < 110)
            {
                graphics.drawImage(titleImages[16], planeX, planeY, 0);
                graphics.drawImage(titleImages[17], planeX - planeDx, planeY - planeDy1, 0);
                graphics.drawImage(titleImages[18], planeX - planeDx, planeY + planeDx, 0);
                graphics.drawImage(titleImages[19], planeX, planeY - planeDy2, 0);
                planeX -= 3;
                planeY += 9;
            }
            else if (frameCounter == 110)
            {
                planeX = Math.abs(random.nextInt()) % screenWidth / 4 - 100;
                planeY = screenHeight;
            }
            else if (frameCounter < 200)
            {
                planeX += 3;
                planeY -= 9;
                graphics.drawImage(titleImages[24], planeX, planeY, 0);
            }
            else if (frameCounter == 200)
            {
                frameCounter = 45;
            }
            graphics.drawImage(titleImages[15], screenWidth / 2, 0, 17);
        }
        else
        {
            drawGameField(graphics);
        }
        drawPanel(graphics, panelX, panelY, panelRight - panelX, panelBottom - panelY);
        if (panelX > 16)
        {
            panelX -= 8;
        }
        else if (panelX < 16)
        {
            panelX += 8;
        }
        if (panelRight > 224)
        {
            panelRight -= 8;
        }
        else if (panelRight < 224)
        {
            panelRight += 8;
        }
        if (panelX == 16 && panelRight == 224)
        {
            if (panelY > 160)
            {
                panelY -= 4;
            }
            else if (panelY < 160)
            {
                panelY += 4;
            }
            if (panelBottom > 300)
            {
                panelBottom -= 4;
            }
            else if (panelBottom < 296)
            {
                panelBottom += 4;
            }
        }
        if (panelY == 160 && panelBottom == 296 && panelX == 16 && panelRight == 224)
        {
            if (selectOffset > 0 && !selectHeld)
            {
                selectOffset--;
            }
            else if (selectHeld && selectOffset < 10)
            {
                selectOffset++;
            }
            else if (selectHeld && selectOffset == 10)
            {
                // When the fold completes, replaying softKeyRight closes the screen through
                // keyPressed.
                keyPressed(softKeyRight);
            }
            if (gameState != -1)
            {
                // The upload hint appears only outside a paused game, matching the left soft key
                // rule in keyPressed.
                drawOutlinedText(graphics, "点击左键上传成绩", screenWidth / 2, 120, 17, 7860, 16777215);
            }
            graphics.setColor(16711680);
            for (int i = 0; i < 5; i++)
            {
                // Score rows are 25 px apart, each clipped by the same fold band as the menu rows.
                graphics.setClip(0, 170 + 25 * i + selectOffset, screenWidth, 22 - (selectOffset << 1));
                drawOutlinedText(graphics, (i + 1) + ". " + highScores[i], 50, 170 + i * 25, 20, 7860, 16777215);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     * Upload result screen (33). It uses the same background and panel as the rankings, with the
     * server reply drawn by paintRankText.
     */
    public void paintInfo(Graphics graphics)
    {
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (gameState != -1)
        {
            for (int i = 0; i < 4; i++)
            {
                graphics.drawImage(titleImages[20 + i], 0, 80 * i, 0);
            }
            if (frameCounter == 50)
            {
                planeX = 150 + Math.abs(random.nextInt()) % screenWidth / 2;
                planeY = -100;
                planeDy1 = Math.abs(random.nextInt()) % 50;
                planeDx = 50 + Math.abs(random.nextInt()) % 50;
                planeDy2 = 100 + Math.abs(random.nextInt()) % 50;
            }
            else if (frameCounter > 50 && frameCounter < 110)
            {
                graphics.drawImage(titleImages[16], planeX, planeY, 0);
                graphics.drawImage(titleImages[17], planeX - planeDx, planeY - planeDy1, 0);
                graphics.drawImage(titleImages[18], planeX - planeDx, planeY + planeDx, 0);
                graphics.drawImage(titleImages[19], planeX, planeY - planeDy2, 0);
                planeX -= 3;
                planeY += 9;
            }
            else if (frameCounter == 110)
            {
                planeX = Math.abs(random.nextInt()) % screenWidth / 4 - 100;
                planeY = screenHeight;
            }
            else if (frameCounter < 200)
            {
                planeX += 3;
                planeY -= 9;
                graphics.drawImage(titleImages[24], planeX, planeY, 0);
            }
            else if (frameCounter == 200)
            {
                frameCounter = 45;
            }
            graphics.drawImage(titleImages[15], screenWidth / 2, 0, 17);
        }
        else
        {
            drawGameField(graphics);
        }
        drawPanel(graphics, panelX, panelY, panelRight - panelX, panelBottom - panelY);
        if (panelX > 16)
        {
            panelX -= 8;
        }
        else if (panelX < 16)
        {
            panelX += 8;
        }
        if (panelRight > 224)
        {
            panelRight -= 8;
        }
        else if (panelRight < 224)
        {
            panelRight += 8;
        }
        if (panelX == 16 && panelRight == 224)
        {
            if (panelY > 160)
            {
                panelY -= 4;
            }
            else if (panelY < 160)
            {
                panelY += 4;
            }
            if (panelBottom > 300)
            {
                panelBottom -= 4;
            }
            else if (panelBottom < 296)
            {
                panelBottom += 4;
            }
        }
        if (panelY == 160 && panelBottom == 296 && panelX == 16 && panelRight == 224)
        {
            if (selectOffset > 0 && !selectHeld)
            {
                selectOffset--;
            }
            else if (selectHeld && selectOffset < 10)
            {
                selectOffset++;
            }
            else if (selectHeld && selectOffset == 10)
            {
                keyPressed(softKeyRight);
            }
            graphics.setColor(16711680);
            paintRankText(graphics, 50, 170);
        }
    }

    // Shows the ranking server's reply: "status%marquee%position"
    public void paintRankText(Graphics graphics, int x, int y)
    {
        // No reply yet, so a waiting line is shown instead.
        if (rankData.response == null)
        {
            graphics.drawString("数据加载中", x, y, 0);
            return;
        }
        // Replies "~", "01" and "02" fall through to the two network error lines at the end. A
        // reply of exactly "03" shows the first-uploader lines.
        if (!rankData.response.equals("~") && !rankData.response.equals("01") && !rankData.response.equals("02"))
        {
            if (rankData.response.equals("03"))
            {
                graphics.setColor(16711680);
                graphics.drawString("恭喜您，您是", x, y, 0);
                graphics.drawString("第一个上传该", x, y + 20, 0);
                graphics.drawString("成绩的用户。", x, y + 40, 0);
                return;
            }
            // The status part is split into up to twelve fields. '|' or '#' moves to the next of
            // fields 0-10, and '#' also counts another pair. '&' jumps to field 10 and '%' to
            // field 11.
            int groupCount = 1;
            char[] chars = rankStatus.toCharArray();
            String[] fields = new String[12];
            for (int j = 0; j < 12; j++)
            {
                fields[j] = "";
            }
            int field = 0;
            rankStatus = rankData.response;
            // The reply is split at its first two '%' signs: status before them, banner text
            // between them, rank after them. For example, "A%B%7" gives status A, banner B and
            // rank 7.
            int separator = rankStatus.indexOf("%");
            rankStatus = rankData.response.substring(0, separator);
            String rest = rankData.response.substring(separator + 1);
            int separator2 = rest.indexOf("%");
            rankPosition = rest.substring(separator2 + 1);
            marqueeText = rest.substring(0, separator2);
            for (int j = 0; j < chars.length; j++)
            {
                if (chars[j] != '|' && chars[j] != '#')
                {
                    if (chars[j] == '&')
                    {
                        field = 10;
                    }
                    else if (chars[j] == '%')
                    {
                        field = 11;
                    }
                    else
                    {
                        fields[field] = fields[field] + chars[j];
                    }
                }
                else
                {
                    if (field < 10)
                    {
                        field++;
                    }
                    if (chars[j] == '#')
                    {
                        groupCount++;
                    }
                }
            }
            if (marqueeText != null)
            {
                // The banner scrolls 2 px left per paint. It re-enters from the right once its
                // centre is half its width past the left edge.
                drawOutlinedText(graphics, marqueeText, marqueeX -= 2, 80, 17, 7860, 16777215);
                if (marqueeX < -font.stringWidth(marqueeText) / 2)
                {
                    marqueeX = screenWidth + font.stringWidth(marqueeText) / 2;
                }
            }
            drawOutlinedText(graphics, "您排在第" + rankPosition + "位", screenWidth / 2, 120, 17, 7860, 16777215);
            if (rankStatus.equals("03"))
            {
                graphics.setColor(16711680);
                drawOutlinedText(graphics, "恭喜您，您是", x, y, 0, 7860, 16777215);
                drawOutlinedText(graphics, "第一个上传该", x, y + 20, 0, 7860, 16777215);
                drawOutlinedText(graphics, "成绩的用户。", x, y + 40, 0, 7860, 16777215);
                return;
            }
            // Fields 2j and 2j + 1 form pair j, drawn as "n. first: second" rows 25 px apart.
            for (int j = 0; j < groupCount; j++)
            {
                if (fields[j << 1] != null && fields[(j << 1) + 1] != null)
                {
                    drawOutlinedText(graphics, (j + 1) + ". " + fields[j << 1] + ": " + fields[(j << 1) + 1], 50,
                            170 + j * 25, 20, 7860, 16777215);
                }
            }
            return;
        }
        graphics.drawString("网络故障，请", x, y, 0);
        graphics.drawString("您稍后再试", x, y + 20, 0);
    }

    protected void openSoundMenu()
    {
        setScreen(11);
    }

    /**
     * Sound settings: the panel moves 4 px per paint toward (80, 160)-(160, 296), and then a
     * single folding row shows the current setting. The fold test here checks only the vertical
     * edges.
     */
    protected void paintSoundMenu(Graphics graphics)
    {
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (gameState != -1)
        {
            for (int i = 0; i < 4; i++)
            {
                graphics.drawImage(titleImages[20 + i], 0, 80 * i, 0);
            }
            if (frameCounter == 50)
            {
                planeX = 150 + Math.abs(random.nextInt()) % screenWidth / 2;
                planeY = -100;
                planeDy1 = Math.abs(random.nextInt()) % 50;
                planeDx = 50 + Math.abs(random.nextInt()) % 50;
                planeDy2 = 100 + Math.abs(random.nextInt()) % 50;
            }
            else if (frameCounter > 50 && frameCounter < 110)
            {
                graphics.drawImage(titleImages[16], planeX, planeY, 0);
                graphics.drawImage(titleImages[17], planeX - planeDx, planeY - planeDy1, 0);
                graphics.drawImage(titleImages[18], planeX - planeDx, planeY + planeDx, 0);
                graphics.drawImage(titleImages[19], planeX, planeY - planeDy2, 0);
                planeX -= 3;
                planeY += 9;
            }
            else if (frameCounter == 110)
            {
                planeX = Math.abs(random.nextInt()) % screenWidth / 4 - 100;
                planeY = screenHeight;
            }
            else if (frameCounter < 200)
            {
                planeX += 3;
                planeY -= 9;
                graphics.drawImage(titleImages[24], planeX, planeY, 0);
            }
            else if (frameCounter == 200)
            {
                frameCounter = 45;
            }
            graphics.drawImage(titleImages[15], screenWidth / 2, 0, 17);
        }
        else
        {
            drawGameField(graphics);
        }
        drawPanel(graphics, panelX, panelY, panelRight - panelX, panelBottom - panelY);
        if (panelX > 80)
        {
            panelX -= 4;
        }
        else if (panelX < 80)
        {
            panelX += 4;
        }
        if (panelRight > 160)
        {
            panelRight -= 4;
        }
        else if (panelRight < 160)
        {
            panelRight += 4;
        }
        if (panelX == 80 && panelRight == 160)
        {
            if (panelY > 160)
            {
                panelY -= 4;
            }
            else if (panelY < 160)
            {
                panelY += 4;
            }
            if (panelBottom > 296)
            {
                panelBottom -= 4;
            }
            else if (panelBottom < 296)
            {
                panelBottom += 4;
            }
        }
        if (panelY == 160 && panelBottom == 296)
        {
            if (selectOffset > 0 && !selectHeld)
            {
                selectOffset--;
            }
            else if (selectHeld && selectOffset < 10)
            {
                selectOffset++;
            }
            else if (selectHeld && selectOffset == 10)
            {
                keyPressed(softKeyRight);
            }
            graphics.setColor(16777215);
            graphics.setClip(80, 200 + selectOffset, 90, 22 - (selectOffset << 1));
            drawOutlinedText(graphics, soundSetting[0] == 0 ? "声音 : 开" : "声音 : 关", screenWidth / 2, 200, 17, 7860,
                    16777215);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Opens help scrolled to the first line.
     */
    protected void openHelp()
    {
        scrollLine = 0;
        setScreen(12);
    }

    /**
     * Help: the panel moves to (16, 160)-(224, 296), then a scroll gauge and six wrapped lines
     * starting at scrollLine are drawn.
     */
    private void paintHelp(Graphics graphics)
    {
        int scrollPixels = scrollLine * (font.getHeight() + 1);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (gameState != -1)
        {
            for (int i = 0; i < 4; i++)
            {
                graphics.drawImage(titleImages[20 + i], 0, 80 * i, 0);
            }
            if (frameCounter == 50)
            {
                planeX = 150 + Math.abs(random.nextInt()) % screenWidth / 2;
                planeY = -100;
                planeDy1 = Math.abs(random.nextInt()) % 50;
                planeDx = 50 + Math.abs(random.nextInt()) % 50;
                planeDy2 = 100 + Math.abs(random.nextInt()) % 50;
            }
            else if (frameCounter > 50 && frameCounter < 110)
            {
                graphics.drawImage(titleImages[16], planeX, planeY, 0);
                graphics.drawImage(titleImages[17], planeX - planeDx, planeY - planeDy1, 0);
                graphics.drawImage(titleImages[18], planeX - planeDx, planeY + planeDx, 0);
                graphics.drawImage(titleImages[19], planeX, planeY - planeDy2, 0);
                planeX -= 3;
                planeY += 9;
            }
            else if (frameCounter == 110)
            {
                planeX = Math.abs(random.nextInt()) % screenWidth / 4 - 100;
                planeY = screenHeight;
            }
            else if (frameCounter < 200)
            {
                planeX += 3;
                planeY -= 9;
                graphics.drawImage(titleImages[24], planeX, planeY, 0);
            }
            else if (frameCounter == 200)
            {
                frameCounter = 45;
            }
            graphics.drawImage(titleImages[15], screenWidth / 2, 0, 17);
        }
        else
        {
            drawGameField(graphics);
        }
        drawPanel(graphics, panelX, panelY, panelRight - panelX, panelBottom - panelY);
        if (panelX > 16)
        {
            panelX -= 8;
        }
        else if (panelX < 16)
        {
            panelX += 8;
        }
        if (panelRight > 224)
        {
            panelRight -= 8;
        }
        else if (panelRight < 224)
        {
            panelRight += 8;
        }
        if (panelX == 16 && panelRight == 224)
        {
            if (panelY > 160)
            {
                panelY -= 8;
            }
            else if (panelY < 160)
            {
                panelY += 8;
            }
            if (panelBottom > 296)
            {
                panelBottom -= 8;
            }
            else if (panelBottom < 296)
            {
                panelBottom += 8;
            }
        }
        if (panelY == 160 && panelBottom == 296 && panelX == 16 && panelRight == 224)
        {
            if (selectOffset > 0 && !selectHeld)
            {
                selectOffset--;
            }
            else if (selectHeld && selectOffset < 10)
            {
                selectOffset++;
            }
            else if (selectHeld && selectOffset == 10)
            {
                keyPressed(softKeyRight);
            }
            graphics.setColor(16777215);
            graphics.setFont(font);
            graphics.setColor(16777215);
            // The gauge is 120 px tall and 8 px wide, showing lines scrollLine to scrollLine + 6
            // out of textLineCount.
            drawGauge(graphics, 120, 8, scrollLine, scrollLine + 6, textLineCount, 0, 12632256, 255);
            graphics.setColor(16777215);
            paintScrollList(graphics, 160, scrollY - 18, font, wrappedText, scrollLine, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // Splits text into lines that fit maxWidth; '&' forces a line break
    public static String[] wrapText(Font font, String text, int maxWidth)
    {
        int textLength = text.length();
        int maxLines;
        // Initial line array size: three times the number of full widths in the text, with a
        // minimum of 5. It doubles whenever it fills.
        if ((maxLines = font.stringWidth(text) / maxWidth * 3) < 5)
        {
            maxLines = 5;
        }
        String[] lines = new String[maxLines];
        boolean forceBreak = false;
        int lineCount = 0;
        int lineStart = 0;
        int breakPos = 0;
        int nextBreak = 0;
        // breakCharPos tracks the next '&', or the text length when none is left.
        int breakCharPos = text.indexOf('&');
        if (-1 == breakCharPos)
        {
            breakCharPos = textLength;
        }
        do
        {
            // breakPos steps from space to space. nextBreak is the following space or '&', so the
            // width test below checks whether the next word still fits.
            breakPos = text.indexOf(' ', breakPos + 1);
            if (-1 == breakPos)
            {
                breakPos = textLength;
            }
            else
            {
                nextBreak = text.indexOf(' ', breakPos + 1);
                if (-1 == nextBreak)
                {
                    nextBreak = textLength;
                }
                int nextBreakChar;
                if (breakCharPos != textLength && (nextBreakChar = text.indexOf('&', breakPos + 1)) < nextBreak)
                {
                    nextBreak = nextBreakChar;
                }
            }
            // An '&' at or before this space ends the line at the '&'.
            if (breakCharPos <= breakPos)
            {
                forceBreak = true;
                breakPos = breakCharPos;
                breakCharPos = text.indexOf('&', breakCharPos + 1);
                if (-1 == breakCharPos)
                {
                    breakCharPos = textLength;
                }
            }
            // A line is closed when a break is forced or when text up to nextBreak would exceed
            // maxWidth.
            if (forceBreak || maxWidth < font.substringWidth(text, lineStart, nextBreak - lineStart))
            {
                forceBreak = false;
                // A run longer than maxWidth is cut back until it fits within maxWidth - 10, and a
                // hyphen is added. breakPos is stepped back so that the cut character starts the
                // next line.
                if (maxWidth < font.substringWidth(text, lineStart, breakPos - lineStart))
                {
                    do
                    {
                        breakPos--;
                    } while (maxWidth - 10 < font.substringWidth(text, lineStart, breakPos - lineStart));
                    lines[lineCount] = text.substring(lineStart, breakPos) + "-";
                    breakPos--;
                }
                else
                {
                    lines[lineCount] = text.substring(lineStart, breakPos);
                }
                // Grows the array by doubling when it is full, for example from 5 to 10.
                if (++lineCount >= maxLines)
                {
                    String[] oldLines = new String[maxLines];
                    System.arraycopy(lines, 0, oldLines, 0, maxLines);
                    lines = new String[maxLines <<= 1];
                    System.arraycopy(oldLines, 0, lines, 0, oldLines.length);
                }
                // Skips the space or '&' that ended the line.
                breakPos++;
                lineStart = breakPos;
            }
        } while (breakPos < textLength);
        // Trims the result to the lines actually produced.
        String[] result = new String[lineCount];
        System.arraycopy(lines, 0, result, 0, lineCount);
        return result;
    }

    /**
     * Draws up to six lines starting at firstLine, 23 px apart from y, each clipped to its fold
     * band. Rows past the end of lines stay empty.
     */
    public void paintScrollList(Graphics g, int y, int lineWidth, Font font, String[] lines, int firstLine,
            int anchor)
    {
        for (int i = 0; i < 6; i++)
        {
            g.setClip(0, y + 23 * i + selectOffset, screenWidth, 22 - (selectOffset << 1));
            if (i + firstLine < lines.length)
            {
                drawOutlinedText(g, lines[i + firstLine], 15, y + 23 * i, anchor, 7860, 16777215);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private void drawGauge(Graphics g, int height, int width, int firstLine, int lastLine, int totalLines,
            int frameColor, int trackColor, int thumbColor)
    {
        int thumbTop = height * firstLine / totalLines;
        if (lastLine > totalLines)
        {
            lastLine = totalLines;
        }
        g.setColor(frameColor);
        g.fillRect(screenWidth - width - 15, 170, width, height);
        g.setColor(trackColor);
        g.fillRect(screenWidth + 1 - width - 15, 171, width - 2, height - 2);
        g.setColor(thumbColor);
        g.fillRect(screenWidth + 1 - width - 15, 170 + thumbTop + 1, width - 2, height * lastLine / totalLines - thumbTop);
    }

    protected void openAbout()
    {
        setScreen(13);
    }

    protected void paintAbout(Graphics gr)
    {
        gr.fillRect(0, 0, screenWidth, screenHeight);
        if (gameState != -1)
        {
            for (int i = 0; i < 4; i++)
            {
                gr.drawImage(titleImages[20 + i], 0, 80 * i, 0);
            }
            if (frameCounter == 50)
            {
                planeX = 150 + Math.abs(random.nextInt()) % screenWidth / 2;
                planeY = -100;
                planeDy1 = Math.abs(random.nextInt()) % 50;
                planeDx = 50 + Math.abs(random.nextInt()) % 50;
                planeDy2 = 100 + Math.abs(random.nextInt()) % 50;
            }
            else if (frameCounter > 50 && frameCounter < 110)
            {
                gr.drawImage(titleImages[16], planeX, planeY, 0);
                gr.drawImage(titleImages[17], planeX - planeDx, planeY - planeDy1, 0);
                gr.drawImage(titleImages[18], planeX - planeDx, planeY + planeDx, 0);
                gr.drawImage(titleImages[19], planeX, planeY - planeDy2, 0);
                planeX -= 3;
                planeY += 9;
            }
            else if (frameCounter == 110)
            {
                planeX = Math.abs(random.nextInt()) % screenWidth / 4 - 100;
                planeY = screenHeight;
            }
            else if (frameCounter < 200)
            {
                planeX += 3;
                planeY -= 9;
                gr.drawImage(titleImages[24], planeX, planeY, 0);
            }
            else if (frameCounter == 200)
            {
                frameCounter = 45;
            }
            gr.drawImage(titleImages[15], screenWidth / 2, 0, 17);
        }
        else
        {
            drawGameField(gr);
        }
        drawPanel(gr, panelX, panelY, panelRight - panelX, panelBottom - panelY);
        if (panelX > 16)
        {
            panelX -= 8;
        }
        else if (panelX < 16)
        {
            panelX += 8;
        }
        if (panelRight > 224)
        {
            panelRight -= 8;
        }
        else if (panelRight < 224)
        {
            panelRight += 8;
        }
        if (panelX == 16 && panelRight == 224)
        {
            if (panelY > 160)
            {
                panelY -= 4;
            }
            else if (panelY < 160)
            {
                panelY += 4;
            }
            if (panelBottom > 296)
            {
                panelBottom -= 4;
            }
            else if (panelBottom < 296)
            {
                panelBottom += 4;
            }
        }
        if (panelY == 160 && panelBottom == 296 && panelX == 16 && panelRight == 224)
        {
            if (selectOffset > 0 && !selectHeld)
            {
                selectOffset--;
            }
            else if (selectHeld && selectOffset < 10)
            {
                selectOffset++;
            }
            else if (selectHeld && selectOffset == 10)
            {
                keyPressed(softKeyRight);
            }
            gr.setColor(16711680);
            int top = 160;
            gr.setClip(0, top + selectOffset, screenWidth, 22 - (selectOffset << 1));
            drawOutlinedText(gr, "客服电话", screenWidth / 2, 0 + top, 17, 7860, 16777215);
            gr.setClip(0, 23 + top + selectOffset, screenWidth, 22 - (selectOffset << 1));
            drawOutlinedText(gr, "010-12345678", screenWidth / 2, 23 + top, 17, 7860, 16777215);
            gr.setClip(0, 46 + top + selectOffset, screenWidth, 22 - (selectOffset << 1));
            drawOutlinedText(gr, "电子邮件", screenWidth / 2, 46 + top, 17, 7860, 16777215);
            gr.setClip(0, 69 + top + selectOffset, screenWidth, 22 - (selectOffset << 1));
            drawOutlinedText(gr, "support@game.example", screenWidth / 2, 69 + top, 17, 7860, 16777215);
            gr.setClip(0, 92 + top + selectOffset, screenWidth, 22 - (selectOffset << 1));
            drawOutlinedText(gr, "公司主页", screenWidth / 2, 92 + top, 17, 7860, 16777215);
            gr.setClip(0, 115 + top + selectOffset, screenWidth, 22 - (selectOffset << 1));
            drawOutlinedText(gr, "www.game.example", screenWidth / 2, 115 + top, 17, 7860, 16777215);
        }
        gr.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Creates a MIDI player for "/<track>.mid". A failure leaves the slot null, and the catch in
     * playMusic then swallows the failed start.
     */
    protected void loadMusic(int track)
    {
        try
        {
            InputStream musicStream = getClass().getResourceAsStream("/" + track + ".mid");
            musicPlayers[track] = Manager.createPlayer(musicStream, "audio/midi");
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Starts the track when music is on, stopping a different current track first. currentMusic
     * and pendingMusic are updated whether or not music is on.
     */
    protected void playMusic(int track)
    {
        if (soundSetting[0] == 0)
        {
            try
            {
                if (currentMusic != track)
                {
                    stopMusic();
                }
                musicPlayers[track].start();
            }
            catch (Exception e)
            {
            }
        }
        currentMusic = track;
        pendingMusic = track;
    }

    /**
     * Stops the current track unless music is off or no track has been played yet.
     */
    protected void stopMusic()
    {
        if (soundSetting[0] != 1 && currentMusic != -1)
        {
            try
            {
                musicPlayers[currentMusic].stop();
            }
            catch (Exception e)
            {
            }
        }
    }

    // Records: 1 sound, 2 high scores, 3 level/difficulty, 4 user id, 5 phone number
    protected void loadRecords()
    {
        try
        {
            byte[] data = new byte[20];
            RecordStore rs = RecordStore.openRecordStore("c2sraiden", true);
            System.out.println("rs.getNumRecords()==" + rs.getNumRecords());
            // First run: the five records are added in order, so they get ids 1-5. They hold music
            // on, twenty zero bytes of scores, eight zero bytes of progress, and an empty id and
            // phone.
            if (rs.getNumRecords() < 1)
            {
                soundSetting[0] = 0;
                userId = "";
                phoneNumber = "";
                for (int i = data.length - 1; i >= 0; i--)
                {
                    data[i] = 0;
                }
                rs.addRecord(soundSetting, 0, soundSetting.length);
                rs.addRecord(data, 0, data.length);
                // Record 3 takes the first 8 bytes: level and difficulty as two big-endian ints.
                rs.addRecord(data, 0, 8);
                try
                {
                    rs.addRecord(userId.getBytes("UTF-8"), 0, userId.getBytes("UTF-8").length);
                    rs.addRecord(phoneNumber.getBytes("UTF-8"), 0, phoneNumber.getBytes("UTF-8").length);
                }
                catch (UnsupportedEncodingException e)
                {
                }
                for (int i = 0; i < 5; i++)
                {
                    highScores[i] = 0;
                }
                savedLevel = 1;
                savedDifficulty = 0;
            }
            else
            {
                // Otherwise the records are read back by id, and record 1 replaces the
                // soundSetting array itself.
                soundSetting = rs.getRecord(1);
                byte[] scores = rs.getRecord(2);
                for (int i = 0; i < 5; i++)
                {
                    // Scores are five big-endian ints at bytes 0, 4, 8, 12 and 16.
                    highScores[i] = readInt(scores, i);
                }
                byte[] progress = rs.getRecord(3);
                savedLevel = readInt(progress, 0);
                savedDifficulty = readInt(progress, 1);
                try
                {
                    // A record stored with no bytes reads back as null, which leaves the empty
                    // default in place.
                    if (rs.getRecord(4) != null)
                    {
                        userId = new String(rs.getRecord(4), "UTF-8");
                        System.out.println("g_strUserID==" + userId);
                    }
                    if (rs.getRecord(5) != null)
                    {
                        phoneNumber = new String(rs.getRecord(5), "UTF-8");
                        System.out.println("g_strPhoneID==" + phoneNumber);
                    }
                }
                catch (Exception e)
                {
                }
            }
            rs.closeRecordStore();
            // Out-of-range progress falls back to level 1 and difficulty 0.
            if (savedLevel < 1 || savedLevel > 3)
            {
                savedLevel = 1;
            }
            if (savedDifficulty < 0 || savedDifficulty >= 5)
            {
                savedDifficulty = 0;
            }
        }
        catch (RecordStoreException e)
        {
            System.out.println("record" + e);
        }
    }

    /**
     * Inserts score into the sorted top five and then zeroes it, so a second call adds nothing.
     * For example, [500, 300, 100, 0, 0] with 400 inserts at position 1; the three below shift
     * down and the last drops out, giving [500, 400, 300, 100, 0]. A score equal to an entry goes
     * below it, and a score of 0 is never inserted.
     */
    protected void insertScore()
    {
        for (int i = 0; i < 5; i++)
        {
            if (highScores[i] < score)
            {
                if (4 != i)
                {
                    // Shifts entries i..3 to i+1..4 by way of a temporary copy.
                    int[] tempScores = new int[4 - i];
                    System.arraycopy(highScores, i, tempScores, 0, tempScores.length);
                    System.arraycopy(tempScores, 0, highScores, i + 1, tempScores.length);
                }
                highScores[i] = score;
                score = 0;
                return;
            }
        }
    }

    /**
     * Overwrites records 1-5 in the existing store. Any failure, including a store that does not
     * exist, is swallowed.
     */
    protected void saveRecords()
    {
        try
        {
            byte[] data = new byte[20];
            RecordStore rs = RecordStore.openRecordStore("c2sraiden", false);
            rs.setRecord(1, soundSetting, 0, soundSetting.length);
            for (int i = 0; i < 5; i++)
            {
                writeInt(data, highScores[i], i);
            }
            rs.setRecord(2, data, 0, data.length);
            // The score buffer is reused: its first 8 bytes now hold level and difficulty for
            // record 3.
            writeInt(data, savedLevel, 0);
            writeInt(data, savedDifficulty, 1);
            rs.setRecord(3, data, 0, 8);
            System.out.println("save_g_strUserID==" + userId);
            rs.setRecord(4, userId.getBytes("UTF-8"), 0, userId.getBytes("UTF-8").length);
            System.out.println("save_g_strPhoneID==" + phoneNumber);
            rs.setRecord(5, phoneNumber.getBytes("UTF-8"), 0, phoneNumber.getBytes("UTF-8").length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Big-endian int starting at byte off * 4. For example, off 2 reads bytes 8-11.
     */
    protected int readInt(byte[] b, int off)
    {
        return (b[(off << 2) + 0] & 0xff) << 24 | (b[(off << 2) + 1] & 0xff) << 16 | (b[(off << 2) + 2] & 0xff) << 8
                | b[(off << 2) + 3] & 0xff;
    }

    /**
     * Inverse of readInt: writes value big-endian at byte off * 4.
     */
    protected void writeInt(byte[] b, int value, int off)
    {
        b[(off << 2) + 0] = (byte) (value >>> 24 & 0xff);
        b[(off << 2) + 1] = (byte) (value >>> 16 & 0xff);
        b[(off << 2) + 2] = (byte) (value >>> 8 & 0xff);
        b[(off << 2) + 3] = (byte) (value >>> 0 & 0xff);
    }

    /**
     * Resets the clip to the whole screen before filling, which undoes any band clip left from a
     * menu.
     */
    protected void clearScreen(Graphics g, int color)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Left label anchored bottom-left (36), right label bottom-right (40), each 2 px from its
     * edge.
     */
    private void paintSoftKeys(Graphics g, int unused)
    {
        g.setColor(16777215);
        g.setFont(font);
        if (leftSoftIndex != 0)
        {
            g.drawString(menuItems[leftSoftIndex], 2, screenHeight - 1, 36);
        }
        if (rightSoftIndex != 0)
        {
            g.drawString(menuItems[rightSoftIndex], screenWidth - 2, screenHeight - 1, 40);
        }
    }

    /**
     * Only play (screen 7) has an entry action: the pending track starts if it is 0-5.
     */
    protected void setScreen(int screen)
    {
        screenId = screen;
        switch (screen)
        {
            case 7:
                if (pendingMusic >= 0 && pendingMusic <= 5)
                {
                    playMusic(pendingMusic);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Command codes: 2 new game; 1 and 10 pause; 3 menu action (quitAction while paused,
     * resumeAction otherwise); 5 back (resume if paused, else title); 4 toggle music and save; 9
     * back to the pause menu when paused, otherwise exit.
     */
    public void handleCommand(int command)
    {
        if (command == 2)
        {
            startLevel(1, 0);
            return;
        }
        if (command != 1 && command != 10)
        {
            if (command == 3)
            {
                runMenuAction(gameState == -1 ? quitAction : resumeAction);
                return;
            }
            if (command == 5)
            {
                if (gameState == -1)
                {
                    gameState = 0;
                    setScreen(7);
                    return;
                }
                returnToTitle();
                return;
            }
            if (command == 4)
            {
                // 1 - x flips between 0 and 1.
                soundSetting[0] = (byte) (1 - soundSetting[0]);
                saveRecords();
                return;
            }
            if (command == 9)
            {
                if (gameState == -1)
                {
                    openPauseMenu();
                    return;
                }
                exitGame();
            }
            return;
        }
        // Commands 1 and 10 pause a running game and open the pause menu.
        if (screenId == 7 && gameState == 0)
        {
            gameState = -1;
            quitAction = 2;
        }
        stopMusic();
        openPauseMenu();
    }

    /**
     * Chooses the soft key labels for a screen as menuItems indices. 0 leaves a key blank.
     */
    public void setSoftKeysFor(int screen)
    {
        switch (screen)
        {
            case 2:
                setSoftKeys(0, 0);
                return;
            case 4:
            case 5:
                setSoftKeys(0, 0);
                return;
            case 7:
                if (nextScreen == 4)
                {
                    setSoftKeys(0, 0);
                    return;
                }
                if (nextScreen == 6 && screen == 7)
                {
                    setSoftKeys(0, 0);
                    return;
                }
                setSoftKeys(0, 10);
                return;
            case 8:
                setSoftKeys(2, 1);
                return;
            case 10:
            case 12:
            case 13:
                setSoftKeys(0, 5);
                return;
            case 11:
                setSoftKeys(4, 5);
                return;
            case 15:
                setSoftKeys(3, 5);
                return;
            case 17:
                setSoftKeys(0, 0);
                break;
            default:
                break;
        }
    }

    public void setSoftKeys(int leftIndex, int rightIndex)
    {
        leftSoftIndex = leftIndex;
        rightSoftIndex = rightIndex;
    }

    /**
     * Decodes one image from common.dat into sceneImages[index]. At most the first 4100 bytes are
     * read, so off + len must fall inside them.
     */
    protected void loadSprite(int index, int off, int len)
    {
        try
        {
            InputStream commonStream = getClass().getResourceAsStream("common.dat");
            byte[] source = new byte[4100];
            commonStream.read(source);
            sceneImages[index] = Image.createImage(source, off, len);
            commonStream.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Drops one scene image and gives the collector a short pause.
     */
    public void releaseImage(int index)
    {
        if (sceneImages[index] != null)
        {
            sceneImages[index] = null;
            System.gc();
            delay(15);
        }
    }

    // Tiles below 49 are cut from the level sheet; higher indices come from packed .dat files
    private void loadLevelImage(int index, String filename)
    {
        System.gc();
        try
        {
            // Index 0 must come first, because it loads the level sheet that the tiles are cut
            // from.
            if (index == 0)
            {
                spriteOffset = 0;
                sheetImage = Image.createImage("/p" + level + "0.png");
            }
            // p11 is read up to index 133 and p{level}2 up to 138 + stageImageCounts[level]; each
            // is closed at the index after its last.
            if (index == 134 || index == 139 + stageImageCounts[level])
            {
                resourceStream.close();
            }
            loadingName = filename;
            if (index < 64)
            {
                if (index < 49)
                {
                    // Tile i is cut from column i % 7, row i / 7 of the sheet by drawing the
                    // shifted sheet into a 50 x 50 image. For example, tile 10 comes from (150,
                    // 50). createImage(Image) then makes an immutable copy of it.
                    tileImage = Image.createImage(50, 50);
                    tileImage.getGraphics().drawImage(sheetImage, -(index % 7) * 50, -(index / 7) * 50, 0);
                    sprites[index] = Image.createImage(tileImage);
                    tileImage = null;
                    System.gc();
                    return;
                }
            }
            else if (level == 1)
            {
                if (index > 138)
                {
                    if (index == 139)
                    {
                        openResource("p12");
                    }
                    // p{level}2 images are read one after another from index 139. The stream is
                    // opened only at 139, so indices must arrive in order. stageImageCounts sets
                    // the count: 19 images on level 1, 24 on level 2 and 25 on level 3.
                    if (index < 138 + stageImageCounts[level] + 1)
                    {
                        sprites[index] = readImage();
                        return;
                    }
                }
                else
                {
                    // Indices 65-133 come from p11.dat on every level, one entry per call, with
                    // the stream opened at 65.
                    if (index > 64 && index <= 133)
                    {
                        if (index == 65)
                        {
                            openResource("p11");
                        }
                        sprites[index] = readImage();
                        return;
                    }
                    if (index < 64)
                    {
                        sprites[index] = Image.createImage(spriteSheet, spriteOffset, imageSizes[index - 64]);
                        spriteOffset += imageSizes[index - 64];
                        return;
                    }
                }
            }
            else if (level == 2)
            {
                if (index > 138)
                {
                    if (index == 139)
                    {
                        openResource("p22");
                    }
                    if (index < 138 + stageImageCounts[level] + 1)
                    {
                        sprites[index] = readImage();
                        return;
                    }
                }
                else
                {
                    if (index > 64 && index <= 133)
                    {
                        if (index == 65)
                        {
                            openResource("p11");
                        }
                        sprites[index] = readImage();
                        return;
                    }
                    if (index < 64)
                    {
                        sprites[index] = Image.createImage(spriteSheet, spriteOffset, imageSizes[index - 64]);
                        spriteOffset += imageSizes[index - 64];
                        return;
                    }
                }
            }
            else if (level == 3)
            {
                if (index > 138)
                {
                    if (index == 139)
                    {
                        openResource("p32");
                    }
                    if (index < 138 + stageImageCounts[level] + 1)
                    {
                        sprites[index] = readImage();
                        return;
                    }
                }
                else
                {
                    if (index > 64 && index <= 133)
                    {
                        if (index == 65)
                        {
                            openResource("p11");
                        }
                        sprites[index] = readImage();
                        return;
                    }
                    if (index < 64)
                    {
                        sprites[index] = Image.createImage(spriteSheet, spriteOffset, imageSizes[index - 64]);
                        spriteOffset += imageSizes[index - 64];
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception = " + e + " , img_index = " + index);
        }
    }

    /**
     * Returns one byte of a 0xRRGGBB value: channel 0 red, 1 green, 2 blue. Any other channel
     * gives 0.
     */
    public byte colorChannel(int color, int channel)
    {
        byte res = 0;
        switch (channel)
        {
            case 0:
                res = (byte) ((color & 0xff0000) >> 16);
                break;
            case 1:
                res = (byte) ((color & 0xff00) >> 8);
                break;
            case 2:
                res = (byte) (color & 0xff);
                break;
            default:
                break;
        }
        return res;
    }

    // Brightens the PLTE chunk of a paletted PNG, fixes its CRC and builds the sprite
    public void brightenPalette(byte[] data, int offset, int length, int spriteIndex)
    {
        byte[] png = new byte[length];
        System.arraycopy(data, offset, png, 0, length);
        // Byte 25 is the IHDR colour type (8 signature + 4 length + 4 type + 8 size + 1 bit
        // depth), and 3 means paletted. Any other image is left unbuilt.
        if (png[25] == 3)
        {
            int plteOffset = 0;
            for (int i = 25; i < png.length; i++)
            {
                // Finds the PLTE chunk type bytes. plteOffset points at the first of them.
                if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69)
                {
                    plteOffset = i;
                    break;
                }
            }
            png[plteOffset + 4] = -8;
            png[plteOffset + 5] = -65;
            png[plteOffset + 6] = 36;
            int chunkLength;
            // The low byte of the chunk length sits just before the type. plteData holds the type
            // plus the data, the span that the chunk CRC covers.
            byte[] plteData = new byte[chunkLength = 4 + png[plteOffset - 1]];
            for (int u = 0; u < plteData.length; u++)
            {
                plteData[u] = png[plteOffset + u];
            }
            int colorOffset = 0;
            int colorHigh = 0;
            int[] rgb = new int[3];
            // Each 3-byte entry becomes a grey at its strongest channel plus 50, capped at 255.
            // For example, (200, 40, 10) becomes (250, 250, 250). colorOffset moves only when one
            // channel is strictly the largest.
            for (int u = plteOffset + 4; u < plteOffset + chunkLength; u += 3)
            {
                for (int r = 0; r < 3; r++)
                {
                    if (png[u + r] < 0)
                    {
                        // Signed byte to 0-255: 127 + b + 129 = b + 256.
                        rgb[r] = 127 + png[u + r] + 129;
                    }
                    else
                    {
                        rgb[r] = png[u + r];
                    }
                }
                if (rgb[0] > rgb[1] && rgb[0] > rgb[2])
                {
                    colorHigh = rgb[0];
                    colorOffset = u - plteOffset;
                }
                else if (rgb[1] > rgb[0] && rgb[1] > rgb[2])
                {
                    colorHigh = rgb[1];
                    colorOffset = u - plteOffset;
                }
                else if (rgb[2] > rgb[0] && rgb[2] > rgb[1])
                {
                    colorHigh = rgb[2];
                    colorOffset = u - plteOffset;
                }
                int brightness;
                colorHigh = ((brightness = colorHigh + 50 > 255 ? 255 : colorHigh + 50) & 0xff) << 16
                        | (brightness & 0xff) << 8 | (brightness & 0xff) << 0;
                plteData[colorOffset] = colorChannel(colorHigh, 0);
                plteData[colorOffset + 1] = colorChannel(colorHigh, 1);
                plteData[colorOffset + 2] = colorChannel(colorHigh, 2);
                png[plteOffset + colorOffset] = colorChannel(colorHigh, 0);
                png[plteOffset + colorOffset + 1] = colorChannel(colorHigh, 1);
                png[plteOffset + colorOffset + 2] = colorChannel(colorHigh, 2);
            }
            // The CRC follows the chunk data and is stored big-endian.
            int crcOffset = plteOffset + chunkLength;
            long crcValue = crc32(plteData, plteData.length);
            png[crcOffset] = (byte) ((crcValue & ~0xffffffL) >> 24);
            png[crcOffset + 1] = (byte) ((crcValue & 0xff0000L) >> 16);
            png[crcOffset + 2] = (byte) ((crcValue & 0xff00L) >> 8);
            png[crcOffset + 3] = (byte) (crcValue & 0xffL);
            try
            {
                sprites[spriteIndex] = Image.createImage(png, 0, length);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Standard CRC-32 (reflected polynomial 0xEDB88320, initial value and final XOR 0xFFFFFFFF),
     * the checksum that PNG chunks carry.
     */
    public long crc32(byte[] buffer, int length)
    {
        return updateCrc(4294967295L, buffer, length) ^ 0xffffffffL;
    }

    /**
     * Builds the 256-entry table by running each byte value through eight shift-and-XOR steps.
     */
    public void initCrcTable()
    {
        for (int i = 0; i < 256; i++)
        {
            long ch = i;
            for (int j = 0; j < 8; j++)
            {
                if ((ch & 1L) != 0L)
                {
                    ch = 0xedb88320L ^ ch >> 1;
                }
                else
                {
                    ch >>= 1;
                }
            }
            crcTable[i] = ch;
        }
        crcReady = 1;
    }

    /**
     * Table-driven update of a running CRC over the first len bytes. The sign-extended byte does
     * not matter, because only the low 8 bits of the XOR index the table.
     */
    public long updateCrc(long crc, byte[] buffer, int len)
    {
        if (crcReady == 0)
        {
            initCrcTable();
        }
        for (int i = 0; i < len; i++)
        {
            int tableIndex = (int) (crc ^ buffer[i]) & 0xff;
            crc = crcTable[tableIndex] ^ crc >> 8;
        }
        return crc;
    }

    /**
     * Opens "/<name>.dat" for sequential reads by readImage and skipResource. Any previous stream
     * is not closed here.
     */
    public void openResource(String filename)
    {
        resourceStream = getClass().getResourceAsStream("/" + filename + ".dat");
    }

    // Entries are a 5-digit ASCII length followed by the image bytes
    public void skipResource() throws IOException
    {
        new DataInputStream(resourceStream).readFully(lengthBuffer);
        // Five ASCII digits; for example, "00312" gives 312 bytes to skip.
        imageLength = Integer.parseInt(new String(lengthBuffer));
        resourceStream.skip(imageLength);
    }

    /**
     * Reads the next entry: the five-digit length, then that many bytes, decoded as an image. A
     * short file makes readFully throw EOFException, and a header that is not digits throws
     * NumberFormatException.
     */
    public Image readImage() throws IOException
    {
        DataInputStream input = new DataInputStream(resourceStream);
        input.readFully(lengthBuffer);
        imageLength = Integer.parseInt(new String(lengthBuffer));
        imageBuffer = new byte[imageLength];
        input.readFully(imageBuffer);
        return Image.createImage(imageBuffer, 0, imageLength);
    }

    /**
     * Byte as 0-255; for example, -56 becomes 200.
     */
    private int toUnsigned(byte signByte)
    {
        if (signByte < 0)
        {
            return 256 + signByte;
        }
        return signByte;
    }

    /**
     * Treats a 16-bit field above 32768 as negative; for example, 65000 becomes -536. This lets
     * biased enemy coordinates run below zero.
     */
    private int toSigned16(int unsignedValue)
    {
        if (unsignedValue > 32768)
        {
            return unsignedValue - 65536;
        }
        return unsignedValue;
    }

    public static void drawSprite(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX,
            int destY, int anchor, int transform)
    {
    }

    /**
     * Draws the text eight times, offset by one pixel in each direction, in the outline colour,
     * then once in the text colour on top.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int textColor)
    {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws a framed panel and records its rectangle in the panel fields. Callers that pass those
     * fields keep them, while a call with fixed values moves the fields there.
     */
    private void drawPanel(Graphics g, int tileX, int tileY, int width, int height)
    {
        panelX = tileX;
        panelY = tileY;
        panelRight = tileX + width;
        panelBottom = tileY + height;
        // Tiled background, clipped to the panel
        g.setClip(tileX - 8, tileY - 8, width + 16, height + 16);
        // Tiles the 9 px background over the whole screen, and the clip limits it to the panel
        // plus an 8 px border.
        for (int xPos = 0; xPos <= screenWidth; xPos += 9)
        {
            for (int yPos = 0; yPos <= screenHeight; yPos += 9)
            {
                g.drawImage(menuImages[8], xPos, yPos, 20);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Edge pieces every 9 px, centred 9 px outside on the top and left and 8 px outside on the
        // bottom and right. Corners are drawn last so they cover the edge ends.
        for (int xPos = tileX + 9; xPos < tileX + width; xPos += 9)
        {
            g.drawImage(menuImages[6], xPos, tileY - 9, 3);
            g.drawImage(menuImages[6], xPos, tileY + height + 8, 3);
        }
        for (int yPos = tileY; yPos < tileY + height; yPos += 9)
        {
            g.drawImage(menuImages[7], tileX - 9, yPos, 3);
            g.drawImage(menuImages[7], tileX + width + 8, yPos, 3);
        }
        g.drawImage(menuImages[2], tileX, tileY, 3);
        g.drawImage(menuImages[3], tileX + width, tileY, 3);
        g.drawImage(menuImages[5], tileX, tileY + height, 3);
        g.drawImage(menuImages[4], tileX + width, tileY + height, 3);
    }

    // Slides the title logo in as interleaved horizontal stripes
    private void drawSlidingLogo(Graphics graphics, int frame, int centerX, int top)
    {
        // Stripes are 5 px tall. Row r lands once frame > 32 - r (from r * 50 - 1600 + frame * 50
        // > 0), so lower stripes settle first and the top one at frame 33. Even rows enter from
        // the left, odd rows from the right.
        int stripe = 5;
        int height = titleImages[15].getHeight();
        int width = titleImages[15].getWidth();
        for (int row = 0; row <= height / stripe; row++)
        {
            if (row % 2 == 0)
            {
                if (row * 50 - slideOffset + frame * slideStep > 0)
                {
                    graphics.setClip(centerX - width / 2, top + stripe * row, width, stripe);
                    graphics.drawImage(titleImages[15], centerX, top, 17);
                }
                else
                {
                    graphics.setClip(centerX - slideOffset - width / 2 + row * 50 + frame * slideStep,
                            top + stripe * row, width, stripe);
                    graphics.drawImage(titleImages[15], centerX - slideOffset + row * 50 + frame * slideStep, top, 17);
                }
            }
            else if (slideOffset - frame * slideStep - row * 50 < 0)
            {
                graphics.setClip(centerX - width / 2, top + stripe * row, width, stripe);
                graphics.drawImage(titleImages[15], centerX, top, 17);
            }
            else
            {
                graphics.setClip(centerX + slideOffset - width / 2 - row * 50 - frame * slideStep,
                        top + stripe * row, width, stripe);
                graphics.drawImage(titleImages[15], centerX + slideOffset - row * 50 - frame * slideStep, top, 17);
            }
        }
        // Advances frameCounter once per paint, which also drives the title flyby.
        frameCounter++;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Reloads the level and map data, then loads stage image imageIndex (0-179) through
     * loadLevelImage. Indices below 64 carry the sheet name p{level}0.
     */
    private void loadStageImages(int imageIndex)
    {
        loadStageData();
        if (imageIndex >= 0 && imageIndex < 180)
        {
            String filename = "";
            if (imageIndex < 64)
            {
                filename = "p" + level + "0";
            }
            loadLevelImage(imageIndex, filename);
        }
    }

    /**
     * Draws the map, then every flagged enemy slot, then every flagged player slot, in slot order.
     * Since slot n comes from entry 236 - 4n, entry 0 (the ship) is drawn on top. index, column,
     * worldX, worldY and slot are reused as scratch.
     */
    private void drawGameField(Graphics graphics)
    {
        try
        {
            // Map tiles: 8 rows of 7 tiles, each entry is (tile, transform)
            index = 7;
            while (index >= 0)
            {
                column = 6;
                while (column >= 0)
                {
                    // Pairs are read from the end of mapData, with scrollStep choosing the rows.
                    // worldX is the tile image index and worldY the tile's screen x.
                    worldX = mapData[mapData.length - ((scrollStep - index) * 6 + column << 1) - 2];
                    tileTransform = mapData[mapData.length - ((scrollStep - index) * 6 + column << 1) - 1];
                    // Columns are 50 px wide, shifted by the camera.
                    worldY = 50 * column - scrollX;
                    // Tiles lying fully off the sides, or whose image is not loaded, are skipped.
                    if (worldY >= -50 && worldY <= screenWidth && sprites[worldX] != null)
                    {
                        // Map transform codes 0, 2, 4 and 6 select a Sprite transform. Other codes
                        // draw nothing.
                        switch (tileTransform)
                        {
                            // Row y is 50 * (index - 1) + scrollOffset - 1, so row 0 starts 51 px
                            // above the screen. As scrollOffset runs 0-50, all rows slide down
                            // until the next step shifts them by one row.
                            case 0:
                                graphics.drawRegion(sprites[worldX], 0, 0, sprites[worldX].getWidth(),
                                        sprites[worldX].getHeight(), Sprite.TRANS_MIRROR, 0 + worldY,
                                        0 + 50 * (index - 1) + scrollOffset - 1, 0);
                                break;
                            case 2:
                                graphics.drawRegion(sprites[worldX], 0, 0, sprites[worldX].getWidth(),
                                        sprites[worldX].getHeight(), Sprite.TRANS_MIRROR_ROT180, 0 + worldY,
                                        0 + 50 * (index - 1) + scrollOffset - 1, 0);
                                break;
                            case 4:
                                graphics.drawRegion(sprites[worldX], 0, 0, sprites[worldX].getWidth(),
                                        sprites[worldX].getHeight(), Sprite.TRANS_NONE, 0 + worldY,
                                        0 + 50 * (index - 1) + scrollOffset - 1, 0);
                                break;
                            case 6:
                                graphics.drawRegion(sprites[worldX], 0, 0, sprites[worldX].getWidth(),
                                        sprites[worldX].getHeight(), Sprite.TRANS_ROT180, 0 + worldY,
                                        0 + 50 * (index - 1) + scrollOffset - 1, 0);
                                break;
                            default:
                                break;
                        }
                    }
                    column--;
                }
                index--;
            }
            slot = 0;
            while (slot < 60)
            {
                // An enemy sprite is drawn only if its image is loaded.
                if (enemySlotFlags[slot] == 1 && sprites[enemySlots[slot][0]] != null)
                {
                    graphics.drawImage(sprites[enemySlots[slot][0]], enemySlots[slot][1], enemySlots[slot][2], 0);
                }
                slot++;
            }
            slot = 0;
            while (slot < 60)
            {
                if (playerSlotFlags[slot] == 1 && sprites[playerSlots[slot][0]] != null)
                {
                    // Slot 59 holds the player; autofire flashes the exhaust
                    if (autoFire == 1 && weaponType[0] == 0 && slot == 59 && screenId == 7)
                    {
                        // Spread shot: one exhaust image on every other paint. Laser: images 88
                        // and 89 alternate.
                        if (blinkOn)
                        {
                            blinkOn = false;
                        }
                        else
                        {
                            graphics.drawImage(sprites[84], playerSlots[59][1] + 2, playerSlots[59][2] - 5, 0);
                            blinkOn = true;
                        }
                    }
                    else if (autoFire == 1 && slot == 59 && screenId == 7)
                    {
                        if (blinkOn)
                        {
                            graphics.drawImage(sprites[88], playerSlots[59][1], playerSlots[59][2] - 10, 0);
                            blinkOn = false;
                        }
                        else
                        {
                            graphics.drawImage(sprites[89], playerSlots[59][1], playerSlots[59][2] - 10, 0);
                            blinkOn = true;
                        }
                    }
                    graphics.drawImage(sprites[playerSlots[slot][0]], playerSlots[slot][1], playerSlots[slot][2], 0);
                }
                if (playerSlotFlags[slot] == 2 && sprites[playerSlots[slot][0]] != null)
                {
                    // Bomb explosion drawn as four mirrored quarters
                    graphics.drawImage(sprites[playerSlots[slot][0]], playerSlots[slot][1] + 20, playerSlots[slot][2],
                            0);
                    graphics.drawRegion(sprites[playerSlots[slot][0]], 0, 0, sprites[playerSlots[slot][0]].getWidth(),
                            sprites[playerSlots[slot][0]].getHeight(), Sprite.TRANS_MIRROR, playerSlots[slot][1] + 120,
                            playerSlots[slot][2], 0);
                    graphics.drawRegion(sprites[playerSlots[slot][0]], 0, 0, sprites[playerSlots[slot][0]].getWidth(),
                            sprites[playerSlots[slot][0]].getHeight(), Sprite.TRANS_MIRROR_ROT180,
                            playerSlots[slot][1] + 20, playerSlots[slot][2] + 100, 0);
                    graphics.drawRegion(sprites[playerSlots[slot][0]], 0, 0, sprites[playerSlots[slot][0]].getWidth(),
                            sprites[playerSlots[slot][0]].getHeight(), Sprite.TRANS_ROT180, playerSlots[slot][1] + 120,
                            playerSlots[slot][2] + 100, 0);
                }
                slot++;
            }
        }
        catch (Exception e)
        {
            System.out.println("drawObJ ERROR");
        }
    }

    /**
     * Reloads d{level}.dat into a fresh 5000-byte levelData and the map from m{level}.dat, then
     * rereads the header offsets at 18-26. Errors while reading are swallowed.
     */
    public void loadStageData()
    {
        try
        {
            levelData = null;
            levelData = new byte[5000];
            InputStream levelStream = getClass().getResourceAsStream("d" + level + ".dat");
            levelStream.read(levelData);
            levelStream.close();
            System.gc();
            delay(10);

            InputStream mapStream = getClass().getResourceAsStream("m" + level + ".dat");
            int mapWidth = mapStream.read();
            mapStream.skip(3);
            int mapHeight = mapStream.read();
            mapStream.skip(3);
            mapData = new byte[mapWidth * mapHeight << 1];
            new DataInputStream(mapStream).readFully(mapData);
            mapStream.close();
            System.gc();
            delay(10);
        }
        catch (Exception e)
        {
        }
        scriptLength = readU16(20);
        spawnScriptOffset = readU16(18);
        imageTableOffset = readU16(22);
        patternTableOffset = readU16(24);
        patternCodeOffset = readU16(26);
    }

    /**
     * True on levels 1-3 for entries whose width or height field is at least 5 (20 px). It reads
     * the entry under the shared index.
     */
    public boolean isLarge()
    {
        if (level != 1 && level != 2 && level != 3)
        {
            return false;
        }
        if ((enemyObjects[index + 2] & 0x3f) >= 5)
        {
            return true;
        }
        if ((enemyObjects[index + 2] >> 6 & 0x3f) >= 5)
        {
            return true;
        }
        return false;
    }

    /**
     * Entries showing certain sprite ids ignore hits: 84 on level 1, 82, 83 and 87-89 on level 2,
     * and 90-92 on level 3.
     */
    public boolean isHittable(int entry)
    {
        if (level == 1 && (enemyObjects[entry] >> 12 & 0x7f) == 84)
        {
            return false;
        }
        if (level == 2 && (enemyObjects[entry] >> 12 & 0x7f) == 82)
        {
            return false;
        }
        if (level == 2 && (enemyObjects[entry] >> 12 & 0x7f) == 83)
        {
            return false;
        }
        if (level == 2 && (enemyObjects[entry] >> 12 & 0x7f) == 87)
        {
            return false;
        }
        if (level == 2 && (enemyObjects[entry] >> 12 & 0x7f) == 88)
        {
            return false;
        }
        if (level == 2 && (enemyObjects[entry] >> 12 & 0x7f) == 89)
        {
            return false;
        }
        if (level == 3 && (enemyObjects[entry] >> 12 & 0x7f) == 90)
        {
            return false;
        }
        if (level == 3 && (enemyObjects[entry] >> 12 & 0x7f) == 91)
        {
            return false;
        }
        if (level == 3 && (enemyObjects[entry] >> 12 & 0x7f) == 92)
        {
            return false;
        }
        return true;
    }

    /**
     * One frame of play, in this order: cooldowns, steering, scroll and spawn script, the enemy
     * pass, the player pass, then the end-of-stage timer. The two passes rebuild
     * enemySlotFlags/enemySlots and playerSlotFlags/playerSlots, with slot n drawn from entry
     * 236 - 4n. run() clears those flags before every frame.
     */
    public synchronized void updateGame()
    {
        // Both cooldowns drop by one on every call, before the pause test.
        fireCooldown--;
        missileCooldown--;
        if (gameState != 0)
        {
            return;
        }
        // The pending track is passed to playMusic on every active frame.
        if (pendingMusic >= 0)
        {
            playMusic(pendingMusic);
        }
        moveDir = 0;
        // While the ship is entering it rises 1 px per frame and input is ignored. With no lives
        // left, entryOffset no longer drops.
        if (entryOffset != 0)
        {
            if (lives != 0)
            {
                entryOffset--;
            }
            playerY = playerBaseY + entryOffset;
        }
        else if (hitStage == 0 && keyMask != 0)
        {
            // Left wins over right and up over down when both are held. Steps are 6 px sideways
            // and 5 px vertically, clamped to the screen.
            if ((keyMask & 1) != 0)
            {
                playerX -= 6;
                if (playerX < 0)
                {
                    playerX = 0;
                }
                if (scrollX > 60)
                {
                    scrollX = 60;
                }
                moveDir = 1;
            }
            else if ((keyMask & 2) != 0)
            {
                playerX += 6;
                if (playerX > playerMaxX)
                {
                    playerX = playerMaxX;
                }
                if (scrollX > 60)
                {
                    scrollX = 60;
                }
                moveDir = 2;
            }
            if ((keyMask & 4) != 0)
            {
                playerY -= 5;
                if (playerY < 0)
                {
                    playerY = 0;
                }
            }
            else if ((keyMask & 8) != 0)
            {
                playerY += 5;
                if (playerY > playerLimitY)
                {
                    playerY = playerLimitY;
                }
            }
        }

        // Scrolling and spawn script
        animFrame = levelData[scrollStep * 10 + 32] & 0xff;
        // The per-step byte at 32 + 10 * scrollStep. 255 ends scrolling.
        worldY = animFrame & 0xc0;
        // scrollTimer counts frames. While the step table continues, scrollOffset follows it,
        // moving the map 1 px per frame.
        if (scriptEnded == 0)
        {
            scrollTimer++;
        }
        if (animFrame != 255)
        {
            scrollOffset = scrollTimer;
        }
        else
        {
            scriptEnded = 1;
        }
        // Every 50 frames a new step begins and the spawn script runs up to its next 0xFF. In the
        // script, 255 ends the batch; 0 ends the script, with the cursor stepped back so later
        // steps stop on it again; 61 is skipped; 62 switches to track 3. Any other byte spawns
        // type bits 0-5 with a minimum difficulty in bits 6-7, followed by a y byte (less 200) and
        // an x byte.
        if (scrollTimer > 50)
        {
            scrollTimer -= 50;
            if (scriptEnded == 0)
            {
                scrollOffset = scrollTimer;
                scrollStep++;
            }
            while (true)
            {
                try
                {
                    while (true)
                    {
                        index = levelData[++scriptCursor + spawnScriptOffset] & 0xff;
                        if (index == 255)
                        {
                            break;
                        }
                        if (index == 0)
                        {
                            scriptEnded = 1;
                            scriptCursor--;
                            break;
                        }
                        if (index != 61)
                        {
                            if (index == 62)
                            {
                                playMusic(3);
                                pendingMusic = 3;
                                continue;
                            }
                            worldY = (toUnsigned(levelData[++scriptCursor + spawnScriptOffset]) & 0xffff) - 200;
                            worldX = toUnsigned(levelData[++scriptCursor + spawnScriptOffset]) & 0xffff;
                            // Spawns are skipped after a clear and above the current difficulty.
                            // For example, byte 0x45 (type 5, tier 1) appears only at difficulty 1
                            // or more.
                            if (phase < 4 && (index >> 6 & 3) <= difficulty)
                            {
                                // Screen coordinates become world quarter pixels: (x + scrollX) *
                                // 4, and y * 4.
                                allocObject(worldX + scrollX << 2, worldY << 2, index & 0x3f, 1, enemyObjects);
                                System.out.println("create_obj==" + (index & 0x3f));
                            }
                        }
                    }
                    break;
                }
                catch (Exception e)
                {
                    System.out.println("get Enemy birth error" + e);
                }
            }
        }

        try
        {
            // Enemies
            index = 236;
            // Enemy pass: entry 236 fills slot 0 and entry 0 fills slot 59.
            slot = 0;
            while (index >= 0)
            {
                updateEnemy:
                {
                    if (enemyObjects[index] != 0)
                    {
                        // Coordinates are signed 16-bit fields less the 180 bias, in quarter
                        // pixels.
                        worldX = toSigned16(enemyObjects[index + 3] & 0xffff) - 180;
                        worldY = toSigned16(enemyObjects[index + 3] >> 16 & 0xffff) - 180;
                        animFrame = enemyObjects[index] >> 24 & 0xff;
                        objState = enemyObjects[index] >> 19 & 0x1f;
                        objType = enemyObjects[index] & 0x3f;
                        spriteId = enemyObjects[index] >> 12 & 0x7f;
                        patternId = enemyObjects[index] >> 6 & 0x3f;
                        // Velocities are stored plus 32 in 6 bits, so they range from -32 to 31.
                        velX = (enemyObjects[index + 1] >> 10 & 0x3f) - 32;
                        velY = (enemyObjects[index + 1] >> 26 & 0x3f) - 32;
                        firstFrame = 0;
                        // Type 31 is an exploding entry. animFrame counts its frames, and when it
                        // ends awardBonus pays and the entry is freed.
                        if (objType == 31)
                        {
                            // Explosion animation
                            if (isLarge())
                            {
                                // Large entries (isLarge, which reads the current entry through
                                // index) use sprites 56-60 over 11 frames. Small ones use 53 then
                                // 54 and are gone on the third frame.
                                if (animFrame > 10)
                                {
                                    awardBonus(index);
                                    enemyObjects[index] = 0;
                                    break updateEnemy;
                                }
                                if (animFrame > 8)
                                {
                                    spriteId = 60;
                                }
                                else if (animFrame > 6)
                                {
                                    spriteId = 59;
                                }
                                else if (animFrame > 4)
                                {
                                    spriteId = 58;
                                }
                                else if (animFrame > 2)
                                {
                                    spriteId = 57;
                                }
                                else
                                {
                                    spriteId = 56;
                                }
                            }
                            else
                            {
                                if (animFrame > 1)
                                {
                                    awardBonus(index);
                                    enemyObjects[index] = 0;
                                    break updateEnemy;
                                }
                                if (animFrame == 1)
                                {
                                    spriteId = 54;
                                }
                                else
                                {
                                    spriteId = 53;
                                }
                            }
                            animFrame++;
                        }
                        else if (objState == 0)
                        {
                            // Run the movement pattern bytecode
                            patternOffset = ((levelData[(patternId << 1) + patternTableOffset] & 0xff) << 8)
                                    + (levelData[(patternId << 1) + patternTableOffset + 1] & 0xff);
                            // objState 0 means no timed move is running, so the pattern program
                            // continues at animFrame, which doubles as its byte cursor. Its start
                            // address is the big-endian entry for patternId at patternTableOffset,
                            // relative to patternCodeOffset.
                            while (true)
                            {
                                // Commands with bit 7 clear are one-byte moves that end this
                                // frame's step. Bit-7 commands are dispatched on their high
                                // nibble.
                                cmd = levelData[animFrame + patternCodeOffset + patternOffset] & 0xff;
                                animFrame++;
                                if (cmd == 255)
                                {
                                    // Types 21-24, and type 11 on level 1, never end. The cursor
                                    // backs up by two to the byte before 0xFF, which repeats next
                                    // frame, and this frame moves 1 px down as command 1. All
                                    // other types leave with 255 and are freed below.
                                    if ((objType < 21 || objType > 24) && (objType != 11 || level != 1))
                                    {
                                        System.out.println("cancel");
                                        break;
                                    }
                                    animFrame -= 2;
                                    cmd = 1;
                                }
                                else if (cmd == 254)
                                {
                                    // 0xFE skips one operand byte. While the player still has
                                    // lives it raises phase to 4 and clears the stage: a one-hit
                                    // sweep over (-40, -44, 320 x 364) covers the screen plus
                                    // margins, 10000 points are added, autofire is switched off,
                                    // and a 97-frame timer leads to screen 4, which advances level.
                                    animFrame++;
                                    if (lives != 0)
                                    {
                                        phase = 4;
                                        bossDefeated = true;
                                        playMusic(4);
                                        pendingMusic = 4;
                                        checkCollision(-40, -44, 184549376, screenWidth + 80, screenHeight + 44, 1);
                                        score += 10000;
                                        transitionTimer = 97;
                                        autoFire = 0;
                                        nextScreen = 4;
                                        setScreen(7);
                                        break;
                                    }
                                }
                                // Bit 7 clear: a move command, so the interpreter stops and the
                                // move is applied below.
                                if ((cmd & 0x80) == 0)
                                {
                                    break;
                                }
                                tmp = cmd & 0xf;
                                // 0xBn: timed move. objState becomes 4n frames, and the next byte
                                // sets the velocity in the move-byte format. For example, 0xB2
                                // 0x25 moves 3 px per frame down and right for 8 frames.
                                if ((cmd & 0xf0) == 176)
                                {
                                    objState = tmp << 2;
                                    cmd = levelData[animFrame + patternCodeOffset + patternOffset] & 0xff;
                                    animFrame++;
                                    tmp = (cmd >> 4 & 7) + 1;
                                    velY = 0;
                                    velX = 0;
                                    if ((cmd & 1) != 0)
                                    {
                                        velY += tmp << 2;
                                    }
                                    if ((cmd & 2) != 0)
                                    {
                                        velY -= tmp << 2;
                                    }
                                    if ((cmd & 4) != 0)
                                    {
                                        velX += tmp << 2;
                                    }
                                    if ((cmd & 8) != 0)
                                    {
                                        velX -= tmp << 2;
                                    }
                                    break;
                                }
                                // 0xAn: jump. The next byte becomes the new cursor.
                                if ((cmd & 0xf0) == 160)
                                {
                                    animFrame = levelData[animFrame + patternCodeOffset + patternOffset] & 0xff;
                                    continue;
                                }
                                // 0x9n: spawn. The next bytes are a type (low 6 bits), a signed y
                                // offset and a signed x offset in pixels, with the x offset raised
                                // by scrollX. A spawned type 44 gets flags nibble 1.
                                if ((cmd & 0xf0) == 144)
                                {
                                    cmd = levelData[animFrame + patternCodeOffset + patternOffset] & 0xff;
                                    animFrame++;
                                    screenX = cmd;
                                    screenX &= 0x3f;
                                    hitWidth = levelData[animFrame + patternCodeOffset + patternOffset];
                                    animFrame++;
                                    hitOffsetY = levelData[animFrame + patternCodeOffset + patternOffset] + scrollX;
                                    animFrame++;
                                    screenY = allocObject(worldX + (hitOffsetY << 2), worldY + (hitWidth << 2), screenX,
                                            1, enemyObjects);
                                    if (screenX == 44)
                                    {
                                        enemyObjects[screenY + 2] &= 0xf0ffffff;
                                        enemyObjects[screenY + 2] += 16777216;
                                    }
                                    continue;
                                }
                                // 0xCn: change of form once hp has fallen to twice the word-2
                                // threshold field or lower; otherwise the operand is skipped. With
                                // threshold 5 the switch happens at hp 10. The operand names a new
                                // pattern and type record whose hp, threshold and flags replace
                                // those in word 2, and the cursor restarts at 0.
                                if ((cmd & 0xf0) == 192)
                                {
                                    screenX = enemyObjects[index + 2] >> 17 & 0x7f;
                                    screenY = enemyObjects[index + 2] >> 11 & 0x3e;
                                    if (screenY < screenX)
                                    {
                                        animFrame++;
                                        continue;
                                    }
                                    patternId = levelData[animFrame + patternCodeOffset + patternOffset] & 0xff;
                                    animFrame = 0;
                                    objState = 0;
                                    tmp = imageTableOffset + (patternId << 3);
                                    screenX = levelData[tmp + 2] & 0x7f;
                                    screenY = levelData[tmp + 3] & 0xf;
                                    tmp = levelData[tmp + 4] & 0xf;
                                    enemyObjects[index + 2] &= 0xf0000fff;
                                    enemyObjects[index + 2] += (tmp << 24) + (screenX << 17) + (screenY << 12);
                                }
                                else
                                {
                                    // 0xDn: sets the sprite id from the next byte.
                                    if ((cmd & 0xf0) == 208)
                                    {
                                        spriteId = levelData[animFrame + patternCodeOffset + patternOffset] & 0xff;
                                        animFrame++;
                                        continue;
                                    }
                                    // 0x8n and the remaining 0xFn commands fire a type-33 bullet.
                                    // The next byte is a direction 0-31, or, with bit 7 set, an
                                    // offset from the aim at the ship, where 0x90 aims straight at
                                    // it. Then come y and x offsets in pixels.
                                    if ((cmd & 0xf0) != 224)
                                    {
                                        // Fire an enemy bullet
                                        tmp = levelData[animFrame + patternCodeOffset + patternOffset] & 0xff;
                                        animFrame++;
                                        if ((tmp & 0x80) != 0)
                                        {
                                            // The aim point is playerX + 16, playerY + 16.
                                            tmp = tmp - 144 + directionTo(worldX >> 2, worldY >> 2, playerX + 16,
                                                    playerY + 16) & 0x1f;
                                            dirX = sinTable[tmp];
                                            dirY = sinTable[tmp + 24 & 0x1f];
                                        }
                                        else
                                        {
                                            dirX = sinTable[tmp];
                                            dirY = sinTable[tmp + 24 & 0x1f];
                                        }
                                        // Biased by 32 to fit the 6-bit velocity fields.
                                        dirX += 32;
                                        dirY += 32;
                                        hitOffsetY = levelData[animFrame + patternCodeOffset + patternOffset] & 0xff;
                                        animFrame++;
                                        hitWidth = levelData[animFrame + patternCodeOffset + patternOffset] & 0xff;
                                        animFrame++;
                                        // Enemies do not fire while the ship is entering.
                                        if (entryOffset == 0)
                                        {
                                            tmp = allocObject(worldX + (hitOffsetY << 2), worldY + (hitWidth << 2), 33,
                                                    0, enemyObjects);
                                            if (tmp != -1)
                                            {
                                                // 16252928 is 31 << 19, which starts the bullet with
                                                // objState 31. Its first frame then uses the next
                                                // sprite (firstFrame). A type-33 objState never drops
                                                // below 1, so the bullet keeps its velocity until it
                                                // is culled.
                                                enemyObjects[tmp] += 16252928;
                                                enemyObjects[tmp + 1] = (dirY << 26) + (dirX << 10);
                                            }
                                        }
                                        continue;
                                    }
                                    // Aim at the player
                                    tmp = levelData[animFrame + patternCodeOffset + patternOffset] & 0xff;
                                    animFrame++;
                                    // 0xEn: aim. The entry travels toward the ship for 4 * operand
                                    // frames at up to 28 quarter pixels (7 px) per frame.
                                    objState = tmp << 2;
                                    tmp = directionTo(worldX >> 2, worldY >> 2, playerX, playerY);
                                    velX = sinTable[tmp];
                                    velY = sinTable[tmp + 24 & 0x1f];
                                }
                                break;
                            }
                            // 0xFF (for types that end) and 0xFE free the entry.
                            if ((cmd & 0xfe) == 254 && (objType < 21 || objType > 24) && (objType != 11 || level != 1))
                            {
                                enemyObjects[index] = 0;
                                break updateEnemy;
                            }
                            // Move byte: speed (bits 4-6) + 1, times 4 quarter pixels. Bit 0 moves
                            // down, 1 up, 2 right, 3 left. For example, 0x25 moves 3 px down and 3
                            // px right.
                            hitWidth = (cmd >> 4 & 7) + 1;
                            if ((cmd & 1) != 0)
                            {
                                worldY += hitWidth << 2;
                            }
                            if ((cmd & 2) != 0)
                            {
                                worldY -= hitWidth << 2;
                            }
                            if ((cmd & 4) != 0)
                            {
                                worldX += hitWidth << 2;
                            }
                            if ((cmd & 8) != 0)
                            {
                                worldX -= hitWidth << 2;
                            }
                        }
                        else
                        {
                            // Timed move: the velocity is applied once per frame while objState
                            // counts down.
                            if (objType == 33 && objState == 31)
                            {
                                firstFrame = 1;
                            }
                            worldX += velX;
                            worldY += velY;
                            if (objType != 33 || objState > 1)
                            {
                                objState--;
                            }
                        }
                        // Converts to screen pixels.
                        screenX = worldX >> 2;
                        screenY = worldY >> 2;
                        screenX -= scrollX;
                        // Entries more than 64 px plus half their height above the top, or below
                        // the bottom, are freed.
                        if (screenY >= -((enemyObjects[index + 2] >> 5 & 0x7e) + 64) && screenY <= screenHeight)
                        {
                            // Flags nibble 8 entries get a 64 px side margin. Others are freed as
                            // soon as they pass an edge by more than half their width.
                            if ((enemyObjects[index + 2] & 0xf000000) == 134217728)
                            {
                                if (screenX < -((enemyObjects[index + 2] << 1 & 0x7f) + 64)
                                        || screenX > screenWidth + 64)
                                {
                                    enemyObjects[index] = 0;
                                    break updateEnemy;
                                }
                            }
                            else if (screenX < -(enemyObjects[index + 2] << 1 & 0x7f) || screenX > screenWidth)
                            {
                                enemyObjects[index] = 0;
                                break updateEnemy;
                            }
                            // Survivors are queued for drawing and packed back with the 180 and 32
                            // biases restored.
                            enemySlotFlags[slot] = 1;
                            enemySlots[slot][0] = 64 + spriteId + firstFrame;
                            enemySlots[slot][1] = 0 + screenX;
                            enemySlots[slot][2] = 0 + screenY;
                            worldX += 180;
                            worldY += 180;
                            velX += 32;
                            velY += 32;
                            enemyObjects[index] = (animFrame << 24) + (objState << 19) + (spriteId << 12)
                                    + (patternId << 6) + objType;
                            enemyObjects[index + 1] = (velY << 26) + (velX << 10);
                            enemyObjects[index + 3] = (worldY << 16) + worldX;
                        }
                        else
                        {
                            enemyObjects[index] = 0;
                        }
                    }
                }
                index -= 4;
                slot++;
            }

            // Player and player bullets
            index = 236;
            // Player pass over playerBullets in the same order, so entry 0, the ship, fills slot
            // 59.
            slot = 0;
            while (index >= 0)
            {
                updateBullet:
                {
                    if (playerBullets[index] != 0)
                    {
                        worldX = (playerBullets[index + 3] & 0xffff) - 180;
                        worldY = (playerBullets[index + 3] >> 16 & 0xffff) - 180;
                        objType = playerBullets[index] & 0x3f;
                        animFrame = playerBullets[index] >> 24 & 0xff;
                        objState = playerBullets[index] >> 19 & 0x1f;
                        velX = (playerBullets[index + 1] >> 10 & 0x3f) - 32;
                        // Player velY is stored minus 20 and subtracted from y, so a zero field
                        // still moves 20 quarter pixels (5 px) up per frame.
                        velY = (playerBullets[index + 1] >> 26 & 0x3f) + 20;
                        spriteId = playerBullets[index] >> 12 & 0x7f;
                        screenX = worldX;
                        screenY = worldY;
                        // Hit box: width field * 2 by height field * 2 px, offset 8 px right and 8
                        // px down from the sprite corner.
                        hitWidth = (playerBullets[index + 2] & 0x3f) << 1;
                        hitHeight = (playerBullets[index + 2] & 0xfc0) >> 5;
                        hitOffsetY = 8;
                        tmp = 8;
                        // Type 60 (laser spark) and type 31 (bullet spark) last five frames and
                        // switch image after two.
                        if (objType == 60)
                        {
                            if (animFrame > 4)
                            {
                                playerBullets[index] = 0;
                                break updateBullet;
                            }
                            if (animFrame < 2)
                            {
                                spriteId = 68;
                            }
                            else
                            {
                                spriteId = 69;
                            }
                            animFrame++;
                        }
                        else if (objType == 31)
                        {
                            if (animFrame > 4)
                            {
                                playerBullets[index] = 0;
                                break updateBullet;
                            }
                            if (animFrame < 2)
                            {
                                spriteId = 66;
                            }
                            else
                            {
                                spriteId = 67;
                            }
                            animFrame++;
                        }
                        else if (objType == 30)
                        {
                            // The player ship itself
                            worldX = playerX << 2;
                            // The ship's position comes from playerX and playerY, times 4, not
                            // from its table entry.
                            worldY = playerY << 2;
                            spriteId += moveDir;
                            // While entering, every other frame skips the rest of the pass, so the
                            // ship blinks and takes no hits.
                            if ((entryOffset & 1) != 0)
                            {
                                break updateBullet;
                            }
                            // The ship's hit box is only 8 x 8 px, set 12 px in from its corner.
                            hitOffsetY = 12;
                            tmp = 12;
                            hitHeight = 8;
                            hitWidth = 8;
                        }
                        else if (objType == 32)
                        {
                            // Spread bullets move by their own velocity, and screenX drops the
                            // camera offset.
                            worldX += velX;
                            worldY -= velY;
                            screenX -= scrollX << 2;
                        }
                        else if (objType != 34 && objType != 35)
                        {
                            if (objType == 41)
                            {
                                // Straight missiles accelerate: objState grows by 2 per frame, up
                                // to 31, and adds to the upward speed.
                                worldX += velX;
                                worldY = worldY - velY - objState;
                                objState += 2;
                                if (objState > 31)
                                {
                                    objState = 31;
                                }
                                screenX -= scrollX << 2;
                            }
                            else if (objType == 42)
                            {
                                // Homing missile turns towards the nearest enemy
                                cmd = findTarget(worldX, worldY, index);
                                // objState is the heading 0-31 and turns one step per frame toward
                                // cmd, the direction to the target. With no target it turns back
                                // toward 0 (up).
                                if (cmd < 0)
                                {
                                    cmd = 0;
                                    if (objState > 16)
                                    {
                                        if (++objState > 31)
                                        {
                                            objState = 0;
                                        }
                                    }
                                    else if (--objState < 0)
                                    {
                                        objState = 0;
                                    }
                                }
                                else if (cmd > 16)
                                {
                                    // The heading steps up when it lies within the 16 steps below
                                    // cmd, otherwise it steps down, wrapping at 0 and 31.
                                    if (objState < cmd && objState > cmd - 16)
                                    {
                                        if (++objState > 31)
                                        {
                                            objState = 0;
                                        }
                                    }
                                    else if (--objState < 0)
                                    {
                                        objState = 31;
                                    }
                                }
                                else if (objState > cmd && objState < cmd + 16)
                                {
                                    if (--objState < 0)
                                    {
                                        objState = 31;
                                    }
                                }
                                else if (++objState > 31)
                                {
                                    objState = 0;
                                }
                                // Sixteen missile images, one per two headings, starting at sprite
                                // 37. The speed is twice the sinTable value, so up to 14 px per
                                // frame.
                                spriteId = ((objState + 1 & 0x1f) >> 1) + 37;
                                worldX += sinTable[objState] << 1;
                                worldY += sinTable[objState + 24 & 0x1f] << 1;
                                screenX -= scrollX << 2;
                            }
                            else if (objType == 43)
                            {
                                // Bomb: flies, then explodes over the whole screen
                                objState++;
                                // objState counts the bomb's frames. During 0-11 it flies. At
                                // 12-14 the blast starts and bombState 2 makes every hit a kill;
                                // 15-26 show the later blast sprites. After that the bomb is freed
                                // and bombState returns to 0, so '*' works again. The -480/-440
                                // offsets draw the blast 120 px left and 110 px up.
                                if (objState > 26)
                                {
                                    bombState = 0;
                                    playerBullets[index] = 0;
                                    break updateBullet;
                                }
                                if (objState > 23)
                                {
                                    spriteId = 64;
                                    screenX -= 480;
                                    screenY -= 440;
                                }
                                else if (objState > 20)
                                {
                                    spriteId = 63;
                                    screenX -= 480;
                                    screenY -= 440;
                                }
                                else if (objState > 17)
                                {
                                    spriteId = 62;
                                    screenX -= 480;
                                    screenY -= 440;
                                }
                                else if (objState > 14)
                                {
                                    spriteId = 62;
                                    screenX -= 480;
                                    screenY -= 440;
                                }
                                else if (objState > 11)
                                {
                                    spriteId = 61;
                                    screenX -= 480;
                                    screenY -= 440;
                                    bombState = 2;
                                }
                                else
                                {
                                    worldX += velX;
                                    worldY -= velY;
                                }
                                screenX -= scrollX << 2;
                            }
                        }
                        else
                        {
                            worldX += velX;
                            worldY -= velY;
                            screenX -= scrollX << 2;
                        }
                        screenX >>= 2;
                        screenY >>= 2;
                        if (hitStage == 0 && !(objType == 30 && entryOffset != 0) && objType != 31 && objType != 60)
                        {
                            // cmd holds the entry's flags nibble, which becomes the typeMask for
                            // checkCollision.
                            cmd = playerBullets[index + 2] & 0xf000000;
                            // Bomb entries have flags nibble 0xB. They only collide while
                            // bombState is 2, through a 240 x 240 px box centred on the bomb, and
                            // every enemy inside loses a hit point on each such frame.
                            if (cmd == 184549376)
                            {
                                if (bombState == 2)
                                {
                                    checkCollision((worldX >> 2) - scrollX - 120, (worldY >> 2) - 120, cmd, 240, 240, 0);
                                }
                            }
                            else
                            {
                                // A non-negative result is a hit, including 256 for a box that has
                                // left the screen.
                                cmd = checkCollision(screenX + tmp, screenY + hitOffsetY, cmd, hitWidth, hitHeight, 0);
                                if (cmd >= 0)
                                {
                                    // A hit bullet becomes a spark in place: type 31, or 60 for
                                    // lasers, with hp and flags cleared so it collides with
                                    // nothing. It moves 50 quarter pixels down and 80 or 90
                                    // quarter pixels left.
                                    if (objType != 30)
                                    {
                                        playerBullets[index] &= 0xffffc0;
                                        playerBullets[index + 2] &= 0x3001ffff;
                                        if (objType != 34 && objType != 35)
                                        {
                                            playerBullets[index] += 31;
                                            playerBullets[index + 3] = playerBullets[index + 3] + 3276800 - 80;
                                        }
                                        else
                                        {
                                            playerBullets[index] += 60;
                                            playerBullets[index + 3] = playerBullets[index + 3] + 3276800 - 90;
                                        }
                                        animFrame = 0;
                                        break updateBullet;
                                    }
                                    // A hit on the ship starts the death sequence unless it is
                                    // invincible or the stage is already cleared.
                                    if (!invincible && !bossDefeated)
                                    {
                                        hitStage = 1;
                                    }
                                }
                            }
                        }
                        if (hitStage != 0 && objType == 30)
                        {
                            // Player hit: short death animation, then lose a life
                            if (hitStage < 4)
                            {
                                playerBullets[index + 3] = playerBullets[index + 3] - 19660800 - 300;
                                spriteId = 57;
                            }
                            else if (hitStage < 10)
                            {
                                spriteId = 56;
                            }
                            // hitStage 1-3 show sprite 57 and 4-5 show sprite 56. At 6 a life is
                            // lost.
                            if (++hitStage >= 6)
                            {
                                hitStage = 0;
                                lives--;
                                // Last life: after 40 frames the continue screen (17) takes over.
                                // The ship stays below its row and its entry is freed.
                                if (lives <= 0)
                                {
                                    bombs = 0;
                                    lives = 0;
                                    entryOffset = 28;
                                    statusText = "结   束";
                                    transitionTimer = 40;
                                    continueChoice = true;
                                    frameCounter = 0;
                                    nextScreen = 17;
                                    stopMusic();
                                    playerBullets[index] = 0;
                                    autoFire = 0;
                                    break updateBullet;
                                }
                                // A ship with an upgraded main weapon drops a type-36 pickup where
                                // it died.
                                if (weaponLevel[0] != 0)
                                {
                                    allocObject(worldX, worldY, 36, 0, enemyObjects);
                                }
                                // resetPlayer recreates the ship in entry 0, clears both weapons
                                // and restores 3 bombs.
                                resetPlayer();
                                break updateBullet;
                            }
                        }
                        playerSlotFlags[slot] = 1;
                        // Sprites 61-64 are the bomb blast, drawn as four quarters.
                        if (spriteId > 60 && spriteId < 65)
                        {
                            playerSlotFlags[slot] = 2;
                        }
                        playerSlots[slot][0] = 64 + spriteId;
                        playerSlots[slot][1] = 0 + screenX;
                        playerSlots[slot][2] = 0 + screenY;
                        worldX += 180;
                        worldY += 180;
                        velX += 32;
                        // Write-back: word 0 keeps bits 0-18 (type, pattern, sprite) and takes the
                        // new animFrame and objState. Word 1 keeps only its velocity fields. Word
                        // 3 gets the new position with the bias.
                        playerBullets[index] &= 0x7ffff;
                        playerBullets[index] |= (animFrame << 24) + (objState << 19);
                        playerBullets[index + 1] &= 0xfc00fc00;
                        playerBullets[index + 3] &= 0;
                        playerBullets[index + 3] |= (worldY << 16) + worldX;
                    }
                }
                index -= 4;
                slot++;
            }
        }
        catch (Exception e)
        {
            System.out.println("run enemy&player error");
        }

        // When the transition timer runs out after a clear, the score is recorded only at the end
        // of level 3, where savedDifficulty returns to 0. After a game over it is recorded at
        // once. Records are then saved and the next screen takes over.
        if (transitionTimer != 0 && --transitionTimer == 0)
        {
            stopMusic();
            if (nextScreen == 4)
            {
                if (level == 3)
                {
                    insertScore();
                    savedDifficulty = 0;
                }
            }
            else
            {
                insertScore();
            }
            saveRecords();
            screenId = nextScreen;
        }
    }

    /**
     * Score at the top left. One icon per life beyond the current one, right to left, 15 px apart,
     * so 3 lives draw icons at x 225 and 210. One bomb icon per bomb along the bottom left. The
     * shared index field is reused.
     */
    public void paintHud(Graphics graphics)
    {
        graphics.setColor(255, 255, 255);
        graphics.drawString("" + score, 8, 4, 0);
        graphics.setFont(font);
        index = 1;
        while (index < lives)
        {
            graphics.drawImage(sprites[68], 0 + screenWidth - index * 15, 6, 0);
            index++;
        }
        index = 0;
        while (index < bombs)
        {
            graphics.drawImage(sprites[69], 0 + index * 15 + 1, 0 + screenHeight - 18, 0);
            index++;
        }
    }

    /**
     * Music prompt on the title backgrounds. The cursor is image 1 before confirmation and image 0
     * after, on the row that soundSetting selects (230 for on, 260 for off), and that row's label
     * uses the highlight colour.
     */
    public void paintSoundPrompt(Graphics gr)
    {
        clearScreen(gr, 16777215);
        gr.setFont(font);
        gr.setColor(255, 255, 255);
        for (int i = 0; i < 4; i++)
        {
            gr.drawImage(titleImages[20 + i], 0, 80 * i, 0);
        }
        drawPanel(gr, 40, 160, 160, 136);
        drawOutlinedText(gr, "是否开启音乐", screenWidth / 2, 200 + font.getHeight() / 2, 33, 7860, 16777215);
        // menuTimer starts at 1 when the choice is confirmed; after that the cursor image changes
        // and updateSoundPrompt leaves this screen once the count passes 3.
        if (menuTimer >= 1)
        {
            if (soundSetting[0] == 0)
            {
                gr.drawImage(menuImages[0], screenWidth / 2, 230, 3);
                drawOutlinedText(gr, "是", screenWidth / 2, 230 + font.getHeight() / 2, 33, 19568, 16777215);
                drawOutlinedText(gr, "否", screenWidth / 2, 260 + font.getHeight() / 2, 33, 7860, 16777215);
            }
            else
            {
                gr.drawImage(menuImages[0], screenWidth / 2, 260, 3);
                drawOutlinedText(gr, "是", screenWidth / 2, 230 + font.getHeight() / 2, 33, 7860, 16777215);
                drawOutlinedText(gr, "否", screenWidth / 2, 260 + font.getHeight() / 2, 33, 19568, 16777215);
            }
            menuTimer++;
            return;
        }
        if (soundSetting[0] == 0)
        {
            gr.drawImage(menuImages[1], screenWidth / 2, 230, 3);
            drawOutlinedText(gr, "是", screenWidth / 2, 230 + font.getHeight() / 2, 33, 19568, 16777215);
            drawOutlinedText(gr, "否", screenWidth / 2, 260 + font.getHeight() / 2, 33, 7860, 16777215);
            return;
        }
        gr.drawImage(menuImages[1], screenWidth / 2, 260, 3);
        drawOutlinedText(gr, "是", screenWidth / 2, 230 + font.getHeight() / 2, 33, 7860, 16777215);
        drawOutlinedText(gr, "否", screenWidth / 2, 260 + font.getHeight() / 2, 33, 19568, 16777215);
    }

    public void updateSoundPrompt()
    {
        // The prompt waits until paintSoundPrompt has counted menuTimer past 3.
        if (menuTimer > 3)
        {
            screenId = 22;
        }
        repaint();
    }

    /**
     * Intro animation: frames 0-179 grow and shrink three image groups in turn (titleImages 0-4,
     * 5-9 and 10-14). Each group rises over 25 frames, holds for 10 and falls over 25. For
     * example, frame 70 shows 70 / 5 - 7 = 7.
     */
    public void paintIntro(Graphics g)
    {
        introFrame = frameCounter;
        clearScreen(g, 16777215);
        g.setFont(font);
        g.setColor(255, 255, 255);
        for (int i = 0; i < 4; i++)
        {
            g.drawImage(titleImages[20 + i], 0, 80 * i, 0);
        }
        if (introFrame < 200)
        {
            drawPanel(g, 40, 160, 160, 136);
        }
        if (introFrame < 25)
        {
            g.drawImage(titleImages[introFrame / 5], screenWidth / 2 + 1, 180, 17);
            return;
        }
        if (introFrame < 35)
        {
            g.drawImage(titleImages[4], screenWidth / 2 + 1, 180, 17);
            return;
        }
        if (introFrame < 60)
        {
            g.drawImage(titleImages[11 - introFrame / 5], screenWidth / 2 + 1, 180, 17);
            return;
        }
        if (introFrame < 85)
        {
            g.drawImage(titleImages[introFrame / 5 - 7], screenWidth / 2 - 4, 189, 17);
            return;
        }
        if (introFrame < 95)
        {
            g.drawImage(titleImages[9], screenWidth / 2 - 4, 189, 17);
            return;
        }
        if (introFrame < 120)
        {
            g.drawImage(titleImages[28 - introFrame / 5], screenWidth / 2 - 4, 189, 17);
            return;
        }
        if (introFrame < 145)
        {
            g.drawImage(titleImages[introFrame / 5 - 14], screenWidth / 2 + 1, 234, 17);
            return;
        }
        if (introFrame < 155)
        {
            g.drawImage(titleImages[14], screenWidth / 2 + 1, 234, 17);
            return;
        }
        if (introFrame < 180)
        {
            g.drawImage(titleImages[45 - introFrame / 5], screenWidth / 2 + 1, 234, 17);
        }
    }

    /**
     * Advances the intro 2 frames per pass. At 180 it goes through returnToTitle to the title
     * menu, or into level setup when nextScreen is set.
     */
    public void updateIntro()
    {
        if (frameCounter < 180)
        {
            frameCounter += 2;
            return;
        }
        frameCounter = 0;
        loadMusic(level - 1);
        screenId = 5;
        if (nextScreen != 0)
        {
            initLevel();
            resetPlayer();
            return;
        }
        returnToTitle();
    }

    public void updateTitleMenu()
    {
    }

    /**
     * Title menu: the flyby, the sliding logo, the panel moving to (80, 160)-(160, 296) and six
     * folding rows, drawn from titleImages and menuImages.
     */
    public void paintTitleMenu(Graphics gr)
    {
        gr.setFont(font);
        gr.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < 4; i++)
        {
            gr.drawImage(titleImages[20 + i], 0, 80 * i, 0);
        }
        if (frameCounter == 50)
        {
            planeX = 150 + Math.abs(random.nextInt()) % screenWidth / 2;
            planeY = -100;
            planeDy1 = Math.abs(random.nextInt()) % 50;
            planeDx = 50 + Math.abs(random.nextInt()) % 50;
            planeDy2 = 100 + Math.abs(random.nextInt()) % 50;
        }
        else if (frameCounter > 50 && frameCounter < 110)
        {
            gr.drawImage(titleImages[16], planeX, planeY, 0);
            gr.drawImage(titleImages[17], planeX - planeDx, planeY - planeDy1, 0);
            gr.drawImage(titleImages[18], planeX - planeDx, planeY + planeDx, 0);
            gr.drawImage(titleImages[19], planeX, planeY - planeDy2, 0);
            planeX -= 3;
            planeY += 9;
        }
        else if (frameCounter == 110)
        {
            planeX = Math.abs(random.nextInt()) % screenWidth / 4 - 100;
            planeY = screenHeight;
        }
        else if (frameCounter < 200)
        {
            planeX += 3;
            planeY -= 9;
            gr.drawImage(titleImages[24], planeX, planeY, 0);
        }
        else if (frameCounter == 200)
        {
            frameCounter = 45;
        }
        drawPanel(gr, panelX, panelY, panelRight - panelX, panelBottom - panelY);
        drawSlidingLogo(gr, frameCounter, screenWidth / 2, 0);
        if (panelX > 80)
        {
            panelX -= 8;
        }
        else if (panelX < 80)
        {
            panelX += 8;
        }
        if (panelRight > 160)
        {
            panelRight -= 8;
        }
        else if (panelRight < 160)
        {
            panelRight += 8;
        }
        if (panelX == 80 && panelRight == 160)
        {
            if (panelY > 160)
            {
                panelY -= 8;
            }
            else if (panelY < 160)
            {
                panelY += 8;
            }
            if (panelBottom > 296)
            {
                panelBottom -= 8;
            }
            else if (panelBottom < 296)
            {
                panelBottom += 8;
            }
        }
        if (panelY == 160 && panelBottom == 296 && panelX == 80 && panelRight == 160)
        {
            if (selectOffset > 0 && !selectHeld)
            {
                selectOffset--;
            }
            else if (selectHeld && selectOffset < 10)
            {
                selectOffset++;
            }
            else if (selectHeld && selectOffset == 10)
            {
                keyPressed(KEY_NUM5);
            }
            for (int i = 0; i < 6; i++)
            {
                gr.setClip(80, 170 + 23 * i - 10 + selectOffset, 90, 22 - (selectOffset << 1));
                if (menuIndex == i)
                {
                    gr.drawImage(menuImages[1], screenWidth / 2, 170 + 23 * i, 3);
                    drawOutlinedText(gr, menuItems[i], screenWidth / 2, 170 + 23 * i + font.getHeight() / 2, 33, 19568,
                            16777215);
                }
                else
                {
                    drawOutlinedText(gr, menuItems[i], screenWidth / 2, 170 + 23 * i + font.getHeight() / 2, 33, 7860,
                            16777215);
                }
                gr.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     * Story page p: scene images 2p and 2p + 1 at y 0 and 115, image 8 as the text strip at 231,
     * and two or three lines of introText.
     */
    public void paintStory(Graphics gr)
    {
        clearScreen(gr, 0);
        gr.setFont(font);
        for (int i = 0; i < 2; i++)
        {
            gr.drawImage(sceneImages[i + (introPage << 1)], 0, 115 * i, 20);
        }
        gr.drawImage(sceneImages[8], 0, 231, 20);
        if (introPage == 0)
        {
            drawOutlinedText(gr, introText[0], 15, 240, 20, 7860, 16777215);
            drawOutlinedText(gr, introText[1], 15, 260, 20, 7860, 16777215);
            return;
        }
        if (introPage == 1)
        {
            drawOutlinedText(gr, introText[2], 15, 240, 20, 7860, 16777215);
            drawOutlinedText(gr, introText[3], 15, 260, 20, 7860, 16777215);
            drawOutlinedText(gr, introText[4], 15, 280, 20, 7860, 16777215);
            return;
        }
        if (introPage == 2)
        {
            drawOutlinedText(gr, introText[5], 15, 240, 20, 7860, 16777215);
            drawOutlinedText(gr, introText[6], 15, 260, 20, 7860, 16777215);
            drawOutlinedText(gr, introText[7], 15, 280, 20, 7860, 16777215);
            return;
        }
        if (introPage == 3)
        {
            drawOutlinedText(gr, introText[8], 15, 240, 20, 7860, 16777215);
            drawOutlinedText(gr, introText[9], 15, 260, 20, 7860, 16777215);
            drawOutlinedText(gr, introText[10], 15, 280, 20, 7860, 16777215);
        }
    }

    public void updateStory()
    {
    }

    /**
     * Reads the 25 entries of title.dat in order.
     */
    public void loadTitleImages()
    {
        try
        {
            openResource("title");
            for (int i = 0; i < titleImages.length; i++)
            {
                titleImages[i] = readImage();
            }
            resourceStream.close();
        }
        catch (IOException e)
        {
            System.out.println("Load title Image Error=" + e);
        }
    }

    public void releaseTitleImages()
    {
        for (int i = 0; i < titleImages.length; i++)
        {
            titleImages[i] = null;
        }
    }

    /**
     * Resets to page 0 and reads nine story images from scenario.dat into sceneImages 0-8.
     */
    public void loadScenarioImages()
    {
        try
        {
            introPage = 0;
            openResource("scenario");
            for (int i = 0; i < 9; i++)
            {
                sceneImages[i] = readImage();
            }
            resourceStream.close();
        }
        catch (Exception e)
        {
            System.out.println("startReady Image Load Error!  " + e);
        }
    }

    public void releaseScenarioImages()
    {
        for (int i = 0; i < 9; i++)
        {
            sceneImages[i] = null;
        }
    }

    /**
     * Puts the loading image into sceneImages[0], where paintLevelNotes draws it under the
     * progress bar.
     */
    public void loadLoadingImage()
    {
        try
        {
            sceneImages[0] = Image.createImage("/loading.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stage briefing: the level's five note lines and the loading image, with a bar frameCounter
     * px wide.
     */
    public void paintLevelNotes(Graphics gr)
    {
        clearScreen(gr, 0);
        if (level == 1)
        {
            drawOutlinedText(gr, stageNotes[0], 15, 40, 20, 7860, 16777215);
            drawOutlinedText(gr, stageNotes[1], 15, 70, 20, 7860, 16777215);
            drawOutlinedText(gr, stageNotes[2], 15, 100, 20, 7860, 16777215);
            drawOutlinedText(gr, stageNotes[3], 15, 130, 20, 7860, 16777215);
            drawOutlinedText(gr, stageNotes[4], 15, 160, 20, 7860, 16777215);
        }
        else if (level == 2)
        {
            drawOutlinedText(gr, stageNotes[5], 15, 40, 20, 7860, 16777215);
            drawOutlinedText(gr, stageNotes[6], 15, 70, 20, 7860, 16777215);
            drawOutlinedText(gr, stageNotes[7], 15, 100, 20, 7860, 16777215);
            drawOutlinedText(gr, stageNotes[8], 15, 130, 20, 7860, 16777215);
            drawOutlinedText(gr, stageNotes[9], 15, 160, 20, 7860, 16777215);
        }
        else if (level == 3)
        {
            drawOutlinedText(gr, stageNotes[10], 15, 40, 20, 7860, 16777215);
            drawOutlinedText(gr, stageNotes[11], 15, 70, 20, 7860, 16777215);
            drawOutlinedText(gr, stageNotes[12], 15, 100, 20, 7860, 16777215);
            drawOutlinedText(gr, stageNotes[13], 15, 130, 20, 7860, 16777215);
            drawOutlinedText(gr, stageNotes[14], 15, 160, 20, 7860, 16777215);
        }
        gr.drawImage(sceneImages[0], 0, 255, 20);
        gr.setColor(7860);
        // The bar grows 1 px per frame while updateStageLoading loads images.
        gr.fillRect(13, 260, frameCounter, 17);
    }

    /**
     * Frees sceneImages 0-8, the loading image included.
     */
    public void releaseIntroImages()
    {
        for (int i = 0; i < 9; i++)
        {
            sceneImages[i] = null;
        }
    }

    /**
     * Loads one stage image per pass. Indices 0-179 load images, and passes 180-215 only grow the
     * bar. At 216 the level is set up and play starts.
     */
    public void updateStageLoading()
    {
        loadStageImages(frameCounter);
        pendingMusic = level - 1;
        frameCounter++;
        if (frameCounter == 216)
        {
            initLevel();
            resetPlayer();
            releaseIntroImages();
            setScreen(7);
        }
    }

    /**
     * Over the frozen field: a continue prompt with an eight-frame cursor (sprites 90-97) on the
     * left or right choice, or a plain game-over panel when no continues remain. The 30 ms sleep
     * here paces this screen, since run() adds none for it.
     */
    public void paintGameOver(Graphics g)
    {
        drawGameField(g);
        if (continuesLeft > 0)
        {
            drawPanel(g, 40, 160, 160, 60);
            drawOutlinedText(g, "是否继续游戏？", screenWidth / 2, 170, 17, 19568, 16777215);
            drawOutlinedText(g, "是", screenWidth / 2 - 40, 200, 17, 19568, 16777215);
            drawOutlinedText(g, "否", screenWidth / 2 + 40, 200, 17, 19568, 16777215);
            if (continueChoice)
            {
                g.drawImage(sprites[90 + frameCounter], screenWidth / 2 - 60, 200, 17);
            }
            else
            {
                g.drawImage(sprites[90 + frameCounter], screenWidth / 2 + 20, 200, 17);
            }
            if (frameCounter < 7)
            {
                frameCounter++;
            }
            else
            {
                frameCounter = 0;
            }
            delay(30);
            return;
        }
        drawPanel(g, 60, 160, 120, 40);
        drawOutlinedText(g, "游戏结束", screenWidth / 2, 170, 17, 19568, 16777215);
    }

    public void updateContinue()
    {
    }

    /**
     * Ending pages 1-3, chosen by frameCounter, which FIRE advances in keyPressed.
     */
    public void paintEndingText(Graphics gr)
    {
        clearScreen(gr, 0);
        for (int i = 0; i < 4; i++)
        {
            gr.drawImage(titleImages[20 + i], 0, 80 * i, 0);
        }
        if (frameCounter == 1)
        {
            drawOutlinedText(gr, endingText[0], 15, 40, 20, 7860, 16777215);
            drawOutlinedText(gr, endingText[1], 15, 70, 20, 7860, 16777215);
            drawOutlinedText(gr, endingText[2], 15, 100, 20, 7860, 16777215);
            drawOutlinedText(gr, endingText[3], 15, 130, 20, 7860, 16777215);
            drawOutlinedText(gr, endingText[4], 15, 160, 20, 7860, 16777215);
            return;
        }
        if (frameCounter == 2)
        {
            drawOutlinedText(gr, endingText[5], 15, 40, 20, 7860, 16777215);
            drawOutlinedText(gr, endingText[6], 15, 70, 20, 7860, 16777215);
            drawOutlinedText(gr, endingText[7], 15, 100, 20, 7860, 16777215);
            drawOutlinedText(gr, endingText[8], 15, 130, 20, 7860, 16777215);
            drawOutlinedText(gr, endingText[9], 15, 160, 20, 7860, 16777215);
            return;
        }
        if (frameCounter == 3)
        {
            drawOutlinedText(gr, endingText[10], 15, 40, 20, 7860, 16777215);
            drawOutlinedText(gr, endingText[11], 15, 70, 20, 7860, 16777215);
            drawOutlinedText(gr, endingText[12], 15, 100, 20, 7860, 16777215);
            drawOutlinedText(gr, endingText[13], 15, 130, 20, 7860, 16777215);
        }
    }

    /**
     * Drops all stage images.
     */
    public void releaseStageImages()
    {
        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i] = null;
        }
    }

    // Input screen states: 3 cancelled, 4 confirmed
    public void updateNameInput()
    {
        if (textBox.state == 3)
        {
            setScreen(10);
            display.setCurrent(this);
            return;
        }
        if (textBox.state == 4)
        {
            // An empty name shows error 1. Otherwise the phone number is asked for next if none is
            // stored yet.
            userId = textBox.text;
            if (userId.length() == 0)
            {
                userId = "";
                errorCode = 1;
                setScreen(32);
                display.setCurrent(this);
                return;
            }
            if (phoneNumber.length() == 0)
            {
                textBox = new InputScreen(display, this, "输入手机号", "", 11, 1);
                display.setCurrent(textBox);
                setScreen(31);
            }
        }
    }

    /**
     * Phone entry: cancelling returns to the rankings. A confirmed number must be 11 characters
     * long (error 2) and start with one of a fixed list of three-digit prefixes (error 3). A valid
     * number is saved with the records, the score is uploaded and the result screen (33) opens. On
     * either error the number is cleared.
     */
    public void updatePhoneInput()
    {
        if (textBox.state == 3)
        {
            setScreen(10);
            display.setCurrent(this);
            return;
        }
        if (textBox.state == 4)
        {
            phoneNumber = textBox.text;
            if (phoneNumber.length() != 11)
            {
                errorCode = 2;
                phoneNumber = "";
                setScreen(32);
                display.setCurrent(this);
            }
            else if (!textBox.text.substring(0, 3).equals("135") && !textBox.text.substring(0, 3).equals("136")
                    && !textBox.text.substring(0, 3).equals("137") && !textBox.text.substring(0, 3).equals("138")
                    && !textBox.text.substring(0, 3).equals("139") && !textBox.text.substring(0, 3).equals("135")
                    && !textBox.text.substring(0, 3).equals("136") && !textBox.text.substring(0, 3).equals("158")
                    && !textBox.text.substring(0, 3).equals("139") && !textBox.text.substring(0, 3).equals("134"))
            {
                phoneNumber = "";
                errorCode = 3;
                setScreen(32);
                display.setCurrent(this);
            }
            else
            {
                setScreen(10);
                saveRecords();
                rankData.upload(userId + "|" + highScores[0] + "|" + phoneNumber);
                display.setCurrent(this);
                textBox = null;
                setScreen(33);
            }
            display.setCurrent(this);
        }
    }

    /**
     * Error screen (32) over the same background and panel as the rankings. Code 1 is set for an
     * empty name, 2 for a wrong phone length and 3 for a rejected prefix. The right soft key
     * returns to the rankings.
     */
    public void paintErrorMessage(Graphics g)
    {
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (gameState != -1)
        {
            for (int i = 0; i < 4; i++)
            {
                g.drawImage(titleImages[20 + i], 0, 80 * i, 0);
            }
            if (frameCounter == 50)
            {
                planeX = 150 + Math.abs(random.nextInt()) % screenWidth / 2;
                planeY = -100;
                planeDy1 = Math.abs(random.nextInt()) % 50;
                planeDx = 50 + Math.abs(random.nextInt()) % 50;
                planeDy2 = 100 + Math.abs(random.nextInt()) % 50;
            }
            else if (frameCounter > 50 && frameCounter < 110)
            {
                g.drawImage(titleImages[16], planeX, planeY, 0);
                g.drawImage(titleImages[17], planeX - planeDx, planeY - planeDy1, 0);
                g.drawImage(titleImages[18], planeX - planeDx, planeY + planeDx, 0);
                g.drawImage(titleImages[19], planeX, planeY - planeDy2, 0);
                planeX -= 3;
                planeY += 9;
            }
            else if (frameCounter == 110)
            {
                planeX = Math.abs(random.nextInt()) % screenWidth / 4 - 100;
                planeY = screenHeight;
            }
            else if (frameCounter < 200)
            {
                planeX += 3;
                planeY -= 9;
                g.drawImage(titleImages[24], planeX, planeY, 0);
            }
            else if (frameCounter == 200)
            {
                frameCounter = 45;
            }
            g.drawImage(titleImages[15], screenWidth / 2, 0, 17);
        }
        else
        {
            drawGameField(g);
        }
        drawPanel(g, panelX, panelY, panelRight - panelX, panelBottom - panelY);
        if (panelX > 16)
        {
            panelX -= 8;
        }
        else if (panelX < 16)
        {
            panelX += 8;
        }
        if (panelRight > 224)
        {
            panelRight -= 8;
        }
        else if (panelRight < 224)
        {
            panelRight += 8;
        }
        if (panelX == 16 && panelRight == 224)
        {
            if (panelY > 160)
            {
                panelY -= 4;
            }
            else if (panelY < 160)
            {
                panelY += 4;
            }
            if (panelBottom > 300)
            {
                panelBottom -= 4;
            }
            else if (panelBottom < 296)
            {
                panelBottom += 4;
            }
        }
        switch (errorCode)
        {
            case 1:
                drawOutlinedText(g, "用户名不能为空", screenWidth / 2, 170, 17, 7860, 16777215);
                return;
            case 2:
                drawOutlinedText(g, "电话号码位数不足", screenWidth / 2, 170, 17, 7860, 16777215);
                return;
            case 3:
                drawOutlinedText(g, "只支持移动用户", screenWidth / 2, 170, 17, 7860, 16777215);
                drawOutlinedText(g, "请重新输入", screenWidth / 2, 195, 17, 7860, 16777215);
                return;
            case 4:
                drawOutlinedText(g, "电话号码不能为空", screenWidth / 2, 170, 17, 7860, 16777215);
                break;
            default:
                break;
        }
    }
}
