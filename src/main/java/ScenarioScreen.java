/*
 * Drives the menu pages and an on-screen typewriter text. selectUi loads a set of panels;
 * enterPage copies the chosen panels' raw shorts into editable cell rows and texts, and
 * refreshPage fills in texts and hide flags from the game state. Each frame, update either moves
 * the cursor or runs the confirmed item's action from the event index, and tick ages the pop-up
 * message. paint draws every visible cell of the current page, then the message. The typewriter
 * text grows by textSpeed characters per updateText call, and finishText reveals the rest or marks
 * it done.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 界面页面
 *
 * 一套界面 (selectUi) 载入若干面板 (ui_N.mid), 一个页面 (enterPage) 显示其中几块面板.
 * 面板控件 cells 每行: [0] 类型, [1] 0 = 显示, [2] x, [3] y, [4] 宽, [5] 高/行数,
 *   [6] 颜色 (0xRGB), [7] 参数 (菜单项的光标号, 图片号, 文字速度), [8] 动态文字号 / 文字颜色, [9] 文字宽度
 * 类型: 0 矩形, 1 文字, 2 菜单项, 3 图片, 4 打字文字, 5 推荐标志, 6 特效层
 * 菜单确认的动作取自 uiindex.mid 的 eventIndex[页面][光标], 行末一项为返回键的动作.
 */
public final class ScenarioScreen {
	/**
	 * -1 means no page: update returns at once, and paint has nothing to draw once pageIds is
	 * emptied.
	 */
	public byte currentPage = -1;
	/**
	 * One remembered cursor per page number, kept across enterPage calls; it is only reset when it
	 * is out of range or points at a hidden item.
	 */
	public byte[] cursors;
	public byte[] pageIds = new byte[0];
	/**
	 * Indexed by position in pageIds, not by panel number: {x, y} shift from extras[0..1];
	 * hitRects holds the clip rectangle from extras[2..5].
	 */
	public int[][] offsets = new int[0][];
	public int[][] hitRects = new int[0][];
	/**
	 * Indexed by panel number, so panel numbers must stay below 55.
	 */
	public WidgetLayout[] widgetGroups = new WidgetLayout[55];
	/**
	 * Type-6 cells index this array with c[7], so 0 is the only usable value.
	 */
	public SpriteLayer[] itemSprites;
	public int pageArg = 0;
	private LandlordGame game;
	private GameCanvas canvas;
	/**
	 * Number of type-2 (menu item) cells on the page; navigateTo wraps the cursor modulo this
	 * count.
	 */
	private int itemCount = 0;
	private boolean hasSave = false;
	// 打字文字
	private String text = null;
	private int textLines, textSpeed, typed;
	private boolean textDone = false;
	// 提示信息
	private String message = null;
	private int messageFrames = 0;

	/**
	 * The pages count sizes cursors, so every page number passed to enterPage must be below it.
	 */
	public ScenarioScreen(LandlordGame game, GameCanvas canvas, int pages) {
		this.game = game;
		this.canvas = canvas;
		cursors = new byte[pages];
		itemSprites = new SpriteLayer[] { new SpriteLayer(game, canvas, 60, 2) };
	}

	public final void selectUi(byte uiId) {
		GameDataLoader.loadUi(uiId);
	}

	public final void enterPage(byte page, int arg, int unused) {
		currentPage = page;
		pageArg = arg;
		// The sprite layer is cleared before the early return, so leaving to page -1 also removes
		// the effects.
		itemSprites[0].clear();
		if (page < 0) {
			pageIds = new byte[0];
			return;
		}
		// Page 1 probes save slot 0 so that dynamic text 8 can hide the item that needs a save.
		if (page == 1) {
			hasSave = game.tryLoadGame(0);
			if (hasSave) {
				game.restoreGame();
			}
		}
		pageIds = GameDataLoader.getUiGroups()[page];
		offsets = new int[pageIds.length][];
		hitRects = new int[pageIds.length][];
		itemCount = 0;
		for (int p = 0; p < pageIds.length; p++) {
			WidgetLayout panel = GameDataLoader.getUiPanels()[pageIds[p]];
			// extras: [0..1] offset, [2..5] clip, then from index 6 each cell's text as a length
			// followed by that many chars; for example {2, 'A', 'B', 0} gives "AB" for one cell
			// and "" for the next.
			short[] e = panel.extras;
			offsets[p] = new int[] { e[0], e[1] };
			hitRects[p] = new int[] { e[2], e[3], e[4], e[5] };
			WidgetLayout group = new WidgetLayout();
			// bounds holds 10 shorts per cell; integer division drops any incomplete trailing row.
			int count = panel.bounds.length / 10;
			group.cells = new int[count][10];
			group.texts = new String[count];
			// pos walks extras in step with the cells, so the texts must be stored in cell order.
			for (int ci = 0, pos = 6; ci < count; ci++) {
				for (int k = 0; k < 10; k++) {
					group.cells[ci][k] = panel.bounds[ci * 10 + k];
				}
				StringBuffer sb = new StringBuffer();
				for (int n = e[pos++]; n > 0; n--) {
					sb.append((char) e[pos++]);
				}
				group.texts[ci] = sb.toString();
				if (group.cells[ci][0] == 2) {
					itemCount++;
				}
			}
			// A fresh copy on every entry, so refreshPage's edits to texts and hide flags never
			// touch the loaded panel data.
			widgetGroups[pageIds[p]] = group;
		}
		// Runs before the cursor check so the hide flags match the current state.
		refreshPage();
		// Example: with no save, item 0 is hidden, so the cursor falls back to 0 and navigateTo(1)
		// moves it on to 1.
		if (cursors[page] >= itemCount || isHidden(cursors[page])) {
			cursors[page] = 0;
			if (isHidden(0)) {
				navigateTo(1);
			}
		}
	}

