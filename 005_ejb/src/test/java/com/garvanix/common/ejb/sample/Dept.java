/*
 * Sample department entity whose annotations drive the metadata tests. @EntityUI gives its group,
 * search and sort points and a "basic" property group. @EntityUIProperty gives its name and budget
 * rules, with labels in two languages, and emps is the inverse side of Emp.dept.
 */
package com.garvanix.common.ejb.sample;

import com.garvanix.common.annotations.ejb.ui.EditStyleType;
import com.garvanix.common.annotations.ejb.ui.EntityUI;
import com.garvanix.common.annotations.ejb.ui.EntityUIProperty;
import com.garvanix.common.annotations.ejb.ui.EntityUIPropertyGroup;
import com.garvanix.common.annotations.ejb.ui.EntityUIRelation;
import com.garvanix.common.annotations.ejb.ui.SortField;
import com.garvanix.common.i18n.I18n;
import com.garvanix.common.i18n.I18nLocale;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Version;

@Entity
@EntityUI(group = "org", searchPoints = { "name", "budget" }, sortPoints = { @SortField(field = "name"),
		@SortField(field = "budget", isASC = false) }, groups = { @EntityUIPropertyGroup(name = "basic", properties = {
		"id", "name", "budget" }, i18n = @I18n(items = { @I18nLocale(lang = "en_US", value = "Basic") })) }, i18ns = { @I18n(items = { @I18nLocale(lang = "en_US", value = "Department") }) })
public class Dept {
	// With @Id on the getter JPA uses property access, so all mapping and UI annotations sit on
	// the getters, not here.
	String id;
	String name;
	double budget;
	List<Emp> emps = new ArrayList<Emp>();
	int version;

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	// nullable = false and length = 40 show up as required and maxlen 40 in the UI info; the regex
	// asks for a leading capital letter.
	@Column(nullable = false, length = 40)
	@EntityUIProperty(regex = "[A-Z].*", regexHint = "Capitalized", i18n = @I18n(defaultLang = "en_US", items = {
			@I18nLocale(lang = "en_US", value = "Dept name"), @I18nLocale(lang = "zh_CN", value = "部门名称") }))
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@EntityUIProperty(minvalue = "0", maxvalue = "1000000")
	public double getBudget() {
		return budget;
	}

	public void setBudget(double budget) {
		this.budget = budget;
	}

	// mappedBy = "dept" leaves the foreign key to Emp; cascade ALL is what lets creating a
	// department create its employees too.
	@OneToMany(mappedBy = "dept", cascade = CascadeType.ALL)
	@EntityUIRelation(editStyle = EditStyleType.INLINE)
	public List<Emp> getEmps() {
		return emps;
	}

	public void setEmps(List<Emp> emps) {
		this.emps = emps;
	}

	// @Version makes JPA check and increment this value on each update.
	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
