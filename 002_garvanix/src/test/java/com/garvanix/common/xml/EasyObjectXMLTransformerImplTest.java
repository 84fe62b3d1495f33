/*
 * Exercises the reflective XML mapper through its interface: parsing into beans, lists and maps,
 * exporting them, and round trips between the two. The nested types are fixtures whose shapes and
 * XMLMapping annotations steer the mapping: Unit renames tags and flattens a collection, Bean
 * mixes simple fields, arrays, enums, nesting, lists and maps, Holder has a getter only, and
 * Service carries map annotations on a method. JUnit creates a new test object for each test
 * method, so each test gets its own transformer.
 */
package com.garvanix.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvanix.common.annotations.xml.CollectionStyleType;
import com.garvanix.common.annotations.xml.FieldStyleType;
import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.annotations.xml.XMLText;
import com.garvanix.common.reflect.PropertyMember;
import com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl;
import com.garvanix.common.xml.impl.XMLClassUtil;
import com.garvanix.easyservice.run.BundleConfig;
import com.garvanix.easyservice.run.StarterConfig;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class EasyObjectXMLTransformerImplTest {
	IEasyObjectXMLTransformer xtf = new EasyObjectXMLTransformerImpl();

	public enum Tx {
		JTA, RESOURCE_LOCAL
	}

	/**
	 * Persistence-unit fixture: the unit name maps to a name tag, the transaction type to
	 * transaction-type, and classes is written as repeated class elements with no wrapper.
	 */
	public static class Unit {
		String name;
		Tx tx;
		String provider;
		List<String> classes = new ArrayList<String>();
		Properties props = new Properties();

		@XMLMapping(tag = "name")
		public String getUnitName() { return name; }
		public void setUnitName(String name) { this.name = name; }
		@XMLMapping(tag = "transaction-type")
		public Tx getTx() { return tx; }
		public void setTx(Tx tx) { this.tx = tx; }
		public String getProvider() { return provider; }
		public void setProvider(String provider) { this.provider = provider; }
		@XMLMapping(childTag = "class", collectionStyle = CollectionStyleType.FLAT)
		public List<String> getClasses() { return classes; }
		/**
		 * itemTypes lists the entry type, then the key and value types; the persistence test
		 * expects each entry to come out as a property element with name and value attributes.
		 */
		@XMLMapping(childTag = "property", keyTag = "name", itemTypes = { MapEntry.class, String.class, String.class })
		public Properties getProperties() { return props; }
	}

	/**
	 * Root list type for the persistence test; the item type comes from the XMLMappingInfo passed
	 * to parse.
	 */
	public static class UnitList extends ArrayList<Unit> {
	}

	/**
	 * text receives the element's character content through XMLText; the tests expect a map of
	 * Params to be keyed by their id attribute.
	 */
	public static class Param {
		public String id;
		@XMLText
		public String text;
	}

	/**
	 * General fixture with public fields only; the tests expect a simple value such as count to be
	 * written as an attribute and a list such as tags as a wrapper with item children.
	 */
	public static class Bean {
		public String title;
		public int count;
		public long[] codes;
		public Tx tx;
		public Bean child;
		public List<String> tags = new ArrayList<String>();
		/**
		 * childTag names the item element, and parsing accepts param children both inside a params
		 * wrapper and directly under the bean.
		 */
		@XMLMapping(childTag = "param")
		public Map<String, Param> params = new LinkedHashMap<String, Param>();
		public Map<String, Integer> ranks = new LinkedHashMap<String, Integer>();
		public List<Param> shared = new ArrayList<Param>();
	}

	/**
	 * param is final and has no setter; the test expects parsing to fill that existing Param.
	 */
	public static class Holder {
		final Param param = new Param();

		public Param getParam() { return param; }
	}

	/**
	 * The method's annotation and generic return type are read reflectively to build mapping info
	 * for a map of String to Integer written as item elements with language and rank attributes.
	 */
	public interface Service {
		@XMLMapping(keyTag = "language", valueTag = "rank", childTag = "item", itemTypes = { MapEntry.class, String.class, Integer.class })
		Map<String, Integer> echoMap();
	}

	@Test
	public void parseBundleConfigIntoStarterConfig() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<anyRoot system=\"s\">\n"
				+ "  <defaultLevel>5</defaultLevel>\n  <bundles>\n"
				+ "    <bundle><name>org.apache.felix.scr</name><startLevel>2</startLevel><autoStart>true</autoStart></bundle>\n"
				+ "    <bundle name=\"com.garvanix.common.log\" autoStart=\"true\" unknown=\"x\"/>\n"
				+ "    <bundle name=\"x.lib\" startLevel=\"3\"><unknown><deep/></unknown></bundle>\n"
				+ "  </bundles>\n</anyRoot>";
		StarterConfig cfg = xtf.parse(xml, StarterConfig.class);
		assertEquals("s", cfg.system);
		assertEquals("osgi.bundles=org.apache.felix.scr@2\\:start,com.garvanix.common.log@5\\:start,x.lib@3",
				cfg.toConfigIniString());
	}

	@Test
	public void exportFlushesAndParsesBack() throws Exception {
		Bean b = new Bean();
		b.title = "a<&\"b\"\n line2";
		b.count = 7;
		b.codes = new long[] { 3, 4 };
		b.tx = Tx.RESOURCE_LOCAL;
		b.child = new Bean();
		b.child.title = "child";
		b.tags.addAll(Arrays.asList("x", " y "));
		b.ranks.put("java", 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		xtf.export(b, "bean", new BufferedOutputStream(bytes), "UTF-8", true);
		String xml = bytes.toString("UTF-8");
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") && xml.contains("count=\"7\""));
		Bean r = xtf.parse(xml, Bean.class);
		assertEquals(b.title, r.title);
		assertEquals(7, r.count);
		assertEquals("[3, 4]", Arrays.toString(r.codes));
		assertEquals(Tx.RESOURCE_LOCAL, r.tx);
		assertEquals("child", r.child.title);
		assertEquals(b.tags, r.tags);
		assertEquals(b.ranks, r.ranks);
	}

	@Test
	public void simplePropertiesAsAttributesOrElementsAndRootFromMappingInfo() throws Exception {
		String xml = "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"1.0\">"
				+ "<persistence-unit name=\"u1\" transaction-type=\"JTA\">"
				+ "<provider>p.Provider</provider><class>a.A</class><exclude-unlisted-classes/><class>a.B</class>"
				+ "<properties><property name=\"k\" value=\"v\"/></properties></persistence-unit>"
				+ "<persistence-unit><name>u2</name><transaction-type>RESOURCE_LOCAL</transaction-type></persistence-unit>"
				+ "</persistence>";
		XMLMappingInfo xmi = new XMLMappingInfo("persistence", "persistence-unit", "name", CollectionStyleType.EMBED,
				FieldStyleType.ATTR, "");
		xmi.setItemTypes(new Class<?>[] { String.class, Unit.class });
		UnitList units = xtf.parse(xml, UnitList.class, xmi);
		assertEquals(2, units.size());
		Unit u = units.get(0);
		assertEquals("u1 JTA p.Provider [a.A, a.B] {k=v}",
				u.name + " " + u.tx + " " + u.provider + " " + u.classes + " " + u.props);
		assertEquals("u2 RESOURCE_LOCAL", units.get(1).name + " " + units.get(1).tx);
		String out = xtf.export(units, null, xmi, "UTF-8", false);
		assertTrue(out, out.contains(" name=\"u1\"") && out.contains(" transaction-type=\"JTA\"") && out.contains(" provider=\"p.Provider\"")
				&& out.contains("<class>a.A</class><class>a.B</class>") && out.contains("<property name=\"k\" value=\"v\"/>"));
	}

	@Test
	public void collectionStyles() throws Exception {
		Unit u = new Unit();
		u.classes.add("a.A");
		String xml = xtf.export(u, "unit", "UTF-8");
		assertTrue(xml, xml.contains("<class>a.A</class>") && !xml.contains("<classes>"));
		Bean b = new Bean();
		b.tags.add("t");
		xml = xtf.export(b, "bean", "UTF-8");
		assertTrue(xml, xml.contains("<tags>") && xml.contains("<item>t</item>"));
		// the parser takes either style whatever the declaration
		assertEquals("[a.A, a.B]", xtf.parse("<u><classes><class>a.A</class><class>a.B</class></classes></u>", Unit.class).classes.toString());
		// Inside a wrapper any child tag is taken as an item, as x shows; params gathers p1 from
		// its wrapper and p2 from directly under the root.
		Bean r = xtf.parse("<b><tags><x>t1</x></tags><params><param id=\"p1\"/></params><param id=\"p2\"/></b>", Bean.class);
		assertEquals("[t1] [p1, p2]", r.tags + " " + r.params.keySet());
	}

	@Test
	public void mapItemsKeyedByTheirPropertyOrAsEntries() throws Exception {
		Bean b = xtf.parse("<b><params><param id=\"p1\">one</param><param id=\"p2\">two</param></params>"
				+ "<ranks><item key=\"java\" value=\"1\"/></ranks></b>", Bean.class);
		assertEquals("[p1, p2] two", b.params.keySet() + " " + b.params.get("p2").text);
		assertEquals(Integer.valueOf(1), b.ranks.get("java"));

		Method m = Service.class.getMethod("echoMap");
		XMLMappingInfo xmi = new XMLMappingInfo();
		XMLClassUtil.initXMLInfo(xmi, LinkedHashMap.class, m.getGenericReturnType(), m.getAnnotations());
		Map<String, Integer> langs = new LinkedHashMap<String, Integer>();
		langs.put("java", 1);
		String xml = xtf.export(langs, null, xmi, "UTF-8", false);
		// With no root tag given, the root element takes the map's simple class name.
		assertTrue(xml, xml.endsWith("<LinkedHashMap><item language=\"java\" rank=\"1\"/></LinkedHashMap>"));
		XMLMappingInfo pxmi = new XMLMappingInfo();
		XMLClassUtil.initXMLInfo(new PropertyMember(Service.class, "echoMap", m, null), null, pxmi);
		assertEquals(langs, xtf.parse(xml, Map.class, pxmi));
	}

	@Test
	public void readOnlyPropertyFilledInPlace() throws Exception {
		assertEquals("p1", xtf.parse("<h><param id=\"p1\"/></h>", Holder.class).param.id);
	}

	@Test
	public void sharedObjectWrittenOnce() throws Exception {
		Bean b = new Bean();
		Param p = new Param();
		p.id = "s";
		b.shared.add(p);
		b.shared.add(p);
		String xml = xtf.export(b, "bean", "UTF-8");
		assertTrue(xml, xml.contains("ref.id=\"1\""));
		Bean r = xtf.parse(xml, Bean.class);
		assertSame(r.shared.get(0), r.shared.get(1));
	}

	@Test
	public void malformedDocument() {
		for (String xml : new String[] { "<a><b></a>", "", "no xml" }) {
			try {
				xtf.parse(xml, BundleConfig.class);
				fail(xml);
			} catch (XMLParseException e) {
				// expected
			}
		}
		try {
			xtf.parse((java.net.URL) null, BundleConfig.class);
			fail();
		} catch (XMLParseException e) {
			// expected
		}
	}
}
