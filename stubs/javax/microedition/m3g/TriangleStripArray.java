/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** Triangle strips given by explicit indices and strip lengths. */
public class TriangleStripArray extends IndexBuffer {
  private final int[] indices;
  private final int[] stripLengths;

  /**
   * No length checks; M3G throws on strips under three.
   */
  public TriangleStripArray(int[] indices, int[] stripLengths) {
    this.indices = indices;
    this.stripLengths = stripLengths;
  }
}
