/*
 * Handles an HTTP delete command that removes either one component or a whole document from a
 * content repository whose content lives in XAM or only on the file system. Each request first
 * increments the delete counter in IL_STATS with SQL in the platform's dialect, then builds a
 * platform query builder and passes it to DocumentUtil and ComponentUtil. It then validates the
 * request, checks that the document exists, applies the signature and delete-protection rules,
 * deletes content from XAM by xuid and from the local folder, and finally calls
 * ComponentUtil.removeRecord. One JDBC connection is opened per request and passed to every
 * helper. The outcome is reported through the response status code, and null is returned as the
 * view.
 */
package com.vallaza.informialink.controller;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.appservices.ComponentUtil;
import com.vallaza.informialink.appservices.DocumentUtil;
import com.vallaza.informialink.dao.DeleteControllerDAO;
import com.vallaza.informialink.data.DeleteData;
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
import com.vallaza.informialink.utils.ThreadFileDeleter;
import com.vallaza.informialink.xam.XAMHandler;
import com.vallaza.xam.IXamAdapter;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Spring controller whose DAO is injected through setDeleteDAO; handleRequestInternal dereferences
 * deleteDAO at once, so the setter must have run before the first request.
 */
public class DeleteController extends AbstractController {

	Logger logger;
	/**
	 * Static, so one lock is shared by every instance of this controller; it serializes the
	 * exists-then-delete check on a single component's local file.
	 */
	static Object deleteLock;
	/**
	 * Platform names compared case-insensitively with the platform bean's name; any other name
	 * falls through to the Oracle-style code paths.
	 */
	public static final String MICROSOFT_SQL_SERVER = "MICROSOFT_SQL_SERVER";
	public static final String DB2_ADAPTER = "DB2_ADAPTER";
	/**
	 * Supplies the JDBC template for connections, the platform id, and the xuid lookup for a
	 * stored component.
	 */
	DeleteControllerDAO deleteDAO;

	public DeleteControllerDAO getDeleteDAO() {
		return deleteDAO;
	}

	public void setDeleteDAO(DeleteControllerDAO deleteDAO) {
		this.deleteDAO = deleteDAO;
	}

	static {
		// Created once when the class loads, before any request can synchronize on it.
		deleteLock = new Object();
	}

	public DeleteController(){
		logger = Logger.getLogger(DeleteController.class);
	}

	/**
	 * Returns null on every path; the HTTP status set on the response is the only result, e.g. 400
	 * invalid request, 401 signature or protection failure, 404 missing document, component or
	 * content, 500 lookup or delete error, 200 success.
	 */
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		logger.info("\n\nProcessing delete Command: " + request.getMethod());
		logger.info("URL: " + request.getRequestURL());

		logger.info("doGet");
		// The four statement strings are built before the platform is checked, and one of them is
		// chosen after the stats row is read.
		String accessDate,accessTime,msSubsequentAccess="",orclsubsequentAccess="",msFirstAccess="",orclFirstAccess="";
		DeleteData data = new DeleteData();
		// Fills the DeleteData from the request parameters; its fields (docId, compId, contRep,
		// secKey, accessMode) drive every later step.
		data.setData(request, data);
		QueryBuilder qb = null;

