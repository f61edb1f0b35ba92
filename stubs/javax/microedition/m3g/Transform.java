/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** A 4x4 matrix, row-major; the post operations multiply on the right. */
public class Transform {
  private final float[] m = new float[16];

  public Transform() {
    setIdentity();
  }

  public void setIdentity() {
    for (int i = 0; i < 16; i++) {
      m[i] = i % 5 == 0 ? 1.0F : 0.0F;
    }
  }

  public void set(Transform t) {
    System.arraycopy(t.m, 0, m, 0, 16);
  }

  public void set(float[] matrix) {
    System.arraycopy(matrix, 0, m, 0, 16);
  }

  public void get(float[] matrix) {
    System.arraycopy(m, 0, matrix, 0, 16);
  }

  public void postMultiply(Transform t) {
    multiply(t.m);
  }

  public void postTranslate(float tx, float ty, float tz) {
    multiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
  }

  public void postScale(float sx, float sy, float sz) {
    multiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
  }

  /** Rotates by angle degrees around the axis (ax, ay, az). */
  public void postRotate(float angle, float ax, float ay, float az) {
    float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
    // A zero-length axis leaves the matrix unchanged in this stub, unlike M3G, which throws
    // IllegalArgumentException when the axis is zero and the angle is nonzero.
    if (len == 0.0F) {
      return;
    }
    ax /= len;
    ay /= len;
    az /= len;
    double rad = Math.toRadians(angle);
    float c = (float) Math.cos(rad);
    float s = (float) Math.sin(rad);
    float t = 1.0F - c;
    multiply(new float[] {
      t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
      t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
      t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
      0, 0, 0, 1});
  }

  private void multiply(float[] r) {
    float[] out = new float[16];
    for (int row = 0; row < 4; row++) {
      for (int col = 0; col < 4; col++) {
        float sum = 0.0F;
        for (int k = 0; k < 4; k++) {
          sum += m[row * 4 + k] * r[k * 4 + col];
        }
        out[row * 4 + col] = sum;
      }
    }
    System.arraycopy(out, 0, m, 0, 16);
  }
}
