/*
 * Holds the fields of one IL_CONTENTREP row in memory and reads, inserts, updates and deletes rows
 * with them. Text fields are set and read through the char codes '1' to '6', while the id is read
 * only through the int code CONTREPID with the other getField overload. readRecord fills the
 * fields from the first matching row, and addRecord and modifyRecord write the current fields and
 * then clear them. Where clauses are passed as SQL text appended after the table name.
 * setConnection must come first, and addRecord also needs a platform id to choose its insert
 * statement.
 */
package com.vallaza.informialink.admin.common;

import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.informialink.constants.SQLConstants;
import com.vallaza.informialink.dbutils.QueryBuilder;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Extends SQLConstants to use its insert statements directly.
 */
public class ContentRepositoryInterface extends SQLConstants {

	private static final Logger logger = Logger.getLogger(ContentRepositoryInterface.class);
	
	public static final char NAME = '1';
	public static final char DESCRIPTION = '2';
	public static final char LOCATION = '3';
	public static final char DEFAULTDOCPROT = '4';
	public static final char STATUS = '5';
	public static final char STORAGE = '6';
	/**
	 * An int, not a char, so getField(CONTREPID) selects the long overload that returns the id.
	 */
	public static final int CONTREPID = 7;

	public static final String NEW = "new";

	public static final String RUNNING = "running";

	public static final String DEFINED = "defined";

	public static final String UNKNOWN = "unknown";

	/**
	 * -1 means no row has been read since the last clear.
	 */
	private long lContRepId = -1;

	private String sName = null;

	private String sDescription = null;

	private String sLocation = null;

	private String sDefaultdocprot = null;

	private String sStatus = null;

	private String sStorage = null;

	private Connection connection = null;
	/**
	 * Static, so one builder is shared by every instance.
	 */
	private static QueryBuilder qb = null;

	Integer platformId;

	public static void initQB(QueryBuilder aqb) {
		qb = aqb;
	}

	public Integer getPlatformId() {
		return platformId;
	}

	public void setPlatformId(Integer platformId) {
		this.platformId = platformId;
	}

	public void setConnection(Connection connection)
			throws NullPointerException {
		this.connection = connection;
		if (this.connection == null) {
			throw new NullPointerException("connection is null");
		}
	}

	/**
	 * An unknown code is ignored without error.
	 */
	public void setField(char cIndx, String sVal) {
		switch (cIndx) {
		case NAME:

			sName = sVal;
			break;

		case DESCRIPTION:

			sDescription = sVal;
			break;

		case LOCATION:

			sLocation = sVal;
			break;

		case DEFAULTDOCPROT:

			sDefaultdocprot = sVal;
			break;

		case STATUS:

			sStatus = sVal;
			break;

		case STORAGE:

			sStorage = sVal;
			break;

		}

	}

	/**
	 * Returns null both for an unknown code and for a field not yet set.
	 */
	public String getField(char cIndx) {

		switch (cIndx) {
		case NAME:

			return sName;

		case DESCRIPTION:

			return sDescription;

		case LOCATION:

			return sLocation;

		case DEFAULTDOCPROT:

			return sDefaultdocprot;

		case STATUS:

			return sStatus;

		case STORAGE:

			return sStorage;

		}

		return null;
	}

	/**
	 * Any index other than CONTREPID gives -1, as does an instance with no row read.
	 */
	public long getField(int indx) {
		switch (indx) {
		case CONTREPID:
			return lContRepId;
		}
		return -1;
	}

	/**
	 * The connection and platform id are kept, so an instance can be reused for further records.
	 */
	public void clearFields() {

		lContRepId = -1;
		sName = null;
		sDescription = null;
		sLocation = null;
		sDefaultdocprot = null;
		sStatus = null;
		sStorage = null;

	}

	/**
	 * mkdirs creates missing parent directories too; its result is not checked.
	 */
	private void makeLocationExist() {

		File fl = new File(sLocation);

		if (!fl.exists()) {
			fl.mkdirs();
		}
	}

	/**
	 * sWhere is appended as given, e.g. "WHERE NAME = 'TE'" gives "SELECT * FROM IL_CONTENTREP
	 * WHERE NAME = 'TE'"; only the first row is read, and with none the fields stay cleared and
	 * the id stays -1.
	 */
	public void readRecord(String sWhere) throws SQLException {

		clearFields();
		Statement statement = connection.createStatement();
		String varSQL = "SELECT * FROM IL_CONTENTREP " + sWhere;
		logger.info("Config Get : " + varSQL);

		ResultSet rs = statement.executeQuery(varSQL);
		if (rs.next()) {

			sName = rs.getString("NAME");
			sDescription = rs.getString("DESCRIPTION");
			sLocation = rs.getString("LOCATION");
			sDefaultdocprot = rs.getString("DEFAULTDOCPROT");
			sStatus = rs.getString("STATUS");
			lContRepId = rs.getLong("CONTENTREP_ID");
			sStorage = rs.getString("STORAGE");

		}
		rs.close();
		statement.close();

	}

