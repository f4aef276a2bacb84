package uk.co.dallefen.StreamingApplet;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import host.Page;
import host.VideoServer;

/**
 * Hosts an applet in the page stand-in, against the video server stand-in on a free port, and
 * reads what the applet, the page and the server print.
 */
public class Hosted {

	private static final StringBuffer printed = new StringBuffer();

	static {
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				printed.append((char) b);
			}
		}, true));
	}

	public int port;
	public HttpServer server;
	public Page page;
	private int mark = printed.length();

	public Hosted(String... sessions) throws IOException {
		ServerSocket free = new ServerSocket(0);
		this.port = free.getLocalPort();
		free.close();
		this.server = VideoServer.start(this.port, sessions);
	}

	/// Opens a page with the applet and its params as name, value pairs
	public Page open(String code, int width, int height, String... params) throws Exception {
		StringBuilder html = new StringBuilder("<applet code=\"uk.co.dallefen.StreamingApplet.").append(code)
			.append(".class\" codebase=\"http://localhost:").append(this.port).append("/\" width=\"").append(width)
			.append("\" height=\"").append(height).append("\">\n");
		for (int n = 0; n < params.length; n += 2)
			html.append("<param name=\"").append(params[n]).append("\" value=\"").append(params[n + 1]).append("\">\n");
		File file = File.createTempFile("page", ".html");
		file.deleteOnExit();
		Files.write(file.toPath(), html.append("</applet>\n").toString().getBytes("UTF-8"));
		this.page = new Page(file);
		this.page.open();
		return this.page;
	}

	/// MJPGApplet live at 320x240 with the params of stubs/live.html, and these after them
	public Page live(String... params) throws Exception {
		String[] all = { "playbackStream", "0", "Initial_Feed", "1", "initialQuality", "50", "maxWidth", "704",
			"maxHeight", "576", "forceUser", "viewer", "ptzCaps", "0" };
		String[] joined = new String[all.length + params.length];
		System.arraycopy(all, 0, joined, 0, all.length);
		System.arraycopy(params, 0, joined, all.length, params.length);
		return open("MJPGApplet", 320, 240, joined);
	}

	/// Waits up to the seconds for the text to be printed after the mark
	public boolean printed(String text, int seconds) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50))
			if (since().contains(text))
				return true;
		return since().contains(text);
	}

	/// What was printed after the mark
	public String since() {
		return printed.substring(this.mark);
	}

	public void mark() {
		this.mark = printed.length();
	}

	/// What a user sees of the applet
	public BufferedImage capture() throws Exception {
		return new Robot().createScreenCapture(new Rectangle(this.page.applet.getLocationOnScreen(), this.page.applet.getSize()));
	}

	/// The colour a user sees at the applet's pixel
	public Color pixel(int x, int y) throws Exception {
		return new Color(capture().getRGB(x, y));
	}

	public static boolean near(Color a, Color b) {
		return Math.abs(a.getRed() - b.getRed()) < 40 && Math.abs(a.getGreen() - b.getGreen()) < 40 && Math.abs(a.getBlue() - b.getBlue()) < 40;
	}

	public void close() {
		if (this.page != null)
			this.page.close();
		this.server.stop(0);
	}
}
