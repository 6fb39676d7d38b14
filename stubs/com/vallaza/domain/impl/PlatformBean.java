// Stand-in for the platform's description of a database platform (not in this repository).
package com.vallaza.domain.impl;

public class PlatformBean {

	private String platformName;

	public String getPlatformName() {
		return platformName;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}
}
