import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the battle map in layers, plus unit, attack, skill, banner and heal animations. Every
 * image is placed at its pixel position minus viewX/viewY, and the field stat picks which
 * animation frame is drawn.
 */
public class BattleCanvas extends Canvas
{  
 /**
  * Screen size used for culling and for resetting the clip after the banner and heal effects.
  */
 int screenWidth = 240;
 int screenHeight = 320;
 public static final int DEFAULT_SPEED = 3;
 UiScreen uiScreen;
 /**
  * Holds ids 0..87 only, so map ids 88 and 89 must never index it directly.
  */
 Image tileImages[]=new Image[88];
 Image frames[]=new Image[35]; 
 Image altIconFrames[]=new Image[35];
 Image attackImages1[]=new Image[35];
 Image attackImages2[]=new Image[35];
 Image bigAttackImage1, bigAttackImage2, bigAttackImage3, resistImage, bannerImage, healImage1, chestImage;

 MapCell mapData[][];
 int mapHeight;
 int mapWidth;
 int mode = 1;
 int viewX = 0;   
 int viewY = 0;
 int cursorX = 0;
 int cursorY = 0; 
 /**
  * Converts grid cells to pixels: cell 3 starts at 3 * 22 = 66 px.
  */
 int tileSize = 22;  
 int activeIndex = -1;
 int frameIndex = 0;
 int flagCount = 0;
 
 int unitOrder[] = new int[30];

 // per-image drawing offsets
 byte tileOffsetX[]=new byte[100];
 /**
  * These arrays have 35 entries, so any type, total or speed used to index them must stay below
  * 35.
  */
 byte tileOffsetY[]=new byte[35];
 byte fighterOffsetX[]=new byte[35];
 byte fighterOffsetY[]=new byte[35];
 byte effectOffsetX[]=new byte[35];
 byte effectOffsetY[]=new byte[35];

 Progress sleeps[] = null;
 // current animation step
 int stat = 0;
 /**
  * Position in unitOrder of the unit whose level icon is shown during stat 7..20.
  */
 int index = 0;
 /**
  * Selects the frame in drawUnits; only 1..8 draw anything.
  */
 int counts = 0;
 int extraValue;
 
 String terrain = "";
 int defense = 0;
 int avoid = 0;
 public   Bounds[] objs;
 Hero aiunits2[];
 MapUnit mapUnits[];

  /**
   * Stat 0 draws nothing. In stat 1..6 mapUnits[activeIndex] is read, so activeIndex must not be
   * -1 then.
   */
  public void drawOverlay(Graphics g, int unit, int row)
  {
      if(stat>0&&stat<=6)
      {
          // The active unit is drawn with its overlays only when the row being drawn is its own
          // row.
          if (row == mapUnits[activeIndex].gridY)
          {
              this.drawActorWithOverlays(g, activeIndex);
          }
          // Skipping the active unit here keeps it from being drawn a second time without its
          // overlays.
          if (unit != activeIndex)
          {
              this.drawActor(g, unit);
          }
      }

      else if(stat>6&&stat<=20)
      {
          // The icon is drawn before the unit, so the unit covers any overlap. It sits 5 px right
          // of the cell origin.
          uiScreen.drawLevelIcon(g, mapUnits[unitOrder[index]].gridX*tileSize - viewX + 5, mapUnits[unitOrder[index]].gridY*tileSize - viewY);
          this.drawActor(g, unit);
      }

      else if(stat>20)
      {
          this.drawActor(g, unit);
      }  
  }

  public void drawTileSprite(Graphics g, int flip, int tile, int x, int y)
  {
  	// 20 is Graphics.TOP | Graphics.LEFT. Flip values other than 0 and 1 draw no tile, but the
  	// resist image below is still drawn.
  	if (flip == 0)
  	{
        g.drawImage(tileImages[tile], x - viewX + tileOffsetX[tile], y - viewY + tileOffsetY[tile], 20);
  	}
  	
  	// transform 2 draws the image mirrored
  	if (flip == 1)
  	{
        g.drawRegion(tileImages[tile], 0, 0, tileImages[tile].getWidth(), tileImages[tile].getHeight(), 2, x - viewX + tileOffsetX[tile], y - viewY + tileOffsetY[tile], 20);
  	}

      g.drawImage(resistImage, x - viewX + tileOffsetX[tile], y - viewY + tileOffsetY[tile], 20);
  }

