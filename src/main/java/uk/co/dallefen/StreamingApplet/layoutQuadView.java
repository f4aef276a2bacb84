/*
 * Defines a 2 by 2 grid of four half-width, half-height tiles filled row by row. Slots 5 to 16
 * stay zeroed, and the preset size is 384 by 288.
 */
package uk.co.dallefen.StreamingApplet;

public class layoutQuadView extends Layout {

	public layoutQuadView() {

		// 1. Null Layout

		for (int n = 1; n < 17; n++) {

			tX[n] = 0;
			tY[n] = 0;

			fw[n] = 0;
			fh[n] = 0;
		}

		// 2. Four Feeds

		tX[1] = (0);
		tY[1] = (0);
		fw[1] = (0.50);
		fh[1] = (0.50);

		tX[2] = (0.50);
		tY[2] = (0);
		fw[2] = (0.50);
		fh[2] = (0.50);

		tX[3] = (0);
		tY[3] = (0.50);
		fw[3] = (0.50);
		fh[3] = (0.50);

		tX[4] = (0.50);
		tY[4] = (0.50);
		fw[4] = (0.50);
		fh[4] = (0.50);

		visibleFeeds = 4;
		pWidth = 384;
		pHeight = 288;

	}

}
