/*
 * Accepts a multipart upload carrying components of one or more documents, creates each new
 * document and its components in the database, and writes each component's bytes to a folder.
 * Unless the content repository is file-system only, the bytes also go to a XAM store.
 * handleRequestInternal first bumps the IL_STATS counter row, then checks the request, the
 * security key and the component-count header, and then walks the parsed file items.
 * processDocument, processComponent and handleFileStorage all work on the caller's connection, and
 * each item's work is committed or rolled back on it. A per-document status line is collected into
 * a text body that is written to the response.
 */
package com.vallaza.informialink.controller;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.ComponentFactory;
import com.vallaza.informialink.ComponentFileItem;
import com.vallaza.informialink.appservices.ComponentUtil;
import com.vallaza.informialink.appservices.DocumentUtil;
import com.vallaza.informialink.dao.MCreateControllerDAO;
import com.vallaza.informialink.data.CreateData;
import com.vallaza.informialink.data.MCreateData;
import com.vallaza.informialink.dbutils.QueryBuilder;
import com.vallaza.informialink.dbutils.QueryBuilderDB2;
import com.vallaza.informialink.dbutils.QueryBuilderFactory;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/*
 * Handles multipart/form-data request and creates a new document. Also
 * store component into the repository.
 */
public class MCreateController extends AbstractController {
	Logger logger =  Logger.getLogger(MCreateController.class);
	public static final String MICROSOFT_SQL_SERVER = "MICROSOFT_SQL_SERVER";
	public static final String DB2_ADAPTER = "DB2_ADAPTER";
	/**
	 * Request header giving the number of components; a value of "0" ends the request before any
	 * parsing and leaves the status unset.
	 */
	public static final String NBCOMPS = "x-numbercomps";

	/**
	 * Supplies the JDBC data source and platform id and records XAM storage; every method
	 * dereferences it, so setMcreateDAO must run before any request is handled.
	 */
	MCreateControllerDAO mcreateDAO;

	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		/*
		 * The implementation never returns a ModelAndView instance; the body is
		 * written directly to the response.
		 */
		logger.info("\nProcessing MCreate Command\n\n");
		logger.info("URL: " + request.getRequestURL());

		CreateData data = new MCreateData();
		data.setData(request);

		QueryBuilder qb=null;
		Connection connection=null;
		Integer platformId = 0;
		
