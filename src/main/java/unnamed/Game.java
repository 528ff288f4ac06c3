/*
 * Breaks a hand into play groups greedily, in a fixed order of priority. It works on a copy of the
 * cards and on a count array per key, which each split pass lowers. analyze must run before any
 * count or getter, since the group arrays start null; analyzed records that it has run. A card
 * taken for an earlier group is marked -1 in the copy and its key count lowered, so no card lands
 * in two groups.
 */
package unnamed;

/**
 * One hand split into groups: the rocket, then four-of-a-kinds, triple runs, triples, pair runs,
 * straights, pairs and singles, each taken from what the groups before left. Every list runs from
 * the lowest group to the highest; each group is sorted as a hand.
 */
public final class Game {
  int[] cards;
  public boolean analyzed;
  int[] rocket;
  int[][] bombs;
  int[][] tripleRuns;
  int[][] triples;
  int[][] pairRuns;
  int[][] straights;
  int[][] pairs;
  int[] singles;

  public Game(int[] cards) {
    this.cards = cards;
  }

  public final void analyze() {
    int[] rest = new int[cards.length];
    System.arraycopy(cards, 0, rest, 0, cards.length);
    int[] left = Handlers.counts(cards);
    rocket = null;
    // Keys 13 and 14 are the two jokers. Together they form the rocket and leave no joker for the
    // singles.
    if (left[13] + left[14] == 2) {
      // take goes from key 14 down over two keys, one card each, giving the big joker and then the
      // small one.
      rocket = Handlers.take(rest, 14, 2, 1);
      left[13] = left[14] = 0;
    }
    bombs = split(rest, left, 4, 1);
    tripleRuns = split(rest, left, 3, 2);
    triples = split(rest, left, 3, 1);
    pairRuns = split(rest, left, 2, 3);
    straights = split(rest, left, 1, 5);
    pairs = split(rest, left, 2, 1);
    int[][] ones = split(rest, left, 1, 1);
    singles = new int[ones.length];
    for (int i = 0; i < ones.length; i++) {
      singles[i] = ones[i][0];
    }
    analyzed = true;
  }

  /**
   * Groups of n cards per key, low to high: single keys when min is 1, else every longest run of
   * at least min keys below rank 12.
   */
  private static int[][] split(int[] rest, int[] left, int n, int min) {
    ObjectList found = new ObjectList();
    int k = 0;
    while (k < left.length) {
      int top = k;
      // A single-key group looks only at k. A run grows while each key holds n cards and stops
      // before key 12.
      while (top < (min > 1 ? 12 : k + 1) && left[top] >= n) {
        top++;
      }
      // Example for straights (n 1, min 5): one card at each of keys 2 to 8 gives one run of 7
      // cards, while keys 2 to 5 alone would be skipped as too short.
      if (top > k && top - k >= min) {
        // take starts at the run's top key, so every group lists from high to low.
        found.add(Handlers.take(rest, top - 1, top - k, n));
        for (int j = k; j < top; j++) {
          left[j] -= n;
        }
      }
      // After a run, found or too short, the scan jumps past its end, so a shorter run is never
      // cut from inside it.
      k = top > k ? top : k + 1;
    }
    int[][] out = new int[found.size][];
    for (int i = 0; i < out.length; i++) {
      out[i] = (int[]) found.items[i];
    }
    return out;
  }

  /** The plays the hand needs: one per group. */
  public final int handCount() {
    // Example: a rocket, one bomb and three singles give 1 + 1 + 3 = 5 plays.
    return rocketCount() + bombs.length + tripleRuns.length + triples.length + pairRuns.length + straights.length + pairs.length + singles.length;
  }

  public final int rocketCount() {
    return rocket == null ? 0 : 1;
  }

  public final int bombCount() {
    return bombs.length;
  }

  public final int tripleRunCount() {
    return tripleRuns.length;
  }

  public final int tripleCount() {
    return triples.length;
  }

  public final int pairRunCount() {
    return pairRuns.length;
  }

  public final int straightCount() {
    return straights.length;
  }

  public final int pairCount() {
    return pairs.length;
  }

  public final int singleCount() {
    return singles.length;
  }

  public final int[] getRocket() {
    return rocket;
  }

  public final int[][] getTripleRuns() {
    return tripleRuns;
  }

  public final int[][] getTriples() {
    return triples;
  }

  public final int[][] getPairRuns() {
    return pairRuns;
  }

  public final int[][] getStraights() {
    return straights;
  }

  public final int[][] getPairs() {
    return pairs;
  }

  public final int[] getSingles() {
    return singles;
  }
}
