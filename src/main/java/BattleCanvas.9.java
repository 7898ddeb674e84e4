import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws battle actors from three arrays, units, enemies and units2, each with its own fields for
 * position, sprite id and facing. Positions are world coordinates and are shifted by cameraX and
 * cameraY to the screen.
 */
public class BattleCanvas extends Canvas {
	int screenWidth = 240;
	int screenHeight= 320;

	public static final int DEFAULT_SPEED = 3;

	/**
	 * Sprite ids also index frames, altIconFrames and spriteOffsetY, which hold 35 entries. An id
	 * must therefore stay below 35 even though this array and spriteOffsetX are larger.
	 */
	Image tileImages[] = new Image[88];
	Image frames[] = new Image[35];
	Image altIconFrames[] = new Image[35];
	/**
	 * These are the boss poses for unitIds 11 to 17, read at unitId - 11.
	 */
	Image bossImages[] = new Image[7];
	Image attackImage1;
	Image attackImage2;
	Image critImage1;
	Image critImage2;
	Image arrowBack;
	Image arrowFront;
	Image badgeBack;
	Image badgeFront;
	Image shadowImage;

	int actionState = 0;
	int cameraX = 0;
	int cameraY = 0;
	/**
	 * -1 means none. The value indexes enemies in drawAnimatedEffect and is checked for >= 0 there
	 * before use.
	 */
	int activeHero = -1;
	int monsterCount = 0;

	byte spriteOffsetX[] = new byte[100];
	byte spriteOffsetY[] = new byte[35];

	int animFrame = 0;
	int frameCounter2 = 0;
	int actionState2 = 0;
	int focusIndex = 0;

	BattleState units[];
	Battle enemies[];
	Hero units2[];

	public void drawSprite(Graphics g, int iconId, int baseX, int baseY) {
		// The clip is reset to the whole 240x320 screen first, so a clip narrowed earlier cannot
		// cut this sprite. The other draw methods here keep whatever clip is set.
		g.setClip(0, 0, screenWidth, screenHeight);

		// Ids 1 and 3 sit 1 px lower, but only on the frames and altIconFrames poses.
		int idleAnimFrame = 0;
		if (iconId == 1 || iconId == 3) {
			idleAnimFrame = 1;
		}

		// animFrame runs in pairs of ticks: 1-2 frames, 3-4 tileImages, 5-6 altIconFrames, 7-8
		// tileImages again. 0 or above 8 draws nothing. Anchor 20 is Graphics.TOP | Graphics.LEFT,
		// so x and y give the image's top-left corner.
		if (animFrame == 1 || animFrame == 2) {
			g.drawImage(frames[iconId], baseX + spriteOffsetX[iconId], baseY + spriteOffsetY[iconId] + idleAnimFrame, 20);
		}
		if (animFrame == 3 || animFrame == 4) {
			g.drawImage(tileImages[iconId], baseX + spriteOffsetX[iconId], baseY + spriteOffsetY[iconId], 20);
		}
		if (animFrame == 5 || animFrame == 6) {
			g.drawImage(altIconFrames[iconId], baseX + spriteOffsetX[iconId], baseY + spriteOffsetY[iconId] + idleAnimFrame, 20);
		}
		if (animFrame == 7 || animFrame == 8) {
			g.drawImage(tileImages[iconId], baseX + spriteOffsetX[iconId], baseY + spriteOffsetY[iconId], 20);
		}
	}

