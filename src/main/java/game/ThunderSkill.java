package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero's brother, kind 9, drawn with the hero's images.
 */
final class ThunderSkill extends Effect {
    /**
     * Initializes the brother.
     *
     * @param game Owning game instance
     */
    ThunderSkill(spook game) {
        // kind and maxHp are fixed per enemy type; setup sets hp again for each
        // spawn.
        this.game = game;
        this.kind = 9;
        this.maxHp = 700;
    }

    /**
     * Places the brother and sets its stats.
     *
     * @param tileX Tile X
     * @param tileY Tile Y
     * @param dir Facing direction
     */
    public final void setup(int tileX, int tileY, int dir) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.dir = dir;
        // The arguments only choose tile and dir; hp, attack, moveRange and expReward are the
        // same for every spawn.
        this.hp = 700;
        this.attack = 70;
        this.moveRange = 4;
        this.expReward = 1000;
    }

    /**
     * Loads the effect images.
     */
    public final void startAttack() {
        // The image slots on the canvas are shared with other effects and skills; if any set is
        // already loaded, it is reused as is and nothing is loaded here.
        if (this.game.canvas.effectImages == null) {
            this.game.canvas.effectImages = new Image[2];
            this.game.canvas.effectImages[0] = spook.loadImage("effect/magic.png");
            this.game.canvas.effectImages[1] = spook.loadImage("effect/thunder_b.png");
            this.game.canvas.cursorPos[0] = 53;
            this.game.canvas.cursorPos[1] = 53;
        }
        // Restarts the effect at frame 0, which is what the frame thresholds in drawAttack and
        // drawDying count from.
        this.state = 2;
        this.frame = 0;
        this.game.canvas.commandReady = false;
    }

    /**
     * Releases the effect images.
     */
    public final void finishAttack() {
        // Must only follow startAttack: effectImages is used without a null check. Clearing it also
        // takes the images from any other user of the shared slots.
        this.game.canvas.effectImages[0] = null;
        this.game.canvas.effectImages[1] = null;
        this.game.canvas.effectImages = null;
        System.gc();
    }

    /**
     * Draws the idle hero posture.
     *
     * @param g Graphics context
     */
    public final void drawStand(Graphics g) {
        // The 19x30 clip shows one column of the stand sheet; the image is shifted left by dir
        // * 19 so that column falls in the clip.
        g.setClip(this.x + this.game.canvas.scrollX + 6,
                this.y - 20 + this.game.canvas.scrollY, 19, 30);
        // Anchor 20 is Graphics.TOP | LEFT.
        g.drawImage(this.game.canvas.hero.standImg,
                this.x + this.game.canvas.scrollX - this.dir * 19 + 6,
                this.y - 20 + this.game.canvas.scrollY, 20);
        // Resets to the full screen, unlike the other draw methods, which reset to screenW x
        // screenH.
        g.setClip(0, 0, this.game.canvas.screenWidth, this.game.canvas.screenHeight);
    }

    /**
     * Draws the moving hero sprite.
     *
     * @param g Graphics context
     */
    public final void drawMove(Graphics g) {
        g.setClip(this.x + this.game.canvas.scrollX + 6,
                this.y - 16 + this.game.canvas.scrollY, 19, 28);
        // The move sheet has two 19 px frames per facing, so column = dir * 2 + frame % 2. For
        // example, dir 1 at frame 3 is column 3, a 57 px shift.
        g.drawImage(this.game.canvas.hero.moveImg,
                this.x - this.frame % 2 * 19 - (this.dir * 19 << 1)
                + this.game.canvas.scrollX + 6,
                this.y - 16 + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.screenW, this.screenH);
    }

    /**
     * Updates the thunder effect and damages the candidate nearest to the target.
     *
     * @param g Graphics context
     */
    public final void drawAttack(Graphics g) {
        // Draws the hero's hurt pose first so the magic circle is drawn over it.
        drawHurt(g, 0, 0);
        g.setClip(this.x + 3 + this.game.canvas.scrollX,
                this.y - 20 + this.game.canvas.scrollY, 26, 26);
        // The magic strip uses 26 px frames, advancing every third tick: frames 0-2 use column 0,
        // 3-5 column 1, 6-8 column 2.
        g.drawImage(this.game.canvas.effectImages[0],
                this.x + 3 - this.frame / 3 * 26 + this.game.canvas.scrollX,
                this.y - 20 + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.screenW, this.screenH);
        // From frame 7 on, the effect is finished; damage is applied on the first such call while
        // candidates is still set.
        if (this.frame >= 7) {
            this.state = 0;
            if (this.game.canvas.candidates != null) {
                int bestIndex = 0;
                int bestDistance = 0;
                // Chooses the candidate with the smallest Manhattan distance to the target tile;
                // the strict comparison keeps the earlier candidate on a tie.
                for (int i = 0; i < this.game.canvas.candidates.size(); i++) {
                    Role cand =
                            (Role) this.game.canvas.candidates.elementAt(i);
                    if (bestDistance == 0) {
                        bestDistance = Math.abs(cand.tileX - this.tileX)
                                + Math.abs(cand.tileY - this.tileY);
                        bestIndex = i;
                    } else if (Math.abs(cand.tileX - this.tileX)
                            + Math.abs(cand.tileY - this.tileY) < bestDistance) {
                        bestDistance = Math.abs(cand.tileX - this.tileX)
                                + Math.abs(cand.tileY - this.tileY);
                        bestIndex = i;
                    }
                    System.gc();
                }
                Role hit = (Role) this.game.canvas.candidates
                        .elementAt(bestIndex);
                // Damage is attack squared over the target's defense, in integer division: 70 * 70
                // / 35 = 140. Defense must be non-zero.
                hit.beginHit(this.attack * this.attack / hit.defense,
                        (short) 261, this.tileX, this.tileY);
                // Nulling the list keeps later calls from hitting again.
                this.game.canvas.candidates = null;
                System.gc();
            }
        }
    }

    /**
     * Draws an offset sprite for the thunder effect.
     *
     * @param g Graphics context
     * @param dx X offset
     * @param dy Y offset
     */
    public final void drawHurt(Graphics g, int dx, int dy) {
        g.setClip(this.x + dx + this.game.canvas.scrollX + 7,
                this.y - 20 + dy + this.game.canvas.scrollY, 17, 30);
        g.drawImage(this.game.canvas.hero.hurtImg,
                this.x - this.dir * 17 + dx + this.game.canvas.scrollX + 7,
                this.y - 20 + dy + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.screenW, this.screenH);
    }

    /**
     * Draws the hurt animation during the first frames.
     *
     * @param g Graphics context
     */
    public final void drawDying(Graphics g) {
        // For frames 0-8, cycles through the four 17 px columns of the hurt sheet (frame % 4).
        if (this.frame <= 8) {
            g.setClip(this.x + this.game.canvas.scrollX + 7,
                    this.y - 20 + this.game.canvas.scrollY, 17, 30);
            g.drawImage(this.game.canvas.hero.hurtImg,
                    this.x - this.frame % 4 * 17
                    + this.game.canvas.scrollX + 7,
                    this.y - 20 + this.game.canvas.scrollY, 20);
            g.setClip(0, 0, this.screenW, this.screenH);
        }
    }
}
