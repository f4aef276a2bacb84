package uk.co.dallefen.StreamingApplet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.io.UnsupportedEncodingException;

public class LayoutManager implements FeedObserver, Runnable, ImageObserver
{

	/********************************************
	 * 											*
	 *                Variables                 *
	 *                 -Global-                 *
	 * 			No need to edit these			*
	 * 											*
	 * (If adding more, please list here)		*
	 *******************************************/
	 
	private LayoutObserver observer 		= null;
	private ImageStream stream;
	/**
	 * Slots are numbered from 1 to 16, so index 0 of these per-slot arrays is never filled by the
	 * constructor or start().
	 */
	private Feed feeds[] 					= new Feed[17];
	private Layout layouts[]				= new Layout[17];
	private Image images[]					= new Image[17];
	/**
	 * Size of the image held in images[] for each slot; a delta packet reads it as the source size
	 * of the previous image.
	 */
	private int FWidth[] 					= new int[17];
	private int FHeight[] 					= new int[17];
	private Component component;
	private Image layoutImage;
	private Graphics layoutGraphics;
	/**
	 * Guards layoutGraphics and layoutDirty; every draw into the layout image and every notify of
	 * the layout thread holds it.
	 */
	private Object layoutLock				= new Object();
	private Thread layoutThread;
	private boolean layoutThreadRunning		= false;
	private boolean layoutDirty;
	/**
	 * In layout 1, the workspace is not resized until the first image for slot 1 arrives, so the
	 * new size comes from a real frame.
	 */
	private boolean receivedSlot1Image       = false;
	
	public int currentLayout;
	
	// Used to denote the workspace. After resizes, these values take effect
	// after the layout has ended
	public int workspaceWidth;
	public int workspaceHeight;
	
	public int slotWidth 					= 160;
	public int slotHeight 					= 120;
	
	public int maxWidth						= 352;
	public int maxHeight					= 288;
	
	/**
	 * Requested workspace size, set by checkLayout; the layout thread applies it when it differs
	 * from workspaceWidth/workspaceHeight.
	 */
	private int pWidth	 					= 320;
	private int pHeight 					= 240;
												
	// Used to zoom the image overlays, as the entire image frame and zoomed		
	public double zoomMultiplier			= 1.0;

	// Denotes the stream as being compiled (for playback mode only)
	public boolean playbackStream			= false;
	public boolean requireCommit 			= false;
	
	/**
	 * Set by imageUpdate while UpdateImage waits for a block copy.
	 */
	private boolean drawComplete;
	
	public int mouseX						= 0;
	public int mouseY						= 0;
	
	/**
	 * 255 means the mouse is over no slot.
	 */
	public int mouseSlot					= 1;
	
	public boolean expired					= false;
	
	/******************************************
	 *                                        *
	 *                Methods                 *
	 *                -Global-                *
	 *                                        *
	 * (If adding more, please list here)     *
	 *****************************************/
	

	public LayoutManager
		(LayoutObserver parent, ImageStream assignedStream, Component assignedComponent)
	{
		observer = parent;
		stream = assignedStream;
		component = assignedComponent;
			
		// Layout numbers 1 to 6 index this array and become currentLayout.
		layouts[1] = new layoutSingleView();
		layouts[2] = new layoutQuadView();
		layouts[3] = new layoutNineView();
		layouts[4] = new layoutSixteenView();
		layouts[5] = new layoutFocused();
		layouts[6] = new layoutCentral();
			
		currentLayout=1;
	}

