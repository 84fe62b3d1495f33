/*
 * Step of a Task: the two-argument constructor also appends the step to the task's steps list, so
 * both sides of the link agree.
 */
package com.garvanix.common.ejb.sample;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Version;

@Entity
public class Step implements Serializable {
	String id;
	String text;
	Task task;
	int version;

	public Step() {
	}

	/**
	 * task must not be null, since its steps list is read right away.
	 */
	public Step(String text, Task task) {
		this.text = text;
		this.task = task;
		task.getSteps().add(this);
	}

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@ManyToOne(optional = false)
	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
