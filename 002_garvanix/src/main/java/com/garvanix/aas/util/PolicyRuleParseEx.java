/*
 * Parses rule text into a tree of CompiledAST nodes by recursive descent. parse builds one
 * instance, reads the first token with next(), then calls parseOr, which descends through
 * parseAnd, parseNot, parseCompare and parseOperand. Every level reads and consumes tokens through
 * the shared state pos, kind, token, tokenStart and prevEnd, all of which next() updates. Each
 * node links its children through firstChild and nextSibling and keeps the rule text it covers.
 * Failures go through error(), which reports the line and column of the current token.
 */
package com.garvanix.aas.util;

import com.garvanix.aas.rt.ADateTime;
import com.garvanix.aas.rt.AObject;
import com.garvanix.aas.rt.AString;
import com.garvanix.aas.rt.GeneralData;

import java.util.Arrays;
import java.util.List;

/**
 * Parser of rule text into a {@link CompiledAST}.
 * 
 * <pre>
 * rule    := and ('|' and)*
 * and     := not ('&amp;' not)*
 * not     := '!' not | compare
 * compare := operand [('=' | '!=' | '~=' | '&gt;' | '&lt;' | '&gt;=' | '&lt;=' | 'has') operand]
 * operand := '(' rule ')' | "string" | number | true | false | null | datetime 'yyyy-MM-dd HH:mm:ss'
 *          | name '(' [rule (',' rule)*] ')' | name ('.' name)*
 * </pre>
 * 
 * Strings take JavaScript escapes. Known functions: itemAt(container, key).
 */
public class PolicyRuleParseEx {
	/**
	 * Names accepted as function calls; any other name followed by '(' is rejected as an unknown
	 * function.
	 */
	static final List<String> FUNCTIONS = Arrays.asList("itemAt");

	// token kinds
	static final int EOF = 0, NAME = 1, STRING = 2, QUOTED = 3, NUMBER = 4, SYMBOL = 5;

	final String src;
	/**
	 * Index just past the current token, where next() resumes scanning.
	 */
	int pos;
	int kind;
	String token;
	/**
	 * Where the current token begins, after skipped whitespace; parseOperand uses it as the start
	 * of node text, and error() uses it for line and column.
	 */
	int tokenStart;

	PolicyRuleParseEx(String src) {
		this.src = src;
	}

	public static CompiledAST parse(String rule) throws PolicyRuleParseException {
		if (rule == null) {
			throw new PolicyRuleParseException("no rule");
		}
		PolicyRuleParseEx p = new PolicyRuleParseEx(rule);
		// Every parse method reads the current token, so one token must be read before descending.
		p.next();
		if (p.kind == EOF) {
			throw new PolicyRuleParseException("empty rule");
		}
		CompiledAST ast = p.parseOr();
		// Catches leftovers: in "a = b = c" the first comparison ends at the second '=', which no
		// level consumes, so it is reported as unexpected '='.
		if (p.kind != EOF) {
			throw p.error("unexpected '" + p.token + "'");
		}
		return ast;
	}

	CompiledAST parseOr() throws PolicyRuleParseException {
		CompiledAST left = parseAnd();
		// Left-associative: "a | b | c" becomes OR(OR(a, b), c); '&' binds tighter because each
		// side comes from parseAnd.
		while (isSymbol("|")) {
			next();
			left = binary(CompiledAST.OR, left, parseAnd());
		}
		return left;
	}

	CompiledAST parseAnd() throws PolicyRuleParseException {
		CompiledAST left = parseNot();
		while (isSymbol("&")) {
			next();
			left = binary(CompiledAST.AND, left, parseNot());
		}
		return left;
	}

	CompiledAST parseNot() throws PolicyRuleParseException {
		if (isSymbol("!")) {
			next();
			// Recursion lets "!!a" nest two NOT nodes, and NOT binds tighter than '&': "!a & b" is
			// AND(NOT a, b).
			CompiledAST operand = parseNot();
			CompiledAST n = new CompiledAST(CompiledAST.NOT, "!" + operand.text);
			n.firstChild = operand;
			return n;
		}
		return parseCompare();
	}

