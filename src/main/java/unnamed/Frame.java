/*
 * Reads one track's entry table and period from a stream, and answers which entry is current at a
 * given time. The table is kept as shorts and charged, at two bytes each, to both the animation
 * and the sys pool.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One track of a layer. Stream order: entry count, nine shorts per entry, then the period. An
 * entry holds its start time, image or animation id, frame or sequence, x and y offsets,
 * direction, time shift, and x and y speeds; entries are sorted by start time.
 */
final class Frame {
	public short[] data;
	public int period;

	public Frame(Animation anim, DataInputStream in) throws IOException {
		data = new short[in.readShort() * 9];
		for(int i = 0; i < data.length; i++)
			data[i] = in.readShort();
		period = in.readShort();
		// Charged to the animation, whose cache frees it, and to the pool as the names are.
		Animation.addSize(anim, data.length << 1);
		ResourcePool.consumeSys(data.length << 1);
	}

	/**
	 * The offset in data of the last entry started at time, or -1 before the first one starts.
	 */
	public int indexOf(int time) {
		int index = -1;
		// The scan stops at the first later start, relying on sorted start times. Example: starts
		// 0, 5 and 9 at time 6 give offset 9, the second entry.
		for(int k = 0; k < data.length && data[k] <= time; k += 9)
			index = k;
		return index;
	}
}
