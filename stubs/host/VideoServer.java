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
import java.time.format.DateTimeFormatter;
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
	/// iPEG block size in pixels
	static final int BLOCK = 16;

	/// Frames in each recording, and the Loading parts before them
	static final int FRAMES = 60;
	static final int LOADING = 3;
	/// When each recording starts; frame n was recorded n seconds later
	static final LocalDateTime RECORDED = LocalDateTime.of(2026, 12, 1, 14, 29, 30);

	private Map<Integer, Stream> streams = new ConcurrentHashMap<Integer, Stream>();
	private Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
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

	/// A recorded session: a recording of one camera, where it is and the last command applied
	static class Session {
		int key;
		int camera;
		int frame = 1;
		int loading;
		boolean playing;
		double zoom = 1;
		long released;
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
		for (String session : sessions) {
			Session recorded = new Session();
			int id = Integer.parseInt(session.split(":")[0]);
			recorded.key = Integer.parseInt(session.split(":")[1]);
			recorded.camera = (id - 1) % 16 + 1;
			video.sessions.put(id, recorded);
		}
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
			else if (path.equals("/stream.cgi"))
				playback(ex, q);
			else if (path.equals("/action.cgi"))
				action(ex, q);
			else
				reply(ex, 404);
		} catch (IOException e) {
			// the applet closed the connection
		} catch (InterruptedException e) {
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
	private void live(HttpExchange ex, Map<String, String> q, boolean ipeg) throws IOException, InterruptedException {
		Stream s = new Stream();
		s.id = this.nextID.incrementAndGet();
		s.slots[1] = q.get("feed");
		s.quality = number(q, "quality");
		s.width = number(q, "width");
		s.height = number(q, "height");
		this.streams.put(s.id, s);
		OutputStream out = multipart(ex);
		String first = new StringBuilder("X-Stream: ").append(s.id).append("\r\n").toString();
		// iPEG: the picture each slot last sent, as the applet holds it, and its camera
		BufferedImage[] sent = new BufferedImage[17];
		int[] sentCamera = new int[17];
		int[] parts = new int[2];
		try {
			for (int ticks = 1; true; ticks++) {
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
					if (ipeg && sentCamera[slot] == camera && sent[slot].getWidth() == frame.getWidth() && sent[slot].getHeight() == frame.getHeight()) {
						int[] changed = changedBlocks(sent[slot], frame);
						if (changed.length == 0)
							continue;
						if (changed.length <= blocks(frame.getWidth()) * blocks(frame.getHeight()) / 2) {
							part(out, "image/ipeg", delta(sent[slot], frame, changed, quality, overlay(camera, time)), headers);
							parts[1]++;
							first = "";
							continue;
						}
					}
					part(out, "image/jpeg", jpeg(frame, quality, overlay(camera, time)), headers);
					sent[slot] = frame;
					sentCamera[slot] = camera;
					parts[0]++;
					first = "";
				}
				if (ipeg && ticks % RATE == 0) {
					System.out.println(new StringBuilder("Server: stream ").append(s.id).append(" sent ").append(parts[0]).append(" image/jpeg and ")
						.append(parts[1]).append(" image/ipeg parts").toString());
					parts = new int[2];
				}
				Thread.sleep(Math.max(10, 1000 / RATE - (System.currentTimeMillis() - tick)));
			}
		} finally {
			this.streams.remove(s.id);
		}
	}

	private Session session(Map<String, String> q, String key) {
		Session session = this.sessions.get(number(q, "ID"));
		return session != null && session.key == number(q, key) ? session : null;
	}

	/**
	 * A recorded session: Loading parts, then its frames as Image parts, the last as AtEnd; paused,
	 * the current frame again each second. A wrong ID or key gets one Invalid part.
	 */
	private void playback(HttpExchange ex, Map<String, String> q) throws IOException, InterruptedException {
		Session session = session(q, "key");
		OutputStream out = multipart(ex);
		if (session == null) {
			part(out, "image/jpeg", jpeg(loading(), 0, new byte[0]), "X-FrameType: Invalid\r\n");
			return;
		}
		synchronized (session) {
			session.loading = LOADING;
		}
		while (true) {
			StringBuilder headers = new StringBuilder("X-FrameType: ");
			byte[] data;
			synchronized (session) {
				if (session.loading > 0) {
					session.loading--;
					data = jpeg(loading(), number(q, "quality"), new byte[0]);
					headers.append("Loading\r\n");
				} else {
					LocalDateTime time = RECORDED.plusSeconds(session.frame);
					boolean atEnd = session.playing && session.frame == FRAMES;
					BufferedImage frame = draw(session.camera, time);
					data = jpeg(scale(frame, (int) (WIDTH * session.zoom), (int) (HEIGHT * session.zoom)), number(q, "quality"), overlay(session.camera, time));
					headers.append(atEnd ? "AtEnd" : "Image").append("\r\nX-FrameIndex: ").append(session.frame)
						.append("\r\nX-FrameTime: ").append(time.format(DateTimeFormatter.ofPattern("HHmmss"))).append("\r\n");
					session.playing &= !atEnd;
					session.frame += session.playing ? 1 : 0;
				}
				headers.append("X-FrameControl: ").append(session.released).append("\r\n").append(feedHeaders(session.camera));
			}
			part(out, "image/jpeg", data, headers.toString());
			synchronized (session) {
				session.wait(session.loading > 0 ? 200 : session.playing ? 100 : 1000);
			}
		}
	}

	/// A command to a session: play, pause, load..., zoom; each is acknowledged by its release key
	private void action(HttpExchange ex, Map<String, String> q) throws IOException {
		Session session = session(q, "Key");
		if (session == null) {
			reply(ex, 403);
			return;
		}
		String action = q.get("action");
		synchronized (session) {
			if (action.equals("play")) {
				session.frame = session.frame == FRAMES ? 1 : session.frame;
				session.playing = true;
			}
			if (action.equals("pause"))
				session.playing = false;
			if (action.startsWith("load")) {
				session.loading = LOADING;
				session.frame = 1;
				session.playing = false;
			}
			if (action.equals("zoom"))
				session.zoom = Double.parseDouble(q.get("zoomlevel"));
			session.released = Long.parseLong(q.get("ReleaseKey"));
			session.notifyAll();
		}
		reply(ex, 200);
	}

	/// The picture sent while a session's image list is compiled
	static BufferedImage loading() {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		g.drawString("Compiling image list...", 60, HEIGHT / 2);
		g.dispose();
		return image;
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
		g.drawString(new StringBuilder(name(camera)).append("  ").append(time.format(DateTimeFormatter.ofPattern("HH:mm:ss"))).toString(), 10, HEIGHT - 12);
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

	static int blocks(int pixels) {
		return (pixels + BLOCK - 1) / BLOCK;
	}

	/// The numbers of the blocks that differ, counting tiles from the bottom-left, row by row
	static int[] changedBlocks(BufferedImage last, BufferedImage frame) {
		int tx = blocks(frame.getWidth()), ty = blocks(frame.getHeight());
		int[] changed = new int[tx * ty];
		int count = 0;
		for (int block = 0; block < tx * ty; block++) {
			int x0 = block % tx * BLOCK, y0 = (ty - 1 - block / tx) * BLOCK;
			search:
			for (int y = y0; y < Math.min(y0 + BLOCK, frame.getHeight()); y++)
				for (int x = x0; x < Math.min(x0 + BLOCK, frame.getWidth()); x++)
					if (last.getRGB(x, y) != frame.getRGB(x, y)) {
						changed[count++] = block;
						break search;
					}
		}
		int[] numbers = new int[count];
		System.arraycopy(changed, 0, numbers, 0, count);
		return numbers;
	}

	/**
	 * A delta part: section 1, its 2-byte little-endian length and the block map, then section 0
	 * and a JPEG of the changed blocks packed into an iSize x iSize square from the bottom-left.
	 * The changed blocks are copied into last, which stays the picture the applet holds.
	 */
	static byte[] delta(BufferedImage last, BufferedImage frame, int[] changed, int quality, byte[] overlay) throws IOException {
		int tx = blocks(frame.getWidth()), ty = blocks(frame.getHeight());
		int iSize = (int) Math.ceil(Math.sqrt(changed.length));
		BufferedImage packed = new BufferedImage(iSize * BLOCK, iSize * BLOCK, BufferedImage.TYPE_3BYTE_BGR);
		for (int n = 0; n < changed.length; n++) {
			int x0 = changed[n] % tx * BLOCK, y0 = (ty - 1 - changed[n] / tx) * BLOCK;
			int w = Math.min(BLOCK, frame.getWidth() - x0), h = Math.min(BLOCK, frame.getHeight() - y0);
			int[] pixels = frame.getRGB(x0, y0, w, h, null, 0, w);
			packed.setRGB(n % iSize * BLOCK, (iSize - 1 - n / iSize) * BLOCK, w, h, pixels, 0, w);
			last.setRGB(x0, y0, w, h, pixels, 0, w);
		}
		byte[] map = blockMap(changed, tx * ty);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(new byte[] { 1, (byte) map.length, (byte) (map.length >> 8) });
		body.write(map);
		body.write(0);
		body.write(jpeg(packed, quality, overlay));
		return body.toByteArray();
	}

	/// The shorter block map: version 1, a list of block numbers, or version 2, run lengths
	static byte[] blockMap(int[] changed, int mapsize) {
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		boolean wide = changed[changed.length - 1] > 255;
		list.write(new byte[] { 1, BLOCK, (byte) (wide ? 1 : 0) }, 0, 3);
		boolean[] set = new boolean[mapsize];
		for (int block : changed) {
			set[block] = true;
			list.write(block);
			if (wide)
				list.write(block >> 8);
		}
		// runs of equal values; a run of one is a single 1 bit, a longer one 0 and its length
		int longest = 1;
		for (int start = 0, end; start < mapsize; start = end) {
			for (end = start; end < mapsize && set[end] == set[start]; end++);
			longest = Math.max(longest, end - start);
		}
		int width = 32 - Integer.numberOfLeadingZeros(longest);
		StringBuilder bits = new StringBuilder(Integer.toBinaryString(256 | width).substring(1)).append(set[0] ? '1' : '0');
		for (int start = 0, end; start < mapsize; start = end) {
			for (end = start; end < mapsize && set[end] == set[start]; end++);
			if (end - start == 1)
				bits.append('1');
			else
				bits.append('0').append(Integer.toBinaryString((1 << width) | (end - start)).substring(1));
		}
		bits.append('0').append(Integer.toBinaryString(1 << width).substring(1));
		byte[] runs = new byte[2 + (bits.length() + 7) / 8];
		runs[0] = 2;
		runs[1] = BLOCK;
		for (int n = 0; n < bits.length(); n++)
			if (bits.charAt(n) == '1')
				runs[2 + n / 8] |= 128 >> (n % 8);
		return runs.length < list.size() ? runs : list.toByteArray();
	}

	/// Starts a multipart body
	static OutputStream multipart(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", new StringBuilder("multipart/x-mixed-replace; boundary=").append(BOUNDARY).toString());
		ex.sendResponseHeaders(200, 0);
		return ex.getResponseBody();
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
