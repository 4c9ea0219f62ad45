/*
 * Plays story mode through key presses on the headless emulator: branching at a choice, saving and
 * then continuing at the saved segment, swapping characters on one side, and a chapter end with
 * pet and settlement screens. Tests reach the first page with toFirstPage, set game fields
 * directly to start at a chosen chapter and segment, save, and enter through the main menu.
 * readUntil then advances with key 5 until a condition holds. GameDataLoader's tables are shared
 * across tests in the JVM, so they are unloaded or restored around changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class StoryTest {
	private GameMIDlet midlet;
	private LandlordGame game;

	private void toFirstPage() throws Exception {
		midlet = Phone.start();
		game = Phone.game(midlet);
		assertTrue(Phone.waitForState(game, 5, 0));
	}

	private void toMainMenu() throws Exception {
		Phone.press(midlet, 53);
		assertTrue(Phone.waitForState(game, 2, 0));
	}

	/** Presses 5 as a reader does, until the condition holds. */
	private boolean readUntil(BooleanSupplier condition) throws Exception {
		// Key 5 is pressed only while the story (state 4) is idle; otherwise the loop sleeps 100
		// ms. After at most 150 rounds it returns the condition's last value, so the caller's
		// assert fails instead of hanging.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			if (game.states[0] == 4 && !game.isTransitioning) {
				Phone.press(midlet, 53);
			} else {
				Thread.sleep(100);
			}
		}
		return condition.getAsBoolean();
	}

	@Test
	public void storyBranchesSavesAndContinuesAtTheSavedSegment() throws Exception {
		toFirstPage();
		toMainMenu();
		Phone.press(midlet, 53); // 剧情模式
		Phone.press(midlet, 53); // 第1章
		assertTrue(Phone.waitForState(game, 4, 0));
		assertTrue(readUntil(() -> game.stepKind == 1));
		assertEquals(35, game.storyPages.currentPage);
		Thread.sleep(500);
		Phone.press(midlet, -2); // 第二个选项
		Phone.press(midlet, 53);
		// The second option leads to segment 2, and the branch leaves minScores[0] at 0.
		assertTrue(Phone.waitFor(() -> game.segment == 2 && game.states[0] == 4 && !game.isTransitioning, 10000));
		assertEquals(0, game.minScores[0]);
		assertTrue(readUntil(() -> game.segment == 3 && game.states[0] == 4 && !game.isTransitioning));
		// 左软键暂停, 返回主菜单
		for (int i = 0; i < 20 && game.states[0] != 6; i++) {
			Phone.press(midlet, -21);
		}
		assertTrue(Phone.waitForState(game, 6, 0));
		// Four downs then 5 on the pause menu lead back to the main menu (state 2).
		for (int i = 0; i < 4; i++) {
			Phone.press(midlet, -2);
		}
		Phone.press(midlet, 53);
		assertTrue(Phone.waitForState(game, 2, 0));
		game.chapterSaveDates = new int[6][6]; // 如同重新开机: 存档日期尚未读入
		Phone.press(midlet, 53); // 剧情模式, 右软键返回主菜单
		Phone.press(midlet, -22);
		Phone.press(midlet, -1); // 存档后 "继续游戏" 出现在 "剧情模式" 之上
		assertEquals(0, game.menuPages.cursors[1]);
		// Clearing segment makes the later value of 3 come only from loading the save.
		game.segment = 0;
		Phone.press(midlet, 53);
		assertEquals(0, game.menuPages.widgetGroups[2].cells[1][1]); // 继续游戏列出第1章与存档日期
		assertTrue(game.menuPages.widgetGroups[2].texts[1].matches("第1章  [1-9]\\d?月\\d+日 \\d+:\\d\\d"));
		Phone.press(midlet, 53);
		assertTrue(Phone.waitForState(game, 4, 0));
		assertEquals(3, game.segment);
		// Loading restores segment 3 and gamePhase 1, the position reached before pausing.
		assertEquals(1, game.gamePhase);
	}

	/** 同一侧换人: 第3句小翠无动作换下老财, 第4句老财滑入换下小翠 (小翠借用 5 号的立绘位);
	 *  第5、6句旁白带滑入、滑出. */
	@Test
	public void aCharacterTakingASideMovesTheOneThereOut() throws Exception {
		toFirstPage();
		// Unloading first means the continued game rereads the story data, which the steps below
		// then patch in place.
		GameDataLoader.unloadEvent(); // 本 JVM 里上一局留下的剧情段
		GameDataLoader.unloadStory();
		// Phase 1, chapter 0 and segment 0 are saved so continuing starts at chapter 1's first
		// segment.
		game.gamePhase = 1;
		game.chapter = 0;
		game.resetChapter(0);
		game.segment = 0;
		game.saveGame(false);
		toMainMenu();
		Phone.press(midlet, 53); // 继续游戏
		Phone.press(midlet, 53);
		assertTrue(Phone.waitForState(game, 4, 0));
		short[][] heads = GameDataLoader.getHeadIndex();
		// The head table is shared with later tests, so the finally block restores the entry to 2
		// even if an assert fails.
		heads[2][6] = 5;
		try {
			byte[][] steps = GameDataLoader.getStoryFlags();
			// Rows 2 to 5 are replaced with the steps the doc comment describes before reading
			// reaches them.
			steps[2] = new byte[] { 2, 2, 0, 0, 0 };
			steps[3] = new byte[] { 1, 1, 0, 1, 0 };
			steps[4] = new byte[] { 8, 0, 0, 1, 0 };
			steps[5] = new byte[] { 8, 0, 0, 4, 0 };
			assertTrue(readUntil(() -> game.storyStep == 4));
			assertEquals(1, game.lastCardsFirst[0]);
			assertTrue(readUntil(() -> game.storyStep == 6));
		} finally {
			heads[2][6] = 2;
		}
	}

	@Test
	public void theChapterEndsWithAPetAndTheSettlementThenReturnsToTheMenu() throws Exception {
		toFirstPage();
		game.gamePhase = 1;
		game.chapter = 0;
		game.resetChapter(0);
		// The save places the game at segment 7 with flag [0][0] set, so continuing starts after
		// the card game.
		game.segment = 7; // 牌局之后的一段
		game.achievedFlags[0][0] = 1; // 结算五项: 过关, 好感, 两项得分, 第一次
		game.saveGame(false);
		toMainMenu();
		Phone.press(midlet, 53); // 继续游戏
		Phone.press(midlet, 53);
		assertTrue(Phone.waitForState(game, 4, 0));
		assertTrue(readUntil(() -> game.stepKind == 5));
		assertEquals(47, game.storyPages.currentPage);
		assertEquals(1, game.taskState[2]);
		assertTrue(readUntil(() -> game.stepKind == 4));
		// shown records every settlementItem index seen while reading; items 1 and 4 must both
		// appear before the menu returns.
		boolean[] shown = new boolean[5];
		assertTrue(readUntil(() -> {
			if (game.settlementItem >= 0) {
				shown[game.settlementItem] = true;
			}
			return game.states[0] == 2 && !game.isTransitioning;
		}));
		assertTrue(shown[1] && shown[4]);
		// After the settlement lastWinner is 1, chapterStates[1] is 1 and segment is back to 0.
		assertEquals(1, game.lastWinner);
		assertEquals(1, game.chapterStates[1]);
		assertEquals(0, game.segment);
	}
}
