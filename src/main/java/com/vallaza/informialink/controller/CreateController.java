/*
 * Spring MVC controller that handles the create command: each request first bumps the create
 * counter in row 1 of IL_STATS, using SQL for the configured database platform, and is then sent
 * to doPost or doPut by HTTP method. doPut stores a single component taken from the raw request
 * body. doPost stores a document record and then one component per multipart file part. Both paths
 * validate the request, the security key and the repository signature, reject existing documents
 * with 403, and build a file name that must resolve inside the repository folder before content is
 * written. For repositories that are not file-system-only, the written file is also passed to a
 * XAM adapter and the result is recorded through createDAO. The outcome is reported only through
 * the response status.
 */
package com.vallaza.informialink.controller;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.CommandStatus;
import com.vallaza.informialink.ComponentFactory;
import com.vallaza.informialink.ComponentFileItem;
import com.vallaza.informialink.appservices.ComponentUtil;
import com.vallaza.informialink.appservices.DocumentUtil;
import com.vallaza.informialink.dao.CreateControllerDAO;
import com.vallaza.informialink.data.CreateData;
import com.vallaza.informialink.dbutils.QueryBuilder;
import com.vallaza.informialink.dbutils.QueryBuilderDB2;
import com.vallaza.informialink.dbutils.QueryBuilderMSSQL;
import com.vallaza.informialink.dbutils.QueryBuilderOracle;
import com.vallaza.informialink.fileupload.FileUpload;
import com.vallaza.informialink.services.DocumentFileUtil;
import com.vallaza.informialink.store.Repository;
import com.vallaza.informialink.store.RepositoryConfig;
import com.vallaza.informialink.utils.DateUtil;
import com.vallaza.informialink.utils.FileUtil;
import com.vallaza.informialink.utils.SecurityFilter;
import com.vallaza.informialink.xam.XAMHandler;
import com.vallaza.xam.IXamAdapter;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class CreateController extends AbstractController {
	Logger logger = Logger.getLogger(CreateController.class);
	/**
	 * Supplies the JDBC template, the platform id and processTransaction; every request path
	 * dereferences it, so it must be set through setCreateDAO before the first request.
	 */
	CreateControllerDAO createDAO;
	/**
	 * doPost reads this header; a value of "0" after trimming creates the document without reading
	 * any components and answers 200.
	 */
	public final static String NBCOMPS = "x-numbercomps";// request header
	
	/**
	 * Platform names are compared case-insensitively with PlatformBean.getPlatformName(); any
	 * other name falls through to the Oracle query builder and the Oracle statistics SQL.
	 */
	public final static String MICROSOFT_SQL_SERVER = "MICROSOFT_SQL_SERVER";
	public final static String DB2_ADAPTER = "DB2_ADAPTER";

	/**
	 * Updates the statistics row, then dispatches; the statistics step runs even for methods that
	 * are later ignored.
	 */
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		this.logger.info("\n\nProcessing Create command ... " + request.getMethod());
		this.logger.info("URL: " + request.getRequestURL());
		// Row ID 1 holds the single set of counters; if the row is missing, no update runs and
		// nothing is logged.
		String selectQuery = "SELECT * FROM IL_STATS WHERE ID = 1";
		String log = "Adding Stats";
		// The date and time strings are spliced verbatim into the statements below, so their
		// format must match the conversions used there, e.g. 'yyyy-mm-dd' and 'hh24:mi:ss' on the
		// Oracle side.
		String date = DateUtil.getDate();
		String time = DateUtil.getTime();
		Connection connection = null;

		PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
		PlatformBean platformBean = platformDAO.getPlatformDetails(this.createDAO.getPlatformId());
		String platformName = platformBean.getPlatformName();

		try {
			connection = this.createDAO.getAmJdbcTemplate().getDataSource().getConnection();
			// The first-access variants also set STARTUPTIME and STARTUPDATE; the subsequent
			// variants only increment ST_CREATE and touch the last-access columns.
			String msSubsequentAccess = "UPDATE IL_STATS SET ST_CREATE=ST_CREATE+1,LASTACCESSTIME=CONVERT(CHAR(8),'"
					+ time + "',8),LASTACCESSDATE=CONVERT(CHAR(10),'" + date + "',10) WHERE ID = 1";
			String msFirstAccess = "UPDATE IL_STATS SET ST_CREATE=ST_CREATE+1,STARTUPTIME=CONVERT(CHAR(8),'" + time
					+ "',8),STARTUPDATE=CONVERT(CHAR(10),'" + date + "',10), LASTACCESSTIME=CONVERT(CHAR(8),'" + time
					+ "',8),LASTACCESSDATE=CONVERT(CHAR(10),'" + date + "',10) WHERE ID = 1";

			String orclsubsequentAccess = "UPDATE IL_STATS SET ST_CREATE=ST_CREATE+1,LASTACCESSTIME=to_date('" + time
					+ "','hh24:mi:ss'),LASTACCESSDATE=to_date('" + date + "','yyyy-mm-dd') WHERE ID = 1";
			String orclFirstAccess = "UPDATE IL_STATS SET ST_CREATE=ST_CREATE+1,STARTUPTIME=to_date('" + time
					+ "','hh24:mi:ss'),STARTUPDATE=to_date('" + date + "','yyyy-mm-dd'), LASTACCESSTIME=to_date('"
					+ time + "','hh24:mi:ss'),LASTACCESSDATE=to_date('" + date + "','yyyy-mm-dd') WHERE ID = 1";

			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(selectQuery);
			if (resultSet.next()) {
				// Only SQL Server gets the CONVERT statements; DB2_ADAPTER and every other
				// platform use the to_date statements.
				if (platformName.equalsIgnoreCase(CreateController.MICROSOFT_SQL_SERVER)) {
					// A first access is recognised only when both startup columns are null; if
					// just one is null, the subsequent variant runs and the startup columns stay
					// as they are.
					if ((resultSet.getTime("STARTUPTIME") == null) && (resultSet.getDate("STARTUPDATE") == null)) {
						statement.executeUpdate(msFirstAccess);
					} else {
						statement.executeUpdate(msSubsequentAccess);
					}
				} else {
					if ((resultSet.getTime("STARTUPTIME") == null) && (resultSet.getDate("STARTUPDATE") == null)) {
						statement.executeUpdate(orclFirstAccess);
					} else {
						statement.executeUpdate(orclsubsequentAccess);
					}
				}
				// The commit runs only when the row was found, so a missing row leaves nothing to
				// commit.
				connection.commit();
				this.logger.info(log);
			}

			statement.close();
		} catch (Exception e) {
			// Statistics failures are printed and swallowed, so the create command still runs when
			// the counter update fails.
			e.printStackTrace();
		} finally {
			// This connection serves only the statistics update; doPost and doPut each open their
			// own.
			if (null != connection) {
				try {
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		// Methods other than POST and PUT skip both handlers, so the response keeps its default
		// status.
		if (request.getMethod().equalsIgnoreCase("POST")) {
			this.doPost(request, response);
		} else if (request.getMethod().equalsIgnoreCase("PUT")) {
			this.doPut(request, response);
		}
		this.logger.info("Processed Create command ... \n\n");
		// Returning null tells Spring that no view is rendered; the status set by the handler is
		// the whole reply.
		return null;
	}

	/**
	 * Validation failures set 400 or 401 and then throw, while an existing document (403) and
	 * write failures (500) return normally; an SQL error during the lookup or storage sets 500 and
	 * rethrows.
	 */
	public void doPut(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException, Exception {
		CreateData data = new CreateData();
		data.setData(request);
		// The platform selects which QueryBuilder subclass is given to the initQB methods of both
		// utilities before any of their query calls below.
		QueryBuilder qb = null;
		Connection connection = null;

		// Failures while getting the connection or platform are only printed, so connection can
		// still be null when passed on below.
		try {
			connection = this.createDAO.getAmJdbcTemplate().getDataSource().getConnection();
			this.logger.info("connection is : " + (connection == null));

			PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
			PlatformBean platformBean = platformDAO.getPlatformDetails(this.createDAO.getPlatformId());
			String platformName = platformBean.getPlatformName();

			String date = DateUtil.getDate();
			String time = DateUtil.getTime();

			String selectQuery = "SELECT * FROM IL_STATS WHERE ID = 1";

			if (platformName.equalsIgnoreCase(CreateController.MICROSOFT_SQL_SERVER)) {
				qb = new QueryBuilderMSSQL();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			} else if (platformName.equalsIgnoreCase(CreateController.DB2_ADAPTER)) {
				qb = new QueryBuilderDB2();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			} else {
				qb = new QueryBuilderOracle();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// handle invalid post
		if (data.invalidPost()) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			this.logger.error(" doPut - status 400");
			if (null != connection)
				connection.close();
			throw new Exception("");
		}
		// getIntHeader returns -1 when the header is absent, which gives 400; a non-numeric value
		// makes it throw NumberFormatException.
		int contentLength = request.getIntHeader("content-length");

		// get content length & data
		if (contentLength < 0) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			this.logger.error(" doPut status 400");
			if (null != connection)
				connection.close();
			throw new Exception("");
		}

		RepositoryConfig rc = new RepositoryConfig().getInstance(request.getSession().getServletContext());
		Repository repo = rc.getRepository(data.getContRep());

		// The key is verified by SecurityFilter only when a non-blank key is supplied; a missing
		// key is handled by the signature check below.
		if ((data.getSecKey() != null) && !data.getSecKey().trim().equals("")) {
			SecurityFilter secFilter = new SecurityFilter();

			if (secFilter.wrongSecKey(request)) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				this.logger.error("doPut - status 401");
				if (null != connection)
					connection.close();
				throw new Exception("");
			}
		}

		/**
		 * A request without a security key, or whose key lacks create access,
		 * is rejected when the repository requires a signature
		 */
		if ((data.getSecKey() == null || data.getSecKey().trim().equals("") || (data.getAccessMode().toLowerCase().indexOf("c") == -1))
				&& ((repo.getNoSignature() != null) && !repo.getNoSignature().equalsIgnoreCase("Y"))) {
			// Example: key present, accessMode "r", repository noSignature "N" gives 401;
			// noSignature "Y" or null lets the request through. Because of short-circuiting,
			// getAccessMode is only called when the key is non-blank.
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			this.logger.error("doPut - status 401");
			if (null != connection)
				connection.close();
			throw new Exception("");
		}

		/**
		 * Security check ends here
		 */

		/*
		 * Check whether the document already exists
		 */

		try {
			// An existing document is answered with 403 and a normal return, not an exception.
			if (DocumentUtil.alreadyExist(data, connection)) {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				this.logger.error("doPut - status 403");
				if (null != connection)
					connection.close();
				return;
			}
		} catch (SQLException ex2) {
			this.logger.info("SQLException" + ex2);
			ex2.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			this.logger.error("doPut - status 500");
			if (null != connection)
				connection.close();
			throw ex2;
		}

		// store the component data; if writing fails return 500

		long componentid = -1;
		// storeData creates the record; a negative id is turned into an SQLException so that it
		// takes the same 500 path as a database error.
		try {
			data.setContentType(request.getHeader("content-type"));
			this.logger.info("Component Content-Type: " + data.getContentType());

			data.setContentLength(contentLength);
			componentid = DocumentUtil.storeData(data, connection);
			this.logger.info("ComponentID just created: " + componentid);
			if (componentid < 0)
				throw new SQLException("the document or its component could not be stored");
		} catch (SQLException ex1) {
			this.logger.info("SQLException" + ex1);
			ex1.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			this.logger.error("doPut - status 500", ex1);
			if (null != connection)
				connection.close();
			throw ex1;
		}

		/**
		 * Build the file name for this component; on a file-system-only
		 * repository it is contRep+docId+componentid
		 */

		String receivedFileName = data.getCompId();
		// Example: compId "scan.pdf", contRep "A1", docId "D7", componentid 42 gives "A1D742.pdf"
		// on a file-system-only repository and "scan.pdf" otherwise. lastIndexOf means "a.b.pdf"
		// has the extension "pdf".
		String fileExtension = null;
		String filename = null;
		if (receivedFileName.contains(".")) {
			fileExtension = receivedFileName.substring(receivedFileName.lastIndexOf(".") + 1);

			// An extension matched by the exclusion pattern is replaced, so "name.ext" becomes
			// "name.bad" while the base name is kept.
			if (DocumentFileUtil.excludeFileExtensions.matcher(fileExtension).find()) {
				fileExtension = "bad";
			}

			if (!FileUtil.isOnlyFileSystem(request, data.getContRep()))
				filename = receivedFileName.substring(0, receivedFileName.lastIndexOf("."))
				+ "." + fileExtension;
			else
				filename = data.getContRep() + data.getDocId() + componentid + "." + fileExtension;
		} else {
			if (!FileUtil.isOnlyFileSystem(request, data.getContRep()))
				filename = receivedFileName;
			else
				filename = data.getContRep() + data.getDocId() + componentid;
		}
		this.logger.info("File Name : " + filename);

		// The storage folder is looked up per content repository over the same connection.
		String tempDir = FileUtil.getFileSystemLocationFolder(connection, data.getContRep());

		String tempFile = tempDir + File.separatorChar + filename;

		// Names such as "../x" that resolve outside the folder are rejected with 400 before
		// anything is written.
		if (!isInsideFolder(tempDir, tempFile)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			this.logger.error("doPut - status 400");
			if (null != connection)
				connection.close();
			return;
		}

		// Holds the identifier returned by the storage device; on a file-system-only repository it
		// is just the local path.
		String xuid = "";
		this.logger.info("still ContentLength = " + request.getContentLength());

		try {
			// Non-file-system repositories write a temporary local file, pass the stream and path
			// to the XAM adapter, record the returned id through processTransaction, and delete
			// the local file once an id comes back.
			if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
				IXamAdapter ixam = XAMHandler.createXAMAdapter(request, data.getContRep());

				Map<String, String> customAttrs = new HashMap<String, String>();

				DocumentFileUtil.writeDocumentAsStream(tempFile, request.getInputStream());

				xuid = ixam.storeFile(request.getInputStream(), tempFile, customAttrs);

				this.createDAO.processTransaction(data.getContRep(), data.getDocId(), String.valueOf(componentid),
						filename, xuid);

				// When storeFile returns null, the local file is kept.
				if (null != xuid && new File(tempFile).exists()) {
					new File(tempFile).delete();
					this.logger.info("Local file" + tempFile + " deleted after storing in Storage Device.");
				}
			} else {

				DocumentFileUtil.writeDocumentAsStream(tempFile, request.getInputStream());

				this.logger.info("still ContentLength = " + request.getContentLength());

				xuid = tempFile;
			}
		} catch (Exception e) {
			// Any failure while writing or storing gives 500 and a normal return.
			e.printStackTrace();
			this.logger.error("Exception occurred , " + e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			if (null != connection)
				connection.close();
			return;
		}

		this.logger.info("create successful: return code 201");
		response.setStatus(HttpServletResponse.SC_CREATED);
		// The create flag is set only after a successful store, together with the 201 status.
		CommandStatus.setCreateCalled(true);
		if (null != connection)
			connection.close();
	}

	/**
	 * Unlike doPut, early failures set a status and return; the connection is released through
	 * DataSourceUtils on those paths and closed directly after the document lookup.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.logger.info("CreateServer ,doPost()");

		CreateData data = new CreateData();
		data.setData(request);
		QueryBuilder qb = null;
		Connection connection = null;

		try {
			connection = this.createDAO.getAmJdbcTemplate().getDataSource().getConnection();
			this.logger.info("connection is : " + (connection == null));

			PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
			PlatformBean platformBean = platformDAO.getPlatformDetails(this.createDAO.getPlatformId());
			String platformName = platformBean.getPlatformName();

			if (platformName.equalsIgnoreCase(CreateController.MICROSOFT_SQL_SERVER)) {
				qb = new QueryBuilderMSSQL();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			} else if (platformName.equalsIgnoreCase(CreateController.DB2_ADAPTER)) {
				qb = new QueryBuilderDB2();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			} else {
				qb = new QueryBuilderOracle();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// handle invalid post
		if (data.invalidPost()) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			this.logger.error(" doPut - status 400");
			DataSourceUtils.releaseConnection(connection, this.createDAO.getAmJdbcTemplate().getDataSource());
			return;
		}

		int contentLength = request.getIntHeader("content-length");
		// get content length & data
		if (contentLength < 0) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			this.logger.error(" doPut status 400");
			DataSourceUtils.releaseConnection(connection, this.createDAO.getAmJdbcTemplate().getDataSource());
			return;
		}
		// check security key with repository signature

		RepositoryConfig rc = new RepositoryConfig().getInstance(request.getSession().getServletContext());
		Repository repo = rc.getRepository(data.getContRep());

		if ((data.getSecKey() != null) && !data.getSecKey().trim().equals("")) {
			SecurityFilter secFilter = new SecurityFilter();

			if (secFilter.wrongSecKey(request)) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				this.logger.error("doPut - status 401");
				DataSourceUtils.releaseConnection(connection, this.createDAO.getAmJdbcTemplate().getDataSource());
				return;
			}
		}

		/**
		 * A request without a security key, or whose key lacks create access,
		 * is rejected when the repository requires a signature
		 */
		if ((data.getSecKey() == null || data.getSecKey().trim().equals("") || (data.getAccessMode().toLowerCase().indexOf("c") == -1))
				&& ((repo.getNoSignature() != null) && !repo.getNoSignature().equalsIgnoreCase("Y"))) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			this.logger.error("doPut - status 401");
			DataSourceUtils.releaseConnection(connection, this.createDAO.getAmJdbcTemplate().getDataSource());
			return;
		}
		/**
		 * Security check ends here
		 */

		FileUpload fub = new FileUpload(new ComponentFactory(request));
		try {
			long document_id = -1;
			if ((data.getSecKey() != null) && (data.getAccessMode().toLowerCase().indexOf("c") == -1)
					&& (repo.getNoSignature() != null) && !repo.getNoSignature().equalsIgnoreCase("Y")) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				this.logger.info("CreateServer ,doPost() - status 401");
				return;

			}
			try {
				// getDocumentID returns -1 when there is no document; any other id means it
				// already exists (403). The new document_id then links each component.
				if (DocumentUtil.getDocumentID(data, connection) != -1) {
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					this.logger.info("CreateServer ,doPost() - status 403");
					if (null != connection)
						connection.close();
					return;
				}
				document_id = DocumentUtil.storeDocument(data, connection);
			} catch (SQLException ex2) {
				this.logger.error("SQLException", ex2);
				ex2.printStackTrace();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				this.logger.info("CreateServer ,doPost() - status 500");
				if (null != connection)
					connection.close();
				return;
			}

			// Only an explicit "0" skips parsing; an absent header or any other value leads to
			// parsing the multipart body.
			if ((request.getHeader(NBCOMPS) != null) && "0".equals(request.getHeader(NBCOMPS).trim())) {
				this.logger.info("CreateServer, doPost() - status response.SC_OK" + "//200");
				response.setStatus(HttpServletResponse.SC_OK);// 200
				if (null != connection)
					connection.close();
				return;
			} else {
				this.logger.info("request.getHeader(): " + request.getHeader(NBCOMPS));

				List l = fub.parseRequest(request);
				this.logger.info("FileUpload Count: " + l.size());
				Iterator iter = l.iterator();

				while (iter.hasNext()) {
					ComponentFileItem fi = (ComponentFileItem) iter.next();
					// Form fields are skipped; each file part becomes one component, with its id
					// and size taken from the item.
					if (!fi.isFormField()) {

						data.setCompId(fi.getXcompID());
						// compSize is trimmed and parsed; a non-numeric size throws
						// NumberFormatException, which the outer Throwable handler turns into 500.
						data.setContentLength(Integer.parseInt(fi.getCompSize().trim()));
						String contentType = fi.getContentType();
						this.logger.info("Component Content-Type: " + contentType);
						data.setContentType(contentType == null ? "" : contentType);

						// Add data
						long componentid = -1;
						try {
							// addData stores the component under document_id; a negative id takes
							// the 500 path and stops the loop, leaving earlier components stored.
							componentid = ComponentUtil.addData(data, document_id, connection);
							if (componentid < 0)
								throw new SQLException("the component could not be stored");
						} catch (SQLException ex1) {
							this.logger.error("SQLException", ex1);
							ex1.printStackTrace();
							response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
							this.logger.error("doPost() - status 500");
							if (null != connection)
								connection.close();
							return;
						}

						String receivedFileName = data.getCompId();
						String fileExtension = null;
						String filename = null;
						// Same naming rule as in doPut, applied per part with that part's
						// componentid.
						if (receivedFileName.contains(".")) {
							fileExtension = receivedFileName.substring(receivedFileName.lastIndexOf(".") + 1);

							if (DocumentFileUtil.excludeFileExtensions.matcher(fileExtension).find()) {
								fileExtension = "bad";
							}

							if (!FileUtil.isOnlyFileSystem(request, data.getContRep()))
								filename = receivedFileName.substring(0, receivedFileName.lastIndexOf("."))
								+ "." + fileExtension;
							else
								filename = data.getContRep() + data.getDocId() + componentid + "."
										+ fileExtension;
						} else {
							if (!FileUtil.isOnlyFileSystem(request, data.getContRep()))
								filename = receivedFileName;
							else
								filename = data.getContRep() + data.getDocId() + componentid;
						}

						System.out.println("File Extension:" + fileExtension);

						this.logger.info(filename);

						// The folder is looked up again for each part over the same connection.
						String tempDir = FileUtil.getFileSystemLocationFolder(connection, data.getContRep());
						String tempFile = tempDir + File.separatorChar + filename;
						this.logger.info("Temp File : " + tempFile);

						if (!isInsideFolder(tempDir, tempFile)) {
							response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
							this.logger.error("doPost() - status 400");
							if (null != connection)
								connection.close();
							return;
						}

						try {
							String xuid = "";
							if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
								/*
								 * Data is first written to a temporary
								 * location and then stored on the storage
								 * device
								 */

								IXamAdapter ixam = XAMHandler.createXAMAdapter(request, data.getContRep());

								Map<String, String> customAttrs = new HashMap<String, String>();

								DocumentFileUtil.writeDocumentAsStream(tempFile, fi.getInputStream());

								xuid = ixam.storeFile(fi.getInputStream(), tempFile, customAttrs);

								this.createDAO.processTransaction(data.getContRep(), data.getDocId(),
										String.valueOf(componentid), filename, xuid);

								// With a null id the local copy is kept and only an error is
								// logged; processing moves on to the next part.
								if (null != xuid) {
									if (new File(tempFile).exists()) {
										new File(tempFile).delete();
										this.logger.info("Local file" + tempFile
												+ " deleted after storing in Storage Device.");
									}
								} else {
									this.logger.error(
											"An ERROR occured while appending the document in the storage device.");
								}
							} else {

								// On a file-system-only repository the local file is the final
								// copy.
								DocumentFileUtil.writeDocumentAsStream(tempFile, fi.getInputStream());
								xuid = tempFile;
							}

						}

						catch (IOException ex) {
							// Only IOException is handled here; any other failure reaches the
							// outer Throwable handler.
							response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
							this.logger.error("SQLException", ex);
							if (null != connection)
								connection.close();
							return;
						}
					}
				}
				// 201 is sent after all parts are processed, including when the body has no file
				// parts at all.
				this.logger.info("CreateServer ,doPost - status 201");
				response.setStatus(HttpServletResponse.SC_CREATED);
				CommandStatus.setCreateCalled(true);
				if (null != connection)
					connection.close();
			}
		} catch (Throwable ex) {
			// Catches everything else, such as parse or number-format errors, answers 500 and
			// releases the connection.
			this.logger.error("Throwable", ex);
			ex.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			this.logger.info("CreateServer, doPost() - status 500");
			DataSourceUtils.releaseConnection(connection, this.createDAO.getAmJdbcTemplate().getDataSource());
		}
	}

	/**
	 * Both paths are canonicalised, which resolves ".." and symbolic links. Path.startsWith
	 * compares whole name elements, so "/data/repo2/x" is not inside "/data/repo". Example:
	 * "/data/repo/../etc/x" becomes "/data/etc/x", giving false. A file equal to the folder
	 * itself, as with an empty name, also gives false. getCanonicalFile can throw IOException.
	 */
	private static boolean isInsideFolder(String folder, String file) throws IOException {
		File base = new File(folder + File.separatorChar).getCanonicalFile();
		File target = new File(file).getCanonicalFile();
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}

	/**
	 * @return the createDAO
	 */
	public CreateControllerDAO getCreateDAO() {
		return this.createDAO;
	}

	/**
	 * @param createDAO
	 *            the createDAO to set
	 */
	public void setCreateDAO(CreateControllerDAO createDAO) {
		this.createDAO = createDAO;
	}

}
