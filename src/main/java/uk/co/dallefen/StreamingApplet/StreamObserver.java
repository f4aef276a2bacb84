package uk.co.dallefen.StreamingApplet;

import java.awt.Image;

/// Multistream Applet - Core Interface
/// HTTP Image Stream Management

public interface StreamObserver {

	public void setFeedName(String name);
	
	/**
	 * Called for each decoded image with its full size, overlay text and frame type.
	 */
	public void receiveImageFromStream(EncodingData encodingData, Image img, int fWidth, int fHeight, String overlay, String frameType);
	
}
