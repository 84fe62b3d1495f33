/*
 * Translates textual index, store and sort settings into Lucene field options: an index mode, a
 * store flag and a SortField type constant. Each method upper-cases its input before matching, so
 * "tokenized" and "TOKENIZED" give the same result, and any unmatched value falls back to a
 * default.
 */
package com.garvanix.common.ejb.ljmushup.imp;

import org.apache.lucene.document.Field;
import org.apache.lucene.search.SortField;

public class LNConfHelper {
	public static Field.Index getLuceneIndexType(String esIndexConf) {
		esIndexConf = esIndexConf.toUpperCase();
		if (esIndexConf.equalsIgnoreCase("TOKENIZED"))
			return Field.Index.ANALYZED;
		else if (esIndexConf.equals("NO"))
			return Field.Index.NO;
		else if (esIndexConf.equals("UN_TOKENIZED"))
			return Field.Index.NOT_ANALYZED;
		else if (esIndexConf.equals("NO_NORMS"))
			return Field.Index.NOT_ANALYZED_NO_NORMS;
		// Any unrecognised index value ends up as ANALYZED, the same as "TOKENIZED".
		return Field.Index.ANALYZED;
	}

	public static Field.Store getLuceneStoreType(String esStoreConf) {
		esStoreConf = esStoreConf.toUpperCase();
		if (esStoreConf.equals("YES"))
			return Field.Store.YES;
		else if (esStoreConf.equals("NO"))
			return Field.Store.NO;
		// Any unrecognised store value is treated as "YES".
		return Field.Store.YES;
	}

	public static int getLuceneSortType(String esSortConf) {
		esSortConf = esSortConf.toUpperCase();
		if (esSortConf.equals("NO"))// 表示不用排序
			return -1;
		if (esSortConf.equals("BYTE")) // 按照字节排序
			return SortField.BYTE;
		if (esSortConf.equals("SHORT")) // 按照短整型排序
			return SortField.SHORT;
		if (esSortConf.equals("INT")) // 按照整形排序
			return SortField.INT;
		if (esSortConf.equals("FLOAT")) // 按照浮点数排序
			return SortField.FLOAT;
		if (esSortConf.equals("DOUBLE")) // 按照double排序
			return SortField.DOUBLE;
		if (esSortConf.equals("STRING")) // 按照字符串排序
			return SortField.STRING;
		if (esSortConf.equals("STRING_VAL")) // 按照字符串排序
			return SortField.STRING_VAL;
		// Both "NO" and any unrecognised sort value give -1, so a caller cannot tell them apart.
		return -1;// 默认不排序
	}
}
