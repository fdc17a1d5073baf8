/*
 * Collects a card from the parser's calls: text, breaks, images and form fields become items, and
 * tasks become Request entries in handles. Focus keys go into cardLinks in document order, and do
 * tags become soft-key commands. open is a stack of enclosing elements, so text added inside a
 * link takes that link's handle as its key. begin replaces the card vectors and setup resets the
 * text state; getCurrent then gives the screen a card sharing those vectors, and activate later
 * turns a handle's task into a request on a new thread.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The card being built and, through getCurrent, the finished card the screen shows. An item is
 * Object[] { kind, text, style, focus key, source, value }: kind 0 text, 1 line break, 2 image,
 * 3 input, 4 select, 5 paragraph edge; the style of a break is the alignment of the lines after
 * it. A link's focus key is its handle, an input's or select's the item itself.
 */
final class Deck {
	/**
	 * Variable values by name, shared by every deck; inputs and selects read and write them, and
	 * tasks set them.
	 */
	static Hashtable variables = new Hashtable();

	TextConverter textConverter = new TextConverter();

	/**
	 * Focus keys in document order, each once; AppScreen.focus indexes this.
	 */
	Vector cardLinks = new Vector();
	Vector items = new Vector();
	/**
	 * Request tasks, where a task's handle is its index.
	 */
	Vector handles = new Vector();
	Vector commands = new Vector();
	String title = null;

	/**
	 * Stack of enclosing elements: a link handle, or 0 for an element that is not a link.
	 */
	private Vector open = new Vector();
	private int style = 0;
	private int align = 0;
	/**
	 * True after whitespace or a break, so the next whitespace run adds no space.
	 */
	private boolean space = true;
	private byte[] pendingData = null;
	/**
	 * The select receiving options, between select and endSelect.
	 */
	private Object[] select = null;

	/**
	 * Assigns new vectors rather than clearing them, so a card from getCurrent keeps its content.
	 */
	void begin() {
		cardLinks = new Vector();
		items = new Vector();
		handles = new Vector();
		commands = new Vector();
		title = null;
	}

	void setup() {
		open.removeAllElements();
		style = Text.defaultFontKey();
		align = 0;
		space = true;
	}

	/**
	 * The new card shares these vectors rather than copying them, so items added or images set
	 * before the next begin still show in it.
	 */
	Deck getCurrent() {
		Deck card = new Deck();
		card.cardLinks = cardLinks;
		card.items = items;
		card.handles = handles;
		card.commands = commands;
		card.title = title;
		return card;
	}

	void setTitle(String title) {
		this.title = title;
	}

	Request task(int handle) {
		return (Request) handles.elementAt(handle);
	}

	/**
	 * Appends a task and returns its handle, the next index, so handles grow 0, 1, 2 in order.
	 */
	int newHandle(byte[] url, int method, int n, byte[] charset, byte[] data) {
		Request task = new Request(Text.decodeText(url));
		task.method = method;
		task.charset = Text.decodeText(charset);
		handles.addElement(task);
		return handles.size() - 1;
	}

	void post(byte[] url, byte method, byte[] charset, int handle) {
		Request task = task(handle);
		task.url = Text.decodeText(url);
		task.method = method;
		task.charset = Text.decodeText(charset);
	}

	/**
	 * Marks the task as back, so activate navigates back in history whatever its url.
	 */
	void addLink(byte[] url, byte method, byte[] data, int handle) {
		Request task = task(handle);
		task.url = Text.decodeText(url);
		task.method = method;
		task.back = true;
	}

	/**
	 * Adds a postfield, which activate sends as a form body or query.
	 */
	void setVariable(byte[] name, byte[] data, byte[] value, int handle) {
		task(handle).fields.addElement(new String[] { Text.decodeText(name), Text.decodeText(value) });
	}

	/**
	 * Adds a setvar, which activate stores in variables before navigating.
	 */
	void setAttribute(int handle, byte[] name, byte[] value) {
		task(handle).vars.addElement(new String[] { Text.decodeText(name), Text.decodeText(value) });
	}

	/**
	 * Opens a link to url: text added before the matching endElement takes the new handle as its
	 * key, and the url bytes wait in pendingData.
	 */
	void go(String url, String confirm) {
		pendingData = Text.encodeText(url);
		int handle = newHandle(pendingData, 0, 0, null, null);
		task(handle).confirm = confirm;
		open.addElement(new Integer(handle));
	}

	/**
	 * Returns the pending url bytes once, then null.
	 */
	byte[] takePendingData() {
		byte[] data = pendingData;
		pendingData = null;
		return data;
	}

	/**
	 * Pushes 0 so text inside a plain element is not linked, and endElement still pops one entry.
	 */
	void element(String name, Object data) {
		open.addElement(new Integer(0));
	}

	void endElement() {
		if (!open.isEmpty()) {
			open.removeElementAt(open.size() - 1);
		}
	}

	void clearTemplate() {
		setup();
	}

	/**
	 * what 1 sets the text style and 8 the alignment of later breaks; other values are ignored.
	 */
	void setFormat(int what, int value) {
		if (what == 1) {
			style = value;
		} else if (what == 8) {
			align = value;
		}
	}

