/*
 * Fetches a url and feeds the response into the deck, through load, parse and close in that order.
 * load opens the HTTP connection, through the gateway when one is set, and the response stream.
 * parse decodes images straight into matching image items and runs a PageParser over anything
 * else. close releases everything and undoes load's registration with SessionManager. A Loader
 * also serves as a worker: load(url, ownerWaits) queues extra urls, which execute fetches one by
 * one until finish or cancellation.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

final class Loader implements Listener, Worker {
	Deck deck;
	PageParser parser = null;
	Request request = null;
	Request previous = null;
	Sink sink = null;
	String encoding = null;
	/**
	 * Set by prepare and cleared on failure or out of memory; the controller reads it after parse.
	 */
	boolean succeeded = false;
	/**
	 * Set on out of memory or by SessionManager.close; stops the worker queue.
	 */
	boolean cancelled = false;
	byte[] pendingData = null;
	Vector links = null;
	Loader activeFetcher = null;
	Object owner = null;

	private HttpConnection conn = null;
	private InputStream in = null;
	private String type = null;
	private Vector queue = new Vector();
	private boolean finished = false;

	Loader(Deck deck) {
		this.deck = deck;
	}

	void load() {
		SessionManager.getInstance().add(this);
		try {
			String url = request.url;
			int start = url.indexOf("://") + 3;
			int end = url.indexOf('#');
			if (end == -1) {
				end = url.length();
			}
			int slash = url.indexOf('/', start);
			if (slash == -1 || slash > end) {
				slash = end;
			}
			String host = url.substring(start, slash);
			String file = slash == end ? "/" : url.substring(slash, end);
			conn = SimpleHttpConnection.openConnection(url.substring(0, start), host, file, Config.gateway);
			// Through a gateway the real host travels in the X-Online-Host header.
			if (StringUtil.isUrl(Config.gateway)) {
				conn.setRequestProperty("X-Online-Host", host);
			}
			if (request.body != null) {
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"
						+ (Text.hasText(request.charset) ? "; charset=" + request.charset : ""));
				OutputStream out = conn.openOutputStream();
				out.write(request.body);
				out.close();
			} else {
				conn.setRequestMethod(HttpConnection.GET);
			}
			// A non-200 response fails the load; in stays null, so parse then does nothing.
			if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException(conn.getResponseMessage());
			}
			type = Text.orEmpty(conn.getType());
			// The search ignores case; e.g. text/vnd.wap.wml; charset=utf-8 gives utf-8.
			int charset = type.toLowerCase().indexOf("charset=");
			if (charset != -1) {
				encoding = type.substring(charset + 8).trim();
			}
			in = conn.openInputStream();
		} catch (Exception e) {
			// Any failure is logged and leaves succeeded false.
			Text.log(logTag, request.url + " " + e);
			succeeded = false;
		}
	}

	void parse() {
		if (in == null) {
			return;
		}
		// Images fill the deck's image items whose src equals this url, then the screen is handed
		// to a DispatchThread; a decode error is ignored.
		if (type.startsWith("image/")) {
			try {
				deck.setImage(request.url, Image.createImage(in));
				new DispatchThread(11, GameController.screen).start();
			} catch (IOException e) {
			}
			return;
		}
		parser = new PageParser(this, this, deck);
		// The part after # names the card to show, and the rest becomes the parser's baseUrl.
		int hash = request.url.indexOf('#');
		parser.baseUrl = hash == -1 ? request.url : request.url.substring(0, hash);
		parser.cardId = hash == -1 ? null : request.url.substring(hash + 1);
		// With a sink set, the parser runs in mode 1 and writes into it.
		if (sink != null) {
			parser.mode = 1;
			parser.sink = sink;
		}
		parser.parse(in);
	}

	void close() {
		// Errors while closing are ignored so the rest of the cleanup still runs.
		try {
			if (in != null) {
				in.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
		}
		in = null;
		conn = null;
		if (parser != null) {
			if (parser.fetcher != null) {
				parser.fetcher.finish();
			}
			parser.reset();
		}
		SessionManager.getInstance().remove(this);
	}

	void prepare() {
		succeeded = true;
	}

	boolean shouldContinue() {
		return !cancelled;
	}

	public void onOutOfMemory() {
		cancelled = true;
		succeeded = false;
	}

	void start() {
		new DispatchThread(3, this).start();
	}

	/**
	 * Queues a url for execute; when ownerWaits, owner is stored with it and notified once that
	 * url is done.
	 */
	synchronized void load(String url, boolean ownerWaits) {
		queue.addElement(new Object[] { url, ownerWaits ? owner : null });
		notify();
	}

	public void execute() {
		while (true) {
			Object[] next;
			synchronized (this) {
				// Waits while the queue is empty; after finish the remaining urls are still
				// fetched, but cancellation stops at once.
				while (queue.isEmpty() && !finished && !cancelled) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				if (queue.isEmpty() || cancelled) {
					return;
				}
				next = (Object[]) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			String url = (String) next[0];
			try {
				request = new Request(url);
				if (url.startsWith("ucad://")) {
					String[] ad = StringUtil.split(url.substring(7), ";");
					request.url = UcadConfig.url + "?key=" + StringUtil.urlEncode(UcadConfig.key) + "&v=" + ad[0]
							+ "&ad=" + StringUtil.urlEncode(ad[1]);
					sink = new Sink();
				}
				load();
				parse();
				close();
				// A sink that got an href adds a link with the sink's text to the deck.
				if (sink != null && Text.hasText((String) sink.get("href"))) {
					deck.go((String) sink.get("href"), null);
					deck.addChars(Text.orEmpty((String) sink.get("text")).toCharArray());
					deck.endElement();
				}
			} catch (Throwable e) {
				close();
			} finally {
				// The sink is cleared for each url, and the waiting owner is woken whether the
				// fetch worked or not.
				sink = null;
				if (next[1] != null) {
					synchronized (next[1]) {
						next[1].notify();
					}
				}
			}
		}
	}

	public synchronized void finish() {
		finished = true;
		notify();
	}
}
