package uk.co.dallefen.StreamingApplet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

//
//  Lightweight class to maintain an HTTP connection.  This opens an input stream from a URL and allows access to it.
//
public class HTTPSocket {

  private InputStream inStream = null;
  public boolean error = false;

  /**
   * Connect to the server on the specified URL.
   * @param url URL to connect to.
   * @return Success.
   */
  public boolean Connect (URL url) {

    // Blank the error flag.
    error = false;

    try {
      // Create a URL connection so that we can send and retrieve data.
      URLConnection conn = url.openConnection();

      // Try to make sure we aren't using a cache.
      conn.setUseCaches(false);

      // Open the data stream from the server.
      inStream = conn.getInputStream();
    }
    catch (IOException e) {
      // An error has occured, return an error
      error = true;
      // Returns false, with error set, on any failure, leaving inStream unchanged.
      System.out.println("Error connecting to iCatcher system: " + e.toString());

      return false;
    }
    catch (Exception e) {
      // An error has occured, return an error
      error = true;
      return false;
    }

    // Return success.
    return true;
  }

  //
  //  Read a line from the inStream;
  //
  public String readLine() {

    // Output string.
    String sOut = "";

    // Bytes are appended one char each, with no charset decoding.
    StringBuffer sBuf = new StringBuffer("");
    boolean bExit = false;

    // Check for valid stream (i.e. connection error).
    if (inStream == null) {
      error = true;
      return sOut;
    }

    // Current line pointer.
    int lp = 0;
    int iChar = -1;

    // Read in data character by character until CRLF is detected.
    while (bExit == false) {
      // Read limit is 255.
      if (lp < 255) {
        try {
          // Read in a character from the stream.
          iChar = inStream.read();
          if (iChar != -1) {
            char cChar = (char) iChar;
            sBuf.append(cChar);

            // Increase pointer.
            lp++;
          }
        }
        catch (IOException e) {
          // Try to close the stream (if it is still open).
          try {
            inStream.close();
          }
          catch (IOException e1) {
          }
          inStream = null;
          error = true;
          return sOut;
        }

        // Have we got a ASCII line terminator?
        if ( (lp >= 2)) {
          if (sBuf.charAt(lp - 2) == '\r' && sBuf.charAt(lp - 1) == '\n') {
            bExit = true;
          }
        }

        if (iChar == -1) {
          bExit = true;
        }
      }
      else {
        // We've had enough - exit the line scanner.
        bExit = true;
      }
    }

    // Check we actually got some data!
    if (iChar == -1) {
      error = true;
      return "";
    }

    // Return nothing if there was no line!
    if (lp <= 2) {
      return "";
    }

    // Format nicely: remove line terminator; a line cut at the read limit has none.
    sOut = sBuf.toString();
    if (sOut.endsWith("\r\n")) sOut = sOut.substring(0, lp - 2);

    // and we're done!
    return sOut;

  }

  //
  //  Read so many bytes of data as bytes into the given data array, does not return until
  //  number of bytes has been read or error.
  //
  public boolean readData (byte[] data, int expectedDataSize) {
    //  Check for valid stream (i.e. connection error).
    if (inStream == null) {
      error = true;
      return false;
    }

    int totalData = 0;

    // Blocks until exactly expectedDataSize bytes are stored from index 0; data must hold at least
    // that many.
    while (totalData < expectedDataSize) {
      // read into the byte array. read() may return less than requested, so keep trying.
      try {
        int receivedData = inStream.read(data, totalData, expectedDataSize -
                                         totalData);
        // A read returning 0 or -1 is taken as a closed connection.
        if (receivedData > 0) {
          totalData += receivedData;
        }
        else {
          error = true;
          inStream.close();
          inStream = null;
          return false;
        }
      }
      catch (IOException e) {
        try {
          if (inStream != null) {
            inStream.close();
          }
        }
        catch (IOException e1) {
        }
        inStream = null;
        error = true;
        return false;
      }
    }
    return true;
  }

  //  Disconnect from the server and close the stream.
  public void disconnect() {
    try {
      if (inStream != null) {
        inStream.close();
      }
    }
    catch (IOException e1) {
    }
    inStream = null;
    // Clears error so the same socket can be connected again.
    error = false;
  }
}
