/*
 * Holds one part of a multipart body: its header map and its body bytes. A
 * DeferredFileOutputStream keeps the bytes in memory until more than sizeThreshold have been
 * written, then moves them to a temporary file in repository. FileUpload writes the body through
 * getOutputStream and closes it, and getInputStream and getSize read it back afterwards. The
 * getters look up lower-case keys such as content-type and x-compid, so a map passed to the
 * four-argument constructor must be keyed that way, as FileUpload.parseHeaders builds it.
 */
package com.vallaza.informialink;

import com.vallaza.informialink.fileupload.FileItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.output.DeferredFileOutputStream;

/**
 * One component of a multipart request: its part headers and its data, kept in memory up to the
 * size threshold and in a file under the factory's folder beyond it.
 */
public class ComponentFileItem implements FileItem {

	private final Map<String, String> headers;
	private final boolean formField;
	private final int sizeThreshold;
	private final File repository;
	/**
	 * Created on the first getOutputStream call; while it is null no body was written, and
	 * getInputStream and getSize then report an empty part.
	 */
	private DeferredFileOutputStream data;

	public ComponentFileItem(Map<String, String> headers, boolean isFormField, int sizeThreshold, File repository) {
		this.headers = headers;
		this.formField = isFormField;
		this.sizeThreshold = sizeThreshold;
		this.repository = repository;
	}

	public ComponentFileItem(String fieldName, String contentType, boolean isFormField, String fileName,
			int sizeThreshold, File repository) {
		this(new HashMap<String, String>(), isFormField, sizeThreshold, repository);
		headers.put("content-type", contentType);
		// Example: fieldName f with fileName a.txt gives form-data; name="f"; filename="a.txt",
		// and a null fileName leaves out the filename clause.
		headers.put("content-disposition", "form-data; name=\"" + fieldName + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\""));
	}

	public boolean isFormField() {
		return formField;
	}

	public String getXcompID() {
		return headers.get("x-compid");
	}

	public String getDocId() {
		return headers.get("x-docid");
	}

	/** The Content-Length part header, or the size of the data when the part has none. */
	public String getCompSize() {
		String length = headers.get("content-length");
		// Example: a part with no Content-Length header and 11 written bytes reports "11".
		return length != null ? length : String.valueOf(getSize());
	}

	public String getContentType() {
		return headers.get("content-type");
	}

	public String getContentDisposition() {
		return headers.get("content-disposition");
	}

	public OutputStream getOutputStream() throws IOException {
		if (data == null) {
			// Later calls return this same stream, so the part's bytes all go to one place; the
			// temp file, named component…tmp, is only made once the threshold is passed.
			data = new DeferredFileOutputStream(sizeThreshold, "component", ".tmp", repository);
		}
		return data;
	}

	public InputStream getInputStream() throws IOException {
		if (data == null) {
			// Nothing was written, so the caller gets an empty stream rather than null.
			return new ByteArrayInputStream(new byte[0]);
		}
		if (data.isInMemory()) {
			return new ByteArrayInputStream(data.getData());
		}
		// Spilled data stays on disk and deleteOnExit marks the file for removal when the JVM
		// ends; each call opens a new stream over the same file.
		data.getFile().deleteOnExit();
		return new FileInputStream(data.getFile());
	}

	public long getSize() {
		// getByteCount counts every byte written, whether it is still in memory or already in the
		// file.
		return data == null ? 0 : data.getByteCount();
	}
}
