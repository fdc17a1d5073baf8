/*
 * Runs the browser as a MIDlet: startApp copies the JAD properties into Config, UcadConfig and
 * GameCanvas only while Config.homeUrl is still null, so a restart after pauseApp keeps values
 * changed since. Lifecycle calls, the back key and the update command are handed to a new
 * DispatchThread with a numeric code rather than run on the calling thread, while focus moves and
 * activation go straight to the screen. The constructor publishes the instance for code that needs
 * app properties or platformRequest.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WebClient extends MIDlet implements CommandListener {
	static WebClient instance = null;

	public WebClient() {
		instance = this;
	}

	protected void startApp() {
		if (Config.homeUrl == null) {
			Config.homeUrl = getAppProperty("WebClient-Home");
			Config.gateway = getAppProperty("WebClient-Gateway");
			Config.updateUrl = getAppProperty("WebClient-Update-Url");
			Config.debugLevel = Math.max(0, StringUtil.parseInt(getAppProperty("WebClient-Debug")));
			UcadConfig.url = getAppProperty("WebClient-Ucad-Url");
			UcadConfig.key = getAppProperty("WebClient-Ucad-Key");
			GameCanvas.bufferedMode = "true".equals(getAppProperty("WebClient-Rotate"));
		}
		new DispatchThread(0, null).start();
	}

	protected void pauseApp() {
		new DispatchThread(1, null).start();
	}

	protected void destroyApp(boolean unconditional) {
		new DispatchThread(1, null).start();
		new DispatchThread(19, null).start();
	}

	/**
	 * Up and down move the focus, fire follows it, clear goes back; only while the card is shown, as a
	 * held key's timer can fire after the key opened an editor.
	 */
	void dispatchKey(int key) {
		AppScreen screen = GameController.screen;
		if (!screen.isShown()) {
			return;
		}
		if (key == Canvas.UP || key == Canvas.DOWN) {
			screen.moveFocus(key == Canvas.UP ? -1 : 1);
		} else if (key == Canvas.FIRE) {
			screen.activate();
		} else if (key == -8) {
			new DispatchThread(2, new Request("ext:back")).start();
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.EXIT) {
			destroyApp(true);
			notifyDestroyed();
		} else if (GameController.updater != null && c == GameController.updater.command) {
			new DispatchThread(15, GameController.updater).start();
		} else if (c instanceof IdCommand) {
			GameController.screen.follow(((IdCommand) c).commandId);
		}
	}
}
