/*
 * The thunder role: fixed base stats and a four-row skill table set in the constructor, per-level
 * stat formulas using weapon rows 0 and 1, and the sprite-sheet drawing that Role.paint calls for
 * each state. A normal attack needs startAttack first, which loads five images and sets state 258.
 * paintAttack then draws the body and a per-direction overlay, deals damage on frame 2, and frees
 * the images on frame 7. startSkill loads the shared effect images and frame size for the cast and
 * struck animations and sets state 259.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ThunderRole extends Role {

	/**
	 * Loaded by startAttack and set to null at the end of paintAttack; index 0 is the body sheet,
	 * and 1 to 4 are the overlays for directions 0 to 3.
	 */
	private Image[] attackImgs;

	/** 术法名 */
	public String[] skillNames = { "催眠术", "雷鸣术", "冥想术", "怒雷强击" };

	/** 雷神构造函数，初始非行动状态并创建角色 */
	ThunderRole(spook g) {
		game = g;
		spriteW = 19; // 一帧19像素
		spriteH = 30;

		level = 1;
		baseHp = 73;
		baseMp = 23;
		exp = 0;
		// Columns as used here and in Role: 0 is the flag updateStats sets, 3 the mp cost, 4 the
		// power multiplier, 5 the level that sets the flag.
		byte[][] tbl = {
				{ 1, 1, 0, 7, 0, 1 }, // 催眠术
				{ 0, 1, 0, 8, 75, 3 }, // 雷鸣术
				{ 0, 1, 1, 15, 0, 6 }, // 冥想术
				{ 0, 1, 1, 16, 85, 0 }, // 怒雷强击
		};
		// Copies the four row references, so skillTable now shares these arrays.
		System.arraycopy(tbl, 0, skillTable, 0, 4);

		loadImages(0);
	}

	public final void paintMove(Graphics g) {
		g.setClip(x + game.canvas.scrollX + 6,
				y - 16 + game.canvas.scrollY, 19, 28);
		// Two 19-wide frames per direction: dir 2 on frame 1 shifts the sheet left by 19 + 76 =
		// 95.
		g.drawImage(moveImg,
				x - (frame % 2) * 19 - ((dir * 19) << 1)
						+ game.canvas.scrollX + 6,
				y - 16 + game.canvas.scrollY, Graphics.TOP | Graphics.LEFT); // 一帧19
		g.setClip(0, 0, screenW, screenH);
	}

	public final void paintAttack(Graphics g) {
		g.setClip(x + game.canvas.scrollX, y + game.canvas.scrollY - 20, 32, 32);
		// 32-wide frames, two per direction (dir * 64), switching to the second from frame 4.
		g.drawImage(attackImgs[0],
				x + game.canvas.scrollX - (dir << 1 << 5) - (frame / 4 << 5),
				y + game.canvas.scrollY - 20, Graphics.TOP | Graphics.LEFT); // 各方向各两帧
		if (frame >= 5) {
			if (dir == 0) {
				g.setClip(x + game.canvas.scrollX + 17, y + game.canvas.scrollY - 21, 14, 22);
				g.drawImage(attackImgs[1],
						x + game.canvas.scrollX - (frame - 5) * 14 + 17,
						y + game.canvas.scrollY - 21, Graphics.TOP | Graphics.LEFT);
			} else if (dir == 1) {
				g.setClip(x + game.canvas.scrollX, y + game.canvas.scrollY - 3, 26, 14);
				g.drawImage(attackImgs[2],
						x + game.canvas.scrollX - (frame - 5) * 26,
						y + game.canvas.scrollY - 3, Graphics.TOP | Graphics.LEFT);
			} else if (dir == 2) {
				g.setClip(x + game.canvas.scrollX + 2, y + game.canvas.scrollY - 20, 14, 22);
				g.drawImage(attackImgs[3],
						x + game.canvas.scrollX - (frame - 5) * 14 + 2,
						y + game.canvas.scrollY - 20, Graphics.TOP | Graphics.LEFT);
			} else if (dir == 3) {
				g.setClip(x + game.canvas.scrollX + 8, y + game.canvas.scrollY - 4, 26, 14);
				g.drawImage(attackImgs[4],
						x + game.canvas.scrollX - (frame - 5) * 26 + 8,
						y + game.canvas.scrollY - 4, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, screenW, screenH);
		if (frame == 2) {
			// Frame 2 is the only frame that rolls damage and applies it to the targets.
			applyDamage(3, rollDamage());
		}
		if (frame >= 7) {
			if (attackImgs != null) {
				for (int i = 0; i < 5; i++)
					attackImgs[i] = null;
				attackImgs = null;
			}
			System.gc();
			state = 256;
		}
	}

	/** 雷神开始普通攻击，读取攻击图 */
	public final void startAttack() {
		attackImgs = new Image[5];
		for (int i = 0; i < 5; i++) {
			attackImgs[i] = spook.loadImage("role/role0/att" + i + ".png");
		}
		frame = 0;
		state = 258;
		updateDirection();
	}

	/** 雷神术法准备 */
	public final void startSkill(int idx) {
		game.canvas.effectImages = new Image[2];
		game.canvas.effectImages[0] = spook.loadImage("effect/magic.png");
		String effectName = "";
		int effectW = 0, effectH = 0;
		// idx selects the struck effect image and its frame size, which Role.paint reads from
		// cursorPos in state 261.
		if (idx == 0) {
			effectName = "good";
			effectW = 22;
			effectH = 24;
		} else if (idx == 1) {
			effectName = "thunder_s";
			effectW = 20;
			effectH = 38;
		} else if (idx == 2) {
			effectName = "good";
			effectW = 22;
			effectH = 24;
		} else if (idx == 3) {
			effectName = "thunder_b";
			effectW = 53;
			effectH = 53;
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
		g.setClip(x + dx + game.canvas.scrollX + 7,
				y - 20 + dy + game.canvas.scrollY, 17, 30);
		// hurtImg holds one 17-wide frame per direction here, and paintDying cycles its first four.
		g.drawImage(hurtImg,
				x - dir * 17 + dx + game.canvas.scrollX + 7,
				y - 20 + dy + game.canvas.scrollY, Graphics.TOP | Graphics.LEFT); // 17*30
		g.setClip(0, 0, screenW, screenH);
	}

	public final void paintDying(Graphics g) {
		g.setClip(x + game.canvas.scrollX + 7,
				y - 20 + game.canvas.scrollY, 17, 30);
		g.drawImage(hurtImg,
				x - (frame % 4) * 17 + game.canvas.scrollX + 7,
				y - 20 + game.canvas.scrollY, Graphics.TOP | Graphics.LEFT); // 一帧17
		g.setClip(0, 0, screenW, screenH);
	}

	// 获取生命值上限
	public final short getMaxHp() {
		// Level 1 gives 73 + 0 + 297 / 11 = 100; tryLevelUp raises level no higher than 10, where
		// 12 - level is still 2.
		return (short) (baseHp + 21 * (level - 1) + 297 / (12 - level));
	}

	// 获取真气值上限
	public final short getMaxMp() {
		// Level 1 gives 23 + 2 + 69 / 12 = 30.
		return (short) (baseMp + 2 * level + 69 / (13 - level));
	}

	/** 根据等级更新属性 */
	public final void updateStats() {
		this.hp = getMaxHp();
		this.mp = getMaxMp();
		// Level 1 gives 46 + 0 + 47 / 11 = 50 before the weaponTable terms from row weaponIndex.
		this.attack = (short) (46 + 2 * (level - 1) + 47 / (12 - level) + game.canvas.weaponTable[weaponIndex][2]
				+ game.canvas.weaponTable[weaponIndex][1] * game.canvas.weaponTable[weaponIndex][3]);
		// Level 1 gives 33 + 1 + 67 / 11 = 40.
		this.defense = (short) (33 + level + 67 / (12 - level));
		this.power = (short) (21 + level + 69 / (13 - level)
				+ game.canvas.weaponTable[weaponIndex][1] * game.canvas.weaponTable[weaponIndex][4]);

		if (level < 5) {
			moveRange = 3;
		} else {
			moveRange = 4;
		}

		// 到达习得等级时学会对应术法
		for (int i = 0; i < 4; i++) {
			// Only the first row whose learn level matches is unlocked, and the return skips any
			// later rows.
			if (skillTable[i][5] == level) {
				skillTable[i][0] = 1;
				return;
			}
		}
	}
}
