/*
 * Checks EjsonManager serialization and EJsonReader parsing. A Node graph round-trips with a
 * string that needs escaping, an enum, a Date, an int array, a map, a child list and a back
 * reference, while the @EJsonIgnore field is left out. Further tests cover an enum read by its
 * constant name, untyped input read into maps, lists and plain values, and truncated input
 * reported as EJSONDeserializeException.
 */
package com.garvanix.ejson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.annotation.ElementType;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EJsonManagerTest {

	public static class Node {
		String name;
		ElementType kind;
		Date when;
		int[] sizes;
		List<Node> children = new ArrayList<Node>();
		Map<String, Integer> ranks;
		Node parent;
		@EJsonIgnore
		public String secret;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public ElementType getKind() {
			return kind;
		}

		public void setKind(ElementType kind) {
			this.kind = kind;
		}

		public Date getWhen() {
			return when;
		}

		public void setWhen(Date when) {
			this.when = when;
		}

		public int[] getSizes() {
			return sizes;
		}

		public void setSizes(int[] sizes) {
			this.sizes = sizes;
		}

		public List<Node> getChildren() {
			return children;
		}

		public void setChildren(List<Node> children) {
			this.children = children;
		}

		public Map<String, Integer> getRanks() {
			return ranks;
		}

		public void setRanks(Map<String, Integer> ranks) {
			this.ranks = ranks;
		}

		public Node getParent() {
			return parent;
		}

		public void setParent(Node parent) {
			this.parent = parent;
		}
	}

	@Test
	public void beanRoundTripWithCycleAndIgnore() {
		Node root = new Node();
		// The quotes and the newline check that escaping survives the round trip.
		root.name = "root \"1\"\n";
		root.kind = ElementType.FIELD;
		root.when = new Date(1234567L);
		root.sizes = new int[] { 3, 4 };
		root.ranks = new LinkedHashMap<String, Integer>();
		root.ranks.put("java", 5);
		root.secret = "hidden";
		Node child = new Node();
		child.name = "child";
		child.parent = root;
		root.children.add(child);

		String json = EJsonManager.getDefaultManager().serialize(root);
		assertFalse(json, json.contains("hidden"));
		// The root is the first object written, so the child's parent is serialized as reference 0
		// instead of recursing, and it reads back as the same instance.
		assertTrue(json, json.contains("\"parent\":{\"$ref\":0}"));

		Node back = (Node) new EJsonReader(json).read(Node.class);
		assertEquals(root.name, back.name);
		assertEquals(ElementType.FIELD, back.kind);
		assertEquals(root.when, back.when);
		assertEquals(4, back.sizes[1]);
		assertEquals(Integer.valueOf(5), back.ranks.get("java"));
		assertEquals("child", back.children.get(0).name);
		assertSame(back, back.children.get(0).parent);
		assertEquals(null, back.secret);
	}

	@Test
	public void enumByNameThoughItsTextDiffers() {
		// ChronoUnit.DAYS prints as Days, so a reader that matched the toString text would fail;
		// the value must be read by its constant name.
		String json = EJsonManager.getDefaultManager().serialize(ChronoUnit.DAYS);
		assertEquals(ChronoUnit.DAYS, new EJsonReader(json).read(ChronoUnit.class));
	}

	@Test
	public void untypedValuesKeepTheirForm() {
		// Unquoted keys and single-quoted strings are accepted. 1 stays an integer and 2.5 a
		// decimal, as the printed form shows.
		Object o = new EJsonReader("{a:[1,2.5,true,null,'x'],b:{}}").read();
		assertEquals("{a=[1, 2.5, true, null, x], b={}}", o.toString());
	}

	@Test
	public void malformedInputIsReported() {
		try {
			new EJsonReader("{\"name\":\"x\"").read(Node.class);
			fail();
		} catch (EJSONDeserializeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("expected '}' at the end"));
		}
	}
}
