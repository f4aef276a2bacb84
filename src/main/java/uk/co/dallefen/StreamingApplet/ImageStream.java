package uk.co.dallefen.StreamingApplet;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

/** The ImageStream class reads a multipart image stream and
  * passes the received frames on to the feed observers
  */

public class ImageStream implements Runnable, playbackController {
	/** Target component for images to be posted to */
	public Component c=null;
	/** Array of feed objects */
	private StreamObserver observer[]= new StreamObserver[17];

	private volatile Thread StreamThread;
	private HTTPSocket socket;
	private URL url;
	private int feedNum =1;

	private int frameSize=0;
	private int streamID =0;
	private String feedName = "";
	private String feedSize = "";
	private long frameCountTime;
	private int images;
	public static boolean updating = true;
	private Object updateLock = new Object();
	private streamStatusObserver statusObserver = null;
	private monitorControl monitor = null;
	private long dataCount = 0;
	private long dataStart = System.currentTimeMillis();
	private String frameType = "";
	private String frameTime = "";
	private long imageReleaseKey = 0;
	private long frameReleaseKey = 0;
	private boolean displayPBImage = true;
	private boolean firstImage = false;

    public playbackObserver pmc = null;

	private int PacketType;
	private int[] IFWidth = new int[17];	// Image Format Width and Height
	private int[] IFHeight = new int[17];

	/** System Constructor.
	  * @param targetComponent Component to send images to (probably a Canvas)
      * @param statusObs Status observer object to be used for status
      * messages from stream to client
      * @param mon Monitor controller object to be used to monitor data
      * flows to and from remote host
	  */
	public ImageStream(Component targetComponent, streamStatusObserver statusObs, monitorControl mon) {
		statusObserver = statusObs;
		c=targetComponent;
		feedNum=1;
		streamID=0;
		monitor=mon;	// Optional
	}

	/** Set the feed object for a given stream ID
	  * @param NewFeed Feed object to stream data to
	  * @param feedID Stream ID to stream data to target feed
	  */
	public void setFeed(StreamObserver NewFeed, int feedID) {
		observer[feedID]=NewFeed;
	}

	public void start() {
		socket = new HTTPSocket();
		StreamThread=new Thread(this,"imageStreamThread");
		frameCountTime=System.currentTimeMillis();
		images=0;
		firstImage=false;
		StreamThread.start();
	}

	public void stop() {
		StreamThread=null;

		double dataTime=(System.currentTimeMillis()-dataStart)/1000d;
		String timeSuffix="seconds";
		if(dataTime>60) { 
			dataTime/=60;
			timeSuffix="minutes";
		}
		if(dataTime>60) { 
			dataTime/=60;
			timeSuffix="hours";
		}
		double MagDataTime=dataTime*10;
		int IMagDataTime=(int) Math.floor(MagDataTime);
		MagDataTime=IMagDataTime;
		MagDataTime/=10;

		System.out.println("Received "+Long.toString(dataCount/1024)+" Kbytes in "+
				Double.toString(MagDataTime)+" "+timeSuffix);
	}

	/** Resume feed updates to client
	  *@see suspendUpdates
	  */
	public void resumeUpdates() {
		synchronized(updateLock) {
			updating=true;
		}
	}

	/** Stop feed updates populating the client components
	  * useful when feeds are hidden.
	  */
	public void suspendUpdates() {
		synchronized(updateLock) {
			updating=false;
		}
	}

	public void run() {
		boolean streamRet=true;
		while(Thread.currentThread()==StreamThread) {
			streamRet = RunStream();
		}
		
		// Stream stopped, notify client
		if(statusObserver!=null && streamRet) {
			if(socket.error) {
				statusObserver.streamOnError(1,"Socket error");
			} else {
				statusObserver.streamOnError(1,"Unexpected end of video stream");
			}
			streamID=0;
		}
	}

