/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** Texture, material and modes of a mesh or sprite. */
public class Appearance extends Object3D {
  private final Texture2D[] textures = new Texture2D[2];
  private Material material;
  private CompositingMode compositingMode;
  private PolygonMode polygonMode;

  public void setTexture(int index, Texture2D texture) {
    textures[index] = texture;
  }

  public void setMaterial(Material material) {
    this.material = material;
  }

  public void setCompositingMode(CompositingMode compositingMode) {
    this.compositingMode = compositingMode;
  }

  public void setPolygonMode(PolygonMode polygonMode) {
    this.polygonMode = polygonMode;
  }
}
