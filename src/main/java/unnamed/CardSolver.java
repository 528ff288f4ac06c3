/*
 * Picks the next play for one hand of a three-seat card game in which cards 0 to 51 have rank card
 * % 13 and 52 and 53 are the two jokers. The constructor scores the hand, fills per-rank counts
 * and creates one handler per kind of play. prepareGame must then build and analyze the Game,
 * because findMove and the private tests read its grouping of the hand into singles, pairs,
 * triples, runs, bombs and rocket. findMove either leads through an ordered list of kinds or
 * answers with the kind named by mode, deciding each step with seat tests on foe and escort.
 */
package unnamed;

public final class CardSolver {
  int[] cards;
  int strength;
  private SingleHandler singleHandler;
  private PairHandler pairHandler;
  private TripleHandler tripleHandler;
  private BombHandler bombHandler;
  private StraightHandler straightHandler;
  private PairRunHandler pairRunHandler;
  private RocketHandler rocketHandler;
  public int mode;
  public int[] previous;
  private int bet;
  public int[] remaining = new int[13 + 1];
  public Deck deck;
  public Game game;
  Board board;

  public CardSolver(int[] cards, Deck deck) {
    this.cards = cards;
    this.deck = deck;
    int[] counts = new int[13 + 1];
    // Every normal rank starts at four copies, and index 13, shared by both jokers, starts at two.
    // removeCards lowers these counts, and isExhausted and jokersLeft read them.
    counts[0] = counts[1] = counts[2] = counts[3] = counts[4] = counts[5] = counts[6] = counts[7] = counts[8] = counts[9] = counts[10] = counts[11] = counts[12] = 4;
    counts[13] = 2;
    this.remaining = counts;
    this.board = new Board();
    this.singleHandler = new SingleHandler();
    this.pairHandler = new PairHandler();
    this.tripleHandler = new TripleHandler();
    this.bombHandler = new BombHandler();
    this.straightHandler = new StraightHandler();
    this.pairRunHandler = new PairRunHandler();
    this.rocketHandler = new RocketHandler();
    // computeStrength reads cards, so it runs after cards is set; strength starts at 0 and only
    // this call adds to it.
    computeStrength();
  }

  public final void release() {
    // findMove calls methods on the instance handlers, so it must not run after release.
    board = null;
    singleHandler = null;
    pairHandler = null;
    tripleHandler = null;
    bombHandler = null;
    straightHandler = null;
    pairRunHandler = null;
    rocketHandler = null;
  }

  // scores the hand from its jokers, twos and four-of-a-kinds
  private void computeStrength() {
    int i = 0;
    while (i < cards.length) {
      if (cards[i] == 53) {
        if (i < cards.length - 1) {
          // Joker 53 directly followed by 52 scores 8 as a pair and skips both; 53 without 52
          // after it scores 4.
          if (cards[i + 1] == 52) {
            strength += 8;
            i += 2;
            continue;
          }
          strength += 4;
          i++;
          continue;
        }
      } else if (cards[i] == 52) {
        strength += 3;
        i++;
        continue;
      } else if (cards[i] % 13 == 12) {
        strength += 2;
        i++;
        continue;
      } else if (i <= cards.length - 4) {
        // Four adjacent cards of one rank score 5, so a four-of-a-kind counts only when its cards
        // sit next to each other in the array.
        if (cards[i] % 13 == cards[i + 1] % 13 && cards[i] % 13 == cards[i + 2] % 13 && cards[i] % 13 == cards[i + 3] % 13) {
          strength += 5;
          i += 4;
          continue;
        }
      }
      // With fewer than four cards left from i, a card below rank 12 ends the scan, and no later
      // card is scored. Example {53, 52, 25, 3}: the jokers add 8, 25 (rank 12) adds 2, then 3
      // stops the loop with strength 10.
      if (i > cards.length - 4 && cards[i] % 13 < 12) {
        break;
      } else {
        i++;
        continue;
      }
    }
  }