	/**
	 * Sets only the id; all text fields stay null after the clear.
	 */
	public void readRecord_Id(String sWhere) throws SQLException {
		clearFields();
		Statement statement = connection.createStatement();
		String varSQL = "SELECT CONTENTREP_ID FROM IL_CONTENTREP " + sWhere;

		logger.info("readRecord_Id : " + varSQL);

		ResultSet rs = statement.executeQuery(varSQL);
		if (rs.next()) {

			lContRepId = rs.getLong("CONTENTREP_ID");

		}
		rs.close();
		statement.close();

	}

	/**
	 * The platform name, compared ignoring case with "MICROSOFT_SQL_SERVER", picks the SQL Server
	 * insert; every other platform gets the Oracle one.
	 */
	public int addRecord() throws SQLException, NullPointerException {

		logger.info("addRecord .. , platform Id : " + getPlatformId());

		PreparedStatement addRecord = null;
		PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
		PlatformBean platformBean = platformDAO.getPlatformDetails(getPlatformId());
		String platformName = platformBean.getPlatformName();

		if(platformName.equalsIgnoreCase("MICROSOFT_SQL_SERVER")){
			addRecord = connection.prepareStatement(INSERT_NEW_CONTREP_MSSQL);
		}else{
			addRecord = connection.prepareStatement(INSERT_NEW_CONTREP_ORCL);
		}

		// Name, location and storage are required; description and default protection may be null.
		if (sName == null)
			throw new NullPointerException("Content Repository Name is null.");

		if (sLocation == null)
			throw new NullPointerException(
					"Content Repository Location is null.");

		if (sStorage == null)
			throw new NullPointerException("Storage Device Name is null.");

		// The directory is created before the insert, so it remains if the insert then fails.
		makeLocationExist();
		// Parameters 1 to 5 must follow the placeholder order of both insert constants.
		addRecord.setString(1, sName);
		addRecord.setString(2, sLocation);
		addRecord.setString(3, sStorage);
		addRecord.setString(4, sDescription);
		addRecord.setString(5, sDefaultdocprot);
		String addSql = "";

		logger.info("addRecord : " + addSql);

		int iRet = addRecord.executeUpdate();

		logger.info("Number of content repository inserted : " + iRet);

		// Fields are cleared only after a successful insert; an exception leaves them set.
		clearFields();

		return iRet;
	}

	/**
	 * Returns the count of deleted rows; an empty sWhere deletes every row of the table.
	 */
	public int deleteRecord(String sWhere) throws SQLException {

		Statement statement = connection.createStatement();
		String varSQL = "DELETE FROM IL_CONTENTREP " + sWhere;
		int iRet = statement.executeUpdate(varSQL);
		statement.close();

		return iRet;
	}

	/**
	 * Only non-null fields enter the SET list, and values keeps the same order as the
	 * placeholders; at least one field must be set for the statement to have a SET list, and the
	 * id cannot be changed here.
	 */
	public int modifyRecord(String sWhere) throws SQLException,
			NullPointerException {

		int iRet = -1;

		StringBuffer sbSql = new StringBuffer();
		List<String> values = new ArrayList<String>();

		if (sName != null) {
			sbSql.append(",NAME = ?");
			values.add(sName);
		}

		if (sDescription != null) {
			sbSql.append(",DESCRIPTION = ?");
			values.add(sDescription);
		}

		if (sLocation != null) {
			sbSql.append(",LOCATION = ?");
			values.add(sLocation);
		}
		if (sDefaultdocprot != null) {
			sbSql.append(",DEFAULTDOCPROT = ?");
			values.add(sDefaultdocprot);
		}
		if (sStatus != null) {
			sbSql.append(",STATUS = ?");
			values.add(sStatus);
		}

		if (sStorage != null) {
			sbSql.append(",STORAGE = ?");
			values.add(sStorage);
		}
		// drop the leading "," of the first assignment
		if (sbSql.length() > 0)
			sbSql.delete(0, 1);

		// For example, with name and status set, ",NAME = ?,STATUS = ?" becomes "UPDATE
		// IL_CONTENTREP SET NAME = ?,STATUS = ? " followed by sWhere.
		sbSql.insert(0, "UPDATE IL_CONTENTREP SET ");
		sbSql.append(" ");
		sbSql.append(sWhere);

		String sSql = sbSql.toString();

		logger.info("modifyRecord : " + sSql);
		PreparedStatement statement = connection.prepareStatement(sSql);
		for (int i = 0; i < values.size(); i++) {
			statement.setString(i + 1, values.get(i));
		}
		iRet = statement.executeUpdate();
		statement.close();

		clearFields();

		return iRet;

	}

	/**
	 * Fills sample fields and passes them to addRecord.
	 */
	public static void main(String[] cmd) throws NullPointerException,
			SQLException {

		ContentRepositoryInterface ci = new ContentRepositoryInterface();

		ci.setField(NAME, "TE");

		ci.setField(DESCRIPTION, "Test Content Repo");

		ci.setField(DEFAULTDOCPROT, "r");

		ci.setField(LOCATION, "/home/npa");

		ci.setField(STORAGE, "INFA");

		ci.addRecord();

	}

}
