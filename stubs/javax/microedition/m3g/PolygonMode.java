/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** Face culling (161 = CULL_FRONT). */
public class PolygonMode extends Object3D {
  private int culling = 160;

  public void setCulling(int mode) {
    culling = mode;
  }
}
