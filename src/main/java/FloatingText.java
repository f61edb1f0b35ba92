import javax.microedition.lcdui.Graphics;

/** A number (damage, repair) that rises from a map point for a short while, kept in BattleMap.overlays. */
final class FloatingText {
  /** Frames the number stays; it rises one pixel per frame. */
  private static final int LIFETIME = 20;
  private final BitmapFont font;
  private final int value;
  private final int mapX, mapY;
  private int age;

  private FloatingText(BitmapFont font, int value, int mapX, int mapY) {
    this.font = font;
    this.value = value;
    this.mapX = mapX;
    this.mapY = mapY;
  }

  /** Shows {@code value} above map point (mapX, mapY), where {@code anchor} was hit or repaired. */
  static void spawn(BitmapFont font, int value, int mapX, int mapY, Actor anchor, BattleMap map) {
    map.addFloatingText(new FloatingText(font, value, mapX, mapY));
  }

  /** Advances one frame; true once the number has gone and can be dropped. */
  boolean update() {
    // Pre-increment: true on the 20th call.
    return ++age >= LIFETIME;
  }

  /** Draws the number centred above its point, offset by the map scroll. */
  void draw(Graphics g, int offX, int offY) {
    // The bottom sits 30 px above the point plus one pixel per frame of age; at age 10 it is 40 px
    // up.
    font.drawNumber(g, value, BattleMap.toScreenX(mapX, mapY) + offX, BattleMap.toScreenY(mapX, mapY) + offY - 30 - age, Graphics.HCENTER | Graphics.BOTTOM);
  }
}
