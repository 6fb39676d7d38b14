/*
 * Builds and runs Oracle SQL that stores documents and their components, and formats their stored
 * dates and times for responses. Each insert first draws a numeric key from an Oracle sequence
 * with select NEXTVAL from dual. It then writes a row whose text values pass through quoteLiteral
 * and whose date and time columns use TO_DATE. createComponent and addData take a document key as
 * the parent of the new component row. The two update methods only return SQL text for the caller
 * to run. The print methods read the four creation and last-changed columns from a result set row
 * the caller has already positioned.
 */
package com.vallaza.informialink.dbutils;

import com.vallaza.informialink.data.CreateData;
import com.vallaza.informialink.utils.TimeUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class QueryBuilderOracle extends QueryBuilder {
	
	// doubles single quotes so a value cannot break out of its SQL string literal
	private static String quoteLiteral(String value) {
		// Doubling quotes turns it's into it''s, which Oracle reads back as it's; a null stays
		// null and is then concatenated as the text null inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override
	public long storeDocument(CreateData data,Connection con) throws SQLException{     
		// Setting the barcode to an empty string before delegating stores '' in the barcode
		// column, and it also changes the caller's CreateData object.
		data.setBarcode("");
		return storeDocumentWithBarcode(data,con);
	}
	
	@Override
	public long storeDocumentWithBarcode(CreateData data,Connection con) throws SQLException {
		logger.info(this.getClass().getName() + ", storeDocumentWithBarcode");
		
		long document_id = -1;
		
		String varSQL = "";
		Statement stme = con.createStatement();
		// The next IL_DOCUMENT_S value becomes document_id, which serves as both the row key and
		// the return value.
		String sequenceSQL = "select IL_DOCUMENT_S.NEXTVAL from dual";
		ResultSet rs = null;
		try{
			// When execute reports no result set, nothing is inserted and the fall-through return
			// below gives -1.
			if (stme.execute(sequenceSQL)) {
				rs = stme.getResultSet();
				if (rs.next()) {
					document_id = rs.getLong(1);
				} else
					throw new SQLException("could not create the document with:\n" + varSQL);
				
				logger.info("Document Id : " + document_id);
				// Date and time are read once, so the creation and last-changed columns get
				// identical values; TO_DATE below expects them in yyyy-mm-dd and hh24:mi:ss form.
				String creationDate  = TimeUtil.getDate();
				String creationTime  = TimeUtil.getTime();
				varSQL = "INSERT INTO IL_DOCUMENT " +
						"(document_id," +
						"ContentRep," +
						"DocumentID," +
						"CreationDate," +				
						"CreationTime," +
						"LastChangedDate," +
						"LastChangedTime," +
						"DocProt," +
						"Status," +
						"Pversion," +
						"barcode" +		
						") " +
						"VALUES(" + document_id + 
						",'" +quoteLiteral(data.getContRep())+"'," +
						"'" +quoteLiteral(data.getDocId())+"'," +
						"TO_DATE('"+  creationDate + "','yyyy-mm-dd') " +
						",TO_DATE('"+  creationTime + "','hh24:mi:ss') " +
						",TO_DATE('"+  creationDate + "','yyyy-mm-dd') " +
						",TO_DATE('"+  creationTime + "','hh24:mi:ss') " +						
						",'" +quoteLiteral(data.getDocProt())+"'," +
						"'online'," +
						"'" + quoteLiteral(data.getPVersion())+"',"+
						"'" + quoteLiteral(data.getBarcode()) +"'"+
						")";				
			// The finished SQL goes to standard output as well as to the logger.
			System.out.println(varSQL);
			logger.info(this.getClass().getName() + "," + varSQL);

			rs = null;
			// Running the insert on the same statement closes the sequence result set. document_id
			// is returned whether or not the insert reports a row count above zero.
			if (stme.executeUpdate(varSQL) > 0) {	
				logger.info(this.getClass().getName() +  "storeDocumentWdBarcode");
				logger.info("DOCUMENT_ID: " + String.valueOf(document_id));
				return document_id;
			} 
		}
			logger.info(this.getClass().getName() + "storeDocumentWdBarcode");
			return document_id;
		}catch(SQLException se){
			se.printStackTrace();
			logger.error("could not create the document with:\n" + varSQL,se);
			throw se;
		} finally {
			stme.close();
		}
	}
	
	@Override
	public long createComponent(CreateData data, long document_id,Connection con) throws SQLException {

		logger.info(this.getClass().getName() + "createComponent");
		long compId = -1;
		String varSQL = "";
		Statement stme = con.createStatement();
		try {
			String sequenceSQL = "select IL_COMPONENT_S.NEXTVAL from dual".toUpperCase();	
		
			ResultSet rs = null;		
			if (stme.execute(sequenceSQL)) {
				rs = stme.getResultSet();
				if (rs.next()) {
					compId = rs.getLong(1);
					logger.info("Component Id : " + compId);
				} else
					throw new SQLException("could not create the document with:\n" + varSQL);			
				// Closing the sequence statement also closes its result set, and a new statement
				// runs the insert; the finally block closes whichever statement is current.
				stme.close();
				stme = con.createStatement();
			
				String creationTime = TimeUtil.getTime();
				String creationDate = TimeUtil.getDate();

				// A null or empty component id is replaced by data, and this change is written
				// back into the caller's CreateData.
				if (!(data.getCompId()!=null&&data.getCompId().length()>0))data.setCompId("data");
				// CSIZE starts at the content length, and both date and time pairs come from one
				// snapshot of the current time.
				varSQL = 
					"INSERT INTO IL_COMPONENT (" +
					"COMPONENT_ID," +
					"DOCUMENT_ID," +
					"ComponentID," +
					"CreationDate," +
					"CreationTime," +
					"LastChangedDate," +
					"LastChangedTime," +
					"CSIZE,"+
					"Status," +
					"Pversion,"+
					"ContentType"+
					")" +
					"VALUES(" + 
					compId + "," + 
					document_id + "," +
					"'" + quoteLiteral(data.getCompId()) + "'," +				
					"TO_DATE('"+  creationDate + "','yyyy-mm-dd') " +
					",TO_DATE('"+  creationTime + "','hh24:mi:ss') " +
					",TO_DATE('"+  creationDate + "','yyyy-mm-dd') " +
					",TO_DATE('"+  creationTime + "','hh24:mi:ss') " +								
					"," +
					data.getContentLength() +"," +
					"'online'," +
					"'" +quoteLiteral(data.getPVersion())+"',"+
					"'"+quoteLiteral(data.getContentType())+"'"+
					")";
					logger.info(varSQL);
					if (stme.executeUpdate(varSQL) > 0) {	
						logger.info(this.getClass().getName() + "createComponent");
						return compId;
					} 
			}
				// Unlike storeDocumentWithBarcode, every path here that does not report an
				// inserted row ends in an SQLException instead of returning a key.
				logger.info(this.getClass().getName() + "createComponent - return exception");
			throw new SQLException("could not create the component with:\n" + varSQL);	
		} finally {
			stme.close();
		}
	}	

	@Override
	public long addData(CreateData createdata,long rowId,Connection con,String timeSet,String dateSet) throws SQLException {
		logger.info(this.getClass().getName() + "createComponent");		
		long compId = -1;
		String varSQL = "";		
		Statement stme = null;
		try{
		stme = con.createStatement();
		String sequenceSQL = "select IL_COMPONENT_S.NEXTVAL from dual";	
		ResultSet rs = null;	
		if (stme.execute(sequenceSQL)) {
			rs = stme.getResultSet();
			if (rs.next()) {
				compId = rs.getLong(1);
			} else throw new SQLException("could not create the document with:\n" + varSQL);			
			stme.close();
			stme = con.createStatement();
			if (!(createdata.getCompId()!=null&&createdata.getCompId().length()>0))createdata.setCompId("data");
			varSQL = "INSERT INTO IL_COMPONENT (COMPONENT_ID,DOCUMENT_ID,ComponentID,CreationDate,CreationTime,LastChangedDate,LastChangedTime,CSIZE," +
					"Status,Pversion,ContentType)" +
					"VALUES(" + compId + "," + rowId + ",'" + quoteLiteral(createdata.getCompId()) + "'," +
					"TO_DATE('"+  dateSet + "','yyyy-mm-dd')," +
					"TO_DATE('"+  timeSet + "','hh24:mi:ss')," +
					"TO_DATE('"+  TimeUtil.getDate() + "','yyyy-mm-dd')," +
					"TO_DATE('"+  TimeUtil.getTime() + "','hh24:mi:ss')," +
					createdata.getContentLength() +",'online','" +quoteLiteral(createdata.getPVersion())+ "','"+
					quoteLiteral(createdata.getContentType())+"')";
			logger.info(varSQL);		
			if (stme.executeUpdate(varSQL) > 0) {					
				logger.info(this.getClass().getName() + "createComponent");
				return compId;
			}
		}
			logger.info(this.getClass().getName() + "createComponent - return exception");
			// This return is reached when execute gives no result set or the insert reports no
			// rows; it gives the sequence value, or -1 if none was read.
			return compId;
		}catch(Exception e){
			logger.error(varSQL + " ,Errored : ", e);			
			// no component was stored
			compId = -1;
		}finally{
			if (stme != null)
				stme.close();
		}
		return compId;
	}	

	@Override
	public String updateComponent(String todatecomp, String totimecomp, String addlengthStr,String compId){

		// This method only builds SQL. Long.parseLong after trim keeps the size and key numeric
		// and throws NumberFormatException otherwise. For example, addlengthStr " 512 " and compId
		// "7" give CSIZE=CSIZE+512 where IL_COMPONENT.COMPONENT_ID=7, so the stored size grows by
		// the added length.
		return "update  IL_COMPONENT set lastchangeddate=TO_DATE('"+quoteLiteral(todatecomp)+"','yyyy-mm-dd')" + " , lastchangedtime=TO_DATE('"+quoteLiteral(totimecomp)+"','hh24:mi:ss'), CSIZE=CSIZE+"+ Long.parseLong(addlengthStr.trim()) + 
		" " +
		"where IL_COMPONENT.COMPONENT_ID="+Long.parseLong(compId.trim());		

	}
	
	@Override
	public String updateDocument(String todate, String totime,  String documentid){
		// Only the last-changed pair is set. documentid is parsed as a long the same way, so a
		// non-numeric id fails before any SQL text exists.
		return "update IL_DOCUMENT set lastchangeddate=TO_DATE('"+quoteLiteral(todate)+"','yyyy-mm-dd') , lastchangedtime=TO_DATE('"+quoteLiteral(totime)+"','hh24:mi:ss') " +			
				   "where document_id ="+Long.parseLong(documentid.trim());	

	}
	
	@Override
	public void printDateTime(ResultSet rs,PrintWriter out) throws SQLException{

		// New formatters are created on each call, because SimpleDateFormat holds mutable parsing
		// state.
		SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formattime = new SimpleDateFormat("HH:mm:ss");

		String date = rs.getString("CREATIONDATE");
		// A string of at least ten characters is taken as a full date and reformatted through
		// getDate to yyyy-MM-dd. Shorter strings are printed as they are, and SQL NULL prints as
		// the text null.
		if(date!=null&&date.length()>=10){
			java.sql.Date d = rs.getDate("CREATIONDATE");
			date = formatdate.format(d);
		}
		String time = rs.getString("CREATIONTIME");
		if(time!=null){
			java.sql.Time t = rs.getTime("CREATIONTIME");
			time = formattime.format(t);
		}
		// Each value is written as a header-style line ending in CRLF, always in the order
		// creation date, creation time, change date, change time.
		out.print("X-compDateC: " + date + "\r\n");
		out.print("X-compTimeC: " + time + "\r\n");	

		date = rs.getString("LASTCHANGEDDATE");
		if(date!=null&&date.length()>=10){
			java.sql.Date d = rs.getDate("LASTCHANGEDDATE");
			date = formatdate.format(d);
		}
		time = rs.getString("LASTCHANGEDTIME");
		if(time!=null){
			java.sql.Time t = rs.getTime("LASTCHANGEDTIME");
			time = formattime.format(t);
		}
		out.print("X-compDateM: " + date + "\r\n");
		out.print("X-compTimeM: " + time + "\r\n");
	}
	
	@Override
	public void printXDateTime(HttpServletResponse response,ResultSet rs ) throws SQLException{
		
		SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formattime = new SimpleDateFormat("HH:mm:ss");

		String date = rs.getString("CREATIONDATE");
		if(date!=null&&date.length()>=10){
			java.sql.Date d = rs.getDate("CREATIONDATE");
			date = formatdate.format(d);
		}
		String time = rs.getString("CREATIONTIME");
		if(time!=null){
			java.sql.Time t = rs.getTime("CREATIONTIME");
			time = formattime.format(t);
		}
		// The same four values are added as HTTP response headers instead of written as text
		// lines.
		response.addHeader("X-dateC",date);
		response.addHeader("X-timeC",time);

		date = rs.getString("LASTCHANGEDDATE");
		if(date!=null&&date.length()>=10){
			java.sql.Date d = rs.getDate("LASTCHANGEDDATE");
			date = formatdate.format(d);
		}
		time = rs.getString("LASTCHANGEDTIME");
		if(time!=null){
			java.sql.Time t = rs.getTime("LASTCHANGEDTIME");
			time = formattime.format(t);
		}
		response.addHeader("X-dateM",date);
		response.addHeader("X-timeM",time); 
	}
	
	@Override
	public java.util.Map<String,Hashtable<String,String>> getComponentsCreationInfo(long documentid,Connection con) throws SQLException{
		// The result maps DATE and TIME each to a table from COMPONENTID to that component's
		// formatted creation value. A document without components gives two empty tables, and a
		// repeated COMPONENTID keeps the values of the last row read.
		Map<String,Hashtable<String,String>> info = new HashMap<String,Hashtable<String,String>>();
		Statement stme = con.createStatement();
		try {
			// documentid is a long, so concatenating it adds only digits and an optional minus
			// sign to the query.
			String varSQL = "select COMPONENTID,CREATIONDATE,CREATIONTIME from IL_COMPONENT where DOCUMENT_ID=" + documentid;
			logger.info(varSQL);
			ResultSet rs = stme.executeQuery(varSQL);
			Hashtable<String,String> htDate = new Hashtable<String,String>();
			Hashtable<String,String> htTime = new Hashtable<String,String>();
			while(rs.next()){
				SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat formattime = new SimpleDateFormat("HH:mm:ss");

				String creationDate = rs.getString("CREATIONDATE");
				if(creationDate!=null&&creationDate.length()>=10){
					java.sql.Date d = rs.getDate("CREATIONDATE");
					creationDate = formatdate.format(d);
				}
				String creationTime = rs.getString("CREATIONTIME");
				if(creationTime!=null){
					java.sql.Time t = rs.getTime("CREATIONTIME");
					creationTime = formattime.format(t);
				}
				String compid = rs.getString("COMPONENTID");
				htDate.put(compid, creationDate);
				htTime.put(compid, creationTime);
			}
			info.put("DATE",htDate);
			info.put("TIME",htTime);
			return info;
		} finally {
			stme.close();
		}
	}
	
	@Override
	public void printSOSDateTime(ResultSet rs,ServletOutputStream sos) throws IOException, SQLException{
		
		SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formattime = new SimpleDateFormat("HH:mm:ss");

		String date = rs.getString("CREATIONDATE");
		if(date!=null&&date.length()>=10){
			java.sql.Date d = rs.getDate("CREATIONDATE");
			date = formatdate.format(d);
		}
		String time = rs.getString("CREATIONTIME");
		if(time!=null){
			java.sql.Time t = rs.getTime("CREATIONTIME");
			time = formattime.format(t);
		}
		// These are the same four CRLF-ended lines as printDateTime, written to the servlet output
		// stream instead of a PrintWriter.
		sos.print("X-compDateC: " + date + "\r\n");
		sos.print("X-compTimeC: " + time + "\r\n");	
		date = rs.getString("LASTCHANGEDDATE");
		if(date!=null&&date.length()>=10){
			java.sql.Date d = rs.getDate("LASTCHANGEDDATE");
			date = formatdate.format(d);
		}
		time = rs.getString("LASTCHANGEDTIME");
		if(time!=null){
			java.sql.Time t = rs.getTime("LASTCHANGEDTIME");
			time = formattime.format(t);
		}
		sos.print("X-compDateM: " + date + "\r\n");
		sos.print("X-compTimeM: " + time + "\r\n");
	}

}
