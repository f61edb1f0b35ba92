/*
 * Boots the game as a MIDlet and holds the shared image, text and random helpers. startApp builds
 * an error form, the game singletons and the full-screen canvas with a title scene, then starts a
 * thread whose run() loads the bitmap fonts and canvas resources, sets the scene and starts the
 * game thread; any failure there replaces the canvas with the error form. Image helpers either
 * rewrite PNG chunks (palette colours or transparency) before decoding, or edit ARGB pixel arrays
 * taken through getArgbPixels, which detects on first use whether getRGB reports alpha.
 * GameSettings.translucencyMode and alphaReadMode start at -1 and are fixed by a probe on first
 * use. Key checks compare values unpacked from GameSettings.profileName against checksums and
 * blank the name on failure.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Runnable lets startApp hand the slow resource loading to a separate thread; CommandListener
 * serves the error form's exit command.
 */
public class Midlet extends MIDlet implements Runnable, CommandListener
{
	/**
	 * Shared by randomInt, randomChar and randomDouble; created in the constructor and nulled in
	 * destroyApp, so those helpers throw NullPointerException after destroyApp until a new Midlet
	 * exists.
	 */
	private static Random random;

	/**
	 * Every font in a family shares one glyph layout; run() gives each variant its own image by
	 * tinting the family's mask with offsetAlpha.
	 */
	public static BitmapFont fontSmall;
	public static BitmapFont fontSmallBorder;
	public static BitmapFont fontSmallGlow;
	public static BitmapFont fontSmallShadow;
	public static BitmapFont fontSmallFrame;

	public static BitmapFont fontMedium;
	public static BitmapFont fontMediumBorder;
	public static BitmapFont fontMediumShadow;

	public static BitmapFont fontDigits;
	public static BitmapFont fontDigitsBorder;

	public Display display;
	public GameCanvas gameCanvas;
	/**
	 * Set by the constructor; buildPlatformChars reads application properties through it, so it
	 * must not run before a Midlet exists.
	 */
	public static Midlet instance;

	/**
	 * Set true in startApp, run and destroyApp; in the code shown it is cleared only at the end of
	 * destroyApp.
	 */
	public static boolean busy;

	public Midlet()
	{
		instance = this;
		random = new Random();
	}

	/**
	 * Keeps startApp's set-up to the first call; destroyApp resets it so a later start rebuilds
	 * everything.
	 */
	public static boolean started = false;

    public void startApp()
    {
		// MIDP calls startApp again on every resume after pauseApp, so without this guard a resume
		// would rebuild the canvas and restart the loading thread.
		if(!started)
		{
			// The error form is built before anything can fail, so run() always has a form to
			// show.
			errorForm = new Form("Error");
			Spacer s = new Spacer(errorForm.getWidth(), 1);
			errorForm.append("\u041E\u043F\u043F\u0430!");
			errorForm.append(s);
			// errorIndex records the placeholder item's position so run() can overwrite its text
			// with the failure details.
			errorIndex = errorForm.append("<\u0437\u0434\u0435\u0441\u044C \u043F\u043E\u0434\u0440\u043E\u0431\u043D\u043E\u0441\u0442\u0438 \u043E\u0448\u0438\u0431\u043A\u0438>");
			errorForm.addCommand(new Command("\u0412\u044B\u0445\u043E\u0434", Command.EXIT, 0));
			errorForm.setCommandListener(this);
			started = true;
			busy = true;
			this.display = Display.getDisplay(this);
			new Game();
			TileDef.loadTiles();
			stats = new SaveStorage();
			this.gameCanvas = new GameCanvas();
			this.gameCanvas.setFullScreenMode(true);
			this.gameCanvas.onCommand((byte) 3);
			this.display.setCurrent(this.gameCanvas);
			scene = new TitleScreen();
			GameCanvas.instance.transitionParam = BaseScreen.idOf(scene);
			// The loading runs on its own thread so startApp returns quickly, as MIDP expects of
			// lifecycle calls.
			new Thread(this).start();
		}
    }

