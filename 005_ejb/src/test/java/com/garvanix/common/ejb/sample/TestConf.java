/*
 * Writes a fixed server configuration to target/entity-conf/server.xml, points the configuration
 * path property at it, and returns the configuration admin that reads it. The configuration sets
 * up the entity info pool export, warning-level console logging, and an in-memory H2 data source
 * named jdbc/es005 whose tables are created from the entities. It also turns on logical deletion
 * for Task and tenant separation for Project by its owner field.
 */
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
			+ "</EntityInfoPoolServiceConfig>\n" + "  </pool>\n"
			+ "  <log confPoint=\"com.garvanix.common.log.imp.LogImp\"><LogConfig><defaultLog><level>warn</level>"
			+ "<targetList><target>console</target></targetList></defaultLog>"
			+ "<targetDefinition><target id=\"console\" type=\"console\"/></targetDefinition></LogConfig></log>\n"
			+ "  <ds confPoint=\"com.garvanix.common.ejb.IDataSourceService\"><DataSourceConfigList><dataSources>"
			+ "<dataSource jndiName=\"jdbc/es005\" type=\"h2mem\" database=\"es005;DB_CLOSE_DELAY=-1;NON_KEYWORDS=KEY\" user=\"sa\""
			+ " password=\"\" dirverClassLibPath=\"../h2lib\" maxConnections=\"5\" minConnections=\"1\"><extensions>"
			+ "<extension name=\"toplink.weaving\" value=\"false\"/>"
			+ "<extension name=\"toplink.ddl-generation\" value=\"create-tables\"/>"
			+ "<extension name=\"toplink.ddl-generation.output-mode\" value=\"database\"/>"
			+ "<extension name=\"toplink.logging.level\" value=\"SEVERE\"/></extensions></dataSource>"
			+ "</dataSources></DataSourceConfigList></ds>\n"
			// tasks are deleted logically; projects are kept apart by tenant
			+ "  <ld confPoint=\"LogicDeleteConfig\"><LogicDeleteConfig enable=\"true\">"
			+ "<class name=\"com.garvanix.common.ejb.sample.Task\" enable=\"true\"/></LogicDeleteConfig></ld>\n"
			+ "  <saas confPoint=\"SAASConfig\"><SAASConfig enableSAAS=\"true\">"
			+ "<class name=\"com.garvanix.common.ejb.sample.Project\" saasPersist=\"true\" saasQuery=\"true\""
			+ " tenantFilterField=\"owner\"/></SAASConfig></saas>\n" + "</server>\n";

	public static IEasyServiceConfAdmin confAdmin() throws IOException {
		// Only when no path is set: a path given by the caller wins, and because the property is
		// set below, later calls in the same JVM skip the write.
		if (System.getProperty(EasyServiceConfAdminImp.CFGPATH_KEY) == null) {
			File cfg = new File("target/entity-conf/server.xml");
			// mkdirs also creates target/entity-conf, which must exist before the output stream
			// can open the file.
			new File(cfg.getParentFile(), "es-eui").mkdirs();
			FileOutputStream out = new FileOutputStream(cfg);
			out.write(SERVER_XML.getBytes("UTF-8"));
			out.close();
			System.setProperty(EasyServiceConfAdminImp.CFGPATH_KEY, cfg.getAbsolutePath());
		}
		return EasyServiceConfAdminImp.getMock();
	}
}
