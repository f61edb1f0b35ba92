/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** A light node: mode and intensity. */
public class Light extends Node {
  private int mode = 129;
  private float intensity = 1.0F;

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setIntensity(float intensity) {
    this.intensity = intensity;
  }
}