    public BaseScreen scene;
    public void run()
    {
			busy = true;
			// savePoint prefixes the error text: 0 means loading or shutdown failed, 1 means
			// setScreen failed, 2 means startGameThread failed.
			int savePoint = 0;
			try
			{
				// Fonts and canvas resources load only while fontSmall is null, which holds on the
				// first start and again after destroyApp nulls it.
				if(fontSmall == null)
				{
					try
					{
						// The first font of each family is built with a numeric first argument and
						// its image kept as the mask; the variants after it reuse the same
						// character string and metrics, so those strings must stay identical
						// within a family or glyphs will be cut from the wrong cells.
						Image sf = (fontSmall = new BitmapFont(
						1280, "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422~\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434~\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a~\u044b\u044c\u044d\u044e\u044f0123456789!?-:.,()\"ABC~DEFGHIJKLMNOPQRSTUVW~XYZabcdefghijklmnopqrstuvw~xyz/<>^_@+%$\u0401\u0451\u2588*#\u03ba\u03bb\u03bc",
						4, 13,
						GameSettings.encodedTextA)
						).image;
					// offsetAlpha with 0 makes black glyphs: a mask pixel whose low byte is 0xFF
					// becomes 0xFF000000, one with 0x80 becomes 0x80000000.
					fontSmall.image = offsetAlpha(sf, 0x0);
					fontSmallBorder = new BitmapFont(0xFFFFFFFF, "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422~\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434~\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a~\u044b\u044c\u044d\u044e\u044f0123456789!?-:.,()\"ABC~DEFGHIJKLMNOPQRSTUVW~XYZabcdefghijklmnopqrstuvw~xyz/<>^_@+%$\u0401\u0451\u2588*#\u03ba\u03bb\u03bc",
						4, 13,
						GameSettings.encodedTextA);
					fontSmallBorder.image = offsetAlpha(sf, 0xF6F4C4);
					fontSmallShadow = new BitmapFont(0xFFFFFFFF, "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422~\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434~\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a~\u044b\u044c\u044d\u044e\u044f0123456789!?-:.,()\"ABC~DEFGHIJKLMNOPQRSTUVW~XYZabcdefghijklmnopqrstuvw~xyz/<>^_@+%$\u0401\u0451\u2588*#\u03ba\u03bb\u03bc",
						4, 13,
						GameSettings.encodedTextA);
					fontSmallShadow.image = offsetAlpha(sf, 0xB6B496);
					fontSmallGlow = new BitmapFont(0xFFFFFFFF, "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422~\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434~\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a~\u044b\u044c\u044d\u044e\u044f0123456789!?-:.,()\"ABC~DEFGHIJKLMNOPQRSTUVW~XYZabcdefghijklmnopqrstuvw~xyz/<>^_@+%$\u0401\u0451\u2588*#\u03ba\u03bb\u03bc",
						4, 13,
						GameSettings.encodedTextA);
					fontSmallGlow.image = offsetAlpha(sf, 0xA6F953);
					fontSmallFrame = new BitmapFont(0xFFFFFFFF, "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422~\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434~\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a~\u044b\u044c\u044d\u044e\u044f0123456789!?-:.,()\"ABC~DEFGHIJKLMNOPQRSTUVW~XYZabcdefghijklmnopqrstuvw~xyz/<>^_@+%$\u0401\u0451\u2588*#\u03ba\u03bb\u03bc",
						4, 13,
						GameSettings.encodedTextA);
					fontSmallFrame.image = offsetAlpha(sf, 0xFF5015);
					Image mf = (fontMedium = new BitmapFont(
						1282, "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422~\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434~\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a~\u044b\u044c\u044d\u044e\u044f0123456789!?-:.,()\"ABC~DEFGHIJKLMNOPQRSTUVW~XYZabcdefghijklmnopqrstuvw~xyz/<>^_*@+%$\u0401\u0451\u03b4\u03b5\u03b6\u03b7#\u263a",
						4, 13,
						GameSettings.encodedTextB)
					).image;
					fontMedium.image = offsetAlpha(mf, 0x87B544);
					fontMediumBorder = new BitmapFont(0xFFFFFFFF, "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422~\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434~\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a~\u044b\u044c\u044d\u044e\u044f0123456789!?-:.,()\"ABC~DEFGHIJKLMNOPQRSTUVW~XYZabcdefghijklmnopqrstuvw~xyz/<>^_*@+%$\u0401\u0451\u03b4\u03b5\u03b6\u03b7#\u263a",
						4, 13,
						GameSettings.encodedTextB);
					fontMediumBorder.image = offsetAlpha(mf, 0xB6B496);
					fontMediumShadow = new BitmapFont(0xFFFFFFFF, "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422~\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434~\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a~\u044b\u044c\u044d\u044e\u044f0123456789!?-:.,()\"ABC~DEFGHIJKLMNOPQRSTUVW~XYZabcdefghijklmnopqrstuvw~xyz/<>^_*@+%$\u0401\u0451\u03b4\u03b5\u03b6\u03b7#\u263a",
						4, 13,
						GameSettings.encodedTextB);
					fontMediumShadow.image = offsetAlpha(mf, 0xB95A35);
					Image df = (fontDigits = new BitmapFont(
						1281, "0123456789$-+\u03b1%/\u221e",
						4, 10,
						GameSettings.encodedTextC))
						.image;
					fontDigits.image = offsetAlpha(df, 0xA6F953);
					fontDigitsBorder = new BitmapFont(0xFFFFFFFF, "0123456789$-+\u03b1%/\u221e",
						4, 10,
						GameSettings.encodedTextC);
					fontDigitsBorder.image = offsetAlpha(df, 0xB6B496);
				}
				catch(Exception e) { }
				this.gameCanvas.loadResources();
			}
			this.gameCanvas.shutdown();
			// The mask images sf, mf and df are out of scope here, so a collection before the
			// scene is set can reclaim them.
			System.gc();
			++savePoint;
			this.gameCanvas.setScreen(scene);
			++savePoint;
			this.gameCanvas.startGameThread();
		}
		catch(Exception e)
		{
			// Form.append(String) wraps the text in a StringItem, which is why this cast holds for
			// the placeholder added in startApp.
			StringItem errorTarget = (StringItem) this.errorForm.get(this.errorIndex);
			errorTarget.setText(savePoint + " " + e.toString());
			this.display.setCurrent(this.errorForm);
		}
		catch(Error e)
		{
			// Errors such as OutOfMemoryError are caught too, and the free heap is appended to
			// help read them.
			StringItem errorTarget = (StringItem) this.errorForm.get(this.errorIndex);
			errorTarget.setText(savePoint + " " + e.toString() + " 3mem:" + Runtime.getRuntime().freeMemory() + " " + 0);
			this.display.setCurrent(this.errorForm);
		}
    }

    public void pauseApp()
    {
		// pauseApp may be called before run() has built the canvas, hence the null check.
		if(this.gameCanvas != null)
		{
			// A pending command of 0 or 1 means nothing is dispatched on pause; any other value is
			// passed on through onCommand.
			switch(this.gameCanvas.currentScreen.pendingCommand)
			{
				case 0:
				case 1:
				return;
			}
			this.gameCanvas.onCommand(this.gameCanvas.currentScreen.pendingCommand);
		}
    }
    public void destroyApp(boolean unconditional)
    {
		// Resetting started and nulling fontSmall makes a later startApp and run reload everything
		// rather than reuse released state.
		started = false;
		busy = true;
		fontSmall = null;
		fontSmallBorder = null;
		fontSmallGlow = null;
		fontSmallShadow = null;
		fontSmallFrame = null;
		fontMedium = null;
		fontMediumBorder = null;
		fontMediumShadow = null;
		fontDigits = null;
		fontDigitsBorder = null;
		fontSmall = null;
		random = null;
		if(this.gameCanvas != null)
		{
			this.gameCanvas.shutdown();
			this.gameCanvas.release();
			this.gameCanvas = null;
		}
		this.display.setCurrent(null);
		busy = false;
    }

