/*
 * Runs one loading job at a time, doing one numbered step of work per update call, spread over
 * several frames. job, key and arg are set by open; job -1 means idle. Each job lasts at least
 * four updates. It then ends only when canvas.view reports 2 in slot 0, and hands key and arg to
 * the transition's startShrink. drawLoading paints the progress bar from slot 5 of the same view.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 场景载入
 *
 * setScene 先用 TileTransition 盖住画面, 盖满后 open 进入载入画面 (状态 0),
 * 之后每帧执行载入任务的一步, 完成后 startShrink 揭开画面并进入目标状态.
 * 任务: 2 启动, 3 场景 (key 4 剧情, key 3 牌桌), 9 返回主菜单.
 */
public final class GameLoop {
	private LandlordGame game;
	private GameCanvas canvas;
	/**
	 * -1 means idle; update returns immediately.
	 */
	private int job = -1;
	private int key;
	private int arg;
	private int step;

	public GameLoop(LandlordGame game, GameCanvas canvas) {
		this.game = game;
		this.canvas = canvas;
	}

	/**
	 * Unlike setScene, this opens the loading screen directly, with no covering transition first.
	 */
	public final void startLoop(int job, int key, int arg) {
		open(job, key, arg);
	}

	public final void setScene(int job, int key, int arg) {
		canvas.transition.startGrow(job, key, arg);
	}

	public final void open(int job, int key, int arg) {
		this.job = job;
		this.key = key;
		this.arg = arg;
		step = 0;
		canvas.view.start(0, 100, 8);
		// Enters state 0, the loading screen that drawLoading paints.
		game.pushState(0, 0);
	}

	public final void update() {
		if (job < 0) {
			return;
		}
		switch (job) {
			case 2 : // 启动
				if (step == 0) {
					game.musicPlayer = new MusicPlayer();
				} else if (step == 1) {
					game.initGame();
				} else if (step == 2) {
					GameDataLoader.loadTouchData();
					LandlordGame.loadSignImages();
				} else if (step == 3) {
					game.menuPages.selectUi((byte) 1);
					game.menuPages.enterPage((byte) 0, 0, -1);
				}
				break;
			case 3 : // 剧情或牌桌
				if (step == 0) {
					game.cardTable = null;
					if (key == 4 && game.storyScreen != null) {
						game.storyScreen.release();
						game.storyScreen = null;
					}
				} else if (step == 1 && game.storyScreen == null && game.gamePhase == 1) {
					GameDataLoader.loadHeadIndex();
					game.storyPages.selectUi((byte) 2);
					game.storyScreen = new StageScreen(game, canvas, game.storyPages, game.messageBox, game.menuPages);
				} else if (step == 2 && key == 3) {
					game.cardTable = new MahjongTable(game, canvas);
					game.musicPlayer.selectTrack(2);
				}
				break;
			case 9 : // 返回主菜单
				if (step == 0) {
					game.cardTable = null;
					if (game.storyScreen != null) {
						game.storyScreen.release();
						game.storyScreen = null;
					}
					game.gamePhase = -1;
				} else if (step == 1) {
					game.menuPages.selectUi((byte) 1);
					game.menuPages.enterPage((byte) 1, 0, -1);
					game.musicPlayer.selectTrack(1);
				}
				break;
			default :
				break;
		}
		// step grows even on steps with no work, so every job runs at least four updates. After
		// that it keeps ticking until view slot 0 equals 2.
		if (++step > 3 && canvas.view.values[0] == 2) {
			job = -1;
			canvas.transition.startShrink(key, arg);
		}
	}

	// 载入画面
	public final void drawLoading() {
		Graphics g = canvas.graphics;
		canvas.fillRectangle(0, 0, 240, 320, 0x000000);
		g.setFont(GameUtils.FONTS[1]);
		g.setColor(0xffffff);
		g.drawString("载入中...", 120, 140, Graphics.TOP | Graphics.HCENTER);
		canvas.drawOutline(60, 170, 120, 8, 0xffffff);
		// Inner width is values[5] * 117 / 100: 100 fills 117 px inside the 120 px outline, and 50
		// gives 58.
		canvas.fillRectangle(62, 172, canvas.view.values[5] * 117 / 100, 5, 0xffcc33);
	}
}
