package com.vallaza.informialink.fileupload;

import java.util.Map;

/**
 * Factory interface for <code>FileItem</code> implementations.
 */
public interface FileItemFactory {

	/**
	 * Create a new <code>FileItem</code> instance from the supplied
	 * parameters and the local factory configuration.
	 * 
	 * @param fieldName
	 *            The name of the form field.
	 * @param contentType
	 *            The content type of the form field.
	 * @param isFormField
	 *            <code>true</code> if this is a plain form field;
	 *            <code>false</code> otherwise.
	 * @param fileName
	 *            The name of the uploaded file.
	 * 
	 * @return The newly created file item.
	 */
	FileItem createItem(String fieldName, String contentType,
			boolean isFormField, String fileName);

	/**
	 * Create a new <code>FileItem</code> instance from the supplied headers.
	 */
	public FileItem createItem(Map<String, String> headers, boolean isFormField);

}
