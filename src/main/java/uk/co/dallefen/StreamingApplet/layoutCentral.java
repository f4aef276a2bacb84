/*
 * Defines a 13-tile arrangement on a 4 by 4 grid, with every position and size given as a 0 to 1
 * fraction of the workspace. Slot 6 takes the middle 2 by 2 block, and slots 1 to 5 and 7 to 13
 * ring it as quarter-size tiles.
 */
package uk.co.dallefen.StreamingApplet;

public class layoutCentral extends Layout {

	
	/**
	 * Indices 1 to 16 are zeroed first, so slots 14 to 16, which are never set below, have no
	 * area; index 0 is not touched.
	 */
	public layoutCentral(){
		
		/// 1. Null Layout
		
		for(int n=1;n<17;n++){
			
			this.tX[n]=0;
			this.tY[n]=0;
			
			this.fw[n]=0;
			this.fh[n]=0;
		}
		
		/// 2. 1st 13 Feeds

		this.tX[1]=(0);
		this.tY[1]=(0);
		this.fw[1]=(0.25);
		this.fh[1]=(0.25);
		
		this.tX[2]=(0.250);
		this.tY[2]=(0);
		this.fw[2]=(0.25);
		this.fh[2]=(0.25);
		
		this.tX[3]=(0.500);
		this.tY[3]=(0);
		this.fw[3]=(0.25);
		this.fh[3]=(0.25);
		
		this.tX[4]=(0.750);
		this.tY[4]=(0);
		this.fw[4]=(0.25);
		this.fh[4]=(0.25);
		
		this.tX[5]=(0.0);
		this.tY[5]=(0.250);
		this.fw[5]=(0.25);
		this.fh[5]=(0.25);
		
		// Slot 6 spans 0.25 to 0.75 each way, so it covers four grid cells and no other tile is
		// placed there.
		this.tX[6]=(0.250);
		this.tY[6]=(0.250);
		this.fw[6]=(0.5);
		this.fh[6]=(0.5);
		
		this.tX[7]=(0.750);
		this.tY[7]=(0.250);
		this.fw[7]=(0.25);
		this.fh[7]=(0.25);
		
		this.tX[8]=(0);
		this.tY[8]=(0.500);
		this.fw[8]=(0.25);
		this.fh[8]=(0.25);
		
		this.tX[9]=(0.750);
		this.tY[9]=(0.500);
		this.fw[9]=(0.25);
		this.fh[9]=(0.25);
		
		this.tX[10]=(0);
		this.tY[10]=(0.750);
		this.fw[10]=(0.25);
		this.fh[10]=(0.25);
		
		this.tX[11]=(0.250);
		this.tY[11]=(0.750);
		this.fw[11]=(0.25);
		this.fh[11]=(0.25);
		
		this.tX[12]=(0.500);
		this.tY[12]=(0.750);
		this.fw[12]=(0.25);
		this.fh[12]=(0.25);
		
		this.tX[13]=(0.750);
		this.tY[13]=(0.750);
		this.fw[13]=(0.25);
		this.fh[13]=(0.25);
		
		this.visibleFeeds=13;
		
		this.pWidth=640;
		this.pHeight=480;
		
	}
	
}
