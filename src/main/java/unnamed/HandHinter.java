/*
 * Suggests a play from a hand of int-coded cards that can follow the previous play fetched from
 * HandEvaluator, where a card's rank is its value mod 13 and values above 51 are jokers.
 * suggestPlay picks a finder by mode for singles, pairs, triples, runs or bombs, then falls back
 * to any bomb and then to the two jokers. The finders walk from the end of cards toward index 0
 * and expect equal ranks to be adjacent, with rank rising toward index 0. cursor and phase persist
 * between calls, so repeated calls step through successive hints until reset. Kicker searches
 * narrow cards for a while and then restore it from originalCards.
 */
package unnamed;

public final class HandHinter {

	 /**
	  * The hand being searched; kicker searches replace it with a copy that lacks the chosen main
	  * cards, then set it back to originalCards.
	  */
	 int[] cards;
	
	 /**
	  * Not assigned in this class; kicker searches copy it back into cards.
	  */
	 int[] originalCards;
	
	/**
	 * Refreshed from HandEvaluator on each suggestPlay call; its length picks the kicker shape and
	 * its cards set the rank to beat.
	 */
	private int[] previous;
	
	 /**
	  * Selects the finder in suggestPlay and also limits which group sizes collectGroups and
	  * collectCombos may record.
	  */
	 int mode;
	
	/**
	 * Rebuilt on each scan; collectGroups leaves at most one group across these four arrays, while
	 * collectCombos can fill several.
	 */
	private int[] singles;
	private int[] pairs;
	private int[] triples;
	private int[] bombs;
	
	/**
	 * Index where the next collectGroups scan starts; it is moved just past each group found, so
	 * the next call continues with the next higher group.
	 */
	private int cursor;
	/**
	 * Group size collectGroups is currently looking for, 1 to 4; kept across calls.
	 */
	private int phase;
	
	/**
	 * Kickers cached by the first successful collectCombos call and reused until reset.
	 */
	private int[] kicker = null;
	/**
	 * Set once any group has been found since reset; while it is false, a bomb pass that finds
	 * nothing ends collectGroups.
	 */
	private boolean found;
	
	public HandHinter(int[] cards) {
		this.cards = cards;
	}
	
	/**
	 * Restarts the hint cycle: the next scan begins at the last index looking for singles, and the
	 * cached kicker and groups are dropped.
	 */
	public final void reset() {
		cursor = cards.length - 1;
		phase = 1;
		kicker = null;
		singles = null;
		pairs = null;
		triples = null;
		bombs = null;
		found = false;
	}
	
	/**
	 * The mode finder runs only when previous exists and the hand has at least as many cards; a
	 * null from it, or an unlisted mode, falls through to any bomb, then to the joker pair when
	 * the first two cards are 53 and 52.
	 */
	public final int[] suggestPlay() {
		int[] play = null;
		previous = HandEvaluator.getPrevious();
		
		if(cards == null || cards.length == 0 || mode == HandEvaluator.FF)
			return null;
		
		if(previous != null && cards.length >= previous.length) {
			switch(mode) {
				case 1:
					play = findSinglesFromLowest(); break;
				case 2:
					play = findPairsFromLowest(); break;
				case 4:
					play = findTriplesOrBombs(); break;
				case 5:
					play = findTripleWithKickers(); break;
				case 6:
					play = findBombs(); break;
				case 7:
					play = findStraight(); break;
				case 8:
					play = findPairRun(); break;
				case 9:
					play = findStraightPlay(previous); break;
				case 10:
					play = findStraightWithKickers(previous); break;
				case 11:
					play = findBeatingPlay(previous); break;
			}
		}
		
		if(play == null)
			play = findBombs();
		
		if(play == null && cards.length > 1 && cards[0] == 53 && cards[1] == 52)
			play = new int[]{ cards[0], cards[1] };
		
		return play;
	}
	
	/**
	 * collectGroups yields one group; a higher group is broken up to supply a single card, while a
	 * bomb is returned whole.
	 */
	private int[] findSinglesFromLowest() {
		collectGroups();
		
		if(singles.length > 0) return singles;
		if(pairs.length > 0) return new int[]{ pairs[0] };
		if(triples.length > 0) return new int[]{ triples[0] };
		if(bombs.length > 0) return bombs;
		return null;
	}
	
