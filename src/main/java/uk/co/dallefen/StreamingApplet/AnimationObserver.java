/*
 * Callback through which an animation loop reports each new frame index.
 */
package uk.co.dallefen.StreamingApplet;

/**
 * AnimationObserver interface.
 * 
 */

public interface AnimationObserver {
    
    /**
     * Called on the animator thread about every 100ms; index runs 2 to 128, then wraps to 1.
     */
    public void animationIndexUpdate(int index);
}
