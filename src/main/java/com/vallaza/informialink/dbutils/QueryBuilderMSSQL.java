/*
 * Stores and reads document and component records in an MSSQL database, as a QueryBuilder
 * subclass. A document row goes into IL_DOCUMENT first; its generated id is then read back and
 * used as the foreign key when component rows are added to IL_COMPONENT. Creation and last-changed
 * dates and times come from TimeUtil and are wrapped in CONVERT expressions inside the SQL. The
 * update methods only build SQL text for the caller to run. The print and info methods reformat
 * date and time columns from a result set into protocol lines, HTTP headers or per-component
 * tables.
 */
package com.vallaza.informialink.dbutils;

import com.vallaza.informialink.constants.SQLConstants;
import com.vallaza.informialink.data.CreateData;
import com.vallaza.informialink.utils.TimeUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * MSSQL RDBMS Specific queries.
 * 
 */
public class QueryBuilderMSSQL extends QueryBuilder {

	private static final Logger logger = Logger.getLogger(QueryBuilderMSSQL.class);

	/**
	 * Create document calls storeDocumentWithBarcode with barcode="" 
	 * @parameter CreateData createData, Creational data of the document
	 * @parameter Connection conn, DataBase Connection
	 * @return long docid If created then>0
	 * @exception SQLException 
     */
	@Override
	public long storeDocument(CreateData createData, Connection conn) throws SQLException {
		// The barcode is overwritten on the caller's object, so after this call getBarcode()
		// returns an empty string.
		createData.setBarcode("");
		return storeDocumentWithBarcode(createData, conn);
	}

	/**
	 * Create document on table IL_DOCUMENT
	 * @parameter CreateData createData, Creational data of the document
	 * @parameter Connection conn, DataBase Connection
	 * @return long docid If created then>0
	 * @exception SQLException 
     */
	@Override
	public long storeDocumentWithBarcode(CreateData createData, Connection conn) throws SQLException {
		logger.info(this.getClass().getName() + ", storeDocumentWithBarcode");
		// Stays -1 when the insert affects no rows, when the id lookup finds no row, or when a
		// SQLException is caught; callers must test for a positive id because failures are not
		// rethrown.
		long document_id = -1;
        String varSQL = "";
		PreparedStatement statement = null;
		try
		{
            // Date and time are read once, so the creation and last-changed columns receive the
            // same instant; they are concatenated into the SQL text, while the other five values
            // are bound as parameters.
            String creationDate = TimeUtil.getDate();
            String creationTime = TimeUtil.getTime();
			varSQL = "INSERT INTO IL_DOCUMENT (ContentRep,DocumentID,CreationDate,CreationTime,LastChangedDate,LastChangedTime,DocProt,Status,Pversion,barcode) " +
                        "VALUES(?,?,CONVERT(CHAR(10),'" + creationDate + "',120) , " +
                        "CONVERT(CHAR(8),'" + creationTime + "',8) ,CONVERT(CHAR(10),'" + creationDate + "',10) ," +
                        "CONVERT(CHAR(8),'" + creationTime + "',8) ,?,'online',?,?)";
            logger.info("storeDocumentWithBarcode : " + varSQL);

            statement = conn.prepareStatement(varSQL);
            // String.valueOf renders each value as text, so a null object reference would be
            // stored as the literal text null, not SQL NULL.
            statement.setString(1, String.valueOf(createData.getContRep()));
            statement.setString(2, String.valueOf(createData.getDocId()));
            statement.setString(3, String.valueOf(createData.getDocProt()));
            statement.setString(4, String.valueOf(createData.getPVersion()));
            statement.setString(5, String.valueOf(createData.getBarcode()));
			if(statement.executeUpdate()>0)
			{
				logger.info(this.getClass().getName() + "storeDocumentWdBarcode");
				// The new DOCUMENT_ID is found again by the same ContRep and DocId values that
				// were just inserted, so the lookup depends on that pair identifying the row.
				PreparedStatement pst = conn.prepareStatement(SQLConstants.GET_NEW_DOCUMENT_ID);
				pst.setString(1, createData.getContRep());
				pst.setString(2, createData.getDocId());
                ResultSet docIdRs = pst.executeQuery();
				if (docIdRs.next())
					document_id = docIdRs.getLong("DOCUMENT_ID");
                logger.info("DOCUMENT_ID: " + String.valueOf(document_id));
				pst.close();
			}
		}
		catch (SQLException se) 
		{
			// The exception is logged together with the SQL text and then swallowed, so the method
			// falls through and returns -1.
			se.printStackTrace();
			logger.error("could not create the document with:\n" + varSQL,se);
		} 
		finally
		{
			if (statement != null)
				statement.close();
		}
		return document_id;
	}

