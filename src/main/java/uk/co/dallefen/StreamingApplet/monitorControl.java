/*
 * Callbacks that mark a monitored stream as active again or as idle.
 */
package uk.co.dallefen.StreamingApplet;

public interface monitorControl {
	public void notifyUnIdle();
	public void notifyIdle();
}
