package com.vallaza.informialink.services.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.command.SchedulerCommand;
import com.vallaza.dao.SchedulerDAO;
import com.vallaza.domain.impl.ProgramParamBean;
import com.vallaza.domain.impl.ScheduleJobBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.store.Repository;
import com.informatica.fas.constants.FASConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Crawler service. This crawls the Repository directory for the BCP and XML
 * files of the job ids listed in the summary file and schedules a loader
 * process for each job.
 *
 */
public class CrawlerService implements InformiaArchiveConstants, FASConstants {

	static Logger logger = Logger.getLogger(CrawlerService.class);

	static final int BUFFER = 2048;

	Repository repo;

	String sumFileName;

	/**
	 * Crawler Service that packages the files from staging directory and creates
	 * the repository specific directory and files. The Crawler Service then
	 * schedules a loader process for the processed data. <br>
	 * <br>
	 * 1. This crawls the directory and looks for files with certain extention.
	 * i.e .bcp and .xml for SAP. <br>
	 * 2. Then it moves the files to the destination directory. BCP files in
	 * the source directory are zip compressed, XML files are copied as they
	 * are. <br>
	 * 3. After moving the files into the destination directory, crawler
	 * schedules a "Loader" Process.
	 *
	 * @param _sumFileName
	 * @param _repo
	 */
	public CrawlerService(String _sumFileName, Repository _repo) {
		repo = _repo;
		sumFileName = _sumFileName;
		logger.info("Service Repository : " + _repo.getName() + ", " + _repo.getRepDir());
	}

