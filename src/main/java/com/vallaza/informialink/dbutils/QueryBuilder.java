/*
 * Defines the per-database contract for storing documents and components and for reporting their
 * timestamps, with one log4j logger that every subclass shares. The store methods return the new
 * document id, and createComponent and addData attach a component to a given document id. The
 * update methods only build SQL text for the caller to run. The print methods write the creation
 * and last-changed date and time of the row a ResultSet already points at, to a writer, response
 * headers or an output stream.
 */
package com.vallaza.informialink.dbutils;

import com.vallaza.informialink.data.CreateData;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class QueryBuilder {
	
	protected static Logger logger = Logger.getLogger(QueryBuilder.class);

	public abstract long storeDocument(CreateData data, Connection conn) throws SQLException;
	public abstract long storeDocumentWithBarcode(CreateData data, Connection conn) throws SQLException;
	
	public abstract long createComponent(CreateData data, long document_id, Connection conn) throws SQLException;
	
	public abstract long addData(CreateData data, long document_id, Connection conn, String creationTime, String creationDate) throws SQLException;
	
	public abstract String updateComponent(String date,String time,String length,String componentid);
	public abstract String updateDocument(String date,String time, String documentid);
	
	public abstract void printDateTime(ResultSet rs, PrintWriter out) throws SQLException;
	public abstract void printXDateTime(HttpServletResponse response,ResultSet rs) throws SQLException;
	public abstract void printSOSDateTime(ResultSet rs, ServletOutputStream sos) throws IOException, SQLException;
	
	public abstract Map<String, Hashtable<String,String>> getComponentsCreationInfo(long documentid, Connection conn) throws SQLException;


}
