/*
 * Collects the parameters of a create call from an HTTP request, fills in defaults where values
 * are absent, and checks that the required ones are present. setData reads the request fields,
 * resolves compId and the content length, and then logs the result through printData.
 * invalidPost() checks contRep, docId, pVersion and the length, and invalid() adds compId.
 * Document type, date, time and content type are not read from the request; callers set them
 * through their setters.
 */
package com.vallaza.informialink.data;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class CreateData {

	private static Logger logger = Logger.getLogger(CreateData.class);

	private String contRep;
	private String docId;
	private String pVersion;
	private String accessMode;
	private String expiration;
	private String authId;
	private String secKey;
	private String compId;

	private String sBarcode;
	private String contentType;
	private String sDocType;
	private java.sql.Date dtDate;
	private java.sql.Time tTime;
	private String docProt;
	/**
	 * -1 means no length is known; invalidPost() rejects it.
	 */
	private int contentLength;

	public CreateData() {
		contentLength = -1;
		// contentType starts as "" and setContentType maps null to "", so getContentType never
		// returns null.
		contentType = "";
	}

	public void setData(HttpServletRequest req) {
		logger.info("setData");
		setContRep(req.getParameter("contRep"));
		setDocId(req.getParameter("docId"));
		setPVersion(req.getParameter("pVersion"));
		// A missing accessMode is stored as "" rather than null.
		setAccessMode(format(req.getParameter("accessMode")));
		setAuthId(req.getParameter("authId"));
		setExpiration(req.getParameter("expiration"));
		setSecKey(req.getParameter("secKey"));
		setDocProt(req.getParameter("docProt"));
		// setData always resets the barcode to "", so a barcode set before this call is lost.
		sBarcode = "";

		setCompId(req.getParameter("compId"));

		// Fall back to the X-compId header, then to "data"
		if (getCompId() == null || getCompId().length() <= 0) {
			setCompId(req.getHeader("X-compId"));
		}

		// After this step compId is never null or empty, because an empty parameter and an empty
		// header both end as "data". invalid() therefore only differs from invalidPost() if
		// setCompId(null) is called later.
		if (getCompId() == null || getCompId().length() <= 0)
			setCompId("data");
		
		// A Content-Length parameter takes precedence over the request's own length, which is -1
		// when unknown. A non-numeric value is logged and leaves the length at its previous value,
		// which is -1 on a new object.
		String contentLength = req.getParameter("Content-Length");
		try {
			if (contentLength == null)
				setContentLength(req.getContentLength());
			else
				setContentLength(Integer.parseInt(contentLength));

		} catch (NumberFormatException e) {
			logger.error("", e);
			e.printStackTrace();
		}
	
		// Runs after all fields are filled, so the log shows the resolved compId and length.
		printData();
		
		logger.info("setData");

	}

	private String format(String str) {
		return str == null ? "" : str;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = null == contentType ? "" : contentType;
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

	public java.sql.Date getDate() {
		return dtDate;
	}

	public void setDate(java.sql.Date date) {
		dtDate = date;
	}

	public java.sql.Time getTime() {
		return tTime;
	}

	public void setTime(java.sql.Time time) {
		tTime = time;
	}

	/**
	 * Checks everything invalid() checks except compId.
	 */
	public boolean invalidPost() {
		return (contRep == null || docId == null || pVersion == null || contentLength == -1);
	}

	public boolean invalid() {
		return (invalidPost() || compId == null);
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public String getDocProt() {
		return docProt;
	}

	public void setDocProt(String docProt) {
		this.docProt = docProt;
	}

	public String getBarcode() {
		return sBarcode;
	}

	public void setBarcode(String barcode) {
		sBarcode = barcode;
	}

	public String getDocType() {
		return sDocType;
	}

	public void setDocType(String docType) {
		this.sDocType = docType;
	}

	/**
	 * Every field is logged at info level; of secKey only whether it is given.
	 */
	public void printData() {

		logger.info("accessMode : " + getAccessMode());
		logger.info("authId : " + getAuthId());
		logger.info("sBarcode : " + getBarcode());
		logger.info("X-compId : " + getCompId());
		logger.info("Content-Length : " + getContentLength());
		logger.info("Content-Type : " + getContentType());
		logger.info("contRep : " + getContRep());
		logger.info("docId : " + getDocId());
		logger.info("docProt : " + getDocProt());
		logger.info("docType : " + getDocType());
		logger.info("expiration : " + getExpiration());
		logger.info("PVersion : " + getPVersion());
		logger.info("secKey : " + (getSecKey() == null ? "none" : "given"));

	}

}
