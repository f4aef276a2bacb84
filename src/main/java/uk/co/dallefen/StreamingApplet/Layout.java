package uk.co.dallefen.StreamingApplet;

/** The layout class provides information on how to display feeds
  * within the screen.
  */

public class Layout {
	/** Arrays hold the top left X/Y positions
	  * of each feed, and the width and height required
	  * to fill the destination panel.
	  */
	public double tX[] = new double[17];
	public double tY[] = new double[17];
	public double fw[] = new double[17];
	public double fh[] = new double[17];

	/** The number of currently visible feeds. */
	public int visibleFeeds;

	/** The width of the panel in pixels */
	public int pWidth=0;
	/** The height of the panel in pixels */
	public int pHeight=0;
}