	// Rebuilds the PNG palette: colours not found in the given list become dark grey
	public static Image loadPaletteImage(int[] palette)
	{
		byte[] data = null;
		InputStream controlStream = null;
		DataInputStream inputStream = null;
		ByteArrayOutputStream readedData = null;
		int len = 0;
		byte[] chunkName = new byte[4];
		byte[] pltIDChunk = {0x50, 0x4C, 0x54, 0x45};
		try
		{
			controlStream = ResourceLoader.openStream(1542);
			inputStream = new DataInputStream(controlStream);
			readedData = new ByteArrayOutputStream();
			// The first 8 bytes are the PNG signature and are copied unchanged.
			byte[] firstChunk = new byte[8];
			inputStream.read(firstChunk);
			readedData.write(firstChunk);
			chunkProcess: while(true)
			{
				if(inputStream.available() > 0)
				{
					// Each PNG chunk is a 4-byte big-endian length, a 4-byte type, the data and a
					// 4-byte CRC; chunks other than the palette are copied whole below as len + 4
					// bytes, data plus CRC.
					len = readBigEndianInt(inputStream, 4);
					inputStream.read(chunkName);
					if(chunkName[0] == pltIDChunk[0] && chunkName[1] == pltIDChunk[1] && chunkName[2] == pltIDChunk[2] && chunkName[3] == pltIDChunk[3])// 0x50, 0x4C, 0x54, 0x45
					{
						if(inputStream.available() > 0)
						{
							// A palette entry is 3 bytes, so a chunk of length len holds len / 3
							// colours, each read as a 24-bit RGB value.
							int[] pltData = new int[len / 3];
							for(int cnt = 0, maxcnt = pltData.length; cnt != maxcnt; ++cnt)
							{
								pltData[cnt] = readBigEndianInt(inputStream, 3);
								// Linear search of the allowed colours; palette must hold at least
								// one entry, since palette[0] is compared before the end test.
								for(int paletteChecker = 0, paletteCheckerMax = palette.length; ; ++paletteChecker)
								{
									if(palette[paletteChecker] ==  pltData[cnt]) break;
									if(paletteChecker == paletteCheckerMax - 1)
									{
										// A colour not found becomes grey at half its mean
										// brightness: 0x806040 gives (128 + 96 + 64) / 3 = 96,
										// halved to 48, so 0x303030.
										int summ = ((pltData[cnt] >> 16 & 255) + (pltData[cnt] >> 8 & 255) + (pltData[cnt] & 255)) / 3;
										int grey = (int) (summ * 0.5);
										pltData[cnt] = (grey << 16) + (grey << 8) + grey;
										break;
									}
								}
							}
								// The rewritten chunk keeps the original length, since the entry
								// count does not change.
								writeBigEndianInt(readedData, len);
								readedData.write(chunkName);
								// chunk holds the type followed by the data because the PNG CRC
								// covers type and data but not the length.
								byte[] chunk = new byte[len + 4];
								System.arraycopy(chunkName, 0, chunk, 0, 4);
								for(int cnt = 0, maxcnt = pltData.length, chunkItter = 4; cnt != maxcnt; ++cnt, chunkItter += 3)
								{
									chunk[chunkItter] = (byte) (pltData[cnt] >> 16);
									chunk[chunkItter + 1] = (byte) (pltData[cnt] >> 8);
									chunk[chunkItter + 2] = (byte) (pltData[cnt]);
									readedData.write(chunk, chunkItter, 3);
								}
								int crc = Crc.checksum(chunk);
								writeBigEndianInt(readedData, crc);
							// The old palette CRC is skipped, the rest of the file is copied byte
							// by byte, and the chunk loop ends.
							inputStream.skipBytes(4);
							while(inputStream.available() != 0)
								readedData.write(inputStream.readUnsignedByte());
						}
						break chunkProcess;
					}
						writeBigEndianInt(readedData, len);
						readedData.write(chunkName);
						for(int cnt = 0, maxcnt = len + 4; cnt != maxcnt; ++cnt)
							readedData.write(inputStream.readUnsignedByte());
				}
				else break chunkProcess;
			}
		}
		catch(Exception e) { }
		finally
		{
			if(inputStream != null)
				try { inputStream.close(); }
				catch(IOException ex) { ex.printStackTrace(); }
			if(controlStream != null)
				try { controlStream.close(); }
				catch(IOException ex) { ex.printStackTrace(); }
			if(readedData != null)
				try { readedData.close(); }
				catch(IOException ex) { ex.printStackTrace(); }
		}

		// The rebuilt bytes are decoded as a PNG; an empty buffer or a decode failure gives null.
		if((readedData != null) && (data = readedData.toByteArray()) != null && data.length > 0)
		{
			ByteArrayInputStream dataIn = null;
			try { return Image.createImage(dataIn = new ByteArrayInputStream(data)); }
			catch(Exception ex) { return null; }
			finally
			{
				if(dataIn != null)
					try { dataIn.close(); }
					catch(IOException ex) { ex.printStackTrace(); }
			}
		}
		else return null;
	}

