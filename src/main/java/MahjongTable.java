/*
 * Holds one whole round of the card game, from deal through bidding and play to the result. The
 * constructor makes 54 Card nodes and the shared analyzer, then deals. updateFrame times out
 * messages and, after AI_DELAY frames, lets the seat to move bid or play. handleKey and
 * handleInput act for seat 0 only on its turn. stage moves 0 to 1 in startPlay, 1 to 2 in finish
 * and 2 to 3 in endRound; a redeal returns to 0. Bids and plays go through bid and play, which
 * pass the turn on via rotateSeat and next.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 斗地主牌桌 (LandlordGame.cardTable): 发牌, 叫分, 出牌, 结算.
 *
 * 座位 0 是玩家 (下方), 1 在右, 2 在左; 轮次 0 -> 1 -> 2.
 * 手牌为 byte[20], 按 Card.value 从大到小, 其余为 -1.
 * 用到 LandlordGame 的字段: isBidding, lastBid (最高叫分), bidRound (已叫人数),
 * dealer (地主座位), lastSeat (桌面上最后出牌者), baseScore (叫分), multiplier (倍数),
 * spring, bombCount/bombPlayed/rocketCount, chips (2 玩家, 0/1 右家/左家),
 * winCount/loseCount/winStreak/loseStreak/maxWinStreak/sessionCount, timeRecord.
 */
public final class MahjongTable {

	/**
	 * Indexed by id / 13 for ids below 52; drawCard paints suits 1 and 3 in red.
	 */
	private static final String[] SUITS = { "♠", "♥", "♣", "♦" };
	private static final String[] BID_LABELS = { "不叫", "1分", "2分", "3分" };
	private static final String[] PLAY_LABELS = { "出牌", "不出", "提示" };
	private static final String[] END_LABELS = { "继续", "返回" };
	/**
	 * Both values are used for drawing and for hit-testing, so a change moves the picture and the
	 * touch areas together.
	 */
	private static final int BUTTON_Y = 226;
	private static final int HAND_Y = 266;
	private static final int AI_DELAY = 8;	// AI 出手前等待的帧数

	private LandlordGame game;
	private GameCanvas canvas;
	/**
	 * Indexed by card id 0..53; play treats 52 and 53 as the jokers.
	 */
	Card[] nodes = new Card[54];
	MahjongHandAnalyzer analyzer;

	byte stage = 0;	// 0 叫分, 1 出牌, 2 结算, 3 已离开
	byte turn = 0;	// 当前座位
	byte[][] hands = new byte[3][20];
	byte[] bottom = new byte[3];
	byte[] cardsLeft = new byte[3];
	byte[] lastPlay = new byte[4];	// {0 首家出牌 / 1 跟牌, 牌型, 张数, 关键点数}
	byte[][] shown = new byte[3][20];	// 各家最近一手
	byte[] said = new byte[3];	// 各家最近的表态: -1 无, 0 不叫/不出, 1..3 叫分
	/**
	 * Filled from the front, so countNonEmpty(played) is always the next free slot.
	 */
	byte[] played = new byte[54];	// 已出的牌
	byte[] playCount = new byte[3];	// 各家出牌手数 (判断春天)
	/**
	 * Marks follow hand positions, which shift when cards leave the hand; humanPlay and humanPass
	 * clear them for that reason.
	 */
	byte[] marks = new byte[20];	// 玩家选中的牌 (按手牌下标)
	private byte[] out = new byte[20];
	int cursor = 0;
	private int bidCursor = 0;
	private int bidder = -1;
	private int wait = 0;
	private int frames = 0;
	String message = null;
	private int messageFrames = 0;
	int points = 0;	// 本局玩家得分
	boolean won = false;
	private boolean lordWon = false;
	private int bombs = 0;	// 本局炸弹/火箭数

	public MahjongTable(LandlordGame game, GameCanvas canvas) {
		this.game = game;
		this.canvas = canvas;
		for (int i = 0; i < 54; i++) {
			nodes[i] = new Card(game, canvas, 0, 0, i);
		}
		analyzer = new MahjongHandAnalyzer(this, nodes);
		deal();
	}

