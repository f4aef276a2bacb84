package uk.co.dallefen.StreamingApplet;

/**
 * streamMonitor calls streamOnError with code 1 and "Stream timed out" on inactivity.
 */
public interface streamStatusObserver
{
	/*
	 * The interface for passing stream status back to the applet.
	 */
	public void streamOnError(int errorCode, String Message);
	public void streamConnected();
	public void receiveStreamID(int streamID);
	public void updateFrameRate (int frameRate);
	// Notify the frame time in hours and minutes
	public void notifyFrameTime (int hours, int minutes);
}
