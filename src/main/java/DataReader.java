import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Record input stream of the save format: undoes DataWriter by XORing every byte with the key
 * char at its position (key[i % key.length]).
 */
public final class DataReader extends DataInputStream {

  public DataReader(final InputStream in, final char[] key) {
    super(new InputStream() {
      private int pos;

      public int read() throws IOException {
        int b = in.read();
        // End of stream (-1) passes through without advancing pos. The & 0xFF keeps the result in
        // 0..255, as read() requires, because key chars can exceed a byte.
        return b < 0 ? b : (b ^ key[pos++ % key.length]) & 0xFF;
      }

      public int available() throws IOException {
        return in.available();
      }

      public void close() throws IOException {
        in.close();
      }
    });
  }

  /** Ends reading and closes the underlying stream. */
  public void finish() throws IOException {
    close();
  }
}
