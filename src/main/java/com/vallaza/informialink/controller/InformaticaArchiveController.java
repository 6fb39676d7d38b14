/*
 * Starts an archive crawl for a summary file in a named content repository. handleRequestInternal
 * requires the sumFile and contRep parameters and answers 500 if either is missing. It builds a
 * Repository from database attributes through fetchRepository and checks that the summary file
 * resolves inside the repository directory. It then starts a ThreadCrawlerService thread and
 * replies 201 with a plain-text retCode body at once. fetchRepository matches the name against the
 * rows from getRepositories and decrypts the stored password. main is a standalone routine that
 * loads bean definitions from files and prints and logs repository data.
 */
package com.vallaza.informialink.controller;

import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.encrypt.Encryptor;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.dao.InformaticaArchiveDAO;
import com.vallaza.informialink.store.Repository;
import com.vallaza.informialink.utils.ThreadCrawlerService;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.informatica.fas.bean.ApplicationAttrDataBean;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class InformaticaArchiveController extends AbstractController {

	public static Logger logger = Logger.getLogger (InformaticaArchiveController.class);
	/**
	 * fetchRepository does not read this field; it declares a local map of the same name.
	 */
	Properties repAttrs = new Properties ();
	ServletContext servletContext;
	InformaticaArchiveDAO infaArchiveDAO;
	/**
	 * Passed with the argument 1 to jt.query by getRepositories and main; the row mappers read
	 * REP_ID and REP_NAME, and main also reads archive-area columns.
	 */
	static String ARCHIVEAREA_LIST_QUERY = "ARCHIVE#GET#DEST_REP_NAMES";

	/**
	 * Keys into the attribute map that getRepositoryAttributeNameValue returns for a repository.
	 */
	private static final String SM_ARCHIVE_NAME = "SM_ARCHIVE_NAME";
	private static final String SM_ARCHIVE_USER = "SM_ARCHIVE_USER";
	private static final String SM_ARCHIVE_PASSWORD = "SM_ARCHIVE_PASSWORD";
	private static final String SM_ARCHIVE_SCHEMA = "SM_ARCHIVE_SCHEMA";
	private static final String SM_HOST = "SM_HOST";
	private static final String SM_PORT = "SM_PORT";

	public ModelAndView handleRequestInternal (HttpServletRequest request, HttpServletResponse response) throws Exception {

		logger.info ("**************************** Processing Informatica Archive ***************************************");

		String contRep = "";
		String summaryFileName = "";

		// Only null counts as missing. An empty sumFile gets past this check but fails
		// isInsideRepoDir, because the target then equals the base directory without the trailing
		// separator.
		if (request.getParameter ("sumFile") != null) {
			summaryFileName = request.getParameter ("sumFile");
			logger.info ("Summary File Name : " + summaryFileName);
		} else {
			response.setStatus (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error ("request parameter name sumFile for Summary File is not found.");
			return null;
		}

		// An empty contRep passes here, but fetchRepository returns null for it, which leads to
		// the 500 body below.
		if (request.getParameter ("contRep") != null) {
			contRep = request.getParameter ("contRep");
			logger.info ("Content Rep : " + contRep);
		} else {
			logger.error ("Request Parameter name contRep for Content Repository is not found.");
			response.setStatus (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}

		// getting repository from db
		Repository repo = fetchRepository (contRep);
		if (null != repo) {
			String repoDir = repo.getRepDir ();
			logger.info (" Repository Directory : " + repoDir);

			// Logged only; the crawler receives summaryFileName and repo, not this path.
			String sumFilePath = repoDir + File.separatorChar + summaryFileName;
			logger.info ("Summary File Path : " + sumFilePath);

			// Example: repoDir /data/rep with fileName ../other/x.sum resolves to
			// /data/other/x.sum, which lacks the /data/rep/ prefix and is rejected.
			if (!isInsideRepoDir (repoDir, summaryFileName)) {
				logger.error ("Summary File " + summaryFileName + " is not located inside the repository directory.");
				response.setStatus (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return null;
			}

			ThreadCrawlerService crawl = new ThreadCrawlerService (summaryFileName, repo);
			// start returns without waiting, so the 201 and its body report that the job was
			// launched, not how the crawl ended.
			crawl.start ();

			response.setStatus (HttpServletResponse.SC_CREATED);
			// Successfully processed
			StringBuffer body = new StringBuffer ();
			logger.info ("***************************Processing done***************************************************");
			body.append ("retCode=\"201\";");
			body.append ("statusDescription=\"Informatica Archive job done.\";\n");
			response.setContentType ("text/plain");
			response.getWriter ().write (body.toString ());
		} else {
			logger.error ("Repository loading failed.");
			StringBuffer body = new StringBuffer ();
			response.setStatus (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// error
			logger.error ("***************************Processing Failed ***************************************************");
			body.append ("retCode=\"500\";");
			body.append ("statusDescription=\"Informatica Archive Job failed.\";\n");
			response.setContentType ("text/plain");
			response.getWriter ().write (body.toString ());
		}

		return null;
	}

	/**
	 * Canonical paths resolve .. and symbolic links before comparing. The separator is appended to
	 * the base so that /data/rep2/x is not taken as inside /data/rep. A null repoDir becomes the
	 * empty path, which resolves to the working directory.
	 */
	private static boolean isInsideRepoDir (String repoDir, String fileName) throws IOException {
		File base = new File (repoDir == null ? "" : repoDir).getCanonicalFile ();
		File target = new File (base, fileName).getCanonicalFile ();
		String basePath = base.getPath ();
		String prefix = basePath.endsWith (File.separator) ? basePath : basePath + File.separator;
		return target.getPath ().startsWith (prefix);
	}

	/**
	 * Returns null for a null or empty name or when any step throws. A name with no matching row
	 * also ends in the catch, because matchingRepo stays null.
	 */
	private Repository fetchRepository (String repoName) {
		Repository repo = null;
		try {
			if (repoName != null && !"".equals (repoName)) {
				List<RepositoryAttributeBean> reps = getRepositories ();
				RepositoryAttributeBean matchingRepo = null;
				// The first row whose name matches exactly, case included, wins.
				for (RepositoryAttributeBean rep : reps) {
					if (repoName.equals (rep.getAttributeName ())) {
						matchingRepo = rep;
						break;
					}
				}

				DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get ("dataRepositoryDAO");
				Map<String, String> repAttrs = repDAO.getRepositoryAttributeNameValue (matchingRepo.getAttributeId ());

				if (logger.isInfoEnabled ()) {
					for (String k : repAttrs.keySet ()) {
						logger.info (k + "," + repAttrs.get (k));
					}
				}

				repo = new Repository ();
				repo.setId (matchingRepo.getAttributeId ());
				repo.setArcName (repAttrs.get (SM_ARCHIVE_NAME));
				// The archive name fills both arcName and name.
				repo.setName (repAttrs.get (SM_ARCHIVE_NAME));
				repo.setArcSchema (repAttrs.get (SM_ARCHIVE_SCHEMA));
				repo.setArcUser (repAttrs.get (SM_ARCHIVE_USER));
				Encryptor encryptor = (Encryptor) AMBeanFactory.get ("encryptor");
				// The attribute holds the password encrypted; the encryptor bean decrypts it
				// before it is stored on the Repository.
				repo.setArcPwd (encryptor.decrypt (repAttrs.get (SM_ARCHIVE_PASSWORD)));
				repo.setHost (repAttrs.get (SM_HOST));
				repo.setSmPort (repAttrs.get (SM_PORT));
				repo.setRepDir (repAttrs.get ("REP_DIRECTORY"));
				// Every repository built here gets the storage type npa.
				repo.setStorageType ("npa");
				logger.info (repo.toStringForNPA ());
			}

		} catch (Exception e) {
			// The exception text goes only to the debug log; the error line carries no detail.
			logger.debug (e.getMessage ());
			logger.error ("Repository listing failed.");
		}
		return repo;
	}

	/**
	 * Looks up the template bean on each call and maps every row to a bean whose id is REP_ID and
	 * whose name is REP_NAME.
	 */
	private List<RepositoryAttributeBean> getRepositories () {
		// get destination repositories
		AMJdbcTemplate jt = (AMJdbcTemplate) AMBeanFactory.get ("amJdbcTemplate");
		List<RepositoryAttributeBean> reps = jt.query (ARCHIVEAREA_LIST_QUERY, 1, new RowMapper () {
			public Object mapRow (ResultSet rs, int rowNum) throws SQLException {
				RepositoryAttributeBean rep = new RepositoryAttributeBean ();
				rep.setAttributeId (rs.getInt ("REP_ID"));
				rep.setAttributeName (rs.getString ("REP_NAME"));
				return rep;
			}
		});
		return reps;
	}

	public Properties getRepAttrs () {
		return repAttrs;
	}

	public void setRepAttrs (Properties repAttrs) {
		this.repAttrs = repAttrs;
	}

	public InformaticaArchiveDAO getInfaArchiveDAO () {
		return infaArchiveDAO;
	}

	public void setInfaArchiveDAO (InformaticaArchiveDAO infaArchiveDAO) {
		this.infaArchiveDAO = infaArchiveDAO;
	}

	/**
	 * Builds a bean factory from fixed files, lists repository ids and archive areas, and builds a
	 * Repository from the first area after sorting. Any failure is printed and ends the run.
	 */
	public static void main (String[] args) {
		try {
			XmlBeanFactory factory = new XmlBeanFactory (new FileSystemResource (new File ("E:/Vallaza/MatterHorn/5.3.2/webapp/WEB-INF/platformweb-servlet.xml")));
			PropertyPlaceholderConfigurer prop = new PropertyPlaceholderConfigurer ();
			prop.setLocation (new FileSystemResource (new File ("E:/Vallaza/MatterHorn/5.3.2/webapp/WEB-INF/amhome.properties")));
			// Placeholders in the bean definitions are resolved only by this step, so it must run
			// before getBean.
			prop.postProcessBeanFactory (factory);
			AMJdbcTemplate jt = (AMJdbcTemplate) factory.getBean ("amJdbcTemplate");

			List<ApplicationAttrDataBean> appBeanList = new LinkedList<> ();

			List<Integer> reps = jt.query (ARCHIVEAREA_LIST_QUERY, 1, new RowMapper () {
				public Object mapRow (ResultSet rs, int rowNum) throws SQLException {
					return rs.getInt ("REP_ID");
				}
			});
			// The ids are sorted ascending before printing.
			Collections.sort (reps);
			for (Integer i : reps) {
				System.out.println ("i : " + i);
			}

			appBeanList = jt.query (ARCHIVEAREA_LIST_QUERY, 1, new RowMapper () {
				public Object mapRow (ResultSet rs, int rowNum) throws SQLException {
					ApplicationAttrDataBean appDataBean = new ApplicationAttrDataBean ();
					appDataBean.setAreaIP (rs.getString ("ARCHIVE_AREA_HOST"));
					appDataBean.setAreaPort (rs.getString ("ARCHIVE_AREA_PORT"));
					// The description is preferred when non-empty, giving names such as "desc -
					// area"; otherwise the repository name is used.
					if (rs.getString ("DEST_REPOSITORY_DESC") != null && !rs.getString ("DEST_REPOSITORY_DESC").isEmpty ()) {
						appDataBean.setAreaName (rs.getString ("DEST_REPOSITORY_DESC") + " - " + rs.getString ("ARCHIVE_AREA_NAME"));
					} else {
						appDataBean.setAreaName (rs.getString ("DEST_REPOSITORY_NAME") + " - " + rs.getString ("ARCHIVE_AREA_NAME"));
					}

					appDataBean.setUserName (rs.getString ("USERNAME"));
					appDataBean.setRepID (rs.getString ("AREAID"));
					return appDataBean;
				}
			});

			// Relies on the natural ordering of ApplicationAttrDataBean; get(0) throws on an empty
			// list, and the catch below prints that exception.
			Collections.sort (appBeanList);
			ApplicationAttrDataBean top = appBeanList.get (0);

			DataRepositoryDAO repDAO = (DataRepositoryDAO) factory.getBean ("dataRepositoryDAO");
			// repID is kept as a string, so a non-numeric value throws NumberFormatException here.
			Map<String, String> repAttrs = repDAO.getRepositoryAttributeNameValue (Integer.parseInt (top.getRepID ()));

			for (String k : repAttrs.keySet ()) {
				logger.info (k + "," + repAttrs.get (k));
			}

			// Taken from AMBeanFactory, not from the factory built above.
			Encryptor encryptor = (Encryptor) AMBeanFactory.get ("encryptor");

			// Unlike fetchRepository, no id or name is set on this Repository.
			Repository repo = new Repository ();
			repo.setArcName (repAttrs.get (SM_ARCHIVE_NAME));
			repo.setArcSchema (repAttrs.get (SM_ARCHIVE_SCHEMA));
			repo.setArcUser (repAttrs.get (SM_ARCHIVE_USER));
			repo.setArcPwd (encryptor.decrypt (repAttrs.get (SM_ARCHIVE_PASSWORD)));
			repo.setHost (repAttrs.get (SM_HOST));
			repo.setSmPort (repAttrs.get (SM_PORT));
			repo.setRepDir (repAttrs.get ("REP_DIRECTORY"));
			repo.setStorageType ("npa");
			logger.info (repo.toStringForNPA ());

		} catch (Exception e) {
			e.printStackTrace ();
		}
	}
}
