/*
 * Drives the game through the headless emulator with key codes and checks where each press lands:
 * the pause menu's save, score-upload and return entries, the suspend state after the canvas is
 * hidden, the link cursor on the recommendations page and the sound entry. Each test first calls
 * toMainMenu. Every later step then polls with Phone.waitForState or reads game fields directly,
 * because the game advances on its own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseAndSuspendTest {
	private GameMIDlet midlet;
	private LandlordGame game;

	/**
	 * The jad strings go to Phone.start as name/value JAD attributes. The two waits assert the
	 * loading page (state 5, arg 0), then key 5 leading to the main menu (state 2, arg 0); each
	 * wait fails after Phone.waitForState's ten seconds.
	 */
	private void toMainMenu(String... jad) throws Exception {
		midlet = Phone.start(jad);
		game = Phone.game(midlet);
		assertTrue(Phone.waitForState(game, 5, 0));
		Phone.press(midlet, 53);
		assertTrue(Phone.waitForState(game, 2, 0));
	}

	@Test
	public void pauseMenuSavesOpensTheScoreUploadAndReturnsToTheStory() throws Exception {
		toMainMenu();
		Phone.press(midlet, 53); // 剧情模式
		Phone.press(midlet, 53);
		assertTrue(Phone.waitForState(game, 4, 0));
		// The left soft key is pressed until states[0] is 6, the pause state; the bound of 20
		// presses keeps the loop finite if that state never comes.
		for (int i = 0; i < 20 && game.states[0] != 6; i++) {
			Phone.press(midlet, -21);
		}
		assertTrue(Phone.waitForState(game, 6, 0));
		// Slot 0 must still be empty here, so the later tryLoadGame(0) returning true shows that
		// the save entry wrote it.
		assertFalse(game.tryLoadGame(0));
		Phone.press(midlet, -2);
		Phone.press(midlet, 53); // 保存进度
		assertTrue(game.tryLoadGame(0));
		Phone.press(midlet, -2);
		Phone.press(midlet, 53); // 积分上传
		// Score upload shows as arg 16 of pause state 6, and the right soft key (-22) goes back to
		// arg 0 before a second press leaves for the story.
		assertTrue(Phone.waitForState(game, 6, 16));
		assertEquals(101, LandlordGame.screenState[0]);
		Phone.press(midlet, -22);
		assertTrue(Phone.waitForState(game, 6, 0));
		Phone.press(midlet, -22); // 返回游戏
		assertTrue(Phone.waitForState(game, 4, 0));
	}

	@Test
	public void aHiddenGameWaitsForKey5ThenReturnsToTheSameScreen() throws Exception {
		toMainMenu();
		// hideNotify switches to state 7 at once, so no wait is needed; pressing key 2 (code 50)
		// leaves it there, and only key 5 returns to the main menu.
		midlet.canvas.hideNotify();
		assertEquals(7, game.states[0]);
		midlet.canvas.showNotify();
		Phone.press(midlet, 50); // 其他键不返回
		assertEquals(7, game.states[0]);
		Phone.press(midlet, 53);
		assertTrue(Phone.waitForState(game, 2, 0));
	}

	@Test
	public void recommendedGamesArePickedByArrowsAndDigitsThenLeft() throws Exception {
		toMainMenu();
		for (int i = 0; i < 3; i++) {
			Phone.press(midlet, -2);
		}
		Phone.press(midlet, 53); // 精品推荐
		assertTrue(Phone.waitForState(game, 2, 15));
		// urlIndex moves by one per arrow: -4 takes it from 0 to 1, digit 3 selects index 2, -3
		// steps back to 1, and leaving with -22 resets it to 0.
		Phone.press(midlet, -4);
		assertEquals(1, LandlordGame.urlIndex);
		Phone.press(midlet, 51); // 3键
		assertEquals(2, LandlordGame.urlIndex);
		Phone.press(midlet, -3);
		assertEquals(1, LandlordGame.urlIndex);
		Phone.press(midlet, -22);
		assertTrue(Phone.waitForState(game, 2, 1));
		assertEquals(0, LandlordGame.urlIndex);
	}

	@Test
	public void theSoundEntryStepsTheVolumeAndShowsIt() throws Exception {
		toMainMenu();
		for (int i = 0; i < 4; i++) {
			Phone.press(midlet, -2);
		}
		Phone.press(midlet, 53); // 声音
		// After one press of the sound entry, channel 0 reports level 3 and text 6 of widget group
		// 1 shows the same number.
		assertEquals(3, game.musicPlayer.getVolumeLevel((byte) 0));
		assertEquals("声音：3", game.menuPages.widgetGroups[1].texts[6]);
	}
}