  /**
   * placeX and length are the column and row in cells. The two attack images alternate over stat
   * 1..6 and again over 14..19.
   */
  public void drawFighter(Graphics g, int placeX, int length, int type, int flip)
  {
        if (stat >= 1 && stat <= 3 || stat >= 14 && stat<= 16)
        {
      	if (flip == 0)
      	{
            g.drawImage(attackImages1[type], tileSize * placeX - viewX + fighterOffsetX[type], tileSize * length - viewY + fighterOffsetY[type], 20);
      	}
      	if (flip == 1)
      	{
            g.drawRegion(attackImages1[type], 0, 0, attackImages1[type].getWidth(), attackImages1[type].getHeight(), 2, tileSize * placeX - viewX + fighterOffsetX[type], tileSize * length - viewY + fighterOffsetY[type], 20);
      	}
      }
        if (stat >= 4 && stat <= 6 || stat >= 17 && stat <= 19)
        {
      	if (flip == 0)
      	{
            g.drawImage(attackImages2[type], tileSize * placeX - viewX + fighterOffsetX[type], tileSize * length - viewY + fighterOffsetY[type], 20);
      	}
      	if (flip == 1)
      	{
            g.drawRegion(attackImages2[type], 0, 0, attackImages2[type].getWidth(), attackImages2[type].getHeight(), 2, tileSize * placeX - viewX + fighterOffsetX[type], tileSize * length - viewY + fighterOffsetY[type], 20);
      	}	
      }
  }

  /**
   * The effect offsets are stored per type and keep their values until overwritten, and
   * drawUnitFrames reads the same arrays. A speed outside 1..7 leaves the previous offsets in
   * place.
   */
  public void drawUnitAnim(Graphics g, Image enemy1, Image enemy2, int placeX, int length, int type, int flip, int speed)
  {
        int b = 13;
        int a = 0;
  	// Mirrored frames start 8 px further left, unless speeds 3..6 below set the shift to +6.
  	if (flip == 1)
  	{
            a = -8;
  	}
  	
  	if (speed == 1)
  	{
  		if (flip == 0)
        {
            effectOffsetX[type] = -2;
            effectOffsetY[type] = 15;
        }

        if (flip == 1)
        {
            // Example: speed 1 mirrored puts enemy2 at fighterOffsetX + 20 - 8 = 12 px right of
            // the cell origin.
            effectOffsetX[type] = 20;
            effectOffsetY[type] = 15;
        }
  	}
  	
  	if (speed == 2){
            if (flip == 0){
            effectOffsetX[type] = 0;
            effectOffsetY[type] = 13;
    }
            if (flip == 1)
            {
            effectOffsetX[type] = 15;
            effectOffsetY[type] = 13;
            }	
        }

        if (speed == 3)
        {
  		if (flip == 0)
        {
            effectOffsetX[type] = 0;
            effectOffsetY[type] = 5;
        }

        if (flip == 1)
        {
            effectOffsetX[type] = 15;
            effectOffsetY[type] = 5;
            a = 6;
        }
  	}
  	
  	if (speed == 4)
  	{
  		if (flip == 0)
        {
            effectOffsetX[type] = 0;
            effectOffsetY[type] = 5;
  		}
 
        if (flip == 1)
        {
            effectOffsetX[type] = 15;
            effectOffsetY[type] = 5;
            a = 6;
        }
  	}
  	
  	if (speed == 5)
  	{
  		if (flip == 0)
        {
            effectOffsetX[type] = 0;
            effectOffsetY[type] = 5;
        }

        if (flip == 1)
        {
            effectOffsetX[type] = 15;
            effectOffsetY[type] = 5;
            a = 6;
        }
  	}
  	
  	if (speed == 6)
  	{
  		if (flip == 0)
        {
            effectOffsetX[type] = 0;
            effectOffsetY[type] = 5;
  		}
 
        if (flip == 1)
        {
            effectOffsetX[type] = 15;
            effectOffsetY[type] = 5;
            a = 6;
  		}
  	}
  	
  	if (speed == 7)
  	{
            if (flip == 0) {
            effectOffsetX[type] = 0;
            effectOffsetY[type] = 5;
    }

            if (flip == 1) {
            effectOffsetX[type] = 15;
            effectOffsetY[type] = 5;
            }
    }
        // The enemy2 window (5..6) overlaps the enemy1 window (4..5). At stat 5 and 18 both are
        // drawn, with enemy1 on top.
        if (stat >= 5 && stat <= 6 || stat >= 18 && stat <= 19)
        {
      	if (flip == 0)
      	{
            // Only enemy2 gets the extra a and b shifts, so it sits 13 px below enemy1.
            g.drawImage(enemy2, tileSize * placeX - viewX + fighterOffsetX[type] + effectOffsetX[type] + a, tileSize * length - viewY + fighterOffsetY[type] + effectOffsetY[type] + b, 20);
      	}
      	if (flip == 1)
      	{
            g.drawRegion(enemy2, 0, 0, enemy2.getWidth(), enemy2.getHeight(), 2, tileSize * placeX - viewX + fighterOffsetX[type] + effectOffsetX[type] + a, tileSize * length - viewY + fighterOffsetY[type] + effectOffsetY[type] + b, 20);
      	}	
      }
        if (stat >= 4 && stat <= 5 || stat >= 17 && stat <= 18)
        {
      	if (flip == 0)
      	{
            g.drawImage(enemy1, tileSize * placeX - viewX + fighterOffsetX[type] + effectOffsetX[type], tileSize * length - viewY + fighterOffsetY[type] + effectOffsetY[type], 20);
      	}
      	if (flip == 1)
      	{
            g.drawRegion(enemy1, 0, 0, enemy1.getWidth(), enemy1.getHeight(), 2, tileSize * placeX - viewX + fighterOffsetX[type] + effectOffsetX[type], tileSize * length - viewY + fighterOffsetY[type] + effectOffsetY[type], 20);
        }
      }
  }

