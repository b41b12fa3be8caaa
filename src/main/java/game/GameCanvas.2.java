/*
 * Draws every screen of a turn-based tactics game on a MIDP Canvas. The state field picks what to
 * draw: its high byte names the screen and its low byte names a sub-screen within 0x200. Shared
 * counters such as frameCounter, attackStep and hitCount are advanced inside paint, so each
 * repaint both draws and steps timed effects like fades, slides and typewriter text. Several
 * branches switch state and clear busy, and the loading line then shows until busy is true again.
 * In the game screen, a dialogue or item overlay and a fade overlay are layered on after the
 * sub-screen, and a full-screen border image is drawn last.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas handling rendering, input, and battle flow.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Shared game data holder: the source of character names, goal texts, dialogues, item and
     * upgrade strings, and the loadData call used after the splash.
     */
    private spook spook;
    private Font font;
    public static byte pressedKey;
    public static byte dir;
    /**
     * Scene object that does all the drawing for screen 0x700.
     */
    private EndingScreen activeScene;
    /**
     * Read only by the title menu, where it switches menu entry 1 between its highlighted and
     * plain look.
     */
    private boolean blinkOn = false;
    /**
     * Set by the acting battle phases and cleared by the banner and menu phases. On the status
     * page it also opens the yes/no box and freezes the portrait animation.
     */
    private boolean inBattle = false;
    /**
     * Shared paint counter for fades, slides and portrait frames. Each branch that loops on it
     * either resets it or wraps it before the short can pass 32767.
     */
    private short frameCounter = 0;
    private short animFrame = 0;
    /**
     * Ready gate checked first in paint. Every branch that hands off to a new state clears it.
     */
    private boolean busy;
    /**
     * High byte selects the screen and low byte the sub-screen within 0x200, so 0x203 is the
     * battle map and 0x201 the free map.
     */
    private short state;
    public short selection;
    public boolean paused2 = false;
    public short screenW;
    public short screenH;
    public int offsetX;
    public int offsetY;
    public int offsetZ;
    public short[][] attrMap   = new short[20][20];
    private Image background;
    private Image buttonImage;
    private Image fightMenuImage;
    private Image[] cursorImages  = new Image[2];
    public Image backImage;
    public Image panelImage;
    private Image[] arrowImages  = new Image[2];
    private Image digitImage;
    /**
     * Picks the page of sub-screen 2: 1 is the unit status page, 2 the weapon list and 3 the item
     * list. Any other value draws only the background.
     */
    private int battleMode;
    public Image coinImage;
    public Image faceImage;
    public Image iconImage;
    public Image enemyImg;
    public Image effectImage;
    public Image markerImage;
    public Image boxImg;
    public Image bossImg2;
    /**
     * Indexed by menuIndex in battle phase 0x17, so it must be loaded with at least menuIndex + 1
     * entries before that phase.
     */
    public Image[] optionImages = null;
    /**
     * Chapter number 0 to 8. It selects the title-card subtitle and the victory-goal text, and it
     * is shown as chapter + 1.
     */
    public byte chapter;
    /**
     * Cursor shared by every menu: title rows, status slots, fight menu, magic rows, option images
     * and full-screen pages.
     */
    public byte menuIndex;
    /**
     * In the weapon list, 1 shows the two-option popup and 2 shows the message banner. Enemy phase
     * end resets it to 0.
     */
    private byte dialogMode;
    /**
     * Two-choice cursor (0 or 1). Each step moves the outline 24 pixels down.
     */
    private byte dialogCursor;
    /**
     * Page index into the intro, ending and villain text arrays. Each finished fade advances it by
     * one.
     */
    private byte attackStep;
    /**
     * cameraX is printed in the weapon list header. cameraY > 0 switches the experience message to
     * two lines.
     */
    public short cameraX;
    public short cameraY;
    /**
     * Item number for the pickup banner. The experience message is drawn only while it is 0 or
     * less.
     */
    private byte keyCode = 0;
    /**
     * While false, each paint steps the fade and draws the fade overlay.
     */
    private boolean canMove      = true;
    /**
     * Typewriter cursor in dialogues (index of the last visible character). It is also the index
     * into spook.upgrades in phase 0x13.
     */
    private int hitCount        = 0;
    /**
     * Selects the row of spook.dialogues shown by the dialogue overlay.
     */
    private int killCount       = 0;
    /**
     * Characters per dialogue page. Each page is split into two rows of half this count, so 16
     * gives two rows of 8.
     */
    private int charsPerLine    = 16;
    /**
     * Shared by the weapon-list message banner and the dialogue overlay. It must be non-null
     * whenever either is drawn.
     */
    private String message      = null;
    /**
     * Battle phase selector inside sub-screen 3. For example, 0 is the turn banner, 1 and 2 are
     * side banners, 4 is the fight menu, 9 is magic selection and 0x16 is the goal banner.
     */
    public short activeSkill;
    /**
     * Zero-based turn number, shown as turnCount + 1 on the turn banner.
     */
    private int turnCount;
    /**
     * One-based index into characterNames for the experience and upgrade messages. The player
     * banner phase resets it to 0.
     */
    private int unitId;
    /**
     * Together with cancelMode, decides whether a cursor image marks the first or second
     * fight-menu entry. Both are cleared when the enemy banner ends.
     */
    private boolean bossDefeated;
    private boolean cancelMode;
    /**
     * Display names of the four skill slots, matching the rows of skillTable.
     */
    private String[] labels      = new String[4];
    /**
     * Four skill slots. Column 0 equal to 1 lists the skill, and column 3 is its cost, compared
     * against energy.
     */
    public byte[][] skillTable = new byte[4][6];
    /**
     * Points compared with each skill cost to grey out skills that cost more.
     */
    private short energy = 0;
    /**
     * Image set of the current screen. The splash drops it before the title data is loaded.
     */
    public Image[] frames        = null;
    /**
     * Amount printed in the experience message.
     */
    public int expGained = 0;
    /**
     * Value 1 enables the overlay layer drawn after the sub-screen.
     */
    public int inputMode;
    /**
     * Chooses the kind of dialogue overlay: 0x0d text box, 0x11 or 0x13 fade, 0x14 chapter card,
     * 0x15 goal banner, 0x26 save prompt.
     */
    private int bossX;
    /**
     * Zero shows the dialogue overlay chosen by bossX. Any other value shows the item pickup
     * banner.
     */
    private int phase2 = 0;
    /**
     * Together with allyStats, bossUnit and chest, these are the four units in slot order 0 to 3.
     * The same order is used for characterNames, status pages and dialogue speaker codes.
     */
    public Hero hero;
    private Enemy allyStats;
    private Boss bossUnit;
    private Npc chest;

    /**
     * Paint routine dispatching on game state.
     * Contains all state rendering: intro, menu, story, play.
     */
    protected final void paint(Graphics g) {
        // Shifts the origin by (32, 47), so all game coordinates below are relative to the play
        // area inside the border. The border drawing at the end clips back out to the whole
        // surface.
        g.translate(0x20, 0x2F);
        g.setFont(font);
        // Until busy is true, only the loading line is shown, anchored BOTTOM|HCENTER (33) 5
        // pixels above the bottom. This return also skips the border.
        if (!busy) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenW, screenH);
            g.setColor(255, 255, 255);
            g.drawString("载入中....", screenW / 2, screenH - 5, 33);
            return;
        }

        // Screens by high byte: 0 splash, 0x100 title menu, 0x200 game with sub-screens, 0x400 to
        // 0x600 full-screen image pages, 0x700 delegated scene.
        switch (state & 0xFF00) {
            case 0:
                // The splash counts paints and centres frames[0] with anchor 3. After 20 paints
                // the splash images are released and System.gc is requested before loadData(0), so
                // both image sets are not held at once.
                frameCounter++;
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenW, screenH);
                g.drawImage(frames[0], screenW / 2, screenH / 2, 3);
                if (frameCounter >= 20) {
                    menuIndex = 0;
                    frames[0] = null;
                    frames = null;
                    System.gc();
                    spook.sleep(500);
                    spook.loadData(0);
                    state = 0x100;
                    busy = false;
                }
                break;
            case 0x100:
                // The title menu uses three 55-by-14 clip windows around screenH - 65. Each shows
                // one 14-pixel row of the frames[2] strip by shifting the image up, and the row
                // depends on menuIndex. For example, menuIndex 3 shifts the top window by (3 - 1)
                // * 14 = 28 and the bottom window by 14 * 4 = 56.
                g.drawImage(frames[0], 0, 0, 20);
                g.setClip((screenW - 55) / 2, (screenH - 65) - 15, 55, 14);
                // Entry 0 takes the row at offset 56 in the top window rather than a negative
                // offset.
                if (menuIndex == 0) {
                    g.drawImage(frames[2], (screenW - 55) / 2, ((screenH - 65) - 15) - 56, 20);
                } else {
                    g.drawImage(frames[2], (screenW - 55) / 2, ((screenH - 65) - 15) - ((menuIndex - 1) * 14), 20);
                }
                // The condition reduces to menuIndex == 1 && !blinkOn. In every other case the
                // middle window shows frames[1] rows of 64 by 17 at offset menuIndex * 17; only
                // the blink-off half of entry 1 shows a plain frames[2] row.
                if ((menuIndex == 1) && ((menuIndex != 1) || !blinkOn)) {
                    g.setClip((screenW - 55) / 2, (screenH - 65) + 1, 55, 14);
                    g.drawImage(frames[2], (screenW - 55) / 2, ((screenH - 65) + 1) - 14, 20);
                } else {
                    g.setClip((screenW - 0x40) / 2, screenH - 0x41, 0x40, 0x11);
                    g.drawImage(frames[1], (screenW - 0x40) / 2, (screenH - 0x41) - (menuIndex * 0x11), 20);
                }
                g.setClip((screenW - 55) / 2, ((screenH - 65) + 15) + 3, 55, 14);
                // Entry 5 shows row 0 in the bottom window, and any other entry shows row
                // menuIndex + 1.
                if (menuIndex == 5) {
                    g.drawImage(frames[2], (screenW - 55) / 2, ((screenH - 65) + 15) + 3, 20);
                } else {
                    g.drawImage(frames[2], (screenW - 55) / 2, (((screenH - 65) + 15) + 3) - (14 * (menuIndex + 1)), 20);
                }
                // Reset to the full play area so later drawing is not cut to the last menu window.
                g.setClip(0, 0, screenW, screenH);
                break;
            case 0x200:
                switch (state & 0xFF) {
                    case 0: {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, screenW, screenH);
                        g.setColor(0xffffff);
                        // frameCounter steps by 3 per paint and drives a triangle gray ramp: below
                        // 127 the level is 2 * frameCounter, and from 127 it is abs(255 - 2 *
                        // (frameCounter - 127)). So 60 gives 120, 127 gives 255, 200 gives 109 and
                        // 255 gives 1, meaning each page fades in and then out.
                        frameCounter += 3;
                        if (frameCounter < 127) {
                            g.setGrayScale(frameCounter << 1);
                        } else {
                            g.setGrayScale(Math.abs(0xff - ((frameCounter - 127) << 1)));
                        }
                        String[] dialogs = {
                                "很久很久以前，在潮湿又阴暗的地底深处，潜藏着一些不为人知的奇异生物，他们被称作幻魔。",
                                "它们在地下构筑起了那诡异的黑暗文明世界。但幻魔们不堪总是在地下生活，它们开始介入地上的人类世界。",
                                "为了扩张自己的幻魔帝国，全体幻魔军团开始进攻人类的世界。"
                        };
                        // 每行八个字
                        for (int row = 0; row <= dialogs[attackStep].length() / 0x8; row++) {
                            // Pages wrap at eight characters per row, with rows 20 pixels apart
                            // from y 44. The loop runs length / 8 + 1 times with a clamped end
                            // index, so a 20-character page gives rows 0-8, 8-16 and 16-20, and a
                            // multiple of 8 ends with one empty row.
                            g.drawString(dialogs[attackStep].substring(row << 3,
                                            ((row << 3) + 0x8) < dialogs[attackStep].length() ? ((row << 3) + 0x8) : dialogs[attackStep].length()),
                                    0x18, 0x2C + (row * 0x14), 20);
                        }
                        // Each completed fade advances to the next of the three pages. After the
                        // third, the sub-screen becomes 0x201 and busy is cleared, without
                        // resetting frameCounter.
                        if ((attackStep < 2) && (frameCounter >= 255)) {
                            frameCounter = 0;
                            attackStep++;
                        } else if (frameCounter >= 255) {
                            state = 0x201;
                            busy = false;
                        }
                        break;
                    }
                    case 1:
                        // The free map runs updateCamera before drawWorld, so the frame is drawn
                        // with the updated view.
                        updateCamera();
                        drawWorld(g);
                        break;
                    case 2: {
                        drawBackground(g);
                        // Sub-screen 2 draws a menu page over drawBackground, chosen by
                        // battleMode.
                        switch (battleMode) {
                            case 1: // 战斗菜单
                                if (!inBattle) {
                                    // The portrait counter only runs while the yes/no box is
                                    // closed. It wraps at 32766 so frameCounter % 2 never turns
                                    // negative after a short overflow.
                                    frameCounter++;
                                    if (frameCounter >= 32766) {
                                        frameCounter = 0;
                                    }
                                }
                                // Three one-pixel lines in mid, light and dark tones form a
                                // bevelled divider; the list headers below use the same pattern.
                                g.setColor(100, 79, 0);
                                g.drawLine(2, 45, 63, 45);
                                g.drawLine(2, 145, 63, 145);
                                g.drawLine(64, 18, 64, 190);
                                g.setColor(104, 109, 37);
                                g.drawLine(2, 46, 63, 46);
                                g.drawLine(2, 146, 63, 146);
                                g.drawLine(65, 18, 65, 190);
                                g.setColor(39, 36, 9);
                                g.drawLine(2, 47, 63, 47);
                                g.drawLine(2, 147, 63, 147);
                                g.drawLine(66, 18, 66, 190);
                                g.drawImage(arrowImages[0], 71, 34, 20);
                                g.drawImage(arrowImages[1], 6, 155, 20);
                                // Each portrait is a clip window over a sprite strip, and the
                                // selected unit flips between two frames. For the hero, x = 6 -
                                // (frameCounter % 2) * 19 - 114 shows strip offset 114 on even
                                // counts and 133 on odd counts. Units that are not selected show a
                                // fixed standImg frame.
                                if (menuIndex == 0) {
                                    g.setClip(6, 64, 19, 28);
                                    g.drawImage(hero.moveImg, 6 - frameCounter % 2 * 19 - 114, 64, 20);
                                    g.setClip(0, 0, screenW, screenH);
                                } else {
                                    g.setClip(6, 62, 19, 30);
                                    g.drawImage(hero.standImg, -51, 62, 20);
                                    g.setClip(0, 0, screenW, screenH);
                                }
                                if (menuIndex == 1) {
                                    g.setClip(37, 61, 18, 31);
                                    g.drawImage(allyStats.moveImg, 37 - frameCounter % 2 * 18 - 108, 61, 20);
                                    g.setClip(0, 0, screenW, screenH);
                                } else {
                                    g.setClip(36, 60, 20, 32);
                                    g.drawImage(allyStats.standImg, -24, 60, 20);
                                    g.setClip(0, 0, screenW, screenH);
                                }
                                // The boss and chest slots are drawn only while their state high
                                // byte is 0x100; otherwise the slot stays empty.
                                if ((bossUnit.state & 0xff00) == 0x100) {
                                    if (menuIndex == 2) {
                                        g.setClip(5, 107, 23, 30);
                                        g.drawImage(bossUnit.moveImg, 5 - frameCounter % 2 * 23 - 138, 107, 20);
                                        g.setClip(0, 0, screenW, screenH);
                                    } else {
                                        g.setClip(5, 107, 22, 30);
                                        g.drawImage(bossUnit.standImg, -61, 107, 20);
                                        g.setClip(0, 0, screenW, screenH);
                                    }
                                }
                                if ((chest.state & 0xff00) == 0x100) {
                                    if (menuIndex == 3) {
                                        g.setClip(35, 112, 22, 25);
                                        g.drawImage(chest.moveImg, 35 - frameCounter % 2 * 22 - 132, 112, 20);
                                        g.setClip(0, 0, screenW, screenH);
                                    } else {
                                        g.setClip(36, 106, 19, 31);
                                        g.drawImage(chest.standImg, -21, 106, 20);
                                        g.setClip(0, 0, screenW, screenH);
                                    }
                                }
                                // The defaults make a menuIndex outside 0 to 3 draw an empty name
                                // and zeros. Case k reads characterNames[k] and the stats of the
                                // k-th unit.
                                String name = "";
                                short lev = 0;
                                short hp = 0;
                                short MH = 0;
                                short mp = 0;
                                short miP = 0;
                                short e = 0;
                                short p = 0;
                                short d = 0;
                                short f = 0;
                                short ce = 0;
                                switch (menuIndex) {
                                    case 0:
                                        name = spook.characterNames[0];
                                        lev = hero.level;
                                        hp = hero.hp;
                                        MH = hero.getMaxHp();
                                        mp = hero.mp;
                                        miP = hero.getMaxMp();
                                        e = hero.exp;
                                        p = hero.attack;
                                        d = hero.defense;
                                        f = hero.power;
                                        ce = hero.skillCount;
                                        break;
                                    case 1:
                                        name = spook.characterNames[1];
                                        lev = allyStats.level;
                                        hp = allyStats.hp;
                                        MH = allyStats.getMaxHp();
                                        mp = allyStats.mp;
                                        miP = allyStats.getMaxMp();
                                        e = allyStats.exp;
                                        p = allyStats.attack;
                                        d = allyStats.defense;
                                        f = allyStats.power;
                                        ce = allyStats.skillCount;
                                        break;
                                    case 2:
                                        name = spook.characterNames[2];
                                        lev = bossUnit.level;
                                        hp = bossUnit.hp;
                                        MH = bossUnit.getMaxHp();
                                        mp = bossUnit.mp;
                                        miP = bossUnit.getMaxMp();
                                        e = bossUnit.exp;
                                        p = bossUnit.attack;
                                        d = bossUnit.defense;
                                        f = bossUnit.power;
                                        ce = bossUnit.skillCount;
                                        break;
                                    case 3:
                                        name = spook.characterNames[3];
                                        lev = chest.level;
                                        hp = chest.hp;
                                        MH = chest.getMaxHp();
                                        mp = chest.mp;
                                        miP = chest.getMaxMp();
                                        e = chest.exp;
                                        p = chest.attack;
                                        d = chest.defense;
                                        f = chest.power;
                                        ce = chest.skillCount;
                                        break;
                                }
                                g.setColor(0xDAA505);
                                g.drawString(name, 12, 25, 20);
                                drawNumber(g, lev, 135, 36);
                                drawNumber(g, hp, 100, 54);
                                // A small clip window between the current and maximum value shows
                                // the part of digitImage that starts 70 pixels in (128 - 58). The
                                // MP row uses a 5-pixel-wide window over the same spot.
                                g.setClip(128, 54, 7, 7);
                                g.drawImage(digitImage, 58, 54, 20);
                                g.setClip(0, 0, screenW, screenH);
                                drawNumber(g, MH, 135, 54);
                                drawNumber(g, mp, 100, 74);
                                g.setClip(128, 74, 5, 7);
                                g.drawImage(digitImage, 58, 74, 20);
                                g.setClip(0, 0, screenW, screenH);
                                drawNumber(g, miP, 135, 74);
                                drawNumber(g, e, 135, 91);
                                drawNumber(g, p, 135, 110);
                                drawNumber(g, d, 135, 128);
                                drawNumber(g, f, 135, 147);
                                drawNumber(g, ce, 135, 165);
                                // With inBattle set, this page draws a yes/no box. Its outline
                                // sits at screenH / 2 - 11 for dialogCursor 0 and screenH / 2 + 13
                                // for 1, framing the two answers.
                                if (inBattle) {
                                    g.setColor(39, 36, 9);
                                    g.fillRect(screenW / 2 - 45, screenH / 2 - 45, 90, 90);
                                    g.setColor(100, 79, 0);
                                    g.drawRect(screenW / 2 - 45, screenH / 2 - 45, 90, 90);
                                    g.drawRect(screenW / 2 - 15, screenH / 2 - 24 + 3 + dialogCursor * 24 + 10, 30, 20);
                                    g.setColor(0xDAA505);
                                    g.drawString("进入战斗？", screenW / 2, screenH / 2 - 37, 17);
                                    g.drawString("是", screenW / 2, screenH / 2 - 10, 17);
                                    g.drawString("否", screenW / 2, screenH / 2 + 14, 17);
                                }
                                break;
                            case 2: // 武器列表
                                g.setColor(100, 79, 0);
                                g.drawLine(2, 40, 174, 40);
                                g.setColor(104, 109, 37);
                                g.drawLine(2, 41, 174, 41);
                                g.setColor(39, 36, 9);
                                g.drawLine(2, 42, 174, 42);
                                g.setColor(0xDAA505);
                                // The weapon list header shows cameraX in brackets, and the rows
                                // come from drawSkillList.
                                g.drawString("武器列表 (" + cameraX + ")", screenW / 2, 21, 17);
                                g.drawString("名称", 4, 44, 20);
                                g.drawString("攻击", 100, 44, 20);
                                g.drawString("智慧", 140, 44, 20);
                                drawSkillList(g);
                                // The popup outline steps 24 pixels per dialogCursor over its two
                                // options. dialogMode 2 instead draws the shared message on the
                                // banner image.
                                if (dialogMode == 1) {
                                    g.setColor(39, 36, 9);
                                    g.fillRect(screenW / 2 - 30, screenH / 2 - 30, 60, 60);
                                    g.setColor(100, 79, 0);
                                    g.drawRect(screenW / 2 - 30, screenH / 2 - 30, 60, 60);
                                    g.drawRect(screenW / 2 - 24 + 2, screenH / 2 - 24 + 3 + dialogCursor * 24, 44, 20);
                                    g.setColor(0xDAA505);
                                    g.drawString("强化", screenW / 2, screenH / 2 - 20, 17);
                                    g.drawString("装备", screenW / 2, screenH / 2 + 4, 17);
                                } else if (dialogMode == 2) {
                                    g.drawImage(buttonImage, 0, screenH / 2 - 24, 20);
                                    g.setColor(0xDAA505);
                                    g.drawString(message, screenW / 2, screenH / 2 - 12, 17);
                                }
                                break;
                            case 3:
                                drawItemList(g);
                                break;
                        }
                        break;
                    }
                    case 3:
                        // animFrame counts every battle paint and wraps at 32766. The battle map
                        // is always drawn first, then activeSkill picks the phase overlay on top.
                        animFrame++;
                        if (animFrame >= 32766) {
                            animFrame = 0;
                        }
                        updateCamera();
                        drawWorld(g);
                        switch (activeSkill) {
                            case 0: // 回合开始
                                inBattle = false;
                                frameCounter++;
                                // The turn banner slides in from the left at 18 pixels per paint,
                                // rests centred for counts 10 to 14, then slides out right. Count
                                // 1 gives x = 18 - screenW / 2 (off screen), 9 gives 162 - screenW
                                // / 2 and 20 gives screenW / 2 + 90.
                                int r = 0;
                                if (frameCounter < 10) {
                                    r = frameCounter * 18 - screenW / 2;
                                } else if (frameCounter < 15) {
                                    r = screenW / 2;
                                } else {
                                    r = screenW / 2 + (frameCounter - 15) * 18;
                                }
                                g.setColor(0xDAA505);
                                g.drawImage(buttonImage, r, screenH / 2 - 24, 17);
                                g.drawString("第" + (turnCount + 1) + "回合", r, screenH / 2 - 12, 17);
                                // From count 25 the view is focused on the first unit whose state
                                // high byte is 0x100, in the order hero, ally, boss, chest. While
                                // paused2 is set the phase stays at 0, and the counter keeps
                                // rising, so the banner keeps drifting right.
                                if (frameCounter >= 25) {
                                    if (((hero.state) & 0xFF00) == 0x100) {
                                        setFocus(hero.tileX, hero.tileY);
                                    } else if (((allyStats.state) & 0xFF00) == 0x100) {
                                        setFocus(allyStats.tileX, allyStats.tileY);
                                    } else if (((bossUnit.state) & 0xFF00) == 0x100) {
                                        setFocus(bossUnit.tileX, bossUnit.tileY);
                                    } else if (((chest.state) & 0xFF00) == 0x100) {
                                        setFocus(chest.tileX, chest.tileY);
                                    }
                                    if (!paused2) {
                                        activeSkill = 1;
                                        frameCounter = 0;
                                    }
                                }
                                break;
                            case 1: // 我军回合
                                inBattle = false;
                                frameCounter += 15;
                                g.setColor(0xDAA505);
                                // The banner is revealed by a clip that widens 15 pixels per side
                                // per paint around the centre. For example, 45 opens a 90-pixel
                                // window from screenW / 2 - 45, and from screenW onward nothing is
                                // clipped. At screenW + 50, phase 3 starts with unitId 0.
                                if (frameCounter < screenW) {
                                    g.setClip(screenW / 2 - frameCounter, screenH / 2 - 24, frameCounter << 1, 47);
                                } else {
                                    g.setClip(0, 0, screenW, screenH);
                                }
                                g.drawImage(buttonImage, screenW / 2, screenH / 2 - 24, 17);
                                g.drawString("我军攻击", screenW / 2, screenH / 2 - 12, 17);
                                if (frameCounter >= screenW + 50) {
                                    unitId = 0;
                                    activeSkill = 3;
                                }
                                break;
                            case 2: // 敌军回合
                                inBattle = false;
                                frameCounter += 15;
                                g.setColor(0xDAA505);
                                if (frameCounter < screenW) {
                                    g.setClip(screenW / 2 - frameCounter, screenH / 2 - 24, frameCounter << 1, 47);
                                } else {
                                    g.setClip(0, 0, screenW, screenH);
                                }
                                g.drawImage(buttonImage, screenW / 2, screenH / 2 - 24, 17);
                                g.drawString("敌军攻击", screenW / 2, screenH / 2 - 12, 17);
                                // After the enemy banner, the counter and both fight-menu flags
                                // are cleared. A positive findNearestTarget() result starts phase
                                // 15 with dialogMode 0; this switch has no case for 15, so only
                                // the map shows during it. Otherwise the next turn banner starts
                                // with turnCount one higher.
                                if (frameCounter >= screenW + 50) {
                                    frameCounter = 0;
                                    bossDefeated = false;
                                    cancelMode = false;
                                    if (findNearestTarget() > 0) {
                                        activeSkill = 15;
                                        dialogMode = 0;
                                    } else {
                                        activeSkill = 0;
                                        turnCount++;
                                    }
                                }
                                break;
                            case 3:
                                // Phases 3, 5, 7 and 0x0d set inBattle, while the banner, menu and
                                // magic phases clear it.
                                inBattle = true;
                                drawHud(g);
                                break;
                            case 4:
                                inBattle = false;
                                // The fight menu is a 40-pixel-wide image on the right edge, and
                                // its highlight steps 15 pixels per menuIndex from y 10.
                                // cursorImages[0] marks the first entry while bossDefeated is set,
                                // and cursorImages[1] marks the second while cancelMode is set.
                                int startX = screenW - 40;
                                drawHud(g);
                                g.drawImage(fightMenuImage, startX, 0, 20);
                                g.setColor(247, 227, 0);
                                g.drawRect(startX + 3 + 3, 10 + menuIndex * 15, 26, 13);
                                if (bossDefeated) {
                                    g.drawImage(cursorImages[0], startX + 1 + 7, 11, 20);
                                }
                                if (cancelMode) {
                                    g.drawImage(cursorImages[1], startX + 1 + 7, 26, 20);
                                }
                                break;
                            case 5:
                            case 7:
                                inBattle = true;
                                drawHud(g);
                                break;
                            case 9: // 魔法选择
                                inBattle = false;
                                drawBackground(g);
                                g.setColor(100, 79, 0);
                                g.drawLine(2, 40, 174, 40);
                                g.setColor(104, 109, 37);
                                g.drawLine(2, 41, 174, 41);
                                g.setColor(39, 36, 9);
                                g.drawLine(2, 42, 174, 42);
                                g.setColor(0xDAA505);
                                g.drawString("魔法选择", screenW / 2, 21, 17);
                                // Only slots with skillTable[k][0] == 1 are listed, packed into
                                // consecutive 20-pixel rows by index, so a skipped slot leaves no
                                // gap. A cost is drawn gold when it does not exceed energy and
                                // grey otherwise, followed by the slash glyph and energy.
                                byte index = 0;
                                for (int e1 = 0; e1 < 4; e1++) {
                                    if (skillTable[e1][0] == 1) {
                                        // 魔法不足时灰色显示
                                        if (skillTable[e1][3] <= energy) {
                                            g.setColor(0xDAA505);
                                        } else {
                                            g.setColor(0xc1c1c1);
                                        }
                                        g.drawString(labels[e1], 4, 48 + index * 20, 20);
                                        drawNumber(g, skillTable[e1][3], 100, 54 + index * 20);
                                        g.setClip(128, 54 + index * 20, 7, 7);
                                        g.drawImage(digitImage, 58, 54 + index * 20, 20);
                                        g.setClip(0, 0, screenW, screenH);
                                        drawNumber(g, energy, 135, 54 + index * 20);
                                        g.setColor(104, 109, 37);
                                        // The highlight is redrawn at row menuIndex % 6 on every
                                        // listed row and always lands in the same place. So
                                        // menuIndex addresses the packed rows, not skill slots.
                                        g.drawRect(3, 47 + (menuIndex % 6) * 20, 170, 19);
                                        index++;
                                    }
                                }
                                break;
                            case 0x0a:
                                drawHud(g);
                                break;
                            case 0x0c:
                                drawBackground(g);
                                drawItemList(g);
                                break;
                            case 0x0d:
                                inBattle = true;
                                drawHud(g);
                                break;
                            case 0x12: // 经验值增加
                                // Drawn only while keyCode is 0 or less. unitId must be at least 1
                                // here because it selects characterNames[unitId - 1]. A positive
                                // cameraY raises the first line and adds a second.
                                if (keyCode <= 0) {
                                    g.setColor(0xDAA505);
                                    g.drawImage(buttonImage, screenW / 2, screenH / 2 - 24, 17);
                                    if (cameraY <= 0) {
                                        g.drawString(spook.characterNames[unitId - 1] + "经验值增加" + expGained, screenW / 2, screenH / 2 - 12, 17);
                                    } else {
                                        g.drawString(spook.characterNames[unitId - 1] + "经验值增加" + expGained, screenW / 2, screenH / 2 - 20, 17);
                                        g.drawString("获得敌人魂魄", screenW / 2, screenH / 2 - 1, 17);
                                    }
                                }
                                break;
                            case 0x13:
                                g.setColor(0xDAA505);
                                g.drawImage(buttonImage, screenW / 2, screenH / 2 - 24, 17);
                                // hitCount picks the upgrade text here, and only entry 0 is
                                // prefixed with the unit's name.
                                if (hitCount == 0) {
                                    g.drawString(spook.characterNames[unitId - 1] + spook.upgrades[hitCount], screenW / 2, screenH / 2 - 12, 17);
                                } else {
                                    g.drawString(spook.upgrades[hitCount], screenW / 2, screenH / 2 - 12, 17);
                                }
                                break;
                            case 0x15:
                                drawHud(g);
                                g.drawImage(frames[0], 0, screenH - 89, 20);
                                g.setColor(247, 227, 0);
                                g.drawRect(9, screenH - 89 + 15 + menuIndex * 14, 50, 14);
                                break;
                            case 0x16: // 胜利条件
                                String msg = "";
                                // Chapters 0, 1, 3, 5 and 7 share goals[0], and chapters 2, 4, 6
                                // and 8 use goals[1] to goals[4]. Any other chapter leaves the
                                // line empty.
                                switch (chapter) {
                                    case 0:
                                    case 1:
                                    case 3:
                                    case 5:
                                    case 7:
                                        msg = spook.goals[0];
                                        break;
                                    case 2:
                                        msg = spook.goals[1];
                                        break;
                                    case 4:
                                        msg = spook.goals[2];
                                        break;
                                    case 6:
                                        msg = spook.goals[3];
                                        break;
                                    case 8:
                                        msg = spook.goals[4];
                                        break;
                                }
                                g.setColor(0xDAA505);
                                g.drawImage(buttonImage, screenW / 2, screenH / 2 - 24, 17);
                                g.drawString("胜利条件", screenW / 2, screenH / 2 - 20, 17);
                                g.drawString(msg, screenW / 2, screenH / 2 - 1, 17);
                                break;
                            case 0x17:
                                // optionImages must be loaded and hold an entry at menuIndex
                                // before phase 0x17 is drawn.
                                g.drawImage(optionImages[menuIndex], screenW / 2, screenH / 2 + 16, 17);
                                break;
                        }
                        break;
                    case 4: // 结局文字
                    case 5: // 幻魔王台词
                        String[] dialogs;
                        // The ending text (sub-screen 4) and the villain speech (sub-screen 5)
                        // share one paging routine; the low byte of state picks the text set.
                        if (((state) & 0xFF) == 4) {
                            String dialogs1[] = {
                                    "幻魔王终于被消灭了，世界也恢复了昔日的和平。",
                                    "为了纪念兆伟，在村子里雕了一个兆伟的塑像，",
                                    "在雕像的下面写着五个字：我们是伙伴。",
                                    "Acme Interactive      sot  ",
                            };
                            dialogs = dialogs1;
                        } else {
                            String dialogs2[] = {
                                    "哈哈哈哈，我就是伟大的幻魔王，世界的主人",
                                    "所有和我做对的人的唯一下场就是灭亡。",
                                    "人类世界太肮脏，我要净化这个世界。", "我要让所有人都知道只有力量才是万能的。"
                            };
                            dialogs = dialogs2;
                        }
                        g.setColor(0x000000);
                        g.fillRect(0, 0, screenW, screenH);
                        g.setColor(0xffffff);
                        frameCounter += 3; // 淡入淡出
                        // Same triangle ramp as the intro, peaking at 255 when the counter reaches
                        // 127.
                        if (frameCounter < 127) {
                            g.setGrayScale(frameCounter << 1);
                        } else {
                            g.setGrayScale(Math.abs(0xff - ((frameCounter - 127) << 1)));
                        }
                        for (int row = 0; row <= dialogs[attackStep].length() / 0x8; row++) {
                            String line = dialogs[attackStep].substring(row << 3,
                                    ((row << 3) + 0x8) < dialogs[attackStep].length() ? ((row << 3) + 0x8) : dialogs[attackStep].length());
                            // Every page but the last is drawn left-aligned at x 24. The last page
                            // is centred with anchor 17 (TOP|HCENTER). Rows start at y 60.
                            if (attackStep < dialogs.length - 1) {
                                g.drawString(line, 0x18, 0x3C + (row * 0x14), 20);
                            } else {
                                g.drawString(line, screenW / 2, 0x3C + (row * 0x14), 17);
                            }
                        }
                        // These early returns skip the overlay layer, the fade overlay and the
                        // border for that paint. After the last page, unloadImages runs, the title
                        // menu state is set and busy is cleared.
                        if ((attackStep < dialogs.length - 1) && (frameCounter >= 255)) {
                            frameCounter = 0;
                            attackStep++;
                            return;
                        }
                        if (frameCounter >= 255) {
                            unloadImages();
                            state = 0x100;
                            busy = false;
                            return;
                        }
                        break;
                }
                // The overlay layer is drawn over whatever sub-screen ran above, but only when
                // inputMode is 1.
                if (inputMode == 1) {
                    if (phase2 == 0) { // 对话
                        switch (bossX) {
                            case 0x0d: { // 通用对话
                                // Column 1 of the dialogues row is the text, and column 0 is a
                                // speaker code. Integer.parseInt throws NumberFormatException if
                                // that code is not a decimal integer.
                                message = spook.dialogues[killCount][1];
                                int i6 = Integer.parseInt(spook.dialogues[killCount][0]);
                                // 逐字显示
                                if ((hitCount % charsPerLine) < (charsPerLine - 1) &&
                                        (hitCount < (message.length() - 1))) {
                                    // hitCount grows by one per paint but stops on the last
                                    // character of each 16-character page (hitCount % 16 == 15)
                                    // and at the message end; paint itself never moves it past a
                                    // page boundary.
                                    hitCount++;
                                }

                                // Code 12 is narration: the box moves to the vertical centre, no
                                // portrait is drawn, and the whole message is drawn on one line.
                                if (i6 != 12) {
                                    g.drawImage(buttonImage, 0, 0, 20);
                                } else {
                                    g.drawImage(buttonImage, 0, screenH / 2 - 24, 20);
                                }
                                // Codes 0 to 3 show the fourth frame (offset 3 * spriteW) of that
                                // unit's standImg, in a spriteW by spriteH window at (8, 6). Codes
                                // 4, 5, 7 and 9 draw fixed images, and any other code draws no
                                // portrait.
                                if (i6 == 0) {
                                    g.setClip(8, 6, hero.spriteW, hero.spriteH);
                                    g.drawImage(hero.standImg, 8 - hero.spriteW * 3, 6, 20);
                                } else if (i6 == 1) {
                                    g.setClip(8, 6, allyStats.spriteW, allyStats.spriteH);
                                    g.drawImage(allyStats.standImg, 8 - allyStats.spriteW * 3, 6, 20);
                                } else if (i6 == 2) {
                                    g.setClip(8, 6, bossUnit.spriteW, bossUnit.spriteH);
                                    g.drawImage(bossUnit.standImg, 8 - bossUnit.spriteW * 3, 6, 20);
                                } else if (i6 == 3) {
                                    g.setClip(8, 6, chest.spriteW, chest.spriteH);
                                    g.drawImage(chest.standImg, 8 - chest.spriteW * 3, 6, 20);
                                } else if (i6 == 4) {
                                    g.drawImage(coinImage, 8, 6, 20);
                                } else if (i6 == 5) {
                                    g.drawImage(enemyImg, 8, 6, 20);
                                } else if (i6 == 7) {
                                    g.drawImage(boxImg, 6, 10, 20);
                                } else if (i6 == 9) {
                                    g.setClip(6, 5, 25, 36);
                                    g.drawImage(bossImg2, -69, 5, 20);
                                }
                                g.setClip(0, 0, screenW, screenH);

                                // The clamp keeps hitCount on the last character. The visible text
                                // runs from (hitCount / 16) * 16 through hitCount. For a
                                // 40-character message, hitCount 20 shows characters 16 to 20 on
                                // row one, and 31 shows 16 to 31 split 8 and 8. An empty message
                                // sets hitCount to -1, which gives the empty range 0 to 0.
                                if (hitCount >= ((message.length() - 1))) {
                                    hitCount = message.length() - 1;
                                }
                                String msg = message.substring((hitCount / charsPerLine) * charsPerLine, hitCount + 1);
                                g.setColor(0xDAA505);
                                if (i6 != 12) {
                                    g.drawString(msg.substring(0, (charsPerLine / 2 <= msg.length()) ? (charsPerLine / 2) : msg.length()), 36, 4, 20);
                                    if (msg.length() > (charsPerLine / 2)) {
                                        g.drawString(msg.substring(charsPerLine / 2, msg.length()), 36, 23, 20);
                                    }
                                } else {
                                    g.drawString(message, screenW / 2, screenH / 2 - 12, 17);
                                }
                                break;
                            }
                            case 0x11:
                            case 0x13:
                                // Codes 0x11 and 0x13 draw only the fade overlay.
                                drawFadeOverlay(g);
                                break;
                            case 0x14: {
                                String msg5 = "";
                                if (chapter == 0) {
                                    msg5 = "保卫村庄";
                                } else if (chapter == 1) {
                                    msg5 = "狭路相逢";
                                } else if (chapter == 2) {
                                    msg5 = "朱雀阵";
                                } else if (chapter == 3) {
                                    msg5 = "路见不平";
                                } else if (chapter == 4) {
                                    msg5 = "青龙阵";
                                } else if (chapter == 5) {
                                    msg5 = "玄武阵";
                                } else if (chapter == 6) {
                                    msg5 = "白虎阵";
                                } else if (chapter == 7) {
                                    msg5 = "怒气冲天";
                                } else if (chapter == 8) {
                                    msg5 = "情系魔界";
                                }
                                g.setColor(0x000000);
                                g.fillRect(0, 0, screenW, screenH);
                                g.setColor(255, 255, 255);
                                // The chapter number slides in from the left and the subtitle from
                                // the right at 10 pixels per count for counts 0 to 4. Both rest
                                // centred for 5 to 14, then slide apart for 15 to 19, and from 20
                                // on only black shows. This branch reads frameCounter without
                                // changing it, and chapters outside 0 to 8 get an empty subtitle.
                                if (frameCounter < 5) {
                                    g.drawString("第" + (chapter + 1) + "话", frameCounter * 10,
                                            screenH / 2 - 25, 17);
                                    g.drawString(msg5, screenW - frameCounter * 10,
                                            screenH / 2, 17);

                                } else if (frameCounter < 15) {
                                    g.drawString("第" + (chapter + 1) + "话", screenW / 2,
                                            screenH / 2 - 25, 17);
                                    g.drawString(msg5, screenW / 2,
                                            screenH / 2, 17);
                                } else if (frameCounter < 20) {
                                    g.drawString("第" + (chapter + 1) + "话", screenW / 2 - (frameCounter - 15) * 10,
                                            screenH / 2 - 25, 17);
                                    g.drawString(msg5, screenW / 2 + (frameCounter - 15) * 10,
                                            screenH / 2, 17);

                                }
                                break;
                            }
                            case 0x15: {
                                String msg3 = "";
                                switch (chapter) {
                                    case 0:
                                    case 1:
                                    case 3:
                                    case 5:
                                    case 7:
                                        msg3 = spook.goals[0];
                                        break;
                                    case 2:
                                        msg3 = spook.goals[1];
                                        break;
                                    case 4:
                                        msg3 = spook.goals[2];
                                        break;
                                    case 6:
                                        msg3 = spook.goals[3];
                                        break;
                                    case 8:
                                        msg3 = spook.goals[4];
                                        break;
                                }
                                g.setColor(0xDAA505);
                                // The goal banner uses the turn banner's timing: it slides 18
                                // pixels per count and rests centred for counts 10 to 14.
                                if (frameCounter < 10) {
                                    g.drawImage(buttonImage, frameCounter * 18 - screenW / 2,
                                            screenH / 2 - 24, 17);
                                    g.drawString("胜利条件", frameCounter * 18 - screenW / 2,
                                            screenH / 2 - 20, 17);
                                    g.drawString(msg3, frameCounter * 18 - screenW / 2,
                                            screenH / 2 - 1, 17);
                                } else if (frameCounter < 15) {
                                    g.drawImage(buttonImage, screenW / 2,
                                            screenH / 2 - 24, 17);
                                    g.drawString("胜利条件", screenW / 2,
                                            screenH / 2 - 20, 17);
                                    g.drawString(msg3, screenW / 2,
                                            screenH / 2 - 1, 17);
                                } else {
                                    g.drawImage(buttonImage, screenW / 2 + (frameCounter - 15) * 18,
                                            screenH / 2 - 24, 17);
                                    g.drawString("胜利条件", screenW / 2 + (frameCounter - 15) * 18,
                                            screenH / 2 - 20, 17);
                                    g.drawString(msg3, screenW / 2 + (frameCounter - 15) * 18,
                                            screenH / 2 - 1, 17);
                                }
                                break;
                            }
                            case 0x26:
                                // The counter steps by 20 and wraps above 32700. The pulse runs
                                // the same triangle ramp on frameCounter % 255, so one cycle takes
                                // about 13 paints.
                                frameCounter += 20;
                                if (frameCounter > 32700) {
                                    frameCounter = 0;
                                }
                                g.setColor(0, 0, 0);
                                g.fillRect(0, 0, screenW, screenH);
                                g.setColor(255, 255, 255);
                                // The soft-key labels sit in the bottom corners, anchored
                                // BOTTOM|RIGHT (40) and BOTTOM|LEFT (36). They are drawn in white
                                // before the gray level is set, so only the question pulses.
                                g.drawString("取消", screenW, screenH, 40);
                                g.drawString("保存", 0, screenH, 36);
                                if ((frameCounter % 255) < 127) {
                                    g.setGrayScale((frameCounter % 255) << 1);
                                } else {
                                    g.setGrayScale(Math.abs(0xff - (((frameCounter % 255) - 127) << 1)));
                                }
                                g.drawString("保存游戏进度？", screenW / 2, screenH / 2, 17);
                                break;
                        }
                    } else // 获得物品
                    {
                        g.setColor(0xDAA505);
                        g.drawImage(buttonImage, 0, screenH / 2 - 24, 20);
                        // keyCode 1 to 7 names spook.items[keyCode - 1], so keyCode must be at
                        // least 1 here. Codes 8 and 9 use fixed weapon names, and larger values
                        // show only the banner.
                        if (keyCode <= 7) {
                            g.drawString("得到" + spook.items[keyCode - 1],
                                    screenW / 2, screenH / 2 - 12, 17);
                        } else if (keyCode == 8) {
                            g.drawString("得到飞天弓",
                                    screenW / 2, screenH / 2 - 12, 17);
                        } else if (keyCode == 9) {
                            g.drawString("得到斩魔剑",
                                    screenW / 2, screenH / 2 - 12, 17);
                        }
                    }

                }
                if (!canMove) {
                    // The value returned by stepFade becomes the new canMove, so the overlay is
                    // redrawn every paint until it returns true.
                    canMove = stepFade();
                    drawFadeOverlay(g);
                }

                break;
            case 0x400:
                // frames[0] is the backdrop, and frames[menuIndex + 1] is centred 16 pixels below
                // the middle, so frames needs at least menuIndex + 2 entries.
                g.drawImage(frames[0], 0, 0, 20);
                g.drawImage(frames[menuIndex + 1], screenW / 2, screenH / 2 + 16, 17);
                break;
            case 0x500:
                int x, y;
                // frames[0] is tiled on a 16-pixel grid of 11 by 13 cells (176 by 208 pixels),
                // then frames[menuIndex + 1] is overlaid at the top-left. Screen 0x600 does the
                // same with frames[1].
                for (x = 0; x < 11; x++) {
                    for (y = 0; y < 13; y++) {
                        g.drawImage(frames[0], x << 4, y << 4, 20);
                    }
                }
                g.drawImage(frames[menuIndex + 1], 0, 0, 20);
                break;
            case 0x600:
                for (x = 0; x < 11; x++) {
                    for (y = 0; y < 13; y++) {
                        g.drawImage(frames[0], x << 4, y << 4, 20);
                    }
                }
                g.drawImage(frames[1], 0, 0, 20);
                break;
            case 0x700:
                // All drawing for screen 0x700 is handed to activeScene, which must be set before
                // this state is entered.
                activeScene.draw(g);
                break;
        }
        // 全屏边框
        g.setClip(-32, -47, 240, 320);
        // Drawn last with anchor 0, which MIDP treats as TOP|LEFT, so the border covers every
        // screen. The clip set just before spans the whole 240 by 320 surface in translated
        // coordinates.
        g.drawImage(background, -32, -47, 0);
    }

}
