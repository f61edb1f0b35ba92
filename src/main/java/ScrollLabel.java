/*
 * Draws one achievement row: a title, plus a subtitle that scrolls when it is wider than the room
 * left for it. The constructor picks both texts from GameStats tables when flag bit 5 is set and
 * takes state 2 from bit 6. startScroll registers the label with its owner when the subtitle is
 * too wide, and update then moves it 2 pixels per tick, pausing 12 ticks and reversing at each
 * end. On release the text slides back and the label unregisters at offset 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling text label
 */
public final class ScrollLabel extends TextItem {
    Image[] frames;
    Image[] pressedFrames;
    Image[] disabledFrames;
    BitmapFont textRenderer;
    BitmapFont shadowRenderer;
    /**
     * Moves one step per paint toward 1 while pressed and toward 0 otherwise; it indexes all three
     * image arrays, so each needs two entries.
     */
    private int frameIndex;
    byte state;
    String text2;
    int textWidth;
    int scrollOffset;
    int scrollStep;
    int pauseTimer;
    int maxOffset;
    private Screen owner;
    int textX = 2;
    private int textY = 24;

    public ScrollLabel(byte id, Screen parent) {
        super("");
        owner = parent;
        // Without bit 5 the row shows a fixed label and an empty subtitle.
        boolean auto = (GameStats.achievementFlags[id] & (1 << 5)) != 0;
        text = Strings.label(auto ? GameStats.charTableLow[id] : '\u008E');
        text2 = auto ? Strings.label(GameStats.charTableHigh[id]) : "";

        focusable = true;
        hidden = false;
        scrollable = false;
        // State 2 chooses image set 0 in GameScreen.enter.
        state = (GameStats.achievementFlags[id] & (1 << 6)) != 0 ? (byte) 2 : (byte) 0;
        height = 35;
    }

    /**
     * @see TextItem#release
     */
     public final void release() {
        frames = null;
        pressedFrames = null;
        textRenderer = null;
        disabledFrames = null;
        shadowRenderer = null;
        super.release();
    }

    /**
     * @see TextItem#isSelectable
     */
    public final boolean isSelectable(int state) {
        switch (state) {
            // Only state 1 is selectable.
            case 1: return true;
            default: return false;
        }
    }

    /**
     * @see TextItem#paint
     */
    public final void paint(Graphics g) {
        try {
            g.translate(x, y);
            if (pressed) {
                if (frameIndex <= 0) {
                    frameIndex++;
                }
            } else if (frameIndex > 0) {
                frameIndex--;
            }

            if (frames != null) {
                g.drawImage(frames[frameIndex], 0, 0, 0);
            }

            // Both fonts take the image for the current frameIndex before drawing.
            textRenderer.image = pressedFrames[frameIndex];
            shadowRenderer.image = disabledFrames[frameIndex];
            try {
                BaseScreen.pushClip(g);
                // The title is clipped 2 pixels in from each side.
                g.clipRect(2, 0, width - 2 * 2, height);
                textRenderer.drawText(g, text, 2, 8, 2);
            } finally {
                BaseScreen.popClip(g);
            }
            try {
                BaseScreen.pushClip(g);
                // The subtitle clip starts one pixel left of textX, so text shifted by a negative
                // scrollOffset is cut there.
                g.clipRect(textX - 1, 0, width - (textX - 1) - 2, height);
                if (!pressed && scrollOffset == 0) {
                    shadowRenderer.drawText(g, text2, textX + scrollOffset, textY);
                } else {
                    shadowRenderer.drawText(g, text2, textX + scrollOffset, textY, 2);
                }
            } finally {
                BaseScreen.popClip(g);
            }
	
        } finally {
            g.translate(-x, -y);
        }
    }

    /**
     * @see Component#update
     */
    public final void update() {
        super.update();
        if (pressed) {
            // A running pause takes the whole tick; nothing moves until it reaches 0.
            if (pauseTimer > 0) {
                pauseTimer--;
                return;
            }
            if (scrollStep < 0) {
                // Moving left ends when the text's right edge reaches maxOffset: with textWidth
                // 150 and maxOffset 100 the offset runs 0, -2 and so on to -50, then pauses and
                // reverses.
                if ((scrollOffset + textWidth) <= maxOffset) {
                    pauseTimer = 12;
                    scrollStep = -scrollStep;
                    return;
                }
                scrollOffset = (scrollOffset + scrollStep);
                // Clamps an overshoot so the right edge stops exactly at maxOffset.
                if ((scrollOffset + textWidth) < maxOffset) {
                    scrollOffset = (maxOffset - textWidth);
                }
            } else if (scrollOffset >= 0) {
                // Moving right stops at offset 0 and pauses before turning left again.
                pauseTimer = 12;
                scrollStep = -scrollStep;
            } else {
                scrollOffset = (scrollOffset + scrollStep);
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
        } else {
            // On release, the text slides back by 8 pixels per tick. At offset 0 the label leaves
            // the owner's tick list.
            if (scrollOffset < 0) {
                scrollOffset +=  8;
                if (scrollOffset >= 0) {
                    scrollOffset = 0;
                }
            }
            if (scrollOffset == 0) {
                owner.unregister(this);
            }
        }
    }

    public final void startScroll() {
        super.startScroll();
        // Text that fits never registers and stays still; otherwise scrolling starts leftward
        // after a 12-tick pause.
        if (maxOffset < textWidth) {
            pauseTimer = 12;
            scrollStep = -2;
            owner.register(this);
        }
    }
}
