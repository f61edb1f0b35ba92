/**
 * Screen that shows either a loading border with a title, or a message that
 * is dismissed by a key press. A timer can be started; once it has run out,
 * update() closes the screen and fires the callback.
 */
public final class TimedMessage extends Screen implements Runnable {

	protected LoadingBorder panel;
	private boolean textMode = false;
    private String text;
    private String title;
    private byte resultCode;
    private byte resultTag;
    private byte defaultCode;
    private NetworkCallback callback;
    private NetworkCallback listener;
    private long delayMs;
    private volatile boolean expired;
    private boolean confirmMode;
    private Object payload;
    
    /**
     * Creates the message with a default result code of 5.
     */
    public TimedMessage(String title, NetworkCallback listener, byte resultTag, byte ignoredCode) {
    	this(title, listener, resultTag);
        this.defaultCode = 5;
    }

    /**
     * Creates the message with a title, a listener and the result tag sent on confirmation.
     */
    public TimedMessage(String title, NetworkCallback listener, byte resultTag) {
    	super(GameSettings.screenWidth, GameSettings.screenHeight, 0);
    	this.title = title;
    	this.listener = listener;
    	this.resultTag = resultTag;
    }

	/**
	 * Creates child components. In text mode, shows the message text centered
	 * and a prompt line at the bottom. Otherwise shows a loading border
	 * panel with the title, centered together.
	 */
	public final void enter() {
		super.enter();
		TextItem textItem;
		if (textMode) {
			if (text!= null && text.length() != 0) {
				textItem = new TextItem(text);
				nextY = (GameSettings.screenHeight - textItem.font.lineHeight) >> 1;
				addChild(textItem);
			}
			
			textItem = new TextItem(Strings.message('\u0000'));
			nextY = GameSettings.screenHeight - textItem.font.lineHeight;
			addChild(textItem);
		} else {
			panel = new LoadingBorder(this);
			textItem = new TextItem(title);
			nextY = (GameSettings.screenHeight - (panel.height + textItem.font.lineHeight)) >> 1;
			addChild(panel);
			addChild(textItem);
		}

		pack();
	}
	public final void onCommand(byte b){}
    
	/**
	 * Key handler for text mode. Dismisses the message:
	 * - If in confirm mode, sends resultTag with the payload to the listener.
	 * - Otherwise sends defaultCode with the payload to the listener.
	 * Always dispatches command 0 first to close the screen.
	 */
	public final boolean handleKey(int key) {
		if (textMode) {
			GameCanvas.instance.onCommand((byte) 0);
			if (confirmMode && listener != null) {
				listener.onCommandData(resultTag, payload);
			}
			else if (listener != null) {
				listener.onCommandData(defaultCode, payload);
			}
		}
		return true;
	}
	
	public final void onCommandData(byte b, Object data){
	}
    
    /**
     * Switches to text mode and shows the text.
     */
    public final void showText(String text, boolean confirmMode) {
    	textMode = true;
    	this.confirmMode = confirmMode;
    	this.text = text;
    	enter();
    }
    
    /**
     * Shows text with additional payload data for callback.
     */
    public final void showTextWithPayload(String text, Object payload) {
    	showText(text, false);
    	this.payload = payload;
    }
    
    /**
     * Starts a timed countdown that fires the callback when expired.
     */
    public final void startTimer(byte resultCode, NetworkCallback callback) {
    	this.resultCode = resultCode;
    	this.callback = callback;
    	delayMs = 3000;
    	new Thread(this).start();
    }
    
    /**
     * Timer thread body: sleeps for delayMs, then sets expired flag.
     */
    public final void run() {
		try {
			Thread.sleep(delayMs);
		} catch (InterruptedException e) {
		}
        expired = true;
    }

    /**
     * When the timer expires, dispatches command 0 and fires the callback
     * with resultCode.
     */
    public final void update() {
		super.update();
		if (expired) {
			expired = false;
			GameCanvas.instance.onCommand((byte) 0);
			callback.onCommand(resultCode);
		}
	}
}
