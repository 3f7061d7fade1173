package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own server: its data (read from the plain files of the data folder, changed
 * in memory by what clients send) and the answers it computes from them.
 */
class Data {
	final StubServer srv;
	Map<String, Object> config;

	Data(StubServer srv) {
		this.srv = srv;
	}

	Object read(String name) throws IOException {
		return Json.parse(new String(Files.readAllBytes(new File(srv.dir, name).toPath()), StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	void load() throws IOException {
		config = (Map<String, Object>) read("config.json");
	}

	String cfg(String k) {
		Object v = config.get(k);
		return v == null ? "" : v.toString();
	}

	/** line protocol: the answer to one request (elements already URL-decoded) */
	String answer(StubServer.Conn c, List<String> a) throws IOException {
		String cmd = a.isEmpty() ? "" : a.get(0);
		switch (cmd) {
		case "indexlogo":
			return new File(srv.dir, cfg("indexlogo")).isFile() ? cfg("indexlogo") : "";
		default:
			return "-100";
		}
	}

	/** a connection starts listening to a broadcast channel */
	void listening(StubServer.Conn c, String chan) {
	}

	/** a connection has closed */
	void gone(StubServer.Conn c) {
	}

	void closeAll() {
	}

	/** HTTP: {content type, body} of a computed page, or null for a static file */
	Object[] page(String path, Map<String, String> q, String ct, byte[] body) {
		return null;
	}
}
