/*
 * Records a feed ID per slot 1–16. On commitSlots it builds a setstreamparams.cgi query from the
 * set slots, quality, a size rounded up to multiples of 8, the double-slot flag and a time-based
 * uniq value. It then sends that query through an AsyncURLConnect, stopping any earlier request
 * first. The feed strings and activeSlot flags are separate state: clearSlots resets only the
 * flags, to slot 1 active. Feed IDs set earlier are still sent on the next commit unless killSlot
 * nulls them. Nothing is sent while baseURL is null.
 */
package uk.co.dallefen.StreamingApplet;

import java.net.MalformedURLException;
import java.net.URL;

public class slotManager {
	
	/**
	 * Index 0 is unused; commitSlots reads only 1 to 16.
	 */
	private String slot[] = new String[17];
	public int activeSlot[] = new int[17];
	public int streamID = 0;
	public URL baseURL = null;
	public int quality  = 50;
	public int requestWidth = 0;
	public int requestHeight = 0;
	public int doubleSlot = 0;
	public int forcex = 0;
	public int forcey = 0;
	public boolean dimensionOverride = false;
	public String forceUser = "";
	
	private AsyncURLConnect urlConnex = null;
	
	
	public slotManager() {
		streamID = 0;
		for (int n = 0;n < 17;n++) {
			activeSlot[n] = 0;
		}
		activeSlot[1] =1;
	}
	
	public void clearSlots() {
		for (int n = 0;n < 17;n++) {
			activeSlot[n] = 0;
		}
		activeSlot[1] =1;
	}
	
	/**
	 * Slot must be 0–16 or the array access throws.
	 */
	public void setSlot(int Slot, String feedID) {
		slot[Slot] = feedID;
		activeSlot[Slot] = 1;
	}
	
	public void killSlot(int Slot) {
		slot[Slot] = null;
		activeSlot[Slot] = 0;
	}
	
	public void commitSlots() {
		String     slotResource = "setstreamparams.cgi?ID=" + Integer.toString(streamID) + "&";
		URL slotURL = null;
		if (baseURL == null) return;
		for (int n = 1;n<17;n++) {
			if (slot[n]!= null) {
				slotResource = slotResource.concat("Slot" + Integer.toString(n) + "=" + slot[n] + "&");
			}
		}
		
		// And now the quality setting
		slotResource = slotResource.concat("quality=" + Integer.toString(quality) + "&");
		
		// Forced dimensions take precedence over the requested ones. Rounding works on local
		// copies, so forcex and forcey keep their values; for example, forcex 350 is sent as 352.
		if (forcex != 0 || forcey !=0) {
			int rw = forcex;
			int rh = forcey;
			while (rw/8*8 != rw) rw++;
			while (rh/8*8 != rh) rh++;
			if (dimensionOverride == false) {
		    slotResource = slotResource.concat("width=" +Integer.toString(rw) + "&");
		    slotResource = slotResource.concat("height=" + Integer.toString(rh) + "&");
			}
		} else{
			// Round the requested size up to the next multiple of 8.
			
			while (requestWidth/8*8 != requestWidth) requestWidth++;
			while (requestHeight/8*8 != requestHeight) requestHeight++;
			// Unlike the forced branch, the rounding above changes the fields themselves, so 300
			// becomes 304 and stays so. With dimensionOverride set, no size is sent, but the
			// rounding still happens.
			if (dimensionOverride == false) {
		    slotResource = slotResource.concat("width=" +Integer.toString(requestWidth) + "&");
		    slotResource = slotResource.concat("height=" + Integer.toString(requestHeight) + "&");
			}
		}
		slotResource = slotResource.concat("doubleslot=" + Integer.toString(doubleSlot) + "&noupsample=2&");
		// The current time makes each URL differ from the last.
		slotResource = slotResource.concat("uniq=" + Long.toString(System.currentTimeMillis()));
		slotResource = slotResource.concat("&forceuser=" + forceUser);
		try {
			// The resource is appended directly to baseURL's string form, so baseURL needs its own
			// trailing separator.
			slotURL = new URL(baseURL + slotResource);
		} catch (MalformedURLException e) {
			System.out.println("Unexpected problem with slot resource: " + e.toString());
			return;
		}
		
	     // Now send and process response
		if (urlConnex != null) {
			urlConnex.stop();
			urlConnex = null;
		}
		urlConnex = new AsyncURLConnect();
		urlConnex.Connect(slotURL);
	}
}
