/**
 * 剧情/关卡界面
 *
 * 处理剧情对话、角色登场/退场与结算。
 *
 * 脚本阶段流程:
 *   0: IDLE    — 加载当前步骤, 启动出场动画
 *   1: SLIDING — 角色出场/退场滑动动画
 *   2: TALKING — 角色对白文本显示中
 *   3: MOVING  — 角色移动动画
 *   4: NARRATING — 旁白文本显示
 *
 * 关卡模式 (stepKind):
 *   0: 剧情脚本    1: 分支选择    3: 跳转其他场景
 *   4: 关卡结算    5: 获得宠物
 */
public final class StageScreen {

    /**
     * The game object holds the state this screen shares with the rest of the program. That
     * includes storyStep, stepKind, segment, chapter and the per-side records lastCardsFirst and
     * lastCardsSecond. Every route that leaves this screen writes these fields and then calls
     * saveGame(true), so the next screen built from the same object resumes from them.
     */
    private LandlordGame game;
    /**
     * The canvas supplies view, used for coloured flashes, reset and layer drawing, plus graphics
     * and fillRectangle for the full-screen white flash in render.
     */
    private GameCanvas canvas;

    // 面板
    private ScenarioScreen actionPanel = null;  // 场景/对话面板
    /**
     * The pause panel is only opened from handleInput, when action 8 is pressed while a dialogue
     * or narration line is showing.
     */
    private ScenarioScreen pausePanel = null;     // 物品面板

    // 剧情数据 (通过 GameDataLoader 加载)
    private short[][] routeTable = null;    // [segment][] 剧情路由
    /**
     * Indexed by segment, each row lists sprite ids that the constructor builds portraits for
     * ahead of time.
     */
    private short[][] preloadIds = null; // [segment][] 出场角色
    /**
     * Indexed by story step. Column 0 is the line copied into the dialogue cell 6 or the narration
     * cell 9.
     */
    private String[][] textTable = null;         // 对白文本
    /**
     * One row per story step. Column 0 is the speaker sprite id, where 8 means narration. Column 1
     * is the animation state for setSprite, column 2 is the side (0 left, 1 right), column 3 is
     * the action code, which also serves as the effect type, and column 4 is a music track when
     * positive.
     */
    private byte[][] stepTable = null;     // 指令表
    /**
     * Indexed by sprite id. Column 0 is passed to the BaseScreen constructor. Column 6, when it
     * lies in 1..6, is a shared value that lets two sprite ids count as the same character in
     * runScriptStep.
     */
    private short[][] headTable = null;  // 角色索引

    // 场景
    private BackgroundView background = null;

    // 动画状态
    private byte phase = 0;    // 0=IDLE, 1=SLIDING, 2=TALKING, 3=MOVING, 4=NARRATING
    /**
     * The phase field is only acted on while stepKind is 0. subPhase is only used while stepKind
     * is 4, where it steps through 0 (build queue), 1 (show next item), 2 (wait for confirm), 3
     * (green flash) and 4 (leave).
     */
    private byte subPhase = 0;   // 子阶段

    // 角色立绘
    private BaseScreen[] sprites
            = new BaseScreen[30];
    /**
     * A snapshot of lastCardsFirst taken when a step is loaded. Phase 3 compares it with the row's
     * speaker to tell whether an outgoing portrait must move off first. -1 marks an empty side.
     */
    private byte[] sideSprites = new byte[2]; // 左/右位置当前角色

    // 角色移动
    private byte exitEffect = -1;  // 待执行移动类型

    // 显示控制
    private byte displayMode = 0;   // 0=无文本, 1=对白框, 2=旁白框, 3=结算提示, 4=获得宠物
    private int unlockFlags = 0;
    /**
     * Set only by the screen-quake effect. It is added to the y of the background, the portraits
     * and every panel element in render, so the whole scene jumps together.
     */
    private int offsetY = 0; // 屏幕震动偏移
    /**
     * Counts down in updateEffect case 7. Each step nudges the speaker's shiftY.
     */
    private byte shakeFrames = 0;   // 角色震动帧
    private byte quakeFrames = 0;   // 屏幕震动帧
    /**
     * Starts at 6 and counts down in updateEffect. render paints pure white on odd values, so
     * frames at 5, 3 and 1 blink white.
     */
    private byte flashFrames = 0;   // 白闪帧

    // 结算
    private byte[] settlementQueue = new byte[5];    // 结算项队列
    /**
     * This is the side of the current speaker, taken from column 2 of the step row. Narration
     * steps leave it unchanged. render uses it to draw the speaking portrait apart from the other
     * side.
     */
    private byte focusIndex = -1;    // 对白焦点位置 (0=左, 1=右)
    /**
     * Set to 5 on entering branch choice or the pet screen and decremented once per update. Branch
     * confirm requires 0, and the pet screen ignores keys until it reaches 0.
     */
    private byte waitFrames = 0;   // 输入等待帧

    // ================================================================
    //  构造
    // ================================================================

    public StageScreen(LandlordGame game, GameCanvas canvas,
                        ScenarioScreen actionPanel,
                        ScenarioScreen labelPanel,
                        ScenarioScreen pausePanel) {
        // Loading order matters: event data comes first because routeTable supplies the background
        // id and preloadIds, then story data is loaded for the current chapter and segment. The
        // constructor ends by running step 0, so a fresh screen already shows its first animation
        // or line.
        this.game = game;
        this.canvas = canvas;
        this.actionPanel = actionPanel;
        this.pausePanel = pausePanel;

        // 加载剧情数据
        GameDataLoader.loadEvent(this.game.chapter);
        // The route row for the current segment. Column 0 is the background id. Column 1 is the
        // route kind switched on in advanceStage, and columns 2 to 6 hold that kind's targets and
        // values.
        routeTable = GameDataLoader.getEventCodes();
        preloadIds = GameDataLoader.getEventData();
        GameDataLoader.loadStory(this.game.chapter, this.game.segment);
        textTable = GameDataLoader.getStoryTexts();
        stepTable = GameDataLoader.getStoryFlags();
        headTable = GameDataLoader.getHeadIndex();
        GameDataLoader.loadRoleStrings();

        // 加载背景
        background = new BackgroundView(this.game, this.canvas,
                routeTable[this.game.segment][0]);

        // 预建本步出场角色
        GameUtils.fillBytes(sideSprites, -1);
        // Ids 0, 17, 18 and 22 are skipped because runScriptStep handles those speakers as
        // text-only lines that never call setSprite, so they need no portrait.
        for (int i = 0; i < preloadIds[this.game.segment].length; i++) {
            if (preloadIds[this.game.segment][i] == 0
                    || preloadIds[this.game.segment][i] == 17
                    || preloadIds[this.game.segment][i] == 18
                    || preloadIds[this.game.segment][i] == 22) {
                continue;
            }
            // Sprite ids index a 30-slot array, so every id in these tables must be below 30.
            sprites[preloadIds[this.game.segment][i]] =
                    new BaseScreen(this.game, this.canvas, headTable[preloadIds[this.game.segment][i]][0], 0);
        }
        // 恢复上次的左右角色
        for (int i = 0; i < this.game.lastCardsFirst.length; i++) {
            // Restores the sides recorded on the game object by the previous screen. Negative
            // entries and ids rejected by isValidSpriteId are ignored, and only slots 0 and 1 are
            // ever restored.
            if (this.game.lastCardsFirst[i] >= 0 && isValidSpriteId(this.game.lastCardsFirst[i])) {
                if (i == 0) {
                    // Passing the stored state re-creates the portrait if needed and restarts its
                    // animation. A stored state of 0 only records the id.
                    setSprite((byte) 0, this.game.lastCardsFirst[i],
                            this.game.lastCardsSecond[i], 0);
                } else if (i == 1) {
                    setSprite((byte) 1, this.game.lastCardsFirst[i],
                            this.game.lastCardsSecond[i], 0);
                }
            }
        }
        // Each segment's script is read from its first row, because stepTable was just loaded for
        // this segment.
        this.game.storyStep = 0;
        this.canvas.view.reset();

        // Phase 0 makes runScriptStep load the row at storyStep and pick the next phase from it.
        phase = 0;
        runScriptStep();
    }