	/** Start a data stream from the URL specified with the <code> setURL </code> method.
	  */
	public boolean RunStream() {
		// Run this method as process in it's own thread
		boolean streamPersist=true;
		int streamState=1;

		// Establish connection with target URL:
		if(monitor!=null)
			monitor.notifyIdle();

		System.out.println("Starting video stream");
		if(!socket.Connect(url)) {
			StreamThread=null;
			statusObserver.streamOnError(1,"Could not connect");
			return false;
		}
		System.out.println("Video stream is connected. Receiving data");
		statusObserver.streamConnected();

		if(Thread.currentThread()!=StreamThread) {
			socket.disconnect();
			StreamThread=null;
			return false;
		}
		if(monitor!=null)
			monitor.notifyUnIdle();
			
		frameType="";
		while(streamPersist && Thread.currentThread()==StreamThread) {
			switch(streamState) {
			case 1:
				streamPersist=processSubHeaders();
				streamState=2;
				break;
			case 2:
				streamPersist=processImageData();
				streamState=1;
				frameType="";
				break;
			default:
				break;
			}
			if(!streamPersist) {
				socket.disconnect();
				// A stream that stop() ended is no error
				if(Thread.currentThread()!=StreamThread)
					return false;
				StreamThread=null;
			}
		}
		return !streamPersist;
	}

	/** Set the URL to stream images from.
	  * @param streamURL URL to receive images from
	  */
	public void setURL(URL streamURL) {
		url=streamURL;
	}

	private boolean processSubHeaders() {
		String header, headerName, headerValue;
		int hcPos;
		feedNum=1;
		feedSize = "";
		PacketType=0;

		if(socket==null)
			return false;

		while(true) {
			header=socket.readLine();

			if(Thread.currentThread()!=StreamThread)
				return false;
			if(monitor!=null)
				monitor.notifyUnIdle();
			if(socket.error)
				return false;

			dataCount+=header.length()+2;	// include line terminator
			if(header.length()<2)
				break;

			hcPos=header.indexOf(":");
			if(hcPos>1)
				headerName=header.substring(0,hcPos);
			else
				headerName="";
			if(header.length()>hcPos+1)
				headerValue=header.substring(hcPos+2);
			else
				headerValue="";

			if(headerName.equals("X-Stream") && streamID==0) {
				streamID=Integer.parseInt(headerValue);
				System.out.println("Stream ID: "+Integer.toString(streamID));
				statusObserver.receiveStreamID(streamID);
			}
			if(headerName.equals("Content-Length")) {
				frameSize=Integer.parseInt(headerValue);
			}
			if(headerName.equalsIgnoreCase("Content-Type") && headerValue.equalsIgnoreCase("image/ipeg")) {
				PacketType=1;
			}
			if(headerName.equals("X-Slot")) {
				feedNum=Integer.parseInt(headerValue);
				if(feedNum<0 || feedNum>=observer.length)
					feedNum=1;
			}
			if(headerName.equals("X-Name")) {
				feedName=headerValue;
			}
			if(headerName.equals("X-FeedSize")) {
				feedSize=headerValue;
			}
			if(headerName.equals("X-FrameType")) {
				frameType=headerValue;
			}
			if(headerName.equals("X-FrameTime")) {
				frameTime=headerValue;
			}
			if(headerName.equals("X-FrameIndex")) {
				int frameIndex = Integer.parseInt(headerValue);
				if(pmc!=null && frameIndex>0)
					pmc.setFrameIndex(frameIndex);
			}
			if(headerName.equals("X-FrameControl")) {
				frameReleaseKey = Long.parseLong(headerValue);
			}
		}
		return true;
	}

    public void setReleaseKey(long releaseKey) {
        imageReleaseKey = releaseKey;
        displayPBImage = false;
    }

