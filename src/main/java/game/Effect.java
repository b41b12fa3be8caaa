package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the enemies, kinds 5 to 10. state is 0 idle, 1 walking, 2 attacking, 3 hit by a normal
 * attack, 4 hit by a skill, 5 done this round, 6 dying and 7 dead; drawSprite draws each state the
 * way Role.paint does for the party.
 */
abstract class Effect {
	protected spook game;
	/** 种类，5到10 */
	public int kind;
	/** 生命值上限，经验的除数 */
	public int maxHp;
	/** 生命值 */
	public short hp;
	/** 待显示的伤害数值，由Role.applyDamage写入 */
	public int pendingDamage;
	/** 攻击力 */
	public short attack;
	/** 移动距离 */
	public int moveRange;
	/** 经验系数 */
	public int expReward;

	/** 瓦片X坐标 */
	public int tileX;
	/** 瓦片Y坐标 */
	public int tileY;
	/** X坐标 */
	public int x;
	/** Y坐标 */
	public int y;
	/** 朝向 */
	public int dir;
	/** 状态 */
	public int state;
	/** 帧数 */
	public short frame;
	/** 被催眠，本回合不行动 */
	public boolean stunned;

	/** 屏幕宽高 */
	protected short screenW = 176;
	/**
	 * Used to reset the clip to the whole screen after every clipped draw.
	 */
	protected short screenH = 208;

	/** 放到瓦片上并按章节设置属性 */
	abstract void setup(int tileX, int tileY, int dir);

	/** 开始攻击，状态变为2 */
	abstract void startAttack();

	/** 释放攻击图，状态变为0 */
	abstract void finishAttack();

	/** 画待机图 */
	abstract void drawStand(Graphics g);

	/** 画移动动画 */
	abstract void drawMove(Graphics g);

	/** 画攻击动画并命中目标 */
	abstract void drawAttack(Graphics g);

	/** 按偏移量画受伤图 */
	abstract void drawHurt(Graphics g, int dx, int dy);

	/** 画死亡动画 */
	abstract void drawDying(Graphics g);

	public final void drawSprite(Graphics g) {
		// Wraps before the short would overflow.
		if (!game.canvas.cameraMoving && ++frame >= 32766)
			frame = 0;
		int dx = 0;
		int dy = 0;

		// dx and dy give the per-direction shake offset passed to drawHurt.
		switch (dir) {
		case 0:
			dx = -2;
			dy = 2;
			break;
		case 1:
			dx = 2;
			dy = -2;
			break;
		case 2:
			dx = 2;
			dy = 2;
			break;
		case 3:
			dx = -2;
			dy = -2;
			break;
		}

		switch (state) {
		case 0:
		case 5:
			drawStand(g);
			if (stunned) {
				// The sleep marker sits where Role draws its end marker.
				g.setClip(0, 0, screenW, screenH);
				g.drawImage(game.canvas.sleepImage, x + game.canvas.scrollX + 4,
						y + game.canvas.scrollY - 24 - 4, Graphics.TOP | Graphics.LEFT);
			}

			if (pendingDamage > 0) {
				// frame also advanced at the top of drawSprite, so the number rises about two
				// pixels per paint. After 20 frames the loss is applied.
				frame++;
				game.canvas.drawNumber(g, pendingDamage, x + game.canvas.scrollX - 2,
						y + game.canvas.scrollY - frame - 8);
				if (frame >= 20) {
					hp -= pendingDamage;
					pendingDamage = 0;
					if (hp <= 0) {
						if (game.canvas.candidates == null) {
							game.canvas.candidates = new Vector();
						}
						// A defeated enemy is queued in candidates for the death steps, and
						// enemiesKilled counts the kills for the chapter goals.
						game.canvas.candidates.addElement(this);
						game.canvas.enemiesKilled++;
					}
				}
			}
			break;
		case 1:
			drawMove(g);
			break;
		case 2:
			// drawAttack hits the target and ends the state itself.
			drawAttack(g);
			break;
		case 3: {
			drawHurt(g, dx, dy);
			// actionResult 1 marks a miss (effectImages[0]) and 2 a double hit (effectImages[1]);
			// the pair is loaded with the party's attack.
			if (game.canvas.effectImages != null) {
				if (game.canvas.actionResult == 1) {
					g.drawImage(game.canvas.effectImages[0], x + game.canvas.scrollX,
							y + game.canvas.scrollY - 36, Graphics.TOP | Graphics.LEFT);
				} else if (game.canvas.actionResult == 2) {
					g.drawImage(game.canvas.effectImages[1], x + game.canvas.scrollX,
							y + game.canvas.scrollY - 36, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (frame >= 7) {
				state = 0;
				frame = 0;
				game.canvas.commandReady = true;
			}
			break;
		}
		case 4: {
			drawHurt(g, dx, dy);
			byte effectW = game.canvas.cursorPos[0];
			byte effectH = game.canvas.cursorPos[1];
			g.setClip(x + game.canvas.scrollX + (32 - effectW) / 2,
					y + game.canvas.scrollY - 26 - (effectH - 32), effectW, effectH);
			g.drawImage(game.canvas.effectImages[1],
					x + game.canvas.scrollX + (32 - effectW) / 2 - frame / 3 * effectW,
					y + game.canvas.scrollY - 26 - (effectH - 32), Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenW, screenH);
			if (frame >= 8) {
				state = 0;
				frame = 0;
				// One target fewer is still showing the skill.
				game.canvas.pathIndex--;
				game.canvas.commandReady = true;
			}
			break;
		}
		case 6:
			// Loads the death effect only when no effect set is loaded.
			if (game.canvas.effectImages == null) {
				game.canvas.effectImages = new Image[1];
				game.canvas.effectImages[0] = spook.loadImage("effect/dead.png");
			}
			drawDying(g);
			if (frame >= 4) {
				g.setClip(x - 3 + game.canvas.scrollX, y - 24 + game.canvas.scrollY, 38, 38);
				g.drawImage(game.canvas.effectImages[0],
						x - 3 - (frame - 4) / 2 * 38 + game.canvas.scrollX,
						y - 24 + game.canvas.scrollY, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, screenW, screenH);
				if (frame >= 10) {
					// State 7 draws nothing.
					state = 7;
				}
			}
			break;
		}
	}
}
