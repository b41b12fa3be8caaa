/*
 * Runs a MIDP game from one Runnable loop that acts as a state machine. The high byte of state
 * picks the screen: logo, title, in-game, loading, sound, help, about or scene. The low byte picks
 * a sub-state within that screen. While busy is false, a pass does one-time setup for the current
 * state and then sets busy; otherwise it advances one frame, and every pass ends with a repaint
 * and a 50 ms sleep. In-game, trigger rows in colorMap start a bytecode interpreter over saveBytes
 * that spawns, moves and animates units; when the interpreter hands back, activeSkill steps
 * through moves, skill effects, defeats and item drops.
 */
package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Keeps almost all game state in fields shared by run() and the helpers it calls, such as
 * setFocus, initActor, stepActor and applyPendingMove, so changing what a field means here also
 * changes what those helpers see.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Owner object passed to every unit constructor; it also supplies loadData, loadMap and the
     * hasSave flag read during setup.
     */
    private spook host;
    public static byte difficulty;
    public static byte battleIndex;
    /**
     * While true, the in-game frame count and dropTimer stop advancing, but triggers, the
     * interpreter and the activeSkill steps keep running.
     */
    public boolean paused = false;
    /**
     * Counts unpaused in-game frames from 0 up to 20, then wraps to 0 and adds one to dropTimer.
     */
    private int frameCount;
    private Scene activeScene;
    public boolean gameOver;
    /**
     * Set during title setup: true only when the record store opens and holds at least two
     * records, false otherwise or on any failure.
     */
    private boolean blinkOn = false;
    private boolean inBattle = false;
    /**
     * Shared counter for timed waits: opcodes 20 and 21, steps 16 and 17 and ring sub-states 5 and
     * 6 count it up to a limit. Most transitions zero it first, so one wait's leftover count does
     * not shorten the next.
     */
    private short frameCounter = 0;
    private short animFrame = 0;
    /**
     * False means the current state still needs its one-time setup on the next pass; true means
     * setup is done and the per-frame update runs. Changing state without clearing busy skips the
     * new state's setup, which the loading screen relies on.
     */
    private boolean busy;
    /**
     * The high byte selects the screen (0, 256, 512, 768, 1024, 1280, 1536 or 1792) and the low
     * byte the sub-state. For example, 514 is in-game sub-state 2 and 517 is in-game sub-state 5.
     */
    private short state;
    /**
     * The activeSkill value that step 16 falls back to when there are no defeated candidates and
     * no experience; every transition into step 16 sets it to 4.
     */
    private short returnState;
    public short levelTimer;
    /**
     * Displayed health and ammo values. While paused2 is set, each moves one unit per frame toward
     * health and ammo.
     */
    private int[] cursor = new int[2];
    /**
     * While true in sub-state 3, a frame only animates cursor and skips the activeSkill steps; it
     * clears itself once both cursor values match their targets.
     */
    public boolean paused2 = false;
    public short screenWidth;
    public short screenHeight;
    private short cameraOffsetX;
    private short cameraOffsetY;
    public int scrollX;
    public int scrollY;
    /**
     * Targets that cursor[0] and cursor[1] move toward while paused2 is set.
     */
    public int health;
    public int ammo;
    /**
     * A 20 by 20 grid indexed [row][column] that holds occupant codes; the ring step reads
     * occupants through the moveMask window placed at gridOriginX, gridOriginY.
     */
    public byte[][] tileMap = new byte[20][20];
    /**
     * Square window produced by buildMoveRange; cells equal to 0 mark the tiles whose occupants
     * are collected. It is set to null after each use to free memory.
     */
    private byte[][] moveMask = null;
    private int gridOriginX;
    private int gridOriginY;
    /**
     * Per-tile attributes indexed [row][column]. The top four bits are a height that raises a
     * repositioned sprite by eight pixels per step.
     */
    public short[][] attrMap = new short[20][20];
    public Image backImage;
    public Image coinImage;
    /**
     * Set to 1 when opcode 100 moves the game into sub-state 2.
     */
    private int battleMode;
    public Image boxImage;
    public Image bombImage;
    public Image bannerImage;
    public Image borderImage;
    public Image enemy2StandImage;
    public Image arrowImage2;
    public Image cursorImage2;
    public Image boxImage2;
    /**
     * Eight rows of five bytes. New-game setup replaces every row with fresh arrays; chapter
     * advances and drop codes 8 and 9 later overwrite column 0 of single rows.
     */
    public byte[][] flagMap = new byte[8][5];
    /**
     * Seven item counters, zeroed on a new game; drop codes 1 to 7 increment itemCounts[code - 1],
     * and chapter 7 adds two to the last two.
     */
    private byte[] itemCounts = new byte[7];
    /**
     * Per-kind counters indexed by kind minus 5, covering kinds 5 to 10. Opcode 22 uses the first
     * four as the pool slot to spawn into, and step 17 decrements the entry for each defeated
     * kind.
     */
    private byte[] enemyCounts = new byte[6];
    /**
     * Reset to 0 in sub-state 3 setup. Step 4 compares it with pool lengths to decide when the
     * chapter goal is met and hasKey is granted.
     */
    public byte screenMode = 0;
    public byte chapter;
    public byte menuIndex;
    /**
     * Sub-state of a ring unit's turn during step 15: 0 picks targets, 2 waits for commandReady, 4
     * closes this unit and looks for the next, and 5 and 6 time the removal of the collected
     * candidates.
     */
    private byte battleSubState;
    private byte phase;
    /**
     * Guards the multi-frame opcodes 11 and 30. While true, their three operands are read once and
     * the flag is cleared; the opcode then repeats every frame, reading no more bytes, until
     * argsPending is true again.
     */
    private boolean argsPending = true;
    private byte attackStep;
    public short cameraX;
    /**
     * Set to 1 by step 4 when a chapter goal is met; a kind-2 trigger row consumes it and puts it
     * back to 0.
     */
    public byte hasKey = 0;
    /**
     * Drop result from step 17: 0 means nothing, 1 to 7 select an item counter, and 8 and 9 select
     * fixed flagMap writes. A kind-3 trigger row applies it.
     */
    private byte keyCode = 0;
    private boolean canMove = true;
    /**
     * Operands of the current multi-operand opcode (11, 30, 33, 34 and 35). They are kept in
     * fields so that opcodes spanning several frames still see them on later frames.
     */
    private int argA;
    private int argB;
    private int argC;
    private int hitCount = 0;
    private int killCount = 0;
    private int deathCount = 0;
    /**
     * Current step of the in-game flow in sub-state 3. Steps 3 to 17 are handled below; loading
     * and a met goal set it to 20, and opcode 29 copies levelTimer into it.
     */
    public short activeSkill;
    private int turnCount;
    /**
     * Selects the acting unit. Values 1 to 4 pick the hero, allyStats, bossUnit or chest; in step
     * 15 the last digit is the kind and the tens are the pool index, so 27 means effects[2] and 10
     * means effect.
     */
    private int activeUnitType;
    /**
     * After steps 8, 11 and 14, selects menuIndex 4 instead of 0.
     */
    private boolean bossDefeated;
    private boolean cancelMode;
    /**
     * Gate for waiting work: opcodes 31 and 37, steps 8, 11 and 14 and ring sub-state 2 only move
     * on once it is true. Opcode 31 sets it itself in chapters 4 to 6.
     */
    public boolean commandReady;
    public byte actionResult;
    /**
     * Units collected for the current action. It is set back to null after every action, so null
     * or empty means there are no pending targets.
     */
    public Vector candidates = null;
    /**
     * Steps 11 and 14 wait until it is 0 or less; each action resets it to 0.
     */
    public int pathIndex = 0;
    public Image[] images = null;
    /**
     * When positive after step 16, leads to step 18 instead of returnState.
     */
    public int expGained = 0;
    /**
     * 1 while the script interpreter runs. Opcodes 29 and 100 set it to 3, which hands control to
     * the trigger scan and the activeSkill steps.
     */
    public int inputMode;
    /**
     * Trigger table of up to five rows. Column 0 is copied to inputPhase and column 1 is the
     * trigger kind (1, 2 or 3). Scanning stops at the first row whose kind is 0, so live rows must
     * stay packed at the front; opcode 9 keeps them packed when it removes one.
     */
    private int[][] colorMap = new int[5][5];
    /**
     * Opcode currently executing. It is kept across frames so a waiting opcode runs again without
     * being read a second time.
     */
    private int bossBytecode;
    /**
     * Index of the kind-1 trigger row that started the running script; opcode 9 removes that row.
     */
    private int bossY;
    /**
     * Read position in saveBytes. Every opcode and operand read advances it by one, and a new game
     * resets it to 0.
     */
    private int bytecodePos = 0;
    /**
     * The interpreter only runs while this is 0; a trigger copies its column 0 here.
     */
    private int inputPhase = 0;
    /**
     * When true, the interpreter reads a new opcode. Waiting opcodes leave it false, so the same
     * opcode runs again next frame.
     */
    private boolean fetchNext;
    public Hero hero;
    private Enemy allyStats;
    private Boss bossUnit;
    private Npc chest;
    /**
     * Unit pools filled by opcode 23: enemies holds kind 5, armors kind 6, effects kind 7 and
     * charms kind 8, while boss is the single kind 9 and effect the single kind 10. Opcodes 22,
     * 30, 32 and 34 and steps 4, 15 and 17 index into them.
     */
    public Weapon[] enemies = null;
    private Armor[] armors = null;
    private Ring[] effects = null;
    private Charm[] charms = null;
    private Potion boss = null;
    private Pet effect = null;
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
    private byte[] saveBytes;

    /**
     * Loops until gameOver is true. Each pass either runs setup for the current state or advances
     * one frame, then repaints and sleeps 50 ms, so a frame takes at least 50 ms plus the work
     * done in it.
     */
    public final void run() {
        while (!gameOver) {
            // Setup pass: switching on the screen byte prepares the images and variables of the
            // state just entered.
            if (!busy) {
                GameCanvas self = this;
                switch (state & 0xff00) {
                    case 0:
                        // The logo screen needs only one image, and frameCounter is zeroed so its
                        // display can be timed from the start.
                        self.images = new Image[1];
                        self.images[0] = spook.loadImage("title/logo0.png");
                        self.frameCounter = 0;
                        break;
                    case 256:
                        // Title screen: the menu starts on its first entry, and the record store
                        // check below sets blinkOn.
                        self.menuIndex = 0;
                        self.images = new Image[3];
                        self.images[0] = spook.loadImage("title/title.png");
                        self.images[1] = spook.loadImage("title/word0.png");
                        self.images[2] = spook.loadImage("title/word1.png");
                        try {
                            RecordStore store;
                            // With createIfNecessary false, opening throws when the store does not
                            // exist, and the catch below turns that into blinkOn false. Two or
                            // more records set blinkOn true.
                            if ((store = RecordStore.openRecordStore("sot", false)).getNumRecords() >= 2) {
                                self.blinkOn = true;
                            } else {
                                self.blinkOn = false;
                            }
                            store.closeRecordStore();
                            System.gc();
                            break;
                        } catch (Exception ex) {
                            // Any failure while opening or counting records is handled the same as
                            // an empty store.
                            Exception err = ex;
                            ex.printStackTrace();
                            self.blinkOn = false;
                            break;
                        }
                    case 512:
                        // In-game setup depends on the sub-state; sub-states without a case need
                        // no setup.
                        switch (self.state & 0xff) {
                            case 0:
                                {
                                    // Sub-state 0 starts a new game: counters and the chapter go
                                    // back to zero, and the four main actors are rebuilt from
                                    // scratch.
                                    self.chapter = 0;
                                    self.frameCounter = 0;
                                    self.animFrame = 0;
                                    self.attackStep = 0;
                                    self.menuIndex = 0;
                                    self.cameraX = 0;
                                    GameCanvas other = self;
                                    // The old actors' stand, move and hurt images are released
                                    // before the collection and the 500 ms pause, so the new
                                    // actors are created after that memory can be reclaimed. This
                                    // step expects all four actors to exist already.
                                    self.hero.stand = null;
                                    other.hero.move = null;
                                    other.hero.hurt = null;
                                    other.hero = null;
                                    other.allyStats.stand = null;
                                    other.allyStats.move = null;
                                    other.allyStats.hurt = null;
                                    other.allyStats = null;
                                    other.bossUnit.stand = null;
                                    other.bossUnit.move = null;
                                    other.bossUnit.hurt = null;
                                    other.bossUnit = null;
                                    other.chest.stand = null;
                                    other.chest.move = null;
                                    other.chest.hurt = null;
                                    other.chest = null;
                                    System.gc();
                                    spook.sleep(500);
                                    other.hero = new Hero(other.host);
                                    other.allyStats = new Enemy(other.host);
                                    other.bossUnit = new Boss(other.host);
                                    other.chest = new Npc(other.host);
                                    // The script restarts from its first byte for the new game.
                                    self.bytecodePos = 0;
                                    GameCanvas cv = self;
                                    // Clears columns 0 to 2 of every trigger row. Column 1 being 0
                                    // ends the trigger scan, so the table starts empty.
                                    for (int idx = 0; idx < 5; idx++) {
                                        cv.colorMap[idx][0] = 0;
                                        cv.colorMap[idx][1] = 0;
                                        cv.colorMap[idx][2] = 0;
                                    }
                                    // Called with the chapter just reset to 0, before the images
                                    // are loaded.
                                    self.addEffect(0, 1, self.chapter, 0, 0);
                                    self.loadImages();
                                    // Every item counter starts at zero in a new game.
                                    for (int idx = 0; idx < self.itemCounts.length; idx++) {
                                        self.itemCounts[idx] = 0;
                                    }
                                    // Builds new row arrays on every new game. System.arraycopy
                                    // copies only the row references, so flagMap now shares these
                                    // fresh rows and changes made during the previous game do not
                                    // carry over.
                                    byte[][] table = new byte[8][];
                                    byte[] row1 = new byte[5];
                                    row1[0] = 16;
                                    row1[2] = 16;
                                    row1[3] = 4;
                                    table[0] = row1;
                                    byte[] row2 = new byte[5];
                                    row2[2] = 30;
                                    row2[3] = 3;
                                    table[1] = row2;
                                    byte[] row3 = new byte[5];
                                    row3[0] = 17;
                                    row3[2] = 10;
                                    row3[3] = 2;
                                    row3[4] = 1;
                                    table[2] = row3;
                                    byte[] row4 = new byte[5];
                                    row4[0] = 1;
                                    row4[2] = 19;
                                    row4[3] = 2;
                                    row4[4] = 3;
                                    table[3] = row4;
                                    byte[] row5 = new byte[5];
                                    row5[0] = 2;
                                    row5[2] = 10;
                                    row5[3] = 2;
                                    row5[4] = 1;
                                    table[4] = row5;
                                    byte[] row6 = new byte[5];
                                    row6[0] = 2;
                                    row6[2] = 17;
                                    row6[3] = 2;
                                    row6[4] = 2;
                                    table[5] = row6;
                                    byte[] row7 = new byte[5];
                                    row7[0] = 3;
                                    row7[2] = 15;
                                    row7[3] = 4;
                                    table[6] = row7;
                                    byte[] row8 = new byte[5];
                                    row8[0] = 3;
                                    row8[2] = 20;
                                    row8[3] = 4;
                                    table[7] = row8;
                                    byte[][] tableCopy = table;
                                    System.arraycopy(table, 0, self.flagMap, 0, 8);
                                    if (self.host.hasSave) {}
                                    break;
                                }
                            case 2:
                                // Sub-state 2 only needs its frame counter zeroed.
                                self.frameCounter = 0;
                                break;
                            case 3:
                                // Starting at -10 means any count up from here takes ten more
                                // passes to reach a given limit than a count starting from 0.
                                self.frameCounter = -10;
                                self.animFrame = 0;
                                self.menuIndex = 0;
                                self.phase = 0;
                                // Sub-state 3 setup: resets the fade, movement, turn count, step,
                                // acting unit and screenMode before the turn flow begins at step
                                // 0.
                                self.initFade();
                                self.canMove = false;
                                self.turnCount = 0;
                                self.activeSkill = 0;
                                self.activeUnitType = 0;
                                self.screenMode = 0;
                                // Passes the hero's tile to setFocus. This call runs while busy is
                                // still false, and opcode 14 clears busy around its own call to
                                // match.
                                self.setFocus(self.hero.tileX, self.hero.tileY);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 768:
                        // Loading screen: loads data set 1, then primes the interpreter so the
                        // script runs from the first in-game frame.
                        self.host.loadData(1);
                        self.inputPhase = 0;
                        self.inputMode = 1;
                        // busy is set here, and state is set to 513 below without clearing it, so
                        // the next pass goes straight to the in-game update.
                        self.busy = true;
                        self.inBattle = false;
                        self.fetchNext = true;
                        self.argsPending = true;
                        self.commandReady = true;
                        self.frameCounter = 0;
                        self.animFrame = 0;
                        self.menuIndex = 0;
                        self.phase = 0;
                        self.loadImages();
                        // Sub-state 1 is the only state in which kind-1 trigger rows fire.
                        self.state = 513;
                        // Step 20 is not handled by the activeSkill switch, so nothing there runs
                        // until a later change.
                        self.activeSkill = 20;
                        if (self.host.hasSave) {}
                        break;
                    case 1024:
                        self.images = new Image[3];
                        self.images[1] = spook.loadImage("title/sound0.png");
                        self.images[2] = spook.loadImage("title/sound1.png");
                        self.images[0] = spook.loadImage("title/title.png");
                        // Sound screen: the menu starts at entry 0 when the host has a save,
                        // otherwise at entry 1.
                        if (self.host.hasSave) {
                            self.menuIndex = 0;
                            break;
                        }
                        self.menuIndex = 1;
                        break;
                    case 1280:
                        self.images = new Image[3];
                        // Help screen: a background and two help pages.
                        self.images[0] = spook.loadImage("special/menu_bg.png");
                        self.images[1] = spook.loadImage("title/help0.png");
                        self.images[2] = spook.loadImage("title/help1.png");
                        self.menuIndex = 0;
                        break;
                    case 1536:
                        self.images = new Image[2];
                        // About screen: a background and one page.
                        self.images[0] = spook.loadImage("special/menu_bg.png");
                        self.images[1] = spook.loadImage("title/about.png");
                        self.menuIndex = 0;
                        break;
                    // Scene state 1792 and any other screen need no setup.
                    default:
                        break;
                }
                // Marks setup as done so the following passes run the per-frame update, then
                // requests a repaint so the new screen is drawn at once.
                self.busy = true;
                ((Canvas) this).repaint();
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
                    GameCanvas self = this;
                    GameCanvas other = this;
                    // Trigger scan, done only while the interpreter is idle. The first row whose
                    // condition holds starts a script and ends the scan.
                    if (inputMode != 1) {
                        for (int idx = 0; idx < 5 && other.colorMap[idx][1] != 0; idx++) {
                            // A kind-1 row fires only in sub-state 1 and records its slot in
                            // bossY, so opcode 9 can later remove this row.
                            if (other.colorMap[idx][1] == 1) {
                                if (other.state == 513) {
                                    other.bossY = idx;
                                    other.inputPhase = other.colorMap[idx][0];
                                    other.busy = true;
                                    other.inputMode = 1;
                                    other.inBattle = false;
                                    other.fetchNext = true;
                                    other.argsPending = true;
                                    other.commandReady = true;
                                    other.frameCounter = 0;
                                    break;
                                }
                            } else if (other.colorMap[idx][1] == 2) {
                                // A kind-2 row needs a pending hasKey and consumes it, so each met
                                // goal starts its script once.
                                if (other.hasKey > 0) {
                                    other.inputPhase = other.colorMap[idx][0];
                                    other.inputMode = 1;
                                    other.inBattle = false;
                                    other.fetchNext = true;
                                    other.argsPending = true;
                                    other.commandReady = true;
                                    other.busy = true;
                                    other.frameCounter = 0;
                                    other.animFrame = 0;
                                    other.hasKey = 0;
                                    break;
                                }
                            } else if (other.colorMap[idx][1] == 3 && other.keyCode > 0) {
                                // A kind-3 row applies the pending drop. For example, keyCode 3
                                // adds one to itemCounts[2], while codes 8 and 9 write fixed
                                // values into column 0 of flagMap rows 3 and 7.
                                other.inputPhase = other.colorMap[idx][0];
                                other.inputMode = 1;
                                other.fetchNext = true;
                                if (other.keyCode <= 7) {
                                    other.itemCounts[other.keyCode - 1]++;
                                    break;
                                }
                                if (other.keyCode == 8) {
                                    other.flagMap[3][0] = 17;
                                    break;
                                }
                                if (other.keyCode == 9) {
                                    other.flagMap[7][0] = 19;
                                }
                                break;
                            }
                        }
                    }
                    // The interpreter runs only while inputMode is 1 and inputPhase is 0.
                    if (self.inputMode == 1) {
                        GameCanvas cv = self;
                        if (self.inputPhase == 0) {
                            // script interpreter: reads opcodes from saveBytes until one has to wait
                            int idx = 1;
                            // idx is reused as a loop flag. An opcode that finishes at once sets
                            // it to 1 so the next opcode runs in the same frame; a waiting opcode
                            // continues without setting it, which ends the loop for this frame
                            // with fetchNext still false.
                            while (idx != 0) {
                                idx = 0;
                                if (cv.fetchNext) {
                                    cv.fetchNext = false;
                                    // Reads the opcode only when the previous one has finished,
                                    // then advances bytecodePos past it.
                                    cv.bossBytecode = cv.saveBytes[cv.bytecodePos++];
                                }
                                switch (cv.bossBytecode) {
                                    // Opcode 9 removes the trigger row at bossY by shifting the
                                    // rows below it up by one; the last slot is simply cleared.
                                    // With slot 1, rows 2 to 4 move to rows 1 to 3, and row 4's
                                    // columns 0 to 2 become 0.
                                    case 9:
                                        {
                                            int slot = cv.bossY;
                                            GameCanvas cv2 = cv;
                                            int idx2 = 0;
                                            while (idx2 < 5) {
                                                if (idx2 != slot) {
                                                    idx2++;
                                                    continue;
                                                }
                                                if (idx2 != 4) {
                                                    for (int idx3 = idx2; idx3 < 4; idx3++) {
                                                        cv2.colorMap[idx3][0] = cv2.colorMap[idx3 + 1][0];
                                                        cv2.colorMap[idx3][1] = cv2.colorMap[idx3 + 1][1];
                                                        cv2.colorMap[idx3][2] = cv2.colorMap[idx3 + 1][2];
                                                        cv2.colorMap[idx3][3] = cv2.colorMap[idx3 + 1][3];
                                                        cv2.colorMap[idx3][4] = cv2.colorMap[idx3 + 1][4];
                                                        cv2.colorMap[idx3 + 1][0] = 0;
                                                        cv2.colorMap[idx3 + 1][1] = 0;
                                                        cv2.colorMap[idx3 + 1][2] = 0;
                                                    }
                                                    break;
                                                }
                                                cv2.colorMap[idx2][0] = 0;
                                                cv2.colorMap[idx2][1] = 0;
                                                cv2.colorMap[idx2][2] = 0;
                                                break;
                                            }
                                            cv.fetchNext = true;
                                            idx = 1;
                                            continue;
                                        }
                                    case 10:
                                        {
                                            // Opcode 10 takes four operands: a unit type from 1 to
                                            // 4 picks the main actor, and the other three bytes
                                            // are passed to initActor. Any other type still
                                            // consumes all four bytes.
                                            byte unitType = cv.saveBytes[cv.bytecodePos++];
                                            byte arg1 = cv.saveBytes[cv.bytecodePos++];
                                            byte arg2 = cv.saveBytes[cv.bytecodePos++];
                                            byte arg3 = cv.saveBytes[cv.bytecodePos++];
                                            if (unitType == 1) {
                                                cv.initActor(cv.hero, unitType, arg1, arg2, arg3);
                                            } else if (unitType == 2) {
                                                cv.initActor(cv.allyStats, unitType, arg1, arg2, arg3);
                                            } else if (unitType == 3) {
                                                cv.initActor(cv.bossUnit, unitType, arg1, arg2, arg3);
                                            } else if (unitType == 4) {
                                                cv.initActor(cv.chest, unitType, arg1, arg2, arg3);
                                            }
                                            cv.fetchNext = true;
                                            idx = 1;
                                            continue;
                                        }
                                    case 11:
                                        // Opcode 11 moves a main actor over several frames; its
                                        // operands are read only on the first frame.
                                        if (cv.argsPending) {
                                            cv.argsPending = false;
                                            cv.argA = cv.saveBytes[cv.bytecodePos++];
                                            cv.argB = cv.saveBytes[cv.bytecodePos++];
                                            cv.argC = cv.saveBytes[cv.bytecodePos++];
                                        }
                                        // The chosen actor's state is set to 257 on every frame
                                        // before stepActor advances it.
                                        if (cv.argA == 1) {
                                            cv.hero.state = 257;
                                            cv.stepActor(cv.hero, cv.argA, cv.argB, cv.argC);
                                        } else if (cv.argA == 2) {
                                            cv.allyStats.state = 257;
                                            cv.stepActor(cv.allyStats, cv.argA, cv.argB, cv.argC);
                                        } else if (cv.argA == 3) {
                                            cv.bossUnit.state = 257;
                                            cv.stepActor(cv.bossUnit, cv.argA, cv.argB, cv.argC);
                                        } else if (cv.argA == 4) {
                                            cv.chest.state = 257;
                                            cv.stepActor(cv.chest, cv.argA, cv.argB, cv.argC);
                                        }
                                        // The opcode ends once argsPending has become true again;
                                        // until then it runs once per frame.
                                        if (cv.argsPending) {
                                            cv.fetchNext = true;
                                        }
                                        continue;
                                    case 12:
                                        // Opcode 12 reads two operand bytes as unsigned values. A
                                        // byte of -1 becomes int -1, shifting left 24 gives
                                        // 0xFF000000, and the unsigned right shift by 24 gives
                                        // 255, so both counts range from 0 to 255.
                                        cv.hitCount = 0;
                                        cv.killCount = cv.saveBytes[cv.bytecodePos++] << 24 >>> 24;
                                        cv.deathCount = cv.saveBytes[cv.bytecodePos++] << 24 >>> 24;
                                        cv.fetchNext = true;
                                        idx = 1;
                                        continue;
                                    case 14:
                                        {
                                            // Opcode 14 takes a column, then a row.
                                            byte col = cv.saveBytes[cv.bytecodePos++];
                                            byte row = cv.saveBytes[cv.bytecodePos++];
                                            // busy is cleared for the call and set again
                                            // afterwards, so setFocus sees the same busy value as
                                            // in sub-state 3 setup, where it is also called.
                                            cv.busy = false;
                                            cv.setFocus(col, row);
                                            cv.busy = true;
                                            cv.fetchNext = true;
                                            idx = 1;
                                            continue;
                                        }
                                    case 15:
                                        // Opcode 15 clears the tiles and continues at once.
                                        cv.clearTiles();
                                        cv.fetchNext = true;
                                        idx = 1;
                                        continue;
                                    case 16:
                                        {
                                            GameCanvas cv2 = cv;
                                            // Opcode 16 resets the fade colour, rgb and alpha to
                                            // zero so opcode 17 starts from a fully clear value.
                                            cv.fadeColor = 0;
                                            cv2.fadeRgb = 0;
                                            cv2.fadeAlpha = 0;
                                            idx = 1;
                                            cv.fetchNext = true;
                                            continue;
                                        }
                                    case 17:
                                        {
                                            GameCanvas cv2 = cv;
                                            // Opcode 17 uses fadeAlpha before adding 2 to it, so
                                            // the colours use alpha 0, 2 and so on up to 14. After
                                            // the eighth frame fadeAlpha is 16, which passes the
                                            // test, and the next opcode is fetched.
                                            cv.fadeColor = cv2.fadeAlpha << 24 | cv2.fadeRgb;
                                            cv2.fadeAlpha += 2;
                                            if ((cv2.fadeAlpha > 15 ? 1 : 0) != 0) {
                                                cv.fetchNext = true;
                                            }
                                            continue;
                                        }
                                    case 18:
                                        // Opcode 18 reinitialises the fade and continues in the
                                        // same frame.
                                        cv.initFade();
                                        idx = 1;
                                        cv.fetchNext = true;
                                        continue;
                                    case 19:
                                        // Opcode 19 calls stepFade once per frame until it returns
                                        // true.
                                        if (cv.stepFade()) {
                                            cv.fetchNext = true;
                                        }
                                        continue;
                                    case 20:
                                        // Opcode 20 waits 20 frames, and opcode 21 below waits 25.
                                        // Both reset frameCounter when done so the next timed wait
                                        // starts from zero.
                                        cv.frameCounter++;
                                        if (cv.frameCounter >= 20) {
                                            cv.frameCounter = 0;
                                            cv.fetchNext = true;
                                        }
                                        continue;
                                    case 21:
                                        cv.frameCounter++;
                                        if (cv.frameCounter >= 25) {
                                            cv.frameCounter = 0;
                                            cv.fetchNext = true;
                                        }
                                        continue;
                                    case 22:
                                        {
                                            // Opcode 22 spawns a unit of kind 5 to 10 with three
                                            // placement operands. Kinds 5 to 8 use
                                            // enemyCounts[kind - 5] as the pool slot, while kinds
                                            // 9 and 10 use their single unit. frameCounter and
                                            // animFrame restart for the spawn.
                                            byte unitType = cv.saveBytes[cv.bytecodePos++];
                                            byte arg1 = cv.saveBytes[cv.bytecodePos++];
                                            byte arg2 = cv.saveBytes[cv.bytecodePos++];
                                            byte arg3 = cv.saveBytes[cv.bytecodePos++];
                                            if (unitType == 5) {
                                                cv.spawnEnemy(cv.enemies[cv.enemyCounts[0]], arg1, arg2, arg3);
                                            } else if (unitType == 6) {
                                                cv.spawnEnemy(cv.armors[cv.enemyCounts[1]], arg1, arg2, arg3);
                                            } else if (unitType == 7) {
                                                cv.spawnEnemy(cv.effects[cv.enemyCounts[2]], arg1, arg2, arg3);
                                            } else if (unitType == 8) {
                                                cv.spawnEnemy(cv.charms[cv.enemyCounts[3]], arg1, arg2, arg3);
                                            } else if (unitType == 9) {
                                                cv.spawnEnemy(cv.boss, arg1, arg2, arg3);
                                            } else if (unitType == 10) {
                                                cv.spawnEnemy(cv.effect, arg1, arg2, arg3);
                                            }
                                            idx = 1;
                                            cv.fetchNext = true;
                                            cv.frameCounter = 0;
                                            cv.animFrame = 0;
                                            continue;
                                        }
                                    case 23:
                                        {
                                            // Opcode 23 always reads six operand bytes: counts for
                                            // the four pools, then flags for boss and effect. A
                                            // count or flag of zero or less leaves the existing
                                            // array or unit in place.
                                            byte enemyCount;
                                            if ((enemyCount = cv.saveBytes[cv.bytecodePos++]) > 0) {
                                                cv.enemies = new Weapon[enemyCount];
                                                for (int idx2 = 0; idx2 < enemyCount; idx2++) {
                                                    cv.enemies[idx2] = new Weapon(cv.host);
                                                }
                                            }
                                            byte armorCount;
                                            if ((armorCount = cv.saveBytes[cv.bytecodePos++]) > 0) {
                                                cv.armors = new Armor[armorCount];
                                                for (int idx2 = 0; idx2 < armorCount; idx2++) {
                                                    cv.armors[idx2] = new Armor(cv.host);
                                                }
                                            }
                                            byte ringCount;
                                            if ((ringCount = cv.saveBytes[cv.bytecodePos++]) > 0) {
                                                cv.effects = new Ring[ringCount];
                                                for (int idx2 = 0; idx2 < ringCount; idx2++) {
                                                    cv.effects[idx2] = new Ring(cv.host);
                                                }
                                            }
                                            byte charmCount;
                                            if ((charmCount = cv.saveBytes[cv.bytecodePos++]) > 0) {
                                                cv.charms = new Charm[charmCount];
                                                for (int idx2 = 0; idx2 < charmCount; idx2++) {
                                                    cv.charms[idx2] = new Charm(cv.host);
                                                }
                                            }
                                            byte bossFlag;
                                            if ((bossFlag = cv.saveBytes[cv.bytecodePos++]) > 0) {
                                                cv.boss = new Potion(cv.host);
                                            }
                                            byte effectFlag;
                                            if ((effectFlag = cv.saveBytes[cv.bytecodePos++]) > 0) {
                                                cv.effect = new Pet(cv.host);
                                            }
                                            idx = 1;
                                            cv.fetchNext = true;
                                            continue;
                                        }
                                    case 24:
                                        // Opcode 24 passes five operands in order, since Java
                                        // evaluates the arguments left to right and each one
                                        // advances bytecodePos.
                                        cv.addEffect(cv.saveBytes[cv.bytecodePos++], cv.saveBytes[cv.bytecodePos++], cv.saveBytes[cv.bytecodePos++], cv.saveBytes[cv.bytecodePos++],
                                                cv.saveBytes[cv.bytecodePos++]);
                                        idx = 1;
                                        cv.fetchNext = true;
                                        continue;
                                    case 25:
                                        // Opcode 25 calls reset2 and continues at once.
                                        cv.reset2();
                                        idx = 1;
                                        cv.fetchNext = true;
                                        continue;
                                    case 26:
                                        // Opcode 26 advances the chapter and clears the turn and
                                        // animation counters. In some chapters it then writes
                                        // column 0 of a flagMap row, sets skillTable[3][0] on one
                                        // actor, or in chapter 7 adds two to each of the last two
                                        // item counters.
                                        cv.chapter++;
                                        cv.turnCount = 0;
                                        cv.frameCounter = 0;
                                        cv.animFrame = 0;
                                        if (cv.chapter == 2) {
                                            cv.flagMap[4][0] = 18;
                                        } else if (cv.chapter == 3) {
                                            cv.bossUnit.skillTable[3][0] = 1;
                                        } else if (cv.chapter == 5) {
                                            cv.flagMap[6][0] = 19;
                                            cv.allyStats.skillTable[3][0] = 1;
                                        } else if (cv.chapter == 6) {
                                            cv.flagMap[5][0] = 18;
                                            cv.chest.skillTable[3][0] = 1;
                                        } else if (cv.chapter == 7) {
                                            cv.flagMap[1][0] = 16;
                                            cv.itemCounts[5] += 2;
                                            cv.itemCounts[6] += 2;
                                            cv.hero.skillTable[3][0] = 1;
                                        }
                                        idx = 1;
                                        cv.fetchNext = true;
                                        continue;
                                    case 27:
                                        // Opcode 27 loads the map for the current chapter, so a
                                        // preceding opcode 26 decides which one.
                                        cv.host.loadMap(cv.chapter);
                                        idx = 1;
                                        cv.fetchNext = true;
                                        continue;
                                    case 28:
                                        {
                                            byte unitType;
                                            // Opcode 28 reinitialises a main actor at its current
                                            // tile and direction, taking one operand for the unit
                                            // type.
                                            if ((unitType = cv.saveBytes[cv.bytecodePos++]) == 1) {
                                                cv.initActor(cv.hero, 1, cv.hero.tileX, cv.hero.tileY, cv.hero.dir);
                                            } else if (unitType == 2) {
                                                cv.initActor(cv.allyStats, 2, cv.allyStats.tileX, cv.allyStats.tileY, cv.allyStats.dir);
                                            } else if (unitType == 3) {
                                                cv.initActor(cv.bossUnit, 3, cv.bossUnit.tileX, cv.bossUnit.tileY, cv.bossUnit.dir);
                                            } else if (unitType == 4) {
                                                cv.initActor(cv.chest, 4, cv.chest.tileX, cv.chest.tileY, cv.chest.dir);
                                            }
                                            idx = 1;
                                            cv.fetchNext = true;
                                            continue;
                                        }
                                    case 29:
                                        // Opcode 29 copies levelTimer into activeSkill and breaks
                                        // out of the switch, which sets inputMode to 3 and ends
                                        // the script run.
                                        cv.activeSkill = cv.levelTimer;
                                        break;
                                    case 30:
                                        // Opcode 30 works like opcode 11 but moves enemies[0] for
                                        // type 5 or effect for type 10. It records the type in
                                        // activeUnitType and repeats until argsPending is true
                                        // again.
                                        if (cv.argsPending) {
                                            cv.argsPending = false;
                                            cv.argA = cv.saveBytes[cv.bytecodePos++];
                                            cv.argB = cv.saveBytes[cv.bytecodePos++];
                                            cv.argC = cv.saveBytes[cv.bytecodePos++];
                                        }
                                        if (cv.argA == 5) {
                                            cv.enemies[0].state = 1;
                                            cv.activeUnitType = 5;
                                            cv.moveActor(cv.enemies[0], cv.argB, cv.argC);
                                        } else if (cv.argA == 10) {
                                            cv.effect.state = 1;
                                            cv.activeUnitType = 10;
                                            cv.moveActor(cv.effect, cv.argB, cv.argC);
                                        }
                                        if (cv.argsPending) {
                                            cv.fetchNext = true;
                                        }
                                        continue;
                                    case 31:
                                        // Opcode 31 waits on a chapter's acting unit reaching
                                        // frame 8. In chapters 2 and 3 the bossUnit's frame
                                        // switches enemies[0], and in chapter 3 also enemies[1],
                                        // into state 4. Chapters 4 to 6 set commandReady
                                        // themselves. In chapter 8 the chest's frame puts effect
                                        // into state 4. The check against state 4 makes each
                                        // switch happen once, so frame is not reset to 0 on every
                                        // pass.
                                        if (cv.chapter != 2 && cv.chapter != 3) {
                                            if (cv.chapter == 4) {
                                                if (cv.allyStats.frame >= 8) {
                                                    cv.commandReady = true;
                                                }
                                            } else if (cv.chapter == 5) {
                                                if (cv.chest.frame >= 8) {
                                                    cv.commandReady = true;
                                                }
                                            } else if (cv.chapter == 6) {
                                                if (cv.hero.frame >= 8) {
                                                    cv.commandReady = true;
                                                }
                                            } else if (cv.chapter == 8 && cv.chest.frame >= 8 && cv.effect.state != 4) {
                                                cv.effect.state = 4;
                                                cv.effect.frame = 0;
                                            }
                                        } else if (cv.bossUnit.frame >= 8) {
                                            if (cv.enemies[0].state != 4) {
                                                cv.enemies[0].state = 4;
                                                cv.enemies[0].frame = 0;
                                            }
                                            if (cv.chapter == 3 && cv.enemies[1].state != 4) {
                                                cv.enemies[1].state = 4;
                                                cv.enemies[1].frame = 0;
                                            }
                                        }
                                        // Once commandReady holds, the targets enter state 6 (in
                                        // chapter 8 the chest also enters 263), the first two
                                        // images are released and the next opcode is fetched.
                                        if (cv.commandReady) {
                                            cv.frameCounter = 0;
                                            if (cv.chapter != 2 && cv.chapter != 3) {
                                                if (cv.chapter == 8) {
                                                    cv.effect.state = 6;
                                                    cv.effect.frame = 0;
                                                    cv.chest.state = 263;
                                                    cv.chest.frame = 0;
                                                }
                                            } else {
                                                cv.enemies[0].state = 6;
                                                cv.enemies[0].frame = 0;
                                                if (cv.chapter == 3) {
                                                    cv.enemies[1].state = 6;
                                                    cv.enemies[1].frame = 0;
                                                }
                                            }
                                            if (cv.images != null) {
                                                cv.images[0] = null;
                                                cv.images[1] = null;
                                                cv.images = null;
                                            }
                                            cv.fetchNext = true;
                                        }
                                        continue;
                                    case 32:
                                        // Opcode 32 waits for the chapter's target to leave state
                                        // 6, then sets state 7 where shown and releases images.
                                        // Chapter 3 needs both enemies, and chapter 8 needs both
                                        // effect and the chest, to have left their states.
                                        if (cv.chapter == 2) {
                                            if (cv.enemies[0].state != 6) {
                                                cv.enemies[0].state = 7;
                                                cv.images[0] = null;
                                                cv.images = null;
                                                cv.fetchNext = true;
                                            }
                                            continue;
                                        }
                                        if (cv.chapter == 3) {
                                            if (cv.enemies[0].state != 6 && cv.enemies[1].state != 6) {
                                                cv.enemies[0].state = 7;
                                                cv.enemies[1].state = 7;
                                                cv.images[0] = null;
                                                cv.images = null;
                                                cv.fetchNext = true;
                                            }
                                            continue;
                                        }
                                        if (cv.chapter == 6) {
                                            if (cv.boss.state != 6) {
                                                cv.boss.state = 7;
                                                cv.images[0] = null;
                                                cv.images = null;
                                                cv.fetchNext = true;
                                            }
                                            continue;
                                        }
                                        if (cv.chapter == 8 && cv.effect.state != 6 && cv.chest.state != 263) {
                                            cv.images[0] = null;
                                            cv.images = null;
                                            cv.fetchNext = true;
                                        }
                                        continue;
                                    case 33:
                                        // Opcode 33 consumes one operand into argA, then starts a
                                        // chapter-specific animation on bossUnit, allyStats, the
                                        // chest or the hero.
                                        cv.argA = cv.saveBytes[cv.bytecodePos++];
                                        if (cv.chapter == 2) {
                                            cv.bossUnit.startAnimation(1);
                                        } else if (cv.chapter == 3) {
                                            cv.bossUnit.startAnimation(3);
                                        } else if (cv.chapter == 4) {
                                            cv.allyStats.startAnimation(0);
                                        } else if (cv.chapter == 5) {
                                            cv.chest.startAnimation(0);
                                        } else if (cv.chapter == 6) {
                                            cv.hero.startAnimation(0);
                                        } else if (cv.chapter == 8) {
                                            cv.chest.startAnimation(3);
                                        }
                                        cv.fetchNext = true;
                                        idx = 1;
                                        continue;
                                    case 34:
                                        // Opcode 34 moves a pooled unit to the tile (argB, argC).
                                        // When argA ends in 5, the tens digit selects the slot, so
                                        // 25 means enemies[2]; argA 9 means boss. The old tile is
                                        // cleared, and the new tile receives argA as its occupant
                                        // code.
                                        cv.argA = cv.saveBytes[cv.bytecodePos++];
                                        cv.argB = cv.saveBytes[cv.bytecodePos++];
                                        cv.argC = cv.saveBytes[cv.bytecodePos++];
                                        if (cv.argA % 10 == 5) {
                                            cv.clearTile(cv.enemies[cv.argA / 10].x, cv.enemies[cv.argA / 10].y);
                                            cv.enemies[cv.argA / 10].setup(cv.argB, cv.argC, 0);
                                            cv.setTile(cv.argB, cv.argC, cv.argA);
                                            int[] coords = cv.toScreenPos(cv.argB, cv.argC);
                                            // The screen position is the tile's toScreenPos result
                                            // offset by screen size minus camera offset. The y
                                            // value is raised by the tile height: an attribute
                                            // with top nibble 2 gives 2 << 3, which is 16 pixels.
                                            cv.enemies[cv.argA / 10].screenX = coords[0] + (cv.screenWidth - cv.cameraOffsetX);
                                            cv.enemies[cv.argA / 10].screenY = coords[1] + (cv.screenHeight - cv.cameraOffsetY)
                                                    - ((cv.attrMap[cv.argC][cv.argB] & 0xf000) >>> 12 << 3);
                                            cv.enemies[cv.argA / 10].state = 0;
                                        } else if (cv.argA == 9) {
                                            cv.clearTile(cv.boss.x, cv.boss.y);
                                            cv.boss.setup(cv.argB, cv.argC, 0);
                                            cv.setTile(cv.argB, cv.argC, cv.argA);
                                            int[] coords = cv.toScreenPos(cv.argB, cv.argC);
                                            cv.boss.screenX = coords[0] + (cv.screenWidth - cv.cameraOffsetX);
                                            cv.boss.screenY = coords[1] + (cv.screenHeight - cv.cameraOffsetY)
                                                    - ((cv.attrMap[cv.argC][cv.argB] & 0xf000) >>> 12 << 3);
                                            cv.boss.state = 0;
                                        }
                                        idx = 1;
                                        cv.fetchNext = true;
                                        continue;
                                    case 35:
                                        // Opcode 35 removes the chest only when its operand is 4;
                                        // any other value is just consumed.
                                        cv.argA = cv.saveBytes[cv.bytecodePos++];
                                        if (cv.argA == 4) {
                                            cv.removeActor(cv.chest);
                                        }
                                        cv.fetchNext = true;
                                        idx = 1;
                                        continue;
                                    case 36:
                                        // Opcode 36 puts boss into state 6 from its first frame.
                                        cv.boss.state = 6;
                                        cv.boss.frame = 0;
                                        cv.fetchNext = true;
                                        idx = 1;
                                        continue;
                                    case 37:
                                        // Opcode 37 steps effect's animation while images is null.
                                        // Once effect reaches frame 7, it starts the chest's state
                                        // 261 a single time. It finishes when commandReady holds
                                        // and then releases the first two images.
                                        if (cv.images == null) {
                                            cv.effect.stepAnim();
                                        }
                                        if (cv.effect.frame >= 7 && !cv.commandReady && cv.chest.state != 261) {
                                            cv.chest.state = 261;
                                            cv.chest.frame = 0;
                                        }
                                        if (cv.commandReady) {
                                            cv.images[0] = null;
                                            cv.images[1] = null;
                                            cv.images = null;
                                            System.gc();
                                            cv.fetchNext = true;
                                        }
                                        continue;
                                    case 100:
                                        // Opcode 100 keeps only bit 0x200 of state and adds the
                                        // operand, so in-game state 513 with operand 4 becomes 512
                                        // + 4 = 516. It then breaks, which ends the script run.
                                        cv.state = (short) ((cv.state & 0x200) + cv.saveBytes[cv.bytecodePos++]);
                                        // Entering 514 prepares the battle menu and fade, and
                                        // entering 516 restarts the attack counters.
                                        if (cv.state == 514) {
                                            cv.battleMode = 1;
                                            cv.menuIndex = 0;
                                            cv.canMove = false;
                                            cv.initFade();
                                            cv.inBattle = false;
                                            break;
                                        }
                                        if (cv.state == 516) {
                                            cv.frameCounter = 0;
                                            cv.animFrame = 0;
                                            cv.attackStep = 0;
                                        }
                                        break;
                                    default:
                                        continue;
                                }
                                // Reached only through a break from the switch (opcodes 29 and
                                // 100). The loop then ends because idx is still 0.
                                cv.inputMode = 3;
                            }
                        }
                    } else {
                        // After the script has handed back, only sub-state 3 has per-frame logic.
                        switch (self.state & 0xff) {
                            case 3:
                                if (self.paused2) {
                                    // Each frame moves each displayed value one step toward its
                                    // target. With health 50 and cursor[0] at 47, three frames
                                    // close the gap.
                                    if (self.health > self.cursor[0]) {
                                        self.cursor[0]++;
                                    } else if (self.health < self.cursor[0]) {
                                        self.cursor[0]--;
                                    }
                                    if (self.ammo > self.cursor[1]) {
                                        self.cursor[1]++;
                                    } else if (self.ammo < self.cursor[1]) {
                                        self.cursor[1]--;
                                    }
                                    if (self.health == self.cursor[0] && self.ammo == self.cursor[1]) {
                                        self.paused2 = false;
                                    }
                                    break;
                                }
                                // Steps of the turn flow; a step advances by changing activeSkill,
                                // usually after commandReady or a frame count.
                                switch (self.activeSkill) {
                                    case 3:
                                        // Steps 3, 5, 7, 10 and 13 all hand the frame to
                                        // applyPendingMove.
                                        self.applyPendingMove();
                                        break;
                                    case 4:
                                        // Step 4 checks the chapter goal. Some chapters compare
                                        // screenMode with the combined pool lengths: chapter 3
                                        // with three enemies and two armors needs screenMode of at
                                        // least 5. Others wait for one unit to reach state 7. A
                                        // met goal sets hasKey, which lets a kind-2 trigger row
                                        // fire.
                                        if (self.chapter == 0) {
                                            if (self.screenMode >= self.enemies.length) {
                                                self.hasKey = 1;
                                                self.activeSkill = 20;
                                            }
                                            break;
                                        }
                                        if (self.chapter == 1) {
                                            if (self.screenMode >= self.enemies.length) {
                                                self.hasKey = 1;
                                                self.activeSkill = 20;
                                            }
                                            break;
                                        }
                                        if (self.chapter == 2) {
                                            if (self.armors[0].state == 7) {
                                                self.hasKey = 1;
                                                self.activeSkill = 20;
                                            }
                                            break;
                                        }
                                        if (self.chapter == 3) {
                                            if (self.screenMode >= self.enemies.length + self.armors.length) {
                                                self.hasKey = 1;
                                                self.activeSkill = 20;
                                            }
                                            break;
                                        }
                                        if (self.chapter == 4) {
                                            if (self.charms[0].state == 7) {
                                                self.hasKey = 1;
                                                self.activeSkill = 20;
                                            }
                                            break;
                                        }
                                        if (self.chapter == 5) {
                                            if (self.screenMode >= self.enemies.length + self.armors.length + self.effects.length + self.charms.length) {
                                                self.hasKey = 1;
                                                self.activeSkill = 20;
                                            }
                                            break;
                                        }
                                        if (self.chapter == 6) {
                                            if (self.boss.state == 7) {
                                                self.hasKey = 1;
                                                self.activeSkill = 20;
                                            }
                                            break;
                                        }
                                        if (self.chapter == 7) {
                                            if (self.screenMode >= self.enemies.length + self.armors.length + self.effects.length + self.charms.length) {
                                                self.hasKey = 1;
                                                self.activeSkill = 20;
                                            }
                                            break;
                                        }
                                        if (self.chapter == 8 && self.effect.state == 7) {
                                            self.hasKey = 1;
                                            self.activeSkill = 20;
                                        }
                                        break;
                                    case 5:
                                        self.applyPendingMove();
                                        break;
                                    case 6:
                                        // Step 6 advances the active main actor along its path,
                                        // with inBattle cleared on every frame.
                                        self.inBattle = false;
                                        switch (self.activeUnitType) {
                                            case 1:
                                                self.stepAlongPath(self.hero, 1);
                                                break;
                                            case 2:
                                                self.stepAlongPath(self.allyStats, 2);
                                                break;
                                            case 3:
                                                self.stepAlongPath(self.bossUnit, 3);
                                                break;
                                            case 4:
                                                self.stepAlongPath(self.chest, 4);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 7:
                                        self.applyPendingMove();
                                        break;
                                    case 8:
                                        self.inBattle = false;
                                        // Step 8 waits for commandReady, then moves to step 16
                                        // with a return to step 4, clearing candidates and the
                                        // first two images. It indexes images[0] and images[1]
                                        // directly, so it expects images to hold at least two
                                        // entries here.
                                        if (self.commandReady) {
                                            self.activeSkill = 16;
                                            self.frameCounter = 0;
                                            self.candidates = null;
                                            self.images[0] = null;
                                            self.images[1] = null;
                                            self.images = null;
                                            self.actionResult = 0;
                                            System.gc();
                                            self.returnState = 4;
                                            self.cancelMode = true;
                                            self.refreshSide();
                                            if (self.bossDefeated) {
                                                self.menuIndex = 4;
                                            } else {
                                                self.menuIndex = 0;
                                            }
                                        }
                                        break;
                                    case 10:
                                    case 13:
                                        self.applyPendingMove();
                                        break;
                                    case 11:
                                        self.inBattle = false;
                                        // Step 11 applies the side effects of the chosen action
                                        // once commandReady holds and the path is used up, then
                                        // goes through the same cleanup as step 8.
                                        if (self.commandReady && self.pathIndex <= 0) {
                                            switch (self.activeUnitType) {
                                                case 1:
                                                    if (self.menuIndex != 0 && self.menuIndex != 2) {
                                                        break;
                                                    }
                                                    // Hero action with menu entry 0 or 2: each candidate
                                                    // Skill is stunned when a roll from
                                                    // spook.randomUpTo(120) is below twice the hero's
                                                    // power. With power 25, rolls under 50 stun it.
                                                    for (int idx = 0; idx < self.candidates.size(); idx++) {
                                                        Skill skill = (Skill) self.candidates.elementAt(idx);
                                                        if (spook.randomUpTo(120) < self.hero.power << 1) {
                                                            skill.stunned = true;
                                                        }
                                                        System.gc();
                                                    }
                                                    break;
                                                case 2:
                                                    if (self.menuIndex != 1 && self.menuIndex != 2) {
                                                        break;
                                                    }
                                                    // allyStats action with menu entry 1 or 2: each
                                                    // candidate Unit gains one bonusCount when the roll
                                                    // is below twice allyStats' power.
                                                    for (int idx = 0; idx < self.candidates.size(); idx++) {
                                                        Unit unit = (Unit) self.candidates.elementAt(idx);
                                                        if (spook.randomUpTo(120) < self.allyStats.power << 1) {
                                                            unit.bonusCount++;
                                                        }
                                                        System.gc();
                                                    }
                                                    break;
                                                case 4:
                                                    if (self.menuIndex != 0 && self.menuIndex != 2) {
                                                        break;
                                                    }
                                                    // Chest action with menu entry 0 or 2: a successful
                                                    // roll raises attack by 10 percent using integer
                                                    // division. Attack 25 becomes 27, while attack 9
                                                    // gains nothing because 90 / 100 is 0.
                                                    for (int idx = 0; idx < self.candidates.size(); idx++) {
                                                        Unit unit = (Unit) self.candidates.elementAt(idx);
                                                        if (spook.randomUpTo(120) < self.chest.power << 1) {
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
                                            // entry from bossDefeated.
                                            self.returnState = 4;
                                            if (self.images != null) {
                                                self.images[0] = null;
                                                self.images[1] = null;
                                                self.images = null;
                                                System.gc();
                                            }
                                            self.candidates = null;
                                            System.gc();
                                            self.pathIndex = 0;
                                            self.cancelMode = true;
                                            self.refreshSide();
                                            if (self.bossDefeated) {
                                                self.menuIndex = 4;
                                            } else {
                                                self.menuIndex = 0;
                                            }
                                            self.activeSkill = 16;
                                            self.frameCounter = 0;
                                        }
                                        break;
                                    case 14:
                                        // Step 14 does the same cleanup as step 11 without
                                        // applying any effects.
                                        self.inBattle = false;
                                        if (self.commandReady) {
                                            self.refreshSide();
                                            if (self.images != null) {
                                                self.images[0] = null;
                                                self.images[1] = null;
                                                self.images = null;
                                                System.gc();
                                            }
                                            self.candidates = null;
                                            System.gc();
                                            self.returnState = 4;
                                            self.frameCounter = 0;
                                            self.cancelMode = true;
                                            self.pathIndex = 0;
                                            if (self.bossDefeated) {
                                                self.menuIndex = 4;
                                            } else {
                                                self.menuIndex = 0;
                                            }
                                            self.activeSkill = 16;
                                        }
                                        break;
                                    case 15:
                                        {
                                            GameCanvas cv = self;
                                            // Step 15 runs one pooled unit's turn. The last digit
                                            // of activeUnitType selects the kind, and the tens
                                            // digit selects the pool slot.
                                            switch (self.activeUnitType % 10) {
                                                case 0:
                                                    // Kind 0 means effect (activeUnitType 10), and kind
                                                    // 9 means boss; both go through updateAttack, while
                                                    // kinds 5, 6 and 8 use updateMover.
                                                    cv.updateAttack(cv.effect, 10);
                                                    break;
                                                case 5:
                                                    cv.updateMover(cv.enemies[cv.activeUnitType / 10], 5);
                                                    break;
                                                case 6:
                                                    cv.updateMover(cv.armors[cv.activeUnitType / 10], 6);
                                                    break;
                                                case 7:
                                                    {
                                                        Ring ring = cv.effects[cv.activeUnitType / 10];
                                                        GameCanvas cv2 = cv;
                                                        // Ring units run their turn inline as a small state
                                                        // machine kept in battleSubState.
                                                        switch (cv.battleSubState) {
                                                            case 0:
                                                                if (ring.stunned) {
                                                                    cv2.battleSubState = 4;
                                                                    break;
                                                                }
                                                                // Builds the range window and collects the occupants
                                                                // of every cell marked 0. The loops use
                                                                // moveMask.length for both dimensions, so the window
                                                                // must be square.
                                                                cv2.buildMoveRange(4);
                                                                cv2.candidates = new Vector<>();
                                                                for (int idx = 0; idx < cv2.moveMask.length; idx++) {
                                                                    for (int idx2 = 0; idx2 < cv2.moveMask.length; idx2++) {
                                                                        if (cv2.moveMask[idx][idx2] == 0) {
                                                                            cv2.addOccupant(cv2.candidates, cv2.tileMap[cv2.gridOriginY + idx][cv2.gridOriginX + idx2]);
                                                                        }
                                                                    }
                                                                }
                                                                cv2.moveMask = null;
                                                                System.gc();
                                                                // When targets exist, the ring animates and waits in
                                                                // sub-state 2. The window is rebuilt because it was
                                                                // just set to null, and it stays until commandReady
                                                                // releases it.
                                                                if (cv2.candidates.size() > 0) {
                                                                    ring.stepAnim();
                                                                    cv2.battleSubState = 2;
                                                                    cv2.buildMoveRange(4);
                                                                    break;
                                                                }
                                                                cv2.candidates = null;
                                                                System.gc();
                                                                cv2.battleSubState = 4;
                                                                break;
                                                            case 2:
                                                                if (cv2.commandReady) {
                                                                    cv2.battleSubState = 5;
                                                                    cv2.frameCounter = 0;
                                                                    cv2.moveMask = null;
                                                                    System.gc();
                                                                }
                                                                break;
                                                            case 4:
                                                                // Sub-state 4 marks this ring as done with state 5.
                                                                // If findNearestTarget reports another unit, the
                                                                // cycle restarts at 0. Otherwise the side's turn
                                                                // ends: the flow returns to step 0, finished units
                                                                // are reset and turnCount grows.
                                                                ring.state = 5;
                                                                cv2.frameCounter = 0;
                                                                if (cv2.findNearestTarget() > 0) {
                                                                    cv2.battleSubState = 0;
                                                                    break;
                                                                }
                                                                cv2.activeSkill = 0;
                                                                cv2.resetDoneUnits();
                                                                cv2.turnCount++;
                                                                break;
                                                            case 5:
                                                                // After 16 frames, every collected unit enters state
                                                                // 263 from frame 0 and the removal timer starts;
                                                                // with no collected units, the turn closes at
                                                                // sub-state 4.
                                                                cv2.frameCounter++;
                                                                if (cv2.frameCounter >= 16) {
                                                                    cv2.pathIndex = 0;
                                                                    if (cv2.candidates != null && cv2.candidates.size() > 0) {
                                                                        for (int idx = 0; idx < cv2.candidates.size(); idx++) {
                                                                            Unit unit;
                                                                            (unit = (Unit) cv2.candidates.elementAt(idx)).state = 263;
                                                                            unit.frame = 0;
                                                                            System.gc();
                                                                        }
                                                                        cv2.battleSubState = 6;
                                                                        cv2.frameCounter = 0;
                                                                    } else {
                                                                        cv2.battleSubState = 4;
                                                                    }
                                                                }
                                                                break;
                                                            case 6:
                                                                // After 12 more frames, the collected units are
                                                                // removed and every image is released. If all four
                                                                // main actors then have a high state byte of 0, the
                                                                // game moves to sub-state 5 with fresh attack
                                                                // counters.
                                                                cv2.frameCounter++;
                                                                if (cv2.frameCounter >= 12) {
                                                                    for (int idx = 0; idx < cv2.candidates.size(); idx++) {
                                                                        cv2.removeActor((Unit) cv2.candidates.elementAt(idx));
                                                                        System.gc();
                                                                    }
                                                                    for (int idx = 0; idx < cv2.images.length; idx++) {
                                                                        cv2.images[idx] = null;
                                                                    }
                                                                    cv2.images = null;
                                                                    cv2.candidates = null;
                                                                    System.gc();
                                                                    cv2.battleSubState = 4;
                                                                    if ((cv2.hero.state & 0xff00) == 0
                                                                            && (cv2.allyStats.state & 0xff00) == 0
                                                                            && (cv2.bossUnit.state & 0xff00) == 0
                                                                            && (cv2.chest.state & 0xff00) == 0) {
                                                                        cv2.state = 517;
                                                                        cv2.frameCounter = 0;
                                                                        cv2.attackStep = 0;
                                                                    }
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    }
                                                case 8:
                                                    cv.updateMover(cv.charms[cv.activeUnitType / 10], 8);
                                                    break;
                                                case 9:
                                                    cv.updateAttack(cv.boss, 9);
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
                                        // returnState.
                                        self.frameCounter++;
                                        if (self.frameCounter >= 16) {
                                            if (self.candidates != null && self.candidates.size() > 0) {
                                                self.activeSkill = 17;
                                                self.frameCounter = 0;
                                                for (int idx = 0; idx < self.candidates.size(); idx++) {
                                                    Skill skill;
                                                    (skill = (Skill) self.candidates.elementAt(idx)).state = 6;
                                                    skill.frame = 0;
                                                    System.gc();
                                                }
                                            } else if (self.expGained > 0) {
                                                self.activeSkill = 18;
                                            } else {
                                                self.activeSkill = self.returnState;
                                            }
                                        }
                                        break;
                                    case 17:
                                        {
                                            // skillType ends up as the largest kind below 9 among
                                            // the defeated units; kinds 9 and 10 never affect the
                                            // drop. Defeating kinds 5, 7 and 6 gives 7.
                                            int skillType = 0;
                                            self.frameCounter++;
                                            if (self.frameCounter >= 12) {
                                                for (int idx2 = 0; idx2 < self.candidates.size(); idx2++) {
                                                    Skill skill = (Skill) self.candidates.elementAt(idx2);
                                                    Skill skill2 = skill;
                                                    GameCanvas cv = self;
                                                    // Decrementing the kind's counter makes the next
                                                    // opcode 22 of that kind spawn into the freed lower
                                                    // slot; the unit's tile is cleared and it is marked
                                                    // with state 7.
                                                    self.enemyCounts[skill2.kind - 5]--;
                                                    cv.releaseImages(skill2.kind);
                                                    cv.clearTile(skill2.x, skill2.y);
                                                    skill2.state = 7;
                                                    if (skill.kind < 9) {
                                                        if (skillType == 0) {
                                                            skillType = skill.kind;
                                                        } else if (skill.kind >= skillType) {
                                                            skillType = skill.kind;
                                                        }
                                                    }
                                                    System.gc();
                                                }
                                                self.candidates = null;
                                                self.images[0] = null;
                                                self.images = null;
                                                System.gc();
                                                self.activeSkill = 18;
                                                if (skillType > 0) {
                                                    // random drop depending on the strongest defeated unit type
                                                    int roll = spook.randomUpTo(200);
                                                    // Each kind has its own table of thresholds against
                                                    // a roll from spook.randomUpTo(200). For kind 5, a
                                                    // roll of 130 passes 60 and 120 but not 140, which
                                                    // gives keyCode 3, and rolls of 160 or more give
                                                    // nothing.
                                                    if (skillType == 5) {
                                                        if (roll < 60) {
                                                            self.keyCode = 1;
                                                        } else if (roll < 120) {
                                                            self.keyCode = 2;
                                                        } else if (roll < 140) {
                                                            self.keyCode = 3;
                                                        } else if (roll < 160) {
                                                            self.keyCode = 4;
                                                        } else {
                                                            self.keyCode = 0;
                                                        }
                                                    } else if (skillType == 6) {
                                                        if (roll < 60) {
                                                            self.keyCode = 2;
                                                        } else if (roll < 100) {
                                                            self.keyCode = 4;
                                                        } else if (roll < 120) {
                                                            self.keyCode = 5;
                                                        } else if (roll < 140) {
                                                            self.keyCode = 6;
                                                        } else {
                                                            self.keyCode = 0;
                                                        }
                                                    } else if (skillType == 7) {
                                                        if (roll < 60) {
                                                            self.keyCode = 2;
                                                        } else if (roll < 100) {
                                                            self.keyCode = 4;
                                                        } else if (roll < 120) {
                                                            self.keyCode = 5;
                                                        } else if (roll < 140) {
                                                            self.keyCode = 7;
                                                        } else {
                                                            self.keyCode = 0;
                                                        }
                                                    } else if (skillType == 8) {
                                                        // Kind 8 gives fixed codes 8 and 9 in chapters 4 and
                                                        // 5 regardless of the roll; other chapters use the
                                                        // same thresholds as kind 7.
                                                        if (self.chapter == 4) {
                                                            self.keyCode = 8;
                                                        } else if (self.chapter == 5) {
                                                            self.keyCode = 9;
                                                        } else if (roll < 60) {
                                                            self.keyCode = 2;
                                                        } else if (roll < 100) {
                                                            self.keyCode = 4;
                                                        } else if (roll < 120) {
                                                            self.keyCode = 5;
                                                        } else if (roll < 140) {
                                                            self.keyCode = 7;
                                                        } else {
                                                            self.keyCode = 0;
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
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
            }
            // The repaint and serviceRepaints just before this make each frame finish drawing
            // before the thread sleeps 50 ms, which sets the pace of the loop.
            spook.sleep(50);
        }
    }
}