	public void drawActor(Graphics g, int i) {
		int idleAnimFrame = 0;
		// Totals 2, 4 to 7 and 22 get no drop. Every other total is drawn 1 px lower on the tile
		// poses, ticks 3-4 and 7-8.
		if (units2[i].total == 2 || (units2[i].total >= 4 && units2[i].total <= 7) || units2[i].total == 22) {
			idleAnimFrame = 0;
		} else {
			idleAnimFrame = 1;
		}

		if (units2[i].unitId > 0) {
			if (units2[i].total != 23) {
				if (animFrame == 1 || animFrame == 2) {
					if (units2[i].rank == 0) {
						// colorId and flash serve as world x and y. Subtracting cameraX and
						// cameraY gives the screen position.
						g.drawImage(frames[units2[i].total], units2[i].colorId - cameraX + spriteOffsetX[units2[i].total], units2[i].flash - cameraY + spriteOffsetY[units2[i].total], 20);
					}
					if (units2[i].rank == 1) {
						// Transform 2 is Sprite.TRANS_MIRROR, so rank 1 draws the same image
						// flipped left to right at the same top-left corner. A rank other than 0
						// or 1 draws no body at all. The same rule applies to index and gen in the
						// other methods.
						g.drawRegion(frames[units2[i].total], 0, 0, frames[units2[i].total].getWidth(), frames[units2[i].total].getHeight(), 2, units2[i].colorId - cameraX + spriteOffsetX[units2[i].total], units2[i].flash - cameraY + spriteOffsetY[units2[i].total], 20);
					}
				}
				if (animFrame == 3 || animFrame == 4) {
					if (units2[i].rank == 0) {
						g.drawImage(tileImages[units2[i].total], units2[i].colorId - cameraX + spriteOffsetX[units2[i].total], units2[i].flash - cameraY + spriteOffsetY[units2[i].total] + idleAnimFrame, 20);
					}
					if (units2[i].rank == 1) {
						g.drawRegion(tileImages[units2[i].total], 0, 0, tileImages[units2[i].total].getWidth(), tileImages[units2[i].total].getHeight(), 2, units2[i].colorId - cameraX + spriteOffsetX[units2[i].total], units2[i].flash - cameraY + spriteOffsetY[units2[i].total] + idleAnimFrame, 20);
					}
				}
				if (animFrame == 5 || animFrame == 6) {
					if (units2[i].rank == 0) {
						g.drawImage(altIconFrames[units2[i].total], units2[i].colorId - cameraX + spriteOffsetX[units2[i].total], units2[i].flash - cameraY + spriteOffsetY[units2[i].total], 20);
					}
					if (units2[i].rank == 1) {
						g.drawRegion(altIconFrames[units2[i].total], 0, 0, altIconFrames[units2[i].total].getWidth(), altIconFrames[units2[i].total].getHeight(), 2, units2[i].colorId - cameraX + spriteOffsetX[units2[i].total], units2[i].flash - cameraY + spriteOffsetY[units2[i].total], 20);
					}
				}
				if (animFrame == 7 || animFrame == 8) {
					if (units2[i].rank == 0) {
						g.drawImage(tileImages[units2[i].total], units2[i].colorId - cameraX + spriteOffsetX[units2[i].total], units2[i].flash - cameraY + spriteOffsetY[units2[i].total] + idleAnimFrame, 20);
					}
					if (units2[i].rank == 1) {
						g.drawRegion(tileImages[units2[i].total], 0, 0, tileImages[units2[i].total].getWidth(), tileImages[units2[i].total].getHeight(), 2, units2[i].colorId - cameraX + spriteOffsetX[units2[i].total], units2[i].flash - cameraY + spriteOffsetY[units2[i].total] + idleAnimFrame, 20);
					}
				}
			}
			// This block and the != 23 block above exclude each other. Total 23 uses two poses
			// only, tileImages on ticks 1-4 and frames on 5-8, always 2 px lower.
			if (units2[i].total == 23) {
				if (animFrame >= 1 && animFrame <= 4) {
					if (units2[i].rank == 0) {
						g.drawImage(tileImages[units2[i].total], units2[i].colorId - cameraX + spriteOffsetX[units2[i].total], units2[i].flash - cameraY + spriteOffsetY[units2[i].total] + 2, 20);
					}
					if (units2[i].rank == 1) {
						g.drawRegion(tileImages[units2[i].total], 0, 0, tileImages[units2[i].total].getWidth(), tileImages[units2[i].total].getHeight(), 2, units2[i].colorId - cameraX + spriteOffsetX[units2[i].total], units2[i].flash - cameraY + spriteOffsetY[units2[i].total] + 2, 20);
					}
				}
				if (animFrame >= 5 && animFrame <= 8) {
					if (units2[i].rank == 0) {
						g.drawImage(frames[units2[i].total], units2[i].colorId - cameraX + spriteOffsetX[units2[i].total], units2[i].flash - cameraY + spriteOffsetY[units2[i].total] + 2, 20);
					}
					if (units2[i].rank == 1) {
						g.drawRegion(frames[units2[i].total], 0, 0, frames[units2[i].total].getWidth(), frames[units2[i].total].getHeight(), 2, units2[i].colorId - cameraX + spriteOffsetX[units2[i].total], units2[i].flash - cameraY + spriteOffsetY[units2[i].total] + 2, 20);
					}
				}
			}
			// A positive saveBuffer[8] draws a yellow "?" 10 px right of the unit's left edge at
			// its top. It comes after the body so it stays on top. The colour stays set on g after
			// this call.
			if (units2[i].saveBuffer[8] > 0) {
				g.setColor(255, 255, 0);
				g.drawString("?", units2[i].colorId - cameraX + 10, units2[i].flash - cameraY, 20);
			}
		}
	}

