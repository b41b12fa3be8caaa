package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Effect for enemy attack.
 */
final class EnemyAttack extends Effect {
    /**
     * Initializes the enemy attack effect.
     *
     * @param game Owning game instance
     */
    EnemyAttack(spook game) {
        this.game = game;
        this.effectId = 5;
        this.baseRange = 150;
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
        this.range = 150;
        // Power grows by 2 per chapter, for example 35 + 2 * 3 = 41 in chapter 3, and is then cast
        // to short.
        this.power = (short)(35 + (this.game.canvas.chapter << 1));
        this.hits = 4;
        this.duration = 125;
    }

    /**
     * Loads the enemy attack image.
     */
    public final void loadAssets() {
        // The banner slot is shared with BossAttack; an image already present there is kept and
        // drawn instead.
        if (this.game.canvas.bannerImages == null) {
            this.game.canvas.bannerImages = new Image[1];
            this.game.canvas.bannerImages[0] =
                    spook.loadImage("enemy/enemy0/attack.png");
        }
        this.phase = 2;
        this.frame = 0;
        this.game.canvas.commandReady = false;
    }

    /**
     * Releases the enemy attack image.
     */
    public final void releaseAssets() {
        this.game.canvas.bannerImages[0] = null;
        this.game.canvas.bannerImages = null;
        // Here releasing also ends the effect, because drawAndFire calls this at frame 7 rather
        // than setting phase itself.
        this.phase = 0;
        System.gc();
    }

    /**
     * Draws the enemy's still image.
     *
     * @param g Graphics context
     */
    public final void drawFrame(Graphics g) {
        // Drawn with no clip, so the whole image is shown.
        g.drawImage(this.game.canvas.boxImage,
                this.posX + this.game.canvas.scrollX + 7,
                this.posY + this.game.canvas.scrollY - 18, 20);
    }

    /**
     * Draws the enemy's two-frame body animation.
     *
     * @param g Graphics context
     */
    public final void drawBody(Graphics g) {
        int sx = this.game.canvas.scrollX;
        int sy = this.game.canvas.scrollY;
        g.setClip(this.posX + sx + 5, this.posY + sy - 19, 23, 31);
        // The bomb sheet has two 23 px frames per facing: column = facing * 2 + frame % 2.
        g.drawImage(this.game.canvas.bombImage,
                this.posX + sx - (this.facing << 1) * 23 - this.frame % 2 * 23 + 5,
                this.posY + sy - 19, 20);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    /**
     * Draws an offset enemy sprite.
     *
     * @param g Graphics context
     * @param dx X offset
     * @param dy Y offset
     */
    public final void drawOffset(Graphics g, int dx, int dy) {
        g.setClip(this.posX + dx + this.game.canvas.scrollX + 5,
                this.posY - 20 + dy + this.game.canvas.scrollY, 23, 32);
        g.drawImage(this.game.canvas.arrowImage,
                this.posX - this.facing * 23 + dx + this.game.canvas.scrollX + 5,
                this.posY - 20 + dy + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    /**
     * Updates the enemy attack and damages the first candidate.
     *
     * @param g Graphics context
     */
    public final void drawAndFire(Graphics g) {
        int sx = this.game.canvas.scrollX;
        int sy = this.game.canvas.scrollY;
        g.setClip(this.posX + sx + 3, this.posY + sy - 20, 25, 32);
        // The banner sheet has two 25 px frames per facing, changing every 4 ticks. For example,
        // facing 1 at frame 5 gives column 2 + 1 = 3, a 75 px shift.
        g.drawImage(this.game.canvas.bannerImages[0],
                this.posX + sx + 3 - (this.facing << 1) * 25 - this.frame / 4 * 25,
                this.posY + sy - 20, 20);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
        // Only the first candidate is hit, once, at frame 2. For example, with power 41 and
        // defense 20, damage is 1681 / 20 = 84.
        if (this.frame == 2 && this.game.canvas.candidates != null) {
            Role hit =
                    (Role) this.game.canvas.candidates.elementAt(0);
            hit.beginHit(this.power * this.power / hit.defense,
                    (short) 260, this.targetX, this.targetY);
            this.game.canvas.candidates = null;
            System.gc();
        }
        // After this release bannerImages is null, so drawAndFire must not run again until
        // loadAssets.
        if (this.frame >= 7) {
            this.releaseAssets();
        }
    }

    /**
     * Draws the enemy hurt animation during the first frames.
     *
     * @param g Graphics context
     */
    public final void drawAfterimage(Graphics g) {
        if (this.frame <= 8) {
            g.setClip(this.posX + this.game.canvas.scrollX + 5,
                    this.posY - 20 + this.game.canvas.scrollY, 23, 32);
            g.drawImage(this.game.canvas.arrowImage,
                    this.posX - this.frame % 4 * 23
                    + this.game.canvas.scrollX + 5,
                    this.posY - 20 + this.game.canvas.scrollY, 20);
            g.setClip(0, 0, this.clipWidth, this.clipHeight);
        }
    }
}
