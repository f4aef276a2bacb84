package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

/**
 * Stand-in for the Java plug-in's bridge to the JavaScript of the page that hosts an applet.
 * The page (host.Page) is the applet's context and its JavaScript window.
 */
public abstract class JSObject {

	/// Calls the page's JavaScript function with the given arguments
	public abstract Object call(String methodName, Object[] args);

	/// The JavaScript window of the page hosting the applet
	public static JSObject getWindow(Applet applet) {
		AppletContext page = null;
		try {
			page = applet.getAppletContext();
		} catch (NullPointerException e) {}
		if (page instanceof JSObject)
			return (JSObject) page;
		throw new JSException("No page hosts this applet");
	}
}
