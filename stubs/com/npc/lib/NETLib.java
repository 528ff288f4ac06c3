package com.npc.lib;

import java.util.Vector;

/**
 * STAND-IN for the vendor's online ranking library (com.npc.lib.NETLib), which no registry
 * serves. It calls no server: it keeps the scores it is given, per type and best first, and
 * answers the ranking as text from them: per type in turn, "place. name score" a line. Its
 * sign-in service is not rebuilt: checkVerify answers not verified (null), verify does nothing.
 */
public class NETLib {

	// Per type: a Vector of String[] { name, score }, best score first; one list for the run,
	// whichever scene gave the scores.
	private static final Vector types = new Vector();

	/** The real library talks to the server at url for the game gameId; this stand-in does not. */
	public NETLib(String url, int gameId) {
	}

	/** Keeps the score under its type; answers its place in that type's list, from 1. */
	public int setScore(int type, String name, String score, String rank) {
		while (types.size() <= type)
			types.addElement(new Vector());
		Vector list = (Vector) types.elementAt(type);
		int i = 0;
		while (i < list.size() && Long.parseLong(((String[]) list.elementAt(i))[1]) >= Long.parseLong(score))
			i++;
		list.insertElementAt(new String[] { name, score }, i);
		return i + 1;
	}

	/** The ranking of every type, best first, or null while no score was given. */
	public String getRankingList() {
		StringBuffer text = new StringBuffer();
		for (int t = 0; t < types.size(); t++) {
			Vector list = (Vector) types.elementAt(t);
			for (int i = 0; i < list.size(); i++) {
				String[] entry = (String[]) list.elementAt(i);
				text.append(i + 1).append(". ").append(entry[0]).append(' ').append(entry[1]).append('\n');
			}
		}
		return text.length() == 0 ? null : text.toString();
	}

	/** Not verified: answers null. */
	public String checkVerify(String item) {
		return null;
	}

	public void verify() {
	}
}