	/**
	 * steps must be non-negative; for example, seat 2 plus 1 gives 0.
	 */
	public final int rotateSeat(int seat, int steps) {
		return (seat + steps) % 3;
	}

	/** 按 Card.value 从大到小排序 cards[0..count) */
	public final void sortByScore(byte[] cards, int count, int mode) {
		// Stable insertion sort: cards of equal value keep their order. mode is not used.
		for (int i = 1; i < count; i++) {
			byte c = cards[i];
			int j = i - 1;
			while (j >= 0 && nodes[cards[j]].value < nodes[c].value) {
				cards[j + 1] = cards[j];
				j--;
			}
			cards[j + 1] = c;
		}
	}

	// ---------------------------------------------------------------- 发牌与叫分

	/** 洗牌发牌 17/17/17 + 3 张底牌, 然后叫分 */
	final void deal() {
		byte[] deck = new byte[54];
		GameUtils.fillSequence(deck, 0);
		// A Fisher–Yates shuffle, given that randomAbs(n) returns 0..n-1.
		for (int i = 53; i > 0; i--) {
			int j = GameUtils.randomAbs(i + 1);
			byte t = deck[i];
			deck[i] = deck[j];
			deck[j] = t;
		}
		// 剧情设定了叫分: 用固定牌局 cardRankOrder, 玩家当地主 (只用一次)
		boolean fixed = game.gamePhase == 1 && game.bidValue > 0;
		if (fixed) {
			byte[] used = new byte[15];
			for (int i = 0; i < 54; i++) {
				// Cards 0–16 come from row 0, 17–33 from row 1 and 34–50 from row 2. The bottom
				// cards 51–53 use row 0 indexes 17–19, so row 0 needs 20 entries, and seat 0 gets
				// all of them as landlord.
				int row = i < 17 ? 0 : i < 34 ? 1 : i < 51 ? 2 : 0;
				int r = game.cardRankOrder[row][i < 51 ? i % 17 : i - 34] - 3;
				// r is rank minus 3. r of 13 or more maps to 52 and 53, the jokers. Otherwise
				// used[r] hands out suits 0..3 in turn, giving id = suit * 13 + r; the first two
				// rank-3 cards become ids 0 and 13.
				deck[i] = (byte) (r >= 13 ? 39 + r : used[r]++ * 13 + r);
			}
		}
		for (int s = 0; s < 3; s++) {
			// Slots 17..19 stay -1 until the landlord takes the bottom.
			GameUtils.fillBytes(hands[s], -1);
			System.arraycopy(deck, s * 17, hands[s], 0, 17);
			sortByScore(hands[s], 17, 0);
			cardsLeft[s] = 17;
			GameUtils.fillBytes(shown[s], -1);
		}
		System.arraycopy(deck, 51, bottom, 0, 3);
		GameUtils.fillBytes(played, -1);
		GameUtils.fillBytes(playCount, 0);
		GameUtils.fillBytes(said, -1);
		GameUtils.fillBytes(marks, 0);
		analyzer.reset();
		cursor = 0;
		bombs = 0;
		frames = 0;
		wait = 0;
		// All bid and score state is reset here, so a redeal after nobody bids starts clean.
		game.multiplier = 1;
		game.spring = 0;
		game.isBidding = true;
		game.lastBid = 0;
		game.bidRound = 0;
		bidder = -1;
		stage = 0;
		turn = (byte) GameUtils.randomAbs(3);
		if (fixed) {
			int bid = game.bidValue;
			game.bidValue = 0;
			// The fixed deal skips bidding: seat 0 becomes landlord at the stored bid.
			startPlay(0, bid);
		}
	}

