/*
 * Focusable labelled bar that shows a level across six segments, and command 1 dispatches the
 * listener's event. paint steps frameIndex between 0 and 1 with focus, then draws the optional
 * background, the centred clipped text and the segments. Nothing here sets the image arrays or the
 * badge font, so capFrames, fillFrames, badgeFrames and badge must be set before the first paint;
 * backFrames may stay null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RatingBar
extends TextItem
{
	private EventNode listener;
	private int level;
	public Image[] backFrames;
	Image[] capFrames, fillFrames, badgeFrames;
	BitmapFont badge;

	public RatingBar(String name, EventNode listener, int level)
	{
		super(name);
		focusable = true;
		editable = false;
		scrollable = false;
		this.listener = listener;
		height = 27;
		this.level = level;
	}

	public void release()
	{
		capFrames = null;
		fillFrames = null;  
		backFrames = null;
		badgeFrames = null;
		badge = null;
		listener = null;
		super.release();
	}

	public boolean handleAction(int cmd)
	{
		switch (cmd)
		{
			case 1:
				if (listener != null)
				{
					listener.dispatch();
				}
				return true;
			default:
				break;
		}
		return false;
	}

	public void paint(Graphics g)
	{
		try
		{
			g.translate(x, y);
			if (focused)
			{
				if (frameIndex <= 0)
				{
					++frameIndex;
				}
			}
			else if (frameIndex > 0)
			{
				--frameIndex;
			}
			if (backFrames != null)
			{
				g.drawImage(backFrames[frameIndex], 0, 0, 0);
			}
			badge.image = badgeFrames[frameIndex];
			try
			{
				BaseScreen.pushClip(g);
				// The text is clipped 2 pixels inside each edge, and popClip in finally restores
				// the clip.
				g.clipRect(2, 0, width - 4, height);
				badge.drawText(g, text, width >> 1, 8, 3);
			}
			finally
			{
				BaseScreen.popClip(g);
			}
			// Segments end at 1, 3, 6, 10, 15 and 20 twentieths of the bar
			int barWidth = width - 4;
			int remaining = level;
			// Segments hold 1, 2, 3, 4, 5 and 5 units of level. With level 4, the first two are
			// full and the third gets 1 of 3. remaining then goes negative, so the later segments
			// draw only their caps.
			drawSegment(g, 2, barWidth / 20, 1, Math.min(remaining, 1));
			remaining -= 1;
			int offset = barWidth / 20 + 1;
			drawSegment(g, offset + 2, barWidth * 3 / 20 - offset, 2, Math.min(remaining, 2));
			remaining -= 2;
			offset = barWidth * 3 / 20 + 1;
			drawSegment(g, offset + 2, barWidth * 6 / 20 - offset, 3, Math.min(remaining, 3));
			remaining -= 3;
			offset = barWidth * 6 / 20 + 1;
			drawSegment(g, offset + 2, barWidth * 10 / 20 - offset, 4, Math.min(remaining, 4));
			remaining -= 4;
			offset = barWidth * 10 / 20 + 1;
			drawSegment(g, offset + 2, barWidth * 15 / 20 - offset, 5, Math.min(remaining, 5));
			remaining -= 5;
			offset = barWidth * 15 / 20 + 1;
			drawSegment(g, offset + 2, barWidth * 20 / 20 - offset, 5, Math.min(remaining, 5));
		}
		finally
		{
			g.translate(-x, -y);
		}
	}
	private void drawSegment(Graphics g, int x, int cap_width, int level, int fill_width)
	{
		try
		{
			g.translate(x, 16);
			drawStretched(g, cap_width, capFrames[frameIndex]);
			// The fill is proportional and capped at the cap width: 1 of 3 units over 5 pixels
			// gives 1 pixel. A zero or negative result draws no fill.
			if ((fill_width = Math.min(cap_width * fill_width / level, cap_width)) > 0)
			{
				drawStretched(g, fill_width, fillFrames[frameIndex]);
			}
		}
		finally
		{
			g.translate(-x, -16);
		}
	}

	// Left end, repeated middle columns, then the mirrored end
	private static void drawStretched(final Graphics g, int limit, final Image img)
	{
		// The image must be wider than 2 pixels, or the middle loop never advances. With part 6
		// and limit 20, 5 end pixels are drawn, then three 4-pixel middles, and the mirrored end
		// covers the last 3.
		int part = img.getWidth(), height = img.getHeight();
		int drawn = Math.min(part - 1, limit - 1);
		g.drawRegion(img, 0, 0, drawn, height, 0, 0, 0, 0);
		while (limit - drawn > part - 1) {
			g.drawRegion(img, 1, 0, part - 2, height, 0, drawn, 0, 0);
			drawn += part - 2;
		}
		// The closing piece reuses the left end, mirrored.
		g.drawRegion(img, 0, 0, limit - drawn, height, Sprite.TRANS_MIRROR, drawn, 0, 0);
	}


	/**
	 * This is the focus step, kept at 0 or 1 by paint and used as the column in every frame array.
	 */
	private int frameIndex;
}
