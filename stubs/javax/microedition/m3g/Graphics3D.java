/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** The renderer is not rebuilt: binding, clearing and rendering draw nothing. */
public class Graphics3D {
  private static Graphics3D instance;
  private int lightCount;

  private Graphics3D() {
  }

  public static Graphics3D getInstance() {
    if (instance == null) {
      instance = new Graphics3D();
    }
    return instance;
  }

  public void bindTarget(Object target) {
  }

  public void releaseTarget() {
  }

  public void setViewport(int x, int y, int width, int height) {
  }

  public void clear(Background background) {
  }

  public void setCamera(Camera camera, Transform transform) {
  }

  public void resetLights() {
    lightCount = 0;
  }

  /** Returns the index of the added light. */
  public int addLight(Light light, Transform transform) {
    return lightCount++;
  }

  /**
   * Draws nothing and, unlike M3G, needs no bound target.
   */
  public void render(Node node, Transform transform) {
  }
}
