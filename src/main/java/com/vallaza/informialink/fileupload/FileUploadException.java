package com.vallaza.informialink.fileupload;

public class FileUploadException extends Exception {
	private static final long serialVersionUID = 1L;

	// ----------------------------------------------------------- Constructors

	/**
	 * Constructs a <code>FileUploadException</code> with no detail message.
	 */
	public FileUploadException() {
		super();
	}

	/**
	 * Constructs an <code>FileUploadException</code> with the specified
	 * detail message.
	 * 
	 * @param msg
	 *            The detail message.
	 */
	public FileUploadException(String msg) {
		super(msg);
	}
}
