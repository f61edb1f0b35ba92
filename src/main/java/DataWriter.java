import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Record output stream of the save format: every byte is XORed with the key char at its position
 * (key[i % key.length]), so DataReader with the same key restores it.
 */
public final class DataWriter extends DataOutputStream {

  public DataWriter(final OutputStream out, final char[] key) {
    super(new OutputStream() {
      // Counts bytes from the stream start, so reader and writer must begin at the same byte.
      private int pos;

      public void write(int b) throws IOException {
        // Only the low 8 bits of the XOR reach the stream.
        out.write(b ^ key[pos++ % key.length]);
      }

      public void flush() throws IOException {
        out.flush();
      }
    });
  }

  /** Pushes everything written so far into the underlying stream. */
  public void finish() throws IOException {
    flush();
  }
}