	public void drawActorWithOverlays(Graphics g, int i) {
		if (units2[i].unitId > 0) {
			// Zone 3 to 5 adds the attack images, zone 1 to 2 the arrow images. Any other zone
			// draws the body alone. When blind is set, a second pair is passed with offsets -12,
			// -9 for crit or -14, -15 for badge.
			drawFighter(g, units2[i].gridX, units2[i].gridY, units2[i].total, units2[i].rank);
			if (units2[i].zone >= 3 && units2[i].zone <= 5) {
				drawUnitAnim(g, attackImage1, attackImage2, units2[i].gridX, units2[i].gridY, units2[i].total, units2[i].rank, units2[i].zone);
				if (units2[i].blind) {
					drawUnitFrames(g, critImage1, critImage2, units2[i].zone, units2[i].gridX, units2[i].gridY, units2[i].total, -12, -9);
				}
			}
			if (units2[i].zone >= 1 && units2[i].zone <= 2) {
				drawUnitAnim(g, arrowBack, arrowFront, units2[i].gridX, units2[i].gridY, units2[i].total, units2[i].rank, units2[i].zone);
				if (units2[i].blind) {
					drawUnitFrames(g, badgeBack, badgeFront, units2[i].zone, units2[i].gridX, units2[i].gridY, units2[i].total, -14, -15);
				}
			}
		}
	}

	public void drawEffectBody(Graphics g, int entityIndex) {
		// Only a positive unitId is drawn, and the same unitId picks the sprite.
		if (enemies[entityIndex].unitId > 0) {
			drawFighter(g, enemies[entityIndex].anchorX, enemies[entityIndex].startY, enemies[entityIndex].unitId, enemies[entityIndex].index);
		}
	}

