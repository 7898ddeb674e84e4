import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

	public final static int DEFAULT_SPEED = 3;
	Image frameImageA;
	Image frameImageB;
	Image cursorImage;
	Image frameImageD;
	Image footerImage;
	Image bottomImage;
	Image logoImage2;
	Image gaugeImage;
	Image arrowImage;
	Image upDownImage; // 升降箭头图片
	Image cursorImage4;
	Image hudImage;
	Image backgroundImage;
	Image rightImage;
	Image leftImage;
	Image panelImage;
	Image cursorImage5;
	/**
	 * Slot i holds "/pic_(i+1).png", so slot 0 is never loaded and the loaders use 1..87. The
	 * frame, move and attack arrays below follow the same index-plus-one naming for slots 1..34.
	 */
	Image[] tileImages = new Image[88];
	Image[] frames = new Image[35];
	Image[] altIconFrames = new Image[35];
	/**
	 * Slot i holds "/boss_(i+1).png" for i in 0..6.
	 */
	Image[] bossImages = new Image[7];
	Image[] attackImages1 = new Image[35];
	Image[] attackImages2 = new Image[35];
	Image attackImage1;
	Image attackImage2;
	Image critImage1;
	Image critImage2;
	Image arrowBack;
	Image arrowFront;
	Image badgeBack;
	Image badgeFront;
	Image bigAttackImage1;
	Image bigAttackImage2;
	Image bigAttackImage3; // 大招攻击
	Image minusImage;
	Image cursorImage3;
	Image cursorImage2;
	Image headImage;
	Image resistImage;
	Image bannerImage;
	Image healImage1;
	Image iconImage;
	Image lightningImage2;
	Image frameImage;
	Image energyImage1;
	Image borderImage;
	Image energyImage3;
	Image poisonImage1;
	Image poisonImage2;
	Image poisonImage3;
	Image fireImage1;
	Image fireImage2;
	Image fireImage3;
	Image waterImage1;
	Image waterImage2;
	Image stoneImage1;
	Image stoneImage2;
	Image chestImageAlt;
	Image chestImage;
	Image shadowImage; // 影子
	Image attackImage;
	Image fighterImage2;
	int monsterCount = 0;
	int unitCount2 = 0;
	int attackerCount = 0;
	int effectIndex = 0;
	// offsets that centre each sprite horizontally and bottom-align it in a 26x38 cell
	byte[] offsetX = new byte[100];
	/**
	 * These three tables are indexed like frames, so only slots 1..34 are filled.
	 */
	byte[] offsetY = new byte[35];
	byte[] attackOffsetX = new byte[35];
	byte[] attackOffsetY = new byte[35];
	boolean animating = false;
	Gear[] gears = null;
	int attackPower = 0;
	int cursorX3 = 0;
	boolean busy = false;
	Fighter[] fighters;

	/**
	 * Clears everything releaseAllImages covers, then loads the menu images and sprite slots 1..3
	 * and 18..24. The "i != 4 && i <= 4" test admits only 1, 2 and 3. An IOException stops the
	 * remaining loads, but images already assigned stay set.
	 */
	public void loadBaseImages() {
		this.releaseAllImages();
		try {
			this.backgroundImage = Image.createImage("/menB.png");
			this.arrowImage = Image.createImage("/arrow.png");
			this.upDownImage = Image.createImage("/updown.png");

			int i;
			// Right after the release every tile slot is null, so the null check here never skips
			// anything.
			for (i = 1; i < 88; ++i) {
				if (this.tileImages[i] == null) {
					if (i != 4 && i <= 4) {
						this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
					}
				}
			}

			for (i = 1; i < 35; ++i) {
				if (this.frames[i] == null) {
					if (i != 4 && i <= 4) {
						this.frames[i] = Image.createImage("/move1_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.frames[i] = Image.createImage("/move1_" + (i + 1) + ".png");
					}
				}

				// altIconFrames[23] is never cleared by releaseAllImages, so it is never reloaded
				// here. It stays null until some other code sets it.
				if (i != 23 && this.altIconFrames[i] == null) {
					if (i != 4 && i <= 4) {
						this.altIconFrames[i] = Image.createImage("/move2_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.altIconFrames[i] = Image.createImage("/move2_" + (i + 1) + ".png");
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads slots 27..34 only where still null, then computes their offsets.
	 */
	public void loadMidPictures() {
		try {
			int i;
			for (i = 1; i < 88; ++i) {
				if (this.tileImages[i] == null && i > 26 && i <= 34) {
					this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
				}
			}

			for (i = 1; i < 35; ++i) {
				if (this.frames[i] == null && i > 26 && i <= 34) {
					this.frames[i] = Image.createImage("/move1_" + (i + 1) + ".png");
				}

				if (i != 33 && this.altIconFrames[i] == null && i > 26 && i <= 34) {
					this.altIconFrames[i] = Image.createImage("/move2_" + (i + 1) + ".png");
				}
			}

			for (i = 1; i < 35; ++i) {
				if (this.attackImages1[i] == null && i > 26 && i <= 34) {
					this.attackImages1[i] = Image.createImage("/gongji1_" + (i + 1) + ".png");
				}

				if (this.attackImages2[i] == null && i > 26 && i <= 34) {
					this.attackImages2[i] = Image.createImage("/gongji2_" + (i + 1) + ".png");
				}
			}

			// This step needs both tileImages[i] and attackImages1[i] for 27..34. An IOException
			// above jumps past it, so the offsets keep their old values. For a 20x30 sprite,
			// offsetX = (26-20)/2 = 3 and offsetY = 38-30 = 8. A sprite wider than 26 gives a
			// negative offset, e.g. 30 wide gives -2. The byte cast assumes the result fits
			// -128..127.
			for (i = 1; i < 35; ++i) {
				if (i > 26 && i <= 34) {
					this.offsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.offsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as loadMidPictures, restricted to slot 27.
	 */
	public void loadPictureTwentySeven() {
		try {
			int i;
			for (i = 1; i < 88; ++i) {
				if (this.tileImages[i] == null && i == 27) {
					this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
				}
			}

			for (i = 1; i < 35; ++i) {
				if (this.frames[i] == null && i == 27) {
					this.frames[i] = Image.createImage("/move1_" + (i + 1) + ".png");
				}

				if (i != 33 && this.altIconFrames[i] == null && i == 27) {
					this.altIconFrames[i] = Image.createImage("/move2_" + (i + 1) + ".png");
				}
			}

			for (i = 1; i < 35; ++i) {
				if (this.attackImages1[i] == null && i == 27) {
					this.attackImages1[i] = Image.createImage("/gongji1_" + (i + 1) + ".png");
				}

				if (this.attackImages2[i] == null && i == 27) {
					this.attackImages2[i] = Image.createImage("/gongji2_" + (i + 1) + ".png");
				}
			}

			for (i = 1; i < 35; ++i) {
				if (i == 27) {
					this.offsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.offsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads slots 9 and 10 unconditionally, replacing any images already there.
	 */
	public void loadPicturesTenEleven() {
		try {
			this.tileImages[9] = Image.createImage("/pic_10.png");
			this.tileImages[10] = Image.createImage("/pic_11.png");
			this.frames[9] = Image.createImage("/move1_10.png");
			this.frames[10] = Image.createImage("/move1_11.png");
			this.altIconFrames[9] = Image.createImage("/move2_10.png");
			this.altIconFrames[10] = Image.createImage("/move2_11.png");
			this.attackImages1[9] = Image.createImage("/gongji1_10.png");
			this.attackImages1[10] = Image.createImage("/gongji1_11.png");
			this.attackImages2[9] = Image.createImage("/gongji2_10.png");
			this.attackImages2[10] = Image.createImage("/gongji2_11.png");

			for (int i = 1; i < 35; ++i) {
				if (i == 9 || i == 10) {
					this.offsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.offsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads only slot 9, unconditionally.
	 */
	public void loadPictureTen() {
		try {
			this.tileImages[9] = Image.createImage("/pic_10.png");
			this.frames[9] = Image.createImage("/move1_10.png");
			this.altIconFrames[9] = Image.createImage("/move2_10.png");
			this.attackImages1[9] = Image.createImage("/gongji1_10.png");
			this.attackImages2[9] = Image.createImage("/gongji2_10.png");

			for (int i = 1; i < 35; ++i) {
				if (i == 9) {
					this.offsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.offsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads slots 11..14 plus boss_1..boss_4 into bossImages 0..3. All of them are overwritten
	 * even if already present.
	 */
	public void loadBossImages() {
		try {
			this.tileImages[11] = Image.createImage("/pic_12.png");
			this.tileImages[12] = Image.createImage("/pic_13.png");
			this.tileImages[13] = Image.createImage("/pic_14.png");
			this.tileImages[14] = Image.createImage("/pic_15.png");
			this.frames[11] = Image.createImage("/move1_12.png");
			this.frames[12] = Image.createImage("/move1_13.png");
			this.frames[13] = Image.createImage("/move1_14.png");
			this.frames[14] = Image.createImage("/move1_15.png");
			this.altIconFrames[11] = Image.createImage("/move2_12.png");
			this.altIconFrames[12] = Image.createImage("/move2_13.png");
			this.altIconFrames[13] = Image.createImage("/move2_14.png");
			this.altIconFrames[14] = Image.createImage("/move2_15.png");
			this.attackImages1[11] = Image.createImage("/gongji1_12.png");
			this.attackImages1[12] = Image.createImage("/gongji1_13.png");
			this.attackImages1[13] = Image.createImage("/gongji1_14.png");
			this.attackImages1[14] = Image.createImage("/gongji1_15.png");
			this.attackImages2[11] = Image.createImage("/gongji2_12.png");
			this.attackImages2[12] = Image.createImage("/gongji2_13.png");
			this.attackImages2[13] = Image.createImage("/gongji2_14.png");
			this.attackImages2[14] = Image.createImage("/gongji2_15.png");
			this.bossImages[0] = Image.createImage("/boss_1.png");
			this.bossImages[1] = Image.createImage("/boss_2.png");
			this.bossImages[2] = Image.createImage("/boss_3.png");
			this.bossImages[3] = Image.createImage("/boss_4.png");

			for (int i = 1; i < 35; ++i) {
				if (i == 11 || i == 12 || i == 13 || i == 14) {
					this.offsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.offsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads slots 17 and 9 and boss_7 into bossImages[6].
	 */
	public void loadPictureEighteen() {
		try {
			this.tileImages[17] = Image.createImage("/pic_18.png");
			this.tileImages[9] = Image.createImage("/pic_10.png");
			this.frames[17] = Image.createImage("/move1_18.png");
			this.frames[9] = Image.createImage("/move1_10.png");
			this.altIconFrames[17] = Image.createImage("/move2_18.png");
			this.altIconFrames[9] = Image.createImage("/move2_10.png");
			this.attackImages1[17] = Image.createImage("/gongji1_18.png");
			this.attackImages1[9] = Image.createImage("/gongji1_10.png");
			this.attackImages2[17] = Image.createImage("/gongji2_18.png");
			this.attackImages2[9] = Image.createImage("/gongji2_10.png");
			this.bossImages[6] = Image.createImage("/boss_7.png");

			for (int i = 1; i < 35; ++i) {
				if (i == 9 && i == 17) {
					this.offsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.offsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads every boss except boss_6 (bossImages[5]), plus slots 15, 17 and 34. frames[15] and
	 * altIconFrames[15] are not loaded here; releaseAllImages never clears them.
	 */
	public void loadMiscPictures() {
		try {
			for (int i = 0; i < 7; ++i) {
				if (i != 5) {
					this.bossImages[i] = Image.createImage("/boss_" + (i + 1) + ".png");
				}
			}

			this.tileImages[34] = Image.createImage("/pic_35.png");
			this.tileImages[15] = Image.createImage("/pic_16.png");
			this.tileImages[17] = Image.createImage("/pic_18.png");
			this.frames[34] = Image.createImage("/move1_35.png");
			this.frames[17] = Image.createImage("/move1_18.png");
			this.altIconFrames[34] = Image.createImage("/move2_35.png");
			this.altIconFrames[17] = Image.createImage("/move2_18.png");
			this.attackImages1[34] = Image.createImage("/gongji1_35.png");
			this.attackImages1[15] = Image.createImage("/gongji1_16.png");
			this.attackImages1[17] = Image.createImage("/gongji1_18.png");
			this.attackImages2[34] = Image.createImage("/gongji2_35.png");
			this.attackImages2[15] = Image.createImage("/gongji2_16.png");
			this.attackImages2[17] = Image.createImage("/gongji2_18.png");
			this.offsetX[34] = (byte) ((26 - this.tileImages[34].getWidth()) / 2);
			this.offsetY[34] = (byte) (38 - this.tileImages[34].getHeight());
			this.attackOffsetX[34] = (byte) ((26 - this.attackImages1[34].getWidth()) / 2);
			this.attackOffsetY[34] = (byte) (38 - this.attackImages1[34].getHeight());

			// Covers 15 and 17. Slot 16 is skipped because nothing here loads its images.
			for (int i = 15; i < 18; ++i) {
				if (i != 16) {
					this.offsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.offsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts from a full release, then loads tiles 35..87, the base sprite set and the
	 * battle-screen images. The menu background and arrow images from loadBaseImages are not
	 * loaded here. shadowImage, attackImage and fighterImage2 are not cleared by releaseAllImages,
	 * so they stay referenced until reassigned.
	 */
	public void loadAllImages() {
		this.releaseAllImages();

		try {
			this.upDownImage = Image.createImage("/updown.png");
			this.attackImage = Image.createImage("/mf1.png");
			this.fighterImage2 = Image.createImage("/mf2.png");
			for (int i = 35; i < 63; ++i) {
				this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
			}

			for (int i = 63; i < 88; ++i) {
				this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
			}

			for (int i = 1; i < 88; ++i) {
				if (this.tileImages[i] == null) {
					if (i != 4 && i <= 4) {
						this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
					}
				}
			}

			for (int i = 1; i < 35; ++i) {
				if (this.frames[i] == null) {
					if (i != 4 && i <= 4) {
						this.frames[i] = Image.createImage("/move1_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.frames[i] = Image.createImage("/move1_" + (i + 1) + ".png");
					}
				}

				if (i != 23 && this.altIconFrames[i] == null) {
					if (i != 4 && i <= 4) {
						this.altIconFrames[i] = Image.createImage("/move2_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.altIconFrames[i] = Image.createImage("/move2_" + (i + 1) + ".png");
					}
				}
			}

			for (int i = 1; i < 35; ++i) {
				if (this.attackImages1[i] == null) {
					if (i != 4 && i <= 4) {
						this.attackImages1[i] = Image.createImage("/gongji1_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.attackImages1[i] = Image.createImage("/gongji1_" + (i + 1) + ".png");
					}
				}

				if (this.attackImages2[i] == null) {
					if (i != 4 && i <= 4) {
						this.attackImages2[i] = Image.createImage("/gongji2_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.attackImages2[i] = Image.createImage("/gongji2_" + (i + 1) + ".png");
					}
				}
			}

			// Offsets are computed for exactly the slots loaded above, 1..3 and 18..24. Any other
			// slot would call getWidth on a null image.
			for (int i = 1; i < 35; ++i) {
				if (i != 4 && i <= 4 || i >= 18 && i <= 24) {
					this.offsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.offsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}

			// 攻击界面
			this.attackImage1 = Image.createImage("/gongji1.png");
			this.attackImage2 = Image.createImage("/gongji2.png");
			this.critImage1 = Image.createImage("/baoji1.png");
			this.critImage2 = Image.createImage("/baoji2.png");
			this.arrowBack = Image.createImage("/gongji3.png");
			this.arrowFront = Image.createImage("/gongji4.png");
			this.badgeBack = Image.createImage("/baoji3.png");
			this.badgeFront = Image.createImage("/baoji4.png");
			this.minusImage = Image.createImage("/-.png");
			this.cursorImage3 = Image.createImage("/+.png");
			this.cursorImage2 = Image.createImage("/z09.png");
			this.headImage = Image.createImage("/f09.png");
			this.bigAttackImage1 = Image.createImage("/bgongji1.png");
			this.bigAttackImage2 = Image.createImage("/bgongji2.png");
			this.bigAttackImage3 = Image.createImage("/bgongji3.png");
			this.resistImage = Image.createImage("/jieSu.png");
			this.bannerImage = Image.createImage("/jiaxue.png");
			this.healImage1 = Image.createImage("/jiaxue1.png");
			this.iconImage = Image.createImage("/zy1.png");
			this.lightningImage2 = Image.createImage("/zy2.png");
			this.frameImage = Image.createImage("/zy3.png");
			this.energyImage1 = Image.createImage("/jy1.png");
			this.borderImage = Image.createImage("/jy2.png");
			this.energyImage3 = Image.createImage("/jy3.png");
			this.poisonImage1 = Image.createImage("/du1.png");
			this.poisonImage2 = Image.createImage("/du2.png");
			this.poisonImage3 = Image.createImage("/du3.png");
			this.fireImage1 = Image.createImage("/huo1.png");
			this.fireImage2 = Image.createImage("/huo2.png");
			this.fireImage3 = Image.createImage("/huo3.png");
			this.waterImage1 = Image.createImage("/shui1.png");
			this.waterImage2 = Image.createImage("/shui2.png");
			this.stoneImage1 = Image.createImage("/shi1.png");
			this.stoneImage2 = Image.createImage("/shi2.png");
			this.chestImage = Image.createImage("/baoxiang.png");
			this.shadowImage = Image.createImage("/shadow.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * These five images are cleared only here, never by releaseAllImages.
	 */
	public void releaseTopImages() {
		this.frameImageA = null;
		this.frameImageB = null;
		this.cursorImage = null;
		this.frameImageD = null;
		this.footerImage = null;
	}

	/**
	 * Drops references so the garbage collector can reclaim the images. It deliberately leaves
	 * slot 0 of every array and frames[15] untouched, along with altIconFrames[15], [23] and [33].
	 * The loaders test for null, so they will not reload those surviving slots. chestImageAlt is
	 * cleared here although no loader shown assigns it.
	 */
	public void releaseAllImages() {
		int i;
		this.bottomImage = null;
		this.logoImage2 = null;
		this.hudImage = null;
		this.backgroundImage = null;
		this.rightImage = null;
		this.leftImage = null;
		this.gaugeImage = null;
		this.arrowImage = null;
		this.upDownImage = null;
		this.cursorImage4 = null;
		this.panelImage = null;

		for (i = 1; i < 88; ++i) {
			this.tileImages[i] = null;
		}

		for (i = 1; i < 35; ++i) {
			// Skipping i == 15 also skips the inner block, so altIconFrames[15] survives too.
			if (i != 15) {
				this.frames[i] = null;
				if (i != 23 && i != 33) {
					this.altIconFrames[i] = null;
				}
			}
		}

		for (i = 0; i < 7; ++i) {
			this.bossImages[i] = null;
		}

		for (i = 1; i < 35; ++i) {
			this.attackImages1[i] = null;
			this.attackImages2[i] = null;
		}

		this.attackImage1 = null;
		this.attackImage2 = null;
		this.critImage1 = null;
		this.critImage2 = null;
		this.arrowBack = null;
		this.arrowFront = null;
		this.badgeBack = null;
		this.badgeFront = null;
		this.minusImage = null;
		this.cursorImage3 = null;
		this.cursorImage2 = null;
		this.headImage = null;
		this.bigAttackImage1 = null;
		this.bigAttackImage2 = null;
		this.bigAttackImage3 = null;
		this.resistImage = null;
		this.bannerImage = null;
		this.healImage1 = null;
		this.iconImage = null;
		this.lightningImage2 = null;
		this.frameImage = null;
		this.energyImage1 = null;
		this.borderImage = null;
		this.energyImage3 = null;
		this.poisonImage1 = null;
		this.poisonImage2 = null;
		this.poisonImage3 = null;
		this.fireImage1 = null;
		this.fireImage2 = null;
		this.fireImage3 = null;
		this.waterImage1 = null;
		this.waterImage2 = null;
		this.stoneImage1 = null;
		this.stoneImage2 = null;
		this.chestImageAlt = null;
		this.chestImage = null;
	}

	/**
	 * Clears tile slots 1..33 only. Slot 34, tiles 35..87 and all the other arrays keep their
	 * images.
	 */
	public void releasePictures() {
		for (int i = 1; i < 34; ++i) {
			this.tileImages[i] = null;
		}

	}
}
