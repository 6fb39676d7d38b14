// Stand-in for the platform's registry of database platforms (not in this repository): it names
// each platform id from the settings in amhome.properties.
package com.vallaza.dao;

import java.util.Map;

import com.vallaza.domain.impl.PlatformBean;

public class PlatformDAO {

	private Map<Integer, String> platformNames;

	public void setPlatformNames(Map<Integer, String> platformNames) {
		this.platformNames = platformNames;
	}

	public PlatformBean getPlatformDetails(Integer platformId) {
		PlatformBean bean = new PlatformBean();
		bean.setPlatformName(platformNames.get(platformId));
		return bean;
	}
}