  public final int[] findMove(int foe, int escort) {
    // These four values are read fresh on every call. A negative mode takes the leading branch,
    // mode 3 returns null, and any other mode answers through the bomb, rocket and per-kind
    // attempts below.
    mode = HandEvaluator.getMode();
    previous = HandEvaluator.getPrevious();
    bet = HandEvaluator.getBet();
    int opts = HandEvaluator.getLimit();
    int[] move = null;
    if (mode < 0) {
      OUTER:
      {
        // The bomb, or failing that the rocket, is led when the player after foe holds one card
        // and bombs plus rockets number at least handCount - 1. It is also led when fewer than
        // three groups remain and either a rocket is held, isSafeRank(4, 1) holds, or that player
        // holds one card while fewer than two singles are left.
        if (!((getGame().rocketCount() <= 0 && !isSafeRank(foe, escort, 4, 1) && (cardCount((foe + 1) % 3) != 1 || getGame().singleCount() >= 2) || getGame().handCount() >= 3) && (cardCount((foe + 1) % 3) != 1 || getGame().rocketCount() + getGame().bombCount() < getGame().handCount() - 1))) {
          if (getGame().bombCount() > 0) {
            move = BombHandler.chooseBomb(this, foe, escort, bet, 1, true);
            break OUTER;
          }
          if (getGame().rocketCount() > 0) {
            move = RocketHandler.chooseRocket(this, foe, escort, bet, 1);
            break OUTER;
          }
        }
        // The lowest pair run is led only when it starts at rank 7 or below, or at any rank once
        // fewer than three groups remain.
        if (!isBlocking(foe, escort) && getGame().getPairRuns() != null && getGame().getPairRuns().length > 0 && (getGame().getPairRuns()[0][0] % 13 <= 7 || getGame().getPairRuns()[0][0] % 13 > 7 && getGame().handCount() < 3)) {
          int[] found = PairRunHandler.choosePairRun(this, foe, escort, bet);
          if (found != null) {
            move = found;
            break OUTER;
          }
        }
        // lowTo stays -5 when no triple is held, and otherwise takes the rank of the first triple.
        // The triple tests below compare against it.
        int lowTo = -5;
        int[][] groups = getGame().getTripleRuns();
        if (getGame().tripleCount() > 0) {
          lowTo = getGame().getTriples()[0][0] % 13;
        }
        // The assignment inside the condition stores the triple run with two kickers. A triple run
        // is only led when no triple ranks at or below its start, and it must start below rank 8
        // unless other runs exist, fewer than three groups remain or fewer than four singles are
        // left.
        if (!isBlocking(foe, escort) && groups != null && groups.length > 0 && (getGame().tripleCount() == 0 || (getGame().tripleCount() > 0 && lowTo > groups[0][0] % 13))
          && (groups[0][0] % 13 < 8 || groups[0][0] % 13 > 7 && (groups.length > 1 || getGame().handCount() < 3 || getGame().singleCount() < 4))
          && (move = this.tripleHandler.addKickers(this, this.tripleHandler.chooseTripleRun(this, foe, escort, bet), foe, escort, 2)) != null) {
          break OUTER;
        }
        // Several straights allow a lead at once. A lone straight is led when escort is another
        // seat holding fewer cards than the straight is long, or when fewer than four groups
        // remain and the singles left over are few or low.
        if (!isBlocking(foe, escort)
          && (getGame().straightCount() > 1 || getGame().straightCount() == 1 && ((foe != escort && deck.cardCount(escort) < getGame().getStraights()[0].length) || getGame().handCount() < 4 && (getGame().singleCount() == 0
          || (getGame().singleCount() == 1 && (getGame().tripleCount() > 0 || (jokersLeft(13) > 0 && (getGame().getSingles()[0] == 52 || getGame().getSingles()[0] % 13 == 12))))
          ||
          (getGame().singleCount() > 1 && getGame().getSingles()[0] < 52 && getGame().getSingles()[0] % 13 < 12))))
          && (move = this.straightHandler.chooseStraight(this, foe, escort, bet, opts)) != null) {
          break OUTER;
        }
        int tripleCount = getGame().tripleCount();
        if (!isBlocking(foe, escort)) {
          if (getGame().tripleRunCount() > 0) {
            // With triple runs held, a single triple is led before them only when it ranks below
            // the lowest run.
            if (tripleCount > 0 && (getGame().getTriples()[0][0] % 13 < groups[0][0] % 13)) {
              move = this.tripleHandler.addKickers(this, this.tripleHandler.chooseTriple(this, foe, escort, bet, opts), foe, escort, 1);
              if (move != null) {
                break OUTER;
              }
            }
          } else if (tripleCount > 0
            && ((tripleCount > 1 && lowTo < 10) || tripleCount > 0 && (getGame().handCount() < 3 || (getGame().handCount() < 4 && lowTo < 12)))) {
            move = this.tripleHandler.addKickers(this, this.tripleHandler.chooseTriple(this, foe, escort, bet, opts), foe, escort, 1);
            if (move != null) {
              break OUTER;
            }
          }
        }
        int pairCount = getGame().pairCount();
        // isLocked gates every pair lead. With pair runs held, a pair goes first only when it
        // ranks below the lowest run.
        if (isLocked(foe, escort)) {
          if (getGame().pairRunCount() > 0) {
            if (pairCount > 0 && (getGame().getPairs()[0][0] % 13 < getGame().getPairRuns()[0][0] % 13)) {
              move = this.pairHandler.choosePair(this, foe, escort, bet, opts);
              if (move != null) {
                break OUTER;
              }
            }
          } else {
            int[][] lowGroups = getGame().getPairs();
            // With no pair runs, pairs are led when there are at least two and the lowest is below
            // rank 11. A lone pair is led when fewer than four groups remain and it is below rank
            // 12, or no singles are left.
            if ((pairCount > 1 && lowGroups[0][0] % 13 < 11) || (pairCount == 1 && getGame().handCount() < 4 && (lowGroups[0][0] % 13 < 12 || (lowGroups[0][0] % 13 >= 12 && getGame().singleCount() == 0)))) {
              move = this.pairHandler.choosePair(this, foe, escort, bet, opts);
              if (move != null) {
                break OUTER;
              }
            }
          }
        }
        // Each branch of this chain stores its result in move inside the condition and has an
        // empty body, so the first non-null play wins. The order is: guarded single, lone
        // straight, lone triple with kicker, pair, any single, quad with kickers, bomb, then
        // rocket.
        if (canRelease(foe, escort) && allowsMove(foe, escort, getGame().singleCount(), countBonus()) && ((move = this.singleHandler.chooseSingle(this, 1, foe, escort, HandEvaluator.FAIL, opts)) != null)) {
        } else if ((getGame().straightCount() == 1 && !isBlocking(foe, escort)) && ((move = this.straightHandler.chooseStraight(this, foe, escort, bet, opts)) != null)) {
        } else if ((getGame().tripleCount() == 1 && (getGame().handCount() < 3 || (getGame().handCount() < 4 && lowTo < 12))) && !isBlocking(foe, escort)
          && ((move = this.tripleHandler.addKickers(this, this.tripleHandler.chooseTriple(this, foe, escort, bet, opts), foe, escort, 1)) != null)) {
        } else if (canPlace(foe, escort, opts) && ((move = this.pairHandler.choosePair(this, foe, escort, bet, opts)) != null)) {
        } else if (getGame().singleCount() > 0 && (move = this.singleHandler.chooseSingle(this, 1, foe, escort, bet, opts)) != null) {
        } else if ((move = this.bombHandler.chooseQuadWithKickers(this, foe, escort, bet)) != null) {
        } else if ((move = BombHandler.chooseBomb(this, foe, escort, bet, 1, true)) != null) {
        } else if (getGame().getRocket() == null || getGame().handCount() >= 3 || (move = RocketHandler.chooseRocket(this, foe, escort, bet, 1)) == null) {
          // The rocket is only tried when one is held and fewer than three groups remain;
          // otherwise the lead ends with null.
          move = null;
        }
      }
    } else if (mode == 3) {
    } else {
      int mvt = moveType(foe, escort);
      // All response attempts are skipped, leaving null, only when a bomb or rocket is held,
      // moveType is 3, bet differs from escort and the player after foe holds one card.
      if (getGame().rocketCount() + getGame().bombCount() != 0 || mvt != 3 || bet == escort || deck.cardCount((foe + 1) % 3) != 1) {
        move = BombHandler.chooseBomb(this, foe, escort, bet, 1, true);
        if (move == null) {
          move = RocketHandler.chooseRocket(this, foe, escort, bet, 1);
        }
        if (move == null) {
          // Each mode maps to one handler call, e.g. 5 is a triple plus one kicker and 10 a triple
          // run plus two. A mode not listed leaves move null.
          switch (mode) {
            case 1:
              move = this.singleHandler.chooseSingle(this, 1, foe, escort, bet, opts);
              break;
            case 2:
              move = this.pairHandler.choosePair(this, foe, escort, bet, opts);
              break;
            case 4:
              move = this.tripleHandler.chooseTriple(this, foe, escort, bet, opts);
              break;
            case 5:
              move = this.tripleHandler.addKickers(this, this.tripleHandler.chooseTriple(this, foe, escort, bet, opts), foe, escort, 1);
              break;
            case 6:
              move = BombHandler.chooseBomb(this, foe, escort, bet, 1, true);
              break;
            case 7:
              move = this.straightHandler.chooseStraight(this, foe, escort, bet, opts);
              break;
            case 8:
              move = PairRunHandler.choosePairRun(this, foe, escort, bet);
              break;
            case 9:
              move = this.tripleHandler.chooseTripleRun(this, foe, escort, bet);
              break;
            case 10:
              move = this.tripleHandler.addKickers(this, this.tripleHandler.chooseTripleRun(this, foe, escort, bet), foe, escort, 2);
              break;
            case 11:
              move = this.bombHandler.chooseQuadWithKickers(this, foe, escort, bet);
              break;
          }
        }
        if (move == null) {
          // The second bomb try, with argument 2, runs for any other-seat escort. When foe equals
          // escort, it runs only without a rocket, or with one rocket while both other players
          // hold more than one card.
          if (foe != escort || (foe == escort && (getGame().rocketCount() <= 0 || (getGame().rocketCount() == 1 && cardCount((foe + 1) % 3) > 1
            && cardCount((foe + 2) % 3) > 1))))
          move = BombHandler.chooseBomb(this, foe, escort, bet, 2, true);
        }
        if (move == null) {
          move = RocketHandler.chooseRocket(this, foe, escort, bet, 2);
        }
      }
    }
    return move;
  }

