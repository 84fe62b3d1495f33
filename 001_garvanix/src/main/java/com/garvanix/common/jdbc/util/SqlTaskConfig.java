/*
 * Holds the data source and the ordered list of DBTransaction entries run for one configuration
 * point. SqlTaskImp opens a separate connection from that data source for each entry.
 */
package com.garvanix.common.jdbc.util;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class SqlTaskConfig
{
	protected DataSource datasource;
	protected List<DBTransaction> dbTransactionList=new ArrayList<DBTransaction>();

	public DataSource getDatasource(){return datasource;}

	public void setDatasource(DataSource datasource){this.datasource=datasource;}

	@XMLMapping(childTag="dbTransaction")
	public List<DBTransaction> getDbTransactionList(){return dbTransactionList;}

	public void setDbTransactionList(List<DBTransaction> dbTransactionList){this.dbTransactionList=dbTransactionList;}
}