	public static Image loadImage(int resource)
	{
		while(true)
		{
			// The loop runs a second time only after case -1 has set the mode, so the probe
			// happens once and the chosen case then returns.
			switch(GameSettings.translucencyMode)
			{
				case -1:
					// The probe image goes through the tRNS rewrite; if pixel 17 then reads back
					// with alpha exactly 0x7F the device honours palette transparency and mode 0
					// is used, otherwise mode 1.
					if((getArgbPixels(loadImageRaw(515))[17] & 0xFF000000) ==  0x7F000000)
					GameSettings.translucencyMode = 0;
					else GameSettings.translucencyMode = 1;
				break;
				case 0: return loadImageRaw(resource);
				// Mode 1 decodes the resource normally and forces half alpha in ARGB instead of
				// editing the PNG.
				case 1:
					Image srcPic = ResourceLoader.loadImage(resource);
					int w = srcPic.getWidth();
					int h = srcPic.getHeight();
					int[] sourcePix = getArgbPixels(srcPic);
					for(int i = 0; i < sourcePix.length; ++i)
					{
						// Only fully transparent pixels keep their alpha; 0xFF336699 becomes
						// 0x7F336699 while 0x00336699 stays.
						int pixAlpha = sourcePix[i] >>> 24;
						if(pixAlpha != 0)
							sourcePix[i] =  0x7F000000 | (sourcePix[i] & 0xFFFFFF);
					}
				return Image.createRGBImage(sourcePix, w, h, true);
				default: return null;
			}
		}
    }

	// Rewrites the tRNS chunk so that every non-transparent palette entry gets half opacity
	private static Image loadImageRaw(int resource)
	{
		 byte[] data = null;
		InputStream controlStream = null;
		DataInputStream inputStream = null;
		ByteArrayOutputStream readedData = null;
		// Set when the stream runs out before a transparency chunk is rewritten; the method then
		// throws instead of returning an image.
		boolean noTrans = false;
		int len = 0;
		byte[] chunkName = new byte[4];
		byte[] pltIDChunk = {0x50, 0x4C, 0x54, 0x45};
		byte[] trnsIDChunk = {0x74, 0x52, 0x4E, 0x53};
		try
		{
			controlStream = ResourceLoader.openStream(resource);
			inputStream = new DataInputStream(controlStream);
			readedData = new ByteArrayOutputStream();
			byte[] firstChunk = new byte[8];
			inputStream.read(firstChunk);
			readedData.write(firstChunk);
			chunkProc1: while(true)
			{
				if(inputStream.available() > 0)
				{
					len = readBigEndianInt(inputStream, 4);
					inputStream.read(chunkName);
						// Every chunk up to and including the palette is copied as is; for the
						// palette the chunks after it are then scanned for transparency.
						writeBigEndianInt(readedData, len);
						readedData.write(chunkName);
						for(int cnt = 0, maxcnt = len + 4; cnt != maxcnt; ++cnt)
							readedData.write(inputStream.readUnsignedByte());
					if(chunkName[0] == pltIDChunk[0] && chunkName[1] == pltIDChunk[1] && chunkName[2] == pltIDChunk[2] && chunkName[3] == pltIDChunk[3])// 0x50, 0x4C, 0x54, 0x45
					{
						// Chunks between the palette and the transparency chunk are copied
						// unchanged by the else branch below.
						int trnsLen = 0;
						while(true)
						{
							if(inputStream.available() > 0)
							{
								trnsLen = readBigEndianInt(inputStream, 4);
								inputStream.read(chunkName);
								if(chunkName[0] == trnsIDChunk[0] && chunkName[1] == trnsIDChunk[1] && chunkName[2] == trnsIDChunk[2] && chunkName[3] == trnsIDChunk[3])// 0x74, 0x52, 0x4E, 0x53
								{
									if(inputStream.available() > 0)
									{
										// One alpha byte per palette colour, preceded by 4 bytes
										// that later hold the chunk type so the CRC can be taken
										// over one array.
										byte[] alpha = new byte[len/3 + 4];
										for(int cnt = 4, maxcnti = trnsLen + 4; cnt < maxcnti; ++cnt)
										{
											alpha[cnt] = inputStream.readByte();
											if (alpha[cnt] != 0)
												alpha[cnt] = 0x7F;
										}
										// Colours past the end of the original transparency data
										// count as opaque in PNG and are set to half alpha too;
										// with 4 colours and old data {0x00, 0xFF} the new data is
										// {0x00, 0x7F, 0x7F, 0x7F}.
										for(int cnt = trnsLen + 4, maxcnti = alpha.length; cnt < maxcnti; ++cnt)
											alpha[cnt] = 0x7F;
											// The written length is the palette size, which can
											// exceed the original transparency length.
											writeBigEndianInt(readedData, alpha.length - 4);
											readedData.write(chunkName);
											System.arraycopy(chunkName, 0, alpha, 0, 4);
											readedData.write(alpha, 4, alpha.length - 4);
											writeBigEndianInt(readedData, Crc.checksum(alpha));
										// The old CRC is skipped and the remainder of the file
										// copied; the break leaves the scan loop, and the line
										// after it leaves the outer loop.
										inputStream.skipBytes(4);
										while(inputStream.available() != 0)
											readedData.write(inputStream.readUnsignedByte());
										break;
									}
								}
								else
								{
										writeBigEndianInt(readedData, trnsLen);
										readedData.write(chunkName);
										for(int cnt = 0, maxcnt = trnsLen + 4; cnt != maxcnt; ++cnt)
											readedData.write(inputStream.readUnsignedByte());
									continue;
								}
							}
							// Reached when the data runs out, either before a transparency chunk
							// or right after its header.
							noTrans = true;
							break;
						}
						break chunkProc1;
					}
					continue;
				}
				else noTrans = true;
			break;}
		}
		catch(Exception e) { }
		finally
		{
			if(inputStream != null)
				try { inputStream.close(); }
				catch(IOException ex) { ex.printStackTrace(); }
			if(controlStream != null)
				try { controlStream.close(); }
				catch(IOException ex) { ex.printStackTrace(); }
			if(readedData != null)
				try { readedData.close(); }
				catch(IOException ex) { ex.printStackTrace(); }
		}

		// rethrow lets a plain checked Exception escape this method without a throws clause.
		if(noTrans) throw rethrow(new Exception());

		if((readedData != null) && (data = readedData.toByteArray()) != null && data.length > 0)
		{
			ByteArrayInputStream dataIn = null;
			try { return Image.createImage(dataIn = new ByteArrayInputStream(data)); }
			catch(Exception ex) { return null; }
			finally
			{
				if(dataIn != null)
					try { dataIn.close(); }
					catch(IOException ex) { ex.printStackTrace(); }
			}
		}
		else return null;
    }

