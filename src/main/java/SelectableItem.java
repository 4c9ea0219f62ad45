/*
 * Draws a text-entry box inside a form and keeps two versions of its text: rawText as entered and
 * displayText as shown. In password mode the shown text is a mask. For items of kind 0 it owns a
 * TextInput editor: paintEditor places that editor after the text, paints it and copies its text
 * back once its status is 1. Pointer presses also go to the editor, but only while the item is
 * selected. getText gives the raw text, or its MD5 hex digest in password mode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class SelectableItem extends FormItem {
  public int kind;
  private TextInput inputField;
  public boolean selected;
  public int maxChars;
  private String displayText;
  private String rawText;
  private String hint;
  private String value;
  public int mode = TextField.ANY;
  private int textWidth;
  /**
   * Width of 'a' in the shared font, reserved as a right margin; every constructor rewrites this
   * shared value.
   */
  private static int charWidth;

  public SelectableItem(int x, int y, int maxWidth, int textType, int maxLength, int itemType, InputHandler inputHandler) {
    super((byte) 1, x, true, maxWidth);
    this.kind = itemType;
    this.maxChars = maxLength;
    selected = false;
    this.displayText = "";
    this.rawText = "";
    charWidth = ScreenMetrics.font.charWidth('a');
    this.textWidth = 0;
    this.mode = textType;
    // Only kind 0 gets an editor, and paintEditor uses it unconditionally, so paintEditor needs a
    // kind-0 item.
    if (itemType == 0) {
      this.inputField = new TextInput(textType, maxLength, inputHandler);
    }
  }

  public final void setLabels(String hint, String value) {
    this.hint = hint;
    this.value = value;
  }

  public final void paint(Graphics g) {
    drawX = super.posX;
    // The vertical position follows the shared form scroll offset.
    drawY = super.posY + FormItem.scrollY;
    if (super.state == ItemState.FOCUSED) {
      // Focused and selected (editing) uses a white fill; focused without selection uses the focus
      // fill. Both states use the same double border.
      if (selected) {
        g.setColor(0xffffff);
        g.fillRect(drawX, drawY, width, height);
        g.setColor(FormItem.focusBorderColor);
        g.drawRect(drawX, drawY, width - 1, height - 1);
        g.setColor(0x28FFA);
        g.drawRect(drawX + 1, drawY + 1, width - 3, height - 3);
        g.setColor(FormItem.focusTextColor);
      } else {
        g.setColor(FormItem.focusFillColor);
        g.fillRect(drawX, drawY, width, height);
        g.setColor(FormItem.focusBorderColor);
        g.drawRect(drawX, drawY, width - 1, height - 1);
        g.setColor(0x28FFA);
        g.drawRect(drawX + 1, drawY + 1, width - 3, height - 3);
        g.setColor(FormItem.focusTextColor);
      }
    } else {
      g.setColor(FormItem.fillColor);
      g.fillRect(drawX, drawY, width, height);
      g.setColor(FormItem.borderColor);
      g.drawRect(drawX, drawY, width - 1, height - 1);
      g.setColor(FormItem.textColor);
    }
    if (this.displayText.length() > 0) {
      // Text wider than the box is right-aligned and clipped so its end stays visible.
      if (mode != TextField.PASSWORD && ScreenMetrics.font.stringWidth(displayText) >= width - 6 - charWidth) {
        g.setClip(drawX + 2, drawY, width - 4, height);
        g.drawString(this.displayText, drawX + width - 6 - charWidth, drawY + 3, Graphics.TOP | Graphics.RIGHT);
        g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
      } else {
        g.drawString(this.displayText, drawX + 3, drawY + 3, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  public final void paintEditor(Graphics g) {
    this.inputField.update();
    if (ScreenMetrics.font.stringWidth(this.displayText) < width - 6 - charWidth) {
      // Fitting text gets the caret right after it, at textWidth plus 3. Otherwise the caret goes
      // where right-aligned text ends. For example, with width 100 and charWidth 6, text must be
      // narrower than 88 pixels to fit.
      this.inputField.place(g, drawX + textWidth + 3, drawY + 3, width);
    } else {
      this.inputField.place(g, drawX + width - 6 - charWidth, drawY + 3, width);
    }
    this.inputField.paint(g);
    // Status 1 from the editor means its text is copied into this item.
    if (this.inputField.getStatus() == 1) {
      this.setText(this.inputField.getText());
    }
  }

  public final void handlePointer(int x, int y) {
    if (kind == 0 && selected) {
      this.inputField.pointerPressed(x, y);
      this.setText(this.inputField.getText());
    }
  }

  public final void setText(String s) {
    this.rawText = s;
    if (mode != TextField.PASSWORD) {
      this.displayText = s;
      this.textWidth = ScreenMetrics.font.stringWidth(this.displayText);
    } else if (textWidth < width - 6 || s.length() < displayText.length()) {
      displayText = TextUtil.mask(s.length());
      this.textWidth = ScreenMetrics.font.stringWidth(this.displayText);
    }
  }

  // Passwords are returned as their MD5 hex digest.
  public final String getText() {
    return mode == TextField.PASSWORD ? Md5Digest.hexDigest(this.rawText.getBytes()) : this.rawText;
  }

  public final boolean isValid() {
    // Items other than kind 0 always report invalid.
    return kind == 0 ? this.inputField.isValid() : false;
  }

  public final String getHint() {
    return this.hint;
  }

  public final String getValue() {
    return this.value;
  }
}
