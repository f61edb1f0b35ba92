import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font over a glyph sheet. Each '~' in the charset starts a new row of the sheet; a row is
 * lineHeight pixels high. Glyph widths come from the glyph table when it has data, otherwise from
 * the cell grid of the sheet (sheet width divided by the longest row); a glyph is then its cell and
 * advances by the cell width. A line ends at '\n' or at '\r' (the game's reports and summaries).
 */
public final class BitmapFont {
  /** Coverage sheet; callers swap it for recoloured copies of the same geometry. */
  public Image image;
  public int lineHeight;
  /** Advance of a space or of a character the charset lacks. */
  private final int spacing;
  private final String chars;
  private final byte[] rows;
  private final byte[] columns;
  /** Per-glyph x in the sheet and width, from the glyph table; null without table data. */
  private int[] glyphX;
  private byte[] glyphWidths;
  private int maxColumns;
  /** Sheet width per charset, from the fonts that load a sheet; fonts without one measure by it. */
  private static final Hashtable sheetWidths = new Hashtable();

  /**
   * A sheetResId of -1 loads no sheet: such a font measures by the width stored for the same
   * charset, so a font with that charset and a sheet must be built first.
   */
  public BitmapFont(int sheetResId, String charset, int spacing, int lineHeight, byte[] glyphTable)
      throws IOException {
    if (sheetResId != -1) {
      this.image = ResourceLoader.loadImage(sheetResId);
      if (this.image == null) {
        throw new IOException();
      }
    }
    this.spacing = spacing;
    this.lineHeight = lineHeight;
    StringBuffer sb = new StringBuffer(charset.length());
    int n = charset.length();
    this.rows = new byte[n];
    this.columns = new byte[n];
    int row = 0;
    int col = 0;
    for (int i = 0; i < n; i++) {
      char c = charset.charAt(i);
      if (c == '~') {
        row++;
        col = 0;
        continue;
      }
      // rows and columns are indexed by position in chars, not in charset, so the '~' markers take
      // no slot and the tail of both arrays stays unused.
      this.rows[sb.length()] = (byte) row;
      this.columns[sb.length()] = (byte) col;
      sb.append(c);
      if (++col > this.maxColumns) {
        this.maxColumns = col;
      }
    }
    this.chars = sb.toString();
    if (this.image != null) {
      sheetWidths.put(this.chars, new Integer(this.image.getWidth()));
    }
    // A table shorter than the glyph count is ignored, and the cell grid gives the widths.
    if (glyphTable != null && glyphTable.length >= this.chars.length()) {
      this.glyphWidths = glyphTable;
      this.glyphX = new int[this.chars.length()];
      int x = 0;
      for (int i = 0; i < this.chars.length(); i++) {
        // x restarts at each sheet row: with widths 3 and 4 in row 0 the glyphs sit at x 0 and 3,
        // and the first glyph of row 1 sits at x 0 again.
        if (this.columns[i] == 0) {
          x = 0;
        }
        this.glyphX[i] = x;
        x += glyphTable[i];
      }
    }
  }

  private int charWidth(char c) {
    int i = this.chars.indexOf(c);
    if (i < 0) {
      return this.spacing;
    }
    if (this.glyphWidths != null) {
      return this.glyphWidths[i];
    }
    int sheetWidth = this.image != null ? this.image.getWidth()
        : ((Integer) sheetWidths.get(this.chars)).intValue();
    // Cell width of the grid: a sheet 120 pixels wide whose longest row holds 12 glyphs gives
    // cells 10 wide.
    return sheetWidth / this.maxColumns;
  }

  /** Width of the widest line of s. */
  public int stringWidth(String s) {
    // '\r' breaks a line exactly as '\n' does.
    s = s.replace('\r', '\n');
    int max = 0;
    int w = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\n') {
        w = 0;
      } else {
        w += charWidth(c);
      }
      if (w > max) {
        max = w;
      }
    }
    return max;
  }

  /** Height of the text as drawn, one lineHeight per line. */
  public int measureHeight(String s) {
    s = s.replace('\r', '\n');
    int lines = 1;
    for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
      lines++;
    }
    return lines * this.lineHeight;
  }

  /** Breaks the text at spaces into lines no wider than width. */
  public String wrap(String text, int width) {
    text = text.replace('\r', '\n');
    StringBuffer out = new StringBuffer(text.length() + 16);
    int lineStart = 0;
    int lastSpace = -1;
    int w = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\n') {
        out.append(c);
        lineStart = out.length();
        lastSpace = -1;
        w = 0;
        continue;
      }
      out.append(c);
      if (c == ' ') {
        lastSpace = out.length() - 1;
      }
      w += charWidth(c);
      // A line breaks only at a space on that line; a word wider than width stays whole and
      // overruns.
      if (w > width && lastSpace >= lineStart) {
        out.setCharAt(lastSpace, '\n');
        lineStart = lastSpace + 1;
        lastSpace = -1;
        // After the break, the width starts again from the text after the space, which holds no
        // '\n'.
        w = stringWidth(out.toString().substring(lineStart));
      }
    }
    return out.toString();
  }

  /** Draws text at the top-left point (x, y). */
  public void drawText(Graphics g, String s, int x, int y) {
    drawText(g, s, x, y, 0);
  }

  /** Draws text, line by line, placed by a Graphics anchor (HCENTER, RIGHT, VCENTER, BOTTOM). */
  public void drawText(Graphics g, String s, int x, int y, int anchor) {
    s = s.replace('\r', '\n');
    if ((anchor & Graphics.VCENTER) != 0) {
      // Moves up by half the height: 3 lines of 10 pixels move up 15.
      y -= measureHeight(s) >> 1;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= measureHeight(s);
    }
    int start = 0;
    while (true) {
      int end = s.indexOf('\n', start);
      String line = end < 0 ? s.substring(start) : s.substring(start, end);
      int lx = x;
      if ((anchor & Graphics.HCENTER) != 0) {
        lx -= stringWidth(line) >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
        lx -= stringWidth(line);
      }
      for (int i = 0; i < line.length(); i++) {
        char c = line.charAt(i);
        int gi = this.chars.indexOf(c);
        int w = charWidth(c);
        // A character the charset lacks draws nothing but still advances by spacing.
        if (gi >= 0) {
          // Without a glyph table, a glyph's x is its column times the cell width.
          int sx = this.glyphX != null ? this.glyphX[gi] : this.columns[gi] * w;
          g.drawRegion(this.image, sx, this.rows[gi] * this.lineHeight, w, this.lineHeight, 0, lx, y,
              Graphics.TOP | Graphics.LEFT);
        }
        lx += w;
      }
      if (end < 0) {
        return;
      }
      start = end + 1;
      y += this.lineHeight;
    }
  }

  public void drawChar(Graphics g, char c, int x, int y, int anchor) {
    drawText(g, String.valueOf(c), x, y, anchor);
  }

  public void drawNumber(Graphics g, int value, int x, int y, int anchor) {
    drawText(g, String.valueOf(value), x, y, anchor);
  }
}