    // ================================================================
    //  内部方法
    // ================================================================

    private static boolean isValidSpriteId(int id) {
        // Examples: -1 returns false, 8 (narration) returns false, 17 returns false, and 5 returns
        // true. render uses this check to decide which sides have a portrait worth drawing.
        if (id < 0) return false;
        return !(id == 0 || id == 17 || id == 18 || id == 22 || id == 8);
    }

    // 设置效果的初始状态
    private void applyEffect(BaseScreen[] sprites, int spriteIdx, int effectType) {
        // 旁白没有立绘: 移动立绘的效果无事可做
        if (sprites[spriteIdx] == null && (effectType < 7 || effectType > 13)) return;
        // The effect code here is the step's action code. Codes 1 and 3 park the portrait 240 px
        // off the left or right edge so updateEffect can slide it to 0. Codes 2 and 4 start it at
        // 0 so it can slide out. Codes 7 to 13 arm a counter or a canvas flash instead of touching
        // the portrait. A null portrait is tolerated only for those codes, and code 0 or any
        // unlisted code changes nothing.
        switch (effectType) {
            case 0: return;
            // Slide-in example: updateEffect adds 60 each frame, so -240 becomes -180, -120, -60
            // and then 0, finishing on the fourth call.
            case 1: sprites[spriteIdx].offsetX = -240; break;
            case 2: sprites[spriteIdx].offsetX = 0; break;
            case 3: sprites[spriteIdx].offsetX = 240; break;
            case 4: sprites[spriteIdx].offsetX = 0; break;
            case 5: sprites[spriteIdx].offsetX = 0; break;
            case 6: sprites[spriteIdx].offsetX = 0; break;
            case 7: shakeFrames = 8; break;      // 角色震动
            case 8: quakeFrames = 8; break;      // 屏幕震动
            case 9: flashFrames = 6; break;      // 白闪
            // Codes 10 to 13 hand the flash to canvas.view. updateEffect then polls isFlashDone
            // instead of keeping its own counter.
            case 10: canvas.view.flash(0, 255, 0, 20); break;  // 绿色闪光
            case 11: canvas.view.flash(255, 0, 0, 20); break;  // 红色闪光
            case 12: canvas.view.flash(0, 255, 0, 10); break;  // 短绿色闪光
            case 13: canvas.view.flash(255, 0, 0, 10); break;  // 短红色闪光
            case 14: sprites[spriteIdx].offsetX = 0; break;
            case 15: sprites[spriteIdx].offsetX = 0; break;
            case 16: sprites[spriteIdx].offsetX = 0; break;
        }
    }

    // return true when animation complete
    private boolean updateEffect(BaseScreen[] sprites, int spriteIdx, int effectType) {
        // Called once per update frame until it returns true. A missing portrait finishes at once
        // for codes below 8, while codes 8 and up never touch the portrait. Any code without a
        // case below returns false.
        if (sprites[spriteIdx] == null && effectType < 8) return true;
        boolean finished = false;
        switch (effectType) {
            case 0: finished = true; break;
            case 1: // 左侧滑入
                // Adds 60 per frame toward 0 and clamps, so a start that is not a multiple of 60
                // still ends exactly at 0.
                if (sprites[spriteIdx].offsetX < 0) sprites[spriteIdx].offsetX += 60;
                if (sprites[spriteIdx].offsetX >= 0) { sprites[spriteIdx].offsetX = 0; finished = true; }
                break;
            case 2: // 左侧滑出
                // Slide out to the left mirrors the slide in: 0 becomes -60, -120, -180 and then
                // -240, and the portrait is left off-screen.
                if (sprites[spriteIdx].offsetX > -240) sprites[spriteIdx].offsetX -= 60;
                if (sprites[spriteIdx].offsetX <= -240) { sprites[spriteIdx].offsetX = -240; finished = true; }
                break;
            case 3: // 右侧滑入
                if (sprites[spriteIdx].offsetX > 0) sprites[spriteIdx].offsetX -= 60;
                if (sprites[spriteIdx].offsetX <= 0) { sprites[spriteIdx].offsetX = 0; finished = true; }
                break;
            case 4: // 右侧滑出
                if (sprites[spriteIdx].offsetX < 240) sprites[spriteIdx].offsetX += 60;
                if (sprites[spriteIdx].offsetX >= 240) { sprites[spriteIdx].offsetX = 240; finished = true; }
                break;
            case 5: finished = true; break;
            case 6: finished = true; break;
            case 7: // 角色震动: 幅度逐渐减小
                // With shakeFrames starting at 8, the decremented values 7 down to 0 use
                // amplitudes 4, 4, 4, 4, 2, 2, 1, 1. Odd values move up and even values move down,
                // so the shifts -4+4-4+4-2+2-1+1 sum to zero and shiftY ends where it started.
                if (shakeFrames > 0) {
                    shakeFrames--;
                    int amp = 0;
                    switch (shakeFrames) {
                        case 7: amp = 4; break;
                        case 6: amp = 4; break;
                        case 5: amp = 4; break;
                        case 4: amp = 4; break;
                        case 3: amp = 2; break;
                        case 2: amp = 2; break;
                        case 1: amp = 1; break;
                        case 0: amp = 1; break;
                    }
                    if (shakeFrames%2 == 1) sprites[spriteIdx].shiftY -= amp;
                    else sprites[spriteIdx].shiftY += amp;
                    if (shakeFrames == 0) finished = true;
                }
                break;
            case 8: // 屏幕震动 (上下平移)
                // Unlike the portrait shake, offsetY is assigned rather than accumulated. Odd
                // frames raise the screen by the amplitude and even frames put it back to 0, and
                // the last frame (0) is even, so the screen always ends level.
                if (quakeFrames > 0) {
                    quakeFrames--;
                    int amp = 0;
                    switch (quakeFrames) {
                        case 7: amp = 4; break;
                        case 6: amp = 4; break;
                        case 5: amp = 4; break;
                        case 4: amp = 4; break;
                        case 3: amp = 2; break;
                        case 2: amp = 2; break;
                        case 1: amp = 1; break;
                        case 0: amp = 1; break;
                    }
                    if (quakeFrames%2 == 1) offsetY = -amp;
                    else offsetY = 0;
                    if (quakeFrames == 0) finished = true;
                }
                break;
            case 9: // 白闪
                // Finishes on the sixth call after applyEffect sets 6.
                if (flashFrames > 0) { flashFrames--; if (flashFrames == 0) finished = true; }
                break;
            case 10: case 11: case 12: case 13:
                if (canvas.view.isFlashDone()) {
                    finished = true;
                    // The long green flash also clears every side record, so no portrait is drawn
                    // afterwards or restored by the next screen until setSprite records one again.
                    if (effectType == 10) { GameUtils.fillBytes(game.lastCardsFirst, -1); }
                }
                break;
        }
        return finished;
    }

