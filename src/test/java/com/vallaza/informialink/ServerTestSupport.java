/*
 * Base class for controller tests. It builds the web application context from
 * platformweb-servlet.xml and sends requests through MockMvc against an in-memory H2 database in
 * Oracle mode. The system properties are set in a static block so they are in place before the
 * Spring context is created. The helpers configure file-system repositories once per JVM, create
 * components, send commands and build multipart bodies. stat reads the command counters in
 * IL_STATS, so tests can compare counts before and after a call.
 */
package com.vallaza.informialink;

import java.io.File;
import java.nio.file.Files;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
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
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open,
		// so it lasts as long as the JVM and every connection sees the same data.
		System.setProperty("jdbc.url", "jdbc:h2:mem:informialink;MODE=Oracle;DB_CLOSE_DELAY=-1");
		try {
			// A fresh temp folder becomes informialink.xam.dir; DeviceRepositoryTest looks for
			// stored objects in its subfolders.
			System.setProperty("informialink.xam.dir", newFolder().getPath());
		} catch (Exception ex) {
			// A static initializer cannot throw a checked exception, so a failure to make the
			// folder is wrapped.
			throw new IllegalStateException(ex);
		}
	}

	@Autowired
	protected WebApplicationContext context;

	@Autowired
	protected JdbcTemplate amJdbcTemplate;

	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		// A new MockMvc for each test, over the shared web application context.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	protected int stat(String column) {
		// Reads one counter column from the single row with ID 1. The column name is pasted into
		// the SQL, so it must be a plain column name such as ST_CREATE.
		return amJdbcTemplate.queryForObject("SELECT " + column + " FROM IL_STATS WHERE ID = 1", Integer.class);
	}

	/**
	 * Static, so a repository configured by one test is not configured again by the next test
	 * instance in the same JVM, matching the database, which also lives for the whole JVM.
	 */
	private static final java.util.Map<String, File> repositoryFolders = new java.util.HashMap<String, File>();

	/** The folder of a repository that rep-config.xml names, set up once. */
	protected File repository(String contRep) throws Exception {
		// The first call for a name makes a temp folder and sends configSet with that location,
		// device FS and protection rcud; later calls reuse the folder. The call uses mvc, so it
		// only works after setUpMvc has run.
		if (!repositoryFolders.containsKey(contRep)) {
			repositoryFolders.put(contRep, newFolder());
			mvc.perform(put("/adminContRep").param("operation", "configSet").param("contRep", contRep).content(("ContRepLocation="
					+ repositoryFolders.get(contRep) + "\nStorageDeviceName=FS\nDefaultDocProt=rcud\n").getBytes()));
		}
		return repositoryFolders.get(contRep);
	}

	/** The folder of the FileSystem repository A1. */
	protected File repositoryA1() throws Exception {
		return repository("A1");
	}

	protected MockHttpServletResponse create(String docId, String compId, String content) throws Exception {
		return create("A1", docId, compId, content);
	}

	protected MockHttpServletResponse create(String contRep, String docId, String compId, String content) throws Exception {
		repository(contRep);
		return mvc.perform(put("/create").param("contRep", contRep).param("docId", docId).param("compId", compId)
				.param("pVersion", "0046").content(content.getBytes())).andReturn().getResponse();
	}

	/** A command on a document of a repository, with more parameters as name, value, ... */
	protected MockHttpServletResponse command(String command, String contRep, String docId, String... params) throws Exception {
		org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request = org.springframework.test.web.servlet
				.request.MockMvcRequestBuilders.get("/" + command).param("contRep", contRep).param("docId", docId)
				.param("pVersion", "0046");
		// params alternate name and value; an odd count throws ArrayIndexOutOfBoundsException when
		// it reads the last name.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mvc.perform(request).andReturn().getResponse();
	}

	/** A multipart body of parts, each given as its header lines and its data. */
	protected static byte[] multipart(String... headersAndData) {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < headersAndData.length; i += 2) {
			// Example: ("X-compId: one\r\n", "first") gives --b0undary42, X-compId: one,
			// Content-Length: 5, a blank line, then first. The header text must end with CRLF,
			// since Content-Length is appended directly after it.
			body.append("--" + BOUNDARY + "\r\n").append(headersAndData[i]).append("Content-Length: ")
					.append(headersAndData[i + 1].length()).append("\r\n\r\n").append(headersAndData[i + 1]).append("\r\n");
		}
		// Ends with the closing delimiter --b0undary42--. Content-Length counts chars, so it
		// equals the byte count only for single-byte data.
		return body.append("--" + BOUNDARY + "--\r\n").toString().getBytes();
	}

	protected static final String BOUNDARY = "b0undary42";
	protected static final String MULTIPART = "multipart/form-data; boundary=" + BOUNDARY;

	protected static File newFolder() throws Exception {
		File folder = Files.createTempDirectory("informialink").toFile();
		// deleteOnExit removes the folder only if it is empty when the JVM ends.
		folder.deleteOnExit();
		return folder;
	}
}
