/*
 * Streams every stored component of one document back to the client as a single multipart HTTP
 * body. handleRequestInternal reads the request into DocData, rejects invalid requests with 400
 * and opens one JDBC connection. It then bumps the docget counter in IL_STATS using SQL Server or
 * Oracle syntax, chosen by platform name. Next it applies the security-key and read-protection
 * checks, fills document data through InfoController, and hands the shared connection to loadData.
 * loadData writes each component from a local folder or through a XAM adapter; the connection is
 * closed by handleRequestInternal on each return path after it is opened.
 */
package com.vallaza.informialink.controller;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.appservices.ComponentUtil;
import com.vallaza.informialink.appservices.DocumentUtil;
import com.vallaza.informialink.dao.DocGetControllerDAO;
import com.vallaza.informialink.data.DocData;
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
import java.sql.SQLException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class DocGetController extends AbstractController{
	Logger logger = Logger.getLogger(DocGetController.class);
	/**
	 * Compared case-insensitively with the platform name; any other platform name takes the
	 * Oracle-style statements.
	 */
	public static final String MICROSOFT_SQL_SERVER = "MICROSOFT_SQL_SERVER";
	/**
	 * Must be injected through setDocGetDAO before any request, since the connection, platform id
	 * and XUID lookup all come from it.
	 */
	DocGetControllerDAO docGetDAO;
	
	/**
	 * Every path returns null, so no view is rendered and the response consists only of the status
	 * and bytes written here.
	 */
	@Override
	protected ModelAndView handleRequestInternal(
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		logger.info("Processing docGet Command .. " + request.getMethod());
    	logger.info("URL: " + request.getRequestURL());
    	
        DocData data = new DocData();
        data.setData(request);

        // Rejected before any connection is opened, so this path needs no cleanup.
        if(data.invalid()) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            logger.error("doGet - status 400");
            return null;
        }       

        // Set optimistically; later branches overwrite it with 401, 404 or 500.
        response.setStatus(HttpServletResponse.SC_OK);
        // Taken outside the try, so a failure here propagates to the caller instead of producing
        // the 500 below.
        Connection connection = docGetDAO.getAmJdbcTemplate().getDataSource().getConnection();
        logger.info("Connection is null ? : " + (connection == null));
        try {
            // docProt holds protection letters; only the presence of "r" is checked further down.
            String docProt = DocumentUtil.getDocProt(data.getDocId(), connection);

            RepositoryConfig rc = new RepositoryConfig().getInstance(request.getSession().getServletContext()); 
            Repository repo = rc.getRepository(data.getContRep());
            
            PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
			// The platform name chosen here decides which pair of UPDATE statements runs against
			// IL_STATS.
			PlatformBean platformBean = platformDAO.getPlatformDetails(docGetDAO.getPlatformId());
			
			String platformName = platformBean.getPlatformName();
			
            String selectQuery = "SELECT * FROM IL_STATS WHERE ID = 1";
            String accessDate = DateUtil.getDate();
            String accessTime = DateUtil.getTime();
            
            String msSubsequentAccess = "UPDATE IL_STATS SET ST_DOCGET=ST_DOCGET+1,"
                    						+ "LASTACCESSTIME=CONVERT(CHAR(8),'"+accessTime+"',8),"
                    						+ "LASTACCESSDATE=CONVERT(CHAR(10),'"+accessDate+"',10)"
                    						+ " WHERE ID = 1";
            
            String msFirstAccess = "UPDATE IL_STATS SET ST_DOCGET=ST_DOCGET+1,"
                    						+ "STARTUPTIME=CONVERT(CHAR(8),'"+accessTime+"',8),"
                    						+ "STARTUPDATE=CONVERT(CHAR(10),'"+accessDate+"',10),"
                    						+ " LASTACCESSTIME=CONVERT(CHAR(8),'"+accessTime+"',8),"
                    						+ "LASTACCESSDATE=CONVERT(CHAR(10),'"+accessDate+"',10)"
                    						+ " WHERE ID = 1";
            
            String orclsubsequentAccess = "UPDATE IL_STATS SET ST_DOCGET=ST_DOCGET+1,"
																+ "LASTACCESSTIME=to_date('"+accessTime+"','hh24:mi:ss'),"
																+ "LASTACCESSDATE=to_date('"+accessDate+"','yyyy-mm-dd')"
																+ " WHERE ID = 1";
    						
            // Both Oracle variants parse accessTime as hh24:mi:ss and accessDate as yyyy-mm-dd, so
            // DateUtil output must have those shapes.
            String orclFirstAccess = "UPDATE IL_STATS SET ST_DOCGET=ST_DOCGET+1,"
					+ "STARTUPTIME=to_date('"+accessTime+"','hh24:mi:ss'),"
					+ "STARTUPDATE=to_date('"+accessDate+"','yyyy-mm-dd'),"
					+ " LASTACCESSTIME=to_date('"+accessTime+"','hh24:mi:ss'),"
					+ "LASTACCESSDATE=to_date('"+accessDate+"','yyyy-mm-dd')"
					+ " WHERE ID = 1";
            
            
            java.sql.Statement statement = connection.createStatement();
            java.sql.ResultSet resultSet = statement.executeQuery(selectQuery);
            
            // With no IL_STATS row for ID 1, nothing is updated and nothing is committed.
            if(resultSet.next()) {
            	if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)) {
            		// First access means both startup columns are null; if only one is null, the
            		// subsequent-access update runs and the startup columns stay as they are.
            		if(resultSet.getTime("STARTUPTIME") == null && resultSet.getDate("STARTUPDATE") == null) {
            			statement.executeUpdate(msFirstAccess);
            		} else {
            			statement.executeUpdate(msSubsequentAccess);
            		}
            	} else {
            		if(resultSet.getTime("STARTUPTIME") == null && resultSet.getDate("STARTUPDATE") == null) {
            			statement.executeUpdate(orclFirstAccess);
            		} else {
            			statement.executeUpdate(orclsubsequentAccess);
            		}
            		
            	}
            	
            	connection.commit();
            	logger.info("Adding Stats");
            }  
            // Closing the statement also closes its result set.
            statement.close();
            
            // The key is verified only when one is supplied and non-blank; a blank key skips this
            // check and is handled by the protection check below.
            if (data.getSecKey() != null && !data.getSecKey().trim().equals("")) {
                SecurityFilter secFilter = new SecurityFilter();
                if (secFilter.wrongSecKey(request)) {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    logger.error("doGet - status 401");
                    if(null != connection) {
                    	connection.close();
                    }
                    return null;
                }
            }

            // A read-protected document ("r" in docProt) needs a non-blank key and an access mode
            // containing "r" in any case. For example, docProt "rc" with an empty key and
            // noSignature "N" yields 401, while noSignature "Y" or null lets the request continue.
            if(docProt.indexOf("r") > -1 && (data.getSecKey() == null || data.getSecKey().trim().equals("") || data.getAccessMode().toLowerCase().indexOf("r") == -1)) {
                if(repo.getNoSignature() != null && !repo.getNoSignature().equalsIgnoreCase("Y")) {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    logger.error("doGet - status 401");
                    if(null != connection) {
                    	connection.close();
                    }
                    return null;
                }
            }

            // now populate the document data
            if(!InfoController.setDocumentData(data, response, connection, docGetDAO.getPlatformId())) {
            	// A false result ends the request here without writing any body.
            	if(null != connection) {
            		connection.close();
            	}
                return null;
            }

            // The connection stays open through loadData and is closed afterwards.
            loadData(request, data, response, connection);

        } catch (Exception ex) {
            // Any exception raised in the try becomes a 500 with the connection closed.
            ex.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.error("doGet - status 500");
            if(null != connection) {
            	connection.close();
            }
            return null;
        }
        logger.info(" doGet - status 200");
        logger.info("Processed docGet Command..");
        if(null != connection) {
        	connection.close();
        }
		return null;
	}
	
	

    /**
     * reads the components of the document from the db and storage and sends them
     * as a multipart body through the http response
     * @param request HttpServletRequest
     * @param data DocData
     * @param response HttpServletResponse
     * @param connection Connection
     * @throws SQLException
     * @throws IOException
     */
    private void loadData(HttpServletRequest request, DocData data, HttpServletResponse response, Connection connection)
	    throws SQLException, IOException {
		logger.info(" loadData");

		// getAllComponents
		String filename = null;
		
		// Returns one row per component of the document in the given content repository; each row
		// becomes one multipart part.
		String existSQL = "SELECT IL_COMPONENT.* FROM IL_COMPONENT INNER JOIN IL_DOCUMENT ON IL_COMPONENT.DOCUMENT_ID=IL_DOCUMENT.DOCUMENT_ID WHERE IL_DOCUMENT.CONTENTREP=? and IL_DOCUMENT.DocumentId=?";
		logger.info(existSQL);
		java.sql.PreparedStatement statement = connection.prepareStatement(existSQL);
		// One 2048-byte buffer is reused for every component copied.
		byte[] buffer = new byte[2048];
		FileInputStream fis = null;
		try {
			statement.setString(1, data.getContRep());
			statement.setString(2, data.getDocId());
			// execute returns false when the first result is an update count rather than rows,
			// which is treated as an error.
			if (!statement.execute()) {
				RuntimeException re = new RuntimeException(
						"Error when running the following statement:\n"
								+ existSQL);
				logger.error(" RuntimeException", re);
				throw re;
			}
			java.sql.ResultSet rs = statement.getResultSet();
			// One output stream carries all parts and is closed only after the final boundary.
			ServletOutputStream sos = response.getOutputStream();
			while (rs.next()) {
				String receivedFileName = rs.getString("COMPONENTID");
				String fileExtension = null;
				// The extension is taken after the last dot, e.g. "scan.v2.exe" gives "exe"; if
				// the exclusion pattern finds a match, the local name becomes "scan.v2.bad".
				if(receivedFileName.contains(".")){
					fileExtension = receivedFileName.substring(receivedFileName.lastIndexOf(".") + 1);
					
					if (DocumentFileUtil.excludeFileExtensions.matcher(fileExtension).find()) {
						fileExtension = "bad";
					}
					// Filesystem-only repositories use contRep + docId + numeric COMPONENT_ID,
					// e.g. "A1", "D7", 42 and "pdf" give "A1D742.pdf"; other repositories keep the
					// component name.
					if(!(FileUtil.isOnlyFileSystem(request,data.getContRep()))){
						filename = receivedFileName.substring(0,receivedFileName.lastIndexOf(".")) + "."+ fileExtension;
					}else{
						filename = data.getContRep() + data.getDocId() + rs.getLong("COMPONENT_ID") + "." + fileExtension;
					}
				}else{
					if(!(FileUtil.isOnlyFileSystem(request,data.getContRep()))){
						filename = receivedFileName;
					}else{
						filename = data.getContRep() + data.getDocId() + rs.getLong("COMPONENT_ID");
					}
				}
				// For non-filesystem repositories this folder only holds the temporary copy
				// fetched from storage.
				String tempDir = FileUtil.getFileSystemLocationFolder(connection,
						data.getContRep());
				String tempFile= tempDir + File.separatorChar + filename;
				
				logger.info("Docget File Name :  "+tempFile);
				// Names whose canonical path resolves outside tempDir are skipped: 404 is set and
				// no part is written.
				if (!isInsideFolder(tempDir, tempFile)) {
					logger.error("File could not be found.");
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					logger.info(GetController.class.getName() +"doGet - status 404");
					continue;
				}
				// In filesystem-only mode a missing file is skipped the same way, and the loop
				// moves to the next component.
				if ((FileUtil.isOnlyFileSystem(request,data.getContRep())) && !new File(tempFile).exists()) {
					logger.error("File could not be found.");
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					logger.info(GetController.class.getName() +"doGet - status 404");
					continue;
				}
				// Part headers are the boundary, then the disposition carrying the stored
				// COMPONENTID rather than the local name, then type, sizes from CSIZE, further row
				// data, status and version. A blank line ends them.
				sos
						.print("--A495ukjfasdfddrg4hztzu898aA0jklmAxcvla12319981147528895\r\n");
				sos
						.print("Content-Disposition: form-data; filename=\""
								+ rs.getString("COMPONENTID") + "\"\r\n");
				sos
						.print("Content-Type: "
								+ (rs.getString("CONTENTTYPE") == null ? ""
										: rs.getString("CONTENTTYPE")) + "\r\n");
				sos.print("X-compId: " + rs.getString("COMPONENTID") + "\r\n");
				sos.print("X-Content-Length: "
						+ rs.getString("CSIZE") + "\r\n");
				sos
						.print("Content-Length: " + rs.getString("CSIZE")
								+ "\r\n");
				ComponentUtil.printSOSDateTime(rs,sos);
				sos.print("X-compStatus: "
						+ rs.getString("STATUS") + "\r\n");
				sos.print("X-pVersion: "
						+ rs.getString("PVERSION") + "\r\n");
				sos.print("\r\n");
				// A failure while copying one component is logged and the loop continues with the
				// next row.
				try{
					
					if ((FileUtil.isOnlyFileSystem(request,data.getContRep()))) {
						fis = new FileInputStream(tempFile);
						int i = -1;
						// read returns -1 at end of file; each chunk writes only the i bytes
						// actually read.
						while ((i = fis.read(buffer)) > -1) {
							sos.write(buffer, 0, i);
						}
						fis.close();
						response.setStatus(HttpServletResponse.SC_OK);
					}else{
						IXamAdapter ixam =  XAMHandler.createXAMAdapter(request,data.getContRep());
						// The XUID is looked up with the computed local filename, so it must match
						// the name used when the component was stored.
						String xuid = docGetDAO.getXUID(data.getContRep(),data.getDocId(),String.valueOf(rs.getLong("COMPONENT_ID")),filename);
						logger.info("XUID retreived : " + xuid);
						if(xuid != null && xuid.length() > 0) {
							// Any stale local copy is removed first so the retrieval writes a
							// fresh file.
							if ((new File(tempFile)).exists())
								(new File(tempFile)).delete();
							if(XAMHandler.retreiveFile(ixam, xuid, tempFile)){
								fis = new FileInputStream(tempFile);
								int i = -1;
								while ((i = fis.read(buffer)) > -1) {
									sos.write(buffer, 0, i);
								}
								fis.close();
								response.getOutputStream().flush();
								response.setStatus(HttpServletResponse.SC_OK);
							}else{
								response.setStatus(HttpServletResponse.SC_NOT_FOUND);
								logger.info(GetController.class.getName() +"doGet - status 404");
							}
						}else{
							logger.error("File could not be fetched from Storage Device.");
							response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							logger.info(GetController.class.getName() +"doGet - status 404");
						}
						// The temporary copy is removed whether or not retrieval succeeded.
						if( (new File(tempFile)).exists()){
						(new File(tempFile)).delete();
						logger.info("Local file" + tempFile + " deleted after storing in Storage Device.");
						}
					}
				}catch(Exception e){
					logger.info("docget error:" + e);
					e.printStackTrace();
				}
			}
			rs.close();

			// The closing boundary with trailing "--" ends the body even when the query returned
			// no rows.
			sos
					.print("--A495ukjfasdfddrg4hztzu898aA0jklmAxcvla12319981147528895--\r\n");
			sos.flush();
			sos.close();
		} catch (Exception ex) {
			logger.error(" RuntimeException", ex);
		} finally {
			if (statement != null) {
				statement.close();
			}

		}
		logger.info(" loadData");
	}

	private static boolean isInsideFolder(String folder, String path) throws IOException {
		// Appending a separator and ensuring a trailing one stops sibling prefixes from matching:
		// base "/data/rep/" does not prefix "/data/rep2/x".
		String basePath = new File(folder + File.separatorChar).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// Canonicalization resolves ".." segments and symbolic links before the prefix test.
		return new File(path).getCanonicalPath().startsWith(basePath);
	}

	public DocGetControllerDAO getDocGetDAO() {
		return docGetDAO;
	}
	
	public void setDocGetDAO(DocGetControllerDAO docGetDAO) {
		this.docGetDAO = docGetDAO;
	}
}
