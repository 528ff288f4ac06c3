/*
 * Gives CardSolver a pair move: the game's prepared pairs when leading, otherwise one group of
 * width 2 from Handlers.beat.
 */
package unnamed;

/** Pairs. */
public final class PairHandler {

  /** Leads the lowest pair, or follows with the lowest pair that beats. */
  public final int[] choosePair(CardSolver s, int foe, int escort, int bet, int opts) {
    if (s.previous == null) {
      return Handlers.copy(s.getGame().pairs);
    }
    return Handlers.beat(s.cards, Handlers.key(s.previous[0]), 1, 2);
  }
}
