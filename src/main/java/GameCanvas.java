/*
 * Runs the whole game on one full-screen MIDP canvas whose state sits in static fields. run()
 * repaints about ten times a second, and each paint() call dispatches on state, draws that screen,
 * reacts to the keys latched during the previous frame and latches new ones at its end. setState
 * switches screens and applies the music, credits-buffer and overlay rules tied to each switch.
 * Resource packs are read entry by entry through openResource, seekTo and readBytes. A level is
 * loaded one step per frame by loadStage; updateGame then runs actors and cutscene scripts,
 * renderWorld draws the wrapping tile map, sprites and HUD, and updateCamera follows the focus
 * actor. Progress lives in the 512-byte saveData array, which persistSave stores.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All fields and helpers are static, so the single canvas instance supplies only the Canvas
 * callbacks (paint, key events, show and hide notifications) and the Runnable loop; every screen
 * reads and writes the same shared fields.
 */
final class GameCanvas extends Canvas implements LookupTables, Runnable {

    /**
     * Loaded once in state 0 from entry 0 of pack "/1" and used for all text; callers set its mode
     * before drawing and usually put mode 0 back afterwards.
     */
    private static SpriteSheet fontRenderer;
    private static SpriteSheet bottomTileSheet;
    private static SpriteSheet tileSheet;
    /**
     * Indexed by sheet number, 51 slots. unloadLevel keeps slots 14, 15 and 49, which the menus,
     * HUD and dialogs draw from, and clears the rest; loadStage reloads only the ones a level
     * needs.
     */
    public static SpriteSheet[] sheets;
    private static Image titleBackground;
    private static Image titleImage;
    private static Random random;
    private static Graphics graphics;
    /**
     * Screen selector read by paint. setState is the normal way to change it because it also
     * resets frameCounter and the keys; the direct writes of 11 (which ends run()) and popState
     * skip those side effects.
     */
    public static int state;
    /**
     * The state that was current before the last setState; the help screen returns to it, and
     * setState reads it to send a return to state 8 into state 17 instead.
     */
    private static int previousState;
    /**
     * Counts frames since the last setState, incremented at the top of every paint; screens use it
     * for blinking (frameCounter % 10 < 5), timed sequences and the one-step-per-frame loading in
     * states 1 and 9.
     */
    public static int frameCounter;
    private static long frameStartTime;
    private static long frameElapsed;
    private static boolean paused;
    /**
     * Top-left world pixel of the 176x193 play view, which renderWorld draws below the 27-pixel
     * HUD strip.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Where updateCamera wants the view to be; cameraX and cameraY close half the remaining gap
     * per frame, capped per axis by stepCamera.
     */
    public static int targetX;
    public static int targetY;
    private static int cameraStepX;
    private static int cameraStepY;
    private static int panX;
    private static int panY;
    /**
     * Extra view limits in world pixels, 0 meaning no limit on that side. They are applied after
     * the map clamp, only while no script runs, and a snapping update resets all four to 0.
     */
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    /**
     * Horizontal step cap handed to stepCamera: set to 9 on every frame the focus actor's id
     * matches the previous frame's, and raised by one on a frame where it differs.
     */
    private static int followSpeed;
    private static int lastTargetId;
    /**
     * While true, updateCamera leaves cameraX and cameraY alone so a running script can move them;
     * triggerScript sets it and a finished script clears it.
     */
    private static boolean cameraSnap;
    /**
     * View rectangle {left, top, right, bottom} in world pixels, rewritten at the end of every
     * updateCamera call.
     */
    public static int[] viewRect = new int[4];
    /**
     * updateGame passes this value each frame; 1 contains neither FLAG_SNAP (2) nor FLAG_INSTANT
     * (4), so ordinary frames step the camera instead of jumping.
     */
    private static int updateFlags = 1;
    public static int FLAG_SNAP = 2;
    public static int FLAG_INSTANT = 4;
    private static boolean debugEnabled = false;
    public static Actor focusActor;
    public static Actor linkedActor;
    /**
     * Undo stack for markTile holding pairs of (old tile value, grid index), room for 250 pairs;
     * savedTilesTop is the index of the last stored int and -1 when the stack is empty.
     */
    private static int[] savedTiles = new int[500];
    private static int savedTilesTop = -1;
    /**
     * Counts down once per updateCamera call while the camera shakes; see setShake for how the
     * sign is chosen.
     */
    private static int shakeTimer;
    private static boolean shakeUp;
    private static boolean dialogOpen;
    private static Image logoImage;
    private static boolean needsRedraw;
    /**
     * State of the scrolling menu label: [0] is the screen y of the row with option 45 (-1 until
     * drawn), [1] the horizontal text scroll in pixels, [2] 1 while that row is highlighted.
     */
    private static int[] textCursor = new int[3];
    private static SpriteSheet loadSheet;
    private static int selectedMode = 0;
    /**
     * Indexed by level. Other code compares these values with 3 and 5 to choose map layers,
     * trigger zones and whether rows above the map may be drawn.
     */
    static int[] stageGroups = { 0, 0, 0, 1, 1, 1, 1, 1, 1 };
    public static int level;
    /**
     * Number of levels the level list offers: the saved furthest level plus one, or 7 while
     * Actor.flipFlag is set (see option 3 in handleMenuInput).
     */
    private static int availableUnits;
    public static boolean overlayActive;
    /**
     * Each row is tested with Actor.overlaps against the player's area; element [4] records
     * whether the player was inside on the previous check (1) or not (0), so entering and leaving
     * each fire once.
     */
    public static int[][] triggerRects;
    public static int triggerCount;
    /**
     * Per-level counters for the results screen: [1] is bumped by each startLevel(true), [2]
     * collects the milliseconds of unscripted gameplay measured in run(), and [0] and [3] are
     * shown with their own rows; all five are cleared when a level starts fresh.
     */
    public static int[] statCounters = new int[5];
    /**
     * These five bonus tables are indexed by characterIndex, so each holds one value per character
     * 0 to 2.
     */
    private static final int[] baseScore = new int[] { 200, 300, 500 };
    private static final int[] killBonus = new int[] { 50, 100, 150 };
    private static final int[] fastBonus = new int[] { 150, 200, 300 };
    private static final int[] mediumBonus = new int[] { 100, 150, 200 };
    private static final int[] slowBonus = new int[] { 50, 100, 150 };
    /**
     * While the timer is enabled, deadline is an absolute currentTimeMillis value during play and
     * the remaining milliseconds while the game is paused or hidden; -1 means no deadline.
     */
    public static boolean timerEnabled;
    public static long timerDuration;
    public static long deadline = -1L;
    public static int elapsedA;
    public static int elapsedB;
    /**
     * Item ids handed to Actor.grantItem by restoreStartingItems, one for each level index below
     * the level being started.
     */
    private static int[] unlockIds = new int[] { 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
    /**
     * Four reusable Actor instances on sheet 49, drawn as button graphics by the menus and the
     * loading screen.
     */
    private static Actor[] buttonSprites = new Actor[4];
    /**
     * Selected character 0 to 2. It indexes the score tables and the Actor style and mode tables
     * and decides which row of best totals drawScoreScreen writes.
     */
    public static int characterIndex = 0;
    /**
     * Which menuOptions row the main menu state shows: 0 or 3 for the main menu, 2 for the level
     * list, 4 for character selection.
     */
    private static int menuMode = 0;
    public static int cursor;
    /**
     * Each value is both a line number in text sheet 0 and the action id switched on in
     * handleMenuInput. Rows are menu types: 0 and 3 main menu (3 adds continue, option 2), 1
     * pause, 2 level list, 4 characters, 5 yes/no, 6 and 7 main menus with option 108.
     */
    private static int[][] menuOptions = new int[][] { { 1, 3, 45, 23, 5, 6, 7, 8 }, { 11, 12, 23, 6, 0, 8 }, { 10 }, { 1, 2, 3, 45, 23, 5, 6, 7, 8 },
            { 47, 48, 49 }, { 14, 15 }, { 1, 3, 45, 108, 23, 5, 6, 7, 8 }, { 1, 2, 3, 45, 108, 23, 5, 6, 7, 8 }
    };
    /**
     * loadSheetEntries installs this table in place of menuOptions when DeviceHelper.isOptionA()
     * is false; its rows drop option 45 and it has no rows 6 and 7.
     */
    private static int[][] menuOptionsAlt = new int[][] { { 1, 3, 23, 5, 6, 7, 8 }, { 11, 12, 23, 6, 0, 8 }, { 10 }, { 1, 2, 3, 23, 5, 6, 7, 8 },
            { 47, 48, 49 }, { 14, 15 }
    };
    /**
     * Menu stack pushed by option 3 and popped by popState; stackDepth is the index of the top
     * entry, -1 when empty, and eight levels fit.
     */
    private static int[] savedStates = new int[8];
    private static int[] savedModes = new int[8];
    private static int[] savedCursors = new int[8];
    private static int stackDepth = -1;
    /**
     * Option id waiting for a yes/no answer in handleDialog: 0 leaves to the main menu, 8 exits
     * the game, 12 restarts the level; -1 when nothing is pending.
     */
    private static int pendingAction = -1;
    public static boolean hasBlood;
    public static int hudTarget;
    public static int hudOffset;
    private static Actor hudActor;
    /**
     * energyMax is 60, 80 or up to 100 and energy is drawn relative to it. The saved copies hold
     * the values at the start of the current level and are restored whenever a level starts fresh.
     */
    public static byte energyMax = 60;
    public static byte energy = 44;
    private static byte savedEnergyMax = 60;
    private static byte savedEnergy = 44;
    public static int hudFrame;
    public static String message;
    public static int messageTimer;
    public static boolean hudDirty;
    public static Actor companion;
    public static int score;
    private static int savedScore;
    /**
     * Points earned in the current level, shown as score + pendingScore and added to score by the
     * results screen; pendingScoreBackup is the amount a menu restart puts back.
     */
    public static int pendingScore;
    public static int pendingScoreBackup;
    public static Actor bonusActor;
    private static int panelHeight;
    /**
     * Copied into Actor.bottomLimit by loadLevel; startLevel switches it between 280 and 350
     * depending on bonusActor's kind.
     */
    static int viewHeight = 280;
    /**
     * Two entries per level: [level*2] is the pack entry of the bottom tile layer and [level*2+1]
     * that of the base layer; tileFlags holds the sheet mode used for each.
     */
    private static byte[] tileTypes = new byte[] { 0, 3, 0, 3, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 2, -1, 2, -1 };
    private static byte[] tileFlags = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Off-screen 195x210 buffer holding 13 columns by 14 rows of 15-pixel tiles. The map wraps in
     * it on both axes, so tile (col, row) lives at cell (col % 13, row % 14), and
     * drawColStart..drawRowEnd record which tiles it currently holds.
     */
    private static Image mapImage;
    private static Graphics mapGraphics;
    private static boolean mapDirty;
    private static int drawColStart;
    private static int drawRowStart;
    private static int drawColEnd;
    private static int drawRowEnd;
    public static Actor player;
    public static Actor mountActor;
    public static Actor guideActor;
    public static Actor cursorActor;
    /**
     * Up to 300 world actors. removeActor leaves null holes and records their indices in freeSlots
     * for reuse, so every loop up to actorCount must skip nulls.
     */
    public static int maxActors = 300;
    public static Actor[] actors = new Actor[maxActors];
    public static int actorCount;
    /**
     * Rebuilt by renderWorld each frame in ascending sortKey order, which is the order actors are
     * drawn in.
     */
    public static Actor[] sortedActors = new Actor[maxActors];
    public static int sortedCount;
    private static int[] freeSlots = new int[maxActors];
    private static int freeSlotCount = 0;
    /**
     * Actors spawned by kind 3 script entries, at most 10, found again by uid on later ticks and
     * dropped when a script finishes.
     */
    private static int maxPooled = 10;
    private static Actor[] pooledActors = new Actor[maxPooled];
    private static int pooledCount;
    /**
     * 14 bytes per level slot, little-endian: kind, stage, posX (2), posY (2), variant (4), flags
     * (4). saveActor writes it and loadLevel(true) reads it back.
     */
    public static byte[] actorData = new byte[maxActors * 14];
    public static byte[] actorSlotState = new byte[maxActors];
    /**
     * Actor records of the current level: each record is a word-count byte followed by that many
     * 16-bit little-endian words.
     */
    private static byte[] levelData;
    private static String[] levelPaths = new String[] { "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11" };
    /**
     * Flags filled by loadStage step 9 from the level's actor records, so the later steps load
     * only the sheets that level uses.
     */
    private static int[] spriteNeeded = new int[51];
    private static int[] tileSheetNeeded = new int[11];
    private static int[] tileSheetAltNeeded = new int[11];
    private static int[] specialNeeded = new int[3];
    private static int mapCols;
    private static int mapRows;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static byte[] bottomMapIndex;
    private static byte[] bottomMapFlags;
    private static byte[] tileGrid;
    private static byte[] baseMapIndex;
    private static byte[] baseMapFlags;
    private static int baseMapWidth;
    private static int baseMapHeight;
    public static int loadedWidth;
    /**
     * Pack paths of each level's base map layer, read by loadTileSet; the values match levelPaths.
     */
    private static final String[] sheetPaths = new String[] { "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11" };
    /**
     * 256 ints read from pack "/14" at start-up; sinFixed maps 0-359 degrees onto its 256 entries.
     */
    private static int[] sinTable;
    private static String[][] stringTable = new String[11][];
    /**
     * Per text sheet: the raw UTF-8 bytes and the line start offsets built by loadTextSheet;
     * sheets 0 and 1 load at start-up and sheet 2 + level with each level.
     */
    private static byte[][] textBlobs = new byte[11][];
    private static short[][] textOffsets = new short[11][];
    /**
     * resourcePath stays set after closeStream, so opening the same path again keeps the parsed
     * header and seekTo reopens the stream when it next needs it; streamPos counts bytes read
     * since the current file was opened.
     */
    private static String resourcePath;
    private static InputStream resourceStream;
    private static int streamPos;
    /**
     * chunkCount is the total entry count of the pack and chunkStarts[i] the first entry held in
     * file i ("path" for 0, "path.i" otherwise); chunkOffsets holds the byte offsets of the
     * current file's entries plus one closing offset.
     */
    private static short chunkCount;
    private static int[] chunkOffsets;
    private static short chunkTotal;
    private static short[] chunkStarts;
    private static int currentChunk;
    private static byte[] skipBuffer;
    /**
     * The level list shows at most menuVisibleCap rows; the main menus show pageSize rows starting
     * at scrollOffset when paginated is set by drawMenuBox.
     */
    private static int menuVisibleCap = 6;
    private static int scrollOffset = 0;
    private static int pageSize = 5;
    private static boolean paginated = false;
    /**
     * Per script: entry byte arrays, script ids, a tick counter (-1 idle, 0 or more while running,
     * -2 once finished) and each entry's current read position.
     */
    private static byte[][][] scriptData;
    private static short[] scriptIds;
    private static short[] scriptStates;
    private static int[][] scriptOffsets;
    /**
     * Set while a dialog opened by a script is on screen; isScriptRunning then reports false, and
     * the dialog clears it when it closes so the script resumes.
     */
    private static boolean scriptBlocking;
    /**
     * Set by the back key during a script; updateGame then calls runScripts until every script has
     * finished, all within one frame.
     */
    private static boolean skipScript;
    /**
     * Operand byte counts of script ops 100 to 104, looked up by getScriptOffset to step over
     * them.
     */
    private static int[] damageTable = new int[] { 6, 2, 2, 0, 2 };
    /**
     * Layout used here: [8] character, [10] unlock flags, [14] progress (low nibble furthest
     * level, 0x10 game finished), [15..37] a mid-level snapshot present when the short at 15 is
     * nonzero, [40], [42], [44] energy max, energy and score at level start, and from [46] best
     * totals, 7 shorts per character.
     */
    static byte[] saveData = new byte[512];
    /**
     * Eight-bit flag sets: unlockFlags is saved at saveData[10] and tested with isNotUnlocked;
     * unlockFlagsB is cleared whenever a level starts.
     */
    private static int unlockFlags;
    private static int unlockFlagsB;
    /**
     * Key bit masks from keyToCode. keysPressedBuf and keysReleasedBuf gather events between
     * frames; the tail of paint moves them into keysDown and keysReleasedPrev, which isKeyPressed
     * and wasKeyReleased test during the next frame, while keysHeld and keysHeldPrev track keys
     * still down.
     */
    private static int keysDown;
    private static int keysPressedBuf;
    private static int keysHeld;
    private static int keysHeldPrev;
    /**
     * Frames the current held key set has stayed the same, -1 on the frame it changes.
     */
    static int repeatCount;
    private static int keysReleasedPrev;
    private static int keysReleasedBuf;
    /**
     * The last nonzero keysDown value and the frames since it, used by isDoubleTap.
     */
    private static int lastKeys;
    private static int sameKeyCount;
    /**
     * Number of comboSequence keys matched so far on the main menu.
     */
    private static int pageIndex = 0;
    /**
     * By keyToCode these codes are the keys '1', '0', '0', '5'.
     */
    private static int[] comboSequence = new int[] { 2, 1, 1, 32 };
    /**
     * Group g covers levels levelThresholds[g] to levelThresholds[g+1] - 1, giving groups 0-6, 7
     * and 8-12.
     */
    private static int[] levelThresholds = new int[] { 0, 7, 8, 13 };
    private static int currentLevelGroup;
    /**
     * creditsScrollY counts down one pixel per frame from creditsImageHeight; the other credits
     * fields hold the buffer and the line breaks built by buildCreditLines.
     */
    private static int creditsScrollY;
    private static String creditsText;
    private static int creditsLine = -1;
    private static int creditsClipHeight;
    private static int creditsImageHeight;
    private static Image creditsImage;
    private static Graphics creditsGraphics;
    private static boolean creditsNeedsRebuild;
    private static int[] creditsLineStarts = new int[400];
    private static int creditsLineCount;
    private static Player music;
    private static boolean musicOn = true;
    private static int currentMusic;
    /**
     * Track to start again when play resumes, -1 for none.
     */
    private static int resumeMusic = -1;
    /**
     * Tracks marked true are read once by loadSounds and kept in memory as streams; the rest are
     * read from pack "/15" on every playMusic.
     */
    private static final boolean[] musicCached = new boolean[] { false, false, false, false, true, true, true, true, true, true, false, false, false,
            false, false, false, false, false, false, false, false, false, true };
    private static InputStream[] cachedMusic = new InputStream[22];
    private static Actor dialogActor;
    /**
     * menuKind picks the state 21 dialog layout: 0, 4 and 5 show one line, 1 to 3 a sequence of
     * lines stepped through with menuIndex up to menuLast.
     */
    public static int menuKind;
    private static int menuIndex;
    private static int menuLast;
    private static String[] menuItems = new String[15];
    private static int[] menuItemTypes = new int[15];
    /**
     * When it is greater than -1, a kind 2 dialog that finishes starts this script through
     * triggerScript.
     */
    public static int pendingSelection;
    /**
     * Animation shown by the state 28 prompt, -1 for none; dialogConfirmed is set when the player
     * accepts it.
     */
    public static int dialogChoice = -1;
    public static boolean dialogConfirmed;
    private static Actor powerupActor;

    GameCanvas() {
        ((Canvas) this).setFullScreenMode(true);
        paused = false;
        random = new Random(System.currentTimeMillis());
        state = 0;
        previousState = -1;
        frameCounter = 0;
    }

    /**
     * While hidden, a playing track is stopped and remembered in resumeMusic.
     */
    protected final void hideNotify() {
        if (timerEnabled && state != 14 && state != 5) {
            // keep only the remaining time while hidden
            deadline -= System.currentTimeMillis();
        }
        // The track is remembered only when its player is actually started; otherwise resumeMusic
        // is -1 so showNotify starts nothing.
        if (currentMusic >= 0 && music != null && music.getState() == Player.STARTED) {
            resumeMusic = currentMusic;
            stopMusic();
        } else {
            resumeMusic = -1;
        }
        paused = true;
    }

    protected final void showNotify() {
        paused = false;

        // States 1, 9, 15 and 26 keep frameCounter because their loading steps or timed sequences
        // are driven by it; every other screen restarts its animation count.
        if (state != 1 && state != 9 && state != 15 && state != 26) {
            frameCounter = 0;
        }

        // Coming back to gameplay drops into the pause menu (state 14) unless a script is running;
        // hudDirty makes the HUD strip repaint.
        if (state == 8 || state == 17) {
            cursor = 0;
            if (!isScriptRunning()) {
                setState(14);
            }
            hudDirty = true;
        }

        if (state == 14 || state == 12) {
            cursor = 0;
        }

        // With a yes/no dialog open for actions 8, 12 or 0, or on the sound prompt, the cursor is
        // set to the second option.
        if ((pendingAction == 8 || pendingAction == 12 || pendingAction == 0) && dialogOpen || state == 23) {
            cursor = 1;
        }

        frameStartTime = System.currentTimeMillis();

        // States 14 and 7 stop music when they are entered, so no track is restarted while they
        // are showing.
        if (resumeMusic >= 0 && state != 14 && state != 7) {
            playMusic(resumeMusic);
        }

        // Drops any key events that arrived while the canvas was hidden.
        clearKeys();
        needsRedraw = true;

        // Turns the remaining time kept by hideNotify back into an absolute deadline; the pause
        // menu does this itself when left.
        if (timerEnabled && state != 14 && state != 5) {
            deadline += System.currentTimeMillis();
        }
    }

    public final void paint(Graphics screen) {
        // Every screen draws through the static graphics field, valid only during this call and
        // set to null at the end; exceptions are printed and swallowed so one failing frame does
        // not end the loop.
        try {
            graphics = screen;
            Actor.graphics = screen;
            frameCounter++;

            switch (state) {
                case 0: { // initialization
                    // Runs once: loads the font from pack "/1", caches the sound tracks, reads the
                    // HAS-BLOOD and GL-Censored application properties, then moves to the logo
                    // screen.
                    sheets = new SpriteSheet[51];

                    openResource("/1");
                    (fontRenderer = loadImageSheet(0)).setSpacing(4);
                    closeStream();

                    loadSounds();

                    hasBlood = "1".equals(GloftASC2.instance.getAppProperty("HAS-BLOOD"));
                    DeviceHelper.setup(GloftASC2.instance, GloftASC2.display, 176, 220);

                    String censoredProp = GloftASC2.instance.getAppProperty("GL-Censored");
                    if (censoredProp != null) {
                        // The property counts as set only when it reads "true" after trimming, in
                        // any case; when the property is absent Actor.censored keeps its previous
                        // value.
                        Actor.censored = censoredProp.trim().toLowerCase().compareTo("true") == 0;
                    }

                    setState(1);
                    break;
                }

                // Loading is spread over frames so the progress bar can move: frame 1 reads the
                // save and the sine table, 16 the text sheets 1 and 0, 31 the shared sheets 15, 14
                // and 49 and the menu actors, and frame 50 moves on to the splash screen (26).
                case 1: // logo and resource loading
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);

                    cursor = 1;
                    try {
                        if (logoImage == null) {
                            logoImage = Image.createImage("/logo.png");
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    graphics.setColor(0x00FFFFFF);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(logoImage, 88, 110, 3);
                    drawProgressBar(frameCounter, 50);
                    if (frameCounter == 1) {
                        // Reads record 1 into saveData; if the store has no record yet, saveData
                        // keeps its zero-filled contents.
                        persistSave(false);

                        characterIndex = saveData[8];
                        unlockFlags = saveData[10];

                        // sine table
                        openResource("/14");
                        // Positions the stream at entry 0; the 256 ints are then read straight off
                        // the stream.
                        seekTo(0);
                        sinTable = new int[256];
                        for (int i = 0; i < 256; i++) {
                            sinTable[i] = readFullInt();
                        }
                        closeStream();
                    } else if (frameCounter == 16) {
                        loadTextSheet(1);
                        loadTextSheet(0);
                    } else if (frameCounter == 31) {
                        openResource("/2");
                        sheets[15] = loadImageSheet(15);
                        if (sheets[15] != null) {
                            sheets[15].prepare(0, 0, -1, -1);
                            sheets[15].release();
                        }
                        sheets[14] = loadImageSheet(14);
                        sheets[49] = loadImageSheet(49);
                        sheets[49].prepare(0, 0, -1, -1);
                        sheets[49].release();
                        closeStream();
                        // Needs sheet 49, loaded just above, because the button actors it creates
                        // draw from that sheet.
                        loadSheetEntries();
                        dialogActor = new Actor();
                        dialogActor.sheet = sheets[15];
                        dialogActor.posX = 10;
                    } else if (frameCounter >= 50) {
                        logoImage = null;
                        setState(26);
                    }
                    System.gc();
                    break;

                case 2: { // main menu
                    // secret key combination
                    int comboMatch;
                    // Each press of the next combo key advances pageIndex and any other key press
                    // starts over; after the fourth match ('1', '0', '0', '5') track 6 plays and
                    // Actor.flipFlag toggles, which unlocks seven levels in the level list and
                    // allows the debug camera.
                    if (isKeyPressed(comboSequence[pageIndex])) {
                        if (++pageIndex == comboSequence.length) {
                            pageIndex = 0;
                            playMusic(6);
                            clearKeys();
                            comboMatch = 1;
                        } else {
                            comboMatch = 0;
                        }
                    } else {
                        if (anyKeyPressed()) {
                            pageIndex = 0;
                        }
                        comboMatch = 0;
                    }

                    if (comboMatch != 0) {
                        Actor.flipFlag = !Actor.flipFlag;
                    }

                    if (!dialogOpen) {
                        if (needsRedraw) {
                            textCursor[0] = -1;
                            textCursor[1] = 0;
                            textCursor[2] = 0;

                            drawBackground(3);

                            fontRenderer.setMode(0);

                            // Panel anchor y: 100 for the level list, 110 for character selection
                            // and the main menus, 100 otherwise.
                            drawMenuPanel(menuMode, 88, menuMode != 2 ? (menuMode == 4 ? 110 : ((menuMode == 0 || menuMode == 3) ? 110 : 100)) : 100);

                            fontRenderer.setMode(0);

                            needsRedraw = false;
                        }

                        // scrolling label of the highlighted entry
                        if (textCursor[0] >= 0 && (menuMode == 0 || menuMode == 3) && DeviceHelper.isOptionA() && !dialogOpen) {
                            int temporaryMode = fontRenderer.getMode();
                            String fieldText = getText(0, 45);
                            fontRenderer.setText(fieldText);

                            int textWidth = SpriteSheet.textWidth;

                            if (textCursor[2] == 1 && textWidth > 120) {
                                textCursor[1] += 2;
                                if (textCursor[1] > textWidth + 140 - 8 - 12) {
                                    textCursor[1] = -120;
                                }
                            } else {
                                textCursor[1] = 0;
                            }

                            graphics.setClip(38, textCursor[0] - 7, 120, 14);
                            graphics.setColor(textCursor[2] == 1 ? 16777215 : 11053224);
                            graphics.fillRect(38, textCursor[0] - 7, 120, 14);

                            fontRenderer.setMode(textCursor[2] == 1 ? 2 : 1);
                            fontRenderer.drawText(graphics, fieldText, 38 - textCursor[1], textCursor[0], 6);

                            fontRenderer.setMode(temporaryMode);
                            // While unlock flag 16 is unset a marker blinks beside that row,
                            // visible for 5 of every 10 frames.
                            if (isNotUnlocked(16) && frameCounter % 10 < 5) {
                                sheets[15].drawCell(graphics, 77, 138, textCursor[0] - SpriteSheet.textHeight / 2, 0, 0, 0);
                            }
                        }

                        // By keyToCode, 16388 is key code ±1 or '2', 33024 is ±2 or '8', 32 is
                        // '5', 131072 is ±7, 262144 is ±6 and 65536 is ±5.
                        if (isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(32) || isKeyPressed(131072) || isKeyPressed(262144)
                                || isKeyPressed(65536)) {
                            needsRedraw = true;
                        }
                    }

                    if (dialogOpen) {
                        handleDialog();
                    } else {
                        // Level list length: levels from the group's first index up to
                        // availableUnits or the next group's first index, whichever comes first;
                        // availableUnits 3 in group 0 gives 3 rows, availableUnits 12 in group 2
                        // gives 12 - 8 = 4 rows.
                        int lastIndex;
                        if ((availableUnits - 1) < levelThresholds[currentLevelGroup + 1]) {
                            lastIndex = availableUnits;
                        } else {
                            lastIndex = levelThresholds[currentLevelGroup + 1];
                        }
                        moveMenuCursor(menuMode == 2 ? lastIndex - levelThresholds[currentLevelGroup] : menuOptions[menuMode].length);
                    }
                    // Runs even while a dialog is open; handleDialog clears the keys whenever it
                    // consumes a confirm or back press, so handleMenuInput does not act on the
                    // same press in this frame.
                    handleMenuInput(menuMode);
                    break;
                }

                case 4: // best scores
                    // Shows five of a character's seven level totals starting at row cursor (0 to
                    // 2), plus the sum of all seven; left and right switch selectedMode, which
                    // picks the character row read at 46 + selectedMode * 14.
                    if (needsRedraw) {
                        needsRedraw = false;
                        frameCounter = 0;

                        drawBackground(3);

                        fontRenderer.setMode(1);
                        fontRenderer.drawText(graphics, getText(0, 5), 88, 68, 17);
                        fontRenderer.setMode(0);

                        fontRenderer.drawText(graphics, getText(0, 47 + selectedMode), 88, 86, 3);

                        sheets[15].drawFrame(graphics, 38, frameCounter % 2, 48, 88, 0, 0, 0);
                        sheets[15].drawFrame(graphics, 38, frameCounter % 2, 128, 88, 1, 0, 0);

                        int stageTotalScore = 0;
                        for (int stageIndex = 0; stageIndex < 5; stageIndex++) {
                            fontRenderer.drawText(graphics, getMenuText(2, 0) + " " + (cursor + stageIndex + 1), 30,
                                    80 + stageIndex * 14 + 20, 20);
                            // The shift binds after the addition, so the offset is 46 +
                            // selectedMode * 14 + (cursor + stageIndex) * 2; mode 1, cursor 2, row
                            // 0 reads the short at 64.
                            fontRenderer.drawText(graphics,
                                    "" + readShort(saveData, 46 + selectedMode * 14 + (cursor + stageIndex << 1)), 146,
                                    80 + stageIndex * 14 + 20, 24);
                        }

                        for (int stageIndex = 0; stageIndex < 7; stageIndex++) {
                            stageTotalScore += readShort(saveData, 46 + selectedMode * 14 + (stageIndex << 1));
                        }

                        if (cursor > 0) {
                            sheets[15].drawFrame(graphics, 42, frameCounter % sheets[15].frameCount(42), 88, 97, 0, 0, 0);
                        }
                        if (cursor < 2) {
                            sheets[15].drawFrame(graphics, 43, frameCounter % sheets[15].frameCount(43), 88, 168, 0, 0, 0);
                        }

                        fontRenderer.drawText(graphics, getText(0, 24), 30, 179, 20);
                        fontRenderer.drawText(graphics, "" + stageTotalScore, 146, 179, 24);

                        drawTopBottomText(getText(0, 17), "");
                    }

                    // 8256 is key code ±4 or '6' and 4112 is ±3 or '4' by keyToCode; up and down
                    // move the five-row window and stop at its ends, while selectedMode wraps
                    // through 0, 1, 2.
                    if (isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(8256) || isKeyPressed(4112) || isKeyPressed(131072)) {
                        needsRedraw = true;
                    }

                    if (isKeyPressed(16388)) {
                        if (cursor > 0) {
                            cursor--;
                        }
                        break;
                    } else if (isKeyPressed(33024)) {
                        if (cursor < 2) {
                            cursor++;
                        }
                        break;
                    } else if (isKeyPressed(8256)) {
                        selectedMode = (++selectedMode) % 3;
                        break;
                    } else if (isKeyPressed(4112)) {
                        if (--selectedMode < 0) {
                            selectedMode = 2;
                        }
                        break;
                    } else if (isKeyPressed(131072)) {
                        setState(2);
                        break;
                    }
                    break;

                case 5: // help pages
                    if (needsRedraw) {
                        needsRedraw = false;

                        drawBackground(3);

                        drawMenuBox(999, 100, 0);
                        fontRenderer.setMode(1);
                        fontRenderer.drawText(graphics, getText(0, 6), 88, 80, 17);
                        fontRenderer.setMode(0);
                        fontRenderer.drawTextCentered(graphics, getText(0, 60 + cursor), 88, 105, 17);

                        fontRenderer.drawTextCentered(graphics, (cursor + 1) + " / " + 7, 88, 218, 33);

                        drawTopBottomText(getText(0, 17), null);
                    }

                    if (isKeyPressed(8256) || isKeyPressed(4112) || isKeyPressed(131072)) {
                        needsRedraw = true;
                    }

                    if (isKeyPressed(8256)) {
                        cursor = (++cursor) % 7;
                    } else if (isKeyPressed(4112)) {
                        if (cursor < 1) {
                            cursor = 6;
                        } else {
                            cursor -= 1;
                        }
                    }

                    if (isKeyPressed(131072)) {
                        setState(previousState);
                        cursor = 0;
                        scrollOffset = 0;
                    }
                    break;

                case 6:
                case 20:
                    drawCredits();
                    break;

                case 7: {
                    // Input is handed to DeviceHelper as small codes chosen from the pressed key
                    // (327712 covers ±6, ±5 and '5'); when handleKey reports it is done, the main
                    // menu returns and the remembered track, or else track 0, plays.
                    DeviceHelper.drawOverlay(graphics);
                    int splashKeyCode = 0;
                    if (isKeyPressed(16388)) {
                        splashKeyCode = 21;
                    } else if (isKeyPressed(33024)) {
                        splashKeyCode = 32;
                    } else if (isKeyPressed(4112)) {
                        splashKeyCode = 23;
                    } else if (isKeyPressed(8256)) {
                        splashKeyCode = 24;
                    } else if (isKeyPressed(131072)) {
                        splashKeyCode = 26;
                    } else if (isKeyPressed(327712)) {
                        splashKeyCode = 25;
                    }

                    boolean finished = DeviceHelper.handleKey(splashKeyCode);

                    if (finished) {
                        setState(2);
                        if (resumeMusic >= 0) {
                            playMusic(resumeMusic);
                            break;
                        }
                        playMusic(0);
                    }
                    break;
                }

                case 8: // gameplay
                    updateGame();
                    break;

                case 9: // level loading
                    // For the first 66 frames a progress bar shows while loadStage performs one
                    // step per frame; after that a prompt blinks until a key is pressed.
                    drawBackground(-1);

                    graphics.setClip(0, 0, 176, 220);
                    if (frameCounter <= 66) {
                        buttonSprites[2].posX = 88;
                        buttonSprites[2].posY = 179;
                        buttonSprites[2].setAnim(2);
                        buttonSprites[2].drawAt(0, 0);
                        buttonSprites[2].draw();
                        drawProgressBar(frameCounter, 66);
                    } else {
                        if (frameCounter % 10 < 5) {
                            fontRenderer.drawText(graphics, getText(0, 9), 88, 192, 17);
                        }
                        sheets[49].drawCell(graphics, 29, 88, 179, 0, 0, 0);
                    }

                    if (frameCounter > 1) {
                        graphics.setClip(0, 0, 176, 220);
                        fontRenderer.drawTextCentered(graphics, getText(2 + level, 0), 88, 100, 3);
                    }
                    // one loading step per frame; start once all steps are done and a key is pressed
                    if (loadStage(frameCounter) && isKeyPressed(65568)) {
                        // Clears the snapshot marker at saveData[15], so a later startLevel(true)
                        // starts the level fresh instead of restoring a position.
                        writeShort(saveData, 15, (short) 0);
                        energyMax = savedEnergyMax;
                        energy = savedEnergy;
                        score = savedScore;
                        Actor.energyBars[1] = energyMax;

                        resetCamera();
                        initHud();

                        hudOffset = 110;
                        hudTarget = 0;
                        unlockFlagsB = 0;

                        // Switching from state 9 to 8 makes setState start the stage music and
                        // clear the level timer and pending score.
                        setState(8);
                        restoreStartingItems(level);
                        // Level 6 forces player style and mode 3 for every character.
                        if (level == 6) {
                            Actor.playerStyle = 3;
                            Actor.playerMode = 3;
                        } else {
                            Actor.playerStyle = Actor.styleTable[characterIndex];
                            Actor.playerMode = Actor.modeTable[characterIndex];
                        }
                    }
                    System.gc();
                    break;

                case 12:
                case 13:
                    drawBackground(3);

                    fontRenderer.setMode(1);

                    if (state == 12) {
                        moveMenuCursor(menuOptions[5].length);
                        drawMenuBox(5, 125, 14);
                        drawMenuItems(5, 88, 125);
                        fontRenderer.drawText(graphics, getText(0, 75), 88, 81, 3);
                    } else {
                        fontRenderer.drawTextCentered(graphics, getText(0, 71 + cursor), 88, 110, 3);
                    }

                    if (state == 12) {
                        fontRenderer.setMode(0);
                        fontRenderer.drawTextCentered(graphics, getText(0, 26), 88, 104, 3);

                        if (isKeyPressed(327712)) {
                            if (cursor == 0) {
                                cursor = 0;
                                clearKeys();
                                startLevel(true);
                                break;
                            }
                            clearKeys();
                            unloadLevel();
                            cursor = 0;
                            setState(2);
                            scrollOffset = 0;
                        }
                        break;
                    }

                    fontRenderer.setMode(0);
                    fontRenderer.drawTextCentered(graphics, getText(0, 26), 88, 165, 3);

                    drawTopBottomText(getText(0, 15), getText(0, 14));

                    if (isKeyPressed(131072)) {
                        unloadLevel();
                        setState(2);
                    } else if (isKeyPressed(262144)) {
                        startLevel(true);
                    }
                    break;

                case 14: // pause menu
                    // The pause menu draws menu type 1; while the yes/no dialog is open,
                    // handleDialog takes over drawing and input.
                    if (!dialogOpen) {
                        if (needsRedraw) {
                            drawBackground(-1);

                            if (titleImage != null) {
                                titleImage = null;
                            }

                            fontRenderer.setMode(0);
                            drawMenuPanel(1, 88, 80);

                            needsRedraw = false;
                        }
                        if (isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(32) || isKeyPressed(131072) || isKeyPressed(262144)
                                || isKeyPressed(65536)) {
                            needsRedraw = true;
                        }
                    }
                    if (dialogOpen) {
                        handleDialog();
                    }

                    // Any key press restarts frameCounter on this screen.
                    if (anyKeyPressed()) {
                        frameCounter = 0;
                    }

                    if (!dialogOpen) {
                        moveMenuCursor(menuOptions[1].length);
                    }
                    handleMenuInput(1);
                    break;

                case 15: // stage results
                    drawScoreScreen();
                    break;

                case 17:
                    renderWorld();
                    tickStage();
                    break;

                case 18: // title screen
                    // The title background is loaded once from entry 1 of "/1" and taken out of
                    // the sheet's image table so only titleBackground refers to it; ±5 or '5'
                    // moves to the main menu.
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.setClip(0, 0, 176, 220);

                    if (titleImage == null) {
                        loadTitleImage();
                    }

                    try {
                        openResource("/1");
                        if (loadSheet == null) {
                            (loadSheet = loadImageSheet(1)).prepare(0, 0, -1, -1);
                            titleBackground = loadSheet.images[0][0];
                            loadSheet.images[0][0] = null;
                        }
                        closeStream();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    graphics.drawImage(titleBackground, 0, 16, 0);
                    graphics.drawImage(titleImage, 88, 3, 17);

                    fontRenderer.setMode(0);
                    if (frameCounter % 10 > 5) {
                        fontRenderer.drawText(graphics, getText(0, 9), 88, 200, 17);
                    }

                    if (isKeyPressed(65568)) {
                        if (titleBackground != null) {
                            titleBackground = null;
                        }
                        setState(2);
                        loadTitleImage();
                    }
                    break;

                case 19: // level group selection
                    fontRenderer.setMode(1);
                    fontRenderer.drawText(graphics, getText(0, 86), 88, 80, 17);
                    fontRenderer.setMode(0);

                    if (frameCounter % 10 < 5) {
                        fontRenderer.drawTextCentered(graphics, getText(0, 87), 88, 165, 17);
                    }

                    fontRenderer.drawText(graphics, getText(0, 67 + cursor), 88, 68, 17);
                    drawTopBottomText(getText(0, 17), getText(0, 16));

                    if (isKeyPressed(327712)) {
                        // A group can be chosen only when its first level is unlocked; right moves
                        // on only while the next group starts below availableUnits.
                        if (levelThresholds[cursor] < availableUnits) {
                            currentLevelGroup = cursor;
                            cursor = 0;
                            setState(2);
                            menuMode = 2;
                        }
                    } else if (isKeyPressed(131072)) {
                        setState(2);
                    } else if (isKeyPressed(4112) && cursor > 0) {
                        cursor--;
                    } else if (isKeyPressed(8256) && cursor < 2 && availableUnits > levelThresholds[cursor + 1]) {
                        cursor++;
                    }
                    break;

                case 21: // in-game message dialog
                    // Back, or confirm in the multi-line kinds 1 to 3, asks for a repaint of the
                    // dialog.
                    if (isKeyPressed(131072) || (isKeyPressed(327712) && menuKind >= 1 && menuKind <= 3)) {
                        needsRedraw = true;
                    }
                    if (needsRedraw) {
                        needsRedraw = false;
                        graphics.setClip(0, 0, 176, 220);
                        renderWorld();

                        switch (menuKind) {
                            case 0:
                            case 4:
                            case 5: {
                                int fontHeight = fontRenderer.measureText(menuItems[0]);

                                // The one-line box sits at the bottom: 220 minus the text height,
                                // the 14-pixel soft-key row and 2 px.
                                int dialogTop = 220 - fontHeight - 14 - 2;
                                drawTileBlock(0, dialogTop, 176, fontHeight);
                                fontRenderer.drawTextCentered(graphics, menuItems[0], 88, dialogTop + fontHeight / 2, 3);
                                drawTopBottomText(getText(0, 19), null);

                                if (isKeyPressed(131072)) {
                                    if (menuKind == 5) {
                                        setState(15);
                                        break;
                                    }
                                    setState(8);
                                }
                                break;
                            }
                            case 1:
                            case 2:
                            case 3: {
                                int dialogHeight = fontRenderer.measureText(menuItems[menuIndex]);
                                int panelY;
                                // The leading digit of the line, stored by loadMenu, chose the
                                // layout: 1 puts the box at the bottom with speaker animation 34
                                // under it, 2 at the top with animation 32, anything else at the
                                // top with animation 33 lower down.
                                if (menuItemTypes[menuIndex] == 1) {
                                    panelY = 220 - dialogHeight - 14 - 2 - 7;
                                    dialogActor.setAnim(34);
                                    dialogActor.posY = panelY + dialogHeight;
                                } else if (menuItemTypes[menuIndex] == 2) {
                                    panelY = 2;
                                    dialogActor.setAnim(32);
                                    dialogActor.posY = 0;
                                } else {
                                    panelY = 2;
                                    dialogActor.setAnim(33);
                                    dialogActor.posY = 22;
                                }

                                drawTileBlock(0, panelY, 176, dialogHeight + 7);
                                dialogActor.drawAt(0, 0);
                                fontRenderer.drawTextCentered(graphics, menuItems[menuIndex], 30, panelY + 4, 20);

                                drawTopBottomText(getText(0, 19), getText(0, 16));

                                // Confirm moves on one line until menuIndex equals menuLast (the
                                // number of lines) and back jumps straight there; reaching it
                                // closes the dialog in the same frame.
                                if (isKeyPressed(327712)) {
                                    if (menuIndex < menuLast) {
                                        menuIndex++;
                                    }
                                    needsRedraw = true;
                                } else if (isKeyPressed(131072)) {
                                    menuIndex = menuLast;
                                }

                                if (menuIndex == menuLast) {
                                    // On closing, kind 1 returns to the main menu on level 7 and
                                    // to play otherwise, kind 3 opens the results screen, and kind
                                    // 2 either releases a blocked script, starts the pending
                                    // script, or sets animation 1 on a focused category 21 kind 0
                                    // actor.
                                    if (menuKind == 1) {
                                        if (level == 7) {
                                            level = 0;
                                            unloadLevel();
                                            setState(2);
                                            break;
                                        }
                                        setState(8);
                                        break;
                                    }
                                    if (menuKind == 3) {
                                        setState(15);
                                        break;
                                    }
                                    if (scriptBlocking) {
                                        scriptBlocking = false;
                                    } else if (pendingSelection > -1) {
                                        triggerScript(pendingSelection);
                                    } else if (Actor.focus != null && Actor.focus.category == 21 && Actor.focus.kind == 0) {
                                        Actor.focus.setAnim(1);
                                    }
                                    setState(8);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        hudDirty = true;
                    }
                    break;

                case 23: // sound prompt
                    // Sound prompt using the yes/no menu: cursor 0 turns music on and starts track
                    // 0, the other answer turns it off; both continue to the title screen.
                    if (isKeyPressed(16388) || isKeyPressed(33024)) {
                        needsRedraw = true;
                    }
                    if (needsRedraw) {
                        drawBackground(3);

                        moveMenuCursor(menuOptions[5].length);
                        drawMenuPanel(5, 88, 130);

                        graphics.setClip(0, 0, 176, 220);
                        fontRenderer.setMode(1);
                        fontRenderer.drawText(graphics, getText(0, 23), 88, 96, 17);
                        fontRenderer.setMode(0);
                        fontRenderer.drawText(graphics, getText(0, 20), 88, 116, 3);

                        needsRedraw = false;
                    }

                    if (isKeyPressed(327712)) {
                        if (cursor == 0) {
                            musicOn = true;
                            playMusic(0);
                        } else {
                            musicOn = false;
                        }
                        setState(18);
                    }
                    break;

                case 24:
                    drawCredits();
                    break;

                case 26: // splash screen
                    // Splash sequence: for 50 frames the image and text 79, then text 81 until
                    // frame 125, after which music is switched on and the title screen follows.
                    graphics.setClip(0, 0, 176, 220);

                    try {
                        if (logoImage == null) {
                            logoImage = Image.createImage("/u.png");
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    graphics.setColor(0x0);
                    graphics.fillRect(0, 0, 176, 220);

                    if (frameCounter < 50) {
                        graphics.drawImage(logoImage, 88, 55, 3);
                        fontRenderer.drawTextCentered(graphics, getText(0, 79), 88, 146, 3);
                    } else if (frameCounter < 50) {
                        fontRenderer.drawTextCentered(graphics, getText(0, 79), 88, 110, 3);
                    } else if (frameCounter < 125) {
                        fontRenderer.drawTextCentered(graphics, getText(0, 81), 88, 110, 3);
                    } else {
                        musicOn = true;
                        playMusic(0);
                        setState(18);
                        logoImage = null;
                    }
                    break;

                case 27:
                    // Shown after the end credits when DeviceHelper.isOptionA() holds: confirm
                    // sets unlock flag 16, stores it, saves and opens the DeviceHelper screen
                    // (state 7).
                    graphics.setClip(0, 0, 176, 220);

                    graphics.setColor(0x0);
                    graphics.fillRect(0, 0, 176, 220);

                    fontRenderer.drawTextCentered(graphics, getText(0, 85), 88, 110, 3);

                    drawTopBottomText("", getText(0, 16));

                    if (isKeyPressed(327712)) {
                        if (DeviceHelper.isOptionA()) {
                            setUnlockFlag(16);
                            writeByte(saveData, 10, unlockFlags);
                            persistSave(true);
                            setState(7);
                            DeviceHelper.showNotice(getText(0, 25) + "...", 0);
                            break;
                        }
                        setState(2);
                    }
                    break;

                case 28: // power-up prompt
                    // For up to 30 frames powerupActor is drawn 45 px above the player with
                    // animation dialogChoice; for choices 1 and 7, holding ±1 or '2' confirms.
                    // When the time runs out or nothing is pending, the choice is cleared and play
                    // resumes.
                    if (powerupActor == null) {
                        powerupActor = new Actor();
                        powerupActor.category = 12;
                        powerupActor.sheet = sheets[11];
                    }
                    if (dialogChoice != -1 && sheets[11] != null && frameCounter < 30) {
                        hudTarget = 27;
                        renderWorld();
                        powerupActor.posX = player.posX;
                        powerupActor.posY = player.posY - 45;
                        powerupActor.setAnim(dialogChoice);
                        // overlayActive is cleared only around this actor's think() call and set
                        // again right after.
                        overlayActive = false;
                        powerupActor.think();
                        overlayActive = true;
                        if ((dialogChoice == 1 || dialogChoice == 7) && isKeyHeld(16388)) {
                            dialogConfirmed = true;
                            setState(8);
                            hudTarget = 0;
                        }
                        break;
                    }
                    hudTarget = 0;
                    dialogChoice = -1;
                    dialogConfirmed = false;
                    clearKeys();
                    setState(8);
                    break;

                case 30: // new game confirmation
                    // Confirming a new game over existing progress zeroes the progress byte,
                    // saves, resets the starting energy and score to 60, 44 and 0, and opens
                    // character selection (menuMode 4).
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 220);

                    fontRenderer.drawTextCentered(graphics, getText(0, 89), 88, 110, 3);
                    drawTopBottomText(getText(0, 15), getText(0, 14));

                    if (isKeyPressed(131072)) {
                        setState(2);
                    } else if (isKeyPressed(262144)) {
                        setState(2);
                        level = 0;
                        writeByte(saveData, 14, level);
                        persistSave(true);
                        savedEnergyMax = 60;
                        savedEnergy = 44;
                        savedScore = 0;
                        menuMode = 4;
                        characterIndex = saveData[8];
                    }
                    break;

                default:
                    break;
            }

            // Key latching: presses buffered since the previous frame become keysDown for the next
            // paint, so isKeyPressed reports each press during exactly one frame.
            graphics = null;

            // lastKeys keeps the last nonzero press set and sameKeyCount the frames since it,
            // which isDoubleTap compares against.
            if (keysDown != 0) {
                lastKeys = keysDown;
                sameKeyCount = 0;
            }

            sameKeyCount++;

            // repeatCount becomes -1 when the held set changes and then counts up once per frame
            // while keys stay held, giving 0, 1, 2 and so on for a steady hold.
            if (keysHeldPrev != keysHeld) {
                repeatCount = -1;
            }

            if (keysHeldPrev != 0) {
                repeatCount++;
            }

            keysHeldPrev = keysHeld;
            keysDown = keysPressedBuf;
            keysReleasedPrev = keysReleasedBuf;
            keysPressedBuf = 0;
            keysReleasedBuf = 0;
        } catch (Exception err) {
            err.printStackTrace();
        }

        // A garbage collection runs every 15 frames in addition to the explicit ones around
        // loading.
        if (frameCounter % 15 == 1) {
            System.gc();
        }

        needsRedraw = true;
    }

    private static void playStageMusic() {
        // Levels 0 and 1 use track 1, levels 2 to 5 track 2, all later levels track 3.
        if (level < 2) {
            playMusic(1);
        } else if (level >= 2 && level <= 5) {
            playMusic(2);
        } else {
            playMusic(3);
        }
    }

    public static void setState(int newState) {
        // Music rules by new state: 9 silences, 12 and 13 play track 5, 15 plays track 4, and
        // entering play or a dialog straight from loading starts the stage music and clears the
        // timer and pending score.
        if (newState == 9) {
            stopMusic();
        } else if (newState == 12 || newState == 13) {
            stopMusic();
            playMusic(5);
        } else if (newState == 15) {
            stopMusic();
            playMusic(4);
        } else if ((newState == 8 || newState == 21) && state == 9) {
            playStageMusic();

            timerEnabled = false;
            deadline = -1L;
            elapsedA = 0;
            elapsedB = 0;

            pendingScore = 0;
            pendingScoreBackup = 0;
        } else if (newState == 8 && previousState == 17) {
            newState = 17;
        }

        // The credit screens get a 176x190 scroll buffer (168 visible rows plus a 22-row margin)
        // and start with creditsScrollY at the buffer height so the text enters from below.
        if (newState == 6 || newState == 20 || newState == 24) {
            creditsClipHeight = 168;
            creditsImageHeight = 22 + creditsClipHeight;
            creditsImage = Image.createImage(176, creditsImageHeight);
            creditsGraphics = creditsImage.getGraphics();
            creditsNeedsRebuild = true;
            creditsScrollY = creditsImageHeight;
        }

        if (newState == 6) {
            String creditsRaw = getText(0, 27);
            String version = GloftASC2.instance.getAppProperty("MIDlet-Version");
            int placeholder = creditsRaw.indexOf("X.X.X");

            if (placeholder != -1) {
                stringTable[0][27] = creditsRaw.substring(0, placeholder) + " " + version + creditsRaw.substring(placeholder + 5);
            }
        }

        if (newState == 2) {
            // Main menu layout from the progress byte: a level reached and the game not finished
            // gives menuMode 3, which includes continue (option 2); anything else gives 0. Example
            // 0x03 gives 3, 0x16 gives 0.
            if ((saveData[14] & 0xF) != 0) {
                if ((saveData[14] & 0xF0) <= 0) {
                    menuMode = 3;
                } else {
                    menuMode = 0;
                }
            } else {
                menuMode = 0;
            }

            cursor = 0;
            scrollOffset = 0;

            // Coming from another menu-side screen keeps the menu music playing; from anywhere
            // else the music restarts with track 0.
            switch (state) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 18:
                case 19:
                case 20:
                case 30:
                    break;
                default:
                    stopMusic();
                    playMusic(0);
                    break;
            }
        }

        if (newState == 14 || newState == 7) {
            // Pause and the DeviceHelper screen stop the music, remembering the track only if it
            // is 12, 21, 19, 3 or 0 and currently started.
            if ((currentMusic == 12 || currentMusic == 21 || currentMusic == 19 || currentMusic == 3 || currentMusic == 0) && music != null
                    && music.getState() == Player.STARTED) {
                resumeMusic = currentMusic;
            }
            stopMusic();
        }

        if (newState == 7) {
            titleBackground = null;
            titleImage = null;
            System.gc();
        }

        if (newState == 9) {
            resetStats();
            titleImage = null;
            titleBackground = null;
        }

        overlayActive = false;
        // overlayActive is true only for the states drawn on top of the game world.
        if (newState == 21 || newState == 13 || newState == 12 || newState == 17 || newState == 16 || newState == 28) {
            overlayActive = true;
        }

        // Returning from pause to play restarts the remembered track.
        if (newState == 8 && resumeMusic >= 0 && state == 14) {
            playMusic(resumeMusic);
        }

        frameCounter = 0;
        // previousState is taken from the old state only here, after every check above that reads
        // state has run.
        previousState = state;
        state = newState;
        clearKeys();
        needsRedraw = true;
    }

    public final void run() {
        ((Canvas) this).setFullScreenMode(true);
        // Game loop on its own thread: each pass repaints synchronously unless the canvas is
        // hidden, then sleeps so a pass lasts at least 100 ms, about ten frames a second. It ends
        // once state becomes 11 and then destroys the MIDlet.
        while (state != 11) {
            frameStartTime = System.currentTimeMillis();
            if (!paused) {
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
            }
            frameElapsed = System.currentTimeMillis() - frameStartTime;
            while (frameElapsed > 0L && frameElapsed < 100L) {
                try {
                    Thread.sleep(100L - frameElapsed);
                } catch (Exception ex) {
                }
                frameElapsed = System.currentTimeMillis() - frameStartTime;
            }

            // The whole pass time, sleep included, is added to statCounters[2] while playing with
            // no script running, so it measures playing time in milliseconds.
            if (state == 8 && !isScriptRunning() && System.currentTimeMillis() > frameStartTime) {
                statCounters[2] = (int) (statCounters[2] + (System.currentTimeMillis() - frameStartTime));
            }
        }
        GloftASC2.instance.destroyApp(true);
    }

    public final void resumeDisplay() {
        // Only acts while paused; restoring full-screen mode and clearing the flag lets run()
        // repaint again.
        if (paused) {
            ((Canvas) this).setFullScreenMode(true);
            paused = false;
        }
    }

    public static void releaseMusic() {
        stopMusic();
    }

    private static void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void resetCamera() {
        // Everything is zeroed and then a snapping update puts the view straight onto the player.
        cameraY = 0;
        cameraX = 0;
        targetY = 0;
        targetX = 0;
        cameraStepY = 0;
        cameraStepX = 0;
        cameraSnap = false;
        followSpeed = 0;
        updateCamera(FLAG_SNAP);
    }

    public static void updateCamera(int flags) {
        // A snap makes the player the focus again, drops the linked zone and Actor.focus, and
        // clears the pan values.
        if ((flags & FLAG_SNAP) != 0) {
            player.updateBounds();
            focusActor = player;
            Actor.focus = null;
            linkedActor = null;
            panY = 0;
            panX = 0;
        }

        if (!cameraSnap) {
            int isCamAnchored;
            // A category 4 kind 6 focus is centred horizontally and counts as anchored.
            if (focusActor.category == 4 && focusActor.kind == 6) {
                targetX = focusActor.posX - 88;
                isCamAnchored = 1;
            } else {
                boolean isHorizAnchored = false;
                boolean isVertAnchored = false;
                // isCamAnchored marks a player focus in one of the listed kinds, or with
                // Actor.forceFollow set; such a focus keeps the horizontal camera stepping even
                // when the player has no x velocity.
                isCamAnchored = focusActor == player && (Actor.forceFollow || focusActor.kind == 97 || focusActor.kind == 94 || focusActor.kind == 96
                        || focusActor.kind == 50 || focusActor.kind == 51 || focusActor.kind == 78 || focusActor.kind == 102
                        || focusActor.kind == 105 || focusActor.kind == 106 || focusActor.kind == 126 || focusActor.kind == 125
                        || focusActor.kind == 65 || focusActor.kind == 66 || focusActor.kind == 67 || focusActor.kind == 81
                        || focusActor.kind == 61 || focusActor.kind == 64
                        || (focusActor.kind == 42 || focusActor.kind == 43 || focusActor.kind == 45) && focusActor.mount != null
                                && focusActor.mount.category == 17) ? 1 : 0;

                if (linkedActor != null && linkedActor.hitBox != null) {
                    // zoneType 0 pins the camera at a fixed offset from the focus taken from the
                    // linked actor's hitBox; zoneType 2 does so per axis where that distance is
                    // above 1, and a distance of exactly 1 locks the axis without moving the
                    // target.
                    switch (linkedActor.zoneType) {
                        case 0: // fixed point
                            targetX = focusActor.posX - (linkedActor.hitBox[2] - linkedActor.posX);
                            targetY = focusActor.posY - (linkedActor.hitBox[3] - linkedActor.posY);
                            isCamAnchored = 1;
                            isVertAnchored = true;
                            isHorizAnchored = true;
                            break;
                        case 2: {
                            int distX = linkedActor.hitBox[2] - linkedActor.posX;
                            int distY = linkedActor.hitBox[3] - linkedActor.posY;
                            if (distX == 1) {
                                isHorizAnchored = true;
                            } else if (distX > 1) {
                                targetX = focusActor.posX - distX;
                                isHorizAnchored = true;
                            }

                            if (distY == 1) {
                                isVertAnchored = true;
                            } else if (distY > 1) {
                                targetY = focusActor.posY - distY;
                                isVertAnchored = true;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }

                if (!isHorizAnchored) {
                    // Horizontal aim: the midpoint between Actor.focus and the focus actor when
                    // they are within 88 px (176 for the grabbed actor), centred for the listed
                    // player kinds, otherwise leading: the focus sits 132 px from the left edge
                    // when flipped and 44 px when not.
                    if (Actor.focus != null && (Math.abs(Actor.focus.posX - focusActor.posX) < 88
                            || Actor.focus == Actor.grabbed && Math.abs(Actor.focus.posX - focusActor.posX) < 176)) {
                        targetX = (Actor.focus.posX + focusActor.posX) / 2 - 88;
                    } else if (focusActor == player
                            && (focusActor.kind == 50 || focusActor.kind == 51 || focusActor.kind == 78 || focusActor.kind == 126 || focusActor.kind == 125
                                    || focusActor.kind == 102 || focusActor.kind == 105 || focusActor.kind == 106 || focusActor.kind == 65
                                    || focusActor.kind == 66 || focusActor.kind == 67 || focusActor.kind == 35 || focusActor.kind == 81 || focusActor.kind == 94
                                    || focusActor.kind == 61
                                    || (focusActor.kind == 42 || focusActor.kind == 43 || focusActor.kind == 45) && focusActor.mount != null
                                            && focusActor.mount.category == 17)) {
                        targetX = focusActor.posX - 88;
                    } else if (focusActor.flipped) {
                        targetX = focusActor.posX - 132;
                    } else {
                        targetX = focusActor.posX - 44;
                    }
                }

                if (!isVertAnchored) {
                    // Vertical aim by kind; a locked camera or a snap uses posY - 133. Kinds with
                    // no rule keep the previous targetY.
                    if (!Actor.lockCamera && (flags & FLAG_SNAP) == 0) {
                        if (focusActor.kind != 209 && focusActor.kind != 208) {
                            if (focusActor.kind != 32 && focusActor.kind != 33) {
                                if (focusActor.kind != 56 && focusActor.kind != 102 && focusActor.kind != 105 && focusActor.kind != 106
                                        && focusActor.kind != 48 && focusActor.kind != 49 && focusActor.kind != 50 && focusActor.kind != 51
                                        && focusActor.kind != 52 && focusActor.kind != 78 && focusActor.kind != 79 && focusActor.kind != 94
                                        && focusActor.kind != 61
                                        && (focusActor.kind != 42 || focusActor.mount == null || focusActor.mount.category != 17)
                                        && (Actor.flagActor == null || Actor.flagActor.category != 4 || Actor.flagActor.kind != 58)) {
                                    if (focusActor.kind == 55) {
                                        targetY = focusActor.posY - 128;
                                    }
                                } else {
                                    targetY = focusActor.posY - 96;
                                }
                            } else {
                                targetY = focusActor.posY - 96;
                            }
                        } else {
                            targetY = focusActor.posY + 96;
                        }
                    } else {
                        targetY = focusActor.posY - 133;
                    }

                    // Keeps the focus bounds at least 30 px inside the 193-pixel view: bounds top
                    // 100 with targetY 80 gives 100 < 110, so targetY becomes 70.
                    if (focusActor.bounds[1] < targetY + 30) {
                        targetY = focusActor.bounds[1] - 30;
                    } else if (focusActor.bounds[3] > targetY + 193 - 30) {
                        targetY = focusActor.bounds[3] + 30 - 193;
                    }
                }

                // A zoneType 1 link confines the target to the linked actor's area rectangle, so
                // the view never shows outside it.
                if (linkedActor != null && linkedActor.area != null && linkedActor.zoneType == 1) {
                    int boundsLeft = linkedActor.area[0];
                    int boundsTop = linkedActor.area[1];
                    int boundsRight = linkedActor.area[2];
                    int boundsBottom = linkedActor.area[3];

                    if (targetX < boundsLeft) {
                        targetX = boundsLeft;
                    } else if (targetX + 176 > boundsRight) {
                        targetX = boundsRight - 176;
                    }

                    if (targetY < boundsTop) {
                        targetY = boundsTop;
                    } else if (targetY + 193 > boundsBottom) {
                        targetY = boundsBottom - 193;
                    }
                }

                if (lastTargetId != focusActor.id) {
                    if (followSpeed < 18) {
                        followSpeed++;
                    }
                } else {
                    followSpeed = 9;
                }
                lastTargetId = focusActor.id;
            }

            // A snap jumps straight to the target and clears all four extra bounds; otherwise each
            // axis moves by a capped step.
            if ((flags & FLAG_SNAP) != 0) {
                cameraX = targetX;
                cameraY = targetY;
                cameraStepX = 0;
                cameraStepY = 0;

                boundBottom = 0;
                boundRight = 0;
                boundTop = 0;
                boundLeft = 0;
            } else {
                // Horizontal stepping pauses while the focus has no x velocity, FLAG_INSTANT is
                // absent, no Actor.focus is set and the camera is not anchored.
                if (focusActor.velocityX == 0 && (flags & FLAG_INSTANT) == 0 && Actor.focus == null && isCamAnchored == 0) {
                    cameraStepX = 0;
                } else {
                    cameraStepX = stepCamera(targetX - cameraX, followSpeed);
                }
                // The vertical step cap is always 18 px per frame.
                cameraStepY = stepCamera(targetY - cameraY, 18);
                cameraX += cameraStepX;
                cameraY += cameraStepY;
            }
        }

        // The debug camera, available only with Actor.flipFlag set, centres the focus regardless
        // of the rules above.
        if (Actor.flipFlag && Actor.debugCam) {
            cameraX = focusActor.posX - 88;
            cameraY = focusActor.posY - 96;
        }

        // The view never leaves the map: cameraX stays within 0 to mapPixelWidth - 176 and cameraY
        // within 0 to mapPixelHeight - 193.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapPixelWidth - 176) {
            cameraX = mapPixelWidth - 176;
        }

        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapPixelHeight - 193) {
            cameraY = mapPixelHeight - 193;
        }

        // The extra bounds apply only when no script is running, so a script may show areas
        // outside them.
        if (!isScriptRunning()) {
            if (boundLeft > 0 && cameraX < boundLeft) {
                cameraX = boundLeft;
            } else if (boundRight > 0 && cameraX > boundRight - 176) {
                cameraX = boundRight - 176;
            }

            if (boundTop > 0 && cameraY < boundTop) {
                cameraY = boundTop;
            } else if (boundBottom > 0 && cameraY > boundBottom - 193) {
                cameraY = boundBottom - 193;
            }
        }

        // The shake offsets cameraY by the remaining count with a sign taken from its parity: a
        // count of 4 gives +4, then -3, +2 and -1 on later frames.
        if (shakeTimer > 0) {
            int shakeAmount = shakeTimer;
            if ((shakeTimer & 1) != 0) {
                shakeAmount = -shakeAmount;
            }
            cameraY += shakeAmount;
            shakeTimer--;
        }

        // viewRect is written after every clamp and the shake, so it always matches what
        // renderWorld draws.
        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
        viewRect[2] = cameraX + 176;
        viewRect[3] = cameraY + 193;
    }

    private static int stepCamera(int delta, int limit) {
        // Half the remaining distance, capped to plus or minus limit: delta 50 with limit 9 gives
        // 9, delta 7 gives 3 and delta 1 gives 0.
        int step = delta / 2;
        if (step > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    public static void setCameraLink(final Actor link) {
        linkedActor = link;
        // For zoneType 1 the area is converted to tile coordinates (pixels / 15, so 150 becomes
        // 10) and a double line of tiles is marked along each border through markTile, each change
        // pushed on the savedTiles stack for clearCameraLink to undo.
        if (link.zoneType == 1) {
            int left = linkedActor.area[0] / 15;
            int top = linkedActor.area[1] / 15;
            int right = linkedActor.area[2] / 15;
            int bottom = linkedActor.area[3] / 15;

            // wall off the zone borders
            if (left != 0 && right != 0) {
                for (int row = top; row < bottom; row++) {
                    markTile(left, row, 20);
                    markTile(left - 1, row, 20);
                    markTile(right, row, 20);
                    markTile(right + 1, row, 20);
                }
            }

            if (top != 0 && bottom != 0) {
                for (int col = left; col < right; col++) {
                    markTile(col, top, 20);
                    markTile(col, top - 1, 20);
                    markTile(col, bottom, 20);
                    markTile(col, bottom + 1, 20);
                }
            }
        }
    }

    public static void clearCameraLink() {
        // Only zoneType 1 links marked tiles, so only they need the undo.
        if (linkedActor.zoneType == 1) {
            restoreTiles();
        }

        linkedActor = null;
    }

    private static void markTile(final int col, final int row, final int tile) {
        // Tiles whose index falls past the end of the grid are skipped; others have their old
        // value and index pushed, then take the value 20, the same value getTile reports outside
        // the map.
        int index = col + row * mapCols;
        if (index >= tileGrid.length) {
            return;
        }

        savedTiles[++savedTilesTop] = tileGrid[index];
        savedTiles[++savedTilesTop] = index;
        tileGrid[index] = 20;
    }

    private static void restoreTiles() {
        // Pops pairs in reverse order, so a tile marked twice, such as a zone corner, ends up with
        // the value it had before the first mark.
        while (savedTilesTop > 0) {
            int index = savedTiles[savedTilesTop--];
            tileGrid[index] = (byte) savedTiles[savedTilesTop--];
        }
    }

    static void setShake(final int amount) {
        // A positive amount sets shakeUp; a negative one uses its magnitude and clears shakeUp.
        if (amount > 0) {
            shakeTimer = amount;
            shakeUp = true;
            return;
        }
        shakeTimer = -amount;
        shakeUp = false;
    }

    private static void drawTopBottomText(String topText, String bottomText) {
        // Draws the two soft-key labels on the bottom row: the second argument at the left edge
        // and the first at the right, each on a strip of 4-pixel cells from sheet 49, length * 2 -
        // 1 cells plus an end cap. "OK" gets 3 cells covering 12 px with the cap at 12. A null
        // argument leaves that side empty.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0x00FFFFFF);
        fontRenderer.setMode(0);

        if (bottomText != null && bottomText != "") {
            int halfLength = (bottomText.length() << 1) - 1;

            for (int i = 0; i < halfLength; i++) {
                sheets[49].drawCell(graphics, 39, i << 2, 207, 0, 0, 0);
            }
            sheets[49].drawCell(graphics, 38, halfLength << 2, 207, 0, 0, 0);
            fontRenderer.drawText(graphics, bottomText, 1, 219, 36);
        }

        if (topText != null && topText != "") {
            int halfLength = (topText.length() << 1) - 1;

            for (int i = 0; i < halfLength; i++) {
                sheets[49].drawCell(graphics, 39, 176 - (i << 2), 207, 1, 0, 0);
            }

            sheets[49].drawCell(graphics, 38, 176 - (halfLength << 2), 207, 1, 0, 0);
            fontRenderer.drawText(graphics, topText, 175, 219, 40);
        }
    }

    private static void handleDialog() {
        // Yes/no dialog drawn with menu type 5 and question text 13: confirm on cursor 0 carries
        // out pendingAction, confirm on the other option or back only closes the dialog.
        if (isKeyPressed(16388) || isKeyPressed(33024)) {
            needsRedraw = true;
        }

        if (needsRedraw) {
            drawBackground(3);
            moveMenuCursor(menuOptions[5].length);
            drawMenuPanel(5, 88, 130);

            graphics.setClip(0, 0, 176, 220);
            String text = getText(0, 13);
            fontRenderer.drawText(graphics, text, 88, 116, 3);
            needsRedraw = false;
        }

        if (isKeyPressed(327712)) {
            needsRedraw = true;

            if (cursor == 0) {
                clearKeys();
                if (pendingAction == 8) {
                    dialogOpen = false;
                    cursor = 0;
                    // State 11 ends the run() loop, which then destroys the MIDlet; the save is
                    // written here before that happens.
                    state = 11;
                    persistSave(true);
                } else if (pendingAction != 11) {
                    if (pendingAction == 12) {
                        dialogOpen = false;
                        cursor = 0;
                        startLevel(false);
                        Actor.forceFollow = false;
                        Actor.modeActive = false;
                        Actor.eventActive = false;
                    } else if (pendingAction == 0) {
                        dialogOpen = false;
                        cursor = 0;
                        scrollOffset = 0;
                        unloadLevel();
                        setState(2);
                        Actor.forceFollow = false;
                        Actor.modeActive = false;
                        Actor.eventActive = false;
                    }
                }
            } else {
                dialogOpen = false;
                cursor = 0;
                clearKeys();
            }
            pendingAction = -1;
        }

        if (isKeyPressed(131072)) {
            needsRedraw = true;
            pendingAction = -1;
            dialogOpen = false;
            cursor = 0;
            clearKeys();
        }
    }

    private static void loadTitleImage() {
        // Takes image [0][0] of entry 2 of "/1" and clears both the sheet's slot and loadSheet, so
        // titleImage ends up holding the only reference.
        try {
            openResource("/1");
            (loadSheet = loadImageSheet(2)).prepare(0, 0, -1, -1);
            titleImage = loadSheet.images[0][0];
            loadSheet.images[0][0] = null;
            loadSheet = null;
            closeStream();
        } catch (final Exception err) {
            err.printStackTrace();
        }
    }

    private static void insertSorted(final Actor actor) {
        // Keeps sortedActors in ascending sortKey order by shifting later entries one place; a new
        // actor goes in front of any existing actor with an equal key.
        int pos = 0;
        while (pos < sortedCount && sortedActors[pos].sortKey < actor.sortKey) {
            pos++;
        }
        for (int k = sortedCount; k > pos; k--) {
            sortedActors[k] = sortedActors[k - 1];
        }
        sortedActors[pos] = actor;
        sortedCount++;
    }

    private static void updateGame() {

        // The level timer running out opens the retry prompt (state 12).
        if (!paused && timerEnabled && deadline - System.currentTimeMillis() <= 0L) {
            setState(12);
        }

        // '*' (code 2048) toggles the debug camera flag.
        if (isKeyPressed(2048)) {
            Actor.debugCam = !Actor.debugCam;
        }

        // While a script runs it replaces every actor update for the frame.
        if (isScriptRunning()) {
            runScripts();
        } else {
            player.update();

            if (player.mount != null) {
                player.mount.update();
            }

            if (player.guide != null) {
                player.guide.update();
            }

            if (stageGroups[level] == 5) {
                // wake or put to sleep the actors inside trigger zones the player enters or leaves
                for (int t = 0; t < triggerCount; t++) {
                    int[] trig = triggerRects[t];
                    if (Actor.overlaps(trig, player.area)) {
                        // Entering a zone sets [4] and sets flag 0x10 on the listed actor types
                        // inside it; leaving clears [4], clears 0x10 on non-category-22 actors
                        // inside and detaches their mounts, clearing 0x100 on the mount.
                        if (triggerRects[t][4] == 0) {
                            triggerRects[t][4] = 1;

                            for (int k = 0; k < actorCount; k++) {
                                if (actors[k] != null && (actors[k].flags & 0x100) == 0
                                        && (actors[k].category == 17 && actors[k].kind == 28
                                                || actors[k].category == 9 && actors[k].kind == 39
                                                || actors[k].category == 4 && (actors[k].kind == 47 || actors[k].kind == 49))
                                        && Actor.overlaps(trig, actors[k].area) && (actors[k].flags & 0x10) == 0) {
                                    actors[k].flags |= 0x10;
                                }
                            }
                        }
                    } else if (triggerRects[t][4] != 0) {
                        triggerRects[t][4] = 0;

                        for (int k = 0; k < actorCount; k++) {
                            if (actors[k] != null && (actors[k].flags & 0x100) == 0 && actors[k].category != 22
                                    && Actor.overlaps(trig, actors[k].area) && (actors[k].flags & 0x10) != 0) {
                                actors[k].flags &= ~0x10;
                                if (actors[k].mount != null) {
                                    actors[k].mount.flags &= ~0x100;
                                    actors[k].mount = null;
                                }
                            }
                        }
                    }
                }
            }

            for (int i = 0; i < actorCount; i++) {
                // Updates actors not excluded by 0x100 that are either in phase 0 or 1 without
                // 0x20 or woken by 0x10; actors[i] is checked again after each update because an
                // update can remove actors.
                if (actors[i] != null && (actors[i].flags & 0x100) == 0
                        && (actors[i].phase < 2 && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0)) {
                    actors[i].update();
                    if (actors[i] != null && actors[i].mount != null) {
                        actors[i].mount.update();
                    }
                    if (actors[i] != null && actors[i].guide != null) {
                        actors[i].guide.update();
                    }
                }
            }
        }

        if (skipScript) {
            while (isScriptRunning()) {
                runScripts();
            }
            skipScript = false;
        }

        renderWorld();

        // Pausing turns the absolute deadline into remaining milliseconds; resuming from the pause
        // menu adds the current time back.
        if (isKeyPressed(262144)) {
            cursor = 0;
            setState(14);
            if (timerEnabled) {
                deadline -= System.currentTimeMillis();
            }
        }

        // The camera moves after drawing, so the new position is used by the next frame.
        updateCamera(updateFlags);
    }

    private static void renderWorld() {
        int camX = cameraX;
        int camY = cameraY;

        // Integer division truncates toward zero, so a negative camY is moved down one tile first:
        // camY -1 gives -16 / 15 = -1 instead of 0. The change is undone right after the indices
        // are taken.
        if (camY < 0) {
            camY -= 15;
        }

        // The 176x193 view spans 12 or 13 columns and 13 or 14 rows, which fits the 13x14 tile
        // buffer; camX 100 gives columns 6 to 18.
        int colStart = camX / 15;
        int colStartB = colStart;
        int colEnd = (camX + 176 - 1) / 15;
        int colEndB = colEnd;
        int rowStart = camY / 15;
        int rowEnd = (camY + 193 - 1) / 15;

        if (camY < 0) {
            camY += 15;
        }

        if (colStart < 0) {
            colStart = 0;
            colStartB = 0;
        } else if (colStart > baseMapWidth - 1) {
            colStart = baseMapWidth - 1;
        }

        // Rows above the map are kept only when stageGroups[level] is 3; otherwise rowStart is
        // clamped to 0.
        if (rowStart < 0 && stageGroups[level] != 3) {
            rowStart = 0;
        } else if (rowStart > baseMapHeight - 1) {
            rowStart = baseMapHeight - 1;
        }
        if (rowEnd > baseMapHeight - 1) {
            rowEnd = baseMapHeight - 1;
        }

        // redraw only the tile columns and rows that scrolled into the wrapping buffer
        if (!mapDirty && (colStart != drawColStart || colEnd != drawColEnd)) {
            // A view that no longer overlaps the buffered range forces a full redraw; otherwise
            // only the newly exposed columns on one side are drawn, and colStartB/colEndB narrow
            // to the columns that were already valid.
            if (colEnd < drawColStart || colStart > drawColEnd) {
                mapDirty = true;
            } else if (colStart < drawColStart) {
                colStartB = drawColStart;
                drawTileLayer(colStart, rowStart, drawColStart - 1, rowEnd);
            } else if (colEnd > drawColEnd) {
                colEndB = drawColEnd;
                drawTileLayer(drawColEnd + 1, rowStart, colEnd, rowEnd);
            }
        }

        // The row pass uses the narrowed column range so the corner block already drawn by the
        // column pass is not drawn twice.
        if (!mapDirty && (rowStart != drawRowStart || rowEnd != drawRowEnd)) {
            if (rowEnd < drawRowStart || rowStart > drawRowEnd) {
                mapDirty = true;
            } else if (rowStart < drawRowStart) {
                drawTileLayer(colStartB, rowStart, colEndB, drawRowStart - 1);
            } else if (rowEnd > drawRowEnd) {
                drawTileLayer(colStartB, drawRowEnd + 1, colEndB, rowEnd);
            }
        }

        if (mapDirty) {
            mapDirty = false;
            drawTileLayer(colStart, rowStart, colEnd, rowEnd);
        }

        // Records the range now held by the buffer for next frame's comparison.
        drawColStart = colStart;
        drawRowStart = rowStart;
        drawColEnd = colEnd;
        drawRowEnd = rowEnd;

        int wrapY = camY;
        int wrapX = camX;
        // A negative y is wrapped into 0..209 so the modulo below gives a valid buffer row.
        if (wrapY < 0) {
            wrapY = wrapY % 210 + 210;
        }

        int srcX = wrapX % 195;
        int srcY = wrapY % 210;
        int srcX2 = (wrapX + 176) % 195;
        int srcY2 = (wrapY + 193) % 210;

        // The view can cross the buffer's right edge, bottom edge or both, needing 1, 2 or 4
        // clipped blits. With camX 100, srcX is 100 and srcX2 is 81, so 95 px come from buffer x
        // 100 and 81 px from buffer x 0 drawn at screen x 95.
        if (srcX2 > srcX) {
            if (srcY2 > srcY) {
                drawMapRegion(srcX, srcY, 176, 193, 0, 27);
            } else {
                drawMapRegion(srcX, srcY, 176, 193 - srcY2, 0, 27);
                drawMapRegion(srcX, 0, 176, srcY2, 0, 220 - srcY2);
            }
        } else if (srcY2 > srcY) {
            drawMapRegion(srcX, srcY, 176 - srcX2, 193, 0, 27);
            drawMapRegion(0, srcY, srcX2, 193, 176 - srcX2, 27);
        } else {
            drawMapRegion(srcX, srcY, 176 - srcX2, 193 - srcY2, 0, 27);
            drawMapRegion(srcX, 0, 176 - srcX2, srcY2, 0, 220 - srcY2);
            drawMapRegion(0, srcY, srcX2, 193 - srcY2, 176 - srcX2, 27);
            drawMapRegion(0, 0, srcX2, srcY2, 176 - srcX2, 220 - srcY2);
        }

        // Sprites are clipped to the play area below the HUD strip.
        setClipRect(0, 27, 176, 193);
        sortedCount = 0;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                final Actor act = actors[i];
                // Offscreen actors without flags 0x10 or 0x100 are left out, and the grabbed actor
                // is released and its grab timers cleared when it goes offscreen.
                if (!act.isVisible() && (act.flags & 0x10) == 0 && (act.flags & 0x100) == 0) {
                    if (act == Actor.grabbed) {
                        Actor.grabbed.reset();
                        Actor.grabbed = null;
                        Actor.grabTimerA = 0;
                        Actor.grabTimerB = 0;
                    }
                } else if (act.category != 22 && act.category != 2 && (!isScriptRunning() || act.category != 12)) {
                    insertSorted(act);
                }
            }
        }
        if (isScriptRunning()) {
            // During scripts the pooled script actors are drawn too, except those with flag 0x80.
            for (int i = 0; i < pooledCount; i++) {
                final Actor act;
                if (pooledActors[i] != null && (act = pooledActors[i]).isVisible() && (act.flags & 0x80) == 0) {
                    insertSorted(act);
                }
            }
        }
        if ((player.flags & 0x80) == 0) {
            insertSorted(player);
        }
        // Each sorted actor's think() runs in draw order, followed by its guide's, and then the
        // bars some actor types add.
        for (int i = 0; i < sortedCount; i++) {
            final Actor sorted = sortedActors[i];
            sorted.think();
            if (sorted.guide != null && sorted.guide.isVisible() && (sorted.guide.flags & 0x80) == 0) {
                sorted.guide.think();
            }
            if (sorted.category == 21 && sorted.kind != 14 && sorted.kind != 0 && !isScriptRunning() && state == 8) {
                sheets[15].drawCell(graphics, 76, 96, 217, 0, 0, 0);
                // Timer bar on the bottom row, timer * 104 / 900 px wide (450 gives 52): flashing
                // red and white below 90, yellow below 450, green from 450 up.
                if (sorted.timer < 90) {
                    graphics.setColor((frameCounter % 2 == 0) ? 16711680 : 16777215);
                    graphics.fillRect(45, 215, sorted.timer * 104 / 900, 2);
                } else if (sorted.timer < 450) {
                    graphics.setColor(16776960);
                    graphics.fillRect(45, 215, sorted.timer * 104 / 900, 2);
                } else {
                    graphics.setColor(65280);
                    graphics.fillRect(45, 215, sorted.timer * 104 / 900, 2);
                }
            }
            if (sorted.category == 16) {
                if ((sorted.subtype == 0 && sorted.kind != 17 || sorted.subtype == 1 && sorted.kind != 27) && !isScriptRunning()) {
                    sheets[15].drawCell(graphics, 76, 96, 217, 0, 0, 0);
                    if (sorted.timer < 90) {
                        graphics.setColor((frameCounter % 2 == 0) ? 16711680 : 16777215);
                        graphics.fillRect(45, 215, sorted.timer * 104 / 900, 2);
                    } else if (sorted.timer < 450) {
                        graphics.setColor(16776960);
                        graphics.fillRect(45, 215, sorted.timer * 104 / 900, 2);
                    } else {
                        graphics.setColor(65280);
                        graphics.fillRect(45, 215, sorted.timer * 104 / 900, 2);
                    }
                    sheets[15].drawCell(graphics, 49, 22, 210, 0, 0, 0);
                }
                if (sorted.subtype == 0 && sorted.kind == 19) {
                    int barX = (sorted.posX + player.posX) / 2 - cameraX - 33;
                    int barY = sorted.posY - 53 - cameraY + 27;
                    // Health bar width healthValue * 66 / 40, so 40 fills 66 px; it grows from the
                    // side the player stands on.
                    int fill = Actor.healthValue * 66 / 40;
                    graphics.setColor(16777215);
                    graphics.drawRect(barX, barY, 68, 5);
                    if (player.posX > sorted.posX) {
                        graphics.setColor(16711680);
                        graphics.fillRect(barX + 1, barY + 1, fill, 4);
                    } else {
                        graphics.setColor(16711680);
                        graphics.fillRect(barX + 66 - fill + 1, barY + 1, fill, 4);
                    }
                }
            } else if (sorted.category == 0 && (sorted.kind == 137 || sorted.kind == 156 && sorted.mount != null)) {
                final int[] pos = sorted.area;
                graphics.setColor(0x00FFFFFF);
                if (sorted.kind == 156) {
                    graphics.drawRect(pos[0] - cameraX, pos[1] - cameraY + 12, 35, 4);
                    graphics.setColor(16711680);
                    graphics.fillRect(pos[0] - cameraX + 1, pos[1] - cameraY + 13, Actor.healthValue * 33 / 40, 3);
                } else {
                    graphics.drawRect(pos[0] - cameraX, pos[1] - cameraY - 20, 35, 4);
                    graphics.setColor(16711680);
                    graphics.fillRect(pos[0] - cameraX + 1, pos[1] - cameraY - 19, Actor.healthValue * 33 / 40, 3);
                }
            } else if (sorted.category == 4 && sorted.kind == 24) {
                graphics.setColor(8355711);
                graphics.fillRect(53, 53, 53, 4);

                graphics.setColor(0x00ffffff);
                graphics.drawRect(52, 52, 54, 5);
                graphics.setColor(0x00d800);
                graphics.fillRect(53, 53, sorted.progress * 53 / sorted.maxProgress, 4);

                sorted.sheet.drawCell(graphics, 0, 53, 40, 0, 0, 0);
            } else if (sorted.category == 4 && sorted.kind == 40) {
                final int[] pos = sorted.area;
                graphics.setColor(0x00FFFFFF);
                graphics.drawRect(pos[0] - cameraX, pos[1] - cameraY + 15, 35, 4);
                graphics.setColor(16711680);
                graphics.fillRect(pos[0] - cameraX + 1, pos[1] - cameraY + 16, Actor.healthValue * 33 / 40, 3);
            } else if (sorted.category == 9 && sorted.variant == 1 && sorted.kind != 28 && sorted.kind != 25 && sorted.kind != 0) {
                final int[] pos = sorted.area;
                graphics.setColor(0x00FFFFFF);
                graphics.drawRect(sorted.posX - 16 - cameraX, pos[1] - cameraY - 10 + 27, 34, 4);
                // The bar is green while timer is above half the character's maximum from the
                // table and flashes red and white at or below it; its width is timer * 33 /
                // maximum.
                graphics.setColor((sorted.timer > Actor.maxHealthTable[characterIndex] >> 1) ? 65280 : ((frameCounter % 2 == 0) ? 16711680 : 16777215));
                graphics.fillRect(sorted.posX - 16 - cameraX + 1, pos[1] - cameraY - 9 + 27, sorted.timer * 33 / Actor.maxHealthTable[characterIndex], 3);
            } else if (sorted.category == 19 && sorted.variant == 1) {
                final int[] pos = sorted.area;
                graphics.setColor(0x00FFFFFF);
                graphics.drawRect(pos[0] - cameraX, pos[1] - cameraY - 10 + 27, 34, 4);
                graphics.setColor((sorted.timer > Actor.maxHealthTableAlt[characterIndex] >> 1) ? 65280 : ((frameCounter % 2 == 0) ? 16711680 : 16777215));
                graphics.fillRect(pos[0] - cameraX + 1, pos[1] - cameraY - 9 + 27, sorted.timer * 33 / Actor.maxHealthTableAlt[characterIndex], 3);
            } else if (sorted.category == 17 && sorted.kind == 1 && sorted.progress > 0) {
                graphics.setColor(8355711);
                graphics.fillRect(56, 80, 56, 4);
                graphics.setColor(0x00ffffff);
                graphics.drawRect(55, 79, 57, 5);
                graphics.setColor(0x00d800);
                graphics.fillRect(56, 80, sorted.progress * 56 / 60, 4);
                sheets[15].drawCell(graphics, 8, 56, 80, 0, 0, 0);
            }
        }

        if (!isScriptRunning()) {
            // The HUD strip (27 px) is redrawn only when hudDirty is set or while the energy
            // upgrade animations 27 and 28 play.
            if (hudDirty || hudActor.kind == 27 || hudActor.kind == 28) {
                graphics.setClip(0, 0, 176, 27);
                graphics.setColor(0x00);
                graphics.fillRect(0, 5, 176, 17);
                graphics.setColor(741499);
                graphics.fillRect(0, 0, 176, 5);
                graphics.fillRect(0, 22, 176, 5);

                graphics.setColor(5100522);

                // Keeps energyMax nonzero before it is used as a divisor below.
                if (energyMax == 0) {
                    energyMax = 60;
                }

                if (hudActor.kind == 27 || hudActor.kind == 28) {
                    if (hudActor.stage == 1 && hudActor.substage == 0) {
                        playMusic(15);
                    }

                    // Each time the upgrade animation completes, energyMax rises by 20 up to 100
                    // and energy by 14 unless the cap was hit: 60/44 becomes 80/58. The HUD then
                    // switches to animation 13 or 14.
                    if (hudActor.tickFrame()) {
                        if ((energyMax += 20) > 100) {
                            energyMax = 100;
                        } else {
                            energy += 14;
                        }

                        Actor.energyBars[1] = energyMax;

                        if (hudActor.kind == 27) {
                            hudActor.setAnim(13);
                        } else {
                            hudActor.setAnim(14);
                        }
                    }
                }

                if (Actor.energyBars[1] > energyMax) {
                    Actor.energyBars[1] = energyMax;
                }

                // The energy bar is drawn as segments clipped to energyBars[1] * energy /
                // energyMax + energyBars[1] / 20 px: 60, 44 and 60 give 44 + 3 = 47 px.
                graphics.setClip(32, 11, Actor.energyBars[1] * energy / energyMax + Actor.energyBars[1] / 20, 5);

                for (int i = 0; i < 3 + hudActor.kind - 12; i++) {
                    graphics.fillRect(32 + i * 15, 11, 14, 5);
                }
                graphics.setClip(0, 0, 176, 220);

                hudActor.drawAt(0, 0);
                hudActor.draw();

                hudDirty = false;
                graphics.setClip(135, 0, 41, 27);
                graphics.setColor(0x0);
                graphics.fillRect(135, 5, 41, 17);
                sheets[15].drawCell(graphics, 94, 135, 13, 0, 0, 0);
                // Only the last digit of score + pendingScore is shown next to the icon.
                fontRenderer.drawText(graphics, " " + (score + pendingScore) % 10, 155, 13, 6);
            }

            // A positive messageTimer counts down and clears the message when it reaches 0; a
            // negative one keeps the message on screen until something else clears it.
            if (message != null && messageTimer != 0) {
                graphics.setColor(0x00);
                graphics.fillRect(0, 175, 176, 45);

                fontRenderer.drawTextCentered(graphics, message, 88, 182, 17);
                if (messageTimer > 0) {
                    messageTimer--;
                }

                if (messageTimer == 0) {
                    message = null;
                    hudDirty = true;
                }
            }

            if (state != 21) {
                graphics.setClip(0, 213, 11, 7);
                sheets[15].drawCell(graphics, 96, 11, 220, 0, 0, 0);
            }

            // Shows the remaining level time in whole seconds while the timer runs.
            if (!paused && timerEnabled && state != 14) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(119, 29, 57, 17);
                graphics.setColor(16776960);
                graphics.drawRect(119, 28, 57, 17);
                fontRenderer.drawText(graphics, getText(0, 91) + ":" + (deadline - System.currentTimeMillis()) / 1000L, 149, 37, 3);
            }
        }

        // hudOffset slides 20 px per frame toward hudTarget and snaps once within 20: from 110 to
        // 0 it goes 90, 70, 50, 30, 10, 0.
        if (hudOffset != hudTarget) {
            final int hudDiff = hudTarget - hudOffset;

            if (hudDiff > -20 && hudDiff < 20) {
                hudOffset = hudTarget;
            } else {
                hudOffset += ((hudDiff > 0) ? 20 : -20);
            }
        }

        graphics.setClip(0, 0, 176, 220);

        // Black bars of hudOffset height are drawn at the top and bottom; a bar no taller than the
        // HUD strip covers part of it, so hudDirty makes the next frame redraw the HUD.
        if (hudOffset > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, hudOffset);
            graphics.fillRect(0, 220 - hudOffset, 176, hudOffset);
            if (hudOffset <= 27) {
                hudDirty = true;
            }
        }

        // During a script only the skip label is shown on the soft-key row.
        if (isScriptRunning()) {
            drawTopBottomText(getText(0, 19), "");
        }
    }

    public static void addStat(final int i) {
        statCounters[i]++;
    }

    private static void resetStats() {
        for (int i = 0; i < 5; i++) {
            statCounters[i] = 0;
        }
    }

    private static void drawScoreScreen() {
        // Example total for character 0: 200 base, 3 in statCounters[0] adds 150, a score gain of
        // 2 adds 100, 150 seconds adds 150, and the extra row on level 0 adds 200, giving 800.
        int total = baseScore[characterIndex];
        int killCount = statCounters[0];

        if (isKeyPressed(458784)) {
            needsRedraw = true;
        }

        if (needsRedraw) {
            needsRedraw = false;
            // frameCounter is 1 on the first paint after setState, so pending points are banked
            // and the level unloaded once; forcing it to 25 below keeps this from repeating and
            // makes every row condition true.
            if (frameCounter == 1) {
                score += pendingScore;
                pendingScore = 0;
                unloadLevel();
            }

            frameCounter = 25;
            graphics.setClip(0, 0, 176, 220);
            drawBackground(-1);
            fontRenderer.setMode(1);
            fontRenderer.drawText(graphics, getText(0, 76), 88, 15, 17);

            fontRenderer.setMode(0);
            for (int i = 0; i < 5; i++) {
                if (frameCounter > i * 5) {
                    fontRenderer.drawText(graphics, getText(0, i + 51), 20, 70 + i * 15, 6);
                }
            }

            if (frameCounter > 0) {
                fontRenderer.drawText(graphics, "" + killCount, 156, 70, 10);
                total += killCount * killBonus[characterIndex];
            }

            if (frameCounter > 5) {
                int fastCount = statCounters[1];
                fontRenderer.drawText(graphics, "" + fastCount, 156, 85, 10);
            }

            if (frameCounter > 10) {
                // Points gained in this level, each worth killBonus for the character.
                int scoreDelta = score - savedScore;
                if (scoreDelta < 0) {
                    scoreDelta += 4;
                }
                fontRenderer.drawText(graphics, "" + scoreDelta, 156, 100, 10);
                total += scoreDelta * killBonus[characterIndex];
            }

            if (frameCounter > 15) {
                int slowCount = statCounters[3];
                fontRenderer.drawText(graphics, "" + slowCount, 156, 115, 10);
            }

            if (frameCounter > 20) {
                int seconds = statCounters[2] / 1000;
                int timeBonus = 0;
                // Time bonus by seconds played: below 180 fast, below 300 medium, below 600 slow,
                // otherwise none. The time prints as minutes'seconds", so 125 s shows 2'05".
                if (seconds < 180) {
                    timeBonus = fastBonus[characterIndex];
                } else if (seconds < 300) {
                    timeBonus = mediumBonus[characterIndex];
                } else if (seconds < 600) {
                    timeBonus = slowBonus[characterIndex];
                }

                String timeText = (seconds / 60) + "'";
                int remainder = seconds % 60;
                if (remainder < 0) {
                    remainder = -remainder;
                }
                if (remainder < 10) {
                    timeText += "0";
                }
                fontRenderer.drawText(graphics, timeText + remainder + "\"", 157, 130, 10);
                total += timeBonus;
            }

            int rows = 5;
            // Every level except 2 and 5 gets an extra row worth the base score again.
            if (level != 2 && level != 5) {
                fontRenderer.drawText(graphics, getText(0, 77), 20, 145, 6);
                fontRenderer.drawText(graphics, "1", 156, 145, 10);
                total += baseScore[characterIndex];
                rows = rows + 1;
            }

            fontRenderer.drawText(graphics, getText(0, 56), 20, 70 + 15 * (rows + 1), 6);

            fontRenderer.drawText(graphics, "" + total, 156, 70 + 15 * (rows + 1), 10);

            drawTopBottomText(getText(0, 78), getText(0, 16));
        }

        if (isKeyPressed(458784)) {
            // Keeps the best total per character and level at 46 + characterIndex * 14 + level *
            // 2.
            if (total > readShort(saveData, 46 + characterIndex * 14 + (level << 1))) {
                writeShort(saveData, 46 + characterIndex * 14 + (level << 1), (short) total);
            }

            // The level advances here. Below 7 the current energy and score become the next
            // level's starting values and are saved; at 7 the progress byte becomes 0x10 | 6 and
            // the next character index is stored at [8] when there is one.
            if (++level < 7) {
                savedEnergyMax = energyMax;
                savedEnergy = energy;
                savedScore = score;
                writeByte(saveData, 8, characterIndex);
                writeByte(saveData, 10, unlockFlags);
                if (saveData[14] < level) {
                    writeByte(saveData, 14, level);
                }
                writeShort(saveData, 40, (short) energyMax);
                writeShort(saveData, 42, (short) energy);
                writeShort(saveData, 44, (short) score);
                writeShort(saveData, 32, (short) 0);
                persistSave(true);
            } else {
                writeByte(saveData, 14, 0x10 | level - 1);
                if (characterIndex < 2) {
                    writeByte(saveData, 8, characterIndex + 1);
                }
            }

            // Confirm loads the next level, or after level 6 starts the end credits (state 24);
            // back returns to the main menu.
            if (isKeyPressed(327712)) {
                if (level < 7) {
                    setState(9);
                    return;
                }
                level = 0;
                cursor = 0;
                setState(24);
                return;
            }
            if (isKeyPressed(131072)) {
                setState(2);
            }
        }
    }

    private static void drawProgressBar(int current, int max) {
        // An 88-px bar with a percentage under it: current 25 of max 50 fills 44 px and prints
        // "50%".
        graphics.setClip(44, 186, 88, 22);
        graphics.setColor(4737096);
        graphics.fillRect(44, 186, 88, 2);
        if (current > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(44, 186, current * 88 / max, 2);
        }
        fontRenderer.drawText(graphics, "" + (current * 100 / max) + "%", 88, 192, 17);
    }

    /**
     * Grants the item for each finished level: at level 5, unlockIds[4] down to unlockIds[0].
     * Level 8 then takes bits 1, 2 and 4 of itemFlags away again.
     */
    private static void restoreStartingItems(int count) {
        // Any level after the first enables mode 1; modes, flagsC and items are then rebuilt from
        // zero so restarts do not keep items picked up during play.
        Actor.modeFlags = 0;
        if (count > 0) {
            Actor.enableMode(1);
        }

        Actor.flagsC = 0;
        Actor.itemFlags = 0;

        while (count-- > 0) {
            Actor.grantItem(unlockIds[count]);
        }

        if (level == 8) {
            Actor.itemFlags = Actor.itemFlags & ~1 & ~2 & ~4;
        }
    }

    private static void loadSheetEntries() {
        try {
            // The alternative menu table is chosen once here and used for the rest of the session;
            // the button actors all draw from sheet 49, with the second one starting on animation
            // 1.
            if (!DeviceHelper.isOptionA()) {
                menuOptions = menuOptionsAlt;
            }
            for (int i = 0; i < 4; i++) {
                buttonSprites[i] = new Actor();
                buttonSprites[i].sheet = sheets[49];
                if (i == 1) {
                    buttonSprites[1].setAnim(1);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private static void popState() {
        // Restores state, menuMode and cursor directly, without the music and key side effects of
        // setState.
        state = savedStates[stackDepth];
        menuMode = savedModes[stackDepth];
        cursor = savedCursors[stackDepth];
        stackDepth--;
    }

    private static void handleMenuInput(int menu) {
        // With the yes/no dialog open, ±7 closes it and ±6 acts on the id of the highlighted
        // option; handleDialog has usually consumed the key first.
        if (dialogOpen) {
            if (isKeyPressed(131072)) {
                dialogOpen = false;
                frameCounter = 0;
            } else if (isKeyPressed(262144)) {
                dialogOpen = false;
                if (menuOptions[menu][cursor] == 8) {
                    state = 11;
                } else if (menuOptions[menu][cursor] == 12) {
                    startLevel(false);
                    Actor.forceFollow = false;
                    Actor.modeActive = false;
                    Actor.eventActive = false;
                } else if (menuOptions[menu][cursor] == 0) {
                    unloadLevel();
                    setState(2);
                    Actor.forceFollow = false;
                    Actor.modeActive = false;
                    Actor.eventActive = false;
                }
            }
        } else if (isKeyPressed(131072)) {
            // Back: the level list pops to the menu it came from, character selection returns to
            // the main menu, and the pause menu resumes play, turning the remaining time back into
            // a deadline.
            if (menu == 2) {
                popState();
                scrollOffset = 0;
                cursor = 0;
            } else if (menu == 4) {
                setState(2);
            } else if (menu == 1) {
                setState(8);
                if (timerEnabled) {
                    deadline += System.currentTimeMillis();
                }
                hudDirty = true;
            }
        } else if (isKeyPressed(327712)) {
            if (menu == 2) {
                titleImage = null;
                titleBackground = null;
                System.gc();

                // The chosen level is the group's first level plus the cursor row.
                level = cursor + levelThresholds[currentLevelGroup];

                writeShort(saveData, 15, (short) 0);
                popState();
                cursor = 0;
                setState(9);
            } else if (menu == 4) {
                titleImage = null;
                titleBackground = null;
                // The cursor row becomes the character; state 20 shows the intro text before
                // loading starts.
                characterIndex = cursor;
                writeByte(saveData, 15, characterIndex);
                writeShort(saveData, 15, (short) 0);
                setState(20);
                cursor = 1;
                menuMode = 1;
            } else {
                switch (menuOptions[menu][cursor]) {
                    case 0:
                        dialogOpen = true;
                        cursor = 1;
                        pendingAction = 0;
                        break;

                    case 1:
                        // New game: with progress already saved a confirmation (state 30) is asked
                        // first; otherwise progress is reset at once and character selection
                        // opens.
                        if (saveData[14] > 0) {
                            setState(30);
                        } else {
                            level = 0;
                            writeByte(saveData, 14, level);
                            persistSave(true);
                            savedEnergyMax = 60;
                            savedEnergy = 44;
                            savedScore = 0;
                            menuMode = 4;
                        }
                        break;

                    case 2:
                        titleImage = null;
                        titleBackground = null;
                        // Continue reads the furthest level from the low nibble and the stored
                        // starting values; a stored 0 falls back to energy 60 and 44.
                        level = saveData[14] & 0xf;
                        if ((savedEnergyMax = (byte) readShort(saveData, 40)) == 0) {
                            savedEnergyMax = 60;
                        }
                        if ((savedEnergy = (byte) readShort(saveData, 42)) == 0) {
                            savedEnergy = 44;
                        }
                        savedScore = readShort(saveData, 44);
                        characterIndex = saveData[8];
                        unlockFlags = saveData[10];
                        cursor = 0;
                        setState(9);
                        break;

                    case 3:
                        // Pushes the current menu on the stack, then shows the level list;
                        // availableUnits is the furthest level + 1, so a progress byte of 0x03
                        // offers four levels.
                        stackDepth++;
                        savedStates[stackDepth] = state;
                        savedModes[stackDepth] = menuMode;
                        savedCursors[stackDepth] = cursor;
                        cursor = 0;
                        cursor = 0;
                        if (Actor.flipFlag) {
                            availableUnits = 7;
                        } else {
                            availableUnits = (saveData[14] & 0xF) + 1;
                        }
                        menuMode = 2;
                        break;

                    case 5:
                        setState(4);
                        cursor = 0;
                        break;

                    case 6:
                        cursor = 0;
                        setState(5);
                        break;

                    case 7:
                        setState(6);
                        break;

                    case 8:
                        dialogOpen = true;
                        cursor = 1;
                        pendingAction = 8;
                        break;

                    case 11:
                        setState(8);
                        cursor = 0;
                        pendingAction = 11;
                        hudDirty = true;
                        if (timerEnabled) {
                            deadline += System.currentTimeMillis();
                        }
                        break;

                    case 12:
                        dialogOpen = true;
                        cursor = 1;
                        pendingAction = 12;
                        hudDirty = true;
                        break;

                    case 23:
                        // Sound toggle: turning off stops the player and forgets the track;
                        // turning on plays track 6 in the pause menu and track 0 elsewhere.
                        musicOn = !musicOn;
                        frameCounter = 0;
                        if (!musicOn) {
                            stopMusic();
                            currentMusic = -1;
                        } else if (musicOn) {
                            if (menu == 1) {
                                playMusic(6);
                            } else {
                                playMusic(0);
                            }
                        }
                        break;

                    case 45:
                        // Option 45 does anything only when DeviceHelper.isOptionA() holds, and
                        // option 108 only when isOptionB() holds.
                        if (DeviceHelper.isOptionA()) {
                            setUnlockFlag(16);
                            writeByte(saveData, 10, unlockFlags);
                            persistSave(true);
                            setState(7);
                            DeviceHelper.showNotice(getText(0, 25) + "...", 0);
                        }
                        break;

                    case 108:
                        if (DeviceHelper.isOptionB()) {
                            stopMusic();
                            DeviceHelper.shutdown();
                            setState(7);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private static void initHud() {
        // The HUD actor's starting animation follows energyMax: 12 for 60, 13 for 80, 14
        // otherwise; a fresh companion actor is also made on sheet 15.
        hudActor = null;
        hudActor = new Actor();
        hudActor.sheet = sheets[15];

        if (energyMax == 60) {
            hudActor.setAnim(12);
        } else if (energyMax == 80) {
            hudActor.setAnim(13);
        } else {
            hudActor.setAnim(14);
        }

        hudActor.posX = 0;
        hudActor.posY = 0;

        hudFrame = 0;
        Actor.lastSelect = -1;
        Actor.pendingHit = false;

        companion = new Actor();
        companion.sheet = sheets[15];
    }

    public static void tickStage() {
        // Adds one point. When the shown total reaches a multiple of 10, the first time shows text
        // 59 (unlock flag 8), and a 60 or 80 energy HUD starts its upgrade animation; on the first
        // other point text 58 shows once (flag 4).
        pendingScore++;
        if ((score + pendingScore) % 10 == 0 && score + pendingScore > 0) {
            if (isNotUnlocked(8)) {
                setUnlockFlag(8);
                if (loadMenu(0, 0, 59, -1)) {
                    setState(21);
                }
            }
            if (energyMax == 60) {
                hudActor.setAnim(27);
            } else if (energyMax == 80) {
                hudActor.setAnim(28);
            }
        } else if (isNotUnlocked(4)) {
            setUnlockFlag(4);
            if (loadMenu(0, 0, 58, -1)) {
                setState(21);
            }
        }
        hudDirty = true;
    }

    private static void drawMapRegion(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        // Draws mapImage shifted so buffer pixel (srcX, srcY) lands on (dstX, dstY), clipped to
        // width x height.
        setClipRect(dstX, dstY, width, height);
        graphics.drawImage(mapImage, dstX - srcX, dstY - srcY, 0);
    }

    private static void drawTileLayer(int colFrom, int rowFrom, int colTo, int rowTo) {
        // Redraws the given inclusive tile range into its wrapped cells of the buffer; the base
        // layer is drawn first, except when stageGroups[level] is 5, and the bottom layer over it.
        for (int row = rowFrom; row <= rowTo; row++) {
            int py = row % 14;
            for (int col = colFrom; col <= colTo; col++) {
                int px = col % 13;

                if (stageGroups[level] != 5) {
                    int index = col + row * baseMapWidth;
                    int drawX = px * 15;
                    int drawY = py * 15;

                    // Tile byte 255 marks an empty cell and is left undrawn.
                    if ((baseMapIndex[index] & 0xFF) != 255) {
                        int tile = baseMapIndex[index] & 0xFF;
                        int mirror = 0;
                        // Two flip bits per tile, four tiles per byte with the first tile in the
                        // top bits: index 5 reads byte 1 shifted right by (3 - 1) * 2 = 4.
                        int flags = (baseMapFlags[index >> 2] & 0xFF) >> ((3 - (index & 3)) << 1) & 3;
                        if (flags != 0) {
                            if ((flags & 1) != 0) {
                                mirror = 1;
                            }
                            if ((flags & 2) != 0) {
                                mirror |= 2;
                            }
                        }
                        tileSheet.drawTile(mapGraphics, tile, drawX, drawY, mirror);
                    }
                }

                int index = col + row * baseMapWidth;
                int drawX = px * 15;
                int drawY = py * 15;

                if (index < 0 || index >= bottomMapIndex.length) {
                    System.out.println("invalid bottom map index : " + index);
                    state = 11;
                }

                if ((bottomMapIndex[index] & 0xFF) != 255) {
                    int tile = bottomMapIndex[index] & 0xFF;
                    int mirror = 0;
                    // For the bottom layer bit 1 maps to transform 2 (Sprite.TRANS_MIRROR), bit 2
                    // to 1 (TRANS_MIRROR_ROT180, a vertical flip), and both to 3 (TRANS_ROT180).
                    int flags = (bottomMapFlags[index >> 2] & 0xFF) >> ((3 - (index & 3)) << 1) & 3;

                    if (flags != 0) {
                        if ((flags & 1) != 0) {
                            mirror = 2;
                        }
                        if ((flags & 2) != 0) {
                            mirror |= 1;
                        }
                    }
                    mapGraphics.drawRegion(bottomTileSheet.images[bottomTileSheet.currentPalette][tile], 0, 0, 15, 15, mirror, drawX, drawY, 20);
                }
            }
        }
    }

    public static int notifyNearbyActors(final Actor source) {
        // Sends notification 10 with the source position to every other category 1 actor in phase
        // 0 or 1; the result is always 0.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i] != source && actors[i].category == 1 && actors[i].phase <= 1) {
                actors[i].onNotify(10, source.posX, source.posY, source);
            }
        }
        return 0;
    }

    public static void addActor(final Actor actor) {
        // Slot -98 marks an actor with no level record. Freed indices are reused first; when the
        // array is full and none are free the actor is not stored.
        actor.slot = -98;
        if (freeSlotCount > 0) {
            actors[freeSlots[--freeSlotCount]] = actor;
            return;
        }
        if (actorCount >= maxActors) {
            return;
        }
        actors[actorCount++] = actor;
    }

    public static void removeActor(final Actor actor) {
        if (actor == null) {
            return;
        }

        // Level-defined actors get -99 in actorSlotState; the index is released and pushed on
        // freeSlots for addActor to reuse.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                if (actor.slot != -98) {
                    actorSlotState[actor.slot] = -99;
                }
                actors[i].release();
                actors[i] = null;
                freeSlots[freeSlotCount++] = i;
                return;
            }
        }
    }

    public static Actor findActorById(final int id) {
        // The player is checked first because it is not stored in actors; the rest is a linear
        // search by uid.
        if (player != null && player.uid == id) {
            return player;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].uid == id) {
                return actors[i];
            }
        }
        return null;
    }

    public static void saveActor(final Actor actor, final int slot) {
        // Writes the 14-byte record described at actorData for the given level slot.
        actorData[slot * 14] = (byte) actor.kind;
        actorData[slot * 14 + 1] = (byte) actor.stage;
        writeShort(actorData, slot * 14 + 2, (short) actor.posX);
        writeShort(actorData, slot * 14 + 4, (short) actor.posY);
        writeInt(actorData, slot * 14 + 6, actor.variant);
        writeInt(actorData, slot * 14 + 10, actor.flags);
    }

    private static void loadLevel(final boolean restore) {
        // Parses levelData into actors; with restore false every record is saved to actorData,
        // with restore true the saved values replace those from the file.
        final short[] scriptWords = new short[20];
        int pos = 0;
        Actor.reset();
        triggerCount = 0;
        triggerRects = new int[10][];

        if (!restore) {
            for (int i = 0; i < maxActors; i++) {
                actorSlotState[i] = 0;
            }
        }

        int slotIndex = 0;

        while (pos < levelData.length) {
            final byte wordCount = levelData[pos++];
            for (int w = 0; w < wordCount; w++) {
                // Words are little-endian; the cast to short keeps 16 bits whatever the sign of
                // the high byte.
                scriptWords[w] = (short) ((levelData[pos++] & 0xFF) + (levelData[pos++] << 8));
            }

            final Actor act = new Actor(scriptWords);

            if (act.category != 0) {
                // Non-player actors get consecutive slots in file order, so slot numbers match
                // between loads and actorData lines up with the same records.
                act.slot = slotIndex++;

                if (!restore) {
                    saveActor(act, slotIndex - 1);
                } else {
                    // A saved record whose kind byte is -99 is skipped.
                    if (actorData[(slotIndex - 1) * 14] == -99) {
                        continue;
                    }

                    final int base = (slotIndex - 1) * 14;
                    act.kind = actorData[base];
                    act.stage = actorData[base + 1];
                    act.posX = readShort(actorData, base + 2);
                    act.posY = readShort(actorData, base + 4);
                    act.variant = readInt(actorData, base + 6);
                    act.flags = readInt(actorData, base + 10);
                }
            }

            act.applyScript(scriptWords);

            // Category 0 is the player: only the first one is kept, and it is never placed in
            // actors.
            if (act.category == 0) {
                if (player == null) {
                    player = act;
                }
                continue;
            }
            // Category 23 records get their script words applied but are not stored as actors.
            if (act.category != 23) {
                addActor(act);
                actors[actorCount - 1].slot = slotIndex - 1;
            }
        }

        Actor.bottomLimit = viewHeight;
    }

    private static void resetStatsAll() {
        // Releases every actor, empties the actor and free lists, drops player, guide, linked zone
        // and message, and undoes any zone walls.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].release();
                actors[i] = null;
            }
        }
        actorCount = 0;
        freeSlotCount = 0;
        player = null;
        guideActor = null;
        linkedActor = null;
        message = null;
        restoreTiles();
    }

    private static boolean loadStage(final int stage) {
        try {
            // One step per loading frame: 1 text sheet, 2 map buffer, 3 map data, 4-7 tile sheets,
            // 8 actor records and scripts, 9 the needed-sheet scan, 10-60 sprite sheets, 61-64
            // extra sheets and their preparation, 65 the actors. Frames after 65 return true.
            if (stage == 1) {
                loadTextSheet(2 + level);
                return false;
            }
            if (stage == 2) {
                if (mapImage == null) {
                    mapImage = Image.createImage(195, 210);
                }
                if (mapGraphics == null) {
                    mapGraphics = mapImage.getGraphics();
                }
                mapDirty = true;
                return false;
            }
            if (stage == 3) {
                loadTileSet(level);
                return false;
            }
            // Steps 4 and 5 read the two tile-layer sheets from "/13"; steps 6 and 7 set their
            // modes and prepare them. Levels in stageGroups 5 have no base layer.
            if (stage < 8) {
                int sub = stage - 4;
                if (sub == 0) {
                    openResource("/13");
                    bottomTileSheet = loadImageSheet(tileTypes[level << 1]);
                } else if (sub == 1) {
                    if (stageGroups[level] != 5) {
                        tileSheet = loadImageSheet(tileTypes[(level << 1) + 1]);
                    }
                    mapDirty = true;
                    closeStream();
                } else if (sub == 2) {
                    byte mode = tileFlags[level << 1];
                    bottomTileSheet.setMode(mode);
                    bottomTileSheet.prepare(mode, 0, -1, -1);
                    bottomTileSheet.release();
                } else if (sub == 3 && stageGroups[level] != 5) {
                    byte mode = tileFlags[(level << 1) + 1];
                    tileSheet.setMode(mode);
                    tileSheet.prepare(mode, 0, -1, -1);
                    tileSheet.release();
                }
                System.gc();
                return false;
            }
            if (stage == 8) {
                openResource(levelPaths[level]);
                final byte[] levelBytes = readBytes(0);
                final byte[] scriptSrc = readBytes(7);

                closeStream();

                levelData = levelBytes;
                int off = 0;
                // Script data: a count byte, then per script a 2-byte id, an entry-count byte and
                // 2 bytes skipped; every entry is copied into its own array.
                final short scriptCount = scriptSrc[off++];
                scriptData = new byte[scriptCount][][];
                scriptIds = new short[scriptCount];
                scriptOffsets = new int[scriptCount][];

                // split each script into its entries; the offset of the op list is appended to every entry
                for (int s = 0; s < scriptCount; s++) {
                    scriptIds[s] = (short) ((scriptSrc[off] & 0xFF) + ((scriptSrc[off + 1] & 0xFF) << 8));
                    off += 2;
                    final byte entries = scriptSrc[off++];
                    off += 2;
                    scriptData[s] = new byte[entries][];
                    scriptOffsets[s] = new int[entries];
                    for (int e = 0; e < entries; e++) {
                        final int entryStart = off;

                        // Entry header: kind byte and one more byte, then for kinds 2 and 3 a
                        // 2-byte actor or spawn id, then the 2-byte number of tick groups.
                        final byte entryKind = scriptSrc[off++];
                        off++;

                        switch (entryKind) {
                            case 2:
                                off += 2;
                                break;
                            case 3:
                                off += 2;
                                break;
                            default:
                                break;
                        }

                        final short opCount = (short) ((scriptSrc[off] & 0xFF) + ((scriptSrc[off + 1] & 0xFF) << 8));
                        off += 2;
                        final int jumpBase = off;
                        // Each tick group is a 2-byte tick, an op-count byte and the ops, each op
                        // followed by operands whose size depends on the op.
                        for (int o = 0; o < opCount; o++) {
                            off += 2;
                            final byte argCount = scriptSrc[off++];
                            for (int a = 0; a < argCount; a++) {
                                final byte op;
                                if ((op = scriptSrc[off++]) >= 100) {
                                    off += getScriptOffset(op);
                                } else {
                                    switch (op) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 31:
                                        case 41:
                                            off += 2;
                                            off += 2;
                                            break;
                                        case 22:
                                        case 32:
                                        case 42:
                                            off++;
                                            break;
                                        case 23:
                                        case 24:
                                        case 43:
                                        case 44:
                                            off += 4;
                                            break;
                                        case 34:
                                        case 35:
                                        case 36:
                                            // Ops 34 to 36 carry an actor id plus one to three
                                            // 2-byte values (34 takes 4 bytes, 36 takes 8); ops 37
                                            // to 39 carry only the values (37 takes 2).
                                            off += (((op - 34) % 3 + 1) << 1) + 2;
                                            break;
                                        case 37:
                                        case 38:
                                        case 39:
                                            off += ((op - 34) % 3 + 1) << 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        // Two bytes are appended after each entry holding the offset of its first
                        // tick group, which resetScripts reads to rewind it.
                        final int entryLen = off - entryStart;
                        scriptData[s][e] = new byte[entryLen + 2];
                        scriptOffsets[s][e] = jumpBase - entryStart;
                        System.arraycopy(scriptSrc, entryStart, scriptData[s][e], 0, entryLen);
                        scriptData[s][e][entryLen] = (byte) scriptOffsets[s][e];
                        scriptData[s][e][entryLen + 1] = (byte) (scriptOffsets[s][e] >> 8);
                    }
                }
                scriptStates = new short[scriptCount];

                resetScripts();
                return false;
            }
            if (stage == 9) {
                // Scans every actor record and marks the sheets its type needs; types 3, 4 and 17
                // also mark an extra sheet selected by word 11.
                openResource("/2");
                for (int i = 0; i < 51; i++) {
                    spriteNeeded[i] = 0;
                }
                for (int i = 0; i < 11; i++) {
                    tileSheetNeeded[i] = 0;
                }
                for (int i = 0; i < 11; i++) {
                    tileSheetAltNeeded[i] = 0;
                }
                for (int i = 0; i < 3; i++) {
                    specialNeeded[i] = 0;
                }

                // find out which sprite sheets the level's actors need
                final short[] words = new short[20];
                int pos = 0;
                while (pos < levelData.length) {
                    final byte wc = levelData[pos++];
                    for (int w = 0; w < wc; w++) {
                        words[w] = (short) ((levelData[pos++] & 0xFF) + (levelData[pos++] << 8));
                    }
                    if (words[0] < Actor.sheetForType.length && Actor.sheetForType[words[0]] != -1) {
                        spriteNeeded[Actor.sheetForType[words[0]]] = 1;
                    }
                    if (words[0] == 3) {
                        tileSheetNeeded[words[11]] = 1;
                    }
                    if (words[0] == 4) {
                        tileSheetAltNeeded[words[11]] = 1;
                    }
                    if (words[0] == 17) {
                        specialNeeded[words[11]] = 1;
                    }
                }
                return false;
            }
            if (stage < 61) {
                // Steps 10 to 60 load sprite sheet 0 to 50, one per frame, only where marked.
                int sp = stage - 10;
                if (spriteNeeded[sp] == 1) {
                    sheets[sp] = loadImageSheet(sp);
                }
                return false;
            }
            if (stage == 61) {
                // Loads the extra sheets marked in step 9 from pack entries 22-32, 33-43 and
                // 44-46, plus sheets 6 and 12 for every level.
                for (int i = 0; i < 11; i++) {
                    if (tileSheetNeeded[i] == 1) {
                        SpriteSheet.menuSheets[i] = loadImageSheet(i + 22);
                    }
                }
                for (int i = 0; i < 11; i++) {
                    if (tileSheetAltNeeded[i] == 1) {
                        SpriteSheet.buttonSheets[i] = loadImageSheet(i + 33);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (specialNeeded[i] == 1) {
                        SpriteSheet.dialogSheets[i] = loadImageSheet(i + 44);
                    }
                }
                sheets[6] = loadImageSheet(6);
                sheets[12] = loadImageSheet(12);
                closeStream();
                return false;
            }
            if (stage == 62) {
                if (sheets[0] != null) {
                    sheets[0].prepare(0, 0, -1, -1);
                    sheets[0].release();
                }
                for (int i = 0; i < 11; i++) {
                    if (tileSheetAltNeeded[i] == 1) {
                        SpriteSheet.buttonSheets[i].prepare(0, 0, -1, -1);
                        SpriteSheet.buttonSheets[i].release();
                    }
                }
                return false;
            }
            if (stage == 63) {
                for (int i = 0; i < 11; i++) {
                    if (tileSheetNeeded[i] == 1) {
                        SpriteSheet.menuSheets[i].prepare(0, 0, -1, -1);
                        SpriteSheet.menuSheets[i].release();
                    }
                }

                for (int i = 0; i < 3; i++) {
                    if (specialNeeded[i] == 1) {
                        SpriteSheet.dialogSheets[i].prepare(0, 0, -1, -1);
                        SpriteSheet.dialogSheets[i].release();
                    }
                }
                return false;
            }
            if (stage == 64) {
                sheets[15].prepare(0, 0, -1, -1);
                sheets[15].release();
                return false;
            }
            if (stage == 65) {
                loadLevel(false);
                return false;
            }
            // Any exception returns false, so the failed step is skipped and loading goes on with
            // the next frame's step.
            if (stage <= 65) {
                return false;
            }
            return true;
        } catch (final Exception err) {
            return false;
        }
    }

    private static void unloadLevel() {
        // Frees everything a level loaded; sheets 14, 15 and 49 and text sheets 0 and 1 stay for
        // the menus.
        resetStatsAll();
        levelData = null;
        mapGraphics = null;
        mapImage = null;
        Actor.reset();
        scriptData = null;
        scriptIds = null;
        scriptStates = null;
        scriptOffsets = null;

        System.gc();
        freeTileData();
        bottomTileSheet = null;
        tileSheet = null;

        if (bonusActor != null) {
            bonusActor.sheet = null;
            bonusActor = null;
        }

        if (hudActor != null) {
            hudActor.sheet = null;
            hudActor = null;
        }

        for (int i = 0; i < 51; i++) {
            if (sheets[i] != null && i != 15 && i != 14 && i != 49) {
                sheets[i] = null;
            }
        }

        for (int i = 0; i < maxActors; i++) {
            if (sortedActors[i] != null) {
                sortedActors[i].sheet = null;
                sortedActors[i] = null;
            }
        }

        for (int i = 2; i < 11; i++) {
            stringTable[i] = null;
        }

        if (focusActor != null) {
            focusActor.sheet = null;
        }
        focusActor = null;
        companion = null;
        for (int i = 0; i < 11; i++) {
            SpriteSheet.menuSheets[i] = null;
        }
        for (int i = 0; i < 11; i++) {
            SpriteSheet.buttonSheets[i] = null;
        }
        for (int i = 0; i < 3; i++) {
            SpriteSheet.dialogSheets[i] = null;
        }
        triggerCount = 0;
        triggerRects = null;
        System.gc();
    }

    private static void startLevel(final boolean fromMenu) {
        // fromMenu true restarts using the actor records saved in actorData and an optional
        // mid-level snapshot; false restarts the level from its file and starting values.
        stopMusic();
        resetStatsAll();
        loadLevel(fromMenu);

        // A fresh restart reloads the map data, which also drops any tile changes made during
        // play.
        if (!fromMenu) {
            freeTileData();
            System.gc();
            try {
                loadTileSet(level);
            } catch (Exception ex) {
            }
        }

        if (fromMenu) {
            addStat(1);
            short savedFlag;
            // A nonzero short at saveData[15] means a snapshot: player position, facing, items,
            // counters, energy and score are restored from it.
            if ((savedFlag = readShort(saveData, 15)) != 0) {
                player.posX = readShort(saveData, 16);
                player.posY = readShort(saveData, 18);
                player.flipped = (readShort(saveData, 20) == 1);
                Actor.itemFlags = readShort(saveData, 22);
                Actor.flagsC = readShort(saveData, 24);
                statCounters[0] = readShort(saveData, 32);
                statCounters[3] = readShort(saveData, 34);
                statCounters[2] = readShort(saveData, 36) * 1000;
                energyMax = (byte) readShort(saveData, 26);
                energy = (byte) readShort(saveData, 28);
                score = readShort(saveData, 30);

                if (bonusActor != null) {
                    if (bonusActor.kind == 20) {
                        panelHeight = 125;
                        Actor.bottomLimit = 350;
                        viewHeight = 350;
                    } else {
                        panelHeight = 100;
                        Actor.bottomLimit = 280;
                        viewHeight = 280;
                    }
                }
            } else {
                resetStats();
                restoreStartingItems(level);
                energyMax = savedEnergyMax;
                energy = savedEnergy;
                score = savedScore;
                bonusActor = null;
            }
        } else {
            resetStats();
            restoreStartingItems(level);

            writeShort(saveData, 15, (short) 0);
            energyMax = savedEnergyMax;
            energy = savedEnergy;
            score = savedScore;
            bonusActor = null;
        }

        Actor.energyBars[1] = energyMax;
        resetScripts();
        resetCamera();
        initHud();
        unlockFlagsB = 0;
        // Level 6 uses style and mode 3 whatever the character, as on its first load.
        Actor.playerStyle = level == 6 ? 3 : Actor.styleTable[characterIndex];
        Actor.playerMode = level == 6 ? 3 : Actor.modeTable[characterIndex];

        setState(8);
        hudDirty = true;

        playStageMusic();

        // The level timer restarts only for a menu restart when there is no mount actor or its
        // kind is 6; otherwise it is switched off.
        if (fromMenu && (mountActor == null || mountActor.kind == 6)) {
            deadline = timerDuration + System.currentTimeMillis();
        } else {
            timerEnabled = false;
            deadline = -1L;
        }

        elapsedA = 0;
        elapsedB = 0;
        Actor.lastTarget = -1;
        // A fresh restart drops pending points; a menu restart puts back the backed-up amount.
        if (!fromMenu) {
            pendingScore = 0;
            pendingScoreBackup = 0;
            return;
        }
        pendingScore = pendingScoreBackup;
    }

    private static byte[] readSection(final int section) throws IOException {
        // The entry's bytes are followed by an entry holding the layer's width and height as two
        // little-endian unsigned shorts, which land in mapCols and mapRows.
        final byte[] bytes = readBytes(section);
        seekTo(section + 1);
        mapCols = readUnsignedShort();
        mapRows = readUnsignedShort();
        return bytes;
    }

    private static void loadTileSet(final int lvl) throws IOException {
        // The base layer comes from sheetPaths for every group except 5; the collision grid and
        // bottom layer come from levelPaths.
        if (stageGroups[lvl] != 5) {
            openResource(sheetPaths[lvl]);
            baseMapIndex = readSection(8);
            baseMapFlags = readBytes(10);
            baseMapWidth = mapCols;
            baseMapHeight = mapRows;
            loadedWidth = mapCols;
            closeStream();
        }

        openResource(levelPaths[lvl]);
        tileGrid = readSection(1);

        if (stageGroups[lvl] == 5) {
            baseMapWidth = mapCols;
            baseMapHeight = mapRows;
        }

        bottomMapIndex = readSection(4);
        bottomMapFlags = readBytes(6);
        // The map's pixel size comes from the bottom layer's dimensions, the last ones read.
        mapPixelWidth = mapCols * 15;
        mapPixelHeight = mapRows * 15;
        closeStream();
        // Cells stored as -1 become 0, and the tile undo stack is emptied for the new map.
        for (int i = 0; i < tileGrid.length; i++) {
            if (tileGrid[i] == -1) {
                tileGrid[i] = 0;
            }
        }
        savedTilesTop = -1;
    }

    private static void freeTileData() {
        bottomMapIndex = null;
        bottomMapFlags = null;
        tileGrid = null;
        baseMapIndex = null;
        baseMapFlags = null;
    }

    public static int getTile(final int tx, final int ty) {
        // Every cell outside the map, above it included, reads as 20.
        if (tx >= 0 && tx < mapCols && ty < mapRows) {
            if (ty < 0) {
                return 20;
            }
            return tileGrid[tx + ty * mapCols];
        }
        return 20;
    }

    public static void setTile(final int tx, final int ty, final int value) {
        // Writes outside the map are ignored.
        if (tx < 0 || ty < 0 || tx >= mapCols || ty >= mapRows) {
            return;
        }
        tileGrid[tx + ty * mapCols] = (byte) value;
    }

    public static int sinFixed(int angle) {
        // Negative angles are brought into range first; -30 becomes 330, which maps to entry 330 *
        // 256 / 360 = 234.
        while (angle < 0) {
            angle += 360;
        }
        return sinTable[(angle % 360 << 8) / 360];
    }

    public static int cosFixed(final int angle) {
        // cosFixed(0) reads sinFixed(90), entry 64.
        return sinFixed(90 - angle);
    }

    public static int randomRange(final int min, final int max) {
        // Result lies in [min, max): min 3 and max 7 give 3 to 6; equal bounds return max.
        if (max == min) {
            return max;
        }
        int rnd;
        if ((rnd = random.nextInt()) < 0) {
            rnd = -rnd;
        }
        return min + rnd % (max - min);
    }

    public static int approxDistance(int dx, int dy) {
        // Octagonal estimate dx + dy - small/2 - small/4 + small/8 with shifts: dx 30, dy 40 gives
        // 70 - 15 - 7 + 3 = 51 against a true 50.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        final int small = (dx > dy) ? dy : dx;
        return dx + dy - (small >> 1) - (small >> 2) + (small >> 3);
    }

    public static int directionIndex(int dx, final int dy) {
        // Returns 0 to 6 from the slope: 3 for level, 0 for mostly negative dy, 6 for mostly
        // positive, with ratio = |dy * 256 / dx|. dx 10 and dy 10 give ratio 256, between 215 and
        // 443, so 5.
        if (dx < 0) {
            dx = -dx;
        }
        if (dx == 0) {
            return (dy > 0) ? 6 : 0;
        }
        if (dy == 0) {
            return 3;
        }
        int ratio;
        if ((ratio = (dy << 8) / dx) < 0) {
            ratio = -ratio;
        }
        if (ratio <= 90) {
            return 3;
        }
        if (ratio <= 215) {
            return (dy > 0) ? 4 : 2;
        }
        if (ratio <= 443) {
            return (dy > 0) ? 5 : 1;
        }
        return (dy > 0) ? 6 : 0;
    }

    private static SpriteSheet loadImageSheet(final int index) throws IOException {
        // Reads the whole pack entry and hands it to SpriteSheet.load.
        final SpriteSheet sheet = new SpriteSheet();
        sheet.load(readBytes(index), 0, index);
        return sheet;
    }

    public static SpriteSheet getSheet(final int index) {
        return sheets[index];
    }

    private static void loadTextSheet(final int index) throws IOException {
        openResource("/12");
        textBlobs[index] = readBytes(index);
        closeStream();

        final byte[] blob = textBlobs[index];
        final int count = ((blob[3] & 0xFF) << 24) | ((blob[2] & 0xFF) << 16) | ((blob[1] & 0xFF) << 8) | (blob[0] & 0xFF);
        textOffsets[index] = new short[count + 1];

        int pos = 4;
        final int headerEnd = 4 + (count << 2);
        textOffsets[index][0] = (short) headerEnd;

        for (int k = 0; k < count; k++) {
            textOffsets[index][k + 1] = (short) (headerEnd + (((blob[pos + 3] & 0xFF) << 24) | ((blob[pos + 2] & 0xFF) << 16)
                    | ((blob[pos + 1] & 0xFF) << 8) | (blob[pos] & 0xFF)));
            pos += 4;
        }
    }

    static String getText(final int sheetIndex, final int line) {
        // Out-of-range and empty lines give ""; offsets are stored as shorts and read with &
        // 0xFFFF, so a text blob can span up to 65535 bytes.
        if (line < 0 || line >= textOffsets[sheetIndex].length) {
            return "";
        }
        final int length = (textOffsets[sheetIndex][line + 1] & 0xFFFF) - (textOffsets[sheetIndex][line] & 0xFFFF);
        if (length == 0) {
            return "";
        }
        try {
            return new String(textBlobs[sheetIndex], textOffsets[sheetIndex][line] & 0xFFFF, length, "UTF-8");
        } catch (Exception err) {
            return "";
        }
    }

    static int writeByte(final byte[] buf, int pos, final int value) {
        // The byte helpers are little-endian and the writers return the position after the written
        // value, so writeShort at 15 returns 17.
        buf[pos++] = (byte) value;
        return pos;
    }

    static int writeShort(final byte[] buf, int pos, final short value) {
        buf[pos++] = (byte) value;
        buf[pos++] = (byte) (value >>> 8);
        return pos;
    }

    private static int writeInt(final byte[] buf, int pos, final int value) {
        buf[pos++] = (byte) value;
        buf[pos++] = (byte) (value >>> 8);
        buf[pos++] = (byte) (value >>> 16);
        buf[pos++] = (byte) (value >>> 24);
        return pos;
    }

    static byte readByte(final byte[] buf, final int pos) {
        return buf[pos];
    }

    private static short readShort(final byte[] buf, int pos) {
        // Bytes 0x34, 0x12 read as 0x1234; the result is a signed short, so values above 32767
        // come back negative.
        return (short) ((buf[pos++] & 0xFF) | ((buf[pos] & 0xFF) << 8));
    }

    private static int readInt(final byte[] buf, int pos) {
        return (buf[pos++] & 0xFF) | ((buf[pos++] & 0xFF) << 8) | ((buf[pos++] & 0xFF) << 16) | ((buf[pos] & 0xFF) << 24);
    }

    // resource packs: a header with the entry count and chunk starts, entries split over "path", "path.1", ...
    private static void openResource(final String path) throws IOException {
        // Opening the path already open returns at once, even after closeStream, keeping the
        // parsed header. Otherwise the header is read: total entry count, number of files, the
        // first entry index of each file, then the offset table of file 0.
        if (resourcePath != null && path.compareTo(resourcePath) == 0) {
            return;
        }
        if (resourceStream != null) {
            closeStream();
        }
        resourcePath = path;
        resourceStream = path.getClass().getResourceAsStream(resourcePath);
        chunkCount = (short) readUnsignedShort();
        chunkStarts = new short[chunkTotal = (short) readUnsignedShort()];
        for (int i = 0; i < chunkTotal; i++) {
            chunkStarts[i] = (short) readUnsignedShort();
        }
        currentChunk = 0;
        loadChunkTable();
    }

    private static void loadChunkTable() throws IOException {
        int chunkLen;
        // File i holds the entries from chunkStarts[i] to the next start; the last file runs to
        // chunkCount. Starts {0, 40} with 60 entries give 41 offsets for file 0 and 21 for file 1.
        if (currentChunk == chunkTotal - 1) {
            chunkLen = chunkCount - chunkStarts[currentChunk];
        } else {
            chunkLen = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        }
        chunkOffsets = new int[chunkLen + 1];
        for (int i = 0; i < chunkLen + 1; i++) {
            chunkOffsets[i] = readFullInt();
        }
    }

    private static void closeStream() throws IOException {
        // Resets streamPos, since a reopened stream starts at byte 0; resourcePath is kept.
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        streamPos = 0;
        System.gc();
    }

    private static int seekTo(final int chunkIndex) throws IOException {
        int chunk;
        // Finds the file holding the entry by scanning chunkStarts from the end: with starts {0,
        // 40}, entry 45 is local entry 5 of file 1.
        for (chunk = chunkTotal - 1; chunk >= 0 && chunkStarts[chunk] > chunkIndex; --chunk) {
        }
        // Switching files opens "path" or "path.N" and loads that file's offset table, skipping
        // the header again for file 0; offsets are byte positions from the start of the file.
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeStream();
            if (currentChunk == 0) {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                readUnsignedShort();
                readUnsignedShort();
                for (int i = 0; i < chunkTotal; i++) {
                    readUnsignedShort();
                }
            } else {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + currentChunk);
            }
            loadChunkTable();
        } else if (resourceStream == null) {
            if (currentChunk == 0) {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            } else {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + currentChunk);
            }
        }
        final int entry = chunkIndex - chunkStarts[currentChunk];
        final int length = chunkOffsets[entry + 1] - chunkOffsets[entry] - 1;
        int target = chunkOffsets[entry];
        // The stream only moves forward, so a target behind streamPos means reopening the file and
        // skipping from its start.
        if (streamPos != target) {
            if (streamPos > target) {
                closeStream();
                if (currentChunk == 0) {
                    resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                } else {
                    resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + currentChunk);
                }
            } else {
                target -= streamPos;
            }
            skipBytes(target);
        }
        // Every entry starts with one byte that is read and dropped, which is why the returned
        // length is the offset difference minus one.
        readUnsignedByte();
        return length;
    }

    private static byte[] readBytes(final int index) throws IOException {
        final int len;
        if ((len = seekTo(index)) < 0) {
            return null;
        }
        final byte[] out;
        // Reads exactly the entry's length from the position seekTo left.
        readFully(out = new byte[len], 0, out.length);
        return out;
    }

    private static void skipBytes(int count) throws IOException {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        // Skips by reading into a shared 256-byte buffer, since the stream is only ever read
        // forward.
        while (count > 256) {
            readFully(skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    private static int readUnsignedByte() throws IOException {
        final int value;
        // streamPos advances only when a byte was actually read.
        if ((value = resourceStream.read()) >= 0) {
            streamPos++;
        }
        return value;
    }

    private static int readUnsignedShort() throws IOException {
        return (readUnsignedByte() & 0xFF) | ((readUnsignedByte() & 0xFF) << 8);
    }

    private static int readFullInt() throws IOException {
        return (readUnsignedByte() & 0xFF) | ((readUnsignedByte() & 0xFF) << 8) | (((readUnsignedByte() & 0xFF) << 16) | ((readUnsignedByte() & 0xFF) << 24));
    }

    private static int readFully(final byte[] buf, int offset, final int length) throws IOException {
        int remaining = length;
        // Loops until the whole length is read; streamPos advances by the full length.
        while (remaining > 0) {
            final int read = resourceStream.read(buf, offset, remaining);
            remaining -= read;
            offset += read;
        }
        streamPos += length;
        return length;
    }

    private static String getMenuText(final int menuIndex, final int itemIndex) {
        // The menu's option id doubles as the line number in text sheet 0.
        return getText(0, menuOptions[menuIndex][itemIndex]);
    }

    private static void drawBackground(int dimPhase) {
        graphics.setClip(0, 0, 176, 220);
        // Vertical grey gradient: 200 at the top rising to 255 at y 110, then back down to about
        // 201 at the bottom; y 55 gets 227 in each channel.
        for (int y = 0; y < 220; ++y) {
            if (y < 110) {
                graphics.setColor(200 + y * 55 / 110 | (200 + y * 55 / 110 << 8) | (200 + y * 55 / 110 << 16));
            } else {
                graphics.setColor(255 - 55 * (y - 110) / 110 | ((255 - 55 * (y - 110) / 110) << 8) | ((255 - 55 * (y - 110) / 110) << 16));
            }
            graphics.drawLine(0, y, 176, y);
        }

        // Phase 3 draws the title image at y 3 on the menu screens, reloading it if it was freed;
        // other phases draw only the gradient.
        if (dimPhase == 3 && state != 12 && state != 13 && state != 14) {
            if (titleImage == null) {
                loadTitleImage();
            }

            if (dimPhase > 220) {
                graphics.drawImage(titleBackground, 0, 0, 0);
                dimPhase -= 220;
            }
            graphics.drawImage(titleImage, 88, dimPhase, 17);
        }
    }

    private static void drawMenuBox(final int menuType, final int anchorY, final int extra) {
        // Type 999 draws the fixed help box with arrow buttons on both sides; unknown types draw
        // nothing.
        if (menuType != 0 && menuType != 1 && menuType != 2 && menuType != 3 && menuType != 4 && menuType != 5) {
            if (menuType == 999) {
                int boxTop = anchorY - 26;
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0x00FFFFFF);
                graphics.fillRoundRect(8, boxTop - 6, 159, 137, 10, 10);
                graphics.setColor(8421504);
                graphics.drawRoundRect(8, boxTop - 6, 159, 137, 10, 10);
                graphics.setColor(8421504);
                graphics.drawRect(14, boxTop, 147, 125);
                graphics.fillRect(14, boxTop, 147, 125);
                graphics.setColor(11534336);
                graphics.drawRect(14, boxTop, 147, 14);
                graphics.fillRect(14, boxTop, 147, 14);
                sheets[49].drawCell(graphics, 0, 88, boxTop, 0, 0, 0);
                buttonSprites[2].posX = 6;
                buttonSprites[2].posY = 123;
                buttonSprites[2].setAnim(3);
                buttonSprites[2].drawAt(0, 0);
                buttonSprites[2].draw();
                buttonSprites[3].posX = 170;
                buttonSprites[3].posY = 123;
                buttonSprites[3].setAnim(4);
                buttonSprites[3].drawAt(0, 0);
                buttonSprites[3].draw();
            }
            return;
        }

        // Box height is rows * 15 + offsetY - 7, with the yes/no menu (type 5) moved up by extra +
        // 14: the pause menu's 6 rows give 90 + 26 - 7 = 109.
        int offsetY = 26;
        if (menuType == 5) {
            offsetY = 26 + (extra + 14);
        }
        final int boxTop = anchorY - offsetY;
        int rows = menuOptions[menuType].length;
        // The main menus (0 and 3) are paginated and show at most pageSize rows; the level list
        // always reserves menuVisibleCap rows.
        if (menuType != 0 && menuType != 3) {
            paginated = false;
        } else {
            paginated = true;
            if (rows > pageSize) {
                rows = pageSize;
            }
        }
        if (menuType == 2) {
            rows = menuVisibleCap;
        }
        final int boxH = rows * 15 + offsetY - 7;

        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0x00FFFFFF);
        graphics.fillRoundRect(8, boxTop - 6, 159, boxH + 11, 10, 10);

        graphics.setColor(8421504);
        graphics.drawRoundRect(8, boxTop - 6, 159, boxH - 1 + 12, 10, 10);
        graphics.setColor(8421504);
        graphics.drawRect(13, boxTop - 1, 149, boxH - 1 + 1);
        graphics.fillRect(13, boxTop - 1, 149, boxH - 1 + 1);
        graphics.setColor(11534336);
        graphics.drawRect(14, boxTop, 147, 14);
        graphics.fillRect(14, boxTop, 147, 14);
        sheets[49].drawCell(graphics, 0, 88, boxTop, 0, 0, 0);
    }

    private static void drawMenuPanel(final int menuType, final int centerX, final int anchorY) {
        drawMenuBox(menuType, anchorY, 0);
        drawMenuItems(menuType, 88, anchorY);
    }

    private static void moveMenuCursor(final int itemCount) {
        // Up and down move cursor with wrap-around; character selection offers 2 entries, or 3
        // once characterIndex is 2.
        if (itemCount <= 0) {
            return;
        }
        if (isKeyPressed(16388)) {
            if (menuMode == 4) {
                if (--cursor < 0) {
                    cursor = ((characterIndex == 2) ? 2 : 1);
                }
                return;
            }
            // Wrapping up from 0 lands on the last item and scrolls to the last page: 8 items with
            // pageSize 5 give cursor 7 and scrollOffset 3.
            if (--cursor < 0) {
                cursor = itemCount - 1;
                scrollOffset = itemCount - pageSize;
            } else {
                cursor %= itemCount;
            }
            if (cursor < scrollOffset) {
                scrollOffset--;
            }
            // skip entries that are unavailable on this device
            if ((menuMode == 0 || menuMode == 3)
                    && ((!DeviceHelper.isOptionA() && menuOptions[menuMode][cursor] == 45)
                            || (!DeviceHelper.isOptionB() && menuOptions[menuMode][cursor] == 108))) {
                cursor += itemCount - 1;
                cursor %= itemCount;
            }
        } else if (isKeyPressed(33024)) {
            if (menuMode == 4) {
                if (++cursor > ((characterIndex == 2) ? 2 : 1)) {
                    cursor = 0;
                }
                return;
            }
            // Down past the visible page scrolls by one while the page still fits: cursor 4 to 5
            // with 8 items raises scrollOffset to 1; wrapping to 0 resets it.
            if ((cursor = (cursor + 1) % itemCount) >= pageSize && ++scrollOffset + pageSize > itemCount) {
                scrollOffset--;
            }
            if (cursor == 0) {
                scrollOffset = 0;
            }
            if ((menuMode == 0 || menuMode == 3)
                    && ((!DeviceHelper.isOptionA() && menuOptions[menuMode][cursor] == 45)
                            || (!DeviceHelper.isOptionB() && menuOptions[menuMode][cursor] == 108))) {
                cursor = (cursor + 1) % itemCount;
            }
        }
    }

    private static void resetScripts() {
        // Rewinds every script: all become idle (-1) and each entry's read position is reset from
        // the bytes appended to it when it was parsed.
        scriptBlocking = false;
        for (int s = 0; s < scriptStates.length; s++) {
            scriptStates[s] = -1;
        }
        for (int s = 0; s < scriptIds.length; s++) {
            byte[][] entries = scriptData[s];
            for (int e = 0; e < entries.length; e++) {
                byte[] entry = entries[e];
                scriptOffsets[s][e] = (entry[entry.length - 2] & 0xFF) + (entry[entry.length - 1] << 8 & 0xFF);
            }
        }
    }

    public static void triggerScript(final int scriptId) {
        // scriptId is used directly as the array index (findScriptIndex maps a file id to it); the
        // camera is handed to the script, the letterbox bars move to 27 px and keys are cleared.
        pendingSelection = scriptId;
        cameraSnap = true;
        scriptStates[scriptId] = 0;
        hudTarget = 27;
        clearKeys();
    }

    public static int findScriptIndex(final int id) {
        // Linear search; -1 when no script has the id.
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isScriptRunning() {
        // A script counts as running when any tick counter is 0 or more, but never while a
        // script-opened dialog is showing.
        if (scriptBlocking) {
            return false;
        }
        if (scriptStates != null) {
            for (int i = 0; i < scriptStates.length; i++) {
                if (scriptStates[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // advances every running cutscene script by one tick
    private static void runScripts() {
        // Running a script switches the level timer off.
        if (timerEnabled) {
            timerEnabled = false;
            deadline = -1L;
        }
        if (scriptBlocking) {
            return;
        }

        Actor target = null;

        // Back requests a skip; updateGame then runs every remaining tick at once.
        if (isKeyPressed(131072)) {
            skipScript = true;
        }

        for (int s = 0; s < scriptIds.length; s++) {
            if (scriptStates[s] >= 0) {
                int advance = 1;
                final byte[][] entries = scriptData[s];
                // tick is the script's tick before this call; triggerScript starts it at 0, so
                // ticks count 0, 1, 2 per frame.
                final short tick = scriptStates[s]++;
                for (int e = 0; e < entries.length; e++) {
                    Actor entryActor = null;
                    final byte[] entry = entries[e];
                    // An entry is finished once its read position has reached the two appended
                    // trailer bytes.
                    if (scriptOffsets[s][e] >= entry.length - 2) {
                        continue;
                    }
                    byte entryKind;
                    switch (entryKind = entry[0]) {
                        // Kind 2 drives an existing actor by id. Kind 3 spawns an actor through
                        // player.spawn the first time, tags it with uid (spawnId << 16) + (script
                        // << 8) + entry so later ticks find it in the pool (spawnId 5, script 1,
                        // entry 2 gives 0x50102), and pools it. Other kinds move the camera.
                        case 2: {
                            entryActor = findActorById((entry[2] & 0xFF) + ((entry[3] & 0xFF) << 8));
                            break;
                        }
                        case 3: {
                            final short spawnId = (short) ((entry[2] & 0xFF) + ((entry[3] & 0xFF) << 8));
                            final int uidVal = (spawnId << 16) + (s << 8) + e;
                            Actor found = null;
                            for (int k = 0; k < pooledCount; k++) {
                                if (pooledActors[k] != null && pooledActors[k].uid == uidVal) {
                                    found = pooledActors[k];
                                    break;
                                }
                            }
                            entryActor = found;

                            if (found == null) {
                                player.spawn(0, spawnId, 0, 200);
                                entryActor = Actor.spawned;
                                Actor.spawned = null;
                                entryActor.uid = uidVal;
                                entryActor.flipped = false;
                                if (pooledCount < maxPooled) {
                                    pooledActors[pooledCount++] = entryActor;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    int pc = scriptOffsets[s][e];
                    int dstX = 0;
                    int dstY = 0;
                    short fromTick = -1;
                    // Group header: the 2-byte tick at which the group completes, then its op
                    // count.
                    final short toTick = (short) ((entry[pc] & 0xFF) + ((entry[pc + 1] & 0xFF) << 8));
                    pc += 2;
                    final byte opCount = entry[pc++];
                    for (int k = 0; k < opCount; k++) {
                        final byte op;
                        if ((op = entry[pc++]) >= 100) {
                            final int opStart = pc;
                            final int opSize = getScriptOffset(op);

                            // Ops from 100 up act only on the exact tick: 100 moves an actor to
                            // (x, y) and 104 starts a shake; getScriptOffset gives their operand
                            // size.
                            if (tick == toTick) {
                                switch (op) {
                                    case 100: {
                                        final short targetId = (short) ((entry[pc] & 0xFF) + ((entry[pc + 1] & 0xFF) << 8));
                                        final short argX = (short) ((entry[pc + 2] & 0xFF) + ((entry[pc + 3] & 0xFF) << 8));
                                        final short argY = (short) ((entry[pc + 4] & 0xFF) + ((entry[pc + 5] & 0xFF) << 8));
                                        findActorById(targetId).moveTo(argX, argY);
                                        break;
                                    }
                                    case 104: {
                                        setShake((short) ((entry[pc] & 0xFF) + ((entry[pc + 1] & 0xFF) << 8)));
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                            pc = opStart + opSize;
                        } else {
                            switch (op) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41: {
                                    final short argX = (short) ((entry[pc] & 0xFF) + ((entry[pc + 1] & 0xFF) << 8));
                                    pc += 2;
                                    final short argY = (short) ((entry[pc] & 0xFF) + ((entry[pc + 1] & 0xFF) << 8));
                                    pc += 2;
                                    // Move ops set the destination while the group's tick has not
                                    // passed; op 12 centres the point in the view (minus 88 and
                                    // 96), and ops 11 and 12 clamp it to the map. A spawned actor
                                    // whose group ends at tick 0 is placed there directly.
                                    if (tick <= toTick) {
                                        dstX = argX;
                                        dstY = argY;
                                        if (op == 12) {
                                            dstX -= 88;
                                            dstY -= 96;
                                        }
                                        if (op == 11 || op == 12) {
                                            if (dstX < 0) {
                                                dstX = 0;
                                            } else if (dstX > mapPixelWidth - 176) {
                                                dstX = mapPixelWidth - 176;
                                            }

                                            if (dstY < 0) {
                                                dstY = 0;
                                            } else if (dstY > mapPixelHeight - 193) {
                                                dstY = mapPixelHeight - 193;
                                            }
                                        }
                                        fromTick = toTick;
                                    }
                                    if (entryKind == 3 && tick == 0 && toTick == 0) {
                                        entryActor.posX = argX;
                                        entryActor.posY = argY;
                                    }
                                    continue;
                                }

                                case 22:
                                case 32:
                                case 42:
                                    // One-byte operand read as 0 to 255, applied as an animation
                                    // once the group's tick is reached.
                                    if (toTick <= tick) {
                                        int value;
                                        if ((value = entry[pc]) < 0) {
                                            value += 256;
                                        }
                                        entryActor.setAnim(value);
                                    }
                                    pc++;
                                    continue;

                                case 23:
                                case 43:
                                    if (toTick <= tick) {
                                        // ORs a value built from the four following bytes into the
                                        // actor's flags and then takes flipped from bit 0; the
                                        // four bytes are stepped over whether or not the tick has
                                        // come.
                                        final int flagsVal = (entry[pc] & 0xFF) + ((entry[pc + 1] & 0xFF) << 8) + (entry[pc + 2] & 0xFF) << 16
                                                + ((entry[pc + 3] & 0xFF) << 24);
                                        entryActor.flags |= flagsVal >> 16;
                                        entryActor.flipped = (entryActor.flags & 1) != 0;
                                    }
                                    pc += 4;
                                    continue;

                                case 24:
                                case 44:
                                    if (toTick <= tick) {
                                        final int flagsVal = (entry[pc] & 0xFF) + ((entry[pc + 1] & 0xFF) << 8) + (entry[pc + 2] & 0xFF) << 16
                                                + ((entry[pc + 3] & 0xFF) << 24);
                                        entryActor.flags &= ~(flagsVal >> 16);
                                    }
                                    pc += 4;
                                    continue;

                                case 34:
                                case 35:
                                case 36: {
                                    // Ops 34 to 36 name an actor and then only consume their
                                    // values: with target set, the code below skips execution and
                                    // clears target.
                                    final int actorId = (entry[pc] & 0xFF) + ((entry[pc + 1] & 0xFF) << 8);
                                    pc += 2;
                                    target = findActorById(actorId);
                                    break;
                                }

                                case 37:
                                case 38:
                                case 39:
                                    break;

                                default:
                                    continue;
                            }

                            // commands with one to three arguments
                            final int argCount = (op - 34) % 3 + 1;
                            int arg3 = -1;
                            int arg2 = -1;
                            int arg1 = -1;
                            if (argCount >= 1) {
                                arg1 = (entry[pc] & 0xFF) + ((entry[pc + 1] & 0xFF) << 8);
                                pc += 2;
                            }
                            if (argCount >= 2) {
                                arg2 = (entry[pc] & 0xFF) + ((entry[pc + 1] & 0xFF) << 8);
                                pc += 2;
                            }
                            if (argCount >= 3) {
                                arg3 = (entry[pc] & 0xFF) + ((entry[pc + 1] & 0xFF) << 8);
                                pc += 2;
                            }
                            // Ops 37 to 39 act on their tick: 38 sets the letterbox target (0
                            // gives 110, 1 gives 27, 2 gives 0) or with 3 opens the results
                            // screen; 39 with a first value of 0 opens dialog lines arg2 to arg3
                            // from text sheet 2 + level and blocks the script until it closes.
                            if (target != null) {
                                target = null;
                            } else if (toTick == tick) {
                                if (argCount != 1) {
                                    if (argCount == 2) {
                                        switch (arg1) {
                                            case 0:
                                                hudTarget = 110;
                                                break;
                                            case 1:
                                                hudTarget = 27;
                                                break;
                                            case 2:
                                                hudTarget = 0;
                                                break;
                                            case 3:
                                                setState(15);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (argCount == 3) {
                                        if (arg1 == 0 && !skipScript && loadMenu(2, 2 + level, arg2, arg3)) {
                                            setState(21);
                                            scriptBlocking = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Once the tick reaches or passes the group's tick the read position moves
                    // past it, so the next group's ops apply from the next frame.
                    if (toTick == tick) {
                        scriptOffsets[s][e] = pc;
                    } else if (toTick < tick) {
                        scriptOffsets[s][e] = pc;
                    }
                    // An entry with groups left keeps the script running; a finished kind 3 entry
                    // passes its actor to removeActor.
                    if (scriptOffsets[s][e] < entry.length - 2) {
                        advance = 0;
                    } else if (entryKind == 3) {
                        removeActor(entryActor);
                    }
                    // move the camera or the actor towards the destination over the remaining ticks
                    if (fromTick >= 0) {
                        if (entryKind == 1) {
                            // The remaining distance is split over the ticks left: toTick 10, tick
                            // 6, camera 0 and target 100 give +20 per tick, reaching 100 exactly
                            // at tick 10.
                            cameraX += (dstX - cameraX) / (fromTick - tick + 1);
                            cameraY += (dstY - cameraY) / (fromTick - tick + 1);
                        } else {
                            entryActor.posX += (dstX - entryActor.posX) / (fromTick - tick + 1);
                            entryActor.posY += (dstY - entryActor.posY) / (fromTick - tick + 1);
                            entryActor.isVisible();
                        }
                    }
                }
                // When every entry has finished, the script is marked -2, the camera and letterbox
                // are released, the pool is emptied, and a player of kind 16 gets velocityX of
                // ±1706 by facing.
                if (advance != 0) {
                    cameraSnap = false;
                    scriptStates[s] = -2;
                    hudTarget = 0;
                    for (int k = 0; k < pooledCount; k++) {
                        pooledActors[k] = null;
                    }
                    pooledCount = 0;
                    if (player.kind == 16) {
                        player.velocityX = player.flipped ? -1706 : 1706;
                    }
                }
            }
        }
    }

    private static int getScriptOffset(final int op) {
        // Ops 100 to 104 have 6, 2, 2, 0 and 2 operand bytes; op 100's six bytes are an actor id,
        // x and y.
        return damageTable[op - 100];
    }

    public static void persistSave(final boolean write) {
        // Keeps saveData in record 1. Reading from an empty store leaves saveData untouched;
        // writing to one adds the first record, which gets id 1. Errors are ignored, so a failing
        // store leaves the array as it was.
        try {
            final RecordStore store;
            if ((store = RecordStore.openRecordStore("/assassin.sav", true)).getNumRecords() <= 0) {
                if (!write) {
                    store.closeRecordStore();
                    return;
                }
                store.addRecord(saveData, 0, saveData.length);
            } else if (write) {
                store.setRecord(1, saveData, 0, saveData.length);
            } else {
                store.getRecord(1, saveData, 0);
            }
            store.closeRecordStore();
        } catch (final Exception err) {
        }
    }

    public static boolean isNotUnlocked(final int flag) {
        // Flags are 8-bit masks; callers test single bits such as 4, 8 and 16.
        return (flag & unlockFlags) == 0x0;
    }

    public static void setUnlockFlag(final int flag) {
        unlockFlags |= (flag & 0xFF);
    }

    public static boolean isNotUnlockedB(final int flag) {
        return (flag & unlockFlagsB) == 0x0;
    }

    public static void setUnlockFlagB(final int flag) {
        unlockFlagsB |= (flag & 0xFF);
    }

    private static int keyToCode(final int keyCode) {
        // Math.abs folds negative key codes onto the same values: 1 to 7 become the high bits
        // 16384 to 262144, '#' and '*' get 1024 and 2048, and digits '0' to '9' get bits 1 to 512;
        // anything else is ignored.
        switch (Math.abs(keyCode)) {
            case 1:
                return 16384;
            case 2:
                return 32768;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 65536;
            case 6:
                return 262144;
            case 7:
                return 131072;
            case 35: // '#'
                return 1024;
            case 42: // '*'
                return 2048;
            case 48: // '0'
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57: // '9'
                return 512;
            default:
                return 0;
        }
    }

    protected final void keyPressed(final int keyCode) {
        // A press is added to the pending buffer and the held masks. During gameplay with a script
        // running, anything other than ±7 alone clears every key, leaving only the skip key
        // usable.
        keysPressedBuf |= keyToCode(keyCode);

        if (isScriptRunning() && keysPressedBuf != 131072 && state == 8) {
            clearKeys();
            return;
        }
        keysHeldPrev |= keysPressedBuf;
        keysHeld |= keysPressedBuf;
    }

    protected final void keyReleased(final int keyCode) {
        // Any release clears all held and pending presses, whichever key was released, and records
        // the released key for wasKeyReleased.
        keysHeld = 0;
        keysHeldPrev = 0;
        keysPressedBuf = 0;
        keysReleasedBuf |= keyToCode(keyCode);
    }

    public static boolean isKeyHeld(final int flag) {
        // keysHeldPrev is set at once by keyPressed and refreshed from keysHeld at the end of each
        // paint.
        if ((keysHeldPrev & flag) != 0x0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(final int flag) {
        // keysDown holds the presses latched at the end of the previous paint, so each press is
        // seen for one frame.
        if ((keysDown & flag) != 0x0) {
            return true;
        }
        return false;
    }

    public static boolean wasKeyReleased(final int flag) {
        if ((keysReleasedPrev & flag) != 0x0) {
            return true;
        }
        return false;
    }

    public static boolean isDoubleTap(final int flag) {
        // True when the same key set was last pressed at most four frames earlier: after a press
        // in frame 10, a repeat seen in frame 14 still has sameKeyCount 4.
        if ((keysDown & flag) != 0x0 && keysDown == lastKeys && sameKeyCount < 5) {
            return true;
        }
        return false;
    }

    private static boolean anyKeyPressed() {
        if (keysDown != 0x0) {
            return true;
        }
        return false;
    }

    public static void clearKeys() {
        // Clearing every mask also hides a press already latched for this frame from later
        // isKeyPressed calls.
        keysHeld = 0;
        keysHeldPrev = 0;
        keysDown = 0;
        keysReleasedPrev = 0;
        keysPressedBuf = 0;
        keysReleasedBuf = 0;
    }

    // scrolling text: one line per 14 pixels is rendered into a wrapping off-screen image
    private static void drawCredits() {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setClip(0, 0, 176, 206);
        graphics.setClip(0, 22, 176, creditsClipHeight);

        if (creditsText == null) {
            creditsText = getText(0, 32);

            if (state == 6) {
                creditsText = getText(0, 27);

                int indexOf = creditsText.indexOf("$VVV");
                creditsText = creditsText.substring(0, indexOf) + GloftASC2.instance.getAppProperty("MIDlet-Version")
                        + creditsText.substring(indexOf + 4);
            } else if (state == 24) {
                creditsText = getText(0, 70);
            }
        }

        // Lines are drawn into the wrapping buffer at row k * 14 % lineStep, where lineStep is
        // (168 / 14 + 1) * 14 = 182, and the buffer is blitted at (scrollY - 22) % 182 + 22 with a
        // second copy 182 px lower when needed.
        final int lineStep = (creditsClipHeight / 14 + 1) * 14;
        int finished;
        if (creditsNeedsRebuild) {
            buildCreditLines(creditsText);
            creditsNeedsRebuild = false;
        }
        int lineIdx;
        // lineIdx = (190 - scrollY) / 14, so a new line reaches the buffer every 14 frames; after
        // the last line plus 13 blank rows have passed, scrolling starts over from the bottom.
        if ((lineIdx = (creditsImageHeight - creditsScrollY) / 14) >= creditsLineCount + creditsImageHeight / 14) {
            finished = 1;
        } else {
            int rowY = lineIdx * 14 % lineStep;
            creditsGraphics.setColor(0);
            creditsGraphics.fillRect(0, rowY, 176, 14);
            if (creditsLineStarts[lineIdx] >= 0 && creditsLineStarts[lineIdx] < creditsText.length() && creditsText.charAt(creditsLineStarts[lineIdx]) == '\\') {
                SpriteSheet.setTextPosition(creditsLineStarts[lineIdx] + ((lineIdx > 0) ? 2 : 0), creditsLineStarts[lineIdx + 1]);
            } else {
                SpriteSheet.setTextPosition(creditsLineStarts[lineIdx] + ((lineIdx > 0) ? 1 : 0), creditsLineStarts[lineIdx + 1]);
            }
            fontRenderer.drawText(creditsGraphics, creditsText, 88, rowY + 2, 17);
            int scrollPhase = (creditsScrollY - 22) % lineStep;
            graphics.drawImage(creditsImage, 0, scrollPhase + 22, 20);
            if (scrollPhase + lineStep < creditsClipHeight) {
                graphics.drawImage(creditsImage, 0, scrollPhase + 22 + lineStep, 20);
            }
            finished = 0;
        }

        creditsScrollY--;

        if (finished != 0) {
            creditsScrollY = creditsImageHeight;
        }

        SpriteSheet.textX = -1;
        SpriteSheet.textY = -1;
        fontRenderer.setMode(0);
        drawTopBottomText((state == 24) ? "" : getText(0, 17), (state == 6) ? "" : getText(0, 16));

        // ±6 ends the intro text (20) by starting the level load; on the end credits (24)
        // character 1 first sees text 109, then option A leads to state 27 and otherwise the main
        // menu.
        if (isKeyPressed(262144) && state == 20) {
            setState(9);
            freeCreditsImage();
            creditsText = null;
            creditsLine = -1;
            return;
        }
        if (isKeyPressed(262144) && state == 24) {
            if (!creditsText.equals(getText(0, 109)) && characterIndex == 1) {
                creditsText = getText(0, 109);
                creditsScrollY = creditsImageHeight;
                creditsNeedsRebuild = true;
                return;
            }
            if (DeviceHelper.isOptionA()) {
                setState(27);
            } else {
                setState(2);
            }
            freeCreditsImage();
            creditsText = null;
            creditsLine = -1;
            return;
        }
        // Back leaves to the main menu from every credits screen except 24, unless ±5 or '5' is
        // also held.
        if (!isKeyHeld(65568) && isKeyPressed(131072) && state != 24) {
            setState(2);
            freeCreditsImage();
            scrollOffset = 0;
            creditsText = null;
            creditsLine = -1;
        }
    }

    private static void freeCreditsImage() {
        // The buffer is dropped as soon as a credits screen is left because setState builds a new
        // one for each visit.
        creditsImage = null;
        creditsGraphics = null;
        System.gc();
    }

    // splits the text at "\n" markers and wraps lines longer than 20 characters at spaces
    private static void buildCreditLines(final String text) {
        // creditsLineStarts[k] is the index of the character that starts line k, with [0] = -1 and
        // a closing entry at the text length; the first backslash-digit marker sets creditsLine,
        // which defaults to 0.
        int lineCount = 0;
        int charCount = 0;
        int length = text.length();
        final int[] breaks = new int[200];
        int i;
        for (i = 0; i < creditsLineStarts.length; i++) {
            creditsLineStarts[i] = 0;
        }
        creditsLineStarts[0] = -1;
        creditsLineCount = 0;
        for (i = 0; i < length; i++) {
            if (creditsLine == -1 && text.charAt(i) == '\\' && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9') {
                creditsLine = text.charAt(i + 1) - '0';
            }
            if (text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N') && charCount <= 20) {
                breaks[lineCount++] = i;
                creditsLineStarts[lineCount] = i;
                charCount = 0;
                ++i;
            } else {
                // A line over 20 characters is cut at the last space after the previous break, or,
                // when there is none, charCount characters after that break.
                if (((text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N')) || text.charAt(i) == ' ' || i == length - 1)
                        && charCount > 20) {
                    while (text.charAt(--i) != ' ' && i > ((lineCount > 0) ? breaks[lineCount - 1] : 0)) {
                    }
                    if (i == ((lineCount > 0) ? breaks[lineCount - 1] : 0)) {
                        i = ((lineCount > 0) ? breaks[lineCount - 1] : 0) + charCount;
                    }
                    breaks[lineCount++] = i;
                    creditsLineStarts[lineCount] = i;
                    charCount = 0;
                    if (text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N')) {
                        ++i;
                    }
                } else {
                    ++charCount;
                }
            }
        }
        if (creditsLine == -1) {
            creditsLine = 0;
        }
        breaks[lineCount++] = length;
        creditsLineStarts[lineCount] = text.length();
        creditsLineCount = lineCount;
    }

    private static void loadSounds() {
        // Tracks flagged in musicCached are kept as ByteArrayInputStreams; a read error leaves the
        // remaining tracks uncached.
        try {
            openResource("/15");
            for (int i = 0; i < 22; i++) {
                if (musicCached[i]) {
                    cachedMusic[i] = new ByteArrayInputStream(readBytes(i));
                }
            }
            closeStream();
        } catch (final Exception ex) {
        }
    }

    public static void playMusic(final int track) {
        // Nothing happens for track -1, with music off, or while a player is started, so callers
        // stop the old track first.
        if (track == -1 || !musicOn) {
            return;
        }
        if (music != null && music.getState() == Player.STARTED) {
            return;
        }
        if (music != null) {
            stopMusic();
            currentMusic = -1;
            System.gc();
        }
        currentMusic = track;
        try {
            InputStream stream;
            // Cached tracks rewind their stream with reset(); closing a ByteArrayInputStream has
            // no effect, so it stays usable for the next call.
            if (!musicCached[track]) {
                openResource("/15");
                stream = new ByteArrayInputStream(readBytes(track));
                closeStream();
            } else {
                (stream = cachedMusic[track]).reset();
            }

            // Tracks below 12 play as MIDI, the rest as WAV; a loop count of 1 plays the track
            // once, and starting clears resumeMusic.
            if (track < 12) {
                music = Manager.createPlayer(stream, "audio/midi");
            } else {
                music = Manager.createPlayer(stream, "audio/x-wav");
            }

            music.realize();
            stream.close();
        } catch (final Exception ex) {
        }
        try {
            music.setLoopCount(1);
            music.start();
            resumeMusic = -1;
        } catch (final Exception ex) {
        }
    }

    /**
     * Errors are ignored so a failing player does not stop the game.
     */
    public static void stopMusic() {
        // Stops a started player, deallocates a prefetched one, then closes it and drops the
        // reference.
        try {
            if (music != null) {
                if (music.getState() == Player.STARTED) {
                    music.stop();
                }
                if (music.getState() == Player.PREFETCHED) {
                    music.deallocate();
                }
                music.close();
                music = null;
            }
        } catch (final Exception ex) {
        }
    }

    public static boolean loadMenu(final int menuKindValue, final int sheetIndex, final int startIdx, final int endIdx) {
        if (startIdx == -1) {
            return false;
        }
        menuKind = menuKindValue;
        if (menuKindValue == 0 || menuKindValue == 4 || menuKindValue == 5 || menuKindValue == 7) {
            menuItems[0] = getText(sheetIndex, startIdx);
        } else {
            int endIndex = endIdx;
            if (endIndex < startIdx) {
                endIndex = startIdx;
            }
            menuLast = endIndex - startIdx + 1;
            for (int i = 0; i < menuLast; i++) {
                // a leading digit selects the panel layout
                final String item;
                // Lines starting with a digit take it as their layout type with the digit removed;
                // other lines get type 4 and stay whole.
                if ((item = getText(sheetIndex, startIdx + i)).charAt(0) < '0' || item.charAt(0) > '9') {
                    menuItemTypes[i] = 4;
                    menuItems[i] = item.substring(0, item.length());
                } else {
                    menuItemTypes[i] = item.charAt(0) - '0';
                    menuItems[i] = item.substring(1, item.length());
                }
            }
            menuIndex = 0;
        }
        return true;
    }

    private static void drawMenuItems(final int menuType, int startX, int startY) {
        startX -= 15;
        // The level list hides rows more than five above the cursor and moves the list up 15 px
        // for each: cursor 7 hides rows 0 and 1 and shifts 30 px, so at most six rows show.
        if (menuType == 2) {
            fontRenderer.setMode(1);
            fontRenderer.drawText(graphics, getText(0, 3), 88, startY - 20, 17);
            fontRenderer.setMode(0);

            int count;
            if (availableUnits - 1 < levelThresholds[currentLevelGroup + 1]) {
                count = availableUnits;
            } else {
                count = levelThresholds[currentLevelGroup + 1];
            }
            int visible = 0;
            for (int i = 0; i < count - levelThresholds[currentLevelGroup]; i++) {
                if (cursor - i > menuVisibleCap - 1) {
                    startY -= 15;
                } else {
                    visible++;
                    if (visible <= menuVisibleCap) {
                        final int rowY = startY + i * 15;
                        if (cursor == i) {
                            graphics.setColor(16777215);
                            graphics.fillRect(14, rowY - 7, 148, 14);
                            sheets[49].drawCell(graphics, i + 19, 48, rowY - 7, 0, 0, 0);
                        } else {
                            graphics.setColor(11053224);
                            graphics.fillRect(14, rowY - 7, 148, 14);
                            sheets[49].drawCell(graphics, i + 9, 48, rowY - 7, 0, 0, 0);
                        }

                        final String rowText = getMenuText(2, 0) + " " + (i + levelThresholds[currentLevelGroup] + 1);
                        fontRenderer.setMode((cursor == i) ? 2 : 0);
                        fontRenderer.drawText(graphics, rowText, 78, rowY, 6);

                        if (count > menuVisibleCap) {
                            sheets[15].drawFrame(graphics, 42, frameCounter % sheets[15].frameCount(42), 138, 100, 0, 0, 0);
                        }
                        if (count > menuVisibleCap) {
                            sheets[15].drawFrame(graphics, 43, frameCounter % sheets[15].frameCount(43), 138, 100 + 15 * (menuVisibleCap - 1), 0, 0, 0);
                        }
                    }
                }
            }
        } else {
            int titleIdx = -1;
            switch (menuType) {
                case 0:
                    titleIdx = 0;
                    break;
                case 1:
                    titleIdx = 78;
                    break;
                case 3:
                    titleIdx = 0;
                    break;
                default:
                    break;
            }

            if (titleIdx != -1) {
                fontRenderer.setMode(1);
                fontRenderer.drawText(graphics, getText(0, titleIdx), 88, startY - 20, 17);
                fontRenderer.setMode(0);
            }
            int count = 0;

            int displayLimit;
            // Paginated menus draw rows scrollOffset to scrollOffset + 4; the others draw every
            // row and reset scrollOffset.
            if (paginated) {
                displayLimit = scrollOffset + pageSize;
            } else {
                displayLimit = menuOptions[menuType].length;
                scrollOffset = 0;
            }

            for (int idx = scrollOffset; idx < menuOptions[menuType].length && idx < displayLimit; idx++) {
                // On the main menus, options 45 and 108 are left out when the device check for
                // them fails.
                if (menuType != 0 && menuType != 3 || (DeviceHelper.isOptionA() || menuOptions[menuType][idx] != 45)
                        && (DeviceHelper.isOptionB() || menuOptions[menuType][idx] != 108)) {
                    int textX = startX;
                    if (menuType == 0 || menuType == 1 || menuType == 3) {
                        textX = startX - 10;
                    }
                    if (menuType == 0 || menuType == 3) {
                        textX -= 10;
                    }
                    int iconX = 88;
                    int iconOff = 45;
                    if (menuType == 0 || menuType == 1 || menuType == 3) {
                        iconX = 28;
                        textX = 38;
                        iconOff = 0;
                    }

                    final int rowY = startY + count * 15;
                    // The highlighted row gets a white band and icon idx + 19 from sheet 49, other
                    // rows a grey band and icon idx + 9.
                    if (cursor == idx) {
                        graphics.setColor(16777215);
                        graphics.fillRect(14, rowY - 7, 148, 14);
                        sheets[49].drawCell(graphics, idx + 19, iconX - iconOff, rowY - 7, 0, 0, 0);
                    } else {
                        graphics.setColor(11053224);
                        graphics.fillRect(14, rowY - 7, 148, 14);
                        sheets[49].drawCell(graphics, idx + 9, iconX - iconOff, rowY - 7, 0, 0, 0);
                    }

                    String text = getMenuText(menuType, idx);
                    fontRenderer.setMode((cursor == idx) ? 2 : 0);

                    if ((menuType == 0 || menuType == 3) && ((DeviceHelper.isOptionA() && menuOptions[menuType][idx] == 45)
                            || (DeviceHelper.isOptionB() && menuOptions[menuType][idx] == 108))) {
                        fontRenderer.setMode((cursor == idx) ? 2 : 1);
                    }

                    // The sound option adds ": " and text 21 or 22 depending on musicOn.
                    if (menuOptions[menuType][idx] == 23) {
                        if (menuType == 1) {
                            fontRenderer.drawText(graphics, text + ": " + (musicOn ? getText(0, 21) : getText(0, 22)), textX, rowY, 6);
                        } else {
                            fontRenderer.drawText(graphics, text + ": " + (musicOn ? getText(0, 21) : getText(0, 22)), textX, rowY, 6);
                        }
                    } else if (menuType == 4) {
                        final int temporaryMode = fontRenderer.getMode();
                        // On character selection the third entry is drawn in mode 5 until
                        // characterIndex reaches 2.
                        if (idx == 2 && characterIndex < 2 && menuType == 4) {
                            fontRenderer.setMode(5);
                        }
                        fontRenderer.drawText(graphics, text, textX, rowY, 6);
                        fontRenderer.setMode(temporaryMode);
                    } else {
                        fontRenderer.drawText(graphics, text, textX, rowY, 6);

                        // Records where option 45 was drawn and whether it is highlighted, so the
                        // main menu screen can scroll its label.
                        if (DeviceHelper.isOptionA() && menuOptions[menuType][idx] == 45) {
                            textCursor[0] = rowY;

                            if (cursor == idx) {
                                textCursor[2] = 1;
                            } else {
                                textCursor[2] = 0;
                            }
                        }
                    }

                    if ((menuType == 0 || menuType == 3) && DeviceHelper.isOptionA() && menuOptions[menuType][idx] == 45 && isNotUnlocked(16)
                            && frameCounter % 10 < 5) {
                        sheets[15].drawCell(graphics, 77, 138, count * 14 + startY - SpriteSheet.textHeight / 2, 0, 0, 0);
                    }
                    count++;
                    if (paginated) {
                        count %= pageSize;
                    }
                }
            }

            // The main menus add a scroll bar frame with arrows from sheet 49.
            if (menuType == 0 || menuType == 3) {
                graphics.setColor(0);
                graphics.drawRect(14, 103, 8, 73);
                graphics.setColor(0xffffff);
                graphics.fillRect(15, 104, 7, 72);
                graphics.setColor(11053224);
                graphics.fillRect(16, 109, 5, 62);
                sheets[49].drawCell(graphics, 40, 18, 108, 0, 0, 0);
                sheets[49].drawCell(graphics, 41, 18, 172, 0, 0, 0);
            }
        }

        // The right soft-key label (text 17) is shown only on the pause menu, level list,
        // character selection or while a dialog is open; text 16 is always on the left.
        drawTopBottomText(menuType != 1 && menuType != 2 && menuType != 4 && !dialogOpen ? null : getText(0, 17), getText(0, 16));
    }

    private static void drawTileBlock(int x, int y, int width, int height) {
        // Paints a black band across the full width at y with the given height and cell 75 of
        // sheet 15 centred on its top and bottom edges.
        graphics.setColor(0);
        graphics.fillRect(0, y, 176, height);
        graphics.setColor(5100522);
        sheets[15].drawCell(graphics, 75, 88, y - 2, 0, 0, 0);
        graphics.setColor(3306690);
        sheets[15].drawCell(graphics, 75, 88, y + height, 0, 0, 0);
    }
}
