/*
 * The first startApp reads the three recommended-game URL attributes and builds the GameCanvas.
 * Later calls, such as a resume after pause, only show the existing canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	// 推荐游戏的下载地址 (JAD 属性)
	public static String Tj1Url;
	public static String Tj2Url;
	public static String Tj3Url;
	public GameCanvas canvas = null;

	public void startApp() {
		if (canvas == null) {
			Tj1Url = getAppProperty("Tj1Url");
			Tj2Url = getAppProperty("Tj2Url");
			Tj3Url = getAppProperty("Tj3Url");
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
