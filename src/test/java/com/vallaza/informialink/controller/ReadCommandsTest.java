/*
 * Tests the read commands info, get and docGet against document RD1, whose components are "data"
 * (10 bytes) and "note.txt" (6 bytes). It also checks that each call raises its statistics
 * counter, failures included, and that rejected requests return their pooled connections. RD1 is
 * posted to /create only once per class load and then shared by all tests.
 */
package com.vallaza.informialink.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.io.File;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.vallaza.informialink.CommandStatus;
import com.vallaza.informialink.ServerTestSupport;

/** info, get and docGet on a document of two components. */
public class ReadCommandsTest extends ServerTestSupport {

	/**
	 * Static because JUnit makes a new instance for each test method; an instance field would
	 * repost RD1 before every test.
	 */
	private static boolean created;

	@Before
	public void document() throws Exception {
		// Called every time, even when RD1 already exists, so the repository is set up again
		// before each test.
		repositoryA1();
		if (!created) {
			mvc.perform(post("/create").param("contRep", "A1").param("docId", "RD1").param("pVersion", "0046")
					.contentType(MULTIPART).content(multipart("X-compId: data\r\nContent-Type: text/plain\r\n", "0123456789",
							"X-compId: note.txt\r\nContent-Type: text/plain\r\n", "a note")));
			created = true;
		}
	}

	@Test
	public void infoDescribesDocumentAndEachComponent() throws Exception {
		int calls = stat("ST_INFO");
		MockHttpServletResponse info = command("info", "A1", "RD1");
		assertEquals(200, info.getStatus());
		assertEquals("2", info.getHeader("X-numberComps"));
		assertEquals("RD1", info.getHeader("X-docId"));
		// Dates are yyyy-MM-dd and times are HH:mm:ss in the headers.
		assertTrue(info.getHeader("X-dateC").matches("\\d{4}-\\d\\d-\\d\\d"));
		assertTrue(info.getHeader("X-timeM").matches("\\d\\d:\\d\\d:\\d\\d"));
		String body = info.getContentAsString();
		// X-Content-Length of each component equals its byte count: "0123456789" is 10 and "a
		// note" is 6.
		assertTrue(body, body.contains("X-compId: data\r\nX-Content-Length: 10\r\n"));
		assertTrue(body, body.contains("X-compId: note.txt\r\nX-Content-Length: 6\r\n"));
		assertEquals(404, command("info", "A1", "NOSUCH").getStatus());
		assertEquals(calls + 2, stat("ST_INFO"));
	}

	@Test
	public void getReturnsComponentBytesOrTheirRange() throws Exception {
		int calls = stat("ST_GET");
		assertEquals("0123456789", command("get", "A1", "RD1", "compId", "data").getContentAsString());
		CommandStatus.setCreateCalled(false);
		// Both offsets are inclusive, so 2 to 5 returns the four bytes "2345" with Content-Length
		// 4.
		MockHttpServletResponse range = command("get", "A1", "RD1", "compId", "data", "fromOffset", "2", "toOffset", "5");
		assertEquals("2345", range.getContentAsString());
		assertEquals("4", range.getHeader("Content-Length"));
		assertEquals(404, command("get", "A1", "RD1", "compId", "nosuch").getStatus());
		// An unknown repository gives 500 rather than 404, and it is counted: all four get calls
		// add to ST_GET.
		assertEquals(500, command("get", "Z9", "RD1", "compId", "data").getStatus());
		assertEquals(calls + 4, stat("ST_GET"));
	}

	@Test
	public void docGetSendsEveryComponent() throws Exception {
		int calls = stat("ST_DOCGET");
		MockHttpServletResponse docGet = command("docGet", "A1", "RD1");
		assertEquals(200, docGet.getStatus());
		assertTrue(docGet.getContentType().startsWith("multipart/form-data"));
		String body = docGet.getContentAsString();
		// Each part's content is followed directly by "--" with no CRLF in between.
		assertTrue(body, body.contains("X-compId: data\r\n") && body.contains("\r\n\r\n0123456789--"));
		assertTrue(body, body.contains("X-compId: note.txt\r\n") && body.contains("\r\n\r\na note--"));

		create("RD2", "data", "lost");
		// Deleting the files of RD2 whose names begin with A1RD2 leaves its record but no content;
		// docGet must then answer 404 without sending any part.
		for (File file : repositoryA1().listFiles()) {
			if (file.getName().startsWith("A1RD2")) {
				file.delete();
			}
		}
		MockHttpServletResponse missing = command("docGet", "A1", "RD2");
		assertEquals(404, missing.getStatus());
		assertFalse(missing.getContentAsString(), missing.getContentAsString().contains("X-compId"));
		assertEquals(calls + 2, stat("ST_DOCGET"));
	}

	@Test
	public void rejectedRequestsGiveBackTheirConnections() throws Exception {
		// Cast to commons-dbcp BasicDataSource to read the active connection count, which must be
		// unchanged after requests rejected for missing parameters, an unknown operation or a
		// missing body.
		BasicDataSource pool = (BasicDataSource) amJdbcTemplate.getDataSource();
		int connections = pool.getNumActive();
		assertEquals(400, mvc.perform(get("/get")).andReturn().getResponse().getStatus());
		assertEquals(400, mvc.perform(get("/search")).andReturn().getResponse().getStatus());
		mvc.perform(get("/adminContRep").param("operation", "bogus"));
		mvc.perform(put("/putCert").param("contRep", "A1").param("pVersion", "0046"));
		assertEquals(connections, pool.getNumActive());
	}
}