  /**
   * singles[singleCount - 1] is the last single; the singleCount checks come before each index
   * read.
   */
  private boolean allowsMove(int foe, int escort, int singleCount, int bonus) {
    // The first case accepts pairs with no singles. The second needs a positive bonus, a last
    // single below rank 12, a second-to-last single below 12 when triples are held, and more than
    // one card in each hand the seat test covers.
    if ((singleCount == 0 && getGame().pairCount() > 0)
      || ((getGame().tripleCount() == 0 || (getGame().tripleCount() > 0 && singleCount > 1 && getGame().singles[singleCount - 2] % 13 < 12))
      && bonus > 0 && singleCount > 0 && getGame().singles[singleCount - 1] % 13 < 12
      && (foe == escort && cardCount((foe + 1) % 3) > 1 && cardCount((foe + 2) % 3) > 1 || foe != escort && cardCount(escort) > 1))) {
      return true;
    }
    // A rank-12 last single is also allowed once fewer than three groups remain.
    if (singleCount > 0 && getGame().singles[singleCount - 1] % 13 == 12 && getGame().handCount() < 3) {
      return true;
    }
    return false;
  }

  private boolean canPlace(int foe, int escort, int opts) {
    // This is the isBlocking test with handCount > 1 instead of > 2, so it refuses pairs one group
    // sooner than isBlocking blocks other kinds.
    if (cardCount(escort) > 1 && (moveType(foe, escort) == 3 && cardCount((foe + 1) % 3) == 1 || moveType(foe, escort) == 1 && cardCount((foe + 2) % 3) == 1) && getGame().handCount() > 1 && getGame().bombCount() == 0) {
      return false;
    }
    // isSafeRank with mx 2 is true when a checked player holds exactly two cards.
    if (isSafeRank(foe, escort, 2, 2) && getGame().handCount() > 1) {
      return false;
    }
    if (getGame().pairCount() > 0) {
      if ((getGame().singleCount() == 0 || getGame().pairs[0][0] % 13 < 12)
        && ((foe == escort && cardCount((foe + 1) % 3) != 2 && cardCount((foe + 2) % 3) != 2) || (foe != escort && cardCount(escort) != 2))) {
        return true;
      }
      // Once pairs exist and the first test fails, only opts 2 with three or more groups refuses.
      if (opts == 2 && getGame().handCount() >= 3) {
        return false;
      }
      return true;
    }
    return false;
  }

