package com.vallaza.informialink.constants;

/**
 * Holds the SQL text for each database; the _ORCL, _MSSQL and _DB2 suffixes mark the dialect, and
 * unsuffixed statements are shared by all of them.
 */
public class SQLConstants {
	 
	// Prepared statements constant for inserting and updating documents and 
	// all of its components
	public static String INSERT_DOC_ORCL = "INSERT INTO IL_REPO_DOCUMENT VALUES(IL_DOCUMENT_S.NEXTVAL,?,?,SYSDATE,SYSDATE,'SUCCESS')";
	/**
	 * The SQL Server form lists one value fewer than the Oracle form and gives no key value, but
	 * both bind the same two parameters in the same order.
	 */
	public static String INSERT_DOC_MSSQL = "INSERT INTO IL_REPO_DOCUMENT VALUES(?,?,GETDATE(),GETDATE(),'SUCCESS')";
	
	// PREPARED SQL FOR INSERTING COMPONENTS CONTENT INSIDE THE IL_STORE TABLE
	public static String INSERT_STORE_ORCL = "INSERT INTO IL_STORE VALUES(IL_STORE_S.NEXTVAL,?,?,?,?,?,SYSDATE,'SUCCESS')";
	public static String INSERT_STORE_MSSQL = "INSERT INTO IL_STORE VALUES(?,?,?,?,?,GETDATE(),'SUCCESS')";
	/**
	 * Same five bound parameters, in the same order, as the other store inserts; only the key and
	 * timestamp syntax differ.
	 */
	public static String INSERT_STORE_DB2 = ""
			+ "INSERT INTO IL_STORE VALUES(IL_STORE_S.NEXTVAL,?,?,?,?,?,CURRENT TIMESTAMP,'SUCCESS')";
	
	// PREPARED SQL FOR FETCHING COMPONENT'S CONTENT FROM THE STORE TABLE
	public static String GET_FROM_STORE = "SELECT ILS.XUID "
					 		+ "FROM IL_STORE ILS "
					 		+ "WHERE ILS.CONT_REP_NAME = ? "
					 		+ "AND ILS.DOCUMENT_ID = ?"
					 		+ " AND ILS.COMPONENT_ID = ? "
					 		+ "AND ILS.FILENAME=?";
	
	// PREPARED SQL FOR FETCHING A COMPONENT OF A DOCUMENT
	public static String GET_DOC_COMPONENT = "SELECT ILC.* "
					 + "FROM IL_COMPONENT ILC,IL_DOCUMENT ILD "
					 + "WHERE ILD.CONTENTREP = ? AND ILD.DOCUMENT_ID = ? "
					 + "AND ILC.DOCUMENT_ID = ILD.DOCUMENT_ID";
	
	// PREPARED SQL FOR FETCHING THE INFORMATION OF A DOCUMENT SET
		public static StringBuffer INFO_SET_DOC_DATA = new StringBuffer(""
				+ "SELECT ILD.CONTENTREP,ILD.DOCUMENTID,ILD.CREATIONDATE,"
				+ "ILD.CREATIONTIME,ILD.LASTCHANGEDDATE,"
				+ "ILD.LASTCHANGEDTIME,ILD.DOCPROT,ILD.STATUS,ILD.PVERSION,"
				+ "COUNT(ILC.COMPONENT_ID) AS NBCOMPONENT "
				+ "FROM IL_DOCUMENT ILD, "
				+ "IL_COMPONENT ILC "
				+ "WHERE ILD.CONTENTREP=? "
				+ " AND ILD.DOCUMENTID=? AND ILC.DOCUMENT_ID=ILD.DOCUMENT_ID  "
				+ "GROUP BY  ILD.CONTENTREP,ILD.DOCUMENTID,ILD.CREATIONDATE,"
				+ "ILD.CREATIONTIME,ILD.LASTCHANGEDDATE,"
				+ "ILD.LASTCHANGEDTIME,ILD.DOCPROT,ILD.STATUS,ILD.PVERSION");
	
	// PREPARED SQL FOR FETCHING THE ID OF A NEW INSERTED DOCUMENT
	public static String GET_NEW_DOCUMENT_ID ="SELECT DOCUMENT_ID "
					  + "FROM IL_DOCUMENT "
					  + "WHERE CONTENTREP=? AND DOCUMENTID=?";
					 
	// PREPARED SQL FOR FETCHING THE ID OF A NEW INSERTED COMPONENT
	public static String GET_NEW_COMPONENT_ID = "SELECT COMPONENT_ID "
			+ "FROM IL_COMPONENT "
			+ "WHERE DOCUMENT_ID = ? AND COMPONENTID=?";
	
	// PREPARED SQL FOR INSERTING NEW CONTENT_REPOSITORY
	public static String INSERT_NEW_CONTREP_ORCL 
						= "INSERT INTO IL_CONTENTREP "
							+ "(CONTENTREP_ID,NAME,LOCATION,STORAGE,DESCRIPTION,DEFAULTDOCPROT) "
							+ "VALUES(IL_CONTENTREP_S.NEXTVAL,?,?,?,?,?)";
	
	/**
	 * CONTENTREP_ID is left out of the column list here; the five parameters bind NAME, LOCATION,
	 * STORAGE, DESCRIPTION and DEFAULTDOCPROT in that order.
	 */
	public static String INSERT_NEW_CONTREP_MSSQL 
							= "INSERT INTO IL_CONTENTREP "
								+ "(NAME,LOCATION,STORAGE,DESCRIPTION,DEFAULTDOCPROT) "
								+ "VALUES(?,?,?,?,?)";
	
	// PREPARED SQL FOR INSERTING NEW CERTIFICATION   
	public static String INSERT_NEW_CERT_ORCL =
								"INSERT INTO IL_CERTIFICATE "
								+ "(CERTIFICATE_ID,CONTENT,CONTENTREP_ID,STATUS) "
								+ "VALUES (IL_CERTIFICATE_S.NEXTVAL,?,?,'ACTIVATED')";
	
	/**
	 * Binds CONTENT and CONTENTREP_ID only; STATUS is always written as 'ACTIVATED'.
	 */
	public static String INSERT_NEW_CERT_MSSQL = 
								"INSERT INTO IL_CERTIFICATE "
								+ "(CONTENT,CONTENTREP_ID,STATUS) "
								+ "VALUES (?,?,'ACTIVATED')";
	
	/**
	 * Returns whole certificate rows, one per certificate linked to the named repository, rather
	 * than a number.
	 */
	public static String COUNT_CERT = "SELECT ILC.* FROM "
								+ "IL_CERTIFICATE ILC,"
								+ "IL_CONTENTREP IRP "
								+ "WHERE IRP.NAME =? "
								+ "AND ILC.CONTENTREP_ID = IRP.CONTENTREP_ID";  
	
	public static final String GET_CONTREPID = "SELECT  contentrep_id FROM il_contentrep WHERE name =?"; 
			
	/**
	 * Must keep the same value as AdminContRepController.MICROSOFT_SQL_SERVER, since both are
	 * matched against the same platform name.
	 */
	public static final String MICROSOFT_SQL_SERVER = "MICROSOFT_SQL_SERVER";
	
}
