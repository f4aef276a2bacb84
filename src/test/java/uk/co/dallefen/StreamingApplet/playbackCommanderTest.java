/*
 * Runs playbackCommander against the video server. It checks that a queued command waits for
 * releaseNextCommand, and that the loadday request carries the session, the key and the frame
 * index.
 */
package uk.co.dallefen.StreamingApplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Vector;

import org.junit.Test;

/// Playback commands sent one at a time, each released by its key coming back
public class playbackCommanderTest {

	/**
	 * One object serves as both observer and controller, and only timeline updates and release
	 * keys are recorded, as strings.
	 */
	static class Recorder implements playbackStatusObserver, playbackController {
		Vector<String> calls = new Vector<String>();
		public void requestTimeLineUpdate() { this.calls.add("tl_update"); }
		public void notifyInvalidSession() {}
		public void notifyAtEnd() {}
		public void setReleaseKey(long REKey) { this.calls.add("key " + REKey); }
	}

	@Test
	public void nextCommandWaitsForTheReleaseAndLoadUpdatesTheTimeline() throws Exception {
		Hosted hosted = new Hosted();
		Recorder recorder = new Recorder();
		playbackCommander commander = new playbackCommander(recorder);
		// These fields are set directly, all before start().
		commander.baseURL = new URL("http://localhost:" + hosted.port + "/");
		commander.pmc = recorder;
		commander.cID = 5;
		commander.cKey = 4242;
		commander.start();
		try {
			commander.setFrameIndex(12);
			commander.addCommand("loadday");
			Thread.sleep(2);
			commander.addCommand("play");
			assertTrue(hosted.printed("/action.cgi?action=loadday&ID=5&Key=4242&ReleaseKey=", 5));
			assertTrue(hosted.since().contains("&FrameIndex=12&"));
			Thread.sleep(1500);
			// After 1.5 s play has still not been sent, and exactly one call has been recorded.
			assertFalse(hosted.since().contains("action=play"));
			assertEquals(1, recorder.calls.size());
			commander.releaseNextCommand();
			assertTrue(hosted.printed("/action.cgi?action=play&ID=5&Key=4242&ReleaseKey=", 5));
			assertTrue(recorder.calls.contains("tl_update"));
			commander.releaseNextCommand();
			// The two releases bring the recorded calls to three.
			assertEquals(3, recorder.calls.size());
		} finally {
			commander.stop();
			hosted.close();
		}
	}
}
