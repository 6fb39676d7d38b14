/*
 * Drives GET /informaticaArchive through MockMvc after seeding AM_REPOSITORY and its attribute
 * rows. The success test writes a summary file naming jobs 101 and 102 together with their staging
 * files. It points the execution directory at a temp folder through a system property, then polls
 * until the schedule rows appear. It then checks that .bcp files arrive zipped, that the XML
 * arrives without carriage returns, and that each job gets one schedule holding its job number and
 * repository id. The failure test expects 500 for a missing parameter, an unknown repository or a
 * summary path outside the staging directory, and no schedule for that repository.
 */
package com.vallaza.informialink.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.vallaza.informialink.ServerTestSupport;

public class InformaticaArchiveControllerTest extends ServerTestSupport {

	/**
	 * Reads params as name-value pairs, so the count must be even; an odd count reads past the
	 * array end and throws ArrayIndexOutOfBoundsException.
	 */
	private MockHttpServletResponse archive(String... params) throws Exception {
		org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request = get("/informaticaArchive");
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mvc.perform(request).andReturn().getResponse();
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes());
	}

	@Test
	public void movesStagingFilesAndSchedulesOneLoaderPerJob() throws Exception {
		File staging = newFolder();
		File execution = newFolder();
		write(new File(staging, "sum.txt"), "JOBS=101,102\r\n");
		write(new File(staging, "101_T1.bcp"), "a,b\r\nc,d\r\n");
		write(new File(staging, "101_T1.xml"), "<x>\r\n</x>\r\n");
		write(new File(staging, "102_T2.bcp"), "e,f\r\n");
		amJdbcTemplate.update("INSERT INTO AM_REPOSITORY VALUES (7, 'R1', 1)");
		// Every value the archive path reads comes from these rows keyed by repository id 7; the
		// password is stored Base64-encoded, and REP_DIRECTORY is where the summary and staging
		// files are looked up.
		String[][] attributes = { { "SM_ARCHIVE_NAME", "ARCH1" }, { "SM_ARCHIVE_USER", "user" },
				{ "SM_ARCHIVE_PASSWORD", Base64.encodeBase64String("secret".getBytes()) }, { "SM_ARCHIVE_SCHEMA", "S" },
				{ "SM_HOST", "localhost" }, { "SM_PORT", "1521" }, { "REP_DIRECTORY", staging.getPath() } };
		for (String[] attribute : attributes) {
			amJdbcTemplate.update("INSERT INTO AM_REPOSITORY_ATTRIBUTE VALUES (7, ?, ?)", attribute[0], attribute[1]);
		}
		// Redirects the destination of moved files; it is cleared in finally so that a failed
		// assertion still leaves later tests with the default.
		System.setProperty("informia.archiveBridge.executionDir", execution.getPath());
		try {
			MockHttpServletResponse response = archive("sumFile", "sum.txt", "contRep", "R1");
			assertEquals(201, response.getStatus());
			assertTrue(response.getContentAsString().startsWith("retCode=\"201\";"));
			// The 201 returns before scheduling ends, so this waits up to 60 × 500 ms = 30 s for
			// four parameter rows, two per job.
			for (int wait = 0; wait < 60 && count("SELECT COUNT(*) FROM AM_SCHEDULE_PARAM") < 4; wait++) {
				Thread.sleep(500);
			}
		} finally {
			System.clearProperty("informia.archiveBridge.executionDir");
		}
		// Files land in a subfolder named after SM_ARCHIVE_NAME, ARCH1.
		File destination = new File(execution, "ARCH1");
		List<String> files = Arrays.asList(destination.list());
		assertEquals(3, files.size());
		assertTrue(files.containsAll(Arrays.asList("101_T1.bcp.zip", "102_T2.bcp.zip", "101_T1.xml")));
		// Each CRLF pair in the staged XML becomes a bare LF.
		assertEquals("<x>\n</x>\n", new String(Files.readAllBytes(new File(destination, "101_T1.xml").toPath())));
		// Sorting by schedule id and then parameter name yields, for each job in turn, its job
		// number followed by repository id 7.
		assertEquals(Arrays.asList("101", "7", "102", "7"), amJdbcTemplate.queryForList("SELECT P.PARAM_VALUE FROM AM_SCHEDULE S, "
				+ "AM_SCHEDULE_PARAM P WHERE P.SCHEDULE_ID = S.SCHEDULE_ID AND S.REP_ID = 7 ORDER BY S.SCHEDULE_ID, P.PARAM_NAME",
				String.class));
	}

	private int count(String sql) {
		return amJdbcTemplate.queryForObject(sql, Integer.class);
	}

	@Test
	public void refusesMissingParametersUnknownRepositoriesAndOutsideFiles() throws Exception {
		assertEquals(500, archive("contRep", "R2").getStatus());
		assertEquals(500, archive("sumFile", "sum.txt").getStatus());
		MockHttpServletResponse unknown = archive("sumFile", "sum.txt", "contRep", "NOSUCH");
		assertEquals(500, unknown.getStatus());
		assertTrue(unknown.getContentAsString().startsWith("retCode=\"500\";"));
		amJdbcTemplate.update("INSERT INTO AM_REPOSITORY VALUES (8, 'R2', 1)");
		amJdbcTemplate.update("INSERT INTO AM_REPOSITORY_ATTRIBUTE VALUES (8, 'REP_DIRECTORY', ?)", newFolder().getPath());
		// "../x" would resolve outside REP_DIRECTORY, and it must be refused before any schedule
		// is written.
		assertEquals(500, archive("sumFile", "../x", "contRep", "R2").getStatus());
		assertEquals(0, count("SELECT COUNT(*) FROM AM_SCHEDULE WHERE REP_ID = 8"));
	}
}
