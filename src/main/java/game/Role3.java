/*
 * A playable hero that extends Role. The constructor sets base stats, copies a four-row skill
 * table and loads its images. The paint methods each clip to one sprite cell and shift the sheet
 * left by facing and frame so that cell lands in the clip. startAttack loads two attack images for
 * paintAttack, which applies damage at frame 6 and then frees them and sets state 256 at frame 7.
 * startSkill picks a shared effect image and its size by slot, and updateStats rebuilds hp, mp,
 * attack, defense, power and reach from the level and the weapon table.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Playable hero using the role3 assets.
 */
final class Role3 extends Role {
    /**
     * Cached images used for the current attack animation.
     */
    private Image[] attackImgs = null;
    /**
     * Names of this hero's skills.
     */
    public String[] skillNames = {"\u9632\u5fa1\u672f", "\u9668\u77f3\u672f", "\u575a\u5b88\u672f", "\u5929\u5d29\u5730\u88c2"};

    /**
     * Initializes this hero.
     * Skill table format: element 0 means unlocked, element 5 means unlock level.
     *
     * @param game Owning game instance
     */
    Role3(spook game) {
        // The first two rows start unlocked. Row 2 unlocks at level 7 through updateStats. Row 3
        // has unlock level 0, so updateStats only unlocks it if the level is 0.
        byte[][] skills = new byte[][] {
            new byte[]{1, 0, 0, 7,  0, 1},
            new byte[]{1, 1, 0, 9,  75, 3},
            new byte[]{0, 0, 1, 15, 0, 7},
            new byte[]{0, 1, 1, 18, 85, 0}
        };
        this.game = game;
        this.spriteW = 19;
        this.spriteH = 31;
        this.level = 4;
        this.baseHp = 73;
        this.baseMp = 23;
        this.exp = 0;
        // Only the row references are copied, so skillTable must already hold at least four slots.
        // Later unlocks write into these same row arrays.
        System.arraycopy(skills, 0, this.skillTable, 0, 4);
        this.loadImages(3);
    }

    /**
     * Paints this hero with the two-frame move animation.
     *
     * @param g Graphics context
     */
    public final void paintMove(Graphics g) {
        // The move sheet has two 22 px frames per facing, so the column is dir * 2 + frame % 2.
        // For example, dir 2 at frame 1 is column 5, a 110 px shift.
        g.setClip(this.x + this.game.canvas.scrollX + 5,
                this.y - 16 + this.game.canvas.scrollY,
                22, 25);
        g.drawImage(this.moveImg,
                this.x - this.frame % 2 * 22 - (this.dir * 22 << 1)
                + this.game.canvas.scrollX + 5,
                this.y - 16 + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.screenW, this.screenH);
    }

