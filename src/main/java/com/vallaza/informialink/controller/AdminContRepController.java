/*
 * Handles admin requests for content repositories. Each request opens a JDBC connection from the
 * DAO's data source and bumps the admin access counter in the IL_STATS row with ID 1, using SQL
 * chosen by platform name, then commits. It then dispatches to an operation object picked by the
 * "operation" request parameter. Operation objects are created lazily and kept in a map shared by
 * later requests to this controller. Returning null tells Spring that the operation has written
 * the response itself.
 */
package com.vallaza.informialink.controller;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.admin.operations.CertGet;
import com.vallaza.informialink.admin.operations.CertSet;
import com.vallaza.informialink.admin.operations.ConfigDelete;
import com.vallaza.informialink.admin.operations.ConfigGet;
import com.vallaza.informialink.admin.operations.ConfigSet;
import com.vallaza.informialink.admin.operations.ContRepClose;
import com.vallaza.informialink.admin.operations.ContRepCreate;
import com.vallaza.informialink.admin.operations.ContRepDelete;
import com.vallaza.informialink.admin.operations.ContRepOpen;
import com.vallaza.informialink.admin.operations.ContentRepAdminOperation;
import com.vallaza.informialink.admin.operations.GetCert;
import com.vallaza.informialink.admin.operations.StatGet;
import com.vallaza.informialink.admin.operations.StatReset;
import com.vallaza.informialink.dao.AdminContRepControllerDAO;
import com.vallaza.informialink.utils.DateUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class AdminContRepController extends AbstractController
{
	Logger logger = Logger.getLogger(AdminContRepController.class);
	/**
	 * Operation names are matched in lower case, since doOperation lowercases the parameter, so
	 * "CertGet" selects CERTGET.
	 */
	public static final String CERTGET = "certget";
	public static final String CERTSET = "certset";
	public static final String CONFIGDELETE = "configdelete";
	public static final String CONFIGGET = "configget";
	public static final String CONFIGSET = "configset";
	public static final String CONTREPCLOSE = "close";
	public static final String CONTREPCREATE = "create";
	public static final String CONTREPDELETE = "delete";
	public static final String CONTREPOPEN = "open";
	public static final String GETCERT = "getcert";
	public static final String STATGET = "statget";
	public static final String STATRESET = "statreset";
	/**
	 * Compared case-insensitively with the platform name; any other platform name takes the
	 * Oracle-style to_date branch.
	 */
	public static final String MICROSOFT_SQL_SERVER = "MICROSOFT_SQL_SERVER";


	/**
	 * Maps an operation name to its instance; progressiveInit fills it on first use and later
	 * requests reuse the same instance.
	 */
	private Map<String, Object> hOperations = new HashMap<String, Object>();
	/**
	 * Supplies the JdbcTemplate whose data source gives both connections, and the platform id used
	 * to pick the SQL dialect.
	 */
	AdminContRepControllerDAO adminDAO;

	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		logger.info("\n*********Processing adminContentRep command*****\n\n");
		logger.info("URI: " + request.getRequestURI());
		logger.info("URL: " + request.getRequestURL());
		// Also exposed as the request attribute "connection" so operations can use it; it is
		// closed in the finally block after doOperation returns, so operations must not keep it.
		Connection connection = adminDAO.getAmJdbcTemplate().getDataSource().getConnection();
		try {
			request.setAttribute("connection", connection);
			Integer platformId=adminDAO.getPlatformId();
			request.setAttribute("platformId", platformId);
			PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
			PlatformBean platformBean = platformDAO.getPlatformDetails(adminDAO.getPlatformId());
			String platformName = platformBean.getPlatformName();
			String sql = "SELECT * FROM IL_STATS WHERE ID = 1";

			// Getting the current Date 
			String accessDate = DateUtil.getDate();
			// Getting the currentTime
			String accessTime = DateUtil.getTime();

			String msSubsequentAccess = "UPDATE IL_STATS SET ST_ADMINCONTREP=ST_ADMINCONTREP+1"+",LASTACCESSTIME=CONVERT(CHAR(8),'"
					+ accessTime + "',8),LASTACCESSDATE=CONVERT(CHAR(10),'"
					+ accessDate + "',10) WHERE ID = 1";

			// A first-access variant also fills STARTUPTIME and STARTUPDATE, which record when
			// counting began.
			String msFirstAccess = "UPDATE IL_STATS SET ST_ADMINCONTREP=ST_ADMINCONTREP+1"+
					",STARTUPTIME=CONVERT(CHAR(8),'"+ accessTime 
					+ "',8),STARTUPDATE=CONVERT(CHAR(10),'"+ accessDate 
					+ "',10), LASTACCESSTIME=CONVERT(CHAR(8),'" 
					+ accessTime + "',8),LASTACCESSDATE=CONVERT(CHAR(10),'"
					+ accessDate + "',10) WHERE ID = 1";

			String orclsubsequentAccess = "UPDATE IL_STATS SET ST_ADMINCONTREP=ST_ADMINCONTREP+1"+",LASTACCESSTIME=to_date('"
					+ accessTime + "','hh24:mi:ss'),LASTACCESSDATE=to_date('"
					+ accessDate + "','yyyy-mm-dd') WHERE ID = 1";

			String orclFirstAccess = "UPDATE IL_STATS SET ST_ADMINCONTREP=ST_ADMINCONTREP+1"+
					",STARTUPTIME=to_date('"+ accessTime 
					+ "','hh24:mi:ss'),STARTUPDATE=to_date('"+ accessDate 
					+ "','yyyy-mm-dd'), LASTACCESSTIME=to_date('" 
					+ accessTime + "','hh24:mi:ss'),LASTACCESSDATE=to_date('"
					+ accessDate + "','yyyy-mm-dd') WHERE ID = 1";


			Statement statement = connection.createStatement();

			ResultSet resultSet = statement.executeQuery(sql);
			// If no row has ID 1, no counter is updated or committed, but the operation still
			// runs.
			if(resultSet.next()){
				if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)){
					// It counts as first access only when both startup columns are null; if either
					// is set, the subsequent variant runs and keeps the existing startup values.
					if(resultSet.getTime("STARTUPTIME") == null && resultSet.getDate("STARTUPDATE") == null){
						statement.executeUpdate(msFirstAccess);
					}
					else{
						statement.executeUpdate(msSubsequentAccess);
					}
				}else{
					if(resultSet.getTime("STARTUPTIME") == null && resultSet.getDate("STARTUPDATE") == null){
						statement.executeUpdate(orclFirstAccess);
					}
					else{
						statement.executeUpdate(orclsubsequentAccess);
					}
				}
				// Committed before dispatch, so the count is stored whatever the outcome of the
				// operation.
				connection.commit();
				logger.info("Adding Stats");
			}
			statement.close();
			doOperation(request, response);
		} finally {
			// Close Connection
			if(null!=connection)
				connection.close();
		}

		return null;    

	}
	/**
	 * Creates and caches the instance for a known name and returns the cached entry; for an
	 * unknown name nothing is stored and the lookup returns null.
	 */
	private Object progressiveInit(String sOperation)
	{
		if (sOperation.equals(CERTGET)) {
			hOperations.put(CERTGET, new CertGet());
		} else if (sOperation.equals(CERTSET)) {
			hOperations.put(CERTSET, new CertSet());
		} else if (sOperation.equals(CONFIGDELETE)) {
			hOperations.put(CONFIGDELETE, new ConfigDelete());
		} else if (sOperation.equals(CONFIGGET)) {
			hOperations.put(CONFIGGET, new ConfigGet());
		} else if (sOperation.equals(CONFIGSET)) {
			hOperations.put(CONFIGSET, new ConfigSet());
		} else if (sOperation.equals(CONTREPCLOSE))
			hOperations.put(CONTREPCLOSE, new ContRepClose());
		else if (sOperation.equals(CONTREPCREATE))
			hOperations.put(CONTREPCREATE, new ContRepCreate());
		else if (sOperation.equals(CONTREPDELETE))
			hOperations.put(CONTREPDELETE, new ContRepDelete());
		else if (sOperation.equals(CONTREPOPEN))
			hOperations.put(CONTREPOPEN, new ContRepOpen());
		else if (sOperation.equals(GETCERT)) {
			hOperations.put(GETCERT, new GetCert());
		} else if (sOperation.equals(STATGET)) {
			logger.info("Processing : statget");
			hOperations.put(STATGET, new StatGet());
		} else if (sOperation.equals(STATRESET)) {
			hOperations.put(STATRESET, new StatReset());
		}

		return hOperations.get(sOperation);
	}

	/**
	 * Runs the requested operation on a second connection, which is passed only to StatGet.
	 */
	private void doOperation(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String sOperation = request.getParameter("operation");
		logger.info("OPERATION : "+sOperation);
		Connection connection = null;

		try {
			// Getting a connection to do database connection
			connection = adminDAO.getAmJdbcTemplate().getDataSource().getConnection();
			// With no "operation" parameter nothing runs, and this controller writes no response.
			if (sOperation != null) {
				sOperation = sOperation.toLowerCase();
				// The cache is checked first, for example "CONFIGGET" becomes "configget", which
				// returns the cached ConfigGet or, on first use, a new one from progressiveInit.
				ContentRepAdminOperation cro = (ContentRepAdminOperation)hOperations.get(sOperation);
				if (cro == null)
					cro = (ContentRepAdminOperation)progressiveInit(sOperation);
				// cro is null for an unrecognized name, so the call below throws a
				// NullPointerException, which the catch block only logs.
				logger.info("CRO==null? : "+(cro==null)+", request==ull? : "+(request==null)+", response==null? : "+(response==null));
				
				// StatGet receives the connection directly; other operations get only the request
				// and response, which still carries the "connection" attribute.
				if(cro instanceof StatGet) {
					StatGet statGet = (StatGet)cro;
					statGet.getStats(request, response, connection);
				}else
				cro.processRequest(request, response);
			}
		}catch(Exception e) {
			// The exception is logged without its details and not rethrown, so the caller
			// continues as if the operation succeeded.
			logger.error("Error in admin operation");
		} finally {
			// Hands the connection back through Spring, which closes it unless it is bound to a
			// Spring-managed transaction.
			DataSourceUtils.releaseConnection(connection, adminDAO.getAmJdbcTemplate().getDataSource());
		}
		 
	}

	public AdminContRepControllerDAO getAdminDAO() {
		return adminDAO;
	}
	public void setAdminDAO(AdminContRepControllerDAO adminDAO) {
		this.adminDAO = adminDAO;
	}


}
