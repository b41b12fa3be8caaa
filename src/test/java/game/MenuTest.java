/*
 * Drives the game canvas through its menus with simulated key presses and checks the effects
 * through fields read by reflection. The tests cover the preparation menu's weapon upgrade and
 * equip rules, the in-battle system menu, and the trial-time purchase prompt. Each test starts
 * from the title screen. The static paid flag is cleared after each test so one test's purchase
 * does not carry into the next.
 */
package game;

import static game.Emulator.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 9, 13 and 18: the preparation menu, the in-battle system menu and the trial limit. */
class MenuTest {
    private spook midlet;
    private GameCanvas canvas;

    @BeforeEach
    void start() {
        midlet = startAtTitle();
        canvas = midlet.canvas;
    }

    @AfterEach
    void stop() {
        // The paid flag is static and outlives the midlet, so it is reset here even though only
        // one test sets it.
        billing.Purchase.setPaid(false);
        Emulator.stop(midlet);
    }

    /** Confirms the highlighted weapon's action (0 upgrade, 1 equip) and returns the message. */
    private String weaponAction(int action) {
        // The first FIRE opens the action choice for the highlighted weapon. DOWN moves the choice
        // from upgrade to equip, and the second FIRE confirms it.
        canvas.keyPressed(FIRE);
        if (action == 1) {
            canvas.keyPressed(DOWN);
        }
        canvas.keyPressed(FIRE);
        String message = (String) get(canvas, "message");
        // Sub-state 2 is still showing the result message, so one more FIRE closes it and the next
        // call starts again from the weapon list.
        if (getInt(canvas, "battleSubState") == 2) {
            canvas.keyPressed(FIRE);
        }
        return message;
    }

    @Test
    void preparationMenuShowsStatusWeaponsItemsAndStartsBattle() {
        newGame(canvas);
        paint(canvas);
        canvas.keyPressed(RIGHT);
        assertEquals(1, canvas.menuIndex);
        paint(canvas);
        canvas.keyPressed(LEFT);
        assertEquals(0, canvas.menuIndex);

        // Weapon list: the hero's own weapon (row 0), the ally's, and a second hero weapon (row 1).
        canvas.weaponTable[1][0] = 16;
        // KEY_NUM1 opens page 2, the weapon list, and KEY_NUM3 further down opens page 3.
        // RIGHT_SOFT returns either page to page 1.
        canvas.keyPressed(Canvas.KEY_NUM1);
        assertEquals(2, getInt(canvas, "toolMenuPage"));
        paint(canvas);
        int attack = canvas.hero.attack;
        // The first two upgrades cost 200 and 250: 649 − 200 = 449, then 449 − 250 = 199. That
        // leaves too little for the third upgrade, which costs 400, so the shortage message
        // appears and the level stays at 2.
        canvas.souls = 649;
        int[] costs = {200, 250};
        for (int cost : costs) {
            int souls = canvas.souls;
            assertEquals("武器已强化", weaponAction(0));
            assertEquals(souls - cost, canvas.souls);
        }
        assertEquals(2, canvas.weaponTable[0][1]);
        // Each upgrade level adds 4 attack, so two levels add 8.
        assertEquals(attack + 2 * 4, canvas.hero.attack);
        assertEquals("没有足够魂魄数", weaponAction(0)); // 199 < 400
        assertEquals(2, canvas.weaponTable[0][1]);
        // The next two upgrades together cost exactly 900, so the weapon reaches level 4 with 0
        // souls left. After that, level 4 refuses any more upgrades and takes no souls, even with
        // 999 on hand.
        canvas.souls = 900;
        weaponAction(0);
        weaponAction(0);
        assertEquals(4, canvas.weaponTable[0][1]);
        assertEquals(0, canvas.souls);
        canvas.souls = 999;
        assertEquals("无法继续强化", weaponAction(0));
        assertEquals(999, canvas.souls);

        canvas.keyPressed(DOWN);
        weaponAction(1);
        assertEquals(1, canvas.hero.weaponIndex);
        // The expected value is measured from the attack read before any upgrade, not from the
        // upgraded one.
        assertEquals(attack - 16 + 30, canvas.hero.attack);
        canvas.keyPressed(RIGHT_SOFT);
        assertEquals(1, getInt(canvas, "toolMenuPage"));

        canvas.keyPressed(Canvas.KEY_NUM3);
        assertEquals(3, getInt(canvas, "toolMenuPage"));
        paint(canvas);
        canvas.keyPressed(RIGHT_SOFT);
        assertEquals(1, getInt(canvas, "toolMenuPage"));

        // "进入战斗？" offers 否 first: it only closes the prompt; 是 starts the battle.
        canvas.keyPressed(FIRE);
        paint(canvas);
        // The entry-prompt FIRE lands on 否 first, so the battle is not entered and the state stays
        // at 0x202, the preparation menu.
        canvas.keyPressed(FIRE);
        assertFalse((Boolean) get(canvas, "inBattle"));
        assertEquals(0x202, getInt(canvas, "state"));
        enterBattle(canvas);
    }