    // 返回值: 0=仅对白, 1=入场后对白, 2=对白后退场, 3=效果后对白, 4=对白后效果
    private static int classifyAction(byte action) {
        // Examples: action 3 returns 1 (slide in, then talk), 4 returns 2 (talk, then slide out),
        // 9 returns 3 (white flash, then text) and 12 returns 4 (text, then short green flash).
        // Codes above 13 return 0.
        if (action == 0) return 0;
        if (action == 1 || action == 3) return 1;
        if (action == 2 || action == 4) return 2;
        if (action == 5 || action == 7 || action == 8 || action == 9
                || action == 11 || action == 13) return 3;
        if (action == 6 || action == 10 || action == 12) return 4;
        return 0;
    }

    // 1: 对白框, 2: 旁白框, 0: 其他
    private static int spriteCategory(int spriteId) {
        // The argument is a sprite id or headTable column 6. Ids 0 to 7 and 9 return 1, 8 returns
        // 2, and everything else returns 0. The update callers only switch phase for 1 or 2.
        if (spriteId == 0 || spriteId == 1 || spriteId == 2 || spriteId == 3 || spriteId == 4
                || spriteId == 5 || spriteId == 6 || spriteId == 7 || spriteId == 9) return 1;
        if (spriteId == 8) return 2;
        return 0;
    }

    /**
     * Called when a step's text and effects are finished. It either moves to the next row of
     * stepTable or, after the last row, acts on the route kind in column 1 of the segment's route
     * row.
     */
    private void advanceStage() {
        // Example: with 5 rows, steps 0 to 3 move on to the next row. Finishing step 4 falls
        // through to the route switch, and storyStep stays at 4.
        if (game.storyStep < stepTable.length - 1) {
            game.storyStep++;
            phase = 0;
            runScriptStep();
            return;
        }
        short[][] segmentRoutes = GameDataLoader.getEventCodes();
        switch (segmentRoutes[this.game.segment][1]) {
            // Every route that changes segment sets stepKind back to 0 and saves before setScene,
            // so the rebuilt screen loads the new segment from step 0.
            case 0:  // 进入下一段
                game.stepKind = 0;
                game.segment = segmentRoutes[game.segment][2];
                game.saveGame(true);
                game.sceneLoader.setScene(3, 4, 0);
                break;
            // Branch choice keeps this screen. Column 2 goes to noBidCount, and runScriptStep
            // opens the choice page. The two targets and score changes are read in handleInput
            // from columns 3 to 6.
            case 1:  // 分支选择
                game.stepKind = 1;
                game.noBidCount = segmentRoutes[game.segment][2];
                waitFrames = 5;
                phase = 0;
                runScriptStep();
                break;
            case 2:  // 关卡点数判定
                // Example: with minScores for the chapter at 10 and a threshold in column 2 of 10,
                // the route goes to column 3. A score of 9 goes to column 4. The score is raised
                // by branch choices in handleInput.
                if (game.minScores[game.chapter] >= segmentRoutes[game.segment][2]) {
                    game.stepKind = 0;
                    game.segment = segmentRoutes[game.segment][3];
                    game.saveGame(true);
                    game.sceneLoader.setScene(3, 4, 0);
                } else {
                    // 点数不足, 走另一条路线
                    game.segment = segmentRoutes[game.segment][4];
                    game.stepKind = 0;
                    game.saveGame(true);
                    game.sceneLoader.setScene(3, 4, 0);
                }
                break;
            case 3:
                // Column 2 is stored in bidRounds. When lastWinner is 0, bidValue copies it for 0
                // or 1, and any other value leaves bidValue as it was. The save happens before
                // setScene, just as on the other leaving routes.
                game.stepKind = 3;
                game.bidRounds = segmentRoutes[game.segment][2];
                waitFrames = 0;
                if (game.lastWinner == 0) {
                    switch (game.bidRounds) {
                        case 0: game.bidValue = 0; break;
                        case 1: game.bidValue = 1; break;
                    }
                }
                game.saveGame(true);
                game.sceneLoader.setScene(3, 3, 0);
                break;
            case 4:  // 关卡结算
                // Settlement starts at subPhase 0, which builds the item queue and immediately
                // moves on to showing the first item.
                game.stepKind = 4;
                subPhase = 0;
                runScriptStep();
                break;
            case 5:  // 获得新宠物
                // Column 3 is the reward index and column 2 the next segment. segment is changed
                // here but only saved when the player confirms in handleInput.
                game.stepKind = 5;
                game.playTime = segmentRoutes[game.segment][3];
                waitFrames = 5;
                if (game.chapter == 0 && game.lastWinner == 0) {
                    // In chapter 0, with lastWinner at 0, the task is unlocked once. A task
                    // already in state 1 is not unlocked again and does not set playerFlags[2].
                    // taskProgress is recorded either way.
                    if (game.taskState[game.playTime] != 1) {
                        game.unlockTask(game.playTime);
                        game.playerFlags[2] = 1;
                    }
                    game.taskProgress[game.chapter] = (byte) game.playTime;
                }
                game.segment = segmentRoutes[game.segment][2];
                phase = 0;
                runScriptStep();
                break;
        }
    }

