package uk.co.dallefen.StreamingApplet;

import java.awt.Image;

/// Multistream Applet - Core Interface
/// HTTP Image Stream Management

public interface StreamObserver {

	public void setFeedName(String name);
	
	/**
	 * Called for each image with its frame time split into hours and minutes.
	 */
	public void receiveImageFromStream(EncodingData encodingData, Image img, int frameTimeHours, int frameTimeMinutes, String host, String URLString);
	
}
