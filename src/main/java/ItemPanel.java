/*
 * Draws one list cell for a Piece: the base widget paints first, then the cell state, an optional
 * 'x' count and, by mode, a sell price (1) or buy price (2) followed by '$'; other modes show no
 * price. Every public constructor chains into the private one, which picks the title, builds an
 * EventNode carrying the piece and sets the indent.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemPanel
extends Widget
{
	private byte mode = 0;
	private Piece item;

	private ItemPanel(Screen parent, Piece item, byte mode, byte dupflag)
	{
		// A piece whose state is zero gets a fixed label from Strings instead of its own label.
		super(parent, item.state != 0 ? item.label : Strings.label('\u009f'), dupflag);
		this.item = item;
		this.mode = mode;
		action = new EventNode(parent, (byte)0, this.item);
		indent = 9;
	}
	public ItemPanel(Screen parent, Piece item, byte mode)
	{
		this(parent, item, mode, (byte)0);
	}
	public ItemPanel(Screen parent, Piece item, byte mode, byte type, byte maxLen)
	{
		this(parent, item, mode, type);
		// Only the five-argument form caps the node's maxLength; the others leave the EventNode's
		// own value.
		action.maxLength = maxLen;
	}

	public void release()
	{
		item = null;
		super.release();
	}

	public void paint(Graphics g)
	{
		super.paint(g);
		try
		{
			// Drawing uses cell-relative coordinates, and the finally block undoes the translate
			// even if a draw throws.
			g.translate(x, y);
			ImageCache.instance.drawCellState(g, cellStyle, focusable ? frameIndex : 1, item.index);
			switch (countMode)
			{
				case 1:
					symbolFont.image = symbolFrames[frameIndex];
					symbolFont.drawChar(g, 'x', countX, 23, 2);
					digitFont.image = digitFrames[frameIndex];
					digitFont.drawNumber(g, item.value, countX + 8, 23, 2);
					break;
				default:
					break;
			}
			// the price too is drawn in the digits of this cell's frame (the font is shared)
			digitFont.image = digitFrames[frameIndex];
			switch (mode)
			{
				case 1:
					digitFont.drawChar(g, '$', width - 4, 23, 10);
					digitFont.drawNumber(g, item.sellPrice, width - 13, 23, 10);
					break;
				case 2:
					digitFont.drawChar(g, '$', width - 4, 23, 10);
					digitFont.drawNumber(g, item.buyPrice, width - 13, 23, 10);
					break;
			}
		}
		finally
		{
			g.translate(-x, -y);
		}
	}
}
