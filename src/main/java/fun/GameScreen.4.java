/*
 * Turns key presses into menu and map actions for a turn-based grid battle drawn on a MIDP Canvas.
 * handleKeyInput first maps the two soft-key codes to the confirm (-22) and cancel (-21) codes. An
 * open dialog (inputMode 1) then takes the key. Otherwise the handler dispatches on the low byte
 * of state: 2 drives the weapon and item menus chosen by battleMode, and 3 drives the map steps
 * chosen by activeSkill. Each branch only updates shared fields such as menuIndex, the cursor
 * cell, masks and target lists, then sets the next step, so later calls and drawing read the
 * result. Large temporary arrays such as moveMask, backMap and the image arrays are built when a
 * step starts and set to null when it ends.
 */
package fun;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * All screen state lives in fields so that successive key presses and other methods can pass work
 * along; the four controllable units hero, allyStats, bossUnit and chest appear in tileMap as the
 * values 1 to 4.
 */
public final class GameScreen extends Canvas implements Runnable{
    private spook app;
    public static byte difficulty;
    public static byte battleIndex;
    /**
     * In battleMode 1 this switches the grid menu to its two-choice prompt; the skill step reuses
     * it to record whether the chosen skill's column 2 is 0.
     */
    private boolean inBattle = false;
    /**
     * Reset to 0 when dialog 38 closes and when every unit has finished for the turn.
     */
    private short frameCounter = 0;
    /**
     * Cleared every time this handler moves state to another screen (0x0203, 0x0500, 0x0100).
     */
    private boolean canvasBusy;
    /**
     * Only the low byte picks the key handling here: 2 for the menus, 3 for the map; 0x0203
     * therefore lands in the map branch, while 0x0500 and 0x0100 fall to the default case and
     * ignore keys.
     */
    private short state;
    /**
     * activeSkill value restored when the level-up steps 18 and 19 finish.
     */
    private short returnState;
    /**
     * Receives the current state when the system menu's third entry leaves for state 0x0500.
     */
    public short levelTimer;
    public boolean paused = false;
    public short width;
    /**
     * Column of the map cursor; the maps are indexed [row][column], so the cell under the cursor
     * is tileMap[ammo][health].
     */
    public int health;// 坐标
    /**
     * Row of the map cursor, paired with health as above.
     */
    public int ammo;// 坐标
    /**
     * Values 1 to 4 are the four own units, values above 4 are cells that attacks and type-1
     * skills can target, and 0 or less counts as empty when choosing where to move.
     */
    public byte[][] tileMap = new byte[20][20]; // 地图ID
    /**
     * Square reachability grid indexed [row][column] relative to gridOriginX and gridOriginY; 0
     * means usable, and the move step sets unreachable cells to 1. Set to null whenever its step
     * ends.
     */
    private byte[][] moveMask = null;
    /**
     * Map cell of moveMask[0][0]; subtracting these from cursor coordinates gives mask
     * coordinates, as passed to findPath.
     */
    private int gridOriginX, gridOriginY;
    /**
     * Rows of {column, row, flag} from buildAttackTargets; a cell is a valid attack or item target
     * only when a row matches the cursor and its flag is 0.
     */
    private byte[][] backMap = null;
    public short[][] attrMap = new short[20][20];
    /**
     * These three arrays are emptied element by element before the system menu leaves for state
     * 0x0500.
     */
    private Image[] planeImages = new Image[10];
    private Image[] enemyFrames = new Image[12];
    private Image[] effectImages = new Image[5];
    public Image backImage;
    /**
     * Sub-screen of state 2: 1 is the 2x2 grid menu, 2 the weapon list, 3 the item list.
     */
    private int battleMode;
    public Image ammo2;

    public Image cursorImage2;

    public Image[] bannerImages = null;
    /**
     * Eight weapon rows: a high nibble of 0x1 in column 0 lists the row, and column 1 is its
     * upgrade level 0 to 4. Rows 0-1 belong to hero, 2-3 to allyStats, 4-5 to bossUnit and 6-7 to
     * chest.
     */
    public byte[][] flagMap = new byte[8][5];
    /**
     * Count per item kind; only kinds with a positive count are counted into the list size.
     */
    private byte[] itemCounts = new byte[7];

