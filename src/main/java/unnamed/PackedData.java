/*
 * Loads a packed resource into lookup tables and reports its memory use to ResourcePool. load
 * reads a length-prefixed payload, decodes it with Utils.xorInPlace, then reads five sections in
 * order, each prefixed by a short count: standalone strings, a string table, groups of indexes
 * into that table, int groups and short groups. The string table only resolves those indexes and
 * is not kept. Any failure during loading becomes EngineException code 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Holds tables decoded from one packed resource. reset drops the arrays, but the path stays for
 * equals and isFreeable.
 */
public final class PackedData implements Slot {

  private String source;
  private int    size;

  public String[]   strings;
  public String[][] stringGroups;
  public int[][]    intGroups;
  public short[][]  shortGroups;

  public static PackedData load(String path) {
    PackedData d = new PackedData();
    try {
      DataInputStream in = Utils.openResource(path);
      int total = 0;

      // the payload is decoded with the decimal digits of its length as the key
      int length = in.readInt();
      byte[] k = String.valueOf(length).getBytes();
      // Reserves twice the payload length before allocating the buffer; the same amount is handed
      // back through refillSys once every section has been read.
      ResourcePool.consumeSys(length << 1);
      byte[] data = new byte[length];
      in.readFully(data);
      in.close();
      Utils.xorInPlace(data, k);
      DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));

      // Each string is charged at two bytes per char plus 40, e.g. 3 chars cost 46; total collects
      // these charges for getSysSize.
      int size = (int) ds.readShort();
      String[] strings = new String[size];
      for (int i=0; i<strings.length; i++) {
        strings[i] = ds.readUTF();
        size = (strings[i].length() << 1) + 40;
        total += size;
        ResourcePool.consumeSys(size);
      }

      size = (int) ds.readShort();
      String[] stringTbl = new String[size];
      for (int i=0; i<stringTbl.length; i++) {
        stringTbl[i] = ds.readUTF();
        size = (stringTbl[i].length() << 1) + 40;
        total += size;
        ResourcePool.consumeSys(size);
      }

      size = (int) ds.readShort();
      String[][] stringGroups = new String[size][];
      for (int i=0; i<stringGroups.length; i++) {
        size = (int) ds.readShort();
        total += size << 1;
        ResourcePool.consumeSys(size << 1);
        String[] strs = new String[size];
        for (int j=0; j<strs.length; j++)
          strs[j] = stringTbl[(int) ds.readShort()];
        stringGroups[i] = strs;
      }

      size = (int) ds.readShort();
      int[][] intGroups = new int[size][];
      for (int i=0; i<intGroups.length; i++) {
        size = (int) ds.readShort();
        // Charged at four bytes per int; the short sections use two.
        total += size << 2;
        ResourcePool.consumeSys(size << 2);
        int[] ints = new int[size];
        for (int j=0; j<ints.length; j++) ints[j] = ds.readInt();
        intGroups[i] = ints;
      }

      size = (int) ds.readShort();
      short[][] shortGroups = new short[size][];
      for (int i=0; i<shortGroups.length; i++) {
        size = (int) ds.readShort();
        total += size << 1;
        ResourcePool.consumeSys(size << 1);
        short[] sr = new short[size];
        for (int j=0; j<sr.length; j++)
          sr[j] = ds.readShort();
        shortGroups[i] = sr;
      }

      ds.close();
      ResourcePool.refillSys(length << 1);
      d.strings      = strings;
      d.stringGroups = stringGroups;
      d.intGroups    = intGroups;
      d.shortGroups  = shortGroups;
      d.source       = path;
      d.size         = total;
      System.gc();
      return d;
    } catch (Exception e) {
      throw new EngineException(1, "Don't load " + path);
    }
  }

  public int    getExtSize()           { return 0; }
  public int    getSysSize()           { return size; }
  /**
   * Compares the stored path with o, so a PackedData equals its path string rather than another
   * PackedData.
   */
  public boolean equals(Object o)      { return source.equals(o); }
  /**
   * Freeable only while ScriptInstance reports no function defined for this path.
   */
  public boolean isFreeable() { return !ScriptInstance.isFunctionDefined(source); }
  public void   reset() {
    strings = null; stringGroups = null; intGroups = null; shortGroups = null;
  }
}
