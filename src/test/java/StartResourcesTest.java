import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every bank entry and file that the start path (Midlet.startApp and run, the title and its menu) reads is there. */
public class StartResourcesTest {
  /** Sets up what Midlet.startApp sets up before the resources load. */
  @BeforeClass
  public static void startPhone() {
    // Runs once for the whole class, so every test below shares this phone, Midlet and canvas
    // state.
    Phone.start();
    if (Midlet.instance == null) {
      new Midlet();
    }
    Midlet.stats = new SaveStorage();
    new GameCanvas();
  }

  @Test
  public void theFontAndSplashImagesLoad() {
    // Each id is checked on its own so a failure names the image that is missing.
    int[] ids = {1280, 1281, 1282, 1293, 1294, 1295};
    for (int i = 0; i < ids.length; i++) {
      assertNotNull("image " + ids[i], ResourceLoader.loadImage(ids[i]));
    }
  }

  /** loadResources reads the background tiles 18-21, the settings and the menu tables. */
  @Test
  public void theTitleAndMainMenuTextsLoad() {
    GameCanvas.instance.loadResources();
    for (int i = 0; i < 4; i++) {
      assertNotNull("background tile " + i, GameCanvas.instance.backgroundTiles[i]);
    }
    new TitleScreen().enter();
    GameSave.instance.open((short) 1, null);
    for (int i = 0; i < GameSave.instance.entries.size(); i++) {
      int label = ((int[]) GameSave.instance.entries.elementAt(i))[1];
      // Element 1 of each menu entry is a label index; it must fall inside Strings.labels.
      assertTrue("label " + label, label < Strings.labels.length);
    }
    char[] messages = {7, 8, 11, '-', '.'};
    for (int i = 0; i < messages.length; i++) {
      // The cast makes the failure message show the number rather than the character.
      assertNotNull("message " + (int) messages[i], Strings.message(messages[i]));
    }
    char[] softKeys = {0, 1, 2, '/'};
    for (int i = 0; i < softKeys.length; i++) {
      assertNotNull("soft key " + (int) softKeys[i], Strings.label(softKeys[i]));
    }
  }

  @Test
  public void theMapBlockDefinitionsLoad() {
    // Cleared first so the check cannot pass on a table an earlier test left behind.
    TileDef.tiles = null;
    TileDef.loadTiles();
    assertTrue(TileDef.tiles != null && TileDef.tiles.length > 0);
    for (int i = 0; i < TileDef.tiles.length; i++) {
      assertNotNull("map block " + i, TileDef.tiles[i]);
    }
  }

  /**
   * On a phone the banks come out of the JAR, whose stream may hand out a read in pieces; the item
   * table (entry 6, read by ItemRegistry) still comes out whole.
   */
  @Test
  public void anEntryReadInPiecesComesOutWhole() throws Exception {
    // A child loader with its own copy of ResourceLoader, so that copy's resource reads can go
    // through the capped stream below.
    ClassLoader jar = new ClassLoader(StartResourcesTest.class.getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.equals("ResourceLoader")) {
          return super.loadClass(name, resolve);
        }
        // loadClass can be asked for the same name again; defining the class a second time would
        // throw LinkageError.
        Class<?> c = findLoadedClass(name);
        if (c == null) {
          try {
            // The class bytes come from the parent directly, so this read is not capped.
            byte[] b = readAll(getParent().getResourceAsStream("ResourceLoader.class"));
            c = defineClass(name, b, 0, b.length);
          } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
          }
        }
        return c;
      }

      public InputStream getResourceAsStream(String name) {
        return new FilterInputStream(getParent().getResourceAsStream(name)) {
          public int read(byte[] b, int off, int len) throws IOException {
            // At most 512 bytes per read, so any longer entry arrives over several reads.
            return super.read(b, off, Math.min(len, 512));
          }
        };
      }
    };
    Object read = jar.loadClass("ResourceLoader").getMethod("readBytes", int.class).invoke(null, 6);
    // The capped copy must give exactly the bytes the normal class reads.
    assertArrayEquals(ResourceLoader.readBytes(6), (byte[]) read);
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    // read may return fewer bytes than asked, so loop until it returns -1.
    for (int n; (n = in.read(b)) != -1;) {
      out.write(b, 0, n);
    }
    in.close();
    return out.toByteArray();
  }
}