    @Test
    void systemMenuShowsGoalHelpAndLeavesToTitle() {
        newGame(canvas);
        enterBattle(canvas);
        // LEFT_SOFT opens the system menu as battle step 0x15. FIRE on its first entry shows the
        // goal as step 0x16, and RIGHT_SOFT goes back to the menu.
        canvas.keyPressed(LEFT_SOFT);
        assertEquals(0x15, canvas.battleStep);
        paint(canvas);
        canvas.keyPressed(FIRE);
        assertEquals(0x16, canvas.battleStep);
        paint(canvas);
        canvas.keyPressed(RIGHT_SOFT);
        assertEquals(0x15, canvas.battleStep);
        // Entry 1 closes the menu and returns to battle step 3.
        canvas.keyPressed(DOWN);
        canvas.keyPressed(FIRE);
        assertEquals(3, canvas.battleStep);

        canvas.keyPressed(LEFT_SOFT);
        canvas.keyPressed(DOWN);
        canvas.keyPressed(DOWN);
        canvas.keyPressed(FIRE);
        // Entry 2 opens help as state 0x500. The first RIGHT_SOFT returns to state 0x203 with the
        // system menu still open, and the second closes the menu, back to step 3.
        await("help", 5, () -> getInt(canvas, "state") == 0x500 && (Boolean) get(canvas, "setupDone"));
        paint(canvas);
        canvas.keyPressed(RIGHT_SOFT);
        assertEquals(0x203, getInt(canvas, "state"));
        canvas.keyPressed(RIGHT_SOFT);
        assertEquals(3, canvas.battleStep);
        paint(canvas);

        // Entry 3 leaves the battle for the title.
        canvas.keyPressed(LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            canvas.keyPressed(DOWN);
        }
        canvas.keyPressed(FIRE);
        await("the title again", 10, () -> getInt(canvas, "state") == 0x100 && (Boolean) get(canvas, "setupDone"));
    }

    @Test
    void trialLimitAsksToBuyAndUnpaidEndsGame() {
        long started = System.currentTimeMillis();
        canvas.keyPressed(FIRE);
        await("the purchase prompt", 70, () -> getInt(canvas, "state") == 0x700);
        // The unpaid trial limit is reached only after more than 38 s of play. By then, gravity
        // holds the interrupted state, whose high byte 0x200 is a play state.
        assertTrue(System.currentTimeMillis() - started > 38000);
        assertEquals(0x200, getInt(canvas, "gravity") & 0xff00);
        paint(canvas);
        // LEFT_SOFT asks to buy, and with the purchase unpaid the game ends.
        canvas.keyPressed(LEFT_SOFT);
        await("the end of the game", 2, () -> canvas.gameOver);
    }

    @Test
    void paidPurchaseResumesForGoodAndDeclineEndsGame() {
        set(canvas, "dropTimer", 39);
        // With dropTimer already at 39, the prompt comes within the 5-second wait instead of after
        // the 38-plus seconds the unpaid test measures.
        canvas.keyPressed(FIRE);
        await("the purchase prompt", 5, () -> getInt(canvas, "state") == 0x700);
        int interrupted = getInt(canvas, "gravity");
        billing.Purchase.setPaid(true);
        canvas.keyPressed(LEFT_SOFT);
        await("play again", 2, () -> getInt(canvas, "state") != 0x700);
        // Once paid, the game resumes in exactly the state saved in gravity when the prompt
        // interrupted it.
        assertEquals(interrupted, getInt(canvas, "state"));
        // Two more seconds without the prompt returning show that a paid purchase lifts the limit
        // rather than only postponing it.
        spook.sleep(2000);
        assertNotEquals(0x700, getInt(canvas, "state"));
        assertFalse(canvas.gameOver);
        Emulator.stop(midlet);

        billing.Purchase.setPaid(false);
        // The second half restarts unpaid through this test class's own setup method, then
        // declines with RIGHT_SOFT.
        start();
        set(canvas, "dropTimer", 39);
        canvas.keyPressed(FIRE);
        await("the purchase prompt", 5, () -> getInt(canvas, "state") == 0x700);
        canvas.keyPressed(RIGHT_SOFT);
        await("the end of the game", 2, () -> canvas.gameOver);
    }
}
