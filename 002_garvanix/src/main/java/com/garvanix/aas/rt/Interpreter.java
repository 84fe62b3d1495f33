/*
 * eval walks a CompiledAST recursively. Literal nodes give their Java value, identifier paths go
 * through resolve, and a call goes to itemAt. Logical nodes require Booleans via bool. Other
 * binary nodes evaluate both operands, left first, then apply same, compare, has or a pattern
 * match. Numbers compare by value across wrapper types, so an Integer and a Long holding the same
 * number are equal. Type mismatches raise DataTypeMatchException; missing variables or properties
 * raise NoSuchPropertityException.
 */
package com.garvanix.aas.rt;

import com.garvanix.aas.util.CompiledAST;
import com.garvanix.aas.util.PolicyRuleParseEx;
import com.garvanix.aas.util.PolicyRuleParseException;
import com.garvanix.common.reflect.ClassInfoPool;
import com.garvanix.common.reflect.IMember;
import com.garvanix.common.util.EqualUtil;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Evaluates rules and expressions (see {@link PolicyRuleParseEx} for the syntax) in an {@link AASRuntimeContext}.
 * A path <code>a.b.c</code> starts at a context variable, or else at the resource under test, and reads properties
 * (map entries, bean properties, {@link IResolvable} properties); a null on the way gives null. Comparisons and
 * logic give Booleans.
 */
public class Interpreter {

	/**
	 * @return true for the node types of literals
	 */
	public static boolean isConst(int astType) {
		// Relies on the literal types STRING through NULL being the numbers 5 to 10, with nothing
		// else between them.
		return astType >= CompiledAST.STRING && astType <= CompiledAST.NULL;
	}

	public static Object evalObject(AASRuntimeContext ctx, String expr) throws DataTypeMatchException,
			NoSuchPropertityException, PolicyRuleParseException {
		return eval(ctx, PolicyRuleParseEx.parse(expr));
	}

	public static Object eval(AASRuntimeContext ctx, CompiledAST ast) throws DataTypeMatchException,
			NoSuchPropertityException {
		int type = ast.getType();
		if (isConst(type)) {
			return ast.getValue().getObject();
		}
		CompiledAST first = ast.getFirstChild();
		switch (type) {
		case CompiledAST.IDENT:
			return resolve(ctx, (String) ast.getCustomerData());
		case CompiledAST.CALL:
			// itemAt(container, key)
			if (first == null || first.getNextSibling() == null) {
				throw new DataTypeMatchException("itemAt needs 2 arguments: " + ast);
			}
			// Only the first two arguments are evaluated; any further ones are ignored.
			return itemAt(eval(ctx, first), eval(ctx, first.getNextSibling()));
		case CompiledAST.NOT:
			return !bool(eval(ctx, first), ast);
		case CompiledAST.AND:
			// Java's && and || short-circuit, so the right operand is not evaluated once the left
			// one decides. Each operand that is evaluated must be a Boolean.
			return bool(eval(ctx, first), ast) && bool(eval(ctx, first.getNextSibling()), ast);
		case CompiledAST.OR:
			return bool(eval(ctx, first), ast) || bool(eval(ctx, first.getNextSibling()), ast);
		}
		Object left = eval(ctx, first);
		Object right = eval(ctx, first.getNextSibling());
		switch (type) {
		case CompiledAST.EQ:
			return same(left, right);
		case CompiledAST.NE:
			return !same(left, right);
		case CompiledAST.LIKE:
			if (!(left instanceof String) || !(right instanceof String)) {
				throw new DataTypeMatchException("~= needs strings: " + ast);
			}
			APattern p = new APattern();
			// The right operand is the pattern text, and the left is the string tested against it.
			p.parse((String) right);
			return p.equals((String) left);
		case CompiledAST.HAS:
			return has(left, right, ast);
		case CompiledAST.GT:
			return compare(left, right, ast) > 0;
		case CompiledAST.LT:
			return compare(left, right, ast) < 0;
		case CompiledAST.GE:
			return compare(left, right, ast) >= 0;
		case CompiledAST.LE:
			return compare(left, right, ast) <= 0;
		}
		throw new DataTypeMatchException("unknown node " + type + ": " + ast);
	}

