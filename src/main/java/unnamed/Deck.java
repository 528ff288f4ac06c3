/*
 * Holds the dealt hands by seat. The arrays are stored and returned without copying, so a change
 * to a hand shows here.
 */
package unnamed;

/** Every seat's hand, each sorted as a hand. */
public final class Deck {
  int[][] hands;

  Deck(int[][] hands) {
    this.hands = hands;
  }

  public final int cardCount(int seat) {
    return hands[seat].length;
  }

  /** The number of different ranks in the seat's hand; the two jokers are two ranks. */
  public final int rankCount(int seat) {
    // Example: cards 3, 16, 7 and 53 have keys 3, 3, 7 and 14, so the hand holds three ranks.
    int[] count = Handlers.counts(hands[seat]);
    int ranks = 0;
    for (int k = 0; k < count.length; k++) {
      if (count[k] > 0) {
        ranks++;
      }
    }
    return ranks;
  }

  public final int[] handOf(int seat) {
    return hands[seat];
  }
}