    /**
     * Paints this hero in the attack posture.
     *
     * @param g Graphics context
     */
    public final void paintAttack(Graphics g) {
        // fan steps every two frames from frame 2: frames 2-3 give 0, 4-5 give 1, 6-7 give 2. At
        // frame 1 integer division also yields 0, which is why each use also checks frame >= 2.
        int fan = (this.frame - 2) / 2;
        // For facings 0 and 2 the overlay is drawn before the body, so the body covers it. Facings
        // 1 and 3 draw it afterwards. Each facing owns 96 px of the overlay sheet, split into
        // cells at 0, 48 and 80 that are 48, 32 and 16 px wide.
        if (this.frame >= 2 && (this.dir == 0 || this.dir == 2)) {
            if (fan == 0) {
                g.setClip(this.x + this.game.canvas.scrollX - 8,
                        this.y + this.game.canvas.scrollY - 14, 48, 13);
                g.drawImage(this.attackImgs[1],
                        this.x + this.game.canvas.scrollX
                        - this.dir * 96 - 8,
                        this.y + this.game.canvas.scrollY - 14, 20);
            } else if (fan == 1) {
                g.setClip(this.x + this.game.canvas.scrollX,
                        this.y + this.game.canvas.scrollY - 14, 32, 13);
                g.drawImage(this.attackImgs[1],
                        this.x + this.game.canvas.scrollX
                        - this.dir * 96 - 48,
                        this.y + this.game.canvas.scrollY - 14, 20);
            } else if (fan == 2) {
                g.setClip(this.x + this.game.canvas.scrollX + 8,
                        this.y + this.game.canvas.scrollY - 14, 16, 13);
                g.drawImage(this.attackImgs[1],
                        this.x + this.game.canvas.scrollX
                        - this.dir * 96 - 80,
                        this.y + this.game.canvas.scrollY - 14, 20);
            }
        }
        // The body sheet has 32 px frames, two per facing, changing every 4 frames. For example,
        // dir 3 at frame 5 shifts by 192 + 32 = 224 px.
        g.setClip(this.x + this.game.canvas.scrollX,
                this.y + this.game.canvas.scrollY - 14, 32, 26);
        g.drawImage(this.attackImgs[0],
                this.x + this.game.canvas.scrollX - (this.dir << 1 << 5) - (this.frame / 4 << 5),
                this.y + this.game.canvas.scrollY - 14, 20);
        if (this.frame >= 2) {
            if (this.dir == 1) {
                if (fan == 0) {
                    g.setClip(this.x + this.game.canvas.scrollX,
                        this.y + this.game.canvas.scrollY - 8, 48, 13);
                    g.drawImage(this.attackImgs[1],
                        this.x + this.game.canvas.scrollX - this.dir * 96,
                        this.y + this.game.canvas.scrollY - 8, 20);
                } else if (fan == 1) {
                    g.setClip(this.x + this.game.canvas.scrollX,
                        this.y + this.game.canvas.scrollY - 8, 32, 13);
                    g.drawImage(this.attackImgs[1],
                        this.x + this.game.canvas.scrollX - this.dir * 96 - 48,
                        this.y + this.game.canvas.scrollY - 8, 20);
                } else if (fan == 2) {
                    g.setClip(this.x + this.game.canvas.scrollX,
                        this.y + this.game.canvas.scrollY - 8, 16, 13);
                    g.drawImage(this.attackImgs[1],
                        this.x + this.game.canvas.scrollX - this.dir * 96 - 80,
                        this.y + this.game.canvas.scrollY - 8, 20);
                }
            } else if (this.dir == 3) {
                if (fan == 0) {
                    g.setClip(this.x + this.game.canvas.scrollX - 12,
                        this.y + this.game.canvas.scrollY - 4, 48, 13);
                    g.drawImage(this.attackImgs[1],
                        this.x + this.game.canvas.scrollX - this.dir * 96 - 12,
                        this.y + this.game.canvas.scrollY - 4, 20);
                } else if (fan == 1) {
                    g.setClip(this.x + this.game.canvas.scrollX + 8,
                        this.y + this.game.canvas.scrollY - 4, 32, 13);
                    g.drawImage(this.attackImgs[1],
                        this.x + this.game.canvas.scrollX - this.dir * 96 - 48 + 8,
                        this.y + this.game.canvas.scrollY - 4, 20);
                } else if (fan == 2) {
                    g.setClip(this.x + this.game.canvas.scrollX + 16,
                        this.y + this.game.canvas.scrollY - 4, 16, 13);
                    g.drawImage(this.attackImgs[1],
                        this.x + this.game.canvas.scrollX - this.dir * 96 - 80 + 16,
                        this.y + this.game.canvas.scrollY - 4, 20);
                }
            }
        }
        g.setClip(0, 0, this.screenW, this.screenH);
        // Damage is applied only when frame equals 6, so it comes before the images are released.
        if (this.frame == 6) {
            this.applyDamage(3, this.rollDamage());
        }
        if (this.frame >= 7) {
            // The images are loaded by startAttack on each attack and freed here, so that
            // method must run before the next paintAttack.
            if (this.attackImgs != null) {
                for (int i = 0; i < 2; i++) {
                    this.attackImgs[i] = null;
                }
                this.attackImgs = null;
            }
            this.state = 256;
        }
    }

    /**
     * Starts the attack animation.
     */
    public final void startAttack() {
        // A new array is loaded on every call, and any earlier one is replaced.
        this.attackImgs = new Image[2];
        this.attackImgs[0] = spook.loadImage("role/role3/attack0.png");
        this.attackImgs[1] = spook.loadImage("role/role3/attack1.png");
        // Restarting at frame 0 is what the fan and frame thresholds in paintAttack count from.
        this.frame = 0;
        this.state = 258;
        this.updateDirection();
    }

