import java.util.Hashtable;

// One tag of a reply: its name and its attributes (the replies carry their data in attributes).
public final class Tag {
  public String name;
  private Hashtable attributes = new Hashtable();

  public final void addAttribute(Attribute a) {
    if (a != null && a.value != null) {
      attributes.put(a.name, a.value);
    }
  }

  // null when the tag has no such attribute
  public final String getValue(String key) {
    return (String) attributes.get(key);
  }
}
