package com.vallaza.informialink;

import com.vallaza.informialink.fileupload.FileItem;
import com.vallaza.informialink.fileupload.FileItemFactory;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ComponentFactory implements FileItemFactory
{
	private int   sizeThreshold = 100 * 1024;    // bytes
    private File  repository    = new File("");  // stored file directory
    
    public ComponentFactory(HttpServletRequest request) {
    	repository = new File(request.getSession().getServletContext().getRealPath(""));
	}    
    
	
	public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName)
	{
		
		return new ComponentFileItem( fieldName, contentType, isFormField, fileName,sizeThreshold,repository);
	}

	public FileItem createItem(Map<String, String> headers, boolean isFormField)
	{
        return
            new ComponentFileItem(headers, isFormField,
                                  sizeThreshold, repository);
	}

	
	/**
     * Returns the threshold beyond which files are written directly to
     * disk.
     *
     * @return The size of the threshold, in bytes.
     */
    public int getSizeThreshold() {
        return sizeThreshold;
    }

    /**
     * Sets the threshold beyond which files are written directly to disk.
     *
     * @param sizeThreshold  The size of the threshold, in bytes.
     */
    public void setSizeThreshold(int sizeThreshold) {
        this.sizeThreshold = sizeThreshold;
    }

    /**
     * Returns the directory used to temporarily store files that are larger
     * than the configured size threshold.
     *
     * @return The directory in which temporary files will be located.
     */
    public File getRepository() {
        return repository;
    }

    /**
     * Sets the directory used to temporarily store files that are larger
     * than the configured size threshold.
     *
     * @param repository  The directory in which temporary files will be
     *                    located.
     */
    public void setRepository(File repository) {
        this.repository = repository;
    }

	
}
