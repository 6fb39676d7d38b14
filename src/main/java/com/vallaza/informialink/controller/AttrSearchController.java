/*
 * Handles an attribute-search request: it reads and checks the request parameters, counts the
 * access in the IL_STATS table, checks the security key and the document protection, and then runs
 * a pattern search over one stored document component, writing the result text straight to the
 * response. One JDBC connection is taken from the injected DAO's data source and used for all
 * database work in the request. The component file comes either from a XAM storage device, copied
 * into a temp folder, or directly from the repository's file-system folder. Outcomes are reported
 * only through HTTP status codes, and the method never returns a view.
 */
package com.vallaza.informialink.controller;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.appservices.ComponentUtil;
import com.vallaza.informialink.appservices.DocumentUtil;
import com.vallaza.informialink.dao.AttrSearchControllerDAO;
import com.vallaza.informialink.data.AttrSearchData;
import com.vallaza.informialink.parser.DescriptionParser;
import com.vallaza.informialink.parser.Patterns;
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
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class AttrSearchController extends AbstractController{
	Logger logger = Logger.getLogger(AttrSearchController.class);
	/**
	 * Compared case-insensitively with the platform name to pick SQL Server CONVERT syntax; any
	 * other platform name gets the to_date variants.
	 */
	public static final String MICROSOFT_SQL_SERVER="MICROSOFT_SQL_SERVER";
	/**
	 * Supplies the data source, the platform id and XUID lookups. It must be injected through one
	 * of the setters before any request, because handleRequestInternal uses it without a null
	 * check.
	 */
	AttrSearchControllerDAO attrSearchDAO;
	
	
	public AttrSearchControllerDAO attrSearchDAO() {
		return attrSearchDAO;
	}


	/**
	 * Second setter for the same field, exposed as bean property "getDAO".
	 */
	public void setGetDAO(AttrSearchControllerDAO attrSearchDAO) {
		this.attrSearchDAO = attrSearchDAO;
	}
	
	
	/**
	 * Runs in two phases. The first try does stats, authorisation and the component id lookup, and
	 * any exception there gives 500. The second try locates the file and runs the search, where
	 * SQL errors give 404 and I/O errors give 409.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		logger.info("\n\nProcessing attrSearch Command: "+request.getMethod());
		logger.info("URL: "+request.getRequestURL());
		logger.info("doGet");
		AttrSearchData data=new AttrSearchData();
		data.setData(request);
		// Rejected with 400 before any connection is opened.
		if(data.invalid()){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);//Bad Request
			logger.error("doGet - status 400");
			return null;
		}
		Connection connection=null;
		// Stays -1 unless the first phase resolves the component.
		long componentId=-1;
		// Opened outside both try blocks, so a failure here propagates out of the method without
		// setting any status.
		connection = attrSearchDAO.getAmJdbcTemplate().getDataSource().getConnection();
		logger.info("connection is null? : "+(connection==null));
		String filename = null;


		try {
			// To get Document Protection
			String docProt  = DocumentUtil.getDocProt(data.getDocId(), connection);

			// To get the repository configuration
			RepositoryConfig rc = new RepositoryConfig().getInstance(request.getSession().getServletContext());
			Repository repo = rc.getRepository(data.getContRep());
			PlatformDAO platformDAO=(PlatformDAO) AMBeanFactory.get("platformDAO");
			PlatformBean platformBean=platformDAO.getPlatformDetails(attrSearchDAO.getPlatformId());
			String platformName=platformBean.getPlatformName();
			
			String selectQuery="SELECT * FROM IL_STATS WHERE ID = 1";
			 String accessDate = DateUtil.getDate();
			 String accessTime = DateUtil.getTime();
			 // The first-access variants also stamp STARTUPTIME/STARTUPDATE; the subsequent
			 // variants only bump the counter and the last-access columns.
			 final String msSubsequentAccess="UPDATE IL_STATS SET ST_ATTRSEARCH=ST_ATTRSEARCH+1,LASTACCESSTIME=" +
			"CONVERT(CHAR(8),'"+accessTime+"',8),LASTACCESSDATE=CONVERT(CHAR(10),'"+accessDate+"',10) WHERE ID = 1";
			 final String msFirstAccess="UPDATE IL_STATS SET ST_ATTRSEARCH=ST_ATTRSEARCH+1,STARTUPTIME=CONVERT(CHAR(8),'"+accessTime+"',8),STARTUPDATE=CONVERT(CHAR(10),'"+accessDate+"',10), LASTACCESSTIME=CONVERT(CHAR(8),'"+accessTime+"',8),LASTACCESSDATE=CONVERT(CHAR(10),'"+accessDate+"',10) WHERE ID = 1";
			 final String orclsubsequentAccess="UPDATE IL_STATS SET ST_ATTRSEARCH=ST_ATTRSEARCH+1,LASTACCESSTIME=to_date('"+accessTime+"','hh24:mi:ss'),LASTACCESSDATE=to_date('"+accessDate+"','yyyy-mm-dd') WHERE ID = 1";
			 final String orclFirstAccess="UPDATE IL_STATS SET ST_ATTRSEARCH=ST_ATTRSEARCH+1,STARTUPTIME=to_date('"+accessTime+"','hh24:mi:ss'),STARTUPDATE=to_date('"+accessDate+"','yyyy-mm-dd'), LASTACCESSTIME=to_date('"+accessTime+"','hh24:mi:ss'),LASTACCESSDATE=to_date('"+accessDate+"','yyyy-mm-dd') WHERE ID = 1";
			 Statement statement=connection.createStatement();
			 java.sql.ResultSet resultSet=statement.executeQuery(selectQuery);
			 // If there is no row with ID 1, nothing is updated or committed.
			 if(resultSet.next())
			 {
					 if(platformName.equalsIgnoreCase(MICROSOFT_SQL_SERVER))
					 {
						 // First access means both startup columns are null. If either one is set
						 // (for example STARTUPDATE holds a date but STARTUPTIME is null), the
						 // subsequent variant is used.
						 if (resultSet.getTime("STARTUPTIME") == null && resultSet.getDate("STARTUPDATE") == null) {
								statement.executeUpdate(msFirstAccess);
							 } else {
								statement.executeUpdate(msSubsequentAccess);
								
							 }
					 }
					 else{

							if (resultSet.getTime("STARTUPTIME") == null && resultSet.getDate("STARTUPDATE") == null) {
								statement.executeUpdate(orclFirstAccess);
									} else {
								statement.executeUpdate(orclsubsequentAccess);
							}
					 }
					 connection.commit();
					 logger.info("Adding Stats");
			 }
			statement.close();
						
			// To check if valid key
			if(data.getSecKey() != null && !data.getSecKey().trim().equals("")) {
				SecurityFilter secFilter = new SecurityFilter();
				if(secFilter.wrongSecKey(request)) {
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);//Unauthorized
					logger.error("doGet - status 401");
					if(null != connection)
						connection.close();
					return null;
				}
			}
		
			// To check permission
			if(docProt.indexOf("r")>-1 && (data.getSecKey() == null || data.getSecKey().trim().equals("") || !(data.getAccessMode().toLowerCase().indexOf("r")>-1)) && (repo.getNoSignature()!=null && !repo.getNoSignature().equalsIgnoreCase("Y"))) {
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);//Unauthorized
					logger.error("doGet - status 401");
				if(null != connection)
					connection.close();
				return null;
			}
						
			// To get Content
			componentId=ComponentUtil.getComponentId(
					data.getContRep(), 
					data.getDocId(), 
					data.getCompId(), 
					connection);
			filename = null;
		} catch(Exception ex2) {
			ex2.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);//internal server error
			logger.debug("Exception", ex2);
			logger.error("doGet - status 500");
			if(null != connection)
				connection.close();
			return null;
		}
		
				
		try {
			String receivedFileName  = ComponentUtil.getComponentFileName(componentId, connection).trim();
			String fileExtension = null;
			// The extension is taken after the last dot, so "a.tar.gz" yields "gz". It is replaced
			// by "bad" when the exclusion pattern matches it.
			if(receivedFileName.contains(".")){
				fileExtension = receivedFileName.substring(receivedFileName.lastIndexOf(".")+1);

				if(DocumentFileUtil.excludeFileExtensions.matcher(fileExtension).find())
					fileExtension="bad";

				if(!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
					filename  = receivedFileName.substring(0, receivedFileName.lastIndexOf(".")) +"."+ fileExtension;
				} else {
					// File-system-only repositories name files by concatenation. For example,
					// contRep "A1", docId "D7", component 42 and extension "txt" give
					// "A1D742.txt".
					filename=data.getContRep()+data.getDocId()+componentId+"."+fileExtension;
				}

			} else {
				if(!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
					filename = receivedFileName;
				} else {
					filename = data.getContRep()+data.getDocId()+componentId;
				}
			}
			// Both branches below expect the component file at this folder plus the computed file
			// name.
			final String tempDir = FileUtil.getFileSystemLocationFolder(connection,data.getContRep());
			logger.info("Temp File : "+tempDir);
			final String tempFile =tempDir+File.separatorChar+filename;				
			
			if(!FileUtil.isOnlyFileSystem(request, data.getContRep())) {
			//Get xam Adapter
			IXamAdapter ixam = XAMHandler.createXAMAdapter(request,data.getContRep());					
			
			String xuid = attrSearchDAO.getXUID(data.getContRep(),data.getDocId(),componentId,filename);
					// A leftover file from an earlier request is removed first, so the retrieval
					// writes a fresh copy.
					if(new File(tempFile).exists()) {
						new File(tempFile).delete();
					}
					// On a failed retrieval it returns 404; the finally block still closes the
					// connection.
					if(!XAMHandler.retreiveFile(ixam, xuid, tempFile)){
						response.setStatus(HttpServletResponse.SC_NOT_FOUND);//Not Found
						logger.error("doGet - status 404");
						return null;
					}								
					logger.info(tempFile);
					// The pattern string is parsed into Patterns and applied to the file within
					// the requested offsets and result count. The result is printed and the writer
					// closed before the status is set.
					Patterns patterns  = new Patterns();
					patterns.parse(data.getPattern());
					final DescriptionParser dp = new DescriptionParser(tempFile, patterns, data.getFromOffset(), data.getToOffset(), data.getNumResults());
					final String result = dp.getResult();
					final PrintWriter w = response.getWriter();
					w.print(result);
					w.close();
					response.setStatus(HttpServletResponse.SC_OK);
					// The temporary copy exists only for this search and is removed once the
					// result has been written.
					if(new File(tempFile).exists()){
						new File(tempFile).delete();
						logger.info("Local file"+tempFile+" deleted after storing in Storage Device.");
					}
				} else {
					// Here the file is read in place from the repository folder and is not deleted
					// afterwards.
					if (!new File(tempFile).exists()) {
						response.setStatus(HttpServletResponse.SC_NOT_FOUND);//Not Found
						logger.error("doGet - status 404");
						return null;
					}
					
					logger.info(tempFile);
					Patterns patterns  = new Patterns();
					patterns.parse(data.getPattern());
					final DescriptionParser dp = new DescriptionParser(tempFile, patterns, data.getFromOffset(), data.getToOffset(), data.getNumResults());
					final String result = dp.getResult();
					final PrintWriter w = response.getWriter();
					w.print(result);
					w.close();
					response.setStatus(HttpServletResponse.SC_OK);
				}
		} catch(SQLException ex1) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);//Not Found
			logger.error("doGet - status 404");
			return null;
		} catch(IOException ex) {
			// There is no return here, so control reaches the final log line and returns null with
			// status 409.
			response.setStatus(HttpServletResponse.SC_CONFLICT);//Conflict
			logger.error("doGet() - status 409");
		} finally {
			// Runs on every exit from the second try, including the 404 returns.
			if(null != connection)
				connection.close();
		}
		// The response body has already been written, so no view is returned.
		logger.info("doGet() - status response.SC_OK //200");
		return null;
	}


	public AttrSearchControllerDAO getAttrSearchDAO() {
		return attrSearchDAO;
	}


	/**
	 * Standard setter for the "attrSearchDAO" property; it writes the same field as setGetDAO.
	 */
	public void setAttrSearchDAO(AttrSearchControllerDAO attrSearchDAO) {
		this.attrSearchDAO = attrSearchDAO;
	}
	
}