    /**
     * The side record lives on the game object, so it survives into the next screen's constructor.
     * A state of 0 only records the id, without creating the portrait or restarting its animation.
     */
    private void setSprite(byte slot, int spriteId, int state, int effect) {
        game.lastCardsFirst[slot] = (byte) spriteId;
        game.lastCardsSecond[slot] = (byte) state;
        if (state != 0) {
            // Portraits are built lazily for ids not covered by the preload list.
            if (sprites[game.lastCardsFirst[slot]] == null) {
                sprites[game.lastCardsFirst[slot]] =
                        new BaseScreen(game, canvas,
                                headTable[game.lastCardsFirst[slot]][0], 0);
            }
            sprites[game.lastCardsFirst[slot]].setAnim(state, 0);
        }
    }

    /**
     * Any negative record is reported as -1.
     */
    private byte getSpriteAt(int side) {
        if (game.lastCardsFirst[side] >= 0) return game.lastCardsFirst[side];
        return -1;
    }

    private void clearSprite(byte spriteId) {
        // Clears every side that holds this id, so an id shown on both sides leaves both.
        for (int i = 0; i < game.lastCardsFirst.length; i++) {
            if (game.lastCardsFirst[i] == spriteId) game.lastCardsFirst[i] = -1;
        }
    }

    // ================================================================
    //  公开接口
    // ================================================================

