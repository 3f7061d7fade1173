/*
 * Serves three loopback sockets, and start must be called before any port getter means anything.
 * start loads Data and then reads back the bound ports, so a port of 0 gets a free one. Line and
 * push connections share accept and serve, each client on its own pooled thread. serve treats each
 * line as a gzip exchange, a broadcast subscription, a broadcast source relayed until the source
 * closes, a relay command, or a request. A request is split into words or decoded from a JSON
 * array and answered by Data. The HTTP server answers from Data.page or from files under the data
 * folder. listeners is shared across threads under its own lock and copied before sending. A
 * heartbeat thread sends "+" to text-channel listeners. stop closes the sockets, the HTTP server,
 * every connection and the pool.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the app's own server (line protocol on ipAdd:port, HTTP on ipAdd+httpport, the push
 * server on port 2195). It answers from the plain files in its data folder and from what clients send.
 * The formats are described in PROTOCOL.md beside this file.
 */
public class StubServer {

	final File dir;
	private int linePort, httpPort, pushPort;
	private ServerSocket lineSS, pushSS;
	private HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean running;
	/** broadcast channel -> listening connections */
	final Map<String, List<Conn>> listeners = new HashMap<>();
	/** every open client connection, closed by stop() */
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	final Data data;

	/** the loopback address the sockets bind to; tests give each server its own 127.0.0.N so HTTP can keep port 80 */
	private final InetAddress host;

	public StubServer(File dataDir, int linePort, int httpPort, int pushPort) {
		this(dataDir, "127.0.0.1", linePort, httpPort, pushPort);
	}

	public StubServer(File dataDir, String host, int linePort, int httpPort, int pushPort) {
		try {
			this.host = InetAddress.getByName(host);
		} catch (IOException e) {
			throw new IllegalArgumentException(host, e);
		}
		this.dir = dataDir;
		this.linePort = linePort;
		this.httpPort = httpPort;
		this.pushPort = pushPort;
		this.data = new Data(this);
	}

	public static void main(String[] args) throws Exception {
		File d = new File(args.length > 0 ? args[0] : "stubs/server/data");
		StubServer s = new StubServer(d, args.length > 1 ? Integer.parseInt(args[1]) : 7001,
				args.length > 2 ? Integer.parseInt(args[2]) : 80, args.length > 3 ? Integer.parseInt(args[3]) : 2195);
		s.start();
		System.out.println("stub server: line " + s.getLinePort() + ", http " + s.getHttpPort() + ", push "
				+ s.getPushPort() + ", data " + d.getAbsolutePath());
	}

	public void start() throws IOException {
		data.load();
		running = true;
		lineSS = new ServerSocket(linePort, 50, host);
		linePort = lineSS.getLocalPort();
		pushSS = new ServerSocket(pushPort, 50, host);
		pushPort = pushSS.getLocalPort();
		http = HttpServer.create(new InetSocketAddress(host, httpPort), 50);
		http.createContext("/", this::http);
		http.setExecutor(pool);
		http.start();
		httpPort = http.getAddress().getPort();
		for (ServerSocket ss : new ServerSocket[] { lineSS, pushSS })
			pool.execute(() -> accept(ss));
		pool.execute(this::heartbeats);
	}

	public void stop() {
		running = false;
		for (ServerSocket ss : new ServerSocket[] { lineSS, pushSS })
			try {
				if (ss != null)
					ss.close();
			} catch (IOException e) {
			}
		if (http != null)
			http.stop(0);
		for (Conn c : conns)
			c.close();
		pool.shutdownNow();
	}

	/** pushes news item aid on the news channel (as the real server does when a news item is published) */
	public boolean pushNews(String aid) {
		return data.pushNews(aid);
	}

	/** ends a user's session as the real server's kick-out does: the security code is dropped and "-400" sent */
	public void kick(long uid) {
		data.kick("" + uid);
	}

