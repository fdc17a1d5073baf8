/**
 * Expands $ references in text from Deck.variables: $$ gives one $, a $ at the very end stays,
 * $(name) takes the name up to the first ')' and drops anything from ':' on, and a bare $name
 * takes the following run of letters, digits and underscores.
 */
final class TextConverter {
	/** Mode 2 keeps the references for the task's run, which converts them then. */
	String convert(String text, int mode, int flags) {
		if (text == null || mode == 2 || text.indexOf('$') == -1) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i++);
			if (c != '$' || i == n) {
				sb.append(c);
			} else if (text.charAt(i) == '$') {
				sb.append('$');
				i++;
			} else {
				String name;
				if (text.charAt(i) == '(' && text.indexOf(')', i) != -1) {
					int end = text.indexOf(')', i);
					name = text.substring(i + 1, end);
					i = end + 1;
					if (name.indexOf(':') != -1) {
						name = name.substring(0, name.indexOf(':'));
					}
				} else {
					int start = i;
					while (i < n && (Character.isDigit(text.charAt(i)) || Character.isLowerCase(text.charAt(i))
							|| Character.isUpperCase(text.charAt(i)) || text.charAt(i) == '_')) {
						i++;
					}
					name = text.substring(start, i);
				}
				// Looked up by the trimmed name, so $( a ) reads the variable a.
				sb.append(Text.orEmpty((String) Deck.variables.get(name.trim())));
			}
		}
		return sb.toString();
	}
}
