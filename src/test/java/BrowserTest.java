/*
 * Drives the one running MIDlet end to end: each test opens its own page through Browser, then
 * waits, reads the laid-out segments or the current Displayable, and presses keys either through
 * WebClient.dispatchKey as game actions or through the screen's keyPressed and keyReleased as raw
 * codes. Static settings a test changes are put back after it, while Deck variables and the update
 * command carry over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** One test a job, through the MIDlet running in MicroEmulator's Headless against local servers. */
public class BrowserTest {
    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
    }

    @After
    public void settings() {
        // Restores the values from Browser's JAD for tests that change the gateway, debug level or
        // ad key.
        Config.gateway = null;
        Config.debugLevel = 0;
        UcadConfig.key = "test";
    }

    private static int style(String text) {
        // Slot 2 of a segment's item holds its font style.
        return ((Integer) ((Object[]) Browser.segment(text)[0])[2]).intValue();
    }

    private static int[] box(String text) {
        return (int[]) Browser.segment(text)[2];
    }

    private static Object current() throws InterruptedException {
        // Gives the display time to switch to an editor or list before it is read.
        Thread.sleep(300);
        return Display.getDisplay(WebClient.instance).getCurrent();
    }

    @Test
    public void showsTheFirstCardStyledAlignedAndWrapped() throws Exception {
        Browser.open(Browser.SITE + "index.wml");
        Browser.waitFor("Home");
        String shown = Browser.shown();
        assertTrue(shown, shown.contains("Text in bold, strong, italic"));
        assertTrue(shown, shown.contains("underlined; folded blanks"));
        assertTrue(shown, shown.contains("Logo: [logo]"));
        // Only the deck's first card is shown when the url has no fragment.
        assertFalse(shown, shown.contains("second card."));
        assertEquals(Font.STYLE_BOLD, style("bold"));
        assertEquals(Font.STYLE_BOLD, style("strong"));
        assertEquals(Font.STYLE_ITALIC, style("italic"));
        assertEquals(Font.STYLE_UNDERLINED, style("underlined"));
        int width = GameController.screen.getWidth();
        // Wrapped: the segment lies over 20 pixels below the first line, box being { x, y, width,
        // ... }.
        assertTrue(box(" phone.")[1] > box("Text")[1] + 20);
        // Centred means x = (screen width - segment width) / 2; right-aligned means x plus segment
        // width equals the screen width.
        assertEquals((width - box("Centered")[2]) / 2, box("Centered")[0]);
        assertEquals(width, box("Right")[0] + box("Right")[2]);
        assertTrue(((Object[]) Browser.segment(" page")[0])[3] instanceof Integer);

        Browser.open(Browser.SITE + "index.wml#two");
        Browser.waitFor("The second card. Back");
    }

    @Test
    public void followsALinkAndComesBack() throws Exception {
        Browser.open(Browser.SITE + "index.wml");
        Browser.focus(" page");
        // Raw key codes sent to the screen itself, unlike dispatchKey's game actions.
        GameController.screen.keyPressed(-5);
        GameController.screen.keyReleased(-5);
        Browser.waitFor("Next\nThe next page.");
        Browser.focus("Back");
        // 8 is Canvas.FIRE, which activates the focused link.
        WebClient.instance.dispatchKey(8);
        Browser.waitFor("Home\nAd 42");
        Browser.focus(" card");
        WebClient.instance.dispatchKey(8);
        Browser.waitFor("Two");
        // Raw code -8 on the screen is expected to lead back to the Home card.
        GameController.screen.keyPressed(-8);
        GameController.screen.keyReleased(-8);
        Browser.waitFor("Home\nAd 42");
    }

    @Test
    public void postsAFilledForm() throws Exception {
        Browser.open(Browser.SITE + "form.wml");
        Browser.focus("[guest]");
        // Pressed but not released, so the key stays held while the input's TextBox opens.
        GameController.screen.keyPressed(-5);
        TextBox box = (TextBox) current();
        // After 900 ms the held key's timer has fired; the TextBox must still be current, because
        // dispatchKey returns while the card is hidden.
        Thread.sleep(900);
        assertSame(box, current());
        box.setString("bob");
        GameController.screen.commandAction(AppScreen.OK, box);
        Browser.waitFor("User: [bob]");
        Browser.focus(" post");
        WebClient.instance.dispatchKey(8);
        Browser.waitFor("Received");
        // The empty pass and the preset lang still go into the body.
        assertEquals("POST user=bob&pass=&lang=en", Browser.received);
    }

    @Test
    public void preselectsOptionsSubstitutesVariablesAndFollowsOnpick() throws Exception {
        Browser.open(Browser.SITE + "form.wml");
        Browser.waitFor("Language: [English]\nTopics: [Sport]\nHello guest, $5 a month.");
        assertEquals("sport", Deck.variables.get("topics"));
        // Option indexes count from 0: index 2 is expected to show German, and index 1 to run the
        // onpick task.
        choose("[English]", 2);
        Thread.sleep(500);
        Browser.waitFor("Language: [German]");
        choose("[German]", 1);
        Browser.waitFor("Picked\nA language");
        assertEquals("fr", Deck.variables.get("lang"));
    }

    private static void choose(String select, int option) throws Exception {
        // Focuses the select, opens its List with FIRE, marks the option and confirms with OK.
        Browser.focus(select);
        WebClient.instance.dispatchKey(8);
        List list = (List) current();
        list.setSelectedIndex(option, true);
        GameController.screen.commandAction(AppScreen.OK, list);
    }

    @Test
    public void timerCardMovesOnByItself() throws Exception {
        Browser.open(Browser.SITE + "timer.wml");
        assertEquals("Splash", GameController.screen.card.title);
        Browser.waitFor("entered forward.");
    }

    @Test
    public void enterEventsFollowTheDirection() throws Exception {
        Browser.open(Browser.SITE + "timer.wml#events");
        Browser.waitFor("entered forward.");
        WebClient.instance.dispatchKey(-8);
        Browser.waitFor("entered\nbackward.");
    }

    @Test
    public void opensHttpsAndPostsThroughTheGateway() throws Exception {
        // With a gateway set, the https page and the post go through the Gateway stub on port
        // 18090.
        Config.gateway = Browser.GATEWAY;
        Browser.open("https://localhost:18000/secure.wml");
        Browser.waitFor("Opened over https");
        Browser.focus("Send");
        WebClient.instance.dispatchKey(8);
        Browser.waitFor("Received");
        assertEquals("POST name=alice", Browser.received);
    }

    @Test
    public void showsTheAdWhereItsCommentStands() throws Exception {
        // Of the four ad comments only ad=7 is expected to show, on its own line between the
        // breaks; the v=2 one, the one without an id and ad 9 show nothing.
        Browser.open(Browser.deck("<wml><card title=\"Ads\"><p>Before<br/><!--UCAD[v=2;ad=8]--><!--UCAD[v=1;ad]-->"
                + "<!--UCAD[v=1;ad=7]--><br/>After<!--UCAD[v=1;ad=9]--></p></card></wml>"));
        Browser.waitFor("Before\nAd 7: visit our sponsor\nAfter");
        assertTrue(((Object[]) Browser.segment("Ad")[0])[3] instanceof Integer);
        assertFalse(Browser.shown().contains("Ad 8"));
        assertFalse(Browser.shown().contains("Ad 9"));

        // Without a key the ad comment is dropped and the texts on both sides of it join.
        UcadConfig.key = null;
        Browser.open(Browser.deck("<wml><card title=\"NoKey\"><p>Before<!--UCAD[v=1;ad=7]-->After</p></card></wml>"));
        Browser.waitFor("BeforeAfter");
    }

    @Test
    public void drawsTheImageWithDebugLevelSet() throws Exception {
        Config.debugLevel = 1;
        Browser.open(Browser.SITE + "index.wml");
        // The image may arrive after the text, so this polls for up to 5 seconds.
        for (int i = 0; i < 50 && image() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(24, image().getWidth());
    }

    private static Image image() {
        for (Object segment : GameController.screen.segments) {
            if (((Object[]) segment)[1] instanceof Image) {
                return (Image) ((Object[]) segment)[1];
            }
        }
        return null;
    }

    @Test
    public void offersTheNewerUpdateAndHandsItsUrlToThePlatform() throws Exception {
        String[] request = new String[1];
        // Records the text of the emulator's next message, which should end with the url given to
        // platformRequest.
        Message.addListener((level, title, text, e) -> request[0] = text);
        // The update check run at startup sets the command once pages/update.xml names a version
        // newer than 1.0.0.
        for (int i = 0; i < 50 && GameController.updater.command == null; i++) {
            Thread.sleep(100);
        }
        WebClient.instance.commandAction(GameController.updater.command, GameController.screen);
        for (int i = 0; i < 50 && request[0] == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(request[0], request[0].endsWith("http://localhost:8000/WebClient.jad"));

        // same.xml's 1.0 equals the JAD's 1.0.0 part by part, so no command is made.
        Config.updateUrl = Browser.SITE + "same.xml";
        Updater same = new Updater();
        same.check();
        assertNull(same.command);
    }

    @Test
    public void closeEndsALoadUnderWay() throws Exception {
        Browser.received = null;
        // open blocks until the load ends, so it runs on its own thread.
        Thread load = new Thread(() -> Browser.open(Browser.SITE + "slow.wml"));
        load.start();
        for (int i = 0; i < 50 && !"slow".equals(Browser.received); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        SessionManager.getInstance().close();
        // The load must end within 5 seconds, long before the server's 20 second sleep is over.
        load.join(5000);
        assertFalse(load.isAlive());
        AppScreen.show();
    }
}