	/** 叫分选项 {0, 可叫的分 从小到大, -1 ...} */
	private byte[] bidOptions() {
		// For lastBid 1 this gives {0, 2, 3, -1, -1}; index 0 is always the pass.
		byte[] options = { 0, -1, -1, -1, -1 };
		for (int b = game.lastBid + 1, k = 1; b <= 3; b++, k++) {
			options[k] = (byte) b;
		}
		return options;
	}

	private void bid(int b) {
		// Only a strictly higher bid changes lastBid and bidder; a pass still uses up one of the
		// three turns.
		if (b > game.lastBid) {
			game.lastBid = (byte) b;
			bidder = turn;
		}
		said[turn] = (byte) b;
		game.bidRound++;
		wait = 0;
		if (b == 3 || game.bidRound == 3) {
			if (bidder < 0) {
				// deal draws a new random starting seat, and say leaves its message in place
				// because deal does not clear message.
				deal();
				say("无人叫分, 重新发牌");
			} else {
				startPlay(bidder, game.lastBid);
			}
		} else {
			turn = (byte) rotateSeat(turn, 1);
		}
	}

	/** 地主拿底牌, 开始出牌 */
	private void startPlay(int landlord, int bid) {
		game.isBidding = false;
		game.dealer = (byte) landlord;
		game.baseScore = bid;
		// The bottom fills slots 17..19 and the re-sort keeps the hand in descending order.
		System.arraycopy(bottom, 0, hands[landlord], 17, 3);
		sortByScore(hands[landlord], 20, 0);
		cardsLeft[landlord] = 20;
		stage = 1;
		turn = (byte) landlord;
		lead();
	}

	// ---------------------------------------------------------------- 出牌

	/** 当前座位首家出牌: 清空桌面 */
	private void lead() {
		// next compares turns with lastSeat, so two passes after a play bring the lead back here.
		game.lastSeat = turn;
		lastPlay[0] = 0;
		lastPlay[1] = -1;
		lastPlay[2] = 0;
		lastPlay[3] = -1;
		for (int s = 0; s < 3; s++) {
			GameUtils.fillBytes(shown[s], -1);
		}
		GameUtils.fillBytes(said, -1);
	}

	/** sel (从大到小, -1 补齐) 是 seat 的牌, 合法且大过桌面时返回牌型, 否则 -1 */
	final int judge(byte[] sel, int seat) {
		int n = GameUtils.countNonEmpty(sel);
		for (int i = 0; i < n; i++) {
			// Each card must be in the seat's hand, and the index check rejects the same card
			// listed twice.
			if (GameUtils.indexOfValue(sel[i], hands[seat]) < 0 || GameUtils.indexOfValue(sel[i], sel) != i) {
				return -1;
			}
		}
		analyzer.loadCounts(sel);
		int type = analyzer.classifyHand();
		int key = analyzer.keyRankOf(type);
		// 同牌型同张数点数更大, 或更大的炸弹/火箭 (炸弹 = 点数 + 15, 火箭 = 28)
		if (type < 0 || lastPlay[0] != 0
				&& !((type == lastPlay[1] && n == lastPlay[2] || type == 10 || type == 11) && key > lastPlay[3])) {
			return -1;
		}
		return type;
	}

	/** 当前座位打出 sel (已经 judge 过) */
	private void play(byte[] sel, int type) {
		int n = GameUtils.countNonEmpty(sel);
		analyzer.loadCounts(sel);
		lastPlay[0] = 1;
		lastPlay[1] = (byte) type;
		lastPlay[2] = (byte) n;
		lastPlay[3] = (byte) analyzer.keyRankOf(type);
		GameUtils.fillBytes(shown[turn], -1);
		for (int i = 0; i < n; i++) {
			GameUtils.removeValue(hands[turn], sel[i], 20);
			// Appends at the first empty slot of played.
			played[GameUtils.countNonEmpty(played)] = sel[i];
			shown[turn][i] = sel[i];
			if (sel[i] == 53) {
				analyzer.bigJokerPlayed = 1;
			} else if (sel[i] == 52) {
				analyzer.smallJokerPlayed = 1;
			}
		}
		cardsLeft[turn] -= n;
		playCount[turn]++;
		said[turn] = -1;
		if (type == 10 || type == 11) {
			bombs++;
			// Each bomb or rocket doubles the multiplier up to 64, so it fits in a byte: 1, 2, 4 …
			// 64.
			game.multiplier = (byte) Math.min(game.multiplier * 2, 64);
			if (type == 10) {
				game.bombPlayed++;
			} else {
				game.rocketCount++;
			}
		}
		game.lastSeat = turn;
		// An empty hand ends the round at once; turn stays on the winner.
		if (cardsLeft[turn] == 0) {
			finish(turn);
		} else {
			next();
		}
	}

