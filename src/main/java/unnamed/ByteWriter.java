/*
 * Holds a data output stream and its byte buffer; close closes the stream, drops both references,
 * ignores any failure and then requests garbage collection.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class ByteWriter {

  public  boolean               shared;
  public  DataOutputStream      output;
  public  String                name;
  public  ByteArrayOutputStream bytes;

  public void close() {
    try {
      if (output != null) output.close();
      output = null;
      bytes = null;
    } catch (Exception e) { }
    System.gc();
  }
}
