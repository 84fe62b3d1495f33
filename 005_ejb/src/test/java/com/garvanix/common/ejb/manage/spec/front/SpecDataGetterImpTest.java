/*
 * Builds a spec "lang" with two items through pcrud and checks the key-to-text maps
 * SpecDataGetterImp returns for a requested language. Items come back in showOrder, so zh_CN (1)
 * precedes en_US (2). An item with no value in the requested language falls back to its default
 * language.
 */
package com.garvanix.common.ejb.manage.spec.front;

import static com.garvanix.common.ejb.sample.CrudStack.pcrud;
import static com.garvanix.common.ejb.sample.CrudStack.tx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garvanix.common.ejb.manage.spec.DataType;
import com.garvanix.common.ejb.manage.spec.I18nValue;
import com.garvanix.common.ejb.manage.spec.SpecBaseInfo;
import com.garvanix.common.ejb.manage.spec.SpecDataItem;
import com.garvanix.common.ejb.sample.CrudStack;
import com.garvanix.common.ejb.sample.CrudStack.Job;

import org.junit.Test;

/**
 * A spec "lang" with two items (the second shown first) and its values in two languages.
 */
public class SpecDataGetterImpTest {

	static I18nValue value(String id, String lang, String v) {
		I18nValue rt = new I18nValue();
		rt.setId(id);
		rt.setLang(lang);
		rt.setSimpleValue(v);
		return rt;
	}

	@Test
	public void itemsInALanguage() throws Exception {
		CrudStack.start();
		tx(new Job<Object>() {
			public Object run() throws Exception {
				DataType dt = new DataType();
				dt.setId("dt-str");
				dt.setName("string");
				pcrud.create(dt);
				SpecBaseInfo spec = new SpecBaseInfo();
				spec.setId("spec-lang");
				spec.setName("lang");
				spec.setDataType(dt);
				pcrud.create(spec);
				// Each row is key, showOrder, English text, and Chinese text or null when the item
				// has no Chinese value.
				String[][] items = { { "en_US", "2", "English", "英语" }, { "zh_CN", "1", "Chinese", null } };
				for (String[] it : items) {
					SpecDataItem i = new SpecDataItem();
					i.setId("item-" + it[0]);
					i.setKey(it[0]);
					i.setShowOrder(Integer.valueOf(it[1]));
					i.setRoot(spec);
					i.setDefaultLanguage("en_US");
					i.addI18nValue(value("v-en-" + it[0], "en_US", it[2]));
					if (it[3] != null) {
						i.addI18nValue(value("v-zh-" + it[0], "zh_CN", it[3]));
					}
					pcrud.create(i);
				}
				return null;
			}
		});
		SpecDataGetterImp getter = new SpecDataGetterImp();
		// Before bindCRUDService the getter has no service and returns null.
		assertNull(getter.getSpecData("lang", "en_US"));
		getter.bindCRUDService(pcrud);
		// zh_CN has no Chinese value, so its en_US default "Chinese" is used; en_US has one, "英语".
		assertEquals("{zh_CN=Chinese, en_US=英语}", getter.getSpecData("lang", "zh_CN").toString());
		assertEquals("{zh_CN=Chinese, en_US=English}", getter.getSpecData("lang", "en_US").toString());
		// An unknown spec gives an empty map, not null.
		assertEquals("{}", getter.getSpecData("other", "en_US").toString());
		// values not saved yet have no id
		SpecDataItem item = new SpecDataItem();
		item.addI18nValue(value(null, "en_US", "New"));
		item.addI18nValue(value(null, "zh_CN", "新"));
		// Both values are kept although neither has an id.
		assertEquals(2, item.getI18nValues().size());
	}
}
