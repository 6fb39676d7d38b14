/*
 * Handles an info request for one document by parsing request parameters into InfoData and
 * rejecting invalid requests with 400. It then bumps the access counters in IL_STATS and applies
 * the security-key and read-protection rules. Last, it writes the document's metadata as X-
 * response headers. handleRequestInternal opens one JDBC connection from the DAO's template, uses
 * it for both the stats update and setDocumentData, and closes it in finally. Every path returns
 * null, so the response status, headers and component data are the whole result. infoDAO must be
 * injected before the first request.
 */
package com.vallaza.informialink.controller;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.appservices.ComponentUtil;
import com.vallaza.informialink.dao.InfoControllerDAO;
import com.vallaza.informialink.data.DocData;
import com.vallaza.informialink.dbutils.QueryBuilder;
import com.vallaza.informialink.dbutils.QueryBuilderFactory;
import com.vallaza.informialink.store.Repository;
import com.vallaza.informialink.store.RepositoryConfig;
import com.vallaza.informialink.utils.DateUtil;
import com.vallaza.informialink.utils.SecurityFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class InfoController extends AbstractController {
	static Logger logger = Logger.getLogger (InfoController.class);

	/**
	 * Compared case-insensitively with the platform name to pick the CONVERT-based statements; any
	 * other platform name gets the to_date statements.
	 */
	public static final String MICROSOFT_SQL_SERVER = "MICROSOFT_SQL_SERVER";

	/**
	 * Injected through setInfoDAO; supplies the JDBC template, the document protection flags, the
	 * platform id and the component output.
	 */
	InfoControllerDAO infoDAO = null;

	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.info ("Processing info Command .. ");
		InfoData data = new InfoData ();
		String orclFirstAccess = null ;

		data.setData (request);

		// The 400 is set before any connection is opened, so an invalid request touches no
		// database.
		if (data.invalid ()) {
			response.setStatus (HttpServletResponse.SC_BAD_REQUEST);
			logger.error (InfoController.class.getName () + "doGet - status " + HttpServletResponse.SC_BAD_REQUEST);
			return null;
		} else {
			response.setStatus (HttpServletResponse.SC_OK);
		}

		// Obtained before the try so that the finally block closes it on every later exit,
		// including the 401 and 404 returns.
		Connection connection = infoDAO.getAmJdbcTemplate ().getDataSource ().getConnection ();
		try {
			// A value containing r in any case makes the read check below apply.
			String docProt = infoDAO.getDocProt (data.getDocId ());

			RepositoryConfig rc = new RepositoryConfig ().getInstance (request.getSession ().getServletContext ());
			Repository repo = rc.getRepository (data.getContRep ());

			PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get ("platformDAO");
			PlatformBean platformBean = platformDAO.getPlatformDetails (infoDAO.getPlatformId ());
			
			String platformName = platformBean.getPlatformName ();
			String selectQuery = "SELECT * FROM IL_STATS WHERE ID = 1";
			// These strings are spliced into the SQL text, and the to_date variants need them in
			// hh24:mi:ss and yyyy-mm-dd form.
			String accessDate = DateUtil.getDate ();
			String accessTime = DateUtil.getTime ();
			String msSubsequentAccess = "UPDATE IL_STATS SET ST_INFO=ST_INFO+1,LASTACCESSTIME=CONVERT(CHAR(8),'" + accessTime + "',8),LASTACCESSDATE=CONVERT(CHAR(10),'" + accessDate + "',10) WHERE ID = 1";
			// The first-access variant also stamps STARTUPTIME and STARTUPDATE, so the startup
			// columns are only written once.
			String msFirstAccess = "UPDATE IL_STATS SET ST_INFO=ST_INFO+1,STARTUPTIME=CONVERT(CHAR(8),'" + accessTime + "',8),STARTUPDATE=CONVERT(CHAR(10),'" + accessDate + "',10), LASTACCESSTIME=CONVERT(CHAR(8),'" + accessTime + "',8),LASTACCESSDATE=CONVERT(CHAR(10),'" + accessDate + "',10) WHERE ID = 1";

			String orclsubsequentAccess = "UPDATE IL_STATS SET ST_INFO=ST_INFO+1,LASTACCESSTIME=to_date('" + accessTime + "','hh24:mi:ss'),LASTACCESSDATE=to_date('" + accessDate + "','yyyy-mm-dd') WHERE ID = 1";
			orclFirstAccess = "UPDATE IL_STATS SET ST_INFO=ST_INFO+1,STARTUPTIME=to_date('" + accessTime + "','hh24:mi:ss'),STARTUPDATE=to_date('" + accessDate + "','yyyy-mm-dd'), LASTACCESSTIME=to_date('" + accessTime + "','hh24:mi:ss'),LASTACCESSDATE=to_date('" + accessDate + "','yyyy-mm-dd') WHERE ID = 1";

			// Adding stats
			Statement statement = connection.createStatement ();
			ResultSet resultSet = statement.executeQuery (selectQuery);

			// Only the row with ID 1 is read; if it is absent, no update and no commit run.
			if (resultSet.next ()) {
				if (platformName.equalsIgnoreCase (MICROSOFT_SQL_SERVER)) {
					// Both startup columns must be null to count as first access; if only one is
					// set, the subsequent-access update runs.
					if (resultSet.getTime ("STARTUPTIME") == null && resultSet.getDate ("STARTUPDATE") == null) {
						statement.executeUpdate (msFirstAccess);
					} else {
						statement.executeUpdate (msSubsequentAccess);
					}
				} else {
					if (resultSet.getTime ("STARTUPTIME") == null && resultSet.getDate ("STARTUPDATE") == null) {
						statement.executeUpdate (orclFirstAccess);
					} else {
						statement.executeUpdate (orclsubsequentAccess);
					}
				}
				// The stats are committed before the key and protection checks, so requests later
				// rejected with 401 still increment ST_INFO.
				connection.commit ();
				logger.info ("Adding Stats");
			}
			statement.close ();
 
			// The key check runs only when a non-blank secKey was sent; SecurityFilter judges the
			// whole request.
			if ((data.getSecKey () != null) && !data.getSecKey().trim().equals("")) {
				SecurityFilter secFilter = new SecurityFilter ();
				if (secFilter.wrongSecKey (request)) {
					response.setStatus (HttpServletResponse.SC_UNAUTHORIZED);
					logger.error (InfoController.class.getName () + "doGet - status " + HttpServletResponse.SC_UNAUTHORIZED);
					return null;
				}
			}

			// security code
			if ((docProt != null) && (docProt.toLowerCase ().indexOf ("r") > -1)) {
				logger.info ("request accessMode: " + data.getAccessMode ().toLowerCase ());
				// Example: docProt "rw", no secKey and noSignature "N" gives 401; with noSignature
				// null or "Y", the request passes even without a key or an r in accessMode.
				if ((data.getSecKey () == null || data.getSecKey ().trim ().equals ("") || data.getAccessMode ().toLowerCase ().indexOf ("r") == -1) && (repo.getNoSignature () != null) && !repo.getNoSignature ().equalsIgnoreCase ("Y")) {
					response.setStatus (HttpServletResponse.SC_UNAUTHORIZED);
					logger.error (InfoController.class.getName () + "doGet - status " + HttpServletResponse.SC_UNAUTHORIZED);
					return null;
				}
			}

			// integrity code
			if (!setDocumentData (data, response, connection, infoDAO.getPlatformId ())) {
				logger.error (InfoController.class.getName () + "doGet - status " + HttpServletResponse.SC_OK);
				return null;
			}
			infoDAO.setComponentData (data, response);
		} catch (SQLException ex) {
			ex.printStackTrace ();
			response.setStatus (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error ("doGet - status " + HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		} finally {
			if (null != connection) {
				connection.close ();
			}
		}

		logger.info ("Processed Info Command...");

		return null;
	}

	/**
	 * Looks up one document by content repository and id and counts its components. It writes the
	 * result as headers and returns true, or sets 404 and returns false when no row matches. The
	 * query builder is initialised for the platform before the query runs. The caller owns conn;
	 * only the statement is closed here.
	 */
	public static boolean setDocumentData (DocData data, HttpServletResponse response, Connection conn, Integer platformId) throws SQLException {
		logger.info ("setDocumentData ");
		QueryBuilder qb = QueryBuilderFactory.getQueryBuilderForPlatform (platformId);
		ComponentUtil.initQB (qb);
		PreparedStatement statement = null;
		try {
			StringBuilder sbui = new StringBuilder ();
			// count(component_id) skips nulls, so a document whose LEFT JOIN finds no component
			// reports 0 instead of 1.
			sbui.append ("select IL_DOCUMENT.ContentRep,IL_DOCUMENT.DocumentID,IL_DOCUMENT.CreationDate,IL_DOCUMENT.CreationTime,IL_DOCUMENT.LastChangedDate,IL_DOCUMENT.LastChangedTime,IL_DOCUMENT.DocProt,IL_DOCUMENT.Status,IL_DOCUMENT.Pversion,count(IL_COMPONENT.component_id) as nbComponent ");
			sbui.append ("FROM IL_DOCUMENT LEFT JOIN IL_COMPONENT ON IL_COMPONENT.DOCUMENT_ID=IL_DOCUMENT.DOCUMENT_ID ");
			sbui.append ("wheRE IL_DOCUMENT.CONTENTREP=?");
			sbui.append (" and IL_DOCUMENT.DocumentId=?");
			sbui.append (" ");
			// Every selected non-aggregate column is grouped, which lets count sit beside the
			// plain columns.
			sbui.append ("Group by  IL_DOCUMENT.ContentRep,IL_DOCUMENT.DocumentID,IL_DOCUMENT.CreationDate,IL_DOCUMENT.CreationTime,");
			sbui.append ("IL_DOCUMENT.LastChangedDate,IL_DOCUMENT.LastChangedTime,IL_DOCUMENT.DocProt,IL_DOCUMENT.Status,IL_DOCUMENT.Pversion");
			String existSQL = sbui.toString ();
			logger.info (existSQL);
			// request values are bound as parameters, never concatenated into the SQL
			statement = conn.prepareStatement (existSQL);
			statement.setString (1, data.getContRep ());
			statement.setString (2, data.getDocId ());
			// execute returns false when the first result is an update count. That case throws a
			// RuntimeException, which the caller's SQLException handler does not catch.
			if (!statement.execute ()) {
				RuntimeException re = new RuntimeException ("Error when running the following statement:\n" + existSQL);
				logger.error ("RuntimeException", re);
				throw re;
			}
			ResultSet rs = statement.getResultSet ();
			if (rs.next ()) {
				// The multipart content type and its fixed boundary are set before any header is
				// added.
				response.setContentType ("multipart/form-data;boundary=A495ukjfasdfddrg4hztzu898aA0jklmAxcvla12319981147528895");
				ComponentUtil.printXDateTime (response, rs);
				response.addHeader ("X-numberComps", rs.getString ("nbComponent"));
				response.addHeader ("X-contentRep", rs.getString ("CONTENTREP"));
				response.addHeader ("X-docId", rs.getString ("DOCUMENTID"));
				response.addHeader ("X-docStatus", rs.getString ("STATUS"));
				response.addHeader ("X-pVersion", rs.getString ("PVERSION"));
				rs.close ();
				logger.info ("setDocumentData - return true");
				return true;
			} else {
				rs.close ();
				response.setStatus (HttpServletResponse.SC_NOT_FOUND);
				logger.info ("setDocumentData - return false");
				return false;
			}
		} finally {
			if (statement != null) {
				statement.close ();
			}
		}
	}

	/**
	 * Adds compId, stored lower-cased, and resultAs to the DocData fields; both are read from
	 * request parameters after the base class has read its own.
	 */
	class InfoData extends DocData {
		private String resultAs;
		private String compId;

		public String getCompId () {
			return compId;
		}

		public void setCompId (String compId) {
			// A missing parameter stays null, so no toLowerCase is called on it.
			this.compId = (compId == null) ? null : compId.toLowerCase ();
		}

		public String getResultAs () {
			return resultAs;
		}

		public void setResultAs (String resultAs) {
			this.resultAs = resultAs;
		}

		@Override
		public void setData (HttpServletRequest request) {
			super.setData (request);
			setCompId (request.getParameter ("compId"));
			logger.info ("compId : " + request.getParameter ("compId"));
			setResultAs (request.getParameter ("resultAs"));
			logger.info ("resultAs : " + request.getParameter ("resultAs"));

		}

		@Override
		public boolean invalid () {
			if (super.invalid ()) {
				return true;
			}
			return false;
		}
	}

	public InfoControllerDAO getInfoDAO () {
		return infoDAO;
	}

	public void setInfoDAO (InfoControllerDAO infoDAO) {
		this.infoDAO = infoDAO;
	}

}
