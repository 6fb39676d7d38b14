/*
 * Drives append and update on repository A1 and checks the outcome in three places: the bytes that
 * get returns, the IL_COMPONENT row with its size and change time, and the files in the repository
 * folder. PUT update replaces a single component. POST update with a multipart body replaces the
 * document's whole set of components.
 */
package com.vallaza.informialink.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.vallaza.informialink.ServerTestSupport;

/** append and update on a FileSystem repository. */
public class AppendUpdateControllerTest extends ServerTestSupport {

	/**
	 * Returns only the status code, with the body sent as a PUT.
	 */
	private int send(String command, String docId, String compId, String body) throws Exception {
		return mvc.perform(put("/" + command).param("contRep", "A1").param("docId", docId).param("compId", compId)
				.param("pVersion", "0046").content(body.getBytes())).andReturn().getResponse().getStatus();
	}

	private List<Map<String, Object>> components(String docId) {
		// Ordered by COMPONENTID, so the multi-part test sees one before three.
		return amJdbcTemplate.queryForList("SELECT C.* FROM IL_COMPONENT C, IL_DOCUMENT D WHERE C.DOCUMENT_ID = D.DOCUMENT_ID "
				+ "AND D.DOCUMENTID = ? ORDER BY C.COMPONENTID", docId);
	}

	@Test
	public void appendAddsBytesToTheComponent() throws Exception {
		create("AP1", "data", "hello");
		// LASTCHANGEDTIME is cleared first, so the later not-null check shows that append set it.
		amJdbcTemplate.update("UPDATE IL_COMPONENT SET LASTCHANGEDTIME = NULL WHERE COMPONENT_ID = ?",
				components("AP1").get(0).get("COMPONENT_ID"));
		// Read before three appends: two succeed and one answers 404, and all three are counted.
		int calls = stat("ST_APPEND");
		assertEquals(200, send("append", "AP1", "data", " world"));
		assertEquals("hello world", command("get", "A1", "AP1", "compId", "data").getContentAsString());
		Map<String, Object> component = components("AP1").get(0);
		// 5 bytes of hello plus 6 of " world" gives 11.
		assertEquals(11, ((Number) component.get("CSIZE")).intValue());
		assertTrue(component.get("LASTCHANGEDTIME") != null);
		assertEquals(404, send("append", "AP1", "nosuch", "x"));
		// Bytes that are not valid text show that append copies raw bytes: 11 + 4 = 15, with the
		// first new byte at index 11 and the last at 14.
		byte[] binary = { (byte) 0xFF, 0, (byte) 0x80, (byte) 0xC3 };
		assertEquals(200, mvc.perform(put("/append").param("contRep", "A1").param("docId", "AP1").param("compId", "data")
				.param("pVersion", "0046").content(binary)).andReturn().getResponse().getStatus());
		byte[] appended = command("get", "A1", "AP1", "compId", "data").getContentAsByteArray();
		assertEquals(15, appended.length);
		assertEquals((byte) 0xFF, appended[11]);
		assertEquals((byte) 0xC3, appended[14]);
		assertEquals(calls + 3, stat("ST_APPEND"));
	}

	@Test
	public void putUpdateReplacesTheComponent() throws Exception {
		File folder = repositoryA1();
		create("UP1", "data", "old bytes");
		Object old = components("UP1").get(0).get("COMPONENT_ID");
		assertEquals(200, send("update", "UP1", "data", "new"));
		assertEquals("new", command("get", "A1", "UP1", "compId", "data").getContentAsString());
		List<Map<String, Object>> now = components("UP1");
		assertEquals(1, now.size());
		assertEquals(3, ((Number) now.get(0).get("CSIZE")).intValue());
		// The file of the old component, named A1 + docId + component id, no longer exists after
		// the update.
		assertFalse(new File(folder, "A1UP1" + old).exists());
		assertEquals(404, send("update", "NOSUCH", "data", "x"));
	}

	@Test
	public void postUpdateReplacesTheDocumentsComponents() throws Exception {
		create("UP2", "one", "first");
		create("UP2", "two", "second");
		// The body names one and three, so two is dropped, one gets new data and three is added;
		// the answer is 201.
		assertEquals(201, mvc.perform(post("/update").param("contRep", "A1").param("docId", "UP2").param("pVersion", "0046")
				.contentType(MULTIPART).content(multipart("X-compId: one\r\nContent-Type: text/plain\r\n", "new first",
						"X-compId: three\r\nContent-Type: text/plain\r\n", "third"))).andReturn().getResponse().getStatus());
		List<Map<String, Object>> now = components("UP2");
		assertEquals(2, now.size());
		assertEquals("one", now.get(0).get("COMPONENTID"));
		assertEquals("three", now.get(1).get("COMPONENTID"));
		assertEquals("new first", command("get", "A1", "UP2", "compId", "one").getContentAsString());
		assertEquals("third", command("get", "A1", "UP2", "compId", "three").getContentAsString());
		// info reports the new count of 2 in the X-numberComps header.
		assertEquals("2", command("info", "A1", "UP2").getHeader("X-numberComps"));
	}
}
