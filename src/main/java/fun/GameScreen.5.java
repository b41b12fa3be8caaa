/*
 * Draws the in-game item list and a dithered full-screen fade on a MIDP Canvas, frees enemy image
 * sets once their count reaches zero, and saves and restores the screen's progress fields as a
 * fixed binary record. The fade works in two steps: initFade seeds the colour and level, stepFade
 * lowers the level on each call, and drawFadeOverlay paints whatever level fadeColor holds.
 * saveState and loadState must walk the same fields in the same order, because the record has no
 * tags or length. Both also read from and write to the four unit objects, so those objects must
 * exist before either call.
 */
package fun;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {


    private spook host;
    public static byte difficulty;
    public short levelTimer;
    public boolean paused2 = false;
    public short screenWidth;
    public short screenHeight;
    public int health;
    public Image coinImage;
    private Image digitImage;
    public Image boxImage;
    public Image bombImage;
    public Image arrowImage;
    public Image enemy1StandImage;
    public Image bannerImage;
    public Image borderImage;
    public Image enemy2StandImage;
    public Image arrowImage2;
    public Image cursorImage2;
    public Image boxImage2;
    public Image bossStandImage;
    public Image bossMoveImage;
    /**
     * Eight rows of five bytes, saved and loaded cell by cell in row-major order.
     */
    public byte[][] flagMap = new byte[8][5];
    /**
     * Seven item slots, read at the same index as host.items and the local descriptions array; a
     * slot with a count of zero or less is hidden from the list.
     */
    private byte[] itemCounts = new byte[7];
    /**
     * Indexed by enemy type minus 5, so releaseImages accepts types 5 to 10 only.
     */
    private byte[] enemyCounts = new byte[6];
    public byte chapter;
    public byte menuIndex;
    private short fadeTimer = 0;
    public short cameraX;
    /**
     * Five by five ints that are stored whole in the save record, four bytes per cell.
     */
    private int[][] colorMap = new int[5][5];
    private int bossY;
    private int bytecodePos = 0;
    public Hero hero;
    private Enemy allyStats;
    private Boss bossUnit;
    private Npc chest;
    private int fadeColor;
    private int fadeRgb;
    private int fadeAlpha;
    
    
    
    
     private void drawItemList(Graphics graphics) {
        byte row = 0;
        // Must keep one entry for each of the seven item slots, because the description lookup
        // below uses the slot index, not the visible row.
        String[] descriptions = new String[]{"生命值+100", "生命值+200", "魔法值+20", "魔法值+50", "生命和魔法值加满", "生命最大值+50", "魔法最大值+10"};
        graphics.setColor(100, 79, 0);
        graphics.drawLine(2, 40, 174, 40);
        graphics.setColor(104, 109, 37);
        graphics.drawLine(2, 41, 174, 41);
        graphics.setColor(39, 36, 9);
        graphics.drawLine(2, 42, 174, 42);
        graphics.setColor(14329093);
        graphics.drawString("物品列表", this.screenWidth / 2, 21, 17);
        // A positive fadeTimer selects the list; zero or less shows the centred empty message
        // instead.
        if (this.fadeTimer > 0) {
           // Below 4 every owned item is drawn on one page; otherwise four rows show per page and
           // menuIndex picks the page.
           if (this.fadeTimer < 4) {
              for(short index = 0; index < 7; ++index) {
                 if (this.itemCounts[index] > 0) {
                    // Rows are 20 pixels apart: the name starts at y 68 and its number at y 73, so
                    // row 2 puts the name at 108.
                    graphics.drawString(this.host.items[index], 4, 68 + row * 20, 20);
                    // the clip selects one glyph out of the digit sheet
                    graphics.setClip(145, 73 + row * 20, 7, 7);
                    graphics.drawImage(this.digitImage, 68, 73 + row * 20, 20);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawNumber(graphics, this.itemCounts[index], 138, 73 + row * 20);
                    ++row;
                 }
              }
           } else if (this.menuIndex < 4) {
              for(short index = 0; index < 7; ++index) {
                 if (this.itemCounts[index] > 0) {
                    graphics.drawString(this.host.items[index], 4, 68 + row * 20, 20);
                    graphics.setClip(145, 73 + row * 20, 7, 7);
                    graphics.drawImage(this.digitImage, 68, 73 + row * 20, 20);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawNumber(graphics, this.itemCounts[index], 138, 73 + row * 20);
                    ++row;
                    if (row >= 4) {
                       break;
                    }
                 }
              }
           } else {
              // second page: skip the first four items
              for(short index = 0; index < 7; ++index) {
                 if (this.itemCounts[index] > 0) {
                    // row counts every owned item, so the first four only advance the counter;
                    // later rows are drawn at row minus 4, and the fifth owned item lands in the
                    // top slot.
                    if (row < 4) {
                       ++row;
                    } else {
                       graphics.drawString(this.host.items[index], 4, 68 + (row - 4) * 20, 20);
                       graphics.setClip(145, 73 + (row - 4) * 20, 7, 7);
                       graphics.drawImage(this.digitImage, 68, 73 + (row - 4) * 20, 20);
                       graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                       drawNumber(graphics, this.itemCounts[index], 138, 73 + (row - 4) * 20);
                       ++row;
                    }
                 }
              }
           }
        } else {
           graphics.drawString("没有物品", this.screenWidth / 2, this.screenHeight / 2 - 8, 17);
        }

        if (this.fadeTimer > 0) {
           graphics.drawString("名称", 4, 44, 20);
           graphics.drawString("数量", 140, 44, 20);
           graphics.setColor(104, 109, 37);
           // The cursor box follows menuIndex modulo 4, so menuIndex 5 puts it on the second row
           // of its page, at y 87.
           graphics.drawRect(3, 67 + this.menuIndex % 4 * 20, 170, 19);
           graphics.setColor(100, 79, 0);
           graphics.drawLine(2, 150, 174, 150);
           graphics.setColor(104, 109, 37);
           graphics.drawLine(2, 151, 174, 151);
           graphics.setColor(39, 36, 9);
           graphics.drawLine(2, 152, 174, 152);
           graphics.setColor(14329093);
           byte shown = 0;

           // menuIndex counts owned items only, so the loop counts positive slots until it reaches
           // it. For example, with only slots 1 and 3 owned and menuIndex 1, the loop shows the
           // description for slot 3. The early return stops after one match.
           for(short index = 0; index < 7; ++index) {
              if (this.itemCounts[index] > 0) {
                 if (shown == this.menuIndex) {
                    graphics.drawString(descriptions[index], this.screenWidth / 2, 162, 17);
                    return;
                 }

                 ++shown;
              }
           }
        }

     }
     
    /**
     * Empty override: the canvas does nothing when it leaves the display.
     */
    protected final void hideNotify() {
     }

     private void releaseImages(int type) {
        // Images are dropped only once no enemies of this type remain; a count of zero or less
        // qualifies.
        if (this.enemyCounts[type - 5] <= 0) {
           // Type 9 has no case, so it drops nothing but still reaches the gc request.
           switch (type) {
              case 5:
                 if (this.boxImage != null) {
                    this.boxImage = null;
                 }

                 if (this.bombImage != null) {
                    this.bombImage = null;
                 }

                 if (this.arrowImage != null) {
                    this.arrowImage = null;
                 }
                 break;
              case 6:
                 if (this.enemy1StandImage != null) {
                    this.enemy1StandImage = null;
                 }

                 if (this.bannerImage != null) {
                    this.bannerImage = null;
                 }

                 if (this.borderImage != null) {
                    this.borderImage = null;
                 }
                 break;
              case 7:
                 if (this.enemy2StandImage != null) {
                    this.enemy2StandImage = null;
                 }
                 break;
              case 8:
                 if (this.arrowImage2 != null) {
                    this.arrowImage2 = null;
                 }

                 if (this.cursorImage2 != null) {
                    this.cursorImage2 = null;
                 }

                 if (this.boxImage2 != null) {
                    this.boxImage2 = null;
                 }
                 break;
              case 10:
                 if (this.bossStandImage != null) {
                    this.bossStandImage = null;
                 }

                 if (this.bossMoveImage != null) {
                    this.bossMoveImage = null;
                 }
           }

           // The references were cleared first, so the collection request can reclaim the released
           // images.
           Runtime runtime = Runtime.getRuntime();
           runtime.gc();
        }
     }

     /**
      * Record layout: 11 bytes of header fields, 40 flag bytes, 7 item bytes and 100 bytes of
      * colour ints. Then come four units, each with five shorts and 24 skill bytes (34 bytes
      * each), for 294 bytes in all. Any error is printed and swallowed, so the caller cannot tell
      * that the stream is short.
      */
     public final void saveState(DataOutputStream stream) {
        try {
           stream.writeByte(this.chapter);
           stream.writeShort(this.cameraX);
           stream.writeInt(this.bossY);
           stream.writeInt(this.bytecodePos);

           for(int i = 0; i < 8; ++i) {
              for(int j = 0; j < 5; ++j) {
                 stream.writeByte(this.flagMap[i][j]);
              }
           }

           stream.write(this.itemCounts, 0, 7);

           for(int i = 0; i < 5; ++i) {
              for(int j = 0; j < 5; ++j) {
                 stream.writeInt(this.colorMap[i][j]);
              }
           }

           // The four unit blocks share one layout: level, exp, kind, baseHp and baseMp as shorts,
           // then a four by six skill table row by row. Their order here, hero, allyStats,
           // bossUnit and then chest, must match loadState.
           stream.writeShort(this.hero.level);
           stream.writeShort(this.hero.exp);
           stream.writeShort(this.hero.kind);
           stream.writeShort(this.hero.baseHp);
           stream.writeShort(this.hero.baseMp);

           int i;
           for(i = 0; i < 4; ++i) {
              for(int j = 0; j < 6; ++j) {
                 stream.writeByte(this.hero.skillTable[i][j]);
              }
           }

           stream.writeShort(this.allyStats.level);
           stream.writeShort(this.allyStats.exp);
           stream.writeShort(this.allyStats.kind);
           stream.writeShort(this.allyStats.baseHp);
           stream.writeShort(this.allyStats.baseMp);

           for(i = 0; i < 4; ++i) {
              for(int j = 0; j < 6; ++j) {
                 stream.writeByte(this.allyStats.skillTable[i][j]);
              }
           }

           stream.writeShort(this.bossUnit.level);
           stream.writeShort(this.bossUnit.exp);
           stream.writeShort(this.bossUnit.kind);
           stream.writeShort(this.bossUnit.baseHp);
           stream.writeShort(this.bossUnit.baseMp);

           for(i = 0; i < 4; ++i) {
              for(int j = 0; j < 6; ++j) {
                 stream.writeByte(this.bossUnit.skillTable[i][j]);
              }
           }

           stream.writeShort(this.chest.level);
           stream.writeShort(this.chest.exp);
           stream.writeShort(this.chest.kind);
           stream.writeShort(this.chest.baseHp);
           stream.writeShort(this.chest.baseMp);

           for(i = 0; i < 4; ++i) {
              for(int j = 0; j < 6; ++j) {
                 stream.writeByte(this.chest.skillTable[i][j]);
              }
           }

        } catch (Exception e) {
           e.printStackTrace();
        }
     }

     /**
      * Fields are overwritten one by one as they are read, so a stream that fails partway leaves
      * the earlier fields updated and the later ones unchanged. The exception is only printed.
      */
     public final void loadState(DataInputStream stream) {
        try {
           this.chapter = stream.readByte();
           this.cameraX = stream.readShort();
           this.bossY = stream.readInt();
           this.bytecodePos = stream.readInt();

           int i;
           int j;
           for(i = 0; i < 8; ++i) {
              for(j = 0; j < 5; ++j) {
                 this.flagMap[i][j] = stream.readByte();
              }
           }

           // Fills the seven item slots from the bytes written by stream.write in saveState.
           stream.read(this.itemCounts, 0, 7);

           for(i = 0; i < 5; ++i) {
              for(j = 0; j < 5; ++j) {
                 this.colorMap[i][j] = stream.readInt();
              }
           }

           this.hero.level = stream.readShort();
           this.hero.exp = stream.readShort();
           this.hero.kind = stream.readShort();
           this.hero.baseHp = stream.readShort();
           this.hero.baseMp = stream.readShort();

           for(i = 0; i < 4; ++i) {
              for(j = 0; j < 6; ++j) {
                 this.hero.skillTable[i][j] = stream.readByte();
              }
           }

           this.allyStats.level = stream.readShort();
           this.allyStats.exp = stream.readShort();
           this.allyStats.kind = stream.readShort();
           this.allyStats.baseHp = stream.readShort();
           this.allyStats.baseMp = stream.readShort();

           for(i = 0; i < 4; ++i) {
              for(j = 0; j < 6; ++j) {
                 this.allyStats.skillTable[i][j] = stream.readByte();
              }
           }

           this.bossUnit.level = stream.readShort();
           this.bossUnit.exp = stream.readShort();
           this.bossUnit.kind = stream.readShort();
           this.bossUnit.baseHp = stream.readShort();
           this.bossUnit.baseMp = stream.readShort();

           for(i = 0; i < 4; ++i) {
              for(j = 0; j < 6; ++j) {
                 this.bossUnit.skillTable[i][j] = stream.readByte();
              }
           }

           this.chest.level = stream.readShort();
           this.chest.exp = stream.readShort();
           this.chest.kind = stream.readShort();
           this.chest.baseHp = stream.readShort();
           this.chest.baseMp = stream.readShort();

           for(i = 0; i < 4; ++i) {
              for(j = 0; j < 6; ++j) {
                 this.chest.skillTable[i][j] = stream.readByte();
              }
           }

        } catch (Exception e) {
           e.printStackTrace();
        }
     }

     // Dithered full-screen overlay: the lower the alpha, the wider the dot spacing.
     private final void drawFadeOverlay(Graphics graphics) {
        // The top byte of fadeColor is the fade level, not a true alpha; the low 24 bits are the
        // RGB colour.
        int color = this.fadeColor;
        int alpha;
        if ((alpha = color >>> 24) > 0) {
           // The level byte is replaced with 255 before setColor, so only the RGB part and full
           // opacity reach the Graphics.
           color = color & 16777215 | 255 << 24;
           short width = this.screenWidth;
           short height = this.screenHeight;
           // Step is the dot spacing. Level 15 gives step 0 and level 13 gives step 1, and both
           // fill the whole screen. Level 11 gives a dot every 2 pixels, and level 1 gives every
           // 7.
           int step = (16 - alpha) / 2;
           graphics.setColor(color);
           graphics.setClip(0, 0, width, height);
           // Step 0 or 1 takes the fill branch, which also keeps the dot loops from running with a
           // step of 0, where they would never advance.
           if (step <= 1) {
              graphics.fillRect(0, 0, width, height);
           } else {
              for (int x = 0; x < width; x += step) {
                 for (int y = 0; y < height; y += step) {
                    graphics.drawLine(x, y, x, y);
                 }
              }
           }
        }
     }

     private final void initFade() {
        // Packs level 15 in the top byte with RGB 0, so the fade starts as a solid black fill.
        this.fadeColor = 251658240;
        this.fadeRgb = this.fadeColor & 16777215;
        this.fadeAlpha = this.fadeColor >> 24;
     }

     // Returns true once the fade has run out.
     private final boolean stepFade() {
        // Publishes the current level before lowering it. From 15, the calls publish 15, 13 and so
        // on down to 1, and the eighth call drops the level to -1 and returns true.
        this.fadeColor = this.fadeAlpha << 24 | this.fadeRgb;
        this.fadeAlpha -= 2;
        if (this.fadeAlpha < 1) {
           return true;
        }
        return false;
    }
}
