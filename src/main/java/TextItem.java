/*
 * Draws a string with a bitmap font at the component's position and anchor, as a touchable
 * component whose text can be replaced.
 */
import javax.microedition.lcdui.Graphics;

public class TextItem extends Component {
	
	protected String text;
	public BitmapFont font;
	
	public TextItem(String faText)	{
		this(faText, Midlet.fontSmallBorder);
	}
	
	public TextItem (String faText, BitmapFont faFont) {
		this(faFont);
		text = faText;
	}
	
	public TextItem (BitmapFont faFont) {
		super();
		isTouchable = true;
		font = faFont;
	}

	public void paint(Graphics g) {
		font.drawText(g, text, x, y, anchor);
	}
	
	public final void setText (String faText) {
		text = faText;
	}

	/**
	 * Clears the font before the parent release, so paint must not run afterwards.
	 */
	public void release() {
		font = null;
		super.release();
	}
	

}
