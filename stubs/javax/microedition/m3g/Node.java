/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** A scene graph node with its rendering-enable flag. */
public abstract class Node extends Transformable {
  private boolean renderingEnabled = true;

  public void setRenderingEnable(boolean enable) {
    renderingEnabled = enable;
  }

  public boolean isRenderingEnabled() {
    return renderingEnabled;
  }
}
