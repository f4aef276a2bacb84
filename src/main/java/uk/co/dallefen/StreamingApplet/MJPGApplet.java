package uk.co.dallefen.StreamingApplet;

import java.applet.Applet;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/// Multistream Applet
/// Layout Integration/Stream Management

public class MJPGApplet extends Applet implements LayoutObserver, streamStatusObserver, Runnable, MouseListener, playbackStatusObserver{

	static final long serialVersionUID = 1L;
	private JSObject javascript = null;
	
	private ImageStream cStream;				/// Current camera stream
	private streamMonitor sentinel;				/// Connection monitor
	
	private URL videoURL = null;				/// Streaming video URL
	private LayoutManager layout;				/// Layout manager
	private slotManager slots;				///Slot manager
	private boolean playbackStream;				///Playback video stream identifier
	
	private int sessionID;					///iPLAY Session ID
	private int sessionKey;					///iPLAY Session Key
	
	private Image buffer;									/// Image buffer
	/**
	 * Seconds to wait before the next reconnect; doubles after each wait and is reset to 1 on
	 * connection.
	 */
	private int retryTime=1;							/// Retry wait time
	
	private volatile Thread retryThread=null;							/// Stream Retry Thread	
	private volatile Thread paintThread=null;							/// Repaint Manager Thread
	/**
	 * Guards buffer and canvasDirty between the layout callback, AWT repaints and the paint
	 * thread.
	 */
	private Object uLock = new Object();
	private boolean canvasDirty=false;				
	
	private String versionString = "3.9.17";					/// Version string
	private volatile boolean finalExit=false;							/// Finalize overide
	private volatile boolean paintExit=false;							/// Repaint thread exit
	private boolean dormant=false;																///Error and Wait
	
	private boolean imageReceived=false;																///Has an image been received
	
	private String initialFeed="";																///Initial FEED id
	private String forceUser="";																///Impersonated User
	
	private int ptzCaps=0;																					///PTZ capabilities
	
	private playbackCommander playback;																		///Playback command module
	
	/**
	 * Applet Canvas Paint Request
	 */

	public void paint(Graphics g) {
		
    	// Painting only marks the canvas dirty; the actual drawing is done by the paint thread in
    	// paintManager.
    	update(g);
    }
   
    /**
     * Applet Canvas Update Request
     */

    public void update(Graphics g) {
    	
    	// Never draws here; sets the dirty flag under uLock and wakes the paint thread, so all
    	// drawing happens on one thread.
    	synchronized(uLock){
    		
    		this.canvasDirty=true;
    		
    		uLock.notify();
    		
    	}
    	
    }
    
	/**
	 * Initialize the Video Presentation Applet
	 */
	