	/**
	 * Two cards of a triple stand in for a pair, and a bomb is offered whole.
	 */
	private int[] findPairsFromLowest() {
		collectGroups();
		
		if(pairs.length > 0) return pairs;
		if(triples.length > 0) return new int[]{ triples[0], triples[1] };
		if(bombs.length > 0) return bombs;
		return null;
	}
	
	/**
	 * A bomb is returned only when no run of triples is found. Otherwise the kicker size comes
	 * from pre: a length divisible by 4 takes len/4 singles (8 gives 2), and other lengths take
	 * len/5*2 cards as pairs (10 gives 4, two pairs).
	 */
	private int[] findStraightWithKickers(int[] pre) {
		int[] play;
		if((play = findStraightPlay(pre)) == null && (play = findBombs()) != null)
			return play;
		
		if(play != null && play[0] % 13 >= pre[4] % 13) {
			int count = pre.length % 4 == 0 ? pre.length / 4 : pre.length / 5 * 2;
			if(pre.length % 4 == 0) {
				if(kicker == null) kicker = collectCombos(count, 1);
				play = kicker == null ? null : mergeSorted(play, kicker);
			}
			else if(pre.length % 5 == 0) {
				if(kicker == null) kicker = collectCombos(count, 2);
				play = kicker == null ? null : insertSorted(play, kicker);
			}
			
			// Restores the full hand that findStraightPlay may have narrowed.
			cards = originalCards;
			return play;
		}
		
		return null;
	}
	
	/**
	 * Finds a bomb and, unless the test below returns it bare, takes kickers from the hand without
	 * the bomb: two singles for a six-card previous play, or two pairs (four cards) for an
	 * eight-card one.
	 */
	private int[] findBeatingPlay(int[] pre) {
		int[] beat;
		if((beat = findBombs()) != null) {
			// The two jokers, or a bomb ranked below the four-of-a-kind in previous, are returned
			// bare rather than dressed with kickers.
			if(beat.length == 2 || (pre.length == 6 && beat[0] % 13 < pre[3] % 13) || (pre.length == 8 && ( (pre[0] % 13 == pre[2] % 13 && beat[0] % 13 < pre[0] % 13) || (pre[2] % 13 == pre[4] % 13 && beat[0] % 13 < pre[2] % 13) || (pre[4] % 13 == pre[6] % 13 && beat[0] % 13 < pre[4] % 13) )))
				return beat;
			
			cards = excludeCards(beat);
			
			if(pre.length == 6) {
				if(kicker == null) kicker = collectCombos(2, 1);
				beat = kicker == null ? beat : mergeSorted(beat, kicker);
			}
			else if(pre.length == 8) {
				if(kicker == null) kicker = collectCombos(4, 2);
				beat = kicker == null ? beat : insertSorted(beat, kicker);
			}
			
			cards = originalCards;
		}
		
		return beat;
	}
	
	/**
	 * Returns a new array with add zeroed slots at the front and the old entries shifted right, so
	 * the group added last sits at index 0; null gives a fresh array of length add.
	 */
	private static int[] growArray(int[] array, int add) {
		if(array == null)
			return new int[add];
		
		int[] temp = array;
		array = new int[array.length + add];
		for(int i = 0; i < temp.length; i++)
			array[i + add] = temp[i];
		
		return array;
	}
	
