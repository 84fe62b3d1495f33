/*
 * Keys for localized messages from the data source service and the persistence unit setup;
 * PERSISTENCEUNIT_SUCCESS is formatted with the persistence.xml URL as its only argument.
 */
package com.garvanix.common.ejb.impl;

public interface I18nConst {

    String DATASOURCESERVICE_START = "DataSourceService.start";
    String DATASOURCESERVICE_STOP = "DataSourceService.stop";

    String DATASOURCESERVICE_COMPLETE = "DataSourceService.complete";
    String DATASOURCESERVICE_FAILURE = "DataSourceService.failure";


    String PERSISTENCEUNIT_FAILURE = "PersistenceUnit.failure";
    String PERSISTENCEUNIT_SUCCESS = "PersistenceUnit.Success";

    String DATASOURCE = "DataSourceService.datasource";
    String LACK_STMT = "DataSourceService.lackstmt";
    String CALIS_EJBCONTAINER = "CALIS.ejbcontainer";

}
