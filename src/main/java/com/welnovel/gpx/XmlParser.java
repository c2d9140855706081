/*
 * Parses an XML string in place: the characters go into one static array, and the parser writes 0
 * characters into it to end tag names, attribute names and values, and element text. Elements and
 * attributes store only offsets into that array, and elements are linked into a parent, child and
 * sibling tree. Both kinds of node come from pools of 100-slot blocks. Comments, processing
 * instructions and other declarations are skipped, and CDATA markers are cut out by shifting
 * characters left. The static helpers textOf, attributeValue, findChild and findNextSibling read
 * names and values back through stringAt. Because the array is static, constructing another parser
 * replaces the buffer that the offsets of all earlier elements point into.
 */
package com.welnovel.gpx;

public class XmlParser
{
	/**
	 * Shared by every instance and by the static helpers; parse overwrites characters in it, so
	 * offsets are only meaningful for the most recently parsed string.
	 */
	private static char[] text;
	private Element root = null;
	private NodeBlock nodeBlocks = null;
	private AttrBlock attrBlocks = null;
	
	private int nodeIndex = 0;
	private int attrIndex = 0;
	
	XmlParser()
	{		
	}
	
	public XmlParser(String xmlString) throws ParseException
	{		
		text = xmlString.toCharArray();
		parse(); // let's do this, for great justice!
	}
	
	/**
	 * Counts characters from start up to the next 0 or the end of the array, so it measures one
	 * terminated piece.
	 */
	private static int strLength(int start)
	{
		int p = start;
		while (p < text.length)
		{
			if (text[p] == 0)
				break;
			
			p++;
		}
		
		return p - start;
	}
	
	/**
	 * Copies forward one character at a time, which is correct for the overlapping left shifts
	 * used here (dest below src); it returns the position after the last written character.
	 */
	private int copyChars(int dest, int src, int len)
	{
		while (len-- > 0)
		{
			text[dest] = text[src];
			dest++;
			src++;
		}
		
		return dest;
	}
	
	/**
	 * Searches only up to the next 0 terminator, so after a tag end has been set to 0 a search
	 * from inside the tag cannot run into later markup.
	 */
	private int indexOf(int start, String value)
	{
		int len = strLength(start);
		int vlen = value.length();
		
		while (len >= vlen)
		{
			if (text[start] == value.charAt(0))
			{
				if (matchesAt(start, value, vlen) == 0)
					return start;
			}
			
			start++;
			len--;
		}
		
		return -1;
	}
	
	/**
	 * Returns 0 when the first len characters at index equal value or a terminator is reached;
	 * callers only test whether the result is zero.
	 */
	private int compareAt(int index, String value, int len)
	{
		int vi = 0;
		
		if (len == 0)
			return 0;
		
		while (text[index] == value.charAt(vi++))
		{
			if (index == text.length)
				return 0;
			
			if (text[index++] == 0)
				return 0;
			
			if (--len == 0)
				return 0;
		}
		
		return (text[index] - value.charAt(--vi));
	}
	
	/**
	 * Returns the trimmed text up to the element's terminator, or "" for a null element.
	 */
	static String textOf(Element element)
	{
		if (element == null || element.textStart < 0)
			return "";
		
		return stringAt(element.textStart);
	}
	
	/**
	 * Walks the attributes in document order, so with a duplicated name the first one wins; it
	 * returns null when the name is absent.
	 */
	static String attributeValue(String name, Element elem)
	{
		Attribute attr;
		
		if (name == null || elem == null)
			return null;
		
		attr = elem.firstAttribute;
		while (attr != null)
		{
			if (stringAt(attr.nameStart).equals(name))
				return stringAt(attr.valueStart);
			
			attr = attr.nextAttribute;
		}
		
		return null;
	}
	
	/**
	 * Used to blank out the space left behind after CDATA markers are removed.
	 */
	private void fillChars(int start, char value, int count)
	{
		int len = count;
		while (len-- > 0)
			text[start++] = value;
	}
	
