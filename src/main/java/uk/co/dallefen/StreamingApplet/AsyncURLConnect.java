package uk.co.dallefen.StreamingApplet;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class AsyncURLConnect implements Runnable {
    
    private HTTPSocket skt;  // Network socket for connecting
    private URL asyncURL;  // URL to connect to.
    
    /**
     * Each instance holds one socket, which Connect drops after use, so an instance can connect
     * only once.
     */
    public AsyncURLConnect()
    {
        skt = new HTTPSocket();
    }
    
    //
    //  Method to connect to the specified URL.  This uses the AccessController class to
    //  perform a privileged operation, which calls skt.Connect(...).
    //
    public void Connect(URL url)
    {
        asyncURL = url;
        
        // Runs in the caller's thread; the privileged block lets the connection go through under
        // this code's own permissions.
        AccessController.doPrivileged
        (
                new PrivilegedAction()
        {
            public Object run()
            {
                // The response is never read; the connection is opened and closed at once.
                skt.Connect(asyncURL);
                skt.disconnect();
                skt = null;
                return null;
            }
        }
        );
    }
    
    //  Main thread.
    public void run()
    {
    }
    
    //  Stop this thread.
    public void stop()
    {
    }
    
}
