/*
 * A Canvas that routes key presses by the high byte of state to the main menu, level select,
 * pause, score, help and ending screens. It hands control onward by changing state and clearing
 * busy. Map helpers keep the 20x20 tileMap marks in step with units as they are placed, moved and
 * removed. Every on-screen position comes from toScreenPos plus the same (screen size minus camera
 * offset) terms, then is raised by eight pixels per height level stored in the top four bits of
 * attrMap. stepEnemy shares the anim/animTick counters across calls, and setFocus feeds the cursor
 * into updateCamera, which produces scrollX/scrollY.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布，绘图、按键处理等
 **/
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * 宿主MIDlet引用
	 */
	private spook mainSpook;

	public static byte difficulty;

	public static byte battleIndex;

	/*------- 画面 -------*/

	/** 结局画面 */
	private EndingScreen epilogue;

	/** 主菜单中“继续”一项是否可用 */
	private boolean blinkOn = false;

	/** 是否响应按键，游戏当前是否活动 */
	private boolean busy;

	/** 当前游戏状态，高字节区分画面，256为主菜单 */
	private short state;

	/*------- 当前地图信息（单个地图） -------*/

	/** 从子画面返回时恢复的状态 */
	public short levelTimer;

	/** 光标编号 */
	private int[] cursor = new int[2]; // 0-x; 1-y

	/** 光标移动时的锁定标记 */
	public boolean paused2 = false;

	/*------- 全局参数 -------*/

	/** 屏幕宽度/高度 */
	public short screenWidth, screenHeight;

	/** 地图绘制时x,y方向上的偏移值 */
	private short cameraOffsetX, cameraOffsetY;

	/** 地图绘制的水平基准坐标 */
	private short skyHeight;

	/** 游标的x值加上绘图起始偏移值，屏幕上游标位置的绝对坐标 */
	private int cameraFocusX, cameraFocusY;

	/**
	 * Written by updateCamera: the shift that keeps the cursor on screen, with scrollY also
	 * carrying a fixed 16 plus the cursor tile's height lift.
	 */
	public int scrollX, scrollY;

	/** 光标的目标位置（x/y） */
	public int health, targetY;

	/*------- 动画部分参数 -------*/

	/** 单位在x、y方向上已走的步数，满4步移动一格 */
	private int anim;

	/**
	 * Step counter for moves along the map y axis, paired with anim; both are class fields rather
	 * than per-unit values and return to 0 after four steps.
	 */
	private int animTick;

	/** 按键状态，0为初始状态 */
	private byte keyAction;

	/*------- 地图参数 -------*/

	/** 地图格子占用标记（0为空） */
	public byte[][] tileMap = new byte[20][20];

	/** 地图属性，高4位为格子高度 */
	public short[][] attrMap = new short[20][20];

	/*------- 游戏使用的图片 -------*/

	public Image enemy0Stand;

	public Image enemy0Move;

	public Image enemy0Hurt;

	public Image enemy1Stand;

	public Image enemy1Move;

	public Image enemy1Hurt;

	public Image enemy2Stand;

	public Image enemy3Stand;

	public Image enemy3Move;

	public Image enemy3Hurt;

	public Image bossStand;

	public Image bossMove;

	/** 每种敌人（类型5-10）已放置的数量 */
	private byte[] enemyCounts = new byte[6];

	/**
	 * On the main menu it wraps over 0..5; the pause and score screens only use 0 and 1.
	 */
	public byte menuIndex;

	/**
	 * Set back to true by stepEnemy once a unit stands on its target tile.
	 */
	private boolean argsPending = true;

	/** 单位移动时写入地图格子的标记值 */
	private int activeUnitType;

	public Image[] menuImages = null;

	public EnemyAttack[] enemies = null;

	private Bullet[] armors = null;

	private EnemyThunder[] effects = null;

	private TongueAttack[] charms = null;

	private ThunderSkill boss = null;

	private BossAttack effect = null;

	/**
	 * 按键反应
	 * @param n int 按下键的键值
	 */
	protected final void keyPressed(int n) {

		/** 获取按键对应的游戏动作 */
		int key = getGameAction(n);

		/*---------- 将标准按键加以区别 ----------*/

		/** 根据不同情况点左右软件盘的按键返回不同的标记值 */
		if (n == -6)
			n = -22;
		else if (n == -7) n = -21;

		/** 游戏某些状态不应该响应按键 */
		if (!busy) return;

		/*---------- 主菜单 ----------*/

		if ((state & 0xff00) == 256) {

			/** 上方向 */
			if (key == UP) {
				// Up from the first item wraps to item 5, the last of the six entries.
				if (menuIndex <= 0) menuIndex = 5;
				else menuIndex--;
				return;
			}
			/** 下方向 */
			else if (key == DOWN) {
				// Down from item 5 wraps back to item 0.
				if (menuIndex >= 5) menuIndex = 0;
				else menuIndex++;
				return;
			}
			/** 确认键 */
			else if (key == FIRE || (n == 22) || (n == -22)) {

				// Confirm is FIRE or a soft key; -6 was already remapped to -22 above, so the -22
				// test catches that key.
				switch (menuIndex) {

				case 0: // 新游戏
				{
					state = 512;
					break;
				}
				case 1: // 继续
				{
					// When blinkOn is false the state stays unchanged, but the code after the
					// switch still frees the images and clears busy.
					if (blinkOn)
						state = 768;
					break;
				}
				case 2:
				{
					state = 1280;
					// Records the main menu as the state to return to when the score screen is
					// left with the back key.
					levelTimer = 256;
					break;
				}
				case 3: // 帮助
					state = 1536;
					break;
				case 4: // 官方网站
				{
					// If platformRequest throws, the break skips quit(), so the game keeps running
					// on the menu.
					try {
						(mainSpook).platformRequest("http://wap.gamesite.example");
					}
					catch (Exception e) {
						System.out.println("url error! " + e);
						break;
					}
					(mainSpook).quit();
					break;
				}
				case 5: // 退出
					(mainSpook).quit();
					break;
				default:
					break;

				} // ends switch


				// Menu images are dropped and System.gc() runs before spook.sleep(500), so the
				// next screen can load its own images.
				if (menuImages != null) {

					for (int i1 = 0; i1 < menuImages.length; i1++)
						menuImages[i1] = null;
					menuImages = null;
					System.gc();

					spook.sleep(500);
				}

				// Key handling stops here; the new state is picked up by code outside keyPressed.
				busy = false;
				return;
			} // ends else if
		} // ends if (主菜单)

		/*---------- 选关菜单 ----------*/

		else if ((state & 0xff00) == 512) {

			// Level selection passes both the raw key code and its game action to handleKeyInput.
			handleKeyInput(n, key);
			return;

		} // ends if (选关菜单)

		/*---------- 暂停菜单 ----------*/

		else if ((state & 0xff00) == 1024) {

			/** 左方向 */
			if (key == LEFT) {
				menuIndex = 0;
				return;
			}

			/** 右方向 */
			else if (key == RIGHT) {
				menuIndex = 1;
				return;
			}

			/** 确认键 */
			else if (key == FIRE || (n == -22) || (n == 22)) {

				// Entry 0 sets hasSave and entry 1 clears it; saveData(0) runs in both cases.
				if (menuIndex == 0) {
					if (!(mainSpook).hasSave) (mainSpook).hasSave = true;
				}
				else (mainSpook).hasSave = false;
				(mainSpook).saveData(0);

				if (menuImages != null) {
					for (int i2 = 0; i2 < menuImages.length; i2++)
						menuImages[i2] = null;
					menuImages = null;
					System.gc();
				}

				// Returns to the state saved in levelTimer; busy is cleared only when that state
				// is the main menu (256).
				state = levelTimer;

				if (levelTimer == 256) { // 返回主菜单
					busy = false;
					return;
				}
				return;
			} // ends else if (暂停菜单 确认键)

			/** 返回键 */
			else if (n == -21 || n == 21) {
				// Back does the same cleanup and return as confirm, but skips the save.
				if (menuImages != null) {
					for (int i3 = 0; i3 < menuImages.length; i3++)
						menuImages[i3] = null;
					menuImages = null;
					System.gc();
				}
				state = levelTimer;
				if (levelTimer == 256) {
					busy = false;
					return;
				}
				return;
			} // ends else if (暂停菜单 返回键)

		} // ends if (暂停菜单)

		/*---------- 积分榜 ----------*/

		else if (state == 1280) {

			/** 上方向 */
			if (key == UP) {
				menuIndex = 0;
				return;
			}
			/** 下方向 */
			else if (key == DOWN) {
				menuIndex = 1;
				return;
			}

			// Exactly three entries are nulled, so menuImages must hold at least three images
			// while this screen is shown.
			if (n == 21 || n == -21) {

				(menuImages[0]) = null;
				(menuImages[1]) = null;
				(menuImages[2]) = null;
				menuImages = null;
				System.gc();
				state = levelTimer;
				if (levelTimer == 256) {
					busy = false;
					return;
				}
				// Returning to a non-menu state reloads the backgrounds and a single title image,
				// and resets the selection to 0.
				loadBackgroundImages();
				menuImages = new Image[1];
				menuImages[0] = spook.loadImage("title/word2.png");
				menuIndex = 0;
				return;
			}

		} // ends if (积分榜)

		/*---------- 帮助 ----------*/

		else if (state == 1536) {
			// Expects menuImages to hold at least two entries; any other key is ignored.
			if (n == 21 || n == -21) {

				(menuImages[0]) = null;
				(menuImages[1]) = null;
				menuImages = null;
				System.gc();
				state = 256;
				busy = false;
				return;
			}
			return;
		}

		/*---------- 结局 ----------*/

		else if (state == 1792) {

			// The ending screen interprets the key itself, without any remapping beyond the
			// soft-key codes.
			epilogue.handleKey(n);

		} // ends if (结局)

	}

	/**
	 * 敌人向目标格子走一步，满4步后移动到相邻格子
	 * @param unit EnemyUnit 移动的敌人
	 * @param targetX int 目标格子X坐标
	 * @param targetY int 目标格子Y坐标
	 */
	private void stepEnemy(EnemyUnit unit, int targetX, int targetY) {

		// Only one axis moves per call, x before y. Each call shifts the unit 4 px across and 2 px
		// down or up, so four calls add (+16,+8) for x+1 or (-16,+8) for y+1, matching
		// toScreenPos.
		if (targetX > unit.tileX) {
			anim++;
			unit.screenX += 4;
			unit.screenY += 2;
			unit.direction = 3;
			// The destination tile is marked on each forward step in x or y; steps toward smaller
			// x or y do not mark ahead.
			setTile(unit.tileX + 1, unit.tileY, activeUnitType);
		}
		else if (targetX < unit.tileX) {
			anim--;
			unit.screenX -= 4;
			unit.screenY -= 2;
			unit.direction = 2;
		}
		else if (targetY > unit.tileY) {
			animTick++;
			unit.screenY += 2;
			unit.screenX -= 4;
			unit.direction = 1;
			setTile(unit.tileX, unit.tileY + 1, activeUnitType);
		}
		else if (targetY < unit.tileY) {
			animTick--;
			unit.screenY -= 2;
			unit.screenX += 4;
			unit.direction = 0;
		}
		else { // 已到达目标
			// With no axis left to move, the unit is idle and argsPending signals that it has
			// arrived.
			argsPending = true;
			unit.actionState = 0;
		}

		/** 走满一格后更新所在格子并对齐绘图坐标 */
		if (Math.abs(anim) >= 4 || Math.abs(animTick) >= 4) {
			// After four steps the old tile is cleared and the unit moves by one tile on whichever
			// counter reached ±4.
			clearTile(unit.tileX, unit.tileY);
			if (anim >= 4)
				unit.tileX++;
			else if (anim <= -4)
				unit.tileX--;
			else if (animTick >= 4)
				unit.tileY++;
			else if (animTick <= -4)
				unit.tileY--;
			setTile(unit.tileX, unit.tileY, activeUnitType);
			int[] pos = toScreenPos(unit.tileX, unit.tileY);
			// The pixel position is recomputed from the tile so any drift from the steps is
			// discarded; an attr of 0x3000 gives height 3, lifting the unit 24 px.
			unit.screenX = pos[0] + (screenWidth - cameraOffsetX);
			unit.screenY = pos[1] + (screenHeight - cameraOffsetY) -
						   (((attrMap[unit.tileY][unit.tileX] & 0xF000) >>> 12) << 3);
			// Both counters are cleared so the next tile move starts from zero.
			animTick = 0;
			anim = 0;
		}
	}

	/**
	 * 设置地图格子的标记
	 */
	private void setTile(int x, int y, int value) {
		// Indexed [y][x] with no bounds check, so coordinates outside 0..19 throw
		// ArrayIndexOutOfBoundsException.
		tileMap[y][x] = (byte) value;
	}

	/**
	 * 清除地图格子的标记
	 */
	private void clearTile(int x, int y) {
		tileMap[y][x] = 0;
	}

	/**
	 * 清除整张地图的标记
	 */
	private void clearTileMap() {
		// Clears all 400 cells.
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 20; y++)
				tileMap[y][x] = 0;
	}

	/**
	 * 把物体放到地图格子上
	 * @param obj MapObject 物体
	 * @param mark int 写入地图格子的标记
	 * @param tileX int 地图X坐标
	 * @param tileY int 地图Y坐标
	 * @param kind int 物体种类
	 */
	private void placeObject(MapObject obj, int mark, int tileX, int tileY, int kind) {
		obj.tileX = tileX;
		obj.tileY = tileY;
		obj.kind = (byte) kind;
		setTile(obj.tileX, obj.tileY, mark);
		// status is set to 256 after reset(), so that value holds whatever reset() leaves behind.
		obj.reset();
		obj.status = 256;
		int[] pos = toScreenPos(obj.tileX, obj.tileY);
		obj.screenX = pos[0] + (screenWidth - cameraOffsetX);
		obj.screenY = pos[1] + (screenHeight - cameraOffsetY) -
					  (((attrMap[obj.tileY][obj.tileX] & 0xF000) >>> 12) << 3);
	}

	/**
	 * 把物体从地图上移除
	 */
	private void removeObject(MapObject obj) {
		// Clears only the tile at the object's current coordinates before marking the object
		// inactive with status 0.
		clearTile(obj.tileX, obj.tileY);
		obj.status = 0;
	}

	/**
	 * 放置一个敌人，并按需载入该类敌人的图片
	 * @param unit EnemyUnit 敌人
	 */
	private void spawnEnemy(EnemyUnit unit, int tileX, int tileY, int extra) {

		// Images for a type load once and are then reused; type 10 reloads both boss images on
		// every spawn, and type 9 loads nothing.
		switch (unit.type) {
		case 5:
			if (enemy0Stand == null)
				enemy0Stand = spook.loadImage("enemy/enemy0/stand.png");
			if (enemy0Move == null)
				enemy0Move = spook.loadImage("enemy/enemy0/move.png");
			if (enemy0Hurt == null)
				enemy0Hurt = spook.loadImage("enemy/enemy0/hurt.png");
			break;
		case 6:
			if (enemy1Stand == null)
				enemy1Stand = spook.loadImage("enemy/enemy1/stand.png");
			if (enemy1Move == null)
				enemy1Move = spook.loadImage("enemy/enemy1/move.png");
			if (enemy1Hurt == null)
				enemy1Hurt = spook.loadImage("enemy/enemy1/hurt.png");
			break;
		case 7:
			if (enemy2Stand == null)
				enemy2Stand = spook.loadImage("enemy/enemy2/stand.png");
			break;
		case 8:
			if (enemy3Stand == null)
				enemy3Stand = spook.loadImage("enemy/enemy3/stand.png");
			if (enemy3Move == null)
				enemy3Move = spook.loadImage("enemy/enemy3/move.png");
			if (enemy3Hurt == null)
				enemy3Hurt = spook.loadImage("enemy/enemy3/hurt.png");
			break;
		case 10:
			bossStand = spook.loadImage("boss/stand.png");
			bossMove = spook.loadImage("boss/move.png");
			break;
		default:
			break;
		}

		unit.init(tileX, tileY, extra);
		// 格子标记为 10*序号 + 类型
		setTile(unit.tileX, unit.tileY, 10 * enemyCounts[unit.type - 5] + unit.type);
		int[] pos = toScreenPos(unit.tileX, unit.tileY);
		unit.screenX = pos[0] + (screenWidth - cameraOffsetX);
		unit.screenY = pos[1] + (screenHeight - cameraOffsetY) -
					   (((attrMap[unit.tileY][unit.tileX] & 0xF000) >>> 12) << 3);
		unit.actionState = 0;
		// The count rises after marking, so a type's first enemy gets a mark equal to its type.
		enemyCounts[unit.type - 5]++;
	}

	/**
	 * 重置数据变量
	 */
	private void reset2() {

		// Zeroing the counts restarts the tile marks from 10*0+type on the next map.
		for (int i = 0; i < enemyCounts.length; i++)
			enemyCounts[i] = 0;

		// Releases the images for types 5 through 10, one call per type.
		for (int j = 0; j < 6; j++)
			releaseImages(j + 5);

		if (enemies != null) {
			for (int k = 0; k < enemies.length; k++)
				enemies[k] = null;
			enemies = null;
		}
		if (armors != null) {
			for (int l = 0; l < armors.length; l++)
				armors[l] = null;
			armors = null;
		}
		if (effects != null) {
			for (int m = 0; m < effects.length; m++)
				effects[m] = null;
			effects = null;
		}

		if (charms != null) {
			for (int n = 0; n < charms.length; n++)
				charms[n] = null;
			charms = null;
		}

		if (boss != null)
			boss = null;

		if (effect != null)
			effect = null;
		return;
	}

	/**
	 * 取得某格子绘图坐标
	 * @param x int 地图X坐标
	 * @param y int 地图Y坐标
	 * @return int[] 绘图坐标，0-x 1-y
	 */
	private int[] toScreenPos(int x, int y) {
		// Isometric projection: with skyHeight 120, tile (2,1) gives x 120-16+16=120 and y
		// 3<<3=24.
		int[] point = new int[2];
		point[0] = skyHeight - 16 + ((x - y) << 4);
		point[1] = (x + y) << 3;
		return point;
	}

	/**
	 * 设置光标位置，或设置光标要移动到的目标位置
	 * @param x1 int 地图X坐标
	 * @param y1 int 地图Y坐标
	 */
	private void setFocus(int x1, int y1) {

		// When not busy the cursor jumps at once; otherwise only the target is set, and paused2
		// becomes true while the cursor and target differ.
		if (!busy) { // 设置当前焦点
			health = x1;
			targetY = y1;

			cursor[0] = health;
			cursor[1] = targetY;
		}
		else { // 光标移动,设置当前要被移动到的焦点的x与y值
			health = x1;
			targetY = y1;

			if ((cursor[0] == health) && (cursor[1] == targetY))
				paused2 = false;
			else
				paused2 = true;
		}

		// The camera follows cursor rather than the target, so during a move it stays where the
		// cursor currently is.
		updateCamera();

		keyAction = 0; // 初始状态
		return;
	}

	/**
	 * 是焦点一直在屏幕上   当当前焦点改变后获取屏幕的坐标，用于设置保持焦点不移出屏幕边外
	 */
	private void updateCamera() {

		// Both scrolls start at 0, which is the value kept when the focus already lies past the
		// screen midline.
		scrollX = 0;
		scrollY = 0;

		/** 取得当前焦点游标的坐标值 */
		int[] poi = toScreenPos(cursor[0], cursor[1]);

		// 光标在屏幕上的坐标
		cameraFocusX = poi[0] + (screenWidth - cameraOffsetX) + 16;
		// The focus is the cursor tile's pixel position, pushed right by 16 and down by 8.
		cameraFocusY = poi[1] + (screenHeight - cameraOffsetY) + 8;

		/*---------- 计算x偏移量 ----------*/

		if (cameraFocusX >= screenWidth / 2)
			scrollX = 0;

		else if ((cameraFocusX < screenWidth / 2) &&
				 (cameraFocusX > (screenWidth * 3) / 2 - cameraOffsetX)) {
			// In the middle band the map shifts so the focus sits exactly at the screen's centre.
			scrollX = screenWidth / 2 - cameraFocusX;
		}

		else if (cameraFocusX <= (screenWidth * 3) / 2 - cameraOffsetX)
			scrollX = cameraOffsetX - screenWidth;

		/*---------- 计算y偏移量 ----------*/

		if (cameraFocusY >= screenHeight / 2)
			scrollY = 0;
		else if ((cameraFocusY < screenHeight / 2) &&
				 (cameraFocusY > (screenHeight * 3) / 2 - cameraOffsetY)) {
			scrollY = screenHeight / 2 - cameraFocusY;
		}
		else if (cameraFocusY <= (screenHeight * 3) / 2 - cameraOffsetY)
			scrollY = cameraOffsetY - screenHeight;

		// The fixed 16 and the cursor tile's height lift are added after the band choice, so they
		// apply in every case.
		scrollY = scrollY + 16 +
				  ( ( (attrMap[cursor[1]][cursor[0]] & 0xF000) >>> 12) << 3);

	}

} // ends GameCanvas