	// 按动态文字号更新页面文字与隐藏项
	public final void refreshPage() {
		for (int p = 0; p < pageIds.length; p++) {
			int[][] cells = widgetGroups[pageIds[p]].cells;
			String[] texts = widgetGroups[pageIds[p]].texts;
			for (int ci = 0; ci < cells.length; ci++) {
				// The cell's parameter: a chapter index for text 2, an event text index for text
				// 3.
				int c = cells[ci][7];
				// Typewriter cells (type 4) use [8] as a text colour, so they are forced to the
				// no-op case 0.
				switch (cells[ci][0] == 4 ? 0 : cells[ci][8]) {
					case 1 :
						texts[ci] = "声音：" + game.musicPlayer.getVolumeLevel((byte) 0);
						break;
					case 2 :
						texts[ci] = "第" + (c + 1) + "章";
						if (pageArg == 1) {
							int[] d = game.chapterSaveDates[c];
							// With pageArg 1 the item lists a save slot: d[0] == 0 hides it;
							// otherwise d = {1, 3, 5, 9, 7} appends "  3月5日 9:07", with the
							// minutes zero-padded.
							cells[ci][1] = d[0] == 0 ? 1 : 0;
							texts[ci] += "  " + d[1] + "月" + d[2] + "日 " + d[3] + ":" + (d[4] < 10 ? "0" : "") + d[4];
						} else {
							// Chapter 0 is always shown; later chapters are hidden while their
							// state is 0.
							cells[ci][1] = c > 0 && game.chapterStates[c] == 0 ? 1 : 0;
						}
						break;
					case 3 :
						texts[ci] = GameDataLoader.getEventTexts()[game.segment][c];
						break;
					case 4 :
						String[] lines = { "章节完成！新的章节已开启", "好感度达成！", "本章积分：" + game.scores[game.chapter],
								"获得金钱奖励", "首次通关奖励" };
						// A negative settlementItem shows the score line, lines[2].
						texts[ci] = lines[game.settlementItem < 0 ? 2 : game.settlementItem];
						break;
					case 5 :
						texts[ci] = GameDataLoader.getPetNames()[pageArg][0];
						break;
					case 6 :
						texts[ci] = GameDataLoader.getPetDescriptions()[pageArg][0];
						break;
					case 7 :
						texts[ci] = GameDataLoader.getRoleStrings()[GameDataLoader.getStoryFlags()[game.storyStep][0]][0];
						break;
					case 8 :
						cells[ci][1] = hasSave ? 0 : 1;
						break;
					default :
						break;
				}
			}
		}
	}

	/**
	 * Linear search across the page's panels in pageIds order for the first menu item whose cursor
	 * number [7] matches; null if there is none.
	 */
	private int[] findItem(int cursor) {
		for (int p = 0; p < pageIds.length; p++) {
			int[][] cells = widgetGroups[pageIds[p]].cells;
			for (int ci = 0; ci < cells.length; ci++) {
				if (cells[ci][0] == 2 && cells[ci][7] == cursor) {
					return cells[ci];
				}
			}
		}
		return null;
	}

	private boolean isHidden(int cursor) {
		int[] cell = findItem(cursor);
		// A cursor number with no item counts as visible.
		return cell != null && cell[1] != 0;
	}

	/**
	 * Steps at most count times, so a page whose items are all hidden still ends, back at the
	 * starting cursor; adding count keeps -1 non-negative: 0 - 1 + 7 = 6, modulo 7 gives 6.
	 */
	private void navigateTo(int step) {
		int count = itemCount > 0 ? itemCount : 1;
		for (int i = 0; i < count; i++) {
			cursors[currentPage] = (byte) ((cursors[currentPage] + step + count) % count);
			if (!isHidden(cursors[currentPage])) {
				break;
			}
		}
	}