    /**
     * Starts the selected skill.
     *
     * @param index Skill slot
     */
    public final void startSkill(int index) {
        String name = "";
        int w = 0;
        int h = 0;
        // Slots 0 and 2 share the recovery image and its 26x30 size.
        if (index == 0) {
            name = "recovery";
            w = 26;
            h = 30;
        } else if (index == 1) {
            name = "stone_s";
            w = 28;
            h = 27;
        } else if (index == 2) {
            name = "recovery";
            w = 26;
            h = 30;
        } else if (index == 3) {
            name = "stone_b";
            w = 53;
            h = 53;
        }
        // When effectImages is already set, nothing is loaded and its existing second image stays,
        // whatever name was chosen here.
        if (this.game.canvas.effectImages == null) {
            this.game.canvas.effectImages = new Image[2];
            this.game.canvas.effectImages[0] =
                    spook.loadImage("effect/magic.png");
            this.game.canvas.effectImages[1] =
                    spook.loadImage("effect/" + name + ".png");
        }
        // cursorPos receives the effect frame width and height. Every size chosen above fits in a
        // byte.
        this.game.canvas.cursorPos[0] = (byte)w;
        this.game.canvas.cursorPos[1] = (byte)h;
        this.state = 259;
        this.frame = 0;
        this.game.canvas.commandReady = false;
        this.updateDirection();
    }

    /**
     * Paints this hero's hurt sprite with an offset.
     *
     * @param g Graphics context
     * @param dx X offset
     * @param dy Y offset
     */
    public final void paintHurt(Graphics g, int dx, int dy) {
        // The hurt sheet has one 20 px column per facing.
        g.setClip(this.x + dx + this.game.canvas.scrollX + 6,
                this.y - 17 + dy + this.game.canvas.scrollY,
                20, 28);
        g.drawImage(this.hurtImg,
                this.x - this.dir * 20 + dx + this.game.canvas.scrollX + 6,
                this.y - 17 + dy + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.screenW, this.screenH);
    }

    /**
     * Paints this hero in the hurt posture.
     *
     * @param g Graphics context
     */
    public final void paintDying(Graphics g) {
        g.setClip(this.x + this.game.canvas.scrollX + 6,
                this.y - 17 + this.game.canvas.scrollY, 20, 28);
        // Unlike paintHurt, the column here cycles with frame % 4 and ignores dir.
        g.drawImage(this.hurtImg,
                this.x - this.frame % 4 * 20 + this.game.canvas.scrollX + 6,
                this.y - 17 + this.game.canvas.scrollY, 20);
        g.setClip(0, 0, this.screenW, this.screenH);
    }

    /**
     * Returns maximum HP.
     */
    public final short getMaxHp() {
        // At level 4 this gives 73 + 45 + 297 / 8 = 73 + 45 + 37 = 155. A level of 12 would divide
        // by zero.
        return (short)(this.baseHp + 15 * (this.level - 1) + 297 / (12 - this.level));
    }

    /**
     * Returns maximum MP.
     */
    public final short getMaxMp() {
        // At level 4 this gives 23 + 4 + 69 / 9 = 23 + 4 + 7 = 34.
        return (short)(this.baseMp + this.level + 69 / (13 - this.level));
    }

    /**
     * Recomputes the stats from the level and unlocks the skill for this level.
     */
    public final void updateStats() {
       // hp and mp are refilled to the new maximums, not raised by the difference.
       this.hp = this.getMaxHp();
       this.mp = this.getMaxMp();
       // At level 4 the fixed part is 37 + 6 + 47 / 8 = 48; the rest comes from weaponTable row 6 +
       // weaponIndex.
       this.attack = (short)(37 + 2 * (this.level - 1)
               + 47 / (12 - this.level)
               + this.game.canvas.weaponTable[6 + this.weaponIndex][2]
               + this.game.canvas.weaponTable[6 + this.weaponIndex][1] * this.game.canvas.weaponTable[6 + this.weaponIndex][3]);
       // At level 4 defense is 28 + 4 + 67 / 8 = 40.
       this.defense = (short)(28 + this.level + 67 / (12 - this.level));
       // At level 4 the fixed part is 28 + 4 + 89 / 9 = 41. Column 1 times column 4 of the same
       // weapon row is added to it.
       this.power = (short)(28 + this.level
               + 89 / (13 - this.level)
               + this.game.canvas.weaponTable[6 + this.weaponIndex][1] * this.game.canvas.weaponTable[6 + this.weaponIndex][4]);
       // Reach is 3 tiles below level 6 and 4 from then on.
       if (this.level < 6) {
           this.moveRange = 3;
       } else {
           this.moveRange = 4;
       }
       // The break means at most one row is unlocked per call: the first whose unlock level equals
       // the current level.
       for (int i = 0; i < 4; i++) {
           if (this.skillTable[i][5] == this.level) {
               this.skillTable[i][0] = 1;
               break;
           }
       }
    }
}
