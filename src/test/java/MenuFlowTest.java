/*
 * Walks the start-up menus: through the logos and loading to the sound page, then, after a sound
 * choice, to main menu page 1. It checks where the cursor rests, how it skips hidden items, and
 * that a tap first moves the cursor to an item and only a second tap on it confirms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuFlowTest {
	@Test
	public void logosLeadThroughLoadingAndFirstPageToTheMainMenu() throws Exception {
		GameMIDlet midlet = Phone.start();
		LandlordGame game = Phone.game(midlet);
		assertTrue(Phone.waitFor(() -> game.states[0] == 0, 8000));
		assertTrue(Phone.waitForState(game, 5, 0));
		Phone.press(midlet, -2); // 下: 光标移到 "关闭"
		Phone.press(midlet, 53);
		assertTrue(Phone.waitForState(game, 2, 0));
		assertEquals(0, game.musicPlayer.getVolumeLevel((byte) 0));
		assertEquals(1, game.menuPages.currentPage);
		// 没有存档时 "继续游戏" 隐藏, 光标在 "剧情模式"
		assertEquals(1, game.menuPages.cursors[1]);
		Phone.press(midlet, -1); // 上: 跳过隐藏项, 回到 "退出"
		// Moving up from cursor 1 passes hidden item 0 and wraps to the last item, 6.
		assertEquals(6, game.menuPages.cursors[1]);
	}

	@Test
	public void tapsMoveTheCursorThenConfirmTheMenuItem() throws Exception {
		GameMIDlet midlet = Phone.start();
		LandlordGame game = Phone.game(midlet);
		assertTrue(Phone.waitForState(game, 5, 0));
		Phone.tap(midlet, 120, 160); // "开启"
		Phone.tap(midlet, 120, 160);
		assertTrue(Phone.waitForState(game, 2, 0));
		Phone.tap(midlet, 120, 200); // 精品推荐: 第一次移动光标
		assertEquals(4, game.menuPages.cursors[1]);
		// The first tap has only moved the cursor and has not yet run the item's action.
		assertEquals(0, game.stateArgs[0]);
		Phone.tap(midlet, 120, 200);
		assertTrue(Phone.waitForState(game, 2, 15));
		Phone.tap(midlet, 220, 300); // 返回
		assertTrue(Phone.waitForState(game, 2, 1));
	}
}
