package uk.co.dallefen.StreamingApplet;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Sends queued commands one at a time on its own thread. The next command goes out only after
 * releaseNextCommand removes the current one.
 */
public class playbackCommander implements Runnable, playbackObserver {

	private Thread pbThread = null;
	private volatile boolean finalExit = false;
	private Object stackLock = new Object();
	/*
	 * True when no command is outstanding; cleared when a command is sent and set again
	 * once releaseNextCommand is called.
	 */
	private boolean commandLock = true;
	private Vector <playbackCommand>commandStack = new Vector<playbackCommand>();
	public URL baseURL = null;
	private int frameIndex = 0;
	public playbackController pmc = null;
	public int cID = 0;
	public int cKey = 0;
	public String forceUser = "";
	private playbackStatusObserver ob = null;
	
	public playbackCommander(playbackStatusObserver observer) {
		ob = observer;
	}
	
	public void start() {
	    pbThread = new Thread( this, "PlaybackCommandThread");
    	pbThread.start();
    	System.out.println(">>> Playback Command Manager thread started.");
	}
	
	/**
	 * Clearing pbThread ends the run loop, and the notify wakes a waiting sender early. The method
	 * then polls every 100 ms until run sets finalExit, or returns at once if interrupted.
	 */
	public void stop() {
		if (pbThread == null) return;
		pbThread = null;
		synchronized(stackLock){
			stackLock.notify();
		}
		while (finalExit == false) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				return;
			}
		}
		System.out.println(">>> Playback Command Manager thread terminated.");	
	}	
	
	public void run() {
		// Only the thread made in start runs the loop; a direct call to run returns immediately.
		if (Thread.currentThread() != pbThread) return;
		while (pbThread != null) {
    		doPlaybackCommands();
		}
		finalExit = true;
	}
	
	private void doPlaybackCommands() {
		URL cmdURL = null;
		AsyncURLConnect cmdConn = null;
		synchronized (stackLock) {
			try {
				// The 1 s wait timeout lets the loop notice that pbThread was cleared even if no
				// notify arrives.
				while ((commandLock == false || commandStack.isEmpty() == true) && pbThread != null) 
					stackLock.wait(1000);  // Make sure we aren't blocked against next command at thread end
			} catch (InterruptedException ex) {
				return;
			}
			if (pbThread == null) return;  // If we have been called on thread terminate then drop through.
			if (commandLock == true) {  // Only actually do this if the last command has completed
				commandLock = false;   // and we have a command
				try {
					// The command is read but left at the head of the queue. releaseNextCommand
					// removes it, so at most one request is outstanding.
					playbackCommand cmd = commandStack.firstElement();
					//Now construct the command - Start with action
					String cmdString = "action.cgi?action=";
					// Next the actual command
					cmdString = cmdString.concat(cmd.commandString);
					// Next the ID of the stream controlled
					cmdString = cmdString.concat ("&ID=".concat ( Integer.toString (cID)));
					// Key to allow access to stream
					cmdString = cmdString.concat ("&Key=".concat (Integer.toString(cKey)));
					// The releaseKey the server expects for this stream command
					cmdString = cmdString.concat ("&ReleaseKey=".concat (Long.toString(cmd.releaseKey)));
					// The frame index we are in the stream on (used for range checks and errors).
					cmdString = cmdString.concat ("&FrameIndex=".concat (Integer.toString(cmd.frameIndex)));
					// And standard junk data to stop the server caching or being used by proxies
					cmdString = cmdString.concat ("&uniq=".concat ( Long.toString (System.currentTimeMillis())));
					cmdString = cmdString.concat ("&forceuser=".concat(forceUser));
					// The URL is built by joining the text of baseURL with the resource. A null
					// baseURL gives text starting "null", which throws MalformedURLException.
					cmdURL = new URL(baseURL + cmdString);
					if(pmc != null){
						// The release key is recorded before the request is sent, so frames
						// answering this command can be matched to it.
						pmc.setReleaseKey(cmd.releaseKey);	
					}
					cmdConn = new AsyncURLConnect();
					cmdConn.Connect(cmdURL);
				} catch (NoSuchElementException e) {	
					// No request went out, so the lock is restored.
					commandLock = true;
				}catch (MalformedURLException e) {
					commandLock = true;
				}
			}
		}
	
	}
	
	/**
	 * Removes the command just sent, reopens commandLock and wakes the sender. A command starting
	 * with "load" also triggers a timeline update.
	 */
	public void releaseNextCommand() {
		boolean requestTimeLine = false;
		synchronized(stackLock){
			playbackCommand cmd = commandStack.elementAt(0);
			try{
				commandStack.removeElementAt(0);
			}catch(ArrayIndexOutOfBoundsException e){
				
			}
			if (cmd.commandString.substring(0,4).equals("load")) {
				requestTimeLine = true;
			}
			commandLock = true;
			stackLock.notify();
		}
		// The observer is called outside stackLock so its code never runs while the queue is
		// locked.
		if (requestTimeLine == true && ob != null) {
			ob.requestTimeLineUpdate();
		}
	}
	
	public void notifyFirstImage() {
		if(ob != null){
			ob.requestTimeLineUpdate();
		}
	}

	public void addCommand(String commandString) {
		synchronized(stackLock){
		playbackCommand cmd = new playbackCommand();
		cmd.commandString = commandString;
		// Two commands added in the same millisecond share a releaseKey.
		cmd.releaseKey = System.currentTimeMillis();
		cmd.frameIndex = this.frameIndex;
		commandStack.addElement(cmd);
		}
	}
	
	public void setFrameIndex(int fIndex) {
		// Guarded so addCommand never reads frameIndex mid-update.
		synchronized(stackLock) {
			frameIndex = fIndex;
		}
	}
	
	public void notifyAtEnd() {
		if (ob != null) {
			ob.notifyAtEnd();
		}
	}

	public void notifyInvalidSession() {
		if (ob != null){
			ob.notifyInvalidSession();
		}
	}
	

}
