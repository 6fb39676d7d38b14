/*
 * Serves a stored document component over HTTP. handleRequestInternal first adds one to the get
 * counter and the access timestamps in the IL_STATS row, using SQL for the detected database
 * platform. It then parses the request into GetData, answers 400 if that is invalid, and otherwise
 * calls setComponentData. setComponentData checks the signature and the document's read
 * protection, then finds the component row. It streams the whole file or a byte range, reading it
 * either through a XAM adapter into a temporary file or straight from the file system. Each method
 * opens its own connection from the injected DAO's data source.
 */
package com.vallaza.informialink.controller;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.CommandStatus;
import com.vallaza.informialink.appservices.ComponentUtil;
import com.vallaza.informialink.appservices.DocumentUtil;
import com.vallaza.informialink.dao.GetControllerDAO;
import com.vallaza.informialink.data.GetData;
import com.vallaza.informialink.dbutils.QueryBuilder;
import com.vallaza.informialink.dbutils.QueryBuilderDB2;
import com.vallaza.informialink.dbutils.QueryBuilderMSSQL;
import com.vallaza.informialink.dbutils.QueryBuilderOracle;
import com.vallaza.informialink.services.DocumentFileUtil;
import com.vallaza.informialink.store.Repository;
import com.vallaza.informialink.store.RepositoryConfig;
import com.vallaza.informialink.utils.DateUtil;
import com.vallaza.informialink.utils.FileUtil;
import com.vallaza.informialink.utils.SecurityFilter;
import com.vallaza.informialink.xam.XAMHandler;
import com.vallaza.xam.IXamAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class GetController extends AbstractController {
Logger logger = Logger.getLogger(GetController.class);
	
	/**
	 * Compared case-insensitively with the platform bean's name. Any other name selects the Oracle
	 * query builder.
	 */
	public static final String MICROSOFT_SQL_SERVER= "MICROSOFT_SQL_SERVER";
	public static final String DB2_ADAPTER= "DB2_ADAPTER";
	/**
	 * Injected through the setter below. It supplies the JDBC template, the platform id and XUID
	 * lookups, so it must be set before the first request.
	 */
	GetControllerDAO getDAO;
	
	public GetControllerDAO getGetDAO() {
		return getDAO;
	}

	public void setGetDAO(GetControllerDAO getDAO) {
		this.getDAO = getDAO;
	}
	
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		logger.info("\n\nProcessing Get Command: "  + request.getMethod());
		logger.info("URL: "   + request.getRequestURL());

		logger.info("doGet");
		QueryBuilder qb = null;
		
			Connection connection = null;
			Statement statement = null;
			Integer platformId = 0;
			// Every exception in this block is only printed, and processing goes on. A failure in
			// the statistics update therefore does not stop the download, but the connection may
			// stay null.
			try {

				connection = getDAO.getAmJdbcTemplate().getDataSource().getConnection();
				platformId = getDAO.getPlatformId();
				logger.info("connection is : " + (connection == null) + ", platform Id : " + platformId);

				PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");

				PlatformBean platformBean = platformDAO.getPlatformDetails(getDAO.getPlatformId());
				
				String platformName = platformBean.getPlatformName();
				
				// Statistics live in the single IL_STATS row with ID 1.
				String selectQuery = "SELECT * FROM IL_STATS WHERE ID = 1";
				
				String accessDate = DateUtil.getDate();
				String accessTime = DateUtil.getTime();
				
				// The SQL Server variants wrap the access time and date in CONVERT to CHAR. The
				// first-access variant also sets STARTUPTIME and STARTUPDATE, to the same moment
				// as the last access.
				String msSubsequentAccess = "UPDATE IL_STATS SET ST_GET=ST_GET+1,LASTACCESSTIME=CONVERT(CHAR(8),'"+accessTime+"',8),LASTACCESSDATE=CONVERT(CHAR(10),'"+accessDate+"',10) WHERE ID = 1";
				String msFirstAccess = "UPDATE IL_STATS SET ST_GET=ST_GET+1,STARTUPTIME=CONVERT(CHAR(8),'"+accessTime+"',8),STARTUPDATE=CONVERT(CHAR(10),'"+accessDate+"',10), LASTACCESSTIME=CONVERT(CHAR(8),'"+accessTime+"',8),LASTACCESSDATE=CONVERT(CHAR(10),'"+accessDate+"',10) WHERE ID = 1";
				
				// The Oracle variants parse the values with to_date as hh24:mi:ss and yyyy-mm-dd,
				// so DateUtil must produce strings in exactly those layouts.
				String orclsubsequentAccess = "UPDATE IL_STATS SET ST_GET=ST_GET+1,LASTACCESSTIME=to_date('"+accessTime+"','hh24:mi:ss'),LASTACCESSDATE=to_date('"+accessDate+"','yyyy-mm-dd') WHERE ID = 1";
				String orclFirstAccess = "UPDATE IL_STATS SET ST_GET=ST_GET+1,STARTUPTIME=to_date('"+accessTime+"','hh24:mi:ss'),STARTUPDATE=to_date('"+accessDate+"','yyyy-mm-dd'), LASTACCESSTIME=to_date('"+accessTime+"','hh24:mi:ss'),LASTACCESSDATE=to_date('"+accessDate+"','yyyy-mm-dd') WHERE ID = 1";

				statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(selectQuery);
				
			
				 // If there is no row with ID 1, nothing is updated or committed. A row whose
				 // startup time and date are both null counts as the first access.
				 if (resultSet.next()){
					 
					// Every platform other than SQL Server, DB2 included, receives the
					// Oracle-syntax update.
					if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER))
					{
						  if(resultSet.getTime("STARTUPTIME") == null && resultSet.getDate("STARTUPDATE") == null)
						  {
							  statement.executeUpdate(msFirstAccess);
								
						  } else {
								statement.executeUpdate(msSubsequentAccess);
							}
					}
					else
					{
						if(resultSet.getTime("STARTUPTIME") == null && resultSet.getDate("STARTUPDATE") == null)
						  {
							  statement.executeUpdate(orclFirstAccess);
								
						  } else {
							  statement.executeUpdate(orclsubsequentAccess);
							}
					}
			
					// The commit makes the counter update final before the download work begins.
					connection.commit();
					
					logger.info("Adding Stats");
				}
				statement.close();
				 
				// The same builder is passed to DocumentUtil and ComponentUtil, so both use this
				// dialect. qb itself is not read again in this method.
				if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER))
				{
					 qb = new QueryBuilderMSSQL();
					 DocumentUtil.initQB(qb);
					 ComponentUtil.initQB(qb);
				}
				else if(platformName.equalsIgnoreCase(DB2_ADAPTER))
				{
					 qb = new QueryBuilderDB2();
					 DocumentUtil.initQB(qb);
					 ComponentUtil.initQB(qb);
				}
				else
				{
					qb = new QueryBuilderOracle();
					 DocumentUtil.initQB(qb);
					 ComponentUtil.initQB(qb);
				}
			}catch(Exception e) {
					e.printStackTrace();
			}
		
			// parse request and extract headers
		GetData data = new GetData();
		// GetData takes the document, repository, component, key, access mode and offsets from the
		// request, and invalid() decides whether to reject it.
		data.setData(request);
		
		// validate headers
		if (data.invalid()) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.error("doGet - status 400");
			if(null != connection) {
				connection.close();
			}
			return null;
		}
		// write HTTP response
		response.setStatus(HttpServletResponse.SC_OK);
		// Status 200 is set here, before the body is produced. The branches in setComponentData
		// may replace it with 401, 404 or 500.
		logger.info(this.getClass().getName() + ": " + (connection == null));
		// process request specific stuff
		setComponentData(data, request, response);
		logger.info("\nProcessed Get Command..\n\n");
		if(null != connection) {
			connection.close();
		}
		return null;
	}

	
	/**
	 * Repeats the connection and builder setup because it works on its own connection. Any
	 * exception in the setup is printed only, so the later steps run with whatever was obtained.
	 */
	private void setComponentData(GetData data, HttpServletRequest request, HttpServletResponse response) throws SQLException, IOException {
		logger.info("setComponentData");
		Connection connection = null;
		PreparedStatement statement = null;
		String existSQL = null;
		String filename = null;
		QueryBuilder qb = null;
		Integer platformId = 0;
		try { 

			connection = getDAO.getAmJdbcTemplate().getDataSource().getConnection();
			platformId = getDAO.getPlatformId();
			logger.info("connection is : " + (connection == null) + ", platform Id : " + platformId);
		
				PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");

				PlatformBean platformBean = platformDAO.getPlatformDetails(getDAO.getPlatformId());
				
				String platformName = platformBean.getPlatformName();
				
				if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER))
				{
					 qb = new QueryBuilderMSSQL();
					 DocumentUtil.initQB(qb);
					 ComponentUtil.initQB(qb);
				}
				else if(platformName.equalsIgnoreCase(DB2_ADAPTER))
				{
					 qb = new QueryBuilderDB2();
					 DocumentUtil.initQB(qb);
					 ComponentUtil.initQB(qb);
				}
				else
				{
					qb = new QueryBuilderOracle();
					 DocumentUtil.initQB(qb);
					 ComponentUtil.initQB(qb);
				}
		
			}catch(Exception e) {
				e.printStackTrace();
			}
		
		// This 2048-byte buffer is reused for every read and for writing the trailing CR LF pair.
		byte[] bbuffer   = new byte[2048];
		
		try {
			
			// docProt lists the document's protection letters, and an "r" in it marks the document
			// as read-protected.
			String docProt=DocumentUtil.getDocProt(data.getDocId(), connection);
			RepositoryConfig    rc           = new RepositoryConfig().getInstance(request.getSession().getServletContext());
			Repository repo = rc.getRepository(data.getContRep());

			// A request counts as signed when secKey is not blank, and a signed request with a
			// wrong key gets 401 before any lookup.
			boolean signed = data.getSecKey()!=null && !data.getSecKey().trim().equals("");
			if(signed)
			{
				SecurityFilter secFilter=new SecurityFilter();
				if(secFilter.wrongSecKey(request))
				{
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					logger.error("setComponentData - status 401");
					return;
				}
			}
			
			// Rejects with 401 when the document is read-protected and the request is either
			// unsigned or its access mode lacks "r". This happens only if the repository's
			// NoSignature is set and is not "Y". Example: docProt "rc", signed, accessMode "c",
			// NoSignature "N" gives 401.
			if(docProt.indexOf("r")>-1  && (!signed || data.getAccessMode().toLowerCase().indexOf("r")==-1) 
					&& repo.getNoSignature()!= null && !repo.getNoSignature().equalsIgnoreCase("Y")	)
			{
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				logger.error("setComponentData - status 401");
				return;
			}

			// With a component id, only that component matches. Without one, components named data
			// or data1 match, and only the first row returned is used.
			if(data.getCompId()!=null)
			{
				existSQL = "SELECT IL_COMPONENT.* FROM IL_COMPONENT INNER JOIN IL_DOCUMENT ON IL_COMPONENT.DOCUMENT_ID=IL_DOCUMENT.DOCUMENT_ID WHERE IL_DOCUMENT.CONTENTREP=? and IL_DOCUMENT.DocumentId=? and IL_COMPONENT.COMPONENTID=?"; 
				statement = connection.prepareStatement(existSQL);
				statement.setString(3, data.getCompId());
			}
			else
			{
				existSQL = "SELECT IL_COMPONENT.* FROM IL_COMPONENT INNER JOIN IL_DOCUMENT ON IL_COMPONENT.DOCUMENT_ID=IL_DOCUMENT.DOCUMENT_ID WHERE IL_DOCUMENT.CONTENTREP=? and IL_DOCUMENT.DocumentId=? and IL_COMPONENT.COMPONENTID in ('data','data1')"; 
				statement = connection.prepareStatement(existSQL);
			}
			statement.setString(1, data.getContRep());
			statement.setString(2, data.getDocId());

			logger.info("existSQL : " + existSQL);
			// execute() returns false when there is no result set. That is treated as an error,
			// which the outer catch turns into a 500.
			if (!statement.execute()) {
				RuntimeException re = new RuntimeException("Error when running the following statement:\n" + existSQL);
				logger.error("RuntimeException", re);
				throw re;
			}
			ResultSet rs = statement.getResultSet();
		
			ServletOutputStream sos =  response.getOutputStream();

			if (rs.next()) {
			
				// A null CONTENTTYPE becomes an empty string, and PVERSION is appended as a
				// version parameter, for example "text/plain;version=1".
				String contentType = (rs.getString("CONTENTTYPE") == null ? "" : rs.getString("CONTENTTYPE"));

				// Version in CONTENTTYPE
				response.setHeader("Content-Type", contentType + ";version=" + rs.getString("PVERSION"));

				long componentId = rs.getLong("COMPONENT_ID");
				String receivedFileName = rs.getString("COMPONENTID");
				
				String fileExtension = null;
				
				// The extension is what follows the last dot, and any extension matched by the
				// exclusion pattern is replaced with "bad". Example: "scan.v2.xyz" with a matching
				// pattern becomes "scan.v2.bad" for XAM storage. For file-system-only storage it
				// becomes repository + document + internal id, such as "A1" + "D7" + 42 giving
				// "A1D742.bad".
				if(receivedFileName.contains(".")){
							
					fileExtension = receivedFileName.substring(receivedFileName.lastIndexOf(".")+1);
							
					if(DocumentFileUtil.excludeFileExtensions.matcher(fileExtension).find()){
						fileExtension = "bad";
					}

					if(!FileUtil.isOnlyFileSystem(request, data.getContRep())){
						filename = receivedFileName.substring(0, receivedFileName.lastIndexOf("."))+"."+fileExtension;
					}else
						filename = data.getContRep()+data.getDocId()+componentId+"."+fileExtension;
				} else{
							if(!FileUtil.isOnlyFileSystem(request, data.getContRep()))
								filename = receivedFileName;
							else
								filename = data.getContRep()+data.getDocId()+componentId;
				}
				
				// The folder comes from the repository's file system location. The same path is
				// both the XAM download target and the stored file for file-system-only
				// repositories.
				String tempDir = FileUtil.getFileSystemLocationFolder(connection, data.getContRep());
				
				String tempFile = tempDir + File.separatorChar + filename;
				
				logger.info("File Name : " + filename);
				
				if(!FileUtil.isOnlyFileSystem(request, data.getContRep()))
				{
					// XAM path: the XUID is looked up from repository, document, component id and
					// file name. A leftover temporary file is deleted first so the retrieval
					// writes a fresh copy.
					IXamAdapter ixam = XAMHandler.createXAMAdapter(request, data.getContRep());
					String xuid = getDAO.getXUID(data.getContRep(), data.getDocId(), componentId, filename);
					logger.info("XUID: " + xuid);
					if (xuid != null
							&& XAMHandler.exists(ixam, xuid)) {

						logger.info("XUID exists in DB!!");
						if(new File(tempFile).exists()){
							new File(tempFile).delete();
						}
						if (XAMHandler.exists(ixam,xuid) && XAMHandler.retreiveFile(ixam, xuid, tempFile)) {
								 
							File f = new File(tempFile); // get handle to file
							FileInputStream fis = new FileInputStream(f);
							int i = -1,bytesread = 0;
							
								logger.info("downloading..." + tempFile);
								// A range is served only when fromOffset is less than or equal to
								// toOffset; otherwise the whole file is sent.
								if (data.getFromOffset() <= data.getToOffset()) {
									long toSkip = data.getFromOffset();
									long skipped = -1;
									do {
										skipped = fis.skip(toSkip);
										skipped = toSkip - skipped;
									}
									while (skipped > 0);
										// read till the last offset byte.
										
									int  toRead = 1 + data.getToOffset() - data.getFromOffset();
									// the length of the range, sent before its bytes
									toRead = (int) Math.max(0, Math.min(toRead, f.length() - data.getFromOffset()));
									// The range is inclusive and capped at the file end. Example:
									// offsets 100 to 199 on a 150-byte file give 100, capped to
									// 50. A fromOffset past the end gives 0 and an empty body.
									response.setContentLength(toRead);
									// Each read asks for at most the buffer size or the bytes
									// still owed, and it stops early at end of file.
									do {
										i = fis.read(bbuffer, 0, Math.min(bbuffer.length, toRead));
										if (i == -1) {
											break;
										}
										sos.write(bbuffer, 0, i);
										bytesread += i;
										toRead -= i;
									} while (toRead > 0);
								}else{
									// When CommandStatus reports that a create was called, the
									// stored CSIZE is declared as the length. Otherwise the length
									// is the file's size.
									if(CommandStatus.getCreateCalled()){
										response.addHeader("Content-Length", rs.getString("CSIZE"));
									}
									else
										response.addHeader("Content-Length", String.valueOf(f.length()));
									
									//read entire file
									while ((i = fis.read(bbuffer)) > -1) {
										sos.write(bbuffer, 0, i);
										bytesread += i;
									}
									
									try {
										if(CommandStatus.getCreateCalled()){
										// If exactly two bytes fewer than expected were sent, CR
										// LF is appended to reach the declared length. Example:
										// CSIZE 1026 and 1024 bytes read gives 1026 sent. A bad
										// CSIZE is ignored by the empty catch.
										if (bytesread == Integer.parseInt(rs.getString("CSIZE").trim()) - 2) //2 for \r\n
										{
											bbuffer[0] = (byte) '\r';
											bbuffer[1] = (byte) '\n';
											sos.write(bbuffer, 0, 2);
										}
										}else{
											if (bytesread == f.length() - 2) //2 for \r\n
											{
												bbuffer[0] = (byte) '\r';
												bbuffer[1] = (byte) '\n';
												sos.write(bbuffer, 0, 2);
											}
										}
									} catch (Throwable t) {
									}
								}
								// The create flag is reset after every XAM download, whether full
								// or ranged. The file-system branch below does not reset it.
								CommandStatus.setCreateCalled(false);
								fis.close();
								logger.info("download completed");
								
								// The temporary copy exists only for the duration of this download
								// and is deleted after streaming.
								if(new File(tempFile).exists()){
								
									new File(tempFile).delete();
									logger.info("Local file" + tempFile +" deleted after sending the file to SAP.");
									
								}
						}	
						else{
							logger.error("File could not be fetched from Storage Device.");
							//Case where XUID does exist but there is no file with that name 
							response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							// The XUID is known but retrieval from the storage device failed, so
							// nothing is written and the status is 404.
							logger.info("doGet - status 404");
						}
					} else {
						logger.error("XUID does not exists!");
						//Case where XUID does not exist
						response.setStatus(HttpServletResponse.SC_NOT_FOUND);
						logger.info("doGet - status 404");
					}
									
				}else {
						
					// File-system-only path: the stored file is read in place and is not deleted
					// afterwards.
					if(new File(tempFile).exists()){
													
						File f = new File(tempFile); // get handle to file
						FileInputStream fis = new FileInputStream(f);
						int i = -1,bytesread = 0;
						
							logger.info("downloading..." + tempFile);
							logger.info("FromOffset : " + String.valueOf(data.getFromOffset()) );
							logger.info("ToOffset : " + String.valueOf(data.getToOffset()) );
							// The range and full-file logic is the same as in the XAM branch: an
							// inclusive range capped at the file end, otherwise the whole file
							// with an optional CR LF padding.
							if (data.getFromOffset() <= data.getToOffset()) {
								long toSkip = data.getFromOffset();
								long skipped = -1;
								do {
									skipped = fis.skip(toSkip);
									skipped = toSkip - skipped;
								}
								while (skipped > 0);
									// read till the last offset byte.
									
								int  toRead = 1 + data.getToOffset() - data.getFromOffset();
								// the length of the range, sent before its bytes
								toRead = (int) Math.max(0, Math.min(toRead, f.length() - data.getFromOffset()));
								response.setContentLength(toRead);
								do {
									i = fis.read(bbuffer, 0, Math.min(bbuffer.length, toRead));
									if (i == -1) {
										break;
									}
									sos.write(bbuffer, 0, i);
									bytesread += i;
									toRead -= i;
								} while (toRead > 0);
							}else{
								if(CommandStatus.getCreateCalled()){
									response.addHeader("Content-Length", rs.getString("CSIZE"));
								}
								else
									response.addHeader("Content-Length", String.valueOf(f.length()));
								
								//read entire file
								while ((i = fis.read(bbuffer)) > -1) {
									sos.write(bbuffer, 0, i);
									bytesread += i;
								}
								
								try {
									if(CommandStatus.getCreateCalled()){
									if (bytesread == Integer.parseInt(rs.getString("CSIZE").trim()) - 2) //2 for \r\n
									{
										bbuffer[0] = (byte) '\r';
										bbuffer[1] = (byte) '\n';
										sos.write(bbuffer, 0, 2);
									}
									}else{
										if (bytesread == f.length() - 2) //2 for \r\n
										{
											bbuffer[0] = (byte) '\r';
											bbuffer[1] = (byte) '\n';
											sos.write(bbuffer, 0, 2);
										}
									}
								} catch (Throwable t) {
								}
							}
							fis.close();
							logger.info("download completed");
						}
						else{
							logger.error("File could not be fetched from Storage Device.");
							response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							logger.info("doGet - status 404");
						}
				}
			
			} else {
				//Case where the component is not present in the DB
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				// No component row matched the repository, document and component filter, so the
				// body stays empty.
				logger.info("doGet - status 404");
			}
			
			// Closing the output stream ends the response body; the 401 returns above leave before
			// this point.
			sos.flush();
			sos.close();
			rs.close();

		} catch (Exception e) {
			// Any exception from the protection lookup onward, including the failed-execute case,
			// is logged and answered with 500.
			logger.info("Exception", e);
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.info("doGet");
		if(connection != null) {
			connection.close();
		}
	}
}
