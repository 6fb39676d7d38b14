package com.vallaza.informialink.controller;

import java.io.File;
import java.io.FilenameFilter;

class DocumentFilter implements FilenameFilter {

    // Accepts files whose name starts with the given prefix.
	String filename;
	public DocumentFilter(String filename){
		this.filename = filename;
	}
    @Override
    public boolean accept(File dir, String name) {
            return name.startsWith(filename);
    }
}