	/**
	 * Create Component on table IL_COMPONENT
	 * @parameter CreateData createData, Creational data of the document
	 * @parameter Connection conn, DataBase Connection
	 * @parameter long DocumentId, The existing Document Id
	 * @return long component id If created then>0
     */
	@Override
	public long createComponent(CreateData createData, long document_id, Connection conn) throws SQLException {
		logger.info(this.getClass().getName() + ", createComponent");
		// Unlike storeDocumentWithBarcode, this method signals failure by throwing rather than by
		// returning -1, except when the id lookup finds no row after a successful insert.
		long component_id = -1;
        String varSQL = "";
		Statement statement = conn.createStatement(); 
		PreparedStatement insert = null, pst = null;

		try 
		{
            String creationTime = TimeUtil.getTime();
            String creationDate = TimeUtil.getDate();
            // The default component id "data" is written back into createData, so the insert and
            // the id lookup below use the same value.
            if (createData.getCompId() == null || createData.getCompId().length() <= 0) {
                createData.setCompId("data");
            }
			// document_id and the content length are concatenated as numbers rather than bound,
			// and both the creation and last-changed columns take the same date and time.
			varSQL = "INSERT INTO IL_COMPONENT (DOCUMENT_ID,ComponentID,CreationDate,CreationTime," +
                        "LastChangedDate,LastChangedTime,CSIZE,Status,Pversion,ContentType)" +
                        "VALUES(" + document_id + ",?,CONVERT(CHAR(10),'" + creationDate + "',10) ,CONVERT(CHAR(8),'" + creationTime + "',8) ," +
                        "CONVERT(CHAR(10),'" + creationDate + "',10) ,CONVERT(CHAR(8),'" + creationTime + "',8) ," +
                        createData.getContentLength() + ",'online',?,?)";
            logger.info("createComponent : " + varSQL);

            insert = conn.prepareStatement(varSQL);
            insert.setString(1, createData.getCompId());
            insert.setString(2, String.valueOf(createData.getPVersion()));
            insert.setString(3, String.valueOf(createData.getContentType()));
			if(insert.executeUpdate()>0)
			{
				logger.info(this.getClass().getName() + ", createComponent");
				pst = conn.prepareStatement(SQLConstants.GET_NEW_COMPONENT_ID);
				pst.setString(1, String.valueOf(document_id));
				pst.setString(2, createData.getCompId());
                ResultSet compRS = pst.executeQuery();
				if (compRS.next())
				{
					component_id = compRS.getLong("COMPONENT_ID");
				}
				logger.info("New Component Id , received : " + component_id);	
				// Returning inside try still runs the finally block, so both prepared statements
				// and the plain statement are closed on the success path.
				return component_id;
			}
		} 
		catch ( Exception e)  {e.printStackTrace();}
		finally
		{
			if (pst != null)
				pst.close();
			if (insert != null)
				insert.close();
			statement.close();
		}
		logger.info(this.getClass().getName() + "createComponent - return exception");
		// Reached when the insert affects zero rows or when any exception was caught and printed
		// above; the message carries the attempted SQL text.
		throw new SQLException("could not create the component with:\n" + varSQL);
	}