	// 上下键 (mode 0) 或左右键 (mode 1) 移动光标, 返回光标是否移动
	public final boolean navigate(int count, int mode) {
		if (currentPage < 0 || count <= 0) {
			return false;
		}
		int step = 0;
		if (game.isActionPressed(mode == 0 ? 3 : 5, true)) {
			step = -1;
		} else if (game.isActionPressed(mode == 0 ? 4 : 6, true)) {
			step = 1;
		}
		if (step == 0) {
			return false;
		}
		// The caller's count replaces itemCount, so it sets the wrap range from now on.
		itemCount = count;
		navigateTo(step);
		return true;
	}

	public final void update() {
		if (currentPage < 0) {
			return;
		}
		// A cursor move uses up the frame; confirm and back are only read when the cursor did not
		// move.
		if (navigate(itemCount, 0)) {
			refreshPage();
			return;
		}
		// One action per cursor number, with the back action last; for a row of 8, cursors 0..6
		// can be confirmed and [7] is the back action.
		byte[] actions = GameDataLoader.getEventIndex()[currentPage];
		if (game.isActionPressed(0, true)) {
			if (cursors[currentPage] < actions.length - 1) {
				doAction(actions[cursors[currentPage]]);
			}
		} else if (game.isActionPressed(1, true)) {
			doAction(actions[actions.length - 1]);
		}
	}

	private void doAction(int action) {
		switch (action) {
			case 1 : // 剧情模式: 选择章节
			case 2 : // 继续游戏: 选择存档的章节
				// Action 1 gives pageArg 0 (new chapter) and action 2 gives pageArg 1, which makes
				// refreshPage show the save dates.
				enterPage((byte) 3, action - 1, -1);
				break;
			case 3 : // 经典模式
				game.gamePhase = 0;
				game.resetRound();
				if (game.tryLoadGame(0)) {
					game.restoreGame();
				}
				game.sceneLoader.setScene(3, 3, 0);
				break;
			case 4 : // QQ排行
				GameCanvas.rankingForm = null;
				LandlordGame.savedRecords = canvas.getRankingForm().getRecords();
				GameCanvas.rankingForm.requestRanking(1, 10);
				game.musicPlayer.stop();
				game.pushState(2, 13);
				break;
			case 5 : // 精品推荐
				LandlordGame.loadTuiImages();
				game.musicPlayer.stop();
				game.pushState(2, 15);
				break;
			case 6 : // 声音
				game.musicPlayer.stepVolume((byte) 0, true);
				refreshPage();
				break;
			case 7 : // 退出
				canvas.quit();
				break;
			case 8 : // 开启声音
			case 9 : // 关闭声音
				if (action == 8) {
					game.musicPlayer.unmute(0);
				} else {
					game.musicPlayer.mute(0);
				}
				// Both sound choices set the volume, then open main menu page 1 in state 2.
				game.musicPlayer.selectTrack(1);
				enterPage((byte) 1, 0, -1);
				game.pushState(2, 0);
				break;
			case 10 : // 返回游戏
				game.pushState(4, 0);
				break;
			case 11 : // 保存进度
				game.saveGame(true);
				break;
			case 12 : // 积分上传
				LandlordGame.screenState[0] = 101;
				game.pushState(6, 16);
				break;
			case 13 : // 返回主菜单
				game.sceneLoader.setScene(9, 2, 0);
				break;
			case 14 : // 开始所选章节
				game.gamePhase = 1;
				// The chapter is the cursor number, so the chapter items' cursor numbers must
				// equal the chapter indices.
				game.chapter = cursors[currentPage];
				boolean saved = game.tryLoadGame(0);
				if (saved) {
					game.restoreGame();
				}
				if (pageArg == 0) {
					// Restore runs first, so a new story keeps the other saved data but restarts
					// this chapter.
					game.resetChapter(game.chapter);
				}
				game.storyStep = 0;
				// Resumes at scene mode 3 only when a save was found and stepKind is 3; otherwise
				// scene mode 4.
				game.sceneLoader.setScene(3, saved && game.stepKind == 3 ? 3 : 4, 0);
				break;
			case 15 : // 返回主菜单页
				enterPage((byte) 1, 0, -1);
				break;
			default :
				break;
		}
	}

	public final void tick() {
		// The guard stops the counter from going below 0; setTitle's 15 frames end with the
		// message cleared.
		if (messageFrames > 0 && --messageFrames == 0) {
			message = null;
		}
		itemSprites[0].advance();
	}