	private boolean processImageData() {
		byte[] frameData;
		BufferedImage frameImage;
		Image rawImage;
		StreamObserver feedTarget;
		boolean result;
		int fWidth=320, fHeight=240;
		String overlay = "";
		byte[] packetInfo = new byte[32];
		EncodingData packet = new EncodingData();

		if(socket==null)
			return false;
		if(c==null)
			return false;

		// Extract map data if present
		if(PacketType==1) {
			int BMLen;
			byte sectType;
			// Sections are a type byte, a 16-bit length and the data, ended by a zero type byte
			result=socket.readData(packetInfo,1);
			sectType=packetInfo[0];
			frameSize--;

			while(sectType!=0) {
				result=socket.readData(packetInfo,2);
				BMLen=(packetInfo[0]&0xff)+256*(packetInfo[1]&0xff);
				frameSize-=2;
				if(BMLen>frameSize)
					return false;
				if(sectType==1) {
					packet.mapData = new byte[BMLen];
					result=socket.readData(packet.mapData,BMLen);
					packet.ProcessMapData(IFWidth[feedNum],IFHeight[feedNum]);
				} else
					result=socket.readData(new byte[BMLen],BMLen);
				frameSize-=BMLen;

				result=socket.readData(packetInfo,1);
				sectType=packetInfo[0];
				frameSize--;
			}
		}

		// Extract JPEG data
		if(frameSize<0)
			return false;
		frameData = new byte[frameSize];
		result=socket.readData(frameData, frameSize);

		if(Thread.currentThread()!=StreamThread) {
			return false;
		}
		if(monitor!=null) {
			monitor.notifyUnIdle();
		}
		
		if(!result || socket.error) {
			return false;
		}
		dataCount+=frameSize;

		boolean permittedImage = false; 

		// Frames without a frame type are always displayed
		if(frameType.equals(""))
			permittedImage=true;

		// Image frames go to client
		if(frameType.equals("Image")) {
			permittedImage=true;
			if(!firstImage && pmc!=null) {
				pmc.notifyFirstImage();
				firstImage=true;
			}
		}

		// Loading frames go to client
		if(frameType.equals("Loading"))
			permittedImage=true;

		// Request for end of session images go to playback controller
		// plus the last image needs to be displayed
		if(frameType.equals("AtEnd")) {
			permittedImage=true;
			if(pmc!=null) {
				pmc.notifyAtEnd();
			}
		}

		// Request for invalid session images go to playback controller
		if(frameType.equals("Invalid")) {
			permittedImage=false;
			if(pmc!=null) {
				pmc.notifyInvalidSession();
			}
		}

	
		// Check if we should display the image we have received
		if(imageReleaseKey>0 && imageReleaseKey!=frameReleaseKey && !frameType.equals("Loading"))
			permittedImage=false;

		// The awaited release key has arrived, display images again
		if(imageReleaseKey==frameReleaseKey && imageReleaseKey>0) {
			imageReleaseKey=0;
			displayPBImage = true;
			if(pmc!=null)
				pmc.releaseNextCommand();
		}

		// We are currently jumping through the feed, do not display any images
		if(frameType.equals("Image") && !displayPBImage)
			permittedImage=false;

		// Invalid session image, do not display
		if(frameType.equals("Invalid"))
			permittedImage=false;

		if(!permittedImage) {
			String line=socket.readLine();
			if(socket.error) {
				return false;
			}
			dataCount+=line.length();
			return true;
		}

		// Create image
		frameImage=null;
		try {
			// Decode image data using image toolkit functions
			MediaTracker tracker = new MediaTracker(c);
			rawImage=Toolkit.getDefaultToolkit().createImage(frameData);
			tracker.addImage(rawImage,1);
			if((tracker.statusID(1,true) & MediaTracker.COMPLETE) != MediaTracker.COMPLETE) {
				tracker.waitForID(1);
			}
			int tx;
			int ty;
			int ftx;
			int fty;
			ftx=rawImage.getWidth(c);
			fty=rawImage.getHeight(c);
			if(!feedSize.equals("")) {
				String tsize;
				tsize=feedSize.substring(0,feedSize.indexOf("x"));
				tx=Integer.parseInt(tsize);
				tsize=feedSize.substring(feedSize.indexOf("x")+1);
				ty=Integer.parseInt(tsize);
			} else {
				tx=32767;
				ty=32767;
			}
			if(ftx>=1 && fty>=1) {
				// Copy the decoded image into a BufferedImage
				frameImage = new BufferedImage(rawImage.getWidth(c),rawImage.getHeight(c),BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D graphics = frameImage.createGraphics();
				graphics.drawImage(rawImage,0,0, c);
				graphics.dispose();
				tracker.addImage(rawImage,2);
				if((tracker.statusID(2,true) & MediaTracker.COMPLETE) != MediaTracker.COMPLETE) {
					tracker.waitForID(2);
				}
			}
		} catch(Exception e) {
			System.out.println("Frame could not be decoded: "+e.toString());
			return false;
		}

		if(frameImage==null) {
			System.out.println("Frame could not be decoded");
			return false;
		}
		
		// Send image to the attached feed canvas
		feedTarget = observer[feedNum];
		if(feedTarget==null) {
			feedNum=1;
			feedTarget = observer[feedNum]; // Set target to main feed
		}
		if(feedTarget!=null) {
			images++;
			frameCountCheck();

			// Update image data
			synchronized(updateLock) {
				feedTarget.setFeedName(feedName);
				if(!feedSize.equals("")) {
					String tsize;
					tsize=feedSize.substring(0,feedSize.indexOf("x"));
					fWidth=Integer.parseInt(tsize);
					tsize=feedSize.substring(feedSize.indexOf("x")+1);
					fHeight=Integer.parseInt(tsize);
				} else {
					fWidth=frameImage.getWidth(c);
					fHeight=frameImage.getHeight(c);
				}
				overlay = addOverlayData(frameImage,frameData,frameSize,fWidth,fHeight);
				if(packet.PacketType==0) {
					IFWidth[feedNum]=frameImage.getWidth(c);
					IFHeight[feedNum]=frameImage.getHeight(c);
				}
				feedTarget.receiveImageFromStream(packet, frameImage, fWidth, fHeight, overlay, frameType);
				if(updating && !frameTime.equals("")) {
					int nTH=Integer.parseInt(frameTime.substring(0,2));
					int nTM=Integer.parseInt(frameTime.substring(2,4));
					statusObserver.notifyFrameTime(nTH, nTM);
				}	
			}
		}

		String line=socket.readLine();

		if(Thread.currentThread()!=StreamThread) {
			return false;
		}
		if(monitor!=null)
			monitor.notifyUnIdle();
		if(socket.error)
			return false;
		
		dataCount+=line.length();
		return result;
	}

	private void frameCountCheck() {
		long nowTime=System.currentTimeMillis();
		long diffTime=nowTime-frameCountTime;
		int seconds;
		int frames;

		if(diffTime>1000) {
			seconds=(int) (diffTime/1000);
			if(seconds<1) return;
			frames=images/seconds;
			statusObserver.updateFrameRate(frames);
			images=0;
			frameCountTime=nowTime;
		}
	}

	/* Look before the last marker for extra data
	   Extra data will only be found if the termination marker
	   is the last marker in the data block
	*/
	private String addOverlayData(Image frame, byte[] frameData, int frameSize, int frameWidth, int frameHeight) {

		boolean hasGraphics=false;
		int value=0;
		int pID=0;
		byte pType=0;

		byte byte1=0, byte2=0, byte3=0, byte4=0;	// TLV packet bytes

		String text = "";
		String feedName = "";
		byte fth=0;
		byte ftm=0;
		byte fts=0;
		byte ftms=0;
		int fdy=2000;
		int fdm=1;
		int fdd=1;
		byte overlayPresent=0;
		byte motionFlag=0;

		int imageVersion=0x03012000;

		// Find JPEG data
		int JPEGPos=frameSize-2;
		int JPEGLen=frameSize;

		motionFlag=(byte) (imageVersion&0xff);
		imageVersion=motionFlag;
		boolean done=false;

		try {
			// Locate the last marker:
			while(!done) {
				if(frameData[JPEGPos]==(byte) 0xFF && frameData[JPEGPos+1]==(byte) 0xE0)
					done=true;
				if(JPEGPos<=1)
					done=true;
				JPEGPos--;
			}
		} catch(Exception e) {
			return "";
		}
		if(JPEGPos==0) return "";

		JPEGPos++;
		
		// Skip over the marker
		JPEGPos+=2;

		// Skip over the length bytes
		JPEGPos+=2;

		// Find the graphics
		try {
			if(frameData[JPEGPos]==(byte) 0x1C && frameData[JPEGPos+1]==(byte) 0xAE) {
				hasGraphics=true;
			}
			if(!hasGraphics)
				return "";

			// Skip over the gfx marker
			JPEGPos+=2;
			done=false;
			
			// Extract Gfx data:
			while(!done) {

				if(frameData[JPEGPos]==(byte) 0xFF && frameData[JPEGPos+1]==(byte) 0xD9)
					done=true;
				if(JPEGPos>=JPEGLen)
					done=true;
				if(!done) {

					// Found more overlay data:
					// 13-bit packet ID, top 3 bits of the second byte give the type
					byte1=frameData[JPEGPos++];
					byte2=frameData[JPEGPos++];
					pID=byte2*256+byte1;
					pID &=0x1FFF;
					pType=byte2;
					pType/=32;
					pType&=7;

					switch(pType) {
					case 0:	// block with 16-bit length, skipped
						byte1=frameData[JPEGPos++];
						byte2=frameData[JPEGPos++];
						JPEGPos+=(byte1&0xFF)+(byte2&0xFF)*256;
						break;
					case 1:	// int; 32 bits
						byte1=frameData[JPEGPos++];
						byte2=frameData[JPEGPos++];
						byte3=frameData[JPEGPos++];
						byte4=frameData[JPEGPos++];
						value=byte1+byte2*256+byte3*65536+byte4*16777216;
						break;
					case 2:	// four raw bytes
						byte1=frameData[JPEGPos++];
						byte2=frameData[JPEGPos++];
						byte3=frameData[JPEGPos++];
						byte4=frameData[JPEGPos++];
						break;
					case 3:	// UTF-16LE string, length given in characters
						{
							byte1=frameData[JPEGPos++];
							byte2=frameData[JPEGPos++];
							value=(byte1&0xFF)+(byte2&0xFF)*256;
							value*=2;
							
							byte[] strBuf = new byte[value];
							for(int n=0;n<value;n++) {
								strBuf[n]=frameData[JPEGPos++];
							}

							text=new String(strBuf,"UnicodeLittle");
						}
						break;
					case 4:	// single byte
						byte1=frameData[JPEGPos++];
						break;
					default:
						break;
					}

					switch(pID) {
					case 0:	// overlay flag
						overlayPresent=byte1;
						break;
					case 1:	// frame time
						ftms=byte1;
						fts=byte2;
						ftm=byte3;
						fth=byte4;
						break;
					case 2:	// frame date
						fdd=byte1;
						fdm=byte2;
						fdy=(byte3&0xFF)+(byte4&0xFF)*256;
						break;
					case 3:	// feed name
						feedName=text;
						break;
					case 5:	// motion flag
						motionFlag=byte1;
						break;
					case 6:	// image version
						imageVersion=value;
						break;
					default:
						break;	// Unknown
					}
				}
			}
		} catch(Exception e) {
			return "";
		}

		try {
			if(overlayPresent==0) {
				String feedDetails = feedName+" - "+Integer.toString(fdd)+"/"+
					Integer.toString(fdm)+"/"+Integer.toString(fdy)+" - "+numzeroes(2,fth)+
					Integer.toString(fth)+":"+numzeroes(2,ftm)+Integer.toString(ftm)+":"+
					numzeroes(2,fts)+Integer.toString(fts)+"."+numzeroes(2,ftms)+Integer.toString(ftms);
				return feedDetails;
			}
		} catch(Exception e) {
			System.out.println("Graphics Error: "+e.toString());
		}
	return "";
	}

	private String numzeroes(int nmax,byte byte1) {
		if(byte1<10) return "0";
		return "";
	}

}
