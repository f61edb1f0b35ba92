/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** A textured billboard node with its crop rectangle. */
public class Sprite3D extends Node {
  private final Image2D image;
  private final Appearance appearance;
  private final int[] crop = new int[4];

  public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    this.image = image;
    this.appearance = appearance;
    crop[2] = image.getWidth();
    crop[3] = image.getHeight();
  }

  public void setCrop(int x, int y, int width, int height) {
    crop[0] = x;
    crop[1] = y;
    crop[2] = width;
    crop[3] = height;
  }
}
