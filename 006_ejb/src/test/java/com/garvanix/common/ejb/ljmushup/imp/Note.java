/*
 * A JPA entity whose id is set by the caller, with title and body as text.
 */
package com.garvanix.common.ejb.ljmushup.imp;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Note {
	@Id
	public long id;
	public String title;
	public String body;

	public Note() {
	}

	public Note(long id, String title, String body) {
		this.id = id;
		this.title = title;
		this.body = body;
	}
}
