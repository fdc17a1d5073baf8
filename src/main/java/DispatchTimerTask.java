/*
 * Wraps one of three callbacks as a TimerTask so a java.util.Timer can run it. The id chooses both
 * the method and the type that target is cast to.
 */
import java.util.TimerTask;

final class DispatchTimerTask extends TimerTask {
    private Object target = null;
    private byte taskId = 0;

    public DispatchTimerTask(int taskId, Object target) {
        this.taskId = (byte) taskId;
        this.target = target;
    }

    public final void run() {
        // Catching every Throwable here, including a ClassCastException from a mismatched target,
        // keeps the Timer's thread alive for its other tasks.
        try {
            switch (taskId) {
                case 0:
                    ((GameController) target).tick();
                    break;
                case 1:
                    ((AppScreen) target).pulse();
                    break;
                case 2:
                    ((GameCanvas) target).fireHeldKey();
                    break;
            }
        } catch (Throwable th) {
        }
    }
}
