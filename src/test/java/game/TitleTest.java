/*
 * Starts the game from the logo and checks the title menu and what each entry does. The wrapping
 * cursor, help and about screens return to the title with RIGHT_SOFT, and the website and exit
 * entries end the game. choose moves the cursor down from entry 0 and confirms, so each entry's
 * number is its count of DOWN presses.
 */
package game;

import static game.Emulator.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 1, 2 and 14-17: the logo, the title menu and what its entries open. */
class TitleTest {
    private spook midlet;
    private GameCanvas canvas;

    @BeforeEach
    void start() {
        // Emulator.start is used rather than startAtTitle, so the logo state 0 can be seen before
        // the title.
        midlet = Emulator.start();
        canvas = midlet.canvas;
        // The logo screen comes first and stays for 20 frames.
        assertEquals(0, getInt(canvas, "state"));
        // A title state alone is not enough, because setupDone must also be true before keys are
        // handled on the new screen.
        await("the title menu", 10, () -> getInt(canvas, "state") == 0x100 && (Boolean) get(canvas, "setupDone"));
    }

    @AfterEach
    void stop() {
        Emulator.stop(midlet);
    }

    @Test
    void startShowsLogoThenTitleAndMenuWraps() {
        assertNotNull(((javax.microedition.lcdui.Image[]) get(canvas, "effectImages"))[0], "the title image");
        assertEquals(0, canvas.menuIndex);
        canvas.keyPressed(UP);
        // The title menu has six entries, 0 to 5, so UP from 0 wraps to 5 and DOWN from 5 wraps
        // back to 0.
        assertEquals(5, canvas.menuIndex);
        canvas.keyPressed(DOWN);
        assertEquals(0, canvas.menuIndex);
        canvas.keyPressed(DOWN);
        assertEquals(1, canvas.menuIndex);
    }

    private void choose(int entry) {
        for (int i = 0; i < entry; i++) {
            canvas.keyPressed(DOWN);
        }
        canvas.keyPressed(FIRE);
    }

    @Test
    void helpHasTwoPagesAndGoesBackToTitle() {
        choose(2);
        await("help", 5, () -> getInt(canvas, "state") == 0x500 && (Boolean) get(canvas, "setupDone"));
        // On the help screen, menuIndex is the page number, and DOWN and UP switch between its two
        // pages.
        canvas.keyPressed(DOWN);
        assertEquals(1, canvas.menuIndex);
        canvas.keyPressed(UP);
        assertEquals(0, canvas.menuIndex);
        canvas.keyPressed(RIGHT_SOFT);
        await("the title again", 5, () -> getInt(canvas, "state") == 0x100 && (Boolean) get(canvas, "setupDone"));
    }

    @Test
    void aboutGoesBackToTitle() {
        choose(3);
        await("about", 5, () -> getInt(canvas, "state") == 0x600 && (Boolean) get(canvas, "setupDone"));
        // FIRE is ignored on the about screen. Only RIGHT_SOFT leaves it.
        canvas.keyPressed(FIRE);
        assertEquals(0x600, getInt(canvas, "state"));
        canvas.keyPressed(RIGHT_SOFT);
        await("the title again", 5, () -> getInt(canvas, "state") == 0x100 && (Boolean) get(canvas, "setupDone"));
    }

    @Test
    void websiteIsRequestedThenGameQuits() {
        // The emulator's request log is cleared, so the size check counts only this entry's
        // request.
        requests.clear();
        choose(4);
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).startsWith("http://"));
        assertTrue(canvas.gameOver);
    }

    @Test
    void exitQuits() {
        choose(5);
        assertTrue(canvas.gameOver);
    }
}
