import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Story, message and briefing screen: shows its pages one after the other (fire or a soft key
 * turns the page), with an optional illustration above the text. When the last page is closed,
 * the campaign globe hears of it: a message with an id gets ContractScreen command 12 with that
 * id, and a contract briefing (source 1) opens ContractScreen's accept dialog (-1).
 */
public final class MessageCommand extends BaseScreen {
  /** Illustration drawn above the text. */
  public Image image;
  /** 1 for the briefing of the selected contract. */
  public byte source;
  private final Vector pages;
  /** Id reported on close, 0xFFFF for none. */
  private final char next;
  private int page;
  private String text;

  /** The pages of text list id, reporting id on close. */
  public MessageCommand(char id) {
    this(Strings.getList(id, true), id);
  }

  public MessageCommand(Vector pages) {
    this(pages, '\uffff');
  }

  /** Only the String elements are pages: a script's result vector pairs each text with its speaker unit. */
  public MessageCommand(Vector pages, char next) {
    // Only Strings are copied, so page numbers count text pages alone.
    this.pages = new Vector();
    for (int i = 0; i < pages.size(); i++) {
      if (pages.elementAt(i) instanceof String) {
        this.pages.addElement(pages.elementAt(i));
      }
    }
    this.next = next;
  }

  protected void layout() {
    super.layout();
    // Each page is wrapped afresh, with 8 pixels of margin on either side.
    text = Midlet.fontSmallBorder.wrap((String) pages.elementAt(page), screenWidth() - 16);
    setSoftKeys(Strings.getSoftKeys('\0'));
  }

  protected void paint(Graphics g) {
    int y = 8;
    if (image != null) {
      g.drawImage(image, screenWidth() >> 1, y, Graphics.HCENTER | Graphics.TOP);
      y += image.getHeight() + 8;
    }
    Midlet.fontSmallBorder.drawText(g, text, screenWidth() >> 1, y, Graphics.HCENTER);
    drawSoftKeys(g, Midlet.fontSmallBorder);
  }

  public boolean handleKey(int key) {
    switch (key) {
      case 1:
      case 4096:
      case 8192:
        // Fire or either soft key turns the page. Past the last page the screen closes.
        if (++page < pages.size()) {
          layout();
        } else {
          // The screen closes first, then the globe is told, and the globe may open a dialog of
          // its own.
          GameCanvas.instance.onCommand((byte) 0);
          ContractScreen screen = ContractScreen.instance;
          // Without a campaign screen there is nobody to notify.
          if (screen == null) {
            break;
          }
          // A briefing takes precedence over the close id.
          if (source == 1) {
            screen.showDialog("", (byte) -1);
          } else if (next != '\uffff') {
            screen.onCommandData((byte) 12, new Character(next));
          }
        }
        break;
    }
    return true;
  }
}
