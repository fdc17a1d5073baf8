/**
 * Runs one action on its own thread, picked by the id passed to the constructor. Some ids call
 * static methods and ignore target. The rest cast target to the type their id needs, so the caller
 * must pass a matching object.
 */
final class DispatchThread extends Thread {
    private Object target = null;
    private int taskId = 0;

    public DispatchThread(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    public final void run() {
        // An id without a case returns without doing anything. A mismatched target throws
        // ClassCastException, which ends only this thread.
        switch (taskId) {
        case 0: GameController.startLoop(); break;
        case 1: GameController.stopLoop(); break;
        case 2: GameController.handleRequest((Request) target); break;
        case 3: ((Worker) target).execute(); break;
        case 4: ((Worker) target).finish(); break;
        case 5: ((Loader) target).load(); break;
        case 6: ((Loader) target).parse(); break;
        case 7: ((Loader) target).close(); break;
        case 8: GameController.flush(); break;
        case 9: AppScreen.show(); break;
        case 10: AppScreen.hide(); break;
        case 11: ((AppScreen) target).refresh(); break;
        case 12:
            setPriority(3);
            ((AppScreen) target).setCurrentCard(((AppScreen) target).getDeck().getCurrent());
            break;
        case 13: ((AppScreen) target).getDeck().reload(); break;
        case 14: ((Updater) target).check(); break;
        case 15: ((Updater) target).apply(); break;
        case 19: SessionManager.getInstance().close(); break;
        }
    }
}