	/**
	 * Lays out previous.length cards: kicker pairs ranked above beat[0] first, then beat's block
	 * once, then the lower pairs. Example: length 8, beat ranks 7,7,7,7 and combos ranks 10,10,5,5
	 * give 10,10,7,7,7,7,5,5. Returns null if the slots are never filled.
	 */
	private int[] insertSorted(int[] beat, int[] combos) {
		boolean inserted = false;
		int z = 0;
		int iter = 0;
		int[] temp = new int[previous.length];
		
		for(int i = 0; i < combos.length; i += 2) {
			if(combos[i] % 13 > beat[0] % 13) {
				temp[z] = combos[i];
				temp[z + 1] = combos[i + 1];
				z += 2;
				
				// Beat goes right after the last higher pair, when the next pair is lower or no
				// pair is left.
				if(!inserted && (i == combos.length - 2 || (i < combos.length - 2 && combos[i + 2] % 13 < beat[0] % 13))) {
					for(iter = 0; iter < beat.length; iter++) {
						temp[z] = beat[iter];
						z++;
					}
					
					inserted = true;
				}
			}
			else {
				if(!inserted) {
					for(iter = 0; iter < beat.length; iter++) {
						temp[z] = beat[iter];
						z++;
					}
					
					inserted = true;
				}
				
				temp[z] = combos[i];
				temp[z + 1] = combos[i + 1];
				z += 2;
			}
			if(z >= previous.length - 1)
				return temp;
		}
		return null;
	}
	
	/**
	 * Single-card version: beat goes before the first kicker ranked at or below beat[0], or after
	 * the last kicker if all are higher. Example: beat ranks 6,6,6,6 and kickers 9,3 give
	 * 9,6,6,6,6,3.
	 */
	private int[] mergeSorted(int[] beat, int[] combos) {
		boolean inserted = false;
		int z = 0;
		int iter = 0;
		int[] temp = new int[previous.length];
		
		for(int i = 0; i < combos.length; i++) {
			if(combos[i] % 13 > beat[0] % 13) {
				temp[z] = combos[i];
				z++;
				
				if(i == combos.length - 1 && !inserted) {
					for(iter = 0; iter < beat.length; iter++) {
						temp[z] = beat[iter];
						z++;
					}
					inserted = true;
				}
			}
			else {
				if(!inserted) {
					for(iter = 0; iter < beat.length; iter++) {
						temp[z] = beat[iter];
						z++;
					}
					
					inserted = true;
				}
				
				temp[z] = combos[i];
				z++;
			}
		}
		return temp;
	}
	
	/**
	 * Walks up from the lowest card and fills play from its end with triples of consecutive rank.
	 * play holds pre.length cards in Straight3 mode, or three cards per group of four or five in
	 * pre in Screw mode (pre length 8 or 10 both give 6).
	 */
	private int[] findStraightPlay(int[] pre) {
		int[] play = null;
		if(mode == HandEvaluator.Straight3) play = new int[pre.length];
		if(mode == HandEvaluator.Screw) play = new int[pre.length % 4 == 0 ? pre.length / 4 * 3 : pre.length / 5 * 3];
		int z = play.length - 1;
		int i = cards.length - 1;
		
		// Stops before jokers and rank-12 cards, so runs end at rank 11 at most; i > 4 keeps the
		// look-behind of up to six cards in bounds.
		while(i > 4 && cards[i] <= 51 && cards[i] % 13 != 12 && cards[i - 3] % 13 != 12 && !(cards[i] % 13 == cards[i - 3] % 13 && cards[i - 4] % 13 == 12)) {
			if(cards[i] % 13 < pre[4] % 13) {
				i--;
				continue;
			}
			
			// A triple of rank r at i..i-2 followed directly by a triple of rank r+1; the next
			// branch allows a fourth card of rank r between them.
			if(cards[i] % 13 == cards[i - 1] % 13 && cards[i] % 13 == cards[i - 2] % 13 && cards[i] % 13 + 1 == cards[i - 3] % 13 && cards[i - 3] % 13 == cards[i - 4] % 13 && cards[i - 3] % 13 == cards[i - 5] % 13) {
				play[z] = cards[i];
				play[z - 1] = cards[i - 1];
				play[z - 2] = cards[i - 2];
				z -= 3;
				i -= 3;
			}
			else if(i > 5 && cards[i] % 13 == cards[i - 1] % 13 && cards[i] % 13 == cards[i - 2] % 13 && cards[i] % 13 + 1 == cards[i - 4] % 13 && cards[i - 4] % 13 == cards[i - 5] % 13 && cards[i - 4] % 13 == cards[i - 6] % 13) {
				play[z] = cards[i];
				play[z - 1] = cards[i - 1];
				play[z - 2] = cards[i - 2];
				z -= 3;
				i -= 4;
			}
			else if(z > 2) {
				z = play.length - 1;
				if(mode == HandEvaluator.Straight3) play = new int[pre.length];
				if(mode == HandEvaluator.Screw) play = new int[pre.length % 4 == 0 ? pre.length / 4 * 3 : pre.length / 5 * 3];
				i--;
			}
			
			// In Straight3 mode play.length equals pre.length, so this records i just after the
			// first triple.
			if(z == pre.length - 4)
				cursor = i;
			
			// With only three slots left, the triple at i..i-2 completes the run; cursor wraps to
			// the last index if too few ranks up to 11 remain above its card for another run this
			// long.
			if(z == 2) {
				play[z] = cards[i];
				play[z - 1] = cards[i - 1];
				play[z - 2] = cards[i - 2];
				
				if(11 - cards[cursor] % 13 < (pre.length % 4 == 0 ? pre.length / 4 - 1 : pre.length / 5 - 1))
					cursor = cards.length - 1;
				
				// In Screw mode the run is removed from cards so that collectCombos picks kickers
				// from the rest.
				if(mode == HandEvaluator.Screw)
					cards = excludeCards(play);
				
				return play;
			}
		}
		return null;
	}
	
