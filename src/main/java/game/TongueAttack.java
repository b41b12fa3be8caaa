/*
 * Defines an enemy Effect with 550 hit points whose attack animation draws from two images shared
 * on the canvas. setup places it on a tile and derives attack from the chapter. startAttack loads
 * the images if they are absent and sets state 2; drawAttack then calls finishAttack from frame 7,
 * which releases the images and returns to state 0. On frame 2, drawAttack damages the first
 * candidate, rebuilds the candidate list from the tile next to that target and damages that
 * occupant too. The other draw methods pick a strip cell by direction or frame.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The kappa, kind 8, whose tongue strike hits the target and then the occupant directly behind it.
 */
final class TongueAttack extends Effect {
    TongueAttack(final spook game) {
        this.game = game;
        this.kind = 8;
        this.maxHp = 550;
    }

    public final void setup(final int tileX, final int tileY, final int dir) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.dir = dir;
        // Starts at full health, the same value as maxHp.
        this.hp = 550;
        // Base attack per chapter. The hit applies attack² / defense, so at chapter 0 against
        // defense 50 the result is 3025 / 50 = 60.
        this.attack = (short) (55 + this.game.canvas.chapter);
        this.moveRange = 5;
        this.expReward = 500;
    }

    public final void drawStand(final Graphics graphics) {
        // Draws the standing image whole, with no clip, offset 2 right and 11 up.
        graphics.drawImage(this.game.canvas.enemy3StandImage, this.x + this.game.canvas.scrollX + 2, this.y + this.game.canvas.scrollY - 11, 20);
    }

    public final void startAttack() {
        // Loads only when the images are absent, so images already on the canvas are reused.
        // finishAttack nulls them, so the next attack loads them again.
        if (this.game.canvas.enemyAttackImages == null) {
            this.game.canvas.enemyAttackImages = new Image[2];
            this.game.canvas.enemyAttackImages[0] = spook.loadImage("enemy/enemy3/attack.png");
            this.game.canvas.enemyAttackImages[1] = spook.loadImage("enemy/enemy3/tongue.png");
        }
        this.state = 2;
        this.frame = 0;
        this.game.canvas.commandReady = false;
    }

    /**
     * Must follow startAttack, because it dereferences enemyAttackImages without a null check.
     */
    public final void finishAttack() {
        this.game.canvas.enemyAttackImages[0] = null;
        this.game.canvas.enemyAttackImages[1] = null;
        this.game.canvas.enemyAttackImages = null;
        System.gc();
        this.state = 0;
    }

    public final void drawMove(final Graphics graphics) {
        final int scrollX = this.game.canvas.scrollX;
        final int scrollY = this.game.canvas.scrollY;
        graphics.setClip(this.x + scrollX + 1, this.y + scrollY - 14, 30, 26);
        // (dir << 1) * 30 jumps to the direction's two-cell pair, and frame % 2 picks the cell.
        // For dir 3 and frame 1 the shift is 180 + 30 = 210.
        graphics.drawImage(this.game.canvas.enemy3MoveImage, (this.x + scrollX - (this.dir << 1) * 30) - this.frame % 2 * 30 + 1, this.y + scrollY - 14, 20);
        graphics.setClip(0, 0, this.screenW, this.screenH);
    }

    public final void drawAttack(final Graphics graphics) {
        final int scrollX = this.game.canvas.scrollX;
        final int scrollY = this.game.canvas.scrollY;
        // Tongue cells are 15 wide, one per direction, with shifts 0, 15, 30 and 45. For dir 0 and
        // 2 the tongue is drawn before the body, so the body covers it. For dir 1 and 3 it is
        // drawn after the body.
        if (this.dir == 0) {
            if (this.frame >= 2) {
                graphics.setClip(this.x + scrollX + 2 + 22, this.y + scrollY - 17 - 7, 15, 12);
                graphics.drawImage(this.game.canvas.enemyAttackImages[1], this.x + scrollX + 2 + 22, this.y + scrollY - 17 - 7, 20);
            }
        } else if (this.dir == 2 && this.frame >= 2) {
            graphics.setClip(this.x + scrollX + 2 - 8, this.y + scrollY - 17 - 3, 15, 12);
            graphics.drawImage(this.game.canvas.enemyAttackImages[1], this.x + scrollX + 2 - 8 - 30, this.y + scrollY - 17 - 3, 20);
        }
        graphics.setClip(this.x + scrollX + 2, this.y + scrollY - 17, 28, 29);
        // Frames 0 and 1 show the first body cell of the direction pair, and later frames show the
        // second. For dir 2 and frame 3 the shift is 112 + 28 = 140.
        if (this.frame < 2) {
            graphics.drawImage(this.game.canvas.enemyAttackImages[0], this.x + scrollX + 2 - (this.dir << 1) * 28, this.y + scrollY - 17, 20);
        } else {
            graphics.drawImage(this.game.canvas.enemyAttackImages[0], this.x + scrollX + 2 - (this.dir << 1) * 28 - 28, this.y + scrollY - 17, 20);
        }
        if (this.dir == 1) {
            if (this.frame >= 2) {
                graphics.setClip(this.x + scrollX - 2, this.y + scrollY - 4, 15, 12);
                graphics.drawImage(this.game.canvas.enemyAttackImages[1], this.x + scrollX - 2 - 15, this.y + scrollY - 4, 20);
            }
        } else if (this.dir == 3) {
            graphics.setClip(0, 0, this.screenW, this.screenH);
            if (this.frame >= 2) {
                graphics.setClip(this.x + scrollX + 25, this.y + scrollY, 15, 12);
                graphics.drawImage(this.game.canvas.enemyAttackImages[1], this.x + scrollX + 25 - 45, this.y + scrollY, 20);
            }
        }
        graphics.setClip(0, 0, this.screenW, this.screenH);
        // Runs once, because candidates is set to null at the end. The list needs at least one
        // element, or elementAt(0) throws.
        if (this.frame == 2 && this.game.canvas.candidates != null) {
            final Role target = (Role) this.game.canvas.candidates.elementAt(0);
            // Damage is attack squared over the target's defense. The hit also receives 260 and
            // this enemy's tile.
            target.beginHit(this.attack * this.attack / target.defense, (short) 260, this.tileX, this.tileY);
            // Empties the list so it can collect the second victim.
            this.game.canvas.candidates.removeAllElements();
            // the tongue also reaches the occupant of the tile behind the target
            if (target.dir == 0) {
                // dir 0 looks one row down, 1 one row up, 2 one column right and 3 one column
                // left. The 0 to 19 bounds keep both indexes within 20 tiles.
                if (target.tileY + 1 <= 19) {
                    this.game.canvas.addPartyMember(this.game.canvas.candidates, this.game.canvas.tileMap[target.tileY + 1][target.tileX]);
                }
            } else if (target.dir == 1) {
                if (target.tileY - 1 >= 0) {
                    this.game.canvas.addPartyMember(this.game.canvas.candidates, this.game.canvas.tileMap[target.tileY - 1][target.tileX]);
                }
            } else if (target.dir == 2) {
                if (target.tileX + 1 <= 19) {
                    this.game.canvas.addPartyMember(this.game.canvas.candidates, this.game.canvas.tileMap[target.tileY][target.tileX + 1]);
                }
            } else if (target.dir == 3 && target.tileX - 1 >= 0) {
                this.game.canvas.addPartyMember(this.game.canvas.candidates, this.game.canvas.tileMap[target.tileY][target.tileX - 1]);
            }
            System.gc();
            // Only element 0 is hit, whatever addPartyMember appended.
            if (this.game.canvas.candidates.size() > 0) {
                final Role behind = (Role) this.game.canvas.candidates.elementAt(0);
                behind.beginHit(this.attack * this.attack / behind.defense, (short) 260, this.tileX, this.tileY);
                System.gc();
            }
            this.game.canvas.candidates = null;
            System.gc();
        }
        // Frame 7 or later ends the attack and frees the shared images.
        if (this.frame >= 7) {
            this.finishAttack();
        }
    }

    public final void drawHurt(final Graphics graphics, final int offsetX, final int offsetY) {
        // The hurt strip has one 27-pixel cell per direction.
        graphics.setClip(this.x + offsetX + this.game.canvas.scrollX + 3, this.y - 10 + offsetY + this.game.canvas.scrollY, 27, 22);
        graphics.drawImage(this.game.canvas.enemy3HurtImage, this.x - this.dir * 27 + offsetX + this.game.canvas.scrollX + 3, this.y - 10 + offsetY + this.game.canvas.scrollY, 20);
        graphics.setClip(0, 0, this.screenW, this.screenH);
    }

    public final void drawDying(final Graphics graphics) {
        // Nothing is drawn after frame 8. Until then, frame % 4 cycles the four hurt cells
        // whatever the direction.
        if (this.frame <= 8) {
            graphics.setClip(this.x + this.game.canvas.scrollX + 3, this.y - 10 + this.game.canvas.scrollY, 27, 22);
            graphics.drawImage(this.game.canvas.enemy3HurtImage, this.x - this.frame % 4 * 27 + this.game.canvas.scrollX + 3, this.y - 10 + this.game.canvas.scrollY, 20);
            graphics.setClip(0, 0, this.screenW, this.screenH);
        }
    }
}
