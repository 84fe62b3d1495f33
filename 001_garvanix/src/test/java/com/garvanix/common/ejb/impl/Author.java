/*
 * JPA entity stored in table AUTHOR; its books list is the inverse side, filled through
 * Book.author.
 */
package com.garvanix.common.ejb.impl;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
public class Author {
	@Id
	public long id;
	public String name;
	/** stored reversed by ReverseConverter (converterMapping of persistence.xml) */
	public String secret;
	@OneToMany(mappedBy = "author")
	public List<Book> books = new ArrayList<Book>();
}
