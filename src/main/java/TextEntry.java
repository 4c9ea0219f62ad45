/**
 * Groups a name, a text and a count into one record.
 */
public final class TextEntry {

	public String name;
	public String text;
	public int count;

}
