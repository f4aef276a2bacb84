/*
 * Hosts an applet from an HTML file's applet tag in a Frame, acting as its stub, its context and
 * the page JavaScript. script() turns a typed line into a call to the applet's public method of
 * that name.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSObject;

/**
 * Stand-in for the web page and the browser's Java plug-in that host an applet. It reads the
 * page's applet tag and params, shows the applet in a window, prints each call the applet makes
 * to the page's JavaScript, and runs typed lines "method arg ..." as the page's JavaScript
 * calling the applet.
 */
public class Page extends JSObject implements AppletStub, AppletContext {

	public Applet applet;
	private Frame frame = new Frame();
	private URL documentBase;
	private URL codeBase;
	private String code;
	private int width;
	private int height;
	private Map<String, String> params = new HashMap<String, String>();

	public Page(File html) throws Exception {
		String text = new String(Files.readAllBytes(html.toPath()), "UTF-8");
		this.documentBase = html.getAbsoluteFile().toURI().toURL();
		Matcher tag = Pattern.compile("<applet([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(text);
		if (!tag.find())
			throw new IllegalArgumentException(new StringBuilder("No applet tag in ").append(html).toString());
		Map<String, String> applet = attributes(tag.group(1));
		Matcher param = Pattern.compile("<param([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(text);
		while (param.find()) {
			Map<String, String> p = attributes(param.group(1));
			this.params.put(p.get("name").toLowerCase(), p.get("value"));
		}
		this.code = applet.get("code").replaceAll("\\.class$", "");
		this.codeBase = new URL(this.documentBase, applet.containsKey("codebase") ? applet.get("codebase") : ".");
		this.frame.setTitle(html.getName());
		this.width = Integer.parseInt(applet.get("width"));
		this.height = Integer.parseInt(applet.get("height"));
	}

	private static Map<String, String> attributes(String tag) {
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"").matcher(tag);
		while (m.find())
			map.put(m.group(1).toLowerCase(), m.group(2));
		return map;
	}

	/// Shows the applet at the tag's size, then calls init() and start() as the plug-in does
	public void open() throws Exception {
		this.applet = (Applet) Class.forName(this.code).getDeclaredConstructor().newInstance();
		this.applet.setStub(this);
		this.frame.add(this.applet);
		this.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
				System.exit(0);
			}
		});
		appletResize(this.width, this.height);
		this.frame.setVisible(true);
		this.applet.init();
		this.applet.start();
	}

	/// The page being closed
	public void close() {
		this.applet.stop();
		this.applet.destroy();
		this.frame.dispose();
	}

	/// Runs one typed line, "method arg ...", as the page's JavaScript calling the applet
	public void script(String line) {
		String[] words = line.trim().split("\\s+");
		for (Method m : this.applet.getClass().getMethods()) {
			if (!m.getName().equals(words[0]) || m.getParameterCount() != words.length - 1)
				continue;
			try {
				Object[] args = new Object[words.length - 1];
				for (int n = 0; n < args.length; n++)
					args[n] = m.getParameterTypes()[n] == int.class ? (Object) Integer.valueOf(words[n + 1]) : words[n + 1];
				m.invoke(this.applet, args);
			} catch (Exception e) {
				System.out.println(new StringBuilder("Page: ").append(line).append(" failed: ").append(e.getCause() != null ? e.getCause() : e).toString());
			}
			return;
		}
		System.out.println(new StringBuilder("Page: the applet has no method for: ").append(line).toString());
	}

	/// The page's JavaScript functions
	public Object call(String methodName, Object[] args) {
		StringBuilder line = new StringBuilder("JS ").append(methodName).append("(");
		for (int n = 0; n < args.length; n++)
			line.append(n > 0 ? ", " : "").append(args[n]);
		System.out.println(line.append(")").toString());
		if (methodName.equals("requestNewResolution"))
			appletResize((Integer) args[0], (Integer) args[1]);
		return null;
	}

	/**
	 * This stub reports true even after stop. A browser reports an applet active only between
	 * start and stop.
	 */
	public boolean isActive() { return true; }

	public URL getDocumentBase() { return this.documentBase; }

	public URL getCodeBase() { return this.codeBase; }

	public String getParameter(String name) { return this.params.get(name.toLowerCase()); }

	public AppletContext getAppletContext() { return this; }

	public void appletResize(int width, int height) {
		this.applet.setPreferredSize(new Dimension(width, height));
		this.applet.setSize(width, height);
		this.frame.pack();
	}

	public void showStatus(String status) { this.frame.setTitle(status); }

	public AudioClip getAudioClip(URL url) { return null; }

	public Image getImage(URL url) { return this.applet.getToolkit().getImage(url); }

	/**
	 * This stub returns null for every name, whereas a browser returns the applet of that name on
	 * the page.
	 */
	public Applet getApplet(String name) { return null; }

	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(this.applet)); }

	public void showDocument(URL url) {}

	public void showDocument(URL url, String target) {}

	public void setStream(String key, InputStream stream) {}

	public InputStream getStream(String key) { return null; }

	public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }

	public static void main(String[] args) throws Exception {
		Page page = new Page(new File(args[0]));
		page.open();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.trim().equals("quit")) {
				page.close();
				System.exit(0);
			}
			if (!line.trim().isEmpty())
				page.script(line);
		}
	}
}
