/*
 * Holds one DBCP BasicDataSource that is set from outside and hands it back as is; both accessors
 * print whether the value is null.
 */
package com.vallaza.informialink.dbutils;

import org.apache.commons.dbcp.BasicDataSource;

public class OracleConnectionFactory {
	BasicDataSource dataSource;
	
	public BasicDataSource getDataSource() {
		System.out.println("get Data Source" + (dataSource==null));
		return dataSource;
	}

	public void setDataSource(BasicDataSource _dataSource) {
		System.out.println("OracleConnectionFactory.Set Data Source" + (_dataSource==null));
		dataSource = _dataSource;
	}


}
