/*
 * Base for the player roles. state packs a flag in its high byte, without which paint draws
 * nothing, and an animation in its low byte. paint steps frame, each animation sets the next state
 * itself, and subclasses supply the sheets and stat formulas. Roles share battle state through
 * game.canvas: candidates holds targets, effectImages and cursorPos hold the loaded effect and its
 * frame size, and the animations also read or set commandReady, menuIndex and pathIndex there.
 * Hits and heals wait in pendingDamage, set by beginHit, until their floating number has shown.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class Role {
	protected spook game;
	/** 状态 */
	public short state;
	/** 前一个状态 */
	private short prevState;
	/** 所用武器（0或1） */
	public short weaponIndex;
	/** 等级 */
	public short level;
	/** 生命值 */
	public short hp;
	/** 真气值 */
	public short mp;
	/** 攻击力 */
	public short attack;
	/** 防御力 */
	public short defense;
	/** 术法威力 */
	public short power;
	/** 经验值 */
	public short exp;
	/** 基础生命值 */
	public short baseHp;
	/** 基础真气值 */
	public short baseMp;

	/** 移动距离 */
	public short moveRange;
	/** 术法列表 */
	public byte[][] skillTable = new byte[4][6];

	/** 瓦片X坐标 */
	public int tileX;
	/** 瓦片Y坐标 */
	public int tileY;
	/** 精灵宽 */
	public int spriteW;
	/** 精灵高 */
	public int spriteH;
	/** X坐标 */
	public int x;
	/** Y坐标 */
	public int y;
	/** 朝向 */
	public byte dir;
	/** 待机图 */
	public Image standImg;
	/** 移动图 */
	public Image moveImg;
	/** 受伤图 */
	public Image hurtImg;

	/** 帧数 */
	public short frame;
	/** 屏幕宽高 */
	protected short screenW = 176;
	protected short screenH = 208;

	// 待显示的伤害数值
	private int pendingDamage = 0;

	/** 构造函数，初始非行动状态 */
	public Role() {
		// High byte zero, so paint returns at once until a state of 256 or more is set.
		state = 0;
	}

	/**
	 * 攻击时计算基础伤害
	 *
	 * @return 本次攻击的实际伤害值
	 */
	public final int rollDamage() {
		int dmg = 0;
		// Below 100 misses, below 900 hits for attack * (70 + roll) / 100, and the rest doubles;
		// e.g. attack 50 and roll 10 give 40.
		int chance = spook.randomUpTo(1000);

		// 结果：1未命中，0命中，2双倍伤害
		if (chance < 100) {
			dmg = 0;
			game.canvas.actionResult = 1;
		} else if (chance < 900) {
			dmg = attack * (70 + spook.randomUpTo(30)) / 100;
			game.canvas.actionResult = 0;
		} else {
			dmg = attack << 1;
			game.canvas.actionResult = 2;
		}

		return dmg;
	}

	/**
	 * 扣除真气并计算术法伤害
	 *
	 * @return 本次术法的实际伤害值
	 */
	private int calcSkillDamage() {
		// Column 3 of this role's row menuIndex is the mp cost and column 4 the power multiplier;
		// power 30 with multiplier 75 gives 2250 / 60 = 37, or 35 when the remainder adds 4.
		mp -= skillTable[game.canvas.menuIndex][3];
		return power * skillTable[game.canvas.menuIndex][4] / (60 + spook.randomUpTo(100) % 5);
	}

	/** 准备受到攻击时的处理 */
	public final void beginHit(int dmg, short nextState, int attackerX, int attackerY) {
		// Damage is capped at hp, and a heal (negative dmg) is capped at the room below getMaxHp:
		// hp 80, max 100 and dmg -30 queue -20.
		if (dmg > 0) {
			if (hp >= dmg) {
				pendingDamage = dmg;
			} else {
				pendingDamage = hp;
			}
		} else if (dmg < 0) {
			if (hp - dmg > getMaxHp()) {
				pendingDamage = hp - getMaxHp();
			} else {
				pendingDamage = dmg;
			}
		} else {
			pendingDamage = 0;
		}

		frame = 0;
		// Saved so the state 261 animation can hand back the previous state.
		prevState = state;
		state = nextState;
		dir = (byte) GameCanvas.getDirection(tileX, tileY, attackerX, attackerY);
	}

	/** 读取图像资源 */
	public final void loadImages(int idx) {
		// Only null images load; a failed load is ignored and leaves that image null.
		try {
			if (standImg == null)
				standImg = Image.createImage("/res/role/role" + idx + "/stand.png");
			if (moveImg == null)
				moveImg = Image.createImage("/res/role/role" + idx + "/move.png");
			if (hurtImg == null)
				hurtImg = Image.createImage("/res/role/role" + idx + "/hurt.png");
		} catch (Exception e) {
		}
	}

	public final void paint(Graphics g) {
		if ((this.state & 0xff00) == 0)
			return;
		// frame holds still while the camera moves and wraps before it can overflow a short.
		if (!game.canvas.cameraMoving && ++frame >= 32766)
			frame = 0;
		int dx = 0;
		int dy = 0;

		// dx and dy give the per-direction shake offset passed to paintHurt.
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

		// Low byte: 0 and 8 stand (8 adds endImage), 1 move, 2 attack, 3 skill cast, 4 hurt, 5
		// struck by an effect, 6 item use, 7 dying.
		switch (this.state & 0xff) {
		case 0:
		case 8:
			// (32 - spriteW) / 2 + 1 centres the sprite in a 32-pixel tile, e.g. 7 for width 19.
			g.setClip(x + game.canvas.scrollX + (32 - spriteW) / 2 + 1,
					y - (spriteH - 13) + game.canvas.scrollY, spriteW, spriteH);
			g.drawImage(standImg,
					x + game.canvas.scrollX - dir * spriteW + (32 - spriteW) / 2 + 1,
					y - (spriteH - 13) + game.canvas.scrollY,
					Graphics.TOP | Graphics.LEFT); // 待机
			g.setClip(0, 0, screenW, screenH);
			if ((this.state & 0xff) == 8) {
				g.drawImage(game.canvas.endImage, x + game.canvas.scrollX + 4,
						y + game.canvas.scrollY - 24 - 4, Graphics.TOP | Graphics.LEFT);
			}

			if (pendingDamage > 0) {
				// frame also rises here, so with the camera still the number climbs two pixels per
				// paint and the damage lands on about the tenth call.
				frame++;
				game.canvas.drawNumber(g, Math.abs(pendingDamage),
						x + game.canvas.scrollX - 2,
						y + game.canvas.scrollY - frame - 8);
				if (frame >= 20) {
					hp -= pendingDamage;
					pendingDamage = 0;
					if (hp <= 0) {
						if (game.canvas.candidates == null) {
							game.canvas.candidates = new Vector();
						}
						game.canvas.candidates.addElement(this);
						break;
					}
				}
			} else if (pendingDamage < 0) {
				// A heal shows for 24 frames, with the number sinking from 32 pixels above.
				frame++;
				game.canvas.drawNumber(g, Math.abs(pendingDamage),
						x + game.canvas.scrollX - 2,
						y + game.canvas.scrollY + frame - 8 - 24);
				if (frame >= 24) {
					hp -= pendingDamage;
					pendingDamage = 0;
				}
			}

			break;
		case 1:
			paintMove(g);
			break;
		case 2: {
			paintAttack(g);
			break;
		}
		case 3: {
			paintHurt(g, dx, dy);
			g.setClip(x + 3 + game.canvas.scrollX, y - 20 + game.canvas.scrollY, 26, 26);
			// magic.png frames are 26 wide and advance every 3 frames.
			g.drawImage(game.canvas.effectImages[0],
					x + 3 - frame / 3 * 26 + game.canvas.scrollX, y - 20 + game.canvas.scrollY,
					Graphics.TOP | Graphics.LEFT); // 一帧26
			g.setClip(0, 0, screenW, screenH);
			if (frame >= 8) {
				state = 256;
				frame = 0;
				// With no targets the cast ends without spending mp.
				if (game.canvas.candidates == null)
					break;
				// Checks the canvas's skillTable, not this role's: zero heals the targets as
				// roles, and anything else damages them as enemies.
				if (game.canvas.skillTable[game.canvas.menuIndex][1] == 0) { // 己方
					// Computed once, so mp is spent once however many targets are healed.
					int damage = calcSkillDamage();
					for (int i = 0; i < game.canvas.candidates.size(); i++) {
						Role target = (Role) (game.canvas.candidates.elementAt(i));
						target.beginHit(-damage, (short) 261, tileX, tileY); // 治疗
						System.gc();
					}
					break;
				}
				applyDamage(4, calcSkillDamage());
			}
			break;
		}
		case 4: {
			paintHurt(g, dx, dy);
			if (frame >= 7) {
				state = 256;
				frame = 0;
				game.canvas.commandReady = true;
			}
			break;
		}
		case 5: {
			paintHurt(g, dx, dy);
			byte effectW = game.canvas.cursorPos[0];
			byte effectH = game.canvas.cursorPos[1];
			// Frame width and height as set by whoever loaded effectImages[1].
			g.setClip(x + game.canvas.scrollX + (32 - effectW) / 2,
					y + game.canvas.scrollY - 26 - (effectH - 32), effectW, effectH);
			g.drawImage(game.canvas.effectImages[1],
					x + game.canvas.scrollX + (32 - effectW) / 2 - frame / 3 * effectW,
					y + game.canvas.scrollY - 26 - (effectH - 32), Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenW, screenH);
			if (frame >= 8) {
				frame = 0;
				state = prevState;
				// Each struck role decrements pathIndex once.
				game.canvas.pathIndex--;
				game.canvas.commandReady = true;
			}
			break;
		}
		case 6: {
			paintHurt(g, dx, dy);
			g.setClip(x + 2 + game.canvas.scrollX, y - 26 + game.canvas.scrollY, 29, 27);
			g.drawImage(game.canvas.effectImages[0],
					x + 3 - frame / 3 * 29 + game.canvas.scrollX, y - 26 + game.canvas.scrollY,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenW, screenH);
			if (frame >= 8) {
				state = 256;
				Role target = (Role) (game.canvas.candidates.elementAt(0));
				target.prevState = target.state;
				target.state = 261;
				target.frame = 0; // 随着动画播放减血
				// applyItemEffect changes d.hp directly. The change is undone here and moved into
				// pendingDamage so it shows as a floating number first.
				short oldHp = target.hp;
				game.canvas.applyItemEffect(target, game.canvas.menuIndex);
				// E.g. oldHp 40 and an item that sets hp to 70 give pendingDamage -30 with hp back
				// at 40, and the stand case adds the 30 later.
				target.pendingDamage = oldHp - target.hp;
				target.hp += target.pendingDamage;

				System.gc();
				game.canvas.pathIndex = 1;
			}
			break;
		}
		case 7:
			if (game.canvas.effectImages == null) {
				game.canvas.effectImages = new Image[1];
				game.canvas.effectImages[0] = spook.loadImage("effect/dead.png");
			}
			paintDying(g);
			if (frame >= 4) {
				g.setClip(x - 3 + game.canvas.scrollX, y - 24 + game.canvas.scrollY, 38, 38);
				g.drawImage(game.canvas.effectImages[0],
						x - 3 - (frame - 4) / 2 * 38 + game.canvas.scrollX,
						y - 24 + game.canvas.scrollY, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, screenW, screenH);
				// 265 has low byte 9, which no case handles, so nothing more is drawn.
				if (frame >= 10) {
					state = 265;
				}
			}
			break;
		}
	}

	/** 实施伤害，状态变为受伤 */
	public final void applyDamage(int nextState, int dmg) {
		if (game.canvas.candidates != null) {
			// Reset only when there are targets; each target adds its exp reward times damage
			// dealt over its maxHp.
			game.canvas.expGained = 0;
			for (int i = 0; i < game.canvas.candidates.size(); i++) {
				Effect enemy = (Effect) (game.canvas.candidates.elementAt(i));
				// kind scales the damage, e.g. dmg 50 against kind 7 gives 50 * 47 / 50 = 47, then
				// capped at hp.
				int scaledDmg = dmg * (40 + enemy.kind) / 50;
				// Non-positive scaled damage deals nothing, so a miss earns no exp.
				if (scaledDmg <= 0) {
					enemy.pendingDamage = 0;
				} else if (enemy.hp >= scaledDmg) {
					enemy.pendingDamage = scaledDmg;
				} else {
					enemy.pendingDamage = enemy.hp;
				}
				enemy.frame = 0;
				enemy.state = nextState;
				enemy.dir = GameCanvas.getDirection(enemy.tileX, enemy.tileY, tileX, tileY);

				// E.g. expReward 300, pendingDamage 47 and maxHp 250 earn 300 * 47 / 250 = 56.
				game.canvas.expGained += enemy.expReward * enemy.pendingDamage / enemy.maxHp;
				System.gc();
			}
			exp += game.canvas.expGained;
		}
	}

	/** 如果达到升级阈值，则升级并更新属性，返回是否升级 */
	public final boolean tryLevelUp() {
		if (level >= 10)
			return false;

		// The cost is 50 + 100 * (level + 1), e.g. 250 at level 1, so exp 300 leaves 50 at level
		// 2; at most one level per call.
		if (this.exp >= 50 + 100 * (this.level + 1)) {
			this.exp -= 50 + 100 * (this.level + 1);
			if (this.exp < 0)
				this.exp = 0;
			this.level++;
			this.updateStats();
			return true;
		}
		return false;
	}

	/** 更新面朝方向，输入模式为1时保持不变 */
	public final void updateDirection() {
		if (game.canvas.inputMode != 1) {
			// Faces the tile given by game.canvas.cursorX and game.canvas.cursorY.
			dir = (byte) GameCanvas.getDirection(tileX, tileY, game.canvas.cursorX,
					game.canvas.cursorY);
		}
	}

	/** 进入状态262，从头播放并更新朝向 */
	public final void startItemUse() {
		state = 262;
		frame = 0;
		updateDirection();
	}

	/** 按偏移量画受伤图 */
	abstract void paintHurt(Graphics g, int dx, int dy);

	/** 画移动动画 */
	abstract void paintMove(Graphics g);

	/** 画攻击动画 */
	abstract void paintAttack(Graphics g);

	/** 画死亡动画 */
	abstract void paintDying(Graphics g);

	// 获取生命值上限
	abstract short getMaxHp();

	// 获取真气值上限
	abstract short getMaxMp();

	/** 根据等级更新属性 */
	abstract void updateStats();
}
