package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The zombie, kind 5, drawn with the enemy0 images.
 */
final class EnemyAttack extends Effect {
    /**
     * Initializes the zombie.
     *
     * @param game Owning game instance
     */
    EnemyAttack(spook game) {
        this.game = game;
        this.kind = 5;
        this.maxHp = 150;
    }

    /**
     * Places the zombie and sets its stats.
     *
     * @param tileX Tile X
     * @param tileY Tile Y
     * @param dir Facing direction
     */
    public final void setup(int tileX, int tileY, int dir) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.dir = dir;
        this.hp = 150;
        // Power grows by 2 per chapter, for example 35 + 2 * 3 = 41 in chapter 3, and is then cast
        // to short.
        this.attack = (short)(35 + (this.game.canvas.chapter << 1));
        this.moveRange = 4;
        this.expReward = 125;
    }

    /**
     * Loads the enemy attack image.
     */
    public final void startAttack() {
        // The banner slot is shared with BossAttack; an image already present there is kept and
        // drawn instead.
        if (this.game.canvas.enemyAttackImages == null) {
            this.game.canvas.enemyAttackImages = new Image[1];
            this.game.canvas.enemyAttackImages[0] =
                    spook.loadImage("enemy/enemy0/attack.png");
        }
        this.state = 2;
        this.frame = 0;
        this.game.canvas.commandReady = false;
    }

    /**
     * Releases the enemy attack image.
     */
    public final void finishAttack() {
        this.game.canvas.enemyAttackImages[0] = null;
        this.game.canvas.enemyAttackImages = null;
        // Here releasing also ends the effect, because drawAttack calls this at frame 7 rather
        // than setting state itself.
        this.state = 0;
        System.gc();
    }

    /**
     * Draws the enemy's still image.
     *
     * @param g Graphics context
     */
    public final void drawStand(Graphics g) {
        // Drawn with no clip, so the whole image is shown.
        g.drawImage(this.game.canvas.enemy0StandImage,
                this.x + this.game.canvas.scrollX + 7,
                this.y + this.game.canvas.scrollY - 18, 20);
    }

    /**
     * Draws the enemy's two-frame body animation.
     *
     * @param g Graphics context
     */
    public final void drawMove(Graphics g) {
        int sx = this.game.canvas.scrollX;
        int sy = this.game.canvas.scrollY;
        g.setClip(this.x + sx + 5, this.y + sy - 19, 23, 31);
        // The bomb sheet has two 23 px frames per facing: column = dir * 2 + frame % 2.
        g.drawImage(this.game.canvas.enemy0MoveImage,
                this.x + sx - (this.dir << 1) * 23 - this.frame % 2 * 23 + 5,
                this.y + sy - 19, 20);
        g.setClip(0, 0, this.screenW, this.screenH);
    }

    /**
     * Draws an offset enemy sprite.
     *
     * @param g Graphics context
     * @param dx X offset
     * @param dy Y offset
     */
    public final void drawHurt(Graphics g, int dx, int dy) {
        g.setClip(this.x + dx + this.game.canvas.scrollX + 5,
                this.y - 20 + dy + this.game.canvas.scrollY, 23, 32);
        g.drawImage(this.game.canvas.enemy0HurtImage,
                this.x - this.dir * 23 + dx + this.game.canvas.scrollX + 5,
                this.y - 20 + dy + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.screenW, this.screenH);
    }

    /**
     * Updates the enemy attack and damages the first candidate.
     *
     * @param g Graphics context
     */
    public final void drawAttack(Graphics g) {
        int sx = this.game.canvas.scrollX;
        int sy = this.game.canvas.scrollY;
        g.setClip(this.x + sx + 3, this.y + sy - 20, 25, 32);
        // The banner sheet has two 25 px frames per facing, changing every 4 ticks. For example,
        // dir 1 at frame 5 gives column 2 + 1 = 3, a 75 px shift.
        g.drawImage(this.game.canvas.enemyAttackImages[0],
                this.x + sx + 3 - (this.dir << 1) * 25 - this.frame / 4 * 25,
                this.y + sy - 20, 20);
        g.setClip(0, 0, this.screenW, this.screenH);
        // Only the first candidate is hit, once, at frame 2. For example, with attack 41 and
        // defense 20, damage is 1681 / 20 = 84.
        if (this.frame == 2 && this.game.canvas.candidates != null) {
            Role hit =
                    (Role) this.game.canvas.candidates.elementAt(0);
            hit.beginHit(this.attack * this.attack / hit.defense,
                    (short) 260, this.tileX, this.tileY);
            this.game.canvas.candidates = null;
            System.gc();
        }
        // After this release enemyAttackImages is null, so drawAttack must not run again until
        // startAttack.
        if (this.frame >= 7) {
            this.finishAttack();
        }
    }

    /**
     * Draws the enemy hurt animation during the first frames.
     *
     * @param g Graphics context
     */
    public final void drawDying(Graphics g) {
        if (this.frame <= 8) {
            g.setClip(this.x + this.game.canvas.scrollX + 5,
                    this.y - 20 + this.game.canvas.scrollY, 23, 32);
            g.drawImage(this.game.canvas.enemy0HurtImage,
                    this.x - this.frame % 4 * 23
                    + this.game.canvas.scrollX + 5,
                    this.y - 20 + this.game.canvas.scrollY, 20);
            g.setClip(0, 0, this.screenW, this.screenH);
        }
    }
}
