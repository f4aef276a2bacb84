/*
 * One queued playback command: its action text, release key and frame index.
 */
package uk.co.dallefen.StreamingApplet;

public class playbackCommand {
	public String commandString;
	public long releaseKey;
	public int frameIndex;
	public playbackCommand() {
		commandString = "";
		releaseKey = 0;
		frameIndex = 0;
	}

}
