/**
 * An event binding: flush matches its type name and runs the task at its handle.
 */
final class Link {
	String type;
	int kind = 0;
	int handle = 0;

	Link(String type) {
		this.type = type;
	}
}
