/*
 * Constructing it sets the shared mode: 1 when microedition.platform is null, otherwise 0.
 */
import javax.microedition.midlet.MIDlet;

// 机型信息: 0 = 普通机型, 1 = 平台名未知的机型
public final class PlatformInfo {
	private static int mode = 0;

	public PlatformInfo(MIDlet midlet) {
		mode = System.getProperty("microedition.platform") == null ? 1 : 0;
	}

	public static int getMode() {
		return mode;
	}
}
