// Stand-in for the platform's repository entry (not in this repository): a repository's id and
// name.
package com.vallaza.domain.impl;

public class RepositoryAttributeBean {

	private int attributeId;
	private String attributeName;

	public int getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(int attributeId) {
		this.attributeId = attributeId;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
}
