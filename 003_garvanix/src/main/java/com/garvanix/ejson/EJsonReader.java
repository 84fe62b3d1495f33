package com.garvanix.ejson;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads JSON text (keys may also be bare identifiers or single-quoted) into objects of given classes through the
 * deserializers of a manager, resolving <code>{"$ref":n}</code> back references.
 */
public class EJsonReader {
	public static final String REF = "$ref";
	final String text;
	int pos;
	IEJsonIOManager manager;
	final List<Object> refs = new ArrayList<Object>();

	public EJsonReader(String text) {
		this(text, EJsonManager.getDefaultManager());
	}

	public EJsonReader(String text, IEJsonIOManager manager) {
		this.text = text;
		this.manager = manager;
	}

	public IEJsonIOManager getManager() {
		return manager;
	}

	/**
	 * @return the next value as an instance of the class
	 */
	public Object read(Class cls) {
		return read(cls, new Class[0]);
	}

	/**
	 * @param itemTypes the element class of a collection or array, the key and value classes of a map
	 */
	@SuppressWarnings("unchecked")
	public Object read(Class cls, Class... itemTypes) {
		if (cls == null) {
			cls = Object.class;
		}
		if (readNull()) {
			return null;
		}
		IEJsonDeserializer d = manager.getDeserializer(cls);
		return itemTypes != null && itemTypes.length > 0 ? d.deserialize(this, cls, itemTypes) : d.deserialize(this, cls);
	}

	/**
	 * @return the next value, typed by its own form: String, Integer/Long/Double, Boolean, List, Map or null
	 */
	public Object read() {
		return read(Object.class);
	}

	/**
	 * @return the next character that is not white space, without taking it; -1 at the end
	 */
	public int peek() {
		skipBlank();
		return pos < text.length() ? text.charAt(pos) : -1;
	}

	/**
	 * @return the next character that is not white space; -1 at the end
	 */
	public int next() {
		int c = peek();
		if (c >= 0) {
			pos++;
		}
		return c;
	}

	/**
	 * Takes the next character, which must be c.
	 */
	public void match(char c) {
		int n = next();
		if (n != c) {
			throw error("expected '" + c + "'" + (n < 0 ? " at the end" : ", found '" + (char) n + "'"));
		}
	}

	/**
	 * Takes the next character when it is c.
	 * @return whether it was
	 */
	public boolean skip(char c) {
		if (peek() == c) {
			pos++;
			return true;
		}
		return false;
	}

	/**
	 * Takes a null token if one comes next.
	 * @return whether it did
	 */
	public boolean readNull() {
		if (peek() == 'n' && text.startsWith("null", pos) && !isWordChar(pos + 4)) {
			pos += 4;
			return true;
		}
		return false;
	}

	/**
	 * @return the next string: a quoted one, or the text of a bare token (number, true, false); null for null
	 */
	public String readNextQuoteString() {
		if (readNull()) {
			return null;
		}
		int q = peek();
		if (q != '"' && q != '\'') {
			return readToken();
		}
		pos++;
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= text.length()) {
				throw error("unterminated string");
			}
			char c = text.charAt(pos++);
			if (c == q) {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= text.length()) {
				throw error("unterminated string");
			}
			c = text.charAt(pos++);
			switch (c) {
			case 'b':
				sb.append('\b');
				break;
			case 'f':
				sb.append('\f');
				break;
			case 'n':
				sb.append('\n');
				break;
			case 'r':
				sb.append('\r');
				break;
			case 't':
				sb.append('\t');
				break;
			case 'u':
				if (pos + 4 > text.length()) {
					throw error("bad \\u escape");
				}
				sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			default:
				sb.append(c);
			}
		}
	}

	/**
	 * @return a bare token: letters, digits and + - . _ $
	 */
	public String readToken() {
		skipBlank();
		int start = pos;
		while (isWordChar(pos)) {
			pos++;
		}
		if (start == pos) {
			throw error(pos < text.length() ? "unexpected '" + text.charAt(pos) + "'" : "unexpected end");
		}
		return text.substring(start, pos);
	}

	/**
	 * @return the key of a member, quoted or bare, with its ':' taken
	 */
	public String readKey() {
		int c = peek();
		String k = c == '"' || c == '\'' ? readNextQuoteString() : readToken();
		match(':');
		return k;
	}

	/**
	 * Takes the next value whatever it is.
	 */
	public void skipValue() {
		read();
	}

	boolean isWordChar(int i) {
		if (i >= text.length()) {
			return false;
		}
		char c = text.charAt(i);
		return Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.' || c == '_' || c == '$';
	}

	void skipBlank() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	/**
	 * Numbers an object, map, collection or array being read, for later back references.
	 * @return its number
	 */
	public int addRef(Object o) {
		refs.add(o);
		return refs.size() - 1;
	}

	public void setRef(int n, Object o) {
		refs.set(n, o);
	}

	public Object getRef(int n) {
		if (n < 0 || n >= refs.size()) {
			throw error("no object " + n + " to refer to");
		}
		return refs.get(n);
	}

	/**
	 * After a '{' and a "$ref" key: the referenced object, with the closing '}' taken.
	 */
	public Object readRef() {
		Object o = getRef(Integer.parseInt(readToken()));
		match('}');
		return o;
	}

	public EJSONDeserializeException error(String msg) {
		return new EJSONDeserializeException(msg + " at " + pos + " of: " + (text.length() > 200 ? text.substring(0, 200) + "..." : text));
	}
}
