package com.npc.lib;

/**
 * STAND-IN for the vendor's SMS billing library (com.npc.lib.SMSLib), which no registry serves.
 * Billing is not rebuilt: it answers unpaid, no limit reached and no price set. Only a test may
 * make it answer paid, by setting paid.
 */
public class SMSLib {

	/** Set by tests only. */
	public static boolean paid;

	public boolean pay() {
		return paid;
	}

	public boolean prepay(int a, int b) {
		return paid;
	}

	public boolean isLimit() {
		return false;
	}

	public int getPrice(int i) {
		return 0;
	}
}
