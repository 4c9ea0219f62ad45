import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

// The editor of a text field. A phone enters text in a TextBox: pointerPressed (a tap on the field,
// or the fire key passed on by the form) shows one through the InputHandler; 确定 commits its text.
public final class TextInput implements CommandListener {
  static final Command OK = new Command("确定", Command.OK, 1);
  private static final Command BACK = new Command("返回", Command.BACK, 1);
  private int constraints;
  private int maxSize;
  private InputHandler handler;
  private String text = "";
  private int status;
  private int caretX;
  private int caretY;

  public TextInput(int constraints, int maxSize, InputHandler handler) {
    this.constraints = constraints;
    this.maxSize = maxSize;
    this.handler = handler;
  }

  // per frame: nothing to do, the TextBox does the editing
  public final void update() {
  }

  public final void place(Graphics g, int x, int y, int w) {
    caretX = x;
    caretY = y;
  }

  // the caret after the text
  public final void paint(Graphics g) {
    g.drawLine(caretX, caretY, caretX, caretY + ScreenMetrics.font.getHeight() - 2);
  }

  // 1 once a text was committed
  public final int getStatus() {
    return status;
  }

  public final String getText() {
    return text;
  }

  public final boolean isValid() {
    return text.length() > 0;
  }

  public final void pointerPressed(int x, int y) {
    TextBox box = new TextBox(null, text, maxSize, constraints);
    box.addCommand(OK);
    box.addCommand(BACK);
    box.setCommandListener(this);
    handler.showInput(box);
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == OK) {
      text = ((TextBox) d).getString();
      status = 1;
    }
    handler.showInput(null);
  }
}
