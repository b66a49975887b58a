/*
 * Stand-in for the outside servers that the app's data names: the YouTube channel's Atom feed
 * (built from stubs/data/youtube_feed.tsv), a remote audio file, and a Shoutcast radio stream with
 * its v1 status page, whose counts are the server's own live counts. It listens on 127.0.0.1 only,
 * at the port that the stubserver.port setting chooses (default 8765), and is used by the README's
 * start and by the tests. Run alone with: java -cp target/classes stubserver.StubServer
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves on the loopback address an Atom video feed built from a tab-separated data file, a
 * generated MP3 file, a Shoutcast-style stream and its status page, and a 404 for any other path.
 * start keeps one server per class loader and first stops a copy from another loader through the
 * Runnable kept in the system properties. Tests can replace any path's response with setRoute and
 * read per-path request counts, and reset clears both.
 */
public final class StubServer
{
	public static final int DEFAULT_PORT = 8765;
	private static final int MAX_LISTENERS = 32;
	private static final int BITRATE = 128;
	private static final String SONG = "Mivorio Radio - Night Drive";
	private static final int STREAM_SECONDS = 60;
	// A 1x1 GIF: the placeholder thumbnail of every video.
	private static final byte[] THUMBNAIL = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 63, 81, -75, -1, -1, -1,
		33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};
	private static StubServer running;

	private final HttpServer server;
	private final Map<String, Object[]> routes = new ConcurrentHashMap<String, Object[]>();
	private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<String, AtomicInteger>();
	private final Set<String> uniqueListeners = new HashSet<String>();
	private int currentListeners;
	private int peakListeners;

	public static int port()
	{
		return Integer.getInteger("stubserver.port", DEFAULT_PORT);
	}

	/** Starts the server, or returns the one already running. */
	public static synchronized StubServer start() throws IOException
	{
		if (running == null)
		{
			// A copy started by another class loader (another Robolectric sandbox) holds the port: stop it.
			Object other = System.getProperties().get("stubserver.stop");
			if (other instanceof Runnable) ((Runnable) other).run();
			running = new StubServer();
			final StubServer started = running;
			System.getProperties().put("stubserver.stop", (Runnable) () -> started.stop());
		}
		return running;
	}

	private StubServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 16);
		server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; }));
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Serves bytes at path (the query is ignored) instead of what the server makes; null bytes drop the override. */
	public void setRoute(String path, String contentType, byte[] bytes)
	{
		if (bytes == null) routes.remove(path); else routes.put(path, new Object[] {contentType, bytes});
	}

	public void reset()
	{
		routes.clear();
		requests.clear();
	}

	public int requestCount(String path)
	{
		AtomicInteger count = requests.get(path);
		return count == null ? 0 : count.get();
	}

	public synchronized void stop()
	{
		server.stop(0);
		synchronized (StubServer.class)
		{
			if (running == this) running = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
		try
		{
			Object[] route = routes.get(path);
			if (route != null) send(exchange, 200, (String) route[0], (byte[]) route[1]);
			else if (path.equals("/audio/sample.mp3")) send(exchange, 200, "audio/mpeg", audio(64 * 1024));
			else if (path.equals("/page.html")) send(exchange, 200, "text/html; charset=utf-8", "<html><body><p>Not audio.</p></body></html>".getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/7.html")) send(exchange, 200, "text/html", status().getBytes(StandardCharsets.US_ASCII));
			else if (path.equals("/stream")) stream(exchange);
			else if (path.equals("/feeds/videos.xml")) send(exchange, 200, "application/atom+xml; charset=utf-8", feed().getBytes(StandardCharsets.UTF_8));
			else if (path.startsWith("/thumb/")) send(exchange, 200, "image/gif", THUMBNAIL);
			else send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
		}
		finally
		{
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) exchange.getResponseBody().write(body);
	}

	/** MPEG-1 layer III frame headers (128 kbit/s, 44.1 kHz) with silent frames between them. */
	private static byte[] audio(int length)
	{
		byte[] data = new byte[length];
		for (int i = 0; i + 4 <= length; i += 417)
		{
			data[i] = (byte) 0xFF;
			data[i + 1] = (byte) 0xFB;
			data[i + 2] = (byte) 0x90;
			data[i + 3] = (byte) 0x64;
		}
		return data;
	}

	private synchronized String status()
	{
		// The second field, the stream status, is fixed at 1, and the maximum, bitrate and song
		// title are constants, where a Shoutcast v1 server reports its live values.
		return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
			+ "," + BITRATE + "," + SONG + "</body></html>";
	}

	private void stream(HttpExchange exchange) throws IOException
	{
		synchronized (this)
		{
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
				+ " " + exchange.getRequestHeaders().getFirst("User-Agent"));
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", "Mivorio Radio");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			byte[] second = audio(BITRATE * 1000 / 8);
			// The stream ends after STREAM_SECONDS (60) one-second chunks of silent frames, while
			// a real Shoutcast stream keeps sending until the listener leaves.
			for (int i = 0; i < STREAM_SECONDS; i++)
			{
				out.write(second);
				out.flush();
				Thread.sleep(1000);
			}
		}
		catch (IOException | InterruptedException listenerLeft)
		{
			// The listener closed the connection.
		}
		finally
		{
			synchronized (this)
			{
				currentListeners--;
			}
		}
	}

	private String feed() throws IOException
	{
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("stubserver.data", "stubs/data"), "youtube_feed.tsv"), StandardCharsets.UTF_8);
		lines.removeIf(line -> line.startsWith("#") || line.trim().isEmpty());
		String[] channel = lines.get(0).split("\t");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">\n"
			+ " <id>yt:channel:" + escape(channel[0]) + "</id>\n <yt:channelId>" + escape(channel[0]) + "</yt:channelId>\n"
			+ " <title>" + escape(channel[1]) + "</title>\n"
			+ " <link rel=\"alternate\" href=\"https://www.youtube.com/channel/" + escape(channel[0]) + "\"/>\n");
		for (String line : lines.subList(1, lines.size()))
		{
			String[] video = line.split("\t");
			String id = escape(video[0]);
			String title = escape(video[2]);
			xml.append(" <entry>\n  <id>yt:video:").append(id).append("</id>\n  <yt:videoId>").append(id).append("</yt:videoId>\n")
				.append("  <yt:channelId>").append(escape(channel[0])).append("</yt:channelId>\n")
				.append("  <title>").append(title).append("</title>\n")
				.append("  <link rel=\"alternate\" href=\"https://www.youtube.com/watch?v=").append(id).append("\"/>\n")
				.append("  <published>").append(escape(video[1])).append("</published>\n  <updated>").append(escape(video[1])).append("</updated>\n")
				.append("  <media:group>\n   <media:title>").append(title).append("</media:title>\n")
				.append("   <media:thumbnail url=\"").append(url("/thumb/" + id + ".gif")).append("\" width=\"480\" height=\"360\"/>\n")
				.append("   <media:description>").append(escape(video[3])).append("</media:description>\n  </media:group>\n </entry>\n");
		}
		return xml.append("</feed>\n").toString();
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws Exception
	{
		StubServer server = start();
		System.out.println("stub server on " + server.url("/"));
		Thread.currentThread().join();
	}
}
