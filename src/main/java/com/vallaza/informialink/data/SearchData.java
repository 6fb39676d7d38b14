/*
 * Holds the parameters of a search call: the document fields, compId, a pattern, a result count,
 * an offset range and a case flag. setData reads the strings first, then parses the optional
 * numbers and the flag. invalid() then checks the required fields. AttrSearchData extends this
 * class and replaces compId after parsing.
 */
package com.vallaza.informialink.data;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class SearchData {

	Logger logger = Logger.getLogger(SearchData.class);

	private String contRep;
	private String docId;
	private String pVersion;
	private String accessMode;
	private String expiration;
	private String authId;
	private String secKey;
	private String compId;
	private int numResults;
	private String pattern;
	private int toOffset;
	private int fromOffset;
	private boolean caseSensitive;

	/**
	 * Defaults used when a parameter is absent: one result, offsets from 0 to -1, and
	 * case-insensitive.
	 */
	public SearchData() {
		numResults = 1;
		toOffset = -1;
		fromOffset = 0;
		caseSensitive = false;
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
		// pattern and compId are required in both branches; with a secKey, accessMode, authId and
		// expiration become required too. After setData accessMode is "", so it passes the
		// non-null check even when absent.
		if (secKey == null) {
			return (contRep == null || compId == null || docId == null
					|| pVersion == null || pattern == null);
		} else {
			return (contRep == null || compId == null || docId == null
					|| pVersion == null || accessMode == null || authId == null
					|| expiration == null || secKey == null || pattern == null);
		}

	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String Pattern) {
		this.pattern = Pattern;
	}

	public boolean getCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean CaseSensitive) {
		this.caseSensitive = CaseSensitive;
	}

	public int getFromOffset() {
		return fromOffset;
	}

	public void setFromOffset(int fromOffset) {
		this.fromOffset = fromOffset;
	}

	public int getToOffset() {
		return toOffset;
	}

	public void setToOffset(int toOffset) {
		this.toOffset = toOffset;
	}

	public int getNumResults() {
		return numResults;
	}

	public void setNumResults(int numResults) {
		this.numResults = numResults;
	}

	public void setData(HttpServletRequest req) {
		setContRep(req.getParameter("contRep"));
		// Lowercased by setCompId, so "DESCR" becomes "descr".
		setCompId(req.getParameter("compId"));
		setDocId(req.getParameter("docId"));
		setPVersion(req.getParameter("pVersion"));
		setAccessMode(format(req.getParameter("accessMode")));
		setAuthId(req.getParameter("authId"));
		setExpiration(req.getParameter("expiration"));
		setSecKey(req.getParameter("secKey"));
		setPattern(req.getParameter("pattern"));

		// Each number is parsed with Integer.parseInt. A non-numeric value throws a
		// NumberFormatException, and any later parameters, including caseSensitive, then keep
		// their previous values.
		if (req.getParameter("numResults") != null)
			setNumResults(Integer.parseInt(req.getParameter("numResults")));

		if (req.getParameter("toOffset") != null)
			setToOffset(Integer.parseInt(req.getParameter("toOffset")));

		if (req.getParameter("fromOffset") != null)
			setFromOffset(Integer.parseInt(req.getParameter("fromOffset")));

		// Only "y" or "Y" sets the flag; "yes" or "true" turn it off, and an absent parameter
		// leaves it unchanged.
		if (req.getParameter("caseSensitive") != null)
			setCaseSensitive("Y".equals(req.getParameter("caseSensitive").toUpperCase()));

	}

	public String format(String str) {
		return str == null ? "" : str;
	}
}
