/*
 * JPA entity of the example with a title, a page count, a shelf and an optimistic-lock version.
 * Its annotations sit on the getters, so the persistence provider maps it by property.
 */
package com.garvanix.common.servlet.example;

import com.garvanix.common.annotations.ejb.ui.EntityUIProperty;
import com.garvanix.common.i18n.I18n;
import com.garvanix.common.i18n.I18nLocale;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Version;

@Entity
public class Book {
	String id;
	String title;
	int pages;
	Shelf shelf;
	int version;

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The min and max strings bound what JsfBeanWrapper accepts for pages. JsfBeansTest expects
	 * 9999 to fail with the label Pages taken from the en_US item.
	 */
	@EntityUIProperty(minvalue = "1", maxvalue = "5000", i18n = @I18n(defaultLang = "en_US", items = {
			@I18nLocale(lang = "en_US", value = "Pages") }))
	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	@ManyToOne
	public Shelf getShelf() {
		return shelf;
	}

	public void setShelf(Shelf shelf) {
		this.shelf = shelf;
	}

	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
