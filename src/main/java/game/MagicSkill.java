/*
 * Sets up a Role subclass with base stats, four skill names and a four-row byte table of skills,
 * then calls loadImages(2). Each paint method draws one cell of a sprite strip through a clip
 * window placed at the map position plus the canvas scroll, then restores the full-screen clip.
 * startAttack and startSkill load images and switch state; paintAttack deals damage at frame 6 and
 * frees its images at frame 7. updateStats rebuilds every stat from level and the equipped weapon
 * row, then unlocks the skill tied to the current level.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MagicSkill extends Role {
    public String[] skillNames;
    private Image[] attackImgs;

    MagicSkill(spook game) {
        this.skillNames = new String[]{"治愈术", "火之猎杀", "祝福术", "地狱烈火"};
        this.game = game;
        this.spriteW = 22;
        this.spriteH = 30;
        this.level = 2;
        this.baseHp = 76;
        this.baseMp = 32;
        this.exp = 0;
        // Each row holds six bytes. updateStats reads byte 0 as the unlocked flag and byte 5 as
        // the level that unlocks the row, so rows 0 and 1 start unlocked and row 2 unlocks at
        // level 6. Bytes that are not set stay zero.
        final byte[][] skillRows = new byte[4][];
        final byte[] heal = new byte[6];
        heal[0] = 1;
        heal[3] = 6;
        heal[4] = 75;
        heal[5] = 1;
        final byte[] fire = new byte[6];
        fire[0] = 1;
        fire[1] = 1;
        fire[3] = 10;
        fire[4] = 75;
        fire[5] = 2;
        final byte[] bless = new byte[6];
        bless[2] = 1;
        bless[3] = 15;
        bless[4] = 100;
        bless[5] = 6;
        final byte[] hellfire = new byte[6];
        hellfire[1] = 1;
        hellfire[2] = 1;
        hellfire[3] = 20;
        hellfire[4] = 85;
        skillRows[0] = heal;
        skillRows[1] = fire;
        skillRows[2] = bless;
        skillRows[3] = hellfire;
        // Copies the four row references into the inherited skillTable, which must already have at
        // least four slots or arraycopy throws.
        System.arraycopy(skillRows, 0, this.skillTable, 0, 4);
        this.loadImages(2);
    }

    public final void paintMove(final Graphics graphics) {
        graphics.setClip(this.x + this.game.canvas.scrollX + 4, this.y - 18 + this.game.canvas.scrollY, 23, 30);
        // frame % 2 alternates between two 23-pixel cells, and dir * 46 jumps to that direction's
        // pair. For dir 1 and frame 3 the image shifts left by 23 + 46 = 69. Anchor 20 is
        // TOP|LEFT.
        graphics.drawImage(this.moveImg, (this.x - this.frame % 2 * 23) - (this.dir * 23 << 1) + this.game.canvas.scrollX + 4, this.y - 18 + this.game.canvas.scrollY, 20);
        graphics.setClip(0, 0, this.screenW, this.screenH);
    }

    /**
     * Needs images loaded by startAttack. They are released at frame 7, after which state 256
     * must stop this method from being called.
     */
    public final void paintAttack(final Graphics graphics) {
        graphics.setClip(this.x + this.game.canvas.scrollX + 3, this.y + this.game.canvas.scrollY - 18, 26, 30);
        // The body strip has one 26-pixel cell per direction, shifted by dir * 26.
        graphics.drawImage(this.attackImgs[0], this.x + this.game.canvas.scrollX - this.dir * 26 + 3, this.y + this.game.canvas.scrollY - 18, 20);
        int fxX = 0;
        int fxY = 0;
        // Places the 16x12 effect box relative to the character for each direction. Any other dir
        // leaves it at 0,0.
        if (this.dir == 0) {
            fxX = this.x + 20;
            fxY = this.y - 18;
        } else if (this.dir == 1) {
            fxX = this.x + 4;
            fxY = this.y - 12;
        } else if (this.dir == 2) {
            fxX = this.x - 2;
            fxY = this.y - 16;
        } else if (this.dir == 3) {
            fxX = this.x + 12;
            fxY = this.y - 12;
        }
        graphics.setClip(fxX + this.game.canvas.scrollX, fxY + this.game.canvas.scrollY, 16, 12);
        // frame / 2 * 16 shows each 16-pixel effect cell for two frames. Frame 5 gives 5 / 2 = 2,
        // so the shift is 32.
        graphics.drawImage(this.attackImgs[1], (fxX + this.game.canvas.scrollX) - (this.frame / 2 << 4), fxY + this.game.canvas.scrollY, 20);
        graphics.setClip(0, 0, this.screenW, this.screenH);
        // Damage is applied on the frame-6 paint, one frame before the images are released.
        if (this.frame == 6) {
            this.applyDamage(3, this.rollDamage());
        }
        if (this.frame >= 7) {
			if (this.attackImgs != null) {
				for (int i = 0; i < 2; ++i) {
					this.attackImgs[i] = null;
				}
				this.attackImgs = null;
			}
			System.gc();
			this.state = 256;
        }
    }

    public final void startAttack() {
        // New images are loaded for every attack, and paintAttack drops them when it finishes.
        this.attackImgs = new Image[2];
        this.attackImgs[0] = spook.loadImage("role/role2/attack0.png");
        this.attackImgs[1] = spook.loadImage("role/role2/attack1.png");
        this.frame = 0;
        this.state = 258;
        this.updateDirection();
    }

    public final void startSkill(final int index) {
        // Replaces the canvas's shared effect pair. Slot 0 is always the common magic image, and
        // slot 1 is the effect chosen below.
        this.game.canvas.effectImages = new Image[2];
        this.game.canvas.effectImages[0] = spook.loadImage("effect/magic.png");
        String effectName = "";
        int effectW = 0;
        int effectH = 0;
        // Skills 0 and 2 use the same effect file and the same 37x33 size.
        if (index == 0) {
            effectName = "blood";
            effectW = 37;
            effectH = 33;
        } else if (index == 1) {
            effectName = "fire_s";
            effectW = 24;
            effectH = 24;
        } else if (index == 2) {
            effectName = "blood";
            effectW = 37;
            effectH = 33;
        } else if (index == 3) {
            effectName = "fire_b";
            effectW = 56;
            effectH = 38;
        }
        this.game.canvas.effectImages[1] = spook.loadImage("effect/" + effectName + ".png");
        // The effect width and height travel to the canvas through cursorPos as bytes. Every size
        // here is below 128, so each fits.
        this.game.canvas.cursorPos[0] = (byte) effectW;
        this.game.canvas.cursorPos[1] = (byte) effectH;
        this.state = 259;
        this.frame = 0;
        this.game.canvas.commandReady = false;
        this.updateDirection();
    }

    public final void paintHurt(final Graphics graphics, final int offsetX, final int offsetY) {
        graphics.setClip(this.x + offsetX + this.game.canvas.scrollX + 4, this.y - 18 + offsetY + this.game.canvas.scrollY, 25, 28);
        graphics.drawImage(this.hurtImg, this.x - this.dir * 25 + offsetX + this.game.canvas.scrollX + 4, this.y - 18 + offsetY + this.game.canvas.scrollY, 20);
        graphics.setClip(0, 0, this.screenW, this.screenH);
    }

    public final void paintDying(final Graphics graphics) {
        graphics.setClip(this.x + this.game.canvas.scrollX + 4, this.y - 18 + this.game.canvas.scrollY, 25, 28);
        graphics.drawImage(this.hurtImg, this.x - this.frame % 4 * 25 + this.game.canvas.scrollX + 4, this.y - 18 + this.game.canvas.scrollY, 20);
        graphics.setClip(0, 0, this.screenW, this.screenH);
    }

    public final short getMaxHp() {
        // The last term grows as level nears 13. At level 2 the result is 76 + 13 + 297 / 11 = 76
        // + 13 + 27 = 116.
        return (short) (this.baseHp + 13 * (this.level - 1) + 297 / (13 - this.level));
    }

    public final short getMaxMp() {
        // At level 2 the result is 32 + 6 + 69 / 10 = 32 + 6 + 6 = 44.
        return (short) (this.baseMp + 3 * this.level + 69 / (12 - this.level));
    }

    public final void updateStats() {
        // Refills hp and mp to their new maxima.
        this.hp = this.getMaxHp();
        this.mp = this.getMaxMp();
        // This character's weapon rows start at index 4 of weaponTable. Attack adds column 2 plus
        // column 1 times column 3. At level 2 the base part is 26 + 2 + 47 / 11 = 32.
        this.attack = (short) (26 + this.level + 47 / (13 - this.level) + this.game.canvas.weaponTable[this.weaponIndex + 4][2] + this.game.canvas.weaponTable[this.weaponIndex + 4][1] * this.game.canvas.weaponTable[this.weaponIndex + 4][3]);
        // At level 2 this gives 25 + 2 + 5 = 32.
        this.defense = (short) (25 + this.level + 53 / (12 - this.level));
        // At level 2 the base part is 28 + 4 + 6 = 38, plus column 1 times column 4 of the weapon
        // row.
        this.power = (short) (28 + 2 * this.level + 69 / (12 - this.level) + this.game.canvas.weaponTable[this.weaponIndex + 4][1] * this.game.canvas.weaponTable[this.weaponIndex + 4][4]);
        if (this.level < 5) {
            this.moveRange = 3;
        } else {
            this.moveRange = 4;
        }
        // unlock the skill learned at the current level
        for (int i = 0; i < 4; ++i) {
            // Returns at the first match, so at most one row is unlocked per call. A row that is
            // already unlocked is set to 1 again, which changes nothing.
            if (this.skillTable[i][5] == this.level) {
                this.skillTable[i][0] = 1;
                return;
            }
        }
    }
}
