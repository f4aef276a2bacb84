/*
 * Callbacks that receive the composed layout image, resize requests and frame-arrival notices.
 */
package uk.co.dallefen.StreamingApplet;

import java.awt.Image;

public interface LayoutObserver
{
	public void updateLayoutImage(Image layoutImage);
	public void requestAppletResize(int width, int height);
	public void notifyImageReceived();
}
