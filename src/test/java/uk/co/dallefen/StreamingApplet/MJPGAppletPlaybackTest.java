/*
 * Plays a recorded session in MJPGApplet. The server knows session 5 with key 4242, and the applet
 * is opened with the key under test. The tests follow the printed server requests, the page calls
 * and the screen.
 */
package uk.co.dallefen.StreamingApplet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

import host.VideoServer;

/// MJPGApplet playing a recorded session, hosted by the page stand-in, against the video server stand-in
public class MJPGAppletPlaybackTest {

	private Hosted hosted = null;

	@After
	public void close() {
		this.hosted.close();
	}

	private void open(String key) throws Exception {
		// "5:4242" gives the server session 5 and its key. The key passed to open goes in as
		// pb_keyValue, so 4343 does not match.
		this.hosted = new Hosted("5:4242");
		this.hosted.open("MJPGApplet", 352, 288, "playbackStream", "1", "pb_sessionID", "5", "pb_keyValue", key,
			"initialQuality", "50", "forceUser", "viewer", "ptzCaps", "0");
	}

	@Test
	public void playbackPlaysTheRecordingToItsEnd() throws Exception {
		open("4242");
		assertTrue(this.hosted.printed("Server: /stream.cgi?ID=5&key=4242&quality=50&forceuser=viewer", 5));
		assertTrue(this.hosted.printed("JS tl_update()", 10));
		assertTrue(this.hosted.printed("JS setClock(14, 29)", 5));
		Thread.sleep(500);
		assertTrue(Hosted.near(VideoServer.colour(5), this.hosted.pixel(300, 40)));
		// No setClock(14, 30) has appeared yet, because the recording is expected to wait for the
		// play command.
		assertFalse(this.hosted.since().contains("JS setClock(14, 30)"));
		this.hosted.page.script("addPlaybackCommand play");
		assertTrue(this.hosted.printed("Server: /action.cgi?action=play&ID=5&Key=4242&ReleaseKey=", 5));
		assertTrue(this.hosted.printed("JS setClock(14, 30)", 10));
		assertTrue(this.hosted.printed("JS notifyAtEnd()", 10));
	}

	@Test
	public void zoomIsQueuedToTheServer() throws Exception {
		open("4242");
		assertTrue(this.hosted.printed("JS tl_update()", 10));
		this.hosted.page.script("setZoom 4");
		// Zoom level 4 is queued to the server as zoomlevel=2.0, and the page is asked for 704 by
		// 576.
		assertTrue(this.hosted.printed("Server: /action.cgi?action=zoom&zoomlevel=2.0&ID=5&Key=4242&ReleaseKey=", 5));
		assertTrue(this.hosted.printed("JS requestNewResolution(704, 576)", 5));
	}

	@Test
	public void wrongKeyPutsTheAppletToSleep() throws Exception {
		open("4343");
		assertTrue(this.hosted.printed("Session expired - Video Presentation Applet going dormant.", 10));
		this.hosted.mark();
		// Four seconds pass with no new stream request and no retry.
		Thread.sleep(4000);
		assertFalse(this.hosted.since().contains("/stream.cgi"));
		assertFalse(this.hosted.since().contains("Retrying"));
		// "This session has expired." is written across the top
		BufferedImage screen = this.hosted.capture();
		int dark = 0;
		for (int y = 0; y < 60; y++)
			for (int x = 0; x < screen.getWidth(); x++)
				dark += Hosted.near(new Color(0x6a6a6a), new Color(screen.getRGB(x, y))) ? 1 : 0;
		assertTrue(dark > 50);
	}
}
