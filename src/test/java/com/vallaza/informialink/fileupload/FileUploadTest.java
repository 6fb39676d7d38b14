/*
 * Parses hand-built multipart bodies with FileUpload and a ComponentFactory. It checks that
 * X-compId, X-docId, Content-Type and Content-Length from a part's headers reach
 * ComponentFileItem, and that parts above the size threshold are kept in a file in the context
 * folder. It also checks that a body with no closing boundary, or a request that is not multipart,
 * raises FileUploadException.
 */
package com.vallaza.informialink.fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

import com.vallaza.informialink.ComponentFactory;
import com.vallaza.informialink.ComponentFileItem;

public class FileUploadTest {

	private static final String BOUNDARY = "xyz";

	private File folder;

	private List<FileItem> parse(String body) throws Exception {
		folder = Files.createTempDirectory("upload").toFile();
		// Roots the servlet context at a new temp folder so that files written by the factory can
		// be counted there.
		MockHttpServletRequest request = new MockHttpServletRequest(new MockServletContext("file:" + folder));
		request.setContentType("multipart/form-data; boundary=\"" + BOUNDARY + "\"");
		// ISO-8859-1 turns each character into exactly one byte.
		request.setContent(body.getBytes("ISO-8859-1"));
		ComponentFactory factory = new ComponentFactory(request);
		// An 8-byte threshold keeps the 3-byte "abc" in memory and sends the 16-byte part to disk.
		factory.setSizeThreshold(8);
		return new FileUpload(factory).parseRequest(request);
	}

	@Test
	public void readsPartHeadersAndKeepsLargeDataInAFile() throws Exception {
		// Text before the first boundary is skipped, and a part with a name but no filename counts
		// as a form field.
		List<FileItem> items = parse("preamble\r\n--xyz\r\nX-compId: small\r\nX-docId: D9\r\nContent-Type: text/plain\r\n"
				+ "Content-Length: 3\r\n\r\nabc\r\n--xyz\r\nContent-Disposition: form-data; name=\"big\"; filename=\"big.bin\"\r\n\r\n"
				+ "0123456789abcdef\r\n--xyz\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nvalue\r\n--xyz--\r\n");
		assertEquals(3, items.size());
		ComponentFileItem small = (ComponentFileItem) items.get(0);
		assertFalse(small.isFormField());
		assertEquals("small", small.getXcompID());
		assertEquals("D9", small.getDocId());
		assertEquals("text/plain", small.getContentType());
		// The size comes from the part's Content-Length header; the second part has none, and its
		// 16 comes from its data.
		assertEquals("3", small.getCompSize());
		assertNull(small.getContentDisposition());
		assertEquals("abc", IOUtils.toString(small.getInputStream(), "ISO-8859-1"));

		ComponentFileItem big = (ComponentFileItem) items.get(1);
		assertFalse(big.isFormField());
		assertEquals("16", big.getCompSize());
		assertEquals("0123456789abcdef", IOUtils.toString(big.getInputStream(), "ISO-8859-1"));
		// Exactly one file is written, for the large part only.
		assertEquals(1, folder.listFiles().length);

		assertTrue(items.get(2).isFormField());
	}

	@Test(expected = FileUploadException.class)
	public void refusesABodyWithoutItsClosingBoundary() throws Exception {
		// The body stops after "abc" with no closing boundary.
		parse("--xyz\r\nX-compId: a\r\n\r\nabc");
	}

	@Test(expected = FileUploadException.class)
	public void refusesARequestThatIsNotMultipart() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setContentType("text/plain");
		new FileUpload(new ComponentFactory(request)).parseRequest(request);
	}
}
