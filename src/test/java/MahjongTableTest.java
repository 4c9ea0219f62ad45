/*
 * Tests the card table through whole rounds and single taps. A full classic round is played
 * against the AI; illegal plays and passing when leading are refused with a message; and won and
 * lost rounds are scored. The table helper builds a table outside the game loop with set hands, a
 * leader and a bid, and tap sends one touch point through handleInput.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** 牌桌: 一局打到底, 拒绝不合规则的出牌, 结算 */
public class MahjongTableTest {
	GameMIDlet midlet;
	LandlordGame game;

	@Before
	public void boot() throws Exception {
		midlet = Phone.start();
		game = Phone.game(midlet);
		assertTrue(Phone.waitForState(game, 5, 0));
	}

	/** 不接入游戏循环的牌桌: 各家手牌按点数 (0 = 3 ... 12 = 2), landlord 首家出牌 */
	MahjongTable table(int landlord, int bid, int[]... ranks) {
		MahjongTable t = new MahjongTable(game, midlet.canvas);
		int[] suits = new int[13];
		for (int s = 0; s < 3; s++) {
			Arrays.fill(t.hands[s], (byte) -1);
			for (int i = 0; i < ranks[s].length; i++) {
				// No jokers here: cards are suit × 13 + rank, with a per-rank suit counter.
				t.hands[s][i] = (byte) (suits[ranks[s][i]]++ * 13 + ranks[s][i]);
			}
			t.sortByScore(t.hands[s], ranks[s].length, 0);
			t.cardsLeft[s] = (byte) ranks[s].length;
		}
		// Stage 1 is the play stage; the tests end when stage reaches 2.
		t.stage = 1;
		t.turn = (byte) landlord;
		game.dealer = (byte) landlord;
		game.lastSeat = (byte) landlord;
		game.baseScore = bid;
		return t;
	}

	static void tap(MahjongTable t, int x, int y) {
		t.handleInput((byte) 1, new short[][] { { (short) x, (short) y } }, null);
	}

	@Test
	public void aRoundIsPlayedToItsEndAgainstTheAi() throws Exception {
		game.gamePhase = 0;
		game.resetRound();
		game.sceneLoader.setScene(3, 3, 0);
		assertTrue(Phone.waitForState(game, 3, 0));
		MahjongTable t = game.cardTable;
		long end = System.currentTimeMillis() + 180000;
		// Plays seat 0 for up to 180 s. In stage 0 it presses '3'; during play it presses '0' for
		// the hint, then -21 if the hint marked cards, or -22 if it did not.
		while (t.stage < 2 && System.currentTimeMillis() < end) {
			if (t.turn != 0) {
				Thread.sleep(50);
			} else if (t.stage == 0) {
				Phone.press(midlet, '3');
			} else {
				Phone.press(midlet, '0'); // 提示
				Phone.press(midlet, GameUtils.countOnes(t.marks, 1) > 0 ? -21 : -22);
			}
		}
		assertEquals(2, t.stage);
		// The round ends only when some seat has no cards left.
		assertEquals(0, Math.min(t.cardsLeft[0], Math.min(t.cardsLeft[1], t.cardsLeft[2])));
		Phone.press(midlet, 53);
		// Key 53 moves on from the result, then waits for a new deal and the first counted
		// session.
		assertTrue(Phone.waitFor(() -> t.stage == 0 && game.sessionCount == 1, 2000));
		assertEquals(1, game.winCount + game.loseCount);
	}

