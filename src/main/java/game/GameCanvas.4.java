/*
 * Runs the grid-based battle screen on a 20×20 map, where tileMap records which side holds each
 * cell and attrMap packs terrain data for each cell. For the unit chosen by activeUnitType it
 * builds a diamond-shaped movement mask and an attack-target table, then finds paths inside that
 * mask with A*. It also sends menu choices to the acting unit, draws a paged list of owned weapons
 * and applies consumable items. buildMoveGrid or buildMoveRange must run before isCellFree,
 * findPath or addNeighbor, because those read the square moveMask and its gridOriginX/gridOriginY
 * map offset.
 */
package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Static, so the values are shared by every instance and keep their value when a new canvas is
     * made.
     */
    public static byte difficulty, battleIndex;

    /// 【暂停】
    public boolean paused2 = false;

    public short levelTimer;
    public short screenWidth;
    public int scrollX;
    public int health;
    /**
     * Used as the map column (x) by isCellFree and buildMoveRange, while health is used as the row
     * (y).
     */
    public int ammo;
    /**
     * Holds 1 to 4 after setKeyAction runs; key codes that map to none of these leave the previous
     * value.
     */
    private byte keyAction;

    /// 【网格】
    public byte[][] tileMap = new byte[20][20];
    /**
     * Square mask of side 2*range+1, centred on the unit; 0 marks a cell that can be reached and 1
     * marks one that cannot. Local cell [i][j] is map cell (gridOriginX+j, gridOriginY+i).
     */
    private byte[][] moveMask = null;
    private int gridOriginX;
    private int gridOriginY;
    /**
     * Attack table whose rows are {x, y, flag}; flag 0 means the cell can be attacked.
     */
    private byte[][] backMap = null;
    /**
     * Packed cell attributes: bits 0-3 give the terrain type plus one, bits 4-7 give an item
     * value, and bits 12-15 give the height read by getTileLevel.
     */
    public short[][] attrMap = new short[20][20];

    /// 【图片】
    public Image backImage;
    public Image arrowImage;

    /**
     * One row for each of 8 weapons: [0] has high nibble 1 when the weapon is owned, [1] is its
     * upgrade level, and [2], [3], [4] feed the two bonus columns in drawSkillList.
     */
    public byte[][] flagMap = new byte[8][5];
    /**
     * Counts for 7 item kinds, indexed in the same order as the cases in applyItemEffect.
     */
    private byte[] itemCounts = new byte[7];
    public byte menuIndex;
    private short fadeTimer = 0;
    public short activeSkill;
    private int activeUnitType;
    public boolean commandReady;
    public byte[] cursorPos = new byte[2];
    public Image[] effectImages = null;

    /// 【角色】
    public ThunderRole hero;
    private WindRole allyStats;
    private MagicSkill bossUnit;
    private Role3 chest;
    public EnemyAttack[] enemies = null;
    private Bullet[] armors = null;
    private EnemyThunder[] effects = null;
    private TongueAttack[] charms = null;
    private ThunderSkill boss = null;
    private BossAttack effect = null;


    /** 将对象添加到矢量中：个位数为类型，十位数为数组下标。 */
    private void addItemToVector(Vector vector, int index) {
        // Codes 0 to 4 add nothing. Codes above 4 whose ones digit is 1 to 4 (for example 12) also
        // fall through the switch without adding.
        if (index <= 4) {
            return;
        }

        // The ones digit picks the array and index/10 picks the slot, so 35 adds enemies[3] and 10
        // adds effect. Types 0 and 9 ignore the tens digit.
        switch (index % 10) {
            case 0:
                vector.addElement(effect);
                break;
            case 5:
                vector.addElement(enemies[index / 10]);
                return;
            case 6:
                vector.addElement(armors[index / 10]);
                return;
            case 7:
                vector.addElement(effects[index / 10]);
                return;
            case 8:
                vector.addElement(charms[index / 10]);
                return;
            case 9:
                vector.addElement(boss);
                return;
        }
    }


    /** 让当前行动单位执行所选菜单项 */
    private void runSideAction() {
        // activeUnitType 1 to 4 picks which unit receives menuIndex; any other value does nothing.
        if (activeUnitType == 1) {
            hero.setupSkill(menuIndex);
        } else if (activeUnitType == 2) {
            allyStats.setupSkill(menuIndex);
        } else if (activeUnitType == 3) {
            bossUnit.startSkill(menuIndex);
        } else if (activeUnitType == 4) {
            chest.setSkill(menuIndex);
        }
    }
    
    /** 重置当前行动单位，载入特效图片并把焦点移到该单位 */
    private void initBattle() {
        // Calls setDead on the acting unit, then sets up the shared cursor and effect state and
        // moves the focus back to that unit.
        if (activeUnitType == 1) {
            hero.setDead();
        } else if (activeUnitType == 2) {
            allyStats.setDead();
        } else if (activeUnitType == 3) {
            bossUnit.setDead();
        } else if (activeUnitType == 4) {
            chest.setDead();
        }
        commandReady = false;
        effectImages = new Image[2];
        // The images are reloaded through spook.loadImage on every call, and any earlier
        // effectImages array is replaced.
        effectImages[0] = spook.loadImage("effect/use_res.png");
        effectImages[1] = spook.loadImage("effect/blood.png");
        cursorPos[0] = 37;
        cursorPos[1] = 33;
        activeSkill = 14;
        refreshSide();
    }

    /** 当前格子是否在可移动范围内 */
    private boolean isCellFree() {
        // Checks that cell (ammo, health) lies inside the mask square before indexing it, so cells
        // outside the mask return false instead of throwing.
        return health >= gridOriginY && health < moveMask.length + gridOriginY && ammo >= gridOriginX && ammo < moveMask.length + gridOriginX && moveMask[health - gridOriginY][ammo - gridOriginX] == 0;
    }



    /** 建立网格移动范围（菱形，地图外的格子不可走） */
    private void buildMoveRange(int range) {
        // Marks every cell within Manhattan distance range of (ammo, health) that lies on the map
        // as reachable, ignoring terrain and units. The old mask is released and gc is requested
        // before the new array is allocated.
        moveMask = null;
        Runtime.getRuntime().gc();
        moveMask = new byte[(range << 1) + 1][(range << 1) + 1];
        gridOriginX = ammo - range;
        gridOriginY = health - range;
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
     * backMap 每项为：坐标x, 坐标y, 标识值（0 为可攻击）
     */
    private void buildAttackTargets(int x, int y, int range) {
        // Range 1 gives the four orthogonal neighbours. Range 2 gives 20 cells: four at distance 3
        // on the axes, rows 4-15 as three-cell edges at distance 2, and rows 16-19 as the
        // diagonals.
        if (range == 1) {
            backMap = new byte[4][3];
            backMap[0][0] = (byte) (x + range);
            backMap[0][1] = (byte) y;
            backMap[1][0] = (byte) (x - range);
            backMap[1][1] = (byte) y;
            backMap[2][0] = (byte) x;
            backMap[2][1] = (byte) (y + range);
            backMap[3][0] = (byte) x;
            backMap[3][1] = (byte) (y - range);
        } else if (range == 2) {
            backMap = new byte[20][3];
            backMap[0][0] = (byte) x;
            backMap[0][1] = (byte) (y - 3);
            backMap[1][0] = (byte) x;
            backMap[1][1] = (byte) (y + 3);
            backMap[2][0] = (byte) (x - 3);
            backMap[2][1] = (byte) y;
            backMap[3][0] = (byte) (x + 3);
            backMap[3][1] = (byte) y;
            // With i from -1 to 1, i+4+1 fills rows 4-6, i+7+1 fills rows 7-9, i+10+1 fills rows
            // 10-12 and i+13+1 fills rows 13-15.
            for (int i = -1; i < 2; i++) {
                backMap[i + 4 + 1][0] = (byte) (x + i);
                backMap[i + 4 + 1][1] = (byte) (y - 2);
                backMap[i + 7 + 1][0] = (byte) (x + i);
                backMap[i + 7 + 1][1] = (byte) (y + 2);
                backMap[i + 10 + 1][0] = (byte) (x - 2);
                backMap[i + 10 + 1][1] = (byte) (y + i);
                backMap[i + 13 + 1][0] = (byte) (x + 2);
                backMap[i + 13 + 1][1] = (byte) (y + i);
            }
            backMap[16][0] = (byte) (x - 1);
            backMap[16][1] = (byte) (y - 1);
            backMap[17][0] = (byte) (x + 1);
            backMap[17][1] = (byte) (y - 1);

            backMap[18][0] = (byte) (x - 1);
            backMap[18][1] = (byte) (y + 1);
            backMap[19][0] = (byte) (x + 1);
            backMap[19][1] = (byte) (y + 1);
        }
        // Column 2 starts at 0 from the new array and is set to 1 only when a cell is blocked.
        // Off-map coordinates, including negative bytes, fail the bounds test before attrMap is
        // read.
        for (int i = 0; i < backMap.length; i++) {
            // 超出地图或高度差大于范围的格子不可攻击
            if (backMap[i][0] >= 0 && backMap[i][0] <= 19 && backMap[i][1] >= 0 && backMap[i][1] <= 19) {
                // Height is measured from cursorPos, not from (x, y). With range 1, levels 3 and 5
                // differ by 2 > 1, so that target is marked 1.
                if (Math.abs(getTileLevel(cursorPos[0], cursorPos[1]) - getTileLevel(backMap[i][0], backMap[i][1])) > range) {
                    backMap[i][2] = 1;
                }
            } else {
                backMap[i][2] = 1;
            }
        }
    }

    /** 把焦点移到当前行动单位 */
    private void refreshSide() {
        // Uses the unit's tileX/tileY; when activeUnitType is outside 1 to 4 the focus does not
        // change.
        if (activeUnitType == 1) {
            setFocus(hero.tileX, hero.tileY);
        }
        if (activeUnitType == 2) {
            setFocus(allyStats.tileX, allyStats.tileY);
        }
        if (activeUnitType == 3) {
            setFocus(bossUnit.tileX, bossUnit.tileY);
        }
        if (activeUnitType == 4) {
            setFocus(chest.tileX, chest.tileY);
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
    private void setKeyAction(int keyAction) {
        // Each action accepts one negative code and one positive code.
        if (keyAction == -1 || keyAction == 51) {
            this.keyAction = 1;
        } else if (keyAction == -2 || keyAction == 55) {
            this.keyAction = 2;
        } else if (keyAction == -3 || keyAction == 49) {
            this.keyAction = 3;
        } else if (keyAction == -4 || keyAction == 57) {
            this.keyAction = 4;
        }
    }

    /**  创建移动网格（考虑地形与单位占用） */
    private void buildMoveGrid(int x, int y, int range) {
        // Same diamond as buildMoveRange, centred on (x, y), but a cell is marked 0 only if it is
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
                        short item;
                        short type;
                        // Example: attrMap 0x0023 gives item 2 and type 2, which is walkable.
                        // 0x0060 gives type -1 and item 6, which is blocked. A low nibble of 8 or
                        // more (type 7 or above) is always blocked.
                        item = (short) ((attrMap[gridY][gridX] & 0xf0) >>> 4);
                        if ((type = (short) ((attrMap[gridY][gridX] & 0xf) - 1)) >= 0 && type < 7) {
                            moveMask[i][j] = 0;
                        } else if (type == -1 && item < 6) {
                            moveMask[i][j] = 0;
                        }
                    }
                }
            }
        }
    }


    /** A* 路径寻找，返回从起点到目标的路线，找不到时返回 null */
    private Vector findPath(int srcX, int srcY) {
        // Works in mask-local coordinates. The start is the centre cell (range, range), and
        // srcX/srcY are the destination inside the mask, not in map coordinates. Each step costs 1
        // and the heuristic is Manhattan distance.
        TargetList openList = new TargetList();
        TargetList closeList = new TargetList();
        int[] destPos = {srcX, srcY};// 目标
        Route startRoute = new Route(moveMask.length / 2, moveMask.length / 2);
        startRoute.cost = 0;
        startRoute.heuristic = this.manhattanDistance(startRoute.pos, destPos);
        startRoute.total = startRoute.heuristic + startRoute.cost;
        startRoute.parent = null;
        openList.insertSorted(startRoute);

        while (openList.size() > 0) {
            // The first element of openList is always the one expanded next, so the search order
            // depends on how insertSorted places routes.
            Route currentRoute = (Route) openList.elementAt(0);
            openList.removeElement(currentRoute);
            if (currentRoute.pos[0] == destPos[0] && currentRoute.pos[1] == destPos[1]) {
                Vector path = new Vector();
                path.addElement(currentRoute);
                // Walks the parent links back to the start and inserts each parent at the front,
                // so the returned Vector runs from the start cell to the destination.
                for (Route r = currentRoute; r.parent != null; r = r.parent) {
                    path.insertElementAt(r.parent, 0);
                }
                return path;
            } else {
                closeList.insertSorted(currentRoute);
                Vector nbVector = new Vector();
                addNeighbor(nbVector, currentRoute.pos, -1, 0); // 左
                addNeighbor(nbVector, currentRoute.pos, 0, -1); // 上
                addNeighbor(nbVector, currentRoute.pos, 1, 0); // 右
                addNeighbor(nbVector, currentRoute.pos, 0, 1); // 下
                for (int i = 0; i < nbVector.size(); i++) {
                    Route nbRoute = (Route) nbVector.elementAt(i);
                    // Each neighbour is a fresh Route. Membership checks compare against routes
                    // already stored for the same cell, and takeTarget removes the stored route so
                    // that only one of the two is put back.
                    boolean flag1 = openList.searchTarget(nbRoute); // 在开放列表中
                    boolean flag2 = closeList.searchTarget(nbRoute); // 在关闭列表中
                    int newCost = currentRoute.cost + 1;
                    if (!flag1 && !flag2) {
                        nbRoute.cost = newCost;
                        nbRoute.heuristic = this.manhattanDistance(nbRoute.pos, destPos);
                        nbRoute.total = nbRoute.cost + nbRoute.heuristic;
                        nbRoute.parent = currentRoute;
                        openList.insertSorted(nbRoute);

                    } else if (flag1) {
                        Route otherRoute = openList.takeTarget(nbRoute.pos);
                        nbRoute.cost = newCost;
                        if (otherRoute.cost > nbRoute.cost) {
                            nbRoute.heuristic = this.manhattanDistance(nbRoute.pos, destPos);
                            nbRoute.total = nbRoute.cost + nbRoute.heuristic;
                            nbRoute.parent = currentRoute;
                            openList.insertSorted(nbRoute);
                        } else { // 原路线更优，放回
                            openList.insertSorted(otherRoute);
                        }
                    } else if (flag2) {
                        Route otherRoute = closeList.takeTarget(nbRoute.pos);
                        nbRoute.cost = newCost;
                        if (otherRoute.cost > nbRoute.cost) {
                            nbRoute.heuristic = this.manhattanDistance(nbRoute.pos, destPos);
                            nbRoute.total = nbRoute.cost + nbRoute.heuristic;
                            nbRoute.parent = currentRoute;
                            openList.insertSorted(nbRoute);
                        } else { // 原路线更优，放回
                            closeList.insertSorted(otherRoute);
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
            int h = Math.abs(getTileLevel(fromX + gridOriginX, fromY + gridOriginY) - getTileLevel(toX + gridOriginX, toY + gridOriginY));
            if (h > 1) { // 高度差超过1则不可通过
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
    private int getTileLevel(int gridX, int gridY) {
        // Example: 0x3012 gives (0x3000) >>> 12 = 3. Heights range from 0 to 15.
        return (attrMap[gridY][gridX] & 0xf000) >>> 12;
    }


    /// 【界面】

    /** 绘制已拥有武器的列表，每页6项 */
    private void drawSkillList(Graphics graphics) {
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

        // While fadeTimer is below 6, every owned weapon is drawn with no page limit. After that,
        // menuIndex below 6 shows the first six owned weapons, and higher values show the seventh
        // and later ones.
        if (fadeTimer < 6) {
            for (int i = 0; i < 8; i++) {
                // (value & 240) == 16 requires the high nibble to be exactly 1, so other
                // high-nibble values count as not owned.
                if ((flagMap[i][0] & 240) == 16) {
                    // Level 0 shows the first name, levels 1-3 show the first name with "+level",
                    // and level 4 or more shows the second name.
                    if (flagMap[i][1] == 0) {
                        // Each row is 20 pixels tall and starts at y 68; anchor 20 is Graphics.TOP
                        // | LEFT.
                        graphics.drawString(flag[i][0], 4, 68 + lineCount * 20, 20);
                    } else if (flagMap[i][1] < 4) {
                        graphics.drawString(flag[i][0] + "+" + flagMap[i][1], 4, 68 + lineCount * 20, 20);
                    } else {
                        graphics.drawString(flag[i][1], 4, 68 + lineCount * 20, 20);
                    }
    
                    // Example: level 2 with [2]=10 and [3]=5 shows "+20". The second column is
                    // level×[4], so it shows +0 at level 0.
                    graphics.drawString("+" + ((flagMap[i][2]) + flagMap[i][1] * (flagMap[i][3])), 102, 68 + lineCount * 20, 20);
                    graphics.drawString("+" + (flagMap[i][1] * (flagMap[i][4])), 142, 68 + lineCount * 20, 20);
    
                    lineCount++;
    
                }
            }
        } else if (menuIndex < 6) {
            for (int i = 0; i < 8; i++) {
                if ((flagMap[i][0] & 240) == 16) {
                    if (flagMap[i][1] == 0) {
                        graphics.drawString(flag[i][0], 4, 68 + lineCount * 20, 20);
                    } else if (flagMap[i][1] < 4) {
                        graphics.drawString(flag[i][0] + "+" + flagMap[i][1], 4, 68 + lineCount * 20, 20);
                    } else {
                        graphics.drawString(flag[i][1], 4, 68 + lineCount * 20, 20);
                    }

                    graphics.drawString("+" + ((flagMap[i][2]) + flagMap[i][1] * (flagMap[i][3])), 102, 68 + lineCount * 20, 20);
                    graphics.drawString("+" + (flagMap[i][1] * (flagMap[i][4])), 142, 68 + lineCount * 20, 20);

                    lineCount++;
                    if (lineCount >= 6) {
                        break;
                    }
                }
            }
        } else {
            for (int i = 0; i < 8; i++) {
                if ((flagMap[i][0] & 240) == 16) {
                    // Skips the first six owned weapons and draws the rest starting again at the
                    // top row, using lineCount-6.
                    if (lineCount < 6) {
                        lineCount++;
                    } else {
                        if (flagMap[i][1] == 0) {
                            graphics.drawString(flag[i][0], 4, 68 + (lineCount - 6) * 20, 20);
                        } else if (flagMap[i][1] < 4) {
                            graphics.drawString(flag[i][0] + "+" + flagMap[i][1], 4, 68 + (lineCount - 6) * 20, 20);
                        } else {
                            graphics.drawString(flag[i][1], 4, 68 + (lineCount - 6) * 20, 20);
                        }

                        graphics.drawString("+" + ((flagMap[i][2]) + flagMap[i][1] * (flagMap[i][3])), 102, 68 + (lineCount - 6) * 20, 20);
                        graphics.drawString("+" + (flagMap[i][1] * (flagMap[i][4])), 142, 68 + (lineCount - 6) * 20, 20);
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
        byte count = 0;

        for (short i = 0; i < 7; i++) {
            if (itemCounts[i] > 0) {
                if (count == slot) {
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

                count++;
            }
        }
    }

}
