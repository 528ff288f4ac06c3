/*
 * Keeps named sets of key-to-Value records in memory and persists each set as one record in a
 * record store of the same name. exists selects the current name that load, save, delete, put, get
 * and remove act on; checkSelected makes them throw error 2 before a name is chosen, except
 * delete, which swallows it. The stored format is an int count, then for each entry a UTF key and
 * a tagged value: 1 boolean, 2 int, 3 UTF string, 5 short length followed by nested values, any
 * other tag null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class SaveDataManager {
	private static HashTable records = new HashTable();
	private static String currentName;

	/**
	 * Selects the name even when the store is missing, so a later save creates it; returns true
	 * only if opening without create succeeds.
	 */
	public static boolean exists(String name) {
		if(name == null) throw new EngineException(2, "Data name isn't null"); 
		currentName = name;

		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			store.closeRecordStore();
			System.gc();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	private static void checkSelected() {
		if(currentName == null) throw new EngineException(2, "Haven't select data");
	}

	public static void delete() {
		try {
			checkSelected();
			records.remove(currentName);
			RecordStore.deleteRecordStore(currentName);
		}
		catch (Exception e) {}
	}

	public static boolean load() {
		checkSelected();
		return readRecords(currentName);
	}

	public static boolean save() {
		checkSelected();
		return writeRecords(currentName);
	}

	/**
	 * The new empty table replaces any cached one before reading, so on failure the name maps to
	 * an empty or partly filled set and false is returned. Only record 1 is read.
	 */
	private static boolean readRecords(String dataName) {
		HashTable currentRecords = new HashTable();
		records.put(dataName, currentRecords);
		RecordReader reader = new RecordReader();

		try {
			RecordStore store = RecordStore.openRecordStore(dataName, false);
			try {
				reader.buffer = new ByteArrayInputStream(store.getRecord(1));
				reader.input = new DataInputStream(reader.buffer);
			}
			finally {
				store.closeRecordStore();
			}
			System.gc();

			DataInputStream input = reader.input;

			// A count of zero or less reads no entries.
			for(int i = input.readInt(); i > 0; i--) {
				String key = input.readUTF();
				Value value = new Value();
				readValue(value, input);
				currentRecords.put(key, value);
			}

			return true;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			reader.release();
		}
	}

	private static void readValue(Value value, DataInputStream input) throws IOException {
		switch(input.readByte()) {
			case 1:
				value.setBool(input.readBoolean());
			break;

			case 2:
				value.setInt(input.readInt());
			break;

			case 3:
				value.setString(input.readUTF());
			break;

			case 5:
				short len = input.readShort();
				ObjectList array = new ObjectList();

				for(int i = 0; i < len; i++) {
					Value v = new Value();
					readValue(v, input);
					array.add(v);
				}

				value.setArray(array);
			break;

			default:
				value.setNull();
		}
	}

	private static boolean writeRecords(String dataName) {
		// Null when nothing was loaded or put for this name; reading its size then throws, and
		// save returns false.
		HashTable currentRecords = (HashTable) records.get(dataName);
		ByteWriter writer = new ByteWriter();

		try {
			writer.name = dataName;
			writer.shared = true;
			writer.bytes = new ByteArrayOutputStream(1024);
			writer.output = new DataOutputStream(writer.bytes);
			DataOutputStream output = writer.output;
			HashEnumerator it = new HashEnumerator(currentRecords, true);
			output.writeInt(currentRecords.size);

			while(it.hasMoreElements()) {
				String key = (String) it.nextElement();
				output.writeUTF(key);
				writeValue((Value) currentRecords.get(key), output);
			}

			RecordStore store = null;

			try {
				// Creates the store if missing, with AUTHMODE_ANY when shared. It is not writable by
				// other suites.
				store = RecordStore.openRecordStore(writer.name, true,
						writer.shared ? RecordStore.AUTHMODE_ANY : RecordStore.AUTHMODE_PRIVATE, false);
				byte[] data = writer.bytes.toByteArray();

				// A fresh store gets its first record through addRecord; later saves overwrite
				// record 1, the one readRecords reads.
				if(store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			}
			finally {
				store.closeRecordStore();
			}

			return true;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			writer.close();
		}
	}

	/**
	 * Tags mirror readValue; kinds not listed write tag 0, which reads back as null.
	 */
	private static void writeValue(Value value, DataOutputStream output) throws IOException {
		switch(value.kind) {
			case Value.number:
				output.writeByte(2);
				output.writeInt(value.num);
			break;

			case Value.boolen:
				output.writeByte(1);
				output.writeBoolean(value.isTrue());
			break;

			case Value.string:
				output.writeByte(3);
				output.writeUTF((String) value.value);
			break;

			case Value.arrays:
				output.writeByte(5);
				ObjectList array = (ObjectList) value.value;
				output.writeShort(array.size);

				for(int i = 0; i < array.size; i++)
					writeValue((Value) array.items[i], output);
			break;

			default:
				output.writeByte(0);
		}
	}

	public static void put(String key, Value value) {
		checkSelected();
		HashTable currentRecords = (HashTable) records.get(currentName);

		if(currentRecords == null) {
			currentRecords = new HashTable();
			records.put(currentName, currentRecords);
		}

		currentRecords.put(key, new Value(value));
	}

	/**
	 * Throws when the current name has no cached set, that is, before load or put.
	 */
	public static Value get(String key) {
		checkSelected();
		return (Value) ((HashTable) records.get(currentName)).get(key);
	}

	public static void remove(String key) {
		checkSelected();
		((HashTable) records.get(currentName)).remove(key);
	}
}
