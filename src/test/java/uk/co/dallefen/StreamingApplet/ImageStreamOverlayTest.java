/*
 * Builds a small JPEG that ends in overlay records: a time, a date, a block to skip and a feed
 * name. It then calls ImageStream's private addOverlayData on it by reflection and checks the
 * caption string that comes back.
 */
package uk.co.dallefen.StreamingApplet;

import static org.junit.Assert.assertEquals;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/// The overlay data read from the end of each JPEG
public class ImageStreamOverlayTest {

	/// The overlay with a skipped block of skip bytes and the feed name, after an APP0 marker if app0
	private static String read(int flag, int marker, boolean app0, int skip, String name) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		if (app0)
			o.write(new byte[] { (byte) 0xFF, (byte) 0xE0, 0, 40 });
		// Of the three cases checked, only 0xAE after 0x1C yields a caption, and 0xAF yields none.
		o.write(new byte[] { 0x1C, (byte) marker });
		o.write(new byte[] { 0, (byte) 0x80, (byte) flag });
		o.write(new byte[] { 1, 0x40, 3, 7, 5, 9 });
		o.write(new byte[] { 2, 0x40, 4, 11, (byte) 0xEA, 7 });
		// Record lengths are two bytes, low byte first. A skip of 200 is therefore written as 200,
		// 0, and reading that low byte signed would give -56.
		o.write(new byte[] { 7, 0, (byte) skip, (byte) (skip >> 8) });
		o.write(new byte[skip]);
		o.write(new byte[] { 3, 0x60, (byte) name.length(), (byte) (name.length() >> 8) });
		o.write(name.getBytes("UTF-16LE"));
		o.write(new byte[] { 6, 0x20, 1, 0, 0, 0 });
		o.write(new byte[] { (byte) 0xFF, (byte) 0xD9 });
		byte[] data = o.toByteArray();
		Method overlay = ImageStream.class.getDeclaredMethod("addOverlayData", Image.class, byte[].class, int.class, int.class, int.class);
		overlay.setAccessible(true);
		return (String) overlay.invoke(new ImageStream(null, null, null), null, data, data.length, 352, 288);
	}

	@Test
	public void overlayGivesNameDateAndPaddedTime() throws Exception {
		// The time bytes 3, 7, 5, 9 come back as 09:05:07.03, with each part padded to two digits.
		// The year 2026 is 0xEA, 7 read low byte first.
		assertEquals("Yar - 4/11/2026 - 09:05:07.03", read(0, 0xAE, true, 0, "Yar"));
	}

	@Test
	public void lengthsWithTheirLowByteAt128OrMoreAreReadWhole() throws Exception {
		String name = new String(new char[130]).replace('\0', 'n');
		assertEquals(name + " - 4/11/2026 - 09:05:07.03", read(0, 0xAE, true, 200, name));
	}

	@Test
	public void noOverlayWhenFlaggedOffOrUnmarked() throws Exception {
		assertEquals("", read(1, 0xAE, true, 0, "Yar"));
		assertEquals("", read(0, 0xAF, true, 0, "Yar"));
		assertEquals("", read(0, 0xAE, false, 0, "Yar"));
	}
}
