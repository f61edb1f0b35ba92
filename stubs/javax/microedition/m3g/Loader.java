/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

import java.io.IOException;

/** No M3G file parser here: loading fails as a device's loader does on data it cannot read. */
public class Loader {
  private Loader() {
  }

  public static Object3D[] load(byte[] data, int offset) throws IOException {
    throw new IOException("M3G data cannot be loaded in this stand-in");
  }
}
