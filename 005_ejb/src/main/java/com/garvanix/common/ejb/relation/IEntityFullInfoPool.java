/*
 * Adds UI metadata lookups by entity class or name, loading UI metadata from XML, and a shared
 * converter to the basic entity metadata pool.
 */
package com.garvanix.common.ejb.relation;

import com.garvanix.common.ejb.manage.EntityUIInfo;
import com.garvanix.common.reflect.EasyConverter;
import com.garvanix.common.xml.XMLParseException;

import java.io.IOException;

public interface IEntityFullInfoPool extends IEntityInfoPool {
	public EntityUIInfo getEntityUIInfo(Class oclass);
	public EntityUIInfo getEntityUIInfo(String entityName);
	public EntityUIInfo getUIInfoFromXML(String entityName) throws XMLParseException, IOException;
	public EasyConverter getConverter();
}
