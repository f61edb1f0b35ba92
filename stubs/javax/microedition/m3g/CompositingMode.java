/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** Blending (64 = ALPHA, 65 = ALPHA_ADD) and depth flags. */
public class CompositingMode extends Object3D {
  private int blending = 68;
  private boolean depthTest = true;
  private boolean depthWrite = true;

  /**
   * Takes any mode; M3G throws on an unknown one.
   */
  public void setBlending(int mode) {
    blending = mode;
  }

  public void setDepthTestEnable(boolean enable) {
    depthTest = enable;
  }

  public void setDepthWriteEnable(boolean enable) {
    depthWrite = enable;
  }
}
