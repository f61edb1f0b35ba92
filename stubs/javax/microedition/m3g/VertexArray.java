/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** Vertex attributes of numComponents shorts each. */
public class VertexArray extends Object3D {
  private final int numComponents;
  private final short[] values;

  /**
   * componentSize is ignored; values are always shorts.
   */
  public VertexArray(int numVertices, int numComponents, int componentSize) {
    this.numComponents = numComponents;
    values = new short[numVertices * numComponents];
  }

  public void set(int firstVertex, int numVertices, short[] source) {
    System.arraycopy(source, 0, values, firstVertex * numComponents, numVertices * numComponents);
  }
}