    /**
     * Cursor of whichever menu is active; after a skill is picked it instead holds that skill's
     * row in skillTable.
     */
    public byte menuIndex;
    /**
     * The list menus use this as their size bound: the entry count for the item and skill lists,
     * and count minus one for the weapon list.
     */
    private short fadeTimer = 0;
    /**
     * Weapon list step: 0 browsing, 1 choosing upgrade or equip, 2 showing the result message
     * until confirmed.
     */
    private byte battleSubState;
    /**
     * Two-way choice (0 or 1) used by the grid menu's prompt and the weapon action choice.
     */
    private byte phase;
    /**
     * Spent by weapon upgrades: raising a row from level 0, 1, 2 or 3 costs 200, 250, 400 or 500.
     */
    public short cameraX;
    /**
     * Cleared together with expGained after the level-up check.
     */
    public short cameraY;
    /**
     * Shadowed inside handleKeyInput by its parameter, so the handler reaches this field only as
     * this.keyCode.
     */
    private byte keyCode = 0;
    /**
     * In dialog 13 this is the character index reached in message, with killCount the current page
     * and deathCount the last page; step 19 reuses it as a press counter.
     */
    private int hitCount = 0;
    private int killCount = 0;
    private int deathCount = 0;
    /**
     * Line width in characters; dialog 13 uses it to jump to the end of the current line.
     */
    private int charsPerLine = 16;
    /**
     * Text of dialog 13 and of the weapon upgrade result; null when nothing is shown.
     */
    private String message = null;

    /**
     * Map step while state's low byte is 3: 3 pick unit, 4 unit menu, 5 move target, 7 attack
     * target, 9 skill list, 10 skill target, 12 item list, 13 item target, 18 and 19 level-up, and
     * 0x15 to 0x17 the system menus.
     */
    public short activeSkill; // 游戏流程
    /**
     * Tile value 1 to 4 of the unit picked in step 3, used to choose which unit object each action
     * calls.
     */
    private int activeUnitType;
    /**
     * Set once the picked unit has moved; the unit menu then keeps its cursor at entry 1 or above,
     * cannot cancel back to unit selection, and cancelled sub-steps return to entry 1.
     */
    private boolean cancelMode;
    /**
     * When set without cancelMode, the unit menu only jumps between entries 0 and 4; when set with
     * cancelMode, no navigation happens at all.
     */
    private boolean bossDefeated;
    /**
     * Cleared whenever an attack, skill or item is committed.
     */
    public boolean commandReady;
    /**
     * Path returned by findPath for the chosen move cell; pathIndex is reset with it.
     */
    private Vector eventQueue = null;
    /**
     * Units affected by the committed attack, skill or item, filled through addItemToVector and
     * addOccupant.
     */
    public Vector candidates = null;
    /**
     * Set to 0 when a path is chosen; in the skill step it becomes 1 for a single target or the
     * target count for an area skill.
     */
    public int pathIndex = 0;
    /**
     * Cell where an attack or item step started, so the item step can detect a unit targeting
     * itself.
     */
    public byte[] cursorPos = new byte[2];
    private String[] labels = new String[4];
    /**
     * Copy of the picked unit's first four skills: column 0 equal to 1 marks usable, column 1
     * picks targets (0 own units 1 to 4, 1 tiles above 4), column 2 equal to 0 means single
     * target, and column 3 is the cost checked against energy.
     */
    public byte[][] skillTable = new byte[4][6];
    private short energy = 0;

    /**
     * Images loaded for the system menu or the attack result; set to null when that screen is
     * left.
     */
    public Image[] frameImages = null;
    public int expGained = 0;
    /**
     * Value 1 sends every key to the dialog handling; the FIRE press with a nonzero inputPhase
     * moves it to 3.
     */
    public int inputMode;

    /**
     * 13 is the paged text dialog, 38 the two-answer dialog that may save.
     */
    private int dialogType;
    private int inputPhase = 0;
    private boolean dialogDone;
    /**
     * A status of 0x108 marks a unit as done for the turn and excludes it from selection; a high
     * byte of 0x1 in bossUnit and chest status enables their grid menu entries.
     */
    public Hero hero;
    private Enemy allyStats;
    private Boss bossUnit;
    private Npc chest;