	public static int randomInt(int x1, int x2)
	{
		if(x1 == x2) return x1;
		// The result covers x1 to x2 inclusive, which needs x2 >= x1: randomInt(3, 5) gives 3 +
		// (|n| % 3), so 3, 4 or 5.
		return x1 + Math.abs(random.nextInt()) % (x2 - x1 + 1);
	}

	public static char randomChar(char x1, char x2)
	{
        // Both bounds are inclusive, as in randomInt.
        return (char) randomInt(x1, x2);
	}

	public static double randomDouble(double x1, double x2)
	{
        // Nearly equal bounds return x1 directly; otherwise the result lies from x1 up to but not
        // including x2, since nextDouble stays below 1.
        if (Math.abs(x1 - x2) < 0.0000001)
            return x1;
        return x1 + Math.abs(random.nextDouble()) * (x2 - x1);
	}

	public static Image outlineImage(Image icon)
	{
		// The icon is returned untouched unless GameSettings.softIconEdges is set.
		if(!GameSettings.softIconEdges) return icon;
		// Only fully opaque pixels (alpha 0xFF) are halved to alpha 0x7F, and only fully
		// transparent neighbours (alpha 0) count, so a halved pixel never counts as transparent
		// for a later one and the result does not depend on scan order.
		int iw = icon.getWidth();
		int ih = icon.getHeight();
		int[] iData = Midlet.getArgbPixels(icon);
		// The four corner pixels are halved whenever they are opaque, without looking at
		// neighbours.
		if((iData[0] &  0xFF000000) == 0xFF000000)
			iData[0] = (iData[0] &  0x00FFFFFF) | 0x7F000000;

		if((iData[iw - 1] &  0xFF000000) == 0xFF000000)
			iData[iw - 1] = (iData[iw - 1] &  0x00FFFFFF) | 0x7F000000;

		if((iData[(ih - 1)*iw] &  0xFF000000) == 0xFF000000)
			iData[(ih - 1)*iw] = (iData[(ih - 1)*iw] &  0x00FFFFFF) | 0x7F000000;

		if((iData[iw - 1 + (ih - 1)*iw] &  0xFF000000) == 0xFF000000)
			iData[iw - 1 + (ih - 1)*iw] = (iData[iw - 1 + (ih - 1)*iw] &  0x00FFFFFF) | 0x7F000000;

		// For edge pixels conn starts at 1 for the neighbour outside the image and grows by one
		// per transparent inner neighbour, so one transparent neighbour is enough to halve the
		// pixel.
		for(int i = 1; i < iw - 2; ++i)
		{
			if((iData[i] &  0xFF000000) == 0xFF000000)
			{
				byte conn = 1;
				if((iData[i - 1] &  0xFF000000) == 0x00000000)
					conn = 2;
				if((iData[i + 1] &  0xFF000000) == 0x00000000)
					++conn;
				if((iData[i + iw] &  0xFF000000) == 0x00000000)
					++conn;
				if(conn > 1)
					iData[i] = (iData[i] &  0x00FFFFFF) | 0x7F000000;
			}
		}
		for(int i = 1; i < iw - 2; ++i)
		{
			if((iData[i + (ih - 1)*iw] &  0xFF000000) == 0xFF000000)
			{
				byte conn = 1;
				if((iData[i + (ih - 2)*iw] &  0xFF000000) == 0x00000000)
					conn = 2;
				if((iData[i - 1 + (ih - 1)*iw] &  0xFF000000) == 0x00000000)
					++conn;
				if((iData[i + 1 + (ih - 1)*iw] &  0xFF000000) == 0x00000000)
					++conn;
				if(conn > 1)
					iData[i + (ih - 1)*iw] = (iData[i + (ih - 1)*iw] &  0x00FFFFFF) | 0x7F000000;
			}
		}
		for(int i = 1; i < ih - 2; ++i)
		{
			if((iData[0 + i*iw] &  0xFF000000) == 0xFF000000)
			{
				byte conn = 1;
				if((iData[0 + (i - 1)*iw] &  0xFF000000) == 0x00000000)
					conn = 2;
				if((iData[1 + i*iw] &  0xFF000000) == 0x00000000)
					++conn;
				if((iData[0 + (i + 1)*iw] &  0xFF000000) == 0x00000000)
					++conn;
				if(conn > 1)
					iData[0 + i*iw] = (iData[0 + i*iw] &  0x00FFFFFF) | 0x7F000000;
			}
		}
		for(int i = 1; i < ih - 2; ++i)
		{
			if((iData[iw - 1 + i*iw] &  0xFF000000) == 0xFF000000)
			{
				byte conn = 1;
				if((iData[iw - 1 + (i - 1)*iw] &  0xFF000000) == 0x00000000)
					conn = 2;
				if((iData[iw - 2 + i*iw] &  0xFF000000) == 0x00000000)
					++conn;
				if((iData[iw - 1 + (i + 1)*iw] &  0xFF000000) == 0x00000000)
					++conn;
				if(conn > 1)
					iData[iw - 1 + i*iw] = (iData[iw - 1 + i*iw] &  0x00FFFFFF) | 0x7F000000;
			}
		}
		// Interior pixels are halved only when at least two of their four direct neighbours are
		// transparent.
		for(int i = 1; i < iw - 1; ++i)
		{
			for(int j = 1; j < ih - 1; ++j)
			{
				if((iData[i + j*iw] &  0xFF000000) == 0xFF000000)
				{
					byte conn = 0;
					if((iData[i + (j - 1)*iw] &  0xFF000000) == 0x00000000)
						conn = 1;
					if((iData[i - 1 + j*iw] &  0xFF000000) == 0x00000000)
						++conn;
					if((iData[i + 1 + j*iw] &  0xFF000000) == 0x00000000)
						++conn;
					if((iData[i + (j + 1)*iw] &  0xFF000000) == 0x00000000)
						++conn;
					if(conn > 1)
						iData[i + j*iw] = (iData[i + j*iw] &  0x00FFFFFF) | 0x7F000000;
				}
			}
		}
		icon = Image.createRGBImage(iData, iw, ih, true);
		return icon;
	}

