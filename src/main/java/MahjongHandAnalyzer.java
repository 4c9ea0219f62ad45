/**
 * Chooses card plays for one seat of a card game built around a landlord seat: bids, leads,
 * follows and the expansion of a marked selection. loadHand or loadCounts must run first, because
 * they fill buf and the per-count rank lists and zero every group counter that splitHand appends
 * to. splitHand breaks buf into rocket, bomb, plane, triple, run, pair-run, pair and single
 * groups, stores their cards in groupCards and lists them as candidates. chooseLead picks among
 * the candidates with selectByRule and chooseFollow with applyRule. Both record the choice in
 * resultType and slotIndex and append the chosen cards to out.
 */
public final class MahjongHandAnalyzer {
	/**
	 * Card objects indexed by card id. Every method reads a card's rank as nodes[id].rank, so
	 * every id passed in must be a valid index into this array.
	 */
	private Card[] nodes = null;

	/**
	 * Supplies seat rotation to chooseLead and chooseFollow, and re-sorts the card pool in
	 * splitHand after cards are returned to it.
	 */
	private MahjongTable table = null;

	/**
	 * Number of live card ids at the front of counts while splitHand or markCandidates works on
	 * it. Each removeValue call is followed by a decrement and each card put back by an increment,
	 * so the two stay in step.
	 */
	private byte cursor = 0;
	/**
	 * Working pool of card ids. loadCounts fills it before calling loadHand; splitHand and
	 * markCandidates then copy buf into it and take cards out of it as they form groups.
	 */
	private byte[] counts = new byte[20];
	/**
	 * Copy of the hand last given to loadHand. chooseLead plays it whole, and splitHand starts
	 * from it.
	 */
	private byte[] buf = new byte[20];
	private byte size;
	/**
	 * fourCount, threeCount, twoCount and oneCount count the ranks held exactly four, three, two
	 * and one times in the loaded hand. classifyHand, chooseLead and markCandidates read them.
	 */
	private byte fourCount;
	private byte threeCount;
	private byte twoCount;
	private byte oneCount;
	/**
	 * Row counts of the group tables below, one per kind; splitHand writes each new row at the
	 * current count and then increments it.
	 */
	private byte rocketGroupCount;
	private byte bombGroupCount;
	private byte tripleGroupCount;
	private byte planeGroupCount;
	private byte runCount;
	private byte pairRunCount;
	private byte pairGroupCount;
	private byte singleGroupCount;
	/**
	 * Next free row of groupCards. Each new group takes this row and increments it, and rows are
	 * not handed back during one split.
	 */
	private byte nextGroup;
	/**
	 * Ranks held four, three, two and one times, in the order in which loadHand meets them in the
	 * hand.
	 */
	private byte[] quadRanks = new byte[20];
	private byte[] tripleRanks = new byte[20];
	private byte[] pairRanks = new byte[20];

	private byte[] singleRanks = new byte[20];
	/**
	 * Card ids per rank, at most four each, filled by countRanks. Only the first rankCounts[rank]
	 * entries are current, because countRanks clears rankCounts but not this table.
	 */
	private byte[][] rankCards = new byte[15][4];

	private byte[] rankCounts = new byte[15];

	/**
	 * Each row of these group tables is [groupCards row, key, length in ranks, card count]. The
	 * key is the lowest rank for ordinary melds, rank plus 15 for bombs and 28 for the rocket.
	 */
	private byte[][] rocketGroups = new byte[20][4];
	private byte[][] bombGroups = new byte[20][4];
	private byte[][] tripleGroups = new byte[20][4];
	private byte[][] planeGroups = new byte[20][4];

	private byte[][] runGroups = new byte[20][4];
	private byte[][] pairRuns = new byte[20][4];
	private byte[][] pairGroups = new byte[20][4];
	private byte[][] singleGroups = new byte[20][4];

	/**
	 * Card ids of each group, one row per group. splitHand fills the table with -1 first, and
	 * cards are added to a row at its countNonEmpty position.
	 */
	private byte[][] groupCards = new byte[20][20];
	/**
	 * Total number of groups of every kind made by the last splitHand call. chooseLead and
	 * chooseFollow branch on it, for example on groupCount == 2.
	 */
	private byte groupCount;
	private byte pendingRunCount;
	/**
	 * Runs of three or more single ranks that splitHand sets aside to pair with a run. Any that
	 * stay unused go back to the pool before pairs are formed.
	 */
	private byte[][] pendingRuns = new byte[20][4];

	/**
	 * Set by keyRankOf when the key rank of the classified meld is 12. Types 0, 3 and 4 leave it
	 * unchanged.
	 */
	public boolean keyIsTwo = false;
	/**
	 * Set from outside and cleared by reset. chooseLead checks them to decide whether a type-8 or
	 * type-9 hand is played whole, and whether rules 7 and 8 run.
	 */
	public byte bigJokerPlayed = 0;
	public byte smallJokerPlayed = 0;

	/**
	 * Meld type of the current choice: -2 when nothing is chosen yet, and -3 in chooseLead when
	 * buf[0] is to be led alone. selectByRule and applyRule do nothing once it is no longer -2, so
	 * the first rule that matches wins.
	 */
	private byte resultType = -2;
	/**
	 * Row index of the chosen group in the table for resultType's kind. chooseLead also reads
	 * singleGroupCount and singleGroupCount + 1 here as markers for the first and second card of
	 * the first rocket group.
	 */
	private byte slotIndex = -1;
	/**
	 * Key of the bomb or rocket that applyRule picked last. chooseFollow compares it with 27,
	 * which is the key of a rank-12 bomb (12 + 15).
	 */
	private byte lastBombKey = -1;
	/**
	 * One row per group made by splitHand: [value left by insertSorted, key rank, type, table
	 * index]. selectByRule scans the rows in stored order.
	 */
	private byte[][] candidates = new byte[20][4];
	private byte candidateCount = 0;
	/**
	 * fedPartner is set when chooseLead leads buf[0] alone for the seat one place after the
	 * landlord. blockedFlag, set from outside, stops that branch. reset clears both.
	 */
	public boolean fedPartner = false;
	public boolean blockedFlag = false;
	/**
	 * Cards that markCandidates adds to the selection; it clears this array to -1 at its start.
	 */
	private byte[] selectedCards = new byte[20];

	/**
	 * Keeps references to the table and the card array rather than copies, then clears the
	 * per-game flags.
	 */
	public MahjongHandAnalyzer(MahjongTable table, Card[] nodes) {
		this.table = table;
		this.nodes = nodes;

		reset();
	}

	/**
	 * Clears only the per-game flags. The hand and group state are rebuilt by the next loadHand or
	 * splitHand call.
	 */
	public final void reset() {
		this.bigJokerPlayed = 0;
		this.smallJokerPlayed = 0;
		this.fedPartner = false;
		this.blockedFlag = false;
	}

	/**
	 * Scores the hand and turns the score into the highest allowed bid at or below 3, 2 or 1.
	 * loadCounts fills fourCount, and countRanks fills rankCounts for the same hand.
	 */
	public final byte chooseBid(byte[] hand, byte[] options, boolean mustBid) {
		int i = 0;
		loadCounts(hand);
		countRanks(hand, GameUtils.countNonEmpty(hand));
		// Each rank held four times adds 6. One card each of ranks 13 and 14 adds 8 on top of
		// their own 3 and 4, and each rank-12 card adds 2. Example: one quad, a rank-14 card and
		// two rank-12 cards score 6 + 4 + 4 = 14, so the bid may go up to 3.
		i = i + this.fourCount * 6;
		if ((this.rankCounts[13] == 1) && (this.rankCounts[14] == 1)) {
			i += 8;
		}
		if (this.rankCounts[13] == 1) {
			i += 3;
		}
		if (this.rankCounts[14] == 1) {
			i += 4;
		}
		i += (this.rankCounts[12] << 1);
		byte b = 0;
		// A score of 7 or more allows up to 3, a score of 5 or 6 up to 2, and a score of 3 or 4 up
		// to 1; below 3, b stays 0.
		if (i >= 7) {
			b = bidAtMost(options, 3);
		} else if (i >= 5) {
			b = bidAtMost(options, 2);
		} else if (i >= 3) {
			b = bidAtMost(options, 1);
		}
		// When nothing qualifies but a bid is compulsory, options[1] is taken; this needs at least
		// two filled entries, and options[0] is never chosen here.
		if ((b == 0) && (mustBid) && (GameUtils.countNonEmpty(options) > 1)) {
			b = options[1];
		}
		return b;
	}

	/**
	 * Returns the first entry equal to value, else the first equal to value - 1, and so on
	 * downward. values must hold some number no larger than value, because the loop ends only on a
	 * match.
	 */
	private static byte bidAtMost(byte[] values, int value) {
		do {
			int i = GameUtils.indexOfValue(value, values);
			if (i != -1) {
				return values[i];
			}
			value--;
		} while (true);
	}

	/**
	 * Rebuilds rankCounts and rankCards from the first count entries of cardIds, skipping negative
	 * ids. Each rank's cards keep the order in which they appear.
	 */
	private void countRanks(byte[] cardIds, int count) {
		GameUtils.fillBytes(this.rankCounts, 0);
		for (int i = 0; i < count; i++) {
			if (cardIds[i] >= 0) {
				// The rank's current count is the slot the card is written to, so the increment
				// below must come after this call.
				GameUtils.setAt(this.rankCards[this.nodes[cardIds[i]].rank],
						cardIds[i], this.rankCounts[this.nodes[cardIds[i]].rank]);
				this.rankCounts[this.nodes[cardIds[i]].rank]++;
			}
		}
	}

	/**
	 * Returns the first card of the given rank among the first count ids, or -1 when that rank is
	 * absent.
	 */
	public final int firstCardOfRank(byte[] cardIds, int count, int rank) {
		byte b = -1;
		countRanks(cardIds, count);
		if (this.rankCounts[rank] > 0) {
			b = this.rankCards[rank][0];
		}
		return b;
	}

	/**
	 * Draws ranks with GameUtils.randomRange(from, to) until one is held at least minCount times.
	 * If no rank in the range qualifies, the loop never ends, so callers must know that one does.
	 */
	public final int randomRankWithCount(byte[] cardIds, int count, int from, int to, int minCount) {
		int j = -1;
		countRanks(cardIds, count);
		while (j == -1) {
			int i = GameUtils.randomRange(from, to);
			if (this.rankCounts[i] >= minCount) {
				j = i;
			}
		}
		return j;
	}

	/**
	 * Finds the highest rank present, scanning from 14 down, and returns one of its cards at the
	 * index GameUtils.randomAbs(count) gives. Returns -1 for a hand with no cards.
	 */
	public final int randomCardOfTopRank(byte[] cardIds, int count) {
		byte b = -1;
		countRanks(cardIds, count);
		for (int i = 14; i >= 0; i--) {
			if (this.rankCounts[i] > 0) {
				b = this.rankCards[i][GameUtils.randomAbs(this.rankCounts[i])];
				break;
			}
		}
		return b;
	}

	/**
	 * Loads a hand into buf and counts ranks by how often they occur. Equal ranks must be adjacent
	 * in hand, because a group closes as soon as the next card's rank differs. It also zeroes the
	 * group counters that splitHand fills.
	 */
	public final void loadHand(byte[] hand) {
		GameUtils.copyBytes(hand, this.buf);
		this.size = ((byte) GameUtils.countNonEmpty(this.buf));
		this.groupCount = 0;
		this.oneCount = 0;
		this.twoCount = 0;
		this.threeCount = 0;
		this.fourCount = 0;

		this.rocketGroupCount = 0;
		this.bombGroupCount = 0;
		this.tripleGroupCount = 0;
		this.planeGroupCount = 0;
		this.runCount = 0;
		this.pairRunCount = 0;
		this.pairGroupCount = 0;
		this.singleGroupCount = 0;
		this.nextGroup = 0;

		this.pendingRunCount = 0;
		// An empty hand leaves every count at zero and never reads nodes.
		if (this.size == 0) {
			return;
		}
		// rank tracks the current stretch of equal ranks, and n holds that stretch's length so
		// far.
		byte rank = this.nodes[hand[0]].rank;
		int n = 0;

		// group equal ranks and record each group by its size
		for (int j = 0; j < this.size; j++) {
			n++;
			// The stretch closes at the last card or before a change of rank. Example: ranks
			// 3,3,5,7,7,7 give pairRanks [3], singleRanks [5] and tripleRanks [7].
			if ((j == this.size - 1) || (this.nodes[hand[j + 1]].rank != rank)) {
				switch (n) {
				case 1:
					this.singleRanks[this.oneCount] = rank;
					this.oneCount++;
					break;
				case 2:
					this.pairRanks[this.twoCount] = rank;
					this.twoCount++;
					break;
				case 3:
					this.tripleRanks[this.threeCount] = rank;
					this.threeCount++;
					break;
				case 4:
					this.quadRanks[this.fourCount] = rank;
					this.fourCount++;
					break;
				// A stretch longer than four is not recorded in any list.
				default:
					break;
				}
				n = 0;
				if (j != this.size - 1) {
					rank = this.nodes[hand[j + 1]].rank;
				}
			}
		}
	}

	/**
	 * Copies the non-empty entries of hand into counts through GameUtils.copyReversed and loads
	 * that copy. buf therefore holds the order copyReversed produces, not hand's order.
	 */
	public final void loadCounts(byte[] hand) {
		GameUtils.copyReversed(hand, this.counts, GameUtils.countNonEmpty(hand));
		loadHand(this.counts);
	}

	public final int getSize() {
		return this.size;
	}

	/**
	 * Names the meld formed by the whole loaded hand from size and the per-count rank lists.
	 * Codes: -2 empty; 0 one card; 1 pair; 11 the rank-13 and rank-14 singles; 10 four alike; 8
	 * four with two more cards; 9 four with two pairs; 2 three alike; 12 three plus one; 13 three
	 * plus a pair; 5, 6 and 7 consecutive triples alone, with one card each, or with a pair each;
	 * 4 three or more consecutive pairs; 3 five or more consecutive singles; -1 otherwise.
	 */
	public final int classifyHand() {
		switch (this.size) {
		case 2:
			if ((this.oneCount == 2) && (this.singleRanks[0] == 13) && (this.singleRanks[1] == 14)) {
				return 11;
			}
			if (this.twoCount == 1) {
				return 1;
			}
			break;
		case 0:
			return -2;
		case 1:
			return 0;
		default:
			// The four-alike shapes are tested first. A hand with a quad that fits none of them
			// falls through to the triple tests.
			if (this.fourCount > 0) {
				if ((this.fourCount == 1) && (this.size == 4)) {
					return 10;
				}
				if ((this.fourCount == 1) && (this.size == 6)) {
					return 8;
				}
				// Eight cards need exactly two other pairs; four alike plus four other singles is
				// not accepted.
				if ((this.fourCount == 1) && (this.twoCount == 2) && (this.size == 8)) {
					return 9;
				}
			}
			if (this.threeCount > 0) {
				if ((this.threeCount == 1) && (this.size == 3)) {
					return 2;
				}
				if ((this.threeCount == 1) && (this.size == 4)) {
					return 12;
				}
				if ((this.threeCount == 1) && (this.twoCount == 1) && (this.size == 5)) {
					return 13;
				}
				// Several triples must be consecutive ranks below 12 in their recorded order.
				// Otherwise the whole hand is rejected, even if another shape might fit. Example:
				// triples 4 and 5 in an 8-card hand pass here, and 8 = 2 * 4 gives type 6.
				if (this.threeCount >= 2) {
					for (int i = 1; i < this.threeCount; i++) {
						if ((this.tripleRanks[i] != this.tripleRanks[(i - 1)] + 1) || (this.tripleRanks[i] >= 12)) {
							return -1;
						}
					}
				}
				if (this.threeCount * 3 == this.size) {
					return 5;
				}
				if (this.threeCount << 2 == this.size) {
					return 6;
				}
				// With pairs as kickers, the pair count must equal the triple count: 10 cards with
				// two triples need two pairs.
				if ((this.threeCount * 5 == this.size) && (this.twoCount == this.threeCount)) {
					return 7;
				}
			}
			// Three or more pairs count only when pairs make up the whole hand, under the same
			// consecutive, below-12 rule.
			if (this.twoCount >= 3) {
				if (this.twoCount << 1 == this.size) {
					for (int i = 1; i < this.twoCount; i++) {
						if ((this.pairRanks[i] != this.pairRanks[(i - 1)] + 1) || (this.pairRanks[i] >= 12)) {
							return -1;
						}
					}
					return 4;
				}
			}
			// Five or more singles that make up the whole hand must also be consecutive and below
			// 12.
			if ((this.oneCount >= 5) && (this.oneCount == this.size)) {
				for (int i = 1; i < this.oneCount; i++) {
					if ((this.singleRanks[i] != this.singleRanks[(i - 1)] + 1) || (this.singleRanks[i] >= 12)) {
						return -1;
					}
				}
				return 3;
			}
			break;
		}
		return -1;
	}

