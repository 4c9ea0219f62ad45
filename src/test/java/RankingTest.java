/*
 * End-to-end ranking test. Before each test a Python stub server starts on a free local port, the
 * MIDlet boots with Rank-Url pointing at it, and a GameScreen is built whose callback pushes each
 * (type, reply) pair into a blocking queue. Tests submit scores through GameScreen, fill the name
 * and password through the real TextBox, and read the replies with reply. The first test also
 * opens the main menu's ranking to read the stored list, and the server process is destroyed after
 * each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The ranking through GameScreen against stubs/rankserver.py, the JAD's Rank-Url pointed at it. */
public class RankingTest {
	private Process server;
	private GameMIDlet midlet;
	private GameScreen screen;
	private final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<Object[]>();

	@Before
	public void start() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed again so the stub
		// can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder("python3", "stubs/rankserver.py", "" + port)
				.redirectError(ProcessBuilder.Redirect.appendTo(new File("target/rankserver.log"))).start();
		// Reading the stub's first line blocks until it reports listening, so the MIDlet never
		// connects to a port that has no server yet.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // listening
		midlet = Phone.start("Rank-Url", "http://127.0.0.1:" + port + "/rank");
		assertTrue(Phone.waitForState(Phone.game(midlet), 5, 0)); // loaded: the canvas may be hidden
		// The callback may run on whichever thread GameScreen replies on, so a thread-safe queue
		// collects the replies. 240 and 320 match the emulated device, and -21 and -22 are the
		// soft-key codes the tests press.
		screen = new GameScreen(midlet, Display.getDisplay(midlet), (type, r) -> replies.add(new Object[] {type, r}),
				midlet.canvas, 240, 320, -21, -22, 104, 58, "");
	}

	@After
	public void stop() {
		server.destroy();
	}

	private CodedText reply(int type) throws InterruptedException {
		// Waits up to 10 s for the next reply. A missing reply fails with "no reply", and a reply
		// of another type fails the test rather than being skipped.
		Object[] r = replies.poll(10, TimeUnit.SECONDS);
		assertNotNull("no reply", r);
		assertEquals(type, r[0]);
		return (CodedText) r[1];
	}

	/** Types text into the focused field's TextBox and commits it, as the player would. */
	private void type(String text) throws Exception {
		// FIRE on the focused field opens a TextBox. Displayable doesn't expose its listener
		// publicly, so it is fetched by reflection and sent TextInput.OK, as the player's confirm
		// would.
		screen.keyPressed(screen.getKeyCode(GameScreen.FIRE));
		Display display = Display.getDisplay(midlet);
		assertTrue(Phone.waitFor(() -> display.getCurrent() instanceof TextBox, 3000));
		TextBox box = (TextBox) display.getCurrent();
		box.setString(text);
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		((CommandListener) listener.invoke(box)).commandAction(TextInput.OK, box);
		assertTrue(Phone.waitFor(() -> display.getCurrent() == screen, 3000));
		screen.paint(Image.createImage(240, 320).getGraphics()); // the emulator paints nothing headless
	}

	@Test
	public void uploadsUnderTwoNamesComeBackRanked() throws Exception {
		screen.submitScore(120, "0", 0, 0, "0", "0", "0"); // asks for the name and password
		// With both fields still empty, the left soft key sends nothing, so the reply queue stays
		// empty.
		screen.keyPressed(-21);
		assertTrue(replies.isEmpty()); // empty fields: refused
		type("张三");
		// DOWN moves focus from the name field to the password field before the second entry.
		screen.keyPressed(screen.getKeyCode(GameScreen.DOWN));
		type("secret");
		screen.keyPressed(-21);
		CodedText r = reply(3);
		assertEquals(0, r.getCode());
		assertEquals("上传成功，您的排名第1", r.getText());
		// pwd ends up holding the MD5 hex digest of the typed password, not the text itself.
		assertEquals(Md5Digest.hexDigest("secret".getBytes()), screen.pwd); // the password goes as its MD5

		screen.name = "李四"; // another player
		screen.submitScore(300, "0", 0, 0, "0", "0", "0");
		assertEquals(0, reply(3).getCode());

		// 主菜单的 QQ排行: 打开即取榜单, 不再按确定
		LandlordGame game = Phone.game(midlet);
		// Showing the form over the canvas left the game in state 7, so key 5 is needed twice:
		// back to state 5, then to the main menu.
		assertEquals(7, game.states[0]); // 表单遮住了画布: 5 键返回
		Phone.press(midlet, 53);
		assertTrue(Phone.waitForState(game, 5, 0));
		Phone.press(midlet, 53);
		assertTrue(Phone.waitForState(game, 2, 0));
		Phone.press(midlet, -2);
		Phone.press(midlet, -2);
		Phone.press(midlet, 53);
		assertTrue(Phone.waitForState(game, 2, 13));
		// The list arrives asynchronously, so the test waits for two records. They come back
		// highest count first: 300 before 120.
		assertTrue(Phone.waitFor(() -> LandlordGame.savedRecords.length == 2, 10000));
		TextEntry[] items = LandlordGame.savedRecords;
		assertEquals("李四", items[0].name);
		assertEquals(300, items[0].count);
		assertEquals("张三", items[1].name);
		assertEquals(120, items[1].count);
	}

	@Test
	public void uploadFailsWhenTheServerIsDown() throws Exception {
		// Waiting for the process to exit makes sure the port is closed before the upload, which
		// then reports code -1.
		server.destroy();
		server.waitFor();
		screen.name = "张三";
		screen.pwd = "x";
		screen.submitScore(120, "0", 0, 0, "0", "0", "0");
		assertEquals(-1, reply(3).getCode());
	}
}
