package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The demon king, kind 10, drawn with the boss images.
 */
final class BossAttack extends Effect {
    /**
     * Initializes the demon king.
     *
     * @param game Owning game instance
     */
    BossAttack(spook game) {
        // The boss has the most hp, the highest attack and the longest reach of these enemies.
        this.game = game;
        this.kind = 10;
        this.maxHp = 1500;
    }

    /**
     * Places the demon king and sets its stats.
     *
     * @param tileX Tile X
     * @param tileY Tile Y
     * @param dir Facing direction
     */
    public final void setup(int tileX, int tileY, int dir) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.dir = dir;
        this.hp = 1500;
        this.attack = 80;
        this.moveRange = 5;
        this.expReward = 2000;
    }

    /**
     * Draws the idle boss posture.
     *
     * @param g Graphics context
     */
    public final void drawStand(Graphics g) {
        // The 25x36 clip shows one facing column of the boss stand sheet.
        g.setClip(this.x + this.game.canvas.scrollX + 4,
                this.y - 24 + this.game.canvas.scrollY, 25, 36);
        g.drawImage(this.game.canvas.bossStandImage,
                this.x + this.game.canvas.scrollX + 4 - this.dir * 25,
                this.y - 24 + this.game.canvas.scrollY,
                20);
        g.setClip(0, 0, this.game.canvas.screenWidth, this.game.canvas.screenHeight);
    }

    /**
     * Loads boss effect assets.
     */
    public final void startAttack() {
        if (this.game.canvas.effectImages == null) {
            this.game.canvas.effectImages = new Image[2];
            this.game.canvas.effectImages[0] =
                    spook.loadImage("effect/magic.png");
            this.game.canvas.effectImages[1] =
                    spook.loadImage("effect/boss.png");
            this.game.canvas.cursorPos[0] = 40;
            this.game.canvas.cursorPos[1] = 40;
            if (this.game.canvas.enemyAttackImages == null) {
                this.game.canvas.enemyAttackImages = new Image[1];
                this.game.canvas.enemyAttackImages[0] =
                        spook.loadImage("boss/attack.png");
            }
        }
        this.state = 2;
        this.frame = 0;
        this.game.canvas.commandReady = false;
    }

    /**
     * Releases boss effect assets.
     */
    public final void finishAttack() {
        // Clears both shared slots; both must be non-null at this point.
        this.game.canvas.effectImages[0] = null;
        this.game.canvas.effectImages[1] = null;
        this.game.canvas.effectImages = null;
        this.game.canvas.enemyAttackImages[0] = null;
        this.game.canvas.enemyAttackImages = null;
        System.gc();
    }

    /**
     * Draws a boss in movement.
     *
     * @param g Graphics context
     */
    public final void drawMove(Graphics g) {
        g.setClip(this.x + this.game.canvas.scrollX + 1,
                this.y - 25 + this.game.canvas.scrollY, 30, 37);
        // The move sheet has two 30 px frames per facing: column = dir * 2 + frame % 2.
        g.drawImage(this.game.canvas.bossMoveImage,
                this.x - this.frame % 2 * 30 - (this.dir * 30 << 1)
                + this.game.canvas.scrollX + 1,
                this.y - 25 + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.screenW, this.screenH);
    }

    /**
     * Draws an offset boss standing sprite.
     *
     * @param g Graphics context
     * @param dx X offset
     * @param dy Y offset
     */
    public final void drawHurt(Graphics g, int dx, int dy) {
        g.setClip(this.x + this.game.canvas.scrollX + 4 + dx,
                this.y - 24 + this.game.canvas.scrollY + dy, 25, 36);
        g.drawImage(this.game.canvas.bossStandImage,
                this.x + this.game.canvas.scrollX + 4 - this.dir * 25 + dx,
                this.y - 24 + this.game.canvas.scrollY + dy, 20);
        g.setClip(0, 0, this.game.canvas.screenWidth, this.game.canvas.screenHeight);
    }

    /**
     * Updates the boss attack and applies damage to every candidate.
     *
     * @param g Graphics context
     */
    public final void drawAttack(Graphics g) {
        g.setClip(this.x + this.game.canvas.scrollX - 2,
                this.y - 28 + this.game.canvas.scrollY, 35, 40);
        // The banner sheet has 35 px frames, two per facing, advancing every 4 ticks: column =
        // dir * 2 + frame / 4.
        g.drawImage(this.game.canvas.enemyAttackImages[0],
                this.x - this.frame / 4 * 35 - (this.dir * 35 << 1)
                + this.game.canvas.scrollX - 2,
                this.y - 28 + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.screenW, this.screenH);
        // Unlike the single-target effects, every candidate is hit once.
        if (this.frame >= 7) {
            this.state = 0;
            if (this.game.canvas.candidates != null) {
                for (int i = 0; i < this.game.canvas.candidates.size(); i++) {
                    Role hit =
                            (Role) this.game.canvas.candidates.elementAt(i);
                    // Damage is worked out per target from its own defense: 80 * 80 / 40 = 160
                    // against defense 40.
                    hit.beginHit(this.attack * this.attack / hit.defense,
                            (short) 261, this.tileX, this.tileY);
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
    public final void drawDying(Graphics g) {
        // For frames 0-8, cycles through the four facing columns of the stand sheet (frame % 4 *
        // 25).
        if (this.frame <= 8) {
            g.setClip(this.x + this.game.canvas.scrollX + 4,
                    this.y - 24 + this.game.canvas.scrollY, 25, 36);
            g.drawImage(this.game.canvas.bossStandImage,
                    this.x + this.game.canvas.scrollX + 4
                    - this.frame % 4 * 25,
                    this.y - 24 + this.game.canvas.scrollY, 20);
            g.setClip(0, 0, this.game.canvas.screenWidth, this.game.canvas.screenHeight);
        }
    }
}