	/** 不出; 首家不能不出 */
	private boolean pass() {
		// The leader may not pass.
		if (lastPlay[0] == 0) {
			return false;
		}
		GameUtils.fillBytes(shown[turn], -1);
		said[turn] = 0;
		next();
		return true;
	}

	private void next() {
		wait = 0;
		turn = (byte) rotateSeat(turn, 1);
		// Example: seat 1 plays, seats 2 and 0 pass, turn returns to 1 == lastSeat, and seat 1
		// leads a cleared table.
		if (turn == game.lastSeat) {
			lead();
		} else {
			GameUtils.fillBytes(shown[turn], -1);
			said[turn] = -1;
		}
	}

	/** AI 为 seat 选牌放进 out: 合法的一手, 或空 (不出); 首家至少出最小的单张 */
	private void choose(int seat) {
		GameUtils.fillBytes(out, -1);
		analyzer.loadCounts(hands[seat]);
		int type;
		if (lastPlay[0] == 0) {
			type = analyzer.chooseLead(out, game.dealer, game.lastSeat, seat, lastPlay, cardsLeft, played);
		} else {
			type = analyzer.chooseFollow(out, game.dealer, game.lastSeat, seat, lastPlay, cardsLeft);
		}
		// judge expects the selection in descending order, so the analyzer's pick is sorted first.
		sortByScore(out, GameUtils.countNonEmpty(out), 0);
		// A rejected pick becomes an empty out, meaning pass. When leading it is replaced by the
		// last card in hand, which is the smallest because hands are sorted descending.
		if (type == -2 || judge(out, seat) < 0) {
			GameUtils.fillBytes(out, -1);
			if (lastPlay[0] == 0) {
				out[0] = hands[seat][cardsLeft[seat] - 1];
			}
		}
	}

	// ---------------------------------------------------------------- 玩家操作

	private void say(String text) {
		message = text;
		// The message lasts 15 updateFrame calls.
		messageFrames = 15;
	}

	private void humanBid(int b) {
		// 0 always passes; any other bid must be above lastBid.
		if (b != 0 && b <= game.lastBid) {
			say("叫分要高于" + game.lastBid + "分");
		} else {
			bid(b);
		}
	}

	/** 点选第 i 张牌: 选中时用 markCandidates 补全一手 */
	private void tap(int i) {
		if (i >= cardsLeft[0]) {
			return;
		}
		cursor = i;
		// Tapping a marked card only unmarks it; marking one also lets the analyzer mark cards
		// that complete a hand.
		if (marks[i] != 0) {
			marks[i] = 0;
		} else {
			marks[i] = 1;
			analyzer.markCandidates(lastPlay, hands[0], (byte) i, marks);
		}
	}

	private void humanPlay() {
		byte[] sel = new byte[20];
		GameUtils.fillBytes(sel, -1);
		// Built in hand order, so sel is already descending as judge requires.
		for (int i = 0, k = 0; i < cardsLeft[0]; i++) {
			if (marks[i] != 0) {
				sel[k++] = hands[0][i];
			}
		}
		int type = judge(sel, 0);
		if (type < 0) {
			say(GameUtils.countNonEmpty(sel) == 0 ? "请先选牌" : "出牌不符合规则");
			return;
		}
		GameUtils.fillBytes(marks, 0);
		play(sel, type);
		// Keeps the cursor inside the smaller hand; with no cards left, min gives -1 and max lifts
		// it to 0.
		cursor = Math.max(0, Math.min(cursor, cardsLeft[0] - 1));
	}

