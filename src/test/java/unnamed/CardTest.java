/*
 * Exercises the card game two ways: through Scene1's script calls, which ScriptWriter.invoke runs
 * by number, and directly against HandEvaluator's static state, HandHinter, CardSolver and Game.
 * setUp builds one Scene1 that every test shares, so each round test begins with NEW and START
 * instead of relying on test order. The helpers h and key turn rank lists into card numbers, so
 * expected plays can be written by rank and compared with assertArrayEquals. play and move reset
 * HandEvaluator's mode and previous play before each sequence, because that state is static and
 * outlives a test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.HandEvaluator.*;

import org.junit.BeforeClass;
import org.junit.Test;

import engine.GsMIDlet;

/** The card game: a round through ScriptObject's script calls, then the rules it rests on. */
public class CardTest {
	/**
	 * The script calls the tests use, each an int that ScriptWriter.invoke resolves on the scene;
	 * the names say what each call is used for here.
	 */
	static final int STATE = -1905154170, SCORE = -1793471421, SET_LEVEL = -1440501189, MARKS = -1075282921,
			MESSAGE = -745353566, NEW = -499542653, MOVES = -65790063, SET_HAND = 13809292, MATCH = 414439843,
			HAND = 755636255, START = 761236458, STOP = 804785628, UPDATE = 1542018316, BOTTOM = 1779886358,
			LEVEL = 2027670020;
	/**
	 * Shared by all tests, so its level, hands and state carry over unless a test calls NEW and
	 * START first.
	 */
	static Scene1 scene;

	@BeforeClass
	public static void setUp() {
		// The emulator must be running before GsMIDlet and GameScreen are built, because they use
		// the lcdui classes it supplies.
		Emulator.start();
		scene = new Scene1(new GameScreen(new GsMIDlet()));
	}

	/** Cards of the given ranks in distinct suits (13, 14: the jokers), sorted as a hand. */
	static int[] h(int... ranks) {
		// seen counts each rank so far, so repeated ranks get distinct cards: a first 5 is 5, a
		// second is 5 + 13 = 18 and a third is 31. The jokers skip seen and become 39 + 13 = 52
		// and 39 + 14 = 53.
		int[] seen = new int[15], c = new int[ranks.length];
		for (int i = 0; i < c.length; i++)
			c[i] = ranks[i] > 12 ? 39 + ranks[i] : ranks[i] + 13 * seen[ranks[i]]++;
		// Handlers.sort puts the cards in the order the game keeps hands in, so results from HAND
		// and MOVES compare element by element.
		Handlers.sort(c);
		return c;
	}

	static Value call(int hash, Object... args) {
		return ScriptWriter.invoke(scene, hash, args);
	}

	static int num(int hash, Object... args) {
		return call(hash, args).num;
	}

	static int[] cards(int hash, Object... args) {
		// The result is an ObjectList of Values; size entries of items are copied, taking each
		// Value's num as a card number.
		ObjectList list = call(hash, args).getArray();
		int[] c = new int[list.size];
		for (int i = 0; i < c.length; i++)
			c[i] = ((Value) list.items[i]).num;
		return c;
	}

	static String text(int hash) {
		return call(hash).getString();
	}

	/** A new round at level 2 where the player (seat 0) is the lord, with small known hands. */
	static void deal() {
		call(NEW);
		call(SET_LEVEL, 2);
		// Which seat leads depends on the deal, so START is repeated until the player's seat holds
		// the lead (state PLAYER); only then do the hands below give a known round.
		do
			call(START);
		while (num(STATE) != Session.PLAYER);
		// The dealt hands are then replaced: seat 0 gets ranks 12, 5, 5, 3, seat 1 gets 9, 4 and
		// seat 2 gets 10, 8, 8, 2.
		call(SET_HAND, 0, h(12, 5, 5, 3));
		call(SET_HAND, 1, h(9, 4));
		call(SET_HAND, 2, h(10, 8, 8, 2));
	}

