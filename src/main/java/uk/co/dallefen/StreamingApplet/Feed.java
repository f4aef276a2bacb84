package uk.co.dallefen.StreamingApplet;

import java.awt.Component;
import java.awt.Image;

/**
 *
 * Feed object to contain details on a feed.
 * 
 */
public class Feed implements AnimationObserver, StreamObserver {

  public String fName;  // The feed name.
  public String overlay;  // The feed overlay text (unique to each feed)

  public int slotID;  // The slot number this feed occupies.

  int FrameCount, FrameDelay;   // Number of frames gone by, and delay to wait before
                                // sending feed data to main.

  private Animator LoadingAnim;  // Loading animation thread.
  /**
   * Guards loading so no animation update reaches the observer once the first frame has been
   * passed on.
   */
  private Object fLock;
  private FeedObserver observer;  // Observer for passing back updated frames.
  private boolean loading;  // Are we still loading or have we got some actual frames?

  public Component c;  // The component this feed is being displayed on.

  /**
   * Constructor for Feed handler.
   * @param o Observer to inform when an image has been updated.
   * @param cT Component that the feed is going to be update.
   * @param si The ID of the image slot this Feed object is handling.
   */
  public Feed (FeedObserver o, Component cT, int si) {
    // Start empty rather than null.
    fName = "";
    overlay = "";
    fLock = new Object();

    //  By default we don't skip any updates.
    FrameCount = 0;
    FrameDelay = 0;

    //  Set up the observer and component to call for updates.
    observer = o;
    c = cT;
    slotID = si;

    //  We're waiting for some feed data...
    loading = true;
  }

  //  Begin animating the loading animation.
  public void start() {
    // A new Animator is made on every start because its thread can be started only once.
    LoadingAnim = new Animator(this);
    LoadingAnim.c = c;
    LoadingAnim.start();
  }

  //  Stop the animation from appearing.
  public void stop() {
    // Once loading has ended, the animator was already stopped when the first frame arrived.
    if (loading && LoadingAnim != null) {
      LoadingAnim.stop();
    }
    LoadingAnim = null;
  }

  //
  //  animationIndexUpdate(...) from AnimationObserver interface.
  //
  public void animationIndexUpdate (int index) {
    // Runs on the animator thread, while frames arrive on the stream's thread.
    synchronized (fLock) {

      //  Pass animation update call straight to the main observer, but only if this
      //  feed is still loading.
      if (loading == true) {
        //  Call observers' corresponding method
        observer.updateAnimation(index,slotID);
      }
    }
  }

  /**
   * Set up the feed name.
   * @param feedName The name for this feed.
   */
  public void setFeedName (String feedName) {
    fName = feedName;
  }

  //
  //  Main frame receiving method.
  //
  /**
   * This method is called when a new image is available from the connection.
   * @param Packet Image processing data, see {@link EncodingData}.
   * @param StreamImage Scaled image to be drawn.
   * @param fWidth Full-sized image width.
   * @param fHeight Full-sized image height.
   * @param overlay Overlay for this frame.
   * @param frameType Frame type string.
   */
  public void receiveImageFromStream (EncodingData Packet, Image StreamImage,
                                      int fWidth, int fHeight,
                                      String overlay, String frameType) {
    //  The FrameCount variable is used to store the frame we are on, so we can discard
    //  the first "FrameDelay" frames if desired.
    FrameCount++;

    // Frames up to FrameDelay are dropped and the loading animation keeps running; with FrameDelay
    // 0 the first frame ends loading.
    synchronized (fLock) {
      //  If the feed is still loading, end the loading state properly.
      if ( (loading == true) && (FrameCount > FrameDelay)) {
        //  Once we have received the first frame of data we can stop drawing the
        //  loading animation.
        if (LoadingAnim != null) {
          LoadingAnim.stop();
        }
        LoadingAnim = null;

        //  Also turn off the loading flag.
        loading = false;
      }

      //  If this frame is above the frame count to start displaying from, pass the
      //  image back to the observer.
      if (FrameCount > FrameDelay) {
        //  Call observers' corresponding method.
        observer.UpdateImage(Packet, StreamImage, slotID, fWidth, fHeight, overlay, frameType);
      }
    }
  }
}
