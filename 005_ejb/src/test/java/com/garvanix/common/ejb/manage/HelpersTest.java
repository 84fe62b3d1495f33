/*
 * Checks two helpers: extend attributes serialized by SerializeHelper and read back by
 * ExtendAttributeHelper, and UI info loaded from an XML file under the configuration root by
 * EntityUIInfoXMLProvider. The UI test writes that file itself, exporting the pool's EntityUIInfo
 * for Dept with the XML transformer, so the provider reads back what the pool produced. Both the
 * transformer and the provider come from the mocked service manager.
 */
package com.garvanix.common.ejb.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.ejb.entity.ui.IEntityUIInfoProvider;
import com.garvanix.common.ejb.entity.ui.impl.EntityUIInfoXMLProvider;
import com.garvanix.common.ejb.relation.EntityInfoPoolService;
import com.garvanix.common.ejb.sample.Dept;
import com.garvanix.common.ejb.sample.Emp;
import com.garvanix.common.ejb.sample.Skill;
import com.garvanix.common.ejb.sample.TestConf;
import com.garvanix.common.i18n.impl.I18nServiceImp;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HelpersTest {

	@Test
	public void extendAttributesRoundTrip() throws Exception {
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("color", "red");
		// A map turned into bytes and back must be equal; null bytes give an empty map rather than
		// null.
		assertEquals(attrs, ExtendAttributeHelper.convertToMap(SerializeHelper.convertToBytes(attrs)));
		assertTrue(ExtendAttributeHelper.convertToMap(null).isEmpty());
	}

	@Test
	public void uiInfoFromConfFile() throws Exception {
		// The provider reads files below this configuration root, so the file is written there.
		IEasyServiceConfAdmin conf = TestConf.confAdmin();
		IEasyObjectXMLTransformer xtf = (IEasyObjectXMLTransformer) EasyServiceManagerImpMock
				.prepareMock("com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl");
		EntityInfoPoolService pool = new EntityInfoPoolService();
		// Initialises the pool outside a container with the sample classes and an i18n service;
		// the second argument is null here.
		pool.jseInit(new ArrayList<Class>(Arrays.<Class> asList(Dept.class, Emp.class, Skill.class)), null,
				new I18nServiceImp());
		// The file must sit in es-eui under the root; mkdirs creates that folder when the root is
		// fresh.
		File file = new File(conf.getConfRoot(), "es-eui/dept-ui.xml");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		xtf.export(pool.getEntityUIInfo(Dept.class), "EntityUIInfo", out, "UTF-8", true);
		// Closed before the provider reads, so the exported XML is fully written.
		out.close();

		IEntityUIInfoProvider provider = (IEntityUIInfoProvider) EasyServiceManagerImpMock
				.prepareMock(EntityUIInfoXMLProvider.class.getName());
		// Looked up by file name alone; the values checked below are the ones exported from the
		// pool's Dept info.
		EntityUIInfo ui = provider.getEntityUIInfo("dept-ui.xml");
		assertEquals("org", ui.getGroup());
		assertEquals(40, ui.getEntityUIPropertyInfo("name").getMaxlen());
		assertEquals("budget", ui.getSortPoints()[1].getField());
		// An absent file gives null instead of an exception.
		assertNull(provider.getEntityUIInfo("missing.xml"));
	}
}