	private void humanPass() {
		if (pass()) {
			GameUtils.fillBytes(marks, 0);
		} else {
			say("必须出牌");
		}
	}

	/** 提示: 用 AI 的选择标出一手 */
	private void hint() {
		// Reuses the AI's choice for seat 0 through the shared out buffer.
		choose(0);
		GameUtils.fillBytes(marks, 0);
		int n = GameUtils.countNonEmpty(out);
		for (int i = 0; i < n; i++) {
			marks[GameUtils.indexOfValue(out[i], hands[0])] = 1;
		}
		if (n == 0) {
			say("没有大过上家的牌");
		}
	}

	public final void handleKey() {
		// Continue (action 0) always works; returning to the menu (action 1) is offered only when
		// gamePhase is 0.
		if (stage == 2) {
			if (game.isActionPressed(0, true)) {
				endRound(true);
			} else if (game.isActionPressed(1, true) && game.gamePhase == 0) {
				endRound(false);
			}
			return;
		}
		if (turn != 0 || stage > 2) {
			return;
		}
		if (stage == 0) {
			if (game.isActionPressed(5, true)) {
				// Adding 3 modulo 4 moves left with wrap: 0 goes to 3.
				bidCursor = (bidCursor + 3) % 4;
			} else if (game.isActionPressed(6, true)) {
				bidCursor = (bidCursor + 1) % 4;
			} else if (game.isActionPressed(14, true)) {
				humanBid(0);
			} else if (game.isActionPressed(10, true)) {
				humanBid(1);
			} else if (game.isActionPressed(17, true)) {
				humanBid(2);
			} else if (game.isActionPressed(11, true)) {
				humanBid(3);
			} else if (game.isActionPressed(0, true)) {
				// The cursor position equals the bid, as BID_LABELS shows.
				humanBid(bidCursor);
			}
			return;
		}
		int n = cardsLeft[0];
		if (game.isActionPressed(5, true)) {
			cursor = (cursor + n - 1) % n;
		} else if (game.isActionPressed(6, true)) {
			cursor = (cursor + 1) % n;
		} else if (game.isActionPressed(7, true) || game.isActionPressed(3, true)) {
			tap(cursor);
		} else if (game.isActionPressed(4, true)) {
			GameUtils.fillBytes(marks, 0);
		} else if (game.isActionPressed(8, true)) {
			humanPlay();
		} else if (game.isActionPressed(9, true)) {
			humanPass();
		} else if (game.isActionPressed(14, true)) {
			hint();
		}
	}

	public final void handleInput(byte touchCount, short[][] points, ScenarioScreen panel) {
		if (touchCount < 1) {
			return;
		}
		int x = points[0][0];
		int y = points[0][1];
		game.requestRedraw();	// 一次点击只处理一次
		int b = buttonAt(x, y);
		if (stage == 2) {
			// Button indexes follow END_LABELS: 0 continues and 1 returns.
			if (b == 0 || b == 1 && game.gamePhase == 0) {
				endRound(b == 0);
			}
		} else if (turn == 0 && stage == 0) {
			if (b >= 0) {
				// Button k bids k; humanBid rejects the greyed ones.
				humanBid(b);
			}
		} else if (turn == 0 && stage == 1) {
			if (b == 0) {
				humanPlay();
			} else if (b == 1) {
				humanPass();
			} else if (b == 2) {
				hint();
			} else {
				// Scans from the rightmost card, because later cards are drawn over earlier ones.
				for (int i = cardsLeft[0] - 1; i >= 0; i--) {
					int cx = handX(i);
					// Raised cards are hit-tested at their raised position.
					int cy = HAND_Y - (marks[i] != 0 ? 12 : 0);
					if (x >= cx && x < cx + 32 && y >= cy && y < cy + 46) {
						tap(i);
						break;
					}
				}
			}
		}
	}

