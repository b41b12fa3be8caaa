/*
 * Holds the state of a game screen that is a Canvas and can also run on its own thread: flags,
 * counters, camera and scroll values, fixed-size grids, images, menu data and actor arrays. Public
 * fields and the two static bytes are open to other classes. Some arrays are allocated when the
 * object is built, while others start null and must be assigned before they are indexed.
 */
package fun;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// State fields of the main game screen: flags, camera, map, images, menus and actors.
public final class GameScreen extends Canvas implements Runnable
{
    private spook clock;
    private Font font;
    /**
     * Static, so one value is shared by every GameScreen instance, and it persists when a new
     * screen is created; as a byte it holds -128 to 127.
     */
    public static byte difficulty;
    public static byte battleIndex;
    public boolean paused = false;
    private int frameCounter;
    private EndingScreen invite;
    public boolean isFullScreen;
    private boolean blinkOn = false;

    private boolean inBattle = false;

    private short frameCount = 0;
    private short guideCaretX = 0;

    private boolean tutorialComplete;
    private short BoardDirection;
    private short revivePhase;
    public short tick;
    /**
     * Built with two zeroed slots at construction, so it is never null from the start.
     */
    private int[] revivePosition = new int[2];
    public boolean paused2 = false;

    public short screenWidth;

    public short screenHeight;

    private short cursx;

    private short cursy;

    private short camY;

    private int camSpeed;

    private int camState;

    public int scrollX;

    public int scrollY;

    public int curSreenState;
    public int shipHP;
    private int netCountDown;
    private int borderMarginY;
    private byte curInputState;
    /**
     * Allocated eagerly as 20 by 20, which is 400 zero bytes, unlike templateCirP and windRON,
     * which stay null until assigned.
     */
    public byte[][] windRN = new byte[20][20];
    private byte[][] templateCirP = null;
    private int tempBigY;
    private int tempBigX;
    private byte[][] windRON = null;
    /**
     * Same 20 by 20 shape as windRN, but with short cells, so each cell can hold values up to
     * 32767.
     */
    public short[][] grounds = new short[20][20];
    private Image menuImg;
    private Image[] bulletImg = new Image[10];
    private Image[] boxBossMove = new Image[12];
    private Image[] BoxboxBulles = new Image[5];
    private Image[] bulletImg1 = new Image[5];
    private Image iconFigFly;
    private Image blickImg;
    private Image tipsInfo;
    private Image boxMenuArrROund;
    private Image iconFigFlyRound;
    private Image[] boxShipSkill = new Image[2];
    public Image titleImage;
    public Image backgroundImage;
    private Image textPic;
    private Image[] optionIcons = new Image[2];
    private Image frameImage;

    private int topPosition;
    public Image sprayImg;
    public Image monsterImg;
    public Image bossImg;
    public Image fireballImg;
    public Image runeImg;
    public Image loadingImg;
    public Image iconImg;
    public Image digitImg;
    public Image decorImg;
    public Image borderImg;
    public Image panelImg;
    public Image cursorImg;
    /**
     * Null until assigned, unlike the fixed image arrays above, whose lengths are set here but
     * whose slots start null.
     */
    public Image[] bannerImgs = null;
    /**
     * Eight rows of five bytes each, which is 40 cells, all zero at start.
     */
    public byte[][] levelData = new byte[8][5];
    private byte[] stageFlags = new byte[7];
    private byte[] itemCounts = new byte[6];
    public byte windState = 0;
    public byte BlackWind;
    public byte windLevel;
    private short curSenceSpot = 0;
    private byte lastscreenstate;
    private byte curWindSpot;
    private boolean firstRun = true;
    private byte openedWind;
    public short guideTextLen;
    public short menuSpot;
    public byte inputMode = 0;
    private byte lastInputMode = 0;
    private boolean showHud = true;
    private int bulletLastIndex;
    private int explodeTimer;
    private int powerTimer;
    /**
     * The shake offsets and their timer all start at zero, so no offset applies until they are
     * set.
     */
    private int shakeX = 0;
    private int shakeY = 0;
    private int shakeTimer = 0;
    /**
     * Starts at 16 regardless of the font assigned later.
     */
    private int lineHeight = 16;
    private String message = null;

    public short figShipMovingX;

    private int figShipTimer;

    private int figShipIndex;

    private boolean zoningIn;
    private boolean screenUpdate;
    public boolean bossComing;
    public byte curChangeScreen;
    /**
     * Both Vectors start null and must be created before elements are added.
     */
    private Vector messageLines = null;
    public Vector records = null;
    public int score = 0;
    public byte[] powerLevels = new byte[2];
    private String[] menuItems = new String[4];
    /**
     * Has four rows, the same count as the slots in menuItems, and six bytes per row.
     */
    public byte[][] menuStates = new byte[4][6];
    private short menuTimer = 0;
    public Image[] tipsInfoImg = null;
    public int winGameTransSpot = 0;
    public int winGameO;
    /**
     * A 5 by 5 block of ints, which is 25 zeroed cells.
     */
    private int[][] grid = new int[5][5];
    private int tipsX;
    private int tipsY;
    private int tipsInfoTransO = 0;
    private int tipsTimer = 0;

    private boolean statePause;
    public Player player;
    private SoundManager soundManager;
    private Background background;
    private ScoreBoard scoreBoard;
    /**
     * The actor arrays and the single boss and menu objects all start null, so they must be
     * assigned before use.
     */
    public Enemy[] enemies = null;
    private Bullet[] bullets = null;
    private Item[] items = null;
    private Explosion[] explosions = null;
    private Boss boss = null;
    private Menu menu = null;
    private int animFrame;
    private int animTimer;
    private int animIndex;
    private int loadStep = 0;
    private short idleTime = 0;
    /**
     * Left unallocated, so its length is unknown until it is assigned.
     */
    private byte[] saveData;
}
