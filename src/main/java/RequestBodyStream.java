/*
 * Buffers a request body in memory and hands a copy to the connection's requestBody on each flush
 * or close.
 */
import java.io.ByteArrayOutputStream;

final class RequestBodyStream extends ByteArrayOutputStream {
	private SimpleHttpConnection conn;

	RequestBodyStream(SimpleHttpConnection conn) {
		this.conn = conn;
	}

	public void flush() {
		conn.requestBody = toByteArray();
	}

	public void close() {
		flush();
	}
}
