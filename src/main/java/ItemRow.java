import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Row widget for a piece in the menu list. Binds an event node for the piece
 * and draws the piece's index as cell icon next to its name.
 */
public final class ItemRow extends Widget {

    /**
     * Piece index used for the icon display.
     */
    private int level = -1;


    /**
     * Constructor from a piece and the row kind.
     */
	public ItemRow(Screen screen, Piece item, byte itemType) {
		super(screen, item.label, itemType);
		action = new EventNode(screen, (byte) 0, item);
		level = item.index;
		minHeight = 40;
    	padding = 9;
	}
    
    /**
     * Constructor with row kind 0.
     */
    public ItemRow(Screen screen, Piece item){
    	this(screen, item, (byte)0);
    }

    /**
     * Builds the shared row images when missing or sized for another width,
     * then picks the images for this row's state.
     */
    public final void relayout() {
        super.relayout();
        ImageCache cache = ImageCache.instance;
        int w = this.width;
        int cellSize = 32;

        // Only rebuild the row images when missing or of another size.
        if (cache.rowImages == null
        		|| cache.rowImages[0][0].getWidth() != w
        		|| cache.rowImages[0][0].getHeight() != cellSize) {

            cache.rowImages = new Image[3][];
            cache.rowImages[0] = new Image[2];
            cache.rowImages[1] = new Image[2];
            cache.rowImages[2] = new Image[2];


            Image[] composites = cache.rowImages[0];
            Image sprite = ResourceLoader.loadImage(1);

            // Icon cell, separator and text area
            Image portrait = Image.createImage(w, cellSize);
            Graphics graphics = portrait.getGraphics();
            graphics.setColor(0);
            // Draws a 4-pixel black separator at x 32 to 36, between the 32-pixel icon cell and
            // the text area that starts at 36.
            graphics.fillRect(32, 0, 4, cellSize);
            BaseScreen.drawTiled(graphics, sprite, 0, cellSize, cellSize);
            BaseScreen.drawTiled(graphics, sprite, 36, w - 36, cellSize);
            // Row states 0 and 2 share the same base composite and differ only by tint. Slot 0 of
            // each pair is filled in by fillImageScales.
            composites[1] = Midlet.offsetAlpha(portrait, 5402677);

            ImageCache.fillImageScales(composites, 39);

            // This runs before state 2's images are built, so it must not depend on them.
            ImageCache.fillImageRows(cache.rowImages);


            Image[] composites2 = cache.rowImages[2];
            composites2[1] = Midlet.offsetAlpha(portrait, 8091179);
            ImageCache.fillImageScales(composites2, 39);
        }

        barImages = cache.rowImages[state];
        // Text width is the width minus the 32-pixel icon cell, the 4-pixel separator and 8 pixels
        // of margin. For example, a width of 240 gives 196.
        textWidth = width - 32 - 4 - 8;
    }

    /**
     * Paints the icon cell for the row state; uses the row kind while
     * active, else 1.
     */
	public final void paint(Graphics g) {
    	super.paint(g);
		try
		{
			g.translate(x, y);
			// An inactive row is always drawn with kind 1, whatever kind it was created with.
			ImageCache.instance.drawCellState(g, state, active?kind:1 , level);
		} finally {
			g.translate(-x, -y);
		}
	}
}
