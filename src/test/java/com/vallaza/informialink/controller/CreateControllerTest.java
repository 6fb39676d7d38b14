/*
 * Checks create on repository A1. A PUT stores one component in a file named A1 + docId +
 * component id and records its size in the row; duplicate, missing-docId and over-long compId
 * requests are refused. A multipart POST stores each part, and a .pdf compId keeps its extension
 * in the file name. A POST with no parts creates the document alone. ST_CREATE counts every
 * attempt, failed ones too.
 */
package com.vallaza.informialink.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import com.vallaza.informialink.ServerTestSupport;

public class CreateControllerTest extends ServerTestSupport {

	/**
	 * Finds a component's database key from its document's docId and its compId, within A1.
	 */
	private long componentId(String docId, String compId) {
		return amJdbcTemplate.queryForObject("SELECT C.COMPONENT_ID FROM IL_COMPONENT C, IL_DOCUMENT D WHERE "
				+ "C.DOCUMENT_ID = D.DOCUMENT_ID AND D.CONTENTREP = 'A1' AND D.DOCUMENTID = ? AND C.COMPONENTID = ?",
				Long.class, docId, compId);
	}

	@Test
	public void putStoresOneComponentOnce() throws Exception {
		File folder = repositoryA1();
		int calls = stat("ST_CREATE");
		assertEquals(201, create("CP1", "data", "hello").getStatus());
		Map<String, Object> component = amJdbcTemplate.queryForMap("SELECT * FROM IL_COMPONENT WHERE COMPONENT_ID = ?",
				componentId("CP1", "data"));
		assertEquals(5, ((Number) component.get("CSIZE")).intValue());
		assertEquals("hello", new String(Files.readAllBytes(new File(folder, "A1CP1" + component.get("COMPONENT_ID")).toPath())));

		// A second create for the same docId and compId answers 403.
		assertEquals(403, create("CP1", "data", "again").getStatus());
		// A create with no docId answers 400.
		assertEquals(400, mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put("/create")
				.param("contRep", "A1").param("pVersion", "0046").content("x".getBytes())).andReturn().getResponse().getStatus());
		// new char[300] is 300 NUL chars, and replace turns them into a 300-character compId of
		// c's; the request ends in 500.
		assertEquals(500, create("CP2", new String(new char[300]).replace('\0', 'c'), "too long a name").getStatus());
		// Four calls, one success and the 403, 400 and 500 failures, all counted.
		assertEquals(calls + 4, stat("ST_CREATE"));
	}

	@Test
	public void postStoresEachPartOrTheDocumentAlone() throws Exception {
		File folder = repositoryA1();
		byte[] body = multipart("X-compId: one\r\nContent-Type: text/plain\r\n", "first",
				"X-compId: two.pdf\r\nContent-Type: application/pdf\r\n", "second");
		assertEquals(201, mvc.perform(post("/create").param("contRep", "A1").param("docId", "CM1").param("pVersion", "0046")
				.contentType(MULTIPART).content(body)).andReturn().getResponse().getStatus());
		assertEquals("first", new String(Files.readAllBytes(new File(folder, "A1CM1" + componentId("CM1", "one")).toPath())));
		// The .pdf ending of the compId is added to the file name, while one gets no suffix.
		assertEquals("second", new String(Files.readAllBytes(new File(folder, "A1CM1" + componentId("CM1", "two.pdf") + ".pdf").toPath())));
		assertEquals("application/pdf", amJdbcTemplate.queryForObject("SELECT CONTENTTYPE FROM IL_COMPONENT WHERE COMPONENT_ID = ?",
				String.class, componentId("CM1", "two.pdf")));

		// No multipart body, x-NumberComps 0 and a zero length: the document is made with no
		// components and the answer is 200, not 201.
		assertEquals(200, mvc.perform(post("/create").param("contRep", "A1").param("docId", "CM2").param("pVersion", "0046")
				.header("x-NumberComps", "0").header("Content-Length", "0").content(new byte[0])).andReturn().getResponse().getStatus());
		assertTrue(amJdbcTemplate.queryForList("SELECT C.COMPONENT_ID FROM IL_COMPONENT C, IL_DOCUMENT D WHERE "
				+ "C.DOCUMENT_ID = D.DOCUMENT_ID AND D.DOCUMENTID = 'CM2'").isEmpty());
		assertEquals(1, (int) amJdbcTemplate.queryForObject("SELECT COUNT(*) FROM IL_DOCUMENT WHERE DOCUMENTID = 'CM2'", Integer.class));
	}
}