	public int getLinePort() {
		return linePort;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public int getPushPort() {
		return pushPort;
	}

	private void accept(ServerSocket ss) {
		while (running) {
			try {
				Conn c = new Conn(ss.accept());
				pool.execute(() -> serve(c));
			} catch (IOException e) {
				if (!running)
					return;
			}
		}
	}

	/** heartbeat lines "+" to every listener of a text channel (audio channels carry frames only) */
	private void heartbeats() {
		while (running) {
			try {
				Thread.sleep(Long.getLong("stub.heartbeat", 30000));
			} catch (InterruptedException e) {
				return;
			}
			for (Map.Entry<String, List<Conn>> e : snapshot().entrySet())
				if (!e.getKey().startsWith("user_audio_"))
					for (Conn c : e.getValue())
						c.send("+");
		}
	}

	Map<String, List<Conn>> snapshot() {
		synchronized (listeners) {
			Map<String, List<Conn>> m = new HashMap<>();
			for (Map.Entry<String, List<Conn>> e : listeners.entrySet())
				m.put(e.getKey(), new ArrayList<>(e.getValue()));
			return m;
		}
	}

	/** sends one line to every listener of a channel; returns how many got it */
	int relay(String chan, String line) {
		List<Conn> l;
		synchronized (listeners) {
			l = listeners.containsKey(chan) ? new ArrayList<>(listeners.get(chan)) : new ArrayList<>();
		}
		for (Conn c : l)
			c.send(line);
		return l.size();
	}

	private void serve(Conn c) {
		conns.add(c);
		try {
			String line;
			while ((line = c.readLine()) != null) {
				if (line.isEmpty())
					continue;
				if (line.startsWith("regzip ")) {
					c.sendGzip(reply(c, line.substring(7)));
				} else if (line.startsWith("gzip ")) {
					int n = Integer.parseInt(line.substring(5).trim());
					c.send("+");
					byte[] b = c.readBytes(n);
					String req = new String(new GZIPInputStream(new ByteArrayInputStream(b)).readAllBytes(),
							StandardCharsets.UTF_8).trim();
					c.send(reply(c, req));
				} else if (line.startsWith("listenbroadcast ")) {
					String chan = line.substring(16).trim();
					c.send("+");
					synchronized (listeners) {
						listeners.computeIfAbsent(chan, k -> new CopyOnWriteArrayList<>()).add(c);
					}
					c.channel = chan;
					data.listening(c, chan);
				} else if (line.startsWith("createbroadcast ")) {
					String chan = line.substring(16).trim();
					c.send("+");
					String frame;
					while ((frame = c.readLine()) != null)
						relay(chan, frame);
					return;
				} else if (line.startsWith("sendcmdbc ")) {
					String[] p = line.split(" ", 3);
					int n = relay(p[1], p.length > 2 ? p[2] : "");
					c.send("+" + n);
				} else {
					String r = reply(c, line);
					if (r != null)
						c.send(r);
				}
			}
		} catch (Exception e) {
			// a broken connection ends this client only
			if (Boolean.getBoolean("stub.debug"))
				e.printStackTrace();
		} finally {
			synchronized (listeners) {
				if (c.channel != null && listeners.containsKey(c.channel))
					listeners.get(c.channel).remove(c);
			}
			data.gone(c);
			conns.remove(c);
			c.close();
		}
	}

	/** one request line (a JSON array, or plain words) -> one reply line */
	private String reply(Conn c, String line) throws IOException {
		List<String> a = new ArrayList<>();
		List<Object> arr = line.startsWith("[") ? Json.arr(line) : null;
		if (arr == null) {
			for (String w : line.trim().split(" "))
				a.add(w);
		} else {
			for (Object o : arr)
				a.add(dec(o));
		}
		return data.answer(c, a);
	}

	static String dec(Object o) {
		if (o == null)
			return "";
		if (o instanceof Double && ((Double) o) == Math.rint((Double) o))
			return String.valueOf(((Double) o).longValue());
		if (!(o instanceof String))
			return Json.str(o);
		try {
			return URLDecoder.decode((String) o, "UTF-8");
		} catch (Exception e) {
			return (String) o;
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void http(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("application/x-www-form-urlencoded"))
				q.putAll(query(new String(body, StandardCharsets.ISO_8859_1)));
			q.putIfAbsent("Host", ex.getRequestHeaders().getFirst("Host"));
			Object[] r = data.page(path, q, ct, body, ex.getRequestHeaders().getFirst("Cookie"));
			if (r == null) {
				File f = data.served(path).getCanonicalFile();
				if (!f.getPath().startsWith(dir.getCanonicalPath() + File.separator) || !f.isFile()
						|| f.getParentFile().equals(dir.getCanonicalFile())) {
					send(ex, 404, "text/plain", "not found".getBytes());
					return;
				}
				String n = f.getName().toLowerCase();
				String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg"
						: n.endsWith(".gif") ? "image/gif" : n.endsWith(".mp4") ? "video/mp4"
						: n.endsWith(".apk") ? "application/vnd.android.package-archive"
						: n.endsWith(".txt") ? "text/plain; charset=utf-8" : n.endsWith(".html") ? "text/html; charset=utf-8"
						: "application/octet-stream";
				send(ex, 200, type, Files.readAllBytes(f.toPath()));
				return;
			}
			int code = r.length > 2 ? (Integer) r[0] : 200;
			send(ex, code, (String) r[r.length - 2], r[r.length - 1].toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null)
			return m;
		for (String p : raw.split("&")) {
			if (p.isEmpty())
				continue;
			int e = p.indexOf('=');
			m.put(dec(e < 0 ? p : p.substring(0, e)), e < 0 ? "" : dec(p.substring(e + 1)));
		}
		return m;
	}

	// ---------------------------------------------------------------- connections

	/** one client connection: lines in (NUL bytes ignored), lines out */
	static class Conn {
		final Socket s;
		final InputStream in;
		final OutputStream out;
		String channel;
		String uid;

		Conn(Socket s) throws IOException {
			this.s = s;
			this.in = new java.io.BufferedInputStream(s.getInputStream());
			this.out = s.getOutputStream();
		}

		String readLine() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != '\n') {
				if (c < 0)
					return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
				if (c != 0 && c != '\r')
					b.write(c);
			}
			return b.toString(StandardCharsets.UTF_8);
		}

		byte[] readBytes(int n) throws IOException {
			byte[] b = in.readNBytes(n);
			if (b.length < n)
				throw new IOException("short read");
			return b;
		}

		synchronized void send(String line) {
			write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		}

		synchronized void sendGzip(String line) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (GZIPOutputStream g = new GZIPOutputStream(b)) {
				g.write(line.getBytes(StandardCharsets.UTF_8));
			}
			write(("+ " + b.size() + "\r\n").getBytes(StandardCharsets.UTF_8));
			write(b.toByteArray());
		}

		synchronized void write(byte[] b) {
			try {
				out.write(b);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
