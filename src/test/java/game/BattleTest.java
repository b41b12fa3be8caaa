/*
 * Plays chapter 0's battle in a running MicroEmulator game and checks the movement, target and
 * item rules beneath it. Each test gets a fresh MIDlet at the title menu with the player marked as
 * paid, so Emulator.await buys through the trial screen whenever it appears. The job tests go new
 * game, battle, then helpers that press keys and wait for battleStep values the game's own thread
 * reaches. The rule tests skip the battle and call private GameCanvas methods by reflection on
 * maps they fill in themselves.
 */
package game;

import static game.Emulator.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import billing.Purchase;

/**
 * Jobs 4-8 played in chapter 0's battle (hero at (12,12), 欣雨 at (13,12), three kind-5 enemies
 * near (8,8)), then the movement, target and item rules they rest on.
 */
class BattleTest {
    private spook midlet;
    private GameCanvas canvas;

    @BeforeEach
    void start() {
        // Must run before startAtTitle, because await only presses the buy key on screen 0x700
        // while Billing.purchase() is true.
        Purchase.setPaid(true);
        midlet = startAtTitle();
        canvas = midlet.canvas;
    }

    @AfterEach
    void stop() {
        // Setting gameOver ends this test's game thread; the next test starts its own MIDlet.
        Emulator.stop(midlet);
        Purchase.setPaid(false);
    }

    // ---- playing helpers ----

    private void battle() {
        newGame(canvas);
        enterBattle(canvas);
    }

    /** Presses a key once the battle takes keys, and lets a cursor step land. */
    private void key(int key) {
        // A key is only sent on battle screen 0x203 while the camera is still, and the wait after
        // it stops the next key from being pressed before keyAction returns to 0.
        await("the battle to take keys", 10, () -> getInt(canvas, "state") == 0x203 && !(Boolean) get(canvas, "cameraMoving"));
        canvas.keyPressed(key);
        await("the cursor step", 2, () -> getInt(canvas, "keyAction") == 0);
    }

    private void keys(int key, int times) {
        for (int i = 0; i < times; i++) {
            key(key);
        }
    }

    private void cursorTo(int x, int y) {
        // Columns are matched first, then rows: from (12,12) to (10,11) this presses LEFT, LEFT,
        // UP. The loop stops after 40 presses, and the assertion then reports where the cursor
        // ended.
        for (int i = 0; i < 40 && (canvas.cursorX != x || canvas.cursorY != y); i++) {
            key(canvas.cursorX != x ? (canvas.cursorX < x ? RIGHT : LEFT) : (canvas.cursorY < y ? DOWN : UP));
        }
        assertEquals(x + "," + y, canvas.cursorX + "," + canvas.cursorY, "the cursor");
    }

    private void step(int step, double seconds) {
        await("battle step " + step, seconds, () -> canvas.battleStep == step);
    }

    /** Picks the party unit at (x, y) and opens its menu. */
    private void pick(int x, int y) {
        cursorTo(x, y);
        key(FIRE);
        // battleStep 4 is the open unit menu.
        step(4, 2);
    }

    /** From the unit menu: 技能, the first listed skill. */
    private void castFirstSkill() {
        // The third entry is 技能; step 9 is the skill list, where FIRE takes the first skill.
        keys(DOWN, 2);
        key(FIRE);
        step(9, 2);
        key(FIRE);
    }

    /** Puts a spawned enemy on another tile, as script opcode 34 does (none is in reach at first). */
    private void place(Effect enemy, int x, int y) {
        // The map code moves with the enemy, so the old tile becomes free and the new one blocked.
        byte code = canvas.tileMap[enemy.tileY][enemy.tileX];
        canvas.tileMap[enemy.tileY][enemy.tileX] = 0;
        // Screen offsets follow the diamond grid: one column adds (+16, +8) and one row adds (-16,
        // +8), so moving by (+1, +3) shifts the sprite by (-32, +32). This must come before setup,
        // which overwrites tileX and tileY.
        enemy.x += (x - enemy.tileX - (y - enemy.tileY)) * 16;
        enemy.y += (x - enemy.tileX + y - enemy.tileY) * 8;
        enemy.setup(x, y, 1);
        canvas.tileMap[y][x] = code;
    }

    private Role ally() {
        return (Role) get(canvas, "windAlly");
    }

    private byte[] items() {
        return (byte[]) get(canvas, "itemCounts");
    }