	/**
	 * Create Component on table IL_COMPONENT
	 * @parameter CreateData createData, Creational data of the document
	 * @parameter Connection conn, DataBase Connection
	 * @parameter long DocumentId, The existing Document Id
	 * @parameter String creationTime
	 * @parameter String creationDate
	 * @return long component id If created then>0
     */
	@Override
	public long addData(CreateData createData, long document_id, Connection conn, String creationTime, String creationDate) throws SQLException {
		logger.info(this.getClass().getName() + ", createComponent");
		// This method returns -1 on failure; exceptions are logged and not rethrown.
		long component_id = -1;
        String varSQL = "";
		PreparedStatement statement = null, pst = null;

		try
		{
			if (createData.getCompId() == null || createData.getCompId().length() <= 0) {
				createData.setCompId("data");
			}
			// The creation date and time come from the caller and are bound as parameters 2 and 3,
			// while the last-changed columns use the current TimeUtil values. This lets a
			// component keep an earlier creation stamp.
			varSQL = "INSERT INTO IL_COMPONENT (DOCUMENT_ID,ComponentID,CreationDate,CreationTime,LastChangedDate,LastChangedTime," +
                     "CSIZE,Status,Pversion,ContentType)" + "VALUES(" + document_id + ",?," +
                     "CONVERT(CHAR(10),?,10),CONVERT(CHAR(8),?,8)," +
                     "CONVERT(CHAR(10),'" + TimeUtil.getDate() + "',10),CONVERT(CHAR(8),'" + TimeUtil.getTime() + "',8)," +
                     "" + createData.getContentLength() + ",'online',?,?)";
            logger.info("addData : " + varSQL);

			statement = conn.prepareStatement(varSQL);
			statement.setString(1, createData.getCompId());
			statement.setString(2, String.valueOf(creationDate));
			statement.setString(3, String.valueOf(creationTime));
			statement.setString(4, String.valueOf(createData.getPVersion()));
			statement.setString(5, String.valueOf(createData.getContentType()));
			if(statement.executeUpdate()>0)
			{
				// The component id is read back by the document id and ComponentID pair, so the
				// lookup depends on that pair identifying the new row.
				pst = conn.prepareStatement(SQLConstants.GET_NEW_COMPONENT_ID);
				pst.setString(1, String.valueOf(document_id));
				pst.setString(2, createData.getCompId());
				ResultSet compRS = pst.executeQuery();

				if (compRS.next())
				{
					component_id = compRS.getLong("COMPONENT_ID");
				}

				logger.info("New Component Id , received : " + component_id);
				return component_id;
			}


			conn.commit();
			logger.info(this.getClass().getName() + ", createComponent - return exception");
		}
		catch (Exception e)
			{ logger.error(varSQL + " ,Errored : ",e );	}
		finally
		{
			if (pst != null)
				pst.close();
			if (statement != null)
				statement.close();
		}
		return component_id;
	}

	/**
	 * Update IL_Component values 
	 * @parameter String date
	 * @parameter String time
	 * @parameter String length
	 * @parameter String componentid
	 * @return String updateSQL
     */
	@Override
	public String updateComponent(String date, String time, String length, String componentid) {
		// Only builds the UPDATE text and does not run it. CSIZE is incremented rather than
		// replaced: with a stored CSIZE of 100 and a length of " 50", the statement sets
		// CSIZE=CSIZE+50, giving 150.
		String updateSQL = "update  IL_COMPONENT" +
                            " set lastchangeddate=CONVERT(CHAR(10),'" + quoteLiteral(date) + "',10) , lastchangedtime=CONVERT(CHAR(10),'" + quoteLiteral(time) + "',8), CSIZE=CSIZE+" + numericValue(length) + " " +
                            "where IL_COMPONENT.COMPONENT_ID=" + numericValue(componentid) + "";
        return updateSQL;
    }

