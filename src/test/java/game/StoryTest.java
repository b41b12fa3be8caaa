/*
 * Plays the story end to end through key presses and reflective reads of the canvas: the new-game
 * intro and first dialogue, every chapter up to the ending, a defeat, and saving followed by
 * continuing. op() exposes the running script opcode, so tests can wait for points such as the
 * chapter card (20), the goal banner (21) or the save prompt (38). winBattle forces every spawned
 * enemy to die so a chapter can be cleared quickly. The purchase is marked paid before each test,
 * so the trial limit cannot end these long runs. The save record is deleted afterwards, so no test
 * inherits another's saved game.
 */
package game;

import static game.Emulator.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import billing.Purchase;

/** Jobs 3, 10, 11 and 12: new game, the chapters to the ending, game over, save and continue. */
class StoryTest {
    private spook midlet;
    private GameCanvas canvas;

    @BeforeEach
    void start() {
        // Set before the game starts, because the trial limit runs from the moment play begins.
        Purchase.setPaid(true);
        restart();
    }

    private void restart() {
        midlet = startAtTitle();
        canvas = midlet.canvas;
    }

    @AfterEach
    void stop() throws Exception {
        Emulator.stop(midlet);
        Purchase.setPaid(false);
        try {
            // Deleting the store makes the title offer no saved game to the next test. Failure is
            // ignored because most tests never save.
            RecordStore.deleteRecordStore("sot");
        } catch (Exception none) {
            // no game was saved
        }
    }

    private int state() {
        return getInt(canvas, "state");
    }

    private Role unit(String name) {
        return (Role) get(canvas, name);
    }

    /** The script opcode being run, or -1 while the script is idle. */
    private int op() {
        // inputMode 1 is taken to mean the script is running, so the opcode field is only trusted
        // then.
        return getInt(canvas, "inputMode") == 1 ? getInt(canvas, "opcode") : -1;
    }

    @Test
    void newGameShowsIntroThenChapterZeroOpens() {
        canvas.keyPressed(FIRE);
        for (int page = 0; page < 3; page++) {
            final int p = page;
            await("intro page " + page, 10, () -> state() == 0x200 && getInt(canvas, "textPage") == p);
        }
        await("the chapter card", 10, () -> op() == 20 && state() == 0x201 && canvas.chapter == 0);
        // FIRE is pressed only while row 0's text is up, skipping to row 1. Row 1 is then left to
        // type itself. Index 15 is the last character of its first 16-character page, the two
        // lines of eight.
        await("the second row, typed in up to its first page end", 10, () -> {
            if (op() == 13 && getInt(canvas, "dialogueRow") == 0 && get(canvas, "message") != null) {
                canvas.keyPressed(FIRE);
            }
            return getInt(canvas, "dialogueRow") == 1 && getInt(canvas, "textIndex") == 15;
        });
        assertEquals(midlet.dialogues[1][1], get(canvas, "message"));
        paint(canvas); // portrait and the page's two lines of eight
        canvas.keyPressed(FIRE);
        // textIndex / 16 is the page number, so index 16 or later means page 1.
        assertEquals(1, getInt(canvas, "textIndex") / 16, "FIRE turns to the second page of the row");
        readUntil("the goal banner", 20, canvas, () -> op() == 21);
        await("the preparation menu", 10, () -> state() == 0x202);
    }

