/*
 * Implements a popup for one piece that lists it with a single command and, when that command
 * fires, asks for confirmation before passing the piece to GameState. Mode 0 and any other mode
 * differ in title label, panel style, list style, dialog state and the GameState command sent.
 * layout places the list above the bottom of the view, onCommand opens the dialog, applyMode
 * titles it, and consumeKey answers its keys.
 */
import java.util.Vector;

public final class ItemScreen extends ItemPopup implements NetworkCallback {
    /**
     * Either 0 or something else; every switch here treats all non-zero modes alike.
     */
    private byte mode;
    private ListWidget itemList;

    public ItemScreen(Piece item, byte screenMode) {
        super(item, null);
        mode = screenMode;
        // Holds, in order, the title label, the command node with id 0 that calls back into
        // onCommand, and the piece.
        items = new Vector(3);
        EventNode cmd = new EventNode(this, (byte)0);
        items.addElement(mode == 0 ? Strings.label('\\') : Strings.label('K'));
        items.addElement(cmd);
        items.addElement(piece = item);
        selection = null;
    }
    public final void enter() {
        super.enter();
        int w;
        switch(mode) {
        case 0: w = 2; break;
        default: w = 0;
        }
        // Mode 0 maps to panel style 2, and any other mode to 0.
        panel = new ItemPanel(this, piece, (byte)w);
    }

    protected final void layout() {
        super.layout();
        int i;
        switch(mode) {
        case 0: i = 0; break;
        default: i = 1;
        }
        itemList = new ListWidget(piece, (byte)i);
        itemList.setPadding(1);
        itemList.setLimit(20);
        itemList.setWidth(GameSettings.contentWidth >> 1);
        itemList.rowHeight = Midlet.fontSmallBorder.lineHeight;
        // Anchors the list to the last four rows of the view, one pixel above the bottom.
        itemList.y = viewHeight - 4 * itemList.rowHeight - 1;
        itemList.style = 2;
        components.addElement(itemList);
        // itemList is already added at this point. With no earlier component it is element 0, and
        // the scroller ends at viewHeight - 1. With one earlier component it is element 1, and the
        // scroller stops 5 pixels above the list.
        if(components.size() > 1) {
            scroller.setBottom(((Widget)components.elementAt(1)).y - 1 - 4);
        } else {
            scroller.setBottom(viewHeight - 1);
        }
        ((ScrollBar)scroller).enabled = false;
        itemList.scroller = scroller;
        setStage(2);
    }
    public final void onCommand(byte command) {
        switch(command) {
        case 0:
            switch(mode) {
            default:
                // With a positive threshold, the dialog (state -1 buy, -2 sell) shows the label,
                // the quantity and the list price. Otherwise it shows a different message.
                if(piece.threshold > 0) {
                    // For example, threshold 3 and list price 150 append " x3 ($150)" after the
                    // label.
                    showDialog((new StringBuffer()).append(Strings.label('t')).append(piece.label).append(" x").append(piece.threshold).append(" ($").append(itemList.price).append(")").toString(), mode == 0 ? (byte)-1 : (byte)-2); break;
                }
                showDialog(Strings.label('u'), (byte)1);
            }
        }
    }

    public final void onCommandData(byte command, Object data) {
        // Non-null data is ignored.
        if(data == null) {
            onCommand(command);
        }
    }

    protected final void applyMode(byte state) {
        // Any other state leaves the title and status text unchanged.
        switch(state) {
        case -2:
            setTitle(Strings.label(']'));
            setStatusText(Strings.label('\002'));
            break;

        case -1:
            setTitle(Strings.label('\\'));
            setStatusText(Strings.label('\002'));
            break;
        }
    }
    protected final boolean consumeKey(int i) {
        // Keys 1 and 4096 confirm: the dialog closes and the piece goes to GameState with command
        // 2 in state -2 or command 1 in state -1. Key 8192 only closes. While either dialog is up,
        // every key is consumed.
        switch(dialogState) {
        default: break;

        case -2: 
            switch(i) {
            case 1: 
            case 4096: 
                close();
                GameState.instance.onCommandData((byte)2, piece);
            case 8192: 
                close();
                break;
            }
            return true;

        case -1: 
            switch(i) {
            case 1: 
            case 4096: 
                close();
                GameState.instance.onCommandData((byte)1, piece);
            case 8192: 
                close();
                break;
            }
            return true;
        }
        return super.consumeKey(i);
    }
}
