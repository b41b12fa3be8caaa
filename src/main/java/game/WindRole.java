/*
 * The wind role: fixed base stats and a four-row skill table set in the constructor, per-level
 * stat formulas using weapon rows 2 and 3, and the drawing Role.paint calls for each state.
 * startAttack loads a body sheet and an overlay sheet and sets state 258. paintAttack draws the
 * overlay behind the body when facing direction 0 and in front otherwise, deals damage on frame 6,
 * and frees the images on frame 7. startSkill loads the shared effect images and the frame size
 * used by the cast and struck animations and sets state 259.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class WindRole extends Role {

	/**
	 * Index 0 holds 25-wide body frames, two per direction, and index 1 holds 16-wide overlay
	 * frames; null outside an attack.
	 */
	private Image[] attackImgs = null;

	/** 术法名 */
	public String[] skillNames = { "狂风骤雨", "加速术", "全速术", "龙卷风" };

	/** 风神构造函数，初始非行动状态并创建角色 */
	WindRole(spook g) {
		game = g;
		spriteW = 20;
		spriteH = 32;

		level = 1;
		baseHp = 76;
		baseMp = 32;
		exp = 0;
		// Row 0 is already flagged; rows 1 and 2 are flagged at levels 2 and 6 through
		// updateStats.
		byte[][] tbl = {
				{ 1, 1, 0, 9, 75, 1 }, // 狂风骤雨
				{ 0, 0, 0, 5, 0, 2 }, // 加速术
				{ 0, 0, 1, 10, 0, 6 }, // 全速术
				{ 0, 1, 1, 18, 85, 0 }, // 龙卷风
		};
		System.arraycopy(tbl, 0, skillTable, 0, 4);

		loadImages(1);
	}

	public final void paintMove(Graphics g) {
		g.setClip(x + game.canvas.scrollX + 7,
				y - 19 + game.canvas.scrollY, 18, 31);
		// Two 18-wide frames per direction, so the offset is frame % 2 * 18 + dir * 36.
		g.drawImage(moveImg,
				x - (frame % 2) * 18 - ((dir * 18) << 1)
						+ game.canvas.scrollX + 7,
				y - 19 + game.canvas.scrollY, Graphics.TOP | Graphics.LEFT); // 移动，一帧18
		g.setClip(0, 0, screenW, screenH);
	}

	public final void paintAttack(Graphics g) {
		// The overlay shows only for frames 0 to 5, changing every 2 frames; for dir 0 it is drawn
		// before the body, so the body covers it.
		if (frame < 6) {
			if (dir == 0) {
				g.setClip(x + game.canvas.scrollX + 16,
						y + game.canvas.scrollY - 16, 16, 13);
				g.drawImage(attackImgs[1],
						x + game.canvas.scrollX + 16 - ((frame / 2) << 4), // <<4==*16
						y + game.canvas.scrollY - 16,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(x + game.canvas.scrollX + 6,
				y + game.canvas.scrollY - 20, 25, 32);
		// The body switches to its second frame at frame 6, the same frame that deals damage.
		g.drawImage(attackImgs[0],
				x + game.canvas.scrollX - (dir << 1) * 25 - (frame / 6) * 25 + 6,
				y + game.canvas.scrollY - 20, Graphics.TOP | Graphics.LEFT);

		if (frame < 6) {
			if (dir == 1) {
				g.setClip(x + game.canvas.scrollX + 6,
						y + game.canvas.scrollY - 9, 16, 13);
				g.drawImage(attackImgs[1],
						x + game.canvas.scrollX + 6 - ((frame / 2) << 4), // <<4==*16
						y + game.canvas.scrollY - 9,
						Graphics.TOP | Graphics.LEFT);
			} else if (dir == 2) {
				g.setClip(x + game.canvas.scrollX + 2,
						y + game.canvas.scrollY - 14, 16, 13);
				g.drawImage(attackImgs[1],
						x + game.canvas.scrollX + 2 - ((frame / 2) << 4), // <<4==*16
						y + game.canvas.scrollY - 14,
						Graphics.TOP | Graphics.LEFT);
			} else if (dir == 3) {
				g.setClip(x + game.canvas.scrollX + 14, y + game.canvas.scrollY - 6,
						16, 13);
				g.drawImage(attackImgs[1],
						x + game.canvas.scrollX + 14 - ((frame / 2) << 4), // <<4==*16
						y + game.canvas.scrollY - 6,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(0, 0, screenW, screenH);
		if (frame == 6) {
			applyDamage(3, rollDamage());
		}
		if (frame >= 7) {
			if (attackImgs != null) {
				for (int i = 0; i < 2; i++)
					attackImgs[i] = null;
				attackImgs = null;
			}
			System.gc();
			state = 256;
		}
	}

	/** 风神开始普通攻击，读取攻击图 */
	public final void startAttack() {
		attackImgs = new Image[2];
		attackImgs[0] = spook.loadImage("role/role1/attack0.png");
		attackImgs[1] = spook.loadImage("role/role1/attack1.png");
		frame = 0;
		state = 258;
		updateDirection();
	}

	/** 风神术法准备 */
	public final void startSkill(int idx) {
		game.canvas.effectImages = new Image[2];
		game.canvas.effectImages[0] = spook.loadImage("effect/magic.png");

		String effectName = "";
		int effectW = 0, effectH = 0;
		// idx 1 and 2 share the recovery effect; the size stored in cursorPos is what Role.paint
		// clips to in state 261.
		if (idx == 0) {
			effectName = "wind_s";
			effectW = 24;
			effectH = 36;
		} else if (idx == 1) {
			effectName = "recovery";
			effectW = 26;
			effectH = 30;
		} else if (idx == 2) {
			effectName = "recovery";
			effectW = 26;
			effectH = 30;
		} else if (idx == 3) {
			effectName = "wind_b";
			effectW = 40;
			effectH = 40;
		}
		game.canvas.effectImages[1] = spook.loadImage("effect/" + effectName + ".png");
		game.canvas.cursorPos[0] = (byte) effectW; // 特效帧的宽和高
		game.canvas.cursorPos[1] = (byte) effectH;

		state = 259;
		frame = 0;
		game.canvas.commandReady = false;
		updateDirection();
	}

	public final void paintHurt(Graphics g, int dx, int dy) {
		g.setClip(x + dx + game.canvas.scrollX + 4,
				y - 20 + dy + game.canvas.scrollY, 24, 32);
		g.drawImage(hurtImg,
				x - dir * 24 + dx + game.canvas.scrollX + 4,
				y - 20 + dy + game.canvas.scrollY, Graphics.TOP | Graphics.LEFT); // 24*32
		g.setClip(0, 0, screenW, screenH);
	}

	public final void paintDying(Graphics g) {
		g.setClip(x + game.canvas.scrollX + 4,
				y - 20 + game.canvas.scrollY, 24, 32);
		g.drawImage(hurtImg,
				x - (frame % 4) * 24 + game.canvas.scrollX + 4,
				y - 20 + game.canvas.scrollY, Graphics.TOP | Graphics.LEFT); // 一帧24
		g.setClip(0, 0, screenW, screenH);
	}

	// 获取生命值上限
	public final short getMaxHp() {
		// Level 1 gives 76 + 0 + 297 / 12 = 100.
		return (short) (baseHp + 17 * (level - 1) + 297 / (13 - level));
	}

	// 获取真气值上限
	public final short getMaxMp() {
		// Level 1 gives 32 + 2 + 69 / 11 = 40.
		return (short) (baseMp + 2 * level + 69 / (12 - level));
	}

	/** 根据等级更新属性 */
	public final void updateStats() {
		this.hp = getMaxHp();
		this.mp = getMaxMp();
		// Level 1 gives 32 + 0 + 47 / 12 = 35 before the weaponTable terms from row weaponIndex + 2.
		this.attack = (short) (32 + 2 * (level - 1) + 47 / (13 - level) + game.canvas.weaponTable[weaponIndex + 2][2]
				+ game.canvas.weaponTable[weaponIndex + 2][1] * game.canvas.weaponTable[weaponIndex + 2][3]);
		// Level 1 gives 30 + 1 + 53 / 11 = 35; with level raised no higher than 10 by tryLevelUp,
		// the divisors stay at 2 or more.
		this.defense = (short) (30 + level + 53 / (12 - level));
		this.power = (short) (25 + 2 * level + 69 / (12 - level)
				+ game.canvas.weaponTable[weaponIndex + 2][1] * game.canvas.weaponTable[weaponIndex + 2][4]);

		// Move range reaches 4 one level earlier than the thunder role's.
		if (level < 4) {
			moveRange = 3;
		} else {
			moveRange = 4;
		}

		// 到达习得等级时学会对应术法
		for (int i = 0; i < 4; i++) {
			// Only the first matching row is flagged per call.
			if (skillTable[i][5] == level) {
				skillTable[i][0] = 1;
				return;
			}
		}
	}
}
