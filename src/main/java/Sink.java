/*
 * Hashtable of tag names to text, filled while parsing in sink mode; Loader reads href and text.
 */
import java.util.Hashtable;

final class Sink extends Hashtable {
}
