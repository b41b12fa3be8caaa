package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Effect for thunder skill.
 */
final class ThunderSkill extends Effect {
    /**
     * Initializes the thunder effect.
     *
     * @param game Owning game instance
     */
    ThunderSkill(spook game) {
        // The effect id and base range are fixed per effect type; setup sets range again for each
        // cast.
        this.game = game;
        this.effectId = 9;
        this.baseRange = 700;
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
        // The arguments only choose target and facing; range, power, hits and duration are the
        // same for every cast.
        this.range = 700;
        this.power = 70;
        this.hits = 4;
        this.duration = 1000;
    }

    /**
     * Loads the effect images.
     */
    public final void loadAssets() {
        // The image slots on the canvas are shared with other effects and skills; if any set is
        // already loaded, it is reused as is and nothing is loaded here.
        if (this.game.canvas.effectImages == null) {
            this.game.canvas.effectImages = new Image[2];
            this.game.canvas.effectImages[0] = spook.loadImage("effect/magic.png");
            this.game.canvas.effectImages[1] = spook.loadImage("effect/thunder_b.png");
            this.game.canvas.effectSizes[0] = 53;
            this.game.canvas.effectSizes[1] = 53;
        }
        // Restarts the effect at frame 0, which is what the frame thresholds in drawAndFire and
        // drawAfterimage count from.
        this.phase = 2;
        this.frame = 0;
        this.game.canvas.commandReady = false;
    }

    /**
     * Releases the effect images.
     */
    public final void releaseAssets() {
        // Must only follow loadAssets: effectImages is used without a null check. Clearing it also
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
    public final void drawFrame(Graphics g) {
        // The 19x30 clip shows one column of the stand sheet; the image is shifted left by facing
        // * 19 so that column falls in the clip.
        g.setClip(this.posX + this.game.canvas.scrollX + 6,
                this.posY - 20 + this.game.canvas.scrollY, 19, 30);
        // Anchor 20 is Graphics.TOP | LEFT.
        g.drawImage(this.game.canvas.hero.standImg,
                this.posX + this.game.canvas.scrollX - this.facing * 19 + 6,
                this.posY - 20 + this.game.canvas.scrollY, 20);
        // Resets to the full screen, unlike the other draw methods, which reset to clipWidth x
        // clipHeight.
        g.setClip(0, 0, this.game.canvas.screenWidth, this.game.canvas.screenHeight);
    }

    /**
     * Draws the moving hero sprite.
     *
     * @param g Graphics context
     */
    public final void drawBody(Graphics g) {
        g.setClip(this.posX + this.game.canvas.scrollX + 6,
                this.posY - 16 + this.game.canvas.scrollY, 19, 28);
        // The move sheet has two 19 px frames per facing, so column = facing * 2 + frame % 2. For
        // example, facing 1 at frame 3 is column 3, a 57 px shift.
        g.drawImage(this.game.canvas.hero.moveImg,
                this.posX - this.frame % 2 * 19 - (this.facing * 19 << 1)
                + this.game.canvas.scrollX + 6,
                this.posY - 16 + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    /**
     * Updates the thunder effect and damages the candidate nearest to the target.
     *
     * @param g Graphics context
     */
    public final void drawAndFire(Graphics g) {
        // Draws the hero's hurt pose first so the magic circle is drawn over it.
        drawOffset(g, 0, 0);
        g.setClip(this.posX + 3 + this.game.canvas.scrollX,
                this.posY - 20 + this.game.canvas.scrollY, 26, 26);
        // The magic strip uses 26 px frames, advancing every third tick: frames 0-2 use column 0,
        // 3-5 column 1, 6-8 column 2.
        g.drawImage(this.game.canvas.effectImages[0],
                this.posX + 3 - this.frame / 3 * 26 + this.game.canvas.scrollX,
                this.posY - 20 + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
        // From frame 7 on, the effect is finished; damage is applied on the first such call while
        // candidates is still set.
        if (this.frame >= 7) {
            this.phase = 0;
            if (this.game.canvas.candidates != null) {
                int best = 0;
                int bestDistance = 0;
                // Chooses the candidate with the smallest Manhattan distance to the target tile;
                // the strict comparison keeps the earlier candidate on a tie.
                for (int i = 0; i < this.game.canvas.candidates.size(); i++) {
                    Role cand =
                            (Role) this.game.canvas.candidates.elementAt(i);
                    if (bestDistance == 0) {
                        bestDistance = Math.abs(cand.tileX - this.targetX)
                                + Math.abs(cand.tileY - this.targetY);
                        best = i;
                    } else if (Math.abs(cand.tileX - this.targetX)
                            + Math.abs(cand.tileY - this.targetY) < bestDistance) {
                        bestDistance = Math.abs(cand.tileX - this.targetX)
                                + Math.abs(cand.tileY - this.targetY);
                        best = i;
                    }
                    System.gc();
                }
                Role hit = (Role) this.game.canvas.candidates
                        .elementAt(best);
                // Damage is power squared over the target's defense, in integer division: 70 * 70
                // / 35 = 140. Defense must be non-zero.
                hit.beginHit(this.power * this.power / hit.defense,
                        (short) 261, this.targetX, this.targetY);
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
    public final void drawOffset(Graphics g, int dx, int dy) {
        g.setClip(this.posX + dx + this.game.canvas.scrollX + 7,
                this.posY - 20 + dy + this.game.canvas.scrollY, 17, 30);
        g.drawImage(this.game.canvas.hero.hurtImg,
                this.posX - this.facing * 17 + dx + this.game.canvas.scrollX + 7,
                this.posY - 20 + dy + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    /**
     * Draws the hurt animation during the first frames.
     *
     * @param g Graphics context
     */
    public final void drawAfterimage(Graphics g) {
        // For frames 0-8, cycles through the four 17 px columns of the hurt sheet (frame % 4).
        if (this.frame <= 8) {
            g.setClip(this.posX + this.game.canvas.scrollX + 7,
                    this.posY - 20 + this.game.canvas.scrollY, 17, 30);
            g.drawImage(this.game.canvas.hero.hurtImg,
                    this.posX - this.frame % 4 * 17
                    + this.game.canvas.scrollX + 7,
                    this.posY - 20 + this.game.canvas.scrollY, 20);
            g.setClip(0, 0, this.clipWidth, this.clipHeight);
        }
    }
}
