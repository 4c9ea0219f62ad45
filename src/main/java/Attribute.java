// One name="value" pair of a reply tag (XmlParser fills it).
public final class Attribute {
  public String name;
  public String value;

  public Attribute(String name) {
    this.name = name;
  }

  public final void setValue(String value) {
    this.value = value;
  }
}
