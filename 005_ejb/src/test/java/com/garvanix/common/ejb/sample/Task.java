/*
 * A JPA entity for a task, mapped through its getters: it must belong to a project, may follow
 * another task, owns its steps with every operation cascaded to them, embeds maintenance data and
 * carries a version for optimistic locking. The two-argument constructor also adds the task to the
 * project's task list, so both sides of that relation agree in memory.
 */
package com.garvanix.common.ejb.sample;

import com.garvanix.common.ejb.manage.MaintainInfo;
import com.garvanix.common.ejb.manage.Maintainable;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Version;

@Entity
public class Task implements Maintainable {
	String id;
	String title;
	Project project;
	Task after;
	/**
	 * Starts empty so a new task can take steps at once; the Step side owns the join, as mappedBy
	 * names its task property.
	 */
	List<Step> steps = new ArrayList<Step>();
	MaintainInfo maintainInfo = new MaintainInfo();
	int version;

	public Task() {
	}

	public Task(String title, Project project) {
		this.title = title;
		this.project = project;
		// Needs a non-null project whose task list exists, or this throws.
		project.getTasks().add(this);
	}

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

	@ManyToOne(optional = false)
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * @return the task this one follows, if any
	 */
	@ManyToOne
	public Task getAfter() {
		return after;
	}

	public void setAfter(Task after) {
		this.after = after;
	}

	@OneToMany(mappedBy = "task", cascade = CascadeType.ALL)
	public List<Step> getSteps() {
		return steps;
	}

	public void setSteps(List<Step> steps) {
		this.steps = steps;
	}

	@Embedded
	public MaintainInfo getMaintainInfo() {
		return maintainInfo;
	}

	public void setMaintainInfo(MaintainInfo maintainInfo) {
		this.maintainInfo = maintainInfo;
	}

	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
