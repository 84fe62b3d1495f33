/*
 * Describes how one source property maps onto one target index field, with store, index and sort
 * options kept as plain strings, and turns values to and from strings for the index. getString and
 * convertToObject are a round trip in which the marker "_null" stands for a null value. Both use
 * the custom converter named by the converter field when it can be loaded, with format parsed by
 * that converter; otherwise getString uses the shared defaultConverter and convertToObject returns
 * the string unchanged.
 */
package com.garvanix.common.ejb.lucene;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.convert.IConverter;
import com.garvanix.common.reflect.EasyConverter;

public class FieldMapping {
	/**
	 * Shared by every mapping, so it serves as the fallback for all instances that have no
	 * loadable custom converter.
	 */
	static public EasyConverter defaultConverter = new EasyConverter();
	public String src;
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public String target;
	public String store = "YES";
	public String format;
	public String index = "TOKENIZED";
	public String sortType = "NO";
	public String minValue = "000000";
	public String maxValue = "999999";
	public String converter;
	public int maxSortLength = 32;
	/**
	 * Loaded lazily from the class name in converter and cached here; it is not reset when
	 * setConverter changes the name.
	 */
	protected IConverter formattedConverter;

	public FieldMapping() {
	}

	/**
	 * 构造器
	 * 
	 * @param src
	 * @param target
	 * @param converter
	 * @param sortType
	 */
	public FieldMapping(String src, String target, String converter,
			String sortType) {
		this.src = src;
		this.target = target;
		this.converter = converter;
		this.sortType = sortType;
	}

	public FieldMapping(String src, String target, String converter) {
		this(src, target, converter, "NO");
	}

	/**
	 * 构造器
	 * 
	 * @param src
	 * @param target
	 */
	public FieldMapping(String src, String target) {
		this(src, target, null, "NO");
	}

	/**
	 * 构造器
	 * 
	 * @param src
	 * @param target
	 * @param converter
	 * @param sortType
	 * @param storeType
	 */
	public FieldMapping(String src, String target, String converter,
			String sortType, String storeType) {

		this.src = src;
		this.target = target;
		this.converter = converter;
		this.sortType = sortType;
		this.store = storeType;

	}

	/**
	 * Loads the class named in converter through the thread context class loader and instantiates
	 * it with its no-arg constructor. If loading fails, the error is only printed and the field
	 * stays null, so the next call tries again and callers fall back to the default path.
	 */
	public IConverter getFormattedConverter() {
		if (this.formattedConverter == null && converter != null)
			try {
				this.formattedConverter = (IConverter) Thread.currentThread()
						.getContextClassLoader().loadClass(converter)
						.newInstance();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		return this.formattedConverter;
	}

	public int getMaxSortLength() {
		return maxSortLength;
	}

	public void setMaxSortLength(int maxSortLength) {
		this.maxSortLength = maxSortLength;
	}

	public String getConverter() {
		return converter;
	}

	public void setConverter(String converter) {
		this.converter = converter;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Joins src and target with an arrow; for example src "name" and target "title" give
	 * "name->title".
	 */
	public String getAlias() {
		return src + "->" + target;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	/**
	 * A null object, or a converter result of null, both become "_null", so the stored string is
	 * never null.
	 */
	public String getString(Object of) throws ConvertException {
		String val = null;
		if (of == null)
			return "_null";
		if (getFormattedConverter() != null) {
			if (format != null)
				val = (String) getFormattedConverter().restore(of,
						getFormattedConverter().parseFormat(format));
			else
				val = (String) getFormattedConverter().restore(of);
		} else
			val = defaultConverter.restoreString(of, format);
		if (val == null)
			val = "_null";
		return val;
	}

	/**
	 * Reverses getString: null or "_null" gives null, and with no custom converter the string is
	 * returned as it is.
	 */
	public Object convertToObject(String val) throws ConvertException {
		if (val == null || "_null".equals(val))
			return null;
		if (getFormattedConverter() != null) {
			if (format != null)
				return getFormattedConverter().convert(val,
						getFormattedConverter().parseFormat(format));
			else
				return getFormattedConverter().convert(val);
		} else
			return val;
	}
}
