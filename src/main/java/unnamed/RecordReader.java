package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Holds the stream over one record during a read. Release closes it, ignores close errors and
 * drops both references.
 */
public final class RecordReader {
	public ByteArrayInputStream buffer;
	public DataInputStream reader;

	public RecordReader() {
	}

	public final void release() {
		try {
			if(reader != null)
				reader.close();

			reader = null;
			buffer = null;
		}
		catch (Exception e) {}

		System.gc();
	}
}
