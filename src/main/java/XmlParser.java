import java.util.Vector;

// xml語法解析器

public final class XmlParser {
	private volatile boolean parsing = false;
	private volatile boolean reentered = false;
	/**
	 * Never cleared, so each call to parse appends to the tags of earlier calls.
	 */
	private Vector tags = new Vector(30);

	public final int getTagCount() {
		return tags.size(); 				// 返回标签个数
	} // getTagCount();

	public final Tag getTag(int i) {
		return (Tag) tags.elementAt(i); 	// 返回第i个标签
	} // getTag()

	// 将XML字符串解析成标签
	public final void parse(String xml) {
		if (xml == null) 
			return;

		char[] source = xml.toCharArray();
		StringBuffer buffer = new StringBuffer();
		Tag tag = new Tag();
		Attribute attribute = null;
		char quote = 0;
		// A "--" opens an inner comment only directly after "<!"; any other character in between
		// turns this off.
		boolean commentStart = true;
		int state = 0;

		// 记录解析器是否被重复进入
		if (parsing)
			reentered = true;
		// This flag is not reset if parsing throws, so a later call would be marked as reentered.
		parsing = true;

		// 解析器状态机
		for (int i = 0; i < source.length; i++) {
			// States are 0 text, 1 after '<', 2 name, 3 between attributes, 4 attribute name, 5
			// unquoted value, 6 quoted value, 7 store tag, 8 "<?", 9 "<!", 10 inside "<!--". "i--"
			// re-reads the same character in the new state.
			switch (state) {
				case 0 : // new tag
					switch (source[i]) {
						case '<' : // tag start
							state = 1;
							// Text between tags is gathered here and dropped at the next '<', so
							// element content is never kept.
							if (buffer.length() > 0) 
								buffer.delete(0, buffer.length());
							break;
						default : // unknown
							buffer.append(source[i]);
							break;
					} // switch
					break;
	
				case 1 : // check next
					// XML NameStartChar ranges within the BMP. A '/' right after '<' matches none
					// of them and is skipped, so "</a>" is stored as another tag named "a".
					if ((source[i] >= 'a' && source[i] <= 'z') 
							|| (source[i] >= 'A' && source[i] <= 'Z') 
							|| source[i] == ':' 
							|| source[i] == '_'
							|| (source[i] >= 0xc0 && source[i] <= 0xd6) 
							|| (source[i] >= 0xd8 && source[i] <= 0xf6) 
							|| (source[i] >= 0xf8 && source[i] <= 0xff)
							|| (source[i] >= 0x370 && source[i] <= 0x37d)
							|| (source[i] >= 0x37f && source[i] <= 0x1fff)
							|| (source[i] >= 0x200c && source[i] <= 0x200d)
							|| (source[i] >= 0x2070 && source[i] <= 0x218f)
							|| (source[i] >= 0x2c00 && source[i] <= 0x2fef)
							|| (source[i] >= 0x3001 && source[i] <= 0xd7ff)
							|| (source[i] >= 0xf900 && source[i] <= 0xfdcf)
							|| (source[i] >= 0xfdf0 && source[i] <= 0xfffd)) {
						// tag start character found
						state = 2;
						i--;
					} else {
						switch (source[i]) {
							case '>' : // end tag found!;
								state = 7;
								i--;
								break;
	
							case '!' : // comment?
								state = 9;
								break;
	
							case '?' : // declaration section!
								state = 8;
								break;
						} // switch
					} // else
					break;
	
				case 2 : // tag name
					switch (source[i]) {
						case ' ' :
						case '\t' :
						case '\n' :
						case '\r' : // whitespace => end of name!
							state = 3;
							if (buffer.length() > 0) {
								tag.name = buffer.toString();
								buffer.delete(0, buffer.length());
							}
							break;
	
						case '/' : // nullshot?
							if (source.length > i + 1 && source[i + 1] == '>')
								// ignore!
								break;
							break;
	
						case '>' : // end of tag found!
							state = 7;
							tag.name = buffer.toString();
							buffer.delete(0, buffer.length());
							break;
	
						default : // unknown tokens => append to tag name!
							buffer.append(source[i]);
							break;
					} // switch
					break;
	
				case 3 : // next attribute?
					if ((source[i] >= 'a' && source[i] <= 'z') 
							|| (source[i] >= 'A' && source[i] <= 'Z') 
							|| source[i] == ':' 
							|| source[i] == '_'
							|| (source[i] >= 0xc0 && source[i] <= 0xd6) 
							|| (source[i] >= 0xd8 && source[i] <= 0xf6) 
							|| (source[i] >= 0xf8 && source[i] <= 0xff)
							|| (source[i] >= 0x370 && source[i] <= 0x37d)
							|| (source[i] >= 0x37f && source[i] <= 0x1fff)
							|| (source[i] >= 0x200c && source[i] <= 0x200d)
							|| (source[i] >= 0x2070 && source[i] <= 0x218f)
							|| (source[i] >= 0x2c00 && source[i] <= 0x2fef)
							|| (source[i] >= 0x3001 && source[i] <= 0xd7ff)
							|| (source[i] >= 0xf900 && source[i] <= 0xfdcf)
							|| (source[i] >= 0xfdf0 && source[i] <= 0xfffd)) {
						// attribute start character found
						state = 4;
						i--;
					} else { // check for closing tag!
						switch (source[i]) {
							case '/' : // closing tag!
								// check for nullshot!
								if (source.length > i + 1 && source[i + 1] == '>')
									// ignore!
									break;
								break;
	
							case '>' : // end tag found!
								state = 7;
								i--;
								break;
						} // switch
					} // else
					break;
	
				case 4 : // attribute name
					switch (source[i]) {
						case '=' : // end of attribute found!
							state = 5;
							if (buffer.length() > 0) {
								attribute = new Attribute(buffer.toString());
								buffer.delete(0, buffer.length());
							}
							break;
	
						default : // unknown token!
							// The name is taken verbatim up to '=', including any spaces before
							// it.
							buffer.append(source[i]);
							break;
					} // switch
					break;
	
				case 5 : // attribute value
					switch (source[i]) {
						case '"' : // quote!
						case '\'' : // single quote!
							quote = source[i];
							state = 6;
							break;
	
						case '/' : // closing tag?
							// check for nullshot!
							if (source.length > i + 1 && source[i + 1] == '>')
								// ignore
								break;
							break;
	
						case '>' : // end tag found
							state = 7;
							if (buffer.length() > 0) {
								attribute.setValue(buffer.toString());
								buffer.delete(0, buffer.length());
							}
							tag.addAttribute(attribute);
							i--;
							break;
	
						default : // unknwon token!
							// An unquoted value runs up to '>' and takes in spaces and further
							// attributes.
							buffer.append(source[i]);
							break;
					} // switch
					break;
	
				case 6 : // quoted attribute value
					if (source[i] == quote) {
						// close quote
						state = 3;
						if (buffer.length() > 0) {
							attribute.setValue(buffer.toString());
							buffer.delete(0, buffer.length());
						} else
							attribute.setValue("");
						tag.addAttribute(attribute);
					} else
						buffer.append(source[i]);
					break;
	
				case 7 : // end of tag
					// Tags named "tml" are never stored; a tag still open at the end of input is
					// lost as well.
					if (!tag.name.equals("tml") )
						tags.addElement(tag);
					tag = new Tag();
					state = 0;
					i--;
					break;
	
				case 8 : // declaration section
					if (source[i] == '>')
						state = 0;
					break;
	
				case 9 : // comment
					if (source[i] == '>') {
						state = 0;
						commentStart = true;
					} else
					if (source[i] == '-' && source.length > i + 1 && source[i + 1] == '-'
							&& commentStart) {
						state = 10;
						commentStart = true;
						// Skips the second '-' of "<!--".
						i++;
					} else
						commentStart = false;
					break;
	
				case 10 : // inner comment
					if (source[i] == '-' && source.length > i + 2 && source[i + 1] == '-'
							&& source[i + 2] == '>') {
						state = 0;
						// Skips past "->" so the comment ends after '>'.
						i += 2;
					}
					break;
			} // switch
		} // for
		parsing = false;
	} // parse()
}
