/*
 * Draws a focusable horizontal row of icon-and-label pairs on a framed background and sets its
 * width to fit them. Each entry is a square cell cut from a digit strip followed by a label in a
 * bitmap font. Focus moves a frame index between 0 and 1, and that index picks which image of each
 * set is drawn. Action 1 fires the listener only when the display was built as animated.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScoreDisplay extends Component {
	private Image[] bgImages;
	private Image[] frameImages;
	private Image[] digitImages;
	private BitmapFont font;
	private int frame;
	private boolean animated;
	private EventNode listener;
	private int[] glyphIndices;
	private String[] labels;
	private int spacing = 3;

	public ScoreDisplay(EventNode listener, Image[] digitImages, int[] glyphIndices, String[] labels, boolean animated) {
		scrollable = false;
		focusable = true;
		editable = false;
		this.listener = listener;
		this.glyphIndices = glyphIndices;
		this.labels = labels;
		this.animated = animated;
		frameImages = ImageCache.instance.getIconImages()[0];
		this.digitImages = digitImages;
		this.height = 24;
		try {
			font = new BitmapFont(-1, "0123456789$-+\u03B1%/\u221E", 8, 10, GameSettings.encodedTextC);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		int height = this.digitImages[0].getHeight();
		int length = this.glyphIndices.length;
		// Width, despite the name: a 2-pixel margin on each side, one square icon per entry,
		// spacing between all parts except after the last label, plus the label widths; e.g. icon
		// height 16, two entries, label widths 20 and 12 give 4 + 32 + 9 + 32 = 77.
		int totalHeight = 4 + height * length + ((length << 1) - 1) * this.spacing;
		for (int idx = 0; idx < length; idx++) {
			totalHeight += this.font.stringWidth(this.labels[idx]);
		}
		this.setWidth(totalHeight);
		// animated selects index 0 of the board and cursor image sets, otherwise index 1.
		frameImages = ImageCache.instance.getBoardImages(this.width, 21)[this.animated ? 0 : 1];
		bgImages = ImageCache.instance.getCursorImages()[this.animated ? 0 : 1];
	}

	public final void release() {
		frameImages = null;
		listener = null;
		bgImages = null;
		digitImages = null;
		font = null;
		glyphIndices = null;
		labels = null;
		super.release();
	}

	public final boolean handleAction(int i) {
		switch (i) {
		case 1:
			if (listener != null && animated) {
				listener.dispatch();
			}
			// Action 1 is reported as handled even when nothing is dispatched.
			return true;
		default:
			return false;
		}
	}

	public final void paint(Graphics graphics) {
		try {
			graphics.translate(x, y);
			graphics.drawImage(frameImages[frame], 0, 0, 0);
			int height = digitImages[0].getHeight();
			// This local y is the horizontal draw position, starting after the 2-pixel margin; the
			// finally block's translate uses the field y.
			int y = 2;
			int length = glyphIndices.length;
			for (int idx = 0; idx < length; idx++) {
				if (glyphIndices[idx] != -1) {
					// The source x is the glyph index times the icon height; -1 leaves the cell
					// blank but keeps its space.
					graphics.drawRegion(digitImages[frame], glyphIndices[idx] * height, 0, height, height, 0, y, 2, 0);
				}
				int nextY = y + (spacing + height);
				font.image = bgImages[frame];
				font.drawText(graphics, labels[idx], nextY, this.height >> 1, 2);
				y = nextY + (spacing + font.stringWidth(labels[idx]));
			}
			// The frame steps to 1 while focused and back to 0 otherwise, so each image array
			// needs two entries; the change shows on the next paint.
			if (focused) {
				if (frame <= 0) {
					frame++;
				}
			} else if (frame > 0) {
				frame--;
			}
		} finally {
			graphics.translate(-x, -y);
		}
	}
}
