package com.garvanix.aas.util;

import com.garvanix.aas.rt.GeneralData;

/**
 * A node of a parsed rule: an operator with its operands as children, an identifier path, a function call or a
 * literal. Binary operators have two children (left, then right as the left's next sibling).
 */
public class CompiledAST {
	/** identifier path such as <code>a.b.c</code>; the path text is the customer data */
	public static final int IDENT = 4;
	public static final int STRING = 5;
	public static final int INT = 6;
	public static final int DOUBLE = 7;
	public static final int DATETIME = 8;
	public static final int BOOL = 9;
	public static final int NULL = 10;
	/** <code>|</code> */
	public static final int OR = 11;
	/** <code>&amp;</code> */
	public static final int AND = 12;
	/** <code>!</code> */
	public static final int NOT = 13;
	/** function call; the function name is the customer data, the arguments are the children */
	public static final int CALL = 14;
	/** <code>=</code> */
	public static final int EQ = 16;
	/** <code>~=</code>: matches a pattern with <code>*</code> and <code>?</code> */
	public static final int LIKE = 17;
	/** <code>!=</code> */
	public static final int NE = 18;
	public static final int GT = 19;
	public static final int LT = 20;
	public static final int LE = 21;
	public static final int GE = 22;
	/** <code>has</code>: a collection holds a value */
	public static final int HAS = 23;

	protected int type;
	protected Object customerData;
	protected GeneralData value;
	protected String text;
	protected CompiledAST firstChild;
	protected CompiledAST nextSibling;

	public CompiledAST(int type, String text) {
		this.type = type;
		this.text = text;
	}

	public int getType() {
		return type;
	}

	public CompiledAST getFirstChild() {
		return firstChild;
	}

	public CompiledAST getNextSibling() {
		return nextSibling;
	}

	public Object getCustomerData() {
		return customerData;
	}

	/**
	 * @return the value of a literal node
	 */
	public GeneralData getValue() {
		return value;
	}

	/**
	 * @return the rule text this node was parsed from
	 */
	@Override
	public String toString() {
		return text;
	}
}
