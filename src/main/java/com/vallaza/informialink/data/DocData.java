/*
 * Base holder for the request parameters shared by document calls: contRep, docId, pVersion and
 * the access fields. setData copies them from the request and logs the raw parameters. AppendData
 * and GetData call it through super.setData before reading their own fields and may widen
 * invalid(), which here requires only contRep, docId and pVersion.
 */
package com.vallaza.informialink.data;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class DocData {

	private String contRep;
	private String docId;
	private String pVersion;
	private String accessMode;
	private String expiration;
	private String authId;
	private String secKey;

	/**
	 * Per-instance field; a subclass that declares its own logger field, as AppendData does, hides
	 * it.
	 */
	Logger logger = Logger.getLogger(DocData.class);

	public DocData() {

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

	public void setContRep(String contRep) {
		this.contRep = contRep;
	}

	public void setSecKey(String secKey) {
		this.secKey = secKey;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public void setAccessMode(String accessMode) {
		this.accessMode = accessMode;
	}

	public void setAuthId(String authId) {
		this.authId = authId;
	}

	public void setPVersion(String pVersion) {
		this.pVersion = pVersion;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getContRep() {
		return contRep;
	}

	/**
	 * accessMode, expiration, secKey and authId are not checked and may be null.
	 */
	public boolean invalid() {
		if (getContRep() == null || getDocId() == null || getPVersion() == null) {
			return true;
		} else {
			return false;
		}
	}

	public void setData(HttpServletRequest req) {
		setContRep(req.getParameter("contRep"));
		setDocId(req.getParameter("docId"));
		setPVersion(req.getParameter("pVersion"));
		// accessMode is the only field that turns null into ""; the others stay null when absent.
		setAccessMode(format(req.getParameter("accessMode")));
		setExpiration(req.getParameter("expiration"));
		setSecKey(req.getParameter("secKey"));
		setAuthId(req.getParameter("authId"));

		// Logs from the request, not from the fields, so the log shows what the client sent even
		// if a subclass changes a field afterwards.
		printData(req);

	}

	/**
	 * It also logs compId, which this class does not store, and of secKey only whether it is given.
	 */
	public void printData(HttpServletRequest req) {
		logger.info("contRep : " + req.getParameter("contRep"));
		logger.info("docId : " + req.getParameter("docId"));
		logger.info("pVersion : " + req.getParameter("pVersion"));
		logger.info("formatted : " + format(req.getParameter("accessMode"))
				+ ", Raw : " + req.getParameter("accessMode"));
		logger.info("expiration : " + req.getParameter("expiration"));
		logger.info("secKey : " + (req.getParameter("secKey") == null ? "none" : "given"));
		logger.info("authId : " + req.getParameter("authId"));
		logger.info("compId : " + req.getParameter("compId"));
	}

	private String format(String str) {
		return str == null ? "" : str;
	}
}
