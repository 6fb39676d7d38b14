/*
 * Checks delete on repository A1. With compId it removes one component's row and file and leaves
 * the other. Without compId it removes the document, its rows and its remaining file. An unknown
 * document answers 404, and ST_DELETE counts all three calls.
 */
package com.vallaza.informialink.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;

import org.junit.Test;

import com.vallaza.informialink.ServerTestSupport;

public class DeleteControllerTest extends ServerTestSupport {

	/**
	 * compId is sent only when it is not null; without it the request targets the whole document.
	 */
	private int delete(String docId, String compId) throws Exception {
		org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request = get("/delete")
				.param("contRep", "A1").param("docId", docId).param("pVersion", "0046");
		if (compId != null) {
			request.param("compId", compId);
		}
		return mvc.perform(request).andReturn().getResponse().getStatus();
	}

	private int components(String docId) {
		return amJdbcTemplate.queryForObject("SELECT COUNT(*) FROM IL_COMPONENT C, IL_DOCUMENT D WHERE "
				+ "C.DOCUMENT_ID = D.DOCUMENT_ID AND D.DOCUMENTID = ?", Integer.class, docId);
	}

	@Test
	public void removesOneComponentThenTheDocument() throws Exception {
		File folder = repositoryA1();
		mvc.perform(post("/create").param("contRep", "A1").param("docId", "DL1").param("pVersion", "0046")
				.contentType(MULTIPART).content(multipart("X-compId: one\r\n", "1", "X-compId: two\r\n", "2")));
		// MIN gives the id of the first part; the file checks below take the second part's id to
		// be one + 1.
		long one = amJdbcTemplate.queryForObject("SELECT MIN(C.COMPONENT_ID) FROM IL_COMPONENT C, IL_DOCUMENT D WHERE "
				+ "C.DOCUMENT_ID = D.DOCUMENT_ID AND D.DOCUMENTID = 'DL1'", Long.class);
		int calls = stat("ST_DELETE");

		assertEquals(200, delete("DL1", "one"));
		assertEquals(1, components("DL1"));
		assertFalse(new File(folder, "A1DL1" + one).exists());
		assertTrue(new File(folder, "A1DL1" + (one + 1)).exists());

		assertEquals(200, delete("DL1", null));
		assertEquals(0, (int) amJdbcTemplate.queryForObject("SELECT COUNT(*) FROM IL_DOCUMENT WHERE DOCUMENTID = 'DL1'", Integer.class));
		assertEquals(0, components("DL1"));
		assertFalse(new File(folder, "A1DL1" + (one + 1)).exists());

		assertEquals(404, delete("NOSUCH", null));
		assertEquals(calls + 3, stat("ST_DELETE"));
	}
}
