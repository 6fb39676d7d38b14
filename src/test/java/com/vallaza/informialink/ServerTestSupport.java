package com.vallaza.informialink;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Runs requests through the real platformweb-servlet.xml against a new in-memory H2 database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/platformweb-servlet.xml")
public abstract class ServerTestSupport {

	static {
		System.setProperty("jdbc.url", "jdbc:h2:mem:informialink;MODE=Oracle;DB_CLOSE_DELAY=-1");
	}

	@Autowired
	protected WebApplicationContext context;

	@Autowired
	protected JdbcTemplate amJdbcTemplate;

	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	protected int stat(String column) {
		return amJdbcTemplate.queryForObject("SELECT " + column + " FROM IL_STATS WHERE ID = 1", Integer.class);
	}

	protected static File newFolder() throws Exception {
		File folder = Files.createTempDirectory("informialink").toFile();
		folder.deleteOnExit();
		return folder;
	}
}
