package com.vallaza.informialink.utils;

/**
 * Class which is a holder for the document and component keys of a request.
 *  
 */
public class Keys {
	
	String docId;
	String compId;
	
	/**
	 * Constructor 
	 */
	public Keys(String docId, String compId) {
		this.docId = docId;
		this.compId = compId;
	}

	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getCompId() {
		return compId;
	}

	public void setCompId(String compId) {
		this.compId = compId;
	}
	
	

}
