/*
 * Tests banner ads end to end against a python ad server, started once on a free local port.
 * AdManager loads banners through its source, and the tests check the banner, the layout, clicks
 * and the event codes queued in HG.eventQueue. Before each test the ad system is started and its
 * first load waited out; afterwards the banner is removed and the full height given back. Messages
 * the host shows are collected so that a click's URL can be checked.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * Ad banners: AdManager with the game's own source o against the ad server stand-in, which
 * the test starts. The headless host has no JAD, so start finds no hg-ad-server-url and the test
 * gives the url to the source that start loaded.
 */
public class AdTest extends GameTestBase {

    private static Process standIn;
    private static String url;
    /** What the host was asked to open (MicroEmulator's platformRequest only reports it). */
    private static final Vector requests = new Vector();

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Binding port 0 lets the system pick a free port, and closing the socket again frees it
        // for the server to bind.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The port is the server's only argument, and its output and errors go to
        // target/adserver.log instead of the test output.
        standIn = new ProcessBuilder("python3", "stubs/adserver.py", "" + port).redirectErrorStream(true)
                .redirectOutput(new File("target/adserver.log")).start();
        url = "http://127.0.0.1:" + port + "/ad";
        // Waits up to about 5 seconds (100 tries, 50 ms apart) for the server to accept a
        // connection; if it never does, the loop ends without failing.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        // The text of every host message is kept, and the click test compares the last one.
        Message.addListener((level, title, text, t) -> requests.addElement(text));
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
    }

    /** Starts the ad system as the game does and waits for its first load to end. */
    @Before
    public void startAds() throws Exception {
        // Clearing the queue first leaves only the codes of this start and later calls; after a
        // start without a server URL it holds [54, 58].
        HG.eventQueue.removeAllElements();
        AdManager.start(GameState.midlet, GameState.canvas);
        waitLoaded();
    }

    /** Leaves no banner and the full game height to the other tests. */
    @After
    public void clearAds() {
        AdManager.getBanners().removeAllElements();
        AdManager.refreshLayout(true);
    }

    @Test
    public void bannerFromTheStandInIsShownUnderTheGameAreaAndOpensOnClick() throws Exception {
        AdManager.getServer().setUrl(url);
        HG.eventQueue.removeAllElements();
        // LoadTask.run on the test thread finishes the load before the assertions, and a load that
        // brings a banner queues only 55.
        new LoadTask(true).run();
        assertEquals("[55]", HG.eventQueue.toString());
        String link = banner().url;
        // The server's click link is its /ad URL with /click in place of /ad, so the link must
        // begin with that.
        assertTrue(link, link.startsWith(url.replace("/ad", "/click")));

        AdManager.refreshLayout(false);
        // With a banner, refreshLayout(false) takes 40 rows from the 320-row screen, leaving the
        // game 280.
        assertEquals(320 - 40, GameState.screenHeight);
        Image screen = Image.createImage(240, 320);
        AdManager.paintBanner(screen.getGraphics());
        // The game area ends at row 279; the banner's light border starts at row 280.
        int[] rgb = new int[2];
        // Reads a 1×2 block at x 4, y 279, so rgb[0] is row 279 and rgb[1] is row 280; alpha is
        // masked off before comparing.
        screen.getRGB(rgb, 0, 1, 4, 279, 1, 2);
        assertEquals(0xffffff, rgb[0] & 0xffffff);
        assertEquals(0xfafafa, rgb[1] & 0xffffff);

        requests.removeAllElements();
        AdManager.handleClick();
        // The request can reach the host after handleClick returns, so this polls for up to about
        // 2 seconds.
        for (int i = 0; i < 100 && requests.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("MIDlet requests that the device handle the following URL: " + link, requests.lastElement());
        waitLoaded();
        // After the click a new banner replaces the clicked one, so once loading ends its link
        // must differ.
        assertNotEquals(link, banner().url);
    }

    @Test
    public void parseTagsReadsPairedAndSelfClosingTags() {
        // The paired title gives its text and the self-closing image tag its quoted value; the
        // empty url pair adds no key.
        Hashtable tags = HttpFetcher.parseTags(new String[] {"title", "image", "url"},
                new StringBuffer("<banner><title>Ad</title><image=\"http://h/b.png\"/><url></url></banner>"));
        assertEquals("Ad", tags.get("title"));
        assertEquals("http://h/b.png", tags.get("image"));
        assertFalse(tags.containsKey("url"));
        tags = HttpFetcher.parseTags(new String[] {"link"}, new StringBuffer("<banner><image=\"http://h/b.png\"/></banner>"));
        assertFalse("a missing tag", tags.containsKey("link"));
    }

    /** A failed read of an OK answer, or a request that fails, leads to the next attempt. */
    @Test
    public void fetchTriesThreeTimesAndFailsWhenNoAttemptReadsItsAnswer() throws Exception {
        try {
            // The /ad answer is a text description, not an image, so fetching it as a banner image
            // must fail with an IOException.
            HttpFetcher.fetchResource(url, 1);
            fail("the stand-in's description taken for an image");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof IOException);
        }
        // A one-element array lets the accepting thread count connections from inside the lambda.
        int[] connections = new int[1];
        try (ServerSocket mute = new ServerSocket(0)) {
            Thread answersNothing = new Thread(() -> {
                try {
                    while (true) {
                        // Each connection is closed at once without an answer; closing the server
                        // socket at the end of the try makes accept throw and ends the thread.
                        mute.accept().close();
                        connections[0]++;
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            answersNothing.start();
            try {
                HttpFetcher.fetch("http://127.0.0.1:" + mute.getLocalPort() + "/ad");
                fail("no answer taken for one");
            } catch (Exception e) {
                assertTrue(e.toString(), e instanceof IOException);
            }
        }
        // Three or more connections show that fetch tried again before giving up.
        assertTrue(connections[0] + " connections", connections[0] >= 3);
    }

    @Test
    public void addBannerKeepsOnlyTheNewest() {
        Banner older = new Banner("a", Image.createImage(240, 40), "a");
        Banner newer = new Banner("b", Image.createImage(240, 40), "b");
        AdManager.addBanner(older);
        AdManager.addBanner(newer);
        assertEquals(1, AdManager.getBanners().size());
        assertSame(newer, banner());
    }

    @Test
    public void expiredTimerFetchesInPortraitAndRecords56InLandscape() throws Exception {
        AdManager.getServer().setUrl(url);
        new LoadTask(false).run();
        String link = banner().url;
        // With the timer run out, refreshLayout(false) in portrait starts a fetch, and the banner
        // it brings carries a new link.
        expireTimer();
        AdManager.refreshLayout(false);
        waitLoaded();
        assertNotEquals(link, banner().url);
        // Right after that load, another refreshLayout starts no new one.
        AdManager.refreshLayout(false);
        assertFalse(AdManager.isLoading());

        // A 320×240 canvas puts the display in landscape.
        Canvas turned = new Canvas() {
            protected void paint(Graphics g) {
            }
            public int getWidth() {
                return 320;
            }
            public int getHeight() {
                return 240;
            }
        };
        show(turned);
        try {
            expireTimer();
            AdManager.refreshLayout(false);
            // In landscape the expired timer only records 56, starts no fetch and leaves the game
            // all 240 rows.
            assertEquals("[56]", HG.eventQueue.toString());
            assertEquals(240, GameState.screenHeight);
            assertFalse(AdManager.isLoading());
        } finally {
            // Putting the game canvas back in finally keeps later tests in portrait even when an
            // assertion fails.
            show(GameState.canvas);
        }
    }

    @Test
    public void failedLoadsRecord58OnlyWithoutABanner() throws Exception {
        // start found no hg-ad-server-url, so its first load failed.
        assertEquals("[54, 58]", HG.eventQueue.toString());
        // The URL on port 1 makes the load fail, and with no banner it queues another 58.
        AdManager.getServer().setUrl("http://127.0.0.1:1/ad");
        new LoadTask(true).run();
        assertEquals("[54, 58, 58]", HG.eventQueue.toString());
        AdManager.addBanner(new Banner("a", Image.createImage(240, 40), "a"));
        // With a banner present, the failed load queues nothing and the banner stays.
        new LoadTask(false).run();
        assertEquals("[54, 58, 58]", HG.eventQueue.toString());
        assertEquals(1, AdManager.getBanners().size());
    }

    /** Starts a second copy of the game's classes from a loader that cannot find o. */
    @Test
    public void missingSourceClassRecords57() throws Exception {
        URL classes = AdManager.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader withoutSource = new URLClassLoader(new URL[] {classes}, AdManager.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Names with a package dot (platform, library and test classes) go to the parent
                // as usual.
                if (name.indexOf('.') >= 0) {
                    return super.loadClass(name, resolve);
                }
                if (name.equals("o")) {
                    // Refusing o makes AdManager's load of its source by name fail.
                    throw new ClassNotFoundException(name);
                }
                // Other default-package classes are defined by this loader rather than delegated,
                // so the copy gets fresh statics, including its own HG.eventQueue.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        Class<?> hg = withoutSource.loadClass("HG");
        // start is called on the copy with a null midlet and canvas; with the source class
        // missing, the copy records only 57.
        withoutSource.loadClass("AdManager").getMethod("start", hg, withoutSource.loadClass("GameState"))
                .invoke(null, null, null);
        assertEquals("[57]", hg.getField("eventQueue").get(null).toString());
    }

    private static Banner banner() {
        return (Banner) AdManager.getBanners().elementAt(0);
    }

    private static void waitLoaded() throws Exception {
        // Polls up to 250 times, 20 ms apart (about 5 seconds), and returns without failing if
        // loading has not ended.
        for (int i = 0; i < 250 && AdManager.isLoading(); i++) {
            Thread.sleep(20);
        }
    }

    /** Lets the 90-second refresh timer run out; AdManager keeps it private with no other way in. */
    private static void expireTimer() throws Exception {
        Field next = AdManager.class.getDeclaredField("nextRefreshTime");
        next.setAccessible(true);
        // A time of 1 is long past, so the next refreshLayout finds the timer expired.
        next.setLong(null, 1);
    }

    private static void show(Canvas d) throws Exception {
        Display display = Display.getDisplay(GameState.midlet);
        display.setCurrent(d);
        // setCurrent can take effect later, so this polls up to about 2 seconds until the display
        // reports the canvas.
        for (int i = 0; i < 100 && display.getCurrent() != d; i++) {
            Thread.sleep(20);
        }
    }
}
