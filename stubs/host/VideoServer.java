package host;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the video server the applet streams from. It has 16 synthetic cameras, drawn from
 * the clock, and serves the live streams (video.mjpg, video.ipeg), their slot control
 * (setstreamparams.cgi) and recorded sessions (stream.cgi, action.cgi).
 * Usage: VideoServer PORT [ID:key ...]
 */
public class VideoServer {

	static final String BOUNDARY = "videoframe";
	static final int WIDTH = 352;
	static final int HEIGHT = 288;
	/// Frames a second of each active slot
	static final int RATE = 5;

	private Map<Integer, Stream> streams = new ConcurrentHashMap<Integer, Stream>();
	private AtomicInteger nextID = new AtomicInteger(100);

	/// One open live stream and the slots it shows
	static class Stream {
		int id;
		String[] slots = new String[17];
		int quality;
		int width;
		int height;
		int doubleSlot;
	}

	public static void main(String[] args) throws IOException {
		String[] sessions = new String[args.length - 1];
		System.arraycopy(args, 1, sessions, 0, sessions.length);
		start(Integer.parseInt(args[0]), sessions);
		System.out.println(new StringBuilder("Video server on port ").append(args[0]).toString());
	}

	/// Serves on localhost:port; sessions are the playback sessions as "ID:key"
	public static HttpServer start(int port, String[] sessions) throws IOException {
		VideoServer video = new VideoServer();
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", video::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		return http;
	}

