package uk.co.dallefen.StreamingApplet;

import java.awt.Component;

/*
 * Provides a simple animation loop class. 
 * This is used for forcing updates of loading animations on Feeds.
 * 
 */

public class Animator implements Runnable{
    
    
    private int maxFrames = 128;  // Number of frames in each loop.
    /**
     * Advanced before each send, so the first index sent is 2, and the sequence wraps 128 then 1.
     */
    private int CFrame=1;  // Index of current Frame.
    private volatile Thread AnimThread;  // Asynchronously update the Feed loading data.
    private AnimationObserver o;  // Observer for passing back frame update events.
    
    public Component c;  // The component which overall uses this class.
    
    //  Set up the animation thread; it is not started until start() is called.
    public Animator(AnimationObserver observer)
    {
        CFrame=1;
        // A Thread can be started only once, so each Animator supports a single start().
        AnimThread = new Thread(this,"animatorThread");
        
        //  Set up the observer for animation events.
        o = observer;
    }
    
    //  Only the animation thread itself runs the loop.
    public void run()
    {
        // Calling run() directly from any other thread returns at once instead of looping.
        if (Thread.currentThread() == AnimThread) AnimLoop();
    }
    
    //  Begin animating.
    public void start()
    {
        AnimThread.start();
    }
    
    //  Stop animating.
    public void stop()
    {
        // The loop notices this on its next check, up to one 100ms sleep later.
        AnimThread=null;
    }
    
    // Main animation loop, sends frame updates to the observer.
    // Each frame index is sent as an update to the observer's animationIndexUpdate()
    // method, and the loop waits 100ms.
    private void AnimLoop()
    {
        // Exceptions, including interrupts during the sleep, leave the loop running until stop()
        // clears the thread.
        while(AnimThread!=null)
        {
            try {
                
                CFrame++;
                if (CFrame>maxFrames) CFrame = 1;
                //  Send the current frame index to the observer.
                o.animationIndexUpdate(CFrame);
                Thread.sleep(100);  //  Pause.
            }
            catch(Exception e)
            {}
        }
    }
    
}
