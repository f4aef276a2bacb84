/*
 * Commits slots through slotManager and checks the setstreamparams request it sends to the video
 * server.
 */
package uk.co.dallefen.StreamingApplet;

import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

/// The setstreamparams request built by slotManager
public class slotManagerTest {

	@Test
	public void requestedSizesRoundUpToEightAndForcedSizesWin() throws Exception {
		Hosted hosted = new Hosted();
		try {
			slotManager slots = new slotManager();
			slots.baseURL = new URL("http://localhost:" + hosted.port + "/");
			slots.streamID = 7;
			slots.setSlot(1, "4");
			slots.setSlot(3, "9");
			// Slot 3 is set and then killed, so only Slot1 appears in the request.
			slots.killSlot(3);
			slots.requestWidth = 300;
			slots.requestHeight = 201;
			slots.commitSlots();
			// 300 by 201 goes out as 304 by 208, each rounded up to a multiple of 8.
			assertTrue(hosted.printed("/setstreamparams.cgi?ID=7&Slot1=4&quality=50&width=304&height=208&doubleslot=0&noupsample=2&uniq=", 5));
			slots.forcex = 401;
			slots.forcey = 300;
			slots.commitSlots();
			assertTrue(hosted.printed("&quality=50&width=408&height=304&doubleslot=0&", 5));
			slots.dimensionOverride = true;
			// Marked so that only the third request can match. With dimensionOverride that request
			// carries no width or height.
			hosted.mark();
			slots.commitSlots();
			assertTrue(hosted.printed("ID=7&Slot1=4&quality=50&doubleslot=0&", 5));
		} finally {
			hosted.close();
		}
	}
}
