/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** Positions, normals and texture coordinates of a mesh. */
public class VertexBuffer extends Object3D {
  private VertexArray positions;
  private VertexArray normals;
  private final VertexArray[] texCoords = new VertexArray[2];

  /**
   * scale and bias are dropped; M3G keeps them.
   */
  public void setPositions(VertexArray positions, float scale, float[] bias) {
    this.positions = positions;
  }

  public void setNormals(VertexArray normals) {
    this.normals = normals;
  }

  public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    this.texCoords[index] = texCoords;
  }
}
