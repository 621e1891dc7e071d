/*
 * Runs a pseudo-3D running game on a fixed 176 by 208 screen, along with its splash, menus, save
 * slots and score tables, all switched by the integer state field that nearly every method reads
 * or writes. keyPressed and keyReleased latch key presses into pendingKey and pendingKeyAction,
 * and the next refresh consumes them through handleKey; menu picks arrive in handleEvent. refresh
 * is the per-tick update: in state 2 it counts down time, switches road segments, places and
 * collides map objects, and ends the level. paint then draws whatever the current state shows,
 * rebuilding an off-screen road buffer only while redrawNeeded is set. Scores and save slots go
 * through MainApp record stores.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends MenuScreen {
    // Off-screen buffer for the road and background
    private Image buf;
    /**
     * Graphics of buf, also handed to the inherited image and graphics fields in onShow. paint
     * writes the sky, ground, background and road rows into it only while redrawNeeded is set, so
     * any code that moves the road sideways must set that flag.
     */
    private Graphics bufG;

    /**
     * Set once refresh has loaded the in-game images during the level intro (state 6). Nothing
     * resets it, so refresh calls loadImages at most once, and the intro footer reads Loading
     * until then.
     */
    private boolean imagesLoaded = false;
    private int lastX = -1;
    private int lastY = -1;
    private String debugText = "nothing";
    private String debugText2 = "nothing1";
    private int frames = 0;
    private int ticks = 0;

    /**
     * Name input created by showHighScoreForm or showTimeResult only when the score earns a table
     * row. commandAction reads it only under the same rank test, so outside that case it may be
     * stale or null.
     */
    private TextField nameField2;
    /**
     * Row where the latest score was inserted. It stays equal to the table size (10 for the
     * high-score table, 3 for a level's time table) when the score does not qualify, and
     * commandAction treats that as nothing to store.
     */
    private int highScoreRank;

    /**
     * Notice box for choosing an empty save slot. handleEvent builds it on first use and only
     * shows it again after that.
     */
    public MessageBox messageBox = null;

    /**
     * Menu entries bound by setEvent according to their event type. updateLevelMenu sets their
     * enabled flags from the current state, and handleEvent reads some of them.
     */
    private Event playItem, loadItem, highScoreItem, helpItem, optionsItem, quitItem, backItem, saveItem, nextItem, restartItem, mainMenuItem;
    /**
     * Save-slot entries for event types 7, 8 and 9, in that order. loadSlots replaces a label with
     * the stored slot name, and handleEvent treats a slot whose label still reads Slot n as empty.
     */
    private Event[] slotItems = new Event[3];

    /**
     * Level index saved in each slot; saveScore stores level here, not a score. Loading a slot
     * passes this value to startLevel.
     */
    private int[] slotScores = new int[3];

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * True until the splash has stayed up for two seconds and refresh has brought in the menu.
     */
    private boolean splashPending = true;
    /**
     * Horizontal position of the title image on the menu and table screens; -1 means centre it on
     * the screen.
     */
    private int menuX = -1;
    /**
     * Menu page that the back entry (event type 15) opens next. Time attack sets it to 2 before
     * opening its level picker, and it goes back to 0 after use.
     */
    private int pendingState = 0;
    /**
     * State to come back to after a menu is shown over the game: 3 after a pause, 50, 54 or 55
     * after a level ends, and -1 for none. resume, handleKey and handleEvent branch on it.
     */
    private int returnState;
    /**
     * Level score. Each pickup other than kind 0 adds 100, and each kind 0 hit takes off 50
     * without going below 0. The time left is added as a bonus when the course is finished.
     */
    private int coinScore = 0;
    /**
     * Scratch drawing coordinates shared by paint and handleEvent; each block sets them before
     * using them.
     */
    private int drawX = 0;
    private int drawY = 58;
    /**
     * Distance left on the course, starting from the first road row's distance column. It drops by
     * the player's speed on each grounded tick; the level is finished at 0 or below, and segment
     * switches compare it with segmentStarts.
     */
    private int remainingDistance = 0;

    // Road centre per row: straight, curving right, and mirrored for curving left
    private byte[] flatCurve = {88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88,
            88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88};
    /**
     * Four right-hand bend tables, picked by column 2 of a road row. Each holds 50 road-centre x
     * values, with row 0 the far (top) row, easing back to 88, half the 176-pixel width, for the
     * near rows.
     */
    private byte[][] curves = {{91, 90, 90, 90, 90, 90, 89, 89, 89, 89, 89, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88,
            88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88,
            88},
            {96, 95, 95, 95, 94, 94, 94, 93, 93, 93, 92, 92, 91, 91, 91, 91, 90, 90, 90, 90, 90, 89, 89, 89, 88, 88, 88,
            88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88},
            {107, 106, 105, 104, 104, 103, 103, 102, 101, 100, 99, 99, 98, 98, 97, 96, 96, 95, 95, 94, 93, 93, 92, 91,
            91, 90, 90, 89, 89, 89, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88},
            {113, 112, 111, 110, 109, 108, 107, 106, 105, 104, 103, 102, 101, 100, 99, 98, 97, 96, 96, 95, 94, 94, 93,
            93, 93, 92, 91, 91, 90, 90, 89, 89, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88}};

    /**
     * Left-hand copies of curves, reflected about the screen centre by mirrorCurve in onShow;
     * until onShow runs, every entry is 0. For example, 113 becomes 88 - (113 - 88) = 63.
     */
    private byte[][] mirroredCurves = new byte[curves.length][curves[0].length];

    /**
     * Base spacing per lane 0 to 4, used when refresh places objects; an object sits spacing / 2
     * pixels from the road centre. Lanes 0 and 4 start at 40 and widen by 2 per row nearer, lanes
     * 1 and 3 start at 20 and widen by 1, and lane 2 sits on the centre, so its entry is not read.
     */
    private static final int[] trackWidth = {40, 20, 0, 20, 40};
    /**
     * Sideways shift of the whole scene, held near -40 to 40. paint and overlaps apply it doubled,
     * so 40 moves road and objects 80 pixels. The left key raises it by 4, the right key lowers it
     * by 4, and bends push it on each grounded tick.
     */
    private int steerOffset = 0;
    private int scrollOffset = 0;
    /**
     * Index of the current road row in mapRoad. It only moves forward, at most one row per tick.
     */
    private int segmentIndex = 0;
    private int segmentCount = 0;
    private int pathOffset = 0;
    /**
     * Distance column of each road row, copied in setupLevel. Row i becomes current once
     * remainingDistance falls to segmentStarts[i] or below.
     */
    private int[] segmentStarts;
    /**
     * Road-centre table for the current segment: flatCurve, a curves row or a mirroredCurves row.
     * paint draws road rows from it and refresh places objects on it; refresh tells the bend
     * direction by comparing it by reference with the tables for the row's curve index.
     */
    private byte[] activeCurve = null;

    /**
     * Image name stems indexed by Cell.kind. Frames are named stem plus 1 to 5 plus .png; the
     * constructor loads the fifth and loadImages loads the other four. What each kind does is set
     * by the collision switch in refresh, not by these names.
     */
    private String[] itemNames = new String[] {
        "cone", "it_speed", "stone", "it_time", "mi_time", "coin", "powerup"
    };

    private int fallingCount = 0;
    /**
     * Latch so that up or down changes speed only once per key hold; refresh clears it when no key
     * is pending.
     */
    private boolean jumpPressed = false;

    private PlayerSprite player;
    /**
     * Running frame 0 to 3 in the four-frame player strip. paint advances it on each frame except
     * while paused, and pins it to 1 when speed is 0.
     */
    private int charFrame = 0;
    /**
     * Frame of fallImages shown during the 1000 ms after a kind 0 hit. The hit sets it to 0, and
     * paint steps it up to at most 2.
     */
    private int fallingFrame = 0;
    /**
     * Which player strip to draw: 0 straight, 1 after the left key, 2 after the right key. refresh
     * resets it to 0 when no key is pending.
     */
    private int facing = 0;

    /**
     * Time limit from LevelData.times and the time left. remainingTime drops by 1 per tickInterval
     * of 100 ms, so both are in tenths of a second, and the 50 that a time item adds or takes is
     * five seconds.
     */
    private int maxTime = 0;
    private int remainingTime = 0;
    /**
     * Timestamp taken at the start of each refresh and used for every timer test in that tick.
     */
    private long now;
    private int tickInterval;
    /**
     * When the player was last knocked down. They get up 1000 ms later, paint shows the fall
     * frames within that window, and resume shifts it forward by the paused time.
     */
    private long lastCollisionTime;

    /**
     * Scratch reference reused by setupLevel, resume, refresh and paint. refresh sets it to null
     * after a removal so that later checks in the same pass skip that object.
     */
    private Cell currentObject;
    /**
     * Live Cell objects for the level, rebuilt from mapObjects in setupLevel. refresh walks the
     * vector from the end so that removing the element at the current index does not skip another.
     */
    private Vector objects = new Vector();
    /**
     * Time left when the course was finished; it is added to coinScore and shown on the results
     * screen.
     */
    private int levelBonus;
    /**
     * Points per item kind for this level. Kind 0 collects -50 per hit and the others +100 per
     * pickup, so the results screen recovers counts by division: for example, -150 / -50 = 3 hits.
     */
    private int[] scoreByType = new int[7];
    /**
     * Guards the one-time load of item frames 1 to 4 in loadImages.
     */
    private boolean backgroundLoaded = false;
    /**
     * Whether the main menu's background, ball and logo are loaded. It is cleared whenever another
     * screen replaces those images, so paint reloads them in state 10.
     */
    private boolean menuLoaded = false;
    /**
     * Whether the table images for state 51 or 52 are loaded; handleEvent clears it before
     * entering either table.
     */
    private boolean highScoresLoaded = false;
    /**
     * Set when help loads its own title image. In state 10, paint reloads the menu logo once the
     * menu is visible and this flag is set.
     */
    private boolean titleShown = false;
    private boolean helpLoaded = false;
    private boolean levelStarted = false;
    /**
     * Whether the finished level has been written to a save slot. The state 53 prompts and the
     * main-menu and next entries check it before leaving.
     */
    private boolean levelSaved = false;
    /**
     * Time attack changes how finishing is scored (time left instead of coins), what the HUD shows
     * and which record store commandAction writes.
     */
    private boolean timeAttackMode = false;
    /**
     * Frame 0 to 4 of the menu's ball animation, stepped on every menu paint.
     */
    private int titleFrame = 0;
    /**
     * In state 51 it picks the table page: 0 shows rows 0 to 6, anything above 0 shows rows 7 to
     * 9. In state 52 it picks the level whose times are shown, wrapping at both ends.
     */
    private int selectedIndex = 0;
    /**
     * High-score rows of name, level tag and score text, filled by getHallOfFame.
     * showHighScoreForm reads and shifts only the score column.
     */
    private String[][] highScores;
    /**
     * For each level, three rows of name and time-left text. More time left ranks higher, and the
     * screens show the elapsed time derived from LevelData.times.
     */
    private String[][][] timeScores = new String[LevelData.count][3][2];
    private String messageTitle = "";
    private String messageLine1 = "";
    private String messageLine2 = "";
    /**
     * Save prompt mode: -1 none, 0 when leaving to the main menu unsaved, 1 when going to the next
     * level unsaved, 2 while the slot list is open for saving. previousSaveChoice keeps the
     * earlier value to return to after saving.
     */
    private int saveChoice = -1;
    private int previousSaveChoice = -1;
    /**
     * Level titles, indexed by level, and by selectedIndex on the time table, for the intro, lose
     * and time screens.
     */
    private static final String[] levelNames = {
        "Welcome to Dribble",
        "Good Times are Extra Times",
        "Sports Boots",
        "Negative Items",
        "Charge Powerup",
        "Rest and Relax",
        "Coins Are Good For You",
        "Ziggy Zaggy",
        "Tread Lightly",
        "Too Fast Too Furious",
        "Make Your Time",
        "Greed is Not Good",
        "Risky Safety",
        "Jailbreak",
        "Hairpin"
    };

    /**
     * Timestamp taken at the start of paint, used for the fall-frame and item-icon timers.
     */
    private long paintTime;
    public final int playerSpeed = 2;
    /**
     * Width of the middle column of a score table: 28 on the high-score table and 0 on the time
     * table, where the column collapses.
     */
    private int flameWidth = 21;
    /**
     * Road-row and ground colours, indexed by BG like the background image.
     */
    private static final int[] barColors = {13421772, 13434828, 10066278, 10060137};
    private static final int[] backgroundColors = {16777215, 10079385, 10079334, 14599850};

    /**
     * Level data read by loadMap. Each mapObjects row gives its first three columns to the Cell
     * constructor. Each mapRoad row holds a type (0 straight, 1 mirrored bend, 2 bend), a start
     * distance and a curve index.
     */
    private short[][] mapObjects = null;
    private short[][] mapRoad = null;
    /**
     * level % 4, which picks the background image and colours; for example, levels 0, 4, 8 and 12
     * share one.
     */
    private int BG = 0;
    /**
     * Set whenever the scene moves sideways or a level starts. While it is set, paint rebuilds the
     * off-screen road and background, then clears it.
     */
    private boolean redrawNeeded = false;

    private String levelText = new String("");

    /**
     * Set when a level starts, then reset to now by refresh each time it takes a tick off the
     * clock, so it marks the last countdown step. resume shifts it forward by the paused time.
     */
    private long levelStartTime;
    /**
     * Set in onShow. refresh measures the two-second splash from it and moves it forward when the
     * splash delay ends outside state 10.
     */
    private long lastRepaintTime;
    private long pauseStartTime;
    private long pausedDuration;

    /**
     * pendingKey is the key still held and is repeated every tick until keyReleased clears it.
     * pendingKeyAction is a one-shot press consumed by the next refresh.
     */
    private int pendingKey = 0;
    private int pendingKeyAction = 0;
    /**
     * Fixed to 176 by 208 with a 0,0 origin in onShow; every layout in paint is computed from
     * these.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int originX = 0;
    private int originY = 0;

    // Cached images
    private String[] backgroundNames = new String[] {
        "bg1.png",
        "bg2.png",
        "bg3.png",
        "bg4.png"
    };

    /**
     * Player strips indexed by facing, each four frames wide.
     */
    private Image[] playerImages = new Image[3];
    private Image barImage;
    private Image dribbleBarImage;
    private Image timeBarImage;
    private Image digitImage;
    private Image unusedImage = null;
    private Image ballIcon = null;
    private Image menuTitleImage = null;
    private Image titleBallImage = null;
    /**
     * Three knock-down frames, indexed by fallingFrame.
     */
    private Image[] fallImages = new Image[3];
    /**
     * Three frames for a kind 0 object broken while shielded, indexed by Cell.target.
     */
    private Image[] brokenImages = new Image[3];
    /**
     * Item images by kind and growth frame 0 to 4; refresh raises Cell.count toward 4 as an object
     * gets nearer.
     */
    private Image[][] itemImages = new Image[7][5];
    private Image backgroundImage;
    private Image textCapImage;
    private Image itIcons;
    private Image levelIcon;
    private Image barDigitImage;
    private Image menuBackground = null;

    /**
     * Loads the shared image archive and keeps the fifth frame of each item plus the two text
     * strips. It appends them to menuItems in a fixed order (text strip, digits, then items by
     * kind), and that list is later passed with the help text to the help box. It then reads the
     * high-score store and every level's time store, so both tables are filled before any score is
     * compared.
     */
    public GameScreen() {
        flameWidth = 21;

        mapObjects = null;
        mapRoad = null;
        BG = 0;
        redrawNeeded = false;
        levelText = new String("");

        pendingKey = 0;
        pendingKeyAction = 0;
        screenWidth = 0;
        screenHeight = 0;
        originX = 0;
        originY = 0;

        backgroundNames = new String[] {
            "bg1.png",
            "bg2.png",
            "bg3.png",
            "bg4.png"
        };

        playerImages = new Image[3];
        unusedImage = null;
        ballIcon = null;
        menuTitleImage = null;
        titleBallImage = null;
        fallImages = new Image[3];
        brokenImages = new Image[3];
        itemImages = new Image[7][5];
        menuBackground = null;

        // State 10 is where paint shows the splash and then the main menu.
        state = 10;
        helpLoaded = false;

        Hashtable temp = loadResources(this, "images.res", "");
        String elemName = "";
        for (int i = 0; i < itemNames.length; i++) {
            // For example, kind 0 gives cone5.png.
            elemName = itemNames[i] + 5 + ".png";
            itemImages[i][4] = (Image) temp.get(elemName);
        }

        digitImage = (Image) temp.get("text_no.png");
        textCapImage = (Image) temp.get("textcap.png");

        menuItems.addElement(textCapImage);
        menuItems.addElement(digitImage);

        for (int i = 0; i < itemNames.length; i++) {
            menuItems.addElement(itemImages[i][4]);
        }

        maxLevels = LevelData.count;
        getHallOfFame();
        for (int i = 0; i < maxLevels; i++) loadTimeScores(i);
    }

    /**
     * Loads the in-game images from the given archive table, or reads images.res again when the
     * table is null, calling System.gc first so earlier images can be freed. Player, fall,
     * level-icon and bar-digit images are kept if already present, item frames 1 to 4 load once
     * under backgroundLoaded, and the rest are replaced on each call.
     */
    private void loadImages(Hashtable table) {
        System.gc();
        Hashtable resources = table == null ? loadResources(this, "images.res", "") : table;

        if (playerImages[0] == null) {
            playerImages[0] = (Image) resources.get("player.png");
        }

        playerImages[1] = (Image) resources.get("player_le.png");
        playerImages[2] = (Image) resources.get("player_ri.png");
        itIcons = (Image) resources.get("it_icons.png");
        barImage = (Image) resources.get("bar.png");
        dribbleBarImage = (Image) resources.get("drib_bar.png");
        timeBarImage = (Image) resources.get("bar_time.png");
        if (fallImages[0] == null) {
            fallImages[0] = (Image) resources.get("fall1.png");
        }

        if (fallImages[1] == null) {
            fallImages[1] = (Image) resources.get("fall2.png");
        }

        if (fallImages[2] == null) {
            fallImages[2] = (Image) resources.get("fall3.png");
        }

        brokenImages[0] = (Image) resources.get("cbroken1.png");
        brokenImages[1] = (Image) resources.get("cbroken2.png");
        brokenImages[2] = (Image) resources.get("cbroken3.png");
        if (levelIcon == null) levelIcon = (Image) resources.get("bar_LV.png");
        if (barDigitImage == null) barDigitImage = (Image) resources.get("bar_no.png");
        if (!backgroundLoaded) {
            String name;
            for (int item = 0; item < itemNames.length; ++item) {
                for (int frame = 0; frame < 4; ++frame) {
                    name = itemNames[item] + (frame + 1) + ".png";
                    itemImages[item][frame] = (Image) resources.get(name);
                }
            }

            backgroundLoaded = true;
        }
    }

    /**
     * Fixes the screen at 176 by 208, builds the left-hand bend tables and the off-screen buffer,
     * and starts the splash timer. refresh and paint rely on all three, so this must run before
     * the first tick.
     */
    public void onShow(GameView view) {
        super.onShow(view);
        audio.playMusic("bg");
        screenWidth = 176;
        screenHeight = 208;
        originX = 0;
        originY = 0;
        width = screenWidth;
        height = screenHeight;
        scrollOffset = 0;

        // Must follow the screenWidth assignment, because mirrorCurve reflects about screenWidth /
        // 2.
        for (int i = 0; i < curves.length; ++i) {
            mirrorCurve(curves[i], i);
        }

        buf = Image.createImage(screenWidth, screenHeight);
        bufG = buf.getGraphics();
        // Shares the buffer with the inherited image and graphics fields.
        image = buf;
        graphics = bufG;
        lastRepaintTime = System.currentTimeMillis();
    }

    /**
     * Only a running level (state 2) pauses. state is set to 3 before openScreen so that
     * updateLevelMenu enables the continue entry, and returnState keeps 3 for resume. state then
     * becomes 10 so that paint shows the menu.
     */
    public void pause() {
        if (state == 2) {
            state = 3;
            returnState = state;
            pauseStartTime = System.currentTimeMillis();
            canvas.clearKeys();
            openScreen(0);
            state = 10;
        }
    }

    /**
     * Restores returnState. For a paused level it moves every timer stamp forward by the pause
     * length so nothing expires during it: a 4000 ms pause adds 4000 to levelStartTime,
     * lastCollisionTime and each object's timestamp. It then drops pending keys and returns to
     * play in state 2.
     */
    public void resume() {
        // The byte cast keeps -1 as -1 and leaves the small state numbers unchanged.
        state = (byte) returnState;
        if (state == 3) {
            pendingKeyAction = 0;
            pendingKey = 0;
            pausedDuration = System.currentTimeMillis() - pauseStartTime;
            levelStartTime += pausedDuration;
            lastCollisionTime += pausedDuration;
            currentObject = null;
            for (int i = 0; i < objects.size(); i++) {
                currentObject = (Cell) objects.elementAt(i);
                currentObject.timestamp += pausedDuration;
            }

            returnState = -1;
            setMenuMode(false);
            state = 2;
        }
    }

    /**
     * Frees the menu images, resets the running total and builds the level. setMenuMode(false)
     * makes this screen current again so that refresh and keys reach it.
     */
    public void startLevel(int iniLevel) {
        titleBallImage = null;
        menuLoaded = false;
        clearMenuImages();
        if (menuBackground != null) menuBackground = null;
        this.level = iniLevel;
        totalScore = 0L;
        setupLevel();
        levelStarted = true;
        setMenuMode(false);
    }

    /**
     * Resets everything for the current level: background, keys, player, clock, maps, road tables,
     * objects and per-kind scores. state is 3 during setup and 6 at the end, so the next refresh
     * shows the intro and loads images, and play starts when handleKey sees fire in state 6. Both
     * maps must load before segmentCount and the object list are read from them.
     */
    private void setupLevel() {
        BG = level % 4;

        if (backgroundImage != null) backgroundImage = null;
        backgroundImage = (Image) loadResources(this, "images.res", backgroundNames[BG]).get(backgroundNames[BG]);
        canvas.clearKeys();
        state = 3;
        saveBestLevel();
        coinScore = 0;
        objects.removeAllElements();
        steerOffset = 0;
        facing = 0;
        // The 30 by 55 player sprite is centred and set 3 pixels above the bottom: x = (176 - 30)
        // / 2 = 73, y = 208 - 55 - 3 = 150.
        int playerSpriteImageWidth = (screenWidth - 30) / 2;
        int playerSpriteImageHeight = screenHeight - 55 - 3;
        player = new PlayerSprite(playerSpriteImageWidth, playerSpriteImageHeight, 30, 55);

        fallingFrame = 3;
        // Both start at the level's limit; with a tickInterval of 100 ms, a limit of 1200 lasts
        // two minutes.
        maxTime = remainingTime = LevelData.times[level];
        tickInterval = 100;
        levelText = new StringBuffer().append("Level ").append(level + 1).toString();
        lastX = -1;
        lastY = -1;
        pendingState = 0;
        returnState = -1;
        segmentIndex = 0;

        loadMap(this, level, "mapLevel");
        loadMap(this, level, "mapRoad");

        segmentCount = mapRoad.length;
        // The course length is the first road row's distance; later rows start at smaller
        // distances as the count falls.
        remainingDistance = mapRoad[segmentIndex][1];
        activeCurve = flatCurve;
        segmentStarts = new int[segmentCount];

        for (int i = 0; i < segmentCount; i++) {
            segmentStarts[i] = mapRoad[i][1];
        }

        menuLoaded = false;
        highScoresLoaded = false;
        titleShown = false;
        levelSaved = false;
        redrawNeeded = true;
        titleFrame = 0;
        saveChoice = -1;
        previousSaveChoice = -1;
        pendingKeyAction = 0;
        pendingKey = 0;

        onLevelReady();

        // screenX and screenY start at 0, which paint reads as not yet placed, so objects stay
        // hidden until refresh places them.
        for (int i = 0; i < mapObjects.length; i++) {
            currentObject = new Cell(mapObjects[i][0], mapObjects[i][1], mapObjects[i][2]);
            currentObject.screenX = 0;
            currentObject.screenY = 0;
            objects.addElement(currentObject);
        }

        levelBonus = 0;
        scoreByType[0] = 0;
        scoreByType[1] = 0;
        scoreByType[2] = 0;
        scoreByType[3] = 0;
        scoreByType[4] = 0;
        scoreByType[5] = 0;
        scoreByType[6] = 0;
        System.gc();
        levelStartTime = System.currentTimeMillis();
        state = 6;
    }

    /**
     * Reads the resource named / plus name plus index (for example /mapRoad3) as one column-count
     * byte, a row-count int, then rows times columns big-endian shorts, row by row. The name
     * mapLevel fills mapObjects and any other name fills mapRoad. On any exception it prints the
     * error and returns, leaving the field unchanged or partly filled.
     */
    private final void loadMap(Object owner, int index, String name) {
        try {
            DataInputStream stream = new DataInputStream(owner.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(name).append(index).toString()));
            byte columns = stream.readByte();
            int rows = stream.readInt();
            short[][] target;
            if (name.compareTo("mapLevel") == 0) {
                mapObjects = new short[rows][columns];
                target = mapObjects;
            } else {
                mapRoad = new short[rows][columns];
                target = mapRoad;
            }

            for (int row = 0; row < rows; ++row) {
                for (int column = 0; column < columns; ++column) {
                    target[row][column] = stream.readShort();
                }
            }
            stream.close();
            return;
        } catch (Exception e) {
            System.err.println(new StringBuffer().append("loadmap=").append(e).toString());
            return;
        }
    }

    /**
     * Writes the reflection of one bend table about the screen centre into mirroredCurves at the
     * same index; with a width of 176, 96 becomes 80.
     */
    private void mirrorCurve(byte[] curve, int index) {
        for (int i = 0; i < curve.length; i++) {
            mirroredCurves[index][i] = (byte) ((screenWidth / 2) - (curve[i] - (screenWidth / 2)));
        }
    }

    /**
     * Writes a two-field record, the current level and the slot label, into record slotIndex of
     * the SaveData store. initRecordStore sets that store up with three records, in the same
     * format loadSlots reads.
     */
    private void saveScore(int slotIndex, String slotName) {
        byte[] fmt = new byte[] {3, 6};
        String storeName = "SaveData";

        MainApp.instance.initRecordStore(storeName, fmt, 3);

        Vector v = new Vector();
        v.addElement(new Integer(level));
        v.addElement(new String(slotName));
        MainApp.instance.writeRecord(storeName, slotIndex, v, fmt);
    }

    /**
     * For each of the three slots, a stored record sets slotScores to the saved level and, when
     * the stored name is not empty, replaces the slot entry's label. setEvent must already have
     * bound slotItems, which updateLevelMenu relies on when it calls this.
     */
    private void loadSlots() {
        byte[] fmt = new byte[] {3, 6};
        String storeName = "SaveData";

        MainApp.instance.initRecordStore(storeName, fmt, 3);

        for (int i = 0; i < 3; i++) {
            byte[][] data = MainApp.instance.readRecords(storeName, i, 1);
            if (data.length > 0) {
                byte[] item = data[0];
                Vector v = MainApp.instance.decodeRecord(item, fmt);
                if (v.size() > 0) {
                    slotScores[i] = ((Integer) v.elementAt(0)).intValue();
                    if (((String) v.elementAt(1)).compareTo("") != 0)
                        slotItems[i].name = (String) v.elementAt(1);
                }
            }
        }
    }

    /**
     * Draws a 166 by 40 box centred on screen, at (5, 84) for 176 by 208, with a white outline one
     * pixel outside it. The title and line1 are stacked as two centred text rows, and the pair is
     * centred vertically in the box.
     */
    private void drawDialog(Graphics g, String title, String line1, String line2) {
        int textX = 0;
        int textY = 0;
        int boxWidth = 166;
        int boxHeight = 40;
        int boxX = this.originX + (this.screenWidth - boxWidth) / 2;
        int boxY = this.originY + (this.screenHeight - boxHeight) / 2;
        g.setColor(255, 102, 51);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(255, 255, 255);
        g.drawRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2);
        textX = boxX + boxWidth / 2;
        textY = boxY + (boxHeight - (this.textCapImage.getHeight() + 2) * 2) / 2;
        GfxUtil.drawText(g, this.textCapImage, this.digitImage, textX, textY, 27, title, true);
        textY += this.textCapImage.getHeight() + 2;
        GfxUtil.drawText(g, this.textCapImage, this.digitImage, textX, textY, 27, line1, true);
    }

    private void onLevelReady() {}

    /**
     * Per-tick update. It handles the splash delay, repaints the screens that animate, and returns
     * early in states with no per-tick work, such as 10 or the paused 3. Otherwise it applies
     * pending keys and, in state 2, advances the clock, road, objects, collisions, timed effects
     * and the end of the level before repainting.
     */
    public void refresh() {
        frames++;
        now = System.currentTimeMillis();

        // Splash screen is shown for two seconds before the menu slides in
        if (this.splashPending && this.now - this.lastRepaintTime >= 2000L) {
            // Once the splash has shown for two seconds in state 10, the menu is laid out and
            // shown; in any other state the timer restarts and the screen is just redrawn.
            if (this.state == 10) {
                splashPending = false;
                MainApp.instance.menuScreen.setLayout(this.originX + (this.screenWidth - 62) / 2,
                    this.originY + 56, 62, 208, 56, true, true);
                updateLevelMenu();
                setMenuMode(true);
            } else {
                lastRepaintTime = now;
                canvas.repaint(0, 0, this.screenWidth, this.screenHeight);
                canvas.serviceRepaints();
            }
        }

        // These states repaint here as well as at the end; the paused state 3 gets only this
        // repaint, because it returns below.
        if (state == 6 || state == 50 || state == 55 || state == 4 || state == 3) {
            canvas.repaint(0, 0, this.screenWidth, this.screenHeight);
            canvas.serviceRepaints();
        }

        if (state != 2 && state != 51 && state != 52 && state != 53 && state != 6 && state != 50 && state != 54
                && state != 55 && state != 4) {
            return;
        }

        ticks++;

        // A one-shot press is handled once, and a held key repeats each tick except on the
        // menu-like states 51 to 53. With nothing pending, the speed latch and the lean are reset.
        if (pendingKeyAction != 0) {
            handleKey(pendingKeyAction);
            pendingKeyAction = 0;
        } else if (pendingKey != 0 && state != 53 && state != 51 && state != 52) {
            handleKey(pendingKey);
        } else if (pendingKey == 0 && pendingKeyAction == 0) {
            jumpPressed = false;
            facing = 0;
        }

        if (this.state == 2) {
            // Takes one unit off the clock per 100 ms, and only one unit per tick even if more
            // time has passed.
            if (this.now - this.levelStartTime >= this.tickInterval) {
                remainingTime--;
                this.levelStartTime = this.now;
            }

            // Switch to the next road segment once it is reached
            if (segmentIndex + 1 < segmentCount && remainingDistance <= segmentStarts[segmentIndex + 1]) {
                // For example, with segmentStarts {900, 600, 300}, row 1 becomes current once
                // remainingDistance drops to 600 or below, and a tick can move only one row.
                segmentIndex++;
                // Column 0 of the new row picks the table: 0 straight, 1 a left-hand bend from
                // mirroredCurves, 2 a right-hand bend from curves, both indexed by column 2.
                switch (mapRoad[segmentIndex][0]) {
                    case 0:
                        activeCurve = flatCurve;
                        break;
                    case 1:
                        activeCurve = mirroredCurves[mapRoad[segmentIndex][2]];
                        break;
                    case 2:
                        activeCurve = curves[mapRoad[segmentIndex][2]];
                        break;
                    default:
                        break;
                }
            }

            // The course advances only while the player is on their feet.
            if (player.grounded) {
                remainingDistance -= player.speed;
            }

            // Curves push the player sideways
            if (player.grounded) {
                // A left-hand bend pulls the shift down and a right-hand bend pushes it up by 1 +
                // speed / 2 per tick, for example 3 at speed 4 against 4 per tick for a held
                // steering key. Once past -40 or 40, the value is set back to that limit on the
                // next tick.
                if (activeCurve == mirroredCurves[mapRoad[segmentIndex][2]]) {
                    steerOffset = (steerOffset > -40) ? steerOffset - (1 + player.speed / 2) : -40;
                    redrawNeeded = true;
                } else if (activeCurve == curves[mapRoad[segmentIndex][2]]) {
                    steerOffset = (steerOffset < 40) ? steerOffset + 1 + player.speed / 2 : 40;
                    redrawNeeded = true;
                }
            }

            currentObject = null;
            int spacing = 0;
            int frameStep = 8;

            // Walks objects from the end so that the removeElement calls below do not shift
            // elements still to be visited.
            for (int i = objects.size() - 1; i >= 0; i--) {
                currentObject = (Cell) objects.elementAt(i);
                // Objects 1 to 50 distance units ahead are placed on road row 50 - distance, with
                // screenY putting the image's bottom on that row at screenHeight - 100 + 2 * row.
                // For distance 20, row 30 lies at y = 168.
                if (currentObject.distance <= 50 && currentObject.distance > 0) {
                    if (player.speed >= 6) {
                        frameStep = 6;
                    }

                    // Cell.y is reused as a step counter. It gains speed on each grounded tick,
                    // and when it reaches 8 (6 at speed 6 or more), count moves to the next larger
                    // frame, up to frame 4, and the counter restarts.
                    if (currentObject.y >= frameStep) {
                        if (currentObject.count < 4) {
                            currentObject.count++;
                        } else {
                            currentObject.count = 4;
                        }

                        currentObject.y = 0;
                    } else if (player.grounded) {
                        currentObject.y += player.speed;
                    }

                    currentObject.screenY = screenHeight - 100 + 2 * (50 - currentObject.distance) - itemImages[currentObject.kind][currentObject.count].getHeight();
                    // Lane 2 sits on the road centre; lanes 0 and 1 go spacing / 2 to the left of
                    // it and lanes 3 and 4 to the right, each also shifted by half the image
                    // width. For lane 0 at distance 10 (row 40), spacing is 40 + 80 = 120, so the
                    // object sits 60 pixels left of activeCurve[40].
                    if (currentObject.x == 2) {
                        currentObject.screenX = activeCurve[50 - currentObject.distance] - itemImages[currentObject.kind][currentObject.count].getWidth() / 2;
                    } else if (currentObject.x != 4 && currentObject.x != 0) {
                        if (currentObject.x == 3 || currentObject.x == 1) {
                            spacing = trackWidth[currentObject.x] + (50 - currentObject.distance);
                        }
                    } else {
                        spacing = trackWidth[currentObject.x] + 2 * (50 - currentObject.distance);
                    }

                    if (currentObject.x >= 0 && currentObject.x <= 1) {
                        currentObject.screenX = activeCurve[50 - currentObject.distance] - spacing / 2 - itemImages[currentObject.kind][currentObject.count].getWidth() / 2;
                    } else if (currentObject.x >= 3 && currentObject.x <= 4) {
                        currentObject.screenX = activeCurve[50 - currentObject.distance] + spacing / 2 - itemImages[currentObject.kind][currentObject.count].getWidth() / 2;
                    }
                } else if (currentObject.distance <= 0 && !currentObject.active && !currentObject.visible) {
                    // Objects at or behind the player are dropped unless a pickup or hit has
                    // flagged them.
                    objects.removeElement(currentObject);
                    currentObject = null;
                    continue;
                }

                // Distance falls only while grounded, so objects stop approaching while the player
                // is down.
                if (player.grounded) {
                    currentObject.distance -= player.speed;
                }

                // The hit box is the current frame's size, 3 pixels smaller except for kind 5.
                if (currentObject.kind != 5) {
                    currentObject.hitWidth = itemImages[currentObject.kind][currentObject.count].getWidth() - 3;
                    currentObject.hitHeight = itemImages[currentObject.kind][currentObject.count].getHeight() - 3;
                } else {
                    currentObject.hitWidth = itemImages[currentObject.kind][currentObject.count].getWidth();
                    currentObject.hitHeight = itemImages[currentObject.kind][currentObject.count].getHeight();
                }

                // A kind 0 object that already knocked the player down (visible) releases them
                // 1000 ms after the hit. They stand up, speed drops to 1 unless a boost is holding
                // their old speed, and the object is removed.
                if (currentObject.kind == 0 && currentObject.visible) {
                    if (!player.grounded && this.now - this.lastCollisionTime >= 1000L) {
                        player.grounded = true;
                        if (player.boostLeft <= 0) {
                            player.speed = 1;
                        }
                        objects.removeElement(currentObject);
                        currentObject = null;
                        continue;
                    }
                }
                // Broken kind 0 objects are removed once paint has shown all three broken frames,
                // that is, once target reaches 3.
                if (currentObject.kind == 0 && currentObject.visible && currentObject.target >= 3) {
                    objects.removeElement(currentObject);
                    currentObject = null;
                    continue;
                }

                // Collisions count only while the player is grounded and only for objects not
                // already taken.
                if (currentObject != null && player.grounded && !currentObject.active && this.overlaps(player, currentObject)) {
                    switch (currentObject.kind) {
                        // Kind 0: a shielded player breaks it, and target 0 starts the broken
                        // frames. Otherwise the player falls, fallingFrame restarts, coinScore
                        // loses 50 but stays at least 0, scoreByType[0] loses 50, and vibrate is
                        // called.
                        case 0:
                            if (currentObject.visible) {
                                break;
                            }

                            if (player.shielded) {
                                currentObject.visible = true;
                                currentObject.target = 0;
                                audio.vibrate(3, 500L);
                                break;
                            }

                            fallingFrame = 0;
                            player.grounded = false;
                            currentObject.visible = true;
                            lastCollisionTime = now;
                            coinScore = (coinScore > 0) ? coinScore - 50 : 0;
                            scoreByType[0] -= 50;
                            audio.vibrate(3, 500L);
                            break;
                        // Kinds 1 and 2 set speed to 6 or to 1. The first of overlapping boosts
                        // saves the current speed in boostLeft, which the 5000 ms check below
                        // restores.
                        case 1:
                        case 2:
                            if (player.boostLeft <= 0) {
                                player.boostLeft = player.speed;
                            }

                            if (currentObject.kind == 1) {
                                player.speed = 6;
                            } else {
                                player.speed = 1;
                            }

                            player.lastBoostTime = now;
                            currentObject.active = true;
                            objects.removeElement(currentObject);
                            break;
                        // Kind 3 adds 50 tenths (five seconds), capped at maxTime; kind 4 takes 50
                        // with no floor, and the time-out check below catches zero or less.
                        case 3:
                            this.remainingTime += 50;
                            if (remainingTime > maxTime) remainingTime = maxTime;
                            currentObject.active = true;
                            objects.removeElement(currentObject);
                            break;
                        case 4:
                            this.remainingTime -= 50;
                            currentObject.active = true;
                            objects.removeElement(currentObject);
                            break;
                        case 5:
                            currentObject.active = true;
                            objects.removeElement(currentObject);
                            break;
                        // Kind 6 shields the player for 5000 ms from now.
                        case 6:
                            player.shielded = true;
                            player.shieldTime = now;
                            currentObject.active = true;
                            objects.removeElement(currentObject);
                            break;
                        default:
                            break;
                    }

                    // Every pickup except kind 0 scores 100 and sets the icon that paint shows for
                    // 2000 ms. currentObject is still set after removeElement, so this runs for
                    // those kinds.
                    if (currentObject != null && currentObject.kind != 0 && currentObject.active) {
                        coinScore += 100;
                        scoreByType[currentObject.kind] += 100;
                        player.lastItemTime = now;
                        player.itemType = currentObject.kind;
                    }
                }
            }

            if (player.shielded && this.now - player.shieldTime >= 5000L) {
                player.shielded = false;
            }

            // 5000 ms after the last speed pickup, the saved speed returns and boostLeft goes back
            // to 0, which re-enables the up and down keys.
            if (this.now - player.lastBoostTime >= 5000L) {
                if (player.boostLeft > 0) {
                    player.speed = player.boostLeft;
                }

                player.boostLeft = 0;
            }

            // On finishing, time attack stores the time left as totalScore and shows its result
            // (state 4). Otherwise the time left becomes the bonus and coinScore joins the running
            // total; the last level leads to state 55 and any other to 50. Running out of time
            // leads to state 54.
            if (remainingDistance <= 0) {
                if (timeAttackMode) {
                    totalScore = remainingTime;
                    state = 4;
                } else {
                    player.speed = 0;
                    this.levelBonus = this.remainingTime;
                    coinScore += this.levelBonus;
                    totalScore += coinScore;

                    if (level >= maxLevels - 1) {
                        state = 55;
                    } else {
                        state = 50;
                    }
                }
            } else if (this.remainingTime <= 0) {
                this.charFrame = 0;
                state = 54;
            }
        } else if (this.state == 6 && !imagesLoaded) {
            // The in-game images load during the level intro, once; paint shows Loading until
            // then.
            loadImages((Hashtable) null);
            imagesLoaded = true;
        }

        canvas.repaint(0, 0, this.screenWidth, this.screenHeight);
        canvas.serviceRepaints();
    }

    /**
     * Applies one key to the current state. Each action accepts either a game-action bit from
     * getKeyStates or the matching keypad number (2, 4, 5, 6 or 8), and in state 2 the first
     * matching direction wins. pendingKeyAction is cleared first so that a one-shot press is not
     * handled twice.
     */
    private void handleKey(int key) {
        pendingKeyAction = 0;
        // up, left, right, down or fire held
        boolean gameKey = (canvas.getKeyStates() & GameView.GAME_KEYS) != 0;
        int keyStates = canvas.getKeyStates();
        switch (state) {
            case 2:
                // The 0 key pauses; pause itself also checks for state 2.
                if (key == GameCanvas.KEY_NUM0) {
                    this.pause();
                }

                if (gameKey && (keyStates & GameCanvas.DOWN_PRESSED) != 0 || key == GameCanvas.KEY_NUM8) {
                    // A speed change needs no active boost, the player on their feet and the latch
                    // clear, so a held key changes speed only once.
                    if (player.boostLeft <= 0 && player.grounded && !jumpPressed) {
                        player.speedDown();
                        jumpPressed = true;
                    }
                    break;
                }
                if (gameKey && (keyStates & GameCanvas.UP_PRESSED) != 0 || key == GameCanvas.KEY_NUM2) {
                    if (player.boostLeft <= 0 && player.grounded && !jumpPressed) {
                        player.speedUp();
                        jumpPressed = true;
                    }
                    break;
                }
                // Left raises the shift, moving road and objects 8 pixels right on screen per
                // press, up to 40; the lean shows only while grounded.
                if (gameKey && (keyStates & GameCanvas.LEFT_PRESSED) != 0 || key == GameCanvas.KEY_NUM4) {
                    redrawNeeded = true;
                    if (player.grounded) {
                        if (steerOffset < 40) {
                            steerOffset += 4;
                        } else {
                            steerOffset = 40;
                        }

                        facing = 1;
                    }
                    break;
                }
                if (gameKey && (keyStates & GameCanvas.RIGHT_PRESSED) != 0 || key == GameCanvas.KEY_NUM6) {
                    redrawNeeded = true;
                    if (player.grounded) {
                        if (steerOffset > -40) {
                            steerOffset -= 4;
                        } else {
                            steerOffset = -40;
                        }

                        facing = 2;
                    }
                }
                break;
            // On the time attack result, fire opens the name form.
            case 4:
                if (gameKey && (keyStates & GameCanvas.FIRE_PRESSED) != 0 || key == GameCanvas.KEY_NUM5) {
                    showTimeResult("GAME END");
                }
                break;
            // Fire on the intro starts play.
            case 6:
                if (gameKey && (keyStates & GameCanvas.FIRE_PRESSED) != 0 || key == GameCanvas.KEY_NUM5) {
                    state = 2;
                }
                break;
            // On the win, lose and final-win screens, fire opens main menu page 0 and remembers
            // the state in returnState for the menu entries.
            case 50:
            case 54:
            case 55:
                if (gameKey && (keyStates & GameCanvas.FIRE_PRESSED) != 0 || key == GameCanvas.KEY_NUM5) {
                    menuLoaded = false;
                    menuX = -1;
                    returnState = state;
                    openScreen(0);
                    state = 10;
                }
                break;
            // High-score table: fire returns to score menu page 4 with its images; down and up
            // pick the second or the first page.
            case 51:
                if (gameKey && (keyStates & GameCanvas.FIRE_PRESSED) != 0 || key == GameCanvas.KEY_NUM5) {
                    clearMenuImages();
                    menuBackground = (Image) loadResources(this, "menu.res", "hs_bg.png").get("hs_bg.png");
                    menuTitleImage = (Image) loadResources(this, "menu.res", "hs_menut.png").get("hs_menut.png");
                    menuX = originX;
                    menuLoaded = true;
                    selectedIndex = 0;
                    openScreen(4);
                    state = 10;
                }

                if (gameKey && (keyStates & GameCanvas.DOWN_PRESSED) != 0 || key == GameCanvas.KEY_NUM8) {
                    selectedIndex = 1;
                    break;
                }
                if (gameKey && (keyStates & GameCanvas.UP_PRESSED) != 0 || key == GameCanvas.KEY_NUM2) {
                    selectedIndex = 0;
                }
                break;
            // Time table: right and left step through the levels, wrapping from the last to the
            // first and back.
            case 52:
                if (gameKey && (keyStates & GameCanvas.FIRE_PRESSED) != 0 || key == GameCanvas.KEY_NUM5) {
                    clearMenuImages();
                    menuBackground = (Image) loadResources(this, "menu.res", "hs_bg.png").get("hs_bg.png");
                    menuTitleImage = (Image) loadResources(this, "menu.res", "hs_menut.png").get("hs_menut.png");
                    menuX = originX;
                    menuLoaded = true;
                    selectedIndex = 0;
                    openScreen(4);
                    state = 10;
                    break;
                }
                if (gameKey && (keyStates & GameCanvas.RIGHT_PRESSED) != 0 || key == GameCanvas.KEY_NUM6) {
                    selectedIndex = this.selectedIndex < this.maxLevels - 1 ? this.selectedIndex + 1 : 0;
                    break;
                }
                if (gameKey && (keyStates & GameCanvas.LEFT_PRESSED) != 0 || key == GameCanvas.KEY_NUM4) {
                    selectedIndex = this.selectedIndex > 0 ? this.selectedIndex - 1 : this.maxLevels - 1;
                }
                break;
            // Save prompt. When the level is unsaved with choice 0 or 1, fire opens the slot list
            // (page 1) with saveChoice 2 and keeps the choice in previousSaveChoice. Right or 6
            // skips saving and goes on: for 0 to the main menu, or the name form after the final
            // level; for 1 to the next level. After saving, fire goes on the same way.
            case 53:
                if (gameKey && (keyStates & GameCanvas.FIRE_PRESSED) != 0 || key == GameCanvas.KEY_NUM5) {
                    if ((this.saveChoice != 0 && this.saveChoice != 1) || this.levelSaved) {
                        if (this.saveChoice == 0 && this.levelSaved) {
                            this.menuLoaded = false;
                            this.menuX = -1;
                            this.saveChoice = -1;
                            this.previousSaveChoice = -1;
                            if (this.returnState == 55) {
                                this.returnState = -1;
                                showHighScoreForm("YOU WIN");
                                break;
                            }
                            state = 10;
                            openScreen(0);
                            break;
                        }
                        if (this.saveChoice == 2 && this.levelSaved) {
                            this.menuLoaded = false;
                            this.menuX = -1;
                            openScreen(0);
                            state = 10;
                            break;
                        }
                        if (saveChoice == 1 && levelSaved) {
                            setMenuMode(false);
                            level++;
                            setupLevel();
                        }
                        break;
                    }
                    previousSaveChoice = saveChoice;
                    saveChoice = 2;
                    this.menuLoaded = false;
                    this.menuX = -1;
                    openScreen(1);
                    state = 10;
                    break;
                }
                if ((gameKey && (keyStates & GameCanvas.RIGHT_PRESSED) != 0 || key == GameCanvas.KEY_NUM6) && (this.saveChoice == 0 || this.saveChoice == 1) && !this.levelSaved) {
                    if (this.saveChoice == 0) {
                        this.saveChoice = -1;
                        this.previousSaveChoice = -1;
                        if (this.returnState == 55) {
                            showHighScoreForm("YOU WIN");
                            break;
                        }
                        state = 10;
                        returnState = -1;
                        openScreen(0);
                        break;
                    }
                    setMenuMode(false);
                    level++;
                    setupLevel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switches which screen MainApp drives: the menu screen when true and this screen when false,
     * showing and activating the menu to match.
     */
    private void setMenuMode(boolean menu) {
        if (menu) {
            MainApp.instance.currentScreen = MainApp.instance.menuScreen;
        } else {
            MainApp.instance.currentScreen = this;
        }

        MainApp.instance.menuScreen.visible = menu;
        MainApp.instance.menuScreen.active = menu;
    }

    /**
     * Tests the player's hit box against an object's in screen space. Objects are drawn 2 *
     * steerOffset to the right, so the player box is moved left by that much instead: with screenX
     * 73 and steerOffset 10, left is 53. The box skips the top 46 pixels of the sprite (26 at
     * speed 6 or more, 36 for kind 0 at that speed), and the test has the same form as
     * java.awt.Rectangle.intersects.
     */
    private boolean overlaps(Node sprite, Node other) {
        int left = sprite.screenX - steerOffset * 2;
        int top = sprite.screenY + 46;

        if (player.speed >= 6) {
            top = sprite.screenY + 26;
            if (((Cell) other).kind == 0) {
                top = sprite.screenY + 36;
            }
        }

        int right = left + (sprite.hitWidth - 3);
        int bottom = top + (sprite.hitHeight - 46);
        int otherRight = other.screenX + other.hitWidth;
        int otherBottom = other.screenY + other.hitHeight;

        return (right < left || right > other.screenX) && (bottom < top || bottom > other.screenY)
                && (otherRight < other.screenX || otherRight > left) && (otherBottom < other.screenY || otherBottom > top);
    }

    /**
     * Inserts totalScore into the in-memory table at the first row it beats, shifting lower score
     * strings down one and dropping the tenth; names move only when commandAction rewrites the
     * store. The form then shows a six-character name field if the score placed, or just the
     * score. For scores 500, 300, 100 and a total of 350, the rank is 1. It reads all ten rows, so
     * each must hold a numeric score string.
     */
    public void showHighScoreForm(String title) {
        Form form = new Form(title);
        this.highScoreRank = 10;

        for (int rank = 0; rank < 10; ++rank) {
            if (Integer.valueOf(highScores[rank][2]).intValue() < this.totalScore) {
                for (int shift = 9; shift > rank; --shift) {
                    highScores[shift][2] = highScores[shift - 1][2];
                }

                this.highScores[rank][2] = String.valueOf(this.totalScore);
                this.highScoreRank = rank;
                break;
            }
        }

        if (this.highScoreRank < 10) {
            form.append(new StringBuffer().append("Congratulation High Score ").append(MainApp.instance.mainScreen.totalScore).toString());
            this.nameField2 = new TextField("Enter Name", "", 6, 0);
            form.append(this.nameField2);
        } else {
            form.append(new StringBuffer().append("Your Score: ").append(MainApp.instance.mainScreen.totalScore).toString());
        }

        // Type 4 is Command.OK, and this screen is the listener, so commandAction runs when the
        // command is chosen.
        form.addCommand(new Command("Ok", 4, 1));
        form.setCommandListener(this);
        MainApp.instance.mainScreen.visible = false;
        MainApp.instance.mainScreen.active = false;
        MainApp.showDisplayable(form);
    }

    /**
     * Stores the entry placed by showHighScoreForm or showTimeResult, then returns to the menu.
     * Stored records move down from the insertion rank, last first so none is overwritten before
     * it moves, and the one falling off the end is dropped. For rank 2 of 10, record 8 goes to 9,
     * 7 to 8 and so on down to 2 to 3, then row 2 is written; empty records are not copied.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (!this.timeAttackMode) {
            byte[] fmt = new byte[] {6, 6, 3};
            String storeName = "ScoreDatas";
            MainApp.instance.initRecordStore(storeName, fmt, 10);
            if (this.highScoreRank >= 0 && this.highScoreRank < 10) {
                Vector record = new Vector();
                byte[][] records = MainApp.instance.readRecords(storeName, 0, 10);

                Vector shifted;
                for (int i = 8; i >= this.highScoreRank; --i) {
                    byte[] data = records[i];
                    shifted = MainApp.instance.decodeRecord(data, fmt);
                    if (shifted.size() > 0) {
                        MainApp.instance.writeRecord(storeName, i + 1, shifted, fmt);
                    }
                }

                // The level tag is lv plus the 1-based level, for example lv3 for level index 2.
                String levelTag = new StringBuffer().append("lv").append(this.level + 1).toString();
                record.addElement(this.nameField2.getString());
                record.addElement(levelTag);
                record.addElement(new Integer(Integer.valueOf(this.highScores[this.highScoreRank][2]).intValue()));
                MainApp.instance.writeRecord(storeName, this.highScoreRank, record, fmt);
            }
        } else {
            byte[] fmt = new byte[] {6, 3};
            // Each level has its own three-entry time store, named TimeScoreDatas followed by the
            // level index.
            String storeName = new StringBuffer().append("TimeScoreDatas").append(this.level).toString();
            MainApp.instance.initRecordStore(storeName, fmt, 3);
            if (this.highScoreRank >= 0 && this.highScoreRank < 3) {
                Vector record = new Vector();
                byte[][] records = MainApp.instance.readRecords(storeName, 0, 3);

                Vector shifted;
                for (int i = 1; i >= this.highScoreRank; --i) {
                    byte[] data = records[i];
                    shifted = MainApp.instance.decodeRecord(data, fmt);
                    if (shifted.size() > 0) {
                        MainApp.instance.writeRecord(storeName, i + 1, shifted, fmt);
                    }
                }

                record.addElement(this.nameField2.getString());
                record.addElement(new Integer(Integer.parseInt(this.timeScores[this.level][this.highScoreRank][1])));
                MainApp.instance.writeRecord(storeName, this.highScoreRank, record, fmt);
            }
        }

        // Returns to main menu page 0 on the game canvas, with the menu as the current screen.
        this.returnState = -1;
        this.state = 10;
        this.active = true;
        this.visible = true;
        this.canvas.clearKeys();
        this.openScreen(0);
        MainApp.showDisplayable(MainApp.instance.gameCanvas);
        MainApp.instance.currentScreen = MainApp.instance.menuScreen;
    }

    /**
     * Fills timeScores for one level from its store; empty records leave the row as it was, which
     * is null on the first load. Callers here ignore the returned string.
     */
    public String loadTimeScores(int levelIndex) {
        byte[] fmt = new byte[] {6, 3};
        String storeName = new StringBuffer().append("TimeScoreDatas").append(levelIndex).toString();
        MainApp.instance.initRecordStore(storeName, fmt, 3);
        byte[][] records = MainApp.instance.readRecords(storeName, 0, 3);

        for (int i = 0; i < 3; ++i) {
            byte[] data = records[i];
            Vector record = MainApp.instance.decodeRecord(data, fmt);
            if (record.size() > 0) {
                this.timeScores[levelIndex][i][0] = (String) record.elementAt(0);
                Integer time = (Integer) record.elementAt(1);
                this.timeScores[levelIndex][i][1] = String.valueOf(time.intValue());
            }
        }

        return "";
    }

    /**
     * Works like showHighScoreForm, but on the level's three-row time table: it ranks by time left
     * (totalScore in time attack), then shows the elapsed time in minutes and seconds.
     */
    public void showTimeResult(String title) {
        Form form = new Form(title);
        this.highScoreRank = 3;

        for (int rank = 0; rank < 3; ++rank) {
            if (Integer.valueOf(this.timeScores[this.level][rank][1]).intValue() < this.totalScore) {
                for (int shift = 2; shift > rank; --shift) {
                    this.timeScores[this.level][shift][1] = this.timeScores[this.level][shift - 1][1];
                }

                this.timeScores[this.level][rank][1] = String.valueOf(this.totalScore);
                this.highScoreRank = rank;
                break;
            }
        }

        // Elapsed seconds are the limit minus the time left, both in tenths, divided by 10. For a
        // limit of 1200 with 450 left, 750 / 10 = 75, shown as 1' 15''.
        int tenths = (int) ((LevelData.times[this.level] - this.totalScore) / 10L);
        int seconds = tenths % 60;
        int minutes = (tenths - seconds) / 60;
        String timeText = new StringBuffer().append(minutes).append("' ").append(seconds).append("''").toString();
        if (this.highScoreRank < 3) {
            form.append(new StringBuffer().append("Congratulations. Your Time ").append(timeText).toString());
            this.nameField2 = new TextField("Enter Name", "", 6, 0);
            form.append(this.nameField2);
        } else {
            form.append(new StringBuffer().append("Your Time: ").append(timeText).toString());
        }

        form.addCommand(new Command("Ok", 4, 1));
        form.setCommandListener(this);
        MainApp.instance.mainScreen.visible = false;
        MainApp.instance.mainScreen.active = false;
        MainApp.showDisplayable(form);
    }

    /**
     * Reads up to ten records of the ScoreDatas store into highScores as name, level tag and score
     * text; rows for empty records stay null.
     */
    public String getHallOfFame() {
        byte[] fmt = new byte[] {6, 6, 3};
        String storeName = "ScoreDatas";
        MainApp.instance.initRecordStore(storeName, fmt, 10);
        byte[][] records = MainApp.instance.readRecords(storeName, 0, 10);
        int count = Math.min(records.length, 10);
        this.highScores = new String[count][3];

        for (int i = 0; i < count; ++i) {
            byte[] data = records[i];
            Vector record = MainApp.instance.decodeRecord(data, fmt);
            if (record.size() > 0) {
                this.highScores[i][0] = (String) record.elementAt(0);
                this.highScores[i][1] = (String) record.elementAt(1);
                this.highScores[i][2] = ((Integer) record.elementAt(2)).toString();
            }
        }

        return "";
    }

    /**
     * Draws the current state: gameplay and pause (2, 3) from the road buffer plus objects, player
     * and HUD, the results table for 50 and 55, and one screen each for 54, 6, 53, 51, 52, 4 and
     * 10. It also steps animation counters (charFrame, fallingFrame, titleFrame, Cell.target) and
     * loads screen images on demand, so each call has side effects.
     */
    public void paint(Graphics g) {
        this.paintTime = System.currentTimeMillis();
        if (this.state != 2 && this.state != 3) {
            if (this.state != 50 && this.state != 55) {
                // Lose screen: the level title at the top, You Lose in the middle and the continue
                // prompt at the bottom.
                if (state == 54) {
                    drawX = this.originX + this.screenWidth / 2;
                    drawY = this.originY + 2;
                    GfxUtil.drawText(g, this.textCapImage, this.digitImage, drawX, drawY, 27, levelNames[level], true);
                    drawY = this.originY + (screenHeight - this.textCapImage.getHeight()) / 2;
                    GfxUtil.drawText(g, this.textCapImage, this.digitImage, drawX, drawY, 27, "You Lose", true);
                    drawY = this.originY + (screenHeight - this.textCapImage.getHeight());
                    this.drawFooter(g, "", drawX, drawY);
                } else if (this.state == 6) {
                    // Level intro: a title, the level name word-wrapped into a 100 by 70 frame,
                    // and Loading until refresh has loaded the images.
                    g.setColor(153, 204, 204);
                    g.fillRect(this.originX, this.originY, this.screenWidth, this.screenHeight);
                    drawX = this.originX + this.screenWidth / 2;
                    drawY = this.originY + 2;
                    if (this.timeAttackMode) {
                        GfxUtil.drawText(g, this.textCapImage, this.digitImage, drawX, drawY, 27, "Time Attack Mode", true);
                        drawY += this.textCapImage.getHeight() + 2;
                    }

                    GfxUtil.drawText(g, this.textCapImage, this.digitImage, drawX, drawY, 27, this.levelText, true);

                    g.setColor(153, 204, 204);
                    drawX = this.originX + (this.screenWidth - 100) / 2;
                    drawY = this.originY + (this.screenHeight - 70) / 2;
                    g.drawRect(drawX, drawY, 100, 70);

                    String wrapped = this.wrapText(levelNames[level], 100, 70);
                    drawX += 50;
                    drawY++;
                    StringBuffer line = new StringBuffer();

                    // Draws one centred line per newline; the last character closes the final
                    // line.
                    for (int i = 0; i < wrapped.length(); ++i) {
                        if (wrapped.charAt(i) != '\n' && i != wrapped.length() - 1) {
                            line.append(wrapped.charAt(i));
                        } else {
                            if (wrapped.charAt(i) != '\n') {
                                line.append(wrapped.charAt(i));
                            }

                            GfxUtil.drawText(g, this.textCapImage, this.digitImage, drawX, drawY, 27, line.toString(), true);
                            drawY += this.textCapImage.getHeight() + 2;
                            line.delete(0, line.length());
                        }
                    }

                    drawX = this.originX + this.screenWidth / 2;
                    drawY = this.originY + (this.screenHeight - this.textCapImage.getHeight());
                    if (!this.imagesLoaded) {
                        this.drawFooter(g, "Loading", drawX, drawY);
                    } else {
                        this.drawFooter(g, "", drawX, drawY);
                    }
                } else if (this.state == 53) {
                    this.drawDialog(g, this.messageTitle, this.messageLine1, this.messageLine2);
                } else if (this.state == 51) {
                    // High-score table with seven rows per page; the second page shows rows 7 to
                    // 9. Columns are the ball icon (a three-frame strip), a name six glyphs wide
                    // (the text strip holds 27 glyphs), the level tag in flameWidth, and the score
                    // filling the rest of 162 pixels, right-aligned.
                    int rows = 7;
                    int nameWidth = this.textCapImage.getWidth() / 27 * 6;
                    this.flameWidth = 28;
                    g.setColor(153, 204, 204);
                    g.fillRect(this.originX, this.originY, this.screenWidth, this.screenHeight);

                    if (!this.highScoresLoaded) {
                        this.clearMenuImages();
                        menuTitleImage = (Image) loadResources(this, "menu.res", "singer_player_h.png").get("singer_player_h.png");
                        menuBackground = (Image) loadResources(this, "menu.res", "hs_bg2nd.png").get("hs_bg2nd.png");
                        ballIcon = (Image) loadResources(this, "menu.res", "hsball_icon.png").get("hsball_icon.png");
                        highScoresLoaded = true;
                    }

                    drawX = this.originX + this.screenWidth;
                    drawY = this.originY + this.screenHeight;
                    g.drawImage(this.menuBackground, drawX, drawY, 40);
                    drawX = this.originX + (this.screenWidth - this.menuTitleImage.getWidth()) / 2;
                    if (this.menuX > -1) {
                        drawX = this.menuX;
                    }

                    drawY = this.originY;
                    g.drawImage(this.menuTitleImage, drawX, drawY, 20);
                    if (this.selectedIndex > 0) {
                        rows = 3;
                    }

                    g.setColor(255, 102, 51);
                    drawX = this.originX + (this.screenWidth - 160) / 2;

                    for (int column = 0; column < 4; ++column) {
                        drawY = this.originY + this.menuTitleImage.getHeight();

                        for (int row = 0; row < rows; ++row) {
                            // Ball icons mark only the top three rows of the first page.
                            if (column == 0 && row >= 0 && row <= 2 && this.selectedIndex == 0) {
                                GfxUtil.drawFrame(g, this.ballIcon, drawX, drawY, row, 0, this.ballIcon.getWidth() / 3, this.ballIcon.getHeight());
                            }

                            if (column > 0) {
                                int cellWidth;
                                if (column == 1) {
                                    cellWidth = nameWidth;
                                } else if (column == 2) {
                                    cellWidth = this.flameWidth;
                                } else {
                                    // The score column is what is left of 162 after the other
                                    // columns and three 2-pixel gaps: with a 15-pixel icon frame
                                    // and a 36-pixel name, 162 - (15 + 36 + 28 + 6) = 77.
                                    cellWidth = 162 - (this.ballIcon.getWidth() / 3 + nameWidth + this.flameWidth + 6);
                                }

                                g.fillRect(drawX, drawY, cellWidth, 12);
                            }

                            drawY += 15;
                        }

                        if (column == 0) {
                            drawX += this.ballIcon.getWidth() / 3 + 2;
                        } else if (column == 1) {
                            drawX += nameWidth + 2;
                        } else if (column == 2) {
                            drawX += this.flameWidth + 2;
                        }
                    }

                    drawY = this.originY + this.menuTitleImage.getHeight();
                    int first = 0;
                    if (this.selectedIndex > 0) {
                        first = 7;
                    }

                    for (int entry = first; entry < rows + first; ++entry) {
                        drawX = this.originX + (this.screenWidth - 160) / 2 + this.ballIcon.getWidth() / 3 + 2;

                        for (int field = 0; field < this.highScores[entry].length; ++field) {
                            switch (field) {
                                case 0:
                                    GfxUtil.drawText(g, this.textCapImage, this.digitImage, drawX + 2, drawY, 27, this.highScores[entry][field], false);
                                    drawX += nameWidth + 2;
                                    break;
                                case 1:
                                    GfxUtil.drawText(g, this.textCapImage, this.digitImage, drawX + 1, drawY, 27, this.highScores[entry][field], false);
                                    drawX += this.flameWidth + 2;
                                    break;
                                case 2: {
                                    int scoreWidth = 162 - (this.ballIcon.getWidth() / 3 + nameWidth + this.flameWidth + 6);
                                    this.drawDigits(g, this.digitImage, this.highScores[entry][field],
                                            drawX + (scoreWidth - this.digitImage.getWidth() / 10 * this.highScores[entry][field].length()), drawY);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }

                        drawY += 15;
                    }
                } else if (this.state == 52) {
                    // Time table for selectedIndex: the level name under the title, then three
                    // rows of name and elapsed time. flameWidth 0 gives the time column everything
                    // after the name.
                    int rows = 5;
                    int nameWidth = this.textCapImage.getWidth() / 27 * 6;
                    int cellWidth = 0;
                    this.flameWidth = 0;
                    g.setColor(153, 204, 204);
                    g.fillRect(this.originX, this.originY, this.screenWidth, this.screenHeight);

                    if (!this.highScoresLoaded) {
                        this.clearMenuImages();
                        this.menuTitleImage = (Image) loadResources(this, "menu.res", "time_act_h.png").get("time_act_h.png");
                        this.menuBackground = (Image) loadResources(this, "menu.res", "hs_bg2nd.png").get("hs_bg2nd.png");
                        this.ballIcon = (Image) loadResources(this, "menu.res", "hsball_icon.png").get("hsball_icon.png");
                        this.highScoresLoaded = true;
                    }

                    drawX = this.originX + this.screenWidth;
                    drawY = this.originY + this.screenHeight;
                    g.drawImage(this.menuBackground, drawX, drawY, 40);
                    drawX = this.originX + (this.screenWidth - this.menuTitleImage.getWidth()) / 2;
                    if (this.menuX > -1) {
                        drawX = this.menuX;
                    }

                    drawY = this.originY;
                    g.drawImage(this.menuTitleImage, drawX, drawY, 20);
                    drawX = this.originX + this.screenWidth / 2;
                    drawY += this.menuTitleImage.getHeight() + 2;
                    GfxUtil.drawText(g, this.textCapImage, this.digitImage, drawX, drawY, 27, levelNames[this.selectedIndex], true);
                    g.setColor(255, 102, 51);
                    drawX = this.originX + (this.screenWidth - 160) / 2;

                    for (int column = 0; column < 3; ++column) {
                        drawY = this.originY + this.menuTitleImage.getHeight() + this.textCapImage.getHeight() + 4;

                        for (int row = 0; row < rows; ++row) {
                            if (column == 0 && row >= 0 && row <= 2) {
                                GfxUtil.drawFrame(g, this.ballIcon, drawX, drawY, row, 0, this.ballIcon.getWidth() / 3, this.ballIcon.getHeight());
                            }

                            if (column > 0) {
                                if (column == 1) {
                                    cellWidth = nameWidth;
                                } else {
                                    cellWidth = 162 - (this.ballIcon.getWidth() / 3 + nameWidth + this.flameWidth + 6);
                                }

                                g.fillRect(drawX, drawY, cellWidth, 12);
                            }

                            drawY += 15;
                        }

                        if (column == 0) {
                            drawX += this.ballIcon.getWidth() / 3 + 2;
                        } else if (column == 1) {
                            drawX += nameWidth + 2;
                        } else if (column == 2) {
                            drawX += this.flameWidth + 2;
                        }
                    }

                    drawY = this.originY + (this.menuTitleImage.getHeight() + this.textCapImage.getHeight() + 4);

                    for (int entry = 0; entry < 3; ++entry) {
                        drawX = this.originX + (this.screenWidth - 160) / 2 + this.ballIcon.getWidth() / 3 + 2 + 2;

                        for (int field = 0; field < this.timeScores[this.selectedIndex][entry].length; ++field) {
                            String text = this.timeScores[this.selectedIndex][entry][field];
                            if (field == 1) {
                                // Stored values are time left in tenths, so elapsed seconds are
                                // (limit - value) / 10. The text is right-aligned in cellWidth,
                                // which the bar loop above left at the time column's width.
                                int tenths = (LevelData.times[this.selectedIndex] - Integer.valueOf(text).intValue()) / 10;
                                int seconds = tenths % 60;
                                int minutes = (tenths - seconds) / 60;
                                text = new StringBuffer().append(String.valueOf(minutes)).append("mins").append(seconds).append("secs").toString();
                                drawX += cellWidth - this.textCapImage.getWidth() / 27 * text.length();
                            }

                            GfxUtil.drawText(g, this.textCapImage, this.digitImage, drawX, drawY, 27, text, false);
                            if (field == 0) {
                                cellWidth = 162 - (this.ballIcon.getWidth() / 3 + nameWidth + this.flameWidth + 6);
                                drawX += nameWidth;
                            }
                        }

                        drawY += 15;
                    }
                } else if (this.state == 4) {
                    // Time attack result: a heading, the wrapped level name, then Your time is
                    // followed by minutes, a separator (frame 26 of the text strip) and seconds,
                    // centred as one run from the summed glyph widths.
                    g.setColor(153, 204, 204);
                    g.fillRect(this.originX, this.originY, this.screenWidth, this.screenHeight);
                    drawX = this.originX + this.screenWidth / 2;
                    drawY = this.originY + 1;
                    GfxUtil.drawText(g, this.textCapImage, this.digitImage, drawX, drawY, 27, "Time Attack Mode", true);

                    drawX = this.originX + (this.screenWidth - 100) / 2;
                    drawY += this.textCapImage.getHeight() + 2;
                    g.setColor(153, 204, 204);
                    g.drawRect(drawX, drawY, 100, 70);
                    String wrapped = this.wrapText(levelNames[level], 100, 70);
                    drawX += 50;
                    drawY++;
                    StringBuffer line = new StringBuffer();

                    for (int i = 0; i < wrapped.length(); ++i) {
                        if (wrapped.charAt(i) != '\n' && i != wrapped.length() - 1) {
                            line.append(wrapped.charAt(i));
                        } else {
                            if (wrapped.charAt(i) != '\n') {
                                line.append(wrapped.charAt(i));
                            }

                            GfxUtil.drawText(g, this.textCapImage, this.digitImage, drawX, drawY, 27, line.toString(), true);
                            drawY += this.textCapImage.getHeight() + 2;
                            line.delete(0, line.length());
                        }
                    }

                    String label = "Your time is ";
                    // maxTime - totalScore is the elapsed time in tenths, because totalScore holds
                    // the time left in time attack.
                    int tenths = (int) (this.maxTime - this.totalScore) / 10;
                    int seconds = tenths % 60;
                    int minutes = (tenths - seconds) / 60;
                    int timeWidth = this.digitImage.getWidth() / 10 * String.valueOf(minutes).length()
                            + this.digitImage.getWidth() / 10 * String.valueOf(seconds).length() + this.textCapImage.getWidth() / 27;
                    drawX = this.originX + (this.screenWidth - (timeWidth + this.textCapImage.getWidth() / 27 * label.length())) / 2;
                    drawY = this.originY + (this.screenHeight - this.textCapImage.getHeight()) / 2;
                    GfxUtil.drawText(g, this.textCapImage, this.digitImage, drawX, drawY, 27, label, false);
                    drawX += this.textCapImage.getWidth() / 27 * label.length();
                    this.drawDigits(g, this.digitImage, String.valueOf(minutes), drawX, drawY);
                    drawX += this.digitImage.getWidth() / 10 * String.valueOf(minutes).length();
                    GfxUtil.drawFrame(g, this.textCapImage, drawX, drawY, 26, 0, this.textCapImage.getWidth() / 27, this.textCapImage.getHeight());
                    drawX += this.textCapImage.getWidth() / 27;
                    this.drawDigits(g, this.digitImage, String.valueOf(seconds), drawX, drawY);
                    drawX = this.originX + this.screenWidth / 2;
                    drawY = this.originY + (this.screenHeight - this.textCapImage.getHeight());
                    this.drawFooter(g, "", drawX, drawY);
                } else if (this.state == 10) {
                    // Shows the splash image until the menu is first shown, then the menu
                    // background, the logo (at menuX when set) and the five-frame ball animation.
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, width, height);
                    g.setClip(this.originX, this.originY, this.screenWidth, this.screenHeight);
                    g.setColor(154, 204, 204);
                    g.fillRect(this.originX, this.originY, this.screenWidth, this.screenHeight);
                    if (!MainApp.instance.menuScreen.visible && !titleShown) {
                        Image splash = (Image) loadResources(this, "splash.res", "Splash.png").get("Splash.png");
                        g.drawImage(splash, this.originX + (this.screenWidth - splash.getWidth()) / 2,
                                this.originY + (this.screenHeight - splash.getHeight()) / 2, 20);
                        g.setFont(this.font);
                        g.setColor(textColor);
                        g.drawString("R_1.0.0", this.originX + this.screenWidth, this.originY + this.screenHeight, 40);
                    } else {
                        if (MainApp.instance.menuScreen.visible && titleShown) {
                            titleShown = false;
                            menuX = -1;
                            if (menuTitleImage != null) {
                                menuTitleImage = null;
                            }
                            menuTitleImage = (Image) loadResources(this, "menu.res", "menu_logo.png").get("menu_logo.png");
                        }

                        if (!menuLoaded) {
                            clearMenuImages();
                            menuBackground = (Image) loadResources(this, "menu.res", "menu_bg.png").get("menu_bg.png");
                            titleBallImage = (Image) loadResources(this, "menu.res", "titleball.png").get("titleball.png");
                            menuTitleImage = (Image) loadResources(this, "menu.res", "menu_logo.png").get("menu_logo.png");
                            menuLoaded = true;
                        }

                        drawX = this.originX;
                        drawY = this.originY;
                        g.drawImage(this.menuBackground, drawX, drawY, 20);
                        drawX = this.originX + (this.screenWidth - this.menuTitleImage.getWidth()) / 2;
                        if (this.menuX > -1) {
                            drawX = this.menuX;
                        }

                        g.drawImage(this.menuTitleImage, drawX, drawY, 20);
                        drawX = this.originX + 64;
                        drawY = this.originY + 2;
                        GfxUtil.drawFrame(g, this.titleBallImage, drawX, drawY, this.titleFrame, 0, this.titleBallImage.getWidth() / 5, this.titleBallImage.getHeight());
                        this.titleFrame = (this.titleFrame + 1) % 5;
                    }
                }
            } else {
                // Results table: a 160-pixel frame centred with a margin of (208 - 160) / 2 = 24
                // above it. It has seven 20-pixel rows, one per kind, in four columns 40 pixels
                // apart: item icon, 100 points each (blank for kind 0), count and points earned.
                // Below come the level bonus and coinScore boxes.
                int margin = (this.screenHeight - 160) / 2;
                String text = "100";
                g.setColor(153, 204, 204);
                g.fillRect(this.originX, this.originY, this.screenWidth, this.screenHeight);
                drawX = this.originX + this.screenWidth / 2;
                drawY = this.originY + (margin - this.textCapImage.getHeight()) / 2;
                GfxUtil.drawText(g, this.textCapImage, this.digitImage, drawX, drawY, 27, "Level Complete", true);
                g.setColor(255, 255, 255);
                g.drawRect(this.originX + (this.screenWidth - 160) / 2, this.originY + margin, 160, 160);
                g.setColor(255, 102, 51);
                drawX = this.originX + (this.screenWidth - 154) / 2;
                drawY = this.originY + (this.screenHeight - 158) / 2;

                // Columns: item icon, points per item, items collected, points earned
                for (int column = 0; column < 4; ++column) {
                    drawY = this.originY + (this.screenHeight - 158) / 2;

                    for (int type = 0; type < 7; ++type) {
                        if (column == 2) {
                            g.fillRect(drawX, drawY, 24, 18);
                        } else if (column == 3) {
                            g.fillRect(drawX - 10, drawY, 44, 18);
                        } else {
                            g.fillRect(drawX, drawY, 34, 18);
                        }

                        switch (column) {
                            case 0:
                                g.drawImage(this.itemImages[type][1], drawX + (34 - this.itemImages[type][1].getWidth()) / 2,
                                        drawY + (18 - this.itemImages[type][1].getHeight()) / 2, 20);
                                break;
                            case 1:
                                if (type > 0) {
                                    this.drawDigits(g, this.digitImage, text, drawX + (34 - this.digitImage.getWidth() / 10 * text.length()) / 2,
                                            drawY + (18 - this.digitImage.getHeight()) / 2);
                                }
                                break;
                            case 2: {
                                int[] counts = new int[7];
                                if (type == 0) {
                                    // Counts are recovered from the per-kind points: kind 0 at -50
                                    // each, the others at 100 each.
                                    counts[0] = this.scoreByType[0] / -50;
                                } else {
                                    counts[type] = this.scoreByType[type] / 100;
                                }

                                text = String.valueOf(counts[type]);
                                this.drawDigits(g, this.digitImage, text, drawX + (24 - this.digitImage.getWidth() / 10 * text.length()),
                                        drawY + (18 - this.digitImage.getHeight()) / 2);
                                break;
                            }
                            case 3:
                                // Kind 0 points are negative and are drawn without the sign,
                                // because drawDigits takes digits only.
                                if (this.scoreByType[type] < 0) {
                                    text = String.valueOf(this.scoreByType[type] * -1);
                                } else {
                                    text = String.valueOf(this.scoreByType[type]);
                                }

                                this.drawDigits(g, this.digitImage, text, drawX - 10 + (44 - this.digitImage.getWidth() / 10 * text.length()),
                                        drawY + (18 - this.digitImage.getHeight()) / 2);
                                break;
                            default:
                                break;
                        }

                        drawY += 20;
                    }

                    drawX += 40;
                }

                drawX = this.originX + (this.screenWidth - 154) / 2;
                drawY = this.originY + ((this.screenHeight - 158) / 2 + 140);

                for (int i = 0; i < 2; ++i) {
                    g.fillRect(drawX, drawY, 74, 18);
                    String total;
                    if (i == 0) {
                        total = String.valueOf(this.levelBonus);
                    } else {
                        total = String.valueOf(this.coinScore);
                    }
                    this.drawDigits(g, this.digitImage, total, drawX + (74 - this.digitImage.getWidth() / 10 * total.length()),
                            drawY + (18 - this.digitImage.getHeight()));
                    drawX += 80;
                }

                drawX = this.originX + this.screenWidth / 2;
                drawY = this.originY + (this.screenHeight - margin) + 1;
                this.drawFooter(g, "", drawX, drawY);
            }
        } else {
            // Gameplay: the buffer holds sky, ground, background image and road and is rebuilt
            // only while redrawNeeded is set; objects, player and HUD are drawn over it on every
            // frame.
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, height);
            g.setClip(this.originX, this.originY, this.screenWidth, this.screenHeight);
            if (this.redrawNeeded) {
                this.bufG.setFont(this.font);
                drawX = 0;
                drawX += this.scrollOffset;
                this.bufG.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.bufG.setColor(backgroundColors[BG]);
                this.bufG.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.bufG.setColor(153, 210, 255);
                // The sky fills the top 108 rows, where the road's far row begins (208 - 100).
                this.bufG.fillRect(0, 0, this.screenWidth, 108);
                drawX = this.scrollOffset + this.steerOffset * 2;
                this.bufG.drawImage(this.backgroundImage, this.steerOffset * 2, 60, 20);

                // Second copy fills the gap left by the sideways shift
                if (this.steerOffset > 0) {
                    // With steerOffset 10 the image sits at x = 20 and this copy at 20 - 176 =
                    // -156, covering x 0 to 19; with -10 the copy starts at 176 - 20 = 156.
                    drawX = 0 - (this.screenWidth - this.steerOffset * 2);
                } else if (this.steerOffset < 0) {
                    drawX = this.screenWidth + this.steerOffset * 2;
                }

                this.bufG.drawImage(this.backgroundImage, drawX, 60, 20);

                if (this.activeCurve != null) {
                    // Each road row is 2 pixels high and 80 + 2 * row wide, centred on the table
                    // value plus the doubled shift. Row 0 is 80 wide at y 108, and row 49 is 178
                    // wide at y 206.
                    for (int row = 0; row < this.activeCurve.length; ++row) {
                        int rowWidth = 80 + 2 * row;
                        this.bufG.setColor(barColors[BG]);
                        this.bufG.fillRect(this.activeCurve[row] - rowWidth / 2 + this.scrollOffset + this.steerOffset * 2,
                                this.screenHeight - 100 + 2 * row, rowWidth, 2);
                    }
                }

                this.redrawNeeded = false;
            }

            drawX = 0 - this.scrollOffset + this.steerOffset * 2 + this.originX;
            drawY = this.originY;
            g.drawImage(this.buf, this.originX, this.originY, 20);
            this.currentObject = null;

            for (int i = 0; i < this.objects.size(); ++i) {
                this.currentObject = (Cell) this.objects.elementAt(i);
                drawX = this.steerOffset * 2 + this.originX + this.currentObject.screenX;
                drawY = this.currentObject.screenY + this.originY;
                // Only placed, untaken objects ahead are drawn; a screenX or screenY of 0 marks an
                // object that refresh has not placed yet.
                if (!this.currentObject.active && this.currentObject.distance <= 50 && this.currentObject.distance > 0
                        && this.currentObject.screenX != 0 && this.currentObject.screenY != 0) {
                    g.drawImage(this.itemImages[this.currentObject.kind][this.currentObject.count], drawX, drawY, 20);
                } else if (this.currentObject.kind == 0 && this.currentObject.visible && this.player.shielded && this.currentObject.target < 3) {
                    // While the player is shielded, a broken kind 0 object plays brokenImages 0 to
                    // 2, one per paint, and refresh removes it when target reaches 3.
                    g.drawImage(this.brokenImages[this.currentObject.target], drawX, drawY, 20);
                    this.currentObject.target++;
                }
            }

            g.setColor(255, 0, 0);
            drawX = this.originX + this.player.screenX;
            drawY = this.originY + this.player.screenY;

            // For 1000 ms after a hit, the fall frames replace the running strip; neither
            // animation advances while paused (state 3).
            if (this.paintTime - this.lastCollisionTime <= 1000L) {
                g.drawImage(this.fallImages[this.fallingFrame], drawX, drawY, 20);
                if (this.state != 3) {
                    this.fallingFrame = this.fallingFrame >= 2 ? 2 : this.fallingFrame + 1;
                }
            } else {
                GfxUtil.drawFrame(g, this.playerImages[this.facing], drawX, drawY, this.charFrame, 0,
                        this.playerImages[this.facing].getWidth() / 4, this.playerImages[this.facing].getHeight());
                if (this.state != 3) {
                    this.charFrame = (this.charFrame + 1) % 4;
                }

                if (this.player.speed <= 0) {
                    this.charFrame = 1;
                }
            }

            // A pickup's kind 1 to 6 selects frame kind - 1 of the six-frame icon strip above the
            // player for 2000 ms, after which itemType is set to -1.
            if (this.player.itemType > 0) {
                drawX = this.originX + (this.player.screenX + (this.playerImages[this.facing].getWidth() / 4 - this.itIcons.getWidth() / 6) / 2);
                drawY = this.originY + (this.player.screenY - this.itIcons.getHeight());
                if (this.paintTime - this.player.lastItemTime <= 2000L) {
                    GfxUtil.drawFrame(g, this.itIcons, drawX, drawY, this.player.itemType - 1, 0, this.itIcons.getWidth() / 6, this.itIcons.getHeight());
                } else {
                    this.player.itemType = -1;
                }
            }

            drawX = this.originX + (this.screenWidth - this.dribbleBarImage.getWidth());
            drawY = this.originY + 5;
            g.drawImage(this.dribbleBarImage, drawX, drawY, 20);

            drawX = this.originX + (this.screenWidth - this.barImage.getWidth()) / 2;
            drawY = this.originY + this.dribbleBarImage.getHeight() - 8;
            g.drawImage(this.barImage, drawX, drawY, 20);
            String levelNumber = String.valueOf(level + 1);
            drawX += 25;
            drawY += 1 + (14 - this.levelIcon.getHeight() / 2);
            g.drawImage(levelIcon, drawX, drawY, 20);
            drawX += levelIcon.getWidth() + 2;
            this.drawDigits(g, this.barDigitImage, levelNumber, drawX, drawY);

            drawX = this.originX + (this.screenWidth - this.barImage.getWidth()) / 2;
            // Time attack shows elapsed time instead of the score, (maxTime - remainingTime) / 10
            // seconds, right-aligned in the bar.
            if (this.timeAttackMode) {
                int tenths = (this.maxTime - this.remainingTime) / 10;
                int seconds = tenths % 60;
                int minutes = (tenths - seconds) / 60;
                int timeWidth = this.digitImage.getWidth() / 10 * String.valueOf(minutes).length()
                        + this.digitImage.getWidth() / 10 * String.valueOf(seconds).length() + this.textCapImage.getWidth() / 27;
                drawX += this.barImage.getWidth() - timeWidth - 8;
                this.drawDigits(g, this.barDigitImage, String.valueOf(minutes), drawX, drawY);
                drawX += this.digitImage.getWidth() / 10 * String.valueOf(minutes).length();
                GfxUtil.drawFrame(g, this.textCapImage, drawX, drawY, 26, 0, this.textCapImage.getWidth() / 27, this.textCapImage.getHeight());
                drawX += this.textCapImage.getWidth() / 27;
                this.drawDigits(g, this.barDigitImage, String.valueOf(seconds), drawX, drawY);
            } else {
                String score = String.valueOf(this.coinScore);
                drawX += this.barImage.getWidth() - this.barDigitImage.getWidth() / 10 * score.length() - 8;
                this.drawDigits(g, this.barDigitImage, score, drawX, drawY);
            }

            // Remaining time bar
            drawX = this.originX + (this.screenWidth - this.barImage.getWidth()) / 2;
            // The bar is cut to remainingTime / maxTime of its width, multiplying first so integer
            // division keeps the fraction: 300 of 1200 left shows a quarter.
            drawX += 25;
            drawY = this.originY + this.dribbleBarImage.getHeight() - 8;
            drawY += 14 + (13 - this.timeBarImage.getHeight() / 2);
            GfxUtil.drawFrame(g, this.timeBarImage, drawX, drawY, 0, 0, this.timeBarImage.getWidth() * remainingTime / maxTime, this.timeBarImage.getHeight());

            // Current speed
            String speedText = new StringBuffer().append("").append(this.player.speed).toString();
            drawX = this.originX + (25 - this.barDigitImage.getWidth() / 10) / 2;
            drawX += 5;
            drawY = this.originY + this.dribbleBarImage.getHeight() - 8;
            drawY += 1 + (14 - this.levelIcon.getHeight() / 2);
            this.drawDigits(g, this.barDigitImage, speedText, drawX, drawY);
        }
    }

    /**
     * Draws one centred footer line: the continue prompt unless another text is given.
     */
    private void drawFooter(Graphics g, String text, int x, int y) {
        String footer = "5 to continue";
        if (text != "") {
            footer = text;
        }

        GfxUtil.drawText(g, this.textCapImage, this.digitImage, x, y, 27, footer, true);
    }

    /**
     * Greedy word wrap by glyph count. Words split at single spaces, a newline goes before any
     * word wider than the space left on the line, each space costs one glyph, and height is not
     * used. With 6-pixel glyphs and a width of 100, Good Times are Extra Times leaves 10 pixels
     * after are, so Extra starts a new line.
     */
    private String wrapText(String text, int width, int height) {
        int lineWidth = width;
        int spaceLeft = lineWidth;
        StringBuffer result = new StringBuffer();
        int end = 0;

        while (end < text.length()) {
            int start = end;
            char next = 0;

            do {
                ++end;
                if (end >= text.length()) {
                    break;
                }

                next = text.charAt(end);
            } while (next != ' ');

            String word = text.substring(start, end);
            int wordWidth = this.textCapImage.getWidth() / 27 * word.length();
            if (wordWidth > spaceLeft) {
                result.append('\n');
                spaceLeft = lineWidth;
            }

            spaceLeft -= wordWidth;
            result.append(text.substring(start, end));
            if (next == ' ') {
                ++end;
                result.append(' ');
                spaceLeft -= this.textCapImage.getWidth() / 27;
            }
        }

        return result.toString();
    }

    /**
     * Draws each character as one frame of a ten-frame digit strip, left to right. Every character
     * must be a digit 0 to 9, because it is parsed as an integer.
     */
    private void drawDigits(Graphics g, Image digits, String text, int x, int y) {
        for (int i = 0; i < text.length(); ++i) {
            GfxUtil.drawFrame(g, digits, x, y, Integer.valueOf(new Character(text.charAt(i)).toString()).intValue(), 0, digits.getWidth() / 10, digits.getHeight());
            x += digits.getWidth() / 10;
        }
    }

    /**
     * Makes menu page page current, lays the menu out as a 62-pixel column 56 pixels down,
     * refreshes the entries' enabled flags from the current state and shows the menu. Callers set
     * state before or after this call to choose which entries updateLevelMenu enables.
     */
    private void openScreen(int page) {
        MainApp.instance.menuScreen.currentMenu = (Menu) MainApp.instance.menuScreen.menus.elementAt(page);
        MainApp.instance.menuScreen.setLayout(this.originX + (this.screenWidth - 62) / 2, this.originY + 56, 62, 208, 56, true, true);
        updateLevelMenu();
        setMenuMode(true);
    }

    /**
     * Drops the menu, title and ball images so they can be collected before other screen images
     * load.
     */
    private void clearMenuImages() {
        if (menuBackground != null) {
            menuBackground = null;
        }

        if (menuTitleImage != null) {
            menuTitleImage = null;
        }

        if (ballIcon != null) {
            ballIcon = null;
        }
    }

    /**
     * Acts on a menu entry according to its event type. Selected entries open pages, start or
     * restart levels, show help, tables or save prompts, and save or load slots; of these, only
     * type 21 and unknown types also reach super.handleEvent. Changes to the option selectors 4
     * and 12 switch music and vibration, where frameIndex 0 means on.
     */
    public void handleEvent(Event event, boolean selected) {
        if (selected) {
            switch (event.type) {
                case 0:
                    MainApp.instance.mainScreen.resume();
                    return;
                case 1:
                    openScreen(2);
                    return;
                // Opens the high-score menu on page 4 with its background and title images.
                case 2:
                    clearMenuImages();
                    menuBackground = (Image) loadResources(this, "menu.res", "hs_bg.png").get("hs_bg.png");
                    menuTitleImage = (Image) loadResources(this, "menu.res", "hs_menut.png").get("hs_menut.png");
                    menuX = originX;
                    openScreen(4);
                    return;
                case 3:
                    openScreen(3);
                    return;
                // Help: the text is built once and the title image loaded if not already shown.
                // The box is created once, below the title (148 by 136 inside a 152 by 140 frame),
                // with the menu screen as its next screen.
                case 6:
                    textColor = 0xFF6632;
                    backgroundColor = 0xFFFFFF;

                    if (!helpLoaded) {
                        helpText = "<p>Dribble!<br>" +
                                "Football fever is here! Control your character and conquer the dribbling courses.<br><br>" +
                                "Single Player<br>" +
                                "The standard courses. Clear the course under the time limit, and try and beat the Highscores.<br><br>" +
                                "Timed Mode<br>" +
                                "Completed courses in Single Player Mode will be unlocked in Timed Mode. " +
                                "Try and clear the Course in the fastest time possible.</p>" +
                                "<p>Navigation  controls<br>" +
                                "4/Left - Move Left<br>" +
                                "6/Right Move Right<br>" +
                                "2/Up - Increase Speed<br>" +
                                "8/Down - Decrease Speed<br>" +
                                "Left function key or 0 to pause game and returns to main menu.</p>" +
                                "<p>Items<br>" +
                                "<img>2.0.20</img> Avoid the cones!<br>" +
                                "<img>3.0.20</img> Gain a quick boost of speed with these shoes.<br>" +
                                "<img>4.0.16</img> Hurts your foot and slows you down.<br>" +
                                "<img>5.0.17</img> Increases your time by 5 Seconds.<br>" +
                                "<img>6.0.17</img> Decreases your time by 5 Seconds.<br>" +
                                "<img>7.0.18</img> Gold Nuggets increase your score!<br>" +
                                "<img>8.0.14</img> Get an Energy Boost and charge through those cones.</p>" +
                                "<p>About<br>" +
                                "Dribble(c)2006<br>" +
                                "Sample Studio Ltd.<br>" +
                                "www.studio.example<br>" +
                                "info@studio.example<br>" +
                                "Common Version:R_1.24.0<br>" +
                                "Game Version:R_1.0.0</p>";

                        helpLoaded = true;
                    }

                    if (!titleShown) {
                        menuTitleImage = (Image) loadResources(this, "menu.res", "help_menut.png").get("help_menut.png");
                        menuX = originX;
                        titleShown = true;
                    }

                    if (helpForm == null) {
                        drawX = originX + (screenWidth - 148) / 2;
                        drawY = originY + menuTitleImage.getHeight();
                        helpForm = new MessageBox(new Rect(drawX, drawY, 148, 136), new Rect(drawX - 2, drawY - 2, 152, 140), Font.getDefaultFont());
                        helpForm.fixedWidth = true;
                        MainApp.instance.addScreen(helpForm);
                        helpForm.setText(MainApp.instance.mainScreen.helpText, MainApp.instance.mainScreen.menuItems);
                        helpForm.onShow(canvas);
                        helpForm.nextScreen = MainApp.instance.menuScreen;
                    }

                    helpForm.visible = true;
                    helpForm.active = true;
                    setMenuMode(false);
                    MainApp.instance.currentScreen = helpForm;
                    return;
                // Slot entries. With saveChoice 2, the current level is saved to the slot and the
                // Game Saved dialog is shown. With saveChoice -1, the slot's level is loaded,
                // unless its label still reads Slot n, in which case a Not Available box is shown
                // instead.
                case 7:
                case 8:
                case 9: {
                    int slot;
                    if (event.type == 7) {
                        slot = 0;
                    } else if (event.type == 8) {
                        slot = 1;
                    } else {
                        slot = 2;
                    }

                    if (saveChoice == 2) {
                        // The label written is Level plus the 1-based level, which loadSlots later
                        // shows on the entry.
                        saveScore(slot, new StringBuffer().append("Level ").append(level + 1).toString());
                        levelSaved = true;
                        messageTitle = "Game Saved";
                        messageLine1 = "5 to continue";
                        // Restores the choice held from before the slot list, so handleKey
                        // continues the interrupted exit.
                        saveChoice = previousSaveChoice;
                        state = 53;
                        setMenuMode(false);
                        return;
                    }

                    if (saveChoice == -1) {
                        timeAttackMode = false;
                        String slotName = new StringBuffer().append("Slot ").append(slot + 1).toString();
                        // An untouched slot still carries its default label
                        if (slotItems[slot].name.compareTo(slotName) == 0) {
                            int loadGameWidth = 95;
                            int loadGameHeight = 37;
                            drawX = originX + (screenWidth - loadGameWidth) / 2;
                            drawY = originY + (screenHeight - loadGameHeight) / 2;

                            if (messageBox == null) {
                                messageBox = new MessageBox(new Rect(originX, originY, screenWidth, screenHeight), new Rect(drawX, drawY, loadGameWidth, loadGameHeight), Font.getDefaultFont());
                                messageBox.fixedWidth = true;
                                MainApp.instance.addScreen(messageBox);
                                messageBox.setText("<p>Not Available<br><br>5 to continue</p>", null);
                                messageBox.onShow(canvas);
                                messageBox.nextScreen = MainApp.instance.menuScreen;
                            }

                            messageBox.visible = true;
                            messageBox.active = true;
                            setMenuMode(false);
                            MainApp.instance.currentScreen = messageBox;
                            return;
                        }

                        state = 6;
                        MainApp.instance.mainScreen.startLevel(slotScores[slot]);
                    }
                    return;
                }
                case 10:
                    timeAttackMode = false;
                    state = 6;
                    MainApp.instance.mainScreen.startLevel(0);
                    return;
                // Time attack opens the level picker (page 5); back then returns to page 2.
                case 11:
                    timeAttackMode = true;
                    pendingState = 2;
                    openScreen(5);
                    return;
                // Tables are reread from storage each time, and highScoresLoaded is cleared so
                // paint reloads their images.
                case 13:
                    getHallOfFame();
                    state = 51;
                    highScoresLoaded = false;
                    setMenuMode(false);
                    return;
                case 14:
                    for (int i = 0; i < maxLevels; i++) loadTimeScores(i);
                    state = 52;
                    highScoresLoaded = false;
                    setMenuMode(false);
                    return;
                // Back: state takes returnState during openScreen so that updateLevelMenu sees the
                // game's state, pendingState's page opens, and the menu shows in state 10.
                case 15:
                    menuLoaded = false;
                    menuX = -1;
                    state = (byte) returnState;
                    openScreen(pendingState);
                    pendingState = 0;
                    state = 10;
                    return;
                // Main menu. When an unsaved level is being left, neither restart nor continue is
                // enabled and the level was not lost, it first asks to save (saveChoice 0).
                // Otherwise, outside the lose and final-win screens it opens page 0. After losing
                // (54) it adds coinScore and asks for a name unless in time attack; after the
                // final win (55) it shows the name form.
                case 16:
                    if (!levelSaved && !restartItem.enabled && !continueEvent.enabled && returnState != 54) {
                        messageTitle = "Game Not Save";
                        messageLine1 = "5 to save  6 to continue";
                        saveChoice = 0;
                        state = 53;
                        setMenuMode(false);
                        return;
                    }

                    if (returnState != 54 && returnState != 55) {
                        this.menuLoaded = false;
                        this.menuX = -1;
                        this.saveChoice = -1;
                        this.previousSaveChoice = -1;
                        this.returnState = -1;
                        this.openScreen(0);
                        return;
                    }

                    this.menuLoaded = false;
                    this.menuX = -1;
                    this.saveChoice = -1;
                    this.previousSaveChoice = -1;
                    if (this.returnState == 54) {
                        if (!this.timeAttackMode) {
                            this.totalScore += this.coinScore;
                            this.showHighScoreForm("GAME OVER");
                            return;
                        }
                        state = 10;
                        returnState = -1;
                        canvas.clearKeys();
                        openScreen(0);
                        return;
                    }
                    this.showHighScoreForm("YOU WIN");
                    return;
                // Save: saveChoice and previousSaveChoice both become 2, so after saving,
                // handleKey's fire goes to the main menu.
                case 17:
                    saveChoice = 2;
                    previousSaveChoice = saveChoice;
                    openScreen(1);
                    return;
                // Next level: an unsaved level asks first (saveChoice 1); a saved one goes
                // straight on.
                case 18:
                    if (!levelSaved) {
                        messageTitle = "Game Not Save";
                        messageLine1 = "5 to save  6 to continue";
                        saveChoice = 1;
                        state = 53;
                        setMenuMode(false);
                        return;
                    }
                    setMenuMode(false);
                    level++;
                    setupLevel();
                    return;
                // Restart replays the same level.
                case 19:
                    setMenuMode(false);
                    setupLevel();
                    return;
                case 20:
                    openScreen(1);
                    return;
                // Level picker: starts the chosen level (the selector's frameIndex), then passes
                // the event on.
                case 21:
                    state = 6;
                    MainApp.instance.mainScreen.startLevel(selectEvent.frameIndex);
                    break;
                default:
                    break;
            }
            super.handleEvent(event, selected);
        } else {
            switch (event.type) {
                // Music selector: index 0 plays the background music, and any other index stops
                // it.
                case 4:
                    audio.musicEnabled = event.frameIndex == 0;
                    if (!audio.musicEnabled) {
                        audio.stop();
                        break;
                    }
                    audio.playMusic("bg");
                    break;
                // Vibration selector: index 0 enables it, and a short vibrate call follows either
                // way.
                case 12:
                    audio.vibrationEnabled = event.frameIndex == 0;
                    audio.vibrate(2, 500L);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the menu from the current state and progress. The level selector gets labels 1 to
     * bestLevel + 1, capped at maxLevels (bestLevel 3 gives 1 to 4), and its index resets when out
     * of range. Entries are enabled by state, end screens pick a default root entry, and slot
     * labels are reloaded at the end.
     */
    public void updateLevelMenu() {
        int avLvs = MainApp.instance.mainScreen.bestLevel >= maxLevels ? maxLevels : MainApp.instance.mainScreen.bestLevel + 1;
        if (this.selectEvent != null) {
            this.selectEvent.frameCount = avLvs;
            this.selectEvent.labels = new String[avLvs];
            for (int i = 0; i < avLvs; i++) {
                this.selectEvent.labels[i] = String.valueOf(i + 1);
            }

            if (this.selectEvent.frameIndex < 0 || this.selectEvent.frameIndex >= this.selectEvent.frameCount) {
                this.selectEvent.frameIndex = 0;
            }
        }

        if (this.continueEvent != null) {
            // Continue is enabled only in state 3, and the root selection goes to it (0) when
            // paused, otherwise to entry 1.
            this.continueEvent.enabled = this.state == 3;
            MainApp.instance.menuScreen.rootMenu.selectedIndex = this.continueEvent.enabled ? 0 : 1;
            if (MainApp.instance.menuScreen.currentMenu.title.compareTo("Dribble") != 0) {
                MainApp.instance.menuScreen.currentMenu.selectedIndex = 0;
            }

            this.debugText = new StringBuffer().append("miContinue: ").append(this.continueEvent.enabled).toString();
        }

        if (this.playItem != null) {
            this.playItem.enabled = this.state != 54 && this.state != 50 && this.state != 3 && this.state != 53 && this.state != 55;
        }

        if (this.loadItem != null) {
            this.loadItem.enabled = this.state != 54 && this.state != 50 && this.state != 3 && this.state != 53 && this.state != 55;
        }

        if (this.highScoreItem != null) {
            this.highScoreItem.enabled = this.state != 54 && this.state != 50 && this.state != 3 && this.state != 53 && this.state != 55;
        }

        if (this.helpItem != null) {
            this.helpItem.enabled = this.state != 54 && this.state != 50 && this.state != 3 && this.state != 53 && this.state != 55;
        }

        if (this.optionsItem != null) {
            this.optionsItem.enabled = this.state != 54 && this.state != 50 && this.state != 53 && this.state != 55;
        }

        if (this.quitItem != null) {
            this.quitItem.enabled = this.state != 54 && this.state != 50 && this.state != 53 && this.state != 55;
        }

        // Save is offered on the win screens 50 and 55, next on 50 and on the save prompt unless
        // the game was won, and restart only after losing (54).
        if (this.saveItem != null) {
            this.saveItem.enabled = this.state == 50 || this.state == 55 && this.state != 3;
        }

        if (this.nextItem != null) {
            this.nextItem.enabled = this.state == 50 || this.state == 53 && this.returnState != 55 && this.state != 3;
        }

        if (this.restartItem != null) {
            this.restartItem.enabled = this.state == 54 && this.state != 3;
        }

        if (this.mainMenuItem != null) {
            this.mainMenuItem.enabled = this.state == 50 || this.state == 54 || this.state == 55 || this.state == 3 || this.state == 53;
        }

        // End screens start on root entry 6 when save is on, 8 when only restart is on, 7 when
        // save and restart are off, and 9 when next is off too. saveItem, restartItem and nextItem
        // must already be bound here.
        if (this.state == 50 || this.state == 54 || this.state == 53 || this.state == 55) {
            MainApp.instance.menuScreen.rootMenu.selectedIndex = this.saveItem.enabled ? 6 : 8;
            if (!this.saveItem.enabled && !this.restartItem.enabled) {
                MainApp.instance.menuScreen.rootMenu.selectedIndex = 7;
            }
            if (!this.saveItem.enabled && !this.restartItem.enabled && !this.nextItem.enabled) {
                MainApp.instance.menuScreen.rootMenu.selectedIndex = 9;
            }
        }

        loadSlots();
    }

    /**
     * Binds each menu entry to its field by event type so that updateLevelMenu and handleEvent can
     * reach it. The vibration selector (12) starts off, with frameIndex 1 and vibrationEnabled
     * false.
     */
    public void setEvent(Event event) {
        if (event.type == 0) {
            continueEvent = event;
        } else if (event.type == 1) {
            playItem = event;
        } else if (event.type == 2) {
            highScoreItem = event;
        } else if (event.type == 5) {
            quitItem = event;
        } else if (event.type == 6) {
            helpItem = event;
        } else if (event.type == 3) {
            optionsItem = event;
        } else if (event.type == 7) {
            slotItems[0] = event;
        } else if (event.type == 8) {
            slotItems[1] = event;
        } else if (event.type == 9) {
            slotItems[2] = event;
        } else if (event.type == 12) {
            audio.vibrationEnabled = false;
            event.frameIndex = 1;
            event.enabled = true;
        } else if (event.type == 15) {
            backItem = event;
        } else if (event.type == 16) {
            mainMenuItem = event;
        } else if (event.type == 17) {
            saveItem = event;
        } else if (event.type == 18) {
            nextItem = event;
        } else if (event.type == 19) {
            restartItem = event;
        } else if (event.type == 20) {
            loadItem = event;
        } else if (event.type == 21) {
            selectEvent = event;
        }
    }

    /**
     * Releasing the held key stops its repeat; the release of a different key is ignored.
     */
    public void keyReleased(int keyCode) {
        if (keyCode == this.pendingKey) {
            pendingKey = 0;
        }
    }

    /**
     * Records a press for the next refresh. Outside the menu-like states the key is both held and
     * a one-shot, so it acts on the next tick and keeps acting until released.
     */
    public void keyPressed(int keyCode) {
        // Menu-like screens take one key press at a time, without repeat
        if (state != 51 && state != 53 && state != 52) {
            pendingKey = keyCode;
            pendingKeyAction = this.pendingKey;
        } else {
            pendingKeyAction = keyCode;
            pendingKey = 0;
        }
    }

    public long getRepeatDelay() {
        return 100L;
    }

    public void init() {}
}