	/** 当前显示的第几个按钮被点中, 没有则 -1 */
	private int buttonAt(int x, int y) {
		int count = buttonCount();
		for (int k = 0; k < count; k++) {
			int bx = buttonX(k, count);
			if (x >= bx && x < bx + 52 && y >= BUTTON_Y && y < BUTTON_Y + 24) {
				return k;
			}
		}
		return -1;
	}

	private int buttonCount() {
		if (stage == 2) {
			return game.gamePhase == 0 ? 2 : 1;
		}
		// 4 bid buttons or 3 play buttons, shown only on seat 0's turn.
		return turn != 0 || stage > 2 ? 0 : stage == 0 ? 4 : 3;
	}

	private static int buttonX(int k, int count) {
		// Centres 52 px buttons with 6 px gaps. For count 3: (240 - 174 + 6) / 2 = 36, giving x =
		// 36, 94 and 152.
		return (240 - count * 58 + 6) / 2 + k * 58;
	}

	private int handX(int i) {
		int n = cardsLeft[0];
		// Spacing is at most 18 px and at most 204 / (n - 1). For 20 cards: step 10, spread 190,
		// left edge (240 - 190 - 32) / 2 = 9.
		int step = n > 1 ? Math.min(18, 204 / (n - 1)) : 0;
		return (240 - step * (n - 1) - 32) / 2 + i * step;
	}

	// ---------------------------------------------------------------- 每帧与结算

	public final void updateFrame() {
		// The message countdown runs in every stage.
		if (messageFrames > 0 && --messageFrames == 0) {
			message = null;
		}
		if (stage > 1) {
			return;
		}
		frames++;
		// wait is reset on every change of turn, so each AI seat waits AI_DELAY frames of its own.
		if (turn == 0 || ++wait < AI_DELAY) {
			return;
		}
		if (stage == 0) {
			// The flag is true only on the third bid when nobody has bid yet.
			bid(analyzer.chooseBid(hands[turn], bidOptions(), game.bidRound == 2 && bidder < 0));
			return;
		}
		choose(turn);
		if (out[0] < 0) {
			pass();
		} else {
			// play needs the type, so out is judged again.
			play(out, judge(out, turn));
		}
	}

	/** 本局结束: 叫分 × 2^(炸弹+火箭) × 2 (春天/反春) */
	private void finish(int winner) {
		int landlord = game.dealer;
		lordWon = winner == landlord;
		// Spring: the landlord wins and neither farmer played a hand. Reverse: the farmers win
		// while the landlord played only once.
		if (lordWon ? playCount[rotateSeat(landlord, 1)] + playCount[rotateSeat(landlord, 2)] == 0
				: playCount[landlord] == 1) {
			game.spring = 1;
			game.multiplier = (byte) Math.min(game.multiplier * 2, 64);
		}
		int unit = game.baseScore * game.multiplier;
		// won is true when seat 0 is on the winning side.
		won = lordWon == (landlord == 0);
		// Example: bid 2 with multiplier 4 gives unit 8. Seat 0 as winning landlord scores +16; as
		// a losing farmer, -8.
		points = (landlord == 0 ? 2 * unit : unit) * (won ? 1 : -1);
		// Story rounds leave win and loss statistics untouched.
		if (game.gamePhase != 1) {
			if (won) {
				game.winCount++;
				game.winStreak++;
				game.loseStreak = 0;
				game.maxWinStreak = Math.max(game.maxWinStreak, game.winStreak);
			} else {
				game.loseCount++;
				game.loseStreak++;
				game.winStreak = 0;
			}
		}
		stage = 2;
		message = null;
	}

