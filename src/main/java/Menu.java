/**
 * Lists the session's phone profiles as buttons labelled by country, passes a chosen command to
 * the listener, then sends command 0 to the canvas.
 */
public final class Menu extends ActorScreen {
    private NetworkCallback listener;
    private boolean closeOnLeftKey;

    public Menu(NetworkCallback listener, boolean closeOnLeftKey) {
        super(20);
        this.listener = listener;
        this.closeOnLeftKey = closeOnLeftKey;
        this.caption = Strings.label('\u009d');
        this.footerText = Strings.label('K');
        this.selectedIndex = -1;
        this.scrollOffset = 0;
    }

    public final void enter() {
        super.enter();
        PhoneProfile[] profiles = Game.session.profiles;
        // With no profiles the screen is marked suspended and gets no buttons, but pack() still
        // runs.
        this.suspended = (profiles == null) ||
                         (profiles.length == 0);
        if (!this.suspended) {
            byte count = (byte)profiles.length;
            for (byte idx = 0; idx < count; idx++) {
                PhoneProfile prof = profiles[idx];
                addChild(new MenuButton(
                        prof.country, new EventNode(this, idx)));
            }
        }
        pack();
    }

    public final boolean handleKey(int keyCode) {
        // Key 4096 also sends command 0 when closeOnLeftKey is set. Key 8192 always counts as handled.
        if ((keyCode == 4096) && (this.closeOnLeftKey)) {
            GameCanvas.instance.onCommand((byte) 0);
        }
        // Key 8192 short-circuits, so the superclass never sees it. Other keys count as handled
        // only if the superclass accepts them.
        if (keyCode != 8192 && !super.handleKey(keyCode)) {
            return false;
        }
        return true;
    }

    public final void onCommand(byte command) {
        // The listener gets the command boxed as a Byte under code 0 before the canvas receives
        // command 0.
        listener.onCommandData((byte) 0, new Byte(command));
        GameCanvas.instance.onCommand((byte) 0);
    }

    public final void onCommandData(byte command, Object extra) {
        // Only a call without extra data is acted on, and any non-null extra is ignored.
        if (extra == null) {
            onCommand(command);
            return;
        }
    }
}
