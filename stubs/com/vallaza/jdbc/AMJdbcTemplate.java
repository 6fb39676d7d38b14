// Stand-in for the platform's JDBC template (not in this repository): a Spring JdbcTemplate that
// also runs the platform's named queries, whose SQL platformweb-servlet.xml sets by key.
package com.vallaza.jdbc;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class AMJdbcTemplate extends JdbcTemplate {

	private Map<String, String> queries;

	public void setQueries(Map<String, String> queries) {
		this.queries = queries;
	}

	/** Runs the query named by the key with the int bound as its parameter. */
	public <T> List<T> query(String queryKey, int param, RowMapper<T> rowMapper) {
		String sql = queries.get(queryKey);
		if (sql == null) {
			throw new IllegalArgumentException("no query named " + queryKey);
		}
		return query(sql, rowMapper, param);
	}
}
