// Stand-in for a job of the platform's scheduler (not in this repository): the program it runs
// and that program's parameters.
package com.vallaza.domain.impl;

import java.util.ArrayList;
import java.util.List;

public class ScheduleJobBean {

	private int defId;
	private String datedDefnId;
	private String defName;
	private String defDescription;
	private String product;
	private String type;
	private List<ProgramParamBean> params = new ArrayList<ProgramParamBean>();

	public int getDefId() {
		return defId;
	}

	public void setDefId(int defId) {
		this.defId = defId;
	}

	public String getDatedDefnId() {
		return datedDefnId;
	}

	public void setDatedDefnId(String datedDefnId) {
		this.datedDefnId = datedDefnId;
	}

	public String getDefName() {
		return defName;
	}

	public void setDefName(String defName) {
		this.defName = defName;
	}

	public void setDefDescription(String defDescription) {
		this.defDescription = defDescription;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<ProgramParamBean> getParams() {
		return params;
	}
}
