/*
 * Runs the game loop on its own thread. Each pass of run() sleeps for one frame, then does one of
 * two things: it advances a running screen transition through updateTransition, or it dispatches
 * on canvas.screenMode to that screen's input and logic. It then repaints the canvas. Almost all
 * state lives in fields of the shared BattleCanvas, and in battle canvas.actionState works as a
 * second state machine that picks each pass's handler. Screens change when nextScreenMode and
 * transitionStage are set; updateTransition swaps screenMode and loads resources halfway through.
 * controlMusic wraps one MIDI Player that operation 0 creates, and operations 1 to 3 do nothing
 * while it is null.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//游戏线程类，负责游戏逻辑更新、输入处理、画面刷新和音乐播放等核心流程
public class GameThread extends Thread {
    //游戏画布引用，负责渲染和交互
    BattleCanvas canvas = null;
    //技能与装备数据引用
    UiScreen uiScreen = null;
    //游戏主逻辑引用
    Game game = null;
    //上一帧时间戳（毫秒）
    long lastFrameTime;
    //当前帧时间戳（毫秒）
    long currentTime;
    //音乐播放器
    Player player = null;
    //是否启用音乐
    boolean musicEnabled = true;
    //每帧延迟（毫秒）
    public static final int frameDelay = 40;

    //构造函数，初始化引用并加载背景音乐
    public GameThread(BattleCanvas battleCanvas, Game midlet, UiScreen renderer) {
        // The canvas, UI data and Game references are stored before anything else. Every later
        // method in this class dereferences them directly without null checks, so all three must
        // be non-null by the time run() or updateTransition is first called.
        canvas = battleCanvas;
        uiScreen = renderer;
        game = midlet;
        // Operation 0 builds the MIDI player once, when the thread object is constructed. If
        // loading fails, the exception is only printed. When createPlayer itself throws, player
        // stays null, and the null checks in controlMusic then make every later start, stop or
        // release call do nothing, so the game runs silently.
        controlMusic(0);//初始化音乐
    }

    //安全延迟函数，sleep指定毫秒
    public void delay(long time) {
        // run() uses this for its per-pass pause. Any exception from sleep, including an
        // interrupt, is printed and swallowed. The loop therefore keeps running, and that pass
        // just ends its wait early instead of stopping the thread.
        try {
            Thread.currentThread();
            Thread.sleep(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //帧率控制函数，动态调整延迟以锁定frameDelay
    public void limitFrameRate() {
        // Sleeps for whatever part of the 40 ms frame has not been used since lastFrameTime.
        // Example: 15 ms elapsed gives 40 - 15 = 25 ms of sleep. 55 ms elapsed takes the first
        // branch and sleeps 1 ms. Exactly 40 ms gives 40 - 40 = 0. On the first call lastFrameTime
        // is still 0, so the gap is the whole clock value and the 1 ms branch is taken.
        currentTime = System.currentTimeMillis();
        int sleepMillis;
        if (currentTime - lastFrameTime > frameDelay) {
            sleepMillis = 1;
        } else {
            sleepMillis = frameDelay - (int) (currentTime - lastFrameTime);
        }
        try {
            Thread.currentThread();
            Thread.sleep(sleepMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // lastFrameTime takes the time read before the sleep, not after it. The next call's
        // elapsed time therefore includes this sleep plus the work done between calls, and the
        // sleep it computes keeps the whole period near 40 ms.
        lastFrameTime = currentTime;
    }

    //处理界面切换的过渡动画，并在切换时加载相应的界面和资源
    public void updateTransition() {
        //各状态动画帧上限和步进数组
        int transitionFrameLimits[] = {8, 5, 33, 16, 8, 16, 32, 32};
        // Both arrays are indexed by transitionStyle, which must be 0 to 7 or the lookup throws. A
        // transition stage ends once transitionFrame exceeds the limit. transitionStyle 0 takes 9 frames (1
        // to 9). transitionStyle 2 steps by 4 and ends at 36, also after 9 frames. transitionStyle 6 and 7
        // take 33 frames.
        int transitionFrameSteps[] = {1, 1, 4, 1, 1, 1, 1, 1};
        //过渡动画进行中，递增动画帧并判断是否结束
        if (canvas.transitionStage == 3) {
            // Stage 3 is the outgoing half of the animation. transitionFrame grows by the style's
            // step on each call. updateTransition runs once per run() pass, because a nonzero
            // transitionStage takes the whole pass unless the pause menu is shown, so the limits
            // count passes of about 40 ms.
            canvas.transitionFrame += transitionFrameSteps[canvas.transitionStyle];
            if (canvas.transitionFrame > transitionFrameLimits[canvas.transitionStyle]) {
                // Stage 2 does the screen swap on the next call. transitionFrame is left above the
                // limit here, and stage 2 puts it back to 0 before stage 1 starts counting again,
                // so both halves use the same frame count.
                canvas.transitionStage--;//动画结束，切换到下一个状态
            }
        }
        //切换瞬间，切换facingMode，初始化相关数据
        else if (canvas.transitionStage == 2) {
            // screenMode takes nextScreenMode here, and that decides which screen run() handles from the
            // next frame on. dialogCode is taken from startDialogCode at the same moment.
            canvas.transitionStage--;
            canvas.dialogCode = canvas.startDialogCode;
            canvas.screenMode = canvas.nextScreenMode;
            //根据phase加载不同界面/资源
            {
                // Phase 0 sets transitionStage straight to 0, overriding the decrement above, so no
                // incoming animation follows. The top images are released.
                if (canvas.nextScreenMode == BattleCanvas.MODE_TITLE) {
                    canvas.transitionStage = 0;
                    canvas.releaseTopImages();
                }
                //关卡/关卡准备
                else if (canvas.nextScreenMode == BattleCanvas.MODE_PLAY) {
                    // Phase 1 enters the game with gameState taken from battleState. New game sets
                    // battleState to 0. Continue and resume set it to the state saved in
                    // savedGameState. Both texts are cleared so the next screen sets its own.
                    canvas.gameState = canvas.battleState;
                    canvas.helpText = null;
                    canvas.promotionText = null;
                    // The saved battle is resumed only when actionState is 20001, and then only
                    // when battleState is 2 or the current stageId differs from readyStage. In
                    // every other case play continues from the fields exactly as the menu left
                    // them.
                    if (canvas.actionState == 20001 && (canvas.battleState == 2 || canvas.stageId != canvas.readyStage)) {
                        canvas.resumeSavedBattle();
                        System.out.println("rrrrssrrrddd");
                    }
                    System.out.println("rrrrrrr");
                    // State -401 rebuilds the battle in a fixed order: map 20 and the move grid
                    // first, then cursors and units. The per-unit setup loops over unitNum as
                    // spawnUnits leaves it. Unit sides and the battle state are reset last.
                    if (canvas.actionState == -401) {
                        canvas.loadMap(20);
                        canvas.markGoalCells();
                        canvas.placeCursors();
                        canvas.spawnUnits();
                        for (int i = 0; i < canvas.unitNum; i++) {
                            // Each unit index receives three calls in a fixed order: base stats
                            // first, then equipment chosen from the unit's code, then its level.
                            // Later calls can rely on the values the earlier ones set for the same
                            // index i.
                            canvas.initUnitStats(i);
                            canvas.equipEnemyUnitByCode(i);
                            canvas.initEnemyUnitLevel(i);
                        }
                        canvas.updateUnitSides();
                        canvas.resetBattleState();
                    }
                    // The menu images are loaded for gameState 0, the new-game setup that run()
                    // drives through newGameStep, and also for gameState 4 and 5. This happens
                    // before the one-shot reload check below, so initStage runs after these images
                    // are requested.
                    if (canvas.gameState == 0 || canvas.gameState == 4 || canvas.gameState == 5) {
                        canvas.loadMenuImages();
                    }
                    // reloadFlag is cleared before initStage is called. One set flag therefore
                    // causes exactly one initStage on this path, and later transitions into play
                    // skip it until something sets the flag again.
                    if (canvas.reloadFlag) {
                        canvas.reloadFlag = false;
                        canvas.initStage();
                    }
                    // For battle (gameState 1), loadAllImages runs first and stage-specific extras
                    // are then added by stageId. A stageId that none of the checks below names,
                    // such as 23, gets only the loadAllImages set.
                    if (canvas.gameState == 1) {
                        //资源加载,根据stageId加载不同的图片
                        System.out.println("rrrrrrr" + canvas.gameState);
                        canvas.loadAllImages();
                        // The stage lists below never overlap, so each stage adds at most one
                        // group. Stages 1, 2, 3, 6, 10, 11, 16, 18 and 20 add loadMidPictures plus
                        // loadPicturesTenEleven. Stages 4, 7, 8, 9, 13 and 14 add loadMidPictures
                        // alone.
                        if (canvas.stageId == 1 || canvas.stageId == 2 || canvas.stageId == 16 || canvas.stageId == 18 || canvas.stageId == 20) {
                            canvas.loadMidPictures();
                            canvas.loadPicturesTenEleven();
                        }
                        if (canvas.stageId == 13 || canvas.stageId == 14) {
                            canvas.loadMidPictures();
                        }
                        if (canvas.stageId == 21) {
                            canvas.loadMidPictures();
                            canvas.loadPictureTen();
                        }
                        if (canvas.stageId == 3) {
                            canvas.loadMidPictures();
                            canvas.loadPicturesTenEleven();
                        }
                        if (canvas.stageId == 4) {
                            canvas.loadMidPictures();
                            System.out.println("rrrrrrr" + canvas.gameState);
                        }
                        // Stage 22 adds loadPictureTwentySeven and then the boss images. Stages
                        // 12, 15, 17 and 19 add only the boss images. Stage 5 adds
                        // loadPictureEighteen and stage 21 adds loadPictureTen, each on top of
                        // loadMidPictures.
                        if (canvas.stageId == 22) {
                            canvas.loadPictureTwentySeven();
                            System.out.println("rrrrrrr" + canvas.gameState);
                            canvas.loadBossImages();
                            System.out.println("rrrrrrr" + canvas.gameState);
                        }
                        if (canvas.stageId == 12 || canvas.stageId == 15 || canvas.stageId == 17 || canvas.stageId == 19) {
                            System.out.println("rrrrrrr" + canvas.gameState);
                            canvas.loadBossImages();
                            System.out.println("rrrrrrr" + canvas.gameState);
                        }
                        if (canvas.stageId == 5) {
                            canvas.loadMidPictures();
                            canvas.loadPictureEighteen();
                        }
                        if (canvas.stageId == 6) {
                            canvas.loadMidPictures();
                            canvas.loadPicturesTenEleven();
                        }
                        if (canvas.stageId == 7) {
                            canvas.loadMidPictures();
                        }
                        if (canvas.stageId == 8) {
                            canvas.loadMidPictures();
                        }
                        if (canvas.stageId == 9) {
                            canvas.loadMidPictures();
                        }
                        if (canvas.stageId == 10) {
                            canvas.loadMidPictures();
                            canvas.loadPicturesTenEleven();
                        }
                        if (canvas.stageId == 11) {
                            canvas.loadMidPictures();
                            canvas.loadPicturesTenEleven();
                        }
                        // Ids 100, 101 and 102 load loadMiscPictures and none of the groups used
                        // by the numbered story stages above.
                        if (canvas.stageId == 101 || canvas.stageId == 102 || canvas.stageId == 100) {
                            canvas.loadMiscPictures();
                        }
                    }
                    if (canvas.gameState == 2) {
                        System.out.println("nnnn");
                        canvas.loadBaseImages();
                        System.out.println("dddd");
                    }
                    // resetState runs only when paused is false. Continue, resume and a loaded
                    // save all arrive with paused set, so their battle state survives the
                    // transition. A new game clears paused first, so it always gets the reset.
                    if (canvas.paused == false) {
                        canvas.resetState();
                    }
                }
                //主菜单
                else if (canvas.nextScreenMode == BattleCanvas.MODE_MAIN_MENU) {
                    // prepareMainMenu(1) runs on every entry, and arrowMode 0 stops any arrow
                    // animation left over. The cursor starts on entry 1 (new game) when nothing is
                    // paused and on entry 0 (continue) when a game is paused. This matches the
                    // navigation rule that entry 0 can only be selected while paused.
                    canvas.prepareMainMenu(1);
                    canvas.arrowMode = 0;
                    if (canvas.paused == false) {
                        canvas.mainMenuEntry = 1;
                    } else {
                        canvas.mainMenuEntry = 0;
                    }
                } else if (canvas.nextScreenMode == BattleCanvas.MODE_MENU) {
                    // The style menu opens with optionIndex on the current transitionStyle. That
                    // value already lies in the 0 to 7 range that the menu's left and right keys
                    // keep, and it is the same range the two lookup arrays in this method accept.
                    canvas.optionIndex = canvas.transitionStyle;
                } else if (canvas.nextScreenMode == BattleCanvas.MODE_LEVEL_SELECT) {
                    // Level select opens on the page last confirmed, because its confirm copies
                    // optionIndex into scalingLevel and this entry copies it back.
                    canvas.optionIndex = canvas.scalingLevel;
                }
                //文本界面
                else if (canvas.nextScreenMode == BattleCanvas.MODE_HELP_TEXT) {
                    // helpText and promotionText are set to null on every entry into play. These
                    // screens therefore show whatever text was stored in them after that point,
                    // passed to setText unchanged.
                    canvas.setText(canvas.helpText, 125);
                }
                //文本界面
                else if (canvas.nextScreenMode == BattleCanvas.MODE_PROMOTION_TEXT) {
                    canvas.setText(canvas.promotionText, 125);
                }
                //音乐开关
                else if (canvas.nextScreenMode == BattleCanvas.MODE_MUSIC) {
                    // optionIndex 0 stands for music on and 1 for off, matching how mode 10
                    // applies it at line 411.
                    if (musicEnabled) {
                        canvas.optionIndex = 0;
                    } else {
                        canvas.optionIndex = 1;
                    }
                } else if (canvas.nextScreenMode == BattleCanvas.MODE_SAVE_SLOTS) {
                }
            }
            // transitionFrame restarts here so that state 1 runs its own full count.
            canvas.transitionFrame = 0;
        } else if (canvas.transitionStage == 1) {
            // Stage 1 is the incoming half and uses the same step and limit as stage 3; for
            // example, style 0 takes another 9 calls. fadeCounter is cleared on every call of this
            // stage. At the end transitionFrame goes back to 0, and stage 0 lets run() handle
            // screen input again from the next pass.
            canvas.fadeCounter = 0;
            canvas.transitionFrame += transitionFrameSteps[canvas.transitionStyle];
            if (canvas.transitionFrame > transitionFrameLimits[canvas.transitionStyle]) {
                canvas.transitionFrame = 0;
                canvas.transitionStage--;
            }
        }
    }

    //线程主循环，更新游戏逻辑(状态机核心)
    public void run() {
        //循环主逻辑
        while (canvas.canRender) {
            //日志输出
            if (canvas.debugLog) {
                // Debug trace of screenMode and transitionFrame at the start of each pass. It is
                // printed only while debugLog is set, together with the matching finish line after
                // the repaint.
                System.out.println("runStatus = " + canvas.screenMode);
                System.out.println("intChangeStep = " + canvas.transitionFrame);
            }
            // frameCounter counts every pass, including transition and pause-menu passes. It wraps
            // from 9999 back to 0, so code reading it always sees a value from 0 to 9999.
            canvas.frameCounter++;
            if (canvas.frameCounter > 9999) {
                canvas.frameCounter = 0;
            }
            //帧率控制
            if (canvas.screenMode == BattleCanvas.MODE_LOGO || canvas.screenMode == BattleCanvas.MODE_SPLASH || canvas.screenMode == BattleCanvas.MODE_INTRO) {
                // Logo, splash and intro pass every 60 ms plus work time, and every other screen
                // every 40 ms. With 26 steps each, the three opening screens last about 26 × 60 =
                // 1560 ms apiece.
                delay(60);
            } else {
                delay(frameDelay);//当前是40毫秒
            }
            //退出选择处理
            if (canvas.pauseMenuShown) {
                // The pause menu has priority over both transitions and screen logic. While it is
                // shown, nothing else is updated this pass, and only the back key is read: it
                // hides the menu and clears cancelPressed as well.
                if (canvas.softRightFlag == 1) {
                    canvas.pauseMenuShown = false;
                    canvas.cancelPressed = 0;
                }
            }
            //状态转换
            else if (canvas.transitionStage != 0) {
                // A running transition takes the whole frame. No screen handles input until
                // transitionStage is back to 0.
                updateTransition();
            } else {
                // Exit happens in this order: canRender false stops the while loop,
                // controlMusic(3) releases the player, and game.quit() runs. The return leaves at
                // once, skipping this pass's clearInput, repaint and debug output.
                if (canvas.screenMode == BattleCanvas.MODE_EXIT) {
                    //游戏退出
                    canvas.canRender = false;
                    controlMusic(3);
                    game.quit();
                    return;
                } else if (canvas.screenMode == BattleCanvas.MODE_LOGO) {
                    // Logo and splash each hold for 26 passes, with animStep going from 1 to 26.
                    // Each then resets animStep so that the following screen counts from 0 again.
                    canvas.animStep++;
                    if (canvas.animStep > 25) {
                        canvas.screenMode = BattleCanvas.MODE_SPLASH;
                        canvas.animStep = 0;
                    }
                } else if (canvas.screenMode == BattleCanvas.MODE_SPLASH) {
                    canvas.animStep++;
                    if (canvas.animStep > 25) {
                        canvas.screenMode = BattleCanvas.MODE_INTRO;
                        canvas.animStep = 0;
                    }
                } else if (canvas.screenMode == BattleCanvas.MODE_INTRO) {
                    canvas.animStep++;
                    // introStep counts up together with animStep but is not reset in this branch,
                    // so it keeps the total number of intro passes after the intro ends.
                    canvas.introStep++;
                    if (canvas.animStep == 6) {
                    }
                    // After the last splash frame, phase 0 is entered through a transition that
                    // starts at transitionStage 3. Phase 0 then ends the transition without an incoming
                    // animation (line 80).
                    if (canvas.animStep > 25) {
                        canvas.nextScreenMode = BattleCanvas.MODE_TITLE;
                        canvas.animStep = 0;
                        canvas.transitionStage = 3;
                    }
                } else if (canvas.screenMode == BattleCanvas.MODE_TITLE) {
                    // Title screen. After 52 frames (about 2.1 s at 40 ms) the menu is entered at
                    // transitionStage 2, which skips the outgoing animation. During this time the back
                    // key turns music off and softLeft turns it on; either one sets soundChoiceMade.
                    // Neither key shortens the wait.
                    canvas.animStep++;
                    if (canvas.animStep >= 52) {
                        canvas.nextScreenMode = BattleCanvas.MODE_MAIN_MENU;
                        canvas.animStep = 0;
                        canvas.transitionStage = 2;
                    }
                    if (canvas.softRightFlag == 1) {
                        musicEnabled = false;
                        canvas.soundChoiceMade = true;
                    } else if (canvas.softLeftFlag == 1) {
                        musicEnabled = true;
                        canvas.soundChoiceMade = true;
                    }
                } else if (canvas.screenMode == BattleCanvas.MODE_MAIN_MENU) {
                    //游戏主菜单
                    if (canvas.arrowMode > 0) {
                        canvas.animStep++;
                    }
                    if (canvas.animStep > 6) {
                        canvas.animStep = 0;
                        canvas.arrowMode = 0;
                    }
                    // Up or left moves the cursor back. The adjustments that follow leave only
                    // entries 0 (only while paused), 1, 3, 4, 5 and 8 to land on. Entries 2 and 7
                    // step one further, 6 jumps to 5, and anything below 0 wraps to 8.
                    if (canvas.upPressed == 1 || canvas.leftPressed == 1) {
                        canvas.mainMenuEntry--;
                        canvas.arrowMode = 1;
                        canvas.animStep = 0;
                        // This skip must come before the wrap. Example with nothing paused: from 1
                        // the cursor goes to 0, this step moves it to -1, and the wrap then sends
                        // it to 8. From 8 it goes to 7, then 6, and ends on 5.
                        if (canvas.paused == false && canvas.mainMenuEntry == 0) {
                            canvas.mainMenuEntry--;
                        }
                        if (canvas.mainMenuEntry < 0) {
                            canvas.mainMenuEntry = 8;
                        }
                        if (canvas.mainMenuEntry == 7 || canvas.mainMenuEntry == 2) {
                            canvas.mainMenuEntry--;
                        }
                        if (canvas.mainMenuEntry == 6) {
                            canvas.mainMenuEntry = 5;
                        }
                    } else if (canvas.downPressed == 1 || canvas.rightPressed == 1) {
                        // Down mirrors this with the wrap first. 8 + 1 = 9 wraps to 0, which
                        // becomes 1 when nothing is paused. From 5, 6 becomes 8, and from 1, 2
                        // becomes 3, so the visible order is 1, 3, 4, 5, 8 with 0 added while
                        // paused.
                        canvas.mainMenuEntry++;
                        canvas.arrowMode = 2;
                        canvas.animStep = 0;
                        if (canvas.mainMenuEntry > 8) {
                            canvas.mainMenuEntry = 0;
                        }
                        if (canvas.mainMenuEntry == 7 || canvas.mainMenuEntry == 2) {
                            canvas.mainMenuEntry++;
                        }
                        if (canvas.paused == false && canvas.mainMenuEntry == 0) {
                            canvas.mainMenuEntry++;
                        }
                        if (canvas.mainMenuEntry == 6) {
                            canvas.mainMenuEntry = 8;
                        }
                    } else if (canvas.softLeftFlag == 1 || canvas.firePressed == 1) {
                        if (canvas.mainMenuEntry == 0) {
                            //继续游戏
                            canvas.nextScreenMode = BattleCanvas.MODE_PLAY;
                            // Continue copies savedGameState into battleState. When the transition
                            // reaches the play screen, battleState becomes gameState, so play
                            // resumes in the state that was recorded when the menu was opened from
                            // battle.
                            canvas.battleState = canvas.savedGameState;
                            canvas.transitionStage = 3;
                        } else if (canvas.mainMenuEntry == 1) {
                            //开始新游戏
                            canvas.setText("", 136);
                            canvas.paused = false;
                            canvas.nextScreenMode = BattleCanvas.MODE_PLAY;
                            canvas.battleState = 0;
                            canvas.transitionStage = 3;
                        } else if (canvas.mainMenuEntry == 5) {
                            {
                                // The help and promotion text screens open through a full
                                // transition. Their text is handed to setText when the transition
                                // swaps screens, not here.
                                canvas.nextScreenMode = BattleCanvas.MODE_HELP_TEXT;
                                canvas.transitionStage = 3;
                            }
                        } else if (canvas.mainMenuEntry == 6) {
                            {
                                canvas.nextScreenMode = BattleCanvas.MODE_PROMOTION_TEXT;
                                canvas.transitionStage = 3;
                            }
                        } else if (canvas.mainMenuEntry == 3) {
                            //存档
                            {
                                // The save screen opens with the slot cursor (listCursor) on slot 0
                                // and noticeShown cleared.
                                canvas.nextScreenMode = BattleCanvas.MODE_SAVE_SLOTS;
                                canvas.noticeShown = false;
                                canvas.transitionStage = 3;
                                canvas.listCursor = 0;
                            }
                        } else if (canvas.mainMenuEntry == 4) {
                            //音乐
                            {
                                // The music screen opens through a transition, which sets
                                // optionIndex from musicEnabled on the way in, so the screen
                                // starts on the current setting.
                                canvas.nextScreenMode = BattleCanvas.MODE_MUSIC;
                                canvas.transitionStage = 3;
                            }
                        } else if (canvas.mainMenuEntry == 8) {
                            //退出
                            canvas.screenMode = BattleCanvas.MODE_EXIT;
                        }
                    } else if (canvas.paused && canvas.softRightFlag == 1) {
                        //返回暂停的游戏
                        canvas.nextScreenMode = BattleCanvas.MODE_PLAY;
                        // Back resumes only while a game is paused. Like continue, it restores the
                        // gameState recorded in savedGameState.
                        canvas.battleState = canvas.savedGameState;
                        canvas.transitionStage = 3;
                    }
                } else if (canvas.screenMode == BattleCanvas.MODE_HELP_TEXT || canvas.screenMode == BattleCanvas.MODE_PROMOTION_TEXT) {
                    //文本界面翻页与返回
                    if (canvas.upPressed == 1) {
                        // Up and down scroll the text one step at a time. Scrolling is checked
                        // first, so a pass with both up and confirm only scrolls and does not
                        // leave.
                        canvas.scrollUp();
                    } else if (canvas.downPressed == 1) {
                        canvas.scrollDown();
                    } else if (canvas.softRightFlag == 1 || canvas.softLeftFlag == 1 || canvas.firePressed == 1) {
                        // Any of back, soft-left or fire returns to the main menu through a
                        // transition.
                        canvas.nextScreenMode = BattleCanvas.MODE_MAIN_MENU;
                        canvas.transitionStage = 3;
                    }
                } else if (canvas.screenMode == BattleCanvas.MODE_MUSIC) {
                    //音乐
                    if (canvas.leftPressed == 1 || canvas.rightPressed == 1) {
                        // Left or select toggles optionIndex between 0 (on) and 1 (off). Back
                        // leaves without applying the choice; confirm writes it to musicEnabled.
                        // Only the flag changes here; playback follows it the next time
                        // controlMusic(1) runs in battle.
                        canvas.optionIndex = (canvas.optionIndex + 1) % 2;
                        if (canvas.optionIndex == 0) {
                        }
                    }
                    if (canvas.softRightFlag == 1) {
                        canvas.nextScreenMode = BattleCanvas.MODE_MAIN_MENU;
                        canvas.transitionStage = 3;
                    } else if (canvas.softLeftFlag == 1 || canvas.firePressed == 1) {
                        canvas.nextScreenMode = BattleCanvas.MODE_MAIN_MENU;
                        canvas.transitionStage = 3;
                        if (canvas.optionIndex == 0) {
                            musicEnabled = true;
                        } else {
                            musicEnabled = false;
                        }
                    }
                } else if (canvas.screenMode == BattleCanvas.MODE_MENU) {
                    // The style picker animates its arrows the same way as the main menu:
                    // arrowMode marks the last move and animStep counts 7 passes before clearing
                    // it.
                    if (canvas.arrowMode > 0) {
                        canvas.animStep++;
                    }
                    if (canvas.animStep > 6) {
                        canvas.animStep = 0;
                        canvas.arrowMode = 0;
                    }
                    // Left and right are checked before back and confirm in one chain, so only one
                    // of these keys acts per pass.
                    if (canvas.leftPressed == 1) {
                        canvas.optionIndex--;
                        // optionIndex stays within 0 to 7.
                        canvas.optionIndex = Math.max(canvas.optionIndex, 0);
                        canvas.arrowMode = 1;
                    } else if (canvas.rightPressed == 1) {
                        canvas.optionIndex++;
                        canvas.optionIndex = Math.min(canvas.optionIndex, 7);
                        canvas.arrowMode = 2;
                    } else if (canvas.softRightFlag == 1) {
                        canvas.nextScreenMode = BattleCanvas.MODE_MAIN_MENU;
                        canvas.transitionStage = 3;
                    } else if (canvas.softLeftFlag == 1 || canvas.firePressed == 1) {
                        canvas.nextScreenMode = BattleCanvas.MODE_MAIN_MENU;
                        canvas.transitionStage = 3;
                        // Confirm also sets transitionStyle 6, which picks step 1 and limit 32 in
                        // updateTransition, so every following animated stage takes 33 frames
                        // until transitionStyle changes again.
                        canvas.transitionStyle = 6;
                    }
                } else if (canvas.screenMode == BattleCanvas.MODE_LEVEL_SELECT) {
                    //翻页选择
                    if (canvas.arrowMode > 0) {
                        canvas.animStep++;
                    }
                    if (canvas.animStep > 6) {
                        canvas.animStep = 0;
                        canvas.arrowMode = 0;
                    }
                    if (canvas.leftPressed == 1) {
                        canvas.optionIndex--;
                        canvas.optionIndex = Math.max(canvas.optionIndex, 1);
                        canvas.arrowMode = 1;
                    } else if (canvas.rightPressed == 1) {
                        canvas.optionIndex++;
                        canvas.optionIndex = Math.min(canvas.optionIndex, canvas.maxPage);
                        canvas.arrowMode = 2;
                    } else if (canvas.softRightFlag == 1) {
                        canvas.nextScreenMode = BattleCanvas.MODE_MAIN_MENU;
                        canvas.transitionStage = 3;
                    } else if (canvas.softLeftFlag == 1 || canvas.firePressed == 1) {
                        canvas.nextScreenMode = BattleCanvas.MODE_PLAY;
                        canvas.transitionStage = 3;
                        // Confirm enters phase 1 with the chosen page copied to scalingLevel.
                        // resetState is called here, and again in the transition when no game is
                        // paused.
                        canvas.scalingLevel = canvas.optionIndex;
                        canvas.resetState();
                    }
                } else if (canvas.screenMode == BattleCanvas.MODE_SAVE_SLOTS) {
                    //存档系统
                    if (canvas.softRightFlag == 1) {
                        // Back starts the return to the main menu, but the rest of this screen
                        // still runs in the same pass, including the slot cursor, the confirm
                        // check and tickFlash.
                        canvas.nextScreenMode = BattleCanvas.MODE_MAIN_MENU;
                        canvas.transitionStage = 3;
                    }
                    // listCursor moves over slots 0 to 2 before confirm reads it. A move and a
                    // confirm in the same pass therefore select the newly reached slot.
                    canvas.cycleListCursorVertically(0, 2);
                    if (canvas.firePressed == 1 || canvas.softLeftFlag == 1) {
                        // selectedSaveSlot is written on every confirm, even when the chosen slot
                        // turns out to hold no record.
                        canvas.selectedSaveSlot = canvas.listCursor;
                        // listCursor picks slot 0, 1 or 2. For a used slot, loadSelectedSaveSlot runs and
                        // phase 1 is entered with paused set, so line 181 keeps the state instead
                        // of resetting it. battleState is left as it is and becomes gameState.
                        // Picking an empty slot only sets noticeShown.
                        if ((canvas.hasRecordA && canvas.listCursor == 0)
                                || (canvas.hasRecordB && canvas.listCursor == 1)
                                || (canvas.hasRecordC && canvas.listCursor == 2)) {
                            canvas.loadSelectedSaveSlot();
                            canvas.recordFound = false;
                            canvas.paused = true;
                            canvas.nextScreenMode = BattleCanvas.MODE_PLAY;
                            canvas.transitionStage = 3;
                        } else {
                            canvas.noticeShown = true;
                        }
                    }
                    // tickFlash runs on every pass of this screen, whatever keys were pressed.
                    canvas.tickFlash();
                } else if (canvas.screenMode == BattleCanvas.MODE_PLAY && !canvas.isKeyHeld && !canvas.soundEnabled) {
                    //播放音乐
                    if (player != null && player.getState() != Player.STARTED) {
                        controlMusic(1);
                    }
                    // gameState 0 is the new-game setup, stepped by newGameStep: 0 shows the rules
                    // text, 1 picks difficulty, 2 picks the starting class, 3 shows the class
                    // description and 4 allocates stats.
                    if (canvas.gameState == 0) {
                        //游戏规则
                        if (canvas.newGameStep == 0) {
                            // The rules text is set on every pass. After 30 passes, about 1.2 s at
                            // 40 ms, the step advances with listCursor back at 0 for the
                            // difficulty list.
                            canvas.rulesTextTimer++;
                            if (canvas.rulesTextTimer == 30) {
                                canvas.rulesTextTimer = 0;
                                canvas.newGameStep++;
                                canvas.listCursor = 0;
                            }
                            canvas.setText(canvas.stageScript.introText, 186);
                        }
                        //难度等级选择
                        else if (canvas.newGameStep == 1) {
                            canvas.cycleListCursorVertically(0, 2);
                            if (canvas.firePressed == 1 || canvas.softLeftFlag == 1) {
                                canvas.difficulty = canvas.listCursor;
                                // Confirm stores the difficulty. The third option (listCursor 2)
                                // only advances while hellDifficultyUnlocked is set; otherwise the choice is
                                // stored and the screen stays.
                                if (canvas.listCursor < 2 || canvas.hellDifficultyUnlocked) {
                                    canvas.listCursor = 0;
                                    canvas.newGameStep++;
                                }
                            }
                            // Back from difficulty leaves setup for the main menu. It clears
                            // paused and stops the music with controlMusic(2).
                            if (canvas.softRightFlag == 1) {
                                canvas.nextScreenMode = BattleCanvas.MODE_MAIN_MENU;
                                canvas.transitionStage = 3;
                                canvas.paused = false;
                                controlMusic(2);
                            }
                        } else if (canvas.newGameStep == 2) {
                            canvas.setText("", 136);
                            // Confirm is read before this frame's cursor move at line 530, so
                            // startingClass uses the option shown in the previous frame.
                            if (canvas.firePressed == 1 || canvas.softLeftFlag == 1) {
                                canvas.newGameStep++;
                                // startingClass runs from 1 to 3 for listCursor 0 to 2.
                                canvas.startingClass = canvas.listCursor + 1;
                            }
                            // Back returns to difficulty without resetting listCursor, so the
                            // class cursor keeps its value if the player comes forward again.
                            if (canvas.softRightFlag == 1) {
                                canvas.newGameStep--;
                            }
                            // The horizontal cursor moves after the confirm check and keeps
                            // listCursor within 0 to 2.
                            canvas.cycleListCursorHorizontally(0, 2);
                        } else if (canvas.newGameStep == 3) {
                            // listCursor still holds the option chosen in step 2, so the text shown
                            // matches startingClass - 1.
                            if (canvas.listCursor == 0) {
                                canvas.setText(canvas.stageScript.cavalryDescription, 136);
                            }
                            if (canvas.listCursor == 1) {
                                canvas.setText(canvas.stageScript.infantryDescription, 136);
                            }
                            if (canvas.listCursor == 2) {
                                canvas.setText(canvas.stageScript.strategistDescription, 136);
                            }
                            // Confirm starts allocation on row 0 with every stat at its floor of
                            // 80 and 35 points to spend. Going back and forward again therefore
                            // discards any earlier allocation.
                            if (canvas.firePressed == 1 || canvas.softLeftFlag == 1) {
                                canvas.newGameStep++;
                                canvas.rowCursor = 0;
                                //确认按键后属性重置为初始值
                                canvas.attackValue = 80;
                                canvas.leadershipValue = 80;
                                canvas.intelligenceValue = 80;
                                canvas.remainingPoints = 35;
                            }
                            // Back returns to class choice. listCursor still holds the chosen
                            // class, so the same class is shown there.
                            if (canvas.softRightFlag == 1) {
                                canvas.newGameStep--;
                            }
                        }
                        //属性调整
                        else if (canvas.newGameStep == 4) {
                            // rowCursor picks the stat row: 0 for attack, 1 for leadership, 2 for
                            // intelligence.
                            canvas.setText("", 136);
                            canvas.cycleMenuIndex(0, 2);
                            // Either rightPressed or holdRight raises the selected stat by one
                            // point per pass. Each raise needs both a stat below 100 and at least
                            // one point left.
                            if (canvas.rightPressed == 1 || canvas.holdRight == 1) {
                                // Raising a stat costs one point and lowering it refunds one,
                                // always within 80 to 100. attackValue + leadershipValue + intelligenceValue +
                                // remainingPoints therefore stays at 275. Example: attack 90 and
                                // leadershipValue 85 leave 35 - 15 = 20 points. Confirm is accepted with
                                // points still unspent.
                                if (canvas.rowCursor == 0 && canvas.attackValue < 100 && canvas.remainingPoints > 0) {
                                    canvas.attackValue++;
                                    canvas.remainingPoints--;
                                }
                                if (canvas.rowCursor == 1 && canvas.leadershipValue < 100 && canvas.remainingPoints > 0) {
                                    canvas.leadershipValue++;
                                    canvas.remainingPoints--;
                                }
                                if (canvas.rowCursor == 2 && canvas.intelligenceValue < 100 && canvas.remainingPoints > 0) {
                                    canvas.intelligenceValue++;
                                    canvas.remainingPoints--;
                                }
                            }
                            // Left, pressed or held, refunds one point per pass, down to the floor
                            // of 80 for the selected stat.
                            if (canvas.leftPressed == 1 || canvas.holdLeft == 1) {
                                if (canvas.rowCursor == 0 && canvas.attackValue > 80) {
                                    canvas.attackValue--;
                                    canvas.remainingPoints++;
                                }
                                if (canvas.rowCursor == 1 && canvas.leadershipValue > 80) {
                                    canvas.leadershipValue--;
                                    canvas.remainingPoints++;
                                }
                                if (canvas.rowCursor == 2 && canvas.intelligenceValue > 80) {
                                    canvas.intelligenceValue--;
                                    canvas.remainingPoints++;
                                }
                            }
                            if (canvas.firePressed == 1 || canvas.softLeftFlag == 1) {
                                canvas.initRoster();
                                canvas.startStage();
                            }
                            if (canvas.softRightFlag == 1) {
                                canvas.newGameStep--;
                            }
                        }
                    }
                    //关卡小提示
                    if (canvas.gameState == 3) {
                        // Stages below 100 show storyTexts[stageId - 1], so stage 1 uses index 0.
                        // Stages 100 and above all share adventureNotice[0].
                        if (canvas.stageId < 100) {
                            canvas.setText(canvas.stageScript.storyTexts[canvas.stageId - 1], 186);
                        } else {
                            canvas.setText(canvas.stageScript.adventureNotice[0], 186);
                        }
                        // The story text holds for 100 passes, 4 s at 40 ms, unless confirm is
                        // pressed after pass 20. stateTimer is reset before initStage, so the next
                        // timed state counts from 0.
                        canvas.stateTimer++;
                        if (canvas.stateTimer == 100 || (canvas.stateTimer > 20 && canvas.firePressed == 1)) {
                            canvas.stateTimer = 0;
                            canvas.initStage();
                        }
                    }
                    //战斗中
                    if (canvas.gameState == 1) {
                        //打开菜单
                        if (canvas.softLeftFlag == 1) {
                            // Opening the menu stops the music and stores gameState (1) in
                            // savedGameState so that continue returns to battle. The rest of this
                            // frame's battle logic still runs; the transition starts on the next
                            // frame.
                            controlMusic(2);
                            canvas.nextScreenMode = BattleCanvas.MODE_MAIN_MENU;
                            canvas.animStep = 0;
                            canvas.transitionStage = 3;
                            canvas.savedGameState = canvas.gameState;
                            canvas.paused = true;
                            canvas.battleState = -1;
                        }
                        //光标移动
                        if (canvas.actionState >= 0 && canvas.actionState != 2 && canvas.actionState != 4 && canvas.actionState != 5 && canvas.actionState < 10
                                || canvas.actionState == 61
                                || canvas.actionState == 63 || canvas.actionState == 65 || canvas.actionState == 67 || canvas.actionState == 69 || canvas.actionState == 71 || canvas.actionState == 73
                                || canvas.actionState == 81 || canvas.actionState == 83 || canvas.actionState == 85 || canvas.actionState == 87 || canvas.actionState == 89 || canvas.actionState == 91 || canvas.actionState == 93 || canvas.actionState == 95
                                || canvas.actionState == 201 || canvas.actionState == 201 || canvas.actionState == 203 || canvas.actionState == 205 || canvas.actionState == 207
                                || canvas.actionState == 221 || canvas.actionState == 223 || canvas.actionState == 225 || canvas.actionState == 227 || canvas.actionState == 401) {
                            canvas.updateCursor();
                        }
                        //召唤处理
                        if (canvas.actionState == 0 && canvas.activeEnemyRangeShown == 0 && canvas.activeMonsterRangeShown == 0 || canvas.actionState == 101 && canvas.enemyTurnState == 0 || canvas.actionState == -1) {
                            canvas.savedAction = canvas.actionState;
                            // actionState is set to 302 before the trigger id is matched. Each
                            // matching branch clears summonTriggerId and summonPending together,
                            // so its reward is granted only once per trigger.
                            if (canvas.summonPending) {
                                canvas.actionState = 302;
                                if (canvas.summonTriggerId == 0) {
                                    System.out.println("rrrrrrrrrrrrrrrrrrrrrr");
                                    // summonTriggerId 0 means random summons. randomSummonsLeft counts them down;
                                    // on reaching 0 it is refilled to 3 and summonPending is cleared.
                                    // Starting from 3, this gives three random summons, one per
                                    // idle pass.
                                    canvas.randomSummonsLeft--;
                                    if (canvas.randomSummonsLeft == 0) {
                                        canvas.randomSummonsLeft = 3;
                                        canvas.summonPending = false;
                                    }
                                    System.out.println("aaaaass");
                                    // grantRandomItem runs for every random summon, including the
                                    // one that refills randomSummonsLeft to 3.
                                    canvas.grantRandomItem();
                                } else if (canvas.summonTriggerId == 113) {
                                    // Id 113 pays out on stages 2, 3 and 11, each with its own
                                    // grantItem arguments. On any other stage this branch changes
                                    // nothing.
                                    if (canvas.stageId == 2) {
                                        canvas.summonTriggerId = 0;
                                        canvas.summonPending = false;
                                        canvas.grantItem(4, 13);
                                    }
                                    if (canvas.stageId == 3) {
                                        canvas.summonTriggerId = 0;
                                        canvas.summonPending = false;
                                        canvas.grantItem(3, 9);
                                    }
                                    if (canvas.stageId == 11) {
                                        canvas.summonTriggerId = 0;
                                        canvas.summonPending = false;
                                        canvas.grantItem(4, 45);
                                    }
                                } else if (canvas.summonTriggerId == 111) {
                                    // Ids 111, 122, 130 and 132 pay out only on the stages named
                                    // in their branches. Id 130 has two stage groups: 3, and then
                                    // 10 or 20.
                                    if (canvas.stageId == 3) {
                                        canvas.summonTriggerId = 0;
                                        canvas.summonPending = false;
                                        canvas.grantItem(3, 8);
                                    }
                                } else if (canvas.summonTriggerId == 122) {
                                    if (canvas.stageId == 11) {
                                        canvas.summonTriggerId = 0;
                                        canvas.summonPending = false;
                                        canvas.grantItem(2, 15);
                                    }
                                } else if (canvas.summonTriggerId == 130) {
                                    if (canvas.stageId == 3) {
                                        canvas.summonTriggerId = 0;
                                        canvas.summonPending = false;
                                        canvas.grantItem(1, 47);
                                    }
                                    if (canvas.stageId == 20 || canvas.stageId == 10) {
                                        canvas.summonTriggerId = 0;
                                        canvas.summonPending = false;
                                        canvas.grantItem(1, 51);
                                    }
                                } else if (canvas.summonTriggerId == 132) {
                                    if (canvas.stageId == 7) {
                                        canvas.summonTriggerId = 0;
                                        canvas.summonPending = false;
                                        canvas.grantItem(1, 50);
                                    }
                                } else if (canvas.summonTriggerId == 13) {
                                    // Ids 11 to 14 pay out on any stage below 21, with one fixed
                                    // grantItem pair per id.
                                    if (canvas.stageId < 21) {
                                        canvas.summonTriggerId = 0;
                                        canvas.summonPending = false;
                                        canvas.grantItem(1, 57);
                                    }
                                } else if (canvas.summonTriggerId == 11) {
                                    if (canvas.stageId < 21) {
                                        canvas.summonTriggerId = 0;
                                        canvas.summonPending = false;
                                        canvas.grantItem(1, 58);
                                    }
                                } else if (canvas.summonTriggerId == 14) {
                                    if (canvas.stageId < 21) {
                                        canvas.summonTriggerId = 0;
                                        canvas.summonPending = false;
                                        canvas.grantItem(1, 56);
                                    }
                                } else if (canvas.summonTriggerId == 12) {
                                    if (canvas.stageId < 21) {
                                        canvas.summonTriggerId = 0;
                                        canvas.summonPending = false;
                                        canvas.grantItem(1, 55);
                                    }
                                }
                            }
                        }
                        //空闲状态下的光标与单位切换
                        if (canvas.actionState == 0 && canvas.activeEnemyRangeShown == 0 && canvas.activeMonsterRangeShown == 0 || canvas.actionState == 101 && canvas.enemyTurnState == 0) {
                            // In the enemy-phase idle case, checkTurnEnd runs first.
                            // findAttackTarget then runs on every idle pass, before the summon
                            // event and key handling below.
                            if (canvas.actionState == 101 && canvas.enemyTurnState == 0) {
                                canvas.checkTurnEnd();
                            }
                            canvas.findAttackTarget();
                            // stageEvent is set when a summon is confirmed at line 2313. The next
                            // idle frame consumes it and jumps to state 500 with waitTimer reset.
                            if ((canvas.actionState == 0 || canvas.actionState == 101 && canvas.enemyTurnState == 0) && canvas.stageEvent) {
                                canvas.stageEvent = false;
                                canvas.actionState = 500;
                                canvas.waitTimer = 0;
                            }
                            //选择下一个可行动的单位
                            if (canvas.keyZeroPressed == 1 && canvas.actionState == 0) {
                                // Finds the next unit after nextReadyHeroIndex that is present (unitId not
                                // 0), alive and still able to act, wrapping past the end. The scan
                                // is capped at partySize steps; when no unit qualifies, nextReadyHeroIndex
                                // ends at 0. The cursor then jumps to that unit, on row gridY + 1.
                                canvas.nextReadyHeroIndex++;
                                if (canvas.nextReadyHeroIndex >= canvas.partySize) {
                                    canvas.nextReadyHeroIndex = 0;
                                }
                                int checkedCount = 0;
                                // Example with partySize 3 and the search starting at index 1:
                                // indexes 1, 2 and 0 are tried in that order, and the loop stops
                                // at the first that qualifies.
                                while (checkedCount < canvas.partySize) {
                                    if (canvas.partyHeroes[canvas.nextReadyHeroIndex].unitId != 0 && !canvas.partyHeroes[canvas.nextReadyHeroIndex].dead && canvas.partyHeroes[canvas.nextReadyHeroIndex].canAct) {
                                        break;
                                    }
                                    canvas.nextReadyHeroIndex++;
                                    if (checkedCount == canvas.partySize - 1) {
                                        canvas.nextReadyHeroIndex = 0;
                                    }
                                    if (canvas.nextReadyHeroIndex >= canvas.partySize) {
                                        canvas.nextReadyHeroIndex = 0;
                                    }
                                    checkedCount++;
                                }
                                // A final bound check, so the index used for the cursor jump below
                                // is never at or past partySize.
                                if (canvas.nextReadyHeroIndex >= canvas.partySize) {
                                    canvas.nextReadyHeroIndex = 0;
                                }
                                // Cursor rows run one above grid rows: cursorRow = gridY + 1.
                                // cells are indexed [row][col] in cursor rows, which is why the
                                // move and attack checks in this file add or subtract 1 on rows.
                                canvas.cursorCol = canvas.partyHeroes[canvas.nextReadyHeroIndex].gridX;
                                canvas.cursorRow = canvas.partyHeroes[canvas.nextReadyHeroIndex].gridY + 1;
                            }
                            if (canvas.actionState == 0) {
                                if (canvas.keySevenPressed == 1) {
                                    // digit5 enters state -2 with exitRequested set, so the banner
                                    // returns to idle (through -3 when a lure is active).
                                    // retryFlag keeps roundNumber from advancing in state -2.
                                    canvas.retryFlag = true;
                                    canvas.actionState = -2;
                                    canvas.exitRequested = true;
                                }
                                // Back on idle opens the end-turn question as state 199. Unlike
                                // state 99, answering no there does not set endTurnDeclined.
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 199;
                                }
                            }
                        }
                        //玩家回合
                        if (canvas.activeUnit >= 0) {
                            // Actions for the selected hero begin in idle. cursorRow 0 blocks both
                            // the info menu and the move range.
                            if (canvas.actionState == 0) {
                                if (canvas.cursorRow > 0) {
                                    // keyOne opens the info menu (state 11) on row 0. The unit's
                                    // weapon and armor totals are recomputed first.
                                    if (canvas.keyOnePressed == 1) {
                                        canvas.listCursor = 0;
                                        canvas.actionState = 11;
                                        canvas.partyHeroes[canvas.activeUnit].heroWeapon.computeTotals();
                                        canvas.partyHeroes[canvas.activeUnit].heroArmor.computeTotals();
                                    }
                                    //确认选择是否移动
                                    if (canvas.firePressed == 1) {
                                        canvas.actionState = 1;
                                        // moveStartCol and moveStartRow remember the tile the unit starts
                                        // from. Cancelling in state 2 moves both the unit and the
                                        // cursor back there.
                                        canvas.moveStartCol = canvas.cursorCol;
                                        canvas.moveStartRow = canvas.cursorRow;
                                        // The move range is worked out again on every confirm,
                                        // from base move, accessory moveBonus, penalty and modifier.
                                        // Reachable tiles are then marked from the unit's current
                                        // grid position.
                                        canvas.partyHeroes[canvas.activeUnit].heroMoveRange = canvas.calcMovementValue(canvas.partyHeroes[canvas.activeUnit].heroBaseMove, canvas.partyHeroes[canvas.activeUnit].heroAccessory.moveBonus, canvas.partyHeroes[canvas.activeUnit].heroMoveBuff, canvas.partyHeroes[canvas.activeUnit].heroMoveDebuff);
                                        canvas.computeReachableTiles(canvas.partyHeroes[canvas.activeUnit].heroMoveRange, canvas.partyHeroes[canvas.activeUnit].gridX, canvas.partyHeroes[canvas.activeUnit].gridY);
                                    }
                                }
                            }
                            //移动选择
                            else if (canvas.actionState == 1) {
                                //移动确认
                                if (canvas.firePressed == 1 && canvas.partyHeroes[canvas.activeUnit].canAct && canvas.cells[canvas.cursorRow][canvas.cursorCol].inMoveRange) {
                                    canvas.actionState = 2;
                                    // savedFacing holds the facing from before the move; both cancel
                                    // paths in state 2 write it back.
                                    canvas.savedFacing = canvas.partyHeroes[canvas.activeUnit].facing;
                                    //移动过
                                    if (canvas.cursorCol != canvas.partyHeroes[canvas.activeUnit].gridX || canvas.cursorRow != canvas.partyHeroes[canvas.activeUnit].gridY + 1) {
                                        canvas.pathMoving = true;
                                        canvas.endTurnDeclined = false;
                                        // The destination goes into slot 0 of the path.
                                        // Coordinates are stored as bytes, so their values must
                                        // stay within -128 to 127.
                                        canvas.pathCols[0] = (byte) canvas.cursorCol;
                                        canvas.pathRows[0] = (byte) canvas.cursorRow;
                                        canvas.savedFacing = canvas.partyHeroes[canvas.activeUnit].facing;
                                        canvas.collectNeighbors(canvas.cursorCol, canvas.cursorRow);
                                        canvas.pathCols[1] = canvas.queuedCols[0];
                                        canvas.pathRows[1] = canvas.queuedRows[0];
                                        canvas.pathLength = 1;
                                        int pathStep = 2;
                                        // Walks the path back from the destination one neighbour
                                        // at a time. Index 0 holds the destination; from index 1
                                        // on, pathCols takes queuedCols[0] and pathRows takes
                                        // queuedRows[0]. The walk stops when that frontier
                                        // equals the unit's own tile (gridX, gridY + 1), and
                                        // pathLength becomes the number of stored entries.
                                        // Example: a unit two tiles away stores the destination,
                                        // the middle tile and its own tile, so the check at pathStep = 3
                                        // sets pathLength to 3. If the unit's tile is not met by pathStep
                                        // = 19, pathLength keeps the 1 set above and 20 entries
                                        // are written, so both arrays need at least 20 slots.
                                        while (pathStep < 20) {
                                            if (canvas.partyHeroes[canvas.activeUnit].gridX == canvas.queuedCols[0] && canvas.partyHeroes[canvas.activeUnit].gridY + 1 == canvas.queuedRows[0]) {
                                                canvas.pathLength = pathStep;
                                                break;
                                            }
                                            canvas.collectNeighbors(canvas.queuedCols[0], canvas.queuedRows[0]);
                                            canvas.pathCols[pathStep] = canvas.queuedCols[0];
                                            canvas.pathRows[pathStep] = canvas.queuedRows[0];
                                            pathStep++;
                                        }
                                    }
                                    //未移动过
                                    else {
                                        // Confirming on the unit's own tile skips path building.
                                        // With pathLength 0, pathIndex is 0 at once, so the action
                                        // menu accepts confirm on the very next pass.
                                        canvas.pathCols[0] = (byte) canvas.cursorCol;
                                        canvas.pathRows[0] = (byte) canvas.cursorRow;
                                        canvas.queuedCount = 0;
                                        canvas.pathLength = 0;
                                        canvas.moveDone = true;
                                        canvas.pathMoving = false;
                                    }
                                    // pathIndex takes the path length and counts down while the
                                    // unit walks in state 2. The action menu in state 2 accepts
                                    // confirm only once pathIndex is 0 (the walk has finished).
                                    canvas.pathIndex = canvas.pathLength;
                                    canvas.listCursor = 0;
                                }
                                // Back in move selection returns to idle with the cursor back on
                                // the unit's tile. moveStartCol and moveStartRow are left as they
                                // were.
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 0;
                                    canvas.cursorCol = canvas.partyHeroes[canvas.activeUnit].gridX;
                                    canvas.cursorRow = canvas.partyHeroes[canvas.activeUnit].gridY + 1;
                                }
                            }
                            //动作选择
                            else if (canvas.actionState == 2) {
                                // The action menu has six rows, 0 to 5: attack, skill, item,
                                // equipment, end action and cancel, as the branches below number
                                // them.
                                canvas.cycleListCursorVertically(0, 5);
                                //返回移动选择，恢复原位置
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 1;
                                    canvas.pathMoving = false;
                                    canvas.endTurnDeclined = false;
                                    canvas.partyHeroes[canvas.activeUnit].facing = canvas.savedFacing;
                                    canvas.cursorCol = canvas.moveStartCol;
                                    canvas.cursorRow = canvas.moveStartRow;
                                    canvas.partyHeroes[canvas.activeUnit].gridX = canvas.cursorCol;
                                    canvas.partyHeroes[canvas.activeUnit].gridY = canvas.cursorRow - 1;
                                }
                                if (canvas.firePressed == 1 && canvas.pathIndex == 0) {
                                    //攻击
                                    if (canvas.listCursor == 0) {
                                        canvas.actionState = 3;
                                        canvas.chosenAction = 0;
                                    }
                                    //技能
                                    if (canvas.listCursor == 1 && canvas.partyHeroes[canvas.activeUnit].heroTroopClass >= 2 && canvas.partyHeroes[canvas.activeUnit].heroTroopClass <= 5) {
                                        canvas.actionState = 60;
                                        canvas.rowCursor = 1;
                                        canvas.chosenAction = 1;
                                        canvas.pageIndex = 1;
                                    }
                                    //道具
                                    if (canvas.listCursor == 2) {
                                        // Items open on page 1, row 0.
                                        canvas.chosenAction = 2;
                                        canvas.actionState = 400;
                                        canvas.pageIndex = 1;
                                        canvas.rowCursor = 0;
                                        canvas.pageIndex = 1;
                                    }
                                    //装备
                                    if (canvas.listCursor == 3) {
                                        // Equipment calls refreshEquipmentSlots and opens on row 0
                                        // of its three-row menu, page 1.
                                        canvas.listCursor = 0;
                                        canvas.rowCursor = 0;
                                        canvas.chosenAction = 3;
                                        canvas.actionState = -22;
                                        canvas.refreshEquipmentSlots();
                                        canvas.pageIndex = 1;
                                    }
                                    //精灵回合结束
                                    if (canvas.listCursor == 4) {
                                        // Ends the unit's action without attacking. canAct is
                                        // cleared, then checkChestTrigger runs before checkTurnEnd.
                                        canvas.chosenAction = 4;
                                        canvas.actionState = 0;
                                        if (canvas.actionState == 0) {
                                            canvas.partyHeroes[canvas.activeUnit].canAct = false;
                                        }
                                        canvas.checkChestTrigger();
                                        canvas.checkTurnEnd();
                                    }
                                    //取消
                                    if (canvas.listCursor == 5) {
                                        // The cancel row repeats the back-key restore and returns
                                        // to move selection.
                                        canvas.chosenAction = 5;
                                        canvas.actionState = 1;
                                        canvas.pathMoving = false;
                                        canvas.endTurnDeclined = false;
                                        canvas.partyHeroes[canvas.activeUnit].facing = canvas.savedFacing;
                                        canvas.cursorCol = canvas.moveStartCol;
                                        canvas.cursorRow = canvas.moveStartRow;
                                        canvas.partyHeroes[canvas.activeUnit].gridX = canvas.cursorCol;
                                        canvas.partyHeroes[canvas.activeUnit].gridY = canvas.cursorRow - 1;
                                    }
                                }
                            }
                            //装备菜单
                            else if (canvas.actionState == -22) {
                                // Equipment menu: row 0 opens list 22 with subMode 0 to equip. Row
                                // 1 opens the unequip list in state -113. Row 2 opens list 22 with
                                // subMode 2, where fire resets and compacts inventory entries.
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 2;
                                    canvas.listCursor = 0;
                                }
                                // Cancel resets listCursor before this move, so the action menu
                                // reopens on row 0.
                                canvas.cycleListCursorVertically(0, 2);
                                if (canvas.firePressed == 1) {
                                    if (canvas.listCursor == 0) {
                                        canvas.subMode = 0;
                                        canvas.actionState = 22;
                                        canvas.listCursor = 0;
                                    }
                                    if (canvas.listCursor == 1) {
                                        canvas.rowCursor = 1;
                                        canvas.actionState = -113;
                                    }
                                    if (canvas.listCursor == 2) {
                                        canvas.subMode = 2;
                                        canvas.actionState = 22;
                                        canvas.listCursor = 0;
                                    }
                                }
                            } else if (canvas.actionState == -113) {
                                // Unequip list: rowCursor 1 to 4 is weapon, armor, helmet or
                                // accessory. A part can be taken off only when its label or name
                                // differs from the 未装备 text. Each choice opens a yes/no prompt in
                                // states 54 to 57 with rowCursor reset to 1.
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = -22;
                                }
                                canvas.cycleMenuIndex(1, 4);
                                //二级菜单：选择要卸下的已装备部位
                                if (canvas.firePressed == 1) {
                                    if (canvas.rowCursor == 1 && canvas.activeUnit >= 0 && canvas.partyHeroes[canvas.activeUnit].heroWeapon.label != "未装备") {
                                        canvas.rowCursor = 1;
                                        canvas.actionState = 54;
                                    }
                                    if (canvas.rowCursor == 2 && canvas.activeUnit >= 0 && canvas.partyHeroes[canvas.activeUnit].heroArmor.name != "未装备") {
                                        canvas.rowCursor = 1;
                                        canvas.actionState = 55;
                                    }
                                    if (canvas.rowCursor == 3 && canvas.activeUnit >= 0 && canvas.partyHeroes[canvas.activeUnit].heroHelmet.name != "未装备") {
                                        canvas.rowCursor = 1;
                                        canvas.actionState = 56;
                                    }
                                    if (canvas.rowCursor == 4 && canvas.activeUnit >= 0 && canvas.partyHeroes[canvas.activeUnit].heroAccessory.name != "未装备") {
                                        canvas.rowCursor = 1;
                                        canvas.actionState = 57;
                                    }
                                }
                            } else if (canvas.actionState == 54) {
                                // Yes/no prompt: left sets confirmChoice 0 (yes) and right sets 1
                                // (no). Fire acts on whichever choice is current.
                                if (canvas.leftPressed == 1) {
                                    canvas.confirmChoice = 0;
                                }
                                if (canvas.rightPressed == 1) {
                                    canvas.confirmChoice = 1;
                                }
                                if (canvas.firePressed == 1) {
                                    if (canvas.confirmChoice == 0) {
                                        //背包已满
                                        if (canvas.weaponCount >= canvas.capacity - 1) {
                                            canvas.actionState = 1122;
                                        }
                                        //背包未满
                                        else {
                                            // The count rises first, so the copy lands in the new
                                            // last slot. Example: 4 stored weapons make
                                            // weaponCount 5 and fill weaponSlots[4]. The equipped
                                            // weapon is then reset in place, and the prompt
                                            // returns to the unequip list.
                                            canvas.weaponCount++;
                                            uiScreen.copyWeapon(canvas.weaponSlots[canvas.weaponCount - 1], canvas.partyHeroes[canvas.activeUnit].heroWeapon);
                                            canvas.partyHeroes[canvas.activeUnit].heroWeapon.reset();
                                            canvas.actionState = -113;
                                        }
                                    }
                                    if (canvas.confirmChoice == 1) {
                                        canvas.actionState = -113;
                                    }
                                }
                            } else if (canvas.actionState == 55) {
                                if (canvas.leftPressed == 1) {
                                    canvas.confirmChoice = 0;
                                }
                                if (canvas.rightPressed == 1) {
                                    canvas.confirmChoice = 1;
                                }
                                if (canvas.firePressed == 1) {
                                    if (canvas.confirmChoice == 0) {
                                        //背包已满
                                        if (canvas.armorCount >= canvas.capacity - 1) {
                                            canvas.actionState = 1122;
                                        } else {
                                            System.out.println("wuqiMAX" + canvas.weaponCount);
                                            canvas.armorCount++;
                                            canvas.copyGear(canvas.armorInventory[canvas.armorCount - 1], canvas.partyHeroes[canvas.activeUnit].heroArmor);
                                            canvas.partyHeroes[canvas.activeUnit].heroArmor.reset();
                                            canvas.actionState = -113;
                                        }
                                    }
                                    if (canvas.confirmChoice == 1) {
                                        canvas.actionState = -113;
                                    }
                                }
                            } else if (canvas.actionState == 56) {
                                if (canvas.leftPressed == 1) {
                                    canvas.confirmChoice = 0;
                                }
                                if (canvas.rightPressed == 1) {
                                    canvas.confirmChoice = 1;
                                }
                                if (canvas.firePressed == 1) {
                                    if (canvas.confirmChoice == 0) {
                                        //背包已满
                                        if (canvas.helmetCount >= canvas.capacity - 1) {
                                            canvas.actionState = 1122;
                                        } else {
                                            System.out.println("wuqiMAX" + canvas.weaponCount);
                                            canvas.helmetCount++;
                                            canvas.copySkill(canvas.helmetInventory[canvas.helmetCount - 1], canvas.partyHeroes[canvas.activeUnit].heroHelmet);
                                            canvas.partyHeroes[canvas.activeUnit].heroHelmet.reset();
                                            canvas.actionState = -113;
                                        }
                                    }
                                    if (canvas.confirmChoice == 1) {
                                        canvas.actionState = -113;
                                    }
                                }
                            } else if (canvas.actionState == 57) {
                                if (canvas.leftPressed == 1) {
                                    canvas.confirmChoice = 0;
                                }
                                if (canvas.rightPressed == 1) {
                                    canvas.confirmChoice = 1;
                                }
                                if (canvas.firePressed == 1) {
                                    if (canvas.confirmChoice == 0) {
                                        //背包已满
                                        if (canvas.accessoryCount >= canvas.capacity - 1) {
                                            canvas.actionState = 1122;
                                        } else {
                                            System.out.println("wuqiMAX" + canvas.weaponCount);
                                            canvas.accessoryCount++;
                                            canvas.copySkill(canvas.accessoryInventory[canvas.accessoryCount - 1], canvas.partyHeroes[canvas.activeUnit].heroAccessory);
                                            canvas.partyHeroes[canvas.activeUnit].heroAccessory.reset();
                                            canvas.actionState = -113;
                                        }
                                    }
                                    if (canvas.confirmChoice == 1) {
                                        canvas.actionState = -113;
                                    }
                                }
                            }
                            //攻击范围选择
                            else if (canvas.actionState == 3) {
                                //取消攻击
                                if (canvas.cancelPressed == 1) {
                                    // Cancelling the attack copies pathIndex into pathLength
                                    // and returns to the action menu on option 0.
                                    canvas.pathLength = canvas.pathIndex;
                                    canvas.actionState = 2;
                                    canvas.listCursor = 0;
                                }
                                if (canvas.firePressed == 1) {
                                    // The first collection uses radius 0, so it only finds what
                                    // stands on the cursor tile. If the attack is valid, both
                                    // lists are rebuilt with heroAttackArea to take in everything
                                    // around that tile.
                                    canvas.collectEnemyUnitsInRange(0, canvas.cursorCol, canvas.cursorRow - 1);
                                    canvas.collectMonstersInRange(0, canvas.cursorCol, canvas.cursorRow - 1);
                                    // A plain attack needs the cursor at exactly attackRange tiles
                                    // by Manhattan distance, not at most that. With attackRange 1
                                    // only the four adjacent tiles qualify; with 2 the adjacent
                                    // tiles are excluded. Something must also stand on the tile:
                                    // nearbyEnemyUnitCount counts units listed in nearbyEnemyUnitIndices, and
                                    // nearbyMonsterCount counts enemies listed in nearbyMonsterIndices.
                                    if (Math.abs((canvas.partyHeroes[canvas.activeUnit].gridY + 1) - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) == canvas.partyHeroes[canvas.activeUnit].heroAttackRange && (canvas.nearbyEnemyUnitCount > 0 || canvas.nearbyMonsterCount > 0)) {
                                        canvas.canAttack = true;
                                        if (canvas.nearbyEnemyUnitCount > 0) {
                                            // When both kinds are present, targetIsEnemy ends
                                            // true, because the enemies check runs second. Each
                                            // primary target is the first entry of its list, or -1
                                            // when that list is empty.
                                            canvas.targetIsEnemy = false;
                                            canvas.primaryUnitTarget = canvas.nearbyEnemyUnitIndices[0];
                                        } else {
                                            canvas.primaryUnitTarget = -1;
                                        }
                                        if (canvas.nearbyMonsterCount > 0) {
                                            canvas.targetIsEnemy = true;
                                            canvas.primaryMonsterTarget = canvas.nearbyMonsterIndices[0];
                                        } else {
                                            canvas.primaryMonsterTarget = -1;
                                        }
                                        canvas.collectEnemyUnitsInRange(canvas.partyHeroes[canvas.activeUnit].heroAttackArea, canvas.cursorCol, canvas.cursorRow - 1);
                                        canvas.collectMonstersInRange(canvas.partyHeroes[canvas.activeUnit].heroAttackArea, canvas.cursorCol, canvas.cursorRow - 1);
                                    }
                                    //未选择攻击目标
                                    else {
                                        canvas.canAttack = false;
                                    }
                                    //攻击
                                    if (canvas.canAttack && (canvas.nearbyEnemyUnitCount > 0 || canvas.nearbyMonsterCount > 0)) {
                                        //计算精灵攻击力和防御力
                                        canvas.hasKills = false;
                                        canvas.actionState = 4;
                                        canvas.rollHeroAttackFlags();
                                        // Facing turns toward the target: 0 when its column is
                                        // smaller, 1 when greater, and unchanged in the same
                                        // column.
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        // Attack and defense are recomputed on every attack from
                                        // the base stat, troop class, level, equipment bonuses,
                                        // buff and debuff.
                                        canvas.partyHeroes[canvas.activeUnit].heroAttack = canvas.calcAttackValue(canvas.partyHeroes[canvas.activeUnit].strength, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroWeapon.totalA, canvas.partyHeroes[canvas.activeUnit].heroHelmet.attackBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.attackBonus, canvas.partyHeroes[canvas.activeUnit].heroAttackBuff, canvas.partyHeroes[canvas.activeUnit].heroAttackDebuff);
                                        canvas.partyHeroes[canvas.activeUnit].defense = canvas.calcDefenseValue(canvas.partyHeroes[canvas.activeUnit].leadership, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroArmor.totalA, canvas.partyHeroes[canvas.activeUnit].heroHelmet.defenseBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.defenseBonus, canvas.partyHeroes[canvas.activeUnit].heroDefenseBuff, canvas.partyHeroes[canvas.activeUnit].heroDefenseDebuff);
                                        // applyCounterAttack runs before applyDamageToEnemyUnits,
                                        // and both run before the enemy damage below is worked
                                        // out.
                                        canvas.applyCounterAttack();
                                        canvas.applyDamageToEnemyUnits();
                                        canvas.allDone = false;
                                        // Damage for each enemy is worked out now and applied at
                                        // tick 10: heroAttack - monsterDefense × (100 +
                                        // terrainBonus) / 100, at least 1. Example: attack 50,
                                        // defense 30 and terrain 20 give 50 - 36 = 14. Attack 30
                                        // gives -6, clamped to 1. monsterDamage is indexed by list
                                        // position i.
                                        for (int i = 0; i < canvas.nearbyMonsterCount; i++) {
                                            canvas.computeMonsterStats(canvas.nearbyMonsterIndices[i]);
                                            canvas.enemies[canvas.nearbyMonsterIndices[i]].monsterWasHit = true;
                                            // terrainBonus comes from the cell under the enemy, at
                                            // row tileY + 1 in cursor rows.
                                            canvas.enemies[canvas.nearbyMonsterIndices[i]].terrainBonus = canvas.cells[canvas.enemies[canvas.nearbyMonsterIndices[i]].tileY + 1][canvas.enemies[canvas.nearbyMonsterIndices[i]].tileX].terrainDefensePercent;
                                            canvas.monsterDamage[i] = canvas.partyHeroes[canvas.activeUnit].heroAttack - (canvas.enemies[canvas.nearbyMonsterIndices[i]].monsterDefense * (100 + canvas.enemies[canvas.nearbyMonsterIndices[i]].terrainBonus) / 100);
                                            if (canvas.monsterDamage[i] < 1) {
                                                canvas.monsterDamage[i] = 1;
                                            }
                                        }
                                        canvas.fallenMonsterCount = 0;
                                    }
                                    //被攻击
                                    canvas.hitTargetCount = 0;
                                    canvas.deadCount = 0;
                                    for (int i = 0; i < canvas.nearbyEnemyUnitCount; i++) {
                                        // Every unit in nearbyEnemyUnitIndices is marked enemyWasHit so that state
                                        // 4 grants it skill experience at tick 11.
                                        canvas.units[canvas.nearbyEnemyUnitIndices[i]].enemyWasHit = true;
                                        // Only enemyCounterPending units strike back, and the flag is cleared
                                        // here. hitTargets and counterDamage are filled in counter
                                        // order, and hitTargetCount ends as the number of counters.
                                        if (canvas.units[canvas.nearbyEnemyUnitIndices[i]].enemyCounterPending) {
                                            canvas.accumulateEnemyBarOnHit(canvas.nearbyEnemyUnitIndices[i], canvas.activeUnit);
                                            canvas.units[canvas.nearbyEnemyUnitIndices[i]].enemyCounterPending = false;
                                            canvas.hitTargets[canvas.hitTargetCount] = canvas.nearbyEnemyUnitIndices[i];
                                            // The counter uses the unit's attack, recomputed from
                                            // its own stats and gear. The hero's defense is also
                                            // recomputed for each counter.
                                            canvas.units[canvas.hitTargets[canvas.hitTargetCount]].enemyAttack = canvas.calcAttackValue(canvas.units[canvas.hitTargets[canvas.hitTargetCount]].enemyStrength, canvas.units[canvas.hitTargets[canvas.hitTargetCount]].enemyTroopClass, canvas.units[canvas.hitTargets[canvas.hitTargetCount]].enemyLevel, canvas.units[canvas.hitTargets[canvas.hitTargetCount]].enemyWeapon.totalA, canvas.units[canvas.hitTargets[canvas.hitTargetCount]].enemyHelmet.attackBonus, canvas.units[canvas.hitTargets[canvas.hitTargetCount]].enemyAccessory.attackBonus, canvas.units[canvas.hitTargets[canvas.hitTargetCount]].enemyAttackBuff, canvas.units[canvas.hitTargets[canvas.hitTargetCount]].enemyAttackDebuff);
                                            canvas.partyHeroes[canvas.activeUnit].defense = canvas.calcDefenseValue(canvas.partyHeroes[canvas.activeUnit].leadership, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroArmor.totalA, canvas.partyHeroes[canvas.activeUnit].heroHelmet.defenseBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.defenseBonus, canvas.partyHeroes[canvas.activeUnit].heroDefenseBuff, canvas.partyHeroes[canvas.activeUnit].heroDefenseDebuff);
                                            canvas.units[canvas.hitTargets[canvas.hitTargetCount]].terrainBonus = canvas.cells[canvas.units[canvas.hitTargets[canvas.hitTargetCount]].tileY + 1][canvas.units[canvas.hitTargets[canvas.hitTargetCount]].tileX].terrainDefensePercent;
                                            // Counter damage is half of (counter attack minus the
                                            // attacker's defense raised by terrainBonus percent),
                                            // and never falls below 1. Example: enemyAttack 60,
                                            // defense 30 and terrainBonus 0 give (60 - 30) / 2 =
                                            // 15. enemyAttack 40 gives 5, and enemyAttack 30 gives 0,
                                            // which is clamped to 1. The value is only stored
                                            // here; it is subtracted at tick 25 of state 4,
                                            // indexed by targetCursor.
                                            canvas.counterDamage[canvas.hitTargetCount] = (canvas.units[canvas.hitTargets[canvas.hitTargetCount]].enemyAttack - (canvas.partyHeroes[canvas.activeUnit].defense * (100 + canvas.partyHeroes[canvas.activeUnit].terrainBonus) / 100)) / 2;
                                            if (canvas.counterDamage[canvas.hitTargetCount] < 1) {
                                                canvas.counterDamage[canvas.hitTargetCount] = 1;
                                            }
                                            canvas.hitTargetCount++;
                                            //精灵HP小于0
                                            if (canvas.partyHeroes[canvas.activeUnit].hitPoints <= 0) {
                                                canvas.accumulateEnemyBarOnKill(canvas.nearbyEnemyUnitIndices[i], canvas.activeUnit);
                                                canvas.partyHeroes[canvas.activeUnit].hitPoints = 0;
                                                canvas.hasKills = true;
                                                canvas.partyHeroes[canvas.activeUnit].dead = true;
                                                canvas.lastKilled = canvas.activeUnit;
                                            }
                                        }
                                        // Units defeated by this attack are queued in fallenIndices;
                                        // state 10 removes them one every 10 frames.
                                        if (canvas.units[canvas.nearbyEnemyUnitIndices[i]].enemyDefeated) {
                                            canvas.hasKills = true;
                                            canvas.fallenIndices[canvas.deadCount] = canvas.nearbyEnemyUnitIndices[i];
                                            canvas.deadCount++;
                                        }
                                    }
                                    // With no counters, attackHit is cleared at once. Otherwise
                                    // state 4 clears it after the last unit target.
                                    if (canvas.hitTargetCount == 0) {
                                        canvas.attackHit = false;
                                    }
                                }
                            }
                            //攻击动画
                            else if (canvas.actionState == 4) {
                                // Attack animation clock: actionCode rises by one per pass. Enemy
                                // damage lands at tick 10. At tick 11 skill experience is granted
                                // and targets are stepped. Counters, if any, run from tick 12 to
                                // tick 25.
                                canvas.actionCode++;
                                if (canvas.actionCode == 11) {
                                    System.out.println("bbb");
                                    // At tick 11, every surviving unit that was hit gains skill
                                    // experience once. Clearing enemyWasHit stops this from repeating
                                    // when the clock returns to 11 for the next target.
                                    for (int i = 0; i < canvas.unitNum; i++) {
                                        if (!canvas.units[i].enemyDefeated && canvas.units[i].enemyWasHit) {
                                            canvas.growEnemyArmorExp(i);
                                            canvas.units[i].enemyWasHit = false;
                                            System.out.println("aa");
                                        }
                                    }
                                }
                                // A pending heroDoubleStrike restarts the clock at 0 once tick 11 is
                                // reached and is then cleared, so the sequence plays once more.
                                // The tick-11 steps below do not run in that frame.
                                if (canvas.partyHeroes[canvas.activeUnit].heroDoubleStrike && canvas.actionCode == 11) {
                                    canvas.actionCode = 0;
                                    canvas.partyHeroes[canvas.activeUnit].heroDoubleStrike = false;
                                }
                                // Enemies from the enemies array are processed first, and the unit
                                // targets wait until allDone is set. With no enemies in the list,
                                // allDone is set on the first pass.
                                if (canvas.nearbyMonsterCount > 0 && !canvas.allDone) {
                                    // All enemy damage is applied together at tick 10. Defeated
                                    // enemies are then gathered into fallenMonsterIndices for state 10.
                                    if (canvas.actionCode == 10) {
                                        // applyDamageToMonster receives the list position i, which
                                        // matches how monsterDamage was filled at confirm time.
                                        for (int i = 0; i < canvas.nearbyMonsterCount; i++) {
                                            canvas.applyDamageToMonster(i);
                                        }
                                        canvas.fallenMonsterCount = 0;
                                        for (int i = 0; i < canvas.nearbyMonsterCount; i++) {
                                            if (canvas.enemies[canvas.nearbyMonsterIndices[i]].monsterDefeated) {
                                                canvas.hasKills = true;
                                                canvas.fallenMonsterIndices[canvas.fallenMonsterCount] = canvas.nearbyMonsterIndices[i];
                                                canvas.fallenMonsterCount++;
                                            }
                                        }
                                    }
                                    if (canvas.actionCode == 11) {
                                        System.out.println("aaaa" + canvas.actionCode);
                                        canvas.partyHeroes[canvas.activeUnit].heroCriticalStrike = false;
                                        // monsterTargetCursor walks through the enemy list, and each step
                                        // rewinds the clock to 7. After the last enemy it returns
                                        // to 0 and allDone lets the unit targets run.
                                        if (canvas.monsterTargetCursor < canvas.nearbyMonsterCount - 1) {
                                            canvas.actionCode = 7;
                                            canvas.monsterTargetCursor++;
                                        } else {
                                            canvas.actionCode = 7;
                                            canvas.monsterTargetCursor = 0;
                                            canvas.allDone = true;
                                        }
                                    }
                                } else {
                                    canvas.allDone = true;
                                }
                                // Finish when there are no unit targets: with kills the state goes
                                // to 10 for removal, otherwise back to idle. A surviving attacker
                                // loses canAct, and then checkTurnEnd runs.
                                if (canvas.allDone && canvas.nearbyEnemyUnitCount == 0) {
                                    canvas.targetCursor = 0;
                                    canvas.actionCode = 0;
                                    if (!canvas.hasKills) {
                                        canvas.actionState = 0;
                                    }
                                    // attackPending false makes state 10 remove the entries of
                                    // fallenMonsterIndices before those of fallenIndices.
                                    // removalBlinkTimer 0 starts the first 10-pass beat.
                                    if (canvas.hasKills) {
                                        canvas.hasKills = false;
                                        canvas.attackPending = false;
                                        canvas.actionState = 10;
                                        canvas.removalBlinkTimer = 0;
                                    }
                                    // A dead attacker's canAct is left as it is. State 10 removes
                                    // that attacker on its first beat.
                                    if (!canvas.partyHeroes[canvas.activeUnit].dead) {
                                        canvas.partyHeroes[canvas.activeUnit].canAct = false;
                                    }
                                    canvas.checkTurnEnd();
                                }
                                if (canvas.allDone && canvas.nearbyEnemyUnitCount > 0) {
                                    if (canvas.actionCode == 11) {
                                        canvas.partyHeroes[canvas.activeUnit].heroCriticalStrike = false;
                                        // targetCursor walks through the unit targets the same way,
                                        // rewinding to 7 for each extra target. After the last
                                        // one, the action ends here if there were no counters.
                                        // With counters, attackHit is cleared and the clock runs
                                        // on to 12.
                                        if (canvas.targetCursor < canvas.nearbyEnemyUnitCount - 1) {
                                            canvas.targetCursor++;
                                            canvas.actionCode = 7;
                                        } else {
                                            // targetCursor returns to 0 before the counters, so
                                            // they replay from the first countering unit in
                                            // hitTargets order.
                                            canvas.targetCursor = 0;
                                            if (canvas.hitTargetCount == 0) {
                                                canvas.actionCode = 0;
                                                if (!canvas.hasKills) {
                                                    canvas.actionState = 0;
                                                }
                                                if (canvas.hasKills) {
                                                    canvas.hasKills = false;
                                                    canvas.attackPending = false;
                                                    canvas.actionState = 10;
                                                    canvas.removalBlinkTimer = 0;
                                                }
                                                // The same finish as in the enemy-only case, used
                                                // when unit targets were hit but none of them
                                                // countered.
                                                if (!canvas.partyHeroes[canvas.activeUnit].dead && canvas.hitTargetCount == 0) {
                                                    canvas.partyHeroes[canvas.activeUnit].canAct = false;
                                                }
                                                canvas.checkTurnEnd();
                                            } else {
                                                canvas.attackHit = false;
                                            }
                                        }
                                    }
                                    //如果存在反击
                                    if (canvas.hitTargetCount > 0) {
                                        if (canvas.actionCode == 12) {
                                            // At tick 12 the countering unit turns toward the
                                            // attacker: facing 1 when the attacker's column is
                                            // greater, 0 when it is smaller. Equal columns keep
                                            // facing as it is.
                                            if (canvas.partyHeroes[canvas.activeUnit].gridX > canvas.units[canvas.hitTargets[canvas.targetCursor]].tileX) {
                                                canvas.units[canvas.hitTargets[canvas.targetCursor]].facing = 1;
                                            }
                                            if (canvas.partyHeroes[canvas.activeUnit].gridX < canvas.units[canvas.hitTargets[canvas.targetCursor]].tileX) {
                                                canvas.units[canvas.hitTargets[canvas.targetCursor]].facing = 0;
                                            }
                                        }
                                        // A surviving attacker gains armor experience at tick 12
                                        // of each counter, so once per countering unit.
                                        if (canvas.actionCode == 12 && !canvas.partyHeroes[canvas.activeUnit].dead) {
                                            canvas.growHeroArmorExp(canvas.activeUnit);
                                        }
                                        // Each counter lands at tick 25, when
                                        // counterDamage[targetCursor] is taken from hitPoints.
                                        // Example: 40 HP and 15 counter damage leave 25. A drop to
                                        // 0 or below marks the attacker dead and clamps hitPoints
                                        // to 0.
                                        if (canvas.actionCode == 25) {
                                            canvas.partyHeroes[canvas.activeUnit].hitPoints -= canvas.counterDamage[canvas.targetCursor];
                                            //精灵HP小于0
                                            if (canvas.partyHeroes[canvas.activeUnit].hitPoints <= 0) {
                                                System.out.println("ffffffff=");
                                                canvas.hasKills = true;
                                                canvas.partyHeroes[canvas.activeUnit].dead = true;
                                                canvas.partyHeroes[canvas.activeUnit].hitPoints = 0;
                                                canvas.lastKilled = canvas.activeUnit;
                                            }
                                            //反击是否结束
                                            if (canvas.targetCursor < canvas.hitTargetCount - 1) {
                                                canvas.targetCursor++;
                                                canvas.actionCode = 12;
                                            } else {
                                                System.out.println("eeeeee=");
                                                canvas.targetCursor = 0;
                                                canvas.actionCode = 0;
                                                if (!canvas.hasKills) {
                                                    canvas.actionState = 0;
                                                }
                                                if (canvas.hasKills) {
                                                    canvas.attackPending = false;
                                                    canvas.hasKills = false;
                                                    canvas.actionState = 10;
                                                    canvas.removalBlinkTimer = 0;
                                                }
                                                if (!canvas.partyHeroes[canvas.activeUnit].dead) {
                                                    canvas.partyHeroes[canvas.activeUnit].canAct = false;
                                                }
                                                canvas.checkTurnEnd();
                                            }
                                        }
                                    }
                                }
                            }
                            //技能选择
                            else if (canvas.actionState == 60) {
                                // Skill menu: back returns to the action menu. cycleSkillCursor
                                // moves rowCursor over rows 1 to 4 on each of pageCount pages.
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 2;
                                }
                                canvas.cycleSkillCursor(canvas.pageCount, 1, 4);
                                if (canvas.firePressed == 1) {
                                    // Class 2 reads canvas.infantrySkills, while classes 3, 4 and
                                    // 5 read uiScreen.elementSkills, poisonSkills and skills. All
                                    // four use the same index formula, level check and MP check.
                                    if (canvas.partyHeroes[canvas.activeUnit].heroTroopClass == 2) {
                                        // skillIndex is the 0-based position in the skill table.
                                        // Each page holds itemsPerPage entries and rowCursor is
                                        // 1-based. Example: itemsPerPage 4, page 2, row 3 give (2 -
                                        // 1) * 4 + (3 - 1) = 6.
                                        canvas.skillIndex = (canvas.pageIndex - 1) * canvas.itemsPerPage + (canvas.rowCursor - 1);
                                        // requiredLevel is the required level and manaCost the MP cost.
                                        // A skill above the unit's level is ignored and the menu
                                        // stays open in state 60. A skill costing more MP than the
                                        // unit has shows notice 120. MP is spent only once a
                                        // target is accepted.
                                        if (canvas.infantrySkills[canvas.skillIndex].requiredLevel <= canvas.partyHeroes[canvas.activeUnit].heroLevel) {
                                            if (canvas.infantrySkills[canvas.skillIndex].manaCost > canvas.partyHeroes[canvas.activeUnit].mp) {
                                                canvas.actionState = 120;
                                            } else {
                                                // Each class maps its skills' effectType values 1 to 7
                                                // onto odd target states: base + 2 * (effectType - 1). The
                                                // bases are 221 for class 2, 201 for class 3, 81 for
                                                // class 4 and 61 for class 5. The even state after
                                                // each one is entered when the skill is cast.
                                                if (canvas.infantrySkills[canvas.skillIndex].effectType == 1) {
                                                    canvas.actionState = 221;
                                                }
                                                if (canvas.infantrySkills[canvas.skillIndex].effectType == 2) {
                                                    canvas.actionState = 223;
                                                }
                                                if (canvas.infantrySkills[canvas.skillIndex].effectType == 3) {
                                                    canvas.actionState = 225;
                                                }
                                                if (canvas.infantrySkills[canvas.skillIndex].effectType == 4) {
                                                    canvas.actionState = 227;
                                                }
                                                if (canvas.infantrySkills[canvas.skillIndex].effectType == 5) {
                                                    canvas.actionState = 229;
                                                }
                                                if (canvas.infantrySkills[canvas.skillIndex].effectType == 6) {
                                                    canvas.actionState = 231;
                                                }
                                                if (canvas.infantrySkills[canvas.skillIndex].effectType == 7) {
                                                    canvas.actionState = 233;
                                                }
                                            }
                                        }
                                    }
                                    if (canvas.partyHeroes[canvas.activeUnit].heroTroopClass == 3) {
                                        canvas.skillIndex = (canvas.pageIndex - 1) * canvas.itemsPerPage + (canvas.rowCursor - 1);
                                        System.out.println("aaaa");
                                        System.out.println("bbbbb" + canvas.partyHeroes[canvas.activeUnit].heroLevel);
                                        System.out.println("ccc" + uiScreen.elementSkills[canvas.skillIndex].requiredLevel);
                                        if (uiScreen.elementSkills[canvas.skillIndex].requiredLevel <= canvas.partyHeroes[canvas.activeUnit].heroLevel) {
                                            System.out.println("bbbbb");
                                            if (uiScreen.elementSkills[canvas.skillIndex].manaCost > canvas.partyHeroes[canvas.activeUnit].mp) {
                                                canvas.actionState = 120;
                                            } else {
                                                if (uiScreen.elementSkills[canvas.skillIndex].effectType == 1) {
                                                    canvas.actionState = 201;
                                                }
                                                if (uiScreen.elementSkills[canvas.skillIndex].effectType == 2) {
                                                    canvas.actionState = 203;
                                                }
                                                if (uiScreen.elementSkills[canvas.skillIndex].effectType == 3) {
                                                    canvas.actionState = 205;
                                                }
                                                if (uiScreen.elementSkills[canvas.skillIndex].effectType == 4) {
                                                    canvas.actionState = 207;
                                                }
                                                if (uiScreen.elementSkills[canvas.skillIndex].effectType == 5) {
                                                    canvas.actionState = 209;
                                                }
                                                if (uiScreen.elementSkills[canvas.skillIndex].effectType == 6) {
                                                    canvas.actionState = 211;
                                                }
                                                if (uiScreen.elementSkills[canvas.skillIndex].effectType == 7) {
                                                    canvas.actionState = 213;
                                                }
                                            }
                                        }
                                    }
                                    if (canvas.partyHeroes[canvas.activeUnit].heroTroopClass == 4) {
                                        canvas.skillIndex = (canvas.pageIndex - 1) * canvas.itemsPerPage + (canvas.rowCursor - 1);
                                        if (uiScreen.poisonSkills[canvas.skillIndex].requiredLevel <= canvas.partyHeroes[canvas.activeUnit].heroLevel) {
                                            if (uiScreen.poisonSkills[canvas.skillIndex].manaCost > canvas.partyHeroes[canvas.activeUnit].mp) {
                                                canvas.actionState = 120;
                                            } else {
                                                if (uiScreen.poisonSkills[canvas.skillIndex].effectType == 1) {
                                                    canvas.actionState = 81;
                                                }
                                                if (uiScreen.poisonSkills[canvas.skillIndex].effectType == 2) {
                                                    canvas.actionState = 83;
                                                }
                                                if (uiScreen.poisonSkills[canvas.skillIndex].effectType == 3) {
                                                    canvas.actionState = 85;
                                                }
                                                if (uiScreen.poisonSkills[canvas.skillIndex].effectType == 4) {
                                                    canvas.actionState = 87;
                                                }
                                                if (uiScreen.poisonSkills[canvas.skillIndex].effectType == 5) {
                                                    canvas.actionState = 89;
                                                }
                                                if (uiScreen.poisonSkills[canvas.skillIndex].effectType == 6) {
                                                    canvas.actionState = 91;
                                                }
                                                if (uiScreen.poisonSkills[canvas.skillIndex].effectType == 7) {
                                                    canvas.actionState = 93;
                                                }
                                            }
                                        }
                                    }
                                    if (canvas.partyHeroes[canvas.activeUnit].heroTroopClass == 5) {
                                        canvas.skillIndex = (canvas.pageIndex - 1) * canvas.itemsPerPage + (canvas.rowCursor - 1);
                                        if (uiScreen.skills[canvas.skillIndex].requiredLevel <= canvas.partyHeroes[canvas.activeUnit].heroLevel) {
                                            if (uiScreen.skills[canvas.skillIndex].manaCost > canvas.partyHeroes[canvas.activeUnit].mp) {
                                                canvas.actionState = 120;
                                            } else {
                                                if (uiScreen.skills[canvas.skillIndex].effectType == 1) {
                                                    canvas.actionState = 61;
                                                }
                                                if (uiScreen.skills[canvas.skillIndex].effectType == 2) {
                                                    canvas.actionState = 63;
                                                }
                                                if (uiScreen.skills[canvas.skillIndex].effectType == 3) {
                                                    canvas.actionState = 65;
                                                }
                                                if (uiScreen.skills[canvas.skillIndex].effectType == 4) {
                                                    canvas.actionState = 67;
                                                }
                                                if (uiScreen.skills[canvas.skillIndex].effectType == 5) {
                                                    canvas.actionState = 69;
                                                }
                                                if (uiScreen.skills[canvas.skillIndex].effectType == 6) {
                                                    canvas.actionState = 71;
                                                }
                                                if (uiScreen.skills[canvas.skillIndex].effectType == 7) {
                                                    canvas.actionState = 73;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (canvas.actionState == 61) {
                                // Effect 1 of class 5 goes to castHealingSkill with
                                // uiScreen.skills. Class 4 effect 4 and class 3 effect 4 call the
                                // same method with their own tables.
                                canvas.castHealingSkill(uiScreen.skills);
                            } else if (canvas.actionState == 62) {
                            }
                            //范围选择，降低目标防御
                            else if (canvas.actionState == 63) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 60;
                                }
                                if (canvas.firePressed == 1) {
                                    // Skill targets may lie anywhere up to range by Manhattan
                                    // distance, unlike the exact range of plain attacks.
                                    // collectHeroesInRange fills nearbyHeroIndices and nearbyHeroCount
                                    // with partyHeroes entries.
                                    if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= uiScreen.skills[canvas.skillIndex].range) {
                                        canvas.canAttack = true;
                                        canvas.collectHeroesInRange(uiScreen.skills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                    } else {
                                        canvas.canAttack = false;
                                    }
                                    //施放
                                    if (canvas.canAttack && canvas.nearbyHeroCount > 0) {
                                        // MP is paid only once a target is accepted. The state
                                        // then moves to the even cast state 64.
                                        canvas.partyHeroes[canvas.activeUnit].mp -= uiScreen.skills[canvas.skillIndex].manaCost;
                                        canvas.actionState = 64;
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        canvas.moveCursorTowardsHero(canvas.activeUnit);
                                        // Magic attack is recomputed from intelligence, troop
                                        // class, level, weapon totalB, the helmet and accessory
                                        // bonuses, buff and debuff. It sets the strength of the
                                        // buff below.
                                        canvas.partyHeroes[canvas.activeUnit].magic = canvas.calcMagicAttackValue(canvas.partyHeroes[canvas.activeUnit].intelligence, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroWeapon.totalB, canvas.partyHeroes[canvas.activeUnit].heroHelmet.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackBuff, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackDebuff);
                                        for (int i = 0; i < canvas.nearbyHeroCount; i++) {
                                            // The strength is magic * powerPercent / 100, e.g. magic 40 and
                                            // powerPercent 25 give 10. It is stored as heroDefenseBuff, with
                                            // effect slot 1 set.
                                            canvas.defenseBoosts[i] = canvas.partyHeroes[canvas.activeUnit].magic * uiScreen.skills[canvas.skillIndex].powerPercent / 100;
                                            // Each target's slot-1 timer is set to 5 and
                                            // heroDefenseBuff is overwritten, not added to, so a
                                            // second cast replaces the earlier value.
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroStatusTimers[1] = 5;
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroDefenseBuff = canvas.defenseBoosts[i];
                                        }
                                    }
                                    //未选择目标
                                    else {
                                        // With no target in range, notice 300 is shown; it returns
                                        // to the skill menu after 10 passes, and no MP is spent.
                                        canvas.actionState = 300;
                                    }
                                }
                            } else if (canvas.actionState == 64) {
                            }
                            //范围选择，降低目标魔法防御
                            else if (canvas.actionState == 65) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 60;
                                }
                                if (canvas.firePressed == 1) {
                                    if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= uiScreen.skills[canvas.skillIndex].range) {
                                        canvas.canAttack = true;
                                        canvas.collectHeroesInRange(uiScreen.skills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                    } else {
                                        canvas.canAttack = false;
                                    }
                                    //施放
                                    if (canvas.canAttack && canvas.nearbyHeroCount > 0) {
                                        canvas.partyHeroes[canvas.activeUnit].mp -= uiScreen.skills[canvas.skillIndex].manaCost;
                                        canvas.actionState = 66;
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        canvas.moveCursorTowardsHero(canvas.activeUnit);
                                        canvas.partyHeroes[canvas.activeUnit].magic = canvas.calcMagicAttackValue(canvas.partyHeroes[canvas.activeUnit].intelligence, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroWeapon.totalB, canvas.partyHeroes[canvas.activeUnit].heroHelmet.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackBuff, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackDebuff);
                                        for (int i = 0; i < canvas.nearbyHeroCount; i++) {
                                            canvas.magicDefenseBoosts[i] = canvas.partyHeroes[canvas.activeUnit].magic * uiScreen.skills[canvas.skillIndex].powerPercent / 100;
                                            // The same pattern with slot 2 and
                                            // heroMagicDefenseBuff; magicDefenseBoosts is indexed
                                            // by list position.
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroStatusTimers[2] = 5;
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroMagicDefenseBuff = canvas.magicDefenseBoosts[i];
                                        }
                                    }
                                    //未选择目标
                                    else {
                                        canvas.actionState = 300;
                                    }
                                }
                            } else if (canvas.actionState == 66) {
                            }
                            //范围选择，降低目标攻击
                            else if (canvas.actionState == 67) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 60;
                                }
                                if (canvas.firePressed == 1) {
                                    if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= uiScreen.skills[canvas.skillIndex].range) {
                                        canvas.canAttack = true;
                                        canvas.collectHeroesInRange(uiScreen.skills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                    } else {
                                        canvas.canAttack = false;
                                    }
                                    //施放
                                    if (canvas.canAttack && canvas.nearbyHeroCount > 0) {
                                        canvas.partyHeroes[canvas.activeUnit].mp -= uiScreen.skills[canvas.skillIndex].manaCost;
                                        canvas.actionState = 68;
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        canvas.moveCursorTowardsHero(canvas.activeUnit);
                                        canvas.partyHeroes[canvas.activeUnit].magic = canvas.calcMagicAttackValue(canvas.partyHeroes[canvas.activeUnit].intelligence, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroWeapon.totalB, canvas.partyHeroes[canvas.activeUnit].heroHelmet.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackBuff, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackDebuff);
                                        for (int i = 0; i < canvas.nearbyHeroCount; i++) {
                                            canvas.damageDealt[i] = canvas.partyHeroes[canvas.activeUnit].magic * uiScreen.skills[canvas.skillIndex].powerPercent / 100;
                                            // Slot 0 and heroAttackBuff receive the value through
                                            // damageDealt, computed with the same magic ×
                                            // powerPercent / 100 formula.
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroStatusTimers[0] = 5;
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroAttackBuff = canvas.damageDealt[i];
                                        }
                                    }
                                    //未选择目标
                                    else {
                                        canvas.actionState = 300;
                                    }
                                }
                            } else if (canvas.actionState == 68) {
                            }
                            //范围选择，降低目标魔法
                            else if (canvas.actionState == 69) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 60;
                                }
                                if (canvas.firePressed == 1) {
                                    if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= uiScreen.skills[canvas.skillIndex].range) {
                                        canvas.canAttack = true;
                                        canvas.collectHeroesInRange(uiScreen.skills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                    } else {
                                        canvas.canAttack = false;
                                    }
                                    //施放
                                    if (canvas.canAttack && canvas.nearbyHeroCount > 0) {
                                        canvas.partyHeroes[canvas.activeUnit].mp -= uiScreen.skills[canvas.skillIndex].manaCost;
                                        canvas.actionState = 70;
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        canvas.moveCursorTowardsHero(canvas.activeUnit);
                                        canvas.partyHeroes[canvas.activeUnit].magic = canvas.calcMagicAttackValue(canvas.partyHeroes[canvas.activeUnit].intelligence, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroWeapon.totalB, canvas.partyHeroes[canvas.activeUnit].heroHelmet.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackBuff, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackDebuff);
                                        for (int i = 0; i < canvas.nearbyHeroCount; i++) {
                                            // Same formula; the value goes to heroMagicAttackBuff with
                                            // effect slot 3.
                                            canvas.magicAttackBoosts[i] = canvas.partyHeroes[canvas.activeUnit].magic * uiScreen.skills[canvas.skillIndex].powerPercent / 100;
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroStatusTimers[3] = 5;
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroMagicAttackBuff = canvas.magicAttackBoosts[i];
                                        }
                                    }
                                    //未选择目标
                                    else {
                                        canvas.actionState = 300;
                                    }
                                }
                            } else if (canvas.actionState == 70) {
                            }
                            //范围选择，限制目标移动
                            else if (canvas.actionState == 71) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 60;
                                }
                                if (canvas.firePressed == 1) {
                                    if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= uiScreen.skills[canvas.skillIndex].range) {
                                        canvas.canAttack = true;
                                        canvas.collectHeroesInRange(uiScreen.skills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                    } else {
                                        canvas.canAttack = false;
                                    }
                                    //施放
                                    if (canvas.canAttack && canvas.nearbyHeroCount > 0) {
                                        canvas.partyHeroes[canvas.activeUnit].mp -= uiScreen.skills[canvas.skillIndex].manaCost;
                                        canvas.actionState = 72;
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        canvas.moveCursorTowardsHero(canvas.activeUnit);
                                        for (int i = 0; i < canvas.nearbyHeroCount; i++) {
                                            // The move effect uses a fixed value of 1, with no
                                            // magic involved, and sets slot 4 and heroMoveBuff on
                                            // each target.
                                            canvas.stunFlags[i] = 1;
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroStatusTimers[4] = 5;
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroMoveBuff = canvas.stunFlags[i];
                                        }
                                    }
                                    //未选择目标
                                    else {
                                        canvas.actionState = 300;
                                    }
                                }
                            } else if (canvas.actionState == 72) {
                            }
                            //范围选择，令已行动的单位再次行动
                            else if (canvas.actionState == 73) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 60;
                                }
                                if (canvas.firePressed == 1) {
                                    if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= uiScreen.skills[canvas.skillIndex].range) {
                                        canvas.canAttack = true;
                                        canvas.collectHeroesInRange(uiScreen.skills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                    } else {
                                        canvas.canAttack = false;
                                    }
                                    //施放
                                    if (canvas.canAttack && canvas.nearbyHeroCount > 0 && !canvas.partyHeroes[canvas.nearbyHeroIndices[0]].canAct) {
                                        canvas.partyHeroes[canvas.activeUnit].mp -= uiScreen.skills[canvas.skillIndex].manaCost;
                                        canvas.actionState = 74;
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        canvas.moveCursorTowardsHero(canvas.activeUnit);
                                    }
                                    //未选择目标
                                    else {
                                        canvas.actionState = 300;
                                    }
                                }
                            } else if (canvas.actionState == 74) {
                                // The first pass takes 14 frames, and each further pass 7, since
                                // the clock rewinds to 7. Each pass sets canAct on
                                // nearbyHeroIndices[effectHeroIndex]. effectHeroIndex counts the passes up to
                                // nearbyHeroCount - 1, after which the caster's action ends.
                                canvas.actionCode++;
                                if (canvas.actionCode == 14) {
                                    canvas.actionCode = 7;
                                    // canAct is restored to one target per pass of the clock, in
                                    // list order.
                                    canvas.partyHeroes[canvas.nearbyHeroIndices[canvas.effectHeroIndex]].canAct = true;
                                    if (canvas.effectHeroIndex < canvas.nearbyHeroCount - 1) {
                                        canvas.effectHeroIndex++;
                                    } else {
                                        canvas.actionCode = 0;
                                        canvas.effectHeroIndex = 0;
                                        canvas.actionState = 0;
                                        canvas.partyHeroes[canvas.activeUnit].canAct = false;
                                        canvas.checkTurnEnd();
                                    }
                                }
                            } else if (canvas.actionState == 81) {
                                // Class 4 effect 1 uses trySkillEffect with poisonSkills, and
                                // class 3 effects 1 to 3 use it with elementSkills.
                                canvas.trySkillEffect(uiScreen.poisonSkills);
                            } else if (canvas.actionState == 82) {
                            } else if (canvas.actionState == 83) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 60;
                                }
                                if (canvas.firePressed == 1) {
                                    if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= uiScreen.poisonSkills[canvas.skillIndex].range) {
                                        canvas.canAttack = true;
                                        // Both enemy units and enemies are collected within the
                                        // skill's areaRadius around the cursor tile; either list
                                        // being non-empty allows the cast.
                                        canvas.collectEnemyUnitsInRange(uiScreen.poisonSkills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                        canvas.collectMonstersInRange(uiScreen.poisonSkills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                    } else {
                                        canvas.canAttack = false;
                                    }
                                    //施放
                                    if (canvas.canAttack && (canvas.nearbyEnemyUnitCount > 0 || canvas.nearbyMonsterCount > 0)) {
                                        canvas.partyHeroes[canvas.activeUnit].mp -= uiScreen.poisonSkills[canvas.skillIndex].manaCost;
                                        canvas.actionState = 84;
                                        canvas.hasKills = false;
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        canvas.partyHeroes[canvas.activeUnit].magic = canvas.calcMagicAttackValue(canvas.partyHeroes[canvas.activeUnit].intelligence, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroWeapon.totalB, canvas.partyHeroes[canvas.activeUnit].heroHelmet.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackBuff, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackDebuff);
                                        canvas.moveCursorTowardsHero(canvas.activeUnit);
                                        for (int i = 0; i < canvas.nearbyEnemyUnitCount; i++) {
                                            // Both lists get the same magic * powerPercent / 100 value.
                                            // bonusHeal is reused for enemies, so the enemy
                                            // entries overwrite the unit entries. Effect slot 5
                                            // sets enemyAttackDebuff and enemyMagicAttackDebuff.
                                            canvas.bonusHeal[i] = canvas.partyHeroes[canvas.activeUnit].magic * uiScreen.poisonSkills[canvas.skillIndex].powerPercent / 100;
                                            canvas.units[canvas.nearbyEnemyUnitIndices[i]].enemyStatusTimers[5] = 5;
                                            canvas.units[canvas.nearbyEnemyUnitIndices[i]].enemyAttackDebuff = canvas.bonusHeal[i];
                                            canvas.units[canvas.nearbyEnemyUnitIndices[i]].enemyMagicAttackDebuff = canvas.bonusHeal[i];
                                        }
                                        // allDone is cleared between the two loops, so the cast
                                        // state starts with it false.
                                        canvas.allDone = false;
                                        for (int i = 0; i < canvas.nearbyMonsterCount; i++) {
                                            canvas.bonusHeal[i] = canvas.partyHeroes[canvas.activeUnit].magic * uiScreen.poisonSkills[canvas.skillIndex].powerPercent / 100;
                                            canvas.enemies[canvas.nearbyMonsterIndices[i]].monsterStatusTimers[5] = 5;
                                            canvas.enemies[canvas.nearbyMonsterIndices[i]].monsterAttackDebuff = canvas.bonusHeal[i];
                                            canvas.enemies[canvas.nearbyMonsterIndices[i]].monsterMagicAttackDebuff = canvas.bonusHeal[i];
                                        }
                                    }
                                    //未选择目标
                                    else {
                                        canvas.actionState = 300;
                                    }
                                }
                            } else if (canvas.actionState == 84) {
                            } else if (canvas.actionState == 85) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 60;
                                }
                                if (canvas.firePressed == 1) {
                                    if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= uiScreen.poisonSkills[canvas.skillIndex].range) {
                                        canvas.canAttack = true;
                                        canvas.collectEnemyUnitsInRange(uiScreen.poisonSkills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                        canvas.collectMonstersInRange(uiScreen.poisonSkills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                    } else {
                                        canvas.canAttack = false;
                                    }
                                    //施放
                                    if (canvas.canAttack && (canvas.nearbyEnemyUnitCount > 0 || canvas.nearbyMonsterCount > 0)) {
                                        canvas.partyHeroes[canvas.activeUnit].mp -= uiScreen.poisonSkills[canvas.skillIndex].manaCost;
                                        canvas.actionState = 86;
                                        canvas.hasKills = false;
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        canvas.partyHeroes[canvas.activeUnit].magic = canvas.calcMagicAttackValue(canvas.partyHeroes[canvas.activeUnit].intelligence, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroWeapon.totalB, canvas.partyHeroes[canvas.activeUnit].heroHelmet.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackBuff, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackDebuff);
                                        canvas.moveCursorTowardsHero(canvas.activeUnit);
                                        for (int i = 0; i < canvas.nearbyEnemyUnitCount; i++) {
                                            // Same formula and reuse; effect slot 6 sets
                                            // enemyDefenseDebuff and enemyMagicDefenseDebuff.
                                            canvas.poisonDamage[i] = canvas.partyHeroes[canvas.activeUnit].magic * uiScreen.poisonSkills[canvas.skillIndex].powerPercent / 100;
                                            canvas.units[canvas.nearbyEnemyUnitIndices[i]].enemyStatusTimers[6] = 5;
                                            canvas.units[canvas.nearbyEnemyUnitIndices[i]].enemyDefenseDebuff = canvas.poisonDamage[i];
                                            canvas.units[canvas.nearbyEnemyUnitIndices[i]].enemyMagicDefenseDebuff = canvas.poisonDamage[i];
                                        }
                                        canvas.allDone = false;
                                        for (int i = 0; i < canvas.nearbyMonsterCount; i++) {
                                            canvas.poisonDamage[i] = canvas.partyHeroes[canvas.activeUnit].magic * uiScreen.poisonSkills[canvas.skillIndex].powerPercent / 100;
                                            canvas.enemies[canvas.nearbyMonsterIndices[i]].monsterStatusTimers[6] = 5;
                                            canvas.enemies[canvas.nearbyMonsterIndices[i]].monsterDefenseDebuff = canvas.poisonDamage[i];
                                            canvas.enemies[canvas.nearbyMonsterIndices[i]].monsterMagicDefenseDebuff = canvas.poisonDamage[i];
                                        }
                                    }
                                    //未选择目标
                                    else {
                                        canvas.actionState = 300;
                                    }
                                }
                            } else if (canvas.actionState == 86) {
                            } else if (canvas.actionState == 87) {
                                canvas.castHealingSkill(uiScreen.poisonSkills);
                            } else if (canvas.actionState == 88) {
                            } else if (canvas.actionState == 89) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 60;
                                }
                                if (canvas.firePressed == 1) {
                                    if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= uiScreen.poisonSkills[canvas.skillIndex].range) {
                                        canvas.canAttack = true;
                                        canvas.collectEnemyUnitsInRange(uiScreen.poisonSkills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                        canvas.collectMonstersInRange(uiScreen.poisonSkills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                    } else {
                                        canvas.canAttack = false;
                                    }
                                    //施放
                                    if (canvas.canAttack && (canvas.nearbyEnemyUnitCount > 0 || canvas.nearbyMonsterCount > 0)) {
                                        canvas.partyHeroes[canvas.activeUnit].mp -= uiScreen.poisonSkills[canvas.skillIndex].manaCost;
                                        canvas.actionState = 90;
                                        canvas.hasKills = false;
                                        canvas.moveCursorTowardsHero(canvas.activeUnit);
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        canvas.partyHeroes[canvas.activeUnit].magic = canvas.calcMagicAttackValue(canvas.partyHeroes[canvas.activeUnit].intelligence, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroWeapon.totalB, canvas.partyHeroes[canvas.activeUnit].heroHelmet.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackBuff, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackDebuff);
                                        for (int i = 0; i < canvas.nearbyEnemyUnitCount; i++) {
                                            // Sets monsterMoveDebuff to 1 with effect slot 7 on both
                                            // lists; magic plays no part in the value.
                                            canvas.moveModifierValues[i] = 1;
                                            canvas.units[canvas.nearbyEnemyUnitIndices[i]].enemyStatusTimers[7] = 5;
                                            canvas.units[canvas.nearbyEnemyUnitIndices[i]].enemyMoveDebuff = canvas.moveModifierValues[i];
                                        }
                                        canvas.allDone = false;
                                        for (int i = 0; i < canvas.nearbyMonsterCount; i++) {
                                            canvas.moveModifierValues[i] = 1;
                                            canvas.enemies[canvas.nearbyMonsterIndices[i]].monsterStatusTimers[7] = 5;
                                            canvas.enemies[canvas.nearbyMonsterIndices[i]].monsterMoveDebuff = canvas.moveModifierValues[i];
                                        }
                                    }
                                    //未选择目标
                                    else {
                                        canvas.actionState = 300;
                                    }
                                }
                            } else if (canvas.actionState == 90) {
                            } else if (canvas.actionState == 91) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 60;
                                }
                                if (canvas.firePressed == 1) {
                                    if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= uiScreen.poisonSkills[canvas.skillIndex].range) {
                                        canvas.canAttack = true;
                                        // Only enemy units are collected here, so the cast needs
                                        // nearbyEnemyUnitCount > 0. nearbyMonsterCount keeps
                                        // whatever the last collectMonstersInRange call left.
                                        canvas.collectEnemyUnitsInRange(uiScreen.poisonSkills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                    } else {
                                        canvas.canAttack = false;
                                    }
                                    //施放
                                    if (canvas.canAttack && canvas.nearbyEnemyUnitCount > 0) {
                                        canvas.partyHeroes[canvas.activeUnit].mp -= uiScreen.poisonSkills[canvas.skillIndex].manaCost;
                                        canvas.actionState = 92;
                                        canvas.hasKills = false;
                                        canvas.moveCursorTowardsHero(canvas.activeUnit);
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        canvas.partyHeroes[canvas.activeUnit].magic = canvas.calcMagicAttackValue(canvas.partyHeroes[canvas.activeUnit].intelligence, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroWeapon.totalB, canvas.partyHeroes[canvas.activeUnit].heroHelmet.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.magicAttackBonus, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackBuff, canvas.partyHeroes[canvas.activeUnit].heroMagicAttackDebuff);
                                        // allDone is cleared so that state 92 starts with the
                                        // enemies' pass.
                                        canvas.allDone = false;
                                    }
                                    //未选择目标
                                    else {
                                        canvas.actionState = 300;
                                    }
                                }
                            } else if (canvas.actionState == 92) {
                                // Effect slot 8 is marked on every target each time the clock
                                // reaches 25. The first mark comes after 25 frames; further passes
                                // come after 18, since the clock rewinds to 7. In both branches,
                                // monsterTargetCursor counts passes against nearbyMonsterCount - 1.
                                canvas.actionCode++;
                                if (canvas.nearbyMonsterCount > 0 && !canvas.allDone) {
                                    if (canvas.actionCode == 25) {
                                        for (int i = 0; i < canvas.nearbyMonsterCount; i++) {
                                            canvas.enemies[canvas.nearbyMonsterIndices[i]].monsterStatusTimers[8] = 5;
                                        }
                                        canvas.actionCode = 7;
                                        if (canvas.monsterTargetCursor < canvas.nearbyMonsterCount - 1) {
                                            canvas.monsterTargetCursor++;
                                        } else {
                                            canvas.actionCode = 0;
                                            canvas.monsterTargetCursor = 0;
                                            canvas.actionState = 0;
                                            canvas.partyHeroes[canvas.activeUnit].canAct = false;
                                            canvas.checkTurnEnd();
                                            canvas.allDone = true;
                                        }
                                    }
                                } else {
                                    canvas.allDone = true;
                                }
                                // With no unit targets, the cast ends once allDone is set: back to
                                // idle unless hasKills, canAct cleared, and turn end checked.
                                if (canvas.allDone && canvas.nearbyEnemyUnitCount == 0) {
                                    canvas.targetCursor = 0;
                                    canvas.actionCode = 0;
                                    if (!canvas.hasKills) {
                                        canvas.actionState = 0;
                                    }
                                    if (!canvas.partyHeroes[canvas.activeUnit].dead && canvas.hitTargetCount == 0) {
                                        canvas.partyHeroes[canvas.activeUnit].canAct = false;
                                    }
                                    canvas.checkTurnEnd();
                                }
                                if (canvas.allDone && canvas.nearbyEnemyUnitCount > 0) {
                                    if (canvas.actionCode == 25) {
                                        // Unit targets get slot 8 marked at tick 25 in the same
                                        // way. The pass counter here is still monsterTargetCursor.
                                        for (int i = 0; i < canvas.nearbyEnemyUnitCount; i++) {
                                            canvas.units[canvas.nearbyEnemyUnitIndices[i]].enemyStatusTimers[8] = 5;
                                        }
                                        canvas.actionCode = 7;
                                        if (canvas.monsterTargetCursor < canvas.nearbyMonsterCount - 1) {
                                            canvas.monsterTargetCursor++;
                                        } else {
                                            canvas.actionCode = 0;
                                            canvas.monsterTargetCursor = 0;
                                            canvas.actionState = 0;
                                            canvas.partyHeroes[canvas.activeUnit].canAct = false;
                                            canvas.checkTurnEnd();
                                            canvas.allDone = true;
                                        }
                                    }
                                }
                            } else if (canvas.actionState == 201) {
                                canvas.trySkillEffect(uiScreen.elementSkills);
                            } else if (canvas.actionState == 202) {
                            } else if (canvas.actionState == 203) {
                                canvas.trySkillEffect(uiScreen.elementSkills);
                            } else if (canvas.actionState == 204) {
                            } else if (canvas.actionState == 205) {
                                canvas.trySkillEffect(uiScreen.elementSkills);
                            } else if (canvas.actionState == 206) {
                            } else if (canvas.actionState == 207) {
                                canvas.castHealingSkill(uiScreen.elementSkills);
                            } else if (canvas.actionState == 221) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 60;
                                }
                                if (canvas.firePressed == 1) {
                                    // Class 2 effect 1: allies inside the area get slot 9 with a
                                    // timer of 10 and heroThreatBonusPercent 50.
                                    if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= canvas.infantrySkills[canvas.skillIndex].range) {
                                        canvas.canAttack = true;
                                        canvas.collectHeroesInRange(canvas.infantrySkills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                    } else {
                                        canvas.canAttack = false;
                                    }
                                    //施放
                                    if (canvas.canAttack && canvas.nearbyHeroCount > 0) {
                                        canvas.partyHeroes[canvas.activeUnit].mp -= canvas.infantrySkills[canvas.skillIndex].manaCost;
                                        // actionState++ moves on to the even cast state 222.
                                        canvas.actionState++;
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        canvas.moveCursorTowardsHero(canvas.activeUnit);
                                        for (int i = 0; i < canvas.nearbyHeroCount; i++) {
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroStatusTimers[9] = 10;
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroThreatBonusPercent = 50;
                                        }
                                    }
                                    //未选择目标
                                    else {
                                        canvas.actionState = 300;
                                    }
                                }
                            } else if (canvas.actionState == 223) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 60;
                                }
                                if (canvas.firePressed == 1) {
                                    if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= canvas.infantrySkills[canvas.skillIndex].range) {
                                        canvas.canAttack = true;
                                        canvas.collectHeroesInRange(canvas.infantrySkills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                    } else {
                                        canvas.canAttack = false;
                                    }
                                    //施放
                                    if (canvas.canAttack && canvas.nearbyHeroCount > 0) {
                                        canvas.partyHeroes[canvas.activeUnit].mp -= canvas.infantrySkills[canvas.skillIndex].manaCost;
                                        canvas.actionState++;
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        canvas.moveCursorTowardsHero(canvas.activeUnit);
                                        // The caster's own defense and magic defense, scaled by
                                        // powerPercent / 100, become the targets' penalties. Example:
                                        // defense 60 with powerPercent 50 gives 30. Both values use effect
                                        // slot 10.
                                        canvas.partyHeroes[canvas.activeUnit].defense = canvas.calcDefenseValue(canvas.partyHeroes[canvas.activeUnit].leadership, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroArmor.totalA, canvas.partyHeroes[canvas.activeUnit].heroHelmet.defenseBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.defenseBonus, canvas.partyHeroes[canvas.activeUnit].heroDefenseBuff, canvas.partyHeroes[canvas.activeUnit].heroDefenseDebuff);
                                        canvas.partyHeroes[canvas.activeUnit].heroMagicDefense = canvas.calcMagicDefenseValue(canvas.partyHeroes[canvas.activeUnit].intelligence, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroArmor.totalB, canvas.partyHeroes[canvas.activeUnit].heroHelmet.magicDefenseBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.magicDefenseBonus, canvas.partyHeroes[canvas.activeUnit].heroMagicDefenseBuff, canvas.partyHeroes[canvas.activeUnit].heroMagicDefenseDebuff);
                                        for (int i = 0; i < canvas.nearbyHeroCount; i++) {
                                            canvas.defenseBoosts[i] = canvas.partyHeroes[canvas.activeUnit].defense * canvas.infantrySkills[canvas.skillIndex].powerPercent / 100;
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroStatusTimers[10] = 5;
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroDefenseBuff = canvas.defenseBoosts[i];
                                            canvas.magicDefenseBoosts[i] = canvas.partyHeroes[canvas.activeUnit].heroMagicDefense * canvas.infantrySkills[canvas.skillIndex].powerPercent / 100;
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroStatusTimers[10] = 5;
                                            canvas.partyHeroes[canvas.nearbyHeroIndices[i]].heroMagicDefenseBuff = canvas.magicDefenseBoosts[i];
                                        }
                                    }
                                    //未选择目标
                                    else {
                                        canvas.actionState = 300;
                                    }
                                }
                            } else if (canvas.actionState == 225) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 60;
                                }
                                if (canvas.firePressed == 1) {
                                    if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= canvas.infantrySkills[canvas.skillIndex].range) {
                                        canvas.canAttack = true;
                                        // Enemies are collected before enemy units, and the cast
                                        // needs at least one of either.
                                        canvas.collectMonstersInRange(canvas.infantrySkills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                        canvas.collectEnemyUnitsInRange(canvas.infantrySkills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                    } else {
                                        canvas.canAttack = false;
                                    }
                                    //施放
                                    if (canvas.canAttack && (canvas.nearbyMonsterCount > 0 || canvas.nearbyEnemyUnitCount > 0)) {
                                        canvas.partyHeroes[canvas.activeUnit].mp -= canvas.infantrySkills[canvas.skillIndex].manaCost;
                                        canvas.actionState++;
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        canvas.moveCursorTowardsHero(canvas.activeUnit);
                                        // Defense and attack are recomputed before the damage
                                        // call.
                                        canvas.partyHeroes[canvas.activeUnit].defense = canvas.calcDefenseValue(canvas.partyHeroes[canvas.activeUnit].leadership, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroArmor.totalA, canvas.partyHeroes[canvas.activeUnit].heroHelmet.defenseBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.defenseBonus, canvas.partyHeroes[canvas.activeUnit].heroDefenseBuff, canvas.partyHeroes[canvas.activeUnit].heroDefenseDebuff);
                                        canvas.partyHeroes[canvas.activeUnit].heroAttack = canvas.calcAttackValue(canvas.partyHeroes[canvas.activeUnit].strength, canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroLevel, canvas.partyHeroes[canvas.activeUnit].heroWeapon.totalA, canvas.partyHeroes[canvas.activeUnit].heroHelmet.attackBonus, canvas.partyHeroes[canvas.activeUnit].heroAccessory.attackBonus, canvas.partyHeroes[canvas.activeUnit].heroAttackBuff, canvas.partyHeroes[canvas.activeUnit].heroAttackDebuff);
                                        canvas.allDone = false;
                                        // applyHeroSkillDamage receives level * 10, e.g. 70 at level
                                        // 7.
                                        canvas.applyHeroSkillDamage(canvas.partyHeroes[canvas.activeUnit].heroLevel * 10);
                                        System.out.println("sssss=");
                                    }
                                    //未选择目标
                                    else {
                                        canvas.actionState = 300;
                                    }
                                }
                            } else if (canvas.actionState == 227) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 60;
                                }
                                if (canvas.firePressed == 1) {
                                    if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= canvas.infantrySkills[canvas.skillIndex].range) {
                                        canvas.canAttack = true;
                                        // Only enemies are collected, so the cast needs nearbyMonsterCount
                                        // > 0.
                                        canvas.collectMonstersInRange(canvas.infantrySkills[canvas.skillIndex].areaRadius, canvas.cursorCol, canvas.cursorRow - 1);
                                    } else {
                                        canvas.canAttack = false;
                                    }
                                    //施放
                                    if (canvas.canAttack && canvas.nearbyMonsterCount > 0) {
                                        canvas.partyHeroes[canvas.activeUnit].mp -= canvas.infantrySkills[canvas.skillIndex].manaCost;
                                        canvas.actionState++;
                                        if (canvas.cursorCol < canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 0;
                                        }
                                        if (canvas.cursorCol > canvas.partyHeroes[canvas.activeUnit].gridX) {
                                            canvas.partyHeroes[canvas.activeUnit].facing = 1;
                                        }
                                        canvas.moveCursorTowardsHero(canvas.activeUnit);
                                        canvas.addThreatToMonsters();
                                    }
                                    //未选择目标
                                    else {
                                        canvas.actionState = 300;
                                    }
                                }
                            }
                            //击倒处理
                            else if (canvas.actionState == 10) {
                                // Removal runs in 10-frame beats, and each beat removes one
                                // casualty. The attacker goes first if it died, then each entry of
                                // fallenMonsterIndices, then each entry of fallenIndices.
                                canvas.removalBlinkTimer++;
                                if (canvas.removalBlinkTimer == 10) {
                                    // A dead attacker is removed first: unitId 0. With nobody
                                    // else to remove it goes back to idle and turn end is
                                    // checked; else the enemy and unit queues below start in the
                                    // same beat and end the action.
                                    if (canvas.activeUnit >= 0 && canvas.partyHeroes[canvas.activeUnit].dead) {
                                        canvas.partyHeroes[canvas.activeUnit].unitId = 0;
                                        if (canvas.fallenMonsterCount == 0 && canvas.deadCount == 0) {
                                            canvas.targetCursor = 0;
                                            canvas.removalBlinkTimer = 0;
                                            canvas.actionState = 0;
                                            canvas.checkTurnEnd();
                                        }
                                    }
                                    // attackPending false means fallenMonsterIndices is still
                                    // being processed. It turns true to hand over to
                                    // fallenIndices.
                                    if (!canvas.attackPending) {
                                        if (canvas.fallenMonsterCount > 0) {
                                            if (canvas.removalBlinkTimer == 10) {
                                                canvas.attackPending = false;
                                                // summonPending arms a summon for the next idle frame
                                                // (line 630). Stages below 22 arm it for every enemy
                                                // that falls. Stages 100 and up arm it only when
                                                // enemy slot 0 falls. Stages 22 to 99 never arm it
                                                // here.
                                                if (canvas.stageId < 22 || canvas.stageId > 99) {
                                                    if (canvas.stageId != 102 && canvas.stageId < 22) {
                                                        canvas.summonPending = true;
                                                    } else if (canvas.fallenMonsterIndices[canvas.monsterTargetCursor] == 0) {
                                                        canvas.summonPending = true;
                                                    }
                                                }
                                                // On stages 12, 15, 17 and 19, the fallen enemy's
                                                // unitId becomes summonTriggerId. That id selects the
                                                // summon in the table that starts at line 688 (ids
                                                // 11 to 14).
                                                if (canvas.stageId == 12 || canvas.stageId == 15 || canvas.stageId == 17 || canvas.stageId == 19) {
                                                    System.out.println("aaaaa");
                                                    canvas.summonTriggerId = canvas.enemies[canvas.fallenMonsterIndices[canvas.monsterTargetCursor]].unitId;
                                                }
                                                // Setting unitId and unitIdx to 0 removes the enemy.
                                                // State 100 restores monsterCanAct only for unitId
                                                // above 0.
                                                canvas.enemies[canvas.fallenMonsterIndices[canvas.monsterTargetCursor]].unitId = 0;
                                                canvas.enemies[canvas.fallenMonsterIndices[canvas.monsterTargetCursor]].unitIdx = 0;
                                                // After the last enemy, attackPending switches to
                                                // the fallenIndices queue.
                                                if (canvas.monsterTargetCursor < canvas.fallenMonsterCount - 1) {
                                                    canvas.monsterTargetCursor++;
                                                    canvas.removalBlinkTimer = 0;
                                                    canvas.attackPending = false;
                                                } else {
                                                    canvas.monsterTargetCursor = 0;
                                                    canvas.removalBlinkTimer = 0;
                                                    canvas.attackPending = true;
                                                }
                                            }
                                        } else {
                                            // With no fallen enemies, processing switches straight
                                            // to the unit queue.
                                            canvas.monsterTargetCursor = 0;
                                            canvas.removalBlinkTimer = 0;
                                            canvas.attackPending = true;
                                        }
                                    }
                                    if (canvas.attackPending) {
                                        // With no fallen units, the action ends here and
                                        // checkTurnEnd runs.
                                        if (canvas.deadCount == 0) {
                                            canvas.targetCursor = 0;
                                            canvas.removalBlinkTimer = 0;
                                            canvas.actionState = 0;
                                            canvas.checkTurnEnd();
                                        }
                                        // removalBlinkTimer was reset to 0 when the enemy queue finished.
                                        // The first unit in fallenIndices is therefore removed one
                                        // 10-frame beat later, not in the same frame.
                                        if (canvas.deadCount > 0 && canvas.removalBlinkTimer == 10) {
                                            // Defeating one of these unit ids, under the stage
                                            // conditions shown, arms summonPending and stores the id
                                            // in summonTriggerId. These pairs match the summon table
                                            // that starts at line 643.
                                            if (canvas.units[canvas.fallenIndices[canvas.targetCursor]].enemyCode == 122 && canvas.stageId == 11
                                                    || canvas.units[canvas.fallenIndices[canvas.targetCursor]].enemyCode == 111
                                                    || canvas.units[canvas.fallenIndices[canvas.targetCursor]].enemyCode == 113 && (canvas.stageId == 2 || canvas.stageId == 3 || canvas.stageId == 11)
                                                    || canvas.units[canvas.fallenIndices[canvas.targetCursor]].enemyCode == 130
                                                    || canvas.units[canvas.fallenIndices[canvas.targetCursor]].enemyCode == 132 && canvas.stageId == 7) {
                                                canvas.summonPending = true;
                                                canvas.summonTriggerId = canvas.units[canvas.fallenIndices[canvas.targetCursor]].enemyCode;
                                            }
                                            // enemyCode 0 removes the unit. State 100 restores
                                            // enemyCanAct only for codes above 0.
                                            canvas.units[canvas.fallenIndices[canvas.targetCursor]].enemyCode = 0;
                                            if (canvas.targetCursor < canvas.deadCount - 1) {
                                                canvas.targetCursor++;
                                                // Each further unit waits another 10 passes. After
                                                // the last one, the action returns to idle.
                                                canvas.removalBlinkTimer = 0;
                                            } else {
                                                canvas.targetCursor = 0;
                                                canvas.removalBlinkTimer = 0;
                                                canvas.actionState = 0;
                                                canvas.checkTurnEnd();
                                            }
                                        }
                                    }
                                }
                            }
                            //道具选择
                            else if (canvas.actionState == 400) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.rowCursor = 0;
                                    canvas.actionState = 2;
                                }
                                // Item list: rows 0 to 4, five items per page over pageCount
                                // pages. Example: page 3, row 1 gives activeItemIndex 1 + 2 × 5 =
                                // 11.
                                canvas.scrollVertically(canvas.pageCount, 0, 4);
                                canvas.savedMenuIndex = canvas.rowCursor;
                                canvas.activeItemIndex = canvas.rowCursor + (canvas.pageIndex - 1) * 5;
                                // Only items whose stockCount is above 0 can be picked.
                                if (canvas.firePressed == 1 && canvas.bagItems[canvas.activeItemIndex].stockCount > 0) {
                                    canvas.actionState = 401;
                                }
                            } else if (canvas.actionState == 401) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.actionState = 400;
                                }
                                // Item targeting looks only at the cursor tile (radius 0) for a
                                // hero, and that tile must lie within useRange by Manhattan
                                // distance. Fire then calls applyItemEffect and restarts
                                // actionCode at 0.
                                canvas.collectHeroesInRange(0, canvas.cursorCol, canvas.cursorRow - 1);
                                if (Math.abs(canvas.partyHeroes[canvas.activeUnit].gridY + 1 - canvas.cursorRow) + Math.abs(canvas.partyHeroes[canvas.activeUnit].gridX - canvas.cursorCol) <= canvas.bagItems[canvas.activeItemIndex].useRange) {
                                    canvas.canAttack = true;
                                } else {
                                    canvas.canAttack = false;
                                }
                                if (canvas.canAttack && canvas.nearbyHeroCount > 0 && canvas.firePressed == 1) {
                                    canvas.applyItemEffect();
                                    canvas.actionCode = 0;
                                }
                            }
                            //精灵的装备选择
                            else if (canvas.actionState == 22 || canvas.actionState == 23 || canvas.actionState == 24 || canvas.actionState == 25) {
                                // Cancel with subMode 1 ends the unit's action instead of
                                // returning to the equipment menu.
                                if (canvas.cancelPressed == 1) {
                                    canvas.listCursor = 0;
                                    if (canvas.subMode == 1) {
                                        canvas.actionState = 0;
                                        canvas.partyHeroes[canvas.activeUnit].canAct = false;
                                        canvas.checkTurnEnd();
                                    } else {
                                        canvas.actionState = -22;
                                    }
                                }
                                // States 22 to 25 are also handled by the slot-placement block
                                // further down in the same pass, which acts on fire only when
                                // subMode is 1. Here, subMode 0 and 2 can switch list with
                                // selectMenuEntryAndOpen(0, 3) and move rows.
                                if (canvas.subMode != 1) {
                                    canvas.selectMenuEntryAndOpen(0, 3);
                                    canvas.scrollVertically(canvas.pageCount, 0, 4);
                                }
                                // Each page holds five entries, and rowCursor is 0-based.
                                // Example: page 2, row 3 give 3 + 5 = 8.
                                canvas.activeItemIndex = canvas.rowCursor + (canvas.pageIndex - 1) * 5;
                                if (canvas.firePressed == 1) {
                                    if (canvas.subMode == 0) {
                                        canvas.savedMenuIndex = canvas.rowCursor;
                                        // Equipping needs a non-null, usable entry. Weapons and
                                        // armor compute their totals before moving to the confirm
                                        // states 30 to 33.
                                        if (canvas.actionState == 22 && canvas.weaponSlots[canvas.activeItemIndex] != null && canvas.weaponSlots[canvas.activeItemIndex].usable) {
                                            canvas.weaponSlots[canvas.activeItemIndex].computeTotals();
                                            canvas.actionState = 30;
                                        }
                                        if (canvas.actionState == 23 && canvas.armorInventory[canvas.activeItemIndex] != null && canvas.armorInventory[canvas.activeItemIndex].usable) {
                                            canvas.armorInventory[canvas.activeItemIndex].computeTotals();
                                            canvas.actionState = 31;
                                        }
                                        if (canvas.actionState == 24 && canvas.helmetInventory[canvas.activeItemIndex] != null && canvas.helmetInventory[canvas.activeItemIndex].usable) {
                                            canvas.actionState = 32;
                                        }
                                        if (canvas.actionState == 25 && canvas.accessoryInventory[canvas.activeItemIndex] != null && canvas.accessoryInventory[canvas.activeItemIndex].usable) {
                                            canvas.actionState = 33;
                                        }
                                    }
                                    if (canvas.subMode == 2) {
                                        canvas.savedMenuIndex = canvas.rowCursor;
                                        // subMode 2 resets the chosen entry and compacts its list,
                                        // and stays in the same list.
                                        if (canvas.actionState == 22 && canvas.weaponSlots[canvas.activeItemIndex] != null) {
                                            canvas.weaponSlots[canvas.activeItemIndex].reset();
                                            canvas.compactWeapons();
                                        }
                                        if (canvas.actionState == 23 && canvas.armorInventory[canvas.activeItemIndex] != null) {
                                            canvas.armorInventory[canvas.activeItemIndex].reset();
                                            canvas.compactArmorSlots();
                                        }
                                        if (canvas.actionState == 24 && canvas.helmetInventory[canvas.activeItemIndex] != null) {
                                            canvas.helmetInventory[canvas.activeItemIndex].reset();
                                            canvas.compactHelmetSlots();
                                        }
                                        if (canvas.actionState == 25 && canvas.accessoryInventory[canvas.activeItemIndex] != null) {
                                            canvas.accessoryInventory[canvas.activeItemIndex].reset();
                                            canvas.compactAccessorySlots();
                                        }
                                    }
                                }
                            }
                            //装备确认
                            else if (canvas.actionState == 30) {
                                // swapWeapon runs on every pass of this state. Fire then ends the
                                // action when confirmChoice is 0, or returns to the weapon list
                                // when it is 1.
                                canvas.swapWeapon(canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroWeapon, canvas.partyHeroes[canvas.activeUnit].unitId);
                                if (canvas.firePressed == 1) {
                                    if (canvas.confirmChoice == 0) {
                                        canvas.actionState = 0;
                                        canvas.partyHeroes[canvas.activeUnit].canAct = false;
                                        canvas.checkTurnEnd();
                                    }
                                    if (canvas.confirmChoice == 1) {
                                        canvas.actionState = 22;
                                    }
                                }
                            } else if (canvas.actionState == 31) {
                                // Armor, helmet and accessory follow the same pattern with their
                                // own swap calls. They return to lists 23, 24 and 25 respectively.
                                canvas.swapArmor(canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroArmor, canvas.partyHeroes[canvas.activeUnit].unitId);
                                if (canvas.firePressed == 1) {
                                    if (canvas.confirmChoice == 0) {
                                        canvas.actionState = 0;
                                        canvas.partyHeroes[canvas.activeUnit].canAct = false;
                                        canvas.checkTurnEnd();
                                    }
                                    if (canvas.confirmChoice == 1) {
                                        canvas.actionState = 23;
                                    }
                                }
                            } else if (canvas.actionState == 32) {
                                canvas.swapHelmet(canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].unitId, canvas.partyHeroes[canvas.activeUnit].heroHelmet);
                                if (canvas.firePressed == 1) {
                                    if (canvas.confirmChoice == 0) {
                                        canvas.actionState = 0;
                                        canvas.partyHeroes[canvas.activeUnit].canAct = false;
                                        canvas.checkTurnEnd();
                                    }
                                    if (canvas.confirmChoice == 1) {
                                        canvas.actionState = 24;
                                    }
                                }
                            } else if (canvas.actionState == 33) {
                                canvas.swapAccessory(canvas.partyHeroes[canvas.activeUnit].heroTroopClass, canvas.partyHeroes[canvas.activeUnit].heroAccessory, canvas.partyHeroes[canvas.activeUnit].unitId);
                                if (canvas.firePressed == 1) {
                                    if (canvas.confirmChoice == 0) {
                                        canvas.actionState = 0;
                                        canvas.partyHeroes[canvas.activeUnit].canAct = false;
                                        canvas.checkTurnEnd();
                                    }
                                    if (canvas.confirmChoice == 1) {
                                        canvas.actionState = 25;
                                    }
                                }
                            }
                        } else if (canvas.activeEnemy >= 0) {
                            // With an enemy unit selected, keyOne opens the info menu and fire
                            // shows its move range. The range call receives enemyMoveRange twice.
                            if (canvas.activeEnemyRangeShown == 0 && canvas.actionState == 0 && canvas.activeMonsterRangeShown == 0 && canvas.keyOnePressed == 1) {
                                canvas.listCursor = 0;
                                canvas.actionState = 11;
                            }
                            //显示移动范围
                            if (canvas.activeEnemyRangeShown == 0 && canvas.actionState == 0 && canvas.activeMonsterRangeShown == 0) {
                                if (canvas.firePressed == 1) {
                                    canvas.activeEnemyRangeShown = 1;
                                    canvas.units[canvas.activeEnemy].enemyMoveRange = canvas.calcMovementValue(canvas.units[canvas.activeEnemy].enemyBaseMove, canvas.units[canvas.activeEnemy].enemyAccessory.moveBonus, canvas.units[canvas.activeEnemy].enemyMoveBuff, canvas.units[canvas.activeEnemy].enemyMoveDebuff);
                                    canvas.computeEnemyUnitReach(canvas.units[canvas.activeEnemy].enemyMoveRange, canvas.units[canvas.activeEnemy].enemyMoveRange, canvas.units[canvas.activeEnemy].tileX, canvas.units[canvas.activeEnemy].tileY);
                                }
                            } else if (canvas.activeEnemyRangeShown == 1 && canvas.actionState == 0 && canvas.activeMonsterRangeShown == 0) {
                                // Back hides the range and returns to the plain idle pass.
                                if (canvas.cancelPressed == 1) {
                                    canvas.activeEnemyRangeShown = 0;
                                }
                            }
                        } else if (canvas.activeMonster >= 0) {
                            // Enemies from the enemies array work the same way, using movePoints
                            // and computeMonsterReach.
                            if (canvas.activeEnemyRangeShown == 0 && canvas.actionState == 0 && canvas.activeMonsterRangeShown == 0 && canvas.keyOnePressed == 1) {
                                canvas.listCursor = 0;
                                canvas.actionState = 11;
                            }
                            //显示移动范围
                            if (canvas.activeEnemyRangeShown == 0 && canvas.actionState == 0 && canvas.activeMonsterRangeShown == 0) {
                                if (canvas.firePressed == 1) {
                                    canvas.activeMonsterRangeShown = 1;
                                    canvas.enemies[canvas.activeMonster].movePoints = canvas.calcMovementValue(canvas.enemies[canvas.activeMonster].baseMove, canvas.enemies[canvas.activeMonster].accessory.moveBonus, canvas.enemies[canvas.activeMonster].monsterMoveBuff, canvas.enemies[canvas.activeMonster].monsterMoveDebuff);
                                    canvas.computeMonsterReach(canvas.enemies[canvas.activeMonster].movePoints, canvas.enemies[canvas.activeMonster].movePoints, canvas.enemies[canvas.activeMonster].tileX, canvas.enemies[canvas.activeMonster].tileY);
                                }
                            } else if (canvas.activeEnemyRangeShown == 0 && canvas.actionState == 0 && canvas.activeMonsterRangeShown == 1) {
                                if (canvas.cancelPressed == 1) {
                                    canvas.activeMonsterRangeShown = 0;
                                }
                            }
                        }
                        if (canvas.actionState == 11) {
                            // Info menu: option 0 opens details for whichever of activeUnit,
                            // activeEnemy or activeMonster is set; option 1 opens the list with
                            // rowCursor from 1 to 4.
                            canvas.cycleListCursorVertically(0, 1);
                            if (canvas.cancelPressed == 1) {
                                // Back from the info menu always returns to idle.
                                canvas.actionState = 0;
                            }
                            if (canvas.firePressed == 1) {
                                if (canvas.listCursor == 0) {
                                    canvas.rowCursor = 1;
                                    if (canvas.activeUnit >= 0) {
                                        // The detail view recomputes stats for whichever of the
                                        // three selections is set. More than one call can run if
                                        // several of the indexes are 0 or above.
                                        canvas.computeHeroStats(canvas.partyHeroes, canvas.activeUnit);
                                    }
                                    if (canvas.activeEnemy >= 0) {
                                        canvas.computeEnemyUnitStats();
                                    }
                                    if (canvas.activeMonster >= 0) {
                                        canvas.computeMonsterStats(canvas.activeMonster);
                                    }
                                    canvas.actionState = 12;
                                }
                                if (canvas.listCursor == 1) {
                                    canvas.rowCursor = 1;
                                    canvas.actionState = 13;
                                }
                            }
                        } else if (canvas.actionState == 12) {
                            if (canvas.cancelPressed == 1) {
                                // Back from the detail view returns to the info menu.
                                canvas.actionState = 11;
                            }
                        } else if (canvas.actionState == 13) {
                            if (canvas.cancelPressed == 1 && canvas.actionState == 13) {
                                canvas.actionState = 11;
                            }
                            // The list view moves rowCursor from 1 to 4.
                            canvas.cycleMenuIndex(1, 4);
                        }
                        //确认对话
                        else if (canvas.actionState == 99 || canvas.actionState == 199 || canvas.actionState == 301) {
                            // Left picks yes (0) and right picks no (1) in all three dialogs.
                            if (canvas.leftPressed == 1) {
                                canvas.confirmChoice = 0;
                            }
                            if (canvas.rightPressed == 1) {
                                canvas.confirmChoice = 1;
                            }
                            // Yes ends the player turn through state 100, and no returns to idle;
                            // no to state 99 also sets endTurnDeclined, so checkTurnEnd does not ask again
                            // until a hero moves. confirmChoice is reset to 0 after an answer, so the
                            // next dialog opens on yes.
                            if ((canvas.actionState == 99 || canvas.actionState == 199) && canvas.firePressed == 1) {
                                if (canvas.confirmChoice == 0) {
                                    canvas.endTurnDeclined = false;
                                    canvas.actionState = 100;
                                    canvas.stateTimer = 0;
                                }
                                if (canvas.confirmChoice == 1) {
                                    if (canvas.actionState == 99) {
                                        canvas.endTurnDeclined = true;
                                    }
                                    canvas.actionState = 0;
                                    canvas.stateTimer = 0;
                                }
                                canvas.confirmChoice = 0;
                            }
                            // Yes summons. Stages 13, 16, 18 and 20 pick the summon from
                            // heroRoster[0].heroSpriteIndex, add 1 to specialChestsOpened and set stageEvent, which sends the
                            // next idle frame to state 500. Other stages summon at random. The
                            // target tile's flag is marked either way. No ends the unit's action.
                            if (canvas.actionState == 301 && canvas.firePressed == 1) {
                                if (canvas.confirmChoice == 0) {
                                    canvas.actionState = 302;
                                    if (canvas.stageId == 13) {
                                        canvas.stageEvent = true;
                                        if (canvas.heroRoster[0].heroSpriteIndex == 1 || canvas.heroRoster[0].heroSpriteIndex == 2) {
                                            canvas.grantItem(2, 16);
                                        }
                                        if (canvas.heroRoster[0].heroSpriteIndex == 3) {
                                            canvas.grantItem(2, 17);
                                        }
                                        canvas.specialChestsOpened++;
                                    } else if (canvas.stageId == 16) {
                                        canvas.specialChestsOpened++;
                                        canvas.stageEvent = true;
                                        if (canvas.heroRoster[0].heroSpriteIndex == 1) {
                                            canvas.grantItem(1, 52);
                                        }
                                        if (canvas.heroRoster[0].heroSpriteIndex == 2) {
                                            canvas.grantItem(1, 53);
                                        }
                                        if (canvas.heroRoster[0].heroSpriteIndex == 3) {
                                            canvas.grantItem(1, 54);
                                        }
                                    } else if (canvas.stageId == 18) {
                                        canvas.specialChestsOpened++;
                                        canvas.stageEvent = true;
                                        if (canvas.heroRoster[0].heroSpriteIndex == 1) {
                                            canvas.grantItem(3, 17);
                                        }
                                        if (canvas.heroRoster[0].heroSpriteIndex == 2) {
                                            canvas.grantItem(3, 17);
                                        }
                                        if (canvas.heroRoster[0].heroSpriteIndex == 3) {
                                            canvas.grantItem(3, 18);
                                        }
                                    } else if (canvas.stageId == 20) {
                                        canvas.specialChestsOpened++;
                                        canvas.stageEvent = true;
                                        if (canvas.heroRoster[0].heroSpriteIndex == 1) {
                                            canvas.grantItem(4, 48);
                                        }
                                        if (canvas.heroRoster[0].heroSpriteIndex == 2) {
                                            canvas.grantItem(4, 47);
                                        }
                                        if (canvas.heroRoster[0].heroSpriteIndex == 3) {
                                            canvas.grantItem(4, 46);
                                        }
                                    } else {
                                        canvas.grantRandomItem();
                                    }
                                    // The chest at activeChestIndex is marked done on a yes,
                                    // whatever was granted.
                                    canvas.treasureChests[canvas.activeChestIndex].done = true;
                                }
                                if (canvas.confirmChoice == 1) {
                                    // No on the chest prompt ends the active hero's action and
                                    // checks for the end of the turn.
                                    canvas.actionState = 0;
                                    canvas.partyHeroes[canvas.activeUnit].canAct = false;
                                    canvas.checkTurnEnd();
                                }
                            }
                        }
                        // Wait state: after 20 passes savedAction comes back. A return to idle
                        // also checks for the end of the turn.
                        if (canvas.actionState == 302) {
                            canvas.waitTimer++;
                            if (canvas.waitTimer == 20) {
                                canvas.waitTimer = 0;
                                canvas.actionState = canvas.savedAction;
                                if (canvas.savedAction == -1) {
                                    canvas.actionState = -1;
                                }
                                if (canvas.actionState == 0) {
                                    canvas.checkTurnEnd();
                                }
                            }
                        }
                        // State -300 waits 20 passes and then moves to 11122.
                        if (canvas.actionState == -300) {
                            canvas.waitTimer++;
                            if (canvas.waitTimer == 20) {
                                canvas.waitTimer = 0;
                                canvas.actionState = 11122;
                            }
                        }
                        // End of the player turn, after 20 passes. Equipment totals are
                        // recomputed. Every hero with unitId above 0, unit with enemyCode above 0
                        // and enemy with unitId above 0 may act again. The level-up flags are
                        // cleared, and the enemy phase starts at index 0 with no hero or enemy
                        // selected.
                        if (canvas.actionState == 100) {
                            canvas.stateTimer++;
                            if (canvas.stateTimer == 20) {
                                canvas.recomputeEquippedTotals();
                                for (int i = 0; i < canvas.partySize; i++) {
                                    if (canvas.partyHeroes[i].unitId > 0) {
                                        canvas.partyHeroes[i].canAct = true;
                                    }
                                }
                                for (int i = 0; i < canvas.unitNum; i++) {
                                    if (canvas.units[i].enemyCode > 0) {
                                        canvas.units[i].enemyCanAct = true;
                                    }
                                }
                                for (int i = 0; i < canvas.monsterNum; i++) {
                                    if (canvas.enemies[i].unitId > 0) {
                                        canvas.enemies[i].monsterCanAct = true;
                                    }
                                }
                                canvas.heroLevelUpPending = false;
                                canvas.heroWeaponLevelUpPending = false;
                                canvas.heroArmorLevelUpPending = false;
                                canvas.enemyLevelUpPending = false;
                                canvas.enemyWeaponLevelUpPending = false;
                                canvas.enemyArmorLevelUpPending = false;
                                canvas.stateTimer = 0;
                                canvas.actionState = 101;
                                canvas.enemyTurnState = 0;
                                canvas.enemyTurnIndex = 0;
                                canvas.activeUnit = -1;
                                canvas.activeMonster = -1;
                            }
                        }
                        // startNextStage is called 30 frames after state -5 is entered.
                        if (canvas.actionState == -5) {
                            canvas.stateTimer++;
                            if (canvas.stateTimer == 30) {
                                canvas.startNextStage();
                                canvas.stateTimer = 0;
                            }
                        }
                        // State -4 waits 30 passes, adds the bonus and moves to -5, which starts
                        // the next stage 30 passes later. About 60 passes therefore separate
                        // entering -4 from startNextStage.
                        if (canvas.actionState == -4) {
                            canvas.stateTimer++;
                            if (canvas.stateTimer == 30) {
                                canvas.actionState = -5;
                                // Bonus gold for unused rounds: (roundLimit - roundNumber) * (100 *
                                // (level / 5) + 200), using integer division, the reward that
                                // drawBattleReward shows. Example: roundLimit 20, roundNumber 12
                                // and level 7 give 8 * 300 = 2400. level 10 gives 8 * 400 = 3200.
                                // A roundNumber above roundLimit makes the bonus negative.
                                canvas.funds += (canvas.roundLimit - canvas.roundNumber) * (100 * (canvas.level / 5) + 200);
                                canvas.stateTimer = 0;
                            }
                        }
                        // The cursor moves toward goalX, goalY on each pass. Once it arrives it
                        // holds for 30 passes, then returns to idle if exitRequested is set, or
                        // starts the round in -1 otherwise.
                        if (canvas.actionState == -3) {
                            canvas.moveCursorTowards(canvas.goalX, canvas.goalY);
                            if (canvas.cursorCol == canvas.goalX && canvas.cursorRow == canvas.goalY) {
                                canvas.stateTimer++;
                                if (canvas.stateTimer == 30) {
                                    if (canvas.exitRequested) {
                                        canvas.exitRequested = false;
                                        canvas.actionState = 0;
                                    } else {
                                        canvas.actionState = -1;
                                    }
                                    canvas.stateTimer = 0;
                                }
                            }
                        }
                        // Round banner: 60 frames, or confirm after 20. With a lure active, the
                        // camera pans first. With exitRequested set it returns to idle. Otherwise
                        // roundNumber advances unless retryFlag is set, and the round starts in
                        // state -1.
                        if (canvas.actionState == -2) {
                            canvas.stateTimer++;
                            if (canvas.stateTimer == 60 || (canvas.stateTimer > 20 && canvas.firePressed == 1)) {
                                canvas.stateTimer = 0;
                                if (canvas.showGoal) {
                                    canvas.actionState = -3;
                                } else {
                                    if (canvas.exitRequested) {
                                        canvas.exitRequested = false;
                                        canvas.actionState = 0;
                                    } else {
                                        if (!canvas.retryFlag) {
                                            canvas.roundNumber++;
                                        }
                                        canvas.retryFlag = false;
                                        canvas.actionState = -1;
                                    }
                                }
                            }
                        }
                        // Round start: after 30 passes, gauges, equipment totals and timers are
                        // updated, and the cursor jumps to the lowest-index hero with unitId above
                        // 0. If there is none, the cursor stays where it was.
                        if (canvas.actionState == -1) {
                            canvas.stateTimer++;
                            if (canvas.stateTimer == 30) {
                                canvas.updateGauges();
                                canvas.recomputeEquippedTotals();
                                canvas.updateTimers();
                                for (int i = 0; i < canvas.partySize; i++) {
                                    if (canvas.partyHeroes[i].unitId > 0) {
                                        canvas.cursorCol = canvas.partyHeroes[i].gridX;
                                        canvas.cursorRow = canvas.partyHeroes[i].gridY + 1;
                                        break;
                                    }
                                }
                                canvas.stateTimer = 0;
                                canvas.actionState = 0;
                            }
                        }
                        // The enemy phase advances one step per pass through runEnemyPhaseStep.
                        if (canvas.actionState == 101) {
                            canvas.runEnemyPhaseStep();
                        }
                        //获得装备后的确认
                        if (canvas.actionState == -301) {
                            if (canvas.leftPressed == 1) {
                                canvas.confirmChoice = 0;
                            }
                            if (canvas.rightPressed == 1) {
                                canvas.confirmChoice = 1;
                            }
                            if (canvas.firePressed == 1) {
                                if (canvas.confirmChoice == 0) {
                                    canvas.subMode = 1;
                                    canvas.rowCursor = 0;
                                    canvas.pageIndex = 1;
                                    // itemKind 1 to 4 selects list 22 to 25 (weaponSlots,
                                    // armorInventory, helmetInventory, accessoryInventory) and the matching tab in
                                    // listCursor. subMode 1 marks slot choice for a gained item.
                                    canvas.actionState = 22 + canvas.itemKind - 1;
                                    canvas.listCursor = 0 + canvas.itemKind - 1;
                                }
                                // No returns to savedAction, but only while activeChestIndex is 0 or
                                // more.
                                if ((canvas.confirmChoice == 1) && (canvas.activeChestIndex >= 0)) {
                                    canvas.actionState = canvas.savedAction;
                                }
                            }
                        } else if (canvas.actionState != 22 && canvas.actionState != 23 && canvas.actionState != 24 && canvas.actionState != 25) {
                            //将获得的装备放入所选栏位
                            if (canvas.actionState == -312 || canvas.actionState == -313 || canvas.actionState == -314 || canvas.actionState == -315) {
                                if (canvas.actionState == -312) {
                                    // The new item is copied from uiScreen's table at itemIndex
                                    // into the chosen slot, and the list is then compacted.
                                    uiScreen.copyWeapon(canvas.weaponSlots[canvas.activeItemIndex], uiScreen.weapons[canvas.itemIndex]);
                                    // weaponLevel is the ceiling of level / stagesPerEquipmentLevel for positive
                                    // values. Example: (40 - 1) / 15 + 1 = 3 = ceil(40 / 15), and
                                    // (45 - 1) / 15 + 1 = 3 = ceil(45 / 15). A stagesPerEquipmentLevel of 0 throws
                                    // ArithmeticException.
                                    canvas.weaponSlots[canvas.activeItemIndex].weaponLevel = (canvas.level - 1) / canvas.stagesPerEquipmentLevel + 1;
                                    canvas.weaponSlots[canvas.activeItemIndex].computeTotals();
                                    canvas.compactWeapons();
                                } else if (canvas.actionState == -313) {
                                    canvas.copyGear(canvas.armorInventory[canvas.activeItemIndex], uiScreen.armors[canvas.itemIndex]);
                                    // Armor gets the same level formula as weapons; helmets and
                                    // accessories get no level.
                                    canvas.armorInventory[canvas.activeItemIndex].armorLevel = (canvas.level - 1) / canvas.stagesPerEquipmentLevel + 1;
                                    canvas.armorInventory[canvas.activeItemIndex].computeTotals();
                                    canvas.compactArmorSlots();
                                } else if (canvas.actionState == -314) {
                                    canvas.copySkill(canvas.helmetInventory[canvas.activeItemIndex], uiScreen.helmets[canvas.itemIndex]);
                                    canvas.compactHelmetSlots();
                                } else if (canvas.actionState == -315) {
                                    System.out.println("122222");
                                    canvas.copySkill(canvas.accessoryInventory[canvas.activeItemIndex], uiScreen.accessories[canvas.itemIndex]);
                                    System.out.println("122222");
                                    canvas.compactAccessorySlots();
                                    System.out.println("122222");
                                }
                                // After placing the item, state 302 waits 20 passes and then
                                // returns to savedAction.
                                canvas.actionState = 302;
                            }
                        }
                        //选择放置获得装备的栏位
                        else {
                            // States 22 to 25: in subMode 1, back returns to the yes/no prompt;
                            // otherwise it returns to the equipment menu.
                            if (canvas.cancelPressed == 1) {
                                canvas.listCursor = 0;
                                if (canvas.subMode == 1) {
                                    canvas.actionState = -301;
                                    if (canvas.actionState == 0) {
                                        canvas.checkTurnEnd();
                                    }
                                } else {
                                    canvas.actionState = -22;
                                }
                            }
                            if (canvas.subMode == 1) {
                                canvas.scrollVertically(canvas.pageCount, 0, 4);
                            }
                            // The same page arithmetic as the item list, with five entries per
                            // page.
                            canvas.activeItemIndex = canvas.rowCursor + (canvas.pageIndex - 1) * 5;
                            if (canvas.firePressed == 1) {
                                // Fire in subMode 1 maps list 22 to 25 onto states -312 to -315.
                                // The copy itself happens on the next pass, in the branch above.
                                if (canvas.subMode == 1) {
                                    canvas.savedMenuIndex = canvas.rowCursor;
                                    if (canvas.actionState == 22) {
                                        canvas.actionState = -312;
                                    }
                                    if (canvas.actionState == 23) {
                                        canvas.actionState = -313;
                                    }
                                    if (canvas.actionState == 24) {
                                        canvas.actionState = -314;
                                    }
                                    if (canvas.actionState == 25) {
                                        canvas.actionState = -315;
                                        System.out.println("122222");
                                    }
                                }
                            }
                        }
                        //提示后返回技能选择
                        if (canvas.actionState == 120 || canvas.actionState == 300) {
                            canvas.waitTimer++;
                            if (canvas.waitTimer == 10) {
                                canvas.waitTimer = 0;
                                canvas.actionState = 60;
                                canvas.pageIndex = 1;
                            }
                        }
                        // State 19999 holds for 30 passes, then returns to idle with a turn-end
                        // check.
                        if (canvas.actionState == 19999) {
                            canvas.waitTimer++;
                            if (canvas.waitTimer == 30) {
                                canvas.waitTimer = 0;
                                canvas.actionState = 0;
                                canvas.checkTurnEnd();
                            }
                        }
                    }
                }
            }
            // Outside play, input is cleared after each pass.
            if (canvas.screenMode != BattleCanvas.MODE_PLAY) {
                canvas.clearInput();
            }
            // repaint queues a redraw and serviceRepaints waits until it has been handled, so the
            // canvas draws this pass's state before the next sleep.
            canvas.repaint();
            canvas.serviceRepaints();
            if (canvas.debugLog) {
                System.out.println("runFinish");
            }
        }
    }

    //音乐播放控制
    public void controlMusic(int operation) {
        // Operations: 0 creates the player, 1 starts looping playback, 2 stops it and 3 releases
        // it. Every exception is caught and printed, and the player is left as it was at the point
        // of failure.
        try {
            switch (operation) {
                case 0://创建并加载播放器
                    // Loads /gameBack.mid from the class path as audio/midi. realize acquires what
                    // the player needs before it can start.
                    player = Manager.createPlayer(this.getClass().getResourceAsStream("/gameBack.mid"), "audio/midi");
                    player.realize();
                    break;
                case 1:
                    if (player != null) {//如果播放器已初始化
                        if (musicEnabled) {//且音乐开关开启
                            // A loop count of -1 repeats playback indefinitely.
                            player.setLoopCount(-1);//设置循环播放
                            player.start();//开始播放音乐
                        }
                    }
                    break;
                case 2:
                    if (player != null) {//如果播放器已初始化
                        // stop is called only in the STARTED state. The player stays realized, so
                        // operation 1 can restart it later.
                        if (player.getState() == Player.STARTED) {//且当前正在播放
                            player.stop();//停止播放
                        }
                    }
                    break;
                case 3:
                    if (player != null) {
                        // deallocate and close release the player, and setting it to null makes
                        // every later operation skip. Only operation 0 could build a new player.
                        player.deallocate();
                        player.close();
                        player = null;
                        System.gc();
                    }
                    break;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
