/*
 * Holds a JDBC template and a platform id as bean properties set through setters; nothing here
 * runs a query. The id is a primitive int, so an unset id reads as zero.
 */
package com.vallaza.informialink.dao;

import com.vallaza.jdbc.AMJdbcTemplate;

import org.apache.log4j.Logger;

public class PutCertControllerDAO{
	Logger logger = Logger.getLogger(PutCertControllerDAO.class);
	AMJdbcTemplate amJdbcTemplate;
	int platformId;
	
	
	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}



	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}


	public int getPlatformId() {
		return platformId;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	

}
