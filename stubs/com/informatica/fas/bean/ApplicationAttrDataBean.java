// Stand-in for the archive product's description of an archive area (not served by any
// registry), ordered by area name.
package com.informatica.fas.bean;

public class ApplicationAttrDataBean implements Comparable<ApplicationAttrDataBean> {

	private String areaIP;
	private String areaPort;
	private String areaName;
	private String userName;
	private String repID;

	public void setAreaIP(String areaIP) {
		this.areaIP = areaIP;
	}

	public void setAreaPort(String areaPort) {
		this.areaPort = areaPort;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getRepID() {
		return repID;
	}

	public void setRepID(String repID) {
		this.repID = repID;
	}

	public int compareTo(ApplicationAttrDataBean other) {
		return String.valueOf(areaName).compareTo(String.valueOf(other.areaName));
	}
}
