// Stand-in for the platform's JDBC template (not in this repository): a Spring JdbcTemplate.
package com.vallaza.jdbc;

import org.springframework.jdbc.core.JdbcTemplate;

public class AMJdbcTemplate extends JdbcTemplate {
}
