/*
 * Drives MJPGApplet end to end. Each test builds a Hosted, which starts the video server on a free
 * port and opens the applet in a Page. The test steers it with typed script lines or robot clicks.
 * Results are checked through the text the server, page and applet print, and through screen
 * pixels compared with each camera's colour. Hosted.mark() moves where printed() and since() start
 * looking.
 */
package uk.co.dallefen.StreamingApplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import host.VideoServer;

/// MJPGApplet live, hosted by the page stand-in, against the video server stand-in
public class MJPGAppletLiveTest {

	private Hosted hosted;

	@After
	public void close() {
		this.hosted.close();
	}

	private static Color feed(int camera) {
		return VideoServer.colour(camera);
	}

	/**
	 * x and y are relative to the applet. Adding the applet's screen location gives the point the
	 * robot clicks with the left button.
	 */
	private void click(int x, int y) throws Exception {
		Point p = this.hosted.page.applet.getLocationOnScreen();
		Robot robot = new Robot();
		robot.mouseMove(p.x + x, p.y + y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	/**
	 * Runs the lines in order on the test thread, each one through Page.script.
	 */
	private void script(String... lines) {
		for (String line : lines)
			this.hosted.page.script(line);
	}

	@Test
	public void liveSingleViewShowsTheFeedWithItsOverlayBar() throws Exception {
		this.hosted = new Hosted();
		this.hosted.live();
		// Each wait searches everything printed since the Hosted was built. So these four waits
		// prove each line appears within its time, but not the order in which they appear.
		assertTrue(this.hosted.printed("/appletauth?forceuser=viewer", 5));
		assertTrue(this.hosted.printed("JS appletInited()", 5));
		assertTrue(this.hosted.printed("/video.mjpg?feed=1&quality=50&forceuser=viewer", 5));
		assertTrue(this.hosted.printed("JS requestNewResolution(352, 288)", 10));
		Matcher id = Pattern.compile("Stream ID: (\\d+)").matcher(this.hosted.since());
		assertTrue(id.find());
		assertTrue(this.hosted.since().contains("/setstreamparams.cgi?ID=" + id.group(1) + "&Slot1=1&quality=50&"));
		assertEquals(352, this.hosted.page.applet.getWidth());
		Thread.sleep(1500);
		// (300, 40) lies inside the picture. (340, 5), near the top right, is expected to be black
		// where the overlay bar is drawn.
		assertTrue(Hosted.near(feed(1), this.hosted.pixel(300, 40)));
		assertTrue(Hosted.near(Color.BLACK, this.hosted.pixel(340, 5)));
		// Page.showStatus writes to the frame title, so this reads the last frame rate status the
		// applet showed.
		assertTrue(((Frame) this.hosted.page.applet.getParent()).getTitle().matches("MultiStream Video: Receiving \\d+ frames/second."));
	}

	/// The white pixels of the picture's middle row: where the moving disc is, as first, last
	private int[] disc() throws Exception {
		// Row 144 is the middle of the 288 high picture. Both ends stay -1 if no near-white pixel
		// is found.
		int[] disc = { -1, -1 };
		BufferedImage screen = this.hosted.capture();
		for (int x = 4; x < 348; x++)
			if (Hosted.near(Color.WHITE, new Color(screen.getRGB(x, 144)))) {
				disc[0] = disc[0] < 0 ? x : disc[0];
				disc[1] = x;
			}
		return disc;
	}

	@Test
	public void ipegDeltaFramesKeepThePictureFollowingTheFeed() throws Exception {
		this.hosted = new Hosted();
		this.hosted.live("IPEG", "true");
		assertTrue(this.hosted.printed("Server: /video.ipeg?feed=1&quality=50&forceuser=viewer", 5));
		assertTrue(this.hosted.printed("JS requestNewResolution(352, 288)", 10));
		this.hosted.mark();
		assertTrue(this.hosted.printed(" image/ipeg parts", 3));
		// The count must begin with a digit from 1 to 9, so at least one ipeg part has arrived.
		assertTrue(this.hosted.since().matches("(?s).*image/jpeg and [1-9]\\d* image/ipeg parts.*"));
		int[] before = disc();
		Thread.sleep(700);
		int[] after = disc();
		// one whole disc, 60 pixels wide, seen at its new place
		assertTrue(after[1] - after[0] > 50 && after[1] - after[0] < 64);
		assertTrue(before[0] != after[0]);
	}

	@Test
	public void iProxyAndForcedSizeShapeTheStreamURL() throws Exception {
		this.hosted = new Hosted();
		this.hosted.live("iProxy", "true", "forceWidth", "320", "forceHeight", "0");
		// The trailing newline proves nothing follows width=320. forceHeight 0 adds no height, and
		// iProxy puts the path under /cgi-bin/.
		assertTrue(this.hosted.printed("Server: /cgi-bin/video.mjpg?feed=1&quality=50&forceuser=viewer&width=320\n", 5));
		assertTrue(this.hosted.printed("/setstreamparams.cgi?", 5));
		assertFalse(this.hosted.since().contains("&width=0&"));
		assertFalse(this.hosted.since().contains("&width=704&"));
	}

	@Test
	public void quadLayoutShowsFourFeedsInTheirTilesAndClearsAKilledSlot() throws Exception {
		this.hosted = new Hosted();
		this.hosted.live();
		assertTrue(this.hosted.printed("JS requestNewResolution(352, 288)", 10));
		script("setLayout 2", "setSlot 1 2 0", "setSlot 2 3 0", "setSlot 3 4 0", "setSlot 4 5 0", "commitSlots");
		// Four slots in layout 2 are expected as 192 by 144 tiles. The page is therefore asked for
		// 384 by 288, two tiles each way.
		assertTrue(this.hosted.printed("&Slot1=2&Slot2=3&Slot3=4&Slot4=5&quality=50&width=192&height=144&doubleslot=0&", 5));
		assertTrue(this.hosted.printed("JS requestNewResolution(384, 288)", 5));
		Thread.sleep(1500);
		// Each probe sits at 150, 40 inside its tile, offset by 192 across and 144 down.
		assertTrue(Hosted.near(feed(2), this.hosted.pixel(150, 40)));
		assertTrue(Hosted.near(feed(3), this.hosted.pixel(192 + 150, 40)));
		assertTrue(Hosted.near(feed(4), this.hosted.pixel(150, 144 + 40)));
		assertTrue(Hosted.near(feed(5), this.hosted.pixel(192 + 150, 144 + 40)));
		// the feed name from X-Name, written in white on the tile
		boolean white = false;
		for (int x = 4; x < 60; x++)
			white |= Hosted.near(Color.WHITE, this.hosted.pixel(192 + x, 16));
		assertTrue(white);
		this.hosted.mark();
		script("killSlot 4", "commitSlots");
		// The match needs quality right after Slot3, so Slot4 has left the request.
		assertTrue(this.hosted.printed("&Slot1=2&Slot2=3&Slot3=4&quality=50&", 5));
		// commit again once no frame for slot 4 can still be on its way
		Thread.sleep(500);
		script("commitSlots");
		Thread.sleep(1000);
		assertFalse(Hosted.near(feed(5), this.hosted.pixel(192 + 150, 144 + 40)));
		assertTrue(Hosted.near(feed(2), this.hosted.pixel(150, 40)));
	}

	@Test
	public void zoomResizesTheLayoutAndAsksThePage() throws Exception {
		this.hosted = new Hosted();
		this.hosted.live();
		assertTrue(this.hosted.printed("JS requestNewResolution(352, 288)", 10));
		script("setZoom 4");
		// Level 4 gives 704 by 576, which is twice the 352 by 288 start. Level 1 gives 88 by 72, a
		// quarter of it.
		assertTrue(this.hosted.printed("JS requestNewResolution(704, 576)", 5));
		Thread.sleep(1000);
		assertEquals(704, this.hosted.page.applet.getWidth());
		assertTrue(Hosted.near(feed(1), this.hosted.pixel(600, 80)));
		script("setZoom 1");
		assertTrue(this.hosted.printed("JS requestNewResolution(88, 72)", 5));
	}

	@Test
	public void newQualityReachesTheServerWithTheCommit() throws Exception {
		this.hosted = new Hosted();
		this.hosted.live();
		assertTrue(this.hosted.printed("JS requestNewResolution(352, 288)", 10));
		this.hosted.mark();
		// setQuality 1 reaches the server as quality=10 without any commitSlots line. setQuality 5
		// followed by commitSlots sends quality=0.
		script("setQuality 1");
		assertTrue(this.hosted.printed("&Slot1=1&quality=10&", 5));
		script("setQuality 5", "commitSlots");
		assertTrue(this.hosted.printed("&Slot1=1&quality=0&", 5));
	}

	@Test
	public void clicksGoToDirectPTZMovementOrJumpSlot() throws Exception {
		this.hosted = new Hosted();
		this.hosted.live("ptzCaps", "1");
		assertTrue(this.hosted.printed("JS requestNewResolution(352, 288)", 10));
		click(100, 80);
		assertTrue(this.hosted.printed("JS directPTZMovement(100, 80)", 5));
		script("setLayout 2", "setSlot 1 2 0", "setSlot 2 3 0", "commitSlots");
		assertTrue(this.hosted.printed("JS requestNewResolution(384, 288)", 5));
		// In the 384 by 288 quad, (300, 200) is right of 192 and below 144, so it falls in slot 4.
		// (50, 200) falls in slot 3.
		click(300, 200);
		assertTrue(this.hosted.printed("JS jumpSlot(4)", 5));
		click(50, 200);
		assertTrue(this.hosted.printed("JS jumpSlot(3)", 5));
	}

	@Test
	public void fixedResolutionKeepsTheWorkspaceThePageSets() throws Exception {
		this.hosted = new Hosted();
		this.hosted.live("maxWidth", "-1", "maxHeight", "-1");
		assertTrue(this.hosted.printed("&Slot1=1&quality=50&width=0&height=0&", 10));
		this.hosted.page.appletResize(400, 300);
		script("forceFixedResolution 400 300");
		// The height of 300 goes out as 304, the next multiple of 8.
		assertTrue(this.hosted.printed("&Slot1=1&quality=50&width=400&height=304&", 5));
		Thread.sleep(1500);
		assertTrue(Hosted.near(feed(1), this.hosted.pixel(380, 40)));
		// No mark was set, so this covers everything printed since start-up. The forced fixed
		// resolution is expected never to have asked the page to resize.
		assertFalse(this.hosted.since().contains("requestNewResolution"));
		script("requestAppletResize 500 400");
		assertTrue(this.hosted.printed("JS requestNewResolution(500, 400)", 5));
		script("SetWorkspace 200 150");
		Thread.sleep(1500);
		// the picture is drawn at 200x150: its 60 pixel disc is 34 wide, across row 75
		BufferedImage screen = this.hosted.capture();
		int run = 0, longest = 0;
		for (int x = 4; x < 396; x++) {
			// white, not the light grey the page clears around the picture
			run = (screen.getRGB(x, 75) & 0xf0f0f0) == 0xf0f0f0 ? run + 1 : 0;
			longest = Math.max(longest, run);
		}
		// 60 scaled by 200/352 is about 34, and the range 27 to 41 leaves slack around that.
		assertTrue(longest > 26 && longest < 42);
	}

	@Test
	public void droppedStreamIsRetriedWithBackoffAndTheCurrentFeedAndQuality() throws Exception {
		this.hosted = new Hosted();
		this.hosted.live();
		assertTrue(this.hosted.printed("JS requestNewResolution(352, 288)", 10));
		// Neither line is committed, yet the reconnect is expected to carry feed 3 and quality 10.
		script("setSlot 1 3 0", "setQuality 1");
		this.hosted.mark();
		this.hosted.server.stop(0);
		// While the server is down, the waits double from 1 to 2 to 4 seconds.
		assertTrue(this.hosted.printed("Retrying in 1 second...", 5));
		assertTrue(this.hosted.printed("Stream disconnected: Could not connect", 5));
		assertTrue(this.hosted.printed("Retrying in 2 seconds...", 5));
		assertTrue(this.hosted.printed("Retrying in 4 seconds...", 5));
		this.hosted.server = VideoServer.start(this.hosted.port, new String[0]);
		assertTrue(this.hosted.printed("Server: /video.mjpg?feed=3&quality=10&forceuser=viewer", 8));
		assertTrue(this.hosted.printed("&Slot1=3&quality=10&", 5));
		// a connection resets the wait to 1 second
		this.hosted.mark();
		this.hosted.server.stop(0);
		assertTrue(this.hosted.printed("Retrying in 1 second...", 5));
		this.hosted.server = VideoServer.start(this.hosted.port, new String[0]);
	}

	@Test
	public void destroyStopsTheStreamAndPrintsTheSummary() throws Exception {
		this.hosted = new Hosted();
		this.hosted.live();
		assertTrue(this.hosted.printed("JS requestNewResolution(352, 288)", 10));
		// since() is read as soon as close returns. So stop and destroy must already have printed
		// the summary.
		this.hosted.page.close();
		String printed = this.hosted.since();
		assertTrue(printed.contains("Canvas update manager has terminated."));
		assertTrue(printed.matches("(?s).*Received [1-9]\\d* Kbytes in \\d+\\.\\d seconds.*MuliStream iPEG Video Presentation Applet Terminated.*"));
		// Cleared so that Hosted.close in @After does not close the page a second time.
		this.hosted.page = null;
	}

	@Test
	public void streamStoppedByItsClientReportsNoError() throws Exception {
		this.hosted = new Hosted();
		streamMonitorTest.Errors errors = new streamMonitorTest.Errors();
		ImageStream stream = new ImageStream(new Canvas(), errors, null);
		stream.setURL(new URL("http://localhost:" + this.hosted.port + "/video.mjpg?feed=1&quality=50"));
		stream.start();
		assertTrue(this.hosted.printed("Video stream is connected", 5));
		Thread.sleep(1000);
		stream.stop();
		Thread.sleep(1000);
		// Stopping the stream from its own side must raise no error within the second that
		// follows.
		assertEquals(0, errors.errors.size());
	}
}
