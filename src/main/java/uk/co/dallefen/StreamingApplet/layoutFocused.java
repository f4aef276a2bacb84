/*
 * Defines a six-tile arrangement on a 3 by 3 grid. Slot 1 fills the top-left 2 by 2 block, two
 * thirds of each side. Slots 2 and 3 stack down the right column, and slots 4 to 6 fill the bottom
 * row.
 */
package uk.co.dallefen.StreamingApplet;

public class layoutFocused extends Layout{
	
	/**
	 * Slots 7 to 16 keep the zero size from the first loop.
	 */
	public layoutFocused() {
		
		/// 1. Null Layout
		
		for(int n=1;n<17;n++){
			
			this.tX[n]=0;
			this.tY[n]=0;
			
			this.fw[n]=0;
			this.fh[n]=0;
		}
		
		/// 2. 1st Six Feeds

		this.tX[1]=(0);
		this.tY[1]=(0);
		this.fw[1]=(0.66666666666);
		this.fh[1]=(0.66666666666);
		
		this.tX[2]=(0.66666666666);
		this.tY[2]=(0);
		this.fw[2]=(0.33333333333);
		this.fh[2]=(0.33333333333);
		
		this.tX[3]=(0.66666666666);
		this.tY[3]=(0.33333333333);
		this.fw[3]=(0.33333333333);
		this.fh[3]=(0.33333333333);
		
		this.tX[4]=(0);
		this.tY[4]=(0.66666666666);
		this.fw[4]=(0.33333333333);
		this.fh[4]=(0.33333333333);
		
		this.tX[5]=(0.33333333333);
		this.tY[5]=(0.66666666666);
		this.fw[5]=(0.33333333333);
		this.fh[5]=(0.33333333333);
		
		this.tX[6]=(0.66666666666);
		this.tY[6]=(0.66666666666);
		this.fw[6]=(0.33333333333);
		this.fh[6]=(0.33333333333);
		
		
		this.visibleFeeds=6;	
		this.pWidth=512;
		this.pHeight=384;
	
		
	}

}
