/*
 * Drives page loading for the one deck and screen. startLoop creates them on first call and
 * requests the home page and the update check. Each call then starts a new Timer with two
 * repeating tasks and shows the screen; stopLoop cancels the timer and hides the screen.
 * handleRequest is synchronized, so one page loads at a time; it keeps a history of pages reached
 * going forward and uses it for back and refresh. After a good load, flush follows the card's
 * enter event and arms its timer, which tick counts down.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

final class GameController {
	static GameController controller = null;
	static Deck deck = null;
	static AppScreen screen = null;
	static Updater updater = null;
	/**
	 * Requests reached going forward; the last is the page shown.
	 */
	static Vector history = new Vector();

	private static Timer timer = null;
	private static Loader loader = null;
	/**
	 * 1 forward, -1 back, 0 refresh; picks the enter event flush follows.
	 */
	private static int direction = 0;
	/**
	 * Handle of the armed timer task; 0 means none.
	 */
	private static int timerHandle = 0;
	private static long timerCount = 0;

	static void startLoop() {
		if (controller == null) {
			controller = new GameController();
			deck = new Deck();
			screen = new AppScreen(deck);
			new DispatchThread(2, new Request(Config.homeUrl)).start();
			if (StringUtil.isUrl(Config.updateUrl)) {
				updater = new Updater();
				new DispatchThread(14, updater).start();
			}
		}
		timer = new Timer();
		timer.schedule(new DispatchTimerTask(0, controller), 1000, 1000);
		timer.schedule(new DispatchTimerTask(1, screen), 200, 200);
		AppScreen.show();
	}

	static void stopLoop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		AppScreen.hide();
	}

	static synchronized void handleRequest(Request request) {
		String url = request.url;
		boolean forward = false;
		if ("ext:back".equals(url)) {
			// Back needs a page to return to: it drops the current entry and reloads the new last
			// one, which is not added again.
			if (history.size() < 2) {
				return;
			}
			history.removeElementAt(history.size() - 1);
			request = (Request) history.lastElement();
		} else if ("ext:refresh".equals(url)) {
			if (history.isEmpty()) {
				return;
			}
			request = (Request) history.lastElement();
		} else if (url.startsWith("ext:")) {
			return;
		} else {
			forward = true;
		}
		timerHandle = 0;
		Loader l = new Loader(deck);
		l.request = request;
		// Index of the page before the one loading: for a forward load the current last entry,
		// otherwise the one before it; e.g. going back from C with history A, B, C gives A.
		int before = history.size() - (forward ? 1 : 2);
		l.previous = before < 0 ? null : (Request) history.elementAt(before);
		loader = l;
		try {
			l.load();
			l.parse();
			if (l.succeeded) {
				if (forward) {
					history.addElement(request);
				}
				direction = forward ? 1 : "ext:back".equals(url) ? -1 : 0;
				// Calls run rather than start, so it finishes on this thread before flush.
				new DispatchThread(12, screen).run();
				flush();
			} else {
				// cancelled is set by onOutOfMemory.
				error(l.cancelled ? "Out of memory: " + request.url : "Cannot load " + request.url);
			}
		} catch (Throwable e) {
			error("Cannot load " + request.url);
		} finally {
			l.close();
		}
	}

	/** Follows the shown card's enter event for the direction it was entered by, and arms its timer. */
	static void flush() {
		Vector events = loader.parser.events;
		for (int i = 0; events != null && i < events.size(); i++) {
			Link event = (Link) events.elementAt(i);
			if ("ontimer".equals(event.type) && loader.parser.timerValue >= 0) {
				timerCount = loader.parser.timerValue;
				timerHandle = event.handle;
			} else if (event.type.equals(direction > 0 ? "onenterforward" : direction < 0 ? "onenterbackward" : null)) {
				screen.card.activate(event.handle);
			}
		}
	}

	void tick() {
		// Clears the handle before running the task so the timer fires once.
		if (timerHandle != 0 && --timerCount <= 0) {
			int handle = timerHandle;
			timerHandle = 0;
			screen.card.activate(handle);
		}
	}

	private static void error(String text) {
		Alert alert = new Alert("Error", text, null, AlertType.ERROR);
		Display.getDisplay(WebClient.instance).setCurrent(alert, screen);
	}
}