	private void handle(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String path = ex.getRequestURI().getPath().replace("/cgi-bin/", "/");
		System.out.println(new StringBuilder("Server: ").append(ex.getRequestURI()).toString());
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&"))
			q.put(pair.replaceAll("=.*", ""), URLDecoder.decode(pair.replaceAll("^[^=]*=?", ""), "UTF-8"));
		try {
			if (path.equals("/appletauth"))
				reply(ex, 200);
			else if (path.equals("/video.mjpg") || path.equals("/video.ipeg"))
				live(ex, q, path.endsWith("ipeg"));
			else if (path.equals("/setstreamparams.cgi"))
				setStreamParams(ex, q);
			else
				reply(ex, 404);
		} catch (IOException e) {
			// the applet closed the connection
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int code) throws IOException {
		ex.sendResponseHeaders(code, -1);
	}

	private static int number(Map<String, String> q, String name) {
		try {
			return Integer.parseInt(q.get(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void setStreamParams(HttpExchange ex, Map<String, String> q) throws IOException {
		Stream s = this.streams.get(number(q, "ID"));
		if (s == null) {
			reply(ex, 404);
			return;
		}
		synchronized (s) {
			for (int n = 1; n < 17; n++)
				s.slots[n] = q.get(new StringBuilder("Slot").append(n).toString());
			s.quality = number(q, "quality");
			s.width = number(q, "width");
			s.height = number(q, "height");
			s.doubleSlot = number(q, "doubleslot");
		}
		reply(ex, 200);
	}

	/// A live stream: slot 1 shows the feed asked for until setstreamparams.cgi changes the slots
	private void live(HttpExchange ex, Map<String, String> q, boolean ipeg) throws IOException {
		Stream s = new Stream();
		s.id = this.nextID.incrementAndGet();
		s.slots[1] = q.get("feed");
		s.quality = number(q, "quality");
		s.width = number(q, "width");
		s.height = number(q, "height");
		this.streams.put(s.id, s);
		ex.getResponseHeaders().set("Content-Type", new StringBuilder("multipart/x-mixed-replace; boundary=").append(BOUNDARY).toString());
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		String first = new StringBuilder("X-Stream: ").append(s.id).append("\r\n").toString();
		try {
			while (true) {
				long tick = System.currentTimeMillis();
				for (int slot = 1; slot < 17; slot++) {
					String feed;
					int quality, width, height;
					synchronized (s) {
						feed = s.slots[slot];
						quality = s.quality;
						width = s.width * (slot == s.doubleSlot ? 2 : 1);
						height = s.height * (slot == s.doubleSlot ? 2 : 1);
					}
					int camera = feed == null || !feed.matches("\\d+") ? 0 : Integer.parseInt(feed);
					if (camera < 1 || camera > 16)
						continue;
					LocalDateTime time = LocalDateTime.now();
					BufferedImage frame = scale(draw(camera, time), width, height);
					String headers = new StringBuilder(first).append("X-Slot: ").append(slot).append("\r\n").append(feedHeaders(camera)).toString();
					part(out, "image/jpeg", jpeg(frame, quality, overlay(camera, time)), headers);
					first = "";
				}
				Thread.sleep(Math.max(10, 1000 / RATE - (System.currentTimeMillis() - tick)));
			}
		} catch (InterruptedException e) {
		} finally {
			this.streams.remove(s.id);
		}
	}

	static String name(int camera) {
		return new StringBuilder("Camera ").append(camera).toString();
	}

	/// The camera's own colour
	public static Color colour(int camera) {
		return Color.getHSBColor((camera - 1) / 16f, 0.7f, 0.6f);
	}

	static String feedHeaders(int camera) throws IOException {
		return new StringBuilder("X-Name: ").append(java.util.Base64.getEncoder().encodeToString(name(camera).getBytes("UTF-16LE")))
			.append("\r\nX-FeedSize: ").append(WIDTH).append("x").append(HEIGHT).append("\r\n").toString();
	}

	/// The camera's picture at a time: its colour, a disc that moves across it, and the time
	static BufferedImage draw(int camera, LocalDateTime time) {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(colour(camera));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		int x = (int) (time.toLocalTime().toNanoOfDay() / 20000000L % (WIDTH - 60));
		g.setColor(Color.WHITE);
		g.fillOval(x, HEIGHT / 2 - 30, 60, 60);
		g.setStroke(new BasicStroke(2));
		g.drawRect(1, 1, WIDTH - 3, HEIGHT - 3);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		g.drawString(new StringBuilder(name(camera)).append("  ").append(time.toLocalTime().withNano(0)).toString(), 10, HEIGHT - 12);
		g.dispose();
		return image;
	}

	/// Scales to width x height; one size of 0 keeps the aspect, both 0 keep the size
	static BufferedImage scale(BufferedImage image, int width, int height) {
		if (width <= 0 && height <= 0)
			return image;
		if (width <= 0)
			width = image.getWidth() * height / image.getHeight();
		if (height <= 0)
			height = image.getHeight() * width / image.getWidth();
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}

	/**
	 * The overlay data segment that goes before a JPEG's end marker: APP0, its length, 1C AE, then
	 * packets of a 13-bit ID and a 3-bit type (4 one byte, 2 four bytes, 3 text, 1 int).
	 */
	static byte[] overlay(int camera, LocalDateTime t) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] name = name(camera).getBytes("UTF-16LE");
		int year = t.getYear();
		o.write(new byte[] { (byte) 0xFF, (byte) 0xE0, 0, 0, 0x1C, (byte) 0xAE });
		o.write(new byte[] { 0, (byte) 0x80, 0 });
		o.write(new byte[] { 1, 0x40, (byte) (t.getNano() / 10000000), (byte) t.getSecond(), (byte) t.getMinute(), (byte) t.getHour() });
		o.write(new byte[] { 2, 0x40, (byte) t.getDayOfMonth(), (byte) t.getMonthValue(), (byte) year, (byte) (year >> 8) });
		o.write(new byte[] { 3, 0x60, (byte) (name.length / 2), (byte) (name.length / 512) });
		o.write(name);
		o.write(new byte[] { 6, 0x20, 0, 0, 2, 0 });
		byte[] segment = o.toByteArray();
		segment[2] = (byte) ((segment.length - 2) >> 8);
		segment[3] = (byte) (segment.length - 2);
		return segment;
	}

	/// Encodes at the quality (0 is the default) with the overlay before the end marker
	static byte[] jpeg(BufferedImage image, int quality, byte[] overlay) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality > 0 ? quality / 100f : 0.75f);
		MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(data);
		writer.setOutput(stream);
		writer.write(null, new IIOImage(image, null, null), param);
		writer.dispose();
		stream.close();
		byte[] jpeg = data.toByteArray();
		data.reset();
		data.write(jpeg, 0, jpeg.length - 2);
		data.write(overlay);
		data.write(jpeg, jpeg.length - 2, 2);
		return data.toByteArray();
	}

	/// One part of the multipart body: boundary, headers, blank line, data, CRLF
	static void part(OutputStream out, String type, byte[] data, String headers) throws IOException {
		out.write(new StringBuilder("--").append(BOUNDARY).append("\r\nContent-Type: ").append(type).append("\r\nContent-Length: ")
			.append(data.length).append("\r\n").append(headers).append("\r\n").toString().getBytes("ISO-8859-1"));
		out.write(data);
		out.write("\r\n".getBytes("ISO-8859-1"));
		out.flush();
	}
}
