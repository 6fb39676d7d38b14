package com.vallaza.informialink.services.impl;

import java.io.File;
import java.io.FilenameFilter;

/* This is used to filter the document names when its listed from a directory. */
class DocumentFilter implements FilenameFilter {
	String filter = null;

	public DocumentFilter(String filename) {
		super();
		filter = filename;
	}

	/**
	 * Accepts names starting with the given prefix and ending in lowercase ".bcp"; both checks are
	 * case-sensitive.
	 */
	public boolean accept(File dir, String name) {
		return name.startsWith(filter) && name.endsWith(".bcp");
	}
}
