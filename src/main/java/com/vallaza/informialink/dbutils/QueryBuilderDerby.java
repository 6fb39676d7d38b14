/*
 * Builds and runs the Derby SQL for the same document and component tables, letting the database
 * generate the keys. Each insert omits the id column, asks for RETURN_GENERATED_KEYS and reads the
 * new key back. Dates and times go in through DATE('...') and TIME('...') instead of TO_DATE. The
 * print and info methods pass column strings through untouched, so their output takes the driver's
 * text form, and the update methods return SQL text only.
 */
package com.vallaza.informialink.dbutils;

import com.vallaza.informialink.appservices.DocumentUtil;
import com.vallaza.informialink.data.CreateData;
import com.vallaza.informialink.utils.TimeUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class QueryBuilderDerby extends QueryBuilder {

	@Override
	public long storeDocument(CreateData data, Connection connection)
			throws SQLException {
		// An empty barcode is forced onto the caller's object before the shared insert runs.
		data.setBarcode("");
		return storeDocumentWithBarcode(data, connection);
	}

	@Override
	public long storeDocumentWithBarcode(CreateData data, Connection connection)
			throws SQLException {
		String creationDate = TimeUtil.getDate();
		String creationTime = TimeUtil.getTime();
		
		String varSQL = "INSERT INTO IL_DOCUMENT (ContentRep,DocumentID,CreationDate,CreationTime,LastChangedDate,LastChangedTime,DocProt,Status,Pversion,barcode) VALUES("
						+ "?,?"
						+ "," + "DATE('" + creationDate + "')"
						+ "," + "TIME('" + creationTime + "')"
						+ "," + "DATE('" + creationDate
						+ "')" + "," + "TIME('" + creationTime + "')"
						+ ",?,'online',?,?)";
		// Requesting generated keys is what lets the method return the new document id, since the
		// insert supplies no id.
		PreparedStatement statement = connection.prepareStatement(varSQL, Statement.RETURN_GENERATED_KEYS);
		statement.setString(1, String.valueOf(data.getContRep()));
		statement.setString(2, String.valueOf(data.getDocId()));
		statement.setString(3, String.valueOf(data.getDocProt()));
		statement.setString(4, String.valueOf(data.getPVersion()));
		statement.setString(5, String.valueOf(data.getBarcode()));
		
		logger.info(varSQL);
		ResultSet rs = null;
		// call the sql query statement
		if (statement.executeUpdate() > 0) {				
		}		
		rs = statement.getGeneratedKeys();
		logger.info("DocumentUtil, storeDocument");
		// With no generated key, the id is looked up again through DocumentUtil.getDocumentID,
		// using the same data and connection.
		if (!rs.next()) {
			logger.info(this.getClass().getName() + "storeDocumentWithBarcode");
			return DocumentUtil.getDocumentID(data, connection);
		}else {
			logger.info(this.getClass().getName() + "storeDocumentWithBarcode");
			return rs.getLong(1);
		}
	}

	@Override
	public long createComponent(CreateData data, long document_id,
			Connection connection) throws SQLException {
		logger.info(this.getClass().getName() + "createComponent");
		String creationTime = TimeUtil.getTime();
		String creationDate = TimeUtil.getDate();  
		
		// Unlike the DB2 builder, no sequence is read and no default component id is applied;
		// COMPONENT_ID is left for Derby to fill.
		String varSQL = "INSERT INTO IL_COMPONENT (DOCUMENT_ID,ComponentID,CreationDate,CreationTime,LastChangedDate,LastChangedTime,CSIZE,Status,Pversion,ContentType)VALUES("
				+ document_id
				+ ",?,DATE('"
				+ creationDate + "')" + ",TIME('"
				+ creationTime + "')"
				+ ",DATE('" + creationDate + "')"
				+ ",TIME('" + creationTime + "')"
				+ "," + data.getContentLength()
				+ ",'online',?,?)";
		logger.info(varSQL);
		PreparedStatement statement = connection.prepareStatement(varSQL, Statement.RETURN_GENERATED_KEYS);
		try {
			statement.setString(1, String.valueOf(data.getCompId()));
			statement.setString(2, String.valueOf(data.getPVersion()));
			statement.setString(3, String.valueOf(data.getContentType()));
		
			statement.executeUpdate();			
			ResultSet rs = statement.getGeneratedKeys();
			// A missing generated key is an error here, not a fallback lookup as in
			// storeDocumentWithBarcode; the finally block closes the statement either way.
			if (rs.next()) {		
				logger.info(this.getClass().getName() + "createComponent - return >= 0");
				return rs.getLong(1);
			} else {
				logger.info(this.getClass().getName() + "createComponent - return -1");
				throw new SQLException("could not create the component with:\n" + varSQL);
			}
		} finally {
			statement.close();
		}
	}

	@Override
	public long addData(CreateData data, long document_id,
			Connection connection, String creationTime, 
			String creationDate) throws SQLException {
		logger.info(this.getClass().getName() + "createComponent");		
		// The creation columns take the caller's date and time and the last-changed columns the
		// current time, as in the DB2 addData, but failures are thrown instead of returned as -1.
		String varSQL = "INSERT INTO IL_COMPONENT (DOCUMENT_ID,ComponentID,CreationDate,CreationTime,LastChangedDate,LastChangedTime,CSIZE,Status,Pversion,ContentType)VALUES("
				+ document_id
				+ ",?,DATE('"
				+ creationDate + "')" + ",TIME('"
				+ creationTime + "')"
				+ ",DATE('" + TimeUtil.getDate() + "')"
				+ ",TIME('" + TimeUtil.getTime() + "')"
				+ "," + data.getContentLength()
				+ ",'online',?,?)";
		logger.info(varSQL);		
		PreparedStatement statement = connection.prepareStatement(varSQL, Statement.RETURN_GENERATED_KEYS);
		try {
			statement.setString(1, String.valueOf(data.getCompId()));
			statement.setString(2, String.valueOf(data.getPVersion()));
			statement.setString(3, String.valueOf(data.getContentType()));
			statement.executeUpdate();			
			ResultSet rs = statement.getGeneratedKeys();		
			if (rs.next()) {					
				logger.info(this.getClass().getName() + "createComponent - return >= 0");
				return rs.getLong(1);
			} else {			
				logger.info(this.getClass().getName() + "createComponent - return -1");
				throw new SQLException("could not create the component with:\n" + varSQL);
			}
		} finally {
			statement.close();
		}
		
	}

	@Override
	public String updateComponent(String date,String time,String length,String componentid){
		// Same shape as the DB2 update, but using Derby's Date() and time() functions. The length
		// is still added to CSIZE, so a length of "0" changes only the timestamps.
		return "update  IL_COMPONENT set lastchangeddate=Date('" + date
				+ "'), lastchangedtime=time('" + time + "'), CSIZE=CSIZE+"
				+ length
				+ " "
				+ "where IL_COMPONENT.COMPONENT_ID="
				+ componentid;
	}
	@Override
	public String updateDocument(String date,String time, String documentid){
		return "update IL_DOCUMENT set lastchangeddate=Date('" + date
				+ "'), lastchangedtime=time('" + time + "') "				
				+ "where document_id ="
				+ documentid;
	}
	
	/**
	 * Writes the date and time fields to a PrintWriter.
	 */
	@Override
	public void printDateTime(ResultSet rs, PrintWriter out) throws SQLException {
		// Values are printed exactly as getString returns them; string concatenation turns a null
		// column into the text null.
		out.print("X-compDateC: " + rs.getString("CREATIONDATE") + "\r\n");		
		out.print("X-compTimeC: " + rs.getString("CREATIONTIME") + "\r\n");		
		out.print("X-compDateM: " + rs.getString("LASTCHANGEDDATE") + "\r\n");		
		out.print("X-compTimeM: " + rs.getString("LASTCHANGEDTIME") + "\r\n");		
	}
	/**
	 * Adds the date and time fields as headers of the HttpServletResponse.
	 */
	@Override
	public void printXDateTime(HttpServletResponse response, ResultSet rs)
			throws SQLException {
		// No reformatting is applied, so each header keeps the driver's string form of its column.
		response.addHeader("X-dateC", rs.getString("CREATIONDATE"));
		response.addHeader("X-timeC", rs.getString("CREATIONTIME"));
		response.addHeader("X-dateM", rs.getString("LASTCHANGEDDATE")); // MD - date modified =lastchangeddate		
		response.addHeader("X-timeM", rs.getString("LASTCHANGEDTIME")); // MT - time modified
				
	}
	
	/**
	 * Returns the same shape as the DB2 version, a map of "DATE" and "TIME" tables keyed by
	 * component id, but stores the strings as returned. A null id or value still makes
	 * Hashtable.put throw.
	 */
	@Override
	public Map<String, Hashtable<String,String>> getComponentsCreationInfo(long documentid,
			Connection connection) throws SQLException {
		
		//get the component creation info
		Map<String, Hashtable<String,String>> info = new HashMap<String, Hashtable<String,String>>();
		Statement statement = connection.createStatement();
		try {
			String varSQL = "select COMPONENTID,CREATIONDATE,CREATIONTIME from IL_COMPONENT where DOCUMENT_ID=" 
							+ documentid;
			logger.info(varSQL);
			ResultSet rs = statement.executeQuery(varSQL);
			Hashtable<String,String> htDate = new Hashtable<String, String>();
			Hashtable<String,String> htTime = new Hashtable<String, String>();
			while (rs.next()){
				String compid = rs.getString("COMPONENTID");
				String creationDate = rs.getString("CREATIONDATE");
				String creationTime = rs.getString("CREATIONTIME");
				htDate.put(compid, creationDate);
				htTime.put(compid, creationTime);
			
			}
			info.put("DATE",htDate);
			info.put("TIME",htTime);
			return info;
		} finally {
			statement.close();
		}
		
	}

	@Override
	public void printSOSDateTime(ResultSet rs, ServletOutputStream sos) throws IOException, SQLException {
		// Writes the same four raw lines as printDateTime to the servlet output stream.
		sos.print("X-compDateC: " + rs.getString("CREATIONDATE") + "\r\n");		
		sos.print("X-compTimeC: " + rs.getString("CREATIONTIME") + "\r\n");		
		sos.print("X-compDateM: " + rs.getString("LASTCHANGEDDATE") + "\r\n");		
		sos.print("X-compTimeM: " + rs.getString("LASTCHANGEDTIME") + "\r\n");
		
	}

}
