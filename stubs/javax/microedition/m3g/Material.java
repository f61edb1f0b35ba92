/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** Material colours by target (4096 = EMISSIVE). */
public class Material extends Object3D {
  private int emissive;

  /**
   * Keeps only EMISSIVE; M3G sets every OR-ed target.
   */
  public void setColor(int target, int argb) {
    if (target == 4096) {
      emissive = argb;
    }
  }
}
