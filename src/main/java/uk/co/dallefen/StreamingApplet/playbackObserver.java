package uk.co.dallefen.StreamingApplet;

/**
 * Implemented by playbackCommander. Calls to releaseNextCommand pace its queue, letting the next
 * command go out.
 */
public interface playbackObserver {
	/*
	 * releaseNextCommand is called when the current command has completed and
	 * the next command can be released.
	 */
	public void releaseNextCommand();
	
	/* 
	 * direct call to set frame index.
	 */
	public void setFrameIndex(int fIndex);
	
	/*
	 * notifies observer that the first frames are ready and the timeline etc can
	 * be requested.
	 */
	public void notifyFirstImage();
	
	/*
	 * Notifies that the session id supplied by the server is not recognized.
	 */
	public void notifyInvalidSession();
	
	/*
	 * Notifies that playback has reached the end.
	 */
	public void notifyAtEnd();
}
