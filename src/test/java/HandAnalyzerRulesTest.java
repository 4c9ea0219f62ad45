/*
 * Tests the rules and AI of the landlord card game against one table and analyzer, built once for
 * the whole class. The helpers turn ranks into a sorted hand, classify it, or let the AI answer a
 * play from seat 1. The tests cover hand types, key ranks of bombs and the rocket, completing a
 * selection from a single tapped card, and the AI's lead and follow choices.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** 斗地主规则与 AI (MahjongHandAnalyzer); 后五个测试各守住 AI 中一处修正过的笔误. */
public class HandAnalyzerRulesTest {
	static MahjongTable table;
	static MahjongHandAnalyzer ai;

	@BeforeClass
	public static void boot() throws Exception {
		GameMIDlet midlet = Phone.start();
		table = new MahjongTable(Phone.game(midlet), midlet.canvas);
		ai = new MahjongHandAnalyzer(table, table.nodes);
	}

	/** 按点数 (0 = 3 ... 12 = 2, 13/14 小王/大王) 组一手牌, 从大到小, -1 补齐 */
	static byte[] hand(int... ranks) {
		// 20 slots, with unused ones set to -1.
		byte[] h = new byte[20];
		Arrays.fill(h, (byte) -1);
		int[] suits = new int[13];
		for (int i = 0; i < ranks.length; i++) {
			// Jokers become 39 + rank (52 and 53); other cards become suit × 13 + rank, with a
			// per-rank suit counter so repeated ranks get distinct codes: ranks 5, 5 give 5 and
			// 18.
			h[i] = (byte) (ranks[i] > 12 ? 39 + ranks[i] : suits[ranks[i]]++ * 13 + ranks[i]);
		}
		table.sortByScore(h, ranks.length, 0);
		return h;
	}

	static int type(int... ranks) {
		ai.loadCounts(hand(ranks));
		return ai.classifyHand();
	}

	/** AI 跟牌: 座位 1 是地主也是首家, 上家 2 刚出 lastPlay; 返回牌型, 出的牌在 out */
	static int follow(byte[] out, byte[] lastPlay, byte[] left, int... ranks) {
		Arrays.fill(out, (byte) -1);
		ai.loadCounts(hand(ranks));
		return ai.chooseFollow(out, 1, 2, 1, lastPlay, left);
	}

	static int count(byte[] cards) {
		return GameUtils.countNonEmpty(cards);
	}

	@Test
	public void classifiesEveryHandType() {
		assertEquals(0, type(5));
		assertEquals(1, type(5, 5));
		assertEquals(2, type(5, 5, 5));
		assertEquals(12, type(5, 5, 5, 0));
		assertEquals(13, type(5, 5, 5, 0, 0));
		assertEquals(3, type(0, 1, 2, 3, 4));
		// Ranks 8..12 end at rank 12 (the 2), and the test expects -1 for that run.
		assertEquals(-1, type(8, 9, 10, 11, 12));
		assertEquals(4, type(0, 0, 1, 1, 2, 2));
		assertEquals(5, type(0, 0, 0, 1, 1, 1));
		assertEquals(6, type(0, 0, 0, 1, 1, 1, 5, 7));
		assertEquals(7, type(0, 0, 0, 1, 1, 1, 5, 5, 7, 7));
		assertEquals(8, type(4, 4, 4, 4, 1, 2));
		assertEquals(9, type(4, 4, 4, 4, 1, 1, 2, 2));
		assertEquals(10, type(4, 4, 4, 4));
		assertEquals(11, type(13, 14));
		assertEquals(-1, type(0, 1));
	}

	@Test
	public void bombsOutrankEveryPlayAndTheRocketOutranksBombs() {
		ai.loadCounts(hand(14));
		// Key ranks of bombs come out as 15 + rank (rank 0 gives 15, rank 12 gives 27), above the
		// big joker's 14; the rocket's 28 is above every bomb.
		assertEquals(14, ai.keyRankOf(0));
		ai.loadCounts(hand(0, 0, 0, 0));
		assertEquals(15, ai.keyRankOf(10));
		ai.loadCounts(hand(12, 12, 12, 12));
		assertEquals(27, ai.keyRankOf(10));
		ai.loadCounts(hand(13, 14));
		assertEquals(28, ai.keyRankOf(11));
	}

