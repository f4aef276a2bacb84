/*
 * Fills the inherited per-slot arrays for a 4 by 4 grid. Slots 1–16 each get a 0.25 by 0.25 cell,
 * numbered row by row from the top left, with 16 visible feeds and a 640 by 480 size.
 */
package uk.co.dallefen.StreamingApplet;

public class layoutSixteenView extends Layout{
	public layoutSixteenView()
	{
		/*
		 * Initialize layout object.
		 */
		for (int n = 1;n<17;n++) {
			tX[n] = 0.0;
			tY[n] = 0.0;
			fw[n] = 0.0;
			fh[n] = 0.0;
		}
		// Slot n sits at column (n-1)%4 and row (n-1)/4, each step 0.25. For example, slot 7 gives
		// column 2 and row 1, so tX is 0.5 and tY is 0.25.
		tX[1] = 0.0;
		tY[1] = 0.0;
		fw[1] = 0.25;
		fh[1] = 0.25;
		tX[2] = 0.25;
		tY[2] = 0.0;
		fw[2] = 0.25;
		fh[2] = 0.25;
		tX[3] = 0.5;
		tY[3] = 0.0;
		fw[3] = 0.25;
		fh[3] = 0.25;
		tX[4] = 0.75;
		tY[4] = 0.0;
		fw[4] = 0.25;
		fh[4] = 0.25;
		tX[5] = 0;
		tY[5] = 0.25;
		fw[5] = 0.25;
		fh[5] = 0.25;
		tX[6] = 0.25;
		tY[6] = 0.25;
		fw[6] = 0.25;
		fh[6] = 0.25;
		tX[7] = 0.5;
		tY[7] = 0.25;
		fw[7] = 0.25;
		fh[7] = 0.25;
		tX[8] = 0.75;
		tY[8] = 0.25;
		fw[8] = 0.25;
		fh[8] = 0.25;
		tX[9] = 0;
		tY[9] = 0.5;
		fw[9] = 0.25;
		fh[9] = 0.25;
		tX[10] = 0.25;
		tY[10] = 0.5;
		fw[10] = 0.25;
		fh[10] = 0.25;
		tX[11] = 0.5;
		tY[11] = 0.5;
		fw[11] = 0.25;
		fh[11] = 0.25;
		tX[12] = 0.75;
		tY[12] = 0.5;
		fw[12] = 0.25;
		fh[12] = 0.25;
		tX[13] = 0;
		tY[13] = 0.75;
		fw[13] = 0.25;
		fh[13] = 0.25;
		tX[14] = 0.25;
		tY[14] = 0.75;
		fw[14] = 0.25;
		fh[14] = 0.25;
		tX[15] = 0.5;
		tY[15] = 0.75;
		fw[15] = 0.25;
		fh[15] = 0.25;
		tX[16] = 0.75;
		tY[16] = 0.75;
		fw[16] = 0.25;
		fh[16] = 0.25;
		// The count must match the sixteen filled slots above.
		visibleFeeds = 16;
		pWidth = 640;
		pHeight = 480;
	}	
}
