/*
 * JPA entity for a shelf whose books list is the inverse side of Book.shelf, so the foreign key
 * belongs to Book. The list starts as an empty ArrayList, which lets callers add books before
 * persisting, as JsfBeansTest does.
 */
package com.garvanix.common.servlet.example;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Version;

@Entity
public class Shelf {
	String id;
	String name;
	List<Book> books = new ArrayList<Book>();
	int version;

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@OneToMany(mappedBy = "shelf")
	public List<Book> getBooks() {
		return books;
	}

	public void setBooks(List<Book> books) {
		this.books = books;
	}

	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
