/*
 * Checks that OracleJdbcConverter.restore returns plain text unchanged, renders a Date in
 * EasyConverter's default string form, turns a value with a toJdbc method into that method's
 * result, and maps null to "_null".
 */
package com.garvanix.common.ejb.lucene;

import static org.junit.Assert.assertEquals;

import com.garvanix.common.reflect.EasyConverter;

import java.util.Date;

import org.junit.Test;

public class OracleJdbcConverterTest {
	/** stands for a vendor value that gives its JDBC form by toJdbc() */
	public static class VendorValue {
		public Object toJdbc() {
			return "jdbc form";
		}
	}

	@Test
	public void plainValuesAreRestoredAsTheyAre() throws Exception {
		OracleJdbcConverter c = new OracleJdbcConverter();
		Date d = new Date(0);
		assertEquals("plain text", c.restore("plain text"));
		assertEquals(EasyConverter.getDefaultInstance().restoreString(d), c.restore(d));
		assertEquals("jdbc form", c.restore(new VendorValue()));
		assertEquals("_null", c.restore(null));
	}
}
