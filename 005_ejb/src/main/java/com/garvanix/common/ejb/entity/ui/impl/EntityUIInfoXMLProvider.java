/*
 * Loads an EntityUIInfo by opening a file under the es-eui directory of the configuration root and
 * passing its stream to the injected XML transformer. The service is published with an id property
 * of server, and both confAdmin and xtf are injected references that must be set before
 * getEntityUIInfo is called.
 */
package com.garvanix.common.ejb.entity.ui.impl;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.ejb.entity.ui.IEntityUIInfoProvider;
import com.garvanix.common.ejb.manage.EntityUIInfo;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.common.xml.XMLParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.osgi.service.component.ComponentContext;

@EasyService(properties = @Property(name = "id", value = "server"))
public class EntityUIInfoXMLProvider implements IEntityUIInfoProvider {

	@ESRef
	protected IEasyServiceConfAdmin confAdmin;

	@ESRef
	protected IEasyObjectXMLTransformer xtf;

	public EntityUIInfo getEntityUIInfo(String euiFileName)
			throws FileNotFoundException, XMLParseException {
		File euiFile = new File(confAdmin.getConfRoot(), "es-eui/"
				+ euiFileName);
		// A missing file gives null rather than FileNotFoundException, which can still arise when
		// the file exists but cannot be opened.
		if (euiFile.exists()) {
			FileInputStream fin = new FileInputStream(euiFile);
			return xtf.parse(fin, EntityUIInfo.class);
		}
		return null;
	}

	protected void activate(ComponentContext context) {

	}
}