	/** 结算后确认 (next) 或返回菜单 */
	private void endRound(boolean next) {
		int landlord = game.dealer;
		int unit = game.baseScore * game.multiplier;
		for (int s = 0; s < 3; s++) {
			// The landlord gains or loses 2 units and each farmer the opposite single unit, so the
			// three deltas sum to zero. Seat s maps to chips index 2, 0, 1.
			int delta = (s == landlord ? 2 * unit : unit) * ((s == landlord) == lordWon ? 1 : -1);
			game.chips[s == 0 ? 2 : s - 1] += delta;
		}
		// Capped at 127 to fit in a byte.
		game.bombCount = (byte) Math.min(127, game.bombCount + bombs);
		game.sessionCount++;
		if (game.timeRecord != null) {
			LandlordGame.formatTime(game.timeRecord, frames);
		}
		stage = 3;
		if (game.gamePhase == 1) {
			// Story round: points go to the chapter score, segment advances to column 3 of its
			// event code, the game is saved, and scene job 3 starts with key 4.
			game.scores[game.chapter] += (short) points;
			game.stepKind = 0;
			game.segment = GameDataLoader.getEventCodes()[game.segment][3];
			game.saveGame(true);
			game.sceneLoader.setScene(3, 4, 0);
			return;
		}
		game.saveGame(false);
		if (next) {
			// Redeals on the same table, so chips carry over.
			deal();
		} else {
			game.sceneLoader.setScene(9, 2, 0);
		}
	}

	// ---------------------------------------------------------------- 绘制