	public void init() {
		
		/// 0. Output Banner
		
		
		System.out.println("");	
		System.out.println("--------------------------------------------------------------");	
		
		System.out.println(" iCatcher MultiStream iPEG Video Presentation Applet");
		
		
		System.out.println(" © Sample Vendor Co");	
		System.out.println(new StringBuilder(" Version ").append(this.versionString).append(" - http://www.vendor.example/viewer").toString());	

		System.out.println("--------------------------------------------------------------");	
		System.out.println("");	
		
		/// 0.1 Issue an initial success Authentication
		
		HTTPSocket initSock = new HTTPSocket();
		
		this.forceUser=this.getParameter("forceUser");
		
		try {
		
		// The auth request is sent before anything else starts; any failure is ignored, and the
		// socket is held for 500 ms before disconnecting.
		initSock.Connect(new URL(new StringBuilder(this.getCodeBase().getProtocol()).append("://").append(this.getCodeBase().getHost()).append(":").append(Integer.toString(this.getCodeBase().getPort())).append("/appletauth?forceuser=").append(this.forceUser).toString()));
		
		} catch (Exception e) {
		}

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {}

		initSock.disconnect();
		
		/// 1. JavaScript Object Gain
		
		try{
			this.javascript = JSObject.getWindow(this); } catch(JSException ne) {
			this.javascript=null;
			System.out.println("Could not obtain a JavaScript interface. Functionality may be limited.");
		}
		
		/// 1.1 AWT Module
		
		this.addMouseListener(this);
		
		/// 1.2 PTZ Capabilities
		
		
		try {
		// A missing or non-numeric ptzCaps parameter falls back to 0.
		this.ptzCaps=Integer.parseInt(this.getParameter("ptzCaps"));
		} catch (NumberFormatException nfe) {
			this.ptzCaps=0;
		}
		
		// Either of the two lowest bits of ptzCaps enables the crosshair cursor and the direct
		// click handling in mouseClicked.
		if((this.ptzCaps&3)>0)
			this.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		else
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		
		/// 2. Is this a Playback stream?
		
		this.playbackStream=false;
		// playbackStream, initialQuality and, for live streams, maxWidth and maxHeight must be
		// present and numeric, or parseInt throws out of init.
		if(Integer.parseInt(this.getParameter("playbackStream"))==1) {
			this.playbackStream=true;
			System.out.println("iPEG Playback System");
		}
		
		/// 3. Create the Zone Permission and Stream Objects

		this.sentinel = new streamMonitor(this);
		this.cStream = new ImageStream(this, this, this.sentinel);
		
		/// 4. Instantiate the Layout Manager
		
		this.layout = new LayoutManager(this, this.cStream, this);
		
		/// 4.1 Instantiate the slot manager
		
		this.slots=new slotManager();
		
		/// 4.2 We need the initial feed
		
		this.initialFeed=getParameter("Initial_Feed");
		
		// In playback mode slot 1 is not assigned; the video comes from the session.
		if(this.playbackStream==false)
		
		this.slots.setSlot(1, this.initialFeed);
		
		/// 4.3 We need quality information
	
		this.slots.quality=Integer.parseInt(this.getParameter("initialQuality"));
		
		this.slots.forceUser=new String(this.forceUser);
		
		/// 5. Create the stream URL
		
		setStreamURL();
		
		/// 6. Update the PlayBack Management System
		
		if(this.playbackStream==true) {
			
			// sessionID and sessionKey are read by setStreamURL, so this block must come after
			// step 5.
			this.playback=new playbackCommander(this);
			this.playback.baseURL=this.getCodeBase();
			this.playback.pmc=this.cStream;
			this.playback.cID=this.sessionID;
			this.playback.cKey=this.sessionKey;
			this.playback.forceUser=new String(this.forceUser);
		
			this.cStream.pmc=this.playback;
		
		}
		
		/// 6.1 Pass relevant information to the layout object
		
		this.layout.playbackStream=this.playbackStream;
	
		/// 7. OnLoad Callback
		
		Integer[] Args = new Integer[0];
			if(this.javascript!=null) 
			this.javascript.call("appletInited", Args);

		/// 8. Global security active state
		
		this.sentinel.notifyUnIdle();
		
		/// 8.1 Start the global security monitor
		
		this.sentinel.start();
		
		/// 9. Session Init
		
		startSession();
		
	}
	
