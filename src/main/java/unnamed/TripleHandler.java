/*
 * Finds triples and triple runs for CardSolver, and addKickers attaches the kickers to them. A
 * lead uses the game's prepared triples. A follow asks Handlers.beat, keyed by Handlers.topOf of
 * the previous play, for groups of width 3. The number of groups depends on the previous length
 * and mode.
 */
package unnamed;

/** Triples and triple runs, bare or with kickers. */
public final class TripleHandler {

  /** Leads the lowest triple, or follows with the lowest triple above the previous one. */
  public final int[] chooseTriple(CardSolver s, int foe, int escort, int bet, int opts) {
    if (s.previous == null) {
      return Handlers.copy(s.getGame().triples);
    }
    return Handlers.beat(s.cards, Handlers.topOf(s.previous, 3), 1, 3);
  }

  /**
   * Leads the lowest triple run, or follows with the lowest run of as many triples above the
   * previous one; a run with kickers has one kicker per 4 or 5 cards.
   */
  public final int[] chooseTripleRun(CardSolver s, int foe, int escort, int bet) {
    if (s.previous == null) {
      return Handlers.copy(s.getGame().tripleRuns);
    }
    int len = s.previous.length;
    // Bare runs (Straight3) count 3 cards per triple, runs with single kickers 4, and runs with
    // pair kickers 5. So 8 cards give 2 triples, and so do 10 with pairs.
    return Handlers.beat(s.cards, Handlers.topOf(s.previous, 3), s.mode == HandEvaluator.Straight3 ? len / 3 : len % 4 == 0 ? len / 4 : len / 5, 3);
  }

  /**
   * One kicker per triple: as wide as the previous play's (a single when its length divides by
   * 4, else a pair), or null when the hand lacks them. A lead tries kickers of width first, then
   * the other width, then goes bare.
   */
  public final int[] addKickers(CardSolver s, int[] base, int foe, int escort, int width) {
    if (base == null) {
      return null;
    }
    // One kicker for each triple in base: 6 cards take 2 kickers.
    int count = base.length / 3;
    int[] kick;
    if (s.previous != null) {
      // A follow must match the previous kickers' width. When the hand lacks them it answers null,
      // so no move is made.
      kick = Handlers.kickers(s.getGame(), count, s.previous.length % 4 == 0 ? 1 : 2);
    } else {
      kick = Handlers.kickers(s.getGame(), count, width);
      if (kick == null) {
        // 3 - width swaps single and pair, so a lead that has no pairs tries singles.
        kick = Handlers.kickers(s.getGame(), count, 3 - width);
      }
      if (kick == null) {
        return base;
      }
    }
    return kick == null ? null : Handlers.join(base, kick);
  }
}