	public final void paintFrame() {
		Graphics g = canvas.graphics;
		g.setClip(0, 0, 240, 320);
		g.setFont(GameUtils.FONTS[0]);
		int fh = GameUtils.FONTS[0].getHeight();
		g.setColor(0x0b6b2e);
		g.fillRect(0, 0, 240, 320);
		// 底牌 (叫分时背面) 与分数
		for (int i = 0; i < 3; i++) {
			// The bottom cards stay face down (-1) while bidding.
			drawCard(g, stage == 0 ? -1 : bottom[i], 84 + i * 25, 2, 24, 34);
		}
		g.setColor(0xffffff);
		g.drawString("叫分 " + Math.max(0, stage == 0 ? game.lastBid : game.baseScore), 4, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("倍数 " + game.multiplier, 4, 2 + fh, Graphics.TOP | Graphics.LEFT);
		g.drawString("积分 " + game.chips[2], 236, 2, Graphics.TOP | Graphics.RIGHT);
		// 两家 AI: 剩余张数, 身份, 最近一手
		for (int s = 1; s < 3; s++) {
			int bx = s == 1 ? 206 : 4;
			drawCard(g, -1, bx, 60, 30, 42);
			g.setColor(turn == s && stage < 2 ? 0xffff00 : 0xffffff);
			g.drawString(String.valueOf(cardsLeft[s]), bx + 15, 72, Graphics.TOP | Graphics.HCENTER);
			g.drawString(seatName(s), bx + 15, 104, Graphics.TOP | Graphics.HCENTER);
			// AI hands are shown face up once the round is over.
			drawPlay(g, s, stage >= 2 ? hands[s] : shown[s], s == 1 ? 200 : 40, s == 1 ? 100 : 60, s == 1 ? 2 : 0);
		}
		drawPlay(g, 0, shown[0], 120, 146, 1);
		g.setColor(0xffffff);
		g.drawString(seatName(0), 4, 208, Graphics.TOP | Graphics.LEFT);
		// 玩家手牌, 选中的抬高, 光标下划线
		for (int i = 0; i < cardsLeft[0]; i++) {
			int y = HAND_Y - (marks[i] != 0 ? 12 : 0);
			drawCard(g, hands[0][i], handX(i), y, 32, 46);
			if (i == cursor && turn == 0 && stage == 1) {
				g.setColor(0xffff00);
				// The underline spans up to the next card, or the full 32 px under the last one.
				g.fillRect(handX(i), y + 47, i == cardsLeft[0] - 1 ? 32 : handX(i + 1) - handX(i), 3);
			}
		}
		// 按钮
		int count = buttonCount();
		String[] labels = stage == 2 ? END_LABELS : stage == 0 ? BID_LABELS : PLAY_LABELS;
		for (int k = 0; k < count; k++) {
			// Bids 1..lastBid can no longer be made and are drawn grey.
			boolean off = stage == 0 && k > 0 && k <= game.lastBid;
			g.setColor(off ? 0x808080 : stage == 0 && k == bidCursor ? 0xffc040 : 0xf0a020);
			g.fillRoundRect(buttonX(k, count), BUTTON_Y, 52, 24, 8, 8);
			g.setColor(0x000000);
			g.drawString(labels[k], buttonX(k, count) + 26, BUTTON_Y + (24 - fh) / 2, Graphics.TOP | Graphics.HCENTER);
		}
		if (stage >= 2) {
			paintResult(g, fh);
		}
		if (message != null) {
			g.setColor(0x000000);
			g.fillRect(20, 184, 200, fh + 4);
			g.setColor(0xffff00);
			g.drawString(message, 120, 186, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void paintResult(Graphics g, int fh) {
		g.setColor(0x000000);
		g.fillRoundRect(30, 140, 180, 4 * fh + 12, 10, 10);
		g.setColor(won ? 0xffd000 : 0xa0c0ff);
		g.drawString(won ? "胜利" : "失败", 120, 146, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xffffff);
		g.drawString("叫分 " + game.baseScore + "  倍数 " + game.multiplier + (game.spring != 0 ? " 春天" : ""), 120, 146 + fh, Graphics.TOP | Graphics.HCENTER);
		g.drawString("炸弹 " + bombs + "  得分 " + (points > 0 ? "+" : "") + points, 120, 146 + 2 * fh, Graphics.TOP | Graphics.HCENTER);
		g.drawString("胜 " + game.winCount + "  负 " + game.loseCount, 120, 146 + 3 * fh, Graphics.TOP | Graphics.HCENTER);
	}

	private String seatName(int s) {
		return stage == 0 ? (turn == s ? "叫分中" : "") : s == game.dealer ? "地主" : "农民";
	}

	/** 一家最近的一手 (小牌) 或表态文字; align 0 左, 1 中, 2 右 */
	private void drawPlay(Graphics g, int s, byte[] cards, int x, int y, int align) {
		int n = GameUtils.countNonEmpty(cards);
		if (n == 0) {
			if (said[s] >= 0) {
				g.setColor(0xffff00);
				// While bidding, said holds 0..3 and indexes BID_LABELS directly.
				g.drawString(stage == 0 ? BID_LABELS[said[s]] : "不出", x, y + 8, Graphics.TOP | (align == 0 ? Graphics.LEFT : align == 1 ? Graphics.HCENTER : Graphics.RIGHT));
			}
			return;
		}
		// Overlap is at most 12 px; 20 cards give step 6 and width 6 * 19 + 24 = 138.
		int step = Math.min(12, 136 / n);
		int w = step * (n - 1) + 24;
		int left = align == 0 ? x : align == 1 ? x - w / 2 : x - w;
		for (int i = 0; i < n; i++) {
			drawCard(g, cards[i], left + i * step, y, 24, 34);
		}
	}

	/** 牌面: 白色圆角矩形 + 点数 + 花色; id < 0 画背面 */
	private void drawCard(Graphics g, int id, int x, int y, int w, int h) {
		g.setColor(id < 0 ? 0x3050a0 : 0xffffff);
		g.fillRoundRect(x, y, w, h, 6, 6);
		g.setColor(0x000000);
		g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
		if (id < 0) {
			return;
		}
		// Jokers get suit 4: the first character of the label goes on top, the rest below, and id
		// 53 is red.
		int suit = id < 52 ? id / 13 : 4;
		int fh = g.getFont().getHeight();
		String label = nodes[id].label;
		g.setColor(suit == 1 || suit == 3 || id == 53 ? 0xd00000 : 0x000000);
		g.drawString(suit == 4 ? label.substring(0, 1) : label, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(suit == 4 ? label.substring(1) : SUITS[suit], x + 2, y + 1 + fh, Graphics.TOP | Graphics.LEFT);
	}
}
