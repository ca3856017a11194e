import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A plain stand-in for the game's hiscore server, not the game's own server: it keeps the scores
 * submitted while it runs and answers in the protocol that OddNoseCanvas.submitScore and
 * readResponse speak. Start it with
 *
 *     java stubs/HiscoreServer.java 8080
 *
 * A request is GET ...?game=oddnose[&name=N&score=S&level=L][&no=bestRank][&userid=ID]. The
 * answer, in DataOutputStream's order: status byte (0 ok), user id int, rank int (the
 * submission's rank from 1, -1 for none, -2 when the rank sent as "no" is gone), table count
 * byte, table to show byte; per table (one per level with scores, best first, at most 10 rows):
 * name UTF, row count byte, row to highlight int (-1 none), first rank int; per row: name UTF,
 * score int. Before the first score is submitted a fetch is answered with status 1 alone, as there
 * is no table to show.
 */
public class HiscoreServer {

	static final class Entry {
		String name;
		int score, level, user;
	}

	static final List<Entry> entries = new ArrayList<Entry>();
	static int lastUser;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", HiscoreServer::handle);
		server.start();
		System.out.println("Hiscore stand-in on http://localhost:" + port + "/hiscore?game=oddnose");
	}

	static void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		try {
			body = answer(query(exchange.getRequestURI().getRawQuery()));
		} catch (RuntimeException e) {
			body = new byte[] {1};
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return q;
	}

	static synchronized byte[] answer(Map<String, String> q) throws IOException {
		int user = q.containsKey("userid") ? Integer.parseInt(q.get("userid")) : lastUser + 1;
		Entry submitted = null;
		if (q.containsKey("name")) {
			submitted = new Entry();
			// The game sends spaces as '_'
			submitted.name = q.get("name").replace('_', ' ');
			submitted.score = Integer.parseInt(q.get("score"));
			submitted.level = Integer.parseInt(q.get("level"));
			submitted.user = user;
			entries.add(submitted);
		}

		// One table per level with scores, best first; equal scores keep the order they came in
		TreeMap<Integer, List<Entry>> tables = new TreeMap<Integer, List<Entry>>();
		for (Entry e : entries) {
			tables.computeIfAbsent(e.level, k -> new ArrayList<Entry>()).add(e);
		}
		for (List<Entry> table : tables.values()) {
			table.sort((a, b) -> b.score - a.score);
		}
		if (tables.isEmpty()) {
			// Nothing to show yet: the game stays where it is
			return new byte[] {1};
		}
		lastUser = Math.max(lastUser, user);

		int rank = -1, show = 0;
		if (submitted != null) {
			rank = tables.get(submitted.level).indexOf(submitted) + 1;
			show = new ArrayList<Integer>(tables.keySet()).indexOf(submitted.level);
		} else if (q.containsKey("no") && !hasEntry(user)) {
			rank = -2;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeInt(user);
		out.writeInt(rank);
		out.writeByte(tables.size());
		out.writeByte(show);
		for (Map.Entry<Integer, List<Entry>> table : tables.entrySet()) {
			List<Entry> rows = table.getValue();
			int count = Math.min(10, rows.size()), highlight = -1;
			for (int i = 0; i < count && highlight < 0; i++) {
				Entry e = rows.get(i);
				if (submitted != null ? e == submitted : e.user == user) {
					highlight = i;
				}
			}
			out.writeUTF(String.valueOf(table.getKey()));
			out.writeByte(count);
			out.writeInt(highlight);
			out.writeInt(1);
			for (int i = 0; i < count; i++) {
				out.writeUTF(rows.get(i).name);
				out.writeInt(rows.get(i).score);
			}
		}
		return bytes.toByteArray();
	}

	static boolean hasEntry(int user) {
		for (Entry e : entries) {
			if (e.user == user) {
				return true;
			}
		}
		return false;
	}
}
