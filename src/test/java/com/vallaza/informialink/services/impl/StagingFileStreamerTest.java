/*
 * Checks that StagingFileStreamer, given job "12", moves only that job's files. Each .bcp file
 * becomes a zip holding one entry under its own name, and each .xml file is copied, both with
 * carriage returns stripped. Other jobs, longer job numbers and other extensions stay behind, and
 * the destination folder is created.
 */
package com.vallaza.informialink.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class StagingFileStreamerTest {

	@Test
	public void zipsTheJobsBcpFilesAndCopiesItsXmlWithoutCarriageReturns() throws Exception {
		File source = Files.createTempDirectory("staging").toFile();
		// ARCH does not exist yet, so the move must create it.
		File destination = new File(Files.createTempDirectory("dest").toFile(), "ARCH");
		// Extensions are mixed case (BCP, Xml) to show matching ignores case; "13_" and "123_"
		// show the prefix is the whole job number followed by "_".
		Files.write(new File(source, "12_A.BCP").toPath(), "x\r\ny\r".getBytes());
		Files.write(new File(source, "12_B.Xml").toPath(), "<a>\r\n</a>".getBytes());
		Files.write(new File(source, "13_C.bcp").toPath(), "other job".getBytes());
		Files.write(new File(source, "123_E.bcp").toPath(), "job 123".getBytes());
		Files.write(new File(source, "12_D.txt").toPath(), "not staged".getBytes());

		new StagingFileStreamer("12").moveStagingFiles(source.getPath(), destination.getPath());

		String[] moved = destination.list();
		Arrays.sort(moved);
		assertEquals(Arrays.asList("12_A.BCP.zip", "12_B.Xml"), Arrays.asList(moved));
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(destination, "12_A.BCP.zip")));
		try {
			ZipEntry entry = zip.getNextEntry();
			assertEquals("12_A.BCP", entry.getName());
			// "x\r\ny\r" comes out as "x\ny": the CR of the CRLF and the lone trailing CR are both
			// dropped.
			assertEquals("x\ny", IOUtils.toString(zip, "UTF-8"));
			assertNull(zip.getNextEntry());
		} finally {
			zip.close();
		}
		assertEquals("<a>\n</a>", new String(Files.readAllBytes(new File(destination, "12_B.Xml").toPath())));
	}
}
