package com.garvanix.common.servlet.example;

/**
 * The backing bean of the example JSF form.
 */
public class Person {
	String name;
	Integer age;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}
}
