/*
 * Lazily builds and keeps the game's shared sprite sets and bitmap fonts in one instance made by
 * initInstance, whose constructor also loads the icon sheet into BaseScreen. Most sets share one
 * layout. The outer array is indexed by row: row 1 is a grayscale copy of row 0 made by
 * fillImageRows, and row 2, when present, is either a second tint or the same array as row 0. The
 * inner pair holds the full source at index 1 and a faded copy at index 0, made by
 * fillImageScales. Each getter builds its set on the first call and returns the same cached arrays
 * afterwards, so callers share them. drawCellState decodes a packed int to pick a sprite strip and
 * draws one frame from it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {
    /**
     * Laid out as [row][variant] like the other two-dimensional sets, and rebuilt whenever
     * getBoardImages is asked for a different size.
     */
    Image[][] boardImages;
    Image[][] buttonImages;
    Image[][] cursorImages;
    Image[][] checkImages;
    Image[][] rowImages;
    BitmapFont mainFont;
    BitmapFont digitFont;
    BitmapFont symbolFont;
    public Image[][] frameImages;
    public Image[] selectorImages;
    public Image panelBackground;
    Image[][] panelImages;
    Image[][] arrowImages;
    Image[] markerImage;
    Image[][] cellImages;
    Image[][] bandImages;
    Image[] pieceA;
    Image[] pieceB;
    Image[] pieceC;
    Image[] pieceD;
    private Image[][] tagImages;
    Image barImage;
    Image cachedImage;
    /**
     * Set once by initInstance and null until then, so code reaching the getters through it must
     * run after that call.
     */
    public static ImageCache instance;
    /**
     * Width of the cell strip, used as both sides of each square frame; zero until the first cell
     * draw loads the strip.
     */
    private int cellSize;
    /**
     * Same role as cellSize for the band strip, set when the band set is first built.
     */
    private int bandSize;
    private int tagSize;
    Image[][] iconImages;
    Image[][] markImages;
    Image[][] badgeImages;
    Image[][] extraImages;
    Image[] borderFrames;
    /** The two tinted round touch-button backgrounds. */
    Image[] scaledImages;

    private ImageCache() {
        // Loads resource 9 as the shared icon sheet and copies its height into both
        // BaseScreen.iconSize and BaseScreen.iconHeight.
        BaseScreen.iconSize = BaseScreen.iconHeight = (BaseScreen.iconSheet = ResourceLoader.loadImage(9)).getHeight();
    }

    /**
     * Creates the instance only on the first call; later calls keep the existing instance and all
     * of its caches.
     */
    public static void initInstance() {
        if(instance == null)
            instance = new ImageCache();
    }

    public final Image[][] getBoardImages(int w, int h) {
        // Tiles resource 1 over a w×h canvas, shifts its alpha by a fixed value and derives the
        // faded and grayscale variants. The cache is rebuilt when the size of boardImages[0][0]
        // differs from the request, so alternating between two sizes rebuilds it on every call.
        if(boardImages == null || boardImages[0][0].getWidth() != w || boardImages[0][0].getHeight() != h) {
            Image canvas;
            (boardImages = new Image[2][])[0] = new Image[2];
            boardImages[1] = new Image[2];
            Image[] images = boardImages[0];
            Image pattern = ResourceLoader.loadImage(1);
            BaseScreen.drawTiled((canvas = Image.createImage(w, h)).getGraphics(), pattern, 0, w, h);
            images[1] = Midlet.offsetAlpha(canvas, 0x527035);
            fillImageScales(images, 39);
            fillImageRows(boardImages);
        }
        return boardImages;
    }

    public final Image[] getSelectorImages() {
        // Uses the same tiled pattern as the board, but at a fixed 32×32 and one-dimensional:
        // index 1 is full, index 0 is faded, and there is no grayscale row.
        if(selectorImages == null || selectorImages[0].getWidth() != 32 || selectorImages[0].getHeight() != 32) {
            selectorImages = new Image[2];
            Image pattern = ResourceLoader.loadImage(1);
            Image canvas;
            BaseScreen.drawTiled((canvas = Image.createImage(32, 32)).getGraphics(), pattern, 0, 32, 32);
            selectorImages[1] = Midlet.offsetAlpha(canvas, 0x527035);
            fillImageScales(selectorImages, 39);
        }
        return selectorImages;
    }

    public final Image[][] getButtonImages() {
        if(buttonImages == null) {
            buttonImages = new Image[3][];
            buttonImages[0] = new Image[2];
            buttonImages[1] = new Image[2];
            buttonImages[2] = new Image[2];
            Image[] row = buttonImages[0];
            Image source = ResourceLoader.loadImage(1280);
            row[1] = Midlet.offsetAlpha(source, 0xa6f953);
            fillImageScales(row, 39);
            fillImageRows(buttonImages);
            (row = buttonImages[2])[1] = Midlet.offsetAlpha(source, 0xe4e09f);
            fillImageScales(row, 39);
        }
        return buttonImages;
    }

    public final Image[][] getCursorImages() {
        if(cursorImages == null) {
            cursorImages = new Image[3][];
            cursorImages[0] = new Image[2];
            cursorImages[1] = new Image[2];
            // Row 2 is the same array object as row 0, so a request for row 2 draws the untinted
            // cursor; fillImageRows writes only row 1 and leaves the alias untouched.
            cursorImages[2] = cursorImages[0];
            Image[] img;
            img = cursorImages[0];
            img[1] = Midlet.offsetAlpha(ResourceLoader.loadImage(1281), 0xa6f953);
            fillImageScales(img, 39);
            fillImageRows(cursorImages);
        }
        return cursorImages;
    }

    public final Image[][] getCheckImages() {
        if(checkImages == null) {
            checkImages = new Image[2][];
            checkImages[0] = new Image[2];
            checkImages[1] = new Image[2];
            Image[] img;
            (img = checkImages[0])[1] = Midlet.offsetAlpha(ResourceLoader.loadImage(1282), 0xa6f953);
            fillImageScales(img, 39);
            fillImageRows(checkImages);
        }
        return checkImages;
    }

    public final BitmapFont getFontMain() {
        // A failed load leaves mainFont null, so this returns null and the next call tries again.
        if(mainFont == null) try {
                mainFont = new BitmapFont(-1, "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422~\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434~\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a~\u044b\u044c\u044d\u044e\u044f0123456789!?-:.,()\"ABC~DEFGHIJKLMNOPQRSTUVW~XYZabcdefghijklmnopqrstuvw~xyz/<>^_@+%$\u0401\u0451\u2588*#\u03ba\u03bb\u03bc", 4, 13, GameSettings.encodedTextA);
            } catch(IOException ex) {
            }
        return mainFont;
    }

    public final BitmapFont getFontDigits() {
        // Follows the same rule as getFontMain: an IOException leaves the field null and the next
        // call retries.
        if(digitFont == null) {
            try {
                digitFont = new BitmapFont(-1, "0123456789$-+\u03b1%/\u221e", 4, 10, GameSettings.encodedTextC);
            } catch(IOException ex) {
            }
        }
        return digitFont;
    }

    public final BitmapFont getFontSymbols() {
        if(symbolFont == null) try {
                symbolFont = new BitmapFont(-1, "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422~\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434~\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a~\u044b\u044c\u044d\u044e\u044f0123456789!?-:.,()\"ABC~DEFGHIJKLMNOPQRSTUVW~XYZabcdefghijklmnopqrstuvw~xyz/<>^_*@+%$\u0401\u0451\u03b4\u03b5\u03b6\u03b7#\u263a", 4, 13, GameSettings.encodedTextB);
            } catch(IOException ex) {
            }
        return symbolFont;
    }

    public final Image[][] getPanelImages() {
        if(panelImages == null) {
            panelImages = new Image[3][];
            panelImages[0] = new Image[2];
            panelImages[1] = new Image[2];
            panelImages[2] = panelImages[0];
            Image[] image;
            image = panelImages[0];
            // The panel source is faded with 30 before it becomes the full image, and its faded
            // copy uses step 24, i.e. fadeImage(…, 76).
            image[1] = Midlet.fadeImage(ResourceLoader.loadImage(3), 30, true);
            fillImageScales(image, 24);
            fillImageRows(panelImages);
        }
        return panelImages;
    }

    public final Image[][] getArrowImages() {
        if(arrowImages == null) {
            arrowImages = new Image[3][];
            arrowImages[0] = new Image[2];
            arrowImages[1] = new Image[2];
            arrowImages[2] = arrowImages[0];
            Image[] image;
            image = arrowImages[0];
            // Unlike the other sets, the arrow strip is stored without an alpha offset.
            image[1] = ResourceLoader.loadImage(2);
            fillImageScales(image, 24);
            fillImageRows(arrowImages);
        }
        return arrowImages;
    }

    public final Image[][] getIconImages() {
        if(iconImages == null) {
            iconImages = new Image[2][];
            iconImages[0] = new Image[2];
            iconImages[1] = new Image[2];
            Image[] image;
            (image = iconImages[0])[1] = ResourceLoader.loadImage(5);
            image[1] = Midlet.offsetAlpha(image[1], 0x527035);
            // 24 + 15 equals 39, the same step that the button, cursor and check sets use.
            fillImageScales(image, 24 + 15);
            fillImageRows(iconImages);
        }
        return iconImages;
    }

    public final Image[][] getMarkImages() {
        if(markImages == null) {
            markImages = new Image[2][];
            markImages[0] = new Image[2];
            markImages[1] = new Image[2];
            Image[] image;
            (image = markImages[0])[1] = ResourceLoader.loadImage(13);
            image[1] = Midlet.offsetAlpha(image[1], 0xa0eb5f);
            fillImageScales(image, 24 + 15);
            fillImageRows(markImages);
        }
        return markImages;
    }

    public final Image[][] getBadgeImages() {
        if(badgeImages == null) {
            badgeImages = new Image[2][];
            badgeImages[0] = new Image[2];
            badgeImages[1] = new Image[2];
            Image[] image;
            (image = badgeImages[0])[1] = ResourceLoader.loadImage(535);
            image[1] = Midlet.offsetAlpha(image[1], 0xa0eb5f);
            fillImageScales(image, 24 + 15);
            fillImageRows(badgeImages);
        }
        return badgeImages;
    }

    public final void drawCell(Graphics g, int i, int j) {
        // Draws with row 0, the non-grayscale set.
        drawCellState(g, (byte)0, i, j);
    }

    // The top byte of j selects the image set, the low 24 bits the frame
    public final void drawCellState(Graphics g, byte row, int i, int j) {
        // -1 means there is nothing to draw.
        if(j == -1)
            return;
        // Frame index for the cell, band and tag strips; the piece case reads nibbles of j
        // instead.
        int k = j & 0xffffff;
        // A top byte of 0x00 or 0x01 (0 and 16777216) selects cells, 0x02 bands, 0x06 layered
        // pieces and 0x07 tags; any other top byte draws nothing.
        switch(j & 0xff000000) {
        case 0:
        case 16777216: 
            ImageCache cellCache;
            if(cellImages == null) {
                (cellCache = this).cellImages = new Image[3][];
                cellCache.cellImages[0] = new Image[2];
                cellCache.cellImages[1] = new Image[2];
                cellCache.cellImages[2] = new Image[2];
                Image[] imgs = cellCache.cellImages[0];
                Image img = ResourceLoader.loadImage(11);
                cellCache.cellSize = img.getWidth();
                imgs[1] = Midlet.offsetAlpha(img, 0xa0eb5f);
                fillImageScales(imgs, 24);
                fillImageRows(cellCache.cellImages);
                (imgs = cellCache.cellImages[2])[1] = Midlet.offsetAlpha(img, 0xe4e09f);
                fillImageScales(imgs, 24);
            }
            // Frames are stacked vertically as squares. For example, j = 0x01000005 gives k = 5
            // and reads from y = 5 * cellSize, drawn at (3, 3) with anchor 0, which MIDP treats as
            // top-left.
            g.drawRegion(cellImages[row][i], 0, k * cellSize, cellSize, cellSize, 0, 3, 3, 0);
            return;

        case 33554432: 
            ImageCache bandCache;
            if(bandImages == null) {
                (bandCache = this).bandImages = new Image[2][];
                bandCache.bandImages[0] = new Image[2];
                bandCache.bandImages[1] = new Image[2];
                Image img = ResourceLoader.loadImage(12);
                bandCache.bandSize =img.getWidth();
                bandCache.bandImages[0][1] = img;
                fillImageScales(bandCache.bandImages[0], 24);
                fillImageRows(bandCache.bandImages);
            }
            // Band frames are bandSize squares drawn at the origin.
            g.drawRegion(bandImages[row][i], 0, k * bandSize, bandSize, bandSize, 0, 0, 0, 0);
            return;

        case 100663296: 
            ImageCache pieceCache;
            // All four layer strips load together, keyed on pieceA alone; each is a
            // one-dimensional pair indexed by i, so row is ignored for pieces.
            if(pieceA == null) {
                Image img = ResourceLoader.loadImage(8);
                (pieceCache = this).pieceA = new Image[2];
                pieceCache.pieceA[1] = img;
                fillImageScales(pieceCache.pieceA, 24);
                img = ResourceLoader.loadImage(10);
                pieceCache.pieceB = new Image[2];
                pieceCache.pieceB[1] = img;
                fillImageScales(pieceCache.pieceB, 24);
                img = ResourceLoader.loadImage(4);
                pieceCache.pieceC = new Image[2];
                pieceCache.pieceC[1] = img;
                fillImageScales(pieceCache.pieceC, 24);
                img = ResourceLoader.loadImage(7);
                pieceCache.pieceD = new Image[2];
                pieceCache.pieceD[1] = img;
                fillImageScales(pieceCache.pieceD, 24);
            }
            // Each nibble is a 1-based frame number in a horizontal strip, and 0 skips that layer.
            // For example, j = 0x06000021 draws pieceA frame 1 from x 0 and pieceB frame 2 from x
            // 33. Layers draw in the order A, B, C, D at fixed offsets; bits 8 to 11 and 16 to 19
            // are not read.
            int l;
            if((l = j & 0xf) != 0)
                g.drawRegion(pieceA[i], (l - 1) * 25, 0, 25, 32, 0, 3, 0, 0);
            if((l = (j & 0xf0) >> 4) != 0)
                g.drawRegion(pieceB[i], (l - 1) * 33, 0, 33, 25, 0, -1, -2, 0);
            if((l = (j & 0xf000) >> 12) != 0)
                g.drawRegion(pieceC[i], (l - 1) * 19, 0, 19, 12, 0, 6, 22, 0);
            if((l = (j & 0xf00000) >> 20) != 0)
                g.drawRegion(pieceD[i], (l - 1) * 19, 0, 19, 6, 0, 6, 13, 0);
            return; 

        case 117440512: 
            ImageCache tagCache;
            if(tagImages == null) {
                (tagCache = this).tagImages = new Image[2][];
                tagCache.tagImages[0] = new Image[2];
                tagCache.tagImages[1] = new Image[2];
                Image image = ResourceLoader.loadImage(1283);
                // The tag size comes from the width of the tinted image.
                tagCache.tagSize = (image = Midlet.offsetAlpha(image, 0xa0eb5f)).getWidth();
                tagCache.tagImages[0][1] = image;
                fillImageScales(tagCache.tagImages[0], 24);
                fillImageRows(tagCache.tagImages);
            }
            g.drawRegion(tagImages[row][i], 0, k * tagSize, tagSize, tagSize, 0, 6, 7, 0);
            return;
        }
    }

    static void fillImageScales(Image[] images, int incr) {
        // For a two-element pair, sets images[0] to images[1] faded by 100 - incr: incr 39 gives
        // 61 and incr 24 gives 76. Index 1 must already hold the source, and every caller here
        // passes two-element arrays.
        for(int i = images.length - 2; i >= 0; i--)
            images[i] = Midlet.fadeImage(images[1], 100 - (1 - i) * incr, true);

    }
    static void fillImageRows(Image[][] images) {
        // Writes row 1 as grayscale copies of both entries of row 0, so row 0 must be complete and
        // row 1 must be allocated with two slots.
        for(int i = 0; i < 2; i++)
            images[1][i] = Midlet.toGrayscale(images[0][i]);
    }
}
