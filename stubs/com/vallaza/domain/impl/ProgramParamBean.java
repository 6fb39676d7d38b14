// Stand-in for a parameter of a platform program (not in this repository).
package com.vallaza.domain.impl;

public class ProgramParamBean {

	private String paramName;
	private String paramValue;

	public ProgramParamBean(String paramName) {
		this.paramName = paramName;
	}

	public String getParamName() {
		return paramName;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
}
