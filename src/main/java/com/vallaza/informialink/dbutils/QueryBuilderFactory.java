/*
 * Chooses the QueryBuilder implementation for a database, either from a platform's name looked up
 * through the platformDAO bean or from a class-name suffix given directly; both methods create a
 * new builder on every call.
 */
package com.vallaza.informialink.dbutils;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;

public class QueryBuilderFactory {

	public final static String MICROSOFT_SQL_SERVER = "MICROSOFT_SQL_SERVER";
	public final static String DB2_ADAPTER = "DB2_ADAPTER";
	
	public static QueryBuilder getQueryBuilderForPlatform(Integer platformId){
		QueryBuilder qb = null;
		PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
		PlatformBean platformBean = platformDAO.getPlatformDetails(platformId);
		// The name is compared ignoring case, and any name other than the two constants, a Derby
		// one included, yields the Oracle builder.
		String platformName = platformBean.getPlatformName();
		if (platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER))
		{
			qb = new QueryBuilderMSSQL();
		} else if (platformName.equalsIgnoreCase(DB2_ADAPTER)){
			qb = new QueryBuilderDB2();
		} else {
			qb = new QueryBuilderOracle();
		}
		return qb;
	}
	
	public static QueryBuilder getQueryBuilder(String dbtype) throws InstantiationException, IllegalAccessException, ClassNotFoundException{
		// The type string is appended to the class name, so "DB2" gives QueryBuilderDB2 and
		// "Derby" gives QueryBuilderDerby. An unknown suffix throws ClassNotFoundException, and
		// the class needs a public no-argument constructor.
		return (QueryBuilder) Class.forName("com.vallaza.informialink.dbutils.QueryBuilder" + dbtype).newInstance();
	}
}
