/*
 * Holds a JDBC template and a platform id, each set and read through plain accessors, for code
 * outside this class to use; no queries are run here, so both stay null or zero until a caller
 * sets them.
 */
package com.vallaza.informialink.dao;

import com.vallaza.jdbc.AMJdbcTemplate;

import org.apache.log4j.Logger;

public class AdminContRepControllerDAO 
{

	Logger logger = Logger.getLogger(AdminContRepControllerDAO.class);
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
