/*
 * Holds a JDBC template and a platform id behind plain getters and setters; no queries run here,
 * so both stay null until a caller sets them.
 */
package com.vallaza.informialink.dao;

import com.vallaza.jdbc.AMJdbcTemplate;

import org.apache.log4j.Logger;

public class InformaticaArchiveDAO {

	Logger logger = Logger.getLogger(InformaticaArchiveDAO.class);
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
