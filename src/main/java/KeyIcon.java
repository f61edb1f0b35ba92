/*
 * Focusable icon for one keypad key: command 1 dispatches the listener's event, and paint draws a
 * background, the key character and an optional sprite cell. Each image row is picked by whether a
 * listener is set (row 0) or not (row 1). The column is frameIndex, which moves one step per paint
 * toward 1 while focused and toward 0 otherwise. Until setKey runs, the label is '0' at (16,4).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyIcon
extends Component
{
	private Image[][] frames, keyFrames;
	private Image[][] sprites;
	private BitmapFont keyLabel;
	private int overlayIndex, frameIndex;
	private EventNode listener;
	private char keyChar = '0';
	private int keyX = 16, keyY = 4;

	public KeyIcon(EventNode listener, Image[][] sprites, int overlayIndex)
	{
		scrollable = false;
		focusable = true;
		editable = false;
		this.listener = listener;
		this.overlayIndex = overlayIndex;
		frames = ImageCache.instance.getIconImages();
		keyFrames = ImageCache.instance.getCheckImages();
		keyLabel = ImageCache.instance.getFontSymbols();
		this.sprites = sprites;
	}

	public void release()
	{
		frames = null;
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
				// Command 1 returns true even with no listener; every other command returns false.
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
			g.drawImage(frames[listener != null ? 0 : 1][frameIndex], 0, 0, 0);
			keyLabel.image = keyFrames[listener != null ? 0 : 1][frameIndex];
			keyLabel.drawChar(g, keyChar, keyX, keyY, 3);
			if (overlayIndex != -1)
			{
				// overlayIndex selects a 24-pixel band of the sprite image, so index 2 starts at
				// y=48; -1 draws nothing.
				g.drawRegion(sprites[listener != null ? 0 : 1][frameIndex], 0, overlayIndex * 24, 24, 24, 0, 4, 4, 0);
			}
		}
		finally
		{
			g.translate(-x, -y);
		}
	}
	// Places the key label on a circle according to the key's keypad position
	public void setKey(int key)
	{
		keyCode = key;
		double angle = 0.0;
		switch (keyCode)
		{
		case 1:
			keyChar = '1';
			angle = Math.PI * 5.0 / 4.0;
			break;
		case 2:
			keyChar = '2';
			angle = Math.PI * 3.0 / 2.0;
			break;
		case 3:
			keyChar = '3';
			angle = Math.PI * 7.0 / 4.0;
			break;
		case 4:
			keyChar = '4';
			angle = Math.PI;
			break;
		case 6:
			keyChar = '6';
			angle = 0.0;
			break;
		case 7:
			keyChar = '7';
			angle = Math.PI * 3.0 / 4.0;
			break;
		case 8:
			keyChar = '8';
			angle = Math.PI * 1.0 / 2.0;
			break;
		case 9:
			keyChar = '9';
			angle = Math.PI * 1.0 / 4.0;
			break;
		case 10:
			keyChar = '*';
			angle = Math.PI * 7.0 / 4.0;
			break;
		case 11:
			keyChar = '0';
			angle = Math.PI * 3.0 / 2.0;
			break;
		case 12:
			keyChar = '#';
			angle = Math.PI * 5.0 / 4.0;
			break;
		default:
			break;
		}
		// The label sits on a radius-16 circle around (16,16), with y growing downward. Key 2
		// (3π/2) gives (16,0) because the tiny negative cosine truncates to 0, and key 6 gives
		// (32,16). Keys 10, 11 and 12 reuse the angles of keys 3, 2 and 1. Any other code keeps
		// angle 0 and the previous character.
		keyX = 16 + (int)(Math.cos(angle) * 16.0);
		keyY = 16 + (int)(Math.sin(angle) * 16.0);
	}
}
