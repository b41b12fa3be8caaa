/*
 * Exercises the unit classes' combat rules directly, with the game thread stopped, so only the
 * test's calls and paints advance the units. Damage rolls, damage spread over targets, hits and
 * heals, levelling and an enemy's hit-then-death sequence are checked with exact numbers. Paint
 * and drawSprite calls stand in for frames, so each count of calls is a count of animation frames.
 * The targets helper writes the candidate list, which applyDamage reads and which the death steps
 * add to.
 */
package game;

import static game.Emulator.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules of the unit classes: damage, experience, hits and heals, levels, an enemy's death. */
class UnitRulesTest {
    private spook midlet;
    private GameCanvas canvas;
    private ThunderRole hero;
    private Graphics g;

    /** A game whose canvas is built, with its own thread stopped so only the test moves the units. */
    @BeforeEach
    void start() {
        midlet = startAtTitle();
        canvas = midlet.canvas;
        // The canvas is kept for its fields while its thread is stopped. The short sleep lets the
        // last frame finish before units are built.
        Emulator.stop(midlet);
        spook.sleep(200);
        g = Image.createImage(240, 320).getGraphics();
        set(canvas, "digitImage", spook.loadImage("special/num.png"));
        hero = new ThunderRole(midlet);
        hero.updateStats();
    }

    private Vector<Object> targets(Object... units) {
        Vector<Object> v = new Vector<Object>();
        for (Object unit : units) {
            v.addElement(unit);
        }
        canvas.candidates = v;
        return v;
    }

    @Test
    void rollDamageMissesHitsOrDoubles() {
        hero.attack = 50;
        boolean[] seen = new boolean[3];
        // 3000 rolls make all three outcomes near certain: result 1 misses for 0, result 2 doubles
        // to 100, and a plain hit falls from 35 to 50, that is 70% to 100% of attack 50.
        for (int i = 0; i < 3000; i++) {
            int damage = hero.rollDamage();
            int result = canvas.actionResult;
            seen[result] = true;
            if (result == 1) {
                assertEquals(0, damage);
            } else if (result == 2) {
                assertEquals(100, damage);
            } else {
                assertTrue(damage >= 35 && damage <= 50, "damage " + damage);
            }
        }
        assertArrayEquals(new boolean[] {true, true, true}, seen);
    }

    @Test
    void applyDamageScalesByKindClampsToRemainingHpAndEarnsExperience() {
        EnemyThunder thunder = new EnemyThunder(midlet);
        thunder.setup(1, 0, 0);
        EnemyAttack soldier = new EnemyAttack(midlet);
        soldier.setup(0, 1, 0);
        soldier.hp = 20;
        targets(thunder, soldier);
        hero.applyDamage(3, 100);
        // The thunder enemy takes 47/50 of the 100, which is 94, and the soldier's share is cut to
        // its remaining 20 hp. The experience is 300·94/250 = 112 plus 125·20/150 = 16, giving
        // 128.
        assertEquals(100 * 47 / 50, thunder.pendingDamage);
        assertEquals(20, soldier.pendingDamage);
        assertEquals(3, thunder.state);
        assertEquals(3, soldier.state);
        int earned = 300 * 94 / 250 + 125 * 20 / 150;
        assertEquals(earned, canvas.expGained);
        assertEquals(earned, hero.exp);

        // A zero hit leaves pendingDamage at 0 and earns no further experience.
        hero.applyDamage(4, 0);
        assertEquals(0, thunder.pendingDamage);
        assertEquals(4, soldier.state);
        assertEquals(earned, hero.exp);
    }

    private void paint(Role unit, int times) {
        for (int i = 0; i < times; i++) {
            unit.paint(g);
        }
    }

    @Test
    void beginHitClampsDamageToHpAndHealingToMaxHp() {
        int max = hero.getMaxHp();
        hero.state = 256;
        hero.hp = 30;
        // Twelve paints are enough for the hit to land. A hit of 80 on 30 hp stops at 0, and the
        // fallen hero joins candidates.
        hero.beginHit(80, (short) 256, 1, 0);
        paint(hero, 12);
        assertEquals(0, hero.hp);
        assertTrue(canvas.candidates.contains(hero));

        hero.hp = (short) (max - 20);
        // A negative hit heals. Healing 30 from max − 20 stops at max, while healing 10 reaches
        // max − 10.
        hero.beginHit(-30, (short) 256, 1, 0);
        paint(hero, 12);
        assertEquals(max, hero.hp);
        hero.hp = (short) (max - 20);
        hero.beginHit(-10, (short) 256, 1, 0);
        paint(hero, 12);
        assertEquals(max - 10, hero.hp);
    }

    @Test
    void tryLevelUpNeedsThresholdGainsOneLevelAndStopsAtTen() {
        hero.hp = 1;
        // At level 1 the threshold is 250, so 260 gives level 2 with 10 left over and a full heal.
        // At level 2 the threshold is 350: 1000 − 350 leaves 650, yet only one level is gained per
        // call. Level 10 takes no more, whatever the experience.
        hero.exp = 260;
        assertTrue(hero.tryLevelUp());
        assertEquals(2, hero.level);
        assertEquals(10, hero.exp);
        assertEquals(hero.getMaxHp(), hero.hp);
        assertFalse(hero.tryLevelUp());

        hero.exp = 1000;
        assertTrue(hero.tryLevelUp());
        assertEquals(3, hero.level);
        assertEquals(1000 - 350, hero.exp);

        hero.level = 10;
        hero.exp = 30000;
        assertFalse(hero.tryLevelUp());
        assertEquals(10, hero.level);
    }

    private void draw(Effect unit, int times) {
        for (int i = 0; i < times; i++) {
            unit.drawSprite(g);
        }
    }

    @Test
    void enemyIsHitThenCountedAsKilledThenDies() {
        canvas.enemy2StandImage = spook.loadImage("enemy/enemy2/stand.png");
        EnemyThunder thunder = new EnemyThunder(midlet);
        thunder.setup(1, 1, 0);
        thunder.hp = 40;
        targets(thunder);
        hero.applyDamage(3, 100);
        canvas.candidates = null;
        canvas.commandReady = false;
        canvas.effectImages = null;
        canvas.enemiesKilled = 0;

        // The hit animation takes seven draws. Only the seventh returns the enemy to state 0 and
        // sets commandReady.
        draw(thunder, 6);
        assertFalse(canvas.commandReady);
        draw(thunder, 1);
        assertEquals(0, thunder.state);
        assertTrue(canvas.commandReady);

        // Ten more draws settle the 94-point hit on 40 hp at 0, count one kill and add the enemy
        // to candidates.
        draw(thunder, 10);
        assertEquals(0, thunder.hp);
        assertTrue(canvas.candidates.contains(thunder));
        assertEquals(1, canvas.enemiesKilled);

        thunder.state = 6;
        thunder.frame = 0;
        // The death animation from state 6, frame 0, loads effect image 0 and takes ten draws to
        // reach state 7.
        draw(thunder, 9);
        assertEquals(6, thunder.state);
        assertNotNull(canvas.effectImages[0]);
        draw(thunder, 1);
        assertEquals(7, thunder.state);
    }
}
