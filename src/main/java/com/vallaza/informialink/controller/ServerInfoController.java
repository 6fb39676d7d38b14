package com.vallaza.informialink.controller;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.dao.ServerInfoControllerDAO;
import com.vallaza.informialink.utils.DateUtil;

import java.io.PrintWriter;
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

/**
 * Handles a server-info request by writing a plain-text reply straight to the response, then
 * counting the access in IL_STATS.
 */
public class ServerInfoController extends AbstractController {

	Logger logger = Logger.getLogger(ServerInfoController.class);
	ServerInfoControllerDAO serverInfoDAO;

	// helps to define database names
	public static final String MICROSOFT_SQL_SERVER = "MICROSOFT_SQL_SERVER";

	/*
	 * This method processes the request from the informia link client and
	 * returns the server details as status, vendor id, version, build,
	 * server date, server time, server description and repository details
	 */
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.info("Processing Server Info ");
		logger.info("URL: " + request.getRequestURL());

		String serverStatus = "running";
		String serverVendorId = "Copyright Example Vendor, All rights reserved 2009";
		String serverVersion = "2.0";
		String serverBuild = "123";
		String serverTime = DateUtil.getTime();
		String serverDate = DateUtil.getDate();
		String serverStatusDescription = "";

		// get the request parameter
		String pVersion = request.getParameter("pVersion");
		String sContRep = request.getParameter("contRep");

		// if pVersion request parameter value is null
		if (pVersion == null) {
			// The client's pVersion is echoed back, so this default is sent when the client omits
			// it.
			pVersion = "0046";
		}

		// write the response to client
		response.setContentType("text/plain");
		// Content type and headers are set before getWriter so they apply to the body written
		// below.
		response.setStatus(HttpServletResponse.SC_OK);
		response.addHeader("resultAs", "ascii");
		PrintWriter out = response.getWriter();

		// Server's information written as key="value"; pairs
		out.print("serverStatus=\"" + serverStatus + "\";");
		out.print("serverVendorId=\"" + serverVendorId + "\";");
		out.print("serverVersion=\"" + serverVersion + "\";");
		out.print("serverBuild=\"" + serverBuild + "\";");
		out.print("serverTime=\"" + serverTime + "\";");
		out.print("serverDate=\"" + serverDate + "\";");
		out.print("serverStatusDescription=\"" + serverStatusDescription
				+ "\";");
		// println ends the server line; each content repository then follows on its own line.
		out.println("pVersion=\"" + pVersion + "\";");

