/*
 * Reads the boundary from the request's Content-Type and then walks the body with
 * commons-fileupload's MultipartStream. For each part it parses the header block into a map,
 * decides whether the part is a form field or a component, asks the factory for a FileItem and
 * copies the body into that item's output stream. Items come back in body order. Any IOException
 * becomes a FileUploadException, and the items built up to that point are not returned.
 */
package com.vallaza.informialink.fileupload;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.MultipartStream;

/**
 * Splits a multipart request body into its parts, each made by the factory from the part's
 * headers. A part is a form field unless it names a component, a document or a file.
 */
public class FileUpload {

	private final FileItemFactory factory;

	public FileUpload(FileItemFactory factory) {
		this.factory = factory;
	}

	public List<FileItem> parseRequest(HttpServletRequest request) throws FileUploadException {
		String contentType = request.getContentType();
		// The search is case-insensitive; a missing Content-Type, or one without boundary=, is
		// rejected before the body is read.
		int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("boundary=");
		if (at < 0) {
			throw new FileUploadException("the request is not multipart: " + contentType);
		}
		// Example: multipart/form-data; boundary="b0undary42"; x=y yields b0undary42. Only the
		// text after boundary= up to the next ';' is kept, trimmed and with its quotes removed.
		String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
		List<FileItem> items = new ArrayList<FileItem>();
		try {
			MultipartStream stream = new MultipartStream(request.getInputStream(), boundary.getBytes("ISO-8859-1"), 4096, null);
			// skipPreamble is false for a body with no parts, and the method then returns an empty
			// list.
			boolean more = stream.skipPreamble();
			while (more) {
				Map<String, String> headers = parseHeaders(stream.readHeaders());
				String disposition = headers.get("content-disposition");
				// Header names are lower-cased but values are not, so the filename test on the
				// disposition value is case-sensitive.
				boolean isFormField = !headers.containsKey("x-compid") && !headers.containsKey("x-docid")
						&& (disposition == null || !disposition.contains("filename"));
				FileItem item = factory.createItem(headers, isFormField);
				OutputStream out = item.getOutputStream();
				try {
					stream.readBodyData(out);
				} finally {
					// Closed in finally even when readBodyData fails, so the item's stream, and
					// any temp file behind it, is not left open.
					out.close();
				}
				items.add(item);
				// readBoundary returns false after the closing delimiter, which ends the loop.
				more = stream.readBoundary();
			}
		} catch (IOException ex) {
			throw new FileUploadException("the multipart body cannot be read: " + ex.getMessage());
		}
		return items;
	}

	/** The part's headers by lower-case name. */
	private static Map<String, String> parseHeaders(String text) {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		// Lines with no colon, or with the colon first, are skipped; when a header name repeats,
		// the last value wins.
		for (String line : text.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return headers;
	}
}
