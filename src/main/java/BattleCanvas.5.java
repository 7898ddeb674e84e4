import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas {

    /* ========= 常量 ========= */
    int screenWidth = 240;
    /**
     * Layout uses these fixed sizes rather than the canvas's reported size.
     */
    int screenHeight = 320;

    public static final int DEFAULT_SPEED = 3;

    /* ========= 核心引用 ========= */
    UiScreen renderer;

    /* ========= 界面 / 状态 ========= */
    int layoutIndex = 0;
    int pageIndex2 = 0;

    int arrowMode = 0;

    /* ========= 动画 ========= */
    int frameCounter = 0;
    int animStep = 0;

    /* ========= 图片 ========= */
    Image cursorImage;

    Image frameImageD;

    Image footerImage;
    Image bottomImage;

    Image logoImage2;

    Image arrowImage;
    Image upDownImage;
    Image hudImage;
    Image rightImage;
    Image leftImage;
    Image logoImage;

    /* ========= 动画/状态 ========= */

    int introStep = 0;

    /* ========= 字体 ========= */
    Font font = Font.getFont(32, 1, 8);
    /**
     * Taken once when the field is set; changing font later leaves it stale.
     */
    int lineHeight = font.getHeight();

    // 为 false 时在载入界面显示声音选择框
    boolean paused2 = false;

    int selectionIndex = 0;
    int scrollY = 0;
    int progress = 0;
    int selectedId = -1;

    /* ========= 队伍列表 ========= */
    Gear[] effects2 = null;
    Member[] members = null;

    /* ========= UI ========= */

    int cursorX3 = 0;
    int count;

    int baseDamage = 33;
    int choiceIndexB = 0;
    int timerInterval = 1000;

    protected void drawIntro(Graphics paramGraphics) {
        paramGraphics.setColor(14474460);
        paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        paramGraphics.setColor(0);
        paramGraphics.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, used throughout this class.
        paramGraphics.drawImage(this.footerImage, (this.screenWidth - this.footerImage.getWidth()) / 2,
                this.screenHeight - 20, 20);
        int i;
        int k;
        if (introStep < 5) {
        	// Frame drops in 26-pixel steps: introStep 0 gives y 0, 1 gives 26, up to 4 giving
        	// 104; from 5 on it rests at 101, 3 pixels higher.
        	i = 104 - (4 - introStep) * 26;
        } else {
        	i = 101;
        }
        int j = 104;
        paramGraphics.drawImage(this.frameImageD, (this.screenWidth - this.frameImageD.getWidth()) / 2, i, 20);
        k = (screenWidth - frameImageD.getWidth()) / 2 + 54;
        // 光标图按 8x9 分帧裁剪显示
        switch (introStep) {
            case 6:
            	paramGraphics.setClip(k, j, 8, 9);
            	paramGraphics.drawImage(cursorImage, k, j, 20);
            	break;
            case 7:
            	paramGraphics.setClip(k, j, 8, 9);
            	paramGraphics.drawImage(cursorImage, k - 8, j, 20);
            	break;
            case 8:
            	paramGraphics.setClip(k, j, 8, 9);
            	paramGraphics.drawImage(cursorImage, k, j - 9, 20);
            	break;
            case 9:
            	// Step 9 widens the clip to 11 rows starting 1 pixel higher, so row 2 is shown
            	// with one extra pixel above and below.
            	paramGraphics.setClip(k, j - 1, 8, 11);
            	paramGraphics.drawImage(cursorImage, k, j - 1 - 18, 20);
            	break;
            case 10:
            	paramGraphics.setClip(k, j, 8, 9);
            	paramGraphics.drawImage(cursorImage, k - 8, j - 9, 20);
            	break;
            case 11:
            	paramGraphics.setClip(k, j, 8, 9);
            	paramGraphics.drawImage(cursorImage, k - 8, j - 18, 20);
            	break;
            case 12:
            default:
            	if (introStep > 11) {
            		paramGraphics.setClip(k, j, 8, 9);
            		paramGraphics.drawImage(cursorImage, k - 8, j - 27, 20);
            	}
            	break;
        }
    }

    // 画加载进度条等
    protected void drawLoading(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        String str = "载入中.....";
        int loadingX = (screenWidth - font.stringWidth(str)) / 2;
        int loadingY = (screenHeight - 15) / 2;
        drawOutlinedText(graphics, str, loadingX, loadingY, 38655, 15198183);

        // 定义固定宽度
        final int PROGRESS_BAR_WIDTH = 90;

        int yOffset = loadingY + 40;
        Rect fillRect;
        if (animStep <= 48) {
            // 动态计算进度条宽度
            int width = (PROGRESS_BAR_WIDTH * (animStep * 100 / 48)) / 100;
            fillRect = new Rect(loadingX - 10, yOffset, width, 2);

            graphics.setColor(0xe7d7bd);
            // The outline is always 102 wide (90 + 12), whatever the fill width, so the empty
            // track stays visible.
            graphics.drawRoundRect(fillRect.x - 6, fillRect.y - 7, PROGRESS_BAR_WIDTH + 12, 16, 8, 8);

            // Each layer is 1 pixel larger on every side than the next, giving a stepped glow
            // around the 2-pixel white core.
            graphics.setColor(0x211852);
            graphics.fillRoundRect(fillRect.x - 4, fillRect.y - 5, fillRect.width + 8, fillRect.height + 10, 8, 8);

            graphics.setColor(0x37297b);
            graphics.fillRoundRect(fillRect.x - 3, fillRect.y - 4, fillRect.width + 6, fillRect.height + 8, 8, 8);

            graphics.setColor(0x634dce);
            graphics.fillRoundRect(fillRect.x - 2, fillRect.y - 3, fillRect.width + 4, fillRect.height + 6, 8, 8);

            graphics.setColor(0x7b61f7);
            graphics.fillRect(fillRect.x - 1, fillRect.y - 2, fillRect.width + 2, fillRect.height + 4);

            graphics.setColor(0xffffff);
            graphics.fillRect(fillRect.x, fillRect.y, fillRect.width, fillRect.height);
        } else {
            fillRect = new Rect(loadingX - 10, yOffset, PROGRESS_BAR_WIDTH, 2);
            graphics.setColor(0xe7d7bd);
            graphics.drawRoundRect(fillRect.x - 6, fillRect.y - 7, PROGRESS_BAR_WIDTH + 12, 16, 8, 8);

            graphics.setColor(0x211852);
            graphics.fillRoundRect(fillRect.x - 4, fillRect.y - 5, fillRect.width + 8, fillRect.height + 10, 8, 8);

            graphics.setColor(0x37297b);
            graphics.fillRoundRect(fillRect.x - 3, fillRect.y - 4, fillRect.width + 6, fillRect.height + 8, 8, 8);

            graphics.setColor(0x634dce);
            graphics.fillRoundRect(fillRect.x - 2, fillRect.y - 3, fillRect.width + 4, fillRect.height + 6, 8, 8);

            graphics.setColor(0x7b61f7);
            graphics.fillRect(fillRect.x - 1, fillRect.y - 2, fillRect.width + 2, fillRect.height + 4);

            graphics.setColor(0xffffff);
            graphics.fillRect(fillRect.x, fillRect.y, fillRect.width, fillRect.height);
        }

        // Sound choice box appears while paused2 is false; the yes and no buttons are 20x20
        // squares in the bottom corners.
        if (!paused2) {
            int width = 128;
            int height = 35;
            int dialogX = (screenWidth - width) / 2;
            int dialogY = (screenHeight - height) / 2;

            graphics.setColor(0x634dce);  // 使用与进度条相同的背景色
            graphics.fillRoundRect(dialogX, dialogY, width, height, 8, 8);

            graphics.setColor(0xe7d7bd);  // 使用与进度条相同的边框色
            graphics.drawRoundRect(dialogX, dialogY, width, height, 8, 8);

            graphics.setColor(0xffffff);  // 白色文字
            int textX = dialogX + 13;
            int textY = dialogY + 10;
            graphics.drawString("是否需要声音?", textX, textY, 20);

            // 是按钮
            Rect yesButton = new Rect(0, screenHeight - 20, 20, 20);
            graphics.setColor(0x634dce);  // 使用与进度条相同的背景色
            graphics.fillRoundRect(yesButton.x, yesButton.y, yesButton.width, yesButton.height, 8, 8);
            
            graphics.setColor(0xe7d7bd);  // 使用与进度条相同的边框色
            graphics.drawRoundRect(yesButton.x, yesButton.y, yesButton.width, yesButton.height, 8, 8);
            
            graphics.setColor(0xffffff);  // 白色文字
            graphics.drawString("是", yesButton.x + 2, yesButton.y + 2, 20);
            
            // 否按钮
            Rect noButton = new Rect(screenWidth - 20, screenHeight - 20, 20, 20);
            graphics.setColor(0x634dce);  // 使用与进度条相同的背景色
            graphics.fillRoundRect(noButton.x, noButton.y, noButton.width, noButton.height, 8, 8);
            
            graphics.setColor(0xe7d7bd);  // 使用与进度条相同的边框色
            graphics.drawRoundRect(noButton.x, noButton.y, noButton.width, noButton.height, 8, 8);
            
            graphics.setColor(0xffffff);  // 白色文字
            graphics.drawString("否", noButton.x + 2, noButton.y + 2, 20);
        }
    }

    protected void drawStatusBar(Graphics paramGraphics) {
        fillBlack(paramGraphics);
        drawBackground(paramGraphics);

        paramGraphics.drawImage(logoImage2, (screenWidth - logoImage2.getWidth()) / 2, 35, 20);
        paramGraphics.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2 + 1, 236, 20);
        paramGraphics.drawImage(bottomImage, (screenWidth - bottomImage.getWidth()) / 2, screenHeight - 10,
            20);

        int i = 245;
        int j = 245;
        drawPageBar(paramGraphics, i);
        int k = j + 3;
        int m = 0;
        j = screenWidth;
        // With a 240-wide screen the left arrow sits at x 58 and the right one at 164; arrowMode 1
        // pushes the left arrow outward, arrowMode 2 the right one.
        int i2 = (j - 120) / 2 - 2;
        int n2 = j - i2 - 18;
        i = n2;
        if (arrowMode == 1) {
            if (animStep < 4) {
                m = animStep;
            } else {
                m = 6 - animStep;
            }
            i2 -= m;
        } else if (arrowMode == 2) {
            if (animStep < 4) {
                m = animStep;
            } else {
                m = 6 - animStep;
            }
            i = n2 + m;
        }
        paramGraphics.setClip(i2, k, 19, 17);
        paramGraphics.drawImage(arrowImage, i2, k, 20);
        paramGraphics.setClip(i, k, 19, 17);
        // The right arrow uses the second 19-pixel frame of arrowImage, the left one the first.
        paramGraphics.drawImage(arrowImage, i - 19, k, 20);
    }

    public void drawPageBar(Graphics paramGraphics, int paramInt) {
        paramGraphics.setClip((screenWidth - 64) / 2, paramInt, 64, 17);
        // hudImage is a vertical strip of 17-pixel rows; pageIndex2 picks the row shown in the
        // 64x17 clip.
        paramGraphics.drawImage(hudImage, (screenWidth - 64) / 2, paramInt - pageIndex2 * 17, 20);
    }

    protected void drawAvatarScene(Graphics paramGraphics) {
        drawBackground(paramGraphics);
        renderer.fillPanel(paramGraphics, (screenWidth - 140) / 2, 40, 140, 140);
        renderer.drawFrame(paramGraphics, (screenWidth - 140) / 2, 40, 140, 140);
        paramGraphics.setColor(255, 219, 162);
        drawTextLines(paramGraphics, 57, 44);
        drawButtons(paramGraphics);
        if (canScrollUp()) {
            int i = (screenWidth - 7) / 2;
            // Scroll hints are drawn only on even frames, so they blink.
            int j = (frameCounter % 2);
            if (j == 0) {
                paramGraphics.setClip(i, 31, 7, 6);
                paramGraphics.drawImage(upDownImage, i, 31, 20);
            }
        }
        if (canScrollDown()) {
            int i = (screenWidth - 7) / 2;
            int j = (frameCounter % 2);
            if (j == 0) {
                // Clip at 185 with the image at 180 shows image rows 5 to 10, the down hint; the
                // up hint uses rows 0 to 5.
                paramGraphics.setClip(i, 185, 7, 6);
                paramGraphics.drawImage(upDownImage, i, 180, 20);
            }
        }
    }

    protected void drawMenu(Graphics paramGraphics) {
        fillBlack(paramGraphics);
        int i = (screenHeight - lineHeight - 8) /2;
        i += 3;
        int j = 0;
        int k = screenWidth;
        // Left arrow at x 60, right at 163 for a 240-wide screen; 17 here versus 18 in
        // drawStatusBar moves the right arrow by one pixel.
        int m = (k - 120) / 2;
        int n = k - m - 17;
        k = n;
        if (arrowMode == 1) {
            if (animStep < 4) {
                j = animStep;
            } else {
                j = 6 - animStep;
            }
            m -= j;
        } else if (arrowMode == 2) {
            if (animStep < 4) {
                j = animStep;
            } else {
                j = 6 - animStep;
            }
            k = n + j;
        }
        paramGraphics.setClip(m, i, 19, 17);
        paramGraphics.drawImage(arrowImage, m, i, 20);
        paramGraphics.setClip(k, i, 19, 17);
        paramGraphics.drawImage(arrowImage, k - 19, i, 20);
        drawTopBar(paramGraphics);
        drawBottomBar(paramGraphics);
    }

    protected void drawGame(Graphics paramGraphics) {
        fillBlack(paramGraphics);
        int i = (screenHeight - lineHeight - 8) / 2;
        i += 3;
        int j = 0;
        int k = screenWidth;
        int m = (k - 120) / 2;
        int n = k - m - 17;
        k = n;
        if (arrowMode == 1) {
            if (animStep < 4) {
                j = animStep;
            } else {
                j = 6 - animStep;
            }
            m -= j;
        } else if (arrowMode == 2) {
            if (animStep < 4) {
                j = animStep;
            } else {
                j = 6 - animStep;
            }
            k = n + j;
        }
        paramGraphics.setClip(m, i, 19, 17);
        paramGraphics.drawImage(arrowImage, m, i, 20);
        paramGraphics.setClip(k, i, 19, 17);
        paramGraphics.drawImage(arrowImage, k - 19, i, 20);
        drawTopBar(paramGraphics);
        drawBottomBar(paramGraphics);
    }

    protected void drawSelectArrows(Graphics paramGraphics) {
        int i = (screenHeight - lineHeight - 8) / 2;
        int[] arrayOfInt = new int[] { 20, 131 };
        // animStep is reduced here to 0..5, and the arrow code in the other draw methods reads it,
        // so their bounce follows this call.
        animStep = (frameCounter % 6);
        // layoutIndex must be 0 or 1; any other value is outside this two-entry table.
        int j = arrayOfInt[layoutIndex];
        int k;
        // Offsets for animStep 0..5 are 0, 1, 2, 3, 2, 1, a bounce that peaks at 3 and returns
        // smoothly.
        if (animStep < 4) {
            k = animStep;
        } else {
            k = 6 - animStep;
        }
        j -= k;
        drawBackground(paramGraphics);
        paramGraphics.drawImage(leftImage, 40, 125, 20);
        paramGraphics.drawImage(rightImage, screenWidth - 49 - 40, 141, 20);
        paramGraphics.setClip(j - 20 + 8, i + 2, 19, 17);
        // Drawing 19 pixels left of the clip shows the second 19-pixel frame of arrowImage.
        paramGraphics.drawImage(arrowImage, j - 20 - 19 + 8, i + 2, 20);
        drawButtons(paramGraphics);
    }

}
