/*
 * Receives timeline-update requests, invalid-session notices and end-of-playback notices from the
 * playback command thread.
 */
package uk.co.dallefen.StreamingApplet;

public interface playbackStatusObserver {
	public void requestTimeLineUpdate();
	public void notifyInvalidSession();
	public void notifyAtEnd();
}
