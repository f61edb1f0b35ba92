/*
 * Timer task whose every run sends command 3 to the canvas it was built with.
 */
import java.util.TimerTask;

final class TimerTickTask extends TimerTask {

    private final GameCanvas owner;

    TimerTickTask(GameCanvas canvas) {
        this.owner = canvas;
    }

    public final void run() {
        this.owner.onCommand((byte) 3);
    }
}