	/**
	 * Builds the stream URL from the current feed and quality; called at init and before every
	 * reconnect.
	 */
	private void setStreamURL() {
		
		String urlex="";
		
		try {
			
			/// 1. Construct the Video URL for the applet,
			
			if(((this.getParameter("iProxy"))!=null) && (this.getParameter("iProxy").equals("true")))
				urlex="cgi-bin/";
			
			String fw=this.getParameter("forceWidth");
			String fh=this.getParameter("forceHeight");
			
			// A non-positive forced size is dropped from the URL; a positive one also fixes the
			// requested size. A non-numeric value throws.
			if(fw!=null) {
				if(Integer.parseInt(fw)<=0)
					fw=null;
				else {
					this.slots.requestWidth=Integer.parseInt(fw);
					this.slots.dimensionOverride=true;
				}
			}
			
			if(fh!=null) {
				if(Integer.parseInt(fh)<=0)
					fh=null;
				else {
					this.slots.requestHeight=Integer.parseInt(fh);
					this.slots.dimensionOverride=true;
				}
			}
			
			// Example: forceWidth 320 and no forceHeight give "&width=320".
			String force=new StringBuilder((fw!=null ? new StringBuilder("&width=").append(fw).toString() : "")).append((fh!=null ? new StringBuilder("&height=").append(fh).toString() : "")).toString();

		if(this.playbackStream==false) {		
			
			// Only IPEG="true" selects the iPEG endpoint; any other value or none uses MJPG.
			if(this.getParameter("IPEG")!=null) {
				
			if(this.getParameter("IPEG").equals("true")) {		
				videoURL = new URL(new StringBuilder(this.getCodeBase().toString()).append(urlex).append("video.ipeg?feed=").append(this.initialFeed).append("&quality=").append(Integer.toString(this.slots.quality)).append("&forceuser=").append(this.forceUser).append(force).toString());
			} else
				videoURL = new URL(new StringBuilder(this.getCodeBase().toString()).append(urlex).append("video.mjpg?feed=").append(this.initialFeed).append("&quality=").append(Integer.toString(this.slots.quality)).append("&forceuser=").append(this.forceUser).append(force).toString());
			} else
				videoURL = new URL(new StringBuilder(this.getCodeBase().toString()).append(urlex).append("video.mjpg?feed=").append(this.initialFeed).append("&quality=").append(Integer.toString(this.slots.quality)).append("&forceuser=").append(this.forceUser).append(force).toString());
		} else {
			
			/// Required Session Parameters
			
			this.sessionID=Integer.parseInt(this.getParameter("pb_sessionID"));
			this.sessionKey=Integer.parseInt(this.getParameter("pb_keyValue"));
			
			// Playback URLs carry session ID and key and never the forced width or height.
			videoURL = new URL(new StringBuilder(this.getCodeBase().toString()).append(urlex).append("stream.cgi?ID=").append(Integer.toString(this.sessionID)).append("&key=").append(Integer.toString(this.sessionKey)).append("&quality=").append(Integer.toString(this.slots.quality)).append("&forceuser=").append(this.forceUser).toString());
		}
			
			this.slots.baseURL=this.getCodeBase();
			
		} catch (MalformedURLException e) { 
			
			// With a bad URL the stream keeps whatever URL it had before.
			this.videoURL = null;
			
			System.out.println("Invalid URL used");
			
		}	
			if(this.videoURL!=null)
			this.cStream.setURL(this.videoURL);
	}
	
	/**
	 * Layout Manager image observer callback
	 */

	
	public void updateLayoutImage(Image img) {
		
		synchronized(uLock){
			
		this.buffer=img;
		this.canvasDirty=true;		
				
		uLock.notify();
		
		}	
	}
	
	/**
	 * Manage startup process
	 */

