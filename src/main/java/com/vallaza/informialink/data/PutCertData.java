/*
 * Holds contRep, pVersion and authId from the request plus the request body length; setData reads
 * all four and then logs them through printData.
 */
package com.vallaza.informialink.data;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class PutCertData {

	private static Logger logger = Logger.getLogger(PutCertData.class);

	private String contRep;
	private String pVersion;
	private String authId;
	private int contentLength;

	public PutCertData() {
		contentLength = -1;
	}

	public String getAuthId() {
		return authId;
	}

	public void setAuthId(String authId) {
		this.authId = authId;
	}

	public String getPVersion() {
		return pVersion;
	}

	public void setPVersion(String version) {
		this.pVersion = version;
	}

	public String getContRep() {
		return contRep;
	}

	public void setContRep(String contRep) {
		this.contRep = contRep;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public void setData(HttpServletRequest req) {
		logger.info("setData");
		// Absent parameters become "", so after setData none of the three strings is null.
		setAuthId(req.getParameter("authId") == null ? "" : req
				.getParameter("authId"));
		setPVersion(req.getParameter("pVersion") == null ? "" : req
				.getParameter("pVersion"));
		setContRep(req.getParameter("contRep") == null ? "" : req
				.getParameter("contRep"));
		// Taken only from the request itself, not from a parameter. The servlet API returns -1
		// when the length is unknown, which matches the constructor's default.
		setContentLength(req.getContentLength());
		printData();
	}

	public void printData() {
		logger.info("authId : " + getAuthId());
		logger.info("pVersion : " + getPVersion());
		logger.info("contRep : " + getContRep());
		logger.info("contentLength : " + getContentLength());
	}
}
