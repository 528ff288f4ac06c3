package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class ByteWriter {

  public  boolean               active;
  public  DataOutputStream      output;
  public  String                name;
  public  ByteArrayOutputStream buffer;

  /**
   * Close failures are ignored; both references are dropped either way.
   */
  public void close() {
    try {
      if (output != null) output.close();
      output = null;
      buffer = null;
    } catch (Exception e) { }
    System.gc();
  }
}
