/*
 * The trial limit of screen 0x700. After about 40 seconds of play the run loop keeps the current
 * state in gravity and hands this scene the screen: it shows that the trial is over and offers to
 * buy the full game (left soft key) or to leave (right soft key). Buying asks the phone's billing
 * service; unpaid or declined ends the game, paid returns to the interrupted state for good.
 */
package game;

import javax.microedition.lcdui.Graphics;

import billing.Billing;

public final class Scene {
    private spook host;
    /** The key the player chose, handled by the next update: -22 buy, -21 leave, 0 none. */
    private int choice;

    Scene(spook host) {
        this.host = host;
    }

    /** Reads a decimal number, such as the trial length in seconds. */
    static int toInt(String s) {
        return Integer.parseInt(s);
    }

    /** Acts on the chosen key from the game thread, so the billing request never blocks input. */
    void update() {
        if (choice == -22 && Billing.purchase()) {
            choice = 0;
            // Paid: the trial clock stops for good and play goes on where it was.
            host.canvas.paused = true;
            host.canvas.leaveScene();
        } else if (choice != 0) {
            choice = 0;
            host.quit();
        }
    }

    void draw(Graphics g) {
        GameCanvas canvas = host.canvas;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
        g.setColor(255, 255, 255);
        g.drawString("试玩结束", canvas.screenWidth / 2, canvas.screenHeight / 2 - 20, 17);
        g.drawString("购买完整版继续游戏？", canvas.screenWidth / 2, canvas.screenHeight / 2 + 4, 17);
        g.drawString("购买", 0, canvas.screenHeight, 36);
        g.drawString("退出", canvas.screenWidth, canvas.screenHeight, 40);
    }

    /** Left soft key buys, right soft key leaves; other keys are ignored. */
    void handleKey(int n) {
        if (n == -22 || n == -21) {
            choice = n;
        }
    }
}
