/*
 * Stores the items of one namespace in insertion order and resolves keys to localized text. A key
 * is first looked up directly. Failing that, each variable item is tried as a pattern, and its
 * captured groups become the format arguments. buildVarItems must run after the items are loaded,
 * since it collects the pattern items and attaches the external service. getSentence translates
 * text word by word.
 */
package com.garvanix.common.i18n;

import com.garvanix.common.annotations.xml.XMLIgnore;
import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

public class I18nSingleNamespace implements Cloneable{
	
	/**
	 * @return the items
	 */
	@XMLMapping(tag="items",childTag="item",keyTag="key")
	public Map<String, I18nItem> getItems() {
		return items;
	}
	/**
	 * @param items the items to set
	 */
	public void setItems(Map<String, I18nItem> items) {
		this.items = items;
	}

	String namespace;
	Map<String,I18nItem> items=new LinkedHashMap<String,I18nItem>();
	/**
	 * @return the namespace
	 */
	public String getNamespace() {
		return namespace;
	}
	/**
	 * @param namespace the namespace to set
	 */
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
	/**
	 * Null until buildVarItems finds an item with a nonzero varCount; clone resets it, so each
	 * copy needs its own build.
	 */
	transient I18nItem[] varItems;
	
	public I18nSingleNamespace(){
	
	}
	public void addItems(I18nItem[] newItems){
		for(I18nItem item:newItems){
			addItem(item);
		}
	}
	public void addItem(I18nItem i){
		// An item whose key already exists replaces the earlier one.
		this.items.put(i.getKey(), i);
	}
	public void buildVarItems(I18nService externService){

		List<I18nItem> varList=new ArrayList<I18nItem>();
		for(I18nItem i:items.values()){

			if(i.getVarCount()!=0){
				varList.add(i);
			}
			if(i.isVarI18n()){
				i.setExternService(externService);
			}
		}
		if(!varList.isEmpty()){
			this.varItems=new I18nItem[varList.size()];
			varList.toArray(this.varItems);
		}
	}
	
	public String getFormattedString(String key,Object[] varValues,Locale locale){
		I18nItem item=this.items.get(key);
		if(item!=null){
			return item.getFormattedString(varValues,locale);
		}
		return null;
	}
	@XMLIgnore
	public String getString(String key,Locale locale){
		I18nItem item=this.items.get(key);
		if(item!=null)			
			return item.getString(locale);
		else if(this.varItems!=null){
			// Variable items are tried in map order, and the first match wins.
			for(I18nItem vi:this.varItems){
				Matcher m=vi.match(key);
				if(m!=null){
					// Example: a pattern with two groups that matches the key yields {group 1,
					// group 2}, which fill {0} and {1} of that item's text.
					Object[] values=new Object[m.groupCount()];
					for(int j=0;j<values.length;j++){
						values[j]=m.group(j+1);
					}
					return vi.getFormattedString(values, locale);
				}
			}
			return null;
		}else{
			return null;
		}
	}
	public String getSentence(String sentence,String wordSpace,Locale locale){
		// Splits on runs of whitespace and looks up each word separately, rejoining with
		// wordSpace. A word with no text appends the string "null".
		String[] ws=sentence.split("\\s+");
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<ws.length;i++){
			sb.append(getString(ws[i],locale));
			if(i!=ws.length-1){
				sb.append(wordSpace);
			}
		}
		return sb.toString();
	}
	@Override
	public I18nSingleNamespace clone() throws CloneNotSupportedException {
		I18nSingleNamespace rt=(I18nSingleNamespace)super.clone();
		rt.items=new LinkedHashMap<String,I18nItem>();
		for(Map.Entry<String,I18nItem> en:items.entrySet()){
			rt.items.put(en.getKey(), en.getValue().clone());
		}
		rt.varItems=null;
		return rt;
	}
	
}
