import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Menu screen with two tabs, switched with left/right keys or the arrow icons.
 * Implements NetworkCallback to refresh on changes of the listed effect groups
 * and to open a popup for a selected piece.
 *
 * - Tab 0: effect queues of the game state followed by the owned items
 * - Tab 1: active items
 */
public final class MenuScreen extends ActorScreen implements NetworkCallback {

    /**
     * Effect groups this screen is registered with as listener.
     */
    private Vector entries;

    /**
     * Active tab (0 or 1).
     */
    private byte tab = 0;

    /**
     * Left arrow x position.
     */
    private int arrowLeftX;

    /**
     * Left arrow y position.
     */
    private int arrowLeftY;

    /**
     * Right arrow x position.
     */
    private int arrowRightX;

    /**
     * Right arrow y position.
     */
    private int arrowRightY;

    /**
     * Creates the menu screen with spec 36.
     */
    public MenuScreen() {
		super(36);
    }

	/**
	 * Rebuilds the rows for the active tab.
	 * Saves current selection, clears children, then:
	 * <ul>
	 * <li>Tab 0: one progress row per effect queue, then the owned items of kind 0
	 * in state 1; items with special symbols come first, items not in state 2 last.</li>
	 * <li>Tab 1: the active items, shown with row kind 4.</li>
	 * </ul>
	 * An empty tab shows a message instead. The previous selection is restored
	 * when still valid.
	 */
    public final void refresh() {
        super.refresh();
        int sel = this.selectedIndex;
		removeAll();
        int idx;
		switch (this.tab) {
		    case 0:
		        this.caption = Strings.label('\u0061');

	            // Collect owned items, special symbols first
	            ItemRegistry inv = ItemRegistry.instance;
	
				Vector products = new Vector();
				for (int k = 0; k < inv.items.length; k++) {
					Piece item;
					if ((item = inv.items[k]) != null && item.kind == 0 && item.state == 1) {
						switch (item.symbol) {
						    case '\u0004':
						    case '\u0005':
						    case '\u0018':
						    case '#':
						        products.insertElementAt(item, 0);
						        continue;
						}
						products.addElement(item);
					}
				}

	            Vector queues = GameState.instance.queues;
	
	
	            // Show effect group rows with progress bar
	            if (!(this.suspended = products.isEmpty() && queues.isEmpty())) {
	                int i;
	                int queueNum;
					for (queueNum = queues.size(), i = 0; i < queueNum; i++) {
						EffectGroup effectGroup;
						(effectGroup = (EffectGroup) queues.elementAt(i)).setListener(this);
						if (this.entries == null) {
							this.entries = new Vector();
						}
						this.entries.addElement(effectGroup);
						Effect effect = (Effect) ((Vector) effectGroup.elementAt(1)).elementAt(0);
						this.addChild(new ProgressBar(this, effectGroup.owner, effect));
					}

					Vector lastRows = new Vector();
					int terminalCount;
					for (queueNum = 0, terminalCount = products.size(); queueNum < terminalCount; queueNum++) {
						Piece item = (Piece) products.elementAt(queueNum);
						Widget itemWidget = new ItemRow(this, item);
						switch (item.symbol) {
						    case '\u0004':
						    case '\u0005':
						    case '\u0018':
						    case '#':
						        itemWidget.state = 2;
						        this.addChild(itemWidget);
						        continue;
						}
						int rowState = (item.getState() == 2) ? 0 : 1;
						itemWidget.state = (byte) rowState;
						if (rowState == 1) {
							lastRows.addElement(itemWidget);
						} else
							this.addChild(itemWidget);
					}
	
					if (!lastRows.isEmpty()) {
						for (queueNum = 0, idx = lastRows.size(); queueNum < idx; queueNum++) {
								this.addChild((Widget) lastRows.elementAt(queueNum));
						}
					}
					break;
	            }
		        setEmptyText(Strings.message('\u001c'));
		        break;
			case 1:
				caption = Strings.label('\u0062');

				// Show active items (row kind 4)
				Vector activeItems = ItemRegistry.instance.getActiveItems();
				if (!(this.suspended = activeItems.isEmpty())) {
					idx = activeItems.size();
					for (int i = 0; i < idx; i++) {
						Piece art = (Piece) activeItems.elementAt(i);
						this.addChild(new ItemRow(this, art, (byte) 4));
					}
					break;
				}
				setEmptyText(Strings.message('\u001c'));
				break;
		}
		this.layout();
		this.pack();
		if (sel > 0 && sel <= maxIndex) {
			this.setSelection(sel);
		}
	}
	
