import javax.microedition.lcdui.Graphics;

// An item of GameScreen's form (TextLabel, SelectableItem). The form places it (posX, posY);
// paint computes drawX, drawY (posY moved by scrollY).
public abstract class FormItem {
  public static int labelColor = 0xffffff;
  public static int focusLabelColor = 0xffff00;
  public static int focusBorderColor = 0x0050c0;
  public static int focusFillColor = 0xd8e8ff;
  public static int focusTextColor = 0x000000;
  public static int fillColor = 0xf0f0f0;
  public static int borderColor = 0x808080;
  public static int textColor = 0x000000;
  public static int scrollY;

  public int posX;
  public int posY;
  public int state;
  public int drawX;
  public int drawY;
  public int width;
  public int height;

  // kind: 1 selectable, 2 label; focusable: always true. The form needs neither: it knows its items.
  public FormItem(byte kind, int x, boolean focusable, int maxWidth) {
    posX = x;
    width = maxWidth;
    height = ScreenMetrics.font.getHeight() + 6;
  }

  public abstract void paint(Graphics g);
}
