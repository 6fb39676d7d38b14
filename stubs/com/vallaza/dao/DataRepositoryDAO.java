// Stand-in for the platform's registry of data repositories (not in this repository): reads a
// repository's attributes from the stand-in table AM_REPOSITORY_ATTRIBUTE (platform-schema.sql).
package com.vallaza.dao;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class DataRepositoryDAO {

	private JdbcTemplate jdbcTemplate;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public Map<String, String> getRepositoryAttributeNameValue(int repositoryId) {
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		jdbcTemplate.query("SELECT ATTRIBUTE_NAME, ATTRIBUTE_VALUE FROM AM_REPOSITORY_ATTRIBUTE WHERE REP_ID = ?",
				rs -> {
					attributes.put(rs.getString(1), rs.getString(2));
				}, repositoryId);
		return attributes;
	}
}
