/*
 * Tests the adminContRep command through MockMvc. It covers configSet creating and then updating a
 * repository, configGet reading the settings back, the state operations create, open, close,
 * delete and configDelete, the statGet and statReset counters, and an unknown operation. Besides
 * the HTTP codes, it checks the repository's STATUS in IL_CONTENTREP and the counters through
 * stat.
 */
package com.vallaza.informialink.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.io.File;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.vallaza.informialink.ServerTestSupport;

public class AdminContRepControllerTest extends ServerTestSupport {

	/**
	 * A GET carrying operation, contRep and pVersion; returns the whole response so tests can read
	 * the status or the body.
	 */
	private MockHttpServletResponse admin(String operation, String contRep) throws Exception {
		return mvc.perform(get("/adminContRep").param("operation", operation).param("contRep", contRep)
				.param("pVersion", "0046")).andReturn().getResponse();
	}

	/**
	 * The body is newline-separated key=value lines, sent by PUT.
	 */
	private MockHttpServletResponse configSet(String contRep, String body) throws Exception {
		return mvc.perform(put("/adminContRep").param("operation", "configSet").param("contRep", contRep)
				.param("pVersion", "0046").content(body.getBytes())).andReturn().getResponse();
	}

	private String status(String contRep) {
		// queryForObject throws when no row has this name, so it is only used for repositories
		// that exist.
		return amJdbcTemplate.queryForObject("SELECT STATUS FROM IL_CONTENTREP WHERE NAME = ?", String.class, contRep);
	}

	@Test
	public void configSetCreatesUpdatesAndConfigGetReads() throws Exception {
		File location = new File(newFolder(), "cs1");
		// A new name answers 201, echoes settings that start with description, protection and
		// Status=defined, and creates the location folder.
		MockHttpServletResponse created = configSet("CS1", "ContRepDescription=First\nContRepLocation=" + location
				+ "\nStorageDeviceName=FS\nDefaultDocProt=rcud\n");
		assertEquals(201, created.getStatus());
		assertTrue(created.getContentAsString(), created.getContentAsString().startsWith(
				"ContRepDescription=First\nDefaultDocProt=rcud\nStatus=defined\n"));
		assertTrue(location.isDirectory());

		// A second configSet for the same name updates in place: 200 and still one row. An empty
		// body changes nothing and answers 304.
		MockHttpServletResponse updated = configSet("CS1", "ContRepDescription=Second\n");
		assertEquals(200, updated.getStatus());
		assertEquals(1, (int) amJdbcTemplate.queryForObject("SELECT COUNT(*) FROM IL_CONTENTREP WHERE NAME = 'CS1'", Integer.class));
		assertEquals(304, configSet("CS1", "").getStatus());

		MockHttpServletResponse read = admin("configGet", "CS1");
		assertEquals(200, read.getStatus());
		String settings = read.getContentAsString();
		assertTrue(settings, settings.startsWith("ContRepDescription=Second\nDefaultDocProt=rcud\n"));
		// configGet lists ContRepLocation and StorageDeviceName last.
		assertTrue(settings, settings.endsWith("ContRepLocation=" + location + "\nStorageDeviceName=FS"));
		assertEquals(404, admin("configGet", "NOSUCH").getStatus());
	}

	@Test
	public void repositoryMovesThroughItsStates() throws Exception {
		configSet("L1", "ContRepLocation=" + newFolder() + "\nStorageDeviceName=FS\n");
		// Traced states: delete turns defined into new, open then fails with 409, create makes it
		// defined, and open makes it running.
		assertEquals(200, admin("delete", "L1").getStatus());
		assertEquals("new", status("L1"));
		assertEquals(409, admin("open", "L1").getStatus());
		assertEquals(404, admin("open", "NOSUCH").getStatus());
		assertEquals(200, admin("create", "L1").getStatus());
		assertEquals("defined", status("L1"));
		assertEquals(200, admin("open", "L1").getStatus());
		assertEquals("running", status("L1"));
		// While running, the repository refuses delete and configDelete with 409 and stays
		// running.
		assertEquals(409, admin("delete", "L1").getStatus());
		assertEquals(409, admin("configDelete", "L1").getStatus());
		assertEquals("running", status("L1"));
		String listed = mvc.perform(get("/serverInfo").param("contRep", "L1")).andReturn().getResponse().getContentAsString();
		// serverInfo prints a missing description as the text null.
		assertTrue(listed, listed.contains("contRep=\"L1\";contRepDescription=\"null\";contRepStatus=\"running\";"));
		assertEquals(200, admin("close", "L1").getStatus());
		assertEquals("defined", status("L1"));
		// close on a repository that is already defined answers 409.
		assertEquals(409, admin("close", "L1").getStatus());
		assertEquals(404, admin("create", "NOSUCH").getStatus());
		// configDelete on a defined repository keeps its row, and status then reads it as unknown.
		assertEquals(200, admin("configDelete", "L1").getStatus());
		assertEquals("unknown", status("L1"));
	}

	@Test
	public void statGetReportsCountersAndStatResetClearsThem() throws Exception {
		// Makes sure the serverInfo counter is above zero before the counters are compared.
		mvc.perform(get("/serverInfo"));
		String stats = admin("statGet", "A1").getContentAsString();
		assertTrue(stats, stats.contains("serverInfo=\"" + stat("ST_SERVERINFO") + "\";"));
		assertTrue(stats, stats.contains("adminContRep=\"" + stat("ST_ADMINCONTREP") + "\";"));
		int admins = stat("ST_ADMINCONTREP");
		// Without contRep, statReset still counts as an adminContRep call and leaves serverInfo
		// nonzero.
		mvc.perform(get("/adminContRep").param("operation", "statReset"));
		assertEquals(admins + 1, stat("ST_ADMINCONTREP"));
		assertTrue(stat("ST_SERVERINFO") > 0);

		// With contRep, statReset zeroes every counter. The statGet after it counts itself before
		// reporting, so adminContRep reads 1 and the rest read 0.
		assertEquals(200, admin("statReset", "A1").getStatus());
		stats = admin("statGet", "A1").getContentAsString();
		assertTrue(stats, stats.contains("get=\"0\";docGet=\"0\";delete=\"0\";search=\"0\";attrSearch=\"0\";info=\"0\";"
				+ "create=\"0\";mCreate=\"0\";append=\"0\";serverInfo=\"0\";putCert=\"0\";adminContRep=\"1\";"));
		mvc.perform(get("/serverInfo"));
		// The next serverInfo raises its counter from 0 to exactly 1.
		assertEquals(1, stat("ST_SERVERINFO"));
	}

	@Test
	public void unknownOperationChangesNothing() throws Exception {
		configSet("U1", "ContRepLocation=" + newFolder() + "\nStorageDeviceName=FS\n");
		// An unknown operation leaves both the status and the row count unchanged.
		admin("bogus", "U1");
		assertEquals("defined", status("U1"));
		assertEquals(1, (int) amJdbcTemplate.queryForObject("SELECT COUNT(*) FROM IL_CONTENTREP WHERE NAME = 'U1'", Integer.class));
	}
}
