/*
 * Boots a headless MicroEmulator with in-memory RMS and a 240 by 320 resizable device, starts
 * GameMIDlet, and gives the tests key, pointer and polling helpers. start keeps the one running
 * MIDlet in a static field and quits it before booting the next, and private fields are reached
 * through field. press and tap sleep after sending events so the game's thread can handle them.
 * waitFor and waitForState poll every 20 ms until a condition holds or the time runs out.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Boots MicroEmulator without a window (RMS in memory) and starts GameMIDlet, as the phone does. */
public final class Phone {
	private static GameMIDlet running;

	/** Starts the game; a game started before in this JVM is quit first, as only one runs on a phone. */
	public static GameMIDlet start(String... jadAttributes) throws Exception {
		// Quitting and sleeping 300 ms gives the previous MIDlet time to stop before a new
		// emulator registers its MIDlet with MIDletBridge.
		if (running != null) {
			running.canvas.quit();
			Thread.sleep(300);
		}
		Headless headless = new Headless();
		// Headless keeps its Common instance in a private field, read here so the parameters below
		// can be passed to it directly.
		Common emulator = (Common) field(Headless.class, "emulator").get(headless);
		List<String> params = new ArrayList<String>();
		params.add("--rms");
		params.add("memory");
		params.add("--usesystemclassloader");
		params.add("--resizableDevice");
		params.add("240");
		params.add("320");
		params.add("GameMIDlet");
		emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// The extra attributes are added after initParams and before initMIDlet. The loop needs i
		// + 1 in range, so attributes come in name/value pairs and an odd trailing name is
		// ignored.
		java.util.jar.Manifest jad = (java.util.jar.Manifest) field(Common.class, "jad").get(emulator);
		for (int i = 0; i + 1 < jadAttributes.length; i += 2) {
			jad.getMainAttributes().putValue(jadAttributes[i], jadAttributes[i + 1]);
		}
		emulator.initMIDlet(true);
		GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		// The canvas may not exist yet when initMIDlet returns, so this waits up to 5 s before
		// callers use midlet.canvas.
		waitFor(() -> midlet.canvas != null, 5000);
		running = midlet;
		return midlet;
	}

	public static LandlordGame game(GameMIDlet midlet) throws Exception {
		return (LandlordGame) field(GameCanvas.class, "game").get(midlet.canvas);
	}

	/** Presses and releases a key, two frames apart. */
	public static void press(GameMIDlet midlet, int keyCode) throws InterruptedException {
		midlet.canvas.keyPressed(keyCode);
		Thread.sleep(200);
		midlet.canvas.keyReleased(keyCode);
		Thread.sleep(200);
	}

	public static void tap(GameMIDlet midlet, int x, int y) throws InterruptedException {
		midlet.canvas.pointerPressed(x, y);
		midlet.canvas.pointerReleased(x, y);
		Thread.sleep(300);
	}

	/**
	 * Returns true as soon as the condition holds, without sleeping if it already holds on entry.
	 * It returns false once more than millis have passed, and checks every 20 ms.
	 */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/** Waits until the game shows the state, past any transition. */
	public static boolean waitForState(LandlordGame game, int state, int arg) throws InterruptedException {
		// The state and its argument must both match and isTransitioning must be false, so a
		// screen still fading in doesn't count; the wait gives up after ten seconds.
		return waitFor(() -> game.states[0] == state && game.stateArgs[0] == arg && !game.isTransitioning, 10000);
	}

	/**
	 * setAccessible lets the tests read private fields such as Headless.emulator and
	 * GameCanvas.game.
	 */
	static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
