/*
 * Checks that /serverInfo answers a serverStatus line that echoes pVersion, defaulting to 0046,
 * and adds one line per repository named by contRep. It also checks that each call raises
 * ST_SERVERINFO, and that the startup time and date in IL_STATS row 1 do not change across calls.
 */
package com.vallaza.informialink.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.vallaza.informialink.ServerTestSupport;

public class ServerInfoControllerTest extends ServerTestSupport {

	@Test
	public void answersServerLineAndCountsEachCall() throws Exception {
		int before = stat("ST_SERVERINFO");
		MockHttpServletResponse response = mvc.perform(get("/serverInfo").param("pVersion", "0045"))
				.andReturn().getResponse();
		assertEquals(200, response.getStatus());
		// Splits on "\r?\n" so that both CRLF and LF line endings give the same lines.
		String firstLine = response.getContentAsString().split("\r?\n")[0];
		assertTrue(firstLine, firstLine.startsWith("serverStatus=\"running\";"));
		assertTrue(firstLine, firstLine.endsWith("pVersion=\"0045\";"));
		assertEquals(before + 1, stat("ST_SERVERINFO"));

		Map<String, Object> started = amJdbcTemplate.queryForMap("SELECT STARTUPTIME, STARTUPDATE FROM IL_STATS WHERE ID = 1");
		assertNotNull(started.get("STARTUPTIME"));
		assertNotNull(started.get("STARTUPDATE"));
		// Waits more than a second, so a second stamp of the startup time would show a different
		// value.
		Thread.sleep(1100);
		mvc.perform(get("/serverInfo"));
		assertEquals(started, amJdbcTemplate.queryForMap("SELECT STARTUPTIME, STARTUPDATE FROM IL_STATS WHERE ID = 1"));
		assertEquals(before + 2, stat("ST_SERVERINFO"));
	}

	@Test
	public void defaultsProtocolVersionAndListsRepositories() throws Exception {
		amJdbcTemplate.update("INSERT INTO IL_CONTENTREP (CONTENTREP_ID, NAME, LOCATION, STORAGE, DESCRIPTION, STATUS) "
				+ "VALUES (IL_CONTENTREP_S.NEXTVAL, 'S1', '/tmp', 'FS', 'Listed', 'running')");
		try {
			String[] lines = mvc.perform(get("/serverInfo").param("contRep", "S1")).andReturn().getResponse()
					.getContentAsString().split("\r?\n");
			assertTrue(lines[0], lines[0].endsWith("pVersion=\"0046\";"));
			// Two lines: the server line plus one line for S1.
			assertEquals(2, lines.length);
			assertEquals("contRep=\"S1\";contRepDescription=\"Listed\";contRepStatus=\"running\";"
					+ "contRepStatusDescription=\"Content Repository is ready for requests\";pVersion=\"0046\";", lines[1]);
		} finally {
			// Deleted in finally so that S1 does not show up in other tests' listings.
			amJdbcTemplate.update("DELETE FROM IL_CONTENTREP WHERE NAME = 'S1'");
		}
	}
}
