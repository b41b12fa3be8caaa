/*
 * Runs a turn-based battle on a 20x20 tile grid and manages the image sets the battle screen
 * draws. For the acting unit, moveEnemy and moveHero each run a small per-frame state machine kept
 * in battleSubState. In that machine the code finds party members in reach with buildMoveRange and
 * moveMask, picks the one with the shortest findPath route, and walks toward it node by node
 * through updateSkillMovement. It then attacks, waits out two frame timers, removes the hit
 * members and marks the unit done. The fields eventQueue, candidates, moveMask, pathIndex and
 * argsPending carry this work from frame to frame, so each case must leave them as the next case
 * expects. When findNearestTarget reports no further unit, resetDoneUnits clears the done marks
 * and turnCount advances.
 */
package fun;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    public static byte difficulty;
    public static byte battleIndex;
    /**
     * Frame timer for battle sub-states 5 and 6; each resets it to 0 on entry and waits for 16 and
     * 12 ticks respectively.
     */
    private short frameCounter = 0;
    /**
     * Set to 517 by the battle code once every party member's state has a zero high byte.
     */
    private short state;
    public short stage;
    /**
     * Mirrors health in slot 0 and ammo in slot 1, refreshed on every applyPendingMove call.
     */
    private int[] cursor = new int[2];
    public boolean running = false;
    public short viewX;
    public short viewY;
    public int scrollX;
    public int scrollY;
    /**
     * health and ammo are only changed here by applyPendingMove, which keeps them in the range 0
     * to 19.
     */
    public int health;
    public int ammo;
    /**
     * Pending adjustment code 1 to 4, consumed and cleared to 0 by applyPendingMove; any other
     * value changes nothing.
     */
    private byte keyAction;
    /**
     * Indexed [y][x]; codes 1 to 4 name the hero, allyStats, bossUnit and chest, as mapped by
     * addOccupant.
     */
    public byte[][] tileMap = new byte[20][20];
    /**
     * Square reach grid whose cell [i][z] covers tile (gridOriginX + z, gridOriginY + i); a 0 cell
     * counts as open. It is rebuilt for each query and dropped to null after use so the memory can
     * be reclaimed.
     */
    private byte[][] moveMask = null;
    /**
     * gridOriginX and gridOriginY give the tileMap position of moveMask's corner; every path node
     * offset is added to them to get an absolute tile.
     */
    private int gridOriginX;
    private int gridOriginY;
    private Image[] planeImages = new Image[10];
    private Image[] enemyFrames = new Image[12];
    private Image[] effectImages = new Image[5];
    private Image[] bulletFrames = new Image[5];

    private Image heroImage;
    private Image heroBadgeImage;
    private Image buttonImage;
    private Image cursorImage;
    private Image fightMenuImage;
    private Image[] cursorImages = new Image[2];
    public Image backImage;
    public Image coinImage;
    private Image bgImage;
    private Image[] arrowImages = new Image[2];
    private Image digitImage;
    /**
     * Stays null until assigned from outside; unloadImages clears each entry before dropping the
     * array.
     */
    public Image[] bannerImages = null;
    /**
     * Per-group unit counts in the order enemies, armors, effects, charms, boss, effect;
     * resetDoneUnits touches a group only when its count is positive.
     */
    private byte[] enemyCounts = new byte[6];
    public byte menuIndex;
    /**
     * Sub-state of the acting unit: 0 plans, 1 starts an attack, 2 waits for commandReady, 3 walks
     * the path, 4 finishes the unit, 5 and 6 time the hit and removal.
     */
    private byte battleSubState;
    /**
     * Gate for path stepping: a node is consumed only on a frame where this is true, and consuming
     * it sets it false again.
     */
    private boolean argsPending = true;
    private int turnCount;
    /**
     * Chooses which menuIndex updateMovingState sets when a path ends: 4 when true, 1 otherwise.
     */
    private boolean cancelMode;
    /**
     * Polled in sub-state 2; the battle only moves on to the hit timer once this is true.
     */
    public boolean commandReady;
    /**
     * Five effect slots, each holding id, alpha, x, y and tileY in that order; a slot counts as
     * free while its alpha is not positive.
     */
    private int[][] colorMap = new int[5][5];
    public Hero hero;
    private Ally allyStats;
    private BossUnit bossUnit;
    private Chest chest;
    public Enemy[] enemies = null;
    private Armor[] armors = null;
    private Effect[] effects = null;
    private Charm[] charms = null;
    private Boss boss = null;
    private EffectUnit effect = null;
    /**
     * Loads every battle image through spook.loadImage; bulletFrames slots 1 and 2 come from the
     * same file.
     */
    private void loadImages() {
        int i;
        for (i = 0; i < 10; i++) {
            planeImages[i] = spook.loadImage("background/plane" + i + ".png");
        }
        for (i = 0; i < 12; i++) {
            enemyFrames[i] = spook.loadImage("background/res" + i +
                                                 ".png");
        }
        for (i = 0; i < 5; i++) {
            effectImages[i] = spook.loadImage("background/wall" + i +
                                                  ".png");
        }
        bulletFrames[0] = spook.loadImage("background/wall0_L.png");
        bulletFrames[1] = spook.loadImage("background/wall12_L.png");
        bulletFrames[2] = spook.loadImage("background/wall12_L.png");
        bulletFrames[3] = spook.loadImage("background/wall3_L.png");
        bulletFrames[4] = spook.loadImage("background/wall00_L.png");

        heroImage = spook.loadImage("special/select.png");
        buttonImage = spook.loadImage("special/wordbar.png");
        heroBadgeImage = spook.loadImage("special/select_up.png");
        bgImage = spook.loadImage("special/menu_bg.png");
        digitImage = spook.loadImage("special/num.png");
        arrowImages[0] = spook.loadImage("special/pro0.png");
        arrowImages[1] = spook.loadImage("special/pro1.png");
        cursorImage = spook.loadImage("special/status.png");
        fightMenuImage = spook.loadImage("special/fightMenu.png");
        cursorImages[0] = spook.loadImage("special/fightMenu0.png");
        cursorImages[1] = spook.loadImage("special/fightMenu1.png");
        backImage = spook.loadImage("special/sleep.png");
        coinImage = spook.loadImage("special/end.png");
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
            enemyFrames[i] = null;
        }
        for (i = 0; i < 5; i++) {
            effectImages[i] = null;
        }
        bulletFrames[0] = null;
        bulletFrames[1] = null;
        bulletFrames[2] = null;
        bulletFrames[3] = null;
        bulletFrames[4] = null;
        heroImage = null;
        buttonImage = null;
        heroBadgeImage = null;
        bgImage = null;
        digitImage = null;
        arrowImages[0] = null;
        arrowImages[1] = null;
        cursorImage = null;
        fightMenuImage = null;
        cursorImages[0] = null;
        cursorImages[1] = null;
        backImage = null;
        coinImage = null;
        // moveImages and bannerImages can already be null, so each is checked before its entries
        // are cleared.
        if (moveImages != null) {
            for (i = 0; i < moveImages.length; i++) {
                moveImages[i] = null;
            }
            moveImages = null;
        }
        if (bannerImages != null) {
            for (i = 0; i < bannerImages.length; i++) {
                bannerImages[i] = null;
            }
            bannerImages = null;
        }
        // Runs after the image fields are cleared, so the following System.gc can reclaim both the
        // images and the battle state.
        resetBattle();
        clearTiles();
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
            enemyFrames[i] = spook.loadImage("background/res" + i +
                                                 ".png");
        }
        for (i = 0; i < 5; i++) {
            effectImages[i] = spook.loadImage("background/wall" + i +
                                                  ".png");
        }
    }

    /**
     * Moves unit toward the path node at pathIndex, converting the node offset to an absolute
     * tile; eventQueue must be non-null and pathIndex below its size. Unlike updateSkillMovement
     * it walks up to and including the final node.
     */
    private void updateMovingState(Unit unit, int v) {
        Node node = (Node)(eventQueue.elementAt(pathIndex));

        stepActor(unit, v, gridOriginX + node.offset[0],
                  gridOriginY + node.offset[1]);
        // State 257 is set on every call while walking and replaced by 256 once the last node is
        // passed.
        unit.state = 257;
        if (argsPending) {
            System.gc();
            pathIndex++;
            // With a five-node queue the path ends when pathIndex reaches 5; the queue is dropped
            // and activeSkill set to 4 before the menu is chosen.
            if (pathIndex >= eventQueue.size()) {
                unit.state = 256;
                eventQueue = null;
                System.gc();
                activeSkill = 4;
                if (cancelMode) {
                    menuIndex = 4;
                    return;
                }
                menuIndex = 1;
                return;
            }
            argsPending = false;
        }
    }

    /**
     * Current path from findPath, a Vector of Node objects whose offset pairs are relative to the
     * grid origin.
     */
    private Vector eventQueue = null;
    /**
     * Party members found in reach; after an attack the same Vector holds the members that get hit
     * and removed.
     */
    public Vector candidates = null;
    /**
     * Index of the next path node to walk to.
     */
    public int pathIndex = 0;
    public Image[] moveImages = null;

    /**
     * Turns every unit marked done (state 5) back to state 0 and active so a new round can start.
     * Groups with a zero count are skipped, so their arrays may be null.
     */
    private void resetDoneUnits() {
        if (enemyCounts[0] > 0) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].state == 5) {
                    enemies[i].state = 0;
                    enemies[i].inactive = false;
                }
            }
        }
        if (enemyCounts[1] > 0) {
            for (int i = 0; i < armors.length; i++) {
                if (armors[i].state == 5) {
                    armors[i].state = 0;
                    armors[i].inactive = false;
                }
            }
        }
        if (enemyCounts[2] > 0) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i].state == 5) {
                    effects[i].state = 0;
                    effects[i].inactive = false;
                }
            }
        }
        if (enemyCounts[3] > 0) {
            for (int i = 0; i < charms.length; i++) {
                if (charms[i].state == 5) {
                    charms[i].state = 0;
                    charms[i].inactive = false;
                }
            }
        }
        // boss and effect are single units rather than arrays, so each is checked directly.
        if (enemyCounts[4] > 0 && boss.state == 5) {
            boss.state = 0;
            boss.inactive = false;
        }
        if (enemyCounts[5] > 0 && effect.state == 5) {
            effect.state = 0;
            effect.inactive = false;
        }
    }

    // Collects the party members on the four tiles next to (x, y); null when there are none.
    private Vector neighborCells(int x, int y) {
        // Neighbours are added in the order right, left, down, up; moveEnemy's attack step takes
        // the first one, so this order decides its target.
        Vector vector = new Vector();
        // Bounds tests keep every index in 0 to 19, so a unit on an edge checks only its in-grid
        // neighbours.
        if (x + 1 <= 19) {
            addOccupant(vector, tileMap[y][x + 1]);
        }
        if (x - 1 >= 0) {
            addOccupant(vector, tileMap[y][x - 1]);
        }
        if (y + 1 <= 19) {
            addOccupant(vector, tileMap[y + 1][x]);
        }
        if (y - 1 >= 0) {
            addOccupant(vector, tileMap[y - 1][x]);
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
    public final void addOccupant(Vector vector, int type) {
        if (type > 0 && type < 5) {
            switch(type) {
            case 1:
                vector.addElement(hero);
                break;
            case 2:
                vector.addElement(allyStats);
                break;
            case 3:
                vector.addElement(bossUnit);
                break;
            case 4:
                vector.addElement(chest);
            default:
                break;
            }
        }
    }

    /**
     * Walks skill one node along eventQueue per argsPending pulse using moveActor, with state 1
     * while moving. It stops one node short of the end, so the last node, which is the target's
     * tile, is never entered.
     */
    private void updateSkillMovement(Skill skill, int v) {
        Node node = (Node)(eventQueue.elementAt(pathIndex));

        moveActor(skill, gridOriginX + node.offset[0],
                  gridOriginY +
                  node.offset[1]);
        skill.state = 1;
        if (argsPending) {
            pathIndex++;
            // With a size-6 queue, walking ends when pathIndex reaches 5; the unit idles in state
            // 0 and moveMask is dropped. eventQueue is left for the caller to clear.
            if (pathIndex >= eventQueue.size() - 1) {
                skill.state = 0;
                moveMask = null;
                System.gc();
                return;
            }
            argsPending = false;
        }
    }

    private byte attackStep;
    public short activeSkill;
    /**
     * Per-frame turn logic for an enemy-side unit, driven by battleSubState. v caps the steps
     * taken this turn: the walk in case 3 stops once pathIndex reaches v.
     */
    private void moveEnemy(Skill skill, int v) {
        int nearestd;
        switch (battleSubState) {
        case 0:
            // An inactive unit skips straight to the finishing step.
            if (skill.inactive) {
                battleSubState = 4;
                return;
            }
            // A party member already next to the unit means it attacks without moving.
            if (neighborCells(skill.tileX, skill.tileY) != null) {
                battleSubState = 1;
                return;
            }
            candidates = new Vector();
            // Candidates are members on open cells within speed + 2; a speed of 3 gives a reach of
            // 5.
            buildMoveRange(skill.speed + 2);
            int i;
            for (i = 0; i < moveMask.length; i++) {
                for (int z = 0; z < moveMask.length; z++) {
                    if (moveMask[i][z] == 0) {
                        addOccupant(candidates,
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
            buildMoveGrid(skill.tileX, skill.tileY, skill.speed + 2);
            nearestd = -1;
            int dist = -1;
            for (i = 0; i < candidates.size(); i++) {
                Unit unit = (Unit)(candidates.elementAt(i));
                // The target's own cell is opened only for this findPath call so the path can end
                // on it, then closed again to keep other searches off occupied tiles.
                moveMask[unit.tileY - gridOriginY][unit.tileX -
                    gridOriginX] = 0;
                eventQueue = findPath(unit.tileX - gridOriginX,
                                      unit.tileY - gridOriginY);
                moveMask[unit.tileY - gridOriginY][unit.tileX -
                    gridOriginX] = 1;
                System.gc();
                // Keeps the candidate with the fewest path nodes; on equal length the earlier
                // candidate wins because only a strictly shorter path replaces it.
                if (eventQueue != null) {
                    if (nearestd == -1) {
                        nearestd = eventQueue.size();
                        dist = i;
                    } else if (eventQueue.size() < nearestd) {
                        nearestd = eventQueue.size();
                        dist = i;
                    }
                    eventQueue = null;
                    System.gc();
                }
            }
            // Every candidate was unreachable, so the turn ends.
            if (nearestd == -1) {
                battleSubState = 4;
                candidates = null;
                moveMask = null;
                System.gc();
                return;
            }
            Unit unit = (Unit)(candidates.elementAt(dist));
            // The chosen path is computed again because the loop above discarded each path after
            // measuring it.
            moveMask[unit.tileY - gridOriginY][unit.tileX - gridOriginX] = 0;
            eventQueue = findPath(unit.tileX - gridOriginX,
                                  unit.tileY - gridOriginY);
            moveMask[unit.tileY - gridOriginY][unit.tileX - gridOriginX] = 1;
            candidates = null;
            moveMask = null;
            System.gc();
            battleSubState = 3;
            argsPending = false;
            pathIndex = 0;
            // Focus node is min(v - 1, size - 2): with v = 3 and 6 nodes it is node 2, and with v
            // = 10 it is node 4, the last tile before the target.
            Node node = (Node)(eventQueue.elementAt(v - 1 <
                                                    eventQueue.size() - 2 ?
                                                    (v - 1) :
                                                    (eventQueue.size() - 2)));
            setFocus(node.offset[0] + gridOriginX, node.offset[1] + gridOriginY);
            System.gc();
            return;
        case 1:
            // candidates is replaced by the neighbour list, which case 5 later uses as the set of
            // members hit.
            candidates = neighborCells(skill.tileX, skill.tileY);
            unit = (Unit)(candidates.elementAt(0));
            skill.direction = getDirection(skill.tileX, skill.tileY,
                                   unit.tileX, unit.tileY);
            Runtime.getRuntime().gc();
            skill.startAttack();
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
            updateSkillMovement(skill, v);
            // The walk continues while pathIndex is below both v and size - 1; with v = 3 and 6
            // nodes it stops at pathIndex 3.
            if (pathIndex < v) {
                if (pathIndex < (eventQueue.size() - 1)) {
                    break;
                }
            }
            pathIndex = 0;
            argsPending = true;
            skill.state = 0;
            eventQueue = null;
            System.gc();
            // After walking, the unit attacks only if a member is now adjacent, otherwise it is
            // finished.
            if (neighborCells(skill.tileX, skill.tileY) != null) {
                battleSubState = 1;
                return;
            } else {
                battleSubState = 4;
                return;
            }
        case 4:
            // State 5 marks the unit done until resetDoneUnits clears it.
            skill.state = 5;
            frameCounter = 0;
            // A positive result means another unit is still to act; otherwise the round ends, done
            // marks are cleared and turnCount advances.
            int temp = findNearestTarget();
            if (temp > 0) {
                battleSubState = 0;
                return;
            } else {
                activeSkill = 0;
                resetDoneUnits();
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
                        unit = (Unit)(candidates.elementAt(i));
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
            // After 12 more frames the hit members are removed and moveImages freed; moveImages
            // must be non-null at this point.
            if (frameCounter >= 12) {
                for (i = 0; i < candidates.size(); i++) {
                    unit = (Unit)(candidates.elementAt(i));
                    removeActor(unit);
                    System.gc();
                }
                for (i = 0; i < moveImages.length; i++) {
                    moveImages[i] = null;
                }
                moveImages = null;
                candidates = null;
                System.gc();
                battleSubState = 4;
                // Checks the high byte (mask 0xFF00) of each party member's state; when all four
                // are zero, state becomes 517 and its counters reset.
                if ( (hero.state & 0xFF00) == 0 &&
                    (allyStats.state & 0xFF00) == 0 &&
                    (bossUnit.state & 0xFF00) == 0 &&
                    (chest.state & 0xFF00) == 0) {
                    state = 517;
                    attackStep = 0;
                    frameCounter = 0;
                }
            }
        default:
            break;
        }
    }

    /**
     * Per-frame turn logic like moveEnemy, but it can attack from up to range 4 rather than only
     * adjacent tiles. Its walk length depends on skill.speed; v only widens the path search grid.
     */
    private void moveHero(Skill skill, int v) {
        Unit unit;
        Node node;
        int i;
        switch (battleSubState) {
        case 0:
            if (skill.inactive) {
                battleSubState = 4;
                return;
            }
            candidates = new Vector();
            // First checks for members within a fixed reach of 4; if any exist the unit attacks
            // without moving and the range-4 mask is rebuilt for the attack step.
            buildMoveRange(4);
            for (i = 0; i < moveMask.length; i++) {
                for (int z = 0; z < moveMask.length; z++) {
                    if (moveMask[i][z] == 0) {
                        addOccupant(candidates,
                                    tileMap[gridOriginY + i][gridOriginX + z]);
                    }
                }

            }

            moveMask = null;
            System.gc();
            if (candidates.size() > 0) {
                battleSubState = 1;
                buildMoveRange(4);
                return;
            }
            candidates = null;
            System.gc();
            candidates = new Vector();
            // With nobody in attack reach, it searches the wider reach speed + 3 for a member to
            // approach.
            buildMoveRange(skill.speed + 3);
            for (i = 0; i < moveMask.length; i++) {
                for (int z = 0; z < moveMask.length; z++) {
                    if (moveMask[i][z] == 0) {
                        addOccupant(candidates,
                                    tileMap[gridOriginY + i][gridOriginX + z]);
                    }
                }

            }

            moveMask = null;
            System.gc();
            if (candidates.size() > 0) {

                int nearestd = -1;
                int dist = -1;
                // The path grid size is speed + v - 3, so a larger v lets findPath consider longer
                // routes.
                buildMoveGrid(skill.tileX, skill.tileY,
                              (skill.speed + v - 3));
                for (i= 0; i < candidates.size(); i++) {
                    unit =  (Unit)(candidates.elementAt(i));

                    moveMask[unit.tileY - gridOriginY][unit.tileX -
                        gridOriginX] = 0;
                    eventQueue = findPath(unit.tileX - gridOriginX,
                                          unit.tileY - gridOriginY);
                    moveMask[unit.tileY - gridOriginY][unit.tileX -
                        gridOriginX] = 1;
                    System.gc();
                    if (eventQueue != null) {
                        if (nearestd == -1) {
                            nearestd = eventQueue.size();
                            dist = i;
                        } else if (eventQueue.size() < nearestd) {
                            nearestd = eventQueue.size();
                        dist = i;
                    }
                        eventQueue = null;
                        System.gc();
                    }
                }
                // No candidate had a route, so the unit is finished without moving.
                if (nearestd == -1) {
                    battleSubState = 4;
                    moveMask = null;
                    candidates = null;
                    System.gc();
                    return;
                }
                unit = (Unit)(candidates.elementAt(dist));
                moveMask[unit.tileY - gridOriginY][unit.tileX -
                    gridOriginX] = 0;
                eventQueue = findPath(unit.tileX - gridOriginX,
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
            argsPending = false;
            pathIndex = 0;
            // Focus node is min(2 * speed - 1, size - 3): with speed 2 and 8 nodes it is node 3.
            node = (Node)(eventQueue.
                          elementAt(((skill.speed << 1) - 1) <
                                    (eventQueue.size() - 3) ?
                                    ((skill.speed << 1) - 1) :
                                    (eventQueue.size() - 3)));
            setFocus(node.offset[0] + gridOriginX, node.offset[1] + gridOriginY);
            System.gc();
            return;
        case 1:
            int dist = 0;
            int nearestd = 0;
            for (i = 0; i < candidates.size(); i++) {
                unit = (Unit)(candidates.elementAt(i));
                // Picks the member with the smallest Manhattan distance; 0 serves as "not set
                // yet", and ties keep the earlier member.
                if (nearestd == 0) {
                    // Example: members at (5,5) and (3,4) with the unit at (2,2) give distances 6
                    // and 3, so the second is chosen.
                    nearestd = Math.abs(unit.tileX - skill.tileX) +
                        Math.abs(unit.tileY - skill.tileY);
                    dist = i;
                } else if ((Math.abs(unit.tileX - skill.tileX) +
                            Math.abs(unit.tileY - skill.tileY)) <
                           nearestd) {
                    nearestd = Math.abs(unit.tileX - skill.tileX) +
                        Math.abs(unit.tileY - skill.tileY);
                    dist = i;
                }
                System.gc();
            }
            unit = (Unit)(candidates.elementAt(dist));
            skill.direction = getDirection(skill.tileX, skill.tileY,
                                   unit.tileX, unit.tileY);
            Runtime.getRuntime().gc();
            skill.startAttack();
            battleSubState = 2;
            buildMoveRange(4);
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
            updateSkillMovement(skill, v);
            // The walk continues while pathIndex is below both 2 * speed and size - 2; with speed
            // 2 and 7 nodes it stops at 4.
            if (pathIndex < skill.speed << 1) {
                if (pathIndex < eventQueue.size() - 2) {
                    break;
                }
            }
            pathIndex = 0;
            argsPending = true;
            eventQueue = null;
            System.gc();
            skill.state = 0;
            candidates = new Vector();
            // After walking, the range-4 reach is checked again; members found there become the
            // targets of case 1.
            buildMoveRange(4);
            for (i = 0; i < moveMask.length; i++) {
                for (int z = 0; z < moveMask.length; z++) {
                    if (moveMask[i][z] == 0) {
                        addOccupant(candidates,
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
            skill.state = 5;
            frameCounter = 0;
            int temp = findNearestTarget();
            if (temp > 0) {
                battleSubState = 0;
                return;
            } else {
                activeSkill = 0;
                resetDoneUnits();
                turnCount++;
            }
            break;
        case 5:
            frameCounter++;
            if (frameCounter >= 16) {
                // The attack is ended before the hit members are marked, and pathIndex is reset
                // for the next unit.
                skill.finishAttack();
                pathIndex = 0;
                if (candidates != null && candidates.size() > 0) {
                    for (i = 0; i < candidates.size(); i++) {
                        unit = (Unit)(candidates.elementAt(i));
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
                    unit = (Unit)(candidates.elementAt(i));
                    removeActor(unit);
                    System.gc();
                }
                for (i = 0; i < moveImages.length; i++) {
                    moveImages[i] = null;
                }
                moveImages = null;
                candidates = null;
                System.gc();
                battleSubState = 4;
                // Same end-of-battle test as in moveEnemy: all four party members with a zero high
                // state byte set state to 517.
                if ( (hero.state & 0xFF00) == 0 &&
                    (allyStats.state & 0xFF00) == 0 &&
                    (bossUnit.state & 0xFF00) == 0 &&
                    (chest.state & 0xFF00) == 0) {
                    state = 517;
                    attackStep = 0;
                    frameCounter = 0;
                }
            }
            break;
        }
    }

    /**
     * Applies keyAction: 1 and 2 lower and raise ammo, 3 and 4 lower and raise health, each
     * clamped to 0 to 19. The result is then copied into cursor and keyAction is cleared.
     */
    private void applyPendingMove() {
        switch (keyAction) {
        case 1:
            if (ammo > 0) {
                ammo--;
            }
            break;
        case 2:
            // At the upper limit the value stays put: ammo at 19 with action 2 remains 19.
            if (ammo < 19) {
                ammo++;
            }
            break;
        case 3:
            if (health > 0) {
                health--;
            }
            break;
        case 4:
            if (health < 19) {
                health++;
            }
            break;
        }

        cursor[0] = health;
        cursor[1] = ammo;
        keyAction = 0;
    }

    // Stores the effect in the first slot whose second value is not positive.
    private void addEffect(int eid, int alpha, int x, int y, int tileY) {
        // If all five slots already have a positive alpha, the effect is dropped without any
        // change.
        for (int i = 0; i < 5; i++) {
            if (colorMap[i][1] <= 0) {
                colorMap[i][0] = eid;
                colorMap[i][1] = alpha;
                colorMap[i][2] = x;
                colorMap[i][3] = y;
                colorMap[i][4] = tileY;
                return;
            }
        }
    }
}
