/*
 * Card ids 0 to 51 give rank id % 13, and 52 and 53 are the jokers with keys 13 and 14. Hands and
 * plays are kept sorted from high to low, which take and topOf rely on. beat and kickers build
 * candidate plays from a hand, and spend decides when a bomb may go.
 */
package unnamed;

/**
 * What the handlers share: card keys (rank 0..12, jokers 13 and 14), counting, taking cards of
 * consecutive keys out of a hand and sorting a play as a hand.
 */
public final class Handlers {

  static int key(int card) {
    // Example: 40 gives 40 % 13 = 1, and 53 gives 14.
    return card > 51 ? card - 39 : card % 13;
  }

  static int[] counts(int[] cards) {
    int[] count = new int[15];
    for (int i = 0; i < cards.length; i++) {
      count[key(cards[i])]++;
    }
    return count;
  }

  /**
   * Takes n cards of each key from top down to top - len + 1, marking them -1 in rest; the play
   * comes out sorted as a hand when rest is.
   */
  static int[] take(int[] rest, int top, int len, int n) {
    int[] out = new int[len * n];
    int z = 0;
    for (int k = top; k > top - len; k--) {
      // Within a key, cards come in rest's order, so a sorted rest gives each key's highest id
      // first.
      for (int i = 0, m = 0; i < rest.length && m < n; i++) {
        if (rest[i] >= 0 && key(rest[i]) == k) {
          out[z++] = rest[i];
          rest[i] = -1;
          m++;
        }
      }
    }
    return out;
  }

  /**
   * The lowest run of len keys, n cards each, whose top key is above the given one, from the hand
   * without breaking a four-of-a-kind or the rocket; keys holding exactly n cards are tried
   * first. Runs of more than one key stop below rank 12.
   */
  static int[] beat(int[] cards, int above, int len, int n) {
    int[] count = counts(cards);
    // Counting both jokers as four treats the rocket like a bomb, so neither joker is ever taken
    // apart.
    if (count[13] + count[14] == 2) {
      count[13] = count[14] = 4;
    }
    for (int exact = 1; exact >= 0; exact--) {
      // The top key is at least len - 1 so that the lowest key is 0 or more. A single key may
      // reach the jokers, but a run stops at key 11.
      for (int top = Math.max(above + 1, len - 1); top <= (len == 1 ? 14 : 11); top++) {
        int k = top;
        // This walks down from top while each key holds n to 3 cards. In the first pass it also
        // needs exactly n, so a pair is broken for a single only when no lone card will do.
        while (k > top - len && count[k] >= n && count[k] < 4 && (exact == 0 || count[k] == n)) {
          k--;
        }
        if (k == top - len) {
          // take marks cards as -1, so it works on a copy and leaves the hand untouched.
          int[] rest = new int[cards.length];
          System.arraycopy(cards, 0, rest, 0, cards.length);
          return take(rest, top, len, n);
        }
      }
    }
    return null;
  }

  /** count kickers of width cards each: the lowest singles below the jokers, or the lowest pairs. */
  static int[] kickers(Game game, int count, int width) {
    int[] out = new int[count * width];
    int z = 0;
    for (int i = 0; width == 1 && i < game.singles.length && z < out.length; i++) {
      // Ids 52 and 53 are the jokers and are never used as kickers.
      if (game.singles[i] < 52) {
        out[z++] = game.singles[i];
      }
    }
    for (int i = 0; width == 2 && i < game.pairs.length && z < out.length; i++) {
      out[z++] = game.pairs[i][0];
      out[z++] = game.pairs[i][1];
    }
    // Too few kickers give null, never a partial set.
    return z == out.length ? out : null;
  }

  /** A new array of both plays, sorted as a hand. */
  static int[] join(int[] a, int[] b) {
    int[] out = new int[a.length + b.length];
    System.arraycopy(a, 0, out, 0, a.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    sort(out);
    return out;
  }

  /** Sorts high to low: 53 before 52, equal ranks adjacent. */
  static void sort(int[] cards) {
    for (int i = 1; i < cards.length; i++) {
      int c = cards[i];
      int j = i;
      // The sort key rank * 54 + id orders by rank, then by id within a rank. Example: 53 scores
      // 809 and goes before 52, which scores 754.
      for (; j > 0 && key(cards[j - 1]) * 54 + cards[j - 1] < key(c) * 54 + c; j--) {
        cards[j] = cards[j - 1];
      }
      cards[j] = c;
    }
  }

  /** The highest key held count times or more in a play sorted as a hand, or -1. */
  static int topOf(int[] play, int count) {
    for (int i = 0; i + count <= play.length; i++) {
      // In a sorted play, a key held count times has its first and count-th cards on the same key.
      // Example: keys 9, 9, 9, 4 with count 3 give 9.
      if (key(play[i]) == key(play[i + count - 1])) {
        return key(play[i]);
      }
    }
    return -1;
  }

  /** A copy of a group, or null. */
  static int[] copy(int[][] groups) {
    return groups.length > 0 ? join(groups[0], new int[0]) : null;
  }

  /**
   * Whether a bomb or the rocket goes now: always when leading; in pass 1 only when the hand then
   * needs one more play at most; in pass 2 only over a play of the other side.
   */
  static boolean spend(CardSolver s, int foe, int escort, int bet, int pass) {
    // Example for pass 1: a hand of one bomb and one single needs 2 plays, so the bomb goes.
    return s.previous == null || (pass == 1 ? s.getGame().handCount() <= 2 : (foe == escort || bet == escort));
  }
}