	/**
	 * Treats backspace and form feed as whitespace in addition to the usual space, tab and line
	 * breaks.
	 */
	private boolean isWhitespace(char ch)
	{
		if (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t' || ch == '\f' || ch == '\b')
			return true;
		
		return false;
	}
	
	private int expectIndexOf(int start, String value) throws ParseException
	{
		int index;
		
		index = indexOf(start, value);
		if (index < 0)
			throw new ParseException(value + " not found, but should be");
		
		return index;
	}
	
	/**
	 * Returns 0 when the first len characters match and -1 at the first mismatch; unlike compareAt
	 * it does not stop at a terminator.
	 */
	private int matchesAt(int index, String value, int len)
	{
		int vi = 0;
		
		if (len == 0)
			return 0;
		
		while (text[index++] == value.charAt(vi++))
		{
			if (--len == 0)
				return 0;
		}
		
		return -1;
	}
	
	/**
	 * The first call creates the first block and makes its element the root. Later calls fill the
	 * current block and chain a new 100-slot block once the index reaches 100; only the newest
	 * block is held in nodeBlocks.
	 */
	private Element newNode()
	{
		nodeIndex++;
		
		if (nodeBlocks == null)
		{
			nodeBlocks = new NodeBlock();
			nodeBlocks.items = new Element[100];

			nodeIndex = 0;
			nodeBlocks.items[nodeIndex] = new Element();
			root = nodeBlocks.items[nodeIndex];			
		}
		else if (nodeIndex >= 100)
		{
			nodeBlocks.next = new NodeBlock();
			nodeBlocks.next.prev = nodeBlocks;
			nodeBlocks = nodeBlocks.next;

			nodeBlocks.items = new Element[100];
			nodeIndex = 0;
			nodeBlocks.items[nodeIndex] = new Element();
		}
		else
			nodeBlocks.items[nodeIndex] = new Element();
				
		return nodeBlocks.items[nodeIndex];
	}
	
	/**
	 * Searches only the siblings after start, never start itself.
	 */
	static Element findNextSibling(String name, Element start)
	{
		if (name == null || start == null)
			return null;
		
		while ((start = start.nextSibling) != null)
		{
			if (stringAt(start.nameStart).equals(name))
				return start;
		}
		
		return null;
	}
	
	
	private static String stringAt(int start)
	{
		int len = strLength(start);
		return String.valueOf(text, start, len).trim();
	}
	
	/**
	 * Returns the position of the first character that appears in value, or -1 if a 0 terminator
	 * or the end of the array comes first.
	 */
	private int indexOfAny(int start, String value)
	{
		int p = start;
		char ch, vch;
		int vi;
		
		while (p < text.length)
		{
			ch = text[p++];
			
			if (ch == 0)
				return -1;
			
			vi = 0;
			
			while (vi < value.length())
			{
				vch = value.charAt(vi++);
				
				if (vch == 0)
					break;
				
				if (vch == ch)
					return p - 1;
			}
		}
		
		return -1;
	}
	
	/**
	 * Same block pooling as newNode, but without a root.
	 */
	private Attribute newAttribute()
	{
		attrIndex++;
		
		if (attrBlocks == null)
		{
			attrBlocks = new AttrBlock();
			attrBlocks.items = new Attribute[100];
			
			attrIndex = 0;
			attrBlocks.items[attrIndex] = new Attribute();			
		}
		else if (attrIndex >= 100)
		{
			attrBlocks.next = new AttrBlock();
			attrBlocks.next.prev = attrBlocks;
			attrBlocks = attrBlocks.next;
			
			attrBlocks.items = new Attribute[100];			
			attrIndex = 0;
			attrBlocks.items[attrIndex] = new Attribute();
		}
		else
			attrBlocks.items[attrIndex] = new Attribute();
		
		
		return attrBlocks.items[attrIndex];
	}

	
 	static Element findChild(String name, Element parent)
	{
		Element child;
		
		if (name == null || parent == null)
			return null;
		
		child = parent.firstChild;
		
		while (child != null)
		{
			if (stringAt(child.nameStart).equals(name))
				return child;
			
			child = child.nextSibling;
		}
		
		return null;
	}
	
	private int expectIndexOfAny(int start, String values) throws ParseException
	{
		int index;
		
		index = indexOfAny(start, values);
		if (index < 0)
			throw new ParseException(values + " not found, but should be");
		
		return index;
	}
	
	private void parse() throws ParseException
	{
		int p = 0;
		int tagEnd, tagStart, tagNameStart, gtPosition;
		int attrNameStart, attrValueStart;
		int attrState;
		Element parent = null, element;
		Attribute firstAttribute, attribute = null;
		boolean childrenOnly, skipSpace, SAType;
		int index;
		
		while (true)
		{
			// Each pass handles one '<': a comment, CDATA in text, a declaration, an end tag or a
			// start tag.
			tagStart = indexOf(p, "<");
			if (tagStart < 0)
				break;
			
			p = tagStart;
			
			if (compareAt(p, "<!--", 4) == 0)
			{
				// comment						
				p = expectIndexOf(p, "-->") + 3;
				continue;
			}
			
			// CDATA in element text, e.g. "<![CDATA[ab]]>c<" at p: tagEnd is p+11 and gtPosition
			// p+15, so len is 11 and totalLen 15. "ab" moves to p, "c" moves to p+2, and twelve
			// spaces fill p+3..p+14, leaving "abc" followed by padding before the next tag;
			// scanning resumes at p+2.
			childrenOnly = compareAt(p, "<![CDATA[", 9) == 0;
			
			if (childrenOnly)
			{
				tagEnd = expectIndexOf(p, "]]>");				
				gtPosition = expectIndexOf(tagEnd, "<");
				
				// Skip over directly following CDATA sections
				while (compareAt(gtPosition, "<![CDATA[", 9) == 0)
				{
					gtPosition = expectIndexOf(expectIndexOf(gtPosition, "]]>"), "<");
				}
				
				int len = tagEnd - p;
				int totalLen = gtPosition - p;
					
				// Nuke CDATA tags
				copyChars(p, p + 9, len - 9);
				copyChars(tagEnd - 9, tagEnd + 3, totalLen - len - 3);
				fillChars(p + totalLen - 12, ' ', 12);
				
				p = tagEnd - 9;
				continue;
			}
			else
				tagNameStart = tagStart + 1;
				
			index = tagNameStart;
			
			// Skip ahead to the next relevant thing...
			while (true)
			{
				// Finds the '>' or '<' that ends the tag, jumping over any CDATA section inside it
				// so a '>' within CDATA does not end the tag.
				gtPosition = expectIndexOfAny(index, "<>");
				if (gtPosition < 0)
					break;
				
				if (compareAt(gtPosition, "<![CDATA[", 9) != 0)
					break;
				
				gtPosition = expectIndexOf(gtPosition, "]]>") + 3;
				index = gtPosition;
			}
			
			tagEnd = gtPosition;

			// Null terminate the tag at its end
			if (tagEnd >= 0)
				text[tagEnd] = 0;
			
			index = tagEnd;
			
			// Null terminate the preceding text in place
			text[tagStart] = 0;
			
			// Tags starting with '?' or '!', other than CDATA, are skipped entirely and create no
			// element.
			SAType = text[tagNameStart] == '?' || (text[tagNameStart] == '!' && !childrenOnly);
			
			if (SAType)
			{
				p = index + 1;
 				continue;
			}

			// A closing tag trims the current element's text, then makes its parent current; an
			// element that has children gets its text offset reset to 0.
			if (text[tagNameStart] == '/')
			{
				// ending tag					
				Element temp = parent;
				
				p = index + 1;
				
				if (temp != null)
				{
					// Trim leading and trailing whitespace off the element's text
					if (temp.textStart >= 0)
					{
						while (isWhitespace(text[temp.textStart]))
							temp.textStart++;
						int x = temp.textStart + strLength(temp.textStart) - 1;
						
						while (x > temp.textStart && isWhitespace(text[x]))
							text[x--] = 0;
					}
					
					temp = temp.parent;
					if (temp != null && temp.firstChild != null)
						temp.textStart = 0;
				}
				
				parent = temp;
				
				continue;
			}
			
			// Entering a new parent node...
			skipSpace = text[index - 1] == '/';
						
			element = newNode();
			element.nameStart = tagNameStart;
			
			// New elements are appended as the parent's last child, which keeps the children in
			// document order.
			if (parent != null)
			{
				if (parent.lastChild != null)
				{
					parent.lastChild.nextSibling = element;
					element.previousSibling = parent.lastChild;
					parent.lastChild = element;
				}
				else
				{
					parent.lastChild = element;
					parent.firstChild = element;
				}
				
				element.parent = parent;
			}
			
			// A space or '/' after the name means attributes or a self-closing slash may follow,
			// and it is replaced with 0 to end the name; a tag like "<a>" hits the tag's
			// terminator first and gets -1.
			index = this.indexOfAny(element.nameStart, " /");
			
			if (index >= 0)
			{
				// Parse attributes in here...
				text[index] = 0;
				// Attribute state: 0 before a name, 1 inside it, 2 before the opening quote, 3
				// inside the value, 4 inside CDATA in the value. For x="1", the name ends at '=',
				// the value starts after the quote, and the closing quote becomes 0.
				attrState = 0;
				attrNameStart = -1;
				attrValueStart = -1;
				
				boolean singleQuotes = false;
								
				Attribute prevAttribute = null;
				
				p = index;
				
				while (p++ < tagEnd)
				{
					switch (attrState)
					{
					case 0: // before the attribute name
						if (!isWhitespace(text[p]))
						{
							index = p;
							attrNameStart = index;
							attrState = 1;
						}
						break;
					
					case 1: // inside the attribute name
						if (isWhitespace(text[p]) || text[p] == '=')
						{
							text[p] = 0;
							index = p;
							attrState = 2;
						}
						break;
					
					case 2: // before the attribute value
						// Characters other than whitespace or a quote, such as '=', are ignored
						// while waiting for the value.
						if (!isWhitespace(text[p]))
						{
							if (text[p] == '"' || text[p] == '\'')
							{
								index = p;
								singleQuotes = text[p] == '\'';
								attrValueStart = index + 1;
								attrState = 3;
								
							}
						}
						break;
					
					case 3: // inside the attribute value
						if (text[p] == '<' && compareAt(p, "<![CDATA[", 9) == 0)
						{
							attrState = 4;
						}
						else if ((text[p] == '"' && !singleQuotes) || (text[p] == '\'' && singleQuotes))
						{
							text[p] = 0;
							index = p;
							
							// Trim out CDATA sections and nuke the tags...
							while ((index = indexOf(attrValueStart, "<![CDATA[")) >= 0)
							{
								// Subtracting 8 rather than 9 also copies the 0 terminator, so the
								// shortened value stays terminated; the same holds for the 2 used
								// with "]]>".
								copyChars(index, index + 9, strLength(index) - 8);
																
								index = expectIndexOf(index, "]]>");
								copyChars(index, index + 3, strLength(index) - 2);
								
							}
							
							// Attributes are chained in the order they appear; prevAttribute is
							// local, so each element starts a fresh chain.
							attribute = newAttribute();
							
							firstAttribute = element.firstAttribute;
							if (firstAttribute == null)
								element.firstAttribute = attribute;
							if (prevAttribute != null)
								prevAttribute.nextAttribute = attribute;
														
							attribute.nameStart = attrNameStart;
							attribute.valueStart = attrValueStart;
							
							prevAttribute = attribute;
							attrNameStart = -1;
							attrValueStart = -1;
							
							attrState = 0;
						}
						break;
					
					case 4: // inside a CDATA section of the attribute value
						if (text[p] == ']' && compareAt(p, "]]>", 3) == 0)
						{
							attrState = 3;
						}
						break;
					}

				}
			}
			
			// An open start tag becomes the parent of the following elements, and its text begins
			// just after the tag unless that character is '>'.
			if (!skipSpace)
			{
				p = tagEnd + 1;
				
				if (text[p] != '>')
					element.textStart = p;
				
				parent = element;
			}
			
			p = tagEnd + 1;
		}		
	}
	
	/**
	 * The root is the first element created, which comes from the first start tag that is not
	 * skipped.
	 */
	Element getRoot()
	{
		return root;
	}
	
	/**
	 * nameStart and textStart are offsets into the shared array, each read up to its 0 terminator.
	 */
	public class Element
	{
		int nameStart;
		int textStart;
		Attribute firstAttribute = null;
		Element parent = null;
		Element firstChild = null;
		Element lastChild = null;
		Element nextSibling = null;
		Element previousSibling = null;
	}
	
	public class Attribute
	{
		/**
		 * Offsets of the attribute's name and value within the shared array.
		 */
		int nameStart;
		int valueStart;
		
		Attribute nextAttribute = null;
	}
	
	/**
	 * Blocks are linked both ways, but the parser keeps a reference only to the newest one.
	 */
	public class NodeBlock
	{
		Element items[] = null;
		
		NodeBlock next = null;
		NodeBlock prev = null;
	}
	
	public class AttrBlock
	{	
		Attribute items[] = null;
		
		AttrBlock next = null;
		AttrBlock prev = null;
	}
	
	public class ParseException extends Exception
	{
		public ParseException(String message)
		{
			super(message);
		}
	}
}