	@Test
	public void startRoundAndReadHands() {
		call(NEW);
		call(SET_LEVEL, 3);
		call(START);
		assertEquals(3, num(LEVEL));
		int[] bottom = cards(BOTTOM);
		// Shared across all three seats, so a card number dealt twice fails the test wherever the
		// duplicate lands.
		boolean[] seen = new boolean[54];
		int lords = 0;
		for (int seat = 0; seat < 3; seat++) {
			int[] hand = cards(HAND, seat);
			int[] sorted = hand.clone();
			Handlers.sort(sorted);
			assertArrayEquals(sorted, hand);
			for (int c : hand) {
				assertFalse(seen[c]);
				seen[c] = true;
			}
			// A 20-card hand is 17 plus the three bottom cards, so that seat is the lord and must
			// hold every bottom card.
			if (hand.length == 20) {
				lords++;
				for (int b : bottom)
					assertTrue(seen[b]);
				// the lord leads
				assertEquals(seat == 0 ? Session.PLAYER : Session.COMPUTER, num(STATE));
			} else
				assertEquals(17, hand.length);
		}
		assertEquals(1, lords);
		assertEquals(3, bottom.length);
		assertTrue(text(MESSAGE).length() > 0);
	}

	@Test
	public void playLegalAndIllegalCards() {
		deal();
		assertEquals(FAIL, num(MATCH, h(5, 3))); // no kind
		assertEquals(FAIL, num(MATCH, h(7))); // not in the hand
		assertEquals(FAIL, num(MATCH, new int[0])); // a lead cannot pass
		assertEquals(Q, num(MATCH, h(3)));
		// An accepted lead moves the card from the hand into MOVES and hands the turn to the
		// computer.
		assertArrayEquals(h(3), cards(MOVES));
		assertArrayEquals(h(12, 5, 5), cards(HAND, 0));
		assertEquals(Session.COMPUTER, num(STATE));
		assertEquals(FAIL, num(MATCH, h(12))); // not the player's turn
	}

	@Test
	public void computerSeatsPlayHintAndWin() {
		deal();
		num(MATCH, h(3));
		// Seat 1, holding 9 and 4, answers the 3 with its lowest higher single, 4; seat 2 then
		// answers with 10.
		call(UPDATE);
		assertArrayEquals(h(4), cards(MOVES));
		assertEquals("Seat 1 plays", text(MESSAGE));
		call(UPDATE);
		assertArrayEquals(h(10), cards(MOVES));
		assertEquals(Session.PLAYER, num(STATE));
		// MARKS is the player's hint: from 12, 5, 5 only the 12 beats the 10, and playing it is
		// accepted as a single.
		assertArrayEquals(h(12), cards(MARKS));
		assertEquals(Q, num(MATCH, cards(MARKS)));
		// Seat 1 is left with 9 and seat 2 with 8, 8, 2; neither beats the 12, so both pass.
		call(UPDATE);
		call(UPDATE);
		assertEquals("Seat 2 passes", text(MESSAGE));
		// after two passes the player leads again
		assertEquals(0, cards(MOVES).length);
		assertEquals(0, cards(MARKS).length);
		// The pair of 5s empties the player's hand, which wins the round; SCORE then reads 2 in
		// this round at level 2.
		assertEquals(PQ, num(MATCH, h(5, 5)));
		assertEquals(Session.WON, num(STATE));
		assertEquals(2, num(SCORE));
		assertEquals("You win", text(MESSAGE));
		call(STOP);
		assertEquals(Session.IDLE, num(STATE));
	}