	public void startSession() {
		
		/// 1. Starts the repaint thread
		
		this.paintThread = new Thread(this,"paintManagementThread");
		// The paint thread starts before the layout pipeline so the first layout image can be
		// drawn.
		this.paintThread.start();
		
		/// 2. Initiate the layout manager pipeline
    	
    	this.layout.initLayout();
    	
    	/// 3. Set layout manager workspace
    	
    	this.layout.workspaceWidth = this.getSize().width;
        this.layout.workspaceHeight = this.getSize().height;
    	
    	/// 4. Get viewing applet request
    	
    	if(this.playbackStream==false) {
    		
    		this.layout.maxWidth = Integer.parseInt(this.getParameter("maxWidth"));
    		this.layout.maxHeight = Integer.parseInt(this.getParameter("maxHeight"));
    		// Both limits below 1 request the native size (0x0) from the server.
    		if((this.layout.maxWidth<1) && (this.layout.maxHeight<1)) {
    			this.slots.requestWidth=0;
    			this.slots.requestHeight=0;
    		} else {
    			this.slots.requestWidth=this.layout.maxWidth;
    			this.slots.requestHeight=this.layout.maxHeight;
    		}
    	}
    	    	
    	// A zero limit, or any playback stream, is treated as unbounded with 32768.
    	if((this.layout.maxWidth==0)||(this.playbackStream==true)) {
    		this.layout.maxWidth=32768;
    	}
    	if((this.layout.maxHeight==0)||(this.playbackStream==true))
    		this.layout.maxHeight=32768;
    	
    	/// 5a. Layout Pipeline Start (STAGE 1) 
    	
    	this.layout.start();
    	
    	/// 5b. Playback system startup
    	
    	if(this.playbackStream==true)
    		this.playback.start();
    	
    	/// 6. Stream Manager Start
    	
    	this.cStream.start();
    	
	}
	
	
	public void streamOnError(int type, String err) {
	
		String deansSuffix = "";
		
		if(this.finalExit==true)
			return;
		
		if(this.dormant==true)
			return;
		
		// Only type 1 errors retry, and only while no retry thread exists; errors after destroy or
		// while dormant are dropped.
		if(type==1) {
		if(this.retryThread==null) { 
			if(this.retryTime!=1)
				deansSuffix="s"; 
				System.out.println(new StringBuilder("Stream disconnected: ").append(err).toString());
				System.out.println(new StringBuilder("Retrying in ").append(Integer.toString(this.retryTime)).append(" second").append(deansSuffix).append("...").toString());
			}
		else
				return;
	
		/// Suspend the global security pipeline thred
		
		
		this.sentinel.notifyIdle();
			
		// Unnamed thread; run tells it apart from the paint thread by identity.
		this.retryThread=new Thread(this);
		this.retryThread.start();
		
		}
			
	}

	/**
	 * Shared body for the retry thread and the paint thread, chosen by comparing the current
	 * thread with the two fields.
	 */
	public void run() {
		
		/// 0. Retry Thread
		
		while(Thread.currentThread()==this.retryThread) {
		
			/// 1. Rest for the current retry time
		
			
		try {
			// Waits 1, 2, 4, 8, 16, then 32 seconds; doubling stops once the time reaches 30 or
			// more.
			Thread.sleep(this.retryTime*1000);
		} catch (InterruptedException e) { 
			if(this.finalExit==false)
				System.out.println("Unexpected interruption during retry wait");
			return;
		}
		
		/// 1b. Recalculate the stream wait time
			
		if(this.retryTime<30)
			this.retryTime=this.retryTime*2;	
		
		/// 2. Update the URL temp buffer
			if(this.retryThread!=null) {
			// Reached only if stopSystem has not cleared retryThread during the wait; rebuilds the
			// URL so the latest feed and quality are used.
			this.setStreamURL();
		
			/// 2.1 Reactivate the global security thread
			
			this.sentinel.notifyUnIdle();
		
			/// 3. Retry the stream
		
			// Clearing the field ends the loop and lets the next error start a fresh retry thread;
			// it is cleared before the stream starts, as a failed connect reports at once.
			this.retryThread=null;
			this.cStream.start();
				
			}
			
		}
		
		/// 1. Repaint Thread
		
		if(Thread.currentThread()==this.paintThread) { 
			
			System.out.println("Canvas update manager started.");
			

		while(this.paintThread!=null) {
			
			this.paintManager();	

		}
		
		System.out.println("Canvas update manager has terminated."); 
		
		// destroy spins on this flag before stopping the stream.
		this.paintExit=true; 
		
		}
		
	}

	public void streamConnected() {
		
		// A successful connection resets the backoff to 1 second.
		this.retryTime=1;
		
	}

	/**
	 * Stream management callback for get Stream ID
	 * @param streamID
	 */
	
	public void receiveStreamID(int streamID) {
		
		if(this.playbackStream==true)
			return;
		
		this.slots.streamID=streamID;
		
		// Applies the initial slot once the server has assigned a stream ID; ignored for playback.
		this.slots.commitSlots(); //This applies initial conditions
		
	}
	
	
	/**
	 * Kill the applet cleanly
	 */
	
