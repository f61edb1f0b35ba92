/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** A texture over an Image2D. */
public class Texture2D extends Transformable {
  private final Image2D image;

  /**
   * No power-of-two check, unlike M3G.
   */
  public Texture2D(Image2D image) {
    this.image = image;
  }
}
