// A plain stand-in for the scoring server, which can't be had; it is not the real service.
// It answers POST <any prefix>/services/hybrid/<method> on 127.0.0.1 for the four methods ScoreSync
// calls (createAccount, login, reportStats, getLeaderBoard), with the fields in the order of
// ScoreSync.run(), and keeps everything in memory. Run: java stubs/ScoreServer.java [port] (8080).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScoreServer {
	static class Account {
		String phone, password;
		int count, sum;
	}

	static class Table {
		int key;
		boolean descending;
		Map<String, int[]> best = new LinkedHashMap<String, int[]>();
	}

	/** Accounts by name; tokens to names; tables ("T-0"...) with each player's best row. */
	static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	static final Map<String, String> tokens = new HashMap<String, String>();
	static final Map<String, Table> tables = new HashMap<String, Table>();
	static final Random random = new SecureRandom();
	static final Pattern TABLE = Pattern.compile("\"(T-\\d+)\":\\{\"key\":\"T-\\d+-C-(\\d+)\",\"order\":\"(\\w)\",\"table\":\\[((?:\\{[^}]*\\},?)*)\\]\\}");
	static final Pattern CELL = Pattern.compile("\\[(-?\\d+)\\]");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Score stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts the stand-in on loopback; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ScoreServer::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int at = path.lastIndexOf("/services/hybrid/");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("POST".equals(exchange.getRequestMethod()) && at >= 0) {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			// client id, platform id, MIDlet-Version
			in.readUTF();
			in.readUTF();
			in.readUTF();
			synchronized (accounts) {
				answer(path.substring(at + 17), in, new DataOutputStream(body));
			}
		}
		exchange.sendResponseHeaders(body.size() > 0 ? 200 : 404, body.size() > 0 ? body.size() : -1);
		OutputStream out = exchange.getResponseBody();
		body.writeTo(out);
		out.close();
	}

	static void answer(String method, DataInputStream in, DataOutputStream out) throws IOException {
		if (method.equals("createAccount")) {
			// name, phone, then language, locale, game id and "yes", which the stand-in does not need
			String name = in.readUTF(), phone = in.readUTF();
			if (accounts.containsKey(name)) {
				error(out, 1, "The name " + name + " is taken.");
				return;
			}
			Account account = new Account();
			account.phone = phone;
			account.password = "" + (1000 + random.nextInt(9000));
			accounts.put(name, account);
			System.out.println("SMS to " + phone + ": " + name + ", your password is " + account.password);
			out.writeInt(0);
		} else if (method.equals("login")) {
			// name, password, game id
			String name = in.readUTF(), password = in.readUTF();
			Account account = accounts.get(name);
			if (account == null || !account.password.equals(password)) {
				error(out, 2, "Wrong name or password.");
				return;
			}
			String token = Long.toHexString(random.nextLong());
			tokens.put(token, name);
			out.writeInt(0);
			out.writeUTF(token);
		} else if (method.equals("reportStats") || method.equals("getLeaderBoard")) {
			String name = tokens.get(in.readUTF());
			if (name == null) {
				error(out, 3, "Unknown session, please log in again.");
				return;
			}
			Account account = accounts.get(name);
			if (method.equals("reportStats")) {
				// reports sent with this token, then count and sum of the level -1 scores, then the JSON
				in.readInt();
				account.count += in.readInt();
				account.sum += in.readInt();
				keepBest(name, in.readUTF());
				out.writeInt(0);
				return;
			}
			// rows per table, 1 (meaning unknown, ignored), first and last level
			int rows = in.readInt();
			in.readInt();
			int first = in.readInt(), last = in.readInt();
			Table summary = new Table();
			summary.descending = true;
			for (Map.Entry<String, Account> e : accounts.entrySet())
				if (e.getValue().count > 0)
					summary.best.put(e.getKey(), new int[]{e.getValue().sum});
			List<String> ranked = rank(summary);
			out.writeInt(0);
			out.writeUTF(accounts.size() + " accounts on the stand-in score server.");
			out.writeInt(account.count);
			out.writeInt(account.sum);
			out.writeInt(ranked.indexOf(name) + 1);
			out.writeInt(ranked.size());
			for (int level = first; level <= last; level++) {
				Table table = tables.get("T-" + level);
				writeTable(out, table == null ? new Table() : table, name, rows);
			}
			writeTable(out, summary, name, rows);
			out.writeBoolean(false);
		} else {
			error(out, 4, "Unknown method " + method + ".");
		}
	}

	static void error(DataOutputStream out, int code, String message) throws IOException {
		out.writeInt(code);
		out.writeUTF(message);
	}

	/** Keeps each table's row when its key column beats the player's best so far. */
	static void keepBest(String name, String json) {
		Matcher t = TABLE.matcher(json);
		while (t.find()) {
			Table table = tables.get(t.group(1));
			if (table == null)
				tables.put(t.group(1), table = new Table());
			table.key = Integer.parseInt(t.group(2));
			table.descending = t.group(3).equals("d");
			List<Integer> cells = new ArrayList<Integer>();
			for (Matcher c = CELL.matcher(t.group(4)); c.find(); )
				cells.add(Integer.valueOf(c.group(1)));
			int[] row = new int[cells.size()];
			for (int i = 0; i < row.length; i++)
				row[i] = cells.get(i);
			int[] old = table.best.get(name);
			if (old == null || (table.descending ? row[table.key] > old[table.key] : row[table.key] < old[table.key]))
				table.best.put(name, row);
		}
	}

	static List<String> rank(final Table table) {
		List<String> names = new ArrayList<String>(table.best.keySet());
		names.sort((a, b) -> {
			int d = Integer.compare(table.best.get(b)[table.key], table.best.get(a)[table.key]);
			return table.descending ? d : -d;
		});
		return names;
	}

	/** true, rows, cols, number of players, the player's rank (0: none), then rank, name, values per row: the top rows and the player's own. */
	static void writeTable(DataOutputStream out, Table table, String name, int top) throws IOException {
		List<String> ranked = rank(table);
		List<Integer> shown = new ArrayList<Integer>();
		for (int i = 0; i < ranked.size(); i++)
			if (i < top || ranked.get(i).equals(name))
				shown.add(i);
		int cols = ranked.isEmpty() ? 2 : 2 + table.best.get(ranked.get(0)).length;
		out.writeBoolean(true);
		out.writeInt(shown.size());
		out.writeInt(cols);
		out.writeInt(ranked.size());
		out.writeInt(ranked.indexOf(name) + 1);
		for (int i : shown) {
			int[] row = table.best.get(ranked.get(i));
			out.writeUTF("" + (i + 1));
			out.writeUTF(ranked.get(i));
			for (int j = 0; j < cols - 2; j++)
				out.writeUTF("" + row[j]);
		}
	}
}
