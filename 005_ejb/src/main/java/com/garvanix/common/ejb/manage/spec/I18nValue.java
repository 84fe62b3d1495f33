/*
 * Maps a SPEC_I18nValue row: one language's text for a SpecDataItem, with a generated id and an
 * optimistic-locking version. Many such rows can point to one item, one per language code. This
 * entity holds the ManyToOne link and so owns it, which means setting specDataItem here is what
 * stores the relation.
 */
package com.garvanix.common.ejb.manage.spec;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * The value of a spec data item in one language.
 */
@Entity
@Table(name = "SPEC_I18nValue")
public class I18nValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String lang;
	private String simpleValue;
	private SpecDataItem specDataItem;
	private int version;

	@Id
	@Column(name = "id")
	@GeneratedValue
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The column definition limits language codes to 16 characters.
	 */
	@Column(length = 16)
	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getSimpleValue() {
		return simpleValue;
	}

	public void setSimpleValue(String simpleValue) {
		this.simpleValue = simpleValue;
	}

	@ManyToOne
	public SpecDataItem getSpecDataItem() {
		return specDataItem;
	}

	public void setSpecDataItem(SpecDataItem specDataItem) {
		this.specDataItem = specDataItem;
	}

	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