	public void destroy(){

		System.out.println("iCatcher MultiStream Applet is terminating.");
		
		// Set first so paintManager returns at once even while waiting for a dirty canvas.
		this.finalExit=true;
		
		// Clearing the field ends the paint loop in run.
		this.paintThread = null;
		
		this.layout.stop();
		
		/// Wait for the repaint process to terminate
		
		while(this.paintExit==false) {
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {} 
		}
		
		// The stream is stopped only after the paint thread has exited.
		this.stopSystem();
		
		this.sentinel.stop();
		
		System.out.println("--------------------------------------------------------------");
		System.out.println(" MuliStream iPEG Video Presentation Applet Terminated.");
		System.out.println(" © Sample Vendor Co.");
		System.out.println("--------------------------------------------------------------");
		System.out.println("");
		
	}
	
	/**
	 * Repaint back-buffer scheduler
	 */
	
	private void paintManager(){

		
		synchronized(uLock){
			
			try {
			// Waits in 40 ms slices until there is something to draw or the applet is exiting.
			while((this.finalExit==false)&&(this.canvasDirty==false)){
				this.uLock.wait(40);
			}
			}catch (InterruptedException ne) { return; }
			
			if(this.finalExit==true) 
				return;
		
			if((this.canvasDirty==true)&&(this.buffer!=null)) {
				
				
			
				/// update component
			
				try {
					// getGraphics returns null while the component is not displayable; that frame
					// is skipped.
					Graphics g = this.getGraphics();
					g.drawImage(this.buffer, 0, 0, this);
					g.dispose();
				} catch(NullPointerException npe) { }
			}
			
			// The flag stays set until a buffer exists, so a repaint requested before the first
			// layout image is not lost.
			if(this.buffer!=null)
			canvasDirty=false;
			
		}	
		
	}
		
	/**
	 * Change the layout to the specified layout type - UI invocation
	 * @param newLayout
	 */
	
	public void setLayout(int newLayout) {
		
		// Also unlocks requestAppletResize, which is ignored until an image has been received.
		this.imageReceived=true;
		// Updates are suspended while the layout and slots change and resumed before the redraw.
		this.cStream.suspendUpdates();
		this.layout.changeLayout(newLayout);
		this.slots.clearSlots();
		this.cStream.resumeUpdates();
		this.layout.redrawLayout(); 

		
	}
	
	/**
	 * JS - Set the specified slot to a new feed
	 * @param Slot
	 * @param feedID
	 * @param ptz
	 */
	
	public void setSlot(int Slot, String feedID, int ptz) {
		
		if(this.playbackStream==true)
			return;
		
		this.slots.setSlot(Slot, feedID);
		
		// Slot 1 is the feed used in the reconnect URL and the one whose PTZ capabilities are
		// kept.
		if(Slot==1) {
			this.ptzCaps=ptz;
			this.initialFeed=feedID;
		}
		
		
		// The cursor follows the ptz argument for any slot, not only slot 1.
		if((ptz&3)>0)
			this.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		else
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			
		
	}
	
	/**
	 * JS - Kill the specified feed
	 * @param Slot
	 */
	
	public void killSlot(int Slot) {
		
		if(this.playbackStream==true)
			return;
		
		this.slots.killSlot(Slot);
		
	}
	
	/**
	 * Actual slot commit
	 */
	
	public void commitSlots() {

		if(this.playbackStream==true)
			return;
		
		this.layout.requireCommit=true;
		
		
		/// Update inactive status
		
		
		for(int n=1;n<17;n++) {
			// Slots are numbered 1 to 16.
			if(this.slots.activeSlot[n]==0)
			
			this.layout.setInActiveSlot(n);
		}
		

	}
	
	/**
	 * Layout zoom control
	 * @param zoomLevel
	 */
	