    public final void handleInput() {
        // Dispatches on stepKind. Kind 3 has no input handling, and kind 4 only reacts in subPhase
        // 2.
        switch (game.stepKind) {
            case 0:  // 剧情脚本
                switch (phase) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:  // TALKING
                        // The pause check runs first and breaks before finishText, so opening the
                        // pause panel does not also complete the line. Any other call in this
                        // phase finishes the text at once.
                        if (game.isActionPressed(8, true)) {
                            game.pushState(6, 0);
                            pausePanel.selectUi(
                                    (byte) 5);
                            pausePanel.enterPage(
                                    (byte) 27, 0, -1);
                            break;
                        }
                        actionPanel.finishText();
                        break;
                    case 3:
                        break;
                    case 4:  // NARRATING
                        if (game.isActionPressed(8, true)) {
                            game.pushState(6, 0);
                            pausePanel.selectUi(
                                    (byte) 5);
                            pausePanel.enterPage(
                                    (byte) 27, 0, -1);
                            break;
                        }
                        actionPanel.finishText();
                        break;
                    default:
                        break;
                }
                break;
            case 1:  // 分支选择
                // When navigate returns true, the call ends after refreshing the page, so a move
                // and a confirm are never handled by the same call.
                if (actionPanel.navigate(2, 0)) {
                    actionPanel.refreshPage();
                    break;
                }
                // Example: with route columns 3=7, 4=2, 5=9 and 6=-1, choosing cursor 0 adds 2 to
                // the chapter score and goes to segment 7. Cursor 1 subtracts 1 and goes to
                // segment 9. Any other cursor value does nothing.
                if (game.isActionPressed(0, true) && waitFrames == 0) {
                    byte choice;
                    if ((choice = actionPanel.cursors[
                            actionPanel.currentPage]) == 0) {
                        game.minScores[game.chapter] +=
                                routeTable[game.segment][4];
                        game.stepKind = 0;
                        game.segment = routeTable[game.segment][3];
                        game.saveGame(true);
                        game.sceneLoader.setScene(3, 4, 0);
                        break;
                    }
                    if (choice == 1) {
                        game.minScores[game.chapter] +=
                                routeTable[game.segment][6];
                        game.stepKind = 0;
                        game.segment = routeTable[game.segment][5];
                        game.saveGame(true);
                        game.sceneLoader.setScene(3, 4, 0);
                    }
                    break;
                }
                break;
            case 3:
                break;
            case 4:  // 关卡结算
                switch (subPhase) {
                    case 2:
                        // Only items 0 and 3 change game state on confirm. Every item then goes to
                        // the green flash in subPhase 3.
                        if (game.isActionPressed(0, true)) {
                            switch (game.settlementItem) {
                                case 0:
                                    // Example: in chapter 2 with lastWinner 1, lastWinner becomes
                                    // 3 and chapterStates[3] is set to 1. When lastWinner is
                                    // already 3 or more, nothing changes. Chapters 5 and up never
                                    // unlock a next chapter.
                                    if (game.chapter < 5
                                            && game.lastWinner
                                            < game.chapter + 1) {
                                        game.lastWinner =
                                                (byte) (game.chapter + 1);
                                        game.chapterStates[
                                                game.chapter + 1] = 1;
                                        game.playerFlags[0] = 1;
                                    }
                                    if (game.chapter == 0
                                            && game.playerFlags[1] == 0) {
                                        game.playerFlags[1] = 1;
                                    }
                                    break;
                                case 3:
                                    // The money reward is the chapter score with a floor of 100. A
                                    // score of 40 pays 100 and a score of 250 pays 250.
                                    if (game.minScores[
                                            game.chapter] < 100) {
                                        game.addMoney(100);
                                    } else {
                                        game.addMoney(
                                                game.minScores[
                                                        game.chapter]);
                                    }
                                    break;
                            }
                            // needsRefresh is cleared after runScriptStep, which only starts the
                            // flash in subPhase 3. This undoes the true set when the item's totals
                            // were computed.
                            subPhase = 3;
                            runScriptStep();
                            game.needsRefresh = false;
                        }
                        break;
                }
                break;
            case 5:  // 获得宠物
                if (game.isActionPressed(0, true)
                        || game.isActionPressed(1, true)) {
                    // Keys pressed during the first five frames are dropped instead of leaving the
                    // pet screen.
                    if (waitFrames != 0) break;
                    // The segment saved here was already switched to the route's target in
                    // advanceStage.
                    game.stepKind = 0;
                    game.saveGame(true);
                    game.sceneLoader.setScene(3, 4, 0);
                }
                break;
        }
    }

    // ================================================================
    //  推进脚本步骤
    // ================================================================

    private void runScriptStep() {
        // storyStep is read into a byte, so row indexes above 127 would turn negative.
        byte stepIndex = game.storyStep;
        switch (game.stepKind) {
            case 0:  // 剧情脚本
                switch (phase) {
                    case 0:  // 加载脚本命令
                    {
                        // The row's action code decides the order of portrait motion, effect and
                        // text, using the classes from classifyAction.
                        int actionType = classifyAction(stepTable[stepIndex][3]);
                        if (stepTable[stepIndex][0] == 8) {
                            // 旁白
                            actionPanel.enterPage(
                                    (byte) 34, 0, -1);
                        } else {
                            // The side column picks between the two dialogue pages. The same
                            // column becomes focusIndex, so render can layer the speaker.
                            if (stepTable[stepIndex][2] == 0) {
                                // 角色出现在左侧
                                actionPanel.enterPage(
                                        (byte) 32, 0, -1);
                            } else {
                                // 角色出现在右侧
                                actionPanel.enterPage(
                                        (byte) 33, 0, -1);
                            }
                            focusIndex = stepTable[stepIndex][2];
                        }
                        // 分发动画/文字逻辑
                        if (actionType == 0 || actionType == 1
                                || actionType == 2) {
                            switch (stepTable[stepIndex][0]) {
                                // These speaker ids skip portraits entirely: the page for the side
                                // is opened and the line starts at once.
                                case 0: case 17: case 18: case 22:
                                    if (stepTable[stepIndex][2] == 0) {
                                        actionPanel.enterPage(
                                                (byte) 32, 0, -1);
                                    } else {
                                        actionPanel.enterPage(
                                                (byte) 33, 0, -1);
                                    }
                                    phase = 2;
                                    runScriptStep();
                                    break;
                                case 8:  // 旁白
                                    // Narration uses sprite slot 8. Class 1 goes through SLIDING
                                    // before the text, and classes 0 and 2 start narrating
                                    // immediately.
                                    applyEffect(sprites, stepTable[stepIndex][0],
                                            stepTable[stepIndex][3]);
                                    if (actionType == 1) {
                                        phase = 1;
                                        runScriptStep();
                                    } else if (actionType == 0
                                            || actionType == 2) {
                                        phase = 4;
                                        runScriptStep();
                                    }
                                    break;
                                default:
                                {
                                    // Both sides are snapshotted before any change, so update
                                    // phase 3 can still find the outgoing portrait after setSprite
                                    // overwrites the record.
                                    sideSprites[0] = getSpriteAt(0);
                                    sideSprites[1] = getSpriteAt(1);
                                    // oldId stays -1 when the row's state is 0 or the side is
                                    // empty. Otherwise it is the outgoing sprite's column 6 when
                                    // that lies in 1..6, else its own id. newId follows the same
                                    // rule. Example: an outgoing 3 and an incoming 11 with column
                                    // 6 both equal to 2 give oldId = newId = 2, so they are
                                    // treated as the same character.
                                    short oldId = -1;
                                    if (stepTable[stepIndex][1] > 0) {
                                        if (sideSprites[
                                                stepTable[stepIndex][2]] < 0) {
                                            oldId = -1;
                                        } else {
                                            if (headTable[
                                                    sideSprites[
                                                            stepTable[
                                                                    stepIndex][2]]][
                                                                    6] > 0
                                                    && headTable[
                                                            sideSprites[
                                                                    stepTable[
                                                                            stepIndex][2]]][
                                                                            6]
                                                                    <= 6) {
                                                oldId = headTable[
                                                        sideSprites[
                                                                stepTable[
                                                                        stepIndex][2]]][
                                                                        6];
                                            } else {
                                                oldId = sideSprites[
                                                        stepTable[
                                                                stepIndex][2]];
                                            }
                                        }
                                    }
                                    short newId;
                                    if (headTable[
                                            stepTable[stepIndex][0]][6]
                                            > 0
                                            && headTable[
                                                    stepTable[stepIndex][0]][6]
                                                    <= 6) {
                                        newId = headTable[
                                                stepTable[stepIndex][0]][6];
                                    } else {
                                        newId = stepTable[stepIndex][0];
                                    }
                                    if (oldId == -1) {
                                        // 首次显示
                                        if (stepTable[stepIndex][2] == 0) {
                                            // First appearance on this side: the record is set,
                                            // the effect is armed, and class 1 slides in before
                                            // talking, while classes 0 and 2 talk at once.
                                            setSprite((byte) 0,
                                                    stepTable[stepIndex][0],
                                                    stepTable[stepIndex][1], 0);
                                            actionPanel.enterPage(
                                                    (byte) 32, 0, -1);
                                        } else {
                                            setSprite((byte) 1,
                                                    stepTable[stepIndex][0],
                                                    stepTable[stepIndex][1], 0);
                                            actionPanel.enterPage(
                                                    (byte) 33, 0, -1);
                                        }
                                        applyEffect(sprites,
                                                stepTable[stepIndex][0],
                                                stepTable[stepIndex][3]);
                                        if (actionType == 1) {
                                            phase = 1;
                                            runScriptStep();
                                        } else if (actionType == 0
                                                || actionType == 2) {
                                            phase = 2;
                                            runScriptStep();
                                        }
                                    } else if (oldId >= 0
                                            && oldId == newId) {
                                        // 同角色延续
                                        clearSprite(sideSprites[
                                                stepTable[stepIndex][2]]);
                                        // The same character keeps the place: the old id is
                                        // cleared and the new id recorded without any effect, so
                                        // an entry action on this row is not played.
                                        if (stepTable[stepIndex][2] == 0) {
                                            setSprite((byte) 0,
                                                    stepTable[stepIndex][0],
                                                    stepTable[stepIndex][1], 0);
                                            actionPanel.enterPage(
                                                    (byte) 32, 0, -1);
                                        } else {
                                            setSprite((byte) 1,
                                                    stepTable[stepIndex][0],
                                                    stepTable[stepIndex][1], 0);
                                            actionPanel.enterPage(
                                                    (byte) 33, 0, -1);
                                        }
                                        phase = 2;
                                        runScriptStep();
                                    } else if (oldId >= 0
                                            && oldId != newId) {
                                        // 角色切换: 先让原角色退场
                                        if (!isValidSpriteId(
                                                headTable[
                                                        sideSprites[
                                                                stepTable[
                                                                        stepIndex][2]]][6])) {
                                            // exitEffect is the motion applied to the outgoing
                                            // portrait during MOVING. When its column 6 fails
                                            // isValidSpriteId it is 0, which finishes at once.
                                            // Otherwise action 1 slides it out left and action 3
                                            // slides it out right. When it finishes, update clears
                                            // the side and runs phase 0 again on the same row,
                                            // which now finds the side empty and takes the
                                            // first-appearance branch.
                                            exitEffect = 0;
                                        } else {
                                            switch (stepTable[stepIndex][3]) {
                                                case 1:
                                                    exitEffect = 2;
                                                    applyEffect(sprites,
                                                            sideSprites[
                                                                    stepTable[
                                                                            stepIndex][2]],
                                                            2);
                                                    break;
                                                case 3:
                                                    exitEffect = 4;
                                                    applyEffect(sprites,
                                                            sideSprites[
                                                                    stepTable[
                                                                            stepIndex][2]],
                                                            4);
                                                    break;
                                                default:
                                                    exitEffect = 0;
                                                    break;
                                            }
                                        }
                                        actionPanel.enterPage(
                                                (byte) 36, 0, -1);
                                        phase = 3;
                                        runScriptStep();
                                    }
                                    break;
                                }
                            }
                        } else if (actionType == 3 || actionType == 4) {
                            // Class 3 plays the effect first. update phase 1 waits for it and then
                            // opens the text box chosen by spriteCategory of the speaker's column
                            // 6.
                            if (actionType == 3) {
                                // 先播放效果, 再显示文本
                                applyEffect(sprites,
                                        stepTable[stepIndex][0],
                                        stepTable[stepIndex][3]);
                                phase = 1;
                                runScriptStep();
                            } else if (actionType == 4) {
                                // Class 4 shows the text first, and update applies the effect once
                                // the text is done.
                                if (stepTable[stepIndex][0] == 8) {
                                    phase = 4;
                                } else {
                                    phase = 2;
                                }
                                runScriptStep();
                            }
                        }
                        // Music is chosen after the dispatch above. A row whose speaker replaced
                        // another runs phase 0 twice, so selectTrack can be called twice for it.
                        if (stepTable[stepIndex][4] > 0) {
                            game.musicPlayer.selectTrack(stepTable[stepIndex][4]);
                        }
                        break;
                    }
                    case 1:  // SLIDING
                        // Mode 0 makes render skip every panel element, so no text box shows while
                        // portraits slide.
                        displayMode = 0;
                        break;
                    case 2:  // TALKING — 显示对白
                    {
                        // 对白文本 (cells[6])
                        int[][] dlgCells =
                                actionPanel.widgetGroups[
                                        actionPanel.pageIds[0]].cells;
                        // The text and its layout are only set when cell 6's column 1 is 0.
                        // Columns 4 to 7 give the box geometry, and mode 1 tells render to draw
                        // cell 6 of page 15 as a text block.
                        String[] dlgTexts =
                                actionPanel.widgetGroups[
                                        actionPanel.pageIds[0]].texts;
                        if (dlgCells[6][1] == 0) {
                            dlgTexts[6] = textTable[stepIndex][0];
                            displayMode = 1;
                            actionPanel.setTextLayout(0,
                                    dlgCells[6][4],
                                    dlgCells[6][5], dlgCells[6][6],
                                    textTable[stepIndex][0],
                                    dlgCells[6][7]);
                        }
                        break;
                    }
                    case 3:  // MOVING
                        break;
                    case 4:  // NARRATING
                    {
                        // 旁白文本 (cells[9])
                        int[][] narCells =
                                actionPanel.widgetGroups[
                                        actionPanel.pageIds[0]].cells;
                        // This works the same as the dialogue case but uses cell 9 and mode 2.
                        String[] narTexts =
                                actionPanel.widgetGroups[
                                        actionPanel.pageIds[0]].texts;
                        if (narCells[9][1] == 0) {
                            narTexts[9] = textTable[stepIndex][0];
                            displayMode = 2;
                            actionPanel.setTextLayout(0,
                                    narCells[9][4],
                                    narCells[9][5], narCells[9][6],
                                    textTable[stepIndex][0],
                                    narCells[9][7]);
                        }
                        break;
                    }
                }
                break;
            case 1:  // 分支选择
            {
                // Page 35 shows the choices. Confirming is handled in handleInput once waitFrames
                // reaches 0.
                actionPanel.enterPage(
                        (byte) 35, 0, -1);
                break;
            }
            case 3:
                break;
            case 4:  // 关卡结算
                switch (subPhase) {
                    case 0:  // 生成结算项
                    {
                        // The five-slot queue is cleared to -1, then item codes 0 to 4 are added
                        // with setAt, each paired with the current non-empty count. Example: in
                        // chapter 0 with lastWinner 0, no achievement and playerFlags[1] at 0, the
                        // items are 0, 2, 3 and 4.
                        game.settlementItem = -1;
                        GameUtils.fillBytes(settlementQueue, -1);
                        if (game.chapter < 5
                                && game.lastWinner
                                < game.chapter + 1) {
                            GameUtils.setAt(settlementQueue, 0,
                                    GameUtils.countNonEmpty(settlementQueue));
                        }
                        // A hand count of 0 or 1 for the chapter is raised to 1 and flagged before
                        // the score floor is applied.
                        if (game.handCounts[game.chapter] == 0
                                || game.handCounts[
                                        game.chapter] == 1) {
                            game.handCounts[
                                    game.chapter] = 1;
                            game.playerFlags[3] = 1;
                        }
                        game.applyScoreFloor(game.chapter);
                        if (game.hasAchievement(
                                game.chapter)) {
                            GameUtils.setAt(settlementQueue, 1,
                                    GameUtils.countNonEmpty(settlementQueue));
                        }
                        GameUtils.setAt(settlementQueue, 2,
                                GameUtils.countNonEmpty(settlementQueue));
                        GameUtils.setAt(settlementQueue, 3,
                                GameUtils.countNonEmpty(settlementQueue));
                        if (game.chapter == 0
                                && game.playerFlags[1] == 0) {
                            GameUtils.setAt(settlementQueue, 4,
                                    GameUtils.countNonEmpty(settlementQueue));
                        }
                        subPhase = 1;
                        runScriptStep();
                        break;
                    }
                    case 1:  // 依次显示结算项
                    {
                        // Shows the head of the queue: it is removed, a short red flash starts,
                        // and page 41 opens in mode 3. update waits for the flash and then
                        // computes totals. A -1 at the head means the queue is exhausted, so
                        // settlement ends.
                        game.settlementItem = settlementQueue[0];
                        if (game.settlementItem >= 0) {
                            GameUtils.removeAt(settlementQueue, 0,
                                    GameUtils.countNonEmpty(settlementQueue));
                            canvas.view.flash(
                                    255, 0, 0, 10);
                            actionPanel.enterPage(
                                    (byte) 41, 0, -1);
                            displayMode = 3;
                            break;
                        }
                        subPhase = 4;
                        runScriptStep();
                        break;
                    }
                    case 2:  // 计算结算
                        // The chapter's reward is the score clamped to the range 1 to rewardTable.
                        // With a table value of 50, a score of 70 gives 50, -3 gives 1 and 20
                        // gives 20. totalScore then sums every chapter's reward. This runs again
                        // for each queued item.
                        game.totalScore = 0;
                        if (game.scores[game.chapter]
                                >= game.rewardTable[
                                        game.chapter]) {
                            game.rewardTotals[
                                    game.chapter] =
                                    game.rewardTable[
                                            game.chapter];
                        } else if (game.scores[
                                game.chapter] <= 0) {
                            game.rewardTotals[
                                    game.chapter] = 1;
                        } else {
                            game.rewardTotals[
                                    game.chapter] =
                                    game.scores[
                                            game.chapter];
                        }
                        for (int i = 0;
                             i < game.rewardTotals.length;
                             i++) {
                            game.totalScore +=
                                    game.rewardTotals[i];
                        }
                        game.needsRefresh = true;
                        break;
                    case 3: // 绿色闪光
                        // After confirm, a short green flash runs. update returns to subPhase 1
                        // when it ends, to show the next item.
                        canvas.view.flash(
                                0, 255, 0, 10);
                        break;
                    case 4:  // 结束结算
                        canvas.view.reset();
                        // chapterPoints copies chapterMoney before resetChapter, so the copy is
                        // taken from the values the chapter ended with.
                        game.chapterPoints[game.chapter] =
                                game.chapterMoney[
                                        game.chapter];
                        game.resetChapter(game.chapter);
                        game.saveGame(true);
                        game.sceneLoader.setScene(9, 2, 0);
                        break;
                }
                break;
            case 5:  // 获得宠物
            {
                // Mode 4 keeps panel widgets drawn. Page 47 gets playTime as its argument, and the
                // item sprite is given an effect placed from cell 42 and driven by cell 65 before
                // cell 65's column 1 is zeroed.
                displayMode = 4;
                actionPanel.enterPage(
                        (byte) 47, game.playTime, -1);
                int[][] petCells =
                        actionPanel.widgetGroups[
                                actionPanel.pageIds[0]].cells;
                actionPanel.itemSprites[0].addEffect(actionPanel.pageArg,
                        petCells[42][3],
                        petCells[42][4],
                        null, 65,
                        petCells[65][2],
                        1, 0, false,
                        0, 0, 0, 0);
                petCells[65][1] = 0;
                game.messageBox.show(
                        "获得了新宠物");
                break;
            }
        }
    }

    // ================================================================
    //  更新
    // ================================================================

    public final void update() {
        // Runs once per frame. stepIndex is read at the start, so a step advanced inside this call
        // is not seen again until the next frame.
        byte stepIndex = game.storyStep;
        switch (game.stepKind) {
            case 0:  // 剧情脚本
            {
                // 更新所有角色动画
                for (int i = 0; i < sprites.length; i++) {
                    // Every loaded portrait animates every frame, even when off-screen or not
                    // assigned to a side.
                    if (sprites[i] != null) {
                        sprites[i].update();
                    }
                }
                switch (phase) {
                    case 1:  // SLIDING — 等待滑动完成
                        // Waits for the entry slide or the pre-text effect. It then opens the
                        // dialogue or narration box according to spriteCategory of the speaker's
                        // column 6, and any other category leaves phase at 1.
                        if (updateEffect(sprites,
                                stepTable[stepIndex][0],
                                stepTable[stepIndex][3])) {
                            int actionClass;
                            if ((actionClass = classifyAction(stepTable[stepIndex][3])) == 1
                                    || actionClass == 3) {
                                int boxKind;
                                if ((boxKind = spriteCategory(headTable[stepTable[stepIndex][0]][6])) == 1) {
                                    phase = 2;
                                    runScriptStep();
                                } else if (boxKind == 2) {
                                    phase = 4;
                                    runScriptStep();
                                }
                            } else if (actionClass == 2 || actionClass == 4) {
                                advanceStage();
                            }
                        }
                        break;
                    case 2:  // TALKING
                        // Text advances each frame. When it ends, classes 0, 1 and 3 move to the
                        // next step, while classes 2 and 4 hide the box, arm the exit or
                        // after-text effect and wait in MOVING.
                        actionPanel.updateText();
                        if (actionPanel.isTextDone()) {
                            int actionClass;
                            if ((actionClass = classifyAction(stepTable[stepIndex][3])) == 0
                                    || actionClass == 1 || actionClass == 3) {
                                advanceStage();
                            } else if (actionClass == 2 || actionClass == 4) {
                                displayMode = 0;
                                applyEffect(sprites,
                                        stepTable[stepIndex][0],
                                        stepTable[stepIndex][3]);
                                phase = 3;
                                runScriptStep();
                            }
                        }
                        break;
                    case 3:  // MOVING — 等待移动完成
                    {
                        int actionClass;
                        // For classes 0 and 1 the outgoing portrait, which differs from the
                        // speaker, runs exitEffect. When it finishes, its side is cleared and
                        // phase 0 reloads the same row.
                        if ((actionClass = classifyAction(stepTable[stepIndex][3])) == 1
                                || actionClass == 0) {
                            if (sideSprites[stepTable[stepIndex][2]] >= 0
                                    && sideSprites[stepTable[stepIndex][2]]
                                    != stepTable[stepIndex][0]) {
                                if (updateEffect(sprites,
                                        sideSprites[stepTable[stepIndex][2]],
                                        exitEffect)) {
                                    clearSprite(sideSprites[
                                            stepTable[stepIndex][2]]);
                                    sideSprites[stepTable[stepIndex][2]] = -1;
                                    phase = 0;
                                    runScriptStep();
                                }
                            } else {
                                if (updateEffect(sprites,
                                        stepTable[stepIndex][0],
                                        stepTable[stepIndex][3])) {
                                    clearSprite(stepTable[stepIndex][0]);
                                    sideSprites[stepTable[stepIndex][2]] = -1;
                                    int boxKind;
                                    if ((boxKind = spriteCategory(stepTable[stepIndex][0])) == 1) {
                                        phase = 2;
                                        runScriptStep();
                                    } else if (boxKind == 2) {
                                        phase = 4;
                                        runScriptStep();
                                    }
                                }
                            }
                        } else if (actionClass == 2) {
                            // 对白后角色退场
                            if (updateEffect(sprites,
                                    stepTable[stepIndex][0],
                                    stepTable[stepIndex][3])) {
                                // After the exit slide finishes, the speaker's side is emptied
                                // before moving on, so the next row sees it free.
                                clearSprite(stepTable[stepIndex][0]);
                                sideSprites[stepTable[stepIndex][2]] = -1;
                                advanceStage();
                            }
                        } else if (actionClass == 3) {
                            // 效果结束后显示文本
                            if (updateEffect(sprites,
                                    stepTable[stepIndex][0],
                                    stepTable[stepIndex][3])) {
                                // Once the effect finishes, the box is chosen from the speaker id
                                // itself, unlike SLIDING, which uses column 6.
                                int boxKind;
                                if ((boxKind = spriteCategory(stepTable[stepIndex][0])) == 1) {
                                    phase = 2;
                                    runScriptStep();
                                } else if (boxKind == 2) {
                                    phase = 4;
                                    runScriptStep();
                                }
                            }
                        } else if (actionClass == 4) {
                            // The after-text effect ends the step.
                            if (updateEffect(sprites,
                                    stepTable[stepIndex][0],
                                    stepTable[stepIndex][3])) {
                                advanceStage();
                            }
                        }
                        break;
                    }
                    case 4:  // NARRATING — 等待旁白完成
                        // This is the same as TALKING, except that mode 0 is also set before
                        // advancing, so the narration box disappears.
                        actionPanel.updateText();
                        if (actionPanel.isTextDone()) {
                            int actionClass;
                            if ((actionClass = classifyAction(stepTable[stepIndex][3])) == 0
                                    || actionClass == 1 || actionClass == 3) {
                                displayMode = 0;
                                advanceStage();
                            } else if (actionClass == 2 || actionClass == 4) {
                                displayMode = 0;
                                applyEffect(sprites,
                                        stepTable[stepIndex][0],
                                        stepTable[stepIndex][3]);
                                phase = 3;
                                runScriptStep();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1:  // 分支选择
                // Counts down to 0, which handleInput requires before accepting a branch choice.
                if (waitFrames > 0) {
                    waitFrames--;
                }
                break;
            case 3:
                break;
            case 4:  // 关卡结算
                // 等待闪光完成
                switch (subPhase) {
                    case 0:
                    case 3:
                        if (canvas.view.isFlashDone()) {
                            subPhase = 1;
                            runScriptStep();
                        }
                        break;
                    case 1:
                        if (canvas.view.isFlashDone()) {
                            subPhase = 2;
                            runScriptStep();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:  // 获得宠物
                if (waitFrames > 0) {
                    waitFrames--;
                }
                break;
        }
        // 面板动画推进
        actionPanel.tick();
    }

    // ================================================================
    //  渲染
    // ================================================================

    public final void render() {
        // On white-flash frames nothing else is drawn. Every draw in this method covers 240 by
        // 320.
        if (flashFrames > 0 && flashFrames % 2 == 1) {
            canvas.fillRectangle(0, 0, 240, 320, 0xFFFFFF);
            return;
        }
        // During settlement, backgroundPages.reset is called in place of drawing the background
        // and portraits.
        if (game.stepKind != 4) {
            background.draw(0, offsetY);
            // 非焦点角色
            for (int i = 0; i < game.lastCardsFirst.length; i++) {
                // Non-speaking sides are drawn first, so the speaker can be layered above or below
                // layer 51 afterwards.
                if (i == focusIndex) continue;
                if (isValidSpriteId(game.lastCardsFirst[i])) {
                    sprites[game.lastCardsFirst[i]].draw(
                            0, 0 + offsetY, 0, 0, 240, 320);
                }
            }
            // When the row's speaker has no valid portrait id (narration or a text-only speaker),
            // the focused side is drawn below layer 51. Otherwise it is drawn after it, so layer
            // 51 lies between the speaking portrait and any other portrait.
            if (!isValidSpriteId(stepTable[game.storyStep][0])
                    && focusIndex >= 0
                    && isValidSpriteId(
                            game.lastCardsFirst[focusIndex])) {
                sprites[game.lastCardsFirst[focusIndex]].draw(
                        0, 0 + offsetY, 0, 0, 240, 320);
            }
            canvas.view.drawLayer(canvas.graphics, 51, 0, 0, 0, 240, 320);
            if (isValidSpriteId(stepTable[game.storyStep][0])
                    && game.lastCardsFirst[focusIndex] >= 0) {
                sprites[game.lastCardsFirst[focusIndex]].draw(
                        0, 0 + offsetY, 0, 0, 240, 320);
            }
            canvas.view.drawLayer(canvas.graphics, 0, 0, 240, 320);
        } else {
            game.backgroundPages.reset();
        }
        // 绘制面板 (页面 15 的 6 号为对白, 9 号为旁白)
        if (actionPanel.pageIds.length > 0) {
            // On page 15, cell 6 in mode 1 and cell 9 in mode 2 are drawn as text blocks at the
            // page offset plus cell columns 2 and 3, using columns 8 and 9. Every other cell is
            // drawn as a widget only when displayMode is non-zero, so mode 0 hides the whole
            // panel.
            for (int p = 0;
                 p < actionPanel.pageIds.length;
                 p++) {
                int[][] cells =
                        actionPanel.widgetGroups[
                                actionPanel.pageIds[p]].cells;
                String[] texts =
                        actionPanel.widgetGroups[
                                actionPanel.pageIds[p]].texts;
                for (int ci = 0; ci < cells.length; ci++) {
                    if (actionPanel.pageIds[p] == 15
                            && (ci == 6
                            && displayMode == 1
                            || ci == 9
                            && displayMode == 2)) {
                        actionPanel.drawTextBlock(
                                texts[ci],
                                actionPanel.offsets[p][0]
                                        + cells[ci][2],
                                actionPanel.offsets[p][1]
                                        + cells[ci][3] + offsetY,
                                cells[ci][8],
                                cells[ci][9]);
                    } else {
                        if (displayMode == 0) continue;
                        actionPanel.drawWidget(cells,
                                texts, ci, p,
                                actionPanel.offsets[p][0],
                                actionPanel.offsets[p][1] + offsetY,
                                actionPanel.hitRects[p]);
                    }
                }
            }
        }
        // 闪光层
        if (game.stepKind == 4) {
            // Only during settlement is the flash layer drawn after the panel, so the red and
            // green item flashes cover the settlement page.
            canvas.view.drawLayer(canvas.graphics, 0, 0, 240, 320);
        }
    }

    // ================================================================
    //  释放
    // ================================================================

    public final void release() {
        // Drops the background, the story and event data and every portrait, and tells
        // GameDataLoader to unload what the constructor loaded. Afterwards game and canvas are
        // null, and every other public method dereferences them, so this must be the last call.
        if (background != null) {
            background.release();
            background = null;
        }
        routeTable = null;
        preloadIds = null;
        GameDataLoader.unloadEvent();
        textTable = null;
        stepTable = null;
        GameDataLoader.unloadStory();
        GameDataLoader.unloadRoleStrings();
        // Each portrait is released individually before the array is dropped, including preloaded
        // ones never shown on a side.
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
            sprites = null;
        }
        actionPanel = null;
        game = null;
        canvas = null;
    }
}
