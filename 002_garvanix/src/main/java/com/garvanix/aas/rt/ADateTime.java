/*
 * Wraps a Date for the rule language. parse fills it from text, compareTo orders it only against
 * other datetimes, and toString writes it back.
 */
package com.garvanix.aas.rt;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A point in time; its text (as in <code>datetime '2020-01-31 08:00:00'</code>) is
 * <code>yyyy-MM-dd HH:mm:ss</code>, with <code>.SSS</code> when it has milliseconds.
 */
public class ADateTime extends BasicData {
	static final String[] FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd" };

	Date value;

	public ADateTime() {
	}

	public ADateTime(Date value) {
		this.value = value;
	}

	@Override
	public BasicData parse(String v) {
		String s = v.trim();
		// Formats go from most to least precise, parsing is strict, and a match must use the whole
		// text. "2020-01-31 08:00" fails both forms with seconds and is read by yyyy-MM-dd HH:mm.
		// "2020-01-31x" matches none of the formats.
		for (String f : FORMATS) {
			ParsePosition pos = new ParsePosition(0);
			SimpleDateFormat df = new SimpleDateFormat(f);
			df.setLenient(false);
			Date d = df.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				// This object's value is changed and the same object is returned.
				value = d;
				return this;
			}
		}
		throw new IllegalArgumentException(v + " is not a datetime (yyyy-MM-dd[ HH:mm[:ss[.SSS]]])");
	}

	@Override
	public BasicData clone() {
		return new ADateTime(value);
	}

	@Override
	public int getComparableTypeSet() {
		return TYPE_DATETIME;
	}

	@Override
	public int getType() {
		return TYPE_DATETIME;
	}

	@Override
	public String getTypeDesc() {
		return "datetime";
	}

	@Override
	public int compareTo(BasicData o) {
		if (!(o instanceof ADateTime)) {
			throw new RuntimeException(this.getTypeDesc() + " can not compare with " + o.getTypeDesc());
		}
		return value.compareTo(((ADateTime) o).value);
	}

	@Override
	public Date getObject() {
		return value;
	}

	@Override
	public String toString() {
		// Whole seconds drop the milliseconds: 08:00:00.000 prints as 2020-01-31 08:00:00, while
		// 08:00:00.250 ends in .250.
		return new SimpleDateFormat(value.getTime() % 1000 == 0 ? FORMATS[1] : FORMATS[0]).format(value);
	}
}
