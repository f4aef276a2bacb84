/*
 * Defines a 3 by 3 grid of nine equal tiles, each a third of the width and height, filled row by
 * row from the top left. Slots 10 to 16 keep the zeroes from the first loop and so have no area.
 */
package uk.co.dallefen.StreamingApplet;

public class layoutNineView extends Layout{
	

	public layoutNineView() {
		
		/// 1. Null Layout
		
		for(int n=1;n<17;n++){
			
			this.tX[n]=0;
			this.tY[n]=0;
			
			this.fw[n]=0;
			this.fh[n]=0;
		}
		
		/// 2. Nine Feeds

		this.tX[1]=(0);
		this.tY[1]=(0);
		this.fw[1]=(0.33333333333);
		this.fh[1]=(0.33333333333);
		
		this.tX[2]=(0.33333333333);
		this.tY[2]=(0);
		this.fw[2]=(0.33333333333);
		this.fh[2]=(0.33333333333);
		
		// The rounded thirds sum to 0.66666666666 plus 0.33333333333, which is 0.99999999999, so
		// the right and bottom edges stop just short of the full workspace.
		this.tX[3]=(0.66666666666);
		this.tY[3]=(0);
		this.fw[3]=(0.33333333333);
		this.fh[3]=(0.33333333333);
		
		this.tX[4]=(0);
		this.tY[4]=(0.33333333333);
		this.fw[4]=(0.33333333333);
		this.fh[4]=(0.33333333333);
		
		this.tX[5]=(0.33333333333);
		this.tY[5]=(0.33333333333);
		this.fw[5]=(0.33333333333);
		this.fh[5]=(0.33333333333);
		
		this.tX[6]=(0.66666666666);
		this.tY[6]=(0.33333333333);
		this.fw[6]=(0.33333333333);
		this.fh[6]=(0.33333333333);
		
		this.tX[7]=(0);
		this.tY[7]=(0.66666666666);
		this.fw[7]=(0.33333333333);
		this.fh[7]=(0.33333333333);
		
		this.tX[8]=(0.33333333333);
		this.tY[8]=(0.66666666666);
		this.fw[8]=(0.33333333333);
		this.fh[8]=(0.33333333333);
		
		this.tX[9]=(0.66666666666);
		this.tY[9]=(0.66666666666);
		this.fw[9]=(0.33333333333);
		this.fh[9]=(0.33333333333);
		
		this.visibleFeeds=9;
		this.pWidth=512;
		this.pHeight=384;
		
	}

	
}
