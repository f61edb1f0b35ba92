/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** A node of vertices, one index buffer and its appearance. */
public class Mesh extends Node {
  private final VertexBuffer vertices;
  private final IndexBuffer submesh;
  private final Appearance appearance;

  public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
    this.vertices = vertices;
    this.submesh = submesh;
    this.appearance = appearance;
  }

  public Appearance getAppearance(int index) {
    if (index != 0) {
      throw new IndexOutOfBoundsException();
    }
    return appearance;
  }
}
