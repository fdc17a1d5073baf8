/**
 * Stores text under its tag, trimmed, replacing any earlier value.
 */
final class SinkWriter {
	static void write(String tag, String text, Sink sink) {
		sink.put(tag, text.trim());
	}
}
