/**
 * Appends an "ext:" placeholder task; on a fresh deck it takes handle 0, which other code treats
 * as no task.
 */
final class DeckUtil {
	static void prepare(Deck deck) {
		deck.handles.addElement(new Request("ext:"));
	}
}
