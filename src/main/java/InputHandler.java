import javax.microedition.lcdui.Displayable;

// What a TextInput reports to (GameScreen): show its TextBox, then null when the editing ends.
public interface InputHandler {
  void showInput(Displayable box);
}
