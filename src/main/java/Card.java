/**
 * Models one card of a 54-card deck, deriving its suit, rank, sort value and display label from a
 * card index in the constructor; copyTo overwrites another card with this card's fields, including
 * the two inherited base fields.
 */
final class Card extends BaseScreen {

	private byte suit;
	public byte rank;
	public byte cardId;
	public int xPos;
	public int yPos;
	public byte value;
	public String label = "";

	public static void copyTo(Card source, Card target) {
		target.suit = source.suit;
		target.rank = source.rank;
		target.cardId = source.cardId;
		target.xPos = source.xPos;
		target.yPos = source.yPos;
		target.value = source.value;
		target.label = source.label;
		target.baseFlags = source.baseFlags;
		target.baseCount = source.baseCount;
	}

	/**
	 * Indices 0 to 51 split into suit and rank, while 52 and 53 become the small and big jokers,
	 * with rank 13 and 14 and value equal to the index. For index 27, suit is 2, rank is 1, value
	 * is 6 and the label is "4".
	 */
	public Card(LandlordGame game, GameCanvas canvas, int left, int top,
			int cardIndex) {
		super(game, canvas, 51, 0);
		cardId = (byte) cardIndex;
		if (cardIndex == 52) {
			suit = 0;
			rank = 13;
			value = (byte) cardIndex;
		} else if (cardIndex == 53) {
			suit = 0;
			rank = 14;
			value = (byte) cardIndex;
		} else {
			// Rank 0 is the lowest card, shown as "3", and rank 12 is shown as "2".
			suit = (byte) (cardId / 13);
			rank = (byte) (cardId % 13);
			// Value is rank times four plus suit, so cards order by rank first and then suit. The
			// highest normal value is 51, which keeps both jokers above every normal card.
			value = (byte) ((rank << 2) + suit);
		}

		if (rank == 13) {
			label = label + "小王";
			return;
		}
		if (rank == 14) {
			label = label + "大王";
			return;
		}
		switch (rank) {
		case 0:
			label = label + "3";
			return;
		case 1:
			label = label + "4";
			return;
		case 2:
			label = label + "5";
			return;
		case 3:
			label = label + "6";
			return;
		case 4:
			label = label + "7";
			return;
		case 5:
			label = label + "8";
			return;
		case 6:
			label = label + "9";
			return;
		case 7:
			label = label + "10";
			return;
		case 8:
			label = label + "J";
			return;
		case 9:
			label = label + "Q";
			return;
		case 10:
			label = label + "K";
			return;
		case 11:
			label = label + "A";
			return;
		case 12:
			label = label + "2";
			return;
		}
	}
}