  /**
   * Three frames, one per step at stat 7..9 and again at 20..22, each moved further right and
   * down. Frame 3 lands 14, 23 px from the cell origin.
   */
  public void drawHitMark(Graphics g, int placeX, int length)
  {
      int a = 7;
      int b = 13;
      if (stat == 7 || stat == 20)
      {
          g.drawImage(bigAttackImage1, tileSize * placeX - viewX + a, tileSize * length - viewY + b, 20);
      }
      if (stat == 8 | stat == 21)
      {
          g.drawImage(bigAttackImage2, tileSize * placeX - viewX + 4 + a, tileSize * length - viewY + 4 + b, 20);
      }
      if (stat == 9 | stat == 22)
      {
          g.drawImage(bigAttackImage3, tileSize * placeX - viewX + 7 + a, tileSize * length - viewY + 10 + b, 20);
      }
  }

  public void drawHealMark(Graphics g, int placeX, int length)
  {
      int a = 11;
      int step = 10;
      // scrolls the columns as the animation step advances
      int shift = 5 * (10 - (stat - 7));
      // A 40 x 40 box starting 10 px left of the cell hides the strips while they are outside it.
      g.setClip(tileSize * placeX - viewX - 10, tileSize * length - viewY, 40, 40);
      for (int i = 0; i < 4; i++)
      {
          g.drawImage(bannerImage, tileSize * placeX - viewX - 5, tileSize * length - viewY + step * i + shift, 20);
          // The mirrored copy is offset 11 px right and 4 px down, so the two columns interleave.
          g.drawRegion(bannerImage, 0, 0, bannerImage.getWidth(), bannerImage.getHeight(), 2, tileSize * placeX - viewX + a, tileSize * length - viewY + 4 + step * i + shift, 20);
      }
      // This resets the clip to the whole screen, not to any clip set before the call.
      g.setClip(0, 0, screenWidth, screenHeight);
  }

