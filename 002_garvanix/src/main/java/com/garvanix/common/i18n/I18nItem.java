/*
 * Holds one translatable entry: a key plus texts per language, with lookup that falls back to the
 * default language. getFormattedString fills MessageFormat placeholders. When varI18n is set and
 * an external service is attached, each argument is first looked up as a global key. match treats
 * the key itself as a regex so a namespace can resolve keys that embed values; it needs a nonzero
 * varCount. clone copies the locale map deeply.
 */
package com.garvanix.common.i18n;

import com.garvanix.aas.rt.APattern;
import com.garvanix.common.annotations.xml.XMLIgnore;
import com.garvanix.common.annotations.xml.XMLMapping;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class I18nItem implements Cloneable{
	String key;
	String defaultLang;
	/**
	 * Nonzero marks the key as a pattern. While it is zero, match throws and buildVarItems leaves
	 * the item out of the pattern list.
	 */
	int varCount=0;//是否包含可变参数
	boolean varI18n=false;
	/**
	 * Set by I18nSingleNamespace.buildVarItems only for items with varI18n true; transient, so
	 * Java serialization leaves it out.
	 */
	transient I18nService externService;
	
	 /**
	  * Keyed by the string form of a Locale, such as zh_CN.
	  */
	 Map<String,I18nLocaleData> localeDataMap=new HashMap<String,I18nLocaleData>(3);

	/**
	 * Compiled from the key on the first match call and reused afterwards.
	 */
	transient Pattern pattern;
	public I18nItem(){
	}
	public I18nItem(I18n annotation){
		this.defaultLang=annotation.defaultLang();
		this.key=annotation.key();

		// A later item with the same lang replaces an earlier one in the map.
		for(I18nLocale il:annotation.items()){
			this.getLocaleDataMap().put(il.lang(),new I18nLocaleData(il.lang(),il.value()));
		}			
	}
	public I18nItem(String key,I18n annotation){
		this.defaultLang=annotation.defaultLang();
		this.key=key;
		for(I18nLocale il:annotation.items()){
			this.getLocaleDataMap().put(il.lang(),new I18nLocaleData(il.lang(),il.value()));
		}
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	/**
	 * Current map data.
	 * @return
	 */
	@XMLMapping(tag="localeList",childTag="locale",keyTag="lang")
	public Map<String,I18nLocaleData> getLocaleDataMap(){
		return localeDataMap;
	}
	/**
	 * Set locale map.
	 * @param _localeDataMap
	 */
	public void setLocaleDataMap(Map<String, I18nLocaleData> _localeDataMap) {
		this.localeDataMap=_localeDataMap;
	}
	public String getDefaultLang() {
		return defaultLang;
	}

	public void setDefaultLang(String defaultLang) {
		this.defaultLang = defaultLang;
	}
	public int getVarCount() {
		return varCount;
	}
	public void setVarCount(int varCount) {
		this.varCount = varCount;
	}
	@XMLIgnore
	public String getString(Locale locale){
		// Example: Locale en_US gives "en_US". A map holding only "en" has no exact hit, so the
		// defaultLang entry is used instead.
		String suffix=locale.toString();
		I18nLocaleData  ld=localeDataMap.get(suffix);
		if(ld==null){
			ld=localeDataMap.get(defaultLang);
		}
		if(ld!=null)
			return ld.getValue();
		return null;
	}
	public String getFormattedString(Object[] varValues,Locale locale){
		String org=getString(locale);
		if(org==null)
			return null;
		//if have var,should replace
		if(this.varI18n&&this.externService!=null){
			Object[] newValues=new Object[varValues.length];
			for(int i=0;i<varValues.length;i++){
				String globalValue=varValues[i]==null?null:externService.getGlobalString(varValues[i].toString(),"", locale);
				if(globalValue!=null){
					newValues[i]=globalValue;
				}else{
					newValues[i]=varValues[i];
				}
			}
			varValues=newValues;
		}
		return MessageFormat.format(org, varValues);
	}
	/**
	 * If have var,can match
	 * @param value
	 * @return
	 */
	public Matcher match(String value){
		// Items without variables have no pattern to match, so the call throws instead of
		// returning null.
		if(varCount==0)
			throw new IllegalAccessError("varCount is 0, can not be matched");
		if(this.pattern==null)
			this.pattern=APattern.getRegexPattern(this.key);
		Matcher m=this.pattern.matcher(value);
		// find, not matches, so the pattern may hit anywhere in value. The returned Matcher
		// carries the captured groups.
		if(m.find()){
			return m;
		}
		return null;
	}
	@XMLIgnore
	public I18nService getExternService() {
		return externService;
	}
	
	public void setExternService(I18nService externService) {
		this.externService = externService;
	}
	
	public boolean isVarI18n() {
		return varI18n;
	}
	
	public void setVarI18n(boolean varI18n) {
		this.varI18n = varI18n;
	}
	@Override
	public I18nItem clone() throws CloneNotSupportedException {
		I18nItem rt=(I18nItem)super.clone();
		// A fresh map with cloned entries keeps the copy's texts independent; pattern and
		// externService are still shared with the original.
		rt.localeDataMap=new HashMap<String,I18nLocaleData>();
		for(Map.Entry<String,I18nLocaleData> en:localeDataMap.entrySet()){
			rt.localeDataMap.put(en.getKey(), en.getValue().clone());
		}
		return rt;
	}
	
}