	/**
	 * Collapses each run of whitespace or control characters into one space, across calls through
	 * space; e.g. "  a\n b" after a break gives "a b". The innermost open element gives the key,
	 * with 0 meaning none.
	 */
	void addChars(char[] chars) {
		StringBuffer sb = new StringBuffer(chars.length);
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] > ' ') {
				sb.append(chars[i]);
				space = false;
			} else if (!space) {
				sb.append(' ');
				space = true;
			}
		}
		if (sb.length() > 0) {
			Object key = open.isEmpty() ? null : open.lastElement();
			add(0, sb.toString(), new Integer(0).equals(key) ? null : key, null, null);
		}
	}

	/**
	 * Skipped while the card is empty, so it does not open with a blank line.
	 */
	void lineBreak() {
		if (!items.isEmpty()) {
			add(1, null, null, null, null);
		}
	}

	void beginParagraph() {
		add(5, null, null, null, null);
	}

	void endParagraph() {
		// Resets align first, so the closing edge sends the following lines back to the left.
		align = 0;
		add(5, null, null, null, null);
	}

	/**
	 * A wml:do tag becomes a soft-key command carrying the handle; any other kind becomes link
	 * text in the given style.
	 */
	void addTag(int handle, String kind, String label, byte style, boolean b) {
		if ("wml:do".equals(kind)) {
			commands.addElement(new IdCommand(label, (short) handle));
		} else {
			open.addElement(new Integer(handle));
			setFormat(1, style);
			addChars(label.toCharArray());
			endElement();
		}
	}

	void addImage(byte[] src, byte[] alt, Image image) {
		Object key = open.isEmpty() ? null : open.lastElement();
		add(2, Text.decodeText(alt), new Integer(0).equals(key) ? null : key, Text.decodeText(src), image);
	}

	/**
	 * Keyed by the given handle directly, not by the open stack.
	 */
	void addImage(int handle, byte[] data, Image image, byte[] src, byte[] alt, int width, int height, boolean b) {
		add(2, Text.decodeText(alt), new Integer(handle), Text.decodeText(src), image);
	}

	/**
	 * Fills in every image item whose src equals the loaded url.
	 */
	void setImage(String src, Image image) {
		for (int i = 0; i < items.size(); i++) {
			Object[] item = (Object[]) items.elementAt(i);
			if (((Integer) item[0]).intValue() == 2 && src.equals(item[4])) {
				item[5] = image;
			}
		}
	}

	/**
	 * An enabled input is its own focus key; a disabled one is shown but cannot take focus. A
	 * non-empty value overwrites the variable.
	 */
	void addInput(int handle, String name, String type, String value, byte style, int a, int maxLength, int b, int c,
			int mode, boolean disabled) {
		setFormat(1, style);
		Object[] item = add(3, name, null, new int[] { maxLength, mode }, null);
		if (!disabled) {
			item[3] = item;
			cardLinks.addElement(item);
		}
		if (Text.hasText(value)) {
			variables.put(name, value);
		}
	}

	/**
	 * The option list goes in the source slot and the multiple flag in the value slot.
	 */
	void select(int handle, String name, byte style, boolean multiple) {
		setFormat(1, style);
		select = add(4, name, null, new Vector(), multiple ? Boolean.TRUE : Boolean.FALSE);
		select[3] = select;
		cardLinks.addElement(select);
	}

	/**
	 * Ignored outside a select; stored as { trimmed text, value, onpick, handle, selected }.
	 */
	void addOption(int handle, byte[] text, byte[] value, byte[] onpick, boolean selected) {
		if (select != null) {
			((Vector) select[4]).addElement(new Object[] { Text.decodeText(text).trim(), Text.decodeText(value),
					Text.decodeText(onpick), new Integer(handle), selected ? Boolean.TRUE : Boolean.FALSE });
		}
	}

	void endSelect(int handle) {
		select = null;
	}

	/**
	 * Breaks and paragraph edges set space so leading whitespace after them is dropped, while
	 * images and fields clear it so a space after them is kept. Breaks store align in the style
	 * slot, other items the text style. A key shared by several items takes one place in
	 * cardLinks.
	 */
	private Object[] add(int kind, String text, Object key, Object source, Object value) {
		if (kind == 1 || kind == 5) {
			space = true;
		} else if (kind != 0) {
			space = false;
		}
		Object[] item = new Object[] { new Integer(kind), text, new Integer(kind == 1 || kind == 5 ? align : style),
				key, source, value };
		items.addElement(item);
		if (key != null && !cardLinks.contains(key)) {
			cardLinks.addElement(key);
		}
		return item;
	}

	/** Runs a task: setvars first, then the url and postfields converted, as a form body or a query. */
	void activate(int handle) {
		Request task = task(handle);
		for (int i = 0; i < task.vars.size(); i++) {
			String[] var = (String[]) task.vars.elementAt(i);
			variables.put(var[0], textConverter.convert(var[1], 1, 0));
		}
		String url = task.back ? "ext:back" : textConverter.convert(task.url, 1, 0);
		// ext:refresh hands the screen to a DispatchThread and sends no request, skipping the
		// postfields.
		if ("ext:refresh".equals(url)) {
			new DispatchThread(13, GameController.screen).start();
			return;
		}
		StringBuffer query = new StringBuffer();
		for (int i = 0; i < task.fields.size(); i++) {
			String[] field = (String[]) task.fields.elementAt(i);
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(StringUtil.urlEncode(field[0])).append('=')
					.append(StringUtil.urlEncode(textConverter.convert(field[1], 1, 0)));
		}
		Request request = new Request(url);
		if (task.method == 1) {
			request.charset = task.charset;
			request.body = Text.encodeText(query.toString());
		} else if (query.length() > 0) {
			request.url = url + (url.indexOf('?') == -1 ? '?' : '&') + query.toString();
		}
		new DispatchThread(2, request).start();
	}

	/**
	 * Has the controller reload the last page in history.
	 */
	void reload() {
		GameController.handleRequest(new Request("ext:refresh"));
	}
}
