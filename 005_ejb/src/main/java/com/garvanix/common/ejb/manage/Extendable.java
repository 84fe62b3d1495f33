/*
 * Contract for entities with three spare string properties and a map of extra attributes. The map
 * itself is @Transient, while its byte form is mapped as a LOB column through getExtAttributeData.
 */
package com.garvanix.common.ejb.manage;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Lob;
import javax.persistence.Transient;

/**
 * 支持扩展属性的实体
 */
public interface Extendable {
	String getOtherPropertity1();

	void setOtherPropertity1(String otherPropertity1);

	String getOtherPropertity2();

	void setOtherPropertity2(String otherPropertity2);

	String getOtherPropertity3();

	void setOtherPropertity3(String otherPropertity3);

	@Transient
	Map<String, String> getExtAttributes();

	void setExtAttributes(Map<String, String> value);

	/**
	 * Both accessors for the byte form may throw Exception, since producing or reading it can
	 * fail.
	 */
	@Lob
	@Column
	byte[] getExtAttributeData() throws Exception;

	void setExtAttributeData(byte[] extAttributeData) throws Exception;
}
