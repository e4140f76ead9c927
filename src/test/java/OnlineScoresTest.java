import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The online score screens of ScoreSync against the stand-in score server (stubs/ScoreServer.java),
 * driven through the soft keys and text fields as a player would.
 */
public class OnlineScoresTest {
	static HttpServer server;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		server = ScoreServer.start(0);
		port = server.getAddress().getPort();
		File jad = File.createTempFile("online", ".jad");
		jad.deleteOnExit();
		Files.write(jad.toPath(), (new String(Files.readAllBytes(Paths.get("Donald.jad")), "UTF-8") + "Score-Server: http://127.0.0.1:" + port + "/\n").getBytes("UTF-8"));
		Emulator.start(jad.getPath());
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/** Back to the main menu. */
	@After
	public void leave() {
		for (int i = 0; i < 5 && Renderer.getDisplayState() == 2; i++)
			Emulator.press(-7);
	}

	@Test
	public void createAccountKeepsNameAndPhone() throws Exception {
		openScores();
		assertEquals(norm(ImageStore.formatText(86, new String[] { "ANNA" })), createAccount("ANNA"));
		assertEquals("+44 4", ScoreServer.accounts.get("ANNA").phone);
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		openScores();
		createAccount("BEN");
		logIn("BEN", "wrong");
		shown(7);
		assertEquals(norm(ImageStore.text(81) + " Wrong name or password."), text());
	}

	@Test
	public void loginReportsTheScoreAndShowsItsRank() throws Exception {
		ScoreServer.keepBest("DORA", "{\"T-0\":{\"key\":\"T-0-C-0\",\"order\":\"d\",\"table\":[{\"T-0-C-0\":[99]}]}}");
		openScores();
		createAccount("CARL");
		Emulator.midlet.highscores.recordScore(0, new int[] { 4321 }, null);
		logIn("CARL", ScoreServer.accounts.get("CARL").password);
		shown(-3);
		select(0);
		shown(4);
		String table = text();
		assertTrue(table, table.startsWith("1. CARL: 4321 2. DORA: 99 "));
		assertTrue(table, table.contains(ImageStore.formatText(95, new String[] { "1", "2" })));
	}

	@Test
	public void aCancelledRequestLeavesTheNextOneAlone() throws Exception {
		openScores();
		CountDownLatch held = new CountDownLatch(1);
		server.removeContext("/");
		server.createContext("/", exchange -> {
			try {
				held.await();
			} catch (InterruptedException e) {}
			ScoreServer.handle(exchange);
		});
		try {
			// the log-in waits for the server; it is cancelled and a new account asked for
			logIn("GUS", "1234");
			shown(3);
			Emulator.press(-7);
			shown(-1);
			sendScoreAs(0);
			enter(83, "HAL");
			enter(105, "+44 3");
			held.countDown();
			shown(8);
			assertEquals(norm(ImageStore.formatText(86, new String[] { "HAL" })), text());
			Emulator.press(-6);
		} finally {
			held.countDown();
			server.removeContext("/");
			server.createContext("/", ScoreServer::handle);
		}
	}

	@Test
	public void noServerShowsTheConnectionError() throws Exception {
		openScores();
		server.stop(0);
		try {
			logIn("EVE", "1234");
			shown(7);
			assertEquals(norm(ImageStore.text(81)), text());
		} finally {
			server = ScoreServer.start(port);
		}
	}

	/** Main menu, High scores; an account the phone keeps is reset first. */
	static void openScores() throws Exception {
		assertTrue(Emulator.waitForDisplay(0));
		select(5);
		shown(-1);
		if (!((String[]) field(ScoreSync.class, "texts"))[3].equals("")) {
			select(2);
			shown(5);
			Emulator.press(-6);
			shown(-1);
		}
	}

	/** From the score menu: Send score, New account, name, phone; returns the notice, back at the menu. */
	static String createAccount(String name) throws Exception {
		sendScoreAs(0);
		enter(83, name);
		enter(105, "+44 " + name.length());
		shown(8);
		String notice = text();
		Emulator.press(-6);
		shown(-1);
		return notice;
	}

	/** From the score menu: Send score, Log in, name, password; the request runs. */
	static void logIn(String name, String password) throws Exception {
		sendScoreAs(1);
		enter(82, name);
		enter(84, password);
	}

	/** Send score without a token: the notice, then New account (row 0) or Log in (row 1), then its notice. */
	static void sendScoreAs(int row) throws Exception {
		select(1);
		shown(8);
		Emulator.press(-6);
		shown(-2);
		select(row);
		shown(8);
		Emulator.press(-6);
	}

	static void select(int row) {
		Renderer.cursor = row;
		Emulator.press(-6);
	}

	static void enter(int prompt, String text) throws Exception {
		shown(-4);
		assertEquals(prompt, state()[14]);
		Renderer.setStatus(0, text);
		Emulator.press(-6);
	}

	/** Waits until ScoreSync shows the screen (its state 18) and no other is requested. */
	static void shown(int screen) throws Exception {
		int[] state = state();
		for (int i = 0; i < 400 && (state[18] != screen || state[19] != 0); i++)
			Emulator.sleep(25);
		assertEquals(screen, state[18]);
	}

	static int[] state() throws Exception {
		return (int[]) field(ScoreSync.class, "state");
	}

	/** The text page shown, its lines joined. */
	static String text() throws Exception {
		StringBuffer text = new StringBuffer();
		for (String[] page : (String[][]) field(MessageBox.class, "pageLines"))
			for (String line : page)
				text.append(line).append(' ');
		return norm(text.toString());
	}

	static String norm(String text) {
		return text.replace("\\n", " ").replaceAll("\\s+", " ").trim();
	}

	static Object field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}