	// This method draws the particular slot into that 'loading' styled graphic,
	// expected in Netvu 
	public void updateAnimation(int index, int feedNum)
	{
		// Layout tX, tY, fw and fh are fractions of the workspace; fw of 0 means the slot is not
		// part of this layout. For example, fw 0.5 on a 320-wide workspace gives 160 px.
		if (layouts[currentLayout].fw[feedNum] > 0)
		{	
			int tX = (int)(workspaceWidth*layouts[currentLayout].tX[feedNum]);
			int tY = (int)(workspaceHeight*layouts[currentLayout].tY[feedNum]);
			int fW = (int)(workspaceWidth*layouts[currentLayout].fw[feedNum]);
			int fH = (int)(workspaceHeight*layouts[currentLayout].fh[feedNum]);
			
			// Fill a slot (white) 
			synchronized (layoutLock)
			{
				layoutGraphics.setColor(Color.WHITE);
				layoutGraphics.fillRect(tX,tY,fW,fH);
					
				layoutGraphics.setColor(Color.BLACK);
				
				int cX = fW /2;
				int cY = fH/2;
				
				// The graphic is designed for a 320-pixel slot. For a 160-pixel slot the ratio is
				// 0.5, which gives a spin diameter of 16, blobs of 6 and a font of 5.
				double ratio = ((double)fW) / 320;
				double rotRads = Math.PI / 4;
				
				int col;
					
				BufferedImage bi = new BufferedImage(fW, fH, BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D g = bi.createGraphics();
					
				g.setColor(Color.WHITE);
				g.fillRect(0,0,fW,fH);
			
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
				int spinDiameter = (int)(32.0 * ratio);
				int blobSize = (int)(12.0 * ratio);
				
				// Eight blobs sit PI/4 apart. Each shade steps with (index+n)%8, so calling again
				// with the next index turns the spinner. The brightest shade is 0x555555 +
				// 7*0x151515 = 0xE8E8E8, which stays below white.
				for (int n=0; n<8; n++)
				{
					if (!expired) col = 0x555555 + (0x151515 * ((index+n)%8));
					else col = 0xeeeeee;
					
					g.setColor(new Color(col));
					
					double totalRads = rotRads * n;
					int blobX = cX + (int)(spinDiameter * Math.sin(totalRads));
					int blobY = cY + (int)(spinDiameter * Math.cos(totalRads));
					g.fillOval(blobX-(blobSize/2), blobY-(blobSize/2), blobSize, blobSize);
				}
				
				// Write standard lines
				g.setColor(Color.BLACK);
				
				int fontSize = (int)(11.0 * ratio);
				
				Font fFont = new Font("Tahoma",Font.PLAIN,fontSize);
				Font bFont = new Font("Tahoma",Font.BOLD,fontSize);
				g.setFont(fFont);
				
				int pY = (int)(188.0 * ratio);
				
				if ((playbackStream) && (!expired))
				{
					pY -= (int)(8.0 * ratio);
					
					drawCenteredText(g, fFont, "Compiling Image List...", fW/2, pY);
					pY += (int)(16.0 * ratio);
				}
				
				g.setColor(new Color(0x6a6a6a));
				g.setFont(bFont);
				drawCenteredText(g, bFont, "Stream Decoder 1.0 - iPEG Part 2.0", fW/2, pY);
				
				pY += (int)(18.0 * ratio);
				
				g.setFont(fFont);
				drawCenteredText(g, fFont, "\u00a9 Acme Vision Corp", fW/2, pY);
				
				if (expired)
				{
					fontSize = (int)(22.0 * ratio);
					
					pY = (int)(1.5*fontSize);
					int textInc = (int)(1.4*fontSize);
					Font eFont = new Font("Tahoma",Font.PLAIN,fontSize);
					g.setFont(eFont);
					
					drawCenteredText(g, eFont, "This session has expired.", fW/2, pY);
					pY += textInc;
					drawCenteredText(g, eFont, "Please use refresh on your", fW/2, pY);
					pY += textInc;
					drawCenteredText(g, eFont, "browser after 15 seconds", fW/2, pY);
					pY += textInc;
					drawCenteredText(g, eFont, "to continue.", fW/2, pY);
					pY += textInc;
				}
				
				// The finished graphic is copied into the layout image in one call, so the slot
				// never shows a half-drawn frame.
				layoutGraphics.drawImage(bi, tX, tY, tX+fW, tY+fH, 0, 0, fW, fH, component);
				
				g.dispose();
			}
		}
		
		// Marks the layout as changed and wakes the layout thread to push it to the observer.
		synchronized (layoutLock)
		{
			layoutDirty = true;
			layoutLock.notify();
		}
	}
	
	
	// Centres text horizontally and vertically around the given point
	private void drawCenteredText(Graphics2D g, Font f, String text, int tx, int ty)
    {
		FontMetrics fm = g.getFontMetrics (f);
		
		Rectangle2D rect = fm.getStringBounds (text, g);
			
		int textHeight = (int) (rect.getHeight ());
        int textWidth = (int) (rect.getWidth ());

        int x = tx - textWidth / 2;
        // drawString takes a baseline, so the ascent is added to turn the centre point into a
        // baseline.
        int y = ty - textHeight / 2 + fm.getAscent ();

		g.drawString (text, x, y);
    }
	
	// Called when slots happen to be removed (used by standard method to calculate new active 
	// feed positions)
	public void setInActiveSlot(int feedNum)
	{
		if (feeds[feedNum] == null)	return;
		feeds[feedNum].stop();
		
		// Clears the area of the slot which is no longer in use
		if (layouts[currentLayout].fw[feedNum] > 0)
		{
			int tX = (int)(workspaceWidth*layouts[currentLayout].tX[feedNum]);
			int tY = (int)(workspaceHeight*layouts[currentLayout].tY[feedNum]);
			int fW = (int)(workspaceWidth*layouts[currentLayout].fw[feedNum]);
			int fH = (int)(workspaceHeight*layouts[currentLayout].fh[feedNum]);

			synchronized (layoutLock)
			{
				layoutGraphics.setColor(Color.WHITE);
				layoutGraphics.clearRect(tX,tY,fW,fH);
				layoutGraphics.setColor(Color.BLACK);
			}
		}

		synchronized (layoutLock)
		{
			layoutDirty = true;
			layoutLock.notify();
		}
	}
	
	public static double gaussianDiscrete2D(double theta, int x, int y)
	{
	    double g = 0.0;

	    
	    // Takes 11 x 11 samples at 0.1 steps over the unit cell around (x, y). The bound is 0.55
	    // so that the last sample at +0.5 still counts despite floating-point drift. Dividing by
	    // 121 averages them.
	    for (double yy = y-0.5; yy <y+0.55; yy = yy + 0.1)
	    {

		    for (double xx = x-0.5; xx <x+0.55; xx = xx + 0.1)
		    {  
		        g = g + 1.0/(2.0*Math.PI*theta*theta) * Math.pow(Math.E,-(xx*xx + yy*yy)/(2.0*theta*theta));

		    }
	    }
	
	    g = g / 121.0;
	    return g;
	}

	public static float[] gaussian2D(double theta, int size)
	{
		float[] kernel = new float[size * size];
		for(int j = 0; j < size; j++)
		{
			for(int i = 0; i < size; i++)
			{
				// Entry i*size+j holds horizontal offset i-size/2 and vertical offset j-size/2.
				// For size 3 the offsets run from -1 to 1.
				kernel[i * size + j] = (float)gaussianDiscrete2D(theta, i - size/2, j - size/2);
			}
		}
		return kernel;
	}
	
	public void UpdateImage(EncodingData Packet, Image frame, int feedNum, int fWidth, int fHeight, String overlay, String frameType)
	{
		if (frame == null)	return;
		
		if (observer != null)
			observer.notifyImageReceived();
			
		try
		{
			if (layouts[currentLayout].fw[feedNum] > 0)
			{	
				double tX = workspaceWidth*layouts[currentLayout].tX[feedNum];
				double tY = workspaceHeight*layouts[currentLayout].tY[feedNum];
				double fW = workspaceWidth*layouts[currentLayout].fw[feedNum];
				double fH = workspaceHeight*layouts[currentLayout].fh[feedNum];
				
				// If the slot ends within a few pixels of the workspace edge,
				// extend it up to the workspace width/height
				if (Math.floor(tX+fW) > workspaceWidth-4) 
					for (; Math.floor(tX+fW) < workspaceWidth; fW+=1.0);
				if (Math.floor(tY+fH) > workspaceHeight-4) 
					for (; Math.floor(tY+fH) < workspaceHeight; fH+=1.0);
			
				double Xrat = fW / Packet.int_Width;
				double Yrat = fH / Packet.int_Height;
				
				// Overlay fonts scale with the slot's width fraction.
				double fontRatio = layouts[currentLayout].fw[feedNum];
				
				feeds[feedNum].overlay = overlay;
					
				synchronized (layoutLock)
				{					
					// Check for resize
					checkLayout(fWidth, fHeight);
				
					Image i;
					
					// Full frames are rescaled to the slot size if needed
					if (Packet.PacketType == 0)
					{
						if ((fW == fWidth) && (fH == fHeight))
							i = frame;
						else
							i = rescaleFeed(frame, (int) fW, (int) fH);
					} else {
						i = frame;
					}
				
					if ((i!=null)&&(component!=null)&&(layoutGraphics!=null))
					{	
						BufferedImage bi;
						
						Graphics2D g;

						// Delta packet: copies the changed blocks over the previous image
						if (Packet.PacketType != 0)
						{							
							bi = new BufferedImage(Packet.int_Width, Packet.int_Height, BufferedImage.TYPE_3BYTE_BGR);
							g = bi.createGraphics();
							
							double RBlockSizeX = Packet.BlockSize * Xrat;
							double RBlockSizeY = Packet.BlockSize * Yrat;
							
							int BlockNum;
							int CBlock = 0;
							
							// The previous image is scaled into the new buffer from its old size,
							// so FWidth/FHeight must be updated only after this draw.
							g.drawImage(images[feedNum],0,0,Packet.int_Width, Packet.int_Height,0,0,FWidth[feedNum],FHeight[feedNum],component);
							FWidth[feedNum] = Packet.int_Width;
							FHeight[feedNum] = Packet.int_Height;
							
							for (BlockNum=0; BlockNum<Packet.mapsize; BlockNum++)
							{
								// Non-zero map entries mark changed blocks. CBlock counts them, so
								// the n-th changed block is read from position n in the packed
								// frame and written to its own place (fx, fy) in the full image.
								if (Packet.BlockMap[BlockNum] != 0)
								{	
									int bx = Packet.getBlockX(CBlock) * Packet.BlockSize;
									int by = Packet.getBlockY(CBlock) * Packet.BlockSize;
									
									int fx = Packet.getImageX(BlockNum);		// Gets the xPos of block in image
									int fy = Packet.getImageY(BlockNum);		// Gets the yPos of block in image
									
									double BXS = RBlockSizeX * fx;				// Get coords to draw at
									double BXE = BXS + RBlockSizeX;
									double BYS = RBlockSizeY * fy;
									double BYE = BYS;
									BYS -= RBlockSizeY;
									
									BXS+=tX;
									BYS+=tY;
									
									BXE+=tX;
									BYE+=tY;
									
						            if (BXS-Math.floor(BXS)>=0.5) BXS++;
						            if (BXE-Math.floor(BXE)>=0.5) BXE++;
						            if (BYS-Math.floor(BYS)>=0.5) BYS++;
						            if (BYE-Math.floor(BYE)>=0.5) BYE++;
							            
									// Adjustments for fractional rounding errors
									if (BXE > tX+fW-1) BXE = tX + fW;
									if (BYE > tY+fH-1) BYE = tY + fH;
									
									fx *= Packet.BlockSize;
									fy *= Packet.BlockSize;
																				
									// The block must be fully copied before the next block or
									// before bi is stored. imageUpdate sets drawComplete when
									// drawImage reports the copy as pending.
									drawComplete = false;
									
									if (!g.drawImage(frame, fx,fy,fx+Packet.BlockSize,fy+Packet.BlockSize,
										bx,by,bx+Packet.BlockSize,by+Packet.BlockSize, this))
										{
											// Wait until imageUpdate reports the block as drawn
											synchronized (this)
											{
												while (drawComplete == false)
												{
													try { this.wait(); } catch (InterruptedException e) { break; }
												}
											}
										}

									CBlock++;
								}
							}
						} else {
							FWidth[feedNum] = frame.getWidth(component);
							FHeight[feedNum] = frame.getHeight(component);
								
							bi = new BufferedImage(FWidth[feedNum], FHeight[feedNum], BufferedImage.TYPE_3BYTE_BGR);
							g = bi.createGraphics();
							
							g.drawImage(frame,0,0,FWidth[feedNum], FHeight[feedNum],0,0,FWidth[feedNum], FHeight[feedNum],component);
						}

						// Write buffered image...
						images[feedNum] = bi;
							
						if (ImageStream.updating)
						{	
							BufferedImage bi2 = new BufferedImage(FWidth[feedNum], FHeight[feedNum], BufferedImage.TYPE_3BYTE_BGR);
							
							if (((frameType.equals("")) || (frameType.equals("Image"))))
							{
								// The weights sum to about 1 (6*0.0111 + 2*0.1111 + 0.7111), so
								// brightness is kept; the heavy middle row mostly smooths
								// horizontally. EDGE_NO_OP copies the border pixels unfiltered.
								BufferedImageOp op = new ConvolveOp(new Kernel(3, 3, new float[] {0.0111f,0.0111f, 0.0111f,0.1111f,0.7111f,0.1111f,0.0111f,0.0111f,0.0111f}), ConvolveOp.EDGE_NO_OP, null);
								
								op.filter(bi,bi2);
							} else {
								bi2 = bi;
							}
							
							layoutGraphics.drawImage(bi2,(int) Math.floor(tX), (int) Math.floor(tY),(int) Math.floor(tX+fW),(int) Math.floor(tY+fH), 0, 0, FWidth[feedNum], FHeight[feedNum],component);
															
							g.dispose();						
							
				
							writeOverlaysToFeedImage((int)tX,(int)tY,feeds[feedNum].fName,fontRatio*zoomMultiplier,overlay,currentLayout,(int)fW);
						}
					}
				}
				
				// Simply stores an image; non-deltacompressed.
				if (Packet.PacketType == 0)
				{	
					images[feedNum] = frame;
					FWidth[feedNum] = frame.getWidth(component);
					FHeight[feedNum] = frame.getHeight(component);
				}
			}
		} catch (NullPointerException e) {}	// Not a critical exception
		
		// This runs even if drawing ended early with a NullPointerException, so the layout thread
		// is still woken.
		synchronized (layoutLock)
		{
			if ((feedNum < 2) && (currentLayout == 1)) receivedSlot1Image = true;
			
			layoutDirty = true;
			layoutLock.notify();
		}
	}
	
	// This method is used to redraw the layout after, say, a resize
	public void redrawLayout()
	{
		synchronized (layoutLock)
		{
			for (int n=1; n<17; n++)
			{
				// Called from the layout thread with layoutLock already held. It repaints every
				// slot from its stored image, because a new layout image starts empty.
				if (layouts[currentLayout].fw[n] > 0)
				{	
					int tX = (int)(workspaceWidth*layouts[currentLayout].tX[n]);
					int tY = (int)(workspaceHeight*layouts[currentLayout].tY[n]);
					int fW = (int)(workspaceWidth*layouts[currentLayout].fw[n]);
					int fH = (int)(workspaceHeight*layouts[currentLayout].fh[n]);
																				
					double fontRatio = layouts[currentLayout].fw[n];	
					
					if (images[n] != null)
						layoutGraphics.drawImage(rescaleFeed(images[n],fW,fH),tX,tY,component);
					
					if (feeds[n] != null)
						writeOverlaysToFeedImage(tX,tY,feeds[n].fName,fontRatio*zoomMultiplier,feeds[n].overlay,currentLayout,fW);
				}
			}
			
			layoutDirty = true;
		}	
	}
	
	public void run() 
	{
		// Only the thread currently stored in layoutThread runs the loop. stop() or a new
		// initLayout() replaces the field, which makes the old thread exit.
		if (Thread.currentThread() == layoutThread)
		{
		
			layoutThreadRunning = true;
		
			// The layout management thread and the run method should only run when the
			// appletWindow is 'running'. If it should happen that the layoutThread 
			// variable should become null (said loop should end immediately) and the layout
			// should immediately cease. 
			
			while (Thread.currentThread() == layoutThread)
			{
				layoutManageThread();
				
				// If a width/height commit is required (usually upon a layout swap) then
				// this should commit it and set it to false
				if (requireCommit)
					observer.requestAppletResize(pWidth, pHeight);
					
				// The request is sent at most once per pass of the loop, then cleared.
				requireCommit = false;
			}
			
			// stop() polls this flag to know the thread has finished.
			layoutThreadRunning = false;
		}
	}
	
	private void layoutManageThread()
	{
	
		boolean resized = false;
		
		// outSynchronized thread; manages the drawing if the screen gets resized, or a new image
		// is received
		synchronized(layoutLock)
		{
			try
			{
				// Wait for any new images, also commits a new width * height at a maximum 
				// of once per second
				
				while ((!layoutDirty) && (pWidth==workspaceWidth) && (pHeight == workspaceHeight) && (layoutThread != null))
					layoutLock.wait(1000);			
			} catch (InterruptedException ignored) { return; }
			
			// The layout thread was stopped while waiting
			if (layoutThread == null) return;
		
			// Calculate the width/height of the layoutImage
			if ((pWidth != workspaceWidth) || (pHeight != workspaceHeight))
			{	
				// This checks to make sure that the image has been received before resizing the
				// workspace when that particular layout is being viewed.
				if (currentLayout == 1)
				{
					if (receivedSlot1Image)
						resized = true;
				} else {
					resized = true;
				}
			
				// If the resize has occurred after receipt of the slot image
				if (resized)
				{	
					// If maximums are being used, take the requested size; otherwise keep the workspace size.
					if ((maxWidth!=-1)&&(maxHeight!=-1))
					{
						workspaceWidth = pWidth;
						workspaceHeight = pHeight;
					} else {
						pWidth = workspaceWidth;
						pHeight = workspaceHeight;
					}	
				
					// Recalculate slot width/height, so when the slot is made inactive, the
					// removal can be drawn properly
					if (currentLayout>1)
					{
						// In multi-slot layouts slot 2 defines the standard slot size.
						slotWidth = (int)(workspaceWidth*layouts[currentLayout].fw[2]);
						slotHeight = (int)(workspaceHeight*layouts[currentLayout].fh[2]);
					}
					
					layoutGraphics 	= null;	
					layoutImage 	= null;
					// The new offscreen image starts empty, so redrawLayout must follow before it
					// is shown.
					layoutImage = component.createImage(workspaceWidth,workspaceHeight);
					layoutGraphics = layoutImage.getGraphics();
					
					redrawLayout();
					
					// Tells the parent to resize the applet's tag, otherwise it cannot
					// shrink the thing
					if ((maxWidth!=-1)&&(maxHeight!=-1))
						observer.requestAppletResize(pWidth,pHeight);
				}
			}
		
			// The layout image is pushed on every pass, resized or not, and the dirty flag is
			// cleared only after that.
			observer.updateLayoutImage(layoutImage);
		
			layoutDirty = false;
		}
	}
	
	public void start()
	{
		for (int n=1; n<layouts[currentLayout].visibleFeeds+1; n++)
		{			
			feeds[n] = new Feed(this, component, n);
			feeds[n].start();
			stream.setFeed(feeds[n],n);
		}

		// Component.createImage returns null when the component is not displayable; layoutGraphics
		// is then left as it was.
		layoutImage = component.createImage(workspaceWidth,workspaceHeight);

		if (layoutImage != null)
			layoutGraphics = layoutImage.getGraphics();
	}
	
	public void stop()
	{
		// Clearing the field first ends the layout loop; the wait inside it returns within one
		// second.
		layoutThread = null;
	
		// Waits until the layoutThread has ended before dereferencing everything
		// and telling the Garbage collector that it's needed...
		while (layoutThreadRunning)
		{
			try{ Thread.sleep(100); } catch (InterruptedException e) {}
		}
		
		// This uses the current layout's feed count, so it must run before currentLayout changes.
		for (int n=1; n<layouts[currentLayout].visibleFeeds+1; n++)
		{
			if (feeds[n] != null) 
				feeds[n].stop();
							
			feeds[n] = null;
		}
		
		layoutImage = null;
		
		System.gc();
	}
	
	// Draws the image scaled to the given size into a new image
	private Image rescaleFeed(Image img, int newX, int newY)
	{		
		Image newImg = component.createImage(newX, newY);
		
		Graphics gImg = newImg.getGraphics();
		
		gImg.drawImage(img,0,0,newX,newY,null);
		
		return newImg;
	}
	
	// changes the layout to that specified
	public void changeLayout(int layout)
	{
		// Stops the old thread and the old layout's feeds before switching, then starts the thread
		// and feeds for the new layout.
		stop();
		currentLayout = layout;
		initLayout();
		start();
	}
	
	// This is used to initalise the layout the first time it's thrown into the applet.
	// It starts the layout management thread.
	public void initLayout()
	{	
		layoutDirty = false;
		layoutThread = new Thread(this,"layoutManagementThread");
		layoutThread.start();
	}
	
	// Determines whether the layout needs to be resized, and if so,
	// soft resizes it to the required dimensions
	private void checkLayout(int w, int h)
	{
		if ((maxWidth==-1)&&(maxHeight==-1))	return;
	
		// Soft resize; calculate the required width happens here
		
		// Takes the image's current width, and then multiplies it by its zoom factor 
		// to determine the required workspace's final dimensions
		if (currentLayout == 1) 
		{	
			pWidth = (int)(w*zoomMultiplier);
			pHeight = (int)(h*zoomMultiplier);
		} else {
			pWidth=(int)(layouts[currentLayout].pWidth*zoomMultiplier);	
			pHeight=(int)(layouts[currentLayout].pHeight*zoomMultiplier);	
		}
		
		// Clamp to the maximum dimensions
		if (pWidth > maxWidth) 
			pWidth = maxWidth;
		if (pHeight > maxHeight)
			pHeight = maxHeight;
	}
										
	
	// Called to render the title and center slots onto the feed
	private void writeOverlaysToFeedImage(int bx, int by,String fName, double fontRatio, String overlay, int currentLayout, int maxWidth)
	{
		String feedName;
		
		int fontSize = (int)(26.0*fontRatio);
			
		Font fFont = new Font("MS P Gothic",Font.BOLD,fontSize);
			
		// Write overlay text here, so when stepping through the buffer it appears in the 
		// recorded/saved images and movies too
		if (!overlay.equals(""))
		{
			// The overlay bar is oFontSize+3 pixels tall across the slot. With a fraction of 0.5
			// and zoom 1 the bar font is 6 and the name font is 13.
			int oFontSize = (int)(12.0*fontRatio);
			Font oFont = new Font("MS P Gothic",Font.BOLD,oFontSize);
			
			layoutGraphics.setColor(Color.BLACK);
			layoutGraphics.fillRect(bx,by,maxWidth,oFontSize+3);
			
			layoutGraphics.setFont(oFont);
			layoutGraphics.setColor(Color.WHITE);
			layoutGraphics.drawString(overlay,bx+4,by+oFontSize);
		}		
			
		// Write these texts here, too
		if (currentLayout!=1)
		{		
			try
			{
				// fName is Base64 text of little-endian UTF-16; if it cannot be decoded, the name
				// is drawn empty.
				byte[] utfName = Base64.decode(fName.toCharArray());
				feedName = new String(utfName,"UnicodeLittle");
			} catch (IllegalArgumentException e) {
				feedName = "";
			} catch (UnsupportedEncodingException e) {
				feedName = "";
			}
							
			int fontYDisplacement = (int)(40.0*fontRatio);
				
			layoutGraphics.setFont(fFont);
			
			layoutGraphics.setColor(Color.BLACK);
			// Four black copies offset diagonally by one pixel, with white on top, give the name
			// an outline.
			layoutGraphics.drawString(feedName,bx+6,by+fontYDisplacement+1);
			layoutGraphics.drawString(feedName,bx+4,by+fontYDisplacement+1);
			layoutGraphics.drawString(feedName,bx+6,by+fontYDisplacement-1);
			layoutGraphics.drawString(feedName,bx+4,by+fontYDisplacement-1);
			
			layoutGraphics.setColor(Color.WHITE);
			layoutGraphics.drawString(feedName,bx+5,by+fontYDisplacement);
			layoutGraphics.setColor(Color.BLACK);
		}
	}
	
	
	// Used onMouseMove to check if the mouse actually lies within
	// a slot of the current layout. (This isn't always the case with bar
	// sizes and the like.)
	public void translateMouseToSlot()
	{				
		int n;
		
		int Slot=255;
		
		int tx1;
		int ty1;
		int tx2;
		int ty2;
		
		// Edges count as inside, and a later slot wins where slots overlap.
		for (n=1;n<=layouts[currentLayout].visibleFeeds;n++)
		{
			tx1=(int) (workspaceWidth*layouts[currentLayout].tX[n]);
			ty1=(int) (workspaceHeight*layouts[currentLayout].tY[n]);
			
			tx2=(int) (workspaceWidth*layouts[currentLayout].fw[n]);
			ty2=(int) (workspaceHeight*layouts[currentLayout].fh[n]);
			
			tx2 += tx1;
			ty2 += ty1;
			
			if (((mouseX >= tx1) && (mouseX <= tx2)) && ((mouseY >= ty1) && (mouseY <= ty2)))
			{
				Slot = n;
			}			
		}
		
		mouseSlot = Slot;
	}
	
	
	// Signals the block copy in UpdateImage once the frame has been drawn (or has failed)
	public synchronized boolean imageUpdate(Image theimg, int infoflags, int x, int y, int w, int h)	{
		
		// The frame counts as drawn once all bits, a whole frame or an error are reported.
		// Returning false then stops further updates.
		drawComplete = (infoflags & (ImageObserver.FRAMEBITS|ImageObserver.ALLBITS|ImageObserver.ERROR))!=0;
		notifyAll();
		
		return !drawComplete;
	}
}
