/**
 * Holds an integer code and a text string, set by the constructor and read back through two
 * getters.
 */
public final class CodedText {
  private int code;
  private String text;

  public CodedText(int code, int type, String text) {
    this.code = code;
    this.text = text;
  }

  public final int getCode() {
    return this.code;
  }

  public final String getText() {
    return this.text;
  }
}
