/*
 * Runs four streamMonitors side by side for about 37 seconds, feeding only one of them, and checks
 * which of them report a time-out.
 */
package uk.co.dallefen.StreamingApplet;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/// The 30 s watchdog on the stream
public class streamMonitorTest {

	/**
	 * Records each error as its code followed by its message. MJPGAppletLiveTest reuses this
	 * class.
	 */
	static class Errors implements streamStatusObserver {
		Vector<String> errors = new Vector<String>();
		public void streamOnError(int errorCode, String Message) { this.errors.add(errorCode + " " + Message); }
		public void streamConnected() {}
		public void receiveStreamID(int streamID) {}
		public void updateFrameRate(int frameRate) {}
		public void notifyFrameTime(int fIndex, int fTime) {}
	}

	@Test
	public void silenceForThirtySecondsTimesOutUnlessIdleOrDormant() throws Exception {
		Errors quiet = new Errors(), idle = new Errors(), dormant = new Errors(), fed = new Errors();
		streamMonitor quietMonitor = new streamMonitor(quiet), idleMonitor = new streamMonitor(idle),
			dormantMonitor = new streamMonitor(dormant), fedMonitor = new streamMonitor(fed);
		// Each monitor is prepared before start(). quiet is un-idled once, idle goes back to idle,
		// dormant is un-idled after going dormant, and fed is un-idled every second.
		quietMonitor.notifyUnIdle();
		idleMonitor.notifyUnIdle();
		idleMonitor.notifyIdle();
		dormantMonitor.notifyDormant();
		dormantMonitor.notifyUnIdle();
		fedMonitor.notifyUnIdle();
		quietMonitor.start();
		idleMonitor.start();
		dormantMonitor.start();
		fedMonitor.start();
		for (int n = 0; n < 25; n++) {
			Thread.sleep(1000);
			fedMonitor.notifyUnIdle();
		}
		// There is no time-out at 25 seconds. By 37 seconds the silent monitor has reported code
		// 1.
		assertEquals(0, quiet.errors.size());
		for (int n = 0; n < 12; n++) {
			Thread.sleep(1000);
			fedMonitor.notifyUnIdle();
		}
		assertEquals("1 Stream timed out", quiet.errors.firstElement());
		assertEquals(0, idle.errors.size() + dormant.errors.size() + fed.errors.size());
	}
}
