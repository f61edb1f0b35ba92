/*
 * Animated border: the constructor builds the shared border images or reuses them and registers
 * with the parent screen. Each update moves a 0–39 phase forward or backward with wrap-around and
 * advances a frame tick. paint turns the tick into an image index and draws four imgWH squares
 * around (x, y), one per side. Each square takes its tile column from the phase and gets its own
 * rotation or mirroring. release unregisters from the same host.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LoadingBorder
extends Component
{
	private Image[] frames;
	private byte phase, frameTick;
	private byte ticksPerFrame = 4;
	private Screen host;
	boolean forward;

	public LoadingBorder(Screen parent)
	{
		ImageCache cache;
		// The border frames are built once and shared through the cache
		if ((cache = ImageCache.instance).borderFrames == null)
		{
			cache.borderFrames = new Image[2];
			Image image = ResourceLoader.loadImage(1296);
			cache.borderFrames[1] = Midlet.offsetAlpha(image, 10546015);
			ImageCache.fillImageScales(cache.borderFrames, 39);
		}
		frames = cache.borderFrames;
		phase = 5;
		frameTick = 0;
		host = parent;
		host.register(this);
		// Shift binds looser than addition, so this is (2 + h) << 1; an image 10 high gives a
		// height of 24.
		height = 2 + frames[0].getHeight() << 1;
		forward = true;
	}

	public void paint(Graphics g)
	{
		Image img = null;
		int imgWH = frames[0].getHeight();
		int index = 0;
		// Frames play forward and then backward, ticksPerFrame ticks each
		if (ticksPerFrame == 0)
		{
			// A zero tick rate holds frame 1 instead of dividing by zero.
			index = 1;
		}
		else if (frameTick >= (frames.length * ticksPerFrame))
		{
			// The second half counts back down: with two frames and 4 ticks each, ticks 8–11 give
			// index 1 and ticks 12–15 give index 0, so the full cycle is 0,0,0,0,1×8,0,0,0,0.
			index = ((frames.length * ticksPerFrame * 2 - frameTick - 1) / ticksPerFrame);
		}
		else
		{
			index = frameTick / ticksPerFrame;
		}
		img = frames[index];
		if (phase <= 10)
		{
			g.drawRegion(img, phase * imgWH, 0, imgWH, imgWH, 0, x, y, 0);
		}
		else
		{
			g.drawRegion(img, Math.max(20 - phase, 0) * imgWH, 0, imgWH, imgWH,
			Sprite.TRANS_MIRROR_ROT90, x, y, 0);
		}
		if (phase <= 20)
		{
			g.drawRegion(img, Math.max(phase - 10, 0) * imgWH, 0, imgWH, imgWH,
			Sprite.TRANS_ROT90, x, y + imgWH, 0);
		}
		else
		{
			g.drawRegion(img, Math.max(30 - phase, 0) * imgWH, 0, imgWH, imgWH,
			Sprite.TRANS_MIRROR_ROT180, x, y + imgWH, 0);
		}
		if (phase <= 30)
		{
			g.drawRegion(img, Math.max(phase - 20, 0) * imgWH, 0, imgWH, imgWH,
			Sprite.TRANS_ROT180, x - imgWH, y + imgWH, 0);
		}
		else
		{
			g.drawRegion(img, Math.max(40 - phase, 0) * imgWH, 0, imgWH, imgWH,
			Sprite.TRANS_MIRROR_ROT270, x - imgWH, y + imgWH, 0);
		}
		if (phase < 40 && phase > 10)
		{
			g.drawRegion(img, Math.max(phase - 30, 0) * imgWH, 0, imgWH, imgWH,
			Sprite.TRANS_ROT270, x - imgWH, y, 0);
		}
		else if (phase == 0)
		{
			g.drawRegion(img, 10 * imgWH, 0, imgWH, imgWH, Sprite.TRANS_ROT270, x - imgWH, y, 0);
		}
		else
		{
			g.drawRegion(img, Math.max(10 - phase, 0) * imgWH, 0, imgWH, imgWH,
			Sprite.TRANS_MIRROR, x - imgWH, y, 0);
		}
	}
	public void update()
	{
		super.update();
		if (forward)
		{
			++phase;
			if (40 == phase)
			{
				phase = 0;
			}
		}
		else
		{
			--phase;
			if (-1 == phase)
			{
				phase = 39;
			}
		}
		if (ticksPerFrame != 0)
		{
			++frameTick;
			// The tick wraps after one forward and backward pass, 16 ticks with the default rate
			// and two frames.
			if (frameTick == (frames.length * ticksPerFrame << 1))
			{
				frameTick = 0;
			}
		}
	}
	public void release()
	{
		frames = null;
		host.unregister(this);
		super.release();
	}
}