    private Object call(String name, Object... args) {
        // The first declared method with that name and argument count is used; reflection failures
        // are rethrown unchecked.
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(canvas, args);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    // ---- jobs ----

    @Test
    void playerTurnMovesAttacksWaitsThenEnemyTurnStarts() {
        battle();
        EnemyAttack enemy = canvas.zombies[0];
        place(enemy, 9, 11);
        pick(12, 12);
        key(FIRE); // 移动
        step(5, 2);
        // (12,8) is four tiles from (12,12), so FIRE leaves the move target unchosen and
        // battleStep stays 5.
        cursorTo(12, 8); // four steps away: out of reach
        key(FIRE);
        assertEquals(5, canvas.battleStep);
        cursorTo(10, 11);
        key(FIRE);
        assertEquals(6, canvas.battleStep);
        step(4, 5);
        assertEquals(10, canvas.hero.tileX);
        assertEquals(11, canvas.hero.tileY);
        assertEquals(1, canvas.tileMap[11][10]);
        assertEquals(0, canvas.tileMap[12][12]);
        assertEquals(1, canvas.menuIndex); // 攻击 comes next

        key(FIRE);
        step(7, 2);
        cursorTo(9, 11);
        key(FIRE);
        assertEquals(8, canvas.battleStep);
        // State 3 is the hurt state of a normal attack, set once the blow lands.
        await("the blow", 5, () -> enemy.state == 3);
        int result = getInt(canvas, "actionResult");
        int blow = enemy.pendingDamage;
        int attack = canvas.hero.attack;
        if (result == 1) {
            assertEquals(0, blow);
        } else if (result == 0) {
            // A plain hit lies between 70% and 100% of attack, scaled by 45/50: attack 50 gives 31
            // to 45. A miss (result 1) does 0 and a double hit (result 2) does 2 * attack * 45 /
            // 50.
            assertTrue(blow >= attack * 70 / 100 * 45 / 50 && blow <= attack * 45 / 50, "hit " + blow);
        } else {
            assertEquals(2, result);
            assertEquals(attack * 2 * 45 / 50, blow);
        }
        // Step 18 (the exp banner) only comes when damage was dealt.
        if (blow > 0) {
            step(18, 5); // 经验值增加
            key(FIRE);
        }
        step(4, 5);
        // hp falls only after the damage number has risen for 20 frames, hence the wait.
        await("the damage", 3, () -> enemy.hp == 150 - blow);
        assertEquals(4, canvas.menuIndex); // moved and attacked: only 待机 is left

        key(FIRE);
        assertEquals(0x108, canvas.hero.state);
        assertEquals(3, canvas.battleStep);
        pick(13, 12);
        keys(DOWN, 4);
        key(FIRE);
        // Once both units have waited, battleStep 2 starts the enemy turn and both units return to
        // state 0x100.
        assertEquals(2, canvas.battleStep); // 敌军攻击
        assertEquals(0x100, canvas.hero.state);
        assertEquals(0x100, ally().state);
    }

    @Test
    void skillListGreysCostlySkillsAndAChosenSkillPaysMpAndLands() {
        battle();
        EnemyAttack enemy = canvas.zombies[0];
        place(enemy, 10, 12); // within 欣雨's skill reach of 4
        // With 6 mp the one skill in the list costs more than that, yet it is still listed; two
        // RIGHT_SOFT presses back out to step 4 and then step 3.
        canvas.hero.mp = 6; // 催眠术 costs 7
        pick(12, 12);
        castFirstSkill();
        assertEquals("催眠术", ((String[]) get(canvas, "skillLabels"))[0]);
        assertEquals(1, getInt(canvas, "listSize"));
        assertEquals(9, canvas.battleStep);
        key(RIGHT_SOFT);
        step(4, 2);
        key(RIGHT_SOFT);
        step(3, 2);

        Role ally = ally();
        int mp = ally.mp;
        pick(13, 12);
        castFirstSkill(); // 狂风骤雨, 9 mp
        step(10, 2);
        cursorTo(10, 12);
        key(FIRE);
        assertEquals(11, canvas.battleStep);
        step(18, 10);
        key(FIRE);
        step(4, 2);
        assertEquals(mp - 9, ally.mp);
        await("the damage", 3, () -> enemy.hp < 150);
    }

    @Test
    void itemUsedOnPartyMemberHealsAndCountGoesDown() {
        battle();
        // Slot 0 holds the herb kind.
        items()[0] = 2; // two herbs, +100 hp each
        Role ally = ally();
        ally.hp = 30;
        pick(12, 12);
        keys(DOWN, 3);
        key(FIRE); // 物品
        step(12, 2);
        key(FIRE);
        step(13, 2);
        cursorTo(13, 12);
        key(FIRE);
        assertEquals(14, canvas.battleStep);
        step(4, 10);
        assertEquals(1, items()[0]);
        await("the heal", 3, () -> ally.hp == ally.getMaxHp());
    }

    @Test
    void enemiesWalkOrShootThenNewTurnBegins() {
        battle();
        // Kinds 7, 9 and 10, spawned as script opcodes 23 and 22 do, each in reach of 欣雨 only.
        Emulator.set(canvas, "thunderGods", new EnemyThunder[] {new EnemyThunder(midlet)});
        Emulator.set(canvas, "brother", new ThunderSkill(midlet));
        Emulator.set(canvas, "demonKing", new BossAttack(midlet));
        Effect thunderGod = ((EnemyThunder[]) get(canvas, "thunderGods"))[0];
        Effect brother = (Effect) get(canvas, "brother");
        Effect demonKing = (Effect) get(canvas, "demonKing");
        // spawnEnemy is private, so it is reached through call.
        call("spawnEnemy", thunderGod, 16, 12, 1);
        call("spawnEnemy", brother, 13, 15, 1);
        call("spawnEnemy", demonKing, 13, 9, 1);
        Role ally = ally();
        ally.hp = 500;

        pick(12, 12);
        key(FIRE);
        step(5, 2);
        cursorTo(10, 11);
        key(FIRE);
        step(4, 5);
        keys(DOWN, 3);
        key(FIRE); // 待机
        pick(13, 12);
        keys(DOWN, 4);
        key(FIRE);
        step(15, 10);
        // Step 15 to step 0 covers the whole enemy turn; turnCount becoming 1 marks the new turn.
        step(0, 40);
        assertEquals(1, getInt(canvas, "turnCount"));
        int next = 0;
        for (EnemyAttack enemy : canvas.zombies) { // each started five steps from the hero
            int distance = Math.abs(enemy.tileX - 10) + Math.abs(enemy.tileY - 11);
            assertTrue(distance < 5, "walked toward the hero");
            next += distance == 1 ? 1 : 0;
        }
        assertTrue(next > 0);
        int blows = next;
        // Each adjacent zombie deals attack * attack / defense = 35 * 35 / 40 = 30, so the hero
        // ends at 100 - 30 per adjacent zombie.
        await("the blows", 3, () -> canvas.hero.hp == 100 - blows * (35 * 35 / 40));
        // These three kinds shoot from their tiles instead of walking.
        assertEquals(16, thunderGod.tileX);
        assertEquals(15, brother.tileY);
        assertEquals(9, demonKing.tileY);
        // The three shots deal 45*45/35 = 57, 70*70/35 = 140 and 80*80/35 = 182, leaving 500 - 379
        // = 121.
        await("the shots", 3, () -> ally.hp == 500 - 45 * 45 / 35 - 70 * 70 / 35 - 80 * 80 / 35);
        step(3, 10);
    }

    @Test
    void beatenEnemyDiesAndRewardsFollow() {
        battle();
        EnemyAttack enemy = canvas.zombies[0];
        place(enemy, 10, 12);
        enemy.hp = 30; // less than one 狂风骤雨
        Role ally = ally();
        ally.exp = 240; // 250 makes level 2
        pick(13, 12);
        castFirstSkill();
        step(10, 2);
        cursorTo(10, 12);
        key(FIRE);
        step(18, 15);
        assertEquals(7, enemy.state);
        assertEquals(0, canvas.tileMap[12][10]);
        assertEquals(2, ((byte[]) get(canvas, "enemyCounts"))[0]);
        assertEquals(1, canvas.enemiesKilled);
        // The reward is 125 * 30 / 150 = 25, using the 30 hp the enemy had left; 240 + 25 = 265
        // passes the 250 needed for level 2.
        assertEquals(125 * 30 / 150, canvas.expGained);
        assertEquals(240 + 125 * 30 / 150, ally.exp);

        int drop = getInt(canvas, "dropCode"); // random: 1..4, or 0 for none
        // A drop shows its banner and adds the item before the exp banner can be dismissed.
        if (drop > 0) {
            await("the drop banner and its item", 2,
                    () -> getInt(canvas, "inputMode") == 1 && getInt(canvas, "pickupMode") != 0 && items()[drop - 1] == 1);
            canvas.keyPressed(FIRE);
            assertEquals(0, getInt(canvas, "dropCode"));
        }
        key(FIRE); // 经验值增加
        assertEquals(19, canvas.battleStep);
        assertEquals(2, ally.level);
        // The four level-up pages end back in the unit menu at step 4.
        keys(FIRE, 4); // 等级上升 ... 智慧提高
        assertEquals(4, canvas.battleStep);
    }

    // ---- rules ----

    private String path(Object route) {
        // Joins the nodes as "x,y" pairs, from the start tile to the goal.
        StringBuilder text = new StringBuilder();
        for (Object node : (Vector<?>) route) {
            text.append(((Route) node).position[0]).append(',').append(((Route) node).position[1]).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    void moveGridClosesBlockedCellsAndPathsGoAroundThem() {
        canvas.tileMap = new byte[20][20];
        canvas.attrMap = new short[20][20];
        Emulator.set(canvas, "activeUnitType", 1);
        canvas.tileMap[5][5] = 1; // the unit at (5,5)
        canvas.tileMap[4][5] = 5; // an enemy north of it
        canvas.attrMap[5][6] = 0x0008; // a wall east of it
        canvas.attrMap[6][5] = 0x2000; // a cell two levels up south of it
        // The mask is centred on the unit: tile (x, y) maps to mask[y - 5 + 3][x - 5 + 3], with 0
        // open and 1 closed, so the enemy at (5,4) is mask[2][3] and the wall at (6,5) is
        // mask[3][4].
        call("buildMoveGrid", 5, 5, 3);
        byte[][] mask = (byte[][]) get(canvas, "moveMask");
        assertEquals(0, mask[3][3]);
        assertEquals(1, mask[2][3]);
        assertEquals(1, mask[3][4]);
        assertEquals(0, mask[4][3]);
        assertEquals(1, mask[0][0]); // outside the diamond
        // findPath takes mask coordinates; the enemy north blocks the straight way, so the path
        // goes west, north, then back east.
        assertEquals("3,3 2,3 2,2 2,1 3,1", path(call("findPath", 3, 1)));
        // The raised cell south stays open in the mask yet has no path, because it is two levels
        // up.
        assertNull(call("findPath", 3, 4)); // too steep to climb
        call("buildMoveGrid", 5, 5, 2);
        // With range 2 the centre is (2,2), and the only detour round the enemy leaves the
        // diamond.
        assertNull(call("findPath", 2, 0)); // the way round leaves the diamond
    }

    @Test
    void attackTargetsOffMapOrTooFarUpAreClosed() {
        canvas.attrMap = new short[20][20];
        canvas.attrMap[5][1] = 0x2000;
        canvas.attrMap[4][0] = 0x1000;
        canvas.cursorPos[0] = 0;
        canvas.cursorPos[1] = 5;
        call("buildAttackTargets", 0, 5, 1);
        byte[][] targets = (byte[][]) get(canvas, "targetCells");
        // Each entry is {x, y, closed}; the first four are east, west, south and north of the
        // unit.
        assertArrayEquals(new byte[] {1, 5, 1}, targets[0]); // two levels up
        assertArrayEquals(new byte[] {-1, 5, 1}, targets[1]); // off the map
        assertArrayEquals(new byte[] {0, 6, 0}, targets[2]);
        assertArrayEquals(new byte[] {0, 4, 0}, targets[3]); // one level up
        canvas.attrMap[5][7] = 0x2000;
        canvas.attrMap[5][8] = 0x3000;
        canvas.cursorPos[0] = 5;
        call("buildAttackTargets", 5, 5, 2);
        targets = (byte[][]) get(canvas, "targetCells");
        assertArrayEquals(new byte[] {8, 5, 1}, targets[3]);
        assertArrayEquals(new byte[] {7, 5, 0}, targets[14]);
    }

    @Test
    void itemSlotsCountOnlyStockAndEffectsClampToMax() {
        Role hero = canvas.hero;
        hero.hp = 10;
        hero.mp = 0;
        byte[] stock = items();
        stock[1] = 2; // +200 hp
        stock[3] = 1; // +50 mp
        // The second argument counts only kinds in stock: with kinds 1 and 3 stocked, slot 1 is
        // kind 3 (+50 mp) and slot 0 is kind 1, and each effect stops at the maximum.
        canvas.applyItemEffect(hero, (byte) 1);
        assertEquals(hero.getMaxMp(), hero.mp);
        assertEquals(0, stock[3]);
        canvas.applyItemEffect(hero, (byte) 0);
        assertEquals(hero.getMaxHp(), hero.hp);
        assertEquals(1, stock[1]);
        hero.hp = 10;
        // Once kind 3 is used up only one stocked kind is left, so slot 1 selects nothing: hp and
        // counts stay unchanged.
        canvas.applyItemEffect(hero, (byte) 1); // no second kind left
        assertEquals(10, hero.hp);
        assertEquals(1, stock[1]);
    }
}