	/**
	 * Non-null only when the group collectGroups lands on is a bomb; if it lands on a smaller
	 * group, cursor still advances and this returns null.
	 */
	private int[] findBombs() {
		collectGroups();
		if(bombs.length > 0)
			return bombs;
		return null;
	}
	
	/**
	 * A bomb wins over a triple; in Double2 mode the triple is removed from cards so that kickers
	 * come from the rest.
	 */
	private int[] findTriplesOrBombs() {
		int[] plays = null;
		collectGroups();
		
		if(triples.length > 0) plays = triples;
		if(bombs.length > 0) return bombs;
		if(triples.length > 0 && plays != null && mode == HandEvaluator.Double2) cards = excludeCards(plays);
		
		return plays;
	}
	
	/**
	 * A bomb (4 cards) or the joker pair (2) is returned bare. A triple gets one single for a
	 * four-card previous play or one pair for a five-card one, placed ahead of the triple when
	 * higher-ranked and after it otherwise.
	 */
	private int[] findTripleWithKickers() {
		int[] plays = null; int[] temp;
			if((temp = findTriplesOrBombs()) != null) {
				if(temp.length == 4 || temp.length == 2) {
					plays = temp;
				} else {
					if(previous.length == 4) {
						if(kicker == null)
							kicker = collectCombos(1, 1);
						int[] trio = temp;
						temp = new int[4];
						if(kicker != null) {
							if(kicker[0] % 13 > trio[0] % 13) {
								temp[0] = kicker[0];
								for(int i = 0; i < trio.length; i++)
									temp[i + 1] = trio[i];
							} else {
								temp[3] = kicker[0];
								for(int i = 0; i < trio.length; i++)
									temp[i] = trio[i];
							}
						}
					}
					if(previous.length == 5) {
						if(kicker == null)
							kicker = collectCombos(2, 2);
						int[] trio = temp;
						temp = new int[5];
						if(kicker != null) {
								if(kicker[0] % 13 > trio[0] % 13) {
									temp[0] = kicker[0];
									temp[1] = kicker[1];
									for(int i = 0; i < trio.length; i++)
										temp[i + 2] = trio[i];
								} else {
									temp[3] = kicker[0];
									temp[4] = kicker[1];
									for(int i = 0; i < trio.length; i++)
										temp[i] = trio[i];
								}
						}
					}
					// Rejects temp when its first card has rank 0, which includes the zero-filled
					// array left when no kicker was found.
					cards = originalCards;
					if(temp[0] % 13 != 0)
						plays = temp;
				}
			}
		return plays;	
	}
	