	@Test
	public void playsThatBreakTheRulesAreRefused() {
		MahjongTable t = table(0, 1, new int[] { 0, 1, 9, 9 }, new int[] { 5, 5 }, new int[] { 6 });
		t.marks[2] = 1; // 4 和 3 不成牌
		t.marks[3] = 1;
		// The same point each play test taps to submit the marked cards.
		tap(t, 62, 238);
		assertEquals("出牌不符合规则", t.message);
		assertEquals(4, t.cardsLeft[0]);
		// 一对 8 接不了一对 Q
		t = table(2, 1, new int[] { 5, 5, 9 }, new int[] { 1 }, new int[] { 9, 9, 3 });
		t.lastPlay = new byte[] { 1, 1, 2, 9 };
		t.turn = 0;
		t.marks[1] = 1;
		t.marks[2] = 1;
		tap(t, 62, 238);
		assertEquals(3, t.cardsLeft[0]);
		// A refused play leaves both the hand and the turn unchanged.
		assertEquals(0, t.turn);
		// 三带一不是炸弹, 接不了单张 8
		t = table(2, 1, new int[] { 9, 9, 9, 0 }, new int[] { 1 }, new int[] { 5, 3 });
		t.lastPlay = new byte[] { 1, 0, 1, 5 };
		t.turn = 0;
		Arrays.fill(t.marks, 0, 4, (byte) 1);
		tap(t, 62, 238);
		assertEquals(4, t.cardsLeft[0]);
		assertEquals(0, t.turn);
	}

	@Test
	public void aPlayedThreeWithOneIsNoBomb() {
		MahjongTable t = table(0, 2, new int[] { 9, 9, 9, 0, 1 }, new int[] { 5, 6 }, new int[] { 7, 8 });
		int multiplier = game.multiplier, bombs = game.bombPlayed, rockets = game.rocketCount;
		Arrays.fill(t.marks, 0, 4, (byte) 1);
		tap(t, 62, 238);
		assertEquals(1, t.cardsLeft[0]);
		// Playing three 9s with one card must not change the multiplier, bomb or rocket counters.
		assertEquals(multiplier, game.multiplier);
		assertEquals(bombs, game.bombPlayed);
		assertEquals(rockets, game.rocketCount);
	}

	@Test
	public void passIsRefusedWhenLeading() {
		MahjongTable t = table(0, 1, new int[] { 0, 9 }, new int[] { 5 }, new int[] { 6 });
		tap(t, 120, 238);
		assertEquals("必须出牌", t.message);
		assertEquals(0, t.turn);
	}

	@Test
	public void aWonClassicRoundIsScoredAndANewOneDealt() {
		game.gamePhase = 0;
		MahjongTable t = table(0, 2, new int[] { 4, 4, 4, 4, 0 }, new int[] { 5, 6 }, new int[] { 7, 8 });
		int chips = game.chips[2];
		t.marks[0] = 1; // 炸弹
		t.marks[1] = 1;
		t.marks[2] = 1;
		t.marks[3] = 1;
		tap(t, 62, 238);
		// Runs the other seats' frames until seat 0 leads again.
		while (t.turn != 0) {
			t.updateFrame();
		}
		t.marks[0] = 1;
		tap(t, 62, 238);
		assertEquals(2, t.stage);
		// 地主赢: 叫分 2 × 炸弹 2 × 春天 2, 地主得两份
		assertEquals(16, t.points);
		assertEquals(1, game.winCount); // 结算面板上已计入
		assertEquals(1, game.winStreak);
		// Chips and the bomb count are only applied after the continue tap; the fresh deal gives
		// 17 cards.
		tap(t, 91, 238); // 继续
		assertEquals(1, game.bombCount);
		assertEquals(chips + 16, game.chips[2]);
		assertEquals(0, t.stage);
		assertEquals(17, t.cardsLeft[0]);
	}

	@Test
	public void aLostStoryBattleIsScoredAndTheStoryGoesOn() {
		game.gamePhase = 1;
		game.chapter = 0;
		game.segment = 0;
		GameDataLoader.loadEvent(0);
		short next = GameDataLoader.getEventCodes()[0][3];
		short score = game.scores[0];
		MahjongTable t = table(1, 3, new int[] { 0, 1 }, new int[] { 12 }, new int[] { 2 });
		// Seat 1 is landlord and holds one card, so frames alone finish the round.
		while (t.stage == 1) {
			t.updateFrame();
		}
		// 农民输: 叫分 3 × 春天 2
		assertEquals(-6, t.points);
		tap(t, 120, 238);
		assertEquals(score - 6, game.scores[0]);
		// A lost story battle moves the story to the segment stored in event code [0][3].
		assertEquals(next, game.segment);
		assertEquals(0, game.stepKind);
	}
}
