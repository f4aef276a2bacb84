package uk.co.dallefen.StreamingApplet;

/**
 * playbackCommander calls this just before each command request is sent.
 */
public interface playbackController {
	/*
	 * All the playbackController realization needs is to record the 'current'
	 * releaseKey for the inbound frame.
	 */
	public void setReleaseKey (long releaseKey);
}
