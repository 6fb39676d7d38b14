/*
 * Handles an HTTP append request by adding the request body to the end of an existing stored
 * component and reporting the outcome only through the response status. The request is parsed into
 * AppendData; invalid input gets 400, otherwise updateComponent produces the status.
 * updateComponent records the access in the IL_STATS row and picks a SQL dialect from the platform
 * name. It then checks the security key and the document's protection letters and looks up the
 * document and component ids. It updates their date, time and length rows before appending the
 * bytes. The append goes either straight into a file on the file system, or into a temporary copy
 * fetched from XAM storage that is then stored under a new XUID.
 */
package com.vallaza.informialink.controller;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.appservices.ComponentUtil;
import com.vallaza.informialink.appservices.DocumentUtil;
import com.vallaza.informialink.dao.AppendControllerDAO;
import com.vallaza.informialink.data.AppendData;
import com.vallaza.informialink.dbutils.QueryBuilder;
import com.vallaza.informialink.dbutils.QueryBuilderDB2;
import com.vallaza.informialink.dbutils.QueryBuilderMSSQL;
import com.vallaza.informialink.dbutils.QueryBuilderOracle;
import com.vallaza.informialink.services.DocumentFileUtil;
import com.vallaza.informialink.store.Repository;
import com.vallaza.informialink.store.RepositoryConfig;
import com.vallaza.informialink.utils.DateUtil;
import com.vallaza.informialink.utils.FileUtil;
import com.vallaza.informialink.utils.Keys;
import com.vallaza.informialink.utils.SecurityFilter;
import com.vallaza.informialink.utils.TimeUtil;
import com.vallaza.informialink.xam.XAMHandler;
import com.vallaza.xam.IXamAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.snia.xam.InvalidXUIDException;
import org.snia.xam.XSetInaccessibleException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class AppendController extends AbstractController {

	Logger logger = Logger.getLogger(AppendController.class);
	
	/**
	 * Injected through the setter; supplies the JDBC data source, the platform id, the XUID lookup
	 * and the recording of the old and new XUIDs after an append.
	 */
	AppendControllerDAO appendDAO;

	/**
	 * Compared case-insensitively with the platform name from PlatformBean; any other name takes
	 * the Oracle branches for both the statistics SQL and the query builder.
	 */
	public static final String MICROSOFT_SQL_SERVER = "MICROSOFT_SQL_SERVER";
	public static final String DB2_ADAPTER = "DB2_ADAPTER";


	/**
	 * @return the appendDAO
	 */
	public AppendControllerDAO getAppendDAO() {
		return appendDAO;
	}

	/**
	 * @param appendDAO the appendDAO to set
	 */
	public void setAppendDAO(AppendControllerDAO appendDAO) {
		this.appendDAO = appendDAO;
	}
	
	/**
	 * Always returns a null ModelAndView, so the caller sees only the status code; an SQLException
	 * from updateComponent becomes 500, while other exceptions propagate to Spring.
	 */
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		logger.info("\n\nProcessing append command ... " + 
					request.getMethod());

		logger.info("URL: " + request.getRequestURL());

		AppendData data = new AppendData();

		// AppendData reads its fields from the request here; if it reports itself invalid, nothing
		// is touched in the database.
		data.setData(request);

		if (data.invalid()) {

			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

			logger.error("doPut - status "
					+ HttpServletResponse.SC_BAD_REQUEST);
			
			return null;
		}

		try {

			response.setStatus(updateComponent(data, request));

		} catch (SQLException e) {
			logger.debug("SQLException", e);

			e.printStackTrace();

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			logger.error("doPut - status "
					+ HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		}
		logger.info("\nProcessed append command!\n\n");

		return null;
	}

	/**
	 * 
	 * Purpose: Updates a component by appending the
	 * new component to the old.
	 * 
	 */
	private int updateComponent(AppendData data, HttpServletRequest request)
			throws SQLException {
		// Returns 401 for a rejected key or protection check, 404 when the component, XUID or file
		// cannot be found, 500 on other failures and 200 after a successful append.
		logger.info("updateComponent");

		Statement statement = null;
		QueryBuilder qb=null;
		Connection connection=null;
		try {

			// Every later statement in this method runs on this single connection; the statistics
			// update is committed explicitly below.
			connection = appendDAO.getAmJdbcTemplate().getDataSource().getConnection();

			logger.info("connection is : " + (connection == null));
			
			// The platform name looked up here selects both the statistics SQL dialect and the
			// query builder.
			PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO");
			PlatformBean platformBean = platformDAO.getPlatformDetails(appendDAO.getPlatformId());
			String platformName = platformBean.getPlatformName();
			
			// statistics
			String msSelectQuery = "SELECT * FROM IL_STATS WHERE ID = 1";
			// Date and time are embedded as literals; SQL Server parses them with CONVERT styles 8
			// and 10, the other branch with to_date using hh24:mi:ss and yyyy-mm-dd.
			String accessDate = DateUtil.getDate();
			String accessTime = DateUtil.getTime();
			
			String msSubsequentAccess = "UPDATE IL_STATS SET ST_APPEND=ST_APPEND+1,"
					+ "LASTACCESSTIME=CONVERT(CHAR(8),'"+ accessTime +"',8),LASTACCESSDATE=CONVERT(CHAR(10),'"+ accessDate +"',10) WHERE ID = 1";
			// The first-access variants also fill STARTUPTIME and STARTUPDATE, which mark that the
			// statistics row has been used before.
			String msFirstAccess = "UPDATE IL_STATS SET ST_APPEND=ST_APPEND+1,"
					+ "STARTUPTIME=CONVERT(CHAR(8),'"+ accessTime +"',8),STARTUPDATE=CONVERT(CHAR(10),'"+ accessDate +"',10), "
					+ "LASTACCESSTIME=CONVERT(CHAR(8),'"+ accessTime +"',8),LASTACCESSDATE=CONVERT(CHAR(10),'"+ accessDate +"',10) WHERE ID = 1";

			String orclsubsequentAccess = "UPDATE IL_STATS SET ST_APPEND=ST_APPEND+1,"
					+ "LASTACCESSTIME=to_date('"+ accessTime +"','hh24:mi:ss'),LASTACCESSDATE=to_date('"+ accessDate +"','yyyy-mm-dd') WHERE ID = 1";
			String orclFirstAccess = "UPDATE IL_STATS SET ST_APPEND=ST_APPEND+1,"
					+ "STARTUPTIME=to_date('"+ accessTime +"','hh24:mi:ss'),STARTUPDATE=to_date('"+ accessDate +"','yyyy-mm-dd'), "
					+ "LASTACCESSTIME=to_date('"+ accessTime +"','hh24:mi:ss'),LASTACCESSDATE=to_date('"+ accessDate +"','yyyy-mm-dd') WHERE ID = 1";
			
			statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(msSelectQuery);
			// Statistics are written only if row ID 1 exists; it counts as first access when both
			// startup columns are null. A platform named DB2_ADAPTER falls into the else branch
			// and runs the to_date statements.
			if(resultSet.next()){
				if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)){	
					if(resultSet.getTime("STARTUPTIME") == null && resultSet.getDate("STARTUPDATE") == null){
						statement.executeUpdate(msFirstAccess);
					}else{
						statement.executeUpdate(msSubsequentAccess);
					}
				}else{
					if(resultSet.getTime("STARTUPTIME") == null && resultSet.getDate("STARTUPDATE") == null){
						statement.executeUpdate(orclFirstAccess);
					}else{
						statement.executeUpdate(orclsubsequentAccess);
					}
				}
				connection.commit();
				logger.info("Adding Stats");
			}
				
			// DocumentUtil and ComponentUtil both receive the same builder before their SQL
			// helpers are used further down.
			if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)){
				qb = new QueryBuilderMSSQL();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			}else if(platformName.equalsIgnoreCase(DB2_ADAPTER)){
				qb = new QueryBuilderDB2();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			}else{
				qb = new QueryBuilderOracle();
				DocumentUtil.initQB(qb);
				ComponentUtil.initQB(qb);
			}
		} catch (Exception e) {
			// Any failure in the statistics or builder setup is only printed, so the append still
			// proceeds; if no connection was obtained, createStatement below throws and the outer
			// catch returns 500.
			e.printStackTrace();
		}
		try {
			statement = connection.createStatement();

			// Creation date and time come from TimeUtil, separately from the DateUtil values used
			// for statistics.
			String creationTime = TimeUtil.getTime();
			
			String creationDate = TimeUtil.getDate();

			// get doc prot 
			String docProt = DocumentUtil.getDocProt(data.getDocId(), connection);

			// Repository settings are read from the servlet context and selected by the content
			// repository name from the request.
			RepositoryConfig rc = new RepositoryConfig().getInstance(request
					.getSession().getServletContext());

			Repository repo = rc.getRepository(data.getContRep());
			
			// if anything but blanks
			if (data.getSecKey() != null && !data.getSecKey().trim().equals("")) {
				// A blank or missing key skips this filter; a non-blank key that the filter
				// rejects ends the request with 401.
				SecurityFilter secFilter = new SecurityFilter();

				if (secFilter.wrongSecKey(request)) {

					logger.error("updateComponent - return "
							+ HttpServletResponse.SC_UNAUTHORIZED);
					
					if (null != connection) {
						connection.close();
					}
					return HttpServletResponse.SC_UNAUTHORIZED;
				}
			}

			// A protection string containing "u" needs a non-blank key and an access mode
			// containing "u" in any case, unless the repository's noSignature is "Y"; a null
			// noSignature never rejects. Example: protection "ru", blank key, noSignature "N"
			// gives 401.
			if (docProt.indexOf("u") > -1
					&& (data.getSecKey() == null || data.getSecKey().trim().equals("") || data.getAccessMode().toLowerCase().indexOf("u") == -1)
					&& repo.getNoSignature() != null
					&& !repo.getNoSignature().equalsIgnoreCase("Y")) {

				logger.error("updateComponent - return "
						+ HttpServletResponse.SC_UNAUTHORIZED);

				if (null != connection) {
					connection.close();
				}
				return HttpServletResponse.SC_UNAUTHORIZED;
			}

			// A null result means no component row joined to a document matches the repository,
			// document id and component id, which gives 404.
			Keys ids = getDocumentComponentIDs(data, connection);

			if (ids == null) {
				
				logger.error("updateComponent - return " + HttpServletResponse.SC_NOT_FOUND);
				
				if (null != connection) {
					connection.close();
				}
				return HttpServletResponse.SC_NOT_FOUND;
			}
			String sql;
			// The document row is updated first, and the component row with the new content length
			// only if that affected rows; zero rows at either step falls through to the 500
			// return.
			sql = DocumentUtil.updateDocument(creationDate,creationTime,
					ids.getDocId());
			logger.info("updateComponent : " + sql);
			if (statement.executeUpdate(sql) > 0) {
				sql = DocumentUtil.updateComponent(creationDate, creationTime, ""
						+ data.getContentLength(), ids.getCompId());
				logger.info("updateComponent : " + sql);
				if (statement.executeUpdate(sql) > 0) {
					try {

							String tempDir = FileUtil.getFileSystemLocationFolder(
									connection, data.getContRep());
							logger.info("Temp Directory : " + tempDir);
							// parseLong throws NumberFormatException for a non-numeric component
							// id, which is caught below and ends in 500.
							String receivedFileName = ComponentUtil.getComponentFileName(Long.parseLong(ids.getCompId()), connection).trim();

							// file extension will be excluded if it contains special 
							// symbols. "bad" file extension will be used for it
							String fileExtension = null;
							String filename = null;
							// The extension is taken after the last dot, so "a.b.pdf" gives "pdf";
							// a match in excludeFileExtensions replaces it with "bad". With
							// file-system-only storage the name is repository + document id +
							// component id + extension, e.g. "A1", "D7", "42" and "pdf" give
							// "A1D742.pdf".
							if(receivedFileName.contains(".")){
								fileExtension = receivedFileName
										.substring(receivedFileName.lastIndexOf(".") + 1);
								if (DocumentFileUtil.excludeFileExtensions.matcher(fileExtension).find()) {
									fileExtension = "bad";
								}
								
								if(!FileUtil.isOnlyFileSystem(request, data.getContRep())){
									filename = receivedFileName.substring(0, receivedFileName.lastIndexOf("."))+ "."+ fileExtension;
									
								} else {
									filename = data.getContRep() + data.getDocId() + ids.getCompId() + "."+ fileExtension;
									
								}
							} else {
								if(!FileUtil.isOnlyFileSystem(request, data.getContRep())){
									filename = receivedFileName;
								} else {
									filename = data.getContRep() + data.getDocId() + ids.getCompId();
								}
							}
							String tempFile = tempDir + File.separatorChar
									+ filename;

							logger.info(tempFile);
							
							String xuid ="";
							// Repositories that are not file-system-only go through the XAM path:
							// fetch to a temporary file, append, and store as a new XSet.
							if(!FileUtil.isOnlyFileSystem(request, data.getContRep())){
								// XAM
								IXamAdapter ixam = XAMHandler.createXAMAdapter(request, data.getContRep());
								
								if (null == ixam) {
	
									if (null != connection) {
										connection.close();
									}
	
									return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
								}
	
								// Passed to storeFile with no entries.
								Map<String, String> customAttrs = new HashMap<>();
								
								xuid = appendDAO.getXUID(data.getContRep(),
										data.getDocId(),
										Long.parseLong(ids.getCompId()),
										filename);

								// appendDocument opens the file in append mode, so any leftover
								// temporary file is removed first; otherwise its old content would
								// be stored along with the retrieved copy.
								if (new File(tempFile).exists()) {
									new File(tempFile).delete();
								}
	
								// A missing XUID, a missing XSet or a failed retrieval each give
								// 404 before any bytes are appended.
								if (null == xuid
										|| !XAMHandler.exists(ixam, xuid)
										|| !XAMHandler.retreiveFile(ixam, xuid, tempFile))
	
								{   
									logger.error("updateComponent - return " 
											+ HttpServletResponse.SC_NOT_FOUND);
	
									if (null != connection) {
										connection.close();
									}
	
									return HttpServletResponse.SC_NOT_FOUND;
								}
								
								logger.info("appendDocument");
								appendDocument(tempFile, request.getInputStream(),
										data.getContentLength(), connection, data.getContRep());
								
								String old_xuid = xuid;
								// store the appended file under a new
								// xuid before the old one goes
								
								xuid =ixam.storeFile(tempFile, filename, customAttrs);

								// The old XSet is deleted only after the new XUID exists, and the
								// DAO then records both XUIDs; a null XUID leaves the old XSet in
								// place and returns 500.
								if(null != xuid){
									// delete the old xuid 
									XAMHandler.delete(ixam, old_xuid);
									appendDAO.processTransaction(data.getContRep(),
											data.getDocId(),
											ids.getCompId(),
											filename,
											xuid,old_xuid);
									if(new File(tempFile).exists()){
										new File(tempFile).delete();
										logger.info("Local file" + tempFile +" deleted after storing in Storage Device.");
									}
								} else {
									logger.error("An ERROR occured while appending the document in the storage device.");
									if (null != connection) {
										connection.close();
									}
									return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
								}
							}else {												
								// For file-system-only storage the built path is the stored file
								// itself, so the bytes are appended in place; a missing file gives
								// 404.
								if(!new File(tempFile).exists()){
									logger.error("updateComponent - return " + HttpServletResponse.SC_NOT_FOUND);
									if (null != connection) {
										connection.close();
									}
									return HttpServletResponse.SC_NOT_FOUND;
								}
								
								logger.info("appendDocument");
								appendDocument(tempFile, request.getInputStream(),
										data.getContentLength(), connection, data.getContRep());	
								xuid=tempFile;
							}

						logger.info("updateComponent - return " + HttpServletResponse.SC_OK);

						if (null != connection) {
							connection.close();
						}

						return HttpServletResponse.SC_OK;
					} catch (InvalidXUIDException inv) {
						logger.error("return " + HttpServletResponse.SC_NOT_FOUND); 
						
						if (null != connection) {
							connection.close();
						}
						
						return HttpServletResponse.SC_NOT_FOUND;
						
					} catch (XSetInaccessibleException xse) {

						logger.error("updateComponent - status "
								+ HttpServletResponse.SC_NOT_FOUND);

						if (null != connection) {
							connection.close();
						}

						return HttpServletResponse.SC_NOT_FOUND;
					} catch (java.lang.NumberFormatException ex) {
						if (null != connection) {
							connection.close();
						}
						logger.error("NumberFormatException", ex);
					} catch (SQLException ex) {
						if (null != connection) {
							connection.close();
						}
						logger.error("SQLException", ex);
					}
				}
			}

			logger.error("updateComponent - return "
					+ HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			if (null != connection) {
				connection.close();
			}

			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		} catch (Exception exception) {
			logger.error("Exception", exception);

			if (null != connection) {
				connection.close();
			}
			
			logger.error("updateComponent - return "
					+ HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			if (null != connection) {
				connection.close();
			}

			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}
	}

	/**
	 * Reads until contentLength bytes arrive or the stream ends, and writes only the bytes
	 * actually read. Example: a length of 10 read as 4 and then 6 loops twice; a stream ending
	 * after 4 appends 4 bytes. A length of zero writes nothing, and a negative length throws
	 * NegativeArraySizeException.
	 */
	public static void appendDocument(String filename, InputStream inputStream, int contentLength, Connection connection,String contRep)
			throws Exception {

		byte[] content = new byte[contentLength];

		// The true flag appends to the existing content; the file is created if it is absent.
		FileOutputStream fw = new FileOutputStream(filename, true);

		// a single read may return fewer bytes than requested
		int read = 0;
		while (read < contentLength) {
			int count = inputStream.read(content, read, contentLength - read);
			if (count == -1) {
				break;
			}
			read += count;
		}

		fw.write(content, 0, read);

		fw.close();
	}

		/**
		 * Returns the document and component ids as strings from the first matching row, or null
		 * if none match; the three filters are bound as parameters, with the component id passed
		 * through String.valueOf.
		 */
		public Keys getDocumentComponentIDs(AppendData data,
			Connection connection) throws SQLException {
		logger.info("getDocumentComponentIDs");
		String existSQL = "SELECT IL_COMPONENT.DOCUMENT_ID,COMPONENT_ID "
				+ "from IL_COMPONENT INNER JOIN IL_DOCUMENT "
				+ "ON IL_COMPONENT.DOCUMENT_ID=IL_DOCUMENT.DOCUMENT_ID  where contentrep=?"
				+ " and DocumentId=?"
				+ " and componentid=?";
		PreparedStatement statement = connection.prepareStatement(existSQL);

		ResultSet resultSet = null;

		try {

			statement.setString(1, data.getContRep());
			statement.setString(2, data.getDocId());
			statement.setString(3, String.valueOf(data.getCompId()));

			logger.info(existSQL);
			
			// execute returns false when the statement yields no result set, which is treated as
			// an error and thrown.
			if (!statement.execute()) {

				RuntimeException re = new RuntimeException(
						"Error when running the following statement:\n"
								+ existSQL);

				logger.error("RuntimeException", re);

				throw re;
			}
			resultSet = statement.getResultSet();
			if (resultSet.next()) {
				logger.info("getDocumentComponentIDs - return Keys");
				return new Keys(resultSet.getString("DOCUMENT_ID"),
						resultSet.getString("COMPONENT_ID"));
			}
			logger.info("getDocumentComponentIDs - return null");
			return null;
		} finally {
			// The result set and statement are closed on every exit, including the
			// RuntimeException path; the connection stays open for the caller.
			if (resultSet != null) {
				resultSet.close();
			}
			if (statement != null) {
				statement.close();
			}
		}
	}
}
