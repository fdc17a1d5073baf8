/*
 * One navigation task: url and method, charset and body for posts, postfields and setvars as
 * name/value pairs, confirm text and a back flag.
 */
import java.util.Vector;

final class Request {
	String url;
	int method = 0;
	String charset = null;
	byte[] body = null;
	Vector fields = new Vector();
	Vector vars = new Vector();
	String confirm = null;
	boolean back = false;

	Request(String url) {
		this.url = url;
	}
}