    /**
     * keyCode is the raw key and gameAction its Canvas game action. Confirm is accepted as FIRE or
     * the codes -22, 22 and -31, cancel as -21, 21 and -30, so after the mapping below -6 confirms
     * and -7 cancels.
     */
    private void handleKeyInput(int keyCode, int gameAction) { // handle the user input
        // Only the parameter is rewritten here; the field this.keyCode stays as it was.
        if (keyCode == -6) {
            keyCode = -22;
        } else if (keyCode == -7) {
            keyCode = -21;
        }
        // The branch always returns, so the menus and the map never see a key while a dialog is
        // open.
        if (inputMode == 1) {
            if (inputPhase == 0) {
                if (dialogType == 13) {
                    if (gameAction == Canvas.FIRE && message != null) {
                        // Closing needs both the last page (killCount at deathCount) and the last
                        // character; before that, FIRE only advances the reveal.
                        if (killCount >= deathCount && hitCount >= message.length() - 1) {
                            dialogDone = true;
                            return;
                        }
                        // A finished page starts the next one at character 0, and killCount never
                        // passes deathCount.
                        if (hitCount >= message.length() - 1) {
                            hitCount = 0;
                            killCount++;
                            if (killCount >= deathCount) {
                                killCount = deathCount;
                            }
                        } else if (hitCount % charsPerLine < charsPerLine - 1) {
                            // 跳到当前行末
                            int lineEnd = hitCount / charsPerLine * charsPerLine + charsPerLine - 1;
                            hitCount = lineEnd < message.length() - 1 ? lineEnd : message.length() - 1;
                        } else {
                            // Already at a line end, one press steps onto the next line's first
                            // character, clamped to the last index.
                            hitCount++;
                            if (hitCount >= message.length() - 1) {
                                hitCount = message.length() - 1;
                            }
                        }
                    }
                } else if (dialogType == 38) {
                    // Confirm calls app.saveData(1) before closing; cancel closes without saving.
                    if (keyCode == -22 || keyCode == 22) {
                        frameCounter = 0;
                        app.saveData(1);
                        dialogDone = true;
                    } else if (keyCode == -21 || keyCode == 21) {
                        frameCounter = 0;
                        dialogDone = true;
                    }
                }
            } else if (gameAction == Canvas.FIRE) {
                this.keyCode = 0;
                inputMode = 3;
            }
            return;
        }
        switch (state & 0xFF) {
        case 2:
            switch (battleMode) {
            // Grid entries are 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right; 2 needs
            // bossUnit's status high byte to be 0x1, and 3 needs chest's.
            case 1: // 工具菜单（魂魄&武器）
                // Without the prompt, keys move the grid highlight or open a list; with it, the
                // same keys answer the prompt below.
                if (!inBattle) {
                    if (menuIndex == 0) {
                        if (gameAction == Canvas.RIGHT) {
                            menuIndex = 1;
                        } else if (gameAction == Canvas.DOWN && (bossUnit.status & 0x0ff00) == 0x100) {
                            menuIndex = 2;
                        }
                    } else if (menuIndex == 1) {
                        if (gameAction == Canvas.DOWN) {
                            if ((chest.status & 0x0ff00) == 0x100) {
                                menuIndex = 3;
                            }
                        } else if (gameAction == Canvas.LEFT) {
                            menuIndex = 0;
                        }
                    } else if (menuIndex == 2) {
                        if (gameAction == Canvas.UP) {
                            menuIndex = 0;
                        } else if (gameAction == Canvas.RIGHT && (chest.status & 0x0ff00) == 0x100) {
                            menuIndex = 3;
                        }
                    } else if (menuIndex == 3) {
                        if (gameAction == Canvas.UP) {
                            menuIndex = 1;
                        } else if (gameAction == Canvas.LEFT) {
                            menuIndex = 2;
                        }
                    }
                    // Number keys open their list directly, whatever entry is highlighted.
                    if (keyCode == Canvas.KEY_NUM1) { // 魂魄
                        menuIndex = 0;
                        fadeTimer = 0;
                        phase = 0;
                        battleSubState = 0;
                        battleMode = 2;
                        // Counts listed weapon rows, then subtracts one so fadeTimer is the last
                        // valid index; with no rows listed it becomes -1 and DOWN never moves.
                        for (int idx = 0; idx < 8; idx++) {
                            if ((flagMap[idx][0] & 0xf0) == 0x10) {
                                fadeTimer++;
                            }
                        }
                        fadeTimer--;
                    } else if (keyCode == Canvas.KEY_NUM3) { // 物品
                        menuIndex = 0;
                        fadeTimer = 0;
                        battleMode = 3;
                        // Unlike the weapon list, the count is not reduced, so the item list
                        // bounds its cursor with fadeTimer - 1.
                        for (int idx = 0; idx < 7; idx++) {
                            if (itemCounts[idx] > 0) {
                                fadeTimer++;
                            }
                        }
                    } else if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22 || keyCode == -31) {
                        inBattle = true;
                        phase = 1;
                    }
                    return;
                }
                if (gameAction == Canvas.UP) {
                    phase = 0;
                } else if (gameAction == Canvas.DOWN) {
                    phase = 1;
                } else if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22 || keyCode == -31) {
                    // Choice 0 leaves the menu: state 0x0203 has low byte 3, so the next key is
                    // handled by the map branch; choice 1 only closes the prompt.
                    if (phase == 0) {
                        state = 0x0203;
                        canvasBusy = false;
                    } else if (phase == 1) {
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
                        // fadeTimer is already the last index here, so the strict comparison still
                        // lets the cursor reach it.
                        if (menuIndex < fadeTimer) {
                            menuIndex++;
                        }
                    } else if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22 || keyCode == -31) {
                        battleSubState = 1;
                        phase = 0;
                    } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                        menuIndex = 0;
                        battleMode = 1;
                    }
                } else if (battleSubState == 1) {
                    if (gameAction == Canvas.UP) {
                        phase = 0;
                    } else if (gameAction == Canvas.DOWN) {
                        phase = 1;
                    } else if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22 || keyCode == -31) {
                        if (phase == 0) { // 属性强化
                            // Maps menuIndex, a position among listed rows, to its flagMap row;
                            // weaponIdx is first the counter, then the result. With rows 1, 4 and
                            // 6 listed and menuIndex 2, the count reaches 1 at row 4 and 2 at row
                            // 6, so weaponIdx becomes 6.
                            int weaponIdx = 0;
                            for (int idx = 0; idx < 8; idx++) {
                                if ((flagMap[idx][0] & 0xf0) == 0x10) {
                                    if (weaponIdx == menuIndex) {
                                        weaponIdx = idx;
                                        break;
                                    }
                                    weaponIdx++;
                                }
                            }
                            // The old level is kept so the message can tell whether an upgrade
                            // happened.
                            int tmp = flagMap[weaponIdx][1];
                            if (flagMap[weaponIdx][1] >= 4) {
                                message = "无法继续强化";
                            } else {
                                // Level 2 with cameraX 450: 450 >= 400, so cameraX drops to 50 and
                                // the level becomes 3; with 350 nothing changes and the shortage
                                // message is set.
                                switch (flagMap[weaponIdx][1]) {
                                case 0:
                                    if (cameraX >= 200) {
                                        flagMap[weaponIdx][1]++;
                                        cameraX -= 200;
                                    }
                                    break;
                                case 1:
                                    if (cameraX >= 250) {
                                        cameraX -= 250;
                                        flagMap[weaponIdx][1]++;
                                    }
                                    break;
                                case 2:
                                    if (cameraX >= 400) {
                                        cameraX -= 400;
                                        flagMap[weaponIdx][1]++;
                                    }
                                    break;
                                case 3:
                                    if (cameraX >= 500) {
                                        cameraX -= 500;
                                        flagMap[weaponIdx][1]++;
                                    }
                                    break;
                                }
                                if (tmp != flagMap[weaponIdx][1]) {
                                    message = "武器已强化";
                                } else {
                                    message = "没有足够魂魄数";
                                }
                            }
                            // The owning unit is refreshed whether or not the upgrade succeeded;
                            // rows come in pairs per unit.
                            if (weaponIdx < 2) {
                                hero.refreshStats();
                            } else if (weaponIdx < 4) {
                                allyStats.refreshStats();
                            } else if (weaponIdx < 6) {
                                bossUnit.refreshStats();
                            } else {
                                chest.refreshStats();
                            }
                            // The result message stays until the next confirm in sub-state 2.
                            battleSubState = 2;
                        } else if (phase == 1) {
                            // Same position-to-row mapping as the upgrade; hero receives idx
                            // directly (0 or 1), the others idx % 2, so row 5 sets bossUnit's
                            // weaponIndex to 1.
                            byte j = 0;
                            for (short idx = 0; idx < 8; idx++) {
                                if ((flagMap[idx][0] & 0xf0) == 0x10) {
                                    if (j == menuIndex) {
                                        if (idx < 2) {
                                            hero.weaponIndex = (idx);
                                            hero.refreshStats();
                                        } else if (idx < 4) {
                                            allyStats.weaponIndex = (short) (idx % 2);
                                            allyStats.refreshStats();
                                        } else if (idx < 6) {
                                            bossUnit.weaponIndex = (short) (idx % 2);
                                            bossUnit.refreshStats();
                                        } else if (idx < 8) {
                                            chest.weaponIndex = (short) (idx % 2);
                                            chest.refreshStats();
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
                    if (menuIndex < fadeTimer - 1) {
                        menuIndex++;
                    }
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    menuIndex = 0;
                    battleMode = 1;
                }
                break;
            }
            break;
        case 3:
            // While paused, every map key is ignored.
            if (paused) {
                return;
            }
            switch (activeSkill) {
            case 3: // 选择单位
                setKeyAction(keyCode);
                if (gameAction == Canvas.FIRE) {
                    // Only own units 1 to 4 can be picked, and only if their status is not 0x108.
                    if (tileMap[ammo][health] > 0 && tileMap[ammo][health] < 5) {
                        if ((tileMap[ammo][health] == 1 && hero.status != 0x108)
                                || (tileMap[ammo][health] == 2 && allyStats.status != 0x108)
                                || (tileMap[ammo][health] == 3 && bossUnit.status != 0x108)
                                || (tileMap[ammo][health] == 4 && chest.status != 0x108)) {
                            // Starting the unit menu clears both flags, so all five entries are
                            // reachable.
                            activeUnitType = tileMap[ammo][health];
                            cancelMode = false;
                            bossDefeated = false;
                            activeSkill = 4;
                            menuIndex = 0;
                        }
                    }
                } else if (keyCode == -22 || keyCode == 22 || keyCode == -31) {
                    // Confirm opens the system menu 0x15 with its image loaded into frameImages.
                    menuIndex = 0;
                    frameImages = new Image[1];
                    frameImages[0] = spook.loadImage("title/word2.png");
                    activeSkill = 21;
                }
                break;
            case 4: // 单位菜单
                // Three navigation modes follow from cancelMode and bossDefeated; with both set,
                // UP and DOWN do nothing.
                if (!cancelMode && !bossDefeated) {
                    if (gameAction == Canvas.UP) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                    } else if (gameAction == Canvas.DOWN) {
                        if (menuIndex < (4)) {
                            menuIndex++;
                        }
                    }
                } else if (cancelMode && !bossDefeated) {
                    if (gameAction == Canvas.UP) {
                        if (menuIndex > 1) {
                            menuIndex--;
                        }
                    } else if (gameAction == Canvas.DOWN) {
                        if (menuIndex < (4)) {
                            menuIndex++;
                        }
                    }
                } else if (!cancelMode && bossDefeated) {
                    if (gameAction == Canvas.UP) {
                        menuIndex = 0;
                    } else if (gameAction == Canvas.DOWN) {
                        menuIndex = 4;
                    }
                }
                if (gameAction == Canvas.FIRE) {
                    switch (menuIndex) {
                    case 0: // 移动（菜单）
                        byte moverange = 0;
                        switch (activeUnitType) {
                        case 1:
                            moverange = (byte) hero.moveRange;
                            break;
                        case 2:
                            moverange = (byte) allyStats.moveRange;
                            break;
                        case 3:
                            moverange = (byte) bossUnit.moveRange;
                            break;
                        case 4:
                            moverange = (byte) chest.moveRange;
                            break;
                        }
                        // Builds a (2r+1)-cell square mask around the unit, so moverange 3 checks
                        // 7 by 7 cells; every open cell that findPath(column, row) cannot reach is
                        // closed, so step 5 only offers reachable cells.
                        buildMoveGrid(health , ammo , moverange);
                        for (int idx = 0; idx < moverange * 2 + 1; idx++) {
                            for (int k = 0; k < moverange * 2 + 1; k++) {
                                if (moveMask[idx][k] == 0) {
                                    if (findPath(k, idx) == null) {
                                        moveMask[idx][k] = 1;
                                    }
                                }
                            }
                        }
                        activeSkill = 5;
                        break;
                    case 1: // 攻击（菜单）
                        cursorPos[0] = (byte) (health);
                        cursorPos[1] = (byte) (ammo);
                        // Units 1 and 4 attack at range 1, units 2 and 3 at range 2.
                        byte attackRange = 2;
                        switch (activeUnitType) {
                        case 1:
                        case 4:
                            attackRange = 1;
                            break;
                        }
                        // Targets are gathered around the saved origin into backMap, which step 7
                        // checks.
                        buildAttackTargets(cursorPos[0], cursorPos[1], attackRange);
                        activeSkill = 7;
                        break;
                    case 2: // 技能（菜单）
                        menuIndex = 0;
                        if (activeUnitType == 1) {
                            System.arraycopy(hero.skillNames, 0, labels, 0, 4);
                            System.arraycopy(hero.skills, 0, skillTable, 0, 4);
                            energy = hero.energy;
                        }
                        if (activeUnitType == 2) {
                            System.arraycopy(allyStats.skillNames, 0, labels, 0, 4);
                            System.arraycopy(allyStats.skills, 0, skillTable, 0, 4);
                            energy = allyStats.energy;
                        }
                        if (activeUnitType == 3) {
                            System.arraycopy(bossUnit.skillNames, 0, labels, 0, 4);
                            System.arraycopy(bossUnit.skills, 0, skillTable, 0, 4);
                            energy = bossUnit.energy;
                        }
                        if (activeUnitType == 4) {
                            System.arraycopy(chest.skillNames, 0, labels, 0, 4);
                            System.arraycopy(chest.skills, 0, skillTable, 0, 4);
                            energy = chest.energy;
                        }
                        activeSkill = 9;
                        fadeTimer = 0;
                        // Counts usable skills; the skill list bounds its cursor with fadeTimer -
                        // 1.
                        for (int idx = 0; idx < 4; idx++) {
                            if (skillTable[idx][0] == 1) {
                                fadeTimer++;
                            }
                        }
                        break;
                    case 3: // 物品（菜单）
                        menuIndex = 0;
                        fadeTimer = 0;
                        for (int idx = 0; idx < 7; idx++) {
                            if (itemCounts[idx] > 0) {
                                fadeTimer++;
                            }
                        }
                        activeSkill = 12;
                        break;
                    case 4: // 待机（菜单）
                        // Choosing entry 4 marks the unit done with status 0x108.
                        switch (activeUnitType) {
                        case 1:
                            hero.status = 0x108;
                            break;
                        case 2:
                            allyStats.status = 0x108;
                            break;
                        case 3:
                            bossUnit.status = 0x108;
                            break;
                        case 4:
                            chest.status = 0x108;
                            break;
                        }
                        activeSkill = 3;
                        // When every unit is 0 or 0x108, masking with 0x100 turns 0x108 into 0x100
                        // and leaves 0 as 0, and the map moves to step 2 with frameCounter
                        // restarted.
                        if (((hero.status == 0 || hero.status == 0x108) && (allyStats.status == 0 || allyStats.status == 0x108)
                                && (bossUnit.status == 0 || bossUnit.status == 0x108) && (chest.status == 0 || chest.status == 0x108))) {
                            hero.status = (short) (hero.status & 0x100);
                            allyStats.status = (short) (allyStats.status & 0x100);
                            bossUnit.status = (short) (bossUnit.status & 0x100);
                            chest.status = (short) (chest.status & 0x100);
                            activeSkill = 2;
                            frameCounter = 0;
                        }
                        break;
                    }
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    // Cancel returns to unit selection only when neither flag is set; otherwise
                    // the unit menu stays open.
                    if (!cancelMode && !bossDefeated) {
                        activeSkill = 3;
                    }
                }
                break;
            case 5: // 移动（选择）
                setKeyAction(keyCode);
                if (gameAction == Canvas.FIRE) {
                    // A cell is accepted only if isCellFree agrees and no unit stands on it (tile
                    // 0 or less).
                    if (isCellFree()) {
                        if (tileMap[ammo][health] <= 0) {
                            cancelMode = true;
                            // findPath takes mask coordinates, so the cursor is shifted by the
                            // grid origin: cursor column 7, row 5 with origin 4, 3 asks for 3, 2.
                            // Setting cancelMode blocks a second move.
                            eventQueue = findPath((health - gridOriginX), (ammo - gridOriginY));
                            moveMask = null;
                            System.gc();
                            activeSkill = 6;
                            pathIndex = 0;
                        }
                    }
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    // Cancel drops the mask and returns to the unit menu at entry 0.
                    menuIndex = 0;
                    refreshSide();
                    activeSkill = 4;
                    moveMask = null;
                    System.gc();
                }
                break;
            case 7: // 攻击（选择）
                setKeyAction(keyCode);
                if (gameAction == Canvas.FIRE) {
                    // A target must be a tile above 4 and match a backMap row whose flag is 0.
                    if (tileMap[ammo][health] > 4) {
                        for (int idx = 0; idx < backMap.length; idx++) {
                            if (health == (backMap[idx][0]) && ammo == (backMap[idx][1])
                                    && backMap[idx][2] == 0) {
                                if (activeUnitType == 1) {
                                    hero.attack();
                                } else if (activeUnitType == 2) {
                                    allyStats.attack();
                                } else if (activeUnitType == 3) {
                                    bossUnit.attack();
                                } else if (activeUnitType == 4) {
                                    chest.attack();
                                }
                                frameImages = new Image[2];
                                frameImages[0] = spook.loadImage("special/attack_fail.png");
                                frameImages[1] = spook.loadImage("special/attack_d.png");
                                candidates = new Vector();
                                addItemToVector(candidates, tileMap[ammo][health]);
                                commandReady = false;
                                backMap = null;
                                Runtime.getRuntime().gc();
                                activeSkill = 8;
                                // Returning at once matters: backMap is now null, so another loop
                                // pass would fail on backMap.length.
                                return;
                            }
                        }
                    }
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    // Cancel returns to the unit menu at the first entry still allowed.
                    if (cancelMode) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }
                    refreshSide();
                    backMap = null;
                    Runtime.getRuntime().gc();
                    activeSkill = 4;
                }
                break;
            case 9: // 技能（菜单）
                if (gameAction == Canvas.UP) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                } else if (gameAction == Canvas.DOWN) {
                    if (menuIndex < fadeTimer - 1) {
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
                                    buildMoveRange(4);
                                    activeSkill = 10;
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
                    if (cancelMode) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }
                    activeSkill = 4;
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
                        if (isCellFree() && ((skillTable[menuIndex][1] == 0 && tileMap[ammo][health] > 0 && tileMap[ammo][health] < 5)
                                || (skillTable[menuIndex][1] == 1 && tileMap[ammo][health] > 4))) {
                            runSideAction();
                            candidates = new Vector(1);
                            addItemToVector(candidates, tileMap[ammo][health]);
                            addOccupant(candidates, tileMap[ammo][health]);
                            moveMask = null;
                            System.gc();
                            refreshSide();
                            commandReady = false;
                            activeSkill = 11;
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
                                            addItemToVector(candidates, tileMap[gridOriginY + idx][gridOriginX + j]);
                                            addOccupant(candidates, tileMap[gridOriginY + idx][gridOriginX + j]);
                                        }
                                    }
                                }
                            }
                            runSideAction();
                            commandReady = false;
                            activeSkill = 11;
                            moveMask = null;
                            System.gc();
                        }
                    }
                }
                // The cancel test sits outside both skill kinds, so it applies to either and also
                // discards any candidates.
                if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    if (cancelMode) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }
                    refreshSide();
                    moveMask = null;
                    if (candidates != null) {
                        candidates = null;
                    }
                    System.gc();
                    activeSkill = 4;
                }
                break;
            case 12: // 物品（菜单）
                if (gameAction == Canvas.UP) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                } else if (gameAction == Canvas.DOWN) {
                    if (menuIndex < fadeTimer - 1) {
                        menuIndex++;
                    }
                } else if (gameAction == Canvas.FIRE) {
                    // With no items listed, FIRE acts like cancel.
                    if (fadeTimer > 0) {
                        cursorPos[0] = (byte) (health);
                        cursorPos[1] = (byte) (ammo);
                        // Items reach only cells at range 1 from the unit.
                        buildAttackTargets(cursorPos[0], cursorPos[1], 1);
                        activeSkill = 13;
                    } else {
                        if (cancelMode) {
                            menuIndex = 1;
                        } else {
                            menuIndex = 0;
                        }
                        activeSkill = 4;
                    }
                } else if (keyCode == -21 || keyCode == 21
                        || keyCode == -30) {
                    if (cancelMode) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }
                    activeSkill = 4;
                }
                break;
            case 13: // 物品（选择）
                setKeyAction(keyCode);
                if (gameAction == Canvas.FIRE) {
                    if (tileMap[ammo][health] > 0 && tileMap[ammo][health] < 5) {
                        // A unit targeting itself needs no backMap row.
                        if (cursorPos[0] == health && cursorPos[1] == ammo) { // 指定自身为目标
                            candidates = new Vector(1);
                            addOccupant(candidates, tileMap[ammo][health]);
                            initBattle();
                            backMap = null;
                            System.gc();
                        } else {
                            for (int j = 0; j < backMap.length; j++) {
                                if (backMap[j][2] == 0 && backMap[j][0] == (health)
                                        && backMap[j][1] == (ammo)) {
                                    candidates = new Vector(1);
                                    addOccupant(candidates, tileMap[ammo][health]);
                                    initBattle();
                                    backMap = null;
                                    System.gc();
                                    // The break is needed because backMap was just set to null and
                                    // the loop condition reads its length.
                                    break;
                                }
                            }
                        }
                    }
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    if (cancelMode) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }
                    refreshSide();
                    backMap = null;
                    System.gc();
                    activeSkill = 4;
                }
                break;
            case 18:
                if (gameAction == Canvas.FIRE) {
                    // The checkLevelUp result picks step 19, or otherwise a return to returnState.
                    boolean isLastUnit = false;
                    if (activeUnitType == 1) {
                        isLastUnit = hero.checkLevelUp();
                    } else if (activeUnitType == 2) {
                        isLastUnit = allyStats.checkLevelUp();
                    } else if (activeUnitType == 3) {
                        isLastUnit = bossUnit.checkLevelUp();
                    } else if (activeUnitType == 4) {
                        isLastUnit = chest.checkLevelUp();
                    }
                    if (isLastUnit) {
                        activeSkill = 19;
                        hitCount = 0;
                    } else {
                        activeSkill = returnState;
                    }
                    expGained = 0;
                    cameraY = 0;
                }
                break;
            case 19:
                // Entering with hitCount 0, the first three presses raise it to 3, and the fourth
                // resets it and returns to returnState.
                if (hitCount >= 3) {
                    hitCount = 0;
                    activeSkill = returnState;
                    return;
                }
                hitCount++;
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
                        activeSkill = 0x16;
                        break;
                    case 1:
                        menuIndex = 0;
                        activeSkill = 3;
                        // The element is cleared before the array reference, releasing the title
                        // image.
                        frameImages[0] = null;
                        frameImages = null;
                        System.gc();
                        break;
                    case 2:
                        for (int idx = 0; idx < 10; idx++) {
                            planeImages[idx] = null;
                        }
                        for (int idx = 0; idx < 12; idx++) {
                            enemyFrames[idx] = null;
                        }
                        for (int idx = 0; idx < 5; idx++) {
                            effectImages[idx] = null;
                        }
                        System.gc();
                        spook.sleep(500);
                        frameImages[0] = null;
                        frameImages = null;
                        System.gc();
                        spook.sleep(1000);
                        // The current state is saved before switching to 0x0500, whose low byte 0
                        // makes this handler ignore keys.
                        levelTimer = state;
                        state = 0x0500;
                        canvasBusy = false;
                        break;
                    case 3:
                        unloadImages();
                        spook.sleep(1000);
                        // Unloads images first, then switches to state 0x0100, which this handler
                        // also ignores.
                        state = 0x0100;
                        canvasBusy = false;
                        break;
                    }
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    menuIndex = 0;
                    frameImages[0] = null;
                    frameImages = null;
                    System.gc();
                    activeSkill = 3;
                }
                break;
            case 0x16:
                if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22 || keyCode == 21
                        || keyCode == -21 || keyCode == -31 || keyCode == -30) {
                    // Any confirm, cancel or FIRE key returns to the system menu.
                    activeSkill = 0x15;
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
                        if (!app.hasSave) {
                            app.hasSave = true;
                        }
                    } else {
                        app.hasSave = false;
                    }
                    app.saveData(0);
                    // Banner images are released before returning to the system menu at entry 0.
                    if (bannerImages != null) {
                        for (int idx = 0; idx < bannerImages.length; idx++) {
                            bannerImages[idx] = null;
                        }
                        bannerImages = null;
                        System.gc();
                    }
                    activeSkill = 0x15;
                    menuIndex = 0;
                } else if (keyCode == -21 || keyCode == 21 || keyCode == -30) {
                    // Cancel releases the banners without saving.
                    if (bannerImages != null) {
                        for (int idx = 0; idx < bannerImages.length; idx++) {
                            bannerImages[idx] = null;
                        }
                        bannerImages = null;
                        System.gc();
                    }
                    activeSkill = 0x15;
                    menuIndex = 0;
                }
                break;
            }
            break;
        default:
            return;
        }
    }

}
