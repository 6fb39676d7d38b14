/*
 * Serves document information from IL_DOCUMENT and IL_COMPONENT. setComponentData counts a
 * document's components, then writes one multipart-style header block per component to the servlet
 * response, each framed by a fixed boundary string and ending with the closing boundary.
 * getDocProt reads the DOCPROT column for a document id. Both methods open a connection from
 * amJdbcTemplate's data source, so it must be set first, and both close that connection themselves
 * in finally.
 */
package com.vallaza.informialink.dao;

import com.vallaza.informialink.appservices.ComponentUtil;
import com.vallaza.informialink.controller.InfoController;
import com.vallaza.informialink.data.DocData;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class InfoControllerDAO 
{
	static final Logger logger = Logger.getLogger(InfoControllerDAO.class);
	AMJdbcTemplate amJdbcTemplate;
	Integer platformId;
	
	public AMJdbcTemplate getAmJdbcTemplate() 
	{
		return amJdbcTemplate;
	}
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) 
	{
		this.amJdbcTemplate = amJdbcTemplate;
	}
	public Integer getPlatformId() 
	{
		return platformId;
	}
	public void setPlatformId(Integer platformId) 
	{
		this.platformId = platformId;
	}
	
	
	/**
	 * Writes into the response and returns nothing; the count query decides between a full listing
	 * and an empty one-part body.
	 */
	public void setComponentData(DocData data, HttpServletResponse response) throws SQLException, IOException 
	{
		logger.info("Setting Component Data .. ");
		PrintWriter 	out 		 = response.getWriter();
		// The connection is opened before the try, so a failure here reaches the caller as
		// SQLException and the finally block never sees a null connection.
		Connection	connection 		= amJdbcTemplate.getDataSource().getConnection();
		PreparedStatement	statement	= null;
		try
		{
			// Both queries join components to their document through DOCUMENT_ID and select by
			// repository and external document id, so the count matches the rows the listing
			// returns.
			String countSQL = "SELECT COUNT(ILC.COMPONENT_ID) FROM IL_COMPONENT ILC,IL_DOCUMENT ILD "
					+ "WHERE ILD.CONTENTREP = ? "
					+ "AND ILD.DOCUMENTID = ? "
					+ "AND ILC.DOCUMENT_ID = ILD.DOCUMENT_ID";
			
			String existSQL = "SELECT ILC.COMPONENT_ID,ILC.DOCUMENT_ID,ILC.COMPONENTID,"
					+ "ILC.CREATIONDATE,ILC.CREATIONTIME,ILC.LASTCHANGEDDATE,ILC.LASTCHANGEDTIME,"
					+ "ILC.CSIZE,ILC.STATUS,ILC.PVERSION,ILC.CONTENTTYPE "
					+ "FROM IL_COMPONENT ILC,IL_DOCUMENT ILD "
					+ "WHERE ILD.CONTENTREP = ? "
					+ "AND ILD.DOCUMENTID = ? "
					+ "AND ILC.DOCUMENT_ID = ILD.DOCUMENT_ID";
			
			logger.info("setComponentData : "+existSQL);
			
			statement = connection.prepareStatement(countSQL);
			statement.setString(1, data.getContRep());
			statement.setString(2, data.getDocId());
			ResultSet rs = statement.executeQuery();
			Integer count = 0;
			if(rs.next()){
				count = rs.getInt(1);
			}
			logger.info("Number of components : "+count);
			rs.close();
			
			// With a count such as 3, the statement is reused for existSQL and three blocks are
			// written, each with an empty line after its headers.
			if(count >0){
				statement.close();
				statement = connection.prepareStatement(existSQL);
				statement.setString(1, data.getContRep());
				statement.setString(2, data.getDocId());
				rs = statement.executeQuery();
				while (rs.next()) {
					String compId = rs.getString("COMPONENTID");
					logger.info("Found component : "+compId);
					// Printing to Servlet Response
					out.print("--A495ukjfasdfddrg4hztzu898aA0jklmAxcvla12319981147528895\r\n");
					// A null CONTENTTYPE is written as an empty header value, not as the text
					// "null".
					out.print("Content-Type: "+(rs.getString("CONTENTTYPE") == null?"":rs.getString("CONTENTTYPE"))+"\r\n");
					out.print("X-compId: "+compId+"\r\n");
					out.print("X-Content-Length: "+rs.getString("CSIZE")+"\r\n");
					// ComponentUtil writes the date and time headers from the same row before the
					// status and version lines.
					ComponentUtil.printDateTime(rs, out);
					out.print("X-compStatus: "+rs.getString("STATUS")+"\r\n");
					out.print("X-pVersion: "+rs.getString("PVERSION")+"\r\n");
					out.print("\r\n");
				}
				rs.close();
				// The closing boundary, with its trailing "--", is written once after the last
				// block.
				out.print("--A495ukjfasdfddrg4hztzu898aA0jklmAxcvla12319981147528895--\r\n");
				
				out.close();
				statement.close();
			}
			else{
				// With no components the body is one empty part between the opening and closing
				// boundary; the early return still runs finally, so the connection is closed.
				out.print("--A495ukjfasdfddrg4hztzu898aA0jklmAxcvla12319981147528895\r\n");
				out.print("\r\n");
				out.print("--A495ukjfasdfddrg4hztzu898aA0jklmAxcvla12319981147528895--\r\n");				
				out.close();
				return;
			}
		}
		catch(Exception e){
			// Errors are logged and not rethrown; only closing the statement and connection in
			// finally can still raise SQLException to the caller.
			e.printStackTrace();
			logger.error("Error occurred while retreiving component data..", e);
		}
		finally{
			if(statement != null)
				statement.close();
			// A failure while closing here is thrown to the caller as SQLException, unlike errors
			// inside the try.
			connection.close();
		}
		logger.info("Processed setComponentData ... ");
	}
	
	// get docprot
	public String getDocProt(String docId) throws SQLException
	{
		logger.info( InfoController.class.getName() + " getDocProt");
	
		String docProt = "";
		ResultSet resultSet = null;

		String sql = "SELECT IL_DOCUMENT.* FROM IL_DOCUMENT WHERE DOCUMENTID=?";
		logger.info("getDocProt : "+sql);
		Connection connection = amJdbcTemplate.getDataSource().getConnection();
		try {
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, docId);
			resultSet = statement.executeQuery();

			while (resultSet.next()) 
			{
				docProt = resultSet.getString("DOCPROT");

				logger.info( InfoController.class.getName() + "getDocProt return - DOCPROT: " + docProt);
			}
		} finally {
			// Only the connection is closed here; a query failure is not caught and reaches the
			// caller as SQLException.
			connection.close();
		}

		logger.info( InfoController.class.getName() + " getDocProt return - empty string");
		return docProt;
	}
}