  public void drawHealEffect(Graphics g, int placeX, int length)
  {
      int a = 11;
      int step = 10;
      // scrolls the columns as the animation step advances
      int shift = 5 * (10 - (stat - 7));
      // Same clip box and scrolling as the banner effect.
      g.setClip(tileSize * placeX - viewX - 10, tileSize * length - viewY, 40, 40);
      for (int i = 0; i < 4; i++)
      {
          g.drawImage(healImage1, tileSize * placeX - viewX - 5, tileSize * length - viewY + step * i + shift, 20);
          g.drawRegion(healImage1, 0, 0, healImage1.getWidth(), healImage1.getHeight(), 2, tileSize * placeX - viewX + a, tileSize * length - viewY + 4 + step * i + shift, 20);
      }
      g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * p picks a fixed extra shift, and for p 2 it also depends on speed. Any other p gives no shift.
   * speed indexes the offset arrays, so it must be below 35.
   */
  public void drawUnitFrames(Graphics g, Image hero1, Image hero2, int p, int placeX, int length, int speed, int width, int height)
  {
        int a = 0;
        int b = 0;
  	if (p == 1)
  	{
            a = 0;
            b = -17;	
  	}
  	
  	if (p == 2)
  	{
  		if (speed < 4)
        {
            a = -2;
            b = -17;
  		}
        else
        {
            a = -7;
            b = -10;
  		}
  	}

  	
  	if (p == 3)
  	{
            a = 3;
            b = -10;
  	}
  	
  	if (p == 4)
  	{
            a = 3;
            b = -10;
  	}
  	
  	if (p == 5)
  	{
            a = 3;
            b = -10;
  	}
  	
  	if (p == 6)
  	{
  		b = 10;
  	}
  	
  	if (p == 7)
  	{
  		a = 10;
  	}
  	
        // hero1 shows at stat 1..2 and hero2 at 2..3, so both appear together at stat 2 and again
        // at 15.
        if (stat >= 1 && stat <= 2 || stat >= 14 && stat <= 15)
        {
            g.drawImage(hero1, tileSize * placeX - viewX + fighterOffsetX[speed] + effectOffsetX[speed] + a, tileSize * length - viewY + fighterOffsetY[speed] + effectOffsetY[speed] + b, 20);
        }
        if (stat >= 2 && stat <= 3 || stat >= 15 && stat <= 16)
        {
            // Only hero2 is moved by width and height.
            g.drawImage(hero2, tileSize * placeX - viewX + fighterOffsetX[speed] + effectOffsetX[speed] + width + a, tileSize * length - viewY + fighterOffsetY[speed] + effectOffsetY[speed] + height + b, 20);
        }
  }

  /**
   * speed and exp are used here as pixel coordinates, not cells. total picks both the image and
   * its offsets. gen 0 draws normally and gen 1 mirrored.
   */
  public void drawUnits(Graphics g, int x, int i)
  {
  	int baseOffset = 0;
  	int s;
  	// Every total except 32 is drawn 1 px lower on the tileImages frames, which makes the unit bob
  	// between frames.
  	if (aiunits2[i].total == 32)
  	{
            s = 0;
  	}
  	else
  	{
            s = 1;	
  	}
  	
      if (counts == 1 || counts == 2)
      {
      	if (aiunits2[i].gen == 0)
      	{
            g.drawImage(frames[aiunits2[i].total], aiunits2[i].speed - viewX + tileOffsetX[aiunits2[i].total], aiunits2[i].exp - viewY + tileOffsetY[aiunits2[i].total], 20);
      	}
      	if (aiunits2[i].gen == 1)
      	{
            g.drawRegion(frames[aiunits2[i].total], 0, 0, frames[aiunits2[i].total].getWidth(), frames[aiunits2[i].total].getHeight(), 2, (aiunits2[i].speed) - viewX + tileOffsetX[aiunits2[i].total], (aiunits2[i].exp) - viewY + tileOffsetY[aiunits2[i].total], 20);
        }
      }
      
      if (counts == 3 || counts == 4)
      {
      	if (aiunits2[i].gen == 0)
      	{
            g.drawImage(tileImages[aiunits2[i].total], aiunits2[i].speed - viewX + tileOffsetX[aiunits2[i].total], aiunits2[i].exp - viewY + tileOffsetY[aiunits2[i].total] + s, 20);
      	}
      	if (aiunits2[i].gen == 1)
      	{
            g.drawRegion(tileImages[aiunits2[i].total], 0, 0, tileImages[aiunits2[i].total].getWidth(), tileImages[aiunits2[i].total].getHeight(), 2, (aiunits2[i].speed) - viewX + tileOffsetX[aiunits2[i].total], (aiunits2[i].exp) - viewY + tileOffsetY[aiunits2[i].total] + s, 20);
        }
      }
      
      if (counts == 5 || counts == 6)
      {
      	if (aiunits2[i].gen == 0)
      	{
            g.drawImage(altIconFrames[aiunits2[i].total], aiunits2[i].speed - viewX + tileOffsetX[aiunits2[i].total], aiunits2[i].exp - viewY + tileOffsetY[aiunits2[i].total], 20);
      	}
      	if (aiunits2[i].gen == 1)
      	{
            g.drawRegion(altIconFrames[aiunits2[i].total], 0, 0, altIconFrames[aiunits2[i].total].getWidth(), altIconFrames[aiunits2[i].total].getHeight(), 2, (aiunits2[i].speed) - viewX + tileOffsetX[aiunits2[i].total], (aiunits2[i].exp) - viewY + tileOffsetY[aiunits2[i].total], 20);
        }	
      } 
      
      if (counts == 7 || counts == 8)
      {    	  
      	if (aiunits2[i].gen == 0)
      	{
            g.drawImage(tileImages[aiunits2[i].total], aiunits2[i].speed - viewX + tileOffsetX[aiunits2[i].total], aiunits2[i].exp - viewY + tileOffsetY[aiunits2[i].total] + s, 20);
      	}
      	if (aiunits2[i].gen == 1)
      	{
            g.drawRegion(tileImages[aiunits2[i].total], 0, 0, tileImages[aiunits2[i].total].getWidth(), tileImages[aiunits2[i].total].getHeight(), 2, (aiunits2[i].speed) - viewX + tileOffsetX[aiunits2[i].total], (aiunits2[i].exp) - viewY + tileOffsetY[aiunits2[i].total] + s, 20);
        }
      }
  }
  
  
  /**
   * Ids 88 and 89 have no image of their own and reuse images 64 and 65. drawMap skips them for
   * the same reason.
   */
  public void drawFortifications(Graphics g)
  {
      for (int y = 0; y < mapHeight; y += 1)
      {
          // Rows or columns more than 50 px above or left of the screen are skipped, which leaves
          // room for tall images.
          if (y * tileSize - viewY > -50 && y * tileSize - viewY < screenHeight)
          {
              for (int x = 0; x < mapWidth; x += 1)
              {
                  if (x * tileSize - viewX > -50 && x * tileSize - viewX < screenWidth)
                  {
                      if (mapData[y][x].tile_id > 0)
                      {
                          if (mapData[y][x].tile_id == 88)
                          {
                              g.drawImage(tileImages[64], x * tileSize - viewX, y * tileSize - viewY, 20);
                          }

                          if (mapData[y][x].tile_id == 89)
                          {
                              g.drawImage(tileImages[65], x * tileSize - viewX, y * tileSize - viewY, 20);
                          }
                          
                      }
                      
                }
            }
        }
    }		
  }
  
  public void drawMap(Graphics g)
  {
      // Chest cells are drawn from the sleeps list rather than from the map. value is the column
      // and total is the row, and sleeps needs at least flagCount entries.
      for (int i = 0; i < flagCount; i += 1)
      {
            if (sleeps[i].wait)
          {
          	g.drawImage(chestImage, tileSize * sleeps[i].value - viewX, tileSize * sleeps[i].total - viewY, 20);
        }
        else
        {
          	g.drawImage(tileImages[73], tileSize * sleeps[i].value - viewX, tileSize * sleeps[i].total - viewY, 20);
        }
      }

      for (int y = 0; y < mapHeight; y += 1)
      {
          // The margin here is two cells, 44 px. The bridge pass uses one cell.
          if (y * tileSize - viewY > -2*tileSize && y * tileSize - viewY < screenHeight)
          {
              for (int x = 0; x < mapWidth; x += 1)
              {
                  if (x * tileSize - viewX > -2*tileSize && x * tileSize - viewX < screenWidth)
                  {
                      if (mapData[y][x].tile_id > 0)
                      {
                          // These ids are excluded because they are drawn below with their own
                          // offsets, come from the sleeps list (73), are drawn in the last pass
                          // (84, 85), or have no image (88 and above).
                          if (!(mapData[y][x].tile_id >= 84 && mapData[y][x].tile_id <= 85) && !(mapData[y][x].tile_id >= 62 && mapData[y][x].tile_id <= 72) && !(mapData[y][x].tile_id == 73) && !(mapData[y][x].tile_id == 78) && !(mapData[y][x].tile_id >= 88))
                          {
                              g.drawImage(tileImages[mapData[y][x].tile_id], x * tileSize - viewX, y * tileSize - viewY, 20);
                          }

                          if (mapData[y][x].tile_id >= 62 && mapData[y][x].tile_id <= 72)
                          {	
                                  if (mapData[y][x].tile_id == 62)
                              {
                                  g.drawImage(tileImages[mapData[y][x].tile_id], x * tileSize - viewX, y * tileSize - viewY + 3, 20);
                              }
                              
                              if (mapData[y][x].tile_id == 63)
                              {
                                  g.drawImage(tileImages[mapData[y][x].tile_id], x * tileSize - viewX, y * tileSize - viewY, 20);
                              }
                              
                              if (mapData[y][x].tile_id == 64)
                              {
                                  g.drawImage(tileImages[mapData[y][x].tile_id], x * tileSize - viewX, y * tileSize - viewY, 20);
                              }
                              
                              if (mapData[y][x].tile_id == 65)
                              {
                                  g.drawImage(tileImages[mapData[y][x].tile_id], x * tileSize - viewX, y * tileSize - viewY, 20);
                              }
                              
                              if (mapData[y][x].tile_id == 66)
                              {
                                  g.drawImage(tileImages[mapData[y][x].tile_id], x * tileSize - viewX, y * tileSize - viewY + 4, 20);
                              }
                              
                              if (mapData[y][x].tile_id == 67)
                              {
                                  g.drawImage(tileImages[mapData[y][x].tile_id], x * tileSize - viewX + 3, y * tileSize - viewY, 20);
                              }
                              
                              if (mapData[y][x].tile_id == 68)
                              {
                                  g.drawImage(tileImages[mapData[y][x].tile_id], x * tileSize - viewX + 3, y * tileSize - viewY + 4, 20);
                              }
                              
                              if (mapData[y][x].tile_id == 69)
                              {
                                  g.drawImage(tileImages[mapData[y][x].tile_id], x * tileSize - viewX, y * tileSize - viewY + 4, 20);
                              }
                              
                              if (mapData[y][x].tile_id == 70)
                              {
                                  g.drawImage(tileImages[mapData[y][x].tile_id], x * tileSize - viewX + 3, y * tileSize - viewY, 20);
                              }
                              
                              if (mapData[y][x].tile_id == 71)
                              {
                                  g.drawImage(tileImages[mapData[y][x].tile_id], x * tileSize - viewX, y * tileSize - viewY, 20);
                              }
                              
                              if (mapData[y][x].tile_id == 72)
                              {
                                  g.drawImage(tileImages[mapData[y][x].tile_id], x * tileSize - viewX, y * tileSize - viewY + 3, 20);
                              }
                              
                          }
                          
                          if (mapData[y][x].tile_id == 78)
                          {
                              // This image starts 8 px above its cell, so it overlaps the row
                              // above.
                              g.drawImage(tileImages[mapData[y][x].tile_id], x * tileSize - viewX, y * tileSize - viewY - 8, 20);
                          }
                          
                  }
              }
          }
      }
      }

      // objects using images 49..60 are drawn between the map layers
      for (int i = 0; i < objs.length; i++)
      {
          // sizeW is both the image id and the on/off flag. 0 hides the object, and negative
          // values pass this test but neither layer draws them.
          if (objs[i].sizeW != 0 && objs[i].posX > viewX - 45 && objs[i].posX < viewX + screenWidth + 5 && objs[i].posY > viewY - 45 && objs[i].posY < viewY + screenHeight + 5)
          {
              if (objs[i].sizeW > 0 && objs[i].sizeW >= 49 && objs[i].sizeW <= 60)
              {
                  // 0x10 | 4 is TOP | LEFT, the same anchor as 20.
                  g.drawImage(tileImages[objs[i].sizeW], objs[i].posX - viewX, objs[i].posY - viewY, 0x10 | 4);
              }
              
             }
          }

      // bridges are drawn on top
      for (int y = 0; y < mapHeight; y += 1)
      {
          if (y * tileSize - viewY > -tileSize && y * tileSize - viewY < screenHeight)
          {
              for (int x = 0; x < mapWidth; x += 1)
              {
                  if (x * tileSize - viewX > -tileSize && x * tileSize - viewX < screenWidth)
                  {
                      if (mapData[y][x].tile_id > 0)
                      {
                          // Bridges are drawn after the objects, so they cover any object under
                          // them.
                          if (mapData[y][x].tile_id < 88)
                          {
                              if (mapData[y][x].tile_id == 84 || mapData[y][x].tile_id == 85)
                              {
                                  g.drawImage(tileImages[mapData[y][x].tile_id], x * tileSize - viewX, y * tileSize - viewY, 20);
                              }
                          }
                      }
                  }
              }
          }
      }
  }
  
  /**
   * Clears the whole screen to black, erasing anything drawn earlier in the frame. It then draws
   * objects with ids 1..48 or above 60, which must stay below 88.
   */
  public void drawProjectiles(Graphics g)
  {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      for (int i = 0; i < objs.length; i++)
      {
          if (objs[i].sizeW != 0 && objs[i].posX > viewX - 50 && objs[i].posX < viewX + screenWidth + 5 && objs[i].posY > viewY - 50 && objs[i].posY < viewY + screenHeight + 5)
          {
              if (objs[i].sizeW > 0 && objs[i].sizeW < 49 || objs[i].sizeW > 60)
              {
                  g.drawImage(tileImages[objs[i].sizeW], objs[i].posX - viewX, objs[i].posY - viewY, 0x10 | 4);
              }
              
             }
          }
  }

  /**
   * Shows the cell under the cursor and copies defense into its offsetY and avoid into its
   * offsetX. An id that matches no branch leaves the previous values, and cursorX and cursorY must
   * lie inside mapData.
   */
  public void updateTerrainInfo()
  {
      if (mapData[cursorY][cursorX].terrain_id == 0)
      {
          terrain = "平原";
          defense = 0;
          avoid = 0;
          mapData[cursorY][cursorX].offsetY = 0;
          mapData[cursorY][cursorX].offsetX = 0;
      }

      if (mapData[cursorY][cursorX].terrain_id == 61)
      {
          terrain = "森林";//61
          defense = 3;
          avoid = 0;
          mapData[cursorY][cursorX].offsetY = 3;
          mapData[cursorY][cursorX].offsetX = 000;
      }
        
      // This range also matches 64 and 65, but the next test runs afterwards and overwrites them
      // with the castle values.
      if (mapData[cursorY][cursorX].terrain_id >= 62 && mapData[cursorY][cursorX].terrain_id <= 72 && mapData[cursorY][cursorX].terrain_id != 63)
          {
          terrain = "城墙";
          defense = 0;
          avoid = 0;
          mapData[cursorY][cursorX].offsetY = 0;
          mapData[cursorY][cursorX].offsetX = 0;
      }

      if (mapData[cursorY][cursorX].terrain_id == 63 || mapData[cursorY][cursorX].terrain_id == 64 || mapData[cursorY][cursorX].terrain_id == 65  )
          {
          terrain = "城堡";
          defense = 5;
          avoid = 10;
          mapData[cursorY][cursorX].offsetY = 5;
          mapData[cursorY][cursorX].offsetX = 10;
      }

      if (mapData[cursorY][cursorX].terrain_id == 73 )
      {
          terrain = "宝箱";//73
          defense = 0;
          avoid = 0;
          mapData[cursorY][cursorX].offsetY = 0;
          mapData[cursorY][cursorX].offsetX = 0;
      }

      if (mapData[cursorY][cursorX].terrain_id == 74)
      {
          terrain = "峭壁";//74
          defense = 0;
          avoid = 0;
          mapData[cursorY][cursorX].offsetY = 0;
          mapData[cursorY][cursorX].offsetX = 0;
      }

      if (mapData[cursorY][cursorX].terrain_id == 75)
      {
          terrain = "火山";//75
          defense = 10;
          avoid = 10;
          mapData[cursorY][cursorX].offsetY = 10;
          mapData[cursorY][cursorX].offsetX = 10;
      }

      if (mapData[cursorY][cursorX].terrain_id == 76 || mapData[cursorY][cursorX].terrain_id == 77)
          {
          terrain = "岩浆";
          defense = 5;
          avoid = 5;
          mapData[cursorY][cursorX].offsetY = 5;
          mapData[cursorY][cursorX].offsetX = 5;
      }

      if (mapData[cursorY][cursorX].terrain_id == 78)
      {
          terrain = "高山";
          defense = 5;
          avoid = 0;
          mapData[cursorY][cursorX].offsetY = 5;
          mapData[cursorY][cursorX].offsetX = 000;
      }

      if (mapData[cursorY][cursorX].terrain_id == 79)
      {
          terrain = "兵营";
          defense = 3;
          avoid = 0;
          mapData[cursorY][cursorX].offsetY = 3;
          mapData[cursorY][cursorX].offsetX = 000;
      }

      if (mapData[cursorY][cursorX].terrain_id == 80 || mapData[cursorY][cursorX].terrain_id == 81)
          {
          terrain = "栅栏";
          defense = 0;
          avoid = 0;
          mapData[cursorY][cursorX].offsetY = 0;
          mapData[cursorY][cursorX].offsetX = 0;
      }

      if (mapData[cursorY][cursorX].terrain_id == 82)
      {
          terrain = "房屋";
          defense = 0;
          avoid = 0;
          mapData[cursorY][cursorX].offsetY = 0;
          mapData[cursorY][cursorX].offsetX = 0;
      }

      if (mapData[cursorY][cursorX].terrain_id == 83)
      {
          terrain = "村庄";
          defense = 3;
          avoid = 5;
          mapData[cursorY][cursorX].offsetY = 3;
          mapData[cursorY][cursorX].offsetX = 5;
      }

      if (mapData[cursorY][cursorX].terrain_id == 84 || mapData[cursorY][cursorX].terrain_id == 85)
      {
          terrain = "桥梁";
          defense = 0;
          avoid = 0;
          mapData[cursorY][cursorX].offsetY = 0;
          mapData[cursorY][cursorX].offsetX = 0;
      }

      if (mapData[cursorY][cursorX].terrain_id >= 86 && mapData[cursorY][cursorX].terrain_id <= 87)
      {
          terrain = "河流";//86 87
          defense = 0;
          avoid = 0;
          mapData[cursorY][cursorX].offsetY = 0;
          mapData[cursorY][cursorX].offsetX = 0;
      }

      // Ids 88 and 89 get the same values as 63..65, matching the images drawFortifications uses
      // for them.
      if (mapData[cursorY][cursorX].terrain_id >= 88 && mapData[cursorY][cursorX].terrain_id <= 89)
          {
          terrain = "城堡";
          defense = 5;
          avoid = 10;
          mapData[cursorY][cursorX].offsetY = 5;
          mapData[cursorY][cursorX].offsetX = 10;
      }
  
  }
  
}
