/*
 * Runs a watchdog thread that checks every 5 seconds how long it has been since notifyUnIdle last
 * stamped activity. If that is over 30 seconds and the stream is not idle, it reports error code 1
 * to the observer. notifyIdle pauses the check until the next notifyUnIdle. notifyDormant makes
 * idling permanent, because notifyUnIdle then returns early. stop clears the thread reference and
 * polls each second until run sets finalExit.
 */
package uk.co.dallefen.StreamingApplet;

public class streamMonitor implements Runnable, monitorControl 
{
	private volatile Thread monitorThread;
	private streamStatusObserver observer = null;
	/**
	 * This starts at 0, so before the first notifyUnIdle every non-idle check reports a timeout.
	 */
	private long streamTime;
	private boolean idling = false;
	private boolean dormant = false;
	private boolean finalExit = false;
	private Object timerLock = new Object();
	
	
	public streamMonitor(streamStatusObserver observer)
	{
		super();
		this.observer = observer;
		
		/*
		 * Watchdog thread that reports an error when a non-idle stream shows no activity.
		 */
	    monitorThread = new Thread(this);
	}
	
	public void notifyUnIdle()
	{
		synchronized(timerLock)
		{
			if (dormant) return;
			streamTime = System.currentTimeMillis();
			idling = false; 
		}
	}
	
	public void notifyIdle()
	{
		synchronized(timerLock)
		{
			idling=true;
		}
	}
	
	public void run()
	{
		if (Thread.currentThread() != monitorThread) return;
		while (Thread.currentThread() == monitorThread ){
			long cStreamTime;
			boolean cIdling;
			// Both values are copied under the lock, so the observer call and the sleep happen
			// without holding it.
			synchronized(timerLock)
			{
				cStreamTime = streamTime;
				cIdling = idling;
			}
			long nowTime = System.currentTimeMillis();
			if ((nowTime - cStreamTime) > 30000 && observer != null && cIdling == false)
			{
				System.out.println("No activity on stream for " + Long.toString(nowTime - cStreamTime) + " milliseconds.");
				observer.streamOnError(1,"Stream timed out");
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException ex) {
				return;
			}
		}
		synchronized (this) {
			finalExit = true;
		}
	}

	public void start() {
		monitorThread.start();
	}

	public void stop() {
		boolean fExit = false;
		
		// Clearing the reference ends run's loop after its current sleep of up to 5 seconds.
		monitorThread = null;
		while (fExit == false) {
			synchronized (this) {
				fExit = finalExit;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				return;
			}

		}
	}

	public void notifyDormant() {
		synchronized(timerLock){
			dormant = true;
			idling = true;
		}
	}
}