	/**
	 * Doubles each single quote so the value can sit inside a '...' literal, e.g. O'Hara becomes
	 * O''Hara. A null stays null and is concatenated as the text null.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private static String numericValue(String value) {
		// Trims, parses to long and prints back, so " 0042 " becomes "42". Only digits can reach
		// the SQL this way: null throws NullPointerException, and non-numeric or out-of-range text
		// throws NumberFormatException before any SQL is returned.
		return String.valueOf(Long.parseLong(value.trim()));
	}

	/**
	 * Update IL_Document values
	 * @parameter String date
	 * @parameter String time
	 * @parameter String documentid
	 * @return String updateSQL
     */
	@Override
	public String updateDocument(String date, String time, String documentid) {
		// Builds the UPDATE text without running it, with quoted date and time and a numeric
		// document id.
		String updateSQL = "UPDATE IL_DOCUMENT SET LASTCHANGEDDATE=CONVERT(CHAR(10),'" + quoteLiteral(date) + "',10) , LASTCHANGEDTIME=CONVERT(CHAR(8),'" + quoteLiteral(time) + "',8) " +
                            "WHERE DOCUMENT_ID =" + numericValue(documentid);
        return updateSQL;
    }

	/**
	 * Display the http date related entries DATE (type: DATE) and TIME (type: MMSDATETIME)
	 * of a select on the IL_COMPONENT Table but in the correct and expected format as requested
	 * @parameter ResultSet rs
	 * @parameter PrintWriter out
     */
	@Override
	public void printDateTime(ResultSet rs, PrintWriter out) throws SQLException{
        // The formatters are created per call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formattime = new SimpleDateFormat("HH:mm:ss");
        String date = rs.getString("CREATIONDATE");
        // Only strings of at least 10 characters are reparsed through getDate and reformatted as
        // yyyy-MM-dd; shorter values are printed as they are, and a null prints as null.
        if (date != null && date.length() >= 10) {
            @SuppressWarnings("deprecation")
            Date d = rs.getDate("CREATIONDATE");
            date = formatdate.format(d);
        }

        String time = rs.getString("CREATIONTIME");
        // Any non-null time is reparsed through getTime and reformatted as HH:mm:ss.
        if (time != null) {
            Date t = rs.getTime("CREATIONTIME");
            time = formattime.format(t);
        }
        // Each line ends with CRLF, as header-style lines do; creation values use the C suffix and
        // last-changed values the M suffix.
        out.print("X-compDateC: " + date + "\r\n");
        out.print("X-compTimeC: " + time + "\r\n");

        date = rs.getString("LASTCHANGEDDATE");
        if (date != null && date.length() >= 10) {
            @SuppressWarnings("deprecation")
            Date d = rs.getDate("LASTCHANGEDDATE");
            date = formatdate.format(d);
        }
        time = rs.getString("LASTCHANGEDTIME");
        if (time != null) {
            Time t = rs.getTime("LASTCHANGEDTIME");
            time = formattime.format(t);
        }
        out.print("X-compDateM: " + date + "\r\n");
        out.print("X-compTimeM: " + time + "\r\n");
	}

	/**
	 * Add header information
	 * @parameter HttpServletResponse response
	 * @parameter ResultSet rs
     */
	@Override
	public void printXDateTime(HttpServletResponse response, ResultSet rs) throws SQLException{
        // Applies the same reformatting rules as printDateTime, but emits the values as response
        // headers instead of written lines.
        SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formattime = new SimpleDateFormat("HH:mm:ss");
        String date = rs.getString("CREATIONDATE");
        if (date != null && date.length() >= 10) {
            @SuppressWarnings("deprecation")
            Date d = rs.getDate("CREATIONDATE");
            date = formatdate.format(d);
        }

        String time = rs.getString("CREATIONTIME");
        if (time != null) {
            Date t = rs.getTime("CREATIONTIME");
            time = formattime.format(t);
        }
        // addHeader appends, so calling this twice on one response adds a second value for each
        // header name.
        response.addHeader("X-dateC", date);
        response.addHeader("X-timeC", time);

        date = rs.getString("LASTCHANGEDDATE");
        if (date != null && date.length() >= 10) {
            @SuppressWarnings("deprecation")
            Date d = rs.getDate("LASTCHANGEDDATE");
            date = formatdate.format(d);
        }
        time = rs.getString("LASTCHANGEDTIME");
        if (time != null) {
            Date t = rs.getTime("LASTCHANGEDTIME");
            time = formattime.format(t);
        }
        response.addHeader("X-dateM", date);
        response.addHeader("X-timeM", time);
	}

