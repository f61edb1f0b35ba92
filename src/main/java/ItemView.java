import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Slot widget. Draws a selector frame with glow feedback and, over it, the icon
 * of an equipment item or of a slot of the item's stats.
 */
public final class ItemView extends Component {

    /**
     * Event node dispatched when the slot is activated.
     */
    private EventNode owner;

    /**
     * Cell index (slot position).
     */
    private final int index;

    /**
     * View kind; selects the default label and whether stat slots are drawn.
     */
    private byte kind;

    /**
     * Equipment array drawn by slot index.
     */
    private Equipment[] items;

    /**
     * Equipment item shown in this slot.
     */
    private Equipment item;

    /**
     * Stats of the shown item.
     */
    Commander source;

    /**
     * Selector glow animation frame.
     */
    private int frameIndex;

    /**
     * Selector frame images.
     */
    private Image[] frames;

    /**
     * Bare constructor: sets up the selector frames and a 32 x 32 size.
     */
    private ItemView(EventNode owner, int index, byte kind) {
        // using fields from Component base
		showBackground = false;
		// The frame and icon are painted at a fixed 32 x 32 size, so the component never resizes
		// itself to its contents.
		focusable = true;
		autoSize = false;
		this.owner = owner;
		this.index = index;
		this.kind = kind;
        frames = ImageCache.instance.getSelectorImages();
        setWidth(32);
		height = 32;
    }

    /**
     * Constructor from Equipment (extracts stats from equipment item).
     */
    public ItemView(EventNode owner, Equipment item, int index, byte kind) {
        // Stats are taken from the item only when it is not null, so source stays null for an
        // empty slot and painting falls back to the frame alone.
        this(owner, index, kind);
        this.item = item;
        if (item != null)
        	source = item.stats;
    }
    
    /**
     * Constructor from an item array, drawn by slot index.
     */
    public ItemView(EventNode owner, Equipment[] items, int index) {
        // Kind 6 makes paint and getLabel treat this view as an array view, and the slot is drawn
        // from items[index] rather than from the item's stat slots.
        this(owner, index, (byte) 6);
        this.items = items;
        // The item field is never set by this constructor, so this check always fails and source
        // stays null.
        if (item != null)
        	source = item.stats;
    }

    /**
     * Releases the event node, item and stats references.
     */
    public final void release() {
        frames  = null;
        // The event node is cleared before it is dropped, so a dispatch queued on it cannot reach
        // this slot after disposal.
        if (owner != null) {
            owner.clear();
            owner = null;
        }
        item = null;
        items = null;
        source= null;
        super.release();
    }

    /**
     * Action handler. Action 1 writes the slot index to the item's level
     * (when stats are present) and dispatches the owner's event node.
     */
    public final boolean handleAction(int cmd) {
        switch (cmd)
			{
			case 1:
				// The level is written only when stats are present, but the owner's event node is
				// dispatched whether or not they are.
				if (source != null)
					item.level = index;
				if (owner != null)
					owner.dispatch();
				return true;
					
			}
        return false;
    }

    /**
     * Paints the selector frame, then the icon of the array item, the stat slot
     * or the stats themselves over it (if available).
     */
    public final void paint(Graphics g) {
    	try{
			g.translate(x, y);
			if (focused)
	        {
	            // The glow index only ever moves between 0 and 1, one step per paint, so frames
	            // needs at least two images.
	            if (frameIndex <= 0) {
	                frameIndex++;
	            }
	        }
	        else if (frameIndex > 0) {
	            frameIndex--;
	        }
            g.drawImage(frames[frameIndex], 0, 0, 0);
        	if (items != null)
        	{
        		if (items[index] != null)
        			ImageCache.instance.drawCell(g, frameIndex, items[index].stats.extraData);
        	}
        	else if ((source != null)){
        		// Kind 6 draws the stats' own icon even when unit slots exist, so an array-style
        		// view never shows per-slot icons.
        		if (source.unitSlots != null && kind != 6)
        		{
        			if (source.unitSlots[index] != null)
        				ImageCache.instance.drawCell(g, frameIndex, source.unitSlots[index].index);
        		}
        		else
        			ImageCache.instance.drawCell(g, frameIndex, source.extraData);
        	} 
    	}finally{
    		// The translation is undone in finally so that an exception in drawing still leaves
    		// the Graphics origin as the caller set it.
    		g.translate(-x, -y);
    	}
    }

    /**
     * Returns the name of the stat slot if present, else the label for the
     * view kind (0-9).
     */
    public final String getLabel() {
    	String label = null;
        // This reads unitSlots[index] without a null check on unitSlots, unlike paint, so it
        // relies on unitSlots being set whenever source is.
        if ((source != null) && source.unitSlots[index] != null)
        {
        	label = source.unitSlots[index].label;
        }
        else {
        	switch (kind) {
        	    case 0:
        	    	label = Strings.label('\u0088');
        	        return label;
        	    case 1:
        	    	label = Strings.label('\u0089');
        	        return label;
        	    case 2:
        	    	label = Strings.label('\u008a');
        	        return label;
        	    case 3:
        	    	label = Strings.label('\u008b');
        	        return label;
        	    case 4:
        	    	label = Strings.label('\u008c');
        	        return label;
        	    case 5:
        	    	label = Strings.label('\u008d');
        	        return label;
        	    case 6:
        	    	label = Strings.label('\u008e');
        	        return label;
        	    case 7:
        	    	label = Strings.label('\u008f');
        	        return label;
        	    case 8:
        	    	label = Strings.label('\u0090');
        	    	return label;
        	    case 9:
        	    	label = Strings.label('\u0091');
        	}
        }
		return label;
    }
}
