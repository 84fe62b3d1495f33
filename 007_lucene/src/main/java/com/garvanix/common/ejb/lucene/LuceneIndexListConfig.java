/*
 * Lists index configurations, each read as a child element tagged "LuceneIndexConfig".
 */
package com.garvanix.common.ejb.lucene;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.List;

public class LuceneIndexListConfig {
	@XMLMapping(childTag = "LuceneIndexConfig")
	public List<LuceneIndexConfig> configs = new ArrayList<LuceneIndexConfig>();
}
