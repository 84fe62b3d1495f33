package com.garvanix.common.ejb.sample;

import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.conf.impl.EasyServiceConfAdminImp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The configuration of the standalone tests: target/entity-conf/server.xml, unless GARVANIX_ES_CFG_PATH names one.
 */
public class TestConf {
	static final String SERVER_XML = "<server>\n"
			+ "  <pool confPoint=\"com.garvanix.common.ejb.relation.EntityInfoPoolService\">\n"
			+ "    <EntityInfoPoolServiceConfig><exportUIInfoUnitList><unit>exported</unit></exportUIInfoUnitList>"
			+ "</EntityInfoPoolServiceConfig>\n" + "  </pool>\n" + "</server>\n";

	public static IEasyServiceConfAdmin confAdmin() throws IOException {
		if (System.getProperty(EasyServiceConfAdminImp.CFGPATH_KEY) == null) {
			File cfg = new File("target/entity-conf/server.xml");
			new File(cfg.getParentFile(), "es-eui").mkdirs();
			FileOutputStream out = new FileOutputStream(cfg);
			out.write(SERVER_XML.getBytes("UTF-8"));
			out.close();
			System.setProperty(EasyServiceConfAdminImp.CFGPATH_KEY, cfg.getAbsolutePath());
		}
		return EasyServiceConfAdminImp.getMock();
	}
}