	public final void paint() {
		for (int p = 0; p < pageIds.length; p++) {
			WidgetLayout group = widgetGroups[pageIds[p]];
			for (int ci = 0; ci < group.cells.length; ci++) {
				drawWidget(group.cells, group.texts, ci, p, offsets[p][0], offsets[p][1], hitRects[p]);
			}
		}
		if (message != null) {
			Graphics g = canvas.graphics;
			Font font = GameUtils.FONTS[1];
			// The box is 20 px wider than the text, centred on x 120, half the 240 px screen
			// width.
			int w = font.stringWidth(message) + 20;
			canvas.view.fillAlpha(g, 200, 0x000000, 120 - w / 2, 140, w, font.getHeight() + 12);
			g.setFont(font);
			g.setColor(0xffffff);
			g.drawString(message, 120, 146, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Hidden cells (c[1] != 0) are skipped. Each cell is clipped to its panel's rectangle, and the
	 * clip is reset afterwards to the full 240×320 screen. Type 4 has no case here, so typewriter
	 * cells are not drawn by this method.
	 */
	public final void drawWidget(int[][] cells, String[] texts, int ci, int p, int offX, int offY, int[] clip) {
		int[] c = cells[ci];
		if (c[1] != 0) {
			return;
		}
		Graphics g = canvas.graphics;
		int x = offX + c[2];
		int y = offY + c[3];
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		g.setFont(GameUtils.FONTS[1]);
		switch (c[0]) {
			case 0 :
				// c[7] gives the alpha when positive; otherwise the rectangle is opaque (255).
				canvas.view.fillAlpha(g, c[7] > 0 ? c[7] : 255, rgb(c[6]), x, y, c[4], c[5]);
				break;
			case 1 :
				g.setColor(rgb(c[6]));
				// A positive width makes x the text's centre; otherwise x is its left edge.
				g.drawString(texts[ci], x, y, Graphics.TOP | (c[4] > 0 ? Graphics.HCENTER : Graphics.LEFT));
				break;
			case 2 :
				if (cursors[currentPage] == c[7]) {
					canvas.fillRectangle(x, y, c[4], c[5], 0xffcc33);
					g.setColor(0x000000);
				} else {
					g.setColor(rgb(c[6]));
				}
				g.drawString(texts[ci], x + c[4] / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
				break;
			case 3 :
				// The image is requested on every paint and drawn only once it is present.
				GameDataLoader.loadImage(c[7]);
				if (GameDataLoader.getImages()[c[7]] != null) {
					g.drawImage(GameDataLoader.getImages()[c[7]], x, y, 0);
				}
				break;
			case 5 :
				canvas.drawAdBanner();
				break;
			case 6 :
				itemSprites[c[7]].applyAll(0, 0, clip[0], clip[1], clip[2], clip[3]);
				break;
			default :
				break;
		}
		g.setClip(0, 0, 240, 320);
	}

	// 数据中的颜色为 0xRGB
	private static int rgb(int c) {
		// Each 4-bit digit is doubled into a byte: 0xF80 becomes 0xFF8800.
		return ((c >> 8 & 15) * 0x110000) | ((c >> 4 & 15) * 0x1100) | ((c & 15) * 0x11);
	}

	// 打字文字
	public final void setTextLayout(int mode, int width, int lines, int color, String text, int speed) {
		this.text = text;
		textLines = lines;
		// A speed below 1 becomes 1, so updateText always advances.
		textSpeed = speed > 0 ? speed : 1;
		typed = 0;
		textDone = false;
	}

	public final void updateText() {
		if (text != null && typed < text.length()) {
			typed = Math.min(text.length(), typed + textSpeed);
		}
	}

	public final boolean isTextDone() {
		return textDone;
	}

	// 确认键: 文字未显示完则全部显示, 否则结束本段文字
	public final void finishText() {
		// The first confirm reveals the whole text; a confirm after that sets textDone.
		if (text != null && game.isActionPressed(0, true)) {
			if (typed < text.length()) {
				typed = text.length();
			} else {
				textDone = true;
			}
		}
	}

	public final void drawTextBlock(String s, int x, int y, int color, int width) {
		if (s == null) {
			return;
		}
		Graphics g = canvas.graphics;
		Font font = GameUtils.FONTS[1];
		// Only the string that is the same object as text is cut at typed; any other string is
		// drawn whole.
		int end = s == text ? typed : s.length();
		g.setFont(font);
		g.setColor(rgb(color));
		int start = 0;
		// Greedy wrap: each line takes characters while their width fits, stopping after textLines
		// lines; lines are font height + 2 apart.
		for (int line = 0; start < end && line < textLines; line++) {
			int stop = start;
			while (stop < end && font.substringWidth(s, start, stop + 1 - start) <= width) {
				stop++;
			}
			g.drawSubstring(s, start, stop - start, x, y + line * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
			start = stop;
		}
	}

	// 提示信息
	public final void setTitle(String s) {
		message = s;
		messageFrames = 15;
	}

	public final void show(String s) {
		setTitle(s);
	}

	public final void reset() {
		message = null;
		messageFrames = 0;
		itemSprites[0].clear();
	}
}
