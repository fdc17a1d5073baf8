/*
 * Shows a card from Deck on a canvas and handles its navigation and forms. layout flows the card's
 * items into segments, each a text piece or image with a box in content coordinates. drawContent
 * paints those segments below a title bar, shifted up by scroll. focus indexes card.cardLinks:
 * activating a link handle runs its task, after a confirmation Alert when the task has confirm
 * text. Activating an input or select opens a TextBox or List, and its OK writes into
 * Deck.variables before the card is laid out and shown again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

final class AppScreen extends GameCanvas implements CommandListener {
	/**
	 * Shared by every dialog opened here; commandAction tells OK from Cancel by identity.
	 */
	static final Command OK = new Command("OK", Command.OK, 1);
	private static final Command CANCEL = new Command("Cancel", Command.CANCEL, 2);

	private Deck deck;
	Deck card = null;
	/** The laid out card: Object[] { item, String or Image, int[] { x, y, width, height } }. */
	Vector segments = new Vector();
	/**
	 * Index into card.cardLinks of the focused item, or -1 when nothing is focused.
	 */
	int focus = -1;
	/**
	 * Pixels of content scrolled above the view; moveFocus keeps it between 0 and contentHeight
	 * minus the view height.
	 */
	private int scroll = 0;
	/**
	 * Total height of the laid out content, the y reached after the last line.
	 */
	private int contentHeight = 0;
	/**
	 * Layout cursor: pen position, tallest segment on the current line, that line's alignment, and
	 * the index of its first segment in segments.
	 */
	private int x, y, lineHeight, align, first;
	/**
	 * Item whose TextBox or List is open, read back by commandAction and choose.
	 */
	private Object[] editing = null;
	/**
	 * Handle of the task waiting behind the confirmation Alert.
	 */
	private int confirmed = 0;

	AppScreen(Deck deck) {
		this.deck = deck;
		addCommand(new Command("Exit", Command.EXIT, 9));
		// Commands on the canvas itself go to WebClient.instance; dialogs opened by open report
		// back here instead.
		setCommandListener(WebClient.instance);
	}

	static void show() {
		Display.getDisplay(WebClient.instance).setCurrent(GameController.screen);
	}

	static void hide() {
		Display.getDisplay(WebClient.instance).setCurrent(null);
	}

	Deck getDeck() {
		return deck;
	}

	/**
	 * Swaps the soft keys of the previous card for this card's commands, then resets focus and
	 * scroll and lays the card out; card must not be null.
	 */
	void setCurrentCard(Deck card) {
		for (int i = 0; this.card != null && i < this.card.commands.size(); i++) {
			removeCommand((Command) this.card.commands.elementAt(i));
		}
		for (int i = 0; i < card.commands.size(); i++) {
			addCommand((Command) card.commands.elementAt(i));
		}
		this.card = card;
		focus = -1;
		scroll = 0;
		refresh();
	}

	/**
	 * Layout runs under the screen's lock, and the canvas is marked dirty only after it finishes.
	 */
	void refresh() {
		synchronized (this) {
			if (card != null) {
				layout();
			}
		}
		markDirty();
	}

	void pulse() {
		repaintIfDirty();
	}

	/**
	 * Title bar height: the bold font's height plus 2 pixels, with the title drawn 1 pixel from
	 * the top.
	 */
	private int titleHeight() {
		return Text.fontFor(Font.STYLE_BOLD).getHeight() + 2;
	}

	/**
	 * Rebuilds segments from scratch for the current width: breaks and paragraph edges end lines,
	 * images and form fields are placed whole, and text is split into words that wrap at the right
	 * edge.
	 */
	private void layout() {
		// Assigns a new Vector instead of clearing the old one, so a painter that already took the
		// old reference keeps a complete list.
		segments = new Vector();
		x = y = lineHeight = align = first = 0;
		int width = getWidth();
		for (int i = 0; i < card.items.size(); i++) {
			Object[] item = (Object[]) card.items.elementAt(i);
			int kind = ((Integer) item[0]).intValue();
			int style = ((Integer) item[2]).intValue();
			Font font = Text.fontFor(style);
			if (kind == 1 || kind == 5) {
				// A line break always starts a new line, even an empty one; a paragraph edge only
				// ends a line that has content. Either way its style becomes the alignment of the
				// lines that follow.
				if (kind == 1 || x > 0) {
					newLine();
				}
				align = style;
			} else if (item[5] instanceof Image) {
				Image image = (Image) item[5];
				place(item, image, image.getWidth(), image.getHeight());
			} else if (kind == 3 || kind == 4) {
				String s = label(item);
				place(item, s, font.stringWidth(s), font.getHeight());
			} else {
				String s = Text.orEmpty((String) item[1]);
				int p = 0;
				while (p < s.length()) {
					// Spaces at the start of a line are dropped.
					if (x == 0 && s.charAt(p) == ' ') {
						p++;
						continue;
					}
					// A word runs from p to the next space after it, so each word after the first
					// carries its leading space; e.g. "ab cd" gives the pieces "ab" and " cd".
					int e = s.indexOf(' ', p + 1);
					e = e == -1 ? s.length() : e;
					int w = font.substringWidth(s, p, e - p);
					// A word that does not fit after others moves to a new line, where the loop
					// retries it without its leading space.
					if (x > 0 && x + w > width) {
						newLine();
						continue;
					}
					// A word wider than the whole screen is cut to the longest prefix that fits,
					// keeping at least one character, and the rest is laid out on the next pass.
					while (w > width && e > p + 1) {
						w = font.substringWidth(s, p, --e - p);
					}
					place(item, s.substring(p, e), w, font.getHeight());
					p = e;
				}
			}
		}
		// Closes the last line so its height and alignment count.
		if (x > 0) {
			newLine();
		}
		contentHeight = y;
	}

	/**
	 * Ends the current line. It shifts the line's segments by the free width for alignment 1
	 * (right) or half of it for 2 (centre); e.g. width 176 and x 100 move a centred line by 38. It
	 * then moves y down by the tallest segment, or by the default font height for an empty line.
	 */
	private void newLine() {
		int free = getWidth() - x;
		for (int i = first; i < segments.size(); i++) {
			int[] box = (int[]) ((Object[]) segments.elementAt(i))[2];
			box[0] += align == 2 ? free / 2 : align == 1 ? free : 0;
		}
		y += lineHeight == 0 ? Text.fontFor(Text.defaultFontKey()).getHeight() : lineHeight;
		x = lineHeight = 0;
		first = segments.size();
	}

	/**
	 * Appends a segment at the cursor, wrapping first when it would overflow a non-empty line;
	 * something wider than the screen at the start of a line is still placed as it is.
	 */
	private void place(Object[] item, Object shown, int width, int height) {
		if (x > 0 && x + width > getWidth()) {
			newLine();
		}
		segments.addElement(new Object[] { item, shown, new int[] { x, y, width, height } });
		x += width;
		lineHeight = Math.max(lineHeight, height);
	}

	/** An input shows its variable's value, a select its chosen options. */
	private static String label(Object[] item) {
		// Example: an input holding "abc" shows "[abc]", or "[***]" in mode 3; a select with A and
		// C chosen shows "[A, C]".
		StringBuffer sb = new StringBuffer("[");
		if (((Integer) item[0]).intValue() == 3) {
			String value = Text.orEmpty((String) Deck.variables.get(item[1]));
			for (int i = 0; i < value.length(); i++) {
				sb.append(((int[]) item[4])[1] == 3 ? '*' : value.charAt(i));
			}
		} else {
			Vector options = (Vector) item[4];
			for (int i = 0; i < options.size(); i++) {
				Object[] option = (Object[]) options.elementAt(i);
				if (Boolean.TRUE.equals(option[4])) {
					// A length above 1 means an option already follows the opening bracket, so a
					// separator goes first.
					sb.append(sb.length() > 1 ? ", " : "").append(option[0]);
				}
			}
		}
		return sb.append(']').toString();
	}

	protected void drawContent(ScreenPainter painter) {
		int width = getWidth();
		int top = titleHeight();
		painter.fill(0xffffff, 0, 0, width, getHeight());
		Object key = focusKey();
		// Reads segments once so the loop stays on one Vector even if layout swaps in a new one
		// meanwhile.
		Vector shown = segments;
		for (int i = 0; i < shown.size(); i++) {
			Object[] segment = (Object[]) shown.elementAt(i);
			Object[] item = (Object[]) segment[0];
			int[] box = (int[]) segment[2];
			// Content y to screen y: below the title bar and shifted up by scroll.
			int sy = top + box[1] - scroll;
			boolean focused = item[3] != null && item[3].equals(key);
			if (focused) {
				painter.fill(0x0000cc, box[0], sy, box[2], box[3]);
			}
			if (segment[1] instanceof Image) {
				painter.image((Image) segment[1], box[0], sy);
			} else {
				// Focused items are white on blue, other focusable items blue, plain text black;
				// only link handles (Integer keys) are underlined, not form fields.
				int color = focused ? 0xffffff : item[3] != null ? 0x0000cc : 0;
				painter.text((String) segment[1], Text.fontFor(((Integer) item[2]).intValue()), color, box[0], sy);
				if (item[3] instanceof Integer) {
					painter.fill(color, box[0], sy + box[3] - 1, box[2], 1);
				}
			}
		}
		// The title bar is painted after the content so it covers segments scrolled above the
		// view.
		painter.fill(0x003366, 0, 0, width, top);
		painter.text(card == null ? "" : Text.orEmpty(card.title), Text.fontFor(Font.STYLE_BOLD), 0xffffff, 2, 1);
		dirtyFlags = 0;
	}

	/**
	 * Null when there is no card, or focus is -1 or past the end of cardLinks.
	 */
	private Object focusKey() {
		return card != null && focus >= 0 && focus < card.cardLinks.size() ? card.cardLinks.elementAt(focus) : null;
	}

	/**
	 * Box of the first segment carrying this key, e.g. the first word of a wrapped link, or null
	 * when the key has no segment; key must not be null.
	 */
	private int[] box(Object key) {
		for (int i = 0; i < segments.size(); i++) {
			Object[] segment = (Object[]) segments.elementAt(i);
			if (key.equals(((Object[]) segment[0])[3])) {
				return (int[]) segment[2];
			}
		}
		return null;
	}

	/** Focuses the next item when it shows, and otherwise scrolls half a screen towards it. */
	void moveFocus(int direction) {
		// Needs a current card. Example: view 160, scroll 0, content 500, next box at y 300: the
		// box is not visible, so scroll becomes 80 and focus stays; the next press scrolls to 160,
		// the box's top falls inside the view and focus moves.
		int view = getHeight() - titleHeight();
		int next = focus + direction;
		int[] box = next >= 0 && next < card.cardLinks.size() ? box(card.cardLinks.elementAt(next)) : null;
		if (box == null || box[1] < scroll || box[1] + box[3] > scroll + view) {
			// Scrolls half a screen in the direction of travel while content remains that way; at
			// the end of the content the view jumps to the item's top instead.
			if (direction > 0 ? scroll + view < contentHeight : scroll > 0) {
				scroll = Math.max(0, Math.min(scroll + direction * view / 2, contentHeight - view));
			} else if (box != null) {
				scroll = Math.max(0, Math.min(box[1], contentHeight - view));
			}
		}
		// Focus moves only when the target's top edge is inside the view, so an item taller than
		// the view can still take focus.
		if (box != null && box[1] >= scroll && box[1] < scroll + view) {
			focus = next;
		}
		markDirty();
	}

	/**
	 * An Integer key is a link handle to follow; any other key is an input or select item to edit.
	 */
	void activate() {
		Object key = focusKey();
		if (key instanceof Integer) {
			follow(((Integer) key).intValue());
		} else if (key != null) {
			edit((Object[]) key);
		}
	}

	/**
	 * A task with confirm text waits for OK on an Alert with no timeout; without it the task runs
	 * at once.
	 */
	void follow(int handle) {
		String confirm = card.task(handle).confirm;
		if (confirm == null) {
			card.activate(handle);
		} else {
			confirmed = handle;
			Alert alert = new Alert(null, confirm, null, AlertType.CONFIRMATION);
			alert.setTimeout(Alert.FOREVER);
			open(alert);
		}
	}

	private void edit(Object[] item) {
		editing = item;
		// Mode 3 opens a password box and mode 2 a numeric one; the box is titled with the
		// variable name, starts from its value and holds at most the item's maxLength characters.
		if (((Integer) item[0]).intValue() == 3) {
			int mode = ((int[]) item[4])[1];
			open(new TextBox((String) item[1], Text.orEmpty((String) Deck.variables.get(item[1])), ((int[]) item[4])[0],
					mode == 3 ? TextField.PASSWORD : mode == 2 ? TextField.NUMERIC : TextField.ANY));
		} else {
			Vector options = (Vector) item[4];
			// A multiple select gives a List of check boxes, a single one exclusive choices, each
			// starting from the option's stored selection.
			List list = new List((String) item[1], Boolean.TRUE.equals(item[5]) ? List.MULTIPLE : List.EXCLUSIVE);
			for (int i = 0; i < options.size(); i++) {
				list.append((String) ((Object[]) options.elementAt(i))[0], null);
				list.setSelectedIndex(i, Boolean.TRUE.equals(((Object[]) options.elementAt(i))[4]));
			}
			open(list);
		}
	}

	/**
	 * Adds OK and Cancel and routes both to commandAction here before showing the dialog.
	 */
	private void open(Displayable d) {
		d.addCommand(OK);
		d.addCommand(CANCEL);
		d.setCommandListener(this);
		Display.getDisplay(WebClient.instance).setCurrent(d);
	}

	/**
	 * On OK a TextBox stores its text under the variable name, a List goes through choose, and
	 * anything else is the confirmation Alert, which runs the held task. Cancel changes nothing;
	 * either way the card is laid out again and shown.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == OK) {
			if (d instanceof TextBox) {
				Deck.variables.put(editing[1], ((TextBox) d).getString());
			} else if (d instanceof List) {
				choose((List) d);
			} else {
				card.activate(confirmed);
			}
		}
		refresh();
		show();
	}

	/** Stores the chosen values, joined by ";", and follows the onpick of each newly chosen option. */
	private void choose(List list) {
		// Each option is Object[] { text, value, onpick, handle, selected }. Example: with values
		// a, b, c and the first and third chosen, the variable becomes "a;c".
		Vector options = (Vector) editing[4];
		StringBuffer value = new StringBuffer();
		for (int i = 0; i < options.size(); i++) {
			Object[] option = (Object[]) options.elementAt(i);
			boolean chosen = list.isSelected(i);
			if (chosen) {
				value.append(value.length() > 0 ? ";" : "").append(option[1]);
				// Only options that were not chosen before fire: their onpick url is requested on
				// a new thread, and a nonzero handle's task runs.
				if (!Boolean.TRUE.equals(option[4])) {
					if (Text.hasText((String) option[2])) {
						new DispatchThread(2, new Request((String) option[2])).start();
					}
					if (((Integer) option[3]).intValue() != 0) {
						card.activate(((Integer) option[3]).intValue());
					}
				}
			}
			// Records the new state so the next pick and label see it.
			option[4] = chosen ? Boolean.TRUE : Boolean.FALSE;
		}
		Deck.variables.put(editing[1], value.toString());
	}

	/**
	 * Presses and repeats both go to the same key dispatcher.
	 */
	protected void onKeyDown(int keyCode) {
		WebClient.instance.dispatchKey(keyCode);
	}

	protected void onKeyRepeat(int keyCode) {
		WebClient.instance.dispatchKey(keyCode);
	}

	/** Focuses the item under the pointer and follows it. */
	protected void onPointerPressed(int px, int py) {
		// Pointer y in content coordinates; a press on text that is neither a link nor a field
		// does nothing.
		int cy = py - titleHeight() + scroll;
		for (int i = 0; i < segments.size(); i++) {
			Object[] segment = (Object[]) segments.elementAt(i);
			Object key = ((Object[]) segment[0])[3];
			int[] box = (int[]) segment[2];
			if (key != null && px >= box[0] && px < box[0] + box[2] && cy >= box[1] && cy < box[1] + box[3]) {
				// Focus takes the key's position in cardLinks, then activate follows or edits it.
				focus = card.cardLinks.indexOf(key);
				markDirty();
				activate();
				return;
			}
		}
	}
}