		Connection connection = null;
		try{

			// The connection is shared by the stats update and all DocumentUtil, ComponentUtil and
			// FileUtil calls below, and is closed by the return paths.
			connection = deleteDAO.getAmJdbcTemplate().getDataSource().getConnection();

			logger.info("connection is : " + (connection==null));
		    // The platform bean is looked up by id through the bean factory; its name selects both
		    // the stats SQL dialect and the query builder class.
		    PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO");
			PlatformBean platformBean = platformDAO.getPlatformDetails(deleteDAO.getPlatformId());

			String platformName = platformBean.getPlatformName();
			// The stats table is read as a single row with ID 1; if that row does not exist, no
			// counter is updated.
			String selectQuery = "SELECT * FROM IL_STATS WHERE ID = 1";
			accessDate = DateUtil.getDate();
			accessTime = DateUtil.getTime();

			// SQL Server form used once startup values are set: it only increments ST_DELETE and
			// refreshes the last-access time and date.
			msSubsequentAccess = "UPDATE IL_STATS SET ST_DELETE=ST_DELETE+1" +
					",LASTACCESSTIME=CONVERT(CHAR(8),'"+accessTime+"',8)"+
					",LASTACCESSDATE=CONVERT(CHAR(10),'"+accessDate+"',10) WHERE ID = 1";

			// SQL Server form for the first access ever recorded: it also stamps STARTUPTIME and
			// STARTUPDATE with the current values.
			msFirstAccess = "UPDATE IL_STATS SET ST_DELETE=ST_DELETE+1" +
					",STARTUPTIME=CONVERT(CHAR(8),'"+accessTime+"',8)"+
					",STARTUPDATE=CONVERT(CHAR(10),'"+accessDate+"',10)"+
					", LASTACCESSTIME=CONVERT(CHAR(8),'"+accessTime+"',8)"+
					",LASTACCESSDATE=CONVERT(CHAR(10),'"+accessDate+"',10) WHERE ID = 1";

			// Oracle-style form using to_date with hh24:mi:ss and yyyy-mm-dd; DateUtil's strings
			// must match these masks.
			orclsubsequentAccess="UPDATE IL_STATS SET ST_DELETE=ST_DELETE+1" +
					",LASTACCESSTIME=to_date('"+accessTime+"','hh24:mi:ss')"+
					",LASTACCESSDATE=to_date('"+accessDate+"','yyyy-mm-dd') WHERE ID = 1";

			orclFirstAccess="UPDATE IL_STATS SET ST_DELETE=ST_DELETE+1" +
					",STARTUPTIME=to_date('"+accessTime+"','hh24:mi:ss')"+
					",STARTUPDATE=to_date('"+accessDate+"','yyyy-mm-dd')"+
					", LASTACCESSTIME=to_date('"+accessTime+"','hh24:mi:ss')"+
					",LASTACCESSDATE=to_date('"+accessDate+"','yyyy-mm-dd') WHERE ID = 1";

			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(selectQuery);

			// A first access is recognised only when both STARTUPTIME and STARTUPDATE are null; if
			// either is set, the subsequent form runs and startup values stay unchanged.
			if(resultSet.next()){
				// Only SQL Server gets the CONVERT statements; DB2 and every other platform name
				// use the to_date statements.
				if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)){
					if(resultSet.getTime("STARTUPTIME")==null && resultSet.getDate("STARTUPDATE")==null){
						statement.executeUpdate(msFirstAccess);
					}else{
						statement.executeUpdate(msSubsequentAccess);
					}
				}else{
					if(resultSet.getTime("STARTUPTIME")==null && resultSet.getDate("STARTUPDATE")==null){
						statement.executeUpdate(orclFirstAccess);
					}else{
						statement.executeUpdate(orclsubsequentAccess);
					}
				}
				// The update is committed explicitly, so it persists even if the delete itself
				// later fails or the request proves invalid.
				connection.commit();
				logger.info("Adding Stats");
			}
			statement.close();

			// The same builder instance is handed to both utilities, so later document and
			// component queries in this request use the chosen dialect.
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
		}
		catch(Exception ie){
			// Any failure in the stats update or builder setup is only printed; the request
			// continues with whatever connection and builder were obtained.
			ie.printStackTrace();
		}

		// Validation runs after the stats update, so invalid requests are still counted in
		// ST_DELETE.
		if (data.invalid()) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.error("doGet - status 400");
			if(null != connection) connection.close();
			return null;
		}

		try {
			// getDocumentID returns -1 for an unknown document, which becomes a 404; an
			// SQLException here is printed and the delete goes on.
			if (DocumentUtil.getDocumentID(data,connection) == -1) {

				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				logger.error("doGet - status 404");
				if(null != connection) connection.close();
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// A compId present means one component is deleted; otherwise the whole document and every
		// component are deleted.
		if (data.getCompId() != null) {

			//COMPONENT DELETE
			long componentid = 0;
			try {
				String docProt = DocumentUtil.getDocProt(data.getDocId(),connection);
				// START SIGN
				RepositoryConfig rc = new RepositoryConfig().getInstance(request.getSession().getServletContext());
				Repository repo = rc.getRepository(data.getContRep());

				// A non-blank secKey must pass SecurityFilter.wrongSecKey, otherwise the request
				// gets 401 before protection is checked.
				if(data.getSecKey() != null && !data.getSecKey().trim().equals("")){
					SecurityFilter secFilter = new SecurityFilter();
					if(secFilter.wrongSecKey(request)){
						response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
						logger.error("doGet - status 401");
						if(null != connection) connection.close();
						return null;
					}
				}

				//if doc is delete-protected and the request is unsigned or its access mode does not allow delete.
				if (docProt.indexOf("d") > -1 && 
						(data.getSecKey() == null || data.getSecKey().trim().equals("") || data.getAccessMode().toLowerCase().indexOf("d") == -1) && 
						repo.getNoSignature() != null && 
						!repo.getNoSignature().equalsIgnoreCase("Y")) {
					// Example: docProt "rd" with a blank secKey and repository noSignature "N"
					// gives 401; with noSignature "Y" or null, the same request is allowed to go
					// on.
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					logger.error("doGet - status 401");
					if(null != connection) connection.close();
					return null;
				}
				// END SIGN
				componentid = ComponentUtil.getComponentId(data.getContRep(),
						data.getDocId(), data.getCompId(),connection);

				// Component not found
				if (componentid == -1) {
					// -1 from getComponentId means the component is not stored under this
					// repository and document.
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					logger.error("doGet - status 404");
					if(null != connection) connection.close();
					return null;
				}
			} catch (SQLException ex1) {
				ex1.printStackTrace();
				logger.error("SQLException", ex1);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				logger.error("doGet - status 500");
				if(null != connection) connection.close();
				return null;
			} catch (Exception ex1) {
				ex1.printStackTrace();
				logger.error("SQLException", ex1);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				logger.error("doGet - status 500");
				if(null != connection) connection.close();
				return null;
			}

			String filename = null;
			try {

				// Example: compId "scan.pdf" gives "scan.pdf" for XAM repositories, and for
				// file-system-only repository "A1", doc "D7", component 42 gives "A1D742.pdf".
				String receivedFileName = data.getCompId();
				String fileExtension = null;
				if (receivedFileName.contains(".")) {
					fileExtension = receivedFileName.substring(receivedFileName.lastIndexOf(".") + 1);
					// An extension matched by the exclusion pattern is replaced by "bad", so the
					// name looked up and deleted ends in ".bad".
					if(DocumentFileUtil.excludeFileExtensions.matcher(fileExtension).find() ){
						fileExtension = "bad"; 
					}
					if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
						filename = receivedFileName.substring(0, receivedFileName
								.lastIndexOf("."))
								+ "." + fileExtension;
					} else {
						// File-system-only storage names files by repository, document id and
						// numeric component id concatenated with no separator.
						filename = data.getContRep() + data.getDocId()
								+ componentid
								+ "." + fileExtension;
					}

				} else {
					if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
						filename = receivedFileName;
					} else {
						filename = data.getContRep() + data.getDocId()
								+ componentid;
					}
				}
			} catch (Exception ex2) {
				logger.error("Exception", ex2);
			}
			logger.info("file name : "+filename);

			// Delete the component from XAM when it is used, and remove
			// any copy of the file from the file system folder.
			String tempDir = FileUtil.getFileSystemLocationFolder(connection,data.getContRep());
			// tempFile is the local copy in the repository folder; a compId such as "../x" can
			// resolve outside that folder.
			String tempFile = tempDir + File.separatorChar + filename;
			// A name that resolves outside the repository folder is rejected with 400 before any
			// XAM or file deletion.
			if (!isWithinFolder(tempDir, tempFile)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				logger.error("doGet - status 400");
				if(null != connection) connection.close();
				return null;
			}

			// The xuid is looked up before the storage mode is known; only the XAM branch uses it.
			String xuid = deleteDAO.getXUID(data.getContRep(), data.getDocId(),componentid, filename);
			logger.info("Deleting ... " + xuid);

			try {
				if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
					IXamAdapter ixam = XAMHandler.createXAMAdapter(request, data.getContRep());
					// A null xuid or one XAM no longer holds gives 404, and the local copy is left
					// untouched.
					if (xuid != null && XAMHandler.exists(ixam, xuid)) {
						XAMHandler.delete(ixam, xuid);
						logger.info("File Deleted in VIM.. ");
						// After the XAM delete, a missing local copy is not an error; it is only
						// deleted if present.
						File f = new File(tempFile);
						synchronized (deleteLock) {
							if (f.exists()) { // does the tempFile exists ?
								// If the delete fails now, a ThreadFileDeleter is started for the
								// same file and the request still succeeds.
								if (!f.delete()) { // try delete it . If it
									// fails start the thread
									ThreadFileDeleter tfd = new ThreadFileDeleter(
											f);
									tfd.start();
								}
							}
						}
					} else {
						response.setStatus(HttpServletResponse.SC_NOT_FOUND);
						logger.error("doGet - status 404");
						if(null != connection) connection.close();
						return null;
					}
				} else {
					// With file-system-only storage the local file is the content itself, so its
					// absence is a 404.
					File f = new File(tempFile);
					synchronized (deleteLock) {
						if (f.exists()) { // does the tempFile exists ?
							if (!f.delete()) { // try delete it . If it fails
								// start the thread
								ThreadFileDeleter tfd = new ThreadFileDeleter(f);
								tfd.start();
							}
						} else {
							response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							logger.error("doGet - status 404");
							if(null != connection) connection.close();
							return null;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.error("Exception", ex);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				logger.error("doGet - status 500");
				if(null != connection) connection.close();
				return null;
			}

			// The 200 is set before removeRecord runs, and a failure there replaces it with 500.
			response.setStatus(HttpServletResponse.SC_OK);
			try {
				// The database record is removed only after the content is deleted, so a failed
				// content delete leaves the record in place.
				ComponentUtil.removeRecord(data, response,connection);
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.error("Exception", ex);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				logger.info("doGet - status 500");
				if(null != connection) connection.close();
				return null;
			}
			logger.info("doGet - status response.SC_OK //200");

		}

		else {
			//DOCUMENT Delete
			try {
				// The document path applies the same secKey and delete-protection checks as the
				// component path; any exception here gives 500.
				String docProt = DocumentUtil
				.getDocProt(data.getDocId(),connection);
				// START SIGN
				RepositoryConfig rc = new RepositoryConfig().getInstance(request
						.getSession().getServletContext());

				Repository repo = rc.getRepository(data.getContRep());

				if(data.getSecKey() != null && !data.getSecKey().trim().equals("")){
					SecurityFilter secFilter = new SecurityFilter();
					if(secFilter.wrongSecKey(request)){
						response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
						logger.error("doGet - status 401");
						if(null != connection) connection.close();
						return null;
					}
				}
				
				//if doc is delete-protected and the request is unsigned or its access mode does not allow delete.
				if (docProt.indexOf("d") > -1 &&
						(data.getSecKey() == null || data.getSecKey().trim().equals("") || data.getAccessMode().toLowerCase().indexOf("d") == -1) &&
						repo.getNoSignature() != null &&
						!repo.getNoSignature().equalsIgnoreCase("Y")) {
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					logger.error("doGet - status 401");
					if(null != connection) connection.close();
					return null;
				}
				// END SIGN
			} catch (Exception ex1) {
				ex1.printStackTrace();
				logger.error("SQLException", ex1);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				logger.error("doGet - status 500");
				if(null != connection) connection.close();
				return null;
			}
			
			Vector<Long> componentIds;

			try {
				// Every component id of the document is loaded before anything is deleted.
				componentIds = ComponentUtil.getComponentIds(data.getContRep(), data
						.getDocId(),connection);
			} catch (SQLException ex1) {
				ex1.printStackTrace();
				logger.error("SQLException", ex1);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				logger.error("doGet - status 500");
				if(null != connection) connection.close();
				return null;
			} catch (Exception ex1) {
				ex1.printStackTrace();
				logger.error("SQLException", ex1);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				logger.error("doGet - status 500");
				if(null != connection) connection.close();
				return null;
			}

			logger.info("v.size()=" + componentIds.size());

			// Delete every component of the document from XAM; the files on
			// the file system are removed afterwards.
			Iterator<Long> iter = componentIds.iterator();

			// nb only numbers the components in the log, starting at 1.
			int nb = 0;
			String filename;
			while (iter.hasNext()) {
				
				long componentid = iter.next();
				
				logger.info(++nb + ".id=" + componentid);
				filename = null;
				try {
					// Unlike the component path, the stored file name comes from the database, not
					// from the request; the same extension and naming rules follow.
					String receivedFileName = ComponentUtil.getComponentFileName(componentid,connection);
					String fileExtension = null;
					if (receivedFileName.contains(".")) {
						fileExtension = receivedFileName.substring(receivedFileName.lastIndexOf(".") + 1);
						if(DocumentFileUtil.excludeFileExtensions.matcher(fileExtension).find() ){
							fileExtension = "bad"; 
						}
						if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
							filename = receivedFileName.substring(0, receivedFileName.lastIndexOf(".")) + "." + fileExtension;
						} else {
							filename = data.getContRep() + data.getDocId() + componentid + "." + fileExtension;
						}

					} else {
						if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
							filename = receivedFileName;
						} else {
							filename = data.getContRep() + data.getDocId() + componentid;
						}
					}

				} catch (SQLException ex2) {
					logger.error("SQLException", ex2);
				}
				logger.info(filename);

				try {

					// if the repository is not file system only, look up the xuid
					// and delete the component from XAM.
					if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {

						IXamAdapter ixam = XAMHandler.createXAMAdapter(request, data.getContRep());
						// In XAM mode, the first component whose xuid is missing gives 404 and
						// ends the loop; components deleted from XAM before it stay deleted.
						String xuid = deleteDAO.getXUID(data.getContRep(), data.getDocId(),componentid, filename);

						if (xuid != null && XAMHandler.exists(ixam, xuid)) {
							XAMHandler.delete(ixam, xuid);
						} else {
							response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							logger.error("doGet - status 404");
							if(null != connection) connection.close();
							return null;
						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					logger.error("Exception", ex);
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					logger.error("doGet - status 500");
					if(null != connection) connection.close();
					return null;
				}
			}
			

			// Local files are removed in one pass after the loop, in both storage modes, using
			// DocumentFilter built from repository plus document id.
			String parentPath = FileUtil.getFileSystemLocationFolder(connection,data.getContRep());
			if (parentPath != null) {
				logger.info(parentPath);
				File f = new File(parentPath);
				// Example: repository "A1" and doc "D7" give "A1D7", the same prefix the
				// file-system naming above uses for each component's file.
				String shortFilename = data.getContRep() + data.getDocId();
				logger.info(shortFilename);
				File[] files = f.listFiles(new DocumentFilter(shortFilename));
				for (int i = 0; i < files.length; i++) { // delete each file; start a
					// thread for those that cannot be deleted now
					logger.info("Deleting " + files[i].getPath());
					// Files that cannot be deleted now are handed to a ThreadFileDeleter each, and
					// the response still reports success.
					if (!files[i].delete()) {
						ThreadFileDeleter tfd = new ThreadFileDeleter(files[i]);
						tfd.start();
					}
				}
			}
			response.setStatus(HttpServletResponse.SC_OK);

			try {
				ComponentUtil.removeRecord(data, response,connection);
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.error("Exception", ex);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				logger.error("doGet - status 500");
				if(null != connection) connection.close();
				return null;
			}
		}

		logger.info("\n\nProcessed delete Command!!\n\n");
		// Normal completion closes the shared connection here.
		if(null != connection) connection.close();
		return null;		
	}

	/**
	 * Canonical paths resolve "." and ".." and symbolic links before the prefix check.
	 */
	private static boolean isWithinFolder(String folder, String path) throws IOException {
		String base = new File(folder + File.separatorChar).getCanonicalPath();
		// The trailing separator stops a sibling folder from passing as inside: with base
		// "/data/rep/", the path "/data/rep2/f" fails, while without it "/data/rep" would match.
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		// Example: folder "/data/rep" and path "/data/rep/../x" resolve to "/data/x", which does
		// not start with "/data/rep/", so the result is false.
		return new File(path).getCanonicalPath().startsWith(base);
	}

}