  private boolean isBlocking(int foe, int escort) {
    // Blocks when escort holds more than one card and a player holds exactly one: the one after
    // foe when moveType is 3, or the one two after foe when it is 1. More than two groups must
    // also remain, with no bomb held.
    if (cardCount(escort) > 1 && (moveType(foe, escort) == 3 && cardCount((foe + 1) % 3) == 1 || moveType(foe, escort) == 1 && cardCount((foe + 2) % 3) == 1) && getGame().handCount() > 2 && getGame().bombCount() == 0) {
      return true;
    }
    return false;
  }

  private boolean isLocked(int foe, int escort) {
    if (foe == escort) {
      // When foe is escort, a two-card hand with rankCount above 1 locks pairs; so does a rank-12
      // pair with under three groups, or neither other player holding two.
      if ((cardCount((foe + 1) % 3) == 2 && deck.rankCount((foe + 1) % 3) > 1) || (cardCount((foe + 2) % 3) == 2 && deck.rankCount((foe + 2) % 3) > 1)) {
        return true;
      }
      if (getGame().handCount() < 3 && getGame().pairCount() > 0 && getGame().pairs[0][0] % 13 == 12) {
        return true;
      }
      if (cardCount((foe + 1) % 3) != 2 && cardCount((foe + 2) % 3) != 2) {
        return true;
      }
      return false;
    }
    if (moveType(foe, escort) == 3 && cardCount((foe + 1) % 3) == 1 || moveType(foe, escort) == 1 && cardCount((foe + 2) % 3) == 1) {
      if (getGame().handCount() > 1 && getGame().bombCount() == 0) {
        return false;
      }
    }
    // Escort with exactly two cards locks only when its rankCount exceeds 1, and any other count
    // locks.
    if (cardCount(escort) == 2) {
      if (deck.rankCount(escort) > 1) {
        return true;
      }
      return false;
    }
    return true;
  }

