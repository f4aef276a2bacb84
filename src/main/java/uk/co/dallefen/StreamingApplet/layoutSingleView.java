/*
 * Sets up a one-pane layout: slot 1 covers the whole area at 0,0; slots 2–16 are zeroed.
 */
package uk.co.dallefen.StreamingApplet;

public class layoutSingleView extends Layout {
	public layoutSingleView()
	{		
		/*
		 * Initialize layout object.
		 */
		for (int n = 1;n<17;n++) {
			// Index 0 is never set.
			tX[n] = 0.0;
			tY[n] = 0.0;
			fw[n] = 0.0;
			fh[n] = 0.0;
		}		
		tX[1] = 0.0;
		tY[1] = 0.0;
		fw[1] = 1.0;
		fh[1] = 1.0;
		visibleFeeds = 1;
		pWidth = 384;
		pHeight = 288;
	}
}
