/*
 * Builds and runs the DB2 SQL for documents and components. Each new row first draws its key from
 * the IL_DOCUMENT_S or IL_COMPONENT_S sequence, selected against sysibm.sysdummy1, and is then
 * inserted with that key and with date and time strings wrapped in TO_DATE. The update methods
 * return SQL text without running it. The print methods reformat the DATE and TIME columns of a
 * positioned result row into yyyy-MM-dd and HH:mm:ss, and getComponentsCreationInfo does the same
 * for every component row of a document. The class has no fields, so nothing carries over between
 * calls.
 */
package com.vallaza.informialink.dbutils;

import com.vallaza.informialink.data.CreateData;
import com.vallaza.informialink.utils.TimeUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class QueryBuilderDB2 extends QueryBuilder {

	@Override
	public long storeDocument(CreateData data, Connection connection)
			throws SQLException {
		// Forces an empty barcode, so the shared insert path stores an empty string in the barcode
		// column; the caller's data object is changed in place.
		data.setBarcode("");
		return storeDocumentWithBarcode(data, connection);
	}

	@Override
	public long storeDocumentWithBarcode(CreateData data, Connection connection)
			throws SQLException {
		
		logger.info(this.getClass().getName() + ", storeDocumentWithBarcode");
		long document_id = -1;
		String varSQL = "";
		Statement statement = connection.createStatement();
		// The key is taken from the sequence before the insert because the insert names
		// document_id explicitly; without this step there would be no id to write or return.
		String sequenceSQL = "select IL_DOCUMENT_S.NEXTVAL from sysibm.sysdummy1";
		ResultSet rs = null;
		boolean sequenceResults;
		try {
			sequenceResults = statement.execute(sequenceSQL);
			// If the query yields no result set, the insert is skipped and the initial -1 is
			// returned from below.
			if (sequenceResults) {
				// Sequence results extract id of sequence used
				rs = statement.getResultSet();
				if (rs.next()) {
					document_id = rs.getLong(1);
					logger.info("Document Id : " + document_id);

					// Date and time are read once, so the creation and last-changed columns get
					// identical values. TO_DATE parses them with 'yyyy-mm-dd' and 'hh24:mi:ss', so
					// TimeUtil must supply strings in those forms.
					String creationDate = TimeUtil.getDate();
					String creationTime = TimeUtil.getTime();

					varSQL = "INSERT INTO IL_DOCUMENT (document_id,ContentRep,DocumentID,CreationDate,CreationTime,LastChangedDate,LastChangedTime,DocProt,Status,Pversion,barcode) VALUES("
							+ document_id + ",?,?," + "TO_DATE('"
							+ creationDate + "','yyyy-mm-dd') " + ",TO_DATE('"
							+ creationTime + "','hh24:mi:ss') " + ",TO_DATE('"
							+ creationDate + "','yyyy-mm-dd') " + ",TO_DATE('"
							+ creationTime + "','hh24:mi:ss') " + ",?,'online',?,?)";
					PreparedStatement insert = connection.prepareStatement(varSQL);
					insert.setString(1, String.valueOf(data.getContRep()));
					insert.setString(2, String.valueOf(data.getDocId()));
					insert.setString(3, String.valueOf(data.getDocProt()));
					insert.setString(4, String.valueOf(data.getPVersion()));
					insert.setString(5, String.valueOf(data.getBarcode()));
					
					System.out.println(varSQL);
					logger.info(this.getClass().getName() + "," + varSQL);
					rs = null;
					// call the sql query statement
					if (insert.executeUpdate() > 0) {
						logger.info(this.getClass().getName() + "storeDocumentWdBarcode");
						logger.info("DOCUMENT_ID: " + String.valueOf(document_id));
						insert.close();
						return document_id;
					}					
				} else {
					throw new SQLException("could not create the document with:\n" + varSQL);
				}
			}		
			logger.info(this.getClass().getName() + "storeDocumentWdBarcode");
			return document_id;
		} catch (SQLException se) {
			se.printStackTrace();
			logger.error("could not create the document with:\n" + varSQL, se);
			throw se;
		} finally {
			statement.close();
		}
	}

	@Override
	public long createComponent(CreateData data, long document_id,
			Connection connection) throws SQLException {

		logger.info(this.getClass().getName() + "createComponent");
		long component_id = -1;
		String varSQL = "";
		Statement statement = connection.createStatement();
		PreparedStatement insert = null;

		try {
			// The query text is sent uppercased. The sequence value becomes the COMPONENT_ID
			// written explicitly in the insert below.
			String sequenceSQL = "select IL_COMPONENT_S.NEXTVAL from sysibm.sysdummy1".toUpperCase();
			ResultSet rs = null;
			boolean sequenceResults;

			sequenceResults = statement.execute(sequenceSQL);
			if (sequenceResults) {
				// Sequence results extract id of sequence used
				rs = statement.getResultSet();

				if (rs.next()) {
				
					component_id = rs.getLong(1);
					logger.info("Component Id : " + component_id);
					// Closing the statement also closes its already-read sequence result set; a
					// fresh statement is assigned so that the finally block still has one to
					// close.
					statement.close();
					statement = connection.createStatement();						
					String creationTime = TimeUtil.getTime();
					String creationDate = TimeUtil.getDate(); 

					// A null or empty component id is replaced with "data" on the caller's object,
					// so that object keeps the default after the call.
					if (!(data.getCompId() != null && data.getCompId().length() > 0)) {
						data.setCompId("data");
					} 
				
					// The content length is spliced into CSIZE as a literal, while the component
					// id, version and content type are bound parameters. The creation and
					// last-changed columns receive the same date and time.
					varSQL = "INSERT INTO IL_COMPONENT (COMPONENT_ID,DOCUMENT_ID,ComponentID,CreationDate,CreationTime,LastChangedDate,LastChangedTime,CSIZE,Status,Pversion,ContentType)VALUES("
							+ component_id
							+ ","
							+ document_id + ",?"
							+ ",TO_DATE('" + creationDate + "','yyyy-mm-dd') "
							+ ",TO_DATE('" + creationTime + "','hh24:mi:ss') "
							+ ",TO_DATE('" + creationDate + "','yyyy-mm-dd') "
							+ ",TO_DATE('" + creationTime + "','hh24:mi:ss') "
							+ "," + data.getContentLength() + ",'online',?,?)";
					insert = connection.prepareStatement(varSQL);
					insert.setString(1, String.valueOf(data.getCompId()));
					insert.setString(2, String.valueOf(data.getPVersion()));
					insert.setString(3, String.valueOf(data.getContentType()));

					logger.info(varSQL);
					if (insert.executeUpdate() > 0) {
						logger.info(this.getClass().getName() + "createComponent");
						return component_id;
					}
				} else {
					throw new SQLException("could not create the document with:\n" + varSQL);
				}
			}
			// Reached when the sequence query returns no result set or the insert reports zero
			// rows. Both cases become an SQLException, unlike storeDocumentWithBarcode, which
			// returns an id in those cases.
			logger.info(this.getClass().getName() + "createComponent - return exception");
			throw new SQLException("could not create the component with:\n" + varSQL);
		} finally {
			if (insert != null)
				insert.close();
			statement.close();
		}
	}
	

	/**
	 * Inserts a component whose creation date and time come from the caller, while the
	 * last-changed columns take the current TimeUtil values. Unlike createComponent, every failure
	 * is logged and reported as -1 instead of thrown, so callers must test for a negative id.
	 */
	@Override
	public long addData(CreateData data, long document_id, Connection connection, String creationTime, 
			String creationDate) throws SQLException {
		logger.info(this.getClass().getName() + "createComponent");
		long component_id = -1;
		String varSQL = "";
		Statement statement = null;
		PreparedStatement insert = null;
		try {
			statement = connection.createStatement();

			String sequenceSQL = "select IL_COMPONENT_S.NEXTVAL from sysibm.sysdummy1";
			ResultSet rs = null;
			boolean sequenceResults;

			sequenceResults = statement.execute(sequenceSQL);
			if (sequenceResults) {
				// Sequence results extract id of sequence used
				rs = statement.getResultSet();

				if (rs.next()) {
					component_id = rs.getLong(1);
					statement.close();
					statement = connection.createStatement();

					if (!(data.getCompId() != null && data.getCompId().length() > 0)) {
						data.setCompId("data");
					} 
					
					// Example: when the caller passes the creation stamp of an earlier component,
					// the new row keeps that stamp, but its LastChanged columns show the moment of
					// this call.
					varSQL = "INSERT INTO IL_COMPONENT (COMPONENT_ID,DOCUMENT_ID,ComponentID,CreationDate,CreationTime,LastChangedDate,LastChangedTime,CSIZE,Status,Pversion,ContentType)VALUES("
							+ component_id
							+ ","
							+ document_id + ",?"
							+ ",TO_DATE('" + creationDate + "','yyyy-mm-dd'),TO_DATE('" + creationTime + "','hh24:mi:ss'),TO_DATE('"
							+ TimeUtil.getDate() + "','yyyy-mm-dd'),TO_DATE('" 
							+ TimeUtil.getTime() + "','hh24:mi:ss')," + data.getContentLength() + ",'online',?,?)";
					insert = connection.prepareStatement(varSQL);
					insert.setString(1, String.valueOf(data.getCompId()));
					insert.setString(2, String.valueOf(data.getPVersion()));
					insert.setString(3, String.valueOf(data.getContentType()));
					
					logger.info(varSQL);

					// With zero affected rows, control falls to the return below, which yields the
					// sequence id; that return gives -1 only when no result set came back.
					if (insert.executeUpdate() > 0) {
						logger.info(this.getClass().getName() + "createComponent");
						return component_id;
					}
				} else {
					throw new SQLException("could not create the document with:\n" + varSQL);
				}
			}
			logger.info(this.getClass().getName() + "createComponent - return exception");
			return component_id;
		} catch (Exception e) {
			logger.error(varSQL + " ,Errored : " , e);
			// no component was stored
			return -1;
		} finally {
			if (insert != null)
				insert.close();
			if (statement != null)
				statement.close();
		}
		
	}
	
	/**
	 * Returns SQL for the caller to run; CSIZE grows by length instead of being replaced. For
	 * example, length "512" and componentid "7" end the text with "CSIZE=CSIZE+512 where
	 * IL_COMPONENT.COMPONENT_ID=7". Both numbers are spliced in as text, so they must already be
	 * valid SQL numerals.
	 */
	@Override
	public String updateComponent(String date,String time,String length,String componentid){
		return "update  IL_COMPONENT set lastchangeddate=TO_DATE('" + date
				+ "','yyyy-mm-dd') , lastchangedtime=TO_DATE('" + time + "','hh24:mi:ss'), CSIZE=CSIZE+"
				+ length
				+ " "
				+ "where IL_COMPONENT.COMPONENT_ID="
				+ componentid;
	}
	
	/**
	 * Returns SQL that only moves the document's last-changed date and time, matching the row on
	 * document_id; nothing is executed here.
	 */
	@Override
	public String updateDocument(String date,String time, String documentid){
		return "update IL_DOCUMENT set lastchangeddate=TO_DATE('" + date
				+ "','yyyy-mm-dd') , lastchangedtime=TO_DATE('" + time + "','hh24:mi:ss') "				
				+ "where document_id ="
				+ documentid;
	}
	
	/**
	 * Writes four CRLF-terminated lines for the row rs currently points at. The caller must
	 * already have moved rs onto a row with next(), and the row must carry the CREATIONDATE,
	 * CREATIONTIME, LASTCHANGEDDATE and LASTCHANGEDTIME columns.
	 */
	@Override
	public void printDateTime(ResultSet rs, PrintWriter out) throws SQLException {
		SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formattime = new SimpleDateFormat("HH:mm:ss");
		//Reformat the CreationDate and CreationTime when present
		String date = rs.getString("CREATIONDATE");
		// A date string of ten or more characters is re-read as a date and printed as yyyy-MM-dd,
		// which drops any time part the driver appended. Shorter strings are printed as they are,
		// and a null column prints as the text null.
		if(date != null && date.length() >= 10) {
			java.util.Date d = rs.getDate("CREATIONDATE");
			date = formatdate.format(d);				
		}
		String time = rs.getString("CREATIONTIME");
		// Any non-null time is re-read through getTime and printed as HH:mm:ss, so fractional
		// seconds are dropped.
		if(time != null){
			java.util.Date t = rs.getTime("CREATIONTIME");
			time = formattime.format(t);
		}
		out.print("X-compDateC: " + date + "\r\n");		
		out.print("X-compTimeC: " + time+ "\r\n");
		//Reformat the LastChangedDate and LastChangedTime when present
		date = rs.getString("LASTCHANGEDDATE");
		if(date != null && date.length() >= 10) {
			java.util.Date d = rs.getDate("LASTCHANGEDDATE");
			date = formatdate.format(d);				
		}
		time = rs.getString("LASTCHANGEDTIME");
		if(time != null){
			java.util.Date t = rs.getTime("LASTCHANGEDTIME");
			time = formattime.format(t);
		}
		out.print("X-compDateM: " + date + "\r\n");		
		out.print("X-compTimeM: " + time + "\r\n");		
	}
	
	/**
	 * Applies the same reformatting as printDateTime, but each value becomes a response header,
	 * under shorter names without the comp prefix.
	 */
	@Override
	public void printXDateTime(HttpServletResponse response,ResultSet rs) throws SQLException {
		SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formattime = new SimpleDateFormat("HH:mm:ss");
		//Reformat the CreationDate and CreationTime when present
		String date = rs.getString("CREATIONDATE");
		if(date != null && date.length() >= 10) {
			java.util.Date d = rs.getDate("CREATIONDATE");
			date = formatdate.format(d);				
		}
		String time = rs.getString("CREATIONTIME");
		if(time != null){
			java.util.Date t = rs.getTime("CREATIONTIME");
			time = formattime.format(t);
		}
		response.addHeader("X-dateC", date); 		
		response.addHeader("X-timeC", time);
		
		//Reformat the LastChangedDate and LastChangedTime when present
		date = rs.getString("LASTCHANGEDDATE");
		if(date != null && date.length() >= 10) {
			java.util.Date d = rs.getDate("LASTCHANGEDDATE");
			date = formatdate.format(d);				
		}
		time = rs.getString("LASTCHANGEDTIME");
		if(time != null){
			java.util.Date t = rs.getTime("LASTCHANGEDTIME");
			time = formattime.format(t);
		}
		
		response.addHeader("X-dateM", date); //MD- date modified =lastchangeddate		
		response.addHeader("X-timeM", time); // MT- time modified
	}

	/**
	 * Collects the creation stamps of every component of one document into two tables keyed by
	 * component id, returned under "DATE" and "TIME". With no matching rows, both tables are still
	 * present but empty.
	 */
	@Override
	public Map<String, Hashtable<String,String>> getComponentsCreationInfo(long documentid, Connection connection) throws SQLException {
		//get the component creation info
		Map<String, Hashtable<String,String>> info = new HashMap<String, Hashtable<String,String>>();
		Statement statement = connection.createStatement();
		try {
			String varSQL = "select COMPONENTID,CREATIONDATE,CREATIONTIME from IL_COMPONENT where DOCUMENT_ID=" 
							+ documentid;
			logger.info(varSQL);
			ResultSet rs = statement.executeQuery(varSQL);
			// Hashtable refuses null keys and values, so a row whose COMPONENTID, CREATIONDATE or
			// CREATIONTIME is null makes put throw NullPointerException.
			Hashtable<String,String> htDate = new Hashtable<String, String>();
			Hashtable<String,String> htTime = new Hashtable<String, String>();
			while (rs.next()){
				SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat formattime = new SimpleDateFormat("HH:mm:ss");
				//Reformat the CreationDate and CreationTime when present
				String creationDate = rs.getString("CREATIONDATE");
				if(creationDate != null && creationDate.length() >= 10) {
					java.util.Date d = rs.getDate("CREATIONDATE");
					creationDate = formatdate.format(d);				
				}
				String creationTime = rs.getString("CREATIONTIME");
				if(creationTime != null){
					java.util.Date t = rs.getTime("CREATIONTIME");
					creationTime = formattime.format(t);
				}
				String compid = rs.getString("COMPONENTID");
				// A repeated component id overwrites the earlier row's date and time, so the last
				// row read wins.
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

	/**
	 * Writes the same four lines as printDateTime to a servlet output stream, and echoes each
	 * formatted value to standard output.
	 */
	@Override
	public void printSOSDateTime(ResultSet rs, ServletOutputStream sos) throws IOException, SQLException {
		SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formattime = new SimpleDateFormat("HH:mm:ss");
		//Reformat the CreationDate and CreationTime when present
		String date = rs.getString("CREATIONDATE");
		if(date != null && date.length() >= 10) {
			java.util.Date d = rs.getDate("CREATIONDATE");
			date = formatdate.format(d);				
		}
		String time = rs.getString("CREATIONTIME");
		System.out.println("sos creationdate:" + date);
		if(time != null){
			java.util.Date t = rs.getTime("CREATIONTIME");
			time = formattime.format(t);
		}
		System.out.println("sos creationtime:" + time);
		sos.print("X-compDateC: " + date + "\r\n");		
		sos.print("X-compTimeC: " + time+ "\r\n");		
		//Reformat the LastChangedDate and LastChangedTime when present
		date = rs.getString("LASTCHANGEDDATE");
		if(date != null && date.length() >= 10) {
			java.util.Date d = rs.getDate("LASTCHANGEDDATE");
			date = formatdate.format(d);				
		}
		System.out.println("sos lastchangeddate:" + date);
		time = rs.getString("LASTCHANGEDTIME");
		System.out.println("sos date:" + date);
		if(time != null){
			java.util.Date t = rs.getTime("LASTCHANGEDTIME");
			time = formattime.format(t);
		}
		System.out.println("sos lastchangedtime:" + time);
		sos.print("X-compDateM: " + date + "\r\n");		
		sos.print("X-compTimeM: " + time + "\r\n");
		
		
	}
	
	

}