  private boolean canRelease(int foe, int escort) {
    if (foe == escort) {
      if (cardCount((foe + 1) % 3) > 2 && cardCount((foe + 2) % 3) > 2) {
        return true;
      } else if (cardCount((foe + 1) % 3) == 2 && (deck.handOf((foe + 1) % 3)[0] > 51 ? deck.handOf((foe + 1) % 3)[0] : deck.handOf((foe + 1) % 3)[0]
        % 13) == (deck.handOf((foe + 1) % 3)[1] > 51 ? deck.handOf((foe + 1) % 3)[1] : deck.handOf((foe + 1) % 3)[1]
        % 13)) {
        return true;
      } else if (cardCount((foe + 2) % 3) == 2 && (deck.handOf((foe + 2) % 3)[0] > 51 ? deck.handOf((foe + 2) % 3)[0] : deck.handOf((foe + 2) % 3)[0]
        % 13) == (deck.handOf((foe + 2) % 3)[1] > 51 ? deck.handOf((foe + 2) % 3)[1] : deck.handOf((foe + 2) % 3)[1]
        % 13)) {
        return true;
      }
      return false;
    }
    if (cardCount(escort) > 2) {
      return true;
    }
    if (cardCount(escort) == 2) {
      if ((deck.handOf(escort)[0] > 51 ? deck.handOf(escort)[0] : deck.handOf(escort)[0]
        % 13) != (deck.handOf(escort)[1] > 51 ? deck.handOf(escort)[1] : deck.handOf(escort)[1]
        % 13)) {
        return false;
      }
      return true;
    }
    return false;
  }