		// Statistics and query-builder setup share one try whose exceptions are only printed, so
		// the request goes on even if this block fails part way.
		try{
			 connection = mcreateDAO.getAmJdbcTemplate().getDataSource().getConnection();
			 platformId=mcreateDAO.getPlatformId();

			 PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO");
			 PlatformBean platformBean = platformDAO.getPlatformDetails(mcreateDAO.getPlatformId());
			 String platformName = platformBean.getPlatformName();

			logger.info("connection is : "+(connection==null)+", platform Id : "+platformId);

			// IL_STATS is read and updated only at its row with ID 1, which counts MCreate calls.
			String selectQuery = "SELECT * FROM IL_STATS WHERE ID = 1";

			//add stats
			String accessDate = DateUtil.getDate();
			String accessTime = DateUtil.getTime();

			// SQL Server forms use CONVERT with styles 8 and 10; the first-access form also stamps
			// STARTUPTIME and STARTUPDATE.
			String msSubsequentAccess = "UPDATE IL_STATS SET ST_MCREATE=ST_MCREATE+1" +
					",LASTACCESSTIME=CONVERT(CHAR(8),'" +accessTime+"',8)" +
					",LASTACCESSDATE=CONVERT(CHAR(10),'" +accessDate+"',10) "+
					"WHERE ID = 1" ;

			String msFirstAccess = "UPDATE IL_STATS SET ST_MCREATE=ST_MCREATE+1"+
					",STARTUPTIME=CONVERT(CHAR(8),'" +accessTime+"',8)"+
					",STARTUPDATE=CONVERT(CHAR(10),'" +accessDate+"',10)"+
					", LASTACCESSTIME=CONVERT(CHAR(8),'" +accessTime+"',8)" +
					",LASTACCESSDATE=CONVERT(CHAR(10),'" +accessDate+"',10) "+
					"WHERE ID = 1" ;

			// Oracle forms use to_date with 24-hour time and year-month-day masks; they are chosen
			// for every platform name other than MICROSOFT_SQL_SERVER, DB2_ADAPTER included.
			String orclsubsequentAccess = "UPDATE IL_STATS SET ST_MCREATE=ST_MCREATE+1" +
					",LASTACCESSTIME=to_date('" +accessTime+"','hh24:mi:ss')" +
					",LASTACCESSDATE=to_date('" +accessDate+"','yyyy-mm-dd') "+
					"WHERE ID = 1" ;

			String orclFirstAccess = "UPDATE IL_STATS SET ST_MCREATE=ST_MCREATE+1"+
					",STARTUPTIME=to_date('" +accessTime+"','hh24:mi:ss')"+
					",STARTUPDATE=to_date('" +accessDate+"','yyyy-mm-dd')"+
					", LASTACCESSTIME=to_date('" +accessTime+"','hh24:mi:ss')" +
					",LASTACCESSDATE=to_date('" +accessDate+"','yyyy-mm-dd') "+
					"WHERE ID = 1" ;


			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(selectQuery);

			if(resultSet.next()) {

				if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)){
					// Only when both startup fields are null is the row treated as never accessed;
					// if either is set, only the last-access fields change.
					if (resultSet.getTime("STARTUPTIME") == null&&resultSet.getDate("STARTUPDATE") == null){
						statement.executeUpdate(msFirstAccess);
					}else{
						statement.executeUpdate(msSubsequentAccess);
					}
				}else{
					if (resultSet.getTime("STARTUPTIME") == null&&resultSet.getDate("STARTUPDATE") == null){
						statement.executeUpdate(orclFirstAccess);
					}else{
						statement.executeUpdate(orclsubsequentAccess);
					}
				}
			
