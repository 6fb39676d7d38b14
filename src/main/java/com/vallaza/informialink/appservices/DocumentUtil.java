/*
 * Finds, stores and reads documents in the IL_DOCUMENT table, using a JDBC connection that the
 * caller owns and that these methods do not close. The lookups return the DOCUMENT_ID key, or -1
 * when no row matches. The sWhere variants append the caller's text to the SQL unchanged. Storing
 * goes through a static QueryBuilder, so initQB must run before storeDocument, storeData,
 * updateComponent or updateDocument. storeData first stores the document, filling a missing
 * document protection from the content repository default in ContentRepositoryRegistry. It then
 * passes the new id to ComponentUtil.createComponent.
 */
package com.vallaza.informialink.appservices;

import com.vallaza.informialink.data.CreateData;
import com.vallaza.informialink.data.DeleteData;
import com.vallaza.informialink.dbutils.QueryBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class DocumentUtil {

	/**
	 * Shared by all callers and null until initQB runs; the methods that delegate to it depend on
	 * it being set.
	 */
	private static QueryBuilder qb = null;

	public static void initQB(QueryBuilder qbuilder) {
		qb = qbuilder;
	}

	private static Logger logger = Logger
			.getLogger(DocumentUtil.class);

	public static final String NBCOMPS = "x-numbercomps";

	public static boolean alreadyExist(CreateData data, Connection connection)
			throws SQLException {
		// Uses -1 as the "not found" value, so any id of 0 or more counts as an existing document.
		return getDocumentID(data, connection) > -1;
	}

	public static long getDocumentID(CreateData data, Connection connection)
			throws SQLException {
		// Document must have DocId and ContRep - mandatory parameters
		String existSQL = "SELECT DOCUMENT_ID FROM IL_DOCUMENT where "
				+ "contentrep=? and DocumentId=?";
		PreparedStatement statement = connection.prepareStatement(existSQL);
		ResultSet resultSet = null;
		try {
			statement.setString(1, data.getContRep());
			statement.setString(2, data.getDocId());

			logger.info(existSQL);
			// execute returns true only when the driver produces a result set; the else branch
			// turns any other answer into an unchecked exception.
			if (statement.execute()) {
				logger.info("SQL statement execution SUCCESS");
				resultSet = statement.getResultSet();
				// Only the first row is read; if several rows match, the id is whichever one the
				// driver returns first.
				if (resultSet.next()) {
					logger.info("Document Already Exists!");
					return resultSet.getLong("DOCUMENT_ID");
				}
			} else {
				RuntimeException re = new RuntimeException(
						"Error when running the following statement:\n"
								+ existSQL);

				logger.error("SQL statement execution FAILURE: ", re);
				throw re;
			}
		} finally {
			if (resultSet != null)
				resultSet.close();
			if (statement != null)
				statement.close();
		}
		logger.info("Document does not Exists!");
		return -1;
	}

	/**
	 * Same lookup as the CreateData overload, keyed by content repository and document id.
	 */
	public static long getDocumentID(DeleteData data, Connection connection)
			throws SQLException {
		// Document must have DocId and ContRep - mandatory parameters
		String existSQL = "SELECT DOCUMENT_ID FROM IL_DOCUMENT where "
				+ "contentrep=? and DocumentId=?";
		PreparedStatement statement = connection.prepareStatement(existSQL);
		ResultSet resultSet = null;
		try {
			statement.setString(1, data.getContRep());
			statement.setString(2, data.getDocId());

			logger.info(existSQL);
			if (statement.execute()) {
				logger.info("SQL statement execution SUCCESS");
				resultSet = statement.getResultSet();
				if (resultSet.next()) {
					logger.info("Document Already Exists!");
					return resultSet.getLong("DOCUMENT_ID");
				}
			} else {
				RuntimeException re = new RuntimeException(
						"Error when running the following statement:\n"
								+ existSQL);

				logger.error("SQL statement execution FAILURE: ", re);
				throw re;
			}
		} finally {
			if (resultSet != null)
				resultSet.close();
			if (statement != null)
				statement.close();
		}
		logger.info("Document does not Exists!");
		return -1;
	}

	/**
	 * sWhere is raw SQL placed after WHERE; for example "DOCUMENTID='A1'" gives "SELECT
	 * DOCUMENT_ID FROM IL_DOCUMENT where DOCUMENTID='A1'".
	 */
	public static long getDocumentID(Connection connection, String sWhere)
			throws SQLException {
		logger.info("DocumentUtil,getDocumentID(Connection connection, String sWhere) ");
		Statement statement = connection.createStatement();
		ResultSet resultSet = null;

		try {
			String existSQL = "SELECT DOCUMENT_ID FROM IL_DOCUMENT where "
					+ sWhere;
			System.out.println(existSQL);

			logger.info(existSQL);
			if (statement.execute(existSQL)) {
				
				resultSet = statement.getResultSet();
				if (resultSet.next()) {

					logger.info("DocumentUtil,getDocumentID() ");
					return resultSet.getLong("DOCUMENT_ID");
				}
			} else {

				RuntimeException re = new RuntimeException(
						"Error when running the following statement:\n"
								+ existSQL);
				logger.error("DocumentUtil,Runtime Exception", re);
				throw re;
			}

		} finally {
			if (resultSet != null)
				resultSet.close();
			if (statement != null)
				statement.close();
		}

		logger.info("DocumentUtil,getDocumentID() ");

		return -1;
	}

	/**
	 * Gets Document id from barcode Document if it is existed
	 * 
	 * @param cdata
	 *            - it is updeted if document exists.
	 * @param connection
	 * @param sWhere
	 *            where condition
	 * @return Document id either -1
	 * @throws SQLException
	 */
	public static long getDocumentWdBarcode(CreateData cdata,
			Connection connection, String sWhere) throws SQLException {
		logger.info("DocumentUtil,getDocumentWdBarcode");
		Statement statement = connection.createStatement();
		ResultSet resultSet = null;

		try {

			String existSQL = "SELECT DOCUMENT_ID, DOCUMENTID, LASTCHANGEDDATE, LASTCHANGEDTIME FROM IL_DOCUMENT where "
					+ sWhere;
			System.out.println(existSQL);

			logger.info(existSQL);
			if (statement.execute(existSQL)) {
				resultSet = statement.getResultSet();
				if (resultSet.next()) {

					// cdata is changed only when a row matches; with no match it is left as it was
					// and -1 is returned.
					cdata.setDocId(resultSet.getString("DOCUMENTID"));
					cdata.setDate(resultSet.getDate("LASTCHANGEDDATE"));
					cdata.setTime(resultSet.getTime("LASTCHANGEDTIME"));
					
					logger.info("DocumentUtil, getDocumentWdBarcode");
					return resultSet.getLong("DOCUMENT_ID");
				}
			} else {

				RuntimeException re = new RuntimeException(
						"Error when running the following statement:\n"
								+ existSQL);
				throw re;
			}

		} finally {
			if (resultSet != null)
				resultSet.close();
			if (statement != null)
				statement.close();
		}

		logger.info("DocumentUtil getDocumentWdBarcode");

		return -1;
	}


	/**
	 * Returns the result of component creation, or -1 when the document could not be stored or any
	 * step threw.
	 */
	public static long storeData(CreateData data, Connection connection)
			throws NamingException, SQLException {
		try {
			long document_id = storeDocument(data, connection);
			logger.info("Stored document id returned:  " + document_id);
			// a builder that answers 0 or less has stored no document
			if (document_id <= 0)
				return -1;

			return ComponentUtil.createComponent(data, document_id, connection);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Exception : ", e);
		}
		logger.info("DocumentUtil storeData() fails - return -1");
		return -1;
	}

	/**
	 * Returns the SQL text built by the query builder; nothing is run against the database here.
	 */
	public static String updateComponent(String date, String time,
			String length, String componentid) {
		return qb.updateComponent(date, time, length, componentid);
	}

	public static String updateDocument(String date, String time,
			String documentid) {
		return qb.updateDocument(date, time, documentid);
	}

	public static long storeDocument(CreateData data, Connection connection)
			throws SQLException {

		long document_id = -1;
		try {
			// Only null triggers the repository default; an empty string is kept as given.
			if(data.getDocProt() == null)
			{
				//Use what is defined in IL_CONTENTREP
				logger.info("docProt : " + data.getDocProt());
				// This may return null, for example when the repository has no row, and null is
				// then stored in data.
				String sDefDocProt = ContentRepositoryRegistry.getDocProtection(connection,data.getContRep());
				data.setDocProt(sDefDocProt);
			}
			
			return qb.storeDocument(data, connection);

		} catch (Exception se) {
			se.printStackTrace();
			logger.error("", se);
			// a database error reaches the caller, which then stores no component
			if (se instanceof SQLException)
				throw (SQLException) se;
		}
		// Reached only after a non-SQL exception was caught, which makes the method return -1.
		return document_id;

	}

	public static String getDocProt(String docId, Connection connection)
			throws SQLException {
		logger.info("getDocProt");
		// Matches on DOCUMENTID alone, without the content repository, and reads only the first
		// matching row.
		String sql = "SELECT IL_DOCUMENT.* FROM IL_DOCUMENT WHERE DOCUMENTID=?";
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			statement.setString(1, docId);
			ResultSet resultSet = null;

			logger.info(sql);
			if (statement.execute()) {
				resultSet = statement.getResultSet();

				if (resultSet.next()) {
					logger.error("getDocProt return - DOCPROT");
					// A missing row and a null DOCPROT both produce an empty string.
					return resultSet.getString("DOCPROT") == null ? "" : resultSet
							.getString("DOCPROT");
				} else {
					logger.error("getDocProt return - empty string");
					return "";
				}
			}

			// Reached only when execute reports no result set.
			RuntimeException re = new RuntimeException(
					"Error when running the following statement:\n" + sql);
			logger.error("RuntimeException", re);
			throw re;
		} finally {
			statement.close();
		}
	}


}
