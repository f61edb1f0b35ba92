/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** A camera node; the projection is kept but nothing renders with it. */
public class Camera extends Node {
  private final float[] perspective = new float[4];

  /**
   * No range checks, unlike M3G's setPerspective.
   */
  public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    perspective[0] = fovy;
    perspective[1] = aspectRatio;
    perspective[2] = near;
    perspective[3] = far;
  }
}
