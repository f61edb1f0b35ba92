/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** The index list of a submesh. */
public abstract class IndexBuffer extends Object3D {
}