	/**
	 * Picks cards to lead, writes them to out and returns their meld type. classifyHand, buf and
	 * the group counters all come from the last loadHand call, so the hand must be loaded first.
	 * The whole hand is played at once only for types 8 and 9 under the test below; otherwise the
	 * hand is split, and rules chosen by seat positions and card counts pick one group.
	 */
	public final int chooseLead(byte[] out, int landlordSeat, int lastSeat, int seat, byte[] lastPlay, byte[] cardCounts, byte[] played) {
		int type = classifyHand();

		// cardCounts is indexed by seat; these are the counts of the seats one and two places
		// after this one.
		byte nextCount = cardCounts[this.table.rotateSeat(seat, 1)];
		byte afterNextCount = cardCounts[this.table.rotateSeat(seat, 2)];
		// type becomes -1 for every type other than 8 and 9. A type-9 hand keeps its type only
		// when both flags are 0 and neither 52 nor 53 is in played. A type-8 hand keeps its type
		// under that same test, or when: the landlord sees either other seat at one card; the seat
		// after the landlord sees the seat two on at one card; or the seat two after the landlord
		// sees the next seat at one card. It never keeps it when its two singles are ranks 13 and
		// 14.
		if (type == 8 && this.oneCount == 2 && this.singleRanks[0] == 13 && this.singleRanks[1] == 14
				|| (type != 8 && type != 9 || this.bigJokerPlayed != 0 || this.smallJokerPlayed != 0
						|| GameUtils.indexOfValue(52, played) != -1 || GameUtils.indexOfValue(53, played) != -1)
						&& (type != 8 || (seat != landlordSeat || nextCount != 1 && afterNextCount != 1)
								&& (seat != this.table.rotateSeat(landlordSeat, 1) || afterNextCount != 1)
								&& (seat != this.table.rotateSeat(landlordSeat, 2) || nextCount != 1))) {
			type = -1;
		}
		// A kept whole-hand play is copied from buf in full and then reordered so the four-alike
		// cards come first; out is written from index 0.
		if ((type != -1) && (type != -2)) {
			for (int j = 0; j < this.size; j++) {
				out[j] = this.buf[j];
			}
			int rank = keyRankOf(type);
			orderMainCardsFirst(out, type, rank, this.size);
			return type;
		}
		// Mode 0 lets rank-12 cards form bombs, triples and pairs during the split.
		splitHand(lastPlay, 0);

		// Each branch below tries rules in order. The first rule that matches sets resultType, and
		// later calls then return at once.
		this.resultType = -2;
		byte ownCount = cardCounts[seat];
		// Landlord with either other seat at one card: lead the first candidate that is not a
		// single (rule 11); failing that, lead the last single in list order (rule 10).
		if (seat == landlordSeat && (nextCount == 1 || afterNextCount == 1)) {
			selectByRule(11);
			selectByRule(10);
		} else if ((seat == this.table.rotateSeat(landlordSeat, 1)) && (this.groupCount > 1) && (nextCount == 1) && (!this.blockedFlag)) {
			// The seat after the landlord, with more than one group, the next seat at one card and
			// blockedFlag clear, leads buf[0] alone and records fedPartner.
			this.resultType = -3;
			this.fedPartner = true;
		} else if (((seat == this.table.rotateSeat(landlordSeat, 1)) && (afterNextCount == 1)) || ((seat == this.table.rotateSeat(landlordSeat, 2)) && (nextCount == 1))) {
			// The seat after the landlord with the seat two on at one card, or the seat two after
			// the landlord with the next seat at one card, also uses rules 11 and then 10.
			selectByRule(11);
			selectByRule(10);
		} else if (((seat == this.table.rotateSeat(landlordSeat, 1)) && (afterNextCount == 2)) || ((seat == this.table.rotateSeat(landlordSeat, 2)) && (nextCount == 2)) || ((seat == landlordSeat) && ((nextCount == 2) || (afterNextCount == 2)))) {
			// When the watched seat holds two cards, a hand of one group takes a candidate under
			// rule 0. Otherwise rule 13 takes the first candidate that is not a pair and has a key
			// below 12; failing that, buf[0] is led alone.
			if (this.groupCount == 1) {
				selectByRule(0);
			} else {
				selectByRule(13);
				if (this.resultType == -2) {
					this.resultType = -3;
				}
			}
		} else if ((ownCount != 1) && (nextCount != 1) && (afterNextCount != 1) && (this.groupCount == 3) && ((this.rankCounts[14] == 1) || ((this.bigJokerPlayed == 1) && (this.rankCounts[13] == 1))) && (this.oneCount >= 2)) {
			// Reached when no seat holds one card, the hand splits into exactly three groups, at
			// least two ranks occur once, and a rank-14 card (or, once bigJokerPlayed is 1, a
			// rank-13 card) is among the cards splitHand turned into singles. rankCounts still
			// holds that last count. The first single candidate is led.
			selectByRule(14);
		} else if (this.groupCount == 2) {
			// Two groups: lead the rocket if there is one; else the rank-14 single (rule 6); the
			// rank-13 single once bigJokerPlayed is 1; a rank-12 group once both flags are 1; then
			// any triple, run, pair run or plane; and finally the candidate with the highest key.
			selectByRule(12);
			selectByRule(6);
			if (this.bigJokerPlayed == 1) {
				selectByRule(7);
			}
			if ((this.bigJokerPlayed == 1) && (this.smallJokerPlayed == 1)) {
				selectByRule(8);
			}
			selectByRule(2);
			selectByRule(5);
		} else {
			// Otherwise a plane or pair run whose top rank is below 10 is preferred (rule 15),
			// then rule 0.
			selectByRule(15);
			selectByRule(0);
		}
		// total is the group count used below to decide which singles and pairs may serve as
		// kickers.
		byte total = this.groupCount;
		int result = -2;
		switch (this.resultType) {
		case -3:
			// Cards are added after whatever out already holds, as in every case below, so entries
			// already in out stay in front.
			GameUtils.setAt(out, this.buf[0], GameUtils.countNonEmpty(out));
			result = 0;
			break;
		case 0:
			// The slotIndex values singleGroupCount and singleGroupCount + 1 come from rules 6 and
			// 7. They stand for the first and second card of the first rocket group, which
			// splitHand stores as the rank-13 card followed by the rank-14 card.
			if (this.slotIndex == this.singleGroupCount) {
				GameUtils.setAt(out, this.groupCards[this.rocketGroups[0][0]][0], GameUtils.countNonEmpty(out));
			} else if (this.slotIndex == this.singleGroupCount + 1) {
				GameUtils.setAt(out, this.groupCards[this.rocketGroups[0][0]][1], GameUtils.countNonEmpty(out));
			} else {
				GameUtils.setAt(out, this.groupCards[this.singleGroups[this.slotIndex][0]][0], GameUtils.countNonEmpty(out));
			}
			result = 0;
			break;
		case 1:
			for (int i = 0; i < this.pairGroups[this.slotIndex][3]; i++) {
				GameUtils.setAt(out, this.groupCards[this.pairGroups[this.slotIndex][0]][i], GameUtils.countNonEmpty(out));
			}
			result = 1;
			break;
		case 2:
			for (int i = 0; i < this.tripleGroups[this.slotIndex][3]; i++) {
				GameUtils.setAt(out, this.groupCards[this.tripleGroups[this.slotIndex][0]][i], GameUtils.countNonEmpty(out));
			}
			// try to attach a single or a pair to the triplet
			this.resultType = -2;
			// After the triple is placed, rules 3 and 4 look for a single, then a pair, of rank 11
			// or lower. slotIndex is overwritten to point at that kicker.
			selectByRule(3);
			selectByRule(4);
			if (this.resultType == 0) {
				GameUtils.setAt(out, this.groupCards[this.singleGroups[this.slotIndex][0]][0], GameUtils.countNonEmpty(out));
				result = 12;
				break;
			}
			if (this.resultType == 1) {
				for (int i = 0; i < this.pairGroups[this.slotIndex][3]; i++) {
					GameUtils.setAt(out, this.groupCards[this.pairGroups[this.slotIndex][0]][i], GameUtils.countNonEmpty(out));
				}
				result = 13;
				break;
			}
			// No kicker was found, so the triple is played alone.
			result = 2;
			break;
		case 3:
			for (int i = 0; i < this.runGroups[this.slotIndex][3]; i++) {
				GameUtils.setAt(out, this.groupCards[this.runGroups[this.slotIndex][0]][i], GameUtils.countNonEmpty(out));
			}
			result = 3;
			break;
		case 4:
			for (int i = 0; i < this.pairRuns[this.slotIndex][3]; i++) {
				GameUtils.setAt(out, this.groupCards[this.pairRuns[this.slotIndex][0]][i], GameUtils.countNonEmpty(out));
			}
			result = 4;
			break;
		case 5: {
			for (int i = 0; i < this.planeGroups[this.slotIndex][3]; i++) {
				GameUtils.setAt(out, this.groupCards[this.planeGroups[this.slotIndex][0]][i], GameUtils.countNonEmpty(out));
			}
			// needed is the plane's length in ranks, one kicker per triple. Once the hand has more
			// than two groups, singles count as kickers only up to rank 11. splitHand makes
			// singles in rising rank order, so the eligible singles are the first entries, which
			// the loops below take.
			byte needed = this.planeGroups[this.slotIndex][2];
			int singles = 0;
			int runSpare = 0;
			int pairs = 0;
			int pairRunSpare = 0;
			for (int i = 0; i < this.singleGroupCount; i++) {
				if ((total <= 2) || ((total > 2) && (this.singleGroups[i][1] <= 11))) {
					singles++;
				}
			}
			for (int i = 0; i < this.runCount; i++) {
				// Runs longer than five can give up their extra cards; a seven-card run adds 2.
				runSpare += this.runGroups[i][2] - 5;
			}
			if (singles + runSpare >= needed) {
				if (singles >= needed) {
					// Enough singles: the first needed singles follow the plane, giving type 6.
					for (int i = 0; i < needed; i++) {
						GameUtils.setAt(out, this.groupCards[this.singleGroups[i][0]][0], GameUtils.countNonEmpty(out));
					}
				} else {
					for (int i = 0; i < singles; i++) {
						GameUtils.setAt(out, this.groupCards[this.singleGroups[i][0]][0], GameUtils.countNonEmpty(out));
					}
					// Otherwise every eligible single goes first, and the rest come from the low
					// end of runs, at most length - 5 cards from each. Example: needed 3, one
					// single, runs of 6 and 7 cards: rest is 2, so one card comes from the first
					// run and one from the second.
					int rest = needed - singles;
					for (int i = 0; i < this.runCount; i++) {
						if (this.runGroups[i][2] - 5 > 0) {
							if (this.runGroups[i][2] - 5 >= rest) {
								for (int j = 0; j < rest; j++) {
									GameUtils.setAt(out, this.groupCards[this.runGroups[i][0]][j], GameUtils.countNonEmpty(out));
								}
								break;
							}
							for (int j = 0; j < this.runGroups[i][2] - 5; j++) {
								GameUtils.setAt(out, this.groupCards[this.runGroups[i][0]][j], GameUtils.countNonEmpty(out));
							}
							rest -= (this.runGroups[i][2] - 5);
						}
					}
				}
				result = 6;
				break;
			}
			// Not enough single kickers: try one pair per triple, with pair runs offering their
			// lowest pairs beyond three, giving type 7. With neither, the plane is played alone as
			// type 5.
			for (int i = 0; i < this.pairGroupCount; i++) {
				if ((total <= 2) || ((total > 2) && (this.pairGroups[i][1] <= 11))) {
					pairs++;
				}
			}
			for (int i = 0; i < this.pairRunCount; i++) {
				pairRunSpare += this.pairRuns[i][2] - 3;
			}
			if (pairs + pairRunSpare >= needed) {
				if (pairs >= needed) {
					for (int i = 0; i < needed; i++) {
						GameUtils.setAt(out, this.groupCards[this.pairGroups[i][0]][0], GameUtils.countNonEmpty(out));
						GameUtils.setAt(out, this.groupCards[this.pairGroups[i][0]][1], GameUtils.countNonEmpty(out));
					}
				} else {
					for (int i = 0; i < pairs; i++) {
						GameUtils.setAt(out, this.groupCards[this.pairGroups[i][0]][0], GameUtils.countNonEmpty(out));
						GameUtils.setAt(out, this.groupCards[this.pairGroups[i][0]][1], GameUtils.countNonEmpty(out));
					}
					int rest = needed - pairs;
					for (int i = 0; i < this.pairRunCount; i++) {
						if (this.pairRuns[i][2] - 3 > 0) {
							if (this.pairRuns[i][2] - 3 >= rest) {
								for (int j = 0; j < rest; j++) {
									// Pair runs store their cards two per rank, so pair j sits at
									// indexes 2j and 2j + 1.
									GameUtils.setAt(out, this.groupCards[this.pairRuns[i][0]][(j << 1)], GameUtils.countNonEmpty(out));
									GameUtils.setAt(out, this.groupCards[this.pairRuns[i][0]][((j << 1) + 1)], GameUtils.countNonEmpty(out));
								}
								break;
							}
							for (int j = 0; j < this.pairRuns[i][2] - 3; j++) {
								GameUtils.setAt(out, this.groupCards[this.pairRuns[i][0]][(j << 1)], GameUtils.countNonEmpty(out));
								GameUtils.setAt(out, this.groupCards[this.pairRuns[i][0]][((j << 1) + 1)], GameUtils.countNonEmpty(out));
							}
							rest -= (this.pairRuns[i][2] - 3);
						}
					}
				}
				result = 7;
				break;
			}
			result = 5;
			break;
		}
		case 10:
			for (int i = 0; i < this.bombGroups[this.slotIndex][3]; i++) {
				GameUtils.setAt(out, this.groupCards[this.bombGroups[this.slotIndex][0]][i], GameUtils.countNonEmpty(out));
			}
			result = 10;
			break;
		case 11:
			for (int i = 0; i < this.rocketGroups[this.slotIndex][3]; i++) {
				GameUtils.setAt(out, this.groupCards[this.rocketGroups[this.slotIndex][0]][i], GameUtils.countNonEmpty(out));
			}
			result = 11;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Chooses cards that beat lastPlay and returns their type, or -2 to pass. lastPlay[1] is the
	 * type to beat, lastPlay[2] its card count and lastPlay[3] its key. The hand must be loaded
	 * first, as for chooseLead. A seat-dependent sequence of applyRule modes runs first; later
	 * checks may then clear out and retry, so the last check that fires decides the result.
	 */
	public final int chooseFollow(byte[] out, int landlordSeat, int lastSeat, int seat, byte[] lastPlay, byte[] cardCounts) {
		// Mode 1 keeps rank-12 cards out of bombs unless lastPlay is a bomb, out of triples unless
		// it is type 2, 12 or 13, and out of pairs when it is a single.
		splitHand(lastPlay, 1);

		byte ownCount = cardCounts[seat];
		byte nextCount = cardCounts[this.table.rotateSeat(seat, 1)];
		byte afterNextCount = cardCounts[this.table.rotateSeat(seat, 2)];
		this.resultType = -2;

		// The last play came from the seat after the landlord, and this seat comes right after it.
		// Modes: 0 tries groups keyed up to 7, 1 keys 8 to 11, 2 keys 12 to 14, 3 breaks up larger
		// groups, and 5 tries bombs and the rocket.
		if ((this.table.rotateSeat(landlordSeat, 1) == lastSeat) && (this.table.rotateSeat(lastSeat, 1) == seat)) {
			// With the next seat at four or fewer cards, a single or pair is answered first from
			// keys 8 to 11, then from low groups.
			if (nextCount <= 4) {
				if ((lastPlay[1] == 0) || (lastPlay[1] == 1)) {
					applyRule(lastPlay, 1, out);
				}
				applyRule(lastPlay, 0, out);
				if (lastPlay[3] <= 8) {
					applyRule(lastPlay, 0, out);
				}
			} else if (afterNextCount <= 4) {
				// Only a single or pair keyed 7 or lower is answered, and only from keys 8 to 11.
				if ((lastPlay[3] <= 7) && ((lastPlay[1] == 0) || (lastPlay[1] == 1))) {
					applyRule(lastPlay, 1, out);
				}
			} else if (ownCount <= 4) {
				// With this seat's own hand at four or fewer cards, high groups come first, then
				// low and middle ones, then bombs.
				applyRule(lastPlay, 2, out);
				applyRule(lastPlay, 0, out);
				applyRule(lastPlay, 1, out);
				applyRule(lastPlay, 5, out);
			} else {
				if ((lastPlay[1] == 0) || (lastPlay[1] == 1)) {
					applyRule(lastPlay, 1, out);
				}
				applyRule(lastPlay, 0, out);
			}
		} else if ((this.table.rotateSeat(landlordSeat, 1) == seat) && (this.table.rotateSeat(seat, 1) == lastSeat)) {
			// This seat follows the landlord and the last play came from the seat after this one.
			// It answers only when the next seat holds more than four cards.
			if (nextCount > 4) {
				if (afterNextCount <= 4) {
					applyRule(lastPlay, 0, out);
				} else if (ownCount <= 4) {
					applyRule(lastPlay, 2, out);
					applyRule(lastPlay, 1, out);
					applyRule(lastPlay, 0, out);
				} else {
					applyRule(lastPlay, 0, out);
				}
			}
		} else if (seat == landlordSeat) {
			// Landlord: when either other seat is short of cards, high groups, bombs and broken-up
			// groups come before middle and low ones. Otherwise middle and low groups come first.
			if (nextCount <= 4) {
				applyRule(lastPlay, 2, out);
				applyRule(lastPlay, 5, out);
				applyRule(lastPlay, 3, out);
				applyRule(lastPlay, 1, out);
				applyRule(lastPlay, 0, out);
			} else if (afterNextCount <= 4) {
				applyRule(lastPlay, 2, out);
				applyRule(lastPlay, 5, out);
				applyRule(lastPlay, 3, out);
				applyRule(lastPlay, 1, out);
				applyRule(lastPlay, 0, out);
			} else if (ownCount <= 4) {
				applyRule(lastPlay, 2, out);
				applyRule(lastPlay, 1, out);
				applyRule(lastPlay, 0, out);
				applyRule(lastPlay, 5, out);
			} else {
				applyRule(lastPlay, 1, out);
				applyRule(lastPlay, 0, out);
				applyRule(lastPlay, 2, out);
			}
		} else if ((lastSeat == landlordSeat) && (this.table.rotateSeat(landlordSeat, 1) == seat)) {
			// The last play was the landlord's, and this seat comes right after the landlord.
			if (nextCount <= 4) {
				applyRule(lastPlay, 0, out);
				applyRule(lastPlay, 1, out);
				applyRule(lastPlay, 2, out);
			} else if (afterNextCount <= 4) {
				applyRule(lastPlay, 1, out);
				applyRule(lastPlay, 2, out);
				applyRule(lastPlay, 0, out);
				applyRule(lastPlay, 3, out);
				applyRule(lastPlay, 5, out);
			} else if (ownCount <= 4) {
				applyRule(lastPlay, 2, out);
				applyRule(lastPlay, 1, out);
				applyRule(lastPlay, 0, out);
				applyRule(lastPlay, 5, out);
			} else {
				applyRule(lastPlay, 0, out);
				applyRule(lastPlay, 1, out);
				applyRule(lastPlay, 2, out);
			}
		} else if ((lastSeat == landlordSeat) && (this.table.rotateSeat(seat, 1) == landlordSeat)) {
			// The last play was the landlord's, and the landlord is the next seat after this one.
			if (nextCount <= 4) {
				applyRule(lastPlay, 2, out);
				applyRule(lastPlay, 1, out);
				applyRule(lastPlay, 5, out);
				applyRule(lastPlay, 3, out);
				applyRule(lastPlay, 0, out);
			} else if ((afterNextCount > 4) && (ownCount <= 4)) {
				applyRule(lastPlay, 2, out);
				applyRule(lastPlay, 1, out);
				applyRule(lastPlay, 0, out);
				applyRule(lastPlay, 5, out);
			} else {
				applyRule(lastPlay, 1, out);
				applyRule(lastPlay, 2, out);
				applyRule(lastPlay, 0, out);
			}
		}
		// Drops a chosen bomb or rocket while every seat still holds 12 or more cards, if the
		// choice is the rank-12 bomb (key 27) or the play being beaten is not a plane type, a pair
		// run, a bomb, or a run of eight or more cards.
		if (((this.resultType == 10) || (this.resultType == 11))
				&& (ownCount >= 12) && (nextCount >= 12) && (afterNextCount >= 12) && ((this.lastBombKey == 27) || ((lastPlay[1] != 5) && (lastPlay[1] != 6) && (lastPlay[1] != 7) && (lastPlay[1] != 4) && ((lastPlay[1] != 3) || (lastPlay[2] < 8)) && (lastPlay[1] != 10)))) {
			this.resultType = -2;
			GameUtils.fillBytes(out, -1);
		}
		// When the hand has more than two groups, a rocket played over a single is replaced by the
		// rank-14 card alone. rankCards[14][0] still holds that card, because the rocket was
		// lifted out of the pool before any later countRanks call.
		if ((this.resultType == 11) && (lastPlay[1] == 0) && (this.groupCount > 2)) {
			GameUtils.fillBytes(out, -1);
			GameUtils.setAt(out, this.rankCards[14][0], GameUtils.countNonEmpty(out));
			this.resultType = 0;
		}
		// When this seat and lastSeat are the two seats after the landlord, this seat passes on
		// the other's play unless that play is a single or pair keyed 10 or lower.
		if ((((seat == this.table.rotateSeat(landlordSeat, 1)) && (lastSeat == this.table.rotateSeat(seat, 1))) || ((lastSeat == this.table.rotateSeat(landlordSeat, 1)) && (seat == this.table.rotateSeat(lastSeat, 1)))) && ((lastPlay[1] != 0) && (lastPlay[1] != 1) || (lastPlay[3] > 10))) {
			this.resultType = -2;
			GameUtils.fillBytes(out, -1);
		}
		// If this seat is still passing and holds two or more bombs and rockets, it tries a bomb
		// in two cases. Either the landlord made the play and sits next or two on with six or
		// fewer cards, or this seat is the landlord and the seat that played, next or two on, has
		// six or fewer.
		if ((this.resultType == -2) && (this.bombGroupCount + this.rocketGroupCount >= 2)
				&& (((landlordSeat == lastSeat) && (((landlordSeat == this.table.rotateSeat(seat, 1)) && (nextCount <= 6)) || ((landlordSeat == this.table.rotateSeat(seat, 2)) && (afterNextCount <= 6))))
						|| ((landlordSeat == seat) && (((lastSeat == this.table.rotateSeat(seat, 1)) && (nextCount <= 6)) || ((lastSeat == this.table.rotateSeat(seat, 2)) && (afterNextCount <= 6)))))) {
			applyRule(lastPlay, 5, out);
		}
		// When the landlord played last and the seat after this one holds one card, the earlier
		// choice is discarded. Bombs come first, then high, middle, broken-up and low answers.
		if ((landlordSeat == lastSeat) && (seat == this.table.rotateSeat(landlordSeat, 1)) && (nextCount == 1)) {
			this.resultType = -2;
			GameUtils.fillBytes(out, -1);
			applyRule(lastPlay, 5, out);
			applyRule(lastPlay, 2, out);
			applyRule(lastPlay, 1, out);
			applyRule(lastPlay, 3, out);
			applyRule(lastPlay, 0, out);
		}

		// A hand of exactly two groups that includes a bomb or rocket answers only with a bomb or
		// the rocket, overriding everything above.
		if ((this.groupCount == 2) && (this.bombGroupCount + this.rocketGroupCount > 0)) {
			this.resultType = -2;
			GameUtils.fillBytes(out, -1);
			applyRule(lastPlay, 5, out);
		}
		return this.resultType;
	}

	/**
	 * Tries one way to beat lastPlay; on success it appends the cards to out and sets resultType.
	 * Modes 0, 1 and 2 take an existing group whose key lies in 0..7, 8..11 or 12..14; runs, pair
	 * runs and planes ignore the band. Mode 3 takes cards out of larger groups. Mode 5, or a last
	 * play of type 8, 9 or 10, falls through to bombs and then the rocket.
	 */
	private void applyRule(byte[] lastPlay, int mode, byte[] out) {
		if (this.resultType != -2) {
			return;
		}
		if (this.resultType == -2) {
			switch (lastPlay[1]) {
			case 0:
				if ((mode == 0) || (mode == 1) || (mode == 2)) {
					for (int i = 0; i < this.singleGroupCount; i++) {
						// Singles are scanned in table order, which splitHand builds in rising
						// rank, so the lowest single above the key within the band is taken.
						if (((mode == 0) && (this.singleGroups[i][1] <= 7) || ((mode == 1) && (this.singleGroups[i][1] >= 8) && (this.singleGroups[i][1] <= 11))
								|| ((mode == 2) && (this.singleGroups[i][1] >= 12) && (this.singleGroups[i][1] <= 14)))
								&& (this.singleGroups[i][1] > lastPlay[3])) {
							GameUtils.setAt(out, this.groupCards[this.singleGroups[i][0]][0], GameUtils.countNonEmpty(out));
							this.resultType = 0;
							return;
						}
					}
				} else if (mode == 3) {
					// Mode 3 against a single takes one card from elsewhere, trying in order: a
					// rank-12 card, the highest pair above the key, the rank-14 then the rank-13
					// card, the top card of a run of six or more, a triple, the top card of a
					// plane, the top card of a five-card run, then a pair run. pick holds one
					// card, so only the first source that fits is used.
					countRanks(this.counts, this.cursor);
					byte[] pick = new byte[1];
					GameUtils.fillBytes(pick, -1);
					byte rank = lastPlay[3];
					int found = 0;
					int capacity = pick.length;
					if (capacity > 0 && this.rankCounts[12] > 0 && 12 > rank) {
						GameUtils.setAt(pick, this.rankCards[12][0], found++);
					}
					if (capacity > found) {
						for (int i = this.pairGroupCount - 1; i >= 0; i--) {
							if (this.pairGroups[i][1] > rank) {
								GameUtils.setAt(pick, this.groupCards[this.pairGroups[i][0]][0], found++);
								break;
							}
						}
					}
					if (capacity > found && this.rankCounts[14] > 0 && 14 > rank) {
						GameUtils.setAt(pick, this.rankCards[14][0], found++);
					}
					if (capacity > found && this.rankCounts[13] > 0 && 13 > rank) {
						GameUtils.setAt(pick, this.rankCards[13][0], found++);
					}
					if (capacity > found) {
						for (int i = this.runCount - 1; i >= 0; i--) {
							if (this.runGroups[i][2] >= 6 && this.runGroups[i][1] + this.runGroups[i][2] - 1 > rank) {
								// Index count - 1 is the run's highest card, since runs keep their
								// cards in rising rank.
								GameUtils.setAt(pick, this.groupCards[this.runGroups[i][0]][this.runGroups[i][3] - 1], found++);
								break;
							}
						}
					}
					if (capacity > found) {
						for (int i = this.tripleGroupCount - 1; i >= 0; i--) {
							if (this.tripleGroups[i][1] > rank) {
								GameUtils.setAt(pick, this.groupCards[this.tripleGroups[i][0]][0], found++);
								break;
							}
						}
					}
					if (capacity > found) {
						for (int i = this.planeGroupCount - 1; i >= 0; i--) {
							if (this.planeGroups[i][1] + this.planeGroups[i][2] - 1 > rank) {
								GameUtils.setAt(pick, this.groupCards[this.planeGroups[i][0]][this.planeGroups[i][3] - 1], found++);
								break;
							}
						}
					}
					if (capacity > found) {
						for (int i = this.runCount - 1; i >= 0; i--) {
							if (this.runGroups[i][2] == 5 && this.runGroups[i][1] + this.runGroups[i][2] - 1 > rank) {
								GameUtils.setAt(pick, this.groupCards[this.runGroups[i][0]][this.runGroups[i][3] - 1], found++);
								break;
							}
						}
					}
					if (capacity > found) {
						for (int i = this.pairRunCount - 1; i >= 0; i--) {
							if (this.pairRuns[i][1] + this.pairRuns[i][2] - 1 > rank) {
								GameUtils.setAt(pick, this.groupCards[this.pairRuns[i][0]][this.pairRuns[i][3] - 1], found++);
								break;
							}
						}
					}
					// Nothing is appended unless pick was filled completely.
					if (found == pick.length) {
						for (int i = 0; i < pick.length; i++) {
							GameUtils.setAt(out, pick[i], GameUtils.countNonEmpty(out));
						}
						this.resultType = 0;
						return;
					}
				}
				break;
			case 1:
				if ((mode == 0) || (mode == 1) || (mode == 2)) {
					for (int i = 0; i < this.pairGroupCount; i++) {
						if (((mode == 0) && (this.pairGroups[i][1] <= 7) || ((mode == 1) && (this.pairGroups[i][1] >= 8) && (this.pairGroups[i][1] <= 11))
								|| ((mode == 2) && (this.pairGroups[i][1] >= 12) && (this.pairGroups[i][1] <= 14)))
								&& (this.pairGroups[i][1] > lastPlay[3])) {
							for (int j = 0; j < this.pairGroups[i][3]; j++) {
								GameUtils.setAt(out, this.groupCards[this.pairGroups[i][0]][j], GameUtils.countNonEmpty(out));
							}
							this.resultType = 1;
							return;
						}
					}
				} else if (mode == 3) {
					// Mode 3 against a pair takes two cards of one rank, trying in order: the top
					// pair of a pair run of four or more, two cards of a triple, the top pair of
					// any pair run, or two cards of a plane's top triple.
					byte[] pick = new byte[2];
					GameUtils.fillBytes(pick, -1);
					byte rank = lastPlay[3];
					int found = 0;
					int capacity = pick.length;
					if (capacity > 0) {
						for (int i = this.pairRunCount - 1; i >= 0; i--) {
							if (this.pairRuns[i][2] >= 4 && this.pairRuns[i][1] + this.pairRuns[i][2] - 1 > rank) {
								// For a pair run of length n, the top pair sits at 2(n - 1) and
								// 2(n - 1) + 1; with n = 4 that is 6 and 7.
								GameUtils.setAt(pick, this.groupCards[this.pairRuns[i][0]][(this.pairRuns[i][2] - 1) << 1], found++);
								GameUtils.setAt(pick, this.groupCards[this.pairRuns[i][0]][((this.pairRuns[i][2] - 1) << 1) + 1], found++);
								break;
							}
						}
					}
					if (capacity > found) {
						for (int i = this.tripleGroupCount - 1; i >= 0; i--) {
							if (this.tripleGroups[i][1] > rank) {
								GameUtils.setAt(pick, this.groupCards[this.tripleGroups[i][0]][0], found++);
								GameUtils.setAt(pick, this.groupCards[this.tripleGroups[i][0]][1], found++);
								break;
							}
						}
					}
					if (capacity > found) {
						for (int i = this.pairRunCount - 1; i >= 0; i--) {
							if (this.pairRuns[i][1] + this.pairRuns[i][2] - 1 > rank) {
								GameUtils.setAt(pick, this.groupCards[this.pairRuns[i][0]][(this.pairRuns[i][2] - 1) << 1], found++);
								GameUtils.setAt(pick, this.groupCards[this.pairRuns[i][0]][((this.pairRuns[i][2] - 1) << 1) + 1], found++);
								break;
							}
						}
					}
					if (capacity > found) {
						for (int i = this.planeGroupCount - 1; i >= 0; i--) {
							if (this.planeGroups[i][1] + this.planeGroups[i][2] - 1 > rank) {
								// A plane's top triple starts at index 3(n - 1).
								GameUtils.setAt(pick, this.groupCards[this.planeGroups[i][0]][(this.planeGroups[i][2] - 1) * 3], found++);
								GameUtils.setAt(pick, this.groupCards[this.planeGroups[i][0]][(this.planeGroups[i][2] - 1) * 3 + 1], found++);
								break;
							}
						}
					}
					if (found == pick.length) {
						for (int i = 0; i < pick.length; i++) {
							GameUtils.setAt(out, pick[i], GameUtils.countNonEmpty(out));
						}
						this.resultType = 1;
						return;
					}
				}
				break;
			case 2:
				if ((mode == 0) || (mode == 1) || (mode == 2)) {
					for (int i = 0; i < this.tripleGroupCount; i++) {
						if (((mode == 0) && (this.tripleGroups[i][1] <= 7) || ((mode == 1) && (this.tripleGroups[i][1] >= 8) && (this.tripleGroups[i][1] <= 11))
								|| ((mode == 2) && (this.tripleGroups[i][1] >= 12) && (this.tripleGroups[i][1] <= 14)))
								&& (this.tripleGroups[i][1] > lastPlay[3])) {
							for (int j = 0; j < this.tripleGroups[i][3]; j++) {
								GameUtils.setAt(out, this.groupCards[this.tripleGroups[i][0]][j], GameUtils.countNonEmpty(out));
							}
							this.resultType = 2;
							return;
						}
					}
				} else if (mode == 3) {
					// Mode 3 against a triple takes the top triple of a plane.
					byte[] pick = new byte[3];
					GameUtils.fillBytes(pick, -1);
					if (takeFromPlane(pick, lastPlay[3]) == pick.length) {
						for (int i = 0; i < pick.length; i++) {
							GameUtils.setAt(out, pick[i], GameUtils.countNonEmpty(out));
						}
						this.resultType = 2;
						return;
					}
				}
				break;
			case 3:
				if ((mode == 0) || (mode == 1) || (mode == 2)) {
					for (int i = 0; i < this.runCount; i++) {
						// Runs are matched on card count and must start above the key; the first
						// such run in table order is played. Example: a 5-card run from rank 3 is
						// beaten by a five-card run starting at rank 4 or higher.
						if ((this.runGroups[i][3] == lastPlay[2]) && (this.runGroups[i][1] > lastPlay[3])) {
							for (int j = 0; j < this.runGroups[i][3]; j++) {
								GameUtils.setAt(out, this.groupCards[this.runGroups[i][0]][j], GameUtils.countNonEmpty(out));
							}
							this.resultType = 3;
							return;
						}
					}
				} else if (mode == 3) {
					// Mode 3 against a run builds a run of the same count from other groups. It
					// takes one card per rank from a pair run or plane of exactly that length, or
					// else the top count ranks of a longer run, pair run or plane. The test start
					// + length - count > key checks the lowest rank taken.
					byte[] pick = new byte[lastPlay[2]];
					GameUtils.fillBytes(pick, -1);
					byte rank = lastPlay[3];
					byte count = lastPlay[2];
					int found = 0;
					int capacity = pick.length;
					if (capacity > 0) {
						for (int i = this.pairRunCount - 1; i >= 0; i--) {
							if (this.pairRuns[i][2] == count && this.pairRuns[i][1] + this.pairRuns[i][2] - count > rank) {
								for (int j = 0; j < count; j++) {
									// Takes one card of each pair, the second of its two slots.
									GameUtils.setAt(pick, this.groupCards[this.pairRuns[i][0]][(j << 1) + 1], found++);
								}
								break;
							}
						}
					}
					if (capacity > found) {
						for (int i = this.planeGroupCount - 1; i >= 0; i--) {
							if (this.planeGroups[i][2] == count && this.planeGroups[i][1] + this.planeGroups[i][2] - count > rank) {
								for (int j = 0; j < count; j++) {
									// Takes the third card of each triple in the plane.
									GameUtils.setAt(pick, this.groupCards[this.planeGroups[i][0]][j * 3 + 2], found++);
								}
								break;
							}
						}
					}
					if (capacity > found) {
						for (int i = this.runCount - 1; i >= 0; i--) {
							if (this.runGroups[i][2] > count && this.runGroups[i][1] + this.runGroups[i][2] - count > rank) {
								for (int j = 0; j < count; j++) {
									// Takes indexes length - count through length - 1, the top
									// count ranks. Example: an eight-card run from rank 2 against
									// a five-card run keyed 3 gives 2 + 8 - 5 = 5 > 3, so ranks 5
									// to 9 at indexes 3 to 7 are taken.
									GameUtils.setAt(pick, this.groupCards[this.runGroups[i][0]][this.runGroups[i][2] - count + j], found++);
								}
								break;
							}
						}
					}
					if (capacity > found) {
						for (int i = this.pairRunCount - 1; i >= 0; i--) {
							if (this.pairRuns[i][2] > count && this.pairRuns[i][1] + this.pairRuns[i][2] - count > rank) {
								for (int j = 0; j < count; j++) {
									GameUtils.setAt(pick, this.groupCards[this.pairRuns[i][0]][(this.pairRuns[i][2] - count + j << 1) + 1], found++);
								}
								break;
							}
						}
					}
					if (capacity > found) {
						for (int i = this.planeGroupCount - 1; i >= 0; i--) {
							if (this.planeGroups[i][2] > count && this.planeGroups[i][1] + this.planeGroups[i][2] - count > rank) {
								for (int j = 0; j < count; j++) {
									GameUtils.setAt(pick, this.groupCards[this.planeGroups[i][0]][(this.planeGroups[i][2] - count + j) * 3 + 2], found++);
								}
								break;
							}
						}
					}
					if (found == pick.length) {
						for (int i = 0; i < pick.length; i++) {
							GameUtils.setAt(out, pick[i], GameUtils.countNonEmpty(out));
						}
						this.resultType = 3;
						return;
					}
				}
				break;
			case 4:
				if ((mode == 0) || (mode == 1) || (mode == 2)) {
					for (int i = 0; i < this.pairRunCount; i++) {
						// Pair runs are matched on card count and must start above the key.
						if ((this.pairRuns[i][3] == lastPlay[2]) && (this.pairRuns[i][1] > lastPlay[3])) {
							for (int j = 0; j < this.pairRuns[i][3]; j++) {
								GameUtils.setAt(out, this.groupCards[this.pairRuns[i][0]][j], GameUtils.countNonEmpty(out));
							}
							this.resultType = 4;
							return;
						}
					}
				} else if (mode == 3) {
					// Mode 3 against a pair run needs half = count / 2 consecutive pairs. They
					// come from the top half ranks of a longer pair run, from two cards of each of
					// the top half triples of a longer plane, or from a plane exactly half long.
					byte[] pick = new byte[lastPlay[2]];
					GameUtils.fillBytes(pick, -1);
					byte rank = lastPlay[3];
					int half = lastPlay[2] / 2;
					int found = 0;
					int capacity = pick.length;
					if (capacity > 0) {
						for (int i = this.pairRunCount - 1; i >= 0; i--) {
							if (this.pairRuns[i][2] > half && this.pairRuns[i][1] + this.pairRuns[i][2] - half > rank) {
								for (int j = 0; j < half; j++) {
									// << binds more loosely than + and -, so the index is (length
									// - half + j) << 1, the first card of that rank's pair.
									GameUtils.setAt(pick, this.groupCards[this.pairRuns[i][0]][this.pairRuns[i][2] - half + j << 1], found++);
									GameUtils.setAt(pick, this.groupCards[this.pairRuns[i][0]][(this.pairRuns[i][2] - half + j << 1) + 1], found++);
								}
								break;
							}
						}
					}
					if (capacity > found) {
						for (int i = this.planeGroupCount - 1; i >= 0; i--) {
							if (this.planeGroups[i][2] > half && this.planeGroups[i][1] + this.planeGroups[i][2] - half > rank) {
								for (int j = 0; j < half; j++) {
									GameUtils.setAt(pick, this.groupCards[this.planeGroups[i][0]][(this.planeGroups[i][2] - half + j) * 3 + 1], found++);
									GameUtils.setAt(pick, this.groupCards[this.planeGroups[i][0]][(this.planeGroups[i][2] - half + j) * 3 + 2], found++);
								}
								break;
							}
						}
					}
					if (capacity > found) {
						for (int i = this.planeGroupCount - 1; i >= 0; i--) {
							if (this.planeGroups[i][2] == half && this.planeGroups[i][1] + this.planeGroups[i][2] - half > rank) {
								for (int j = 0; j < half; j++) {
									GameUtils.setAt(pick, this.groupCards[this.planeGroups[i][0]][j * 3 + 1], found++);
									GameUtils.setAt(pick, this.groupCards[this.planeGroups[i][0]][j * 3 + 2], found++);
								}
								break;
							}
						}
					}
					if (found == pick.length) {
						for (int i = 0; i < pick.length; i++) {
							GameUtils.setAt(out, pick[i], GameUtils.countNonEmpty(out));
						}
						this.resultType = 4;
						return;
					}
				}
				break;
			case 5:
				if ((mode == 0) || (mode == 1) || (mode == 2)) {
					for (int i = 0; i < this.planeGroupCount; i++) {
						// Planes without kickers must match the card count and start above the
						// key.
						if ((this.planeGroups[i][3] == lastPlay[2]) && (this.planeGroups[i][1] > lastPlay[3])) {
							for (int j = 0; j < this.planeGroups[i][3]; j++) {
								GameUtils.setAt(out, this.groupCards[this.planeGroups[i][0]][j], GameUtils.countNonEmpty(out));
							}
							this.resultType = 5;
							return;
						}
					}
				} else if (mode == 3) {
					byte[] pick = new byte[lastPlay[2]];
					GameUtils.fillBytes(pick, -1);
					// Mode 3 takes the top count / 3 triples of a plane at least that long.
					if (takeFromPlane(pick, lastPlay[3], lastPlay[2] / 3) == pick.length) {
						for (int i = 0; i < pick.length; i++) {
							GameUtils.setAt(out, pick[i], GameUtils.countNonEmpty(out));
						}
						this.resultType = 5;
						return;
					}
				}
				break;
			case 6:
				if ((mode == 0) || (mode == 1) || (mode == 2)) {
					for (int i = 0; i < this.planeGroupCount; i++) {
						// A plane with one kicker per triple has count / 4 triples; for example, 8
						// cards give 2 triples and 2 kickers. An equally long plane starting above
						// the key is played with singles gathered by collectSingleKickers, and
						// nothing is played unless every kicker slot is filled.
						if ((this.planeGroups[i][2] == lastPlay[2] / 4) && (this.planeGroups[i][1] > lastPlay[3])) {
							countRanks(this.counts, this.cursor);
							byte[] extra = new byte[this.planeGroups[i][2]];
							GameUtils.fillBytes(extra, -1);
							if (collectSingleKickers(extra) == extra.length) {
								for (int j = 0; j < this.planeGroups[i][3]; j++) {
									GameUtils.setAt(out, this.groupCards[this.planeGroups[i][0]][j], GameUtils.countNonEmpty(out));
								}
								for (int j = 0; j < extra.length; j++) {
									GameUtils.setAt(out, extra[j], GameUtils.countNonEmpty(out));
								}
								this.resultType = 6;
								return;
							}
						}
					}
				} else if (mode == 3) {
					// Mode 3 takes three cards per triple from the top of a longer plane, then
					// adds the same single kickers.
					byte[] pick = new byte[lastPlay[2] / 4 * 3];
					GameUtils.fillBytes(pick, -1);
					if (takeFromPlane(pick, lastPlay[3], lastPlay[2] / 4) == pick.length) {
						countRanks(this.counts, this.cursor);
						byte[] extra = new byte[lastPlay[2] / 4];
						GameUtils.fillBytes(extra, -1);
						if (collectSingleKickers(extra) == extra.length) {
							for (int i = 0; i < pick.length; i++) {
								GameUtils.setAt(out, pick[i], GameUtils.countNonEmpty(out));
							}
							for (int i = 0; i < extra.length; i++) {
								GameUtils.setAt(out, extra[i], GameUtils.countNonEmpty(out));
							}
							this.resultType = 6;
							return;
						}
					}
				}
				break;
			case 7:
				if ((mode == 0) || (mode == 1) || (mode == 2)) {
					for (int i = 0; i < this.planeGroupCount; i++) {
						// With pair kickers there are five cards per triple and two kicker cards
						// per triple. Example: 10 cards give 2 triples and 4 kicker cards.
						if ((this.planeGroups[i][2] == lastPlay[2] / 5) && (this.planeGroups[i][1] > lastPlay[3])) {
							countRanks(this.counts, this.cursor);
							byte[] extra = new byte[this.planeGroups[i][2] << 1];
							GameUtils.fillBytes(extra, -1);
							if (collectPairKickers(extra) == extra.length) {
								for (int j = 0; j < this.planeGroups[i][3]; j++) {
									GameUtils.setAt(out, this.groupCards[this.planeGroups[i][0]][j], GameUtils.countNonEmpty(out));
								}
								for (int j = 0; j < extra.length; j++) {
									GameUtils.setAt(out, extra[j], GameUtils.countNonEmpty(out));
								}
								this.resultType = 7;
								return;
							}
						}
					}
				} else if (mode == 3) {
					byte[] pick = new byte[lastPlay[2] / 5 * 3];
					GameUtils.fillBytes(pick, -1);
					if (takeFromPlane(pick, lastPlay[3], lastPlay[2] / 5) == pick.length) {
						countRanks(this.counts, this.cursor);
						byte[] extra = new byte[lastPlay[2] / 5 << 1];
						GameUtils.fillBytes(extra, -1);
						if (collectPairKickers(extra) == extra.length) {
							for (int i = 0; i < pick.length; i++) {
								GameUtils.setAt(out, pick[i], GameUtils.countNonEmpty(out));
							}
							for (int i = 0; i < extra.length; i++) {
								GameUtils.setAt(out, extra[i], GameUtils.countNonEmpty(out));
							}
							this.resultType = 7;
							return;
						}
					}
				}
				break;
			case 8: {
				// Four with two single kickers: kickers are gathered once, before the loop. Each
				// bomb's rank is its key minus 15 and is compared with lastPlay[3] as a plain
				// rank. Modes other than 0 to 2 skip this and go on to the bomb search below.
				countRanks(this.counts, this.cursor);
				byte[] extra = new byte[2];
				GameUtils.fillBytes(extra, -1);
				int got = collectSingleKickers(extra);
				if ((mode != 0) && (mode != 1) && (mode != 2)) {
					break;
				}
				for (int i = 0; i < this.bombGroupCount; i++) {
					int rank = this.bombGroups[i][1] - 15;
					// In this case band 2 covers only rank 12.
					if (((mode == 0) && (rank <= 7) || ((mode == 1) && (rank >= 8) && (rank <= 11))
							|| ((mode == 2) && (rank == 12))) && (rank > lastPlay[3]) && (got == extra.length)) {
						for (int j = 0; j < this.bombGroups[i][3]; j++) {
							GameUtils.setAt(out, this.groupCards[this.bombGroups[i][0]][j], GameUtils.countNonEmpty(out));
						}
						for (int j = 0; j < extra.length; j++) {
							GameUtils.setAt(out, extra[j], GameUtils.countNonEmpty(out));
						}
						this.resultType = 8;
						return;
					}
				}
				break;
			}
			// Same as above, but with two pair kickers, which is four cards.
			case 9: {
				countRanks(this.counts, this.cursor);
				byte[] extra = new byte[4];
				GameUtils.fillBytes(extra, -1);
				int got = collectPairKickers(extra);
				if ((mode != 0) && (mode != 1) && (mode != 2)) {
					break;
				}
				for (int i = 0; i < this.bombGroupCount; i++) {
					int rank = this.bombGroups[i][1] - 15;
					if (((mode == 0) && (rank <= 7) || ((mode == 1) && (rank >= 8) && (rank <= 11))
							|| ((mode == 2) && (rank == 12))) && (rank > lastPlay[3]) && (got == extra.length)) {
						for (int j = 0; j < this.bombGroups[i][3]; j++) {
							GameUtils.setAt(out, this.groupCards[this.bombGroups[i][0]][j], GameUtils.countNonEmpty(out));
						}
						for (int j = 0; j < extra.length; j++) {
							GameUtils.setAt(out, extra[j], GameUtils.countNonEmpty(out));
						}
						this.resultType = 9;
						return;
					}
				}
				break;
			}
			// Three plus one needs a single kicker from collectSingleKickers. Mode 3 takes a
			// plane's top triple in place of a triple group.
			case 12: {
				countRanks(this.counts, this.cursor);
				byte[] extra = new byte[1];
				GameUtils.fillBytes(extra, -1);
				int got = collectSingleKickers(extra);
				if ((mode == 0) || (mode == 1) || (mode == 2)) {
					for (int i = 0; i < this.tripleGroupCount; i++) {
						if (((mode == 0) && (this.tripleGroups[i][1] <= 7) || ((mode == 1) && (this.tripleGroups[i][1] >= 8) && (this.tripleGroups[i][1] <= 11))
								|| ((mode == 2) && (this.tripleGroups[i][1] >= 12) && (this.tripleGroups[i][1] <= 14))) && (this.tripleGroups[i][1] > lastPlay[3]) && (got == extra.length)) {
							for (int j = 0; j < this.tripleGroups[i][3]; j++) {
								GameUtils.setAt(out, this.groupCards[this.tripleGroups[i][0]][j], GameUtils.countNonEmpty(out));
							}
							for (int j = 0; j < extra.length; j++) {
								GameUtils.setAt(out, extra[j], GameUtils.countNonEmpty(out));
							}
							this.resultType = 12;
							return;
						}
					}
				} else if (mode == 3) {
					byte[] triple = new byte[3];
					GameUtils.fillBytes(triple, -1);
					if ((takeFromPlane(triple, lastPlay[3]) == triple.length) && (got == extra.length)) {
						for (int i = 0; i < triple.length; i++) {
							GameUtils.setAt(out, triple[i], GameUtils.countNonEmpty(out));
						}
						for (int i = 0; i < extra.length; i++) {
							GameUtils.setAt(out, extra[i], GameUtils.countNonEmpty(out));
						}
						this.resultType = 12;
						return;
					}
				}
				break;
			}
			// Three plus a pair needs two kicker cards from collectPairKickers, which draws only
			// from pair runs.
			case 13: {
				countRanks(this.counts, this.cursor);
				byte[] extra = new byte[2];
				GameUtils.fillBytes(extra, -1);
				int got = collectPairKickers(extra);
				if ((mode == 0) || (mode == 1) || (mode == 2)) {
					for (int i = 0; i < this.tripleGroupCount; i++) {
						if (((mode == 0) && (this.tripleGroups[i][1] <= 7) || ((mode == 1) && (this.tripleGroups[i][1] >= 8) && (this.tripleGroups[i][1] <= 11))
								|| ((mode == 2) && (this.tripleGroups[i][1] >= 12) && (this.tripleGroups[i][1] <= 14))) && (this.tripleGroups[i][1] > lastPlay[3]) && (got == extra.length)) {
							for (int j = 0; j < this.tripleGroups[i][3]; j++) {
								GameUtils.setAt(out, this.groupCards[this.tripleGroups[i][0]][j], GameUtils.countNonEmpty(out));
							}
							for (int j = 0; j < extra.length; j++) {
								GameUtils.setAt(out, extra[j], GameUtils.countNonEmpty(out));
							}
							this.resultType = 13;
							return;
						}
					}
				} else if (mode == 3) {
					byte[] triple = new byte[3];
					GameUtils.fillBytes(triple, -1);
					if ((takeFromPlane(triple, lastPlay[3]) == triple.length) && (got == extra.length)) {
						for (int i = 0; i < triple.length; i++) {
							GameUtils.setAt(out, triple[i], GameUtils.countNonEmpty(out));
						}
						for (int i = 0; i < extra.length; i++) {
							GameUtils.setAt(out, extra[i], GameUtils.countNonEmpty(out));
						}
						this.resultType = 13;
						return;
					}
				}
				break;
			}
			default:
				break;
			}
		}
		// Bombs are tried before the rocket, taking the first bomb in table order whose key beats
		// lastPlay[3]. Bomb keys are at least 15, above any plain rank from 0 to 14, so a bomb
		// beats another bomb only with a higher rank.
		if ((mode == 5) || (lastPlay[1] == 10) || (lastPlay[1] == 8) || (lastPlay[1] == 9)) {
			if (this.resultType == -2) {
				for (int i = 0; i < this.bombGroupCount; i++) {
					if (this.bombGroups[i][1] > lastPlay[3]) {
						for (int j = 0; j < this.bombGroups[i][3]; j++) {
							GameUtils.setAt(out, this.groupCards[this.bombGroups[i][0]][j], GameUtils.countNonEmpty(out));
						}
						this.resultType = 10;
						// Recorded so that chooseFollow can tell a rank-12 bomb (key 27) from
						// other bombs.
						this.lastBombKey = this.bombGroups[i][1];
						return;
					}
				}
			}
			if (this.resultType == -2) {
				for (int i = 0; i < this.rocketGroupCount; i++) {
					if (this.rocketGroups[i][1] > lastPlay[3]) {
						for (int j = 0; j < this.rocketGroups[i][3]; j++) {
							GameUtils.setAt(out, this.groupCards[this.rocketGroups[i][0]][j], GameUtils.countNonEmpty(out));
						}
						this.resultType = 11;
						this.lastBombKey = this.rocketGroups[i][1];
						return;
					}
				}
			}
		}
	}

	/**
	 * Fills out with the top triple of the last-made plane whose highest rank beats rank, and
	 * returns 3; returns 0 when no plane does. Example: a plane of ranks 4 and 5 beats rank 4 and
	 * gives its cards at indexes 3, 4 and 5.
	 */
	private int takeFromPlane(byte[] out, int rank) {
		int found = 0;
		if (out.length > 0) {
			for (int i = this.planeGroupCount - 1; i >= 0; i--) {
				if (this.planeGroups[i][1] + this.planeGroups[i][2] - 1 > rank) {
					GameUtils.setAt(out, this.groupCards[this.planeGroups[i][0]][(this.planeGroups[i][2] - 1) * 3], found++);
					GameUtils.setAt(out, this.groupCards[this.planeGroups[i][0]][(this.planeGroups[i][2] - 1) * 3 + 1], found++);
					GameUtils.setAt(out, this.groupCards[this.planeGroups[i][0]][(this.planeGroups[i][2] - 1) * 3 + 2], found++);
					return found;
				}
			}
		}
		return found;
	}

	/**
	 * Takes the last count triples of the last-made plane that is at least count long and whose
	 * lowest taken rank beats rank, returning 3 * count, or 0 if none fits. Example: plane 3..6,
	 * count 2, rank 4: 3 + 4 - 2 = 5 > 4, so the triples of ranks 5 and 6, at indexes 6 to 11, are
	 * taken.
	 */
	private int takeFromPlane(byte[] out, int rank, int count) {
		int found = 0;
		if (out.length > 0) {
			for (int i = this.planeGroupCount - 1; i >= 0; i--) {
				if ((this.planeGroups[i][2] >= count) && (this.planeGroups[i][1] + this.planeGroups[i][2] - count > rank)) {
					// take the last count triplets of the sequence
					for (int j = 0; j < count; j++) {
						GameUtils.setAt(out, this.groupCards[this.planeGroups[i][0]][(this.planeGroups[i][2] - count + j) * 3], found++);
						GameUtils.setAt(out, this.groupCards[this.planeGroups[i][0]][(this.planeGroups[i][2] - count + j) * 3 + 1], found++);
						GameUtils.setAt(out, this.groupCards[this.planeGroups[i][0]][(this.planeGroups[i][2] - count + j) * 3 + 2], found++);
					}
					return found;
				}
			}
		}
		return found;
	}

	/**
	 * Fills out with kicker cards, cheapest sources first, and returns how many it placed. The
	 * order is: singles up to rank 11, cards of pairs up to rank 11, the low extra cards of runs
	 * longer than five, whole five-card runs, then pair runs. A pair may be split when out fills
	 * after its first card. Example: an out of length 2 with one single and one pair gets the
	 * single and one card of the pair.
	 */
	private int collectSingleKickers(byte[] out) {
		int found = 0;
		int length = out.length;
		if (length > 0) {
			for (int i = 0; i < this.singleGroupCount; i++) {
				if (this.singleGroups[i][1] <= 11) {
					if (length <= found) {
						return found;
					}
					GameUtils.setAt(out, this.groupCards[this.singleGroups[i][0]][0], found++);
				}
			}
		}
		if (length > found) {
			for (int i = 0; i < this.pairGroupCount; i++) {
				if (this.pairGroups[i][1] <= 11) {
					for (int j = 0; j < this.pairGroups[i][3]; j++) {
						if (length <= found) {
							return found;
						}
						GameUtils.setAt(out, this.groupCards[this.pairGroups[i][0]][j], found++);
					}
				}
			}
		}
		if (length > found) {
			for (int i = 0; i < this.runCount; i++) {
				if (this.runGroups[i][2] >= 6) {
					// Takes only the lowest length - 5 cards, so the run keeps five.
					for (int j = 0; j < this.runGroups[i][2] - 5; j++) {
						if (length <= found) {
							return found;
						}
						GameUtils.setAt(out, this.groupCards[this.runGroups[i][0]][j], found++);
					}
				}
			}
		}
		if (length > found) {
			for (int i = 0; i < this.runCount; i++) {
				if (this.runGroups[i][2] == 5) {
					for (int j = 0; j < this.runGroups[i][3]; j++) {
						if (length <= found) {
							return found;
						}
						GameUtils.setAt(out, this.groupCards[this.runGroups[i][0]][j], found++);
					}
				}
			}
		}
		if (length > found) {
			for (int i = 0; i < this.pairRunCount; i++) {
				for (int j = 0; j < this.pairRuns[i][3]; j++) {
					if (length <= found) {
						return found;
					}
					GameUtils.setAt(out, this.groupCards[this.pairRuns[i][0]][j], found++);
				}
			}
		}
		return found;
	}

	/**
	 * Fills out with pair cards two at a time, from pair runs only, and returns the number of
	 * cards placed. It first takes the lowest length - 3 pairs of the first pair run at least four
	 * long, then pairs of every pair run from the bottom. Pair groups are not used.
	 */
	private int collectPairKickers(byte[] out) {
		int found = 0;
		int length = out.length;
		if (length > 0) {
			for (int i = 0; i < this.pairRunCount; i++) {
				if (this.pairRuns[i][2] >= 4) {
					for (int j = 0; j < this.pairRuns[i][2] - 3; j++) {
						if (length <= found) {
							return found;
						}
						GameUtils.setAt(out, this.groupCards[this.pairRuns[i][0]][j << 1], found++);
						GameUtils.setAt(out, this.groupCards[this.pairRuns[i][0]][(j << 1) + 1], found++);
					}
					// In this pass, only the first pair run of four or more gives spare pairs.
					break;
				}
			}
		}
		if (length > found) {
			for (int i = 0; i < this.pairRunCount; i++) {
				for (int j = 0; j < this.pairRuns[i][2]; j++) {
					if (length <= found) {
						return found;
					}
					GameUtils.setAt(out, this.groupCards[this.pairRuns[i][0]][j << 1], found++);
					GameUtils.setAt(out, this.groupCards[this.pairRuns[i][0]][(j << 1) + 1], found++);
				}
			}
		}
		return found;
	}

	/**
	 * Writes key, type and table index into slots 1 to 3; slot 0 is left as insertSorted set it.
	 */
	private static void fillCandidate(byte[] entry, int rank, int type, int index) {
		entry[1] = ((byte) rank);
		entry[2] = ((byte) type);
		entry[3] = ((byte) index);
	}

	/**
	 * Applies one lead rule to the candidate list and records the chosen slotIndex and resultType;
	 * does nothing once a choice exists. Candidate types are 0 single, 1 pair, 2 triple, 3 run, 4
	 * pair run, 5 plane, 10 bomb and 11 rocket.
	 */
	private void selectByRule(int rule) {
		if (this.resultType != -2) {
			return;
		}
		// tripleCount counts triples, with each plane rank counting once. Rule 0 passes over that
		// many single or pair candidates before taking one.
		int tripleCount = this.tripleGroupCount;
		for (int i = 0; i < this.planeGroupCount; i++) {
			tripleCount += this.planeGroups[i][2];
		}
		int skipped = 0;
		switch (rule) {
		case 0:
			// Rule 0 takes the first candidate that is not a single or pair, or a single or pair
			// once tripleCount of them have been passed over. Example: candidates single, pair,
			// single, triple with tripleCount 1: the first single is skipped and the pair is
			// taken.
			for (int i = 0; i < this.candidateCount; i++) {
				if ((this.candidates[i][2] != 0) && (this.candidates[i][2] != 1)) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
					return;
				}
				if ((tripleCount == 0) || (skipped == tripleCount)) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
					return;
				}
				skipped++;
			}
			return;
		case 2:
			// Rule 2 takes the first triple, run, pair run or plane.
			for (int i = 0; i < this.candidateCount; i++) {
				if ((this.candidates[i][2] == 4) || (this.candidates[i][2] == 3) || (this.candidates[i][2] == 5) || (this.candidates[i][2] == 2)) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
					return;
				}
			}
			return;
		case 3:
			// Rule 3 takes the first single of rank 11 or lower.
			for (int i = 0; i < this.candidateCount; i++) {
				if ((this.candidates[i][2] == 0) && (this.candidates[i][1] <= 11)) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
					return;
				}
			}
			return;
		case 4:
			// Rule 4 takes the first pair of rank 11 or lower.
			for (int i = 0; i < this.candidateCount; i++) {
				if ((this.candidates[i][2] == 1) && (this.candidates[i][1] <= 11)) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
					return;
				}
			}
			return;
		case 5: {
			// Rule 5 takes the highest key; ties keep the earlier candidate because the test is
			// strict.
			byte best = -1;
			for (int i = 0; i < this.candidateCount; i++) {
				if (this.candidates[i][1] > best) {
					best = this.candidates[i][1];
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
				}
			}
			return;
		}
		case 6:
			// Rule 6 takes the rank-14 single. If a rocket candidate comes first, its second card
			// is led as a single through the singleGroupCount + 1 marker.
			for (int i = 0; i < this.candidateCount; i++) {
				if ((this.candidates[i][2] == 0) && (this.candidates[i][1] == 14)) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
					return;
				}
				if (this.candidates[i][2] == 11) {
					this.slotIndex = ((byte) (this.singleGroupCount + 1));
					this.resultType = 0;
					return;
				}
			}
			return;
		case 7:
			// Rule 7 takes the first rank-13 single or rocket as it stands.
			for (int i = 0; i < this.candidateCount; i++) {
				if (((this.candidates[i][2] == 0) && (this.candidates[i][1] == 13)) || (this.candidates[i][2] == 11)) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
					return;
				}
				if (this.candidates[i][2] == 11) {
					this.slotIndex = this.singleGroupCount;
					this.resultType = 0;
					return;
				}
			}
			return;
		case 8:
			// Rule 8 takes the first candidate with key 12.
			for (int i = 0; i < this.candidateCount; i++) {
				if (this.candidates[i][1] == 12) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
					return;
				}
			}
			return;
		case 9:
			// Rule 9 takes the first bomb.
			for (int i = 0; i < this.candidateCount; i++) {
				if (this.candidates[i][2] == 10) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
					return;
				}
			}
			return;
		case 10:
			// Rule 10 never stops early, so the last single in list order wins.
			for (int i = 0; i < this.candidateCount; i++) {
				if (this.candidates[i][2] == 0) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
				}
			}
			return;
		case 11:
			// Rule 11 takes the first candidate that is not a single.
			for (int i = 0; i < this.candidateCount; i++) {
				if (this.candidates[i][2] != 0) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
					return;
				}
			}
			return;
		case 12:
			// Rule 12 takes the first rocket.
			for (int i = 0; i < this.candidateCount; i++) {
				if (this.candidates[i][2] == 11) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
					return;
				}
			}
			return;
		case 13:
			// Rule 13 takes the first candidate that is not a pair and has a key below 12.
			for (int i = 0; i < this.candidateCount; i++) {
				if ((this.candidates[i][2] != 1) && (this.candidates[i][1] < 12)) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
					return;
				}
			}
			return;
		case 14:
			// Rule 14 takes the first single.
			for (int i = 0; i < this.candidateCount; i++) {
				if (this.candidates[i][2] == 0) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
					return;
				}
			}
			return;
		case 15:
			// Rule 15 takes the first plane or pair run whose top rank, start + length - 1, is
			// below 10. Example: a pair run from rank 6 of length 3 tops out at 8 and qualifies.
			for (int i = 0; i < this.candidateCount; i++) {
				if (((this.candidates[i][2] == 5) && (this.planeGroups[this.candidates[i][3]][1] + this.planeGroups[this.candidates[i][3]][2] - 1 < 10))
						|| ((this.candidates[i][2] == 4) && (this.pairRuns[this.candidates[i][3]][1] + this.pairRuns[this.candidates[i][3]][2] - 1 < 10))) {
					this.slotIndex = this.candidates[i][3];
					this.resultType = this.candidates[i][2];
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Expands the cards marked in marks around the card hand[index] into a playable selection, and
	 * sets resultType to its type. With lastPlay[0] == 0, the shape follows the number of marks.
	 * Otherwise only a single mark is expanded, into something that beats lastPlay, falling back
	 * to a bomb or the rocket. Chosen cards end up set to 1 in marks.
	 */
	public final void markCandidates(byte[] lastPlay, byte[] hand, byte index, byte[] marks) {
		// Loads the full hand so that oneCount and twoCount describe it, and counts ranks over all
		// of it; groups from splitHand are not used here.
		loadCounts(hand);
		GameUtils.copyBytes(this.buf, this.counts);
		this.cursor = (byte) GameUtils.countNonEmpty(this.buf);
		GameUtils.fillTable(this.groupCards, -1);
		countRanks(this.counts, this.cursor);
		this.resultType = -2;
		GameUtils.fillBytes(this.selectedCards, -1);
		byte card = hand[index];
		byte rank = this.nodes[card].rank;
		if (lastPlay[0] == 0) {
			// One mark: select every card of its rank, typed as a single, pair or triple by the
			// count. Four alike are selected but leave resultType at -2.
			if (GameUtils.countOnes(marks, 1) == 1) {
				byte count = this.rankCounts[this.nodes[card].rank];
				for (int i = 0; i < count; i++) {
					GameUtils.setAt(this.selectedCards, this.rankCards[this.nodes[card].rank][i], GameUtils.countNonEmpty(this.selectedCards));
				}
				if (count == 1) {
					this.resultType = 0;
				} else if (count == 2) {
					this.resultType = 1;
				} else if (count == 3) {
					this.resultType = 2;
				}
			} else if (GameUtils.countOnes(marks, 1) == 2) {
				// Two marks ask for a run of single cards at least five long; three marks for a
				// pair run of at least three ranks; four marks for a plane of at least two
				// triples.
				if (canTakeRun(index, marks, hand, this.selectedCards, 1, 5)) {
					this.resultType = 3;
				}
			} else if (GameUtils.countOnes(marks, 1) == 3) {
				if (canTakeRun(index, marks, hand, this.selectedCards, 2, 3)) {
					this.resultType = 4;
				}
			} else if ((GameUtils.countOnes(marks, 1) == 4)
					&& (canTakeRun(index, marks, hand, this.selectedCards, 3, 2))) {
				this.resultType = 5;
			}
		} else {
			// When following, nothing is extended once two or more cards are marked.
			if (GameUtils.countOnes(marks, 1) >= 2) {
				return;
			}
			boolean matched;
			check:
			switch (lastPlay[1]) {
			case 0:
				// A single needs only a higher rank, and no further cards are added.
				matched = rank > lastPlay[3];
				break;
			case 1: {
				int pos = GameUtils.indexOfValue(card, this.rankCards[rank]);
				// The tapped card must be one of the first two of its rank, and those two are
				// selected.
				if ((rank > lastPlay[3]) && (this.rankCounts[rank] >= 2) && (pos >= 0) && (pos <= 1)) {
					GameUtils.setAt(this.selectedCards, this.rankCards[rank][0], GameUtils.countNonEmpty(this.selectedCards));
					GameUtils.setAt(this.selectedCards, this.rankCards[rank][1], GameUtils.countNonEmpty(this.selectedCards));
					matched = true;
					break;
				}
				matched = false;
				break;
			}
			case 2:
			case 12:
			case 13: {
				int pos = GameUtils.indexOfValue(card, this.rankCards[rank]);
				// Three with kickers needs at least one single rank (type 12) or one pair rank
				// (type 13) somewhere in the hand. Only the three main cards are selected.
				if ((rank > lastPlay[3]) && (this.rankCounts[rank] >= 3)
						&& ((lastPlay[1] == 2) || ((lastPlay[1] == 12) && (this.oneCount > 0)) || ((lastPlay[1] == 13) && (this.twoCount > 0)))
						&& (pos >= 0) && (pos <= 2)) {
					GameUtils.setAt(this.selectedCards, this.rankCards[rank][0], GameUtils.countNonEmpty(this.selectedCards));
					GameUtils.setAt(this.selectedCards, this.rankCards[rank][1], GameUtils.countNonEmpty(this.selectedCards));
					GameUtils.setAt(this.selectedCards, this.rankCards[rank][2], GameUtils.countNonEmpty(this.selectedCards));
					matched = true;
					break;
				}
				matched = false;
				break;
			}
			case 3: {
				int pos = GameUtils.indexOfValue(card, this.rankCards[rank]);
				// A run of lastPlay[2] ranks must contain the tapped rank, stay below 12 and start
				// above the key, and only the first card of a rank may be tapped. Windows are
				// tried from the lowest start. Example: length 5, tapped rank 6, key 3: starts 4,
				// 5 and 6 are tried, and start 4 covers ranks 4 to 8.
				if ((rank <= 12 - lastPlay[2]) && (pos == 0)) {
					for (int start = rank + 1 - lastPlay[2]; start <= rank; start++) {
						if ((start > lastPlay[3]) && (this.rankCounts[start] > 0)) {
							int run = 1;
							// run counts the ranks present in the window; it reaches the full
							// length only when no rank is missing.
							for (int next = start + 1; next < start + lastPlay[2]; next++) {
								if (this.rankCounts[next] > 0) {
									run++;
									if (run == lastPlay[2]) {
										for (int j = start; j < start + lastPlay[2]; j++) {
											GameUtils.setAt(this.selectedCards, this.rankCards[j][0], GameUtils.countNonEmpty(this.selectedCards));
										}
										matched = true;
										break check;
									}
								}
							}
						}
					}
				}
				matched = false;
				break;
			}
			case 4: {
				int pos = GameUtils.indexOfValue(card, this.rankCards[rank]);
				// The same search for pair runs, with lastPlay[2] / 2 ranks that each need two
				// cards.
				if ((rank <= 12 - lastPlay[2] / 2) && (pos >= 0) && (pos <= 1)) {
					for (int start = rank + 1 - lastPlay[2] / 2; start <= rank; start++) {
						if ((start > lastPlay[3]) && (this.rankCounts[start] >= 2)) {
							int run = 1;
							for (int next = start + 1; next < start + lastPlay[2] / 2; next++) {
								if (this.rankCounts[next] >= 2) {
									run++;
									if (run == lastPlay[2] / 2) {
										for (int j = start; j < start + lastPlay[2] / 2; j++) {
											GameUtils.setAt(this.selectedCards, this.rankCards[j][0], GameUtils.countNonEmpty(this.selectedCards));
											GameUtils.setAt(this.selectedCards, this.rankCards[j][1], GameUtils.countNonEmpty(this.selectedCards));
										}
										matched = true;
										break check;
									}
								}
							}
						}
					}
				}
				matched = false;
				break;
			}
			case 5:
			case 6:
			case 7: {
				// width is the number of cards per triple in the last play (3, 4 with a single, 5
				// with a pair), so lastPlay[2] / width is the number of triples.
				int width = 0;
				if (lastPlay[1] == 5) {
					width = 3;
				} else if (lastPlay[1] == 6) {
					width = 4;
				} else if (lastPlay[1] == 7) {
					width = 5;
				}
				int pos = GameUtils.indexOfValue(card, this.rankCards[rank]);
				if ((rank <= 12 - lastPlay[2] / width) && (pos >= 0) && (pos <= 2)) {
					for (int start = rank + 1 - lastPlay[2] / width; start <= rank; start++) {
						if ((start > lastPlay[3]) && (this.rankCounts[start] >= 3)) {
							int run = 1;
							for (int next = start + 1; next < start + lastPlay[2] / width; next++) {
								if (this.rankCounts[next] >= 3) {
									run++;
									// Kicker supply is checked against the whole hand's rank
									// counts: a pair rank counts as two singles for type 6, and a
									// triple rank as one pair for type 7. Only the triples are
									// selected.
									if ((run == lastPlay[2] / width)
											&& ((lastPlay[1] == 5)
													|| ((lastPlay[1] == 6)
															&& ((this.oneCount >= lastPlay[2] / width) || (this.oneCount + (this.twoCount << 1) >= lastPlay[2] / width)))
													|| ((lastPlay[1] == 7) && ((this.twoCount >= lastPlay[2] / width) || (this.twoCount + this.threeCount >= lastPlay[2] / width))))) {
										for (int j = start; j < start + lastPlay[2] / width; j++) {
											GameUtils.setAt(this.selectedCards, this.rankCards[j][0], GameUtils.countNonEmpty(this.selectedCards));
											GameUtils.setAt(this.selectedCards, this.rankCards[j][1], GameUtils.countNonEmpty(this.selectedCards));
											GameUtils.setAt(this.selectedCards, this.rankCards[j][2], GameUtils.countNonEmpty(this.selectedCards));
										}
										matched = true;
										break check;
									}
								}
							}
						}
					}
				}
				matched = false;
				break;
			}
			case 8:
			case 9:
				// Four with kickers needs a single rank or a pair rank somewhere in the hand; all
				// four cards are selected.
				if ((rank > lastPlay[3]) && (this.rankCounts[rank] >= 4) && (((lastPlay[1] == 8) && (this.oneCount > 0)) || ((lastPlay[1] == 9) && (this.twoCount > 0)))) {
					for (int i = 0; i < this.rankCounts[rank]; i++) {
						GameUtils.setAt(this.selectedCards, this.rankCards[rank][i], GameUtils.countNonEmpty(this.selectedCards));
					}
					matched = true;
					break;
				}
				matched = false;
				break;
			default:
				matched = false;
				break;
			}
			if (matched) {
				this.resultType = lastPlay[1];
			} else {
				// No matching shape: four of the tapped rank form a bomb if rank + 15 beats the
				// key. Such a bomb beats any plain key, and beats a bomb only of lower rank.
				// Example: four of rank 7 give 22, which beats a rank-5 bomb keyed 20.
				if ((this.rankCounts[rank] >= 4) && (rank + 15 > lastPlay[3])) {
					for (int i = 0; i < this.rankCounts[rank]; i++) {
						GameUtils.setAt(this.selectedCards, this.rankCards[rank][i], GameUtils.countNonEmpty(this.selectedCards));
					}
					this.resultType = 10;
				} else if (((rank == 13) || (rank == 14)) && (this.rankCounts[13] > 0) && (this.rankCounts[14] > 0)) {
					// Otherwise, tapping rank 13 or 14 selects the rocket when both ranks are in
					// the hand.
					GameUtils.setAt(this.selectedCards, this.rankCards[13][0], GameUtils.countNonEmpty(this.selectedCards));
					GameUtils.setAt(this.selectedCards, this.rankCards[14][0], GameUtils.countNonEmpty(this.selectedCards));
					this.resultType = 11;
				}
			}
		}
		// Each selected card is marked at its position in hand.
		int count = GameUtils.countNonEmpty(this.selectedCards);
		for (int i = 0; i < count; i++) {
			marks[GameUtils.indexOfValue(this.selectedCards[i], hand)] = 1;
		}
	}

	/**
	 * Extends a two-card marking into a run of width cards per rank, appending the added cards to
	 * out. The other marked card must be one rank below the tapped card, giving an upward run
	 * (refused for single runs when that rank is above 7). Or it must be one rank above and below
	 * 12, giving a downward run. Any other marking returns false.
	 */
	private boolean canTakeRun(int index, byte[] marks, byte[] hand, byte[] out, int width, int minLength) {
		byte card = hand[index];
		byte rank = this.nodes[card].rank;
		countRanks(this.counts, this.cursor);
		byte other = -1;
		int direction = 1;
		for (int i = 0; i < marks.length; i++) {
			// All other marks must share one rank, or no run is built.
			if ((marks[i] == 1) && (index != i)) {
				if (other == -1) {
					if ((other = this.nodes[hand[i]].rank) == rank - 1) {
						if ((minLength == 5) && (other > 7)) {
							direction = 0;
						} else {
							direction = 2;
						}
					} else if ((other < 12) && (other == rank + 1)) {
						direction = 3;
					}
				} else if (other != this.nodes[hand[i]].rank) {
					direction = 0;
					break;
				}
			}
		}
		// length counts ranks in the run, starting at 1 for the other marked rank. Each rank from
		// the tapped one onward adds width cards, with the tapped card counting toward its own
		// rank, until a rank falls short. If that happens before minLength, the run fails and out
		// is cleared. Example: width 1, marks at 3 then tapped 4, ranks 5 to 7 held and 8 missing:
		// length reaches 5, and the cards of 5, 6 and 7 are added.
		byte length = 1;
		if (direction == 2) {
			for (int r = rank; r <= 11; r++) {
				byte taken = 0;
				if (r == rank) {
					taken = 1;
				}
				if ((this.rankCounts[r] >= width) && (taken < width)) {
					for (int j = 0; j < this.rankCounts[r]; j++) {
						if (this.rankCards[r][j] != card) {
							GameUtils.setAt(out, this.rankCards[r][j], GameUtils.countNonEmpty(out));
							taken++;
						}
						if (taken == width) {
							break;
						}
					}
				}
				if (taken != width) {
					if (length < minLength) {
						GameUtils.fillBytes(out, -1);
						return false;
					}
					return true;
				}
				length++;
			}
			return true;
		}
		// The mirror image, extending downward toward rank 0.
		if (direction == 3) {
			for (int r = rank; r >= 0; r--) {
				byte taken = 0;
				if (r == rank) {
					taken = 1;
				}
				if ((this.rankCounts[r] >= width) && (taken < width)) {
					for (int j = 0; j < this.rankCounts[r]; j++) {
						if (this.rankCards[r][j] != card) {
							GameUtils.setAt(out, this.rankCards[r][j], GameUtils.countNonEmpty(out));
							taken++;
						}
						if (taken == width) {
							break;
						}
					}
				}
				if (taken != width) {
					if (length < minLength) {
						GameUtils.fillBytes(out, -1);
						return false;
					}
					return true;
				}
				length++;
			}
			return true;
		}
		return false;
	}

	/**
	 * Breaks buf into groups in a fixed order: the rocket, bombs, triples and planes, five-card
	 * runs grown one rank at a time, runs again after loose triples go back, equal runs fused into
	 * pair runs, short runs paired against long ones, pairs and pair runs, then singles. It then
	 * builds candidates. Each stage removes its cards from counts, so later stages see only what
	 * is left.
	 */
	private void splitHand(byte[] lastPlay, int mode) {
		// Starts from the whole loaded hand.
		GameUtils.copyBytes(this.buf, this.counts);
		this.cursor = ((byte) GameUtils.countNonEmpty(this.buf));
		GameUtils.fillTable(this.groupCards, -1);
		countRanks(this.counts, this.cursor);
		// ranks 13 and 14 together form a special meld
		countRanks(this.counts, this.cursor);
		// Exactly one card each of ranks 13 and 14 becomes the rocket group, with key 28 and the
		// rank-13 card first.
		if ((this.rankCounts[13] == 1) && (this.rankCounts[14] == 1)) {
			// Each removal shrinks the live part of counts, so cursor is decremented with it.
			GameUtils.removeValue(this.counts, this.rankCards[13][0], this.cursor);
			this.cursor--;
			GameUtils.removeValue(this.counts, this.rankCards[14][0], this.cursor);
			this.cursor--;
			GameUtils.setAt(this.groupCards[this.nextGroup], this.rankCards[13][0], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
			GameUtils.setAt(this.groupCards[this.nextGroup], this.rankCards[14][0], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
			this.rocketGroups[this.rocketGroupCount][0] = this.nextGroup;
			this.rocketGroups[this.rocketGroupCount][1] = 28;
			this.rocketGroups[this.rocketGroupCount][2] = 1;
			this.rocketGroups[this.rocketGroupCount][3] = 2;
			this.rocketGroupCount++;
			this.nextGroup++;
		}
		// four of a kind
		countRanks(this.counts, this.cursor);
		for (int rank = 0; rank < this.rankCounts.length; rank++) {
			// Rank 12 makes a bomb only in lead mode or when following a bomb; otherwise its four
			// cards stay for later stages.
			if ((this.rankCounts[rank] == 4) && ((rank != 12) || ((rank == 12) && ((mode == 0) || ((mode == 1) && (lastPlay[1] == 10)))))) {
				for (int i = 0; i < this.rankCounts[rank]; i++) {
					GameUtils.removeValue(this.counts, this.rankCards[rank][i], this.cursor);
					this.cursor--;
					GameUtils.setAt(this.groupCards[this.nextGroup], this.rankCards[rank][i], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
				}
				this.bombGroups[this.bombGroupCount][0] = this.nextGroup;
				// Bomb keys are rank + 15, so every bomb key is above any plain rank up to 14.
				this.bombGroups[this.bombGroupCount][1] = ((byte) (rank + 15));
				this.bombGroups[this.bombGroupCount][2] = 1;
				this.bombGroups[this.bombGroupCount][3] = 4;
				this.bombGroupCount++;
				this.nextGroup++;
			}
		}

		// The first triple pass, made before runs can claim those cards.
		collectTriplets(lastPlay, mode);
		// takeFiveRun and absorbIntoRun each move at most one group or card per call and return
		// true while they find work, so the empty loops repeat them until nothing is left to do.
		while (takeFiveRun()) {
		}
		while (absorbIntoRun()) {
		}
		// return single triplets to the hand and look for runs again
		for (int i = 0; i < this.tripleGroupCount; i++) {
			// Loose triples go back to the pool and the run search runs again, so a run may take a
			// card from a triple's rank; planes stay where they are. The triples' groupCards rows
			// remain in use.
			for (int j = 0; j < 3; j++) {
				GameUtils.setAt(this.counts, this.groupCards[this.tripleGroups[i][0]][j], this.cursor);
				this.cursor++;
			}
		}
		this.tripleGroupCount = 0;
		// Re-sorts the pool, with the returned cards, in the table's order.
		this.table.sortByScore(this.counts, this.cursor, 0);
		while (takeFiveRun()) {
		}
		while (absorbIntoRun()) {
		}

		// join the first two runs that touch each other
		merge:
		for (int first = 0; first < this.runCount; first++) {
			for (int second = first + 1; second < this.runCount; second++) {
				// Only the first touching pair is joined: a run ending just below another run's
				// start absorbs it. Example: runs 0..4 and 5..9 become one ten-card run from 0.
				if (this.runGroups[first][1] + this.runGroups[first][2] == this.runGroups[second][1]) {
					this.runGroups[first][2] = (this.runGroups[first][3] = (byte) (this.runGroups[first][2] + this.runGroups[second][2]));
					for (int i = 0; i < this.runGroups[second][3]; i++) {
						GameUtils.setAt(this.groupCards[this.runGroups[first][0]], this.groupCards[this.runGroups[second][0]][i], GameUtils.countNonEmpty(this.groupCards[this.runGroups[first][0]]));
					}
					for (int i = second; i < this.runCount - 1; i++) {
						GameUtils.copyBytes(this.runGroups[(i + 1)], this.runGroups[i]);
					}
					this.runCount--;
					break merge;
				}
			}
		}
		// Triples whose cards the runs did not take are collected again.
		collectTriplets(lastPlay, mode);

		// two equal runs become a run of pairs
		boolean found;
		// Two runs with the same start and length become a pair run stored in the first run's row,
		// interleaved so that each rank's two cards are adjacent.
		do {
			found = false;
			pairing:
			for (int first = 0; first < this.runCount; first++) {
				for (int second = first + 1; second < this.runCount; second++) {
					if ((this.runGroups[first][1] == this.runGroups[second][1]) && (this.runGroups[first][2] == this.runGroups[second][2])) {
						// Filling from the top index down writes slot 2i only after slot i has
						// been read, so the first run's cards are not overwritten before they
						// move.
						for (int i = this.runGroups[first][2] - 1; i >= 0; i--) {
							this.groupCards[this.runGroups[first][0]][(i << 1)] = this.groupCards[this.runGroups[first][0]][i];
							this.groupCards[this.runGroups[first][0]][((i << 1) + 1)] = this.groupCards[this.runGroups[second][0]][i];
						}
						this.pairRuns[this.pairRunCount][0] = this.runGroups[first][0];
						this.pairRuns[this.pairRunCount][1] = this.runGroups[first][1];
						this.pairRuns[this.pairRunCount][2] = this.runGroups[first][2];
						this.pairRuns[this.pairRunCount][3] = ((byte) (this.pairRuns[this.pairRunCount][2] << 1));
						this.pairRunCount++;
						// The higher-index second run is removed before the first, so the first
						// run's index is still correct.
						for (int i = second; i < this.runCount - 1; i++) {
							GameUtils.copyBytes(this.runGroups[(i + 1)], this.runGroups[i]);
						}
						this.runCount--;
						for (int i = first; i < this.runCount - 1; i++) {
							GameUtils.copyBytes(this.runGroups[(i + 1)], this.runGroups[i]);
						}
						this.runCount--;
						found = true;
						break pairing;
					}
				}
			}
		} while (found);

		// short runs of three or more kept aside
		do {
			// Any three or more consecutive ranks below 12 left in the pool are held aside as
			// pending runs, one card per rank, lowest first, until none remain.
			countRanks(this.counts, this.cursor);
			found = false;
			for (int rank = 0; rank < this.rankCounts.length; rank++) {
				if (this.rankCounts[rank] > 0) {
					int length = 1;
					for (int next = rank + 1; (next < this.rankCounts.length) && (next < 12) && (this.rankCounts[next] > 0); next++) {
						length++;
					}
					if (length >= 3) {
						for (int next = rank; next < rank + length; next++) {
							GameUtils.removeValue(this.counts, this.rankCards[next][0], this.cursor);
							this.cursor--;
							GameUtils.setAt(this.groupCards[this.nextGroup], this.rankCards[next][0], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
						}
						this.pendingRuns[this.pendingRunCount][0] = this.nextGroup;
						this.pendingRuns[this.pendingRunCount][1] = ((byte) rank);
						this.pendingRuns[this.pendingRunCount][2] = ((byte) length);
						this.pendingRuns[this.pendingRunCount][3] = ((byte) length);
						this.pendingRunCount++;
						this.nextGroup++;
						found = true;
						break;
					}
				}
			}
		} while (found);

		// Pending runs are paired with runs in four passes, each restarting after every change:
		// inside a long run near its front, inside a long run near its back, then against a short
		// run from the front and from the back, where the short run is broken up entirely.
		if ((this.runCount > 0) && (this.pendingRunCount > 0)) {
			// pair a kept run with the front of a long run
			do {
				found = false;
				search:
				for (int r = 0; r < this.runCount; r++) {
					for (int p = 0; p < this.pendingRunCount; p++) {
						// A long run must keep at least five cards after giving up the pending
						// run's ranks and everything before them, so off ranges from 0 to length -
						// pending - 5. Example: run 0..9, pending 1..3: span 3, and off 1 matches.
						// Ranks 1..3 form a pair run, rank 0 returns to the pool, and the run
						// becomes 4..9.
						if (this.runGroups[r][2] >= this.pendingRuns[p][2] + 5) {
							int span = this.runGroups[r][2] - this.pendingRuns[p][2] - 4;
							for (int off = 0; off < span; off++) {
								if (this.pendingRuns[p][1] == this.runGroups[r][1] + off) {
									for (int i = 0; i < this.pendingRuns[p][2]; i++) {
										GameUtils.setAt(this.groupCards[this.nextGroup], this.groupCards[this.runGroups[r][0]][off + i], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
										GameUtils.setAt(this.groupCards[this.nextGroup], this.groupCards[this.pendingRuns[p][0]][i], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
									}
									this.pairRuns[this.pairRunCount][0] = this.nextGroup;
									this.pairRuns[this.pairRunCount][1] = this.pendingRuns[p][1];
									this.pairRuns[this.pairRunCount][2] = this.pendingRuns[p][2];
									this.pairRuns[this.pairRunCount][3] = ((byte) (this.pairRuns[this.pairRunCount][2] << 1));
									this.pairRunCount++;
									this.nextGroup++;
									for (int i = 0; i < off; i++) {
										GameUtils.setAt(this.counts, this.groupCards[this.runGroups[r][0]][i], this.cursor);
										this.cursor++;
									}
									this.table.sortByScore(this.counts, this.cursor, 0);
									// Start and length move past the removed part, then the
									// remaining cards shift down to index 0. Reading ahead of the
									// write index keeps this in-place shift correct.
									this.runGroups[r][1] = ((byte) (this.runGroups[r][1] + off + this.pendingRuns[p][2]));
									this.runGroups[r][2] = ((byte) (this.runGroups[r][2] - off - this.pendingRuns[p][2]));
									this.runGroups[r][3] = this.runGroups[r][2];
									for (int i = 0; i < this.runGroups[r][3]; i++) {
										this.groupCards[this.runGroups[r][0]][i] = this.groupCards[this.runGroups[r][0]][(i + off + this.pendingRuns[p][2])];
									}
									for (int i = p; i < this.pendingRunCount - 1; i++) {
										GameUtils.copyBytes(this.pendingRuns[(i + 1)], this.pendingRuns[i]);
									}
									this.pendingRunCount--;
									found = true;
									break search;
								}
							}
						}
					}
				}
			} while (found);
			// pair a kept run with the back of a long run
			do {
				found = false;
				search:
				for (int r = 0; r < this.runCount; r++) {
					for (int p = 0; p < this.pendingRunCount; p++) {
						if (this.runGroups[r][2] >= this.pendingRuns[p][2] + 5) {
							int span = this.runGroups[r][2] - this.pendingRuns[p][2] - 4;
							for (int off = 0; off < span; off++) {
								// The back version: the pending run's top must sit off ranks below
								// the run's top. The top off cards return to the pool and the run
								// keeps its start. Example: run 0..9, pending 6..8: off is 1, rank
								// 9 returns, and the run becomes 0..5.
								if (this.pendingRuns[p][1] + this.pendingRuns[p][2] - 1 == this.runGroups[r][1] + this.runGroups[r][2] - 1 - off) {
									for (int i = 0; i < this.pendingRuns[p][2]; i++) {
										// Index length - off - pending + i holds the run's card at
										// the pending run's i-th rank.
										GameUtils.setAt(this.groupCards[this.nextGroup], this.groupCards[this.runGroups[r][0]][this.runGroups[r][2] - 1 - off + 1 - this.pendingRuns[p][2] + i], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
										GameUtils.setAt(this.groupCards[this.nextGroup], this.groupCards[this.pendingRuns[p][0]][i], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
									}
									this.pairRuns[this.pairRunCount][0] = this.nextGroup;
									this.pairRuns[this.pairRunCount][1] = this.pendingRuns[p][1];
									this.pairRuns[this.pairRunCount][2] = this.pendingRuns[p][2];
									this.pairRuns[this.pairRunCount][3] = ((byte) (this.pairRuns[this.pairRunCount][2] << 1));
									this.pairRunCount++;
									this.nextGroup++;
									for (int i = 0; i < off; i++) {
										GameUtils.setAt(this.counts, this.groupCards[this.runGroups[r][0]][this.runGroups[r][2] - 1 - i], this.cursor);
										this.cursor++;
									}
									this.table.sortByScore(this.counts, this.cursor, 0);
									this.runGroups[r][2] = ((byte) (this.runGroups[r][2] - off - this.pendingRuns[p][2]));
									this.runGroups[r][3] = this.runGroups[r][2];
									for (int i = p; i < this.pendingRunCount - 1; i++) {
										GameUtils.copyBytes(this.pendingRuns[(i + 1)], this.pendingRuns[i]);
									}
									this.pendingRunCount--;
									found = true;
									break search;
								}
							}
						}
					}
				}
			} while (found);
			// a short run covering a kept run from the front
			do {
				found = false;
				search:
				for (int r = 0; r < this.runCount; r++) {
					for (int p = 0; p < this.pendingRunCount; p++) {
						// A run at most three longer than the pending run is broken up: the
						// matching part pairs with the pending run and the rest returns to the
						// pool. Example: run 3..8, pending 3..5: span (6 - 3 + 2) / 2 = 2, off 0
						// matches, and ranks 6 to 8 return.
						if (this.runGroups[r][2] <= this.pendingRuns[p][2] + 3) {
							int span = (this.runGroups[r][2] - this.pendingRuns[p][2] + 2) / 2;
							for (int off = 0; off < span; off++) {
								if (this.pendingRuns[p][1] == this.runGroups[r][1] + off) {
									for (int i = 0; i < this.pendingRuns[p][2]; i++) {
										GameUtils.setAt(this.groupCards[this.nextGroup], this.groupCards[this.runGroups[r][0]][off + i], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
										GameUtils.setAt(this.groupCards[this.nextGroup], this.groupCards[this.pendingRuns[p][0]][i], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
									}
									this.pairRuns[this.pairRunCount][0] = this.nextGroup;
									this.pairRuns[this.pairRunCount][1] = this.pendingRuns[p][1];
									this.pairRuns[this.pairRunCount][2] = this.pendingRuns[p][2];
									this.pairRuns[this.pairRunCount][3] = ((byte) (this.pairRuns[this.pairRunCount][2] << 1));
									this.pairRunCount++;
									this.nextGroup++;
									for (int i = 0; i < off; i++) {
										GameUtils.setAt(this.counts, this.groupCards[this.runGroups[r][0]][i], this.cursor);
										this.cursor++;
									}
									for (int i = this.pendingRuns[p][2] + off; i < this.runGroups[r][2]; i++) {
										GameUtils.setAt(this.counts, this.groupCards[this.runGroups[r][0]][i], this.cursor);
										this.cursor++;
									}
									this.table.sortByScore(this.counts, this.cursor, 0);
									for (int i = r; i < this.runCount - 1; i++) {
										GameUtils.copyBytes(this.runGroups[(i + 1)], this.runGroups[i]);
									}
									this.runCount--;
									for (int i = p; i < this.pendingRunCount - 1; i++) {
										GameUtils.copyBytes(this.pendingRuns[(i + 1)], this.pendingRuns[i]);
									}
									this.pendingRunCount--;
									found = true;
									break search;
								}
							}
						}
					}
				}
			} while (found);
			// a short run covering a kept run from the back
			do {
				found = false;
				search:
				for (int r = 0; r < this.runCount; r++) {
					for (int p = 0; p < this.pendingRunCount; p++) {
						if (this.runGroups[r][2] <= this.pendingRuns[p][2] + 3) {
							int span = (this.runGroups[r][2] - this.pendingRuns[p][2] + 2) / 2;
							for (int off = 0; off < span; off++) {
								// The same, matched from the back; the run's cards below the
								// pending run's start and its top off cards return to the pool.
								if (this.pendingRuns[p][1] + this.pendingRuns[p][2] - 1 == this.runGroups[r][1] + this.runGroups[r][2] - 1 - off) {
									for (int i = 0; i < this.pendingRuns[p][2]; i++) {
										GameUtils.setAt(this.groupCards[this.nextGroup], this.groupCards[this.runGroups[r][0]][this.runGroups[r][2] - 1 - off + 1 - this.pendingRuns[p][2] + i], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
										GameUtils.setAt(this.groupCards[this.nextGroup], this.groupCards[this.pendingRuns[p][0]][i], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
									}
									this.pairRuns[this.pairRunCount][0] = this.nextGroup;
									this.pairRuns[this.pairRunCount][1] = this.pendingRuns[p][1];
									this.pairRuns[this.pairRunCount][2] = this.pendingRuns[p][2];
									this.pairRuns[this.pairRunCount][3] = ((byte) (this.pairRuns[this.pairRunCount][2] << 1));
									this.pairRunCount++;
									this.nextGroup++;
									for (int i = 0; i < this.pendingRuns[p][1] - this.runGroups[r][1]; i++) {
										GameUtils.setAt(this.counts, this.groupCards[this.runGroups[r][0]][i], this.cursor);
										this.cursor++;
									}
									for (int i = 0; i < off; i++) {
										GameUtils.setAt(this.counts, this.groupCards[this.runGroups[r][0]][this.runGroups[r][2] - 1 - i], this.cursor);
										this.cursor++;
									}
									this.table.sortByScore(this.counts, this.cursor, 0);
									for (int i = r; i < this.runCount - 1; i++) {
										GameUtils.copyBytes(this.runGroups[(i + 1)], this.runGroups[i]);
									}
									this.runCount--;
									for (int i = p; i < this.pendingRunCount - 1; i++) {
										GameUtils.copyBytes(this.pendingRuns[(i + 1)], this.pendingRuns[i]);
									}
									this.pendingRunCount--;
									found = true;
									break search;
								}
							}
						}
					}
				}
			} while (found);
		}
		// unused kept runs go back to the hand
		if (this.pendingRunCount > 0) {
			// Pending runs still unmatched go back, so their cards can form triples, pairs or
			// singles.
			for (int i = 0; i < this.pendingRunCount; i++) {
				for (int j = 0; j < this.pendingRuns[i][3]; j++) {
					GameUtils.setAt(this.counts, this.groupCards[this.pendingRuns[i][0]][j], this.cursor);
					this.cursor++;
				}
			}
			this.table.sortByScore(this.counts, this.cursor, 0);
			this.pendingRunCount = 0;
		}
		// The third triple pass, over the pool as it now stands.
		collectTriplets(lastPlay, mode);

		// pairs and runs of pairs
		countRanks(this.counts, this.cursor);
		for (int rank = 0; rank < this.rankCounts.length; rank++) {
			// Considered here: a rank other than 12 held exactly twice, or rank 12 held at least
			// twice in lead mode or when following anything but a single. A start followed by
			// twice-held ranks below 12, three or more ranks in all, becomes a pair run.
			if ((this.rankCounts[rank] == 2) && (rank != 12)
					|| ((mode == 0) || ((mode == 1) && (lastPlay[1] != 0))) && (this.rankCounts[rank] >= 2) && (rank == 12)) {
				int length = 1;
				boolean open = true;
				for (int next = rank + 1; next < this.rankCounts.length; next++) {
					if ((next < 12) && (this.rankCounts[next] == 2)) {
						length++;
					} else {
						open = false;
					}
					// Reaching the last rank also closes the sequence.
					if (next == this.rankCounts.length - 1) {
						open = false;
					}
					if (!open) {
						if (length >= 3) {
							for (int i = rank; i < rank + length; i++) {
								for (int j = 0; j < this.rankCounts[i]; j++) {
									GameUtils.removeValue(this.counts, this.rankCards[i][j], this.cursor);
									this.cursor--;
									GameUtils.setAt(this.groupCards[this.nextGroup], this.rankCards[i][j], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
								}
							}
							this.pairRuns[this.pairRunCount][0] = this.nextGroup;
							this.pairRuns[this.pairRunCount][1] = ((byte) rank);
							this.pairRuns[this.pairRunCount][2] = ((byte) length);
							this.pairRuns[this.pairRunCount][3] = ((byte) (length << 1));
							this.pairRunCount++;
							this.nextGroup++;
							// Skips the ranks just used; the outer loop's increment then moves
							// past the run.
							rank += (length - 1);
							break;
						}
						// A shorter sequence yields one pair from the first two cards of the
						// starting rank; a third card of rank 12 is left for the singles.
						for (int j = 0; j < 2; j++) {
							GameUtils.removeValue(this.counts, this.rankCards[rank][j], this.cursor);
							this.cursor--;
							GameUtils.setAt(this.groupCards[this.nextGroup], this.rankCards[rank][j], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
						}
						this.pairGroups[this.pairGroupCount][0] = this.nextGroup;
						this.pairGroups[this.pairGroupCount][1] = ((byte) rank);
						this.pairGroups[this.pairGroupCount][2] = 1;
						this.pairGroups[this.pairGroupCount][3] = 2;
						this.pairGroupCount++;
						this.nextGroup++;
						break;
					}
				}
			}
		}

		// everything left is single
		countRanks(this.counts, this.cursor);
		// Every card still in the pool becomes its own single group, in rising rank order.
		// chooseLead's plane kicker loops depend on this order.
		for (int rank = 0; rank < this.rankCounts.length; rank++) {
			if (this.rankCounts[rank] > 0) {
				for (int j = 0; j < this.rankCounts[rank]; j++) {
					GameUtils.removeValue(this.counts, this.rankCards[rank][j], this.cursor);
					this.cursor--;
					GameUtils.setAt(this.groupCards[this.nextGroup], this.rankCards[rank][j], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
					this.singleGroups[this.singleGroupCount][0] = this.nextGroup;
					this.singleGroups[this.singleGroupCount][1] = ((byte) rank);
					this.singleGroups[this.singleGroupCount][2] = 1;
					this.singleGroups[this.singleGroupCount][3] = 1;
					this.singleGroupCount++;
					this.nextGroup++;
				}
			}
		}

		// candidate list: rank, meld type, index into its table
		GameUtils.fillTable(this.candidates, -1);
		// Candidates are inserted through insertSorted, keyed on rank, in this order of kinds:
		// planes, pair runs, runs and triples keyed up to 8; then all singles and pairs; then pair
		// runs, runs, planes and triples keyed above 8; then bombs and the rocket. Placement of
		// ties is left to insertSorted.
		this.candidateCount = 0;
		for (int i = 0; i < this.planeGroupCount; i++) {
			if (this.planeGroups[i][1] <= 8) {
				int pos = GameUtils.insertSorted(this.candidates, this.planeGroups[i][1], true, this.candidateCount);
				fillCandidate(this.candidates[pos], this.planeGroups[i][1], 5, i);
				this.candidateCount++;
			}
		}
		for (int i = 0; i < this.pairRunCount; i++) {
			if (this.pairRuns[i][1] <= 8) {
				int pos = GameUtils.insertSorted(this.candidates, this.pairRuns[i][1], true, this.candidateCount);
				fillCandidate(this.candidates[pos], this.pairRuns[i][1], 4, i);
				this.candidateCount++;
			}
		}
		for (int i = 0; i < this.runCount; i++) {
			if (this.runGroups[i][1] <= 8) {
				int pos = GameUtils.insertSorted(this.candidates, this.runGroups[i][1], true, this.candidateCount);
				fillCandidate(this.candidates[pos], this.runGroups[i][1], 3, i);
				this.candidateCount++;
			}
		}
		for (int i = 0; i < this.tripleGroupCount; i++) {
			if (this.tripleGroups[i][1] <= 8) {
				int pos = GameUtils.insertSorted(this.candidates, this.tripleGroups[i][1], true, this.candidateCount);
				fillCandidate(this.candidates[pos], this.tripleGroups[i][1], 2, i);
				this.candidateCount++;
			}
		}
		for (int i = 0; i < this.singleGroupCount; i++) {
			int pos = GameUtils.insertSorted(this.candidates, this.singleGroups[i][1], true, this.candidateCount);
			fillCandidate(this.candidates[pos], this.singleGroups[i][1], 0, i);
			this.candidateCount++;
		}
		for (int i = 0; i < this.pairGroupCount; i++) {
			int pos = GameUtils.insertSorted(this.candidates, this.pairGroups[i][1], true, this.candidateCount);
			fillCandidate(this.candidates[pos], this.pairGroups[i][1], 1, i);
			this.candidateCount++;
		}
		for (int i = 0; i < this.pairRunCount; i++) {
			if (this.pairRuns[i][1] > 8) {
				int pos = GameUtils.insertSorted(this.candidates, this.pairRuns[i][1], true, this.candidateCount);
				fillCandidate(this.candidates[pos], this.pairRuns[i][1], 4, i);
				this.candidateCount++;
			}
		}
		for (int i = 0; i < this.runCount; i++) {
			if (this.runGroups[i][1] > 8) {
				int pos = GameUtils.insertSorted(this.candidates, this.runGroups[i][1], true, this.candidateCount);
				fillCandidate(this.candidates[pos], this.runGroups[i][1], 3, i);
				this.candidateCount++;
			}
		}
		for (int i = 0; i < this.planeGroupCount; i++) {
			if (this.planeGroups[i][1] > 8) {
				int pos = GameUtils.insertSorted(this.candidates, this.planeGroups[i][1], true, this.candidateCount);
				fillCandidate(this.candidates[pos], this.planeGroups[i][1], 5, i);
				this.candidateCount++;
			}
		}
		for (int i = 0; i < this.tripleGroupCount; i++) {
			if (this.tripleGroups[i][1] > 8) {
				int pos = GameUtils.insertSorted(this.candidates, this.tripleGroups[i][1], true, this.candidateCount);
				fillCandidate(this.candidates[pos], this.tripleGroups[i][1], 2, i);
				this.candidateCount++;
			}
		}
		for (int i = 0; i < this.bombGroupCount; i++) {
			int pos = GameUtils.insertSorted(this.candidates, this.bombGroups[i][1], true, this.candidateCount);
			fillCandidate(this.candidates[pos], this.bombGroups[i][1], 10, i);
			this.candidateCount++;
		}
		for (int i = 0; i < this.rocketGroupCount; i++) {
			int pos = GameUtils.insertSorted(this.candidates, this.rocketGroups[i][1], true, this.candidateCount);
			fillCandidate(this.candidates[pos], this.rocketGroups[i][1], 11, i);
			this.candidateCount++;
		}
		// Total of all group kinds, read by chooseLead and chooseFollow.
		this.groupCount = (byte) (this.rocketGroupCount + this.bombGroupCount + this.tripleGroupCount + this.planeGroupCount + this.runCount + this.pairRunCount + this.pairGroupCount + this.singleGroupCount);
	}

	/**
	 * Moves ranks held exactly three times out of the pool. Two or more consecutive such ranks
	 * below 12 become a plane; otherwise each becomes a triple group. Rank 12 qualifies only in
	 * lead mode, when following a triple in mode 1, or when following type 12 or 13. Example:
	 * triples at 4, 5 and 6 become a plane from 4 of length 3 with 9 cards.
	 */
	private void collectTriplets(byte[] lastPlay, int mode) {
		countRanks(this.counts, this.cursor);
		for (int rank = 0; rank < this.rankCounts.length; rank++) {
			if ((this.rankCounts[rank] == 3)
					&& ((rank != 12) || ((rank == 12) && ((mode == 0) || ((mode == 1) && (lastPlay[1] == 2)) || (lastPlay[1] == 12) || (lastPlay[1] == 13))))) {
				int length = 1;
				boolean open = true;
				for (int next = rank + 1; next < this.rankCounts.length; next++) {
					if ((next < 12) && (this.rankCounts[next] == 3)) {
						length++;
					} else {
						open = false;
					}
					if (next == this.rankCounts.length - 1) {
						open = false;
					}
					if (!open) {
						if (length >= 2) {
							for (int i = rank; i < rank + length; i++) {
								for (int j = 0; j < this.rankCounts[i]; j++) {
									GameUtils.removeValue(this.counts, this.rankCards[i][j], this.cursor);
									this.cursor--;
									GameUtils.setAt(this.groupCards[this.nextGroup], this.rankCards[i][j], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
								}
							}
							this.planeGroups[this.planeGroupCount][0] = this.nextGroup;
							this.planeGroups[this.planeGroupCount][1] = ((byte) rank);
							this.planeGroups[this.planeGroupCount][2] = ((byte) length);
							this.planeGroups[this.planeGroupCount][3] = ((byte) (length * 3));
							this.planeGroupCount++;
							this.nextGroup++;
							// Skips the ranks absorbed into the plane.
							rank += (length - 1);
							break;
						}
						for (int j = 0; j < this.rankCounts[rank]; j++) {
							GameUtils.removeValue(this.counts, this.rankCards[rank][j], this.cursor);
							this.cursor--;
							GameUtils.setAt(this.groupCards[this.nextGroup], this.rankCards[rank][j], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
						}
						this.tripleGroups[this.tripleGroupCount][0] = this.nextGroup;
						this.tripleGroups[this.tripleGroupCount][1] = ((byte) rank);
						this.tripleGroups[this.tripleGroupCount][2] = 1;
						this.tripleGroups[this.tripleGroupCount][3] = 3;
						this.tripleGroupCount++;
						this.nextGroup++;
						break;
					}
				}
			}
		}
	}

	/**
	 * Finds the lowest rank that starts five consecutive held ranks below 12, moves one card of
	 * each into a new run group and returns true; returns false when no such stretch exists.
	 * Example: ranks 2 to 7 held once give run 2..6 and leave 7 in the pool.
	 */
	private boolean takeFiveRun() {
		countRanks(this.counts, this.cursor);
		for (int i = 0; i < this.rankCounts.length; i++) {
			if (this.rankCounts[i] > 0) {
				int length = 1;
				for (int next = i + 1; (next < this.rankCounts.length) && (next < 12) && (this.rankCounts[next] > 0); next++) {
					if (++length == 5) {
						for (int k = i; k < i + 5; k++) {
							GameUtils.removeValue(this.counts, this.rankCards[k][0], this.cursor);
							this.cursor--;
							GameUtils.setAt(this.groupCards[this.nextGroup], this.rankCards[k][0], GameUtils.countNonEmpty(this.groupCards[this.nextGroup]));
						}
						this.runGroups[this.runCount][0] = this.nextGroup;
						this.runGroups[this.runCount][1] = ((byte) i);
						this.runGroups[this.runCount][2] = 5;
						this.runGroups[this.runCount][3] = 5;
						this.runCount++;
						this.nextGroup++;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Moves one pool card of rank 11 or lower into a run when its rank sits just above the run's
	 * top or just below its start, and returns true; returns false when no card fits. Example:
	 * rank 7 next to run 2..6 makes it 2..7.
	 */
	private boolean absorbIntoRun() {
		countRanks(this.counts, this.cursor);
		for (int i = 0; i < this.rankCounts.length; i++) {
			for (int j = 0; j < this.runCount; j++) {
				if ((i > 11) || (this.rankCounts[i] <= 0)) {
					continue;
				}
				if (i == this.runGroups[j][1] + this.runGroups[j][2]) {
					GameUtils.removeValue(this.counts, this.rankCards[i][0], this.cursor);
					this.cursor--;
					GameUtils.setAt(this.groupCards[this.runGroups[j][0]], this.rankCards[i][0], GameUtils.countNonEmpty(this.groupCards[this.runGroups[j][0]]));
					this.runGroups[j][2]++;
					this.runGroups[j][3]++;
					return true;
				}
				if (i == this.runGroups[j][1] - 1) {
					GameUtils.removeValue(this.counts, this.rankCards[i][0], this.cursor);
					this.cursor--;
					// Shifting from the top index down frees slot 0 without overwriting any card.
					for (int k = this.runGroups[j][3] - 1; k >= 0; k--) {
						this.groupCards[this.runGroups[j][0]][(k + 1)] = this.groupCards[this.runGroups[j][0]][k];
					}
					this.groupCards[this.runGroups[j][0]][0] = this.rankCards[i][0];
					this.runGroups[j][1]--;
					this.runGroups[j][2]++;
					this.runGroups[j][3]++;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the rank that orders a classified meld: the first recorded single for types 0 and 3,
	 * the first pair for 1 and 4, the first triple for the triple types, the four-alike rank for 8
	 * and 9, that rank plus 15 for a bomb, 28 for the rocket, and 0 for other types. Example: four
	 * of rank 12 as type 10 give 27 and set keyIsTwo.
	 */
	public final int keyRankOf(int state) {
		int i = 0;
		switch (state) {
		case 0:
		case 3:
			return this.singleRanks[0];
		case 1:
			if (this.pairRanks[0] == 12) {
				this.keyIsTwo = true;
				break;
			}
			this.keyIsTwo = false;
			break;
		case 2:
		case 5:
		case 6:
		case 7:
		case 12:
		case 13:
			if (this.tripleRanks[0] == 12) {
				this.keyIsTwo = true;
			} else {
				this.keyIsTwo = false;
			}
			return this.tripleRanks[0];
		case 4:
			break;
		case 8:
		case 9:
			if (this.quadRanks[0] == 12) {
				this.keyIsTwo = true;
			} else {
				this.keyIsTwo = false;
			}
			return this.quadRanks[0];
		case 10:
			if (this.quadRanks[0] == 12) {
				this.keyIsTwo = true;
			} else {
				this.keyIsTwo = false;
			}
			return 15 + this.quadRanks[0];
		case 11:
			return 28;
		default:
			return i;
		}
		i = this.pairRanks[0];
		return i;
	}

	/**
	 * For meld types with kickers (6, 7, 8, 9, 12, 13), rewrites cardIds so the cards of ranks
	 * firstRank to firstRank + groups - 1 come first and the rest follow in their old order; other
	 * types are left unchanged. groups comes from the card count: 8 cards of type 6 give 2, and 6
	 * cards of type 8 give 6 / 5 = 1.
	 */
	public final void orderMainCardsFirst(byte[] cardIds, int state, int firstRank, int count) {
		byte[] copy = new byte[cardIds.length];
		GameUtils.copyBytes(cardIds, copy);
		int grouped = 0;
		int groups = 0;
		switch (state) {
		case 6:
		case 12:
			grouped = 1;
			groups = count / 4;
			break;
		case 7:
		case 13:
			grouped = 1;
			groups = count / 5;
			break;
		case 8:
			grouped = 1;
			groups = count / 5;
			break;
		case 9:
			grouped = 1;
			groups = count / 6;
			break;
		default:
			break;
		}
		if (grouped != 0) {
			int width;
			// Four-alike types move four cards per rank; the other types move three.
			if ((state != 8) && (state != 9)) {
				width = 3;
			} else {
				width = 4;
			}
			GameUtils.fillBytes(cardIds, -1);
			int remaining = GameUtils.countNonEmpty(copy);
			// grouped ranks first, the rest after them
			for (int g = 0; g < groups; g++) {
				for (int w = 0; w < width; w++) {
					for (int i = 0; i < remaining; i++) {
						// After removeAt shifts the copy down, i is stepped back so the card now
						// at i is checked too.
						if (firstRank + g == this.nodes[copy[i]].rank) {
							GameUtils.setAt(cardIds, copy[i], GameUtils.countNonEmpty(cardIds));
							GameUtils.removeAt(copy, i, remaining);
							i--;
							remaining = GameUtils.countNonEmpty(copy);
						}
					}
				}
			}
			int rest = GameUtils.countNonEmpty(copy);
			for (int i = 0; i < rest; i++) {
				GameUtils.setAt(cardIds, copy[i], GameUtils.countNonEmpty(cardIds));
			}
		}
	}

	/**
	 * Drops every array and both references. Afterwards, methods that read them throw
	 * NullPointerException; reset still works because it touches only the flags.
	 */
	public final void releaseArrays() {
		this.nodes = null;
		this.counts = null;
		this.buf = null;
		this.quadRanks = null;
		this.tripleRanks = null;
		this.pairRanks = null;
		this.singleRanks = null;
		this.rankCards = null;
		this.rankCounts = null;
		this.rocketGroups = null;
		this.bombGroups = null;
		this.tripleGroups = null;
		this.planeGroups = null;
		this.runGroups = null;
		this.pairRuns = null;
		this.pairGroups = null;
		this.singleGroups = null;
		this.groupCards = null;
		this.pendingRuns = null;
		this.candidates = null;
		this.selectedCards = null;
		this.table = null;
	}
}
