/*
 * Runs either an intro sequence or a hand-off into a battle, chosen by constructor. The intro
 * fetches three text labels, loads a string set and three images on enter, paints one line at a
 * time on black, and counts update frames, showing a message command with each image at fixed
 * frames before switching to TitleScreen. Other setups make enter switch straight to a
 * BattleScreen, built from the two vectors or from GameCanvas.buildInitialData, and paint through
 * GameCanvas.paintSplash.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen {

    private Vector menuItems;
    private Vector nextItems;
    private boolean isSplash;
    private boolean fromMenu;
    private String lineOne;
    private String lineTwo;
    private String lineThree;
    private int frame;
    private Image logoImage;
    private Image midImage;
    private Image endImage;

    /**
     * fromMenu stays false and isSplash is false, so enter hands both vectors to a new
     * BattleScreen.
     */
    public SplashScreen(Vector menuItems, Vector nextItems) {
        this.menuItems = menuItems;
        this.nextItems = nextItems;
        this.isSplash = false;
    }

    public SplashScreen(boolean fromMenu) {
        this.fromMenu = fromMenu;
        if (!this.fromMenu) {
            this.isSplash = true;
            this.lineOne = Strings.label('m');
            this.lineTwo = Strings.label('n');
            this.lineThree = Strings.label('o');
        }
    }

    public final void enter() {
        if (!this.fromMenu) {
            if (this.isSplash) {
                this.frame = 0;
                // Ids 1290 to 1292 select entries 10 to 12 of bank 5 in ResourceLoader.
                ImageCache.initInstance();
                Strings.loadSet(259);
                this.logoImage = ResourceLoader.loadImage(1290);
                this.midImage = ResourceLoader.loadImage(1291);
                this.endImage = ResourceLoader.loadImage(1292);
            } else {
                BattleScreen screen = new BattleScreen(this.menuItems);
                screen.pendingUnits = this.nextItems;
                this.switchTo(screen);
            }
        } else {
            GameCanvas.instance.musicPlayer.setLevel(5);
            GameCanvas.instance.musicPlayer.setLevel(1);
            this.switchTo(new BattleScreen(GameCanvas.buildInitialData()));
        }
    }

    protected final synchronized void paint(Graphics graphics) {
        if (this.isSplash) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth(), this.screenHeight());
            // Each text line has its own frame window, 0 to 73, 77 to 148 and 151 to 223; the
            // frames between show plain black.
            if (this.frame < 74) {
                Midlet.fontMedium.drawText(graphics, this.lineOne, this.screenWidth() >> 1, this
                        .screenHeight() >> 1, 3);
            }

            if (this.frame > 76 && this.frame < 149) {
                Midlet.fontMedium.drawText(graphics, this.lineTwo, this.screenWidth() >> 1, this
                        .screenHeight() >> 1, 3);
            }

            if (this.frame > 150 && this.frame < 224) {
                Midlet.fontMedium.drawText(graphics, this.lineThree, this.screenWidth() >> 1, this
                        .screenHeight() >> 1, 3);
            }
        } else {
            GameCanvas.instance.paintSplash(graphics);
        }
    }

    protected final void update() {
        if (this.isSplash) {
            // The frame counter only advances while this screen is current, so time spent on
            // another screen does not count.
            if (this
                    == GameCanvas.instance.currentScreen) {
                // The limit is checked before incrementing, so the switch happens on the update
                // after the counter reaches 225.
                if (this.frame >= 225) {
                    this.switchTo(new TitleScreen());
                } else {
                    ++this.frame;
                    // Each image message fires once, at frame 75, 76 or 149, inside the gaps
                    // between the text windows.
                    if (this.frame == 75) {
                        MessageCommand command = new MessageCommand('"');
                        command.image = this.logoImage;
                        GameCanvas.instance.showScreen(command);
                    }

                    if (this.frame == 76) {
                        MessageCommand command = new MessageCommand('#');
                        command.image = this.midImage;
                        GameCanvas.instance.showScreen(command);
                    }

                    if (this.frame == 149) {
                        MessageCommand command = new MessageCommand('$');
                        command.image = this.endImage;
                        GameCanvas.instance.showScreen(command);
                    }

                }
            }
        }
    }
}