	public void setZoom(int zoomLevel) {
		if(this.layout==null)
			return;
		
		// Levels 1 to 5 map to 0.25x, 0.5x, 1x, 2x and 4x; any other level keeps the previous
		// multiplier but still lifts the size limits.
		if(zoomLevel==1)
		this.layout.zoomMultiplier=0.25;
		if(zoomLevel==2)
		this.layout.zoomMultiplier=0.5;
		if(zoomLevel==3)
		this.layout.zoomMultiplier=1;
		if(zoomLevel==4)
		this.layout.zoomMultiplier=2;
		if(zoomLevel==5)
		this.layout.zoomMultiplier=4;
		this.layout.maxWidth=32768;
		this.layout.maxHeight=32768;
		

		if(this.playbackStream==true) {
			// Example: level 4 sends "zoom&zoomlevel=2.0".
			this.addPlaybackCommand(new StringBuilder("zoom&zoomlevel=").append(Double.toString(this.layout.zoomMultiplier)).toString());
		}

	}
	
	/**
	 * Layout quality control
	 * @param qualLevel
	 */
	
	public void setQuality(int qualLevel) {

		if(this.layout==null) return;
		
		// Levels 1 to 4 map to quality 10, 25, 50 and 75, level 5 to 0; other values leave quality
		// unchanged.
		if(qualLevel==1)
			this.slots.quality=10;
		if(qualLevel==2)
			this.slots.quality=25;
		if(qualLevel==3)
			this.slots.quality=50;
		if(qualLevel==4)
			this.slots.quality=75;
		if(qualLevel==5)
			this.slots.quality=0;

		
		// Playback streams take the new quality without a slot commit.
		if(this.playbackStream==false)
			this.layout.requireCommit=true;
	
	}
	
	
	/**
	 * Updates the requested stream size and asks the page for a new applet resolution
	 */
	
	public void requestAppletResize(int pWidth, int pHeight) {
		
		// Playback streams skip the slot update but still ask the page for the new resolution.
		if(this.playbackStream==false) {
		
		if(this.imageReceived==false)
			return;
		
		// Forced dimensions from the parameters keep the requested size fixed.
		if((this.getParameter("forceWidth")==null)&&(this.getParameter("forceHeight")==null)) {
		
			if(this.layout.currentLayout==1) { 
		
				this.slots.requestHeight=pHeight;
				this.slots.requestWidth=pWidth;
			}
			else {
					this.slots.requestWidth=this.layout.slotWidth;
					this.slots.requestHeight=this.layout.slotHeight;
			}
		
		}
			
			
		// Layouts 1 to 4 use no double slot, layout 5 uses slot 1 and layout 6 uses slot 6.
		if(this.layout.currentLayout<5) 
			this.slots.doubleSlot=0; 
			else if(this.layout.currentLayout==5)
				this.slots.doubleSlot=1;
			else if(this.layout.currentLayout==6)
				this.slots.doubleSlot=6;
		
			this.slots.commitSlots();
		}
			/// Request new Appletviewer resolution
		
			Integer[] Args = {new Integer(pWidth),new Integer(pHeight)};
			
			if(this.javascript!=null)
			this.javascript.call("requestNewResolution", Args);

	}
	
	/**
	 * Display stream manager framerate statistics
	 */
	
	public void updateFrameRate(int frames) {

		this.showStatus(new StringBuilder("MultiStream Video: Receiving ").append(Integer.toString(frames)).append(" frames/second.").toString());
	}

	/**
	 * Pass the storyboard frame time to the page
	 * @param nTH
	 * @param nTM
	 */
	
	public void notifyFrameTime(int nTH,int nTM) {
		
		Integer[] Args = {new Integer(nTH),new Integer(nTM)};
		
		if(this.javascript!=null)
		this.javascript.call("setClock", Args);
		
	}
	
	/**
	 * Translates mouse click to specific global layout slot click
	 */
	
