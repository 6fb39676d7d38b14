/*
 * CreateData that also takes the request's content type, with null becoming "".
 */
package com.vallaza.informialink.data;

import javax.servlet.http.HttpServletRequest;

public class UpdateData extends CreateData {

	public UpdateData() {
		super();
	}

	@Override
	public void setData(HttpServletRequest req) {
		super.setData(req);

		// Set after super.setData has already logged, so the logged Content-Type is still the
		// earlier value.
		String contentType = req.getContentType();
		contentType = (null == contentType) ? "" : contentType;
		setContentType(contentType);
	}

}
