/*
 * Reads one sequence from the stream: rows of Frames, each Frame reading its own data from the
 * same stream, then event shorts, a looping flag and header shorts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Fields must be read in stream order: row count, then each row's frame count and frames, then
 * events, the looping flag, and four header shorts.
 */
final class Sequence {
	public Frame[][] tiles;
	public short[] events;
	public boolean looping;
	private short[] header;

	public Sequence(Animation anim, DataInputStream in) throws IOException {
		// Counts are signed shorts, so a negative count throws NegativeArraySizeException.
		int rows = in.readShort();
		tiles = new Frame[rows][];

		for(int r = 0; r < rows; r++) {
			int frameCount = in.readShort();
			tiles[r] = new Frame[frameCount];

			for(int c = 0; c < tiles[r].length; c++)
				tiles[r][c] = new Frame(anim, in);
		}

		int itemsLen = in.readShort();
		events = new short[itemsLen];

		for(int r = 0; r < itemsLen; r++)
			events[r] = in.readShort();

		looping = in.readBoolean();
		header = new short[4];

		for(int r = 0; r < 4; r++)
			header[r] = in.readShort();
	}
}
