/*
 * Variant of CreateData whose setData reads only the request parameters, logging each one as it
 * goes, without calling CreateData.setData. compId, the content length and the barcode are not
 * read, so they keep their initial values unless set elsewhere.
 */
package com.vallaza.informialink.data;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class MCreateData extends CreateData {

	private static Logger logger = Logger.getLogger(MCreateData.class);

	public MCreateData() {
		super();
	}

	@Override
	public void setData(HttpServletRequest req) {
		
		logger.info("MCreateData.class.getName(),setData");
		
		setContRep(req.getParameter("contRep"));
		logger.info("Content Repo : " + getContRep());
		
		setDocId(req.getParameter("docId"));
		setPVersion(req.getParameter("pVersion"));
		logger.info("PVersion : " + getPVersion());
		
		setAccessMode(format(req.getParameter("accessMode")));
		logger.info("Access Mode : " + getAccessMode());
		
		setAuthId(req.getParameter("authId"));
		logger.info("Auth Id : " + getAuthId());
				
		setExpiration(req.getParameter("expiration"));
		logger.info("Expiration : " + getExpiration());
		
		setSecKey(req.getParameter("secKey"));
		logger.info("Sec Key : " + (getSecKey() == null ? "none" : "given"));
		
		setDocProt(req.getParameter("docProt"));
		logger.info("DocProt" + getDocProt());
		
		
		logger.info("MCreateData.class.getName(),setData");
		
	}

	private String format(String str) {
		return str == null ? "" : str;
	}

	/**
	 * The inherited check would also require a content length and a compId, which this setData
	 * never fills; here only contRep, docId and pVersion are required.
	 */
	@Override
	public boolean invalid() {
		return (getContRep() == null || getDocId() == null || getPVersion() == null);
	}

}