	CompiledAST parseCompare() throws PolicyRuleParseException {
		CompiledAST left = parseOperand();
		int op = -1;
		// At most one comparison per operand pair; "has" arrives from the lexer as a NAME, not a
		// SYMBOL.
		if (kind == SYMBOL) {
			// Symbols such as '|', '&', ')' or ',' give -1, so the bare operand is returned.
			op = compareOp(token);
		} else if (kind == NAME && token.equals("has")) {
			op = CompiledAST.HAS;
		}
		if (op < 0) {
			return left;
		}
		next();
		return binary(op, left, parseOperand());
	}

	/**
	 * @return the node type of a comparison symbol (EQ to GE), -1 for another symbol
	 */
	static int compareOp(String s) {
		// Tries each type number from EQ to GE and compares its opText symbol with the token.
		for (int type = CompiledAST.EQ; type <= CompiledAST.GE; type++) {
			if (opText(type).equals(s)) {
				return type;
			}
		}
		return -1;
	}

	CompiledAST parseOperand() throws PolicyRuleParseException {
		// Captured before any token is consumed, so literal and identifier text spans from here to
		// prevEnd.
		int start = tokenStart;
		if (isSymbol("(")) {
			next();
			CompiledAST inner = parseOr();
			expect(")");
			// Parentheses make no node of their own; only the inner node's text records them.
			inner.text = "(" + inner.text + ")";
			return inner;
		}
		if (kind == STRING) {
			String s = token;
			next();
			// The token still holds its backslash escapes as written in the source.
			return literal(CompiledAST.STRING, new AString().parse(s), start);
		}
		// A '-' counts as a sign only when a digit follows it directly: "-5" is INT -5, while "-
		// 5" ends as unexpected '-'.
		if (kind == NUMBER || (isSymbol("-") && pos < src.length() && Character.isDigit(src.charAt(pos)))) {
			boolean negative = kind == SYMBOL;
			if (negative) {
				next();
			}
			String num = negative ? "-" + token : token;
			GeneralData v;
			try {
				// A '.' picks Double, otherwise Long; "9223372036854775808" overflows Long.valueOf
				// and is reported as out of range.
				v = new AObject(num.indexOf('.') >= 0 ? (Object) Double.valueOf(num) : (Object) Long.valueOf(num));
			} catch (NumberFormatException e) {
				throw error("number out of range: " + num);
			}
			// Consumed before literal() so prevEnd marks the end of the number.
			next();
			return literal(num.indexOf('.') >= 0 ? CompiledAST.DOUBLE : CompiledAST.INT, v, start);
		}
		if (kind == QUOTED) {
			throw error("'" + token + "': single quotes only follow datetime");
		}
		if (kind != NAME) {
			throw error(kind == EOF ? "unexpected end of rule" : "unexpected '" + token + "'");
		}
		String name = token;
		next();
		if (name.equals("true") || name.equals("false")) {
			return literal(CompiledAST.BOOL, new AObject(Boolean.valueOf(name)), start);
		}
		// Unlike true and false, null ignores case: "NULL" is a NULL literal, while "TRUE" becomes
		// an identifier.
		if (name.equalsIgnoreCase("null")) {
			return literal(CompiledAST.NULL, GeneralData.NULL, start);
		}
		// If ADateTime rejects the text, the error points at the quoted token, because it has not
		// been consumed yet.
		if (name.equals("datetime") && kind == QUOTED) {
			GeneralData d;
			try {
				d = new ADateTime().parse(token);
			} catch (IllegalArgumentException e) {
				throw error(e.getMessage());
			}
			next();
			return literal(CompiledAST.DATETIME, d, start);
		}
		if (isSymbol("(")) {
			if (!FUNCTIONS.contains(name)) {
				throw error("unknown function " + name);
			}
			next();
			CompiledAST call = new CompiledAST(CompiledAST.CALL, null);
			call.customerData = name;
			CompiledAST last = null;
			// Accepts an empty argument list; how many arguments a call takes is not checked here.
			if (!isSymbol(")")) {
				while (true) {
					CompiledAST arg = parseOr();
					if (last == null) {
						call.firstChild = arg;
					} else {
						last.nextSibling = arg;
					}
					last = arg;
					if (!isSymbol(",")) {
						break;
					}
					next();
				}
			}
			expect(")");
			// Text is cut from the source after ')' is consumed, so the call keeps its original
			// spacing.
			call.text = src.substring(start, prevEnd);
			return call;
		}
		if (name.equals("has") || name.equals("datetime")) {
			throw error("unexpected '" + name + "'");
		}
		// A dotted path such as a.b.c arrives as one NAME token.
		CompiledAST n = node(CompiledAST.IDENT, start);
		n.customerData = name;
		return n;
	}

