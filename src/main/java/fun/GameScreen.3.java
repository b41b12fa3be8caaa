/*
 * Draws a 20 by 20 isometric tile map on a canvas, with the selected unit's stats above it, and
 * moves units across the map one tile at a time. Each cell has two entries. attrMap packs height,
 * side segments, tile type and an attached object. tileMap records which unit stands there as its
 * kind plus ten times its index in that kind's group. drawWorld walks the grid row by row and
 * paints everything in a fixed order, so later cells overdraw earlier ones. drawHud and
 * findNearestTarget read the selected tile held in health (column) and ammo (row), and stepActor
 * keeps tileMap in step with a moving unit's tile.
 */
package fun;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable
{
  private spook app;
  public static byte globalMode;
  public static byte globalSubMode;
  private boolean inBattle = false;
  private short animFrame = 0;
  /**
   * Skill highlights in drawWorld are painted only while this equals 515.
   */
  private short state;
  public short levelTimer;
  public boolean finished = false;
  public Hero hero;
  /**
   * The six unit groups are checked in this order by findNearestTarget and match enemyCounts
   * indexes 0 to 5. Tile kinds 5 to 8 index the four arrays, kind 9 is boss and kind 0 is effect.
   */
  public Weapon[] enemies = null;
  private Armor[] armors = null;
  private Ring[] effects = null;
  private Charm[] charms = null;
  private Potion boss = null;
  private Pet effect = null;
  public short screenWidth, screenHeight;
  /**
   * Every screen position is the toScreenPos result plus (screenWidth - cameraOffsetX) + scrollX
   * across, and (screenHeight - cameraOffsetY) + scrollY down.
   */
  private short cameraOffsetX, cameraOffsetY;
  private short skyHeight;
  public int scrollX, scrollY;
  // Column and row of the selected tile.
  public int health;
  public int ammo;
  private int anim;
  private int animTick;
  public short activeSkill;
  private int activeUnitType;
  private byte battleSubState;
  /**
   * Indexed [row][column]. 0 means empty; for example 26 is armors[2] and 1 is the hero. As a byte
   * an entry cannot exceed 127, so group indexes stop at 12.
   */
  public byte[][] tileMap = new byte[20][20];
  /**
   * A square window placed at gridOriginX/gridOriginY. Cells holding 0 are highlighted.
   */
  private byte[][] moveMask = null;
  private int gridOriginX, gridOriginY;
  /**
   * Rows of {x, y, flag}. A row with flag 0 marks its tile for highlighting under skills 7 and 13.
   */
  private byte[][] backMap = null;
  /**
   * Indexed [row][column] like tileMap. The top nibble is a height that lifts the tile 8 pixels
   * per level.
   */
  public short[][] attrMap = new short[20][20];
  /**
   * Set back to true by stepActor once a unit reaches its target.
   */
  private boolean argsPending = true;
  /**
   * Indexed by tile type 0 to 8. Entry 9 is the second animation frame for type 8.
   */
  private Image[] planeImages = new Image[10];
  /**
   * Indexed by the attached-object value 0 to 11 decoded from attrMap.
   */
  private Image[] enemyFrames = new Image[12];
  /**
   * Right half of a side piece; bulletFrames is the left half. Both are indexed by a frame index 0
   * to 4.
   */
  private Image[] effectImages = new Image[5];
  private Image[] bulletFrames = new Image[5];
  private Image heroImage;
  private Image heroBadgeImage;
  private Image cursorImage;
  private Image bgImage;
  private Image digitImage;
  public Image arrowImage;
  /**
   * A group is searched by findNearestTarget only when its entry here is positive.
   */
  private byte[] enemyCounts = new byte[6];
  public byte chapter;
  private Enemy allyStats;
  private Boss bossUnit;
  private Npc chest;
  /**
   * Holds {x, y}. Under skill 13 this tile is highlighted as well.
   */
  public byte[] cursorPos = new byte[2];

  // Focuses the first living unit of the first non-empty group and returns its tile entry.
  private int findNearestTarget()
  {
    // Reset first so that 0 is returned when no group yields a unit.
    activeUnitType = 0;
    if (enemyCounts[0] > 0)
    {
      // A positive count does not promise a hit. If every unit here has state 7 or 5, the search
      // falls through to the next group.
      for (int i = 0; i < enemies.length; i++)
        if (enemies[i].state != 7 && enemies[i].state != 5)
        {
          setFocus(enemies[i].tileX, enemies[i].tileY);
          // The result is whatever tileMap holds at (health, ammo) after setFocus returns.
          activeUnitType = tileMap[ammo][health];
          return activeUnitType;
        }
    }

    if (enemyCounts[1] > 0)
    {
      for (int i = 0; i < armors.length; i++)
        if (armors[i].state != 7 && armors[i].state != 5)
        {
          setFocus(armors[i].tileX, armors[i].tileY);
          activeUnitType = tileMap[ammo][health];
          return activeUnitType;
        }
    }

    if (enemyCounts[2] > 0)
    {
      for (int i = 0; i < effects.length; i++)
        if (effects[i].state != 7 && effects[i].state != 5)
        {
          setFocus(effects[i].tileX, effects[i].tileY);
          activeUnitType = tileMap[ammo][health];
          return activeUnitType;
        }
    }

    if (enemyCounts[3] > 0)
    {
      for (int i = 0; i < charms.length; i++)
        if (charms[i].state != 7 && charms[i].state != 5)
        {
          setFocus(charms[i].tileX, charms[i].tileY);
          activeUnitType = tileMap[ammo][health];
          return activeUnitType;
        }
    }

    if (enemyCounts[4] > 0)
    {
      // boss and effect are single units, tested without a loop, and must be non-null whenever
      // their count is positive.
      if (boss.state != 7 && boss.state != 5)
      {
        setFocus(boss.tileX, boss.tileY);
        activeUnitType = tileMap[ammo][health];
        return activeUnitType;
      }
    }

    if (enemyCounts[5] > 0)
    {
      if (effect.state != 7 && effect.state != 5)
      {
        setFocus(effect.tileX, effect.tileY);
        activeUnitType = tileMap[ammo][health];
        return activeUnitType;
      }
    }

    return activeUnitType;
  }

  private void drawHud(Graphics g)
  {
    // Nothing is drawn when the selected tile holds no unit.
    if (tileMap[ammo][health] > 0)
    {
      g.drawImage(cursorImage, 0, 0, 20);
      byte nameIndex;
      // Kinds 1 to 9 take names 0 to 8, and kind 0 falls to characterNames[9].
      if ((nameIndex = (byte)(tileMap[ammo][health] % 10)) > 0)
      {
        g.setColor(14329093);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so text and images are placed by their
        // top-left corner.
        g.drawString(app.characterNames[nameIndex - 1], 7, 7, 20);
      }
      else
      {
        g.setColor(14329093);
        g.drawString(app.characterNames[9], 7, 7, 20);
      }

      short curr = 0;
      short max = 0;

      switch (tileMap[ammo][health] % 10)
      {
        case 0:
          curr = effect.hp;
          max = 100;
          break;
        case 1:
          curr = hero.hp;
          max = hero.mp;
          break;
        case 2:
          curr = allyStats.hp;
          max = allyStats.mp;
          break;
        case 3:
          curr = bossUnit.hp;
          max = bossUnit.mp;
          break;
        case 4:
          curr = chest.hp;
          max = chest.mp;
          break;
        case 5:
          // The group index is the entry divided by 10. For example, entry 35 gives kind 5 and
          // enemies[3].
          curr = (enemies[tileMap[ammo][health] / 10]).hp;
          max = 0;
          break;
        case 6:
          curr = (armors[tileMap[ammo][health] / 10]).hp;
          max = 12;
          break;
        case 7:
          curr = (effects[tileMap[ammo][health] / 10]).hp;
          max = 16;
          break;
        case 8:
          curr = charms[tileMap[ammo][health] / 10].hp;
          max = 16;
          break;
        case 9:
          curr = boss.hp;
          max = 32;
      }

      // Current value on the upper row, second value 12 pixels below it, both starting at x 58.
      drawNumber(g, curr, 58, 7);
      drawNumber(g, max, 58, 19);
    }
  }

  private void drawBackground(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);

    // An 11 by 11 grid of 16-pixel tiles fills a 176 by 176 square below a 16-pixel strip at the
    // top.
    for (int x = 0; x < 11; x++)
      for (int y = 0; y < 11; y++)
        g.drawImage(bgImage, x << 4, 16 + (y << 4), 20);

    // Three outlines, each inset one pixel inside the last, frame that square.
    g.setColor(100, 79, 0);
    g.drawRect(0, 16, 176, 176);
    g.setColor(104, 109, 37);
    g.drawRect(1, 17, 174, 174);
    g.setColor(39, 36, 9);
    g.drawRect(2, 18, 172, 172);
  }

  // Draws up to four digits from a digit strip, each 7x7 pixels, clipped one at a time.
  public final void drawNumber(Graphics g, int value, int x, int y)
  {
    // Digits sit at fixed 7-pixel slots, so the number is right-aligned in a 28-pixel field. For
    // 345 the thousands slot stays blank and 3, 4 and 5 fill the last three. Only the last four
    // digits of larger values show.
    if (value >= 1000)
    {
      g.setClip(x, y, 7, 7);
      // digitImage is a strip of 7-pixel glyphs. Shifting it left by digit * 7 under a 7-pixel
      // clip exposes just that glyph; digit 4 moves it 28 pixels.
      g.drawImage(digitImage, x - value / 1000 % 10 * 7, y, 20);
    }

    if (value >= 100)
    {
      g.setClip(x + 7, y, 7, 7);
      g.drawImage(digitImage, x + 7 - value / 100 % 10 * 7, y, 20);
    }

    if (value >= 10)
    {
      g.setClip(x + 14, y, 7, 7);
      g.drawImage(digitImage, x + 14 - value / 10 % 10 * 7, y, 20);
    }

    g.setClip(x + 21, y, 7, 7);
    g.drawImage(digitImage, x + 21 - value % 10 * 7, y, 20);
    // The clip is reset to the whole screen so later drawing is not cut to the last digit.
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  private void drawWorld(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    int[] screenpos = null;
    short tileHeight = 0;
    short segCount = 0;
    short currTileType = 0;
    short attached = 0;

    // Rows are visited top to bottom and columns left to right. Each nearer cell therefore paints
    // over the cells behind it.
    for (short y = 0; y < 20; y++)
      for (short x = 0; x < 20; x++)
      {
        screenpos = toScreenPos(x, y);
        // attrMap cell: height (bits 12-15), side segments (8-11), tile type (4-7), attached object + 1 (0-3)
        tileHeight = (short)((attrMap[y][x] & 61440) >>> 12);
        segCount = (short)((attrMap[y][x] & 3840) >>> 8);
        currTileType = (short)((attrMap[y][x] & 240) >>> 4);
        // A low nibble of 0 gives -1, meaning no attached object.
        attached = (short)((attrMap[y][x] & 15) - 1);
        // Only the top segCount levels get side pieces. With height 3 and 2 segments, levels 1 and
        // 2 are drawn at 8 and 16 pixels up.
        if (tileHeight > 0 && segCount > 0)
          for (int i = tileHeight - segCount; i < tileHeight; i++)
          {
            int frameIndex = 0;
            // Types not named here keep frame 0, like type 8.
            if (currTileType == 0 || currTileType == 4)
              frameIndex = 1;
            else if (currTileType == 8)
              frameIndex = 0;
            else if (currTileType == 1 || currTileType == 2)
              frameIndex = 2;
            else if (currTileType == 3 || currTileType == 5 || currTileType == 6 || currTileType == 7)
              frameIndex = 3;

            // Frame 0 alternates with frame 4 every three ticks of animFrame.
            if (frameIndex == 0 && (animFrame % 6 >= 3))
              frameIndex = 4;
            // Each half piece is drawn only when its 16-pixel box at least touches the screen.
            if (screenpos[0] + (screenWidth - cameraOffsetX) + scrollX >= -16 && screenpos[0] + (screenWidth - cameraOffsetX) + scrollX <= screenWidth && screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - i * 8 >= -16 && screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - i * 8 <= screenHeight)
              g.drawImage(bulletFrames[frameIndex], screenpos[0] + (screenWidth - cameraOffsetX) + scrollX, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - i * 8, 20);

            // The right half sits 16 pixels across from the left, completing a 32-pixel-wide side.
            if (screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16 >= -16 && screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16 <= screenWidth && screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - i * 8 >= -16 && screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - i * 8 <= screenHeight)
              g.drawImage(effectImages[frameIndex], screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - i * 8, 20);
          }

        // The top plane is culled on a 32-pixel width and raised by height * 8.
        if (screenpos[0] + (screenWidth - cameraOffsetX) + scrollX >= -32 && screenpos[0] + (screenWidth - cameraOffsetX) + scrollX <= screenWidth && screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3) >= -16 && screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3) <= screenHeight)
          if (currTileType == 8 && (animFrame % 4 >= 2))
            g.drawImage(planeImages[9], screenpos[0] + (screenWidth - cameraOffsetX) + scrollX, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), 20);
          else
            g.drawImage(planeImages[currTileType], screenpos[0] + (screenWidth - cameraOffsetX) + scrollX, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), 20);

        if (attached >= 0)
        {
          // Objects 0 to 6 sit at the tile's corner, and 7, 8 and 9 are nudged right by 3, 8 and 6
          // pixels. Objects 10 and 11 are drawn further down, after the highlight.
          if (attached < 7)
            g.drawImage(enemyFrames[attached], screenpos[0] + (screenWidth - cameraOffsetX) + scrollX, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), 20);
          else if (attached == 7)
            g.drawImage(enemyFrames[attached], screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 3, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), 20);
          else if (attached == 8)
            g.drawImage(enemyFrames[attached], screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 8, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), 20);
          else if (attached == 9)
            g.drawImage(enemyFrames[attached], screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 6, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), 20);
        }

        // Highlight the tiles the current skill can reach
        if (state == 515)
          if (activeSkill == 5 || activeSkill == 10)
          {
            // Both axes are bounded by moveMask.length, so the window is treated as square.
            if (y >= gridOriginY && y < moveMask.length + gridOriginY && x >= gridOriginX && x < moveMask.length + gridOriginX && moveMask[y - gridOriginY][x - gridOriginX] == 0)
            {
              // Green cycles through 168 to 226 and blue through 236 to 254, giving a pulsing cyan
              // that stays within 0 to 255.
              g.setColor(0, 168 + (animFrame << 1) % 60, 236 + (animFrame << 1) % 19);
              // Two triangles meeting at x + 16 form a diamond 32 wide and 16 tall on the tile's
              // raised top.
              g.fillTriangle(screenpos[0] + (screenWidth - cameraOffsetX) + scrollX, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
              g.fillTriangle(screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 32, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
            }
          }
          else if (activeSkill == 6)
          {
            // Skill 6 highlights only the selected tile.
            if (x == health && y == ammo)
            {
              g.setColor(0, 168 + (animFrame << 1) % 60, 236 + (animFrame << 1) % 19);
              g.fillTriangle(screenpos[0] + (screenWidth - cameraOffsetX) + scrollX, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
              g.fillTriangle(screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 32, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
            }
          }
          else if (activeSkill == 7 || activeSkill == 13)
          {
            int flag = 0;

            for (int i = 0; i < backMap.length; i++)
              if (x == backMap[i][0] && y == backMap[i][1] && backMap[i][2] == 0)
              {
                flag = 1;
                break;
              }

            // Because && binds tighter than ||, cursorPos counts only under skill 13.
            if (flag != 0 || activeSkill == 13 && x == cursorPos[0] && y == cursorPos[1])
            {
              g.setColor(0, 168 + (animFrame << 1) % 60, 236 + (animFrame << 1) % 19);
              g.fillTriangle(screenpos[0] + (screenWidth - cameraOffsetX) + scrollX, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
              g.fillTriangle(screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 32, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
            }
          }
          else if (activeSkill == 15 && battleSubState == 2)
          {
            // This branch alone checks moveMask for null and paints the reachable cells red.
            if (moveMask != null && y >= gridOriginY && y < moveMask.length + gridOriginY && x >= gridOriginX && x < moveMask.length + gridOriginX && moveMask[y - gridOriginY][x - gridOriginX] == 0)
            {
              g.setColor(200, 20, 20);
              g.fillTriangle(screenpos[0] + (screenWidth - cameraOffsetX) + scrollX, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
              g.fillTriangle(screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 32, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 8 - (tileHeight << 3), screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 16, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY + 16 - (tileHeight << 3));
            }
          }

        // In battle the selected tile gets a badge that bobs 0 to 3 pixels, 40 pixels above it,
        // plus heroImage on the tile.
        if (inBattle)
          if (x == health && y == ammo)
          {
            g.drawImage(heroBadgeImage, screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 11, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3) - 40 - animFrame % 4, 20);
            g.drawImage(heroImage, screenpos[0] + (screenWidth - cameraOffsetX) + scrollX, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3), 20);
          }

        // Objects 10 and 11 are drawn after the highlight and badge so they overlay them. They are
        // lifted 14 and 36 pixels.
        if (attached == 10)
          g.drawImage(enemyFrames[attached], screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 6, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3) - 14, 20);
        else if (attached == 11)
          g.drawImage(enemyFrames[attached], screenpos[0] + (screenWidth - cameraOffsetX) + scrollX + 0, screenpos[1] + (screenHeight - cameraOffsetY) + scrollY - (tileHeight << 3) - 36, 20);

        // tileMap entry: unit kind in the last digit, index within its group in the rest
        if (tileMap[y][x] > 0)
          switch (tileMap[y][x] % 10)
          {
            // Units paint last in their cell, each through its own paint or drawSprite method.
            case 0:
              effect.drawSprite(g);
              break;
            case 1:
              hero.paint(g);
              break;
            case 2:
              allyStats.paint(g);
              break;
            case 3:
              bossUnit.paint(g);
              break;
            case 4:
              chest.paint(g);
              break;
            case 5:
              (enemies[tileMap[y][x] / 10]).drawSprite(g);
              break;
            case 6:
              (armors[tileMap[y][x] / 10]).drawSprite(g);
              break;
            case 7:
              (effects[tileMap[y][x] / 10]).drawSprite(g);
              break;
            case 8:
              charms[tileMap[y][x] / 10].drawSprite(g);
              break;
            case 9:
              boss.drawSprite(g);
              break;
          }
      }

    // Picks a side-piece frame per chapter, so chapter must lie in 0 to 8.
    byte[] tilefilan = new byte[]{ 1, 1, 1, 2, 2, 2, 1, 3, 3 };

    for (int i = 0; i < 20; i++)
    {
      // Twenty pairs of pieces run diagonally down-right from skyHeight / 2, stepping 16 across
      // and 8 down, stacked two high. A second row starting at cameraOffsetX / 2 rises 8 pixels
      // per step.
      g.drawImage(bulletFrames[tilefilan[chapter]], 0 + (i << 4) + (screenWidth - cameraOffsetX) + scrollX, skyHeight / 2 + (i << 3) + (screenHeight - cameraOffsetY) + scrollY, 20);
      g.drawImage(bulletFrames[tilefilan[chapter]], 0 + (i << 4) + (screenWidth - cameraOffsetX) + scrollX, skyHeight / 2 + (i << 3) + 8 + (screenHeight - cameraOffsetY) + scrollY, 20);
      g.drawImage(effectImages[tilefilan[chapter]], cameraOffsetX / 2 + (i << 4) + (screenWidth - cameraOffsetX) + scrollX, skyHeight - (i << 3) - 8 + (screenHeight - cameraOffsetY) + scrollY, 20);
      g.drawImage(effectImages[tilefilan[chapter]], cameraOffsetX / 2 + (i << 4) + (screenWidth - cameraOffsetX) + scrollX, skyHeight - (i << 3) + (screenHeight - cameraOffsetY) + scrollY, 20);
    }
  }

  // Moves the unit one step towards (tx, ty); after four steps it switches to the next tile.
  private void stepActor(Unit unit, int nt, int tx, int ty)
  {
    // Horizontal distance is closed before vertical. Each call moves 4 pixels across and 2 down or
    // up, one quarter of a tile step.
    if (tx > unit.tileX)
    {
      ++anim;
      unit.x += 4;
      unit.y += 2;
      unit.dir = 3;
      // Only moves toward higher tileX or tileY call setTile with nt on the tile ahead, and they
      // repeat that call every step.
      setTile(unit.tileX + 1, unit.tileY, nt);
    }
    else if (tx < unit.tileX)
    {
      --anim;
      unit.x -= 4;
      unit.y -= 2;
      unit.dir = 2;
    }
    else if (ty > unit.tileY)
    {
      ++animTick;
      unit.y += 2;
      unit.x -= 4;
      unit.dir = 1;
      setTile(unit.tileX, unit.tileY + 1, nt);
    }
    else if (ty < unit.tileY)
    {
      --animTick;
      unit.y -= 2;
      unit.x += 4;
      unit.dir = 0;
    }
    else
    {
      // Arriving at (tx, ty) leaves the counters at zero, since the last tile change reset them.
      argsPending = true;
      unit.state = 256;
    }

    // anim and animTick are shared fields, so only one unit can be stepped at a time. After four
    // calls the unit has moved 16 by 8 pixels, one tile. For example, a unit at (2, 5) heading to
    // (4, 5) reaches tileX 3 on the fourth call and 4 on the eighth.
    if (Math.abs(anim) >= 4 || Math.abs(animTick) >= 4)
    {
      // The old tile is cleared before the coordinate changes. Clearing afterwards would miss it.
      clearTile(unit.tileX, unit.tileY);
      if (anim >= 4)
        ++unit.tileX;
      else if (anim <= -4)
        --unit.tileX;
      else if (animTick >= 4)
        ++unit.tileY;
      else if (animTick <= -4)
        --unit.tileY;

      setTile(unit.tileX, unit.tileY, nt);
      int[] screenpos = toScreenPos(unit.tileX, unit.tileY);
      // Pixel position is snapped to the new tile instead of kept from the steps, so no drift
      // builds up over long paths.
      unit.x = screenpos[0] + (screenWidth - cameraOffsetX);
      // Raised by the destination's height nibble times 8, matching where drawWorld puts that
      // tile's top.
      unit.y = screenpos[1] + (screenHeight - cameraOffsetY) - ((attrMap[unit.tileY][unit.tileX] & 61440) >>> 12 << 3);
      animTick = 0;
      anim = 0;
    }
  }

}
