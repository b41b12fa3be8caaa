package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Boss-specific effect covering both movement and attack.
 */
final class BossAttack extends Effect {
    /**
     * Initializes the boss effect state.
     *
     * @param game Owning game instance
     */
    BossAttack(spook game) {
        // The boss effect has the longest range, highest power and most hits of these effects.
        this.game = game;
        this.effectId = 10;
        this.baseRange = 1500;
    }

    /**
     * Sets the target for the effect.
     *
     * @param targetX Target tile X
     * @param targetY Target tile Y
     * @param facing Facing direction
     */
    public final void setup(int targetX, int targetY, int facing) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.facing = facing;
        this.range = 1500;
        this.power = 80;
        this.hits = 5;
        this.duration = 2000;
    }

    /**
     * Draws the idle boss posture.
     *
     * @param g Graphics context
     */
    public final void drawFrame(Graphics g) {
        // The 25x36 clip shows one facing column of the boss stand sheet.
        g.setClip(this.posX + this.game.canvas.scrollX + 4,
                this.posY - 24 + this.game.canvas.scrollY, 25, 36);
        g.drawImage(this.game.canvas.bossStandImage,
                this.posX + this.game.canvas.scrollX + 4 - this.facing * 25,
                this.posY - 24 + this.game.canvas.scrollY,
                20);
        g.setClip(0, 0, this.game.canvas.screenWidth, this.game.canvas.screenHeight);
    }

    /**
     * Loads boss effect assets.
     */
    public final void loadAssets() {
        if (this.game.canvas.effectImages == null) {
            this.game.canvas.effectImages = new Image[2];
            this.game.canvas.effectImages[0] =
                    spook.loadImage("effect/magic.png");
            this.game.canvas.effectImages[1] =
                    spook.loadImage("effect/boss.png");
            this.game.canvas.effectSizes[0] = 40;
            this.game.canvas.effectSizes[1] = 40;
            if (this.game.canvas.bannerImages == null) {
                this.game.canvas.bannerImages = new Image[1];
                this.game.canvas.bannerImages[0] =
                        spook.loadImage("boss/attack.png");
            }
        }
        this.phase = 2;
        this.frame = 0;
        this.game.canvas.commandReady = false;
    }

    /**
     * Releases boss effect assets.
     */
    public final void releaseAssets() {
        // Clears both shared slots; both must be non-null at this point.
        this.game.canvas.effectImages[0] = null;
        this.game.canvas.effectImages[1] = null;
        this.game.canvas.effectImages = null;
        this.game.canvas.bannerImages[0] = null;
        this.game.canvas.bannerImages = null;
        System.gc();
    }

    /**
     * Draws a boss in movement.
     *
     * @param g Graphics context
     */
    public final void drawBody(Graphics g) {
        g.setClip(this.posX + this.game.canvas.scrollX + 1,
                this.posY - 25 + this.game.canvas.scrollY, 30, 37);
        // The move sheet has two 30 px frames per facing: column = facing * 2 + frame % 2.
        g.drawImage(this.game.canvas.bossMoveImage,
                this.posX - this.frame % 2 * 30 - (this.facing * 30 << 1)
                + this.game.canvas.scrollX + 1,
                this.posY - 25 + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    /**
     * Draws an offset boss standing sprite.
     *
     * @param g Graphics context
     * @param dx X offset
     * @param dy Y offset
     */
    public final void drawOffset(Graphics g, int dx, int dy) {
        g.setClip(this.posX + this.game.canvas.scrollX + 4 + dx,
                this.posY - 24 + this.game.canvas.scrollY + dy, 25, 36);
        g.drawImage(this.game.canvas.bossStandImage,
                this.posX + this.game.canvas.scrollX + 4 - this.facing * 25 + dx,
                this.posY - 24 + this.game.canvas.scrollY + dy, 20);
        g.setClip(0, 0, this.game.canvas.screenWidth, this.game.canvas.screenHeight);
    }

    /**
     * Updates the boss attack and applies damage to every candidate.
     *
     * @param g Graphics context
     */
    public final void drawAndFire(Graphics g) {
        g.setClip(this.posX + this.game.canvas.scrollX - 2,
                this.posY - 28 + this.game.canvas.scrollY, 35, 40);
        // The banner sheet has 35 px frames, two per facing, advancing every 4 ticks: column =
        // facing * 2 + frame / 4.
        g.drawImage(this.game.canvas.bannerImages[0],
                this.posX - this.frame / 4 * 35 - (this.facing * 35 << 1)
                + this.game.canvas.scrollX - 2,
                this.posY - 28 + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
        // Unlike the single-target effects, every candidate is hit once.
        if (this.frame >= 7) {
            this.phase = 0;
            if (this.game.canvas.candidates != null) {
                for (int i = 0; i < this.game.canvas.candidates.size(); i++) {
                    Role hit =
                            (Role) this.game.canvas.candidates.elementAt(i);
                    // Damage is worked out per target from its own defense: 80 * 80 / 40 = 160
                    // against defense 40.
                    hit.beginHit(this.power * this.power / hit.defense,
                            (short) 261, this.targetX, this.targetY);
                    System.gc();
                }
                this.game.canvas.candidates = null;
                System.gc();
            }
        }
    }

    /**
     * Draws the boss standing frames during the first frames.
     *
     * @param g Graphics context
     */
    public final void drawAfterimage(Graphics g) {
        // For frames 0-8, cycles through the four facing columns of the stand sheet (frame % 4 *
        // 25).
        if (this.frame <= 8) {
            g.setClip(this.posX + this.game.canvas.scrollX + 4,
                    this.posY - 24 + this.game.canvas.scrollY, 25, 36);
            g.drawImage(this.game.canvas.bossStandImage,
                    this.posX + this.game.canvas.scrollX + 4
                    - this.frame % 4 * 25,
                    this.posY - 24 + this.game.canvas.scrollY, 20);
            g.setClip(0, 0, this.game.canvas.screenWidth, this.game.canvas.screenHeight);
        }
    }
}
