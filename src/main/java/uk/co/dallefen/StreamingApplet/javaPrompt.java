/*
 * Gets the page's JavaScript window when the applet starts and calls its notifyJavaSupported
 * function with no arguments. If no window can be obtained, it only logs a message and makes no
 * call.
 */
package uk.co.dallefen.StreamingApplet;

import java.applet.Applet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class javaPrompt extends Applet{

	static final long serialVersionUID = 1L;
	
	private JSObject javascript;
	
	public void start() {
		
		try {
			this.javascript = JSObject.getWindow(this); } catch(JSException ne) {
			this.javascript=null;
			System.out.println("Could not obtain a JavaScript interface. Functionality may be limited.");
		}
		
		Integer[] Args = new Integer[0];
		if(this.javascript!=null)
			this.javascript.call("notifyJavaSupported", Args);
		
	}
	
}