	public void drawAnimatedEffect(Graphics g, int entityIndex) {
		if (enemies[entityIndex].unitId > 0) {
			// The shadow goes 3 px right and 31 px below the entity's top-left. It is drawn before
			// the body so the body covers it. unitCount and posY serve as x and y here.
			g.drawImage(shadowImage, enemies[entityIndex].unitCount - cameraX + 3, enemies[entityIndex].posY - cameraY + 31, 20);
			if (enemies[entityIndex].unitId < 11) {
				// Below 11 the usual four-pose cycle applies, two ticks per pose: frames, tile,
				// alt, tile.
				if (animFrame == 1 || animFrame == 2) {
					if (enemies[entityIndex].index == 0) {
						g.drawImage(frames[enemies[entityIndex].unitId], enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
					}
					if (enemies[entityIndex].index == 1) {
						g.drawRegion(frames[enemies[entityIndex].unitId], 0, 0, frames[enemies[entityIndex].unitId].getWidth(), frames[enemies[entityIndex].unitId].getHeight(), 2, enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
					}
				}
				if (animFrame == 3 || animFrame == 4) {
					if (enemies[entityIndex].index == 0) {
						g.drawImage(tileImages[enemies[entityIndex].unitId], enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
					}
					if (enemies[entityIndex].index == 1) {
						g.drawRegion(tileImages[enemies[entityIndex].unitId], 0, 0, tileImages[enemies[entityIndex].unitId].getWidth(), tileImages[enemies[entityIndex].unitId].getHeight(), 2, enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
					}
				}
				if (animFrame == 5 || animFrame == 6) {
					if (enemies[entityIndex].index == 0) {
						g.drawImage(altIconFrames[enemies[entityIndex].unitId], enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
					}
					if (enemies[entityIndex].index == 1) {
						g.drawRegion(altIconFrames[enemies[entityIndex].unitId], 0, 0, altIconFrames[enemies[entityIndex].unitId].getWidth(), altIconFrames[enemies[entityIndex].unitId].getHeight(), 2, enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
					}
				}
				if (animFrame == 7 || animFrame == 8) {
					if (enemies[entityIndex].index == 0) {
						g.drawImage(tileImages[enemies[entityIndex].unitId], enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
					}
					if (enemies[entityIndex].index == 1) {
						g.drawRegion(tileImages[enemies[entityIndex].unitId], 0, 0, tileImages[enemies[entityIndex].unitId].getWidth(), tileImages[enemies[entityIndex].unitId].getHeight(), 2, enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
					}
				}
			} else {
				// This branch is reached only for unitId 11 and up. While actionState is -14 and
				// this entity is focusIndex, the pose follows frameCounter2 % 6: 0-1 show frames,
				// 2-3 altIconFrames, 4-5 tileImages. In this branch x comes from queue instead of
				// unitCount.
				if (actionState == -14 && entityIndex == focusIndex) {
					if (frameCounter2 % 6 < 2) {
						if (enemies[entityIndex].index == 0) {
							g.drawImage(frames[enemies[entityIndex].unitId], enemies[entityIndex].queue - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
						if (enemies[entityIndex].index == 1) {
							g.drawRegion(frames[enemies[entityIndex].unitId], 0, 0, frames[enemies[entityIndex].unitId].getWidth(), frames[enemies[entityIndex].unitId].getHeight(), 2, enemies[entityIndex].queue - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
					}
					if (frameCounter2 % 6 >= 2 && frameCounter2 % 6 < 4) {
						if (enemies[entityIndex].index == 0) {
							g.drawImage(altIconFrames[enemies[entityIndex].unitId], enemies[entityIndex].queue - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
						if (enemies[entityIndex].index == 1) {
							g.drawRegion(altIconFrames[enemies[entityIndex].unitId], 0, 0, altIconFrames[enemies[entityIndex].unitId].getWidth(), altIconFrames[enemies[entityIndex].unitId].getHeight(), 2, enemies[entityIndex].queue - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
					}
					if (frameCounter2 % 6 >= 4) {
						if (enemies[entityIndex].index == 0) {
							g.drawImage(tileImages[enemies[entityIndex].unitId], enemies[entityIndex].queue - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
						if (enemies[entityIndex].index == 1) {
							g.drawRegion(tileImages[enemies[entityIndex].unitId], 0, 0, tileImages[enemies[entityIndex].unitId].getWidth(), tileImages[enemies[entityIndex].unitId].getHeight(), 2, enemies[entityIndex].queue - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
					}
				} else if (frameCounter2 > 0 && (actionState2 == 2 || actionState == -10) && activeHero >= 0 && enemies[activeHero].unitId != 10 && enemies[activeHero].unitId != 15) {
					// This runs when frameCounter2 > 0 during actionState2 2 or actionState -10,
					// with an active entity whose unitId is neither 10 nor 15. activeHero >= 0 is
					// tested before enemies[activeHero], so the starting value -1 is never used as
					// an index. Ticks 1-2 and 8-9 show frames, 3-4 and 6-7 altIconFrames. Tick 5
					// and ticks from 10 on draw no body, only the shadow and marker.
					if (frameCounter2 == 1 || frameCounter2 == 2 || frameCounter2 == 8 || frameCounter2 == 9) {
						if (enemies[entityIndex].index == 0) {
							g.drawImage(frames[enemies[entityIndex].unitId], enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
						if (enemies[entityIndex].index == 1) {
							g.drawRegion(frames[enemies[entityIndex].unitId], 0, 0, frames[enemies[entityIndex].unitId].getWidth(), frames[enemies[entityIndex].unitId].getHeight(), 2, enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
					}
					if (frameCounter2 == 3 || frameCounter2 == 4 || frameCounter2 == 6 || frameCounter2 == 7) {
						if (enemies[entityIndex].index == 0) {
							g.drawImage(altIconFrames[enemies[entityIndex].unitId], enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
						if (enemies[entityIndex].index == 1) {
							g.drawRegion(altIconFrames[enemies[entityIndex].unitId], 0, 0, altIconFrames[enemies[entityIndex].unitId].getWidth(), altIconFrames[enemies[entityIndex].unitId].getHeight(), 2, enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
					}
				} else {
					// The idle cycle for unitId 11 and up alternates the tile image with the boss
					// image: tile on 1-2 and 5-6, boss on 3-4 and 7-8.
					if (animFrame == 1 || animFrame == 2) {
						if (enemies[entityIndex].index == 0) {
							g.drawImage(tileImages[enemies[entityIndex].unitId], enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
						if (enemies[entityIndex].index == 1) {
							g.drawRegion(tileImages[enemies[entityIndex].unitId], 0, 0, tileImages[enemies[entityIndex].unitId].getWidth(), tileImages[enemies[entityIndex].unitId].getHeight(), 2, enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
					}
					if (animFrame == 3 || animFrame == 4) {
						// bossImages has 7 slots, so unitId must lie in 11 to 17 to reach this
						// line. For example, unitId 13 reads bossImages[2]. spriteOffsetX and
						// spriteOffsetY are still indexed by the full unitId.
						if (enemies[entityIndex].index == 0) {
							g.drawImage(bossImages[enemies[entityIndex].unitId - 11], enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
						if (enemies[entityIndex].index == 1) {
							g.drawRegion(bossImages[enemies[entityIndex].unitId - 11], 0, 0, bossImages[enemies[entityIndex].unitId - 11].getWidth(), bossImages[enemies[entityIndex].unitId - 11].getHeight(), 2, enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
					}
					if (animFrame == 5 || animFrame == 6) {
						if (enemies[entityIndex].index == 0) {
							g.drawImage(tileImages[enemies[entityIndex].unitId], enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
						if (enemies[entityIndex].index == 1) {
							g.drawRegion(tileImages[enemies[entityIndex].unitId], 0, 0, tileImages[enemies[entityIndex].unitId].getWidth(), tileImages[enemies[entityIndex].unitId].getHeight(), 2, enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
					}
					if (animFrame == 7 || animFrame == 8) {
						if (enemies[entityIndex].index == 0) {
							g.drawImage(bossImages[enemies[entityIndex].unitId - 11], enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
						if (enemies[entityIndex].index == 1) {
							g.drawRegion(bossImages[enemies[entityIndex].unitId - 11], 0, 0, bossImages[enemies[entityIndex].unitId - 11].getWidth(), bossImages[enemies[entityIndex].unitId - 11].getHeight(), 2, enemies[entityIndex].unitCount - cameraX + spriteOffsetX[enemies[entityIndex].unitId], enemies[entityIndex].posY - cameraY + spriteOffsetY[enemies[entityIndex].unitId], 20);
						}
					}
				}
			}
			if (enemies[entityIndex].saveBuffer[8] > 0) {
				g.setColor(255, 255, 0);
				g.drawString("?", enemies[entityIndex].unitCount - cameraX + 10, enemies[entityIndex].posY - cameraY, 20);
			}
		}
	}

	public void drawSecondaryEntity(Graphics g, int entityIndex) {
		// Only a round above 0 counts as present. Otherwise nothing is drawn, not even the shadow.
		if (units[entityIndex].round > 0) {
			// Here the shadow sits 33 px down, 2 px lower than for enemies. speed and exp serve as
			// x and y.
			g.drawImage(shadowImage, units[entityIndex].speed - cameraX + 3, units[entityIndex].exp - cameraY + 33, 20);
			// Total 33 gets the two-pose cycle, tile on 1-4 and frames on 5-8, 2 px lower. Every
			// other total goes to drawUnits with 0 as its first argument.
			if (units[entityIndex].total != 33) {
				drawUnits(g, 0, entityIndex);
			} else {
				if (animFrame >= 1 && animFrame <= 4) {
					if (units[entityIndex].gen == 0) {
						g.drawImage(tileImages[units[entityIndex].total], units[entityIndex].speed - cameraX + spriteOffsetX[units[entityIndex].total], units[entityIndex].exp - cameraY + spriteOffsetY[units[entityIndex].total] + 2, 20);
					}
					if (units[entityIndex].gen == 1) {
						g.drawRegion(tileImages[units[entityIndex].total], 0, 0, tileImages[units[entityIndex].total].getWidth(), tileImages[units[entityIndex].total].getHeight(), 2, units[entityIndex].speed - cameraX + spriteOffsetX[units[entityIndex].total], units[entityIndex].exp - cameraY + spriteOffsetY[units[entityIndex].total] + 2, 20);
					}
				}
				if (animFrame >= 5 && animFrame <= 8) {
					if (units[entityIndex].gen == 0) {
						g.drawImage(frames[units[entityIndex].total], units[entityIndex].speed - cameraX + spriteOffsetX[units[entityIndex].total], units[entityIndex].exp - cameraY + spriteOffsetY[units[entityIndex].total] + 2, 20);
					}
					if (units[entityIndex].gen == 1) {
						g.drawRegion(frames[units[entityIndex].total], 0, 0, frames[units[entityIndex].total].getWidth(), frames[units[entityIndex].total].getHeight(), 2, units[entityIndex].speed - cameraX + spriteOffsetX[units[entityIndex].total], units[entityIndex].exp - cameraY + spriteOffsetY[units[entityIndex].total] + 2, 20);
					}
				}
			}
			if (units[entityIndex].round == 110) {
			}
			if (units[entityIndex].buffer[8] > 0) {
				g.setColor(255, 255, 0);
				g.drawString("?", units[entityIndex].speed - cameraX + 10, units[entityIndex].exp - cameraY, 20);
			}
		}
	}

	public void drawSecondaryOverlays(Graphics g, int i) {
		if (units[i].round > 0) {
			// This uses the same layering as drawActorWithOverlays, with atk and def as position,
			// quota as zone and won as the flag for the second pair.
			drawFighter(g, units[i].atk, units[i].def, units[i].total, units[i].gen);
			if (units[i].quota >= 3 && units[i].quota <= 5) {
				drawUnitAnim(g, attackImage1, attackImage2, units[i].atk, units[i].def, units[i].total, units[i].gen, units[i].quota);
				if (units[i].won) {
					drawUnitFrames(g, critImage1, critImage2, units[i].quota, units[i].atk, units[i].def, units[i].total, -12, -9);
				}
			}
			if (units[i].quota >= 1 && units[i].quota <= 2) {
				drawUnitAnim(g, arrowBack, arrowFront, units[i].atk, units[i].def, units[i].total, units[i].gen, units[i].quota);
				if (units[i].won) {
					drawUnitFrames(g, badgeBack, badgeFront, units[i].quota, units[i].atk, units[i].def, units[i].total, -14, -15);
				}
			}
		}
	}
}
