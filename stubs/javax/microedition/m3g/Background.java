/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** Background of a clear; the game always clears with none. */
public class Background extends Object3D {
}
