/*
 * Serializable shop article with id, name and price; equality and hash code use the id alone, so
 * articles with one id but different names or prices are equal.
 */
package com.garvanix.common.remote.comtest.server;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * An article of the shop examples; equal articles have the same id.
 */
public class Article implements Serializable {
	private static final long serialVersionUID = 1L;
	String id;
	String name;
	BigDecimal price;

	public Article() {
	}

	public Article(String id, String name, String price) {
		// The price is parsed from a decimal string, e.g. "9.90" keeps scale 2; a malformed string
		// throws NumberFormatException.
		this(id, name, new BigDecimal(price));
	}

	public Article(String id, String name, BigDecimal price) {
		this.id = id;
		this.name = name;
		this.price = price;
	}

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

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	@Override
	public boolean equals(Object o) {
		// An article without id equals nothing, not even itself.
		return o instanceof Article && id != null && id.equals(((Article) o).id);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return "Article[" + id + ", " + name + ", " + price + "]";
	}
}
