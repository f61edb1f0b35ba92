/**
 * Achievement summary screen. The constructor sets the caption, a two-column layout and the score
 * as value text; enter adds a button that opens RatingScreen, a RatingBar whose title and summary
 * text depend on GameStats.sumFlags, and one ScrollLabel per achievement flag, then packs them.
 * Action 1 from the bar shows the summary dialog and action 2 from the button opens RatingScreen.
 * refresh sets a footer hint only while the bar has focus, and consumeKey handles keys only in
 * dialog state -1.
 */
public final class GameScreen extends ActorScreen {

	/**
	 * Summary text built in enter and shown by onCommand(1); null until enter has run.
	 */
	private String label;

	public GameScreen() {
        super(20);
        
        caption = Strings.label('E');
        selectedIndex = -1;
        columns = 2;
        
        // Concatenating with "" turns the numeric score into its text.
        valueText = GameStats.score() + "";
    }
    
    public final void enter() {
    	super.enter();

        // Its action byte 2 reaches onCommand case 2, which opens RatingScreen.
        MenuButton ratingButton = new MenuButton(Strings.label('\u009f'), new EventNode(this, (byte) 2));
        ratingButton.attachTo(this);
        ratingButton.relayout();
        addChild(ratingButton);

        // rank title and summary label depend on the sum of the achievement flags
        int rankLabel;
        // Tiers are checked from the top down, so a sum of 12 falls into the >= 10 branch with a
        // seven-part summary; only exactly 20 reaches the top tier, so 16 to 19 stay in the
        // second. sum is a char, so the last branch handles only 0.
        char sum = GameStats.sumFlags();
        if (sum == 20) { rankLabel = 135;
            label = Strings.label('\u0087') + Strings.label('\u0095') + Strings.label('\u0096') +
            Strings.label('\u0098') + Strings.label('\u0099') + Strings.label('\u009a') + Strings.label('\u009b') +
            Strings.label('\u0097') + Strings.label('\u009c');
        } else if (sum >= 15) { rankLabel = 134;
            label = Strings.label('\u0086') + Strings.label('\u0094') + Strings.label('\u0096') +
            Strings.label('\u0098') + Strings.label('\u0099') + Strings.label('\u009a') + Strings.label('\u009b') +
            Strings.label('\u0097') + Strings.label('\u009c');
        } else if (sum >= 10) { rankLabel = 133;
            label = Strings.label('\u0085') + Strings.label('\u0093') + Strings.label('\u0096') +
            Strings.label('\u0098') + Strings.label('\u0099') + Strings.label('\u009a') + Strings.label('\u009b');
        } else if (sum >= 6) { rankLabel = 132;
            label = Strings.label('\u0084') + Strings.label('\u0092') + Strings.label('\u0096') +
            Strings.label('\u0098') + Strings.label('\u0099') + Strings.label('\u009a');
        } else if (sum >= 3) { rankLabel = 131;
            label = Strings.label('\u0083') + Strings.label('\u0091') + Strings.label('\u0096') +
            Strings.label('\u0098') + Strings.label('\u0099');
        } else if (sum > 0) { rankLabel = 130;
            label = Strings.label('\u0082') + Strings.label('\u0090') + Strings.label('\u0096') +
            Strings.label('\u0098');
        } else { rankLabel = 129;
            label = Strings.label('\u0081') + Strings.label('\u008f');
        }
        
        // rankLabel is a character code for Strings.label, running from 129 for an empty sum up to
        // 135 for a sum of 20.
        RatingBar ratingBar = new RatingBar(Strings.label((char) rankLabel), new EventNode(this, (byte) 1), sum);
        ratingBar.attachTo(this);
        ratingBar.capFrames = ImageCache.instance.getPanelImages()[0];
        ratingBar.fillFrames = ImageCache.instance.getArrowImages()[0];
        ratingBar.backFrames = ImageCache.instance.getBoardImages(ratingBar.width, 24)[0];
        ratingBar.badgeFrames = ImageCache.instance.getButtonImages()[0];
        ratingBar.badge = ImageCache.instance.getFontMain();
        addChild(ratingBar);
        
        setTitle("");
        
        // One label per flag; i indexes the flags and both char tables inside the ScrollLabel
        // constructor.
        byte count = (byte)GameStats.achievementFlags.length;
        for (byte i = 0; i != count; i++) {
            ScrollLabel scrollLabel = new ScrollLabel(i, this);
            scrollLabel.attachTo(this);
            // Each of the three image arrays supplies set 0 for state 2 (flag bit 6 set) and set 1
            // otherwise.
            scrollLabel.frames = ImageCache.instance.getBoardImages(scrollLabel.width, 32)[scrollLabel.state == 2 ? 0 : 1];
            scrollLabel.pressedFrames = ImageCache.instance.getButtonImages()[scrollLabel.state == 2 ? 0 : 1];
            scrollLabel.disabledFrames = ImageCache.instance.getCheckImages()[scrollLabel.state == 2 ? 0 : 1];
            scrollLabel.textRenderer = ImageCache.instance.getFontMain();
            scrollLabel.shadowRenderer = ImageCache.instance.getFontSymbols();
            // Room to the right of textX less a 2-pixel margin; startScroll scrolls only when
            // textWidth exceeds it.
            scrollLabel.maxOffset = scrollLabel.width - scrollLabel.textX - 2;
            // Measured with the font that paint uses for text2, so the scroll limits match what is
            // drawn.
            scrollLabel.textWidth = (scrollLabel.shadowRenderer.stringWidth(scrollLabel.text2));
            scrollLabel.scrollOffset = (0);
            scrollLabel.scrollStep = (0);
            scrollLabel.pauseTimer = (0);
            addChild(scrollLabel);
        }
        
        // Called after every child is added so the layout covers all of them.
        pack();
    }

    public final void refresh() {
        super.refresh();
        // The equals checks change footerText only when it is not already in the wanted state for
        // the focused item.
        if (focus instanceof ScrollLabel && !footerText.equals("")) {
            footerText = "";
        } else if (focus instanceof RatingBar && footerText.equals("")) {
            footerText = Strings.label('K');
        }
    }
    
    public final void onCommand(byte action) {
        switch (action) {
            case 1:
                // Action 1 comes from the rating bar and opens the menu with the summary label
                // built in enter.
                showDialog(label, (byte)-1);
                break;
            case 2:
                GameCanvas.instance.showScreen(new RatingScreen());
                break;
        }
    }

    public final void onCommandData(byte eventType, Object data) {
        // Events that carry data are ignored; only data-free ones become commands.
        if (data==null) {
            onCommand(eventType);
        }
    }

    protected final void applyMode(byte state) {
        switch (state) {
            case -1:
            // In state -1 the right soft key is cleared.
            setRightKey(null, '\0');
            break;
        }
    }

    protected final boolean consumeKey(int state) {
        boolean result = false;
        // Keys are handled only while dialogState is -1, the menu state; otherwise false is
        // returned so the key falls through.
        switch (dialogState) {
            case -1:
                switch (state) {
                    // These three key codes close the dialog; any other key is still consumed in
                    // state -1.
                    case 1:
                    case 4096:
                    case 8192:
                        close();
                        break;
                }
                result = true;
                break;
        }
        return result;
    }
}
