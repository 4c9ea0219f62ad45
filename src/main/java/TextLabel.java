/*
 * Draws a fixed-size label box: a rounded outline and, when text is set, the text centred
 * horizontally at the top. The text uses the focus label color when the item has focus. Its
 * vertical position follows the shared form scroll offset.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends FormItem {
  private String text;

  public TextLabel(int x, int y, int maxWidth) {
    super((byte) 2, x, true, maxWidth);
  }

  public final void setText(String s) {
    this.text = s;
  }

  public final void paint(Graphics g) {
    drawX = super.posX;
    drawY = super.posY + FormItem.scrollY;
    if (super.state == ItemState.FOCUSED) {
      g.setColor(0x13b61);
      g.drawRoundRect(drawX, drawY, width, height, 3, 3);
      g.setColor(FormItem.focusLabelColor);
    } else {
      g.setColor(0x13b61);
      g.drawRoundRect(drawX, drawY, width, height, 3, 3);
      g.setColor(FormItem.labelColor);
    }
    // With no text set, only the outline is drawn.
    if (this.text != null) {
      g.drawString(this.text, drawX + (width >> 1), drawY + 1, Graphics.TOP | Graphics.HCENTER);
    }
  }
}