	public void mouseClicked(MouseEvent e) {
		
	
		
		if(this.playbackStream==true)
			return;
		
		final int mX=e.getX();
		final int mY=e.getY();
		
		// In the single layout a click is passed as raw coordinates only when PTZ is enabled;
		// otherwise it is mapped to a slot for the page.
		if(this.layout.currentLayout==1) {
				
			if((this.ptzCaps&3)>0){
	
				/// Do a direct PTZ movement?
			
				Integer[] Args = {new Integer(mX),new Integer(mY)};
				if(this.javascript!=null)
					this.javascript.call("directPTZMovement", Args);
			
			} else return;
		} else {

			/// Translate the mouse to a specific layout slot (feed)
		
			this.layout.mouseX=mX;
			this.layout.mouseY=mY;
		
			this.layout.translateMouseToSlot();

			/// Do the jump
			Integer[] Args = {new Integer(this.layout.mouseSlot)};
					
			if(this.javascript!=null)
				this.javascript.call("jumpSlot", Args);
		}

	}
	
	
	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {}

	public void mouseReleased(MouseEvent e) {}

	/**
	 * Request Timeline Update
	 */
	
	public void requestTimeLineUpdate() {
	    
	    Integer[] Args = new Integer[0];
	    if(this.javascript!=null)
	    this.javascript.call("tl_update", Args);
	   
	}

	/**
	 * Stops the system
	 */
	
	public void stopSystem() {
		
		// Clearing this makes a pending retry wake up without restarting the stream.
		this.retryThread=null;

		this.cStream.stop();
	
		if(this.playback!=null)
			this.playback.stop();
		
		/// Return to the single view layout
		
		this.layout.changeLayout(1);
		
	}
	
	/**
	 * Session key has expired, stop the system and put the monitor into a dormant state
	 */
		
	public void notifyInvalidSession() {
	
		// Zoom returns to 1x before the system is stopped.
		this.setZoom(3);
		
		System.out.println("Session expired - Video Presentation Applet going dormant.");
		// While dormant, streamOnError ignores all further errors.
		this.dormant=true;
		this.layout.expired=true;
		this.stopSystem();
		this.sentinel.notifyDormant();
		this.sentinel.notifyIdle();
		
	}
	
	/**
	 * Forces this applet to constrain itself to specific x,y coordinates [workspace, forcex, forcey]
	 * @param x
	 * @param y
	 */
	
	public void forceFixedResolution(int x, int y) {
		
		this.layout.workspaceWidth=x;
		this.layout.workspaceHeight=y;
		
		this.slots.forcex=x;
		this.slots.forcey=y;
		
		// Requests follow the new resolution unless both forceWidth and forceHeight parameters are
		// given.
		if((this.getParameter("forceWidth")==null)||(this.getParameter("forceHeight")==null)) {
			
			this.slots.requestWidth=x;
			this.slots.requestHeight=y;
			
		}
		
		this.slots.commitSlots();
		
	}
	
	/**
	 * Marks that an image has been received, allowing resize requests
	 */
	
	public void notifyImageReceived() {
		
		
		this.imageReceived=true;
		
	}
	
	/**
	 * Pass playback control string to the playback stream
	 * @param cmdString
	 */
	
	public void addPlaybackCommand(String cmdString) {
		
		// Only valid for playback streams; playback is created only when playbackStream is set.
		this.playback.addCommand(cmdString);
		
	}
	
	/**
	 * Explicitly set the workarea for the layout manager
	 * @param newWidth
	 * @param newHeight
	 */
	
	public void SetWorkspace(int newWidth, int newHeight) {
		
		if(this.layout!=null) {
		this.layout.workspaceWidth=newWidth;
		this.layout.workspaceHeight=newHeight;
		}
				
	}

	
	/**
	 * Callback to notify end of file - file needs to come out of play state
	 */
	
	public void notifyAtEnd() {
		
		Integer[] Args = new Integer[0];
		if(this.javascript!=null)
			this.javascript.call("notifyAtEnd", Args);
		
	}
	
	}
