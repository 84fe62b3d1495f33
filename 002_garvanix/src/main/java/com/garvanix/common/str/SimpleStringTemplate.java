/*
 * Compiles a template once into alternating literal text and variable names, and then fills the
 * variables from a map on each eval. compile must run before eval, and the static eval does both
 * in one call. Parse errors surface as PolicyRuleParseException and missing variables as
 * NoSuchPropertityException.
 */
package com.garvanix.common.str;

import com.garvanix.aas.rt.DataTypeMatchException;
import com.garvanix.aas.rt.NoSuchPropertityException;
import com.garvanix.aas.util.PolicyRuleParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text with <code>${name}</code> variables; <code>$$</code> stands for a literal <code>$</code>.
 */
public class SimpleStringTemplate {
	/** literal text and variable names, alternating: even indexes are text */
	protected List<String> parts = new ArrayList<String>();
	protected String source;

	public static SimpleStringTemplate compile(String template) throws PolicyRuleParseException {
		SimpleStringTemplate t = new SimpleStringTemplate();
		t.source = template;
		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < template.length()) {
			char c = template.charAt(i);
			// "$$" becomes a literal '$'. A '$' followed by anything other than '$' or '{' is kept
			// as plain text.
			if (c == '$' && i + 1 < template.length() && template.charAt(i + 1) == '$') {
				text.append('$');
				i += 2;
			} else if (c == '$' && i + 1 < template.length() && template.charAt(i + 1) == '{') {
				// The first '}' closes the variable, so names cannot contain '}'.
				int end = template.indexOf('}', i + 2);
				if (end < 0) {
					throw new PolicyRuleParseException("'${' without '}' at " + i + " in: " + template);
				}
				// Surrounding blanks are trimmed, so "${ y }" names y. A name made only of blanks
				// is rejected.
				String name = template.substring(i + 2, end).trim();
				if (name.length() == 0) {
					throw new PolicyRuleParseException("empty variable at " + i + " in: " + template);
				}
				// Pushing the text before each name keeps the names at odd indexes. For example,
				// "a$${x}${ y }b" yields ["a${x}", "y", "b"].
				t.parts.add(text.toString());
				t.parts.add(name);
				text.setLength(0);
				i = end + 1;
			} else {
				text.append(c);
				i++;
			}
		}
		// The trailing text is always added, so parts has odd length and an empty template yields
		// [""].
		t.parts.add(text.toString());
		return t;
	}

	/**
	 * @throws NoSuchPropertityException for a variable the map doesn't hold
	 */
	public String eval(Map<String, ?> vars) throws DataTypeMatchException, NoSuchPropertityException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			String p = parts.get(i);
			if (i % 2 == 0) {
				sb.append(p);
			} else {
				// A key present with a null value is allowed and prints as an empty string. A null
				// map is accepted only when the template has no variables.
				if (vars == null || !vars.containsKey(p)) {
					throw new NoSuchPropertityException("no value for ${" + p + "}");
				}
				Object v = vars.get(p);
				sb.append(v == null ? "" : v.toString());
			}
		}
		return sb.toString();
	}

	public static String eval(Map<String, ?> vars, String template) throws DataTypeMatchException, NoSuchPropertityException,
			PolicyRuleParseException {
		return compile(template).eval(vars);
	}

	public String getSource() {
		return source;
	}

	@Override
	public String toString() {
		return source;
	}
}
