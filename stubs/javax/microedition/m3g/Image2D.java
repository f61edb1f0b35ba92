/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** A 2D image of a format (99 = RGB, 100 = RGBA) taken from an lcdui Image. */
public class Image2D extends Object3D {
  private final int format;
  private final Image image;

  /**
   * Keeps the Image itself; M3G copies its pixels.
   */
  public Image2D(int format, Object image) {
    this.format = format;
    this.image = (Image) image;
  }

  public int getWidth() {
    return image.getWidth();
  }

  public int getHeight() {
    return image.getHeight();
  }
}
