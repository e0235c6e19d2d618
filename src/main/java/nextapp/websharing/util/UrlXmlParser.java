/*
 * Swaps characters in pairs: / and !, space and _, < and (, > and ), double and single quote, =
 * and ~; other characters stay unchanged.
 */
package nextapp.websharing.util;

public class UrlXmlParser {

	public static String load(String text) {
		char[] chars = text.toCharArray();
		char c;
		for (int i = 0; i < chars.length; i++) {
			c = chars[i];
			// Each swap is its own inverse, so applying load twice restores the input; <a x="1"/>
			// becomes (a_x~'1'!).
			switch (c) {
			case '/':
				chars[i] = '!';
				break;
			case ' ':
				chars[i] = '_';
				break;
			case '!':
				chars[i] = '/';
				break;
			case '<':
				chars[i] = '(';
				break;
			case '(':
				chars[i] = '<';
				break;	
			case '>':
				chars[i] = ')';
				break;
			case ')':
				chars[i] = '>';
				break;	
			case '"':
				chars[i] = '\'';
				break;
			case '\'':
				chars[i] = '"';
				break;	
			case '_':
				chars[i] = ' ';
				break;	
			case '=':
				chars[i] = '~';
				break;
			case '~':
				chars[i] = '=';
				break;	
			}
		}
		return new String(chars);
	}
}
