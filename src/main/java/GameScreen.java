import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// The QQ score ranking: asks the server for the list and uploads scores; replies go to the
// GameListener (type 9 list, 3 upload). The server address is the JAD attribute Rank-Url.
// The replies: <tml><r code="0" text="..."/><i name="..." score="120"/>...</tml> (r: code 0 or -1
// and the text to show; i: one row of the list, best first).
// For an upload it needs the player's name and password: it shows itself, a form, to ask for them.
public final class GameScreen extends Canvas implements InputHandler, TaskListener {
  private static TaskManager tasks;
  private Display display;
  private GameListener listener;
  private Displayable back;
  private int leftKey;
  private int rightKey;
  private String url;
  private String params;
  private TextEntry[] items = new TextEntry[0];
  private int code = -1;
  private String text;
  // the form: labels and fields (1 name, 3 password), the focused field
  private FormItem[] form = new FormItem[4];
  private int focus = 1;
  private boolean refused;
  private int score;
  // the player, once entered (forgotten when an upload fails)
  String name;
  String pwd;

  // gameId, channel: the game and its channel on the QQ server (104, 58), sent with every request;
  // extra: more request parameters ("&k=v...", "" for none).
  public GameScreen(MIDlet midlet, Display display, GameListener listener, Displayable back,
      int width, int height, int leftKey, int rightKey, int gameId, int channel, String extra) {
    setFullScreenMode(true);
    this.display = display;
    this.listener = listener;
    this.back = back;
    this.leftKey = leftKey;
    this.rightKey = rightKey;
    ScreenMetrics.width = width;
    ScreenMetrics.height = height;
    url = midlet.getAppProperty("Rank-Url");
    params = "&game=" + gameId + "&ch=" + channel + extra;
    if (tasks == null) {
      tasks = new TaskManager();
    }
    String[] labels = {"QQ昵称", "密码"};
    for (int i = 0; i < 2; i++) {
      TextLabel label = new TextLabel(20, 0, width - 40);
      label.setText(labels[i]);
      label.posY = 50 + i * 70;
      SelectableItem field = new SelectableItem(20, 0, width - 40,
          i == 0 ? TextField.ANY : TextField.PASSWORD, 16, 0, this);
      field.posY = label.posY + label.height + 4;
      form[i * 2] = label;
      form[i * 2 + 1] = field;
    }
    form[focus].state = ItemState.FOCUSED;
  }

  // kind: the list asked for (sent as type), count: rows
  public final void requestRanking(int kind, int count) {
    requestRankingPage(kind, count, 0);
  }

  public final void requestRankingPage(int kind, int count, int page) {
    tasks.add(new Task(9, url + "?op=list&type=" + kind + "&n=" + count + "&page=" + page + params, null, this));
  }

  // Only the score is sent: the game passes zeros for the other fields.
  public final void submitScore(int score, String s1, int i1, int i2, String s2, String s3, String s4) {
    this.score = score;
    if (name == null) {
      refused = false;
      display.setCurrent(this);
    } else {
      tasks.add(new Task(3, url, "op=submit&name=" + TextUtil.encode(name) + "&pwd=" + pwd
          + "&score=" + score + params, this));
    }
  }

  // the last list received (empty until then)
  public final TextEntry[] getRecords() {
    return items;
  }

  public final TextEntry[] getItems() {
    return items;
  }

  public final void onReady(Task task) {
    XmlParser parser = new XmlParser();
    parser.parse(task.reply);
    Vector list = new Vector();
    int c = -1;
    String s = null;
    for (int i = 0; i < parser.getTagCount(); i++) {
      Tag tag = parser.getTag(i);
      if ("r".equals(tag.name)) {
        c = Integer.parseInt(tag.getValue("code"));
        s = tag.getValue("text");
      } else if ("i".equals(tag.name)) {
        TextEntry e = new TextEntry();
        e.name = tag.getValue("name");
        e.count = Integer.parseInt(tag.getValue("score"));
        list.addElement(e);
      }
    }
    if (c == 0 && task.getType() == 9) {
      items = new TextEntry[list.size()];
      list.copyInto(items);
    }
    code = c;
    text = s;
  }

  public final void onDone(Task task) {
    int type = task.getType();
    CodedText response = new CodedText(code, type, text);
    if (type == 3 && code != 0) {
      name = null;
    }
    code = -1;
    text = null;
    listener.onResponse(type, response);
  }

  public final void showInput(Displayable box) {
    display.setCurrent(box == null ? this : box);
  }

  protected final void keyPressed(int key) {
    SelectableItem field = (SelectableItem) form[focus];
    if (key == leftKey) {
      SelectableItem pwdField = (SelectableItem) form[3];
      if (((SelectableItem) form[1]).isValid() && pwdField.isValid()) {
        name = ((SelectableItem) form[1]).getText();
        pwd = pwdField.getText();
        display.setCurrent(back);
        submitScore(score, null, 0, 0, null, null, null);
      } else {
        refused = true;
      }
    } else if (key == rightKey) {
      display.setCurrent(back);
    } else {
      int action = getGameAction(key);
      if (action == UP || action == DOWN) {
        field.state = 0;
        field.selected = false;
        focus = 4 - focus;
        form[focus].state = ItemState.FOCUSED;
      } else if (action == FIRE) {
        edit(field, field.drawX, field.drawY);
      }
    }
    repaint();
  }

  protected final void pointerPressed(int x, int y) {
    if (y > ScreenMetrics.height - 24) {
      keyPressed(x < ScreenMetrics.width / 2 ? leftKey : rightKey);
      return;
    }
    for (int i = 1; i < 4; i += 2) {
      FormItem f = form[i];
      if (x >= f.drawX && x < f.drawX + f.width && y >= f.drawY && y < f.drawY + f.height) {
        form[focus].state = 0;
        ((SelectableItem) form[focus]).selected = false;
        focus = i;
        f.state = ItemState.FOCUSED;
        edit((SelectableItem) f, x, y);
      }
    }
  }

  private void edit(SelectableItem field, int x, int y) {
    field.selected = true;
    field.handlePointer(x, y);
  }

  protected final void paint(Graphics g) {
    int w = ScreenMetrics.width;
    int h = ScreenMetrics.height;
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    g.setFont(ScreenMetrics.font);
    g.setColor(0xffffff);
    g.drawString("积分上传", w / 2, 10, Graphics.TOP | Graphics.HCENTER);
    g.drawString("提交", 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("返回", w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
    for (int i = 0; i < 4; i++) {
      form[i].paint(g);
    }
    SelectableItem field = (SelectableItem) form[focus];
    if (field.selected) {
      field.paintEditor(g);
    }
    if (refused) {
      g.setColor(0xff0000);
      g.drawString("请填写昵称和密码", w / 2, 200, Graphics.TOP | Graphics.HCENTER);
    }
  }
}
