/*
 * Adds compId and an offset range, fromOffset and toOffset, to DocData's parameters; setData reads
 * them after the common fields.
 */
package com.vallaza.informialink.data;

import javax.servlet.http.HttpServletRequest;

public class GetData extends DocData {

	private String compId;
	private int toOffset;
	private int fromOffset;

	public GetData() {
		super();
		// Defaults used when the request has no offsets: from 0, to -1.
		toOffset = -1;
		fromOffset = 0;
	}

	public String getCompId() {
		return compId;
	}

	public void setCompId(String compId) {
		this.compId = compId == null ? null : compId.toLowerCase();
	}

	public int getToOffset() {
		return toOffset;
	}

	public void setToOffset(int toOffset) {
		this.toOffset = toOffset;
	}

	public int getFromOffset() {
		return fromOffset;
	}

	public void setFromOffset(int fromOffset) {
		this.fromOffset = fromOffset;
	}

	@Override
	public void setData(HttpServletRequest req) {
		super.setData(req);

		// A non-numeric offset makes Integer.parseInt throw a NumberFormatException out of
		// setData.
		if (req.getParameter("fromOffset") != null)
			setFromOffset(Integer.parseInt(req.getParameter("fromOffset")));

		if (req.getParameter("toOffset") != null)
			setToOffset(Integer.parseInt(req.getParameter("toOffset")));

		setCompId(req.getParameter("compId"));

	}

	/**
	 * compId and the offsets are not checked; only DocData's three fields are required.
	 */
	@Override
	public boolean invalid() {
		return (super.invalid());
	}

}