			connection.commit();
			logger.info("Adding Stats");
			}
			statement.close();

			// The builder is handed to DocumentUtil and ComponentUtil, which keep it for their
			// later calls.
			qb = QueryBuilderFactory.getQueryBuilderForPlatform(platformId);
			DocumentUtil.initQB(qb);
			ComponentUtil.initQB(qb);



		}catch(Exception e){
			e.printStackTrace();
		}

		// A malformed request gets 400 and returns before the response writer is touched, so its
		// body is empty.
		if (data.invalid()) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.info("doPost - status " + HttpServletResponse.SC_BAD_REQUEST);
			if(connection != null)	connection.close();
			return null;
		}

		StringBuffer body = new StringBuffer();

		FileUpload fub = new FileUpload(new ComponentFactory(request));

		try {
			long document_id = -1;
			String documentID = "";

			// The repository is looked up by the content repository name taken from the request.
			RepositoryConfig rc = new RepositoryConfig().getInstance(request.getSession().getServletContext());
			Repository repo = rc.getRepository(data.getContRep());

			if (data.getSecKey() != null && !data.getSecKey().trim().equals("")) {
				// verify seckey
				SecurityFilter secFilter = new SecurityFilter();
				if (secFilter.wrongSecKey(request)) {
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					logger.info("doPost - status " + HttpServletResponse.SC_UNAUTHORIZED);
					if(connection != null)	connection.close();
					return null;
				}
			}

			// Rejects with 401 when the repository demands signatures (noSignature set and not
			// "Y") and the request has no key or its access mode lacks "c"; e.g. a blank key with
			// noSignature "N" is refused, while noSignature null lets it through. These returns
			// sit inside the try, so the finally still writes the (empty) body.
			if ((data.getSecKey() == null || data.getSecKey().trim().equals("") || data.getAccessMode().toLowerCase().indexOf("c") == -1)
					&& (repo.getNoSignature() != null && !repo.getNoSignature().equalsIgnoreCase("Y"))) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				logger.info("doPost - status " + HttpServletResponse.SC_UNAUTHORIZED);
				if(connection != null)	connection.close();
				return null;
			}

			logger.info("request.getHeader(NBCOMPS) : "+request.getHeader(NBCOMPS));
			if ((request.getHeader(NBCOMPS) != null) && ("0".equals(request.getHeader(NBCOMPS).trim()))) {
				logger.info("doPost");
				if(connection != null)	connection.close();
				return null;
			}

			List fileItems = fub.parseRequest(request);
			int i = 0;
			boolean skipDocument = false;
			int errors=0;
			int alreadyExists=0;
			// documentID holds the docId of the last item handled, and isjustcreated marks that
			// this docId was created in this request, so its later components are attached rather
			// than reported as existing.
			boolean isjustcreated=false;
			for (Iterator iter = fileItems.iterator(); iter.hasNext(); i++) {
				ComponentFileItem fi = (ComponentFileItem)iter.next();
				if (!fi.isFormField()) {
					data.setDocId(fi.getDocId());
					// A new docId clears the flag, so the existence check below decides afresh.
					if(isjustcreated && !documentID.equals(fi.getDocId()))
						{
						isjustcreated=false;
						}
					// -1 means no document with this docId is in the database yet.
					if(DocumentUtil.getDocumentID(data,connection)==-1)
					{

							isjustcreated=true;
						try{

							// Order matters: the document id is needed for the component row, and
							// the component id names the stored file; document_id is kept for
							// later components of the same docId.
							document_id = processDocument(data,connection);
							long component_id = processComponent(data,fi,document_id,connection);
							handleFileStorage(connection, request, fi, data, component_id);
							documentID = fi.getDocId();
							body.append("docId=\"" + fi.getDocId() + "\";" + "retCode=\"" + HttpServletResponse.SC_CREATED + "\";"
									+ "errorDescription=\"Document created successfuly\"" + ";\n");
						} catch (SQLException ex1) {
							ex1.printStackTrace();
							logger.error("SQLException",ex1);
							// The error line is added only when the docId differs from the last
							// one handled; the rollback also removes the document row, and
							// continue skips the commit.
							if(!documentID.equals(fi.getDocId()))
								body.append("docId=\"" + fi.getDocId() + "\";" + "retCode=\"" + HttpServletResponse.SC_INTERNAL_SERVER_ERROR + "\";"
										+ "errorDescription=\"Internal Server Error\"" + ";\n");
								errors++;
								connection.rollback();
								logger.info("rollback after exception");
								continue;
						}
						// Commits the document, component and file record together once all three
						// steps succeed.
						connection.commit();

					}
					else
					{
						// A document that existed before this request gets one 403 line per docId,
						// but alreadyExists counts every one of its components.
						if(!isjustcreated)
						{
							//has already existed
							if(!documentID.equals(fi.getDocId()))
								body.append("docId=\"" + fi.getDocId() + "\";" + "retCode=\"" + HttpServletResponse.SC_FORBIDDEN + "\";"
										+ "errorDescription=\"the document already exists\"" + ";\n");
							alreadyExists++;
							documentID = fi.getDocId();
						}
						else
						{
							try{
								// Adds another component to the document created earlier in this
								// loop, reusing its document_id.
								long component_id = processComponent(data,fi,document_id,connection);
								handleFileStorage(connection, request, fi, data, component_id);
							} catch (SQLException ex1) {
								ex1.printStackTrace();
								logger.error("SQLException",ex1);
								if(!documentID.equals(fi.getDocId()))
									body.append("docId=\"" + fi.getDocId() + "\";" + "retCode=\"" + HttpServletResponse.SC_INTERNAL_SERVER_ERROR + "\";"
											+ "errorDescription=\"Internal Server Error\"" + ";\n");
								errors++;
								connection.rollback();
								logger.info("rollback after exception");
								continue;
							}
							connection.commit();
						}
					}


				} else {
					// Form fields carry no component; they only commit what is pending on the
					// connection.
					connection.commit();
				}
			}
			// Errors win over existing documents; e.g. one failed item and two existing ones yield
			// 500.
			if(errors>0)
			{
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				logger.info("status is set to "+HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			else if(alreadyExists>0)
			{
				// 250 is not a standard HTTP code; here it means no item failed but some documents
				// already existed.
				response.setStatus(250);
				logger.info("status is set to "+250);
			}
			else
			{
				response.setStatus(HttpServletResponse.SC_CREATED);
				logger.info("status is set to "+HttpServletResponse.SC_CREATED);
			}
			logger.info("doPost");
			logger.info("BODY: " + body.toString());
			if(connection != null)	connection.close();
			return null;

		} catch (Throwable ex) {
			ex.printStackTrace();
			logger.error("Throwable",ex);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.info("status is set to "+HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Runs for every exit from the try, including the early 401 and zero-component
			// returns.
			response.getWriter().write(body.toString());
		}

		logger.info("\nProcessed mCreate Command!!\n\n");

		if(connection != null)	connection.close();	
		return null;
	}

	/**
	 * Fills compId, content length and content type on the shared data object, then inserts the
	 * component row through ComponentUtil.addData; a negative id becomes an SQLException so the
	 * caller rolls back.
	 */
	public long processComponent(CreateData data, ComponentFileItem fi, long document_id,Connection connection) throws SQLException {
		QueryBuilder qb = null;
		Integer platformId=mcreateDAO.getPlatformId();

		logger.info("connection is : "+(connection==null)+", platform Id : "+platformId);

		PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO");
		PlatformBean platformBean = platformDAO.getPlatformDetails(platformId);
		String platformName = platformBean.getPlatformName();

		// Picks the builder by platform name: MICROSOFT_SQL_SERVER, DB2_ADAPTER, or Oracle for any
		// other name, and re-initialises both utilities with it.
		if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)){
			qb = new QueryBuilderMSSQL();
			DocumentUtil.initQB(qb);
			ComponentUtil.initQB(qb);
		}
		else if(platformName.equalsIgnoreCase(DB2_ADAPTER)){
			qb = new QueryBuilderDB2();
			DocumentUtil.initQB(qb);
			ComponentUtil.initQB(qb);
		}
		else{
			qb = new QueryBuilderOracle();
			DocumentUtil.initQB(qb);
			ComponentUtil.initQB(qb);
		}
		data.setCompId(fi.getXcompID());
		// Without a Content-Disposition the stored length is the declared size plus 2, e.g. " 100
		// " gives 102; a non-numeric size throws NumberFormatException, which the caller's
		// SQLException handler does not catch.
		if(fi.getContentDisposition()==null)
		{
			data.setContentLength(2+Integer.parseInt(fi.getCompSize().trim()));
		}
		else
		{
			data.setContentLength(Integer.parseInt(fi.getCompSize().trim()));
		}
		data.setContentType(fi.getContentType());
		long component_id = ComponentUtil.addData(data,document_id,connection);
		if (component_id < 0)
			throw new SQLException("the component could not be stored");
		return component_id;
	}

	/**
	 * Re-initialises the utilities' query builders for the platform, then inserts the document row
	 * and returns the id that DocumentUtil.storeDocument gives back.
	 */
	public long processDocument(CreateData data,Connection connection) throws SQLException {
		QueryBuilder qb = null;
		Integer platformId=mcreateDAO.getPlatformId();

		logger.info("connection is : "+(connection==null)+", platform Id : "+platformId);

		 PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO");
		 PlatformBean platformBean = platformDAO.getPlatformDetails(platformId);
		 String platformName = platformBean.getPlatformName();

		if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)){
			qb = new QueryBuilderMSSQL();
			DocumentUtil.initQB(qb);
			ComponentUtil.initQB(qb);
		}
		else if(platformName.equalsIgnoreCase(DB2_ADAPTER)){
			qb = new QueryBuilderDB2();
			DocumentUtil.initQB(qb);
			ComponentUtil.initQB(qb);
		}
		else{
			qb = new QueryBuilderOracle();
			DocumentUtil.initQB(qb);
			ComponentUtil.initQB(qb);
		}
		return DocumentUtil.storeDocument(data,connection);
	}

	/**
	 * Derives a file name from the component id and writes the component bytes under the
	 * repository's folder, recording the XAM id when the repository is not file-system only.
	 */
	public void handleFileStorage(Connection connection, HttpServletRequest request, ComponentFileItem fi, CreateData data,
	                              long componentid) throws Exception {
		QueryBuilder qb = null;
		Integer platformId = mcreateDAO.getPlatformId();

		logger.info("connection is : " + (connection == null) + ", platform Id : " + platformId);

		PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
		PlatformBean platformBean = platformDAO.getPlatformDetails(platformId);
		String platformName = platformBean.getPlatformName();

		if (platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER)) {
			qb = new QueryBuilderMSSQL();
			DocumentUtil.initQB(qb);
			ComponentUtil.initQB(qb);
		} else if (platformName.equalsIgnoreCase(DB2_ADAPTER)) {
			qb = new QueryBuilderDB2();
			DocumentUtil.initQB(qb);
			ComponentUtil.initQB(qb);
		} else {
			qb = new QueryBuilderOracle();
			DocumentUtil.initQB(qb);
			ComponentUtil.initQB(qb);
		}

		String receivedFileName = data.getCompId();
		String fileExtension = null;
		String filename = null;
		// The extension is the text after the last dot, replaced by "bad" when it matches the
		// excluded pattern; e.g. "report.v1.pdf" keeps name "report.v1.pdf" for XAM, or becomes
		// contRep+docId+componentid+".pdf", such as "A1D742.pdf", for file-system-only
		// repositories.
		if (receivedFileName.contains(".")) {
			fileExtension = receivedFileName.substring(receivedFileName.lastIndexOf(".") + 1);
			if (DocumentFileUtil.excludeFileExtensions.matcher(fileExtension).find()) {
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

		// The target folder is read from the database for this content repository.
		String tempDir = FileUtil.getFileSystemLocationFolder(connection, data.getContRep());

		String tempFile = tempDir + File.separatorChar + filename;

		// Rejects names such as "../x" whose canonical path falls outside the folder.
		if (!isInsideFolder(new File(tempDir + File.separatorChar), new File(tempFile))) {
			throw new IOException("Invalid component file name: " + filename);
		}

		String xuid = "";

		// An existing file of the same name is deleted before the new one is written.
		if (new File(tempFile).exists()) {
			new File(tempFile).delete();
		}

		// For XAM storage the bytes are first written to the file, then stored with no custom
		// attributes, and the returned id is recorded with repository, docId, component id and
		// file name.
		if (!FileUtil.isOnlyFileSystem(request, data.getContRep())) {

			IXamAdapter ixam = XAMHandler.createXAMAdapter(request, data.getContRep());

			Map<String, String> customAttrs = new HashMap<String, String>();

			DocumentFileUtil.writeDocumentAsStream(tempFile, fi.getInputStream());

			xuid = ixam.storeFile(fi.getInputStream(), tempFile, customAttrs);

			logger.info("filename : " + filename + ", stored with id : " + xuid);

			mcreateDAO
					.processTransaction(data.getContRep(), data.getDocId(), String.valueOf(componentid), filename, xuid);

		} else {

			DocumentFileUtil.writeDocumentAsStream(tempFile, fi.getInputStream());
		}

	}

	/**
	 * A trailing separator is added before the prefix test so that a folder "/data/rep" does not
	 * accept "/data/rep2/x".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	 public MCreateControllerDAO getMcreateDAO() {
	 return mcreateDAO;
	 }

	 /**
	  * Injection point for the DAO that every handler method relies on.
	  */
	 public void setMcreateDAO(MCreateControllerDAO mcreateDAO) {
	 this.mcreateDAO = mcreateDAO;
	 }

}
