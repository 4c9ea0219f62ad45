import javax.microedition.lcdui.Font;

// The form's font and screen size (GameScreen sets the size).
public final class ScreenMetrics {
  public static Font font = Font.getDefaultFont();
  public static int width = 240;
  public static int height = 320;
}
