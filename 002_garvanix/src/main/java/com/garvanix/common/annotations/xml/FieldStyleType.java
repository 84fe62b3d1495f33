package com.garvanix.common.annotations.xml;

/**
 * INHERIT takes the style from the enclosing level, so only the other three constants name an
 * actual output form.
 */
public enum FieldStyleType {
	TEXT,
	/**<code>
	 * &lt;field name="value" [type=<i>fieldTypeName</i>]&gt;
	 * 		<i>fieldValue</i>
	 * &lt;/field&gt;
	 * </code>
	 */
	ATTR,
	/**<code>
	 * &lt;field Name="VALUE" [type=<i>fieldTypeName</i>]&gt;
	 * 		<i>fieldValue</i>
	 * &lt;/field&gt;
	 * </code>
	 */
	ATTR_INITSUPERCASE,
	/**
	 * Inherit the FieldStyleType from upper level
	 */
	INHERIT;

}