	CompiledAST binary(int type, CompiledAST left, CompiledAST right) {
		// Text is rebuilt with single spaces, so "a=1" becomes "a = 1".
		CompiledAST n = new CompiledAST(type, left.text + " " + opText(type) + " " + right.text);
		n.firstChild = left;
		left.nextSibling = right;
		return n;
	}

	static String opText(int type) {
		switch (type) {
		case CompiledAST.OR:
			return "|";
		case CompiledAST.AND:
			return "&";
		case CompiledAST.EQ:
			return "=";
		case CompiledAST.NE:
			return "!=";
		case CompiledAST.LIKE:
			return "~=";
		case CompiledAST.GT:
			return ">";
		case CompiledAST.LT:
			return "<";
		case CompiledAST.GE:
			return ">=";
		case CompiledAST.LE:
			return "<=";
		default:
			return "has";
		}
	}

	CompiledAST literal(int type, GeneralData value, int start) {
		CompiledAST n = node(type, start);
		n.value = value;
		return n;
	}

	/** a node whose text runs from start to the end of the last token consumed */
	CompiledAST node(int type, int start) {
		// Call only after the node's last token is consumed, or the text stops short.
		return new CompiledAST(type, src.substring(start, prevEnd));
	}

	boolean isSymbol(String s) {
		return kind == SYMBOL && token.equals(s);
	}

	void expect(String s) throws PolicyRuleParseException {
		if (!isSymbol(s)) {
			throw error("expect '" + s + "' but meet " + (kind == EOF ? "end of rule" : "'" + token + "'"));
		}
		next();
	}

	PolicyRuleParseException error(String msg) {
		int line = 1, col = 1;
		for (int i = 0; i < tokenStart && i < src.length(); i++) {
			if (src.charAt(i) == '\n') {
				line++;
				col = 1;
			} else {
				col++;
			}
		}
		return new PolicyRuleParseException(msg + " in rule: " + src, line, col);
	}

	/** end of the token before the current one */
	int prevEnd;

	void next() throws PolicyRuleParseException {
		// Recorded before whitespace is skipped, so node text never ends in spaces.
		prevEnd = pos;
		while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
			pos++;
		}
		tokenStart = pos;
		if (pos >= src.length()) {
			kind = EOF;
			token = "";
			return;
		}
		char c = src.charAt(pos);
		// Both quote kinds are scanned alike, and a backslash keeps the next character, so \" does
		// not end a string.
		if (c == '"' || c == '\'') {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (true) {
				if (pos >= src.length()) {
					throw error("unterminated string");
				}
				char s = src.charAt(pos++);
				if (s == c) {
					break;
				}
				sb.append(s);
				if (s == '\\' && pos < src.length()) {
					sb.append(src.charAt(pos++));
				}
			}
			kind = c == '"' ? STRING : QUOTED;
			token = sb.toString();
		} else if (Character.isDigit(c)) {
			int start = pos;
			// Digits and dots are read together, then "1.2.3" and "5." are rejected; ".5" fails as
			// an unexpected '.'.
			while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
				pos++;
			}
			kind = NUMBER;
			token = src.substring(start, pos);
			if (token.indexOf('.') != token.lastIndexOf('.') || token.endsWith(".")) {
				throw error("bad number " + token);
			}
		} else if (Character.isJavaIdentifierStart(c)) {
			int start = pos;
			while (pos < src.length()) {
				char d = src.charAt(pos);
				if (Character.isJavaIdentifierPart(d)) {
					pos++;
				} else if (d == '.' && pos + 1 < src.length() && Character.isJavaIdentifierStart(src.charAt(pos + 1))) {
					pos++;
				} else {
					break;
				}
			}
			kind = NAME;
			token = src.substring(start, pos);
		} else {
			// Two-character operators are tried first so ">=" is not split into '>' and '='.
			String two = pos + 1 < src.length() ? src.substring(pos, pos + 2) : "";
			if (two.equals("!=") || two.equals("~=") || two.equals(">=") || two.equals("<=")) {
				token = two;
			} else if ("=<>!&|(),-".indexOf(c) >= 0) {
				token = String.valueOf(c);
			} else {
				throw error("unexpected character '" + c + "'");
			}
			pos += token.length();
			kind = SYMBOL;
		}
	}
}