    /**
     * In battle: every enemy this chapter spawned takes a lethal hit, which its own drawing counts as a
     * kill; it is left dead as the death steps leave it; then the hero's unit menu opens, where the
     * chapter goal is checked.
     */
    private void winBattle() {
        final List<Effect> foes = new ArrayList<Effect>();
        for (String pool : new String[] {"zombies", "wizards", "thunderGods", "kappas"}) {
            // A pool may be null when the chapter did not spawn that kind, so the loop condition
            // checks for null before reading the length.
            Object[] units = (Object[]) get(canvas, pool);
            for (int i = 0; units != null && i < units.length; i++) {
                foes.add((Effect) units[i]);
            }
        }
        for (String single : new String[] {"brother", "demonKing"}) {
            if (get(canvas, single) != null) {
                foes.add((Effect) get(canvas, single));
            }
        }
        for (Effect foe : foes) {
            // A pending hit equal to the remaining hp is lethal, and the enemy's own drawing turns
            // it into a counted kill, as UnitRulesTest shows.
            foe.pendingDamage = foe.hp;
        }
        await("the kills counted", 5, () -> canvas.enemiesKilled >= foes.size());
        for (Effect foe : foes) {
            // State 7 is where the death animation leaves an enemy.
            foe.state = 7;
        }
        // The death steps add fallen units to candidates, so the list is cleared before FIRE opens
        // the hero's unit menu, where the goal is checked.
        canvas.candidates = null;
        canvas.keyPressed(FIRE);
    }

    @Test
    void chaptersRunToTheEndingThenTitle() {
        newGame(canvas);
        // Chapters 0 to 7 each end at the save prompt, where RIGHT_SOFT goes on without saving.
        // The ninth battle, chapter 8, leads to the ending instead.
        for (int chapter = 0; chapter < 8; chapter++) {
            enterBattle(canvas);
            winBattle();
            readUntil("the save prompt after chapter " + chapter, 60, canvas, () -> op() == 38);
            canvas.keyPressed(RIGHT_SOFT);
            final int next = chapter + 1;
            readUntil("chapter " + next, 60, canvas, () -> state() == 0x202 && canvas.chapter == next);
        }
        enterBattle(canvas);
        winBattle();
        readUntil("the ending", 60, canvas, () -> state() == 0x204);
        await("the title", 30, () -> state() == 0x100);
    }

    /** Moves the battle cursor onto the unit, one key a frame. */
    private void select(final Role unit) {
        await("the cursor on the unit", 5, () -> {
            int dx = unit.tileX - getInt(canvas, "cursorX"), dy = unit.tileY - getInt(canvas, "cursorY");
            if (dx != 0 || dy != 0) {
                // Horizontal distance is closed first, then vertical. The 120 ms pause lets each
                // key land in its own frame.
                canvas.keyPressed(dx > 0 ? RIGHT : dx < 0 ? LEFT : dy > 0 ? DOWN : UP);
                spook.sleep(120);
            }
            return dx == 0 && dy == 0;
        });
    }

    /** Unit menu entry 4, 待机. */
    private void standBy(Role unit) {
        select(unit);
        canvas.keyPressed(FIRE);
        // Four DOWNs from entry 0 reach entry 4, and FIRE confirms it.
        for (int i = 0; i < 4; i++) {
            canvas.keyPressed(DOWN);
        }
        canvas.keyPressed(FIRE);
    }

    @Test
    void fallenPartyHearsTheVillainThenTitle() {
        newGame(canvas);
        enterBattle(canvas);
        // With 1 hp each, any enemy hit defeats the party.
        canvas.hero.hp = 1;
        unit("windAlly").hp = 1;
        // The hero walks toward the enemies, both wait, and the enemy turns follow.
        select(canvas.hero);
        canvas.keyPressed(FIRE);
        canvas.keyPressed(FIRE);
        final ThunderRole hero = canvas.hero;
        await("the move chosen", 5, () -> {
            int dx = 10 - getInt(canvas, "cursorX"), dy = 11 - getInt(canvas, "cursorY");
            if (dx != 0 || dy != 0) {
                // Only LEFT and UP are pressed, so the target tile (10, 11) must lie left of or
                // above the hero's start.
                canvas.keyPressed(dx < 0 ? LEFT : UP);
                spook.sleep(120);
                return false;
            }
            canvas.keyPressed(FIRE);
            return true;
        });
        await("the walk", 10, () -> hero.tileX == 10 && hero.tileY == 11 && getInt(canvas, "battleStep") == 4);
        // After the walk the unit menu opens again, and entry 4 makes the hero wait there.
        for (int i = 0; i < 4; i++) {
            canvas.keyPressed(DOWN);
        }
        canvas.keyPressed(FIRE);
        standBy(unit("windAlly"));
        // At most three enemy rounds are allowed. After each one, the members still able to act
        // are made to wait until the defeat state 0x205 appears.
        for (int turn = 0; turn < 3 && state() != 0x205; turn++) {
            await("the next turn or defeat", 30, () -> state() == 0x205 || getInt(canvas, "battleStep") == 3);
            for (Role member : new Role[] {canvas.hero, unit("windAlly")}) {
                if (state() != 0x205 && (member.state & 0xff00) != 0) {
                    standBy(member);
                }
            }
        }
        await("the villain's speech", 30, () -> state() == 0x205);
        await("the title", 30, () -> state() == 0x100);
    }

