/*
 * Runs a MIDP game from one Runnable loop that acts as a state machine. The high byte of state
 * picks the screen: logo, title, in-game, loading, sound, help, about or scene. The low byte picks
 * a sub-state within that screen. While setupDone is false, a pass does one-time setup for the current
 * state and then sets setupDone; otherwise it advances one frame, and every pass ends with a repaint
 * and a 50 ms sleep. In-game, trigger rows in triggerTable start a bytecode interpreter over scriptBytes
 * that spawns, moves and animates units; when the interpreter hands back, battleStep steps
 * through moves, skill effects, defeats and item drops.
 */
package game;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Keeps almost all game state in fields shared by run() and the helpers it calls, such as
 * setFocus, placeObject, stepActor and applyPendingMove, so changing what a field means here also
 * changes what those helpers see.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Owner object passed to every unit constructor; it also supplies loadData, loadMap and the
     * hasSave flag read during setup.
     *
     * Shared game data holder: the source of character names, goal texts, dialogues, item and
     * upgrade strings, and the loadData call used after the splash.
     *
     * 宿主MIDlet引用
     */
    private spook host;
    private Font font;
    /**
     * Static, so the values are shared by every instance and keep their value when a new canvas is
     * made.
     */
    public static byte difficulty;
    public static byte battleIndex;
    /**
     * While true, the in-game frame count and dropTimer stop advancing, but triggers, the
     * interpreter and the battleStep steps keep running.
     */
    public boolean paused = false;
    /**
     * Counts unpaused in-game frames from 0 up to 20, then wraps to 0 and adds one to dropTimer.
     */
    private int frameCount;
    /**
     * Scene object that does all the drawing for screen 0x700.
     *
     * 结局画面
     */
    private Scene activeScene;
    public boolean gameOver;
    /**
     * Set during title setup: true only when the record store opens and holds at least two
     * records, false otherwise or on any failure.
     *
     * Read only by the title menu, where it switches menu entry 1 between its highlighted and
     * plain look.
     *
     * 主菜单中“继续”一项是否可用
     */
    private boolean canContinue = false;
    /**
     * Set by the acting battle phases and cleared by the banner and menu phases. On the status
     * page it also opens the yes/no box and freezes the portrait animation.
     *
     * In toolMenuPage 1 this switches the grid menu to its two-choice prompt; the skill step reuses
     * it to record whether the chosen skill's column 2 is 0.
     */
    private boolean inBattle = false;
    /**
     * Shared counter for timed waits: opcodes 20 and 21, steps 16 and 17 and ring sub-states 5 and
     * 6 count it up to a limit. Most transitions zero it first, so one wait's leftover count does
     * not shorten the next.
     *
     * Shared paint counter for fades, slides and portrait frames. Each branch that loops on it
     * either resets it or wraps it before the short can pass 32767.
     *
     * Frame timer for battle sub-states 5 and 6; each resets it to 0 on entry and waits for 16 and
     * 12 ticks respectively.
     *
     * Reset to 0 when dialog 38 closes and when every unit has finished for the turn.
     */
    private short frameCounter = 0;
    private short animFrame = 0;
    /**
     * False means the current state still needs its one-time setup on the next pass; true means
     * setup is done and the per-frame update runs. Changing state without clearing setupDone skips the
     * new state's setup, which the loading screen relies on.
     *
     * Ready gate checked first in paint. Every branch that hands off to a new state clears it.
     *
     * 是否响应按键，游戏当前是否活动
     */
    private boolean setupDone;
    /**
     * The high byte selects the screen (0, 256, 512, 768, 1024, 1280, 1536 or 1792) and the low
     * byte the sub-state. For example, 514 is in-game sub-state 2 and 517 is in-game sub-state 5.
     *
     * High byte selects the screen and low byte the sub-screen within 0x200, so 0x203 is the
     * battle map and 0x201 the free map.
     *
     * 当前游戏状态，高字节区分画面，256为主菜单
     *
     * Set to 517 by the battle code once every party member's state has a zero high byte.
     *
     * Skill highlights in drawWorld are painted only while this equals 515.
     */
    private short state;
    /**
     * The battleStep value that step 16 falls back to when there are no defeated candidates and
     * no experience; every transition into step 16 sets it to 4.
     *
     * battleStep value restored when the level-up steps 18 and 19 finish.
     */
    private short returnStep;
    /**
     * 从子画面返回时恢复的状态
     *
     * Receives the current state when the system menu's third entry leaves for state 0x0500.
     */
    public short returnScreenState;
    /**
     * Tile the camera follows: column in slot 0, row in slot 1. While cameraMoving is set, each
     * moves one tile per frame toward cursorX and cursorY.
     *
     * Mirrors cursorX in slot 0 and cursorY in slot 1, refreshed on every applyPendingMove call.
     */
    private int[] cameraTile = new int[2];
    /**
     * While true in sub-state 3, a frame only animates cameraTile and skips the battleStep steps; it
     * clears itself once both cameraTile values match their targets.
     *
     * 光标移动时的锁定标记
     */
    public boolean cameraMoving = false;
    /**
     * 屏幕宽度/高度
     */
    public short screenWidth;
    public short screenHeight;
    /**
     * 地图绘制时x,y方向上的偏移值
     *
     * Every screen position is the toScreenPos result plus (screenWidth - cameraOffsetX) + scrollX
     * across, and (screenHeight - cameraOffsetY) + scrollY down.
     */
    private short cameraOffsetX;
    private short cameraOffsetY;
    /**
     * 地图绘制的水平基准坐标
     */
    private short mapBaseX;
    /**
     * 游标的x值加上绘图起始偏移值，屏幕上游标位置的绝对坐标
     */
    private int cameraFocusX;
    private int cameraFocusY;
    /**
     * Written by updateCamera: the shift that keeps the cursor on screen, with scrollY also
     * carrying a fixed 16 plus the cursor tile's height lift.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Targets that cameraTile[0] and cameraTile[1] move toward while cameraMoving is set.
     *
     * 光标的目标位置（x/y）
     *
     * cursorX and cursorY are only changed here by applyPendingMove, which keeps them in the range 0
     * to 19.
     *
     * Column and row of the selected tile.
     *
     * Column of the map cursor; the maps are indexed [row][column], so the cell under the cursor
     * is tileMap[cursorY][cursorX].
     */
    public int cursorX;
    /**
     * Row of the map cursor, paired with cursorX as above.
     */
    public int cursorY;
    /**
     * 单位在x、y方向上已走的步数，满4步移动一格
     */
    private int stepCountX;
    /**
     * Step counter for moves along the map y axis, paired with stepCountX; both are class fields rather
     * than per-unit values and return to 0 after four steps.
     */
    private int stepCountY;
    /**
     * 按键状态，0为初始状态
     *
     * Holds 1 to 4 after setKeyAction runs; key codes that map to none of these leave the previous
     * value.
     *
     * Pending adjustment code 1 to 4, consumed and cleared to 0 by applyPendingMove; any other
     * value changes nothing.
     */
    private byte keyAction;
    /**
     * A 20 by 20 grid indexed [row][column] that holds occupant codes; the ring step reads
     * occupants through the moveMask window placed at gridOriginX, gridOriginY.
     *
     * 地图格子占用标记（0为空）
     *
     * Indexed [y][x]; codes 1 to 4 name the hero, windAlly, mageAlly and earthAlly, as mapped by
     * addPartyMember.
     *
     * Indexed [row][column]. 0 means empty; for example 26 is wizards[2] and 1 is the hero. As a byte
     * an entry cannot exceed 127, so group indexes stop at 12.
     *
     * Values 1 to 4 are the four own units, values above 4 are cells that attacks and type-1
     * skills can target, and 0 or less counts as empty when choosing where to move.
     */
    public byte[][] tileMap = new byte[20][20];
    /**
     * Square window produced by buildReachMask; cells equal to 0 mark the tiles whose occupants
     * are collected. It is set to null after each use to free memory.
     *
     * Square mask of side 2*range+1, centred on the unit; 0 marks a cell that can be reached and 1
     * marks one that cannot. Local cell [i][j] is map cell (gridOriginX+j, gridOriginY+i).
     *
     * Square reach grid whose cell [i][z] covers tile (gridOriginX + z, gridOriginY + i); a 0 cell
     * counts as open. It is rebuilt for each query and dropped to null after use so the memory can
     * be reclaimed.
     *
     * A square window placed at gridOriginX/gridOriginY. Cells holding 0 are highlighted.
     *
     * Square reachability grid indexed [row][column] relative to gridOriginX and gridOriginY; 0
     * means usable, and the move step sets unreachable cells to 1. Set to null whenever its step
     * ends.
     */
    private byte[][] moveMask = null;
    /**
     * gridOriginX and gridOriginY give the tileMap position of moveMask's corner; every path node
     * offset is added to them to get an absolute tile.
     *
     * Map cell of moveMask[0][0]; subtracting these from cursor coordinates gives mask
     * coordinates, as passed to findPath.
     */
    private int gridOriginX;
    private int gridOriginY;
    /**
     * Attack table whose rows are {x, y, flag}; flag 0 means the cell can be attacked.
     *
     * Rows of {x, y, flag}. A row with flag 0 marks its tile for highlighting under skills 7 and 13.
     *
     * Rows of {column, row, flag} from buildAttackTargets; a cell is a valid attack or item target
     * only when a row matches the cursor and its flag is 0.
     */
    private byte[][] targetCells = null;
    /**
     * Per-tile attributes indexed [row][column]. The top four bits are a height that raises a
     * repositioned sprite by eight pixels per step.
     *
     * 地图属性，高4位为格子高度
     *
     * Packed cell attributes: bits 0-3 give the attached object plus one, bits 4-7 the tile type,
     * bits 8-11 the side segments, and bits 12-15 the height read by getTileHeight.
     *
     * Indexed [row][column] like tileMap. The top nibble is a height that lifts the tile 8 pixels
     * per level.
     */
    public short[][] attrMap = new short[20][20];
    private Image borderImage;
    /**
     * Indexed by tile type 0 to 8. Entry 9 is the second animation frame for type 8.
     *
     * These three arrays are emptied element by element before the system menu leaves for state
     * 0x0500.
     */
    private Image[] planeImages = new Image[10];
    /**
     * Indexed by the attached-object value 0 to 11 decoded from attrMap.
     */
    private Image[] tileObjectImages = new Image[12];
    /**
     * Right half of a side piece; wallLeftImages is the left half. Both are indexed by a frame index 0
     * to 4.
     */
    private Image[] wallRightImages = new Image[5];
    private Image[] wallLeftImages = new Image[5];
    private Image cursorTileImage;
    private Image cursorBadgeImage;
    private Image textBarImage;
    private Image hudImage;
    private Image fightMenuImage;
    private Image[] fightMenuImages = new Image[2];
    public Image sleepImage;
    public Image endImage;
    private Image menuBgImage;
    private Image[] statusPageImages = new Image[2];
    private Image digitImage;
    /**
     * Set to 1 when opcode 100 moves the game into sub-state 2.
     *
     * Picks the page of sub-screen 2: 1 is the unit status page, 2 the weapon list and 3 the item
     * list. Any other value draws only the background.
     *
     * Sub-screen of state 2: 1 is the 2x2 grid menu, 2 the weapon list, 3 the item list.
     */
    private int toolMenuPage;
    public Image enemy0StandImage;
    public Image enemy0MoveImage;
    public Image enemy0HurtImage;
    public Image enemy1StandImage;
    public Image enemy1MoveImage;
    public Image enemy1HurtImage;
    public Image enemy2StandImage;
    public Image enemy3StandImage;
    public Image enemy3MoveImage;
    public Image enemy3HurtImage;
    public Image bossStandImage;
    public Image bossMoveImage;
    /**
     * Attack images of the attacking enemy, loaded by its startAttack and dropped by its
     * finishAttack.
     *
     * Indexed by menuIndex in battle phase 0x17, so it must be loaded with at least menuIndex + 1
     * entries before that phase.
     *
     * unloadImages clears each entry before dropping the array.
     */
    public Image[] enemyAttackImages = null;
    /**
     * Eight rows of five bytes. New-game setup replaces every row with fresh arrays; chapter
     * advances and drop codes 8 and 9 later overwrite column 0 of single rows.
     *
     * One row for each of 8 weapons: [0] has high nibble 1 when the weapon is owned, [1] is its
     * upgrade level, and [2], [3], [4] feed the two bonus columns in drawWeaponList.
     *
     * Eight weapon rows: a high nibble of 0x1 in column 0 lists the row, and column 1 is its
     * upgrade level 0 to 4. Rows 0-1 belong to hero, 2-3 to windAlly, 4-5 to mageAlly and 6-7 to
     * earthAlly.
     *
     * Eight rows of five bytes, saved and loaded cell by cell in row-major order.
     */
    public byte[][] weaponTable = new byte[8][5];
    /**
     * Seven item counters, zeroed on a new game; drop codes 1 to 7 increment itemCounts[code - 1],
     * and chapter 7 adds two to the last two.
     *
     * Counts for 7 item kinds, indexed in the same order as the cases in applyItemEffect.
     *
     * Count per item kind; only kinds with a positive count are counted into the list size.
     *
     * Seven item slots, read at the same index as host.items and the local descriptions array; a
     * slot with a count of zero or less is hidden from the list.
     */
    private byte[] itemCounts = new byte[7];
    /**
     * Per-kind counters indexed by kind minus 5, covering kinds 5 to 10. Opcode 22 uses the first
     * four as the pool slot to spawn into, and step 17 decrements the entry for each defeated
     * kind.
     *
     * 每种敌人（类型5-10）已放置的数量
     *
     * Per-group unit counts in the order zombies, wizards, thunderGods, kappas, brother, demonKing;
     * resetDoneEnemies touches a group only when its count is positive.
     *
     * A group is searched by focusNextEnemy only when its entry here is positive.
     *
     * Indexed by enemy type minus 5, so releaseEnemyImages accepts types 5 to 10 only.
     */
    private byte[] enemyCounts = new byte[6];
    /**
     * Reset to 0 in sub-state 3 setup. Step 4 compares it with pool lengths to decide when the
     * chapter goal is met and goalMet is granted.
     */
    public byte enemiesKilled = 0;
    /**
     * Chapter number 0 to 8. It selects the title-card subtitle and the victory-goal text, and it
     * is shown as chapter + 1.
     */
    public byte chapter;
    /**
     * Cursor shared by every menu: title rows, status slots, fight menu, magic rows, option images
     * and full-screen pages.
     *
     * On the main menu it wraps over 0..5; the pause and score screens only use 0 and 1.
     *
     * Cursor of whichever menu is active; after a skill is picked it instead holds that skill's
     * row in skillTable.
     */
    public byte menuIndex;
    /**
     * The list menus use this as their size bound: the entry count for the item and skill lists,
     * and count minus one for the weapon list.
     */
    private short listSize = 0;
    /**
     * Sub-state of a ring unit's turn during step 15: 0 picks targets, 2 waits for commandReady, 4
     * closes this unit and looks for the next, and 5 and 6 time the removal of the collected
     * candidates.
     *
     * In the weapon list, 1 shows the two-option popup and 2 shows the message banner. WindRole phase
     * end resets it to 0.
     *
     * Sub-state of the acting unit: 0 plans, 1 starts an attack, 2 waits for commandReady, 3 walks
     * the path, 4 finishes the unit, 5 and 6 time the hit and removal.
     *
     * Weapon list step: 0 browsing, 1 choosing upgrade or equip, 2 showing the result message
     * until confirmed.
     */
    private byte battleSubState;
    /**
     * Two-choice cursor (0 or 1). Each step moves the outline 24 pixels down.
     *
     * Two-way choice (0 or 1) used by the grid menu's prompt and the weapon action choice.
     */
    private byte choiceIndex;
    /**
     * Guards the multi-frame opcodes 11 and 30. While true, their three operands are read once and
     * the flag is cleared; the opcode then repeats every frame, reading no more bytes, until
     * moveDone is true again.
     *
     * Set back to true by stepEnemy once a unit stands on its target tile.
     *
     * Gate for path stepping: a node is consumed only on a frame where this is true, and consuming
     * it sets it false again.
     *
     * Set back to true by stepActor once a unit reaches its target.
     */
    private boolean moveDone = true;
    /**
     * Page index into the intro, ending and villain text arrays. Each finished fade advances it by
     * one.
     */
    private byte textPage;
    /**
     * souls is printed in the weapon list header. soulsGained > 0 switches the experience message to
     * two lines.
     *
     * Spent by weapon upgrades: raising a row from level 0, 1, 2 or 3 costs 200, 250, 400 or 500.
     */
    public short souls;
    /**
     * Cleared together with expGained after the level-up check.
     */
    public short soulsGained;
    /**
     * Set to 1 by step 4 when a chapter goal is met; a kind-2 trigger row consumes it and puts it
     * back to 0.
     */
    public byte goalMet = 0;
    /**
     * Drop result from step 17: 0 means nothing, 1 to 7 select an item counter, and 8 and 9 select
     * fixed weaponTable writes. A kind-3 trigger row applies it.
     *
     * Item number for the pickup banner. The experience message is drawn only while it is 0 or
     * less.
     */
    private byte dropCode = 0;
    /**
     * While false, each paint steps the fade and draws the fade overlay.
     */
    private boolean fadeDone = true;
    /**
     * Operands of the current multi-operand opcode (11, 30, 33, 34 and 35). They are kept in
     * fields so that opcodes spanning several frames still see them on later frames.
     */
    private int argA;
    private int argB;
    private int argC;
    /**
     * Typewriter cursor in dialogues (index of the last visible character). It is also the index
     * into spook.upgrades in phase 0x13.
     *
     * In dialog 13 this is the character index reached in message, with dialogueRow the current page
     * and lastDialogueRow the last page; step 19 reuses it as a press counter.
     */
    private int textIndex = 0;
    /**
     * Selects the row of spook.dialogues shown by the dialogue overlay.
     */
    private int dialogueRow = 0;
    private int lastDialogueRow = 0;
    /**
     * Characters per dialogue page. Each page is split into two rows of half this count, so 16
     * gives two rows of 8.
     *
     * Starts at 16 regardless of the font assigned later.
     *
     * Page width in characters; dialog 13 uses it to jump to the end of the current page.
     */
    private int charsPerPage = 16;
    /**
     * Shared by the weapon-list message banner and the dialogue overlay. It must be non-null
     * whenever either is drawn.
     *
     * Text of dialog 13 and of the weapon upgrade result; null when nothing is shown.
     */
    private String message = null;
    /**
     * Current step of the in-game flow in sub-state 3. Steps 3 to 17 are handled below; loading
     * and a met goal set it to 20, and opcode 29 copies returnScreenState into it.
     *
     * Battle phase selector inside sub-screen 3. For example, 0 is the turn banner, 1 and 2 are
     * side banners, 4 is the fight menu, 9 is magic selection and 0x16 is the goal banner.
     *
     * Map step while state's low byte is 3: 3 pick unit, 4 unit menu, 5 move target, 7 attack
     * target, 9 skill list, 10 skill target, 12 item list, 13 item target, 18 and 19 level-up, and
     * 0x15 to 0x17 the system menus.
     */
    public short battleStep;
    /**
     * Zero-based turn number, shown as turnCount + 1 on the turn banner.
     */
    private int turnCount;
    /**
     * Selects the acting unit. Values 1 to 4 pick the hero, windAlly, mageAlly or earthAlly; in step
     * 15 the last digit is the kind and the tens are the pool index, so 27 means thunderGods[2] and 10
     * means demonKing.
     *
     * One-based index into characterNames for the experience and upgrade messages. The player
     * banner phase resets it to 0.
     *
     * 单位移动时写入地图格子的标记值
     *
     * Tile value 1 to 4 of the unit picked in step 3, used to choose which unit object each action
     * calls.
     */
    private int activeUnitType;
    /**
     * After steps 8, 11 and 14, selects menuIndex 4 instead of 0.
     *
     * Together with unitActed, decides whether a cursor image marks the first or second
     * fight-menu entry. Both are cleared when the enemy banner ends.
     *
     * Set once the picked unit has moved; the unit menu then keeps its cursor at entry 1 or above,
     * cannot cancel back to unit selection, and cancelled sub-steps return to entry 1.
     */
    private boolean unitMoved;
    /**
     * Chooses which menuIndex walkUnitPath sets when a path ends: 4 when true, 1 otherwise.
     *
     * When set without unitMoved, the unit menu only jumps between entries 0 and 4; when set with
     * unitMoved, no navigation happens at all.
     */
    private boolean unitActed;
    /**
     * Gate for waiting work: opcodes 31 and 37, steps 8, 11 and 14 and ring sub-state 2 only move
     * on once it is true. Opcode 31 sets it itself in chapters 4 to 6.
     *
     * Polled in sub-state 2; the battle only moves on to the hit timer once this is true.
     *
     * Cleared whenever an attack, skill or item is committed.
     */
    public boolean commandReady;
    public byte actionResult;
    /**
     * Current path from findPath, a Vector of Route objects whose offset pairs are relative to the
     * grid origin.
     *
     * Path returned by findPath for the chosen move cell; pathIndex is reset with it.
     */
    private Vector movePath = null;
    /**
     * Units collected for the current action. It is set back to null after every action, so null
     * or empty means there are no pending targets.
     *
     * Party members found in reach; after an attack the same Vector holds the members that get hit
     * and removed.
     *
     * Units affected by the committed attack, skill or item, filled through addEnemy and
     * addPartyMember.
     */
    public Vector candidates = null;
    /**
     * Steps 11 and 14 wait until it is 0 or less; each action resets it to 0.
     *
     * Index of the next path node to walk to.
     *
     * Set to 0 when a path is chosen; in the skill step it becomes 1 for a single target or the
     * target count for an area skill.
     */
    public int pathIndex = 0;
    /**
     * Holds {x, y}. Under skill 13 this tile is highlighted as well.
     *
     * Cell where an attack or item step started, so the item step can detect a unit targeting
     * itself.
     */
    public byte[] cursorPos = new byte[2];
    /**
     * Display names of the four skill slots, matching the rows of skillTable.
     */
    private String[] skillLabels = new String[4];
    /**
     * Four skill slots. Column 0 equal to 1 lists the skill, and column 3 is its cost, compared
     * against energy.
     *
     * Has four rows, the same count as the slots in skillLabels, and six bytes per row.
     *
     * Copy of the picked unit's first four skills: column 0 equal to 1 marks usable, column 1
     * picks targets (0 own units 1 to 4, 1 tiles above 4), column 2 equal to 0 means single
     * target, and column 3 is the cost checked against energy.
     */
    public byte[][] skillTable = new byte[4][6];
    /**
     * Points compared with each skill cost to grey out skills that cost more.
     */
    private short energy = 0;
    /**
     * Image set of the current screen. The splash drops it before the title data is loaded.
     *
     * Images loaded for the system menu or the attack result; set to null when that screen is
     * left.
     */
    public Image[] effectImages = null;
    /**
     * When positive after step 16, leads to step 18 instead of returnStep.
     *
     * Amount printed in the experience message.
     */
    public int expGained = 0;
    /**
     * 1 while the script interpreter runs. Opcodes 29 and 100 set it to 3, which hands control to
     * the trigger scan and the battleStep steps.
     *
     * Value 1 enables the overlay layer drawn after the sub-screen.
     *
     * Value 1 sends every key to the dialog handling; the FIRE press with a nonzero pickupMode
     * moves it to 3.
     */
    public int inputMode;
    /**
     * Trigger table of up to five rows. Column 0 is copied to pickupMode and column 1 is the
     * trigger kind (1, 2 or 3). Scanning stops at the first row whose kind is 0, so live rows must
     * stay packed at the front; opcode 9 keeps them packed when it removes one.
     *
     * addTrigger fills the first row whose kind is not positive.
     *
     * Five by five ints that are stored whole in the save record, four bytes per cell.
     */
    private int[][] triggerTable = new int[5][5];
    /**
     * Opcode currently executing. It is kept across frames so a waiting opcode runs again without
     * being read a second time.
     *
     * Chooses the kind of dialogue overlay: 0x0d text box, 0x11 or 0x13 fade, 0x14 chapter card,
     * 0x15 goal banner, 0x26 save prompt.
     *
     * 13 is the paged text dialog, 38 the two-answer dialog that may save.
     */
    private int opcode;
    /**
     * Index of the kind-1 trigger row that started the running script; opcode 9 removes that row.
     */
    private int triggerSlot;
    /**
     * Read position in scriptBytes. Every opcode and operand read advances it by one, and a new game
     * resets it to 0.
     */
    private int bytecodePos = 0;
    /**
     * The interpreter only runs while this is 0; a trigger copies its column 0 here.
     *
     * Zero shows the dialogue overlay chosen by opcode. Any other value shows the item pickup
     * banner.
     */
    private int pickupMode = 0;
    /**
     * When true, the interpreter reads a new opcode. Waiting opcodes leave it false, so the same
     * opcode runs again next frame.
     */
    private boolean fetchNext;
    /**
     * Together with windAlly, mageAlly and earthAlly, these are the four units in slot order 0 to 3.
     * The same order is used for characterNames, status pages and dialogue speaker codes.
     *
     * A state of 0x108 marks a unit as done for the turn and excludes it from selection; a high
     * byte of 0x1 in mageAlly and earthAlly state enables their grid menu entries.
     */
    public ThunderRole hero;
    private WindRole windAlly;
    private MagicSkill mageAlly;
    private Role3 earthAlly;
    /**
     * Role pools filled by opcode 23: zombies holds kind 5, wizards kind 6, thunderGods kind 7 and
     * kappas kind 8, while brother is the single kind 9 and demonKing the single kind 10. Opcodes 22,
     * 30, 32 and 34 and steps 4, 15 and 17 index into them.
     *
     * The actor arrays and the single brother and demonKing all start null, so they must be
     * assigned before use.
     *
     * The six unit groups are checked in this order by focusNextEnemy and match enemyCounts
     * indexes 0 to 5. Tile kinds 5 to 8 index the four arrays, kind 9 is brother and kind 0 is demonKing.
     */
    public EnemyAttack[] zombies = null;
    private Bullet[] wizards = null;
    private EnemyThunder[] thunderGods = null;
    private TongueAttack[] kappas = null;
    private ThunderSkill brother = null;
    private BossAttack demonKing = null;
    /**
     * Fade colour built by opcode 17, with fadeAlpha in the top byte over the 24-bit fadeRgb.
     */
    private int fadeColor;
    private int fadeRgb;
    private int fadeAlpha;
    /**
     * Counts 20-frame blocks of unpaused in-game time; reaching the limit switches to scene state
     * 1792.
     */
    private int dropTimer = 0;
    /**
     * Holds the in-game state that was active when the timer switched to 1792.
     */
    private short gravity = 0;
    /**
     * Script bytes read by the interpreter at bytecodePos. Each opcode is followed by a fixed
     * number of operand bytes for that opcode, so a wrong operand count shifts every following
     * read.
     */
    private byte[] scriptBytes;

    /**
     * Builds the canvas for its MIDlet: full screen (the 176x208 play area sits inside a 240x320
     * border), the map camera constants, the border frame, the four party units, the story script
     * and the trial scene. The units must not read host.canvas yet, so no updateStats here.
     */
    public GameCanvas(spook midlet) {
        host = midlet;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        screenWidth = 176;
        screenHeight = 208;
        mapBaseX = 320;
        cameraOffsetX = 640;
        cameraOffsetY = 352;
        borderImage = spook.loadImage("special/border.png");
        hero = new ThunderRole(midlet);
        windAlly = new WindRole(midlet);
        mageAlly = new MagicSkill(midlet);
        earthAlly = new Role3(midlet);
        try {
            InputStream in = getClass().getResourceAsStream("/res/mapdata/script.bin");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            scriptBytes = bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        activeScene = new Scene(midlet);
    }



    /**
     * Returns from the trial scene to the in-game state it interrupted.
     */
    final void leaveScene() {
        state = gravity;
    }

    /**
     * Loops until gameOver is true. Each pass either runs setup for the current state or advances
     * one frame, then repaints and sleeps 50 ms, so a frame takes at least 50 ms plus the work
     * done in it.
     */
    public final void run() {
        while (!gameOver) {
            // Setup pass: switching on the screen byte prepares the images and variables of the
            // state just entered.
            if (!setupDone) {
                switch (state & 0xff00) {
                    case 0:
                        // The logo screen needs only one image, and frameCounter is zeroed so its
                        // display can be timed from the start.
                        this.effectImages = new Image[1];
                        this.effectImages[0] = spook.loadImage("title/logo0.png");
                        this.frameCounter = 0;
                        break;
                    case 256:
                        // Title screen: the menu starts on its first entry, and the record store
                        // check below sets canContinue.
                        this.menuIndex = 0;
                        this.effectImages = new Image[3];
                        this.effectImages[0] = spook.loadImage("title/title.png");
                        this.effectImages[1] = spook.loadImage("title/word0.png");
                        this.effectImages[2] = spook.loadImage("title/word1.png");
                        try {
                            RecordStore store;
                            // With createIfNecessary false, opening throws when the store does not
                            // exist, and the catch below turns that into canContinue false. Two or
                            // more records set canContinue true.
                            if ((store = RecordStore.openRecordStore("sot", false)).getNumRecords() >= 2) {
                                this.canContinue = true;
                            } else {
                                this.canContinue = false;
                            }
                            store.closeRecordStore();
                            System.gc();
                            break;
                        } catch (Exception ex) {
                            // Any failure while opening or counting records is handled the same as
                            // an empty store.
                            ex.printStackTrace();
                            this.canContinue = false;
                            break;
                        }
                    case 512:
                        // In-game setup depends on the sub-state; sub-states without a case need
                        // no setup.
                        switch (this.state & 0xff) {
                            case 0:
                                {
                                    // Sub-state 0 starts a new game: counters and the chapter go
                                    // back to zero, and the four main actors are rebuilt from
                                    // scratch.
                                    this.chapter = 0;
                                    this.frameCounter = 0;
                                    this.animFrame = 0;
                                    this.textPage = 0;
                                    this.menuIndex = 0;
                                    this.souls = 0;
                                    // The old actors' stand, move and hurt images are released
                                    // before the collection and the 500 ms pause, so the new
                                    // actors are created after that memory can be reclaimed. This
                                    // step expects all four actors to exist already.
                                    this.hero.standImg = null;
                                    this.hero.moveImg = null;
                                    this.hero.hurtImg = null;
                                    this.hero = null;
                                    this.windAlly.standImg = null;
                                    this.windAlly.moveImg = null;
                                    this.windAlly.hurtImg = null;
                                    this.windAlly = null;
                                    this.mageAlly.standImg = null;
                                    this.mageAlly.moveImg = null;
                                    this.mageAlly.hurtImg = null;
                                    this.mageAlly = null;
                                    this.earthAlly.standImg = null;
                                    this.earthAlly.moveImg = null;
                                    this.earthAlly.hurtImg = null;
                                    this.earthAlly = null;
                                    System.gc();
                                    spook.sleep(500);
                                    this.hero = new ThunderRole(this.host);
                                    this.windAlly = new WindRole(this.host);
                                    this.mageAlly = new MagicSkill(this.host);
                                    this.earthAlly = new Role3(this.host);
                                    // The script restarts from its first byte for the new game.
                                    this.bytecodePos = 0;
                                    // Clears columns 0 to 2 of every trigger row. Column 1 being 0
                                    // ends the trigger scan, so the table starts empty.
                                    for (int idx = 0; idx < 5; idx++) {
                                        this.triggerTable[idx][0] = 0;
                                        this.triggerTable[idx][1] = 0;
                                        this.triggerTable[idx][2] = 0;
                                    }
                                    // Called with the chapter just reset to 0, before the images
                                    // are loaded.
                                    this.addTrigger(0, 1, this.chapter, 0, 0);
                                    this.loadImages();
                                    // Every item counter starts at zero in a new game.
                                    for (int idx = 0; idx < this.itemCounts.length; idx++) {
                                        this.itemCounts[idx] = 0;
                                    }
                                    // Builds new row arrays on every new game. System.arraycopy
                                    // copies only the row references, so weaponTable now shares these
                                    // fresh rows and changes made during the previous game do not
                                    // carry over.
                                    byte[][] weaponRows = new byte[8][];
                                    byte[] row1 = new byte[5];
                                    row1[0] = 16;
                                    row1[2] = 16;
                                    row1[3] = 4;
                                    weaponRows[0] = row1;
                                    byte[] row2 = new byte[5];
                                    row2[2] = 30;
                                    row2[3] = 3;
                                    weaponRows[1] = row2;
                                    byte[] row3 = new byte[5];
                                    row3[0] = 17;
                                    row3[2] = 10;
                                    row3[3] = 2;
                                    row3[4] = 1;
                                    weaponRows[2] = row3;
                                    byte[] row4 = new byte[5];
                                    row4[0] = 1;
                                    row4[2] = 19;
                                    row4[3] = 2;
                                    row4[4] = 3;
                                    weaponRows[3] = row4;
                                    byte[] row5 = new byte[5];
                                    row5[0] = 2;
                                    row5[2] = 10;
                                    row5[3] = 2;
                                    row5[4] = 1;
                                    weaponRows[4] = row5;
                                    byte[] row6 = new byte[5];
                                    row6[0] = 2;
                                    row6[2] = 17;
                                    row6[3] = 2;
                                    row6[4] = 2;
                                    weaponRows[5] = row6;
                                    byte[] row7 = new byte[5];
                                    row7[0] = 3;
                                    row7[2] = 15;
                                    row7[3] = 4;
                                    weaponRows[6] = row7;
                                    byte[] row8 = new byte[5];
                                    row8[0] = 3;
                                    row8[2] = 20;
                                    row8[3] = 4;
                                    weaponRows[7] = row8;
                                    System.arraycopy(weaponRows, 0, this.weaponTable, 0, 8);
                                    break;
                                }
                            case 2:
                                // Sub-state 2 only needs its frame counter zeroed.
                                this.frameCounter = 0;
                                break;
                            case 3:
                                // Starting at -10 means any count up from here takes ten more
                                // passes to reach a given limit than a count starting from 0.
                                this.frameCounter = -10;
                                this.animFrame = 0;
                                this.menuIndex = 0;
                                this.choiceIndex = 0;
                                // Sub-state 3 setup: resets the fade, movement, turn count, step,
                                // acting unit and enemiesKilled before the turn flow begins at step
                                // 0.
                                this.initFade();
                                this.fadeDone = false;
                                this.turnCount = 0;
                                this.battleStep = 0;
                                this.activeUnitType = 0;
                                this.enemiesKilled = 0;
                                // Passes the hero's tile to setFocus. This call runs while setupDone is
                                // still false, and opcode 14 clears setupDone around its own call to
                                // match.
                                this.setFocus(this.hero.tileX, this.hero.tileY);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 768:
                        // Loading screen: loads data set 1, then primes the interpreter so the
                        // script runs from the first in-game frame.
                        this.host.loadData(1);
                        this.pickupMode = 0;
                        this.inputMode = 1;
                        // setupDone is set here, and state is set to 513 below without clearing it, so
                        // the next pass goes straight to the in-game update.
                        this.setupDone = true;
                        this.inBattle = false;
                        this.fetchNext = true;
                        this.moveDone = true;
                        this.commandReady = true;
                        this.frameCounter = 0;
                        this.animFrame = 0;
                        this.menuIndex = 0;
                        this.choiceIndex = 0;
                        this.loadImages();
                        // Sub-state 1 is the only state in which kind-1 trigger rows fire.
                        this.state = 513;
                        // Step 20 is not handled by the battleStep switch, so nothing there runs
                        // until a later change.
                        this.battleStep = 20;
                        break;
                    case 1024:
                        this.effectImages = new Image[3];
                        this.effectImages[1] = spook.loadImage("title/sound0.png");
                        this.effectImages[2] = spook.loadImage("title/sound1.png");
                        this.effectImages[0] = spook.loadImage("title/title.png");
                        // Sound screen: the menu starts at entry 0 when the host has a save,
                        // otherwise at entry 1.
                        if (this.host.hasSave) {
                            this.menuIndex = 0;
                            break;
                        }
                        this.menuIndex = 1;
                        break;
                    case 1280:
                        this.effectImages = new Image[3];
                        // Help screen: a background and two help pages.
                        this.effectImages[0] = spook.loadImage("special/menu_bg.png");
                        this.effectImages[1] = spook.loadImage("title/help0.png");
                        this.effectImages[2] = spook.loadImage("title/help1.png");
                        this.menuIndex = 0;
                        break;
                    case 1536:
                        this.effectImages = new Image[2];
                        // About screen: a background and one page.
                        this.effectImages[0] = spook.loadImage("special/menu_bg.png");
                        this.effectImages[1] = spook.loadImage("title/about.png");
                        this.menuIndex = 0;
                        break;
                    // Scene state 1792 and any other screen need no setup.
                    default:
                        break;
                }
                // Marks setup as done so the following passes run the per-frame update, then
                // requests a repaint so the new screen is drawn at once.
                this.setupDone = true;
                repaint();
            } else {
                // Per-frame update. Only the scene and in-game screens have logic here; the others
                // only repaint.
                if ((state & 0xff00) == 1792) {
                    // The scene object updates itself while the screen byte is 1792.
                    activeScene.update();
                } else if ((state & 0xff00) == 512) {
                    if (!paused) {
                        // At 50 ms per pass, 20 frames is slightly over a second, so dropTimer
                        // roughly counts seconds of unpaused play.
                        frameCount++;
                        if (frameCount == 20) {
                            this.dropTimer++;
                            frameCount = 0;
                        }
                        int timer = this.dropTimer;
                        // once the timer reaches the limit, remember the state and switch to scene 1792
                        if (timer >= Scene.toInt("40")) {
                            // The switch takes effect on the next pass. The rest of this pass
                            // still runs with state 1792, whose low byte 0 matches no sub-state
                            // case below.
                            gravity = state;
                            state = 1792;
                        }
                    }
                    // Trigger scan, done only while the interpreter is idle. The first row whose
                    // condition holds starts a script and ends the scan.
                    if (inputMode != 1) {
                        for (int idx = 0; idx < 5 && this.triggerTable[idx][1] != 0; idx++) {
                            // A kind-1 row fires only in sub-state 1 and records its slot in
                            // triggerSlot, so opcode 9 can later remove this row.
                            if (this.triggerTable[idx][1] == 1) {
                                if (this.state == 513) {
                                    this.triggerSlot = idx;
                                    this.pickupMode = this.triggerTable[idx][0];
                                    this.setupDone = true;
                                    this.inputMode = 1;
                                    this.inBattle = false;
                                    this.fetchNext = true;
                                    this.moveDone = true;
                                    this.commandReady = true;
                                    this.frameCounter = 0;
                                    break;
                                }
                            } else if (this.triggerTable[idx][1] == 2) {
                                // A kind-2 row needs a pending goalMet and consumes it, so each met
                                // goal starts its script once.
                                if (this.goalMet > 0) {
                                    this.pickupMode = this.triggerTable[idx][0];
                                    this.inputMode = 1;
                                    this.inBattle = false;
                                    this.fetchNext = true;
                                    this.moveDone = true;
                                    this.commandReady = true;
                                    this.setupDone = true;
                                    this.frameCounter = 0;
                                    this.animFrame = 0;
                                    this.goalMet = 0;
                                    break;
                                }
                            } else if (this.triggerTable[idx][1] == 3 && this.dropCode > 0) {
                                // A kind-3 row applies the pending drop. For example, dropCode 3
                                // adds one to itemCounts[2], while codes 8 and 9 write fixed
                                // values into column 0 of weaponTable rows 3 and 7.
                                this.pickupMode = this.triggerTable[idx][0];
                                this.inputMode = 1;
                                this.fetchNext = true;
                                if (this.dropCode <= 7) {
                                    this.itemCounts[this.dropCode - 1]++;
                                    break;
                                }
                                if (this.dropCode == 8) {
                                    this.weaponTable[3][0] = 17;
                                    break;
                                }
                                if (this.dropCode == 9) {
                                    this.weaponTable[7][0] = 19;
                                }
                                break;
                            }
                        }
                    }
                    // The interpreter runs only while inputMode is 1 and pickupMode is 0.
                    if (this.inputMode == 1) {
                        if (this.pickupMode == 0) {
                            // script interpreter: reads opcodes from scriptBytes until one has to wait
                            int idx = 1;
                            // idx is reused as a loop flag. An opcode that finishes at once sets
                            // it to 1 so the next opcode runs in the same frame; a waiting opcode
                            // continues without setting it, which ends the loop for this frame
                            // with fetchNext still false.
                            while (idx != 0) {
                                idx = 0;
                                if (this.fetchNext) {
                                    this.fetchNext = false;
                                    // Reads the opcode only when the previous one has finished,
                                    // then advances bytecodePos past it.
                                    this.opcode = this.scriptBytes[this.bytecodePos++];
                                }
                                switch (this.opcode) {
                                    // Opcode 9 removes the trigger row at triggerSlot by shifting the
                                    // rows below it up by one; the last slot is simply cleared.
                                    // With slot 1, rows 2 to 4 move to rows 1 to 3, and row 4's
                                    // columns 0 to 2 become 0.
                                    case 9:
                                        {
                                            int idx2 = 0;
                                            while (idx2 < 5) {
                                                if (idx2 != this.triggerSlot) {
                                                    idx2++;
                                                    continue;
                                                }
                                                if (idx2 != 4) {
                                                    for (int idx3 = idx2; idx3 < 4; idx3++) {
                                                        this.triggerTable[idx3][0] = this.triggerTable[idx3 + 1][0];
                                                        this.triggerTable[idx3][1] = this.triggerTable[idx3 + 1][1];
                                                        this.triggerTable[idx3][2] = this.triggerTable[idx3 + 1][2];
                                                        this.triggerTable[idx3][3] = this.triggerTable[idx3 + 1][3];
                                                        this.triggerTable[idx3][4] = this.triggerTable[idx3 + 1][4];
                                                        this.triggerTable[idx3 + 1][0] = 0;
                                                        this.triggerTable[idx3 + 1][1] = 0;
                                                        this.triggerTable[idx3 + 1][2] = 0;
                                                    }
                                                    break;
                                                }
                                                this.triggerTable[idx2][0] = 0;
                                                this.triggerTable[idx2][1] = 0;
                                                this.triggerTable[idx2][2] = 0;
                                                break;
                                            }
                                            this.fetchNext = true;
                                            idx = 1;
                                            continue;
                                        }
                                    case 10:
                                        {
                                            // Opcode 10 takes four operands: a unit type from 1 to
                                            // 4 picks the main actor, and the other three bytes
                                            // are passed to placeObject. Any other type still
                                            // consumes all four bytes.
                                            byte unitType = this.scriptBytes[this.bytecodePos++];
                                            byte tileX = this.scriptBytes[this.bytecodePos++];
                                            byte tileY = this.scriptBytes[this.bytecodePos++];
                                            byte dir = this.scriptBytes[this.bytecodePos++];
                                            if (unitType == 1) {
                                                this.placeObject(this.hero, unitType, tileX, tileY, dir);
                                            } else if (unitType == 2) {
                                                this.placeObject(this.windAlly, unitType, tileX, tileY, dir);
                                            } else if (unitType == 3) {
                                                this.placeObject(this.mageAlly, unitType, tileX, tileY, dir);
                                            } else if (unitType == 4) {
                                                this.placeObject(this.earthAlly, unitType, tileX, tileY, dir);
                                            }
                                            this.fetchNext = true;
                                            idx = 1;
                                            continue;
                                        }
                                    case 11:
                                        // Opcode 11 moves a main actor over several frames; its
                                        // operands are read only on the first frame.
                                        if (this.moveDone) {
                                            this.moveDone = false;
                                            this.argA = this.scriptBytes[this.bytecodePos++];
                                            this.argB = this.scriptBytes[this.bytecodePos++];
                                            this.argC = this.scriptBytes[this.bytecodePos++];
                                        }
                                        // The chosen actor's state is set to 257 on every frame
                                        // before stepActor advances it.
                                        if (this.argA == 1) {
                                            this.hero.state = 257;
                                            this.stepActor(this.hero, this.argA, this.argB, this.argC);
                                        } else if (this.argA == 2) {
                                            this.windAlly.state = 257;
                                            this.stepActor(this.windAlly, this.argA, this.argB, this.argC);
                                        } else if (this.argA == 3) {
                                            this.mageAlly.state = 257;
                                            this.stepActor(this.mageAlly, this.argA, this.argB, this.argC);
                                        } else if (this.argA == 4) {
                                            this.earthAlly.state = 257;
                                            this.stepActor(this.earthAlly, this.argA, this.argB, this.argC);
                                        }
                                        // The opcode ends once moveDone has become true again;
                                        // until then it runs once per frame.
                                        if (this.moveDone) {
                                            this.fetchNext = true;
                                        }
                                        continue;
                                    case 12:
                                        // Opcode 12 reads two operand bytes as unsigned values. A
                                        // byte of -1 becomes int -1, shifting left 24 gives
                                        // 0xFF000000, and the unsigned right shift by 24 gives
                                        // 255, so both counts range from 0 to 255.
                                        this.textIndex = 0;
                                        this.dialogueRow = this.scriptBytes[this.bytecodePos++] << 24 >>> 24;
                                        this.lastDialogueRow = this.scriptBytes[this.bytecodePos++] << 24 >>> 24;
                                        this.fetchNext = true;
                                        idx = 1;
                                        continue;
                                    case 14:
                                        {
                                            // Opcode 14 takes a column, then a row.
                                            byte col = this.scriptBytes[this.bytecodePos++];
                                            byte row = this.scriptBytes[this.bytecodePos++];
                                            // setupDone is cleared for the call and set again
                                            // afterwards, so setFocus sees the same setupDone value as
                                            // in sub-state 3 setup, where it is also called.
                                            this.setupDone = false;
                                            this.setFocus(col, row);
                                            this.setupDone = true;
                                            this.fetchNext = true;
                                            idx = 1;
                                            continue;
                                        }
                                    case 15:
                                        // Opcode 15 clears the tiles and continues at once.
                                        this.clearTileMap();
                                        this.fetchNext = true;
                                        idx = 1;
                                        continue;
                                    case 16:
                                        {
                                            // Opcode 16 resets the fade colour, rgb and alpha to
                                            // zero so opcode 17 starts from a fully clear value.
                                            this.fadeColor = 0;
                                            this.fadeRgb = 0;
                                            this.fadeAlpha = 0;
                                            idx = 1;
                                            this.fetchNext = true;
                                            continue;
                                        }
                                    case 17:
                                        {
                                            // Opcode 17 uses fadeAlpha before adding 2 to it, so
                                            // the colours use alpha 0, 2 and so on up to 14. After
                                            // the eighth frame fadeAlpha is 16, which passes the
                                            // test, and the next opcode is fetched.
                                            this.fadeColor = this.fadeAlpha << 24 | this.fadeRgb;
                                            this.fadeAlpha += 2;
                                            if (this.fadeAlpha > 15) {
                                                this.fetchNext = true;
                                            }
                                            continue;
                                        }
                                    case 18:
                                        // Opcode 18 reinitialises the fade and continues in the
                                        // same frame.
                                        this.initFade();
                                        idx = 1;
                                        this.fetchNext = true;
                                        continue;
                                    case 19:
                                        // Opcode 19 calls stepFade once per frame until it returns
                                        // true.
                                        if (this.stepFade()) {
                                            this.fetchNext = true;
                                        }
                                        continue;
                                    case 20:
                                        // Opcode 20 waits 20 frames, and opcode 21 below waits 25.
                                        // Both reset frameCounter when done so the next timed wait
                                        // starts from zero.
                                        this.frameCounter++;
                                        if (this.frameCounter >= 20) {
                                            this.frameCounter = 0;
                                            this.fetchNext = true;
                                        }
                                        continue;
                                    case 21:
                                        this.frameCounter++;
                                        if (this.frameCounter >= 25) {
                                            this.frameCounter = 0;
                                            this.fetchNext = true;
                                        }
                                        continue;
                                    case 22:
                                        {
                                            // Opcode 22 spawns a unit of kind 5 to 10 with three
                                            // placement operands. Kinds 5 to 8 use
                                            // enemyCounts[kind - 5] as the pool slot, while kinds
                                            // 9 and 10 use their single unit. frameCounter and
                                            // animFrame restart for the spawn.
                                            byte unitType = this.scriptBytes[this.bytecodePos++];
                                            byte tileX = this.scriptBytes[this.bytecodePos++];
                                            byte tileY = this.scriptBytes[this.bytecodePos++];
                                            byte dir = this.scriptBytes[this.bytecodePos++];
                                            if (unitType == 5) {
                                                this.spawnEnemy(this.zombies[this.enemyCounts[0]], tileX, tileY, dir);
                                            } else if (unitType == 6) {
                                                this.spawnEnemy(this.wizards[this.enemyCounts[1]], tileX, tileY, dir);
                                            } else if (unitType == 7) {
                                                this.spawnEnemy(this.thunderGods[this.enemyCounts[2]], tileX, tileY, dir);
                                            } else if (unitType == 8) {
                                                this.spawnEnemy(this.kappas[this.enemyCounts[3]], tileX, tileY, dir);
                                            } else if (unitType == 9) {
                                                this.spawnEnemy(this.brother, tileX, tileY, dir);
                                            } else if (unitType == 10) {
                                                this.spawnEnemy(this.demonKing, tileX, tileY, dir);
                                            }
                                            idx = 1;
                                            this.fetchNext = true;
                                            this.frameCounter = 0;
                                            this.animFrame = 0;
                                            continue;
                                        }
                                    case 23:
                                        {
                                            // Opcode 23 always reads six operand bytes: counts for
                                            // the four pools, then flags for brother and demonKing. A
                                            // count or flag of zero or less leaves the existing
                                            // array or unit in place.
                                            byte zombieCount;
                                            if ((zombieCount = this.scriptBytes[this.bytecodePos++]) > 0) {
                                                this.zombies = new EnemyAttack[zombieCount];
                                                for (int idx2 = 0; idx2 < zombieCount; idx2++) {
                                                    this.zombies[idx2] = new EnemyAttack(this.host);
                                                }
                                            }
                                            byte wizardCount;
                                            if ((wizardCount = this.scriptBytes[this.bytecodePos++]) > 0) {
                                                this.wizards = new Bullet[wizardCount];
                                                for (int idx2 = 0; idx2 < wizardCount; idx2++) {
                                                    this.wizards[idx2] = new Bullet(this.host);
                                                }
                                            }
                                            byte thunderGodCount;
                                            if ((thunderGodCount = this.scriptBytes[this.bytecodePos++]) > 0) {
                                                this.thunderGods = new EnemyThunder[thunderGodCount];
                                                for (int idx2 = 0; idx2 < thunderGodCount; idx2++) {
                                                    this.thunderGods[idx2] = new EnemyThunder(this.host);
                                                }
                                            }
                                            byte kappaCount;
                                            if ((kappaCount = this.scriptBytes[this.bytecodePos++]) > 0) {
                                                this.kappas = new TongueAttack[kappaCount];
                                                for (int idx2 = 0; idx2 < kappaCount; idx2++) {
                                                    this.kappas[idx2] = new TongueAttack(this.host);
                                                }
                                            }
                                            if (this.scriptBytes[this.bytecodePos++] > 0) {
                                                this.brother = new ThunderSkill(this.host);
                                            }
                                            if (this.scriptBytes[this.bytecodePos++] > 0) {
                                                this.demonKing = new BossAttack(this.host);
                                            }
                                            idx = 1;
                                            this.fetchNext = true;
                                            continue;
                                        }
                                    case 24:
                                        // Opcode 24 passes five operands in order, since Java
                                        // evaluates the arguments left to right and each one
                                        // advances bytecodePos.
                                        this.addTrigger(this.scriptBytes[this.bytecodePos++], this.scriptBytes[this.bytecodePos++], this.scriptBytes[this.bytecodePos++], this.scriptBytes[this.bytecodePos++],
                                                this.scriptBytes[this.bytecodePos++]);
                                        idx = 1;
                                        this.fetchNext = true;
                                        continue;
                                    case 25:
                                        // Opcode 25 calls clearEnemies and continues at once.
                                        this.clearEnemies();
                                        idx = 1;
                                        this.fetchNext = true;
                                        continue;
                                    case 26:
                                        // Opcode 26 advances the chapter and clears the turn and
                                        // animation counters. In some chapters it then writes
                                        // column 0 of a weaponTable row, sets skillTable[3][0] on one
                                        // actor, or in chapter 7 adds two to each of the last two
                                        // item counters.
                                        this.chapter++;
                                        this.turnCount = 0;
                                        this.frameCounter = 0;
                                        this.animFrame = 0;
                                        if (this.chapter == 2) {
                                            this.weaponTable[4][0] = 18;
                                        } else if (this.chapter == 3) {
                                            this.mageAlly.skillTable[3][0] = 1;
                                        } else if (this.chapter == 5) {
                                            this.weaponTable[6][0] = 19;
                                            this.windAlly.skillTable[3][0] = 1;
                                        } else if (this.chapter == 6) {
                                            this.weaponTable[5][0] = 18;
                                            this.earthAlly.skillTable[3][0] = 1;
                                        } else if (this.chapter == 7) {
                                            this.weaponTable[1][0] = 16;
                                            this.itemCounts[5] += 2;
                                            this.itemCounts[6] += 2;
                                            this.hero.skillTable[3][0] = 1;
                                        }
                                        idx = 1;
                                        this.fetchNext = true;
                                        continue;
                                    case 27:
                                        // Opcode 27 loads the map for the current chapter, so a
                                        // preceding opcode 26 decides which one.
                                        this.host.loadMap(this.chapter);
                                        idx = 1;
                                        this.fetchNext = true;
                                        continue;
                                    case 28:
                                        {
                                            byte unitType;
                                            // Opcode 28 reinitialises a main actor at its current
                                            // tile and direction, taking one operand for the unit
                                            // type.
                                            if ((unitType = this.scriptBytes[this.bytecodePos++]) == 1) {
                                                this.placeObject(this.hero, 1, this.hero.tileX, this.hero.tileY, this.hero.dir);
                                            } else if (unitType == 2) {
                                                this.placeObject(this.windAlly, 2, this.windAlly.tileX, this.windAlly.tileY, this.windAlly.dir);
                                            } else if (unitType == 3) {
                                                this.placeObject(this.mageAlly, 3, this.mageAlly.tileX, this.mageAlly.tileY, this.mageAlly.dir);
                                            } else if (unitType == 4) {
                                                this.placeObject(this.earthAlly, 4, this.earthAlly.tileX, this.earthAlly.tileY, this.earthAlly.dir);
                                            }
                                            idx = 1;
                                            this.fetchNext = true;
                                            continue;
                                        }
                                    case 29:
                                        // Opcode 29 copies returnScreenState into battleStep and breaks
                                        // out of the switch, which sets inputMode to 3 and ends
                                        // the script run.
                                        this.battleStep = this.returnScreenState;
                                        break;
                                    case 30:
                                        // Opcode 30 works like opcode 11 but moves zombies[0] for
                                        // type 5 or demonKing for type 10. It records the type in
                                        // activeUnitType and repeats until moveDone is true
                                        // again.
                                        if (this.moveDone) {
                                            this.moveDone = false;
                                            this.argA = this.scriptBytes[this.bytecodePos++];
                                            this.argB = this.scriptBytes[this.bytecodePos++];
                                            this.argC = this.scriptBytes[this.bytecodePos++];
                                        }
                                        if (this.argA == 5) {
                                            this.zombies[0].state = 1;
                                            this.activeUnitType = 5;
                                            this.stepEnemy(this.zombies[0], this.argB, this.argC);
                                        } else if (this.argA == 10) {
                                            this.demonKing.state = 1;
                                            this.activeUnitType = 10;
                                            this.stepEnemy(this.demonKing, this.argB, this.argC);
                                        }
                                        if (this.moveDone) {
                                            this.fetchNext = true;
                                        }
                                        continue;
                                    case 31:
                                        // Opcode 31 waits on a chapter's acting unit reaching
                                        // frame 8. In chapters 2 and 3 mageAlly's frame
                                        // switches zombies[0], and in chapter 3 also zombies[1],
                                        // into state 4. Chapters 4 to 6 set commandReady
                                        // themselves. In chapter 8 earthAlly's frame puts demonKing
                                        // into state 4. The check against state 4 makes each
                                        // switch happen once, so frame is not reset to 0 on every
                                        // pass.
                                        if (this.chapter != 2 && this.chapter != 3) {
                                            if (this.chapter == 4) {
                                                if (this.windAlly.frame >= 8) {
                                                    this.commandReady = true;
                                                }
                                            } else if (this.chapter == 5) {
                                                if (this.earthAlly.frame >= 8) {
                                                    this.commandReady = true;
                                                }
                                            } else if (this.chapter == 6) {
                                                if (this.hero.frame >= 8) {
                                                    this.commandReady = true;
                                                }
                                            } else if (this.chapter == 8 && this.earthAlly.frame >= 8 && this.demonKing.state != 4) {
                                                this.demonKing.state = 4;
                                                this.demonKing.frame = 0;
                                            }
                                        } else if (this.mageAlly.frame >= 8) {
                                            if (this.zombies[0].state != 4) {
                                                this.zombies[0].state = 4;
                                                this.zombies[0].frame = 0;
                                            }
                                            if (this.chapter == 3 && this.zombies[1].state != 4) {
                                                this.zombies[1].state = 4;
                                                this.zombies[1].frame = 0;
                                            }
                                        }
                                        // Once commandReady holds, the targets enter state 6 (in
                                        // chapter 8 earthAlly also enters 263), the first two
                                        // images are released and the next opcode is fetched.
                                        if (this.commandReady) {
                                            this.frameCounter = 0;
                                            if (this.chapter != 2 && this.chapter != 3) {
                                                if (this.chapter == 8) {
                                                    this.demonKing.state = 6;
                                                    this.demonKing.frame = 0;
                                                    this.earthAlly.state = 263;
                                                    this.earthAlly.frame = 0;
                                                }
                                            } else {
                                                this.zombies[0].state = 6;
                                                this.zombies[0].frame = 0;
                                                if (this.chapter == 3) {
                                                    this.zombies[1].state = 6;
                                                    this.zombies[1].frame = 0;
                                                }
                                            }
                                            if (this.effectImages != null) {
                                                this.effectImages[0] = null;
                                                this.effectImages[1] = null;
                                                this.effectImages = null;
                                            }
                                            this.fetchNext = true;
                                        }
                                        continue;
                                    case 32:
                                        // Opcode 32 waits for the chapter's target to leave state
                                        // 6, then sets state 7 where shown and releases images.
                                        // Chapter 3 needs both zombies, and chapter 8 needs both
                                        // demonKing and earthAlly, to have left their states.
                                        if (this.chapter == 2) {
                                            if (this.zombies[0].state != 6) {
                                                this.zombies[0].state = 7;
                                                this.effectImages[0] = null;
                                                this.effectImages = null;
                                                this.fetchNext = true;
                                            }
                                            continue;
                                        }
                                        if (this.chapter == 3) {
                                            if (this.zombies[0].state != 6 && this.zombies[1].state != 6) {
                                                this.zombies[0].state = 7;
                                                this.zombies[1].state = 7;
                                                this.effectImages[0] = null;
                                                this.effectImages = null;
                                                this.fetchNext = true;
                                            }
                                            continue;
                                        }
                                        if (this.chapter == 6) {
                                            if (this.brother.state != 6) {
                                                this.brother.state = 7;
                                                this.effectImages[0] = null;
                                                this.effectImages = null;
                                                this.fetchNext = true;
                                            }
                                            continue;
                                        }
                                        if (this.chapter == 8 && this.demonKing.state != 6 && this.earthAlly.state != 263) {
                                            this.effectImages[0] = null;
                                            this.effectImages = null;
                                            this.fetchNext = true;
                                        }
                                        continue;
                                    case 33:
                                        // Opcode 33 consumes one operand into argA, then starts a
                                        // chapter-specific animation on mageAlly, windAlly,
                                        // earthAlly or the hero.
                                        this.argA = this.scriptBytes[this.bytecodePos++];
                                        if (this.chapter == 2) {
                                            this.mageAlly.startSkill(1);
                                        } else if (this.chapter == 3) {
                                            this.mageAlly.startSkill(3);
                                        } else if (this.chapter == 4) {
                                            this.windAlly.startSkill(0);
                                        } else if (this.chapter == 5) {
                                            this.earthAlly.startSkill(0);
                                        } else if (this.chapter == 6) {
                                            this.hero.startSkill(0);
                                        } else if (this.chapter == 8) {
                                            this.earthAlly.startSkill(3);
                                        }
                                        this.fetchNext = true;
                                        idx = 1;
                                        continue;
                                    case 34:
                                        // Opcode 34 moves a pooled unit to the tile (argB, argC).
                                        // When argA ends in 5, the tens digit selects the slot, so
                                        // 25 means zombies[2]; argA 9 means brother. The old tile is
                                        // cleared, and the new tile receives argA as its occupant
                                        // code.
                                        this.argA = this.scriptBytes[this.bytecodePos++];
                                        this.argB = this.scriptBytes[this.bytecodePos++];
                                        this.argC = this.scriptBytes[this.bytecodePos++];
                                        if (this.argA % 10 == 5) {
                                            this.clearTile(this.zombies[this.argA / 10].tileX, this.zombies[this.argA / 10].tileY);
                                            this.zombies[this.argA / 10].setup(this.argB, this.argC, 0);
                                            this.setTile(this.argB, this.argC, this.argA);
                                            int[] coords = this.toScreenPos(this.argB, this.argC);
                                            // The screen position is the tile's toScreenPos result
                                            // offset by screen size minus camera offset. The y
                                            // value is raised by the tile height: an attribute
                                            // with top nibble 2 gives 2 << 3, which is 16 pixels.
                                            this.zombies[this.argA / 10].x = coords[0] + (this.screenWidth - this.cameraOffsetX);
                                            this.zombies[this.argA / 10].y = coords[1] + (this.screenHeight - this.cameraOffsetY)
                                                    - ((this.attrMap[this.argC][this.argB] & 0xf000) >>> 12 << 3);
                                            this.zombies[this.argA / 10].state = 0;
                                        } else if (this.argA == 9) {
                                            this.clearTile(this.brother.tileX, this.brother.tileY);
                                            this.brother.setup(this.argB, this.argC, 0);
                                            this.setTile(this.argB, this.argC, this.argA);
                                            int[] coords = this.toScreenPos(this.argB, this.argC);
                                            this.brother.x = coords[0] + (this.screenWidth - this.cameraOffsetX);
                                            this.brother.y = coords[1] + (this.screenHeight - this.cameraOffsetY)
                                                    - ((this.attrMap[this.argC][this.argB] & 0xf000) >>> 12 << 3);
                                            this.brother.state = 0;
                                        }
                                        idx = 1;
                                        this.fetchNext = true;
                                        continue;
                                    case 35:
                                        // Opcode 35 removes earthAlly only when its operand is 4;
                                        // any other value is just consumed.
                                        this.argA = this.scriptBytes[this.bytecodePos++];
                                        if (this.argA == 4) {
                                            this.removeObject(this.earthAlly);
                                        }
                                        this.fetchNext = true;
                                        idx = 1;
                                        continue;
                                    case 36:
                                        // Opcode 36 puts brother into state 6 from its first frame.
                                        this.brother.state = 6;
                                        this.brother.frame = 0;
                                        this.fetchNext = true;
                                        idx = 1;
                                        continue;
                                    case 37:
                                        // Opcode 37 steps demonKing's animation while images is null.
                                        // Once demonKing reaches frame 7, it starts earthAlly's state
                                        // 261 a single time. It finishes when commandReady holds
                                        // and then releases the first two images.
                                        if (this.effectImages == null) {
                                            this.demonKing.startAttack();
                                        }
                                        if (this.demonKing.frame >= 7 && !this.commandReady && this.earthAlly.state != 261) {
                                            this.earthAlly.state = 261;
                                            this.earthAlly.frame = 0;
                                        }
                                        if (this.commandReady) {
                                            this.effectImages[0] = null;
                                            this.effectImages[1] = null;
                                            this.effectImages = null;
                                            System.gc();
                                            this.fetchNext = true;
                                        }
                                        continue;
                                    case 100:
                                        // Opcode 100 keeps only bit 0x200 of state and adds the
                                        // operand, so in-game state 513 with operand 4 becomes 512
                                        // + 4 = 516. It then breaks, which ends the script run.
                                        this.state = (short) ((this.state & 0x200) + this.scriptBytes[this.bytecodePos++]);
                                        // Entering 514 prepares the battle menu and fade, and
                                        // entering 516 restarts the attack counters.
                                        if (this.state == 514) {
                                            this.toolMenuPage = 1;
                                            this.menuIndex = 0;
                                            this.fadeDone = false;
                                            this.initFade();
                                            this.inBattle = false;
                                            break;
                                        }
                                        if (this.state == 516) {
                                            this.frameCounter = 0;
                                            this.animFrame = 0;
                                            this.textPage = 0;
                                        }
                                        break;
                                    default:
                                        continue;
                                }
                                // Reached only through a break from the switch (opcodes 29 and
                                // 100). The loop then ends because idx is still 0.
                                this.inputMode = 3;
                            }
                        }
                    } else {
                        // After the script has handed back, only sub-state 3 has per-frame logic.
                        switch (this.state & 0xff) {
                            case 3:
                                if (this.cameraMoving) {
                                    // Each frame moves each displayed value one step toward its
                                    // target. With cursorX 50 and cameraTile[0] at 47, three frames
                                    // close the gap.
                                    if (this.cursorX > this.cameraTile[0]) {
                                        this.cameraTile[0]++;
                                    } else if (this.cursorX < this.cameraTile[0]) {
                                        this.cameraTile[0]--;
                                    }
                                    if (this.cursorY > this.cameraTile[1]) {
                                        this.cameraTile[1]++;
                                    } else if (this.cursorY < this.cameraTile[1]) {
                                        this.cameraTile[1]--;
                                    }
                                    if (this.cursorX == this.cameraTile[0] && this.cursorY == this.cameraTile[1]) {
                                        this.cameraMoving = false;
                                    }
                                    break;
                                }
                                // Steps of the turn flow; a step advances by changing battleStep,
                                // usually after commandReady or a frame count.
                                switch (this.battleStep) {
                                    case 3:
                                        // Steps 3, 5, 7, 10 and 13 all hand the frame to
                                        // applyPendingMove.
                                        this.applyPendingMove();
                                        break;
                                    case 4:
                                        // Step 4 checks the chapter goal. Some chapters compare
                                        // enemiesKilled with the combined pool lengths: chapter 3
                                        // with three zombies and two wizards needs enemiesKilled of at
                                        // least 5. Others wait for one unit to reach state 7. A
                                        // met goal sets goalMet, which lets a kind-2 trigger row
                                        // fire.
                                        if (this.chapter == 0) {
                                            if (this.enemiesKilled >= this.zombies.length) {
                                                this.goalMet = 1;
                                                this.battleStep = 20;
                                            }
                                            break;
                                        }
                                        if (this.chapter == 1) {
                                            if (this.enemiesKilled >= this.zombies.length) {
                                                this.goalMet = 1;
                                                this.battleStep = 20;
                                            }
                                            break;
                                        }
                                        if (this.chapter == 2) {
                                            if (this.wizards[0].state == 7) {
                                                this.goalMet = 1;
                                                this.battleStep = 20;
                                            }
                                            break;
                                        }
                                        if (this.chapter == 3) {
                                            if (this.enemiesKilled >= this.zombies.length + this.wizards.length) {
                                                this.goalMet = 1;
                                                this.battleStep = 20;
                                            }
                                            break;
                                        }
                                        if (this.chapter == 4) {
                                            if (this.kappas[0].state == 7) {
                                                this.goalMet = 1;
                                                this.battleStep = 20;
                                            }
                                            break;
                                        }
                                        if (this.chapter == 5) {
                                            if (this.enemiesKilled >= this.zombies.length + this.wizards.length + this.thunderGods.length + this.kappas.length) {
                                                this.goalMet = 1;
                                                this.battleStep = 20;
                                            }
                                            break;
                                        }
                                        if (this.chapter == 6) {
                                            if (this.brother.state == 7) {
                                                this.goalMet = 1;
                                                this.battleStep = 20;
                                            }
                                            break;
                                        }
                                        if (this.chapter == 7) {
                                            if (this.enemiesKilled >= this.zombies.length + this.wizards.length + this.thunderGods.length + this.kappas.length) {
                                                this.goalMet = 1;
                                                this.battleStep = 20;
                                            }
                                            break;
                                        }
                                        if (this.chapter == 8 && this.demonKing.state == 7) {
                                            this.goalMet = 1;
                                            this.battleStep = 20;
                                        }
                                        break;
                                    case 5:
                                        this.applyPendingMove();
                                        break;
                                    case 6:
                                        // Step 6 advances the active main actor along its path,
                                        // with inBattle cleared on every frame.
                                        this.inBattle = false;
                                        switch (this.activeUnitType) {
                                            case 1:
                                                this.walkUnitPath(this.hero, 1);
                                                break;
                                            case 2:
                                                this.walkUnitPath(this.windAlly, 2);
                                                break;
                                            case 3:
                                                this.walkUnitPath(this.mageAlly, 3);
                                                break;
                                            case 4:
                                                this.walkUnitPath(this.earthAlly, 4);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 7:
                                        this.applyPendingMove();
                                        break;
                                    case 8:
                                        this.inBattle = false;
                                        // Step 8 waits for commandReady, then moves to step 16
                                        // with a return to step 4, clearing candidates and the
                                        // first two images. It indexes images[0] and images[1]
                                        // directly, so it expects images to hold at least two
                                        // entries here.
                                        if (this.commandReady) {
                                            this.battleStep = 16;
                                            this.frameCounter = 0;
                                            this.candidates = null;
                                            this.effectImages[0] = null;
                                            this.effectImages[1] = null;
                                            this.effectImages = null;
                                            this.actionResult = 0;
                                            System.gc();
                                            this.returnStep = 4;
                                            this.unitActed = true;
                                            this.focusActiveUnit();
                                            if (this.unitMoved) {
                                                this.menuIndex = 4;
                                            } else {
                                                this.menuIndex = 0;
                                            }
                                        }
                                        break;
                                    case 10:
                                    case 13:
                                        this.applyPendingMove();
                                        break;
                                    case 11:
                                        this.inBattle = false;
                                        // Step 11 applies the side effects of the chosen action
                                        // once commandReady holds and the path is used up, then
                                        // goes through the same cleanup as step 8.
                                        if (this.commandReady && this.pathIndex <= 0) {
                                            switch (this.activeUnitType) {
                                                case 1:
                                                    if (this.menuIndex != 0 && this.menuIndex != 2) {
                                                        break;
                                                    }
                                                    // ThunderRole action with menu entry 0 or 2: each candidate
                                                    // Effect is stunned when a roll from
                                                    // spook.randomUpTo(120) is below twice the hero's
                                                    // power. With power 25, rolls under 50 stun it.
                                                    for (int idx = 0; idx < this.candidates.size(); idx++) {
                                                        Effect enemy = (Effect) this.candidates.elementAt(idx);
                                                        if (spook.randomUpTo(120) < this.hero.power << 1) {
                                                            enemy.stunned = true;
                                                        }
                                                        System.gc();
                                                    }
                                                    break;
                                                case 2:
                                                    if (this.menuIndex != 1 && this.menuIndex != 2) {
                                                        break;
                                                    }
                                                    // windAlly action with menu entry 1 or 2: each
                                                    // candidate Role gains one moveRange when the roll
                                                    // is below twice windAlly's power.
                                                    for (int idx = 0; idx < this.candidates.size(); idx++) {
                                                        Role unit = (Role) this.candidates.elementAt(idx);
                                                        if (spook.randomUpTo(120) < this.windAlly.power << 1) {
                                                            unit.moveRange++;
                                                        }
                                                        System.gc();
                                                    }
                                                    break;
                                                case 4:
                                                    if (this.menuIndex != 0 && this.menuIndex != 2) {
                                                        break;
                                                    }
                                                    // Chest action with menu entry 0 or 2: a successful
                                                    // roll raises attack by 10 percent using integer
                                                    // division. Attack 25 becomes 27, while attack 9
                                                    // gains nothing because 90 / 100 is 0.
                                                    for (int idx = 0; idx < this.candidates.size(); idx++) {
                                                        Role unit = (Role) this.candidates.elementAt(idx);
                                                        if (spook.randomUpTo(120) < this.earthAlly.power << 1) {
                                                            unit.attack += unit.attack * 10 / 100;
                                                        }
                                                        System.gc();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Shared cleanup: return to step 4 through step 16,
                                            // free the images and candidates, and pick the menu
                                            // entry from unitMoved.
                                            this.returnStep = 4;
                                            if (this.effectImages != null) {
                                                this.effectImages[0] = null;
                                                this.effectImages[1] = null;
                                                this.effectImages = null;
                                                System.gc();
                                            }
                                            this.candidates = null;
                                            System.gc();
                                            this.pathIndex = 0;
                                            this.unitActed = true;
                                            this.focusActiveUnit();
                                            if (this.unitMoved) {
                                                this.menuIndex = 4;
                                            } else {
                                                this.menuIndex = 0;
                                            }
                                            this.battleStep = 16;
                                            this.frameCounter = 0;
                                        }
                                        break;
                                    case 14:
                                        // Step 14 does the same cleanup as step 11 without
                                        // applying any effects.
                                        this.inBattle = false;
                                        if (this.commandReady) {
                                            this.focusActiveUnit();
                                            if (this.effectImages != null) {
                                                this.effectImages[0] = null;
                                                this.effectImages[1] = null;
                                                this.effectImages = null;
                                                System.gc();
                                            }
                                            this.candidates = null;
                                            System.gc();
                                            this.returnStep = 4;
                                            this.frameCounter = 0;
                                            this.unitActed = true;
                                            this.pathIndex = 0;
                                            if (this.unitMoved) {
                                                this.menuIndex = 4;
                                            } else {
                                                this.menuIndex = 0;
                                            }
                                            this.battleStep = 16;
                                        }
                                        break;
                                    case 15:
                                        {
                                            // Step 15 runs one pooled unit's turn. The last digit
                                            // of activeUnitType selects the kind, and the tens
                                            // digit selects the pool slot.
                                            switch (this.activeUnitType % 10) {
                                                case 0:
                                                    // Kind 0 means demonKing (activeUnitType 10), and kind
                                                    // 9 means brother; both go through runRangedTurn, while
                                                    // kinds 5, 6 and 8 use runMeleeTurn.
                                                    this.runRangedTurn(this.demonKing, 10);
                                                    break;
                                                case 5:
                                                    this.runMeleeTurn(this.zombies[this.activeUnitType / 10], 5);
                                                    break;
                                                case 6:
                                                    this.runMeleeTurn(this.wizards[this.activeUnitType / 10], 6);
                                                    break;
                                                case 7:
                                                    {
                                                        EnemyThunder thunderGod = this.thunderGods[this.activeUnitType / 10];
                                                        // EnemyThunder units run their turn inline as a small state
                                                        // machine kept in battleSubState.
                                                        switch (this.battleSubState) {
                                                            case 0:
                                                                if (thunderGod.stunned) {
                                                                    this.battleSubState = 4;
                                                                    break;
                                                                }
                                                                // Builds the range window and collects the occupants
                                                                // of every cell marked 0. The loops use
                                                                // moveMask.length for both dimensions, so the window
                                                                // must be square.
                                                                this.buildReachMask(4);
                                                                this.candidates = new Vector<>();
                                                                for (int idx = 0; idx < this.moveMask.length; idx++) {
                                                                    for (int idx2 = 0; idx2 < this.moveMask.length; idx2++) {
                                                                        if (this.moveMask[idx][idx2] == 0) {
                                                                            this.addPartyMember(this.candidates, this.tileMap[this.gridOriginY + idx][this.gridOriginX + idx2]);
                                                                        }
                                                                    }
                                                                }
                                                                this.moveMask = null;
                                                                System.gc();
                                                                // When targets exist, the ring animates and waits in
                                                                // sub-state 2. The window is rebuilt because it was
                                                                // just set to null, and it stays until commandReady
                                                                // releases it.
                                                                if (this.candidates.size() > 0) {
                                                                    thunderGod.startAttack();
                                                                    this.battleSubState = 2;
                                                                    this.buildReachMask(4);
                                                                    break;
                                                                }
                                                                this.candidates = null;
                                                                System.gc();
                                                                this.battleSubState = 4;
                                                                break;
                                                            case 2:
                                                                if (this.commandReady) {
                                                                    this.battleSubState = 5;
                                                                    this.frameCounter = 0;
                                                                    this.moveMask = null;
                                                                    System.gc();
                                                                }
                                                                break;
                                                            case 4:
                                                                // Sub-state 4 marks this ring as done with state 5.
                                                                // If focusNextEnemy reports another unit, the
                                                                // cycle restarts at 0. Otherwise the side's turn
                                                                // ends: the flow returns to step 0, finished units
                                                                // are reset and turnCount grows.
                                                                thunderGod.state = 5;
                                                                this.frameCounter = 0;
                                                                if (this.focusNextEnemy() > 0) {
                                                                    this.battleSubState = 0;
                                                                    break;
                                                                }
                                                                this.battleStep = 0;
                                                                this.resetDoneEnemies();
                                                                this.turnCount++;
                                                                break;
                                                            case 5:
                                                                // After 16 frames, every collected unit enters state
                                                                // 263 from frame 0 and the removal timer starts;
                                                                // with no collected units, the turn closes at
                                                                // sub-state 4.
                                                                this.frameCounter++;
                                                                if (this.frameCounter >= 16) {
                                                                    this.pathIndex = 0;
                                                                    if (this.candidates != null && this.candidates.size() > 0) {
                                                                        for (int idx = 0; idx < this.candidates.size(); idx++) {
                                                                            Role unit;
                                                                            (unit = (Role) this.candidates.elementAt(idx)).state = 263;
                                                                            unit.frame = 0;
                                                                            System.gc();
                                                                        }
                                                                        this.battleSubState = 6;
                                                                        this.frameCounter = 0;
                                                                    } else {
                                                                        this.battleSubState = 4;
                                                                    }
                                                                }
                                                                break;
                                                            case 6:
                                                                // After 12 more frames, the collected units are
                                                                // removed and every image is released. If all four
                                                                // main actors then have a high state byte of 0, the
                                                                // game moves to sub-state 5 with fresh attack
                                                                // counters.
                                                                this.frameCounter++;
                                                                if (this.frameCounter >= 12) {
                                                                    for (int idx = 0; idx < this.candidates.size(); idx++) {
                                                                        this.removeObject((Role) this.candidates.elementAt(idx));
                                                                        System.gc();
                                                                    }
                                                                    for (int idx = 0; idx < this.effectImages.length; idx++) {
                                                                        this.effectImages[idx] = null;
                                                                    }
                                                                    this.effectImages = null;
                                                                    this.candidates = null;
                                                                    System.gc();
                                                                    this.battleSubState = 4;
                                                                    if ((this.hero.state & 0xff00) == 0
                                                                            && (this.windAlly.state & 0xff00) == 0
                                                                            && (this.mageAlly.state & 0xff00) == 0
                                                                            && (this.earthAlly.state & 0xff00) == 0) {
                                                                        this.state = 517;
                                                                        this.frameCounter = 0;
                                                                        this.textPage = 0;
                                                                    }
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    }
                                                case 8:
                                                    this.runMeleeTurn(this.kappas[this.activeUnitType / 10], 8);
                                                    break;
                                                case 9:
                                                    this.runRangedTurn(this.brother, 9);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                    case 16:
                                        // Step 16 waits 16 frames. Defeated candidates then start
                                        // state 6 and move to step 17; otherwise a positive
                                        // expGained leads to step 18, or the flow returns to
                                        // returnStep.
                                        this.frameCounter++;
                                        if (this.frameCounter >= 16) {
                                            if (this.candidates != null && this.candidates.size() > 0) {
                                                this.battleStep = 17;
                                                this.frameCounter = 0;
                                                for (int idx = 0; idx < this.candidates.size(); idx++) {
                                                    Effect enemy;
                                                    (enemy = (Effect) this.candidates.elementAt(idx)).state = 6;
                                                    enemy.frame = 0;
                                                    System.gc();
                                                }
                                            } else if (this.expGained > 0) {
                                                this.battleStep = 18;
                                            } else {
                                                this.battleStep = this.returnStep;
                                            }
                                        }
                                        break;
                                    case 17:
                                        {
                                            // strongestKind ends up as the largest kind below 9 among
                                            // the defeated units; kinds 9 and 10 never affect the
                                            // drop. Defeating kinds 5, 7 and 6 gives 7.
                                            int strongestKind = 0;
                                            this.frameCounter++;
                                            if (this.frameCounter >= 12) {
                                                for (int idx2 = 0; idx2 < this.candidates.size(); idx2++) {
                                                    Effect enemy = (Effect) this.candidates.elementAt(idx2);
                                                    // Decrementing the kind's counter makes the next
                                                    // opcode 22 of that kind spawn into the freed lower
                                                    // slot; the unit's tile is cleared and it is marked
                                                    // with state 7.
                                                    this.enemyCounts[enemy.kind - 5]--;
                                                    this.releaseEnemyImages(enemy.kind);
                                                    this.clearTile(enemy.tileX, enemy.tileY);
                                                    enemy.state = 7;
                                                    if (enemy.kind < 9) {
                                                        if (strongestKind == 0) {
                                                            strongestKind = enemy.kind;
                                                        } else if (enemy.kind >= strongestKind) {
                                                            strongestKind = enemy.kind;
                                                        }
                                                    }
                                                    System.gc();
                                                }
                                                this.candidates = null;
                                                this.effectImages[0] = null;
                                                this.effectImages = null;
                                                System.gc();
                                                this.battleStep = 18;
                                                if (strongestKind > 0) {
                                                    // random drop depending on the strongest defeated unit type
                                                    int roll = spook.randomUpTo(200);
                                                    // Each kind has its own table of thresholds against
                                                    // a roll from spook.randomUpTo(200). For kind 5, a
                                                    // roll of 130 passes 60 and 120 but not 140, which
                                                    // gives dropCode 3, and rolls of 160 or more give
                                                    // nothing.
                                                    if (strongestKind == 5) {
                                                        if (roll < 60) {
                                                            this.dropCode = 1;
                                                        } else if (roll < 120) {
                                                            this.dropCode = 2;
                                                        } else if (roll < 140) {
                                                            this.dropCode = 3;
                                                        } else if (roll < 160) {
                                                            this.dropCode = 4;
                                                        } else {
                                                            this.dropCode = 0;
                                                        }
                                                    } else if (strongestKind == 6) {
                                                        if (roll < 60) {
                                                            this.dropCode = 2;
                                                        } else if (roll < 100) {
                                                            this.dropCode = 4;
                                                        } else if (roll < 120) {
                                                            this.dropCode = 5;
                                                        } else if (roll < 140) {
                                                            this.dropCode = 6;
                                                        } else {
                                                            this.dropCode = 0;
                                                        }
                                                    } else if (strongestKind == 7) {
                                                        if (roll < 60) {
                                                            this.dropCode = 2;
                                                        } else if (roll < 100) {
                                                            this.dropCode = 4;
                                                        } else if (roll < 120) {
                                                            this.dropCode = 5;
                                                        } else if (roll < 140) {
                                                            this.dropCode = 7;
                                                        } else {
                                                            this.dropCode = 0;
                                                        }
                                                    } else if (strongestKind == 8) {
                                                        // Kind 8 gives fixed codes 8 and 9 in chapters 4 and
                                                        // 5 regardless of the roll; other chapters use the
                                                        // same thresholds as kind 7.
                                                        if (this.chapter == 4) {
                                                            this.dropCode = 8;
                                                        } else if (this.chapter == 5) {
                                                            this.dropCode = 9;
                                                        } else if (roll < 60) {
                                                            this.dropCode = 2;
                                                        } else if (roll < 100) {
                                                            this.dropCode = 4;
                                                        } else if (roll < 120) {
                                                            this.dropCode = 5;
                                                        } else if (roll < 140) {
                                                            this.dropCode = 7;
                                                        } else {
                                                            this.dropCode = 0;
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                repaint();
                serviceRepaints();
            }
            // The repaint and serviceRepaints just before this make each frame finish drawing
            // before the thread sleeps 50 ms, which sets the pace of the loop.
            spook.sleep(50);
        }
    }

    /*
     * Draws every screen of a turn-based tactics game on a MIDP Canvas. The state field picks what to
     * draw: its high byte names the screen and its low byte names a sub-screen within 0x200. Shared
     * counters such as frameCounter, textPage and textIndex are advanced inside paint, so each
     * repaint both draws and steps timed effects like fades, slides and typewriter text. Several
     * branches switch state and clear setupDone, and the loading line then shows until setupDone is true again.
     * In the game screen, a dialogue or item overlay and a fade overlay are layered on after the
     * sub-screen, and a full-screen border image is drawn last.
     *
     * Main game canvas handling rendering, input, and battle flow.
     */


    /**
     * Paint routine dispatching on game state.
     * Contains all state rendering: intro, menu, story, play.
     */
    protected final void paint(Graphics g) {
        // Shifts the origin by (32, 47), so all game coordinates below are relative to the play
        // area inside the border. The border drawing at the end clips back out to the whole
        // surface.
        g.translate(0x20, 0x2F);
        g.setFont(font);
        // Until setupDone is true, only the loading line is shown, anchored BOTTOM|HCENTER (33) 5
        // pixels above the bottom. This return also skips the border.
        if (!setupDone) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            g.drawString("载入中....", screenWidth / 2, screenHeight - 5, 33);
            return;
        }

        // Screens by high byte: 0 splash, 0x100 title menu, 0x200 game with sub-screens, 0x400 to
        // 0x600 full-screen image pages, 0x700 delegated scene.
        switch (state & 0xFF00) {
            case 0:
                // The splash counts paints and centres frames[0] with anchor 3. After 20 paints
                // the splash images are released and System.gc is requested before loadData(0), so
                // both image sets are not held at once.
                frameCounter++;
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(effectImages[0], screenWidth / 2, screenHeight / 2, 3);
                if (frameCounter >= 20) {
                    menuIndex = 0;
                    effectImages[0] = null;
                    effectImages = null;
                    System.gc();
                    spook.sleep(500);
                    host.loadData(0);
                    state = 0x100;
                    setupDone = false;
                }
                break;
            case 0x100:
                // The title menu uses three 55-by-14 clip windows around screenHeight - 65. Each shows
                // one 14-pixel row of the frames[2] strip by shifting the image up, and the row
                // depends on menuIndex. For example, menuIndex 3 shifts the top window by (3 - 1)
                // * 14 = 28 and the bottom window by 14 * 4 = 56.
                g.drawImage(effectImages[0], 0, 0, 20);
                g.setClip((screenWidth - 55) / 2, (screenHeight - 65) - 15, 55, 14);
                // Entry 0 takes the row at offset 56 in the top window rather than a negative
                // offset.
                if (menuIndex == 0) {
                    g.drawImage(effectImages[2], (screenWidth - 55) / 2, ((screenHeight - 65) - 15) - 56, 20);
                } else {
                    g.drawImage(effectImages[2], (screenWidth - 55) / 2, ((screenHeight - 65) - 15) - ((menuIndex - 1) * 14), 20);
                }
                // In every case but entry 1 without a save, the middle window shows frames[1] rows
                // of 64 by 17 at offset menuIndex * 17; entry 1 without a save shows a plain
                // frames[2] row.
                if (menuIndex == 1 && !canContinue) {
                    g.setClip((screenWidth - 55) / 2, (screenHeight - 65) + 1, 55, 14);
                    g.drawImage(effectImages[2], (screenWidth - 55) / 2, ((screenHeight - 65) + 1) - 14, 20);
                } else {
                    g.setClip((screenWidth - 0x40) / 2, screenHeight - 0x41, 0x40, 0x11);
                    g.drawImage(effectImages[1], (screenWidth - 0x40) / 2, (screenHeight - 0x41) - (menuIndex * 0x11), 20);
                }
                g.setClip((screenWidth - 55) / 2, ((screenHeight - 65) + 15) + 3, 55, 14);
                // Entry 5 shows row 0 in the bottom window, and any other entry shows row
                // menuIndex + 1.
                if (menuIndex == 5) {
                    g.drawImage(effectImages[2], (screenWidth - 55) / 2, ((screenHeight - 65) + 15) + 3, 20);
                } else {
                    g.drawImage(effectImages[2], (screenWidth - 55) / 2, (((screenHeight - 65) + 15) + 3) - (14 * (menuIndex + 1)), 20);
                }
                // Reset to the full play area so later drawing is not cut to the last menu window.
                g.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 0x200:
                switch (state & 0xFF) {
                    case 0: {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(0xffffff);
                        // frameCounter steps by 3 per paint and drives a triangle gray ramp: below
                        // 127 the level is 2 * frameCounter, and from 127 it is abs(255 - 2 *
                        // (frameCounter - 127)). So 60 gives 120, 127 gives 255, 200 gives 109 and
                        // 255 gives 1, meaning each page fades in and then out.
                        frameCounter += 3;
                        if (frameCounter < 127) {
                            g.setGrayScale(frameCounter << 1);
                        } else {
                            g.setGrayScale(Math.abs(0xff - ((frameCounter - 127) << 1)));
                        }
                        String[] dialogs = {
                                "很久很久以前，在潮湿又阴暗的地底深处，潜藏着一些不为人知的奇异生物，他们被称作幻魔。",
                                "它们在地下构筑起了那诡异的黑暗文明世界。但幻魔们不堪总是在地下生活，它们开始介入地上的人类世界。",
                                "为了扩张自己的幻魔帝国，全体幻魔军团开始进攻人类的世界。"
                        };
                        // 每行八个字
                        for (int row = 0; row <= dialogs[textPage].length() / 0x8; row++) {
                            // Pages wrap at eight characters per row, with rows 20 pixels apart
                            // from y 44. The loop runs length / 8 + 1 times with a clamped end
                            // index, so a 20-character page gives rows 0-8, 8-16 and 16-20, and a
                            // multiple of 8 ends with one empty row.
                            g.drawString(dialogs[textPage].substring(row << 3,
                                            ((row << 3) + 0x8) < dialogs[textPage].length() ? ((row << 3) + 0x8) : dialogs[textPage].length()),
                                    0x18, 0x2C + (row * 0x14), 20);
                        }
                        // Each completed fade advances to the next of the three pages. After the
                        // third, the sub-screen becomes 0x201 and setupDone is cleared, without
                        // resetting frameCounter.
                        if ((textPage < 2) && (frameCounter >= 255)) {
                            frameCounter = 0;
                            textPage++;
                        } else if (frameCounter >= 255) {
                            state = 0x201;
                            setupDone = false;
                        }
                        break;
                    }
                    case 1:
                        // The free map runs updateCamera before drawWorld, so the frame is drawn
                        // with the updated view.
                        updateCamera();
                        drawWorld(g);
                        break;
                    case 2: {
                        drawBackground(g);
                        // Sub-screen 2 draws a menu page over drawBackground, chosen by
                        // toolMenuPage.
                        switch (toolMenuPage) {
                            case 1: // 战斗菜单
                                if (!inBattle) {
                                    // The portrait counter only runs while the yes/no box is
                                    // closed. It wraps at 32766 so frameCounter % 2 never turns
                                    // negative after a short overflow.
                                    frameCounter++;
                                    if (frameCounter >= 32766) {
                                        frameCounter = 0;
                                    }
                                }
                                // Three one-pixel lines in mid, light and dark tones form a
                                // bevelled divider; the list headers below use the same pattern.
                                g.setColor(100, 79, 0);
                                g.drawLine(2, 45, 63, 45);
                                g.drawLine(2, 145, 63, 145);
                                g.drawLine(64, 18, 64, 190);
                                g.setColor(104, 109, 37);
                                g.drawLine(2, 46, 63, 46);
                                g.drawLine(2, 146, 63, 146);
                                g.drawLine(65, 18, 65, 190);
                                g.setColor(39, 36, 9);
                                g.drawLine(2, 47, 63, 47);
                                g.drawLine(2, 147, 63, 147);
                                g.drawLine(66, 18, 66, 190);
                                g.drawImage(statusPageImages[0], 71, 34, 20);
                                g.drawImage(statusPageImages[1], 6, 155, 20);
                                // Each portrait is a clip window over a sprite strip, and the
                                // selected unit flips between two frames. For the hero, x = 6 -
                                // (frameCounter % 2) * 19 - 114 shows strip offset 114 on even
                                // counts and 133 on odd counts. Units that are not selected show a
                                // fixed standImg frame.
                                if (menuIndex == 0) {
                                    g.setClip(6, 64, 19, 28);
                                    g.drawImage(hero.moveImg, 6 - frameCounter % 2 * 19 - 114, 64, 20);
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                } else {
                                    g.setClip(6, 62, 19, 30);
                                    g.drawImage(hero.standImg, -51, 62, 20);
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                }
                                if (menuIndex == 1) {
                                    g.setClip(37, 61, 18, 31);
                                    g.drawImage(windAlly.moveImg, 37 - frameCounter % 2 * 18 - 108, 61, 20);
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                } else {
                                    g.setClip(36, 60, 20, 32);
                                    g.drawImage(windAlly.standImg, -24, 60, 20);
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                }
                                // The mageAlly and earthAlly slots are drawn only while their state high
                                // byte is 0x100; otherwise the slot stays empty.
                                if ((mageAlly.state & 0xff00) == 0x100) {
                                    if (menuIndex == 2) {
                                        g.setClip(5, 107, 23, 30);
                                        g.drawImage(mageAlly.moveImg, 5 - frameCounter % 2 * 23 - 138, 107, 20);
                                        g.setClip(0, 0, screenWidth, screenHeight);
                                    } else {
                                        g.setClip(5, 107, 22, 30);
                                        g.drawImage(mageAlly.standImg, -61, 107, 20);
                                        g.setClip(0, 0, screenWidth, screenHeight);
                                    }
                                }
                                if ((earthAlly.state & 0xff00) == 0x100) {
                                    if (menuIndex == 3) {
                                        g.setClip(35, 112, 22, 25);
                                        g.drawImage(earthAlly.moveImg, 35 - frameCounter % 2 * 22 - 132, 112, 20);
                                        g.setClip(0, 0, screenWidth, screenHeight);
                                    } else {
                                        g.setClip(36, 106, 19, 31);
                                        g.drawImage(earthAlly.standImg, -21, 106, 20);
                                        g.setClip(0, 0, screenWidth, screenHeight);
                                    }
                                }
                                // The defaults make a menuIndex outside 0 to 3 draw an empty name
                                // and zeros. Case k reads characterNames[k] and the stats of the
                                // k-th unit.
                                String name = "";
                                short level = 0;
                                short hp = 0;
                                short maxHp = 0;
                                short mp = 0;
                                short maxMp = 0;
                                short exp = 0;
                                short attack = 0;
                                short defense = 0;
                                short power = 0;
                                short moveRange = 0;
                                switch (menuIndex) {
                                    case 0:
                                        name = host.characterNames[0];
                                        level = hero.level;
                                        hp = hero.hp;
                                        maxHp = hero.getMaxHp();
                                        mp = hero.mp;
                                        maxMp = hero.getMaxMp();
                                        exp = hero.exp;
                                        attack = hero.attack;
                                        defense = hero.defense;
                                        power = hero.power;
                                        moveRange = hero.moveRange;
                                        break;
                                    case 1:
                                        name = host.characterNames[1];
                                        level = windAlly.level;
                                        hp = windAlly.hp;
                                        maxHp = windAlly.getMaxHp();
                                        mp = windAlly.mp;
                                        maxMp = windAlly.getMaxMp();
                                        exp = windAlly.exp;
                                        attack = windAlly.attack;
                                        defense = windAlly.defense;
                                        power = windAlly.power;
                                        moveRange = windAlly.moveRange;
                                        break;
                                    case 2:
                                        name = host.characterNames[2];
                                        level = mageAlly.level;
                                        hp = mageAlly.hp;
                                        maxHp = mageAlly.getMaxHp();
                                        mp = mageAlly.mp;
                                        maxMp = mageAlly.getMaxMp();
                                        exp = mageAlly.exp;
                                        attack = mageAlly.attack;
                                        defense = mageAlly.defense;
                                        power = mageAlly.power;
                                        moveRange = mageAlly.moveRange;
                                        break;
                                    case 3:
                                        name = host.characterNames[3];
                                        level = earthAlly.level;
                                        hp = earthAlly.hp;
                                        maxHp = earthAlly.getMaxHp();
                                        mp = earthAlly.mp;
                                        maxMp = earthAlly.getMaxMp();
                                        exp = earthAlly.exp;
                                        attack = earthAlly.attack;
                                        defense = earthAlly.defense;
                                        power = earthAlly.power;
                                        moveRange = earthAlly.moveRange;
                                        break;
                                }
                                g.setColor(0xDAA505);
                                g.drawString(name, 12, 25, 20);
                                drawNumber(g, level, 135, 36);
                                drawNumber(g, hp, 100, 54);
                                // A small clip window between the current and maximum value shows
                                // the part of digitImage that starts 70 pixels in (128 - 58). The
                                // MP row uses a 5-pixel-wide window over the same spot.
                                g.setClip(128, 54, 7, 7);
                                g.drawImage(digitImage, 58, 54, 20);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                drawNumber(g, maxHp, 135, 54);
                                drawNumber(g, mp, 100, 74);
                                g.setClip(128, 74, 5, 7);
                                g.drawImage(digitImage, 58, 74, 20);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                drawNumber(g, maxMp, 135, 74);
                                drawNumber(g, exp, 135, 91);
                                drawNumber(g, attack, 135, 110);
                                drawNumber(g, defense, 135, 128);
                                drawNumber(g, power, 135, 147);
                                drawNumber(g, moveRange, 135, 165);
                                // With inBattle set, this page draws a yes/no box. Its outline
                                // sits at screenHeight / 2 - 11 for choiceIndex 0 and screenHeight / 2 + 13
                                // for 1, framing the two answers.
                                if (inBattle) {
                                    g.setColor(39, 36, 9);
                                    g.fillRect(screenWidth / 2 - 45, screenHeight / 2 - 45, 90, 90);
                                    g.setColor(100, 79, 0);
                                    g.drawRect(screenWidth / 2 - 45, screenHeight / 2 - 45, 90, 90);
                                    g.drawRect(screenWidth / 2 - 15, screenHeight / 2 - 24 + 3 + choiceIndex * 24 + 10, 30, 20);
                                    g.setColor(0xDAA505);
                                    g.drawString("进入战斗？", screenWidth / 2, screenHeight / 2 - 37, 17);
                                    g.drawString("是", screenWidth / 2, screenHeight / 2 - 10, 17);
                                    g.drawString("否", screenWidth / 2, screenHeight / 2 + 14, 17);
                                }
                                break;
                            case 2: // 武器列表
                                g.setColor(100, 79, 0);
                                g.drawLine(2, 40, 174, 40);
                                g.setColor(104, 109, 37);
                                g.drawLine(2, 41, 174, 41);
                                g.setColor(39, 36, 9);
                                g.drawLine(2, 42, 174, 42);
                                g.setColor(0xDAA505);
                                // The weapon list header shows souls in brackets, and the rows
                                // come from drawWeaponList.
                                g.drawString("武器列表 (" + souls + ")", screenWidth / 2, 21, 17);
                                g.drawString("名称", 4, 44, 20);
                                g.drawString("攻击", 100, 44, 20);
                                g.drawString("智慧", 140, 44, 20);
                                drawWeaponList(g);
                                // The popup outline steps 24 pixels per choiceIndex step over its two
                                // options. battleSubState 2 instead draws the shared message on the
                                // banner image.
                                if (battleSubState == 1) {
                                    g.setColor(39, 36, 9);
                                    g.fillRect(screenWidth / 2 - 30, screenHeight / 2 - 30, 60, 60);
                                    g.setColor(100, 79, 0);
                                    g.drawRect(screenWidth / 2 - 30, screenHeight / 2 - 30, 60, 60);
                                    g.drawRect(screenWidth / 2 - 24 + 2, screenHeight / 2 - 24 + 3 + choiceIndex * 24, 44, 20);
                                    g.setColor(0xDAA505);
                                    g.drawString("强化", screenWidth / 2, screenHeight / 2 - 20, 17);
                                    g.drawString("装备", screenWidth / 2, screenHeight / 2 + 4, 17);
                                } else if (battleSubState == 2) {
                                    g.drawImage(textBarImage, 0, screenHeight / 2 - 24, 20);
                                    g.setColor(0xDAA505);
                                    g.drawString(message, screenWidth / 2, screenHeight / 2 - 12, 17);
                                }
                                break;
                            case 3:
                                drawItemList(g);
                                break;
                        }
                        break;
                    }
                    case 3:
                        // animFrame counts every battle paint and wraps at 32766. The battle map
                        // is always drawn first, then battleStep picks the phase overlay on top.
                        animFrame++;
                        if (animFrame >= 32766) {
                            animFrame = 0;
                        }
                        updateCamera();
                        drawWorld(g);
                        switch (battleStep) {
                            case 0: // 回合开始
                                inBattle = false;
                                frameCounter++;
                                // The turn banner slides in from the left at 18 pixels per paint,
                                // rests centred for counts 10 to 14, then slides out right. Count
                                // 1 gives x = 18 - screenWidth / 2 (off screen), 9 gives 162 - screenWidth
                                // / 2 and 20 gives screenWidth / 2 + 90.
                                int bannerX = 0;
                                if (frameCounter < 10) {
                                    bannerX = frameCounter * 18 - screenWidth / 2;
                                } else if (frameCounter < 15) {
                                    bannerX = screenWidth / 2;
                                } else {
                                    bannerX = screenWidth / 2 + (frameCounter - 15) * 18;
                                }
                                g.setColor(0xDAA505);
                                g.drawImage(textBarImage, bannerX, screenHeight / 2 - 24, 17);
                                g.drawString("第" + (turnCount + 1) + "回合", bannerX, screenHeight / 2 - 12, 17);
                                // From count 25 the view is focused on the first unit whose state
                                // high byte is 0x100, in the order hero, ally, boss, chest. While
                                // cameraMoving is set the phase stays at 0, and the counter keeps
                                // rising, so the banner keeps drifting right.
                                if (frameCounter >= 25) {
                                    if (((hero.state) & 0xFF00) == 0x100) {
                                        setFocus(hero.tileX, hero.tileY);
                                    } else if (((windAlly.state) & 0xFF00) == 0x100) {
                                        setFocus(windAlly.tileX, windAlly.tileY);
                                    } else if (((mageAlly.state) & 0xFF00) == 0x100) {
                                        setFocus(mageAlly.tileX, mageAlly.tileY);
                                    } else if (((earthAlly.state) & 0xFF00) == 0x100) {
                                        setFocus(earthAlly.tileX, earthAlly.tileY);
                                    }
                                    if (!cameraMoving) {
                                        battleStep = 1;
                                        frameCounter = 0;
                                    }
                                }
                                break;
                            case 1: // 我军回合
                                inBattle = false;
                                frameCounter += 15;
                                g.setColor(0xDAA505);
                                // The banner is revealed by a clip that widens 15 pixels per side
                                // per paint around the centre. For example, 45 opens a 90-pixel
                                // window from screenWidth / 2 - 45, and from screenWidth onward nothing is
                                // clipped. At screenWidth + 50, phase 3 starts with activeUnitType 0.
                                if (frameCounter < screenWidth) {
                                    g.setClip(screenWidth / 2 - frameCounter, screenHeight / 2 - 24, frameCounter << 1, 47);
                                } else {
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                }
                                g.drawImage(textBarImage, screenWidth / 2, screenHeight / 2 - 24, 17);
                                g.drawString("我军攻击", screenWidth / 2, screenHeight / 2 - 12, 17);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                if (frameCounter >= screenWidth + 50) {
                                    activeUnitType = 0;
                                    battleStep = 3;
                                }
                                break;
                            case 2: // 敌军回合
                                inBattle = false;
                                frameCounter += 15;
                                g.setColor(0xDAA505);
                                if (frameCounter < screenWidth) {
                                    g.setClip(screenWidth / 2 - frameCounter, screenHeight / 2 - 24, frameCounter << 1, 47);
                                } else {
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                }
                                g.drawImage(textBarImage, screenWidth / 2, screenHeight / 2 - 24, 17);
                                g.drawString("敌军攻击", screenWidth / 2, screenHeight / 2 - 12, 17);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                // After the enemy banner, the counter and both fight-menu flags
                                // are cleared. A positive focusNextEnemy() result starts phase
                                // 15 with battleSubState 0; this switch has no case for 15, so only
                                // the map shows during it. Otherwise the next turn banner starts
                                // with turnCount one higher.
                                if (frameCounter >= screenWidth + 50) {
                                    frameCounter = 0;
                                    unitMoved = false;
                                    unitActed = false;
                                    if (focusNextEnemy() > 0) {
                                        battleStep = 15;
                                        battleSubState = 0;
                                    } else {
                                        battleStep = 0;
                                        turnCount++;
                                    }
                                }
                                break;
                            case 3:
                                // Phases 3, 5, 7 and 0x0d set inBattle, while the banner, menu and
                                // magic phases clear it.
                                inBattle = true;
                                drawHud(g);
                                break;
                            case 4:
                                inBattle = false;
                                // The fight menu is a 40-pixel-wide image on the right edge, and
                                // its highlight steps 15 pixels per menuIndex from y 10.
                                // fightMenuImages[0] marks the first entry while unitMoved is set,
                                // and fightMenuImages[1] marks the second while unitActed is set.
                                int startX = screenWidth - 40;
                                drawHud(g);
                                g.drawImage(fightMenuImage, startX, 0, 20);
                                g.setColor(247, 227, 0);
                                g.drawRect(startX + 3 + 3, 10 + menuIndex * 15, 26, 13);
                                if (unitMoved) {
                                    g.drawImage(fightMenuImages[0], startX + 1 + 7, 11, 20);
                                }
                                if (unitActed) {
                                    g.drawImage(fightMenuImages[1], startX + 1 + 7, 26, 20);
                                }
                                break;
                            case 5:
                            case 7:
                                inBattle = true;
                                drawHud(g);
                                break;
                            case 9: // 魔法选择
                                inBattle = false;
                                drawBackground(g);
                                g.setColor(100, 79, 0);
                                g.drawLine(2, 40, 174, 40);
                                g.setColor(104, 109, 37);
                                g.drawLine(2, 41, 174, 41);
                                g.setColor(39, 36, 9);
                                g.drawLine(2, 42, 174, 42);
                                g.setColor(0xDAA505);
                                g.drawString("魔法选择", screenWidth / 2, 21, 17);
                                // Only slots with skillTable[k][0] == 1 are listed, packed into
                                // consecutive 20-pixel rows by index, so a skipped slot leaves no
                                // gap. A cost is drawn gold when it does not exceed energy and
                                // grey otherwise, followed by the slash glyph and energy.
                                byte index = 0;
                                for (int row = 0; row < 4; row++) {
                                    if (skillTable[row][0] == 1) {
                                        // 魔法不足时灰色显示
                                        if (skillTable[row][3] <= energy) {
                                            g.setColor(0xDAA505);
                                        } else {
                                            g.setColor(0xc1c1c1);
                                        }
                                        g.drawString(skillLabels[row], 4, 48 + index * 20, 20);
                                        drawNumber(g, skillTable[row][3], 100, 54 + index * 20);
                                        g.setClip(128, 54 + index * 20, 7, 7);
                                        g.drawImage(digitImage, 58, 54 + index * 20, 20);
                                        g.setClip(0, 0, screenWidth, screenHeight);
                                        drawNumber(g, energy, 135, 54 + index * 20);
                                        g.setColor(104, 109, 37);
                                        // The highlight is redrawn at row menuIndex % 6 on every
                                        // listed row and always lands in the same place. So
                                        // menuIndex addresses the packed rows, not skill slots.
                                        g.drawRect(3, 47 + (menuIndex % 6) * 20, 170, 19);
                                        index++;
                                    }
                                }
                                break;
                            case 0x0a:
                                drawHud(g);
                                break;
                            case 0x0c:
                                drawBackground(g);
                                drawItemList(g);
                                break;
                            case 0x0d:
                                inBattle = true;
                                drawHud(g);
                                break;
                            case 0x12: // 经验值增加
                                // Drawn only while dropCode is 0 or less. activeUnitType must be at least 1
                                // here because it selects characterNames[activeUnitType - 1]. A positive
                                // soulsGained raises the first line and adds a second.
                                if (dropCode <= 0) {
                                    g.setColor(0xDAA505);
                                    g.drawImage(textBarImage, screenWidth / 2, screenHeight / 2 - 24, 17);
                                    if (soulsGained <= 0) {
                                        g.drawString(host.characterNames[activeUnitType - 1] + "经验值增加" + expGained, screenWidth / 2, screenHeight / 2 - 12, 17);
                                    } else {
                                        g.drawString(host.characterNames[activeUnitType - 1] + "经验值增加" + expGained, screenWidth / 2, screenHeight / 2 - 20, 17);
                                        g.drawString("获得敌人魂魄", screenWidth / 2, screenHeight / 2 - 1, 17);
                                    }
                                }
                                break;
                            case 0x13:
                                g.setColor(0xDAA505);
                                g.drawImage(textBarImage, screenWidth / 2, screenHeight / 2 - 24, 17);
                                // textIndex picks the upgrade text here, and only entry 0 is
                                // prefixed with the unit's name.
                                if (textIndex == 0) {
                                    g.drawString(host.characterNames[activeUnitType - 1] + host.upgrades[textIndex], screenWidth / 2, screenHeight / 2 - 12, 17);
                                } else {
                                    g.drawString(host.upgrades[textIndex], screenWidth / 2, screenHeight / 2 - 12, 17);
                                }
                                break;
                            case 0x15:
                                drawHud(g);
                                g.drawImage(effectImages[0], 0, screenHeight - 89, 20);
                                g.setColor(247, 227, 0);
                                g.drawRect(9, screenHeight - 89 + 15 + menuIndex * 14, 50, 14);
                                break;
                            case 0x16: // 胜利条件
                                String goalText = "";
                                // Chapters 0, 1, 3, 5 and 7 share goals[0], and chapters 2, 4, 6
                                // and 8 use goals[1] to goals[4]. Any other chapter leaves the
                                // line empty.
                                switch (chapter) {
                                    case 0:
                                    case 1:
                                    case 3:
                                    case 5:
                                    case 7:
                                        goalText = host.goals[0];
                                        break;
                                    case 2:
                                        goalText = host.goals[1];
                                        break;
                                    case 4:
                                        goalText = host.goals[2];
                                        break;
                                    case 6:
                                        goalText = host.goals[3];
                                        break;
                                    case 8:
                                        goalText = host.goals[4];
                                        break;
                                }
                                g.setColor(0xDAA505);
                                g.drawImage(textBarImage, screenWidth / 2, screenHeight / 2 - 24, 17);
                                g.drawString("胜利条件", screenWidth / 2, screenHeight / 2 - 20, 17);
                                g.drawString(goalText, screenWidth / 2, screenHeight / 2 - 1, 17);
                                break;
                            case 0x17:
                                // enemyAttackImages must be loaded and hold an entry at menuIndex
                                // before phase 0x17 is drawn.
                                g.drawImage(enemyAttackImages[menuIndex], screenWidth / 2, screenHeight / 2 + 16, 17);
                                break;
                        }
                        break;
                    case 4: // 结局文字
                    case 5: // 幻魔王台词
                        String[] dialogs;
                        // The ending text (sub-screen 4) and the villain speech (sub-screen 5)
                        // share one paging routine; the low byte of state picks the text set.
                        if (((state) & 0xFF) == 4) {
                            dialogs = new String[] {
                                    "幻魔王终于被消灭了，世界也恢复了昔日的和平。",
                                    "为了纪念兆伟，在村子里雕了一个兆伟的塑像，",
                                    "在雕像的下面写着五个字：我们是伙伴。",
                                    "Acme Interactive      sot  ",
                            };
                        } else {
                            dialogs = new String[] {
                                    "哈哈哈哈，我就是伟大的幻魔王，世界的主人",
                                    "所有和我做对的人的唯一下场就是灭亡。",
                                    "人类世界太肮脏，我要净化这个世界。", "我要让所有人都知道只有力量才是万能的。"
                            };
                        }
                        g.setColor(0x000000);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(0xffffff);
                        frameCounter += 3; // 淡入淡出
                        // Same triangle ramp as the intro, peaking at 255 when the counter reaches
                        // 127.
                        if (frameCounter < 127) {
                            g.setGrayScale(frameCounter << 1);
                        } else {
                            g.setGrayScale(Math.abs(0xff - ((frameCounter - 127) << 1)));
                        }
                        for (int row = 0; row <= dialogs[textPage].length() / 0x8; row++) {
                            String line = dialogs[textPage].substring(row << 3,
                                    ((row << 3) + 0x8) < dialogs[textPage].length() ? ((row << 3) + 0x8) : dialogs[textPage].length());
                            // Every page but the last is drawn left-aligned at x 24. The last page
                            // is centred with anchor 17 (TOP|HCENTER). Rows start at y 60.
                            if (textPage < dialogs.length - 1) {
                                g.drawString(line, 0x18, 0x3C + (row * 0x14), 20);
                            } else {
                                g.drawString(line, screenWidth / 2, 0x3C + (row * 0x14), 17);
                            }
                        }
                        // These early returns skip the overlay layer, the fade overlay and the
                        // border for that paint. After the last page, unloadImages runs, the title
                        // menu state is set and setupDone is cleared.
                        if ((textPage < dialogs.length - 1) && (frameCounter >= 255)) {
                            frameCounter = 0;
                            textPage++;
                            return;
                        }
                        if (frameCounter >= 255) {
                            unloadImages();
                            state = 0x100;
                            setupDone = false;
                            return;
                        }
                        break;
                }
                // The overlay layer is drawn over whatever sub-screen ran above, but only when
                // inputMode is 1.
                if (inputMode == 1) {
                    if (pickupMode == 0) { // 对话
                        switch (opcode) {
                            case 0x0d: { // 通用对话
                                // Column 1 of the dialogues row is the text, and column 0 is a
                                // speaker code. Integer.parseInt throws NumberFormatException if
                                // that code is not a decimal integer.
                                message = host.dialogues[dialogueRow][1];
                                int speaker = Integer.parseInt(host.dialogues[dialogueRow][0]);
                                // 逐字显示
                                if ((textIndex % charsPerPage) < (charsPerPage - 1) &&
                                        (textIndex < (message.length() - 1))) {
                                    // textIndex grows by one per paint but stops on the last
                                    // character of each 16-character page (textIndex % 16 == 15)
                                    // and at the message end; paint itself never moves it past a
                                    // page boundary.
                                    textIndex++;
                                }

                                // Code 12 is narration: the box moves to the vertical centre, no
                                // portrait is drawn, and the whole message is drawn on one line.
                                if (speaker != 12) {
                                    g.drawImage(textBarImage, 0, 0, 20);
                                } else {
                                    g.drawImage(textBarImage, 0, screenHeight / 2 - 24, 20);
                                }
                                // Codes 0 to 3 show the fourth frame (offset 3 * spriteW) of that
                                // unit's standImg, in a spriteW by spriteH window at (8, 6). Codes
                                // 4, 5, 7 and 9 draw fixed images, and any other code draws no
                                // portrait.
                                if (speaker == 0) {
                                    g.setClip(8, 6, hero.spriteW, hero.spriteH);
                                    g.drawImage(hero.standImg, 8 - hero.spriteW * 3, 6, 20);
                                } else if (speaker == 1) {
                                    g.setClip(8, 6, windAlly.spriteW, windAlly.spriteH);
                                    g.drawImage(windAlly.standImg, 8 - windAlly.spriteW * 3, 6, 20);
                                } else if (speaker == 2) {
                                    g.setClip(8, 6, mageAlly.spriteW, mageAlly.spriteH);
                                    g.drawImage(mageAlly.standImg, 8 - mageAlly.spriteW * 3, 6, 20);
                                } else if (speaker == 3) {
                                    g.setClip(8, 6, earthAlly.spriteW, earthAlly.spriteH);
                                    g.drawImage(earthAlly.standImg, 8 - earthAlly.spriteW * 3, 6, 20);
                                } else if (speaker == 4) {
                                    g.drawImage(enemy0StandImage, 8, 6, 20);
                                } else if (speaker == 5) {
                                    g.drawImage(enemy1StandImage, 8, 6, 20);
                                } else if (speaker == 7) {
                                    g.drawImage(enemy3StandImage, 6, 10, 20);
                                } else if (speaker == 9) {
                                    g.setClip(6, 5, 25, 36);
                                    g.drawImage(bossStandImage, -69, 5, 20);
                                }
                                g.setClip(0, 0, screenWidth, screenHeight);

                                // The clamp keeps textIndex on the last character. The visible text
                                // runs from (textIndex / 16) * 16 through textIndex. For a
                                // 40-character message, textIndex 20 shows characters 16 to 20 on
                                // row one, and 31 shows 16 to 31 split 8 and 8. An empty message
                                // sets textIndex to -1, which gives the empty range 0 to 0.
                                if (textIndex >= ((message.length() - 1))) {
                                    textIndex = message.length() - 1;
                                }
                                String pageText = message.substring((textIndex / charsPerPage) * charsPerPage, textIndex + 1);
                                g.setColor(0xDAA505);
                                if (speaker != 12) {
                                    g.drawString(pageText.substring(0, (charsPerPage / 2 <= pageText.length()) ? (charsPerPage / 2) : pageText.length()), 36, 4, 20);
                                    if (pageText.length() > (charsPerPage / 2)) {
                                        g.drawString(pageText.substring(charsPerPage / 2, pageText.length()), 36, 23, 20);
                                    }
                                } else {
                                    g.drawString(message, screenWidth / 2, screenHeight / 2 - 12, 17);
                                }
                                break;
                            }
                            case 0x11:
                            case 0x13:
                                // Codes 0x11 and 0x13 draw only the fade overlay.
                                drawFadeOverlay(g);
                                break;
                            case 0x14: {
                                String chapterTitle = "";
                                if (chapter == 0) {
                                    chapterTitle = "保卫村庄";
                                } else if (chapter == 1) {
                                    chapterTitle = "狭路相逢";
                                } else if (chapter == 2) {
                                    chapterTitle = "朱雀阵";
                                } else if (chapter == 3) {
                                    chapterTitle = "路见不平";
                                } else if (chapter == 4) {
                                    chapterTitle = "青龙阵";
                                } else if (chapter == 5) {
                                    chapterTitle = "玄武阵";
                                } else if (chapter == 6) {
                                    chapterTitle = "白虎阵";
                                } else if (chapter == 7) {
                                    chapterTitle = "怒气冲天";
                                } else if (chapter == 8) {
                                    chapterTitle = "情系魔界";
                                }
                                g.setColor(0x000000);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                g.setColor(255, 255, 255);
                                // The chapter number slides in from the left and the subtitle from
                                // the right at 10 pixels per count for counts 0 to 4. Both rest
                                // centred for 5 to 14, then slide apart for 15 to 19, and from 20
                                // on only black shows. This branch reads frameCounter without
                                // changing it, and chapters outside 0 to 8 get an empty subtitle.
                                if (frameCounter < 5) {
                                    g.drawString("第" + (chapter + 1) + "话", frameCounter * 10,
                                            screenHeight / 2 - 25, 17);
                                    g.drawString(chapterTitle, screenWidth - frameCounter * 10,
                                            screenHeight / 2, 17);

                                } else if (frameCounter < 15) {
                                    g.drawString("第" + (chapter + 1) + "话", screenWidth / 2,
                                            screenHeight / 2 - 25, 17);
                                    g.drawString(chapterTitle, screenWidth / 2,
                                            screenHeight / 2, 17);
                                } else if (frameCounter < 20) {
                                    g.drawString("第" + (chapter + 1) + "话", screenWidth / 2 - (frameCounter - 15) * 10,
                                            screenHeight / 2 - 25, 17);
                                    g.drawString(chapterTitle, screenWidth / 2 + (frameCounter - 15) * 10,
                                            screenHeight / 2, 17);

                                }
                                break;
                            }
                            case 0x15: {
                                String goalText = "";
                                switch (chapter) {
                                    case 0:
                                    case 1:
                                    case 3:
                                    case 5:
                                    case 7:
                                        goalText = host.goals[0];
                                        break;
                                    case 2:
                                        goalText = host.goals[1];
                                        break;
                                    case 4:
                                        goalText = host.goals[2];
                                        break;
                                    case 6:
                                        goalText = host.goals[3];
                                        break;
                                    case 8:
                                        goalText = host.goals[4];
                                        break;
                                }
                                g.setColor(0xDAA505);
                                // The goal banner uses the turn banner's timing: it slides 18
                                // pixels per count and rests centred for counts 10 to 14.
                                if (frameCounter < 10) {
                                    g.drawImage(textBarImage, frameCounter * 18 - screenWidth / 2,
                                            screenHeight / 2 - 24, 17);
                                    g.drawString("胜利条件", frameCounter * 18 - screenWidth / 2,
                                            screenHeight / 2 - 20, 17);
                                    g.drawString(goalText, frameCounter * 18 - screenWidth / 2,
                                            screenHeight / 2 - 1, 17);
                                } else if (frameCounter < 15) {
                                    g.drawImage(textBarImage, screenWidth / 2,
                                            screenHeight / 2 - 24, 17);
                                    g.drawString("胜利条件", screenWidth / 2,
                                            screenHeight / 2 - 20, 17);
                                    g.drawString(goalText, screenWidth / 2,
                                            screenHeight / 2 - 1, 17);
                                } else {
                                    g.drawImage(textBarImage, screenWidth / 2 + (frameCounter - 15) * 18,
                                            screenHeight / 2 - 24, 17);
                                    g.drawString("胜利条件", screenWidth / 2 + (frameCounter - 15) * 18,
                                            screenHeight / 2 - 20, 17);
                                    g.drawString(goalText, screenWidth / 2 + (frameCounter - 15) * 18,
                                            screenHeight / 2 - 1, 17);
                                }
                                break;
                            }
                            case 0x26:
                                // The counter steps by 20 and wraps above 32700. The pulse runs
                                // the same triangle ramp on frameCounter % 255, so one cycle takes
                                // about 13 paints.
                                frameCounter += 20;
                                if (frameCounter > 32700) {
                                    frameCounter = 0;
                                }
                                g.setColor(0, 0, 0);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                g.setColor(255, 255, 255);
                                // The soft-key labels sit in the bottom corners, anchored
                                // BOTTOM|RIGHT (40) and BOTTOM|LEFT (36). They are drawn in white
                                // before the gray level is set, so only the question pulses.
                                g.drawString("取消", screenWidth, screenHeight, 40);
                                g.drawString("保存", 0, screenHeight, 36);
                                if ((frameCounter % 255) < 127) {
                                    g.setGrayScale((frameCounter % 255) << 1);
                                } else {
                                    g.setGrayScale(Math.abs(0xff - (((frameCounter % 255) - 127) << 1)));
                                }
                                g.drawString("保存游戏进度？", screenWidth / 2, screenHeight / 2, 17);
                                break;
                        }
                    } else // 获得物品
                    {
                        g.setColor(0xDAA505);
                        g.drawImage(textBarImage, 0, screenHeight / 2 - 24, 20);
                        // dropCode 1 to 7 names spook.items[dropCode - 1], so dropCode must be at
                        // least 1 here. Codes 8 and 9 use fixed weapon names, and larger values
                        // show only the banner.
                        if (dropCode <= 7) {
                            g.drawString("得到" + host.items[dropCode - 1],
                                    screenWidth / 2, screenHeight / 2 - 12, 17);
                        } else if (dropCode == 8) {
                            g.drawString("得到飞天弓",
                                    screenWidth / 2, screenHeight / 2 - 12, 17);
                        } else if (dropCode == 9) {
                            g.drawString("得到斩魔剑",
                                    screenWidth / 2, screenHeight / 2 - 12, 17);
                        }
                    }

                }
                if (!fadeDone) {
                    // The value returned by stepFade becomes the new fadeDone, so the overlay is
                    // redrawn every paint until it returns true.
                    fadeDone = stepFade();
                    drawFadeOverlay(g);
                }

                break;
            case 0x400:
                // frames[0] is the backdrop, and frames[menuIndex + 1] is centred 16 pixels below
                // the middle, so frames needs at least menuIndex + 2 entries.
                g.drawImage(effectImages[0], 0, 0, 20);
                g.drawImage(effectImages[menuIndex + 1], screenWidth / 2, screenHeight / 2 + 16, 17);
                break;
            case 0x500:
                int x, y;
                // frames[0] is tiled on a 16-pixel grid of 11 by 13 cells (176 by 208 pixels),
                // then frames[menuIndex + 1] is overlaid at the top-left. Screen 0x600 does the
                // same with frames[1].
                for (x = 0; x < 11; x++) {
                    for (y = 0; y < 13; y++) {
                        g.drawImage(effectImages[0], x << 4, y << 4, 20);
                    }
                }
                g.drawImage(effectImages[menuIndex + 1], 0, 0, 20);
                break;
            case 0x600:
                for (x = 0; x < 11; x++) {
                    for (y = 0; y < 13; y++) {
                        g.drawImage(effectImages[0], x << 4, y << 4, 20);
                    }
                }
                g.drawImage(effectImages[1], 0, 0, 20);
                break;
            case 0x700:
                // All drawing for screen 0x700 is handed to activeScene, which must be set before
                // this state is entered.
                activeScene.draw(g);
                break;
        }
        // 全屏边框
        g.setClip(-32, -47, 240, 320);
        // Drawn last with anchor 0, which MIDP treats as TOP|LEFT, so the border covers every
        // screen. The clip set just before spans the whole 240 by 320 surface in translated
        // coordinates.
        g.drawImage(borderImage, -32, -47, 0);
    }

    /*
     * A Canvas that routes key presses by the high byte of state to the main menu, level select,
     * pause, score, help and ending screens. It hands control onward by changing state and clearing
     * setupDone. Map helpers keep the 20x20 tileMap marks in step with units as they are placed, moved and
     * removed. Every on-screen position comes from toScreenPos plus the same (screen size minus camera
     * offset) terms, then is raised by eight pixels per height level stored in the top four bits of
     * attrMap. stepEnemy shares the stepCountX/stepCountY counters across calls, and setFocus feeds the cursor
     * into updateCamera, which produces scrollX/scrollY.
     *
     * 游戏画布，绘图、按键处理等
     */


	/**
	 * 按键反应
	 * @param keyCode int 按下键的键值
	 */
	protected final void keyPressed(int keyCode) {

		/** 获取按键对应的游戏动作 */
		int gameAction = getGameAction(keyCode);

		/*---------- 将标准按键加以区别 ----------*/

		/** 根据不同情况点左右软件盘的按键返回不同的标记值 */
		if (keyCode == -6)
			keyCode = -22;
		else if (keyCode == -7) keyCode = -21;

		/** 游戏某些状态不应该响应按键 */
		if (!setupDone) return;

		/*---------- 主菜单 ----------*/

		if ((state & 0xff00) == 256) {

			/** 上方向 */
			if (gameAction == UP) {
				// Up from the first item wraps to item 5, the last of the six entries.
				if (menuIndex <= 0) menuIndex = 5;
				else menuIndex--;
				return;
			}
			/** 下方向 */
			else if (gameAction == DOWN) {
				// Down from item 5 wraps back to item 0.
				if (menuIndex >= 5) menuIndex = 0;
				else menuIndex++;
				return;
			}
			/** 确认键 */
			else if (gameAction == FIRE || (keyCode == 22) || (keyCode == -22)) {

				// Confirm is FIRE or a soft key; -6 was already remapped to -22 above, so the -22
				// test catches that key.
				switch (menuIndex) {

				case 0: // 新游戏
				{
					state = 512;
					break;
				}
				case 1: // 继续
				{
					// When canContinue is false the state stays unchanged, but the code after the
					// switch still frees the images and clears setupDone.
					if (canContinue)
						state = 768;
					break;
				}
				case 2:
				{
					state = 1280;
					// Records the main menu as the state to return to when the score screen is
					// left with the back key.
					returnScreenState = 256;
					break;
				}
				case 3: // 帮助
					state = 1536;
					break;
				case 4: // 官方网站
				{
					// If platformRequest throws, the break skips quit(), so the game keeps running
					// on the menu.
					try {
						(host).platformRequest("http://wap.gamesite.example");
					}
					catch (Exception e) {
						System.out.println("url error! " + e);
						break;
					}
					(host).quit();
					break;
				}
				case 5: // 退出
					(host).quit();
					break;
				default:
					break;

				} // ends switch


				// Menu images are dropped and System.gc() runs before spook.sleep(500), so the
				// next screen can load its own images.
				if (effectImages != null) {

					for (int i1 = 0; i1 < effectImages.length; i1++)
						effectImages[i1] = null;
					effectImages = null;
					System.gc();

					spook.sleep(500);
				}

				// Key handling stops here; the new state is picked up by code outside keyPressed.
				setupDone = false;
				return;
			} // ends else if
		} // ends if (主菜单)

		/*---------- 选关菜单 ----------*/

		else if ((state & 0xff00) == 512) {

			// Level selection passes both the raw key code and its game action to handleKeyInput.
			handleKeyInput(keyCode, gameAction);
			return;

		} // ends if (选关菜单)

		/*---------- 暂停菜单 ----------*/

		else if ((state & 0xff00) == 1024) {

			/** 左方向 */
			if (gameAction == LEFT) {
				menuIndex = 0;
				return;
			}

			/** 右方向 */
			else if (gameAction == RIGHT) {
				menuIndex = 1;
				return;
			}

			/** 确认键 */
			else if (gameAction == FIRE || (keyCode == -22) || (keyCode == 22)) {

				// Entry 0 sets hasSave and entry 1 clears it; saveData(0) runs in both cases.
				if (menuIndex == 0) {
					host.hasSave = true;
				}
				else (host).hasSave = false;
				(host).saveData(0);

				if (effectImages != null) {
					for (int i2 = 0; i2 < effectImages.length; i2++)
						effectImages[i2] = null;
					effectImages = null;
					System.gc();
				}

				// Returns to the state saved in returnScreenState; setupDone is cleared only when that state
				// is the main menu (256).
				state = returnScreenState;

				if (returnScreenState == 256) { // 返回主菜单
					setupDone = false;
					return;
				}
				return;
			} // ends else if (暂停菜单 确认键)

			/** 返回键 */
			else if (keyCode == -21 || keyCode == 21) {
				// Back does the same cleanup and return as confirm, but skips the save.
				if (effectImages != null) {
					for (int i3 = 0; i3 < effectImages.length; i3++)
						effectImages[i3] = null;
					effectImages = null;
					System.gc();
				}
				state = returnScreenState;
				if (returnScreenState == 256) {
					setupDone = false;
					return;
				}
				return;
			} // ends else if (暂停菜单 返回键)

		} // ends if (暂停菜单)

		/*---------- 积分榜 ----------*/

		else if (state == 1280) {

			/** 上方向 */
			if (gameAction == UP) {
				menuIndex = 0;
				return;
			}
			/** 下方向 */
			else if (gameAction == DOWN) {
				menuIndex = 1;
				return;
			}

			// Exactly three entries are nulled, so effectImages must hold at least three images
			// while this screen is shown.
			if (keyCode == 21 || keyCode == -21) {

				(effectImages[0]) = null;
				(effectImages[1]) = null;
				(effectImages[2]) = null;
				effectImages = null;
				System.gc();
				state = returnScreenState;
				if (returnScreenState == 256) {
					setupDone = false;
					return;
				}
				// Returning to a non-menu state reloads the backgrounds and a single title image,
				// and resets the selection to 0.
				loadBackgroundImages();
				effectImages = new Image[1];
				effectImages[0] = spook.loadImage("title/word2.png");
				menuIndex = 0;
				return;
			}

		} // ends if (积分榜)

		/*---------- 帮助 ----------*/

		else if (state == 1536) {
			// Expects effectImages to hold at least two entries; any other key is ignored.
			if (keyCode == 21 || keyCode == -21) {

				(effectImages[0]) = null;
				(effectImages[1]) = null;
				effectImages = null;
				System.gc();
				state = 256;
				setupDone = false;
				return;
			}
			return;
		}

		/*---------- 结局 ----------*/

		else if (state == 1792) {

			// The ending screen interprets the key itself, without any remapping beyond the
			// soft-key codes.
			activeScene.handleKey(keyCode);

		} // ends if (结局)

	}


	/**
	 * 敌人向目标格子走一步，满4步后移动到相邻格子
	 * @param unit Effect 移动的敌人
	 * @param targetX int 目标格子X坐标
	 * @param targetY int 目标格子Y坐标
	 */
	private void stepEnemy(Effect unit, int targetX, int targetY) {

		// Only one axis moves per call, x before y. Each call shifts the unit 4 px across and 2 px
		// down or up, so four calls add (+16,+8) for x+1 or (-16,+8) for y+1, matching
		// toScreenPos.
		if (targetX > unit.tileX) {
			stepCountX++;
			unit.x += 4;
			unit.y += 2;
			unit.dir = 3;
			// The destination tile is marked on each forward step in x or y; steps toward smaller
			// x or y do not mark ahead.
			setTile(unit.tileX + 1, unit.tileY, activeUnitType);
		}
		else if (targetX < unit.tileX) {
			stepCountX--;
			unit.x -= 4;
			unit.y -= 2;
			unit.dir = 2;
		}
		else if (targetY > unit.tileY) {
			stepCountY++;
			unit.y += 2;
			unit.x -= 4;
			unit.dir = 1;
			setTile(unit.tileX, unit.tileY + 1, activeUnitType);
		}
		else if (targetY < unit.tileY) {
			stepCountY--;
			unit.y -= 2;
			unit.x += 4;
			unit.dir = 0;
		}
		else { // 已到达目标
			// With no axis left to move, the unit is idle and moveDone signals that it has
			// arrived.
			moveDone = true;
			unit.state = 0;
		}

		/** 走满一格后更新所在格子并对齐绘图坐标 */
		if (Math.abs(stepCountX) >= 4 || Math.abs(stepCountY) >= 4) {
			// After four steps the old tile is cleared and the unit moves by one tile on whichever
			// counter reached ±4.
			clearTile(unit.tileX, unit.tileY);
			if (stepCountX >= 4)
				unit.tileX++;
			else if (stepCountX <= -4)
				unit.tileX--;
			else if (stepCountY >= 4)
				unit.tileY++;
			else if (stepCountY <= -4)
				unit.tileY--;
			setTile(unit.tileX, unit.tileY, activeUnitType);
			int[] pos = toScreenPos(unit.tileX, unit.tileY);
			// The pixel position is recomputed from the tile so any drift from the steps is
			// discarded; an attr of 0x3000 gives height 3, lifting the unit 24 px.
			unit.x = pos[0] + (screenWidth - cameraOffsetX);
			unit.y = pos[1] + (screenHeight - cameraOffsetY) -
						   (((attrMap[unit.tileY][unit.tileX] & 0xF000) >>> 12) << 3);
			// Both counters are cleared so the next tile move starts from zero.
			stepCountY = 0;
			stepCountX = 0;
		}
	}


	/**
	 * 设置地图格子的标记
	 */
	private void setTile(int x, int y, int value) {
		// Indexed [y][x] with no bounds check, so coordinates outside 0..19 throw
		// ArrayIndexOutOfBoundsException.
		tileMap[y][x] = (byte) value;
	}


	/**
	 * 清除地图格子的标记
	 */
	private void clearTile(int x, int y) {
		tileMap[y][x] = 0;
	}


	/**
	 * 清除整张地图的标记
	 */
	private void clearTileMap() {
		// Clears all 400 cells.
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 20; y++)
				tileMap[y][x] = 0;
	}


	/**
	 * 把物体放到地图格子上
	 * @param unit Role 角色
	 * @param tileCode int 写入地图格子的标记
	 * @param tileX int 地图X坐标
	 * @param tileY int 地图Y坐标
	 * @param dir int 朝向
	 */
	private void placeObject(Role unit, int tileCode, int tileX, int tileY, int dir) {
		unit.tileX = tileX;
		unit.tileY = tileY;
		unit.dir = (byte) dir;
		setTile(unit.tileX, unit.tileY, tileCode);
		// state is set to 256 after updateStats(), so that value holds whatever updateStats() leaves behind.
		unit.updateStats();
		unit.state = 256;
		int[] pos = toScreenPos(unit.tileX, unit.tileY);
		unit.x = pos[0] + (screenWidth - cameraOffsetX);
		unit.y = pos[1] + (screenHeight - cameraOffsetY) -
					  (((attrMap[unit.tileY][unit.tileX] & 0xF000) >>> 12) << 3);
	}


	/**
	 * 把物体从地图上移除
	 */
	private void removeObject(Role unit) {
		// Clears only the tile at the object's current coordinates before marking the object
		// inactive with state 0.
		clearTile(unit.tileX, unit.tileY);
		unit.state = 0;
	}


	/**
	 * 放置一个敌人，并按需载入该类敌人的图片
	 * @param unit Effect 敌人
	 */
	private void spawnEnemy(Effect unit, int tileX, int tileY, int dir) {

		// Images for a type load once and are then reused; type 10 reloads both boss images on
		// every spawn, and type 9 loads nothing.
		switch (unit.kind) {
		case 5:
			if (enemy0StandImage == null)
				enemy0StandImage = spook.loadImage("enemy/enemy0/stand.png");
			if (enemy0MoveImage == null)
				enemy0MoveImage = spook.loadImage("enemy/enemy0/move.png");
			if (enemy0HurtImage == null)
				enemy0HurtImage = spook.loadImage("enemy/enemy0/hurt.png");
			break;
		case 6:
			if (enemy1StandImage == null)
				enemy1StandImage = spook.loadImage("enemy/enemy1/stand.png");
			if (enemy1MoveImage == null)
				enemy1MoveImage = spook.loadImage("enemy/enemy1/move.png");
			if (enemy1HurtImage == null)
				enemy1HurtImage = spook.loadImage("enemy/enemy1/hurt.png");
			break;
		case 7:
			if (enemy2StandImage == null)
				enemy2StandImage = spook.loadImage("enemy/enemy2/stand.png");
			break;
		case 8:
			if (enemy3StandImage == null)
				enemy3StandImage = spook.loadImage("enemy/enemy3/stand.png");
			if (enemy3MoveImage == null)
				enemy3MoveImage = spook.loadImage("enemy/enemy3/move.png");
			if (enemy3HurtImage == null)
				enemy3HurtImage = spook.loadImage("enemy/enemy3/hurt.png");
			break;
		case 10:
			bossStandImage = spook.loadImage("boss/stand.png");
			bossMoveImage = spook.loadImage("boss/move.png");
			break;
		default:
			break;
		}

		unit.setup(tileX, tileY, dir);
		// 格子标记为 10*序号 + 类型
		setTile(unit.tileX, unit.tileY, 10 * enemyCounts[unit.kind - 5] + unit.kind);
		int[] pos = toScreenPos(unit.tileX, unit.tileY);
		unit.x = pos[0] + (screenWidth - cameraOffsetX);
		unit.y = pos[1] + (screenHeight - cameraOffsetY) -
					   (((attrMap[unit.tileY][unit.tileX] & 0xF000) >>> 12) << 3);
		unit.state = 0;
		// The count rises after marking, so a type's first enemy gets a mark equal to its type.
		enemyCounts[unit.kind - 5]++;
	}


	/**
	 * 重置数据变量
	 */
	private void clearEnemies() {

		// Zeroing the counts restarts the tile marks from 10*0+type on the next map.
		for (int i = 0; i < enemyCounts.length; i++)
			enemyCounts[i] = 0;

		// Releases the images for types 5 through 10, one call per type.
		for (int j = 0; j < 6; j++)
			releaseEnemyImages(j + 5);

		if (zombies != null) {
			for (int k = 0; k < zombies.length; k++)
				zombies[k] = null;
			zombies = null;
		}
		if (wizards != null) {
			for (int l = 0; l < wizards.length; l++)
				wizards[l] = null;
			wizards = null;
		}
		if (thunderGods != null) {
			for (int m = 0; m < thunderGods.length; m++)
				thunderGods[m] = null;
			thunderGods = null;
		}

		if (kappas != null) {
			for (int n = 0; n < kappas.length; n++)
				kappas[n] = null;
			kappas = null;
		}

		brother = null;
		demonKing = null;
	}


	/**
	 * 取得某格子绘图坐标
	 * @param x int 地图X坐标
	 * @param y int 地图Y坐标
	 * @return int[] 绘图坐标，0-x 1-y
	 */
	private int[] toScreenPos(int x, int y) {
		// Isometric projection: with mapBaseX 120, tile (2,1) gives x 120-16+16=120 and y
		// 3<<3=24.
		int[] point = new int[2];
		point[0] = mapBaseX - 16 + ((x - y) << 4);
		point[1] = (x + y) << 3;
		return point;
	}


	/**
	 * 设置光标位置，或设置光标要移动到的目标位置
	 * @param tileX int 地图X坐标
	 * @param tileY int 地图Y坐标
	 */
	private void setFocus(int tileX, int tileY) {

		// When not setupDone cameraTile jumps at once; otherwise only the target is set, and cameraMoving
		// becomes true while cameraTile and the target differ.
		if (!setupDone) { // 设置当前焦点
			cursorX = tileX;
			cursorY = tileY;

			cameraTile[0] = cursorX;
			cameraTile[1] = cursorY;
		}
		else { // 光标移动,设置当前要被移动到的焦点的x与y值
			cursorX = tileX;
			cursorY = tileY;

			if ((cameraTile[0] == cursorX) && (cameraTile[1] == cursorY))
				cameraMoving = false;
			else
				cameraMoving = true;
		}

		// The camera follows cameraTile rather than the target, so during a move it stays where the
		// cameraTile currently is.
		updateCamera();

		keyAction = 0; // 初始状态
	}


	/**
	 * 是焦点一直在屏幕上   当当前焦点改变后获取屏幕的坐标，用于设置保持焦点不移出屏幕边外
	 */
	private void updateCamera() {

		// Both scrolls start at 0, which is the value kept when the focus already lies past the
		// screen midline.
		scrollX = 0;
		scrollY = 0;

		/** 取得当前焦点游标的坐标值 */
		int[] focusPos = toScreenPos(cameraTile[0], cameraTile[1]);

		// 光标在屏幕上的坐标
		cameraFocusX = focusPos[0] + (screenWidth - cameraOffsetX) + 16;
		// The focus is the cursor tile's pixel position, pushed right by 16 and down by 8.
		cameraFocusY = focusPos[1] + (screenHeight - cameraOffsetY) + 8;

		/*---------- 计算x偏移量 ----------*/

		if (cameraFocusX >= screenWidth / 2)
			scrollX = 0;

		else if ((cameraFocusX < screenWidth / 2) &&
				 (cameraFocusX > (screenWidth * 3) / 2 - cameraOffsetX)) {
			// In the middle band the map shifts so the focus sits exactly at the screen's centre.
			scrollX = screenWidth / 2 - cameraFocusX;
		}

		else if (cameraFocusX <= (screenWidth * 3) / 2 - cameraOffsetX)
			scrollX = cameraOffsetX - screenWidth;

		/*---------- 计算y偏移量 ----------*/

		if (cameraFocusY >= screenHeight / 2)
			scrollY = 0;
		else if ((cameraFocusY < screenHeight / 2) &&
				 (cameraFocusY > (screenHeight * 3) / 2 - cameraOffsetY)) {
			scrollY = screenHeight / 2 - cameraFocusY;
		}
		else if (cameraFocusY <= (screenHeight * 3) / 2 - cameraOffsetY)
			scrollY = cameraOffsetY - screenHeight;

		// The fixed 16 and the cursor tile's height lift are added after the band choice, so they
		// apply in every case.
		scrollY = scrollY + 16 +
				  ( ( (attrMap[cameraTile[1]][cameraTile[0]] & 0xF000) >>> 12) << 3);

	}

    /*
     * Runs the grid-based battle screen on a 20×20 map, where tileMap records which side holds each
     * cell and attrMap packs terrain data for each cell. For the unit chosen by activeUnitType it
     * builds a diamond-shaped movement mask and an attack-target table, then finds paths inside that
     * mask with A*. It also sends menu choices to the acting unit, draws a paged list of owned weapons
     * and applies consumable items. buildMoveGrid or buildReachMask must run before isCursorInMask,
     * findPath or addNeighbor, because those read the square moveMask and its gridOriginX/gridOriginY
     * map offset.
     */



    /** 将对象添加到矢量中：个位数为类型，十位数为数组下标。 */
    private void addEnemy(Vector list, int code) {
        // Codes 0 to 4 add nothing. Codes above 4 whose ones digit is 1 to 4 (for example 12) also
        // fall through the switch without adding.
        if (code <= 4) {
            return;
        }

        // The ones digit picks the array and index/10 picks the slot, so 35 adds zombies[3] and 10
        // adds demonKing. Types 0 and 9 ignore the tens digit.
        switch (code % 10) {
            case 0:
                list.addElement(demonKing);
                break;
            case 5:
                list.addElement(zombies[code / 10]);
                return;
            case 6:
                list.addElement(wizards[code / 10]);
                return;
            case 7:
                list.addElement(thunderGods[code / 10]);
                return;
            case 8:
                list.addElement(kappas[code / 10]);
                return;
            case 9:
                list.addElement(brother);
                return;
        }
    }



    /** 让当前行动单位执行所选菜单项 */
    private void startUnitSkill() {
        // activeUnitType 1 to 4 picks which unit receives menuIndex; any other value does nothing.
        if (activeUnitType == 1) {
            hero.startSkill(menuIndex);
        } else if (activeUnitType == 2) {
            windAlly.startSkill(menuIndex);
        } else if (activeUnitType == 3) {
            mageAlly.startSkill(menuIndex);
        } else if (activeUnitType == 4) {
            earthAlly.startSkill(menuIndex);
        }
    }

    
    /** 重置当前行动单位，载入特效图片并把焦点移到该单位 */
    private void beginItemUse() {
        // Calls startItemUse on the acting unit, then sets up the shared cursor and effect state and
        // moves the focus back to that unit.
        if (activeUnitType == 1) {
            hero.startItemUse();
        } else if (activeUnitType == 2) {
            windAlly.startItemUse();
        } else if (activeUnitType == 3) {
            mageAlly.startItemUse();
        } else if (activeUnitType == 4) {
            earthAlly.startItemUse();
        }
        commandReady = false;
        effectImages = new Image[2];
        // The images are reloaded through spook.loadImage on every call, and any earlier
        // effectImages array is replaced.
        effectImages[0] = spook.loadImage("effect/use_res.png");
        effectImages[1] = spook.loadImage("effect/blood.png");
        cursorPos[0] = 37;
        cursorPos[1] = 33;
        battleStep = 14;
        focusActiveUnit();
    }


    /** 当前格子是否在可移动范围内 */
    private boolean isCursorInMask() {
        // Checks that cell (cursorX, cursorY) lies inside the mask square before indexing it, so cells
        // outside the mask return false instead of throwing.
        return cursorY >= gridOriginY && cursorY < moveMask.length + gridOriginY && cursorX >= gridOriginX && cursorX < moveMask.length + gridOriginX && moveMask[cursorY - gridOriginY][cursorX - gridOriginX] == 0;
    }




    /** 建立网格移动范围（菱形，地图外的格子不可走） */
    private void buildReachMask(int range) {
        // Marks every cell within Manhattan distance range of (cursorX, cursorY) that lies on the map
        // as reachable, ignoring terrain and units. The old mask is released and gc is requested
        // before the new array is allocated.
        moveMask = null;
        Runtime.getRuntime().gc();
        moveMask = new byte[(range << 1) + 1][(range << 1) + 1];
        gridOriginX = cursorX - range;
        gridOriginY = cursorY - range;
        for (int i = 0; i < (range << 1) + 1; i++) { // 全部设为1
            for (int j = 0; j < (range << 1) + 1; j++) {
                moveMask[i][j] = 1;
            }
        }
        for (int i = 0; i < (range << 1) + 1; i++) {
            // Row i spans columns |range-i| up to 2*range-|range-i|, which forms a diamond. For
            // range 2 the row widths are 1, 3, 5, 3, 1, giving 13 cells.
            for (int j = (i <= range) ? (range - i) : (i - range); j < ((i <= range) ? (range + i + 1) : ((range << 1) + 1 - (i - range))); j++) {
                // Diamond cells that fall off the 20×20 map keep the value 1.
                if (gridOriginY + i >= 0 && gridOriginY + i <= 19 && gridOriginX + j >= 0 && gridOriginX + j <= 19) {
                    moveMask[i][j] = 0;
                }
            }
        }
    }

    
    /**
     * 建立攻击目标（攻击范围）。
     * targetCells 每项为：坐标x, 坐标y, 标识值（0 为可攻击）
     */
    private void buildAttackTargets(int x, int y, int range) {
        // Range 1 gives the four orthogonal neighbours. Range 2 gives 20 cells: four at distance 3
        // on the axes, rows 4-15 as three-cell edges at distance 2, and rows 16-19 as the
        // diagonals.
        if (range == 1) {
            targetCells = new byte[4][3];
            targetCells[0][0] = (byte) (x + range);
            targetCells[0][1] = (byte) y;
            targetCells[1][0] = (byte) (x - range);
            targetCells[1][1] = (byte) y;
            targetCells[2][0] = (byte) x;
            targetCells[2][1] = (byte) (y + range);
            targetCells[3][0] = (byte) x;
            targetCells[3][1] = (byte) (y - range);
        } else if (range == 2) {
            targetCells = new byte[20][3];
            targetCells[0][0] = (byte) x;
            targetCells[0][1] = (byte) (y - 3);
            targetCells[1][0] = (byte) x;
            targetCells[1][1] = (byte) (y + 3);
            targetCells[2][0] = (byte) (x - 3);
            targetCells[2][1] = (byte) y;
            targetCells[3][0] = (byte) (x + 3);
            targetCells[3][1] = (byte) y;
            // With i from -1 to 1, i+4+1 fills rows 4-6, i+7+1 fills rows 7-9, i+10+1 fills rows
            // 10-12 and i+13+1 fills rows 13-15.
            for (int i = -1; i < 2; i++) {
                targetCells[i + 4 + 1][0] = (byte) (x + i);
                targetCells[i + 4 + 1][1] = (byte) (y - 2);
                targetCells[i + 7 + 1][0] = (byte) (x + i);
                targetCells[i + 7 + 1][1] = (byte) (y + 2);
                targetCells[i + 10 + 1][0] = (byte) (x - 2);
                targetCells[i + 10 + 1][1] = (byte) (y + i);
                targetCells[i + 13 + 1][0] = (byte) (x + 2);
                targetCells[i + 13 + 1][1] = (byte) (y + i);
            }
            targetCells[16][0] = (byte) (x - 1);
            targetCells[16][1] = (byte) (y - 1);
            targetCells[17][0] = (byte) (x + 1);
            targetCells[17][1] = (byte) (y - 1);

            targetCells[18][0] = (byte) (x - 1);
            targetCells[18][1] = (byte) (y + 1);
            targetCells[19][0] = (byte) (x + 1);
            targetCells[19][1] = (byte) (y + 1);
        }
        // Column 2 starts at 0 from the new array and is set to 1 only when a cell is blocked.
        // Off-map coordinates, including negative bytes, fail the bounds test before attrMap is
        // read.
        for (int i = 0; i < targetCells.length; i++) {
            // 超出地图或高度差大于范围的格子不可攻击
            if (targetCells[i][0] >= 0 && targetCells[i][0] <= 19 && targetCells[i][1] >= 0 && targetCells[i][1] <= 19) {
                // Height is measured from cursorPos, not from (x, y). With range 1, levels 3 and 5
                // differ by 2 > 1, so that target is marked 1.
                if (Math.abs(getTileHeight(cursorPos[0], cursorPos[1]) - getTileHeight(targetCells[i][0], targetCells[i][1])) > range) {
                    targetCells[i][2] = 1;
                }
            } else {
                targetCells[i][2] = 1;
            }
        }
    }


    /** 把焦点移到当前行动单位 */
    private void focusActiveUnit() {
        // Uses the unit's tileX/tileY; when activeUnitType is outside 1 to 4 the focus does not
        // change.
        if (activeUnitType == 1) {
            setFocus(hero.tileX, hero.tileY);
        }
        if (activeUnitType == 2) {
            setFocus(windAlly.tileX, windAlly.tileY);
        }
        if (activeUnitType == 3) {
            setFocus(mageAlly.tileX, mageAlly.tileY);
        }
        if (activeUnitType == 4) {
            setFocus(earthAlly.tileX, earthAlly.tileY);
        }
    }


    
    /** 由 (x1,y1) 指向 (x2,y2) 的方向：3 为 x 增大，2 为 x 减小，1 为 y 增大，其余为 0 */
    public static short getDirection(int x1, int y1, int x2, int y2) {
        int direction = 0;
        // The axis with the larger difference wins, and a tie goes to the y branch. From (0,0),
        // the point (5,2) gives 3 and (1,1) gives 1; (0,-4) gives 0 because y decreases.
        if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
            if (x2 > x1) {
                direction = 3; // 3 右
            } else if (x2 < x1) {
                direction = 2; // 2 左
            }
        } else if (y2 > y1) {
            direction = 1;
        }
        return (short) direction;
    }


    /** 把按键码映射为动作 1-4 */
    private void setKeyAction(int key) {
        // Each action accepts one negative code and one positive code.
        if (key == -1 || key == 51) {
            this.keyAction = 1;
        } else if (key == -2 || key == 55) {
            this.keyAction = 2;
        } else if (key == -3 || key == 49) {
            this.keyAction = 3;
        } else if (key == -4 || key == 57) {
            this.keyAction = 4;
        }
    }


    /**  创建移动网格（考虑地形与单位占用） */
    private void buildMoveGrid(int x, int y, int range) {
        // Same diamond as buildReachMask, centred on (x, y), but a cell is marked 0 only if it is
        // empty or held by the acting side, and its terrain passes the attrMap test.
        gridOriginX = x - range;
        gridOriginY = y - range;
        int size = (range << 1) + 1;
        moveMask = null;
        // Dropping the old mask and requesting gc before allocating lets the old array be
        // reclaimed first.
        System.gc();
        moveMask = new byte[size][size];
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                moveMask[i][j] = 1; // 全部设为1
            }
        }
        for (int i = 0; i < size; i++) {
            for (int j = (i <= range) ? (range - i) : (i - range); j < ((i <= range) ? (range + i + 1) : (size - (i - range))); j++) {
                if (gridOriginY + i >= 0 && gridOriginY + i <= 19 && gridOriginX + j >= 0 && gridOriginX + j <= 19) {
                    int gridX = gridOriginX + j;
                    int gridY = gridOriginY + i;
                    if (tileMap[gridY][gridX] == activeUnitType || tileMap[gridY][gridX] == 0) { // 空格或本方单位所在格
                        short tileType;
                        short objectIndex;
                        // Example: attrMap 0x0023 gives tileType 2 and objectIndex 2, which is walkable.
                        // 0x0060 gives objectIndex -1 and tileType 6, which is blocked. A low nibble of 8 or
                        // more (objectIndex 7 or above) is always blocked.
                        tileType = (short) ((attrMap[gridY][gridX] & 0xf0) >>> 4);
                        if ((objectIndex = (short) ((attrMap[gridY][gridX] & 0xf) - 1)) >= 0 && objectIndex < 7) {
                            moveMask[i][j] = 0;
                        } else if (objectIndex == -1 && tileType < 6) {
                            moveMask[i][j] = 0;
                        }
                    }
                }
            }
        }
    }



    /** A* 路径寻找，返回从起点到目标的路线，找不到时返回 null */
    private Vector findPath(int destX, int destY) {
        // Works in mask-local coordinates. The start is the centre cell (range, range), and
        // destX/destY are the destination inside the mask, not in map coordinates. Each step costs 1
        // and the heuristic is Manhattan distance.
        TargetList openList = new TargetList();
        TargetList closedList = new TargetList();
        int[] destPos = {destX, destY};// 目标
        Route startRoute = new Route(moveMask.length / 2, moveMask.length / 2);
        startRoute.cost = 0;
        startRoute.heuristic = manhattanDistance(startRoute.position, destPos);
        startRoute.priority = startRoute.heuristic + startRoute.cost;
        startRoute.parent = null;
        openList.insertSorted(startRoute);

        while (openList.size() > 0) {
            // The first element of openList is always the one expanded next, so the search order
            // depends on how insertSorted places routes.
            Route currentRoute = (Route) openList.elementAt(0);
            openList.removeElement(currentRoute);
            if (currentRoute.position[0] == destPos[0] && currentRoute.position[1] == destPos[1]) {
                Vector path = new Vector();
                path.addElement(currentRoute);
                // Walks the parent links back to the start and inserts each parent at the front,
                // so the returned Vector runs from the start cell to the destination.
                for (Route r = currentRoute; r.parent != null; r = r.parent) {
                    path.insertElementAt(r.parent, 0);
                }
                return path;
            } else {
                closedList.insertSorted(currentRoute);
                Vector neighbors = new Vector();
                addNeighbor(neighbors, currentRoute.position, -1, 0); // 左
                addNeighbor(neighbors, currentRoute.position, 0, -1); // 上
                addNeighbor(neighbors, currentRoute.position, 1, 0); // 右
                addNeighbor(neighbors, currentRoute.position, 0, 1); // 下
                for (int i = 0; i < neighbors.size(); i++) {
                    Route nbRoute = (Route) neighbors.elementAt(i);
                    // Each neighbour is a fresh Route. Membership checks compare against routes
                    // already stored for the same cell, and takeAt removes the stored route so
                    // that only one of the two is put back.
                    boolean inOpen = openList.containsPosition(nbRoute); // 在开放列表中
                    boolean inClosed = closedList.containsPosition(nbRoute); // 在关闭列表中
                    int newCost = currentRoute.cost + 1;
                    if (!inOpen && !inClosed) {
                        nbRoute.cost = newCost;
                        nbRoute.heuristic = manhattanDistance(nbRoute.position, destPos);
                        nbRoute.priority = nbRoute.cost + nbRoute.heuristic;
                        nbRoute.parent = currentRoute;
                        openList.insertSorted(nbRoute);

                    } else if (inOpen) {
                        Route storedRoute = openList.takeAt(nbRoute.position);
                        nbRoute.cost = newCost;
                        if (storedRoute.cost > nbRoute.cost) {
                            nbRoute.heuristic = manhattanDistance(nbRoute.position, destPos);
                            nbRoute.priority = nbRoute.cost + nbRoute.heuristic;
                            nbRoute.parent = currentRoute;
                            openList.insertSorted(nbRoute);
                        } else { // 原路线更优，放回
                            openList.insertSorted(storedRoute);
                        }
                    } else if (inClosed) {
                        Route storedRoute = closedList.takeAt(nbRoute.position);
                        nbRoute.cost = newCost;
                        if (storedRoute.cost > nbRoute.cost) {
                            nbRoute.heuristic = manhattanDistance(nbRoute.position, destPos);
                            nbRoute.priority = nbRoute.cost + nbRoute.heuristic;
                            nbRoute.parent = currentRoute;
                            openList.insertSorted(nbRoute);
                        } else { // 原路线更优，放回
                            closedList.insertSorted(storedRoute);
                        }
                    }
                }
            }
        }
        // Returned once the open list is empty without the destination being reached, for example
        // when the destination's mask cell is 1 or every path to it is blocked by height.
        return null;
    }


    /** 若相邻格在范围内可走且高度差不超过1，则加入邻居列表  */
    private void addNeighbor(Vector vector, int[] tilePos, int dx, int dy) {
        int fromX = tilePos[0];
        int fromY = tilePos[1];
        int toX = tilePos[0] + dx;
        int toY = tilePos[1] + dy;
        // Bounds use moveMask.length for both axes, which relies on the mask being square.
        if (toX >= 0 && toX < moveMask.length && toY >= 0 && toY < moveMask.length) {
            if (moveMask[toY][toX] > 0) {
                return;
            }
            // Local coordinates are shifted by gridOriginX/gridOriginY so that heights are read
            // from the real map cells.
            if (Math.abs(getTileHeight(fromX + gridOriginX, fromY + gridOriginY) - getTileHeight(toX + gridOriginX, toY + gridOriginY)) > 1) { // 高度差超过1则不可通过
                return;
            }
            vector.addElement(new Route(toX, toY));
        }
    }


    /** 两点间的曼哈顿距离  */
    private static int manhattanDistance(int[] p1, int[] p2) {
        // Example: (1,4) to (3,1) gives 2 + 3 = 5.
        return Math.abs(p1[0] - p2[0]) + Math.abs(p1[1] - p2[1]);
    }



    /** 格子属性中的高度值（第12-15位）  */
    private int getTileHeight(int gridX, int gridY) {
        // Example: 0x3012 gives (0x3000) >>> 12 = 3. Heights range from 0 to 15.
        return (attrMap[gridY][gridX] & 0xf000) >>> 12;
    }



    /// 【界面】

    /** 绘制已拥有武器的列表，每页6项 */
    private void drawWeaponList(Graphics graphics) {
        // Counts only owned weapons, so the position on screen differs from the weapon index when
        // some weapons are not owned.
        byte lineCount = 0; // 行数

        String[][] flag = {
                {"\u864e\u7259\u65a7", "\u7206\u88c2\u864e\u7259\u65a7"},
                {"\u8fc5\u96f7\u65a7", "\u7d2b\u7535\u8fc5\u96f7\u65a7"},
                {"\u5f69\u4e91\u5f13", "\u706d\u6740\u5f69\u4e91\u5f13"},
                {"\u98de\u5929\u5f13", "\u98de\u5929\u626b\u9b54\u5f13"},
                {"\u9ed1\u7802\u67aa", "\u9ed1\u7802\u65b0\u5f0f\u67aa"},
                {"\u708e\u96c0\u67aa", "\u6ce2\u52a8\u708e\u96c0\u67aa"},
                {"\u5bd2\u51b0\u5251", "\u7075\u5c71\u6df1\u5bd2\u5251"},
                {"\u65a9\u9b54\u5251", "\u65a9\u9b54\u95f7\u7edd\u5251"}
        };

        // While listSize is below 6, every owned weapon is drawn with no page limit. After that,
        // menuIndex below 6 shows the first six owned weapons, and higher values show the seventh
        // and later ones.
        if (listSize < 6) {
            for (int i = 0; i < 8; i++) {
                // (value & 240) == 16 requires the high nibble to be exactly 1, so other
                // high-nibble values count as not owned.
                if ((weaponTable[i][0] & 240) == 16) {
                    // Level 0 shows the first name, levels 1-3 show the first name with "+level",
                    // and level 4 or more shows the second name.
                    if (weaponTable[i][1] == 0) {
                        // Each row is 20 pixels tall and starts at y 68; anchor 20 is Graphics.TOP
                        // | LEFT.
                        graphics.drawString(flag[i][0], 4, 68 + lineCount * 20, 20);
                    } else if (weaponTable[i][1] < 4) {
                        graphics.drawString(flag[i][0] + "+" + weaponTable[i][1], 4, 68 + lineCount * 20, 20);
                    } else {
                        graphics.drawString(flag[i][1], 4, 68 + lineCount * 20, 20);
                    }
    
                    // Example: level 2 with [2]=10 and [3]=5 shows "+20". The second column is
                    // level×[4], so it shows +0 at level 0.
                    graphics.drawString("+" + ((weaponTable[i][2]) + weaponTable[i][1] * (weaponTable[i][3])), 102, 68 + lineCount * 20, 20);
                    graphics.drawString("+" + (weaponTable[i][1] * (weaponTable[i][4])), 142, 68 + lineCount * 20, 20);
    
                    lineCount++;
    
                }
            }
        } else if (menuIndex < 6) {
            for (int i = 0; i < 8; i++) {
                if ((weaponTable[i][0] & 240) == 16) {
                    if (weaponTable[i][1] == 0) {
                        graphics.drawString(flag[i][0], 4, 68 + lineCount * 20, 20);
                    } else if (weaponTable[i][1] < 4) {
                        graphics.drawString(flag[i][0] + "+" + weaponTable[i][1], 4, 68 + lineCount * 20, 20);
                    } else {
                        graphics.drawString(flag[i][1], 4, 68 + lineCount * 20, 20);
                    }

                    graphics.drawString("+" + ((weaponTable[i][2]) + weaponTable[i][1] * (weaponTable[i][3])), 102, 68 + lineCount * 20, 20);
                    graphics.drawString("+" + (weaponTable[i][1] * (weaponTable[i][4])), 142, 68 + lineCount * 20, 20);

                    lineCount++;
                    if (lineCount >= 6) {
                        break;
                    }
                }
            }
        } else {
            for (int i = 0; i < 8; i++) {
                if ((weaponTable[i][0] & 240) == 16) {
                    // Skips the first six owned weapons and draws the rest starting again at the
                    // top row, using lineCount-6.
                    if (lineCount < 6) {
                        lineCount++;
                    } else {
                        if (weaponTable[i][1] == 0) {
                            graphics.drawString(flag[i][0], 4, 68 + (lineCount - 6) * 20, 20);
                        } else if (weaponTable[i][1] < 4) {
                            graphics.drawString(flag[i][0] + "+" + weaponTable[i][1], 4, 68 + (lineCount - 6) * 20, 20);
                        } else {
                            graphics.drawString(flag[i][1], 4, 68 + (lineCount - 6) * 20, 20);
                        }

                        graphics.drawString("+" + ((weaponTable[i][2]) + weaponTable[i][1] * (weaponTable[i][3])), 102, 68 + (lineCount - 6) * 20, 20);
                        graphics.drawString("+" + (weaponTable[i][1] * (weaponTable[i][4])), 142, 68 + (lineCount - 6) * 20, 20);
                        lineCount++;

                    }

                }
            }
        }

        graphics.setColor(104, 109, 37);
        // Row menuIndex%6 is outlined one pixel above the text top, with a height of 19, so the
        // frame stays inside its 20-pixel row.
        graphics.drawRect(3, 67 + (menuIndex % 6) * 20, 170, 19);
    }



    /** 使用道具  */
    public final void applyItemEffect(Role role, byte slot) {
        // slot counts only item kinds that are in stock. With itemCounts {0,3,0,1,...}, slot 0
        // uses kind 1 (+200 hp) and slot 1 uses kind 3 (+50 mp).
        byte listed = 0;

        for (short i = 0; i < 7; i++) {
            if (itemCounts[i] > 0) {
                if (listed == slot) {
                    switch (i) {
                        case 0:
                            role.hp += 100;
                            // Kinds 0 to 3 add to hp or mp and then cap at the maximum. Kind 4
                            // refills both.
                            if (role.hp >= role.getMaxHp()) {
                                role.hp = role.getMaxHp();
                            }
                            break;
    
                        case 1:
                            role.hp += 200;
                            if (role.hp >= role.getMaxHp()) {
                                role.hp = role.getMaxHp();
                            }
                            break;
    
                        case 2:
                            role.mp += 20;
                            if (role.mp >= role.getMaxMp()) {
                                role.mp = role.getMaxMp();
                            }
                            break;
    
                        case 3:
                            role.mp += 50;
                            if (role.mp >= role.getMaxMp()) {
                                role.mp = role.getMaxMp();
                            }
                            break;
    
                        case 4:
                            role.hp = role.getMaxHp();
                            role.mp = role.getMaxMp();
                            break;
    
                        case 5:
                            // Kinds 5 and 6 raise both the current value and its base value,
                            // without capping.
                            role.hp += 50;
                            role.baseHp += 50;
                            break;
    
                        case 6:
                            role.mp += 10;
                            role.baseMp += 10;
                            break;
                    }
                    // Exactly one unit of the matched kind is used. If slot is larger than or
                    // equal to the number of kinds in stock, nothing changes.
                    itemCounts[i]--;
                    break;
                }

                listed++;
            }
        }
    }

    /*
     * Runs a turn-based battle on a 20x20 tile grid and manages the image sets the battle screen
     * draws. For the acting unit, runMeleeTurn and runRangedTurn each run a small per-frame state machine kept
     * in battleSubState. In that machine the code finds party members in reach with buildReachMask and
     * moveMask, picks the one with the shortest findPath route, and walks toward it node by node
     * through walkEnemyPath. It then attacks, waits out two frame timers, removes the hit
     * members and marks the unit done. The fields movePath, candidates, moveMask, pathIndex and
     * moveDone carry this work from frame to frame, so each case must leave them as the next case
     * expects. When focusNextEnemy reports no further unit, resetDoneEnemies clears the done marks
     * and turnCount advances.
     */

    /**
     * Loads every battle image through spook.loadImage; wallLeftImages slots 1 and 2 come from the
     * same file.
     */
    private void loadImages() {
        int i;
        for (i = 0; i < 10; i++) {
            planeImages[i] = spook.loadImage("background/plane" + i + ".png");
        }
        for (i = 0; i < 12; i++) {
            tileObjectImages[i] = spook.loadImage("background/res" + i +
                                                 ".png");
        }
        for (i = 0; i < 5; i++) {
            wallRightImages[i] = spook.loadImage("background/wall" + i +
                                                  ".png");
        }
        wallLeftImages[0] = spook.loadImage("background/wall0_L.png");
        wallLeftImages[1] = spook.loadImage("background/wall12_L.png");
        wallLeftImages[2] = spook.loadImage("background/wall12_L.png");
        wallLeftImages[3] = spook.loadImage("background/wall3_L.png");
        wallLeftImages[4] = spook.loadImage("background/wall00_L.png");

        cursorTileImage = spook.loadImage("special/select.png");
        textBarImage = spook.loadImage("special/wordbar.png");
        cursorBadgeImage = spook.loadImage("special/select_up.png");
        menuBgImage = spook.loadImage("special/menu_bg.png");
        digitImage = spook.loadImage("special/num.png");
        statusPageImages[0] = spook.loadImage("special/pro0.png");
        statusPageImages[1] = spook.loadImage("special/pro1.png");
        hudImage = spook.loadImage("special/status.png");
        fightMenuImage = spook.loadImage("special/fightMenu.png");
        fightMenuImages[0] = spook.loadImage("special/fightMenu0.png");
        fightMenuImages[1] = spook.loadImage("special/fightMenu1.png");
        sleepImage = spook.loadImage("special/sleep.png");
        endImage = spook.loadImage("special/end.png");
    }


    /**
     * Drops every image reference so the arrays no longer hold them before System.gc runs, then
     * resets the battle and tiles and calls spook.sleep(1000).
     */
    private void unloadImages() {
        int i;
        for (i = 0; i < 10; i++) {
            planeImages[i] = null;
        }
        for (i = 0; i < 12; i++) {
            tileObjectImages[i] = null;
        }
        for (i = 0; i < 5; i++) {
            wallRightImages[i] = null;
        }
        wallLeftImages[0] = null;
        wallLeftImages[1] = null;
        wallLeftImages[2] = null;
        wallLeftImages[3] = null;
        wallLeftImages[4] = null;
        cursorTileImage = null;
        textBarImage = null;
        cursorBadgeImage = null;
        menuBgImage = null;
        digitImage = null;
        statusPageImages[0] = null;
        statusPageImages[1] = null;
        hudImage = null;
        fightMenuImage = null;
        fightMenuImages[0] = null;
        fightMenuImages[1] = null;
        sleepImage = null;
        endImage = null;
        // effectImages and enemyAttackImages can already be null, so each is checked before its entries
        // are cleared.
        if (effectImages != null) {
            for (i = 0; i < effectImages.length; i++) {
                effectImages[i] = null;
            }
            effectImages = null;
        }
        if (enemyAttackImages != null) {
            for (i = 0; i < enemyAttackImages.length; i++) {
                enemyAttackImages[i] = null;
            }
            enemyAttackImages = null;
        }
        // Runs after the image fields are cleared, so the following System.gc can reclaim both the
        // images and the battle state.
        clearEnemies();
        clearTileMap();
        System.gc();
        spook.sleep(1000);
    }


    /**
     * Reloads only the three background sets, from the same paths loadImages uses, leaving the
     * special images unchanged.
     */
    private void loadBackgroundImages() {
        int i;
        for (i = 0; i < 10; i++) {
            planeImages[i] = spook.loadImage("background/plane" + i + ".png");
        }
        for (i = 0; i < 12; i++) {
            tileObjectImages[i] = spook.loadImage("background/res" + i +
                                                 ".png");
        }
        for (i = 0; i < 5; i++) {
            wallRightImages[i] = spook.loadImage("background/wall" + i +
                                                  ".png");
        }
    }


    /**
     * Moves unit toward the path node at pathIndex, converting the node offset to an absolute
     * tile; movePath must be non-null and pathIndex below its size. Unlike walkEnemyPath
     * it walks up to and including the final node.
     */
    private void walkUnitPath(Role unit, int tileCode) {
        Route node = (Route)(movePath.elementAt(pathIndex));

        stepActor(unit, tileCode, gridOriginX + node.position[0],
                  gridOriginY + node.position[1]);
        // State 257 is set on every call while walking and replaced by 256 once the last node is
        // passed.
        unit.state = 257;
        if (moveDone) {
            System.gc();
            pathIndex++;
            // With a five-node queue the path ends when pathIndex reaches 5; the queue is dropped
            // and battleStep set to 4 before the menu is chosen.
            if (pathIndex >= movePath.size()) {
                unit.state = 256;
                movePath = null;
                System.gc();
                battleStep = 4;
                if (unitActed) {
                    menuIndex = 4;
                    return;
                }
                menuIndex = 1;
                return;
            }
            moveDone = false;
        }
    }


    /**
     * Turns every unit marked done (state 5) back to state 0 and active so a new round can start.
     * Groups with a zero count are skipped, so their arrays may be null.
     */
    private void resetDoneEnemies() {
        if (enemyCounts[0] > 0) {
            for (int i = 0; i < zombies.length; i++) {
                if (zombies[i].state == 5) {
                    zombies[i].state = 0;
                    zombies[i].stunned = false;
                }
            }
        }
        if (enemyCounts[1] > 0) {
            for (int i = 0; i < wizards.length; i++) {
                if (wizards[i].state == 5) {
                    wizards[i].state = 0;
                    wizards[i].stunned = false;
                }
            }
        }
        if (enemyCounts[2] > 0) {
            for (int i = 0; i < thunderGods.length; i++) {
                if (thunderGods[i].state == 5) {
                    thunderGods[i].state = 0;
                    thunderGods[i].stunned = false;
                }
            }
        }
        if (enemyCounts[3] > 0) {
            for (int i = 0; i < kappas.length; i++) {
                if (kappas[i].state == 5) {
                    kappas[i].state = 0;
                    kappas[i].stunned = false;
                }
            }
        }
        // brother and demonKing are single units rather than arrays, so each is checked directly.
        if (enemyCounts[4] > 0 && brother.state == 5) {
            brother.state = 0;
            brother.stunned = false;
        }
        if (enemyCounts[5] > 0 && demonKing.state == 5) {
            demonKing.state = 0;
            demonKing.stunned = false;
        }
    }


    // Collects the party members on the four tiles next to (x, y); null when there are none.
    private Vector adjacentPartyMembers(int x, int y) {
        // Neighbours are added in the order right, left, down, up; runMeleeTurn's attack step takes
        // the first one, so this order decides its target.
        Vector vector = new Vector();
        // Bounds tests keep every index in 0 to 19, so a unit on an edge checks only its in-grid
        // neighbours.
        if (x + 1 <= 19) {
            addPartyMember(vector, tileMap[y][x + 1]);
        }
        if (x - 1 >= 0) {
            addPartyMember(vector, tileMap[y][x - 1]);
        }
        if (y + 1 <= 19) {
            addPartyMember(vector, tileMap[y + 1][x]);
        }
        if (y - 1 >= 0) {
            addPartyMember(vector, tileMap[y - 1][x]);
        }
        // Returns null rather than an empty Vector, so callers test the result against null.
        if (vector.size() > 0) {
            return vector;
        }
        return null;
    }


    /**
     * Appends the party member named by a tileMap code; 0, negatives and codes above 4 add
     * nothing, so empty tiles and other occupants are ignored.
     */
    public final void addPartyMember(Vector list, int code) {
        if (code > 0 && code < 5) {
            switch(code) {
            case 1:
                list.addElement(hero);
                break;
            case 2:
                list.addElement(windAlly);
                break;
            case 3:
                list.addElement(mageAlly);
                break;
            case 4:
                list.addElement(earthAlly);
            default:
                break;
            }
        }
    }


    /**
     * Walks enemy one node along movePath per moveDone pulse using stepEnemy, with state 1
     * while moving. It stops one node short of the end, so the last node, which is the target's
     * tile, is never entered.
     */
    private void walkEnemyPath(Effect enemy, int v) {
        Route node = (Route)(movePath.elementAt(pathIndex));

        stepEnemy(enemy, gridOriginX + node.position[0],
                  gridOriginY +
                  node.position[1]);
        enemy.state = 1;
        if (moveDone) {
            pathIndex++;
            // With a size-6 queue, walking ends when pathIndex reaches 5; the unit idles in state
            // 0 and moveMask is dropped. movePath is left for the caller to clear.
            if (pathIndex >= movePath.size() - 1) {
                enemy.state = 0;
                moveMask = null;
                System.gc();
                return;
            }
            moveDone = false;
        }
    }

    /**
     * Per-frame turn logic for an enemy-side unit, driven by battleSubState. maxSteps caps the steps
     * taken this turn: the walk in case 3 stops once pathIndex reaches maxSteps.
     */
    private void runMeleeTurn(Effect enemy, int maxSteps) {
        int shortest;
        switch (battleSubState) {
        case 0:
            // An inactive unit skips straight to the finishing step.
            if (enemy.stunned) {
                battleSubState = 4;
                return;
            }
            // A party member already next to the unit means it attacks without moving.
            if (adjacentPartyMembers(enemy.tileX, enemy.tileY) != null) {
                battleSubState = 1;
                return;
            }
            candidates = new Vector();
            // Candidates are members on open cells within moveRange + 2; a moveRange of 3 gives a reach of
            // 5.
            buildReachMask(enemy.moveRange + 2);
            int i;
            for (i = 0; i < moveMask.length; i++) {
                for (int z = 0; z < moveMask.length; z++) {
                    if (moveMask[i][z] == 0) {
                        addPartyMember(candidates,
                                    tileMap[gridOriginY + i][gridOriginX + z]);
                    }
                }

            }
            // With nobody in reach the unit gives up and the shared buffers are freed.
            if (candidates.size() <= 0) {
                battleSubState = 4;
                moveMask = null;
                candidates = null;
                System.gc();
                return;
            }
            buildMoveGrid(enemy.tileX, enemy.tileY, enemy.moveRange + 2);
            shortest = -1;
            int nearestIndex = -1;
            for (i = 0; i < candidates.size(); i++) {
                Role unit = (Role)(candidates.elementAt(i));
                // The target's own cell is opened only for this findPath call so the path can end
                // on it, then closed again to keep other searches off occupied tiles.
                moveMask[unit.tileY - gridOriginY][unit.tileX -
                    gridOriginX] = 0;
                movePath = findPath(unit.tileX - gridOriginX,
                                      unit.tileY - gridOriginY);
                moveMask[unit.tileY - gridOriginY][unit.tileX -
                    gridOriginX] = 1;
                System.gc();
                // Keeps the candidate with the fewest path nodes; on equal length the earlier
                // candidate wins because only a strictly shorter path replaces it.
                if (movePath != null) {
                    if (shortest == -1) {
                        shortest = movePath.size();
                        nearestIndex = i;
                    } else if (movePath.size() < shortest) {
                        shortest = movePath.size();
                        nearestIndex = i;
                    }
                    movePath = null;
                    System.gc();
                }
            }
            // Every candidate was unreachable, so the turn ends.
            if (shortest == -1) {
                battleSubState = 4;
                candidates = null;
                moveMask = null;
                System.gc();
                return;
            }
            Role unit = (Role)(candidates.elementAt(nearestIndex));
            // The chosen path is computed again because the loop above discarded each path after
            // measuring it.
            moveMask[unit.tileY - gridOriginY][unit.tileX - gridOriginX] = 0;
            movePath = findPath(unit.tileX - gridOriginX,
                                  unit.tileY - gridOriginY);
            moveMask[unit.tileY - gridOriginY][unit.tileX - gridOriginX] = 1;
            candidates = null;
            moveMask = null;
            System.gc();
            battleSubState = 3;
            moveDone = false;
            pathIndex = 0;
            // Focus node is min(maxSteps - 1, size - 2): with maxSteps = 3 and 6 nodes it is node 2, and with maxSteps
            // = 10 it is node 4, the last tile before the target.
            Route node = (Route)(movePath.elementAt(maxSteps - 1 <
                                                    movePath.size() - 2 ?
                                                    (maxSteps - 1) :
                                                    (movePath.size() - 2)));
            setFocus(node.position[0] + gridOriginX, node.position[1] + gridOriginY);
            System.gc();
            return;
        case 1:
            // candidates is replaced by the neighbour list, which case 5 later uses as the set of
            // members hit.
            candidates = adjacentPartyMembers(enemy.tileX, enemy.tileY);
            unit = (Role)(candidates.elementAt(0));
            enemy.dir = getDirection(enemy.tileX, enemy.tileY,
                                   unit.tileX, unit.tileY);
            Runtime.getRuntime().gc();
            enemy.startAttack();
            battleSubState = 2;
            return;
        case 2:
            if (commandReady) {
                battleSubState = 5;
                frameCounter = 0;
                return;
            }
            break;
        case 3:
            walkEnemyPath(enemy, maxSteps);
            // The walk continues while pathIndex is below both maxSteps and size - 1; with maxSteps = 3 and 6
            // nodes it stops at pathIndex 3.
            if (pathIndex < maxSteps) {
                if (pathIndex < (movePath.size() - 1)) {
                    break;
                }
            }
            pathIndex = 0;
            moveDone = true;
            enemy.state = 0;
            movePath = null;
            System.gc();
            // After walking, the unit attacks only if a member is now adjacent, otherwise it is
            // finished.
            if (adjacentPartyMembers(enemy.tileX, enemy.tileY) != null) {
                battleSubState = 1;
                return;
            } else {
                battleSubState = 4;
                return;
            }
        case 4:
            // State 5 marks the unit done until resetDoneEnemies clears it.
            enemy.state = 5;
            frameCounter = 0;
            // A positive result means another unit is still to act; otherwise the round ends, done
            // marks are cleared and turnCount advances.
            if (focusNextEnemy() > 0) {
                battleSubState = 0;
                return;
            } else {
                battleStep = 0;
                resetDoneEnemies();
                turnCount++;
            }
            break;
        case 5:
            frameCounter++;
            // After 16 frames every hit member gets state 263 and its animation restarts at frame
            // 0.
            if (frameCounter >= 16) {
                if (candidates != null && candidates.size() > 0) {
                    for (i = 0; i < candidates.size(); i++) {
                        unit = (Role)(candidates.elementAt(i));
                        unit.state = 263;
                        unit.frame = 0;
                        System.gc();
                    }
                    battleSubState = 6;
                    frameCounter = 0;
                } else {
                    battleSubState = 4;
                }
            }
            break;
        case 6:
            frameCounter++;
            // After 12 more frames the hit members are removed and effectImages freed; effectImages
            // must be non-null at this point.
            if (frameCounter >= 12) {
                for (i = 0; i < candidates.size(); i++) {
                    unit = (Role)(candidates.elementAt(i));
                    removeObject(unit);
                    System.gc();
                }
                for (i = 0; i < effectImages.length; i++) {
                    effectImages[i] = null;
                }
                effectImages = null;
                candidates = null;
                System.gc();
                battleSubState = 4;
                // Checks the high byte (mask 0xFF00) of each party member's state; when all four
                // are zero, state becomes 517 and its counters reset.
                if ( (hero.state & 0xFF00) == 0 &&
                    (windAlly.state & 0xFF00) == 0 &&
                    (mageAlly.state & 0xFF00) == 0 &&
                    (earthAlly.state & 0xFF00) == 0) {
                    state = 517;
                    textPage = 0;
                    frameCounter = 0;
                }
            }
        default:
            break;
        }
    }


    /**
     * Per-frame turn logic like runMeleeTurn, but it can attack from up to range 4 rather than only
     * adjacent tiles. Its walk length depends on enemy.moveRange; searchWidth only widens the path search grid.
     */
    private void runRangedTurn(Effect enemy, int searchWidth) {
        Role unit;
        Route node;
        int i;
        switch (battleSubState) {
        case 0:
            if (enemy.stunned) {
                battleSubState = 4;
                return;
            }
            candidates = new Vector();
            // First checks for members within a fixed reach of 4; if any exist the unit attacks
            // without moving and the range-4 mask is rebuilt for the attack step.
            buildReachMask(4);
            for (i = 0; i < moveMask.length; i++) {
                for (int z = 0; z < moveMask.length; z++) {
                    if (moveMask[i][z] == 0) {
                        addPartyMember(candidates,
                                    tileMap[gridOriginY + i][gridOriginX + z]);
                    }
                }

            }

            moveMask = null;
            System.gc();
            if (candidates.size() > 0) {
                battleSubState = 1;
                buildReachMask(4);
                return;
            }
            candidates = null;
            System.gc();
            candidates = new Vector();
            // With nobody in attack reach, it searches the wider reach moveRange + 3 for a member to
            // approach.
            buildReachMask(enemy.moveRange + 3);
            for (i = 0; i < moveMask.length; i++) {
                for (int z = 0; z < moveMask.length; z++) {
                    if (moveMask[i][z] == 0) {
                        addPartyMember(candidates,
                                    tileMap[gridOriginY + i][gridOriginX + z]);
                    }
                }

            }

            moveMask = null;
            System.gc();
            if (candidates.size() > 0) {

                int shortest = -1;
                int nearestIndex = -1;
                // The path grid size is moveRange + searchWidth - 3, so a larger searchWidth lets findPath consider longer
                // routes.
                buildMoveGrid(enemy.tileX, enemy.tileY,
                              (enemy.moveRange + searchWidth - 3));
                for (i= 0; i < candidates.size(); i++) {
                    unit =  (Role)(candidates.elementAt(i));

                    moveMask[unit.tileY - gridOriginY][unit.tileX -
                        gridOriginX] = 0;
                    movePath = findPath(unit.tileX - gridOriginX,
                                          unit.tileY - gridOriginY);
                    moveMask[unit.tileY - gridOriginY][unit.tileX -
                        gridOriginX] = 1;
                    System.gc();
                    if (movePath != null) {
                        if (shortest == -1) {
                            shortest = movePath.size();
                            nearestIndex = i;
                        } else if (movePath.size() < shortest) {
                            shortest = movePath.size();
                        nearestIndex = i;
                    }
                        movePath = null;
                        System.gc();
                    }
                }
                // No candidate had a route, so the unit is finished without moving.
                if (shortest == -1) {
                    battleSubState = 4;
                    moveMask = null;
                    candidates = null;
                    System.gc();
                    return;
                }
                unit = (Role)(candidates.elementAt(nearestIndex));
                moveMask[unit.tileY - gridOriginY][unit.tileX -
                    gridOriginX] = 0;
                movePath = findPath(unit.tileX - gridOriginX,
                                      unit.tileY - gridOriginY);
                moveMask[unit.tileY - gridOriginY][unit.tileX -
                    gridOriginX] = 1;
                candidates = null;
                moveMask = null;
                System.gc();
            } else {
                battleSubState = 4;
                return;
            }
            battleSubState = 3;
            moveDone = false;
            pathIndex = 0;
            // Focus node is min(2 * moveRange - 1, size - 3): with moveRange 2 and 8 nodes it is node 3.
            node = (Route)(movePath.
                          elementAt(((enemy.moveRange << 1) - 1) <
                                    (movePath.size() - 3) ?
                                    ((enemy.moveRange << 1) - 1) :
                                    (movePath.size() - 3)));
            setFocus(node.position[0] + gridOriginX, node.position[1] + gridOriginY);
            System.gc();
            return;
        case 1:
            int nearestIndex = 0;
            int shortest = 0;
            for (i = 0; i < candidates.size(); i++) {
                unit = (Role)(candidates.elementAt(i));
                // Picks the member with the smallest Manhattan distance; 0 serves as "not set
                // yet", and ties keep the earlier member.
                if (shortest == 0) {
                    // Example: members at (5,5) and (3,4) with the unit at (2,2) give distances 6
                    // and 3, so the second is chosen.
                    shortest = Math.abs(unit.tileX - enemy.tileX) +
                        Math.abs(unit.tileY - enemy.tileY);
                    nearestIndex = i;
                } else if ((Math.abs(unit.tileX - enemy.tileX) +
                            Math.abs(unit.tileY - enemy.tileY)) <
                           shortest) {
                    shortest = Math.abs(unit.tileX - enemy.tileX) +
                        Math.abs(unit.tileY - enemy.tileY);
                    nearestIndex = i;
                }
                System.gc();
            }
            unit = (Role)(candidates.elementAt(nearestIndex));
            enemy.dir = getDirection(enemy.tileX, enemy.tileY,
                                   unit.tileX, unit.tileY);
            Runtime.getRuntime().gc();
            enemy.startAttack();
            battleSubState = 2;
            buildReachMask(4);
            return;
        case 2:
            if (commandReady) {
                battleSubState = 5;
                frameCounter = 0;
                // The range-4 mask built for the attack is released once the command is ready.
                moveMask = null;
                System.gc();
                return;
            }
            break;
        case 3:
            walkEnemyPath(enemy, searchWidth);
            // The walk continues while pathIndex is below both 2 * moveRange and size - 2; with moveRange
            // 2 and 7 nodes it stops at 4.
            if (pathIndex < enemy.moveRange << 1) {
                if (pathIndex < movePath.size() - 2) {
                    break;
                }
            }
            pathIndex = 0;
            moveDone = true;
            movePath = null;
            System.gc();
            enemy.state = 0;
            candidates = new Vector();
            // After walking, the range-4 reach is checked again; members found there become the
            // targets of case 1.
            buildReachMask(4);
            for (i = 0; i < moveMask.length; i++) {
                for (int z = 0; z < moveMask.length; z++) {
                    if (moveMask[i][z] == 0) {
                        addPartyMember(candidates,
                                    tileMap[gridOriginY + i][gridOriginX + z]);
                    }
                }

            }
            moveMask = null;
            System.gc();
            if (candidates.size() > 0) {
                battleSubState = 1;
                return;
            } else {
                battleSubState = 4;
                candidates = null;
                System.gc();
                return;
            }
        case 4:
            enemy.state = 5;
            frameCounter = 0;
            if (focusNextEnemy() > 0) {
                battleSubState = 0;
                return;
            } else {
                battleStep = 0;
                resetDoneEnemies();
                turnCount++;
            }
            break;
        case 5:
            frameCounter++;
            if (frameCounter >= 16) {
                // The attack is ended before the hit members are marked, and pathIndex is reset
                // for the next unit.
                enemy.finishAttack();
                pathIndex = 0;
                if (candidates != null && candidates.size() > 0) {
                    for (i = 0; i < candidates.size(); i++) {
                        unit = (Role)(candidates.elementAt(i));
                        unit.state = 263;
                        unit.frame = 0;
                        System.gc();
                    }
                    battleSubState = 6;
                    frameCounter = 0;
                } else {
                    battleSubState = 4;
                }
            }
            break;
        default:
            break;
        case 6:
            frameCounter++;
            if (frameCounter >= 12) {
                for (i = 0; i < candidates.size(); i++) {
                    unit = (Role)(candidates.elementAt(i));
                    removeObject(unit);
                    System.gc();
                }
                for (i = 0; i < effectImages.length; i++) {
                    effectImages[i] = null;
                }
                effectImages = null;
                candidates = null;
                System.gc();
                battleSubState = 4;
                // Same end-of-battle test as in runMeleeTurn: all four party members with a zero high
                // state byte set state to 517.
                if ( (hero.state & 0xFF00) == 0 &&
                    (windAlly.state & 0xFF00) == 0 &&
                    (mageAlly.state & 0xFF00) == 0 &&
                    (earthAlly.state & 0xFF00) == 0) {
                    state = 517;
                    textPage = 0;
                    frameCounter = 0;
                }
            }
            break;
        }
    }


    /**
     * Applies keyAction: 1 and 2 lower and raise cursorY, 3 and 4 lower and raise cursorX, each
     * clamped to 0 to 19. The result is then copied into cameraTile and keyAction is cleared.
     */
    private void applyPendingMove() {
        switch (keyAction) {
        case 1:
            if (cursorY > 0) {
                cursorY--;
            }
            break;
        case 2:
            // At the upper limit the value stays put: cursorY at 19 with action 2 remains 19.
            if (cursorY < 19) {
                cursorY++;
            }
            break;
        case 3:
            if (cursorX > 0) {
                cursorX--;
            }
            break;
        case 4:
            if (cursorX < 19) {
                cursorX++;
            }
            break;
        }

        cameraTile[0] = cursorX;
        cameraTile[1] = cursorY;
        keyAction = 0;
    }


    // Stores the trigger in the first row whose kind is not positive.
    private void addTrigger(int pickup, int kind, int arg2, int arg3, int arg4) {
        // If all five rows already have a positive kind, the trigger is dropped without any
        // change.
        for (int i = 0; i < 5; i++) {
            if (triggerTable[i][1] <= 0) {
                triggerTable[i][0] = pickup;
                triggerTable[i][1] = kind;
                triggerTable[i][2] = arg2;
                triggerTable[i][3] = arg3;
                triggerTable[i][4] = arg4;
                return;
            }
        }
    }

    /*
     * Draws a 20 by 20 isometric tile map on a canvas, with the selected unit's stats above it, and
     * moves units across the map one tile at a time. Each cell has two entries. attrMap packs height,
     * side segments, tile type and an attached object. tileMap records which unit stands there as its
     * kind plus ten times its index in that kind's group. drawWorld walks the grid row by row and
     * paints everything in a fixed order, so later cells overdraw earlier ones. drawHud and
     * focusNextEnemy read the selected tile held in cursorX (column) and cursorY (row), and stepActor
     * keeps tileMap in step with a moving unit's tile.
     */


  // Focuses the first living unit of the first non-empty group and returns its tile entry.
  private int focusNextEnemy()
  {
    // Reset first so that 0 is returned when no group yields a unit.
    activeUnitType = 0;
    if (enemyCounts[0] > 0)
    {
      // A positive count does not promise a hit. If every unit here has state 7 or 5, the search
      // falls through to the next group.
      for (int i = 0; i < zombies.length; i++)
        if (zombies[i].state != 7 && zombies[i].state != 5)
        {
          setFocus(zombies[i].tileX, zombies[i].tileY);
          // The result is whatever tileMap holds at (cursorX, cursorY) after setFocus returns.
          activeUnitType = tileMap[cursorY][cursorX];
          return activeUnitType;
        }
    }

    if (enemyCounts[1] > 0)
    {
      for (int i = 0; i < wizards.length; i++)
        if (wizards[i].state != 7 && wizards[i].state != 5)
        {
          setFocus(wizards[i].tileX, wizards[i].tileY);
          activeUnitType = tileMap[cursorY][cursorX];
          return activeUnitType;
        }
    }

    if (enemyCounts[2] > 0)
    {
      for (int i = 0; i < thunderGods.length; i++)
        if (thunderGods[i].state != 7 && thunderGods[i].state != 5)
        {
          setFocus(thunderGods[i].tileX, thunderGods[i].tileY);
          activeUnitType = tileMap[cursorY][cursorX];
          return activeUnitType;
        }
    }

    if (enemyCounts[3] > 0)
    {
      for (int i = 0; i < kappas.length; i++)
        if (kappas[i].state != 7 && kappas[i].state != 5)
        {
          setFocus(kappas[i].tileX, kappas[i].tileY);
          activeUnitType = tileMap[cursorY][cursorX];
          return activeUnitType;
        }
    }

    if (enemyCounts[4] > 0)
    {
      // brother and demonKing are single units, tested without a loop, and must be non-null whenever
      // their count is positive.
      if (brother.state != 7 && brother.state != 5)
      {
        setFocus(brother.tileX, brother.tileY);
        activeUnitType = tileMap[cursorY][cursorX];
        return activeUnitType;
      }
    }

    if (enemyCounts[5] > 0)
    {
      if (demonKing.state != 7 && demonKing.state != 5)
      {
        setFocus(demonKing.tileX, demonKing.tileY);
        activeUnitType = tileMap[cursorY][cursorX];
        return activeUnitType;
      }
    }

    return activeUnitType;
  }


  private void drawHud(Graphics g)
  {
    // Nothing is drawn when the selected tile holds no unit.
    if (tileMap[cursorY][cursorX] > 0)
    {
      g.drawImage(hudImage, 0, 0, 20);
      byte nameIndex;
      // Kinds 1 to 9 take names 0 to 8, and kind 0 falls to characterNames[9].
      if ((nameIndex = (byte)(tileMap[cursorY][cursorX] % 10)) > 0)
      {
        g.setColor(14329093);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so text and images are placed by their
        // top-left corner.
        g.drawString(host.characterNames[nameIndex - 1], 7, 7, 20);
      }
      else
      {
        g.setColor(14329093);
        g.drawString(host.characterNames[9], 7, 7, 20);
      }

      short curr = 0;
      short max = 0;

      switch (tileMap[cursorY][cursorX] % 10)
      {
        case 0:
          curr = demonKing.hp;
          max = 100;
          break;
        case 1:
          curr = hero.hp;
          max = hero.mp;
          break;
        case 2:
          curr = windAlly.hp;
          max = windAlly.mp;
          break;
        case 3:
          curr = mageAlly.hp;
          max = mageAlly.mp;
          break;
        case 4:
          curr = earthAlly.hp;
          max = earthAlly.mp;
          break;
        case 5:
          // The group index is the entry divided by 10. For example, entry 35 gives kind 5 and
          // zombies[3].
          curr = (zombies[tileMap[cursorY][cursorX] / 10]).hp;
          max = 0;
          break;
        case 6:
          curr = (wizards[tileMap[cursorY][cursorX] / 10]).hp;
          max = 12;
          break;
        case 7:
          curr = (thunderGods[tileMap[cursorY][cursorX] / 10]).hp;
          max = 16;
          break;
        case 8:
          curr = kappas[tileMap[cursorY][cursorX] / 10].hp;
          max = 16;
          break;
        case 9:
          curr = brother.hp;
          max = 32;
      }

      // Current value on the upper row, second value 12 pixels below it, both starting at x 58.
      drawNumber(g, curr, 58, 7);
      drawNumber(g, max, 58, 19);
    }
  }


  private void drawBackground(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);

    // An 11 by 11 grid of 16-pixel tiles fills a 176 by 176 square below a 16-pixel strip at the
    // top.
    for (int x = 0; x < 11; x++)
      for (int y = 0; y < 11; y++)
        g.drawImage(menuBgImage, x << 4, 16 + (y << 4), 20);

    // Three outlines, each inset one pixel inside the last, frame that square.
    g.setColor(100, 79, 0);
    g.drawRect(0, 16, 176, 176);
    g.setColor(104, 109, 37);
    g.drawRect(1, 17, 174, 174);
    g.setColor(39, 36, 9);
    g.drawRect(2, 18, 172, 172);
  }


  // Draws up to four digits from a digit strip, each 7x7 pixels, clipped one at a time.
  public final void drawNumber(Graphics g, int value, int x, int y)
  {
    // Digits sit at fixed 7-pixel slots, so the number is right-aligned in a 28-pixel field. For
    // 345 the thousands slot stays blank and 3, 4 and 5 fill the last three. Only the last four
    // digits of larger values show.
    if (value >= 1000)
    {
      g.setClip(x, y, 7, 7);
      // digitImage is a strip of 7-pixel glyphs. Shifting it left by digit * 7 under a 7-pixel
      // clip exposes just that glyph; digit 4 moves it 28 pixels.
      g.drawImage(digitImage, x - value / 1000 % 10 * 7, y, 20);
    }

    if (value >= 100)
    {
      g.setClip(x + 7, y, 7, 7);
      g.drawImage(digitImage, x + 7 - value / 100 % 10 * 7, y, 20);
    }

    if (value >= 10)
    {
      g.setClip(x + 14, y, 7, 7);
      g.drawImage(digitImage, x + 14 - value / 10 % 10 * 7, y, 20);
    }

    g.setClip(x + 21, y, 7, 7);
    g.drawImage(digitImage, x + 21 - value % 10 * 7, y, 20);
    // The clip is reset to the whole screen so later drawing is not cut to the last digit.
    g.setClip(0, 0, screenWidth, screenHeight);
  }


  private void drawWorld(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    int[] tilePos = null;
    short tileHeight = 0;
    short sideSegments = 0;
    short tileType = 0;
    short objectIndex = 0;

    // Rows are visited top to bottom and columns left to right. Each nearer cell therefore paints
    // over the cells behind it.
    for (short y = 0; y < 20; y++)
      for (short x = 0; x < 20; x++)
      {
        tilePos = toScreenPos(x, y);
        // attrMap cell: height (bits 12-15), side segments (8-11), tile type (4-7), attached object + 1 (0-3)
        tileHeight = (short)((attrMap[y][x] & 61440) >>> 12);
        sideSegments = (short)((attrMap[y][x] & 3840) >>> 8);
        tileType = (short)((attrMap[y][x] & 240) >>> 4);
        // A low nibble of 0 gives -1, meaning no attached object.
        objectIndex = (short)((attrMap[y][x] & 15) - 1);
        // Only the top sideSegments levels get side pieces. With height 3 and 2 segments, levels 1 and
        // 2 are drawn at 8 and 16 pixels up.
        if (tileHeight > 0 && sideSegments > 0)
          for (int i = tileHeight - sideSegments; i < tileHeight; i++)
          {
            int frameIndex = 0;
            // Types not named here keep frame 0, like type 8.
            if (tileType == 0 || tileType == 4)
              frameIndex = 1;
            else if (tileType == 8)
              frameIndex = 0;
            else if (tileType == 1 || tileType == 2)
              frameIndex = 2;
            else if (tileType == 3 || tileType == 5 || tileType == 6 || tileType == 7)
              frameIndex = 3;

            // Frame 0 alternates with frame 4 every three ticks of animFrame.
            if (frameIndex == 0 && (animFrame % 6 >= 3))
              frameIndex = 4;
            // Each half piece is drawn only when its 16-pixel box at least touches the screen.
            if (tilePos[0] + (screenWidth - cameraOffsetX) + scrollX >= -16 && tilePos[0] + (screenWidth - cameraOffsetX) + scrollX <= screenWidth && tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - i * 8 >= -16 && tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - i * 8 <= screenHeight)
              g.drawImage(wallLeftImages[frameIndex], tilePos[0] + (screenWidth - cameraOffsetX) + scrollX, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - i * 8, 20);

            // The right half sits 16 pixels across from the left, completing a 32-pixel-wide side.
            if (tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16 >= -16 && tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16 <= screenWidth && tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - i * 8 >= -16 && tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - i * 8 <= screenHeight)
              g.drawImage(wallRightImages[frameIndex], tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - i * 8, 20);
          }

        // The top plane is culled on a 32-pixel width and raised by height * 8.
        if (tilePos[0] + (screenWidth - cameraOffsetX) + scrollX >= -32 && tilePos[0] + (screenWidth - cameraOffsetX) + scrollX <= screenWidth && tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3) >= -16 && tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3) <= screenHeight)
          if (tileType == 8 && (animFrame % 4 >= 2))
            g.drawImage(planeImages[9], tilePos[0] + (screenWidth - cameraOffsetX) + scrollX, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), 20);
          else
            g.drawImage(planeImages[tileType], tilePos[0] + (screenWidth - cameraOffsetX) + scrollX, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), 20);

        if (objectIndex >= 0)
        {
          // Objects 0 to 6 sit at the tile's corner, and 7, 8 and 9 are nudged right by 3, 8 and 6
          // pixels. Objects 10 and 11 are drawn further down, after the highlight.
          if (objectIndex < 7)
            g.drawImage(tileObjectImages[objectIndex], tilePos[0] + (screenWidth - cameraOffsetX) + scrollX, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), 20);
          else if (objectIndex == 7)
            g.drawImage(tileObjectImages[objectIndex], tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 3, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), 20);
          else if (objectIndex == 8)
            g.drawImage(tileObjectImages[objectIndex], tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 8, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), 20);
          else if (objectIndex == 9)
            g.drawImage(tileObjectImages[objectIndex], tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 6, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), 20);
        }

        // Highlight the tiles the current skill can reach
        if (state == 515)
          if (battleStep == 5 || battleStep == 10)
          {
            // Both axes are bounded by moveMask.length, so the window is treated as square.
            if (y >= gridOriginY && y < moveMask.length + gridOriginY && x >= gridOriginX && x < moveMask.length + gridOriginX && moveMask[y - gridOriginY][x - gridOriginX] == 0)
            {
              // Green cycles through 168 to 226 and blue through 236 to 254, giving a pulsing cyan
              // that stays within 0 to 255.
              g.setColor(0, 168 + (animFrame << 1) % 60, 236 + (animFrame << 1) % 19);
              // Two triangles meeting at x + 16 form a diamond 32 wide and 16 tall on the tile's
              // raised top.
              g.fillTriangle(tilePos[0] + (screenWidth - cameraOffsetX) + scrollX, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
              g.fillTriangle(tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 32, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
            }
          }
          else if (battleStep == 6)
          {
            // Skill 6 highlights only the selected tile.
            if (x == cursorX && y == cursorY)
            {
              g.setColor(0, 168 + (animFrame << 1) % 60, 236 + (animFrame << 1) % 19);
              g.fillTriangle(tilePos[0] + (screenWidth - cameraOffsetX) + scrollX, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
              g.fillTriangle(tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 32, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
            }
          }
          else if (battleStep == 7 || battleStep == 13)
          {
            int flag = 0;

            for (int i = 0; i < targetCells.length; i++)
              if (x == targetCells[i][0] && y == targetCells[i][1] && targetCells[i][2] == 0)
              {
                flag = 1;
                break;
              }

            // Because && binds tighter than ||, cursorPos counts only under skill 13.
            if (flag != 0 || battleStep == 13 && x == cursorPos[0] && y == cursorPos[1])
            {
              g.setColor(0, 168 + (animFrame << 1) % 60, 236 + (animFrame << 1) % 19);
              g.fillTriangle(tilePos[0] + (screenWidth - cameraOffsetX) + scrollX, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
              g.fillTriangle(tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 32, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
            }
          }
          else if (battleStep == 15 && battleSubState == 2)
          {
            // This branch alone checks moveMask for null and paints the reachable cells red.
            if (moveMask != null && y >= gridOriginY && y < moveMask.length + gridOriginY && x >= gridOriginX && x < moveMask.length + gridOriginX && moveMask[y - gridOriginY][x - gridOriginX] == 0)
            {
              g.setColor(200, 20, 20);
              g.fillTriangle(tilePos[0] + (screenWidth - cameraOffsetX) + scrollX, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
              g.fillTriangle(tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 32, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
            }
          }

        // In battle the selected tile gets a badge that bobs 0 to 3 pixels, 40 pixels above it,
        // plus cursorTileImage on the tile.
        if (inBattle)
          if (x == cursorX && y == cursorY)
          {
            g.drawImage(cursorBadgeImage, tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 11, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3) - 40 - animFrame % 4, 20);
            g.drawImage(cursorTileImage, tilePos[0] + (screenWidth - cameraOffsetX) + scrollX, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), 20);
          }

        // Objects 10 and 11 are drawn after the highlight and badge so they overlay them. They are
        // lifted 14 and 36 pixels.
        if (objectIndex == 10)
          g.drawImage(tileObjectImages[objectIndex], tilePos[0] + (screenWidth - cameraOffsetX) + scrollX + 6, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3) - 14, 20);
        else if (objectIndex == 11)
          g.drawImage(tileObjectImages[objectIndex], tilePos[0] + (screenWidth - cameraOffsetX) + scrollX, tilePos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3) - 36, 20);

        // tileMap entry: unit kind in the last digit, index within its group in the rest
        if (tileMap[y][x] > 0)
          switch (tileMap[y][x] % 10)
          {
            // Units paint last in their cell, each through its own paint or drawSprite method.
            case 0:
              demonKing.drawSprite(g);
              break;
            case 1:
              hero.paint(g);
              break;
            case 2:
              windAlly.paint(g);
              break;
            case 3:
              mageAlly.paint(g);
              break;
            case 4:
              earthAlly.paint(g);
              break;
            case 5:
              (zombies[tileMap[y][x] / 10]).drawSprite(g);
              break;
            case 6:
              (wizards[tileMap[y][x] / 10]).drawSprite(g);
              break;
            case 7:
              (thunderGods[tileMap[y][x] / 10]).drawSprite(g);
              break;
            case 8:
              kappas[tileMap[y][x] / 10].drawSprite(g);
              break;
            case 9:
              brother.drawSprite(g);
              break;
          }
      }

    // Picks a side-piece frame per chapter, so chapter must lie in 0 to 8.
    byte[] edgeFrames = new byte[]{ 1, 1, 1, 2, 2, 2, 1, 3, 3 };

    for (int i = 0; i < 20; i++)
    {
      // Twenty pairs of pieces run diagonally down-right from mapBaseX / 2, stepping 16 across
      // and 8 down, stacked two high. A second row starting at cameraOffsetX / 2 rises 8 pixels
      // per step.
      g.drawImage(wallLeftImages[edgeFrames[chapter]], (i << 4) + (screenWidth - cameraOffsetX) + scrollX, mapBaseX / 2 + (i << 3) + (screenHeight - cameraOffsetY) + scrollY, 20);
      g.drawImage(wallLeftImages[edgeFrames[chapter]], (i << 4) + (screenWidth - cameraOffsetX) + scrollX, mapBaseX / 2 + (i << 3) + 8 + (screenHeight - cameraOffsetY) + scrollY, 20);
      g.drawImage(wallRightImages[edgeFrames[chapter]], cameraOffsetX / 2 + (i << 4) + (screenWidth - cameraOffsetX) + scrollX, mapBaseX - (i << 3) - 8 + (screenHeight - cameraOffsetY) + scrollY, 20);
      g.drawImage(wallRightImages[edgeFrames[chapter]], cameraOffsetX / 2 + (i << 4) + (screenWidth - cameraOffsetX) + scrollX, mapBaseX - (i << 3) + (screenHeight - cameraOffsetY) + scrollY, 20);
    }
  }


  // Moves the unit one step towards (targetX, targetY); after four steps it switches to the next tile.
  private void stepActor(Role unit, int tileCode, int targetX, int targetY)
  {
    // Horizontal distance is closed before vertical. Each call moves 4 pixels across and 2 down or
    // up, one quarter of a tile step.
    if (targetX > unit.tileX)
    {
      ++stepCountX;
      unit.x += 4;
      unit.y += 2;
      unit.dir = 3;
      // Only moves toward higher tileX or tileY call setTile with tileCode on the tile ahead, and they
      // repeat that call every step.
      setTile(unit.tileX + 1, unit.tileY, tileCode);
    }
    else if (targetX < unit.tileX)
    {
      --stepCountX;
      unit.x -= 4;
      unit.y -= 2;
      unit.dir = 2;
    }
    else if (targetY > unit.tileY)
    {
      ++stepCountY;
      unit.y += 2;
      unit.x -= 4;
      unit.dir = 1;
      setTile(unit.tileX, unit.tileY + 1, tileCode);
    }
    else if (targetY < unit.tileY)
    {
      --stepCountY;
      unit.y -= 2;
      unit.x += 4;
      unit.dir = 0;
    }
    else
    {
      // Arriving at (targetX, targetY) leaves the counters at zero, since the last tile change reset them.
      moveDone = true;
      unit.state = 256;
    }

    // stepCountX and stepCountY are shared fields, so only one unit can be stepped at a time. After four
    // calls the unit has moved 16 by 8 pixels, one tile. For example, a unit at (2, 5) heading to
    // (4, 5) reaches tileX 3 on the fourth call and 4 on the eighth.
    if (Math.abs(stepCountX) >= 4 || Math.abs(stepCountY) >= 4)
    {
      // The old tile is cleared before the coordinate changes. Clearing afterwards would miss it.
      clearTile(unit.tileX, unit.tileY);
      if (stepCountX >= 4)
        ++unit.tileX;
      else if (stepCountX <= -4)
        --unit.tileX;
      else if (stepCountY >= 4)
        ++unit.tileY;
      else if (stepCountY <= -4)
        --unit.tileY;

      setTile(unit.tileX, unit.tileY, tileCode);
      int[] tilePos = toScreenPos(unit.tileX, unit.tileY);
      // Pixel position is snapped to the new tile instead of kept from the steps, so no drift
      // builds up over long paths.
      unit.x = tilePos[0] + (screenWidth - cameraOffsetX);
      // Raised by the destination's height nibble times 8, matching where drawWorld puts that
      // tile's top.
      unit.y = tilePos[1] + (screenHeight - cameraOffsetY) - ((attrMap[unit.tileY][unit.tileX] & 61440) >>> 12 << 3);
      stepCountY = 0;
      stepCountX = 0;
    }
  }

    /*
     * Turns key presses into menu and map actions for a turn-based grid battle drawn on a MIDP Canvas.
     * handleKeyInput first maps the two soft-key codes to the confirm (-22) and cancel (-21) codes. An
     * open dialog (inputMode 1) then takes the key. Otherwise the handler dispatches on the low byte
     * of state: 2 drives the weapon and item menus chosen by toolMenuPage, and 3 drives the map steps
     * chosen by battleStep. Each branch only updates shared fields such as menuIndex, the cursor
     * cell, masks and target lists, then sets the next step, so later calls and drawing read the
     * result. Large temporary arrays such as moveMask, targetCells and the image arrays are built when a
     * step starts and set to null when it ends.
     *
     * All screen state lives in fields so that successive key presses and other methods can pass work
     * along; the four controllable units hero, windAlly, mageAlly and earthAlly appear in tileMap as the
     * values 1 to 4.
     */


    /**
     * keyCode is the raw key and gameAction its Canvas game action. Confirm is accepted as FIRE or
     * the codes -22, 22 and -31, cancel as -21, 21 and -30, so after the mapping below -6 confirms
     * and -7 cancels.
     */
    private void handleKeyInput(int keyCode, int gameAction) { // handle the user input
        // Only the parameter is rewritten here.
        if (keyCode == -6) {
            keyCode = -22;
        } else if (keyCode == -7) {
            keyCode = -21;
        }
        // The branch always returns, so the menus and the map never see a key while a dialog is
        // open.
        if (inputMode == 1) {
            if (pickupMode == 0) {
                if (opcode == 13) {
                    if (gameAction == Canvas.FIRE && message != null) {
                        // Closing needs both the last page (dialogueRow at lastDialogueRow) and the last
                        // character; before that, FIRE only advances the reveal.
                        if (dialogueRow >= lastDialogueRow && textIndex >= message.length() - 1) {
                            fetchNext = true;
                            return;
                        }
                        // A finished page starts the next one at character 0, and dialogueRow never
                        // passes lastDialogueRow.
                        if (textIndex >= message.length() - 1) {
                            textIndex = 0;
                            dialogueRow++;
                            if (dialogueRow >= lastDialogueRow) {
                                dialogueRow = lastDialogueRow;
                            }
                        } else if (textIndex % charsPerPage < charsPerPage - 1) {
                            // 跳到当前行末
                            int lineEnd = textIndex / charsPerPage * charsPerPage + charsPerPage - 1;
                            textIndex = lineEnd < message.length() - 1 ? lineEnd : message.length() - 1;
                        } else {
                            // Already at a line end, one press steps onto the next line's first
                            // character, clamped to the last index.
                            textIndex++;
                            if (textIndex >= message.length() - 1) {
                                textIndex = message.length() - 1;
                            }
                        }
                    }
                } else if (opcode == 38) {
                    // Confirm calls app.saveData(1) before closing; cancel closes without saving.
                    if (keyCode == -22 || keyCode == 22) {
                        frameCounter = 0;
                        host.saveData(1);
                        fetchNext = true;
                    } else if (keyCode == -21 || keyCode == 21) {
                        frameCounter = 0;
                        fetchNext = true;
                    }
                }
            } else if (gameAction == Canvas.FIRE) {
                this.dropCode = 0;
                inputMode = 3;
            }
            return;
        }
        switch (state & 0xFF) {
        case 2:
            switch (toolMenuPage) {
            // Grid entries are 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right; 2 needs
            // mageAlly's state high byte to be 0x1, and 3 needs earthAlly's.
            case 1: // 工具菜单（魂魄&武器）
                // Without the prompt, keys move the grid highlight or open a list; with it, the
                // same keys answer the prompt below.
                if (!inBattle) {
                    if (menuIndex == 0) {
                        if (gameAction == Canvas.RIGHT) {
                            menuIndex = 1;
                        } else if (gameAction == Canvas.DOWN && (mageAlly.state & 0xff00) == 0x100) {
                            menuIndex = 2;
                        }
                    } else if (menuIndex == 1) {
                        if (gameAction == Canvas.DOWN) {
                            if ((earthAlly.state & 0xff00) == 0x100) {
                                menuIndex = 3;
                            }
                        } else if (gameAction == Canvas.LEFT) {
                            menuIndex = 0;
                        }
                    } else if (menuIndex == 2) {
                        if (gameAction == Canvas.UP) {
                            menuIndex = 0;
                        } else if (gameAction == Canvas.RIGHT && (earthAlly.state & 0xff00) == 0x100) {
                            menuIndex = 3;
                        }
                    } else if (menuIndex == 3) {
                        if (gameAction == Canvas.UP) {
                            menuIndex = 1;
                        } else if (gameAction == Canvas.LEFT && (mageAlly.state & 0xff00) == 0x100) {
                            menuIndex = 2;
                        }
                    }
                    // Number keys open their list directly, whatever entry is highlighted.
                    if (keyCode == Canvas.KEY_NUM1) { // 魂魄
                        menuIndex = 0;
                        listSize = 0;
                        choiceIndex = 0;
                        battleSubState = 0;
                        toolMenuPage = 2;
                        // Counts listed weapon rows, then subtracts one so listSize is the last
                        // valid index; with no rows listed it becomes -1 and DOWN never moves.
                        for (int idx = 0; idx < 8; idx++) {
                            if ((weaponTable[idx][0] & 0xf0) == 0x10) {
                                listSize++;
                            }
                        }
                        listSize--;
                    } else if (keyCode == Canvas.KEY_NUM3) { // 物品
                        menuIndex = 0;
                        listSize = 0;
                        toolMenuPage = 3;
                        // Unlike the weapon list, the count is not reduced, so the item list
                        // bounds its cursor with listSize - 1.
                        for (int idx = 0; idx < 7; idx++) {
                            if (itemCounts[idx] > 0) {
                                listSize++;
                            }
                        }
                    } else if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22 || keyCode == -31) {
                        inBattle = true;
                        choiceIndex = 1;
                    }
                    return;
                }
                if (gameAction == Canvas.UP) {
                    choiceIndex = 0;
                } else if (gameAction == Canvas.DOWN) {
                    choiceIndex = 1;
                } else if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22 || keyCode == -31) {
                    // Choice 0 leaves the menu: state 0x0203 has low byte 3, so the next key is
                    // handled by the map branch; choice 1 only closes the prompt.
                    if (choiceIndex == 0) {
                        state = 0x0203;
                        setupDone = false;
                    } else if (choiceIndex == 1) {
                        inBattle = false;
                    }
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    inBattle = false;
                }
                break;
            case 2: // 属性
                if (battleSubState <= 0) {
                    if (gameAction == Canvas.UP) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                    } else if (gameAction == Canvas.DOWN) {
                        // listSize is already the last index here, so the strict comparison still
                        // lets the cursor reach it.
                        if (menuIndex < listSize) {
                            menuIndex++;
                        }
                    } else if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22 || keyCode == -31) {
                        battleSubState = 1;
                        choiceIndex = 0;
                    } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                        menuIndex = 0;
                        toolMenuPage = 1;
                    }
                } else if (battleSubState == 1) {
                    if (gameAction == Canvas.UP) {
                        choiceIndex = 0;
                    } else if (gameAction == Canvas.DOWN) {
                        choiceIndex = 1;
                    } else if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22 || keyCode == -31) {
                        if (choiceIndex == 0) { // 属性强化
                            // Maps menuIndex, a position among listed rows, to its weaponTable row;
                            // weaponIdx is first the counter, then the result. With rows 1, 4 and
                            // 6 listed and menuIndex 2, the count reaches 1 at row 4 and 2 at row
                            // 6, so weaponIdx becomes 6.
                            int weaponIdx = 0;
                            for (int idx = 0; idx < 8; idx++) {
                                if ((weaponTable[idx][0] & 0xf0) == 0x10) {
                                    if (weaponIdx == menuIndex) {
                                        weaponIdx = idx;
                                        break;
                                    }
                                    weaponIdx++;
                                }
                            }
                            // The old level is kept so the message can tell whether an upgrade
                            // happened.
                            int oldLevel = weaponTable[weaponIdx][1];
                            if (weaponTable[weaponIdx][1] >= 4) {
                                message = "无法继续强化";
                            } else {
                                // Level 2 with souls 450: 450 >= 400, so souls drops to 50 and
                                // the level becomes 3; with 350 nothing changes and the shortage
                                // message is set.
                                switch (weaponTable[weaponIdx][1]) {
                                case 0:
                                    if (souls >= 200) {
                                        weaponTable[weaponIdx][1]++;
                                        souls -= 200;
                                    }
                                    break;
                                case 1:
                                    if (souls >= 250) {
                                        souls -= 250;
                                        weaponTable[weaponIdx][1]++;
                                    }
                                    break;
                                case 2:
                                    if (souls >= 400) {
                                        souls -= 400;
                                        weaponTable[weaponIdx][1]++;
                                    }
                                    break;
                                case 3:
                                    if (souls >= 500) {
                                        souls -= 500;
                                        weaponTable[weaponIdx][1]++;
                                    }
                                    break;
                                }
                                if (oldLevel != weaponTable[weaponIdx][1]) {
                                    message = "武器已强化";
                                } else {
                                    message = "没有足够魂魄数";
                                }
                            }
                            // The owning unit is refreshed whether or not the upgrade succeeded;
                            // rows come in pairs per unit.
                            if (weaponIdx < 2) {
                                hero.updateStats();
                            } else if (weaponIdx < 4) {
                                windAlly.updateStats();
                            } else if (weaponIdx < 6) {
                                mageAlly.updateStats();
                            } else {
                                earthAlly.updateStats();
                            }
                            // The result message stays until the next confirm in sub-state 2.
                            battleSubState = 2;
                        } else if (choiceIndex == 1) {
                            // Same position-to-row mapping as the upgrade; hero receives idx
                            // directly (0 or 1), the others idx % 2, so row 5 sets mageAlly's
                            // weaponIndex to 1.
                            byte j = 0;
                            for (short idx = 0; idx < 8; idx++) {
                                if ((weaponTable[idx][0] & 0xf0) == 0x10) {
                                    if (j == menuIndex) {
                                        if (idx < 2) {
                                            hero.weaponIndex = (idx);
                                            hero.updateStats();
                                        } else if (idx < 4) {
                                            windAlly.weaponIndex = (short) (idx % 2);
                                            windAlly.updateStats();
                                        } else if (idx < 6) {
                                            mageAlly.weaponIndex = (short) (idx % 2);
                                            mageAlly.updateStats();
                                        } else if (idx < 8) {
                                            earthAlly.weaponIndex = (short) (idx % 2);
                                            earthAlly.updateStats();
                                        }
                                        battleSubState = 0;
                                        return;
                                    }
                                    j++;
                                }
                            }
                        }
                    } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                        // Cancel leaves the action choice and returns to browsing.
                        battleSubState = 0;
                    }
                } else if (battleSubState == 2) {
                    if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22 || keyCode == -31) {
                        battleSubState = 0;
                        message = null;
                    }
                }
                break;
            case 3: // 物品菜单
                if (gameAction == Canvas.UP) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                } else if (gameAction == Canvas.DOWN) {
                    // The list has no use action here, only browsing and cancel back to the grid
                    // menu.
                    if (menuIndex < listSize - 1) {
                        menuIndex++;
                    }
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    menuIndex = 0;
                    toolMenuPage = 1;
                }
                break;
            }
            break;
        case 3:
            // While paused, every map key is ignored.
            if (cameraMoving) {
                return;
            }
            switch (battleStep) {
            case 3: // 选择单位
                setKeyAction(keyCode);
                if (gameAction == Canvas.FIRE) {
                    // Only own units 1 to 4 can be picked, and only if their state is not 0x108.
                    if (tileMap[cursorY][cursorX] > 0 && tileMap[cursorY][cursorX] < 5) {
                        if ((tileMap[cursorY][cursorX] == 1 && hero.state != 0x108)
                                || (tileMap[cursorY][cursorX] == 2 && windAlly.state != 0x108)
                                || (tileMap[cursorY][cursorX] == 3 && mageAlly.state != 0x108)
                                || (tileMap[cursorY][cursorX] == 4 && earthAlly.state != 0x108)) {
                            // Starting the unit menu clears both flags, so all five entries are
                            // reachable.
                            activeUnitType = tileMap[cursorY][cursorX];
                            unitMoved = false;
                            unitActed = false;
                            battleStep = 4;
                            menuIndex = 0;
                        }
                    }
                } else if (keyCode == -22 || keyCode == 22 || keyCode == -31) {
                    // Confirm opens the system menu 0x15 with its image loaded into effectImages.
                    menuIndex = 0;
                    effectImages = new Image[1];
                    effectImages[0] = spook.loadImage("title/word2.png");
                    battleStep = 21;
                }
                break;
            case 4: // 单位菜单
                // Three navigation modes follow from unitMoved and unitActed; with both set,
                // UP and DOWN do nothing.
                if (!unitMoved && !unitActed) {
                    if (gameAction == Canvas.UP) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                    } else if (gameAction == Canvas.DOWN) {
                        if (menuIndex < (4)) {
                            menuIndex++;
                        }
                    }
                } else if (unitMoved && !unitActed) {
                    if (gameAction == Canvas.UP) {
                        if (menuIndex > 1) {
                            menuIndex--;
                        }
                    } else if (gameAction == Canvas.DOWN) {
                        if (menuIndex < (4)) {
                            menuIndex++;
                        }
                    }
                } else if (!unitMoved && unitActed) {
                    if (gameAction == Canvas.UP) {
                        menuIndex = 0;
                    } else if (gameAction == Canvas.DOWN) {
                        menuIndex = 4;
                    }
                }
                if (gameAction == Canvas.FIRE) {
                    switch (menuIndex) {
                    case 0: // 移动（菜单）
                        byte moveRange = 0;
                        switch (activeUnitType) {
                        case 1:
                            moveRange = (byte) hero.moveRange;
                            break;
                        case 2:
                            moveRange = (byte) windAlly.moveRange;
                            break;
                        case 3:
                            moveRange = (byte) mageAlly.moveRange;
                            break;
                        case 4:
                            moveRange = (byte) earthAlly.moveRange;
                            break;
                        }
                        // Builds a (2r+1)-cell square mask around the unit, so moveRange 3 checks
                        // 7 by 7 cells; every open cell that findPath(column, row) cannot reach is
                        // closed, so step 5 only offers reachable cells.
                        buildMoveGrid(cursorX , cursorY , moveRange);
                        for (int idx = 0; idx < moveRange * 2 + 1; idx++) {
                            for (int k = 0; k < moveRange * 2 + 1; k++) {
                                if (moveMask[idx][k] == 0) {
                                    if (findPath(k, idx) == null) {
                                        moveMask[idx][k] = 1;
                                    }
                                }
                            }
                        }
                        battleStep = 5;
                        break;
                    case 1: // 攻击（菜单）
                        cursorPos[0] = (byte) (cursorX);
                        cursorPos[1] = (byte) (cursorY);
                        // Units 1 and 4 attack at range 1, units 2 and 3 at range 2.
                        byte attackRange = 2;
                        switch (activeUnitType) {
                        case 1:
                        case 4:
                            attackRange = 1;
                            break;
                        }
                        // Targets are gathered around the saved origin into targetCells, which step 7
                        // checks.
                        buildAttackTargets(cursorPos[0], cursorPos[1], attackRange);
                        battleStep = 7;
                        break;
                    case 2: // 技能（菜单）
                        menuIndex = 0;
                        if (activeUnitType == 1) {
                            System.arraycopy(hero.skillNames, 0, skillLabels, 0, 4);
                            System.arraycopy(hero.skillTable, 0, skillTable, 0, 4);
                            energy = hero.mp;
                        }
                        if (activeUnitType == 2) {
                            System.arraycopy(windAlly.skillNames, 0, skillLabels, 0, 4);
                            System.arraycopy(windAlly.skillTable, 0, skillTable, 0, 4);
                            energy = windAlly.mp;
                        }
                        if (activeUnitType == 3) {
                            System.arraycopy(mageAlly.skillNames, 0, skillLabels, 0, 4);
                            System.arraycopy(mageAlly.skillTable, 0, skillTable, 0, 4);
                            energy = mageAlly.mp;
                        }
                        if (activeUnitType == 4) {
                            System.arraycopy(earthAlly.skillNames, 0, skillLabels, 0, 4);
                            System.arraycopy(earthAlly.skillTable, 0, skillTable, 0, 4);
                            energy = earthAlly.mp;
                        }
                        battleStep = 9;
                        listSize = 0;
                        // Counts usable skills; the skill list bounds its cursor with listSize -
                        // 1.
                        for (int idx = 0; idx < 4; idx++) {
                            if (skillTable[idx][0] == 1) {
                                listSize++;
                            }
                        }
                        break;
                    case 3: // 物品（菜单）
                        menuIndex = 0;
                        listSize = 0;
                        for (int idx = 0; idx < 7; idx++) {
                            if (itemCounts[idx] > 0) {
                                listSize++;
                            }
                        }
                        battleStep = 12;
                        break;
                    case 4: // 待机（菜单）
                        // Choosing entry 4 marks the unit done with state 0x108.
                        switch (activeUnitType) {
                        case 1:
                            hero.state = 0x108;
                            break;
                        case 2:
                            windAlly.state = 0x108;
                            break;
                        case 3:
                            mageAlly.state = 0x108;
                            break;
                        case 4:
                            earthAlly.state = 0x108;
                            break;
                        }
                        battleStep = 3;
                        // When every unit is 0 or 0x108, masking with 0x100 turns 0x108 into 0x100
                        // and leaves 0 as 0, and the map moves to step 2 with frameCounter
                        // restarted.
                        if (((hero.state == 0 || hero.state == 0x108) && (windAlly.state == 0 || windAlly.state == 0x108)
                                && (mageAlly.state == 0 || mageAlly.state == 0x108) && (earthAlly.state == 0 || earthAlly.state == 0x108))) {
                            hero.state = (short) (hero.state & 0x100);
                            windAlly.state = (short) (windAlly.state & 0x100);
                            mageAlly.state = (short) (mageAlly.state & 0x100);
                            earthAlly.state = (short) (earthAlly.state & 0x100);
                            battleStep = 2;
                            frameCounter = 0;
                        }
                        break;
                    }
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    // Cancel returns to unit selection only when neither flag is set; otherwise
                    // the unit menu stays open.
                    if (!unitMoved && !unitActed) {
                        battleStep = 3;
                    }
                }
                break;
            case 5: // 移动（选择）
                setKeyAction(keyCode);
                if (gameAction == Canvas.FIRE) {
                    // A cell is accepted only if isCursorInMask agrees and no unit stands on it (tile
                    // 0 or less).
                    if (isCursorInMask()) {
                        if (tileMap[cursorY][cursorX] <= 0) {
                            unitMoved = true;
                            // findPath takes mask coordinates, so the cursor is shifted by the
                            // grid origin: cursor column 7, row 5 with origin 4, 3 asks for 3, 2.
                            // Setting unitMoved blocks a second move.
                            movePath = findPath((cursorX - gridOriginX), (cursorY - gridOriginY));
                            moveMask = null;
                            System.gc();
                            battleStep = 6;
                            pathIndex = 0;
                        }
                    }
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    // Cancel drops the mask and returns to the unit menu at entry 0.
                    menuIndex = 0;
                    focusActiveUnit();
                    battleStep = 4;
                    moveMask = null;
                    System.gc();
                }
                break;
            case 7: // 攻击（选择）
                setKeyAction(keyCode);
                if (gameAction == Canvas.FIRE) {
                    // A target must be a tile above 4 and match a targetCells row whose flag is 0.
                    if (tileMap[cursorY][cursorX] > 4) {
                        for (int idx = 0; idx < targetCells.length; idx++) {
                            if (cursorX == (targetCells[idx][0]) && cursorY == (targetCells[idx][1])
                                    && targetCells[idx][2] == 0) {
                                if (activeUnitType == 1) {
                                    hero.startAttack();
                                } else if (activeUnitType == 2) {
                                    windAlly.startAttack();
                                } else if (activeUnitType == 3) {
                                    mageAlly.startAttack();
                                } else if (activeUnitType == 4) {
                                    earthAlly.startAttack();
                                }
                                effectImages = new Image[2];
                                effectImages[0] = spook.loadImage("special/attack_fail.png");
                                effectImages[1] = spook.loadImage("special/attack_d.png");
                                candidates = new Vector();
                                addEnemy(candidates, tileMap[cursorY][cursorX]);
                                commandReady = false;
                                targetCells = null;
                                Runtime.getRuntime().gc();
                                battleStep = 8;
                                // Returning at once matters: targetCells is now null, so another loop
                                // pass would fail on targetCells.length.
                                return;
                            }
                        }
                    }
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    // Cancel returns to the unit menu at the first entry still allowed.
                    if (unitMoved) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }
                    focusActiveUnit();
                    targetCells = null;
                    Runtime.getRuntime().gc();
                    battleStep = 4;
                }
                break;
            case 9: // 技能（菜单）
                if (gameAction == Canvas.UP) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                } else if (gameAction == Canvas.DOWN) {
                    if (menuIndex < listSize - 1) {
                        menuIndex++;
                    }
                } else if (gameAction == Canvas.FIRE) {
                    // Finds the skillTable row of the menuIndex-th usable skill.
                    byte b = 0;
                    for (int idx = 0; idx < 4; idx++) {
                        if (skillTable[idx][0] == 1) {
                            if (b == menuIndex) {
                                // Without enough energy the loop breaks and nothing changes, so
                                // the list stays open.
                                if (energy >= skillTable[idx][3]) { // 技能发射
                                    if (skillTable[idx][2] == 0) {
                                        inBattle = true;
                                    } else {
                                        inBattle = false;
                                    }
                                    buildReachMask(4);
                                    battleStep = 10;
                                    // From here on menuIndex is the skillTable row, which step 10
                                    // reads.
                                    menuIndex = (byte) idx;
                                    return;
                                }
                                break;
                            }
                            b++;
                        }
                    }
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    if (unitMoved) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }
                    battleStep = 4;
                }
                break;
            case 10: // 技能（选择）
                // Reset on every key, so pathIndex stays 0 unless a target is committed.
                pathIndex = 0;
                if (skillTable[menuIndex][2] == 0) { // 攻击
                    setKeyAction(keyCode);
                    if (gameAction == Canvas.FIRE) {
                        // Type-0 skills need an own unit (1 to 4) under the cursor, type-1 skills
                        // a tile above 4.
                        if (isCursorInMask() && ((skillTable[menuIndex][1] == 0 && tileMap[cursorY][cursorX] > 0 && tileMap[cursorY][cursorX] < 5)
                                || (skillTable[menuIndex][1] == 1 && tileMap[cursorY][cursorX] > 4))) {
                            startUnitSkill();
                            candidates = new Vector(1);
                            addEnemy(candidates, tileMap[cursorY][cursorX]);
                            addPartyMember(candidates, tileMap[cursorY][cursorX]);
                            moveMask = null;
                            System.gc();
                            focusActiveUnit();
                            commandReady = false;
                            battleStep = 11;
                            // One target was committed.
                            pathIndex = 1;
                        }
                    }
                } else {
                    if (gameAction == Canvas.FIRE) { // 范围技能
                        // The first pass only counts matching cells, so nothing is committed when
                        // the area holds no valid target; the 9 by 9 scan reads cells offset by
                        // gridOriginY and gridOriginX.
                        int targetsFound = 0;
                        for (int idx = 0; idx < 9; idx++) {
                            for (int j = 0; j < 9; j++) {
                                if (moveMask[idx][j] == 0) {
                                    if ((skillTable[menuIndex][1] == 0
                                            && tileMap[gridOriginY + idx][gridOriginX + j] > 0
                                            && tileMap[gridOriginY + idx][gridOriginX + j] < 5)
                                            || (skillTable[menuIndex][1] == 1
                                                    && tileMap[gridOriginY + idx][gridOriginX + j] > 4)) {
                                        targetsFound++;
                                    }
                                }
                            }
                        }
                        if (targetsFound > 0) {
                            // Three matching cells give pathIndex 3.
                            pathIndex = targetsFound;// effect cell number
                            for (int idx = 0; idx < 9; idx++) {
                                for (int j = 0; j < 9; j++) {
                                    if (moveMask[idx][j] == 0) {
                                        if ((skillTable[menuIndex][1] == 0
                                                && tileMap[gridOriginY + idx][gridOriginX + j] > 0
                                                && tileMap[gridOriginY + idx][gridOriginX + j] < 5)
                                                || (skillTable[menuIndex][1] == 1
                                                        && tileMap[gridOriginY + idx][gridOriginX + j] > 4)) {
                                            // Matching cells are appended to the existing list,
                                            // which is created only if it does not exist yet.
                                            if (candidates == null) {
                                                candidates = new Vector();
                                            }
                                            addEnemy(candidates, tileMap[gridOriginY + idx][gridOriginX + j]);
                                            addPartyMember(candidates, tileMap[gridOriginY + idx][gridOriginX + j]);
                                        }
                                    }
                                }
                            }
                            startUnitSkill();
                            commandReady = false;
                            battleStep = 11;
                            moveMask = null;
                            System.gc();
                        }
                    }
                }
                // The cancel test sits outside both skill kinds, so it applies to either and also
                // discards any candidates.
                if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    if (unitMoved) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }
                    focusActiveUnit();
                    moveMask = null;
                    if (candidates != null) {
                        candidates = null;
                    }
                    System.gc();
                    battleStep = 4;
                }
                break;
            case 12: // 物品（菜单）
                if (gameAction == Canvas.UP) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                } else if (gameAction == Canvas.DOWN) {
                    if (menuIndex < listSize - 1) {
                        menuIndex++;
                    }
                } else if (gameAction == Canvas.FIRE) {
                    // With no items listed, FIRE acts like cancel.
                    if (listSize > 0) {
                        cursorPos[0] = (byte) (cursorX);
                        cursorPos[1] = (byte) (cursorY);
                        // Items reach only cells at range 1 from the unit.
                        buildAttackTargets(cursorPos[0], cursorPos[1], 1);
                        battleStep = 13;
                    } else {
                        if (unitMoved) {
                            menuIndex = 1;
                        } else {
                            menuIndex = 0;
                        }
                        battleStep = 4;
                    }
                } else if (keyCode == -21 || keyCode == 21
                        || keyCode == -30) {
                    if (unitMoved) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }
                    battleStep = 4;
                }
                break;
            case 13: // 物品（选择）
                setKeyAction(keyCode);
                if (gameAction == Canvas.FIRE) {
                    if (tileMap[cursorY][cursorX] > 0 && tileMap[cursorY][cursorX] < 5) {
                        // A unit targeting itself needs no targetCells row.
                        if (cursorPos[0] == cursorX && cursorPos[1] == cursorY) { // 指定自身为目标
                            candidates = new Vector(1);
                            addPartyMember(candidates, tileMap[cursorY][cursorX]);
                            beginItemUse();
                            targetCells = null;
                            System.gc();
                        } else {
                            for (int j = 0; j < targetCells.length; j++) {
                                if (targetCells[j][2] == 0 && targetCells[j][0] == (cursorX)
                                        && targetCells[j][1] == (cursorY)) {
                                    candidates = new Vector(1);
                                    addPartyMember(candidates, tileMap[cursorY][cursorX]);
                                    beginItemUse();
                                    targetCells = null;
                                    System.gc();
                                    // The break is needed because targetCells was just set to null and
                                    // the loop condition reads its length.
                                    break;
                                }
                            }
                        }
                    }
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    if (unitMoved) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }
                    focusActiveUnit();
                    targetCells = null;
                    System.gc();
                    battleStep = 4;
                }
                break;
            case 18:
                if (gameAction == Canvas.FIRE) {
                    // The tryLevelUp result picks step 19, or otherwise a return to returnStep.
                    boolean leveledUp = false;
                    if (activeUnitType == 1) {
                        leveledUp = hero.tryLevelUp();
                    } else if (activeUnitType == 2) {
                        leveledUp = windAlly.tryLevelUp();
                    } else if (activeUnitType == 3) {
                        leveledUp = mageAlly.tryLevelUp();
                    } else if (activeUnitType == 4) {
                        leveledUp = earthAlly.tryLevelUp();
                    }
                    if (leveledUp) {
                        battleStep = 19;
                        textIndex = 0;
                    } else {
                        battleStep = returnStep;
                    }
                    expGained = 0;
                    soulsGained = 0;
                }
                break;
            case 19:
                // Entering with textIndex 0, the first three presses raise it to 3, and the fourth
                // resets it and returns to returnStep.
                if (textIndex >= 3) {
                    textIndex = 0;
                    battleStep = returnStep;
                    return;
                }
                textIndex++;
                break;
            case 0x15:
                if (gameAction == Canvas.UP) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                } else if (gameAction == Canvas.DOWN) {
                    if (menuIndex < 3) {
                        menuIndex++;
                    }
                } else if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22 || keyCode == -31) {
                    // Entry 0 opens screen 0x16, 1 returns to the map, 2 leaves for state 0x0500,
                    // 3 for state 0x0100.
                    switch (menuIndex) {
                    case 0:
                        battleStep = 0x16;
                        break;
                    case 1:
                        menuIndex = 0;
                        battleStep = 3;
                        // The element is cleared before the array reference, releasing the title
                        // image.
                        effectImages[0] = null;
                        effectImages = null;
                        System.gc();
                        break;
                    case 2:
                        for (int idx = 0; idx < 10; idx++) {
                            planeImages[idx] = null;
                        }
                        for (int idx = 0; idx < 12; idx++) {
                            tileObjectImages[idx] = null;
                        }
                        for (int idx = 0; idx < 5; idx++) {
                            wallRightImages[idx] = null;
                        }
                        System.gc();
                        spook.sleep(500);
                        effectImages[0] = null;
                        effectImages = null;
                        System.gc();
                        spook.sleep(1000);
                        // The current state is saved before switching to 0x0500, whose low byte 0
                        // makes this handler ignore keys.
                        returnScreenState = state;
                        state = 0x0500;
                        setupDone = false;
                        break;
                    case 3:
                        unloadImages();
                        spook.sleep(1000);
                        // Unloads images first, then switches to state 0x0100, which this handler
                        // also ignores.
                        state = 0x0100;
                        setupDone = false;
                        break;
                    }
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    menuIndex = 0;
                    effectImages[0] = null;
                    effectImages = null;
                    System.gc();
                    battleStep = 3;
                }
                break;
            case 0x16:
                if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22 || keyCode == 21
                        || keyCode == -21 || keyCode == -31 || keyCode == -30) {
                    // Any confirm, cancel or FIRE key returns to the system menu.
                    battleStep = 0x15;
                    return;
                }
                break;
            case 0x17:
                if (gameAction == Canvas.LEFT) {
                    menuIndex = 0;
                } else if (gameAction == Canvas.RIGHT) {
                    menuIndex = 1;
                } else if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22 || keyCode == -31) {
                    // Choice 0 sets app.hasSave and choice 1 clears it; app.saveData(0) runs
                    // either way.
                    if (menuIndex == 0) {
                        host.hasSave = true;
                    } else {
                        host.hasSave = false;
                    }
                    host.saveData(0);
                    // Banner images are released before returning to the system menu at entry 0.
                    if (enemyAttackImages != null) {
                        for (int idx = 0; idx < enemyAttackImages.length; idx++) {
                            enemyAttackImages[idx] = null;
                        }
                        enemyAttackImages = null;
                        System.gc();
                    }
                    battleStep = 0x15;
                    menuIndex = 0;
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    // Cancel releases the banners without saving.
                    if (enemyAttackImages != null) {
                        for (int idx = 0; idx < enemyAttackImages.length; idx++) {
                            enemyAttackImages[idx] = null;
                        }
                        enemyAttackImages = null;
                        System.gc();
                    }
                    battleStep = 0x15;
                    menuIndex = 0;
                }
                break;
            }
            break;
        default:
            return;
        }
    }

    /*
     * Draws the in-game item list and a dithered full-screen fade on a MIDP Canvas, frees enemy image
     * sets once their count reaches zero, and saves and restores the screen's progress fields as a
     * fixed binary record. The fade works in two steps: initFade seeds the colour and level, stepFade
     * lowers the level on each call, and drawFadeOverlay paints whatever level fadeColor holds.
     * saveState and loadState must walk the same fields in the same order, because the record has no
     * tags or length. Both also read from and write to the four unit objects, so those objects must
     * exist before either call.
     */

    
    
    
    
     private void drawItemList(Graphics graphics) {
        byte row = 0;
        // Must keep one entry for each of the seven item slots, because the description lookup
        // below uses the slot index, not the visible row.
        String[] descriptions = new String[]{"生命值+100", "生命值+200", "魔法值+20", "魔法值+50", "生命和魔法值加满", "生命最大值+50", "魔法最大值+10"};
        graphics.setColor(100, 79, 0);
        graphics.drawLine(2, 40, 174, 40);
        graphics.setColor(104, 109, 37);
        graphics.drawLine(2, 41, 174, 41);
        graphics.setColor(39, 36, 9);
        graphics.drawLine(2, 42, 174, 42);
        graphics.setColor(14329093);
        graphics.drawString("物品列表", this.screenWidth / 2, 21, 17);
        // A positive listSize selects the list; zero or less shows the centred empty message
        // instead.
        if (this.listSize > 0) {
           // Below 4 every owned item is drawn on one page; otherwise four rows show per page and
           // menuIndex picks the page.
           if (this.listSize < 4) {
              for(short index = 0; index < 7; ++index) {
                 if (this.itemCounts[index] > 0) {
                    // Rows are 20 pixels apart: the name starts at y 68 and its number at y 73, so
                    // row 2 puts the name at 108.
                    graphics.drawString(this.host.items[index], 4, 68 + row * 20, 20);
                    // the clip selects one glyph out of the digit sheet
                    graphics.setClip(145, 73 + row * 20, 7, 7);
                    graphics.drawImage(this.digitImage, 68, 73 + row * 20, 20);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawNumber(graphics, this.itemCounts[index], 138, 73 + row * 20);
                    ++row;
                 }
              }
           } else if (this.menuIndex < 4) {
              for(short index = 0; index < 7; ++index) {
                 if (this.itemCounts[index] > 0) {
                    graphics.drawString(this.host.items[index], 4, 68 + row * 20, 20);
                    graphics.setClip(145, 73 + row * 20, 7, 7);
                    graphics.drawImage(this.digitImage, 68, 73 + row * 20, 20);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawNumber(graphics, this.itemCounts[index], 138, 73 + row * 20);
                    ++row;
                    if (row >= 4) {
                       break;
                    }
                 }
              }
           } else {
              // second page: skip the first four items
              for(short index = 0; index < 7; ++index) {
                 if (this.itemCounts[index] > 0) {
                    // row counts every owned item, so the first four only advance the counter;
                    // later rows are drawn at row minus 4, and the fifth owned item lands in the
                    // top slot.
                    if (row < 4) {
                       ++row;
                    } else {
                       graphics.drawString(this.host.items[index], 4, 68 + (row - 4) * 20, 20);
                       graphics.setClip(145, 73 + (row - 4) * 20, 7, 7);
                       graphics.drawImage(this.digitImage, 68, 73 + (row - 4) * 20, 20);
                       graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                       drawNumber(graphics, this.itemCounts[index], 138, 73 + (row - 4) * 20);
                       ++row;
                    }
                 }
              }
           }
        } else {
           graphics.drawString("没有物品", this.screenWidth / 2, this.screenHeight / 2 - 8, 17);
        }

        if (this.listSize > 0) {
           graphics.drawString("名称", 4, 44, 20);
           graphics.drawString("数量", 140, 44, 20);
           graphics.setColor(104, 109, 37);
           // The cursor box follows menuIndex modulo 4, so menuIndex 5 puts it on the second row
           // of its page, at y 87.
           graphics.drawRect(3, 67 + this.menuIndex % 4 * 20, 170, 19);
           graphics.setColor(100, 79, 0);
           graphics.drawLine(2, 150, 174, 150);
           graphics.setColor(104, 109, 37);
           graphics.drawLine(2, 151, 174, 151);
           graphics.setColor(39, 36, 9);
           graphics.drawLine(2, 152, 174, 152);
           graphics.setColor(14329093);
           byte shown = 0;

           // menuIndex counts owned items only, so the loop counts positive slots until it reaches
           // it. For example, with only slots 1 and 3 owned and menuIndex 1, the loop shows the
           // description for slot 3. The early return stops after one match.
           for(short index = 0; index < 7; ++index) {
              if (this.itemCounts[index] > 0) {
                 if (shown == this.menuIndex) {
                    graphics.drawString(descriptions[index], this.screenWidth / 2, 162, 17);
                    return;
                 }

                 ++shown;
              }
           }
        }

     }

     
    /**
     * Empty override: the canvas does nothing when it leaves the display.
     */
    protected final void hideNotify() {
     }


     private void releaseEnemyImages(int kind) {
        // Images are dropped only once no enemies of this type remain; a count of zero or less
        // qualifies.
        if (this.enemyCounts[kind - 5] <= 0) {
           // Type 9 has no case, so it drops nothing but still reaches the gc request.
           switch (kind) {
              case 5:
                 this.enemy0StandImage = null;
                 this.enemy0MoveImage = null;
                 this.enemy0HurtImage = null;
                 break;
              case 6:
                 this.enemy1StandImage = null;
                 this.enemy1MoveImage = null;
                 this.enemy1HurtImage = null;
                 break;
              case 7:
                 this.enemy2StandImage = null;
                 break;
              case 8:
                 this.enemy3StandImage = null;
                 this.enemy3MoveImage = null;
                 this.enemy3HurtImage = null;
                 break;
              case 10:
                 this.bossStandImage = null;
                 this.bossMoveImage = null;
           }

           // The references were cleared first, so the collection request can reclaim the released
           // images.
           Runtime.getRuntime().gc();
        }
     }


     /**
      * Record layout: 11 bytes of header fields, 40 flag bytes, 7 item bytes and 100 bytes of
      * colour ints. Then come four units, each with five shorts and 24 skill bytes (34 bytes
      * each), for 294 bytes in all. Any error is printed and swallowed, so the caller cannot tell
      * that the stream is short.
      */
     public final void saveState(DataOutputStream stream) {
        try {
           stream.writeByte(this.chapter);
           stream.writeShort(this.souls);
           stream.writeInt(this.triggerSlot);
           stream.writeInt(this.bytecodePos);

           for(int i = 0; i < 8; ++i) {
              for(int j = 0; j < 5; ++j) {
                 stream.writeByte(this.weaponTable[i][j]);
              }
           }

           stream.write(this.itemCounts, 0, 7);

           for(int i = 0; i < 5; ++i) {
              for(int j = 0; j < 5; ++j) {
                 stream.writeInt(this.triggerTable[i][j]);
              }
           }

           // The four unit blocks share one layout: level, exp, weaponIndex, baseHp and baseMp as shorts,
           // then a four by six skill table row by row. Their order here, hero, windAlly,
           // mageAlly and then earthAlly, must match loadState.
           stream.writeShort(this.hero.level);
           stream.writeShort(this.hero.exp);
           stream.writeShort(this.hero.weaponIndex);
           stream.writeShort(this.hero.baseHp);
           stream.writeShort(this.hero.baseMp);

           int i;
           for(i = 0; i < 4; ++i) {
              for(int j = 0; j < 6; ++j) {
                 stream.writeByte(this.hero.skillTable[i][j]);
              }
           }

           stream.writeShort(this.windAlly.level);
           stream.writeShort(this.windAlly.exp);
           stream.writeShort(this.windAlly.weaponIndex);
           stream.writeShort(this.windAlly.baseHp);
           stream.writeShort(this.windAlly.baseMp);

           for(i = 0; i < 4; ++i) {
              for(int j = 0; j < 6; ++j) {
                 stream.writeByte(this.windAlly.skillTable[i][j]);
              }
           }

           stream.writeShort(this.mageAlly.level);
           stream.writeShort(this.mageAlly.exp);
           stream.writeShort(this.mageAlly.weaponIndex);
           stream.writeShort(this.mageAlly.baseHp);
           stream.writeShort(this.mageAlly.baseMp);

           for(i = 0; i < 4; ++i) {
              for(int j = 0; j < 6; ++j) {
                 stream.writeByte(this.mageAlly.skillTable[i][j]);
              }
           }

           stream.writeShort(this.earthAlly.level);
           stream.writeShort(this.earthAlly.exp);
           stream.writeShort(this.earthAlly.weaponIndex);
           stream.writeShort(this.earthAlly.baseHp);
           stream.writeShort(this.earthAlly.baseMp);

           for(i = 0; i < 4; ++i) {
              for(int j = 0; j < 6; ++j) {
                 stream.writeByte(this.earthAlly.skillTable[i][j]);
              }
           }

        } catch (Exception e) {
           e.printStackTrace();
        }
     }


     /**
      * Fields are overwritten one by one as they are read, so a stream that fails partway leaves
      * the earlier fields updated and the later ones unchanged. The exception is only printed.
      */
     public final void loadState(DataInputStream stream) {
        try {
           this.chapter = stream.readByte();
           this.souls = stream.readShort();
           this.triggerSlot = stream.readInt();
           this.bytecodePos = stream.readInt();

           int i;
           int j;
           for(i = 0; i < 8; ++i) {
              for(j = 0; j < 5; ++j) {
                 this.weaponTable[i][j] = stream.readByte();
              }
           }

           // Fills the seven item slots from the bytes written by stream.write in saveState.
           stream.read(this.itemCounts, 0, 7);

           for(i = 0; i < 5; ++i) {
              for(j = 0; j < 5; ++j) {
                 this.triggerTable[i][j] = stream.readInt();
              }
           }

           this.hero.level = stream.readShort();
           this.hero.exp = stream.readShort();
           this.hero.weaponIndex = stream.readShort();
           this.hero.baseHp = stream.readShort();
           this.hero.baseMp = stream.readShort();

           for(i = 0; i < 4; ++i) {
              for(j = 0; j < 6; ++j) {
                 this.hero.skillTable[i][j] = stream.readByte();
              }
           }

           this.windAlly.level = stream.readShort();
           this.windAlly.exp = stream.readShort();
           this.windAlly.weaponIndex = stream.readShort();
           this.windAlly.baseHp = stream.readShort();
           this.windAlly.baseMp = stream.readShort();

           for(i = 0; i < 4; ++i) {
              for(j = 0; j < 6; ++j) {
                 this.windAlly.skillTable[i][j] = stream.readByte();
              }
           }

           this.mageAlly.level = stream.readShort();
           this.mageAlly.exp = stream.readShort();
           this.mageAlly.weaponIndex = stream.readShort();
           this.mageAlly.baseHp = stream.readShort();
           this.mageAlly.baseMp = stream.readShort();

           for(i = 0; i < 4; ++i) {
              for(j = 0; j < 6; ++j) {
                 this.mageAlly.skillTable[i][j] = stream.readByte();
              }
           }

           this.earthAlly.level = stream.readShort();
           this.earthAlly.exp = stream.readShort();
           this.earthAlly.weaponIndex = stream.readShort();
           this.earthAlly.baseHp = stream.readShort();
           this.earthAlly.baseMp = stream.readShort();

           for(i = 0; i < 4; ++i) {
              for(j = 0; j < 6; ++j) {
                 this.earthAlly.skillTable[i][j] = stream.readByte();
              }
           }

        } catch (Exception e) {
           e.printStackTrace();
        }
     }


     // Dithered full-screen overlay: the lower the alpha, the wider the dot spacing.
     private final void drawFadeOverlay(Graphics graphics) {
        // The top byte of fadeColor is the fade level, not a true alpha; the low 24 bits are the
        // RGB colour.
        int color = this.fadeColor;
        int alpha;
        if ((alpha = color >>> 24) > 0) {
           // The level byte is replaced with 255 before setColor, so only the RGB part and full
           // opacity reach the Graphics.
           color = color & 16777215 | 255 << 24;
           short width = this.screenWidth;
           short height = this.screenHeight;
           // Step is the dot spacing. Level 15 gives step 0 and level 13 gives step 1, and both
           // fill the whole screen. Level 11 gives a dot every 2 pixels, and level 1 gives every
           // 7.
           int step = (16 - alpha) / 2;
           graphics.setColor(color);
           graphics.setClip(0, 0, width, height);
           // Step 0 or 1 takes the fill branch, which also keeps the dot loops from running with a
           // step of 0, where they would never advance.
           if (step <= 1) {
              graphics.fillRect(0, 0, width, height);
           } else {
              for (int x = 0; x < width; x += step) {
                 for (int y = 0; y < height; y += step) {
                    graphics.drawLine(x, y, x, y);
                 }
              }
           }
        }
     }


     private final void initFade() {
        // Packs level 15 in the top byte with RGB 0, so the fade starts as a solid black fill.
        this.fadeColor = 251658240;
        this.fadeRgb = this.fadeColor & 16777215;
        this.fadeAlpha = this.fadeColor >> 24;
     }


     // Returns true once the fade has run out.
     private final boolean stepFade() {
        // Publishes the current level before lowering it. From 15, the calls publish 15, 13 and so
        // on down to 1, and the eighth call drops the level to -1 and returns true.
        this.fadeColor = this.fadeAlpha << 24 | this.fadeRgb;
        this.fadeAlpha -= 2;
        return this.fadeAlpha < 1;
    }
}
