/*
 * Calls UrlResolver and TextConverter directly, with no running MIDlet; the base url carries a
 * query and a fragment to show what each kind of href keeps.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The url and variable rules that links and forms rest on. */
public class RulesTest {
    @Test
    public void resolvesHrefsAgainstThePage() {
        String base = "http://h:1/a/b/c.wml?x=1#k";
        assertEquals("http://o/x", UrlResolver.resolve(base, "http://o/x"));
        assertEquals("http://h:1/a/b/c.wml?x=1#two", UrlResolver.resolve(base, "#two"));
        assertEquals("http://h:1/a/b/c.wml?q", UrlResolver.resolve(base, "?q"));
        assertEquals("http://h:1/x", UrlResolver.resolve(base, "/x"));
        assertEquals("http://h:1/a/b/x", UrlResolver.resolve(base, "./x"));
        assertEquals("http://h:1/a/x", UrlResolver.resolve(base, "../x"));
        // Three ../ from /a/b/ stop at the host root.
        assertEquals("http://h:1/x", UrlResolver.resolve(base, "../../../x"));
        assertEquals("http://h/x", UrlResolver.resolve("http://h", "x"));
    }

    @Test
    public void substitutesVariablesAndKeepsThemForTasks() {
        Deck.variables.put("a_1", "v");
        TextConverter converter = new TextConverter();
        // In mode 1, $(a_1), $a_1 and $(a_1:e) give v, $$ gives a literal $, an unset name gives
        // nothing, and a trailing $ stays.
        assertEquals("v v. v $a_1 [] $", converter.convert("$(a_1) $a_1. $(a_1:e) $$a_1 [$(unset)] $", 1, 0));
        assertEquals("$(a_1)", converter.convert("$(a_1)", 2, 0));
    }
}