	public static  String[] loadLinesResource()
	{
		String s = null;
		try
		{
			// The whole resource is read into memory before decoding, as UTF-8 may split a
			// character across reads.
			InputStream is = ResourceLoader.openStream(256);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] b = new byte[256];
			int read;
			while((read = is.read(b)) != -1) os.write(b, 0, read);
			s = new String(os.toByteArray(), "UTF-8");
		}
		catch(Exception e) {}

		int l;
		// Lines are extracted one by one with getLine; a null from it ends the loop and leaves the
		// remaining slots null.
		String[] arrayL = new String[l =countLines(s)];
		String tmp;
		for(int ii = 1; ii <= l; ++ii)
			if((tmp = getLine(s, ii)) != null)
				arrayL[ii - 1] = tmp;
			else break;
		return arrayL;
	}

	public static String[] readLines(String s)
	{
		String[] arrayL = null;
		// Same splitting as loadLinesResource, but the text comes from a TextReader built on s;
		// any exception returns null or a partly filled array.
		TextReader tr = new TextReader(s);
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] b = new byte[256];
			int read;
			while((read = tr.reader.read(b)) != -1) os.write(b, 0, read);
			s = new String(os.toByteArray(), "UTF-8");
			tr.reader.close();
			int l;
			arrayL = new String[l = countLines(s)];
			String tmp;
			for(int ii = 1; ii <= l; ++ii)
				if((tmp = getLine(s, ii)) != null)
					arrayL[ii - 1] = tmp;
				else break;
		}
		catch(Exception e) { }
		return arrayL;
	}

	private static String getLine(String s, int l)
	{
		String result = null;
		// Returns the l-th line counting from 1, or null for empty text or when l is past the last
		// line.
		if(s.length() == 0)
			result = null;
		else
		{
			int len = s.length();
			int lineCounter = 0;
			int bestId = 0;
			int pos = 0;
			while(pos < len)
			{
				// Lines end at '\r'; the scan for each line starts just past the previous '\r'.
				for(pos = bestId; pos < len && s.charAt(pos) != '\r'; ++pos) { }
				if(++lineCounter == l) break;
				bestId = pos + 1;
			}
			if(lineCounter == l)
			{
				if(bestId < pos)
				{
					int lch = s.charAt(bestId);
					if(lch == '\n')
						++bestId;
				}
				result = s.substring(bestId, pos);
			}
			else result = null;
		}
		return result;
	}

	private static int countLines(String s)
	{
		int i, l, lines = 0;
		// Counts '\r' separators and adds one for a last line without a trailing '\r': "ab\r\ncd"
		// gives 2, "ab\r" gives 1.
		for(i = 0, l = s.length(); i < l; i = i + 1)
			if(s.charAt(i) == '\r')
				++lines;
		if(s.charAt(l - 1) != '\r')
			++lines;
		return lines;
    }

	public static Image pickIcon(byte i)
	{
		// The byte is read unsigned and mapped to the nearest of 64, 128, 192 and 243; strict
		// comparisons keep the earlier resource on ties, so 160 (32 from both 128 and 192) gives
		// 19 and 220 gives 21.
		int id = i & 255;
		int rescource = 18;
		int dist1 = Math.abs(id - 64);
		int dist2;
		if((dist2 = Math.abs(id - 128)) < dist1)
		{
			dist1 = dist2;
			rescource = 19;
		}
		if((dist2 = Math.abs(id - 192)) < dist1)
		{
			dist1 = dist2;
			rescource = 20;
		}
		if((dist2 = Math.abs(id - 243)) < dist1)
			rescource = 21;
		return ResourceLoader.loadImage(rescource);
    }

	public static Image fadeImage(Image src, int opacity, boolean relative)
	{
		int w = src.getWidth();
		int h = src.getHeight();
		int[] srcData = Midlet.getArgbPixels(src);
		// opacity is a percentage applied to every colour channel; alpha is scaled as well only
		// when relative is set, otherwise it is kept.
		for(int i = 0; i < srcData.length; ++i)
		{
			int pix = srcData[i];
			int finalTransp;
			if(relative)
				finalTransp = opacity * (pix >>> 24) / 100;
			else
				finalTransp = (pix >>> 24);
			srcData[i] =	(finalTransp << 24) |
							(opacity * ((pix >> 16) & 255) / 100) << 16 |
							(opacity * ((pix >> 8) & 255) / 100) << 8 |
							(opacity * (pix & 255) / 100);
		}
		return Image.createRGBImage(srcData, w, h, true);
    }

	public static Image scaleAlpha(Image src, int opacity)
	{
		int w = src.getWidth();
		int h = src.getHeight();
		int[] srcData = Midlet.getArgbPixels(src);
		for(int i = 0; i < srcData.length; ++i)
		{
			int pix = srcData[i];
			// Only alpha is scaled, colour stays: opacity 40 turns alpha 255 into 102.
			srcData[i] =	(opacity * (pix >>> 24) / 100) << 24 |
							((pix >> 16) & 255) << 16 |
							((pix >> 8) & 255) << 8 |
							(pix & 255);
		}
		return Image.createRGBImage(srcData, w, h, true);
    }

	public static  Image toGrayscale(Image src)
	{
		int w = src.getWidth();
		int h = src.getHeight();
		int[] srcData = Midlet.getArgbPixels(src);
		for(int i = 0; i < srcData.length; ++i)
		{
			int pix = srcData[i];
			int a = pix >>> 24;
			// Weights 11, 16 and 5 sum to 32, so the shift by 5 divides by the total: white stays
			// 255, pure red 255 gives 2805 >> 5 = 87.
			int g =	((pix >> 16) & 255)*11 +
					(((pix >> 8) & 255) << 4) +
					(pix & 255)*5;
			g >>= 5;
			srcData[i] = (a << 24) | (g << 16) | (g << 8) | g;
		}
		return Image.createRGBImage(srcData, w, h, true);
	}

	public static  Image offsetAlpha(Image src, int offset)
	{
		int w = src.getWidth();
		int h = src.getHeight();
		int srcData[] = new int[w*h];
		src.getRGB(srcData, 0, w, 0, 0, w, h);
		// The mask's low (blue) byte becomes alpha and offset becomes the colour, so offset must
		// stay within 24 bits or the addition carries into alpha.
		for(int i = 0; i < srcData.length; ++i)
		{
			int alpha = srcData[i];
			int a = (alpha & 0x000000FF);
			srcData[i] = (a << 24) + offset;
		}
		return Image.createRGBImage(srcData, w, h, true);
	}

	public static Image gradientImage(int w, int h, int left, int right)
	{
		// Each colour is split into four channels that are interpolated separately.
		final int[] leftlev = new int[] { left >>> 24, left >> 16 & 255, left >> 8 & 255, left & 255 };
		final int[] rightlev = new int[] { right >>> 24, right >> 16 & 255, right >> 8 & 255, right & 255 };
		final int bpp = 10;
		final int[] data = new int[w*h];
		// Only the first row is computed, with 10 fractional bits; column i gets left + (right -
		// left) * i / w, so the last column stops short of the right colour: alpha from 0 to 255
		// over w = 4 gives 0, 63, 127, 191.
		for(int i = 0; i < w; ++i)
			data[i] =
				(((( (rightlev[0] - leftlev[0]) * (i << bpp))/w ) >> bpp) + leftlev[0])	<< 24 |
				(((( (rightlev[1] - leftlev[1]) * (i << bpp))/w ) >> bpp) + leftlev[1]) << 16 |
				(((( (rightlev[2] - leftlev[2]) * (i << bpp))/w ) >> bpp) + leftlev[2])	<< 8 |
				((( (rightlev[3] - leftlev[3]) * (i << bpp))/w ) >> bpp) + leftlev[3];
		// Every other row is a copy of the first, so the gradient is purely horizontal.
		for(int j = 1; j < h; ++j)
			System.arraycopy(data, 0, data, j*w, w);
		return Image.createRGBImage(data, w, h, true);
	}

	public static int readBigEndianInt(DataInput streamIn, int offset)
	{
		int val = 0;
		try
		{
			// The second argument is a byte count from 1 to 4, read most significant first: bytes
			// 00 00 01 0D with 4 give 269; read failures are rethrown unchecked.
			if (offset > 3) val |= (streamIn.readUnsignedByte() << 24);
			if (offset > 2) val |= (streamIn.readUnsignedByte() << 16);
			if (offset > 1) val |= (streamIn.readUnsignedByte() << 8);
			val |= streamIn.readUnsignedByte();
		}
		catch(Throwable t) { throw rethrow(t); }
		return val;
    }

	private static void writeBigEndianInt(ByteArrayOutputStream dataOut, int len)
	{
		// ByteArrayOutputStream.write keeps only the low 8 bits, so the top byte needs no mask.
		dataOut.write(len >> 24);
		dataOut.write((len >> 16) & 255);
		dataOut.write((len >> 8) & 255);
		dataOut.write(len & 255);
	}

	// Each key check clears the stored profile name when it fails
	public static void cancelName()
	{
		// data[0] and data[1] are the values unpacked from the stored name; the checks below
		// compare derived checksums with parts of them.
		long[] data = Value.unpack(GameSettings.profileName);
		// control counts down once per device id character and up once on a mismatch; the name is
		// cleared while it stays above zero.
		int control = 15;

		String snd = GameSettings.deviceId;
		long summ = 0;
		long seed = Seed.next(true);
		for(int i = 0; i < snd.length(); ++i)
		{
			char charAt = snd.charAt(i);
			if((charAt & 1) != 0)
				summ = (summ << 1) & 0xFFFFFFFFL;
			// Each character first shifts summ left when its code is odd, then XORs in the seed
			// shifted by the character's distance from '0', keeping 32 bits.
			summ = (summ ^ (seed << charAt - '0')) & 0xFFFFFFFFL;
			--control;
		}
		long check = (summ >> 16) ^ (summ & 65535);

		// The 32-bit sum is folded to 16 bits by XORing its halves and compared with data[0]
		// without its low byte.
		if(check != data[0] >> 8)
			++control;
		if(control > 0)
			GameSettings.profileName = "";
	}

	public static void  checkKeyB()
	{
		long[] data = Value.unpack(GameSettings.profileName);
		// The two high parts are added to 16 bits, folded to 8 bits by XORing its bytes, and
		// compared with the low byte of data[0].
		long checksum = ((data[0] >> 8) + (data[1] >> 4)) & 65535;
		checksum = (checksum & 255) ^ (checksum >> 8);
		if(checksum != (data[0] & 255))
			GameSettings.profileName = "";
	}

	public static  void checkKeyC()
	{
		long[] data = Value.unpack(GameSettings.profileName);
		int control = 15;

		String snd = GameSettings.deviceId;
		long summ = 0;
		long seed = Seed.next(false);
		for(int i = 0; i < snd.length(); ++i)
		{
			char charAt = snd.charAt(i);
			if((charAt & 1) != 0)
				summ = (summ * 3) & 0xFFFFFFFFL;
			summ = (summ ^ (seed << charAt - '0')) & 0xFFFFFFFFL;
			--control;
		}
		// Same loop shape as cancelName but odd characters triple summ; the result is mixed with
		// data[0] and folded to 4 bits by XORing nibbles, then compared with data[1] without its
		// low nibble.
		long check = (summ >> 16) ^ (data[0] >> 8);
		check = (check & 15) ^ (check >> 4 & 15) ^ (check >> 8 & 15) ^ (check >> 12);

		if(check != data[1] >> 4)
			++control;

		if(control > 0)
			GameSettings.profileName = "";
	}

	public static  void checkKeyD()
	{
		long[] data = Value.unpack(GameSettings.profileName);
		// A product and sum of the unpacked parts, folded to 4 bits, must match the low nibble of
		// data[1].
		long checksum = ((data[0] >> 8) * (data[0] & 255) + (data[1] >> 4)) & 65535;
		checksum = (checksum & 15) ^ (checksum >> 4 & 15) ^ (checksum >> 8 & 15) ^ (checksum >> 12);
		if(checksum != (data[1] & 15))
			GameSettings.profileName = "";
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// Only the exit command is handled; MIDP expects an application quitting on its own to
		// clean up in destroyApp and then call notifyDestroyed.
		switch(command.getCommandType())
		{
			case Command.EXIT:
			this.destroyApp(true);
			this.notifyDestroyed();
			break;
		}
		return;
	}

	public static SaveStorage stats;

	private Form errorForm;
	private int errorIndex;

	public static int[] lookupTable = { 802816, 1088, 292, 184320, 25856, 118784, 77, 6912 };

	private static char[] cachedChars = null;

	public static char[] buildPlatformChars()
	{
		// Built on the first call and cached for later calls.
		if(Midlet.cachedChars == null)
		{
			int[] encodedCrcs = { 43220, -1463047983, -1464489971, -1467766755, -1473468259, -1463244685,
										-1469470702, -1469339461, -1465669540 };

			// The first entry sets the array length; the entries after it each supply two
			// characters.
			Midlet.cachedChars = new char[encodedCrcs[0] ^ 43204];

			char deviceCrc = 0;
			String platform = Midlet.instance.getAppProperty("microedition.platform");
			if(platform != null)
				try
				{
					byte[] utf8 = platform.getBytes("UTF-8");
					int crc = Crc.checksum(utf8);
					// The device value is the CRC's low byte XORed with its second byte; it stays
					// 0 when the property is missing or UTF-8 encoding fails.
					deviceCrc = (char) (crc & 255 ^ (crc >>> 8) & 255);
				}
				catch(UnsupportedEncodingException ex) { }

			// Even indexes take the upper 16 bits of an entry and odd indexes the lower 16 (>>>
			// binds tighter than ^), each XORed with a fixed constant and the device value.
			for(int i = 0; i < Midlet.cachedChars.length; ++i)
				Midlet.cachedChars[i] = (char) (43204 ^ deviceCrc ^ (
				encodedCrcs[(i >> 1) + 1] & (i % 2 == 0 ? 0xFFFF0000 : 0x0000FFFF)
				) >>> (i % 2 == 0 ? 16 : 0));
		}

		return Midlet.cachedChars;
	}

	private static int[] getArgbPixels(Image image)
	{
		while(true)
		{
			// As in loadImage, the loop repeats only once, after case -1 has chosen a mode.
			switch(GameSettings.alphaReadMode)
			{
				// A fully opaque first pixel in the probe image means getRGB drops alpha on this
				// device, so mode 1 rebuilds it.
				case -1:
					int[] array = new int[1];
					ResourceLoader.loadImage(0x04).getRGB(array, 0, 1, 0, 0, 1, 1);
					if((array[0] & 0xFF000000) == 0xFF000000)
						GameSettings.alphaReadMode = 1;
					else
						GameSettings.alphaReadMode = 0;
				break;
				case 0:
					int width = image.getWidth();
					int height = image.getHeight();
					int[] argbPixels = new int[width * height];
					image.getRGB(argbPixels, 0, width, 0, 0, width, height);
				return argbPixels;
				case 1:
					// Alpha is recovered by drawing the image over black and over white
					width = image.getWidth();
					height = image.getHeight();

					final int[] startData = new int[width*height];
					final int[] endData = new int[width*height];

					// Alpha is read from a mutable copy: the image is drawn over black, read, then
					// drawn over white and read again.
					Image firstPic = Image.createImage(width, height);
					Graphics f = firstPic.getGraphics();
					f.setColor(0);
					f.fillRect(0, 0, width, height);
					f.drawImage(image, 0, 0, 0);
					firstPic.getRGB(startData, 0, width, 0, 0, width, height);
					f.setColor(0xFFFFFF);
					f.fillRect(0, 0, width, height);
					f.drawImage(image, 0, 0, 0);
					firstPic.getRGB(endData, 0, width, 0, 0, width, height);

					final int[] argbData = new int[width*height];
					image.getRGB(argbData, 0, width, 0, 0, width, height);

					for(int i = 0; i < argbData.length; ++i)
					{
						// Pixels whose two composites match are opaque and keep their getRGB
						// value; only the rest get a computed alpha.
						if(startData[i] != endData[i])
						{
							argbData[i] &= 0x00FFFFFF;
							final int r, g, b;
							// Alpha comes from the largest raw channel, which keeps the division
							// accurate: raw red 200 that reads 100 over black gives 255 * 100 /
							// 200 = 127.
							if ((r = ((argbData[i] >> 16) & 255)) > (g = ((argbData[i] >> 8) & 255)))
							{
								if(r > (b = (argbData[i] & 255)))
								{
									if(r != 0)
										argbData[i] |= 255 * ((startData[i] >> 16) & 255) / r << 24;
								}
								else if(b != 0)
									argbData[i] |= 255 * ((startData[i]) & 255) / b << 24;
							}
							else
							{
								if(g > (b = (argbData[i] & 255)))
								{
									if(g != 0)
										argbData[i] |= 255 * ((startData[i] >> 8) & 255) / g << 24;
								}
								else if(b != 0)
									argbData[i] |= 255 * ((startData[i]) & 255) / b << 24;
							}
						}
					}
				return argbData;
				default: return null;
			}
		}
	}

	/**
	 * T is erased, so the cast never checks and any Throwable escapes undeclared; returning
	 * RuntimeException lets callers write throw rethrow(...) so the compiler sees the path end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