	/**
	 * Positions the left and right tab arrow icons at fixed offsets from the screen edges.
	 */
	protected final void layout() {
		super.layout();
		this.arrowLeftX = margin + 6;
		this.arrowLeftY = this.arrowLeftX;
		this.arrowRightX = GameSettings.contentWidth - (margin + 6);
		this.arrowRightY = this.arrowLeftX;
	}
	
	/**
	 * Releases this callback from all effect groups' listener registries.
	 */
	protected final void dispose() {
		 if (this.entries != null) {
			 int i = this.entries.size();
			 for (int j = 0; j < i; j++)
				 ((EffectGroup) this.entries.elementAt(j)).setListener(null);
	           this.entries = null;
		 }
		 super.dispose();
	}
	
	/**
	 * Draws a directional arrow icon on the active tab:
	 * right arrow on tab 0, left arrow on tab 1.
	 */
	public final void paint(Graphics paintGraphics) {
		super.paint(paintGraphics);
		try{
			paintGraphics.translate(GameSettings.marginX, GameSettings.marginY);
			switch(this.tab){
			    case 0:
			        Midlet.fontMedium.drawChar(paintGraphics, '\u003e', this.arrowRightX, this.arrowRightY, 3);
			        break;
			    case 1:
			        Midlet.fontMedium.drawChar(paintGraphics, '\u003c', this.arrowLeftX, this.arrowLeftY, 3);
			        break;
			}
		} finally {
			paintGraphics.translate(-GameSettings.marginX, -GameSettings.marginY);
		}
	}
	
	/**
	 * Left/right keys switch between tabs: left goes from tab 1 to tab 0,
	 * right from tab 0 to tab 1.
	 */
	public final boolean handleKey(int key) {
		switch (key) {
			case 8:
			case 65536:
				switch (this.tab) {
				    case 1:
				        this.tab = 0;
						refresh();
				        break;
				 }
				return true;
			case 16:
			case 131072:
				switch (this.tab) {
				    case 0:
				        this.tab = 1;
						refresh();
				        break;
				}
            	return true;
		}
		return super.handleKey(key);
	}
	
	/**
	 * Command handler (NetworkCallback.onCommand). Cmd=1 rebuilds the rows.
	 */
	public final void onCommand(byte cmd) {
	    switch (cmd) {
	        case 1:
	            refresh();
	            break;
	    }
	}
	
	/**
	 * Extended command handler with data. Cmd=0 opens a popup for the piece;
	 * when the piece has no value and is in no effect queue, the popup gets an
	 * option with an event node for it.
	 */
	public final void onCommandData(byte cmd, Object data) {
	    if (data == null) {
	        onCommand(cmd);
	        return;
	    }
	    Vector opts;
	    ItemPopup popup;
	    EffectGroup group;
		Piece piece;
	    switch (cmd) {
	        case 0:
	        	opts = new Vector(3);
	            piece = (Piece) data;
				boolean isSelected = piece.value > 0;
				if (!isSelected) {
					Vector groups = GameState.instance.queues;
					for (int gi = 0, gmax = groups.size(); gi < gmax; gi++) {
						group = (EffectGroup) groups.elementAt(gi);
						if (group.owner == piece) {
							isSelected = true;
							break;
						}
					}
				}
	            if (!isSelected) {
	                // Not in use yet: add the option with its event node
	                EventNode node = new EventNode(GameState.instance, (byte) 0, data);
	                node.next = new EventNode(GameCanvas.instance, (byte) 0);
	                opts.addElement(Strings.label('\u0060'));
	                opts.addElement(node);
					opts.addElement(data);
	            }
	            // Create popup widget with options
	            popup = new ItemPopup(piece, opts);
	            GameCanvas.instance.showScreen(popup);
	            break;
	    }
	}

	/**
	 * Pointer handler for tap zones:
	 * - Near the left arrow: previous tab (handleKey(8))
	 * - Near the right arrow: next tab (handleKey(16))
	 * - Other areas: delegate to the parent handler
	 */
	public final void onPointerPressed(int x, int y) {
        int rx = x - GameSettings.marginX;
        int ry = y - GameSettings.marginY;
		int dx, dy;
		if ((dx = rx - this.arrowLeftX)*dx + (dy = ry - this.arrowLeftY)*dy < 100) {
			handleKey(8);
		} else if ((dx = rx - this.arrowRightX)*dx + (dy = ry - this.arrowRightY)*dy < 100) {
			handleKey(16);
		} else {
			super.onPointerPressed(x, y);
		}
	}
}