	static Object resolve(AASRuntimeContext ctx, String path) throws NoSuchPropertityException {
		String[] steps = path.split("\\.");
		Object cur;
		// For path "user.name", the walk starts at variable user and reads name. For "owner.id"
		// with no variable owner, it starts at res and reads owner, then id.
		int first = 1;
		try {
			cur = ctx.getVariable(steps[0]);
		} catch (NoSuchPropertityException e) {
			// a bare field name is a property of the resource under test
			cur = ctx.variables.get("res");
			// Reading the map directly gives null instead of a second exception when res was never
			// filled. A missing, Class or String resource has no properties, so the original error
			// is raised.
			if (cur == null || cur instanceof Class || cur instanceof String) {
				throw e;
			}
			first = 0;
		}
		// A null at any step ends the walk and returns null instead of failing.
		for (int i = first; i < steps.length && cur != null; i++) {
			String step = steps[i];
			// IResolvable is tried before Map, and both before bean properties read through
			// ClassInfoPool.
			if (cur instanceof IResolvable) {
				cur = ((IResolvable) cur).getPropertity(step, true);
			} else if (cur instanceof Map) {
				cur = ((Map) cur).get(step);
			} else {
				IMember m = ClassInfoPool.getDafault().getClassInfo(cur.getClass()).getProperty(step);
				if (m == null) {
					throw new NoSuchPropertityException(cur.getClass().getName() + " has no " + step + " in " + path);
				}
				try {
					cur = m.getValue(cur);
				} catch (Exception e) {
					throw new NoSuchPropertityException("can't read " + step + " in " + path + ": " + e);
				}
			}
		}
		return cur;
	}

	static Object itemAt(Object container, Object key) throws DataTypeMatchException {
		if (container == null) {
			return null;
		}
		if (container instanceof Map) {
			return ((Map) container).get(key);
		}
		// Maps take any key. Other containers need a number, which intValue truncates, so 1.9
		// reads item 1.
		if (!(key instanceof Number)) {
			throw new DataTypeMatchException("index of " + container.getClass().getName() + " must be a number");
		}
		int i = ((Number) key).intValue();
		if (container instanceof List) {
			List l = (List) container;
			// Out of range gives null rather than an error: index 3 of a three-item list is null.
			return i >= 0 && i < l.size() ? l.get(i) : null;
		}
		if (container.getClass().isArray()) {
			return i >= 0 && i < Array.getLength(container) ? Array.get(container, i) : null;
		}
		throw new DataTypeMatchException(container.getClass().getName() + " has no items");
	}

	static boolean bool(Object v, CompiledAST ast) throws DataTypeMatchException {
		if (!(v instanceof Boolean)) {
			throw new DataTypeMatchException("not a boolean: " + v + " in " + ast);
		}
		return (Boolean) v;
	}

	static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return compareNumbers((Number) a, (Number) b) == 0;
		}
		return EqualUtil.getDefault().equals(a, b);
	}

	static int compareNumbers(Number a, Number b) {
		// Any floating operand makes this a double comparison, so 2 and 2.0 are equal; otherwise
		// both are compared as long values.
		if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
			return Double.compare(a.doubleValue(), b.doubleValue());
		}
		return a.longValue() < b.longValue() ? -1 : (a.longValue() == b.longValue() ? 0 : 1);
	}

	@SuppressWarnings("unchecked")
	static int compare(Object a, Object b, CompiledAST ast) throws DataTypeMatchException {
		if (a instanceof Number && b instanceof Number) {
			return compareNumbers((Number) a, (Number) b);
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		// Other values compare only when both have the same class and it is Comparable. Anything
		// else, nulls included, raises DataTypeMatchException.
		if (a != null && b != null && a.getClass() == b.getClass() && a instanceof Comparable) {
			return ((Comparable) a).compareTo(b);
		}
		throw new DataTypeMatchException(typeOf(a), typeOf(b) + " in " + ast);
	}

	static boolean has(Object container, Object v, CompiledAST ast) throws DataTypeMatchException {
		// A null container holds nothing, so has is false. Maps are not collections here and are
		// rejected below.
		if (container == null) {
			return false;
		}
		if (container instanceof Collection) {
			for (Object o : (Collection) container) {
				if (same(o, v)) {
					return true;
				}
			}
			return false;
		}
		if (container.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(container); i++) {
				if (same(Array.get(container, i), v)) {
					return true;
				}
			}
			return false;
		}
		throw new DataTypeMatchException("not a collection: " + typeOf(container) + " in " + ast);
	}

	static String typeOf(Object o) {
		return o == null ? "null" : o.getClass().getName();
	}
}