	/**
	 * Builds a run of single cards, one per rank, starting from cursor; start cards not above the
	 * rank of previous's last element are skipped.
	 */
	private int[] findStraight() {
		int[] real = new int[previous.length];
		int z = previous.length - 1;
		int i = cursor;
		int[] comparePrev = previous;
		
		while(i > 0 && cards[i] <= 51 && cards[i] % 13 != 12) {
			if((cards[i] > 51 ? cards[i] : cards[i] % 13) <= (comparePrev[comparePrev.length - 1] % 13)) {
				i--;
				continue;
			}
			
			// Looks up to four places ahead for the next rank, stepping over as many as three
			// duplicates of the current rank.
			if(cards[i] % 13 + 1 == cards[i-1] % 13) {
				real[z] = cards[i];
				z--;
				i--;
			}
			else if(i > 1 && cards[i] % 13 + 1 == cards[i-2] % 13) {
				real[z] = cards[i];
				z--;
				i-=2;
			}
			else if(i > 2 && cards[i] % 13 + 1 == cards[i-3] % 13) {
				real[z] = cards[i];
				z--;
				i-=3;
			}
			else if(i > 3 && cards[i] % 13 + 1 == cards[i-4] % 13) {
				real[z] = cards[i];
				z--;
				i-=4;
			}
			else {
				// A gap restarts the run one card further up.
				if(z > 0) {
					z = previous.length - 1;
					real = new int[previous.length];
					i--;
				}
			}
			// Records the position after the first card so that the next call starts from the next
			// rank.
			if(z == previous.length - 2)
				cursor = i;
			
			// The last card fills slot 0. If fewer than length-1 ranks up to 11 remain above
			// cursor's card, cursor wraps; for example, length 5 with cursor on rank 8 gives 11-8
			// = 3 < 4.
			if(z <= 0 && cards[i] < 52) {
				if(cards[i] % 13 < 12) {
					real[z] = cards[i];
					if(11 - cards[cursor] % 13 < previous.length - 1)
						cursor = cards.length - 1;
					return real;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same scheme with pairs, always starting from the lowest card; the pair of rank r+1 may come
	 * after zero, one or two leftover cards of rank r.
	 */
	private int[] findPairRun() {
		int[] real = new int[previous.length];
		int z = previous.length - 1;
		int i = cards.length - 1;
		int[] comparePrev = previous;
		
		while(i > 0 && cards[i] <= 51 && cards[i] % 13 != 12) {
			if(cards[i] % 13 <= comparePrev[comparePrev.length - 1] % 13) {
				i--;
				continue;
			}
			
			if(i > 2 && cards[i] % 13 == cards[i-1] % 13 && cards[i] % 13 + 1 == cards[i-2] % 13 && cards[i-2] % 13 == cards[i-3] % 13) {
				real[z] = cards[i];
				real[z - 1] = cards[i - 1];
				z -= 2;
				i -= 2;
			}
			else if(i > 3 && cards[i] % 13 == cards[i-1] % 13 && cards[i] % 13 + 1 == cards[i-3] % 13 && cards[i-3] % 13 == cards[i-4] % 13) {
				real[z] = cards[i];
				real[z - 1] = cards[i - 1];
				z -= 2;
				i -= 3;
			}
			else if(i > 4 && cards[i] % 13 == cards[i-1] % 13 && cards[i] % 13 + 1 == cards[i-4] % 13 && cards[i-4] % 13 == cards[i-5] % 13) {
				real[z] = cards[i];
				real[z - 1] = cards[i - 1];
				z -= 2;
				i -= 4;
			}
			else {
				if(z > 1) {
					z = previous.length - 1;
					real = new int[previous.length];
					i--;
				}
			}
			// Records i after the first pair; the wrap test uses previous.length/2 - 1, the number
			// of further pairs.
			if(z == previous.length - 3) cursor = i;
			
			if(z == 1 && cards[i] < 52) {
				if(cards[i] % 13 < 12) {
					real[z] = cards[i];
					real[z - 1] = cards[i - 1];
					if(11 - cards[cursor] % 13 < previous.length / 2 - 1) {
						cursor = cards.length - 1;
					}
					return real;
				}
			}
		}
		return null;
	}
	
	/**
	 * Copies cards in order without the cards in exclude; the result length assumes each excluded
	 * card occurs once. A card is kept only when the inner loop reaches the last exclude entry
	 * without a match.
	 */
	private int[] excludeCards(int[] exclude) {
		int z = 0;
		int[] temp = new int[cards.length - exclude.length];
		
		for(int i = 0; i < cards.length; i++) {
			boolean found = true;
			
			for(int h = 0; h < exclude.length; h++) {
				if(cards[i] == exclude[h]) {
					break;
				}
				if(h == exclude.length - 1) {
					found = false;
				}
			}
			if(!found) {
				temp[z] = cards[i];
				z++;
			}
		}
		return temp;
	}
	
	/**
	 * Rescans the whole hand from the lowest card, ignoring cursor and phase, and records groups
	 * while each array holds fewer than desiredCount cards. The kicker is the first desiredCount
	 * cards of singles, pairs, triples and then bombs (pairs onward for amountType 2), so a larger
	 * group may be split; pairs of ranks 3 and 5 with collectCombos(4, 2) give those four cards.
	 */
	private int[] collectCombos(int desiredCount, int amountType) {
		singles = new int[0];
		pairs = new int[0];
		triples = new int[0];
		bombs = new int[0];
		
		for(int c = cards.length - 1; c >= 0; c--) {
			int val = cards[c] > 51 ? cards[c] : cards[c] % 13;
			
			// In mode 1 only cards above previous[0] are kept.
			if(mode == 1 && val <= (previous[0] > 51 ? previous[0] : previous[0] % 13))
				continue;
			
			if(c > 0 && val == (cards[c-1] > 51 ? cards[c-1] : cards[c-1] % 13)) {
				if(c > 1 && val == (cards[c-2] > 51 ? cards[c-2] : cards[c-2] % 13)) {
					if(c > 2 && val == (cards[c-3] > 51 ? cards[c-3] : cards[c-3] % 13)) {
						if(c == 3 || (c > 3 && val != (cards[c-4] > 51 ? cards[c-4] : cards[c-4] % 13))) {
							if(bombs.length < desiredCount) {
								bombs = growArray(bombs, 4);
								for(int i = 0; i < 4; i++)
									bombs[i] = cards[c - 3 + i];
							}
							c -= 3;
						}
					}
					else {
						if(triples.length < desiredCount) {
							triples = growArray(triples, 3);
							for(int i = 0; i < 3; i++)
								triples[i] = cards[c - 2 + i];
						}
						c -= 2;
					}
				}
				else {
					if(pairs.length < desiredCount) {
						pairs = growArray(pairs, 2);
						pairs[1] = cards[c];
						pairs[0] = cards[c - 1];
					}
					c--;
				}
			}
			else if(amountType == 1) {
				if(singles.length < desiredCount) {
					singles = growArray(singles, 1);
					singles[0] = cards[c];
				}
				// Stops scanning once enough singles are taken.
				if(singles.length == desiredCount) break;
			}
			
			if(c == 1 && val == (cards[c-1] > 51 ? cards[c-1] : cards[c-1] % 13)) break;
		}
		
		int[] combos = null;
		
		if(amountType == 1) {
			if(singles.length + pairs.length + triples.length + bombs.length >= desiredCount) {
				combos = new int[desiredCount];
				for(int i = 0; i < desiredCount; i++) {
					if(i < singles.length) combos[i] = singles[i];
					else if(i < singles.length + pairs.length) combos[i] = pairs[i - singles.length];
					else if(i < singles.length + pairs.length + triples.length) combos[i] = triples[i - singles.length - pairs.length];
					else if(i < singles.length + pairs.length + triples.length + bombs.length) combos[i] = bombs[i - singles.length - pairs.length - triples.length];
				}
			}
		}
		else if(pairs.length + triples.length + bombs.length >= desiredCount) {
			combos = new int[desiredCount];
			for(int i = 0; i < desiredCount; i++) {
				if(i < pairs.length) combos[i] = pairs[i];
				else if(i < pairs.length + triples.length) combos[i] = triples[i - pairs.length];
				else if(i < pairs.length + triples.length + bombs.length) combos[i] = bombs[i - pairs.length - triples.length];
			}
		}
		
		// On failure the hand is restored for callers that narrowed it.
		if(combos == null)
			cards = originalCards;
		
		return combos;
	}

	/**
	 * Scans from cursor toward index 0 for the first group of the current phase size that beats
	 * previous, moving to the next phase each time a pass ends. mode also limits which groups are
	 * recorded: singles only in mode 1, pairs below mode 3, triples below mode 6, and bombs in any
	 * mode.
	 */
	private void collectGroups() {
		singles = new int[0];
		pairs = new int[0];
		triples = new int[0];
		bombs = new int[0];
		
		boolean done = false;
		
		// phase cycles through singles (1), pairs (2), triples (3) and bombs (4) until a group is found
		while(!done)
		{ 
			for(int c = cursor; c >= 0; c--) {
				int val = cards[c] > 51 ? cards[c] : cards[c] % 13;
				
				// In Double2 mode the rank to beat is previous[2]'s; otherwise it is
				// previous[0]'s, with jokers keeping their full value.
				int compare = mode == HandEvaluator.Double2 ? previous[2] % 13 : previous[0] > 51 ? previous[0] : previous[0] % 13;
				
				// phase never exceeds 4, so this skips cards not above compare except in the bomb
				// phase outside FQ mode, where a bomb of any rank counts. Example: mode 2 with
				// previous rank 3 records nothing in phase 1, then phase 2 takes the lowest pair
				// above rank 3.
				if(!(phase >= 4 && (phase != 4 || mode != HandEvaluator.FQ)) && val <= compare) {
					if(c == 0)
						cursor = c - 1;
					if(!found && phase == 4 && c == 0 && singles.length == 0 && pairs.length == 0 && triples.length == 0 && bombs.length == 0)
						done = true;
					
					continue;
				}
				
				if(c > 0 && val == (cards[c-1] > 51 ? cards[c-1] : cards[c-1] % 13)) {
					if(c > 1 && val == (cards[c-2] > 51 ? cards[c-2] : cards[c-2] % 13)) {
						if(c > 2 && val == (cards[c-3] > 51 ? cards[c-3] : cards[c-3] % 13)) {
							if(c == 3 || (c > 3 && val != (cards[c-4] > 51 ? cards[c-4] : cards[c-4] % 13))) {
								if(phase == 4) {
									bombs = growArray(bombs, 4);
									for(int i = 0; i < 4; i++)
										bombs[i] = cards[c - 3 + i];
								}
								c -= 3;
							}
						}
						else {
							if(mode < 6 && phase == 3) {
								triples = growArray(triples, 3);
								for(int i = 0; i < 3; i++)
									triples[i] = cards[c - 2 + i];
							}
							c -= 2;
						}
					}
					else {
						if(mode < 3 && phase == 2) {
							pairs = growArray(pairs, 2);
							pairs[1] = cards[c];
							pairs[0] = cards[c - 1];
						}
						c--;
					}
				}
				else if(mode == 1 && phase == 1) {
					singles = growArray(singles, 1);
					singles[0] = cards[c];
				}
				
				// both jokers count as a bomb
				if(phase == 4 && c > 0 && val == 52 && cards[c - 1] == 53) {
					bombs = growArray(bombs, 2);
					for(int i = 0; i < 2; i++)
						bombs[i] = cards[c - 1 + i];
				}
				
				if(singles.length > 0 || pairs.length > 0 || triples.length > 0 || bombs.length > 0) {
					done = true;
					found = true;
					// The next call resumes just above this group.
					cursor = c - 1;
					break;
				}

				if(!found && phase == 4 && c == 0 && singles.length == 0 && pairs.length == 0 && triples.length == 0 && bombs.length == 0)
					done = true;
				if(c == 0)
					cursor = c - 1;
			}
			
			// A finished pass wraps cursor and moves to the next group size, going from 4 back to
			// 1.
			if(cursor < 0) {
				cursor = cards.length - 1;
				phase++;
				
				if(phase > 4)
					phase = 1;
			}
		}
	}
}
