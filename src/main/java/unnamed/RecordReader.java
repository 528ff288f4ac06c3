/*
 * Holds the buffer and data stream of one record read; release closes the stream, drops both and
 * requests collection.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class RecordReader {
	public ByteArrayInputStream buffer;
	public DataInputStream input;

	public RecordReader() {
	}

	public final void release() {
		try {
			if(input != null)
				input.close();

			input = null;
			buffer = null;
		}
		catch (Exception e) {}

		System.gc();
	}
}
