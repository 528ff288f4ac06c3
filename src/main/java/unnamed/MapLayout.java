package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Fields must be read in stream order: row count, then each row's frame count and frames, then
 * indices, the flag, and four header shorts.
 */
final class MapLayout {
	public Frame[][] tiles;
	public short[] indices;
	public boolean solid;
	private short[] header;

	public MapLayout(Animation anim, DataInputStream in) throws IOException {
		int rows = in.readShort();
		tiles = new Frame[rows][];

		for(int r = 0; r < rows; r++) {
			int race = in.readShort();
			tiles[r] = new Frame[race];

			for(int c = 0; c < tiles[r].length; c++)
				tiles[r][c] = new Frame(anim, in);
		}

		int itemsLen = in.readShort();
		indices = new short[itemsLen];

		for(int r = 0; r < itemsLen; r++)
			indices[r] = in.readShort();

		solid = in.readBoolean();
		header = new short[4];

		for(int r = 0; r < 4; r++)
			header[r] = in.readShort();
	}
}
