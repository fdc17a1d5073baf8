/*
 * Wraps one KXmlParser for callers that pull tokens: next() advances and stores the token type,
 * after which nextType, name, text and the attribute getters all read the parser's current token.
 * A parse failure leaves next() as a RuntimeException that carries only the message.
 */
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/** Thin adapter over kXML2: token types are XmlPullParser's, text of blanks only is passed over. */
final class Tokenizer {
	private KXmlParser parser = new KXmlParser();
	private int state;
	/**
	 * 0 is XmlPullParser.START_DOCUMENT, the type reported before the first next().
	 */
	private int type = 0;

	Tokenizer(int state) {
		this.state = state;
	}

	void setInput(InputStream in, String encoding) throws Exception {
		parser.setInput(in, encoding);
	}

	void setState(int state) {
		this.state = state;
	}

	void next() {
		try {
			do {
				type = parser.nextToken();
			} while (type == XmlPullParser.TEXT && parser.isWhitespace());
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	int nextType() {
		return type;
	}

	String name() {
		return parser.getName();
	}

	String text() {
		return parser.getText();
	}

	String attribute(String name) {
		return parser.getAttributeValue(null, name);
	}

	int attributeCount() {
		return parser.getAttributeCount();
	}

	String attributeName(int i) {
		return parser.getAttributeName(i);
	}

	String attributeValue(int i) {
		return parser.getAttributeValue(i);
	}

	String inputEncoding() {
		String encoding = parser.getInputEncoding();
		return encoding == null ? "UTF-8" : encoding;
	}

	boolean isEmpty() {
		try {
			// isEmptyElementTag throws unless the parser is on a start tag, and that case reads as
			// not empty.
			return parser.isEmptyElementTag();
		} catch (Exception e) {
			return false;
		}
	}

	void close() {
		try {
			parser.setInput(null);
		} catch (Exception e) {
		}
	}
}
