// Stand-in for the platform's scheduler store (not in this repository). No program is run: each
// schedule is recorded in the stand-in tables of platform-schema.sql with its parameter values.
package com.vallaza.dao;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

import com.vallaza.domain.impl.ProgramParamBean;
import com.vallaza.domain.impl.ScheduleJobBean;

public class SchedulerDAO {

	private static Logger logger = Logger.getLogger(SchedulerDAO.class);

	private JdbcTemplate jdbcTemplate;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/** The names of the parameters that the program takes. */
	public List<String> getProgramParamNames(int defId) {
		return jdbcTemplate.queryForList("SELECT PARAM_NAME FROM AM_PROGRAM_PARAM WHERE DEF_ID = ? ORDER BY PARAM_NAME",
				String.class, defId);
	}

	/** Records a run of the job's program for the repository and answers its new id. */
	public int saveSchedule(ScheduleJobBean job, int repositoryId) {
		int scheduleId = jdbcTemplate.queryForObject("SELECT AM_SCHEDULE_S.NEXTVAL FROM DUAL", Integer.class);
		jdbcTemplate.update("INSERT INTO AM_SCHEDULE (SCHEDULE_ID, DEF_ID, DEF_NAME, DATED_DEFN_ID, REP_ID, CREATED) "
				+ "VALUES (?, ?, ?, ?, ?, SYSDATE)", scheduleId, job.getDefId(), job.getDefName(), job.getDatedDefnId(),
				repositoryId);
		StringBuilder values = new StringBuilder();
		for (ProgramParamBean param : job.getParams()) {
			jdbcTemplate.update("INSERT INTO AM_SCHEDULE_PARAM (SCHEDULE_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, ?)",
					scheduleId, param.getParamName(), param.getParamValue());
			values.append(' ').append(param.getParamName()).append('=').append(param.getParamValue());
		}
		logger.info("Scheduled " + job.getDefName() + " as " + scheduleId + ":" + values);
		return scheduleId;
	}
}
