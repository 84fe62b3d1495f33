/*
 * Declares how an EntityUIInfo is obtained by file name, so callers need not know where or how it
 * is loaded.
 */
package com.garvanix.common.ejb.entity.ui;

import com.garvanix.common.ejb.manage.EntityUIInfo;
import com.garvanix.common.xml.XMLParseException;

import java.io.FileNotFoundException;

public interface IEntityUIInfoProvider {
	public EntityUIInfo getEntityUIInfo(String euiFileName)
			throws FileNotFoundException, XMLParseException;
}
