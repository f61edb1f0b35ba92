/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** An object with a transform; the game sets only the generic matrix, so it is also the composite one. */
public abstract class Transformable extends Object3D {
  private final Transform transform = new Transform();

  public void setTransform(Transform t) {
    if (t == null) {
      transform.setIdentity();
    } else {
      transform.set(t);
    }
  }

  public void getTransform(Transform t) {
    t.set(transform);
  }

  public void getCompositeTransform(Transform t) {
    t.set(transform);
  }
}
