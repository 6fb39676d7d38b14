/*
 * Holds a JDBC template and a nullable Integer platform id as bean properties set through setters;
 * nothing here runs a query or reads either value.
 */
package com.vallaza.informialink.dao;

import com.vallaza.jdbc.AMJdbcTemplate;

import org.apache.log4j.Logger;

public class ServerInfoControllerDAO{

	Logger logger = Logger.getLogger(ServerInfoControllerDAO.class);
	
	AMJdbcTemplate amJdbcTemplate;
	Integer platformId;
	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}
	public Integer getPlatformId() {
		return platformId;
	}
	public void setPlatformId(Integer platformId) {
		this.platformId = platformId;
	}
	

}
