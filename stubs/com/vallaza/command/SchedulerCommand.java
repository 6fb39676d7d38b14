// Stand-in for the platform's scheduler command (not in this repository): it fills a job with its
// program's parameters and hands the schedule to SchedulerDAO.
package com.vallaza.command;

import com.vallaza.dao.SchedulerDAO;
import com.vallaza.domain.impl.ProgramParamBean;
import com.vallaza.domain.impl.ScheduleJobBean;

public class SchedulerCommand {

	private SchedulerDAO schedulerDAO;
	private ScheduleJobBean job;
	private int repositoryId;

	public void setSchedulerDAO(SchedulerDAO schedulerDAO) {
		this.schedulerDAO = schedulerDAO;
	}

	public void addScheduleBean(ScheduleJobBean job) {
		this.job = job;
		job.getParams().clear();
		for (String name : schedulerDAO.getProgramParamNames(job.getDefId())) {
			job.getParams().add(new ProgramParamBean(name));
		}
	}

	public void createDefinitionForStandAloneProgram(ScheduleJobBean job, int repositoryId) {
		this.job = job;
		this.repositoryId = repositoryId;
	}

	public int createSchedule() {
		return schedulerDAO.saveSchedule(job, repositoryId);
	}
}