		// get a database connection from the data source
		Connection connection = serverInfoDAO.getAmJdbcTemplate()
				.getDataSource().getConnection();
		try {
			logger.info("SQL connection success?: " + (connection != null));
			PlatformBean platformBean = null;
			PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory
					.get("platformDAO");

			// getting platform details
			platformBean = platformDAO.getPlatformDetails(serverInfoDAO
					.getPlatformId());
			// The platform name picks the SQL dialect for the stats update below.
			String platformName = platformBean.getPlatformName();

			// The Oracle statements parse these values as 'hh24:mi:ss' and 'yyyy-mm-dd', so DateUtil's
			// output must keep those shapes.
			String selectQuery = "SELECT * FROM IL_STATS WHERE ID = 1";
			// getting the Date
			String accessDate = DateUtil.getDate();
			// getting time
			String accessTime = DateUtil.getTime();
			// the query string for microsoft sql subsequent access
			String msSubsequentAccess = "UPDATE IL_STATS SET ST_SERVERINFO=ST_SERVERINFO+1,LASTACCESSTIME=CONVERT(CHAR(8),'"
					+ accessTime
					+ "',8),LASTACCESSDATE=CONVERT(CHAR(10),'"
					+ accessDate + "',10) WHERE ID = 1";
			// the query string for microsoft sql first access
			String msFirstAccess = "UPDATE IL_STATS SET ST_SERVERINFO=ST_SERVERINFO+1,STARTUPTIME=CONVERT(CHAR(8),'"
					+ accessTime
					+ "',8),STARTUPDATE=CONVERT(CHAR(10),'"
					+ accessDate
					+ "',10), LASTACCESSTIME=CONVERT(CHAR(8),'"
					+ accessTime
					+ "',8),LASTACCESSDATE=CONVERT(CHAR(10),'"
					+ accessDate + "',10) WHERE ID = 1";
			// the query string for oracle subsequent access
			String orclsubsequentAccess = "UPDATE IL_STATS SET ST_SERVERINFO=ST_SERVERINFO+1,LASTACCESSTIME=to_date('"
					+ accessTime
					+ "','hh24:mi:ss'),LASTACCESSDATE=to_date('"
					+ accessDate + "','yyyy-mm-dd') WHERE ID = 1";
			// the query string for oracle first access
			String orclFirstAccess = "UPDATE IL_STATS SET ST_SERVERINFO=ST_SERVERINFO+1,STARTUPTIME=to_date('"
					+ accessTime
					+ "','hh24:mi:ss'),STARTUPDATE=to_date('"
					+ accessDate
					+ "','yyyy-mm-dd'), LASTACCESSTIME=to_date('"
					+ accessTime
					+ "','hh24:mi:ss'),LASTACCESSDATE=to_date('"
					+ accessDate
					+ "','yyyy-mm-dd') WHERE ID = 1";

			// creates a statement object
			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(selectQuery);

			// Stats are counted only when row ID = 1 exists; without it nothing is updated or
			// committed, but the reply is still sent.
			if (resultSet.next()) {
				// Any platform name other than MICROSOFT_SQL_SERVER, ignoring case, gets the Oracle
				// to_date syntax.
				if (platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)) {
					// checking for the first access
					if (resultSet.getTime("STARTUPTIME") == null
							&& resultSet.getDate("STARTUPDATE") == null) {
						// execute update string value msFirstAccess
						statement.executeUpdate(msFirstAccess);
					} else {
						// execute update string value msSubsequentAccess
						statement.executeUpdate(msSubsequentAccess);
					}
				}
				// checking for the database other than microsoft sql server
				else {
					// checking for the first access
					if (resultSet.getTime("STARTUPTIME") == null
							&& resultSet.getDate("STARTUPDATE") == null) {
						// execute update string value orclFirstAccess
						statement.executeUpdate(orclFirstAccess);
					} else {
						// execute update string value orclsubsequentAccess
						statement.executeUpdate(orclsubsequentAccess);
					}
				}

				// Every branch adds one to ST_SERVERINFO (41 becomes 42). The first-access branch runs
				// only when both STARTUPTIME and STARTUPDATE are null; if just one is null, the
				// startup values are left as they are.
				connection.commit();
				logger.info("Adding Stats");

			}

			// Only the statement is closed here, because the repository lookup still needs the open
			// connection.
			statement.close();
			// set the contentRepInfo
			setContentRepInfo(out, connection, sContRep, pVersion);

			logger.info("Processed Server Info!");
		} finally {
			if (null != connection) {
				connection.close();
			}
		}
		
		// Returning null tells Spring the response is already written, so no view is rendered.
		return null;
	}

	/*
	 * This method writes the content repository details to the response
	 */
	private void setContentRepInfo(PrintWriter out, Connection connection,
			String sContRep, String pVersion) throws SQLException {

		logger.info("checking for content repository : " + sContRep);

		// creates a statement object
		PreparedStatement statement;
		String SQL = null;
		// string for repository name
		if (sContRep != null && sContRep.trim().length() > 0) {
			SQL = "SELECT * FROM IL_CONTENTREP WHERE NAME = ?";
			statement = connection.prepareStatement(SQL);
			statement.setString(1, sContRep);
		} else {
			SQL = "SELECT * FROM IL_CONTENTREP ORDER BY NAME";
			statement = connection.prepareStatement(SQL);
		}

		logger.info(SQL);

		// SQL execution and resultSet object
		if (statement.execute()) {
			ResultSet rs = statement.getResultSet();

			// output statement
			while (rs.next()) {
				out.print("contRep=\"" + rs.getString("NAME") + "\";");
				out.print("contRepDescription=\"" + rs.getString("DESCRIPTION")
						+ "\";");
				out.print("contRepStatus=\"" + rs.getString("STATUS") + "\";");
				out.print("contRepStatusDescription="
						+ "\"Content Repository is ready for requests\";");
				out.println("pVersion=\"" + pVersion + "\";");
			}
		}
	}

	/* Retriving the Server Details From ServerInfoControllerDAO class */
	public ServerInfoControllerDAO getServerInfoDAO() {
		return serverInfoDAO;
	}

	// Setting the ServerInfoControllerDAO details
	public void setServerInfoDAO(ServerInfoControllerDAO serverInfoDAO) {
		this.serverInfoDAO = serverInfoDAO;
	}
}
