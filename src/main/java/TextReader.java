import java.io.InputStream;

/**
 * Opens a named resource of the JAR for reading; reader is null when there is none.
 */
final class TextReader {
  InputStream reader;

  TextReader(String name) {
    // A name without a leading '/' is looked up relative to this class's package.
    this.reader = getClass().getResourceAsStream(name);
  }
}
