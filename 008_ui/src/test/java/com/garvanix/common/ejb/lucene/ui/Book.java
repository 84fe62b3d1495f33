/*
 * Test entity for the search screen, with properties id, title, author and updated. EntityUI lists
 * them as summary columns in that order, sorts by title by default, and supplies the
 * luceneQueryView i18n item that names the screen's tree node.
 */
package com.garvanix.common.ejb.lucene.ui;

import com.garvanix.common.annotations.ejb.ui.EntityUI;
import com.garvanix.common.annotations.ejb.ui.SortField;
import com.garvanix.common.i18n.I18n;
import com.garvanix.common.i18n.I18nLocale;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Version;

/**
 * The client's view of a row of the example index "books" (dist's server.xml, table BOOK_ROW): the summary points
 * are the index's field names.
 */
@Entity
@EntityUI(summaryPoints = { "id", "title", "author", "updated" }, sortPoints = @SortField(field = "title"),
		i18ns = @I18n(key = "luceneQueryView", defaultLang = "en", items = {
				@I18nLocale(lang = "en", value = "Search books"), @I18nLocale(lang = "zh_CN", value = "图书检索") }))
public class Book {
	int id;
	Date updated;
	String title;
	String author;

	// Id and Version sit on the getters, so JPA reads this entity through its properties rather
	// than its fields.
	@Id
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Version
	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
}