	/** Whole rounds run to a winner; every computer play is one HandEvaluator took from its hand. */
	@Test
	public void wholeRoundsRunToAWinner() {
		call(NEW);
		call(SET_LEVEL, 1);
		for (int round = 0; round < 10; round++) {
			call(START);
			int state, steps = 0;
			while ((state = num(STATE)) == Session.PLAYER || state == Session.COMPUTER) {
				// Bounds each round at 400 steps, so a round that stops advancing fails instead of
				// looping forever.
				assertTrue(++steps < 400);
				if (state == Session.COMPUTER) {
					// The drop in the sum of hand sizes is the number of cards the computer seat
					// just played; when it is positive, the evaluator's last result must be a kind
					// (above 0), and MOVES must hold exactly that many cards.
					int before = total();
					call(UPDATE);
					int played = before - total();
					if (played > 0) {
						assertTrue(getResult() > 0);
						assertEquals(played, cards(MOVES).length);
					}
				} else {
					int[] marks = cards(MARKS);
					// The hint is played when MATCH accepts it. Otherwise a pass is tried (only
					// then, since && short-circuits), and if MATCH answers anything but 0 to the
					// pass, the hand's last card in sort order is played as a single, which must
					// be accepted.
					if ((marks.length == 0 || num(MATCH, marks) <= 0) && num(MATCH, new int[0]) != 0) {
						int[] hand = cards(HAND, 0);
						assertEquals(Q, num(MATCH, new int[] { hand[hand.length - 1] }));
					}
				}
			}
			assertTrue(state == Session.WON || state == Session.LOST);
			// The product is zero only if at least one seat has emptied its hand.
			assertTrue(cards(HAND, 0).length * cards(HAND, 1).length * cards(HAND, 2).length == 0);
		}
		call(STOP);
	}

	/** A plane led with a single kicker above it and one below: the hint is a plane of eight that match takes. */
	@Test
	public void hintPlaneWithKickersOnBothSides() {
		call(NEW);
		int first;
		do {
			call(START);
			first = num(STATE);
			// Seat 2's hand is set to fixed card numbers before each UPDATE. The loop ends when a
			// computer seat led and one UPDATE gave the turn to the player; since seat 2 plays
			// just before seat 0, the lead then came from that hand.
			call(SET_HAND, 2, new int[] { 35, 41, 28, 2, 40, 27, 14, 13, 51, 38 });
			call(UPDATE);
		} while (first != Session.COMPUTER || num(STATE) != Session.PLAYER);
		// The player's hand is set after the lead, and the hint read from MARKS must be an
		// eight-card play that MATCH accepts as a Screw.
		call(SET_HAND, 0, new int[] { 22, 9, 32, 6, 30, 17, 4, 29, 16, 3, 39 });
		int[] hint = cards(MARKS);
		assertEquals(8, hint.length);
		assertEquals(Screw, num(MATCH, hint));
	}

	/**
	 * Sum of all three seats' hand sizes, each read through HAND.
	 */
	static int total() {
		return cards(HAND, 0).length + cards(HAND, 1).length + cards(HAND, 2).length;
	}

	/** Resets HandEvaluator, plays each set in turn and answers the last result. */
	static int play(int[]... sets) {
		// With no sets this only resets the evaluator, as move and evaluateKeepsTheRoundsKind use
		// it. Every play is evaluated for seat 1.
		setMode(FAIL);
		setPrevious(null);
		for (int[] s : sets)
			evaluate(s, 1);
		return getResult();
	}

