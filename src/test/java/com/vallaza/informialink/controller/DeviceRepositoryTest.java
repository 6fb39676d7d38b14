/*
 * Runs commands against repositories H1 and C1, whose components lie on devices, and checks the
 * stored objects directly. object finds a component's IL_STORE row, takes its XUID and looks for a
 * file of that name in the subfolders of informialink.xam.dir. The H1 test goes through create,
 * append, search, update, multipart create, docGet, attrSearch, multipart update and delete, and
 * ends by checking that the pool's active connection count is back where it started.
 */
package com.vallaza.informialink.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Test;

import com.vallaza.informialink.ServerTestSupport;

/** The commands on repositories whose components lie on a storage device. */
public class DeviceRepositoryTest extends ServerTestSupport {

	private File object(String contRep, String docId, String compId) {
		// IL_STORE.DOCUMENT_ID is compared with the docId text, and the component is matched by
		// its id and its compId.
		String xuid = amJdbcTemplate.queryForObject("SELECT S.XUID FROM IL_STORE S, IL_COMPONENT C, IL_DOCUMENT D WHERE "
				+ "S.CONT_REP_NAME = ? AND S.DOCUMENT_ID = ? AND S.COMPONENT_ID = C.COMPONENT_ID AND "
				+ "C.DOCUMENT_ID = D.DOCUMENT_ID AND D.DOCUMENTID = S.DOCUMENT_ID AND C.COMPONENTID = ?", String.class,
				contRep, docId, compId);
		// The first subfolder holding a file named by the XUID wins; when none does, the test
		// fails with an AssertionError.
		for (File folder : new File(System.getProperty("informialink.xam.dir")).listFiles()) {
			if (new File(folder, xuid).exists()) {
				return new File(folder, xuid);
			}
		}
		throw new AssertionError("no stored object " + xuid);
	}

	@Test
	public void hitachiContentPlatformRunsEveryCommand() throws Exception {
		// Active connections before any command, compared at the end, so a command that keeps a
		// connection checked out fails the test. The cast requires a commons-dbcp BasicDataSource.
		int connections = ((BasicDataSource) amJdbcTemplate.getDataSource()).getNumActive();
		assertEquals(201, create("H1", "DV1", "data", "hello abc").getStatus());
		File stored = object("H1", "DV1", "data");
		assertEquals("hello abc", new String(Files.readAllBytes(stored.toPath())));
		// The name of the parent folder shows which device the object was stored on.
		assertTrue(stored.getParentFile().getName().contains("archive.hcp.example"));
		assertEquals("hello abc", command("get", "H1", "DV1", "compId", "data").getContentAsString());

		assertEquals(200, mvc.perform(put("/append").param("contRep", "H1").param("docId", "DV1").param("compId", "data")
				.param("pVersion", "0046").content(" more".getBytes())).andReturn().getResponse().getStatus());
		assertEquals("hello abc more", command("get", "H1", "DV1", "compId", "data").getContentAsString());
		// The object that create stored no longer exists after the append; the later lookups fetch
		// the current object again.
		assertFalse(stored.exists());
		// "abc" starts at offset 6 in "hello abc more", so search answers one hit: 1;6;.
		assertEquals("1;6;", command("search", "H1", "DV1", "compId", "data", "pattern", "abc").getContentAsString().trim());

		assertEquals(200, mvc.perform(put("/update").param("contRep", "H1").param("docId", "DV1").param("compId", "data")
				.param("pVersion", "0046").content("replaced".getBytes())).andReturn().getResponse().getStatus());
		assertEquals("replaced", command("get", "H1", "DV1", "compId", "data").getContentAsString());

		assertEquals(201, mvc.perform(post("/create").param("contRep", "H1").param("docId", "DV2").param("pVersion", "0046")
				.contentType(MULTIPART).content(multipart("X-compId: one\r\n", "first", "X-compId: descr\r\n",
						"0 10 DAINKEY=A\n10 5 DAINKEY=B\n"))).andReturn().getResponse().getStatus());
		String docGet = command("docGet", "H1", "DV2").getContentAsString();
		// The docGet body has first right after a part's blank header line, followed by a
		// boundary.
		assertTrue(docGet, docGet.contains("\r\n\r\nfirst--"));
		// The answer 1;10;5 is one hit at offset 10 with length 5, the second descr line.
		assertEquals("1;10;5", command("attrSearch", "H1", "DV2", "pattern", "0 5 KEY=B").getContentAsString());

		assertEquals(201, mvc.perform(post("/update").param("contRep", "H1").param("docId", "DV2").param("pVersion", "0046")
				.contentType(MULTIPART).content(multipart("X-compId: two\r\n", "second"))).andReturn().getResponse().getStatus());
		assertEquals("second", command("get", "H1", "DV2", "compId", "two").getContentAsString());
		// The multipart update names only two, so component one is gone and get answers 404.
		assertEquals(404, command("get", "H1", "DV2", "compId", "one").getStatus());

		File two = object("H1", "DV2", "two");
		assertEquals(200, command("delete", "H1", "DV2", "compId", "two").getStatus());
		assertFalse(two.exists());
		File data = object("H1", "DV1", "data");
		// Without compId the whole document DV1 is deleted, and its stored object with it.
		assertEquals(200, command("delete", "H1", "DV1").getStatus());
		assertFalse(data.exists());
		assertEquals(connections, ((BasicDataSource) amJdbcTemplate.getDataSource()).getNumActive());
	}

	@Test
	public void centeraStoresAndReturnsComponents() throws Exception {
		assertEquals(201, create("C1", "DV3", "data", "on centera").getStatus());
		// No file named after the compId is made in C1's folder; the content is reached only
		// through get and the device's stored object.
		assertFalse(new File(repository("C1"), "data").exists());
		assertEquals("on centera", command("get", "C1", "DV3", "compId", "data").getContentAsString());
		File stored = object("C1", "DV3", "data");
		assertTrue(stored.getParentFile().getName().startsWith("centera.example"));
		assertEquals("on centera", new String(Files.readAllBytes(stored.toPath())));
	}
}
