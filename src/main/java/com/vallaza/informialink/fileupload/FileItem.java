package com.vallaza.informialink.fileupload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One part of a multipart request, as a <code>FileItemFactory</code> makes it.
 */
public interface FileItem {

	boolean isFormField();

	/** Where <code>FileUpload</code> writes the part's data; closed once the part is read. */
	OutputStream getOutputStream() throws IOException;

	InputStream getInputStream() throws IOException;

	long getSize();
}