	/**
	 * Return component creation info
	 * @parameter long documentid
	 * @parameter Connection conn
	 * @return Map<String, Hashtable<String, String>>
	 * @exception SQLException
	 */
	@Override
	public Map<String, Hashtable<String, String>> getComponentsCreationInfo(long documentid, Connection conn) throws SQLException {
		// Returns a map with two keys, DATE and TIME, each mapping component ids to formatted
		// values. If the document has no components, both tables are empty.
		Map<String, Hashtable<String, String>> info = new HashMap<String,Hashtable<String,String>>();
        Statement statement = conn.createStatement();
        try {
            String varSQL = "select COMPONENTID,CREATIONDATE,CREATIONTIME from IL_COMPONENT where DOCUMENT_ID=" + documentid;
            logger.info("getComponentsCreationInfo : " + varSQL.toUpperCase());
            // Uppercasing the query does not change the numeric document id concatenated into it.
            ResultSet rs = statement.executeQuery(varSQL.toUpperCase());
            Hashtable<String ,String> htDate = new Hashtable<String,String>();
            Hashtable<String ,String> htTime = new Hashtable<String,String>();

            while(rs.next()){
                SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat formattime = new SimpleDateFormat("HH:mm:ss");
                String creationDate = rs.getString("CREATIONDATE");
                // Uses the same length test as the print methods: values of 10 or more characters
                // become yyyy-MM-dd, and shorter ones are kept as returned.
                if (creationDate != null && creationDate.length() >= 10) {
                    @SuppressWarnings("deprecation")
                    Date d = rs.getDate("CREATIONDATE");
                    creationDate = formatdate.format(d);
                }
                String creationTime = rs.getString("CREATIONTIME");
                if (creationTime != null) {
                    Date t = rs.getTime("CREATIONTIME");
                    creationTime = formattime.format(t);
                }

                String compid = rs.getString("COMPONENTID");
                // Hashtable rejects null keys and values, so a null component id, date or time
                // makes put throw NullPointerException. A repeated component id overwrites the
                // earlier row's entry.
                htDate.put(compid, creationDate);
                htTime.put(compid, creationTime);
            }
            info.put("DATE", htDate);
            info.put("TIME", htTime);
            return info;
        } finally {
            // The statement is closed even when the query or a put throws, and an exception
            // propagates to the caller.
            statement.close();
        }
	}

	/**
	 * Display the http date related entries DATE (type: DATE) and TIME (type: MMSDATETIME) 
	 * of a select on the IL_COMPONENT Table but in the correct and expected format as requested.
	 * @parameter ResultSet rs
	 * @parameter ServletOutputStream sos
	 * @exception SQLException
     */
	@Override
	public void printSOSDateTime(ResultSet rs, ServletOutputStream sos) throws IOException, SQLException {
        // Applies the same rules as printDateTime, but writes to the servlet output stream, whose
        // print calls may throw IOException.
        SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formattime = new SimpleDateFormat("HH:mm:ss");
        String date = rs.getString("CREATIONDATE");
        if (date != null && date.length() >= 10) {
            @SuppressWarnings("deprecation")
            Date d = rs.getDate("CREATIONDATE");
            date = formatdate.format(d);
        }

        String time = rs.getString("CREATIONTIME");
        if (time != null) {
            Date t = rs.getTime("CREATIONTIME");
            time = formattime.format(t);
        }
        sos.print("X-compDateC: " + date + "\r\n");
        sos.print("X-compTimeC: " + time + "\r\n");

        date = rs.getString("LASTCHANGEDDATE");
        if (date != null && date.length() >= 10) {
            @SuppressWarnings("deprecation")
            Date d = rs.getDate("LASTCHANGEDDATE");
            date = formatdate.format(d);
        }
        time = rs.getString("LASTCHANGEDTIME");
        if (time != null) {
            Date t = rs.getTime("LASTCHANGEDTIME");
            time = formattime.format(t);
        }
        // A null date or time is written as the text null, because string concatenation converts
        // null that way.
        sos.print("X-compDateM: " + date + "\r\n");
        sos.print("X-compTimeM: " + time + "\r\n");
	}
}
