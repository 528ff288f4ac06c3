/*
 * Leads with the game's pair runs. When following, a previous run of 6 cards asks Handlers.beat
 * for 3 groups of width 2.
 */
package unnamed;

/** Pair runs. */
public final class PairRunHandler {

  /** Leads the lowest pair run, or follows with the lowest as long that ends higher. */
  public static int[] choosePairRun(CardSolver s, int foe, int escort, int bet) {
    if (s.previous == null) {
      return Handlers.copy(s.getGame().pairRuns);
    }
    return Handlers.beat(s.cards, Handlers.key(s.previous[0]), s.previous.length / 2, 2);
  }
}
