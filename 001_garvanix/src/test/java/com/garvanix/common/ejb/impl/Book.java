/*
 * JPA entity stored in table BOOK; its author field owns the link.
 */
package com.garvanix.common.ejb.impl;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Book {
	@Id
	public long id;
	public String title;
	@ManyToOne
	public Author author;
}
