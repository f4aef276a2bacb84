/*
 * Builds small iPEG block maps by hand and runs them through EncodingData.ProcessMapData, then
 * checks which blocks get marked and the size and counter fields. The first test uses a version 1
 * list of block indices and the second a version 2 run-length map.
 */
package uk.co.dallefen.StreamingApplet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/// The iPEG block map read by ProcessMapData
public class EncodingDataTest {

	/**
	 * Casting wraps any int above 127, so 200 is stored as -56. The test still expects block 200,
	 * so the map must be read unsigned.
	 */
	private static EncodingData map(int width, int height, int... bytes) {
		EncodingData packet = new EncodingData();
		packet.mapData = new byte[bytes.length];
		for (int n = 0; n < bytes.length; n++)
			packet.mapData[n] = (byte) bytes[n];
		packet.ProcessMapData(width, height);
		return packet;
	}

	private static String set(EncodingData packet) {
		StringBuilder blocks = new StringBuilder();
		for (int n = 0; n < packet.mapsize; n++)
			if (packet.BlockMap[n] != 0)
				blocks.append(n).append(" ");
		return blocks.toString();
	}

	@Test
	public void versionOneListsBlocksInOneOrTwoBytes() {
		EncodingData one = map(352, 288, 1, 16, 0, 5, 200, 130, 9, 10, 11, 12, 13, 14, 15);
		assertEquals(396, one.mapsize);
		assertEquals("5 9 10 11 12 13 14 15 130 200 ", set(one));
		assertEquals(10, one.TotalBlocks);
		assertEquals(4, one.iSize);
		// Here the indices come in pairs, read low byte first. So 128, 1 gives 256 + 128 = 384,
		// and 139, 1 gives 395.
		EncodingData two = map(352, 288, 1, 16, 1, 3, 0, 128, 1, 139, 1);
		assertEquals("3 384 395 ", set(two));
		assertEquals(2, two.iSize);
	}

	@Test
	public void versionTwoRunsAlternateFromTheFirstValue() {
		// width 3, first value 0; runs: three 0s, a single 1, two 0s, three 1s, end
		EncodingData runs = map(100, 50, 2, 16, 0x03, 0x1C, 0x8C, 0x00);
		// 7 and 4 are 100 and 50 divided by 16, rounded up.
		assertEquals(7, runs.tx);
		assertEquals(4, runs.ty);
		assertEquals("3 6 7 8 ", set(runs));
		assertEquals(4, runs.TotalBlocks);
		assertEquals(2, runs.iSize);
	}
}
