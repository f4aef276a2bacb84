/*
 * Checks that javaPrompt tells a hosting page that Java works, and prints a warning instead when
 * it is started with no page.
 */
package uk.co.dallefen.StreamingApplet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class javaPromptTest {

	@Test
	public void startTellsThePageJavaIsSupported() throws Exception {
		Hosted hosted = new Hosted();
		try {
			hosted.open("javaPrompt", 1, 1);
			assertTrue(hosted.printed("JS notifyJavaSupported()", 5));
		} finally {
			hosted.close();
		}
	}

	@Test
	public void withoutAPageItSaysFunctionalityMayBeLimited() throws Exception {
		Hosted hosted = new Hosted();
		try {
			// Created and started without setStub, so there is no page to reach. The Hosted here
			// only captures what is printed.
			new javaPrompt().start();
			assertTrue(hosted.printed("Could not obtain a JavaScript interface. Functionality may be limited.", 1));
			assertFalse(hosted.since().contains("notifyJavaSupported"));
		} finally {
			hosted.close();
		}
	}
}
