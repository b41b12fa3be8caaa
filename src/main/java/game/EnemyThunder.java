/*
 * An enemy with move range 0 that strikes one role. setup fixes its tile, hp and chapter-scaled
 * attack. startAttack loads shared images onto the canvas and clears canvas.commandReady.
 * drawAttack then alternates its pose, hits the first entry of canvas.candidates on frame 2, and
 * calls finishAttack once frame reaches 11, which drops the images. The second image and the 20x38
 * frame size put in cursorPos are what Role.paint draws over the struck role in state 261.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 放雷电的敌人 */
final class EnemyThunder extends Effect {
	/**
	 * kind 7 makes incoming damage 47/50 of the rolled value in applyDamage. maxHp is the divisor
	 * for exp earned.
	 */
	EnemyThunder(spook g) {
		game = g;
		kind = 7;
		maxHp = 250;
	}

	public final void setup(int x, int y, int d) {
		tileX = x;
		tileY = y;
		dir = d;
		hp = 250;
		// Two points per chapter, e.g. chapter 3 gives 45 + 6 = 51.
		attack = (short) (45 + (game.canvas.chapter << 1));
		moveRange = 0;
		expReward = 300;
	}

	/** 读取术法图像资源 */
	public final void startAttack() {
		// Skipped when effect images already exist, and cursorPos then keeps its old values.
		if (game.canvas.effectImages == null) {
			game.canvas.effectImages = new Image[2];
			game.canvas.effectImages[0] = spook.loadImage("enemy/enemy2/attack.png");
			game.canvas.effectImages[1] = spook.loadImage("effect/thunder_s.png");
			game.canvas.cursorPos[0] = 20; // 特效帧的宽和高
			game.canvas.cursorPos[1] = 38;
		}
		state = 2;
		frame = 0;
		game.canvas.commandReady = false;
	}

	/** 释放术法资源，状态变为未使用 */
	public final void finishAttack() {
		game.canvas.effectImages[0] = null; // 帮助GC
		game.canvas.effectImages[1] = null;
		game.canvas.effectImages = null;
		state = 0;
		System.gc();
	}

	/** 画术法动画 */
	public final void drawStand(Graphics g) {
		g.drawImage(game.canvas.enemy2StandImage,
				x + game.canvas.scrollX + 5, y + game.canvas.scrollY - 18,
				Graphics.TOP | Graphics.LEFT);
	}

	public final void drawMove(Graphics g) {
	}

	public final void drawAttack(Graphics g) {
		if (frame % 2 == 0) {
			drawStand(g);
		} else {
			g.drawImage(game.canvas.effectImages[0],
					x + game.canvas.scrollX + 5, y + game.canvas.scrollY - 18,
					Graphics.TOP | Graphics.LEFT);
		}

		// 第2帧时对首个目标造成伤害，第11帧后释放资源
		if (frame == 2 && game.canvas.candidates != null) {
			Role target = (Role) game.canvas.candidates.elementAt(0);
			// Attack 45 against defense 50 deals 2025 / 50 = 40.
			target.beginHit(attack * attack / target.defense, (short) 261, tileX, tileY);
			game.canvas.candidates = null;
			System.gc();
		}
		if (frame >= 11) {
			finishAttack();
		}
	}

	public final void drawHurt(Graphics g, int dx, int dy) {
		g.drawImage(game.canvas.enemy2StandImage,
				x + dx + game.canvas.scrollX + 5, y + dy + game.canvas.scrollY - 18,
				Graphics.TOP | Graphics.LEFT);
	}

	public final void drawDying(Graphics g) {
		if (frame <= 8) {
			drawStand(g);
		}
	}
}