  public static int moveType(int foe, int escort) {
    // Example with foe 0: escort 1 gives 1, escort 0 gives 2 and escort 2 gives 3.
    return ((foe + 1) % 3) == escort ? 1 : (foe == escort ? 2 : 3);
  }

  public final int cardCount(int pile) {
    return deck.cardCount(pile);
  }

  public final int countBonus() {
    // Example: singles {52, 25, 3}, a rocket and a last pair of rank 12 give 2 + 2 + 2 = 6; only
    // the last pair and last triple are checked.
    int bonus = 0;
    int[] singles = getGame().singles;
    for (int i = 0; i < singles.length; i++) {
      if (singles[i] > 51 || (singles[i] % 13 == 12)) {
        bonus++;
      }
    }
    int[] rocket = getGame().rocket;
    if (rocket != null) {
      bonus += 2;
    }
    int[][] pairs = getGame().pairs;
    if (getGame().pairCount() > 0) {
      if ((pairs[pairs.length - 1][0] % 13 == 12)) {
        bonus += 2;
      }
    }
    int[][] triples = getGame().triples;
    if (getGame().tripleCount() > 0) {
      if ((triples[triples.length - 1][0] % 13 == 12)) {
        bonus += 3;
      }
    }
    return bonus;
  }

  static int[] countVisible(int[] cards, int[][] sw, int gl, boolean knownNos) {
    // out[0] counts cards and out[1] counts groups by their first card. With gl of 4 or more and
    // knownNos false, jokers and rank-12 cards are left out.
    int[] out = new int[2];
    if (cards != null) {
      for (int i = 0; i < cards.length; i++) {
        int rp = cards[i];
        if (gl < 4 || knownNos || gl > 3 && rp < 52 && rp % 13 < 12) {
          out[0]++;
        }
      }
    }
    if (sw != null) {
      for (int i = 0; i < sw.length; i++) {
        int rp = sw[i][0];
        if (gl < 4 || knownNos || gl > 3 && rp < 52 && rp % 13 < 12) {
          out[1]++;
        }
      }
    }
    return out;
  }

  public final void prepareGame() {
    // The Game is built once and analyzed once; getGame returns null until this runs.
    if (getGame() == null) {
      this.game = new Game(cards);
    }
    if (!getGame().analyzed) {
      getGame().analyze();
    }
  }

  public final Game getGame() {
    return game;
  }

  public final boolean isExhausted() {
    int i = 0;
    int idx;
    for (idx = 0; idx < remaining.length; idx++) {
      // i counts indexes below their full count, so the result is true only when at least one card
      // of every rank and one joker have been removed.
      if (idx < 13 && remaining[idx] < 4 || (idx == 13 && remaining[idx] < 2)) {
        i++;
      }
    }
    if (i == remaining.length) {
      return true;
    }
    return false;
  }

  public final int jokersLeft(int rank) {
    // Always reads the joker count at index 13; rank is not consulted.
    return remaining[13];
  }

  public final boolean isSafeRank(int foe, int escort, int count, int mx) {
    int mt = moveType(foe, escort);
    // mx 1 asks whether a checked player holds fewer than count cards; any other mx asks for
    // exactly count. moveType 2 checks both other seats, and any other moveType checks escort.
    if (mx == 1) {
      if ((mt == 2 && (deck.cardCount((foe + 1) % 3) < count || deck.cardCount((foe + 2) % 3) < count))
        || (mt != 2 && deck.cardCount(escort) < count)) {
        return true;
      }
    } else {
      if ((mt == 2 && (deck.cardCount((foe + 1) % 3) == count || deck.cardCount((foe + 2) % 3) == count))
        || (mt != 2 && deck.cardCount(escort) == count)) {
        return true;
      }
    }
    return false;
  }

  public final void removeCards(int[] played) {
    int i = 0;
    while (i < played.length) {
      // Example: played {52, 17} lowers remaining[13] and remaining[4] by one each.
      if (played[i] > 51) {
        remaining[13]--;
      } else {
        remaining[played[i] % 13]--;
      }
      i++;
    }
  }

}
