/*
 * Holds the parameters of a delete call and checks them. setData copies the request parameters
 * into the DeleteData passed as p. compId, however, is set on the object that setData is called
 * on, and printData logs that object. When p is that same object, all values are stored and logged
 * together. invalid() requires more fields when a secKey is present.
 */
package com.vallaza.informialink.data;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class DeleteData {

	private static Logger logger = Logger.getLogger(DeleteData.class);

	private String contRep;
	private String docId;
	private String pVersion;
	private String accessMode;
	private String expiration;
	private String authId;
	private String secKey;
	private String compId;

	public DeleteData() {

	}

	public String getSecKey() {
		return secKey;
	}

	public String getExpiration() {
		return expiration;
	}

	public String getAuthId() {
		return authId;
	}

	public String getAccessMode() {
		return accessMode;
	}

	public String getPVersion() {
		return pVersion;
	}

	public String getDocId() {
		return docId;
	}

	public String getCompId() {
		return compId;
	}

	public void setContRep(String contRep) {
		this.contRep = contRep;
	}

	public void setSecKey(String secKey) {
		this.secKey = secKey;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public void setAuthId(String authId) {
		this.authId = authId;
	}

	public void setAccessMode(String accessMode) {
		this.accessMode = accessMode;
	}

	public void setPVersion(String pVersion) {
		this.pVersion = pVersion;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public void setCompId(String compId) {
		this.compId = compId == null ? null : compId.toLowerCase();
	}

	public String getContRep() {
		return contRep;
	}

	public boolean invalid() {
		// Without a secKey, only contRep, docId and pVersion are required; with one, accessMode,
		// authId and expiration must also be non-null. After setData accessMode is "" rather than
		// null, so on its own it never fails that check.
		if (secKey == null) {
			return (contRep == null || docId == null || pVersion == null);
		} else {
			return (contRep == null || docId == null || pVersion == null
					|| accessMode == null || authId == null
					|| expiration == null || secKey == null);
		}
	}

	public void setData(HttpServletRequest req, DeleteData p) {
		logger.info("setData");
		p.setContRep(req.getParameter("contRep"));
		p.setDocId(req.getParameter("docId"));
		p.setPVersion(req.getParameter("pVersion"));
		// A missing accessMode is stored as "".
		p.setAccessMode(format(req.getParameter("accessMode")));
		p.setAuthId(req.getParameter("authId"));
		p.setExpiration(req.getParameter("expiration"));
		p.setSecKey(req.getParameter("secKey"));

		setCompId(req.getParameter("compId"));

		printData();
	}

	private String format(String str) {
		return str == null ? "" : str;
	}

	public void printData() {
		logger.info("accessMode : " + getAccessMode());
		logger.info("compId : " + getCompId());
		logger.info("contRep : " + getContRep());
		logger.info("docId : " + getDocId());
		logger.info("expiration : " + getExpiration());
		logger.info("PVersion : " + getPVersion());
		// Only whether secKey is present is logged, never its value.
		logger.info("secKey : " + (getSecKey() == null ? "none" : "given"));
	}

}
