/*
 * Calls the ranking, verification, payment and SMS-centre built-ins by hash with a Scene2 as host
 * and checks the fixed answers of the services behind them. The ranking outlives its host: a
 * second Scene2 reads the same list.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Ranking, verification, payment and the SMS centre through ScriptObject's calls and the stand-ins. */
public class VendorTest {

	/**
	 * Replaced inside submitScoresAndReadRanking, so later tests use whichever Scene2 was made
	 * last.
	 */
	static ScriptObject host;

	@BeforeClass
	public static void start() {
		Emulator.start();
		host = new Scene2(null); // registers NETLib and SMSLib as the program does
	}

	static Value call(int hash, Object... args) {
		return ScriptWriter.invoke(host, hash, args);
	}

	@Test
	public void submitScoresAndReadRanking() {
		assertEquals(Value._null, call(-485980335).getKind());
		// Each submit answers its rank on that board: ann is first alone, bob with 80 goes above
		// her, cat with 60 lands second, and dan opens board 1 in first place.
		assertEquals(1, call(138931943, 0, "ann", "50", "").getInt());
		assertEquals(1, call(138931943, 0, "bob", "80", "").getInt());
		assertEquals(2, call(138931943, 0, "cat", "60", "").getInt());
		assertEquals(1, call(138931943, 1, "dan", "5", "").getInt());
		// Board 0 is listed by descending score, then board 1, each numbered from 1.
		assertEquals("1. bob 80\n2. cat 60\n3. ann 50\n1. dan 5\n", call(-485980335).getString());
		host = new Scene2(null); // a scene switch registers another
		assertEquals("1. bob 80\n2. cat 60\n3. ann 50\n1. dan 5\n", call(-485980335).getString());
	}

	@Test
	public void verificationAndPaymentRefused() {
		assertEquals(Value._null, call(1230045169, "item").getKind());
		assertNull(call(1281122892));
		assertFalse(call(1069300691).isTrue());
		assertFalse(call(1411807710, 1, 2).isTrue());
		assertFalse(call(1423923356).isTrue());
		assertEquals(0, call(1542364491, 0).getInt());
	}

	@Test
	public void smsCentre() {
		System.clearProperty("wireless.messaging.sms.smsc");
		// A plain number comes back as an int, while no value or the +86 form both give -1.
		assertEquals(-1, call(1484436132).getInt());
		System.setProperty("wireless.messaging.sms.smsc", "13800");
		assertEquals(13800, call(1484436132).getInt());
		System.setProperty("wireless.messaging.sms.smsc", "+8613800100500");
		assertEquals(-1, call(1484436132).getInt());
	}
}
