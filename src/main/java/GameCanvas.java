import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, NetworkCallback {
    // ---- Fields ----
    private volatile Thread gameThread = null;

    // Input
    private int keyState, keyStateCopy;
    private byte frameCounter; // counts how long a key is held
    private int releasedKeys;
    private int[] keyQueue;
    private int keyQueueSize;
    private int[] pointerPressQueue;
    private int pointerPressCount;
    private int[] pointerReleaseQueue;
    private int pointerReleaseCount;
    private int[] pointerDragQueue;
    private int pointerDragCount;
    private boolean fullScreenInitialized = false;

    // Background tiles
    public Image[] backgroundTiles;
    public int tileWidth, tileHeight;
    private boolean sizeChangedPending = false;

    // Screen management
    public BaseScreen currentScreen;
    protected BaseScreen nextScreen;
    public static  GameCanvas instance;
    private static Object repaintLock = new Object();
    private int transitionOffset;
    public int targetOffset = 2;
    public BaseScreen[] screenStack;
    private int screenCount;

    // Splash
    private Image splashImage;
    private int splashStage = 3;

    // Music
    public Config musicPlayer;

    // Overlay
    private Vector overlayScreens;

    // Set once pointer input is first used
    public static boolean pointerUsed = false;

    // Input state
    public int pointerX, pointerY;
    private int lastPointerX, lastPointerY;
    private boolean dragTriggered;
    public short transitionParam;
    public boolean musicOn;
    public boolean suppressPause; // true to skip pauseApp when the canvas is hidden
    private Vector hintQueue;

    /* ==================== Constructor ==================== */

  public GameCanvas() {
        instance = this;
        this.keyQueue = new int[2];
    }

    /* ==================== Resource Loading ==================== */

    public final void loadResources() {
        this.backgroundTiles = new Image[4];
        this.backgroundTiles[0] = Midlet.pickIcon((byte) 64);
        this.backgroundTiles[1] = Midlet.pickIcon((byte) -128);
        this.backgroundTiles[2] = Midlet.pickIcon((byte) -64);
        this.backgroundTiles[3] = Midlet.pickIcon((byte) -13);
        this.tileWidth = this.backgroundTiles[0].getWidth();
        this.tileHeight = this.backgroundTiles[0].getHeight();

        this.screenStack = new BaseScreen[4];

        // Load save data
        if (GameSave.instance == null) {
            GameSave.instance = new GameSave();
        }
        this.musicPlayer = new Config();
        GameSave.load();
        GameSave save = GameSave.instance;
        save.entries = new Vector();
        save.pending = new Vector();
        save.extras = new Vector();

        save.pending.addElement(new int[]{1, 4});
        save.pending.addElement(new int[]{2, 9});
        save.pending.addElement(new int[]{3, 10});
        save.pending.addElement(new int[]{4, 4});
        save.pending.addElement(new int[]{65542, 9});
        save.pending.addElement(new int[]{65550, 44});
        save.pending.addElement(new int[]{65547, 12});
        save.pending.addElement(new int[]{65546, 5});
        save.pending.addElement(new int[]{65552, 69});
        save.pending.addElement(new int[]{65557, 187}); // save and load (SlotScreen)
        save.pending.addElement(new int[]{720903, 8});
        save.pending.addElement(new int[]{720911, 13});
        save.extras.addElement(new int[]{65545, 6});
        save.pending.addElement(new int[]{131084, 10});
        save.pending.addElement(new int[]{131093, 187});
        save.pending.addElement(new int[]{131080, 4});
        save.pending.addElement(new int[]{131091, 76});
        save.extras.addElement(new int[]{131081, 6});
        save.pending.addElement(new int[]{196620, 10});
        save.pending.addElement(new int[]{196625, 70});
        save.pending.addElement(new int[]{196616, 4});
        save.pending.addElement(new int[]{196628, 76});
        save.extras.addElement(new int[]{196617, 6});
        save.syncPending();

        GameStats.load();
        Game.init();
    }

    /* ==================== Screen Management ==================== */

    public final void setScreen(BaseScreen screen) {
        this.addScreen(screen, false);
        this.repaint();
    }

    protected final void shutdown() {
      this.gameThread = null;
        synchronized (this) {
            try { this.notify(); } catch (IllegalMonitorStateException ex) { };
       }
        this.resetInput();
        for (int i = 0; i < this.screenCount; i++) {
            this.screenStack[i].dispose();
            this.screenStack[i] = null;
        }
        this.screenCount = 0;
    }

    protected final void release() {
        GameSave.instance = null;
        this.musicPlayer.stop();
    }

    /* ==================== Input Handlers ==================== */

    protected final void keyPressed(int keyCode) {
        if (Midlet.busy) { return; }
        this.queueKey(mapKeyCode(keyCode, this));
    }

    protected final void keyRepeated(int keyCode) { }

    protected final void keyReleased(int keyCode) {
        this.markKeysReleased(mapKeyCode(keyCode, this));
    }

    public final synchronized void queueKey(int key) {
        if (this.keyQueueSize != this.keyQueue.length) {
            this.keyQueue[this.keyQueueSize++] = key;
        }
    }

    public final void markKeysReleased(int keys) {
        this.releasedKeys |= keys;
    }

    protected final void pointerPressed(int x, int y) {
        if (Midlet.busy) { return; }

        if (!pointerUsed) {
            pointerUsed = true;
            for (int i = 0; i < this.screenStack.length; i++) {
                BaseScreen screen = this.screenStack[i];
                if (screen != null) {
                    screen.enablePointer();
                }
            }
            this.pointerPressQueue = new int[2];
            this.pointerReleaseQueue = new int[4];
            this.pointerDragQueue = new int[64];
        }

        this.pointerY = y;
        this.pointerX = x;
        this.lastPointerX = x;
        this.lastPointerY = y;
        this.dragTriggered = false;

        if (this.pointerPressCount != this.pointerPressQueue.length) {
            this.pointerPressQueue[this.pointerPressCount] = this.pointerX;
            this.pointerPressQueue[this.pointerPressCount + 1] = this.pointerY;
            this.pointerPressCount += 2;
        }
    }

    protected final void pointerReleased(int x, int y) {
        int dx = this.pointerX - x;
        int dy = this.pointerY - y;
        if (dx * dx + dy * dy <= GameSettings.rowHeight * GameSettings.rowHeight
                && this.pointerReleaseCount != this.pointerReleaseQueue.length) {
            this.pointerReleaseQueue[this.pointerReleaseCount] = this.pointerX;
            this.pointerReleaseQueue[this.pointerReleaseCount + 1] = this.pointerY;
            this.pointerReleaseCount += 2;
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (Midlet.busy) { return; }

        int prevX = this.lastPointerX;
        int prevY = this.lastPointerY;
        this.lastPointerX = x;
        this.lastPointerY = y;

        if (!this.dragTriggered) {
            int dx = this.pointerX - this.lastPointerX;
            int dy = this.pointerY - this.lastPointerY;
            if (dx * dx + dy * dy >= GameSettings.rowHeight * GameSettings.rowHeight) {
                this.pointerX = x;
                this.pointerY = y;
                this.currentScreen.onDragStart();
                this.dragTriggered = true;
                return;
            }
        } else if (this.pointerDragCount != this.pointerDragQueue.length) {
            this.pointerDragQueue[this.pointerDragCount] = this.lastPointerX;
            this.pointerDragQueue[this.pointerDragCount + 1] = this.lastPointerY;
            this.pointerDragQueue[this.pointerDragCount + 2] = prevX;
            this.pointerDragQueue[this.pointerDragCount + 3] = prevY;
            this.pointerDragCount += 4;
        }
    }

    /* ==================== Paint / Rendering ==================== */

    protected final void paint(Graphics g) {
        if (!Midlet.started) { return; }

        if (!this.fullScreenInitialized) {
            this.fullScreenInitialized = true;
            this.setFullScreenMode(true);
            if (GameSettings.screenWidth == -1) {
                this.sizeChanged(this.getWidth(), this.getHeight());
            }
            GameSettings.screenWidth = this.getWidth();
            GameSettings.screenHeight = this.getHeight();
        }

        try {
            BaseScreen.prepareFrame();

            // Reset clip and transform
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);

            if (Midlet.busy) {
                this.paintSplash(g);
                return;
            }

            // Draw background underneath
            if (this.screenCount > 1) {
                this.screenStack[0].paintBehind(g);
                if (this.transitionOffset >= 0) {
                    this.paintBackground(g);
                }
                if (this.transitionOffset < this.targetOffset) {
                    this.transitionOffset++;
                } else if (this.transitionOffset > this.targetOffset) {
                    this.transitionOffset--;
                }
            }

            this.currentScreen.paintScreen(g);

            // Console and hints
            if (this.screenCount == 1) {
                if (!Console.instance.hidden) {
                    try {
          BaseScreen.pushClip(g, 20, GameSettings.screenHeight - 52, GameSettings.screenWidth - 40, 60);
                        Console.draw(g);
                    } finally {
                        BaseScreen.popClip(g);
                    }
                }

                if (this.hintQueue != null) {
                    byte[] hint = (byte[]) this.hintQueue.elementAt(0);
                    if (hint[0] == 0) {
                        this.hintQueue.removeElementAt(0);
                        if (this.hintQueue.size() == 0) {
                            this.hintQueue = null;
                        }
                    } else {
                        int hintX = this.getWidth() / 2;
                        int hintW = this.getWidth() / 2 - 5;
                        int hintY = 5;
                        try {
              BaseScreen.pushClip(g, hintX, 5, hintW, 30);
                            for (int tx = 0; tx < hintW; tx += GameCanvas.instance.tileWidth) {
                                for (int ty = 0; ty < 30; ty += GameCanvas.instance.tileHeight) {
                                    g.drawImage(GameCanvas.instance.backgroundTiles[1], hintX + tx, hintY + ty, 0);
                                }
                            }
                            int lineH = Midlet.fontSmallBorder.lineHeight;
                            int y1 = (30 - (lineH << 1)) / 3;
                            Midlet.fontSmallBorder.drawText(g, Strings.label('\u0080'), hintX + (hintW >> 1), hintY + y1, 1);
                            int y2 = y1 + (y1 + Midlet.fontSmallBorder.lineHeight);
                            Midlet.fontSmallBorder.drawText(g, Strings.label(GameStats.charTableLow[hint[1]]), hintX + (hintW >> 1), hintY + y2, 1);

                            int alpha = hint[0];
                            int color;
                            if (alpha <= 90) {
                                color = 32512;
                            } else if (alpha < 95) {
                                color = 32512 + (Math.min(alpha, 94) - 90) * 8192;
                            } else {
                                color = 65280 | 51 * (alpha - 95) << 16 | 51 * (alpha - 95);
                            }
                            g.setColor(color);
                            g.drawRect(hintX, hintY, hintW - 1, 29);
                        } finally {
                            hint[0]--;
                            BaseScreen.popClip(g);
                        }
                    }
                }
            }

            // Draw background on top (final compositing layer)
            if (this.screenCount == 1 && this.transitionOffset >= 0) {
                this.paintBackground(g);
                this.transitionOffset--;
            }

        } finally {
            synchronized (repaintLock) {
                repaintLock.notifyAll();
            }
        }
    }

    /* ==================== Public API for other classes ==================== */

    public final void showMessage(String text, byte flags) {
        MenuPanel screen;
        if (!(this.currentScreen instanceof MenuPanel)) {
            screen = new MenuPanel();
            screen.previousScreen = this.currentScreen;
        } else {
            screen = (MenuPanel) this.currentScreen;
        }
        screen.setup(text, flags);
        this.addScreen(screen, false);
    }

    private void paintBackground(Graphics g) {
        for (int x = 0; x < GameSettings.screenWidth; x += this.tileWidth) {
            for (int y = 0; y < GameSettings.screenHeight; y += this.tileHeight) {
                g.drawImage(this.backgroundTiles[this.transitionOffset], x, y, 0);
            }
        }
    }

    /**
     * Paint the splash screen / loading screen.
     */
    public final void paintSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(splashImage,
                (GameSettings.screenWidth - splashImage.getWidth()) >> 1,
                (GameSettings.screenHeight - splashImage.getHeight()) >> 1, 0);
    }

    /* ==================== Game Loop ==================== */

    public final synchronized void startGameThread() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    public final void run() {
        if (this.splashStage == 0) {
            Midlet.busy = false;
        }

        Thread thisThread = Thread.currentThread();
        long elapsed = 0L;
        long lastTime = 0L;

        try {
            while (thisThread == this.gameThread) {
                synchronized (this) {
                    lastTime = System.currentTimeMillis();
                    if (this.isShown()) {
                        try {
                            if (!Midlet.busy) {
                                // Apply a pending resize
                                if (this.sizeChangedPending) {
                                    GameSettings.applyScreenSize(this.getWidth(), this.getHeight());
                                    this.sizeChangedPending = false;
                                }

                                if (this.nextScreen != null) {
                                    // Screen transition loading
                                    Midlet.instance.scene = this.nextScreen;
                                    this.transitionParam = BaseScreen.idOf(this.nextScreen);
                                    this.nextScreen = null;
                                    Midlet.busy = true;

                                    synchronized (repaintLock) {
                                        this.repaint();
                                        try {
                                            repaintLock.wait(100L);
                                        } catch (InterruptedException ign) { }
                                    }

                                    new Thread(Midlet.instance).start();
                                    Thread.yield();
                                } else {
                                    // Process queued key events
                                    while (this.keyQueueSize > 0) {
                                        int key = this.keyQueue[--this.keyQueueSize];
                                        if (!this.currentScreen.handleKey(key)) {
                                            boolean handled = false;

                                            // Right soft key opens the screen's menu
                                            if (key == 8192) {
                                                this.showMenu(this.currentScreen.menuId);
                                                handled = true;
                                            }

                                            if (!handled) {
                                                this.keyState |= key;

                                                // Cancel opposing keys
                                                switch (key) {
                                                    case 2: case 16384: // Up vs Down
                                                        this.keyState &= ~4; this.keyState &= ~32768; break;
                                                    case 4: case 32768: // Down vs Up
                                                        this.keyState &= ~2; this.keyState &= ~16384; break;
                                                    case 8: case 65536: // Left vs Right
                                                        this.keyState &= ~16; this.keyState &= ~131072; break;
                                                    case 16: case 131072: // Right vs Left
                                                        this.keyState &= ~8; this.keyState &= ~65536; break;
                                                    case 32: this.keyState &= ~256; break; // '1' vs '9'
                                                    case 64: this.keyState &= ~128; break; // '3' vs '7'
                                                    case 128: this.keyState &= ~64; break; // '7' vs '3'
                                                    case 256: this.keyState &= ~32; break; // '9' vs '1'
                                                }

                                                this.keyStateCopy = this.keyState;
                                                this.currentScreen.keys = this.keyStateCopy;
                                            }
                                        }
                                    }

                                    // Process queued pointer events
                                    while (this.pointerDragCount > 0 || this.pointerReleaseCount > 0 || this.pointerPressCount > 0) {
                                        if (this.pointerPressCount > 0) {
                                            this.pointerPressCount -= 2;
                                            this.currentScreen.onPointerPressed(this.pointerPressQueue[this.pointerPressCount],
                                                    this.pointerPressQueue[this.pointerPressCount + 1]);
                                        }
                                        if (this.pointerDragCount > 0) {
                                            this.pointerDragCount -= 4;
                                            this.currentScreen.onPointerDragged(this.pointerDragQueue[this.pointerDragCount],
                                                    this.pointerDragQueue[this.pointerDragCount + 1],
                                                    this.pointerDragQueue[this.pointerDragCount + 2],
                                                    this.pointerDragQueue[this.pointerDragCount + 3]);
                                        }
                                        if (this.pointerReleaseCount > 0) {
                                            this.pointerReleaseCount -= 2;
                                            this.currentScreen.onPointerReleased(this.pointerReleaseQueue[this.pointerReleaseCount],
                                                    this.pointerReleaseQueue[this.pointerReleaseCount + 1]);
                                        }
                                    }

                                    // Increment hold counter
                                    if (this.keyStateCopy != 0 && this.frameCounter < 10) {
                                        this.frameCounter++;
                                    }
                                    if (this.frameCounter >= 10 || this.frameCounter == 7 || this.frameCounter == 1) {
                                        this.currentScreen.onKeyRepeat();
                                    }

                                    // Update overlays
                                    if (this.overlayScreens != null) {
                                        int count = this.overlayScreens.size();
                                        for (int i = 0; i < count; i++) {
                                            BaseScreen overlay = (BaseScreen) this.overlayScreens.elementAt(i);
                                            overlay.update();
                                        }
                                    }

                                    // Update current screen
                                    if (this.currentScreen != null) {
                                        this.currentScreen.update();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }

                        if (this.gameThread == null) {
                            return;
                        }

                        // Clear released keys
                        this.keyState = this.keyState & ~this.releasedKeys;
                        this.releasedKeys = 0;

                        // Publish the current key state
                        this.keyStateCopy = this.keyState;
                        if (this.currentScreen != null) {
                            this.currentScreen.keys = this.keyStateCopy;
                        }

                        // Reset hold counter when no key held
                        if (this.keyStateCopy == 0) {
                            this.frameCounter = 0;
                        }

                        this.repaint();
                    }

                    // Frame rate limiter (25 fps = 40ms frame time)
                    elapsed = System.currentTimeMillis() - lastTime;
                    if (elapsed < 40L) {
                        this.wait(40L - elapsed);
                    } else {
                        Thread.yield();
                    }
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /* ==================== Input Handlers ==================== */

    private void resetInput() {
        this.keyQueueSize = 0;
        this.keyState = 0;
        this.releasedKeys = -1;
        if (this.currentScreen != null) {
            this.currentScreen.keys = 0;
        }
        this.frameCounter = 0;
    }

    /* ==================== Canvas Lifecycle ==================== */

    protected final void showNotify() {
        this.resetInput();
        if (GameSettings.volume > 0 && this.musicPlayer != null) {
            this.musicPlayer.play();
        }
    }

    public final void hideNotify() {
        this.resetInput();
        if (!this.suppressPause) {
            Midlet.instance.pauseApp();
        }
    }

    protected final void sizeChanged(int width, int height) {
        super.sizeChanged(width, height);
        if (GameSettings.screenWidth == -1) {
            GameSettings.applyScreenSize(width, height);
        } else {
            this.sizeChangedPending = true;
        }
        if (this.currentScreen != null) {
            this.currentScreen.needsLayout = true;
        }
    }

    /* ==================== Menu / UI ==================== */

    public final void showMenu(short type) {
        ListScreen screen;
        if (!(this.currentScreen instanceof ListScreen)) {
            GameSave.instance.open(type, this.currentScreen);
            screen = new ListScreen();
            screen.previousScreen = this.currentScreen;
            this.addScreen(screen, false);
        } else {
            screen = (ListScreen) this.currentScreen;
            GameSave.instance.open(type, screen.previousScreen);
        }

        // Copy entries from save data into screen
        screen.rows = GameSave.instance.entries;
        screen.rowAnim = new byte[screen.rows.size()];
        screen.putPair(screen.pendingAction, screen.selected);
        screen.pendingAction = GameSave.instance.sceneId;
        screen.runAction(screen.pendingAction);
        screen.fallbackAction = GameSave.instance.stateCode;
        screen.setLeftKey(GameSave.instance.title, GameSave.instance.phase);
        screen.setCenterKey(GameSave.instance.message, GameSave.instance.mode);
        screen.setRightKey(GameSave.instance.hint, GameSave.instance.kind);

        // Position cursor at last selected item
        short target = screen.pendingAction;
        short row;
        int i = 0;
        while (true) {
            if (i >= screen.pairCount) {
                screen.putPair(target, (short) 0);
                row = 0;
                break;
            }
            if (screen.pairs[i] == target) {
                screen.pairCount = (byte)(i + 2);
                row = screen.pairs[i + 1];
                break;
            }
            i += 2;
        }
        screen.select(row);
        screen.currentPos = 0;
        screen.targetPos = 0;
        screen.scrollPos = 0;
        screen.dragOffset = 0;
    }

    /**
     * Stores the soft keys of the next menu: the left, centre and right labels (title, message,
     * hint) and their codes (phase, mode, kind).
     */
    protected static void setMenuSoftKeys(String title, String message, String hint, char phase, char mode, char kind) {
        GameSave.instance.title = title;
        GameSave.instance.message = message;
        GameSave.instance.hint = hint;
        GameSave.instance.phase = phase;
        GameSave.instance.mode = mode;
        GameSave.instance.kind = kind;
    }

    /**
     * Switch to a screen without forcing removal of screens of the same class.
     */
    public final void showScreen(BaseScreen screen) {
        this.addScreen(screen, false);
    }

    /**
     * Switch to a new screen with stack management.
     */
    public final void addScreen(BaseScreen screen, boolean force) {
        int savedCount = this.screenCount;

        // Check if screen already exists in stack
        int i;
        for (i = 0; i < this.screenCount; i++) {
            if (this.screenStack[i] == screen || force && this.screenStack[i].getClass() == screen.getClass()) {
                this.screenCount = i;
                break;
            }
        }

        // If screen not in list, flag it for re-layout
        if (i == savedCount) {
            screen.needsLayout = true;
        }

        // Add to stack
        this.screenStack[this.screenCount] = screen;
        this.screenCount++;

        // Resize stack if full
        if (this.screenCount == this.screenStack.length) {
            BaseScreen[] newStack = this.screenStack;
            this.screenStack = new BaseScreen[this.screenStack.length + 4];
            System.arraycopy(newStack, 0, this.screenStack, 0, newStack.length);
        }

        // Background transition logic
        if (savedCount == 1 && this.screenCount == 2) {
            this.transitionOffset = 0; // show transition
        } else if (this.screenCount == 1) {
            if (this.overlayScreens != null) {
                this.overlayScreens.removeAllElements();
            }
            this.targetOffset = 2;
        }

        // Reset input state on previous screen
        if (this.currentScreen != null) {
            this.currentScreen.keys = 0;
        }
        this.currentScreen = screen;
        this.currentScreen.menuId = this.transitionParam;
        this.resetInput();

        // Initialize new screen
        screen.onShow();

        // Wait for repaint
        synchronized (repaintLock) {
            try {
                repaintLock.wait(100L);
            } catch (InterruptedException ign) { }
        }

        // Free removed screens
        for (int p = this.screenCount; p < this.screenStack.length && this.screenStack[p] != null; p++) {
            this.screenStack[p].dispose();
            this.screenStack[p] = null;
        }
    }

    /**
     * Handle a screen command.
     */
    public final void onCommand(byte cmd) {
        switch (cmd) {
            case 0: // restore previous screen
                BaseScreen prev = this.screenStack[this.screenCount - 2];
                this.screenCount--;
                this.addScreen(prev, false);
                break;

            case 2: // start a game with the initial data
                this.musicPlayer.setLevel(5);
                this.musicPlayer.setLevel(1);
                Vector gd = buildInitialData();
                BattleScreen game = new BattleScreen(gd);
                BaseScreen.open(game);
                break;

            case 3: { // boot splash sequence
                // Stages: 2 → 1 → 0, each 3 seconds
                if (this.splashStage < 3) { // on the thread started below: wait out the 3 seconds
                    try { Thread.sleep(3000L); } catch (InterruptedException ign) { }
                }
                this.splashStage--;
                switch (this.splashStage) {
                    case 0:
                        this.splashImage = ResourceLoader.loadImage(1293);
                        if (this.gameThread != null) Midlet.busy = false;
                        break;
                    case 1:
                        this.splashImage = ResourceLoader.loadImage(1295);
                        break;
                    case 2:
                        this.splashImage = ResourceLoader.loadImage(1294);
                        break;
                }
                // Wait for paint
                synchronized (repaintLock) {
                    this.repaint();
                    try { repaintLock.wait(100L); } catch (InterruptedException ign) { }
                }
                if (this.splashStage > 0) {
                    // Schedule next stage after 3 seconds
                    // (a thread, not a Timer: the emulator's Timer can lose a task scheduled as
                    // its thread starts, and the splash would stay)
                    new Thread(new TimerTickTask(this)).start();
                }
                break;
            }
        }
    }

    /**
     * Handle a screen command with data.
     */
    public final void onCommandData(byte cmd, Object data) {
        if (data == null) {
            this.onCommand(cmd);
            return;
        }

        switch (cmd) {
            case 1: { // open the contract screen for the given stage
                byte stageIdx = ((Byte) data).byteValue();
                ContractScreen info = new ContractScreen();
                info.stateId = stageIdx;
                BaseScreen.open(info);
                break;
            }
        }
    }

    /**
     * Build the initial serialized game data Vector.
     */
    public static Vector buildInitialData() {
        Vector gd = new Vector();

        Equipment p1 = new Equipment('\u0006');
        p1.stats.unitSlots[0] = BattleScreen.createMarker('*');
        p1.stats.unitSlots[1] = BattleScreen.createMarker('9');
        p1.stats.unitSlots[2] = BattleScreen.createMarker('6');
        gd.addElement(p1.stats);

        Equipment p2 = new Equipment('\u0007');
        p2.stats.unitSlots[0] = BattleScreen.createMarker('*');
        p2.stats.unitSlots[1] = BattleScreen.createMarker('C');
        p2.stats.unitSlots[2] = BattleScreen.createMarker('6');
        gd.addElement(p2.stats);

        // Config data
        Vector cfg = new Vector();
        cfg.addElement(new Integer(1));
        cfg.addElement(new Byte((byte) 0));
        cfg.addElement(gd);
        cfg.addElement(new Vector());
        cfg.addElement(new Character('\u000f'));
        cfg.addElement(new Byte((byte) 1));
        cfg.addElement(new Byte((byte) 0));
        cfg.addElement(new Integer(50000));
        cfg.addElement(new Boolean(false));
        cfg.addElement(new Byte((byte) 6));
        return cfg;
    }

    /* ==================== Overlay Management ==================== */

    /**
     * Add an overlay screen.
     */
    public final void addOverlay(BaseScreen screen) {
        if (this.overlayScreens == null) {
            this.overlayScreens = new Vector();
        }
        this.overlayScreens.addElement(screen);
    }

    /**
     * Remove an overlay screen.
     */
    public final void removeOverlay(BaseScreen screen) {
        if (this.overlayScreens == null) {
            return;
        }
        this.overlayScreens.removeElement(screen);
    }

    /* ==================== Hint / Notification System ==================== */

    /**
     * Queue a hint to display for 100 ticks.
     */
    public final void queueHint(byte action) {
        if (this.hintQueue == null) {
            this.hintQueue = new Vector();
        }
        this.hintQueue.addElement(new byte[]{100, action});
    }

    /* ==================== Key Code Mapping ==================== */

    /**
     * Maps a phone key code to an internal key flag constant.
     *
     * Handles: soft keys (detected from device), number keys 0-9, #, *,
     * and game actions D-pad.
     */
    private static int mapKeyCode(int keyCode, Canvas canvas) {
        if (!softKeysResolved) {
            // Detect soft keys from device
            try {
                Class.forName("com.siemens.mp.game.Light");
                softKeyLeft = -1; softKeyRight = -4;
            } catch (ClassNotFoundException e) {
                try {
                    Class.forName("com.motorola.phonebook.PhoneBookRecord");
                    softKeyLeft = -21; softKeyRight = -22;
                } catch (ClassNotFoundException e2) {
                    try {
                        Class.forName("com.nokia.mid.ui.FullCanvas");
                        softKeyLeft = -6; softKeyRight = -7;
                    } catch (ClassNotFoundException e3) {
                        try {
                            Class.forName("net.rim.device.api.system.Application");
                            softKeyLeft = 113; softKeyRight = 112;
                        } catch (ClassNotFoundException e4) {
                            try {
                                Class.forName("com.mot.iden.util.Base64");
                                softKeyLeft = -20; softKeyRight = -21;
                            } catch (Throwable e5) {
                                try {
                                    Class.forName("mmpp.media.MediaPlayer");
                                } catch (ClassNotFoundException e6) { }
                                // Scan for keys named "SOFT1"/"SOFT2"
                                boolean found = false;
                                try {
                                    if (canvas.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                                        softKeyLeft = -6; softKeyRight = -7;
                                        found = true;
                                    } else if (canvas.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                                        softKeyLeft = 21; softKeyRight = 22;
                                        found = true;
                                    }
                                } catch (Exception e8) { }
                                if (!found) {
                                    boolean foundLeft = false, foundRight = false;
                                    for (int k = -127; k < 127 && (!foundLeft || !foundRight); k++) {
                                        try {
                                            if (canvas.getKeyName(k).toUpperCase().indexOf("SOFT") >= 0) {
                                                if (canvas.getKeyName(k).indexOf("1") >= 0) {
                                                    softKeyLeft = k; foundLeft = true;
                                                }
                                                if (canvas.getKeyName(k).indexOf("2") >= 0) {
                                                    softKeyRight = k; foundRight = true;
                                                }
                                            }
                                        } catch (Exception e7) { }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            softKeysResolved = true;
        }

        switch (keyCode) {
            case 35: return 2048;   // '#' → key flag 2048
            case 48: return 512;    // '0' → 512
            case 49: return 32;     // '1' → 32
            case 50: return 2;      // '2' → 2 (up)
            case 51: return 64;     // '3' → 64
            case 52: return 8;      // '4' → 8 (left)
            case 53: return 1;      // '5' → 1
            case 54: return 16;     // '6' → 16 (right)
            case 55: return 128;    // '7' → 128
            case 56: return 4;      // '8' → 4 (down)
            case 57: return 256;    // '9' → 256
            case 42: return 1024;   // '*' → 1024
        }

        if (keyCode == softKeyLeft) return 4096;
        if (keyCode == softKeyRight) return 8192;

        switch (canvas.getGameAction(keyCode)) {
            case 1: return 16384;   // UP → 16384
            case 2: return 65536;   // LEFT → 65536
            case 5: return 131072;  // RIGHT → 131072
            case 6: return 32768;   // DOWN → 32768
            case 8: return 1;       // FIRE → 1
        }

        return 0;
    }

    // Static fields for soft key detection
    private static int softKeyLeft;
    private static int softKeyRight;
    private static boolean softKeysResolved;
}
