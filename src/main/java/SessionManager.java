/*
 * Keeps one shared list of loaders between load and close, without duplicates. close takes each
 * loader off the list under the lock, then cancels, finishes and closes it outside the lock, until
 * the list is empty.
 */
import java.util.Vector;

final class SessionManager {
	private static SessionManager instance = null;

	private Vector loaders = new Vector();

	static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	synchronized void add(Loader loader) {
		if (!loaders.contains(loader)) {
			loaders.addElement(loader);
		}
	}

	synchronized void remove(Loader loader) {
		loaders.removeElement(loader);
	}

	/** Stops the open loaders and closes their connections. */
	void close() {
		Loader loader;
		while (true) {
			synchronized (this) {
				if (loaders.isEmpty()) {
					return;
				}
				loader = (Loader) loaders.elementAt(0);
				loaders.removeElementAt(0);
			}
			// Cancelling first makes the worker loop return instead of fetching what is still
			// queued.
			loader.cancelled = true;
			loader.finish();
			loader.close();
		}
	}
}
