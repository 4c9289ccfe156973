/*
 * Unlike a real SHOUTcast server, the /7.html status always reports 1 as the stream status. Its
 * song title is picked from the folder by the wall clock and changes each minute, rather than
 * coming from what /stream sends, which is only silent frames.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the media servers that the app's remote tracks, live stream and feed live on. It
 * serves, on this machine only:
 *   /audio/NAME  the .mp3 files of a folder;
 *   /stream      a live MP3 stream of silent frames, paced in real time, for at most ten minutes;
 *   /7.html      the SHOUTcast v1 status line of that stream: current listeners, status, peak,
 *                max, unique listeners, bitrate, song title;
 *   /feed.xml    an RSS feed with one item per .mp3 file of the folder.
 * Run: java stubs/mediaserver/MediaServer.java PORT [FOLDER]   (FOLDER defaults to stubs/media)
 */
public final class MediaServer
{
	private static final int MAX_LISTENERS= 32;
	private static final int BITRATE= 128;
	private static final byte[] SILENT_FRAME= new byte[417];

	static
	{
		// MPEG-1 Layer III, 128 kbps, 44.1 kHz, no padding: 417 bytes, 26 ms of silence
		SILENT_FRAME[0]= (byte) 0xFF;
		SILENT_FRAME[1]= (byte) 0xFB;
		SILENT_FRAME[2]= (byte) 0x90;
		SILENT_FRAME[3]= (byte) 0x44;
	}

	private final File folder;
	private final Set<String> uniqueListeners= new HashSet<>();
	private int listeners;
	private int peakListeners;
	private HttpServer server;

	public MediaServer(File folder)
	{
		this.folder= folder;
	}

	/** Starts serving on the loopback address; port 0 picks a free one. Returns the port. */
	public int start(int port) throws IOException
	{
		server= HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/audio/", this::audio);
		server.createContext("/stream", this::stream);
		server.createContext("/7.html", this::status);
		server.createContext("/feed.xml", this::feed);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private File[] tracks()
	{
		File[] files= folder.listFiles((dir, name) -> name.endsWith(".mp3"));
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	private void audio(HttpExchange exchange) throws IOException
	{
		String name= exchange.getRequestURI().getPath().substring("/audio/".length());
		File file= new File(folder, name);
		if (name.contains("/") || ! name.endsWith(".mp3") || ! file.isFile())
		{
			send(exchange, 404, "text/plain", "Not found");
			return;
		}
		send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
	}

	private void stream(HttpExchange exchange) throws IOException
	{
		synchronized (this)
		{
			++ listeners;
			peakListeners= Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-br", Integer.toString(BITRATE));
		exchange.sendResponseHeaders(200, 0);
		long end= System.currentTimeMillis() + 10 * 60 * 1000;
		try (OutputStream out= exchange.getResponseBody())
		{
			while (System.currentTimeMillis() < end)
			{
				out.write(SILENT_FRAME);
				out.flush();
				Thread.sleep(26);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The listener left
		}
		finally
		{
			synchronized (this)
			{
				-- listeners;
			}
		}
	}

	private void status(HttpExchange exchange) throws IOException
	{
		File[] files= tracks();
		String song= files.length == 0 ? "" : files[(int) (System.currentTimeMillis() / 60000 % files.length)].getName();
		String line;
		synchronized (this)
		{
			line= listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + ","
				+ song.replace(".mp3", "");
		}
		send(exchange, 200, "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>");
	}

	private void feed(HttpExchange exchange) throws IOException
	{
		String base= "http://" + exchange.getRequestHeaders().getFirst("Host");
		StringBuilder xml= new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Feed</title>\n");
		for (File file : tracks())
		{
			String title= file.getName().replace(".mp3", "");
			xml.append("<item><title>").append(title).append("</title><description>").append(file.length())
				.append(" bytes</description><enclosure url=\"").append(base).append("/audio/").append(file.getName())
				.append("\" length=\"").append(file.length()).append("\" type=\"audio/mpeg\"/></item>\n");
		}
		xml.append("</channel></rss>\n");
		send(exchange, 200, "application/rss+xml", xml.toString());
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException
	{
		send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out= exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		int port= args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File folder= new File(args.length > 1 ? args[1] : "stubs/media");
		new MediaServer(folder).start(port);
		System.out.println("Media server on http://localhost:" + port + "/ serving " + folder);
	}
}
