/*
 * Picks four-of-a-kind plays from the solver's Game groups, whose bombs run from low to high.
 * chooseBomb returns a bare bomb; chooseQuadWithKickers pads the lowest bomb that beats with
 * kickers as wide as the previous play's.
 */
package unnamed;

/** Four-of-a-kinds, bare or with two kickers. */
public final class BombHandler {

  /**
   * The lowest (or highest) four-of-a-kind that beats the previous play, when Handlers.spend
   * allows it for this pass.
   */
  public static int[] chooseBomb(CardSolver s, int foe, int escort, int bet, int pass, boolean lowest) {
    Game g = s.getGame();
    if (!Handlers.spend(s, foe, escort, bet, pass)) {
      return null;
    }
    // If the previous play was not a bomb, above stays -1, so any bomb beats it.
    int above = s.previous != null && s.mode == HandEvaluator.FQ ? Handlers.key(s.previous[0]) : -1;
    for (int i = 0; i < g.bombs.length; i++) {
      int[] bomb = g.bombs[lowest ? i : g.bombs.length - 1 - i];
      if (Handlers.key(bomb[0]) > above) {
        return Handlers.join(bomb, new int[0]);
      }
    }
    return null;
  }

  /**
   * The lowest four-of-a-kind above the previous one with two singles (6 cards) or two pairs (8);
   * a lead tries singles first.
   */
  public final int[] chooseQuadWithKickers(CardSolver s, int foe, int escort, int bet) {
    Game g = s.getGame();
    int above = s.previous == null ? -1 : Handlers.topOf(s.previous, 4);
    for (int i = 0; i < g.bombs.length; i++) {
      if (Handlers.key(g.bombs[i][0]) > above) {
        // The kicker width follows the previous play: 6 cards give (6 - 4) / 2 = 1, singles; 8
        // cards give 2, pairs.
        int[] kick = Handlers.kickers(g, 2, s.previous == null ? 1 : (s.previous.length - 4) / 2);
        if (kick == null && s.previous == null) {
          kick = Handlers.kickers(g, 2, 2);
        }
        // Only the lowest beating bomb is tried. If no kickers fit, the result is null and no
        // higher bomb is tried.
        return kick == null ? null : Handlers.join(g.bombs[i], kick);
      }
    }
    return null;
  }
}