	/**
	 * Job ids come from the first line of the summary file. Every job's files are moved before any
	 * loader is scheduled, so a failed move leaves no job scheduled. Any exception is logged and
	 * rethrown.
	 */
	public void crawl() throws Exception {

		logger.info("Starting Crawler Engine ... ");
		String directory = null;
		String firstLine = "";
		try {
			directory = repo.getRepDir();
			logger.info("Repository Directory : " + directory);

			if (directory == null || directory.length() == 0)
				throw new Exception("Repository Directory is not Valid..");

			File flatFileDir = new File(directory);
			if (!flatFileDir.exists())
				throw new Exception("Repository Directory is not found..");

			// A TreeSet drops duplicate ids and orders them as strings, so "10" is handled before
			// "9".
			TreeSet<String> jobIds = new TreeSet<String>();

			// list all the files in the repository directory
			File[] flatFiles = flatFileDir.listFiles();
			logger.info("Total files found " + flatFiles.length);

			// Read the summary file
			File sumFile = new File(directory + File.separatorChar + this.sumFileName);
			// Without a summary file the line stays empty and no job is processed. An empty
			// summary file makes nextLine throw, which aborts the crawl.
			if (sumFile.exists()) {
				logger.info("Reading Summary File Name");
				FileInputStream sumFileStream = new FileInputStream(sumFile);
				Scanner scanner = new Scanner(sumFileStream);
				try {
					// Consider only first line in file.
					firstLine = scanner.nextLine();
					logger.info("Line : " + firstLine);
				} finally {
					scanner.close();
				}
			}

			// Tokenize the Job_IDs
			StringTokenizer jobTokens = new StringTokenizer(firstLine.substring(firstLine.indexOf("=") + 1, firstLine.length()), ",");

			while (jobTokens.hasMoreTokens()) {
				String jobId = jobTokens.nextToken();
				logger.info("Adding " + jobId + " to processing set.");
				jobIds.add(jobId);
			}

			File webappPath = new File(AMBeanFactory.mainPath);
			if (!webappPath.exists()) {
				throw new RuntimeException("Unable to resolve webapp path " + webappPath.getAbsolutePath());
			}

			String webappDir = "";
			// A non-empty executionDir property replaces the webapp path as the base for both the
			// destination directory and the loader.
			if (System.getProperty("informia.archiveBridge.executionDir") != null && System.getProperty("informia.archiveBridge.executionDir").length() > 0) {
				webappDir = System.getProperty("informia.archiveBridge.executionDir");
			} else {
				webappDir = webappPath.getAbsolutePath();
			}
			logger.info("WebApp Directory : " + webappDir);

			String destDir = webappDir + File.separatorChar + repo.getArcName();

			for (String jobId : jobIds) {
				logger.info("identified jobId : " + jobId);

				StagingFileStreamer sfs = new StagingFileStreamer(jobId);
				sfs.moveStagingFiles(directory, destDir);
			}

			for (String jobId : jobIds) {

				// create a schedule job here FOR EACH JOB.
				int rc = executeLoaderScript(Integer.parseInt(jobId), webappDir);
				logger.info("Crawler return code : " + rc);

				// A non-zero code is only logged, and the remaining jobs are still scheduled.
				if (rc == 0)
					logger.info("Crawler Engine Processed ... ");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Crawler Processing Failed ...");
			throw e;
		}

	}

	/**
	 * Schedules one loader run for the job. Returns 0 when a schedule id above zero was created
	 * and -1 when none was or scheduling threw. Returns the raw schedule id if the wait is
	 * interrupted. A missing archive name is thrown, not returned.
	 */
	private int executeLoaderScript(int jobID, String webappDir) throws Exception {
		int scheduleId = 0;

		if (repo.getArcName() == null) {
			throw new Exception("Repository Attributes for Destination Repository missing.");
		}

		try {

			if (logger.isInfoEnabled()) {
				File[] flatFiles = new File(webappDir + File.separatorChar + repo.getArcName()).listFiles();

				logger.info("Listing the zipped files in the web app repo directory");
				for (File f : flatFiles) {
					logger.info("zipped file : " + f.getName());
				}

			}

			SchedulerDAO schedulerDAO = (SchedulerDAO) AMBeanFactory.get("schedulerDAO");

			// Fixed definition of the loader process; only the job id and repository id parameters
			// vary per call.
			int processId = 2247;
			String processName = "ARCHIVE_CRAWLER";
			String processDesc = "File Archive Loader for SAP";
			String product = "Data Archive";
			String type = "P";

			ScheduleJobBean scheduleJobBean = new ScheduleJobBean();
			scheduleJobBean.setDefId(processId);
			scheduleJobBean.setDatedDefnId("" + processId + "," + System.currentTimeMillis());
			scheduleJobBean.setDefName(processName);
			scheduleJobBean.setDefDescription(processDesc);
			scheduleJobBean.setProduct(product);
			scheduleJobBean.setType(type);

			SchedulerCommand schedulerCommandObj = new SchedulerCommand();
			schedulerCommandObj.setSchedulerDAO(schedulerDAO);
			schedulerCommandObj.addScheduleBean(scheduleJobBean);

			// Parameter names match without regard to case, and other parameters are left as they
			// are.
			List<ProgramParamBean> params = scheduleJobBean.getParams();
			for (ProgramParamBean p : params) {
				System.out.println("p.getParamName() : " + p.getParamName());
				if (p.getParamName().equalsIgnoreCase("ARCHIVE_JOB_ID")) {
					p.setParamValue(String.valueOf(jobID));
				} else if (p.getParamName().equalsIgnoreCase("FILE_ARCHIVE_REP_ID")) {
					p.setParamValue(String.valueOf(repo.getId()));
				}
			}

			schedulerCommandObj.createDefinitionForStandAloneProgram(scheduleJobBean, repo.getId());
			scheduleId = schedulerCommandObj.createSchedule();
			logger.info("Schedule Id : " + scheduleId);
			// Waits 7 s after each schedule, so three jobs add at least 21 s to a crawl.
			Thread.sleep(7000);

			scheduleId = scheduleId > 0 ? 0 : -1;

		} catch (InterruptedException e) {
			logger.error("Thread interrupted in Crawler Service for SAP ... " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			scheduleId = -1;
		}
		return scheduleId;
	}

	/**
	 * Reads a stream line by line until it ends, collecting each line. When outFile is given, each
	 * line is also written to it with "\n", keeping only the low byte of each char. Any exception
	 * silently ends the reading.
	 */
	class ReaderThread implements Runnable {

		private BufferedReader input;

		private List<String> output = new ArrayList<String>();

		private RandomAccessFile outFile = null;

		public ReaderThread(InputStream stream, RandomAccessFile outFile) {
			this.input = new BufferedReader(new InputStreamReader(stream));
			this.outFile = outFile;
		}

		/**
		 * Returns the list the thread appends to, so read it once run has finished.
		 */
		public List<String> getOutput() {
			return output;
		}

		public void run() {
			try {
				String line = input.readLine();
				while (line != null) {
					if (outFile != null) {
						outFile.writeBytes(line);
						outFile.writeBytes("\n");
						output.add(line);
					} else {
						output.add(line);
					}

					line = input.readLine();
				}
			} catch (Exception e) {

			}
		}
	}

}
