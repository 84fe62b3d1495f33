/*
 * Sample employee without @EntityUI, so the pool derives its UI info from defaults; it owns the
 * link to its Dept and a many-to-many list of skills.
 */
package com.garvanix.common.ejb.sample;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

@Entity
public class Emp {
	String id;
	String name;
	int age;
	Date hired;
	Dept dept;
	List<Skill> skills = new ArrayList<Skill>();
	int version;

	public Emp() {
	}

	/**
	 * Only sets the reference; the employee is not added to dept's emps list.
	 */
	public Emp(String id, String name, int age, Dept dept) {
		this.id = id;
		this.name = name;
		this.age = age;
		this.dept = dept;
	}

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

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	/**
	 * Stored as date and time, not date alone.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	public Date getHired() {
		return hired;
	}

	public void setHired(Date hired) {
		this.hired = hired;
	}

	/**
	 * optional = false makes dept required in the UI info.
	 */
	@ManyToOne(optional = false)
	public Dept getDept() {
		return dept;
	}

	public void setDept(Dept dept) {
		this.dept = dept;
	}

	@ManyToMany
	public List<Skill> getSkills() {
		return skills;
	}

	public void setSkills(List<Skill> skills) {
		this.skills = skills;
	}

	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
