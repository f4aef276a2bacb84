package uk.co.dallefen.StreamingApplet;

/**
 * Decodes the base64 feed names sent in the X-Name header.
 */
public class Base64 {

	/**
	 * Throws IllegalArgumentException when the text is not base64.
	 */
	public static byte[] decode(char[] text) {
		return java.util.Base64.getDecoder().decode(new String(text));
	}
}
