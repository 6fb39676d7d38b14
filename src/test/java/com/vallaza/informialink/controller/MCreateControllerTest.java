package com.vallaza.informialink.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.vallaza.informialink.ServerTestSupport;

public class MCreateControllerTest extends ServerTestSupport {

	/**
	 * The docId parameter "x" is not what gets reported: each response line carries the X-docId of
	 * its part.
	 */
	private MockHttpServletResponse mCreate(byte[] body) throws Exception {
		return mvc.perform(post("/mCreate").param("contRep", "A1").param("pVersion", "0046").param("docId", "x")
				.contentType(MULTIPART).content(body)).andReturn().getResponse();
	}

	@Test
	public void createsEachDocumentThenReportsThemExisting() throws Exception {
		repositoryA1();
		byte[] body = multipart("X-docId: MC1\r\nX-compId: data\r\nContent-Type: text/plain\r\n", "one",
				"X-docId: MC2\r\nX-compId: data\r\nContent-Type: text/plain\r\n", "two");
		MockHttpServletResponse created = mCreate(body);
		assertEquals(201, created.getStatus());
		assertEquals("docId=\"MC1\";retCode=\"201\";errorDescription=\"Document created successfuly\";\n"
				+ "docId=\"MC2\";retCode=\"201\";errorDescription=\"Document created successfuly\";\n", created.getContentAsString());
		// Both parts become separate IL_DOCUMENT rows, not two components of one document.
		assertEquals(2, (int) amJdbcTemplate.queryForObject("SELECT COUNT(*) FROM IL_DOCUMENT WHERE DOCUMENTID IN ('MC1', 'MC2')", Integer.class));

		// Reusing the same body makes every document a duplicate, so each line reports 403 while
		// the overall status becomes 250.
		MockHttpServletResponse again = mCreate(body);
		assertEquals(250, again.getStatus());
		assertEquals("docId=\"MC1\";retCode=\"403\";errorDescription=\"the document already exists\";\n"
				+ "docId=\"MC2\";retCode=\"403\";errorDescription=\"the document already exists\";\n", again.getContentAsString());
	}

	@Test
	public void reportsADocumentThatCannotBeStored() throws Exception {
		repositoryA1();
		// Builds 300 NUL characters and replaces each with 'L', an id too long to be stored, which
		// surfaces as 500 on its line.
		String tooLong = new String(new char[300]).replace('\0', 'L');
		MockHttpServletResponse failed = mCreate(multipart("X-docId: " + tooLong + "\r\nX-compId: data\r\n", "one"));
		assertEquals(500, failed.getStatus());
		assertEquals("docId=\"" + tooLong + "\";retCode=\"500\";errorDescription=\"Internal Server Error\";\n",
				failed.getContentAsString());
	}
}