	@Test
	public void evaluateEachKind() {
		// For row i, kinds[i] is expected both when the lead is played alone and when the second
		// play beats it; the third play must FAIL. Both rows with a three and kickers report
		// Double2.
		int[][][] rows = { // lead, a play that beats it, one that does not
				{ h(5), h(9), h(3) }, { h(5, 5), h(9, 9), h(3, 3) }, { h(5, 5, 5), h(9, 9, 9), h(3, 3, 3) },
				{ h(5, 5, 5, 2), h(9, 9, 9, 1), h(3, 3, 3, 12) }, { h(5, 5, 5, 2, 2), h(9, 9, 9, 1, 1), h(3, 3, 3, 12, 12) },
				{ h(5, 5, 5, 5), h(9, 9, 9, 9), h(3, 3, 3, 3) }, { h(8, 7, 6, 5, 4), h(9, 8, 7, 6, 5), h(7, 6, 5, 4, 3) },
				{ h(6, 6, 5, 5, 4, 4), h(7, 7, 6, 6, 5, 5), h(5, 5, 4, 4, 3, 3) },
				{ h(5, 5, 5, 4, 4, 4), h(9, 9, 9, 8, 8, 8), h(3, 3, 3, 2, 2, 2) },
				{ h(5, 5, 5, 4, 4, 4, 2, 1), h(9, 9, 9, 8, 8, 8, 3, 2), h(3, 3, 3, 2, 2, 2, 1, 0) },
				{ h(5, 5, 5, 5, 2, 1), h(9, 9, 9, 9, 3, 2), h(3, 3, 3, 3, 2, 1) } };
		int[] kinds = { Q, PQ, TQ, Double2, Double2, FQ, Straight, Straight2, Straight3, Screw, Sickle };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(kinds[i], play(rows[i][0]));
			assertEquals(kinds[i], play(rows[i][0], rows[i][1]));
			assertEquals(FAIL, play(rows[i][0], rows[i][2]));
		}
		// A single 13 beats a 12 but not a 14; a four beats a pair; the 13 and 14 together beat a
		// four and report FF, while no four beats them.
		assertEquals(Q, play(h(12), h(13)));
		assertEquals(FAIL, play(h(14), h(13)));
		assertEquals(FQ, play(h(12, 12), h(3, 3, 3, 3)));
		assertEquals(FF, play(h(9, 9, 9, 9), h(13, 14)));
		assertEquals(FAIL, play(h(13, 14), h(12, 12, 12, 12)));
	}

	/** Plays of another kind than the round's, or with a joker in a run or group, are refused; a higher four or plane beats. */
	@Test
	public void evaluateKeepsTheRoundsKind() {
		int[][][] rows = { // lead, a play of another kind of the same length
				{ h(5, 5, 5, 2, 2), h(9, 8, 7, 6, 5) }, { h(6, 6, 5, 5, 4, 4), h(9, 8, 7, 6, 5, 4) },
				{ h(8, 7, 6, 5, 4, 3), h(9, 9, 8, 8, 7, 7) }, { h(8, 7, 6, 5, 4, 3), h(9, 9, 9, 9, 3, 2) },
				{ h(6, 6, 5, 5, 4, 4), h(9, 9, 9, 9, 3, 2) } };
		for (int[][] row : rows)
			assertEquals(FAIL, play(row[0], row[1]));
		// Six cards that form no kind are refused even as a lead.
		assertEquals(FAIL, play(h(6, 6, 5, 5, 4, 3)));
		// These arrays are written out instead of built with h, so the joker (52 or 53 in h's
		// numbering) sits last among pairs or a run, and the play is still refused.
		assertEquals(FAIL, play(new int[] { 3, 16, 2, 15, 1, 53 }));
		assertEquals(FAIL, play(new int[] { 5, 4, 3, 2, 1, 52 }));
		// a joker is no third or fourth card of rank 1 or 0
		assertEquals(FAIL, play(h(14, 1, 1, 0)));
		assertEquals(FAIL, play(h(14, 13, 0, 0)));
		assertEquals(FAIL, play(h(14, 1, 1, 1, 0, 0)));
		// a higher four with kickers, or plane, beats one whose kickers sit elsewhere
		assertEquals(Sickle, play(h(10, 9, 5, 5, 5, 5), h(8, 8, 8, 8, 7, 4)));
		assertEquals(Sickle, play(h(12, 12, 10, 10, 1, 1, 1, 1), h(5, 5, 3, 3, 2, 2, 2, 2)));
		assertEquals(Screw, play(h(12, 12, 11, 11, 5, 5, 5, 4, 4, 4), h(7, 7, 7, 6, 6, 6, 1, 1, 0, 0)));
		// mode zero is no round kind, so a single leads
		play();
		setMode(0);
		evaluate(h(5), 1);
		assertEquals(Q, getResult());
	}

	@Test
	public void hintPerMode() {
		// Each hint is compared through key, so only its ranks matter and not which suits the
		// hinter picked.
		int[][][] rows = { // previous play, hand, first hint (none: empty)
				{ h(4), h(12, 9, 7, 7, 2), h(9) }, { h(4, 4), h(12, 9, 9, 7, 7, 2), h(7, 7) },
				{ h(4, 4, 4), h(12, 9, 9, 9, 7, 7, 2), h(9, 9, 9) },
				{ h(4, 4, 4, 1), h(12, 9, 9, 9, 7, 7, 2), h(9, 9, 9, 2) },
				{ h(4, 4, 4, 1, 1), h(12, 9, 9, 9, 7, 7, 2), h(9, 9, 9, 7, 7) },
				{ h(4, 4, 4, 4), h(12, 9, 9, 9, 9, 7, 7, 2), h(9, 9, 9, 9) },
				{ h(8, 7, 6, 5, 4), h(12, 10, 9, 8, 7, 6, 5, 2), h(9, 8, 7, 6, 5) },
				{ h(6, 6, 5, 5, 4, 4), h(12, 9, 9, 8, 8, 7, 7, 2), h(9, 9, 8, 8, 7, 7) },
				{ h(5, 5, 5, 4, 4, 4), h(12, 9, 9, 9, 8, 8, 8, 2), h(9, 9, 9, 8, 8, 8) },
				{ h(5, 5, 5, 4, 4, 4, 2, 1), h(12, 9, 9, 9, 8, 8, 8, 3, 2), h(9, 9, 9, 8, 8, 8, 3, 2) },
				{ h(5, 5, 5, 5, 2, 1), h(12, 9, 9, 9, 9, 3, 2), h(9, 9, 9, 9, 3, 2) },
				{ h(5, 5, 5, 4, 4, 4, 3, 3, 2, 2), h(12, 10, 9, 9, 9, 8, 8, 8, 3, 1), h() }, // no kickers
				{ h(5, 5, 5, 4, 4, 4, 3, 3, 2, 2), h(12, 12, 12, 9, 9, 9, 8, 8, 8, 3, 3), h(12, 12, 9, 9, 9, 8, 8, 8, 3, 3) },
				{ h(5, 5, 5, 5, 3, 3, 2, 2), h(9, 9, 9, 9, 3, 2, 1, 0), h(9, 9, 9, 9) },
				{ h(13, 14), h(12, 9, 9, 9, 9, 3, 2), h() }, { h(12), h(11, 9, 3), h() },
				{ h(12), h(11, 9, 9, 9, 9, 3), h(9, 9, 9, 9) },
				// the rocket, or a bomb below the four, goes without kickers
				{ h(12, 7, 1, 1, 1, 1), h(14, 13, 9, 6, 4, 2), h(14, 13) },
				{ h(10, 10, 8, 8, 8, 8, 4, 4), h(12, 9, 9, 6, 6, 2, 2, 2, 2), h(2, 2, 2, 2) } };
		for (int i = 0; i < rows.length; i++) {
			// Playing the previous row's lead sets the evaluator's mode, which the hinter copies
			// through getMode, so this must come before the hinter is built.
			play(rows[i][0]);
			HandHinter hinter = new HandHinter(rows[i][1]);
			hinter.originalCards = rows[i][1];
			hinter.mode = getMode();
			hinter.reset();
			int[] hint = hinter.suggestPlay();
			assertArrayEquals(rows[i][2], hint == null ? h() : key(hint));
		}
	}

	/** The hint's cards as h() gives their ranks, to compare plays by rank. */
	static int[] key(int[] play) {
		// Handlers.key gives each card's rank, and h then rebuilds cards in distinct suits, so two
		// plays of equal ranks give equal arrays.
		int[] r = new int[play.length];
		for (int i = 0; i < r.length; i++)
			r[i] = Handlers.key(play[i]);
		return h(r);
	}

	/** hand plays as seat in a round led by lord, after previous (if any) by seat last; others hold 17. */
	static int[] move(int seat, int lord, int[] hand, int[] previous, int last, int[] partner) {
		// The default 17-card hand: ranks 0 to 12 once, plus a second 0 to 3.
		int[][] hands = { h(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0, 1, 2, 3), null, null };
		// The next seat holds partner when one is given, otherwise the default; the seat after
		// that always holds the default.
		hands[(seat + 1) % 3] = partner == null ? hands[0] : partner;
		hands[(seat + 2) % 3] = hands[0];
		hands[seat] = hand;
		play();
		// After play() resets, previous, if given, is evaluated as seat last's play, so findMove
		// must answer it; with no previous, the seat leads.
		if (previous != null)
			evaluate(previous, last);
		CardSolver solver = new CardSolver(hand, new Deck(hands));
		solver.prepareGame();
		return solver.findMove(seat, lord);
	}

	@Test
	public void solverLeadsAndFollows() {
		assertArrayEquals(h(3), move(0, 0, h(3, 7, 10), null, 0, null)); // lowest single
		assertArrayEquals(h(6, 6), move(0, 0, h(3, 6, 6, 9, 9, 9, 12), null, 0, null));
		assertArrayEquals(h(3, 3), move(0, 0, h(14, 13, 9, 3, 3), null, 0, null)); // a low pair before a single
		assertArrayEquals(h(7), move(0, 0, h(3, 7, 10), h(5), 1, null));
		assertArrayEquals(h(5, 5, 5, 5), move(0, 0, h(5, 5, 5, 5, 3, 8), h(12, 12), 1, null));
		assertArrayEquals(h(9, 9, 9, 1), move(0, 0, h(9, 9, 9, 2, 0, 0, 1), h(4, 4, 4, 1), 1, null));
		// a partner down to one card is left to win; the rocket is never answered
		assertNull(move(1, 0, h(3, 7, 10), h(5), 2, h(6)));
		assertNull(move(0, 0, h(12, 12, 12, 12), h(13, 14), 1, null));
	}

	@Test
	public void analyzeEveryGroup() {
		Game g = new Game(h(14, 13, 12, 12, 12, 11, 11, 11, 11, 10, 10, 9, 9, 9, 8, 8, 8, 7, 7, 6, 5, 4, 3, 2, 2, 1, 1, 0, 0));
		// The 29 cards are split into one of each group plus a single; each list is read as card
		// numbers and compared by rank.
		g.analyze();
		assertTrue(g.analyzed);
		assertArrayEquals(h(14, 13), g.getRocket());
		assertArrayEquals(new int[][] { h(11, 11, 11, 11) }, g.bombs);
		assertArrayEquals(new int[][] { h(9, 9, 9, 8, 8, 8) }, g.getTripleRuns());
		assertArrayEquals(new int[][] { h(12, 12, 12) }, g.getTriples());
		assertArrayEquals(new int[][] { h(2, 2, 1, 1, 0, 0) }, g.getPairRuns());
		assertEquals(1, g.straightCount());
		assertArrayEquals(new int[][] { h(10, 10) }, g.getPairs());
		assertArrayEquals(h(7, 6, 5, 4, 3), key(g.getStraights()[0]));
		assertEquals(7, Handlers.key(g.getSingles()[0]));
		assertEquals(8, g.handCount());
		// lists run low to high
		g = new Game(h(9, 9, 7, 7, 3, 1));
		g.analyze();
		assertArrayEquals(new int[][] { h(7, 7), h(9, 9) }, g.getPairs());
		// Singles come back as card numbers, and h makes a rank's first card equal to the rank, so
		// 1 and 3 are the ranks themselves.
		assertArrayEquals(new int[] { 1, 3 }, g.getSingles());
	}
}