	@Test
	public void tappingOneCardCompletesTheHand() {
		byte[] marks = new byte[20];
		byte[] h = hand(9, 9, 9, 6, 0);
		marks[1] = 1;
		// A previous play is {flag, type, card count, key rank}; {0, -1, 0, -1} is what the lead
		// cases pass. Tapping index 1 (a 9) of 9,9,9,6,0 selects the three 9s.
		ai.markCandidates(new byte[] { 0, -1, 0, -1 }, h, (byte) 1, marks);
		assertEquals(3, GameUtils.countOnes(marks, 1));
		// 跟一对 5: 点一张 Q 选中一对 Q
		marks = new byte[20];
		h = hand(9, 9, 6, 0);
		marks[0] = 1;
		ai.markCandidates(new byte[] { 1, 1, 2, 2 }, h, (byte) 0, marks);
		assertEquals(2, GameUtils.countOnes(marks, 1));
	}

	// 2064, 2109: 短顺拆长顺成连对后删错了顺子, 3 起的小顺子丢了, AI 先出单张
	@Test
	public void aiLeadsItsLowStraightWhenAnotherRunFoldsIntoPairs() {
		byte[] played = new byte[54];
		Arrays.fill(played, (byte) -1);
		int[][] hands = { { 12, 12, 11, 10, 10, 9, 9, 8, 8, 7, 5, 4, 3, 2, 1, 1, 0 },
				{ 13, 12, 11, 11, 10, 10, 9, 9, 8, 7, 6, 4, 3, 2, 1, 1, 0 } };
		for (int i = 0; i < hands.length; i++) {
			byte[] out = new byte[20];
			Arrays.fill(out, (byte) -1);
			ai.loadCounts(hand(hands[i]));
			// Both 17-card hands must lead type 3 (a straight) rather than a single card.
			assertEquals(3, ai.chooseLead(out, 0, 0, 0, new byte[] { 0, -1, 0, -1 }, new byte[] { 17, 17, 17 }, played));
		}
	}

	// 917: 拆连对接顺子, 报成了牌型 13
	@Test
	public void straightCutFromPairsIsReportedAsAStraight() {
		byte[] out = new byte[20];
		// Answers a five-card straight from rank 0 with a straight cut from pairs; it must report
		// type 3 and play exactly 5 cards.
		assertEquals(3, follow(out, new byte[] { 1, 3, 5, 0 }, new byte[] { 17, 11, 3 }, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 10));
		assertEquals(5, count(out));
	}

	// 1008, 1047: 飞机带翅膀从没被接过
	@Test
	public void planesWithWingsAreAnswered() {
		byte[] out = new byte[20];
		// A plane with single wings (type 6, 8 cards) and one with pair wings (type 7, 10 cards)
		// must each be answered with the same type and card count.
		assertEquals(6, follow(out, new byte[] { 1, 6, 8, 0 }, new byte[] { 17, 9, 17 }, 6, 6, 6, 5, 5, 5, 10, 2, 0));
		assertEquals(8, count(out));
		assertEquals(7, follow(out, new byte[] { 1, 7, 10, 0 }, new byte[] { 17, 12, 17 }, 10, 10, 9, 9, 8, 8, 6, 6, 6, 5, 5, 5));
		assertEquals(10, count(out));
	}

	// case 9: 四带两对被接成四带一对 (牌型 8, 6 张)
	@Test
	public void fourWithTwoPairsIsAnsweredWithTwoPairs() {
		byte[] out = new byte[20];
		// Four with two pairs must be answered with type 9 and 8 cards.
		assertEquals(9, follow(out, new byte[] { 1, 9, 8, 0 }, new byte[] { 17, 11, 17 }, 10, 8, 8, 8, 8, 3, 3, 2, 2, 1, 1));
		assertEquals(8, count(out));
	}

	// 1676-1677: 翅膀数按牌型算成了 1: 手里的单牌/对子不够也选中了飞机
	@Test
	public void planeIsNotMarkedWithoutEnoughWings() {
		byte[] marks = new byte[20];
		byte[] h = hand(4, 4, 4, 3, 3, 3, 10);
		marks[1] = 1;
		ai.markCandidates(new byte[] { 1, 6, 8, 0 }, h, (byte) 1, marks);
		// The plane needs two single wings and only one single is free, so only the tapped card
		// stays marked.
		assertEquals(1, GameUtils.countOnes(marks, 1));
		// 带两对, 没有对子: 点的 7 选成炸弹
		marks = new byte[20];
		h = hand(4, 4, 4, 4, 3, 3, 3);
		marks[3] = 1;
		ai.markCandidates(new byte[] { 1, 7, 10, 0 }, h, (byte) 3, marks);
		// Index 3 is a 4 of 4,4,4,4; with no pairs for type 7, the tap selects the four-card bomb.
		assertEquals(4, GameUtils.countOnes(marks, 1));
	}
}
