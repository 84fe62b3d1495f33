/*
 * Maps each persistence unit's name to its LuceneJPAUnitConf.
 */
package com.garvanix.common.ejb.lucene;

import com.garvanix.common.annotations.xml.CollectionStyleType;
import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.xml.MapEntry;

import java.util.HashMap;
import java.util.Map;

public class LuceneJPAConfig {
	Map<String,LuceneJPAUnitConf> units = new HashMap<String,LuceneJPAUnitConf>();

	/**
	 * Each entry is written flat as a "unit" element, with its key under "name" and its value
	 * under "enities".
	 */
	@XMLMapping(collectionStyle = CollectionStyleType.FLAT, keyTag = "name", childTag = "unit", valueTag = "enities",itemTypes={MapEntry.class,String.class,LuceneJPAUnitConf.class})
	public Map<String,LuceneJPAUnitConf> getUnits() {
		return units;
	}

	public void setUnits(Map<String,LuceneJPAUnitConf> units) {
		this.units = units;
	}
}