    @Test
    void savedGameContinuesAtTheNextChapter() {
        newGame(canvas);
        enterBattle(canvas);
        winBattle();
        readUntil("the save prompt", 30, canvas, () -> op() == 38);
        // LEFT_SOFT at the save prompt saves, unlike RIGHT_SOFT in the chapter run.
        canvas.keyPressed(LEFT_SOFT);
        Emulator.stop(midlet);
        restart();
        // Title entry 1, one DOWN from the top, continues the saved game. It should open at
        // chapter 1, the one after the cleared chapter 0.
        canvas.keyPressed(DOWN);
        canvas.keyPressed(FIRE);
        readUntil("chapter 1's preparation menu", 30, canvas, () -> state() == 0x202);
        assertEquals(1, canvas.chapter);
    }

    private final List<Integer> values = new ArrayList<Integer>();
    /**
     * fill is the next value walk writes. When it is 0, walk only reads.
     */
    private int fill;

    /** Lists the saved fields in record order, first writing fill, fill + 1, ... into them if fill > 0. */
    private List<Integer> record(int from) {
        values.clear();
        fill = from;
        // These lists must follow the save record's field order, because the results are compared
        // position by position.
        for (String name : new String[] {"chapter", "souls", "triggerSlot", "bytecodePos", "weaponTable", "itemCounts", "triggerTable"}) {
            walk(get(canvas, name), canvas, name);
        }
        for (String member : new String[] {"hero", "windAlly", "mageAlly", "earthAlly"}) {
            for (String name : new String[] {"level", "exp", "weaponIndex", "baseHp", "baseMp", "skillTable"}) {
                walk(get(unit(member), name), unit(member), name);
            }
        }
        return new ArrayList<Integer>(values);
    }

    /**
     * Recurses through nested arrays down to the numbers in them. Each number is written back into
     * its own field or array slot, so owner and slot say where it lives.
     */
    private void walk(Object value, Object owner, Object slot) {
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                walk(Array.get(value, i), value, i);
            }
            return;
        }
        if (fill > 0) {
            int v = fill++;
            // The write keeps the element's type. A byte field keeps only the low 8 bits, so
            // record(1000) can store a wrapped value, and values then lists that wrapped value
            // rather than the counter.
            value = value instanceof Byte ? (Object) (byte) v : value instanceof Short ? (Object) (short) v : (Object) v;
            if (slot instanceof String) {
                set(owner, (String) slot, value);
            } else {
                Array.set(owner, (Integer) slot, value);
            }
        }
        values.add(((Number) value).intValue());
    }

    @Test
    void saveAndLoadRestoreEverySavedField() {
        // Each saved field gets a distinct value 1, 2, 3, …, then the fields are saved and
        // overwritten with 1000 onwards. Loading must bring back the first list exactly.
        List<Integer> saved = record(1);
        midlet.saveData(1);
        assertNotEquals(saved, record(1000));
        midlet.loadData(1);
        assertEquals(saved, record(0));
    }
}
