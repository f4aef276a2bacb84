package uk.co.dallefen.StreamingApplet;

import java.awt.Image;

/**
 * Simple interface for an object that is able to observe Feed updates.
 * 
 */
public interface FeedObserver {

    /**
     * Image updated on connection.
     * @param Packet Block update information.
     * @param StreamImage new image to decode into.
     * @param slotID slot number
     * @param fWidth Full-sized (actual image) width.
     * @param fHeight Full-sized (actual image) height.
     * @param overlay Overlay text.
     * @param frameType frameType string if available.
     */
    public void UpdateImage(EncodingData Packet, Image StreamImage, int slotID, int fWidth, int fHeight, String overlay, String frameType);
    
    /**
     * Method to update loading animation.
     * @param index Current animation frame.
     * @param slotID slot number.
     */
    public void updateAnimation(int index, int slotID);
    
}
