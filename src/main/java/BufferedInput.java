/*
 * Reads a DataInputStream through a 1024-byte buffer; pos and count mark the unread bytes, and
 * fill reloads the buffer when they meet.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class BufferedInput extends InputStream {
	private DataInputStream in;
	private byte[] buffer = new byte[1024];
	private int pos = 0;
	private int count = 0;

	BufferedInput(DataInputStream in) {
		this.in = in;
	}

	public int read() throws IOException {
		if (pos == count && !fill()) {
			return -1;
		}
		// Masks to 0..255 so a 0xff byte is not mistaken for end of stream.
		return buffer[pos++] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len <= 0) {
			return 0;
		}
		if (pos == count && !fill()) {
			return -1;
		}
		// Returns only what is buffered, so a read may give fewer bytes than asked.
		int n = Math.min(len, count - pos);
		System.arraycopy(buffer, pos, b, off, n);
		pos += n;
		return n;
	}

	private boolean fill() throws IOException {
		pos = 0;
		// A -1 from the stream becomes count 0, which the reads report as end of stream.
		count = Math.max(0, in.read(buffer, 0, buffer.length));
		return count > 0;
	}

	public void close() throws IOException {
		in.close();
	}
}
